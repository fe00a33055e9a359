/*
 * Maintains outgoing container flow documents: a mas_cont_flow header restricted to flow_type 1,
 * with mas_cont_flow_dt item lines, mas_cont_flow_lpn rows and a bs_unapply_log history as
 * sub-models. Headers move through flow_audit_stat values: confirm changes 1 to 2, unSubmit
 * changes 2 back to 1, and closeDoc changes 2 to 3. Each of these goes through checkFlowAuditStat,
 * which re-reads the header from the database before updateTable runs, and each writes a module
 * log and a document event log. beforeUpdateRow generates the document code on insert and blocks
 * header edits unless the status is 1. Detail rows read back by a select, or loaded through a
 * virtual import, get a computed stock_qty.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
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

import java.math.BigDecimal;
import java.util.Arrays;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 出库单据列表
 */
@DataModel("mas/masContFlowOut")
public class MasContFlowOutModel extends MasterDataModel implements ConfirmOperation, UnSubmitOperation, CloseDocOperation{

	/**
	 * Check-type flag passed to every relation rule here; the store_code rule also ORs in 0x10000.
	 */
	private static final Long DEFAULT_MODEL_CHECK_TYPE = 9L;
	@Autowired
	private BsService bsService;
	
	/**
	 * The constructor registers the header query, defaults, verification rules and the three
	 * sub-models.
	 */
	public MasContFlowOutModel() {
		this.setModelCode("mas_cont_flow_out");
		this.setTableName("mas_cont_flow");
		StringBuilder sql = new StringBuilder();
		sql.append("select a.* ").append("\n");
		sql.append(",b.sup_name ,b.sup_name_alias ").append("\n");
		sql.append(",c.cust_name ,c.cust_name_alias ").append("\n");
		sql.append(",d.dept_name ").append("\n");
		sql.append(",e.store_name ").append("\n");
		sql.append(",ims_org.org_name ").append("\n");
		sql.append(",audit_user.user_name audit_name ").append("\n");
		sql.append(",close_user.user_name close_name ").append("\n");
		sql.append(",vi_created_name.created_name ").append("\n");
		sql.append(",vi_updated_name.updated_name ").append("\n");
		sql.append("from mas_cont_flow a ").append("\n");
		sql.append("left join bs_sup b on a.sup_code = b.sup_code ").append("\n");
		sql.append("left join bs_cust c on a.cust_code = c.cust_code ").append("\n");
		sql.append("left join ims_dept d on a.org_code = d.org_code and a.dept_code = d.dept_code ").append("\n");
		sql.append("left join bs_store e on a.org_code = e.org_code and a.store_code = e.store_code ").append("\n");
		sql.append("left join ims_org on a.org_code = ims_org.org_code ").append("\n");
		sql.append("left join vi_created_name on a.created_by=vi_created_name.user_code ").append("\n");
		sql.append("left join vi_updated_name on a.updated_by=vi_updated_name.user_code ").append("\n");
		sql.append("left join ims_user audit_user on a.audit_by=audit_user.user_code ").append("\n");
		sql.append("left join ims_user close_user on a.close_by=close_user.user_code ").append("\n");
		// Only flow_type 1 headers are listed, which matches the flow_type default below and the
		// flow_type check in checkFlowAuditStat. When the following exists fragment is applied, it
		// keeps only headers that have a detail line with the given cont_md_code.
		sql.append("where a.flow_type = 1 ").append("\n");
		sql.append("$@and exists ( ").append("\n");
		sql.append("select 1 from mas_cont_flow_dt f where f.org_code = a.org_code and f.cont_flow_code = a.cont_flow_code ").append("\n");
		sql.append("$[f.cont_md_code =cont_md_code] )# ").append("\n");
		this.setBaseSelectSql(sql.toString());
		this.setAutoCodeColumns(new String[] { "cont_flow_code" });
		
		// New headers start at flow_audit_stat 1 and flow_stat 1, the states that confirmRow and
		// beforeUpdateRow require.
		this.setDefaultValueProvider(values -> {
			values.setInt("flow_audit_stat", 1);
			values.setInt("flow_stat", 1);
			values.setInt("flow_type", 1);
			values.setInt("third_type", 1);
		});
		this.addVerificationRule(
				new UpdateRelationVerificationRule("org_code", "ims_org",
						CoreUtils.bitOr(DEFAULT_MODEL_CHECK_TYPE)));
		this.addVerificationRule(
				new UpdateRelationVerificationRule("sup_code", "bs_sup",
						CoreUtils.bitOr(DEFAULT_MODEL_CHECK_TYPE)));
		this.addVerificationRule(
				new UpdateRelationVerificationRule("cust_code", "bs_cust",
						CoreUtils.bitOr(DEFAULT_MODEL_CHECK_TYPE)));
		this.addVerificationRule(
				new UpdateRelationVerificationRule("dept_code", "ims_dept",
						CoreUtils.bitOr(DEFAULT_MODEL_CHECK_TYPE)));
		this.addVerificationRule(
				new UpdateRelationVerificationRule("store_code", "bs_store",
						CoreUtils.bitOr(Long.valueOf(DEFAULT_MODEL_CHECK_TYPE.longValue() | 0x10000L))));
		
		// Item lines are bound to their header by the :cont_flow_code and :org_code parameters.
		SubDataModel masContFlowDtModel = new SubDataModel("mas_cont_flow_dt");
		sql = new StringBuilder();
		sql.append(" select a.* ").append("\n");
		sql.append(",b.cont_md_name ,b.cont_md_type ,b.cont_mg_type ").append("\n");
		sql.append(",vi_created_name.created_name ").append("\n");
		sql.append(",vi_updated_name.updated_name ").append("\n");
		sql.append(",ims_org.org_name ").append("\n");
		sql.append("from ").append("\n");
		sql.append("mas_cont_flow_dt a ").append("\n");
		sql.append("left join mas_cont_md b on a.org_code = b.org_code and a.cont_md_code = b.cont_md_code ").append("\n");
		sql.append("left join ims_org on a.org_code = ims_org.org_code ").append("\n");
		sql.append("left join vi_created_name on a.created_by=vi_created_name.user_code ").append("\n");
		sql.append("left join vi_updated_name on a.updated_by=vi_updated_name.user_code ").append("\n");
		sql.append("where a.cont_flow_code=:cont_flow_code and a.org_code=:org_code");
		masContFlowDtModel.setBaseSelectSql(sql.toString());
		// The extra column list names the same three mas_cont_md columns that the detail select
		// joins in.
		masContFlowDtModel.addVerificationRule(
				new UpdateRelationVerificationRule("cont_md_code", "mas_cont_md", 
						CoreUtils.bitOr(DEFAULT_MODEL_CHECK_TYPE),
						new String[]{ "cont_md_name","cont_md_type","cont_mg_type"}));
		// Line quantity must fall between 1 and DbConstants.INT_MAX_VALUE.
		masContFlowDtModel.addVerificationRule(new UpdateNumberVerificationRule("qty", 
				34817L, 
				BigDecimal.ONE, DbConstants.INT_MAX_VALUE));
		this.add(masContFlowDtModel);
		
		// The LPN rows use the same header keys but have no verification rules of their own.
		SubDataModel masContFlowLpnModel = new SubDataModel("mas_cont_flow_lpn");
		sql = new StringBuilder();
		sql.append("select a.* ").append("\n");
		sql.append(",b.cont_md_name ,b.cont_md_type ,b.cont_mg_type ").append("\n");
		sql.append(",vi_created_name.created_name ").append("\n");
		sql.append(",vi_updated_name.updated_name ").append("\n");
		sql.append(",ims_org.org_name ").append("\n");
		sql.append("from mas_cont_flow_lpn a ").append("\n");
		sql.append("left join mas_cont_md b on a.org_code = b.org_code and a.cont_md_code = b.cont_md_code ").append("\n");
		sql.append("left join vi_created_name on a.created_by=vi_created_name.user_code ").append("\n");
		sql.append("left join vi_updated_name on a.updated_by=vi_updated_name.user_code ").append("\n");
		sql.append("left join ims_org on a.org_code = ims_org.org_code ").append("\n");
		sql.append("where a.cont_flow_code=:cont_flow_code and a.org_code=:org_code ");
		masContFlowLpnModel.setBaseSelectSql(sql.toString());
		
		this.add(masContFlowLpnModel);
		// Unsubmit reasons written by unSubmitRow are read back through the header's global_id,
		// newest first by sequence value.
		SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
		sql = new StringBuilder();
		sql.append("select bs_unapply_log.*, ").append("\n");
		sql.append("vi_updated_name.updated_name ").append("\n");
		sql.append("from bs_unapply_log ").append("\n");
		sql.append("left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code ").append("\n");
		sql.append("where bs_unapply_log.unapply_global_id =:global_id ").append("\n");
		unapplyLogModel.setBaseSelectSql(sql.toString());
		unapplyLogModel.setOrderBy("unapplylog_inc desc");
		this.add(unapplyLogModel);
	}
	
	/**
	 * Delegates to the inherited internalConfirm; this class supplies the confirmRow override.
	 */
	public DataRow confirm(Params params) {
		return internalConfirm(params);
	}

	public DataRow unSubmit(Params params) {
		return internalUnSubmit(params);
	}

	public DataRow closeDoc(Params params) {
		return internalCloseDoc(params);
	}

	@Override
	protected void confirmRow(DataRow params, DataRow oldData) {
		DataRow masContFlowRow = checkFlowAuditStat(oldData, 1);
		
		String codeMsg = this.checkHelper
				.getColumnNameAndValue(masContFlowRow, "cont_flow_code");

		String querySql = "select 1 from mas_cont_flow_dt where org_code=:org_code and cont_flow_code=:cont_flow_code ";
		// Confirming is refused unless at least one mas_cont_flow_dt line exists for the header.
		boolean detailNotEmpty = this.masterDaoHelper.hasData(querySql, masContFlowRow);
		BusinessAssertion.isTrue(detailNotEmpty,
				messageHelper.getAsFormat("mas.msg.1137", codeMsg,
						messageHelper.get("mas.msg.0509")));

		// 更新单据 审核状态 &时间
		DataRow updateParams = DataRowImpl.create();
		updateParams.setObject("flow_audit_stat", 2);
		// audit_by is the current user's code, or null when no user is on the request.
		updateParams.setObject("audit_by", this.requestHelper.getUser() != null
				? this.requestHelper.getUser().getUserCode() : null);
		updateParams.setObject("audit_date", this.masterDaoHelper.getServerDateTime());
		
		// org_code and cont_flow_code are not set above, so they come from oldData here. The log
		// helpers later read them through getStringOrOld.
		BsUtils.setOldColumnCodeAndValueFromRow(updateParams, oldData, new String[] {
				 "flow_audit_stat","audit_by", "org_code", "cont_flow_code" });
		this.masterDaoHelper.updateTable("mas_cont_flow", updateParams);

		this.insertImsLog(updateParams, "");
		// EVT_BS00035 is the event code recorded for a confirm.
		this.insertBsDocLog(updateParams, "EVT_BS00035");
	}

	@Override
	protected void unSubmitRow(DataRow params, DataRow oldData) {
		// Unsubmit needs flow_audit_stat 2 and flow_stat 1. A header whose flow_stat has moved on
		// cannot be sent back.
		DataRow masContFlowRow = this.checkFlowAuditStat(oldData, 2);
		this.checkHelper.checkStat(masContFlowRow, "cont_flow_code", "flow_stat", 1);

		// 更新单据 审核状态
		DataRow updateParams = DataRowImpl.create();
		updateParams.setObject("flow_audit_stat", 1);
		// Clearing audit_by and audit_date undoes what confirmRow set.
		updateParams.setNull(new String[] { "audit_by", "audit_date" });
		BsUtils.setOldColumnCodeAndValueFromRow(updateParams, oldData, new String[] {
				  "flow_audit_stat","audit_by", "org_code", "cont_flow_code"});
		this.masterDaoHelper.updateTable("mas_cont_flow", updateParams);

		// 插入取消申请原因
		DataRow insertUnapplyLog = DataRowImpl.create();
		// Each unsubmit adds a new log row with its own sequence number, so repeated unsubmits
		// keep every reason. The text comes from the "reason" parameter.
		insertUnapplyLog.setObject("unapplylog_inc",
				this.masterDaoHelper.getSequenceValue("unapplylog_inc"));
		insertUnapplyLog.setObject("unapply_global_id", oldData.getObject("global_id"));
		insertUnapplyLog.setObject("unapply_info", params.getString("reason"));
		this.masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
		// Unlike confirm and close, the module log gets a remark: the localized unsubmit button
		// label.
		this.insertImsLog(updateParams, this.messageHelper.get("common.ui.button.unsubmit"));
		this.insertBsDocLog(updateParams, "EVT_BS00031");
	}

	@Override
	protected void closeDocRow(DataRow params, DataRow oldData) {
		// 校验 审核状态 = 已审核
		DataRow masContFlowRow = this.checkFlowAuditStat(oldData, 2);
		// Closing needs flow_audit_stat 2 and flow_stat 2, and sets flow_audit_stat to 3.
		this.checkHelper.checkStat(masContFlowRow, "cont_flow_code", "flow_stat", 2);

		// 更新 关闭状态 & 时间
		DataRow updateParams = DataRowImpl.create();
		updateParams.setObject("flow_audit_stat", 3);
		updateParams.setObject("close_by", this.requestHelper.getUser() != null
				? this.requestHelper.getUser().getUserCode() : null);
		updateParams.setObject("close_date", this.masterDaoHelper.getServerDateTime());
		
		// Key and prior values come from the freshly read masContFlowRow rather than from oldData.
		BsUtils.setOldColumnCodeAndValueFromRow(updateParams, masContFlowRow, new String[] { "org_code", "cont_flow_code",
				"flow_audit_stat","close_by"});
		this.masterDaoHelper.updateTable("mas_cont_flow", updateParams);

		this.insertImsLog(updateParams, "");
		this.insertBsDocLog(updateParams, "EVT_BS00030");
	}

	protected void subAfterSelect(AbstractModel model, DataRow selectParams,
			DataTable selectDoData) {
		// 查询 的所有明细的 库存量
		if (model == this.getModel("mas_cont_flow_dt")) {
			this.setContMdStockQty(selectParams, selectDoData);
		}
	}

	protected void afterImport(DataRow importParams, DataRow result) {
		// Stock is filled in only on the "import" step of a virtual import, and only for the
		// detail model. rebuildResult runs for any model in that case.
		if ("import".equals(importParams.getString("step")) && "y"
				.equals(importParams.getString("virtual_import"))) {
			if ("mas_cont_flow_dt".equals(importParams.getString("model_code"))) {
				DataTable excelDataTable = result.getObject("result_data", DataTable.class);
				this.setContMdStockQty(importParams, excelDataTable);
			}
			
			this.importHelper.rebuildResult(importParams, result);
		}
	}

	@Override
	protected void beforeUpdateRow(UpdateRowEventObject event) {
		DataRow currentRow = event.getCurrentRow();
		// Only header rows are handled here; sub-model rows are not status-checked in this method.
		if (event.getModel() == this) {
			// On insert, cont_flow_code is generated by bsService.createCode from the org_code and
			// the MAS_CONT_FLOW_CODE rule. Every other update type requires the stored header to
			// be at flow_audit_stat 1.
			if ("insert".equals(event.getUpdateType())) {
				DataRow createCodeParams = DataRowImpl.create();
				createCodeParams.setString("org_code",
						currentRow.getString("org_code"));
				createCodeParams.setString("dn_rule_code",
						"MAS_CONT_FLOW_CODE");
				currentRow.setString("cont_flow_code", this.bsService.createCode(createCodeParams));
			} else {
			    this.checkFlowAuditStat(currentRow, 1);
			}
		}		
	}

	/**
	 * 设置物品的当前库存数量
	 * @param contFlowRow
	 * @param contFlowDt
	 */
	private void setContMdStockQty(DataRow contFlowRow, DataTable contFlowDt) {
		// Every row starts at stock_qty 0, so rows with errors, unknown items or other management
		// types keep 0.
		contFlowDt.forEach(dtRow -> {
			dtRow.setNumeric("stock_qty",
					BigDecimal.ZERO);
			if (dtRow.notExistsOrIsEmpty("_error_message_")) {
				// New lines start with their whole qty uncompleted: uncmp_qty equals qty.
				if (dtRow.existsAndNotEmpty("_update_type_")
						&& "insert".equals(dtRow.getString("_update_type_"))) {
					dtRow.setNumeric("uncmp_qty", dtRow.getNumeric("qty"));
				}
				
				DataRow queryParams = BsUtils.deepCopyColumnValueRow(dtRow, new String[] {
						"org_code", "cont_md_code"});
				// The store comes from the header or select parameters, not the line, so all lines
				// are counted against one store.
				queryParams.setString("store_code", contFlowRow.getString("store_code"));
				DataRow contMdRow = this.checkHelper
						.checkData("mas_cont_md", queryParams, 0L);
				if (contMdRow != null) {
					// Type 1 counts mas_cont rows with cont_stat 0 and loc_stat 1; for example,
					// three such rows give stock_qty 3. Type 2 sums cont_qty in mas_cont_num_stock
					// where cont_stat is 0.
					int mgType = contMdRow.getInt("cont_mg_type");
					if (Arrays.asList(
							new Integer[] { 1, 2 }).contains(mgType)) {
						StringBuilder querySql = new StringBuilder();
						querySql.append("select ").append("\n");
						if (1 == mgType) {
							querySql.append("count (1) stock_qty ").append("\n");
							querySql.append("from mas_cont s ").append("\n");
						} else {
							querySql.append("sum (cont_qty) stock_qty ").append("\n");
							querySql.append("from mas_cont_num_stock s ").append("\n");
						}
						querySql.append("where s.cont_md_code =:cont_md_code ").append("\n");
						querySql.append("and s.org_code =:org_code ").append("\n");
						querySql.append("and s.store_code =:store_code ").append("\n");
						querySql.append("and s.cont_stat = 0 ").append("\n");
						if (1 == mgType) {
							querySql.append("and s.loc_stat = 1 ");
						}
						DataRow result = this.masterDaoHelper.selectOne(querySql.toString(), queryParams);
						if (result != null) {
							dtRow.setNumeric("stock_qty", result.getNumeric("stock_qty"));
						}
					}
				}
			}
		});
	}

	/**
	 * 检查flow 审核状态校验
	 * @param dataRow
	 * @param statValues
	 * @return DataRow
	 */
	private DataRow checkFlowAuditStat(DataRow dataRow, int... statValues){

		DataRow checkFlowParams = DataRowImpl.create();
		// Key columns are taken from the row, or from its old values when the row lacks them, so
		// both new and edited rows can be looked up.
		BsUtils.setColumnCodeAndValueFromRowOrOld(checkFlowParams, dataRow, new String[] {
				"org_code", "cont_flow_code" });
		DataRow flowRow = this.checkHelper
				.checkData("mas_cont_flow", checkFlowParams, 1L);
		this.checkHelper.checkStat(flowRow, "cont_flow_code", "flow_type",
				1);
		// statValues is varargs; the stored flow_audit_stat must match one of the given values.
		this.checkHelper.checkStat(flowRow, "cont_flow_code", "flow_audit_stat", statValues);
		return flowRow;
	}
	/**
	 * 插入模块日志
	 * @param updateParams
	 * @param remark
	 */
	private void insertImsLog(DataRow updateParams, String remark){
		// log_data holds the whole update row, and doc_code falls back to the old cont_flow_code
		// value. A blank remark is left out, which is what the "" passed by confirm and close
		// produces.
		DataRow logParams = new DataRowImpl();
		logParams.setString("log_type", "m");
		logParams.setObject("log_data", updateParams);
		logParams.setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "cont_flow_code"));
		if(StringUtils.isNotBlank(remark)){
			logParams.setObject("remark", remark);
        }
		this.masterDaoHelper.insertImsLog(logParams);
	}

	/**
	 * 插入单据操作日志
	 * @param updateParams
	 * @param evtCode
	 */
	private void insertBsDocLog(DataRow updateParams, String evtCode){
        // 调用单据日志服务
        BsLogDto bsLogDto = new BsLogDto();
        // org_code and doc_code fall back to old values, because updateParams holds the keys only
        // as old columns.
        bsLogDto.getBody().setString("org_code",
                DataRowUtils.getStringOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", this.masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "cont_flow_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        // The changed columns are attached under the mas_cont_flow table name, and doc_src_type is
        // fixed at 2.
        bsLogDto.add("mas_cont_flow").addAll(updateParams);
        this.bsService.insertBsDocLog(bsLogDto);
	}
}
