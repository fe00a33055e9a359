/*
 * Releases holds one detail row at a time and returns a batch summary. Each entry is validated and
 * then handled inside its own master transaction wrapper. The wrapper marks the pcb_hold_dt row as
 * released with user, cause and time. When no held detail remains for the same org, cycle, prod
 * and version, it also clears the hold on pcb_cycle and logs that change. A failing entry is
 * logged and counted, and the loop goes on to the next entry.
 */
package com.renvevex.ims.common.service.pcb.prodqualitymanage;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工序释放服务
 */
public class PcbCycleUnHoldService extends BaseService{
	private final Logger logger = LoggerFactory.getLogger(this.getClass());
	/**
	 * 执行工序释放
	 * @param inParam
	 * @return
	 */
	public DataRow pcbSaveCycleUnHold(DataRow inParam) {		
		//execute result log
		int success = 0;
		int unSuccess = 0;
		StringBuilder errMsg = new StringBuilder();
		// No top-level org is required; each entry brings its own org_code, hold_code and seq.
		checkHelper.checkParams(inParam, new String[] {"acycle_list","aun_hold_cause"}, 3L);
		String aunHoldCause = inParam.getString("aun_hold_cause");
		List<Map<String, Object>> acycleList = (List<Map<String, Object>>)inParam.getObject("acycle_list", ArrayList.class);
		int total = acycleList.size();

		DataRow result = new DataRowImpl();
		// This value is never changed, even when entries fail; callers must read the counts or the
		// message.
		result.setObject("result", "ok");
		result.setInt("total", total);
		for (Map<String, Object> apcbHoldDtMap : acycleList) {			
			try {
				DataRow apcbHoldDtDr = new DataRowImpl().addMap(apcbHoldDtMap);
				// Runs before the wrapper is entered; a missing key throws into the catch below
				// like any other error for that entry.
				checkHelper.checkParams(apcbHoldDtDr, new String[]{"hold_code", "seq","org_code","cycle_code","prod_code","prod_ver"}, 1L);

				checkHelper.doMasterTransactionWrapper(() -> {
					// Fetches the current detail row so its previous release user, cause and date
					// can fill the old_ keys of the update.
					DataRow oldHoldDr = checkHelper.checkData("pcb_hold_dt", apcbHoldDtDr, 1L);
					//更新PCB_HOLD_DT表
					DataRow updateParams = new DataRowImpl();										
				
					updateParams.setObject("old_org_code", apcbHoldDtDr.getObject("org_code"));
					updateParams.setObject("old_hold_code", apcbHoldDtDr.getObject("hold_code"));
					updateParams.setInt("old_seq", apcbHoldDtDr.getInt("seq"));
					// The update moves is_hold from 'y' to 'n' and replaces the release fields
					// with this user, cause and server time.
					updateParams.setObject("old_is_hold", "y");
					updateParams.setObject("is_hold", "n");
					updateParams.setObject("old_un_hold_by", oldHoldDr.getObject("un_hold_by"));
					updateParams.setObject("un_hold_by", requestHelper.getUser().getUserCode());
					updateParams.setObject("old_un_hold_cause", oldHoldDr.getObject("un_hold_cause"));
					updateParams.setObject("un_hold_cause", aunHoldCause);
					updateParams.setDate("old_un_hold_date", oldHoldDr.getDate("un_hold_date"));
					updateParams.setDate("un_hold_date", masterDaoHelper.getServerDateTime());
					masterDaoHelper.updateTable("pcb_hold_dt", updateParams);
					
					//更新PCB_CYCLE表
					String sql = "select 1 \n"
							+ "from pcb_hold_dt\n"
							+ "where org_code=:org_code\n"
							+ "and cycle_code=:cycle_code\n"
							+ "and prod_code=:prod_code\n"
							+ "and prod_ver=:prod_ver\n"
							+ "and is_hold ='y' ";
					// Runs after this entry's detail was set to 'n', so it only finds other active
					// holds on the same cycle. For example, a cycle held under two hold codes
					// stays held after the first release and is freed on the second.
					if(!masterDaoHelper.hasData(sql, apcbHoldDtDr)) {
						// The row is cleared and reused so no detail-table key is carried into the
						// pcb_cycle update.
						updateParams.clear();
						updateParams.setObject("old_org_code", apcbHoldDtDr.getObject("org_code"));
						updateParams.setObject("old_cycle_code", apcbHoldDtDr.getObject("cycle_code"));
						updateParams.setObject("old_prod_code", apcbHoldDtDr.getObject("prod_code"));
						updateParams.setObject("old_prod_ver", apcbHoldDtDr.getObject("prod_ver"));
						updateParams.setObject("old_is_hold", "y");					
						updateParams.setObject("is_hold","n");
						masterDaoHelper.updateTable("pcb_cycle", updateParams);
						insertLog(apcbHoldDtDr, updateParams, new String[] { "cycle_code" });
					}
				});
				// Counted only when the wrapper returns without throwing.
				success++;
			}catch(Exception e) {
				logger.error(e.getMessage(),e);
				unSuccess++;
				// Only the first three error messages are kept, joined by newlines; with five
				// failures the text has three lines while unSuccess is 5.
				if(unSuccess<=3) {
					if(errMsg.length()>0) {
						errMsg.append("\n");
					}
					errMsg.append(e.getMessage());
				}					
			}
		}
		String message;
		if(unSuccess ==0) {
			// Both message formats take total, success and failure counts; the error variant also
			// appends the collected messages.
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg",new Object[] {total,success,unSuccess}); 
		}else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",new Object[] {total,success,unSuccess})+"\n"+errMsg;
		}
		result.setObject("result_message",message);			
		// The same count is also stored under "total" above.
		result.setInt("total_count",total);
		result.setInt("total_success_count",success);
		result.setInt("total_error_count",unSuccess);			
		return result;
	}
	/**
	 * 插入日志
	 * @param dataRow
	 * @param updateParams
	 * @param columnValueArray
	 */
	private void insertLog(DataRow dataRow, DataRow updateParams, String[] columnValueArray) {
			// Writes a log entry of type "m" with the update row as data and doc_code taken from
			// the listed columns of the entry.
			DataRow logParams = new DataRowImpl();
			logParams.setObject("log_type", "m");
			logParams.setObject("log_data", updateParams);
			logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, columnValueArray));
			masterDaoHelper.insertImsLog(logParams);
	}		
}
