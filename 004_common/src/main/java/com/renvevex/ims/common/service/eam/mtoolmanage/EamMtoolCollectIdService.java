/*
 * Checks and records the issue of a maintenance tool for one org and tool code. eamCheckMtoolForLy
 * asks the common tool service to confirm the tool has loc_stat 1 and is_mtool_rcvtn 'y'. It then
 * rejects material types listed in org parameter bsp049 when no audit line came back. insertDb
 * runs in one master transaction and expects the tool, material and audit-line rows in its second
 * argument. It marks the tool as out, marks the audit tool line received, recomputes the parent
 * line's status, records a transaction and writes display fields back into the caller's row.
 */
package com.renvevex.ims.common.service.eam.mtoolmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

 public class EamMtoolCollectIdService extends BaseService {

	@Autowired
	private BsService bsService;

	@Autowired
	private EamMtoolCommonService eamMtoolCommonService;
	
	@Autowired
	private BsOrgPrmService bsOrgPrmService;

	//領用工具: 在庫時更新 bs_mtool 為出庫, 回寫投單明細, 並記錄異動
	@MasterTransactional
	public void insertDb(DataRow dataRow, DataRow mtoolForLy) {
		//檢查參數 是否為null
		checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
		checkHelper.checkParamsAndGetValue(dataRow, "mtool_code", 3L, String.class);
		// Both values were checked just above, so they are read here without further null
		// handling.
		String mtoolCode = dataRow.getString("mtool_code");
		String orgCode = dataRow.getString("org_code");
		// dsmtool and dsmmd are dereferenced later without null checks. dsout may be null, which
		// means there is no audit document, and every audit step below is skipped.
		DataRow dsMtool = mtoolForLy.getObject("dsmtool", DataRow.class);
		DataRow mtoolMd = mtoolForLy.getObject("dsmmd", DataRow.class);
		DataRow dsOut = mtoolForLy.getObject("dsout", DataRow.class);
		// Any warning from the check step is copied into the caller's row so it travels back with
		// the result.
		String warnMsg = mtoolForLy.getString("warnmsg");
		dataRow.setString("warnMsg", warnMsg);

		// One server timestamp serves as both the receive date and the transaction date, so the
		// two records agree.
		Date now = masterDaoHelper.getServerDateTime();
		String userCode = requestHelper.getUser().getUserCode();

		//Update [bs_mtool]
		DataRow pjParams = DataRowImpl.create();
		pjParams.setString("model_code", "bs_mtool");
		pjParams.setString("org_code", orgCode);
		pjParams.setString("mtool_code", mtoolCode);
		pjParams.setLong("check_type", 3L);
		// Reads the current bs_mtool row for this org and tool; its loc_stat and storeloc_code
		// become the old_ values below.
		DataRow bsMtool = checkHelper.checkData(pjParams);
		// Only a tool with loc_stat 1 is moved out and logged. For any other status the bs_mtool
		// update, log and eam_mmd_trans insert are all skipped, but the audit lines are still
		// updated.
		boolean locStatBool = bsMtool.getInt("loc_stat") == 1;
		if (locStatBool) {
			DataRow updateMtool = DataRowImpl.create();
			updateMtool.setObject("loc_stat", 2);
			updateMtool.setObject("storeloc_code", null);
			// The old_ fields carry the row key and the values read before the change, next to the
			// new values.
			updateMtool.setObject("old_org_code", orgCode);
			updateMtool.setObject("old_mtool_code", mtoolCode);
			updateMtool.setObject("old_loc_stat", bsMtool.getInt("loc_stat"));
			updateMtool.setObject("old_storeloc_code", bsMtool.getString("storeloc_code"));
			masterDaoHelper.updateTable("bs_mtool", updateMtool);
			// The log stores the update payload under the tool code taken from the row read before
			// the update.
			insertLog(bsMtool, updateMtool, "mtool_code");
		}

		//不投單,跳過
		if (dsOut != null) {
			//update [eam_au_mtool_dt]
			DataRow updateMtoolDt = DataRowImpl.create();
			// The tool line is stamped as received by the current user at the server time.
			updateMtoolDt.setObject("is_eam_rcv", "y");
			updateMtoolDt.setObject("eam_rcv_by", userCode);
			updateMtoolDt.setObject("eam_rcv_date", now);
			updateMtoolDt.setObject("old_org_code", dsOut.getObject("org_code"));
			updateMtoolDt.setObject("old_audit_code", dsOut.getObject("audit_code"));
			updateMtoolDt.setObject("old_seq", dsOut.getObject("seq"));
			updateMtoolDt.setObject("old_sub_seq", dsOut.getObject("sub_seq"));
			updateMtoolDt.setObject("old_is_eam_rcv", "n");
			updateMtoolDt.setObject("old_eam_rcv_by", null);
			updateMtoolDt.setObject("old_eam_rcv_date", null);
			masterDaoHelper.updateTable("eam_au_mtool_dt", updateMtoolDt);

			//update [eam_au_mmd_dt]
			DataRow mmdDtParams = DataRowImpl.create();
			mmdDtParams.setString("model_code", "eam_au_mmd_dt");
			mmdDtParams.setObject("org_code", dsOut.getObject("org_code"));
			mmdDtParams.setObject("audit_code", dsOut.getObject("audit_code"));
			mmdDtParams.setObject("seq", dsOut.getObject("seq"));
			mmdDtParams.setLong("check_type", 1L);
			// Loads the parent material line that shares the audit line's org, audit code and seq.
			DataRow dsAuMmdDt = checkHelper.checkData(mmdDtParams);
			// This runs after the tool line was marked 'y', so it only sees other tool lines still
			// pending. For example, with tools A and B under one seq, receiving A leaves B at 'n',
			// giving eam_rcv_stat 1; receiving B later gives 2.
			String dtSql = "select 1 from eam_au_mtool_dt where org_code=:org_code and audit_code=:audit_code and seq=:seq and is_eam_rcv = 'n'";
			Boolean flag = masterDaoHelper.hasData(dtSql, dsOut);
			DataRow updateMmdDt = DataRowImpl.create();
			updateMmdDt.setObject("eam_rcv_stat", flag ? 1 : 2);
			updateMmdDt.setObject("old_org_code", dsAuMmdDt.getObject("org_code"));
			updateMmdDt.setObject("old_audit_code", dsAuMmdDt.getObject("audit_code"));
			updateMmdDt.setObject("old_seq", dsAuMmdDt.getObject("seq"));
			updateMmdDt.setObject("old_eam_rcv_stat", dsAuMmdDt.getObject("eam_rcv_stat"));
			// A return status of 2 is reset to 1 when a tool is issued again.
			if (dsAuMmdDt.getInt("eam_rtn_stat") == 2) {
				updateMmdDt.setObject("eam_rtn_stat", 1);
				updateMmdDt.setObject("old_eam_rtn_stat", dsAuMmdDt.getObject("eam_rtn_stat"));
			}
			masterDaoHelper.updateTable("eam_au_mmd_dt", updateMmdDt);
		}

		if (locStatBool) {
			DataRow codeParams = DataRowImpl.create();
			codeParams.setString("org_code", orgCode);
			codeParams.setString("dn_rule_code", "BS_TRX_CODE");

			//Insert [eam_mmd_trans]
			DataRow transDataRow = DataRowImpl.create();
			transDataRow.setObject("org_code", orgCode);
			// The transaction code comes from the BS_TRX_CODE numbering rule for this org.
			transDataRow.setObject("trx_code", bsService.createCode(codeParams));
			transDataRow.setObject("seq", 1);
			transDataRow.setObject("trx_type", "EAM0031");
			transDataRow.setObject("trx_date", now);
			transDataRow.setObject("mmd_code", dsMtool.getObject("mmd_code"));
			transDataRow.setObject("mtool_code", dsMtool.getObject("mtool_code"));
			// One tool is one unit of outbound movement: io_type 2 with quantity 1.
			transDataRow.setObject("io_type", 2);
			transDataRow.setObject("store_code", dsMtool.getObject("store_code"));
			transDataRow.setObject("qty", BigDecimal.ONE);
			// With an audit line, the source is its audit code and seq. Without one, the source
			// code is null and the seq defaults to 1.
			transDataRow.setObject("src_trx_code", dsOut != null ? dsOut.getObject("audit_code") : null);
			transDataRow.setObject("src_trx_seq", dsOut != null ? dsOut.getObject("seq") : 1);
			masterDaoHelper.insertTable("eam_mmd_trans", transDataRow);
		}

		//Return value
		dataRow.setString("mmd_code", mtoolMd.getString("mmd_code"));
		dataRow.setString("mmd_name", mtoolMd.getString("mmd_name"));
		dataRow.setString("mmd_type", mtoolMd.getString("mmd_type"));
		if (dsOut != null) {
			// ref_code is only returned when the audit header has a non-null one; otherwise the
			// caller's row gets no ref_code.
			String sql = "select ref_code from eam_au_mmd_hd where org_code=:org_code and audit_code=:audit_code and ref_code is not null";
			DataRow row8 = masterDaoHelper.selectOne(sql, dsOut);
			if (row8 != null) {
				dataRow.setString("ref_code", row8.getString("ref_code"));
			}
			dataRow.setString("audit_code", dsOut.getString("audit_code"));
		}
	}

	public DataRow eamCheckMtoolForLy(DataRow dataRow) {
		//檢查參數 是否為null
		checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
		checkHelper.checkParamsAndGetValue(dataRow, "mtool_code", 3L, String.class);

		DataRow inParams = DataRowImpl.create();
		inParams.setString("aorg_code", dataRow.getString("org_code"));
		inParams.setString("amtool_code", dataRow.getString("mtool_code"));
		// Each check_ flag enables a condition: the tool must have loc_stat 1 and is_mtool_rcvtn
		// 'y'.
		inParams.setString("check_loc_stat", "y");
		inParams.setInt("aloc_stat", 1);
		inParams.setString("check_is_mtool_rcvtn", "y");
		inParams.setString("ais_mtool_rcvtn", "y");

		DataRow result = eamMtoolCommonService.eamCheckMtoolForLy(inParams);
		DataRow dsMtool = result.getObject("dsMtool", DataRow.class);
		DataRow dsOut = result.getObject("dsOut", DataRow.class);

		// Material types listed in org parameter bsp049 cannot be issued without an audit line.
		// The assertion fails with eam.msg.0354, naming the tool code, only when both conditions
		// hold.
		List<String> prmData = bsOrgPrmService.getList(dataRow.getString("org_code"), "bsp049", false);
		boolean bsp049 = prmData.contains(dsMtool.getString("mmd_type"));
		BusinessAssertion.isFalse(bsp049 && dsOut == null//
				, messageHelper.getAsFormat("eam.msg.0354", new Object[] { dataRow.getString("mtool_code") }));
		return result;
	}

	/**
	 * Writes one 'm' log entry whose document code is read from dataRow's codeName column.
	 */
	private void insertLog(DataRow dataRow, DataRow updateParams, String codeName) {
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[] { codeName }));
		masterDaoHelper.insertImsLog(logParams);
	}
}
