/*
 * Manages type-4 purchase order headers in eam_po_hd, with two child lists: detail lines in
 * eam_po_dt and cancellation reasons in bs_unapply_log. The constructor fixes the select SQL,
 * default values and column checks. po_stat moves from 0 to 1 by submit and from 1 to 2 by
 * confirm, and unSubmit steps it back one level. Each step rewrites eam_po_hd with the prior
 * values under old_ names and writes a log entry through insertLog. beforeUpdateRow limits header
 * edits to po_stat 0 and keeps detail req_date from moving backwards, while detail imports fill
 * currency and price from mas_cont_md and compute prices.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Registered under the model path mas/masSparePo; the submit, unSubmit and confirm operations
 * exposed by the three interfaces each pass the request straight to the matching inherited
 * internal method.
 */
@DataModel("mas/masSparePo")
public class MasSparePoModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation,ConfirmOperation {

    /**
     * Used only to generate a new po_code when a header row is inserted.
     */
    @Autowired
    private BsService bsService;
    /**
     * Formats the dates quoted in the req_date error messages.
     */
    @Autowired
    private FormatHelper formatHelper;

    public MasSparePoModel() {
        setModelCode("eam_po_hd");

        StringBuilder builder = new StringBuilder();
        // The header query adds display names; ims_user is joined twice under different aliases so
        // the poster (post_by) and the auditor (audit_by) each get their own name column.
        builder.append("select eam_po_hd.*,\n");
        builder.append("ims_org.org_name,\n");
        builder.append("bs_sup.sup_name,\n");
        builder.append("bs_emp.em_name as pr_name,\n");
        builder.append("bs_emp.em_ename,\n");
        builder.append("ims_dept.dept_name,\n");
        builder.append("ims_user.user_name AS post_name,\n");
        builder.append("ims_user2.user_name AS audit_name,\n");
        builder.append("vi_created_name.created_name,\n");
        builder.append("vi_updated_name.updated_name\n");
        builder.append("from eam_po_hd\n");
        builder.append("left join ims_org on eam_po_hd.org_code = ims_org.org_code\n");
        builder.append("left join vi_created_name on eam_po_hd.created_by=vi_created_name.user_code\n");
        builder.append("left join vi_updated_name on eam_po_hd.updated_by=vi_updated_name.user_code\n");
        builder.append("left join bs_sup on eam_po_hd.sup_code = bs_sup.sup_code\n");
        // Employee and department codes are matched together with org_code, so the same code in
        // another organisation never supplies the name.
        builder.append("left join bs_emp on eam_po_hd.pr_user = bs_emp.em_code and eam_po_hd.org_code = bs_emp.org_code\n");
        builder.append("left join ims_dept on eam_po_hd.dept_code = ims_dept.dept_code and eam_po_hd.org_code = ims_dept.org_code\n");
        builder.append("left join ims_user on ims_user.user_code = eam_po_hd.post_by\n");
        builder.append("left join ims_user ims_user2 on ims_user2.user_code = eam_po_hd.audit_by\n");
        // Only type-4 orders are listed, which matches the po_type the default value provider
        // gives new rows.
        builder.append("where eam_po_hd.po_type = 4\n");

        this.setBaseSelectSql(builder.toString());

        // A new header starts valid, with po_type 4 and po_stat 0, which is the state submitRow
        // requires before it will submit the order.
        setDefaultValueProvider(values -> {
        	values.setString("is_valid", "y");
        	values.setInt("po_type",4);
        	values.setInt("po_stat", 0);
        	values.setInt("ru_stat", 0);
        });
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));
        // The employee table keys on em_code while the header stores pr_user, so this map links
        // the two column names for the relation check.
        DataRowImpl emCodeMap = new DataRowImpl();
        emCodeMap.put("em_code", "pr_user");
        addVerificationRule(new UpdateRelationVerificationRule("pr_user", "bs_emp", CoreUtils.bitOr(521L), emCodeMap));
        addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(9L)));
        // Marks po_code as the auto-coded column; beforeUpdateRow also fills it on insert from the
        // EAM_PO_CODE rule.
        setAutoCodeColumns(new String[]{"po_code"});
        setUpdateWhereColumns(new String[]{"po_stat"});

        // eam_po_dt 采购明细
        SubDataModel eamSpareMtPjModel = new SubDataModel("eam_po_dt");
        StringBuilder mtPjDt = new StringBuilder();
        mtPjDt.append("select eam_po_dt.*,\n");
        mtPjDt.append("ims_org.org_name,\n");
        mtPjDt.append("mas_cont_md.cont_md_name,\n");
        mtPjDt.append("mas_cont_md.cont_md_type,\n");
        mtPjDt.append("bs_currency.currency_name,\n");
        mtPjDt.append("vi_created_name.created_name,\n");
        mtPjDt.append("vi_updated_name.updated_name\n");
        mtPjDt.append("from eam_po_dt\n");
        mtPjDt.append("left join ims_org on eam_po_dt.org_code = ims_org.org_code\n");
        mtPjDt.append("left join vi_created_name on eam_po_dt.created_by=vi_created_name.user_code\n");
        mtPjDt.append("left join vi_updated_name on eam_po_dt.updated_by=vi_updated_name.user_code\n");
        mtPjDt.append("left join mas_cont_md on eam_po_dt.eam_model_code = mas_cont_md.cont_md_code and eam_po_dt.org_code = mas_cont_md.org_code\n");
        mtPjDt.append("left join bs_currency on eam_po_dt.currency_code = bs_currency.currency_code\n");
        // Detail rows are bound to one header through the :org_code and :po_code parameters.
        mtPjDt.append("where eam_po_dt.org_code = :org_code and eam_po_dt.po_code = :po_code");
        eamSpareMtPjModel.setBaseSelectSql(mtPjDt.toString());
        eamSpareMtPjModel.setDefaultValueProvider(values ->{
            values.setInt("ru_stat", 0);
        });

        // mas_cont_md keys on cont_md_code while the detail line stores eam_model_code; the rule
        // also names cont_md_name and cont_md_type, which the detail query selects from the same
        // join.
        DataRowImpl smdCodeMap = new DataRowImpl();
        smdCodeMap.put("cont_md_code", "eam_model_code");
        eamSpareMtPjModel.addVerificationRule(new UpdateRelationVerificationRule("eam_model_code", "mas_cont_md", CoreUtils.bitOr(9L),
                new String[]{"cont_md_name", "cont_md_type"}, smdCodeMap));
        eamSpareMtPjModel.addVerificationRule(new UpdateRelationVerificationRule("currency_code", "bs_currency", CoreUtils.bitOr(9L)));
        // po_qty must lie between zero and DbConstants.INT_MAX_VALUE, and price between zero and
        // DbConstants.AMOUNT_MAX_VALUE; the long arguments are option flags passed through as
        // given.
        eamSpareMtPjModel.addVerificationRule(new UpdateNumberVerificationRule("po_qty", 98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        eamSpareMtPjModel.addVerificationRule(new UpdateNumberVerificationRule("price", 2048L, BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE));
        // Detail lines are numbered in the seq column, counting from 1.
        eamSpareMtPjModel.setAutoIncColumnCode("seq");
        eamSpareMtPjModel.setAutoIncBaseNum(1);
        eamSpareMtPjModel.setUpdateWhereColumns(new String[] { "req_date" });
        add(eamSpareMtPjModel);


        // bs_unapply_log 取消原因
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        StringBuilder unapplyLog = new StringBuilder();
        unapplyLog.append("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n");
        unapplyLog.append("left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n");
        // Reasons are linked by the header's global_id, the same value unSubmitRow writes into
        // unapply_global_id, so each cancellation shows up in this list.
        unapplyLog.append("where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setBaseSelectSql(unapplyLog.toString());
        // Highest unapplylog_inc first, so the newest reason is at the top when the sequence
        // grows.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    /**
     * 确认
     */
    @Override
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    /**
     * 提交
     */
    @Override
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }
    /**
     * 取消提交
     */
    @Override
    public DataRow unSubmit(Params params) {
        return this.internalUnSubmit(params);
    }
    
    /**
     * 主表新增时生成po_code编码并检查采购员有效性；主表修改、删除时检验po_stat=0。
     * 明细新增时需求日期不能早于服务器日期，修改时不能早于旧需求日期。
     */
    @Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
    	// Which model raised the event is decided by object identity with this header model or the
    	// eam_po_dt child added in the constructor; the cancellation-log child gets no checks
    	// here.
    	DataRow row = event.getCurrentRow();
    	final boolean isInsert = "insert".equals(event.getUpdateType());
    	final boolean isUpdate = "update".equals(event.getUpdateType());
    	final boolean isDelete = "delete".equals(event.getUpdateType());
    	final boolean isSonDt = event.getModel() == this.getModel("eam_po_dt");
    	final boolean isParent = event.getModel() == this;
    	if (isParent) {
        	if (isInsert) {
        		// The code is generated per organisation using the EAM_PO_CODE rule, and it
        		// overwrites any po_code already on the row.
        		DataRow params = new DataRowImpl();
        		params.setString("org_code", row.getString("org_code"));
        		params.setString("dn_rule_code", "EAM_PO_CODE");
        		event.getCurrentRow().setString("po_code", bsService.createCode(params));
        		DataRow dataRow = DataRowImpl.create();
            	dataRow.setString("em_code", row.getString("pr_user"));
            	dataRow.setString("org_code", row.getString("org_code"));
                // After the code is set, the buyer in pr_user must exist in bs_emp for the same
                // org_code.
                this.checkHelper.checkData("bs_emp", dataRow, 4617L);
        	}
        	if (isUpdate) {
	        	// Updates and deletes share one guard: the stored header must still have po_stat
	        	// 0.
	        	checkPoStatIsIng(event);
	        }
	        if (isDelete) {
	        	checkPoStatIsIng(event);
	        }
    	}
    	if (isSonDt) {
    		// The limit is CoreUtils.beginOfDate of the server time, not the raw time; a req_date
    		// equal to that limit passes, and only a strictly earlier date raises the error.
    		if (isInsert && row.existsAndNotNull("req_date")) { // 新增明细行时 需求日期不能小于 服务器时间
                // 判断是否晚于服务器日期
                if(row.getDate("req_date").compareTo(CoreUtils.beginOfDate(this.masterDaoHelper.getServerDateTime())) < 0){
                    // The message holds the column label, a colon and the rejected date, and it is
                    // formatted with the server date as the lower limit.
                    StringBuilder message = new StringBuilder();
                    message.append(this.messageHelper.get("column.req_date"));
                    message.append(this.messageHelper.get("common.colon"));
                    message.append(this.formatHelper.formatDate(row.getDate("req_date")));
                    throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.greater.equal",
                            message,this.formatHelper.formatDate(this.masterDaoHelper.getServerDateTime())));
                }
            }
    		// The check runs only when both req_date and old_req_date are present; if either is
    		// null the new date is accepted unchecked.
    		if (isUpdate && row.existsAndNotNull("req_date") && row.existsAndNotNull("old_req_date")) { //修改时 需求日期不能小于 旧需求日期
                // 判断是否晚于旧需求日期
                if(row.getDate("req_date").compareTo(CoreUtils.beginOfDate(row.getDate("old_req_date"))) < 0){
                    StringBuilder message = new StringBuilder();
                    message.append(this.messageHelper.get("column.req_date"));
                    message.append(this.messageHelper.get("common.colon"));
                    message.append(this.formatHelper.formatDate(row.getDate("req_date")));
                    throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.greater.equal",
                            message,this.formatHelper.formatDate(row.getDate("old_req_date"))));
                }
            }
    	}
	}
    
    /**
     * The shared import checks run first for every row; the rest applies only to detail lines.
     */
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
		this.checkVirtualImportRow(event);
    	if (event.getModel() == this.getModel("eam_po_dt")) {
    		DataRow row = event.getCurrentRow();
    		/* 币别或单价为空时，从合同主档补入currency_code币别、price单价
    		 * (单价为0时也补入)
    	     */
    		if (row.notExistsOrIsEmpty("currency_code") || row.notExistsOrIsEmpty("price") || NumberUtils.equal(row.getNumeric("price"), BigDecimal.ZERO)) {
    			DataRow mdParam = DataRowImpl.create();
				mdParam.setString("org_code", row.getString("org_code"));
				mdParam.setString("cont_md_code", row.getString("eam_model_code"));
				// The contract model is looked up by org_code and eam_model_code, and its
				// currency_code and price serve as fallbacks.
				DataRow mdRow = this.checkHelper.checkData("mas_cont_md", mdParam, 9L);
        		// Each fallback fills only its own empty column, so a currency_code given in the
        		// file is never replaced even when the price is refilled.
        		if (mdRow.existsAndNotEmpty("currency_code") && row.notExistsOrIsEmpty("currency_code")) {
	        		row.setString("currency_code",mdRow.getString("currency_code"));
	        	}
        		if (mdRow.existsAndNotEmpty("price") && (row.notExistsOrIsEmpty("price") || NumberUtils.equal(row.getNumeric("price"), BigDecimal.ZERO))) { 
        			row.setObject("price", mdRow.getObject("price"));
        		}
    		}
    		//prices=po_qty*price
    		if(row.existsAndNotNull("po_qty") && row.existsAndNotNull("price")) {
				BigDecimal poQty = row.getNumeric("po_qty");
				BigDecimal price = row.getNumeric("price");
				row.setNumeric("prices", poQty.multiply(price));
    		}
    		if (row.existsAndNotNull("req_date")) { // 导入明细行时 需求日期不能小于 服务器时间
                // 判断是否晚于服务器日期
                if(row.getDate("req_date").compareTo(CoreUtils.beginOfDate(this.masterDaoHelper.getServerDateTime())) < 0){
                    StringBuilder message = new StringBuilder();
                    message.append(this.messageHelper.get("column.req_date"));
                    message.append(this.messageHelper.get("common.colon"));
                    message.append(this.formatHelper.formatDate(row.getDate("req_date")));
                    throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.greater.equal",
                            message,this.formatHelper.formatDate(this.masterDaoHelper.getServerDateTime())));
                }
            }
    		// Reached only for detail lines whose req_date is absent or passed the check, since a
    		// failure throws before this.
    		event.setApplied(true);
    	}
    }
    
    /**
     * 取消提交
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
    	String sql;
        // The header is re-read from the database, and only po_stat 1 or 2 may be unsubmitted.
        DataRow dataRowDb = checkHelper.checkData("eam_po_hd", dataRow, 1L);        
        checkHelper.checkStat(dataRowDb, "po_code", "po_stat", new int[]{1,2});   
        
        String reason = params.getString("reason");      
        DataRow updateParams = null;
        // A submitted order (po_stat 1) goes back to 0 and loses its poster and post date; both
        // branches test the values read at the start, so a single call steps back only one level.
        if (dataRowDb.getInt("po_stat") == 1) {
			updateParams = new DataRowImpl();
			updateParams.setObject("po_stat", 0);
        	updateParams.setNull("post_by");
        	updateParams.setNull("post_date");
			updateParams.setObject("old_po_stat", dataRowDb.getObject("po_stat"));
			updateParams.setObject("old_post_by", dataRowDb.getObject("post_by"));
			updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
			updateParams.setObject("old_po_code", dataRowDb.getObject("po_code"));
			this.masterDaoHelper.updateTable("eam_po_hd", updateParams);
        }
        // A confirmed order (po_stat 2) can step back only while no detail line has eam_planin_qty
        // above zero; otherwise eam.msg.0288 is raised with the po_code.
        if (dataRowDb.getInt("po_stat") == 2) {
        	sql = "select 1 from eam_po_dt "
        			+ "where org_code = :org_code and po_code = :po_code and eam_planin_qty > 0";
        	BusinessAssertion.isFalse(this.masterDaoHelper.hasData(sql, dataRow), this.messageHelper.getAsFormat("eam.msg.0288", new Object[]{dataRow.getString("po_code")}));
        	updateParams = new DataRowImpl();
        	updateParams.setObject("po_stat", 1);
        	updateParams.setNull("audit_by");
        	updateParams.setNull("audit_date");
        	updateParams.setObject("old_po_stat", dataRowDb.getObject("po_stat"));
        	updateParams.setObject("old_audit_by", dataRowDb.getObject("audit_by"));
        	updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
			updateParams.setObject("old_po_code", dataRowDb.getObject("po_code"));
        	this.masterDaoHelper.updateTable("eam_po_hd", updateParams);
        }
        // The log is built from the re-read header, with the update map of whichever branch ran.
        this.insertLog(dataRowDb, updateParams, this.messageHelper.get("common.ui.button.unsubmit"));
        
        DataRow insertUnapplyLog = DataRowImpl.create();
        // Every unsubmit adds a reason row with a fresh unapplylog_inc sequence value, holding the
        // reason text from the request parameters.
        insertUnapplyLog.setObject("unapplylog_inc", this.masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        this.masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog); 
    }
    
    /**
     * 确认 po_stat=2
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
    	// Only a submitted order (po_stat 1) can be confirmed; it moves to 2, recording the
    	// current user as auditor and the server time as audit date.
    	DataRow dataRowDb = checkHelper.checkData("eam_po_hd", dataRow, 1L);
        checkHelper.checkStat(dataRowDb, "po_code", "po_stat", 1);
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("po_stat", 2);
        updateParams.setObject("audit_by", this.requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", this.masterDaoHelper.getServerDateTime());
        // Unlike unSubmitRow, the old_ values here are taken from the incoming row rather than
        // from the header re-read above.
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_po_stat", dataRow.getObject("po_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_po_code", dataRow.getObject("po_code"));
        this.masterDaoHelper.updateTable("eam_po_hd", updateParams);
        this.insertLog(dataRow,updateParams,this.messageHelper.get("common.ui.button.confirm"));
    }
    
    /**
     * 提交 po_stat=1
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
		// 校验数据存在且未提交
		DataRow dataRowDb = checkHelper.checkData("eam_po_hd", dataRow, 1L);
		// Submitting requires po_stat 0 on the stored header.
		checkHelper.checkStat(dataRowDb, "po_code", "po_stat", 0);

		// 检查有无明细数据
		String sql = "select 1 from eam_po_dt where eam_po_dt.org_code = :org_code and eam_po_dt.po_code = :po_code";
		Boolean flag = this.masterDaoHelper.hasData(sql, dataRow);
		BusinessAssertion.isTrue(flag, this.messageHelper.getAsFormat("eam.msg.0017", new Object[] { dataRow.getString("po_code") }));
        DataRow updateParams = new DataRowImpl();
        // The order moves to po_stat 1, with the current user and the server time recorded as
        // poster and post date.
        updateParams.setObject("po_stat", 1);
        updateParams.setObject("post_by", this.requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date", this.masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_po_stat", dataRow.getObject("po_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_po_code", dataRow.getObject("po_code"));
        this.masterDaoHelper.updateTable("eam_po_hd", updateParams);
        insertLog(dataRow,updateParams,this.messageHelper.get("common.ui.button.submit"));
	}

    /**
     * The stored header is found by old_org_code and old_po_code, so the status check still finds
     * the stored row when an edit changes either key.
     */
    private void checkPoStatIsIng(UpdateRowEventObject event) {
    	DataRow row = event.getCurrentRow();
        DataRow params = DataRowImpl.create().
                setObject("org_code", row.getObject("old_org_code")).
                setObject("po_code", row.getObject("old_po_code"));
        checkHelper.checkStat(this.checkHelper.checkData("eam_po_hd", params, 1L), "po_code", "po_stat", 0);		
	}
    
    /**
     * Shared by the three status changes: the log entry has type m, holds the update map as its
     * data, and takes its document code from po_code.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"po_code"}));
        logParams.setString("remark", remark);
        this.masterDaoHelper.insertImsLog(logParams);
    }

}
