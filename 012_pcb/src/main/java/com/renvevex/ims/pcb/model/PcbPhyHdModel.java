/*
 * Manages physical-property inspection sheets as one master/detail model. The pcb_phy_hd header is
 * the master; it owns pcb_phy_dt result lines, an unapply-log list keyed by the header's
 * global_id, and attachments. The constructor registers the select SQL, the code column, the save
 * rules and these sub-models. beforeUpdateRow checks header rows on save, according to
 * phy_check_type and the work place's component_type. A header moves from cl_stat 0 to 1 on submit
 * and back to 0 on unsubmit. Confirm sets is_audit and can put the flow card on hold. editPhyData
 * edits lines of a sheet that is not in cl_stat 0, and getDtDetail loads a check's template lines.
 */
package com.renvevex.ims.pcb.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.pcb.prodqualitymanage.PcbCycleHoldService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.ImsAttsDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UnSubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 物性单头数据模型
 */
@DataModel(value = "pcb/pcbPhyHd", supportAtt = true)
public class PcbPhyHdModel extends MasterDataModel implements SubmitOperation,
        UnSubmitOperation, ConfirmOperation {

    /**
     * Used only on insert, to generate phy_hd_code from the PCB_PHY_CODE numbering rule.
     */
    @Autowired
    private BsService bsService;
    /**
     * Used only by confirmRow, to place the header's cycle_code on hold.
     */
    @Autowired
    private PcbCycleHoldService pcbCycleHoldService;

    /**
     * Runs once per model instance: sets the master SQL and save rules, then adds the unapply-log,
     * detail and attachment sub-models.
     */
    public PcbPhyHdModel() {
        setModelCode("pcb_phy_hd");
        // Every join is a left join, so a header still lists when a lookup row is missing.
        // component_name is the device-group name when component_type is 2 and the production-line
        // name when it is 3; for any other type, such as 1, it is null. The user joins match
        // within the header's own org_code.
        setBaseSelectSql(
                "select pcb_phy_hd.*,\n"
                        + "ims_org.org_name,bs_wp_pcb.component_type,\n"
                        + "vi_created_name.created_name,\n"
                        + "vi_updated_name.updated_name,\n"
                        + "a.user_name sd_user_name,b.user_name cl_user_name,c.user_name audit_user_name , \n "
                        + "pcb_phy_check.exam_name,pcb_phy_check.phy_check_type,pcb_phy_check.wp_code,bs_wp.wp_name, bs_mtrl.mtrl_desc prod_desc, \n"
                        + "case  when bs_wp_pcb.component_type = 2 then pcb_dev_group.dev_group_name when bs_wp_pcb.component_type = 3 then bs_pl.pl_name  end component_name ,\n"
                        + "pcb_dev_group.dev_group_code,pcb_dev_group.dev_group_name,bs_pl.pl_code,bs_pl.pl_name,\n"
                        + "bs_dev.dev_name,bs_mtrl.mtrl_name prod_name \n"
                        + "from pcb_phy_hd\n"
                        + "left join ims_org on pcb_phy_hd.org_code = ims_org.org_code\n"
                        + "left join vi_created_name on pcb_phy_hd.created_by=vi_created_name.user_code\n"
                        + "left join vi_updated_name on pcb_phy_hd.updated_by=vi_updated_name.user_code\n"
                        + "left join ims_user a  on pcb_phy_hd.sd_user=a.user_code and a.org_code = pcb_phy_hd.org_code \n"
                        + "left join ims_user b  on pcb_phy_hd.cl_user=b.user_code and b.org_code = pcb_phy_hd.org_code \n"
                        + "left join ims_user c  on pcb_phy_hd.audit_user=c.user_code and c.org_code = pcb_phy_hd.org_code \n"
                        + "left join pcb_phy_check on pcb_phy_hd.org_code = pcb_phy_check.org_code and pcb_phy_check.check_code = pcb_phy_hd.check_code \n"
                        + "left join bs_wp on pcb_phy_hd.org_code = bs_wp.org_code and bs_wp.wp_code = pcb_phy_check.wp_code \n"
                        + "left join bs_dev on pcb_phy_hd.org_code = bs_dev.org_code and bs_dev.dev_code = pcb_phy_hd.dev_code \n"
                        + "left join bs_mtrl on pcb_phy_hd.org_code = bs_mtrl.org_code and bs_mtrl.mtrl_code = pcb_phy_hd.prod_code "
                        + "left join bs_wp_pcb on pcb_phy_hd.org_code = bs_wp_pcb.org_code and bs_wp_pcb.wp_code = pcb_phy_check.wp_code\n"
                        + "left join pcb_dev_group on pcb_phy_hd.org_code = pcb_dev_group.org_code and pcb_dev_group.dev_group_code = pcb_phy_hd.component_code\n"
                        + "left join bs_pl on pcb_phy_hd.org_code = bs_pl.org_code and bs_pl.pl_code = pcb_phy_hd.component_code \n");

        setDefaultValueProvider(values -> {

        });

        // beforeUpdateRow also overwrites phy_hd_code on insert with a code from bsService, so a
        // client-supplied code never survives an insert.
        setAutoCodeColumns("phy_hd_code");
        setUpdateWhereColumns(
                "cl_stat",
                "check_qty",
                "phy_check_type",
                "dev_code",
                "dev_group_code",
                "pl_code",
                "wp_code",
                "prod_code",
                "prod_ver",
                "cycle_code",
                "mo_code");
        //关联保存错误检查
        addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org", CoreUtils.bitOr(9L)));
        // A saved header's check_code must name an existing pcb_phy_check row; the flag values are
        // passed unchanged to the rule.
        addVerificationRule(new UpdateRelationVerificationRule("check_code", "pcb_phy_check", CoreUtils.bitOr(9L)));
        //保存时数值范围检查
        addVerificationRule(new UpdateNumberVerificationRule("check_qty", 65536L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));

        // Holds the reasons written by unSubmitRow, matched by the header's global_id and listed
        // newest first by unapplylog_inc.
        SubDataModel unapplyLogModel = new SubDataModel("bs_unapply_log");
        unapplyLogModel.setBaseSelectSql(
                "select bs_unapply_log.*,vi_updated_name.updated_name from bs_unapply_log\n"
                        + "left join vi_updated_name on bs_unapply_log.updated_by=vi_updated_name.user_code\n"
                        + "where bs_unapply_log.unapply_global_id = :global_id");
        unapplyLogModel.setOrderBy("unapplylog_inc desc");
        add(unapplyLogModel);

        // Joins back through pcb_phy_hd to reach the check's exam_name. munit_name is just a copy
        // of the line's own unit column.
        SubDataModel pcbPhyDtModel = new SubDataModel("pcb_phy_dt");
        pcbPhyDtModel.setBaseSelectSql(
                "select pcb_phy_dt.*,pcb_phy_check.exam_name,qc_spl_sch.spl_sch_name,pcb_phy_dt.unit munit_name,bs_spl_prj.spl_prj_name,bs_ng_item.ng_item_name,\n"
                        + "ims_org.org_name,\n"
                        + "vi_created_name.created_name,\n"
                        + "vi_updated_name.updated_name\n"
                        + "from pcb_phy_dt\n"
                        + "left join ims_org on pcb_phy_dt.org_code = ims_org.org_code\n"
                        + "left join vi_created_name on pcb_phy_dt.created_by=vi_created_name.user_code\n"
                        + "left join vi_updated_name on pcb_phy_dt.updated_by=vi_updated_name.user_code\n"
                        + "left join pcb_phy_hd on pcb_phy_dt.org_code = pcb_phy_hd.org_code and pcb_phy_hd.phy_hd_code = pcb_phy_dt.phy_hd_code\n"
                        + "left join pcb_phy_check on pcb_phy_dt.org_code = pcb_phy_check.org_code and pcb_phy_check.check_code = pcb_phy_hd.check_code \n"
                        + "left join bs_spl_prj   on bs_spl_prj.org_code = pcb_phy_dt.org_code and bs_spl_prj.spl_prj_code = pcb_phy_dt.spl_prj_code \n"
                        + "left join qc_spl_sch on pcb_phy_dt.org_code = qc_spl_sch.org_code and qc_spl_sch.spl_sch_code = pcb_phy_dt.spl_sch_code \n"
                        + "left join bs_ng_item   on bs_ng_item.org_code = pcb_phy_dt.org_code and bs_ng_item.ng_item_code = pcb_phy_dt.ng_item_code \n"
                        + "where pcb_phy_dt.org_code = :org_code and pcb_phy_dt.phy_hd_code=:phy_hd_code");
        // seq is the line's auto-increment column, numbered from base 1; editPhyData uses it to
        // exclude the edited line from its sum.
        pcbPhyDtModel.setAutoIncColumnCode("seq");
        pcbPhyDtModel.setAutoIncBaseNum(1);

        add(pcbPhyDtModel);
        // Attachment sub-model, matching supportAtt = true on the annotation.
        add(new ImsAttsDataModel());
    }

    /**
     * Is called for rows of every sub-model, but only rows of this header model (event.getModel()
     * == this) are checked here. Base-class checks run first.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        super.beforeUpdateRow(event);

        boolean isUpdate = Objects.equals("update", event.getUpdateType());
        boolean isInsert = Objects.equals("insert", event.getUpdateType());
        boolean isDelete = Objects.equals("delete", event.getUpdateType());

        DataRow dataRow = event.getCurrentRow();

        if (event.getModel() == this) {
            if (isDelete) {
                //删除时
                dataRow.setObject("cl_stat", DataRowUtils.getObjectOrOld(dataRow, "cl_stat"));
                checkHelper.checkStat(dataRow, "phy_hd_code", "cl_stat", 0);
            } else {
                //更新或新增时
                DataRow in = new DataRowImpl();
                in.setString("org_code", DataRowUtils.getStringOrOld(dataRow, "org_code"));
                // For an item check (type 1), the work place, the work order and the device must
                // all exist, and the device must fit the work place's component_type.
                if (DataRowUtils.getIntOrOld(dataRow, "phy_check_type") == 1) {//物品检验类型
                    in.setString("wp_code", DataRowUtils.getStringOrOld(dataRow, "wp_code"));
                    // The returned view row is kept because its component_type decides which
                    // device checks follow.
                    DataRow wiPcbWpDataDow = checkHelper.checkData("vi_pcb_wp", in, 1L);
                    in.setString("mo_code", DataRowUtils.getStringOrOld(dataRow, "mo_code"));
                    // This list is passed to the bs_mo_pcb lookup together with mo_code and the
                    // other keys.
                    in.setObject("_stat_values_in_phase_type", Collections.singletonList(4));
                    checkHelper.checkData("bs_mo_pcb", in, 65569L);
                    in.setString("dev_code", DataRowUtils.getStringOrOld(dataRow, "dev_code"));
                    // Type 1 checks only the device. Type 3 checks the production line, then the
                    // device with pl_code also in `in`. Type 2 checks the device group, then the
                    // device with dev_group_code in `in`. Any other component_type skips device
                    // checks.
                    if (wiPcbWpDataDow.getInt("component_type") == 1) {
                        checkHelper.checkData("bs_dev", in, 18014398509481993L);
                    } else if (wiPcbWpDataDow.getInt("component_type") == 3) {
                        String plCode = DataRowUtils.getStringOrOld(dataRow, "pl_code");
                        in.setString("pl_code", plCode);
                        checkHelper.checkData("bs_pl", in, 3221225481L);
                        checkHelper.checkData("bs_dev", in, 72057594037927945L);
                    } else if (wiPcbWpDataDow.getInt("component_type") == 2) {
                        String devGroupCode = DataRowUtils.getStringOrOld(dataRow, "dev_group_code");
                        in.setString("dev_group_code", devGroupCode);
                        checkHelper.checkData("pcb_dev_group", in, 521L);
                        checkHelper.checkData("bs_dev", in, 36028797018963977L);
                    }
                } else if (DataRowUtils.getIntOrOld(dataRow, "phy_check_type") == 2) {//流程卡检验类型
                    in.setObject("prod_code", DataRowUtils.getObjectOrOld(dataRow, "prod_code"));
                    in.setObject("prod_ver", DataRowUtils.getObjectOrOld(dataRow, "prod_ver"));
                    in.setObject("cycle_code", DataRowUtils.getObjectOrOld(dataRow, "cycle_code"));
                    checkHelper.checkData("vi_pcb_prod", in, 9L);
                    checkHelper.checkData("vi_pcb_prod_ver", in, 9L);
                    checkHelper.checkData("pcb_cycle", in, 9L);
                }
            }

            // Only inserts get a new number, requested per org_code from bsService with
            // dn_rule_code PCB_PHY_CODE.
            if (isInsert) {
                //获取新编号
                DataRow params = new DataRowImpl();
                params.setString("org_code", dataRow.getString("org_code"));
                params.setString("dn_rule_code", "PCB_PHY_CODE");
                dataRow.setString("phy_hd_code", bsService.createCode(params));
            }

            if ((isInsert || isUpdate)) {
                // greaterEqual(0, qty) is true when qty is 0 or less. A check_qty of 0 therefore
                // raises pcb.msg.0318 showing the value, while 3 passes. Deletes skip this check.
                if (NumberUtils.greaterEqual(BigDecimal.ZERO, DataRowUtils.getNumericOrOld(dataRow, "check_qty"))) {
                    throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0318", DataRowUtils.getObjectOrOld(dataRow, "check_qty")));
                }
            }
        }
    }

    /**
     * Returns the template project lines of one check from pcb_phy_check_prj for org_code and
     * check_code. When there are none, it returns an empty table if is_select is present and
     * non-empty; otherwise it raises pcb.msg.0320 naming the org and check.
     */
    @ResponseBody
    @RequestMapping(value = "/getDtDetail", method = RequestMethod.POST)
    public DataTable getDtDetail(@RequestBody Params params) {
        String sql = "select  a.org_code, a.check_code, a.seq, a.spl_prj_code, a.spl_sch_code, a.val_src_type,\n"
                + "a.spl_std, a.unit,a.unit munit_name, a.check_desc, a.is_ncn, a.is_hold, a.remark,\n"
                + " pcb_phy_check.exam_name,c.spl_prj_name,qc_spl_sch.spl_sch_name \n"
                + "from pcb_phy_check_prj a \n"
                + "left join ims_org on a.org_code = ims_org.org_code\n"
                + "left join pcb_phy_check on a.org_code = pcb_phy_check.org_code and pcb_phy_check.check_code = a.check_code \n"
                + "left join bs_spl_prj c  on c.org_code = a.org_code and c.spl_prj_code = a.spl_prj_code \n"
                + "left join qc_spl_sch on a.org_code = qc_spl_sch.org_code and qc_spl_sch.spl_sch_code = a.spl_sch_code \n"
                + "where a.org_code =:org_code and a.check_code =:check_code ";
        DataTable allPrjDatas = masterDaoHelper.select(sql, params);
        if (allPrjDatas.isEmpty()) {
            if (params.existsAndNotEmpty("is_select")) {
                return new DataTable();
            } else {
                throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0320",
                        params.getString("org_code"),
                        params.getString("check_code")));
            }
        }
        return allPrjDatas;
    }

    /**
     * Edits the header and its lines of an existing sheet. The header, looked up by the keys in
     * params, must not be in cl_stat 0 and must not have is_audit "y". Changes to lines go through
     * the one-line checks below only when a single line is sent.
     */
    @ResponseBody
    @RequestMapping(value = "/editPhyData", method = RequestMethod.POST)

    /*
     * 编辑物性单头表、物性单身表数据
     *
     * @param params  PCB_PHY_HD、PCB_PHY_DT表数据
     *
     */
    public void editPhyData(@RequestBody Params params) {
        //根据物性单单头编号获取表数据
        DataRow srcRowData = checkHelper.checkData("pcb_phy_hd", params, 1L);
        // checkStatNot rejects a header whose cl_stat is 0, so draft sheets cannot be edited
        // through this endpoint.
        checkHelper.checkStatNot(srcRowData, "phy_hd_code", "cl_stat", 0);
        //已确认检验单不允许编辑
        if (srcRowData.getString("is_audit").equals("y")) {
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0115", srcRowData.getString("phy_hd_code")));
        }
        //进行事物处理
        checkHelper.doMasterTransactionWrapper( () -> {
            if (params.existsAndNotEmpty("pcb_phy_hd")) {
                // Only the first row of the pcb_phy_hd table is used.
                DataRow hdRow = params.getObject("pcb_phy_hd", DataTable.class).get(0);
                masterDaoHelper.updateTable("pcb_phy_hd", hdRow);
                // The header is read again after its update, so exam_qty and the keys used below
                // are the stored values.
                DataRow srcHdRow = checkHelper.checkData("pcb_phy_hd", hdRow, 1L);
                //保存物性检验单身数据
                if (params.existsAndNotEmpty("pcb_phy_dt")) {
                    DataTable tb = params.getObject("pcb_phy_dt", DataTable.class);
                    DataRow firstRow = tb.get(0);
                    // The extra checks run only when exactly one line is sent and its spl_item_rs
                    // is 2. Multi-line edits are saved without them.
                    if (tb.size() == 1 && firstRow.existsAndNotNull("spl_item_rs") && firstRow.getInt("spl_item_rs") == 2) {
                        // Sums spl_ngqty over the header's other lines, excluding the edited seq,
                        // so that the edited line's new quantity can be added to it.
                        String sql = "select  sum(spl_ngqty) spl_ngqty \n"
                                + "from pcb_phy_dt\n"
                                + "where seq <> :seq and  phy_hd_code = :phy_hd_code and org_code = :org_code ";
                        DataRow sumQtyParams = new DataRowImpl();
                        sumQtyParams.setObject("phy_hd_code", srcHdRow.getObject("phy_hd_code"));
                        sumQtyParams.setObject("org_code", srcHdRow.getObject("org_code"));
                        sumQtyParams.setObject("seq", DataRowUtils.getObjectOrOld(firstRow, "seq"));
                        DataRow ortherSumRow = masterDaoHelper.selectOne(sql, sumQtyParams);
                        // Worked example: other lines hold 3 and 2 and the edited line sends 4,
                        // giving 9. With exam_qty 8, the check below fails; with exam_qty 10, it
                        // passes.
                        BigDecimal allNgqty = BigDecimal.ZERO;
                        if (ortherSumRow != null) {
                            allNgqty = NumberUtils.add(allNgqty, ortherSumRow.getNumeric("spl_ngqty"));
                        } else {
                            // When no sum row is returned, an empty row is created only to carry
                            // the total into the range check.
                            ortherSumRow = new DataRowImpl();
                        }
                        if (firstRow.existsAndNotNull("spl_ngqty")) {
                            allNgqty = NumberUtils.add(allNgqty, firstRow.getNumeric("spl_ngqty"));
                        }
                        //重新验证spl_ngqty
                        ortherSumRow.setNumeric("spl_ngqty", allNgqty);
                        // Requires the combined quantity to lie between zero and the header's
                        // exam_qty.
                        checkHelper.checkNumberDataRow(ortherSumRow, "spl_ngqty", 2048L, BigDecimal.ZERO, srcHdRow.getNumeric("exam_qty"));
                        //重新验证ng_item_code
                        if (firstRow.existsAndNotEmpty("ng_item_code")) {
                            // org_code comes from the header so that bs_ng_item is looked up in
                            // the sheet's org.
                            firstRow.setObject("org_code", srcHdRow.getObject("org_code"));
                            // pcb_phy_hd stores no wp_code; the work place is the one of its check_code.
                            DataRow phyCheckRow = checkHelper.checkData("pcb_phy_check", srcHdRow, 1L);
                            firstRow.setObject("wp_code", phyCheckRow.getObject("wp_code"));
                            // The defect item must exist for this org and work place, with the
                            // flag value passed unchanged.
                            checkHelper.checkData("bs_ng_item", firstRow, 521L);
                        }
                    }
                    // Writes every line sent, read again from params, whether or not the one-line
                    // checks ran.
                    masterDaoHelper.updateTable("pcb_phy_dt", params.getObject("pcb_phy_dt", DataTable.class).getRows());
                }
            }
        });
    }


    /*
     * 确认物性检验单数据
     *
     * @param params PCB_PHY_HD表数据
     ***/
    @Override
    public DataRow confirm(Params params) {
        // Delegates to the inherited internalConfirm; the row work this class supplies is in the
        // overridden confirmRow.
        return internalConfirm(params);
    }

    @Override
    public DataRow submit(Params params) {
        // Delegates to the inherited internalSubmit; this class supplies submitRow.
        return internalSubmit(params);
    }

    @Override
    public DataRow unSubmit(Params params) {
        // Delegates to the inherited internalUnSubmit; this class supplies unSubmitRow.
        return internalUnSubmit(params);
    }


    /**
     * Requires cl_stat 0 and a check_qty within zero to QTY_MAX_VALUE. It then sets cl_stat 1 and
     * records the submitting user and the server time. The old_ entries carry the key and prior
     * values just read, for updateTable.
     */
    @Override
    protected void submitRow(DataRow params, DataRow dataRow) {
        //根据物性单单头编号获取表数据
        DataRow srcDataRow = checkHelper.checkData("pcb_phy_hd", dataRow, 1L);
        checkHelper.checkStat(srcDataRow, "phy_hd_code", "cl_stat", 0);
        checkHelper.checkNumberDataRow(srcDataRow, "check_qty", 65537L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
        DataRow updateParams = new DataRowImpl();
        updateParams.setObject("cl_stat", 1);
        // requireNonNull throws a NullPointerException when the request has no user, so submit
        // needs a logged-in user.
        updateParams.setObject("sd_user", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
        updateParams.setObject("sd_date", masterDaoHelper.getServerDateTime());
        updateParams.setObject("old_org_code", srcDataRow.getObject("org_code"));
        updateParams.setObject("old_phy_hd_code", srcDataRow.getObject("phy_hd_code"));
        updateParams.setObject("old_cl_stat", srcDataRow.getObject("cl_stat"));
        updateParams.setObject("old_sd_user", srcDataRow.getObject("sd_user"));
        masterDaoHelper.updateTable("pcb_phy_hd", updateParams);
        // The log stores these update parameters as log_data, under the header's phy_hd_code.
        insertLog(srcDataRow, updateParams, messageHelper.get("common.ui.button.submit"));
    }


    /**
     * Requires cl_stat 1, returns the header to cl_stat 0, and clears sd_user and sd_date. It then
     * logs the change and adds a bs_unapply_log row with the caller's reason, keyed by the
     * header's global_id.
     */
    @Override
    protected void unSubmitRow(DataRow params, DataRow dataRow) {
        //根据物性单单头编号获取表数据
        DataRow srcDataRow = checkHelper.checkData("pcb_phy_hd", dataRow, 1L);
        checkHelper.checkStat(srcDataRow, "phy_hd_code", "cl_stat", 1);
        String reason = params.getString("reason");
        DataRow updateParams = null;
        // The header is rewritten only when its stored cl_stat is 1, using the old_ values as the
        // match on the prior state.
        if (srcDataRow.getInt("cl_stat") == 1) {
            updateParams = new DataRowImpl();
            updateParams.setObject("cl_stat", 0);
            updateParams.setNull("sd_user");
            updateParams.setNull("sd_date");
            updateParams.setObject("old_org_code", srcDataRow.getObject("org_code"));
            updateParams.setObject("old_phy_hd_code", srcDataRow.getObject("phy_hd_code"));
            updateParams.setObject("old_cl_stat", srcDataRow.getObject("cl_stat"));
            updateParams.setObject("old_sd_date", srcDataRow.getObject("sd_date"));
            updateParams.setObject("old_sd_user", srcDataRow.getObject("sd_user"));
            masterDaoHelper.updateTable("pcb_phy_hd", updateParams);
        }
        insertLog(srcDataRow, updateParams, messageHelper.get("common.ui.button.unsubmit"));
        DataRow insertUnapplyLog = DataRowImpl.create();
        // The sequence value is the key the unapply-log sub-model sorts on, newest first.
        insertUnapplyLog.setObject("unapplylog_inc", masterDaoHelper.getSequenceValue("unapplylog_inc"));
        insertUnapplyLog.setObject("unapply_global_id", srcDataRow.getObject("global_id"));
        insertUnapplyLog.setObject("unapply_info", reason);
        masterDaoHelper.insertTable("bs_unapply_log", insertUnapplyLog);
    }


    /**
     * Confirms a sheet only when cl_stat is 3 and cl_rs is not 0. The checks on lines depend on
     * cl_rs and is_re_qc. On success it marks the header audited and logs it; for a flow-card
     * check, a failed line flagged is_hold also puts the cycle on hold.
     */
    @Override
    protected void confirmRow(DataRow params, DataRow dataRow) {
        //根据物性单单头编号获取表数据
        DataRow srcRowData = checkHelper.checkData("pcb_phy_hd", dataRow, 1L);
        //进行事物处理
        checkHelper.doMasterTransactionWrapper(() -> {
            //stat 状态检验 cl_stat 状态为3 才能确认
            checkHelper.checkStat(srcRowData, "phy_hd_code", "cl_stat", 3);
            //cl_rs检验状态检验 cl_rs 状态不能为0 才能确认
            checkHelper.checkStatNot(srcRowData, "phy_hd_code", "cl_rs", 0);
            // Loads every line of this header, using the header row itself as the parameters.
            String sql = "select a.global_id, a.org_code, a.phy_hd_code, a.seq, a.spl_prj_code, a.spl_sch_code,\n" +
                    "a.val_src_type, a.spl_std, a.unit, a.check_desc, a.qc_value, a.is_ncn, a.is_hold, a.spl_item_rs,\n" +
                    "a.ng_item_code, a.spl_ngqty, a.re_qc_value, a.re_item_rs, a.remark\n" +
                    "from pcb_phy_dt a\n" +
                    "left join pcb_phy_hd b on a.org_code = b.org_code  and a.phy_hd_code  = b.phy_hd_code \n" +
                    "where a.phy_hd_code = :phy_hd_code and a.org_code  = :org_code";
            //查询结果数据
            DataTable phyDtTable = masterDaoHelper.select(sql, srcRowData);
            boolean isHold = false;
            boolean isNcn = false;
            // cl_rs 2 requires is_re_qc "y", else pcb.msg.0302. At least one line must still be
            // failing: spl_item_rs 2 and re_item_rs not 1. Otherwise pcb.msg.0304 is raised. Only
            // such failing lines set isHold or isNcn.
            if (2 == srcRowData.getInt("cl_rs")) {
                if (!"y".equals(srcRowData.getString("is_re_qc"))) {//复检标志 is_re_qc 不能为否 才能确认
                    throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0302", srcRowData.getString("phy_hd_code"),
                            columnMapHelper.getColumnValueName("cl_stat", srcRowData.getInt("cl_stat")),
                            columnMapHelper.getColumnValueName("cl_rs", srcRowData.getString("cl_rs"))));
                }
                boolean dtAllOk = true;
                for (DataRow dtDataRow : phyDtTable.getRows()) {
                    // Example: a line with spl_item_rs 2, re_item_rs 2 and is_hold "y" counts as
                    // failing and sets isHold. A line with spl_item_rs 2 but re_item_rs 1 was
                    // passed on recheck and is ignored.
                    if (1 != dtDataRow.getInt("re_item_rs") && 2 == dtDataRow.getInt("spl_item_rs")) {
                        dtAllOk = false;
                        if ("y".equals(dtDataRow.getObject("is_hold"))) {
                            isHold = true;
                        }
                        if ("y".equals(dtDataRow.getObject("is_ncn"))) {
                            isNcn = true;
                        }
                    }
                }
                if (dtAllOk) {
                    throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0304", srcRowData.getString("phy_hd_code"),
                            columnMapHelper.getColumnValueName("cl_rs", srcRowData.getString("cl_rs"))));
                }
            } else {
                // For other cl_rs values, every line must pass. With recheck, a line passes if
                // re_item_rs or spl_item_rs is 1. The first line that fails throws pcb.msg.0303
                // and aborts the confirm.
                if ("y".equals(srcRowData.getString("is_re_qc"))) {//复检标志 is_re_qc 是 物性项目 检验合格或复检合格才能确认
                    phyDtTable.forEach(dtDataRow -> {
                        if (1 != dtDataRow.getInt("re_item_rs") && 1 != dtDataRow.getInt("spl_item_rs")) {
                            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0303",
                                    srcRowData.getString("phy_hd_code"),
                                    columnMapHelper.getColumnValueName("cl_rs", srcRowData.getString("cl_rs")),
                                    dtDataRow.getString("spl_prj_code"),
                                    columnMapHelper.getColumnValueName("re_item_rs", dtDataRow.getString("re_item_rs"))));
                        }
                    });
                } else {//复检标志 is_re_qc 否 物性项目 所有合格才能确认
                    // Without recheck, spl_item_rs alone must be 1 on every line; a recheck result
                    // does not count.
                    phyDtTable.forEach(dtDataRow -> {
                        if (1 != dtDataRow.getInt("spl_item_rs")) {
                            throw new BusinessException(messageHelper.getAsFormat("pcb.msg.0303",
                                    srcRowData.getString("phy_hd_code"),
                                    columnMapHelper.getColumnValueName("cl_rs", srcRowData.getString("cl_rs")),
                                    dtDataRow.getString("spl_prj_code"),
                                    columnMapHelper.getColumnValueName("spl_item_rs", dtDataRow.getString("spl_item_rs"))));
                        }
                    });
                }
            }
            // Marks the header audited by the current user at server time, with old_is_audit fixed
            // at "n" as the expected prior state.
            DataRow updateParams = new DataRowImpl();
            updateParams.setObject("is_audit", "y");
            updateParams.setObject("audit_user", Objects.requireNonNull(requestHelper.getUser()).getUserCode());
            updateParams.setObject("audit_date", masterDaoHelper.getServerDateTime());
            updateParams.setObject("old_org_code", srcRowData.getObject("org_code"));
            updateParams.setObject("old_phy_hd_code", srcRowData.getObject("phy_hd_code"));
            updateParams.setObject("old_is_audit", "n");
            updateParams.setObject("old_audit_user", srcRowData.getObject("audit_user"));
            updateParams.setObject("old_audit_user", srcRowData.getObject("audit_user"));
            masterDaoHelper.updateTable("pcb_phy_hd", updateParams);
            insertLog(srcRowData, updateParams, messageHelper.get("common.ui.button.confirm"));
            // A hold is placed only when a failing line had is_hold "y" and the sheet is a
            // flow-card check (type 2). The header's cycle_code is held with source 12 and this
            // sheet's code as the source code. The hold is checked first and then saved, inside
            // the same transaction as the confirm.
            if (isHold && (DataRowUtils.getIntOrOld(srcRowData, "phy_check_type") == 2)) {
                    DataRow inParam = new DataRowImpl();
                    ArrayList<String> aCycleList = new ArrayList<>();
                    aCycleList.add(srcRowData.getString("cycle_code"));
                    inParam.setObject("aorg_code", srcRowData.getObject("org_code"));
                    inParam.setObject("ahold_src", 12);
                    inParam.setObject("ahold_src_code", srcRowData.getObject("phy_hd_code"));
                    inParam.setObject("acycle_list", aCycleList);
                    inParam.setObject("ahold_cause", messageHelper.getAsFormat("pcb.msg.0319", srcRowData.getObject("phy_hd_code")));
                    pcbCycleHoldService.pcbCheckCycleHold(inParam);
                    pcbCycleHoldService.pcbSaveCycleHold(inParam);
            }
        });
    }

    /**
     * Writes one log entry of type "m": log_data is the update map, doc_code is the header's
     * phy_hd_code, and remark is the button label passed in.
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark) { //操作日志
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, "phy_hd_code"));
        logParams.setString("remark", remark);
        masterDaoHelper.insertImsLog(logParams);
    }
}
