/*
 * Manages spare-part purchase orders: header rows in eam_po_hd limited to po_type 1, with detail
 * lines from eam_po_dt and unapply-log rows from bs_unapply_log attached as sub models. The
 * constructor sets the select SQL, default values and verification rules, and beforeUpdateRow and
 * beforeVirtualImportRow check rows before they are saved or imported. The status po_stat goes
 * from 0 (draft) to 1 (posted) in submitRow, from 1 to 2 (audited) in confirmRow, and back one
 * step in unSubmitRow. Each status change is written to the work log through insertLog. Header
 * edits and deletes are refused unless the stored order is still a draft.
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
 * <p>
 * DataModel: 备件采购单<br/>
 * Table: eam_po_hd<br/>
 * 主键: org_code,po_code<br/>
 * </p>
 *
 */
@DataModel("eam/eamSparePo")
public class EamSparePoModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {


    /**
     * Generates the po_code of a new header from the EAM_PO_CODE numbering rule in
     * beforeUpdateRow.
     */
    @Autowired
    private BsService bsService;

    /**
     * Formats the req_date values shown in the date error messages of beforeUpdateRow and
     * beforeVirtualImportRow.
     */
    @Autowired
    private FormatHelper formatHelper;

    public EamSparePoModel() {
        setModelCode("eam_po_hd");
        // Joins the lookup tables only to show names next to the codes; all joins are left joins,
        // so a header with an unmatched code still appears. The filter po_type = 1 limits this
        // model to spare-part orders.
        setBaseSelectSql("select eam_po_hd.*,\n" +
            "ims_org.org_name,\n" +
            "bs_sup.sup_name,\n" +
            "bs_emp.em_name as pr_name,\n" +
            "bs_emp.em_ename,\n" +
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
            "left join bs_sup on eam_po_hd.sup_code = bs_sup.sup_code\n"+
            "left join bs_emp on eam_po_hd.pr_user = bs_emp.em_code and eam_po_hd.org_code = bs_emp.org_code\n"+
            "left join ims_dept on eam_po_hd.dept_code = ims_dept.dept_code and eam_po_hd.org_code = ims_dept.org_code\n"+
            "left join ims_user on ims_user.user_code = eam_po_hd.post_by\n"+
            "left join ims_user ims_user2 on ims_user2.user_code = eam_po_hd.audit_by\n"+
            "left join vi_bs_pr_reason on eam_po_hd.org_code = vi_bs_pr_reason.org_code and eam_po_hd.pr_reason_code = vi_bs_pr_reason.pr_reason_code \n"+
            "where eam_po_hd.po_type = 1\n");

        // New headers get po_type 1, so they match the base select filter and stay visible here,
        // and po_stat 0, the draft state that submitRow requires.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("po_type", 1);
            values.setInt("po_stat", 0);
            values.setInt("ru_stat", 0);
        });

        addVerificationRule(new UpdateRelationVerificationRule(
            "org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})
        ));
        addVerificationRule(new UpdateRelationVerificationRule(
            "sup_code", "bs_sup", CoreUtils.bitOr(new Object[]{9L})
        ));
        // The employee table names its key em_code while the header stores it in pr_user, so this
        // map pairs the two for the rule below.
        DataRowImpl emCodeMap = new DataRowImpl();
        emCodeMap.put("em_code", "pr_user");
        addVerificationRule(new UpdateRelationVerificationRule(
            "pr_user", "bs_emp", CoreUtils.bitOr(new Object[]{521L}), emCodeMap
        ));
        addVerificationRule(new UpdateRelationVerificationRule(
            "dept_code", "ims_dept", CoreUtils.bitOr(new Object[]{9L})
        ));
        addVerificationRule(new UpdateRelationVerificationRule(
            "pr_reason_code", "vi_bs_pr_reason", CoreUtils.bitOr(new Object[]{9L})
        ));
        // po_code is an auto-code column; on insert beforeUpdateRow also sets it from the
        // numbering service.
        setAutoCodeColumns(new String[]{"po_code"});
        // The status-change methods below supply old_po_stat next to the old key columns when they
        // update the header.
        setUpdateWhereColumns(new String[]{"po_stat"});

        // Detail lines bind :org_code and :po_code, so they are read per header order.
        SubDataModel eamSpareMtPjModel = new SubDataModel("eam_po_dt");
        eamSpareMtPjModel.setBaseSelectSql("select eam_po_dt.*,\n" +
            "ims_org.org_name,\n" +
            "bs_spare_md.smd_name,\n" +
            "bs_spare_md.smd_type,\n" +
            "bs_currency.currency_name,\n" +
            "vi_created_name.created_name,\n" +
            "vi_updated_name.updated_name\n" +
            "from eam_po_dt\n" +
            "left join ims_org on eam_po_dt.org_code = ims_org.org_code\n" +
            "left join vi_created_name on eam_po_dt.created_by=vi_created_name.user_code\n" +
            "left join vi_updated_name on eam_po_dt.updated_by=vi_updated_name.user_code\n" +
            "left join bs_spare_md on eam_po_dt.eam_model_code = bs_spare_md.smd_code and eam_po_dt.org_code = bs_spare_md.org_code\n"+
            "left join bs_currency on eam_po_dt.currency_code = bs_currency.currency_code\n"+
            "where eam_po_dt.org_code = :org_code and eam_po_dt.po_code = :po_code\n");
        eamSpareMtPjModel.setDefaultValueProvider(values -> values.setInt("ru_stat", 0));

        // Pairs the spare-model key smd_code with the detail column eam_model_code; the rule also
        // names smd_name and smd_type, the columns the detail select shows from bs_spare_md.
        DataRowImpl smdCodeMap = new DataRowImpl();
        smdCodeMap.put("smd_code","eam_model_code");
        eamSpareMtPjModel.addVerificationRule(new UpdateRelationVerificationRule(
            "eam_model_code", "bs_spare_md", CoreUtils.bitOr(new Object[]{9L}),
            new String[]{"smd_name","smd_type"}, smdCodeMap
        ));
        eamSpareMtPjModel.addVerificationRule(new UpdateRelationVerificationRule(
            "currency_code", "bs_currency", CoreUtils.bitOr(new Object[]{9L})
        ));
        // Quantity must lie between zero and DbConstants.INT_MAX_VALUE, and the price below
        // between zero and DbConstants.AMOUNT_MAX_VALUE.
        eamSpareMtPjModel.addVerificationRule(new UpdateNumberVerificationRule(
            "po_qty", 98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE
        ));
        eamSpareMtPjModel.addVerificationRule(new UpdateNumberVerificationRule(
            "price", 2048L, BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE
        ));
        // Detail lines are numbered in seq starting from 1.
        eamSpareMtPjModel.setAutoIncColumnCode("seq");
        eamSpareMtPjModel.setAutoIncBaseNum(1);
        // beforeUpdateRow compares req_date against old_req_date on detail updates.
        eamSpareMtPjModel.setUpdateWhereColumns(new String[]{"req_date"});
        // 挂接子表: 备件采购单明细
        add(eamSpareMtPjModel);

        // Unapply-log rows are tied to the header through its global_id and listed newest first by
        // unapplylog_inc; unSubmitRow inserts them.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n"+
            "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n"+
            "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        // 挂接子表: 反审核日志
        add(unapplyLogModel);
    }

    /**
     * Audits the selected orders through the inherited batch logic; confirmRow handles one header.
     */
    @Override
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    /**
     * Posts the selected orders through the inherited batch logic; submitRow handles one header.
     */
    @Override
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    /**
     * Reverses the selected orders through the inherited batch logic; unSubmitRow handles one
     * header.
     */
    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }


    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject uo) {
        DataRow row = uo.getCurrentRow();
        // The update type is compared as a string; a type other than these three sets no flag, so
        // none of the checks below run.
        boolean isInsert = "insert".equals(uo.getUpdateType());
        boolean isUpdate = "update".equals(uo.getUpdateType());
        boolean isDelete = "delete".equals(uo.getUpdateType());

        // Compares model instances by identity to tell header rows from detail rows; rows of the
        // unapply-log model match neither and pass unchecked.
        boolean isSonDt = uo.getModel() == getModel("eam_po_dt");
        boolean isParent = uo.getModel() == this;

        if (isParent){
            if (isInsert) {
                final DataRow params = new DataRowImpl();
                params.setString("org_code", row.getString("org_code"));
                // 取单据编号编码规则
                params.setString("dn_rule_code", "EAM_PO_CODE");
                // 生成单据编号
                uo.getCurrentRow().setString("po_code", this.bsService.createCode(params));
                // 校验申请人
                checkPrUser(row);
            }
            // Both an edit and a delete look up the stored header and require it to be a draft.
            if (isUpdate) {
                checkPoStatIsIng(uo);
            }
            if (isDelete) {
                checkPoStatIsIng(uo);
            }
        }

        if (isSonDt){
            // A new detail line may not ask for a date before the start of today's server date: a
            // req_date earlier today still passes, while any time on the previous day is rejected.
            if (isInsert && row.existsAndNotNull("req_date") && (row.getDate("req_date").compareTo(CoreUtils.beginOfDate(masterDaoHelper.getServerDateTime())) < 0)) {
                StringBuilder message = new StringBuilder();
                message.append(messageHelper.get("column.req_date"));
                message.append(messageHelper.get("common.colon"));
                message.append(formatHelper.formatDate(row.getDate("req_date")));
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.equal", new Object[]{message, formatHelper.formatDate(masterDaoHelper.getServerDateTime())}));
            }
            // On update, req_date may not move before the start of the day of old_req_date; if
            // either value is missing the check is skipped.
            if (isUpdate && row.existsAndNotNull("req_date")&&row.existsAndNotNull("old_req_date")&& (row.getDate("req_date").compareTo(CoreUtils.beginOfDate(row.getDate("old_req_date"))) < 0)) {
                StringBuilder message = new StringBuilder();
                message.append(messageHelper.get("column.req_date"));
                message.append(messageHelper.get("common.colon"));
                message.append(formatHelper.formatDate(row.getDate("req_date")));
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.equal", new Object[]{message, formatHelper.formatDate(row.getDate("old_req_date"))}));
            }

        }
    }



    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject eo) {
        // The generic import row checks run before the detail-specific fill-in below.
        checkVirtualImportRow(eo);

        if (eo.getModel() == getModel("eam_po_dt")) {
            DataRow row = eo.getCurrentRow();
            // The lookup only runs when currency_code or price is blank. A zero price counts as
            // blank.
            if ((row.notExistsOrIsEmpty("currency_code"))
                || row.notExistsOrIsEmpty("price") || NumberUtils.equal(row.getNumeric("price"), BigDecimal.ZERO)) {
                // Reads the spare model named by eam_model_code in the row's org_code to supply
                // the missing values.
                DataRow mdParam = DataRowImpl.create();
                mdParam.setString("org_code", row.getString("org_code"));
                mdParam.setString("smd_code", row.getString("eam_model_code"));
                DataRow mdRow = checkHelper.checkData("bs_spare_md", mdParam, 9L);
                // Only blank fields are filled, so a currency given in the import is kept even
                // when the price comes from the model, and the reverse.
                if (mdRow.existsAndNotEmpty("currency_code") && row.notExistsOrIsEmpty("currency_code")) {
                    row.setString("currency_code", mdRow.getString("currency_code"));
                }
                if (mdRow.existsAndNotEmpty("price")
                    && (row.notExistsOrIsEmpty("price") || NumberUtils.equal(row.getNumeric("price"), BigDecimal.ZERO))) {
                    row.setObject("price", mdRow.getObject("price"));
                }
            }
            // The line total is computed after the price fill-in, so a price taken from the model
            // counts: po_qty 3 and price 12.50 give prices 37.50.
            if (row.existsAndNotNull("po_qty") && row.existsAndNotNull("price")) {
                BigDecimal poQty = row.getNumeric("po_qty");
                BigDecimal price = row.getNumeric("price");
                row.setNumeric("prices", poQty.multiply(price));
            }
            // Imported lines get the same past-date check as new lines in beforeUpdateRow.
            if (row.existsAndNotNull("req_date") && (row.getDate("req_date").compareTo(CoreUtils.beginOfDate(masterDaoHelper.getServerDateTime())) < 0)) {
                StringBuilder message = new StringBuilder();
                message.append(messageHelper.get("column.req_date"));
                message.append(messageHelper.get("common.colon"));
                message.append(formatHelper.formatDate(row.getDate("req_date")));
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.equal", new Object[]{message, formatHelper.formatDate(masterDaoHelper.getServerDateTime())}));
            }
        }
        // Marks the row as handled once all checks have passed.
        eo.setApplied(true);
    }

    /**
     * 反审核：只有已过账和已审核状态的单据能反审核。<br/>
     * 已过账的单据退回草稿，并清空过账人、过账日期。<br/>
     * 已审核的单据退回已过账，并清空审核人、审核日期；存在已计划入库数量的明细时不能反审核。
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        //校验数据存在
        DataRow dataRowDb = checkHelper.checkData("eam_po_hd", dataRow, 1L);
        //校验单据状态
        checkHelper.checkStat(dataRowDb, "po_code", "po_stat", new int[]{1, 2});
        // The reason from the request is stored in the unapply log at the end.
        String reason = params.getString("reason");
        DataRow updateParams = null;
        // Both branches test the stored status, which the update does not change, so an audited
        // order only goes back to posted and a posted order only back to draft.
        if (dataRowDb.getInt("po_stat") == 1) {
            updateParams = new DataRowImpl();
            updateParams.setObject("po_stat", 0);
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");
            // The old_ values identify the stored header and its prior status for the update.
            updateParams.setObject("old_po_stat", dataRowDb.getObject("po_stat"));
            updateParams.setObject("old_post_by", dataRowDb.getObject("post_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_po_code", dataRowDb.getObject("po_code"));
            masterDaoHelper.updateTable("eam_po_hd", updateParams);
        }
        if (dataRowDb.getInt("po_stat") == 2) {
            // Any detail line with eam_planin_qty above zero blocks the reversal of an audited
            // order.
            String sql = "select 1 from eam_po_dt where org_code = :org_code and po_code = :po_code and eam_planin_qty > 0";
            Boolean f = masterDaoHelper.hasData(sql, dataRow);
            BusinessAssertion.isFalse(f, messageHelper.getAsFormat("eam.msg.0288",new Object[] {dataRow.getString("po_code")}));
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
        // Logs the fields that were changed, with the unsubmit button label as remark.
        insertLog(dataRowDb, updateParams,  messageHelper.get("common.ui.button.unsubmit"));
        DataRow insertUnapplyLog = DataRowImpl.create();
        // The log key comes from the unapplylog_inc sequence and links to the header through the
        // incoming row's global_id.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * 批量审核：只有已过账状态的单据能审核。<br/>
     * 更新单据状态po_stat为已审核，以及审核人与审核日期。<br/>
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        //校验数据存在
        DataRow dataRowDb = checkHelper.checkData("eam_po_hd", dataRow, 1L);
        // 校验单据状态
        checkHelper.checkStat(dataRowDb, "po_code", "po_stat", 1);
        // 更新单据状态、审核人、审核日期
        DataRow updateParams = new DataRowImpl();
        // Audit moves the order from posted (1) to audited (2) and records the current user and
        // server time.
        updateParams.setObject("po_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        // The old_ values are taken from the incoming row and identify the header being changed.
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_po_stat", dataRow.getObject("po_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_po_code", dataRow.getObject("po_code"));
        masterDaoHelper.updateTable("eam_po_hd", updateParams);
        // 写工作单日志
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
    }

    /**
     * 批量过账：只有草稿状态的单据能过账，并且单据中必须要有明细。<br/>
     * 更新单据状态po_stat为已过账，以及过账人与过账日期。
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        //校验数据存在
        DataRow dataRowDb = checkHelper.checkData("eam_po_hd", dataRow, 1L);
        //校验单据状态
        checkHelper.checkStat(dataRowDb, "po_code", "po_stat", 0);
        //校验明细中是否存在数据。
        String sql = "select 1 from eam_po_dt where eam_po_dt.org_code = :org_code and eam_po_dt.po_code = :po_code";
        // An order without any detail line cannot be posted; the message names its po_code.
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0017",new Object[] {dataRow.getString("po_code")}));
        //更新单据状态、过账人、过账日期
        DataRow updateParams = new DataRowImpl();
        // Posting moves the draft (0) to posted (1) and records the current user and server time
        // as poster and post date.
        updateParams.setObject("po_stat", 1);
        updateParams.setObject("post_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_po_stat", dataRow.getObject("po_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_po_code", dataRow.getObject("po_code"));
        masterDaoHelper.updateTable("eam_po_hd", updateParams);
        // 写工作单日志
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
    }

    /**
     * 校验申请人在员工资料中存在。
     */
    private void checkPrUser(DataRow row) {
        // Looks up bs_emp by em_code equal to the header's pr_user within the same org_code.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("em_code", row.getString("pr_user"));
        dataRow.setString("org_code", row.getString("org_code"));
        checkHelper.checkData("bs_emp", dataRow, 4617L);
    }

    /**
     * 只能对草稿状态的单据作更新操作。
     */
    private void checkPoStatIsIng(UpdateRowEventObject uo) {
        DataRow row = uo.getCurrentRow();
        // Uses the old key values, so the stored row is found even when the update changes
        // org_code or po_code.
        DataRow params = DataRowImpl.create()
            .setObject("org_code", row.getObject("old_org_code"))
            .setObject("po_code", row.getObject("old_po_code"));
        DataRow dataRowDb = checkHelper.checkData("eam_po_hd", params, 1L);
        checkHelper.checkStat(dataRowDb, "po_code", "po_stat", 0);
    }

    /**
     * 写工作单日志。<br/>
     * @param dataRow 主单记录
     * @param updateParams 更新的参数
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        // Writes a log of type m whose data are the changed fields and whose document code is the
        // order's po_code.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"po_code"}));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

}
