/*
 * Backs a header-and-detail document whose detail lines can point at purchase order lines, through
 * a data model framework plus extra POST endpoints. The header moves through audit_stat 0 (in
 * preparation), 1 (submitted), 2 (confirmed) and 3 (closed). Submit, confirm, unsubmit and close
 * each check the stored state before writing the next one and logging the change. Confirm adds
 * each detail quantity to the linked purchase line's eam_planin_qty, while unsubmit from state 2
 * and close from state 2 take it back, so these three steps must stay in balance. Insert and
 * import hooks check part, store and purchase references on detail rows and set the EAM sampling
 * flag.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.eam.mtoolmanage.EamAuMmdService;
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

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *
 * EAM 保养资产外购盘点
 */
@DataModel(value = "eam/eamAuMmd")
public class EamAuMmdModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation,
        ConfirmOperation, CloseDocOperation {

    /**
     * Issues document numbers for new headers in beforeUpdateRow.
     */
    @Autowired
    private BsService bsService;

    /**
     * Supplies the org-level parameter read in calEnableEamQc.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * Serves the inspection and store-entry endpoints, which this model only guards and forwards.
     */
    @Autowired
    private EamAuMmdService eamAuMmdService;

    /**
     * Builds the model tree once: the header first, then the detail, part-detail and unsubmit-log
     * sub-models, each registered through add.
     */
    public EamAuMmdModel() {

        // The audit_type = 1 filter in the select and the default audit_type of 1 together keep
        // newly created documents visible to this model's own query.
        setModelCode("eam_au_mmd_hd");

        // 主表查询：关联组织、提交人、审核人及创建人/更新人名称，仅查询 audit_type = 1 的单据
        setBaseSelectSql("select eam_au_mmd_hd.*,\n" +
                "ims_org.org_name,\n" +
                "ims_user.user_name AS post_name,\n" +
                "ims_user2.user_name AS audit_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_au_mmd_hd\n" +
                "left join ims_org on eam_au_mmd_hd.org_code = ims_org.org_code\n" +
                "left join vi_created_name on eam_au_mmd_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_au_mmd_hd.updated_by=vi_updated_name.user_code\n" +
                "left join ims_user on ims_user.user_code = eam_au_mmd_hd.post_by \n" +
                "left join ims_user ims_user2 on ims_user2.user_code = eam_au_mmd_hd.audit_by \n" +
                "where eam_au_mmd_hd.audit_type = 1\n");

        // 主表默认值
        setDefaultValueProvider((values) -> {
            // 盘点状态 制单中
            values.setInt("audit_stat", 0);
            // 盘点类型
            values.setInt("audit_type", 1);
            // 来源单据类型
            values.setInt("audit_src_type", 1);
        });

        // 组织代码关联校验
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));

        // 自动编码
        setAutoCodeColumns(new String[]{"audit_code"});

        // 设置指定列，用于更新时生成 where 条件
        setUpdateWhereColumns(new String[]{"audit_stat"});

        // eam_au_mmd_dt 盘点明细
        SubDataModel dtModel = new SubDataModel("eam_au_mmd_dt");
        // Detail rows are scoped by the header's org_code and audit_code. uncmp_qty is derived as
        // qty minus cmp_qty, so 10 minus 4 gives 6. po_qty comes from the purchase line matched on
        // po_code, po_seq and org.
        dtModel.setBaseSelectSql("select eam_au_mmd_dt.*,\n" +
                "ims_org.org_name,\n" +
                "bs_store.store_name,\n" +
                "bs_mtool_md.mmd_name,\n" +
                "bs_mtool_md.mmd_type,\n" +
                "eam_au_mmd_dt.qty - eam_au_mmd_dt.cmp_qty AS uncmp_qty,\n" +
                "eam_po_dt.po_qty,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_au_mmd_dt\n" +
                "left join ims_org on eam_au_mmd_dt.org_code = ims_org.org_code\n" +
                "left join bs_mtool_md on eam_au_mmd_dt.mmd_code=bs_mtool_md.mmd_code and eam_au_mmd_dt.org_code=bs_mtool_md.org_code\n" +
                "left join bs_store on eam_au_mmd_dt.store_code=bs_store.store_code and eam_au_mmd_dt.org_code=bs_store.org_code\n" +
                "left join eam_po_dt on eam_po_dt.po_code=eam_au_mmd_dt.po_code and eam_au_mmd_dt.po_seq=eam_po_dt.seq and eam_au_mmd_dt.org_code=eam_po_dt.org_code\n" +
                "left join vi_created_name on eam_au_mmd_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_au_mmd_dt.updated_by=vi_updated_name.user_code\n" +
                "where eam_au_mmd_dt.org_code = :org_code and eam_au_mmd_dt.audit_code = :audit_code");

        // 明细默认值
        dtModel.setDefaultValueProvider((values) -> {
            // po_seq starts null, so a line with no purchase reference reaches the early return in
            // checkMmdCode unless the user fills po_code or po_seq.
            values.setObject("po_seq", null);
            // 启用eam抽检
            values.setString("enable_eam_qc", "n");
            // 抽检状态
            values.setInt("smqc_stat", 1);
            // 启用eam收货
            values.setString("enable_eam_rcv", "n");
            // 收货状态
            values.setInt("eam_rcv_stat", 0);
            // 启用eam退货
            values.setString("enable_eam_rtn", "n");
            // 退货状态
            values.setInt("eam_rtn_stat", 0);
        });

        // 采购单号关联校验
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("po_code", "eam_po_hd",
                CoreUtils.bitOr(1537L)));

        // 采购项次关联校验，po_seq 对应 eam_po_dt.seq
        DataRowImpl poSeqMap = new DataRowImpl();
        poSeqMap.put("seq", "po_seq");
        // Unlike the po_code rule, this rule needs the column map, because the lookup key on the
        // purchase line has a different name than the detail column.
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("po_seq", "eam_po_dt",
                CoreUtils.bitOr(513L), poSeqMap));

        // 保养零件料号关联校验，带出 mmd_name、mmd_type
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("mmd_code", "bs_mtool_md",
                CoreUtils.bitOr(9L),
                new String[]{"mmd_name", "mmd_type"}));

        // 仓库关联校验，带出 store_name
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
                CoreUtils.bitOr(66569L),
                new String[]{"store_name"}));

        // 数量范围校验
        dtModel.addVerificationRule(new UpdateNumberVerificationRule("qty",
                98304L,
                BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

        // 设置指定列，用于更新时生成 where 条件
        dtModel.setUpdateWhereColumns(new String[]{"po_code"});
        // Detail seq is numbered automatically from 1 within a document. closeDocRow and the
        // part-detail query both match on this seq.
        dtModel.setAutoIncColumnCode("seq");
        dtModel.setAutoIncBaseNum(1);
        add(dtModel);

        // eam_au_mtool_dt 盘点保养零件明细
        SubDataModel mtoolDtModel = new SubDataModel("eam_au_mtool_dt");
        // Registered with no custom select or rules here. Its rows are read per detail line
        // through queryMtoolDtByMmdDt, and their presence blocks unsubmit and can block close.
        add(mtoolDtModel);

        // 取消提交日志
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        // Log rows are linked through the header's global_id, which unSubmitRow writes as
        // unapply_global_id.
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        // Lists the newest entries first, since unapplylog_inc is taken from a database sequence
        // on each undo.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    /**
     * Each operation entry point below delegates to the base class's internal handler of the same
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
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * 虚拟导入明细后，校验保养零件料号是否重复
     *
     * @param importParams
     * @param result
     */
    @Override
    protected void afterImport(final DataRow importParams, final DataRow result) {
        // Acts only on the import step of a virtual import into the detail model. Any other call
        // returns without touching the result.
        if (!"import".equals(importParams.getString("step")) || !"eam_au_mmd_dt".equals(importParams.getString("model_code"))
                || !"y".equals(importParams.getString("virtual_import"))) {
            return;
        }
        // The rows to check are the grid rows already on screen merged with the newly read Excel
        // rows. When the grid is absent or empty, only the Excel rows are checked. This way a
        // duplicate across both sources is still found.
        DataTable dataTable = null;
        // result中 获取属性 result_data
        DataTable excelDataTable = result.getObject("result_data", DataTable.class);
        if (importParams.exists("eam_au_mmd_dt")) {
            DataTable gridDataTable = importParams.getObject("eam_au_mmd_dt", DataTable.class);
            if (!gridDataTable.isEmpty()) {
                dataTable = gridDataTable.mergeDataTable(excelDataTable);
            } else {
                dataTable = excelDataTable;
            }
        } else {
            dataTable = excelDataTable;
        }
        // Holds each key seen so far, mapped to y.
        Map<String, String> map = new HashMap<>(16);
        List<String> columnCodes = new ArrayList<>();
        // Each row without an earlier error gets a key built from mmd_code when that column is
        // filled. The first row with a key is remembered, and each later row with the same key
        // gets an error. For example, two rows with mmd_code P1 mark only the second.
        for (DataRowImpl row : dataTable.getRows()) {
            if (row.notExistsOrIsEmpty("_error_message_")) {
                if (row.existsAndNotEmpty(("mmd_code"))) {
                    // 按保养零件料号判断是否重复
                    columnCodes.add("mmd_code");
                }
                // 重复的行写入错误信息
                String unique = checkHelper.getColumnNameAndValue(row, columnCodes.toArray(new String[columnCodes.size()]));
                String isUnique = map.get(unique);
                if ("y".equals(isUnique)) {
                    // The error message includes the column-and-value text, so the user sees which
                    // part code repeats.
                    row.setString("_error_message_",
                            messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                } else {
                    map.put(unique, "y");
                }
            }
            // Saved rows are cleared only after their key is recorded in the map, so they still
            // count when later imported rows are checked for duplicates.
            if (row.existsAndNotEmpty("updated_date")) {
                // 已保存过的行（含 updated_date）清空
                row.clear();
            }
            // Reset so that the next row's key is built from its own columns only.
            columnCodes.clear();
        }
        // 对引入的值进行重新整理
        importHelper.rebuildResult(importParams, result);
    }

    /**
     * 获取盘点保养零件明细
     */
    @ResponseBody
    @PostMapping({"/queryMtoolDtByMmdDt"})
    public DataRow queryMtoolDtByMmdDt(@RequestBody Params params){
        // All three keys are required, so the query returns the part lines of a single detail
        // line.
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "audit_code", 3L);
        checkHelper.checkParams(params, "seq", 3L);
        String sql = "select eam_au_mtool_dt.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_au_mtool_dt\n" +
                "left join ims_org on eam_au_mtool_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on eam_au_mtool_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_au_mtool_dt.updated_by=vi_updated_name.user_code\n" +
                "where eam_au_mtool_dt.org_code = :org_code and eam_au_mtool_dt.audit_code = :audit_code and eam_au_mtool_dt.seq = :seq";
        // Returned under data as a table, which is empty when the detail line has no part lines.
        DataTable dataTable = masterDaoHelper.select(sql, params);
        DataRow result = DataRowImpl.create();
        result.setObject("data", dataTable);
        return result;
    }

    /**
     * 校验仓库
     */
    @ResponseBody
    @PostMapping({"/checkStoreCode"})
    public DataRow checkStoreCode(@RequestBody Params params){
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "store_code", 3L);
        // Accepts only a valid, non-virtual store in the given org with ppt_type 2 and a
        // store_type other than 4.
        String sql = "select 1 from bs_store where org_code = :org_code and store_code = :store_code and is_valid ='y' and ppt_type = 2 and is_virtual = 'n' and store_type <> 4";
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        DataRow result = DataRowImpl.create();
        // 仓库符合条件时返回仓库代码，否则返回空
        result.setObject("store_code", hasData ? params.getString("store_code") : null);
        return result;
    }

    /**
     * 查询待检验清单
     */
    @ResponseBody
    @PostMapping({"/queryGiveInspectList"})
    public DataRow queryGiveInspectList(@RequestBody Params params) {
        return eamAuMmdService.queryGiveInspectList(params);
    }

    /**
     * 确认检验
     */
    @ResponseBody
    @PostMapping({"/confirmInspect"})
    public DataRow confirmInspect(@RequestBody Params params) {
        // 校验提交权限
        authorityHelper.checkUrl("submit", params.getString("aorg_code"));
        // Runs only after the submit-right check on aorg_code above has passed, so a caller
        // without that right is stopped before the service does any work.
        return eamAuMmdService.confirmInspect(params);
    }

    /**
     * 查询待入库清单
     */
    @ResponseBody
    @PostMapping({"/queryNotEnterStoreList"})
    public DataRow queryNotEnterStoreList(@RequestBody Params params) {
        return eamAuMmdService.queryNotEnterStoreList(params);
    }

    /**
     * 待入库确认
     */
    @ResponseBody
    @PostMapping({"/confirmEnterStore"})
    public DataRow confirmEnterStore(@RequestBody Params params) {
        // 校验提交权限
        authorityHelper.checkUrl("submit", params.getString("aorg_code"));
        // Guarded by the same submit-right check on aorg_code as confirmInspect before delegating.
        return eamAuMmdService.confirmEnterStore(params);
    }

    /**
     * 在数据行更新之前调用
     *
     * @param event
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // Classifies the event by update type and by the model that raised it, because this hook
        // runs for header and detail rows alike.
        DataRow row = event.getCurrentRow();

        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        boolean isParent = event.getModel() == this;
        boolean isDt = event.getModel() == getModel("eam_au_mmd_dt");

        if (isParent) {
            // A new header gets audit_code from the EAM_AUDIT_CODE numbering rule of its own org.
            if (isInsert) {
                DataRow params = new DataRowImpl();
                params.setString("dn_rule_code", "EAM_AUDIT_CODE");
                params.setString("org_code", row.getString("org_code"));
                // 自动编码
                row.setString("audit_code", bsService.createCode(params));
            }
            // Edits and deletes are allowed only while the stored header is still in state 0.
            if (isUpdate) {
                // 校验盘点单据状态是否为制单中
                checkAuditStatIsIng(event);
            }
            if (isDelete) {
                // 校验盘点单据状态是否为制单中
                checkAuditStatIsIng(event);
            }
        }
        // Only inserted detail rows are checked here. Updates to existing detail rows skip
        // checkMmdCode and calEnableEamQc.
        if (isDt && isInsert) {
            // 保养零件料号值检验
            checkMmdCode(row);
            // 启用EAM抽检
            calEnableEamQc(row);
        }
    }

    /**
     * 虚拟导入时，每行引入之前调用
     *
     * @param event
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // 虚拟导入前校验
        checkVirtualImportRow(event);
        // Detail rows get the purchase lookup, part and store checks, the sampling flag and a
        // quantity check. Rows of other models only go through checkVirtualImportRow.
        if (event.getModel() == getModel("eam_au_mmd_dt")) {
            DataRow row = event.getCurrentRow();
            // A missing part code is filled from the purchase line's eam_model_code only when the
            // mmd_code column exists but is empty. When the column is absent, no fill happens.
            if (row.existsAndNotEmpty("po_code") && row.existsAndNotEmpty("po_seq") && row.existsAndIsEmpty("mmd_code")) {
                DataRow params = new DataRowImpl();
                params.setString("model_code", "eam_po_dt");
                params.setObject("po_code", row.getObject("po_code"));
                params.setObject("org_code", row.getObject("org_code"));
                params.setObject("seq", row.getObject("po_seq"));
                params.setLong("check_type", 1L);
                // 校验采购明细存在
                DataRow dataRow = checkHelper.checkData(params);
                // 未填料号时从采购明细带出
                row.setObject("mmd_code", dataRow.getObject("eam_model_code"));
            }
            // 保养零件料号值检验
            checkMmdCode(row);
            // 是否启用EAM抽检
            calEnableEamQc(row);
            // The quantity check runs only when both po_code and po_seq are filled.
            if (row.existsAndNotEmpty("po_code") && row.existsAndNotEmpty("po_seq")) {
                checkQty(row);
            }
            // 未转数量初始为数量
            row.setObject("uncmp_qty", row.getObject("qty"));
        }
        // Marks the row as applied, for every model, once the checks above have passed.
        event.setApplied(true);
    }

    /**
     * 数据行提交时调用
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        // 校验单据状态为制单中
        checkHelper.checkStat(checkHelper.checkData("eam_au_mmd_hd", dataRow, 1L), "audit_code", "audit_stat",
                0);

        // A document with no detail lines cannot be submitted.
        String sql = "select 1 from eam_au_mmd_dt where org_code=:org_code and audit_code=:audit_code";
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0294", dataRow.getObject("audit_code")));

        // Moves the header from state 0 to 1 and stamps the submitter and the server time. The
        // old_ values carry the prior key and state into updateTable along with the new values.
        DataRow updateParams = new DataRowImpl();

        // 已提交
        updateParams.setObject("audit_stat", 1);
        // 当前用户编码
        updateParams.setObject("post_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("eam_au_mmd_hd", updateParams);
        // The log records exactly the values written, with the submit button label as its remark.
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
    }

    /**
     * 数据行取消提交时调用
     *
     * @param params
     * @param dataRow
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        // Reads the stored header so that the steps below branch on the database state, not on the
        // caller's row.
        DataRow dataRowDb = checkHelper.checkData("eam_au_mmd_hd", dataRow, 1L);
        checkHelper.checkStat(dataRowDb, "audit_code", "audit_stat", new int[]{1, 2});
        String reason = params.getString("reason");
        // The undo is refused once any part-detail line exists for the document.
        String sql = "select 1 from eam_au_mtool_dt where org_code=:org_code and audit_code=:audit_code";
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0033", dataRow.getString("audit_code")));

        // Steps back by one state. State 1 returns to 0 and clears the submitter; state 2 returns
        // to 1 and clears the confirmer.
        DataRow updateParams = null;
        if (dataRowDb.getInt("audit_stat") == 1) {
            updateParams = new DataRowImpl();
            // 制单中
            updateParams.setObject("audit_stat", 0);
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");
            updateParams.setObject("old_audit_stat", dataRowDb.getObject("audit_stat"));
            updateParams.setObject("old_post_by", dataRowDb.getObject("post_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_audit_code", dataRowDb.getObject("audit_code"));
            masterDaoHelper.updateTable("eam_au_mmd_hd", updateParams);
        }
        // Undoing a confirm also reverses the eam_planin_qty that confirmRow added on each linked
        // purchase line.
        if (dataRowDb.getInt("audit_stat") == 2) {
            updateParams = new DataRowImpl();
            // 已提交
            updateParams.setObject("audit_stat", 1);
            updateParams.setNull("audit_by");
            updateParams.setNull("audit_date");
            updateParams.setObject("old_audit_stat", dataRowDb.getObject("audit_stat"));
            updateParams.setObject("old_audit_by", dataRowDb.getObject("audit_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_audit_code", dataRowDb.getObject("audit_code"));
            masterDaoHelper.updateTable("eam_au_mmd_hd", updateParams);
            // 获取DT表数据
            DataTable dataTable = getDtTableData(dataRow);
            if (!dataTable.isEmpty()) {
                dataTable.stream().forEach(item -> {
                    // 计划收货数量
                    long eamPlaninQty = item.getLong("eam_planin_qty");
                    long qty = item.getLong("qty");
                    // Fails when the planned quantity is below this line's qty, so the planned
                    // quantity never goes negative. For example, planned 50 with qty 30 becomes
                    // 20, while planned 20 with qty 30 is rejected.
                    BusinessAssertion.isFalse(eamPlaninQty < qty, messageHelper.getAsFormat("eam.msg.0037", item.getString("mmd_code"), item.getString("po_code"), eamPlaninQty));
                    DataRow dtParams = new DataRowImpl();
                    // 扣减计划收货数量
                    dtParams.setObject("eam_planin_qty", eamPlaninQty - qty);
                    dtParams.setObject("old_eam_planin_qty", item.getObject("eam_planin_qty"));
                    dtParams.setObject("old_org_code", item.getObject("org_code"));
                    dtParams.setObject("old_po_code", item.getObject("po_code"));
                    dtParams.setObject("old_seq", item.getObject("po_seq"));
                    masterDaoHelper.updateTable("eam_po_dt", dtParams);
                });
            }
        }
        // Logged with the update values of whichever branch ran.
        insertLog(dataRowDb, updateParams, messageHelper.get("common.ui.button.unsubmit"));
        // Each undo also stores the reason in a row keyed by a new sequence value and the header's
        // global_id. The bs_unapply_log sub-model reads this row back.
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * 数据行确认时调用
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // Only a submitted document, in state 1, can be confirmed.
        checkHelper.checkStat(checkHelper.checkData("eam_au_mmd_hd", dataRow, 1L), "audit_code", "audit_stat",
                1);

        // Moves the header to state 2 and stamps the confirmer and the server time.
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("eam_au_mmd_hd", updateParams);
        // 获取DT表数据
        DataTable dataTable = getDtTableData(dataRow);
        if (!dataTable.isEmpty()) {
            dataTable.stream().forEach(item -> {
                // 计划收货数量
                long eamPlaninQty = item.getLong("eam_planin_qty");
                long poQty = item.getLong("po_qty");
                long qty = item.getLong("qty");
                // Each linked purchase line must have room for this qty. For example, po_qty 100
                // with 80 already planned accepts qty 20 but rejects qty 30, and the message
                // reports the remaining 20.
                BusinessAssertion.isFalse(poQty < (eamPlaninQty + qty), messageHelper.getAsFormat("eam.msg.0036", dataRow.getObject("audit_code"),
                        item.getString("mmd_code"), qty, item.getString("po_code"), (poQty - eamPlaninQty)));
                DataRow dtParams = new DataRowImpl();
                // The planned quantity grows by qty. unSubmitRow and closeDocRow subtract it
                // again.
                dtParams.setObject("eam_planin_qty", eamPlaninQty + qty);
                // 原计划收货数量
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
     * 表头结案
     *
     * @param params
     * @param dataRow
     */
    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        // 已提交或已审核的单据才可结案
        checkHelper.checkStat(checkHelper.checkData("eam_au_mmd_hd", dataRow, 1L), "audit_code", "audit_stat",
                new int[]{1, 2});
        // Closing is refused while any part-detail line has both au_qc_stat 1 and qlty_stat 1.
        String sql = " select 1 from eam_au_mtool_dt where org_code=:org_code and audit_code=:audit_code " +
                "and au_qc_stat=1 and qlty_stat=1";
        Boolean hasData = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("eam.msg.0395", dataRow.getObject("audit_code")));

        // Sets state 3. The remark passed to the log is null.
        DataRow updateParams = new DataRowImpl();
        // 结案
        updateParams.setObject("audit_stat", 3);
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("eam_au_mmd_hd", updateParams);
        insertLog(dataRow, updateParams, null);

        // Reads the state from the passed row as it was before the update above. Only documents
        // closed from state 2 had quantity added by confirmRow, so only they give it back.
        if (dataRow.getInt("audit_stat") == 2) {
            // 未入库的数量从采购明细的计划收货数量中扣回
            sql = "select a.org_code,a.po_code,a.mmd_code,a.po_seq seq, " +
                    "sum(a.qty-case when b.qty is null then 0 else b.qty end) rec_po_qty \n" +
                    "from eam_au_mmd_dt a \n" +
                    "  left join (\n" +
                    "    select seq,sum(qty) qty \n" +
                    "    from eam_au_mtool_dt \n" +
                    "    where org_code=:org_code and audit_code=:audit_code and is_store_cfm='y'\n" +
                    "    group by seq \n" +
                    "    ) b on a.seq=b.seq  \n" +
                    "where a.org_code=:org_code \n" +
                    "and a.audit_code=:audit_code \n" +
                    "and a.po_code is not null\n" +
                    "group by a.org_code,a.po_code,a.po_seq,a.mmd_code\n" +
                    "having sum(a.qty-case when b.qty is null then 0 else b.qty end)>0";
            // For each purchase line, rec_po_qty is the detail qty minus the part-detail qty with
            // is_store_cfm = y, matched by detail seq. For example, detail qty 10 with 4 confirmed
            // gives 6. The having clause drops lines with nothing left.
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            dataTable.forEach(dsPo -> {
                // The purchase line must still exist. Its planned quantity is reduced by
                // rec_po_qty, so 10 minus 6 leaves 4, and a result below zero stops the close.
                DataRow eamPoDt = checkHelper.checkData("eam_po_dt", dsPo, 1L);
                BigDecimal eamPlaninQty = NumberUtils.subtract(eamPoDt.getNumeric("eam_planin_qty"),
                        dsPo.getNumeric("rec_po_qty"));
                BusinessAssertion.isFalse(NumberUtils.less(eamPlaninQty, BigDecimal.ZERO),
                        messageHelper.getAsFormat("eam.msg.0397", dataRow.getString("audit_code"), dsPo.getString("mmd_code"),
                                dsPo.getString("po_code"), dsPo.getNumeric("rec_po_qty")));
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
     * 校验数量不小于1且不超过采购数量
     *
     * @param row
     */
    private void checkQty(DataRow row) {
        // The upper bound is the purchase line's stored po_qty, looked up by org, po_code and
        // po_seq. For example, po_qty 50 allows any qty from 1 to 50.
        DataRow checkPodtParams = DataRowImpl.create();
        checkPodtParams.setString("org_code", row.getString("org_code"));
        checkPodtParams.setString("po_code", row.getString("po_code"));
        checkPodtParams.setLong("seq", row.getLong("po_seq"));
        checkPodtParams.setString("model_code", "eam_po_dt");
        checkPodtParams.setLong("check_type", 1L);
        DataRow podtRow = checkHelper.checkData(checkPodtParams);
        checkHelper.checkNumberDataRow(row, "qty", 2048L, BigDecimal.ONE, podtRow.getNumeric("po_qty"));
    }

    /**
     * 启用EAM抽检计算
     */
    private void calEnableEamQc(DataRow row) {
        // Reset first, so a row whose part type no longer matches does not keep an earlier y.
        row.setString("enable_eam_qc", "n");

        // 获取当前组织下启用EAM抽检的零件类型参数
        String orgPrm = bsOrgPrmService.getString(row.getString("org_code"), "bsp045", false);
        // With no parameter value, sampling stays n and the part is not looked up.
        if ("".equals(orgPrm)) {
            return;
        }
        DataRow params = new DataRowImpl();
        params.setString("model_code", "bs_mtool_md");
        params.setString("mmd_code", row.getString("mmd_code"));
        params.setString("org_code", row.getString("org_code"));
        params.setLong("check_type", 9L);
        // The part must exist in bs_master data for this org; its mmd_type is what gets matched.
        DataRow mmdRow = checkHelper.checkData(params);
        int mmdType = mmdRow.getInt("mmd_type");
        String[] values = orgPrm.split(",");
        // 参数值中包含当前零件类型时启用抽检
        boolean flag = Arrays.stream(values).anyMatch(item -> Integer.valueOf(item) == mmdType);
        if (flag) {
            row.setString("enable_eam_qc", "y");
        }
    }

    /**
     * 保养零件料号值检验
     */
    private void checkMmdCode(DataRow row) {
        // 判断 mmd_code 是否存在且不为空
        checkHelper.checkDataRow(row, "mmd_code", 3L);
        // 判断 store_code 是否存在且不为空
        checkHelper.checkDataRow(row, "store_code", 3L);
        // 校验仓库
        checkHelper.checkData("bs_store", row, 70665L);

        // A purchase reference is optional. When both po_code and po_seq are empty, the row needs
        // only a valid part and store.
        if (row.notExistsOrIsEmpty("po_code") && row.notExistsOrIsEmpty("po_seq")) {
            return;
        }

        // 判断 po_code 是否存在且不为空
        checkHelper.checkDataRow(row, "po_code", 3L);
        // 判断 po_seq 是否存在且不为空
        checkHelper.checkDataRow(row, "po_seq", 3L);
        // 校验采购单
        DataRow params = new DataRowImpl();
        // Once either purchase field is filled, both are required, and the purchase header must
        // pass its check before the line is looked up.
        params.setString("model_code", "eam_po_hd");
        params.setString("po_code", row.getString("po_code"));
        params.setString("org_code", row.getString("org_code"));
        params.setLong("check_type", 9729L);
        checkHelper.checkData(params);
        // The purchase line must exist and carry this same part as its eam_model_code. Otherwise
        // the error names po_code, po_seq and mmd_code.
        String sql = "select 1 from eam_po_dt where org_code=:org_code and po_code=:po_code " +
                "and seq=:po_seq and eam_model_code=:mmd_code";
        Boolean flag = masterDaoHelper.hasData(sql, row);
        BusinessAssertion.isTrue(flag, checkHelper.getColumnUndefinedMsg(row, "po_code", "po_seq", "mmd_code"));
    }


    /**
     * 校验盘点单据状态是否为制单中
     *
     * @param event
     */
    private void checkAuditStatIsIng(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        // Looks up the stored header by the old_ keys, so a change to org_code or audit_code in
        // the same edit still finds the record being changed.
        DataRow params = DataRowImpl.create()
                .setObject("org_code", row.getObject("old_org_code"))
                .setObject("audit_code", row.getObject("old_audit_code"));
        checkHelper.checkStat(checkHelper.checkData("eam_au_mmd_hd", params, 1L), "audit_code", "audit_stat",
                0);
    }

    /**
     * 添加日志
     *
     * @param dataRow
     * @param updateParams
     * @param remark
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        // Writes one log entry per state change, with log_type m, the written values as log_data
        // and audit_code as the document code.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "audit_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 获取关联采购明细的DT表数据
     *
     * @param dataRow
     * @return
     */
    private DataTable getDtTableData(DataRow dataRow) {
        // The inner join keeps only detail lines whose purchase line exists. Each row returns that
        // line's current eam_planin_qty and po_qty next to the detail qty, for use by confirmRow
        // and unSubmitRow.
        String sql = "select eam_au_mmd_dt.org_code, eam_au_mmd_dt.audit_code, eam_au_mmd_dt.seq, eam_au_mmd_dt.po_code, " +
                "eam_au_mmd_dt.po_seq,eam_au_mmd_dt.mmd_code, eam_au_mmd_dt.qty,eam_po_dt.eam_planin_qty,eam_po_dt.po_qty\n" +
                "from eam_au_mmd_dt inner join eam_po_dt on eam_au_mmd_dt.org_code = eam_po_dt.org_code and eam_au_mmd_dt.po_code = eam_po_dt.po_code\n" +
                "and eam_au_mmd_dt.po_seq = eam_po_dt.seq\n" +
                "where eam_au_mmd_dt.org_code =:org_code and eam_au_mmd_dt.audit_code =:audit_code and eam_au_mmd_dt.po_code is not null";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        return dataTable;
    }

}
