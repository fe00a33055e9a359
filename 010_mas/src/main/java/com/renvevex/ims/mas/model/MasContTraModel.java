/*
 * Manages a container transfer document: a header row in mas_cont_tra with detail lines in
 * mas_cont_tra_dt, per-container lines in mas_cont_tra_lpn and a list of unsubmit reasons, each
 * read through base SQL that joins in display names. New headers start at audit status 1. Confirm
 * moves status 1 to 2, unsubmit moves 2 back to 1, and close moves 2 to 3. Each of these re-reads
 * the header from the database, updates it and writes an operation log and a document event log.
 * Header edits and deletes need audit status 1, and inserts get a generated code plus store and
 * department checks. Detail reads and the selectLpnQtys endpoint share one lookup of available
 * containers in a store, and virtual import of detail lines validates rows and flags repeated
 * container models.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The public confirm, unSubmit and closeDoc methods below each hand off to an inherited internal
 * method, while the overridden confirmRow, unSubmitRow and closeDocRow hold this model's per-row
 * logic.
 */
@DataModel("mas/masContTra")
public class MasContTraModel extends MasterDataModel implements ConfirmOperation, UnSubmitOperation ,CloseDocOperation {
	
	/**
	 * Used to generate the document code on insert and to write the document event log.
	 */
	@Autowired
	private BsService		bsService;

	@Autowired
	private BsOrgPrmService	bsOrgPrmService;
	
	public MasContTraModel() {
		setModelCode("mas_cont_tra");//模型中被操作的主表名称
		// bs_store and ims_dept are each joined twice under separate aliases because a header
		// names both a source and a target store and both an out and an in department; ims_user is
		// joined twice for the auditor and the closer. All joins are left joins, so a header with
		// a missing reference is still returned, with a null name.
		setBaseSelectSql("select mas_cont_tra.*,\n"//基础查询sql语句
				+ "ims_org.org_name,\n"
				+ "vi_created_name.created_name,\n"
				+ "vi_updated_name.updated_name,\n"
				+ "s1.store_name as src_store_name,\n"
				+ "s2.store_name as to_store_name,\n"
				+ "d1.dept_name as in_dept_name,\n"
				+ "d2.dept_name as out_dept_name,\n"
				+ "au.user_name as audit_name,\n"
				+ "cu.user_name as close_name\n"
				+ "from mas_cont_tra\n"
				+ "left join ims_org on mas_cont_tra.org_code = ims_org.org_code\n"
				+ "left join vi_created_name on mas_cont_tra.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on mas_cont_tra.updated_by=vi_updated_name.user_code\n"
				+ "left join bs_store s1 on s1.org_code =mas_cont_tra.org_code and s1.store_code =mas_cont_tra.src_store_code \n"
				+ "left join bs_store s2 on s2.org_code =mas_cont_tra.org_code and s2.store_code =mas_cont_tra.to_store_code\n"
				+ "left join ims_dept d1 on d1.org_code =mas_cont_tra.org_code and d1.dept_code =mas_cont_tra.in_dept_code\n"
				+ "left join ims_dept d2 on d2.org_code =mas_cont_tra.org_code and d2.dept_code =mas_cont_tra.out_dept_code\n"
				+ "left join ims_user au on mas_cont_tra.audit_by  = au.user_code\n"
				+ "left join ims_user cu on mas_cont_tra.close_by = cu.user_code\n");
		// On insert, beforeUpdateRow overwrites cont_tra_code with a value from
		// bsService.createCode.
		setAutoCodeColumns("cont_tra_code");//设置自动编号列
		setUpdateWhereColumns("org_code", "src_store_code" ,"to_store_code",
											"out_dept_code","in_dept_code");//设置更新行依据的列
		//ims_org.org_code
		addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", 
				CoreUtils.bitOr(9L)));
		//bs_store.store_code
		DataRow src_store_codeColumnMap = new DataRowImpl();
		// Maps bs_store's store_code and store_name onto the header's src_ columns, because the
		// header holds two store references and cannot use the plain column names.
		src_store_codeColumnMap.setString("store_code", "src_store_code");
		src_store_codeColumnMap.setString("store_name", "src_store_name");

		addVerificationRule(new UpdateRelationVerificationRule("src_store_code", "bs_store", 
				CoreUtils.bitOr(327689L),
				src_store_codeColumnMap));
		// Same mapping as the source store, but onto the to_ columns.
		DataRow to_store_codeColumnMap = new DataRowImpl();
		to_store_codeColumnMap.setString("store_code", "to_store_code");
		to_store_codeColumnMap.setString("store_name", "to_store_name");

		addVerificationRule(new UpdateRelationVerificationRule("to_store_code", "bs_store", 
				CoreUtils.bitOr(327689L),
				to_store_codeColumnMap));

		//设置默认值
		setDefaultValueProvider(dt -> {
			// Status 1 is the only audit status in which beforeUpdateRow allows later edits or
			// deletes and confirmRow accepts the document.
			dt.setInt("cont_tra_audit_stat", 1);
			dt.setInt("cont_tra_stat", 1);
		});
		// The detail query selects lpn_qty as a constant zero placeholder, which subAfterSelect
		// replaces on each row with the available quantity in the header's source store; rows are
		// bound to the header through :org_code and :cont_tra_code.
		SubDataModel subDataModel = new SubDataModel("mas_cont_tra_dt");//"subDataModelCode" 代表子明细表名称
		subDataModel.setBaseSelectSql("select mas_cont_tra_dt.*,mas_cont_md.cont_md_name,mas_cont_md.cont_md_type,mas_cont_md.cont_mg_type,cast (0 as numeric(20,6)) lpn_qty,vi_created_name.created_name,vi_updated_name.updated_name\n"
				+ "from mas_cont_tra_dt\n"
				+ "left join mas_cont_md on mas_cont_md.org_code = mas_cont_tra_dt.org_code and mas_cont_md.cont_md_code=mas_cont_tra_dt.cont_md_code\n"
				+ "left join vi_created_name on mas_cont_tra_dt.created_by=vi_created_name.user_code\n"
				+ "left join vi_updated_name on mas_cont_tra_dt.updated_by=vi_updated_name.user_code\n"
				+ "where mas_cont_tra_dt.org_code =:org_code and mas_cont_tra_dt.cont_tra_code =:cont_tra_code\n");
			//mas_cont_md.cont_md_code
		subDataModel.addVerificationRule(new UpdateRelationVerificationRule("cont_md_code", "mas_cont_md", 
				CoreUtils.bitOr(9L), new String[] { "cont_md_name", "cont_mg_type", "cont_md_type" }));
		//cont_tra_qty
		subDataModel.addVerificationRule(new UpdateNumberVerificationRule("cont_tra_qty", 
				65539L, 
				BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
		// The rule above keeps cont_tra_qty between zero and DbConstants.INT_MAX_VALUE.
		add(subDataModel);//添加到数据模型
		
		// Per-container lines, joined to the container model and container names; no verification
		// rules are attached here.
		SubDataModel sub2 = new SubDataModel("mas_cont_tra_lpn");
		sub2.setBaseSelectSql("select mas_cont_tra_lpn.*,mas_cont_md.cont_md_name,mas_cont_md.cont_md_type,mas_cont_md.cont_mg_type,mas_cont.cont_name\n"
				+ "from mas_cont_tra_lpn\n"
				+ "left join mas_cont_md on mas_cont_md.org_code=mas_cont_tra_lpn.org_code and mas_cont_md.cont_md_code=mas_cont_tra_lpn.cont_md_code\n"
				+ "left join mas_cont on mas_cont.org_code =mas_cont_tra_lpn.org_code and mas_cont.cont_code =mas_cont_tra_lpn.cont_code\n"
				
				+ "where mas_cont_tra_lpn.org_code =:org_code and mas_cont_tra_lpn.cont_tra_code =:cont_tra_code\n");
		add(sub2);

		SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");//取消审核记录
		// Filters by the header's global_id, which unSubmitRow writes into unapply_global_id.
		unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n"
				+"left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n"
				+"where bs_unapply_log.unapply_global_id = :global_id");

		// unapplylog_inc comes from a sequence, so descending order shows the newest reason first.
		unapplyLogModel.setOrderBy("unapplylog_inc desc");// 设置默认排序字段值
		add(unapplyLogModel);
	}

	@Override
	/**
	 * 查询方法
	 */
	protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {//可以改变动态条件
		// cont_md_code is a detail column rather than a header column, so a filter on it is
		// rewritten as a raw SQL exists subquery over mas_cont_tra_dt. Only one condition, picked
		// by getAnyOne, is used.
		Collection<ConditionDto> bList = selectParams.getConditionDto("cont_md_code");
		if (CollectionUtils.isNotEmpty(bList)) {//动态拼装查询条件
			ConditionDto conditionDto = CoreUtils.getAnyOne(bList);
			conditionDto.getCondition().setCustom("n");
			conditionDto.getCondition().setOperator("sql");
			// The user's value must be saved as the :cont_md_code bind before setValue replaces it
			// with SQL. For example, a filter value M1 becomes an exists clause run with
			// cont_md_code = M1, and the clause reaches the outer row through the alias xx.
			fixedParams.setObject("cont_md_code", conditionDto.getCondition().getValue());
			conditionDto.getCondition()
				.setValue("exists (select 1 from mas_cont_tra_dt ct\n"+
						"where ct.org_code =xx.org_code and ct.cont_tra_code=xx.cont_tra_code and ct.cont_md_code =:cont_md_code )");//通过exists子查询按容器型号过滤
		}
	}
	@Override
	protected void subAfterSelect(AbstractModel model, DataRow params, DataTable dataTable) {
		// This hook also runs for the other sub-models, but only detail lines receive lpn_qty.
		final AbstractModel subModel = getModel("mas_cont_tra_dt");
		
		if (model == subModel) {
			for (DataRowImpl row : dataTable.getRows()) {
				// Works on a copy so that store_code, taken from the header's src_store_code in
				// params, can be added without changing the displayed row. Each detail row costs
				// one model lookup and one aggregate query.
				DataRow p = new DataRowImpl();
				p.addAll(row);
				p.setString("store_code", params.getString("src_store_code"));
				DataRow dataRow = selectLpnQtys(p);
				row.setNumeric("lpn_qty", dataRow.getNumeric("lpn_qty"));
			}
		}
	}
	
	//确认事件
	@Override
	public DataRow confirm(Params params) {
		return internalConfirm(params);
	}
	//取消审核事件
	@Override
	public DataRow unSubmit(Params params) {
		return internalUnSubmit(params);
	}
	
	public DataRow closeDoc(Params params) {
		return internalCloseDoc(params);
	}
	
	//执行行级确认操作
	@Override
	protected void confirmRow(DataRow params, DataRow dataRow) {
		super.confirmRow(params, dataRow);
		// Re-reads the header from the database and requires audit status 1, so a stale client
		// value cannot confirm the document twice.
		final DataRow row = checkAuditStatByCheckData(dataRow, new int[] { 1 });
		String sql = "select 1 from mas_cont_tra_dt where org_code = :org_code and cont_tra_code = :cont_tra_code ";
		// A header with no detail lines cannot be confirmed; message mas.msg.0522 names its code.
		if (!masterDaoHelper.hasData(sql, dataRow)) {
			throw new BusinessException(messageHelper.getAsFormat("mas.msg.0522", dataRow.getString("cont_tra_code")));
		}
		final DataRow updateParams = new DataRowImpl();
		updateParams.setObject("cont_tra_audit_stat", 2);
		updateParams.setObject("audit_by", 
								requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
		updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
		// Copies the listed columns from the freshly read row as old values; these supply org_code
		// and cont_tra_code, which insertBsDocLog reads through getStringOrOld, because
		// updateParams holds no new value for them.
		BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, new String[] { "cont_tra_audit_stat", "audit_by", "org_code", "cont_tra_code" });
		masterDaoHelper.updateTable("mas_cont_tra", updateParams);
		insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));//记录操作记录
		insertBsDocLog(updateParams, "EVT_BS00035");
	}

	@Override//取消审核
	protected void unSubmitRow(DataRow params, DataRow dataRow) {
		super.unSubmitRow(params, dataRow);
		// Requires the stored audit status to be 2. The transfer status must then be 1 both in the
		// database row and in the request row.
		final DataRow row = checkAuditStatByCheckData(dataRow, new int[] { 2 });
		checkHelper.checkStat(row, "cont_tra_stat", "cont_tra_stat", 1);
		int contTraStat = dataRow.getInt("cont_tra_stat");
		if (1 != contTraStat) {
			throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "cont_tra_code","cont_tra_stat"));
		}
		final DataRow updateParams = new DataRowImpl();
		updateParams.setObject("cont_tra_audit_stat", 1);
		// Clearing the auditor and the audit date returns the header to the state it had before
		// confirmation.
		updateParams.setNull("audit_by");
		updateParams.setNull("audit_date");
		BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, new String[] { "cont_tra_audit_stat", "audit_by", "org_code", "cont_tra_code" });
		masterDaoHelper.updateTable("mas_cont_tra", updateParams);

		insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.unsubmit"));

		insertBsDocLog(updateParams, "EVT_BS00031");

		// The reason is optional in params; it is stored as given, including null.
		String reason = params.getString("reason");
		//添加取消审核日志信息记录
		final DataRow insertUnapplyLog = DataRowImpl.create();
		insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
		// Links the log entry to the header, which unapplyLogModel reads back by this id.
		insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
		insertUnapplyLog.setObject("unapply_info", reason);
		masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);

	}

	@Override
	protected void closeDocRow(DataRow params, DataRow dataRow) {
		super.closeDocRow(params, dataRow);
		// Closing requires audit status 2 and a stored cont_tra_stat of 2; the close sets audit
		// status 3, which blocks later edits, unsubmit and confirm.
		final DataRow row = checkAuditStatByCheckData(dataRow, new int[] { 2 });
		checkHelper.checkStat(row, "cont_tra_code", "cont_tra_stat", 2);
		final DataRow updateParams = new DataRowImpl();
		updateParams.setObject("cont_tra_audit_stat", 3);
		updateParams.setObject("close_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
		updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
		BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, new String[] { "cont_tra_audit_stat", "close_by", "org_code", "cont_tra_code" });
		masterDaoHelper.updateTable("mas_cont_tra", updateParams);
		//记录操作记录
		insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.closedoc"));
		//记录通信日志
		insertBsDocLog(updateParams, "EVT_BS00030");
	}

	/**
	 * Stores the whole update as log_data, under log type m, keyed by the request row's
	 * cont_tra_code, with a translated button label as the remark.
	 */
	private void insertLog(DataRow dataRow, final DataRow updateParams, String remark) {
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[] { "cont_tra_code" }));
		logParams.setString("remark", remark);
		masterDaoHelper.insertImsLog(logParams);
	}

	/**
	 * 记录通信日志
	 */
	private void insertBsDocLog(final DataRow updateParams, String evtCode) {
		// org_code and doc_code are read through getStringOrOld, so they come from the old values
		// copied from the database row. doc_src_type is always 2, and the mas_cont_tra section
		// carries every column of the update.
		BsLogDto bsLogDto = new BsLogDto();//日志DTO
		bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
		bsLogDto.getBody().setString("evt_code", evtCode);
		bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
		bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "cont_tra_code"));
		bsLogDto.getBody().setInt("doc_src_type", 2);
		bsLogDto.add("mas_cont_tra").addAll(updateParams);
		bsService.insertBsDocLog(bsLogDto);
	}

	/**
	 * 在更新前最新数据库校验审核状态
	 */
	private DataRow checkAuditStatByCheckData(DataRow dataRow, int[] statValues) {
		// Builds the key from the request row, falling back to old values so that it works for
		// both edited and unedited rows, then checks the database row against the allowed status
		// values and returns it for later use.
		DataRow checkPmnAuditStatParams = new DataRowImpl();
		checkPmnAuditStatParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
		checkPmnAuditStatParams.setString("cont_tra_code", DataRowUtils.getStringOrOld(dataRow, "cont_tra_code"));
		DataRow checkedRow = checkHelper.checkData("mas_cont_tra", checkPmnAuditStatParams, 1L);
		checkHelper.checkStat(checkedRow, "cont_tra_code", "cont_tra_audit_stat", statValues);
		return checkedRow;
	}
	//在更新行之前
	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		super.beforeUpdateRow(event);

		// The framework passes the row action as a string; an update type matching none of the
		// three leaves all flags false, and no header checks run.
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		boolean isDelete = "delete".equals(event.getUpdateType());

		if (event.getModel() == this) {
			if (isInsert || isUpdate) {
				// The document code comes from the numbering rule MAS_CONT_TRA_CODE for the row's
				// org and replaces any code the client sent.
				if (isInsert) {
					final DataRow params = new DataRowImpl();
					params.setString("org_code", event.getCurrentRow().getString("org_code"));
					params.setString("dn_rule_code", "MAS_CONT_TRA_CODE");
					event.getCurrentRow().setString("cont_tra_code", bsService.createCode(params));
				}
				// Store and department checks run for both inserts and updates.
				checkConTraRowData(event.getCurrentRow());
			}
			// Updates and deletes are checked against the stored audit status, so a confirmed (2)
			// or closed (3) header cannot be changed or removed.
			if (isUpdate || isDelete) {
				final DataRow param = DataRowImpl.create();
				param.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
				param.setString("cont_tra_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "cont_tra_code"));
				checkHelper.checkStat(checkHelper.checkData("mas_cont_tra", param, 1L), "cont_tra_code",
						"cont_tra_audit_stat", 1);
			}
		}
		// New detail lines take org_code from the parent header, which the detail relation rule
		// and the org-scoped queries rely on.
		if (event.getModel() == getModel("mas_cont_tra_dt") && "insert".equals(event.getUpdateType())) {
			final DataRow currentRow = event.getCurrentRow();
			final DataRow parentRow = event.getParentRow();
			currentRow.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
		}
	}

	/**
	 * 根据登录人权限校验出入库部门和仓库
	 */
	protected void checkConTraRowData(DataRow dataRow) {
		// Values fall back to old ones, so a change that sends only one store is still compared
		// with the stored other store in the equality check below.
		final String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
		final String srcStoreCode = DataRowUtils.getStringOrOld(dataRow, "src_store_code");
		//仓库权限校验
		final String toStoreCode = DataRowUtils.getStringOrOld(dataRow, "to_store_code");
		//部门权限校验
		final String outDeptCode = DataRowUtils.getStringOrOld(dataRow, "out_dept_code");
		final String inDeptCode = DataRowUtils.getStringOrOld(dataRow, "in_dept_code");
		//仓库
		if (dataRow.existsAndNotEmpty("src_store_code")) {
			Params params = new Params();
			params.setString("org_code", orgCode);
			params.setString("model_code", "bs_store");// 需要校验的模型（表名）
			params.setString("store_code", srcStoreCode);// 需要校验的业务主键
			params.setLong("check_type", 65547L);// 需要校验的模式
			checkHelper.checkData(params);
		}
		if (dataRow.existsAndNotEmpty("to_store_code")) {
			Params params = new Params();
			params.setString("org_code", orgCode);
			params.setString("model_code", "bs_store");// 需要校验的模型（表名）
			params.setString("store_code", toStoreCode);// 需要校验的业务主键
			params.setLong("check_type", 65547L);// 需要校验的模式
			checkHelper.checkData(params);
		}
		//部门
		if (dataRow.existsAndNotEmpty("out_dept_code")) {
			Params params = new Params();
			params.setString("org_code", orgCode);
			params.setString("model_code", "ims_dept");// 需要校验的模型（表名）
			params.setString("dept_code", outDeptCode);// 需要校验的业务主键
			params.setLong("check_type", 9L);// 需要校验的模式
			checkHelper.checkData(params);
		}
		if (dataRow.existsAndNotEmpty("in_dept_code")) {
			Params params = new Params();
			params.setString("org_code", orgCode);
			params.setString("model_code", "ims_dept");// 需要校验的模型（表名）
			params.setString("dept_code", inDeptCode);// 需要校验的业务主键
			params.setLong("check_type", 9L);// 需要校验的模式
			checkHelper.checkData(params);
		}
		// Applies only when the row has at least one store column. For example, src A with to A
		// throws wms.msg.0400, while a null src_store_code skips the check.
		boolean isStockCk=dataRow.exists("src_store_code")||dataRow.exists("to_store_code");
		if (isStockCk&&srcStoreCode!=null&&srcStoreCode.equals(toStoreCode)) {// 入出库仓库不能相等
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0400", srcStoreCode,toStoreCode));
		}
	}
	
	@PostMapping("/selectLpnQtys")
	@ResponseBody
	public DataRow selectLpnQtys(@RequestBody final Params params) {
		// All three keys must be present (mode 3L) before the lookup runs.
		checkHelper.checkParams(params, new String[] { "org_code","store_code","cont_md_code" }, 3L);//检验参数是否存在
		DataRow dataRow = new DataRowImpl();
		// Copies only the three keys the private lookup needs.
		dataRow.setString("org_code", params.getString("org_code"));
		dataRow.setString("cont_md_code", params.getString("cont_md_code"));
		dataRow.setString("store_code", params.getString("store_code"));
		return selectLpnQtys(dataRow);
	}

	private DataRow selectLpnQtys(DataRow dataRow) {
		// Loads the container model by org_code and cont_md_code. The extra store_code key in
		// dataRow goes along unused by this lookup.
		DataRow masContMd = checkHelper.checkData("mas_cont_md", dataRow, 1L);

		String sql = "";
		// cont_mg_type 1 counts individual containers in the store with loc_stat 1 and cont_stat
		// 0; any other type sums cont_qty from quantity stock with cont_stat 0.
		if (masContMd.getInt("cont_mg_type") == 1) {
			sql = "select count(1) lpn_qty from mas_cont s\n"
				+ "where s.cont_md_code=:cont_md_code\n"
				+ "and s.org_code=:org_code\n"
				+ "and s.store_code=:store_code\n"
				+ "and s.loc_stat=1 and s.cont_stat=0\n"; 
		
		} else {
			sql = "select sum(cont_qty) lpn_qty from mas_cont_num_stock s\n"
					+ "where s.cont_md_code=:cont_md_code\n"
					+ "and s.org_code=:org_code\n"
					+ "and s.store_code=:store_code\n"
					+ "and s.cont_stat=0\n";
		}
		DataRow lpnParams = new DataRowImpl();
		lpnParams.setString("org_code", dataRow.getString("org_code"));
		lpnParams.setString("store_code", dataRow.getString("store_code"));
		// cont_md_code is taken from the model row that was found, not from the input.
		lpnParams.setString("cont_md_code", masContMd.getString("cont_md_code"));

		DataRow lpnRow = masterDaoHelper.selectOne(sql, lpnParams);
		DataRow result = new DataRowImpl();
		// sum returns null when no stock rows match, so a missing or empty result is reported as
		// zero rather than null.
		if (lpnRow == null || !lpnRow.existsAndNotEmpty("lpn_qty")) {
			result.setNumeric("lpn_qty", BigDecimal.ZERO);
		} else {
			result.setNumeric("lpn_qty", lpnRow.getNumeric("lpn_qty"));
		}
		return result;
	}
	//相当于beforeUpdateRow
	@Override
	protected void beforeVirtualImportRow(ImportRowEventObject event) {
		// The built-in checks run for every row, but the checks below apply only to inserts.
		checkVirtualImportRow(event);//内置检查
		if (!"insert".equals(event.getUpdateType())) {
			return;
		}

		final DataRow parentRow = event.getParentRow();
		final DataRow currentRow = event.getCurrentRow();
		if (null == currentRow) {
			return;
		}

		// Both fields are required on every inserted import row, whatever the model.
		checkHelper.checkDataRow(currentRow, new String[] { "cont_md_code", "cont_tra_qty"}, 3L);
		if (event.getModel() == getModel("mas_cont_tra_dt")) {
			DataRow contMdParams = new DataRowImpl();
			contMdParams.setString("org_code",parentRow.getString("org_code"));
			contMdParams.setString("cont_md_code", currentRow.getString("cont_md_code"));
			// The container model must exist in the parent header's org (mode 9L).
			checkHelper.checkData("mas_cont_md", contMdParams, 9L);
			if (currentRow.exists("cont_tra_qty")) {
				checkHelper.checkNumberDataRow(currentRow, "cont_tra_qty", 98304L, BigDecimal.ZERO,
						DbConstants.INT_MAX_VALUE);
			}
			// The uncompleted quantity starts equal to the transfer quantity.
			currentRow.setNumeric("uncmp_qty", currentRow.getNumeric("cont_tra_qty"));
		}
		//此行说明这行数据没有实际插入到数据库中，为虚拟导入模式
		event.setApplied(true);
	}

	@Override
	protected void afterImport(final DataRow importParams, final DataRow result) {
		// Runs only on the import step of a virtual import into detail lines.
		if ("import".equals(importParams.getString("step")) && "y".equals(importParams.getString("virtual_import"))
				&& "mas_cont_tra_dt".equals(importParams.getString("model_code"))) {
			//导入校验：容器型号不能重复
			Map<String, String> map = new HashMap<String, String>(16);
			DataTable dataTable = null;
			//获取Excel导入行数据，实体转化为Table
			DataTable excelDataTable = result.getObject("result_data", DataTable.class);
			//获取导入界面已经维护的行数据，实体转化为Table
			if(importParams.exists("mas_cont_tra_dt")) {
				// Merges the lines already in the grid with the imported lines, so a model entered
				// before the import still counts as a duplicate.
				DataTable gridDataTable = importParams.getObject("mas_cont_tra_dt", DataTable.class);
				if(gridDataTable.isEmpty()) {
					dataTable = excelDataTable;
				}else {
					dataTable = gridDataTable.mergeDataTable(excelDataTable);
				}				
			}else {
				dataTable = excelDataTable;
			}

			List<String> columnCodes = new ArrayList<String>();

			// Rows that already carry an error message are skipped and do not enter the duplicate
			// map.
			for (DataRowImpl row : dataTable.getRows()) {
				if (row.notExistsOrIsEmpty("_error_message_")) {
					if (row.existsAndNotEmpty("org_code")) {
						columnCodes.add("org_code");
					}
					if (row.existsAndNotEmpty("cont_md_code")) {
						columnCodes.add("cont_md_code");
						// The key combines the org_code and cont_md_code values. The first row
						// with a key is recorded, and later ones get an error; for example, two
						// rows with M1 in the same org leave the second one flagged.
						final String unique = checkHelper.getColumnNameAndValue(row,
								columnCodes.toArray(new String[columnCodes.size()]));
						final String isUnique = map.get(unique);
						if ("y".equals(isUnique)) {
							row.setString("_error_message_",
									checkHelper.getColumnExistsMsg(row, new String[] { "cont_md_code" }));
						} else {
							map.put(unique, "y");
						}
						// A row that has updated_date is emptied after it has been counted, so it
						// still takes part in the duplicate check.
						if(row.existsAndNotEmpty("updated_date")) {
							row.clear();//提交操作保留不动
						}
						// Resets the key columns before the next row.
						columnCodes.clear();
					}
				}
			}
			// Rebuilds the import result so that the error messages set above appear in it.
			importHelper.rebuildResult(importParams, result);
		}
	}
}
