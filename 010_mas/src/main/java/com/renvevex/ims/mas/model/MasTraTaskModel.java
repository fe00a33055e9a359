/*
 * Manages mas_tra_task headers and their two child models, mas_tra_lb rows and bs_unapply_log
 * entries, and moves each header's mas_audit_stat through 1, 2 and 3 via confirm, unSubmit and
 * closeDoc. Each state change reloads the stored header with checkAuditStatByCheckData and writes
 * only the changed columns with old values taken from that row. It then records an ims log through
 * insertLog and a bs doc log through insertBsDocLog. beforeUpdateRow guards saves: header inserts
 * check the order and wp, and updates or deletes need status 1. checkMoLb validates one lb_code
 * and serves both the /checkLb endpoint and inserts of mas_tra_lb rows. It returns that lb plus
 * any batch-group peers, prepared as new task lines.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkCommonService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.fa.core.dao.DataTable;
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
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mas/masTraTask")
public class MasTraTaskModel extends MasterDataModel implements ConfirmOperation, UnSubmitOperation, CloseDocOperation {

    /**
     * Used to generate tra_task_code on insert and to write the bs doc log.
     */
    @Autowired
    private BsService bsService;

    /**
     * Called only from checkLbCodeRc, for the lb's RC lookup.
     */
    @Autowired
    private BsRcService bsRcService;

    /**
     * Supplies the QC check that checkMoLb runs on the lb.
     */
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;

    /**
     * Supplies the batch-group lb list used when is_bat_exec is "y".
     */
    @Autowired
    private MasReportWorkCommonService masReportWorkCommonService;
    public MasTraTaskModel() {
        super();
        setModelCode("mas_tra_task");
        // Both ends of the path are joined twice. The src_pos_type or to_pos_type condition in the
        // join sends type 1 to the position, waiting-location and pt aliases, and type 2 to the
        // position and sup aliases. So for each end only one group of src_ or to_ columns is
        // filled and the other stays null.
        setBaseSelectSql("select mas_tra_task.*,bs_mo.mo_stat ,bs_wp.wp_name,bs_wp.wp_work_type,mas_tra_path.tra_path_name,mas_tra_path.tra_tool,mas_tra_path.src_pos_type,mas_tra_path.src_pos_code,mas_tra_path.to_pos_type,mas_tra_path.to_pos_code,\n" +
                "mas_tra_pos1.tra_pos_name as src_tra_pos_name,\n" +
                "mas_tra_pos1.wait_loc_code as src_wait_loc_code,\n" +
                "mas_tra_pos2.sup_code as src_sup_code,\n" +
                "bs_wait_loc1.wait_loc_name as src_wait_loc_name,\n" +
                "bs_wait_loc1.pt_code as src_pt_code,\n" +
                "bs_pt1.pt_name as src_pt_name,\n" +
                "bs_sup1.sup_name as src_sup_name,\n" +
                "mas_tra_pos3.tra_pos_name as to_tra_pos_name,\n" +
                "mas_tra_pos3.wait_loc_code as to_wait_loc_code,\n" +
                "mas_tra_pos4.sup_code as to_sup_code,\n" +
                "bs_wait_loc2.wait_loc_name as to_wait_loc_name,\n" +
                "bs_wait_loc2.pt_code as to_pt_code,\n" +
                "bs_pt2.pt_name as to_pt_name,\n" +
                "bs_sup2.sup_name as to_sup_name,\n" +
                "au.user_name as audit_name,\n" +
                "cu.user_name as close_name,\n" +
                "ims_org.org_name,vi_created_name.created_name,vi_updated_name.updated_name\n" +
                "from mas_tra_task\n" +
                "left join bs_mo on bs_mo.org_code =mas_tra_task.org_code and bs_mo.mo_code =mas_tra_task.mo_code\n" +
                "left join bs_wp on bs_wp.org_code =mas_tra_task.org_code and bs_wp.wp_code =mas_tra_task.wp_code\n" +
                "left join mas_tra_path on mas_tra_path.org_code =mas_tra_task.org_code and mas_tra_path.tra_path_code =mas_tra_task.tra_path_code\n" +
                "\n" +
                "left join mas_tra_pos mas_tra_pos1 on mas_tra_pos1.org_code = mas_tra_path.org_code and mas_tra_pos1.tra_pos_code=mas_tra_path.src_pos_code and mas_tra_path.src_pos_type = 1 \n" +
                "left join mas_tra_pos mas_tra_pos2 on mas_tra_pos2.org_code = mas_tra_path.org_code and mas_tra_pos2.tra_pos_code=mas_tra_path.src_pos_code and mas_tra_path.src_pos_type = 2\n" +
                "left join bs_wait_loc bs_wait_loc1 on bs_wait_loc1.org_code = mas_tra_pos1.org_code and bs_wait_loc1.wait_loc_code =mas_tra_pos1.wait_loc_code\n" +
                "left join bs_pt bs_pt1 on bs_pt1.org_code =bs_wait_loc1.org_code and bs_pt1.pt_code =bs_wait_loc1.pt_code\n" +
                "left join bs_sup bs_sup1 on bs_sup1.sup_code =mas_tra_pos2.sup_code \n" +
                "\n" +
                "left join mas_tra_pos mas_tra_pos3 on mas_tra_pos3.org_code = mas_tra_path.org_code and mas_tra_pos3.tra_pos_code=mas_tra_path.to_pos_code and mas_tra_path.to_pos_type = 1 \n" +
                "left join mas_tra_pos mas_tra_pos4 on mas_tra_pos4.org_code = mas_tra_path.org_code and mas_tra_pos4.tra_pos_code=mas_tra_path.to_pos_code and mas_tra_path.to_pos_type = 2\n" +
                "left join bs_wait_loc bs_wait_loc2 on bs_wait_loc2.org_code = mas_tra_pos3.org_code and bs_wait_loc2.wait_loc_code =mas_tra_pos3.wait_loc_code\n" +
                "left join bs_pt bs_pt2 on bs_pt2.org_code =bs_wait_loc2.org_code and bs_pt2.pt_code =bs_wait_loc2.pt_code\n" +
                "left join bs_sup bs_sup2 on bs_sup2.sup_code =mas_tra_pos4.sup_code\n" +
                "left join ims_user au on mas_tra_task.audit_by  = au.user_code\n" +
                "left join ims_user cu on mas_tra_task.close_by  = cu.user_code\n" +
                "left join ims_org on mas_tra_task.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_tra_task.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_tra_task.updated_by=vi_updated_name.user_code\n");
        // Ties each of the four code columns to its master table with the same rule flags.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(Long.valueOf(9L))));
        addVerificationRule(new UpdateRelationVerificationRule("mo_code", "bs_mo", CoreUtils.bitOr(Long.valueOf(9L))));
        addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp", CoreUtils.bitOr(Long.valueOf(9L))));
        addVerificationRule(new UpdateRelationVerificationRule("tra_path_code", "mas_tra_path", CoreUtils.bitOr(Long.valueOf(9L))));
        // Besides auto-coding, beforeUpdateRow also sets tra_task_code explicitly from the
        // MAS_TRA_TASK_CODE rule on insert.
        setAutoCodeColumns("tra_task_code");
        setUpdateWhereColumns("mo_code","wp_code","tra_task_code");
        // New headers start at mas_audit_stat 1, the only status that lets a later update or
        // delete pass beforeUpdateRow.
        setDefaultValueProvider(values -> {
            values.setInt("mas_audit_stat",1);
            values.setInt("tra_task_status",1);
        });

        // Lines are loaded by the parent's org_code and tra_task_code. New lines default to
        // tra_lb_status 1, the same value checkMoLb sets on the rows it returns.
        SubDataModel masTraLbSub = new SubDataModel("mas_tra_lb");
        masTraLbSub.setBaseSelectSql("select mas_tra_lb.*,vi_created_name.created_name,vi_updated_name.updated_name from mas_tra_lb \n" +
                "left join vi_created_name on mas_tra_lb.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_tra_lb.updated_by=vi_updated_name.user_code\n" +
                "where mas_tra_lb.org_code =:org_code and mas_tra_lb.tra_task_code = :tra_task_code\n");
        masTraLbSub.setDefaultValueProvider(values -> {
            values.setInt("tra_lb_status",1);
        });
        add(masTraLbSub);

        // Keyed by the parent's global_id and listed newest first by unapplylog_inc. unSubmitRow
        // writes one row per unsubmit.
        SubDataModel unapplyLogModel  = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event){
        super.beforeUpdateRow(event);
        // The update type is compared as a string, so any value other than these three triggers no
        // checks below.
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        DataRow dataRow = event.getCurrentRow();
        // Header rows and mas_tra_lb child rows reach this same hook, told apart by the model that
        // raised the event.
        if(event.getModel() == this) {
            if (isInsert || isUpdate) {
                if(isInsert){
                    // The order must exist with mo_stat in the list [2], checked through the
                    // generic check_type row. Its phase type must be MAS, and the wp must pass its
                    // own check, before a code is taken.
                    DataRow in = new DataRowImpl();
                    in.setObject("model_code","bs_mo");
                    in.setObject("org_code",dataRow.getObject("org_code"));
                    in.setObject("mo_code",dataRow.getObject("mo_code"));
                    in.setObject("_stat_values_in_mo_stat", Arrays.asList(2));
                    in.setLong("check_type", 33L);
                    checkHelper.checkData(in);
                    checkHelper.checkData("bs_mo",dataRow, CoreUtils.bitOr(BsCheckType.BsMo.PHASE_TYPE_IS_MAS));

                    checkHelper.checkData("bs_wp", dataRow, CoreUtils.bitOr(Long.valueOf(9L), Long.valueOf(1073741824L)));

                    // A new code is drawn only on insert, scoped to the row's org_code, so the
                    // header key is fixed from then on.
                    DataRow params = new DataRowImpl();
                    params.setString("org_code", event.getCurrentRow().getString("org_code"));
                    params.setString("dn_rule_code", "MAS_TRA_TASK_CODE");
                    event.getCurrentRow().setString("tra_task_code", bsService.createCode(params));
                }
            }
            // The stored header is found by current-or-old key values, so a row whose key is being
            // edited still matches. It must be at mas_audit_stat 1, which locks confirmed and
            // closed tasks.
            if (isUpdate || isDelete) {
                //更新审核状态为新建的单据
                DataRow param = DataRowImpl.create();
                param.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
                param.setString("tra_task_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "tra_task_code"));
                DataRow row = checkHelper.checkData("mas_tra_task", param, 1L);
                checkHelper.checkStat(row, "tra_task_code", "mas_audit_stat", 1);
            }
        }else if (event.getModel() == getModel("mas_tra_lb")){
            // The new line is validated on a copy overlaid with the parent header's org, mo and wp
            // codes. Those keys come from the header, not the line. checkMoLb throws on any failed
            // check, and its returned list is discarded here.
            if(isInsert){
                DataRow parentRow = event.getParentRow();
                DataRow p  =new DataRowImpl();
                p.addAll(dataRow);
                p.setString("org_code",DataRowUtils.getStringOrOld(parentRow,"org_code"));
                p.setString("mo_code",DataRowUtils.getStringOrOld(parentRow,"mo_code"));
                p.setString("wp_code",DataRowUtils.getStringOrOld(parentRow,"wp_code"));
                checkMoLb(p);
            }
        }
    }


    /**
     * Entry point for ConfirmOperation; hands off to the base class handler.
     */
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    /**
     * Entry point for UnSubmitOperation; hands off to the base class handler.
     */
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * Entry point for CloseDocOperation; hands off to the base class handler.
     */
    public  DataRow closeDoc(Params params){
        return  internalCloseDoc(params);
    }


    @Override
    protected void confirmRow(DataRow params,DataRow dataRow) {
        super.confirmRow(params, dataRow);
        // Confirm needs status 1 and at least one mas_tra_lb row for the task, otherwise
        // mas.msg.0578 names the task code.
        DataRow row = checkAuditStatByCheckData(dataRow, new int[]{1});
        String sql = "select 1 from mas_tra_lb where org_code = :org_code and tra_task_code = :tra_task_code ";
        if (!masterDaoHelper.hasData(sql, dataRow)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0578", dataRow.getString("tra_task_code")));
        }
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("mas_audit_stat", 2);
        // audit_by falls back to null when no user is on the request; audit_date uses the database
        // server clock rather than the JVM clock.
        updateParams.setObject("audit_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        // Supplies old values from the reloaded row for these columns, so the write is based on
        // the stored state.
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, "mas_audit_stat", "audit_by", "org_code", "tra_task_code");
        masterDaoHelper.updateTable("mas_tra_task",updateParams);
        //保存操作日志
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
        insertBsDocLog(updateParams,"EVT_BS00035");//单据确认

    }

    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        super.unSubmitRow(params, dataRow);
        //单据已审核
        DataRow row =checkAuditStatByCheckData(dataRow,new int[]{2});
        checkHelper.checkStat(row, "tra_task_code", "tra_task_status", 1);

        String reason = params.getString("reason");
        //已确认的调拨任务才能弃审,任务状态为：未开始

        int traStat = dataRow.getInt("tra_task_status");
        if (1 != traStat) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(dataRow, "tra_task_code", "tra_task_status"));
        }

        // Once a wp_out_code is recorded, the task can no longer be unsubmitted; mas.msg.0775
        // names both codes.
        if (dataRow.existsAndNotEmpty("wp_out_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0775", dataRow.getString("tra_task_code"),dataRow.getString("wp_out_code")));
        }

        DataRow updateParams = new DataRowImpl();
        updateParams = new DataRowImpl();
        // Returns the header to status 1 and clears both audit fields, making it editable again
        // under beforeUpdateRow.
        updateParams.setObject("mas_audit_stat", 1);
        updateParams.setNull("audit_by");
        updateParams.setNull("audit_date");
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, "mas_audit_stat", "audit_by", "org_code", "tra_task_code");
        masterDaoHelper.updateTable("mas_tra_task", updateParams);

        //保存操作日志
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.unsubmit"));
        insertBsDocLog(updateParams,"EVT_BS00031");//单据弃审

        // Each unsubmit appends one bs_unapply_log row with a fresh sequence value, the task's
        // global_id and the caller's reason. These are the rows the unapply log child model lists.
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc",masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id",dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info",reason);
        masterDaoHelper.insertTable("bs_unapply_log",insertUnapplyLog);
    }

    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        super.closeDocRow(params, dataRow);
        //已审核才能关闭
        DataRow row = checkAuditStatByCheckData(dataRow, new int[]{2});
        checkHelper.checkStat(row, "tra_task_code", "tra_task_status", 2);

        // Any line still at tra_lb_status 2 blocks closing. The first one found is named in
        // mas.msg.0756 with its status display name.
        String sql = "select * from mas_tra_lb where tra_task_code =:tra_task_code and tra_lb_status =2 ";

        DataRow lbRow = masterDaoHelper.selectOne(sql,dataRow);
        if(lbRow != null){
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0756",lbRow.getString("lb_code"), columnMapHelper.getColumnValueName("tra_lb_status", lbRow.getString("tra_lb_status"))));
        }

        DataRow updateParams = new DataRowImpl();
        // Status 3 is final here: neither beforeUpdateRow, unsubmit nor confirm accepts it.
        updateParams.setObject("mas_audit_stat", 3);
        updateParams.setObject("close_by",requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        BsUtils.setOldColumnCodeAndValueFromRow(updateParams, row, "mas_audit_stat", "close_by", "org_code", "tra_task_code");
        masterDaoHelper.updateTable("mas_tra_task", updateParams);
        //保存操作日志
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.closedoc"));
        insertBsDocLog(updateParams,"EVT_BS00030");//单据关闭
    }

    /**
     * Builds the key from current-or-old org_code and tra_task_code, so a row carrying only old
     * values still resolves. It reloads the stored header and requires mas_audit_stat to be one of
     * statValues. The stored row is returned so callers can check further statuses and take old
     * values from it.
     */
    private DataRow checkAuditStatByCheckData(DataRow dataRow, int[] statValues) {
        DataRow checkPmnAuditStatParams = new DataRowImpl();
        checkPmnAuditStatParams.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        checkPmnAuditStatParams.setString("tra_task_code", DataRowUtils.getStringOrOld(dataRow, "tra_task_code"));

        DataRow row = checkHelper.checkData("mas_tra_task", checkPmnAuditStatParams, 1L);
        checkHelper.checkStat(row, "tra_task_code", "mas_audit_stat", statValues);
        return row;
    }

    /**
     * Logs with type "m", the changed columns as log data and the document code read from the
     * incoming row.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "tra_task_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * An edit_type of "edit" returns null at once, skipping every check. Otherwise org_code,
     * mo_code, wp_code and lb_code must all be present before checkMoLb runs.
     */
    @ResponseBody
    @PostMapping(value = "/checkLb")
    public DataRow checkLb(@RequestBody final Params params){
        if(params.existsAndNotEmpty("edit_type") && params.getString("edit_type").equals("edit")){
            return null;
        }
        checkHelper.checkParams(params,new String[]{"org_code","mo_code","wp_code","lb_code"},3L);

        return checkMoLb(params);
    }

    /**
     * The newest mes_mo_lb record for org and lb is found first, ordered by created_date
     * descending. An undefined lb fails, and an lb that belongs to another order fails with
     * mas.msg.0526. The row is then reloaded through checkData, replacing the first result.
     */
    private DataRow checkMoLb(DataRow params){
        String sql = "select mes_mo_lb.* from mes_mo_lb where org_code=:org_code and lb_code=:lb_code order by created_date desc";
        DataRow lbParams = new DataRowImpl();
        lbParams.setString("org_code",params.getString("org_code"));
        lbParams.setString("lb_code",params.getString("lb_code"));
        DataRow lbInfo = masterDaoHelper.selectOne(sql,lbParams);

        //盒子号定义
        if (lbInfo == null) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code","lb_code"}));
        }
        if(params.existsAndNotEmpty("mo_code") && !params.getString("mo_code").equals(lbInfo.getString("mo_code"))) {
            String msg = messageHelper.getAsFormat("mas.msg.0526",lbInfo.getString("lb_code"),params.getString("mo_code"));
            throw  new BusinessException(msg);
        }
        lbInfo = checkHelper.checkData("mes_mo_lb",params,262145L);

        //RS状态
        checkHelper.checkStat(lbInfo, "lb_code", "wp_rs", 1);

        //盒子数量不能为0
        if(lbInfo.getNumeric("lb_qty").compareTo(BigDecimal.ZERO)==0)
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2727",lbInfo.getString("lb_code")));

        //WP状态
        checkHelper.checkStat(lbInfo, "lb_code", "wp_flow_stat", 1);
        //是否完工
        if("y".equals(lbInfo.getString("is_wp_cmp")))
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0306",lbInfo.getString("lb_code")));

        // When the lb is tied to an order route step, that step's wp_code must equal the requested
        // one. For example, requesting a different wp than the step's throws mas.msg.0928. An
        // unknown step id or an empty wp_code skips the test.
        if (lbInfo.existsAndNotEmpty("mo_tpwp_id")) {
            DataRow moTpwpParams = new DataRowImpl();
            moTpwpParams.setString("mo_tpwp_id",lbInfo.getString("mo_tpwp_id"));
            String moTpwpSql = "select bs_mo_tpwp.wp_code from bs_mo_tpwp where mo_tpwp_id =:mo_tpwp_id ";
            DataRow moTpwpRow = masterDaoHelper.selectOne(moTpwpSql,moTpwpParams);
            if(moTpwpRow != null && params.existsAndNotEmpty("wp_code") && !params.getString("wp_code").equals(moTpwpRow.getString("wp_code"))){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0928",params.getString("wp_code"), lbInfo.getString("lb_code"),moTpwpRow.getString("wp_code")));
            }
        }

        // The requested wp_code overwrites the lb's own, so the QC and RC checks below judge the
        // lb against the target wp.
        lbInfo.setString("wp_code", params.getString("wp_code"));

        masReportWorkPublicFunService.checkLbQc(lbInfo);

        checkLbCodeRc(lbInfo);


        // An lb may sit on only one open task for the same org, order and wp. Open means lb status
        // 1 or 2, task status 1 or 2 and audit status 1 or 2, so closed tasks at audit status 3 do
        // not conflict. A hit reports the task code and the line status name.
        String traTaskSql = "select tlb.tra_task_code,tlb.tra_lb_status from  mas_tra_lb tlb \n" +
                "join mas_tra_task mtt on  mtt.org_code =tlb.org_code and tlb.tra_task_code = mtt.tra_task_code \n" +
                "where  tlb.lb_code =:lb_code and tlb.org_code =:org_code and mtt.mo_code =:mo_code and mtt.wp_code =:wp_code\n" +
                "and tlb.tra_lb_status in (1,2)\n" +
                "and mtt.tra_task_status in (1,2)\n" +
                "and mtt.mas_audit_stat in (1,2)\n";
        DataRow traLbParams = new DataRowImpl();
        traLbParams.setString("org_code",params.getString("org_code"));
        traLbParams.setString("mo_code",params.getString("mo_code"));
        traLbParams.setString("wp_code",params.getString("wp_code"));
        traLbParams.setString("lb_code",params.getString("lb_code"));
        DataRow taskInfo = masterDaoHelper.selectOne(traTaskSql,traLbParams);
        if(taskInfo != null){
            String msg = messageHelper.getAsFormat("mas.msg.0933",params.getString("lb_code"),taskInfo.getString("tra_task_code"), columnMapHelper.getColumnValueName("tra_lb_status", taskInfo.getInt("tra_lb_status")));
            throw  new BusinessException(msg);
        }
        // Bound with lbInfo, so the lb's own mo_tpwp_id is used. Any mas_heat_lb row for it at
        // lb_uprack_stat 1 rejects the lb.
        String heatSql = "select lb_uprack_stat from mas_heat_lb h where h.lb_code=:lb_code and  h.mo_tpwp_id =:mo_tpwp_id and h.lb_uprack_stat=1 ";
        DataRow heatRow = masterDaoHelper.selectOne(heatSql,lbInfo);
        if(heatRow != null){
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0934",lbInfo.getString("lb_code"),columnMapHelper.getColumnValueName("lb_uprack_stat",heatRow.getInt("lb_uprack_stat"))));
        }

        //盒子批量执行
        List<DataRow> lbList = new ArrayList<>();
        lbList.add(lbInfo);
        // Batch expansion runs only when is_bat_exec is "y" and the lb has an lb_grp. It passes
        // the order, wp and lb rows with is_wp_out "n", and appends any returned peers after the
        // scanned lb.
        if(params.existsAndNotEmpty("is_bat_exec") && "y".equals(params.getString("is_bat_exec")) && lbInfo.existsAndNotEmpty("lb_grp")){
            DataRow lbReportPrams  = new DataRowImpl();
            DataRow bsMo = checkHelper.checkData("bs_mo",params,1L);
            DataRow bsWp = checkHelper.checkData("bs_wp",params,1L);
            lbReportPrams.setObject("mo_info",bsMo);
            lbReportPrams.setObject("wp_info",bsWp);
            lbReportPrams.setObject("lb_info",lbInfo);
            lbReportPrams.setObject("is_wp_out","n");
            lbReportPrams.setObject("is_bat_exec","y");
            DataTable batLbList = masReportWorkCommonService.getBatLbList(lbReportPrams);
            if(batLbList != null && batLbList.isNotEmpty()){
                for (DataRow row : batLbList.getRows()) {
                    lbList.add(row);
                }
            }
        }


        // ar_scan_lb_list holds lbs already picked on the client. If lbList has codes A and B and
        // the list holds B and C, the call fails with mas.msg.0508 naming B, the first overlap
        // found.
        if(params.existsAndNotNull("ar_scan_lb_list")){
            DataTable arScanLbList = params.getObject("ar_scan_lb_list",DataTable.class);
            List<DataRow> dataRows = arScanLbList.stream().filter(e->lbList.stream().map(x-> x.getString("lb_code")).collect(Collectors.toList()).contains(e.getString("lb_code"))).collect(Collectors.toList());
            if(dataRows.size()>0){
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0508",dataRows.get(0).getString("lb_code")));
            }
        }

        // Each returned row becomes a line draft: tra_qty is copied from lb_qty, and tra_lb_status
        // is set to 1. updated_date is dropped, so the mes_mo_lb timestamp is not carried back
        // with the line.
        for(DataRow dataRow : lbList){
            dataRow.setNumeric("tra_qty",dataRow.getNumeric("lb_qty"));
            dataRow.setInt("tra_lb_status",1);
            dataRow.remove("updated_date");
        }

        // The single lb and any batch peers come back together under lb_list.
        DataRow res = new DataRowImpl();
        res.setObject("lb_list", lbList);
        return  res;
    }


    private void checkLbCodeRc(DataRow lbInfo){
        // The order is loaded from lbInfo's org_code and mo_code. Its prod_code fills both
        // amtrl_code and aprod_code, and the wp is the requested one set earlier. The lb is sent
        // as a one-element lpn list. The service's return value is not used, so this call only
        // takes effect through the service itself.
        DataRow moInfo = checkHelper.checkData("bs_mo",lbInfo,1L);
        DataRow lbRcParams = new DataRowImpl();
        lbRcParams.setString("aorg_code",moInfo.getString("org_code"));
        lbRcParams.setString("amtrl_code",moInfo.getString("prod_code"));
        lbRcParams.setString("aprod_code",moInfo.getString("prod_code"));
        lbRcParams.setString("acust_code",moInfo.getString("cust_code"));
        lbRcParams.setString("amo_code",moInfo.getString("mo_code"));
        lbRcParams.setString("awp_code",lbInfo.getString("wp_code"));
        List<String> lpnList = new ArrayList<>(16);
        lpnList.add(lbInfo.getString("lb_code"));
        lbRcParams.setObject("alpns",lpnList);
        bsRcService.bsGetMoreLpnsRcCodeForMes(lbRcParams);

    }

    // Writes a bs_doc_log entry for the given event code
    private void insertBsDocLog(DataRow updateParams,String evtCode){
        // The document is identified from updateParams by current-or-old org_code and
        // tra_task_code. The event time comes from the server clock, and doc_src_type is fixed at
        // 2 for every event written here.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code",DataRowUtils.getStringOrOld(updateParams,"org_code"));
        bsLogDto.getBody().setString("evt_code",evtCode);
        bsLogDto.getBody().setDate("evt_date",masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code",DataRowUtils.getStringOrOld(updateParams,"tra_task_code"));
        bsLogDto.getBody().setInt("doc_src_type",2);

        // The changed columns are attached under a mas_tra_task section of the log.
        bsLogDto.add("mas_tra_task").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);

    }

}
