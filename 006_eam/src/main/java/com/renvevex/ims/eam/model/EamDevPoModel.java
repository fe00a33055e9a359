/*
 * Maintains equipment purchase orders as a header table, eam_po_hd, with two child models: order
 * lines in eam_po_dt and return records in bs_unapply_log. The constructor sets up the queries,
 * insert defaults and relation or number checks. beforeVirtualImportRow and beforeUpdateRow add
 * line pricing, delivery-date and status checks during import and save. Status is kept in po_stat:
 * submit moves it from 0 to 1, confirm from 1 to 2, and unsubmit one step back, and each move
 * writes an ims log entry through insertLog.
 */
package com.renvevex.ims.eam.model;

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
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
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
 * 设备采购单DataModel
 */
@DataModel("eam/eamDevPo")
public class EamDevPoModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {

    /**
     * Generates the po_code of each new header from the EAM_PO_CODE numbering rule.
     */
    @Autowired
    private BsService bsService;

    /**
     * Formats the dates shown in the delivery-date error messages.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * Runs for each imported row after the common import check; only line rows get defaults, a
     * derived total and a date check here.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        checkVirtualImportRow(event);
        // Only purchase order lines are handled below; header rows just pass the common check and
        // are marked applied.
        if (event.getModel() == getModel("eam_po_dt")) {
            DataRow row = event.getCurrentRow();
            // The model is looked up when the currency is missing, or when the price is missing or
            // zero, so a zero price counts the same as no price.
            if (row.notExistsOrIsEmpty("currency_code") || row.notExistsOrIsEmpty("price") || NumberUtils.equal(row.getNumeric("price"), BigDecimal.ZERO)) {
                DataRow mdParam = DataRowImpl.create();
                mdParam.setString("org_code", row.getString("org_code"));
                mdParam.setString("dmd_code", row.getString("eam_model_code"));
                // Fetches the device model row in the same org_code, matching its dmd_code to the
                // line's eam_model_code.
                DataRow mdRow = checkHelper.checkData("bs_dev_md", mdParam, 9L);
                // A value is copied only when the model supplies it and the line lacks it, so a
                // currency given in the import file is kept.
                if (mdRow.existsAndNotEmpty("currency_code") && row.notExistsOrIsEmpty("currency_code")) {
                    row.setString("currency_code", mdRow.getString("currency_code"));
                }
                // A price from the file is replaced only when it is absent or zero: an imported
                // price of 0 with a model price of 1200 becomes 1200.
                if (mdRow.existsAndNotEmpty("price") && (row.notExistsOrIsEmpty("price") || NumberUtils.equal(row.getNumeric("price"), BigDecimal.ZERO))) {
                    row.setObject("price", mdRow.getObject("price"));
                }
            }

            // The total is computed after the defaults, so it reflects a price taken from the
            // model. For example, po_qty 3 and price 12.50 give prices 37.50. If either value is
            // null, the total stays as imported.
            if (row.existsAndNotNull("po_qty") && row.existsAndNotNull("price")) {
                BigDecimal poQty = row.getNumeric("po_qty");
                BigDecimal price = row.getNumeric("price");
                row.setNumeric("prices", poQty.multiply(price));
            }
            // 交货日期检查
            if (row.existsAndNotNull("req_date") && row.getDate("req_date").compareTo(CoreUtils.beginOfDate(masterDaoHelper.getServerDateTime())) < 0) {
                // Reached when req_date falls before midnight of the server's current day, so any
                // time today passes and yesterday fails. The message shows the given date and the
                // server date as the lower bound.
                StringBuilder message = new StringBuilder();
                message.append(messageHelper.get("column.req_date"));
                message.append(messageHelper.get("common.colon"));
                message.append(formatHelper.formatDate(row.getDate("req_date")));
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.equal", message, formatHelper.formatDate(masterDaoHelper.getServerDateTime())));
            }
        }
        // Flags the event as applied only after every check has passed; any failure above throws
        // before this point.
        event.setApplied(true);
    }

    /**
     * Save hook for both the header and its lines. event.getModel() tells which model the row
     * belongs to, and the update type selects the insert, update or delete rules.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());

        DataRow curDataRow = event.getCurrentRow();
        masterDaoHelper.getServerDateTime();

        // For header rows, a new header gets a code and an employee check, and an existing one
        // must still be in draft.
        if (event.getModel() == this) {
            if (isInsert) {
                // 自动生成单据代号
                DataRow params = new DataRowImpl();
                params.setString("org_code", curDataRow.getString("org_code"));
                params.setString("dn_rule_code", "EAM_PO_CODE");
                // The code is generated per org_code, so org_code must already be set on the row
                // when it is inserted.
                event.getCurrentRow().setString("po_code", bsService.createCode(params));

                // 检查操作用户是否可在当前机构操作
                DataRow dataRow = DataRowImpl.create();
                // pr_user is checked as an em_code of bs_emp within the row's org_code, so the
                // requester must belong to that organisation.
                dataRow.setString("em_code", curDataRow.getString("pr_user"));
                dataRow.setString("org_code", curDataRow.getString("org_code"));
                checkHelper.checkData("bs_emp", dataRow, 4617L);
            }
            // Edits and deletes both go through checkPoStatIsIng, which rejects the change unless
            // the stored header has po_stat 0.
            if (isUpdate || isDelete) {
                checkPoStatIsIng(event);
            }

        }

        // For line rows, only the delivery date is checked here; quantity, price and relations are
        // covered by the rules set in the constructor.
        if (event.getModel() == getModel("eam_po_dt")) {

            if (isInsert) {
                // 交货日期检查
                if (curDataRow.existsAndNotNull("req_date") && curDataRow.getDate("req_date").compareTo(CoreUtils.beginOfDate(masterDaoHelper.getServerDateTime())) < 0) {
                    // A new line uses the start of today on the server clock as its lower bound,
                    // the same rule as for imported lines.
                    StringBuilder message = new StringBuilder();
                    message.append(messageHelper.get("column.req_date"));
                    message.append(messageHelper.get("common.colon"));
                    message.append(formatHelper.formatDate(curDataRow.getDate("req_date")));
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.equal", message, formatHelper.formatDate(masterDaoHelper.getServerDateTime())));
                }
            } else if (isUpdate) {
                // 交货日期检查
                if (curDataRow.existsAndNotNull("req_date") && curDataRow.existsAndNotNull("old_req_date") && curDataRow.getDate("req_date").compareTo(CoreUtils.beginOfDate(curDataRow.getDate("old_req_date"))) < 0) {
                    // On update, the bound is the start of the day of old_req_date rather than
                    // today, so a past date already saved can be kept or moved later but not
                    // earlier. With an old date of the 10th at 14:00, any time on the 10th passes
                    // and the 9th fails.
                    StringBuilder message = new StringBuilder();
                    message.append(messageHelper.get("column.req_date"));
                    message.append(messageHelper.get("common.colon"));
                    message.append(formatHelper.formatDate(curDataRow.getDate("req_date")));
                    throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.equal", message, formatHelper.formatDate(curDataRow.getDate("old_req_date"))));
                }
            }
        }
    }


    /**
     * Sets up the header model, its verification rules and two child models. The :org_code,
     * :po_code and :global_id parameters of the child queries match header columns.
     */
    public EamDevPoModel() {
        //表头表
        setModelCode("eam_po_hd");
        //基础查询sql
        setBaseSelectSql("select eam_po_hd.*,\n" +
                "ims_org.org_name,\n" +
                "bs_sup.sup_name,\n" +
                "bs_emp.em_name as pr_name,bs_emp.em_ename,\n" +
                "ims_dept.dept_name,\n" +
                "ims_user.user_name AS post_name,\n" +
                "ims_user2.user_name AS audit_name,\n" +
                "vi_bs_pr_reason.pr_reason_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_po_hd\n" +
                "left join ims_org on eam_po_hd.org_code = ims_org.org_code\n" +
                "left join vi_created_name on eam_po_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_po_hd.updated_by=vi_updated_name.user_code\n" +
                "left join bs_sup on eam_po_hd.sup_code = bs_sup.sup_code\n" +
                "left join bs_emp on eam_po_hd.pr_user =bs_emp.em_code and eam_po_hd.org_code = bs_emp.org_code \n" +
                "left join ims_dept on eam_po_hd.dept_code = ims_dept.dept_code and eam_po_hd.org_code = ims_dept.org_code\n" +
                "left join ims_user on ims_user.user_code = eam_po_hd.post_by \n" +
                "left join ims_user ims_user2 on ims_user2.user_code = eam_po_hd.audit_by \n" +
                "left join vi_bs_pr_reason on eam_po_hd.org_code = vi_bs_pr_reason.org_code and eam_po_hd.pr_reason_code = vi_bs_pr_reason.pr_reason_code \n" +
                "where eam_po_hd.po_type=3\n");

        //插入时默认值
        setDefaultValueProvider(values -> {
            // po_type 3 matches the where clause of the base query, so new headers show up in it.
            // po_stat and ru_stat start at 0, the draft state that the submit and edit checks
            // expect.
            values.setInt("po_type", 3);
            values.setInt("po_stat", 0);
            values.setInt("ru_stat", 0);
        });

        //新增/更新时进行相关表数据检查
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

        // Each relation rule checks the named column against its table on insert and update, with
        // the flag value passed through CoreUtils.bitOr.
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));

        DataRowImpl emCodeMap = new DataRowImpl();
        emCodeMap.put("em_code", "pr_user");
        // emCodeMap pairs em_code of bs_emp with the header's pr_user column, so the lookup
        // matches em_code against the pr_user value.
        addVerificationRule(new UpdateRelationVerificationRule("pr_user", "bs_emp", CoreUtils.bitOr(521L), emCodeMap));

        addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(9L)));

        addVerificationRule(new UpdateRelationVerificationRule("pr_reason_code", "vi_bs_pr_reason", CoreUtils.bitOr(9L)));

        // 指定自动编码字段
        setAutoCodeColumns("po_code");

        //表体表
        SubDataModel eamDevPoDtModel = new SubDataModel("eam_po_dt");
        // Lines are read for one header at a time, bound by its org_code and po_code, with the
        // model name and type and the currency name joined in.
        eamDevPoDtModel.setBaseSelectSql("select eam_po_dt.*,\n" +
                "ims_org.org_name,\n" +
                "bs_dev_md.dmd_name,bs_dev_md.dmd_type,\n" +
                "bs_currency.currency_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_po_dt\n" +
                "left join ims_org on eam_po_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on eam_po_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_po_dt.updated_by=vi_updated_name.user_code\n" +
                "left join bs_dev_md on eam_po_dt.eam_model_code = bs_dev_md.dmd_code and eam_po_dt.org_code = bs_dev_md.org_code\n" +
                "left join bs_currency on eam_po_dt.currency_code = bs_currency.currency_code\n" +
                "where eam_po_dt.org_code = :org_code and eam_po_dt.po_code = :po_code ");

        //插入时默认值
        eamDevPoDtModel.setDefaultValueProvider(values -> {
            // New lines start with zero quantity, price and total; import treats a zero price as
            // missing and fills it from the device model.
            values.setNumeric("po_qty", BigDecimal.ZERO);
            values.setNumeric("price", BigDecimal.ZERO);
            values.setNumeric("prices", BigDecimal.ZERO);
            values.setInt("ru_stat", 0);
        });

        // seq numbers lines automatically, starting from 1.
        eamDevPoDtModel.setAutoIncColumnCode("seq");
        eamDevPoDtModel.setAutoIncBaseNum(1);

        //批量更新数据_update_where时包含的列
        eamDevPoDtModel.setUpdateWhereColumns(new String[]{"req_date"});

        // po_qty must lie between zero and DbConstants.INT_MAX_VALUE. The price rule below uses
        // the same lower bound, with AMOUNT_MAX_VALUE as its upper bound.
        eamDevPoDtModel.addVerificationRule(new UpdateNumberVerificationRule("po_qty", 98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

        eamDevPoDtModel.addVerificationRule(new UpdateNumberVerificationRule("price", 2048L, BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE));

        eamDevPoDtModel.addVerificationRule(new UpdateRelationVerificationRule("currency_code", "bs_currency", CoreUtils.bitOr(9L)));

        DataRowImpl dmdCodeMap = new DataRowImpl();
        dmdCodeMap.put("dmd_code", "eam_model_code");
        // eam_model_code is matched to dmd_code of bs_dev_md, with dmd_name and dmd_type listed as
        // the columns tied to the matched row.
        eamDevPoDtModel.addVerificationRule(new UpdateRelationVerificationRule("eam_model_code", "bs_dev_md", CoreUtils.bitOr(9L), new String[]{"dmd_name", "dmd_type"}, dmdCodeMap));

        // 添加采购单明细子模型
        add(eamDevPoDtModel);

        //查询退回记录
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        // Return records are linked to the header through its global_id, the same value that
        // unSubmitRow stores in unapply_global_id.
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");

        //退回记录默认按序号倒序排序
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    /**
     * Reads the stored header by its previous key, old_org_code and old_po_code, so a change to
     * the key itself is still checked against the row as saved.
     */
    private void checkPoStatIsIng(UpdateRowEventObject event) {
        // 检查单据状态为制单
        DataRow row = event.getCurrentRow();
        DataRow params = DataRowImpl.create().setObject("org_code", row.getObject("old_org_code")).setObject("po_code", row.getObject("old_po_code"));
        // checkStat on the row found by checkData requires po_stat 0 for the given po_code.
        checkHelper.checkStat(checkHelper.checkData("eam_po_hd", params, 1L), "po_code", "po_stat", 0);
    }

    @Override
    public DataRow closeDoc(Params params) {
        // Each public operation hands off to the inherited internal method; the row hooks
        // submitRow, confirmRow and unSubmitRow are overridden below.
        return internalCloseDoc(params);
    }

    @Override
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }


    @Override
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }


    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * Steps a header back one status using the stored row: 1 goes to 0, and 2 goes to 1. Both
     * branches test dataRowDb, which is not reloaded after the first update, so at most one step
     * is taken per call.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        //检查表头表数据是否存在，且状态是已提交和已审核
        DataRow dataRowDb = checkHelper.checkData("eam_po_hd", dataRow, 1L);
        // Only submitted (1) or confirmed (2) headers may be returned; a draft cannot be
        // unsubmitted.
        checkHelper.checkStat(dataRowDb, "po_code", "po_stat", new int[]{1, 2});

        String reason = params.getString("reason");
        DataRow updateParams = null;
        // Returning a submitted order clears who posted it and when, which restores the draft
        // state.
        if (dataRowDb.getInt("po_stat") == 1) {
            // 修改采购单头表

            updateParams = new DataRowImpl();
            updateParams.setObject("po_stat", 0);
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");
            updateParams.setObject("old_po_stat", dataRowDb.getObject("po_stat"));
            updateParams.setObject("old_post_by", dataRowDb.getObject("post_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_po_code", dataRowDb.getObject("po_code"));
            masterDaoHelper.updateTable("eam_po_hd", updateParams);
        }
        // Returning a confirmed order leaves it submitted: the audit fields are cleared, but
        // post_by and post_date are kept.
        if (dataRowDb.getInt("po_stat") == 2) {

            // 检查计划转入数量是否大于0
            String sql = "select 1 from eam_po_dt where org_code = :org_code and po_code = :po_code and eam_planin_qty > 0";

            // Fails with eam.msg.0288 if any line of this order has eam_planin_qty greater than
            // zero.
            BusinessAssertion.isFalse(masterDaoHelper.hasData(sql, dataRow), messageHelper.getAsFormat("eam.msg.0288", dataRow.getString("po_code")));


            updateParams = new DataRowImpl();
            updateParams.setObject("po_stat", 1);
            updateParams.setNull("audit_by");
            updateParams.setNull("audit_date");
            updateParams.setObject("old_po_stat", dataRowDb.getObject("po_stat"));
            updateParams.setObject("old_audit_by", dataRowDb.getObject("audit_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_po_code", dataRowDb.getObject("po_code"));
            masterDaoHelper.updateTable("eam_po_hd", updateParams);
        }

        // 插入日志
        insertLog(dataRowDb, updateParams, messageHelper.get("common.ui.button.unsubmit"));

        // 添加退回记录
        DataRow insertUnapplyLog = DataRowImpl.create();
        // Each return gets a new unapplylog_inc from its sequence, and the return list sorts on
        // this value in descending order. The reason comes from the request params.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);

    }


    /**
     * Confirms a submitted header: po_stat 1 becomes 2, with the current user and server time
     * recorded as auditor and audit date.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        //检查表头表数据是否存在，且状态是已提交的
        checkHelper.checkStat(checkHelper.checkData("eam_po_hd", dataRow, 1L), "po_code", "po_stat", 1);

        // 修改采购单头表
        DataRow updateParams = new DataRowImpl();

        updateParams.setObject("po_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_po_stat", dataRow.getObject("po_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_po_code", dataRow.getObject("po_code"));
        masterDaoHelper.updateTable("eam_po_hd", updateParams);

        // 插入日志
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
    }

    /**
     * Submits a draft header: po_stat 0 becomes 1, with the current user and server time recorded
     * as poster and post date.
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        //检查表头表数据是否存在，且状态是制单的
        checkHelper.checkStat(checkHelper.checkData("eam_po_hd", dataRow, 1L), "po_code", "po_stat", 0);

        // 检查品种表必须存在数据
        String sql = "select 1 from eam_po_dt where eam_po_dt.org_code = :org_code and eam_po_dt.po_code = :po_code";
        // An order with no lines cannot be submitted; eam.msg.0017 is raised with its po_code.
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0017", dataRow.getString("po_code")));

        // 修改采购单头表

        DataRow updateParams = new DataRowImpl();

        // The old_ entries carry the row's previous status, poster and key next to the new values,
        // and the whole map is also stored as the log data.
        updateParams.setObject("po_stat", 1);
        updateParams.setObject("post_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_po_stat", dataRow.getObject("po_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_po_code", dataRow.getObject("po_code"));
        masterDaoHelper.updateTable("eam_po_hd", updateParams);

        // 插入日志
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
    }

    /**
     * 新增系统日志
     *
     * @param dataRow    原始数据
     * @param updateParams 更新参数
     * @param remark     备注
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        // Each log row uses type "m", with the update map as log_data and the action label as
        // remark. doc_code is read from po_code of the row passed in, which is dataRowDb on
        // unsubmit and the incoming row on submit and confirm.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "po_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }
}
