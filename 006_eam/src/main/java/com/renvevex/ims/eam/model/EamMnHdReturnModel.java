/*
 * Manages one kind of header document in eam_mn_hd, limited to eam_mn_type 8. Each header has
 * three child sub-models: model lines (eam_mn_md_dt), item lines (eam_mn_id_dt) and an unsubmit
 * log (bs_unapply_log). The constructor wires queries, defaults and verification rules.
 * beforeUpdateRow then generates codes and allows edits only while the status is 0, and the import
 * hooks validate and deduplicate imported lines. The workflow moves the status with submit (0 to
 * 1), confirm (1 to 2), close (1 or 2 to 3) and unsubmit (back one step). Each step writes the new
 * values together with old_ copies, then calls insertLog.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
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
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 设备退货单 EamMnHdReturnModel
 */
@DataModel("eam/eamMnHdReturn")
public class EamMnHdReturnModel extends MasterDataModel
        implements SubmitOperation, UnSubmitOperation, ConfirmOperation, CloseDocOperation {

    /**
     * Used only to generate eam_mn_code when a header row is inserted in beforeUpdateRow.
     */
    @Autowired
    private BsService bsService;


    /**
     * Builds the whole model once: the header query and defaults, its relation rules, and then the
     * three sub-models added in order.
     */
    public EamMnHdReturnModel(){
        super.setModelCode("eam_mn_hd");
        // All joins are left joins, so a header still appears when its org, dept, supplier or
        // users are missing. ims_user is joined three times under separate aliases so that
        // post_by, audit_by and close_user each resolve to their own name column. The type 8
        // filter limits this model to one document type.
        super.setBaseSelectSql("select eam_mn_hd.*,\n" +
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
                "where eam_mn_hd.eam_mn_type = 8\n");

        // eam_mn_type must be 8 to match the base query filter, or a new header would not be
        // listed by this model. Status 0 is the only state that submitRow and beforeUpdateRow
        // accept for editing. eam_model_src 2 makes import lookups use mmd_code and bs_mtool_md.
        super.setDefaultValueProvider(values -> {
            values.setInt("eam_mn_type", 8);
            values.setInt("eam_mn_stat", 0);
            values.setInt("eam_model_src", 2);
            values.setInt("eam_mn_src_type", 1);
            values.setString("is_cmprp", "n");
            values.setString("is_cmpadj", "n");
        });

        //校验规则
        super.addVerificationRule(new UpdateRelationVerificationRule("org_code","ims_org", CoreUtils.bitOr(9L)));
        // Applies the same relation rule and flag value used for org_code, here to dept_code
        // against ims_dept and then to sup_code against bs_sup.
        super.addVerificationRule(new UpdateRelationVerificationRule("dept_code","ims_dept", CoreUtils.bitOr(9L)));
        super.addVerificationRule(new UpdateRelationVerificationRule("sup_code","bs_sup", CoreUtils.bitOr(9L)));

        // beforeUpdateRow also fills eam_mn_code from bsService on header insert, so the column is
        // set before the row is written.
        super.setAutoCodeColumns("eam_mn_code");
        // Every workflow method below passes old_eam_mn_stat next to the new status, which matches
        // this column being listed as an update condition.
        super.setUpdateWhereColumns("eam_mn_stat");


        // Model lines: each line names a model code and may point to a purchase order line through
        // po_code and po_seq.
        SubDataModel dtModel = new SubDataModel("eam_mn_md_dt");
        // md_name and md_type take the spare value first, then the device value, else the
        // bs_mtool_md value. eam_factin_qty comes from the purchase order line matched on po_code,
        // po_seq and org, and it is null when no PO is linked. Rows are scoped to the header by
        // :org_code and :eam_mn_code.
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
                "eam_po_dt.eam_factin_qty,\n" +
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
                "left join eam_po_dt on eam_po_dt.po_code=eam_mn_md_dt.po_code and eam_mn_md_dt.po_seq=eam_po_dt.seq and eam_mn_md_dt.org_code=eam_po_dt.org_code\n" +
                "where eam_mn_md_dt.org_code = :org_code and eam_mn_md_dt.eam_mn_code = :eam_mn_code\n");


        // New lines start with no PO line; checkSmdCode also turns a po_seq of 0 into null, so
        // both forms mean "not linked".
        dtModel.setDefaultValueProvider(values -> {
            values.setObject("po_seq",null);
        });

        //校验规则
        dtModel.addVerificationRule(new UpdateNumberVerificationRule("audit_qty",34816L,BigDecimal.ONE,DbConstants.INT_MAX_VALUE));

        // seq is assigned automatically per line, with a base number of 1.
        dtModel.setAutoIncColumnCode("seq");
        dtModel.setAutoIncBaseNum(1);
        super.add(dtModel);

        // Item lines: ref_code is joined to bs_mtool, bs_dev and bs_spare, so only the table that
        // holds that code yields a non-null spare_code, dev_code or mtool_code.
        SubDataModel idDtModel = new SubDataModel("eam_mn_id_dt");
        idDtModel.setBaseSelectSql("select  eam_mn_id_dt.*,\n" +
                "ims_org.org_name,\n" +
                "case when bs_spare_md.smd_name is not null then bs_spare_md.smd_name when bs_dev_md.dmd_name is not null then bs_dev_md.dmd_name else bs_mtool_md.mmd_name end md_name,\n" +
                "bs_spare.spare_code,\n" +
                "bs_dev.dev_code,\n" +
                "bs_mtool.mtool_code,\n" +
                "bs_spare_md.smd_name,\n" +
                "bs_dev_md.dmd_name,\n" +
                "bs_mtool_md.mmd_name,\n" +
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
                "where eam_mn_id_dt.org_code = :org_code and eam_mn_id_dt.eam_mn_code = :eam_mn_code\n");

        super.add(idDtModel);

        // Holds the reasons written by unSubmitRow; rows are keyed by the header's global_id and
        // listed newest first by unapplylog_inc.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        super.add(unapplyLogModel);
    }

    /**
     * Delegates to the inherited implementation; the per-row checks and updates for this document
     * are in closeDocRow.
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
        // Delegates to the inherited submit logic; the status change is defined in submitRow.
        return super.internalSubmit(params);
    }

    @Override
    public DataRow unSubmit(Params params) {
        return internalUnSubmit(params);
    }

    /**
     * Called for header rows and sub-model rows alike, so each block tests event.getModel() to
     * decide which rows it applies to.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        DataRow row = event.getCurrentRow();

        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());

        // Only header inserts get a code: it is built from the row's org_code and the numbering
        // rule EAM_MN_CODE.
        if (event.getModel() == this && isInsert) {
            //生成编码
            DataRow params = new DataRowImpl();
            params.setString("org_code", row.getString("org_code"));
            params.setString("dn_rule_code", "EAM_MN_CODE");
            event.getCurrentRow().setString("eam_mn_code", bsService.createCode(params));
        }

        //只能修改未提交的单据
        boolean isTrue = (isUpdate || isDelete) && (event.getModel() == this || !"delete".equals(event.getParentRow().getString("_update_type_")));
        // isTrue holds for header updates and deletes, and for child-row updates and deletes
        // unless the parent header is itself being deleted in the same save. Short-circuiting
        // means getParentRow is reached only for child rows. The header is found by its old_ key
        // values and must still be in status 0.
        if (isTrue) {
            DataRow params = DataRowImpl.create();
            params.setObject("org_code", row.getObject("old_org_code"));
            params.setObject("eam_mn_code", row.getObject("old_eam_mn_code"));
            DataRow dataRow = checkHelper.checkData("eam_mn_hd", params, 1L);
            checkHelper.checkStat(dataRow, "eam_mn_code", "eam_mn_stat", 0);
        }

        // Inserted model lines must pass the same model-code and PO-line check used by import.
        if (event.getModel() == this.getModel("eam_mn_md_dt") && isInsert) {
            checkSmdCode(row);
        }

    }


    /**
     * Runs only at the import step of a virtual import into eam_mn_md_dt. Rows already in the grid
     * are merged with the Excel rows, so duplicates are caught across both sources.
     */
    @Override
    protected void afterImport(DataRow importParams, DataRow result) {
        if ("import".equals(importParams.getString("step"))) {
            if ("eam_mn_md_dt".equals(importParams.getString("model_code"))
                    && "y".equals(importParams.getString("virtual_import"))) {
                DataTable dataTable = null;
                DataTable excelDataTable = result.getObject("result_data", DataTable.class);
                if (importParams.exists("eam_mn_md_dt")) {
                    DataTable gridDataTable = importParams.getObject("eam_mn_md_dt", DataTable.class);
                    if (!gridDataTable.isEmpty()) {
                        dataTable = gridDataTable.mergeDataTable(excelDataTable);
                    } else {
                        dataTable = excelDataTable;
                    }
                } else {
                    dataTable = excelDataTable;
                }

                //重复记录的校验
                Map<String, String> map = new HashMap<>(16);
                for (DataRowImpl row : dataTable.getRows()) {
                    // Rows that already carry an error are not keyed, so they cannot mark later
                    // valid rows as duplicates.
                    if (row.notExistsOrIsEmpty("_error_message_")) {
                        // unique stays null when neither pattern fits, for example when po_code is
                        // filled but po_seq is empty. Such rows are never flagged because of the
                        // unique != null test.
                        String unique = null;
                        // 采购单和采购单行都不为空时
                        if (row.existsAndNotEmpty("po_code") && row.existsAndNotEmpty("po_seq") && row.existsAndNotEmpty("eam_model_code")) {
                            unique = checkHelper.getColumnNameAndValue(row, "po_code", "po_seq", "eam_model_code");
                        }
                        // 采购单和采购单行都为空时
                        else if (row.existsAndIsEmpty("po_code") && row.existsAndIsEmpty("po_seq") && row.existsAndNotEmpty("eam_model_code")) {
                            unique = checkHelper.getColumnNameAndValue(row, "eam_model_code");
                        }

                        //重复数据校验
                        String isUnique = map.get(unique);
                        if (unique != null && "y".equals(isUnique)) {
                            row.setString("_error_message_", messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                        } else {
                            map.put(unique, "y");
                        }
                    }
                    //存在修改时间的行调用 clear
                    if (row.existsAndNotEmpty("updated_date")) {
                        // Applies to every row whose updated_date is filled, whether or not it was
                        // flagged above.
                        row.clear();
                    }
                }
                // The result is rebuilt after row errors and clears are applied, so the returned
                // data reflects this pass.
                importHelper.rebuildResult(importParams, result);
            }
        }
    }

    /**
     * Validates one imported row before it is applied: the common checks first, then model-line
     * checks that fill the lookup columns and set the quantities.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        checkVirtualImportRow(event);

        if (event.getModel() == getModel("eam_mn_md_dt")) {
            DataRow row = event.getCurrentRow();
            DataRow parentRow = event.getParentRow();

            // Both columns must pass check type 3; their values are reused below for the model
            // lookup and for audit_uncmp_qty.
            String eamModelCode = checkHelper.checkDataRowAndGetValue(row, "eam_model_code", 3L, String.class);
            Integer auditQty = checkHelper.checkDataRowAndGetValue(row, "audit_qty", 3L, Integer.class);

            //按设备来源确定代码列与检查类型
            int eamModelSrc = parentRow.getInt("eam_model_src");
            // The parent's source picks the code column and a flag value: 3 gives smd_code and
            // 4096, 2 gives mmd_code and 512, anything else gives dmd_code and 2048.
            String codeName = eamModelSrc == 3 ? "smd_code" : (eamModelSrc == 2 ? "mmd_code" : "dmd_code");
            long typeIs = eamModelSrc == 3 ? 4096L : (eamModelSrc == 2 ? 512L : 2048L);

            //存在采购单号，检查采购单是否存在
            if (row.existsAndNotEmpty("po_code")) {
                DataRow poParams = new DataRowImpl();
                poParams.setString("model_code", "eam_po_hd");
                poParams.setObject("po_code", row.getObject("po_code"));
                poParams.setObject("org_code", row.getObject("org_code"));
                // The flags are ORed; with source 2 this gives 1 | 512 | 0x400 | 0x4000 = 17921.
                poParams.setLong("check_type",
                        1L | typeIs | 0x400L | 0x4000L);
                checkHelper.checkData(poParams);
            }

            //存在采购单行号，检查采购单单行是否存在
            if (row.existsAndNotEmpty("po_seq") && row.getLong("po_seq") != 0) {
                DataRow params = new DataRowImpl();
                params.setString("model_code", "eam_po_dt");
                params.setObject("po_code", row.getObject("po_code"));
                params.setObject("org_code", row.getObject("org_code"));
                params.setObject("seq", row.getObject("po_seq"));
                params.setLong("check_type", 1025L);
                DataRow dataRow = checkHelper.checkData(params);

                //模型代码
                if (row.existsAndIsEmpty(codeName)) {
                    row.setObject(codeName, dataRow.getObject("eam_model_code"));
                }
            }

            DataRow mdParams = DataRowImpl.create();
            mdParams.setString("org_code", row.getString("org_code"));

            // Looks up the model in the table for the parent's source and copies its name and type
            // onto the row, so the imported line shows the same columns as the grid query. The
            // device branch uses flag 521 where the other two use 9.
            if (eamModelSrc == 2) {
                mdParams.setString("mmd_code", eamModelCode);
                DataRow dataRow = checkHelper.checkData("bs_mtool_md", mdParams,
                        9L);
                row.setObject("mmd_name", dataRow.getObject("mmd_name"));
                row.setObject("mmd_type", dataRow.getObject("mmd_type"));
            } else if (eamModelSrc == 3) {
                mdParams.setString("smd_code", eamModelCode);
                DataRow dataRow = checkHelper.checkData("bs_spare_md", mdParams,
                        9L);
                row.setObject("smd_name", dataRow.getObject("smd_name"));
                row.setObject("smd_type", dataRow.getObject("smd_type"));
            } else {
                mdParams.setString("dmd_code", eamModelCode);
                DataRow dataRow = checkHelper.checkData("bs_dev_md", mdParams,
                        521L);
                row.setObject("dmd_name", dataRow.getObject("dmd_name"));
                row.setObject("dmd_type", dataRow.getObject("dmd_type"));
            }

            // Runs after po_seq may have been set, so the PO line, seq and model code are checked
            // together.
            checkSmdCode(row);

            //检查行数量
            if (row.existsAndNotEmpty("po_code") && row.existsAndNotEmpty("po_seq")) {
                checkQty(row);
            }

            //赋值
            row.setObject("audit_cmp_qty", BigDecimal.ZERO);
            row.setObject("audit_uncmp_qty", auditQty);
        }

        // Marked applied for rows of every model, not only model lines.
        event.setApplied(true);
    }

    /**
     * Requires eam_model_code. When either PO field is given, both are required, and the org, PO,
     * seq and model combination must exist in eam_po_dt.
     */
    private void checkSmdCode(DataRow row) {
        //行设备/备件/工装代码
        checkHelper.checkDataRow(row, "eam_model_code", 3L);

        // Turns 0 into null so that a zero line number counts as empty in the test below.
        if (row.existsAndNotNull("po_seq") && row.getLong("po_seq") == 0){
            row.setObject("po_seq",null);
        }

        //采购单 + 采购单序号 + 设备/备件/工装代码需在采购单行中存在
        if (row.notExistsOrIsEmpty("po_code") && row.notExistsOrIsEmpty("po_seq")){
            return;
        }
        // From here at least one PO field is filled. For example, po_code P1 with empty po_seq
        // fails the po_seq check.
        checkHelper.checkDataRow(row,"po_code",3L);
        checkHelper.checkDataRow(row,"po_seq",3L);
        // Binds :po_seq from the row's po_seq against eam_po_dt.seq; the model code must also
        // match that PO line.
        String sql = "select 1 from eam_po_dt where org_code=:org_code and po_code=:po_code and seq=:po_seq and eam_model_code=:eam_model_code";
        Boolean flag = masterDaoHelper.hasData(sql, row);
        BusinessAssertion.isTrue(flag, checkHelper.getColumnUndefinedMsg(row, "po_code", "po_seq", "eam_model_code"));
    }

    /**
     * Loads the linked PO line, which must exist, and limits audit_qty to the range from 1 up to
     * the line's eam_factin_qty. For example, with eam_factin_qty 5, an audit_qty of 6 or 0 is
     * rejected.
     */
    private void checkQty(DataRow row) {
        DataRow checkPodtParams = DataRowImpl.create();
        checkPodtParams.setString("org_code", row.getString("org_code"));
        checkPodtParams.setString("po_code", row.getString("po_code"));
        checkPodtParams.setLong("seq", row.getLong("po_seq"));
        checkPodtParams.setString("model_code", "eam_po_dt");
        checkPodtParams.setLong("check_type", 1L);
        DataRow podtRow = checkHelper.checkData(checkPodtParams);

        //数量不能小于1,且不能大于采购入库数量
        checkHelper.checkNumberDataRow(row, "audit_qty", 2048L, BigDecimal.ONE, podtRow.getNumeric("eam_factin_qty"));
    }

    /**
     * [关闭单据]
     *
     * @param dataRow dataRow
     */
    @Override
    protected void closeDocRow(DataRow params, DataRow dataRow) {
        //检查单据是否存在
        DataRow row = checkHelper.checkData("eam_mn_hd", dataRow, 1L);
        //检查单据状态
        checkHelper.checkStat(row, "eam_mn_code", "eam_mn_stat", 1, 2);

        //变更单据状态为已关闭状态
        DataRow updateParams = new DataRowImpl();
        // Reached only from status 1 or 2, per the check above. The close user and time come from
        // the current request user and the server clock.
        updateParams.setObject("eam_mn_stat", 3);
        updateParams.setObject("close_user", requestHelper.getUser().getUserCode());
        updateParams.setObject("close_date", masterDaoHelper.getServerDateTime());

        //传入旧值
        updateParams.setObject("old_close_user", dataRow.getObject("close_user"));
        updateParams.setObject("old_eam_mn_stat", dataRow.getObject("eam_mn_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));

        // Writes the update first so that the log records the parameters that were actually
        // applied.
        masterDaoHelper.updateTable("eam_mn_hd", updateParams);

        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.closedoc"));
    }

    /**
     * [反提交]
     *
     * @param dataRow dataRow
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        //主单存在性
        DataRow dataRowDb = checkHelper.checkData("eam_mn_hd", dataRow, 1L);
        //检查单据状态
        checkHelper.checkStat(dataRowDb, "eam_mn_code", "eam_mn_stat", 1, 2);
        //检查是否已有执行数量
        String sql = "select 1 from eam_mn_md_dt where audit_cmp_qty  > 0 and org_code = :org_code and eam_mn_code = :eam_mn_code";
        // Any model line with completed quantity blocks the unsubmit, whatever the header status.
        Boolean hasData = masterDaoHelper.hasData(sql, dataRow);

        //已执行的单据不能反提交
        BusinessAssertion.isFalse(hasData, messageHelper.getAsFormat("eam.msg.0508", dataRow.getObject("eam_mn_code")));

        //反提交原因
        String reason = params.getString("reason");

        //更新过滤条件
        DataRow updateParams = null;
        //直接修改状态【已提交-》未提交】
        if (dataRowDb.getInt("eam_mn_stat") == 1) {
            updateParams = new DataRowImpl();
            updateParams.setObject("eam_mn_stat", 0);
            updateParams.setNull("post_by");
            updateParams.setNull("post_date");

            //传入旧值
            updateParams.setObject("old_eam_mn_stat", dataRowDb.getObject("eam_mn_stat"));
            updateParams.setObject("old_post_by", dataRowDb.getObject("post_by"));
            updateParams.setObject("old_remark", dataRowDb.getObject("remark"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_eam_mn_code", dataRowDb.getObject("eam_mn_code"));

            masterDaoHelper.updateTable("eam_mn_hd", updateParams);

        }
        // dataRowDb is not re-read, so a status-1 document does not also enter this branch; each
        // call steps back exactly one level, here 2 to 1, and clears the audit fields.
        if (dataRowDb.getInt("eam_mn_stat") == 2) {
            updateParams = new DataRowImpl();
            updateParams.setObject("eam_mn_stat", 1);
            updateParams.setNull("audit_by");
            updateParams.setNull("audit_date");

            //传入旧值
            updateParams.setObject("old_eam_mn_stat", dataRowDb.getObject("eam_mn_stat"));
            updateParams.setObject("old_audit_by", dataRowDb.getObject("audit_by"));
            updateParams.setObject("old_remark", dataRowDb.getObject("remark"));
            updateParams.setObject("old_org_code", dataRowDb.getObject("org_code"));
            updateParams.setObject("old_eam_mn_code", dataRowDb.getObject("eam_mn_code"));
            masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        }
        // The status check allows only 1 or 2, so one branch above always set updateParams before
        // it is logged.
        insertLog(dataRowDb, updateParams, messageHelper.get("common.ui.button.unsubmit"));

        // Stores the reason under a new sequence value, linked by the header's global_id, which
        // the unapply-log sub-model lists.
        DataRow insertUnapplyLog = DataRowImpl.create();
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", dataRowDb.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * [审核]
     *
     * @param dataRow dataRow
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // Only a submitted document (status 1) can be confirmed; it moves to 2 with the current
        // user and server time.
        DataRow row = checkHelper.checkData("eam_mn_hd", dataRow, 1L);
        checkHelper.checkStat(row, "eam_mn_code", "eam_mn_stat", 1);
        //变更单据状态为审核状态
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("eam_mn_stat", 2);
        updateParams.setObject("audit_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());

        //传入旧值
        updateParams.setObject("old_audit_by", dataRow.getObject("audit_by"));
        updateParams.setObject("old_eam_mn_stat", dataRow.getObject("eam_mn_stat"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));

        masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.confirm"));
    }

    /**
     * [提交]
     *
     * @param dataRow dataRow
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        //判断是否存在
        DataRow row = checkHelper.checkData("eam_mn_hd", dataRow, 1L);
        //判断编辑状态是否是未提交的
        checkHelper.checkStat(row, "eam_mn_code", "eam_mn_stat", 0);

        //检查是否存在行数据
        String sql = "select 1 from eam_mn_md_dt where eam_mn_md_dt.org_code = :org_code and eam_mn_md_dt.eam_mn_code = :eam_mn_code";
        // Only eam_mn_md_dt lines count here; a document with only item lines cannot be submitted.
        Boolean flag = masterDaoHelper.hasData(sql, dataRow);

        //未维护行数据的单据不能提交
        BusinessAssertion.isTrue(flag, messageHelper.getAsFormat("eam.msg.0507", dataRow.getString("eam_mn_code")));

        //变更单据状态为提交状态
        DataRow updateParams = new DataRowImpl();
        // Moves status 0 to 1 and records the submitter; unSubmitRow clears these same fields when
        // stepping back.
        updateParams.setObject("eam_mn_stat", 1);
        updateParams.setObject("post_by", requestHelper.getUser().getUserCode());
        updateParams.setObject("post_date", masterDaoHelper.getServerDateTime());

        //传入旧值
        updateParams.setObject("old_eam_mn_stat", dataRow.getObject("eam_mn_stat"));
        updateParams.setObject("old_post_by", dataRow.getObject("post_by"));
        updateParams.setObject("old_org_code", dataRow.getObject("org_code"));
        updateParams.setObject("old_eam_mn_code", dataRow.getObject("eam_mn_code"));

        masterDaoHelper.updateTable("eam_mn_hd", updateParams);
        insertLog(dataRow, updateParams, messageHelper.get("common.ui.button.submit"));
    }

    /**
     * 记录日志
     *
     * @param dataRow      dataRow
     * @param updateParams updateParams
     * @param remark       remark
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        // log_data holds the whole update map, both the new values and the old_ values. doc_code
        // is read from the given row's eam_mn_code.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "eam_mn_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }

}
