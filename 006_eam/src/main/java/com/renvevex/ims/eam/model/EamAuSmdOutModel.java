/*
 * Manages outbound audit documents as a header table, eam_au_smd_hd, restricted to audit_type 2,
 * with three sub-models: detail lines, maintenance lines and an unapply log. Row hooks assign the
 * audit code when a header is inserted and reject header edits or deletes unless the stored status
 * is still 0. They also reject duplicate detail lines and recompute enable_eam_qc on detail rows.
 * The workflow methods move audit_stat from 0 to 1 on submit, from 1 to 2 on confirm, back one
 * step on unSubmit, and from 1 or 2 to 3 on close, and each step writes an operation log.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.eam.sparemanage.EamAuSmdService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 出库盘 - PC表头
 */
@DataModel("eam/eamAuSmdOut")
public class EamAuSmdOutModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {
    /**
     * Used only to generate audit_code when a header is inserted.
     */
    @Autowired
    private BsService bsService; // 接口
    /**
     * Reads organisation parameter bsp055; a spare part's smd_type is matched against it to set
     * enable_eam_qc.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService; // 接口
    /**
     * Backs the queryAuSpareDtByAuSmdDt endpoint; no other method here calls it.
     */
    @Autowired
    private EamAuSmdService eamAuSmdService; // 接口

    /**
     * Sets up the whole model once: select SQL, defaults, validation rules, and the three
     * sub-models registered in the order detail, maintenance lines, unapply log.
     */
    public EamAuSmdOutModel() {
        setModelCode("eam_au_smd_hd");

        // 主表查询sql
        setBaseSelectSql("select eam_au_smd_hd.*,\n" +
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
                "where audit_type = 2\n");

        // 设置默认值
        setDefaultValueProvider(values -> {
            // New headers start in status 0, the only status that checkAuditStatIsIng and
            // submitRow accept.
            values.setInt("audit_stat", 0); // 状态，申请
            // Must match the audit_type = 2 filter in the base select, or headers created here
            // would not show up in this model's queries.
            values.setInt("audit_type", 2); // 审核类型，出库
            values.setInt("audit_src_type", 1); // 审核来源类型，手工单据
        });

        // 有效组织
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));

        // 单据号
        setAutoCodeColumns("audit_code");
        // 条件更新
        setUpdateWhereColumns("audit_stat");

        // 子表1 出库盘 - PC表体
        SubDataModel dtModel = new SubDataModel("eam_au_smd_dt");
        // 子表查询sql
        dtModel.setBaseSelectSql("select eam_au_smd_dt.*,\n" +
                "ims_org.org_name,\n" +
                "bs_store.store_name,\n" +
                "bs_spare_md.smd_name,\n" +
                "bs_spare_md.smd_type,\n" +
                "eam_au_smd_dt.qty - eam_au_smd_dt.cmp_qty AS no_cmp_qty,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from eam_au_smd_dt\n" +
                "left join ims_org on eam_au_smd_dt.org_code = ims_org.org_code\n" +
                "left join bs_spare_md on eam_au_smd_dt.smd_code=bs_spare_md.smd_code and eam_au_smd_dt.org_code=bs_spare_md.org_code\n" +
                "left join bs_store on eam_au_smd_dt.store_code=bs_store.store_code and eam_au_smd_dt.org_code=bs_store.org_code\n" +
                "left join vi_created_name on eam_au_smd_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on eam_au_smd_dt.updated_by=vi_updated_name.user_code\n" +
                "where eam_au_smd_dt.org_code = :org_code and eam_au_smd_dt.audit_code = :audit_code\n");

        // 设置默认值
        dtModel.setDefaultValueProvider(values -> {
            // afterUpdateRow sets this flag on the row again after each detail insert, from the
            // bsp055 parameter.
            values.setString("enable_eam_qc", "n"); // 可工器质检
            values.setInt("smqc_stat", 1); // 工器质检状态，不需要
            values.setString("enable_eam_rcv", "n"); // 可工器领用
            values.setInt("eam_rcv_stat", 0); // 工器领用状态，待领
            values.setString("enable_eam_rtn", "n"); // 可工器归还
            // closeDocRow counts eam_rtn_stat 0 and 1 as not yet returned, so a new line starts in
            // a state that can block closing.
            values.setInt("eam_rtn_stat", 0); // 工器归还状态，待还
        });

        // 库房
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
                CoreUtils.bitOr(66569L), "store_name"));
        // 出库数量
        dtModel.addVerificationRule(new UpdateNumberVerificationRule("qty", 98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

        // 备品代码
        dtModel.addVerificationRule(new UpdateRelationVerificationRule("smd_code", "bs_spare_md",
                CoreUtils.bitOr(9L), "smd_name", "smd_mg_type", "smd_type"));

        // 序号
        dtModel.setAutoIncColumnCode("seq");
        // Detail seq numbering starts from 1.
        dtModel.setAutoIncBaseNum(1);

        // afterUpdateRow later looks this sub-model up by name, getModel("eam_au_smd_dt"), to
        // recognise detail events.
        add(dtModel);

        // 子表2 出库盘 - PC保养单
        SubDataModel spareDtModel = new SubDataModel("eam_au_spare_dt");
        // No SQL or rules are set here; unSubmitRow refuses to step back while this table has rows
        // for the document.
        add(spareDtModel);

        // 子表3 未审批日志
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        // 子表查询sql
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n"+
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n"+
                "where bs_unapply_log.unapply_global_id = :global_id");

        // 序号降序排列
        unapplyLogModel.setOrderBy("unapplylog_inc desc");

        // Log rows link to the header by global_id, not by org_code and audit_code, and are listed
        // with the highest unapplylog_inc first.
        add(unapplyLogModel);
    }

    /**
     * Entry point for the close operation; hands straight to the inherited internalCloseDoc.
     */
    public DataRow closeDoc(Params params) {
        return internalCloseDoc(params);
    }

    /**
     * Entry point for the confirm operation; hands straight to the inherited internalConfirm.
     */
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    /**
     * Entry point for the submit operation; hands straight to the inherited internalSubmit.
     */
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    /**
     * Entry point for the unsubmit operation; hands straight to the inherited internalUnSubmit.
     */
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * Runs before each row write; only header events are handled, and rows from the sub-models
     * pass through unchanged.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        // Plain string comparison, so at most one flag is true; any other update type leaves all
        // three false and does nothing.
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        // Identity comparison: the event's model is this object only for header rows.
        boolean isParent = event.getModel() == this;
        if (isParent) {
            if (isInsert) { // 主表新增
                // 盘点代码
                DataRow params = new DataRowImpl();
                // The code comes from rule EAM_AUDIT_CODE for the row's org_code and overwrites
                // any audit_code the client sent.
                params.setString("dn_rule_code", "EAM_AUDIT_CODE");
                params.setString("org_code", row.getString("org_code"));
                row.setString("audit_code", bsService.createCode(params));
            }
            // Updates and deletes both reload the stored header and fail unless its audit_stat is
            // still 0.
            if (isUpdate) {
                checkAuditStatIsIng(event);
            }
            if (isDelete) {
                checkAuditStatIsIng(event);
            }
        }
    }

    /**
     * Runs after each row write. For the header it rejects duplicate detail lines; for detail rows
     * it sets enable_eam_qc from the spare part's smd_type.
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isParent = event.getModel() == this;

        // Looked up by name because the detail sub-model exists only as a local variable in the
        // constructor.
        boolean isDt = event.getModel() == this.getModel("eam_au_smd_dt");
        if (isParent) {
            // The check queries the stored detail table for the whole document. For example, two
            // lines with smd_code A in store S1 fail, while A in S1 and A in S2 pass.
            if (isInsert) {
                // 出库盘 - PC表体备品代码与仓库组建不允许重复
                checkDtSpareAndStoreHaveRepeat(row);
            }
            if (isUpdate) {
                // 出库盘 - PC表体备品代码与仓库组建不允许重复
                checkDtSpareAndStoreHaveRepeat(row);
            }
        }
        if (isDt) {
            if (isInsert) {
                // 判断备品是否启用工器质检
                DataRow checkParams = DataRowImpl.create();
                checkParams.setLong("check_type", 9L);
                checkParams.setString("model_code", "bs_spare_md");
                checkParams.setString("org_code", row.getString("org_code"));
                checkParams.setString("smd_code", row.getString("smd_code"));
                // Loads the spare part master row for this org_code and smd_code; only its
                // smd_type is used below.
                DataRow smdRow = checkHelper.checkData(checkParams);
                boolean contains = bsOrgPrmService.contain(row.getString("org_code"), "bsp055", smdRow.getInt("smd_type"));
                // If contain reports the line's smd_type as listed in bsp055 for the organisation,
                // the flag becomes y; otherwise it becomes n.
                if (contains) {
                    row.setString("enable_eam_qc", "y");
                } else {
                    row.setString("enable_eam_qc", "n");
                }
            }
            // On update the lookup runs only when smd_code is present and not empty in the row,
            // and it uses old_org_code as the organisation.
            if (isUpdate && row.existsAndNotEmpty("smd_code")) {
                // 判断备品是否启用工器质检
                DataRow checkParams = DataRowImpl.create();
                checkParams.setLong("check_type", 9L);
                checkParams.setString("model_code", "bs_spare_md");
                checkParams.setString("org_code", row.getString("old_org_code"));
                checkParams.setString("smd_code", row.getString("smd_code"));
                DataRow smdRow = checkHelper.checkData(checkParams);
                // Here the bsp055 list is compared as strings, so smd_type is turned into text
                // first; smd_type 2 matches the entry "2".
                boolean contains = bsOrgPrmService.getList(row.getString("old_org_code"),"bsp055",false)
                        .contains(String.valueOf(smdRow.getInt("smd_type")));
                if (contains) {
                    row.setString("enable_eam_qc", "y");
                } else {
                    row.setString("enable_eam_qc", "n");
                }
            }
        }
    }

    /**
     * Checks and fills each imported row before it is applied; detail rows also take receive,
     * return and quality-check flags from the spare part master.
     */
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // 基本校验
        checkVirtualImportRow(event);
        if (event.getModel() == getModel("eam_au_smd_dt")) {
            DataRow row = event.getCurrentRow();
            // 备品代码
            checkHelper.checkDataRow(row, "smd_code", 3L);
            // 库房
            checkHelper.checkDataRow(row, "store_code", 3L);
            // The store is checked a second time, with a different option value.
            checkHelper.checkData("bs_store", row, 332809L);

            DataRow checkParams = DataRowImpl.create();
            checkParams.setLong("check_type", 9L);
            checkParams.setString("model_code", "bs_spare_md");
            checkParams.setString("org_code", row.getString("org_code"));
            checkParams.setString("smd_code", row.getString("smd_code"));
            DataRow smdRow = checkHelper.checkData(checkParams);
            // 启用工器领用=备品工器领用
            String isSpareRcvtn = smdRow.getString("is_spare_rcvtn");
            // is_spare_rcvtn is copied to both enable_eam_rcv and enable_eam_rtn, so an imported
            // line has receive and return either both on or both off.
            row.setString("enable_eam_rcv", isSpareRcvtn);
            row.setString("enable_eam_rtn", isSpareRcvtn);
            // 判断备品类型是否启用工器质检
            int smdType = smdRow.getInt("smd_type");
            boolean contains = bsOrgPrmService.getList(row.getString("org_code"),"bsp055",false).contains(String.valueOf(smdType));
            // Unlike afterUpdateRow, import only ever sets y here; a non-match leaves the current
            // value in place.
            if (contains) {
                row.setString("enable_eam_qc", "y");
            }
            // Seeds the computed qty minus cmp_qty column as if nothing were completed yet; qty 5
            // gives no_cmp_qty 5.
            row.setObject("no_cmp_qty",row.getObject("qty"));
        }
        // 标记导入行已处理
        event.setApplied(true);
    }

    /**
     * 出库盘 - PC表体备品代码与仓库组建不允许重复
     */
    private void checkDtSpareAndStoreHaveRepeat(DataRow row) {
        // The keys take the new value, or the old one when the new one is absent, so header
        // updates that do not resend the keys are still checked.
        DataRow params = DataRowImpl.create();
        params.setObject("org_code", DataRowUtils.getObjectOrOld(row, "org_code"));
        params.setObject("audit_code", DataRowUtils.getObjectOrOld(row, "audit_code"));
        // Groups the document's lines by smd_code and store_code; every group with more than one
        // row is a duplicate, and only the first one returned is reported.
        String sql = "select smd_code,store_code from eam_au_smd_dt where org_code = :org_code and audit_code = :audit_code group by smd_code,store_code having count(*) > 1";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        if (!dataTable.isEmpty()) {
            throw new BusinessException(checkHelper.getColumnExistsMsg(dataTable.get(0), "smd_code", "store_code"));
        }
    }

    /**
     * 检查审核单状态, 申请状态才能修改
     */
    private void checkAuditStatIsIng(UpdateRowEventObject event) {
        // Old key values are used so the stored header is found even when this update changes
        // org_code or audit_code.
        DataRow row = event.getCurrentRow();
        DataRow params = DataRowImpl.create().setObject("org_code", row.getObject("old_org_code"))
                .setObject("audit_code", row.getObject("old_audit_code"));
        // The status test uses this freshly loaded row, not the values the client sent.
        DataRow updateRow = checkHelper.checkData("eam_au_smd_hd", params, 1L);
        // 判断主表状态
        checkHelper.checkStat(updateRow, "audit_code", "audit_stat", 0);
    }

    /**
     * Moves a header from 0 to 1 once it is confirmed to exist, be in status 0 and have at least
     * one detail line; records the submitter and the server time.
     */
    protected void submitRow(DataRow params, DataRow dataRow) {
        checkHelper.checkStat(checkHelper.checkData("eam_au_smd_hd", dataRow, 1L), "audit_code", "audit_stat", 0);

        // 出库盘必须有表体，不然不能提交
        String sql = "select 1 from eam_au_smd_dt where org_code=:org_code and audit_code=:audit_code";
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isTrue(flag, messageHelper.get("eam.msg.0032"));
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 1); // 待审核
        updateParams.setObject("post_by", requestHelper.getUser().getUserCode()); // 当前操作员
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime()); // 提交时间

        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat")); // 来显式地更新乐观锁的旧值
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        // old_org_code and old_audit_code identify the header row to write; the other old_ values
        // come from the row as passed in.
        masterDaoHelper.updateTable("eam_au_smd_hd", updateParams);
        // updateParams becomes log_data, so the log holds exactly the new status, submitter and
        // time.
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
    }

    /**
     * Steps a header back one status and refuses while maintenance lines exist. From 1 it goes to
     * 0 and clears the submitter and submit time. From 2 it goes to 1 and clears the auditor and
     * audit time. It then logs the step and stores the reason in bs_unapply_log.
     */
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        DataRow dataRowDb = checkHelper.checkData("eam_au_smd_hd", dataRow, 1L);
        // 待审核、已审核才能返回
        checkHelper.checkStat(dataRowDb, "audit_code", "audit_stat", 1, 2);
        // The request's reason is written unchanged as unapply_info below.
        String reason = params.getString("reason");

        // 出库保养单存在的话，不允许返回
        String sql = "select 1 from eam_au_spare_dt where org_code=:org_code and audit_code=:audit_code";
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0162", dataRow.getString("audit_code")));

        // Both branches test the status read once from dataRowDb before any write, so at most one
        // runs; a header at 2 goes to 1, not on to 0.
        DataRow updateParams = null;
        // 待审核 - 可返回申请
        if (dataRowDb.getInt("audit_stat") == 1) {
            updateParams = new DataRowImpl();
            updateParams.setObject("audit_stat", 0); // 申请
            updateParams.setNull("post_by"); // 提交人清空
            updateParams.setNull("post_date"); // 提交时间清空

            updateParams.setObject("old_audit_stat", dataRowDb.getObject("audit_stat")); // 来显式地更新乐观锁的旧值
            updateParams.setObject("old_post_by", dataRowDb.getObject("post_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_audit_code", dataRowDb.getObject("audit_code"));
            masterDaoHelper.updateTable("eam_au_smd_hd", updateParams);

        }
        // 已审核 - 审核返回待审核
        if (dataRowDb.getInt("audit_stat") == 2) {
            updateParams = new DataRowImpl();
            updateParams.setObject("audit_stat", 1); // 待审核
            updateParams.setNull("audit_by"); // 审核人清空
            updateParams.setNull("audit_date"); // 审核时间清空

            updateParams.setObject("old_audit_stat", dataRowDb.getObject("audit_stat")); // 来显式地更新乐观锁的旧值
            updateParams.setObject("old_audit_by", dataRowDb.getObject("audit_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_audit_code", dataRowDb.getObject("audit_code"));
            masterDaoHelper.updateTable("eam_au_smd_hd", updateParams);
        }
        // Logged against the stored header, with the updateParams of whichever branch ran.
        insertLog(dataRowDb, updateParams, messageHelper.get("common.ui.button.unsubmit"));

        // 未审批日志记录
        DataRow insertUnapplyLog = DataRowImpl.create();
        // The key comes from the unapplylog_inc sequence, the same column the log sub-model sorts
        // by.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc")); // 日志序号
        // Uses the header's global_id, which matches the :global_id filter of the log sub-model.
        insertUnapplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id")); // 盘点单全局id
        insertUnapplyLog.setObject("unapply_info", reason); // 异动意见
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * Approves a submitted header. The stored status must be 1; it becomes 2, with the current
     * user as auditor and the server time as audit date.
     */
    protected void confirmRow(DataRow params, DataRow dataRow) {
        checkHelper.checkStat(checkHelper.checkData("eam_au_smd_hd", dataRow, 1L), "audit_code", "audit_stat", 1);
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("audit_stat", 2); // 已审核
        updateParams.setObject("audit_by", requestHelper.getUser().getUserCode()); // 当前操作员
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime()); // 审核时间

        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat")); // 来显式地更新乐观锁的旧值
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("eam_au_smd_hd", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
    }

    /**
     * Closes a header in status 1 or 2 by setting status 3, unless a detail line still has tools
     * out.
     */
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        // 待审核、已审核才能关闭
        checkHelper.checkStat(checkHelper.checkData("eam_au_smd_hd", dataRow, 1L), "audit_code", "audit_stat", 1, 2);

        // 关闭单据判断领用与归还
        String sql = "select a.org_code,a.audit_code,a.smd_code,a.eam_rtn_stat \n" +
                "from eam_au_smd_dt a \n" +
                "left join bs_spare_md b on a.org_code = b.org_code and a.smd_code = b.smd_code \n" +
                "where a.org_code=:org_code and a.audit_code=:audit_code \n" +
                "and b.smd_mg_type=1 \n" +
                "and a.cmp_qty>0 \n" +
                "and a.enable_eam_rtn='y' \n" +
                "and a.eam_rtn_stat in (0,1)";
        // A line blocks closing when its spare part has smd_mg_type 1, cmp_qty is above 0, returns
        // are enabled and eam_rtn_stat is 0 or 1. Thus cmp_qty 2 with eam_rtn_stat 1 blocks, and
        // cmp_qty 0 never does.
        DataTable dtTable = masterDaoHelper.select(sql, dataRow);
        // 存在未归还的工器时不能关闭单据
        if (dtTable.isNotEmpty()) {
            // Only the first blocking line is reported, with eam_rtn_stat turned into its display
            // name by columnMapHelper.
            String eamRtnStatStr = columnMapHelper.getColumnValueName("eam_rtn_stat", dtTable.get(0).getInt("eam_rtn_stat"));
            String msg = messageHelper.getAsFormat("eam.msg.0460", dataRow.getString("audit_code"), dtTable.get(0).getString("smd_code"), eamRtnStatStr);
            throw new BusinessException(msg);
        }

        DataRow updateParams = new DataRowImpl();
        // Submitter and auditor fields are left as they are, so a closed document keeps them.
        updateParams.setObject("audit_stat", 3); // 关闭
        updateParams.setObject("old_audit_stat", dataRow.getObject("audit_stat")); // 来显式地更新乐观锁的旧值
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_audit_code", dataRow.getObject("audit_code"));
        masterDaoHelper.updateTable("eam_au_smd_hd", updateParams);

        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.closedoc"));
    }

    /**
     * Writes one operation log of type m per workflow step, holding the field changes as log_data,
     * the document's audit_code as doc_code and the button caption as remark.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        // 插入操作日志，要指定操作数据的row
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "audit_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 申领发放保养单参照
     * param 盘点单号
     */
    @ResponseBody
    @PostMapping("/queryAuSpareDtByAuSmdDt")
    public DataRow queryAuSpareDtByAuSmdDt(@RequestBody Params params) {
        // POST endpoint that passes the request params to eamAuSmdService and returns its row
        // unchanged.
        return eamAuSmdService.queryAuSpareDtByAuSmdDt(params);
    }
}
