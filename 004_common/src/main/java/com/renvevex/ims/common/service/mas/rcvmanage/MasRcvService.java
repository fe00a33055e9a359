/*
 * Closes an outsourcing receipt document in two calls: masCloseDocCheck verifies inputs and
 * statuses, and masCloseDoc writes the closed state. masCloseDoc repeats only the parameter
 * checks, so callers run the check first.
 */
package com.renvevex.ims.common.service.mas.rcvmanage;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

/**
 * 委外收货申请服务
 */
public class MasRcvService extends BaseService {

	/**
	 * 关闭委外单据前检查
	 *
	 * @param params
	 */
	public void masCloseDocCheck(DataRow params) {

		checkHelper.checkParams(params, new String[] { "org_code", "rcv_code" }, 3L);
		checkHelper.checkParams(params, new String[] { "close_reason" }, 1L);
		DataRow rows = checkHelper.checkData("mas_rcv", params, 1L);
		// Checks the header's pmn_audit_stat against 2, the same value masCloseDoc records as
		// old_pmn_audit_stat.
		checkHelper.checkStat(rows, "rcv_code", "pmn_audit_stat", 2);
		//检查不能关闭已确认收货的单据
		String masRcvSql = "select * from mas_rcv \n" +
				"where org_code =:org_code and rcv_code=:rcv_code ";
		// The header is read again by plain SQL; when found, its rcv_stat is checked against 2,
		// the value at which MasRcvConfirmService closes a document itself.
		DataRow masRcvInfo = masterDaoHelper.selectOne(masRcvSql, params);
		if (masRcvInfo != null){
			checkHelper.checkStatNot(masRcvInfo, "rcv_code", "rcv_stat", 2);
		}
	}

    /**
     * 关闭委外单据
     * 
     * @param params
     */
	@MasterTransactional
	public void masCloseDoc(DataRow params) {
		//1. 检查
		checkHelper.checkParams(params, new String[] { "org_code", "rcv_code" }, 3L);
		checkHelper.checkParams(params, new String[] { "close_reason" }, 1L);
		//2. 更新状态
		DataRow update = new DataRowImpl();
		update.setObject("pmn_audit_stat", 3);
		update.setObject("close_reason", params.getObject("close_reason"));
		update.setObject("close_date", masterDaoHelper.getServerDateTime());
		update.setObject("close_by", requestHelper.getUser().getUserCode());
		//旧数据更新
		update.setObject("old_pmn_audit_stat", 2);
		update.setObject("old_close_reason", null);
		update.setObject("old_close_by", null);
		update.setObject("old_close_date", null);
		update.setObject("old_org_code", params.getObject("org_code"));
		update.setObject("old_rcv_code", params.getObject("rcv_code"));
		masterDaoHelper.updateTable("mas_rcv", update);
	}
	
}
