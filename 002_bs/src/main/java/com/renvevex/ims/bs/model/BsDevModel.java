/*
 * Defines the device master-data model over bs_dev: one joined select for reading, five side
 * tables that share the device key, two child models (device managers in bs_dev_manager and device
 * work processes in bs_dev_wp) and column and reference rules. Each saved device row passes
 * through beforeUpdateRow, which validates it and then calls operatorParallelTable to upsert or
 * remove side-table rows according to dmd_type. Import rows are checked in beforeImportRow and
 * beforeVirtualImportRow. afterImport then marks duplicate keys in virtually imported manager and
 * work-process rows before rebuilding the import result. getPrintData reloads the selected devices
 * by global_id in batches and returns them as label print data.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dao.util.SqlParamUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 设备数据模型(bs_dev).
 */
@DataModel(value = "bs/bsDev", supportAtt = true)
public class BsDevModel extends MasterDataModel {

    /**
     * Used only by getPrintData, to check the label template parameters and build the result row
     * that the print data is added to.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    /**
     * Used only to turn date columns into display strings when the print tool type is 3.
     */
    @Autowired
    private FormatHelper formatHelper;

    /**
     * Supplies the custom-interface hook that getPrintData calls last, after the print result is
     * complete.
     */
    @Autowired
    private BsServiceIntercept bsServiceIntercept;

    /**
     * 构造函数.
     */
    public BsDevModel() {
        // The model code names the main table; child rows reach their own models through
        // getModel("bs_dev_manager") and getModel("bs_dev_wp").
        this.setModelCode("bs_dev");

        // bs_dev_joint, bs_dev_agv, bs_dev_lift, bs_dev_mas and bs_dev_pcb are left joined by
        // org_code and dev_code. Devices without a row there still appear, with null columns.
        this.setBaseSelectSql("select bs_dev.*,\n"
                + "ims_org.org_name, \n"
                + "bs_sup.sup_name, \n"
                + "bs_mf.mf_name, \n"
                + "bs_pt.pt_name, \n"
                + "bs_pl.pl_name, \n"
                + "bs_wu.wu_name, \n"
                + "bs_store.store_name, \n"
                + "bs_dev_lift.max_task,\n"
                + "bs_dev_md.dmd_name,bs_dev_md.dmd_type,bs_dev_md.is_vm_dev, \n"
                + "bs_dev_agv.agv_md_code,bs_agv_md.agv_md_name,bs_agv_md.agv_type, \n"
                + "bs_dev_joint.save_log,bs_dev_joint.reg_count,bs_dev_joint.prc_feed_check,"
                + "bs_dev_joint.auto_ld_type,bs_dev_joint.dev_tray_psp,bs_dev_joint.dev_tray_fd, \n"
                + "vi_created_name.created_name, \n"
                + "vi_updated_name.updated_name,"
                + "bs_dev_mas.wc_code,bs_wc.wc_name ,"
                + "bs_dev_mas.pic_emp_code,bs_emp.em_name as pic_emp_name,"
                + "bs_dev_pcb.fall_qty,bs_dev_pcb.is_hold\n"
                + "from bs_dev \n"
                + "left join ims_org on bs_dev.org_code = ims_org.org_code \n"
                + "left join bs_sup on bs_dev.sup_code = bs_sup.sup_code \n"
                + "left join bs_mf on bs_dev.mf_code  = bs_mf.mf_code \n"
                + "left join bs_pt on bs_dev.org_code = bs_pt.org_code and bs_dev.pt_code=bs_pt.pt_code \n"
                + "left join bs_pl on bs_dev.org_code = bs_pl.org_code and bs_dev.pl_code=bs_pl.pl_code \n"
                + "left join bs_wu on bs_dev.org_code = bs_wu.org_code and bs_dev.wu_code=bs_wu.wu_code \n"
                + "left join bs_store on bs_dev.org_code = bs_store.org_code and bs_dev.store_code=bs_store.store_code \n"
                + "left join bs_dev_agv on bs_dev.org_code = bs_dev_agv.org_code and bs_dev.dev_code=bs_dev_agv.dev_code \n"
                + "left join bs_dev_lift on bs_dev.org_code = bs_dev_lift.org_code and bs_dev.dev_code=bs_dev_lift.dev_code \n"
                + "left join bs_dev_md on bs_dev.org_code = bs_dev_md.org_code and bs_dev.dmd_code=bs_dev_md.dmd_code \n"
                + "left join bs_dev_joint on bs_dev.org_code = bs_dev_joint.org_code and bs_dev.dev_code=bs_dev_joint.dev_code \n"
                + "left join bs_agv_md on bs_dev_agv.org_code = bs_agv_md.org_code and bs_dev_agv.agv_md_code=bs_agv_md.agv_md_code \n"
                + "left join vi_created_name on bs_dev.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on bs_dev.updated_by=vi_updated_name.user_code \n"
                + "left join bs_dev_mas on bs_dev_mas.org_code=bs_dev.org_code and bs_dev_mas.dev_code=bs_dev.dev_code\n"
                + "left join bs_wc on bs_wc.org_code =bs_dev_mas.org_code and bs_wc.wc_code =bs_dev_mas.wc_code\n"
                + "left join bs_emp on bs_emp.org_code =bs_dev_mas.org_code and  bs_emp.em_code =bs_dev_mas.pic_emp_code \n"
                + "left join bs_dev_pcb on bs_dev_pcb.org_code=bs_dev.org_code and bs_dev_pcb.dev_code=bs_dev.dev_code ");

        // These five tables share bs_dev's key and are written by operatorParallelTable in step
        // with each bs_dev row.
        this.setParallelTables("bs_dev_joint", "bs_dev_agv", "bs_dev_lift", "bs_dev_mas", "bs_dev_pcb");
        // Column list passed to setUpdateWhereColumns; it includes several columns that come from
        // the joined side tables, such as is_vm_dev, dmd_type, pic_emp_code and wc_code.
        this.setUpdateWhereColumns(new String[]{"inst_date", "mf_date", "pur_date", "dmd_code", "store_code",
                        "mf_dev_sn", "is_vm_dev", "dmd_type", "pic_emp_code", "wc_code",
                "is_bjoint", "iot_dev_code", "wu_code"});
        // Defaults for the bs_dev_joint and bs_dev_pcb columns, which the form edits together with
        // bs_dev.
        this.setDefaultValueProvider(values -> {
            // Flag columns default to "n" and numeric columns to 0, so a new device saves
            // consistent side-table rows even when the form leaves these fields untouched.
            values.setString("save_log", "n");
            values.setString("reg_count", "n");
            values.setString("prc_feed_check", "n");
            values.setInt("auto_ld_type", 0);
            values.setInt("dev_tray_psp", 0);
            values.setInt("dev_tray_fd", 0);
            values.setInt("fall_qty", 0);
            values.setString("is_hold", "n");
        });

        // Each relation rule pairs a bs_dev column with the table that holds that code.
        // store_code, storeloc_code, pic_emp_code and wc_code use flag values that differ from the
        // 9L used by most of the others.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // The extra column names is_vm_dev and dmd_type come from bs_dev_md; the later checks on
        // dmd_type (the parallel-table choice and the wu_code rule for type 10) depend on this
        // value.
        this.addVerificationRule(new UpdateRelationVerificationRule("dmd_code", "bs_dev_md", CoreUtils.bitOr(9L),
                new String[]{"is_vm_dev", "dmd_type"}));
        this.addVerificationRule(new UpdateRelationVerificationRule("sup_code", "bs_sup", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("mf_code", "bs_mf", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("agv_md_code", "bs_agv_md", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store", CoreUtils.bitOr(66569L)));

        //存储区验证
        this.addVerificationRule(new UpdateRelationVerificationRule("storeloc_code", "bs_storeloc", CoreUtils.bitOr(1033L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("pt_code", "bs_pt", CoreUtils.bitOr(9L)));

        //WU验证
        this.addVerificationRule(new UpdateRelationVerificationRule("wu_code", "bs_wu", CoreUtils.bitOr(9L)));

        // The column map matches bs_emp.em_code against the device's pic_emp_code, because the two
        // columns have different names.
        DataRow picEmpCodeColumnMap = new DataRowImpl();
        picEmpCodeColumnMap.setString("em_code", "pic_emp_code");
        this.addVerificationRule(new UpdateRelationVerificationRule("pic_emp_code", "bs_emp", CoreUtils.bitOr(4617L), picEmpCodeColumnMap));

        this.addVerificationRule(new UpdateRelationVerificationRule("wc_code", "bs_wc", CoreUtils.bitOr(521L)));

        // Both numeric rules allow values from zero upward; msd_bx_te is capped by
        // DbConstants.QTY_MAX_VALUE and max_task, stored in bs_dev_lift, is capped at 1000.
        this.addVerificationRule(new UpdateNumberVerificationRule("msd_bx_te", 2049L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
        this.addVerificationRule(new UpdateNumberVerificationRule("max_task", 2049L, BigDecimal.ZERO, BigDecimal.valueOf(1000)));

        //设定删除引用验证
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_pl_dev"));
        // Delete-reference rules block removing a device while rows in the listed tables still
        // point at it.
        this.addVerificationRule(new DeleteReferenceVerificationRule("bs_mo_mtrlloc"));

        // eam_uk_hd stores the device code in ref_code rather than dev_code, so this map redirects
        // the reference lookup.
        DataRow refCodeMap = new DataRowImpl();
        refCodeMap.setString("dev_code", "ref_code");
        this.addVerificationRule(new DeleteReferenceVerificationRule("eam_uk_hd", refCodeMap));
        this.addVerificationRule(new DeleteReferenceVerificationRule("eam_au_dev_dt"));
        this.addVerificationRule(new DeleteReferenceVerificationRule("eam_dmd_trans"));

        // Manager child model; its select is filtered by the parent's :org_code and :dev_code, and
        // it also joins the employee's department.
        SubDataModel bsDevManagerModel = new SubDataModel("bs_dev_manager");
        bsDevManagerModel.setBaseSelectSql("select bs_dev_manager.*,bs_emp.em_name as manager_emp_name,ims_dept.dept_code,ims_dept.dept_name,vi_created_name.created_name,vi_updated_name.updated_name \n"
                + "from bs_dev_manager\n"
                + "left join bs_dev on bs_dev_manager.org_code=bs_dev.org_code and bs_dev_manager.dev_code=bs_dev.dev_code\n"
                + "left join bs_emp on bs_dev_manager.manager_emp_code  =bs_emp.em_code and bs_dev_manager.org_code =bs_emp.org_code\n"
                + "left join ims_dept on ims_dept.org_code =bs_emp.org_code and ims_dept.dept_code =bs_emp.dept_code\n"
                + "left join vi_created_name on bs_dev_manager.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_dev_manager.updated_by=vi_updated_name.user_code\n"
                + "where bs_dev_manager.org_code= :org_code and bs_dev_manager.dev_code= :dev_code ");
        bsDevManagerModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        DataRow emCodeColumnMap = new DataRowImpl();
        emCodeColumnMap.setString("em_code", "manager_emp_code");
        // The manager code is matched against bs_emp.em_code through emCodeColumnMap, and
        // dept_code, dept_name and em_name are listed as the related columns.
        bsDevManagerModel.addVerificationRule(new UpdateRelationVerificationRule("manager_emp_code", "bs_emp", CoreUtils.bitOr(9L),
                new String[]{"dept_code", "dept_name", "em_name"}, emCodeColumnMap));

        this.add(bsDevManagerModel);

        // Work-process child model; its select adds the phase and work-unit names and the wp_kind
        // and wp_dt_type values from bs_wp_mas.
        SubDataModel bsDevWpModel = new SubDataModel("bs_dev_wp");
        bsDevWpModel.setBaseSelectSql("select bs_dev_wp.*,bs_wp.wp_name,bs_wp.phase_code,bs_phase.phase_name,bs_phase.phase_type,bs_wu.wu_name,bs_wp_mas.wp_kind,bs_wp_mas.wp_dt_type, \n"
                + "vi_created_name.created_name, \n"
                + "vi_updated_name.updated_name \n"
                + "from bs_dev_wp\n"
                + "left join bs_dev on bs_dev_wp.org_code = bs_dev.org_code and bs_dev_wp.dev_code = bs_dev.dev_code\n"
                + "left join bs_wp on bs_dev_wp.wp_code = bs_wp.wp_code and bs_dev_wp.org_code = bs_wp.org_code\n"
                + "left join bs_phase on bs_wp.org_code = bs_phase.org_code and bs_wp.phase_code=bs_phase.phase_code\n"
                + "left join bs_wu on bs_dev_wp.wu_code = bs_wu.wu_code and bs_dev_wp.org_code = bs_wu.org_code\n"
                + "left join bs_wp_mas on bs_wp.org_code =bs_wp_mas.org_code and bs_wp.wp_code = bs_wp_mas.wp_code\n"
                + "left join vi_created_name on bs_dev_wp.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on bs_dev_wp.updated_by=vi_updated_name.user_code \n"
                + "where bs_dev_wp.org_code = :org_code and bs_dev_wp.dev_code = :dev_code ");
        bsDevWpModel.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        bsDevWpModel.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp", CoreUtils.bitOr(9L),
                new String[]{"wp_name", "phase_code", "phase_name"}));
        // The wu_code flag value 67108873L is the same value used for bs_wu in beforeUpdateRow and
        // beforeVirtualImportRow, which all check child work-process rows.
        bsDevWpModel.addVerificationRule(new UpdateRelationVerificationRule("wu_code", "bs_wu", CoreUtils.bitOr(67108873L),
                new String[]{"wu_name"}));
        this.add(bsDevWpModel);

        // Registered alongside supportAtt = true on the @DataModel annotation.
        this.add(new ImsAttsDataModel());
    }

    /**
     * Overridden so that an inserted device row skips the look-up-and-delete of side-table rows.
     * Updates and deletes still go through the base behavior.
     */
    @Override
    protected void existsAndDelete(String tableName, DataRow dataRow) {
        // The test reads the row's own _update_type_ column, not the event's update type.
        if (BsUtils.checkColumnEquals(dataRow, "_update_type_", "insert")) {
            return;
        }
        super.existsAndDelete(tableName, dataRow);
    }

    /**
     * Runs once per imported row for this model and its child models, so both checks are limited
     * to the device model itself.
     */
    @Override
    protected void beforeImportRow(AbstractModel model, ModelDto modelDto, DataRow dataRow) {
        // When the row carries no mf_dev_sn column, the row is checked against bs_dev_md with flag
        // 9L.
        if (model == this && dataRow.notExists("mf_dev_sn")) {
            this.checkHelper.checkData("bs_dev_md", dataRow, 9L);
        }

        // The work-unit check on import runs only when the grant helper's enableMas() is on,
        // matching the checkWcCodeAndPtCode call in beforeUpdateRow.
        if (model == this && dataRow.existsAndNotEmpty("wu_code") && grantHelper.enableMas()) {
            this.checkHelper.checkData("bs_wu", dataRow, 268566537L);
        }
    }

    /**
     * Validation and side-table upkeep run here, before the row is written, and each child model
     * has its own branch. Any BusinessException stops the save before operatorParallelTable runs.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        // A "delete" event is neither insert nor update. For a device row it skips every check
        // below and goes straight to operatorParallelTable.
        boolean isInsert = "insert".equals(event.getUpdateType());
        boolean isUpdate = "update".equals(event.getUpdateType());
        DataRow currentRow = event.getCurrentRow();
        if (event.getModel() == this) {
            if (isInsert) {
                // A dev_code of "-" is rejected on insert only; updates are not checked against
                // it.
                this.checkHelper.checkValueNotEqual(currentRow, "dev_code", "-");
            }

            if (isInsert || isUpdate) {
                // The column only has to be present to trigger the call. checkMfDevSnIsRequired
                // runs its duplicate query only when mf_dev_sn is also non-empty.
                if (currentRow.exists("mf_dev_sn")
                        || currentRow.exists("dmd_code")) {
                    this.checkMfDevSnIsRequired(currentRow);
                }

                // Checked only when an iot_dev_code value is actually sent in this row.
                if (currentRow.existsAndNotEmpty("iot_dev_code")) {
                    this.checkExistByIotDevCode(currentRow);
                }

                // A change to any one of the three dates re-runs the full date ordering check.
                if (currentRow.exists("mf_date")
                        || currentRow.exists("pur_date")
                        || currentRow.exists("inst_date")) {
                    this.checkInstDate(currentRow);
                }

                // The bs_wc check here runs only when both pt_code and wc_code are in the row.
                // checkWcCodeAndPtCode below may still fill either of them from the work unit or
                // the work center.
                if (currentRow.existsAndNotEmpty("pt_code")
                        && currentRow.existsAndNotEmpty("wc_code")) {

                    // An update may omit org_code. It is written back from getStringOrOld because
                    // bs_wc rows are keyed by org_code together with wc_code.
                    if (isUpdate && currentRow.notExistsOrIsEmpty("org_code")) {
                        String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
                        currentRow.setString("org_code", orgCode);
                    }
                    this.checkHelper.checkData("bs_wc", currentRow, 521L);
                }

                // When is_bjoint is "y", an iot_dev_code must be present. Both values are read
                // through getStringOrOld rather than from the row alone.
                String isBJoint = DataRowUtils.getStringOrOld(currentRow, "is_bjoint");
                if ("y".equals(isBJoint) && StringUtils.isBlank(DataRowUtils.getStringOrOld(currentRow, "iot_dev_code"))) {
                    throw new BusinessException(this.messageHelper.get("bs.msg.0686"));
                }

                if (grantHelper.enableMas()) {
                    checkWcCodeAndPtCode(currentRow);
                }

                // For dmd_type 10, wu_code must be filled. The message names the dmd_type column,
                // its display value from columnMapHelper, and the wu_code column. The child
                // work-process branch further down clears wu_code on work-process rows for this
                // type.
                int dmdType = DataRowUtils.getIntOrOld(currentRow, "dmd_type");
                if (10 == dmdType) {
                    if (StringUtils.isBlank(DataRowUtils.getStringOrOld(currentRow, "wu_code"))) {
                        String errorMessage = this.messageHelper.getAsFormat("common.condition.value.not.empty", this.messageHelper.getColumn("dmd_type")
                                , this.columnMapHelper.getColumnValueName("dmd_type", dmdType)
                                , this.messageHelper.getColumn("wu_code"));
                        throw new BusinessException(errorMessage);
                    }
                }
            }

            // Runs last for the device row, so rows that fail a check above never reach the side
            // tables.
            this.operatorParallelTable(currentRow, event.getUpdateType());
        }

        // The duplicate-manager check applies only to inserted manager rows that carry
        // _import_type_.
        if (event.getModel() == this.getModel("bs_dev_manager") && "insert".equals(event.getUpdateType())) {
            if (event.getCurrentRow().exists("_import_type_")) {
                // Conditions are added only for key columns that have a value, and columnMsg
                // collects the same columns for the error text. For example, with org_code and
                // manager_emp_code set but no dev_code, the query filters on those two columns
                // only.
                String sql = "select * from bs_dev_manager where 1=1 ";
                String columnMsg = "";

                if (currentRow.existsAndNotEmpty("org_code")) {
                    sql = sql + " and org_code = :org_code";
                    columnMsg = columnMsg + this.checkHelper.getColumnNameAndValue(currentRow, new String[]{"org_code"});
                }
                if (currentRow.existsAndNotEmpty("dev_code")) {
                    sql = sql + " and dev_code = :dev_code";
                    columnMsg = columnMsg + "、" + this.checkHelper.getColumnNameAndValue(currentRow, new String[]{"dev_code"});
                }
                if (currentRow.existsAndNotEmpty("manager_emp_code")) {
                    sql = sql + " and manager_emp_code = :manager_emp_code";
                    columnMsg = columnMsg + "、" + this.checkHelper.getColumnNameAndValue(currentRow, new String[]{"manager_emp_code"});
                }

                // If no condition was appended, the parameter list is empty and the query is
                // skipped, so "where 1=1" alone never matches every manager row.
                Collection<String> paramsList = SqlParamUtils.geParamList(sql);
                if (CollectionUtils.isNotEmpty(paramsList)) {
                    // Any matching row makes the insert fail with bs.msg.0266, showing the checked
                    // columns and the manager code that was found.
                    DataRow existDataRow = this.masterDaoHelper.selectOne(sql, currentRow);
                    if (existDataRow != null) {
                        String message = messageHelper.getAsFormat("bs.msg.0266", columnMsg, existDataRow.getString("manager_emp_code"));
                        throw new BusinessException(message);
                    }
                }
            }
        }

        // Work-process rows are validated on insert and update; deletes pass through this branch
        // unchecked.
        if (event.getModel() == this.getModel("bs_dev_wp") && (isInsert || isUpdate)) {
            if (isInsert) {
                // On insert, org_code, dev_code and wp_code are checked with flag 3L.
                this.checkHelper.checkDataRow(currentRow, new String[]{"org_code", "dev_code", "wp_code"}, 3L);
            } else if (isUpdate) {
                // On update, org_code is written into the row from getStringOrOld so the bs_wp and
                // bs_wu lookups below have their org key.
                String orgCode = DataRowUtils.getStringOrOld(currentRow, "org_code");
                currentRow.setString("org_code", orgCode);
            }

            if (currentRow.existsAndNotEmpty("wp_code")) {
                this.checkHelper.checkData("bs_wp", currentRow, 9L);
            }
            if (currentRow.existsAndNotEmpty("wu_code")) {
                // bs_wu is checked together with wp_code, so an update that changes only wu_code
                // first copies wp_code in through getStringOrOld.
                if (currentRow.notExistsOrIsEmpty("wp_code")) {
                    String wpCode = DataRowUtils.getStringOrOld(currentRow, "wp_code");
                    currentRow.setString("wp_code", wpCode);
                }
                this.checkHelper.checkData("bs_wu", currentRow, 67108873L);
            }

            // The parent is the device row, and its dmd_type decides the rule below.
            DataRow parentRow = event.getParentRow();
            int dmdType = DataRowUtils.getIntOrOld(parentRow, "dmd_type");
            if (10 == dmdType) {
                String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
                String wpCode = DataRowUtils.getStringOrOld(currentRow, "wp_code");
                DataRow wpParam = DataRowImpl.create();
                wpParam.setString("org_code", orgCode);
                wpParam.setString("wp_code", wpCode);
                // For dmd_type 10, the work process must pass a filtered bs_wp check (phase_type
                // in [5], wp_kind in [2], wp_work_type in [1]). The row's own wu_code is then
                // cleared, because for this type the work unit is required on the device row.
                wpParam.setObject("_stat_values_in_phase_type", Arrays.asList(5));
                wpParam.setObject("_stat_values_in_wp_kind", Arrays.asList(2));
                wpParam.setObject("_stat_values_in_wp_work_type", Arrays.asList(1));
                this.checkHelper.checkData("bs_wp", wpParam, 41L);
                currentRow.setString("wu_code", null);
            }
        }
    }

    /**
     * Keeps the side tables in step with the device row. dmd_type picks at most one of
     * bs_dev_joint, bs_dev_agv and bs_dev_lift to upsert and removes the other two. For example,
     * changing dmd_type from 4 to 7 deletes any joint and lift rows and upserts the agv row.
     */
    private void operatorParallelTable(DataRow currentRow, String updateType) {
        boolean isDelete = "delete".equals(updateType);
        if (isDelete) {
            // A delete clears all five tables registered in setParallelTables, not only the one
            // matching dmd_type.
            this.deleteAllParallelTable(currentRow);
            return;
        }

        // Any dmd_type other than 2, 4, 7 or 9 (or a missing one) ends in the last branch, which
        // removes all three type-specific rows.
        int dmdType = DataRowUtils.getIntOrOld(currentRow, "dmd_type");

        boolean isSmtPlugin = 2 == dmdType || 4 == dmdType;
        boolean isAgv = 7 == dmdType;
        boolean isLift = 9 == dmdType;

        if (isSmtPlugin) {
            this.existsAndDelete("bs_dev_agv", currentRow);
            this.existsAndDelete("bs_dev_lift", currentRow);
            this.insertOrUpdate("bs_dev_joint", currentRow);
        } else if (isAgv) {
            this.existsAndDelete("bs_dev_joint", currentRow);
            this.existsAndDelete("bs_dev_lift", currentRow);
            this.insertOrUpdate("bs_dev_agv", currentRow);
        } else if (isLift) {
            this.existsAndDelete("bs_dev_joint", currentRow);
            this.existsAndDelete("bs_dev_agv", currentRow);
            this.insertOrUpdate("bs_dev_lift", currentRow);
        } else {
            this.existsAndDelete("bs_dev_joint", currentRow);
            this.existsAndDelete("bs_dev_agv", currentRow);
            this.existsAndDelete("bs_dev_lift", currentRow);
        }
        // bs_dev_mas and bs_dev_pcb are upserted for every dmd_type, because wc_code,
        // pic_emp_code, fall_qty and is_hold live there and the base select joins them
        // unconditionally.
        this.insertOrUpdate("bs_dev_mas", currentRow);
        this.insertOrUpdate("bs_dev_pcb", currentRow);
    }

    /**
     * Despite its name, this method checks only for duplicates. It fails when the submitted
     * mf_dev_sn already exists in bs_dev, and an empty mf_dev_sn is never checked.
     */
    private void checkMfDevSnIsRequired(DataRow currentRow) {
        DataRow checkDevMdParams = DataRowImpl.create();

        // The four columns are copied into a fresh parameter row, but the query binds only
        // mf_dev_sn.
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkDevMdParams, currentRow,
                new String[]{"org_code", "dmd_code", "mf_dev_sn", "is_vm_dev"});

        //生产供应商设备序列号，判读是否重复。生产供应商设备序列号不为空
        if (currentRow.existsAndNotEmpty("mf_dev_sn")) {
            // The lookup has no org_code condition, so a matching serial number in any org's
            // device row counts as a duplicate.
            String mfDevSn = "select bs_dev.mf_dev_sn from bs_dev where bs_dev.mf_dev_sn =:mf_dev_sn";
            BusinessAssertion.isFalse(this.masterDaoHelper.hasData(mfDevSn, checkDevMdParams)
                    , this.checkHelper.getColumnExistsMsg(currentRow, new String[]{"mf_dev_sn"}));
        }
    }

    /**
     * Fails when any bs_dev row in the same org already has this iot_dev_code. The error message
     * lists both org_code and iot_dev_code.
     */
    private void checkExistByIotDevCode(DataRow currentRow) {
        // org_code and iot_dev_code are filled through setColumnCodeAndValueFromRowOrOld, so an
        // update that omits org_code still has an org to filter on.
        String existByIotDevCode = "select 1 from bs_dev where bs_dev.org_code=:org_code and bs_dev.iot_dev_code=:iot_dev_code";

        DataRow param = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRowOrOld(param, currentRow, new String[]{"org_code", "iot_dev_code"});

        BusinessAssertion.isFalse(this.masterDaoHelper.hasData(existByIotDevCode, param),
                this.checkHelper.getColumnExistsMsg(param, new String[]{"org_code", "iot_dev_code"}));
    }

    /**
     * Checks mf_date and pur_date against the server time. It then requires inst_date to be no
     * earlier than each of mf_date and pur_date that is present.
     */
    private void checkInstDate(DataRow currentRow) {
        // Flag value passed to checkDateDataRow for both mf_date and pur_date, together with the
        // server date read on the next line.
        long lessQqualCurrentTime = 131072L;
        Date currentDate = this.masterDaoHelper.getServerDateTime();
        if (currentRow.existsAndNotEmpty("mf_date")) {
            this.checkHelper.checkDateDataRow(currentRow, "mf_date", lessQqualCurrentTime, currentDate);
        }
        if (currentRow.existsAndNotEmpty("pur_date")) {
            this.checkHelper.checkDateDataRow(currentRow, "pur_date", lessQqualCurrentTime, currentDate);
        }

        //启动日期不能小于生产日期或采购日期
        Date instDate = DataRowUtils.getDateOrOld(currentRow, "inst_date");
        Date mfDate = DataRowUtils.getDateOrOld(currentRow, "mf_date");
        Date purDate = DataRowUtils.getDateOrOld(currentRow, "pur_date");

        // The ordering rule needs inst_date and at least one of the other two dates. Otherwise the
        // method returns after the server-time checks alone.
        boolean dateIsNull = (null == instDate ? true : (null == mfDate && null == purDate));
        if (dateIsNull) {
            return;
        }

        //启动日期不能小于生产日期或采购日期
        DataRow checkParams = DataRowImpl.create();
        // The message values are built from the row-or-old dates so they match the dates being
        // compared.
        BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, currentRow, new String[]{"inst_date", "mf_date", "pur_date"});
        String instDateMsg = this.checkHelper.getColumnNameAndValue(checkParams, "inst_date");
        String mfDateMsg = this.checkHelper.getColumnNameAndValue(checkParams, "mf_date");
        String purDateMsg = this.checkHelper.getColumnNameAndValue(checkParams, "pur_date");

        String mustGePdDateMsg = this.messageHelper.getAsFormat("common.column.value.greater.equal", instDateMsg, mfDateMsg);
        String mustGePurDateMsg = this.messageHelper.getAsFormat("common.column.value.greater.equal", instDateMsg, purDateMsg);

        // With both dates present, inst_date is always compared with pur_date, and with mf_date
        // only when mf_date is later. For example, mf on day 10, pur on day 5 and inst on day 8
        // fails the mf_date check; mf on day 3, pur on day 5 and inst on day 4 fails the pur_date
        // check.
        if (null != mfDate && null != purDate) {
            //启动日期不能小于生产日期或采购日期
            if (mfDate.after(purDate)) {
                BusinessAssertion.isFalse(instDate.before(mfDate), mustGePdDateMsg);
            }
            BusinessAssertion.isFalse(instDate.before(purDate), mustGePurDateMsg);
        } else {
            // With only one of the two dates present, only that date is compared.
            if (null != mfDate) {
                BusinessAssertion.isFalse(instDate.before(mfDate), mustGePdDateMsg);
            }

            if (null != purDate) {
                BusinessAssertion.isFalse(instDate.before(purDate), mustGePurDateMsg);
            }
        }
    }

    /**
     * Runs existsAndDelete on each name returned by getParallelTables. Delete events do not carry
     * the insert marker, so the override above passes them to the base delete.
     */
    private void deleteAllParallelTable(DataRow currentRow) {
        for (String parallelTableName : this.getParallelTables()) {
            this.existsAndDelete(parallelTableName, currentRow);
        }
    }

    /**
     * Per-row checks for virtual imports into the child grids. The parent device comes from the
     * event, so org_code and dev_code are read from the parent row, not from the imported row.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {
        // The base checks run first, and the child-specific checks below add to them.
        super.beforeVirtualImportRow(event);

        DataRow parentRow, currentRow;
        if (event.getModel() == this.getModel("bs_dev_manager")) {
            if (!"insert".equals(event.getUpdateType())) {
                return;
            }
            parentRow = event.getParentRow();
            currentRow = event.getCurrentRow();
            // A manager event without a current row is skipped instead of being checked.
            if (null == currentRow) {
                return;
            }
            this.checkHelper.checkDataRow(parentRow, "org_code", 3L);
            this.checkHelper.checkDataRow(parentRow, "dev_code", 3L);
            this.checkHelper.checkDataRow(currentRow, "manager_emp_code", 3L);

            // The employee is checked in the parent's org with flag 4617L, the same flag the
            // device model uses for pic_emp_code.
            DataRow row = DataRowImpl.create();
            row.setString("org_code", parentRow.getString("org_code"));
            row.setString("em_code", currentRow.getString("manager_emp_code"));
            this.checkHelper.checkData("bs_emp", row, 4617L);
        }
        // This branch matches on the model code string, while the manager branch above compares
        // model instances.
        if ("bs_dev_wp".equals(event.getModel().getModelCode()) && "insert".equals(event.getUpdateType())) {
            this.checkVirtualImportRow(event);
            parentRow = event.getParentRow();
            currentRow = event.getCurrentRow();
            this.checkHelper.checkDataRow(parentRow, new String[]{"org_code", "dev_code"}, 3L);
            this.checkHelper.checkDataRow(currentRow, "wp_code", 3L);

            DataRow checkRow = DataRowImpl.create();
            checkRow.setString("org_code", parentRow.getString("org_code"));
            checkRow.setString("wp_code", currentRow.getString("wp_code"));
            this.checkHelper.checkData("bs_wp", checkRow, 9L);

            // checkRow already holds org_code and wp_code, so the work unit is checked in
            // combination with that work process.
            if (currentRow.existsAndNotEmpty("wu_code")) {
                checkRow.setString("wu_code", currentRow.getString("wu_code"));
                this.checkHelper.checkData("bs_wu", checkRow, 67108873L);
            }

            // Same dmd_type 10 rule as in beforeUpdateRow: the bs_wp filters are applied and the
            // imported wu_code is cleared.
            int dmdType = DataRowUtils.getIntOrOld(parentRow, "dmd_type");
            if (10 == dmdType) {
                String orgCode = DataRowUtils.getStringOrOld(parentRow, "org_code");
                String wpCode = DataRowUtils.getStringOrOld(currentRow, "wp_code");
                DataRow wpParam = DataRowImpl.create();
                wpParam.setString("org_code", orgCode);
                wpParam.setString("wp_code", wpCode);
                wpParam.setObject("_stat_values_in_phase_type", Arrays.asList(5));
                wpParam.setObject("_stat_values_in_wp_kind", Arrays.asList(2));
                wpParam.setObject("_stat_values_in_wp_work_type", Arrays.asList(1));
                this.checkHelper.checkData("bs_wp", wpParam, 41L);
                currentRow.setString("wu_code", null);
            }
        }
    }

    /**
     * Runs after an import step. It acts only when step is "import" and virtual_import is "y", for
     * the bs_dev_manager or bs_dev_wp grids. Rows whose key repeats are given an _error_message_,
     * and rebuildResult then rebuilds the returned result.
     */
    protected void afterImport(final DataRow importParams, final DataRow result) {
        if ("import".equals(importParams.getString("step"))) {
            if ("bs_dev_manager".equals(importParams.getString("model_code"))
                    && "y".equals(importParams.getString("virtual_import"))) {
                Map<String, String> map = new HashMap<>(16);

                DataTable dataTable = null;

                // result_data holds the rows read from the file. Rows without an error first get
                // manager_emp_name from bs_emp, with org_code and em_code taken from the row.
                DataTable excelDataTable = result.getObject("result_data", DataTable.class);
                for (DataRowImpl row : excelDataTable.getRows()) {
                    if (row.notExistsOrIsEmpty("_error_message_")) {
                        DataRow checkRow = DataRowImpl.create();
                        checkRow.setString("org_code", row.getString("org_code"));
                        checkRow.setString("em_code", row.getString("manager_emp_code"));
                        DataRow bsEmpRow = this.checkHelper.checkData("bs_emp", checkRow, 1L);
                        row.setString("manager_emp_name", bsEmpRow.getString("em_name"));
                    }
                }

                // Rows already in the grid, passed in under the model code, are merged with the
                // file rows so duplicates across both are found. An empty or missing grid leaves
                // the file rows alone.
                if (importParams.exists("bs_dev_manager")) {
                    DataTable gridDataTable = importParams.getObject("bs_dev_manager", DataTable.class);
                    if (gridDataTable.isEmpty()) {
                        dataTable = excelDataTable;
                    } else {
                        dataTable = gridDataTable.mergeDataTable(excelDataTable);
                    }
                } else {
                    dataTable = excelDataTable;
                }


                // The key joins whichever of org_code, dev_code and manager_emp_code are filled.
                // For example, two rows with org O1, dev D1 and manager E1 give the same key, and
                // the second gets the exists message. Rows that already have an error are checked
                // here too.
                List<String> columnCodes = new ArrayList<>();
                for (DataRowImpl row : dataTable.getRows()) {
                    if (row.existsAndNotEmpty("org_code")) {
                        columnCodes.add("org_code");
                    }
                    if (row.existsAndNotEmpty("dev_code")) {
                        columnCodes.add("dev_code");
                    }
                    if (row.existsAndNotEmpty("manager_emp_code")) {
                        columnCodes.add("manager_emp_code");
                    }
                    String unique = this.checkHelper.getColumnNameAndValue(row, columnCodes.toArray(new String[columnCodes.size()]));
                    String isUnique = map.get(unique);
                    if ("y".equals(isUnique)) {
                        row.setString("_error_message_"
                                , this.checkHelper.getColumnExistsMsg(row, new String[]{"manager_emp_code"}));
                    } else {
                        map.put(unique, "y");
                    }
                    // Rows carrying updated_date are emptied after their key is recorded. They
                    // still count against later duplicates but leave no data behind.
                    if (row.existsAndNotEmpty("updated_date")) {
                        row.clear();
                    }
                    // columnCodes is shared across rows, so it must be cleared before the next row
                    // builds its key.
                    columnCodes.clear();
                }
                this.importHelper.rebuildResult(importParams, result);
            } else if ("bs_dev_wp".equals(importParams.getString("model_code"))
                    && "y".equals(importParams.getString("virtual_import"))) {
                Map<String, String> map = new HashMap<>(16);

                DataTable dataTable = null;
                DataTable excelDataTable = result.getObject("result_data", DataTable.class);
                DataTable gridDataTable = null;
                if (importParams.exists("bs_dev_wp")) {
                    gridDataTable = importParams.getObject("bs_dev_wp", DataTable.class);
                    // Grid rows missing org_code or dev_code take them from the import parameters,
                    // so their keys line up with the file rows.
                    gridDataTable.forEach(dataRow -> {
                        if (dataRow.notExistsOrIsEmpty("org_code")) {
                            dataRow.setString("org_code", importParams.getString("org_code"));
                        }
                        if (dataRow.notExistsOrIsEmpty("dev_code")) {
                            dataRow.setString("dev_code", importParams.getString("dev_code"));
                        }
                    });
                }
                if (gridDataTable == null || gridDataTable.isEmpty()) {

                    dataTable = excelDataTable;
                } else {
                    dataTable = gridDataTable.mergeDataTable(excelDataTable);
                }
                List<String> columnCodes = new ArrayList<>();
                dataTable.forEach(row -> {
                    // Unlike the manager branch, rows that already have an error are skipped, and
                    // they neither get a key nor block other rows.
                    if (row.notExistsOrIsEmpty("_error_message_")) {
                        if (row.notExistsOrIsEmpty("org_code")) {
                            row.setString("org_code", importParams.getString("org_code"));
                        }
                        if (row.notExistsOrIsEmpty("dev_code")) {
                            row.setString("dev_code", importParams.getString("dev_code"));
                        }
                        columnCodes.add("org_code");
                        columnCodes.add("dev_code");
                        if (row.existsAndNotEmpty("wp_code")) {
                            columnCodes.add("wp_code");
                        }
                        // The key always includes org_code and dev_code, plus wp_code when it is
                        // filled. A repeated key gets common.record.multi.column.exists with the
                        // key text.
                        String unique = this.checkHelper.getColumnNameAndValue(row, columnCodes.toArray(new String[columnCodes.size()]));
                        String isUnique = map.get(unique);
                        if ("y".equals(isUnique)) {
                            row.setString("_error_message_"
                                    , this.messageHelper.getAsFormat("common.record.multi.column.exists", unique));
                        } else {
                            map.put(unique, "y");
                        }
                        if (row.existsAndNotEmpty("updated_date")) {
                            row.clear();
                        }
                        columnCodes.clear();
                    }
                });
                this.importHelper.rebuildResult(importParams, result);
            }
        }
    }


    /**
     * Fills missing organisation codes from the device's work unit. wc_code comes from bs_wu_mas,
     * and pt_code comes from bs_wu or, failing that, from bs_wc. Values already in the row are
     * never overwritten.
     */
    private void checkWcCodeAndPtCode(DataRow dataRow) {
        // org_code is written into the row first, because every lookup below needs it.
        if (dataRow.notExistsOrIsEmpty("org_code")) {
            dataRow.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
        }
        if (dataRow.existsAndNotEmpty("wu_code") && dataRow.existsAndNotEmpty("org_code")) {
            // bs_wu_mas is checked with flag 0L, and a null result is allowed here. The bs_wu and
            // bs_wc results below are used without a null check.
            DataRow drBsWuMas = this.checkHelper.checkData("bs_wu_mas", dataRow, 0L);
            if (drBsWuMas != null && drBsWuMas.existsAndNotEmpty("wc_code") && dataRow.notExistsOrIsEmpty("wc_code")) {
                dataRow.setString("wc_code", drBsWuMas.getString("wc_code"));
            }
            DataRow drBsWu = this.checkHelper.checkData("bs_wu", dataRow, 1L);
            if (drBsWu.existsAndNotEmpty("pt_code") && dataRow.notExistsOrIsEmpty("pt_code")) {
                dataRow.setString("pt_code", drBsWu.getString("pt_code"));
            }
        }

        // Runs after the work-unit step, so a wc_code just copied from bs_wu_mas is checked as
        // well. pt_code is taken from the work center only if the work unit did not supply it.
        if ((dataRow.existsAndNotEmpty("wc_code"))
                && dataRow.existsAndNotEmpty("org_code")
        ) {
            DataRow drBsWc = this.checkHelper.checkData("bs_wc", dataRow, 1L);
            if (drBsWc.existsAndNotEmpty("pt_code") && dataRow.notExistsOrIsEmpty("pt_code")) {
                dataRow.setString("pt_code", drBsWc.getString("pt_code"));
            }
        }
    }

    /**
     * 设备打印.
     *
     * @param params 查询参数
     * @return 打印数据
     */
    @ResponseBody
    @PostMapping("/getPrintData")
    public DataRow getPrintData(@RequestBody final Params params) {
        // 检查参数
        this.checkHelper.checkParams(params, new String[]{
                "label_temp_code", "print_method", "select_data"
        }, 3L);

        // checkLabelTempData checks the template parameters and returns the result row;
        // print_datas and prt_tool_type are used on it below.
        DataRow result = this.bsLabelPrintService.checkLabelTempData(params);

        // The base select has no where clause of its own, so the global_id filter is appended as
        // one.
        String sql = this.getBaseSelectSql() + "\n where bs_dev.global_id in (:global_list)";
        DataTable selectDataTable = params.getObject("select_data", DataTable.class);

        DataRow inParams = DataRowImpl.create();
        DataTable printDataTable = new DataTable();
        List<String> globalList = new ArrayList<>(16);
        // Selected global_ids are gathered and queried once the counter reaches 500 or the last
        // row is reached. The list is cleared after each query. For example, three selected rows
        // give one query with three ids at i = 2.
        for (int i = 0, ii = 0; i < selectDataTable.size(); i++) {
            globalList.add(selectDataTable.get(i).getString("global_id"));
            if (++ii >= 500 || i >= selectDataTable.size() - 1) {
                inParams.setObject("global_list", globalList);
                DataTable tmpTable = this.masterDaoHelper.select(sql, inParams);
                printDataTable.mergeDataTable(tmpTable);
                printDataTable.assignedColumnAttribute(tmpTable);
                globalList.clear();
            }
        }

        // translationColumnMap runs over the merged print table before any date formatting.
        this.checkHelper.translationColumnMap(printDataTable);

        //打印日期格式
        if (result.getInt("prt_tool_type") == 3) {
            // For prt_tool_type 3, these four date columns are replaced by strings from
            // formatHelper.formatDateTime; empty values are left as they are.
            List<String> dateAttrKeyList = Arrays.asList("mf_date", "used_date", "created_date", "updated_date");
            for (DataRow dataRow : printDataTable.getRows()) {
                for (String key : dateAttrKeyList) {
                    if (dataRow.existsAndNotEmpty(key)) {
                        dataRow.setString(key, this.formatHelper.formatDateTime(dataRow.getDate(key)));
                    }
                }
            }
        }

        // The table is named after the model before it is stored under print_datas.
        printDataTable.setTableName("bs_dev");

        result.setObject("print_datas", printDataTable);

        // cur_uri is added to params before the intercept call, which receives both params and the
        // finished result.
        params.setObject("cur_uri", this.requestHelper.getRequest().getRequestURI());
        this.checkHelper.checkCustomInterfaceCall(() -> this.bsServiceIntercept.bsGetWebPrintDataApi(params, result));

        // The same result row returned by checkLabelTempData, now holding print_datas.
        return result;
    }
}
