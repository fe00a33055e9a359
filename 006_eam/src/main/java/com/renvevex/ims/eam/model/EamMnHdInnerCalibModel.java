/*
 * Maintains type-7 equipment maintenance documents: header rows in eam_mn_hd, with two detail
 * tables (eam_mn_md_dt and eam_mn_id_dt), header and per-detail attachments, and a log of
 * withdrawals. The constructor builds the whole model tree once: the select SQL, new-row defaults,
 * relation and number rules, and the child sub-models. The header status eam_mn_stat follows fixed
 * steps: submit moves 0 to 1, confirm moves 1 to 2, unsubmit steps 2 back to 1 or 1 back to 0, and
 * close moves 1 or 2 to 3. Each step writes an ims log entry. Two HTTP endpoints query calibration
 * completion and save it in batches through EamInnerCalibService.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.eam.billmanage.EamInnerCalibService;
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
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;
import java.util.Date;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The model is registered under "eam/eamMnHdInnerCalib" with attachment support on. The four
 * operation interfaces are met by the one-line delegators below, and the overridden row hooks hold
 * the checks and status updates for each document.
 */
@DataModel(value = "eam/eamMnHdInnerCalib", supportAtt = true)
public class EamMnHdInnerCalibModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {

    /**
     * Used only in beforeUpdateRow, to create the document code for a new header.
     */
    @Autowired
    private BsService bsService;

    /**
     * Carries the calibration-completion queries and saves that the two HTTP endpoints below rely
     * on.
     */
    @Autowired
    private EamInnerCalibService eamInnerCalibService;

    public EamMnHdInnerCalibModel() {

        // The header query left-joins the org, department, supplier and four aliases of ims_user
        // (poster, auditor, closer and cmpadj user), so any of those name columns is null while
        // its code is unset. The fixed eam_mn_type = 7 filter limits this model to type 7 rows.
        setModelCode("eam_mn_hd");
        //基础查询用的sql
        setBaseSelectSql("select eam_mn_hd.*, \n" +
                "ims_org.org_name, \n" +
                "ims_dept.dept_name, \n" +
                "ims_user.user_name as post_name, \n" +
                "ims_user2.user_name as audit_name, \n" +
                "ims_user3.user_name as close_by_name, \n" +
                "ims_user4.user_name as cmpadj_name, \n" +
                "bs_sup.sup_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                "from eam_mn_hd \n" +
                "left join ims_org on eam_mn_hd.org_code = ims_org.org_code \n" +
                "left join vi_created_name on eam_mn_hd.created_by = vi_created_name.user_code \n" +
                "left join vi_updated_name on eam_mn_hd.updated_by = vi_updated_name.user_code \n" +
                "left join ims_dept on ims_dept.org_code = eam_mn_hd.org_code and ims_dept.dept_code = eam_mn_hd.dept_code \n" +
                "left join ims_user on ims_user.user_code = eam_mn_hd.post_by \n" +
                "left join ims_user ims_user2 on ims_user2.user_code = eam_mn_hd.audit_by \n" +
                "left join ims_user ims_user3 on ims_user3.user_code = eam_mn_hd.close_user \n" +
                "left join ims_user ims_user4 on ims_user4.user_code = eam_mn_hd.cmpadj_user \n" +
                "left join bs_sup on bs_sup.sup_code=eam_mn_hd.sup_code \n" +
                "where eam_mn_hd.eam_mn_type = 7\n");
        // eam_mn_type 7 matches the base query filter, so a new row stays visible after saving.
        // eam_mn_stat 0 is the only status that submit and header edits accept. eam_model_src 2
        // makes the import hook look up models in bs_mtool_md unless the header changes it.
        setDefaultValueProvider(row -> {
            row.setInt("eam_mn_type", 7);
            row.setInt("eam_mn_stat", 0);
            row.setInt("eam_model_src", 2);
            row.setInt("eam_mn_src_type", 1);
            row.setString("is_cmprp", "n");
            row.setString("is_cmpadj", "n");
        });

        // Org, department and supplier codes must exist in their reference tables; the flag value
        // from CoreUtils.bitOr is passed on as given.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));

        // eam_mn_code is marked as an auto-code column, and beforeUpdateRow also fills it on
        // insert from the "EAM_MN_CODE" rule.
        setAutoCodeColumns(new String[]{"eam_mn_code"});
        //修改时带上状态条件，保证只有在正确状态下才可以修改
        setUpdateWhereColumns(new String[]{"eam_mn_stat"});

        //子表：where 条件中的 :org_code 和 :eam_mn_code 取自主表行
        SubDataModel dtModel = new SubDataModel("eam_mn_md_dt");
        // md_name and md_type take the first non-null match in order spare model, device model,
        // then bs_mtool_md, all within the row's org. For example, a code found in both
        // bs_spare_md and bs_dev_md shows the spare name and type. The separate smd_, dmd_ and
        // mmd_ columns are still returned for each table.
        dtModel.setBaseSelectSql("select eam_mn_md_dt.*, \n" +
                "ims_org.org_name, \n" +

                "case when bs_spare_md.smd_name is not null then bs_spare_md.smd_name " +
                "when bs_dev_md.dmd_name is not null then bs_dev_md.dmd_name " +
                "else bs_mtool_md.mmd_name end md_name,\n" +

                "case when bs_spare_md.smd_type is not null then bs_spare_md.smd_type " +
                "when bs_dev_md.dmd_type is not null then bs_dev_md.dmd_type " +
                "else bs_mtool_md.mmd_type end md_type,\n" +

                "bs_spare_md.smd_name, \n" +
                "bs_spare_md.smd_type, \n" +
                "bs_dev_md.dmd_name, \n" +
                "bs_dev_md.dmd_type, \n" +
                "bs_mtool_md.mmd_name, \n" +
                "bs_mtool_md.mmd_type, \n" +
                "bs_store.store_name as src_store_name, \n" +
                "bs_store1.store_name as to_store_name, \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name \n" +
                "from eam_mn_md_dt  \n" +
                "left join ims_org on eam_mn_md_dt.org_code = ims_org.org_code  \n" +
                "left join vi_created_name on eam_mn_md_dt.created_by=vi_created_name.user_code  \n" +
                "left join vi_updated_name on eam_mn_md_dt.updated_by=vi_updated_name.user_code  \n" +
                "left join bs_spare_md on eam_mn_md_dt.eam_model_code = bs_spare_md.smd_code and eam_mn_md_dt.org_code = bs_spare_md.org_code  \n" +
                "left join bs_dev_md on eam_mn_md_dt.eam_model_code = bs_dev_md.dmd_code and eam_mn_md_dt.org_code = bs_dev_md.org_code \n" +
                "left join bs_mtool_md on eam_mn_md_dt.eam_model_code = bs_mtool_md.mmd_code and eam_mn_md_dt.org_code = bs_mtool_md.org_code \n" +
                "left join bs_store on eam_mn_md_dt.src_store_code = bs_store.store_code  \n" +
                "left join bs_store bs_store1 on eam_mn_md_dt.to_store_code = bs_store1.store_code  \n" +
                "where eam_mn_md_dt.org_code = :org_code and eam_mn_md_dt.eam_mn_code = :eam_mn_code ");
        // audit_qty must lie between zero and DbConstants.INT_MAX_VALUE; the flag is passed
        // through as given.
        dtModel.addVerificationRule(new UpdateNumberVerificationRule("audit_qty", 98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
        // seq is numbered automatically within the detail set, starting from base 1.
        dtModel.setAutoIncColumnCode("seq");
        dtModel.setAutoIncBaseNum(1);
        add(dtModel);

        // The second detail table joins the same three model tables but exposes only the merged
        // md_name, with no md_type and no per-table columns.
        SubDataModel idDtModel = new SubDataModel("eam_mn_id_dt");
        idDtModel.setBaseSelectSql("select  \n" +
                "eam_mn_id_dt.*,  \n" +
                "ims_org.org_name,  \n" +

                "case when bs_spare_md.smd_name is not null then bs_spare_md.smd_name " +
                "when bs_dev_md.dmd_name is not null then bs_dev_md.dmd_name " +
                "else bs_mtool_md.mmd_name end md_name, \n" +

                "bs_store.store_name as src_store_name,  \n" +
                "bs_store1.store_name as to_store_name,  \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name  \n" +
                "from eam_mn_id_dt  \n" +
                " left join ims_org on eam_mn_id_dt.org_code = ims_org.org_code   \n" +
                "left join vi_created_name on eam_mn_id_dt.created_by=vi_created_name.user_code  \n" +
                "left join vi_updated_name on eam_mn_id_dt.updated_by=vi_updated_name.user_code   \n" +
                "left join bs_spare_md on eam_mn_id_dt.eam_model_code = bs_spare_md.smd_code and eam_mn_id_dt.org_code = bs_spare_md.org_code   \n" +
                "left join bs_dev_md on eam_mn_id_dt.eam_model_code = bs_dev_md.dmd_code and eam_mn_id_dt.org_code = bs_dev_md.org_code \n" +
                "left join bs_mtool_md on eam_mn_id_dt.eam_model_code = bs_mtool_md.mmd_code and eam_mn_id_dt.org_code = bs_mtool_md.org_code   \n" +
                "left join bs_store on eam_mn_id_dt.src_store_code = bs_store.store_code   \n" +
                "left join bs_store bs_store1 on eam_mn_id_dt.to_store_code = bs_store1.store_code   \n" +
                "where eam_mn_id_dt.org_code = :org_code and eam_mn_id_dt.eam_mn_code = :eam_mn_code");
        add(idDtModel);

        // Attachments of the header document itself.
        add(new ImsAttsDataModel());

        // Attachments of each detail line live in ims_atts. Because this sub-model is added under
        // the detail model, :global_id binds to the detail row, not the header.
        SubDataModel dtAttsModel = new SubDataModel("dt_atts");
        dtAttsModel.setTableName("ims_atts");
        dtAttsModel.setBaseSelectSql("select ims_atts.*, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from ims_atts\n" +
                "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
                "where ims_atts.att_ref_id=:global_id");
        dtModel.add(dtAttsModel);

        // Withdrawal reasons that unSubmitRow writes against the header global_id, listed newest
        // first by unapplylog_inc.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    /**
     * All four operations hand straight to the inherited internal methods.
     */
    @Override
    public DataRow submit(Params params) {
        return internalSubmit(params);
    }

    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    @Override
    public DataRow confirm(Params params) {
        return internalConfirm(params);
    }

    @Override
    public DataRow closeDoc(Params params) {
        return internalCloseDoc(params);
    }

    //新增时生成单号，主表修改/删除时校验状态
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Only header rows get a code on insert and a status check on update or delete; detail
        // rows pass through this hook unchecked.
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        boolean isParent = event.getModel() == this;
        //新增
        if(event.getModel() == this && isInsert) {
            //获取orgCode
            String orgCode=DataRowUtils.getStringOrOld(row, "org_code");
            //生成单号用的参数
            DataRow params=DataRowImpl.create();
            //new row的orgCode
            params.setString("org_code",orgCode);
            //dn_rule_Code
            params.setString("dn_rule_code","EAM_MN_CODE");
            // The code is made from the "EAM_MN_CODE" rule and the row's org_code. getStringOrOld
            // falls back to the old value when no new one is set.
            event.getCurrentRow().setString("eam_mn_code",this.bsService.createCode(params));
        }
        //主表修改删除，校验主表的状态
        boolean parentUpdateDelFlag = isParent && (isUpdate || isDelete);
        // Editing or deleting a header is allowed only while eam_mn_stat is 0.
        if(parentUpdateDelFlag) {
            checkEamMnStatIsIng(event);
        }

    }

    /**
     * Looks up the stored header by old_org_code and old_eam_mn_code, so the check finds the row
     * even when the edit changes its key columns. It then requires status 0.
     */
    private void checkEamMnStatIsIng(UpdateRowEventObject event) {
        DataRow row;
        row = event.getCurrentRow();
        DataRow params=DataRowImpl.create().setObject("org_code",row.getObject("old_org_code")).
                setObject("eam_mn_code",row.getObject("old_eam_mn_code"));
        DataRow dataRow = checkHelper.checkData( "eam_mn_hd", params, 1L);
        checkHelper.checkStat(dataRow, "eam_mn_code", "eam_mn_stat", 0);
    }

    /**
     * Every imported row first goes through checkVirtualImportRow. Detail rows of eam_mn_md_dt are
     * then checked and filled in, and every row, of any model, ends up marked as applied.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        checkVirtualImportRow(event);
        if(event.getModel() == getModel("eam_mn_md_dt")) {
            DataRow row = event.getCurrentRow();
            DataRow parentRow = event.getParentRow();
            // Both values are checked and typed by checkHelper before use. auditQty becomes the
            // starting open quantity below.
            String eamModelCode = checkHelper.checkDataRowAndGetValue(row, "eam_model_code", 1 | 2, String.class);
            long auditQty = checkHelper.checkDataRowAndGetValue(row, "audit_qty", 1 | 2, Long.class);
            DataRow mdParams = DataRowImpl.create();
            mdParams.setString("org_code",row.getString("org_code"));
            // The header's eam_model_src picks the model table: 2 uses bs_mtool_md, 3 uses
            // bs_spare_md, and any other value uses bs_dev_md. Each branch copies that table's
            // name and type into the row.
            int eamModelSrc = parentRow.getInt("eam_model_src");
            if(eamModelSrc == 2) {
                mdParams.setString("mmd_code",eamModelCode);
                DataRow dataRow = checkHelper.checkData("bs_mtool_md", mdParams, 8201L);
                row.setObject("mmd_name", dataRow.getObject("mmd_name"));
                row.setObject("mmd_type", dataRow.getObject("mmd_type"));
            }
            else if(eamModelSrc == 3) {
                mdParams.setString("smd_code",eamModelCode);
                DataRow dataRow = checkHelper.checkData("bs_spare_md", mdParams, 9L);
                row.setObject("smd_name", dataRow.getObject("smd_name"));
                row.setObject("smd_type", dataRow.getObject("smd_type"));
            }
            else {
                mdParams.setString("dmd_code",eamModelCode);
                DataRow dataRow = checkHelper.checkData("bs_dev_md", mdParams, 1545L);
                row.setObject("dmd_name", dataRow.getObject("dmd_name"));
                row.setObject("dmd_type", dataRow.getObject("dmd_type"));
            }

            // A new line starts with nothing completed. For example, audit_qty 5 gives
            // audit_cmp_qty 0 and audit_uncmp_qty 5.
            row.setObject("audit_cmp_qty", BigDecimal.ZERO);
            row.setObject("audit_uncmp_qty", auditQty);



        }
        // Marked applied whether or not the row belonged to eam_mn_md_dt.
        event.setApplied(true);
    }

    //单行关闭
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        DataRow dataRowDb = checkHelper.checkData("eam_mn_hd", dataRow, 1L);
        checkHelper.checkStat(dataRowDb, "eam_mn_code", "eam_mn_stat", new int[]{1, 2});

        //明细id中存在devid_rs=4的数据时不能关闭单据
        String sql = " select 1 from eam_mn_id_dt where org_code=:org_code and eam_mn_code=:eam_mn_code and devid_rs=4";
        Boolean hasData = masterDaoHelper.hasData(sql, dataRow);
        // The message shows the document code and the display name of devid_rs value 4 from the
        // column map.
        BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("eam.msg.0429",
                dataRow.getObject("eam_mn_code"), columnMapHelper.getColumnValueName("devid_rs", 4)));

        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("eam_mn_stat", 3);
        updateParams.setObject("close_user",requestHelper.getUser().getUserCode());
        updateParams.setObject("close_date",masterDaoHelper.getServerDateTime());

        // The old_ values come from the incoming dataRow, not from the database read, so the
        // update matches only if the caller's copy is still current.
        updateParams.setObject("old_close_user",dataRow.getObject("close_user"));
        updateParams.setObject("old_eam_mn_stat",dataRow.getObject("eam_mn_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));
        masterDaoHelper.updateTable("eam_mn_hd",updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.closedoc"));
    }

    /**
     * Steps a submitted or confirmed document back one stage, but only while no detail line has
     * audit_cmp_qty above zero. The caller's reason is then recorded in bs_unapply_log.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        DataRow dataRowDb = checkHelper.checkData("eam_mn_hd", dataRow, 1L);
        checkHelper.checkStat(dataRowDb, "eam_mn_code", "eam_mn_stat", new int[]{1, 2});
        //已有校验完成数量时不能撤回
        String sql = "select 1 from eam_mn_md_dt where audit_cmp_qty  > 0 and org_code = :org_code and eam_mn_code = :eam_mn_code" ;
        Boolean hasData = masterDaoHelper.hasData(sql,dataRow);
        BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("eam.msg.0428",dataRow.getObject("eam_mn_code")));
        String reason = params.getString("reason");
        DataRow updateParams = null;
        // Both branches test the dataRowDb snapshot, which the first update does not change, so
        // one call moves only one step. For example, status 2 goes to 1, not to 0. Here the old_
        // values come from the database row.
        if(dataRowDb.getInt("eam_mn_stat") == 1)  {
            updateParams = new DataRowImpl();
            updateParams.setObject("eam_mn_stat",0);
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");
            updateParams.setObject("old_eam_mn_stat",dataRowDb.getObject("eam_mn_stat"));
            updateParams.setObject("old_post_by",dataRowDb.getObject("post_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_eam_mn_code", dataRowDb.getObject("eam_mn_code"));
            masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        }
        if(dataRowDb.getInt("eam_mn_stat") == 2)  {
            updateParams = new DataRowImpl();
            updateParams.setObject("eam_mn_stat",1);
            updateParams.setNull("audit_by");
            updateParams.setNull("audit_date");

            updateParams.setObject("old_eam_mn_stat",dataRowDb.getObject("eam_mn_stat"));
            updateParams.setObject("old_audit_by",dataRowDb.getObject("audit_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_eam_mn_code", dataRowDb.getObject("eam_mn_code"));
            masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        }
        //写日志

        insertLog(dataRowDb, updateParams, messageHelper.get("common.ui.button.unsubmit"));

        // Each withdrawal gets a new sequence id and is tied to the header by its global_id.
        // unapply_info holds the reason exactly as passed in params.
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);

    }

    /**
     * Confirms a submitted document: it requires status 1, sets status 2 and records the auditor
     * and the server time.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        DataRow dataRowDb = checkHelper.checkData("eam_mn_hd", dataRow, 1L);
        checkHelper.checkStat(dataRowDb, "eam_mn_code", "eam_mn_stat", 1);
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("eam_mn_stat", 2);
        updateParams.setObject("audit_by",requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date",masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_audit_by",dataRow.getObject("audit_by"));
        updateParams.setObject("old_eam_mn_stat",dataRow.getObject("eam_mn_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));
        masterDaoHelper.updateTable("eam_mn_hd",updateParams);
        //写日志
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
    }

    /**
     * Submits a draft: it requires status 0 and at least one eam_mn_md_dt line, then sets status 1
     * with the poster and the server time.
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        // 做提交校验
        DataRow dataRowDb = checkHelper.checkData("eam_mn_hd", dataRow, 1L);
        checkHelper.checkStat(dataRowDb, "eam_mn_code", "eam_mn_stat", 0);

        String sql = "select 1 from eam_mn_md_dt where eam_mn_md_dt.org_code = :org_code and eam_mn_md_dt.eam_mn_code = :eam_mn_code" ;
        Boolean flag = masterDaoHelper.hasData(sql,dataRow);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0294",dataRow.getObject("eam_mn_code")));
        // 校验通过后更新主表状态
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("eam_mn_stat", 1);
        updateParams.setObject("post_by",requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date",masterDaoHelper.getServerDateTime());
        //旧值用于保证修改时状态没有被同时改变(乐观锁)
        updateParams.setObject("old_eam_mn_stat",dataRow.getObject("eam_mn_stat"));
        updateParams.setObject("old_post_by",dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));
        masterDaoHelper.updateTable("eam_mn_hd",updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));

    }

    //写操作日志
    private void insertLog(DataRow dataRow,DataRow updateParams,String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "eam_mn_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * Passes the request straight to the service and returns its row unchanged.
     */
    @ResponseBody
    @RequestMapping("/queryCalibComplete")
    public DataRow queryCalibComplete(@RequestBody Params params) {
        DataRow result = this.eamInnerCalibService.queryCalibComplete(params);

        return result;
    }

    /**
     * Saves calibration completion for each row of ds_lpn one at a time, then returns the counts
     * together with freshly queried data and attachments. The caller needs modify authority for
     * the given org_code.
     */
    @ResponseBody
    @RequestMapping("/confirmCalibComplete")
    public DataRow confirmCalibComplete(@RequestBody Params inParams) {
        authorityHelper.checkUrl("modify" ,inParams.getString("org_code"));
        DataRow result = new DataRowImpl();
        Date now = masterDaoHelper.getServerDateTime();
        // "now" is read once and placed in inParams, so every row saved in this call is given the
        // same server time.
        inParams.setDate("now", now);
        checkHelper.checkParams(inParams, "org_code", 3L);
        checkHelper.checkParams(inParams, "eam_mn_code", 3L);
        DataTable dsLpn = checkHelper.checkParamsAndGetValue(inParams, "ds_lpn", 1L, DataTable.class);
        checkHelper.checkParams(inParams, "ims_atts", 1L);
        int totalCount = dsLpn.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder();
        // Each row sits in its own try block, so a failing row is logged and counted while the
        // rest continue. Only the first three error messages are kept. For example, with 5 rows
        // and 2 failures, okNum is 3, ngNum is 2 and errMsg has two lines.
        for (DataRowImpl dataRow : dsLpn.getRows()) {
            try {
                this.eamInnerCalibService.doSingleSaveCmpAdj(dataRow, inParams);
                ++okNum;
            } catch (Exception ex) {
                this.logger.error(ex.getMessage(), ex);
                ++ngNum;
                if (ngNum <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(ex.getMessage());
                }
            }
        }
        // Attachments are saved only when at least one row succeeded.
        if (okNum > 0) {
            this.eamInnerCalibService.saveExtValibAtts(inParams);
        }
        String message = "";
        // With no failures the plain summary message is used. Otherwise the error summary is
        // followed by the collected messages.
        if (ngNum == 0) {
            message = this.messageHelper.getAsFormat("common.ui.batch.operator.msg",totalCount, okNum, ngNum);
        } else {
            message = this.messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", okNum);
        result.setInt("total_error_count", ngNum);
        // eam_model_src for the new query is read from the first ds_lpn row. org_code is copied to
        // aorg_code before the completion data and attachments are queried again.
        DataRow row4 = dsLpn.get(0);
        int eamModelSrc = row4.getInt("eam_model_src");
        inParams.setObject("eam_model_src", eamModelSrc);
        inParams.setObject("aorg_code", inParams.getObject("org_code"));
        DataTable dataTable = this.eamInnerCalibService.queryCalibCompleteDatas(inParams);
        result.setObject("datatable", dataTable).setInt("eam_model_src", eamModelSrc);
        DataRow attRet = this.eamInnerCalibService.queryEamMnHdAtts(inParams);
        DataTable attTable = attRet.getObject("ims_atts", DataTable.class);
        result.setObject("ims_atts", attTable);
        return result;

    }



}
