/*
 * Backs a document screen for container audit heads in mas_cont_au with cont_audit_type 2, plus
 * their detail lines, LPN lines and undo-log entries as sub-models. The constructor wires the SQL,
 * defaults and verification rules, and the row hooks validate edits and imports against stores,
 * container models and purchase-order lines. The state-changing methods move audit_stat between 0,
 * 1, 2 and 3, reading the stored head first to check its current state. Each state change writes
 * an ims log entry and a document event log through BsService, and undoing a step also writes a
 * reason row to bs_unapply_log.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.mas.conttramanage.MasContainerService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.util.CoreUtils;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Head model; the four operation interfaces are met by delegating to the inherited internal*
 * methods, while the per-row work is in the *Row overrides below.
 */
@DataModel("mas/masMnHdContScrap")
public  class MasMnHdContScrapModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {

    @Autowired
    private BsService bsService;
    @Autowired
    private CheckHelper checkHelper;

    @Autowired
    private MasContainerService masContainerService;

    /**
     * Registers the head SQL, defaults and rules, then attaches three sub-models in order: detail
     * lines, LPN lines and the undo log.
     */
    public MasMnHdContScrapModel() {
        setModelCode("mas_cont_au_cont_scrap");
        setTableName("mas_cont_au");
        // Resolves org, poster, auditor, closer, creator and updater names by left joins, so a
        // head with a missing user or org still appears with null names.
        String sql = "select mas_cont_au.*,\n" +
                "ims_org.org_name,\n" +
                "ims_user.user_name AS post_name,\n" +
                "ims_user2.user_name AS audit_name,\n" +
                "close_user.user_name close_name, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from mas_cont_au\n" +
                "left join ims_org on mas_cont_au.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_cont_au.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_cont_au.updated_by=vi_updated_name.user_code\n" +
                "left join ims_user on ims_user.user_code = mas_cont_au.post_by\n" +
                "left join ims_user ims_user2 on ims_user2.user_code = mas_cont_au.audit_by\n" +
                "left join ims_user close_user on mas_cont_au.close_by=close_user.user_code \n" +
                "where mas_cont_au.cont_audit_type = 2 \n";

        setBaseSelectSql(sql);
        // New heads start at audit_stat 0, the only state that submitRow accepts and the only one
        // in which beforeUpdateRow allows edits or deletes; cont_audit_type 2 keeps new rows
        // inside the base select's filter.
        setDefaultValueProvider(values -> {
            values.setInt("audit_stat", 0);
            values.setInt("cont_audit_type",2);
            values.setInt("audit_src_type",1);
        });


        //添加验证规则
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

        // beforeUpdateRow also assigns audit_code on head insert through the MAS_CONT_AUDIT_CODE
        // number rule.
        setAutoCodeColumns("audit_code");
        setUpdateWhereColumns("audit_stat");


        // Detail lines are bound to the head through :org_code and :audit_code.
        SubDataModel dtModel = new SubDataModel("mas_cont_au_dt");
        // no_cmp_qty is derived as qty minus cmp_qty; for example qty 10 with cmp_qty 4 shows 6.
        dtModel.setBaseSelectSql(
                "select mas_cont_au_dt.*,\n" +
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
                        "left join vi_created_name on mas_cont_au_dt.created_by=vi_created_name.user_code\n" +
                        "left join vi_updated_name on mas_cont_au_dt.updated_by=vi_updated_name.user_code\n" +
                        "where mas_cont_au_dt.org_code = :org_code and mas_cont_au_dt.audit_code = :audit_code \n" +
                        ""
        );

        // po_seq defaults to null, so a line is not tied to a PO line unless one is given;
        // checkSmdCode then skips the PO checks.
        dtModel.setDefaultValueProvider(values -> values.setObject("po_seq", null));

        //添加验证规则
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("po_code", "eam_po_hd", CoreUtils.bitOr(66561L)));

        // Pairs the eam_po_dt column seq with this row's po_seq, since the two tables name the
        // line number differently.
        DataRowImpl poSeqMap = new DataRowImpl();
        poSeqMap.put("seq", "po_seq");
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("po_seq", "eam_po_dt", CoreUtils.bitOr(513L), poSeqMap));

        dtModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(65545L),new String[]{"store_name"} ));

        // qty is bounded between zero and DbConstants.INT_MAX_VALUE here; imports with a PO line
        // are additionally capped by checkQty.
        dtModel.addVerificationRule(new UpdateNumberVerificationRule("qty", 98304L,
                BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

        dtModel.addVerificationRule(new UpdateRelationVerificationRule("cont_md_code", "mas_cont_md", CoreUtils.bitOr(9L), new String[]{"cont_md_name","cont_mg_type","cont_md_type"}));

        // Line numbers in seq are generated per head, starting at 1.
        dtModel.setAutoIncColumnCode("seq");
        dtModel.setAutoIncBaseNum(1);
        add(dtModel);



        // LPN lines are read-only here: only a select is set, with container model names joined on
        // both code and org.
        SubDataModel spareDtModel = new SubDataModel("mas_cont_au_lpn");

        spareDtModel.setBaseSelectSql(
                "select a.*,mas_cont_md.cont_md_name,mas_cont_md.cont_md_type,mas_cont_md.cont_mg_type \n" +
                        " from mas_cont_au_lpn a\n" +
                        "  left join mas_cont_md  on  a.cont_md_code = mas_cont_md.cont_md_code and a.org_code = mas_cont_md.org_code\n" +
                        "where a.org_code = :org_code and a.audit_code = :audit_code\n" +
                        ""
        );
        add(spareDtModel);

        //取消审核记录
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        // Undo entries are linked by the head's global_id, which unSubmitRow writes into
        // unapply_global_id.
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        // Shows the entry with the highest unapplylog_inc first.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);

    }

    @Override
    public DataRow closeDoc(Params params){
        return internalCloseDoc(params);
    }
    @Override
    public DataRow confirm(Params params){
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
     * Dispatches a field check by params type: 1 validates a store, 2 returns container stock; any
     * other type returns the input unchanged.
     */
    @ResponseBody
    @PostMapping("/checkDatas")
    public DataRow checkDatas(@RequestBody Params params) {
        int type = params.getInt("type");
        switch (type) {
            case 1:
                return checkStoreCode(params);
            case 2:
                return getContStockQty(params);
            default:
                return params;
        }
    }

    /**
     * 获取容器库存数量
     */
    private DataRow getContStockQty(DataRow params) {
        checkContStockQtyInit(params);
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "mas_cont_md");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("cont_md_code", params.getObject("cont_md_code"));
        in.setLong("check_type", 1L);
        DataRow contHd = checkHelper.checkData(in);
        String sql = "";
        // Type 1 keeps one row per container in mas_cont, so stock is a count of rows with
        // loc_stat 1 and cont_stat 0 in the given store.
        if (1 == contHd.getInt("cont_mg_type")) {
            sql = "select count(1) lpn_qty  from mas_cont s\n" +
                    "where s.cont_md_code=:cont_md_code \n" +
                    "and s.org_code=:org_code\n" +
                    "and s.store_code=:store_code   \n" +
                    "and s.loc_stat=1 and s.cont_stat=0";
        }
        // Type 2 keeps quantities in mas_cont_num_stock, so stock is a sum; the case expression
        // turns the null sum of no rows into 0.
        if (2 == contHd.getInt("cont_mg_type")) {
            sql = "select case when sum(cont_qty) is null \n" +
                    "then 0 else sum(cont_qty) end lpn_qty\n" +
                    "from mas_cont_num_stock s\n" +
                    "where s.cont_md_code=:cont_md_code\n" +
                    "and s.org_code=:org_code\n" +
                    "and s.store_code=:store_code   \n" +
                    "and s.cont_stat=0 ";
        }
        // Only the three keys the query binds are copied, so other request fields are not passed
        // to the SQL.
        DataRow t = new DataRowImpl();
        t.addAll(params,
                new String[]{"org_code",
                        "store_code",
                        "cont_md_code"});
        DataRow dataRow = masterDaoHelper.selectOne(sql, t);

        params.setObject("stock_qty", dataRow.getNumeric("lpn_qty"));

        return params;
    }

    /**
     * Requires org_code, cont_md_code and store_code before any lookup runs.
     */
    private void checkContStockQtyInit(DataRow params) {

        checkHelper.checkDataRow(params, new String[]{"org_code", "cont_md_code", "store_code"}, 3L);
    }


    /**
     * 仓库验证
     */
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


    /**
     * Runs before each saved row; head rows and detail rows are told apart by comparing the
     * event's model with this model and the mas_cont_au_dt sub-model.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        boolean isParent = event.getModel() == this;
        boolean isDt = event.getModel() == this.getModel("mas_cont_au_dt");
        if (isParent) {
            if (isInsert) {
                // 自动生成单号
                DataRow params = new DataRowImpl();
                params.setString("dn_rule_code", "MAS_CONT_AUDIT_CODE");
                params.setString("org_code", row.getString("org_code"));
                // The generated code is numbered per org, since org_code is passed to the number
                // rule.
                row.setString("audit_code", bsService.createCode(params));

            }
            if (isUpdate) //更新时判断状态是否是待提交
            {
                // Edits and deletes are refused unless the stored head is still at audit_stat 0.
                checkAuditStatIsIng(event);
            }
            if (isDelete) {
                checkAuditStatIsIng(event);
            }
        }
        // Only inserted detail lines are validated here; detail updates do not pass through
        // checkSmdCode in this method.
        if (isDt && isInsert) {
            checkSmdCode(row);
        }
    }

    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        checkVirtualImportRow(event);
        if (event.getModel() == this.getModel("mas_cont_au_dt")) {
            DataRow row = event.getCurrentRow();
            // When a PO line is given but no container model, cont_md_code takes the PO line's
            // eam_model_code, so the later match in checkSmdCode holds for that row.
            if (row.existsAndNotEmpty("po_code") && row.existsAndNotEmpty("po_seq") && row.existsAndIsEmpty("cont_md_code")) {
                DataRow params = new DataRowImpl();
                params.setString("model_code", "eam_po_dt");
                params.setObject("po_code", row.getObject("po_code"));
                params.setObject("org_code", row.getObject("org_code"));
                params.setObject("seq", row.getObject("po_seq"));
                params.setLong("check_type", 1L);
                DataRow dataRow = checkHelper.checkData(params);
                row.setObject("cont_md_code", dataRow.getObject("eam_model_code"));
            }
            checkSmdCode(row);
            if (row.existsAndNotEmpty("po_code") && row.existsAndNotEmpty("po_seq")) {
                // Quantity is capped by the PO line only when the line references one.
                checkQty(row);
            }
            // An imported line has no completed quantity yet, so no_cmp_qty equals qty, matching
            // the select's qty - cmp_qty.
            row.setObject("no_cmp_qty", row.getObject("qty"));
        }
        event.setApplied(true);
    }

    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        checkHelper.checkStat(checkHelper.checkData("mas_cont_au", dataRow, 1L),
                "audit_code", "audit_stat", 0);

        //检查明细是否还存在商品 不存在直接抛错
        String sql = "select 1 from mas_cont_au_dt where org_code=:org_code and audit_code=:audit_code";
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);
        // A head with no detail lines cannot be submitted; mas.msg.2049 is raised with the
        // audit_code.
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("mas.msg.2049", dataRow.getObject("audit_code")));

        // Unprefixed fields carry the new values and old_ fields carry the values read from
        // dataRow before the change.
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 1);
        updateParams.setObject("post_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("mas_cont_au", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
        // EVT_BS00034 is the event code logged for submit.
        insertBsDocLog(updateParams, "EVT_BS00034");

    }

    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        //获取单据主表数据
        DataRow dataRowDb = checkHelper.checkData("mas_cont_au", dataRow, 1L);
        checkHelper.checkStat(dataRowDb, "audit_code", "audit_stat", new int[]{1, 2});
        //判断是否存在完成量 如果存在 则这里禁止撤回
        String sql = "select 1 from mas_cont_au_dt where cmp_qty  > 0 and org_code = :org_code and audit_code = :audit_code";
        Boolean hasData = masterDaoHelper.hasData(sql, dataRow);
        // Any detail line with cmp_qty above 0 blocks the undo with mas.msg.2116.
        BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("mas.msg.2116", dataRow.getObject("audit_code")));

        String reason = params.getString("reason");

        DataRow updateParams = null;
        //如果单据状态为待审核 提交=>待提交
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
        //如果单据状态为审核完成 已审核=>待审核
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
        }
        insertLog(dataRowDb, updateParams, messageHelper.get("common.ui.button.unsubmit"));

        // 添加数据到取消审核记录表
        DataRow insertUnapplyLog = DataRowImpl.create();
        // The entry key comes from the unapplylog_inc sequence; the sub-model lists entries by
        // this key in descending order.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);

        // EVT_BS00031 is the event code logged for undo.
        insertBsDocLog(updateParams, "EVT_BS00031");
    }

    /**
     * Builds a document event log from updateParams and sends it through BsService; doc_src_type
     * is fixed at 2 for this model.
     */
    private void insertBsDocLog(DataRow updateParams, String evtCode) {
        //单据日志
        BsLogDto bsLogDto = new BsLogDto();
        //公共日志
        bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(updateParams, "org_code"));
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(updateParams, "audit_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        //单据日志
        bsLogDto.add("mas_cont_au").addAll(updateParams);
        bsService.insertBsDocLog(bsLogDto);
    }

    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        checkHelper.checkStat(checkHelper.checkData("mas_cont_au", dataRow, 1L),
                "audit_code", "audit_stat", 1);

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("mas_cont_au", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
        // EVT_BS00035 is the event code logged for confirm.
        insertBsDocLog(updateParams, "EVT_BS00035");
    }

    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {

        checkHelper.checkStat(checkHelper.checkData("mas_cont_au", dataRow, 1L),
                "audit_code", "audit_stat", new int[]{1, 2});

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 3);
        // close_by falls back to null when the request has no user, so closing can run without a
        // logged-in user.
        updateParams.setObject("close_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_close_by", dataRow.getObject("close_by"));
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("mas_cont_au", updateParams);
        insertLog(dataRow, updateParams, null);
        // EVT_BS00030 is the event code logged for close; the ims log entry is written with no
        // remark.
        insertBsDocLog(updateParams, "EVT_BS00030");
    }


    /**
     * Loads the referenced PO line and checks qty against it.
     */
    private void checkQty(DataRow row) {
        //检查数量  数量不能大于采购订单中的数量
        DataRow checkPodtParams = DataRowImpl.create();
        checkPodtParams.setString("org_code", row.getString("org_code"));
        checkPodtParams.setString("po_code", row.getString("po_code"));
        checkPodtParams.setLong("seq", row.getLong("po_seq"));
        checkPodtParams.setString("model_code", "eam_po_dt");
        checkPodtParams.setLong("check_type", 1L);
        DataRow podtRow = checkHelper.checkData(checkPodtParams);

        // The bounds passed are 1 and the PO line's po_qty; for example, with po_qty 5 the bounds
        // are 1 and 5, so a qty of 0 or 6 falls outside them.
        checkHelper.checkNumberDataRow(row, "qty", 2048L, BigDecimal.ONE, podtRow.getNumeric("po_qty"));
    }


    /**
     * Looks up the stored head by old_org_code and old_audit_code, so an edit that changes the key
     * still checks the row as stored, and requires state 0.
     */
    private void checkAuditStatIsIng(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        DataRow params = DataRowImpl.create()
                .setObject("org_code", row.getObject("old_org_code"))
                .setObject("audit_code", row.getObject("old_audit_code"));

        checkHelper.checkStat(checkHelper.checkData("mas_cont_au", params, 1L), "audit_code", "audit_stat",
                0);
    }

    /**
     * Validates a detail line's container model and store, and when a PO is referenced, checks
     * that the PO line exists for that container model.
     */
    private void checkSmdCode(DataRow row) {
        checkHelper.checkDataRow(row, "cont_md_code", 3L);
        checkHelper.checkDataRow(row, "store_code", 3L);
        checkHelper.checkData("bs_store", row, 65545L);
        if (row.existsAndNotNull("po_seq")) {
            // A po_seq of 0 is treated as no PO line and cleared to null.
            if (row.getLong("po_seq") == 0) {
                row.setObject("po_seq", null);
            }
        }
        // With neither po_code nor po_seq present the line is not tied to a PO, so the PO checks
        // are skipped.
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

        // The PO line must match org, PO code, line number and container model together; otherwise
        // the message names po_code, po_seq and cont_md_code.
        String sql = "select 1 from eam_po_dt where org_code=:org_code and po_code=:po_code and seq=:po_seq and eam_model_code=:cont_md_code";
        Boolean flag = masterDaoHelper.hasData(sql, row);
        BusinessAssertion.isTrue(flag, checkHelper.getColumnUndefinedMsg(row, "po_code", "po_seq", "cont_md_code"));


    }


    /**
     * Writes an ims log entry of type m holding the full update set, keyed by the head's
     * audit_code.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"audit_code"}));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    private DataTable getDtTableData(DataRow dataRow) {
        String sql = "select mas_cont_au_dt.org_code, mas_cont_au_dt.audit_code, mas_cont_au_dt.seq, mas_cont_au_dt.po_code, " +
                "mas_cont_au_dt.po_seq,mas_cont_au_dt.cont_md_code, mas_cont_au_dt.qty," +
                "eam_po_dt.eam_planin_qty,eam_po_dt.po_qty from mas_cont_au_dt inner join eam_po_dt " +
                "on mas_cont_au_dt.org_code = eam_po_dt.org_code and mas_cont_au_dt.po_code = eam_po_dt.po_code " +
                "and mas_cont_au_dt.po_seq = eam_po_dt.seq where mas_cont_au_dt.org_code =:org_code " +
                "and mas_cont_au_dt.audit_code =:audit_code and mas_cont_au_dt.po_code is not null";

        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        return dataTable;
    }


}
