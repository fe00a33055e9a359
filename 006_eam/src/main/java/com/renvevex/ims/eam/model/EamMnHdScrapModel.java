/*
 * Manages scrap documents, stored as eam_mn_hd rows with eam_mn_type 3, together with their model
 * detail lines, item detail lines, unsubmit log and attachments. The constructor sets up the
 * header query, the defaults, the relation checks and the sub-models. beforeUpdateRow and
 * beforeVirtualImportRow guard header edits and fill in imported detail rows. A document starts at
 * eam_mn_stat 0, goes to 1 in submitRow, to 2 in confirmRow and to 3 in closeDocRow, while
 * unSubmitRow steps it back one state. Each state change writes the new values and the prior ones
 * to eam_mn_hd, then records an entry through insertLog.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "eam/eamMnHdScrap", supportAtt = true)
public class EamMnHdScrapModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {

    /**
     * Supplies createCode, which beforeUpdateRow calls to number each new header.
     */
    @Autowired
    private BsService bsService;

    public EamMnHdScrapModel() {
        this.setModelCode("eam_mn_hd");
        // Keeps only rows with eam_mn_type 3, the same type the default value provider writes, so
        // documents created here appear in this model's list. The three aliases of ims_user
        // resolve the poster, auditor and closer names separately.
        this.setBaseSelectSql(
                "select eam_mn_hd.*, "
                + "ims_org.org_name, ims_dept.dept_name, ims_user.user_name as post_name, ims_user2.user_name as audit_name, ims_user3.user_name as close_by_name, bs_sup.sup_name, vi_created_name.created_name, vi_updated_name.updated_name "
                + "from eam_mn_hd "
                + "left join ims_org on eam_mn_hd.org_code = ims_org.org_code "
                + "left join vi_created_name on eam_mn_hd.created_by = vi_created_name.user_code "
                + "left join vi_updated_name on eam_mn_hd.updated_by = vi_updated_name.user_code "
                + "left join ims_dept on ims_dept.org_code = eam_mn_hd.org_code and ims_dept.dept_code = eam_mn_hd.dept_code "
                + "left join ims_user on ims_user.user_code = eam_mn_hd.post_by "
                + "left join ims_user ims_user2 on ims_user2.user_code = eam_mn_hd.audit_by "
                + "left join ims_user ims_user3 on ims_user3.user_code = eam_mn_hd.close_user "
                + "left join bs_sup on bs_sup.sup_code=eam_mn_hd.sup_code "
                + "where eam_mn_hd.eam_mn_type = 3\n"
        );
        // State 0 is the draft state that submitRow and the edit check in beforeUpdateRow expect.
        // eam_model_src 2 makes imported detail lines look up bs_mtool_md unless the header value
        // is changed.
        this.setDefaultValueProvider((values) -> {
            values.setInt("eam_mn_type", 3);
            values.setInt("eam_mn_stat", 0);
            values.setInt("eam_model_src", 2);
            values.setInt("eam_mn_src_type", 1);

            // Both flags start as "n" on every new header.
            values.setString("is_cmprp", "n");
            values.setString("is_cmpadj", "n");
        });

        // Each rule ties a header column to the named table, and all three pass the same 9L flag
        // set.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));

        // beforeUpdateRow also sets this column's value from bsService when a header is inserted.
        this.setAutoCodeColumns(new String[]{"eam_mn_code"});
        // Names eam_mn_stat as a where column for updates; each state change below supplies
        // old_eam_mn_stat alongside the new value.
        this.setUpdateWhereColumns(new String[]{"eam_mn_stat"});

        // Model detail lines, tied to the header through org_code and eam_mn_code as the query's
        // parameters show.
        SubDataModel dtModel = new SubDataModel("eam_mn_md_dt");
        // md_name and md_type take the spare model value when present, else the device model
        // value, else the tool model value; a code found only in bs_dev_md yields its dmd_name.
        // The raw columns of all three tables are returned as well, matching the fields the import
        // step fills.
        dtModel.setBaseSelectSql(
                "select eam_mn_md_dt.*, "
                + "ims_org.org_name, "
                + "case when bs_spare_md.smd_name is not null then bs_spare_md.smd_name "
                + "when bs_dev_md.dmd_name is not null then bs_dev_md.dmd_name else bs_mtool_md.mmd_name end md_name,"
                + "case when bs_spare_md.smd_type is not null then bs_spare_md.smd_type "
                + "when bs_dev_md.dmd_type is not null then bs_dev_md.dmd_type else bs_mtool_md.mmd_type end md_type,"
                + "bs_spare_md.smd_name, bs_spare_md.smd_type, "
                + "bs_dev_md.dmd_name, "
                + "bs_dev_md.dmd_type, "
                + "bs_mtool_md.mmd_name, "
                + "bs_mtool_md.mmd_type, "
                + "bs_store.store_name as src_store_name, bs_store1.store_name as to_store_name, "
                + "vi_created_name.created_name, vi_updated_name.updated_name "
                + "from eam_mn_md_dt "
                + " left join ims_org on eam_mn_md_dt.org_code = ims_org.org_code "
                + " left join vi_created_name on eam_mn_md_dt.created_by=vi_created_name.user_code "
                + " left join vi_updated_name on eam_mn_md_dt.updated_by=vi_updated_name.user_code "
                + " left join bs_spare_md on eam_mn_md_dt.eam_model_code = bs_spare_md.smd_code and eam_mn_md_dt.org_code = bs_spare_md.org_code "
                + " left join bs_dev_md on eam_mn_md_dt.eam_model_code = bs_dev_md.dmd_code and eam_mn_md_dt.org_code = bs_dev_md.org_code"
                + " left join bs_mtool_md on eam_mn_md_dt.eam_model_code = bs_mtool_md.mmd_code and eam_mn_md_dt.org_code = bs_mtool_md.org_code"
                + " left join bs_store on eam_mn_md_dt.src_store_code = bs_store.store_code "
                + " left join bs_store bs_store1 on eam_mn_md_dt.to_store_code = bs_store1.store_code "
                + " where eam_mn_md_dt.org_code = :org_code and eam_mn_md_dt.eam_mn_code = :eam_mn_code"
        );
        // Passes audit_qty with the 98304L flag set, a lower bound of zero and an upper bound of
        // DbConstants.INT_MAX_VALUE.
        dtModel.addVerificationRule(new UpdateNumberVerificationRule("audit_qty", 98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        // seq numbers the detail lines automatically, starting from 1.
        dtModel.setAutoIncColumnCode("seq");
        dtModel.setAutoIncBaseNum(1);
        this.add(dtModel);

        SubDataModel idDtModel = new SubDataModel("eam_mn_id_dt");
        // Uses the same name fallback as the model lines. ref_code is joined to all three item
        // tables, so spare_code, dev_code and mtool_code are each non-null only when that table
        // holds ref_code for the row's org.
        idDtModel.setBaseSelectSql(
                "select  "
                + "eam_mn_id_dt.*,  "
                + "ims_org.org_name,  "
                + "case when bs_spare_md.smd_name is not null then bs_spare_md.smd_name "
                + "when bs_dev_md.dmd_name is not null then bs_dev_md.dmd_name else bs_mtool_md.mmd_name end md_name, "
                + "bs_spare.spare_code, bs_dev.dev_code, bs_mtool.mtool_code, "
                + "vi_created_name.created_name,  "
                + "vi_updated_name.updated_name  "
                + "from  eam_mn_id_dt   "
                + "left join ims_org on eam_mn_id_dt.org_code = ims_org.org_code   "
                + "left join vi_created_name on eam_mn_id_dt.created_by=vi_created_name.user_code   "
                + "left join vi_updated_name on eam_mn_id_dt.updated_by=vi_updated_name.user_code   "
                + "left join bs_spare_md on eam_mn_id_dt.eam_model_code = bs_spare_md.smd_code and eam_mn_id_dt.org_code = bs_spare_md.org_code   "
                + "left join bs_dev_md on eam_mn_id_dt.eam_model_code = bs_dev_md.dmd_code and eam_mn_id_dt.org_code = bs_dev_md.org_code   "
                + "left join bs_mtool_md on eam_mn_id_dt.eam_model_code = bs_mtool_md.mmd_code and eam_mn_id_dt.org_code = bs_mtool_md.org_code   "
                + "left join bs_mtool on eam_mn_id_dt.ref_code = bs_mtool.mtool_code and eam_mn_id_dt.org_code = bs_mtool.org_code   "
                + "left join bs_dev on eam_mn_id_dt.ref_code = bs_dev.dev_code and eam_mn_id_dt.org_code = bs_dev.org_code   "
                + "left join bs_spare on eam_mn_id_dt.ref_code = bs_spare.spare_code and eam_mn_id_dt.org_code = bs_spare.org_code   "
                + "where eam_mn_id_dt.org_code = :org_code and eam_mn_id_dt.eam_mn_code = :eam_mn_code"
        );
        this.add(idDtModel);

        // Lists the reasons written by unSubmitRow, matched to the header through global_id.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql(
                "select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n"
                + "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n"
                + "where bs_unapply_log.unapply_global_id = :global_id"
        );
        // Shows the highest unapplylog_inc first; unSubmitRow takes each new value from the
        // unapplylog_inc sequence.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        this.add(unapplyLogModel);
        
        this.add(new ImsAttsDataModel());
    }

    /**
     * Each of the four public operations only delegates to the inherited routine for the same
     * operation.
     */
    @Override
    public DataRow closeDoc(Params params) {
        return this.internalCloseDoc(params);
    }

    @Override
    public DataRow confirm(Params params) {
        return this.internalConfirm(params);
    }

    @Override
    public DataRow submit(Params params) {
        return this.internalSubmit(params);
    }

    @Override
    public DataRow unSubmit(Params params) {
        return this.internalUnSubmit(params);
    }

    /**
     * Runs before each row write for the header and its sub-models. Only header rows are handled
     * here, so detail rows get no extra handling.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        // An identity comparison: sub-model events carry their own SubDataModel, so this is true
        // only for header rows.
        boolean isParent = event.getModel() == this;

        if (isParent && isInsert) {

            //自动生成单号
            String orgCode = DataRowUtils.getStringOrOld(row, "org_code");
            // The row's org and the numbering rule EAM_MN_CODE go to createCode, and its result
            // overwrites any eam_mn_code on the new row.
            DataRow params = DataRowImpl.create();
            params.setString("org_code", orgCode);
            params.setString("dn_rule_code", "EAM_MN_CODE");
            event.getCurrentRow().setString("eam_mn_code", bsService.createCode(params));
        }

        // A header can be edited or deleted only while it is still a draft; checkEamMnStatIsIng
        // requires state 0.
        boolean parentUpdateDelFlag = isParent && (isUpdate || isDelete);
        if (parentUpdateDelFlag) {
            this.checkEamMnStatIsIng(event);
        }

    }

    /**
     * Looks up the header by its old keys, so a change to org_code or eam_mn_code in the same edit
     * still checks the stored row, then requires eam_mn_stat 0. Editing a submitted header, at
     * state 1, fails here.
     */
    private void checkEamMnStatIsIng(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        DataRow params = DataRowImpl
                .create()
                .setObject("org_code", row.getObject("old_org_code"))
                .setObject("eam_mn_code", row.getObject("old_eam_mn_code"));
        this.checkHelper.checkStat(
                this.checkHelper.checkData("eam_mn_hd", params, 1L),
                "eam_mn_code", "eam_mn_stat",
                0);
    }

    /**
     * For model detail rows, validates the model code and quantity and copies the model's name and
     * type from the table chosen by the parent's eam_model_src. It then sets the completed and
     * uncompleted quantities.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // The shared import checks run first for every row, before the detail-specific lookups.
        checkVirtualImportRow(event);
        if (event.getModel() == this.getModel("eam_mn_md_dt")) {
            DataRow row = event.getCurrentRow();
            DataRow parentRow = event.getParentRow();

            // Both fields are read with the 3L flag set, giving the model code as a String and the
            // quantity as an Integer.
            String eamModelCode = this.checkHelper.checkDataRowAndGetValue(row, "eam_model_code", 3L, String.class);
            Integer auditQty = this.checkHelper.checkDataRowAndGetValue(row, "audit_qty", 3L, Integer.class);

            DataRow mdParams = DataRowImpl.create();
            mdParams.setString("org_code", row.getString("org_code"));
            // The source comes from the parent header row: 2 selects tool models, 3 spare models
            // and any other value device models. With the constructor's default of 2, the code is
            // looked up in bs_mtool_md by mmd_code and org.
            int eamModelSrc = parentRow.getInt("eam_model_src");
            if (eamModelSrc == 2) {
                mdParams.setString("mmd_code", eamModelCode);
                DataRow dataRow = this.checkHelper.checkData("bs_mtool_md", mdParams, 9L);
                row.setObject("mmd_name", dataRow.getObject("mmd_name"));
                row.setObject("mmd_type", dataRow.getObject("mmd_type"));
            } else if (eamModelSrc == 3) {
                mdParams.setString("smd_code", eamModelCode);
                DataRow dataRow = this.checkHelper.checkData("bs_spare_md", mdParams, 9L);
                row.setObject("smd_name", dataRow.getObject("smd_name"));
                row.setObject("smd_type", dataRow.getObject("smd_type"));
            } else {
                mdParams.setString("dmd_code", eamModelCode);
                // Device lookups pass the 521L flag set, unlike the 9L used for tools and spares.
                DataRow dataRow = this.checkHelper.checkData("bs_dev_md", mdParams, 521L);
                row.setObject("dmd_name", dataRow.getObject("dmd_name"));
                row.setObject("dmd_type", dataRow.getObject("dmd_type"));
            }
            // A new line starts with nothing completed, so all of audit_qty is uncompleted:
            // audit_qty 5 gives audit_cmp_qty 0 and audit_uncmp_qty 5. unSubmitRow later blocks
            // headers where any audit_cmp_qty is above zero.
            row.setObject("audit_cmp_qty", BigDecimal.ZERO);
            row.setObject("audit_uncmp_qty", auditQty);
        }
        // Marks as applied every row this hook receives, including rows that skip the block above.
        event.setApplied(true);
    }

    /**
     * Requires state 1 or 2 and moves the header to 3, stamping the current user and the server
     * time as closer.
     */
    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        this.checkHelper.checkStat(
                this.checkHelper.checkData("eam_mn_hd", dataRow, 1L),
                "eam_mn_code", "eam_mn_stat",
                new int[]{1, 2});
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("eam_mn_stat", 3);
        updateParams.setObject("close_user", this.requestHelper.getUser().getUserCode());
        updateParams.setObject("close_date", this.masterDaoHelper.getServerDateTime());

        // The old_ entries carry the values the row held before the change, the same prefix
        // checkEamMnStatIsIng reads, and include the keys that identify the header.
        updateParams.setObject("old_close_user", dataRow.getObject("close_user"));
        updateParams.setObject("old_eam_mn_stat", dataRow.getObject("eam_mn_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));

        // Writes the state change first, then logs it with the localized close-button label as
        // remark.
        this.masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        this.insertLog(dataRow, updateParams, this.messageHelper.get("common.ui.button.closedoc"));
    }

    /**
     * Steps a header back one state: 2 goes to 1 and clears the audit fields, and 1 goes to 0 and
     * clears the post fields. The stored row dataRowDb, not the caller's row, supplies the state
     * and the old values.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        DataRow dataRowDb = this.checkHelper.checkData("eam_mn_hd", dataRow, 1L);
        this.checkHelper.checkStat(dataRowDb, "eam_mn_code", "eam_mn_stat",
                new int[]{1, 2});

        // Blocks the step back once any model line has a completed quantity; a line with
        // audit_cmp_qty 2 raises eam.msg.0214 with the document code.
        String sql = "select 1 from eam_mn_md_dt where audit_cmp_qty  > 0 and org_code = :org_code and eam_mn_code = :eam_mn_code";
        Boolean hasData = this.masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isFalse(hasData, this.messageHelper.getAsFormat("eam.msg.0214", dataRow.getObject("eam_mn_code")));

        String reason = params.getString("reason");
        DataRow updateParams = null;

        // Both tests read dataRowDb, which this method does not change, so at most one branch runs
        // per call: a header at state 2 goes only to 1, not on to 0.
        if (dataRowDb.getInt("eam_mn_stat") == 1) {
            updateParams = new DataRowImpl();
            updateParams.setObject("eam_mn_stat", 0);
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");

            updateParams.setObject("old_eam_mn_stat", dataRowDb.getObject("eam_mn_stat"));
            updateParams.setObject("old_post_by", dataRowDb.getObject("post_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_eam_mn_code", dataRowDb.getObject("eam_mn_code"));

            this.masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        }

        if (dataRowDb.getInt("eam_mn_stat") == 2) {
            updateParams = new DataRowImpl();
            updateParams.setObject("eam_mn_stat", 1);
            updateParams.setNull("audit_by");
            updateParams.setNull("audit_date");

            updateParams.setObject("old_eam_mn_stat", dataRowDb.getObject("eam_mn_stat"));
            updateParams.setObject("old_audit_by", dataRowDb.getObject("audit_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_eam_mn_code", dataRowDb.getObject("eam_mn_code"));

            this.masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        }

        // updateParams holds the values of whichever branch ran. It is logged with the unsubmit
        // label before the reason is recorded.
        this.insertLog(dataRowDb, updateParams, this.messageHelper.get("common.ui.button.unsubmit"));
        // Each step back adds a log row keyed by the header's global_id, the key the
        // bs_unapply_log sub-model queries by, with its id taken from the unapplylog_inc sequence.
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc", this.masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        this.masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * Requires state 1 and moves the header to 2, recording the current user and the server time
     * as auditor.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        this.checkHelper.checkStat(
                this.checkHelper.checkData("eam_mn_hd", dataRow, 1L),
                "eam_mn_code", "eam_mn_stat",
                1);

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("eam_mn_stat", 2);
        updateParams.setObject("audit_by", this.requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", this.masterDaoHelper.getServerDateTime());

        // The prior audit_by and state go in with the keys, as in the other state changes.
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_eam_mn_stat", dataRow.getObject("eam_mn_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));

        this.masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        this.insertLog(dataRow, updateParams, this.messageHelper.get("common.ui.button.confirm"));
    }

    /**
     * Requires a draft (state 0) with at least one model detail line and moves it to 1, recording
     * the poster and the time.
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        this.checkHelper.checkStat(
                this.checkHelper.checkData("eam_mn_hd", dataRow, 1L),
                "eam_mn_code", "eam_mn_stat",
                0);

        // Only eam_mn_md_dt is counted, so a header with item lines but no model lines still fails
        // with eam.msg.0294.
        String sql = "select 1 from eam_mn_md_dt where eam_mn_md_dt.org_code = :org_code and eam_mn_md_dt.eam_mn_code = :eam_mn_code";
        Boolean flag = this.masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isTrue(flag, this.messageHelper.getAsFormat("eam.msg.0294", dataRow.getString("eam_mn_code")));

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("eam_mn_stat", 1);
        updateParams.setObject("post_by", this.requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date", this.masterDaoHelper.getServerDateTime());

        updateParams.setObject("old_eam_mn_stat", dataRow.getObject("eam_mn_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));

        this.masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        this.insertLog(dataRow, updateParams, this.messageHelper.get("common.ui.button.submit"));
    }

    /**
     * Writes one log entry per state change: log_type "m", the whole updateParams row as log_data,
     * and the document code from the given row as doc_code.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "eam_mn_code"));
        logParams.setString("remark", remark);
        this.masterDaoHelper.insertImsLog(logParams);
    }
}
