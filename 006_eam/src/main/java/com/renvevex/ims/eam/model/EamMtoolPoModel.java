/*
 * Maintains asset purchase request headers (eam_po_hd rows with po_type 2), their detail lines in
 * eam_po_dt and a log of un-submit reasons. It moves each header through po_stat 0, 1 and 2. The
 * constructor builds the joined queries, default values, foreign-key rules and number rules for
 * header and detail. beforeUpdateRow and beforeVirtualImportRow add code generation and date
 * checks on save and import. submit, unSubmit and confirm delegate to the base class's internal
 * methods, while submitRow, unSubmitRow and confirmRow re-read the stored header, check its
 * status, update eam_po_hd and write an operation log through insertLog.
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
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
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
 * 资产采购申请单
 * (eam_mtool_po)
 */
@DataModel("eam/eamMtoolPo")
public class EamMtoolPoModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

    /**
     * Generates document numbers from a rule code; used when a header row is inserted.
     */
    @Autowired
    private BsService bsService;
    /**
     * Formats the dates shown in the req_date error messages.
     */
    @Autowired
    private FormatHelper formatHelper;
    public EamMtoolPoModel() {

        setModelCode("eam_po_hd");

        // Only po_type 2 rows belong to this model. Every lookup is a left join, so a header still
        // shows when a referenced supplier, employee, department or reason is missing. bs_emp and
        // ims_dept are matched on org_code as well as code, and ims_user is joined twice under two
        // aliases to resolve the submitter and auditor names.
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
                "left join bs_sup on eam_po_hd.sup_code = bs_sup.sup_code\n" +
                "left join bs_emp on eam_po_hd.pr_user = bs_emp.em_code and eam_po_hd.org_code = bs_emp.org_code\n" +
                "left join ims_dept on eam_po_hd.dept_code = ims_dept.dept_code and eam_po_hd.org_code = ims_dept.org_code\n" +
                "left join ims_user on ims_user.user_code = eam_po_hd.post_by \n" +
                "left join ims_user ims_user2 on ims_user2.user_code = eam_po_hd.audit_by \n" +
                "left join vi_bs_pr_reason on eam_po_hd.org_code = vi_bs_pr_reason.org_code and eam_po_hd.pr_reason_code = vi_bs_pr_reason.pr_reason_code \n" +
                "where eam_po_hd.po_type = 2\n");

        // New headers get po_type 2 so they match the base query's filter. They start at po_stat
        // 0, the only status submit accepts and the only one in which edits and deletes pass
        // checkPoStatIsIng.
        setDefaultValueProvider(values -> {
            values.setString("is_valid", "y");
            values.setInt("po_type",2);
            values.setInt("po_stat", 0);
            values.setInt("ru_stat", 0);
        });

        // 关联外键存在性验证
        addVerificationRule(
                new UpdateRelationVerificationRule(
                        "org_code",
                        "ims_org",
                        CoreUtils.bitOr(9L)
                )
        );

        addVerificationRule(
                new UpdateRelationVerificationRule(
                        "sup_code",
                        "bs_sup",
                        CoreUtils.bitOr(9L)
                )
        );

        // The mapping pairs bs_emp.em_code with the header's pr_user column, since the two column
        // names differ.
        DataRowImpl emCodeMap = new DataRowImpl();
        emCodeMap.put("em_code", "pr_user");
        addVerificationRule(
                new UpdateRelationVerificationRule(
                        "pr_user",
                        "bs_emp",
                        CoreUtils.bitOr(521L), emCodeMap
                )
        );

        addVerificationRule(
                new UpdateRelationVerificationRule(
                        "dept_code",
                        "ims_dept",
                        CoreUtils.bitOr(9L)
                )
        );

        addVerificationRule(
                new UpdateRelationVerificationRule(
                        "pr_reason_code",
                        "vi_bs_pr_reason",
                        CoreUtils.bitOr(9L)
                )
        );

        addVerificationRule(
                new DeleteReferenceVerificationRule("eam_au_mmd_dt")
        );

        // 自动生成po_code号
        setAutoCodeColumns("po_code");

        // po_stat is registered as an update-where column; the status methods below also pass
        // old_po_stat alongside their changes.
        setUpdateWhereColumns("po_stat");

        // Detail lines; the :org_code and :po_code parameters tie each query to a single header.
        SubDataModel eamMtoolPjModel = new SubDataModel("eam_po_dt");
        eamMtoolPjModel.setBaseSelectSql("select eam_po_dt.*,\n" +
                "ims_org.org_name,\n" +
                "bs_mtool_md.mmd_name,\n" +
                "bs_mtool_md.mmd_type,\n" +
                "bs_currency.currency_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_po_dt\n" +
                "left join ims_org on eam_po_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on eam_po_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_po_dt.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mtool_md on eam_po_dt.eam_model_code=bs_mtool_md.mmd_code and eam_po_dt.org_code=bs_mtool_md.org_code\n" +
                "left join bs_currency on eam_po_dt.currency_code = bs_currency.currency_code\n" +
                "where eam_po_dt.org_code = :org_code" +
                " and eam_po_dt.po_code = :po_code");
        // Detail lines start with ru_stat 0, as the header does.
        eamMtoolPjModel.setDefaultValueProvider(values -> values.setInt("ru_stat", 0));

        // 外键关联
        DataRowImpl mmdCodeMap = new DataRowImpl();
        // Maps the lookup table's mmd_code to the detail's eam_model_code. The rule also names
        // mmd_name and mmd_type, the same columns the detail query joins from bs_mtool_md.
        mmdCodeMap.put("mmd_code", "eam_model_code");
        eamMtoolPjModel.addVerificationRule(
                new UpdateRelationVerificationRule(
                        "eam_model_code",
                        "bs_mtool_md",
                        CoreUtils.bitOr(9L),
                        new String[]{
                                "mmd_name",
                                "mmd_type"
                        }, mmdCodeMap
                )
        );

        eamMtoolPjModel.addVerificationRule(
                new UpdateRelationVerificationRule(
                        "currency_code",
                        "bs_currency",
                        CoreUtils.bitOr(9L)
                )
        );
        // 数量
        eamMtoolPjModel.addVerificationRule(
                new UpdateNumberVerificationRule(
                        "po_qty",
                        98304L,
                        BigDecimal.ZERO,
                        DbConstants.INT_MAX_VALUE
                )
        );

        // 单价
        eamMtoolPjModel.addVerificationRule(
                new UpdateNumberVerificationRule(
                        "price",
                        2048L,
                        BigDecimal.ZERO,
                        DbConstants.AMOUNT_MAX_VALUE
                )
        );

        // seq numbers the detail lines automatically, starting from 1.
        eamMtoolPjModel.setAutoIncColumnCode("seq");
        eamMtoolPjModel.setAutoIncBaseNum(1);

        // req_date is an update-where column; beforeUpdateRow compares it with old_req_date when a
        // line is updated.
        eamMtoolPjModel.setUpdateWhereColumns("req_date");
        add(eamMtoolPjModel);

        // Holds the un-submit reasons written by unSubmitRow, linked to the header through its
        // global_id. They are listed newest first because unapplylog_inc comes from a sequence.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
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
     * Runs before each row of a save. A header insert gets a po_code from bsService's EAM_PO_CODE
     * rule, and its purchaser is checked in bs_emp. Header updates and deletes require the stored
     * header to still be at po_stat 0. Detail rows are only checked for req_date.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        // The event's model is compared by identity to tell detail rows from header rows; rows of
        // other models, such as the unapply log, skip both branches.
        boolean isSonDt = (event.getModel() == getModel("eam_po_dt"));
        boolean isParent = (event.getModel() == this);
        if (isParent) {
            if(isInsert){
                DataRow codeParams = new DataRowImpl();
                codeParams.setString("org_code", row.getString("org_code"));
                codeParams.setString("dn_rule_code", "EAM_PO_CODE");
                // The code is set on the event's current row, the same object as row, before the
                // insert is written.
                event.getCurrentRow().setString("po_code",bsService.createCode(codeParams));
                //采购人是离职员工不能添加
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("em_code", row.getString("pr_user"));
                dataRow.setString("org_code", row.getString("org_code"));
                checkHelper.checkData("bs_emp", dataRow, 4617L);
            }
            if(isUpdate){
                checkPoStatIsIng(event);
            }
            if(isDelete){
                checkPoStatIsIng(event);
            }

        }
        if (isSonDt ) {
            // A new line's req_date must fall on or after the start of today by server time. With
            // a server time of 15:00 today, any time today passes and any time yesterday is
            // rejected. A missing req_date is not checked.
            if (isInsert && row.existsAndNotNull("req_date") && row.getDate("req_date").compareTo(CoreUtils.beginOfDate(masterDaoHelper.getServerDateTime())) < 0) {
                StringBuilder message = new StringBuilder();
                message.append(messageHelper.get("column.req_date"));
                message.append(messageHelper.get("common.colon"));
                message.append(formatHelper.formatDate(row.getDate("req_date")));
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.equal", message, formatHelper.formatDate(masterDaoHelper.getServerDateTime())));
            }
            // On update, req_date may not move before the start of the day of its previous value.
            // If old_req_date was today at 09:00, today at 00:00 still passes but yesterday fails.
            // Both values must be present for the check to run.
            if(isUpdate && row.existsAndNotNull("req_date") && row.existsAndNotNull("old_req_date") && row.getDate("req_date").compareTo(CoreUtils.beginOfDate(row.getDate("old_req_date"))) < 0){
                StringBuilder message = new StringBuilder();
                message.append(messageHelper.get("column.req_date"));
                message.append(messageHelper.get("common.colon"));
                message.append(formatHelper.formatDate(row.getDate("req_date")));
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.equal", message, formatHelper.formatDate(row.getDate("old_req_date"))));
            }
        }
    }


    /**
     * Prepares each imported row before it is stored. For detail rows, a blank currency or a blank
     * or zero price is filled from the asset model in bs_mtool_md. The line amount prices is then
     * computed, and past req_date values are rejected as they are on insert.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        checkVirtualImportRow(event);
        if (event.getModel() == getModel("eam_po_dt")) {
            DataRow row = event.getCurrentRow();
            // The model lookup runs only when something needs filling. Each gap is filled
            // separately, so an imported currency or a non-zero imported price is kept.
            if(row.notExistsOrIsEmpty("currency_code") || row.notExistsOrIsEmpty("price") || NumberUtils.equal(row.getNumeric("price"),BigDecimal.ZERO)){
                DataRow mdParam= DataRowImpl.create();
                mdParam.setString("org_code",row.getString("org_code"));
                mdParam.setString("mmd_code",row.getString("eam_model_code"));
                DataRow mdRow=checkHelper.checkData("bs_mtool_md",mdParam,9L);
                if(mdRow.existsAndNotEmpty("currency_code") && row.notExistsOrIsEmpty("currency_code")){
                    row.setString("currency_code",mdRow.getString("currency_code"));
                }
                if(mdRow.existsAndNotEmpty("price") && (row.notExistsOrIsEmpty("price") || NumberUtils.equal(row.getNumeric("price"),BigDecimal.ZERO))){
                    row.setObject("price",mdRow.getObject("price"));
                }
            }


            // prices is po_qty times price, for example 3 × 12.50 = 37.50. It is left unset if
            // either value is missing.
            if(row.existsAndNotNull("po_qty")&&row.existsAndNotNull("price")){
                BigDecimal poQty=row.getNumeric("po_qty");
                BigDecimal price=row.getNumeric("price");
                row.setNumeric("prices",poQty.multiply(price));
            }
            // Applies the same today-or-later rule that a detail insert gets in beforeUpdateRow.
            if(row.existsAndNotNull("req_date") && row.getDate("req_date").compareTo(CoreUtils.beginOfDate(masterDaoHelper.getServerDateTime())) < 0){
                StringBuilder message = new StringBuilder();
                message.append(messageHelper.get("column.req_date"));
                message.append(messageHelper.get("common.colon"));
                message.append(formatHelper.formatDate(row.getDate("req_date")));
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.equal",message, formatHelper.formatDate(masterDaoHelper.getServerDateTime())));
            }
        }
        // 标记已经导入，以跳过其它的操作
        event.setApplied(true);

    }

    /**
     * Submits one header. The stored row must be at po_stat 0 and have at least one detail line;
     * it then moves to po_stat 1 and records who submitted it and when.
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        DataRow hdRow = checkHelper.checkData("eam_po_hd", dataRow, 1L);
        checkHelper.checkStat(hdRow, "po_code", "po_stat", 0);

        String sql = "select 1 from eam_po_dt where org_code=:org_code and po_code=:po_code";
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0017",dataRow.getString("po_code")));

        DataRow repUpdateParams = new DataRowImpl();
        repUpdateParams.setObject("po_stat", 1);
        repUpdateParams.setObject("post_by", requestHelper.getUser().getUserCode());
        repUpdateParams.setObject("post_date", masterDaoHelper.getServerDateTime());

        // The old_ values carry the row's key, its prior status and its prior submitter into
        // updateTable.
        repUpdateParams.setObject("old_po_stat", dataRow.getObject("po_stat"));
        repUpdateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        repUpdateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        repUpdateParams.setObject("old_po_code", dataRow.getObject("po_code"));
        masterDaoHelper.updateTable("eam_po_hd", repUpdateParams);

        // The change set itself is logged, labelled with the submit button's text.
        insertLog(dataRow, repUpdateParams, messageHelper.get("common.ui.button.submit") );
    }

    /**
     * Reverses one step: po_stat 1 goes back to 0 and clears the submitter, and po_stat 2 goes
     * back to 1 and clears the auditor. Any other status fails in checkStat. In both cases the
     * change is logged, and the reason from params is stored in bs_unapply_log against the
     * header's global_id.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        DataRow dataRowDb = checkHelper.checkData("eam_po_hd", dataRow, 1L);
        checkHelper.checkStat(dataRowDb, "po_code", "po_stat", new int[]{1, 2});
        String reason = params.getString("reason");
        DataRow repUpdateParams = null;
        // The status is read from the stored row, not from the incoming one.
        if(dataRowDb.getInt("po_stat") == 1){
            repUpdateParams = new DataRowImpl();
            repUpdateParams.setObject("po_stat", 0);
            repUpdateParams.setNull("post_by");
            repUpdateParams.setNull("post_date");

            repUpdateParams.setObject("old_po_stat", dataRowDb.getObject("po_stat"));
            repUpdateParams.setObject("old_post_by", dataRowDb.getObject("post_by"));
            repUpdateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            repUpdateParams.setObject("old_po_code", dataRowDb.getObject("po_code"));
            masterDaoHelper.updateTable("eam_po_hd", repUpdateParams);
        }
        // dataRowDb is not changed by the branch above, so a header that starts at 1 does not also
        // enter this branch.
        if(dataRowDb.getInt("po_stat") == 2){
            // 明细已有计划入库数量时不允许取消
            String sql = "select 1 from eam_po_dt where org_code = :org_code and po_code = :po_code and eam_planin_qty > 0";
            BusinessAssertion.isFalse(masterDaoHelper.hasData(sql, dataRow),messageHelper.getAsFormat("eam.msg.0288", new Object[]{dataRow.getString("po_code")}));

            repUpdateParams = new DataRowImpl();
            repUpdateParams.setObject("po_stat", 1);
            repUpdateParams.setNull("audit_by");
            repUpdateParams.setNull("audit_date");

            repUpdateParams.setObject("old_po_stat", dataRowDb.getObject("po_stat"));
            repUpdateParams.setObject("old_audit_by", dataRowDb.getObject("audit_by"));
            repUpdateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            repUpdateParams.setObject("old_po_code", dataRowDb.getObject("po_code"));
            masterDaoHelper.updateTable("eam_po_hd", repUpdateParams);
        }

        insertLog(dataRowDb, repUpdateParams, messageHelper.get("common.ui.button.unsubmit"));
        DataRow insertUnapplyLog = DataRowImpl.create();
        // The log key comes from the unapplylog_inc sequence, which is also the sort order of the
        // log sub-model.
        insertUnapplyLog.setObject("unapplylog_inc",masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id",dataRowDb.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info",reason);
        masterDaoHelper.insertTable("bs_unapply_log",insertUnapplyLog);
    }

    /**
     * Confirms one header. It must be at po_stat 1 in the database and moves to 2, with the
     * current user and the server time recorded as auditor and audit date.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        checkHelper.checkStat(
                checkHelper.checkData("eam_po_hd", dataRow, 1L), "po_code", "po_stat", 1);

        DataRow repUpdateParams = new DataRowImpl();
        repUpdateParams.setObject("po_stat", 2);
        repUpdateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
        repUpdateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());

        // The prior values and key here are taken from the incoming row.
        repUpdateParams.setObject("old_po_stat", dataRow.getObject("po_stat"));
        repUpdateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        repUpdateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        repUpdateParams.setObject("old_po_code", dataRow.getObject("po_code"));
        masterDaoHelper.updateTable("eam_po_hd", repUpdateParams);

        insertLog(dataRow, repUpdateParams, messageHelper.get("common.ui.button.confirm"));
    }

    /**
     * Loads the stored header by the row's old_org_code and old_po_code, so the check uses the key
     * as it was before any edit. It fails unless that header's po_stat is 0.
     */
    private void checkPoStatIsIng(UpdateRowEventObject event){
        DataRow row = event.getCurrentRow();
        DataRow params = DataRowImpl.create()
                .setObject("org_code",row.getObject("old_org_code"))
                .setObject("po_code",row.getObject("old_po_code"));
        checkHelper.checkStat(
                checkHelper.checkData("eam_po_hd", params, 1L),
                "po_code", "po_stat", 0
        );
    }
    /**
     * Writes one ims log entry of type m that holds the change set, with the header's po_code as
     * document code and the action label as remark.
     */
    private void insertLog(DataRow row, DataRow repUpdateParams, String exeFunction){
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", repUpdateParams);
        logParams.setString("doc_code",CoreUtils.getColumnValue(row, "po_code"));
        logParams.setString("remark",exeFunction);
        masterDaoHelper.insertImsLog(logParams);

    }
}
