/*
 * Provides a master-data model over wms_swh_queue, limited to queue rows whose swh device has
 * swhdev_loc_stat 1. At query time the select list is built from cached column metadata for
 * wms_swh_queue and put in front of the hand-written join SQL. forceDelete re-reads and validates
 * each posted queue row, then passes it to the unlock service's release call. It counts failures
 * row by row and builds a batch summary. getSwhQueueData checks its parameters and returns the
 * single stored queue row.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.common.service.mes.onlinelpnmanage.MesOnlineSmartstoreUnLockCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.util.Arrays;
import java.util.Collection;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * ModelCode : mes_online_swh_queue<br/>
 * SMT物料排程表
 */
@DataModel("mes/mesOnlineSwhQueueQuery")
public class MesOnlineSwhQueueQueryModel extends MasterDataModel {
	@Autowired
	private MesOnlineSmartstoreUnLockCommonService mesOnlineSmartstoreUnLockCommonService;
	public MesOnlineSwhQueueQueryModel() {
		setModelCode("mes_online_swh_queue");
		setTableName("wms_swh_queue");
		// The base SQL starts mid-column-list with no select keyword. The provider below adds
		// "select" and the generated columns, and swh_dev_code and storeloc_code are re-exposed
		// here under aliases.
		setBaseSelectSql(
				"wms_swh_queue.swh_dev_code bs_online_swh_dev_code,\n" +
					"wms_swh_queue.storeloc_code onlineloc_code,\n" +
					"bs_dev.dev_name , bs_wp.wp_name, \n" +
					"bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc,\n" +
					"bs_swh_dev.swh_dev_name bs_online_swh_dev_name,bs_swh_dev.swhdev_loc_stat,\n" +
					"ims_org.org_name,\n" +
					"vi_created_name.created_name, \n" +
					"vi_updated_name.updated_name \n" +
				"from wms_swh_queue\n" +
				"left join bs_dev on bs_dev.org_code = wms_swh_queue.org_code and wms_swh_queue.dev_code = bs_dev.dev_code \n" +
				"left join bs_wp on bs_wp.org_code = wms_swh_queue.org_code and wms_swh_queue.wp_code = bs_wp.wp_code \n" +
				"left join bs_mtrl on bs_mtrl.org_code = wms_swh_queue.org_code and bs_mtrl.mtrl_code = wms_swh_queue.mtrl_code \n" +
                "left join bs_swh_dev on bs_swh_dev.swh_dev_code = wms_swh_queue.swh_dev_code and bs_swh_dev.org_code = wms_swh_queue.org_code \n" +
				"left join ims_org on wms_swh_queue.org_code = ims_org.org_code\n" +
				"left join vi_created_name on wms_swh_queue.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on wms_swh_queue.updated_by=vi_updated_name.user_code \n" +
				"where bs_swh_dev.swhdev_loc_stat=1 "
		);
		// The column list ends with a trailing comma, so it joins straight onto the base SQL. For
		// example, columns a and b give "select wms_swh_queue.a,wms_swh_queue.b," and then the
		// aliased columns.
		setBaseSelectSqlProvider(eventObject -> "select " + getSqlSelectColumns()+ "\n" + getBaseSelectSql());
	}

	/**
	 * Builds the select list from the cached model, skipping memo and binary columns, the four
	 * excluded codes and string columns of size 2000. The excluded swh_dev_code and storeloc_code
	 * reappear in the base SQL under aliases.
	 */
	private String getSqlSelectColumns() {
		Collection<String> excludeColumns = Arrays.asList("swh_dev_code", "storeloc_code", "store_code", "main_code");
		String modelCode = "wms_swh_queue";
		ModelDto modelDto = modelCacheHelper.getModel(modelCode);
		StringBuilder sBuilder = new StringBuilder();
		modelDto.getColumns().forEach(columnDto -> {
			if (ColumnType.MEMO == columnDto.getColumnType() || ColumnType.BINARY == columnDto.getColumnType()) {
				return;
			}
			if (excludeColumns.contains(columnDto.getColumnCode())) {
				return;
			}
			// Only a string column of exactly size 2000 is skipped here; a size-1999 string column
			// is still selected.
			if (ColumnType.STRING == columnDto.getColumnType() && columnDto.getColumnSize() == 2000) {
				return;
			}
			sBuilder.append(modelCode).append(".").append(columnDto.getColumnCode()).append(",");
		});
		return sBuilder.toString();
	}

	/**
	 * 强制释放
	 */
	@ResponseBody
	@RequestMapping(method = RequestMethod.POST,value = "/forceDelete")
	public DataRow forceDelete(@RequestBody final DataTable dsSwhQueue) {
		DataRow result  = DataRowImpl.create();
		// An empty request fails at once, before any row is processed or any count is reported.
		if(dsSwhQueue.isEmpty()){
			 throw new SystemException(messageHelper.get("common.no.data.operator"));
		}
		StringBuilder sBuilder = new StringBuilder();
		long errorCount = 0;
		for(DataRowImpl swhQueueParams: dsSwhQueue.getRows()){
			// Each row has its own try block, so one failing row is logged and counted while the
			// remaining rows are still released.
			try{
				long swhQueueInc = swhQueueParams.getLong("swh_queue_inc");
				// The stored row, not the posted one, is used for the checks and the parameters
				// that follow.
				DataRow drSwhQueue = checkHelper.checkData("wms_swh_queue",swhQueueParams,1);
				//删除标记检测
				if ("y".equals(drSwhQueue.getString("is_del"))) {
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1009", swhQueueInc));
				}
				//物料状态，锁定状态检测
				checkHelper.checkStat(drSwhQueue, "swh_queue_inc", "ims_status", 0);
				checkHelper.checkStat(drSwhQueue, "swh_queue_inc", "queue_status", 0,1,2);
				// 生成参数
				DataRow innerLpnParams = DataRowImpl.create().addAll(drSwhQueue, "swh_queue_inc", "is_del", "queue_status")
						.setObject("old_del_reason", drSwhQueue.getObject("del_reason"));
				DataTable dsLpn = new DataTable();
				dsLpn.add((DataRowImpl) innerLpnParams);
				DataRow saveParams = new DataRowImpl();
				saveParams.setString("aorg_code",drSwhQueue.getString("org_code"));
				saveParams.setString("adel_reason",swhQueueParams.getString("del_reason"));
				saveParams.setObject("ds_lpn",dsLpn);
				//调用强制释放
				mesOnlineSmartstoreUnLockCommonService.mesSaveSwhRelease(saveParams);
			}catch(Exception ex){
				logger.error(ex.getMessage(), ex);
				errorCount++;
				// Every failure is counted, but only the first three messages are kept. Five
				// failures give errorCount 5 and three message lines.
				if (errorCount<=3){
					if (sBuilder.length() > 0) {
						sBuilder.append("\n");
					}
					sBuilder.append(ex.getMessage());
				}
			}
		}
		String message="";
		// Totals follow from the request size. For example, 10 posted rows with 2 failures give
		// total 10, success 8 and error 2, and the error message format is followed by the kept
		// messages.
		if (errorCount==0){
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dsSwhQueue.size()
					, dsSwhQueue.size() - errorCount
					, errorCount
			);
		}else{
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dsSwhQueue.size()
					, dsSwhQueue.size() - errorCount
					, errorCount
			) + "\n" + sBuilder.toString();
		}
		result.setString("result_message", message);
		result.setLong("total_count",dsSwhQueue.size());
		result.setLong("total_success_count",dsSwhQueue.size() - errorCount);
		result.setLong("total_error_count",errorCount);

		return result;
	}

	/**
	 * 获取队列数据
	 *
	 * @param params
	 * @return
	 */
	@ResponseBody
	@RequestMapping(method = RequestMethod.POST, value = "/getSwhQueueData")
	public DataRow getSwhQueueData(@RequestBody final Params params) {
		//验证参数
		checkHelper.checkParams(params,"swh_queue_inc",3);
		// The stored queue row is returned as loaded by checkData after the parameter check.
		DataRow drMn = checkHelper.checkData("wms_swh_queue",params,1);
		return  drMn;
	}

}
