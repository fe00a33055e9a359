/*
 * Backs mes_wp_out documents with a master data model. The constructor sets up the header query,
 * default values, relation and quantity rules, and the child models for detail lines, receipts,
 * returned lot rows, unapply logs and attachments. The per-row hooks submitRow, confirmRow and
 * unSubmitRow move out_audit_stat from 0 to 1 to 2, or back by one step, and each writes an ims
 * log and a bs document log. beforeUpdateRow runs on saves: it assigns codes, caps wp_out_qty
 * through getMaxWpOutQty, keeps the mes_wp_out_mas row in step with phase_type 5, and blocks edits
 * once status leaves 0. The POST endpoint mesWpOutCustomCheck dispatches on check_type to query,
 * check and save helpers. These helpers share checkOutAuditStat and the SQL quantity helpers.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.MasCommonService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanSubmitService;
import com.renvevex.ims.common.service.mes.wpoutmanage.MesWpOutCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsQueueCommonService;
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
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "mes/mesWpOut", supportAtt = true)
public class MesWpOutModel extends MasterDataModel implements SubmitOperation, ConfirmOperation, UnSubmitOperation {

    /**
     * Check flags for parameter checks through checkHelper (checkDataRow, checkParams,
     * checkParamsAndGetValue); the value is passed on and not read here.
     */
    private static final Long DEFAULT_PARAMS_CHECK_TYPE = 3L;
    /**
     * Check flags for checkData lookups of stored rows and for most relation rules; the sup_code
     * rule ORs 0x800L into it.
     */
    private static final Long DEFAULT_MODEL_CHECK_TYPE = 9L;

    /**
     * Generates wp_out_code on insert and writes the bs document log in insertBsDocLog.
     */
    @Autowired
    private BsService bsService;

    /**
     * Supplies getMaxPqty, the base figure that getMaxWpOutQty and checkJobQty start from.
     */
    @Autowired
    private MesLbScanSubmitService mesLbScanSubmitService;

    /**
     * Validates the charge lot for phase types 1 and 2 in checkOutBackCharge.
     */
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    @Autowired
    private MesWpOutCommonService mesWpOutCommonService;

    /**
     * Validates the charge lot for phase type 5 in checkOutBackCharge.
     */
    @Autowired
    private MasCommonService masCommonService;

    /**
     * Queues the stock transaction written at the end of saveOutBackCharge.
     */
    @Autowired
    private WmsQueueCommonService queueCommonService;

    /**
     * Reads the phase parameter masp0004 when the caller does not pass it.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Registers the model under code mes_wp_out and builds the whole model tree once, so every
     * request reuses the same SQL, rules and child models.
     */
    public MesWpOutModel() {
        super();
        setModelCode("mes_wp_out");
        // All joins are left joins, so a header whose supplier, order, work centre or users are
        // missing still comes back, with nulls in those columns. out_lack_qty is coalesced to 0
        // because the mes_wp_out_mas row exists only while phase_type is 5 (see beforeUpdateRow).
        setBaseSelectSql(
                "select mes_wp_out.* \n" +
                        ",mes_wp_out_mas.wc_code,mes_wp_out_mas.mo_job_dt_code \n" +
                        ",coalesce(mes_wp_out_mas.out_lack_qty,0) out_lack_qty \n" +
                        ",bs_sup.sup_name \n" +
                        ",bs_mo.prod_code,bs_mtrl.mtrl_name prod_name,bs_mo.phase_code \n" +
                        ",bs_phase.phase_type \n" +
                        ",bs_wp.wp_name,bs_wc.wc_name \n" +
                        ",ims_org.org_name,ims_dept.dept_name \n" +
                        ",post_user.user_name post_name \n" +
                        ",audit_user.user_name audit_name \n" +
                        ",close_user.user_name close_name \n" +
                        ",vi_created_name.created_name \n" +
                        ",vi_updated_name.updated_name \n" +
                        "from mes_wp_out \n" +
                        "left join bs_sup on mes_wp_out.sup_code = bs_sup.sup_code \n" +
                        "left join bs_wp on mes_wp_out.wp_code = bs_wp.wp_code and bs_wp.org_code = mes_wp_out.org_code \n" +
                        "left join bs_mo on mes_wp_out.mo_code = bs_mo.mo_code and bs_mo.org_code = mes_wp_out.org_code \n" +
                        "left join bs_phase on bs_phase.phase_code = bs_mo.phase_code and bs_mo.org_code = bs_phase.org_code \n" +
                        "left join mes_wp_out_mas on mes_wp_out.wp_out_code = mes_wp_out_mas.wp_out_code and mes_wp_out.org_code = mes_wp_out_mas.org_code \n" +
                        "left join bs_mtrl on bs_mo.org_code =bs_mtrl.org_code and bs_mo.prod_code =bs_mtrl.mtrl_code \n" +
                        "left join bs_wc on mes_wp_out_mas.wc_code = bs_wc.wc_code and bs_wc.org_code = mes_wp_out_mas.org_code \n" +
                        "left join ims_org on mes_wp_out.org_code = ims_org.org_code\n" +
                        "left join ims_dept on mes_wp_out.dept_code = ims_dept.dept_code  and ims_dept.org_code = mes_wp_out.org_code \n" +
                        "left join ims_user post_user on mes_wp_out.post_by=post_user.user_code \n" +
                        "left join ims_user audit_user on mes_wp_out.audit_by=audit_user.user_code \n" +
                        "left join ims_user close_user on mes_wp_out.close_by=close_user.user_code \n" +
                        "left join vi_created_name on mes_wp_out.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on mes_wp_out.updated_by=vi_updated_name.user_code\n"
        );
        // mes_wp_out_mas shares the header's org_code and wp_out_code; beforeUpdateRow also
        // inserts or deletes it explicitly, depending on phase_type.
        setParallelTables("mes_wp_out_mas");
        // On insert, beforeUpdateRow overwrites wp_out_code with a value from bsService.createCode
        // using rule MAS_WP_OUT_CODE.
        setAutoCodeColumns("wp_out_code");
        setUpdateWhereColumns("mo_code", "wp_code", "wp_out_type", "wp_out_qty", "phase_type");
        // New headers start at out_audit_stat 0, the only status submitRow accepts. They also get
        // wp_out_type 1, which makes getMaxWpOutQty apply the full remaining-quantity formula
        // instead of the split-lot cap.
        setDefaultValueProvider(values -> {
            values.setInt("wp_out_type", 1);
            values.setInt("out_status", 0);
            values.setInt("wp_out_stat", 0);
            values.setInt("out_audit_stat", 0);
            values.setInt("wp_out_source", 1);
        });
        /** 校验规则 */
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(DEFAULT_MODEL_CHECK_TYPE)));
        // Same relation check as the other reference columns, with the extra 0x800L flag ORed in
        // for sup_code only.
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(DEFAULT_MODEL_CHECK_TYPE | 0x800L)));
        addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(DEFAULT_MODEL_CHECK_TYPE)));
        // Extra parameters for the mo_code rule: mo_stat value 4 is passed under the
        // _stat_values_not_ key, and phase_type is named as an extra column for the rule.
        DataRow checkMoParams = DataRowImpl.create();
        checkMoParams.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
        addVerificationRule(new UpdateRelationVerificationRule(
                "mo_code", "bs_mo", CoreUtils.bitOr(576460752303429697L), new String[]{"phase_type"}, checkMoParams)
        );
        // wp_code is checked against bs_mo_tpwp_mes, not against the plain process table.
        addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_mo_tpwp_mes",
                CoreUtils.bitOr(503323649L)));
        addVerificationRule(new UpdateRelationVerificationRule("wc_code", "bs_wc", CoreUtils.bitOr(DEFAULT_MODEL_CHECK_TYPE)));
        // Static range for wp_out_qty, from zero to QTY_MAX_VALUE; the tighter per-order limit
        // comes from getMaxWpOutQty in beforeUpdateRow.
        addVerificationRule(new UpdateNumberVerificationRule("wp_out_qty",
                65537L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        // Detail lines are bound to the header through the :org_code and :wp_out_code parameters;
        // out_lack_qty comes from the parallel mes_wp_out_dt_mas row and stays null when that row
        // is absent.
        SubDataModel mesWpOutDtModel = new SubDataModel("mes_wp_out_dt");
        mesWpOutDtModel.setBaseSelectSql(
                "select mes_wp_out_dt.* \n" +
                        ",mes_wp_out_dt_mas.out_lack_qty \n" +
                        ",ims_org.org_name \n" +
                        ",vi_created_name.created_name,vi_updated_name.updated_name \n" +
                        "from mes_wp_out_dt \n" +
                        "left join ims_org on mes_wp_out_dt.org_code = ims_org.org_code \n" +
                        "left join mes_wp_out_dt_mas on mes_wp_out_dt_mas.wp_out_dt_id = mes_wp_out_dt.wp_out_dt_id \n" +
                        "left join vi_created_name on mes_wp_out_dt.created_by=vi_created_name.user_code \n" +
                        "left join vi_updated_name on mes_wp_out_dt.updated_by=vi_updated_name.user_code \n" +
                        "where mes_wp_out_dt.org_code=:org_code and mes_wp_out_dt.wp_out_code=:wp_out_code \n");
        mesWpOutDtModel.setParallelTables("mes_wp_out_dt_mas");
        add(mesWpOutDtModel);
        // Receipt lines; heat, inspection and shortage quantities live in the parallel
        // mes_wp_out_rcv_mas table, joined as m.
        SubDataModel mesWpOutRcvDtModel = new SubDataModel("mes_wp_out_rcv");
        mesWpOutRcvDtModel.setBaseSelectSql(
                "select mes_wp_out_rcv.* \n" +
                        ",m.heat_code,m.iw_qty,m.pw_qty,m.qc_qty,m.out_lack_qty \n" +
                        ",ims_org.org_name \n" +
                        ",vi_created_name.created_name,vi_updated_name.updated_name \n" +
                        "from mes_wp_out_rcv \n" +
                        "left join ims_org on mes_wp_out_rcv.org_code = ims_org.org_code \n" +
                        "left join mes_wp_out_rcv_mas m on m.out_rcv_id = mes_wp_out_rcv.out_rcv_id \n" +
                        "left join vi_created_name on mes_wp_out_rcv.created_by=vi_created_name.user_code \n" +
                        "left join vi_updated_name on mes_wp_out_rcv.updated_by=vi_updated_name.user_code \n" +
                        "where mes_wp_out_rcv.org_code=:org_code and mes_wp_out_rcv.wp_out_code=:wp_out_code \n");
        mesWpOutRcvDtModel.setParallelTables("mes_wp_out_rcv_mas");
        add(mesWpOutRcvDtModel);
        // Returned lot rows; saveOutBackCharge inserts into this table with wpout_lb_type 1.
        SubDataModel mesWpOutRtsLbModel = new SubDataModel("mes_wp_out_rts_lb");
        mesWpOutRtsLbModel.setBaseSelectSql(
                "select mes_wp_out_rts_lb.* \n" +
                        ",ims_org.org_name \n" +
                        ",vi_created_name.created_name,vi_updated_name.updated_name \n" +
                        "from mes_wp_out_rts_lb \n" +
                        "left join ims_org on mes_wp_out_rts_lb.org_code = ims_org.org_code \n" +
                        "left join vi_created_name on mes_wp_out_rts_lb.created_by=vi_created_name.user_code \n" +
                        "left join vi_updated_name on mes_wp_out_rts_lb.updated_by=vi_updated_name.user_code \n" +
                        "where mes_wp_out_rts_lb.org_code=:org_code and mes_wp_out_rts_lb.wp_out_code=:wp_out_code \n");
        add(mesWpOutRtsLbModel);
        // Unapply history for this document, matched on the header's global_id and listed newest
        // first by the descending sequence column; unSubmitRow adds one row per undo.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*, \n" +
                "vi_updated_name.updated_name \n" +
                "from bs_unapply_log \n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code \n" +
                "where bs_unapply_log.unapply_global_id =:global_id \n"
        );
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
        // Attachment child; beforeUpdateRow leaves its events unmarked so attachment saves are
        // handled differently from the other child models.
        add(new ImsAttsDataModel());
    }

    /**
     * 提交
     * @param params params
     * @return result data
     */
    @Override
    public DataRow submit(Params params) {
        // Delegates to the base class's submit flow; the per-row work for this model is in
        // submitRow.
        return internalSubmit(params);
    }

    /**
     * 确认
     *
     * @param params
     * @return result data
     */
    @Override
    public DataRow confirm(Params params) {
        // Delegates to the base class's confirm flow; the per-row work is in confirmRow.
        return internalConfirm(params);
    }

    /**
     * 撤消单据
     *
     * @param params params
     * @return result data
     */
    @Override
    public DataRow unSubmit(Params params) {
        // Delegates to the base class's undo flow; the per-row work is in unSubmitRow.
        return internalUnSubmit(params);
    }


    /**
     * One POST entry point for several document actions, selected by check_type. Case 3 is
     * followed by case 4, and case 5 by case 6; in each pair the first is a check step and the
     * second a save step.
     */
    @ResponseBody
    @RequestMapping(value = "/mesWpOutCustomCheck", method = RequestMethod.POST)
    public DataRow mesWpOutCustomCheck(@RequestBody final Params params) {
        // Reads check_type as an Integer, validated with the shared parameter check flags.
        int checkType = checkHelper.checkParamsAndGetValue(params, "check_type", DEFAULT_PARAMS_CHECK_TYPE, Integer.class);
        switch (checkType) {
            case 1://检验信息
                return getInspectData(params);
            case 2://委外送检
                return sendInspectData(params);
            case 3://委外出库校验
                return checkContOutCrt(params);
            case 4://保存委外出库后续操作
                return saveContOutCrt(params);
            case 5://委外退料冲销校验
                return checkOutBackCharge(params);
            case 6://保存委外退料冲销后续操作
                return saveOutBackCharge(params);
            default:
                // Any check_type outside 1 to 6 fails with a message that includes the rejected
                // value.
                throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type", checkType));
        }
    }

    /**
     * Moves a header from 0 to 1. The status is re-read from the database, so a stale client row
     * cannot skip the check.
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        DataRow outRow = checkOutAuditStat(dataRow, new int[]{0});
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("out_audit_stat", 1);
        // post_by is null when there is no logged-in user; post_date uses database server time,
        // not the application clock.
        updateParams.setObject("post_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        // Copies the stored values into old_ columns, which identify the row for updateTable and
        // record the previous state in both logs.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, outRow, "out_audit_stat", "post_by", "org_code", "wp_out_code");
        masterDaoHelper.updateTable("mes_wp_out", updateParams);
        insertImsLog(updateParams, "");
        insertBsDocLog(updateParams, "EVT_BS00034");
    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // Moves a header from 1 to 2, stamping audit_by and audit_date the same way submitRow
        // stamps the post fields.
        DataRow outRow = checkOutAuditStat(dataRow, new int[]{1});
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("out_audit_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, outRow, "out_audit_stat", "audit_by", "org_code", "wp_out_code");
        masterDaoHelper.updateTable("mes_wp_out", updateParams);
        insertImsLog(updateParams, "");
        insertBsDocLog(updateParams, "EVT_BS00035");
    }

    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        // Undo accepts status 1 or 2 but also needs out_status 0, so a document that has moved on
        // in shipping cannot be undone.
        DataRow outRow = checkOutAuditStat(dataRow, new int[]{1, 2});
        checkHelper.checkStat(outRow, "wp_out_code", "out_status", 0);
        // With flag 0L the mas row may be absent, hence the null check; a mas row linked to a job
        // detail (mo_job_dt_code) blocks the undo.
        DataRow masWpOutRow = checkHelper.checkData("mes_wp_out_mas", dataRow, 0L);
        if (masWpOutRow != null && masWpOutRow.existsAndNotEmpty("mo_job_dt_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0235", dataRow.getString("wp_out_code")));
        }
        // The step back is chosen from the incoming row's out_audit_stat. For example, 1 clears
        // the post fields and returns to 0, while 2 clears the audit fields and returns to 1.
        int outAuditStat = dataRow.getInt("out_audit_stat");
        DataRow updateParams = new DataRowImpl();
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, dataRow, "out_audit_stat", "org_code", "wp_out_code");
        if (1 == outAuditStat) {
            updateParams.setNull("post_by", "post_date");
            updateParams.setObject("out_audit_stat", 0);
            // The previous user goes into old_post_by / old_audit_by so the logs keep who is being
            // reversed.
            updateParams.setString("old_post_by", dataRow.getString("post_by"));
        } else {
            updateParams.setNull("audit_by", "audit_date");
            updateParams.setObject("out_audit_stat", 1);
            updateParams.setString("old_audit_by", dataRow.getString("audit_by"));
        }
        masterDaoHelper.updateTable("mes_wp_out", updateParams);
        int phaseType = outRow.getInt("phase_type");
        // Only undoing a confirm on phase_type 5 removes the mas_tra_task and mas_tra_lb rows
        // keyed to this document; undoing a submit leaves them in place.
        if (2 == outAuditStat && 5 == phaseType) {
            String delSql = "delete from mas_tra_task where org_code =:org_code and wp_out_code =:wp_out_code ";
            masterDaoHelper.update(delSql, outRow);
            delSql = "delete from mas_tra_lb where org_code =:org_code and wp_out_code =:wp_out_code";
            masterDaoHelper.update(delSql, outRow);
        }
        // The reason comes from the request parameters, not from the row, and may be null.
        String reason = params.getString("reason");
        DataRow insertUnapplyLog = DataRowImpl.create();
        // Each undo gets a new unapplylog_inc from the sequence; the unapply-log child model sorts
        // on this column.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
        // The ims log remark is the localized text of the unsubmit button, not the user's reason.
        insertImsLog(updateParams, messageHelper.get("common.ui.button.unsubmit"));
        insertBsDocLog(updateParams, "EVT_BS00031");
    }

    /**
     * Runs for every row event of this model and its children, before the row is written.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Header events take the full validation path below; child events go to the else branch.
        if (event.getModel() == this) {
            DataRow mesWpOutRow = event.getCurrentRow();
            if (isInsert(event)) {
                DataRow createCodeParams = DataRowImpl.create();
                createCodeParams.setString("org_code", mesWpOutRow.getString("org_code"));
                createCodeParams.setString("dn_rule_code", "MAS_WP_OUT_CODE");
                // The code is generated per org_code, so it must be set on the row before the
                // insert is built.
                mesWpOutRow.setString("wp_out_code", bsService.createCode(createCodeParams));
            }
            if (isInsert(event) || isUpdate(event)) {
                if (mesWpOutRow.existsAndNotEmpty("plan_start_date")) {
                    // plan_start_date is checked only when present, against the database server
                    // time, with check flag 32768.
                    checkHelper.checkDateDataRow(mesWpOutRow, "plan_start_date", 32768L, masterDaoHelper.getServerDateTime());
                }
                // These five columns decide the allowed wp_out_qty, so a change to any of them
                // triggers the limit check.
                String[] refColumnArr = {"org_code", "mo_code", "wp_code", "wp_out_type", "wp_out_qty"};
                for (String columnCode : refColumnArr) {
                    // Each present column runs the same check with the same parameters. Each
                    // missing column is filled from its old_ value, so an update that changes only
                    // wp_out_qty is still checked against the stored mo_code and wp_code. When
                    // none of the five columns is present, no check runs.
                    if (mesWpOutRow.exists(columnCode)) {
                        DataRow checkParamns = DataRowImpl.create();
                        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParamns, mesWpOutRow, refColumnArr);
                        BigDecimal maxQty = getMaxWpOutQty(checkParamns);
                        // wp_out_qty must lie between 0 and the value from getMaxWpOutQty; for
                        // example, with a limit of 60, a quantity of 70 is rejected.
                        checkHelper.checkNumberDataRow(checkParamns, "wp_out_qty", 65536L,
                                BigDecimal.ZERO, maxQty);
                    }
                }

                // phase_type may come from the row or its old value. The mas row is kept only for
                // phase_type 5, so switching away from 5 deletes it, and the header query then
                // shows out_lack_qty as 0.
                if (DataRowUtils.getIntOrOld(mesWpOutRow, "phase_type") == 5) {
                    insertOrUpdate("mes_wp_out_mas", mesWpOutRow);
                } else {
                    existsAndDelete("mes_wp_out_mas", mesWpOutRow);
                }
            }
            // Updates and deletes are allowed only at out_audit_stat 0; inserts skip this because
            // no stored row exists yet.
            if (isUpdate(event) || isDelete(event)) {
                checkOutAuditStat(mesWpOutRow, new int[]{0});
            }
        } else if (event.getModel() != getModel("ims_atts")) {
            // Events from child models other than the attachment model are marked applied here.
            event.setApplied(true);
        }
    }

    /**
     * 检验信息查询
     *
     * @param params params
     * @return DataRow
     */
    private DataRow getInspectData(DataRow params) {
        // Both keys are required, and receipt inspection data is offered only for confirmed
        // headers (status 2).
        checkHelper.checkDataRow(params, new String[]{"org_code", "wp_out_code"}, DEFAULT_PARAMS_CHECK_TYPE);
        checkOutAuditStat(params, new int[]{2});
        // Returns receipt lines that are neither sent (is_send) nor receipt-confirmed
        // (is_rcv_cfm), each carrying the header's out_lack_qty from the mas join; the result is
        // wrapped under lb_data.
        String querySql = " select a.lb_code,a.ic_qty,b.out_lack_qty,a.is_send,a.out_rcv_id from mes_wp_out_rcv a \n" +
                "left join mes_wp_out_mas b on a.org_code = b.org_code and a.wp_out_code = b.wp_out_code \n" +
                "where a.wp_out_code=:wp_out_code and a.org_code=:org_code \n" +
                "and a.is_send  = 'n' and a.is_rcv_cfm='n' \n";
        DataTable inspectData = masterDaoHelper.select(querySql, params);
        return DataRowImpl.create().setObject("lb_data", inspectData);
    }

    /**
     * 委外送检
     * TODO:待实现
     *
     * @param inParams 入参
     */
    private DataRow sendInspectData(DataRow inParams) {
        throw new BusinessException("\u59d4\u5916\u9001\u68c0\u5f85\u786e\u5b9a\u5b8c\u5584\uff01");
    }

    /**
     * 委外出库校验
     *
     * @param params 校验入参
     * @return
     */
    private DataRow checkContOutCrt(DataRow params) {
        // Callers send the keys with an a prefix (aorg_code, awp_out_code);
        // removeColumnCodePrefixA maps them to org_code and wp_out_code for the lookups.
        checkHelper.checkParams(params, new String[]{"aorg_code", "awp_out_code"}, DEFAULT_PARAMS_CHECK_TYPE);
        DataRow checkParams = BsUtils.removeColumnCodePrefixA(params, new String[]{"org_code", "wp_out_code"});
        //检查出库
        DataRow outRow = checkOutAuditStat(checkParams, new int[]{2});
        checkHelper.checkStat(outRow, "wp_out_code", "out_status", 2);//检查出库单出库状态
        String wpOutCode = outRow.getString("wp_out_code");
        if (outRow.existsAndNotEmpty("next_wp_out_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0093", wpOutCode));
        }
        // The result starts from the caller's masp0004 value; when the caller did not pass it, it
        // is filled from the phase parameter of the header's phase_code.
        DataRow resultRow = BsUtils.deepCopyColumnValueRow(params, new String[]{"masp0004"});
        //添加结果返回默认值
        resultRow.setNull(new String[]{"next_wp_list", "next_wp_info"});
        if (params.notExistsOrIsEmpty("masp0004")) {
            int masp0004 = bsPhasePrmService.getInt(outRow.getString("org_code"),
                    outRow.getString("phase_code"), "masp0004", false);
            resultRow.setInt("masp0004", masp0004);
        }
        //获取入库批次总数
        String querySql = "select count(*) count,sum(case when lb.mo_tpwp_id=t.mo_tpwp_id then 1 else 0 end ) wplbcount, \n" +
                "sum(r.pass_qty) pass_qty from mes_wp_out_dt d \n" +
                "join mes_wp_out t on t.wp_out_code =d.wp_out_code and d.org_code =t.org_code \n" +
                "join mes_wp_out_rcv r on r.wp_out_code=d.wp_out_code and d.lb_code =r.lb_code and r.org_code =d.org_code \n" +
                "join mes_mo_lb lb on lb.lb_code =d.lb_code and lb.mo_code =t.mo_code and d.org_code =lb.org_code \n" +
                "where d.wp_out_code =:wp_out_code \n" +
                "and d.org_code =:org_code \n" +
                "and r.pass_qty > 0 \n";
        DataRow lbRes = masterDaoHelper.selectOne(querySql, outRow);
        // No passing lot at all is an error (mas.msg.0261).
        if (lbRes.getLong("count") <= 0) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0261", wpOutCode));
        }
        //检查批次工序
        if (lbRes.getInt("count") != lbRes.getInt("wplbcount")) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.2154", wpOutCode));
        }
        //获取下道工序
        querySql = "select a.*,b.wp_name from bs_mo_tpwp a \n" +
                "left join bs_wp b on a.org_code =b.org_code and a.wp_code = b.wp_code \n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code and a.is_ngdeal_wp='n'\n" +
                "and exists ( \n" +
                "select 1 from bs_mo_tpstru x where a.org_code=x.org_code and a.mo_code=x.mo_code \n" +
                "and a.wp_code=x.pre_wp_code and x.wp_code=:wp_code) \n";
        DataRow nextWpBaseInfo = masterDaoHelper.selectOne(querySql, outRow);
        if (nextWpBaseInfo == null) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0098",
                    wpOutCode, outRow.getString("wp_code"), outRow.getString("mo_code")));
        }
        // Flag 1L makes the bs_mo_tpwp_mes row mandatory; its wc_code and wc_name are copied for
        // phase_type 5.
        DataRow bsMoTpWpMasRow = checkHelper.checkData("bs_mo_tpwp_mes", nextWpBaseInfo, 1L);
        //如果是终端并下达下道工序委外出库类型
        if (1 == resultRow.getInt("masp0004")) {
            DataRow nextWpInfoRow = getNextWpOutInfo(nextWpBaseInfo, outRow, lbRes.getNumeric("pass_qty"));
            if (5 == outRow.getInt("phase_type")) {//拼机拼板工序带出工作中心
                BsUtils.setColumnCodeAndValueFromRow(nextWpInfoRow, bsMoTpWpMasRow, new String[]{"wc_code", "wc_name"});
            }
            resultRow.setObject("next_wp_out_row", nextWpInfoRow);
        } else if (0 == resultRow.getInt("masp0004")) {
            resultRow.setObject("next_wp_out_list", getNextWpOutList(outRow));
        } else {
            throw new BusinessException(messageHelper.get("common.no.match.condition.data"));
        }
        return resultRow;
    }

    /**
     * 校验委外退料冲销
     *
     * @param inParams 入参
     * @return DataRow
     */
    private DataRow checkOutBackCharge(DataRow inParams) {
        // The detail lot must not be in out_lb_stat 3 or 4 and must still have a positive
        // return_qty; for example, a return_qty of 0 fails with mas.msg.0091.
        checkHelper.checkDataRow(inParams, new String[]{"org_code", "wp_out_code", "wp_out_dt_id"}, DEFAULT_PARAMS_CHECK_TYPE);
        DataRow hdRow = checkHelper.checkData("mes_wp_out", inParams, DEFAULT_MODEL_CHECK_TYPE);
        DataRow dtRow = checkHelper.checkData("mes_wp_out_dt", inParams, DEFAULT_MODEL_CHECK_TYPE);
        checkHelper.checkStatNot(dtRow, "lb_code", "out_lb_stat", new int[]{3, 4});
        if (NumberUtils.lessEqual(dtRow.getNumeric("return_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0091", dtRow.getString("lb_code")));
        }
        DataRow result = DataRowImpl.create();
        // Without charge_lb_code, only the detail row is returned, so the caller can choose a lot
        // before the full check.
        if (inParams.notExists("charge_lb_code")) {
            result.setObject("back_charge_lb_row", dtRow);
            return result;
        }
        int phaseType = hdRow.getInt("phase_type");
        DataRow checkLbParams = BsUtils.deepCopyColumnValueRow(hdRow, new String[]{"org_code", "mo_code"});
        // Phase type 5 validates the charge lot through masCommonLbCheck and takes its off_lb_qty
        // as charge_lb_qty. The status and quantity checks are skipped when wp_out_type is 2.
        if (5 == phaseType) {
            checkLbParams.setString("lb_code", inParams.getString("charge_lb_code"));
            checkLbParams.setString("next_wp_code", hdRow.getString("wp_code"));//冲销送料验证批次必须在下到工序
            hdRow.setString("lb_is_out", "n");//校验送过料的批次
            //不校验批次状态和数量
            checkLbParams.setString("no_check_stat", BsUtils.convertBooleanToYN(2 == hdRow.getInt("wp_out_type")));
            DataRow masChargeLbRow = masCommonService.masCommonLbCheck(checkLbParams);
            dtRow.setNumeric("charge_lb_qty", masChargeLbRow.getNumeric("off_lb_qty"));//拼板工序返回可退料数量
            result.setObject("back_charge_lb_row", dtRow);
            return result;
        } else if (Arrays.asList(2, 1).contains(phaseType)) {//纯维修或全线及分段生产
            DataTable curLabs = new DataTable();
            DataRowImpl curLabRow = new DataRowImpl();
            curLabRow.setString("lb_code", inParams.getString("charge_lb_code"));
            curLabs.add(curLabRow);
            checkLbParams.setObject("cur_lbs", curLabs);
            checkLbParams.setString("wp_code", hdRow.getString("wp_code"));//冲销操作批次必须在当前工序
            DataRow mesChargeLbRow = mesLbScanCheckService.check(checkLbParams);
            dtRow.setNumeric("charge_lb_qty", mesChargeLbRow.getNumeric("lb_qty"));//工单批次档案数量即是校验批次档案数量
            result.setObject("back_charge_lb_row", dtRow);
            return result;
        } else {
            // Any other phase type ends the check with a fixed business message.
            throw new BusinessException("\u4e0d\u652f\u6301\u8be5\u5de5\u827a\u6bb5\u59d4\u5916\u9000\u6599\u51b2\u9500\uff0c\u8bf7\u8865\u5145\uff01");
        }
    }

    /**
     * 保存委外出库后续操作
     *
     * @param params params
     * @return DataRow
     */
    private DataRow saveContOutCrt(DataRow params) {
        // Repeats the entry checks of checkContOutCrt, because the save call can arrive without
        // the check having run in the same request.
        checkHelper.checkParams(params, new String[]{"aorg_code", "awp_out_code"}, DEFAULT_PARAMS_CHECK_TYPE);
        DataRow checkParams = BsUtils.removeColumnCodePrefixA(params, new String[]{"org_code", "wp_out_code"});
        //检查出库
        DataRow outRow = checkOutAuditStat(checkParams, new int[]{2});
        checkHelper.checkStat(outRow, "wp_out_code", "out_status", 2);//检查出库单出库状态
        String wpOutCode = outRow.getString("wp_out_code");
        if (outRow.existsAndNotEmpty("next_wp_out_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0093", wpOutCode));
        }
        // Here the resolved masp0004 is stored in checkParams, not returned to the caller.
        if (params.notExistsOrIsEmpty("masp0004")) {
            int masp0004 = bsPhasePrmService.getInt(outRow.getString("org_code"),
                    outRow.getString("phase_code"), "masp0004", false);
            checkParams.setInt("masp0004", masp0004);
        }
        int masp0004 = checkParams.getInt("masp0004");
        boolean isMasPhase = 5 == outRow.getInt("phase_type");
        // The form payload next_wp_out_form_data is required in mode 1, and the selection payload
        // next_wp_out_select_data in mode 0.
        if (1 == masp0004) {//如果设置是下达
            checkHelper.checkParams(params, "next_wp_out_form_data", DEFAULT_PARAMS_CHECK_TYPE);
        }
        if (0 == masp0004) {//如果是自选
            checkHelper.checkParams(params, "next_wp_out_select_data", DEFAULT_PARAMS_CHECK_TYPE);
        }
        throw new BusinessException(messageHelper.get("common.no.match.condition.data"));
    }

    /**
     * 保存委外退料冲销后续操作
     */
    private DataRow saveOutBackCharge(DataRow inParams) {
        //TODO：待完善
        beforeSaveChargeCheck(inParams);
        // Both the header and the detail line must exist; lb_info is the caller's row for the
        // source lot, whose stored values key the mes_mo_lb update.
        DataRow outRow = checkHelper.checkData("mes_wp_out", inParams, DEFAULT_MODEL_CHECK_TYPE);
        DataRow dtRow = checkHelper.checkData("mes_wp_out_dt", inParams, DEFAULT_MODEL_CHECK_TYPE);
        DataRow lbInfoRow = (DataRow) inParams.getObject("lb_info", DataRowImpl.class);
        BigDecimal chargeQty = inParams.getNumeric("charge_lb_qty");
        //生成委外返回流转批次
        BigDecimal returnQty = inParams.getNumeric("return_qty");
        String dtId = dtRow.getString("wp_out_dt_id");
        // Records the charge as a new returned lot row: the detail's lot, the request's lb_qty,
        // the charge lot as src_lb_code, type 1, and a fresh uuid as its id.
        DataRow updateRow = BsUtils.deepCopyColumnValueRow(outRow, new String[]{"org_code", "wp_out_code"});
        updateRow.setString("wp_out_dt_id", dtId);
        updateRow.setString("lb_code", dtRow.getString("lb_code"));
        updateRow.setString("lb_qty", inParams.getString("lb_qty"));
        updateRow.setString("src_lb_code", inParams.getString("charge_lb_code"));
        updateRow.setObject("wpout_lb_type", 1);
        updateRow.setString("rts_lb_id", uuidHelper.next());
        masterDaoHelper.insertTable("mes_wp_out_rts_lb", updateRow);
        // The same row object is reused for each following statement, so it is cleared between
        // them to keep columns from leaking into the next update.
        updateRow.clear();
        //修改委外单详情退料数量
        updateRow.setString("old_wp_out_dt_id", dtId);
        updateRow.setNumeric("old_return_qty", returnQty);
        // For example, a return_qty of 10 and a charge of 4 leave 6 on the detail line.
        updateRow.setNumeric("return_qty", NumberUtils.subtract(returnQty, chargeQty));
        masterDaoHelper.updateTable("mes_wp_out_dt", updateRow);
        updateRow.clear();
        //原批次冲销置为0
        BsUtils.setOldColumnCodeAndValueFromRow(updateRow, lbInfoRow, "org_code", "mo_code", "lb_code", "lb_qty");
        updateRow.setNumeric("lb_qty", BigDecimal.ZERO);
        masterDaoHelper.updateTable("mes_mo_lb", updateRow);
        updateRow.clear();
        //修改拼板工序产出信息
        if (5 == outRow.getInt("phase_type")) {
            DataRow outMasRow = checkHelper.checkData("mes_wp_out_mas", outRow, 0L);
            if (outMasRow != null && outMasRow.existsAndNotEmpty("mo_job_dt_code")) {
                DataRow jobDtRow = checkHelper.checkData("mas_mo_job_dt", outRow, 1L);
                BsUtils.setOldColumnCodeAndValueFromRow(updateRow, jobDtRow, "org_code", "mo_job_dt_code",
                        "cmp_qty", "uncmp_qty", "out_return_qty");
                BigDecimal oldCmpQty = jobDtRow.getNumeric("cmp_qty");
                BigDecimal oldUnCmpQty = jobDtRow.getNumeric("uncmp_qty");
                BigDecimal oldOutReturnQty = jobDtRow.getNumeric("out_return_qty");
                updateRow.setNumeric("cmp_qty", NumberUtils.subtract(oldCmpQty, chargeQty));
                updateRow.setNumeric("uncmp_qty", NumberUtils.add(oldUnCmpQty, chargeQty));
                updateRow.setNumeric("out_return_qty", NumberUtils.subtract(oldOutReturnQty, chargeQty));
                masterDaoHelper.updateTable("mas_mo_job_dt", updateRow);
                updateRow.clear();
            }
        }
        //插入库存
        updateRow = BsUtils.deepCopyColumnValueRow(outRow, new String[]{"org_code", "mo_code"});
        updateRow.setString("trx_type", "MAS0011");
        updateRow.setInt("opt_src_type", 511);
        // The queued stock quantity is the charge quantity, booked against the header's prod_code,
        // with the detail lot as lpn and the document code as reference.
        updateRow.setNumeric("quantity", chargeQty);
        updateRow.setString("mtrl_code", outRow.getString("prod_code"));
        updateRow.setString("lpn", dtRow.getString("lb_code"));
        updateRow.setString("ref_trx_code", outRow.getString("wp_out_code"));
        queueCommonService.insertBsQueueDto(updateRow, updateRow);
        return null;
    }

    private void beforeSaveChargeCheck(DataRow inParams) {
        //TODO:待完善
    }

    /**
     * 获取下道工序所可能的出库信息
     *
     * @param nextWpInfo 下到工序信息
     * @return DataRow
     */
    private DataRow getNextWpOutInfo(DataRow nextWpInfo, DataRow outRow, BigDecimal nextWpOutQty) {
        // Builds a new-document proposal that inherits org, order, phase type and department from
        // the current header, points to the found process, and uses the passed quantity as
        // wp_out_qty.
        DataRow nextWpInfoRow = BsUtils.deepCopyColumnValueRow(outRow, new String[]{"org_code", "mo_code", "phase_type", "dept_code", "dept_name"});
        nextWpInfoRow.setString("wp_code", nextWpInfo.getString("wp_code"));
        nextWpInfoRow.setString("wp_name", nextWpInfo.getString("wp_name"));
        nextWpInfoRow.setString("mo_tpwp_id", nextWpInfo.getString("mo_tpwp_id"));
        nextWpInfoRow.setNumeric("wp_out_qty", nextWpOutQty);//出库数量应在报工的数量范围内
        //计算可开出库数量
        DataRow maxParams = BsUtils.deepCopyColumnValueRow(outRow, new String[]{"org_code", "mo_code", "wp_out_type"});
        maxParams.setString("wp_code", nextWpInfo.getString("wp_code"));
        BigDecimal maxOutQty = getMaxWpOutQty(maxParams);
        // For example, a passed quantity of 120 against a limit of 100 fails with mas.msg.2155.
        if (NumberUtils.greater(nextWpOutQty, maxOutQty)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.2155", NumberUtils.toStr(nextWpOutQty), maxParams.getString("wp_code"), maxOutQty));
        }
        //检查拼板工序任务工单数量是否超量
        if (5 == outRow.getInt("phase_type") && "y".equals(outRow.getString("use_job"))
                && BsUtils.checkColumnEquals(nextWpInfo, "wp_work_type", 1)) {
            maxParams.setNumeric("wp_out_qty", nextWpOutQty);
            checkJobQty(maxParams);
        }
        return nextWpInfoRow;
    }

    /**
     * 查找上道工序所有检验合格的批次(报工只能有一个单据)
     *
     * @param params 输入参数
     * @return DataTable
     */
    private DataTable getNextWpOutList(DataRow params) {
        // Only these five columns go into the queries; all_passqty is added below.
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "wp_out_code",
                "wp_code", "mo_code", "dept_code"});
        // Total passed quantity of this document's receipts, coalesced so a document without
        // receipts gives 0.
        String querySql = "select coalesce(sum(pass_qty),0) all_passqty from mes_wp_out_dt d \n" +
                "join mes_wp_out_rcv r on r.wp_out_code=d.wp_out_code and d.lb_code =r.lb_code and r.org_code =d.org_code \n" +
                "where d.wp_out_code =:wp_out_code \n" +
                "and d.org_code =:org_code \n" +
                "and r.pass_qty > 0 \n";
        BigDecimal allPassQty = masterDaoHelper.selectOne(querySql, queryParams).getNumeric("all_passqty");
        queryParams.setNumeric("all_passqty", allPassQty);
        // Counts lots that have moved away from the header's process record; phase_type 5 checks
        // mes_mo_lbwp_sub rows with lb_work_type 2, other types check mes_mo_lb. Any such lot
        // fails the check with mes.msg.2507 and the count.
        if (5 == params.getInt("phase_type")) {
            querySql = "select count(*) count from mes_wp_out_dt d \n" +
                    "join mes_wp_out t on d.wp_out_code =t.wp_out_code and t.org_code =d.org_code \n" +
                    "where d.org_code =:org_code and d.wp_out_code =:wp_out_code \n" +
                    "and exists (select 1 from mes_mo_lbwp_sub s where s.lb_code =d.lb_code and t.mo_code =s.mo_code \n" +
                    "and d.org_code =s.org_code and s.lb_work_type=2 and t.mo_tpwp_id<>s.mo_tpwp_id) \n";
        } else {
            querySql = "select count(*) count from mes_wp_out_dt d \n" +
                    "join mes_wp_out t on d.wp_out_code =t.wp_out_code and t.org_code =d.org_code \n" +
                    "where d.org_code =:org_code and d.wp_out_code =:wp_out_code \n" +
                    "and exists (select 1 from mes_mo_lb s where s.lb_code =d.lb_code and t.mo_code =s.mo_code \n" +
                    "and d.org_code =s.org_code and  t.mo_tpwp_id<>s.mo_tpwp_id) \n";
        }
        long count = masterDaoHelper.selectOne(querySql, queryParams).getLong("count");
        String wpOutCode = queryParams.getString("wp_out_code");
        BusinessAssertion.isFalse(count > 0, messageHelper.getAsFormat(
                "mes.msg.2507", wpOutCode, count));
        //查询列表数据
        querySql = " select t.* \n" +
                ",mes_wp_out_mas.wc_code,mes_wp_out_mas.mo_job_dt_code \n" +
                ",coalesce(mes_wp_out_mas.out_lack_qty,0) out_lack_qty \n" +
                ",bs_sup.sup_name \n" +
                ",bs_mo.prod_code \n" +
                ",bs_phase.phase_type \n" +
                ",bs_wp.wp_name\n" +
                ",ims_org.org_name,ims_dept.dept_name \n" +
                ",audit_user.user_name audit_name \n" +
                ",vi_created_name.created_name \n" +
                ",vi_updated_name.updated_name \n" +
                "from mes_wp_out t \n" +
                "left join bs_sup on t.sup_code = bs_sup.sup_code \n" +
                "left join bs_wp on t.wp_code = bs_wp.wp_code and bs_wp.org_code = t.org_code \n" +
                "left join bs_mo on t.mo_code = bs_mo.mo_code and bs_mo.org_code = t.org_code \n" +
                "left join bs_phase on bs_phase.phase_code = bs_mo.phase_code and bs_mo.org_code = bs_phase.org_code \n" +
                "left join mes_wp_out_mas on t.wp_out_code = mes_wp_out_mas.wp_out_code and t.org_code = mes_wp_out_mas.org_code \n" +
                "left join ims_org on t.org_code = ims_org.org_code\n" +
                "left join ims_dept on t.dept_code = ims_dept.dept_code  and ims_dept.org_code = t.org_code \n" +
                "left join ims_user audit_user on t.audit_by=audit_user.user_code \n" +
                "left join vi_created_name on t.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on t.updated_by=vi_updated_name.user_code \n" +
                "where t.wp_out_qty=:all_passqty \n" +
                "and t.org_code =:org_code  and t.mo_code =:mo_code  \n" +
                "and t.out_audit_stat=2 and t.wp_out_stat =0 and t.out_status =0 and t.wp_out_type =1 \n" +
                "and not exists (select 1 from mes_wp_out_dt d where d.wp_out_code=t.wp_out_code and d.org_code=t.org_code) \n" +
                "and t.wp_code = (select distinct wp_code from bs_mo_tpstru u \n" +
                "where u.pre_wp_code = :wp_code and t.mo_code = u.mo_code and t.org_code=u.org_code) \n ";
        // The department must match exactly; a header without dept_code only matches candidates
        // that also have none.
        if (queryParams.existsAndNotEmpty("dept_code")) {
            querySql += "and t.dept_code=:dept_code \n";
        } else {
            querySql += "and t.dept_code is null \n";
        }
        return masterDaoHelper.select(querySql, queryParams);
    }

    /**
     * 获取工序可开出库的最大数量
     *
     * @param params 入参
     * @return BigDecimal
     */
    private BigDecimal getMaxWpOutQty(DataRow params) {
        // Works on a copy, so the phase_type, phase_code and p_qty added here do not leak into the
        // caller's row.
        DataRow checkParams = DataRowImpl.create().addAll(params);
        checkHelper.checkDataRow(checkParams, new String[]{"org_code", "mo_code", "wp_code", "wp_out_type"}, DEFAULT_PARAMS_CHECK_TYPE);
        DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, DEFAULT_MODEL_CHECK_TYPE);
        checkParams.setInt("phase_type", bsMoRow.getInt("phase_type"));
        checkParams.setString("phase_code", bsMoRow.getString("phase_code"));
        checkParams.setNumeric("p_qty", bsMoRow.getNumeric("p_qty"));
        //查询工序可拆批的最大数量
        BigDecimal maxQty = mesLbScanSubmitService.getMaxPqty(checkParams);
        if (maxQty == null) {
            return DbConstants.QTY_MAX_VALUE;
        }
        // Type 2 is capped only by the split-lot maximum; type 1 gets the remaining quantity; any
        // other type is unlimited.
        if (2 == checkParams.getInt("wp_out_type")) {
            return maxQty;//取可拆批的最大数量
        } else {
            if (1 == checkParams.getInt("wp_out_type")) {
                BigDecimal allOutQty = getAllWpOutQty(checkParams);
                BigDecimal icQty = getIcQty(checkParams);
                BigDecimal wptQty = getWptQty(checkParams);
                // Remaining quantity is base minus net issued, minus reported, plus received. For
                // example, 100 − 30 − 20 + 10 = 60, and phase_type 5 with a stock lot quantity of
                // 5 gives 55. The sums cover every type-1 document of the order and process,
                // including the one being edited.
                BigDecimal rightVal = NumberUtils.subtract(maxQty, allOutQty).subtract(wptQty).add(icQty);
                if (5 == checkParams.getInt("phase_type")) {
                    rightVal = NumberUtils.subtract(rightVal, getStartQty(checkParams));//扣除存货的流程批次数
                }
                return rightVal;
            } else {
                return DbConstants.QTY_MAX_VALUE;
            }
        }
    }

    /**
     * 检查任务工单数量是否超量
     *
     * @param params 入参
     */
    private void checkJobQty(DataRow params) {
        // Works on a copy. The split-lot maximum, or p_qty when that is null, is the base for the
        // job quantity check.
        DataRow checkParams = DataRowImpl.create().addAll(params);
        DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, DEFAULT_MODEL_CHECK_TYPE);
        checkParams.setInt("phase_type", bsMoRow.getInt("phase_type"));
        checkParams.setString("phase_code", bsMoRow.getString("phase_code"));
        checkParams.setNumeric("p_qty", bsMoRow.getNumeric("p_qty"));
        BigDecimal outQty = checkParams.getNumeric("wp_out_qty");
        //查询工序可拆批的最大数量
        BigDecimal maxQty = mesLbScanSubmitService.getMaxPqty(checkParams);
        if (maxQty == null) {
            maxQty = bsMoRow.getNumeric("p_qty");
        }
        // Sums job quantities of type-1 jobs of the order at this process: finished details
        // (job_dt_stat 5) count pass_qty, others pass_qty plus uncmp_qty.
        String querySql = "select coalesce( \n" +
                "sum(case when d.job_dt_stat =5 then d.pass_qty else d.pass_qty + d.uncmp_qty end),0) \n" +
                "total_job_qty from mas_mo_job_dt d \n" +
                "left join mas_mo_job j on d.mo_job_code =j.mo_job_code and d.org_code =j.org_code \n" +
                "where j.org_code=:org_code and j.mo_code =:mo_code \n" +
                "and d.wp_code=:wp_code and j.mo_job_type=1 \n";
        BigDecimal otherJobQty = masterDaoHelper.selectOne(querySql, checkParams).getNumeric("total_job_qty");
        querySql = "select coalesce(sum (a.wp_clqty),0) wp_clqty from bs_mo_prog_wp a \n" +
                "left join bs_mo_tpwp b \n" +
                "on a.org_code = b.org_code and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code \n" +
                "and b.wp_code =:wp_code and a.is_cancel ='n' \n";
        BigDecimal clQty = masterDaoHelper.selectOne(querySql, checkParams).getNumeric("wp_clqty");
        // Allowed quantity is base plus the non-cancelled wp_clqty minus job quantity. For
        // example, 100 + 5 − 40 = 65, so an issue of 70 fails with mas.msg.2155.
        BigDecimal compareQty = NumberUtils.subtract(NumberUtils.add(maxQty, clQty), otherJobQty);
        if (NumberUtils.greater(outQty, compareQty)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.2155", NumberUtils.toStr(outQty), checkParams.getString("wp_code"), compareQty));
        }
    }

    /**
     * 检查出库审核状态
     *
     * @param dataRow   dataRow
     * @param statValue statValue
     * @return DataRow 表头行数据
     */
    private DataRow checkOutAuditStat(DataRow dataRow, int[] statValue) {
        // Takes org_code and wp_out_code from the row or their old_ values, loads the stored
        // header (flag 1L) and checks its out_audit_stat against the allowed list. It returns the
        // stored row, so callers work with database values.
        DataRow checkParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, dataRow, "org_code", "wp_out_code");
        DataRow mesRow = checkHelper.checkData("mes_wp_out", checkParams, 1L);
        checkHelper.checkStat(mesRow, "wp_out_code", "out_audit_stat", statValue);
        return mesRow;
    }

    /**
     * 查询累出数量
     *
     * @param params params
     * @return BigDecimal
     */
    private BigDecimal getAllWpOutQty(DataRow params) {
        String querySql;
        // Net issued quantity; for phase_type 5, shortages are deducted too. A header without a
        // mas row yields a null term, which SUM skips.
        if (5 == params.getInt("phase_type")) {//拼机拼板工序委外出库时出库数量需扣减缺损数量
            querySql = "select sum(t.wp_out_qty-t.return_qty-b.out_lack_qty) wp_out_qty from mes_wp_out t \n" +
                    "left join mes_wp_out_mas b on t.org_code=b.org_code and t.wp_out_code=b.wp_out_code \n" +
                    "where t.mo_code=:mo_code and t.org_code=:org_code \n" +
                    "and t.wp_code=:wp_code \n" +
                    "and t.wp_out_type = 1 \n";
        } else {
            querySql = "select sum(t.wp_out_qty-t.return_qty) wp_out_qty \n" +
                    "from mes_wp_out t \n" +
                    "where t.mo_code=:mo_code and t.org_code=:org_code and t.wp_code=:wp_code \n" +
                    "and t.wp_out_type = 1 \n";
        }
        DataRow result = masterDaoHelper.selectOne(querySql, params);
        // No matching documents gives a null sum, which is reported as zero.
        if (result == null || result.notExistsOrIsEmpty("wp_out_qty")) {
            return BigDecimal.ZERO;
        }
        return result.getNumeric("wp_out_qty");
    }

    /**
     * 查询累计进仓数量
     *
     * @param params params
     * @return BigDecimal
     */
    private BigDecimal getIcQty(DataRow params) {
        // Sums ic_qty of receipt-confirmed lines (is_rcv_cfm y) of all type-1 documents of the
        // order and process; no rows give zero.
        String querySql;
        if (5 == params.getInt("phase_type")) {
            querySql = "select sum(m.ic_qty) ic_qty from mes_wp_out o \n" +
                    "join mes_wp_out_rcv m on o.org_code =m.org_code and o.wp_out_code =m.wp_out_code \n" +
                    "where o.mo_code=:mo_code and o.wp_code=:wp_code \n" +
                    "and o.wp_out_type = 1 and o.org_code=:org_code and m.is_rcv_cfm ='y' \n";
        } else {
            querySql = "select sum(m.ic_qty) ic_qty from mes_wp_out o \n" +
                    "join mes_wp_out_rcv m on o.org_code =m.org_code and o.wp_out_code =m.wp_out_code \n" +
                    "where o.mo_code=:mo_code and o.wp_code=:wp_code \n" +
                    "and o.wp_out_type = 1 and o.org_code=:org_code and m.is_rcv_cfm ='y' \n";
        }
        DataRow result = masterDaoHelper.selectOne(querySql, params);
        if (result == null || result.notExistsOrIsEmpty("ic_qty")) {
            return BigDecimal.ZERO;
        }
        return result.getNumeric("ic_qty");
    }

    /**
     * 查询累计报工数量
     *
     * @param params params
     * @return BigDecimal
     */
    private BigDecimal getWptQty(DataRow params) {
        String querySql;
        // Phase type 5 sums the planned check quantity wp_psqty; other phase types sum wp_tqty,
        // for the order's progress rows at this process.
        if (5 == params.getInt("phase_type")) {//拼机拼板工序取批计划校验数量
            querySql = "select sum(t.wp_psqty) wp_tqty from bs_mo_prog_wp  t \n" +
                    "join bs_mo_tpwp tp on tp.mo_tpwp_id =t.mo_tpwp_id \n" +
                    "where t.mo_code=:mo_code and t.org_code=:org_code \n" +
                    "and tp.wp_code=:wp_code\n";
        } else {
            querySql = "select sum(t.wp_tqty) wp_tqty from bs_mo_prog_wp  t \n" +
                    "join bs_mo_tpwp tp on tp.mo_tpwp_id =t.mo_tpwp_id \n" +
                    "where t.mo_code=:mo_code and t.org_code=:org_code \n" +
                    "and tp.wp_code=:wp_code \n";
        }
        DataRow result = masterDaoHelper.selectOne(querySql, params);
        if (result == null || result.notExistsOrIsEmpty("wp_tqty")) {
            return BigDecimal.ZERO;
        }
        return result.getNumeric("wp_tqty");
    }

    /**
     * 获取存货流程批次数
     *
     * @param params 入参
     * @return 存货流程批次数
     */
    private BigDecimal getStartQty(DataRow params) {
        // Sums lb_qty minus wp_pass_qty over the order's lots at this process with lb_stat 1 and
        // wp_rs 99; no such lots give zero.
        String querySql = "select sum(lb.lb_qty -m.wp_pass_qty) start_qty \n" +
                "from mes_mo_lb lb \n" +
                "join mes_mo_lb_mas m on lb.org_code =m.org_code and lb.mo_code =m.mo_code and lb.lb_code =m.lb_code \n" +
                "join bs_mo_tpwp t on t.mo_tpwp_id =lb.mo_tpwp_id \n" +
                "where m.lb_stat  =1 and t.wp_code =:wp_code and lb.org_code =:org_code \n" +
                "and lb.mo_code =:mo_code and lb.wp_rs =99 \n";
        DataRow result = masterDaoHelper.selectOne(querySql, params);
        if (result == null || result.notExistsOrIsEmpty("start_qty")) {
            return BigDecimal.ZERO;
        }
        return result.getNumeric("start_qty");
    }

    /**
     * Stores the whole update row as log data. The document code is read from the row or its old_
     * value, because the status updates carry the key only as old_ columns.
     */
    private void insertImsLog(DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "wp_out_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Writes a document event for doc_src_type 2 with the given event code and the full update row
     * under a mes_wp_out section; org_code and document code are read from plain or old_ columns.
     */
    private void insertBsDocLog(DataRow updateParams, String evtCode) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "wp_out_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        bsLogDto.add("mes_wp_out").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * The event type is compared as a string; any other value makes all three checks false.
     */
    private boolean isInsert(UpdateRowEventObject event) {
        return "insert".equals(event.getUpdateType());
    }

    private boolean isUpdate(UpdateRowEventObject event) {
        return "update".equals(event.getUpdateType());
    }

    private boolean isDelete(UpdateRowEventObject event) {
        return "delete".equals(event.getUpdateType());
    }
}
