/*
 * Manages repair registration records in eam_rp (only rows with eam_model_src = 1) together with
 * three child grids: attachments, spare-part lines in eam_rp_sp, and unsubmit log entries. The
 * batch endpoints (assign, reassign, receive) loop over the submitted rows and hand each one to
 * EamRpComService. A failing row is counted and reported in a summary instead of stopping the
 * batch. The spare-part endpoints add, edit and delete eam_rp_sp lines after two checks: no
 * duplicate spare+store pair, and no existing audit line (eam_au_smd_hd/eam_au_smd_dt) for that
 * pair. applyCollectingDb turns the lines into audit detail rows. beforeUpdateRow generates repair
 * codes, moves the linked bs_dev row to a new dev_stat and logs it. unSubmitRow returns a record
 * to status 1 and writes three kinds of log.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.EamRpComService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 设备维修登记的业务类
 */
@DataModel(value = "eam/eamRpDev", supportAtt = true)
public class EamRpDevModel extends MasterDataModel implements UnSubmitOperation {
    /**
     * Used for two things: generating document codes with createCode (rules EAM_RP_CODE and
     * EAM_AUDIT_CODE) and writing the document event log in unSubmitRow.
     */
    @Autowired
    private BsService bsService;
    /**
     * Reads per-organization parameters. bsp120 decides rp_stat and gates assignment; the bsp055
     * list decides enable_eam_qc on audit details.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Shared repair operations: the status checks that return the row to act on, the assign,
     * reassign, receive, maintain and score writes, and insertLog for change logs.
     */
    @Autowired
    private EamRpComService eamRpComService;

    /**
     * Builds the whole model in one place: the master select, the defaults, the verification
     * rules, and the three sub-models registered with add. The rows that beforeUpdateRow sees come
     * from this setup.
     */
    public EamRpDevModel() {
        setModelCode("eam_rp");
        // Each lookup table is joined on org_code plus its code, except bs_currency and ims_user.
        // The rp_rev_user subquery takes rp_rev_user from the eam_rp_sch row with the highest seq
        // for the same org_code and rp_code; it is null when no schedule rows exist. The filter
        // eam_model_src = 1 matches the default set below, so rows inserted here show up in this
        // list.
        setBaseSelectSql("select \n" +
                "eam_rp.*,\n" +
                "ims_org.org_name,\n" +
                "bs_dev.dev_name,\n" +
                "bs_dev_md.dmd_name,\n" +
                "bs_dev_md.dmd_type,\n" +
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
                "left join bs_dev on eam_rp.ref_code = bs_dev.dev_code and eam_rp.org_code = bs_dev.org_code \n" +
                "left join bs_dev_md on eam_rp.eam_model_code = bs_dev_md.dmd_code and eam_rp.org_code = bs_dev_md.org_code \n" +
                "left join bs_fault_type on eam_rp.fault_type_code = bs_fault_type.fault_type_code and eam_rp.org_code = bs_fault_type.org_code \n" +
                "left join bs_fault_item on eam_rp.fault_item_code = bs_fault_item.fault_item_code and eam_rp.org_code = bs_fault_item.org_code \n" +
                "left join bs_currency on eam_rp.currency_code = bs_currency.currency_code \n" +
                "left join ims_user on ims_user.user_code = eam_rp.rp_by \n" +
                "where eam_rp.eam_model_src = 1 \n");

        // Defaults for new master rows. rp_rs 0 sends the insert through the device-status-4
        // branch of beforeUpdateRow unless the client sends another rp_rs. rp_stat 1 is also the
        // only status that the delete branch accepts.
        setDefaultValueProvider((values) -> {
            values.setInt("rp_rs", 0);
            values.setInt("pir", 0);
            values.setInt("rp_stat", 1);
            values.setInt("influence_grade", 1);
            values.setInt("plan_type", 2);
            values.setInt("eam_model_src", 1);
        });

        // Checks that org_code refers to an ims_org row. The flag is passed to the rule as given.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(0x09L)));

        // rp_code is declared as an auto-code column. The insert branch of beforeUpdateRow also
        // writes rp_code from the EAM_RP_CODE rule.
        setAutoCodeColumns(new String[]{"rp_code"});

        // Registers these columns with the framework as update-where columns for eam_rp. The
        // update branch of beforeUpdateRow reads old_ values of several of them (old_rp_stat,
        // old_rp_rs, old_rk_pbdate).
        setUpdateWhereColumns(new String[]{"rp_stat", "rp_rs", "rk_pbdate", "rp_by", "ref_code", "rp_name"});
        /**
         * 附加档
         */
        SubDataModel rpAttModel = new SubDataModel("eam_rp_att");
        // Attachment rows are selected by the parent's rp_code alone, with creator and updater
        // names joined in.
        rpAttModel.setBaseSelectSql("select eam_rp_att.*,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name \n" +
                "from eam_rp_att \n" +
                "left join vi_created_name on eam_rp_att.created_by=vi_created_name.user_code \n" +
                "left join vi_updated_name on eam_rp_att.updated_by=vi_updated_name.user_code \n" +
                "where eam_rp_att.rp_code=:rp_code \n");
        // Registers the attachment grid under the master. The nested ImsAttsDataModel then hangs
        // below that grid rather than below eam_rp.
        add(rpAttModel);
        rpAttModel.add(new ImsAttsDataModel());
        /**
         * 备件网格
         */
        SubDataModel eamRpSpModel = new SubDataModel("eam_rp_sp");
        // The CTE collects the audit detail rows of audits whose ref_code is this repair and whose
        // audit_src_type is 2. Each spare line then picks up eam_rcv_stat from the detail with the
        // same smd_code and store_code, plus the spare name and type and the store name. The outer
        // select re-exposes the result under the name eam_rp_sp.
        eamRpSpModel.setBaseSelectSql("select * from " +
                "(with tmp_smd_hd as (\n" +
                "  select b.*\n" +
                "  from eam_au_smd_hd a \n" +
                "  inner join eam_au_smd_dt b on a.org_code =b.org_code and a.audit_code =b.audit_code \n" +
                "  where a.org_code=:org_code and a.ref_code=:rp_code and a.audit_src_type=2\n" +
                ")\n" +
                "select a.*,b.eam_rcv_stat,d.smd_name,d.smd_type,e.store_name \n" +
                "from eam_rp_sp a \n" +
                "  left join tmp_smd_hd b on a.org_code =b.org_code and a.smd_code=b.smd_code and a.store_code=b.store_code\n" +
                "  left join bs_spare_md d on a.org_code = d.org_code and a.smd_code = d.smd_code\n" +
                "  left join bs_store e on a.org_code = e.org_code and a.store_code = e.store_code\n" +
                "where a.org_code=:org_code and a.rp_code =:rp_code) eam_rp_sp where (1=1)\n");

        // Adds a number rule on qty to the spare-line grid, using the flag as given.
        eamRpSpModel.addVerificationRule(new UpdateNumberVerificationRule("qty", 0x8000L));
        add(eamRpSpModel);

        // Unsubmit history is linked through the parent's global_id. unSubmitRow writes these rows
        // under the same value.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        // Shows the newest entries first, because unapplylog_inc comes from a sequence in
        // unSubmitRow.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    /**
     * Passes straight to the base class. The eam_rp-specific checks and writes for each record are
     * in unSubmitRow below.
     */
    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * Batch assignment. The shared assignment values come from the first row of datarow, and each
     * row of datatable is a repair to assign. An organization gate runs first and fails the whole
     * request. After that, a failure on one row is caught and counted, so later rows still run.
     */
    @ResponseBody
    @RequestMapping(value = "/assignInsertDB", method = RequestMethod.POST)
    public DataRow assignInsertDb(@RequestBody Params params) {
        checkHelper.checkParams(params, "datatable", 0x3L);
        checkHelper.checkParams(params, "datarow", 0x3L);
        DataRow result = DataRowImpl.create();
        StringBuilder sBuilder = new StringBuilder();
        int errorCount = 0;
        DataTable dataTable = params.getObject("datatable", DataTable.class);
        DataTable dataRows = params.getObject("datarow", DataTable.class);
        // Only the first row of datarow is used. Every repair in the batch is assigned with the
        // same values.
        DataRow fromParam = dataRows.get(0);

        // Each org_code is looked up once, however many repairs in the batch share it.
        List<String> orgList = dataTable.stream().map(e -> e.getString("org_code")).distinct().collect(Collectors.toList());
        List<String> list = new ArrayList<>();
        for (String orgCode : orgList) {
            int bsp120 = bsOrgPrmService.getInt(orgCode, "bsp120", true);
            // An organization passes only when bsp120 is 1 or 2. For example, orgs A01 (bsp120 =
            // 1) and B02 (bsp120 = 3) leave list = [B02].
            if (bsp120 != 1 && bsp120 != 2) {
                list.add(orgCode);
            }
        }
        String join = String.join(",", list);
        // isFalse fails when the list is non-empty. No repair in the batch is processed, and the
        // message names the orgs joined by commas, e.g. "B02" or "B02,C03".
        BusinessAssertion.isFalse(list.size() > 0, messageHelper.getAsFormat("eam.msg.0269", join));

        for (int i = 0; i < dataTable.size(); i++) {
            DataRow dataRow = dataTable.get(i);
            try {
                authorityHelper.checkUrl("modify", dataRow.getString("org_code"));
                // The status check returns a row, and that row, not the client's row, is the one
                // passed to assignInsertDB.
                DataRow rpRow = eamRpComService.checkRpStatIsUndone(dataRow);
                eamRpComService.assignInsertDB(rpRow, fromParam);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                // errorCount still counts every failure, but only the first three messages are
                // kept. For example, 5 failures leave 3 lines of text while total_error_count is
                // 5.
                if (++errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }
        String message = "";
        // Both templates get total, success and error counts. With errorCount 0 the plain batch
        // message is used. Otherwise the error template is followed by a newline and the kept
        // messages, e.g. 10 rows with 4 failures give 10, 6, 4 plus three message lines.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", dataTable.size(), dataTable.size() - errorCount, errorCount);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", dataTable.size(), dataTable.size() - errorCount, errorCount) + "\n" + sBuilder.toString();
        }
        // The counts go back separately so the client can show them without parsing the message.
        result.setString("result_message", message);
        result.setInt("total_count", dataTable.size());
        result.setInt("total_success_count", dataTable.size() - errorCount);
        result.setInt("total_error_count", errorCount);
        return result;
    }

    /**
     * Same per-row loop and summary as assignInsertDb, but there is no bsp120 gate. The row the
     * status check returns is not used: reassignInsertDB gets the client row as submitted, plus
     * the first row of datarow.
     */
    @ResponseBody
    @RequestMapping(value = "/reassignInsertDB", method = RequestMethod.POST)
    public DataRow reassignInsertDb(@RequestBody Params params) {
        checkHelper.checkParams(params, "datatable", 0x3L);
        checkHelper.checkParams(params, "datarow", 0x3L);
        DataRow result = DataRowImpl.create();
        StringBuilder sBuilder = new StringBuilder();
        int errorCount = 0;
        DataTable dataTable = params.getObject("datatable", DataTable.class);
        DataTable dataRows = params.getObject("datarow", DataTable.class);
        DataRow fromParam = dataRows.get(0);

        for (int i = 0; i < dataTable.size(); i++) {
            DataRow dataRow = dataTable.get(i);
            try {
                authorityHelper.checkUrl("modify", dataRow.getString("org_code"));
                eamRpComService.checkRpStatIsReceiveIsMaintain(dataRow);
                eamRpComService.reassignInsertDB(dataRow, fromParam);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                if (++errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }
        String message = "";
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
     * Needs only datatable. Each row goes through checkRpStatIsReceive, and the row that check
     * returns is passed to receiveInsertDB. Failures are counted and summarized as in
     * assignInsertDb.
     */
    @ResponseBody
    @RequestMapping(value = "/receiveInsertDB", method = RequestMethod.POST)
    public DataRow receiveInsertDb(@RequestBody Params params) {
        checkHelper.checkParams(params, "datatable", 0x3L);
        DataRow result = DataRowImpl.create();
        StringBuilder sBuilder = new StringBuilder();
        int errorCount = 0;
        DataTable dataTable = params.getObject("datatable", DataTable.class);
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow dataRow = dataTable.get(i);
            try {
                authorityHelper.checkUrl("modify", dataRow.getString("org_code"));
                DataRow rpRow = eamRpComService.checkRpStatIsReceive(dataRow);
                eamRpComService.receiveInsertDB(rpRow);
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                if (++errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }
        String message = "";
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
     * Not a batch: only the first row of datatable is checked and processed, and any exception
     * goes straight to the caller. On success the reply carries data = true.
     */
    @ResponseBody
    @RequestMapping(value = "/maintainInsertDB", method = RequestMethod.POST)
    public DataRow maintainInsertDb(@RequestBody Params params) {
        checkHelper.checkParams(params, "datatable", 0x3L);
        DataRow paramsBool = DataRowImpl.create();
        DataTable dataRows = params.getObject("datatable", DataTable.class);
        DataRow fromParam = dataRows.get(0);
        authorityHelper.checkUrl("modify", fromParam.getString("org_code"));
        DataRow rpRow = eamRpComService.checkRpStat(fromParam);
        eamRpComService.maintainInsertDB(rpRow);

        paramsBool.setObject("data", true);
        return paramsBool;
    }

    /**
     * Single-record scoring. It uses the first row of datatable as the repair and the first row of
     * datarow as the score values. There is no return value, so failure shows only as a thrown
     * exception.
     */
    @ResponseBody
    @RequestMapping(value = "/scoreInsertDB", method = RequestMethod.POST)
    public void scoreInsertDb(@RequestBody Params params) {
        checkHelper.checkParams(params, "datatable", 0x3L);
        checkHelper.checkParams(params, "datarow", 0x3L);
        DataTable dataTable = params.getObject("datatable", DataTable.class);
        DataRow dataParam = dataTable.get(0);
        authorityHelper.checkUrl("modify", dataParam.getString("org_code"));
        DataTable dataRows = params.getObject("datarow", DataTable.class);
        DataRow fromParam = dataRows.get(0);
        DataRow rpRow = eamRpComService.checkRpStatScore(dataParam);
        eamRpComService.scoreInsertDB(rpRow, fromParam);
    }

    /**
     * Checks are done entirely by EamRpComService, which also builds the reply.
     */
    @ResponseBody
    @RequestMapping(value = "/revUserCheck", method = RequestMethod.POST)
    public DataRow revUserCheck(@RequestBody Params params) {
        return eamRpComService.revUserCheck(params);
    }

    /**
     * 新增或修改维修备件明细，并返回最新的备件明细
     */
    @ResponseBody
    @RequestMapping(value = "/addEamRpSpDB", method = RequestMethod.POST)
    public DataRow addEamRpSpDb(@RequestBody Params params) {
        // All five keys must be present before anything runs. The spare definition comes from
        // bs_dev_md_spare with the request params as lookup values. On both paths the reply is the
        // reloaded line list.
        DataRow result = DataRowImpl.create();
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 0x3L, String.class);
        String rpCode = checkHelper.checkParamsAndGetValue(params, "rp_code", 0x3L, String.class);
        String smdCode = checkHelper.checkParamsAndGetValue(params, "smd_code", 0x3L, String.class);
        String storeCode = checkHelper.checkParamsAndGetValue(params, "store_code", 0x3L, String.class);
        String editType = checkHelper.checkParamsAndGetValue(params, "editType", 0x3L, String.class);
        authorityHelper.checkUrl("modify", orgCode);
        DataRow devMdSpareDb = checkHelper.checkData("bs_dev_md_spare", params, 1L);
        /** 校验新增的数量是否满足是否大于0 以及 小于定义的数量 */
        devMdSpareDb.getNumeric("qty");
        // The upper bound is the qty on the bs_dev_md_spare row. For example, a defined qty of 5
        // with a requested qty of 7 fails with qc.msg.0101, which shows the column label, 7, 1 and
        // 5.
        boolean qtyBool = BsUtils.bigDecimalIsBetween(params.getNumeric("qty"), BigDecimal.ONE, devMdSpareDb.getNumeric("qty"));
        BusinessAssertion.isTrue(qtyBool, messageHelper.getAsFormat("qc.msg.0101", messageHelper.get("column.qty"), params.getNumeric("qty"), BigDecimal.ONE, devMdSpareDb.getNumeric("qty")));

        // Only editType "add" inserts. Any other value takes the update path.
        if ("add".equals(editType)) {
            //新增备件明细数据
            checkStoreCode(orgCode, rpCode, smdCode, storeCode);
            DataRow insertEamRpSp = DataRowImpl.create();
            insertEamRpSp.setObject("org_code", orgCode);
            insertEamRpSp.setObject("rp_code", rpCode);
            insertEamRpSp.setObject("smd_code", smdCode);
            insertEamRpSp.setObject("store_code", storeCode);
            insertEamRpSp.setObject("qty", params.getObject("qty"));
            // remark is stored as an empty string when the client sends none.
            insertEamRpSp.setObject("remark", params.exists("remark") ? params.getObject("remark") : "");
            masterDaoHelper.insertTable("eam_rp_sp", insertEamRpSp);
        } else {
            // The duplicate check runs only when the smd or store key is being changed. Without a
            // change, the row would match itself. A changed line is also refused when its old spare
            // and store already appear on an audit for this repair.
            if (params.exists("old_smd_code") || params.exists("old_store_code")) {
                checkStoreCode(orgCode, rpCode, smdCode, storeCode);
                // A missing old key falls back to the new value. For example, if only
                // old_store_code is sent, the pair checked is (new smd_code, old_store_code).
                checkSmdHd(orgCode, rpCode, DataRowUtils.getStringOrDef(params, "old_smd_code", smdCode),
                        DataRowUtils.getStringOrDef(params, "old_store_code", storeCode));
            }
            // The new spare+store pair is checked against audits on every edit, even when neither
            // key changes, so a line that is already on an audit cannot have its qty or remark
            // edited.
            checkSmdHd(orgCode, rpCode, smdCode, storeCode);
            //修改备件明细数据
            DataRow updateRow = DataRowImpl.create();
            // The update is keyed on org_code and rp_code from the request. There are no new
            // values for them, so these two key parts cannot change here.
            updateRow.setObject("old_org_code", params.getObject("org_code"));
            updateRow.setObject("old_rp_code", params.getObject("rp_code"));
            // If no old_smd_code is sent, the current smd_code serves only as the match value and
            // smd_code itself is not rewritten. The store block below works the same way.
            if (params.exists("old_smd_code")) {
                updateRow.setObject("smd_code", smdCode);
                updateRow.setObject("old_smd_code", params.getObject("old_smd_code"));
            } else {
                updateRow.setObject("old_smd_code", smdCode);
            }
            if (params.exists("old_store_code")) {
                updateRow.setObject("store_code", storeCode);
                updateRow.setObject("old_store_code", params.getObject("old_store_code"));
            } else {
                updateRow.setObject("old_store_code", storeCode);
            }
            // remark and qty are written only when the client also sends their old values. A qty
            // sent without old_qty passes the range check above but is not saved.
            if (params.exists("old_remark")) {
                updateRow.setObject("remark", params.getObject("remark"));
                updateRow.setObject("old_remark", params.getObject("old_remark"));
            }
            if (params.exists("old_qty")) {
                updateRow.setObject("qty", params.getObject("qty"));
                updateRow.setObject("old_qty", params.getObject("old_qty"));
            }
            masterDaoHelper.updateTable("eam_rp_sp", updateRow);
        }
        //查询备件明细
        DataTable dataTable = selectList(orgCode, rpCode);
        result.setObject("datatable", dataTable);
        return result;

    }

    /**
     * 删除之前进行查询，查看是否存在审批单，若存在审批单则提示
     */
    @ResponseBody
    @RequestMapping(value = "/deleteEamRpSpDB", method = RequestMethod.POST)
    public DataRow deleteEamRpSpDb(@RequestBody Params params) {
        // All rows are validated before anything is deleted. Every row gets an authority check and
        // an audit check, so one row that is on an audit fails the request and no row is removed.
        checkHelper.checkParams(params, "datatable", 0x3L);
        DataRow result = DataRowImpl.create();
        String orgCode = null;
        String rpCode = null;
        DataTable dataTable = params.getObject("datatable", DataTable.class);
        for (DataRow dataRow : dataTable.getRows()) {
            orgCode = dataRow.getString("org_code");
            authorityHelper.checkUrl("modify", orgCode);
            rpCode = dataRow.getString("rp_code");
            String smdCode = dataRow.getString("smd_code");
            String storeCode = dataRow.getString("store_code");
            checkSmdHd(orgCode, rpCode, smdCode, storeCode);
        }
        // Deletes every submitted row in one call, after all rows have passed.
        masterDaoHelper.deleteTable("eam_rp_sp", dataTable.getRows());
        // The reload uses the org_code and rp_code of the last row. With an empty table both stay
        // null and the query runs with null keys.
        DataTable table = selectList(orgCode, rpCode);
        result.setObject("datatable", table);
        return result;
    }

    @MasterTransactional
    @ResponseBody
    @RequestMapping(value = "/applyCollectingDB", method = RequestMethod.POST)
    public void applyCollectingDb(@RequestBody Params params) {
        // org_code and rp_code name the repair that the audit header belongs to. The authority
        // check covers this org, and checkEamRpStat repeats it for each line's own org.
        String aOrgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 0x3L, String.class);
        String aRpCode = checkHelper.checkParamsAndGetValue(params, "rp_code", 0x3L, String.class);
        authorityHelper.checkUrl("modify", aOrgCode);
        DataTable dataTable = params.getObject("datatable", DataTable.class);
        // An empty line list is refused with eam.msg.0078 before any check or insert.
        BusinessAssertion.isFalse(dataTable.size() < 1, messageHelper.getAsFormat("eam.msg.0078"));
        // All lines are validated before insertDb writes anything, so a bad line stops the request
        // before the header is created.
        checkEamRpStat(dataTable);
        insertDb(aOrgCode, aRpCode, dataTable);
    }

    /**
     * 查看备件是否已存在审批单，若存在则提示
     */
    @ResponseBody
    @RequestMapping(value = "/checkSmdHd", method = RequestMethod.POST)
    public void checkSmdHd(@RequestBody Params params) {
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 0x3L, String.class);
        String rpCode = checkHelper.checkParamsAndGetValue(params, "rp_code", 0x3L, String.class);
        String smdCode = checkHelper.checkParamsAndGetValue(params, "smd_code", 0x3L, String.class);
        String storeCode = checkHelper.checkParamsAndGetValue(params, "store_code", 0x3L, String.class);
        checkSmdHd(orgCode, rpCode, smdCode, storeCode);
    }


    /*查询维修登记中该备件已登记数量的合计*/
    @ResponseBody
    @RequestMapping(value = "/getEamRpSpSumQty", method = RequestMethod.POST)
    public DataRow getEamRpSpSumQty(@RequestBody Params params) {
        // The total covers every store, because the query groups by org, repair and spare only.
        // Lines of 2 and 3 for the same spare in two stores give 5.
        checkHelper.checkParams(params, new String[]{"org_code", "rp_code", "smd_code"}, 0x3L);
        DataRow result = DataRowImpl.create();

        // The reply repeats the three keys so the client can match the total to its request.
        BsUtils.setColumnCodeAndValueFromRow(result, params, new String[]{"org_code", "rp_code", "smd_code"});
        String sql = "select a.org_code,a.rp_code,a.smd_code,sum(a.qty) sum_qty " +
                "from eam_rp_sp a " +
                " where a.org_code=:org_code and a.rp_code=:rp_code and a.smd_code=:smd_code " +
                "group by a.org_code,a.rp_code,a.smd_code ";
        // With no matching lines the grouped query returns no row, which is treated the same as an
        // empty sum and reported as zero.
        DataRow row = masterDaoHelper.selectOne(sql, params);
        if (row == null || row.notExistsOrIsEmpty("sum_qty")) {
            result.setObject("sum_qty", BigDecimal.ZERO);
        } else {
            result.setObject("sum_qty", row.getObject("sum_qty"));
        }
        return result;
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
        String orderBy = selectParams.getOrderBy();
        if (orderBy.isEmpty() || "pir desc".equals(orderBy)) {
            //默认排序
            selectParams.setOrderBy("case when xx.pir=0 then 100 else xx.pir end,updated_date desc");
        } else if ("pir asc".equals(orderBy)) {
            selectParams.setOrderBy("case when xx.pir=0 then 100 else xx.pir end desc,updated_date desc");
        }
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Runs for every changed row of the master and its sub-models. isSonHd picks out master
        // rows by model code, and the branches below are chosen by update type and model.
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        boolean isSonHd = Objects.equals(event.getModel().getModelCode(), "eam_rp");
        boolean isSonDt = event.getModel() == this.getModel("eam_rp_sp");
        // The server time is read once per row and used for rk_pedate and, when needed, rk_pbdate.
        Date date = masterDaoHelper.getServerDateTime();
        /***--------------------------------------------维修登记附表--_import_type_导入新增校验-------------------------------------------- */
        if (isInsert && row.exists("_import_type_")) {
            /**校验备件是否存在*/
            DataRow devMdSpareDb = checkHelper.checkData("bs_dev_md_spare", row, 1L);
            /** 校验备件仓库是否存在 */
            checkHelper.checkData("bs_store", row, 66569L);

            /** 校验数量是否大于0 */
            if (NumberUtils.lessEqual(row.getNumeric("qty"), BigDecimal.ZERO)) {
                // The quantity must be above zero before the integer check runs, so 0 and negative
                // values fail with the greater-than-zero message, which shows the label and the
                // value.
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero", messageHelper.get("column.qty") + messageHelper.get("common.colon") + NumberUtils.toStr(row.getNumeric("qty"))));
            }
            // The test is on the string form of qty, so a fractional import quantity is refused
            // even though it is above zero.
            if (!CoreUtils.isInteger(row.getString("qty"))) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.not.integer", messageHelper.get("column.qty") + messageHelper.get("common.colon") + NumberUtils.toStr(row.getNumeric("qty"))));
            }
            // This branch depends only on the insert type and the _import_type_ marker, not on the
            // model. The query adds up what is already registered for this spare in this repair
            // across all stores.
            String sql = "select a.org_code,a.rp_code,a.smd_code,sum(a.qty) sum_qty \n" +
                    "from eam_rp_sp a\n" +
                    "where a.org_code=:org_code and a.rp_code=:rp_code and a.smd_code=:smd_code\n" +
                    "group by a.org_code,a.rp_code,a.smd_code\n";
            DataRow spRow = masterDaoHelper.selectOne(sql, row);
            BigDecimal sumQty = BigDecimal.ZERO;
            if (spRow != null && spRow.existsAndNotEmpty("sum_qty")) {
                sumQty = spRow.getNumeric("sum_qty");
            }
            BigDecimal qty = devMdSpareDb.getNumeric("qty");
            // The room left is the defined qty minus what is already registered. With a defined
            // qty of 10 and 6 registered, maxQty is 4, so importing 5 fails.
            BigDecimal maxQty = NumberUtils.subtract(qty, sumQty);
            /** 校验新增的数量是否满足是否大于0 以及 小于定义的数量 */
            boolean qtyBool = BsUtils.bigDecimalIsBetween(row.getNumeric("qty"), BigDecimal.ONE, maxQty);
            // The message shows the spare code, the total after this import (6 + 5 = 11 in that
            // case), the row's dmd_code and the remaining maxQty.
            BusinessAssertion.isTrue(qtyBool, messageHelper.getAsFormat("eam.msg.0411", row.getString("smd_code"), NumberUtils.add(sumQty, row.getNumeric("qty")), row.getString("dmd_code"), maxQty));

        }
        /** ************************************* 维修登记的新增操作 begin  ************************************/
        if (isInsert && isSonHd) {
            // A new repair takes its rp_code from the EAM_RP_CODE rule for its org. This
            // overwrites any rp_code the client sent, so the eam_rp_sp lines can only be linked
            // after insert.
            DataRow params = new DataRowImpl();
            params.setString("dn_rule_code", "EAM_RP_CODE");
            params.setString("org_code", row.getString("org_code"));
            /** 自动生成维修单号 */
            event.getCurrentRow().setString("rp_code", bsService.createCode(params));

            /** 对于登记时状态为未完成的，修改设备状态  */
            boolean rpRsBool = row.getInt("rp_rs") == 0;
            // rp_rs 0 moves the device given by ref_code to dev_stat 4. The device must exist,
            // since checkData loads it.
            if (rpRsBool) {
                DataRow pjParams = DataRowImpl.create();
                pjParams.setString("model_code", "bs_dev");
                pjParams.setString("org_code", row.getString("org_code"));
                pjParams.setString("dev_code", row.getString("ref_code"));
                pjParams.setLong("check_type", 1);
                DataRow bsDev = checkHelper.checkData(pjParams);
                DataRow updateParams = new DataRowImpl();
                updateParams.setInt("dev_stat", 4);
                // The old_ values give the device's key and its current dev_stat, which the update
                // needs to match the row and insertLog records as before-values.
                updateParams.setObject("old_dev_stat", bsDev.getObject("dev_stat"));
                updateParams.setObject("old_org_code", bsDev.getObject("org_code"));
                updateParams.setObject("old_dev_code", bsDev.getObject("dev_code"));
                masterDaoHelper.updateTable("bs_dev", updateParams);
                // The change is logged against the device's dev_code with no remark.
                eamRpComService.insertLog(bsDev, updateParams, null, new String[]{"dev_code"});
            } else {
                /** 对于登记时状态为完成或待料的，参考以下逻辑  */
                int rpRs = row.getInt("rp_rs");
                // rk_pedate is always stamped with the server time. rk_pbdate is stamped only when
                // the client left it empty.
                row.setDate("rk_pedate", date);
                if (row.getDate("rk_pbdate") == null) {
                    row.setDate("rk_pbdate", date);
                }
                int bsp120 = bsOrgPrmService.getInt(row.getString("org_code"), "bsp120", true);
                // bsp120 of 1 or 3 gives rp_stat 5, any other value gives 6. For example, bsp120 =
                // 2 stores 6.
                row.setInt("rp_stat", (bsp120 == 3 || bsp120 == 1) ? 5 : 6);
                DataRow pjParams = DataRowImpl.create();
                pjParams.setString("model_code", "bs_dev");
                pjParams.setString("org_code", row.getString("org_code"));
                pjParams.setString("dev_code", row.getString("ref_code"));
                pjParams.setLong("check_type", 1);
                DataRow bsDev = checkHelper.checkData(pjParams);
                DataRow updateParams = new DataRowImpl();
                // rp_rs 1 or 2 sets dev_stat 2 and any other non-zero rp_rs sets 6. is_sick is "y"
                // only for rp_rs 2. For example, rp_rs 3 gives dev_stat 6 and is_sick "n".
                updateParams.setObject("dev_stat", rpRs == 1 || rpRs == 2 ? 2 : 6);
                updateParams.setObject("is_sick", rpRs == 2 ? "y" : "n");
                updateParams.setObject("old_is_sick", bsDev.getObject("is_sick"));
                updateParams.setObject("old_dev_stat", bsDev.getObject("dev_stat"));
                updateParams.setObject("old_org_code", bsDev.getObject("org_code"));
                updateParams.setObject("old_dev_code", bsDev.getObject("dev_code"));
                masterDaoHelper.updateTable("bs_dev", updateParams);
                eamRpComService.insertLog(bsDev, updateParams, null, new String[]{"dev_code"});
            }
        }
        /** ************************************* 维修登记的新增操作 end ************************************/


        /** ************************************* 维修登记的删除操作 begin  ************************************/
        if (isDelete && isSonHd) {
            /** 只能删除状态为1的维修登记单,若状态不满足提示 */
            DataRow params = DataRowImpl.create().setObject("org_code", row.getObject("old_org_code")).setObject("rp_code", row.getObject("old_rp_code"));
            // The record is looked up by its old keys. Only status 1 may be deleted; anything else
            // stops the delete before the device is touched.
            DataRow dataRow = checkHelper.checkData("eam_rp", params, 1L);
            checkHelper.checkStat(dataRow, "rp_code", "rp_stat", new int[]{1});

            /** 修改设备档案的状态为维护前的状态 */
            DataRow pjParams = DataRowImpl.create();
            pjParams.setString("model_code", "bs_dev");
            pjParams.setString("org_code", row.getString("old_org_code"));
            pjParams.setString("dev_code", row.getString("old_ref_code"));
            pjParams.setLong("check_type", 1);
            DataRow bsDev = checkHelper.checkData(pjParams);
            DataRow updateParams = new DataRowImpl();
            // The device goes back to the status saved on the repair in old_src_ref_stat, and its
            // current dev_stat is kept as the before-value.
            updateParams.setObject("dev_stat", row.getInt("old_src_ref_stat"));
            updateParams.setObject("old_dev_stat", bsDev.getObject("dev_stat"));
            updateParams.setObject("old_org_code", bsDev.getObject("org_code"));
            updateParams.setObject("old_dev_code", bsDev.getObject("dev_code"));
            masterDaoHelper.updateTable("bs_dev", updateParams);
            eamRpComService.insertLog(bsDev, updateParams, null, new String[]{"dev_code"});
        }
        /** ************************************* 维修登记的删除操作 end ************************************/


        /** ************************************* 维修登记的更新操作 begin  ************************************/
        if (isUpdate && isSonHd) {
            /** 查询数据库中的原维修登记单，必须存在 */
            DataRow params = DataRowImpl.create().setObject("org_code", row.getObject("old_org_code")).setObject("rp_code", row.getObject("old_rp_code"));
            // The stored record must exist. Its rp_stat must be 1 or 4, and this same stored row
            // supplies rp_by for the owner check.
            DataRow dataRow = checkHelper.checkData("eam_rp", params, 1L);

            /** 原状态为4且负责人不是当前用户时提示 */
            checkHelper.checkStat(dataRow, "rp_code", "rp_stat", new int[]{1, 4});
            // When the client's old_rp_stat is 4, only the user in the stored rp_by may save.
            // Anyone else gets eam.msg.0216 with the repair code, the owner code and the owner's
            // name. requireNonNull throws when no user is on the request.
            boolean flag = ((row.getInt("old_rp_stat")) == 4) && (!Objects.equals(dataRow.getString("rp_by"), Objects.requireNonNull(requestHelper.getUser()).getUserCode()));
            if (flag) {
                DataRow userP = DataRowImpl.create();
                userP.setObject("user_code", dataRow.getString("rp_by"));
                DataRow userRow = checkHelper.checkData("ims_user", userP, 1L);
                throw new BusinessException(messageHelper.getAsFormat("eam.msg.0216", row.getString("old_rp_code"), dataRow.getString("rp_by"), userRow.getString("user_name")));
            }
            boolean exists = row.exists("rp_rs");
            // A newly sent rp_rs wins over the stored old value. A non-zero result starts the
            // completion path; rp_rs 0 leaves the record's dates, status and device untouched.
            int rpRs = exists ? row.getInt("rp_rs") : row.getInt("old_rp_rs");
            boolean rpRsBool = rpRs != 0;
            if (rpRsBool) {
                /** 根据机构代码和维修代码查询维修登记附表网格 */
                String sql = "select org_code,smd_code,audit_code from eam_rp_sp where org_code=:org_code and rp_code =:rp_code";
                DataTable spDataTable = masterDaoHelper.select(sql, dataRow);
                // Only lines that already carry an audit_code can block completion.
                List<DataRowImpl> inspectSpList = spDataTable.stream().filter(e -> StringUtils.isNotBlank(e.getString("audit_code"))).collect(Collectors.toList());
                if (inspectSpList.size() > 0) {
                    // Completion is blocked while a linked audit has audit_stat other than 3 and
                    // has any detail, not just this line's spare, with eam_rcv_stat other than 2.
                    // The error (eam.msg.0152) names the line's smd_code.
                    String auSmdSql = " select 1 from eam_au_smd_hd a" +
                            " where a.audit_stat <> 3  and exists (select 1 from eam_au_smd_dt b" +
                            "        where a.org_code=b.org_code and a.audit_code=b.audit_code and b.eam_rcv_stat <> 2 )" +
                            " and a.org_code=:org_code and a.audit_code=:audit_code ";
                    for (DataRowImpl spRow : inspectSpList) {
                        DataRow auSmdParam = DataRowImpl.create();
                        auSmdParam.setObject("org_code", spRow.getObject("org_code"));
                        auSmdParam.setObject("audit_code", spRow.getObject("audit_code"));
                        boolean hasAuSmdData = masterDaoHelper.hasData(auSmdSql, auSmdParam);
                        BusinessAssertion.isFalse(hasAuSmdData, messageHelper.getAsFormat("eam.msg.0152", spRow.getString("smd_code")));
                    }
                }

                /** 对于登记时状态为完成或待料的，参考以下逻辑  */
                row.setDate("rk_pedate", date);
                // Here the old value decides whether rk_pbdate is set. A start date already stored
                // is kept, and an empty one gets the server time.
                if (row.notExistsOrIsEmpty("old_rk_pbdate")) {
                    row.setDate("rk_pbdate", date);
                }
                // Same status and device rules as the insert path: bsp120 1 or 3 gives rp_stat 5,
                // otherwise 6, and the device is keyed by old_org_code and old_ref_code.
                int bsp120 = bsOrgPrmService.getInt(row.getString("old_org_code"), "bsp120", true);
                row.setInt("rp_stat", (bsp120 == 3 || bsp120 == 1) ? 5 : 6);
                DataRow pjParams = DataRowImpl.create();
                pjParams.setString("model_code", "bs_dev");
                pjParams.setString("org_code", row.getString("old_org_code"));
                pjParams.setString("dev_code", row.getString("old_ref_code"));
                pjParams.setLong("check_type", 1);
                DataRow bsDev = checkHelper.checkData(pjParams);
                DataRow updateParams = new DataRowImpl();
                updateParams.setObject("dev_stat", rpRs == 1 || rpRs == 2 ? 2 : 6);
                updateParams.setObject("is_sick", rpRs == 2 ? "y" : "n");
                updateParams.setObject("old_is_sick", bsDev.getObject("is_sick"));
                updateParams.setObject("old_dev_stat", bsDev.getObject("dev_stat"));
                updateParams.setObject("old_org_code", bsDev.getObject("org_code"));
                updateParams.setObject("old_dev_code", bsDev.getObject("dev_code"));
                masterDaoHelper.updateTable("bs_dev", updateParams);
                eamRpComService.insertLog(bsDev, updateParams, null, new String[]{"dev_code"});
            }
        }
        /** ************************************* 维修登记的更新操作 end ************************************/
    }

    /**
     * 反提交：状态为2或3的维修登记单退回状态1，清空相关日期并记录日志
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        /*检查是否存在*/
        DataRow dataRowDb = checkHelper.checkData("eam_rp", dataRow, 1L);
        /*检查维修登记单状态*/
        checkHelper.checkStat(dataRowDb, "rp_code", "rp_stat", new int[]{2, 3});
        // reason is stored in bs_unapply_log at the end and may be null if the caller sends none.
        String reason = params.getString("reason");
        DataRow updateParams = DataRowImpl.create();
        // Goes back to status 1 and clears the three dates. The old_ values copied from the stored
        // row identify it and record what was there before.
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

        // Writes a document event (EVT_BS00031, doc_src_type 5) for the org and rp_code of the
        // submitted row, with the server time.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", dataRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_BS00031");
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", dataRow.getString("rp_code"));
        bsLogDto.getBody().setInt("doc_src_type", 5);
        // The eam_rp block logs the new and old rp_stat, rk_pbdate and rp_by. rp_by is unchanged
        // but is listed on both sides.
        DataRow otherRow = bsLogDto.add("eam_rp");
        otherRow.setObject("rp_stat", 1);
        otherRow.setNull("rk_pbdate");
        otherRow.setObject("rp_by", dataRowDb.getObject("rp_by"));
        otherRow.setObject("old_rp_stat", dataRowDb.getObject("rp_stat"));
        otherRow.setObject("old_rk_pbdate", dataRowDb.getObject("rk_pbdate"));
        otherRow.setObject("old_rp_by", dataRowDb.getObject("rp_by"));
        bsService.insertBsDocLog(bsLogDto);
        // A second log goes through EamRpComService against rp_code, using the unsubmit button
        // label as its remark.
        eamRpComService.insertLog(dataRowDb, updateParams, messageHelper.get("common.ui.button.unsubmit"), new String[]{"rp_code"});

        //记录反提交原因
        DataRow insertUnapplyLog = DataRowImpl.create();
        // The sequence value is the entry's key and also drives the newest-first order of the
        // unapply grid.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        // global_id ties the entry to this record so it shows in the unapply sub-grid, which
        // filters by :global_id.
        insertUnapplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * Refuses a spare+store pair that already has a line on the same repair. The add path calls it
     * for every new line; the edit path calls it only when a key is changing.
     */
    private void checkStoreCode(String orgCode, String rpCode, String smdCode, String storeCode) {
        DataRow checkDataRow = DataRowImpl.create();
        checkDataRow.setString("org_code", orgCode);
        checkDataRow.setString("rp_code", rpCode);
        checkDataRow.setString("smd_code", smdCode);
        checkDataRow.setString("store_code", storeCode);
        String sql = "select 1 from eam_rp_sp where org_code = :org_code and rp_code = :rp_code and smd_code = :smd_code and store_code = :store_code";
        Boolean flag = masterDaoHelper.hasData(sql, checkDataRow);
        /*新增时需校验【产品编码】+【备件仓库】是否已经存在，防止出现【重复数据】*/
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0146", smdCode, storeCode));
    }

    /**
     * Finds or creates one audit header for the repair and adds one detail row per submitted line.
     * It then stamps that header's audit_code on each eam_rp_sp line.
     */
    private void insertDb(String aOrgCode, String aRpCode, DataTable dataTable) {
        String orgCode;
        String smdCode;
        String storeCode;
        int qty;
        DataRow row = DataRowImpl.create();
        row.setObject("org_code", aOrgCode);
        row.setObject("ref_code", aRpCode);
        // An existing header is reused only while its audit_stat is 0 or 1. Otherwise a new header
        // is built below.
        String sql = "select org_code,audit_code from eam_au_smd_hd where org_code = :org_code and ref_code = :ref_code and (audit_stat = 0 or audit_stat = 1)";
        DataRow insertAuSmdHd = masterDaoHelper.selectOne(sql, row);
        if (insertAuSmdHd == null) {
            insertAuSmdHd = DataRowImpl.create();
            insertAuSmdHd.setObject("org_code", aOrgCode);
            DataRow codeParams = new DataRowImpl();
            codeParams.setString("dn_rule_code", "EAM_AUDIT_CODE");
            codeParams.setString("org_code", aOrgCode);
            // A new header gets a code from EAM_AUDIT_CODE, audit_type 2, audit_stat 1 and
            // audit_src_type 2, and is posted by the current user at server time. audit_type 2 is
            // what checkSmdHd looks for afterwards.
            insertAuSmdHd.setObject("audit_code", bsService.createCode(codeParams));
            insertAuSmdHd.setObject("audit_type", 2);
            insertAuSmdHd.setObject("audit_stat", 1);
            insertAuSmdHd.setObject("post_by", requestHelper.getUser().getUserCode());
            insertAuSmdHd.setObject("post_date", masterDaoHelper.getServerDateTime());
            insertAuSmdHd.setObject("ref_code", aRpCode);
            insertAuSmdHd.setObject("audit_src_type", 2);
            masterDaoHelper.insertTable("eam_au_smd_hd", insertAuSmdHd);
            // This uses the private insertLog of this class. The header row is both the source and
            // the logged data, and the doc_code is its audit_code.
            insertLog(insertAuSmdHd, insertAuSmdHd, messageHelper.get("eam.msg.0261"), new String[]{"audit_code"});
        }

        for (int i = 0; i < dataTable.getRows().size(); i++) {
            DataRowImpl dataRow = dataTable.getRows().get(i);
            orgCode = dataRow.getString("org_code");
            smdCode = dataRow.getString("smd_code");
            storeCode = dataRow.getString("store_code");
            qty = dataRow.getInt("qty");
            DataRow insertAuSmdDt = DataRowImpl.create();
            insertAuSmdDt.setObject("org_code", insertAuSmdHd.getString("org_code"));
            insertAuSmdDt.setObject("audit_code", insertAuSmdHd.getString("audit_code"));
            // seq is queried again for every line. Because each detail is inserted before the next
            // query, the numbers climb: with an existing max of 3, two lines get 4 and 5.
            Object autoSeq = autoSeq(orgCode, insertAuSmdHd.getString("audit_code"));
            insertAuSmdDt.setObject("seq", autoSeq);
            insertAuSmdDt.setObject("smd_code", smdCode);
            insertAuSmdDt.setObject("store_code", storeCode);
            insertAuSmdDt.setObject("qty", qty);
            insertAuSmdDt.setObject("cmp_qty", BigDecimal.ZERO);

            //若备件代码存在，校验备件信息
            DataRow bsSpareMdParam = DataRowImpl.create();
            bsSpareMdParam.setString("org_code", orgCode);
            bsSpareMdParam.setString("smd_code", smdCode);
            // The spare master must exist for the line's org and smd_code. Its is_spare_rcvtn
            // fills both the receive and the return flags.
            DataRow bsSpareMdDb = checkHelper.checkData("bs_spare_md", bsSpareMdParam, 9L);
            //enable_eam_rcv=bs_spare_md.is_spare_rcvtn
            insertAuSmdDt.setObject("enable_eam_rcv", bsSpareMdDb.getObject("is_spare_rcvtn"));
            //enable_eam_rtn=bs_spare_md.is_spare_rcvtn
            insertAuSmdDt.setObject("enable_eam_rtn", bsSpareMdDb.getObject("is_spare_rcvtn"));
            //是否啟用QC：若smdtype包含在参数bsp055中，则為"y"；反之為"n"
            int smdType = bsSpareMdDb.getInt("smd_type");
            // smd_type is compared as a string with the bsp055 list. For example, a list of
            // ["1","3"] and smd_type 3 gives enable_eam_qc "y".
            boolean flag = bsOrgPrmService.getList(orgCode, "bsp055", false).contains(String.valueOf(smdType));
            insertAuSmdDt.setObject("enable_eam_qc", (flag) ? "y" : "n");

            // The counters start at zero and the QC, receive and return states get their starting
            // values before the insert.
            insertAuSmdDt.setObject("good_qty", BigDecimal.ZERO);
            insertAuSmdDt.setObject("bad_qty", BigDecimal.ZERO);
            insertAuSmdDt.setObject("au_fm_qty", BigDecimal.ZERO);
            insertAuSmdDt.setObject("smqc_qty", BigDecimal.ZERO);
            insertAuSmdDt.setObject("smqc_stat", 1);
            insertAuSmdDt.setObject("eam_rcv_stat", 0);
            insertAuSmdDt.setObject("eam_rtn_stat", 0);
            masterDaoHelper.insertTable("eam_au_smd_dt", insertAuSmdDt);
            eamRpComService.insertLog(insertAuSmdDt, insertAuSmdDt, messageHelper.get("eam.msg.0261"), new String[]{"smd_code"});

            // Links the line to the header. The line is found by its four key columns, with
            // old_audit_code null as its prior value.
            DataRow updateEamRpSp = DataRowImpl.create();
            updateEamRpSp.setObject("audit_code", insertAuSmdHd.getString("audit_code"));
            updateEamRpSp.setObject("old_audit_code", null);
            updateEamRpSp.setObject("old_org_code", orgCode);
            updateEamRpSp.setObject("old_rp_code", aRpCode);
            updateEamRpSp.setObject("old_smd_code", smdCode);
            updateEamRpSp.setObject("old_store_code", storeCode);
            masterDaoHelper.updateTable("eam_rp_sp", updateEamRpSp);
        }
    }

    /**
     * Each line is checked on its own org and rp_code. The repair must exist, rp_stat must be 1 to
     * 5, rp_rs must be 0, and the spare+store pair must not be on an audit yet. The first failing
     * line stops the request.
     */
    private void checkEamRpStat(DataTable dataTable) {
        for (DataRow dataRow : dataTable.getRows()) {
            String orgCode = dataRow.getString("org_code");
            String rpCode = dataRow.getString("rp_code");
            String smdCode = dataRow.getString("smd_code");
            String storeCode = dataRow.getString("store_code");
            authorityHelper.checkUrl("modify", orgCode);
            DataRow checkDataRow = DataRowImpl.create();
            checkDataRow.setString("model_code", "eam_rp");
            checkDataRow.setString("org_code", orgCode);
            checkDataRow.setString("rp_code", rpCode);
            checkDataRow.setLong("check_type", 1);
            DataRow rpRow = checkHelper.checkData(checkDataRow);
            checkHelper.checkStat(rpRow, "rp_code", "rp_stat", new int[]{1, 2, 3, 4, 5});
            checkHelper.checkStat(rpRow, "rp_code", "rp_rs", new int[]{0});
            checkSmdHd(orgCode, rpCode, smdCode, storeCode);
        }
    }

    /**
     * Matches any audit_type 2 header of the repair with a detail for the same spare and store,
     * whatever its status. It throws eam.msg.0160 with the audit code that was found.
     */
    private void checkSmdHd(String orgCode, String rpCode, String smdCode, String storeCode) {
        DataRow smdHdRow = DataRowImpl.create();
        smdHdRow.setObject("org_code", orgCode);
        smdHdRow.setObject("rp_code", rpCode);
        smdHdRow.setObject("smd_code", smdCode);
        smdHdRow.setObject("store_code", storeCode);
        String smdHdSql = "select a.audit_code from eam_au_smd_hd a\n" +
                "inner join eam_au_smd_dt b on a.org_code = b.org_code and a.audit_code = b.audit_code\n" +
                "where\n" +
                "a.org_code =:org_code\n" +
                "and a.audit_type = 2\n" +
                "and a.ref_code =:rp_code\n" +
                "and b.smd_code =:smd_code\n" +
                "and b.store_code =:store_code";
        DataRow dataRow = masterDaoHelper.selectOne(smdHdSql, smdHdRow);
        if (dataRow != null) {
            throw new BusinessException(messageHelper.getAsFormat("eam.msg.0160", smdCode, dataRow.getString("audit_code")));
        }
    }

    /**
     * Returns the same columns as the eam_rp_sp grid. eam_rcv_stat comes through each line's own
     * audit_code rather than through the repair's ref_code.
     */
    private DataTable selectList(String orgCode, String rpCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("org_code", orgCode);
        dataRow.setObject("rp_code", rpCode);
        String rpSpSql = "select a.global_id,a.org_code,a.rp_code,a.smd_code,a.store_code,a.qty,a.audit_code,a.remark,a.created_by,\n" +
                "a.created_date,a.updated_by,a.updated_date,\n" +
                "c.eam_rcv_stat ,\n" +
                "d.smd_name ,\n" +
                "d.smd_type ,\n" +
                "e.store_name \n" +
                "from \n" +
                "eam_rp_sp a \n" +
                "left join eam_au_smd_hd b on b.org_code = a.org_code and b.audit_code = a.audit_code \n" +
                "left join eam_au_smd_dt c on c.org_code = b.org_code and c.audit_code = b.audit_code and c.smd_code = a.smd_code and c.store_code = a.store_code \n" +
                "left join bs_spare_md d on a.org_code = d.org_code and a.smd_code = d.smd_code \n" +
                "left join bs_store e on a.org_code = e.org_code and a.store_code = e.store_code \n" +
                "where \n" +
                "a.org_code =:org_code \n" +
                "and a.rp_code =:rp_code \n";
        return masterDaoHelper.select(rpSpSql, dataRow);
    }

    /**
     * The next detail number in an audit is max(seq) + 1, or 1 when the audit has no details yet.
     * For example, max 7 gives 8.
     */
    private Object autoSeq(String orgCode, String auditCode) {
        DataRow dtParam = DataRowImpl.create();
        dtParam.setObject("audit_code", auditCode);
        dtParam.setObject("org_code", orgCode);
        String sqlDt = "select \n" +
                "case  \n" +
                "when max(seq)+1 is null then 1 else max(seq)+1 \n" +
                "end seq \n" +
                "from \n" +
                "eam_au_smd_dt \n" +
                "where \n" +
                "org_code = :org_code \n" +
                "and audit_code = :audit_code";
        DataRow row2 = masterDaoHelper.selectOne(sqlDt, dtParam);
        return row2.getObject("seq");
    }

    /**
     * Writes an ims log entry of type "a" whose data is updateParams. The doc_code is taken from
     * the dataRow columns named in columnValueArray.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark, String[] columnValueArray) {
        DataRow logParams = new DataRowImpl();
        logParams.setObject("log_type", "a");
        logParams.setObject("log_data", updateParams);
        logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, columnValueArray));
        logParams.setObject("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }
}
