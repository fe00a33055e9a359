/*
 * Manages stop-line application records in pcb_sl_apply: a list query that adds organisation, work
 * process, line, device group, device, type and user names, checks on insert and update, and a
 * status flow kept in sl_stat. Submit moves sl_stat from 0 to 1, unsubmit moves it from 1 back to
 * 0 and stores a reason in bs_unapply_log, and confirm moves it from 1 to 2. Confirm also puts a
 * hold on the record's device and inserts a pcb_rl_apply row that carries the same sl_apply_code.
 * Each status change writes an IMS operation log and a business document log with its own event
 * code.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.pcb.prodqualitymanage.PcbDevHoldService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 停线申请
 *
 */
@DataModel("pcb/pcbSlApply")
public class PcbSlApplyModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation,
        ConfirmOperation {

    /**
     * Generates the document numbers for sl_apply_code and rl_apply_code through createCode, and
     * writes the document logs.
     */
    @Autowired
    private BsService bsService;

    /**
     * Used only in confirmRow, first to check and then to save the device hold.
     */
    @Autowired
    private PcbDevHoldService pcbDevHoldService;

    public PcbSlApplyModel() {
        setModelCode("pcb_sl_apply");
        // component_code is joined against both bs_pl and pcb_dev_group and is returned under both
        // pl_code and dev_group_code. afterSelect then uses component_type to choose between
        // pl_name and dev_group_name.
        setBaseSelectSql("select pcb_sl_apply.*,\n" +
                        "ims_org.org_name,\n" +
                        "bs_wp.wp_name,\n" +
                        "pcb_sl_apply.component_code pl_code,\n" +
                        "bs_pl.pl_name,\n" +
                        "pcb_sl_apply.component_code dev_group_code,\n" +
                        "pcb_dev_group.dev_group_name,\n" +
                        "bs_dev.dev_name,\n" +
                        "bs_wp_pcb.component_type,\n" +
                        "ims_user.user_name sl_by_name,\n" +
                        "vi_bs_sl_type.sl_type_name,\n" +
                        "post_user.user_name post_name,\n" +
                        "audit_user.user_name audit_name,\n" +
                        "vi_created_name.created_name,\n" +
                        "vi_updated_name.updated_name\n" +
                        "from pcb_sl_apply\n" +
                        "left join bs_wp on pcb_sl_apply.org_code=bs_wp.org_code and pcb_sl_apply.wp_code=bs_wp.wp_code\n" +
                        "left join bs_pl on pcb_sl_apply.org_code=bs_pl.org_code and pcb_sl_apply.component_code=bs_pl.pl_code\n" +
                        "left join bs_dev on pcb_sl_apply.org_code=bs_dev.org_code and pcb_sl_apply.dev_code=bs_dev.dev_code\n" +
                        "left join pcb_dev_group on pcb_sl_apply.org_code=pcb_dev_group.org_code and pcb_sl_apply.component_code=pcb_dev_group.dev_group_code\n" +
                        "left join bs_wp_pcb on pcb_sl_apply.org_code=bs_wp_pcb.org_code and pcb_sl_apply.wp_code=bs_wp_pcb.wp_code\n" +
                        "left join ims_user on pcb_sl_apply.sl_by=ims_user.user_code \n" +
                        "left join vi_bs_sl_type on pcb_sl_apply.org_code =vi_bs_sl_type.org_code and pcb_sl_apply.sl_type_code=vi_bs_sl_type.sl_type_code \n" +
                        "left join ims_org on pcb_sl_apply.org_code = ims_org.org_code\n" +
                        "left join ims_user post_user on pcb_sl_apply.post_by=post_user.user_code\n" +
                        "left join ims_user audit_user on pcb_sl_apply.audit_by=audit_user.user_code\n" +
                        "left join vi_created_name on pcb_sl_apply.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on pcb_sl_apply.updated_by=vi_updated_name.user_code");
        //设置自动编号相关参数
        setAutoCodeColumns("sl_apply_code");
        setUpdateWhereColumns("component_code", "dev_code", "wp_code");
        // Relation rules for org_code and sl_type_code against ims_org and vi_bs_sl_type, with the
        // flag values passed as they are.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sl_type_code", "vi_bs_sl_type",
                CoreUtils.bitOr(9L)));

        // The child list holds this record's unapply reasons. It is bound through :global_id to
        // the unapply_global_id that insertBsUnapplyLog fills from the row's global_id, and is
        // ordered newest first by the sequence value.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id=:global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    @Override
    protected void afterSelect(SelectParams selectParams, DataRow fixedParams, DataTable dataTable) {
        super.afterSelect(selectParams, fixedParams, dataTable);
        String selectModel = selectParams.getSelectModel();
        // component_name is filled only for the mainlist select model. For example, component_type
        // 3 copies pl_name and 2 copies dev_group_name, while any other type leaves it unset.
        if ("mainlist".equals(selectModel)) {
            dataTable.stream().forEach(dr -> {
                int componentType = dr.getInt("component_type");
                if (componentType == 3) {
                    dr.setString("component_name", dr.getString("pl_name"));
                } else if (componentType == 2) {
                    dr.setString("component_name", dr.getString("dev_group_name"));
                }
            });
        }
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);
        DataRow currentRow = event.getCurrentRow();
        final boolean isInsert = "insert".equals(event.getUpdateType());
        final boolean isUpdate = "update".equals(event.getUpdateType());
        // Restricts the checks to rows of this model, so rows of the bs_unapply_log child model
        // skip them.
        if (event.getModel() == this) {
            // On insert, sl_apply_code is always replaced by a number from rule PCB_SL_APPLY_CODE
            // for the row's org_code.
            if (isInsert) {
                DataRow params = new DataRowImpl();
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("dn_rule_code", "PCB_SL_APPLY_CODE");
                String slCode = bsService.createCode(params);
                currentRow.setString("sl_apply_code", slCode);
            }

            if (isInsert || isUpdate) {
                // The checks run only when at least one of the three keys is in the row. Values
                // that are not sent come from the old values, so an update that sends only
                // dev_code is still checked against the stored wp_code and component_code.
                if (currentRow.exists("component_code") || currentRow.exists("dev_code") || currentRow.exists("wp_code")) {
                    DataRow params = new DataRowImpl();
                    params.setObject("org_code", DataRowUtils.getObjectOrOld(currentRow, "org_code"));
                    params.setObject("wp_code", DataRowUtils.getObjectOrOld(currentRow, "wp_code"));
                    params.setObject("dev_code", DataRowUtils.getObjectOrOld(currentRow, "dev_code"));
                    params.setObject("component_code", DataRowUtils.getObjectOrOld(currentRow, "component_code"));
                    //检查工段有没有停用
                    DataRow bsWpDr = checkHelper.checkData("vi_pcb_wp", params,
                            CoreUtils.bitOr(9L, 512L, 131072L));
                    // component_type comes from the vi_pcb_wp row and decides what component_code
                    // means. With 3 it is a line code, checked in bs_pl. With 2 it is a device
                    // group code, checked in pcb_dev_group. With 1 no component is used. The
                    // device is checked in every case, but with different flags.
                    int componentType = bsWpDr.getInt("component_type");
                    if (componentType == 3) {
                        params.setString("pl_code", params.getString("component_code"));
                        checkHelper.checkData("bs_pl", params, CoreUtils.bitOr(3221225481L));
                        //检查设备有没有停用
                        checkHelper.checkData("bs_dev", params, CoreUtils.bitOr(72057594037927945L));
                    }
                    if (componentType == 2) {
                        params.setString("dev_group_code", params.getString("component_code"));
                        checkHelper.checkData("pcb_dev_group", params, CoreUtils.bitOr(521L));
                        checkHelper.checkData("bs_dev", params, CoreUtils.bitOr(36028797018963977L));
                    }
                    if (componentType == 1) {
                        // Only currentRow is cleared. params still holds the earlier
                        // component_code for the bs_dev check that follows.
                        currentRow.setString("component_code", null);
                        checkHelper.checkData("bs_dev", params, CoreUtils.bitOr(18014398509481993L));
                    }
                }
                if (currentRow.exists("sl_date")) {
                    // sl_date is checked against the server's current date-time, using the flag
                    // value passed.
                    checkHelper.checkDateDataRow(currentRow, "sl_date", 65539L, masterDaoHelper.getServerDateTime());
                }
            }
        }
    }

    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        super.submitRow(params, dataRow);
        String menuCode = params.getString("_menu_code_");//菜单id
        //检查待审单据
        DataRow pcbSlApply = checkHelper.checkData("pcb_sl_apply", dataRow, 1L);
        checkHelper.checkStat(pcbSlApply, "sl_apply_code", "sl_stat", 0);

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("sl_stat", 1);
        // Throws NullPointerException when the request has no user, which stops the submit before
        // updateTable runs.
        updateParams.setObject("post_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        // The old_ entries carry the values read from dataRow next to the new ones. Because
        // sl_apply_code is set only as old_sl_apply_code, the log helpers take the document code
        // from that entry through getObjectOrOld.
        updateParams.setObject("old_sl_stat", dataRow.getObject("sl_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_sl_apply_code", dataRow.getObject("sl_apply_code"));
        masterDaoHelper.updateTable("pcb_sl_apply", updateParams);
        insertImsLog(updateParams, menuCode, messageHelper.get("common.ui.button.submit"));
        insertBsDocLog(updateParams, "EVT_BS00034");
    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        super.confirmRow(params, dataRow);
        String menuCode = params.getString("_menu_code_");//菜单id
        //检查待审单据
        DataRow pcbSlApply = checkHelper.checkData("pcb_sl_apply", dataRow, 1L);
        // Confirm requires the submitted status 1 and moves it to 2, recording the auditor and the
        // audit time.
        checkHelper.checkStat(pcbSlApply, "sl_apply_code", "sl_stat", 1);

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("sl_stat", 2);
        updateParams.setObject("audit_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_sl_stat", dataRow.getObject("sl_stat"));
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_sl_apply_code", dataRow.getObject("sl_apply_code"));
        masterDaoHelper.updateTable("pcb_sl_apply", updateParams);
        insertImsLog(updateParams, menuCode, messageHelper.get("common.ui.button.confirm"));
        insertBsDocLog(updateParams, "EVT_BS00035"); // 审核触发

        //关联设备停线保留表
        DataRow devHoldDr = new DataRowImpl();
        devHoldDr.setObject("aorg_code", dataRow.getObject("org_code"));//厂区代码
        // The hold source is fixed at 14 in this code. The device list holds only the single
        // dev_code of this application.
        devHoldDr.setObject("ahold_src", 14);//设备锁定来源--停线
        devHoldDr.setObject("ahold_src_code", dataRow.getObject("sl_apply_code"));//系统调用代码
        List<String> devCodeList = new ArrayList<>();
        devCodeList.add(dataRow.getString("dev_code"));
        devHoldDr.setObject("adev_code_list", devCodeList);
        // The hold cause is built from message pcb.msg.0090, formatted with the application code
        // and sl_reason.
        devHoldDr.setObject("ahold_cause", messageHelper.getAsFormat("pcb.msg.0090", dataRow.getString("sl_apply_code"), dataRow.getString("sl_reason")));

        // The check result must be stored under abs_dev_list before pcbSaveDevHold runs, because
        // the save receives the same row.
        List<Map<String, Object>> maps = pcbDevHoldService.pcbCheckDevHold(devHoldDr);
        devHoldDr.setObject("abs_dev_list", maps);
        pcbDevHoldService.pcbSaveDevHold(devHoldDr);
        //插入pcb_rl_apply表
        DataRow insertParams = new DataRowImpl();
        insertParams.setObject("org_code", dataRow.getObject("org_code"));
        insertParams.setObject("dn_rule_code", "PCB_RL_APPLY_CODE");
        // createCode reads the same row, which at this point holds only org_code and dn_rule_code,
        // so those two entries must be set before this call.
        insertParams.setObject("rl_apply_code", bsService.createCode(insertParams));
        insertParams.setObject("sl_apply_code", dataRow.getObject("sl_apply_code"));
        // The new row starts with rl_stat 0 and sl_hour 0, and copies remark from the application.
        insertParams.setObject("rl_stat", 0);
        insertParams.setObject("sl_hour",0);
        insertParams.setObject("remark",dataRow.getString("remark"));
        masterDaoHelper.insertTable("pcb_rl_apply", insertParams);
    }

    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        super.unSubmitRow(params, dataRow);
        String menuCode = params.getString("_menu_code_");//菜单id
        //检查待审单据
        DataRow pcbSlApply = checkHelper.checkData("pcb_sl_apply", dataRow, 1L);
        // Unsubmit is allowed only from status 1. It resets the status to 0 and clears post_by and
        // post_date, so a later submit can record them again.
        checkHelper.checkStat(pcbSlApply, "sl_apply_code", "sl_stat", 1);
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("sl_stat", 0);
        updateParams.setNull("post_by", "post_date");
        updateParams.setObject("old_sl_stat", dataRow.getObject("sl_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_sl_apply_code", dataRow.getObject("sl_apply_code"));
        masterDaoHelper.updateTable("pcb_sl_apply", updateParams);
        String reason = params.getString("reason");
        // The unapply reason comes from the request params. It is logged before the IMS and
        // document logs.
        insertBsUnapplyLog(dataRow, reason);
        insertImsLog(updateParams, menuCode, messageHelper.get("common.ui.button.unsubmit"));
        insertBsDocLog(updateParams, "EVT_BS00031"); // 弃审申请触发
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
     * Writes an operation log of type m with the menu code, the document code taken through
     * getObjectOrOld, and the button caption as remark.
     */
    private void insertImsLog(DataRow updateParams, String menuCode, String remark) {
        DataRowImpl logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("menu_code", menuCode);
        logParams.setObject("doc_code", DataRowUtils.getObjectOrOld(updateParams, "sl_apply_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Writes a business document log with the event code and the server time. It attaches the
     * whole updateParams row, with its old_ values, under pcb_sl_apply. doc_src_type is fixed at
     * 2.
     */
    private void insertBsDocLog(DataRow updateParams, String evtCode) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", DataRowUtils.getObjectOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setObject("doc_code", DataRowUtils.getObjectOrOld(updateParams, "sl_apply_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        bsLogDto.add("pcb_sl_apply").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * 插入弃审日志
     */
    private void insertBsUnapplyLog(DataRow dataRow, String reason) {
        DataRow insertUnapplyLog = DataRowImpl.create();
        // The log key comes from the unapplylog_inc sequence, and the child list sorts on this
        // key.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }
}
