/*
 * Handles the material receipt document. A header row lives in mas_rcv, with three child models:
 * material lines in mas_rcv_mtrl, LPN rows in mas_rcv_lpn, and withdrawal reasons in
 * bs_unapply_log. The constructor sets up SQL, numbering, defaults and verification rules. The
 * overridden framework hooks (submit, confirm, unsubmit, close, before and after update, virtual
 * import and after-select) call private check helpers, which look rows up through checkHelper and
 * throw BusinessException on failure. Header pmn_audit_stat moves 0→1 on submit and 1→2 on
 * confirm. Unsubmit steps it back one level, and close sets 3 from 1 or 2. Receivable quantities
 * are derived from bs_mn_mtrl, bs_mo_mtrlloc, bs_mn_lpn and other open receipts.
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
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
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
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.LongAdder;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 物料接收单Model类
 **/
@DataModel("mas/masRcv")
public class MasRcvModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation,
        ConfirmOperation, CloseDocOperation {

    /**
     * Used to generate rcv_code on insert and to write the bs document log after each state
     * change.
     */
    @Autowired
    private BsService bsService;

    /**
     * 构造方法，初始化数据模型
     */
    public MasRcvModel() {
        setModelCode("mas_rcv");
        // The fixed joins add display names for phase, wc, pt, pl, org, dept and the post, audit,
        // close, created and updated users. "where 1 = 1" lets every appended block start with
        // "and". Each $@…# block is an exists subquery. It matches headers through a detail row in
        // mas_rcv_mtrl (by mo_code, wp_code, rcv_by, store_code or mtrl_code) or in mas_rcv_lpn
        // (by lpn). This lets a receipt be found by a value stored only on its details.
        setBaseSelectSql("select mas_rcv.*,\n"
                + "bs_phase.phase_name, bs_phase.cal_res_type,bs_phase_mas.phase_resource, \n"
                + "bs_wc.wc_name, \n"
                + "bs_pt.pt_name, bs_pl.pl_name, \n"
                + "ims_org.org_name, ims_dept.dept_name, \n"
                + "post_user.user_name post_name, \n"
                + "audit_user.user_name audit_name, \n"
                + "close_user.user_name close_name, \n"
                + "vi_created_name.created_name, \n"
                + "vi_updated_name.updated_name \n"
                + "from mas_rcv \n"
                + "left join ims_org on mas_rcv.org_code = ims_org.org_code \n"
                + "left join bs_phase on mas_rcv.phase_code=bs_phase.phase_code and mas_rcv.org_code = bs_phase.org_code \n"
                + "left join bs_phase_mas on mas_rcv.phase_code=bs_phase_mas.phase_code and mas_rcv.org_code = bs_phase_mas.org_code \n"
                + "left join bs_pt on mas_rcv.pt_code=bs_pt.pt_code and mas_rcv.org_code = bs_pt.org_code \n"
                + "left join bs_pl on mas_rcv.pl_code=bs_pl.pl_code and mas_rcv.org_code = bs_pl.org_code \n"
                + "left join bs_wc on mas_rcv.wc_code=bs_wc.wc_code and mas_rcv.org_code = bs_wc.org_code \n"
                + "left join ims_dept on mas_rcv.dept_code=ims_dept.dept_code and mas_rcv.org_code = ims_dept.org_code \n"
                + "left join ims_user post_user on mas_rcv.post_by=post_user.user_code \n"
                + "left join ims_user audit_user on mas_rcv.audit_by=audit_user.user_code \n"
                + "left join ims_user close_user on mas_rcv.close_by=close_user.user_code \n"
                + "left join vi_created_name on mas_rcv.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on mas_rcv.updated_by=vi_updated_name.user_code \n"
                + "where 1 = 1 \n"
                + "$@and exists ( \n"
                + "select 1 from mas_rcv_mtrl a where a.org_code = mas_rcv.org_code and a.rcv_code =mas_rcv.rcv_code \n"
                + "$[a.mo_code =mo_code] )# \n"
                + "$@and exists ( \n"
                + "select 1 from mas_rcv_mtrl a where a.org_code = mas_rcv.org_code and a.rcv_code = mas_rcv.rcv_code \n"
                + "$[a.wp_code =wp_code])# \n"
                + "$@and exists ( \n"
                + "select 1 from mas_rcv_mtrl a where a.org_code = mas_rcv.org_code and a.rcv_code = mas_rcv.rcv_code \n"
                + "$[a.rcv_by =rcv_by])# \n"
                + "$@and exists ( \n"
                + "select 1 from mas_rcv_mtrl a where a.org_code = mas_rcv.org_code and a.rcv_code = mas_rcv.rcv_code \n"
                + "$[a.store_code =store_code])# \n"
                + "$@and exists ( \n"
                + "select 1 from mas_rcv_mtrl a where a.org_code = mas_rcv.org_code and a.rcv_code = mas_rcv.rcv_code \n"
                + "$[a.mtrl_code =mtrl_code])# \n"
                + "$@and exists ( \n"
                + "select 1 from mas_rcv_lpn b where b.org_code = mas_rcv.org_code and b.rcv_code = mas_rcv.rcv_code \n"
                + "$[b.lpn=lpn])# \n");

        // rcv_code is also filled on insert in checkBeforeUpdateRowForMasRcv, from the
        // MAS_RCV_CODE rule through bsService.createCode.
        setAutoCodeColumns(new String[]{"rcv_code"});
        // A new receipt starts with rcv_stat 0 and pmn_audit_stat 0. Only state 0 passes the
        // checks in submitRow and in header update and delete, so new receipts can be edited and
        // submitted.
        setDefaultValueProvider(values -> {
            values.setInt("rcv_stat", 0);
            values.setInt("pmn_audit_stat", 0);
        });

        // These header columns are reused through getUpdateWhereColumns(). Several helpers copy
        // them, falling back to old values, to build parameter rows for lookups on lines and
        // imports.
        setUpdateWhereColumns(new String[]{"org_code", "rcv_code", "phase_code", "pt_code", "pl_code", "wc_code"});
        long defaultCheckType = 9L;
        // Each relation rule names a header column and the table its value must exist in. The flag
        // value built by CoreUtils.bitOr is handed to the rule unchanged.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(new Object[]{9L})));
        addVerificationRule(new UpdateRelationVerificationRule("phase_code", "bs_phase",
                CoreUtils.bitOr(new Object[]{16393L})));
        addVerificationRule(new UpdateRelationVerificationRule("pt_code", "bs_pt",
                CoreUtils.bitOr(new Object[]{1545L})));
        addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept",
                CoreUtils.bitOr(new Object[]{9L})));

        // The line query returns stock_qty and dosage as literal 0. subAfterSelect replaces them
        // with computed values. The lines are bound to the parent through :org_code and :rcv_code.
        SubDataModel masRcvMtrlModel = new SubDataModel("mas_rcv_mtrl");
        masRcvMtrlModel.setBaseSelectSql("select mas_rcv_mtrl.*, \n"
                + "ims_user.user_name as rcv_name,0 stock_qty,0 dosage, \n"
                + "bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.munit,bs_mtrl.mtrl_spcl, \n"
                + "bs_store.store_name,bs_wp.wp_name, \n"
                + "bs_mo.cal_res_type,bs_mo.p_qty, \n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from mas_rcv_mtrl \n"
                + "left join ims_user on mas_rcv_mtrl.rcv_by=ims_user.user_code \n"
                + "left join bs_mtrl on mas_rcv_mtrl.mtrl_code=bs_mtrl.mtrl_code and mas_rcv_mtrl.org_code = bs_mtrl.org_code \n"
                + "left join bs_store on mas_rcv_mtrl.store_code=bs_store.store_code and mas_rcv_mtrl.org_code = bs_store.org_code \n"
                + "left join bs_wp on mas_rcv_mtrl.wp_code=bs_wp.wp_code and mas_rcv_mtrl.org_code = bs_wp.org_code \n"
                + "left join vi_created_name on mas_rcv_mtrl.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on mas_rcv_mtrl.updated_by=vi_updated_name.user_code \n"
                + "left join bs_mo on mas_rcv_mtrl.mo_code=bs_mo.mo_code and mas_rcv_mtrl.org_code = bs_mo.org_code \n"
                + "where mas_rcv_mtrl.org_code=:org_code and mas_rcv_mtrl.rcv_code=:rcv_code \n");
        // seq is numbered per receipt from 1. closeDocRow uses seq to pair an LPN row with a line
        // that has no wp_code.
        masRcvMtrlModel.setAutoIncColumnCode("seq");
        masRcvMtrlModel.setAutoIncBaseNum(1);
        // checkBeforeUpdateRowForMasRcvMtrl merges these line columns with the header's
        // update-where columns. Together they form the full key used to validate a line edit.
        masRcvMtrlModel.setUpdateWhereColumns(new String[]{"mo_code", "wp_code", "rcv_by", "mtrl_code"});
        // rcv_by must exist in mas_rcv_base. rcv_name is listed with the rule.
        masRcvMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("rcv_by", "mas_rcv_base",
                CoreUtils.bitOr(new Object[]{521L}), new String[]{"rcv_name"}));
        // A line's rcv_mtrl_qty must fall between zero and DbConstants.QTY_MAX_VALUE. The
        // cross-line limit per mo_code, wp_code and mtrl_code is enforced separately in
        // checkAfterUpdateMasRcvMtrl.
        masRcvMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("rcv_mtrl_qty",
                65537L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        add(masRcvMtrlModel);

        // The LPN rows of a receipt are keyed by rcv_code and org_code. unSubmitRow refuses to run
        // while any exist, and closeDocRow inspects them for unconfirmed receipts.
        SubDataModel masRcvLpnModel = new SubDataModel("mas_rcv_lpn");
        masRcvLpnModel.setBaseSelectSql("select a.*,c.mtrl_name,c.mtrl_desc,c.mtrl_spcl,d.store_name, \n"
                + "e.user_name rcv_mcfm_name, \n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from mas_rcv_lpn a \n"
                + "left join bs_mtrl c on a.mtrl_code = c.mtrl_code and a.org_code = c.org_code\n"
                + "left join bs_store d on a.store_code = d.store_code and a.org_code = d.org_code\n"
                + "left join ims_user e on a.rcv_mcfm_by=e.user_code and a.org_code = e.org_code\n"
                + "left join vi_created_name on a.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n"
                + "where a.rcv_code=:rcv_code and a.org_code=:org_code\n");
        add(masRcvLpnModel);
        // Lists the reasons written by insertBsUnapplyLog, linked through the header's global_id.
        // They are ordered by unapplylog_inc descending, the sequence value assigned at insert.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*, \n"
                + "vi_updated_name.updated_name \n"
                + "from bs_unapply_log \n"
                + "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code \n"
                + "where bs_unapply_log.unapply_global_id =:global_id \n");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }


    /**
     * 物料接收单自定义check方法
     *
     * @param params 前台参数
     * @return 返回校验成功的数据
     */
    @ResponseBody
    @RequestMapping(value = "/masRcvCustomCheck", method = RequestMethod.POST)
    public DataRow masRcvCustomCheck (@RequestBody final Params params) {
        // check_type is read as an Integer and selects one lookup. Case 1 validates mo_code
        // against bs_mo_mas, and case 2 validates wp_code. Case 3 validates the material, and
        // because check_type is present it also returns stock_qty and dosage. Case 4 builds a
        // proposed list of receipt lines.
        int checkType = checkHelper.checkParamsAndGetValue(params, "check_type", 3L, Integer.class);
        switch (checkType) {
            case 1:
                return checkForBsMoMas(params);
            case 2:
                return checkForBsWp(params);
            case 3:
                return checkForBsMtrl(params);
            case 4:
                return getRcvMtrlList(params);
            default:
                // Any other check_type ends the request, with the rejected value in the message.
                throw new BusinessException(messageHelper.getAsFormat("common.invalid.operator.type",
                        new Object[]{checkType}));
        }
    }

    @Override
    protected void subAfterSelect(AbstractModel model, DataRow params, DataTable dataTable) {
        // The sub model is compared by identity with the registered instance, so only
        // material-line selects get computed columns.
        if (model == getModel("mas_rcv_mtrl")) {
            // 计算字段库存数量、字段配比
            dataTable.forEach(row -> {
                // Each loaded line costs a bs_mo lookup, a stock query and a dosage query.
                // getStockQty also writes cur_date into the row, so returned lines carry that
                // extra field.
                row.setNumeric("stock_qty", getStockQty(row));
                row.setNumeric("dosage", getDosage(row));
            });
        }
    }

    /**
     * Each interface operation delegates to the inherited internal implementation. The per-row
     * state changes are in the overridden submitRow, confirmRow, unSubmitRow and closeDocRow
     * below.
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
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * Submit needs the stored header at pmn_audit_stat 0 and at least one mas_rcv_mtrl row. It
     * then moves the receipt to 1 and records who posted it and when.
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        // check过账状态
        DataRow masRcvRow = checkPmnAuditStat(dataRow, new int[]{0});
        // check从表不能为空
        checkDetailNotEmpty(masRcvRow, "mas_rcv_mtrl");

        // updateParams carries the new values, plus old values for the listed columns taken from
        // the incoming row. The same row is used for the update and for both log entries.
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("pmn_audit_stat", 1);
        // post_by is written as null when the request has no user.
        updateParams.setObject("post_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());

        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, dataRow,
                new String[]{"pmn_audit_stat", "post_by", "org_code", "rcv_code"});
        masterDaoHelper.updateTable("mas_rcv", updateParams);
        // The order is: update first, then the ims_log entry labelled with the submit button text,
        // then the bs document log with its event code.
        insertImsLog(updateParams, messageHelper.get("common.ui.button.submit"));
        insertBsDocLog(updateParams, "EVT_BS00034");
    }

    /**
     * Confirm accepts only a stored header at 1 and moves it to 2, recording audit_by and
     * audit_date.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // check过账状态
        checkPmnAuditStat(dataRow, new int[]{1});

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("pmn_audit_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());

        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, dataRow,
                new String[]{"pmn_audit_stat", "audit_by", "org_code", "rcv_code"});
        masterDaoHelper.updateTable("mas_rcv", updateParams);
        insertImsLog(updateParams, messageHelper.get("common.ui.button.confirm"));
        insertBsDocLog(updateParams, "EVT_BS00035");
    }

    /**
     * Withdrawal needs the stored header at 1 or 2, rcv_stat still 0 and no mas_rcv_lpn rows.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        // check过账状态 ,撤回只能在过账或者审核状态下
        DataRow masRcvRow = checkPmnAuditStat(dataRow, new int[]{1, 2});
        // 验证rcv_stat，如果已执行不能操作
        checkHelper.checkStat(masRcvRow, "rcv_code", "rcv_stat", 0);
        // 批次关联必须为空
        checkDetailNotEmpty(masRcvRow, "mas_rcv_lpn");
        DataRow updateParams = new DataRowImpl();
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, dataRow,
                new String[]{"pmn_audit_stat", "org_code", "rcv_code"});
        // The state steps back one level according to the incoming row. From 1 it goes to 0 and
        // clears post_by and post_date. From 2 it goes to 1 and clears only the audit fields, so
        // post_by stays. The cleared user is kept as old_post_by or old_audit_by for the logs.
        if (1 == dataRow.getInt("pmn_audit_stat")) {
            updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
            updateParams.setObject("pmn_audit_stat", 0);
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");
        }
        if (2 == dataRow.getInt("pmn_audit_stat")) {
            updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
            updateParams.setObject("pmn_audit_stat", 1);
            updateParams.setNull("audit_by");
            updateParams.setNull("audit_date");
        }
        masterDaoHelper.updateTable("mas_rcv", updateParams);
        // The reason may be absent. It is stored in bs_unapply_log against the row's global_id,
        // which is what the unapply log sub model queries by.
        String reason = params.getString("reason");
        insertBsUnapplyLog(dataRow, reason);
        insertImsLog(updateParams, messageHelper.get("common.ui.button.unsubmit"));
        insertBsDocLog(updateParams, "EVT_BS00031");
    }

    /**
     * Close needs the stored header at 1 or 2, and no pending LPN rows.
     */
    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        // check过账状态,关闭只允许过账或审核状态下
        DataRow masRcvRow = checkPmnAuditStat(dataRow, new int[]{1, 2});
        // 存在尚未收货确认的批次时不允许关闭
        String sql = " select 1 \n"
                + "from mas_rcv_lpn a \n"
                + "inner join mas_rcv_mtrl b on b.org_code =a.org_code and b.rcv_code =a.rcv_code \n"
                + "left join bs_mo mo on mo.mo_code =b.mo_code and mo.org_code =b.org_code \n"
                + "inner join bs_mn_lpn l on l.lpn_id = a.lpn_id and mo.mo_code = l.mn_code \n"
                + "where a.rcv_code =:rcv_code \n"
                + "and a.org_code=:org_code \n"
                + "and ((b.wp_code is null and b.seq=a.seq) or \n"
                + "(b.mo_code=a.mo_code and b.mtrl_code=a.mtrl_code and b.wp_code=a.wp_code)) \n"
                + "and l.lpn_mp_stat = 1 and l.is_rcv ='n' \n"
                + "and a.is_rcv_mcfm = 'n' \n"
                + "and mo.rcv_type in (1,2) \n"
                + " and (a.mn_inc is null or a.mn_inc=l.mn_inc) \n";
        // The stored header row supplies :rcv_code and :org_code. Any match stops the close with
        // mas.msg.1511.
        if (masterDaoHelper.hasData(sql, masRcvRow)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.1511",
                    new Object[]{dataRow.getString("rcv_code")}));
        }
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("pmn_audit_stat", 3);
        updateParams.setObject("close_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        // Unlike submit and confirm, the old values here come from the stored header row rather
        // than from the incoming row.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, masRcvRow,
                new String[]{"org_code", "rcv_code", "pmn_audit_stat", "close_by"});
        masterDaoHelper.updateTable("mas_rcv", updateParams);
        insertImsLog(updateParams, messageHelper.get("common.ui.button.closedoc"));
        insertBsDocLog(updateParams, "EVT_BS00030");
    }


    /**
     * check从表是否为空
     *
     * @param masRcvRow        主表数据
     * @param checkSubTableName 子表名称
     */
    private void checkDetailNotEmpty(DataRow masRcvRow, String checkSubTableName) {
        // One existence query serves both callers, and the assertion depends on the table name.
        // mas_rcv_mtrl must have rows. mas_rcv_lpn must have none. Any other name runs the query
        // and asserts nothing.
        String columnMsg = checkHelper.getColumnNameAndValue(masRcvRow, "rcv_code");
        // The table name is concatenated into the SQL. The callers in this class pass only the two
        // literal names.
        String querySql = "select 1 from " + checkSubTableName + " where org_code=:org_code and rcv_code=:rcv_code ";
        boolean detailNotEmpty = masterDaoHelper.hasData(querySql, masRcvRow);
        if ("mas_rcv_mtrl".equals(checkSubTableName)) {
            BusinessAssertion.isTrue(detailNotEmpty,
                    messageHelper.getAsFormat("mas.msg.0119",
                            new Object[]{columnMsg, messageHelper.get("mas.msg.1504")}));
        }
        if ("mas_rcv_lpn".equals(checkSubTableName)) {
            BusinessAssertion.isFalse(detailNotEmpty,
                    messageHelper.getAsFormat("mas.msg.1506", new Object[]{masRcvRow.getString("rcv_code")}));
        }
    }

    /**
     * 插入ims_log
     *
     * @param updateParams 更新前台数据
     * @param remark       操作名称
     */
    private void insertImsLog(DataRow updateParams, String remark) {
        // The whole update row is stored as log_data. doc_code is read with getStringOrOld so it
        // is found whether rcv_code was set as a new or an old value.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "rcv_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 插入bsdoclog
     *
     * @param updateParams 更新前台数据
     * @param evtCode      事件编码
     */
    private void insertBsDocLog(DataRow updateParams, String evtCode) {
        // The body holds the org, event code, server time, receipt code and doc_src_type 1. The
        // update row is attached under the mas_rcv table name.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "rcv_code"));
        bsLogDto.getBody().setInt("doc_src_type", 1);
        bsLogDto.add("mas_rcv").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * bs_unapply_log撤回日志表记录
     *
     * @param dataRow 操作前台数据
     * @param reason  撤回原因
     */
    private void insertBsUnapplyLog(DataRow dataRow, String reason) {
        // unapplylog_inc comes from the sequence of the same name. unapply_global_id ties the
        // entry to the header's global_id.
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * Virtual fields are checked for every model. Material-line import rows additionally get full
     * lookups against their parent header. The event is then marked applied for every model.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // 验证导入虚拟字段
        checkVirtualImportRow(event);
        if (event.getModel() == getModel("mas_rcv_mtrl")) {
            DataRow currentImportRow = event.getCurrentRow();
            // 检查数据
            checkMasRcvMtrlImportRow(currentImportRow, event.getParentRow());
        }
        event.setApplied(true);
    }

    /**
     * The model is dispatched by identity: header rows, material lines and LPN rows each take
     * their own branch.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        if (event.getModel() == this) {
            checkBeforeUpdateRowForMasRcv(event);
        }
        if (event.getModel() == getModel("mas_rcv_mtrl")) {
            checkBeforeUpdateRowForMasRcvMtrl(event);
        }
        if (event.getModel() == getModel("mas_rcv_lpn")) {
            // 批次数据不做校验
            event.setApplied(true);
        }
    }

    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        // After a header insert or update, the summed line quantities of the whole receipt are
        // checked again against their receivable limits.
        if (event.getModel() == this) {
            boolean isInsert = "insert".equals(event.getUpdateType());
            boolean isUpdate = "update".equals(event.getUpdateType());
            if (isInsert || isUpdate) {
                checkAfterUpdateMasRcvMtrl(event.getCurrentRow());
            }
        }
    }

    @Override
    protected void afterImport(DataRow importParams, DataRow result) {
        // Only the "import" step is handled. For a virtual mas_rcv_mtrl import, each result row
        // without an error is checked for a conflicting rcv_by. The result is rebuilt for any
        // model at that step.
        if ("import".equals(importParams.getString("step"))) {
            String importModeCode = importParams.getString("model_code");
            boolean isVirtualImport = "y".equals(importParams.getString("virtual_import"));
            if (isVirtualImport && "mas_rcv_mtrl".equals(importModeCode)) {
                // result_data holds the parsed import rows. The mas_rcv_mtrl entry in importParams
                // holds the lines already in the grid.
                DataTable importExcelData = result.getObject("result_data", DataTable.class);

                // 从表格中获取数据以便判断
                DataTable gridDataTable = importParams.getObject("mas_rcv_mtrl", DataTable.class);

                importExcelData.forEach(rcvMtrlRow -> {
                    if (rcvMtrlRow.notExistsOrIsEmpty("_error_message_")) {
                        checkImportMasRcvMtrl(rcvMtrlRow, importExcelData, gridDataTable);
                    }
                });
            }
            // 重新构造导入数据和结果
            importHelper.rebuildResult(importParams, result);
        }
    }

    /**
     * 获取物料库存量
     * 按条件求未过期批次 lpn_qty 的和
     *
     * @param inParams 前台参数
     * @return 库存量
     */
    private BigDecimal getStockQty(DataRow inParams) {
        // org_code, mo_code and mtrl_code are required. The bs_mo row supplies mo_type, which
        // chooses the quality filter.
        checkHelper.checkParams(inParams, new String[]{"org_code", "mo_code", "mtrl_code"}, 3L);
        // check工单信息
        DataRow bsMoRow = checkHelper.checkData("bs_mo", inParams, 1L);
        // cur_date is written into the caller's row so the query can bind it. This changes the row
        // passed in.
        inParams.setObject("cur_date", masterDaoHelper.getServerDateTime());
        StringBuilder querySql = new StringBuilder();
        // Sums lpn_qty over bs_lpn_stock rows that meet all of these: same material and org, the
        // given store only when store_code is non-empty, not expired (exp_date null or later than
        // server time), positive quantity, loc_stat 1, lock type 0, is_rc and is_scrap 'n'.
        querySql.append("  select sum (s.lpn_qty) stock_qty \n");
        querySql.append("  from bs_lpn_stock s \n");
        querySql.append("  where s.mtrl_code =:mtrl_code \n");
        if (inParams.existsAndNotEmpty("store_code")) {
            querySql.append("and s.store_code =:store_code \n");
        }
        querySql.append("and s.org_code =:org_code \n");
        querySql.append("and(s.exp_date is null or s.exp_date >:cur_date) \n");
        querySql.append("and s.lpn_qty > 0 and s.loc_stat = 1 \n");
        // For mo_type 1 or 2 any qlty_stat except 1 counts. For every other mo_type only qlty_stat
        // 2 counts.
        if (Arrays.asList(1, 2).contains(bsMoRow.getInt("mo_type"))) {
            querySql.append(" and s.qlty_stat<> 1 \n");
        } else {
            querySql.append("and s.qlty_stat = 2 \n");
        }
        querySql.append("and s.lpn_lock_type = 0 and s.is_rc = 'n' and s.is_scrap = 'n' \n");
        DataRow res = masterDaoHelper.selectOne(querySql.toString(), inParams);
        // A missing result row gives zero.
        return res != null ? res.getNumeric("stock_qty") : BigDecimal.ZERO;
    }

    /**
     * 获取物料配比
     *
     * @param params 前台参数
     * @return 配比
     */
    private BigDecimal getDosage(DataRow params) {
            // Takes the dosage of the main (is_main 'y') bs_mn_mtrl row whose mn_code equals the
            // row's mo_code. No such row gives zero.
            String querySql = "    select b.dosage from bs_mn_mtrl b \n"
                + "    where  b.is_main ='y' \n"
                + "    and b.org_code =:org_code \n"
                + "    and b.mtrl_code =:mtrl_code \n"
                + "    and b.mn_code=:mo_code \n";
        DataRow res = masterDaoHelper.selectOne(querySql, params);
        return res == null ? BigDecimal.ZERO : res.getNumeric("dosage");
    }

    /**
     * 验证导入虚拟字段
     *
     * @param rcvMtrlRow      接收行
     * @param importExcelData 导入表格
     * @param gridDataTable   表格数据
     */
    private void checkImportMasRcvMtrl(DataRowImpl rcvMtrlRow, DataTable importExcelData, DataTable gridDataTable) {
        // Rows share a key when their mo_code and mtrl_code match, and a key may belong to only
        // one rcv_by. The row's own entry never matches itself, because its rcv_by is equal. Other
        // import rows are considered only if they are error-free. Grid rows are all considered.
        String[] keyArr = new String[]{"mo_code", "mtrl_code"};
        String thisKey = BsUtils.getKey(rcvMtrlRow, keyArr);
        String thisRcvBy = rcvMtrlRow.getString("rcv_by");
        // Example: imports (MO1, M1, userA) and (MO1, M1, userB). The first row checked finds the
        // other with a different rcv_by and throws mas.msg.1518, which ends the whole forEach.
        boolean existFlag = importExcelData.stream().anyMatch(a -> a.notExistsOrIsEmpty("_error_message_")
                && thisKey.equals(BsUtils.getKey(a, keyArr)) && !thisRcvBy.equals(a.getString("rcv_by")));
        if (!existFlag) {
            existFlag = gridDataTable.stream().anyMatch(a -> thisKey.equals(BsUtils.getKey(a, keyArr))
                    && !thisRcvBy.equals(a.getString("rcv_by")));
        }
        if (existFlag) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.1518",
                    new Object[]{checkHelper.getColumnNameAndValue(rcvMtrlRow, keyArr)}));
        }
    }

    /**
     * 更新/插入后验证数量
     * @param dataRow 更新行
     */
    private void checkAfterUpdateMasRcvMtrl(DataRow dataRow) {
        // The header's update-where columns, with old-value fallback, supply org_code and
        // rcv_code.
        DataRow queryParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(queryParams, dataRow, getUpdateWhereColumns());
        // The sum covers every line of this receipt grouped by mo_code, wp_code and mtrl_code.
        // Example: two lines of MO1/W1/M1 with 30 and 50 give one group of 80.
        String querySql = "  select mo_code,wp_code,mtrl_code,sum(rcv_mtrl_qty) rcv_mtrl_qty \n"
                + " from mas_rcv_mtrl \n"
                + " where rcv_code =:rcv_code \n"
                + " and org_code =:org_code \n"
                + " group by mo_code,wp_code,mtrl_code ";
        // 更新某个值后还要重新验证多个相关行的sum应该小于最大数量
        DataTable rcvMtrlTable = masterDaoHelper.select(querySql, queryParams);
        String[] keyColumnArr = {"mo_code", "wp_code", "mtrl_code"};
        Map<String, BigDecimal> maxRcvQtyMap = new HashMap<>(16);
        // The group by makes each key unique, so every limit is computed once and stored in the
        // map before it is compared.
        rcvMtrlTable.forEach(mtrlRow -> {
            String thisKey = BsUtils.getKey(mtrlRow, keyColumnArr);
            if (!maxRcvQtyMap.containsKey(thisKey)) {
                // The group row supplies mo_code, wp_code and mtrl_code, and queryParams adds
                // org_code and rcv_code. The two sets of columns do not overlap.
                DataRow queryQtyParams = DataRowImpl.create().addAll(mtrlRow).addAll(queryParams);
                BigDecimal maxRcvQty = getMaxRcvMtrlQty(queryQtyParams);
                // A limit of zero or less means nothing is left to receive, and the line is
                // rejected with mas.msg.1519.
                if (NumberUtils.lessEqual(maxRcvQty, BigDecimal.ZERO)) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.1519",
                            new Object[]{mtrlRow.getString("mtrl_code")}));
                }
                maxRcvQtyMap.put(thisKey, maxRcvQty);
            }
            BigDecimal sumRcvQty = mtrlRow.getNumeric("rcv_mtrl_qty");
            BigDecimal maxRcvQty = maxRcvQtyMap.get(thisKey).max(BigDecimal.ZERO);
            // Example: the group sums to 80 against a limit of 70. The check fails and
            // mas.msg.1522 reports 80 and 70.
            if (NumberUtils.lessEqual(mtrlRow.getNumeric("rcv_mtrl_qty"), maxRcvQty)) {
                // 数量小于最大接收量，后面的检查不需要
                return;
            }
            String columnMsg = checkHelper.getColumnNameAndValue(mtrlRow, keyColumnArr);
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.1522",
                    new Object[]{columnMsg, sumRcvQty, maxRcvQty}));
        });
    }

    /**
     * 计算物料最大接收数量
     *
     * @param params 前台参数
     * @return 最大接收数量
     */
    private BigDecimal getMaxRcvMtrlQty(DataRow params) {
        // mtrl_code is present, so the location query is narrowed to one material. It throws if no
        // row is found, and only the first row is used.
        DataTable locInfoTable = getRcvMtrlLocData(params);
        DataRow locInfo = locInfoTable.get(0);
        // Copying rcv_code makes getRcvMtrlInfo exclude this receipt. Its own lines are summed by
        // the caller and must not be counted twice.
        if (params.existsAndNotEmpty("rcv_code")) {
            locInfo.setString("rcv_code", params.getString("rcv_code"));
        }
        DataRow mpInfo = getRcvMtrlMpInfo(locInfo);
        DataRow rcvInfo = getRcvMtrlInfo(locInfo);
        BigDecimal locTnQty = getNumberOrDefaultZero(locInfo, "tn_qty");
        BigDecimal locWpQty = getNumberOrDefaultZero(locInfo, "demand_qty");
        BigDecimal mpTnQty = getNumberOrDefaultZero(mpInfo, "total_mp_qty");
        BigDecimal mpWpQty = getNumberOrDefaultZero(mpInfo, "wp_mp_qty");
        BigDecimal rcvTnQty = getNumberOrDefaultZero(rcvInfo, "total_uncmp_qty");
        BigDecimal rcvWpQty = getNumberOrDefaultZero(rcvInfo, "wp_uncmp_qty");
        // The limit is min(tn_qty − total_mp_qty − total_uncmp_qty, demand_qty − wp_mp_qty −
        // wp_uncmp_qty). Missing values count as zero. Example: 100−30−20 = 50 and 40−10−5 = 25,
        // so the limit is 25.
        BigDecimal diffTnQty = NumberUtils.subtract(NumberUtils.subtract(locTnQty, mpTnQty), rcvTnQty);
        BigDecimal diffWpQty = NumberUtils.subtract(NumberUtils.subtract(locWpQty, mpWpQty), rcvWpQty);
        return diffTnQty.min(diffWpQty);
    }

    /**
     * 验证接收物料行导入虚拟字段和本身字段
     *
     * @param importRow 导入行
     * @param parentRow 主表数据
     */
    private void checkMasRcvMtrlImportRow(DataRow importRow, DataRow parentRow) {
        // Rows already flagged with an error by earlier import checks are left as they are.
        if (importRow.existsAndNotEmpty("_error_message_")) {
            return;
        }
        // The lookups run in order: mo, then wp, then an optional store, then material. Each step
        // adds the code it needs to checkParams, because every later check requires the earlier
        // codes.
        DataRow checkParams = BsUtils.deepCopyColumnValueRow(parentRow, getUpdateWhereColumns());
        checkParams.setString("mo_code", importRow.getString("mo_code"));
        DataRow bsMoMasRow = checkForBsMoMas(checkParams);
        checkParams.setString("wp_code", importRow.getString("wp_code"));
        DataRow bsWpRow = checkForBsWp(checkParams);
        if (importRow.existsAndNotEmpty("store_code")) {
            checkParams.setString("store_code", importRow.getString("store_code"));
            DataRow bsStoreRow = checkForBsStore(checkParams);
            importRow.setString("store_name", bsStoreRow.getString("store_name"));
        }
        checkParams.setString("mtrl_code", importRow.getString("mtrl_code"));
        // Setting check_type makes checkForBsMtrl also compute stock_qty and dosage, which are
        // copied onto the import row below.
        checkParams.setInt("check_type", 3);
        DataRow bsMtrlRow = checkForBsMtrl(checkParams);
        // When wp_code is a comma list, checkForBsWp returns an empty row, so wp_name is taken
        // from that empty row.
        importRow.setString("wp_name", bsWpRow.getString("wp_name"));
        importRow.setString("mtrl_name", bsMtrlRow.getString("mtrl_name"));
        importRow.setNumeric("p_qty", bsMoMasRow.getNumeric("p_qty"));
        importRow.setNumeric("stock_qty", bsMtrlRow.getNumeric("stock_qty"));
        importRow.setNumeric("dosage", bsMtrlRow.getNumeric("dosage"));
    }

    /**
     * 校验插入/更新接收物料数据
     *
     * @param event 事件对象
     */
    private void checkBeforeUpdateRowForMasRcvMtrl(UpdateRowEventObject event) {
        // Deletes of material lines are not checked here.
        if ("delete".equals(event.getUpdateType())) {
            return;
        }
        // 更新即验证
        DataRow currentRow = event.getCurrentRow();
        DataRow checkRow = DataRowImpl.create();
        // The header key is merged with the line key, each falling back to old values. A partial
        // update of one column is therefore still checked against the full set of codes.
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkRow, event.getParentRow(), getUpdateWhereColumns());
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkRow, currentRow, event.getModel().getUpdateWhereColumns());
        // Lookups run only for columns sent in this update. exists is enough for mo_code, wp_code
        // and mtrl_code, while store_code must be non-empty.
        if (currentRow.exists("mo_code")) {
            checkForBsMoMas(checkRow);
        }
        if (currentRow.exists("wp_code")) {
            checkForBsWp(checkRow);
        }
        if (currentRow.existsAndNotEmpty("store_code")) {
            checkRow.setString("store_code", currentRow.getString("store_code"));
            checkForBsStore(checkRow);
        }
        if (currentRow.exists("mtrl_code")) {
            // checkRow has no check_type, so no stock or dosage is computed here.
            checkForBsMtrl(checkRow);
        }
    }

    /**
     * 处理插入/更新前物料接收单数据
     *
     * @param event 事件对象
     */
    private void checkBeforeUpdateRowForMasRcv(UpdateRowEventObject event) {
        String updateType = event.getUpdateType();
        DataRow currentRow = event.getCurrentRow();
        // check pmn_audit_stat 修改、删除此时只能在待过账状态下
        if (Arrays.asList("delete", "update").contains(updateType)) {
            checkPmnAuditStat(currentRow, new int[]{0});
            if ("delete".equals(updateType)) {
                return;
            }
        }

        // 如果为新增,则生成编号
        if ("insert".equals(updateType)) {
            DataRow createCodeParams = DataRowImpl.create();
            createCodeParams.setString("org_code", currentRow.getString("org_code"));
            createCodeParams.setString("dn_rule_code", "MAS_RCV_CODE");
            currentRow.setString("rcv_code", bsService.createCode(createCodeParams));
        }

        DataRow checkParams = DataRowImpl.create();
        long defaultCheckType = 9L;
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, currentRow, getUpdateWhereColumns());

        // wc_code and pl_code are checked only when given and non-empty, against bs_wc and bs_pl.
        if (currentRow.existsAndNotEmpty("wc_code")) {
            checkHelper.checkData("bs_wc", checkParams, 521L);
        }
        if (currentRow.existsAndNotEmpty("pl_code")) {
            checkHelper.checkData("bs_pl", checkParams, 8713L);
        }
    }

    /**
     * 校验工序编号
     *
     * @param params 前台参数
     * @return 校验通过的工序数据
     */
    private DataRow checkForBsWp(DataRow params) {
        // All four codes are required. bs_phase is looked up to read cal_res_type.
        checkHelper.checkDataRow(params, new String[]{"org_code", "phase_code", "mo_code", "wp_code"}, 3L);
        BigInteger checkType = CoreUtils.bitOr(new Object[]{1L, 8L, 512L, 16777216L});
        DataRow bsPhaseRow = checkHelper.checkData("bs_phase", params, 1L);
        // When cal_res_type is 2, one more flag is ORed into the bs_wp check type.
        if (2 == bsPhaseRow.getInt("cal_res_type")) {
            checkType = CoreUtils.bitOr(new Object[]{checkType, 33554432L});
        }
        DataRow checkParams = BsUtils.deepCopyColumnValueRow(params,
                new String[]{"org_code", "phase_code", "mo_code", "wp_code"});
        // A comma list is split with StringUtils.split, which drops empty tokens: "W1,,W2" checks
        // W1 and W2. An empty row is then returned instead of a bs_wp row.
        if (checkParams.getString("wp_code").contains(",")) {
            String wpCodeStr = checkParams.getString("wp_code");
            String[] wpGroup = StringUtils.split(wpCodeStr, ",");
            for (String code : wpGroup) {
                checkParams.setString("wp_code", code);
                checkHelper.checkData("bs_wp", checkParams, checkType);
            }
            return DataRowImpl.create();
        } else {
            return checkHelper.checkData("bs_wp", checkParams, checkType);
        }
    }

    /**
     * 校验生产单号相关编号
     *
     * @param params 前台参数
     * @return 校验通过的工单数据
     */
    private DataRow checkForBsMoMas(DataRow params) {
        // org_code, mo_code, phase_code and pt_code are required, and the base check type is
        // fixed.
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "phase_code", "pt_code"}, 3L);
        long checkType = 460289L;
        DataRow checkParams = BsUtils.deepCopyColumnValueRow(params,
                new String[]{"org_code", "mo_code", "phase_code", "pt_code"});
        // A non-empty pl_code or wc_code adds a flag and passes the code through, so the bs_mo_mas
        // lookup is checked against it as well.
        if (params.existsAndNotEmpty("pl_code")) {
            checkType |= 0x8000L;
            checkParams.setObject("pl_code", params.getString("pl_code"));
        }
        if (params.existsAndNotEmpty("wc_code")) {
            checkType |= 0x4000L;
            checkParams.setObject("wc_code", params.getString("wc_code"));
        }
        DataRow bsMoMasRow = checkHelper.checkData("bs_mo_mas", checkParams, checkType);
        // 工单是否允许包含POS
        if (0 == bsMoMasRow.getInt("include_pos")) {
            // An order with include_pos 0 is rejected with bs.msg.0812.
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.0812",
                    new Object[]{bsMoMasRow.getString("mo_code")}));
        }
        // check mtrl_mp_stat 状态
        checkHelper.checkStat(bsMoMasRow, "mo_code", "mtrl_mp_stat", new int[]{0, 1});
        return bsMoMasRow;
    }

    /**
     * 检查仓库编号合法
     *
     * @param params 前台参数
     * @return 校验通过的仓库数据
     */
    private DataRow checkForBsStore(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "store_code"}, 3L);
        // The lookup works on a copy. mn_code is set from mo_code on that copy, so the caller's
        // row is not changed.
        DataRow checkParams = DataRowImpl.create().addAll(params);
        checkParams.setString("mn_code", checkParams.getString("mo_code"));
        long bsStoreCheckType = 2163209L;
        return checkHelper.checkData("bs_store", checkParams, bsStoreCheckType);
    }

    /**
     * 接收人编号合法
     *
     * @param params 前台参数
     * @return 校验通过的接收人数据
     */
    private DataRow checkForMasRcvBy(DataRow params) {
        // org_code and rcv_by are required. The returned mas_rcv_base row supplies the rcv_name
        // that checkQueryParmas copies.
        checkHelper.checkDataRow(params, new String[]{"org_code", "rcv_by"}, 3L);
        DataRow checkParams = DataRowImpl.create().addAll(params);
        long masRcvByCheckType = 521L;
        return checkHelper.checkData("mas_rcv_base", checkParams, masRcvByCheckType);
    }

    /**
     * 校验物料编号合法
     *
     * @param params 前台参数
     * @return 校验通过的物料数据
     */
    private DataRow checkForBsMtrl(DataRow params) {
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code", "mtrl_code"}, 3L);
        DataRow checkParams = DataRowImpl.create().addAll(params);
        long bsMtrlCheckType = 9L;
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, bsMtrlCheckType);
        // bs_mo_mtrlloc must hold at least one row for this mo_code, wp_code and mtrl_code
        // (mas.msg.1133), and at least one of them must be a main row (bs.msg.3756).
        String querySql = "  select is_main \n"
                + "from bs_mo_mtrlloc x where x.org_code =:org_code \n"
                + "and x.wp_code =:wp_code \n"
                + "and x.mo_code=:mo_code \n"
                + "and x.mtrl_code =:mtrl_code \n";
        DataTable mtrllocTable = masterDaoHelper.select(querySql, checkParams);
        String columnMsg = checkHelper.getColumnNameAndValue(checkParams,
                new String[]{"mo_code", "wp_code", "mtrl_code"});
        BusinessAssertion.isFalse(mtrllocTable.isEmpty(),
                messageHelper.getAsFormat("mas.msg.1133", new Object[]{columnMsg}));
        boolean flag = mtrllocTable.stream().anyMatch(a -> "y".equals(a.getString("is_main")));
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("bs.msg.3756",
                new Object[]{params.getString("mtrl_code"),
                        params.getString("mo_code") + messageHelper.get("common.stopsign")
                                + checkHelper.getColumnNameAndValue(params, "wp_code")}));
        // Stock and dosage are added only when check_type is present. getStockQty also writes
        // cur_date into params.
        if (params.existsAndNotEmpty("check_type")) {
            bsMtrlRow.setNumeric("stock_qty", getStockQty(params));
            bsMtrlRow.setNumeric("dosage", getDosage(params));
        }
        return bsMtrlRow;
    }

    /**
     * 获取接收物料
     *
     * @param params 前台传入参数 包含mo code  rcv_by  wp code  t_qty p_qty org_code等
     * @return mas_rcv_mtrl list
     */
    private DataRow getRcvMtrlList(DataRow params) {
        DataTable resultData = new DataTable();
        // checkRow returns the validated inputs together with wp_code_list, rcv_name, p_qty and,
        // when a store is given, store_name.
        DataRow checkRow = checkQueryParmas(params);
        // queryParams is a single row reused across the loop. Each wp_code replaces the previous
        // one before its location query runs.
        List<String> wpList = checkRow.getObject("wp_code_list", List.class);
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, new String[]{"org_code", "mo_code", "rcv_code"});
        BigDecimal pQty = params.getNumeric("p_qty");
        BigDecimal tQty = params.getNumeric("t_qty");
        // A LongAdder serves as a counter that the lambda can change. seq counts across every
        // wp_code in the list, starting at 1.
        LongAdder seq = new LongAdder();
        wpList.forEach(wpCode -> {
            queryParams.setString("wp_code", wpCode);
            for (DataRowImpl locInfo : getRcvMtrlLocData(queryParams).getRows()) {
                if (queryParams.existsAndNotEmpty("rcv_code")) {
                    locInfo.setString("rcv_code", queryParams.getString("rcv_code"));
                }
                DataRow mpInfo = getRcvMtrlMpInfo(locInfo);
                DataRow rcvInfo = getRcvMtrlInfo(locInfo);
                BigDecimal locTnQty = getNumberOrDefaultZero(locInfo, "tn_qty");
                BigDecimal locWpQty = getNumberOrDefaultZero(locInfo, "demand_qty");
                BigDecimal mpTnQty = getNumberOrDefaultZero(mpInfo, "total_mp_qty");
                BigDecimal mpWpQty = getNumberOrDefaultZero(mpInfo, "wp_mp_qty");
                BigDecimal rcvTnQty = getNumberOrDefaultZero(rcvInfo, "total_uncmp_qty");
                BigDecimal rcvWpQty = getNumberOrDefaultZero(rcvInfo, "wp_uncmp_qty");
                BigDecimal sumTnQty = NumberUtils.add(mpTnQty, rcvTnQty);
                BigDecimal sumWpQty = NumberUtils.add(mpWpQty, rcvWpQty);
                // 如果有一个数量没超，则需要
                if (NumberUtils.less(locTnQty, sumTnQty) && NumberUtils.less(locWpQty, sumWpQty)) {
                    continue;
                }
                // 获取差值和P/T * WP_QTY
                BigDecimal diffTnQty = NumberUtils.subtract(NumberUtils.subtract(locTnQty, mpTnQty), rcvTnQty);
                BigDecimal diffWpQty = NumberUtils.subtract(NumberUtils.subtract(locWpQty, mpWpQty), rcvWpQty);
                // planRcvQty = demand_qty × t_qty / p_qty, with p_qty read from the request.
                // Example: demand 40, t_qty 50, p_qty 100 gives a plan of 20.
                BigDecimal planRcvQty = NumberUtils.divide(NumberUtils.multiply(locWpQty, tQty), pQty);
                BsUtils.setColumnCodeAndValueFromRow(locInfo, checkRow,
                        new String[]{"rcv_by", "rcv_name", "store_code", "store_name", "p_qty"});
                seq.increment();
                locInfo.setLong("seq", seq.longValue());
                locInfo.setNumeric("cmp_qty", BigDecimal.ZERO);
                // rcv_code is used only to exclude this receipt in getRcvMtrlInfo and is removed
                // before the row is returned.
                locInfo.remove("rcv_code");
                // The row takes the plan if both remainders cover it, otherwise the smaller
                // remainder. A remainder at or below zero drops the row. Example: remainders 50
                // and 25 against a plan of 20 give 20. Remainders 50 and 15 give 15. Remainders 50
                // and 0 drop the row.
                if (NumberUtils.greaterEqual(diffTnQty, planRcvQty) && NumberUtils.greaterEqual(diffWpQty, planRcvQty)) {
                    // 计划接收数量是接收量
                    locInfo.setNumeric("rcv_mtrl_qty", planRcvQty);
                } else if (NumberUtils.lessEqual(diffTnQty.min(diffWpQty), BigDecimal.ZERO)) {
                    continue;
                } else {
                    // 接收量为两个差值中的较小者
                    locInfo.setNumeric("rcv_mtrl_qty", diffTnQty.min(diffWpQty));
                }
                // A proposed line starts fully uncompleted. uncmp_qty is what getRcvMtrlInfo sums
                // when other receipts compute their limits.
                locInfo.setNumeric("uncmp_qty", locInfo.getNumeric("rcv_mtrl_qty"));
                // store_code was copied from checkRow, so stock is restricted to the chosen store
                // when one was given.
                locInfo.setNumeric("stock_qty", getStockQty(locInfo));
                locInfo.setNumeric("dosage", getDosage(locInfo));
                resultData.add(locInfo);
            }
        });
        // If every location row was dropped, the request fails with mas.msg.1135, naming mo_code
        // and wp_code.
        if (resultData.isEmpty()) {
            String columnMsg = checkHelper.getColumnNameAndValue(params, new String[]{"mo_code", "wp_code"});
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.1135", new Object[]{columnMsg}));
        }
        DataRow result = DataRowImpl.create();
        result.setObject("rcv_mtrl_list", resultData);
        return result;
    }

    /**
     * 检查物料查询参数
     * @param params 前台参数
     * @return 检查通过的数据、虚拟字段
     */
    private DataRow checkQueryParmas(DataRow params) {
        String[] isRequiredColumns = new String[]{"org_code", "mo_code", "phase_code", "pt_code", "rcv_by", "wp_code", "t_qty"};

        // All of org_code, mo_code, phase_code, pt_code, rcv_by, wp_code and t_qty must be
        // present.
        checkHelper.checkDataRow(params, isRequiredColumns, 3L);
        DataRow checkRow = DataRowImpl.create().addAll(params);
        DataRow bsMoRow = checkForBsMoMas(checkRow);
        // t_qty is range-checked from zero to the p_qty of the validated bs_mo_mas row.
        checkHelper.checkNumberDataRow(params, "t_qty", 65539L, BigDecimal.ZERO, bsMoRow.getNumeric("p_qty"));
        checkForBsWp(checkRow);
        String wpCodeStr = params.getString("wp_code");
        // A comma list becomes the fixed-size list from Arrays.asList. A single code becomes a
        // one-element list, so the caller can always iterate.
        if (wpCodeStr.contains(",")) {
            String[] wpGroup = StringUtils.split(wpCodeStr, ",");
            checkRow.setObject("wp_code_list", Arrays.asList(wpGroup));
        } else {
            checkRow.setObject("wp_code_list", Collections.singletonList(wpCodeStr));
        }
        if (checkRow.existsAndNotEmpty("store_code")) {
            DataRow bsStoreRow = checkForBsStore(checkRow);
            checkRow.setString("store_name", bsStoreRow.getString("store_name"));
        }
        DataRow masRcvByRow = checkForMasRcvBy(checkRow);
        checkRow.setString("rcv_name", masRcvByRow.getString("rcv_name"));
        checkRow.setNumeric("p_qty", bsMoRow.getNumeric("p_qty"));
        return checkRow;
    }

    /**
     * 获取工单主料在工序上的需求数据
     * @param queryParams 前台参数
     * @return 查询页面rcv_mtrl_list所需要的字段
     */
    private DataTable getRcvMtrlLocData(DataRow queryParams) {
        // One row is returned per main material of the order at the given wp_code. demand_qty is
        // the material's tn_qty split by that location's share of dosage. Example: tn_qty 100 with
        // location dosages 1 and 3 gives totaldosage 4, so the location with dosage 3 gets 75.
        String queryLocSql = "  select b.org_code,b.mn_code mo_code,t.wp_code,w.wp_name, \n"
                + " b.mtrl_code,m.mtrl_name,m.mtrl_desc,b.dosage,b.tn_qty,0 rcv_mtrl_qty, \n"
                + " b.tn_qty * t.dosage / t.totaldosage demand_qty \n"
                + " from bs_mn_mtrl b \n"
                + " join bs_mtrl m on m.mtrl_code =b.mtrl_code and b.org_code =m.org_code \n"
                + " join (select bm.*, \n"
                + " sum(bm.dosage) over(partition by bm.mtrl_code) totaldosage from bs_mo_mtrlloc bm \n"
                + " where bm.is_main='y' and bm.mo_code =:mo_code ) t \n"
                + " on t.mtrl_code=b.mtrl_code and t.mo_code=b.mn_code and t.org_code=b.org_code \n"
                + " join bs_wp w on w.wp_code =t.wp_code and w.org_code =t.org_code \n"
                + " where b.org_code =:org_code \n"
                + " and t.wp_code =:wp_code \n"
                + " and b.is_main ='y' \n";
        if (queryParams.existsAndNotEmpty("mtrl_code")) {
            queryLocSql += "and b.mtrl_code =:mtrl_code \n";
        }

        DataTable locTable = masterDaoHelper.select(queryLocSql, queryParams);
        // An empty result throws mas.msg.1133. The message names mtrl_code too when one was given.
        if (locTable.isEmpty()) {
            if (queryParams.existsAndNotEmpty("mtrl_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.1133",
                            new Object[]{checkHelper.getColumnNameAndValue(queryParams,
                                    new String[]{"mo_code", "wp_code", "mtrl_code"})}));
            } else {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.1133",
                            new Object[]{checkHelper.getColumnNameAndValue(queryParams,
                                    new String[]{"mo_code", "wp_code"})}));
            }
        }
        return locTable;
    }

    /**
     * 获取其他未结接收单中该物料的未完成量
     * 必要字段：org_code，mo_code，wp_code，mtrl_code
     * @param locInfo 前台参数
     * @return 物料的未完成量
     */
    private DataRow getRcvMtrlInfo(DataRow locInfo) {
        // Sums uncmp_qty over lines of receipts with rcv_stat 0 or 1 and pmn_audit_stat 0 to 2, so
        // closed receipts at 3 are excluded. Only lines with the same mo_code and mtrl_code and a
        // positive uncmp_qty count. The sum is taken overall and for the given wp_code.
        String querySql = " select sum(b.uncmp_qty) total_uncmp_qty, \n"
                + " sum(case when  b.wp_code =:wp_code then b.uncmp_qty else 0 end ) wp_uncmp_qty \n"
                + " from mas_rcv a \n"
                + " left join mas_rcv_mtrl b on a.rcv_code = b.rcv_code and a.org_code = b.org_code \n"
                + " where b.mo_code =:mo_code and a.org_code =:org_code \n"
                + " and a.rcv_stat in (0,1) and a.pmn_audit_stat in (0,1,2) \n"
                + " and b.uncmp_qty > 0 and b.mtrl_code =:mtrl_code \n";
        // Leaving out the current receipt prevents its lines from being counted both here and in
        // the caller's own sum.
        if (locInfo.existsAndNotEmpty("rcv_code")) {
            querySql += " and a.rcv_code <> :rcv_code ";
        }
        return masterDaoHelper.selectOne(querySql, locInfo);
    }

    /**
     * 获取bs_mn_lpn中该物料的已配数量
     * @param locInfo 前台参数
     * @return total_mp_qty、wp_mp_qty
     */
    private DataRow getRcvMtrlMpInfo(DataRow locInfo) {
        // Selects bs_mn_lpn rows for the material that either have mn_code_t equal to the mo_code
        // with lpn_mp_stat 6, or mn_code equal to the mo_code. The first kind counts remain_qty,
        // and every other row counts lpn_init_qty − bk_qty. wp_mp_qty applies the same rule but
        // keeps only rows whose matching wp column equals wp_code.
        String querySql = " select sum(case when b.mn_code_t=:mo_code and b.lpn_mp_stat = 6 then  b.remain_qty  "
                + "else b.lpn_init_qty-b.bk_qty  end) total_mp_qty ,\n"
                + " sum(case when b.mn_code_t=:mo_code and b.wp_code_t =:wp_code \n"
                + " and b.lpn_mp_stat= 6 then b.remain_qty when  b.mn_code=:mo_code and b.wp_code =:wp_code \n"
                + " then b.lpn_init_qty-b.bk_qty else 0 end ) wp_mp_qty \n"
                + " from  bs_mn_lpn b \n"
                + " where  (b.mn_code_t=:mo_code and b.lpn_mp_stat=6 or b.mn_code=:mo_code ) \n"
                + " and b.org_code=:org_code \n"
                + " and b.main_code=:mtrl_code \n";
        return masterDaoHelper.selectOne(querySql, locInfo);
    }

    /**
     * 获取的数据可能为null或者是不存在的，但由于后续计算不识别null和不存在数据，则将其设置为默认值0
     *
     * @param row row
     * @param key key
     * @return 数值
     */
    private BigDecimal getNumberOrDefaultZero(DataRow row, String key) {
        // selectOne may return no row, and a sum over no rows may come back null. Both cases yield
        // zero, so the subtraction chains always get a number.
        if (null == row || row.notExistsOrIsNull(key)) {
            return BigDecimal.ZERO;
        }
        return row.getNumeric(key);
    }

    /**
     * check过账状态
     *
     * @param dataRow    数据
     * @param statValues 状态值
     * @return 接收单数据
     */
    private DataRow checkPmnAuditStat(DataRow dataRow, int[] statValues) {
        // The header is reloaded from the database by org_code and rcv_code, using old values when
        // new ones are absent. Its stored pmn_audit_stat must be one of statValues. The returned
        // stored row is what callers rely on for further checks.
        DataRow checkParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, dataRow, new String[]{"org_code", "rcv_code"});
        DataRow masRcvRow = checkHelper.checkData("mas_rcv", checkParams, 1L);
        checkHelper.checkStat(masRcvRow, "rcv_code", "pmn_audit_stat", statValues);
        return masRcvRow;
    }
}
