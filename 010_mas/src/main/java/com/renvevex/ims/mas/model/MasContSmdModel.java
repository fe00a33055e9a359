/*
 * Defines the data model behind container audit documents: headers in mas_cont_au limited to
 * cont_audit_type 1, their detail lines in mas_cont_au_dt, LPN rows in mas_cont_au_lpn, and the
 * unapply log. Header status audit_stat moves from 0 to 1 on submit and from 1 to 2 on confirm,
 * goes back one step on unsubmit, and becomes 3 on close from 1 or 2. Confirm adds each
 * purchase-order-linked line's qty to eam_po_dt.eam_planin_qty. Unsubmit from 2 subtracts it
 * again, and close from 2 subtracts only the part not yet confirmed into store. confirmRu runs
 * per-line store entry through MasContainerService and reports success and failure counts.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.conttramanage.MasContainerService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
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
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;
import com.renvevex.ims.fa.web.util.CheckHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Each header transition below writes an IMS log entry and a business document log with its own
 * event code.
 */
@DataModel("mas/masContSmd")
public class MasContSmdModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {
    @Autowired
    private BsService bsService;
    @Autowired
    private CheckHelper checkHelper;
    @Autowired
    private MasContainerService masContainerService;

    /**
     * Sets up the header query, defaults and rules, then registers the detail, LPN and unapply-log
     * sub-models.
     */
    public MasContSmdModel() {
        setModelCode("mas_cont_au_cont_stock");
        setTableName("mas_cont_au");
        setBaseSelectSql("select mas_cont_au.*,\n" +
                "ims_org.org_name,\n" +
                "ims_user.user_name AS post_name,\n" +
                "ims_user2.user_name AS audit_name,\n" +
                "close_user.user_name close_name, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from mas_cont_au\n" +
                "left join ims_org on mas_cont_au.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_cont_au.created_by=vi_created_name.user_code\n"+
                "left join vi_updated_name on mas_cont_au.updated_by=vi_updated_name.user_code\n"+
                "left join ims_user on ims_user.user_code = mas_cont_au.post_by\n" +
                "left join ims_user ims_user2 on ims_user2.user_code = mas_cont_au.audit_by\n" +
                "left join ims_user close_user on mas_cont_au.close_by=close_user.user_code \n" +
                "where mas_cont_au.cont_audit_type = 1 \n");
        // These defaults match the base query's filter on cont_audit_type = 1, so newly inserted
        // headers show up in this model's own query.
        setDefaultValueProvider(values -> {
            values.setInt("audit_stat", 0);
            values.setInt("cont_audit_type", 1);
            values.setInt("audit_src_type", 1);
        });
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));

        // audit_code is also filled explicitly in beforeUpdateRow, through the document-number
        // rule for the row's org.
        setAutoCodeColumns(new String[]{"audit_code"});
        // audit_stat is registered as an update-where column, and each status change below also
        // passes the previous audit_stat as old_audit_stat.
        setUpdateWhereColumns(new String[]{"audit_stat"});

        SubDataModel dtModel = new SubDataModel("mas_cont_au_dt");
        // no_cmp_qty is derived as qty minus cmp_qty; for example qty 10 with cmp_qty 4 gives 6.
        // Lines are scoped to one header by org_code and audit_code.
        dtModel.setBaseSelectSql("select mas_cont_au_dt.*,\n" +
                "ims_org.org_name,\n" +
                "bs_store.store_name,\n" +
                "mas_cont_au_dt.qty - mas_cont_au_dt.cmp_qty as no_cmp_qty,\n" +
                "eam_po_dt.po_qty,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "m.cont_md_name,m.cont_md_type,m.cont_mg_type  \n" +
                "from mas_cont_au_dt\n" +
                "left join mas_cont_md m on m.org_code = mas_cont_au_dt.org_code and mas_cont_au_dt.cont_md_code = m.cont_md_code \n" +
                "left join ims_org on mas_cont_au_dt.org_code = ims_org.org_code\n" +
                "left join bs_store on mas_cont_au_dt.store_code=bs_store.store_code and mas_cont_au_dt.org_code=bs_store.org_code\n" +
                "left join eam_po_dt on eam_po_dt.po_code=mas_cont_au_dt.po_code and mas_cont_au_dt.po_seq=eam_po_dt.seq and mas_cont_au_dt.org_code=eam_po_dt.org_code\n" +
                "left join vi_created_name on mas_cont_au_dt.created_by=vi_created_name.user_code\n"+
                "left join vi_updated_name on mas_cont_au_dt.updated_by=vi_updated_name.user_code\n"+
                "where mas_cont_au_dt.org_code = :org_code and mas_cont_au_dt.audit_code = :audit_code \n");
        // po_seq defaults to null so a line without a purchase order carries no sequence;
        // checkSmdCode also turns a 0 into null.
        dtModel.setDefaultValueProvider(values -> values.setObject("po_seq", null));
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("po_code", "eam_po_hd", CoreUtils.bitOr(new Object[]{66561L})));
        // Maps the seq column of eam_po_dt to this line's po_seq, so the relation rule matches the
        // purchase order line by its sequence.
        DataRowImpl poSeqMap = new DataRowImpl();
        poSeqMap.put("seq", "po_seq");
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("po_seq", "eam_po_dt", CoreUtils.bitOr(new Object[]{513L}), poSeqMap));
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(new Object[]{65545L}), new String[]{"store_name"}));
        // qty must lie between zero and the database integer maximum; imported PO-linked lines are
        // further capped by checkQty.
        dtModel.addVerificationRule(new UpdateNumberVerificationRule("qty", 98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("cont_md_code", "mas_cont_md", CoreUtils.bitOr(new Object[]{9L}), new String[]{"cont_md_name","cont_mg_type","cont_md_type"}));
        // Line seq is auto-incremented starting from 1.
        dtModel.setAutoIncColumnCode("seq");
        dtModel.setAutoIncBaseNum(1);
        add(dtModel);
        SubDataModel spareDtModel = new SubDataModel("mas_cont_au_lpn");
        add(spareDtModel);
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        // Unapply entries are tied to the header through its global_id, which unSubmitRow writes
        // as unapply_global_id together with the reason.
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        // Newest unapply entries come first, since unapplylog_inc is taken from a sequence on each
        // insert.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }


    /**
     * Each operation entry point delegates to the base class, which calls the matching row hook
     * defined further down (closeDocRow, confirmRow, submitRow, unSubmitRow).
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
     * Returns whatever the container service builds for the given params; no checks are made here.
     */
    @ResponseBody
    @PostMapping("/queryAuSpareDtByAuSmdDt")
    public DataRow queryAuSpareDtByAuSmdDt(@RequestBody Params params){
       return masContainerService.queryAuSpareDtByAuSmdDt(params);
    }
    @ResponseBody
    @PostMapping("/checkStoreCode")
    public DataRow checkStoreCode(@RequestBody Params params) {
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "store_code", 3L);
        String sql = "select 1 from bs_store where org_code = :org_code and store_code = :store_code and is_valid ='y' and is_virtual = 'n' ";
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        DataRow result = DataRowImpl.create();
        result.setObject("store_code", hasData ? params.getString("store_code") : null);
        return result;
    }

    @ResponseBody
    @RequestMapping("/getRuList")
    public DataRow getRuList(@RequestBody Params params) {
        // The header must pass the audit_stat check against 2 before the RU list is fetched.
        checkHelper.checkStat(checkHelper.checkData("mas_cont_au", params, 1L), "audit_code", "audit_stat", 2);
        return masContainerService.getRuList(params);
    }

    @ResponseBody
    @RequestMapping(value = "/confirmRu", method = RequestMethod.POST)
    public DataRow confirmRu(@RequestBody final Params inParams) {
        authorityHelper.checkUrl("submit", inParams.getString("aorg_code"));

        DataRow result = new DataRowImpl();

        // One server timestamp is taken up front and shared through comParam, so every line in the
        // batch uses the same time.
        Date now = masterDaoHelper.getServerDateTime();
        DataRow comParam = DataRowImpl.create();
        comParam.setDate("now", now);


        // 1. 检查
        checkHelper.checkParams(inParams, "aorg_code", 3L);
        checkHelper.checkParams(inParams, "aaudit_code", 3L);
        checkHelper.checkParams(inParams, "ainds", 1L);

        // The header key is built from the a-prefixed inputs, and the header is checked against
        // audit_stat 2 before any line is processed.
        DataRow checkParams = BsUtils.removeColumnCodePrefixA(inParams, new String[]{"org_code", "audit_code"});
        checkHelper.checkStat(checkHelper.checkData("mas_cont_au", checkParams, 1L), "audit_code", "audit_stat", 2);

        DataTable aInDs = inParams.getObject("ainds", DataTable.class);
        // totalCount is the number of submitted lines, so okNum plus ngNum equals it when the loop
        // finishes.
        int totalCount = aInDs.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();

        // Unconfirmed LPN rows for the header are loaded once and the same list is handed to every
        // doSingleEnterStore call.
        String dsLpnSql = "select * from mas_cont_au_lpn where org_code=:aorg_code and audit_code=:aaudit_code and is_store_cfm='n' ";
        DataTable dsLpn = masterDaoHelper.select(dsLpnSql, inParams);
        List<DataRowImpl> dsLpnList = dsLpn.getRows();
        // 2. 逐行处理
        for (DataRowImpl dataRow : aInDs.getRows()) {
            // The line check and the in_qtys conversion run outside the try block. A missing line
            // or a non-numeric in_qtys therefore aborts the whole batch instead of counting as a
            // failure.
            checkHelper.checkData("mas_cont_au_dt", dataRow, 3L);
            dataRow.setNumeric("in_qtys", new BigDecimal(dataRow.getString("in_qtys")));

            try {
                masContainerService.doSingleEnterStore(dataRow, dsLpnList, comParam);
                okNum++;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ngNum++;

                // Only the first three failure messages are kept, one per line. With 5 lines of
                // which 4 fail, ngNum is 4 but errMsg holds three messages.
                if (ngNum <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }

        String message = "";
        // With no failures the plain summary format is used. Otherwise the error format is used
        // and the collected messages are appended on new lines.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{totalCount, okNum, ngNum});
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{totalCount, okNum, ngNum}) + "\n" + errMsg;
        }

        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", okNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        boolean isParent = event.getModel() == this;
        boolean isDt = event.getModel() == getModel("mas_cont_au_dt");

        if (isParent) {
            if (isInsert) {
                DataRow params = new DataRowImpl();
                // The code comes from the MAS_CONT_AUDIT_CODE number rule, evaluated per org_code.
                params.setString("dn_rule_code", "MAS_CONT_AUDIT_CODE");
                params.setString("org_code", row.getString("org_code"));
                row.setString("audit_code", bsService.createCode(params));
            }

            if (isUpdate) {
                checkAuditStatIsIng(event);
            }

            if (isDelete) {
                checkAuditStatIsIng(event);
            }
        }

        if (isDt && isInsert) {
            checkSmdCode(row);
        }
    }

    /**
     * Validates imported rows. For a detail line that gives po_code and po_seq but has an empty
     * cont_md_code, the model code is copied from the purchase order line's eam_model_code before
     * validation. Only lines with both PO fields then go through checkQty. no_cmp_qty starts equal
     * to qty.
     */
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        checkVirtualImportRow(event);

        if (event.getModel() == getModel("mas_cont_au_dt")) {
            DataRow row = event.getCurrentRow();
            // existsAndIsEmpty requires the cont_md_code column to be present, so a row without
            // that column gets no fill-in and fails in checkSmdCode.
            if (row.existsAndNotEmpty("po_code") && row.existsAndNotEmpty("po_seq") && row.existsAndIsEmpty("cont_md_code")) {
                DataRow params = new DataRowImpl();
                params.setString("model_code", "eam_po_dt");
                params.setObject("po_code", row.getObject("po_code"));
                params.setObject("org_code", row.getObject("org_code"));
                params.setObject("seq", row.getObject("po_seq"));
                params.setLong("check_type", 1);
                DataRow dataRow = checkHelper.checkData(params);
                row.setObject("cont_md_code", dataRow.getObject("eam_model_code"));
            }
            checkSmdCode(row);
            if (row.existsAndNotEmpty("po_code") && row.existsAndNotEmpty("po_seq")) {
                checkQty(row);
            }
            row.setObject("no_cmp_qty", row.getObject("qty"));
        }
        // Marks the event as applied for every model, not only for detail lines.
        event.setApplied(true);
    }

    /**
     * Submit requires the header to pass the audit_stat check against 0 and to have at least one
     * detail line. It then sets audit_stat 1 and records who posted and when.
     */
    protected void submitRow(DataRow params, DataRow dataRow) {
        checkHelper.checkStat(checkHelper.checkData("mas_cont_au", dataRow, 1L), "audit_code", "audit_stat",0);

        String sql = "select 1 from mas_cont_au_dt where org_code=:org_code and audit_code=:audit_code";
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("mas.msg.2049", new Object[]{dataRow.getObject("audit_code")}));

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 1);
        updateParams.setObject("post_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        // The old_ entries carry the values read from the incoming row before the change.
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("mas_cont_au", updateParams);

        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
        insertBsDocLog(updateParams, "EVT_BS00034");
    }

    /**
     * Undoes one step. From 1 it returns to 0 and clears post_by and post_date. From 2 it returns
     * to 1, clears the audit fields and takes each PO-linked line's qty back out of
     * eam_planin_qty. It is refused when any LPN row exists for the header, and every call records
     * the reason in bs_unapply_log.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        // Unlike submit and confirm, the old_ values here come from the row loaded from the
        // database, not from the incoming row.
        DataRow dataRowDb = checkHelper.checkData("mas_cont_au", dataRow, 1L);
        checkHelper.checkStat(dataRowDb, "audit_code", "audit_stat", new int[]{1, 2});

        String reason = params.getString("reason");
        String sql = "select 1 from mas_cont_au_lpn where org_code=:org_code and audit_code=:audit_code";
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("mas.msg.2046", new Object[]{dataRow.getString("audit_code")}));

        DataRow updateParams = null;
        if (dataRowDb.getInt("audit_stat") == 1) {
            updateParams = new DataRowImpl();
            updateParams.setObject("audit_stat", 0);
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");
            updateParams.setObject("old_audit_stat", dataRowDb.getObject("audit_stat"));
            updateParams.setObject("old_post_by", dataRowDb.getObject("post_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_audit_code", dataRowDb.getObject("audit_code"));
            masterDaoHelper.updateTable("mas_cont_au", updateParams);
        }
        if (dataRowDb.getInt("audit_stat") == 2) {
            updateParams = new DataRowImpl();
            updateParams.setObject("audit_stat", 1);
            updateParams.setNull("audit_by");
            updateParams.setNull("audit_date");
            updateParams.setObject("old_audit_stat", dataRowDb.getObject("audit_stat"));
            updateParams.setObject("old_audit_by", dataRowDb.getObject("audit_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_audit_code", dataRowDb.getObject("audit_code"));
            masterDaoHelper.updateTable("mas_cont_au", updateParams);

            DataTable dataTable = getDtTableData(dataRow);
            if (!dataTable.isEmpty()) {
                dataTable.stream().forEach(item -> {
                    BigDecimal eamPlaninQty = item.getNumeric("eam_planin_qty");
                    BigDecimal qty = item.getNumeric("qty");
                    // Each PO line must still have at least this line's qty planned. For example,
                    // eam_planin_qty 90 with qty 30 leaves 60, while eam_planin_qty 20 with qty 30
                    // fails with mas.msg.2047.
                    BusinessAssertion.isFalse(NumberUtils.less(eamPlaninQty, qty), messageHelper.getAsFormat("mas.msg.2047", new Object[]{item.getString("cont_md_code"), item.getString("po_code"), eamPlaninQty}));
                    DataRow dtParams = new DataRowImpl();
                    dtParams.setObject("eam_planin_qty", NumberUtils.subtract(eamPlaninQty, qty));
                    dtParams.setObject("old_eam_planin_qty", item.getObject("eam_planin_qty"));
                    dtParams.setObject("old_org_code", item.getObject("org_code"));
                    dtParams.setObject("old_po_code", item.getObject("po_code"));
                    dtParams.setObject("old_seq", item.getObject("po_seq"));
                    masterDaoHelper.updateTable("eam_po_dt", dtParams);
                });
            }
        }
        // updateParams holds whichever of the two updates ran and is used for both logs.
        insertLog(dataRowDb, updateParams, messageHelper.get("common.ui.button.unsubmit"));

        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);

        insertBsDocLog(updateParams, "EVT_BS00031");

    }

    /**
     * Builds a business document log for the header. org_code and audit_code are read through
     * getStringOrOld, and the update params carry them only as old_org_code and old_audit_code.
     * The full update params are attached under mas_cont_au.
     */
    private void insertBsDocLog(DataRow updateParams, String evtCode) {
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "audit_code"));
        // Every event from this model is logged with doc_src_type 2.
        bsLogDto.getBody().setInt("doc_src_type", 2);
        bsLogDto.add("mas_cont_au").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        checkHelper.checkStat(checkHelper.checkData("mas_cont_au", dataRow, 1L), "audit_code", "audit_stat", 1);
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("mas_cont_au", updateParams);

        DataTable dataTable = getDtTableData(dataRow);
        if (!dataTable.isEmpty()) {
            dataTable.stream().forEach(item -> {
                BigDecimal eamPlaninQty = item.getNumeric("eam_planin_qty");
                BigDecimal poQty = item.getNumeric("po_qty");
                BigDecimal qty = item.getNumeric("qty");
                // The new planned total may not exceed po_qty. With po_qty 100 and eam_planin_qty
                // 60, a qty of 30 gives 90 and passes. A qty of 50 would give 110 and fail, and
                // the message reports the remaining 40.
                BusinessAssertion.isFalse(NumberUtils.less(poQty, NumberUtils.add(eamPlaninQty, qty)),
                        messageHelper.getAsFormat("mas.msg.2050", new Object[]{dataRow.getObject("audit_code"), item.getString("cont_md_code"), qty, item.getString("po_code"), NumberUtils.subtract(poQty, eamPlaninQty)}));
                DataRow dtParams = new DataRowImpl();
                dtParams.setObject("eam_planin_qty", NumberUtils.add(eamPlaninQty, qty));
                dtParams.setObject("old_eam_planin_qty", item.getObject("eam_planin_qty"));
                dtParams.setObject("old_org_code", item.getObject("org_code"));
                dtParams.setObject("old_po_code", item.getObject("po_code"));
                dtParams.setObject("old_seq", item.getObject("po_seq"));
                masterDaoHelper.updateTable("eam_po_dt", dtParams);
            });
        }
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
        insertBsDocLog(updateParams, "EVT_BS00035");
    }

    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        checkHelper.checkStat(checkHelper.checkData("mas_cont_au", dataRow, 1L), "audit_code", "audit_stat", new int[]{1, 2});

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 3);
        // close_by is null when there is no request user, so the close also works without a
        // logged-in user.
        updateParams.setObject("close_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_close_by", dataRow.getObject("close_by"));
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("mas_cont_au", updateParams);

        // No remark is passed for close, unlike the other transitions, which pass their button
        // label.
        insertLog(dataRow, updateParams, null);
        insertBsDocLog(updateParams, "EVT_BS00030");

        // The branch uses audit_stat from the incoming row, which still holds the value from
        // before this close.
        if (dataRow.getInt("audit_stat") == 2) {
            // For each PO line, rec_po_qty is the ordered qty minus the LPN cont_qty already
            // confirmed into store, summed over all lines of the header on that PO line. For
            // example, qty 30 with 10 confirmed gives 20. Groups that come to zero or less are
            // dropped by the having clause.
            String sql = "select a.org_code,a.po_code,a.cont_md_code,a.po_seq seq, sum(a.qty-case when b.qty is null then 0 else b.qty end) rec_po_qty \n" +
                    "from mas_cont_au_dt a \n" +
                    "  left join (\n" +
                    "    select seq,sum(cont_qty) qty \n" +
                    "    from mas_cont_au_lpn \n" +
                    "    where org_code=:org_code and audit_code=:audit_code and is_store_cfm='y'\n" +
                    "    group by seq \n" +
                    "    ) b on a.seq=b.seq  \n" +
                    "where a.org_code=:org_code \n" +
                    "and a.audit_code=:audit_code \n" +
                    "and a.po_code is not null\n" +
                    "group by a.org_code,a.po_code,a.po_seq,a.cont_md_code\n" +
                    "having sum(a.qty-case when b.qty is null then 0 else b.qty end)>0";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            dataTable.forEach(dsPo -> {
                DataRow eamPoDt = checkHelper.checkData("eam_po_dt", dsPo, 1L);
                //本次计算出来的数据
                BigDecimal eamPlaninQty = NumberUtils.subtract(eamPoDt.getNumeric("eam_planin_qty"), dsPo.getNumeric("rec_po_qty"));
                BusinessAssertion.isFalse(
                        NumberUtils.less(eamPlaninQty, BigDecimal.ZERO),
                        messageHelper.getAsFormat("mas.msg.2048",
                                new Object[]{dataRow.getString("audit_code"), dsPo.getString("cont_md_code"), dsPo.getNumeric("rec_po_qty"),
                                        dsPo.getString("po_code"), eamPoDt.getNumeric("eam_planin_qty")}));
                DataRow poDtP = DataRowImpl.create();
                poDtP.setObject("eam_planin_qty", eamPlaninQty);
                poDtP.setObject("old_eam_planin_qty", eamPoDt.getObject("eam_planin_qty"));
                poDtP.setObject("old_org_code", eamPoDt.getObject("org_code"));
                poDtP.setObject("old_po_code", eamPoDt.getObject("po_code"));
                poDtP.setObject("old_seq", eamPoDt.getObject("seq"));
                masterDaoHelper.updateTable("eam_po_dt", poDtP);
            });
        }
    }

    /**
     * Caps an imported line's qty at what the purchase order line has not yet planned, po_qty
     * minus eam_planin_qty. With po_qty 100 and 60 planned, qty must lie between 0 and 40.
     */
    private void checkQty(DataRow row) {
        DataRow checkPodtParams = DataRowImpl.create();
        checkPodtParams.setString("org_code", row.getString("org_code"));
        checkPodtParams.setString("po_code", row.getString("po_code"));
        checkPodtParams.setLong("seq", row.getLong("po_seq"));
        checkPodtParams.setString("model_code", "eam_po_dt");
        checkPodtParams.setLong("check_type", 1);
        DataRow podtRow = checkHelper.checkData(checkPodtParams);
        BigDecimal maxQty = NumberUtils.subtract(podtRow.getNumeric("po_qty"), podtRow.getNumeric("eam_planin_qty"));
        checkHelper.checkNumberDataRow(row, "qty", 98304L, BigDecimal.ZERO, maxQty);
    }


    /**
     * Checks the stored header, looked up by its old key values so it is found even when the key
     * is being edited, against audit_stat 0.
     */
    private void checkAuditStatIsIng(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        DataRow params = DataRowImpl.create()
                .setObject("org_code", row.getObject("old_org_code"))
                .setObject("audit_code", row.getObject("old_audit_code"));
        checkHelper.checkStat(checkHelper.checkData("mas_cont_au", params, 1L), "audit_code", "audit_stat", 0);
    }

    /**
     * Validates a detail line's model, store and optional purchase order reference. When either
     * po_code or po_seq is present, both are checked, the PO header is checked, and an eam_po_dt
     * row must exist whose eam_model_code equals the line's cont_md_code.
     */
    private void checkSmdCode(DataRow row) {
        checkHelper.checkDataRow(row, "cont_md_code", 3L);
        checkHelper.checkDataRow(row, "store_code", 3L);
        checkHelper.checkData("bs_store", row, 65545L);

        // A po_seq of 0 is treated as no sequence. If po_code is also empty, the line then counts
        // as having no purchase order.
        if (row.existsAndNotNull("po_seq") && row.getLong("po_seq") == 0) {
            row.setObject("po_seq", null);
        }

        if (row.notExistsOrIsEmpty("po_code") && row.notExistsOrIsEmpty("po_seq")) {
            return;
        }

        checkHelper.checkDataRow(row, "po_code", 3L);
        checkHelper.checkDataRow(row, "po_seq", 3L);
        DataRow params = new DataRowImpl();
        params.setString("model_code", "eam_po_hd");
        params.setString("po_code", row.getString("po_code"));
        params.setString("org_code", row.getString("org_code"));
        params.setLong("check_type", 74753L);
        checkHelper.checkData(params);

        String sql = "select 1 from eam_po_dt where org_code=:org_code and po_code=:po_code and seq=:po_seq and eam_model_code=:cont_md_code";
        Boolean flag = masterDaoHelper.hasData(sql, row);
        BusinessAssertion.isTrue(flag, checkHelper.getColumnUndefinedMsg(row, new String[]{"po_code", "po_seq", "cont_md_code"}));
    }

    /**
     * Writes an IMS log of type m whose data is the full update params. The document code comes
     * from the row's audit_code.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"audit_code"}));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * The inner join returns only lines whose po_code and po_seq match an eam_po_dt row. Lines
     * without a purchase order never change planned quantities.
     */
    private DataTable getDtTableData(DataRow dataRow) {
        String sql = "select mas_cont_au_dt.org_code, mas_cont_au_dt.audit_code, mas_cont_au_dt.seq, mas_cont_au_dt.po_code, mas_cont_au_dt.po_seq,mas_cont_au_dt.cont_md_code, mas_cont_au_dt.qty," +
                "eam_po_dt.eam_planin_qty,eam_po_dt.po_qty from mas_cont_au_dt inner join eam_po_dt on mas_cont_au_dt.org_code = eam_po_dt.org_code and mas_cont_au_dt.po_code = eam_po_dt.po_code and " +
                "mas_cont_au_dt.po_seq = eam_po_dt.seq where mas_cont_au_dt.org_code =:org_code and mas_cont_au_dt.audit_code =:audit_code and mas_cont_au_dt.po_code is not null";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        return dataTable;
    }

}
