/*
 * Configures how bs_pl rows and their three child tables (bs_pl_dev, bs_pl_swh, bs_pl_emp) are
 * read, defaulted and validated, and adds row hooks that enforce flag combinations and keep
 * related tables in step. The constructor sets up select SQL, defaults, reference rules and
 * sub-models, which the framework then applies on each save. beforeUpdateRow checks the effective
 * values of each master row against its phase_type and inserts or removes the matching bs_pl_smt
 * row; for device child rows it checks the device itself. afterUpdateRow writes device flags back
 * to bs_dev and bs_dev_joint, and enforces a licence cap on valid phase_type 2 rows. afterUpdate
 * posts a cluster event, and getBsDevProconf returns the attachments of one bs_dev_proconf row.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.cluster.EventHelper;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.DeleteReferenceVerificationRule;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * The attribute names the data path of this model and turns on attachment support; the overridden
 * hooks below run for the master table and for every sub-model registered in the constructor.
 */
@DataModel(value = "bs/bsPl", supportAtt = true)
public class BsPlModel extends MasterDataModel {

    /**
     * Read only when vm_store_code is set, to look up phase parameter wmsp0012 for the row's org
     * and phase.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Used only by afterUpdate to broadcast an ims_user event after a save.
     */
    @Autowired
    private EventHelper eventHelper;

    /**
     * All configuration is built here once per instance; sub-models are registered in the order
     * device, swh, employee, and the hooks later find them by table name with getModel.
     */
    public BsPlModel() {
        // The model code names the master table that the select SQL, the relation rules and the
        // hooks act on.
        setModelCode("bs_pl");

        // Every lookup is a left join on org_code plus the code column, so a bs_pl row with a
        // dangling code is still listed, just with null names; is_twoway, dev_model, is_dev_tf and
        // smt_mtrlloc_src come from bs_pl_smt and are what the hooks read back as old values.
        setBaseSelectSql("select bs_pl.*,\n"
                + "ims_org.org_name,\n"
                + "bs_pt.pt_name,\n"
                + "bs_phase.phase_name,bs_phase.phase_type,\n"
                + "bs_pl_smt.is_twoway,bs_pl_smt.dev_model,bs_pl_smt.is_dev_tf,bs_pl_smt.smt_mtrlloc_src, \n"
                + "bs_shift.shift_name,\n"
                + "bs_store.store_name ,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from bs_pl\n"
                + "left join ims_org on bs_pl.org_code = ims_org.org_code\n"
                + "left join bs_pt     on  bs_pl.org_code = bs_pt.org_code    and bs_pl.pt_code=bs_pt.pt_code\n"
                + "left join bs_phase  on  bs_pl.org_code = bs_phase.org_code and bs_pl.phase_code=bs_phase.phase_code\n"
                + "left join bs_pl_smt on  bs_pl.org_code = bs_pl_smt.org_code and bs_pl.pl_code=bs_pl_smt.pl_code\n"
                + "left join bs_shift  on  bs_pl.org_code = bs_shift.org_code and bs_pl.fix_shift_code=bs_shift.shift_code\n"
                + "left join bs_store  on  bs_pl.org_code = bs_store.org_code and bs_pl.vm_store_code=bs_store.store_code\n"
                + "left join vi_created_name on bs_pl.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_pl.updated_by=vi_updated_name.user_code\n"
        );

        //======================================================
        // 并行表配置
        //======================================================
        setParallelTables("bs_pl_smt");

        //======================================================
        // 更新时where字段配置
        //======================================================
        setUpdateWhereColumns("phase_code", "phase_type", "pl_type", "is_pschk", "is_twoway", "is_dev_tf", "dev_model", "max_put_count");

        // Defaults for new master rows; together they pass every check in beforeUpdateRow, since
        // is_twoway n goes with dev_model 0 and is_pschk, is_dev_tf stay n.
        setDefaultValueProvider((values) -> {
            //主表 默认值设置
            values.setString("is_valid", "y");
            // With n here, a non phase_type 2 row is not rejected by the is_pschk rule.
            values.setString("is_pschk", "n");
            values.setString("is_dev_tf", "n");
            // A value of 1 meets both the lower bound of the number rule and the rule that
            // phase_type 2 rows must have exactly 1.
            values.setInt("max_put_count", 1);
            //插入默认值
            values.setInt("pl_type", 0);
            // is_twoway n requires dev_model 0, so these two defaults must change together.
            values.setString("is_twoway", "n");
            values.setInt("dev_model", 0);
            // Stored through the bs_pl_smt row, which is only kept when phase_type is 2.
            values.setInt("smt_mtrlloc_src", 0);
        });

        //======================================================
        // 验证规则配置
        //======================================================

        // 被引用判断
        addVerificationRule(new DeleteReferenceVerificationRule("bs_mo_sched"));

        // 关联字段检查
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // pt_code must exist in bs_pt for the same org before the row is saved.
        addVerificationRule(new UpdateRelationVerificationRule("pt_code", "bs_pt", CoreUtils.bitOr(9L)));
        // phase_code must exist in bs_phase; that row is also where imported inserts get their
        // phase_type.
        addVerificationRule(new UpdateRelationVerificationRule("phase_code", "bs_phase", CoreUtils.bitOr(9L)));

        // 数值范围检查
        addVerificationRule(new UpdateNumberVerificationRule("max_put_count", 34817L, BigDecimal.valueOf(1), DbConstants.INT_MAX_VALUE));

        //辅助表来源
        DataRow columnMap = new DataRowImpl();
        // Maps bs_shift's shift_code to this table's fix_shift_code, because the two columns are
        // named differently.
        columnMap.setString("shift_code", "fix_shift_code");
        // The column map lets the rule look fix_shift_code up in bs_shift under its own column
        // name.
        addVerificationRule(new UpdateRelationVerificationRule("fix_shift_code", "bs_shift", CoreUtils.bitOr(9L), columnMap));
        //辅助表来源
        columnMap.setString("store_code", "vm_store_code");
        // The same map object now also maps store_code to vm_store_code, so this rule can find the
        // value in bs_store.
        addVerificationRule(new UpdateRelationVerificationRule("vm_store_code", "bs_store", CoreUtils.bitOr(2569L), columnMap));
        //======================================================
        // 明细表配置
        //======================================================
        //======================================================
        // 生产线设备明细表配置
        //======================================================
        SubDataModel bsPlDevModel = new SubDataModel("bs_pl_dev");

        // The where clause binds :org_code and :pl_code from the parent row, so only that row's
        // devices load; bs_dev_md is joined through bs_dev.dmd_code, so model columns are null
        // when the device row is missing, and the bs_dev_joint columns are the ones afterUpdateRow
        // writes back.
        bsPlDevModel.setBaseSelectSql("select bs_pl_dev.*,ims_org.org_name,\n"
                + "bs_dev_md.dmd_name,bs_dev_md.dmd_code,bs_dev_md.dmd_type,bs_dev_md.is_vm_dev,\n"
                + "bs_dev.iot_dev_code,bs_dev.ibox_code,bs_dev.is_bjoint,bs_dev.dev_name,\n"
                + "bs_dev_joint.save_log,bs_dev_joint.reg_count,bs_dev_joint.prc_feed_check,bs_dev_joint.auto_ld_type,\n"
                + "vi_created_name.created_name,\n"
                + "vi_updated_name.updated_name\n"
                + "from bs_pl_dev\n"
                + "left join ims_org on bs_pl_dev.org_code = ims_org.org_code\n"
                + "left join bs_dev on bs_pl_dev.org_code = bs_dev.org_code and  bs_pl_dev.dev_code = bs_dev.dev_code\n"
                + "left join bs_dev_joint on bs_pl_dev.org_code = bs_dev_joint.org_code and  bs_pl_dev.dev_code = bs_dev_joint.dev_code\n"
                + "left join bs_dev_md on bs_pl_dev.org_code = bs_dev_md.org_code and  bs_dev.dmd_code = bs_dev_md.dmd_code\n"
                + "left join vi_created_name on bs_pl_dev.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on bs_pl_dev.updated_by=vi_updated_name.user_code\n"
                + "where bs_pl_dev.org_code=:org_code and bs_pl_dev.pl_code=:pl_code\n");

        // dev_seq is filled in by the framework for each new device row instead of being supplied
        // by the client.
        bsPlDevModel.setAutoIncColumnCode("dev_seq");
        // Numbering of dev_seq starts from 1.
        bsPlDevModel.setAutoIncBaseNum(1);
        // dev_code must exist in bs_dev; the listed names are the lookup columns tied to that
        // reference.
        bsPlDevModel.addVerificationRule(new UpdateRelationVerificationRule("dev_code", "bs_dev",
                CoreUtils.bitOr(9L),
                "dev_name", "dmd_code", "dmd_name", "dmd_type", "iot_dev_code", "ibox_code", "is_bjoint"));

        bsPlDevModel.setUpdateWhereColumns("dmd_type", "is_vm_dev");

        // Registers the child so the hooks can tell its events apart by comparing event.getModel()
        // with getModel("bs_pl_dev").
        add(bsPlDevModel);

        //======================================================
        // 生产线swh设备配置
        //======================================================
        SubDataModel bsPlSwhModel = new SubDataModel("bs_pl_swh");

        // Child rows are limited to the parent's org_code and pl_code; device and model names come
        // from bs_swh_dev and bs_swh_dmd through left joins.
        bsPlSwhModel.setBaseSelectSql("select bs_pl_swh.*,\n"
                + "bs_swh_dev.swh_dev_name, \n"
                + "bs_swh_dev.swh_dmd_code, \n"
                + "bs_swh_dmd.swh_dmd_name, \n"
                + "bs_swh_dmd.swh_dmd_type, \n"
                + "bs_swh_dmd.swh_dmd_brand, \n"
                + "ims_org.org_name, \n"
                + "vi_created_name.created_name, \n"
                + "vi_updated_name.updated_name \n"
                + "from bs_pl_swh \n"
                + "left join bs_swh_dev on bs_pl_swh.swh_dev_code = bs_swh_dev.swh_dev_code and bs_pl_swh.org_code = bs_swh_dev.org_code \n"
                + "left join bs_swh_dmd on bs_swh_dev.swh_dmd_code = bs_swh_dmd.swh_dmd_code \n"
                + "left join ims_org on bs_pl_swh.org_code = ims_org.org_code \n"
                + "left join vi_created_name on bs_pl_swh.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on bs_pl_swh.updated_by=vi_updated_name.user_code \n"
                + "where bs_pl_swh.org_code=:org_code and bs_pl_swh.pl_code=:pl_code \n");


        // swh_dev_code must refer to an existing bs_swh_dev row; the listed columns are its lookup
        // fields.
        bsPlSwhModel.addVerificationRule(new UpdateRelationVerificationRule("swh_dev_code", "bs_swh_dev",
                CoreUtils.bitOr(196617L),
                "swh_dev_name", "swh_dmd_code", "swh_dmd_name", "swh_dmd_brand", "swh_dmd_type"));

        add(bsPlSwhModel);

        //======================================================
        // 生产线人员配置
        //======================================================
        SubDataModel bsPlEmpModel = new SubDataModel("bs_pl_emp");

        // bs_emp.em_name is aliased em_name_mes so it does not clash with em_name of bs_pl_emp;
        // beforeVirtualImportRow fills em_name_mes the same way for imported rows.
        bsPlEmpModel.setBaseSelectSql("select bs_pl_emp.*,\n"
                + "bs_emp.em_name em_name_mes, \n"
                + "bs_shift.shift_name, \n"
                + "ims_org.org_name, \n"
                + "vi_created_name.created_name, \n"
                + "vi_updated_name.updated_name \n"
                + "from bs_pl_emp \n"
                + "left join bs_emp on bs_pl_emp.org_code=bs_emp.org_code and bs_pl_emp.em_code=bs_emp.em_code \n"
                + "left join bs_shift on bs_pl_emp.shift_code = bs_shift.shift_code and bs_pl_emp.org_code = bs_shift.org_code \n"
                + "left join vi_created_name on bs_pl_emp.created_by=vi_created_name.user_code \n"
                + "left join vi_updated_name on bs_pl_emp.updated_by=vi_updated_name.user_code \n"
                + "left join ims_org on bs_pl_emp.org_code = ims_org.org_code \n"
                + "where bs_pl_emp.org_code=:org_code and bs_pl_emp.pl_code=:pl_code \n");
        // New employee rows get rpb_type 1 unless a value is supplied.
        bsPlEmpModel.setDefaultValueProvider((values) -> {
            values.setInt("rpb_type", 1);
        });
        // em_code must exist in bs_emp for the org, with em_name as its lookup column.
        bsPlEmpModel.addVerificationRule(new UpdateRelationVerificationRule("em_code", "bs_emp",
                CoreUtils.bitOr(4617L),
                "em_name"));
        // A shift_code on an employee row must exist in bs_shift.
        bsPlEmpModel.addVerificationRule(new UpdateRelationVerificationRule("shift_code", "bs_shift", CoreUtils.bitOr(9L), "shift_name"));
        add(bsPlEmpModel);
        // The attachment model is nested under the employee child, not under the master, so
        // attachments belong to bs_pl_emp rows.
        bsPlEmpModel.add(new ImsAttsDataModel());

    }

    /**
     * Returns the ims_atts rows of the bs_dev_proconf row matching pro_sch_code and smt_model_pro,
     * or an empty table when there is no match.
     */
    @ResponseBody
    @RequestMapping("/getBsDevProconf")
    public DataTable getBsDevProconf(@RequestBody Params params) {
        // Stays empty and is returned as-is when no config row is found.
        DataTable rslt = new DataTable();

        // Both keys must be present in the request before any lookup runs.
        checkHelper.checkParams(params, new String[]{"pro_sch_code", "smt_model_pro"}, 5L);
        String proSchCode = params.getString("pro_sch_code");
        String smtModelPro = params.getString("smt_model_pro");

        DataRow p = DataRowImpl.create();
        p.setObject("pro_sch_code", proSchCode);
        p.setObject("smt_model_pro", smtModelPro);
        // Called with option 0, the result may be null, which the next line handles instead of
        // failing.
        DataRow bsDevProconfRow = checkHelper.checkData("bs_dev_proconf", p, 0);

        if (null != bsDevProconfRow) {
            // The config row's global_id is the att_ref_id of the attachments that belong to it.
            String globalId = bsDevProconfRow.getString("global_id");
            String sql = "select global_id ,att_code ,att_ref_id ,att_name ,att_st_type ,compress_flg ,att_size ,att_spec \n"
                    + " from ims_atts \n"
                    + " where att_ref_id=:att_ref_id";
            // The same parameter row is reused, so it is cleared first to bind only att_ref_id.
            p.clear();
            p.setObject("att_ref_id", globalId);
            rslt = masterDaoHelper.select(sql, p);
        }
        return rslt;
    }

    /**
     * Runs for every row before it is written, for the master and each child; the model identity
     * test below chooses which rules apply.
     */
    @Override
    protected void beforeUpdateRow(final UpdateRowEventObject event) {
        final boolean isInsert = "insert".equals(event.getUpdateType());
        final boolean isUpdate = "update".equals(event.getUpdateType());
        final boolean isDelete = "delete".equals(event.getUpdateType());
        final DataRow currentRow = event.getCurrentRow();
        // For child rows this is the bs_pl row, read only for its is_twoway value.
        final DataRow parentRow = event.getParentRow();

        if (event.getModel() == this) {

            // 删除生产线Smt信息
            if (isDelete) {
                // Deleting a master row also deletes its bs_pl_smt row.
                existsAndDelete("bs_pl_smt", currentRow);
            }

            // 生产线编号不可用"-"
            if (isInsert) {
                // A pl_code of exactly "-" is refused on insert.
                checkHelper.checkValueNotEqual(currentRow, "pl_code", "-");
            }

            if (isInsert || isUpdate) {
                DataRow checkRow = DataRowImpl.create();
                // Each value comes from the incoming row or else its old value, so a partial
                // update is checked against the row's full effective state; for example, changing
                // only is_twoway to y still fails when the stored is_dev_tf is y.
                BsUtils.setColumnCodeAndValueFromRowOrOld(checkRow, currentRow, new String[]{"org_code", "phase_code", "pl_type", "is_pschk", "is_twoway", "is_dev_tf", "dev_model", "max_put_count", "pl_code"});

                DataRow bsPhaseRow;
                // Imported inserts have no joined phase_type, so it is read from the bs_phase row
                // found by org_code and phase_code; other saves take it from the row or its old
                // value.
                if (currentRow.exists("_import_type_") && isInsert) {
                    bsPhaseRow = checkHelper.checkData("bs_phase", checkRow, 1 + 8);
                    BsUtils.setColumnCodeAndValueFromRow(checkRow, bsPhaseRow, new String[]{"phase_type"});
                } else {
                    BsUtils.setColumnCodeAndValueFromRowOrOld(checkRow, currentRow, new String[]{"phase_type"});
                }

                String orgCode = checkRow.getString("org_code");
                String phaseCode = checkRow.getString("phase_code");
                int plType = checkRow.getInt("pl_type");
                String isPschk = checkRow.getString("is_pschk");
                String isTwoway = checkRow.getString("is_twoway");
                String isDevTf = checkRow.getString("is_dev_tf");
                int devModel = checkRow.getInt("dev_model");
                int maxPutCount = checkRow.getInt("max_put_count");
                int phaseType = checkRow.getInt("phase_type");

                //Smt生产线不能配置生产线类型1
                if ((currentRow.existsAndNotEmpty("phase_code") || currentRow.existsAndNotEmpty("pl_type")) && 2 == phaseType && 1 == plType) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.condition.stat.not.opt", checkHelper.getColumnNameAndValue(checkRow, "phase_type"), checkHelper.getColumnNameAndValue(checkRow, "pl_type")));
                }

                //非Smt生产线不能启用is_pschk
                if ((currentRow.existsAndNotEmpty("phase_code") || currentRow.existsAndNotEmpty("is_pschk")) && 2 != phaseType && "y".equals(isPschk)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0167", messageHelper.getColumn("phase_type"), columnMapHelper.getColumnValueName("phase_type", phaseType), messageHelper.getColumn("is_pschk"), columnMapHelper.getColumnValueName("is_valid", "n")));
                }

                //非Smt生产线不能配置是否Dev
                if ((currentRow.existsAndNotEmpty("phase_code") || currentRow.existsAndNotEmpty("is_dev_tf")) && 2 != phaseType && "y".equals(isDevTf)) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.condition.stat.not.opt", checkHelper.getColumnNameAndValue(checkRow, "phase_type"), checkHelper.getColumnNameAndValue(checkRow, "is_dev_tf")));
                }

                //非Smt生产线 不能配置是否双轨
                if ((currentRow.existsAndNotEmpty("phase_code") || currentRow.existsAndNotEmpty("is_twoway")) && 2 != phaseType && "y".equals(isTwoway)) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.condition.stat.not.opt", checkHelper.getColumnNameAndValue(checkRow, "phase_type"), checkHelper.getColumnNameAndValue(checkRow, "is_twoway")));
                }

                //Smt生产线的max_put_count只能为1
                if ((currentRow.existsAndNotEmpty("phase_code") || currentRow.existsAndNotEmpty("max_put_count")) && 2 == phaseType && NumberUtils.notEqual(BigDecimal.ONE, maxPutCount)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0167", messageHelper.getColumn("phase_type"), columnMapHelper.getColumnValueName("phase_type", phaseType), messageHelper.getColumn("max_put_count"), BigDecimal.ONE));
                }

                // Setting vm_store_code requires a non-blank wmsp0012 parameter for this org and
                // phase, otherwise the save is refused with the phase code in the message.
                if (currentRow.existsAndNotEmpty("vm_store_code")) {
                    //设定仓库前需已设定工序参数wmsp0012
                    String strategyWms0012 = bsPhasePrmService.getString(orgCode, phaseCode, "wmsp0012", false);
                    if (StringUtils.isBlank(strategyWms0012)) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0077", phaseCode, messageHelper.getColumn("vm_store_code")));
                    }
                }

                //非双轨时dev_model只能为0
                if ((currentRow.existsAndNotEmpty("is_twoway") || currentRow.existsAndNotEmpty("dev_model")) && "n".equals(isTwoway) && 0 != devModel) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.condition.stat.not.opt", checkHelper.getColumnNameAndValue(checkRow, "is_twoway"), checkHelper.getColumnNameAndValue(checkRow, "dev_model")));
                }

                //是否Dev与是否双轨是不能同时选择
                if ((currentRow.existsAndNotEmpty("is_twoway") || currentRow.existsAndNotEmpty("is_dev_tf")) && "y".equals(isTwoway) && "y".equals(isDevTf)) {
                    throw new BusinessException(messageHelper.getAsFormat("common.column.condition.stat.not.opt", checkHelper.getColumnNameAndValue(checkRow, "is_twoway"), checkHelper.getColumnNameAndValue(checkRow, "is_dev_tf")));
                }

                //如果生产线无效，需要检查是否还存在没有执行完成的工单
                if (currentRow.existsAndNotEmpty("is_valid") && "n".equals(currentRow.getString("is_valid"))) {
                    String querySql = " select 1 from bs_mo a inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code \n"
                            + "where a.org_code=:org_code and b.pl_code=:pl_code and a.mo_stat in (1,2,3,5) \n"
                            + "and a.is_cancel='n' and a.is_over='n' \n";
                    if (masterDaoHelper.hasData(querySql, checkRow)) {
                        throw new BusinessException(messageHelper.getAsFormat("bs.msg.0677", orgCode, checkRow.getString("pl_code")));
                    }
                }


                // Runs only after all checks pass: phase_type 2 writes the bs_pl_smt row from the
                // incoming values, any other phase removes it, so moving a row off phase_type 2
                // drops its bs_pl_smt data.
                if (2 == phaseType) {
                    insertOrUpdate("bs_pl_smt", currentRow);
                } else {
                    existsAndDelete("bs_pl_smt", currentRow);
                }
            }
        }

        //生产线设备明细校验
        if (event.getModel() == getModel("bs_pl_dev")) {

            // Device child rules apply only on insert and update, not on delete.
            if (isInsert || isUpdate) {
                // Taken from the parent row or its old value, because the parent may not send
                // is_twoway in this save.
                String isTwoWay = DataRowUtils.getStringOrOld(parentRow, "is_twoway");

                // A device is checked in bs_dev only when the parent is not two-way and the row
                // sends a dev_code.
                if ("n".equals(isTwoWay) && currentRow.existsAndNotEmpty("dev_code")) {
                    //校验设备
                    DataRow checkDevRow = DataRowImpl.create();
                    BsUtils.setColumnCodeAndValueFromRowOrOld(checkDevRow, currentRow, new String[]{"org_code", "pl_code", "dev_code"});
                    checkHelper.checkData("bs_dev", checkDevRow, 1048585L);
                }

                if (currentRow.existsAndNotEmpty("is_bjoint")) {
                    String isBjoint = currentRow.getString("is_bjoint");

                    // Turning is_bjoint on requires the device to have an iot_dev_code; checkData
                    // with option 1 returns the bs_dev row used for that test.
                    if ("y".equals(isBjoint)) { //如果是否严格模式是是
                        DataRow checkDevParams = DataRowImpl.create();
                        BsUtils.setColumnCodeAndValueFromRowOrOld(checkDevParams, currentRow, new String[]{"org_code", "dev_code"});
                        DataRow bsDevRow = checkHelper.checkData("bs_dev", checkDevParams, 1);
                        if (bsDevRow.notExistsOrIsEmpty("iot_dev_code")) {//IOT设备编号
                            String errMsg = messageHelper.getAsFormat("bs.msg.3501", checkDevParams.getString("dev_code"));
                            throw new BusinessException(errMsg);
                        }

                    }
                }

            }
        }
    }

    /**
     * Runs after each row is written, so reads here see the saved state.
     */
    @Override
    protected void afterUpdateRow(final UpdateRowEventObject event) {

        final boolean isInsert = "insert".equals(event.getUpdateType());
        final boolean isUpdate = "update".equals(event.getUpdateType());
        final DataRow currentRow = event.getCurrentRow();

        if (event.getModel() == getModel("bs_pl_dev")) {

            if (isInsert || isUpdate) {

                DataRow checkDevParams = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRowOrOld(checkDevParams, currentRow, new String[]{"org_code", "dev_code"});
                // Loads the bs_dev row for the child's device; its key and current values drive
                // both write-backs below.
                DataRow oldBsDevRow = checkHelper.checkData("bs_dev", checkDevParams, 1);

                //更新设备上的是否严格模式
                if (currentRow.existsAndNotEmpty("is_bjoint")) {
                    DataRow updateDevRow = DataRowImpl.create();

                    // Key columns and the current is_bjoint come from the bs_dev row as old
                    // values, and the new is_bjoint from the child row, so updateTable changes
                    // only that flag.
                    BsUtils.setOldColumnCodeAndValueFromRow(updateDevRow, oldBsDevRow, new String[]{"org_code", "dev_code", "is_bjoint"});
                    BsUtils.setColumnCodeAndValueFromRow(updateDevRow, currentRow, new String[]{"is_bjoint"});

                    masterDaoHelper.updateTable("bs_dev", updateDevRow);
                }

                // Both conditions read the bs_dev row; joint settings are written only for devices
                // whose dmd_type is 2 or 4 and whose is_vm_dev is n.
                boolean noVmDev = BsUtils.checkColumnEquals(oldBsDevRow, "is_vm_dev", "n");//非VMDEV设备
                boolean isSmtPlugin = BsUtils.checkColumnEquals(oldBsDevRow, "dmd_type", 2, 4);//dmd_type为2或4的设备才能配置
                if (isSmtPlugin && noVmDev) {
                    DataRow updateDevJointParams = DataRowImpl.create();

                    // Each joint setting sent in the child row is copied with its new value and
                    // the device row's value as old value; settings not sent are left out.
                    if (currentRow.existsAndNotEmpty("save_log")) {
                        updateDevJointParams.setObject("save_log", currentRow.getObject("save_log"));
                        BsUtils.setOldColumnCodeAndValueFromRow(updateDevJointParams, oldBsDevRow, new String[]{"save_log"});
                    }
                    if (currentRow.existsAndNotEmpty("reg_count")) {
                        updateDevJointParams.setObject("reg_count", currentRow.getObject("reg_count"));
                        BsUtils.setOldColumnCodeAndValueFromRow(updateDevJointParams, oldBsDevRow, new String[]{"reg_count"});
                    }
                    if (currentRow.existsAndNotEmpty("prc_feed_check")) {
                        updateDevJointParams.setObject("prc_feed_check", currentRow.getObject("prc_feed_check"));
                        BsUtils.setOldColumnCodeAndValueFromRow(updateDevJointParams, oldBsDevRow, new String[]{"prc_feed_check"});
                    }
                    if (currentRow.existsAndNotEmpty("auto_ld_type")) {
                        updateDevJointParams.setObject("auto_ld_type", currentRow.getObject("auto_ld_type"));
                        BsUtils.setOldColumnCodeAndValueFromRow(updateDevJointParams, oldBsDevRow, new String[]{"auto_ld_type"});
                    }
                    // Key columns are added and bs_dev_joint written only when at least one
                    // setting was sent.
                    if (!updateDevJointParams.isEmpty()) {
                        BsUtils.setOldColumnCodeAndValueFromRow(updateDevJointParams, oldBsDevRow, new String[]{"org_code", "dev_code"});
                        insertOrUpdate("bs_dev_joint", updateDevJointParams);
                    }

                }
            }
        }

        // The cap applies only to master rows, when the grant is valid, smt is enabled and the
        // auth type is not "d".
        boolean checked = grantHelper.isOk() && !"d".equals(grantHelper.getAuthType())
                && grantHelper.enableSmt() && event.getModel() == this;
        if (checked && checkHelper.isInsertOrUpdateValid(event.getCurrentRow())) {
            // Counts valid phase_type 2 rows across all orgs, without an org filter.
            String sql = "select count(*) as f1\n"
                    + "from bs_pl a\n"
                    + "join bs_phase b on a.org_code=b.org_code and a.phase_code=b.phase_code\n"
                    + "where a.is_valid=:is_valid and b.phase_type=:phase_type";
            DataRow dataRow = DataRowImpl.create();
            dataRow.clear();
            dataRow.setString("is_valid", "y");
            dataRow.setInt("phase_type", 2);
            DataRow selectRow = masterDaoHelper.selectOne(sql, dataRow);
            // Because the row is already saved, the count includes it; for example, with a limit
            // of 3 and three valid rows, saving a fourth gives 4 and throws.
            if (selectRow.getInt("f1") > grantHelper.getMaxSmtLineCount()) {
                SystemException exception = new SystemException(messageHelper.getAsFormat("sys.msg.0363", grantHelper.getMaxSmtLineCount()));
                // The limit error is thrown without being logged by the exception.
                exception.setSupportLog(false);
                throw exception;
            }
        }
    }

    /**
     * After a whole table is saved, posts an ims_user event with user_code "." and grantObject y
     * through the cluster event helper.
     */
    protected void afterUpdate(final DataTable dataTable, final DataRow result) {
        Params eventData = Params.create();
        eventData.setString("user_code", ".");
        eventData.setString("event_type", "ims_user");
        eventData.setString("grantObject", "y");
        eventHelper.post(eventData);

    }

    /**
     * Skips the delete for rows marked insert in _update_type_, since a new row has no bs_pl_smt
     * row to remove yet; all other rows use the normal delete.
     */
    @Override
    protected void existsAndDelete(final String tableName, final DataRow dataRow) {
        if (dataRow.existsAndNotEmpty("_update_type_")
                && "insert".equals(dataRow.getString("_update_type_"))) {
            return;
        }
        super.existsAndDelete(tableName, dataRow);
    }

    /**
     * Runs the standard virtual import checks, copies em_name into em_name_mes for employee rows
     * so the imported name shows in the aliased column, then marks the row as applied.
     */
    @Override
    protected void beforeVirtualImportRow(ImportRowEventObject event) {

        checkVirtualImportRow(event);

        if (event.getModel() == getModel("bs_pl_emp")) {
            DataRow currentRow = event.getCurrentRow();
            if (currentRow.existsAndNotEmpty("em_name")) {
                currentRow.setString("em_name_mes", currentRow.getString("em_name"));
            }
        }

        // Marked applied for every model's rows, not only employee rows.
        event.setApplied(true);
    }

}
