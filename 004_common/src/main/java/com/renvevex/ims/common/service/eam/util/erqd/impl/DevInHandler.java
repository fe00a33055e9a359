/*
 * Applies a batch of device inventory QC results (type 1) to the audit tables. handler checks the
 * organization and the summary row named by the first item. It then walks every item, accepting
 * only qlty_stat 2 or 3, updating that item's eam_au_dev_dt row and counting good and bad. The
 * counts are then added to the eam_au_dmd_dt row keyed by the first item's audit_code and seq.
 */
package com.renvevex.ims.common.service.eam.util.erqd.impl;

import com.renvevex.ims.common.service.eam.util.erqd.AbstractReceviceQcDataHandler;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;

import java.util.List;

public class DevInHandler extends AbstractReceviceQcDataHandler {

	@Override
	protected int getHandlerType() {
		return 1;
	}

	@Override
	protected void handler(DataRow inParam) {
		// The organization code is checked against ims_org before any row is read or written.
		DataRow dbParam0 = DataRowImpl.create();
		dbParam0.setString("org_code",inParam.getString("aorg_code"));
		checkHelper.checkData("ims_org", dbParam0, 0x9);
		String orgCode = inParam.getString("aorg_code");
		List<DataRow> qcDataset = (List<DataRow>) inParam.getObject("aQcDataset", List.class);
		// An empty aQcDataset fails here with IndexOutOfBoundsException. The first item supplies
		// md_code, audit_code and seq for both the existence check and the summary key.
		DataRow firstRow = qcDataset.get(0);
		// The query's named parameter :aorg_code is bound from this row, so the code has to be
		// written onto it first.
		firstRow.setString("aorg_code", orgCode);
		String sql = "select 1 from eam_au_dmd_dt where org_code=:aorg_code and audit_code=:audit_code and dmd_code=:md_code and seq=:seq";
		boolean hasData = masterDaoHelper.hasData(sql, firstRow);
		BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("eam.msg.0143",firstRow.getString("md_code"),firstRow.getString("audit_code")));
		int goodCount = 0;
		int badCount = 0;
		for (DataRow item:qcDataset) {
			// The status message below reads the column dev_code from item, so lpn is copied there
			// before any check can fail.
			item.setString("dev_code", item.getString("lpn"));
			int qltyStat = item.getInt("qlty_stat");
			BusinessAssertion.isFalse(qltyStat == 1, checkHelper.getColumnStatNotOptMsg(item, "dev_code", "qlty_stat"));
			if (qltyStat == 2) {
				goodCount++;
			} else if (qltyStat == 3) {
				badCount++;
			} else {
				throw new BusinessException(checkHelper.getColumnStatNotOptMsg(item, "dev_code", "qlty_stat"));
			}
			// Items are written inside the loop, so an invalid status on a later item is reported
			// after earlier items in this call were already updated.
			updateEamAuDevDt(orgCode, item);
		}
		//update eam_au_dmd_dt
		DataRow checkParams = DataRowImpl.create();
		checkParams.setLong("check_type", 1);
		checkParams.setString("model_code", "eam_au_dmd_dt");
		checkParams.setString("org_code", orgCode);
		checkParams.setString("audit_code", firstRow.getString("audit_code"));
		checkParams.setInt("seq", firstRow.getInt("seq"));
		DataRow auDmdDtRow = checkHelper.checkData(checkParams);
		DataRow updateParams = DataRowImpl.create();
		// For example, stored good_qty 5 and bad_qty 1 with item statuses 2, 2, 3 become 7 and 2.
		// The old_ entries hold the values just read and the row key.
		updateParams.setObject("good_qty", auDmdDtRow.getInt("good_qty") + goodCount);
		updateParams.setObject("bad_qty", auDmdDtRow.getInt("bad_qty") + badCount);
		updateParams.setObject("old_good_qty", auDmdDtRow.getObject("good_qty"));
		updateParams.setObject("old_bad_qty", auDmdDtRow.getObject("bad_qty"));
		updateParams.setObject("old_org_code", orgCode);
		updateParams.setObject("old_audit_code", firstRow.getObject("audit_code"));
		updateParams.setObject("old_seq", firstRow.getObject("seq"));
		masterDaoHelper.updateTable("eam_au_dmd_dt", updateParams);
	}
	
	/**
	 * Reads the item's row by org, audit_code, seq and sub_seq so its current qlty_stat can be
	 * passed as old_qlty_stat beside the new one.
	 */
	private void updateEamAuDevDt(String orgCode, DataRow item) {
		DataRow checkParams = DataRowImpl.create();
		checkParams.setLong("check_type", 1);
		checkParams.setString("model_code", "eam_au_dev_dt");
		checkParams.setString("org_code", orgCode);
		checkParams.setString("audit_code", item.getString("audit_code"));
		checkParams.setInt("seq", item.getInt("seq"));
		checkParams.setInt("sub_seq", item.getInt("sub_seq"));
		DataRow auDevDtRow = checkHelper.checkData(checkParams);
		DataRow updateParams = DataRowImpl.create();
		updateParams.setObject("qlty_stat", item.getInt("qlty_stat"));
		updateParams.setObject("old_qlty_stat", auDevDtRow.getObject("qlty_stat"));
		updateParams.setObject("old_org_code", orgCode);
		updateParams.setObject("old_audit_code", item.getObject("audit_code"));
		updateParams.setObject("old_seq", item.getObject("seq"));
		updateParams.setObject("old_sub_seq", item.getObject("sub_seq"));
		masterDaoHelper.updateTable("eam_au_dev_dt", updateParams);
	}
}
