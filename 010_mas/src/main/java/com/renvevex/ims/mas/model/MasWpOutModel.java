/*
 * Defines the data model behind the "mas/masWpOut" endpoints. It handles the mas_wp_out header,
 * its detail, receipt and lb child tables, and the header's unsubmit log. The constructor fixes
 * the queries, default values, verification rules and sub-models once. beforeUpdateRow numbers new
 * headers and checks edits and quantities before the inherited save runs. The overridden confirm,
 * unsubmit and close row hooks move mas_audit_stat among 1, 2 and 3, and each writes an ims log
 * and a bs document log. Two POST endpoints dispatch on check_type to the code and common
 * services, and beforeSelect turns an lb_code filter into a subquery on the detail table.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mas.wpoutmanage.MasWpOutCodeService;
import com.renvevex.ims.common.service.mas.wpoutmanage.MasWpOutCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Header model that takes the unsubmit, confirm and close operations; their per-row work sits in
 * the overridden row hooks further down.
 */
@DataModel("mas/masWpOut")
public class MasWpOutModel extends MasterDataModel implements UnSubmitOperation, ConfirmOperation, CloseDocOperation {

    /**
     * Supplies document numbers for new headers and records bs document logs for the state
     * changes.
     */
    @Autowired
    private BsService bsService;

    /**
     * Backs the check_type branches of both POST endpoints, except the quantity check.
     */
    @Autowired
    private MasWpOutCodeService masWpOutCodeService;

    /**
     * Its wpOutQtyCheck is shared by beforeUpdateRow and by check_type 3 of wpOutNoReturn, so both
     * paths apply one quantity rule.
     */
    @Autowired
    private MasWpOutCommonService masWpOutCommonService;

    public MasWpOutModel() {
        setModelCode("mas_wp_out");
        // Uses left joins, so a header still loads when a referenced org, supplier, order or user
        // is missing; the looked-up name columns are then null. Department, order, process and
        // work-center rows are matched on org_code as well as code. vi_bs_prod and bs_phase_mas
        // join on bs_mo columns, so they must stay after the bs_mo join.
        setBaseSelectSql("select mas_wp_out.*,\n" +
                "ims_org.org_name,bs_sup.sup_name,ims_dept.dept_name,bs_mo.prod_code,bs_mo.phase_code,\n" +
                "vi_bs_prod.prod_name,vi_bs_prod.prod_desc,bs_wp.wp_name,bs_wc.wc_name,audit_user.user_name audit_name,\n" +
                "close_user.user_name close_name,bs_phase_mas.phase_resource,bs_mo_mas.use_job,vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from mas_wp_out\n" +
                "left join ims_org on mas_wp_out.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_wp_out.created_by=vi_created_name.user_code\n" +
                "left join ims_user audit_user on mas_wp_out.audit_by=audit_user.user_code\n" +
                "left join ims_user close_user on mas_wp_out.close_by=close_user.user_code\n" +
                "left join vi_updated_name on mas_wp_out.updated_by=vi_updated_name.user_code\n" +
                "left join bs_sup on mas_wp_out.sup_code = bs_sup.sup_code \n" +
                "left join ims_dept on mas_wp_out.dept_code = ims_dept.dept_code  and ims_dept.org_code = mas_wp_out.org_code \n" +
                "left join bs_mo on mas_wp_out.mo_code = bs_mo.mo_code  and bs_mo.org_code = mas_wp_out.org_code \n" +
                "left join vi_bs_prod on vi_bs_prod.prod_code = bs_mo.prod_code and vi_bs_prod.org_code = bs_mo.org_code \n" +
                "left join bs_wp on mas_wp_out.wp_code  = bs_wp.wp_code  and bs_wp.org_code = mas_wp_out.org_code \n" +
                "left join bs_wc on mas_wp_out.wc_code = bs_wc.wc_code  and bs_wc.org_code = mas_wp_out.org_code \n" +
                "left join bs_phase_mas on bs_phase_mas.org_code = mas_wp_out.org_code and bs_phase_mas.phase_code = bs_mo.phase_code \n" +
                "left join bs_mo_mas on mas_wp_out.mo_code = bs_mo_mas.mo_code  and bs_mo_mas.org_code = mas_wp_out.org_code \n");
        // Gives new rows mas_audit_stat 1, which is the only state that confirmRow accepts and
        // that beforeUpdateRow allows for later edits or deletes.
        setDefaultValueProvider(values -> {
            values.setInt("wp_out_type", 1);
            values.setInt("out_status", 0);
            values.setInt("mas_audit_stat", 1);
            values.setInt("wp_out_source", 1);
            values.setInt("wp_out_stat", 0);
        });
        setUpdateWhereColumns("mas_audit_stat", "wp_code", "mo_code");
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // beforeUpdateRow also writes wp_out_code on insert from the MAS_WP_OUT_CODE rule, so that
        // value replaces whatever the client sent.
        setAutoCodeColumns("wp_out_code");
        // Extra parameters for the mo_code relation rule: a one-element list holding 4 under
        // _stat_values_not_mo_stat.
        DataRow params = DataRowImpl.create();
        params.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
        addVerificationRule(new UpdateRelationVerificationRule("mo_code", "bs_mo", CoreUtils.bitOr(6209L), params));
        addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("wc_code", "bs_wc", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(2057L)));
        addVerificationRule(new UpdateNumberVerificationRule("wp_out_qty", 512L));
        // Each child query is bound by the named parameters :org_code and :wp_out_code, so it
        // returns only the rows of one header.
        SubDataModel masWpOutDtModel = new SubDataModel("mas_wp_out_dt");
        masWpOutDtModel.setBaseSelectSql("select mas_wp_out_dt.*,ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from mas_wp_out_dt \n" +
                "left join ims_org on mas_wp_out_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_wp_out_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_wp_out_dt.updated_by=vi_updated_name.user_code\n" +
                "where mas_wp_out_dt.org_code=:org_code and mas_wp_out_dt.wp_out_code=:wp_out_code\n");
        add(masWpOutDtModel);

        SubDataModel masOutRcvModel = new SubDataModel("mas_out_rcv");
        masOutRcvModel.setBaseSelectSql("select mas_out_rcv.*,ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from mas_out_rcv \n" +
                "left join ims_org on mas_out_rcv.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_out_rcv.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_out_rcv.updated_by=vi_updated_name.user_code\n" +
                "where mas_out_rcv.org_code=:org_code and mas_out_rcv.wp_out_code=:wp_out_code\n");
        add(masOutRcvModel);

        SubDataModel masRtsLbModel = new SubDataModel("mas_rts_lb");
        masRtsLbModel.setBaseSelectSql("select mas_rts_lb.*,ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from mas_rts_lb \n" +
                "left join ims_org on mas_rts_lb.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_rts_lb.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_rts_lb.updated_by=vi_updated_name.user_code\n" +
                "where mas_rts_lb.org_code=:org_code and mas_rts_lb.wp_out_code=:wp_out_code\n");
        add(masRtsLbModel);

        // Keyed by global_id rather than wp_out_code, because unSubmitRow stores the header's
        // global_id as unapply_global_id. Sorting on unapplylog_inc desc lists the newest sequence
        // value first.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*, \n" +
                "vi_updated_name.updated_name \n" +
                "from bs_unapply_log \n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code \n" +
                "where bs_unapply_log.unapply_global_id =:global_id \n");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Only these three update types trigger checks; any other type falls straight through to
        // super.
        final boolean isInsert = "insert".equals(event.getUpdateType());
        final boolean isUpdate =  "update".equals(event.getUpdateType());
        final boolean isDelete =  "delete".equals(event.getUpdateType());

        // Child-model rows pass through this hook too, but only header rows are checked here.
        if (event.getModel() == this) {
            if (isInsert || isUpdate) {
                // Numbering happens before the checks below, so the existence and quantity checks
                // already see the new wp_out_code.
                if (isInsert) {
                    //生成单据编号
                    DataRow params = new DataRowImpl();
                    params.setString("org_code", event.getCurrentRow().getString("org_code"));
                    params.setString("dn_rule_code", "MAS_WP_OUT_CODE");
                    event.getCurrentRow().setString("wp_out_code", bsService.createCode(params));
                }

                // getObjectOrOld takes the new value, or the old value when the field was not
                // changed. An update that changes only wp_out_qty is therefore still checked with
                // its stored wp_code, org_code and mo_code against bs_mo_tpwp_mas.
                DataRow checkWp = new DataRowImpl();
                checkWp.setObject("wp_code", DataRowUtils.getObjectOrOld(event.getCurrentRow(), "wp_code"));
                checkWp.setObject("org_code", DataRowUtils.getObjectOrOld(event.getCurrentRow(), "org_code"));
                checkWp.setObject("mo_code", DataRowUtils.getObjectOrOld(event.getCurrentRow(), "mo_code"));
                checkHelper.checkData("bs_mo_tpwp_mas", checkWp, 8389641L);
            }

            // Reloads the stored header and requires mas_audit_stat 1. A confirmed (2) or closed
            // (3) header therefore cannot be edited or deleted through a save.
            if (isUpdate || isDelete) {

                DataRow checkStatRow = new DataRowImpl();
                checkStatRow.setObject("wp_out_code", DataRowUtils.getObjectOrOld(event.getCurrentRow(), "wp_out_code"));
                checkStatRow.setObject("org_code", DataRowUtils.getObjectOrOld(event.getCurrentRow(), "org_code"));
                final DataRow outRow = checkHelper.checkData("mas_wp_out", checkStatRow, 0L);
                checkHelper.checkStat(outRow, "wp_out_code", "mas_audit_stat", 1);
            }

            // The quantity check runs on inserts and updates only; deletes skip it.
            if (isInsert || isUpdate) {
                /* 发料退库单退库数量校验 */
                DataRow checkStatRow = new DataRowImpl();
                checkStatRow.setObject("wp_out_code", DataRowUtils.getObjectOrOld(event.getCurrentRow(), "wp_out_code"));
                checkStatRow.setObject("org_code", DataRowUtils.getObjectOrOld(event.getCurrentRow(), "org_code"));

                final DataRow params = new DataRowImpl();
                final DataRow curRow = event.getCurrentRow();
                DataRow outRow = null;
                /*新增时取当前行的值；修改时优先取当前值，没有则取原记录的值*/
                if (isInsert) {
                    // On insert nothing is stored yet, so every value comes from the incoming row,
                    // including the wp_out_code just generated.
                    outRow = curRow;
                    params.setString("org_code", outRow.getString("org_code"));
                    params.setString("wp_out_code", outRow.getString("wp_out_code"));
                    params.setNumeric("wp_out_qty", outRow.getNumeric("wp_out_qty"));
                    params.setString("mo_code", outRow.getString("mo_code"));
                    params.setString("wp_code", outRow.getString("wp_code"));
                    params.setInt("wp_out_type", outRow.getInt("wp_out_type"));
                } else {
                    /*校验数据存在性*/
                    outRow = checkHelper.checkData("mas_wp_out", checkStatRow, 0L);
                    // On update, each field takes the incoming value when present and non-empty,
                    // and otherwise the stored one. Example: a change of wp_out_qty from 10 to 12
                    // sends 12, with mo_code, wp_code and wp_out_type taken from the database row.
                    params.setString("org_code",  DataRowUtils.getStringOrOld(curRow, "org_code"));
                    params.setString("wp_out_code", DataRowUtils.getStringOrOld(curRow, "wp_out_code"));

                    if (curRow.existsAndNotEmpty("wp_out_qty")) {
                        params.setNumeric("wp_out_qty", curRow.getNumeric("wp_out_qty"));
                    } else {
                        params.setNumeric("wp_out_qty", outRow.getNumeric("wp_out_qty"));
                    }

                    if (curRow.existsAndNotEmpty("mo_code")) {
                        params.setString("mo_code", curRow.getString("mo_code"));
                    } else {
                        params.setString("mo_code", outRow.getString("mo_code"));
                    }

                    if (curRow.existsAndNotEmpty("wp_code")) {
                        params.setString("wp_code", curRow.getString("wp_code"));
                    } else {
                        params.setString("wp_code", outRow.getString("wp_code"));
                    }

                    if (curRow.existsAndNotEmpty("wp_out_type")) {
                        params.setInt("wp_out_type", curRow.getInt("wp_out_type"));
                    } else {
                        params.setInt("wp_out_type", outRow.getInt("wp_out_type"));
                    }

                }


                // Tells wpOutQtyCheck whether it is checking a revision of an existing header or a
                // new one.
                if (isUpdate) {
                    params.setString("is_update", "y");
                } else {
                    params.setString("is_update", "n");
                }

                // check_type 3 matches the quantity-check branch of wpOutNoReturn, so saves and
                // that button use the same service path.
                params.setInt("check_type", 3);
                masWpOutCommonService.wpOutQtyCheck(params);

            }
        }

        // Runs for every event, including child rows and deletes, after any check above has
        // passed; a failed check throws first and stops the save.
        super.beforeUpdateRow(event);
    }

    /**
     * Each public operation hands the request to the inherited internal routine of the same
     * operation.
     */
    @Override
    public DataRow closeDoc(Params params) {
        return internalCloseDoc(params);
    }

    @Override
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * Reverses a confirm. The header must have mas_audit_stat 2 and out_status 0, and must have no
     * detail rows. It then goes back to 1 with audit_by and audit_date cleared.
     */
    @Override
    protected void unSubmitRow(final DataRow params, DataRow dataRow) {
        DataRow outRow = checkHelper.checkData("mas_wp_out", dataRow, 1L);
        checkHelper.checkStat(outRow, "wp_out_code", "mas_audit_stat", new int[]{2});
        checkHelper.checkStat(outRow, "wp_out_code", "out_status", new int[]{0});
        // The reason text is built from the current user and the request's reason before any
        // write, then stored in bs_unapply_log at the end.
        String reason = checkHelper.getUnSubmitReasonMessage(requestHelper.getUser().getUserCode(), params.getString("reason"));

        // A single detail row is enough to refuse, with mas.msg.0016 naming the document.
        final String sql = "select 1 from mas_wp_out_dt where org_code =:org_code and wp_out_code =:wp_out_code ";
        if(masterDaoHelper.hasData(sql,dataRow)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0016", dataRow.getString("wp_out_code")));
        }

        // The old_ entries carry the row's prior values next to the new ones. The unsubmit, close
        // and confirm hooks put org_code and wp_out_code in only under old_ keys, and
        // insertBsDocLog reads those keys back.
        final DataRow updateParams = new DataRowImpl();
        updateParams.setObject("mas_audit_stat", 1);
        updateParams.setObject("audit_by", null);
        updateParams.setObject("audit_date", null);
        updateParams.setObject("old_mas_audit_stat", dataRow.getObject("mas_audit_stat"));
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        //where查询条件
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_wp_out_code", dataRow.getObject("wp_out_code"));
        masterDaoHelper.updateTable("mas_wp_out", updateParams);

        // insert log table
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.unsubmit"));

        // insert bs_doc_log
        insertBsDocLog(updateParams,"EVT_BS00031");

        // Gets its key from the unapplylog_inc sequence and links to the header through global_id;
        // the unapply-log sub-model reads these rows back.
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * Closes a confirmed header: it needs mas_audit_stat 2 and wp_out_stat 1, and moves
     * mas_audit_stat to 3.
     */
    @Override
    protected void closeDocRow(final DataRow params, DataRow dataRow) {
        DataRow outRow = checkHelper.checkData("mas_wp_out", dataRow, 1L);
        checkHelper.checkStat(outRow, "wp_out_code", "mas_audit_stat", 2);
        checkHelper.checkStat(outRow, "wp_out_code", "wp_out_stat", new int[]{1});

        // Refuses with mas.msg.0015 if any detail row has out_lb_stat other than 4. Under SQL
        // comparison a null out_lb_stat does not match <> 4, so such rows do not block closing.
        final String sql = "select 1 from mas_wp_out_dt where org_code =:org_code and wp_out_code =:wp_out_code and out_lb_stat <> 4 ";
        if(masterDaoHelper.hasData(sql,dataRow)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0015", dataRow.getString("wp_out_code")));
        }

        // Stores the current user and the server time as closer and close time, so the record does
        // not depend on the client clock.
        final DataRow updateParams = new DataRowImpl();
        updateParams.setObject("mas_audit_stat", 3);
        updateParams.setObject("close_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_mas_audit_stat", dataRow.getObject("mas_audit_stat"));
        updateParams.setObject("old_close_by", dataRow.getObject("close_by"));
        updateParams.setObject("old_close_date", dataRow.getObject("close_date"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_wp_out_code", dataRow.getObject("wp_out_code"));
        masterDaoHelper.updateTable("mas_wp_out", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.closedoc"));
        insertBsDocLog(updateParams,"EVT_BS00030");
    }


    /**
     * Moves a header from mas_audit_stat 1 to 2 and records the current user and server time as
     * auditor. Unlike unsubmit and close, it has no detail-row check.
     */
    @Override
    protected void confirmRow(final DataRow params, DataRow dataRow) {
        DataRow outRow = checkHelper.checkData("mas_wp_out", dataRow, 1L);
        checkHelper.checkStat(outRow, "wp_out_code", "mas_audit_stat", 1);
        final DataRow updateParams = new DataRowImpl();
        updateParams.setObject("mas_audit_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_mas_audit_stat", dataRow.getObject("mas_audit_stat"));
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        //where查询条件
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_wp_out_code", dataRow.getObject("wp_out_code"));
        masterDaoHelper.updateTable("mas_wp_out", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
        insertBsDocLog(updateParams,"EVT_BS00035");
    }

    /**
     * Writes one ims log row of type m. The whole updateParams row goes in as log_data, the
     * document code comes from the row's wp_out_code, and the remark is the button label.
     */
    private void insertLog(final DataRow dataRow, final DataRow updateParams, final String remark) {
        final DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"wp_out_code"}));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * maswpout有退库情况下，按照检查类型进行相关校验工作。
     */
    @ResponseBody
    @RequestMapping(value = "/wpOutHasReturn", method = RequestMethod.POST)
    public DataRow wpOutHasReturn(@RequestBody Params params) {
        // check_type must be present and the caller needs modify rights on the request's org_code
        // before any branch runs.
        checkHelper.checkParams(params, new String[] { "check_type" }, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        // 6 and 7 put the returned table into params under data, and 8 and 9 only call the
        // services. Any other value does nothing, and params is returned as the response in every
        // case.
        if (6 == params.getInt("check_type")) {
            DataTable dataTable = masWpOutCodeService.getInspectMtrlDtDataTable(params);
            params.setObject("data", dataTable);
        } else if (7 == params.getInt("check_type")) {
            DataTable dataTable = masWpOutCodeService.getCanContOutInfo(params);
            params.setObject("data", dataTable);
        } else if (8 == params.getInt("check_type")) {
            masWpOutCodeService.wpOutChargeOffCheck(params);
        } else if (9 == params.getInt("check_type")) {
            masWpOutCodeService.getCanContOutInfo(params);
            masWpOutCodeService.getOutPassQty(params);

        }

        return params;
    }


    /**
     * 平台函数扩展 : 发料退库单按钮types 1.发料 2.冲帐 3.校验 4.退库实拥 5.预退库
     */
    @ResponseBody
    @RequestMapping(value = "/wpOutNoReturn", method = RequestMethod.POST)
    public DataRow wpOutNoReturn(@RequestBody Params params) {
        // Both endpoints validate the same way; this one returns an empty row, so callers get
        // results only through side effects or exceptions.
        checkHelper.checkParams(params, new String[]{"check_type"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        if (1 == params.getInt("check_type")) {

            // 发料校验和发料
            masWpOutCodeService.wpOutSendCheck(params);

            // Runs only after wpOutSendCheck returns, so a check that throws stops the send.
            masWpOutCodeService.wpOutSend(params);

        } else if (2 == params.getInt("check_type")) {

            // 冲帐校验和冲帐保存
            masWpOutCodeService.wpOutChargeOffCheck(params);

            // Saving follows its own check in the same way as sending does.
            masWpOutCodeService.wpOutChargeOffSave(params);

            //校验
        } else if (3 == params.getInt("check_type")) {

            // Same service call as the save-time check in beforeUpdateRow; here the caller
            // supplies the parameters.
            masWpOutCommonService.wpOutQtyCheck(params);

            //退库实拥
        } else if (4 == params.getInt("check_type")) {
            // Branches 4 and 5 both end in contOutSave after different pre-checks; is_create_out
            // set to n or y is what tells the save which path called it.
            masWpOutCodeService.contOutRealCreateCheck(params);
            params.setString("is_create_out", "n");
            //直接生成退库单至可退通料
            masWpOutCodeService.contOutSave(params);
            //预退库
        } else if (5 == params.getInt("check_type")) {

            masWpOutCodeService.contOutAdvanceCreateCheck(params);
            params.setString("is_create_out", "y");
            //直接生成退库单至可退通料
            masWpOutCodeService.contOutSave(params);
        }

        // check_type values outside 1 to 5 do nothing and still return this empty row.
        return new DataRowImpl();
    }

    /**
     * Reads org_code and wp_out_code through the OrOld lookup, because the callers set these only
     * as old_ keys. The full updateParams row is copied into a mas_wp_out section of the log.
     */
    private void insertBsDocLog(final DataRow updateParams, final String evtCode) {
        final BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code",DataRowUtils.getStringOrOld(updateParams,"org_code"));
        bsLogDto.getBody().setString("evt_code",evtCode);
        bsLogDto.getBody().setDate("evt_date",masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code",DataRowUtils.getStringOrOld(updateParams,"wp_out_code"));
        bsLogDto.getBody().setInt("doc_src_type",2);
        bsLogDto.add("mas_wp_out").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }

    @Override
    public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Runs before each header query; when no lb_code condition is present the query is left as
        // it is.
        Collection<ConditionDto> aList = selectParams.getConditionDto("lb_code");
        if (CollectionUtils.isNotEmpty(aList)) {
            // 做一个漂亮的自定义查询
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            // The filter value moves into fixedParams as the named parameter :lb_code before the
            // condition value is replaced with SQL text.
            fixedParams.setObject("lb_code", conditionDto.getCondition().getValue());
            // The condition becomes a raw SQL exists test linked to the header through the xx
            // alias. A header therefore matches when any of its detail rows has the requested
            // lb_code.
            conditionDto.getCondition().setValue("exists (select 1 from mas_wp_out_dt where org_code =xx.org_code and wp_out_code =xx.wp_out_code and lb_code = :lb_code)");
        }
    }
}
