/*
 * Keeps warning-task documents and their per-work-process detail rows as a master data model. Its
 * list query joins each task to its manufacturing order, product, organization, department and
 * user names, and two sub-models load the detail rows and the unsubmit history. Submit, confirm,
 * unsubmit and close move audit_stat from 0 to 1, from 1 to 2, from 2 back to 1 and from 2 to 3.
 * Each of these writes pcb_warn_task, then an operation log entry and an event record through
 * bsService. The save and import hooks assign the task code on insert and check the product,
 * order, employee and work process against warn_type 1 or 2.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.CloseDocOperation;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

@DataModel(value = "pcb/pcbWarnTask")
public class PcbWarnTaskModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {

    /**
     * Used for document code generation on insert and for the event records written after each
     * status change.
     */
    @Autowired
    private BsService bsService;

    public PcbWarnTaskModel() {

        setModelCode("pcb_warn_task");

        // Every join is a left join, so a task whose order, product, department or user no longer
        // matches still appears, with the joined name columns null.
        setBaseSelectSql("select pcb_warn_task.*,\n" +
                "vi_pcb_prod.mtrl_ptype,\n" +
                "bs_mo.mo_stat,\n" +
                "bs_mo.tp_code,\n" +
                "bs_mo.p_qty,\n" +
                "vi_pcb_prod.prod_name,\n" +
                "vi_pcb_prod.prod_desc,\n" +
                "ims_org.org_name,\n" +
                "ims_dept.dept_name,\n" +
                "post_user.user_name post_name,audit_user.user_name audit_name,close_user.user_name close_name,vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from pcb_warn_task\n" +
                "left join bs_mo on pcb_warn_task.org_code = bs_mo.org_code and pcb_warn_task.mo_code = bs_mo.mo_code\n" +
                "left join ims_dept on pcb_warn_task.org_code = ims_dept.org_code and pcb_warn_task.dept_code = ims_dept.dept_code\n" +
                "left join vi_pcb_prod on pcb_warn_task.org_code = vi_pcb_prod.org_code and pcb_warn_task.prod_code = vi_pcb_prod.prod_code\n" +
                "left join ims_org on pcb_warn_task.org_code = ims_org.org_code\n" +
                "left join vi_created_name on pcb_warn_task.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_warn_task.updated_by=vi_updated_name.user_code\n" +
                "left join ims_user post_user on pcb_warn_task.post_by=post_user.user_code\n" +
                "left join ims_user audit_user on pcb_warn_task.audit_by=audit_user.user_code\n" +
                "left join ims_user close_user on pcb_warn_task.close_by=close_user.user_code\n");

        // warn_task_code is registered as auto-coded; beforeUpdateRow also fills it explicitly
        // from bsService.createCode on insert.
        setAutoCodeColumns("warn_task_code");

        // Checks org_code against ims_org; the meaning of the flag value is defined in CoreUtils
        // and the rule class.
        addVerificationRule(new UpdateRelationVerificationRule(
                "org_code",
                "ims_org",
                CoreUtils.bitOr(9L)
        ));

        addVerificationRule(new UpdateRelationVerificationRule(
                "prod_code",
                "vi_pcb_prod",
                CoreUtils.bitOr(9L)
        ));

        setUpdateWhereColumns("warn_type");

        //预警工序子模型
        SubDataModel pcbWarnTaskWpModel = new SubDataModel("pcb_warn_task_wp");

        // Detail rows are bound to their header through the :org_code and :warn_task_code
        // parameters, so both header keys must be present for the detail to load.
        pcbWarnTaskWpModel.setBaseSelectSql("select pcb_warn_task_wp.*,\n" +
                "bs_emp.em_name warn_name,\n" +
                "bs_wp.wp_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from pcb_warn_task_wp\n" +
                "left join ims_org on pcb_warn_task_wp.org_code = ims_org.org_code\n" +
                "left join bs_emp on bs_emp.em_code=pcb_warn_task_wp.warn_by\n" +
                "left join bs_wp on bs_wp.org_code=pcb_warn_task_wp.org_code and bs_wp.wp_code=pcb_warn_task_wp.wp_code\n" +
                "left join vi_created_name on pcb_warn_task_wp.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_warn_task_wp.updated_by=vi_updated_name.user_code\n" +
                "where pcb_warn_task_wp.org_code=:org_code and pcb_warn_task_wp.warn_task_code=:warn_task_code");

        // The history is matched on :global_id, the same value insertBsUnapplyLog stores as
        // unapply_global_id during unsubmit.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");

        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id=:global_id");
        // unapplylog_inc is taken from a database sequence on each insert, so descending order
        // lists the latest unsubmit reason first.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");

        add(pcbWarnTaskWpModel);
        add(unapplyLogModel);
    }


    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {

        // The inherited step runs before any check, and then the row is re-read from pcb_warn_task
        // rather than trusting the client's copy.
        super.submitRow(params, dataRow);
        DataRow pcbWarnTask = checkHelper.checkData("pcb_warn_task", dataRow, 1L);
        // Submission is allowed only from the draft status 0.
        checkHelper.checkStat(pcbWarnTask, "warn_task_code", "audit_stat", 0);
        String sql = "select 1 from pcb_warn_task_wp\n" +
                "where org_code=:org_code and warn_task_code=:warn_task_code";
        // A task with no work-process detail rows cannot be submitted; the message names the empty
        // detail section.
        BusinessAssertion.isTrue(masterDaoHelper.hasData(sql, dataRow), messageHelper.getAsFormat("common.detail.not.empty", messageHelper.get("pcb.msg.0046")));

        //UPDATE表
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 1);
        // requireNonNull makes a missing session user fail with an exception before anything is
        // written.
        updateParams.setObject("post_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
        // The post date is the database server time, not the client clock.
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        // The old_ entries carry the row's current status, poster and keys next to the new values;
        // the log helpers below read the document code from old_warn_task_code.
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_warn_task_code", dataRow.getObject("warn_task_code"));

        // Only after the table write succeeds are the two log records created from the same
        // updateParams, so every log holds exactly the values written.
        masterDaoHelper.updateTable("pcb_warn_task", updateParams);

        //插入ims_log操作日志
        insertImsLog(updateParams, messageHelper.get("common.ui.button.submit"));
        //给企业事件中心添加数据
        insertBsDocLog(updateParams, "EVT_BS00034");
    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {

        super.confirmRow(params, dataRow);
        DataRow pcbWarnTask = checkHelper.checkData("pcb_warn_task", dataRow, 1L);
        // Confirmation requires status 1 (submitted) and moves it to 2; audit_by and audit_date
        // record who confirmed and when.
        checkHelper.checkStat(pcbWarnTask, "warn_task_code", "audit_stat", 1);

        //UPDATE表
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 2);
        updateParams.setObject("audit_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_warn_task_code", dataRow.getObject("warn_task_code"));
        masterDaoHelper.updateTable("pcb_warn_task", updateParams);
        //插入ims_log操作日志
        insertImsLog(updateParams, messageHelper.get("common.ui.button.confirm"));
        //给企业事件中心添加数据
        insertBsDocLog(updateParams, "EVT_BS00035");

    }

    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {

        super.unSubmitRow(params, dataRow);
        DataRow pcbWarnTask = checkHelper.checkData("pcb_warn_task", dataRow, 1L);
        // Unsubmit is only possible from the confirmed status 2; the document goes back to 1, not
        // to draft 0.
        checkHelper.checkStat(pcbWarnTask, "warn_task_code", "audit_stat", 2);

        //UPDATE表
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 1);
        // Clearing audit_by and audit_date removes the confirmation stamp, so a later confirm
        // records a fresh one.
        updateParams.setNull("audit_by", "audit_date");
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_warn_task_code", dataRow.getObject("warn_task_code"));
        masterDaoHelper.updateTable("pcb_warn_task", updateParams);

        //插入退审记录
        String reason = params.getString("reason");
        // Uses the row as passed in, so its global_id must be present for the history entry to be
        // linked to this task.
        insertBsUnapplyLog(dataRow, reason);

        //插入ims_log操作日志
        insertImsLog(updateParams, messageHelper.get("common.ui.button.unsubmit") + messageHelper.get("common.colon") + reason);

        //给企业事件中心添加数据
        insertBsDocLog(updateParams, "EVT_BS00031");
    }

    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        super.closeDocRow(params, dataRow);

        DataRow pcbWarnTask = checkHelper.checkData("pcb_warn_task", dataRow, 1L);
        // Closing also requires the confirmed status 2, and the result, status 3, has no
        // transition out of it in this model.
        checkHelper.checkStat(pcbWarnTask, "warn_task_code", "audit_stat", 2);

        //UPDATE表
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 3);
        updateParams.setObject("close_by", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_close_by", dataRow.getObject("close_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_warn_task_code", dataRow.getObject("warn_task_code"));
        masterDaoHelper.updateTable("pcb_warn_task", updateParams);

        //插入ims_log操作日志
        insertImsLog(updateParams, messageHelper.get("common.ui.button.closedoc"));
        //给企业事件中心添加数据
        insertBsDocLog(updateParams, "EVT_BS00030");
    }

    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        super.beforeVirtualImportRow(event);
        // Shared import checks run first; the lookups below only fill display names and check
        // references, and do not block empty columns.
        checkVirtualImportRow(event);

        DataRow parentRow = event.getParentRow();
        DataRow currentRow = event.getCurrentRow();
        if (currentRow.existsAndNotEmpty("warn_by")) {
            // The employee lookup validates warn_by and copies its em_name into warn_name so the
            // imported row shows the same name the detail query would join.
            DataRow dataRow = checkHelper.checkData("bs_emp", new DataRowImpl().setString("em_code", currentRow.getString("warn_by")), CoreUtils.bitOr(521L));
            if (dataRow.existsAndNotEmpty("em_name")) {
                currentRow.setString("warn_name", dataRow.getString("em_name"));
            }
        }

        if (currentRow.existsAndNotEmpty("wp_code")) {
            DataRowImpl keyColumns = new DataRowImpl();
            keyColumns.setString("org_code", parentRow.getString("org_code"));
            keyColumns.setString("wp_code", currentRow.getString("wp_code"));
            // The work process is validated against the header's warn_type: for 2 the header's
            // product is added to the key, and for 1 its manufacturing order. For any other
            // warn_type, wp_code is not checked and wp_name stays unset.
            if (parentRow.getInt("warn_type") == 2) {
                keyColumns.setString("prod_code", parentRow.getString("prod_code"));
                DataRow dataRow = checkHelper.checkData("bs_wp", keyColumns, CoreUtils.bitOr(9L, BsCheckType.BsWp.PROD_IN_BS_TPWP));
                if (dataRow.existsAndNotEmpty("wp_name")) {
                    currentRow.setString("wp_name", dataRow.getString("wp_name"));
                }
            } else if (parentRow.getInt("warn_type") == 1) {
                keyColumns.setString("mo_code", parentRow.getString("mo_code"));
                DataRow dataRow = checkHelper.checkData("bs_wp", keyColumns, CoreUtils.bitOr(9L, 1073741824L));
                if (dataRow.existsAndNotEmpty("wp_name")) {
                    currentRow.setString("wp_name", dataRow.getString("wp_name"));
                }
            }
        }

        //此处不需要父类的逻辑
        event.setApplied(true);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);

        DataRow parentRow = event.getParentRow();
        DataRow currentRow = event.getCurrentRow();
        // Any other update type, such as a delete, skips the insert and update checks below.
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());

        // The same hook fires for the header model and for the detail sub-model, so the event's
        // model decides which block runs.
        if (event.getModel() == this) {
            if (isInsert) {

                //获取预警编码
                DataRow params = new DataRowImpl();
                params.setString("org_code", currentRow.getString("org_code"));
                params.setString("dn_rule_code", "PCB_WARN_TASK_CODE");
                // Each new task gets its code from the numbering rule PCB_WARN_TASK_CODE within
                // its organization, overriding any value sent by the client.
                String warnCode = bsService.createCode(params);
                currentRow.setString("warn_task_code", warnCode);
            }

            if (isInsert || isUpdate) {

                //获取预警类型,1=不良因子预警,2=良率预警
                int warnType = DataRowUtils.getIntOrOld(currentRow, "warn_type");

                if (warnType == 2) {
                    //预警类型为良率预警时,校验vi_pcb_prod、vi_pcb_prod_ver
                    if (currentRow.exists("prod_code")) {
                        DataRow viPcbProdDr = checkHelper.checkData("vi_pcb_prod", currentRow, CoreUtils.bitOr(9L));
                        // A yield warning needs a product in phase_type 4 and a matching entry in
                        // vi_pcb_prod_ver.
                        checkHelper.checkStat(viPcbProdDr, "prod_code", "phase_type", 4);
                        checkHelper.checkData("vi_pcb_prod_ver", currentRow, CoreUtils.bitOr(9L));
                    }
                }

                if (warnType == 1) {
                    //预警类型为不良因子预警,校验bs_mo
                    if (currentRow.exists("mo_code")) {
                        DataRow bsMoDr = checkHelper.checkData("bs_mo", currentRow, CoreUtils.bitOr(1L, BsCheckType.BsMo.BS_MO_PHASE_IS_PCB, 4096L));
                        // The manufacturing order must have mo_stat 1 or 2 and must be neither
                        // outsourced nor bonded, with both flags equal to "n".
                        checkHelper.checkStat(bsMoDr, "mo_code", "mo_stat", new int[] {1, 2});
                        checkHelper.checkStat(bsMoDr, "mo_code", "is_outs", "n");
                        checkHelper.checkStat(bsMoDr, "mo_code", "is_bonded", "n");
                    }
                }
            }
        }

        if (event.getModel() == this.getModel("pcb_warn_task_wp")) {
            if (isInsert || isUpdate) {
                if (currentRow.existsAndNotEmpty("warn_by")) {
                    checkHelper.checkData("bs_emp", new DataRowImpl().setString("em_code", currentRow.getString("warn_by")), CoreUtils.bitOr(521L));
                }

                if (currentRow.existsAndNotEmpty("wp_code")) {
                    DataRowImpl keyColumns = new DataRowImpl();
                    keyColumns.setString("wp_code", currentRow.getString("wp_code"));
                    // A detail update may not resend the header keys, so they are taken from the
                    // parent row or its old values.
                    keyColumns.setString("org_code", DataRowUtils.getStringOrOld(parentRow, "org_code"));
                    keyColumns.setString("warn_task_code", DataRowUtils.getStringOrOld(parentRow, "warn_task_code"));

                    // The header is read from the database to get its warn_type, prod_code and
                    // mo_code. keyColumns also holds wp_code at this point and is passed to this
                    // lookup.
                    DataRow pcbWarnTaskDr = checkHelper.checkData("pcb_warn_task", keyColumns, CoreUtils.bitOr(1L));

                    // Same branching as the import hook: a type 2 header checks the work process
                    // against its product, a type 1 header against its manufacturing order. For
                    // example, header type 1 with mo_code M1 adds mo_code M1 to org_code,
                    // warn_task_code and wp_code before the bs_wp check.
                    if (pcbWarnTaskDr.getInt("warn_type") == 2) { //良率预警
                        keyColumns.setString("prod_code", pcbWarnTaskDr.getString("prod_code"));
                        checkHelper.checkData("bs_wp", keyColumns, CoreUtils.bitOr(9L, BsCheckType.BsWp.PROD_IN_BS_TPWP));
                    } else if (pcbWarnTaskDr.getInt("warn_type") == 1) { //不良因子预警
                        keyColumns.setString("mo_code", pcbWarnTaskDr.getString("mo_code"));
                        checkHelper.checkData("bs_wp", keyColumns, CoreUtils.bitOr(9L, 1073741824L));
                    }
                }
            }
        }

    }



    /**
     * These public entry points hand the request straight to the inherited internal methods of the
     * master data model.
     */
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
     * Writes a log entry of type "m" that embeds the full updateParams as log_data and uses the
     * given remark, which is the button label of the action taken.
     */
    private void insertImsLog(DataRow updateParams, String remark) {

        DataRowImpl logParams = new DataRowImpl();
        logParams.setObject("log_type", "m");
        logParams.setObject("log_data", updateParams);
        // updateParams never sets warn_task_code itself, only old_warn_task_code, so doc_code
        // depends on this lookup reaching that old_ entry.
        logParams.setObject("doc_code", DataRowUtils.getObjectOrOld(updateParams, "warn_task_code"));
        logParams.setObject("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }
    /**
     * Builds an event record whose body holds the organization, the given event code, the server
     * time and the document code. A pcb_warn_task section carries every new and old_ value of the
     * status change.
     */
    private void insertBsDocLog(DataRow updateParams, String evtCode) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", DataRowUtils.getObjectOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setObject("doc_code", DataRowUtils.getObjectOrOld(updateParams, "warn_task_code"));
        // doc_src_type is always 2 for records from this model.
        bsLogDto.getBody().setInt("doc_src_type", 2);
        bsLogDto.add("pcb_warn_task").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }

    private void insertBsUnapplyLog(DataRow dataRow, String reason) {
        DataRow insertUnapplyLog = DataRowImpl.create();
        // The key comes from the unapplylog_inc sequence, so entries keep insertion order for the
        // descending sort of the history sub-model.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }
}
