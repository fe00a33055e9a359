/*
 * Backs the external-calibration document: a header in eam_mn_hd filtered to eam_mn_type 4, plus
 * detail, item, attachment and unapply-log child models registered in the constructor. Saves pass
 * through beforeUpdateRow, which issues the document code on insert and requires status 0 before a
 * header update or delete. The status moves through submitRow (0 to 1), confirmRow (1 to 2),
 * unSubmitRow (back one step) and closeDocRow (1 or 2 to 3), each writing a change log through
 * insertLog. Two request endpoints hand calibration-completion work to EamExtCalibService, and
 * confirmCalibComplete processes rows one by one so a failing row does not stop the batch.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.eam.billmanage.EamExtCalibService;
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
 * Registers the model under the eam/eamMnHdExtCalib path with attachment support; the implemented
 * operation interfaces expose submit, unsubmit, confirm and close on it.
 */
@DataModel(value = "eam/eamMnHdExtCalib", supportAtt = true)
public class EamMnHdExtCalibModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {

    /**
     * Issues document numbers from a numbering rule when a header is inserted.
     */
    @Autowired
    private BsService bsService;

    /**
     * Holds the calibration-completion queries and the per-row completion save used by the two
     * endpoints at the end of the class.
     */
    @Autowired
    private EamExtCalibService eamExtCalibService;

    /**
     * The four operation entry points below only delegate to inherited internal* methods; this
     * model's own checks and status writes sit in closeDocRow, confirmRow, submitRow and
     * unSubmitRow further down.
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
     * Builds the whole model tree in one place: the header query, its defaults and checks, then
     * each child model; a child must be configured before add() is called on it.
     */
    public EamMnHdExtCalibModel() {

        setModelCode("eam_mn_hd");
        // All joins are left joins, so a header still loads when an org, department, user or
        // supplier lookup is missing; ims_user is joined four times under aliases to name the
        // posting, auditing, closing and cmpadj users separately.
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
                "where eam_mn_hd.eam_mn_type = 4\n"
        );

        // eam_mn_type is defaulted to 4 to match the where clause of the base query, so a newly
        // created header shows up in this model's own list; the other fields start at status 0
        // with both flags "n".
        setDefaultValueProvider(values -> {
            values.setInt("eam_mn_type", 4);
            values.setInt("eam_mn_stat", 0);
            values.setInt("eam_model_src", 2);
            values.setInt("eam_mn_src_type", 1);
            values.setString("is_cmprp", "n");
            values.setString("is_cmpadj", "n");

        });

        // Each relation rule ties a code column to the table it must exist in; the same flag value
        // is passed for the org, department and supplier checks.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));

        // eam_mn_code is also set explicitly in beforeUpdateRow from the EAM_MN_CODE numbering
        // rule on header insert.
        setAutoCodeColumns("eam_mn_code");

        // Adds eam_mn_stat to the columns used in the update's where condition.
        setUpdateWhereColumns(new String[]{"eam_mn_stat"});

        // The md_name and md_type case expressions pick the spare-part name first, then the device
        // name, and fall back to the mold-tool name, so a model code found in more than one table
        // shows the spare-part value.
        SubDataModel dtModel = new SubDataModel("eam_mn_md_dt");
        dtModel.setBaseSelectSql("select eam_mn_md_dt.*, \n" +
                "ims_org.org_name, \n" +
                "case when bs_spare_md.smd_name is not null then bs_spare_md.smd_name when bs_dev_md.dmd_name is not null then bs_dev_md.dmd_name else bs_mtool_md.mmd_name end md_name,\n" +
                "case when bs_spare_md.smd_type is not null then bs_spare_md.smd_type when bs_dev_md.dmd_type is not null then bs_dev_md.dmd_type else bs_mtool_md.mmd_type end md_type,\n" +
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

        // audit_qty must be a number between zero and DbConstants.INT_MAX_VALUE.
        dtModel.addVerificationRule(new UpdateNumberVerificationRule("audit_qty", 98304L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));

        // Detail rows receive a running seq number starting from 1.
        dtModel.setAutoIncColumnCode("seq");
        dtModel.setAutoIncBaseNum(1);
        add(dtModel);

        // Item-level detail rows use the same model-name precedence and store joins as
        // eam_mn_md_dt, scoped by org_code and eam_mn_code.
        SubDataModel idDtModel = new SubDataModel("eam_mn_id_dt");
        idDtModel.setBaseSelectSql("select  \n" +
                "eam_mn_id_dt.*,  \n" +
                "ims_org.org_name,  \n" +
                "case when bs_spare_md.smd_name is not null then bs_spare_md.smd_name when bs_dev_md.dmd_name is not null then bs_dev_md.dmd_name else bs_mtool_md.mmd_name end md_name, \n" +
                "bs_store.store_name as src_store_name,  \n" +
                "bs_store1.store_name as to_store_name,  \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name  \n" +
                "from eam_mn_id_dt  \n " +
                "left join ims_org on eam_mn_id_dt.org_code = ims_org.org_code   \n" +
                "left join vi_created_name on eam_mn_id_dt.created_by=vi_created_name.user_code  \n" +
                "left join vi_updated_name on eam_mn_id_dt.updated_by=vi_updated_name.user_code   \n" +
                "left join bs_spare_md on eam_mn_id_dt.eam_model_code = bs_spare_md.smd_code and eam_mn_id_dt.org_code = bs_spare_md.org_code   \n" +
                "left join bs_dev_md on eam_mn_id_dt.eam_model_code = bs_dev_md.dmd_code and eam_mn_id_dt.org_code = bs_dev_md.org_code \n" +
                "left join bs_mtool_md on eam_mn_id_dt.eam_model_code = bs_mtool_md.mmd_code and eam_mn_id_dt.org_code = bs_mtool_md.org_code   \n" +
                "left join bs_store on eam_mn_id_dt.src_store_code = bs_store.store_code   \n" +
                "left join bs_store bs_store1 on eam_mn_id_dt.to_store_code = bs_store1.store_code   \n" +
                "where eam_mn_id_dt.org_code = :org_code and eam_mn_id_dt.eam_mn_code = :eam_mn_code");
        add(idDtModel);

        // Header-level attachments.
        add(new ImsAttsDataModel());
        // 明细行的附件子表
        SubDataModel dtAttsModel = new SubDataModel("dt_atts");
        // The model is keyed "dt_atts" but reads and writes the shared ims_atts table, which is
        // why the table name is set separately.
        dtAttsModel.setTableName("ims_atts");
        // Attachments are matched on att_ref_id against the parent's global_id.
        dtAttsModel.setBaseSelectSql("" +
                "select ims_atts.*, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from ims_atts\n" +
                "left join vi_created_name on ims_atts.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on ims_atts.updated_by=vi_updated_name.user_code\n" +
                "where ims_atts.att_ref_id=:global_id");
        // Added under the detail model rather than the header, so :global_id is taken from each
        // detail row and every detail line carries its own attachments.
        dtModel.add(dtAttsModel);

        // 取消审核日志
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        // Lists the reasons recorded by unSubmitRow for this header, matched on its global_id.
        unapplyLogModel.setBaseSelectSql("" +
                "select bs_unapply_log.*," +
                "vi_updated_name.updated_name " +
                "from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        // Newest entries first, since unapplylog_inc comes from a sequence.
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);
    }

    /**
     * Runs before each row save of the header or any child model; isParent separates header rows
     * from child rows.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        boolean isParent = event.getModel() == this;
        // Only a newly inserted header gets a code; child rows keep theirs.
        if (event.getModel() == this && isInsert) {
            //生成单据编号
            String orgCode = DataRowUtils.getStringOrOld(row, "org_code");
            DataRow params = DataRowImpl.create();
            params.setString("org_code", orgCode);
            params.setString("dn_rule_code", "EAM_MN_CODE");
            // Overwrites whatever eam_mn_code the client sent with the number from the EAM_MN_CODE
            // rule.
            event.getCurrentRow().setString("eam_mn_code", bsService.createCode(params));
        }
        // Header edits and deletes are allowed only while the stored document is still at status
        // 0.
        boolean parentUpdateDelFlag = isParent && (isUpdate || isDelete);
        if (parentUpdateDelFlag) {
            checkEamMnStatIsIng(event);
        }
    }

    /**
     * Looks up the stored header by the old_ key values, so the check still finds the row when the
     * edit changes org_code or eam_mn_code.
     */
    private void checkEamMnStatIsIng(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();
        DataRow params = DataRowImpl.create()
                .setObject("org_code", row.getObject("old_org_code"))
                .setObject("eam_mn_code", row.getObject("old_eam_mn_code"));
        // Requires the stored header to exist and to have status 0.
        checkHelper.checkStat(checkHelper.checkData("eam_mn_hd", params, 1), "eam_mn_code", "eam_mn_stat", 0);

    }

    /**
     * Runs for each imported row; only detail rows in eam_mn_md_dt get the model lookup, while
     * every row is validated and then marked applied.
     */
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        checkVirtualImportRow(event);
        if (event.getModel() == this.getModel("eam_mn_md_dt")) {
            DataRow row = event.getCurrentRow();
            DataRow parentRow = event.getParentRow();
            // Both eam_model_code and audit_qty must be present on the imported row; the quantity
            // comes back as a Long and is unboxed.
            String eamModelCode = checkHelper.checkDataRowAndGetValue(row, "eam_model_code", 3, String.class);
            long auditQty = (long) checkHelper.checkDataRowAndGetValue(row, "audit_qty", 3, Long.class);
            DataRow mdParams = DataRowImpl.create();
            mdParams.setString("org_code", row.getString("org_code"));
            // The parent header's eam_model_src decides which model table the code is checked
            // against: 2 uses mold tools, 3 uses spare parts, and any other value falls to
            // devices.
            int eamModelSrc = parentRow.getInt("eam_model_src");
            if (eamModelSrc == 2) {//模具
                mdParams.setString("mmd_code", eamModelCode);
                // Each branch copies the matched model's name and type onto the row under that
                // table's own column names, which the detail query also returns.
                DataRow dataRow = checkHelper.checkData("bs_mtool_md", mdParams, 0x2009);
                row.setObject("mmd_name", dataRow.getObject("mmd_name"));
                row.setObject("mmd_type", dataRow.getObject("mmd_type"));
            } else if (eamModelSrc == 3) {//备件
                mdParams.setString("smd_code", eamModelCode);
                DataRow dataRow = checkHelper.checkData("bs_spare_md", mdParams, 9);
                row.setObject("smd_name", dataRow.getObject("smd_name"));
                row.setObject("smd_type", dataRow.getObject("smd_type"));
            } else {
                mdParams.setString("dmd_code", eamModelCode);
                DataRow dataRow = checkHelper.checkData("bs_dev_md", mdParams, 0x0609);
                row.setObject("dmd_name", dataRow.getObject("dmd_name"));
                row.setObject("dmd_type", dataRow.getObject("dmd_type"));
            }
            // A new detail line starts with nothing completed and the whole quantity outstanding;
            // for audit_qty 10 this gives audit_cmp_qty 0 and audit_uncmp_qty 10.
            row.setObject("audit_cmp_qty", BigDecimal.ZERO);
            row.setObject("audit_uncmp_qty", auditQty);
        }
        // Marks the row as handled after validation and enrichment.
        event.setApplied(true);
    }

    /**
     * Closing is allowed only from status 1 or 2, and is refused while any item row has devid_rs
     * 3; the error names the document and the display name of that devid_rs value.
     */
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        //检查单据存在
        checkHelper.checkStat(checkHelper.checkData("eam_mn_hd", dataRow, 1), "eam_mn_code", "eam_mn_stat", new int[]{1, 2});
        String sql = " select 1 from eam_mn_id_dt where org_code=:org_code and eam_mn_code=:eam_mn_code and devid_rs=3";
        Boolean hasData = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("eam.msg.0429", dataRow.getObject("eam_mn_code"), columnMapHelper.getColumnValueName("devid_rs", 3)));
        // Sets status 3 with the current user and the server time; the old_ keys name the header
        // and carry the close user and status values taken from the incoming row.
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("eam_mn_stat", 3);
        updateParams.setObject("close_user", requestHelper.getUser().getUserCode());
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_close_user", dataRow.getObject("close_user"));
        updateParams.setObject("old_eam_mn_stat", dataRow.getObject("eam_mn_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));
        masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        // Logs the change with the closing button's label as remark.
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.closedoc"));

    }

    /**
     * Steps the status back one level: 1 goes to 0 with post_by and post_date cleared, 2 goes to 1
     * with audit_by and audit_date cleared.
     */
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        // Reads the stored header once; its status, not the client's, chooses the branch below and
        // supplies the old_ values.
        DataRow dataRowDb = checkHelper.checkData("eam_mn_hd", dataRow, 1);
        checkHelper.checkStat(dataRowDb, "eam_mn_code", "eam_mn_stat", new int[]{1, 2});
        //检查是否有检定记录
        String sql = "select 1 from eam_mn_md_dt where audit_cmp_qty  > 0 and org_code = :org_code and eam_mn_code = :eam_mn_code";
        Boolean hasData = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("eam.msg.0244", dataRow.getObject("eam_mn_code")));
        String reason=params.getString("reason");
        DataRow updateParams = null;
        // Both branches test the status read before the update, so at most one of them runs.
        if (dataRowDb.getInt("eam_mn_stat") == 1) {
            updateParams = new DataRowImpl();
            updateParams.setObject("eam_mn_stat", 0);
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");
            updateParams.setObject("old_eam_mn_stat", dataRowDb.getObject("eam_mn_stat"));
            updateParams.setObject("old_post_by", dataRowDb.getObject("post_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_eam_mn_code", dataRowDb.getObject("eam_mn_code"));
            masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        }
        if (dataRowDb.getInt("eam_mn_stat") == 2) {
            updateParams = new DataRowImpl();
            updateParams.setObject("eam_mn_stat", 1);
            updateParams.setNull("audit_by");
            updateParams.setNull("audit_date");
            updateParams.setObject("old_eam_mn_stat", dataRowDb.getObject("eam_mn_stat"));
            updateParams.setObject("old_audit_by", dataRowDb.getObject("audit_by"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_eam_mn_code", dataRowDb.getObject("eam_mn_code"));
            masterDaoHelper.updateTable("eam_mn_hd", updateParams);

        }

        // Logs whichever update ran, then records the user's reason against the header's global_id
        // in bs_unapply_log.
        insertLog(dataRowDb, updateParams, messageHelper.get("common.ui.button.unsubmit"));

        DataRow insertUnapplyLog = DataRowImpl.create();
        // The key comes from the unapplylog_inc sequence, which also gives the newest-first order
        // of the log child model.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);

        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * Moves a status-1 document to 2, stamping audit_by and audit_date from the current user and
     * server time.
     */
    protected void confirmRow(DataRow params, DataRow dataRow) {
        //检查单据存在
        checkHelper.checkStat(checkHelper.checkData("eam_mn_hd", dataRow, 1), "eam_mn_code", "eam_mn_stat", 1);
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("eam_mn_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_eam_mn_stat", dataRow.getObject("eam_mn_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));
        masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
    }

    /**
     * Moves a status-0 document to 1, stamping post_by and post_date.
     */
    protected void submitRow(DataRow params, DataRow dataRow) {
        //检查单据存在
        checkHelper.checkStat(checkHelper.checkData("eam_mn_hd", dataRow, 1), "eam_mn_code", "eam_mn_stat", 0);
        //判断是否存在明细数据
        String sql = "select 1 from eam_mn_md_dt where eam_mn_md_dt.org_code = :org_code and eam_mn_md_dt.eam_mn_code = :eam_mn_code";
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0294", dataRow.getObject("eam_mn_code")));
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("eam_mn_stat", 1);
        updateParams.setObject("post_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_eam_mn_stat", dataRow.getObject("eam_mn_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));
        masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
    }

    /**
     * Writes a change log of type "m": log_data holds the exact update parameters, and doc_code
     * comes from the row's eam_mn_code.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);//修改的数据定义在这儿
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, new String[]{"eam_mn_code"}));//单据编号定义在这里
        logParams.setString("remark", remark);//操作描述定义在这
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 检定完工 页面初始化加载数据
     */
    @ResponseBody
    @RequestMapping("/queryCalibComplete")
    public DataRow queryCalibComplete(@RequestBody Params params) {
        // The service result is returned unchanged to the page.
        DataRow result = eamExtCalibService.queryCalibComplete(params);
        return result;
    }

    /**
     * 检定完工 页面更新批量操作
     */
    @ResponseBody
    @RequestMapping("/confirmCalibComplete")
    public DataRow confirmCalibComplete(@RequestBody Params inParams) {
        // The modify permission for the requested organisation is checked before any parameter is
        // read.
        authorityHelper.checkUrl("modify", inParams.getString("org_code"));
        DataRow result = new DataRowImpl();
        // One server timestamp is put into the parameters as "now" so every row in the batch is
        // saved with the same time.
        Date now = masterDaoHelper.getServerDateTime();
        inParams.setDate("now", now);
        checkHelper.checkParams(inParams, "org_code", 3);
        checkHelper.checkParams(inParams, "eam_mn_code", 3);
        // ds_lpn holds the rows to complete; org_code and eam_mn_code are required and ims_atts is
        // also checked.
        DataTable dsLpn = checkHelper.checkParamsAndGetValue(inParams, "ds_lpn", 1, DataTable.class);
        checkHelper.checkParams(inParams, "ims_atts", 1);
        int totalCount = dsLpn.size();
        int okNum = 0;
        int ngNum = 0;
        StringBuilder errMsg = new StringBuilder(); // 保存报错信息
        // Each row is saved on its own and its failure is caught, so one bad row does not stop the
        // rest; with 5 rows of which 2 fail, okNum ends at 3 and ngNum at 2.
        for (DataRowImpl dataRow : dsLpn.getRows()) {
            try {
                //执行更新操作
                eamExtCalibService.doSingleSaveCmpAdj(dataRow, inParams);
                okNum++;
            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                ngNum++;
                // Only the first three error texts go into the message, one per line, while ngNum
                // still counts every failure.
                if (ngNum <= 3) { //只保存前3条错误信息
                    if (errMsg.length() > 0) errMsg.append("\n");
                    errMsg.append(ex.getMessage());
                }
            }
        }
        // Attachments are saved only if at least one row succeeded.
        if (okNum > 0) { // 保存附件表
            eamExtCalibService.saveExtValibAtts(inParams);
        }
        String message = "";
        // With no failures the plain batch summary is used; otherwise the error summary is
        // followed by the collected error lines.
        if (ngNum == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", totalCount, okNum, ngNum);
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", totalCount, okNum, ngNum)
                    + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", totalCount);
        result.setInt("total_success_count", okNum);
        result.setInt("total_error_count", ngNum);
        // 重新把数据查出来返回到前台
        DataRow firstRow = dsLpn.get(0);
        int eamModelSrc = firstRow.getInt("eam_model_src");
        inParams.setObject("eam_model_src", eamModelSrc);
        inParams.setObject("aorg_code", inParams.getObject("org_code"));
        DataTable dataTable = eamExtCalibService.queryCalibCompleteDatas(inParams);
        result.setObject("datatable", dataTable).setInt("eam_model_src", eamModelSrc);
        // 将附件也查询出来
        DataRow attRet = eamExtCalibService.queryEamMnHdAtts(inParams);
        DataTable attTable = attRet.getObject("ims_atts", DataTable.class);
        result.setObject("ims_atts", attTable);
        return result;
    }

}
