/*
 * Closes open prescan material-preparation headers for one work order by setting each to
 * manual-close status. The method reads smt_mo_prescan_hd rows in status 1 for the given org and
 * mo. remove_tag chooses the extra filter: 0 keeps headers that have a detail row for alpn_id, 1
 * keeps one device and sub-device pair, and 2 adds no filter. Each matched header is then updated
 * separately with the new status and remark.
 */
package com.renvevex.ims.common.service.smt.materialmanage;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

public class SmtRelieveCommonService extends BaseService {

	/**
	 * 如果送料表有备料单解除预扫备料瞬时负库存包装条码逻辑
	 */
	@MasterTransactional
	public void smtRemovePreSL(DataRow inParam) {
		checkHelper.checkParamsAndGetValue(inParam, "aorg_code", 3, String.class);
		checkHelper.checkParamsAndGetValue(inParam, "amo_code", 3, String.class);
		Integer removeTag = checkHelper.checkParamsAndGetValue(inParam, "remove_tag", 3, Integer.class);
		String remark = checkHelper.checkParamsAndGetValue(inParam, "aremark", 3, String.class);

		// Only 0, 1 and 2 are accepted. For example, remove_tag 5 fails this assertion with
		// message smt.msg.0311 before any query runs.
		boolean qtyBool = removeTag >= 0 && removeTag <= 2;
		BusinessAssertion.isTrue(qtyBool, messageHelper.getAsFormat("smt.msg.0311", removeTag));
		String andSql = "";
		if (removeTag == 0) {
			// alpn_id is only required on this branch, since the subquery is the only place that
			// binds it.
			checkHelper.checkParamsAndGetValue(inParam, "alpn_id", 3, String.class);
			andSql = "and exists(select 1 from smt_mo_prescan_dt x where a.org_code=x.org_code "
					+ "and a.presl_code=x.presl_code and x.lpn_id=:alpn_id)";
		} else if (removeTag == 1) {
			checkHelper.checkParamsAndGetValue(inParam, "adev_code", 3, String.class);
			checkHelper.checkParamsAndGetValue(inParam, "asub_code", 3, String.class);
			andSql = "and dev_code=:adev_code and sub_code=:asub_code";
		}
		// For remove_tag 2, andSql stays empty, so every open header of the work order is
		// selected.
		String sql = "select presl_code,org_code,presl_stat,remark from smt_mo_prescan_hd a \n" + 
				"where a.org_code=:aorg_code \n" + 
				"  and a.mo_code=:amo_code \n" + 
				"  and a.presl_stat=1 \n" + andSql + " \n";
		DataTable dataTable = masterDaoHelper.select(sql, inParam);
		// If no header matches, nothing is updated and no error is raised.
		dataTable.forEach(row ->{
			DataRow updateSmtMoPrescanHd = DataRowImpl.create();
			updateSmtMoPrescanHd.setObject("presl_stat", 3);//备料单状态置为手动结案
			updateSmtMoPrescanHd.setObject("remark", remark);//大备注
			//数据行锁的参数
			updateSmtMoPrescanHd.setObject("old_presl_stat", row.getObject("presl_stat")); 
			updateSmtMoPrescanHd.setObject("old_remark", row.getObject("remark"));	
			updateSmtMoPrescanHd.setObject("old_presl_code", row.getObject("presl_code"));
			updateSmtMoPrescanHd.setObject("old_org_code", row.getObject("org_code"));
			// The old_ values are read back from the selected row, so the update targets exactly
			// the header that was read.
			masterDaoHelper.updateTable("smt_mo_prescan_hd", updateSmtMoPrescanHd);
		});
	}

}
