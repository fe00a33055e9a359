/*
 * Maintains production orders (bs_mo) together with their material rows (bs_mn_mtrl) and
 * alternate-material rows (bs_mn_opts), and carries a change of an order's planned quantity p_qty
 * through every table that depends on it. When an updated order row carries old_p_qty,
 * beforeUpdateRow validates the change and calls adjustPqty. adjustPqty scales the work plan
 * (bs_wplan) and its material and option rows, and rescales each affected order's material and
 * option rows by main material. It then rewrites those tables by delete and reinsert, updates a
 * paired order on the opposite BOM side when one applies, and may queue change records.
 * afterUpdateRow then spreads the order's new quantity over its bs_mo_sched_wp rows through
 * funWpSched and writes document logs; one signed difference, new p_qty minus old p_qty, drives
 * every scaling step.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.bs.service.BsMoService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsQueueCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLinkCommonInterface;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 生产订单为主的数量调整维护
 *
 */
@DataModel(value = "bs/bsMoPqtyAdjust")
public class BsMoPqtyAdjustModel extends MasterDataModel {

    /**
     * Used for document logs through insertBsDocLog and for generating transaction codes through
     * createCode.
     */
    @Autowired
    private BsService bsService;
    /**
     * Reads the phase parameters bsp0001 and mespp0016 for an org and phase.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Refreshes the order DTO and document log of each adjusted order.
     */
    @Autowired
    private BsLinkCommonInterface bsLinkCommonInterface;
    @Autowired
    private BsQueueCommonService bsQueueCommonService;
    /**
     * Supplies the base SELECT statements for plan and order material and option rows, and
     * refreshes the queue after an order update.
     */
    @Autowired
    private BsMoService bsMoService;

    /**
     * The sub-model SQL binds :org_code and :mo_code from the master row, so each order's
     * bs_mn_mtrl and bs_mn_opts rows load under it; bs_mn_mtrl.mn_code holds the order code.
     */
    public BsMoPqtyAdjustModel() {

        // 基础语句
        this.setModelCode("bs_mo");
        // The CASE yields bom_side 0 for orders without a bs_mo_smt row. The inner joins on
        // bs_phase and bs_mo_sched leave out orders missing either row, and the WHERE keeps only
        // orders that are neither a complex order nor part of one.
        this.setBaseSelectSql("select bs_mo.*, \nbs_phase.phase_name, \nbs_phase.phase_type, \nbs_mo_sched.pbdate, \nbs_mo_sched.pedate, \nbs_mo_sched.pl_code, \nbs_pl.pl_name, \nbs_pl.pl_type, \nbs_cust.cust_name, \nbs_mtrl.mtrl_name prod_name, \nbs_mtrl.mtrl_desc prod_desc, \nims_org.org_name, \nvi_created_name.created_name, \nvi_updated_name.updated_name, \ncase when bs_mo_smt.org_code is null then 0 else bs_mo_smt.bom_side end bom_side\n" +
                "from bs_mo \n" +
                "  inner join bs_phase on bs_mo.org_code=bs_phase.org_code and bs_mo.phase_code=bs_phase.phase_code \n" +
                "  inner join bs_mo_sched on bs_mo.org_code=bs_mo_sched.org_code and bs_mo.mo_code=bs_mo_sched.mo_code \n" +
                "left join ims_org on bs_mo.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_mo.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_mo.updated_by=vi_updated_name.user_code\n" +
                "  left join bs_pl on bs_mo.org_code=bs_pl.org_code and bs_mo_sched.pl_code=bs_pl.pl_code \n" +
                "  left join bs_cust on bs_mo.cust_code=bs_cust.cust_code \n" +
                "  left join bs_mtrl on bs_mo.org_code=bs_mtrl.org_code and bs_mo.prod_code=bs_mtrl.mtrl_code \n" +
                "  left join bs_mo_smt on bs_mo.org_code=bs_mo_smt.org_code and bs_mo.mo_code=bs_mo_smt.mo_code \n" +
                "where bs_mo.is_complex_mo='n' and bs_mo.complex_mo_code is null ");

        // 新增默认值
        this.setDefaultValueProvider(values -> {
            // Defaults for new rows; beforeUpdateRow sets is_prochk and is_complex_mo again on
            // insert, so those two defaults are replaced.
            values.setInt("mo_type", 0);
            values.setInt("include_pos", 0);
            values.setString("is_outs", "n");
            values.setInt("mo_stat", 1);
            values.setInt("mo_mp_stat", 0);
            values.setInt("mtrl_mp_stat", 0);
            values.setInt("mo_omtrl_type", 0);
            values.setString("is_over", "n");
            values.setString("is_bonded", "n");
            values.setString("is_prochk", "n");
            values.setString("is_cancel", "n");
            values.setInt("fl_rule", 1);
            values.setInt("rcv_type", 0);
            values.setInt("rcv_stat", 0);
            values.setString("is_tf_lock", "n");
            values.setString("is_complex_mo", "n");
            values.setString("have_paused", "n");
            values.setString("is_mtrlover", "n");
            values.setInt("lbcre_type", 10);
            values.setInt("pspl_fst_type", 0);
            values.setString("is_complex_mo", "n");
            values.setNumeric("std_cy", BigDecimal.ZERO);
        });

        // 修改条件
        this.setUpdateWhereColumns("mo_stat", "is_over", "is_cancel", "is_tf_lock");

        // 修改校验
        // 公司
        this.addVerificationRule(new UpdateRelationVerificationRule("org_code", "ims_org",
                CoreUtils.bitOr(9L)));

        this.addVerificationRule(new UpdateRelationVerificationRule("wplan_code", "bs_wplan",
                CoreUtils.bitOr(6153L)));

        this.addVerificationRule(new UpdateRelationVerificationRule("phase_code", "bs_phase",
                CoreUtils.bitOr(521L)));

        this.addVerificationRule(new UpdateNumberVerificationRule("p_qty",
                512L));

        // Material rows of the order, joined to bs_mtrl for material attributes and to the name
        // views for creator and updater names.
        SubDataModel bsMnMtrlModel = new SubDataModel("bs_mn_mtrl");
        bsMnMtrlModel.setBaseSelectSql("select bs_mn_mtrl.* ,\n" +
                "bs_mtrl.mtrl_name, \n" +
                "bs_mtrl.mtrl_desc, \n" +
                "bs_mtrl.mtrl_spcl, \n" +
                "bs_mtrl.mtrl_lev, \n" +
                "bs_mtrl.munit, \n" +
                "bs_mtrl.is_use_sku, \n" +
                "bs_mtrl.is_bomver_ctrl, \n" +
                "bs_mtrl.mg_type, \n" +
                "ims_org.org_name,  \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name, \n" +
                "bs_mtrl.is_led \n" +
                "from bs_mn_mtrl \n" +
                "left join ims_org on bs_mn_mtrl.org_code = ims_org.org_code\n" +
                "left join vi_created_name on bs_mn_mtrl.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_mn_mtrl.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mtrl on bs_mtrl.org_code = bs_mn_mtrl.org_code and bs_mn_mtrl.mtrl_code = bs_mtrl.mtrl_code \n" +
                "where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mn_code = :mo_code\n");
        // New material rows get seq numbered from 1; seq is also the key that links bs_mn_opts
        // rows to their material row, and the key adjustPqty groups and removes rows by.
        bsMnMtrlModel.setAutoIncColumnCode("seq");
        bsMnMtrlModel.setAutoIncBaseNum(1);

        bsMnMtrlModel.setDefaultValueProvider(values -> {
            values.setString("not_merge", "n");
            values.setInt("mn_src_type", 2);
            values.setInt("mtrl_lev", 3);
            values.setNumeric("fl_day", BigDecimal.ONE);
        });

        // Besides checking mtrl_code against bs_mtrl, the rule is given mtrl_name, mtrl_desc,
        // mtrl_spcl and is_led, the same display columns the sub-model SELECT reads from bs_mtrl.
        bsMnMtrlModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code", "bs_mtrl",
                CoreUtils.bitOr(9L),
                new String[]{"mtrl_name", "mtrl_desc", "mtrl_spcl", "is_led"}));

        bsMnMtrlModel.addVerificationRule(new UpdateNumberVerificationRule("dosage",
                2048L, BigDecimal.ONE, DbConstants.AMOUNT_MAX_VALUE));

        this.add(bsMnMtrlModel);



        // Alternate-material (option) rows, several per material row, told apart by sub_seq within
        // a seq.
        SubDataModel bsMnOptsModel = new SubDataModel("bs_mn_opts");

        // The join to bs_mn_mtrl matches on seq as well as mtrl_code and mn_code, so each option
        // row takes is_main and main_code from its own material row only.
        bsMnOptsModel.setBaseSelectSql("select bs_mn_opts.* ,\n" +
                "bs_mn_mtrl.is_main, \n" +
                "bs_mn_mtrl.main_code, \n" +
                "bs_mtrl.mtrl_desc, \n" +
                "bs_mtrl.mtrl_name, \n" +
                "bs_sup.sup_name, \n" +
                "bs_mtrl.is_use_sku, \n" +
                "bs_mtrl.is_bomver_ctrl, \n" +
                "bs_mtrl.mg_type, \n" +
                "bs_mtrl_sku_hd.sku_name, \n" +
                "ims_org.org_name,  \n" +
                "vi_created_name.created_name, \n" +
                "vi_updated_name.updated_name, \n" +
                "bs_mtrl.is_led \n" +
                "from bs_mn_opts \n" +
                "left join ims_org on bs_mn_opts.org_code = ims_org.org_code\n" +
                "left join bs_sup on  bs_sup.sup_code = bs_mn_opts.sup_code \n" +
                "left join vi_created_name on bs_mn_opts.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on bs_mn_opts.updated_by=vi_updated_name.user_code\n" +
                "left join bs_mtrl on bs_mtrl.mtrl_code = bs_mn_opts.mtrl_code and bs_mtrl.org_code = bs_mn_opts.org_code \n" +
                "left join bs_mn_mtrl on bs_mn_mtrl.org_code = bs_mn_opts.org_code \n" +
                "and bs_mn_opts.mtrl_code = bs_mn_mtrl.mtrl_code \n" +
                "and bs_mn_opts.mn_code = bs_mn_mtrl.mn_code \n" +
                " and bs_mn_mtrl.seq = bs_mn_opts.seq \n" +
                " left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = bs_mn_opts.org_code \n" +
                "and bs_mtrl_sku_hd.mtrl_code = bs_mn_opts.mtrl_code \n" +
                "and bs_mtrl_sku_hd.sku_code = bs_mn_opts.sku_code \n" +
                "where bs_mn_opts.org_code=:org_code and bs_mn_opts.mn_code=:mo_code\n");
        // sub_seq numbering starts at 1; funChangeOpts finds the option row to update by seq plus
        // sub_seq.
        bsMnOptsModel.setAutoIncColumnCode("sub_seq");
        bsMnOptsModel.setAutoIncBaseNum(1);


        this.add(bsMnOptsModel);
    }

    /**
     * Both branches are limited to bs_mo rows by event.getModel() == this, so sub-model rows pass
     * through untouched. An update triggers the quantity adjustment only when the row carries an
     * old_p_qty column.
     */
    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        // 修改
        if (event.getModel() == this && "update".equals(event.getUpdateType()) &&
                event.getCurrentRow().exists("old_p_qty")) {
            // An adjustment that leaves p_qty unchanged is rejected with bs.msg.1168, so the
            // difference adjustPqty works with is never zero on this path.
            if (NumberUtils.equal(event.getCurrentRow().getNumeric("old_p_qty"),
                    event.getCurrentRow().getNumeric("p_qty"))) {
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.1168"));
            }
            // adjustPqty receives the order keys from the old_ columns, the values the row had
            // when loaded, and does its writes here, before the bs_mo row itself is written by the
            // update that follows this hook.
            DataRow row = DataRowImpl.create();
            row.setString("org_code", event.getCurrentRow().getString("old_org_code"));
            row.setString("mo_code", event.getCurrentRow().getString("old_mo_code"));
            row.setNumeric("old_p_qty", event.getCurrentRow().getNumeric("old_p_qty"));
            row.setNumeric("p_qty", event.getCurrentRow().getNumeric("p_qty"));
            adjustPqty(row);
        }
        // 新增
        if (event.getModel() == this && "insert".equals(event.getUpdateType())) {
            // 新增默认值字段进行定义
            event.getCurrentRow().setString("is_prochk", "y");

            // A new order is marked complex only when its work plan's is_vm_wplan is y; without a
            // work plan, or with any other value, it is n.
            if (event.getCurrentRow().existsAndNotEmpty("wplan_code")) {
                DataRow wplanParams = DataRowImpl.create();
                wplanParams.setString("model_code", "bs_wplan");
                wplanParams.setLong("check_type", 1);
                wplanParams.setString("org_code", event.getCurrentRow().getString("org_code"));
                wplanParams.setString("wplan_code", event.getCurrentRow().getString("wplan_code"));
                DataRow dsWplanDt = checkHelper.checkData(wplanParams);
                if ("y".equals(dsWplanDt.getString("is_vm_wplan"))) {
                    event.getCurrentRow().setString("is_complex_mo", "y");
                } else {
                    event.getCurrentRow().setString("is_complex_mo", "n");
                }
            } else {
                event.getCurrentRow().setString("is_complex_mo", "n");
            }


        }
    }

    /**
     * super runs first. The bs_mo row has been written by now, so the order re-read below through
     * checkHelper carries the new p_qty that funWpSched spreads over the schedule rows.
     */
    @Override
    protected void afterUpdateRow(UpdateRowEventObject event) {
        super.afterUpdateRow(event);
        // 修改
        if (event.getModel() == this && "update".equals(event.getUpdateType()) &&
                event.getCurrentRow().exists("old_p_qty")) {
            DataRow moParam = DataRowImpl.create();
            moParam.setString("model_code", "bs_mo");
            moParam.setLong("check_type", 1);
            moParam.setString("org_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "org_code"));
            moParam.setString("mo_code", DataRowUtils.getStringOrOld(event.getCurrentRow(), "mo_code"));
            DataRow moRow = checkHelper.checkData(moParam);
            DataRow funWpSchedParam = DataRowImpl.create();
            funWpSchedParam.setObject("ds_new_mo", moRow);
            // funWpSched returns in ds_sched one update-parameter row per bs_mo_sched_wp row it
            // rewrote.
            DataRow updateResult = funWpSched(funWpSchedParam);
            BigDecimal oldpQty = event.getCurrentRow().getNumeric("old_p_qty");
            BigDecimal pQty = event.getCurrentRow().getNumeric("p_qty");
            // The queue refresh gets both the old and the new quantity, with source code 60, the
            // same value adjustPqty writes as opt_src_type into bs_queue.
            bsMoService.aboutMoUseBsRefreshQueue(moRow, oldpQty, pQty, 60);
            DataTable updateSchedWpResult = updateResult.getObject("ds_sched", DataTable.class);
            // 更新的计划数量没有关联表记录日志
            if (updateSchedWpResult.isEmpty()) {
                // With no schedule rows rewritten, a single EVT_BS00010 log entry under
                // doc_src_type 3 records just the old and new p_qty.
                BsLogDto bsLogDto = new BsLogDto();
                bsLogDto.getBody().setString("org_code", moRow.getString("org_code"));
                bsLogDto.getBody().setString("evt_code", "EVT_BS00010");
                bsLogDto.getBody().setString("doc_code", moRow.getString("mo_code"));
                bsLogDto.getBody().setInt("doc_src_type", 3);
                DataRow otherRow = bsLogDto.add("bs_mo");
                otherRow.setObject("p_qty", event.getCurrentRow().getNumeric("p_qty"));
                otherRow.setObject("old_p_qty", event.getCurrentRow().getNumeric("old_p_qty"));
                bsService.insertBsDocLog(bsLogDto);
            } else {
                // Otherwise there is one log entry per rewritten schedule row, each also carrying
                // that row's update parameters under bs_mo_sched_wp, and all are inserted in one
                // call.
                List<BsLogDto> bsLogDtoList = new ArrayList<>();
                updateSchedWpResult.forEach(schedWpRow -> {
                    BsLogDto bsLogDto = new BsLogDto();
                    bsLogDto.getBody().setString("org_code", moRow.getString("org_code"));
                    bsLogDto.getBody().setString("evt_code", "EVT_BS00010");
                    bsLogDto.getBody().setString("doc_code", moRow.getString("mo_code"));
                    bsLogDto.getBody().setInt("doc_src_type", 3);
                    DataRow otherRow = bsLogDto.add("bs_mo");
                    otherRow.setObject("p_qty", event.getCurrentRow().getNumeric("p_qty"));
                    otherRow.setObject("old_p_qty", event.getCurrentRow().getNumeric("old_p_qty"));
                    bsLogDto.add("bs_mo_sched_wp").addAll(schedWpRow);
                    bsLogDtoList.add(bsLogDto);
                });
                bsService.insertBsDocLog(bsLogDtoList);
            }

        }
    }

    /**
     * POST endpoint returning the summed t_qty of an order's bs_mo_prog rows as t_qty_sum; params
     * must supply org_code and mo_code. A null row from selectOne yields zero; otherwise the
     * summed value is passed on as returned.
     */
    @ResponseBody
    @RequestMapping(value = "/getTnQtySum", method = RequestMethod.POST)
    public DataRow getTnQtySum(@RequestBody Params params) {
        DataRow result = new DataRowImpl();
        String sql = "select sum(t_qty) t_qty \n" +
                "from bs_mo_prog \n" +
                "where org_code=:org_code \n" +
                "and mo_code=:mo_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        if (dataRow == null) {
            result.setNumeric("t_qty_sum", BigDecimal.ZERO);
        } else {
            result.setNumeric("t_qty_sum", dataRow.getNumeric("t_qty"));
        }
        return result;
    }

    /**
     * 调整数量执行
     */
    private void adjustPqty(DataRow params) {
        // params holds org_code, mo_code, old_p_qty and p_qty of the order being edited, as built
        // in beforeUpdateRow.
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        BigDecimal oldPqty = params.getNumeric("old_p_qty");
        BigDecimal pQty = params.getNumeric("p_qty");
        // cyQty is signed: raising p_qty from 100 to 120 gives 20, lowering it to 80 gives -20.
        // The same delta is applied to the work plan, to the paired order and to every material
        // ratio below.
        BigDecimal cyQty = NumberUtils.subtract(pQty, oldPqty);
        // 获取校验信息
        DataRow judgeResult = judgeSomeDataTable(params);
        DataRow tQtyRow = judgeResult.getObject("t_qty", DataRow.class);

        // dsMo is the order row returned by the database check; judgeSomeDataTable has already
        // confirmed that its p_qty equals oldPqty.
        DataRowImpl dsMo = judgeResult.getObject("ds_mo", DataRowImpl.class);
        DataRow dsBm = judgeResult.getObject("ds_bm", DataRow.class);
        // dsMoTable lists the orders whose materials get rescaled: the edited order first, then at
        // most one paired order from the opposite BOM side.
        DataTable dsMoTable = new DataTable();
        dsMoTable.add(dsMo);
        // 判断是否是同阵面同时进行更新
        boolean dsBmjudge = dsBm != null && (1 == dsBm.getInt("bom_side") || 2 == dsBm.getInt("bom_side")) &&
                dsMo.existsAndNotEmpty("wplan_code");
        // A paired order is needed only when the order has a bs_mo_smt row with bom_side 1 or 2
        // and belongs to a work plan. Both BOM sides of that plan then change by the same delta.
        if (dsBmjudge) {
            // 取另一BOM面
            int bomSide = 1;
            // Sides are 1 and 2, so the partner is searched on the other one.
            if (1 == dsBm.getInt("bom_side")) {
                bomSide = 2;
            }
            // Candidates share org, work plan and phase, sit on the other side, have mo_stat 1, 2
            // or 5, and are neither over nor cancelled. The ORDER BY ranks mo_stat 2 as 100, so
            // status 1 and 5 orders come before status 2 ones.
            String dsMoOtherSql = "select bs_mo.* \n" +
                    "from bs_mo \n" +
                    "inner join bs_mo_smt on bs_mo.org_code=bs_mo_smt.org_code and bs_mo.mo_code=bs_mo_smt.mo_code \n" +
                    "where bs_mo.org_code = :org_code \n" +
                    "and bs_mo.wplan_code = :wplan_code \n" +
                    "and bs_mo.phase_code = :phase_code \n" +
                    "and bs_mo_smt.bom_side = :bom_side and bs_mo.mo_stat in (1,2,5) \n" +
                    "and bs_mo.is_over = 'n' \n" +
                    "and bs_mo.is_cancel = 'n' \n" +
                    "order by case when bs_mo.mo_stat=2 then 100 else bs_mo.mo_stat end ";
            DataRow dsMoOtherParam = DataRowImpl.create();
            dsMoOtherParam.setString("org_code", orgCode);
            dsMoOtherParam.setString("wplan_code", dsMo.getString("wplan_code"));
            dsMoOtherParam.setString("phase_code", dsMo.getString("phase_code"));
            dsMoOtherParam.setInt("bom_side", bomSide);
            DataTable dsMoOther = masterDaoHelper.select(dsMoOtherSql, dsMoOtherParam);
            // No candidate on the other side aborts the whole adjustment with bs.msg.2915, naming
            // the plan and the display name of the missing side.
            if (dsMoOther.isEmpty()) {
                String bomSideName = columnMapHelper.getColumnValueName("bom_side", bomSide);
                throw new BusinessException(messageHelper.getAsFormat("bs.msg.2915", dsMo.getString("wplan_code"), bomSideName));
            }
            // 数量减少时找剩余数量足够的另一面订单
            if (!NumberUtils.greater(pQty, oldPqty)) {
                int forSize = 0;
                // On a decrease the partner must have room to give: its p_qty minus its reported
                // t_qty must be at least |cyQty|. Example: partner p_qty 100 with 70 reported and
                // a cut of 20 gives 30 >= 20, so it is taken and the loop stops; with a cut of 40
                // it is passed over.
                for (int i = 0; i < dsMoOther.size(); i++) {
                    DataRowImpl dsMoOtherRow = (DataRowImpl) dsMoOther.get(i);
                    String tQtysSql = "select sum(t_qty) t_qty_s \n" +
                            "from bs_mo_prog \n" +
                            "where org_code=:org_code \n" +
                            "and mo_code=:mo_code";

                    DataRow tQtysParam = DataRowImpl.create();
                    tQtysParam.setString("org_code", orgCode);
                    tQtysParam.setString("mo_code", dsMoOtherRow.getString("mo_code"));
                    DataRow tQtysRow = masterDaoHelper.selectOne(tQtysSql, tQtysParam);
                    boolean comparejudge = NumberUtils.greaterEqual(NumberUtils.subtract(dsMoOtherRow.getNumeric("p_qty"),
                            tQtysRow.getNumeric("t_qty_s")), cyQty.abs());
                    if (comparejudge) {
                        dsMoTable.add(dsMoOtherRow);
                        break;
                    } else {
                        // Only when the last candidate also fails is the error raised, quoting
                        // that last candidate's code and reported quantity.
                        if (i == dsMoOther.size() - 1) {
                            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2986", dsMoOtherRow.getString("mo_code"), tQtysRow.getNumeric("t_qty_s"), pQty));
                        }
                    }
                }
            } else {
                // On an increase no room check is made, and the first candidate in the ORDER BY is
                // taken.
                dsMoTable.add(dsMoOther.get(0));
            }
        }

        // 获取计划的资料
        DataRow dsWplan = new DataRowImpl();
        // These tables stay empty when the order has no work plan, which turns the plan scaling
        // loop and the plan rewrites below into no-ops.
        DataTable dsWplanMnMtrl = new DataTable();
        DataTable dsWplanMnMtrlOpts = new DataTable();
        // The tmp tables collect every row to reinsert after the delete statements, rescaled rows
        // and carried-over rows alike.
        DataTable tmpWplanMnMtrl = new DataTable();
        DataTable tmpWplanMnMtrlOpts = new DataTable();
        DataTable tmpMn = new DataTable();
        DataTable tmpMnOpts = new DataTable();
        if (dsMo.existsAndNotEmpty("wplan_code")) {

            DataRow wplanParam = DataRowImpl.create();
            wplanParam.setString("org_code", orgCode);
            wplanParam.setString("wplan_code", dsMo.getString("wplan_code"));

            DataRow wplan = getWplanInfo(wplanParam);
            dsWplan = wplan.getObject("ds_wplan", DataRow.class);
            dsWplanMnMtrl = wplan.getObject("ds_wplan_mn_mtrl", DataTable.class);
            // The key ds_wplan_mn_mtrl_optes must match the spelling getWplanInfo stores it under.
            dsWplanMnMtrlOpts = wplan.getObject("ds_wplan_mn_mtrl_optes", DataTable.class);
            // Plan option rows with sku_mn_qty 0 go straight into the reinsert set unchanged; only
            // options with a positive quantity are rescaled through funChangeOpts.
            tmpWplanMnMtrlOpts.addRows(wplan.getObject("ds_wplan_mn_mtrl_opts_less", DataTable.class).getRows());

        }
        //计划分摊 判断要不要分摊
        BigDecimal apQty = BigDecimal.ZERO;
        // apQty is the plan quantity before the change and the divisor of every plan ratio below.
        if (dsWplan != null && !dsWplan.isEmpty()) {
            apQty = dsWplan.getNumeric("p_qty");
        }
        // 分摊计算
        while (dsWplanMnMtrl.isNotEmpty()) {
            // 进行阶段不同的主料号循环
            int bomSide = dsWplanMnMtrl.get(0).getInt("bom_side");
            // Each pass takes the first remaining row's bom_side and main_code and handles every
            // row sharing both. That row always matches itself, so at least its seq is removed at
            // the end of the pass, and the loop ends.
            String mainCode = dsWplanMnMtrl.get(0).getString("main_code");
            // 过滤出BOM面及同一主料的子表行
            DataTable dsSubWplanMnMtrl = new DataTable();
            dsSubWplanMnMtrl.addRows(dsWplanMnMtrl.stream().filter(o -> bomSide == o.getInt("bom_side") &&
                    mainCode.equals(o.getString("main_code"))).collect(Collectors.toList()));

            // flg is decided by the group's first row alone. When its dosage and tn_qty are whole,
            // every row of the group is rounded up at ColumnDescDef.INT precision; otherwise rows
            // are rounded down at ColumnDescDef.QTY precision.
            String flg = "n";
            boolean isIntjudge = dsSubWplanMnMtrl.isNotEmpty() &&
                    isIntValue(dsSubWplanMnMtrl.get(0).getNumeric("dosage")) &&
                    isIntValue(dsSubWplanMnMtrl.get(0).getNumeric("tn_qty"));
            if (isIntjudge) {
                flg = "y";
            }

            for (int i = 0; i < dsSubWplanMnMtrl.size(); i++) {
                DataRow dsSubWplanMnMtrlRow = dsSubWplanMnMtrl.get(i);
                BigDecimal aNnQty = BigDecimal.ZERO;
                BigDecimal aTnQty = BigDecimal.ZERO;
                // sumQty is the new plan quantity, so each row is scaled by sumQty / apQty.
                // Example: apQty 50, cyQty 10 and nn_qty 100 give 100 × 60 / 50 = 120.
                BigDecimal sumQty = NumberUtils.add(apQty, cyQty);

                if ("y".equals(flg)) {
                    aNnQty = NumberUtils.divide(NumberUtils.multiply(dsSubWplanMnMtrlRow.getNumeric("nn_qty"), sumQty)
                            , apQty, ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
                    aTnQty = NumberUtils.divide(NumberUtils.multiply(dsSubWplanMnMtrlRow.getNumeric("tn_qty"), sumQty)
                            , apQty, ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
                } else {
                    aNnQty = NumberUtils.divide(NumberUtils.multiply(dsSubWplanMnMtrlRow.getNumeric("nn_qty"), sumQty)
                            , apQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                    aTnQty = NumberUtils.divide(NumberUtils.multiply(dsSubWplanMnMtrlRow.getNumeric("tn_qty"), sumQty)
                            , apQty, ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                }

                dsSubWplanMnMtrlRow.setNumeric("nn_qty", aNnQty);
                dsSubWplanMnMtrlRow.setNumeric("tn_qty", aTnQty);
                // The plan's option rows under this seq are re-split to total the new tn_qty.
                // funChangeOpts edits dsWplanMnMtrlOpts in place and appends the changed rows to
                // tmpWplanMnMtrlOpts.
                DataRow funChangeOptsParam = DataRowImpl.create();
                funChangeOptsParam.setObject("ds_wplan_mn_mtrl_opts", dsWplanMnMtrlOpts);
                funChangeOptsParam.setObject("tmp_mn_opts", tmpWplanMnMtrlOpts);
                funChangeOptsParam.setLong("seq", dsSubWplanMnMtrlRow.getLong("seq"));
                funChangeOptsParam.setNumeric("tn_qty", aTnQty);
                funChangeOpts(funChangeOptsParam);
            }
            // 汇总分摊后的数量
            BigDecimal aNnQtys = dsSubWplanMnMtrl.stream().map(o -> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // Every row of the group then carries the group's new totals in nn_qty_s and tn_qty_s.
            BigDecimal aTnQtys = dsSubWplanMnMtrl.stream().map(o -> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            dsSubWplanMnMtrl.stream().forEach(o -> {
                o.setNumeric("nn_qty_s", aNnQtys);
                o.setNumeric("tn_qty_s", aTnQtys);
            });
            // 临时存储数据
            tmpWplanMnMtrl.addRows(dsSubWplanMnMtrl.getRows());

            // 排除分配完成的数据
            Map<Long, List<DataRowImpl>> subMnMtrlSeqList = dsSubWplanMnMtrl.stream().collect(Collectors.groupingBy(o ->
                    o.getLong("seq")));
            // Rows leave the work list by seq, not by group membership, so any row sharing a seq
            // with a processed row is dropped as well.
            Set<Long> subMnMtrlseq = subMnMtrlSeqList.keySet();
            List<DataRowImpl> filterNotEqSeq = dsWplanMnMtrl.stream().filter(o -> !subMnMtrlseq.contains(o.getLong("seq")))
                    .collect(Collectors.toList());
            dsWplanMnMtrl.clear();
            dsWplanMnMtrl.addRows(filterNotEqSeq);
        }


        // 单笔计算
        for (int i = 0; i < dsMoTable.size(); i++) {
            // bsp0001, read for each order's own phase, decides below whether rows with zero
            // tn_qty are left alone.
            DataRow dsMoRow = dsMoTable.get(i);
            int bsp0001 = bsPhasePrmService.getInt(dsMoRow.getString("org_code"), dsMoRow.getString("phase_code"), "bsp0001", true);
            DataRow moParam = DataRowImpl.create();
            moParam.setString("org_code", dsMoRow.getString("org_code"));
            moParam.setString("mn_code", dsMoRow.getString("mo_code"));

            // The order code is passed as mn_code. getMoInfo splits the order's materials into
            // rows with tn_qty_s > 0, which are rescaled here, and rows with tn_qty_s = 0, which
            // are carried over unchanged; options are split the same way on sku_mn_qty.
            DataRow moInfo = getMoInfo(moParam);
            DataTable dsMnMtrl = moInfo.getObject("bs_mn_mtrl", DataTable.class);
            DataTable dsMnOpts = moInfo.getObject("bs_mn_opts", DataTable.class);
            DataTable dsMnOptsLess = moInfo.getObject("bs_mn_opts_less", DataTable.class);

            // Rows are grouped by main_code alone here, unlike the plan loop, which also splits by
            // bom_side. Each group must contain a main row.
            while (dsMnMtrl.isNotEmpty()) {
                // 进行阶段不同的主料号循环
                String mainCode = dsMnMtrl.get(0).getString("main_code");
                // 过滤出同一主料的子表行
                DataTable subMnMtrlDs = new DataTable();
                subMnMtrlDs.addRows(dsMnMtrl.stream().filter(o -> mainCode.equals(o.getString("main_code"))).collect(Collectors.toList()));

                // 判断是否有主料
                boolean isMainjudge = subMnMtrlDs.stream().anyMatch(o -> "y".equals(o.getString("is_main")));
                // A group with no is_main = y row aborts with bs.msg.1164.
                if (!isMainjudge) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.1164", subMnMtrlDs.get(0).getString("mn_code"),
                            subMnMtrlDs.get(0).getString("mtrl_code"), mainCode));
                }
                // 判断主料用量是否是0
                BigDecimal dosage = subMnMtrlDs.stream().filter(o -> "y".equals(o.getString("is_main"))).collect(Collectors.toList())
                        .get(0).getNumeric("dosage");
                // The first main row's dosage is the ratio for the whole group; a zero dosage is
                // rejected with bs.msg.1165.
                if (NumberUtils.equal(dosage, BigDecimal.ZERO)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.1165", subMnMtrlDs.get(0).getString("mn_code"), mainCode));
                }

                // Group totals before the change, taken from the rows as loaded.
                BigDecimal aTnQtys = subMnMtrlDs.stream().map(o -> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal aNnQtys = subMnMtrlDs.stream().map(o -> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);

                // aPqty is this order's current p_qty and midNum its new one. For the edited order
                // aPqty equals oldPqty; the paired order moves by the same cyQty from its own
                // p_qty.
                BigDecimal aPqty = dsMoRow.getNumeric("p_qty");
                BigDecimal midNum = NumberUtils.add(aPqty, cyQty);

                // 判断NN是否是完全分配
                String nnFull = "n";
                // A group counts as fully allocated when its NN total equals dosage × p_qty, for
                // example dosage 2, p_qty 100 and NN rows summing to 200. Only full groups are
                // aimed at an exact target below; others are scaled by the plain p_qty ratio.
                if (NumberUtils.equal(aNnQtys, NumberUtils.multiply(dosage, aPqty))) {
                    nnFull = "y";
                }
                // 判断TN是否是完全分配
                String tnFull = "n";
                if (NumberUtils.equal(aTnQtys, NumberUtils.multiply(dosage, aPqty))) {
                    tnFull = "y";
                }
                // NN分摊累计总和
                BigDecimal aFpFn = BigDecimal.ZERO;
                // TN分摊累计总和
                BigDecimal aFpTn = BigDecimal.ZERO;
                // NN最大值判断
                BigDecimal aQty = NumberUtils.multiply(dosage, midNum);
                // TN最小值判断
                BigDecimal tQty = NumberUtils.subtract(NumberUtils.add(aQty, aTnQtys), aNnQtys);

                // aQty is the new NN target, dosage × midNum, and tQty keeps the old TN-minus-NN
                // surplus on top of it. Example: dosage 2 and p_qty 100 to 80 give aQty 160; with
                // an NN total of 200 and a TN total of 210, tQty = 160 + 210 - 200 = 170. aFpFn
                // and aFpTn accumulate what earlier rows received.
                for (int j = 0; j < subMnMtrlDs.size(); j++) {
                    DataRow subMnMtrlRow = subMnMtrlDs.get(j);
                    // 判断阶段参数不许释放的是NN是TN TN的值不进行调整
                    if (!(0 == bsp0001 && NumberUtils.equal(subMnMtrlRow.getNumeric("tn_qty"), BigDecimal.ZERO))) {
                        // Rows are skipped when bsp0001 is 0 and their tn_qty is zero; they keep
                        // their values and add nothing to aFpFn or aFpTn.
                        BigDecimal annQty = BigDecimal.ZERO;
                        BigDecimal atnQty = BigDecimal.ZERO;
                        // 计算NN分摊用量
                        if (j == subMnMtrlDs.size() - 1) {
                            // The last row of a fully allocated group takes the remainder, so the
                            // group hits aQty exactly: with aQty 160 and earlier rows at 100, it
                            // gets 60. In a group that is not full, the row is scaled by midNum /
                            // aPqty instead.
                            if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
                                annQty = NumberUtils.subtract(aQty, aFpFn);
                            } else {
                                annQty = NumberUtils.divide(NumberUtils.multiply(subMnMtrlRow.getNumeric("nn_qty"), midNum)
                                        , aPqty);
                            }

                            // When dosage and p_qty are both whole, the result is truncated at
                            // integer precision.
                            if (isIntValue(dosage) && isIntValue(aPqty)) {
                                annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            }
                            // 计算TN分摊用量
                            if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
                                // Same remainder rule for TN, aimed at tQty.
                                atnQty = NumberUtils.subtract(tQty, aFpTn);
                            } else {
                                atnQty = NumberUtils.divide(NumberUtils.multiply(subMnMtrlRow.getNumeric("tn_qty"), midNum)
                                        , aPqty);
                            }

                            if (isIntValue(dosage) && isIntValue(aPqty)) {
                                atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            }
                        } else {
                            // Earlier rows of a full group get their share of the target, nn_qty ×
                            // aQty / aNnQtys: a row holding 120 of 200 with aQty 160 gets 96.
                            if (NumberUtils.greater(aNnQtys, BigDecimal.ZERO) && "y".equals(nnFull)) {
                                annQty = NumberUtils.divide(NumberUtils.multiply(subMnMtrlRow.getNumeric("nn_qty"), aQty)
                                        , aNnQtys);
                            } else {
                                annQty = NumberUtils.divide(NumberUtils.multiply(subMnMtrlRow.getNumeric("nn_qty"), midNum)
                                        , aPqty);
                            }

                            // TN shares of earlier rows are also taken against aQty; only the last
                            // row is aimed at tQty.
                            if (NumberUtils.greater(aTnQtys, BigDecimal.ZERO) && "y".equals(tnFull)) {
                                atnQty = NumberUtils.divide(NumberUtils.multiply(subMnMtrlRow.getNumeric("tn_qty"), aQty)
                                        , aTnQtys);
                            } else {
                                atnQty = NumberUtils.divide(NumberUtils.multiply(subMnMtrlRow.getNumeric("tn_qty"), midNum)
                                        , aPqty);
                            }

                            // In a group full on both NN and TN, a row whose new TN would reach
                            // its new NN instead gets the new NN plus its original surplus v_qty,
                            // which getMoInfo computes as tn_qty - nn_qty. Example: new NN 96 and
                            // old tn 130 over nn 120 give a TN of 106.
                            boolean judge = "y".equals(nnFull) && "y".equals(tnFull) && NumberUtils.greaterEqual(atnQty, annQty);
                            if (judge) {
                                atnQty = NumberUtils.add(annQty, subMnMtrlRow.getNumeric("v_qty"));
                            }

                            // For whole-number orders, truncation comes after the surplus step and
                            // applies to both values.
                            if (isIntValue(dosage) && isIntValue(aPqty)) {
                                annQty = annQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                                atnQty = atnQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                            }
                        }
                        subMnMtrlRow.setNumeric("nn_qty", annQty);
                        subMnMtrlRow.setNumeric("tn_qty", atnQty);
                        // Options under this seq are re-split against the row's new tn_qty and are
                        // added to tmpMnOpts.
                        DataRow funChangeOptsParam = DataRowImpl.create();
                        funChangeOptsParam.setObject("ds_wplan_mn_mtrl_opts", dsMnOpts);
                        funChangeOptsParam.setObject("tmp_mn_opts", tmpMnOpts);
                        funChangeOptsParam.setLong("seq", subMnMtrlRow.getLong("seq"));
                        funChangeOptsParam.setNumeric("tn_qty", atnQty);
                        funChangeOpts(funChangeOptsParam);
                        // Only processed rows feed the running totals that the last row's
                        // remainder is taken from.
                        aFpFn = NumberUtils.add(aFpFn, annQty);
                        aFpTn = NumberUtils.add(aFpTn, atnQty);
                    }
                }
                // 汇总分摊后的数量
                BigDecimal annQtys = subMnMtrlDs.stream().map(o -> o.getNumeric("nn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // Group totals after the change go into nn_qty_s and tn_qty_s on every row of the
                // group.
                BigDecimal atnQtys = subMnMtrlDs.stream().map(o -> o.getNumeric("tn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                subMnMtrlDs.stream().forEach(o -> {
                    o.setNumeric("nn_qty_s", annQtys);
                    o.setNumeric("tn_qty_s", atnQtys);
                });
                // 临时存储数据
                tmpMn.addRows(subMnMtrlDs.getRows());

                // 排除分配完成的数据
                Map<Long, List<DataRowImpl>> subMnMtrlSeqList = subMnMtrlDs.stream().collect(Collectors.groupingBy(o ->
                        o.getLong("seq")));
                // As in the plan loop, rows leave the work list by seq.
                Set<Long> subMnMtrlseq = subMnMtrlSeqList.keySet();
                List<DataRowImpl> filterNotEqSeq = dsMnMtrl.stream().filter(o -> !subMnMtrlseq.contains(o.getLong("seq")))
                        .collect(Collectors.toList());
                dsMnMtrl.clear();
                dsMnMtrl.addRows(filterNotEqSeq);
            }
            // The carried-over material and option rows are added so that the delete and reinsert
            // below keeps them.
            tmpMnOpts.addRows(dsMnOptsLess.getRows());
            tmpMn.addRows(moInfo.getObject("bs_mn_mtrl_less", DataTable.class).getRows());
        }

        // The plan row is updated with its old org, code and p_qty as conditions, and p_qty moves
        // by cyQty, for example from 50 to 60.
        if (!dsWplan.isEmpty()) {
            DataRow wplanParam = DataRowImpl.create();
            wplanParam.setObject("old_org_code", orgCode);
            wplanParam.setObject("old_wplan_code", dsWplan.getObject("wplan_code"));
            wplanParam.setObject("old_p_qty", dsWplan.getNumeric("p_qty"));
            wplanParam.setObject("p_qty", NumberUtils.add(dsWplan.getNumeric("p_qty"), cyQty));
            masterDaoHelper.updateTable("bs_wplan", wplanParam);
        }

        // Plan materials are replaced wholesale: every row of the plan, taken from the first
        // collected row, is deleted, then all collected rows are inserted.
        if (tmpWplanMnMtrl.isNotEmpty()) {
            String deleteWplanMnMtrlSql = "delete from bs_wplan_mn_mtrl where org_code = :org_code and wplan_code = :wplan_code ";
            DataRow param = DataRowImpl.create();
            param.setString("org_code", tmpWplanMnMtrl.get(0).getString("org_code"));
            param.setString("wplan_code", tmpWplanMnMtrl.get(0).getString("wplan_code"));
            masterDaoHelper.update(deleteWplanMnMtrlSql, param);
            masterDaoHelper.insertTable("bs_wplan_mn_mtrl", tmpWplanMnMtrl);
        }

        // Same delete and reinsert for plan options; this set can be non-empty from carried-over
        // zero-quantity rows alone.
        if (tmpWplanMnMtrlOpts.isNotEmpty()) {
            String deleteWplanMnMtrlOptsSql = "delete from bs_wplan_mn_mtrl_opts where org_code = :org_code and wplan_code = :wplan_code ";
            DataRow param = DataRowImpl.create();
            param.setString("org_code", tmpWplanMnMtrlOpts.get(0).getString("org_code"));
            param.setString("wplan_code", tmpWplanMnMtrlOpts.get(0).getString("wplan_code"));
            masterDaoHelper.update(deleteWplanMnMtrlOptsSql, param);
            masterDaoHelper.insertTable("bs_wplan_mn_mtrl_opts", tmpWplanMnMtrlOpts);
        }

        if (tmpMn.isNotEmpty()) {
            // The distinct mn_code values of the collected rows, which belong to the edited and
            // any paired order, drive the delete; the org is taken from the first row.
            Map<String, List<DataRowImpl>> mnCodeMap = tmpMn.stream().collect(Collectors.groupingBy(o -> o.getString("mn_code")));
            Set<String> mnCodeSet = mnCodeMap.keySet();
            List<String> mnCodeList = new ArrayList<>(16);
            mnCodeList.addAll(mnCodeSet);

            String deleteMnMtrlSql = "delete from bs_mn_mtrl where org_code = :org_code and mn_code in (:mo_code_list) ";
            // Codes are deleted in chunks of at most 500 per IN list, then all collected rows are
            // inserted in one call.
            List<List<String>> mnCodeListForLoop = BsUtils.splitList(mnCodeList, 500);
            for (List<String> mnCodeListGroup : mnCodeListForLoop) {
                DataRow param = DataRowImpl.create();
                param.setString("org_code", tmpMn.get(0).getString("org_code"));
                param.setObject("mo_code_list", mnCodeListGroup);
                masterDaoHelper.update(deleteMnMtrlSql, param);
            }
            masterDaoHelper.insertTable("bs_mn_mtrl", tmpMn);
        }

        // Same delete and reinsert for order option rows.
        if (tmpMnOpts.isNotEmpty()) {
            Map<String, List<DataRowImpl>> mnCodeMap = tmpMnOpts.stream().collect(Collectors.groupingBy(o -> o.getString("mn_code")));
            Set<String> mnCodeSet = mnCodeMap.keySet();
            List<String> mnCodeList = new ArrayList<>(16);
            mnCodeList.addAll(mnCodeSet);

            String deleteMnOptsSql = "delete from bs_mn_opts where org_code = :org_code and mn_code in (:mo_code_list) ";
            List<List<String>> mnCodeListForLoop = BsUtils.splitList(mnCodeList, 500);
            for (List<String> mnCodeListGroup : mnCodeListForLoop) {
                DataRow param = DataRowImpl.create();
                param.setString("org_code", tmpMnOpts.get(0).getString("org_code"));
                param.setObject("mo_code_list", mnCodeListGroup);
                masterDaoHelper.update(deleteMnOptsSql, param);
            }
            masterDaoHelper.insertTable("bs_mn_opts", tmpMnOpts);
        }

        // Second pass over the orders: it writes the paired order, refreshes DTOs and may queue a
        // change record.
        for (int i = 0; i < dsMoTable.size(); i++) {
            DataRow dsMoRow = dsMoTable.get(i);
            DataRow updateResult = null;
            // The edited order is skipped here because its bs_mo row is written by the update that
            // follows beforeUpdateRow, and its schedule rows and logs are handled in
            // afterUpdateRow; the paired order gets both here.
            if (!moCode.equals(dsMoRow.getString("mo_code"))) {
                DataRow updateMoParam = new DataRowImpl();
                // 旧值作为更新条件
                updateMoParam.setObject("old_p_qty", dsMoRow.getObject("p_qty"));
                updateMoParam.setObject("old_org_code", dsMoRow.getObject("org_code"));
                updateMoParam.setObject("old_mo_code", dsMoRow.getObject("mo_code"));
                updateMoParam.setObject("old_mo_stat", dsMoRow.getObject("mo_stat"));
                updateMoParam.setObject("old_is_tf_lock", dsMoRow.getObject("is_tf_lock"));
                updateMoParam.setObject("old_is_over", dsMoRow.getObject("is_over"));
                updateMoParam.setObject("old_is_cancel", dsMoRow.getObject("is_cancel"));

                // The paired order's p_qty moves by the same cyQty, with its loaded key, status
                // and flag values as the update conditions.
                updateMoParam.setNumeric("p_qty", NumberUtils.add(dsMoRow.getNumeric("p_qty"), cyQty));
                masterDaoHelper.updateTable("bs_mo", updateMoParam);

                DataRow moParam = DataRowImpl.create();
                moParam.setString("model_code", "bs_mo");
                moParam.setLong("check_type", 1);
                moParam.setString("org_code", dsMoRow.getString("org_code"));
                moParam.setString("mo_code", dsMoRow.getString("mo_code"));
                // Reading the order again after the update gives funWpSched the new p_qty to
                // spread over its schedule rows.
                DataRow moRow = checkHelper.checkData(moParam);
                DataRow funWpSchedParam = DataRowImpl.create();
                funWpSchedParam.setObject("ds_new_mo", moRow);

                updateResult = funWpSched(funWpSchedParam);
                DataTable updateSchedWpResult = updateResult.getObject("ds_sched", DataTable.class);
                // 更新的计划数量没有关联表记录日志
                if (updateSchedWpResult.isEmpty()) {
                    // The logged quantities are built from oldPqty and cyQty, the edited order's
                    // values, not from the paired order's own p_qty.
                    BsLogDto bsLogDto = new BsLogDto();
                    bsLogDto.getBody().setString("org_code", dsMoRow.getString("org_code"));
                    bsLogDto.getBody().setString("evt_code", "EVT_BS00010");
                    bsLogDto.getBody().setString("doc_code", dsMoRow.getString("mo_code"));
                    bsLogDto.getBody().setInt("doc_src_type", 3);
                    DataRow otherRow = bsLogDto.add("bs_mo");
                    otherRow.setObject("p_qty", NumberUtils.add(oldPqty, cyQty));
                    otherRow.setObject("old_p_qty", oldPqty);
                    bsService.insertBsDocLog(bsLogDto);
                } else {
                    List<BsLogDto> bsLogDtoList = new ArrayList<>();
                    updateSchedWpResult.forEach(schedWpRow -> {
                        BsLogDto bsLogDto = new BsLogDto();
                        bsLogDto.getBody().setString("org_code", dsMoRow.getString("org_code"));
                        bsLogDto.getBody().setString("evt_code", "EVT_BS00010");
                        bsLogDto.getBody().setString("doc_code", dsMoRow.getString("mo_code"));
                        bsLogDto.getBody().setInt("doc_src_type", 3);
                        DataRow otherRow = bsLogDto.add("bs_mo");
                        otherRow.setObject("p_qty", NumberUtils.add(oldPqty, cyQty));
                        otherRow.setObject("old_p_qty", oldPqty);
                        bsLogDto.add("bs_mo_sched_wp").addAll(schedWpRow);
                        bsLogDtoList.add(bsLogDto);
                    });
                    bsService.insertBsDocLog(bsLogDtoList);
                }
            }

            // 更新bs_mo_dto
            DataRow updateParam = DataRowImpl.create();
            // This runs once per row of dsMoTable, with that row's order code.
            updateParam.setString("org_code", orgCode);
            updateParam.setString("mo_code", dsMoRow.getString("mo_code"));
            updateParam.setString("evt_code", "EVT_BS00010");
            bsLinkCommonInterface.updateBsMoDtoAndDocLogForWplanChange(updateParam);

            // 发异动
            int mespp0016 = bsPhasePrmService.getInt(orgCode, dsMo.getString("phase_code"), "mespp0016", true);
            // mespp0016 is read for the edited order's phase, which the paired order shares. When
            // it is 1, one bs_queue row of type MES0004 is inserted for each order.
            if (1 == mespp0016) {
                DataRow row3 = new DataRowImpl();
                // Each queue row gets a fresh queue_inc from the sequence and a trx_code generated
                // under the BS_TRX_CODE rule; quantity, merge_qty and post_num start at zero and
                // trx_post at n.
                row3.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                row3.setObject("org_code", orgCode);

                DataRow codeParams = DataRowImpl.create();
                codeParams.setString("org_code", orgCode);
                codeParams.setString("dn_rule_code", "BS_TRX_CODE");
                String aTrxCode = bsService.createCode(codeParams);

                row3.setString("trx_code", aTrxCode);
                row3.setString("mo_code", dsMoRow.getString("mo_code"));
                row3.setString("erp_mo", dsMoRow.getString("erp_mo"));
                row3.setObject("trx_seq", 1);
                row3.setObject("trx_date", masterDaoHelper.getServerDateTime());
                row3.setObject("trx_by", requestHelper.getUser().getUserCode());
                row3.setObject("trx_type", "MES0004");
                row3.setObject("trx_post", "n");
                row3.setObject("quantity", BigDecimal.ZERO);
                row3.setObject("opt_src_type", 60);
                row3.setObject("o_inf_type", 1);
                row3.setObject("ref_trx_seq", 0);
                row3.setObject("merge_qty", BigDecimal.ZERO);
                row3.setObject("post_num", BigDecimal.ZERO);
                row3.setObject("is_del", "n");
                masterDaoHelper.insertTable("bs_queue", row3);
            }
        }
    }

    /**
     * 更新前的校验
     * 1.存在异常分析数据时不允许调整
     * 2.订单实绩数量大于调整后的计划数量时不允许调整
     */
    private DataRow judgeSomeDataTable(DataRow params) {
        // Returns ds_mo, the order row; t_qty, the row holding the reported total; and ds_bm, the
        // order's bs_mo_smt row, which adjustPqty handles as possibly null.
        DataRow result = new DataRowImpl();

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        BigDecimal oldPqty = params.getNumeric("old_p_qty");
        BigDecimal pQty = params.getNumeric("p_qty");
        BigDecimal cyQty = NumberUtils.subtract(pQty, oldPqty);

        // 生产订单已生成有包含异常数据不允许调整
        String analySql = "select bs_anay_info.* , \n" +
                "ims_user.user_name \n" +
                "from bs_anay_info \n" +
                "left join ims_user on ims_user.user_code = bs_anay_info.anay_by \n" +
                "where anay_info_stat=1";
        // Any bs_anay_info row with anay_info_stat 1 blocks the adjustment, since the query has no
        // org or order filter; the message quotes the first such row's user and type name.
        DataTable dsAnaly = masterDaoHelper.select(analySql);
        if (dsAnaly.isNotEmpty()) {
            DataRow dsAnalyRow = dsAnaly.get(0);
            int anayInfoType = dsAnalyRow.getInt("anay_info_type");
            String anayBy = dsAnalyRow.getString("anay_by");
            String anayName = dsAnalyRow.getString("user_name");
            String anayInfoTypeValue = columnMapHelper.getColumnValueName("anay_info_type", anayInfoType);
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1153", anayBy, anayName, anayInfoTypeValue));
        }

        // 排除使用用户已被取消/已锁定/锁定已生成有包含异常数据的生产订单
        DataRow moParam = new DataRowImpl();
        moParam.setString("model_code", "bs_mo");
        moParam.setString("org_code", orgCode);
        moParam.setString("mo_code", moCode);
        // check_type is a bit set passed to checkHelper; the p_qty of the returned row is compared
        // with oldPqty below.
        moParam.setLong("check_type", 2111489 | 8);

        DataRow dsMo = checkHelper.checkData(moParam);
        // If the stored p_qty no longer equals the quantity the edit started from, bs.msg.1154 is
        // raised with both values.
        if (NumberUtils.notEqual(dsMo.getNumeric("p_qty"), oldPqty)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1154", dsMo.getString("mo_code"), dsMo.getNumeric("p_qty"), oldPqty));
        }

        // 订单实绩数量大于调整后的计划数量
        String tQtySql = "select sum(t_qty) t_qtys\n" +
                "from bs_mo_prog \n" +
                "where org_code = :org_code \n" +
                "and mo_code = :mo_code";
        DataRow tQtyParam = DataRowImpl.create();
        tQtyParam.setString("org_code", orgCode);
        tQtyParam.setString("mo_code", moCode);
        // Reported quantity may not exceed the new plan quantity: with 90 reported, lowering p_qty
        // to 80 fails with bs.msg.1155, while lowering it to 90 passes.
        DataRow tQty = masterDaoHelper.selectOne(tQtySql, tQtyParam);
        if (NumberUtils.greater(tQty.getNumeric("t_qtys"), pQty)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.1155", moCode, tQty.getNumeric("t_qtys"), pQty));
        }

        // 检查生产订单里是否有同阵面的数据

        DataRow moSmtParam = new DataRowImpl();
        moSmtParam.setString("model_code", "bs_mo_smt");
        moSmtParam.setString("org_code", orgCode);
        moSmtParam.setString("mo_code", moCode);
        moSmtParam.setLong("check_type", 0);
        // check_type 0 is passed for bs_mo_smt; adjustPqty handles a null result as an order
        // without a BOM side.
        DataRow dsBm = checkHelper.checkData(moSmtParam);

        result.setObject("ds_mo", dsMo);
        result.setObject("t_qty", tQty);
        result.setObject("ds_bm", dsBm);

        return result;
    }


    /**
     * 获取加工计划及其用料
     */
    private DataRow getWplanInfo(DataRow params) {
        // Loads the plan row, its material rows, and its option rows split on sku_mn_qty into a
        // positive set and a zero set. Each SELECT is the bsMoService base SQL plus this WHERE,
        // with params supplying :org_code and :wplan_code.
        DataRow result = new DataRowImpl();
        DataRow wplanParam = new DataRowImpl();
        wplanParam.setString("model_code", "bs_wplan");
        wplanParam.setString("org_code", params.getString("org_code"));
        wplanParam.setString("wplan_code", params.getString("wplan_code"));
        wplanParam.setLong("check_type", 1);
        DataRow dsWplan = checkHelper.checkData(wplanParam);

        // 主料
        String wplanMnMtrlSql = bsMoService.getWplanMnMtrlSql() +
                "where org_code = :org_code \n" +
                "and wplan_code = :wplan_code ";
        DataTable dsWplanMnMtrl = masterDaoHelper.select(wplanMnMtrlSql, params);

        // 替代料

        String wplanMnMtrlOptsSql = bsMoService.getWplanMnMtrlOptsSql() +
                "where org_code = :org_code \n" +
                "and wplan_code = :wplan_code \n" +
                "and sku_mn_qty > 0";
        DataTable dsWplanMnMtrlOpts = masterDaoHelper.select(wplanMnMtrlOptsSql, params);

        String wplanMnMtrlOptsLessSql = bsMoService.getWplanMnMtrlOptsSql() +
                "where org_code = :org_code \n" +
                "and wplan_code = :wplan_code \n" +
                "and sku_mn_qty = 0";
        DataTable dsWplanMnMtrlOptsLess = masterDaoHelper.select(wplanMnMtrlOptsLessSql, params);

        result.setObject("ds_wplan", dsWplan);
        result.setObject("ds_wplan_mn_mtrl", dsWplanMnMtrl);
        // Stored under the spelling optes, which adjustPqty reads back.
        result.setObject("ds_wplan_mn_mtrl_optes", dsWplanMnMtrlOpts);
        result.setObject("ds_wplan_mn_mtrl_opts_less", dsWplanMnMtrlOptsLess);
        return result;
    }

    /**
     * 获取要调整生产订单的领料单
     */
    private DataRow getMoInfo(DataRow params) {
        // params supplies :org_code and :mn_code, where mn_code holds the order code.
        DataRow result = new DataRowImpl();

        // v_qty is each row's TN surplus over NN, used by the both-full rule in adjustPqty.
        // Ordering by tn_qty puts the row with the largest tn_qty last in each group, and that row
        // takes the remainder.
        String mnMtrlSql = "select a.*, \n" +
                "a.tn_qty - a.nn_qty v_qty \n" +
                "from bs_mn_mtrl a \n" +
                "where a.org_code = :org_code \n" +
                "and a.mn_code = :mn_code \n" +
                "and a.tn_qty_s > 0 \n" +
                "order by a.tn_qty";
        DataTable dsMnMtrl = masterDaoHelper.select(mnMtrlSql, params);

        String mnMtrlLessSql = "select a.* \n" +
                "from bs_mn_mtrl a \n" +
                "where a.org_code = :org_code \n" +
                "and a.mn_code = :mn_code \n" +
                "and a.tn_qty_s = 0";
        // Rows with tn_qty_s 0 are not rescaled; adjustPqty reinserts them as loaded.
        DataTable dsMnMtrlLess = masterDaoHelper.select(mnMtrlLessSql, params);

        // 替代料
        String mnMtrlOptsSql = bsMoService.getMnOptsSql() +
                "where org_code = :org_code \n" +
                "and mn_code = :mn_code \n" +
                "and sku_mn_qty > 0";

        String mnMtrlOptsSkuMnQtyLessSql = bsMoService.getMnOptsSql() +
                "where org_code = :org_code \n" +
                "and mn_code = :mn_code \n" +
                "and sku_mn_qty = 0";

        DataTable dsMnOpts = masterDaoHelper.select(mnMtrlOptsSql, params);
        DataTable dsMnOptsSkuMnQtyLess = masterDaoHelper.select(mnMtrlOptsSkuMnQtyLessSql, params);

        result.setObject("bs_mn_mtrl", dsMnMtrl);
        result.setObject("bs_mn_mtrl_less", dsMnMtrlLess);
        result.setObject("bs_mn_opts", dsMnOpts);
        result.setObject("bs_mn_opts_less", dsMnOptsSkuMnQtyLess);
        return result;
    }


    /**
     * 判断是否是整数
     */
    private boolean isIntValue(BigDecimal bs) {
        // True when truncating to ColumnDescDef.INT precision leaves the value equal, so 3.00
        // passes and 2.5 fails. bs must not be null, since setScale is called on it.
        return NumberUtils.equal(bs.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN), bs);
    }

    /**
     * 根据主料的分配重新更新替代料
     */
    private void funChangeOpts(DataRow params) {
        // ds_wplan_mn_mtrl_opts is the option table to edit in place, plan or order; tmp_mn_opts
        // is the reinsert list; seq names the material row and tn_qty its new total.
        DataTable dsWplanMnMtrlOpts = params.getObject("ds_wplan_mn_mtrl_opts", DataTable.class);
        DataTable tmpMnOpts = params.getObject("tmp_mn_opts", DataTable.class);
        long seq = params.getLong("seq");
        BigDecimal aTnQty = params.getNumeric("tn_qty");
        DataTable subOptsDs = new DataTable();
        // Only the options of this material row take part; when there are none, nothing changes.
        subOptsDs.addRows(dsWplanMnMtrlOpts.stream().filter(o -> o.getLong("seq") == seq).collect(Collectors.toList()));
        if (subOptsDs.isNotEmpty()) {
            BigDecimal fnQty = BigDecimal.ZERO;
            // Whole-number splitting with truncation applies only when every option's sku_mn_qty
            // is whole.
            boolean isIntjudge = subOptsDs.stream().anyMatch(o -> !isIntValue(o.getNumeric("sku_mn_qty")));
            String optFull = "y";
            if (isIntjudge) {
                optFull = "n";
            }
            BigDecimal mnQtys = subOptsDs.stream().map(o -> o.getNumeric("sku_mn_qty")).reduce(BigDecimal.ZERO,
                    BigDecimal::add);

            // Each option gets sku_mn_qty × tn_qty / total, and the last one gets the remainder,
            // so the options sum to tn_qty. Example: options 30 and 70 with tn_qty 55: the first
            // gets 30 × 55 / 100 = 16.5, truncated to 16, and the last gets 55 - 16 = 39.
            for (int i = 0; i < subOptsDs.size(); i++) {
                DataRow subOptDsRow = subOptsDs.get(i);
                BigDecimal aSkuMnQty = BigDecimal.ZERO;
                if (i == subOptsDs.size() - 1) {
                    aSkuMnQty = NumberUtils.subtract(aTnQty, fnQty);
                } else {
                    if (optFull.equals("y")) {
                        aSkuMnQty = NumberUtils.divide(NumberUtils.multiply(subOptDsRow.getNumeric("sku_mn_qty"),
                                aTnQty), mnQtys, ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);

                    } else {
                        aSkuMnQty = NumberUtils.divide(NumberUtils.multiply(subOptDsRow.getNumeric("sku_mn_qty"),
                                aTnQty), mnQtys);
                    }

                }
                fnQty = NumberUtils.add(fnQty, aSkuMnQty);
                BigDecimal finalaSkuMnQty = aSkuMnQty;
                // The new value is written to the rows of the source table matching seq and
                // sub_seq, and those rows are then appended to tmpMnOpts.
                dsWplanMnMtrlOpts.stream().filter(o -> seq == o.getLong("seq") &&
                        subOptDsRow.getLong("sub_seq") == o.getLong("sub_seq")).forEach(o -> o.setNumeric("sku_mn_qty",
                        finalaSkuMnQty));
                tmpMnOpts.addRows(dsWplanMnMtrlOpts.stream().filter(o -> seq == o.getLong("seq") &&
                        subOptDsRow.getLong("sub_seq") == o.getLong("sub_seq")).collect(Collectors.toList()));
            }
        }
    }

    /**
     * Spreads ds_new_mo's p_qty over its non-cancelled bs_mo_sched_wp rows group by group and
     * returns the update parameters in ds_sched; an order without schedule rows gets an empty
     * table.
     */
    private DataRow funWpSched(DataRow params) {
        DataRow result = new DataRowImpl();
        DataTable updateTable = new DataTable();
        DataRow dsNewMo = params.getObject("ds_new_mo", DataRow.class);
        // new_p_qty and flg are working columns; flg marks the rows whose mo_tpwp_id group is
        // done.
        String dsSchedSql = "select a.*, \n" +
                "0 new_p_qty, \n" +
                "0 flg  \n" +
                "from bs_mo_sched_wp a \n" +
                "where org_code=:org_code \n" +
                "and mo_code=:mo_code \n" +
                "and is_cancel=:is_cancel";
        DataRow schedParam = DataRowImpl.create();
        schedParam.setString("org_code", dsNewMo.getString("org_code"));
        schedParam.setString("mo_code", dsNewMo.getString("mo_code"));
        schedParam.setString("is_cancel", "n");
        DataTable dsSched = masterDaoHelper.select(dsSchedSql, schedParam);
        if (dsSched.isNotEmpty()) {
            // Each pass picks the first unflagged row's mo_tpwp_id, handles its whole group, then
            // flags it, so the loop runs once per distinct mo_tpwp_id.
            while (dsSched.stream().anyMatch(o -> NumberUtils.equal(BigDecimal.ZERO, o.getNumeric("flg")))) {
                BigDecimal pQty = dsNewMo.getNumeric("p_qty");
                String moTpWpId = dsSched.stream().filter(o -> NumberUtils.equal(BigDecimal.ZERO, o.getNumeric("flg"))).collect(Collectors.toList())
                        .get(0).getString("mo_tpwp_id");
                DataTable dsSubSched = new DataTable();
                dsSubSched.addRows(dsSched.stream().filter(o -> moTpWpId.equals(o.getString("mo_tpwp_id"))).collect(Collectors.toList()));

                BigDecimal fpQty = BigDecimal.ZERO;
                // Each group on its own is scaled to the full order quantity, in proportion to its
                // old quantities.
                BigDecimal aoldpQtys = dsSubSched.stream().map(o -> o.getNumeric("p_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal aQty = BigDecimal.ZERO;
                for (int i = 0; i < dsSubSched.size(); i++) {
                    DataRow dsSubSchedRow = dsSubSched.get(i);
                    // Example: old quantities 40 and 60 with a new p_qty of 80 give the first row
                    // 40 × 80 / 100 = 32 and the last row 80 - 32 = 48. Truncation applies only
                    // when the new quantity, the row's old quantity and the group total are all
                    // whole.
                    if (i == dsSubSched.size() - 1) {
                        aQty = NumberUtils.subtract(pQty, fpQty);
                    } else {
                        BigDecimal aoldpQty = dsSubSchedRow.getNumeric("p_qty");
                        aQty = NumberUtils.divide(NumberUtils.multiply(aoldpQty, pQty), aoldpQtys);
                        if (isIntValue(pQty) && isIntValue(aoldpQty) && isIntValue(aoldpQtys)) {
                            aQty = aQty.setScale(ColumnDescDef.INT.getPrecision(), RoundingMode.DOWN);
                        }
                        fpQty = NumberUtils.add(fpQty, aQty);
                    }

                    // Old key, seq, cancel flag and p_qty serve as update conditions; this
                    // parameter row itself becomes the ds_sched entry that the callers log.
                    DataRowImpl updateParam = new DataRowImpl();
                    // 旧值作为更新条件
                    updateParam.setObject("old_org_code", dsSubSchedRow.getString("org_code"));
                    updateParam.setObject("old_mo_code", dsSubSchedRow.getString("mo_code"));
                    updateParam.setObject("old_seq", dsSubSchedRow.getLong("seq"));
                    updateParam.setObject("old_is_cancel", dsSubSchedRow.getString("is_cancel"));
                    updateParam.setObject("old_p_qty", dsSubSchedRow.getObject("p_qty"));
                    updateParam.setObject("p_qty", aQty);
                    masterDaoHelper.updateTable("bs_mo_sched_wp", updateParam);
                    dsSubSchedRow.setNumeric("new_p_qty", aQty);
                    updateTable.add(updateParam);
                }
                dsSched.stream().filter(o -> moTpWpId.equals(o.getString("mo_tpwp_id"))).forEach(schedRow -> {
                    schedRow.setNumeric("flg", BigDecimal.ONE);
                });
            }
        }

        result.setObject("ds_sched", updateTable);
        return result;
    }

}
