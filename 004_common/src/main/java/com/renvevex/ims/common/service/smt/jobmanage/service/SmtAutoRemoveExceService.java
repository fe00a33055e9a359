/*
 * Releases exception records whose automatic handling time has come. It selects bs_exce_handle
 * rows still at state 0, flagged for auto handling, whose auto_handle_date is not later than the
 * current time, then clears each exception and sends the IoT start notice. A failure on one row is
 * logged and added to the result, and the loop moves on to the next row.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtAutoRemoveExceService extends BaseExcService {

	@Override
	protected String getExceCode() {
		return null;
	}
	
	@Autowired
	private SmtExceCommonDbService smtExceCommonDbService;

	@Override
	public DataRow excute() {
		DataRow result = DataRowImpl.create();

		DataRow commParam = DataRowImpl.create();
		commParam.setObject("exce_hand_stat", 0);
		commParam.setObject("is_auto_handle", "y");
		// The cutoff is the master database's server time, so rows are compared against the
		// database clock rather than the JVM clock.
		commParam.setObject("cur_date", masterDaoHelper.getServerDateTime());

		String sql = "select org_code,doc_code,exce_hand_inc,exce_hand_stat,exce_hand_cmp_date,exce_hand_user from bs_exce_handle where exce_hand_stat =:exce_hand_stat and is_auto_handle =:is_auto_handle and auto_handle_date <=:cur_date ";
		DataTable removeExceTable = this.masterDaoHelper.select(sql, commParam);
		removeExceTable.forEach(removeExceRow -> {
			try {
				// 解除异常
				smtExceCommonDbService.removeExcUpdate(removeExceRow);
				// 通知IoT启动
				this.removeExcSendStartIot(removeExceRow);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				addException(result, ex);
			}
		});
		return result;
	}

}
