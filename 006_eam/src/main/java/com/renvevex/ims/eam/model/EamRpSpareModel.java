/*
 * Backs the maintenance-request screen for spare parts. It registers a master model over eam_rp
 * rows whose eam_model_src is 3, plus sub-models for extra attributes with their attachments and
 * for withdrawal-reason logs. Row-save hooks generate codes, keep the linked bs_spare status in
 * step with the request's rp_rs value, and record change logs. The class also withdraws a request
 * back to rp_stat 1. It exposes POST endpoints for assign, reassign, receive, maintain, score and
 * reviewer checks, whose status checks and writes are delegated to EamRpComService.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.eam.EamRpComService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <ul>
 *     <li>修缮申请 备品</li>
 *     <li>2.unSubmit撤销</li>
 * </ul>
 */
@DataModel(value = "eam/eamRpSpare", supportAtt = true)
public class EamRpSpareModel extends MasterDataModel implements UnSubmitOperation {
    /**
     * Used to generate rp_code from the EAM_RP_CODE numbering rule and to write bs_doc_log entries
     * on withdrawal.
     */
    @Autowired
    private BsService bsService;
    /**
     * Reads the per-organisation parameter bsp120, which sets the rp_stat of a request saved with
     * a non-zero rp_rs and limits which organisations may be assigned.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Shared maintenance-request logic: change-log writes, workflow status checks, and the assign,
     * reassign, receive, maintain, score and reviewer-check operations.
     */
    @Autowired
    private EamRpComService eamRpComService;

    /**
     * Wires the model's SQL, defaults, validation and sub-models, so every query and save of this
     * model goes through the settings below.
     */
    public EamRpSpareModel() {
        setModelCode("eam_rp");
        // Lookups to spare, spare model, fault type and fault item join on both code and org_code,
        // so a code reused in another organisation is not matched. rp_rev_user comes from the
        // eam_rp_sch row with the highest seq for the same org and rp_code, and is null when no
        // schedule row exists.
        setBaseSelectSql("select \n" +
                         "eam_rp.*,\n" +
                         "ims_org.org_name,\n" +
                         "bs_spare.spare_name,\n" +
                         "bs_spare_md.smd_name,\n" +
                         "bs_spare_md.smd_type,\n" +
                         "bs_fault_type.fault_type_name,\n" +
                         "bs_fault_item.fault_item_desc,\n" +
                         "ims_user.user_name as rp_name,\n" +
                         "bs_currency.currency_name,\n" +
                         "vi_created_name.created_name,\n" +
                         "vi_updated_name.updated_name,\n" +
                         "(select rp_rev_user from eam_rp_sch where eam_rp_sch.org_code = eam_rp.org_code and eam_rp_sch.rp_code = eam_rp.rp_code and seq = (select max(seq) from eam_rp_sch where org_code = eam_rp.org_code and rp_code = eam_rp.rp_code)) rp_rev_user \n" +
                         "from \n" +
                         "eam_rp \n" +
                         "left join ims_org on eam_rp.org_code = ims_org.org_code \n" +
                         "left join vi_created_name on eam_rp.created_by = vi_created_name.user_code \n" +
                         "left join vi_updated_name on eam_rp.updated_by = vi_updated_name.user_code \n" +
                         "left join bs_spare on eam_rp.ref_code = bs_spare.spare_code and eam_rp.org_code = bs_spare.org_code \n" +
                         "left join bs_spare_md on eam_rp.eam_model_code = bs_spare_md.smd_code and eam_rp.org_code = bs_spare_md.org_code \n" +
                         "left join bs_fault_type on eam_rp.fault_type_code = bs_fault_type.fault_type_code and eam_rp.org_code = bs_fault_type.org_code \n" +
                         "left join bs_fault_item on eam_rp.fault_item_code = bs_fault_item.fault_item_code and eam_rp.org_code = bs_fault_item.org_code \n" +
                         "left join bs_currency on eam_rp.currency_code = bs_currency.currency_code \n" +
                         "left join ims_user on ims_user.user_code = eam_rp.rp_by \n" +
                         "where eam_rp.eam_model_src = 3 \n");
        // New rows get eam_model_src 3, matching the base query's filter, so a request created
        // here shows up in this model's list. rp_stat starts at 1, the only state the delete
        // branch accepts.
        setDefaultValueProvider(values -> {
            values.setInt("rp_rs", 0);
            values.setInt("pir", 0);
            values.setInt("rp_stat", 1);
            values.setInt("influence_grade", 1);
            values.setObject("stop_ts", 0);
            values.setObject("stop_pts", 0);
            values.setInt("wh_cost", 0);
            values.setInt("end_score", 0);
            values.setInt("plan_type", 2);
            values.setInt("eam_model_src", 3);
        });
        // Checks the row's org_code against ims_org before saving. The flag value passed is built
        // with CoreUtils.bitOr.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // rp_code is an auto-code column, and beforeUpdateRow also sets it on insert from the
        // EAM_RP_CODE rule of the row's organisation.
        setAutoCodeColumns("rp_code");
        // rp_name here is the alias the base query gives to ims_user.user_name, not a column of
        // eam_rp.
        setUpdateWhereColumns("rp_stat", "rp_rs", "rk_pbdate", "rp_by", "ref_code", "rp_name");
        //修缮申请添加-附加属性
        SubDataModel rpAttModel = new SubDataModel("eam_rp_att");
        // Attribute rows are bound to the parent request through the :rp_code parameter, so they
        // load only for the selected request.
        rpAttModel.setBaseSelectSql("select eam_rp_att.*,\n" +
                                    "vi_created_name.created_name,\n" +
                                    "vi_updated_name.updated_name \n" +
                                    "from eam_rp_att \n" +
                                    "left join vi_created_name on eam_rp_att.created_by=vi_created_name.user_code \n" +
                                    "left join vi_updated_name on eam_rp_att.updated_by=vi_updated_name.user_code \n" +
                                    "where eam_rp_att.rp_code=:rp_code \n");
        // The attribute model is added to the master before the attachment model is nested under
        // it, so attachments belong to attribute rows, not to the request itself.
        add(rpAttModel);
        //修缮申请添加-附加属性-附件
        rpAttModel.add(new ImsAttsDataModel());
        // Holds the reasons written by unSubmitRow. It matches the parent's global_id, so every
        // withdrawal of the request is listed here.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        // Sorting on the sequence-generated unapplylog_inc in descending order puts the latest
        // withdrawal first.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        this.add(unapplyLogModel);
    }

    /**
     * Replaces the sort only when the client sends no order or sorts by pir. Any other requested
     * order is kept after the parent's beforeSelect runs.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
        // The order string is used directly, so it is read as a non-null value.
        String orderBy = selectParams.getOrderBy();
        // An empty order or "pir desc" sorts by a key where pir 0 counts as 100, in ascending
        // order. For example, pir values 3, 0 and 1 give keys 3, 100 and 1, so rows come out 1, 3,
        // 0. Ties fall back to the newest updated_date.
        if (orderBy.isEmpty() || "pir desc".equals(orderBy)) {
            selectParams.setOrderBy("case when xx.pir=0 then 100 else xx.pir end,updated_date desc");
        } else if ("pir asc".equals(orderBy)) {
            // "pir asc" uses the same key in descending order, so the pir values 3, 0 and 1 come
            // out as 0 (key 100), 3, 1.
            selectParams.setOrderBy("case when xx.pir=0 then 100 else xx.pir end desc,updated_date desc");
        }
    }

    /**
     * Withdrawal goes through the framework's internalUnSubmit, which leads to unSubmitRow below
     * for the row being withdrawn.
     */
    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * Runs before each row write. Only rows of the eam_rp model take part, so attribute,
     * attachment and withdrawal-log rows skip all three branches. Each branch reads the linked
     * bs_spare row, writes its new status, and logs the before and after values through insertLog.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        boolean isSonHd = Objects.equals(event.getModel().getModelCode(), "eam_rp");
        // One server timestamp is taken for the event, so rk_pedate and a defaulted rk_pbdate get
        // the same value.
        Date date = masterDaoHelper.getServerDateTime();
        if (isInsert && isSonHd) {
            DataRow params = new DataRowImpl();
            params.setString("dn_rule_code", "EAM_RP_CODE");
            params.setString("org_code", row.getString("org_code"));
            // The code is generated before the spare update, from the numbering rule of the row's
            // own organisation.
            event.getCurrentRow().setString("rp_code", bsService.createCode(params));
            // On insert, rp_rs 0 only moves the spare to status 2. Any other value also sets dates
            // and rp_stat.
            boolean rpRsBool = row.getInt("rp_rs") == 0;
            if (rpRsBool) {
                DataRow pjParams = DataRowImpl.create();
                pjParams.setString("model_code", "bs_spare");
                pjParams.setString("org_code", row.getString("org_code"));
                pjParams.setString("spare_code", row.getString("ref_code"));
                pjParams.setLong("check_type", 1);
                // The call is made with check_type 1 for the spare named by ref_code in the same
                // organisation. Its returned row supplies the old_ values used to target and log
                // the update.
                DataRow bsSpare = checkHelper.checkData(pjParams);
                //【修缮申请 修缮等级为0时】  备品状态更新为2
                DataRow updateParams = new DataRowImpl();
                updateParams.setInt("spare_stat", 2);
                updateParams.setObject("old_spare_stat", bsSpare.getObject("spare_stat"));
                updateParams.setObject("old_org_code", bsSpare.getObject("org_code"));
                updateParams.setObject("old_spare_code", bsSpare.getObject("spare_code"));
                // The new spare_stat goes with the old_ status, org and code read from bs_spare.
                // insertLog receives both the read row and these values, keyed by spare_code.
                masterDaoHelper.updateTable("bs_spare", updateParams);
                eamRpComService.insertLog(bsSpare, updateParams, null, "spare_code");
            } else {
                int rpRs = row.getInt("rp_rs");
                // rk_pedate is always reset to now. rk_pbdate is filled only when the client sent
                // none, so a start date entered by the user is kept.
                row.setDate("rk_pedate", date);
                if(row.notExistsOrIsEmpty("rk_pbdate")){
                    row.setDate("rk_pbdate", date);
                }
                // Worked cases: bsp120 1 or 3 gives rp_stat 5, while bsp120 2 or any other value
                // gives 6.
                int bsp120 = bsOrgPrmService.getInt(row.getString("org_code"), "bsp120", true);
                //【修缮申请 修缮等级不为0时】 修缮状态按参数bsp120设置
                row.setInt("rp_stat", (bsp120 == 3 || bsp120 == 1) ? 5 : 6);
                DataRow pjParams = DataRowImpl.create();
                pjParams.setString("model_code", "bs_spare");
                pjParams.setString("org_code", row.getString("org_code"));
                pjParams.setString("spare_code", row.getString("ref_code"));
                pjParams.setLong("check_type", 1);
                DataRow bsSpare = checkHelper.checkData(pjParams);
                DataRow updateParams = new DataRowImpl();
                //修缮等级为1或2时备品状态为0，否则为3
                updateParams.setObject("spare_stat", rpRs == 1 || rpRs == 2 ? 0 : 3);
                //修缮等级为2时备品is_sick为y
                updateParams.setObject("is_sick", rpRs == 2 ? "y" : "n");
                updateParams.setObject("old_is_sick", bsSpare.getObject("is_sick"));
                updateParams.setObject("old_spare_stat", bsSpare.getObject("spare_stat"));
                updateParams.setObject("old_org_code", bsSpare.getObject("org_code"));
                updateParams.setObject("old_spare_code", bsSpare.getObject("spare_code"));
                masterDaoHelper.updateTable("bs_spare", updateParams);
                eamRpComService.insertLog(bsSpare, updateParams, null, "spare_code");
            }
        }
        //删除
        if (isDelete && isSonHd) {
            //校验当前行状态
            DataRow params = DataRowImpl.create().setObject("org_code", row.getObject("old_org_code")).setObject("rp_code", row.getObject("old_rp_code"));
            DataRow dataRow = checkHelper.checkData("eam_rp", params, 1);
            checkHelper.checkStat(dataRow, "rp_code", "rp_stat", 1);
            //更新“备品状态”
            DataRow pjParams = DataRowImpl.create();
            pjParams.setString("model_code", "bs_spare");
            pjParams.setString("org_code", row.getString("old_org_code"));
            pjParams.setString("spare_code", row.getString("old_ref_code"));
            pjParams.setLong("check_type", 1);
            DataRow bsSpare = checkHelper.checkData(pjParams);
            DataRow updateParams = new DataRowImpl();
            // The spare goes back to the status held in old_src_ref_stat of the row being deleted,
            // not to any fixed value.
            updateParams.setObject("spare_stat", row.getInt("old_src_ref_stat"));
            updateParams.setObject("old_spare_stat", bsSpare.getObject("spare_stat"));
            updateParams.setObject("old_org_code", bsSpare.getObject("org_code"));
            updateParams.setObject("old_spare_code", bsSpare.getObject("spare_code"));
            masterDaoHelper.updateTable("bs_spare", updateParams);
            eamRpComService.insertLog(bsSpare, updateParams, null, "spare_code");
        }
        //修改
        if (isUpdate && isSonHd) {
            //校验当前行状态
            DataRow params = DataRowImpl.create().setObject("org_code", row.getObject("old_org_code")).setObject("rp_code", row.getObject("old_rp_code"));
            DataRow dataRow = checkHelper.checkData("eam_rp", params, 1);
            checkHelper.checkStat(dataRow, "rp_code", "rp_stat", 1, 4);
            // A request in rp_stat 4 may be edited only by the user stored in rp_by. Anyone else
            // gets eam.msg.0216, which names the rp code, the rp_by code and that user's name
            // looked up in ims_user. requireNonNull makes a missing session user fail here.
            boolean b1 = row.getInt("old_rp_stat") == 4 && !Objects.equals(dataRow.getString("rp_by"),
                    Objects.requireNonNull(requestHelper.getUser()).getUserCode());
            if(b1){
                DataRow userP = DataRowImpl.create();
                userP.setObject("user_code", dataRow.getString("rp_by"));
                DataRow userRow = checkHelper.checkData("ims_user", userP, 1);
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0216", row.getString("old_rp_code"), dataRow.getString("rp_by"), userRow.getString("user_name")));
            }
            boolean exists = row.exists("rp_rs");
            // When the client did not send rp_rs, the stored value old_rp_rs decides. An update
            // that leaves rp_rs at 0 touches neither the dates, rp_stat nor the spare.
            int rpRs = exists ? row.getInt("rp_rs") : row.getInt("old_rp_rs");
            boolean rpRsBool = rpRs != 0;
            if (rpRsBool) {
                row.setDate("rk_pedate", date);
                // Unlike insert, the start date is filled only when the stored rk_pbdate
                // (old_rk_pbdate) is empty, so an existing start date is not overwritten.
                if(row.notExistsOrIsEmpty("old_rk_pbdate")){
                    row.setDate("rk_pbdate", date);
                }
                // The organisation and spare are taken from the old_ values, so the stored
                // organisation decides bsp120 and which spare is updated.
                int bsp120 = bsOrgPrmService.getInt(row.getString("old_org_code"), "bsp120", true);
                row.setInt("rp_stat", (bsp120 == 3 || bsp120 == 1) ? 5 : 6);
                DataRow pjParams = DataRowImpl.create();
                pjParams.setString("model_code", "bs_spare");
                pjParams.setString("org_code", row.getString("old_org_code"));
                pjParams.setString("spare_code", row.getString("old_ref_code"));
                pjParams.setLong("check_type", 1);
                DataRow bsSpare = checkHelper.checkData(pjParams);
                DataRow updateParams = new DataRowImpl();
                // Same mapping as on insert: rp_rs 1 or 2 gives spare status 0, and any other
                // non-zero value gives 3.
                updateParams.setObject("spare_stat", rpRs == 1 || rpRs == 2 ? 0 : 3);
                //修缮等级为2时备品is_sick为y
                updateParams.setObject("is_sick", rpRs == 2 ? "y" : "n");
                updateParams.setObject("old_is_sick", bsSpare.getObject("is_sick"));
                updateParams.setObject("old_spare_stat", bsSpare.getObject("spare_stat"));
                updateParams.setObject("old_org_code", bsSpare.getObject("org_code"));
                updateParams.setObject("old_spare_code", bsSpare.getObject("spare_code"));
                masterDaoHelper.updateTable("bs_spare", updateParams);
                eamRpComService.insertLog(bsSpare, updateParams, null, "spare_code");
            }
        }
    }

    /**
     * 撤回到“创建”状态
     *
     * @param params 撤销参数(含reason)
     * @param dataRow 当前表的当前行
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        // The stored row is re-read, and withdrawal is allowed only from rp_stat 2 or 3. Any other
        // state is rejected before anything is written.
        DataRow dataRowDb = checkHelper.checkData("eam_rp", dataRow, 1);
        checkHelper.checkStat(dataRowDb, "rp_code", "rp_stat", 2, 3);
        String reason = params.getString("reason");
        DataRow updateParams = DataRowImpl.create();
        // Returns the request to rp_stat 1 and clears rp_pedate, rp_pbdate and rk_pbdate. The old_
        // values identify the row and carry the stored values for the change log.
        updateParams.setObject("rp_stat", 1);
        updateParams.setNull("rp_pedate");
        updateParams.setNull("rp_pbdate");
        updateParams.setNull("rk_pbdate");
        updateParams.setObject("old_rp_stat", dataRowDb.getObject("rp_stat"));
        updateParams.setObject("old_rp_pedate", dataRowDb.getObject("rp_pedate"));
        updateParams.setObject("old_rp_pbdate", dataRowDb.getObject("rp_pbdate"));
        updateParams.setObject("old_rk_pbdate", dataRowDb.getObject("rk_pbdate"));
        updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
        updateParams.setObject("old_rp_code", dataRowDb.getObject("rp_code"));
        masterDaoHelper.updateTable("eam_rp", updateParams);

        //bs_doc_log
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", dataRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00031");
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", dataRow.getString("rp_code"));
        bsLogDto.getBody().setInt("doc_src_type", 5);
        DataRow otherRow = bsLogDto.add("eam_rp");
        otherRow.setObject("rp_stat", 1);
        otherRow.setNull("rk_pbdate");
        otherRow.setObject("rp_by", dataRowDb.getObject("rp_by"));
        otherRow.setObject("old_rp_stat", dataRowDb.getObject("rp_stat"));
        otherRow.setObject("old_rk_pbdate", dataRowDb.getObject("rk_pbdate"));
        otherRow.setObject("old_rp_by", dataRowDb.getObject("rp_by"));
        bsService.insertBsDocLog(bsLogDto);
        //bs_change_log
        eamRpComService.insertLog(dataRowDb, updateParams, messageHelper.get("common.ui.button.unsubmit"), "rp_code");
        //撤销原因
        DataRow insertUnapplyLog = DataRowImpl.create();
        // The reason is stored against the request's global_id, the value the bs_unapply_log
        // sub-model filters on. A fresh sequence value orders it as the newest entry.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * <ul>
     *    <li>备品修缮 工单分配, 点击后触发
     *    <li>【校验】所选组织的参数bsp120须为1或2
     *    <li>【工单分配】逐行校验并分配，返回批量处理结果
     * </ul>
     * @param params datatable、datarow
     * @return DataRow
     */
    @ResponseBody
    @RequestMapping(value = "/assignInsertDB", method = RequestMethod.POST)
    public DataRow assignInsertDb(@RequestBody Params params) {
        // Both datatable and datarow must be present. datatable holds the selected requests, and
        // only the first row of datarow is used as the shared assignment input for all of them.
        checkHelper.checkParams(params, "datatable", 3);
        checkHelper.checkParams(params, "datarow", 3);
        DataRow result = DataRowImpl.create();
        String message;
        StringBuilder sBuilder = new StringBuilder();
        int errorCount = 0;
        DataTable dataTable = params.getObject("datatable", DataTable.class);
        DataTable dataRows = params.getObject("datarow", DataTable.class);
        DataRow fromParam = dataRows.get(0);
        // Each distinct organisation among the selected rows is checked once. If any has bsp120
        // other than 1 or 2, the whole batch is rejected with eam.msg.0269 listing those org codes
        // joined by commas, and no row is processed.
        List<String> orgList = dataTable.stream().map(e -> e.getString("org_code")).distinct().collect(Collectors.toList());
        List<String> list = new ArrayList<>();
        for (String orgCode : orgList){
                int bsp120 = bsOrgPrmService.getInt(orgCode, "bsp120", true);
            if(!(bsp120 == 1 || bsp120 == 2)){
                list.add(orgCode);
            }
        }
        String join = String.join(",", list);
        //仅参数bsp120为1或2的组织允许分配
        BusinessAssertion.isFalse(list.size() > 0, messageHelper.getAsFormat("eam.msg.0269", join));
        // Each row is checked for modify rights in its organisation and for its status, then
        // assigned. A failure in one row is caught, logged and counted, and the loop goes on with
        // the next row.
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow dataRow = dataTable.get(i);
            try {
                authorityHelper.checkUrl("modify", dataRow.getString("org_code"));
                DataRow rpRow = eamRpComService.checkRpStatIsUndone(dataRow);
                eamRpComService.assignInsertDB(rpRow, fromParam);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                errorCount++;
                // Only the first three error messages go into the reply, one per line. Later
                // failures still raise errorCount.
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }
        // With 5 rows and 2 failures, the counts are total 5, success 3 and errors 2, and the
        // error message is followed by at most three reasons.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount) + "\n" + sBuilder.toString();
        }
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorCount);
        result.setInt("total_error_count", errorCount);
        return result;
    }

    /**
     * <ul>
     *    <li>重派, 点击后触发
     *    <li>逐行校验并重派，返回批量处理结果
     * </ul>
     * @param params datatable、datarow
     * @return result_message
     */
    @ResponseBody
    @RequestMapping(value = "/reassignInsertDB",method = RequestMethod.POST)
    public DataRow reassignInsertDb(@RequestBody Params params){
        // Same batch pattern as assignment, but with no bsp120 check. Rows pass
        // checkRpStatIsReceiveIsMaintain, and the row as sent, not a re-read one, is passed to
        // reassignInsertDB with the first datarow entry.
        checkHelper.checkParams(params, "datatable", 3);
        checkHelper.checkParams(params, "datarow", 3);
        DataRow result = DataRowImpl.create();
        String message;
        StringBuilder sBuilder = new StringBuilder();
        int errorCount = 0;
        DataTable dataTable = params.getObject("datatable", DataTable.class);
        DataTable dataRows = params.getObject("datarow", DataTable.class);
        DataRow fromParam = dataRows.get(0);
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow dataRow = dataTable.get(i);
            try {
                authorityHelper.checkUrl("modify", dataRow.getString("org_code"));
                // The status check's return value is not used here, unlike in assign and receive.
                eamRpComService.checkRpStatIsReceiveIsMaintain(dataRow);
                eamRpComService.reassignInsertDB(dataRow,fromParam);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                errorCount++;
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
        } else {
            // The reply uses the same counters and first-three-errors rule as assignment.
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount) + "\n" + sBuilder.toString();
        }
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorCount);
        result.setInt("total_error_count", errorCount);
        return result;

    }

    /**
     * <ul>
     * <li>接受, 点击后触发
     * <li>逐行校验并接受，返回批量处理结果
     * </ul>
     *
     * @param params datatable
     * @return result_message
     */
    @ResponseBody
    @RequestMapping(value = "/receiveInsertDB",method = RequestMethod.POST)
    public DataRow receiveInsertDb(@RequestBody Params params){
        // Only datatable is required. Each row is checked for rights and status, and the row
        // returned by checkRpStatIsReceive is what gets received.
        checkHelper.checkParams(params, "datatable", 3);
        DataRow result = DataRowImpl.create();
        String message;
        StringBuilder sBuilder = new StringBuilder();
        int errorCount = 0;
        DataTable dataTable = params.getObject("datatable", DataTable.class);
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow dataRow = dataTable.get(i);
            try {
                authorityHelper.checkUrl("modify", dataRow.getString("org_code"));
                // The service's returned row, rather than the client row, is passed on, so
                // receiving works on what the status check returned.
                DataRow rpRow = eamRpComService.checkRpStatIsReceive(dataRow);
                eamRpComService.receiveInsertDB(rpRow);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                errorCount++;
                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }
        // Counts and messages are built as in the other batch endpoints. A batch where all rows
        // fail still returns normally with the error counts.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount) + "\n" + sBuilder.toString();
        }
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorCount);
        result.setInt("total_error_count", errorCount);
        return result;
    }

    /**
     * <ul>
     * <li>维护, 点击后触发
     * <li>校验首行后执行维护
     * </ul>
     *
     * @param params datatable
     * @return data=true
     */
    @ResponseBody
    @RequestMapping(value = "/maintainInsertDB",method = RequestMethod.POST)
    public DataRow maintainInsertDb(@RequestBody Params params){
        // Only the first row of datatable is handled, and rights are checked for that row's
        // organisation alone. Any failure is thrown to the caller rather than counted.
        checkHelper.checkParams(params, "datatable", 3);
        DataRow paramsBool = DataRowImpl.create();
        DataTable dataRows = params.getObject("datatable", DataTable.class);
        DataRow fromParam = dataRows.get(0);
        authorityHelper.checkUrl("modify", fromParam.getString("org_code"));
        DataRow rpRow = eamRpComService.checkRpStat(fromParam);

        eamRpComService.maintainInsertDB(rpRow);
        // The reply carries data=true only when rights, status check and maintenance all passed
        // without throwing.
        paramsBool.setObject("data",true);
        return paramsBool;
    }

    /**
     * <ul>
     * <li>评分, 点击后触发
     * <li>校验首行后执行评分
     * </ul>
     *
     * @param params datatable、datarow
     */
    @ResponseBody
    @RequestMapping(value = "/scoreInsertDB",method = RequestMethod.POST)
    public void scoreInsertDb(@RequestBody Params params){
        // Scores only the first row of datatable, using the first datarow entry as the score
        // input. There is no batch counting, and the endpoint returns nothing on success.
        checkHelper.checkParams(params, "datatable", 3);
        checkHelper.checkParams(params, "datarow", 3);
        DataTable dataTable = params.getObject("datatable", DataTable.class);
        DataRow dataParam = dataTable.get(0);
        authorityHelper.checkUrl("modify", dataParam.getString("org_code"));
        DataTable dataRows = params.getObject("datarow", DataTable.class);
        DataRow fromParam = dataRows.get(0);
        // The status check runs on the client row, and its returned row is what scoreInsertDB
        // receives.
        DataRow rpRow = eamRpComService.checkRpStatScore(dataParam);
        eamRpComService.scoreInsertDB(rpRow, fromParam);
    }

    /**
     * 重新发起修缮前的校验
     *
     * @param params 请求参数
     * @return 校验结果
     */
    @ResponseBody
    @RequestMapping(value = "/revUserCheck",method = RequestMethod.POST)
    public DataRow revUserCheck(@RequestBody Params params){
        // The raw request is passed straight to EamRpComService with no rights check here, and its
        // result is returned unchanged.
        return eamRpComService.revUserCheck(params);
    }

}
