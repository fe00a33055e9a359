/*
 * Maintains PCB neck documents: a pcb_neck header with a pcb_neck_mtrl material list and a
 * read-only list of bs_unapply_log rows. The constructor wires the header query, default values,
 * validation rules and both child models. beforeUpdateRow guards saves: it generates header codes,
 * allows header edits and deletes only while pmn_audit_stat is 0, and rejects a material code
 * already on the same neck. submit, unSubmit, confirm and closeDoc move pmn_audit_stat through
 * 0→1→2→3, with unSubmit returning 1→0. Each step re-reads the stored row, checks its status,
 * updates it and writes an IMS log and a BS document log.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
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

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @code pcb/pcbNeck
 */
@DataModel("pcb/pcbNeck")
public class PcbNeckModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {

    /**
     * Injected service that issues new neck codes in beforeUpdateRow and stores the document event
     * logs built in insertBsDocLog.
     */
    @Autowired
    private BsService bsService;

    /**
     * Runs once per model instance, so every rule, default and child model set here applies to all
     * requests on it.
     */
    public PcbNeckModel() {
        setModelCode("pcb_neck");
        // Every join is a left join, so a header still lists when its org, MO, product, work
        // process or user rows are missing; the related name and code columns then come back null.
        setBaseSelectSql("select pcb_neck.*,\n"
                + "ims_org.org_name,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name,\n"
                + "vi_pcb_prod.prod_code,vi_pcb_prod.prod_name,vi_pcb_prod.prod_desc,bs_mo.bom_ver prod_ver,bs_mo_pcb.prod_layer ,\n"
                + "bs_wp.wp_name,pu.user_name post_name,au.user_name audit_name,cu.user_name close_name\n"
                + "from pcb_neck\n"
                + "left join ims_org on pcb_neck.org_code = ims_org.org_code\n"
                + "left join vi_created_name on pcb_neck.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on pcb_neck.updated_by=vi_updated_name.user_code\n"
                + "left join bs_mo on bs_mo.mo_code = pcb_neck.mo_code and bs_mo.org_code = pcb_neck.org_code \n"
                + "left join bs_mo_pcb on bs_mo_pcb.mo_code = pcb_neck.mo_code and bs_mo_pcb.org_code = pcb_neck.org_code\n"
                + "left join vi_pcb_prod on vi_pcb_prod.prod_code = bs_mo.prod_code and vi_pcb_prod.org_code = pcb_neck.org_code\n"
                + "left join bs_wp on bs_wp.wp_code = pcb_neck.wp_code and bs_wp.org_code = pcb_neck.org_code\n"
                + "left join ims_user pu on pu.user_code = pcb_neck.post_by\n"
                + "left join ims_user au on au.user_code = pcb_neck.audit_by \n"
                + "left join ims_user cu on cu.user_code = pcb_neck.close_by ");
        // New headers start with neck_type 1, which makes checkWpCodeAndMoCode require a matching
        // MO and work process, and with pmn_audit_stat 0, the only status that allows editing.
        setDefaultValueProvider(values -> {
            values.setInt("neck_type", 1);
            values.setInt("pmn_audit_stat", 0);
        });
        setAutoCodeColumns("neck_code");
        setUpdateWhereColumns("pmn_audit_stat", "mo_code", "pnl_qty", "pcs_qty", "set_qty", "neck_type", "wp_code");

        // The numeric argument is a flag set passed on to the rule unchanged.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));

        // Material lines are read only for the current header, through the :org_code and
        // :neck_code parameters. submitRow requires at least one such line.
        SubDataModel pcbNeckMtrlModel = new SubDataModel("pcb_neck_mtrl");
        pcbNeckMtrlModel.setBaseSelectSql("select pcb_neck_mtrl.*,\n" +
                "ims_org.org_name,vi_pcb_mtrl.mtrl_name,vi_pcb_mtrl.mtrl_desc,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from pcb_neck_mtrl\n" +
                "left join pcb_neck on pcb_neck.org_code = pcb_neck_mtrl.org_code and pcb_neck.neck_code = pcb_neck_mtrl.neck_code\n" +
                "left join ims_org on pcb_neck_mtrl.org_code = ims_org.org_code\n" +
                "left join vi_created_name on pcb_neck_mtrl.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_neck_mtrl.updated_by=vi_updated_name.user_code\n" +
                "left join vi_pcb_mtrl on vi_pcb_mtrl.mtrl_code=pcb_neck_mtrl.mtrl_code\n" +
                "where pcb_neck_mtrl.org_code = :org_code and pcb_neck_mtrl.neck_code = :neck_code\n");
        // Checks mtrl_code against vi_pcb_mtrl, scoped by org_code, with the combined flag set as
        // given.
        pcbNeckMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "vi_pcb_mtrl",
                CoreUtils.bitOr(1L, 8L), "org_code"));
        pcbNeckMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("need_qty", 512L));
        // seq is numbered automatically, starting from a base of 1.
        pcbNeckMtrlModel.setAutoIncColumnCode("seq");
        pcbNeckMtrlModel.setAutoIncBaseNum(1);
        add(pcbNeckMtrlModel);

        // Lists the unsubmit reasons for the header, matched on its global_id. insertBsUnapplyLog
        // writes these rows into unapply_global_id.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*, vcn.created_name,\n vun.updated_name \n" +
        " from bs_unapply_log\n left join vi_created_name vcn on vcn.user_code = bs_unapply_log.created_by \n" +
        " left join vi_updated_name vun on vun.user_code = bs_unapply_log.updated_by \n"+
        "where bs_unapply_log.unapply_global_id = :global_id");
        // Newest reasons first, since unapplylog_inc is drawn from a sequence when each row is
        // inserted.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    /**
     * Calls the parent first, then branches on which model raised the event: the header itself or
     * the material child. Other child models get no extra checks.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);

        String updateType = event.getUpdateType();
        boolean isInsert = "insert".equals(updateType);
        boolean isDelete = "delete".equals(updateType);
        boolean isUpdate = "update".equals(updateType);

        DataRow currentRow = event.getCurrentRow();
        // Child models are told apart by object identity against the registered instance, not by
        // table name.
        boolean pcbNeckMtrlEvent = event.getModel() == this.getModel("pcb_neck_mtrl");

        if (event.getModel() == this) {
            if (isInsert) {
                // The code is issued per organisation under the PCB_NECK_CODE rule and written
                // into the row before it is saved.
                DataRow params = new DataRowImpl();
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("dn_rule_code", "PCB_NECK_CODE");

                String neckCode = this.bsService.createCode(params);

                currentRow.setString("neck_code", neckCode);
                // The type-dependent MO and work-process check runs on insert and update but not
                // on delete.
                this.checkWpCodeAndMoCode(currentRow);
            } else if (isDelete || isUpdate) {
                // getObjectOrOld falls back to the old value, so the stored row is still found
                // when the request carries the key only as an old value.
                DataRow checkParams = DataRowImpl.create();
                checkParams.setObject("neck_code", DataRowUtils.getObjectOrOld(currentRow, "neck_code"));
                checkParams.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
                // A header may be edited or deleted only while its stored status is still 0. The
                // status is read from the saved row, not from the values sent in the request.
                DataRow storedNeck = checkHelper.checkData("pcb_neck", checkParams, 1L);
                this.checkHelper.checkStat(storedNeck, "neck_code", "pmn_audit_stat", 0);

                if(isUpdate) {
                    this.checkWpCodeAndMoCode(currentRow);
                }
            }
        } else if (pcbNeckMtrlEvent) {
            // Only inserts are checked for duplicates; changing mtrl_code on an existing line is
            // not checked here.
            if (isInsert) {
                DataRow checkParams = DataRowImpl.create();
                checkParams.setObject("neck_code", currentRow.getString("neck_code"));
                checkParams.setObject("org_code", currentRow.getString("org_code"));
                checkParams.setObject("mtrl_code", currentRow.getString("mtrl_code"));
                String sql = "select 1 from pcb_neck_mtrl where neck_code = :neck_code and org_code = :org_code and mtrl_code = :mtrl_code";
                // If the neck already has a line with this material, for example mtrl_code M1
                // added twice, the save stops with a localised "already exists" message naming the
                // column.
                if(this.masterDaoHelper.hasData(sql, checkParams)) {
                    String message = this.messageHelper.getAsFormat("common.record.multi.column.exists",
                            this.messageHelper.getColumnSpec("mtrl_code", this.requestHelper.getLocaleCode()));
                    throw new BusinessException(message);
                }
            }
        }
    }

    public DataRow closeDoc(Params params) {
        return internalCloseDoc(params);
    }

    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }


    /**
     * Runs for each selected header. The status is read from the stored row, so a header already
     * at 1 or beyond fails before anything is written.
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        DataRow pcbNeck = checkHelper.checkData("pcb_neck", dataRow, 1L);
        checkHelper.checkStat(pcbNeck, "neck_code", "pmn_audit_stat", 0);

        // Submission needs at least one material line for the same org and neck, or it fails with
        // the "detail not empty" message.
        String qryMtrl = "select 1 from pcb_neck_mtrl where org_code = :org_code and neck_code = :neck_code";
        BusinessAssertion.isTrue(this.masterDaoHelper.hasData(qryMtrl, dataRow),
                this.messageHelper.getAsFormat("common.detail.not.empty", this.messageHelper.get("bs.msg.0253")));

        DataRow updateParams = DataRowImpl.create();
        updateParams.setObject("pmn_audit_stat", 1);
        // requireNonNull throws if the request has no logged-in user, so submitting always needs a
        // user.
        updateParams.setObject("post_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());

        // The old_* entries carry the values read before the change. The updated row is identified
        // through old_org_code and old_neck_code, and the logs also use these old values.
        updateParams.setObject("old_pmn_audit_stat", dataRow.getObject("pmn_audit_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));

        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_neck_code", dataRow.getObject("neck_code"));
        masterDaoHelper.updateTable("pcb_neck", updateParams);

        // Both logs are written after the table update and receive the same updateParams, so they
        // record the new status next to the old values.
        this.insertImsLog(updateParams, messageHelper.get("common.ui.button.submit"));
        insertBsDocLog(updateParams, "EVT_BS00034");
    }

    /**
     * Reverses a submit: the stored status must be 1, and it goes back to 0 with post_by and
     * post_date cleared, so the header is editable again.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        DataRow pcbNeck = checkHelper.checkData("pcb_neck", dataRow, 1L);
        checkHelper.checkStat(pcbNeck, "neck_code", "pmn_audit_stat", 1);

        DataRow updateParams = DataRowImpl.create();
        updateParams.setObject("pmn_audit_stat", 0);
        updateParams.setNull("post_by", "post_date");

        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_neck_code", dataRow.getObject("neck_code"));
        updateParams.setObject("old_pmn_audit_stat", dataRow.getObject("pmn_audit_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        masterDaoHelper.updateTable("pcb_neck", updateParams);

        // The reason comes from the request's reason parameter and is stored against the header's
        // global_id, which makes it show in the bs_unapply_log child list.
        insertBsUnapplyLog(dataRow, params.getString("reason"));
        this.insertImsLog(updateParams, messageHelper.get("common.ui.button.unsubmit"));
        insertBsDocLog(updateParams, "EVT_BS00031");
    }

    /**
     * Audits a submitted header (status 1 → 2), recording the auditor and the server time instead
     * of the client clock.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        DataRow pcbNeck = checkHelper.checkData("pcb_neck", dataRow, 1L);
        checkHelper.checkStat(pcbNeck, "neck_code", "pmn_audit_stat", 1);

        DataRow updateParams = DataRowImpl.create();
        updateParams.setObject("pmn_audit_stat", 2);
        updateParams.setObject("audit_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());

        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_neck_code", dataRow.getObject("neck_code"));
        updateParams.setObject("old_pmn_audit_stat", dataRow.getObject("pmn_audit_stat"));
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        masterDaoHelper.updateTable("pcb_neck", updateParams);

        this.insertImsLog(updateParams, messageHelper.get("common.ui.button.audit"));
        insertBsDocLog(updateParams, "EVT_BS00035");
    }

    /**
     * Closes an audited header (status 2 → 3). After this, no transition in this model accepts the
     * row again.
     */
    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        DataRow pcbNeck = checkHelper.checkData("pcb_neck", dataRow, 1L);
        checkHelper.checkStat(pcbNeck, "neck_code", "pmn_audit_stat", 2);

        DataRow updateParams = DataRowImpl.create();
        updateParams.setObject("pmn_audit_stat", 3);
        updateParams.setObject("close_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());

        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_neck_code", dataRow.getObject("neck_code"));
        updateParams.setObject("old_pmn_audit_stat", dataRow.getObject("pmn_audit_stat"));
        updateParams.setObject("old_close_by", dataRow.getObject("close_by"));
        masterDaoHelper.updateTable("pcb_neck", updateParams);

        this.insertImsLog(updateParams, messageHelper.get("common.ui.button.close"));
        insertBsDocLog(updateParams, "EVT_BS00030");
    }

    /**
     * Writes an "m" type IMS log for the current menu. The whole update map goes in as log_data.
     */
    private void insertImsLog(DataRow updateParams, String remark) {
        DataRow logParams = DataRowImpl.create();
        logParams.setString("log_type", "m");
        logParams.setString("menu_code", requestHelper.getMenuCode());
        logParams.setObject("log_data", updateParams);
        // updateParams holds the neck code only as old_neck_code, so the doc_code is taken through
        // the old-value lookup.
        logParams.setString("doc_code", DataRowUtils.getStringOld(updateParams, "neck_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Builds a BS document log with a header body (org, event code, server time, user, doc code)
     * and a pcb_neck section holding every entry of updateParams.
     */
    private void insertBsDocLog(DataRow updateParams, String evtCode) {

        BsLogDto bsLogDto = new BsLogDto();
        // The OrOld lookups fall back to old_org_code and old_neck_code, which are the only forms
        // the callers set.
        bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("evt_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "neck_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        bsLogDto.add("pcb_neck").addAll(updateParams);
        this.bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * unapplylog_inc is taken from the database sequence of the same name, which keeps keys unique
     * and gives the child list its newest-first order.
     */
    private void insertBsUnapplyLog(DataRow dataRow,String reason) {
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * Reads each value with an old-value fallback, so on an update columns left unchanged still
     * take part in the check.
     */
    private void checkWpCodeAndMoCode(DataRow currentRow) {
        // Type 1 must match mo_code, org_code and wp_code together in vi_pcb_wp, so the work
        // process is checked against the chosen MO.
        if(DataRowUtils.getIntOrOld(currentRow, "neck_type") == 1) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("mo_code", DataRowUtils.getStringOrOld(currentRow, "mo_code"));
            checkParams.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            checkParams.setString("wp_code", DataRowUtils.getStringOrOld(currentRow, "wp_code"));
            checkHelper.checkData("vi_pcb_wp", checkParams, 262153L);
        } else if(DataRowUtils.getIntOrOld(currentRow, "neck_type") == 2) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("wp_code", DataRowUtils.getStringOrOld(currentRow, "wp_code"));
            checkParams.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
            checkHelper.checkData("vi_pcb_wp", checkParams, 9L);
        }
    }
}
