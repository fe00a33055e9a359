/*
 * Backs the PCB fixed-point maintenance sheet: a master data model over pcb_medic_hd with joined
 * display columns, three child tables and attachments. Before a header row is saved, the code
 * validates its process, device and component against reference data, and a new row gets a
 * generated document code. Submit moves cl_stat from 0 to 1, and unsubmit moves it back with a
 * reason written to bs_unapply_log. Confirm needs cl_stat 3, checks every project line's results,
 * records the audit and may raise a device hold through PcbDevHoldService. Two POST endpoints edit
 * submitted, unaudited data and read the check items configured for a device.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.pcb.prodqualitymanage.PcbDevHoldService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.util.ArrayList;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Attachment support is switched on here, and the constructor adds an ImsAttsDataModel as its last
 * child model.
 */
@DataModel(value = "pcb/pcbMedicHd", supportAtt = true)
public class PcbMedicHdModel extends MasterDataModel implements SubmitOperation, UnSubmitOperation, ConfirmOperation {

    /**
     * Used only to generate medic_hd_code when a header row is inserted.
     */
    @Autowired
    private BsService bsService;

    /**
     * Used only in confirmRow, when at least one failing project line asks for a device hold.
     */
    @Autowired
    private PcbDevHoldService pcbDevHoldService;

    public PcbMedicHdModel() {
        this.setModelCode("pcb_medic_hd");

        // Every join is a left join, so a header still lists when a reference row is missing.
        // ims_user is joined three times (a, b, c) for sd_user, cl_user and audit_user, each
        // limited to the header's org. component_name comes from component_type: 2 gives the
        // device group name, 3 gives bs_pl.pl_name, and any other value gives null.
        this.setBaseSelectSql("select pcb_medic_hd.*,\n" +
                "ims_org.org_name,bs_wp_pcb.component_type,\n" +
                "bs_dev.dev_name,pcb_dev_group.dev_group_code,pcb_dev_group.dev_group_name,\n" +
                "bs_pl.pl_code,bs_pl.pl_name,bs_wp.wp_name, a.user_name sd_user_name,b.user_name cl_user_name,\n" +
                "case  when bs_wp_pcb.component_type = 2 then pcb_dev_group.dev_group_name when bs_wp_pcb.component_type = 3 then bs_pl.pl_name  end component_name ,c.user_name audit_user_name, \n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from pcb_medic_hd\n" +
                "left join ims_org on pcb_medic_hd.org_code = ims_org.org_code\n" +
                "left join vi_created_name on pcb_medic_hd.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_medic_hd.updated_by=vi_updated_name.user_code\n" +
                "left join ims_user a  on pcb_medic_hd.sd_user=a.user_code and a.org_code = pcb_medic_hd.org_code \n" +
                "left join ims_user b  on pcb_medic_hd.cl_user=b.user_code and b.org_code = pcb_medic_hd.org_code \n" +
                "left join ims_user c  on pcb_medic_hd.audit_user=c.user_code and c.org_code = pcb_medic_hd.org_code \n" +
                "left join bs_wp on pcb_medic_hd.org_code = bs_wp.org_code and bs_wp.wp_code = pcb_medic_hd.wp_code\n" +
                "left join bs_wp_pcb on pcb_medic_hd.org_code = bs_wp_pcb.org_code and bs_wp_pcb.wp_code = pcb_medic_hd.wp_code\n" +
                "left join bs_dev on bs_dev.org_code = pcb_medic_hd.org_code and bs_dev.dev_code = pcb_medic_hd.dev_code\n" +
                "left join pcb_dev_group on pcb_medic_hd.org_code = pcb_dev_group.org_code and pcb_dev_group.dev_group_code = pcb_medic_hd.component_code\n" +
                "left join bs_pl on pcb_medic_hd.org_code = bs_pl.org_code and bs_pl.pl_code = pcb_medic_hd.component_code \n");

    	//添加缺省值设置器
        setDefaultValueProvider(values -> {
            
        });
        
        //设置自动编码字段
        setAutoCodeColumns("medic_hd_code");
        
        // Both rules use the same flag value from CoreUtils.bitOr(9L). The wp_code rule reads the
        // same vi_pcb_wp view that beforeUpdateRow uses to get component_type.
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        this.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "vi_pcb_wp", CoreUtils.bitOr(9L)));
        //设置更新条件字段
        this.setUpdateWhereColumns("cl_stat", "dev_code","dev_group_code", "pl_code","wp_code");

        //设置子表
        SubDataModel log_sub = new SubDataModel("bs_unapply_log");
        // Log rows link to the header through its global_id, not its code, and unSubmitRow writes
        // them.
        log_sub.setBaseSelectSql("select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n" +
                "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n" +
                "where bs_unapply_log.unapply_global_id = :global_id");
        // unapplylog_inc is taken from a sequence in unSubmitRow, so the latest undo reasons list
        // first.
        log_sub.setOrderBy("unapplylog_inc desc");
        this.add(log_sub);

        //设置子表
        SubDataModel Prj_sub = new SubDataModel("pcb_medic_prj");
        // Project lines belong to a header by org_code plus medic_hd_code. pcb_vat.unit is
        // returned twice, once under its own name and once as munit_name.
        Prj_sub.setBaseSelectSql("select pcb_medic_prj.*,a.spl_prj_name,\n" +
                "pcb_vat.vat_name, pcb_vat.vat_ml, pcb_vat.unit,pcb_vat.unit munit_name,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name \n" +
                "from pcb_medic_prj\n" +
                "left join ims_org on pcb_medic_prj.org_code = ims_org.org_code\n" +
                "left join bs_spl_prj a  on pcb_medic_prj.org_code = a.org_code and a.spl_prj_code = pcb_medic_prj.spl_prj_code \n" +
                "left join pcb_vat on pcb_medic_prj.org_code = pcb_vat.org_code and pcb_vat.vat_code = pcb_medic_prj.vat_code \n" +
                "left join vi_created_name on pcb_medic_prj.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_medic_prj.updated_by=vi_updated_name.user_code\n" +
                "where pcb_medic_prj.org_code = :org_code and pcb_medic_prj.medic_hd_code=:medic_hd_code");
        // seq is numbered automatically for new project lines, with 1 as the base number.
        Prj_sub.setAutoIncColumnCode("seq");
        Prj_sub.setAutoIncBaseNum(1);
        this.add(Prj_sub);

        SubDataModel mo_sub = new SubDataModel("pcb_medic_mo");
        // prod_name and mtrl_desc come from bs_mtrl, matched on prod_code.
        mo_sub.setBaseSelectSql("select pcb_medic_mo.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "a.mtrl_name prod_name ,a.mtrl_desc   \n" +
                "from pcb_medic_mo\n" +
                "left join ims_org on pcb_medic_mo.org_code = ims_org.org_code\n" +
                "left join vi_created_name on pcb_medic_mo.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on pcb_medic_mo.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mtrl a  on a.org_code = pcb_medic_mo.org_code and a.mtrl_code = pcb_medic_mo.prod_code \n" +
                "where pcb_medic_mo.org_code = :org_code and pcb_medic_mo.medic_hd_code=:medic_hd_code");
        // Among the child models, only this one gets an org_code relation check.
        mo_sub.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        this.add(mo_sub);

        // 添加附件对象
        this.add(new ImsAttsDataModel());
    }

    /**
     * Runs before each saved row. Only rows of this header model pass the identity check below, so
     * child-model rows get only the base-class handling.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event){
        super.beforeUpdateRow(event);
        // The update type is compared as a string, and Objects.equals is null-safe. An
        // unrecognised type counts as an update and goes through the validation branch.
        boolean isInsert = Objects.equals("insert", event.getUpdateType());
        boolean isDelete = Objects.equals("delete", event.getUpdateType());
        DataRow dataRow = event.getCurrentRow();
        if(event.getModel() == this){
            if(isDelete){
                // cl_stat is written back into the row from DataRowUtils.getObjectOrOld before
                // checkStat runs, so a delete row without the column is still checked. Only a
                // sheet with cl_stat 0 can be deleted.
                dataRow.setObject("cl_stat", DataRowUtils.getObjectOrOld(dataRow, "cl_stat"));
                this.checkHelper.checkStat(dataRow, "medic_hd_code", "cl_stat", 0);
            } else {
                // 检查工序资料
                DataRow in = new DataRowImpl();
                // Uses getStringOrOld so that a partial update without org_code or wp_code still
                // checks the stored values. The vi_pcb_wp row found here supplies component_type
                // for the branches below.
                in.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                in.setString("wp_code", DataRowUtils.getStringOrOld(dataRow, "wp_code"));
                DataRow wiPcbWpDataDow =  this.checkHelper.checkData("vi_pcb_wp", in
                        , 1L);

                // The device checks run only when the incoming row itself carries a non-empty
                // dev_code. Unlike the other keys, dev_code is never taken from the old value.
                if (dataRow.existsAndNotEmpty("dev_code")) {
                    DataRow row2 = new DataRowImpl();
                    row2.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                    row2.setString("dev_code", dataRow.getString("dev_code"));
                    row2.setString("wp_code", DataRowUtils.getStringOrOld(dataRow, "wp_code"));

                    // Each component_type checks bs_dev with its own flag value, and types 2 and 3
                    // first add and check their component key. For example, with type 3 and
                    // pl_code "P1", row2 holds org_code, dev_code, wp_code and pl_code "P1". That
                    // same row is checked against bs_pl and then against bs_dev. A type other than
                    // 1, 2 or 3 skips every device check.
                    if (wiPcbWpDataDow.getInt("component_type") == 1) {
                        checkHelper.checkData("bs_dev", row2, 18014398509481993L);
                    } else if (wiPcbWpDataDow.getInt("component_type") == 3) {
                        String plCode = DataRowUtils.getStringOrOld(dataRow, "pl_code");
                        row2.setString("pl_code", plCode);
                        this.checkHelper.checkData("bs_pl", row2, 1073741833L);
                        this.checkHelper.checkData("bs_dev", row2, 72057594037927945L);
                    } else if (wiPcbWpDataDow.getInt("component_type") == 2) {
                        String devGroupCode = DataRowUtils.getStringOrOld(dataRow, "dev_group_code");
                        row2.setString("dev_group_code", devGroupCode);
                        this.checkHelper.checkData("pcb_dev_group", row2, 521L);
                        this.checkHelper.checkData("bs_dev", row2, 36028797018963977L);
                    }
                }

            }

            // An insert has already passed the validation branch above. The generated code
            // replaces any medic_hd_code the client sent and uses the rule PCB_MEDIC_CODE for the
            // row's org.
            if(isInsert){
                // 生成单据编码
                DataRow params = new DataRowImpl();
                params.setString("org_code", dataRow.getString("org_code"));
                params.setString("dn_rule_code", "PCB_MEDIC_CODE");
                dataRow.setString("medic_hd_code", this.bsService.createCode(params));
            }
        }
    }

    /**
     * The three operation entry points add no logic of their own and pass the Params to the
     * matching internal method of MasterDataModel.
     */
    @Override
    public DataRow confirm(Params params) {
        return this.internalConfirm(params);
    }

    @Override
    public DataRow unSubmit(Params params) {
        return this.internalUnSubmit(params);
    }

    @Override
    public DataRow submit(Params params) {
        return this.internalSubmit(params);
    }

    /**
     * Reads the stored sheet and lets it be submitted only from cl_stat 0. The update and the log
     * entry both use the values read here, not the values the client sent.
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        // 1.检查单据是否存在
        DataRow srcDataRow = this.checkHelper.checkData("pcb_medic_hd", dataRow, 1L);
        // 2.检查单据是否在未提交状态
        this.checkHelper.checkStat(srcDataRow, "medic_hd_code", "cl_stat", 0);
        // 3.将参数中的值放入更新参数中
        DataRow updateParams = new DataRowImpl();
        // requireNonNull makes the submit fail with an exception when the request has no user.
        // sd_date uses the server clock, not the client's.
        updateParams.setObject("cl_stat", 1);
        updateParams.setObject("sd_user", Objects.requireNonNull(this.requestHelper.getUser()).getUserCode());
        updateParams.setObject("sd_date", this.masterDaoHelper.getServerDateTime());
        // The old_ values carry the sheet's key plus the cl_stat and sd_user read above into the
        // update of pcb_medic_hd.
        updateParams.setObject("old_org_code", srcDataRow.getObject("org_code"));
        updateParams.setObject("old_medic_hd_code", srcDataRow.getObject("medic_hd_code"));
        updateParams.setObject("old_cl_stat", srcDataRow.getObject("cl_stat"));
        updateParams.setObject("old_sd_user", srcDataRow.getObject("sd_user"));
        this.masterDaoHelper.updateTable("pcb_medic_hd", updateParams);
        //4.写入日志
        this.insertLog(srcDataRow, updateParams, this.messageHelper.get("common.ui.button.submit"));

    }

    /**
     * Undoes a submit: the sheet must be at cl_stat 1. The sheet then returns to 0 with its
     * submitter and submit date cleared, and the caller's reason is stored.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        // 1.检查单据是否存在
        DataRow srcDataRow = this.checkHelper.checkData("pcb_medic_hd", dataRow, 1L);
        // 2.检查单据是否在已提交状态
        this.checkHelper.checkStat(srcDataRow, "medic_hd_code", "cl_stat", 1);

        // The reason is read from the operation params and stored as given, even if it is absent.
        String reason = params.getString("reason");
        // 3.更新单据状态
        DataRow updateParams = null;
        if (srcDataRow.getInt("cl_stat") == 1) {

            // Clears sd_user and sd_date so that a later submit fills them again. The old_ values
            // carry the key and the previous submit data into the update.
            updateParams = new DataRowImpl();
            updateParams.setObject("cl_stat", 0);
            updateParams.setNull("sd_user");
            updateParams.setNull("sd_date");
            updateParams.setObject("old_org_code", srcDataRow.getObject("org_code"));
            updateParams.setObject("old_medic_hd_code", srcDataRow.getObject("medic_hd_code"));
            updateParams.setObject("old_cl_stat", srcDataRow.getObject("cl_stat"));
            updateParams.setObject("old_sd_date", srcDataRow.getObject("sd_date"));
            updateParams.setObject("old_sd_user", srcDataRow.getObject("sd_user"));
            this.masterDaoHelper.updateTable("pcb_medic_hd", updateParams);
        }
        //4.写入日志
        this.insertLog(srcDataRow, updateParams, this.messageHelper.get("common.ui.button.unsubmit"));

        // 5、撤销信息写入
        DataRow insertUnapplyLog = DataRowImpl.create();
        // The sequence value is both the log row's key and its sort order in the log child model.
        insertUnapplyLog.setObject("unapplylog_inc", this.masterDaoHelper.getSequenceValue("unapplylog_inc"));
        // Stores the header's global_id so that the log child model's :global_id query finds this
        // row.
        insertUnapplyLog.setObject("unapply_global_id", srcDataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        this.masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }

    /**
     * Confirm requires cl_stat 3 and a cl_rs other than 0. Project lines are then judged by one of
     * three rules, chosen by cl_rs and is_re_qc. The first line that breaks a rule aborts the
     * confirm before any update is made.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        // 1、数据检查和查询：检查定点维护单是否存在及其状态，查询维护项目

        DataRow srcDataRow = this.checkHelper.checkData("pcb_medic_hd", dataRow, 1L);
        checkHelper.checkStat(srcDataRow, "medic_hd_code", "cl_stat", 3);
        checkHelper.checkStatNot(srcDataRow, "medic_hd_code", "cl_rs", 0);
        DataTable medicPrjTable = null;
        {
            String sql = "select a.global_id, a.org_code, a.medic_hd_code, a.seq, a.spl_prj_code, a.vat_code,\n" +
                    "a.ctl_std, a.warn_std, a.calc_math, a.check_hour, a.is_ncn, a.is_mo_hold, a.is_dev_hold,\n" +
                    "a.man_test_value, a.test_fact_value, a.spl_item_rs, a.re_test_value, a.re_fact_value,\n" +
                    "a.re_item_rs\n" +
                    "from pcb_medic_prj a\n" +
                    "left join pcb_medic_hd b on a.org_code = b.org_code  and a.medic_hd_code  = b.medic_hd_code \n" +
                    "where a.medic_hd_code = :medic_hd_code and a.org_code  = :org_code";
            // :medic_hd_code and :org_code come from the stored sheet, not from the caller.
            medicPrjTable = this.masterDaoHelper.select(sql, srcDataRow);
        }
        // 2、业务逻辑：

        boolean isMoHold = false;// 要生成工单保留
        // All three flags are set only in the cl_rs 2 branch, so only that branch can lead to a
        // device hold.
        boolean isDevHold = false;// 要生成设备保留
        boolean isNcn = false;// 工单是否NCN

        // cl_rs 2 requires is_re_qc "y". The sheet must also have at least one line that failed
        // the sample check and was not reused, or pcb.msg.0304 is raised. With no project lines at
        // all, prjAllOk stays true and the confirm fails.
        if (2 == srcDataRow.getInt("cl_rs")) { // 不良品处理


            if (!"y".equals(srcDataRow.getString("is_re_qc"))) {
                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0302"
                        , srcDataRow.getString("medic_hd_code")
                        , columnMapHelper.getColumnValueName("cl_stat", srcDataRow.getInt("cl_stat"))
                        , columnMapHelper.getColumnValueName("cl_rs", srcDataRow.getString("cl_rs"))));
            }


            boolean prjAllOk = true;
            for (DataRow prjDataRow : medicPrjTable.getRows()) {
                // Example: line A has spl_item_rs 2 and re_item_rs 1, so it is skipped. Line B has
                // spl_item_rs 2, re_item_rs 0 and is_dev_hold "y", so prjAllOk becomes false and
                // isDevHold becomes true. Flags from several failing lines combine by OR.
                if (1 != prjDataRow.getInt("re_item_rs")
                        && 2 == prjDataRow.getInt("spl_item_rs")) {
                    // 复测判定结果不是 MRB回用 且 抽检判定结果不合格
                    prjAllOk = false;
                    // 是否生成工单保留
                    if ("y".equals(prjDataRow.getObject("is_mo_hold"))) {
                        isMoHold = true;
                    }
                    // 是否生成设备保留
                    if ("y".equals(prjDataRow.getObject("is_dev_hold"))) {
                        isDevHold = true;
                    }

                    // 是否生NCN
                    if ("y".equals(prjDataRow.getObject("is_ncn"))) {
                        isNcn = true;
                    }

                }
            }

            //二、复测判定结果都为MRB回用且 抽检判定结果不合格，这个时候维护单判定结果都为合格，也不允许判定;
            if (prjAllOk) {
                throw new BusinessException(messageHelper.getAsFormat(
                        "pcb.msg.0304"
                        , srcDataRow.getString("medic_hd_code")
                        , columnMapHelper.getColumnValueName("cl_rs", srcDataRow.getString("cl_rs"))));
            }


        } else if ("y".equals(srcDataRow.getString("is_re_qc"))) {
            //四、当复测判定结果不为允许数据为仅合格，这时候需判断每个项目的复测判定结果，如复测判定结果不合为则需要项目抽检结果合格
            medicPrjTable.forEach(prjDataRow -> {
                // A line passes if either result is 1. For example, re_item_rs 2 with spl_item_rs
                // 1 passes, but re_item_rs 2 with spl_item_rs 2 raises pcb.msg.0303. With no lines
                // at all, this branch passes.
                if (1 != prjDataRow.getInt("re_item_rs") && 1 != prjDataRow.getInt("spl_item_rs")) {
                    throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0303"
                            , srcDataRow.getString("medic_hd_code")
                            , columnMapHelper.getColumnValueName("cl_rs", srcDataRow.getString("cl_rs"))
                            , prjDataRow.getString("spl_prj_code")
                            , columnMapHelper.getColumnValueName("re_item_rs", prjDataRow.getString("re_item_rs"))));
                }
            });
        } else {

            //五、维护单判定为合格且复测判定结果为仅合格时，需要判断各个项目，如抽检结果不为合格则不允许操作

            medicPrjTable.forEach(prjDataRow -> {
                // Without a re-test, every line's spl_item_rs must be exactly 1, and the first
                // line that is not raises pcb.msg.0303.
                if (1 != prjDataRow.getInt("spl_item_rs")) {
                    throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0303"
                            , srcDataRow.getString("medic_hd_code")
                            , columnMapHelper.getColumnValueName("cl_rs", srcDataRow.getString("cl_rs"))
                            , prjDataRow.getString("spl_prj_code")
                            , columnMapHelper.getColumnValueName("spl_item_rs", prjDataRow.getString("spl_item_rs"))));
                }
            });
        }
        // 业务逻辑：更新品质部审核信息:
        DataRow updateParams = new DataRowImpl();
        // Marks the sheet audited. editMedicData reads is_audit and rejects later edits once it is
        // "y".
        updateParams.setObject("is_audit", "y");
        updateParams.setObject("audit_user", Objects.requireNonNull(this.requestHelper.getUser()).getUserCode());
        updateParams.setObject("audit_date", this.masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_org_code", srcDataRow.getObject("org_code"));
        updateParams.setObject("old_medic_hd_code", srcDataRow.getObject("medic_hd_code"));
        updateParams.setObject("old_is_audit", "n");
        updateParams.setObject("old_audit_user", srcDataRow.getObject("audit_user"));
        updateParams.setObject("old_audit_user", srcDataRow.getObject("audit_user"));
        // The audit update runs before the log entry and the device hold, so a failure in the hold
        // service happens after the sheet is already marked audited within this call.
        this.masterDaoHelper.updateTable("pcb_medic_hd", updateParams);

        this.insertLog(srcDataRow, updateParams, this.messageHelper.get("common.ui.button.confirm"));

        // 不良品处理 => 生成设备保留单
        if (isDevHold) {
            // 生成设备保留单

            ArrayList<String> absDevList = new ArrayList<String>();
            // The hold covers only the sheet's own dev_code, as a one-item list.
            absDevList.add(srcDataRow.getString("dev_code"));

            Params inParam = new Params();
            inParam.setObject("aorg_code", srcDataRow.getObject("org_code"));// 保留机构
            inParam.setObject("ahold_src", 13);// 保留来源
            inParam.setObject("ahold_src_code", srcDataRow.getObject("medic_hd_code"));// 保留单号
            inParam.setObject("adev_code_list", absDevList);
            // 保留事由
            inParam.setObject("ahold_cause", messageHelper.getAsFormat("pcb.msg.0310"
                    , srcDataRow.getObject("medic_hd_code")));


            // The check result must be stored in abs_dev_list before pcbSaveDevHold runs, because
            // the save call receives the same inParam.
            inParam.setObject("abs_dev_list", pcbDevHoldService.pcbCheckDevHold(inParam));

            pcbDevHoldService.pcbSaveDevHold(inParam);
        }
    }

    /**
     * 保存已提交未审核的维护单及其项目的编辑数据
     *
     * @param params 单据主键及编辑数据
     */
    @ResponseBody
    @RequestMapping(value = "/editMedicData", method = RequestMethod.POST)
    public void editMedicData(@RequestBody Params params)  {
        // 1.检查单号是否存在
        DataRow srcRowData = this.checkHelper.checkData("pcb_medic_hd", params, 1L);

        // 2.检查单号是否在已提交状态
        this.checkHelper.checkStatNot(srcRowData, "medic_hd_code","cl_stat",0);
        // A sheet must be past cl_stat 0 and not yet audited, so edits are possible only between
        // submit and confirm.
        if("y".equals(srcRowData.getString("is_audit"))){
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0115", srcRowData.getString("medic_hd_code")));
        }
        // The header and project updates run together inside doMasterTransactionWrapper, and each
        // runs only when its table is present and non-empty in the request.
        this.checkHelper.doMasterTransactionWrapper(() -> {
            // 3.保存编辑数据
            if (params.existsAndNotEmpty("pcb_medic_hd")) {
                // bindMedicRows forces the keys from the stored sheet, so edited rows cannot point
                // at another sheet or org.
                DataTable hdTable = params.getObject("pcb_medic_hd", DataTable.class);
                this.bindMedicRows(hdTable, srcRowData);
                this.masterDaoHelper.updateTable("pcb_medic_hd", hdTable.getRows());
            }
            if (params.existsAndNotEmpty("pcb_medic_prj")) {
                DataTable prjTable = params.getObject("pcb_medic_prj", DataTable.class);
                this.bindMedicRows(prjTable, srcRowData);
                this.masterDaoHelper.updateTable("pcb_medic_prj", prjTable.getRows());
            }
        });
    }

    /**
     * 查询定点设备维护项目清单
     *
     * @param params 查询条件
     */
    @ResponseBody
    @RequestMapping(value = "/getPrjDetail", method = RequestMethod.POST)
    public DataTable getPrjDetail(@RequestBody Params params) {
        // 1、检索定点设备维护项目清单
        String sql = "select ims_org.org_name, a.org_code, a.wp_code, a.dev_code, a.seq, a.spl_prj_code, a.vat_code,\n" +
                "a.ctl_std, a.warn_std, a.calc_math, a.check_hour, a.check_hz, a.week_day, a.check_time, c.spl_prj_name,\n" +
                "a.is_ncn, a.is_mo_hold, a.is_dev_hold, a.remark,\n" +
                "pcb_vat.vat_name, pcb_vat.vat_ml, pcb_vat.unit \n" +
                "from pcb_medic_check_dt a \n" +
                "left join ims_org on a.org_code = ims_org.org_code\n" +
                "left join pcb_vat on a.org_code = pcb_vat.org_code and pcb_vat.vat_code = a.vat_code \n" +
                "left join bs_spl_prj c  on c.org_code = a.org_code and c.spl_prj_code = a.spl_prj_code \n" +
                "where a.org_code =:org_code and a.wp_code =:wp_code  and a.dev_code = :dev_code ";

        //1.1 查询定点设备维护项目数据
        DataTable allPrjDatas = this.masterDaoHelper.select(sql, params);

        // An empty result is an error unless the caller sets a non-empty is_select. In that case
        // an empty table is returned. The error message uses org_code and check_code from the
        // params.
        if (allPrjDatas.isEmpty()) {

            if (params.existsAndNotEmpty("is_select")) {
                return new DataTable();
            }

            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0320", params.getString("org_code"),
                    params.getString("check_code")));
        }

        return allPrjDatas;
    }

    /**
     * For org_code and medic_hd_code: a row that already has a non-empty value gets the stored
     * sheet's value instead, and old_<column> is always set from the stored sheet. For example, a
     * row with medic_hd_code "X" and no org_code gets the sheet's code in place of "X". It gets no
     * org_code, but it gets both old_org_code and old_medic_hd_code.
     */
    private void bindMedicRows(DataTable table, DataRow srcRowData) {
        for (DataRow row : table.getRows()) {
            for (String column : new String[]{"org_code", "medic_hd_code"}) {
                if (row.existsAndNotEmpty(column)) {
                    row.setObject(column, srcRowData.getObject(column));
                }
                row.setObject("old_" + column, srcRowData.getObject(column));
            }
        }
    }

    /**
     * Writes one functional ("m") log entry per operation. The whole update row is stored as
     * log_data, and the document code is read from the stored sheet.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");//日志类型，d:单别，m:机能
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "medic_hd_code"));
        logParams.setString("remark", remark);
        this.masterDaoHelper.insertImsLog(logParams);
    }

}
