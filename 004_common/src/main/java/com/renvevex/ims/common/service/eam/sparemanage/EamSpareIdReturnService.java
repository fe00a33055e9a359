/*
 * Returns a spare part from its location back to EAM storage. eamCheckSpareForRtn must run first:
 * it loads the spare and its model and stores them in the params as "dsspare" and "bs_spare_md",
 * and insertDb reads both. insertDb takes the spare offline if it is still online and sets
 * loc_stat to 1. It then marks any open audit lines for the spare as returned, or writes a
 * standalone stock transaction. Finally, depending on the org parameters bsp057 and bsp111, it
 * starts a QC inspection or creates a maintenance record, and leaves a "success_message" in the
 * params.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.qc.qcclmanage.QcEamHdService;
import com.renvevex.ims.common.service.smt.equipmanage.SmtEquipCommonService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 备品返回EAM
 * 
 *
 */
public class EamSpareIdReturnService extends BaseService {
	
	@Autowired
	private BsService bsService;

	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	
	@Autowired
	private QcEamHdService qcEamHdService;
	
	@Autowired
	private EamSpareCommonService eamSpareCommonService;
	
	@Autowired
	private SmtEquipCommonService smtEquipCommonService;
	 
	/**
	 * Performs the whole return inside one master transaction, so a failure in any later step also
	 * undoes the offline step and the bs_spare updates.
	 */
	@MasterTransactional
	public void insertDb(DataRow aParams) {
		String orgCode = aParams.getString("org_code");
		DataRow dsSpare = aParams.getObject("dsspare", DataRow.class);
		
		// Both values are stored on aParams so that updateSpareBeInterrelated and the trans/uk
		// rows all share one timestamp and one user.
		aParams.setObject("now", masterDaoHelper.getServerDateTime());
		aParams.setObject("user_code", requestHelper.getUser().getUserCode());
		
		String onlineSql = "select 1 from eam_spare_online where org_code = :org_code and spare_code = :spare_code";
		// The query binds org_code and spare_code from dsSpare, so dsSpare must carry both keys.
		Boolean hasData = masterDaoHelper.hasData(onlineSql, dsSpare);
		if(hasData) {
			boolean enableMes = grantHelper.enableMes();
			// Only an smd_type 2 spare with MES enabled is unbound as a feeder. Every other type
			// goes through the normal offline save. Type 2 without MES does nothing here.
			if(enableMes && dsSpare.getInt("smd_type") == 2) {
				DataRow dataRow = DataRowImpl.create();
				dataRow.setObject("aorg_code", dsSpare.getObject("org_code"));
				dataRow.setObject("afeeder_code", dsSpare.getObject("spare_code"));
				smtEquipCommonService.smtFeederUnBindById(dataRow);
			} else if(dsSpare.getInt("smd_type") != 2) {
				DataRow saveParams = DataRowImpl.create();
				saveParams.setObject("aorg_code", orgCode);
				saveParams.setObject("aspare_code", dsSpare.getString("spare_code"));
				saveParams.setObject("dsspare", dsSpare);
				eamSpareCommonService.eamSaveSpareForOffline(saveParams);	
			}
		}
		
		DataRow mainParam = DataRowImpl.create();
		mainParam.setString("org_code", orgCode);
		mainParam.setString("spare_code", dsSpare.getString("spare_code"));
		// Re-reads bs_spare after the offline step so that the old_ values set below come from the
		// row as it is now.
		dsSpare = checkHelper.checkData("bs_spare", mainParam, 3);
		
		// The type is compared as a string against the org's bsp057 list. For example, smd_type 3
		// with a list containing "3" gives true.
		boolean bsp057 = bsOrgPrmService.getList(orgCode, "bsp057", false).contains(dsSpare.getString("smd_type"));
		DataRow updateBsSpare = DataRowImpl.create();
		updateBsSpare.setObject("loc_stat", 1);
		updateBsSpare.setObject("old_org_code", dsSpare.getObject("org_code"));
		updateBsSpare.setObject("old_spare_code",  dsSpare.getObject("spare_code"));
		updateBsSpare.setObject("old_loc_stat",  dsSpare.getObject("loc_stat"));
		// With bsp057, mdt_pas_stat is reset later, together with spare_stat, in the QC branch.
		if(!bsp057) {
			updateBsSpare.setObject("mdt_pas_stat", 0);
			updateBsSpare.setObject("old_mdt_pas_stat",  dsSpare.getObject("mdt_pas_stat"));
		}
		masterDaoHelper.updateTable("bs_spare", updateBsSpare);
		insertLog(dsSpare, updateBsSpare, "spare_code");
		
		// Selects audit spare rows for this spare that have is_eam_rtn 'n', whose audit line has
		// enable_eam_rtn 'y' and whose header has audit_stat 2 and audit_type 2. Each row is
		// closed below.
		String smdHdSql = "select c.org_code,c.audit_code,c.seq,c.sub_seq\n" + 
				"from eam_au_smd_hd a \n" + 
				"  inner join eam_au_smd_dt b on a.org_code=b.org_code and a.audit_code=b.audit_code\n" + 
				"  inner join eam_au_spare_dt c on a.org_code=c.org_code and a.audit_code=c.audit_code and b.seq=c.seq\n" + 
				"where a.org_code=:org_code\n" +
				" and a.audit_stat=2\n" + 
				"  and a.audit_type=2\n" + 
				"  and b.enable_eam_rtn='y'\n" + 
				"  and c.is_eam_rtn ='n'\n" + 
				"  and c.spare_code=:spare_code\n";
		DataTable dataTable = masterDaoHelper.select(smdHdSql, dsSpare);
		for (DataRow item : dataTable.getRows()) {
			this.updateSpareBeInterrelated(aParams, item, dsSpare);
		}
		
		// With no matching audit row, one inbound transaction (io_type 1, qty 1) is written with
		// null source fields. Otherwise each updateSpareBeInterrelated call writes its own
		// transaction, with the audit as the source.
		if(dataTable.isEmpty()) {
			DataRow codeParams = DataRowImpl.create();
			codeParams.setString("org_code", aParams.getString("org_code"));
			codeParams.setString("dn_rule_code", "BS_TRX_CODE");
			DataRow transDataRow = DataRowImpl.create();
			transDataRow.setObject("org_code", aParams.getString("org_code"));
			transDataRow.setObject("trx_code", bsService.createCode(codeParams));
			transDataRow.setObject("seq", 1);
			transDataRow.setObject("trx_type", "EAM0030");
			transDataRow.setObject("trx_date", aParams.getDate("now"));
			transDataRow.setObject("smd_code", dsSpare.getObject("smd_code"));
			transDataRow.setObject("spare_code", dsSpare.getObject("spare_code"));
			transDataRow.setObject("io_type", 1);
			transDataRow.setObject("store_code", dsSpare.getObject("store_code"));
			transDataRow.setObject("qty", BigDecimal.ONE);
			transDataRow.setNull("src_trx_code");
			transDataRow.setNull("src_trx_seq");
			masterDaoHelper.insertTable("eam_smd_trans", transDataRow);
		}
		
		boolean bsp111 = bsOrgPrmService.getList(orgCode, "bsp111", false).contains(dsSpare.getString("smd_type"));
		
		// A type listed under both parameters is rejected, so at most one of the two branches
		// below runs.
		BusinessAssertion.isFalse(bsp057 && bsp111, messageHelper.getAsFormat("eam.msg.0322", orgCode));
		
		// Stays empty when the type is in neither list.
		String message = "";
		if(bsp057) {
			//Qc质检接口
			DataRow spareMd = aParams.getObject("bs_spare_md", DataRow.class);
			
			DataRow inParams = DataRowImpl.create();
			inParams.setString("aorg_code", dsSpare.getString("org_code"));
			inParams.setInt("aeam_model_type", 3);
			inParams.setString("aeam_model_code", dsSpare.getString("smd_code"));
			inParams.setString("aeam_model_name",  spareMd.getString("smd_name"));
				
			DataRowImpl item = new DataRowImpl();
			item.setString("eam_model_code", dsSpare.getString("smd_code"));
			item.setString("ref_code", dsSpare.getString("spare_code"));
			item.setString("store_code", dsSpare.getString("store_code"));
			item.setInt("qty", 1);
				
			DataTable dataSetTable = new DataTable();
			dataSetTable.add(item);
			inParams.setObject("eam_code_data_set", dataSetTable);	
				
			DataRow result = qcEamHdService.qmsEamQcForRtn(inParams);
 
			// The message quotes the spare code and the acl_code returned by the QC call.
			message = messageHelper.getAsFormat("eam.msg.0517", messageHelper.get("column.spare_code"),
					dsSpare.getString("spare_code"), result.getString("acl_code"));
			
			DataRow updateParams = DataRowImpl.create();
			updateParams.setObject("spare_stat", 4);
			updateParams.setObject("mdt_pas_stat", 0);
			updateParams.setObject("old_org_code", dsSpare.getObject("org_code"));
			updateParams.setObject("old_spare_code", dsSpare.getObject("spare_code"));
			updateParams.setObject("old_spare_stat", dsSpare.getObject("spare_stat"));
			updateParams.setObject("old_mdt_pas_stat",  dsSpare.getObject("mdt_pas_stat"));
			masterDaoHelper.updateTable("bs_spare", updateParams);
			insertLog(dsSpare, updateParams, "spare_code");
		} else if(bsp111) {
			// The bsp111 branch sets spare_stat 1 and then opens a uk_cyc_type 7 header for the
			// spare.
			DataRow updateParams = DataRowImpl.create();
			updateParams.setObject("spare_stat", 1);
			updateParams.setObject("old_org_code", dsSpare.getObject("org_code"));
			updateParams.setObject("old_spare_code", dsSpare.getObject("spare_code"));
			updateParams.setObject("old_spare_stat", dsSpare.getObject("spare_stat"));
			masterDaoHelper.updateTable("bs_spare", updateParams);
			insertLog(dsSpare, updateParams, "spare_code");
			
			DataRow ruleCode = new DataRowImpl();
			ruleCode.setString("org_code", orgCode);
			ruleCode.setString("dn_rule_code", "EAM_UK_CODE");
			
			DataRow insertRow = DataRowImpl.create();
			insertRow.setObject("org_code", dsSpare.getString("org_code"));
			insertRow.setObject("uk_code", bsService.createCode(ruleCode));
			insertRow.setObject("uk_cyc_type", 7);
			insertRow.setObject("ref_code", dsSpare.getString("spare_code"));
			insertRow.setObject("eam_model_code", dsSpare.getString("smd_code"));
			insertRow.setObject("uk_pbdate", aParams.getDate("now"));
			// The planned window runs from now to the end of the same day.
			insertRow.setObject("uk_pedate", CoreUtils.endOfDate(aParams.getDate("now")));
			insertRow.setObject("uk_stat", 2);
			insertRow.setObject("plan_type", 2);
			insertRow.setObject("eam_model_src", 3);
			insertRow.setObject("uk_rs", 0);
			insertRow.setObject("pir", 0);
			insertRow.setObject("pre_day", 0);
			insertRow.setObject("stop_ts", 0);
			insertRow.setObject("stop_pts", 0);
			insertRow.setObject("is_sick", "n");
			masterDaoHelper.insertTable("eam_uk_hd", insertRow);

			message = messageHelper.getAsFormat("eam.msg.0518", 
					messageHelper.get("column.spare_code"), dsSpare.getString("spare_code"), insertRow.getString("uk_code"));
					
			// Detail items are copied from the spare model's cycle-7 items. If there are none,
			// only the header is written.
			String pjSql = "select uk_cyc_type,pj_code,pj_name,uk_mtd,uk_std,sp_pj_type from eam_spare_mt_pj where org_code=:org_code and smd_code=:smd_code and uk_cyc_type=7";
			DataTable spareMtPjTable = masterDaoHelper.select(pjSql, dsSpare);
			// Sequence numbers start at 1 and follow the query's row order. For example, three
			// items become seq 1, 2 and 3.
			int seq = 1;
			for (DataRowImpl dsPjRow : spareMtPjTable.getRows()) {
				DataRow insertUkDt = DataRowImpl.create();
				insertUkDt.setObject("org_code", orgCode);
				insertUkDt.setObject("uk_code", insertRow.getString("uk_code"));
				insertUkDt.setObject("seq", seq);
				insertUkDt.setObject("uk_cyc_type", 7);
				insertUkDt.setObject("pj_code", dsPjRow.getObject("pj_code"));
				insertUkDt.setObject("pj_name", dsPjRow.getObject("pj_name"));
				insertUkDt.setObject("uk_mtd", dsPjRow.getObject("uk_mtd"));
				insertUkDt.setObject("uk_std", dsPjRow.getObject("uk_std"));
				insertUkDt.setObject("pj_type", dsPjRow.getObject("sp_pj_type"));
				insertUkDt.setObject("uk_dev_stat", 0);
				insertUkDt.setObject("uk_dpart", BigDecimal.ZERO);
				
				masterDaoHelper.insertTable("eam_uk_dt", insertUkDt);
				
				seq++;
			}
		}
		aParams.setString("success_message", message);
		
	}
	
	/**
	 * Closes one audit spare row for the returned spare and rolls its status up to the audit line
	 * and the header. It then writes an inbound transaction that refers to the audit code and seq.
	 */
	private void updateSpareBeInterrelated(DataRow aParams, DataRow aItem, DataRow aDsSpare) {
		DataRow updateSpareDt = DataRowImpl.create();
		updateSpareDt.setObject("is_eam_rtn", "y");
		updateSpareDt.setObject("eam_rtn_by", aParams.getObject("user_code"));
		updateSpareDt.setObject("eam_rtn_date", aParams.getObject("now"));
		updateSpareDt.setObject("old_org_code", aItem.getObject("org_code"));
		updateSpareDt.setObject("old_audit_code", aItem.getObject("audit_code"));
		updateSpareDt.setObject("old_seq", aItem.getObject("seq"));
		updateSpareDt.setObject("old_sub_seq", aItem.getObject("sub_seq"));
		updateSpareDt.setObject("old_is_eam_rtn", "n");
		updateSpareDt.setObject("old_eam_rtn_by", null);
		updateSpareDt.setObject("old_eam_rtn_date", null);
		masterDaoHelper.updateTable("eam_au_spare_dt", updateSpareDt);
		
		// Runs after the update above, so it finds only the other unreturned spares on the same
		// audit line.
		String dtSql = "select 1 from eam_au_spare_dt where org_code=:org_code and audit_code=:audit_code and seq=:seq and is_eam_rtn = 'n'";
		Boolean flag = masterDaoHelper.hasData(dtSql, aItem);
		
		DataRow checkParams = DataRowImpl.create();
		checkParams.setLong("check_type", 1);
		checkParams.setString("model_code", "eam_au_smd_dt");	 
		checkParams.setString("org_code", aItem.getString("org_code"));
		checkParams.setString("audit_code", aItem.getString("audit_code"));
		checkParams.setLong("seq", aItem.getLong("seq"));
		// Reloads the audit line so its current eam_rtn_stat can serve as the old value.
		DataRow auDmdDtRow = checkHelper.checkData(checkParams);
		
		// 2 means every spare on the line is returned, 1 means some are still open. For example, a
		// line with three spares gives 1 after the first return and 2 after the third.
		int eamRtnStat = flag ? 1 : 2;
		DataRow updateSmdDt = DataRowImpl.create();
		updateSmdDt.setObject("eam_rtn_stat", eamRtnStat);
		updateSmdDt.setObject("old_org_code", auDmdDtRow.getObject("org_code"));
		updateSmdDt.setObject("old_audit_code", auDmdDtRow.getObject("audit_code"));
		updateSmdDt.setObject("old_seq", auDmdDtRow.getObject("seq"));
		updateSmdDt.setObject("old_eam_rtn_stat", auDmdDtRow.getObject("eam_rtn_stat"));
		masterDaoHelper.updateTable("eam_au_smd_dt", updateSmdDt);
		
		// AND binds tighter than OR here. The header still has open work if any line has qty above
		// cmp_qty, or is returnable with eam_rtn_stat 0 or 1.
		String smdDtSql = "select 1 from eam_au_smd_dt\n" + 
				"where org_code =:org_code and audit_code =:audit_code\n" + 
				"and (qty>cmp_qty or enable_eam_rtn ='y' and eam_rtn_stat in (0, 1))";
		Boolean hasData = masterDaoHelper.hasData(smdDtSql, aItem);
		// Only when this line is complete and no line is open is the header moved from audit_stat
		// 2 to 3, and an EVT_EAM000034 event is logged for the audit.
		if(eamRtnStat == 2 && !hasData) {
			DataRow updateRow = DataRowImpl.create();
			updateRow.setObject("old_org_code", aItem.getObject("org_code"));
			updateRow.setObject("old_audit_code", aItem.getObject("audit_code"));
			updateRow.setObject("old_audit_stat", 2);
			updateRow.setObject("audit_stat", 3);
			masterDaoHelper.updateTable("eam_au_smd_hd", updateRow);
			
			BsLogDto bsLogDto = new BsLogDto();
			bsLogDto.getBody().setString("org_code", aParams.getString("org_code"));
			bsLogDto.getBody().setString("evt_code", "EVT_EAM000034");
			bsLogDto.getBody().setDate("evt_date", aParams.getDate("now")); 
			bsLogDto.getBody().setString("evt_by", aParams.getString("user_code"));
			bsLogDto.getBody().setString("doc_code", aItem.getString("audit_code"));
			bsLogDto.getBody().setInt("doc_src_type", 1);
			DataRow otherRow = bsLogDto.add("eam_au_smd_hd");
			otherRow.setObject("audit_stat", 3);
			otherRow.setObject("old_audit_stat", 2);
			
			bsService.insertBsDocLog(bsLogDto);
		}
		
		DataRow codeParams = DataRowImpl.create();
		codeParams.setString("org_code", aItem.getString("org_code"));
		codeParams.setString("dn_rule_code", "BS_TRX_CODE");
		DataRow transDataRow = DataRowImpl.create();
		transDataRow.setObject("org_code", aItem.getString("org_code"));
		transDataRow.setObject("trx_code", bsService.createCode(codeParams));
		transDataRow.setObject("seq", 1);
		transDataRow.setObject("trx_type", "EAM0030");
		transDataRow.setObject("trx_date", aParams.getDate("now"));
		transDataRow.setObject("smd_code", aDsSpare.getObject("smd_code"));
		transDataRow.setObject("spare_code", aDsSpare.getObject("spare_code"));
		transDataRow.setObject("io_type", 1);
		transDataRow.setObject("store_code", aDsSpare.getObject("store_code"));
		transDataRow.setObject("qty", BigDecimal.ONE);
		transDataRow.setObject("src_trx_code", aItem.getObject("audit_code"));
		transDataRow.setObject("src_trx_seq", aItem.getObject("seq"));
		masterDaoHelper.insertTable("eam_smd_trans", transDataRow);
	}

	/**
	 * Writes an "m" log entry holding the update row, keyed by the value of codeName in aDsSpare.
	 */
	private void insertLog(DataRow aDsSpare, DataRow aUpdateParams, String codeName) {
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", aUpdateParams);
		logParams.setString("doc_code", CoreUtils.getColumnValue(aDsSpare, codeName));
		masterDaoHelper.insertImsLog(logParams);
	}
	
	/**
	 * Loads the spare model row by org and smd_code, using check_type 3.
	 */
	private DataRow getBsSpareMd(String aOrgCode, String aSmdCode) {
		DataRow spareParams = DataRowImpl.create();
		spareParams.setString("model_code", "bs_spare_md");
		spareParams.setString("smd_code", aSmdCode);
		spareParams.setString("org_code", aOrgCode);
		spareParams.setLong("check_type", 3);
		return checkHelper.checkData(spareParams);
	}

	/**
	 * Validates the inputs for a return and prepares the params for insertDb. It raises a business
	 * error if the spare is undefined or its loc_stat is not 2.
	 */
	public void eamCheckSpareForRtn(DataRow aParams) {
		String orgCode = checkHelper.checkParamsAndGetValue(aParams, "org_code", 3,
				String.class);
		String spareCode = checkHelper.checkParamsAndGetValue(aParams, "spare_code", 3,
				String.class);

		DataRow spareRow = DataRowImpl.create();
		spareRow.setString("org_code", orgCode);
		spareRow.setString("spare_code", spareCode);
		DataRow bsGetSpare = bsService.bsGetSpareDataRow(spareRow);
		DataRow dsSpare = bsGetSpare.getObject("dsspare", DataRow.class);
		BusinessAssertion.isFalse(dsSpare == null,
				checkHelper.getColumnUndefinedMsg(spareRow, "spare_code", "org_code"));

		aParams.setObject("dsspare", dsSpare);

		// Only a spare with loc_stat 2 can be returned; insertDb then changes it to 1.
		boolean locStatBool = dsSpare.getInt("loc_stat") == 2;
		BusinessAssertion.isTrue(locStatBool,
				checkHelper.getColumnStatNotOptMsg(dsSpare, "spare_code", "loc_stat"));

		DataRow bsSpareMd = getBsSpareMd(orgCode, dsSpare.getString("smd_code"));
		aParams.setObject("bs_spare_md", bsSpareMd);
	}
}
