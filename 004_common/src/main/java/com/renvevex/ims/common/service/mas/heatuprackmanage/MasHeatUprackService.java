/*
 * Validates and records the loading of production lots onto a furnace heat through a rack for one
 * process step, keeping each heat's total weight within its configured maximum. The public check
 * methods are called step by step with one shared DataRow that each enriches for the next:
 * checkHeatCode stores dev_info, which checkWpCode and checkLbCode read, and checkLbCode stores
 * heat_info, wp_info, lb_info and mo_info, which checkLbQty and getLbList read. Lot weights are a
 * quantity times the product's unit_wqty, added to the weight of open mas_heat_uprack rows
 * (uprack_stat 1) and of lots scanned so far in al_scan_lb. saveData merges into the open flow row
 * for the same heat, process and rack or inserts one, splits partly loaded lots, records
 * shortfalls and updates the lot tables.
 */
package com.renvevex.ims.common.service.mas.heatuprackmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkCommonService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbMsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Relies on checkHelper, masterDaoHelper, messageHelper and requestHelper, which are not declared
 * here and so come from BaseService; apart from injected services there are no fields, so all
 * intermediate values travel in the params row between calls.
 */
public class MasHeatUprackService extends BaseService {

    /**
     * Turns stored status codes such as lb_stat, tra_task_status, mo_stat and wp_work_type into
     * display names for error messages.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Generates document codes from the numbering rules MAS_HEAT_FLOW_CODE and MAS_LB_LACK_CODE.
     */
    @Autowired
    private BsService bsService;
    /**
     * Used only by saveData to check and perform a lot split when fewer units are loaded than the
     * lot holds.
     */
    @Autowired
    private MesMoLbMsService mesMoLbMsService;
    /**
     * Supplies the lot's next process, its group lots for batch loading, and the work-unit lookup.
     */
    @Autowired
    private MasReportWorkCommonService masReportWorkCommonService;
    /**
     * Runs the lot quality check and the first-in first-out check.
     */
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;
    /**
     * Creates scrap-up jobs after a shortfall or split when the order works with lot jobs.
     */
    @Autowired
    private MasMoJobCommonService masMoJobCommonService;
    /**
     * Used for the material feeding check in checkLbRc.
     */
    @Autowired
    private BsRcService bsRcService;
    /**
     * Reads the phase parameter mesp0124 in checkLbCode.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;


    /**
     * 检查炉次号码
     *
     * @param params
     */
    public void checkHeatCode(DataRow params) {
        //必填验证
        checkHelper.checkParams(params, new String[]{ "org_code", "heat_code" }, 3L);
        //炉次是否存在
        DataRow paramsT = new DataRowImpl();
        // Resolves the heat code as a device of bs_dev in the given org; the returned row supplies
        // dev_name, so the heat is shown under its device name.
        paramsT.setString("model_code", "bs_dev");
        paramsT.setLong("check_type", 9L);
        paramsT.setString("dev_code", params.getString("heat_code"));
        paramsT.setString("org_code", params.getString("org_code"));
        DataRow devRow = checkHelper.checkData(paramsT);
        params.setString("heat_name", devRow.getString("dev_name"));
        //设备对应工区是否存?
        if (devRow.existsAndNotEmpty("wu_code")) {
            DataRow bsWu = checkHelper.checkData("bs_wu", devRow, 9L);
            params.setString("wu_code", bsWu.getString("wu_code"));
            params.setString("wu_name", bsWu.getString("wu_name"));
        }

        // Second lookup against vi_bs_heat_code gives the heat's weight limits; the row is kept as
        // dev_info, from which checkLbCode looks up mas_heat_info and checkWpCode takes dev_code
        // for its error text.
        DataRow paramsHeat = new DataRowImpl();
        paramsHeat.setString("model_code", "vi_bs_heat_code");
        paramsHeat.setLong("check_type", 12809L);
        paramsHeat.setString("heat_code", params.getString("heat_code"));
        paramsHeat.setString("org_code", params.getString("org_code"));
        DataRow heatRow = checkHelper.checkData(paramsHeat);
        params.setObject("dev_info", heatRow);
        params.setNumeric("max_heat_wqty", heatRow.getNumeric("max_heat_wqty"));
        params.setNumeric("min_heat_wqty", heatRow.getNumeric("min_heat_wqty"));
        //已装载重量
        DataRow dataRow = this.getUprackTotalWeight(heatRow);
        params.setNumeric("al_uprack_total_weight", dataRow.getNumeric("al_uprack_total_weight"));
        //need_uprack_total_weight 预计重量
        DataRow dataRowNeed = this.getNeedUprackTotalWeight(params);
        params.setNumeric("need_uprack_total_weight", dataRowNeed.getNumeric("need_uprack_total_weight"));
    }

    /**
     * Sums total_heat_wqty over the heat's open flow rows (uprack_stat 1) in the org; only
     * org_code and heat_code of the bind row are used. Zero is set only when selectOne returns no
     * row at all. Called by checkHeatCode, checkLbQty, initQty and at the end of saveData.
     */
    private DataRow getUprackTotalWeight(DataRow heatRow) {
        DataRow res = new DataRowImpl();
        String sql = "select sum(u.total_heat_wqty) al_uprack_total_weight\n" + "from mas_heat_uprack u \n" + "where u.uprack_stat=1 and u.org_code =:org_code \n and heat_code =:heat_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, heatRow);
        if (dataRow != null) {
            res.setNumeric("al_uprack_total_weight", dataRow.getNumeric("al_uprack_total_weight"));
        } else {
            res.setNumeric("al_uprack_total_weight", BigDecimal.ZERO);
        }
        return res;
    }

    /**
     * 这里利用前端dom传来的已扫描的数据进行计?
     * 对重量进行有计算
     * @param params
     * @return
     */
    public DataRow getNeedUprackTotalWeight(DataRow params) {
        DataRow res = new DataRowImpl();
        BigDecimal qty = BigDecimal.ZERO;

        // al_scan_lb holds the rows already scanned on the client; rows without uprack_qty add
        // nothing, and the result is the sum of unit_wqty times uprack_qty over the rest.
        if (params.existsAndNotNull("al_scan_lb")) {
            DataTable dataTable = params.getObject("al_scan_lb", DataTable.class);
            for (DataRowImpl row : dataTable.getRows()) {
                if (row.existsAndNotNull("uprack_qty")) {
                    // getMesMoLbData needs org_code on the row; it also writes lb_qty and mo_code
                    // back onto this scanned row and throws if the lot is unknown or its lb_qty is
                    // zero, so one bad scanned row fails the whole calculation.
                    row.setString("org_code", params.getString("org_code"));
                    DataRow mesMoLb = getMesMoLbData(row);
                    // Weight per row is the product's unit weight times the units loaded, e.g.
                    // unit_wqty 2.5 and uprack_qty 4 add 10 to the total.
                    qty = NumberUtils.add(qty, NumberUtils.multiply(mesMoLb.getNumeric("unit_wqty"), row.getNumeric("uprack_qty")));
                }
            }
        }

        res.setNumeric("need_uprack_total_weight", qty);
        return res;
    }


    /**
     * 检查工序
     */
    public DataRow checkWpCode(DataRow params) {
        checkHelper.checkParams(params, new String[]{ "org_code", "wp_code" }, 3L);
        //模型检?
        DataRow paramsWp = new DataRowImpl();
        // Resolves the process in bs_wp for the org and exposes its name to the client.
        paramsWp.setString("model_code", "bs_wp");
        paramsWp.setLong("check_type", 9L);
        paramsWp.setString("wp_code", params.getString("wp_code"));
        paramsWp.setString("org_code", params.getString("org_code"));
        DataRow wpRow = checkHelper.checkData(paramsWp);
        params.setString("wp_name", wpRow.getString("wp_name"));

        // The process row is the key for its phase; only the phase's cal_res_type matters here.
        DataRow bsPhase = checkHelper.checkData("bs_phase", wpRow, 9L);
        // A phase with cal_res_type 2 needs a work unit, which only checkHeatCode sets from the
        // device; dev_info must therefore already be in params for the message. Any other value,
        // or none, passes.
        if (bsPhase.existsAndNotNull("cal_res_type") && bsPhase.getInt("cal_res_type") == 2) {
            DataRow devInfo = params.getObject("dev_info", DataRow.class);
            if (params.notExistsOrIsEmpty("wu_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0861", devInfo.getString("dev_code")));
            }
        }
        // The same params row is returned with cal_res_type added, so the client sees which rule
        // applied.
        params.setInt("cal_res_type", bsPhase.getInt("cal_res_type"));
        return params;
    }


    /**
     * 检查装载小车号码
     */
    public void checkHeatRackCode(DataRow params) {
        checkHelper.checkParams(params, new String[]{ "org_code", "heat_rack_code" }, 3L);
        //模型检?
        DataRow paramsHeatRack = new DataRowImpl();
        // Confirms the rack exists in mas_heat_rack before looking at how it is used.
        paramsHeatRack.setString("model_code", "mas_heat_rack");
        paramsHeatRack.setLong("check_type", 9L);
        paramsHeatRack.setString("heat_rack_code", params.getString("heat_rack_code"));
        paramsHeatRack.setString("org_code", params.getString("org_code"));
        DataRow heatRackRow = checkHelper.checkData(paramsHeatRack);
        params.setString("heat_rack_name", heatRackRow.getString("heat_rack_name"));

        //检查装载车是否已经被占
        DataRow p = new DataRowImpl();
        p.setString("org_code", params.getString("org_code"));
        p.setString("heat_code", params.getString("heat_code"));
        p.setString("wp_code", params.getString("wp_code"));
        p.setString("heat_rack_code", params.getString("heat_rack_code"));

        // Base query for open flow rows (uprack_stat 1) using this rack; the two variants below
        // each add one inequality.
        String sql = "select heat_code,wp_code from mas_heat_uprack u \n" + "where u.uprack_stat=1 and u.org_code =:org_code \n" + "and u.heat_rack_code=:heat_rack_code \n";
        //装载车在一个炉子、一个工序中使?
        String sqlH = sql + "and heat_code <> :heat_code";
        DataRow dataRow = masterDaoHelper.selectOne(sqlH, p);
        if (dataRow != null) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0844", params.getString("heat_rack_code"),
                    dataRow.getString("heat_code")));
        }
        // Independently of heat, a rack open under another process is refused too, so an open rack
        // belongs to one heat and one process at a time.
        String sqlW = sql + "and wp_code <> :wp_code";
        DataRow dataRowW = masterDaoHelper.selectOne(sqlW, p);
        if (dataRowW != null) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0849", params.getString("heat_rack_code"),
                    dataRowW.getString("wp_code")));
        }
    }

    /**
     * 样板:
     * 在上架时，不要判断工序有投入或者产出
     *
     * @param params
     * @return
     */
    public DataRow checkLbCode(DataRow params) {
        //1. 检查工序（软态工序）
        checkHelper.checkParams(params, new String[]{ "org_code", "lb_code", "wp_code" }, 3L);
        // Uses the bs_wp_mas model; the process row is kept as wp_info for getLbList.
        DataRow wpParams = new DataRowImpl();
        wpParams.setString("model_code", "bs_wp_mas");
        wpParams.setLong("check_type", 9L);
        wpParams.setString("wp_code", params.getString("wp_code"));
        wpParams.setString("org_code", params.getString("org_code"));

        DataRow wpRow = checkHelper.checkData(wpParams);
        params.setObject("wp_info", wpRow);
        // Only processes with wp_kind 2 accept loading; any other kind gets the generic
        // not-operable message for wp_kind.
        if (wpRow.getInt("wp_kind") != 2) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(wpRow, "wp_code", "wp_kind"));
        }

        //2. 检查炉次号（已控制状态未读）
        DataRow devInfo = params.getObject("dev_info", DataRow.class);
        // Check type 0 is handled here as a lookup that may return null, which becomes
        // mas.msg.0838 naming heat and org; dev_info from checkHeatCode provides the key.
        DataRow masHeatInfo = checkHelper.checkData("mas_heat_info", devInfo, 0L);
        if (masHeatInfo == null) {
            throw new BusinessException(
                    messageHelper.getAsFormat("mas.msg.0838", params.getString("heat_code"), params.getString("org_code")));
        }
        params.setObject("heat_info", masHeatInfo);

        //3.检查装载重量（不能超过了 max_heat_wqty）
        DataRow alUprackWight = this.alUprackWight(params);
        BigDecimal hQty = alUprackWight.getNumeric("h_qty");
        //need_uprack_total_weight 预计重量
        DataRow dataRowNeed = this.getNeedUprackTotalWeight(params);
        BigDecimal lbWQty = dataRowNeed.getNumeric("need_uprack_total_weight");
        BigDecimal totalQty = NumberUtils.add(hQty, lbWQty);
        // Reaching the maximum already blocks another lot: with 800 loaded, 200 scanned and
        // max_heat_wqty 1000, the total 1000 is refused.
        if (NumberUtils.greaterEqual(totalQty, masHeatInfo.getNumeric("max_heat_wqty"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0845", masHeatInfo.getString("heat_code"), hQty, lbWQty,
                    masHeatInfo.getNumeric("max_heat_wqty")));
        }

        //4.检查批次
        DataRow mesMoLb = this.getMesMoLbData(params);
        params.setObject("lb_info", mesMoLb);
        //检查部件是否已出?
        if ("y".equals(mesMoLb.getString("lb_is_out"))) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2729", params.getString("lb_code")));
        }
        //被内部加工领用质量异常部件使?
        if ("y".equals(mesMoLb.getString("is_wp_cmp"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0306", params.getString("lb_code")));
        }

        if (NumberUtils.equal(mesMoLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0462", params.getString("lb_code")));
        }
        if (mesMoLb.getInt("lb_stat") == 1) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0572", params.getString("lb_code"),
                    columnMapHelper.getColumnValueName("lb_stat", mesMoLb.getInt("lb_stat"))));
        }
        //判断是否是暂发的 lb
        if ("y".equals(mesMoLb.getString("is_tf_lb"))) {
            String msg = messageHelper.getAsFormat("mas.msg.0715", mesMoLb.getString("lb_code"));
            throw new BusinessException(msg);
        }
        if (mesMoLb.getInt("wp_rs") == 0) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(mesMoLb, "lb_code", "wp_rs"));
        }
        // The lot's quality check is delegated and throws on failure.
        masReportWorkPublicFunService.checkLbQc(mesMoLb);

        // Check type 1 loads the lot's order; it is kept as mo_info and feeds the feeding, cancel,
        // completion and weight checks below.
        DataRow moRow = checkHelper.checkData("bs_mo", mesMoLb, 1L);
        params.setObject("mo_info", moRow);

        //判断投料
        this.checkLbRc(mesMoLb, moRow, wpRow);
        //判断投料工序中是否存在已下发的容器
        String traSql = "select mtt.tra_task_code,mtt.tra_task_status from mes_mo_lb lb \n"
                + "join bs_mo_tpwp tp on tp.mo_tpwp_id =lb.mo_tpwp_id \n"
                + "join mas_tra_lb tlb on tlb.lb_code =lb.lb_code and tlb.org_code =lb.org_code \n"
                + "join mas_tra_task mtt on mtt.mo_code =tp.mo_code and mtt.wp_code =tp.wp_code and mtt.org_code =tp.org_code and tlb.tra_task_code =mtt.tra_task_code \n"
                + "where lb.lb_code =:lb_code \n" + "and lb.mo_code =:mo_code \n" + "and lb.org_code =:org_code \n"
                + "and tlb.tra_lb_status in (1,2)\n" + "and mtt.tra_task_status in (1,2)\n" + "and mtt.mas_audit_stat in (1,2)";
        DataRow traData = masterDaoHelper.selectOne(traSql, mesMoLb);
        if (traData != null) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0754", mesMoLb.getString("lb_code"), traData
                    .getString("tra_task_code"), columnMapHelper.getColumnValueName("tra_task_status", traData.getString(
                    "tra_task_status"))));
        }
        //判断批次是否已经上架
        String heatLbSql = "select lb_code,lb_uprack_stat from mas_heat_lb where org_code=:org_code and lb_code=:lb_code and lb_uprack_stat =1 ";
        DataRow heatLbparams = new DataRowImpl();
        heatLbparams.setString("org_code", params.getString("org_code"));
        heatLbparams.setString("lb_code", params.getString("lb_code"));
        DataRow heatLbRow = masterDaoHelper.selectOne(heatLbSql, heatLbparams);
        if (heatLbRow != null) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(heatLbRow, "lb_code", "lb_uprack_stat"));
        }
        //是否该工单已被取消
        if ("y".equals(moRow.getString("is_cancel"))) {
            String message = messageHelper.getAsFormat("mas.msg.0518", mesMoLb.getString("lb_code"), moRow.getObject("mo_code"));
            throw new BusinessException(message);
        }
        //是否干涉完工
        if ("y".equals(moRow.getString("is_over"))) {
            String message = messageHelper.getAsFormat("mas.msg.0519", mesMoLb.getString("lb_code"), moRow.getObject("mo_code"));
            throw new BusinessException(message);
        }
        // With phase parameter mesp0124 equal to 1, an order in mo_stat 4 refuses a lot whose
        // mo_tpwp_id key is present but empty; the parameter is only compared once the first two
        // conditions hold.
        Integer mesP0124 = bsPhasePrmService.getInt(moRow.getString("org_code"), moRow.getString("phase_code"), "mesp0124", false);
        if (moRow.getInt("mo_stat") == 4 && mesMoLb.existsAndIsEmpty("mo_tpwp_id") && 1 == mesP0124) {
            throw new BusinessException(
                    messageHelper.getAsFormat("mas.msg.0917", moRow.getString("mo_code"), columnMapHelper.getColumnValueName("mo_stat",
                            moRow.getInt("mo_stat")), mesMoLb.getString("lb_code")));
        }
        //检查重量是否存?
        //需要检查母投是否有重量对?
        DataRow heatInfo = params.getObject("heat_info", DataRow.class);
        // When the heat is product-fixed (prod_fix y), the order's product must be listed in
        // mas_heat_info_dt for this heat.
        if ("y".equals(heatInfo.getString("prod_fix"))) {
            DataRow heatInfoDtParams = new DataRowImpl();
            heatInfoDtParams.setString("org_code", params.getString("org_code"));
            heatInfoDtParams.setString("heat_code", heatInfo.getString("heat_code"));
            heatInfoDtParams.setString("prod_code", moRow.getString("prod_code"));
            DataRow heatInfoDt = checkHelper.checkData("mas_heat_info_dt", heatInfoDtParams, 0L);
            if (heatInfoDt == null) {
                //mas-炉次%s与母投料反查物料表信息中，不存在物料%s
                throw new BusinessException(
                        messageHelper.getAsFormat("mas.msg.0847", moRow.getString("prod_code"), heatInfo.getString("heat_code")));
            }
        }

        DataRow prodWightParams = new DataRowImpl();
        prodWightParams.setString("org_code", params.getString("org_code"));
        prodWightParams.setString("prod_code", moRow.getString("prod_code"));
        // Every loaded product needs a weight record; its unit_wqty drives the batch weight check
        // below.
        DataRow prodWInfo = checkHelper.checkData("mas_prod_wight", prodWightParams, 0L);
        if (prodWInfo == null) {
            ///mas-物料产品重量信息表org_code=%s中，物料%s未配置重量信息
            throw new BusinessException(
                    messageHelper.getAsFormat("mas.msg.0912", params.getString("org_code"), moRow.getString("prod_code")));
        }

        //检查当工序的下一个工序的工序类型（完工确认）
        DataRow wpRowData = masReportWorkCommonService.getLbNextWp(mesMoLb, wpRow.getString("wp_code"));
        if (wpRowData != null && wpRowData.getInt("wp_work_type") != 1) {
            //mas- 制令单%s的工序%s下的工序类型为%s，仅软态类型的工序才可进行上架登记
            throw new BusinessException(messageHelper
                    .getAsFormat("mas.msg.0738", moRow.getString("mo_code"), params.getString("wp_code"), columnMapHelper
                            .getColumnValueName("wp_work_type", wpRowData.getInt("wp_work_type"))));
        }

        //判断工位是否投料或
        if (!"y".equals(mesMoLb.getString("isrp_tpwp"))) {
            masReportWorkCommonService.getWuByWp(moRow, wpRowData, params.existsAndNotEmpty("wu_code") ?
                    params.getString("wu_code") : null);
        }


        //批量上架的时候的一些验证
        if (params.existsAndNotEmpty("lb_grp_bat_uprack") && "y".equals(params.getString("lb_grp_bat_uprack"))) {
            BigDecimal unitWqty = prodWInfo.getNumeric("unit_wqty");
            List<DataRow> lbList = this.getLbList(params);
            params.setObject("lb_list", lbList);
            // Sums the positive lb_qty of all lots in the list, the current one included, and
            // converts with this product's unit weight; e.g. lots of 10 and 5 with unit_wqty 2
            // give 30.
            BigDecimal qtys = lbList.stream().filter(x -> NumberUtils.greater(x.getNumeric("lb_qty"),BigDecimal.ZERO)).map(o -> o.getNumeric("lb_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal sumLbQty = NumberUtils.multiply(qtys, unitWqty);
            //sum(loacl already have lb)
            BigDecimal sumQty = NumberUtils.add(sumLbQty, hQty, lbWQty);
            if (NumberUtils.greater(sumQty, masHeatInfo.getNumeric("max_heat_wqty"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0913", masHeatInfo.getString("heat_code"), hQty, lbWQty,
                        sumLbQty, masHeatInfo.getNumeric("max_heat_wqty")));
            }
            //初始化数量
            this.initQty(params);
        }

        return params;
    }

    /**
     * Returns the current lot first, followed, for batch loading of a lot that has an lb_grp, by
     * the group lots from getBatLbList; reads mo_info, lb_info and wp_info, so checkLbCode must
     * have stored them.
     */
    public List<DataRow> getLbList(DataRow params) {
        List<DataRow> lbList = new ArrayList<>();
        DataRow moInfo = params.getObject("mo_info", DataRow.class);
        DataRow lbInfo = params.getObject("lb_info", DataRow.class);
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);
        lbList.add(lbInfo);
        if (params.existsAndNotEmpty("lb_grp_bat_uprack") && "y".equals(params.getString(
                "lb_grp_bat_uprack")) && lbInfo.existsAndNotEmpty("lb_grp")) {
            // getBatLbList receives the order, process and lot together with is_wp_out n and
            // is_bat_exec y.
            DataRow lbReportPrams = new DataRowImpl();
            lbReportPrams.setObject("mo_info", moInfo);
            lbReportPrams.setObject("wp_info", wpInfo);
            lbReportPrams.setObject("lb_info", lbInfo);
            lbReportPrams.setObject("is_wp_out", "n");
            lbReportPrams.setObject("is_bat_exec", "y");
            DataTable batLbList = masReportWorkCommonService.getBatLbList(lbReportPrams);
            if (batLbList != null && batLbList.isNotEmpty()) {
                //判断是否传入扫描的 lb
                if (params.existsAndNotNull("al_scan_lb")) {
                    DataTable alreadyLbTable = params.getObject("al_scan_lb", DataTable.class);
                    List<DataRowImpl> lbRows = batLbList.stream().filter(
                           e -> !alreadyLbTable.stream().map(x -> x.getString("lb_code")).collect(Collectors.toList()).contains(
                                    e.getString("lb_code"))).collect(Collectors.toList());
                    for (DataRowImpl lbRow : lbRows) {
                        lbList.add(lbRow);
                    }

                } else {
                    for (DataRowImpl lbRow : batLbList.getRows()) {
                        lbList.add(lbRow);
                    }
                }
            }
        }
        return lbList;
    }

    /**
     * 批次上架投料检查
     *
     * @param lbInfo
     * @param moInfo
     * @param wpInfo
     */
    private void checkLbRc(DataRow lbInfo, DataRow moInfo, DataRow wpInfo) {
        // bsGetMoreLpnsRcCodeForMes takes a-prefixed parameters; the order's product goes in as
        // both material and product, and the lot travels as a one-element alpns list. Nothing is
        // read back from the call here.
        DataRow lbRcParams = new DataRowImpl();
        lbRcParams.setString("aorg_code", moInfo.getString("org_code"));
        lbRcParams.setString("amtrl_code", moInfo.getString("prod_code"));
        lbRcParams.setString("aprod_code", moInfo.getString("prod_code"));
        lbRcParams.setString("acust_code", moInfo.getString("cust_code"));
        lbRcParams.setString("amo_code", moInfo.getString("mo_code"));
        lbRcParams.setString("awp_code", wpInfo.getString("wp_code"));
        List<String> lpnList = new ArrayList<>(16);
        lpnList.add(lbInfo.getString("lb_code"));
        lbRcParams.setObject("alpns", lpnList);
        bsRcService.bsGetMoreLpnsRcCodeForMes(lbRcParams);
    }

    /**
     * Same sum as getUprackTotalWeight but named h_qty, and a null sum also becomes zero, so
     * checkLbCode receives a number; the whole params row is passed as binds.
     */
    private DataRow alUprackWight(DataRow params) {
        DataRow res = new DataRowImpl();
        BigDecimal hQty = BigDecimal.ZERO;
        String qtySql = "select sum(u.total_heat_wqty) h_qty from mas_heat_uprack u where u.uprack_stat=1 and u.org_code =:org_code \n"
                + "and heat_code =:heat_code\n";
        DataRow qtyRow = masterDaoHelper.selectOne(qtySql, params);
        if (qtyRow != null && qtyRow.existsAndNotNull("h_qty")) {
            hQty = qtyRow.getNumeric("h_qty");
        }
        res.setNumeric("h_qty", hQty);
        return res;
    }

    /**
     * 查询批次信息（含工单、工序及产品重量）
     * @param params
     * @return
     */
    private DataRow getMesMoLbData(DataRow params) {
        // Binds only org_code and lb_code, so any row carrying them, a lot row included, can be
        // passed in.
        DataRow lbParams = new DataRowImpl();
        lbParams.setString("org_code", params.getString("org_code"));
        lbParams.setString("lb_code", params.getString("lb_code"));
        // Left joins keep the lot even when order, schedule, process, flags or weight
        // configuration are absent, so fields such as unit_wqty or is_over can be null; ordering
        // by created_date descending puts the newest lot row first.
        String sql = "select mml.*, bms.pl_code, pl.pl_name, mo.is_over, mo.is_cancel, mo.prod_code, mtrl.mtrl_name prod_name, mo.mo_stat, mo.cust_code, cust.cust_name, bmt.wp_code, wp"
                + ".wp_name,\n " + "mes_mo_lb_mas.heat_code,mes_mo_lb_mas.heat_lotno,mes_mo_lb_mas.wp_flow_qty "
                + ",mes_mo_lb_mas.wp_pass_qty ,mes_mo_lb_mas.lb_is_out ,mes_mo_lb_mas.scrap_type ,mes_mo_lb_mas.isrp_tpwp "
                + ",mes_mo_lb_mas.rp_code ,mes_mo_lb_mas.wp_flow_stat,mes_mo_lb_mas.lb_stat ," +
                "\n mas_prod_wight.unit_wqty\n"
                + " from mes_mo_lb mml\n " + " left join bs_mo mo on mo.org_code = mml.org_code and mo.mo_code = mml.mo_code\n "
                + " left join bs_mo_sched bms on bms.org_code = mo.org_code and bms.mo_code = mo.mo_code\n "
                + " left join bs_pl pl on bms.org_code = pl.org_code and pl.pl_code = bms.pl_code\n "
                + " left join bs_mtrl mtrl on mtrl.org_code = mo.org_code and mtrl.mtrl_code = mo.prod_code\n "
                + " left join bs_cust cust on cust.cust_code = mo.cust_code\n "
                + " left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = mml.mo_tpwp_id and bmt.mo_code = mml.mo_code\n"
                + " left join bs_wp wp on wp.org_code = bmt.org_code and bmt.wp_code = wp.wp_code\n "
                + " left join mes_mo_lb_mas on mes_mo_lb_mas.org_code=mml.org_code and mes_mo_lb_mas.mo_code =mml.mo_code and mes_mo_lb_mas.lb_code=mml.lb_code\n "
                + " left join mas_prod_wight on mo.prod_code=mas_prod_wight.prod_code and mo.org_code=mas_prod_wight.org_code\n "
                + " where mml.lb_code =:lb_code and mml.org_code =:org_code order by mml.created_date desc\n";
        DataRow mesMoLb = masterDaoHelper.selectOne(sql, lbParams);
        // Unknown lots throw the undefined message for lb_code and org_code, and a lb_qty of zero
        // throws bs.msg.2727, so callers only ever get lots with a quantity.
        if (mesMoLb == null) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(params, new String[]{ "lb_code", "org_code" }));
        }
        if (NumberUtils.equal(mesMoLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("bs.msg.2727", mesMoLb.getString("lb_code")));
        }
        // Writes lb_qty and mo_code back onto the caller's row; saveData reads mo_code from the
        // scanned row when it splits a lot.
        params.setNumeric("lb_qty", mesMoLb.getNumeric("lb_qty"));
        params.setString("mo_code", mesMoLb.getString("mo_code"));
        return mesMoLb;
    }

    /**
     * 检查批次投入数量是否大于批次数量
     */
    public DataRow checkLbQty(DataRow params) {
        // All six keys must be present before any quantity work.
        checkHelper.checkParams(params,
                new String[]{ "org_code", "lb_code", "wp_code", "heat_code", "heat_rack_code", "uprack_qty" },
                3L);
        //数字精度检?
        checkHelper.checkNumberDataRow(params, "uprack_qty", 515L);

        //1.数量校验（投入数量不能大于批次数量）
        DataRow mesMoLb = this.getMesMoLbData(params);
        BigDecimal uprackQty = params.getNumeric("uprack_qty");
        // Weight of this entry, returned to the client as uprack_wight.
        params.setNumeric("uprack_wight", NumberUtils.multiply(mesMoLb.getNumeric("unit_wqty"), uprackQty));
        BigDecimal lbQty = mesMoLb.getNumeric("lb_qty");
        // With a declared difference (is_exist_diff y and lack_qty set), the usable quantity is
        // lb_qty minus lack_qty: lb_qty 100 and lack_qty 10 allow at most 90, so 95 is refused.
        // Otherwise uprack_qty may not exceed lb_qty.
        if (params.existsAndNotEmpty("is_exist_diff") && "y".equals(params.getString("is_exist_diff")) && params.existsAndNotNull("lack_qty")) {
            BigDecimal qtys = NumberUtils.subtract(lbQty, params.getNumeric("lack_qty"));

            if (NumberUtils.less(qtys, uprackQty)) {
                //批次减去少数量（100）有效数量为1,不为上架数量（2）
                throw new BusinessException(
                        messageHelper.getAsFormat("mas.msg.0860", mesMoLb.getString("lb_code"), lbQty,
                                params.getNumeric("lack_qty"), uprackQty));
            }
        } else {
            if (NumberUtils.greater(uprackQty, lbQty)) {
                //【%s】批次数量：%s，投入数量%s大于批次数量，请重新投料
                throw new BusinessException(
                        messageHelper.getAsFormat("bs.msg.2720", mesMoLb.getString("lb_code"), lbQty, uprackQty));
            }
        }
        //need_uprack_total_weight 预计重量
        DataRow heatInfo = params.getObject("heat_info", DataRow.class);
        DataRow dataRow = this.getUprackTotalWeight(heatInfo);
        params.setNumeric("al_uprack_total_weight", dataRow.getNumeric("al_uprack_total_weight"));
        DataRow dataRowNeed = this.getNeedUprackTotalWeight(params);
        params.setNumeric("need_uprack_total_weight", dataRowNeed.getNumeric("need_uprack_total_weight"));
        //3.检查装载重量（已上架重量+需要上架重量小于等于炉次的最大重量）
        //total_uprack_qty（已装载重量） + need_uprack_qty(还需装载),判断是否超过了 max_heat_wqty
        BigDecimal preQty = NumberUtils.add(params.getNumeric("al_uprack_total_weight"),
                params.getNumeric("need_uprack_total_weight"));
        BigDecimal uprackWight = NumberUtils.multiply(mesMoLb.getNumeric("unit_wqty"), uprackQty);
        // need_uprack_total_weight sent back now includes this entry, so the client shows the
        // projected load.
        params.setNumeric("need_uprack_total_weight", NumberUtils.add(dataRowNeed.getNumeric("need_uprack_total_weight"), uprackWight));
        BigDecimal total = NumberUtils.add(preQty, uprackWight);
        BigDecimal maxHeatWqty = heatInfo.getNumeric("max_heat_wqty");
        // Equality with the maximum passes: 600 loaded, 300 scanned and 4 units at 25 give exactly
        // 1000, allowed under a maximum of 1000, while 1001 is refused.
        if (NumberUtils.less(maxHeatWqty, total)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0851", mesMoLb.getString("lb_code"), uprackWight,
                    preQty, heatInfo.getString("heat_code"), heatInfo.getNumeric("max_heat_wqty")));
        }
        //4.结转值只能投进口替换料
        if (NumberUtils.greater(lbQty, uprackQty) && "y".equals(mesMoLb.getString("isrp_tpwp"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0850", mesMoLb.getString("lb_code")));
        }
        return params;
    }

    /**
     * 初始化投入数量
     */
    private DataRow initQty(DataRow params) {
        // Refreshes the loaded weight before filling the list.
        DataRow heatInfo = params.getObject("heat_info", DataRow.class);
        DataRow dataRow = this.getUprackTotalWeight(heatInfo);
        params.setNumeric("al_uprack_total_weight", dataRow.getNumeric("al_uprack_total_weight"));
        // lb_list is the list from getLbList, stored by checkLbCode just before this call.
        List<DataRow> lbList = params.getObject("lb_list", List.class);
        for (DataRow lbRow : lbList) {
            // Each lot is proposed with its full quantity; its weight uses the lot's own product
            // unit weight, whereas the group check in checkLbCode used the current lot's product
            // for all lots.
            lbRow.setNumeric("uprack_qty", lbRow.getNumeric("lb_qty"));
            DataRow mesMoLb = this.getMesMoLbData(lbRow);
            BigDecimal wight = NumberUtils.multiply(mesMoLb.getNumeric("unit_wqty"), lbRow.getNumeric("uprack_qty"));
            lbRow.setNumeric("uprack_wight", wight);
        }
        return params;
    }


    /**
     * 校验短少量
     */
    public void checkLackQty(DataRow params) {
        checkHelper.checkParams(params,
                new String[]{ "org_code", "lb_code", "wp_code", "heat_code", "heat_rack_code", "lack_qty" },
                3L);
        //数字精度检?
        checkHelper.checkNumberDataRow(params, "lack_qty", 515L);

        //1.数量校验（短少量不能大于等于批次数量）
        DataRow mesMoLb = this.getMesMoLbData(params);
        BigDecimal lackQty = params.getNumeric("lack_qty");
        BigDecimal lbQty = mesMoLb.getNumeric("lb_qty");
        // The shortfall must be strictly below lb_qty, so at least one unit stays to load: 50
        // missing on a lot of 50 is refused, 49 passes.
        if (NumberUtils.greaterEqual(lackQty, lbQty)) {
            //短少数量%s不能大于或等于批次%s的批次数量：%s
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0859", lackQty, mesMoLb.getString("lb_code"), lbQty));
        }
    }


    /**
     * js 提前校验invokeMas 用 不直接操作 invokeMas
     *
     * @param params
     */
    public void checkLbTables(DataRow params) {
        // Without scanned rows an empty table is checked, so nothing is validated and nothing is
        // thrown.
        DataTable lbDataTable = new DataTable();
        if (params.existsAndNotEmpty("al_scan_lb")) {
            lbDataTable = params.getObject("al_scan_lb", DataTable.class);
        }
        this.checkLbTable(lbDataTable, params);
    }

    /**
     * 1、插入炉次批次表 （mas_heat_lb）
     * 2、插入炉次流水表（mas_heat_uprack）
     * 3、 如果批次领料短少则新增领料短少表（mas_mo_lb_lack）
     * 4、更新mes_mo_lb、mes_mo_lb_mas
     */
    @MasterTransactional
    public void saveData(DataRow params) {
        // No scanned rows gives an empty table: the flow row is still inserted or updated with
        // zero additions, and no lot rows are written.
        DataTable lbDataTable = new DataTable();
        if (params.existsAndNotEmpty("al_scan_lb")) {
            lbDataTable = params.getObject("al_scan_lb", DataTable.class);
        }
        DataRow codeParams = new DataRowImpl();
        codeParams.setString("org_code", params.getString("org_code"));
        codeParams.setString("dn_rule_code", "MAS_HEAT_FLOW_CODE");
        // A new flow code is drawn before knowing whether an open flow row exists; when one does,
        // its code replaces this one.
        String heatFlowCode = bsService.createCode(codeParams);
        DataTable masHeatLbDataTable = new DataTable();
        // The quantity sums only positive uprack_qty, while the weight loop multiplies every row;
        // e.g. rows of 3 units at unit_wqty 2 and 5 units at 4 give 8 units and 26 weight.
        BigDecimal currentTotalUprackQty = lbDataTable.stream().filter(
                o -> NumberUtils.greater(o.getNumeric("uprack_qty"), BigDecimal.ZERO)).map(o -> o.getNumeric("uprack_qty")).reduce(
                BigDecimal.ZERO, BigDecimal::add);
        BigDecimal currentTotalHeatWqty = BigDecimal.ZERO;
        for (DataRowImpl lbRow : lbDataTable.getRows()) {
            DataRow mesMoLb = getMesMoLbData(lbRow);
            BigDecimal heatWqty = NumberUtils.multiply(mesMoLb.getNumeric("unit_wqty"), lbRow.getNumeric("uprack_qty"));
            currentTotalHeatWqty = NumberUtils.add(currentTotalHeatWqty, heatWqty);
        }
        params.setString("heat_flow_code", heatFlowCode);
        params.setNumeric("current_total_uprack_qty", currentTotalUprackQty);
        params.setNumeric("current_total_heat_wqty", currentTotalHeatWqty);
        //炉次批次流水表
        String sql = "select * from mas_heat_uprack \n"
                + "where uprack_stat =1 and heat_code =:heat_code and wp_code =:wp_code and org_code=:org_code and heat_rack_code =:heat_rack_code\n";
        DataRow uprackParam = new DataRowImpl();
        uprackParam.setString("heat_code", params.getString("heat_code"));
        uprackParam.setString("wp_code", params.getString("wp_code"));
        uprackParam.setString("org_code", params.getString("org_code"));
        uprackParam.setString("heat_rack_code", params.getString("heat_rack_code"));
        DataRow uprackRow = masterDaoHelper.selectOne(sql, uprackParam);

        if (uprackRow != null) {
            //流水号使用原来的，然后总重量和总数量更新
            heatFlowCode = uprackRow.getString("heat_flow_code");
            params.setString("heat_flow_code", heatFlowCode);
            DataRow updateParams = new DataRowImpl();
            // New totals are the stored totals plus this save; the row's current key and values go
            // in as old_ entries next to them.
            updateParams.setObject("total_uprack_qty", NumberUtils.add(uprackRow.getNumeric("total_uprack_qty"),
                    currentTotalUprackQty));
            updateParams.setObject("total_heat_wqty", NumberUtils.add(uprackRow.getNumeric("total_heat_wqty"), currentTotalHeatWqty));
            updateParams.setObject("old_org_code", uprackRow.getObject("org_code"));
            updateParams.setObject("old_heat_flow_code", uprackRow.getString("heat_flow_code"));
            updateParams.setObject("old_total_uprack_qty", uprackRow.getNumeric("total_uprack_qty"));
            updateParams.setObject("old_total_heat_wqty", uprackRow.getNumeric("total_heat_wqty"));
            masterDaoHelper.updateTable("mas_heat_uprack", updateParams);
        } else {
            //插入mas_heat_uprack
            DataRow masHeatUprackParams = DataRowImpl.create();
            masHeatUprackParams.setObject("org_code", params.getString("org_code"));
            masHeatUprackParams.setObject("heat_flow_code", heatFlowCode);
            masHeatUprackParams.setObject("wp_code", params.getString("wp_code"));
            masHeatUprackParams.setObject("heat_code", params.getString("heat_code"));
            if (params.existsAndNotEmpty("wu_code")) {
                masHeatUprackParams.setObject("wu_code", params.getString("wu_code"));
            }
            masHeatUprackParams.setObject("heat_rack_code", params.getString("heat_rack_code"));
            masHeatUprackParams.setObject("total_uprack_qty", currentTotalUprackQty);
            masHeatUprackParams.setObject("total_heat_wqty", currentTotalHeatWqty);
            masHeatUprackParams.setObject("uprack_stat", 1);
            masHeatUprackParams.setObject("uprack_by", requestHelper.getUser().getUserCode());
            masHeatUprackParams.setObject("uprack_date", masterDaoHelper.getServerDateTime());
            masterDaoHelper.insertTable("mas_heat_uprack", masHeatUprackParams);
            // Reads the stored row back, so uprackRow is set on both branches for the shortfall
            // record's ref_code.
            uprackRow = checkHelper.checkData("mas_heat_uprack", masHeatUprackParams, 0L);
        }


        for (DataRowImpl dataRow : lbDataTable.getRows()) {
            DataRowImpl masHeatLbRow = new DataRowImpl();
            //防止被分批
            DataRow mesMoLb = this.getMesMoLbData(dataRow);
            // oldMesMoLb keeps the source lot's data; shortfall records and scrap-up jobs refer to
            // it even after a split moves mesMoLb to the new lot.
            DataRow oldMesMoLb = new DataRowImpl();
            oldMesMoLb.addAll(mesMoLb);
            String lbCode = mesMoLb.getString("lb_code");
            // The feeding process id is resolved from the source lot before any split and is
            // stored for the new lot too.
            String moTpwpId = this.getMoTpwpId(mesMoLb, params);

            BigDecimal uprackQty = dataRow.getNumeric("uprack_qty");
            BigDecimal lackQty = BigDecimal.ZERO;
            if (dataRow.existsAndNotNull("lack_qty")) {
                lackQty = dataRow.getNumeric("lack_qty");
            }
            // A shortfall lowers the lot for good: lb_qty 100 with lack_qty 10 becomes 90 in
            // mes_mo_lb, and both copies are refreshed from the database.
            if (NumberUtils.greater(lackQty, BigDecimal.ZERO)) {
                //更新短少数量
                DataRow moLbUpdateParams = new DataRowImpl();
                moLbUpdateParams.setObject("lb_qty", NumberUtils.subtract(mesMoLb.getNumeric("lb_qty"), dataRow.getNumeric("lack_qty")));
                moLbUpdateParams.setObject("old_org_code", params.getObject("org_code"));
                moLbUpdateParams.setObject("old_mo_code", mesMoLb.getString("mo_code"));
                moLbUpdateParams.setObject("old_lb_code", mesMoLb.getString("lb_code"));
                moLbUpdateParams.setObject("old_lb_qty", mesMoLb.getNumeric("lb_qty"));
                masterDaoHelper.updateTable("mes_mo_lb", moLbUpdateParams);
                mesMoLb = this.getMesMoLbData(mesMoLb);//重新获取扣减短少后的数据
                oldMesMoLb.addAll(mesMoLb);
            }
            BigDecimal lbQty = mesMoLb.getNumeric("lb_qty");
            // Loading fewer units than the lot holds leads to a split: with 90 units left and 60
            // loaded, a split of 60 is requested and the new lot returned is the one recorded as
            // loaded. Replacement-fed lots cannot be split.
            if (NumberUtils.less(uprackQty, lbQty)) {
                //mas.msg.0850 结转值只能投进口替换料!
                if ("y".equals(mesMoLb.getString("isrp_tpwp"))) {
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0850", mesMoLb.getString("lb_code")));
                }
                //拆分批次

                DataRow splitParams = new DataRowImpl();
                splitParams.setString("aorg_code", params.getString("org_code"));
                splitParams.setString("asplit_lb_code", dataRow.getString("lb_code"));
                // The split quantity is uprack_qty and mo_code comes from the scanned row, set by
                // getMesMoLbData above; the split is checked first, then saved, and returns the
                // new lot in row.rs_new_lb.
                splitParams.setObject("asplit_qty", dataRow.getNumeric("uprack_qty"));
                splitParams.setObject("amo_code", dataRow.getString("mo_code"));
                DataTable dataTable = new DataTable();
                splitParams.setObject("ds_chlid_split_bind", dataTable);
                splitParams.setInt("mes_split_type", 1);
                mesMoLbMsService.checkSplitLb(splitParams);
                mesMoLbMsService.saveSplitLb(splitParams);
                DataRow splitRow = splitParams.getObject("row", DataRow.class);
                String newLbStr = splitRow.getString("rs_new_lb");
                lbCode = newLbStr;//更换成 新批次
                DataRow param = new DataRowImpl();
                param.setString("org_code", mesMoLb.getString("org_code"));
                param.setString("lb_code", lbCode);
                mesMoLb = this.getMesMoLbData(param);//这样子就得到 split 后的数据
                // new_lb_code and mo_code on params are overwritten by each split, so after
                // several splits they name only the last one.
                params.setString("new_lb_code", mesMoLb.getString("lb_code"));
                params.setString("mo_code", mesMoLb.getString("mo_code"));
                // The source lot is re-read so shortfall and job records see its state after the
                // split.
                oldMesMoLb = this.getMesMoLbData(oldMesMoLb);//重新获取老批
            }
            //有短少或拆分时，处理工单作业
            if (NumberUtils.greater(lackQty, BigDecimal.ZERO) || NumberUtils.less(uprackQty, lbQty)) {
                // When the order uses jobs at lot level (use_job and use_job_lb both y), a
                // shortfall or split triggers a scrap-up job for the source lot, checked before it
                // is saved.
                DataRow bsMo = checkHelper.checkData("bs_mo", oldMesMoLb, 262145L);
                if ("y".equals(bsMo.getString("use_job")) && "y".equals(
                        bsMo.getString("use_job_lb"))) {
                    masMoJobCommonService.checkLbScrapUpJob(oldMesMoLb);
                    masMoJobCommonService.saveLbScrapUpJob(oldMesMoLb);
                }
            }
            //插入mas_heat_lb
            masHeatLbRow.setObject("org_code", params.getString("org_code"));
            masHeatLbRow.setObject("heat_flow_code", heatFlowCode);
            masHeatLbRow.setObject("lb_code", lbCode);
            masHeatLbRow.setObject("mo_tpwp_id", moTpwpId);
            masHeatLbRow.setObject("uprack_qty", dataRow.getNumeric("uprack_qty"));
            // lb_uprack_stat 1 makes checkLbCode refuse this lot if it is scanned again.
            masHeatLbRow.setObject("lb_uprack_stat", 1);
            BigDecimal heatWqty = NumberUtils.multiply(mesMoLb.getNumeric("unit_wqty"), dataRow.getNumeric("uprack_qty"));
            masHeatLbRow.setObject("lb_wqty", heatWqty);
            masHeatLbDataTable.add(masHeatLbRow);
            DataRow mesMoLbUpdateParams = new DataRowImpl();
            mesMoLbUpdateParams.setObject("mo_tpwp_id", moTpwpId);
            // wp_rs 99 and the feeding process id mark the lot as loaded; checkLbCode refuses lots
            // with wp_rs 0.
            mesMoLbUpdateParams.setObject("wp_rs", 99);
            mesMoLbUpdateParams.setObject("old_org_code", params.getObject("org_code"));
            mesMoLbUpdateParams.setObject("old_mo_code", mesMoLb.getString("mo_code"));
            mesMoLbUpdateParams.setObject("old_lb_code", lbCode);
            mesMoLbUpdateParams.setObject("old_mo_tpwp_id", mesMoLb.getString("mo_tpwp_id"));
            mesMoLbUpdateParams.setObject("old_wp_rs", mesMoLb.getInt("wp_rs"));
            masterDaoHelper.updateTable("mes_mo_lb", mesMoLbUpdateParams);

            DataRow moLbMasUpdateParams = new DataRowImpl();
            // wp_flow_stat and lb_stat are reset to 0 in mes_mo_lb_mas for the loaded lot.
            moLbMasUpdateParams.setObject("wp_flow_stat", 0);
            moLbMasUpdateParams.setObject("lb_stat", 0);
            moLbMasUpdateParams.setObject("old_org_code", params.getObject("org_code"));
            moLbMasUpdateParams.setObject("old_lb_code", lbCode);
            moLbMasUpdateParams.setObject("old_mo_code", mesMoLb.getString("mo_code"));
            moLbMasUpdateParams.setObject("old_wp_flow_stat", mesMoLb.getInt("wp_flow_stat"));
            moLbMasUpdateParams.setObject("old_lb_stat", mesMoLb.getInt("lb_stat"));
            masterDaoHelper.updateTable("mes_mo_lb_mas", moLbMasUpdateParams);
            // Only rows with a positive shortfall get a mas_mo_lb_lack record.
            if (dataRow.existsAndNotNull("lack_qty") && NumberUtils.greater(lackQty, BigDecimal.ZERO)) {
                this.addMasMoLbLack(params, dataRow, uprackRow, oldMesMoLb, moTpwpId);
            }
        }
        // All mas_heat_lb rows go in with one call after every lot update.
        masterDaoHelper.insertTable("mas_heat_lb", masHeatLbDataTable);
        //刷新返回给前端的重量
        DataRow dataRow = this.getUprackTotalWeight(params);
        params.setNumeric("al_uprack_total_weight", dataRow.getNumeric("al_uprack_total_weight"));
        params.setNumeric("need_uprack_total_weight", BigDecimal.ZERO);
    }

    /**
     * Writes one shortfall record under a new MAS_LB_LACK_CODE, tied to the flow row through
     * ref_code.
     */
    private void addMasMoLbLack(DataRow params, DataRow dataRow, DataRow uprackRow, DataRow oldMesMoLb, String moTpwpId) {
        DataRow lackParams = DataRowImpl.create();
        //插入mas_mo_lb_lack
        lackParams.setObject("org_code", params.getString("org_code"));
        //生成新的单据
        DataRow codeParams = new DataRowImpl();
        codeParams.setString("org_code", params.getString("org_code"));
        codeParams.setString("dn_rule_code", "MAS_LB_LACK_CODE");
        String code = bsService.createCode(codeParams);
        lackParams.setObject("lb_lack_code", code);
        // Lot, order and src_lb_qty come from oldMesMoLb, the source lot as re-read after the
        // deduction and any split, so src_lb_qty is its quantity at that point, not before the
        // shortfall.
        lackParams.setObject("lb_code", oldMesMoLb.getString("lb_code"));
        lackParams.setObject("mo_code", oldMesMoLb.getString("mo_code"));
        lackParams.setObject("wp_code", params.getString("wp_code"));//这就是上架小车的工序
        lackParams.setObject("mo_tpwp_id", moTpwpId);
        lackParams.setObject("src_lb_qty", oldMesMoLb.getNumeric("lb_qty"));
        lackParams.setObject("lack_qty", dataRow.getNumeric("lack_qty"));
        // Finds the most recent process record of this lot at a process other than the loading
        // one; its process, feeding id and creator are taken as where the shortfall arose.
        String sql = "select mes_mo_lbwp_sub.mo_tpwp_id ,mes_mo_lbwp_sub.wp_code ,mes_mo_lbwp_sub.created_by  from mes_mo_lbwp_sub\n"
                + "left join mes_mo_lb_mas on mes_mo_lbwp_sub.lb_code =mes_mo_lb_mas.lb_code \n"
                + "and mes_mo_lbwp_sub.mo_code =mes_mo_lb_mas.mo_code and mes_mo_lbwp_sub.org_code =mes_mo_lb_mas.org_code \n"
                + "where mes_mo_lbwp_sub.mo_code =:mo_code and mes_mo_lbwp_sub.lb_code =:lb_code and mes_mo_lbwp_sub.org_code =:org_code and \n"
                + "mes_mo_lbwp_sub.wp_code <>:wp_code \n"
                + "and ((mes_mo_lb_mas.rp_code is null and mes_mo_lb_mas.rp_code is null)\n"
                + "or (mes_mo_lb_mas.rp_code is not null and mes_mo_lb_mas.rp_code= mes_mo_lb_mas.rp_code))\n"
                + "order by mes_mo_lbwp_sub.created_date desc\n";
        DataRow p = new DataRowImpl();
        p.setString("org_code", oldMesMoLb.getString("org_code"));
        p.setString("mo_code", oldMesMoLb.getString("mo_code"));
        p.setString("lb_code", oldMesMoLb.getString("lb_code"));
        p.setString("wp_code", params.getString("wp_code"));
        DataRow lbwpOneRow = masterDaoHelper.selectOne(sql, p);
        // With no such record the shortfall is attributed to the loading process, its feeding id
        // and the current user.
        lackParams.setObject("lack_mo_tpwp_id", lbwpOneRow != null ? lbwpOneRow.getString("mo_tpwp_id") : moTpwpId);
        lackParams.setObject("lack_wp_code", lbwpOneRow != null ? lbwpOneRow.getString("wp_code") : params.getString("wp_code"));
        lackParams.setObject("lack_user_code",
                lbwpOneRow != null ? lbwpOneRow.getString("created_by") : requestHelper.getUser().getUserCode());
        // lack_sure_stat and lack_source are fixed at 1 for records made here.
        lackParams.setObject("lack_sure_stat", 1);
        lackParams.setObject("ref_code", uprackRow.getString("heat_flow_code"));
        lackParams.setObject("lack_source", 1);
        masterDaoHelper.insertTable("mas_mo_lb_lack", lackParams);
    }

    /**
     * 校验 lb table
     *
     * @param lbDataTable
     * @param params
     */
    public void checkLbTable(DataTable lbDataTable, DataRow params) {
        // Each scanned row is checked in turn; the first failure throws and ends the loop.
        lbDataTable.forEach(dataRow -> {
            // 模型检?
            dataRow.setString("org_code", params.getString("org_code"));
            // Heat and org are copied from params onto the row, which then gets its own dev_info,
            // weights and names from checkHeatCode; when the row has no al_scan_lb, its projected
            // weight is zero.
            dataRow.setString("heat_code", params.getString("heat_code"));
            //1.检查炉次号码
            this.checkHeatCode(dataRow);
            //2.检查批次投入数量是否大于其数量
            DataRow mesMoLb = this.getMesMoLbData(dataRow);

            BigDecimal uprackQty = dataRow.getNumeric("uprack_qty");
            BigDecimal lbQty = mesMoLb.getNumeric("lb_qty");
            // Unlike checkLbQty, any lack_qty present applies without is_exist_diff: lb_qty 100
            // with lack_qty 10 allows up to 90 units.
            if (dataRow.existsAndNotNull("lack_qty")) {
                BigDecimal qtys = NumberUtils.subtract(lbQty, dataRow.getNumeric("lack_qty"));

                if (NumberUtils.less(qtys, uprackQty)) {
                    //批次减去少数量（100）有效数量为1,不为上架数量（2）
                    throw new BusinessException(messageHelper.getAsFormat("mas.msg.0860", dataRow.getString("lb_code"), lbQty,
                            dataRow.getNumeric("lack_qty"), uprackQty));
                }
            } else {
                // The message reads lb_qty from the row, which getMesMoLbData has just written
                // there.
                if (NumberUtils.greater(uprackQty, lbQty)) {
                    //【%s】批次数量：%s，投入数量%s大于批次数量，请重新投料
                    String msg = messageHelper.getAsFormat("bs.msg.2720", dataRow.getString("lb_code"), dataRow.getNumeric(
                            "lb_qty"), dataRow.getNumeric("uprack_qty"));
                    throw new BusinessException(msg);
                }
            }
            //3.存不存在不按先进先出就要检查是否这批批次的前工序的完成数量可以投料
            if (mesMoLb.existsAndNotEmpty("isrp_tpwp") && !mesMoLb.getString("isrp_tpwp").equals("y")) {
                DataRow bsMo = checkHelper.checkData("bs_mo", mesMoLb, 1L);
                DataRow wpRowData = masReportWorkCommonService.getLbNextWp(mesMoLb, params.getString("wp_code"));
                //先进先出校验
                masReportWorkPublicFunService.checkLbFifo(bsMo, mesMoLb, wpRowData, "n", null);

            }

            // The full lot check runs on a copy with the process and work unit added, so entries
            // checkLbCode adds stay off the scanned row; without al_scan_lb on it, checkLbCode
            // sees zero scanned weight.
            DataRow lbParam = new DataRowImpl();
            lbParam.addAll(dataRow);
            lbParam.setString("wp_code", params.getString("wp_code"));
            if (params.existsAndNotEmpty("wu_code")) {
                lbParam.setString("wu_code", params.getString("wu_code"));
            }
            this.checkLbCode(lbParam);
        });
    }


    /**
     * 查询 mas_rp_lb_tpwp 中对应的投料工序
     *
     */
    private DataRow getRpLbTpwpData(DataRow mesMoLb) {
        // For replacement-fed lots: the first rp_tpwp_id by tp_seq for the lot's org, its own
        // wp_code from the lot query, and its rp_code; when none is found the undefined message is
        // thrown.
        DataRow rpLbParams = new DataRowImpl();
        String rpLbSql = "select t.rp_tpwp_id from \n" + "mas_rp_lb_tpwp t \n" + "where t.org_code =:org_code\n"
                + "and t.wp_code=:wp_code\n" + "and t.rp_code =:rp_code\n" + "order by t.tp_seq";
        rpLbParams.setString("org_code", mesMoLb.getString("org_code"));
        rpLbParams.setString("wp_code", mesMoLb.getString("wp_code"));
        rpLbParams.setString("rp_code", mesMoLb.getString("rp_code"));
        DataRow dataRow = masterDaoHelper.selectOne(rpLbSql, rpLbParams);
        if (dataRow == null || dataRow.notExistsOrIsEmpty("rp_tpwp_id")) {
            String errorMsg = checkHelper.getColumnUndefinedMsg(rpLbParams, new String[]{ "rp_tpwp_id" });
            throw new BusinessException(errorMsg);
        }
        return dataRow;
    }

    /**
     * Returns the feeding process id stored with the load: replacement-fed lots use
     * mas_rp_lb_tpwp, others the first bs_mo_tpwp row by seq for the order at the loading process.
     */
    private String getMoTpwpId(DataRow mesMoLb, DataRow params) {
        String moTpwpId = "";
        if (mesMoLb.existsAndNotEmpty("isrp_tpwp") && "y".equals(
                mesMoLb.getString("isrp_tpwp"))) {
            DataRow rpLbTpwpData = this.getRpLbTpwpData(mesMoLb);
            moTpwpId = rpLbTpwpData.getString("rp_tpwp_id");
        } else {
            //查询工单投料工序
            DataRow moTpWpParams = DataRowImpl.create();
            moTpWpParams.setString("org_code", params.getString("org_code"));
            moTpWpParams.setString("mo_code", mesMoLb.getString("mo_code"));
            moTpWpParams.setString("wp_code", params.getString("wp_code"));
            String bsTpwpSql = "select bs_mo_tpwp.mo_tpwp_id from bs_mo_tpwp \n"
                    + "where bs_mo_tpwp.org_code =:org_code and bs_mo_tpwp.mo_code =:mo_code and bs_mo_tpwp.wp_code =:wp_code\n"
                    + "order by bs_mo_tpwp.seq\n";
            DataRow dataRow = masterDaoHelper.selectOne(bsTpwpSql, moTpWpParams);
            // No feeding row for the order at this process stops the save with bs.msg.2027; the
            // message reads mo_code from params rather than from the lot.
            if (dataRow == null || dataRow.notExistsOrIsEmpty("mo_tpwp_id")) {
                ///生产工单投料工序表数据不存在，工序=%s，制令单号码=%s
                String msg = messageHelper.getAsFormat("bs.msg.2027", params.getString("wp_code"), params.getString("mo_code"));
                throw new BusinessException(msg);
            }
            moTpwpId = dataRow.getString("mo_tpwp_id");
        }
        return moTpwpId;
    }
}
