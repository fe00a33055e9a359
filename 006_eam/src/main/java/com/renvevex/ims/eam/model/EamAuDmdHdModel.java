/*
 * Manages audit documents in eam_au_dmd_hd, with detail lines in eam_au_dmd_dt, device rows in
 * eam_au_dev_dt and unsubmit reasons in bs_unapply_log, and moves them through submit, confirm,
 * unsubmit and close. The constructor registers the base queries, default values and verification
 * rules that the MasterDataModel base applies. The before/after row hooks and afterImport validate
 * saves and imports. audit_stat goes 0 → 1 on submit, 1 → 2 on confirm, back one step on unsubmit,
 * and to 3 on close. Confirm adds each order-linked line's qty to eam_po_dt.eam_planin_qty, and
 * unsubmit or close from status 2 subtract it again, so these paths must stay in step. Three POST
 * endpoints pass queries to EamAuDmdService, and two batch endpoints run per-row inspection and
 * store-entry work, counting successes and failures.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.eam.EamCommonCheckService;
import com.renvevex.ims.common.service.eam.devmanage.EamAuDmdService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 盘点设备表
 * 
 */
@DataModel("eam/eamAuDmdHd")
public class EamAuDmdHdModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation,CloseDocOperation {
	/**
	 * Generates audit_code from the EAM_AUDIT_CODE numbering rule when a header is inserted.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Reads org parameter bsp036, a comma-separated list of device types that turns enable_eam_qc
	 * on for detail lines.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	/**
	 * Backs the three query endpoints and the per-row work inside confirmInspect and
	 * confirmEnterStore.
	 */
	@Autowired
	private EamAuDmdService eamAuDmdService;
	/**
	 * Refreshes SMQC device data once confirmInspect has at least one successful row.
	 */
	@Autowired
	private EamCommonCheckService eamCommonCheckService;


	/**
	 * Wires the header model to eam_au_dmd_hd and attaches three sub-models; every query, default
	 * and rule set here is applied later by the inherited query, save and import handling.
	 */
	public EamAuDmdHdModel() {
		super();
		this.setModelCode("eam_au_dmd_hd");
		// @formatter:off
		String sql = "select eam_au_dmd_hd.*,"
				+ "\nims_org.org_name,"
				+ "\nims_user.user_name AS post_name,"
				+ "\nims_user2.user_name AS audit_name,"
				+ "\nvi_created_name.created_name,"
				+ "\nvi_updated_name.updated_name"
				+ "\nfrom eam_au_dmd_hd"
				+ "\nleft join ims_org on eam_au_dmd_hd.org_code = ims_org.org_code"
				+ "\nleft join vi_created_name on eam_au_dmd_hd.created_by=vi_created_name.user_code"
				+ "\nleft join vi_updated_name on eam_au_dmd_hd.updated_by=vi_updated_name.user_code"
				+ "\nleft join ims_user on ims_user.user_code = eam_au_dmd_hd.post_by "
				+ "\nleft join ims_user ims_user2 on ims_user2.user_code = eam_au_dmd_hd.audit_by "
				+ "\nwhere eam_au_dmd_hd.audit_type = 1\n";

		// @formatter:on
		this.setBaseSelectSql(sql);
		// New headers start at audit_stat 0, the state submitRow and checkPoStatIsIng require, and
		// at audit_type 1, matching the audit_type = 1 filter in the base query so new rows stay
		// visible in this model.
		this.setDefaultValueProvider(values -> {
			values.setInt("audit_stat", 0);
			values.setInt("audit_type", 1);
			values.setInt("audit_src_type", 1);
		});
		// On save, org_code must refer to an ims_org row.
		this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

		// audit_code is never typed in; beforeUpdateRow fills it from bsService on insert.
		this.setAutoCodeColumns(new String[] { "audit_code" });
		// audit_stat is added to the update's where columns, so the stored status takes part in
		// matching the row being updated.
		this.setUpdateWhereColumns(new String[] { "audit_stat" });

		// Detail lines of the header, keyed by org_code, audit_code and seq.
		SubDataModel dtModel = new SubDataModel("eam_au_dmd_dt");
		// uncmp_qty is derived as qty minus cmp_qty, e.g. qty 5 with cmp_qty 2 gives 3; the
		// :org_code and :audit_code parameters tie the lines to their header.
		sql = "select eam_au_dmd_dt.*, eam_au_dmd_dt.qty-eam_au_dmd_dt.cmp_qty as uncmp_qty, "
				+ "\nims_org.org_name,"
				+ "\nbs_store.store_name,"
				+ "\nbs_dev_md.dmd_name,"
				+ "\nbs_dev_md.dmd_type,"
				+ "\neam_po_dt.po_qty,"
				+ "\nvi_created_name.created_name,"
				+ "\nvi_updated_name.updated_name"
				+ "\nfrom eam_au_dmd_dt"
				+ "\nleft join ims_org on eam_au_dmd_dt.org_code = ims_org.org_code"
				+ "\nleft join bs_dev_md on eam_au_dmd_dt.dmd_code=bs_dev_md.dmd_code and eam_au_dmd_dt.org_code=bs_dev_md.org_code"
				+ "\nleft join bs_store on eam_au_dmd_dt.store_code=bs_store.store_code and eam_au_dmd_dt.org_code=bs_store.org_code"
				+ "\nleft join eam_po_dt on eam_po_dt.po_code=eam_au_dmd_dt.po_code and eam_au_dmd_dt.po_seq=eam_po_dt.seq and eam_au_dmd_dt.org_code=eam_po_dt.org_code"
				+ "\nleft join vi_created_name on eam_au_dmd_dt.created_by=vi_created_name.user_code"
				+ "\nleft join vi_updated_name on eam_au_dmd_dt.updated_by=vi_updated_name.user_code"
				+ "\nwhere eam_au_dmd_dt.org_code = :org_code and eam_au_dmd_dt.audit_code = :audit_code";

		dtModel.setBaseSelectSql(sql);
		// New lines start with no order line, QC, receipt and return set to 'n', smqc_stat 1 and
		// the receipt and return stats 0; calEnableEamQc may switch enable_eam_qc to 'y' on insert
		// and import.
		dtModel.setDefaultValueProvider(values -> {
			values.setObject("po_seq", null);
			values.setString("enable_eam_qc", "n");
			values.setInt("smqc_stat", 1);
			values.setString("enable_eam_rcv", "n");
			values.setInt("eam_rcv_stat", 0);
			values.setString("enable_eam_rtn", "n");
			values.setInt("eam_rtn_stat", 0);
		});
		// Each line reference is checked against its own table: po_code against eam_po_hd, po_seq
		// against eam_po_dt, store_code against bs_store, dmd_code against bs_dev_md.
		dtModel.addVerificationRule(new UpdateRelationVerificationRule("po_code", "eam_po_hd",
				CoreUtils.bitOr(3073L)));
		// The line column po_seq corresponds to eam_po_dt.seq, so this map pairs the two names for
		// the relation check.
		DataRowImpl poSeqMap = new DataRowImpl();
		poSeqMap.put("seq", "po_seq");
		dtModel.addVerificationRule(new UpdateRelationVerificationRule("po_seq", "eam_po_dt", CoreUtils.bitOr(513L), poSeqMap));
		dtModel.addVerificationRule(
				new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(66569L), new String[] { "store_name" }));
		// qty must lie between zero and DbConstants.INT_MAX_VALUE.
		dtModel.addVerificationRule(new UpdateNumberVerificationRule("qty", 98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
		dtModel.addVerificationRule(
				new UpdateRelationVerificationRule("dmd_code", "bs_dev_md", CoreUtils.bitOr(9L), new String[] { "dmd_name", "dmd_type" }));
		// Line seq numbers start at 1 within a header; closeDocRow's query matches eam_au_dev_dt
		// rows to lines on this seq.
		dtModel.setAutoIncColumnCode("seq");
		dtModel.setAutoIncBaseNum(1); // 从1开始
		this.add(dtModel);

		// Device rows under the header; unSubmitRow and closeDocRow check them, and the batch
		// endpoints read them.
		SubDataModel eamAuDevDtModel = new SubDataModel("eam_au_dev_dt");
		this.add(eamAuDevDtModel);
		// History of unsubmit reasons, found by the header's global_id and listed newest first by
		// unapplylog_inc; unSubmitRow appends to it.
		SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
		sql = "select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log"
				+ "\nleft join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code"
				+ "\nwhere bs_unapply_log.unapply_global_id = :global_id";
		unapplyLogModel.setBaseSelectSql(sql);
		unapplyLogModel.setOrderBy("unapplylog_inc desc");
		this.add(unapplyLogModel);
	}

	/**
	 * Runs before a header or detail row is saved. For headers it assigns audit_code on insert and
	 * refuses update or delete unless the stored header is still in status 0. For details it
	 * validates the device, store and order references and sets enable_eam_qc on insert.
	 */
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		DataRow row = event.getCurrentRow();
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		boolean isDelete = "delete".equals(event.getUpdateType());
		if (event.getModel() == this) {
			if (isInsert) {
				DataRow params = new DataRowImpl();
				params.setString("dn_rule_code", "EAM_AUDIT_CODE");
				params.setString("org_code", row.getString("org_code"));
				// The code comes from the EAM_AUDIT_CODE rule, with the row's org_code passed to
				// it.
				row.setString("audit_code", bsService.createCode(params));
			}
			// Update and delete run the same status check, so a submitted header can be neither
			// edited nor removed.
			if (isUpdate) {
				checkPoStatIsIng(event);
			}
			if (isDelete) {
				checkPoStatIsIng(event);
			}
		}

		// Detail lines are checked only on insert; an edited line does not run checkDmdCode or
		// calEnableEamQc again.
		if (event.getModel() == this.getModel("eam_au_dmd_dt")) {
			if (isInsert) {
				checkDmdCode(row);
				calEnableEamQc(row);
			}
		}
	}

	/**
	 * Validates each row of a virtual import before it reaches the grid. A missing dmd_code is
	 * filled from the order line's eam_model_code, then the same checks as an insert run, and
	 * uncmp_qty starts equal to qty. The event is marked applied for every model, not just detail
	 * rows.
	 */
	protected void beforeVirtualImportRow(ImportRowEventObject event) {
		checkVirtualImportRow(event);
		if (event.getModel() == this.getModel("eam_au_dmd_dt")) {
			DataRow row = event.getCurrentRow();
			// Runs only when both order keys are given and dmd_code is blank; an explicit dmd_code
			// is kept and later matched against the order line in checkDmdCode.
			if (row.existsAndNotEmpty("po_code") && row.existsAndNotEmpty("po_seq") && row.existsAndIsEmpty("dmd_code")) {
				DataRow params = new DataRowImpl();
				params.setString("model_code", "eam_po_dt");
				params.setObject("po_code", row.getObject("po_code"));
				params.setObject("org_code", row.getObject("org_code"));
				params.setObject("seq", row.getObject("po_seq"));
				params.setLong("check_type", 1L);
				DataRow dataRow = this.checkHelper.checkData(params);
				// The order line's eam_model_code becomes the line's device code.
				row.setObject("dmd_code", dataRow.getObject("eam_model_code"));
			}
			this.checkDmdCode(row);
			calEnableEamQc(row);
			// Quantity is bounded by the order line's po_qty only when the row has both po_code
			// and po_seq.
			if (row.existsAndNotEmpty("po_code") && row.existsAndNotEmpty("po_seq")) {
				this.checkQty(row);
			}
			// The grid shows uncmp_qty, which on save comes from the query as qty minus cmp_qty;
			// here it is set from qty directly.
			row.setObject("uncmp_qty", row.getObject("qty"));
		}

		event.setApplied(true);
	}

	/**
	 * After a header insert or update, rejects the document when its stored detail lines repeat a
	 * dmd_code.
	 */
	@Override
	protected void afterUpdateRow(final UpdateRowEventObject event) {
		if (event.getModel() == this) {
			DataRow dataRow = event.getCurrentRow();
			if ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) {
				this.checkAuDmdDtRepeat(dataRow);
			}
		}
	}

	/**
	 * 
	 * @param importParams 导入参数
	 * 
	 * @param result 导入结果
	 */
	protected void afterImport(final DataRow importParams, final DataRow result) {
		// Acts only on the import step of a virtual import into eam_au_dmd_dt, and flags rows that
		// repeat a dmd_code already seen in the grid or the spreadsheet.
		if ("import".equals(importParams.getString("step"))
				&& "eam_au_dmd_dt".equals(importParams.getString("model_code"))
				&& "y".equals(importParams.getString("virtual_import"))) {
			DataTable dataTable = null;
			DataTable excelDataTable = result.getObject("result_data", DataTable.class);
			// When the grid already holds lines, they are merged with the spreadsheet rows so
			// duplicates across both sources are caught; otherwise only the spreadsheet rows are
			// checked.
			if (importParams.exists("eam_au_dmd_dt")) {
				DataTable gridDataTable = importParams.getObject("eam_au_dmd_dt", DataTable.class);
				if (!gridDataTable.isEmpty()) {
					dataTable = gridDataTable.mergeDataTable(excelDataTable);
				} else {
					dataTable = excelDataTable;
				}
			} else {
				dataTable = excelDataTable;
			}
			// Keys are the column-name-and-value text built from dmd_code. The first row with a
			// key records 'y', and each later row with the same key gets an error message. For
			// example, two valid rows with dmd_code D1 leave the first untouched and mark the
			// second.
			Map<String, String> map = new HashMap<String, String>(16);
			List<String> columnCodes = new ArrayList<>();
			for (DataRowImpl row : dataTable.getRows()) {
				// Rows that already carry an error are neither checked nor recorded as seen.
				if (row.notExistsOrIsEmpty("_error_message_")) {
					if (row.existsAndNotEmpty("dmd_code")) {
						columnCodes.add("dmd_code");
					}
					String unique = checkHelper.getColumnNameAndValue(row, columnCodes.toArray(new String[columnCodes.size()]));
					String isUnique = map.get(unique);
					if ("y".equals(isUnique)) {
						row.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", new Object[] { unique }));
					} else {
						map.put(unique, "y");
					}
				}
				// Rows with updated_date are emptied after the duplicate check, so they still
				// reserve their key for the rows that follow.
				if (row.existsAndNotEmpty("updated_date")) {
					row.clear();
				}
				// columnCodes is reused for every row and must be cleared here, or dmd_code would
				// pile up in the key list.
				columnCodes.clear();
			}
			// Rebuilds the import result from the rows changed above.
			importHelper.rebuildResult(importParams, result);
		}
	}

	/**
	 * Loads the order line named by po_code and po_seq, then checks the row's qty against a lower
	 * bound of one and an upper bound of that line's po_qty; for example, po_qty 10 gives bounds 1
	 * and 10.
	 */
	private void checkQty(DataRow row) {
		DataRow checkPodtParams = DataRowImpl.create();
		checkPodtParams.setString("org_code", row.getString("org_code"));
		checkPodtParams.setString("po_code", row.getString("po_code"));
		checkPodtParams.setLong("seq", row.getLong("po_seq"));
		checkPodtParams.setString("model_code", "eam_po_dt");
		checkPodtParams.setLong("check_type", 1L);
		DataRow podtRow = this.checkHelper.checkData(checkPodtParams);
		this.checkHelper.checkNumberDataRow(row, "qty", 2048L, BigDecimal.ONE, podtRow.getNumeric("po_qty"));
	}

	/**
	 * 盘点明细重复判断
	 * 
	 * @param dataRow 盘点申请表
	 */
	private void checkAuDmdDtRepeat(final DataRow dataRow) {
		// Takes the key through getStringOrOld, the same accessor checkPoStatIsIng uses to find
		// the stored header.
		String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
		String auditCode = DataRowUtils.getStringOrOld(dataRow, "audit_code");
		DataRow paramRow = DataRowImpl.create();
		paramRow.setObject("org_code", orgCode);
		paramRow.setObject("audit_code", auditCode);
		String sql = "select dmd_code from eam_au_dmd_dt where org_code=:org_code and audit_code=:audit_code ";
		DataTable dmdDtDataTable = this.masterDaoHelper.select(sql, paramRow);
		List<DataRowImpl> subRowList = dmdDtDataTable.getRows();
		// Groups the stored lines by dmd_code; any group of two or more raises an error naming
		// that code. For example, lines D1, D2, D1 fail on D1.
		Map<String, List<DataRowImpl>> subProdGroup = subRowList.stream().collect(Collectors.groupingBy(e -> e.getString("dmd_code")));
		for (Map.Entry<String, List<DataRowImpl>> entry : subProdGroup.entrySet()) {
			String dmdCode = entry.getKey();
			List<DataRowImpl> list = entry.getValue();
			if (list != null && list.size() > 1) {
				DataRowImpl dtDataRow = list.get(0);
				throw new BusinessException(
						messageHelper.getAsFormat("common.record.multi.column.exists", new Object[] { checkHelper.getColumnNameAndValue(dtDataRow, new String[] { "dmd_code" }) }));
			}
		}
	}

	/**
	 * 计算开启质检
	 * 
	 * @param row 盘点申请明细行
	 */
	private void calEnableEamQc(DataRow row) {
		// Resets the flag to 'n' first, so a line is flagged only when its device type is listed;
		// an empty org parameter leaves it at 'n'.
		row.setString("enable_eam_qc", "n");
		// 获取机构参数中需质检的设备类型
		String orgPrm = bsOrgPrmService.getString(row.getString("org_code"), "bsp036", false);
		if ("".equals(orgPrm)) {
			return;
		}
		DataRow params = new DataRowImpl();
		params.setString("model_code", "bs_dev_md");
		params.setString("dmd_code", row.getString("dmd_code"));
		params.setString("org_code", row.getString("org_code"));
		params.setLong("check_type", 9L);
		// Looks up the device model to read its dmd_type.
		DataRow dmdRow = this.checkHelper.checkData(params);
		int dmdType = dmdRow.getInt("dmd_type");
		// The parameter is a comma-separated list of integer types. For example, '2,5' with
		// dmd_type 5 sets 'y', while dmd_type 3 leaves 'n'.
		String[] values = orgPrm.split(",");
		boolean flag = Arrays.stream(values).anyMatch(item -> Integer.valueOf(item).intValue() == dmdType);
		if (flag) {
			row.setString("enable_eam_qc", "y");
		}
	}

	/**
	 * 检查设备代码
	 * 
	 * @param row 盘点申请明细行
	 */
	private void checkDmdCode(DataRow row) {
		// 通用用法检查
		checkHelper.checkDataRow(row, "dmd_code", 3L);
		// store_code gets the same row check as dmd_code, and is then validated against bs_store.
		checkHelper.checkDataRow(row, "store_code", 3L);
		checkHelper.checkData("bs_store", row, 70665L);
		// Lines without any order reference need no order checks; if either po_code or po_seq is
		// present, both are checked.
		if (row.notExistsOrIsEmpty("po_code") && row.notExistsOrIsEmpty("po_seq")) {
			return;
		}
		checkHelper.checkDataRow(row, "po_code", 3L);
		checkHelper.checkDataRow(row, "po_seq", 3L);
		DataRow params = new DataRowImpl();
		params.setString("model_code", "eam_po_hd");
		params.setString("po_code", row.getString("po_code"));
		params.setString("org_code", row.getString("org_code"));
		params.setLong("check_type", 11265L);
		// Checks the order header itself before matching the line.
		checkHelper.checkData(params);
		// 工单行中
		String sql = "select 1 from eam_po_dt where org_code=:org_code and po_code=:po_code and seq=:po_seq and eam_model_code=:dmd_code";
		// The named order line must carry this device as eam_model_code. The row supplies the
		// :org_code, :po_code, :po_seq and :dmd_code parameters, and the error message lists those
		// three columns.
		Boolean flag = masterDaoHelper.hasData(sql, row);
		BusinessAssertion.isTrue(flag, checkHelper.getColumnUndefinedMsg(row, new String[] { "po_code", "po_seq", "dmd_code" }));
	}

	/**
	 * 检查盘点申请是否已经下达
	 * 
	 * @param event
	 */
	private void checkPoStatIsIng(UpdateRowEventObject event) {
		DataRow row = event.getCurrentRow();
		// The lookup key is the row's org_code and audit_code plus audit_stat 0, so checkData
		// matches only a header still in its initial status.
		DataRow paramRow = DataRowImpl.create();
		paramRow.setString("org_code", DataRowUtils.getStringOrOld(row, "org_code"));
		paramRow.setString("audit_code", DataRowUtils.getStringOrOld(row, "audit_code"));
		paramRow.setInt("audit_stat", 0);
		// 盘点申请不是已建单，不允许对单据进行删除和修改操作
		checkHelper.checkData("eam_au_dmd_hd", paramRow, 32769L);
	}

	/**
	 * Each public operation hands off to the inherited internal operation; the per-header work
	 * sits in the matching *Row method below.
	 */
	public DataRow closeDoc(final Params params) {
		return this.internalCloseDoc(params);
	}

	public DataRow confirm(final Params params) {
		return this.internalConfirm(params);
	}

	public DataRow submit(final Params params) {
		return this.internalSubmit(params);
	}

	public DataRow unSubmit(final Params params) {
		return this.internalUnSubmit(params);
	}

	protected void submitRow(final DataRow params, final DataRow dataRow) {
		// 盘点行状态为[已建单]
		checkHelper.checkStat(checkHelper.checkData("eam_au_dmd_hd", dataRow, 1L), "audit_code",
				"audit_stat", 0);
		// 盘点单明细需存在
		String sql = "select 1 from eam_au_dmd_dt where org_code=:org_code and audit_code=:audit_code";
		Boolean flag = this.masterDaoHelper.hasData(sql, dataRow);
		BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0294", new Object[] { dataRow.getObject("audit_code") }));

		// Moves audit_stat from 0 to 1 and stamps the submitter and server time. The old_ values
		// form the update key, including the old status, so only the row in the state just checked
		// is changed.
		DataRow updateParams = new DataRowImpl();
		updateParams.setObject("audit_stat", 1);
		updateParams.setObject("post_by", this.requestHelper.getUser().getUserCode());
		updateParams.setObject("post_date", this.masterDaoHelper.getServerDateTime());
		updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
		updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
		updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
		updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
		masterDaoHelper.updateTable("eam_au_dmd_hd", updateParams);
		// Logs the update values under the submit button label.
		this.insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
	}

	/**
	 * Steps a header back one status. From 1 it goes to 0 and the submitter is cleared. From 2 it
	 * goes to 1, the confirmer is cleared, and each order-linked line's qty is subtracted from
	 * eam_po_dt.eam_planin_qty, undoing confirmRow. Both paths are refused while device rows
	 * exist, and each run is logged and its reason stored in bs_unapply_log.
	 */
	protected void unSubmitRow(final DataRow params, final DataRow dataRow) {
		// Status and old values come from the stored header rather than from the request row.
		DataRow dataRowDb = checkHelper.checkData("eam_au_dmd_hd", dataRow, 1L);
		checkHelper.checkStat(dataRowDb, "audit_code", "audit_stat", new int[] { 1, 2 });
		String reason = params.getString("reason");
		String sql = "select 1 from eam_au_dev_dt where org_code=:org_code and audit_code=:audit_code";
		Boolean flag = masterDaoHelper.hasData(sql, dataRow);
		BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0033", new Object[] { dataRow.getString("audit_code") }));// 盘点明细中存在盘点设备，不允许取消确认
		DataRow updateParams = null;
		if (dataRowDb.getInt("audit_stat") == 1) { // 待确认
			updateParams = new DataRowImpl();
			updateParams.setObject("audit_stat", 0);
			updateParams.setNull("post_by");
			updateParams.setNull("post_date");
			updateParams.setObject("old_audit_stat", dataRowDb.getObject("audit_stat"));
			updateParams.setObject("old_post_by", dataRowDb.getObject("post_by"));
			updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
			updateParams.setObject("old_audit_code", dataRowDb.getObject("audit_code"));
			masterDaoHelper.updateTable("eam_au_dmd_hd", updateParams);
		}

		if (dataRowDb.getInt("audit_stat") == 2) { // 完成
			updateParams = new DataRowImpl();
			updateParams.setObject("audit_stat", 1);

			updateParams.setNull("audit_by");
			updateParams.setNull("audit_date");

			updateParams.setObject("old_audit_stat", dataRowDb.getObject("audit_stat"));
			updateParams.setObject("old_audit_by", dataRowDb.getObject("audit_by"));
			updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
			updateParams.setObject("old_audit_code", dataRowDb.getObject("audit_code"));
			masterDaoHelper.updateTable("eam_au_dmd_hd", updateParams);

			// getDtTableData returns only lines that have a po_code and a matching eam_po_dt row.
			DataTable dataTable = getDtTableData(dataRow);
			if (!dataTable.isEmpty()) {
				dataTable.forEach(item -> {

					long eamPlaninQty = item.getLong("eam_planin_qty");
					long qty = item.getLong("qty");
					// The planned quantity may not go below zero. For example, eam_planin_qty 8
					// with qty 5 leaves 3, while eam_planin_qty 4 with qty 5 raises eam.msg.0047.
					BusinessAssertion.isFalse(eamPlaninQty < qty,
							messageHelper.getAsFormat("eam.msg.0047", new Object[] { item.getString("dmd_code"), item.getString("po_code"), eamPlaninQty }));

					DataRow dtParams = new DataRowImpl();
					dtParams.setObject("eam_planin_qty", eamPlaninQty - qty);

					// 更新的主键
					dtParams.setObject("old_" + "eam_planin_qty", item.getObject("eam_planin_qty"));
					dtParams.setObject("old_" + "org_code", item.getObject("org_code"));
					dtParams.setObject("old_" + "po_code", item.getObject("po_code"));
					dtParams.setObject("old_" + "seq", item.getObject("po_seq"));

					masterDaoHelper.updateTable("eam_po_dt", dtParams);
				});
			}

		}
		// updateParams holds whichever of the two status changes ran and is logged under the
		// unsubmit label.
		this.insertLog(dataRowDb, updateParams, messageHelper.get("common.ui.button.unsubmit"));
		// 插入取消提交原因
		DataRow insertUnapplyLog = DataRowImpl.create();
		// Each unsubmit adds a log row keyed by the header's global_id, which is how the
		// bs_unapply_log sub-model finds it.
		insertUnapplyLog.setObject("unapplylog_inc", this.masterDaoHelper.getSequenceValue("unapplylog_inc"));
		insertUnapplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id"));
		insertUnapplyLog.setObject("unapply_info", reason);
		masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
	}

	protected void confirmRow(final DataRow params, final DataRow dataRow) {
		// 盘点行状态为[待确认]
		checkHelper.checkStat(checkHelper.checkData("eam_au_dmd_hd", dataRow, 1L), "audit_code",
				"audit_stat", 1);
		// 状态改为[完成]，同时记录确认人与确认时间，记录日志
		DataRow updateParams = new DataRowImpl();
		// Moves status 1 to 2, recording the confirmer and server time; the old_ values, including
		// the old status, form the update key.
		updateParams.setObject("audit_stat", 2);
		updateParams.setObject("audit_by", this.requestHelper.getUser().getUserCode());
		updateParams.setObject("audit_date", this.masterDaoHelper.getServerDateTime());
		updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
		updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
		updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
		updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
		masterDaoHelper.updateTable("eam_au_dmd_hd", updateParams);

		// 更新设备工单的“已计划转入 ”字段
		DataTable dataTable = getDtTableData(dataRow);
		if (!dataTable.isEmpty()) {
			dataTable.forEach(item -> {
				long eamPlaninQty = item.getLong("eam_planin_qty");
				long poQty = item.getLong("po_qty");
				long qty = item.getLong("qty");

				// The order line must have room for this qty. With po_qty 10, 6 already planned
				// and qty 5, the total of 11 exceeds 10, so it fails and the message reports the 4
				// still available.
				BusinessAssertion.isFalse(poQty < eamPlaninQty + qty, messageHelper.getAsFormat("eam.msg.0046",
						new Object[] { dataRow.getObject("audit_code"), item.getString("dmd_code"), qty, item.getString("po_code"), poQty - eamPlaninQty }));

				DataRow dtParams = new DataRowImpl();
				// Adds the line qty to the planned quantity, keyed by the values just read,
				// including the old eam_planin_qty.
				dtParams.setObject("eam_planin_qty", eamPlaninQty + qty);

				// 更新的主键
				dtParams.setObject("old_" + "eam_planin_qty", item.getObject("eam_planin_qty"));
				dtParams.setObject("old_" + "org_code", item.getObject("org_code"));
				dtParams.setObject("old_" + "po_code", item.getObject("po_code"));
				dtParams.setObject("old_" + "seq", item.getObject("po_seq"));

				masterDaoHelper.updateTable("eam_po_dt", dtParams);
			});
		}

		// Logs the header update under the confirm label; the order-line updates are not part of
		// the log data.
		this.insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
	}

	/**
	 * Ends a header in status 1 or 2 by setting audit_stat to 3. Quantities were added to the
	 * order lines only for a header that reached 2, so only then is the unused part given back.
	 */
	protected void closeDocRow(final DataRow params, final DataRow dataRow) {
		// 盘点行状态（待确认/完成）
		checkHelper.checkStat(checkHelper.checkData("eam_au_dmd_hd", dataRow, 1L), "audit_code",
				"audit_stat", new int[] { 1, 2 });
		// 盘点单设备不能存在已复核且质检状态为1的记录
		String sql = " select 1 from eam_au_dev_dt where org_code=:org_code and audit_code=:audit_code and au_qc_stat=1 and qlty_stat=1";
		// Refused while the document has device rows with au_qc_stat 1 and qlty_stat 1.
		Boolean hasData = this.masterDaoHelper.hasData(sql, dataRow);
		BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("eam.msg.0395", new Object[] { dataRow.getObject("audit_code") }));
		// 更新单头状态为【已终止】
		DataRow updateParams = new DataRowImpl();
		updateParams.setObject("audit_stat", 3);

		updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
		updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
		updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));

		masterDaoHelper.updateTable("eam_au_dmd_hd", updateParams);
		// remark is null here, while the other operations pass a button label.
		insertLog(dataRow, updateParams, null);

		// 如状态为完成,更新设备工单的“已计划转入”字段
		if (dataRow.getInt("audit_stat") == 2) {
			// 该单下的工单在盘点单中登记的数量，待转入的数量= 盘点数量- 实际盘点入库数量
			sql = "select a.org_code,a.po_code,a.dmd_code,a.po_seq seq, sum(a.qty-case when b.qty is null then 0 else b.qty end) rec_po_qty \n"
					+ "from eam_au_dmd_dt a \n"
					+ "  left join (\n"
					+ "    select seq,sum(qty) qty \n"
					+ "    from eam_au_dev_dt \n"
					+ "    where org_code=:org_code and audit_code=:audit_code and is_store_cfm='y'\n"
					+ "    group by seq \n"
					+ "    ) b on a.seq=b.seq  \n"
					+ "where a.org_code=:org_code \n"
					+ "and a.audit_code=:audit_code \n"
					+ "and a.po_code is not null\n"
					+ "group by a.org_code,a.po_code,a.po_seq,a.dmd_code\n"
					+ "having sum(a.qty-case when b.qty is null then 0 else b.qty end)>0";

			// For each order line, rec_po_qty is the audited qty minus the qty already
			// store-confirmed in device rows matched by line seq, and only positive remainders
			// come back. For example, qty 10 with 7 confirmed gives 3, and fully confirmed lines
			// are skipped.
			DataTable dataTable = masterDaoHelper.select(sql, dataRow);
			dataTable.forEach(dsPo -> {
				DataRow eamPoDt = this.checkHelper.checkData("eam_po_dt", dsPo, 1L);
				// 已计划转入数量扣减待转入数量
				BigDecimal eamPlaninQty = NumberUtils.subtract(eamPoDt.getNumeric("eam_planin_qty"), dsPo.getNumeric("rec_po_qty"));
				// The planned quantity may not go below zero; for example, planned 5 minus
				// remainder 3 writes 2.
				BusinessAssertion.isFalse(NumberUtils.less(eamPlaninQty, BigDecimal.ZERO), this.messageHelper.getAsFormat("eam.msg.0396",
						new Object[] { dataRow.getString("audit_code"), dsPo.getString("dmd_code"), dsPo.getString("po_code"), dsPo.getNumeric("rec_po_qty") }));

				DataRow poDtP = DataRowImpl.create();
				poDtP.setObject("eam_planin_qty", eamPlaninQty);
				poDtP.setObject("old_" + "eam_planin_qty", eamPoDt.getObject("eam_planin_qty"));
				poDtP.setObject("old_" + "org_code", eamPoDt.getObject("org_code"));
				poDtP.setObject("old_" + "po_code", eamPoDt.getObject("po_code"));
				// The key comes from the stored eam_po_dt row, whose seq equals the line's po_seq
				// aliased as seq in the query.
				poDtP.setObject("old_" + "seq", eamPoDt.getObject("seq"));
				this.masterDaoHelper.updateTable("eam_po_dt", poDtP);
			});
		}
	}

	/**
	 * 记录日志
	 * 
	 * @param dataRow 盘点申请表
	 * @param updateParams 更新数据
	 * @param remark 动作类型
	 */
	private void insertLog(final DataRow dataRow, final DataRow updateParams, final String remark) {
		// Writes a log row of type 'm' whose data is the update values and whose document code is
		// the header's audit_code.
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[] { "audit_code" }));
		logParams.setString("remark", remark);
		masterDaoHelper.insertImsLog(logParams);
	}

	/**
	 * 盘点明细
	 * 
	 * @param dataRow 盘点申请表
	 * @return 返回行集
	 */
	private DataTable getDtTableData(final DataRow dataRow) {
		// The inner join keeps only lines tied to an existing order line and adds that line's
		// eam_planin_qty and po_qty, which confirmRow and unSubmitRow calculate with.
		String sql = "select eam_au_dmd_dt.org_code, eam_au_dmd_dt.audit_code, eam_au_dmd_dt.seq, eam_au_dmd_dt.po_code, eam_au_dmd_dt.po_seq,eam_au_dmd_dt.dmd_code, eam_au_dmd_dt.qty,eam_po_dt.eam_planin_qty,eam_po_dt.po_qty\n"
				+ "from eam_au_dmd_dt inner join eam_po_dt on eam_au_dmd_dt.org_code = eam_po_dt.org_code and eam_au_dmd_dt.po_code = eam_po_dt.po_code\n"
				+ "and eam_au_dmd_dt.po_seq = eam_po_dt.seq\n" + "where eam_au_dmd_dt.org_code =:org_code and eam_au_dmd_dt.audit_code =:audit_code and eam_au_dmd_dt.po_code is not null";
		DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
		return dataTable;
	}


	/**
	 * 查询未检验数据
	 * 
	 * @param params
	 * @return
	 */
	@ResponseBody
	@PostMapping("/queryNotInspectList")
	public DataRow queryNotInspectList(@RequestBody Params params) {
		// Passes the request straight to EamAuDmdService.
		return eamAuDmdService.queryNotInspectList(params);
	}

	/**
	 * 批量确认检验
	 * 
	 * @param inParams aorg_code=>机构代码, aaudit_code=>申请代码, dsroqc=>待检验明细
	 * @return 处理结果
	 */
	@ResponseBody
	@PostMapping("/confirmInspect")
	public DataRow confirmInspect(@RequestBody Params inParams) {
		// Checks the caller's submit permission for the org before any other work.
		authorityHelper.checkUrl("submit", inParams.getString("aorg_code"));
		DataRow result = new DataRowImpl();
		// One server time is taken for the whole batch and passed to every row through comParam.
		Date now = masterDaoHelper.getServerDateTime();
		DataRow comParam = DataRowImpl.create();
		comParam.setDate("now", now);
		// 参数检查
		checkHelper.checkParams(inParams, "aorg_code", 3L);
		checkHelper.checkParams(inParams, "aaudit_code", 3L);
		checkHelper.checkParams(inParams, "dsroqc", 1L);
		inParams.getString("aorg_code");
		inParams.getString("aaudit_code");
		DataTable dsRoQc = inParams.getObject("dsroqc", DataTable.class);
		int totalCount = dsRoQc.size(); // 总笔数
		int okNum = 0; // 执行成功数
		int ngNum = 0; // 执行失败数
		StringBuilder errMsg = new StringBuilder();
		String dsLpnSql = "select seq,sub_seq,dmd_code,dev_code,store_code,storeloc_code,qty,au_qc_stat " +
				"from eam_au_dev_dt where org_code=:aorg_code and audit_code=:aaudit_code and au_qc_stat=0 ";
		// Loads the document's uninspected device rows (au_qc_stat 0) once; the same list goes to
		// every per-row call.
		DataTable dsLpn = masterDaoHelper.select(dsLpnSql, inParams);
		List<DataRowImpl> dsLpnList = dsLpn.getRows();
		// Each row runs on its own. A failure is logged and counted but does not stop the batch,
		// and only the first three messages are kept for the result.
		for (DataRowImpl dataRow : dsRoQc.getRows()) {

			// This lookup runs before the try block, so a failure here ends the request instead of
			// counting as a failed row.
			DataRow auDmdDtDb = eamAuDmdService.getEamAuDmdDtByPrimary(dataRow);
			try {
				eamAuDmdService.doSingleInspect(auDmdDtDb, dsLpnList, comParam);
				okNum += 1;
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				ngNum += 1;
				if (ngNum <= 3) {
					if (errMsg.length() > 0)
						errMsg.append("\n");
					errMsg.append(ex.getMessage());
				}
			}
		}

		// 更新SMQC设备表
		if (okNum > 0) {
			eamCommonCheckService.eamRefreshSmqcForDev(inParams);
		}
		// 本次处理完毕，成功<okNum>笔，失败<ngNum>笔
		String message = "";
		// With no failures the plain summary is used; otherwise the error variant gets the kept
		// messages appended. For example, 5 rows with 2 failures report 5, 3 and 2 plus both
		// messages.
		if (ngNum == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[] { totalCount, okNum, ngNum });
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[] { totalCount, okNum, ngNum }) + '\n' + errMsg;
		}
		result.setString("result_message", message);
		result.setInt("total_count", totalCount);
		result.setInt("total_success_count", okNum);
		result.setInt("total_error_count", ngNum);
		return result;
	}

	/**
	 * 查询未确认入库列表逻辑
	 * 
	 * @param params
	 * @return
	 */
	@ResponseBody
	@PostMapping("/queryNotEnterStoreList")
	public DataRow queryNotEnterStoreList(@RequestBody Params params) {
		// Passes the request straight to EamAuDmdService.
		return eamAuDmdService.queryNotEnterStoreList(params);
	}

	/**
	 * 开始入库确认逻辑
	 * 
	 * @param inParams <p>
	 *            <li/>inParams.aorg_code
	 *            <li/>inParams.aaudit_code
	 *            <li/>inParams.ainds 盘点单明细
	 * @return 处理结果
	 */
	@ResponseBody
	@PostMapping("/confirmEnterStore")
	public DataRow confirmEnterStore(@RequestBody Params inParams) {
		// Same batch pattern as confirmInspect: permission check, one server time, per-row try
		// with counts, and at most three kept error messages.
		authorityHelper.checkUrl("submit", inParams.getString("aorg_code"));
		DataRow result = new DataRowImpl();
		Date now = masterDaoHelper.getServerDateTime();
		DataRow comParam = DataRowImpl.create();
		comParam.setDate("now", now);
		// 参数检查
		checkHelper.checkParams(inParams, "aorg_code", 3L);
		checkHelper.checkParams(inParams, "aaudit_code", 3L);
		checkHelper.checkParams(inParams, "ainds", 1L);
		DataTable aInDs = inParams.getObject("ainds", DataTable.class);
		int totalCount = aInDs.size(); // 总笔数
		int okNum = 0; // 执行成功数
		int ngNum = 0; // 执行失败数
		StringBuilder errMsg = new StringBuilder();

		String dsLpnSql = "select  a.*,b.mf_code,b.country_code,b.mf_date,b.lotno,b.sup_code  \n" +
				"from eam_au_dev_dt a  \n" +
				" left join eam_lpn_reg b on a.org_code=b.org_code and a.dev_code=b.lpn and b.eam_model_src=1 \n"+
				"where a.org_code=:aorg_code and a.audit_code=:aaudit_code and a.is_store_cfm='n' ";
		// Loads device rows not yet store-confirmed (is_store_cfm 'n'), joined to eam_lpn_reg
		// where dev_code equals lpn and eam_model_src is 1 for the registration details.
		DataTable dsLpn = masterDaoHelper.select(dsLpnSql, inParams);
		List<DataRowImpl> dsLpnList = dsLpn.getRows();
		for (DataRowImpl dataRow : aInDs.getRows()) {
			// in_qtys arrives as text and becomes a BigDecimal before the try block, so a value
			// that is not a number ends the request rather than counting as one failed row.
			dataRow.setNumeric("in_qtys", new BigDecimal(dataRow.getString("in_qtys")));
			try {
				eamAuDmdService.doSingleEnterStore(dataRow, dsLpnList, comParam);
				okNum += 1;
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				ngNum += 1;
				if (ngNum <= 3) {
					if (errMsg.length() > 0)
						errMsg.append("\n");
					errMsg.append(ex.getMessage());
				}
			}
		}
		// 本次处理完毕，成功<okNum>笔，失败<ngNum>笔
		String message = "";
		// Builds the summary the same way as confirmInspect; no SMQC refresh follows this batch.
		if (ngNum == 0) {
			message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[] { totalCount, okNum, ngNum });
		} else {
			message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[] { totalCount, okNum, ngNum }) + '\n' + errMsg;
		}
		result.setString("result_message", message);
		result.setInt("total_count", totalCount);
		result.setInt("total_success_count", okNum);
		result.setInt("total_error_count", ngNum);
		return result;
	}

	@ResponseBody
	@PostMapping("/queryAuDevDtByAuDmdDt")
	public DataRow queryAuDevDtByAuDmdDt(@RequestBody Params params) {
		// Passes the request straight to EamAuDmdService.
		return eamAuDmdService.queryAuDevDtByAuDmdDt(params);
	}

}
