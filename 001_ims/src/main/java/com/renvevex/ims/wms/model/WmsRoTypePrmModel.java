/*
 * Serves wms_ro_type_prm: a parameter list per org and return type, and a two-level org/type tree
 * for selecting which list to show. The list query merges the template table wms_ro_type_prm_init
 * with saved rows. Any template entry not yet saved for the pair is inserted during the read, so
 * the first read of a pair seeds its rows and later reads return the stored ones. After each
 * update, an event carrying the server time is posted through EventHelper.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 功能名称： 退仓类型参数维护 模型：对表wms_ro_type_prm的维护上进行逻辑扩展
 */
@DataModel("wms/wmsRoTypePrm")
public class WmsRoTypePrmModel extends MasterDataModel {
	@Autowired
    private EventHelper eventHelper;
	
	@Autowired
    private ColumnMapHelper columnMapHelper;
	
	public WmsRoTypePrmModel() {
		// 指定数据模型编号，该编号要与数据表wms_ro_type_prm的表名一致
		this.setModelCode("wms_ro_type_prm");
		
		// 指定数据记录查询操作的基础SQL
		// 查询出的结果必须包含模型对应的表中有的字段，还应包含表中主要字段相关联的外部表中的数据项
		// 这样便于客户端记录插入、修改、刷新操作的使用
		String baseSelectSql = "select wms_ro_type_prm.org_code,wms_ro_type_prm.ro_type_code,wms_ro_type_prm.ro_prm_code,wms_ro_type_prm.ro_prm_value,wms_ro_type_prm.remark\n" 
				+ "from wms_ro_type_prm\n";
		this.setBaseSelectSql(baseSelectSql);	
	}
	
	@ResponseBody
    @RequestMapping(value = "/getSearchData", method = RequestMethod.POST)
    public DataTable getSearchData(@RequestBody final Params params) {
    	// Same lookup as getWmsRoTypePrmData, but with ro_type_code forced to "-".
    	return this.internalGetSearchData(params);
    }
	
	@ResponseBody
    @RequestMapping(value = "/getWmsRoTypePrmData", method = RequestMethod.POST)
    public DataTable getWmsRoTypePrmData(@RequestBody final Params params) {
        return this.internalGetWmsRoTypePrmData(params);
    }
	
	@ResponseBody
	@RequestMapping(value = "/getTreeData", method = RequestMethod.POST)
	public DataTable getTreeData(@RequestBody final Params params) {
		return this.internalGetTreeData(params);
	}
	
	/**
	 * Runs after every update through this model. The event carries only the table name and the
	 * server time, not the changed rows.
	 */
	@Override
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
    	Params event = Params.create();
    	event.setString("event_type", "wms_ro_type_prm");
    	event.setDate("updated_date", masterDaoHelper.getServerDateTime());
    	eventHelper.post(event);
    }
	
	
	private DataTable internalGetSearchData(Params params) {
		// Overwrites the caller's ro_type_code, so any value sent by the client is ignored.
		params.setString("ro_type_code", "-");
		return this.internalGetWmsRoTypePrmData(params);
	}


	private DataTable internalGetWmsRoTypePrmData(Params params) {
		checkHelper.checkParams(params, "org_code", 3L);
		checkHelper.checkParams(params, "ro_type_code", 3L);
		// Template rows whose is_valid is null or 'y' are kept. Value and remark come from the
		// saved row when one exists, else from the template.
		String querySql = "select b.org_code,:ro_type_code ro_type_code,a.ro_prm_code,a.ro_prm_name_key,a.ro_prm_desc_key,ims_message.msg_value ro_prm_name,ims_message1.msg_value ro_prm_desc,case when b.ro_prm_code is null then a.ro_prm_value else b.ro_prm_value end ro_prm_value,\n" + 
    			"a.prm_control_type,a.prm_rule,case when b.ro_prm_code is null then a.remark else b.remark end remark\n" + 
    			"from wms_ro_type_prm_init a \n" + 
    			"left join wms_ro_type_prm b on a.ro_prm_code=b.ro_prm_code \n" + 
    			"and b.org_code=:org_code and b.ro_type_code=:ro_type_code\n" + 
    			"left join ims_message on a.ro_prm_name_key = ims_message.msg_key \n" + 
    			"and ims_message.locale_code = :current_locale_code\n" + 
    			"left join ims_message ims_message1 on a.ro_prm_desc_key = ims_message1.msg_key \n" + 
    			"and ims_message1.locale_code = :current_locale_code\n" + 
    			"where a.is_valid is null or a.is_valid='y' order by a.ro_prm_code\n";
		// Sets current_locale_code on the caller's params object itself.
		params.setString("current_locale_code", this.requestHelper.getLocaleCode());
		DataTable result = masterDaoHelper.select(querySql, params);
		List<DataRow> needAdds = new ArrayList<>();
		String orgCode = params.getString("org_code");
		for (DataRow dataRow : result.getRows()) {
			// An empty org_code means no saved row matched this template code. The template value
			// and remark are then queued for insertion under the requested org.
			if(dataRow.notExistsOrIsEmpty("org_code")) {
				DataRow newRow = new DataRowImpl();
				newRow.setString("org_code", orgCode);
				newRow.setString("ro_type_code", dataRow.getString("ro_type_code"));
				newRow.setString("ro_prm_code", dataRow.getString("ro_prm_code"));
				newRow.setString("ro_prm_value", dataRow.getString("ro_prm_value"));
				newRow.setString("remark", dataRow.getString("remark"));
				needAdds.add(newRow);
			}
			// Every returned row gets the requested org_code, including rows that were just queued
			// for insertion.
			dataRow.setString("org_code", orgCode);
			this.addRuleReadonly(dataRow);
		}
		if(!needAdds.isEmpty()) {
			// This read endpoint writes data: the missing rows are inserted, so a repeat call
			// finds them saved.
			masterDaoHelper.insertTable("wms_ro_type_prm", needAdds);
		}
		return result;
	}


	/**
	 * Default is readonly "n". A code whose number after "ro0" is 100 to 145 is marked "y". For
	 * example, "ro0120" gives 120 and "y", while "ro0012" gives 12 and "n".
	 */
	private void addRuleReadonly(DataRow dataRow) {
		String prmCode = dataRow.getString("ro_prm_code");
		dataRow.setString("readonly", "n");
		if(prmCode.startsWith("ro0")) {
			// replace removes every "ro0" occurrence, not only the prefix. A remainder that is not
			// a number makes parseInt throw NumberFormatException.
			int seq = Integer.parseInt(prmCode.replace("ro0", ""));
			if(100 <= seq && seq <= 145) {
				dataRow.setString("readonly", "y");
			}
		}
	}


	private DataTable internalGetTreeData(final Params params) {
		// Parent nodes are the distinct orgs that have valid types, excluding org_code '.'. Child
		// nodes use org_code-ro_type_code as their key and the org as parent; for example, A1 and
		// T1 give "A1-T1" under "A1".
		String querySql = "select x.*,ims_org.org_name from ( \n" + 
				"with tmp_parent as (\n" + 
				"  select distinct a.org_code tree_node,null parent_tree_node,a.org_code || ' - ' || b.org_name tree_name,a.org_code,null ro_type_code,null ro_type_name,'y' is_org\n" + 
				"  from wms_ro_type a \n" + 
				"    inner join ims_org b on a.org_code=b.org_code and b.org_code<>'.'\n" + 
				"  where a.is_valid='y'\n" + 
				")\n" + 
				"select * from tmp_parent\n" + 
				"union all \n" + 
				"select org_code || '-' || ro_type_code ,org_code ,ro_type_code || ' - ' || ro_type_name,org_code,ro_type_code,ro_type_name,'n' is_org  \n" + 
				"from wms_ro_type \n" + 
				"where is_valid='y'\n" + 
				") x \n" + 
				"left join ims_org on ims_org.org_code = x.org_code \n" + 
				"where x.org_code in (:org_power_list)\n";
		DataRow selectDataRow = new DataRowImpl();
	    // Only orgs returned for the "select" permission appear, for both parent and child nodes.
	    selectDataRow.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
		
		DataTable result = masterDaoHelper.select(querySql, selectDataRow);		
		return result;
	}
	
}
