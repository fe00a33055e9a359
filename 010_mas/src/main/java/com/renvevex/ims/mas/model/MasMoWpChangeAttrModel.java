/*
 * Lists, adds, edits and batch-deletes process-step attribute rows in bs_mo_tpwp_attr for one
 * order. Each endpoint first checks its required params and then passes the order to
 * checkHelper.checkData with phase type 5 allowed and mo_stat 4 excluded, so all later work
 * depends on that check. queryAttr can narrow the list to one process step; editAttr updates or
 * inserts depending on edit_type. delAttr deletes row by row and reports counts of successes and
 * failures.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.util.Collections;

import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mas/masMoWpChangeAttr")
public class MasMoWpChangeAttrModel extends MasterDataModel{	
	/**
	 * 查询属性配置
	 */
	@ResponseBody
	@RequestMapping(value = "/queryAttr", method = RequestMethod.POST)
	public DataTable queryAttr(final @RequestBody Params params) {
		checkHelper.checkParams(params, new String[] { "mo_code", "org_code" }, 3L);
		//检查工单状态，阶段
		DataRow moParams = new DataRowImpl();
		// The helper takes the check rules from its _stat_values_ keys, model_code and check_type.
		// The order is identified by mo_code and org_code.
		moParams.setObject("_stat_values_in_phase_type", Collections.singletonList(5));
		moParams.setString("model_code", "bs_mo_mas");
		moParams.setLong("check_type", 1633L);
		moParams.setObject("_stat_values_not_MO_STAT", Collections.singletonList(4));
		moParams.setString("mo_code",params.getString("mo_code"));
		moParams.setString("org_code",params.getString("org_code"));
		checkHelper.checkData(moParams);
		
		// Stays empty unless wp_code is given. In that case the step is validated first with work
		// type 1, and then a filter on t.wp_code is spliced in before the order by.
		String where_wp_code = "";		
		if(params.existsAndNotEmpty("wp_code")) {			
			//工序检查
			DataRow wpParams = new DataRowImpl();
			wpParams.setObject("_stat_values_in_wp_work_type", Collections.singletonList(1));
			wpParams.setString("model_code", "bs_wp_mas");
			wpParams.setLong("check_type", 1129L);
			wpParams.setString("wp_code",params.getString("wp_code"));
			wpParams.setString("org_code",params.getString("org_code"));
			checkHelper.checkData(wpParams);
			
			where_wp_code = "and t.wp_code=:wp_code ";
		}
		
		// The inner joins drop attribute rows whose step has no bs_wp or bs_wp_mas row, or whose
		// mo_tpwp_id has no bs_mo_tpwp row. Rows come back in step sequence (tp_seq) and then by
		// creation date.
		String dtSql = "select w.* ,wp.wp_name ,wm.wp_kind\n"+
		"from bs_mo_tpwp_attr w \n"+ 
		"inner join bs_wp wp on wp.wp_code =w.wp_code and w.org_code =wp.org_code \n"+ 
		"inner join bs_wp_mas wm on wp.wp_code =wm.wp_code and wm.org_code =wp.org_code \n"+
		"inner join bs_mo_tpwp t on t.mo_tpwp_id =w.mo_tpwp_id \n"+
		"where  w.mo_code =:mo_code\n"+
		"and w.org_code =:org_code \n"+
		where_wp_code+
		" order by t.tp_seq ,w.created_date \n";
		DataTable dtTable = masterDaoHelper.select(dtSql, params);
		return dtTable;
	}
	
	/**
	 * 编辑属性配置
	 */
	@ResponseBody
	@RequestMapping(value = "/editAttr", method = RequestMethod.POST)
	public DataRow editAttr(final @RequestBody Params params) {
		// The eight key fields use check level 3L, and remark alone uses level 1L.
		checkHelper.checkParams(params, new String[] { "mo_code", "org_code","mo_tpwp_id","tp_attr_code","edit_type","wp_code"
				,"tp_attr_required","tp_attr_name" }, 3L);
		checkHelper.checkParams(params, new String[] { "remark"}, 1L);
		DataRow moParams = new DataRowImpl();
		moParams.setObject("_stat_values_in_phase_type", Collections.singletonList(5));
		moParams.setString("model_code", "bs_mo_mas");
		moParams.setLong("check_type", 1633L);
		moParams.setObject("_stat_values_not_MO_STAT", Collections.singletonList(4));
		moParams.setString("mo_code",params.getString("mo_code"));
		moParams.setString("org_code",params.getString("org_code"));
		// The returned order row is kept because an insert takes tp_code from it rather than from
		// the request.
		DataRow mo_info = checkHelper.checkData(moParams);
		
		//检查mo_tpwp
		DataRow tpWpParams = new DataRowImpl();
		tpWpParams.setObject("_stat_values_in_wp_work_type", Collections.singletonList(1));
		tpWpParams.setString("model_code", "bs_mo_tpwp_mas");
		tpWpParams.setLong("check_type", 199689L);
		tpWpParams.setString("wp_code",params.getString("wp_code"));
		tpWpParams.setString("mo_code",params.getString("mo_code"));
		tpWpParams.setString("org_code",params.getString("org_code"));
		checkHelper.checkData(tpWpParams);		
		
		// Only the exact string "edit" updates a row. Any other edit_type value inserts one.
		if("edit".equals(params.getString("edit_type"))) {
			//编辑模式 主键是mo_tpwp_id ,tp_attr_code 修改字段是 iotdata_table ,iotdata_column ,attr_src ,remark ,defaut_value ,tp_attr_required
			DataRow current_data = checkHelper.checkData("bs_mo_tpwp_attr", params, 1L);
			DataRow updateParam = DataRowImpl.create();
			updateParam.setObject("iotdata_table", params.getObject("iotdata_table"));
			updateParam.setObject("old_iotdata_table", current_data.getObject("iotdata_table"));
			updateParam.setObject("iotdata_column", params.getObject("iotdata_column"));
			updateParam.setObject("old_iotdata_column", current_data.getObject("iotdata_column"));
			updateParam.setObject("attr_src", params.getObject("attr_src"));
			updateParam.setObject("old_attr_src", current_data.getObject("attr_src"));
			updateParam.setObject("remark", params.getObject("remark"));
			updateParam.setObject("old_remark", current_data.getObject("remark"));
			updateParam.setObject("defaut_value", params.getObject("defaut_value"));
			updateParam.setObject("old_defaut_value", current_data.getObject("defaut_value"));
			updateParam.setObject("tp_attr_required", params.getObject("tp_attr_required"));
			updateParam.setObject("old_tp_attr_required", current_data.getObject("tp_attr_required"));
			
			updateParam.setObject("old_mo_tpwp_id", current_data.getObject("mo_tpwp_id"));
			updateParam.setObject("old_tp_attr_code", current_data.getObject("tp_attr_code"));
			masterDaoHelper.updateTable("bs_mo_tpwp_attr", updateParam);
		}else {
			//新增模式 插入
			DataRow current_data = checkHelper.checkData("bs_mo_tpwp_attr", params, 0L);			
			if(null != current_data) {
				throw new BusinessException(checkHelper.getColumnExistsMsg(current_data, new String[] { "wp_code","tp_attr_code"}));
			}		
			DataRow insertParam = DataRowImpl.create();
			insertParam.setObject("remark", params.getObject("remark"));
			insertParam.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
			insertParam.setObject("tp_attr_code", params.getObject("tp_attr_code"));
			insertParam.setObject("org_code", params.getObject("org_code"));
			insertParam.setObject("mo_code", params.getObject("mo_code"));
			insertParam.setObject("wp_code", params.getObject("wp_code"));
			insertParam.setObject("tp_code", mo_info.getObject("tp_code"));			
			insertParam.setObject("tp_attr_name", params.getObject("tp_attr_name"));
			insertParam.setObject("tp_attr_desc", params.getObject("tp_attr_desc"));
			insertParam.setObject("tp_attr_type", params.getObject("tp_attr_type"));
			insertParam.setObject("tp_attr_std", params.getObject("tp_attr_std"));
			insertParam.setObject("unit", params.getObject("unit"));
			insertParam.setObject("tp_attr_required", params.getObject("tp_attr_required"));
			insertParam.setObject("defaut_value", params.getObject("defaut_value"));
			insertParam.setObject("iotdata_table", params.getObject("iotdata_table"));
			insertParam.setObject("iotdata_column", params.getObject("iotdata_column"));
			insertParam.setObject("attr_src", params.getObject("attr_src"));
			masterDaoHelper.insertTable("bs_mo_tpwp_attr", insertParam);
		}
		// Returns an empty row, since a failure is reported only by an exception.
		return new DataRowImpl();
	}
	
	/**
	 * 删除属性配置
	 */
	@ResponseBody
	@RequestMapping(value = "/delAttr", method = RequestMethod.POST)
	public DataRow delAttr(final @RequestBody Params params) {
		checkHelper.checkParams(params, new String[] { "mo_code", "org_code"}, 3L);
		checkHelper.checkParams(params, new String[] { "delete_list"}, 1L);
		//检查工单状态，阶段
		DataRow moParams = new DataRowImpl();
		moParams.setObject("_stat_values_in_phase_type", Collections.singletonList(5));
		moParams.setString("model_code", "bs_mo_mas");
		moParams.setLong("check_type", 1633L);
		moParams.setObject("_stat_values_not_MO_STAT", Collections.singletonList(4));
		moParams.setString("mo_code",params.getString("mo_code"));
		moParams.setString("org_code",params.getString("org_code"));
		checkHelper.checkData(moParams);		
		DataTable dataTable = params.getObject("delete_list", DataTable.class);
		
		
		DataRow result = DataRowImpl.create();
		StringBuilder sBuilder = new StringBuilder();
		int errorCount = 0;
		DataRow curRow;
		// Each row is checked for existence, then deleted by its mo_tpwp_id and tp_attr_code. A
		// failure is logged and counted, and the loop goes on with the remaining rows.
		for (int i = 0; i < dataTable.size(); i++) {
			try {
				curRow = dataTable.get(i);	
				//检查bs_mo_tpwp_attr 是否存在
				DataRow current_data = checkHelper.checkData("bs_mo_tpwp_attr", curRow, 1L);
				DataRow updateParam = DataRowImpl.create();	
				updateParam.setObject("old_mo_tpwp_id", current_data.getObject("mo_tpwp_id"));
				updateParam.setObject("old_tp_attr_code", current_data.getObject("tp_attr_code"));
				masterDaoHelper.deleteTable("bs_mo_tpwp_attr", updateParam);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				++errorCount;
				// Only the first three error messages go into the result text, one per line. For
				// example, with 5 rows and 4 failures the counts are 5 total, 1 success and 4
				// errors, and three messages are listed.
				if (errorCount <= 3) {
					if (sBuilder.length() > 0)
						sBuilder.append("\n");
					sBuilder.append(ex.getMessage());
				}
			}
		}
		String message;
		// Both message formats take the same three numbers: total, successes and errors. The error
		// format also appends the collected messages.
		if (errorCount == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
					new Object[] { dataTable.size(), dataTable.size() - errorCount, errorCount });
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
					new Object[] { dataTable.size(), dataTable.size() - errorCount, errorCount }) + "\n"
					+ sBuilder.toString();
		}
		result.setString("result_message", message);
		result.setInt("total_count", dataTable.size());
		result.setInt("total_success_count", dataTable.size() - errorCount);
		result.setInt("total_error_count", errorCount);
		return result;
	}
}
