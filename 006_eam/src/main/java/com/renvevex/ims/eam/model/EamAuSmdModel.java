/*
 * Manages spare-part audit documents as a master-detail model: a header in eam_au_smd_hd (only
 * audit_type 1 rows), numbered lines in eam_au_smd_dt, per-piece rows in eam_au_spare_dt and an
 * unapply log. The header status audit_stat moves from 0 to 1 on submit and from 1 to 2 on
 * confirm. Unsubmit moves it one step back, and closing from 1 or 2 sets it to 3. Confirming,
 * unsubmitting a confirmed document and closing a confirmed document each adjust eam_planin_qty on
 * the linked purchase-order lines in eam_po_dt. Two batch endpoints run quality inspection and
 * store entry line by line through EamAuSmdService, counting successes and failures instead of
 * stopping at the first error. Each status change builds update params that carry new values next
 * to old_ prefixed copies of key and status values, then records them with insertLog.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.eam.EamCommonCheckService;
import com.renvevex.ims.common.service.eam.sparemanage.EamAuSmdService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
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
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered under the data-model path eam/eamAuSmd. The four operation interfaces delegate to
 * inherited internal handlers, while the overridden *Row methods further down hold this document's
 * own status and quantity rules.
 */
@DataModel("eam/eamAuSmd")
public class EamAuSmdModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {

    /**
     * Generates the audit_code for new headers in beforeUpdateRow, using the EAM_AUDIT_CODE rule
     * per organisation.
     */
    @Autowired
    private BsService bsService;
    @Autowired
    private CheckHelper checkHelper;
    /**
     * Supplies organisation parameters; calEnableEamQc reads the bsp054 value from it.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Holds the inspection, store-entry and list queries that the endpoints below delegate to.
     */
    @Autowired
    private EamAuSmdService eamAuSmdService;
    /**
     * Used only after a batch inspection with at least one success, to refresh inspection data for
     * the document's spares.
     */
    @Autowired
    private EamCommonCheckService eamCommonCheckService;

    /**
     * Configures the whole model once: the header query and defaults, the header rules, then three
     * sub-models registered in order with this.add.
     */
    public EamAuSmdModel() {
        super();
        this.setModelCode("eam_au_smd_hd");

        // ims_user is joined twice under separate aliases so that post_by and audit_by each
        // resolve to their own user name. The fixed audit_type = 1 filter matches the default set
        // for new headers below, so rows created here are also the ones listed.
        this.setBaseSelectSql("select eam_au_smd_hd.*,\n" +
                "ims_org.org_name,\n" +
                "ims_user.user_name AS post_name,\n" +
                "ims_user2.user_name AS audit_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_au_smd_hd\n" +
                "left join ims_org on eam_au_smd_hd.org_code = ims_org.org_code\n" +
                "left join vi_created_name on eam_au_smd_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_au_smd_hd.updated_by=vi_updated_name.user_code\n" +
                "left join ims_user on ims_user.user_code = eam_au_smd_hd.post_by\n" +
                "left join ims_user ims_user2 on ims_user2.user_code = eam_au_smd_hd.audit_by\n" +
                "where eam_au_smd_hd.audit_type = 1\n");

        // New headers start at audit_stat 0. submitRow and checkAuditStatIsIng both require that
        // status before they let a header be submitted, edited or deleted.
        this.setDefaultValueProvider(values ->
        {
            values.setInt("audit_stat", 0);
            values.setInt("audit_type", 1);
            values.setInt("audit_src_type", 1);
        });

        // Checks org_code against ims_org; the flag value is passed through to the rule as is.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(new Object[]{9L})));

        this.setAutoCodeColumns(new String[]{"audit_code"});

        // audit_stat is registered as an update-where column next to the header key.
        this.setUpdateWhereColumns(new String[]{"audit_stat"});

        // Detail lines: each belongs to a header through org_code and audit_code and may point to
        // a purchase-order line through po_code and po_seq.
        SubDataModel dtModel = new SubDataModel("eam_au_smd_dt");
        // no_cmp_qty is derived as qty minus cmp_qty, so a line with qty 10 and cmp_qty 4 shows 6.
        // po_qty comes from the purchase-order line matched on org_code, po_code and po_seq = seq,
        // and is null when the line has no PO. The :org_code and :audit_code parameters bind the
        // lines to the current header.
        dtModel.setBaseSelectSql("select eam_au_smd_dt.*,\n" +
                "ims_org.org_name,\n" +
                "bs_store.store_name,\n" +
                "bs_spare_md.smd_name,\n" +
                "bs_spare_md.smd_type,\n" +
                "bs_spare_md.smd_mg_type,\n" +
                "eam_au_smd_dt.qty - eam_au_smd_dt.cmp_qty as no_cmp_qty,\n" +
                "eam_po_dt.po_qty,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_au_smd_dt\n" +
                "left join ims_org on eam_au_smd_dt.org_code = ims_org.org_code\n" +
                "left join bs_spare_md on eam_au_smd_dt.smd_code=bs_spare_md.smd_code and eam_au_smd_dt.org_code=bs_spare_md.org_code\n" +
                "left join bs_store on eam_au_smd_dt.store_code=bs_store.store_code and eam_au_smd_dt.org_code=bs_store.org_code\n" +
                "left join eam_po_dt on eam_po_dt.po_code=eam_au_smd_dt.po_code and eam_au_smd_dt.po_seq=eam_po_dt.seq and eam_au_smd_dt.org_code=eam_po_dt.org_code\n" +
                "left join vi_created_name on eam_au_smd_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_au_smd_dt.updated_by=vi_updated_name.user_code\n" +
                "where eam_au_smd_dt.org_code = :org_code and eam_au_smd_dt.audit_code = :audit_code\n");

        // New lines start with no PO line and with quality check, receive and return all disabled.
        // On insert and import, calEnableEamQc may then switch enable_eam_qc to y.
        dtModel.setDefaultValueProvider(values ->
        {
            values.setObject("po_seq", null);
            values.setString("enable_eam_qc", "n");
            values.setInt("smqc_stat", 1);
            values.setString("enable_eam_rcv", "n");
            values.setInt("eam_rcv_stat", 0);
            values.setString("enable_eam_rtn", "n");
            values.setInt("eam_rtn_stat", 0);
        });

        // po_code must exist in eam_po_hd when present.
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("po_code", "eam_po_hd", CoreUtils.bitOr(new Object[]{5121L})));

        // Maps the eam_po_dt column seq to this line's po_seq, so the relation rule finds the PO
        // line through po_seq instead of the line's own seq.
        DataRowImpl poSeqMap = new DataRowImpl();
        poSeqMap.put("seq", "po_seq");
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("po_seq", "eam_po_dt",
                CoreUtils.bitOr(new Object[]{513L}), poSeqMap));
        // store_code is checked against bs_store, with store_name passed to the rule as an extra
        // column.
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
                CoreUtils.bitOr(new Object[]{66569L}), "store_name"));

        // qty is limited to the range from zero to DbConstants.INT_MAX_VALUE. Imported lines tied
        // to a PO line are further limited by checkQty.
        dtModel.addVerificationRule(new UpdateNumberVerificationRule("qty", 98304L,
                BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

        // smd_code is checked against bs_spare_md. The extra columns smd_name, smd_mg_type and
        // smd_type are the same ones the detail select shows.
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("smd_code", "bs_spare_md", CoreUtils.bitOr(new Object[]{9L}),
                "smd_name", "smd_mg_type", "smd_type"));

        // Line numbers count up from 1 within a document. eam_au_spare_dt rows refer to a line by
        // this seq, which closeDocRow uses in its join.
        dtModel.setAutoIncColumnCode("seq");
        dtModel.setAutoIncBaseNum(1);

        this.add(dtModel);

        // Spare rows use the sub-model's own defaults with no custom query; unSubmitRow and
        // closeDocRow read this table directly.
        SubDataModel spareDtModel = new SubDataModel("eam_au_spare_dt");
        this.add(spareDtModel);

        // Unapply entries are matched to the header by global_id and listed newest first by
        // unapplylog_inc. unSubmitRow writes one entry per unsubmit.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        this.add(unapplyLogModel);

    }

    /**
     * The four operation entry points only hand off to the inherited internal handlers.
     */
    @Override
    public DataRow closeDoc(Params params) {
        return this.internalCloseDoc(params);
    }

    @Override
    public DataRow confirm(Params params) {
        return this.internalConfirm(params);
    }

    @Override
    public DataRow submit(Params params) {
        return this.internalSubmit(params);
    }

    @Override
    public DataRow unSubmit(Params params) {
        return this.internalUnSubmit(params);
    }

    /*查询SpareDT*/
    @ResponseBody
    @PostMapping("/queryAuSpareDtByAuSmdDt")
    public DataRow queryAuSpareDtByAuSmdDt(@RequestBody Params params) {
        return eamAuSmdService.queryAuSpareDtByAuSmdDt(params);
    }

    /**
     * 添加时的库房控件校验
     */
    @ResponseBody
    @PostMapping("/checkStoreCode")
    public DataRow checkStoreCode(@RequestBody Params params) {
        // Both org_code and store_code are required. The response echoes store_code back only when
        // the store exists in that organisation with is_valid 'y', ppt_type 2, is_virtual 'n' and
        // store_type other than 4. Otherwise store_code is null, which lets the caller clear the
        // field.
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "store_code", 3L);
        String sql = "select 1 from bs_store where org_code = :org_code and store_code = :store_code and is_valid ='y' and ppt_type = 2 and is_virtual = 'n' and store_type <> 4";
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        DataRow result = DataRowImpl.create();
        result.setObject("store_code", hasData ? params.getString("store_code") : null);
        return result;
    }

    /**
     * 备件质量确认(质检)列表信息
     */
    @ResponseBody
    @RequestMapping("/getSmqcList")
    public DataRow getSmqcList(@RequestBody Params params) {
        DataRow result = eamAuSmdService.getSmqcList(params);
        return result;
    }

    //计算质检结果
    @ResponseBody
    @RequestMapping(value = "/confirmSmqc", method = RequestMethod.POST)
    public DataRow confirmSmqc(@RequestBody final Params inParams) {
        // Requires the organisation, the document code and a table of detail lines (dsroqc) before
        // doing any work.
        checkHelper.checkParams(inParams, "aorg_code", 3L);
        checkHelper.checkParams(inParams, "aaudit_code", 3L);
        checkHelper.checkParams(inParams, "dsroqc", 1L);

        // Checks the submit permission for the organisation before any line is processed.
        authorityHelper.checkUrl("submit", inParams.getString("aorg_code"));

        DataRow result = new DataRowImpl();
        // One server timestamp, held in comParam, is shared by every line in the batch so all
        // inspections record the same time.
        Date now = masterDaoHelper.getServerDateTime();

        DataRow comParam = DataRowImpl.create();
        comParam.setDate("now", now);

        /*开始处理*/
        DataTable dsRoQc = inParams.getObject("dsroqc", DataTable.class);
        int totalCount = dsRoQc.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();

        //整批LPN相关记录
        String dsLpnSql = "select seq,sub_seq,smd_code as eam_model_code, spare_code as ref_code,qty,au_qc_stat,store_code from eam_au_spare_dt " +
                "where org_code = :aorg_code and audit_code = :aaudit_code and au_qc_stat=0 ";
        // Loads the document's spare rows that are still uninspected (au_qc_stat 0) once. The same
        // list object is then passed to every doSingleInspect call.
        DataTable dsLpn = masterDaoHelper.select(dsLpnSql, inParams);
        List<DataRowImpl> dsLpnList = dsLpn.getRows();

        // Each requested line is reloaded by primary key outside the try, so an exception from
        // that lookup ends the whole request instead of being counted. Failures inside
        // doSingleInspect are logged and counted, and the loop continues. Only the first three
        // messages are kept, joined by newlines.
        for (DataRowImpl dataRow : dsRoQc.getRows()) {
            DataRow auSmdDtDb = eamAuSmdService.getEamAuSmdDtByPrimary(dataRow);

            try {
                eamAuSmdService.doSingleInspect(auSmdDtDb, dsLpnList, comParam);
                okNum++;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ngNum++;
                if (ngNum <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }

            }
        }

        // The refresh runs only when at least one line succeeded. For example, with 5 lines of
        // which 2 fail, okNum is 3, so it runs.
        if(okNum>0){
            eamCommonCheckService.eamRefreshSmqcForSpare(inParams);
        }

        String message = "";
        // The error variant of the message is used as soon as one line fails and gets the
        // collected messages appended. With 5 lines and 2 failures the counts passed are 5, 3 and
        // 2.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", okNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    /**
     * 批量上架列表信息
     */
    @ResponseBody
    @RequestMapping("/getRuList")
    public DataRow getRuList(@RequestBody Params params) {
        return eamAuSmdService.getRuList(params);
    }

    /**
     * 批量验收上架
     */
    @ResponseBody
    @RequestMapping(value = "/confirmRu", method = RequestMethod.POST)
    public DataRow confirmRu(@RequestBody final Params inParams) {
        // Checks the submit permission for aorg_code before the parameter checks below run.
        authorityHelper.checkUrl("submit", inParams.getString("aorg_code"));

        DataRow result = new DataRowImpl();
        Date now = masterDaoHelper.getServerDateTime();

        DataRow comParam = DataRowImpl.create();
        comParam.setDate("now", now);

        checkHelper.checkParams(inParams, "aorg_code", 3L);
        checkHelper.checkParams(inParams, "aaudit_code", 3L);
        checkHelper.checkParams(inParams, "ainds", 1L);
        DataTable aInDs = inParams.getObject("ainds", DataTable.class);

        int totalCount = aInDs.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();

        //整批LPN相关记录
        String dsLpnSql = "select  a.*,b.mf_code,b.country_code,b.mf_date,b.lotno,b.sup_code  \n" +
                "from eam_au_spare_dt a  \n" +
                " left join eam_lpn_reg b on a.org_code=b.org_code and a.spare_code=b.lpn and b.eam_model_src=3 \n" +
                "where a.org_code=:aorg_code and a.audit_code=:aaudit_code and a.is_store_cfm='n'";
        DataTable dsLpn = masterDaoHelper.select(dsLpnSql, inParams);
        List<DataRowImpl> dsLpnList = dsLpn.getRows();

        // Both the line check and the in_qtys parse sit outside the try. A missing line, or an
        // in_qtys that is null or not numeric, therefore ends the whole request instead of being
        // counted as one failure.
        for (DataRowImpl dataRow : aInDs.getRows()) {
            checkHelper.checkData("eam_au_smd_dt", dataRow, 3L);
            dataRow.setNumeric("in_qtys", new BigDecimal(dataRow.getString("in_qtys")));

            try {
                eamAuSmdService.doSingleEnterStore(dataRow, dsLpnList, comParam);
                okNum++;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ngNum++;
                if (ngNum <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }

            }
        }

        String message = "";
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", okNum);
        result.setInt("total_error_count", ngNum);
        return result;
    }

    /**
     * Sorts each pending row by update type and by model. The model is compared by reference to
     * this header model and to the registered eam_au_smd_dt sub-model, so spare and log rows pass
     * through untouched.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());

        boolean isParent = event.getModel() == this;
        boolean isDt = event.getModel() == getModel("eam_au_smd_dt");

        if (isParent) {
            if (isInsert) {
                DataRow params = new DataRowImpl();
                params.setString("dn_rule_code", "EAM_AUDIT_CODE");
                params.setString("org_code", row.getString("org_code"));
                // The generated code overwrites any audit_code the client sent.
                row.setString("audit_code", this.bsService.createCode(params));
            }
            //检查开单状态
            if (isUpdate) {
                // Edits and deletes of a header are only allowed while its stored status is 0.
                this.checkAuditStatIsIng(event);
            }
            //检查开单状态
            if (isDelete) {
                this.checkAuditStatIsIng(event);
            }
        }
        // Only inserted lines are validated here; updates and deletes of detail lines are not
        // checked in this method.
        if (isDt) {
            if (isInsert) {
                this.checkSmdCode(row);
                /*根据单据的组织参数判断,明细部件的是否需要质检*/
                this.calEnableEamQc(row);
            }
        }
    }

    /**
     * Imported lines go through the same checks as inserted ones, plus a quantity bound against
     * the PO line. Marking the event applied is the last step.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        this.checkVirtualImportRow(event);
        if (event.getModel() == getModel("eam_au_smd_dt")) {
            DataRow row = event.getCurrentRow();
            // When a PO line is given but smd_code is present and empty, smd_code is filled from
            // that PO line's eam_model_code before checkSmdCode runs. Example: po_code and po_seq
            // 2 pointing at a PO line with eam_model_code M1 gives smd_code M1.
            if (row.existsAndNotEmpty("po_code") && row.existsAndNotEmpty("po_seq") && row.existsAndIsEmpty("smd_code")) {
                DataRow params = new DataRowImpl();
                params.setString("model_code", "eam_po_dt");
                params.setObject("po_code", row.getObject("po_code"));
                params.setObject("org_code", row.getObject("org_code"));
                params.setObject("seq", row.getObject("po_seq"));
                params.setLong("check_type", 1L);
                DataRow dataRow = checkHelper.checkData(params);
                row.setObject("smd_code", dataRow.getObject("eam_model_code"));
            }
            this.checkSmdCode(row);
            /*根据单据的组织参数判断,明细部件的是否需要质检*/
            this.calEnableEamQc(row);
            if (row.existsAndNotEmpty("po_code") && row.existsAndNotEmpty("po_seq")) {
                this.checkQty(row);
            }
            // A freshly imported line has nothing completed yet, so no_cmp_qty equals qty.
            row.setObject("no_cmp_qty", row.getObject("qty"));
        }
        event.setApplied(true);
    }

    /**
     * Moves a header from status 0 to 1. The stored header must be at 0 and must have at least one
     * line. It then records the current user and server time as poster, and writes a log entry
     * with the submit button label.
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        DataRow dataRowDb = this.checkHelper.checkData("eam_au_smd_hd", dataRow, 1L);
        //验证是否是保存状态
        this.checkHelper.checkStat(dataRowDb, "audit_code", "audit_stat", 0);
        //验证是否存在明细
        String sql = "select 1 from eam_au_smd_dt where org_code=:org_code and audit_code=:audit_code";
        Boolean flag = this.masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0294", dataRow.getObject("audit_code")));
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 1);
        updateParams.setObject("post_by", this.requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date", this.masterDaoHelper.getServerDateTime());

        // The old_ values here come from the incoming row, while the status check above used the
        // stored row.
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("eam_au_smd_hd", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
    }

    /**
     * Steps a submitted or confirmed header back one status. It is refused once any spare row
     * exists for the document. The two status branches test the same stored value in dataRowDb, so
     * only one of them runs.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        DataRow dataRowDb = this.checkHelper.checkData("eam_au_smd_hd", dataRow, 1L);
        this.checkHelper.checkStat(dataRowDb, "audit_code", "audit_stat", 1, 2);
        // 反提交原因
        String reason = params.getString("reason");
        String sql = "select 1 from eam_au_spare_dt where org_code=:org_code and audit_code=:audit_code";
        Boolean flag = this.masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0033", dataRow.getString("audit_code")));
        DataRow updateParams = null;
        // From status 1: back to 0, clearing post_by and post_date.
        if (dataRowDb.getInt("audit_stat") == 1) {
            updateParams = new DataRowImpl();
            updateParams.setObject("audit_stat", 0);
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");

            updateParams.setObject("old_audit_stat", dataRowDb.getObject("audit_stat"));
            updateParams.setObject("old_post_by", dataRowDb.getObject("post_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_audit_code", dataRowDb.getObject("audit_code"));
            masterDaoHelper.updateTable("eam_au_smd_hd", updateParams);
        }
        // From status 2: back to 1, clearing the auditor fields and releasing each PO-linked
        // line's qty from eam_planin_qty. The step fails when the planned quantity is less than
        // the line qty. Example: planned 8 and qty 5 leave 3; planned 4 and qty 5 raise
        // eam.msg.0054.
        if (dataRowDb.getInt("audit_stat") == 2) {
            updateParams = new DataRowImpl();
            updateParams.setObject("audit_stat", 1);
            updateParams.setNull("audit_by");
            updateParams.setNull("audit_date");
            updateParams.setObject("old_audit_stat", dataRowDb.getObject("audit_stat"));
            updateParams.setObject("old_audit_by", dataRowDb.getObject("audit_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_audit_code", dataRowDb.getObject("audit_code"));
            masterDaoHelper.updateTable("eam_au_smd_hd", updateParams);
            DataTable dataTable = getDtTableData(dataRow);
            if (!dataTable.isEmpty()) {
                dataTable.stream().forEach(item -> {
                    BigDecimal eamPlaninQty = item.getNumeric("eam_planin_qty");
                    BigDecimal qty = item.getNumeric("qty");
                    BusinessAssertion.isFalse(NumberUtils.less(eamPlaninQty, qty), messageHelper.getAsFormat("eam.msg.0054", item.getString("smd_code"), item.getString("po_code"), eamPlaninQty));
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
        // The log gets whichever update params the branch above built. The unsubmit reason is
        // stored in bs_unapply_log under a new sequence value and the header's global_id.
        insertLog(dataRowDb, updateParams, messageHelper.get("common.ui.button.unsubmit"));
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc", this.masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * Moves a header from status 1 to 2 and reserves each PO-linked line's qty on its
     * purchase-order line. Each line must fit: po_qty must not be less than eam_planin_qty plus
     * qty. Example: po_qty 10, planned 6 and qty 5 give 11, which fails with eam.msg.0055 showing
     * 4 left. Planned 5 and qty 5 give 10, which passes.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        DataRow dataRowDb = this.checkHelper.checkData("eam_au_smd_hd", dataRow, 1L);
        this.checkHelper.checkStat(dataRowDb, "audit_code", "audit_stat", 1);
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 2);
        updateParams.setObject("audit_by", this.requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", this.masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("eam_au_smd_hd", updateParams);
        // Lines without a PO, or whose PO line is not found, are left out by the inner join and
        // reserve nothing.
        DataTable dataTable = getDtTableData(dataRow);
        if (!dataTable.isEmpty()) {
            dataTable.stream().forEach(item -> {
                BigDecimal eamPlaninQty = item.getNumeric("eam_planin_qty");
                BigDecimal poQty = item.getNumeric("po_qty");
                BigDecimal qty = item.getNumeric("qty");
                BusinessAssertion.isFalse(NumberUtils.less(poQty, NumberUtils.add(eamPlaninQty, qty)), messageHelper.getAsFormat("eam.msg.0055", dataRow.getObject("audit_code"), item.getString("smd_code"), qty, item.getString("po_code"), NumberUtils.subtract(poQty, eamPlaninQty)));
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
    }

    /**
     * Closes a header in status 1 or 2 by setting status 3. It is refused while any spare row has
     * au_qc_stat 1 and qlty_stat 1. The close is logged with a null remark.
     */
    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        DataRow dataRowDb = this.checkHelper.checkData("eam_au_smd_hd", dataRow, 1L);
        this.checkHelper.checkStat(dataRowDb, "audit_code", "audit_stat", 1, 2);
        String sql = " select 1 from eam_au_spare_dt where org_code=:org_code and audit_code=:audit_code and au_qc_stat=1 and qlty_stat=1";
        Boolean hasData = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("eam.msg.0395", dataRow.getObject("audit_code")));
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 3);
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("eam_au_smd_hd", updateParams);
        insertLog(dataRow, updateParams, null);

        // For a document that was confirmed (status read from the incoming row), the part of each
        // PO line's reservation not yet confirmed into store is given back.
        if (dataRow.getInt("audit_stat") == 2) {
            // For each PO line, sums line qty minus the qty of spare rows already confirmed into
            // store on the same seq, treating a missing sum as 0. Only positive totals are
            // returned. Example: a line of 10 with 6 confirmed gives rec_po_qty 4; a fully
            // confirmed line is dropped by the having clause.
            sql = "select a.org_code,a.po_code,a.smd_code,a.po_seq seq, sum(a.qty-" +
                    "case when b.qty is null then 0 else b.qty end) rec_po_qty \n" +
                    "from eam_au_smd_dt a \n" +
                    "  left join (\n" +
                    "    select seq,sum(qty) qty \n" +
                    "    from eam_au_spare_dt \n" +
                    "    where org_code=:org_code and audit_code=:audit_code and is_store_cfm='y'\n" +
                    "    group by seq \n" +
                    "    ) b on a.seq=b.seq  \n" +
                    "where a.org_code=:org_code \n" +
                    "and a.audit_code=:audit_code \n" +
                    "and a.po_code is not null\n" +
                    "group by a.org_code,a.po_code,a.po_seq,a.smd_code\n" +
                    "having sum(a.qty-case when b.qty is null then 0 else b.qty end)>0";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            dataTable.forEach(dsPo->{
                // The query aliases po_seq as seq, so each result row has the org_code, po_code
                // and seq needed to reload the PO line.
                DataRow eamPoDt = checkHelper.checkData("eam_po_dt",dsPo,1L);
                // The remainder is subtracted from eam_planin_qty and must not go below zero.
                // Example: planned 10 and rec_po_qty 4 leave 6; planned 3 and rec_po_qty 4 raise
                // eam.msg.0398.
                BigDecimal eamPlaninQty = NumberUtils.subtract(eamPoDt.getNumeric("eam_planin_qty"), dsPo.getNumeric("rec_po_qty"));
                BusinessAssertion.isFalse(NumberUtils.less(eamPlaninQty, BigDecimal.ZERO), messageHelper.getAsFormat("eam.msg.0398", dataRow.getString("audit_code"), dsPo.getString("smd_code"), dsPo.getString("po_code"), dsPo.getNumeric("rec_po_qty")));
                DataRow poDtP = DataRowImpl.create();
                poDtP.setObject("eam_planin_qty", eamPlaninQty);
                poDtP.setObject("old_eam_planin_qty", eamPoDt.getObject("eam_planin_qty"));
                poDtP.setObject("old_org_code", eamPoDt.getObject("org_code"));
                poDtP.setObject("old_po_code", eamPoDt.getObject("po_code"));
                poDtP.setObject("old_seq", eamPoDt.getObject("seq"));
                masterDaoHelper.updateTable("eam_po_dt",poDtP);
            });
        }
    }

    /**
     * Loads the PO line named by po_code and po_seq and requires qty to lie between 1 and that
     * line's po_qty.
     */
    private void checkQty(DataRow row) {
        DataRow checkPodtParams = DataRowImpl.create();
        checkPodtParams.setString("org_code", row.getString("org_code"));
        checkPodtParams.setString("po_code", row.getString("po_code"));
        checkPodtParams.setLong("seq", row.getLong("po_seq"));
        checkPodtParams.setString("model_code", "eam_po_dt");
        checkPodtParams.setLong("check_type", 1L);
        DataRow podtRow = this.checkHelper.checkData(checkPodtParams);
        this.checkHelper.checkNumberDataRow(row, "qty", 2048L, BigDecimal.ONE, podtRow.getNumeric("po_qty"));
    }

    /*检查状态是否为保存*/
    private void checkAuditStatIsIng(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        DataRow params = DataRowImpl.create().setObject("org_code", row.getObject("old_org_code")).setObject("audit_code", row.getObject("old_audit_code"));
        this.checkHelper.checkStat(this.checkHelper.checkData("eam_au_smd_hd", params, 1L), "audit_code", "audit_stat", 0);
    }

    /*验证部件编码是否可用*/
    private void checkSmdCode(DataRow row) {
        this.checkHelper.checkDataRow(row, "smd_code", 3L);
        this.checkHelper.checkDataRow(row, "store_code", 3L);
        this.checkHelper.checkData("bs_store", row, 70665L);
        if (row.notExistsOrIsEmpty("po_code") && row.notExistsOrIsEmpty("po_seq")) {
            return;
        }
        this.checkHelper.checkDataRow(row, "po_code", 3L);
        this.checkHelper.checkDataRow(row, "po_seq", 3L);
        DataRow params = new DataRowImpl();
        params.setString("model_code", "eam_po_hd");
        params.setString("po_code", row.getString("po_code"));
        params.setString("org_code", row.getString("org_code"));
        params.setLong("check_type", 13313L);
        this.checkHelper.checkData(params);
        // The PO line must exist for this organisation and sequence and must carry the same spare
        // part as smd_code.
        String sql = "select 1 from eam_po_dt where org_code=:org_code and po_code=:po_code and seq=:po_seq and eam_model_code=:smd_code";
        Boolean flag = this.masterDaoHelper.hasData(sql, row);
        BusinessAssertion.isTrue(flag, this.checkHelper.getColumnUndefinedMsg(row, "po_code", "po_seq", "smd_code"));
    }

    //根据单据的组织参数判断,明细部件的是否需要质检
    private void calEnableEamQc(DataRow row) {
        row.setString("enable_eam_qc", "n");
        String orgPrm = bsOrgPrmService.getString(row.getString("org_code"), "bsp054", false);
        if (StringUtils.isBlank(orgPrm)) return;

        DataRow params = new DataRowImpl();
        params.setString("model_code", "bs_spare_md");
        params.setString("smd_code", row.getString("smd_code"));
        params.setString("org_code", row.getString("org_code"));
        params.setLong("check_type", 9L);
        DataRow smdRow = this.checkHelper.checkData(params);

        int smdType = smdRow.getInt("smd_type");
        String[] values = orgPrm.split(",");
        boolean flag = Arrays.stream(values).anyMatch((item) -> Integer.parseInt(item) == smdType);
        if (flag) {
            row.setString("enable_eam_qc","y");
        }
    }

    /**
     * Writes a log entry of type m that carries the update params as its data, the header's
     * audit_code as the document code, and the given remark.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "audit_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Returns each PO-linked line of the document with its PO line's current eam_planin_qty and
     * po_qty. confirmRow and unSubmitRow both use it.
     */
    private DataTable getDtTableData(DataRow dataRow) {
        String sql = "select eam_au_smd_dt.org_code, eam_au_smd_dt.audit_code, eam_au_smd_dt.seq, eam_au_smd_dt.po_code, eam_au_smd_dt.po_seq," +
                "eam_au_smd_dt.smd_code, eam_au_smd_dt.qty,eam_po_dt.eam_planin_qty,eam_po_dt.po_qty " +
                "from eam_au_smd_dt " +
                "inner join eam_po_dt on eam_au_smd_dt.org_code = eam_po_dt.org_code and eam_au_smd_dt.po_code = eam_po_dt.po_code and eam_au_smd_dt.po_seq = eam_po_dt.seq " +
                "where eam_au_smd_dt.org_code =:org_code and eam_au_smd_dt.audit_code =:audit_code and eam_au_smd_dt.po_code is not null";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        return dataTable;
    }

}
