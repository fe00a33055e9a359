/*
 * Manages a header-and-detail request document: headers live in eam_au_mmd_hd filtered to
 * audit_type 2, model lines in eam_au_mmd_dt, tool lines in eam_au_mtool_dt and cancellation notes
 * in bs_unapply_log. The constructor wires the query SQL, defaults, verification rules and
 * sub-models. The status hooks move audit_stat along 0 to 1 on submit, 1 to 2 on confirm, one step
 * back on unsubmit and to 3 on close, and each writes a log entry through insertLog. Row hooks
 * assign the header code, allow edits only while the stored header is at status 0, and set
 * enable_eam_qc on model lines by matching mmd_type against the org parameter list bsp046. After a
 * header save, a check rejects two model lines that share the same mmd_code and store_code.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 工装领用申请
 */
@DataModel("eam/eamMtoolIssueReq")
public class EamMtoolIssueReqModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation,
        ConfirmOperation, CloseDocOperation {
    /**
     * Generates the header audit_code from a numbering rule in beforeUpdateRow.
     */
    @Autowired
    private BsService bsService;
    /**
     * Supplies the bsp046 org parameter values that mmd_type is matched against to set
     * enable_eam_qc.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    public EamMtoolIssueReqModel() {
        setModelCode("eam_au_mmd_hd");
        // The final where audit_type = 2 limits every header query to this document kind, and the
        // default provider sets audit_type to 2 so new headers stay visible through this model.
        // ims_user is joined twice under separate aliases to resolve both post_by and audit_by
        // names.
        setBaseSelectSql("select eam_au_mmd_hd.*,\n" + //
                "ims_org.org_name,\n" + //
                "ims_user.user_name AS post_name,\n" + //
                "ims_user2.user_name AS audit_name,\n" + //
                "vi_created_name.created_name,\n" + //
                "vi_updated_name.updated_name\n" + //
                "from eam_au_mmd_hd\n" + //
                "left join ims_org on eam_au_mmd_hd.org_code = ims_org.org_code\n" + //
                "left join vi_created_name on eam_au_mmd_hd.created_by=vi_created_name.user_code\n" + //
                "left join vi_updated_name on eam_au_mmd_hd.updated_by=vi_updated_name.user_code\n" + //
                "left join ims_user on ims_user.user_code = eam_au_mmd_hd.post_by \n" + //
                "left join ims_user ims_user2 on ims_user2.user_code = eam_au_mmd_hd.audit_by \n" + //
                "where audit_type = 2\n");
        // New headers start at audit_stat 0, the only status in which edits, deletes and submit
        // pass their status checks.
        setDefaultValueProvider((values) -> {
            values.setInt("audit_stat", 0);
            values.setInt("audit_type", 2);
            values.setInt("audit_src_type", 1);// 一般领用
        });
        // org_code is verified against ims_org, with the check flags passed through unchanged.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        setAutoCodeColumns("audit_code");
        setUpdateWhereColumns("audit_stat");

        // 模具明细
        SubDataModel dtModel = new SubDataModel("eam_au_mmd_dt");
        // no_cmp_qty is computed in SQL rather than stored: with qty 10 and cmp_qty 4 it reads 6.
        // Model and store lookups join on both code and org_code, so the same code in another org
        // is never matched.
        dtModel.setBaseSelectSql("select eam_au_mmd_dt.*,\n" + //
                "ims_org.org_name,\n" + //
                "bs_store.store_name,\n" + //
                "bs_mtool_md.mmd_name,\n" + //
                "bs_mtool_md.mmd_type,\n" + //
                "eam_au_mmd_dt.qty - eam_au_mmd_dt.cmp_qty AS no_cmp_qty,\n" + //
                "vi_created_name.created_name,\n" + //
                "vi_updated_name.updated_name\n" + //
                "from eam_au_mmd_dt\n" + //
                "left join ims_org on eam_au_mmd_dt.org_code = ims_org.org_code\n" + //
                "left join bs_mtool_md on eam_au_mmd_dt.mmd_code=bs_mtool_md.mmd_code and eam_au_mmd_dt.org_code=bs_mtool_md.org_code\n" + //
                "left join bs_store on eam_au_mmd_dt.store_code=bs_store.store_code and eam_au_mmd_dt.org_code=bs_store.org_code\n" + //
                "left join vi_created_name on eam_au_mmd_dt.created_by=vi_created_name.user_code\n" + //
                "left join vi_updated_name on eam_au_mmd_dt.updated_by=vi_updated_name.user_code\n" + //
                "where eam_au_mmd_dt.org_code = :org_code and eam_au_mmd_dt.audit_code = :audit_code ");
        // Defaults for new model lines turn QC, receiving and returning off. beforeUpdateRow then
        // resets enable_eam_qc on insert, and import sets the receive and return flags from the
        // model master.
        dtModel.setDefaultValueProvider((values) -> {
            values.setString("enable_eam_qc", "n");
            values.setInt("smqc_stat", 1);// 无需检验
            values.setString("enable_eam_rcv", "n");
            values.setInt("eam_rcv_stat", 0);// 待入库
            values.setString("enable_eam_rtn", "n");
            values.setInt("eam_rtn_stat", 0);// 待退库
        });
        // mmd_code must exist in bs_mtool_md, with mmd_name and mmd_type named as related columns.
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("mmd_code", "bs_mtool_md", CoreUtils.bitOr(9L),
                new String[] { "mmd_name", "mmd_type" }));
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(66569L),
                new String[] { "store_name" }));
        // Limits qty to the range from zero to DbConstants.INT_MAX_VALUE.
        dtModel.addVerificationRule(new UpdateNumberVerificationRule("qty", 98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        // Line numbers in seq count up from base 1, and seq is the key queryMtoolDtByMmdDt uses to
        // fetch one line's tool rows.
        dtModel.setAutoIncColumnCode("seq");
        dtModel.setAutoIncBaseNum(1);
        add(dtModel);

        // 工装明细
        SubDataModel spareDtModel = new SubDataModel("eam_au_mtool_dt");
        // The tool-line sub-model has no custom SQL here. Its rows are read by
        // queryMtoolDtByMmdDt, and any such row blocks unSubmitRow.
        add(spareDtModel);

        // 取消日志
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        // Log rows link to the header through global_id, which unSubmitRow copies into
        // unapply_global_id. The descending sort shows the newest cancellation first.
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    @Override
    public DataRow closeDoc(Params params) {
        // Delegates to the inherited close operation. This document's status change is in
        // closeDocRow.
        return internalCloseDoc(params);
    }

    @Override
    public DataRow confirm(Params params) {
        // Delegates to the inherited confirm operation. This document's status change is in
        // confirmRow.
        return internalConfirm(params);
    }

    @Override
    public DataRow submit(Params params) {
        // Delegates to the inherited submit operation. This document's checks and status change
        // are in submitRow.
        return internalSubmit(params);
    }

    @Override
    public DataRow unSubmit(Params params) {
        // Delegates to the inherited unsubmit operation. This document's rollback and cancellation
        // log are in unSubmitRow.
        return internalUnSubmit(params);
    }

    /**
     * POST endpoint that lists the tool rows under one model line, identified by org_code,
     * audit_code and seq.
     */
    @ResponseBody
    @PostMapping("/queryMtoolDtByMmdDt")
    public DataRow queryMtoolDtByMmdDt(@RequestBody Params params) {
        // All three keys are checked with the same flag before the query runs.
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "audit_code", 3L);
        checkHelper.checkParams(params, "seq", 3L);
        String sql = "select eam_au_mtool_dt.*,\n" + //
                "ims_org.org_name,\n" + //
                "bs_store.store_name,\n" + //
                "bs_mtool_md.mmd_name,\n" + //
                "bs_mtool.mtool_name,\n" + //
                "vi_created_name.created_name,\n" + //
                "vi_updated_name.updated_name\n" + //
                "from eam_au_mtool_dt\n" + //
                "left join ims_org on eam_au_mtool_dt.org_code = ims_org.org_code\n" + //
                "left join bs_mtool_md on eam_au_mtool_dt.mmd_code = bs_mtool_md.mmd_code and eam_au_mtool_dt.org_code = bs_mtool_md.org_code\n" + //
                "left join bs_mtool on eam_au_mtool_dt.mtool_code = bs_mtool.mtool_code and eam_au_mtool_dt.org_code = bs_mtool.org_code\n" + //
                "left join bs_store on eam_au_mtool_dt.store_code=bs_store.store_code and eam_au_mtool_dt.org_code = bs_store.org_code\n" + //
                "left join vi_created_name on eam_au_mtool_dt.created_by=vi_created_name.user_code\n" + //
                "left join vi_updated_name on eam_au_mtool_dt.updated_by=vi_updated_name.user_code\n" + //
                "where eam_au_mtool_dt.org_code = :org_code and eam_au_mtool_dt.audit_code = :audit_code and eam_au_mtool_dt.seq = :seq";
        // An empty table is still returned under "data" when the line has no tool rows.
        DataTable dataTable = masterDaoHelper.select(sql, params);

        DataRow result = DataRowImpl.create();
        result.setObject("data", dataTable);
        return result;
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        boolean isParent = event.getModel() == this;
        boolean isDt = event.getModel() == getModel("eam_au_mmd_dt");
        if (isParent) {
            if (isInsert) {
                // The code comes from rule EAM_AUDIT_CODE scoped to the row's org and overwrites
                // any audit_code the client sent.
                DataRow params = new DataRowImpl();
                params.setString("dn_rule_code", "EAM_AUDIT_CODE");
                params.setString("org_code", row.getString("org_code"));
                row.setString("audit_code", bsService.createCode(params));
            }
            if (isUpdate) {
                // Update and delete both require the stored header at status 0. The stored row is
                // looked up by its old_ keys, so a key change in the same save is checked against
                // the existing record.
                checkAuditStatIsIng(event);
            }
            if (isDelete) {
                checkAuditStatIsIng(event);
            }
        }
        if (isDt) {
            if (isInsert) {
                // On insert the model master row is read in the line's own org. enable_eam_qc
                // becomes y only when bsp046 contains its mmd_type.
                DataRow checkParams = DataRowImpl.create();
                checkParams.setLong("check_type", 9L);
                checkParams.setString("model_code", "bs_mtool_md");
                checkParams.setString("org_code", row.getString("org_code"));
                checkParams.setString("mmd_code", row.getString("mmd_code"));
                DataRow mmdRow = checkHelper.checkData(checkParams);
                boolean contains = bsOrgPrmService.contain(row.getString("org_code"), "bsp046",mmdRow.getInt("mmd_type"));
                if(contains){
                    row.setString("enable_eam_qc", "y");
                }else{
                    row.setString("enable_eam_qc", "n");
                }
            }
            // Runs only when mmd_code appears in the changes. It uses old_org_code because an
            // update row may not carry org_code. The list is compared as strings, so mmd_type 3
            // matches the entry "3".
            if (isUpdate && row.existsAndNotEmpty("mmd_code")) {
                DataRow checkParams = DataRowImpl.create();
                checkParams.setLong("check_type", 9L);
                checkParams.setString("model_code", "bs_mtool_md");
                checkParams.setString("org_code", row.getString("old_org_code"));
                checkParams.setString("mmd_code", row.getString("mmd_code"));
                DataRow mmdRow = checkHelper.checkData(checkParams);
                boolean contains = bsOrgPrmService.getList(row.getString("old_org_code"),"bsp046",false).contains(String.valueOf(mmdRow.getInt("mmd_type")));
                if(contains){
                    row.setString("enable_eam_qc", "y");
                }else{
                    row.setString("enable_eam_qc", "n");
                }
            }
        }
    }

    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isParent = event.getModel() == this;
        if (isParent) {
            if (isInsert) {
                checkDtMtoolAndStoreHaveRepeat(row);
            }
            if (isUpdate) {
                checkDtMtoolAndStoreHaveRepeat(row);
            }
        }
    }

    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        // Submit requires the stored status 0, so a header that is already submitted is rejected.
        checkHelper.checkStat(checkHelper.checkData("eam_au_mmd_hd", dataRow, 1L), "audit_code", "audit_stat", 0);

        String sql = "select 1 from eam_au_mmd_dt where org_code=:org_code and audit_code=:audit_code";
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);
        // A header with no model lines cannot be submitted and fails with message eam.msg.0032.
        BusinessAssertion.isTrue(flag, messageHelper.get("eam.msg.0032"));

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 1);
        updateParams.setObject("post_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        // The old_ values carry the row's current key and status alongside the new values in the
        // update map.
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("eam_au_mmd_hd", updateParams);

        // 记录日志
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // Confirm accepts only status 1 and moves it to 2, stamping the current user and the
        // server time.
        checkHelper.checkStat(checkHelper.checkData("eam_au_mmd_hd", dataRow, 1L), "audit_code", "audit_stat", 1);
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("eam_au_mmd_hd", updateParams);

        // 记录日志
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
    }

    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        DataRow dataRowDb = checkHelper.checkData("eam_au_mmd_hd", dataRow, 1L);
        checkHelper.checkStat(dataRowDb, "audit_code", "audit_stat", 1, 2);

        // The reason may be absent; it is stored as unapply_info as given.
        String reason = params.getString("reason");

        String sql = "select 1 from eam_au_mtool_dt where org_code=:org_code and audit_code=:audit_code";
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);
        // Once any tool row exists for the document, unsubmit fails with eam.msg.0162, formatted
        // with the audit_code.
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0162", dataRow.getString("audit_code")));

        DataRow updateParams = null;
        if (dataRowDb.getInt("audit_stat") == 1) {
            updateParams = new DataRowImpl();
            updateParams.setObject("audit_stat", 0);
            // Going back to status 0 clears post_by and post_date so a later submit stamps them
            // afresh.
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");
            updateParams.setObject("old_audit_stat", dataRowDb.getObject("audit_stat"));
            updateParams.setObject("old_post_by", dataRowDb.getObject("post_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_audit_code", dataRowDb.getObject("audit_code"));
            masterDaoHelper.updateTable("eam_au_mmd_hd", updateParams);
        }
        if (dataRowDb.getInt("audit_stat") == 2) {
            updateParams = new DataRowImpl();
            updateParams.setObject("audit_stat", 1);
            // Going back to status 1 clears only the confirm stamp; the submit stamp stays in
            // place.
            updateParams.setNull("audit_by");
            updateParams.setNull("audit_date");
            updateParams.setObject("old_audit_stat", dataRowDb.getObject("audit_stat"));
            updateParams.setObject("old_audit_by", dataRowDb.getObject("audit_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_audit_code", dataRowDb.getObject("audit_code"));
            masterDaoHelper.updateTable("eam_au_mmd_hd", updateParams);
        }

        // 记录日志
        insertLog(dataRowDb, updateParams, messageHelper.get("common.ui.button.unsubmit"));

        // 新增到取消日志
        DataRow insertUnapplyLog = DataRowImpl.create();
        // Each cancellation gets a new sequence value and links to the header through its
        // global_id.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        // Close is accepted from status 1 or 2 and sets status 3. Unlike unsubmit, it does not
        // look for tool rows.
        checkHelper.checkStat(checkHelper.checkData("eam_au_mmd_hd", dataRow, 1L), "audit_code", "audit_stat", 1, 2);
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 3);
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("eam_au_mmd_hd", updateParams);

        // 记录日志
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.closedoc"));
    }

    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        checkVirtualImportRow(event);

        if (event.getModel() == getModel("eam_au_mmd_dt")) {
            DataRow row = event.getCurrentRow();
            // Imported model lines must have mmd_code and store_code, and the store is verified
            // against bs_store before the model lookup.
            checkHelper.checkDataRow(row, "mmd_code", 3L);
            checkHelper.checkDataRow(row, "store_code", 3L);
            checkHelper.checkData("bs_store", row, 332809L);

            DataRow checkParams = DataRowImpl.create();
            checkParams.setLong("check_type", 9L);
            checkParams.setString("model_code", "bs_mtool_md");
            checkParams.setString("org_code", row.getString("org_code"));
            checkParams.setString("mmd_code", row.getString("mmd_code"));
            DataRow mmdRow = checkHelper.checkData(checkParams);
            // Receiving and returning both follow the model's is_mtool_rcvtn flag.
            String isMtoolRcvtn = mmdRow.getString("is_mtool_rcvtn");
            row.setString("enable_eam_rcv", isMtoolRcvtn);
            row.setString("enable_eam_rtn", isMtoolRcvtn);

            int mmdType = mmdRow.getInt("mmd_type");
            boolean contains = bsOrgPrmService.getList(row.getString("org_code"), "bsp046", false).contains(String.valueOf(mmdType));
            // The QC flag is only switched on here; when bsp046 lacks the mmd_type, enable_eam_qc
            // keeps whatever value the row already had.
            if (contains) {
                row.setString("enable_eam_qc", "y");
            }

            // Nothing has been completed on an imported line, so no_cmp_qty starts equal to qty.
            row.setObject("no_cmp_qty", row.getObject("qty"));
        }
        
        // Marks the import row as handled.
        event.setApplied(true);
    }

    /**
     * Reads the header keys from the new value or, if absent, the old one, so both inserts and
     * updates can be checked. The query groups the model lines by mmd_code and store_code. If two
     * lines share model M1 and store S1, the group counts 2, and the first such pair is reported
     * in the exception.
     */
    private void checkDtMtoolAndStoreHaveRepeat(DataRow row) {
        DataRow params = DataRowImpl.create();
        params.setObject("org_code", DataRowUtils.getObjectOrOld(row, "org_code"));
        params.setObject("audit_code", DataRowUtils.getObjectOrOld(row, "audit_code"));
        String sql = "select mmd_code,store_code from eam_au_mmd_dt where org_code = :org_code and audit_code = :audit_code group by mmd_code,store_code having count(*) > 1";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        if (!dataTable.isEmpty()) {
            throw new BusinessException(checkHelper.getColumnExistsMsg(dataTable.get(0), "mmd_code", "store_code"));
        }
    }

    /**
     * Finds the stored header by its old_ keys and requires status 0, guarding both updates and
     * deletes.
     */
    private void checkAuditStatIsIng(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        DataRow params = DataRowImpl.create().setObject("org_code", row.getObject("old_org_code")).setObject("audit_code", row.getObject("old_audit_code"));
        checkHelper.checkStat(checkHelper.checkData("eam_au_mmd_hd", params, 1L), "audit_code", "audit_stat", 0);
    }

    /**
     * Writes a log row of type "m" keyed by audit_code. Its remark is the localized label of the
     * action, and its data is the update map.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "audit_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }
}
