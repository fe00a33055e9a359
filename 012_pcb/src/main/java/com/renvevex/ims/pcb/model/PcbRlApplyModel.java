/*
 * Manages resource application documents stored in pcb_rl_apply, each tied to a lock-reason
 * application in pcb_sl_apply by org_code and sl_apply_code. The list query pulls descriptive
 * fields from that lock-reason application, and a sub model lists void-log entries that share the
 * document's global_id. Submit moves rl_stat from 0 to 1, confirm from 1 to 2, and unsubmit from 1
 * back to 0. Each transition checks the stored status, updates the row with new values plus
 * old_-prefixed client values, and then writes an operation log and a document event log. Confirm
 * also records elapsed hours and asks the unhold service to release device holds raised by the
 * linked lock-reason application.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.pcb.prodqualitymanage.PcbDevUnHoldService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.core.util.UserDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 有限资源申请
 */
@DataModel("pcb/pcbRlApply")
public class PcbRlApplyModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

    /**
     * Receives the document event logs written by insertBsDocLog after every status change.
     */
    @Autowired
    private BsService bsService;
    /**
     * Used only by confirmRow, first to look up hold details and then to save the unhold request.
     */
    @Autowired
    private PcbDevUnHoldService pcbDevUnHoldService;

    public PcbRlApplyModel() {
        setModelCode("pcb_rl_apply");
        // component_code is selected three times under different aliases and joined to both bs_pl
        // and pcb_dev_group, so both candidate names are loaded and afterSelect can pick one by
        // component_type. The post and audit users are joined on user_code alone, without
        // org_code. Left joins keep a document even when a referenced row is missing; its names
        // then come back null.
        setBaseSelectSql("""
                select pcb_rl_apply.*,
                pcb_sl_apply.sl_type_code,vi_bs_sl_type.sl_type_name,
                pcb_sl_apply.wp_code,bs_wp.wp_name,
                bs_wp_pcb.component_type,
                pcb_sl_apply.dev_code,bs_dev.dev_name,
                pcb_sl_apply.component_code,
                pcb_sl_apply.sl_by,ims_user.user_name sl_by_name,
                pcb_sl_apply.sl_date,pcb_sl_apply.sl_reason,\s
                ims_org.org_name,
                pcb_sl_apply.component_code pl_code,
                bs_pl.pl_name,
                pcb_sl_apply.component_code dev_group_code,
                pcb_dev_group.dev_group_name,
                post_user.user_name post_name,
                audit_user.user_name audit_name,
                vi_created_name.created_name,
                vi_updated_name.updated_name
                from pcb_rl_apply
                left join ims_org on pcb_rl_apply.org_code = ims_org.org_code
                left join pcb_sl_apply on pcb_sl_apply.org_code=pcb_rl_apply.org_code and pcb_sl_apply.sl_apply_code=pcb_rl_apply.sl_apply_code
                left join bs_wp on pcb_sl_apply.org_code=bs_wp.org_code and pcb_sl_apply.wp_code=bs_wp.wp_code
                left join bs_dev on pcb_sl_apply.org_code=bs_dev.org_code and pcb_sl_apply.dev_code=bs_dev.dev_code
                left join bs_pl on pcb_sl_apply.org_code=bs_pl.org_code and pcb_sl_apply.component_code=bs_pl.pl_code
                left join pcb_dev_group on pcb_sl_apply.org_code=pcb_dev_group.org_code and pcb_sl_apply.component_code=pcb_dev_group.dev_group_code
                left join bs_wp_pcb on pcb_sl_apply.org_code=bs_wp_pcb.org_code and pcb_sl_apply.wp_code=bs_wp_pcb.wp_code
                left join vi_bs_sl_type on pcb_sl_apply.org_code =vi_bs_sl_type.org_code and pcb_sl_apply.sl_type_code=vi_bs_sl_type.sl_type_code\s
                left join ims_user on pcb_sl_apply.org_code=ims_user.org_code and pcb_sl_apply.sl_by=ims_user.user_code\s
                left join ims_user post_user on pcb_rl_apply.post_by=post_user.user_code
                left join ims_user audit_user on pcb_rl_apply.audit_by=audit_user.user_code
                left join vi_created_name on pcb_rl_apply.created_by=vi_created_name.user_code
                left join vi_updated_name on pcb_rl_apply.updated_by=vi_updated_name.user_code""");

        // Adds a relation check of org_code against ims_org, with the flag value built by
        // CoreUtils.bitOr.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(Long.valueOf(9))));

        //作废记录
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        // Selects the void records for the current document through the :global_id parameter;
        // insertBsUnapplyLog writes these rows during unsubmit.
        unapplyLogModel.setBaseSelectSql("""
                select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log
                left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code
                where bs_unapply_log.unapply_global_id=:global_id""");
        // Newest void records come first, because each insert draws a new sequence value.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        super.afterSelect(selectParams, fixedParams, dataTable);

        String selectModel = selectParams.getSelectModel();
        // Only the mainlist select model gets component_name; other select models leave it unset.
        if ("mainlist".equals(selectModel)) {
            dataTable.stream().forEach(dataRow -> {
                int componentType = dataRow.getInt("component_type");
                // Type 3 takes the product-line name and type 2 the device-group name; any other
                // type leaves component_name unset.
                if (componentType == 3) {
                    dataRow.setString("component_name", dataRow.getString("pl_name"));
                } else if (componentType == 2) {
                    dataRow.setString("component_name", dataRow.getString("dev_group_name"));
                }
            });
        }
    }

    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        // Runs the inherited submit handling before this document's own checks and update.
        super.submitRow(params, dataRow);

        String menuCode = params.getString("_menu_code_");
        DataRow pcbRlApply = checkHelper.checkData("pcb_rl_apply", dataRow, 1L);

        // Proceeds only when the stored rl_stat is 0, so a document that is already submitted or
        // confirmed is rejected.
        checkHelper.checkStat(pcbRlApply, "rl_apply_code", "rl_stat", 0);

        //更新资源申请单
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("rl_stat", 1);
        // Throws NullPointerException when no user is bound to the request, before any row is
        // changed.
        updateParams.setObject("post_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_rl_stat", dataRow.getObject("rl_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        // updateParams sets no plain org_code or rl_apply_code, so the log helpers get them
        // through getObjectOrOld from these old_ entries.
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_rl_apply_code", dataRow.getObject("rl_apply_code"));
        masterDaoHelper.updateTable("pcb_rl_apply", updateParams);

        // Both logs are written only after the update, and each copies the same updateParams.
        insertImsLog(updateParams, menuCode, messageHelper.get("common.ui.button.submit"));
        insertBsDocLog(updateParams, "EVT_BS00034");
    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        super.confirmRow(params, dataRow);
        String menuCode = params.getString("_menu_code_");

        //资源申请单
        DataRow pcbRlApply = checkHelper.checkData("pcb_rl_apply", dataRow, 1L);

        //锁定原因申请单
        DataRow pcbSlApply = checkHelper.checkData("pcb_sl_apply", dataRow, 1L);

        // Confirm is allowed only from status 1, so a document must be submitted first.
        checkHelper.checkStat(pcbRlApply, "rl_apply_code", "rl_stat", 1);

        //资源开始时间为锁定原因单的结案时间
        long slHour = DateTimeUtils.between(pcbSlApply.getDate("audit_date"), masterDaoHelper.getServerDateTime()).toMinutes();
        //更新资源申请单
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("rl_stat", 2);
        updateParams.setObject("audit_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        // The variable slHour holds minutes since the lock-reason application's audit_date;
        // dividing by 60 to 2 places with HALF_UP gives hours, e.g. 125 minutes gives 2.0833,
        // stored as 2.08. audit_date and this span read the server time in separate calls.
        updateParams.setObject("sl_hour", NumberUtils.divide(BigDecimal.valueOf(slHour), 60, 2, RoundingMode.HALF_UP));
        updateParams.setObject("old_rl_stat", dataRow.getObject("rl_stat"));
        updateParams.setObject("old_sl_hour", dataRow.getObject("sl_hour"));
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_rl_apply_code", dataRow.getObject("rl_apply_code"));
        masterDaoHelper.updateTable("pcb_rl_apply", updateParams);

        insertImsLog(updateParams, menuCode, messageHelper.get("common.ui.button.confirm"));
        insertBsDocLog(updateParams, "EVT_BS00035");

        //确认后解除机台暂停
        DataRow devHoldDr = new DataRowImpl();
        // Builds the unhold request: hold source 14, with the linked sl_apply_code as the source
        // code and a formatted cause that names this rl_apply_code.
        devHoldDr.setObject("aorg_code", dataRow.getObject("org_code"));
        devHoldDr.setObject("ahold_src", 14);
        devHoldDr.setObject("ahold_src_code", dataRow.getObject("sl_apply_code"));
        devHoldDr.setObject("aun_hold_cause", messageHelper.getAsFormat("pcb.msg.0091", dataRow.getString("rl_apply_code")));

        List<Map<String, Object>> dataRows = pcbDevUnHoldService.pcbCheckDevUnHold(devHoldDr);
        // Both branches store a list, so apcb_hold_dt_list is set even when the check finds no
        // hold rows.
        if (dataRows.isEmpty()) {
            devHoldDr.setObject("apcb_hold_dt_list", new ArrayList<>());
        } else {
            devHoldDr.setObject("apcb_hold_dt_list", dataRows);
        }
        // The save runs on every confirm, including when the detail list is empty.
        pcbDevUnHoldService.pcbSaveDevUnHold(devHoldDr);
    }

    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        super.unSubmitRow(params, dataRow);
        String menuCode = params.getString("_menu_code_");
        DataRow pcbRlApply = checkHelper.checkData("pcb_rl_apply", dataRow, 1L);
        // Unsubmit, like confirm, requires status 1, so a confirmed document cannot be unsubmitted
        // here.
        checkHelper.checkStat(pcbRlApply, "rl_apply_code", "rl_stat", 1);

        //更新资源申请单
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("rl_stat", 0);
        // Clearing post_by and post_date makes the document look never submitted, so a later
        // submit sets them again.
        updateParams.setNull("post_by", "post_date");
        updateParams.setObject("old_rl_stat", dataRow.getObject("rl_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_rl_apply_code", dataRow.getObject("rl_apply_code"));
        masterDaoHelper.updateTable("pcb_rl_apply", updateParams);

        // The reason comes from the request and is stored unchecked as unapply_info, so it may be
        // null.
        String reason = params.getString("reason");
        // The void record is keyed to the document's global_id, which is the key the sub model
        // query uses.
        insertBsUnapplyLog(dataRow, reason);

        insertImsLog(updateParams, menuCode, messageHelper.get("common.ui.button.unsubmit"));
        insertBsDocLog(updateParams, "EVT_BS00031");
    }

    /**
     * Public entry point that hands confirmation to the inherited internalConfirm.
     */
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    /**
     * Public entry point that hands submission to the inherited internalSubmit.
     */
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    /**
     * Public entry point that hands unsubmission to the inherited internalUnSubmit.
     */
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    private void insertImsLog(DataRow updateParams, String menuCode, String remark) {
        //日志
        DataRowImpl logParams = new DataRowImpl();
        // Writes a type "m" operation log whose remark is the localized button label of the
        // action.
        logParams.setString("log_type", "m");
        logParams.setObject("menu_code", menuCode);
        logParams.setObject("doc_code", DataRowUtils.getObjectOrOld(updateParams, "rl_apply_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    private void insertBsDocLog(DataRow updateParams, String evtCode) {
        //写入单据操作纪录
        BsLogDto bsLogDto = new BsLogDto();
        // org_code and doc_code fall back to the old_ values, because the transitions never set
        // the plain keys.
        bsLogDto.getBody().setObject("org_code", DataRowUtils.getObjectOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setObject("doc_code", DataRowUtils.getObjectOrOld(updateParams, "rl_apply_code"));
        // Besides the header fields, the event log carries the whole updateParams, new and old_
        // values alike, under the pcb_rl_apply table name.
        bsLogDto.getBody().setInt("doc_src_type", 2);
        bsLogDto.add("pcb_rl_apply").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }

    private void insertBsUnapplyLog(DataRow dataRow, String reason) {
        //bs 单据作废之 log 档
        DataRow insertUnapplyLog = DataRowImpl.create();
        // Each void record takes a new unapplylog_inc sequence value, which serves as its key and
        // as the sort order of the sub model.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }
}
