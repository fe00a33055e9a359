/*
 * Handles SPC exception records in bs_spc_exce: a listing query resolves material, process, line
 * and device details through one of two source chains, a confirm step moves a record from status 2
 * to 3, an update hook records or clears the mj handling, and endpoints move an exception into an
 * exception document or read a device. Each write first reloads the stored row through checkHelper
 * and checks its cexce_stat, then writes with old_ values that carry the row key and prior state.
 * moveExceDocInsertDb also queues notices for each user channel and can open a repair record for
 * the device.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("bs/bsSpcExce")
public class BsSpcExceModel extends MasterDataModel implements ConfirmOperation {
	
	/**
	 * Supplies generated document codes and the list of users to notify in moveExceDocInsertDb.
	 */
	@Autowired
	private BsService bsService;
	
	public BsSpcExceModel() {
		setModelCode("bs_spc_exce");
		
		// spc_data_type 1 follows the cmta chain (b, d, f, h, j, l) and 2 the ccnt chain (c, e, g,
		// i, k, m); each CASE picks whichever chain matched. Example: with spc_data_type 2, b is
		// null, so cc_type comes from c and mtrl_code from e.
		setBaseSelectSql("select a.*,\n" + 
						"case when b.cc_type is not null then b.cc_type else c.cc_type end cc_type,\n" + 
						"case when c.scnt_code is not null then c.scnt_code else b.smta_code end bs_spc_ss_code,\n" + 
						"case when e.mtrl_code is not null then e.mtrl_code else d.mtrl_code end mtrl_code,\n" + 
						"case when g.mtrl_name is not null then g.mtrl_name else f.mtrl_name end mtrl_name,\n" + 
						"case when g.mtrl_desc is not null then g.mtrl_desc else f.mtrl_desc end mtrl_desc,\n" + 
						"case when g.prod_model is not null then g.prod_model else f.prod_model end prod_model,\n" + 
						"case when d.pt_code is not null then d.pt_code else e.pt_code end pt_code,\n" + 
						"case when h.pt_name is not null then h.pt_name else i.pt_name end pt_name,\n" + 
						"case when d.pl_code is not null then d.pl_code else e.pl_code end pl_code,\n" + 
						"case when j.pl_name is not null then j.pl_name else k.pl_name end pl_name,\n" + 
						"case when d.mf_dev_code is not null then d.mf_dev_code else e.mf_dev_code end dev_code,\n" + 
						"case when l.dev_name is not null then l.dev_name else m.dev_name end dev_name,\n" + 
						"ims_user.user_name as audit_name,\n" +
						"mj.user_name as bs_spc_mj_name,\n" + 
						"ims_org.org_name,\n" +
						"vi_created_name.created_name,\n" +
						"vi_updated_name.updated_name\n" + 
						"from bs_spc_exce a\n" + 
						"left join bs_spc_cmta b on a.org_code=b.org_code and a.spc_data_type=1 and a.cc_code=b.cmta_code\n" + 
						"left join bs_spc_ccnt c on a.org_code=c.org_code and a.spc_data_type=2 and a.cc_code=c.ccnt_code\n" + 
						"left join bs_spc_smta d on b.org_code=d.org_code and b.smta_code=d.smta_code\n" + 
						"left join bs_spc_scnt e on c.org_code=e.org_code and c.scnt_code=e.scnt_code\n" + 
						"left join bs_mtrl f on d.org_code=f.org_code and d.mtrl_code=f.mtrl_code\n" + 
						"left join bs_mtrl g on e.org_code=g.org_code and e.mtrl_code=g.mtrl_code\n" +
						"left join bs_pt h on h.org_code=d.org_code and h.pt_code= d.pt_code\n" +
						"left join bs_pt i on i.org_code=e.org_code and i.pt_code= e.pt_code\n" +
						"left join bs_pl j on j.org_code=d.org_code and j.pl_code= d.pl_code\n" +
						"left join bs_pl k on k.org_code=e.org_code and k.pl_code= e.pl_code\n" +
						"left join bs_dev l on l.org_code=d.org_code and l.dev_code= d.mf_dev_code\n" +
						"left join bs_dev m on m.org_code=e.org_code and m.dev_code= e.mf_dev_code\n" +
						"left join ims_org on a.org_code = ims_org.org_code\n" +
						"left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
						"left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
						"left join ims_user on ims_user.user_code = a.audit_by \n" +
						"left join ims_user mj on mj.user_code = a.mj_user \n" +
						"where 1=1\n");
		
		setDefaultValueProvider((row)->{
		});
		
		// org_code must refer to an existing ims_org row.
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
				CoreUtils.bitOr(new Object[]{Long.valueOf(9L)})));
		
		setUpdateWhereColumns(new String[]{"is_mj"});
	}
	
	/**
	 * Delegates to the inherited internalConfirm; confirmRow below holds this model's per-row
	 * step.
	 */
	public DataRow confirm(Params params) {
		return internalConfirm(params);
	}
	
	protected void confirmRow(DataRow params, DataRow dataRow) {
		// Only a stored record in status 2 can be confirmed; it moves to 3 and is stamped with the
		// current user and server time.
		DataRow exceRow = checkHelper.checkData("bs_spc_exce", dataRow, 1L);
		checkHelper.checkStat(exceRow, "cexce_doc_code", "cexce_stat", new int[]{2});
		
		DataRow updateParams = new DataRowImpl();
		updateParams.setObject("cexce_stat", 3);
		updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
		updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
		// The old_ values name the row by org and document code and carry its prior status and
		// auditor for the update.
		updateParams.setObject("old_cexce_stat", exceRow.getObject("cexce_stat"));
		updateParams.setObject("old_audit_by", exceRow.getObject("audit_by"));
		updateParams.setObject("old_org_code", exceRow.getObject("org_code"));
		updateParams.setObject("old_cexce_doc_code", exceRow.getObject("cexce_doc_code"));
		masterDaoHelper.updateTable("bs_spc_exce", updateParams);
	}
	
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		// The stored row is found through the old_ key, so a record must be in status 1 or 2 to be
		// edited.
		DataRow row = event.getCurrentRow();
		DataRow p = DataRowImpl.create();
		p.setObject("org_code", row.getObject("old_org_code"));
		p.setObject("cexce_doc_code", row.getObject("old_cexce_doc_code"));
		DataRow exceRow = checkHelper.checkData("bs_spc_exce", p, 1L);
		checkHelper.checkStat(exceRow, "cexce_doc_code", "cexce_stat", new int[]{1, 2});

		String isMj;
		// A new is_mj value wins; without it the old one decides. Example: is_mj absent and
		// old_is_mj y keeps the mj branch.
		if(row.existsAndNotEmpty("is_mj")) {
			isMj = row.getString("is_mj");
		} else {
			isMj = row.getString("old_is_mj");
		}
		// With is_mj y the handler and time are stamped and the exception detail fields cleared;
		// otherwise the mj fields are cleared instead, so only one set is kept.
		if("y".equals(isMj)) {
			row.setObject("mj_user", requestHelper.getUser().getUserCode());
			row.setObject("mj_date", masterDaoHelper.getServerDateTime());
			row.setNull("exce_info");
			row.setNull("cmp_cause");
			row.setNull("cmp_method");
		} else {
			row.setNull("mj_cause");
			row.setNull("mj_user");
			row.setNull("mj_date");
		}
		// Every edit leaves the record in status 2 with method 1.
		row.setObject("cexce_stat", 2);
		row.setObject("cexce_method", 1);
	}
	
	/** 转移异常单据,插入数据库 */
	@MasterTransactional
	@ResponseBody
	@PostMapping("/moveExceDocInsertDb")
	public void moveExceDocInsertDb(@RequestBody Params params) {
		// The exception must exist and be in status 1 or 2 before it is moved.
		DataRow bsSpcExce = checkHelper.checkData("bs_spc_exce", params, 1L);
		checkHelper.checkStat(bsSpcExce, "cexce_doc_code", "cexce_stat", new int[]{1, 2});
		
		DataRow createExceDoc = new DataRowImpl();
		// The document code comes from the BS_EXCE_DOC_CODE rule for this org and is reused for
		// the queue rows, the repair remark and the link written back below.
		createExceDoc.setString("dn_rule_code", "BS_EXCE_DOC_CODE");
		createExceDoc.setString("org_code", params.getString("org_code"));
		String exceDocCode = bsService.createCode(createExceDoc);
		params.setObject("exce_doc_code", exceDocCode);
		
		// Takes the lowest exce_lv among users set up for this exception's type; when none match,
		// min is null and the level falls back to 1.
		String sql = "select case when min(bs_exce_user.exce_lv) is null then 1 else min(bs_exce_user.exce_lv) end exce_lv from bs_exce\n" 
				+ "left join bs_exce_user on bs_exce.org_code = bs_exce_user.org_code and bs_exce.exce_type_code = bs_exce_user.exce_type_code\n"
				+ "where bs_exce.org_code =:org_code and bs_exce.exce_code =:exce_code";
		DataRow lvRow = masterDaoHelper.selectOne(sql, params);
		params.setObject("exce_lv", lvRow.getObject("exce_lv"));
		
		DataTable userList = bsService.getNoticeUserList(params);
		// Each digit found in a user's exce_stats adds one queue row with a fresh sequence value:
		// 8 gives type 1, 4 type 3 with open_id, 5 type 2 with email, 7 type 4 with the ding id
		// and 9 type 5 with the wecom id. Example: exce_stats 4,5 gives two rows, types 3 and 2.
		for(DataRow userRow : userList.getRows()) {
			// A fresh row per user keeps one user's exce_dist_ref from reaching the next user's
			// rows.
			DataRow insertBsExceQueue = DataRowImpl.create();
			insertBsExceQueue.setObject("org_code", params.getObject("org_code"));
			insertBsExceQueue.setObject("exce_doc_code", params.getObject("exce_doc_code"));
			insertBsExceQueue.setObject("user_code", userRow.getObject("rcv_user"));
			insertBsExceQueue.setObject("is_send_cmp", "n");
			insertBsExceQueue.setObject("send_try_times", BigDecimal.ZERO);
			insertBsExceQueue.setObject("exce_dist_stat", 1);
			insertBsExceQueue.setObject("is_del", "n");
			String exceStats = userRow.getString("exce_stats");
			if(exceStats.contains(String.valueOf(8))) {
				insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
				insertBsExceQueue.setObject("exce_dist_type", 1);
				masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
			}
			if(exceStats.contains(String.valueOf(4))) {
				insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
				insertBsExceQueue.setObject("exce_dist_type", 3);
				insertBsExceQueue.setObject("exce_dist_ref", userRow.getObject("open_id"));
				masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
			}
			if(exceStats.contains(String.valueOf(5))) {
				insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
				insertBsExceQueue.setObject("exce_dist_type", 2);
				insertBsExceQueue.setObject("exce_dist_ref", userRow.getObject("email"));
				masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
			}
			if(exceStats.contains(String.valueOf(7))) {
				insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
				insertBsExceQueue.setObject("exce_dist_type", 4);
				insertBsExceQueue.setObject("exce_dist_ref", userRow.getObject("ding_user_id"));
				masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
			}
			if(exceStats.contains(String.valueOf(9))) {
				insertBsExceQueue.setObject("exce_queue_inc", masterDaoHelper.getSequenceValue("exce_queue_inc"));
				insertBsExceQueue.setObject("exce_dist_type", 5);
				insertBsExceQueue.setObject("exce_dist_ref", userRow.getObject("wecom_user_id"));
				masterDaoHelper.insertTable("bs_exce_queue", insertBsExceQueue);
			}
		}
		String isCreateEamRp = params.getString("is_create_eam_rp");
		// A repair record is opened only when asked for and the device's dev_stat is 2 or 8; the
		// device then moves to status 4, keyed by its old_ values.
		if("y".equals(isCreateEamRp)) {
			DataRow devDb = checkHelper.checkData("bs_dev", params, 9L);
			if((2 == devDb.getInt("dev_stat"))
					|| (8 == devDb.getInt("dev_stat"))) {
				DataRow createP = new DataRowImpl();
				createP.setString("dn_rule_code", "EAM_RP_CODE");
				createP.setString("org_code", devDb.getString("org_code"));
				String code = bsService.createCode(createP);
				DataRow p = DataRowImpl.create();
				p.setObject("org_code", params.getObject("org_code"));
				p.setObject("rp_code", code);
				p.setObject("eam_model_code", devDb.getObject("dmd_code"));
				p.setObject("ref_code", params.getObject("dev_code"));
				p.setObject("src_ref_stat", devDb.getObject("dev_stat"));
				p.setObject("eam_model_src", 1);
				// The remark is the bs.msg.2692 message formatted with the new exception document
				// code.
				p.setObject("remark", messageHelper.getAsFormat("bs.msg.2692", exceDocCode));
				masterDaoHelper.insertTable("eam_rp", p);
				DataRow updateDev = DataRowImpl.create();
				updateDev.setObject("dev_stat", 4);
				updateDev.setObject("old_dev_stat", devDb.getObject("dev_stat"));
				updateDev.setObject("old_org_code", devDb.getObject("org_code"));
				updateDev.setObject("old_dev_code", devDb.getObject("dev_code"));
				masterDaoHelper.updateTable("bs_dev", updateDev);
			}
		}
		// The exception document is inserted from the request params, which by now also hold
		// exce_doc_code and exce_lv.
		params.setObject("exce_doc_type", 1);
		params.setObject("exce_doc_stat", 1);
		params.setObject("exce_doc_user", requestHelper.getUser().getUserCode());
		params.setObject("exce_doc_date", masterDaoHelper.getServerDateTime());
		masterDaoHelper.insertTable("bs_exce_doc", params);
		
		// The source exception moves to status 4 with method 2 and keeps the code of the document
		// it was moved into.
		DataRow updateBsSpcExce = DataRowImpl.create();
		updateBsSpcExce.setObject("cexce_stat", 4);
		updateBsSpcExce.setObject("cexce_method", 2);
		updateBsSpcExce.setObject("exce_doc_code", exceDocCode);
		updateBsSpcExce.setObject("old_cexce_stat", bsSpcExce.getObject("cexce_stat"));
		updateBsSpcExce.setObject("old_cexce_method", bsSpcExce.getObject("cexce_method"));
		updateBsSpcExce.setObject("old_exce_doc_code", bsSpcExce.getObject("exce_doc_code"));
		updateBsSpcExce.setObject("old_org_code", params.getObject("org_code"));
		updateBsSpcExce.setObject("old_cexce_doc_code", params.getObject("cexce_doc_code"));
		masterDaoHelper.updateTable("bs_spc_exce", updateBsSpcExce);
	}
	
	@ResponseBody
	@PostMapping("/getDevStat")
	public DataRow getDevStat(@RequestBody Params params) {
		// Both org_code and dev_code must be present before the device row is loaded and returned.
		checkHelper.checkParams(params, new String[] {"org_code", "dev_code"}, 3L);
		return checkHelper.checkData("bs_dev", params, 5L);
	}
}
