/*
 * Defines the data model for maintenance documents whose eam_mn_type is 6: a header in eam_mn_hd
 * with two line tables, eam_mn_md_dt and eam_mn_id_dt, plus a list of un-posting reasons from
 * bs_unapply_log. The constructor sets the queries, default values, relation and quantity rules,
 * and attaches the three child models. The save hook beforeUpdateRow and the import hook
 * beforeVirtualImportRow then generate codes, fill names and reject bad rows. The status in
 * eam_mn_stat moves from 0 to 1 on submit, 1 to 2 on confirm, 1 or 2 to 3 on close, and back one
 * step on unsubmit. Each status change re-reads the header, checks its stored status, updates it
 * and writes a log row through insertLog.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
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

import java.math.BigDecimal;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * EAM单据主表Model（eam_mn_type = 6）
 */
@DataModel("eam/eamMnHd")
public class EamMnHdModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation,
        ConfirmOperation, CloseDocOperation {

    /**
     * Supplies document numbers: beforeUpdateRow calls createCode on it for every header insert,
     * so saving a new header depends on this field being injected.
     */
    @Autowired
    private BsService bsService;

    /**
     * Builds the whole model at construction: first the header query, defaults and rules, then the
     * three child models in the order md_dt, id_dt and unapply log, each attached with add.
     */
    public EamMnHdModel() {
        setModelCode("eam_mn_hd");
        // 自定义SQL
        setBaseSelectSql("select eam_mn_hd.*,\n" +
                "ims_org.org_name,\n" +
                "ims_dept.dept_name,\n" +
                "bs_sup.sup_name,\n" +
                "ims_user.user_name as post_name,\n" +
                "ims_user2.user_name as audit_name,\n" +
                "ims_user3.user_name as close_user_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_mn_hd\n" +
                "left join ims_org on eam_mn_hd.org_code = ims_org.org_code\n" +
                "left join vi_created_name on eam_mn_hd.created_by = vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_mn_hd.updated_by = vi_updated_name.user_code\n" +
                "left join bs_sup on eam_mn_hd.sup_code = bs_sup.sup_code\n" +
                "left join ims_dept on ims_dept.org_code = eam_mn_hd.org_code and ims_dept.dept_code = eam_mn_hd.dept_code\n" +
                "left join ims_user on ims_user.user_code = eam_mn_hd.post_by\n" +
                "left join ims_user ims_user2 on ims_user2.user_code = eam_mn_hd.audit_by\n" +
                "left join ims_user ims_user3 on ims_user3.user_code = eam_mn_hd.close_user\n" +
                "where eam_mn_hd.eam_mn_type = 6\n");
        // 设置默认值
        setDefaultValueProvider(values -> {
            // The type is fixed at 6 to match the where clause of the header query, so a newly
            // saved header is still returned by this model's own select.
            values.setInt("eam_mn_type", 6);
            // New documents start at status 0, which is the only status submitRow accepts and the
            // only one beforeUpdateRow allows to be edited or deleted.
            values.setInt("eam_mn_stat", 0);
            // Value 2 is the case that beforeVirtualImportRow resolves against bs_mtool_md. A
            // header saved with 3 resolves against bs_spare_md, and any other value resolves
            // against bs_dev_md.
            values.setInt("eam_model_src", 2);
            values.setInt("eam_mn_src_type", 1);
            values.setString("is_cmprp", "n");
            values.setString("is_cmpadj", "n");
        });
        // 在“保存”操作时，判断机构编码是否存在。
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));
        // 在“保存”操作时，判断部门编码是否存在。
        addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept",
                CoreUtils.bitOr(9L)));
        // 在“保存”操作时，判断供应商编码是否存在。
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup",
                CoreUtils.bitOr(9L)));
        // 设置自动编号字段
        setAutoCodeColumns(new String[]{"eam_mn_code"});
        // 设置更新时的条件列
        setUpdateWhereColumns(new String[]{"eam_mn_stat"});

        // Line model with one row per eam_model_code and its quantities. Its md_name and md_type
        // take the spare-part value first, then the device value, then the tool value. For
        // example, a code found in both bs_spare_md and bs_dev_md shows the spare name. Every join
        // also matches org_code, so a code only resolves within the line's own organization.
        SubDataModel dtModel = new SubDataModel("eam_mn_md_dt");
        // 自定义SQL
        dtModel.setBaseSelectSql("select eam_mn_md_dt.*,\n" +
                "ims_org.org_name,\n" +
                "case when bs_spare_md.smd_name is not null then bs_spare_md.smd_name when bs_dev_md.dmd_name is not null then bs_dev_md.dmd_name else bs_mtool_md.mmd_name end md_name,\n" +
                "case when bs_spare_md.smd_type is not null then bs_spare_md.smd_type when bs_dev_md.dmd_type is not null then bs_dev_md.dmd_type else bs_mtool_md.mmd_type end md_type,\n" +
                "bs_spare_md.smd_name,\n" +
                "bs_spare_md.smd_type,\n" +
                "bs_dev_md.dmd_name,\n" +
                "bs_dev_md.dmd_type,\n" +
                "bs_mtool_md.mmd_name,\n" +
                "bs_mtool_md.mmd_type,\n" +
                "bs_store.store_name as src_store_name,\n" +
                "bs_store1.store_name as to_store_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from\n" +
                "eam_mn_md_dt\n" +
                "left join ims_org on eam_mn_md_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on eam_mn_md_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_mn_md_dt.updated_by=vi_updated_name.user_code\n" +
                "left join bs_spare_md on eam_mn_md_dt.eam_model_code = bs_spare_md.smd_code and eam_mn_md_dt.org_code = bs_spare_md.org_code\n" +
                "left join bs_dev_md on eam_mn_md_dt.eam_model_code = bs_dev_md.dmd_code and eam_mn_md_dt.org_code = bs_dev_md.org_code\n" +
                "left join bs_mtool_md on eam_mn_md_dt.eam_model_code = bs_mtool_md.mmd_code and eam_mn_md_dt.org_code = bs_mtool_md.org_code\n" +
                "left join bs_store on eam_mn_md_dt.src_store_code = bs_store.store_code and eam_mn_md_dt.org_code = bs_store.org_code\n" +
                "left join bs_store bs_store1 on eam_mn_md_dt.to_store_code = bs_store1.store_code and eam_mn_md_dt.org_code = bs_store1.org_code\n" +
                "where eam_mn_md_dt.org_code = :org_code and eam_mn_md_dt.eam_mn_code = :eam_mn_code\n");
        // 后台验证规则：数量范围检查
        dtModel.addVerificationRule(new UpdateNumberVerificationRule("audit_qty",
                34816L, BigDecimal.ONE, DbConstants.INT_MAX_VALUE));
        // 设置自增列的列标识与基础值
        dtModel.setAutoIncColumnCode("seq");
        dtModel.setAutoIncBaseNum(1);
        // Attached as a child of this header. beforeUpdateRow and beforeVirtualImportRow fetch it
        // again with getModel("eam_mn_md_dt") and compare it by identity to recognise its rows.
        add(dtModel);

        // Second line model. Its ref_code is joined against bs_mtool, bs_dev and bs_spare at once,
        // and whichever tables match fill mtool_code, dev_code or spare_code. No hook in this
        // class singles out its rows, so on save they only get the stored header status check in
        // beforeUpdateRow.
        SubDataModel idDtModel = new SubDataModel("eam_mn_id_dt");
        // 自定义SQL
        idDtModel.setBaseSelectSql("select  eam_mn_id_dt.*,\n" +
                "ims_org.org_name,\n" +
                "case when bs_spare_md.smd_name is not null then bs_spare_md.smd_name when bs_dev_md.dmd_name is not null then bs_dev_md.dmd_name else bs_mtool_md.mmd_name end md_name,\n" +
                "bs_spare.spare_code,\n" +
                "bs_dev.dev_code,\n" +
                "bs_mtool.mtool_code,\n" +
                "bs_spare_md.smd_name,\n" +
                "bs_dev_md.dmd_name,\n" +
                "bs_mtool_md.mmd_name,\n" +
                "bs_store.store_name as src_store_name,\n" +
                "bs_store1.store_name as to_store_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from\n" +
                "eam_mn_id_dt\n" +
                "left join ims_org on eam_mn_id_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on eam_mn_id_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_mn_id_dt.updated_by=vi_updated_name.user_code\n" +
                "left join bs_spare_md on eam_mn_id_dt.eam_model_code = bs_spare_md.smd_code and eam_mn_id_dt.org_code = bs_spare_md.org_code\n" +
                "left join bs_dev_md on eam_mn_id_dt.eam_model_code = bs_dev_md.dmd_code and eam_mn_id_dt.org_code = bs_dev_md.org_code\n" +
                "left join bs_mtool_md on eam_mn_id_dt.eam_model_code = bs_mtool_md.mmd_code and eam_mn_id_dt.org_code = bs_mtool_md.org_code\n" +
                "left join bs_mtool on eam_mn_id_dt.ref_code = bs_mtool.mtool_code and eam_mn_id_dt.org_code = bs_mtool.org_code\n" +
                "left join bs_dev on eam_mn_id_dt.ref_code = bs_dev.dev_code and eam_mn_id_dt.org_code = bs_dev.org_code\n" +
                "left join bs_spare on eam_mn_id_dt.ref_code = bs_spare.spare_code and eam_mn_id_dt.org_code = bs_spare.org_code\n" +
                "left join bs_store on eam_mn_id_dt.src_store_code = bs_store.store_code and eam_mn_id_dt.org_code = bs_store.org_code\n" +
                "left join bs_store bs_store1 on eam_mn_id_dt.to_store_code = bs_store1.store_code and eam_mn_id_dt.org_code = bs_store1.org_code\n" +
                "where eam_mn_id_dt.org_code = :org_code and eam_mn_id_dt.eam_mn_code = :eam_mn_code\n");
        add(idDtModel);

        // Shows the reasons that unSubmitRow writes. Both sides use the header's global_id, stored
        // as unapply_global_id. Entries are ordered by the unapplylog_inc sequence value that
        // unSubmitRow draws for each one, highest first.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        // 自定义SQL
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        // 设置排序字段
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    public DataRow closeDoc(Params params) {
        // Closing accepts headers at status 1 or 2 and sets them to 3, recording the closing user
        // and the server time; closeDocRow does the per-row work.
        return internalCloseDoc(params);
    }

    public DataRow confirm(Params params) {
        // Confirming moves a header from status 1 to 2 and stamps audit_by and audit_date;
        // confirmRow does the per-row work.
        return internalConfirm(params);
    }

    /**
     * 过账操作。
     *
     * @param params 传入的参数。
     */
    public DataRow submit(Params params) {
        // Posting moves a header from status 0 to 1 and needs at least one eam_mn_md_dt line;
        // submitRow does the per-row work.
        return internalSubmit(params);
    }

    /**
     * 取消过账操作。
     *
     * @param params 传入的参数。
     */
    public DataRow unSubmit(Params params) {
        // Un-posting steps a header back by one status and stores the reason passed in params
        // under the key reason; unSubmitRow does the per-row work.
        return internalUnSubmit(params);
    }

    /**
     * 保存前的回调方法
     *
     * @param event 参数。
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        // Only eam_mn_md_dt rows set this flag, so the warehouse check below never runs for
        // eam_mn_id_dt rows.
        boolean isSonDt = event.getModel() == getModel("eam_mn_md_dt");

        // 主档插入前，生成单号
        if (event.getModel() == this && isInsert) {
            // Any eam_mn_code the client sent is replaced by the code that bsService.createCode
            // builds from the row's org_code and the rule code EAM_MN_CODE.
            DataRow params = new DataRowImpl();
            params.setString("org_code", row.getString("org_code"));
            params.setString("dn_rule_code", "EAM_MN_CODE");
            event.getCurrentRow().setString("eam_mn_code", bsService.createCode(params));
        }

        // Updates and deletes, of the header or its children, re-read the header from the
        // database, and its stored status must be 0. Children deleted with their header are
        // skipped, as the header row is already gone by then.
        boolean isTrue = (isUpdate || isDelete) && (event.getModel() == this || !"delete".equals(event.getParentRow().getString("_update_type_")));
        // For header rows the || in isTrue short-circuits, so getParentRow is only read for child
        // rows, which are the only ones that have a parent.
        if (isTrue) {
            DataRow params = DataRowImpl.create();
            // The lookup uses the old_ key values, so a row whose org_code or eam_mn_code is being
            // changed still finds the header as it is stored. Child rows carry the same two key
            // columns as their header.
            params.setObject("org_code", row.getObject("old_org_code"));
            params.setObject("eam_mn_code", row.getObject("old_eam_mn_code"));
            DataRow dataRow = checkHelper.checkData("eam_mn_hd", params, 1L);
            // The status is checked against the database copy, not the client's, so a document
            // that has been posted since the client loaded it can no longer be edited or deleted.
            checkHelper.checkStat(dataRow, "eam_mn_code", "eam_mn_stat", 0);
        }
        // Only inserted lines are checked here; an edited line that changes either warehouse is
        // not checked again on update.
        if (isSonDt && isInsert) {
            // 判断来源仓库与目标仓库不能相同。
            checkStoreCode(row);
        }
    }

    /**
     * 导入保存前的回调方法
     *
     * @param event 参数。
     */
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // The generic import checks run first for every row; everything after them applies only to
        // eam_mn_md_dt rows.
        this.checkVirtualImportRow(event);
        if (event.getModel() == getModel("eam_mn_md_dt")) {
            DataRow row = event.getCurrentRow();
            DataRow parentRow = event.getParentRow();

            String eamModelCode = checkHelper.checkDataRowAndGetValue(row, "eam_model_code",
                    3L, String.class);
            String srcStoreCode = checkHelper.checkDataRowAndGetValue(row, "src_store_code",
                    3L, String.class);
            String toStoreCode = checkHelper.checkDataRowAndGetValue(row, "to_store_code",
                    3L, String.class);
            // The audit quantity is used at the end of this block. For example, a line imported
            // with audit_qty 5 gets audit_cmp_qty 0 and audit_uncmp_qty 5. The zero audit_cmp_qty
            // also means unSubmitRow does not refuse the document because of this line.
            Integer auditQty = checkHelper.checkDataRowAndGetValue(row, "audit_qty",
                    3L, Integer.class);
            DataRow mdParams = DataRowImpl.create();
            mdParams.setString("org_code", row.getString("org_code"));
            // The parent header's eam_model_src chooses the table searched: 2 uses bs_mtool_md, 3
            // uses bs_spare_md, and any other value uses bs_dev_md. The name and type found go
            // into the matching mmd_, smd_ or dmd_ columns, the same ones the eam_mn_md_dt query
            // returns.
            int eamModelSrc = parentRow.getInt("eam_model_src");
            if (eamModelSrc == 2) {
                mdParams.setString("mmd_code", eamModelCode);
                DataRow dataRow = checkHelper.checkData("bs_mtool_md", mdParams, 9L);
                row.setObject("mmd_name", dataRow.getObject("mmd_name"));
                row.setObject("mmd_type", dataRow.getObject("mmd_type"));
            } else if (eamModelSrc == 3) {
                mdParams.setString("smd_code", eamModelCode);
                DataRow dataRow = checkHelper.checkData("bs_spare_md", mdParams, 9L);
                row.setObject("smd_name", dataRow.getObject("smd_name"));
                row.setObject("smd_type", dataRow.getObject("smd_type"));
            } else {
                mdParams.setString("dmd_code", eamModelCode);
                DataRow dataRow = checkHelper.checkData("bs_dev_md", mdParams, 521L);
                row.setObject("dmd_name", dataRow.getObject("dmd_name"));
                row.setObject("dmd_type", dataRow.getObject("dmd_type"));
            }
            // One parameter row serves both warehouse lookups. store_code is overwritten between
            // the two calls while org_code stays the same, so both warehouses are searched within
            // the line's organization.
            DataRow comParams = DataRowImpl.create();
            comParams.setString("org_code", row.getString("org_code"));
            comParams.setString("store_code", srcStoreCode);
            DataRow srcRow = checkHelper.checkData("bs_store", comParams, 328713L);
            row.setObject("src_store_name", srcRow.getString("store_name"));
            comParams.setString("store_code", toStoreCode);
            DataRow toRow = checkHelper.checkData("bs_store", comParams, 328713L);
            row.setObject("to_store_name", toRow.getString("store_name"));
            // 判断来源仓库与目标仓库不能相同。
            checkStoreCode(row);
            // 实审合格数量=0
            row.setObject("audit_cmp_qty", BigDecimal.ZERO);
            // 实审不合格数量=审核数量
            row.setObject("audit_uncmp_qty", auditQty);
        }
        // Every imported row is marked as applied, including header and eam_mn_id_dt rows that
        // only passed the generic checks.
        event.setApplied(true);
    }

    /**
     * 判断来源仓库与目标仓库不能相同。
     *
     * @param row 参数。
     */
    private void checkStoreCode(DataRow row) {
        // Objects.equals treats two null codes as equal, so a line with neither warehouse set is
        // rejected too. The codes are compared exactly, with no trimming or case folding.
        boolean flag = Objects.equals(row.getString("src_store_code"), row.getString("to_store_code"));
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0193",
                new Object[]{row.getString("src_store_code"), row.getString("to_store_code")}));
    }

    /**
     * 关闭“每一行”的回调方法，由{@link MasterDataModel#internalCloseDoc}进行调用。
     *
     * @param params  参数
     * @param dataRow 当前行
     */
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        // Re-reads the header by the keys in dataRow, so the status check below sees the stored
        // status rather than the caller's copy.
        DataRow dataRowDb = checkHelper.checkData("eam_mn_hd", dataRow, 1L);
        checkHelper.checkStat(dataRowDb, "eam_mn_code", "eam_mn_stat", new int[]{1, 2});
        DataRow updateParams = new DataRowImpl();
        // The closing user and date come from the current request user and the database server's
        // clock, not from values the client sent.
        updateParams.setObject("eam_mn_stat", 3);
        updateParams.setObject("close_user", requestHelper.getUser().getUserCode());
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        // 乐观锁判断
        updateParams.setObject("old_close_user", dataRow.getObject("close_user"));
        // These old_ values come from the caller's dataRow, not from dataRowDb, so they hold what
        // the client last loaded.
        updateParams.setObject("old_eam_mn_stat", dataRow.getObject("eam_mn_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));
        masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        // 执行结果“记录日志”的自定义操作
        String remark = messageHelper.get("common.ui.button.closedoc");
        // The log stores updateParams as its data, so it records the new status, user and date
        // together with the old_ values.
        insertLog(dataRow, updateParams, remark);
    }

    /**
     * 取消过账“每一行”的回调方法，由{@link MasterDataModel#internalUnSubmit}进行调用。
     *
     * @param params  参数
     * @param dataRow 当前行
     */
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        DataRow dataRowDb = checkHelper.checkData("eam_mn_hd", dataRow, 1L);
        checkHelper.checkStat(dataRowDb, "eam_mn_code", "eam_mn_stat", new int[]{1, 2});
        // Un-posting is refused while any eam_mn_md_dt line of this document has a positive
        // audit_cmp_qty. Lines at 0 or null do not count, because null > 0 is not true in SQL.
        String sql = "select 1 from eam_mn_md_dt where audit_cmp_qty  > 0 and org_code = :org_code and eam_mn_code = :eam_mn_code";
        Boolean hasData = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("eam.msg.0192", new Object[]{dataRow.getObject("eam_mn_code")}));
        // 取消过账原因
        String reason = params.getString("reason");
        // At most one branch below runs. dataRowDb is not passed to the update, so it still holds
        // the status read at the start. For example, status 2 goes to 1 and clears audit_by and
        // audit_date, while status 1 goes to 0 and clears post_by and post_date. Unlike the other
        // callbacks, the old_ values here come from dataRowDb and include remark.
        DataRow updateParams = null;
        if (dataRowDb.getInt("eam_mn_stat") == 1) {
            updateParams = new DataRowImpl();
            updateParams.setObject("eam_mn_stat", 0);
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");
            // 乐观锁判断
            updateParams.setObject("old_eam_mn_stat", dataRowDb.getObject("eam_mn_stat"));
            updateParams.setObject("old_post_by", dataRowDb.getObject("post_by"));
            updateParams.setObject("old_remark", dataRowDb.getObject("remark"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_eam_mn_code", dataRowDb.getObject("eam_mn_code"));
            // 执行update操作
            masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        }
        if (dataRowDb.getInt("eam_mn_stat") == 2) {
            updateParams = new DataRowImpl();
            updateParams.setObject("eam_mn_stat", 1);
            updateParams.setNull("audit_by");
            updateParams.setNull("audit_date");
            // 乐观锁判断
            updateParams.setObject("old_eam_mn_stat", dataRowDb.getObject("eam_mn_stat"));
            updateParams.setObject("old_audit_by", dataRowDb.getObject("audit_by"));
            updateParams.setObject("old_remark", dataRowDb.getObject("remark"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_eam_mn_code", dataRowDb.getObject("eam_mn_code"));
            // 执行update操作
            masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        }
        // 执行结果“记录日志”的自定义操作
        String remark = messageHelper.get("common.ui.button.unsubmit");
        // Here the log takes its doc_code from the database copy, and it holds whichever
        // updateParams the branch above built.
        insertLog(dataRowDb, updateParams, remark);
        DataRow insertUnapplyLog = DataRowImpl.create();
        // Each reason gets a new value from the unapplylog_inc sequence and is linked to the
        // header through its global_id. That link is how the bs_unapply_log child query finds it.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * 确认“每一行”的回调方法，由{@link MasterDataModel#internalConfirm}进行调用。
     *
     * @param params  参数
     * @param dataRow 当前行
     */
    protected void confirmRow(DataRow params, DataRow dataRow) {
        DataRow dataRowDb = checkHelper.checkData("eam_mn_hd", dataRow, 1L);
        // The status check admits only 1, so a document has to be posted before it can be
        // confirmed.
        checkHelper.checkStat(dataRowDb, "eam_mn_code", "eam_mn_stat", 1);
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("eam_mn_stat", 2);
        // audit_by and audit_date are the fields that unSubmitRow clears when it steps status 2
        // back to 1.
        updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        // 乐观锁判断
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_eam_mn_stat", dataRow.getObject("eam_mn_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));
        // 执行update操作
        masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        // 执行结果“记录日志”的自定义操作
        String remark = messageHelper.get("common.ui.button.confirm");
        insertLog(dataRow, updateParams, remark);
    }

    /**
     * 过账“每一行”的回调方法，由{@link MasterDataModel#internalSubmit}进行调用。
     *
     * @param params  参数
     * @param dataRow 当前行
     */
    protected void submitRow(DataRow params, DataRow dataRow) {
        DataRow dataRowDb = checkHelper.checkData("eam_mn_hd", dataRow, 1L);
        checkHelper.checkStat(dataRowDb, "eam_mn_code", "eam_mn_stat", 0);
        // 校验单据是否存在明细档
        String sql = "select 1 from eam_mn_md_dt where eam_mn_md_dt.org_code = :org_code and eam_mn_md_dt.eam_mn_code = :eam_mn_code";
        // Only eam_mn_md_dt is queried, so a document whose lines are all in eam_mn_id_dt still
        // fails this check.
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isTrue(flag, messageHelper.get("eam.msg.0191"));
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("eam_mn_stat", 1);
        // post_by and post_date are the fields that unSubmitRow clears when it steps status 1 back
        // to 0.
        updateParams.setObject("post_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        // 乐观锁判断
        updateParams.setObject("old_eam_mn_stat", dataRow.getObject("eam_mn_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));
        // 执行update操作
        masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        // 执行结果“记录日志”的自定义操作
        String remark = messageHelper.get("common.ui.button.submit");
        insertLog(dataRow, updateParams, remark);
    }

    /**
     * Shared by all four status callbacks. It writes a log row of type m whose data is the update
     * just made, whose doc_code is the eam_mn_code read from dataRow, and whose remark is the
     * localized button text passed in.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code",
                CoreUtils.getColumnValue(dataRow, new String[]{"eam_mn_code"}));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }
}
