/*
 * Backs the qc_spl_type master records, their qc_spl_prj detail rows and their attachments, and
 * pushes a type's detail rows out to the materials and inspection documents that use it. Detail
 * rows that are saved or imported go through checkRowData, which applies per-scheme-type rules to
 * spl_lev, aql, spl_ac, spl_re, fix_spl_sqty, spl_std and the qctp fields. Each saved detail row
 * is also mirrored into the parallel table qc_spl_prj_mas. After a save, afterUpdateRow rejects a
 * type whose details mix scheme types 1 to 3 with 5 or 6. The HTTP endpoints list the type's
 * materials with counts of inspection documents in status 0, 1 or 2, and read one material's
 * projects. updateQcMtrl rewrites qc_mtrl_prj and qc_mtrl_prj_mas through updataMtrlAll or
 * updataMtrlPart, then updateMtrlPrj and attOperate, and finally hands matching documents to
 * qcClService.syncQcClPrjs.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClService;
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
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;
import com.renvevex.ims.fa.web.util.AttHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 允收抽样方案Model
 */
@DataModel(value = "qc/qcSplType", supportAtt = true)
public class QcSplTypeModel extends MasterDataModel {
    /**
     * Used only by checkRowData, to test spl_std against the standard-range rules when
     * val_src_type is 2.
     */
    @Autowired
    private BsService bsService;
    /**
     * Supplies syncQcClPrjs, which updataMtrlAll and updataMtrlPart call once per material that
     * has matching documents. updateCl also uses it for getPrjDataAndComplexMtrl and getAcre.
     */
    @Autowired
    private QcClService qcClService;
    /**
     * Read in beforeUpdateRow for the org parameter bsp091, which decides tspl_ctrl on imported
     * master rows that leave it at 0.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Used by attOperate and addSplTypeAttToMtrl to delete material attachments, copy the type's
     * attachments and commit the copies.
     */
    @Autowired
    protected AttHelper attHelper;
    /**
     * Message key formatted with three arguments: the label of the controlling column, the display
     * name of its value, and the label of the column that must be empty. IS_NOT_EMPTY below takes
     * the same three arguments for the opposite rule.
     */
    private static final String IS_EMPTY = "common.condition.value.must.empty";
    private static final String IS_NOT_EMPTY = "common.condition.value.not.empty";

    /**
     * Configures the master model, its qc_spl_prj child model and the attachment child. The
     * relation, reference and number rules registered here run in the framework in addition to the
     * checks in the update and import hooks below.
     */
    public QcSplTypeModel() {
        setModelCode("qc_spl_type");
        // prj_nm is a computed count of the qc_spl_prj rows for the same org and type, so a type
        // with three detail rows lists prj_nm = 3. The default provider nulls it on new rows.
        setBaseSelectSql("select qc_spl_type.*,\n" +
                "ims_org.org_name,\n" +
                " (select count(1) from qc_spl_prj p where p.org_code = qc_spl_type.org_code and p.spl_type_code = qc_spl_type.spl_type_code) as prj_nm, " +
                "qc_tspl_type.tspl_type_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from qc_spl_type\n" +
                "left join qc_tspl_type on qc_tspl_type.org_code = qc_spl_type.org_code and qc_tspl_type.tspl_type_code = qc_spl_type.tspl_type_code\n" +
                "left join ims_org on qc_spl_type.org_code = ims_org.org_code\n" +
                "left join vi_created_name on qc_spl_type.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on qc_spl_type.updated_by=vi_updated_name.user_code\n");
        // The parallel table list is iterated in beforeUpdateRow when a detail row is deleted.
        // Inserts and updates of detail rows write qc_spl_prj_mas through insertOrUpdate.
        setParallelTables("qc_spl_prj_mas");

        // tspl_ctrl defaults to 0. On imported master rows, beforeUpdateRow treats 0 as "decide
        // from the org parameter bsp091" rather than as a value of its own.
        setDefaultValueProvider(d -> {
            d.setString("is_valid", "y");
            d.setInt("tspl_ctrl", 0);
            d.setNull("prj_nm");
        });

        // Both relation rules pass the same flag value that every relation rule in this model
        // uses. The first checks org_code against ims_org, the second checks tspl_type_code
        // against qc_tspl_type.
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        addVerificationRule(new UpdateRelationVerificationRule("tspl_type_code", "qc_tspl_type", CoreUtils.bitOr(9L)));

        // Deleting a type is refused while qc_mtrl still has rows that point at it.
        addVerificationRule(new DeleteReferenceVerificationRule("qc_mtrl"));

        //add明细
        {
            // The detail select is bound to the master's org_code and spl_type_code. It joins
            // qc_spl_prj_mas on org, seq and type to return us_qctp and qctp_codes, which live in
            // that parallel table and not in qc_spl_prj.
            SubDataModel qcsSplPrjModel = new SubDataModel("qc_spl_prj");
            qcsSplPrjModel.setBaseSelectSql("select qc_spl_prj.*,\n" +
                    "bs_spl_prj.spl_prj_name,\n" +
                    "qc_spl_sch.spl_sch_name,\n" +
                    "qc_spl_sch.spl_sch_type,\n" +
                    "bs_wp.wp_name,\n" +
                    "vi_bs_spl_tool.spl_tool_name,\n" +
                    "ims_org.org_name,\n" +
                    "vi_created_name.created_name,\n" +
                    "vi_updated_name.updated_name,\n" +
                    "qc_spl_prj_mas.us_qctp,\n" +
                    "qc_spl_prj_mas.qctp_codes\n" +
                    "from qc_spl_prj\n" +
                    "left join bs_spl_prj on bs_spl_prj.org_code = qc_spl_prj.org_code and bs_spl_prj.spl_prj_code = qc_spl_prj.spl_prj_code\n" +
                    "left join qc_spl_sch on qc_spl_sch.org_code = qc_spl_prj.org_code and  qc_spl_sch.spl_sch_code = qc_spl_prj.spl_sch_code\n" +
                    "left join bs_wp on bs_wp.org_code = qc_spl_prj.org_code and bs_wp.wp_code = qc_spl_prj.wp_code\n" +
                    "left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_spl_prj.org_code and vi_bs_spl_tool.spl_tool_code = qc_spl_prj.spl_tool_code\n" +
                    "left join ims_org on qc_spl_prj.org_code = ims_org.org_code\n" +
                    "left join vi_created_name on qc_spl_prj.created_by=vi_created_name.user_code\n" +
                    "left join vi_updated_name on qc_spl_prj.updated_by=vi_updated_name.user_code\n" +
                    "left join qc_spl_prj_mas on qc_spl_prj_mas.org_code = qc_spl_prj.org_code \n" +
                    "and qc_spl_prj_mas.seq = qc_spl_prj.seq and qc_spl_prj_mas.spl_type_code = qc_spl_prj.spl_type_code\n" +
                    "where qc_spl_prj.org_code=:org_code and qc_spl_prj.spl_type_code=:spl_type_code");
            // New detail rows start with spl_count 1 and every us_ usage flag set to y except
            // us_qctp, which is n. With us_qctp at n, checkRowData demands an empty qctp_codes.
            // spl_ac, spl_re, spl_lev, aql, us_ol_range and fix_spl_sqty start null, so
            // checkRowData sees them as not filled in.
            qcsSplPrjModel.setDefaultValueProvider(d -> {
                d.setInt("spl_count", 1);
                d.setString("us_iqc", "y");
                d.setString("us_ov", "y");
                d.setString("us_is", "y");
                d.setString("us_fq", "y");
                d.setString("us_lq", "y");
                d.setString("us_ol", "y");
                d.setString("us_fqc", "y");
                d.setString("us_oqc", "y");
                d.setString("us_ldqc", "y");
                d.setString("us_rtqc", "y");
                d.setString("us_out", "y");
                d.setString("us_pqc","y");
                d.setString("us_qctp","n");
                d.setNull("spl_ac");
                d.setNull("spl_re");
                d.setNull("spl_lev");
                d.setNull("aql");
                d.setNull("us_ol_range");
                d.setNull("fix_spl_sqty");
            });
            qcsSplPrjModel.setUpdateWhereColumns("spl_sch_type", "aql", "spl_ac", "spl_re", "spl_sch_code", "val_src_type", "spl_lev", "fix_spl_sqty", "spl_std", "qctp_codes", "us_qctp");

            qcsSplPrjModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
            // The trailing column names match display columns that the detail select returns, such
            // as spl_prj_name, spl_sch_name and spl_sch_type.
            qcsSplPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_prj_code", "bs_spl_prj", CoreUtils.bitOr(9L), "spl_prj_name"));
            qcsSplPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_sch_code", "qc_spl_sch", CoreUtils.bitOr(9L), "spl_sch_name", "spl_sch_type"));
            qcsSplPrjModel.addVerificationRule(new UpdateRelationVerificationRule("spl_tool_code", "vi_bs_spl_tool", CoreUtils.bitOr(9L), "spl_tool_name"));
            qcsSplPrjModel.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp", CoreUtils.bitOr(9L), "wp_name"));

            // Number ranges: us_ol_range from 0 to QTY_MAX_VALUE, spl_ac from 0 to INT_MAX_VALUE,
            // spl_count from 1 to INT_MAX_VALUE, and fix_spl_sqty from 1 to AMOUNT_MAX_VALUE. The
            // leading long of each rule is passed through unchanged.
            qcsSplPrjModel.addVerificationRule(new UpdateNumberVerificationRule("us_ol_range", 65536L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
            qcsSplPrjModel.addVerificationRule(new UpdateNumberVerificationRule("spl_ac", 2048L, BigDecimal.ZERO, DbConstants.INT_MAX_VALUE));
            qcsSplPrjModel.addVerificationRule(new UpdateNumberVerificationRule("spl_count", 34816L, BigDecimal.ONE, DbConstants.INT_MAX_VALUE));
            qcsSplPrjModel.addVerificationRule(new UpdateNumberVerificationRule("fix_spl_sqty", 2048L, BigDecimal.ONE, DbConstants.AMOUNT_MAX_VALUE));
            // seq numbers detail rows from 1 within a type. The same seq, together with org and
            // type, is the key that joins a detail row to its qc_spl_prj_mas row.
            qcsSplPrjModel.setAutoIncColumnCode("seq");
            qcsSplPrjModel.setAutoIncBaseNum(1);

            add(qcsSplPrjModel);
        }

        // Holds the type's ims_atts rows. updateMtrlPrj later finds them through the type's
        // global_id when val_src_type includes 4 or 5.
        add(new ImsAttsDataModel());
    }

    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // Only insert and update trigger validation. Deletes skip it and only reach the mirror
        // step at the end.
        boolean isUp = "insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType());
        DataRow dataRow = event.getCurrentRow();
        if (event.getModel() == getModel("qc_spl_prj") && isUp) {
            // Rows that carry an _import_type_ column come from an import. On an imported insert,
            // the parent qc_spl_type row is looked up by the row's org_code and spl_type_code with
            // check_type 1 before anything else is validated.
            if (dataRow.exists("_import_type_") && "insert".equals(event.getUpdateType())) {
                DataRow params = new DataRowImpl();
                params.setString("model_code", "qc_spl_type");
                params.setLong("check_type", 1L);
                params.setString("spl_type_code", dataRow.getString("spl_type_code"));
                params.setString("org_code", dataRow.getString("org_code"));
                checkHelper.checkData(params);
            }
            // Runs on updates as well as inserts, but only when the row carries a non-empty
            // spl_prj_code.
            checkUniqueSplPrj(dataRow);
            // spl_re is always derived as spl_ac + 1 before checkRowData, so the type 7 and type 0
            // rule ac = re - 1 holds. For example spl_ac "2" gives spl_re 3. Text that is not an
            // integer throws NumberFormatException, which this hook does not catch.
            if (dataRow.existsAndNotEmpty("spl_ac")) {
                dataRow.setObject("spl_re", Integer.parseInt(dataRow.getString("spl_ac")) + 1);
            }
            checkRowData(dataRow);
        }
        // For imported master rows, tspl_ctrl 0 is replaced by a value derived from bsp091: a
        // non-blank parameter gives 1, a blank one gives 2. Under a derived 2, tspl_type_code must
        // be empty. A derived 1 passes with no further check.
        if (event.getModel() == this && dataRow.exists("_import_type_")) {

            int tsplCtrl = dataRow.getInt("tspl_ctrl");
            if (tsplCtrl == 0) {
                //数据来源参数
                String tsplCtrlPrm = bsOrgPrmService.getString(dataRow.getString("org_code"), "bsp091", false);
                tsplCtrl = StringUtils.isNotBlank(tsplCtrlPrm) ?  1 : 2;
                //否時不可有值
                if (tsplCtrl == 2 && dataRow.existsAndNotEmpty("tspl_type_code")) {
                    String message = messageHelper.getAsFormat(IS_EMPTY,
                        new Object[]{messageHelper.getColumn("tspl_ctrl"), columnMapHelper.getColumnValueName("tspl_ctrl", 2), messageHelper.getColumn("tspl_type_code")});
                    throw new BusinessException(message);
                }
            } else {
                // An explicit tspl_ctrl of 1 requires tspl_type_code. Any other non-zero value,
                // such as 2, requires it to be empty, and the error message always names value 2.
                if(tsplCtrl == 1) {
                    if (dataRow.notExistsOrIsEmpty("tspl_type_code")) {
                        String message = messageHelper.getAsFormat(IS_NOT_EMPTY,
                            new Object[]{messageHelper.getColumn("tspl_ctrl"), columnMapHelper.getColumnValueName("tspl_ctrl", 1), messageHelper.getColumn("tspl_type_code")});
                        throw new BusinessException(message);
                    }
                } else if(dataRow.existsAndNotEmpty("tspl_type_code")){
                    String message = messageHelper.getAsFormat(IS_EMPTY,
                        new Object[]{messageHelper.getColumn("tspl_ctrl"), columnMapHelper.getColumnValueName("tspl_ctrl", 2), messageHelper.getColumn("tspl_type_code")});
                    throw new BusinessException(message);
                }
            }


        }


        // Runs for every detail change, imported or not. Inserts and updates upsert the
        // qc_spl_prj_mas row from the same DataRow. Deletes remove the matching row from each
        // parallel table, and qc_spl_prj_mas is the only one configured.
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isDelete = "delete".equals(event.getUpdateType());
        if (event.getModel() == getModel("qc_spl_prj")) {
            if (isInsert || isUpdate) {
                insertOrUpdate("qc_spl_prj_mas", dataRow);
            }
            if (isDelete) {
                for (String parallelTableName : getParallelTables()) {
                    existsAndDelete(parallelTableName, dataRow);
                }
            }
        }
    }

    /**
     * Runs only for inserted or updated rows that carry a qc_spl_prj entry. It reads the type's
     * saved detail rows back from the database and fails when scheme types 1 to 3 and 5 or 6 are
     * both present. Types 4, 7 and 0 are not selected, so they never trigger the conflict.
     */
    protected void afterUpdateRow(final UpdateRowEventObject event) {
        //是否抽样维护
        DataRow dataRow = event.getCurrentRow();
        boolean isPrjUp = ("insert".equals(event.getUpdateType()) || "update".equals(event.getUpdateType())) && event.getCurrentRow().exists("qc_spl_prj");
        if (isPrjUp) {
            // The old-value fallback lets the key resolve even when org_code or spl_type_code was
            // not changed in this update.
            String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
            String splTypeCode = DataRowUtils.getStringOrOld(dataRow, "spl_type_code");
            String sql = "select qc_spl_prj.spl_prj_code,\n" +
                    "qc_spl_sch.spl_sch_type\n" +
                    "from\n" +
                    " qc_spl_prj\n" +
                    "left join qc_spl_sch on\n" +
                    " qc_spl_prj.org_code = qc_spl_sch.org_code\n" +
                    " and qc_spl_prj.spl_sch_code = qc_spl_sch.spl_sch_code\n" +
                    "where\n" +
                    " qc_spl_prj.org_code =:org_code\n" +
                    " and qc_spl_prj.spl_type_code =:spl_type_code\n" +
                    " and qc_spl_sch.spl_sch_type in(1,2,3,5, 6)";
            DataRow params = DataRowImpl.create();
            params.setString("org_code", orgCode);
            params.setString("spl_type_code", splTypeCode);
            DataTable dataTable = masterDaoHelper.select(sql, params);
            // An empty or null result means no detail row uses scheme types 1, 2, 3, 5 or 6, so
            // there is nothing to compare.
            if (dataTable != null && !dataTable.isEmpty()) {
                List<DataRowImpl> rows = dataTable.getRows();
                boolean hasType1To3 = false;
                boolean hasType5Or6 = false;
                DataRowImpl oldRow = null;
                // oldRow keeps the latest row of the group seen first, until a row of the other
                // group appears. Trace rows A(1), B(2), C(5): A sets oldRow to A, B moves it to B,
                // and C sets hasType5Or6 but leaves oldRow at B. The error then names C and B.
                for (DataRowImpl row : rows) {
                    if (Arrays.asList(1, 2, 3).contains(DataRowUtils.getIntOrOld(row, "spl_sch_type"))) {
                        hasType1To3 = true;
                        // 如果5和6没有配置
                        if (!hasType5Or6) {
                            oldRow = row;
                        }
                    }
                    if (6 == row.getInt("spl_sch_type") || 5 == row.getInt("spl_sch_type")) {
                        hasType5Or6 = true;
                        // 如果1到3没有配置
                        if (!hasType1To3) {
                            oldRow = row;
                        }
                    }
                    if (hasType1To3 && hasType5Or6) {
                        // Message arguments, in order: the conflicting row's project code, the
                        // display name of its scheme type, the earlier row's project code, and the
                        // display name of the earlier row's scheme type.
                        String message = messageHelper.getAsFormat("qc.msg.0011", new Object[]{row.getString("spl_prj_code"), columnMapHelper.getColumnValueName("spl_sch_type", row.getInt("spl_sch_type")),
                                oldRow.getString("spl_prj_code"), columnMapHelper.getColumnValueName("spl_sch_type", oldRow.getInt("spl_sch_type"))});
                        throw new BusinessException(message);
                    }
                }
            }
        }
    }

    /**
     * Runs the framework's own virtual-import check first, then validates qc_spl_prj rows. A
     * column that is absent passes. A column that is present but empty is rejected, so a row
     * without a spl_prj_code column is not caught here.
     */
    protected void beforeVirtualImportRow(final ImportRowEventObject event) {
        checkVirtualImportRow(event);
        if (event.getModel() == getModel("qc_spl_prj")) {
            DataRow dataRow = event.getCurrentRow();
            if (dataRow.existsAndIsEmpty("spl_prj_code")) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.get("column.spl_prj_code")}));
            }
            if (dataRow.existsAndIsEmpty("spl_sch_code")) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.get("column.spl_sch_code")}));
            }
            if (dataRow.existsAndIsEmpty("val_src_type")) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.is.null", new Object[]{messageHelper.get("column.val_src_type")}));
            }
            // The same spl_ac + 1 derivation as in beforeUpdateRow, done before checkRowData so
            // imported rows are judged exactly as saved rows are.
            if (dataRow.existsAndNotEmpty("spl_ac")) {
                dataRow.setObject("spl_re", Integer.parseInt(dataRow.getString("spl_ac")) + 1);
            }
            checkRowData(dataRow);
        }
        // The event is marked applied for every model, not only for detail rows.
        event.setApplied(true);
    }

    /**
     * Only the "import" step of a virtual import of qc_spl_prj is handled here. Each result row
     * that has no error yet is validated again. Any RuntimeException, including
     * NumberFormatException from a bad spl_ac, is written into _error_message_ instead of being
     * thrown, so one bad row does not stop the rest. rebuildResult then runs on the updated table.
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        if ("import".equals(importParams.getString("step"))) {
            boolean isImport = "y".equals(importParams.getString("virtual_import"));
            if ("qc_spl_prj".equals(importParams.getString("model_code")) && isImport) {
                DataTable dataTable = result.getObject("result_data", DataTable.class);
                List<DataRowImpl> dataRows = dataTable.getRows();
                for (DataRowImpl row : dataRows) {
                    if (row.notExistsOrIsEmpty("_error_message_")) {
                        try {
                            if (row.existsAndNotEmpty("spl_ac")) {
                                row.setObject("spl_re", Integer.parseInt(row.getString("spl_ac")) + 1);
                            }
                            checkRowData(row);
                        } catch (RuntimeException e) {
                            row.setString("_error_message_", e.getMessage());
                        }
                    }
                }
                importHelper.rebuildResult(importParams, result);
            }
        }
    }

    /**
     * Returns an empty table, rather than querying, when org_code or spl_type_code is missing.
     * Otherwise it returns the type's qc_mtrl rows. Because of the inner join, a material with no
     * bs_mtrl row is left out. prj_num counts that material's qc_mtrl_prj rows, and global_id is
     * selected because attOperate uses it as the attachment reference.
     */
    protected DataTable selectMtrlData(final Params params) {
        DataTable mtrlTable = new DataTable();
        String orgCode = params.getString("org_code");
        String splTypeCode = params.getString("spl_type_code");
        if (StringUtils.isEmpty(orgCode) || StringUtils.isEmpty(splTypeCode)) {
            return mtrlTable;
        }
        String sql = "select qc_mtrl.global_id,qc_mtrl.org_code,qc_mtrl.mtrl_code,\n" +
                "bs_mtrl.mtrl_name,\n" +
                "bs_mtrl.mtrl_desc,\n" +
                "(select count(*) from qc_mtrl_prj where qc_mtrl_prj.org_code = qc_mtrl.org_code \n" +
                "and qc_mtrl_prj.mtrl_code = qc_mtrl.mtrl_code) as prj_num \n" +
                "from qc_mtrl \n" +
                " inner join bs_mtrl on qc_mtrl.org_code = bs_mtrl.org_code and qc_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" +
                " where qc_mtrl.org_code = :org_code \n" +
                "and qc_mtrl.spl_type_code = :spl_type_code ";
        mtrlTable = masterDaoHelper.select(sql, params);
        return mtrlTable;
    }

    /**
     * Returns an empty table when org_code or mtrl_code is missing. The query receives only these
     * two keys, copied into mtrlParams, whatever else the row holds.
     */
    protected DataTable selectClData(final DataRow params) {
        DataTable clList = new DataTable();
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");

        if (StringUtils.isEmpty(orgCode) || StringUtils.isEmpty(mtrlCode)) {
            return clList;
        }

        DataRow mtrlParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(mtrlParams, params, "org_code", "mtrl_code");

        // temp_complex lists valid composite materials that contain this material. temp_cl keeps
        // unaudited documents in status 0, 1 or 2 on this material or one of those composites,
        // counting their sub_mtrl_code entries. The final filter keeps plain-material documents
        // with no sub codes and composite documents with at least one sub code. The output does
        // not include mtrl_code.
        String sql = " with temp_complex as (\n" +
                "--不为空，则同步物料为组合物料的子物料编码\n" +
                "select b.org_code, b.complex_mtrl_code \n" +
                "from bs_complex_mtrl b \n" +
                "inner join bs_complex_mtrl_hd h on h.org_code =b.org_code and h.complex_mtrl_code =b.complex_mtrl_code \n" +
                "where 1=1\n" +
                "and h.is_valid ='y' \n" +
                "and b.org_code =:org_code and b.mtrl_code =:mtrl_code \n" +
                "),\n" +
                "temp_cl as (\n" +
                "--查询检验单及检验单检验项目子物料编码情况\n" +
                "select cl.org_code ,cl.cl_code,cl.mg_type,cl.cl_stat ,cl.sd_date,cl.mtrl_code,cl.sd_user ,count(prj.sub_mtrl_code) count_sub_mtrl from qc_cl cl \n" +
                "left join qc_cl_prj prj on prj.org_code =cl.org_code and prj.cl_code =cl.cl_code\n" +
                "where cl.org_code =:org_code \n" +
                "and (cl.mtrl_code =:mtrl_code or cl.mtrl_code in (select complex_mtrl_code from temp_complex)) -- 检验单物料编码为当前同步物料或同步物料的组合物料编码\n" +
                "and cl.cl_stat in (0,1,2) --制单、待检、检验中；不考虑开箱抽样\n" +
                " and cl.is_audit = 'n' \n" +
                "group by cl.org_code ,cl.cl_code,cl.mg_type,cl.cl_stat ,cl.sd_date,cl.mtrl_code ,cl.sd_user\n" +
                ")\n" +
                "select cl.org_code ,cl.cl_code,cl.mg_type,cl.cl_stat ,cl.sd_date ,\n" +
                "count(p.global_id) qc_spl_prj_count,--检验项目个数\n" +
                "sdu.user_name sd_by --送检人名称\n" +
                "from qc_mtrl q \n" +
                "inner join temp_cl cl on cl.org_code =q.org_code and cl.mtrl_code =q.mtrl_code \n" +
                "left join qc_cl_prj p on p.org_code =cl.org_code and p.cl_code =cl.cl_code \n" +
                "left join ims_user sdu on sdu.user_code =cl.sd_user \n" +
                "where 1=1 \n" +
                "and q.org_code =:org_code and ((q.mtrl_code =:mtrl_code and cl.count_sub_mtrl = 0) --检验单物料编码为当前同步物料且检验项目自物料编码全为空\n" +
                "or (q.mtrl_code in (select complex_mtrl_code from temp_complex) and cl.count_sub_mtrl >0))\n" +
                "group by cl.org_code ,cl.cl_code ,cl.cl_stat ,cl.sd_date,sdu.user_name,cl.mg_type\n" +
                "\n";
        clList = masterDaoHelper.select(sql, mtrlParams);
        return clList;
    }

    /**
     * Both keys are required. The result holds mtrl_list from selectMtrlData and cl_list. When
     * there are no materials, cl_list is an empty table and no document query runs.
     */
    @ResponseBody
    @RequestMapping(value = "/getQcMtrlList", method = RequestMethod.POST)
    protected DataRow getQcMtrlList(@RequestBody final Params params) {
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "spl_type_code", 3L);

        DataRow result = DataRowImpl.create();
        DataTable mtrlList = selectMtrlData(params);
        result.setObject("mtrl_list", mtrlList);
        if (mtrlList.isNotEmpty()) {
            DataRow clParams = DataRowImpl.create();
            // This single is_valid value is bound both to qc_mtrl.is_valid and to the composite
            // header's is_valid inside getClDataBySplType.
            clParams.setObject("is_valid", "y");
            BsUtils.setColumnCodeAndValueFromRow(clParams, params, "org_code", "spl_type_code");
            DataTable clTable = getClDataBySplType(clParams);
            // cl_num is the number of cl_list rows whose mtrl_code equals the material's. For
            // example, three documents on material M1 give M1 cl_num 3, and a material with no
            // documents gets 0.
            mtrlList.forEach(mtrlRow -> {
                long count = clTable.stream().filter(clRow -> Objects.equals(clRow.getString("mtrl_code"), mtrlRow.get("mtrl_code"))).count();
                mtrlRow.setObject("cl_num", (int) count);
            });
            result.setObject("cl_list", clTable);
        } else {
            result.setObject("cl_list", new DataTable());
        }
        return result;
    }

    /**
     * Returns an empty row when org_code or mtrl_code is missing. Otherwise it returns the
     * material's qc_mtrl_prj row with scheme and tool names joined in.
     */
    @ResponseBody
    @RequestMapping(value = "/getQcMtrlPrj", method = RequestMethod.POST)
    protected DataRow getQcMtrlPrj(@RequestBody final Params params) {
        DataRow dataRow = DataRowImpl.create();
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        if (StringUtils.isEmpty(orgCode) || StringUtils.isEmpty(mtrlCode)) {
            return dataRow;
        }
        String sql = "select qc_mtrl_prj.spl_prj_code,qc_mtrl_prj.spl_prj_name,\n" +
                "qc_spl_sch.spl_sch_code,qc_spl_sch.spl_sch_name,\n" +
                "vi_bs_spl_tool.spl_tool_code,vi_bs_spl_tool.spl_tool_name,\n" +
                "qc_mtrl_prj.val_src_type,qc_mtrl_prj.spl_count \n" +
                "from qc_mtrl_prj \n" +
                " left join bs_spl_prj on bs_spl_prj.org_code = qc_mtrl_prj.org_code and \n" +
                " bs_spl_prj.spl_prj_code = qc_mtrl_prj.spl_prj_code \n" +
                " left join qc_spl_sch on qc_spl_sch.org_code = qc_mtrl_prj.org_code and \n" +
                " qc_spl_sch.spl_sch_code = qc_mtrl_prj.spl_sch_code \n" +
                " left join vi_bs_spl_tool on vi_bs_spl_tool.org_code = qc_mtrl_prj.org_code \n" +
                " and vi_bs_spl_tool.spl_tool_code = qc_mtrl_prj.spl_tool_code\n" +
                " where qc_mtrl_prj.org_code = :org_code and qc_mtrl_prj.mtrl_code = :mtrl_code ";
        dataRow = masterDaoHelper.selectOne(sql, params);
        return dataRow;
    }

    /**
     * Requires val_src_type, operate, org_code and spl_type_code, and checks "modify" authority on
     * the org before anything is read or written.
     */
    @ResponseBody
    @RequestMapping(value = "/updateQcMtrl", method = RequestMethod.POST)
    protected void updateQcMtrl(@RequestBody final Params params) {
        checkHelper.checkParams(params, "val_src_type", 3L);
        checkHelper.checkParams(params, "operate", 3L);
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "spl_type_code", 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        // The type's detail rows are loaded together with their qc_spl_prj_mas columns, and these
        // become the template for every material's projects. This is the only path in the flow
        // that also selects remark.
        String sql = "select qc_spl_prj.org_code, qc_spl_prj.spl_type_code, qc_spl_prj.seq, qc_spl_prj.spl_prj_code, " +
                "qc_spl_prj.spl_sch_code, qc_spl_prj.spl_lev, qc_spl_prj.aql, \n" +
                "qc_spl_prj.fix_spl_sqty, qc_spl_prj.spl_ac, qc_spl_prj.spl_re, qc_spl_prj.spl_tool_code, " +
                "qc_spl_prj.val_src_type, qc_spl_prj.spl_std, qc_spl_prj.spl_count, qc_spl_prj.wp_code, \n" +
                "qc_spl_prj.us_iqc, qc_spl_prj.us_ov, qc_spl_prj.us_is, qc_spl_prj.us_fq, qc_spl_prj.us_lq, " +
                "qc_spl_prj.us_ol, qc_spl_prj.us_fqc, qc_spl_prj.us_oqc, qc_spl_prj.us_ldqc, qc_spl_prj.us_rtqc, " +
                "qc_spl_prj.us_out, qc_spl_prj.us_pqc, \n" +
                "qc_spl_prj.us_ol_range, qc_spl_prj.remark,qc_spl_prj_mas.us_qctp,qc_spl_prj_mas.qctp_codes \n" +
                "from qc_spl_prj \n" +
                "left join qc_spl_prj_mas on qc_spl_prj_mas.org_code = qc_spl_prj.org_code \n" +
                "and qc_spl_prj_mas.seq = qc_spl_prj.seq and qc_spl_prj_mas.spl_type_code = qc_spl_prj.spl_type_code\n" +
                "where qc_spl_prj.org_code = :org_code " +
                " and qc_spl_prj.spl_type_code = :spl_type_code ";
        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("spl_type_code", params.getString("spl_type_code"));
        DataTable dataTable = masterDaoHelper.select(sql, selParams);
        // With no detail rows, nothing is rewritten. This also guarantees that updateMtrlPrj can
        // read qc_spl_prj_list.get(0).
        if (dataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0045", new Object[]{params.getString("spl_type_code")}));
        }
        // Stored back on the same params object, which updataMtrlAll and updataMtrlPart read as
        // qc_spl_prj_list.
        params.setObject("qc_spl_prj_list", dataTable.getRows());
        String operate = params.getString("operate");
        Object varSrcType = params.getObject("val_src_type");
        // val_src_type is comma-separated text: "1,4" becomes [1, 4]. Any piece that is not an
        // integer throws NumberFormatException before any write.
        String[] types = varSrcType.toString().split(",");
        int[] valSrcType = Arrays.stream(types).mapToInt(Integer::parseInt).toArray();
        // "all" rewrites every material of the type found by selectMtrlData. Any other operate
        // value rewrites only the client-supplied qc_mtrl_list.
        if ("all".equals(operate)) {
            updataMtrlAll(params, valSrcType);
        } else {
            updataMtrlPart(params, valSrcType);
        }
    }

    /**
     * Projects are rewritten for all the type's materials first. Then each material's documents
     * found by selectClData are sent to syncQcClPrjs with org, material, the document table and
     * the raw val_src_type text. A material with no matching documents is skipped.
     */
    protected void updataMtrlAll(Params params, int[] type) {
        DataTable qcMtrlListTable = selectMtrlData(params);
        if (qcMtrlListTable.isNotEmpty()) {
            List<DataRowImpl> qcSplPrjList = params.getObject("qc_spl_prj_list", List.class);
            updateMtrlPrj(qcMtrlListTable.getRows(), qcSplPrjList, params, type);
            qcMtrlListTable.forEach(mtrlRow -> {
                DataTable clTable = selectClData(mtrlRow);
                if (clTable.isNotEmpty()) {
                    DataRow syncRow = DataRowImpl.create();
                    BsUtils.setColumnCodeAndValueFromRow(syncRow, mtrlRow, "org_code", "mtrl_code");
                    DataTable clDataTable = new DataTable();
                    // The documents are moved into a fresh DataTable so that cl_codes holds only
                    // this material's rows.
                    clDataTable.getRows().addAll(clTable.getRows());
                    syncRow.setObject("cl_codes", clDataTable);
                    syncRow.setObject("val_src_type", params.getObject("val_src_type"));
                    qcClService.syncQcClPrjs(syncRow);
                }
            });
        }

    }

    /**
     * qc_mtrl_list is mandatory here, while qc_cl_list is optional. Without qc_cl_list, only the
     * material projects are rewritten and no document sync happens.
     */
    protected void updataMtrlPart(Params params, int[] type) {
        checkHelper.checkParams(params, "qc_mtrl_list", 3L);
        DataTable mtrlTable = params.getObject("qc_mtrl_list", DataTable.class);
        if (!mtrlTable.isEmpty()) {
            List<DataRowImpl> qcSplPrjList = params.getObject("qc_spl_prj_list", List.class);
            updateMtrlPrj(mtrlTable.getRows(), qcSplPrjList, params, type);
            if (params.existsAndNotEmpty("qc_cl_list")) {
                DataTable clTable = params.getObject("qc_cl_list", DataTable.class);
                if (!clTable.isEmpty()) {
                    mtrlTable.forEach(mtrlRow -> {
                        // Documents are matched to materials by equal mtrl_code. A material with
                        // no matching document in qc_cl_list is not synced.
                        List<DataRowImpl> clByMtrlList = clTable.stream().filter(clRow -> Objects.equals(mtrlRow.getString("mtrl_code"), clRow.getString("mtrl_code"))).collect(Collectors.toList());
                        if (!clByMtrlList.isEmpty()) {
                            DataRow syncRow = DataRowImpl.create();
                            BsUtils.setColumnCodeAndValueFromRow(syncRow, mtrlRow, "org_code", "mtrl_code");
                            DataTable clDataTable = new DataTable();
                            clDataTable.getRows().addAll(clByMtrlList);
                            syncRow.setObject("cl_codes", clDataTable);
                            syncRow.setObject("val_src_type", params.getObject("val_src_type"));
                            qcClService.syncQcClPrjs(syncRow);
                        }
                    });
                }
            }
        }
    }

    /**
     * Rewrites qc_mtrl_prj and qc_mtrl_prj_mas for each given material from the type's detail
     * rows, then copies attachments. The type rows are indexed by spl_prj_code. If two rows shared
     * a code the later one would win, though checkUniqueSplPrj keeps codes unique within a type on
     * save.
     */
    protected void updateMtrlPrj(List<DataRowImpl> qcMtrlListRows, List<DataRowImpl> qcSplPrjListRows, Params params, final int[] type) {
        Map<String, DataRowImpl> qcSplTypePrjMqp = new HashMap<>(16);
        // A single requested source switches on the filtering further down. For example [1] gives
        // true, while [1, 4] gives false, so adding the attachment option turns the source filter
        // off.
        boolean isNotAll = type.length == 1;
        for (DataRowImpl qcSplPrjRow : qcSplPrjListRows) {
            qcSplTypePrjMqp.put(qcSplPrjRow.getString("spl_prj_code"), qcSplPrjRow);
        }
        // The type's attachments are loaded once, and only when 4 or 5 is requested. Otherwise
        // qcSplTypeAttDataTable stays null, which addSplTypeAttToMtrl treats as nothing to copy.
        boolean synAttrs = IntStream.of(type).anyMatch(srcType -> srcType == 4 || srcType == 5);
        DataTable qcSplTypeAttDataTable = null;
        if (synAttrs) {
            DataRow findSplTypeParams = DataRowImpl.create();
            // The type row is found from the first detail row's org and type. updateQcMtrl has
            // already made sure the list is not empty.
            findSplTypeParams.setString("spl_type_code", qcSplPrjListRows.get(0).getString("spl_type_code"));
            findSplTypeParams.setString("org_code", qcSplPrjListRows.get(0).getString("org_code"));
            DataRow qcSqlTypeRow = checkHelper.checkData("qc_spl_type", findSplTypeParams, 1L);
            String attSql = "select * from ims_atts where att_ref_id=:att_ref_id ";
            DataRow attParam = DataRowImpl.create();
            attParam.setObject("att_ref_id", qcSqlTypeRow.getString("global_id"));
            qcSplTypeAttDataTable = masterDaoHelper.select(attSql, attParam);
        }
        DataRow mtrlPrjParams = DataRowImpl.create();
        String mtrlPrjSql = " select qc_mtrl_prj.org_code, qc_mtrl_prj.mtrl_code, qc_mtrl_prj.seq, qc_mtrl_prj.spl_prj_code, qc_mtrl_prj.spl_sch_code, qc_mtrl_prj.spl_lev, qc_mtrl_prj.aql,\n" +
                " qc_mtrl_prj.fix_spl_sqty, qc_mtrl_prj.spl_ac, qc_mtrl_prj.spl_re, qc_mtrl_prj.spl_tool_code, qc_mtrl_prj.val_src_type, qc_mtrl_prj.spl_std, qc_mtrl_prj.spl_count, qc_mtrl_prj.wp_code, qc_mtrl_prj.us_iqc,\n" +
                " qc_mtrl_prj.us_ov, qc_mtrl_prj.us_is, qc_mtrl_prj.us_fq, qc_mtrl_prj.us_lq, qc_mtrl_prj.us_ol, qc_mtrl_prj.us_fqc, qc_mtrl_prj.us_oqc, qc_mtrl_prj.us_ldqc, qc_mtrl_prj.us_rtqc, qc_mtrl_prj.us_out, qc_mtrl_prj.us_ol_range,qc_mtrl_prj.us_pqc,\n" +
                " qc_mtrl_prj.sku_code, \n" +
                " qc_mtrl_prj_mas.us_qctp,\n" +
                " qc_mtrl_prj_mas.qctp_codes\n" +
                " from qc_mtrl_prj \n" +
                " left join qc_mtrl_prj_mas on qc_mtrl_prj_mas.org_code = qc_mtrl_prj.org_code \n" +
                " and qc_mtrl_prj_mas.seq = qc_mtrl_prj.seq and qc_mtrl_prj_mas.mtrl_code = qc_mtrl_prj.mtrl_code\n" +
                " where qc_mtrl_prj.org_code = :org_code and qc_mtrl_prj.mtrl_code = :mtrl_code order by seq asc";
        for (DataRowImpl qcMtrlRow : qcMtrlListRows) {
            mtrlPrjParams.clear();
            mtrlPrjParams.setString("org_code", params.getString("org_code"));
            mtrlPrjParams.setString("mtrl_code", qcMtrlRow.getString("mtrl_code"));
            // The org always comes from params, not from the material row, so every material is
            // read under the request's org.
            DataTable qcMtrlPrjTable = masterDaoHelper.select(mtrlPrjSql, mtrlPrjParams);
            List<DataRowImpl> qcMtrlPrjListTemp = new ArrayList<>(16);
            if (qcMtrlPrjTable.isNotEmpty()) {
                List<DataRowImpl> qcMtrlPrjList = qcMtrlPrjTable.getRows();
                List<DataRowImpl> qcMtrlPrjSameList = new ArrayList<>(16);
                List<DataRowImpl> qcMtrlPrjSpecList = new ArrayList<>(16);
                // Every existing material project is deleted in this loop. The lists collected
                // here decide which of them are written back.
                for (DataRowImpl qcMtrlPrjRow : qcMtrlPrjList) {
                    if (1 == qcMtrlPrjRow.getInt("val_src_type")) {
                        qcMtrlPrjSameList.add(qcMtrlPrjRow);
                    } else if (2 == qcMtrlPrjRow.getInt("val_src_type")) {
                        qcMtrlPrjSpecList.add(qcMtrlPrjRow);
                    }
                    DataRowImpl qcSplTypePrjData = qcSplTypePrjMqp.get(qcMtrlPrjRow.getString("spl_prj_code"));
                    // True only when every requested source is 3. For example [3] drops the
                    // material's own projects that the type lacks, while [3, 1] keeps them.
                    boolean isDelet = IntStream.of(type).allMatch(srcType -> srcType == 3);
                    // Material projects whose spl_prj_code is not in the type are kept. For
                    // example, with type [1, 2], material rows A and X and type rows A and B, X is
                    // kept and A is replaced, so the insert order is X, A, B.
                    if (qcSplTypePrjData == null && !isDelet) {
                        qcMtrlPrjListTemp.add(qcMtrlPrjRow);
                    }
                    // deleteTable receives the row with old_ key columns set. This is the same
                    // shape that setOldColumnCodeAndValueFromRow builds for deletes in updateCl.
                    // The old_ keys stay on kept rows when they are reinserted.
                    qcMtrlPrjRow.setObject("old_org_code", qcMtrlPrjRow.getString("org_code"));
                    qcMtrlPrjRow.setObject("old_seq", qcMtrlPrjRow.getObject("seq"));
                    qcMtrlPrjRow.setObject("old_mtrl_code", qcMtrlPrjRow.getObject("mtrl_code"));
                    masterDaoHelper.deleteTable("qc_mtrl_prj", qcMtrlPrjRow);
                    // A non-null qctp field can only come from an existing qc_spl_prj_mas join
                    // match, so the mas row is deleted only when one was found.
                    if (qcMtrlPrjRow.existsAndNotNull("qctp_codes") || qcMtrlPrjRow.existsAndNotNull("us_qctp")) {
                        masterDaoHelper.deleteTable("qc_mtrl_prj_mas", qcMtrlPrjRow);
                    }
                }
                for (DataRowImpl splPrjRow : qcSplPrjListRows) {
                    DataRowImpl newSplPrjRow = new DataRowImpl();
                    // Each type row is copied, so the shared template rows keep their own values
                    // for the next material. spl_type_code is cleared and mtrl_code is set because
                    // the rows are written to qc_mtrl_prj.
                    newSplPrjRow.addAll(splPrjRow);
                    newSplPrjRow.setNull("spl_type_code");
                    newSplPrjRow.setString("mtrl_code", qcMtrlRow.getString("mtrl_code"));
                    qcMtrlPrjListTemp.add(newSplPrjRow);
                }
                // With a single source, temp rows of the opposite source are dropped and the
                // material's own rows of that source are added back. Example with type [1]:
                // material rows A(1) and B(2), type rows A(1) and C(2). The list becomes A from
                // the type plus B from the material, and C is dropped.
                if (isNotAll) {
                    int valSrcType = type[0];
                    Iterator<DataRowImpl> iterator = qcMtrlPrjListTemp.iterator();
                    while (iterator.hasNext()) {
                        DataRowImpl qcMtrlPrj = iterator.next();
                        if (valSrcType == 1) {
                            if (2 == qcMtrlPrj.getInt("val_src_type")) {
                                iterator.remove();
                            }
                        } else if (valSrcType == 2) {
                            if (1 == qcMtrlPrj.getInt("val_src_type")) {
                                iterator.remove();
                            }
                        }
                    }
                    if (valSrcType == 1) {
                        qcMtrlPrjListTemp.addAll(qcMtrlPrjSpecList);
                    } else if (valSrcType == 2) {
                        qcMtrlPrjListTemp.addAll(qcMtrlPrjSameList);
                    }
                }
                // 类型行与物料行的 seq 各自编号, 写入时按列表顺序重新从 1 编号
                Integer seq = 1;
                for (DataRowImpl qcMtrlPrjRow : qcMtrlPrjListTemp) {
                    qcMtrlPrjRow.setInt("seq", seq);
                    masterDaoHelper.insertTable("qc_mtrl_prj", qcMtrlPrjRow);
                    // As with the deletes, a qc_mtrl_prj_mas row is written only when the row
                    // carries a non-null us_qctp or qctp_codes.
                    if (qcMtrlPrjRow.existsAndNotNull("qctp_codes") || qcMtrlPrjRow.existsAndNotNull("us_qctp")) {
                        masterDaoHelper.insertTable("qc_mtrl_prj_mas", qcMtrlPrjRow);
                    }
                    seq++;
                }
            } else {
                // A material with no projects yet gets a fresh select of the type's rows. These
                // are freshly loaded objects, so they can be changed in place without touching the
                // template list.
                String sql = " select qc_spl_prj.org_code, qc_spl_prj.spl_type_code, qc_spl_prj.seq, qc_spl_prj.spl_prj_code, qc_spl_prj.spl_sch_code, qc_spl_prj.spl_lev, qc_spl_prj.aql, \n" +
                        " qc_spl_prj.fix_spl_sqty, qc_spl_prj.spl_ac, qc_spl_prj.spl_re, qc_spl_prj.spl_tool_code, qc_spl_prj.val_src_type, qc_spl_prj.spl_std, qc_spl_prj.spl_count,\n" +
                        " qc_spl_prj.wp_code, qc_spl_prj.us_iqc, qc_spl_prj.us_ov, qc_spl_prj.us_is, qc_spl_prj.us_fq, qc_spl_prj.us_lq, qc_spl_prj.us_ol, qc_spl_prj.us_fqc, qc_spl_prj.us_oqc, qc_spl_prj.us_ldqc,\n" +
                        " qc_spl_prj.us_rtqc, qc_spl_prj.us_out, qc_spl_prj.us_ol_range,qc_spl_prj.us_pqc, \n" +
                        " qc_spl_prj_mas.us_qctp,\n" +
                        " qc_spl_prj_mas.qctp_codes\n" +
                        " from qc_spl_prj \n" +
                        " left join qc_spl_prj_mas on qc_spl_prj_mas.org_code = qc_spl_prj.org_code \n" +
                        " and qc_spl_prj_mas.seq = qc_spl_prj.seq and qc_spl_prj_mas.spl_type_code = qc_spl_prj.spl_type_code\n" +
                        " where qc_spl_prj.org_code = :org_code and qc_spl_prj.spl_type_code = :spl_type_code";
                DataRow prjParams = DataRowImpl.create();
                prjParams.setObject("org_code", params.getObject("org_code"));
                prjParams.setObject("spl_type_code", params.getObject("spl_type_code"));
                DataTable splPrjTalbe = masterDaoHelper.select(sql, prjParams);
                if (splPrjTalbe.isNotEmpty()) {
                    // All of the material's qc_mtrl_prj_mas rows are removed before the new rows
                    // go in with seq counting from 1.
                    String deMasSql = "delete from qc_mtrl_prj_mas where org_code =:org_code and mtrl_code = :mtrl_code";
                    DataRow delRow = DataRowImpl.create();
                    BsUtils.setColumnCodeAndValueFromRow(delRow, qcMtrlRow, "org_code", "mtrl_code");
                    masterDaoHelper.update(deMasSql, delRow);
                    Integer seq = 1;
                    for (DataRowImpl qcSplPrjRow : splPrjTalbe.getRows()) {
                        qcSplPrjRow.setObject("seq", seq);
                        qcSplPrjRow.setObject("mtrl_code", qcMtrlRow.getObject("mtrl_code"));
                        qcSplPrjRow.setNull("spl_type_code");
                        masterDaoHelper.insertTable("qc_mtrl_prj", qcSplPrjRow);
                        if (qcSplPrjRow.existsAndNotNull("qctp_codes") || qcSplPrjRow.existsAndNotNull("us_qctp")) {
                            masterDaoHelper.insertTable("qc_mtrl_prj_mas", qcSplPrjRow);
                        }
                        seq++;
                    }
                }
            }
            // Runs for every material, whichever branch was taken and even when nothing was
            // inserted.
            attOperate(type, qcMtrlRow, qcSplTypeAttDataTable);
        }
    }

    /**
     * When 5 is requested, every attachment of the material is removed through attHelper and from
     * ims_atts by att_code, and then the type's attachments are copied. When only 4 is requested,
     * the copies are added without deleting, so repeating the call adds another set. If both 4 and
     * 5 are given, the 5 branch wins.
     */
    private void attOperate(int[] type, DataRow qcMtrlRow, DataTable qcSplTypeAttDataTable) {
        boolean addAttrs = IntStream.of(type).anyMatch(srcType -> srcType == 4);
        boolean oldDelAddNewAttrs = IntStream.of(type).anyMatch(srcType -> srcType == 5);
        if (oldDelAddNewAttrs) {
            String attSql = "select * from ims_atts where att_ref_id=:att_ref_id ";
            DataRow attParam = DataRowImpl.create();
            attParam.setObject("att_ref_id", qcMtrlRow.getString("global_id"));
            DataTable qcMtrlAttDataTable = masterDaoHelper.select(attSql, attParam);
            if (qcMtrlAttDataTable.isNotEmpty()) {
                String delImsAttsSql = "delete from ims_atts where att_code=:att_code ";
                qcMtrlAttDataTable.forEach(qcMtrlAttRow -> {
                    attHelper.delete(qcMtrlAttRow);
                    masterDaoHelper.update(delImsAttsSql, qcMtrlAttRow);
                });
            }
            addSplTypeAttToMtrl(qcSplTypeAttDataTable, qcMtrlRow);
        } else if (addAttrs) {
            addSplTypeAttToMtrl(qcSplTypeAttDataTable, qcMtrlRow);
        }
    }

    /**
     * The first row's att_ref_id is the type's global_id, and copyAtt is asked to copy that
     * owner's attachments. The copies are re-pointed at the material's global_id, inserted and
     * committed one by one. A null or empty table does nothing.
     */
    private void addSplTypeAttToMtrl(DataTable qcSplTypeAttDataTable, DataRow qcMtrlRow) {
        if (qcSplTypeAttDataTable != null && qcSplTypeAttDataTable.isNotEmpty()) {
            DataRow copyAttrParams = DataRowImpl.create();
            copyAttrParams.setString("global_id", qcSplTypeAttDataTable.get(0).getString("att_ref_id"));
            DataTable newAttTable = attHelper.copyAtt(copyAttrParams);
            newAttTable.forEach(newAttRow -> newAttRow.setString("att_ref_id", qcMtrlRow.getString("global_id")));
            masterDaoHelper.insertTable("ims_atts", newAttTable);
            newAttTable.forEach(newAttRow -> {
                attHelper.commit(newAttRow);
            });
        }
    }

    /**
     * For each material, the material's projects are loaded through getPrjDataAndComplexMtrl.
     * Documents on the same material get projects collected for their lau_type, and matching old
     * document projects are removed. The remaining rows are then renumbered and reinserted. type
     * must hold at least one element, because type[0] is read at once.
     */
    protected void updateCl(List<DataRowImpl> qcMtrlListRows, List<DataRowImpl> qcClListRows, List<DataRowImpl> qcSplPrjListRows, Params params, final int[] type) {
        boolean isNotAll = type.length == 1;
        int valSrcType = type[0];
        Map<String, DataRowImpl> qcSplTypePrjMqp = new HashMap<>(16);
        for (DataRowImpl qcSplPrjRow : qcSplPrjListRows) {
            qcSplTypePrjMqp.put(qcSplPrjRow.getString("spl_prj_code"), qcSplPrjRow);
        }
        String clPrjSql = "select qc_cl_prj.* \n" +
                "from qc_cl_prj left join qc_cl  on qc_cl.org_code = qc_cl_prj.org_code \n" +
                "and qc_cl_prj.cl_code = qc_cl.cl_code \n" +
                "where qc_cl_prj.org_code = :org_code and qc_cl_prj.cl_code = :cl_code \n" +
                "and qc_cl.lau_type = :lau_type and qc_cl_prj.val_src_type in(:val_src_type) \n" +
                "order by qc_cl_prj.spl_prj_code asc";
        DataRow clPrjParam = DataRowImpl.create();
        Map<Integer, DataRowImpl> qcSplPrjMqpTmp = new HashMap<>(16);
        for (DataRowImpl mtrlRow : qcMtrlListRows) {
            DataRow mtrlParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(mtrlParams, mtrlRow, "mtrl_code");
            mtrlParams.setString("org_code", params.getString("org_code"));
            DataRow resultData = qcClService.getPrjDataAndComplexMtrl(mtrlParams, -1);
            // The parameter is replaced by the material's own project rows, so everything below
            // works on the material's projects rather than on the type's.
            qcSplPrjListRows = resultData.getObject("prjs", DataTable.class).getRows();
            Map<String, DataRowImpl> qcMtrlPrjCodeMqp = new HashMap<>(16);
            for (DataRowImpl qcMtrlPrjRow : qcSplPrjListRows) {
                qcMtrlPrjCodeMqp.put(qcMtrlPrjRow.getString("spl_prj_code"), qcMtrlPrjRow);
            }
            for (DataRowImpl clRow : qcClListRows) {
                DataRow qcClParam = DataRowImpl.create();
                qcClParam.setObject("org_code", params.getObject("org_code"));
                qcClParam.setObject("cl_code", clRow.getObject("cl_code"));
                // Loads the document row itself. Its cl_code, sd_mqty and lau_type feed the
                // rebuilt projects.
                DataRow qcClRow = checkHelper.checkData("qc_cl", qcClParam, 1L);
                //判断当前检验单物料编码是否和抽样方案物料编码一致；
                if (mtrlRow.getString("mtrl_code").equals(clRow.getString("mtrl_code"))) {
                    qcSplPrjMqpTmp.clear();
                    // lau_type picks a usage flag: 1 us_iqc, 2 us_ov, 3 us_is, 4 us_fq, 5 us_lq, 6
                    // us_ol, 7 us_fqc, 8 us_oqc, 9 us_ldqc, 10 us_rtqc, 11 us_out. A value outside
                    // 1 to 11 collects nothing, and us_pqc is never consulted.
                    Integer lauType = clRow.getInt("lau_type");
                    for (DataRowImpl qcSplPrjRow : qcSplPrjListRows) {
                        if (1 == lauType && "y".equals(qcSplPrjRow.getString("us_iqc"))) {
                            commonTmp(isNotAll, valSrcType, qcSplPrjRow, qcSplPrjMqpTmp);
                        } else if (2 == lauType && "y".equals(qcSplPrjRow.getString("us_ov"))) {
                            commonTmp(isNotAll, valSrcType, qcSplPrjRow, qcSplPrjMqpTmp);
                        } else if (3 == lauType && "y".equals(qcSplPrjRow.getString("us_is"))) {
                            commonTmp(isNotAll, valSrcType, qcSplPrjRow, qcSplPrjMqpTmp);
                        } else if (4 == lauType && "y".equals(qcSplPrjRow.getString("us_fq"))) {
                            commonTmp(isNotAll, valSrcType, qcSplPrjRow, qcSplPrjMqpTmp);
                        } else if (5 == lauType && "y".equals(qcSplPrjRow.getString("us_lq"))) {
                            commonTmp(isNotAll, valSrcType, qcSplPrjRow, qcSplPrjMqpTmp);
                        } else if (6 == lauType && "y".equals(qcSplPrjRow.getString("us_ol"))) {
                            commonTmp(isNotAll, valSrcType, qcSplPrjRow, qcSplPrjMqpTmp);
                        } else if (7 == lauType && "y".equals(qcSplPrjRow.getString("us_fqc"))) {
                            commonTmp(isNotAll, valSrcType, qcSplPrjRow, qcSplPrjMqpTmp);
                        } else if (8 == lauType && "y".equals(qcSplPrjRow.getString("us_oqc"))) {
                            commonTmp(isNotAll, valSrcType, qcSplPrjRow, qcSplPrjMqpTmp);
                        } else if (9 == lauType && "y".equals(qcSplPrjRow.getString("us_ldqc"))) {
                            commonTmp(isNotAll, valSrcType, qcSplPrjRow, qcSplPrjMqpTmp);
                        } else if (10 == lauType && "y".equals(qcSplPrjRow.getString("us_rtqc"))) {
                            commonTmp(isNotAll, valSrcType, qcSplPrjRow, qcSplPrjMqpTmp);
                        } else if (11 == lauType && "y".equals(qcSplPrjRow.getString("us_out"))) {
                            commonTmp(isNotAll, valSrcType, qcSplPrjRow, qcSplPrjMqpTmp);
                        }
                    }
                    clPrjParam.clear();
                    clPrjParam.setString("org_code", params.getString("org_code"));
                    clPrjParam.setString("cl_code", clRow.getString("cl_code"));
                    clPrjParam.setInt("lau_type", clRow.getInt("lau_type"));
                    // The requested sources are bound as a list for the IN clause. For example [1,
                    // 2] limits the document projects to val_src_type 1 or 2.
                    clPrjParam.setObject("val_src_type", Arrays.stream(type).boxed().collect(Collectors.toList()));
                    DataTable qcClPrjTable = masterDaoHelper.select(clPrjSql, clPrjParam);
                    if (qcClPrjTable.isNotEmpty()) {
                        List<String> keyList = qcMtrlPrjCodeMqp.keySet().stream().collect(Collectors.toList());
                        for (DataRowImpl clPrjRow : qcClPrjTable.getRows()) {
                            // A document project is removed only when its spl_prj_code exists
                            // among the material's projects and that project is enabled for the
                            // document's lau_type, using the same flag mapping as above.
                            boolean isDel = keyList.contains(clPrjRow.getString("spl_prj_code"));
                            if (isDel) {
                                boolean isEq = false;
                                DataRow qcSplPrjRow = qcMtrlPrjCodeMqp.get(clPrjRow.getString("spl_prj_code"));
                                if (1 == clRow.getInt("lau_type") && "y".equals(qcSplPrjRow.getString("us_iqc"))) {
                                    isEq = true;
                                }
                                if (2 == clRow.getInt("lau_type") && "y".equals(qcSplPrjRow.getString("us_ov"))) {
                                    isEq = true;
                                }
                                if (3 == clRow.getInt("lau_type") && "y".equals(qcSplPrjRow.getString("us_is"))) {
                                    isEq = true;
                                }
                                if (4 == clRow.getInt("lau_type") && "y".equals(qcSplPrjRow.getString("us_fq"))) {
                                    isEq = true;
                                }
                                if (5 == clRow.getInt("lau_type") && "y".equals(qcSplPrjRow.getString("us_lq"))) {
                                    isEq = true;
                                }
                                if (6 == clRow.getInt("lau_type") && "y".equals(qcSplPrjRow.getString("us_ol"))) {
                                    isEq = true;
                                }
                                if (7 == clRow.getInt("lau_type") && "y".equals(qcSplPrjRow.getString("us_fqc"))) {
                                    isEq = true;
                                }
                                if (8 == clRow.getInt("lau_type") && "y".equals(qcSplPrjRow.getString("us_oqc"))) {
                                    isEq = true;
                                }
                                if (9 == clRow.getInt("lau_type") && "y".equals(qcSplPrjRow.getString("us_ldqc"))) {
                                    isEq = true;
                                }
                                if (10 == clRow.getInt("lau_type") && "y".equals(qcSplPrjRow.getString("us_rtqc"))) {
                                    isEq = true;
                                }
                                if (11 == clRow.getInt("lau_type") && "y".equals(qcSplPrjRow.getString("us_out"))) {
                                    isEq = true;
                                }
                                if (isEq) {
                                    DataRow deleteParams = DataRowImpl.create();
                                    BsUtils.setOldColumnCodeAndValueFromRow(deleteParams, clPrjRow, "org_code", "cl_code", "seq");
                                    masterDaoHelper.deleteTable("qc_cl_prj", deleteParams);
                                }
                            }
                        }
                    }
                    // When no project was collected, the document keeps its remaining projects
                    // untouched, apart from the deletions above.
                    if (qcSplPrjMqpTmp.size() != 0) {
                        List<DataRowImpl> clPrjListRows = new ArrayList<>(16);
                        // The map keys 1..n become temporary seq values. The project rows are
                        // changed in place, with seq and cl_code set, before they are added.
                        qcSplPrjMqpTmp.forEach((prjSeq, prjRow) -> {
                            prjRow.setInt("seq", prjSeq);
                            prjRow.setString("cl_code", qcClRow.getString("cl_code"));
                            DataRow qcSplSchParam = DataRowImpl.create();
                            qcSplSchParam.setObject("org_code", prjRow.getObject("org_code"));
                            qcSplSchParam.setObject("spl_sch_code", prjRow.getObject("spl_sch_code"));
                            DataRow qcSplSchRow = checkHelper.checkData("qc_spl_sch", qcSplSchParam, 1L);
                            Params acReParams = Params.create();
                            acReParams.setObject("org_code", prjRow.getObject("org_code"));
                            acReParams.setObject("mtrl_code", mtrlRow.getObject("mtrl_code"));
                            acReParams.setObject("spl_prj_code", prjRow.getObject("spl_prj_code"));
                            acReParams.setObject("spl_sch_code", qcSplSchRow.getObject("spl_sch_code"));
                            acReParams.setObject("spl_sch_type", qcSplSchRow.getObject("spl_sch_type"));
                            acReParams.setObject("sd_mqty", qcClRow.getObject("sd_mqty"));
                            acReParams.setObject("spl_lev", prjRow.getObject("spl_lev"));
                            acReParams.setObject("aql", prjRow.getObject("aql"));
                            // The AC/RE lookup uses the scheme, level, aql and the document's
                            // sd_mqty. spl_ac and spl_re are replaced only when a spl_re comes
                            // back. spl_sqty is always taken from the result, and qc_kvalue and
                            // qc_fvalue only when they are present.
                            DataRow acReResult = qcClService.getAcre(acReParams, qcClRow.getInt("lau_type"));
                            if (acReResult.existsAndNotEmpty("spl_re")) {
                                prjRow.setObject("spl_ac", acReResult.getObject("spl_ac"));
                                prjRow.setObject("spl_re", acReResult.getObject("spl_re"));
                            }
                            prjRow.setObject("spl_sqty", acReResult.getObject("spl_sqty"));
                            if (acReResult.existsAndNotEmpty("qc_kvalue")) {
                                prjRow.setObject("qc_kvalue", acReResult.getObject("qc_kvalue"));
                            }
                            if (acReResult.existsAndNotEmpty("qc_fvalue")) {
                                prjRow.setObject("qc_fvalue", acReResult.getObject("qc_fvalue"));
                            }
                            clPrjListRows.add(prjRow);
                        });
                        // The document's remaining projects are appended after the new ones,
                        // deleted, and then reinserted with the rest. For example, two new and
                        // three remaining projects end up with seq 1 and 2 for the new ones and 3
                        // to 5 for the old ones.
                        String prjSql = " select org_code, cl_code, seq, spl_prj_code, spl_sch_code, spl_lev, aql, spl_sqty,\n" +
                                "  spl_ac, spl_re, spl_tool_code, val_src_type, spl_std, spl_count, qc_value, spl_ngqty,\n" +
                                "  spl_item_rs, qc_deal_sol, rsp_user, kvalue1, kvalue2, fvalue, qc_kvalue, qc_fvalue, \n" +
                                "  sub_mtrl_code \n" +
                                "  from qc_cl_prj \n" +
                                "  where org_code=:org_code and cl_code=:cl_code";
                        DataRow prjParam = DataRowImpl.create();
                        BsUtils.setColumnCodeAndValueFromRow(prjParam, clRow, "cl_code");
                        prjParam.setString("org_code", params.getString("org_code"));
                        DataTable prjTable = masterDaoHelper.select(prjSql, prjParam);
                        if (prjTable.isNotEmpty()) {
                            clPrjListRows.addAll(prjTable.getRows());
                            for (int i = 0; i < prjTable.getRows().size(); i++) {
                                DataRow deleteParams = DataRowImpl.create();
                                BsUtils.setOldColumnCodeAndValueFromRow(deleteParams, prjTable.get(i), "org_code", "cl_code", "seq");
                                masterDaoHelper.deleteTable("qc_cl_prj", deleteParams);
                            }
                        }
                        if (clPrjListRows.size() > 0) {
                            for (int index = 0; index < clPrjListRows.size(); index++) {
                                clPrjListRows.get(index).setObject("seq", index + 1);
                            }
                        }
                        masterDaoHelper.insertTable("qc_cl_prj", clPrjListRows);
                    }
                }
            }
        }
    }

    /**
     * With a single source, only projects of that val_src_type go into the map, each under the
     * next key (map size + 1). Otherwise every project does.
     */
    private void commonTmp(boolean isNotAll, int valSrcType, DataRowImpl qcSplPrjRow, Map qcSplPrjMqpTmp) {
        // Example: with valSrcType 2 and project rows of val_src_type 1, 2 and 2, only the two
        // type-2 rows are stored, under keys 1 and 2.
        int seq = qcSplPrjMqpTmp.size() + 1;
        if (isNotAll) {
            if (valSrcType == qcSplPrjRow.getInt("val_src_type")) {
                qcSplPrjMqpTmp.put(seq, qcSplPrjRow);
            }
        } else {
            qcSplPrjMqpTmp.put(seq, qcSplPrjRow);
        }
    }

    /**
     * Always throws. The three message arguments are the spl_sch_type label, the display name of
     * this scheme's type, and the label of the given column, so callers can treat the call as
     * ending the check.
     */
    private void commonEmptyExc(DataRow qcSplSchRow, String mesgKey, String column) {
        String errorMessage = messageHelper.getAsFormat(mesgKey,
                new Object[]{messageHelper.get("column.spl_sch_type"), columnMapHelper.getColumnValueName("spl_sch_type", qcSplSchRow.getInt("spl_sch_type")), messageHelper.get("column." + column)});
        throw new BusinessException(errorMessage);
    }

    /**
     * Requires spl_ac to be exactly 0 and spl_re exactly 1. For example, ac 0 with re 2 fails on
     * spl_re. Text that is not an integer throws NumberFormatException instead of the message
     * error.
     */
    private void checkAcReValue(Object splAc, Object splRe, DataRow qcSplSchRow) {
        if (splAc == null) {
            commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "spl_ac");
        } else if (0 != Integer.parseInt(splAc.toString())) {
            String errorMessage = messageHelper.getAsFormat("common.column.map.value.error", new Object[]{messageHelper.get("column.spl_ac"), Integer.valueOf(splAc.toString())});
            throw new BusinessException(errorMessage);
        }
        if (splRe == null) {
            commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "spl_re");
        } else if (1 != Integer.parseInt(splRe.toString())) {
            String errorMessage = messageHelper.getAsFormat("common.column.map.value.error", new Object[]{messageHelper.get("column.spl_re"), Integer.valueOf(splRe.toString())});
            throw new BusinessException(errorMessage);
        }
    }

    /**
     * Every value falls back to its old value, so partial updates are judged on the full row. The
     * scheme is looked up with check_type 11, and its spl_sch_type selects which of spl_lev, aql,
     * spl_ac and spl_re must be present or absent. The checks after the per-type blocks apply to
     * every scheme type.
     */
    private void checkRowData(DataRow dataRow) {
        Object splLev = DataRowUtils.getObjectOrOldDef(dataRow, "spl_lev", null);
        String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
        Object aql = DataRowUtils.getObjectOrOldDef(dataRow, "aql", null);
        Object splAc = DataRowUtils.getObjectOrOldDef(dataRow, "spl_ac", null);
        Object splRe = DataRowUtils.getObjectOrOldDef(dataRow, "spl_re", null);
        int valSrcType = DataRowUtils.getIntOrOld(dataRow, "val_src_type");
        int splLevI = 0;
        if (splLev != null) {
            // Read through BigDecimal so a decimal form such as "22.0" still gives 22. A null
            // level leaves 0, which no range accepts, but the null case already throws.
            splLevI = new BigDecimal(splLev.toString()).intValue();
        }
        String splSchCode = DataRowUtils.getStringOrOld(dataRow, "spl_sch_code");
        Params params = new Params();
        params.setString("org_code", orgCode);
        params.setString("model_code", "qc_spl_sch");
        params.setString("spl_sch_code", splSchCode);
        params.setLong("check_type", 11L);
        DataRow qcSplSchRow = checkHelper.checkData(params);
        int splSchType = qcSplSchRow.getInt("spl_sch_type");
        /*
         1.1级正常检验
         2.1级加严检验、
         3.1级放宽检验、
         4.特殊判定AC/RE、
         5.特殊判定全检、
         6.特殊等级S1～S4、
         7.每批全数管理
         0.N批N件自定义
         * */
        boolean isTh = 1 == splSchType || 2 == splSchType || 3 == splSchType;
        if (isTh) {
            if (splLev == null) {
                commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "spl_lev");
            }
            // Example: level 22 passes, while 15 and 31 fail with qc.msg.0253.
            boolean isOk = 11 <= splLevI && splLevI <= 14 || 21 <= splLevI && splLevI <= 23;//检验等级11-14，21-23
            if (!isOk) {
                String errorMessage = messageHelper.getAsFormat("qc.msg.0253", new Object[]{splSchCode, columnMapHelper.getColumnValueName("spl_sch_type", splSchType),
                        columnMapHelper.getColumnValueName("spl_lev", dataRow.getInt("spl_lev"))});
                throw new BusinessException(errorMessage);
            }
            if (aql == null) {
                commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "aql");
            }
            if (splAc != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_ac");
            }
            if (splRe != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_re");
            }
        }
        if (4 == splSchType) {
            if (splLev != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_lev");
            }
            if (aql == null) {
                commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "aql");
            }
            //ac和re为空时固定AC=0；RE =1；
            if (dataRow.notExistsOrIsEmpty("spl_ac")) {
                splAc = 0;
                splRe = 1;
                dataRow.setInt("spl_ac", 0);
                dataRow.setInt("spl_re", 1);
            }
            checkAcReValue(splAc, splRe, qcSplSchRow);

        }
        if (6 == splSchType) {
            if (splLev == null) {
                commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "spl_lev");
            }
            boolean isOk = 31 <= splLevI && splLevI <= 33;//检验等级31-33
            if (!isOk) {
                String errorMessage = messageHelper.getAsFormat("qc.msg.0253", new Object[]{splSchCode, columnMapHelper.getColumnValueName("spl_sch_type", splSchType),
                        columnMapHelper.getColumnValueName("spl_lev", dataRow.getInt("spl_lev"))});
                throw new BusinessException(errorMessage);
            }
            if (aql != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "aql");
            }
            if (splAc != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_ac");
            }
            if (splRe != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_re");
            }
        }
        if (5 == splSchType) {
            if (splLev != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_lev");
            }
            if (aql != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "aql");
            }
            if (splAc != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_ac");
            }
            if (splRe != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_re");
            }
        }
        if (7 == splSchType || 0 == splSchType) {
            if (splLev != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "spl_lev");
            }
            if (aql != null) {
                commonEmptyExc(qcSplSchRow, IS_EMPTY, "aql");
            }
            if ((splAc) == null) {
                commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "spl_ac");
            }
            if (splRe == null) {
                commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "spl_re");
            }
            // Example: ac 2 with re 3 passes, while ac 2 with re 2 throws qc.msg.0023. Both values
            // must parse as integers.
            if (Integer.parseInt(splAc.toString()) != (Integer.parseInt(splRe.toString()) - 1)) {
                throw new BusinessException(messageHelper.get("qc.msg.0023"));
            }
            if (0 == splSchType) {//N批N件自定义
                if (dataRow.existsAndNotEmpty("fix_spl_sqty")) {
                    Object fixSplSqty = DataRowUtils.getObjectOrOld(dataRow, "fix_spl_sqty");
                    if (fixSplSqty == null) {//不能为空
                        commonEmptyExc(qcSplSchRow, IS_NOT_EMPTY, "fix_spl_sqty");
                    }
                }
            }
        }
        // Only scheme type 0 may carry fix_spl_sqty. Every other type rejects a non-empty value.
        if (0 != splSchType) {
            if (dataRow.existsAndNotEmpty("fix_spl_sqty")) {
                Object fixSplSqty = DataRowUtils.getObjectOrOld(dataRow, "fix_spl_sqty");
                if (fixSplSqty != null) {//必须为空
                    commonEmptyExc(qcSplSchRow, IS_EMPTY, "fix_spl_sqty");
                }
            }
        }
        // Applies only when val_src_type is in the row. A source of 2 then requires spl_std.
        if (dataRow.exists("val_src_type") && 2 == valSrcType && dataRow.notExistsOrIsEmpty("spl_std")) {

            String errorMessage = messageHelper.getAsFormat(IS_NOT_EMPTY,
                    new Object[]{messageHelper.get("column.val_src_type"), columnMapHelper.getColumnValueName("val_src_type", dataRow.getInt("val_src_type")), messageHelper.get("column.spl_std")});
            throw new BusinessException(errorMessage);
        }
        boolean isKf = false;
        // Levels 31 to 33 demand val_src_type 2. Scheme type 6 only allows those levels, so a
        // valid type 6 row always has source 2.
        if (splLev != null) {
            isKf = 31 == splLevI || 32 == splLevI || 33 == splLevI;
            if (isKf && 2 != valSrcType) {
                throw new BusinessException(messageHelper.get("qc.msg.0008"));
            }
        }

        // spl_std is passed as astdvalue, with 0 as acompvalue and the level when one is set. The
        // call's return value is not used here.
        if (2 == valSrcType && dataRow.existsAndNotEmpty("spl_std")) {
            DataRowImpl comParam = new DataRowImpl();
            comParam.setString("astdvalue", dataRow.getString("spl_std"));
            comParam.setInt("acompvalue", 0);
            if (splLev != null) {
                comParam.setObject("asql_lev", splLev);
            }
            bsService.valueWithInStdRange(comParam);
        }
        // An enabled us_ol with no range gets us_ol_range 1.
        if (dataRow.existsAndNotEmpty("us_ol") && "y".equals(dataRow.getString("us_ol")) && dataRow.notExistsOrIsEmpty("us_ol_range")) {
            dataRow.setObject("us_ol_range", BigDecimal.ONE);
        }

        // qctpCodes stays "" unless the row has qctp_codes or old_qctp_codes. A us_qctp that is
        // neither y nor n skips both checks below.
        String usQctp = DataRowUtils.getStringOrOld(dataRow, "us_qctp");
        String qctpCodes = "";
        if (dataRow.exists("qctp_codes") || dataRow.exists("old_qctp_codes")) {
            qctpCodes = DataRowUtils.getStringOrOld(dataRow, "qctp_codes");
        }
        if ("y".equals(usQctp)) {
            if ("".equals(qctpCodes)) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0513", new Object[]{messageHelper.getColumn("qctp_codes")}));
            }
            // Codes are split on commas, and each must be new within the list and exist in
            // qc_qctp_type for the org. For example "A,B,A" fails with qc.msg.0699 on the second
            // A.
            String[] codes = qctpCodes.split(",");
            DataRow checkRow = new DataRowImpl();
            checkRow.setString("org_code", orgCode);
            DataRow keyRow = DataRowImpl.create();
            for (int i = 0; i < codes.length; i++) {
                if (keyRow.existsAndNotEmpty(codes[i])) {
                    throw new BusinessException(messageHelper.getAsFormat("qc.msg.0699", new Object[]{codes[i]}));
                }
                keyRow.setString(codes[i], "1");
                checkRow.setString("qctp_code", codes[i]);
                checkHelper.checkData("qc_qctp_type", checkRow, 1L);
            }
        }
        if ("n".equals(usQctp)) {//不启用异常代码比对时，保存时异常代码附件表必须为空
            if (!"".equals(qctpCodes)) {
                throw new BusinessException(messageHelper.getAsFormat("qc.msg.0514", new Object[]{messageHelper.getColumn("qctp_codes")}));
            }
        }
    }

    /**
     * Refuses a spl_prj_code that any qc_spl_prj row of the same org and type already uses. Org
     * and type fall back to old values, while the code itself is taken only from the current
     * value.
     */
    private void checkUniqueSplPrj(DataRow params) {
        if (params.existsAndNotEmpty("spl_prj_code")) {
            String sql = "select 1 \n" +
                    "from qc_spl_prj where spl_type_code=:spl_type_code and org_code=:org_code \n" +
                    "and spl_prj_code = :spl_prj_code ";
            DataRow prjParams = DataRowImpl.create();
            prjParams.setObject("spl_prj_code", params.getObject("spl_prj_code"));
            prjParams.setObject("org_code", DataRowUtils.getObjectOrOld(params, "org_code"));
            prjParams.setObject("spl_type_code", DataRowUtils.getObjectOrOld(params, "spl_type_code"));
            if (masterDaoHelper.hasData(sql, prjParams)) {
                throw new BusinessException(checkHelper.getColumnExistsMsg(params, "spl_prj_code"));
            }
        }
    }

    /**
     * 抽样方案同步，检验项目子物料编码验证逻辑
     *
     * @param params 组织编码、抽样方案编码、是否有效
     * @return 检验单数据
     */
    private DataTable getClDataBySplType(DataRow params) {
        // tmp_mtrl holds the type's materials with the given is_valid. temp_complex holds
        // composites containing any of them, and tmp_allmtrl tags each code n or y. Unlike
        // selectClData there is no is_audit filter, and mtrl_code is returned so getQcMtrlList can
        // count documents per material. count(1) gives 1, not 0, for a document with no project
        // rows.
        String sql = " with tmp_mtrl as (\n" +
                "  select mtrl_code   \n" +
                "  from  qc_mtrl  \n" +
                "  where org_code=:org_code\n" +
                "   and is_valid=:is_valid\n" +
                " and spl_type_code=:spl_type_code\n" +
                " ),\n" +
                " temp_complex as (\n" +
                "  --不为空，则同步物料为组合物料的子物料编码  \n" +
                "  select distinct b.complex_mtrl_code \n" +
                "  from bs_complex_mtrl b \n" +
                "    inner join bs_complex_mtrl_hd h on h.org_code =b.org_code and h.complex_mtrl_code =b.complex_mtrl_code \n" +
                "    inner join  tmp_mtrl c on  b.mtrl_code=c.mtrl_code \n" +
                "  where 1=1\n" +
                "    and h.is_valid =:is_valid \n" +
                "    and b.org_code =:org_code \n" +
                "),\n" +
                "tmp_allmtrl as (\n" +
                "  select a.*,N'n' is_complex_mtrl\n" +
                "  from tmp_mtrl a where not exists(select 1 from temp_complex x WHERE a.mtrl_code=x.complex_mtrl_code)\n" +
                "  union ALL \n" +
                "  select a.*, N'y' is_complex_mtrl\n" +
                "  from temp_complex a\n" +
                "),\n" +
                "temp_cl as (\n" +
                " --查询检验单及检验单检验项目子物料编码情况\n" +
                "  select cl.org_code ,cl.cl_code, cl.mg_type,cl.cl_stat ,cl.sd_date,cl.mtrl_code,cl.sd_user,count(prj.sub_mtrl_code) count_sub_mtrl,\n" +
                "    max(is_complex_mtrl) is_complex_mtrl  \n" +
                "  from qc_cl cl \n" +
                "    left join qc_cl_prj prj on prj.org_code =cl.org_code and prj.cl_code =cl.cl_code\n" +
                "    inner join tmp_allmtrl x on cl.mtrl_code=x.mtrl_code /* 检验单物料编码为当前同步物料或同步物料的组合物料编码*/\n" +
                "  where cl.org_code =:org_code \n" +
                "    and cl.cl_stat in (0,1,2) --制单、待检、检验中；不考虑开箱抽样\n" +
                "  group by cl.org_code ,cl.cl_code,cl.mg_type,cl.cl_stat ,cl.sd_date,cl.mtrl_code ,cl.sd_user\n" +
                ")\n" +
                "select cl.org_code ,cl.cl_code,cl.mg_type,cl.cl_stat ,cl.sd_date ,cl.mtrl_code,\n" +
                "count(1) qc_spl_prj_count,--检验项目个数\n" +
                "sdu.user_name sd_by --送检人名称\n" +
                "from qc_mtrl q \n" +
                "  inner join temp_cl cl on cl.org_code =q.org_code and cl.mtrl_code =q.mtrl_code \n" +
                "  inner join  tmp_mtrl c on  q.mtrl_code=c.mtrl_code \n" +
                "  left join qc_cl_prj p on p.org_code =cl.org_code and p.cl_code =cl.cl_code \n" +
                "  left join ims_user sdu on sdu.user_code =cl.sd_user \n" +
                "where 1=1 \n" +
                "  and q.org_code =:org_code \n" +
                "  and (cl.is_complex_mtrl='n' and cl.count_sub_mtrl = 0 --检验单物料编码为当前同步物料且检验项目自物料编码全为空\n" +
                "    or cl.is_complex_mtrl='y' and cl.count_sub_mtrl >0)\n" +
                "group by cl.org_code ,cl.cl_code ,cl.cl_stat ,cl.sd_date,sdu.user_name,cl.mg_type,cl.mtrl_code\n";

        return masterDaoHelper.select(sql, params);
    }
}
