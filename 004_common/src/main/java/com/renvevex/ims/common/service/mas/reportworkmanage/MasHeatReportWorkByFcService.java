/*
 * Validates and submits work reports for batches loaded together on a heat rack flow, identified
 * by heat_flow_code. uprackCheck finds the rack record and checks its state and the heat device's
 * weight limits. It then checks each batch, decides whether the report is an in-place start
 * (lb_work_type 1) or a completion (2), and binds batches to production-job details. It leaves
 * wu_info, wc_info, dev_info and lb_list on the params map. checkBeforeSubmit merges the page's
 * edited rows into that lb_list. submit then writes start records or calls the common completion
 * routine per batch, followed by job, rack, QC and stock-in updates, with each step reading keys
 * the earlier one wrote into params.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanCheckService;
import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanCommonService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClMasCommonService;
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
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 报工管理
 */
public class MasHeatReportWorkByFcService extends BaseService {
    /**
     * Collaborators are injected by Spring; the class keeps no request state in fields, and
     * everything a request needs travels in the params DataRow.
     */
    @Autowired
    private MasReportWorkCommonService masReportWorkCommonService;
    @Autowired
    private MasLbScanCheckService masLbScanCheckService;
    @Autowired
    private MasLbScanCommonService masLbScanCommonService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsService bsService;
    @Autowired
    private QcClMasCommonService qcClMasCommonService;
    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;
    @Autowired
    private MasLbReportWorkService masLbReportWorkService;
    @Autowired
    private MasMoJobCommonService masMoJobCommonService;

    /**
     * Returns a copy of params enriched for the page. If the first batch's expected work type
     * differs from the requested lb_work_type, it returns early with lb_work_type_is_diff set to y
     * and skips all batch checks, so the page can retry in the other mode. Otherwise lb_list holds
     * each batch with lb_info, mo_info, product fields and default report quantities.
     */
    public DataRow uprackCheck(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "lb_work_type"}, 3L);
        checkHelper.checkParams(params, new String[]{"wp_code", "heat_flow_code", "lb_code", "dev_code", "wc_code"}, 1L);
        DataRow result = new DataRowImpl();
        // A scanned batch code wins over any heat_flow_code sent in: the flow is overwritten from
        // that batch's mas_heat_lb rows, which the query orders newest first by created_date.
        if (params.existsAndNotEmpty("lb_code")) {
            // checkLb rejects a shipped or already completed batch and, as a side effect, writes
            // lb_work_type into params from the batch's own state, so the requested work type can
            // change before the comparison further down.
            checkLb(params);
            String rackLbSql = "select mas_heat_lb.heat_flow_code,bs_mo_tpwp.wp_code ,bs_wp.wp_name  \n" +
                    "from mas_heat_lb\n" +
                    "left join bs_mo_tpwp on mas_heat_lb.mo_tpwp_id =bs_mo_tpwp.mo_tpwp_id\n" +
                    "left join bs_wp on bs_mo_tpwp.org_code =bs_wp.org_code and bs_mo_tpwp.wp_code =bs_wp.wp_code \n" +
                    "where mas_heat_lb.org_code=:org_code and mas_heat_lb.lb_code=:lb_code\n" +
                    "order by mas_heat_lb.created_date desc\n";
            DataRow rackLbParam = new DataRowImpl();
            rackLbParam.setString("org_code", params.getString("org_code"));
            rackLbParam.setString("lb_code", params.getString("lb_code"));
            DataRow upRackLbInfo = masterDaoHelper.selectOne(rackLbSql, rackLbParam);
            // The batch exists but has no mas_heat_lb row, so there is no rack flow to report
            // against and mas.msg.0654 is raised with the batch code.
            if (upRackLbInfo == null) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0654", new Object[]{params.getString("lb_code")}));
            }
            params.setString("heat_flow_code", upRackLbInfo.getString("heat_flow_code"));
        }
        // One of the two identifiers is needed to locate the rack record; when both are empty the
        // request ends here.
        if (params.notExistsOrIsEmpty("lb_code") && params.notExistsOrIsEmpty("heat_flow_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0655", new Object[]{}));
        }
        // wc_code and wc_name come from the rack's work unit through bs_wu_mas, not from the page;
        // the other joins only add display names.
        String uprackSql = "select mas_heat_uprack.*,bs_wp.wp_name ,mas_heat_rack.heat_rack_name,\n" +
                "bs_wu.wu_name ,bs_dev.dev_name as heat_name,bs_wu_mas.wc_code ,bs_wc.wc_name \n" +
                "from mas_heat_uprack \n" +
                "left join bs_wp on mas_heat_uprack.org_code =bs_wp.org_code and mas_heat_uprack.wp_code =bs_wp.wp_code \n" +
                "left join mas_heat_rack on mas_heat_uprack.org_code =mas_heat_rack.org_code and mas_heat_uprack.heat_rack_code =mas_heat_rack.heat_rack_code\n" +
                "left join bs_wu on mas_heat_uprack.org_code =bs_wu.org_code and mas_heat_uprack.wu_code =bs_wu.wu_code\n" +
                "left join bs_wu_mas on bs_wu.org_code =bs_wu_mas.org_code and bs_wu.wu_code =bs_wu_mas.wu_code \n" +
                "left join bs_wc on bs_wu_mas.org_code =bs_wc.org_code and bs_wu_mas.wc_code =bs_wc.wc_code\n" +
                "left join bs_dev on mas_heat_uprack.org_code =bs_dev.org_code and mas_heat_uprack.heat_code =bs_dev.dev_code\n" +
                "where mas_heat_uprack.org_code =:org_code and mas_heat_uprack.heat_flow_code =:heat_flow_code\n";
        // selectOne binds org_code and heat_flow_code straight from params, so a missing rack
        // header for that pair is the only null case.
        DataRow uprackInfo = masterDaoHelper.selectOne(uprackSql, params);
        if (uprackInfo == null) {
            throw new BusinessException(messageHelper.getAsFormat("common.undefined.with.org", new Object[]{
                            messageHelper.getColumn("heat_flow_code"), params.getString("heat_flow_code"), params.getString("org_code")}
                    )
            );
        }
        // The whole rack row stays on params for the page and is also passed to checkOtherPostInfo
        // for each batch.
        params.setObject("mas_heat_uprack_info", uprackInfo);
        // 检查上架单是否可以维护
        if (uprackInfo.getInt("uprack_stat") != 1) {
            // Only a rack with uprack_stat 1 can be reported; updateHeatUprack sets 2 after a
            // completion, after which this check refuses the same flow.
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(uprackInfo, "heat_flow_code", "uprack_stat"));
        }
        // 检查上轨道单工序与页面工序是否一致
        if (params.existsAndNotEmpty("wp_code") && !uprackInfo.getString("wp_code").equals(params.getString("wp_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0659", new Object[]{
                            params.getString("wp_code"), uprackInfo.getString("heat_flow_code"), uprackInfo.getString("wp_code")}
                    )
            );
        }
        // An empty page wp_code passes the check above and is filled from the rack here, so later
        // lookups always use the rack's process.
        params.setString("wp_code", uprackInfo.getString("wp_code"));
        // The rack's work unit, when set, replaces any wu_code from the page; it feeds the
        // progress lookup and the job-detail search below.
        if (uprackInfo.existsAndNotEmpty("wu_code")) {
            // 检查上架单工序资料是否正确
            DataRow bsWu = checkHelper.checkData("bs_wu", uprackInfo, 9L);
            params.setString("wu_code", bsWu.getString("wu_code"));
        }
        // Weight limits of the heat device named on the rack are checked before any batch is
        // looked at.
        checkWight(uprackInfo);
        // Attribute rows are selected by the rack's heat_flow_code and org_code and reach the page
        // as bs_mo_tpwp_attr, each with its pass result in tp_attr_rs.
        DataTable attrTable = getMoTpwpAttr(uprackInfo);
        params.setObject("bs_mo_tpwp_attr", attrTable);
        DataTable lbList = new DataTable();
        // A page-supplied save_lb_list replaces the database reload, so rows edited on the page
        // keep their values; a null or empty list falls through to the reload.
        if (params.existsAndNotNull("save_lb_list")) {
            lbList = params.getObject("save_lb_list", DataTable.class);
        }
        if (lbList == null || lbList.size() == 0) {
            // Reloads every batch on the flow with its order, route step and flow state; wp_tqty
            // is then filled per batch from the order progress of the current process and work
            // unit.
            String heatLbSql = "select mas_heat_lb.*,bs_mo.mo_code,bs_mo.p_qty,bs_mo_tpwp.wp_code ,bs_wp.wp_name ,\n" +
                    "mes_mo_lb_mas.heat_code ,mes_mo_lb_mas.heat_lotno ,mes_mo_lb_mas.wp_pass_qty ,mes_mo_lb_mas.lb_is_out ,\n" +
                    "mes_mo_lb_mas.scrap_type ,mes_mo_lb_mas.isrp_tpwp ,mes_mo_lb_mas.rp_code ,mes_mo_lb_mas.wp_flow_stat ,mes_mo_lb_mas.wp_flow_qty ,mes_mo_lb_mas.lb_stat \n" +
                    "from mas_heat_lb\n" +
                    "left join mes_mo_lb on mas_heat_lb.org_code =mes_mo_lb.org_code and mas_heat_lb.lb_code =mes_mo_lb.lb_code\n" +
                    "left join mes_mo_lb_mas on mas_heat_lb.org_code =mes_mo_lb_mas.org_code and mas_heat_lb.lb_code =mes_mo_lb_mas.lb_code\n" +
                    "left join bs_mo on mes_mo_lb.org_code =bs_mo.org_code and mes_mo_lb.mo_code =bs_mo.mo_code\n" +
                    "left join bs_mo_tpwp on mas_heat_lb.mo_tpwp_id =bs_mo_tpwp.mo_tpwp_id\n" +
                    "left join bs_wp on bs_mo_tpwp.org_code =bs_wp.org_code and bs_mo_tpwp.wp_code =bs_wp.wp_code \n" +
                    "where mas_heat_lb.org_code=:org_code and mas_heat_lb.heat_flow_code=:heat_flow_code\n";
            DataTable heatLbTable = masterDaoHelper.select(heatLbSql, params);
            if (heatLbTable != null && heatLbTable.size() > 0) {
                lbList = new DataTable();
                for (int i = 0; i < heatLbTable.size(); i++) {
                    DataRow heatLb = heatLbTable.get(i);
                    // 当前工序，当前工作日程，当前时段进度
                    DataRow moWpProgP = new DataRowImpl();
                    moWpProgP.setString("org_code", heatLb.getString("org_code"));
                    moWpProgP.setString("mo_code", heatLb.getString("mo_code"));
                    // wp_code and wu_code come from params, already aligned with the rack above,
                    // not from the batch row.
                    moWpProgP.setString("wp_code", params.getString("wp_code"));
                    moWpProgP.setString("wu_code", params.getString("wu_code"));
                    DataRow bsMoProgWp = masLbScanCommonService.getBsMoProgWp(moWpProgP);
                    heatLb.setNumeric("wp_tqty", bsMoProgWp.getNumeric("wp_tqty"));
                    lbList.add((DataRowImpl) heatLb);
                }
            }
        }
        // Only the first batch decides the expected work type; the other batches are not compared.
        if (lbList.size() > 0) {
            int willLbWorkType = masReportWorkCommonService.getWillLbWorkType(lbList.get(0));
            // 检查批量的批次数据的工序流转状态是否和当前维护的工序工作类型一致
            if (params.getInt("lb_work_type") != willLbWorkType) {
                // setLbWorkType receives params and the first batch, and the result is returned at
                // once, so no job-detail binding and no post checks happen on this path.
                masReportWorkCommonService.setLbWorkType(params, lbList.get(0));
                params.setString("lb_work_type_is_diff", "y");
                result.addAll(params);
                return result;
            }
        }
        params.setString("all_mo_use_job", "y");
        // Each row is first stamped with the requested work type, then checkLb reloads the batch
        // and overwrites that lb_work_type on the row from the batch's own state. lb_info, lb_qty
        // and mo_info are attached for the loops below and for submit.
        for (int i = 0; i < lbList.size(); i++) {
            DataRow heatLbRow = lbList.get(i);
            heatLbRow.setInt("lb_work_type", params.getInt("lb_work_type"));
            DataRow lbInfo = checkLb(heatLbRow);
            heatLbRow.setObject("lb_info", lbInfo);
            heatLbRow.setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
            // 小单数据
            checkHelper.checkData("bs_mo", lbInfo, 14337L);
            // 小单主档数据
            DataRow moInfo = checkHelper.checkData("bs_mo", lbInfo, BsCheckType.BsMo.GET_MO_MAS_DATA);
            heatLbRow.setObject("mo_info", moInfo);

            // In completion mode the row takes its job detail, work unit, device, work center and
            // team from this batch's mes_mo_lbwp_sub row on the same flow.
            if (params.getInt("lb_work_type") == 2) {//批次工序完工报工 获取当前批次挂单类型 mes_mo_lbwp_sub
                String lbwpSubSql = "select mes_mo_lbwp_sub.* from mes_mo_lbwp_sub\n" +
                        "where mes_mo_lbwp_sub.org_code =:org_code\n" +
                        "and mes_mo_lbwp_sub.heat_flow_code =:heat_flow_code\n" +
                        "and mes_mo_lbwp_sub.lb_code =:lb_code\n";
                DataRow lbwpSubParam = new DataRowImpl();
                lbwpSubParam.setString("org_code", lbInfo.getString("org_code"));
                lbwpSubParam.setString("lb_code", lbInfo.getString("lb_code"));
                lbwpSubParam.setString("heat_flow_code", params.getString("heat_flow_code"));
                DataRow subInfo = masterDaoHelper.selectOne(lbwpSubSql, lbwpSubParam);
                if (subInfo != null) {
                    // Only these five columns are copied from the sub row. A present
                    // mo_job_dt_code here later sends the whole list to the regroup-by-detail
                    // branch.
                    heatLbRow.addAll(subInfo, new String[]{"mo_job_dt_code", "wu_code", "dev_code", "wc_code", "team_code"});
                }
            }
            // Rework batches skip the post checks and never set context on params. For every other
            // batch, each call overwrites wu_info, wc_info and dev_info, leaving the last batch's
            // values for searchJobDt and submit.
            if (!"y".equals(lbInfo.getString("isrp_tpwp"))) {
                checkOtherPostInfo(params, lbInfo, moInfo, heatLbRow, uprackInfo);
            }
        }

        // A single batch with a job detail sends the whole list to the regroup branch; details are
        // searched only when no batch has one.
        Boolean allMoJobDtCodeIsNull = true;
        for (DataRowImpl lbRow : lbList.getRows()) {
            if (lbRow.existsAndNotEmpty("mo_job_dt_code")) {
                allMoJobDtCodeIsNull = false;
            }
        }
        DataTable lbListR = new DataTable();

        // 判断是否需要排工单备工
        if (allMoJobDtCodeIsNull) {
            // Grouping by mo_code and isrp_tpwp keeps normal and rework batches of one order
            // apart, because searchJobDt picks job type 1 or 3 from the group's first batch. Each
            // group is sorted by lb_qty ascending, so smaller batches claim detail capacity first.
            Map<String, List<DataRowImpl>> lbGrpList = lbList.stream().collect(Collectors.groupingBy(o -> o.getString("mo_code") + "-" + o.getString("isrp_tpwp")));
            for (Map.Entry<String, List<DataRowImpl>> entry : lbGrpList.entrySet()) {
                String key = entry.getKey();
                List<DataRowImpl> grpList = entry.getValue();
                grpList = grpList.stream().sorted(Comparator.comparing(item -> item.getNumeric("lb_qty"))).collect(Collectors.toList());
                // searchJobDt writes mo_job_dt_code onto the same row objects held in grpList, so
                // the copies made next already carry it.
                searchJobDt(params, grpList);
                for (DataRowImpl dataRow : grpList) {
                    // lbListR is built from new row objects filled from the group rows, in the
                    // map's iteration order rather than rack order.
                    DataRowImpl t = new DataRowImpl();
                    t.addAll(dataRow);
                    lbListR.add(t);
                }
            }
        } else {
            // 重新按照 生产指令完工报工明细 分组
            Map<String, List<DataRowImpl>> lbGrpList = lbList.stream().collect(Collectors.groupingBy(o -> o.getString("mo_job_dt_code")));
            for (Map.Entry<String, List<DataRowImpl>> entry : lbGrpList.entrySet()) {
                String key = entry.getKey();
                List<DataRowImpl> grpList = entry.getValue();
                String jobDtSql = "select * from mas_mo_job_dt where org_code=:org_code and mo_job_dt_code=:mo_job_dt_code ";
                DataRow jobDtParams = new DataRowImpl();
                // All rows of a group share one detail code; org_code is taken from the first of
                // them.
                jobDtParams.setString("org_code", grpList.get(0).getString("org_code"));
                jobDtParams.setString("mo_job_dt_code", key);
                // jobDtRow is read once per group and not changed in the loop, so every batch of
                // the group is tested against the same canJobQty.
                DataRow jobDtRow = masterDaoHelper.selectOne(jobDtSql, jobDtParams);
                // 检查生产指令主档是否存在
                DataRow masMoJobRow = checkHelper.checkData("mas_mo_job", jobDtRow, 1L);
                // nowQty is the positive lb_qty sum of the group's batches not yet started in place,
                // not the current row's. For example, batches 30, 20 and 0 give 50, and with
                // uncmp_qty 100 and now_job_qty 60 the free 40 is too small.
                BigDecimal nowQty = grpList.stream().filter(x -> NumberUtils.greater(x.getNumeric("lb_qty"), BigDecimal.ZERO)).filter(x -> !isStartedInPlace(x.getObject("lb_info", DataRow.class))).map(o -> o.getNumeric("lb_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
                for (DataRowImpl groupRow : grpList) {
                    BigDecimal canJobQty = BigDecimal.ZERO;
                    DataRow lbInfo = groupRow.getObject("lb_info", DataRow.class);
                    // Batches started in place are passed through unchanged; they were already
                    // left out of nowQty and need no capacity test.
                    if (isStartedInPlace(lbInfo)) {
                        DataRowImpl t = new DataRowImpl();
                        t.addAll(groupRow);
                        lbListR.add(t);
                        continue;
                    }
                    // For example uncmp_qty 200 and now_job_qty 150 give 50, so a group total of
                    // 50 passes and 51 raises mas.msg.0961.
                    canJobQty = NumberUtils.subtract(jobDtRow.getNumeric("uncmp_qty"), jobDtRow.getNumeric("now_job_qty"));
                    // 批次数量超过指令明细可领取数量时不允许报工
                    if (NumberUtils.greater(nowQty, canJobQty)) {
                        throw new BusinessException(messageHelper.getAsFormat("mas.msg.0961", new Object[]{uprackInfo.getString("heat_flow_code"), masMoJobRow.getString("mo_code"), nowQty, jobDtRow.getString("mo_job_dt_code"), canJobQty}));
                    }
                    DataRowImpl t = new DataRowImpl();
                    t.addAll(groupRow);
                    lbListR.add(t);
                }
                // 只允许状态为2、3的指令明细生产报工
                checkHelper.checkStat(jobDtRow, "mo_job_dt_code", "job_dt_stat", new int[]{2, 3});
            }
        }
        // lb_list now holds the regrouped rows; checkBeforeSubmit and submit work from this key.
        params.setObject("lb_list", lbListR);
        // Fills product fields and proposes default report quantities: a batch of 40 starts as
        // lbwp_pass_qty 40 with lbwp_iw_qty, lbwp_pw_qty and lbwp_bad_qty at 0.
        for (int i = 0; i < lbListR.size(); i++) {
            // 小单数据
            DataRow moInfo = lbListR.get(i).getObject("mo_info", DataRow.class);
            lbListR.get(i).setString("mo_code", moInfo.getString("mo_code"));
            DataRow prodInfo = checkHelper.checkData("vi_bs_prod", moInfo, 9L);
            lbListR.get(i).setString("prod_code", prodInfo.getString("prod_code"));
            lbListR.get(i).setString("prod_name", prodInfo.getString("prod_name"));
            lbListR.get(i).setString("prod_desc", prodInfo.getString("prod_desc"));
            DataRow lbInfo = lbListR.get(i).getObject("lb_info", DataRow.class);
            // lb_qty is refreshed from lb_info, the checkLb result, rather than kept from the rack
            // row.
            lbListR.get(i).setNumeric("lb_qty", lbInfo.getNumeric("lb_qty"));
            lbListR.get(i).setNumeric("lbwp_pass_qty", lbInfo.getNumeric("lb_qty"));
            lbListR.get(i).setNumeric("lbwp_iw_qty", BigDecimal.ZERO);
            lbListR.get(i).setNumeric("lbwp_pw_qty", BigDecimal.ZERO);
            lbListR.get(i).setNumeric("lbwp_bad_qty", BigDecimal.ZERO);
        }
        result.addAll(params);
        return result;
    }

    /**
     * A batch whose last_lb_work_type is 1 was started in place, so its quantity is already in the
     * job detail's now_job_qty.
     */
    private static boolean isStartedInPlace(DataRow lbInfo) {
        // An absent last_lb_work_type means checkLb found no start record with lb_work_type 1 for
        // the batch's current lbwp_id.
        return lbInfo.existsAndNotNull("last_lb_work_type") && lbInfo.getInt("last_lb_work_type") == 1;
    }

    /**
     * Copies the one shared mes_mo_lb_tp_attr_list onto every batch of lb_list and runs the
     * per-batch report check on each. Nothing happens when lb_list is absent or null.
     */
    public void checkLbTpAttr(DataRow params) {
        if (params.existsAndNotNull("lb_list")) {
            DataTable dataTable = params.getObject("lb_list", DataTable.class);
            for (DataRowImpl row : dataTable.getRows()) {
                row.setObject("mes_mo_lb_tp_attr_list", params.getObject("mes_mo_lb_tp_attr_list"));
                masLbReportWorkService.reportWorkCheck(row);
            }
        }
    }

    /**
     * Checks and then saves the send-for-inspection request inside one master transaction, then
     * returns the refreshed pending list. Request keys carry an a prefix (aorg_code, awp_code) and
     * are mapped to org_code and wp_code for the list query.
     */
    @MasterTransactional
    public DataRow lbSendCheck(DataRow params) {
        checkHelper.checkParams(params, new String[]{"aorg_code", "awp_code", "amo_lb_list"}, 3L);
        DataRow res = new DataRowImpl();
        masReportWorkPublicFunService.checkLbSendCheck(params);
        masReportWorkPublicFunService.saveLbSendCheck(params);
        DataRow p = new DataRowImpl();
        p.setString("org_code", params.getString("aorg_code"));
        p.setString("wp_code", params.getString("awp_code"));
        DataTable sendCheckLbList = getSendCheckLbDetail(p);
        res.setObject("send_check_lb_list", sendCheckLbList);
        return res;
    }

    /**
     * Lists mes_mo_lbwp_sub rows with check_stat 4 for one organisation and process, with the
     * process name joined in; only org_code and wp_code are read from the argument.
     */
    public DataTable getSendCheckLbDetail(DataRow lbReportPrams) {
        String sql = "select s.lbwp_sub_id ,s.lbwp_id ,s.lb_code ,s.lbwp_pass_qty ,s.mo_code ,s.wp_code ,wp.wp_name,s.heat_code,s.heat_lotno,s.created_date \n" +
                "from mes_mo_lbwp_sub s\n" +
                "left join bs_wp wp on s.org_code =wp.org_code and s.wp_code =wp.wp_code \n" +
                "where s.check_stat =4 and s.org_code =:org_code \n" +
                "and s.wp_code=:wp_code\n";
        DataRow params = new DataRowImpl();
        params.setString("org_code", lbReportPrams.getString("org_code"));
        params.setString("wp_code", lbReportPrams.getString("wp_code"));
        DataTable dataTable = masterDaoHelper.select(sql, params);
        return dataTable;
    }

    /**
     * Loads the distinct route attributes of every batch on the rack flow whose attr_src is 0 or
     * null, and grades each one in tp_attr_rs. The grade is 1 when it passes, 0 when a type 1
     * value falls outside its standard, and 99 when a needed value is missing.
     */
    private DataTable getMoTpwpAttr(DataRow dataRow) {
        String sql = "select distinct t.*,bw.wp_name  from  mas_heat_lb hl\n" +
                "inner join bs_mo_tpwp_attr t on t.mo_tpwp_id =hl.mo_tpwp_id\n" +
                "left join bs_wp bw on t.org_code =bw.org_code and t.wp_code =bw.wp_code\n" +
                "where hl.heat_flow_code =:heat_flow_code and hl.org_code =:org_code and (t.attr_src=0 or t.attr_src is null)\n";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        for (DataRowImpl row : dataTable.getRows()) {
            // The value under test is seeded from the defaut_value column of the attribute row.
            row.setString("tp_attr_value", row.getString("defaut_value"));
            // 计算属性并赋值
            if (row.getInt("tp_attr_type") == 1) {
                // 判断属性是否符合标准
                if (row.notExistsOrIsEmpty("tp_attr_value")) {
                    row.setInt("tp_attr_rs", 99);
                } else {
                    DataRowImpl comParam = new DataRowImpl();
                    comParam.setString("astdvalue", row.getString("tp_attr_std"));
                    // A type 1 value must parse as a number, because new BigDecimal throws
                    // NumberFormatException on other text. For example 12.5 is checked against
                    // tp_attr_std by valueWithInStdRange; iscomppass y gives 1, anything else 0.
                    comParam.setNumeric("acompvalue", new BigDecimal(row.getString("tp_attr_value")));
                    DataRow result = bsService.valueWithInStdRange(comParam);
                    if ("y".equals(result.getString("iscomppass"))) {
                        row.setInt("tp_attr_rs", 1);
                    } else {
                        row.setInt("tp_attr_rs", 0);
                    }
                }
            } else if (row.getInt("tp_attr_type") == 2) {
                // A type 2 value fails only when it is both required and empty; an optional empty
                // value passes.
                if ("y".equals(row.getString("tp_attr_required")) && row.notExistsOrIsEmpty("tp_attr_value")) {
                    row.setInt("tp_attr_rs", 99);
                } else {
                    row.setInt("tp_attr_rs", 1);
                }
            } else {
                // 其他属性类型直接默认是符合情况
                row.setInt("tp_attr_rs", 1);
            }
        }
        return dataTable;
    }

    /**
     * Gathers work-unit, work-center, device and, in one branch, team context for one batch. It
     * writes this context into a local report map and into params, then hands the post checks to
     * the common checkOtherPostInfo with report_work_type 5. With masp0018 1 and an in-place
     * request, or any other masp0018 value, context comes from the rack. With masp0018 1 and a
     * completion request, it comes from the batch's newest mes_mo_lbwp_sub row.
     */
    private void checkOtherPostInfo(DataRow params, DataRow lbInfo, DataRow moInfo, DataRow heatLbRow, DataRow uprackInfo) {
        DataRow lbReportPrams = new DataRowImpl();
        lbReportPrams.setString("skip_fifo", "y");
        int masp0018 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "masp0018", true);
        // 批次排程参数为1时，按批次工作类型区分原地报工与完工报工
        String sql = "select bs_mo_tpwp.*,bs_mo_tpwp_mas.wc_code ,bs_mo_tpwp_mas.team_code,bs_wp_mas.wp_kind,bs_wp_mas.wp_dt_type\n" +
                "from bs_mo_tpwp \n" +
                "left join bs_mo_tpwp_mas on bs_mo_tpwp.mo_tpwp_id =bs_mo_tpwp_mas.mo_tpwp_id \n" +
                "left join bs_wp_mas on bs_mo_tpwp.org_code =bs_wp_mas.org_code and bs_mo_tpwp.wp_code =bs_wp_mas.wp_code \n" +
                "where bs_mo_tpwp.mo_tpwp_id =:mo_tpwp_id\n";
        // The route step is found by the batch's mo_tpwp_id and carries wc_code, team_code,
        // wp_kind and wp_dt_type for the common check.
        DataRow moTpwpRow = masterDaoHelper.selectOne(sql, lbInfo);
        if (1 == masp0018) {
            // 批次报工为原地报工时需要获取工序，机台，生产线，生产班组信息
            if (params.getInt("lb_work_type") == 1) {
                // 当前工序，当前工作日程，当前时段进度
                DataRow wpProg = masLbScanCheckService.getWpProg(moInfo, moTpwpRow, params.getString("wu_code"));
                lbReportPrams.setObject("wp_prog_info", wpProg);
                lbReportPrams.setObject("wc_code", params.getString("wc_code"));
                lbReportPrams.setObject("wu_code", params.getString("wu_code"));
                lbReportPrams.setObject("dev_code", params.getString("dev_code"));
                lbReportPrams.setObject("lb_work_type", 1);
                lbReportPrams.setObject("mo_info", moInfo);
                lbReportPrams.setObject("wp_info", moTpwpRow);
                // 上架单有工序时直接从上架单获取工序信息
                if (uprackInfo.existsAndNotEmpty("wu_code")) {
                    DataRow wuInfo = checkHelper.checkData("bs_wu", uprackInfo, 0);
                    lbReportPrams.setObject("wu_info", wuInfo);
                    params.setObject("wu_info", wuInfo);
                    DataRow wuMasInfo = checkHelper.checkData("bs_wu_mas", wuInfo, 0);
                    // wc_info is set only when the work unit's master row names a work center.
                    if (wuMasInfo.existsAndNotEmpty("wc_code")) {
                        DataRow bsWc = checkHelper.checkData("bs_wc", wuMasInfo, 0);
                        lbReportPrams.setObject("wc_info", bsWc);
                        params.setObject("wc_info", bsWc);
                    }
                } else {
                    // Explicit nulls clear any wu_info or wc_info that an earlier batch of the
                    // same request left on params.
                    lbReportPrams.setObject("wu_info", null);
                    params.setObject("wu_info", null);
                    lbReportPrams.setObject("wc_info", null);
                    params.setObject("wc_info", null);
                }
                // 上架单有炉台（机台）时直接从上架单获取炉台（机台）信息
                if (uprackInfo.existsAndNotEmpty("heat_code")) {
                    // The rack's heat_code is looked up in vi_bs_heat_code and stored as dev_info,
                    // so device and heat device are the same record here.
                    DataRow heatCodeInfo = checkHelper.checkData("vi_bs_heat_code", uprackInfo, 0);
                    lbReportPrams.setObject("dev_info", heatCodeInfo);
                    params.setObject("dev_info", heatCodeInfo);
                } else {
                    lbReportPrams.setObject("dev_info", null);
                    params.setObject("dev_info", null);
                }
            } else {
                // 当前工序，当前工作日程，当前时段进度
                DataRow wpProg = masLbScanCheckService.getWpProg(moInfo, moTpwpRow, params.getString("wu_code"));
                lbReportPrams.setObject("wp_prog_info", wpProg);
                lbReportPrams.setObject("lb_work_type", 2);
                lbReportPrams.setObject("mo_info", moInfo);
                lbReportPrams.setObject("wp_info", moTpwpRow);
                // The query takes the batch's sub rows across all flows, ordered newest first; a
                // batch with no sub row is rejected with an undefined-data message naming lb_code
                // and org_code.
                String lbwpSubSql = "select org_code,wc_code,team_code,wu_code,dev_code from mes_mo_lbwp_sub \n" +
                        "where mes_mo_lbwp_sub.org_code =:org_code and mes_mo_lbwp_sub.lb_code =:lb_code\n" +
                        "order by created_date desc\n";
                DataRow moLbwpSubPamras = new DataRowImpl();
                moLbwpSubPamras.setString("org_code", lbInfo.getString("org_code"));
                moLbwpSubPamras.setString("lb_code", lbInfo.getString("lb_code"));
                DataRow moLbwpSubRow = masterDaoHelper.selectOne(lbwpSubSql, moLbwpSubPamras);
                if (moLbwpSubRow == null) {
                    throw new BusinessException(checkHelper.getColumnUndefinedMsg(moLbwpSubPamras, new String[]{"lb_code", "org_code"}));
                }
                // Each of the four codes is validated only when present; an absent code leaves the
                // matching params key as it was.
                if (moLbwpSubRow.existsAndNotEmpty("wc_code")) {
                    DataRow wcParam = new DataRowImpl();
                    wcParam.setString("org_code", moLbwpSubRow.getString("org_code"));
                    wcParam.setString("wc_code", moLbwpSubRow.getString("wc_code"));
                    DataRow wcRow = checkHelper.checkData("bs_wc", wcParam, 9L);
                    lbReportPrams.setObject("wc_info", wcRow);
                    params.setObject("wc_info", wcRow);
                }
                if (moLbwpSubRow.existsAndNotEmpty("team_code")) {
                    DataRow teamParam = new DataRowImpl();
                    teamParam.setString("org_code", moLbwpSubRow.getString("org_code"));
                    teamParam.setString("team_code", moLbwpSubRow.getString("team_code"));
                    DataRow teamRow = checkHelper.checkData("bs_team", teamParam, 9L);
                    lbReportPrams.setObject("team_info", teamRow);
                    params.setObject("team_info", teamRow);
                }
                if (moLbwpSubRow.existsAndNotEmpty("wu_code")) {
                    DataRow wuParam = new DataRowImpl();
                    wuParam.setString("org_code", moLbwpSubRow.getString("org_code"));
                    wuParam.setString("wu_code", moLbwpSubRow.getString("wu_code"));
                    DataRow wuRow = checkHelper.checkData("bs_wu", wuParam, 9L);
                    lbReportPrams.setObject("wu_info", wuRow);
                    params.setObject("wu_info", wuRow);
                }
                if (moLbwpSubRow.existsAndNotEmpty("dev_code")) {
                    // The sub row's dev_code is looked up as heat_code in vi_bs_heat_code,
                    // matching addMesMoLbwp, which stores dev_code as heat_code.
                    DataRow devParam = new DataRowImpl();
                    devParam.setString("org_code", moLbwpSubRow.getString("org_code"));
                    devParam.setString("heat_code", moLbwpSubRow.getString("dev_code"));
                    DataRow devRow = checkHelper.checkData("vi_bs_heat_code", devParam, 9L);
                    lbReportPrams.setObject("dev_info", devRow);
                    params.setObject("dev_info", devRow);
                }
            }
        } else {
            // 当前工序，当前工作日程，当前时段进度
            DataRow wpProg = masLbScanCheckService.getWpProg(moInfo, moTpwpRow, params.getString("wu_code"));
            // With masp0018 other than 1 the report is always checked as in-place (lb_work_type
            // 1), whatever the request, with context taken from the rack as in the first branch.
            lbReportPrams.setObject("wp_prog_info", wpProg);
            lbReportPrams.setObject("wc_code", params.getString("wc_code"));
            lbReportPrams.setObject("wu_code", params.getString("wu_code"));
            lbReportPrams.setObject("dev_code", params.getString("dev_code"));
            lbReportPrams.setObject("lb_work_type", 1);
            lbReportPrams.setObject("mo_info", moInfo);
            lbReportPrams.setObject("wp_info", moTpwpRow);
            DataRow wuInfo = null;
            if (uprackInfo.existsAndNotEmpty("wu_code")) {
                wuInfo = checkHelper.checkData("bs_wu", uprackInfo, 0);
                lbReportPrams.setObject("wu_info", wuInfo);
                params.setObject("wu_info", wuInfo);
                DataRow wuMasInfo = checkHelper.checkData("bs_wu_mas", wuInfo, 0);
                if (wuMasInfo.existsAndNotEmpty("wc_code")) {
                    DataRow bsWc = checkHelper.checkData("bs_wc", wuMasInfo, 0);
                    lbReportPrams.setObject("wc_info", bsWc);
                    params.setObject("wc_info", bsWc);
                }
            } else {
                lbReportPrams.setObject("wu_info", null);
                params.setObject("wu_info", null);
                lbReportPrams.setObject("wc_info", null);
                params.setObject("wc_info", null);
            }
            if (uprackInfo.existsAndNotEmpty("heat_code")) {
                DataRow heatCodeInfo = checkHelper.checkData("vi_bs_heat_code", uprackInfo, 0);
                lbReportPrams.setObject("dev_info", heatCodeInfo);
                params.setObject("dev_info", heatCodeInfo);
            } else {
                lbReportPrams.setObject("dev_info", null);
                params.setObject("dev_info", null);
            }

        }
        // report_work_type 5 is also what submit passes to lbCommonSubmit, so the check and the
        // submit run the common code under the same type.
        lbReportPrams.setString("skip_fifo", "y");
        lbReportPrams.setInt("report_work_type", 5);
        masReportWorkCommonService.checkOtherPostInfo(moInfo, lbInfo, moTpwpRow, lbReportPrams);

    }

    /**
     * Sums total_heat_wqty over every rack with uprack_stat 1 on the same heat device, including
     * the one being reported, and requires the total to lie within the limits in mas_heat_info.
     * With max_heat_wqty 500, racks of 300 and 250 give 550 and fail. With min_heat_wqty 100 a
     * total of 80 fails, while a minimum of 0 or less turns the lower check off.
     */
    private void checkWight(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "heat_code"}, 3L);
        DataRow masHeatInfo = checkHelper.checkData("mas_heat_info", params, 0L);
        if (masHeatInfo == null) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0838", new Object[]{params.getString("heat_code"), params.getString("org_code")}));
        }
        BigDecimal hQty = BigDecimal.ZERO;
        String qtySql = "select sum(u.total_heat_wqty) h_qty from mas_heat_uprack u where u.uprack_stat=1 and u.org_code =:org_code \n" +
                "and heat_code =:heat_code\n";
        DataRow qtyRow = masterDaoHelper.selectOne(qtySql, params);
        // When no rack matches, the sum is null and is treated as zero.
        if (qtyRow != null && qtyRow.existsAndNotNull("h_qty")) {
            hQty = qtyRow.getNumeric("h_qty");
        }
        if (NumberUtils.greater(hQty, masHeatInfo.getNumeric("max_heat_wqty"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0856", new Object[]{masHeatInfo.getString("heat_code"), hQty, masHeatInfo.getNumeric("max_heat_wqty")}));
        }
        if (NumberUtils.greater(masHeatInfo.getNumeric("min_heat_wqty"), BigDecimal.ZERO) && NumberUtils.less(hQty, masHeatInfo.getNumeric("min_heat_wqty"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0857", new Object[]{masHeatInfo.getString("heat_code"), hQty, masHeatInfo.getNumeric("min_heat_wqty")}));
        }
    }

    /**
     * Merges each page row from save_lb_list into the lb_list row with the same lb_code, first
     * match only. It then re-validates every batch against the rack flow and reloads its order and
     * batch data, and the merged list is stored back as lb_list for submit.
     */
    public void checkBeforeSubmit(DataRow params) {
        DataTable lbList = params.getObject("save_lb_list", DataTable.class);
        DataTable lbListBack = params.getObject("lb_list", DataTable.class);
        for (int i = 0; i < lbListBack.size(); i++) {
            for (int j = 0; j < lbList.size(); j++) {
                DataRow lbRow = lbList.get(j);
                if (lbRow.getString("lb_code").equals(lbListBack.get(i).getString("lb_code"))) {
                    lbListBack.get(i).addAll(lbRow);
                    break;
                }
            }
        }
        // A batch must still have a mas_heat_lb row on this flow; one taken off the rack since
        // uprackCheck stops the submit with mas.msg.0658.
        for (int i = 0; i < lbListBack.size(); i++) {
            DataRow lbInfo = lbListBack.get(i);
            // 上轨道明细中的批次信息
            DataRow heatLbParam = new DataRowImpl();
            heatLbParam.setString("org_code", lbInfo.getString("org_code"));
            heatLbParam.setString("lb_code", lbInfo.getString("lb_code"));
            heatLbParam.setString("heat_flow_code", params.getString("heat_flow_code"));
            DataRow heatLbInfo = checkHelper.checkData("mas_heat_lb", heatLbParam, 0);
            if (heatLbInfo == null) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0658", new Object[]{lbInfo.getString("lb_code"), params.getString("heat_flow_code")}));
            }
            // 小单数据
            DataRow moInfo = checkHelper.checkData("bs_mo", lbInfo, BsCheckType.BsMo.GET_MO_MAS_DATA);// 小工单数据，目前不控制状态
            lbInfo.setObject("mo_info", moInfo);
            // 批次信息
            DataRow lbRow = checkHelper.checkData("mes_mo_lb", lbInfo, 262145L);
            lbInfo.addAll(lbRow);
        }
        params.setObject("lb_list", lbListBack);
    }

    /**
     * Runs the whole report inside one master transaction. lb_work_type 1 writes start records per
     * batch. lb_work_type 2 completes each batch through lbCommonSubmit, then updates job, rack,
     * QC and stock-in data. The returned params carry mo_lbwp_list and print_list collected from
     * all batches.
     */
    @MasterTransactional
    public DataRow submit(DataRow params) {
        // lb_list comes from checkBeforeSubmit; ng_item_list and mes_mo_lb_tp_attr_list come from
        // the page and are shared by all batches.
        DataTable lbList = params.getObject("lb_list", DataTable.class);
        DataTable ngItemList = params.getObject("ng_item_list", DataTable.class);
        DataTable tpAttrList = params.getObject("mes_mo_lb_tp_attr_list", DataTable.class);
        List<DataRowImpl> moLbWpInfos = new ArrayList<>();
        List<DataRowImpl> printLists = new ArrayList<>();
        // The phase parameter is read for the first batch's order only, and the lot number
        // produced here is then shared by every batch of the submit.
        if (params.getInt("lb_work_type") == 2) {
            // 炉批号为自动编码时按炉台（机台）生成炉批号
            DataRow lbInfoFirst = lbList.get(0);
            DataRow moInfoFirst = lbInfoFirst.getObject("mo_info", DataRow.class);
            if (params.existsAndNotEmpty("dev_code")) {
                int masp0013 = bsPhasePrmService.getInt(params.getString("org_code"), moInfoFirst.getString("phase_code"), "masp0013", true);
                // Only the auto-code placeholder text is replaced: dev_code H01 with a rule code
                // R5 gives heat_lotno H01R5. Any other text is kept as typed.
                if (1 == masp0013 && params.existsAndNotEmpty("heat_lotno") && messageHelper.get("common.ui.auto.code").equals(params.getString("heat_lotno"))) {
                    DataRow code = new DataRowImpl();
                    code.setString("org_code", params.getString("org_code"));
                    code.setString("dn_rule_code", "MAS_HEAT_LOTNO");
                    String lotCode = params.getString("dev_code") + bsService.createCode(code);
                    params.setString("heat_lotno", lotCode);
                }
            }
        }
        // createQccl runs before the batch loop and leaves qccl_list on params, which the
        // mes_mo_lbwp_mas update after the loop reads.
        if (params.getInt("lb_work_type") == 2) {// 待质检只有工序完工有
            // 待挂单的批次集合
            List<DataRowImpl> lbs = new ArrayList<>();
            for (DataRowImpl row : lbList.getRows()) {
                // 不是重工批次才需要挂取样单
                if ("n".equals(row.getString("isrp_tpwp"))) {
                    // Only isrp_tpwp equal to n qualifies, so a null value is excluded as well as
                    // y.
                    lbs.add(row);
                }
            }
            // 创建QC挂单
            createQccl(params, lbs);
        }
        for (int i = 0; i < lbList.size(); i++) {
            // 上轨道明细中的批次信息
            DataRow lbInfo = lbList.get(i);
            // 小单数据
            DataRow moInfo = lbInfo.getObject("mo_info", DataRow.class);
            // 获取小工单数据时，连带总预投数，预投开始日期，预结束日期，计划最后工序
            String sqlMoProg = "select sum(t_qty) t_qty, min(tb_date) tb_date, min(fw_bdate) fw_bdate, max(seq) seq\n" +
                    " from bs_mo_prog\n" +
                    "   where org_code =:org_code and mo_code =:mo_code";
            // Totals over all progress rows of the order are attached to mo_info for the start and
            // completion routines.
            DataRow bsMoProgDataRow = masterDaoHelper.selectOne(sqlMoProg, moInfo);
            if (null != bsMoProgDataRow) {
                moInfo.setNumeric("total_tqty", bsMoProgDataRow.getNumeric("t_qty"));
                moInfo.setDate("tb_date", bsMoProgDataRow.getDate("tb_date"));
                moInfo.setDate("fw_bdate", bsMoProgDataRow.getDate("fw_bdate"));
                moInfo.setLong("max_seq", bsMoProgDataRow.getLong("seq"));
            }

            DataRow tpwpParam = new DataRowImpl();
            tpwpParam.setString("org_code", lbInfo.getString("org_code"));
            tpwpParam.setString("mo_code", lbInfo.getString("mo_code"));
            tpwpParam.setString("wp_code", params.getString("wp_code"));
            // 工序资料
            DataRow wpInfo = checkHelper.checkData("bs_mo_tpwp_mes", tpwpParam, 0);
            // bs_wp_mas supplies wp_dt_type and wp_kind for the route step before searchWpFlag is
            // called with the batch and the step.
            DataRow bsWpMas = checkHelper.checkData("bs_wp_mas", tpwpParam, 1);
            wpInfo.setInt("wp_dt_type", bsWpMas.getInt("wp_dt_type"));
            wpInfo.setInt("wp_kind", bsWpMas.getInt("wp_kind"));
            masReportWorkCommonService.searchWpFlag(lbInfo, wpInfo);
            // For an in-place start, job counters are raised first, then the order progress and
            // the new lbwp records are written. The inserted record is re-read, so mo_lbwp_list
            // holds its stored form.
            if (params.getInt("lb_work_type") == 1) {
                updateMoJobLb(params, lbInfo);
                //完工池维护可领取状态
                DataRow wuInfo = params.existsAndNotNull("wu_info") ? params.getObject("wu_info", DataRow.class) : null;
                // wu_info is null when the rack had no work unit, and a null wu_code is then
                // passed on.
                masReportWorkCommonService.updateMoWpProgWhenStartWork(lbInfo, moInfo, wpInfo, wuInfo != null ? wuInfo.getString("wu_code") : null);
                // 插入工站完工报工批次明细主档，子档
                DataRow mesMoLbwp = addMesMoLbwp(params, lbInfo, wpInfo);
                DataRow lbWpRecord = masReportWorkCommonService.selLbWpRecord(mesMoLbwp.getString("lbwp_id"));
                moLbWpInfos.add((DataRowImpl) lbWpRecord);
            } else {
                // 质量合格。质量不合格；报停数；报废数
                DataRow lbReportPrams = new DataRowImpl();
                // A fresh report map per batch carries the quantities from the merged row, its ng
                // items, the shared context from params and the current progress; lbCommonSubmit
                // fills mo_lbwp_list and possibly print_list in it.
                lbReportPrams.setInt("report_work_type", 5);
                lbReportPrams.setInt("lb_work_type", 2);
                lbReportPrams.setNumeric("lbwp_pass_qty", lbInfo.getNumeric("lbwp_pass_qty"));
                lbReportPrams.setNumeric("lbwp_iw_qty", lbInfo.getNumeric("lbwp_iw_qty"));
                lbReportPrams.setNumeric("lbwp_pw_qty", lbInfo.getNumeric("lbwp_pw_qty"));
                lbReportPrams.setNumeric("lbwp_bad_qty", lbInfo.getNumeric("lbwp_bad_qty"));
                // 生产指令完工报工明细.mo_job_dt_code 可能为空
                lbReportPrams.setObject("mo_job_dt_code", lbInfo.existsAndNotEmpty("mo_job_dt_code") ? lbInfo.getString("mo_job_dt_code") : null);
                // 其他相关表的帮助信息
                lbReportPrams.setObject("mo_info", moInfo);
                lbReportPrams.setString("org_code", moInfo.getString("org_code"));
                // 批次数据
                DataRow lbData = checkHelper.checkData("mes_mo_lb", lbInfo, 262145L);
                lbInfo.addAll(lbData);
                lbReportPrams.setObject("lb_info", lbInfo);
                List<DataRow> lbs = new ArrayList<>();
                lbs.add(lbInfo);
                lbReportPrams.setObject("lb_list", lbs);
                lbReportPrams.setObject("wp_info", wpInfo);
                lbReportPrams.setString("wp_code", wpInfo.getString("wp_code"));
                // Context left on params by the post checks is passed through, with absent keys
                // becoming explicit nulls.
                lbReportPrams.setObject("wc_info", params.existsAndNotNull("wc_info") ? params.getObject("wc_info") : null);
                lbReportPrams.setObject("team_info", params.existsAndNotNull("team_info") ? params.getObject("team_info") : null);
                lbReportPrams.setObject("wu_info", params.existsAndNotNull("wu_info") ? params.getObject("wu_info") : null);
                lbReportPrams.setObject("dev_info", params.existsAndNotNull("dev_info") ? params.getObject("dev_info") : null);
                lbReportPrams.setObject("dev_code", params.existsAndNotEmpty("dev_code") ? params.getObject("dev_code") : null);
                lbReportPrams.setObject("heat_code", params.existsAndNotEmpty("heat_code") ? params.getObject("heat_code") : null);
                lbReportPrams.setObject("heat_lotno", params.existsAndNotEmpty("heat_lotno") ? params.getObject("heat_lotno") : null);
                // 当前工序，当前工作日程，当前时段进度
                DataRow wpProg = masLbScanCheckService.getWpProg(moInfo, wpInfo, params.getString("wu_code"));
                lbReportPrams.setObject("wp_prog_info", wpProg);
                // ng items are matched by lb_code; a batch without any gets an empty table, not
                // null.
                List<DataRowImpl> ngList = ngItemList.stream().filter(e -> e.getString("lb_code").equals(lbInfo.getString("lb_code"))).collect(Collectors.toList());
                // 批次不良数据
                DataTable ngTable = new DataTable();
                for (DataRowImpl dataRow : ngList) {
                    ngTable.add(dataRow);
                }
                lbReportPrams.setObject("ng_item_list", ngTable);
                if (params.existsAndNotEmpty("heat_lotno")) {
                    lbReportPrams.setString("heat_lotno", params.getString("heat_lotno"));
                }
                if (params.existsAndNotEmpty("heat_flow_code")) {
                    lbReportPrams.setString("heat_flow_code", params.getString("heat_flow_code"));
                }
                lbReportPrams.setString("print_old", params.getString("print_old"));
                lbReportPrams.setString("print_bad", params.getString("print_bad"));
                lbReportPrams.setObject("mes_mo_lb_tp_attr_list", tpAttrList);
                // 工站完工报工炉台（机台）调用通用批次完工
                masReportWorkCommonService.lbCommonSubmit(lbReportPrams);
                // 更新挂单生产指令资料
                if ("y".equals(moInfo.getString("use_job"))) {
                    //更新批次池生产指令判断
                    updateMoJobLbDt(lbInfo);
                    // 更新生产指令工序排程表,排程工序状态为已分量，且有已分量批次
                    updateMoJobDt(lbInfo);
                    // updateMobJob runs last because it needs the mo_job_code that updateMoJobDt
                    // placed on lbInfo.
                    updateMobJob(lbInfo);
                }
                // 修改mas_heat_lb状态
                updateHeatLb(params, lbInfo);
                // 更新 mas_heat_uprack 上轨道状态
                updateHeatUprack(params);
                //如果有报停单 或者 报废单 生成 生产指令加工记录单
                if ((NumberUtils.greater(lbInfo.getNumeric("lbwp_iw_qty"), BigDecimal.ZERO)
                        || NumberUtils.greater(lbInfo.getNumeric("lbwp_pw_qty"), BigDecimal.ZERO)
                        || NumberUtils.greater(lbInfo.getNumeric("lbwp_bad_qty"), BigDecimal.ZERO)) && "y".equals(moInfo.getString("use_job"))
                        && "y".equals(moInfo.getString("use_job_lb"))
                ) {
                    // Reached when any of lbwp_iw_qty, lbwp_pw_qty or lbwp_bad_qty is above zero
                    // and the order has use_job and use_job_lb set to y. For example 38 passed
                    // with 2 bad qualifies, while 40 passed alone does not.
                    masMoJobCommonService.checkLbScrapUpJob(lbInfo);
                    masMoJobCommonService.saveLbScrapUpJob(lbInfo);
                }
                // Records from every batch are pooled for the QC update below and for the
                // response.
                DataTable moLbwpList = lbReportPrams.getObject("mo_lbwp_list", DataTable.class);
                for (DataRowImpl moLbwpRow : moLbwpList.getRows()) {
                    moLbWpInfos.add(moLbwpRow);
                }
                if (lbReportPrams.existsAndNotNull("print_list")) {
                    DataTable printList = lbReportPrams.getObject("print_list", DataTable.class);
                    for (DataRowImpl printRow : printList.getRows()) {
                        printLists.add(printRow);
                    }
                }
            }
        }
        // Stock-in creation runs after the loop, so the batch rows it re-reads are those left by
        // the completions above.
        if (params.getInt("lb_work_type") == 2) {
            createMoSin(params);
            // 更新挂Qc资料
            if (params.existsAndNotNull("qccl_list")) {
                List<DataRowImpl> qcclList = (List<DataRowImpl>)params.getObject("qccl_list", List.class);
                List<DataRow> updateList = new ArrayList<>();
                // Each lbwp record takes the first QC order created for its mo_code and gets
                // check_stat 2 with that qctp_code and cl_code. Records whose order has no QC
                // order are left alone, and nothing is written when none matched.
                for (DataRowImpl moLbWpInfo : moLbWpInfos) {
                    DataRow updateParams = DataRowImpl.create();
                    //key
                    BsUtils.setOldColumnCodeAndValueFromRow(updateParams, moLbWpInfo, new String[]{
                            "lbwp_id", "check_stat", "qctp_code", "cl_code"
                    });
                    List<DataRowImpl> qccls = qcclList.stream().filter(e -> e.getString("mo_code").equals(moLbWpInfo.getString("mo_code"))).collect(Collectors.toList());
                    if (qccls != null && qccls.size() > 0) {
                        DataRow qcclInfo = qccls.get(0).getObject("qccl_info", DataRow.class);
                        updateParams.setInt("check_stat", 2);
                        updateParams.setObject("qctp_code", qcclInfo.getString("qctp_code"));
                        updateParams.setObject("cl_code", qcclInfo.getString("cl_code"));
                        updateList.add(updateParams);
                    }
                }
                if (updateList.size() > 0) {
                    masterDaoHelper.updateTable("mes_mo_lbwp_mas", updateList);
                }
            }
        }
        params.setObject("mo_lbwp_list", moLbWpInfos);
        params.setObject("print_list", printLists);
        return params;
    }

    /**
     * Creates stock-in documents after a completion: one mes_mo_sin header per order, with one
     * mes_mo_sin_lb line per batch whose mes_mo_lb row has is_wp_cmp y. Orders whose bs_mo_tp_mas
     * row is missing or has auto_in n are skipped. A header is inserted only when at least one
     * line was built.
     */
    private void createMoSin(DataRow params) {
        DataTable lbListP = params.getObject("lb_list", DataTable.class);
        // 获取 完工的 批次
        long count = lbListP.stream().filter(e -> "y".equals(e.getString("is_wp_cmp"))).count();
        if (count == 0L) {
            return;
        }
        Map<String, List<DataRowImpl>> lbGrpList = lbListP.stream().collect(Collectors.groupingBy(o -> o.getString("mo_code")));
        for (Map.Entry<String, List<DataRowImpl>> entry : lbGrpList.entrySet()) {
            String moCode = entry.getKey();
            List<DataRowImpl> lbList = entry.getValue();
            DataRow moP = new DataRowImpl();
            moP.setString("mo_code", moCode);
            moP.setString("org_code", params.getString("org_code"));
            // 检查小单数据
            DataRow moInfo = checkHelper.checkData("bs_mo", moP, 1L);

            DataRow moTpRow = selMoTpMasInfo(moInfo);//获取完工入库控制参数
            //不为n时 为完工生成缴库单
            if (moTpRow == null || "n".equals(moTpRow.getString("auto_in"))) {
                continue;
            }
            //生成缴库单
            String mesp0102 = bsPhasePrmService.getString(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0102", false);
            DataRow moSinParams = new DataRowImpl();
            moSinParams.setObject("org_code", moInfo.getString("org_code"));//组织编号
            DataRow codeParams = new DataRowImpl();
            codeParams.setString("org_code", moInfo.getString("org_code"));
            codeParams.setString("dn_rule_code", "MES_MO_SIN_CODE");
            String sinCode = bsService.createCode(codeParams);//流程编号
            moSinParams.setObject("sin_code", sinCode);
            moSinParams.setObject("sin_user", requestHelper.getUser().getUserCode());
            moSinParams.setObject("sin_date", masterDaoHelper.getServerDateTime());//当前时间
            moSinParams.setObject("mo_code", moInfo.getString("mo_code"));//单据编号
            // Header quantity sin_lb_qty is the sum of the detail lines, set below before insert.
            moSinParams.setObject("ro_type_code", mesp0102);//获取政策设定
            moSinParams.setObject("sin_stat", 1);//默认保留
            DataRow moTpMasRow = selMoTpMasInfo(moInfo);
            moSinParams.setObject("store_code", moTpMasRow.getString("autoin_store_code"));//仓库编号
            List<DataRow> mesMoSinLbRows = new ArrayList<>();
            BigDecimal sinLbQty = BigDecimal.ZERO;
            //生成缴库单 批次
            for (DataRowImpl lbRow : lbList) {
                // 检查批次数据
                DataRow lbInfo = selMoLbInfo(lbRow);
                if (!"y".equals(lbInfo.getString("is_wp_cmp"))) {
                    continue;
                }
                DataRow moSinLbParams = new DataRowImpl();
                moSinLbParams.setObject("org_code", moInfo.getString("org_code"));//组织编号
                moSinLbParams.setObject("sin_code", sinCode);//流程编号
                moSinLbParams.setObject("lb_code", lbInfo.getString("lb_code"));//批次编号
                moSinLbParams.setObject("lbtype_code", lbInfo.getString("lbtype_code"));//批量单类型
                moSinLbParams.setObject("lb_lpn_type", 1);//批次生码类型 默认为1
                BigDecimal lbwpPassQty = lbRow.getNumeric("lbwp_pass_qty");
                // The line quantity is the batch's earlier wp_pass_qty plus this report's
                // lbwp_pass_qty, so 60 and 40 give 100; the header sums the lines, so 100 and 50
                // give 150.
                BigDecimal qtys = NumberUtils.add(lbInfo.getNumeric("wp_pass_qty"), lbwpPassQty);
                moSinLbParams.setObject("lb_qty", qtys);//良品数量
                sinLbQty = NumberUtils.add(sinLbQty, qtys);
                moSinLbParams.setObject("wp_rs", 1);//工站结果
                moSinLbParams.setObject("mo_code", moInfo.getString("mo_code"));//单据编号
                mesMoSinLbRows.add(moSinLbParams);
            }
            if (mesMoSinLbRows.size() > 0) {
                moSinParams.setObject("sin_lb_qty", sinLbQty);
                masterDaoHelper.insertTable("mes_mo_sin", moSinParams);//缴库单主档
                masterDaoHelper.insertTable("mes_mo_sin_lb", mesMoSinLbRows);//缴库单批次明细
            }
        }
    }


    /**
     * Creates at most one QC inspection order per order code for the batches of this completion
     * that have lbwp_pass_qty above zero and isrp_tpwp n. An order is created only when the route
     * step has a QC type, QC is enabled and masp0021 is 2. Each one is listed in qccl_list with
     * its mo_code. When no batch qualifies, the method returns without setting qccl_list.
     */
    private void createQccl(DataRow params, List<DataRowImpl> lbs) {
        List<DataRowImpl> qcList = new ArrayList<>();
        // 过滤出 合格的批次，且不为重工批次
        List<DataRowImpl> toBeQcLbs = lbs.stream().filter(e -> (NumberUtils.greater(e.getNumeric("lbwp_pass_qty"), BigDecimal.ZERO) && "n".equals(e.getString("isrp_tpwp")))).collect(Collectors.toList());
        if (toBeQcLbs == null || toBeQcLbs.size() == 0) {
            return;
        }

        // 重新按小单分组
        Map<String, List<DataRowImpl>> lbGrpList = toBeQcLbs.stream().collect(Collectors.groupingBy(o -> o.getString("mo_code")));
        for (Map.Entry<String, List<DataRowImpl>> entry : lbGrpList.entrySet()) {
            // key:mo_code
            String moCode = entry.getKey();
            List<DataRowImpl> lbList = entry.getValue();
            // 检查工序资料
            DataRow tpwpParam = new DataRowImpl();
            tpwpParam.setString("org_code", params.getString("org_code"));
            tpwpParam.setString("mo_code", moCode);
            tpwpParam.setString("wp_code", params.getString("wp_code"));
            // The route step is found from the order and the page's process; searchWpFlag sees
            // only the group's first batch.
            DataRow wpInfo = checkHelper.checkData("bs_mo_tpwp_mes", tpwpParam, 0);
            DataRow lbInfo = lbList.get(0);
            masReportWorkCommonService.searchWpFlag(lbInfo, wpInfo);

            DataTable lpnTable = new DataTable();
            // One lpn row per batch: lpn is the batch code, lpn_qty its passed quantity and
            // ext_seq a new uuid.
            for (DataRowImpl lbRow : lbList) {
                DataRowImpl lbP = new DataRowImpl();
                lbP.setNumeric("lpn_qty", lbRow.getNumeric("lbwp_pass_qty"));
                lbP.setString("ext_seq", uuidHelper.next());
                lbP.setString("lpn", lbRow.getString("lb_code"));
                lpnTable.add(lbP);
            }
            // 小单
            DataRow moPa = new DataRowImpl();
            moPa.setString("mo_code", moCode);
            moPa.setString("org_code", params.getString("org_code"));
            DataRow moInfo = checkHelper.checkData("bs_mo", moPa, 1L);
            // 查询第一个质检类型
            DataRow clParams = null;
            String qcListSql = "select qc.qctp_code\n" +
                    "from bs_mo_tpwp_qctp qc \n" +
                    "join qc_qctp_type t on t.qctp_code=qc.qctp_code and t.org_code=qc.org_code\n" +
                    "where qc.mo_tpwp_id =:mo_tpwp_id and qc.org_code=:org_code\n" +
                    "order by t.qcorder\n";
            DataRow qcListParams = new DataRowImpl();
            qcListParams.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            qcListParams.setString("org_code", moInfo.getString("org_code"));
            DataRow qcListOne = masterDaoHelper.selectOne(qcListSql, qcListParams);
            int masp0021 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "masp0021", true);
            if (qcListOne != null && grantHelper.enableQc() && masp0021 == 2) {
                clParams = new DataRowImpl();
                clParams.setString("org_code", moInfo.getString("org_code"));
                clParams.setString("mtrl_code", moInfo.getString("prod_code"));
                clParams.setString("mo_code", moInfo.getString("mo_code"));
                clParams.setString("qctp_code", qcListOne.getString("qctp_code"));
                clParams.setString("cust_code", moInfo.getString("cust_code"));
                clParams.setString("lotno", moInfo.getString("prod_lotno"));
                clParams.setString("sku_code", moInfo.getString("prod_sku_code"));
                clParams.setString("sd_trx_code", moInfo.getString("mo_code"));
                // heat_code and heat_lotno fall back to an empty string when params lacks them.
                clParams.setString("heat_code", params.existsAndNotEmpty("heat_code") ? params.getString("heat_code") : "");
                clParams.setString("heat_lotno", params.existsAndNotEmpty("heat_lotno") ? params.getString("heat_lotno") : "");
                // 获取质检批次类型，提取一个批次
                DataRow lbCheck = new DataRowImpl();
                lbCheck.setString("mo_code", moInfo.getString("mo_code"));
                lbCheck.setString("org_code", moInfo.getString("org_code"));
                lbCheck.setString("lb_code", lpnTable.get(0).getString("lpn"));
                // The inspection batch type is read for the first lpn's batch and applied to the
                // whole order.
                DataRow typeRow = masReportWorkPublicFunService.getQcLbType(lbCheck);
                clParams.setInt("cl_lb_type", typeRow.getInt("cl_lb_type"));
                clParams.setObject("lpns", lpnTable);
                clParams.setString("sd_wp_code", wpInfo.getString("wp_code"));
                // 检查状态
                qcClMasCommonService.checkInspectByWpQc(clParams);
                // 完成QC送检挂单
                DataRow qcclInfo = qcClMasCommonService.saveInspectByWpQc(clParams);
                // qctp_code is copied onto the saved result because submit reads it from qccl_info
                // together with cl_code.
                qcclInfo.setString("qctp_code", clParams.getString("qctp_code"));
                DataRowImpl qcInfo = new DataRowImpl();
                qcInfo.setObject("mo_code", moCode);
                qcInfo.setObject("qccl_info", qcclInfo);
                qcList.add(qcInfo);
            }
        }
        params.setObject("qccl_list", qcList);
    }

    /**
     * Only when a job detail was assigned, in params and on the batch itself. The rows updated are
     * found from the batch's own mo_job_dt_code.
     */
    private void updateMoJobLb(DataRow params, DataRow lbInfo) {
        // Rows are found from the batch's own mo_job_dt_code, set by checkLb or searchJobDt; the
        // params key only has to be present.
        if (params.existsAndNotEmpty("mo_job_dt_code") && lbInfo.existsAndNotEmpty("mo_job_dt_code")) {
            // 生产指令完工报工明细
            DataRow masMoJobDtRow = checkHelper.checkData("mas_mo_job_dt", lbInfo, 0);
            //生产指令批次明细
            DataRow masMoJobLbParam = new DataRowImpl();
            masMoJobLbParam.setString("org_code", masMoJobDtRow.getString("org_code"));
            masMoJobLbParam.setString("mo_job_dt_code", masMoJobDtRow.getString("mo_job_dt_code"));
            masMoJobLbParam.setString("lb_code", lbInfo.getString("lb_code"));
            DataRow masMoJobLbRow = checkHelper.checkData("mas_mo_job_lb", masMoJobLbParam, 0);
            if (masMoJobLbRow != null) {
                lbInfo.setString("mo_job_dt_code", masMoJobLbRow.getString("mo_job_dt_code"));
            }
            DataRow masMoJobRow = checkHelper.checkData("mas_mo_job", masMoJobDtRow, 0);
            if (masMoJobRow == null) {
                return;
            }
            // 批次明细状态改为作业中，并更新生产指令作业排程与生产指令主档，原地作业记录开始时间
            if (masMoJobLbRow != null) {//生产指令批次明细  状态 由未作业，改为作业中
                // The job line holds the whole lb_qty as now_lb_job_qty while in work;
                // updateMoJobLbDt resets it to zero on completion.
                DataRow upJobLbParam = DataRowImpl.create();
                upJobLbParam.setObject("lb_job_stat", 2);//作业中
                upJobLbParam.setObject("now_lb_job_qty", lbInfo.getNumeric("lb_qty"));
                upJobLbParam.setObject("real_stime", masterDaoHelper.getServerDateTime());
                //eg:key
                BsUtils.setOldColumnCodeAndValueFromRow(upJobLbParam, masMoJobLbRow, new String[]{
                        "org_code", "mo_job_dt_code", "lb_code", "lb_job_stat", "now_lb_job_qty", "real_stime"
                });
                masterDaoHelper.updateTable("mas_mo_job_lb", upJobLbParam);
            }
            //更新 生产指令排程表
            DataRow jobDtParam = DataRowImpl.create();
            jobDtParam.setObject("job_dt_stat", 3);//已分量
            //本次领取数量
            jobDtParam.setObject("now_job_qty", NumberUtils.add(masMoJobDtRow.getNumeric("now_job_qty"), lbInfo.getNumeric("lb_qty")));
            //首次作业时记录真实开始时间
            if (masMoJobDtRow.getDate("real_stime") == null) {
                jobDtParam.setDate("real_stime", masterDaoHelper.getServerDateTime());
            }
            // 排程工序编号主键
            BsUtils.setOldColumnCodeAndValueFromRow(jobDtParam, masMoJobDtRow, new String[]{
                    "org_code", "mo_job_dt_code", "job_dt_stat", "now_job_qty", "real_stime"
            });
            masterDaoHelper.updateTable("mas_mo_job_dt", jobDtParam);
            //指令主档 状态由未作业改为作业中
            DataRow upJobParam = DataRowImpl.create();
            upJobParam.setObject("mo_job_stat", 2);
            if (masMoJobRow.getDate("real_stime") == null) {
                upJobParam.setDate("real_stime", masterDaoHelper.getServerDateTime());
            }
            // 保存修改的业务日期字段old值
            BsUtils.setOldColumnCodeAndValueFromRow(upJobParam, masMoJobRow, new String[]{
                    "org_code", "mo_job_code", "mo_job_stat", "real_stime"
            });
            masterDaoHelper.updateTable("mas_mo_job", upJobParam);
        }
    }

    /**
     * Records an in-place start. One row map, with a new lbwp_id that is also used as bat_lbwp_id
     * and a separate lbwp_sub_id, is inserted into mes_mo_lbwp, mes_mo_lbwp_mas and
     * mes_mo_lbwp_sub. The batch's mes_mo_lb row is then pointed at that lbwp_id and its
     * mes_mo_lb_mas row set to lb_stat 1. checkLb later uses the stored lb_work_type 1 to flag the
     * batch as started in place, and lb_stat 1 to make the next report a completion.
     */
    private DataRow addMesMoLbwp(DataRow params, DataRow lbInfo, DataRow wpInfo) {
        // 新增完工明细主档资料
        DataRow moLbwpP = new DataRowImpl();
        moLbwpP.setObject("org_code", lbInfo.getObject("org_code"));
        moLbwpP.setObject("mo_code", lbInfo.getObject("mo_code"));
        moLbwpP.setObject("lbtype_code", lbInfo.getObject("lbtype_code"));
        moLbwpP.setObject("lb_qty", lbInfo.getNumeric("lb_qty"));
        moLbwpP.setObject("lb_code", lbInfo.getObject("lb_code"));
        moLbwpP.setObject("lbwp_pbdate", masterDaoHelper.getServerDateTime());
        moLbwpP.setObject("lbwp_pedate", null);
        moLbwpP.setObject("mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
        if (lbInfo.existsAndNotEmpty("mo_job_dt_code")) {
            moLbwpP.setObject("mo_job_dt_code", lbInfo.getObject("mo_job_dt_code"));
        }
        moLbwpP.setObject("wu_code",params.existsAndNotEmpty("wu_code")?params.getObject("wu_code"):null);
        moLbwpP.setObject("dev_code",params.existsAndNotEmpty("dev_code")?params.getObject("dev_code"):null);
        //这边也插入批次对应的炉台信息
        moLbwpP.setObject("heat_code",params.existsAndNotEmpty("dev_code")?params.getObject("dev_code"):null);
        moLbwpP.setObject("heat_lotno",params.existsAndNotEmpty("heat_lotno")?params.getObject("heat_lotno"):null);
        moLbwpP.setObject("wc_code",params.existsAndNotEmpty("wc_code")?params.getString("wc_code"):null);
        moLbwpP.setObject("team_code",params.existsAndNotEmpty("team_code")?params.getString("team_code"):null);
        moLbwpP.setInt("wp_rs", 99);
        moLbwpP.setInt("lb_work_type", 1);
        moLbwpP.setInt("wp_flow_stat", 0);
        moLbwpP.setString("heat_flow_code", params.getString("heat_flow_code"));
        String lbwpId = uuidHelper.next();
        moLbwpP.setObject("lbwp_id", lbwpId);
        moLbwpP.setObject("lbwp_sub_id", uuidHelper.next());
        moLbwpP.setString("bat_lbwp_id", lbwpId);
        moLbwpP.setObject("is_wp_cmp", "n");
        moLbwpP.setObject("rp_code", lbInfo.existsAndNotEmpty("rp_code") ? lbInfo.getString("rp_code") : null);
        moLbwpP.setObject("wp_code", wpInfo.getString("wp_code"));
        moLbwpP.setObject("mo_job_dt_code", lbInfo.existsAndNotEmpty("mo_job_dt_code") ? lbInfo.getString("mo_job_dt_code") : null);
        // start_job_qty is written only when a job detail was matched for the rack; checkLb reads
        // it back into lb_info.
        if (params.existsAndNotEmpty("mo_job_dt_code")) {
            moLbwpP.setObject("start_job_qty", lbInfo.getNumeric("lb_qty"));
        }
        masterDaoHelper.insertTable("mes_mo_lbwp", moLbwpP);
        masterDaoHelper.insertTable("mes_mo_lbwp_mas", moLbwpP);
        masterDaoHelper.insertTable("mes_mo_lbwp_sub", moLbwpP);

        /*
         * 更新批次的当前完工明细、开始时间、工序及机台
         */
        DataRow param = DataRowImpl.create();
        param.setObject("lbwp_id", lbwpId);
        param.setObject("mo_tpwp_id", lbInfo.getString("mo_tpwp_id"));
        // Keeping is_wp_cmp n on the batch lets checkLb accept it again for the completion report.
        param.setObject("is_wp_cmp", "n");//是否完工 默认否
        param.setObject("lbwp_pbdate", masterDaoHelper.getServerDateTime());//完工报工明细档.真实开始时间
        param.setObject("lbwp_pedate", null);//清空真实完成时间
        //批次的目前站工序
        if (params.existsAndNotEmpty("wu_code")) {
            param.setObject("wu_code", params.getObject("wu_code"));
        }
        //批次当前机台
        if (params.existsAndNotEmpty("dev_code")) {
            param.setObject("dev_code", params.getObject("dev_code"));
        }
        // eg:key
        BsUtils.setOldColumnCodeAndValueFromRow(param, lbInfo, new String[]{
                "org_code", "mo_code", "lb_code", "lbwp_id", "mo_tpwp_id",
                "is_wp_cmp", "lbwp_pbdate", "lbwp_pedate", "wu_code", "dev_code"
        });
        masterDaoHelper.updateTable("mes_mo_lb", param);
        DataRow masParam = DataRowImpl.create();
        masParam.setObject("lb_stat", 1);//批次进度状态	作业中
        masParam.setObject("wp_flow_stat", 0);
        //批次当前机台
        if (params.existsAndNotEmpty("dev_code")) {
            masParam.setObject("heat_code", params.getObject("dev_code"));
        }
        // eg:key
        BsUtils.setOldColumnCodeAndValueFromRow(masParam, lbInfo, new String[]{
                "org_code", "mo_code", "lb_code", "lb_stat", "wp_flow_stat", "heat_code"
        });
        masterDaoHelper.updateTable("mes_mo_lb_mas", masParam);
        return moLbwpP;
    }

    /**
     * Books a completed batch against its job detail, where reportWorkQty sums lbwp_pass_qty,
     * lbwp_iw_qty, lbwp_pw_qty and lbwp_bad_qty. For example cmp_qty 50, uncmp_qty 100 and
     * now_job_qty 100 with 30 passed and 10 bad give cmp_qty 90, uncmp_qty 60, now_job_qty 60 and
     * job_dt_stat 3. uncmp_qty and now_job_qty are floored at zero, and zero uncmp_qty gives
     * job_dt_stat 4 with real_etime.
     */
    private void updateMoJobDt(DataRow lbInfo) {
        // 工序排程为空，不更新工序排程表（旧数据）
        if (lbInfo.notExistsOrIsEmpty("mo_job_dt_code")) {
            return;
        }
        // 质量合格、质量不合格、报停数、报废数
        BigDecimal lbwpPassQty = lbInfo.getNumeric("lbwp_pass_qty");
        BigDecimal lbwpIwQty = lbInfo.getNumeric("lbwp_iw_qty");
        BigDecimal lbwpPwQty = lbInfo.getNumeric("lbwp_pw_qty");
        BigDecimal lbwpBadQty = lbInfo.getNumeric("lbwp_bad_qty");
        // Every NumberUtils.add term is one of the four report quantities filled per batch by
        // uprackCheck or the page.
        BigDecimal reportWorkQty = NumberUtils.add(lbwpPassQty, lbwpIwQty, lbwpPwQty, lbwpBadQty);

        // 排程工序编号
        DataRow masJobDtParam = new DataRowImpl();
        masJobDtParam.setString("org_code", lbInfo.getString("org_code"));
        masJobDtParam.setString("mo_job_dt_code", lbInfo.getString("mo_job_dt_code"));
        // 检查生产指令工序排程表资料是否存在
        DataRow masJobDt = checkHelper.checkData("mas_mo_job_dt", masJobDtParam, 0);
        // mo_job_code is left on lbInfo for updateMobJob, which submit calls next.
        lbInfo.setString("mo_job_code", masJobDt.getString("mo_job_code"));
        DataRow upJobDtParam = DataRowImpl.create();
        // 已完成数
        upJobDtParam.setObject("cmp_qty", NumberUtils.add(masJobDt.getNumeric("cmp_qty"), reportWorkQty));
        // 未完成数
        BigDecimal uncmpQty = NumberUtils.subtract(masJobDt.getNumeric("uncmp_qty"), reportWorkQty);
        if (NumberUtils.less(uncmpQty, BigDecimal.ZERO)) {
            uncmpQty = BigDecimal.ZERO;
        }
        upJobDtParam.setObject("uncmp_qty", uncmpQty);
        // 作业状态
        if (NumberUtils.equal(uncmpQty, BigDecimal.ZERO)) {
            upJobDtParam.setObject("job_dt_stat", 4);
        } else {
            upJobDtParam.setObject("job_dt_stat", 3);
        }
        // 领取总进度
        BigDecimal nowJobQty = NumberUtils.subtract(masJobDt.getNumeric("now_job_qty"), reportWorkQty);
        if (NumberUtils.less(nowJobQty, BigDecimal.ZERO)) {
            nowJobQty = BigDecimal.ZERO;
        }
        upJobDtParam.setObject("now_job_qty", nowJobQty);
        upJobDtParam.setObject("iw_qty", NumberUtils.add(masJobDt.getNumeric("iw_qty"), lbwpIwQty));
        upJobDtParam.setObject("pw_qty", NumberUtils.add(masJobDt.getNumeric("pw_qty"), lbwpPwQty));
        upJobDtParam.setObject("pass_qty", NumberUtils.add(masJobDt.getNumeric("pass_qty"), lbwpPassQty));
        upJobDtParam.setObject("ng_qty", NumberUtils.add(masJobDt.getNumeric("ng_qty"), lbwpBadQty));
        if (upJobDtParam.getInt("job_dt_stat") == 4 || upJobDtParam.getInt("job_dt_stat") == 5) {
            upJobDtParam.setObject("real_etime", masterDaoHelper.getServerDateTime());
        }
        // 获取排程工序表是否有新增已完成数逻辑
        upJobDtParam.setObject("old_cmp_qty", NumberUtils.add(masJobDt.getNumeric("cmp_qty"), reportWorkQty));
        BsUtils.setOldColumnCodeAndValueFromRow(upJobDtParam, masJobDt,
                new String[]{"org_code", "mo_job_dt_code", "cmp_qty", "uncmp_qty", "job_dt_stat", "now_job_qty", "iw_qty", "pw_qty", "pass_qty", "ng_qty", "real_etime"});
        masterDaoHelper.updateTable("mas_mo_job_dt", upJobDtParam);
    }

    /**
     * Books the same report quantity on the batch's line in mas_mo_job_lb, skipping batches
     * without a job detail or without such a line. The line's completed quantity grows, and
     * now_lb_job_qty, set by updateMoJobLb at start, is reset to zero.
     */
    private void updateMoJobLbDt(DataRow lbInfo) {
        // 分量批次为空，不更新分量批次表（旧数据）
        if (lbInfo.notExistsOrIsEmpty("mo_job_dt_code")) {
            return;
        }
        // 质量合格、质量不合格、报停数、报废数
        BigDecimal lbwpPassQty = lbInfo.getNumeric("lbwp_pass_qty");
        BigDecimal lbwpIwQty = lbInfo.getNumeric("lbwp_iw_qty");
        BigDecimal lbwpPwQty = lbInfo.getNumeric("lbwp_pw_qty");
        BigDecimal lbwpBadQty = lbInfo.getNumeric("lbwp_bad_qty");
        BigDecimal reportWorkQty = NumberUtils.add(lbwpPassQty, lbwpIwQty, lbwpPwQty, lbwpBadQty);
        // 分量批次主键
        DataRow masJoblbParam = new DataRowImpl();
        masJoblbParam.setString("org_code", lbInfo.getString("org_code"));
        masJoblbParam.setString("mo_job_dt_code", lbInfo.getString("mo_job_dt_code"));
        masJoblbParam.setString("lb_code", lbInfo.getString("lb_code"));
        // 检查生产指令工序排程分量表资料是否存在
        DataRow masJobLb = checkHelper.checkData("mas_mo_job_lb", masJoblbParam, 0);
        if(masJobLb == null){
            return;
        }
        DataRow upJoblbParam = DataRowImpl.create();
        upJoblbParam.setObject("lb_cmp_qty", NumberUtils.add(masJobLb.getNumeric("lb_cmp_qty"), reportWorkQty));
        // 未完成数
        BigDecimal lbUncmpQty = new BigDecimal(0);
        // wp_flow_stat 1 forces lb_uncmp_qty to zero; otherwise it drops by the report, so 40 less
        // 40 gives zero. Zero gives lb_job_stat 3 and real_etime, any other value gives 2.
        if(1 == lbInfo.getInt("wp_flow_stat")){
            lbUncmpQty = BigDecimal.ZERO;
        } else {
            lbUncmpQty = NumberUtils.subtract(masJobLb.getNumeric("lb_uncmp_qty"), reportWorkQty);
        }
        upJoblbParam.setObject("lb_uncmp_qty", lbUncmpQty);
        // 作业状态
        if (NumberUtils.equal(lbUncmpQty, BigDecimal.ZERO)) {
            upJoblbParam.setObject("lb_job_stat", 3);
        } else {
            upJoblbParam.setObject("lb_job_stat", 2);
        }
        upJoblbParam.setObject("now_lb_job_qty", BigDecimal.ZERO);
        upJoblbParam.setObject("iw_qty", NumberUtils.add(masJobLb.getNumeric("iw_qty"), lbwpIwQty));
        upJoblbParam.setObject("pw_qty", NumberUtils.add(masJobLb.getNumeric("pw_qty"), lbwpPwQty));
        upJoblbParam.setObject("pass_qty", NumberUtils.add(masJobLb.getNumeric("pass_qty"), lbwpPassQty));
        upJoblbParam.setObject("ng_qty", NumberUtils.add(masJobLb.getNumeric("ng_qty"), lbwpBadQty));
        if (upJoblbParam.getInt("lb_job_stat") == 3) {
            upJoblbParam.setObject("real_etime", masterDaoHelper.getServerDateTime());
        }
        BsUtils.setOldColumnCodeAndValueFromRow(upJoblbParam, masJobLb,
                new String[]{"org_code", "mo_job_dt_code", "lb_code", "lb_cmp_qty", "lb_uncmp_qty", "lb_job_stat", "now_lb_job_qty", "iw_qty", "pw_qty", "pass_qty", "ng_qty", "real_etime"});
        masterDaoHelper.updateTable("mas_mo_job_lb", upJoblbParam);
    }

    /**
     * Sets the job header to mo_job_stat 3 with real_etime when none of its details is outside
     * job_dt_stat 4 and 5, and to 2 otherwise. hasData binds org_code and mo_job_code from lbInfo,
     * so updateMoJobDt has to run first.
     */
    private void updateMobJob(DataRow lbInfo) {
        // 生产指令主档主键
        DataRow masJobParam = new DataRowImpl();
        masJobParam.setString("org_code", lbInfo.getString("org_code"));
        masJobParam.setString("mo_job_code", lbInfo.getString("mo_job_code"));
        // 检查生产指令主档是否存在
        DataRow masJob = checkHelper.checkData("mas_mo_job", masJobParam, 0);
        if(masJob == null){
            return;
        }
        // 生产指令对应的排程明细
        String jobLbSql = "select 1 from mas_mo_job_dt \n" +
                "where org_code=:org_code and mo_job_code=:mo_job_code and job_dt_stat not in (4,5)\n";
        DataRow jobUp = new DataRowImpl();
        if(!masterDaoHelper.hasData(jobLbSql, lbInfo)){
            jobUp.setObject("mo_job_stat",3);// 已完成
            jobUp.setObject("real_etime",masterDaoHelper.getServerDateTime());
        } else {
            jobUp.setObject("mo_job_stat",2);// 作业中
        }
        BsUtils.setOldColumnCodeAndValueFromRow(jobUp, masJob,
                new String[]{"org_code", "mo_job_code", "mo_job_stat", "real_etime"});
        masterDaoHelper.updateTable("mas_mo_job", jobUp);
    }

    /**
     * Marks the batch's rack line with lb_uprack_stat 2 after its completion; nothing happens when
     * params has no heat_flow_code.
     */
    private void updateHeatLb(DataRow params, DataRow lbInfo) {
        if (params.notExistsOrIsEmpty("heat_flow_code")) {
            return;
        }
        DataRow masHeatLbParam = new DataRowImpl();
        masHeatLbParam.setString("org_code", params.getString("org_code"));
        masHeatLbParam.setString("heat_flow_code", params.getString("heat_flow_code"));
        masHeatLbParam.setString("lb_code", lbInfo.getString("lb_code"));
        // 检查上轨道单上轨道明细是否存在
        DataRow masHeatLb = checkHelper.checkData("mas_heat_lb", masHeatLbParam, 0);
        DataRow upHeatLbParam = DataRowImpl.create();
        upHeatLbParam.setObject("lb_uprack_stat", 2);// 已上架
        BsUtils.setOldColumnCodeAndValueFromRow(upHeatLbParam, masHeatLb,
                new String[]{"org_code", "heat_flow_code", "lb_code", "lb_uprack_stat"});
        masterDaoHelper.updateTable("mas_heat_lb", upHeatLbParam);
    }

    /**
     * Moves the rack header to uprack_stat 2 after a completion, after which uprackCheck refuses
     * the flow; nothing happens without heat_flow_code.
     */
    private void updateHeatUprack(DataRow params) {
        if (params.notExistsOrIsEmpty("heat_flow_code")) {
            return;
        }
        // 上轨道单主档
        DataRow masHeatParam = new DataRowImpl();
        masHeatParam.setString("org_code", params.getString("org_code"));
        masHeatParam.setString("heat_flow_code", params.getString("heat_flow_code"));
        // 检查上轨道单主档是否存在
        DataRow masHeatUprack = checkHelper.checkData("mas_heat_uprack", masHeatParam, 0);
        DataRow heatUprackParam = DataRowImpl.create();
        heatUprackParam.setObject("uprack_stat", 2);// 作业中
        BsUtils.setOldColumnCodeAndValueFromRow(heatUprackParam, masHeatUprack,
                new String[]{"org_code", "heat_flow_code", "uprack_stat"});
        masterDaoHelper.updateTable("mas_heat_uprack", heatUprackParam);
    }

    /**
     * Binds every batch of one group to a confirmed, unfinished job detail of the group's order
     * and process. It writes mo_job_dt_code on each row and the last match on params. Candidates
     * need job_dt_stat 2 or 3, is_job_cfm y and uncmp_qty above now_job_qty, and must be
     * unassigned or assigned to the signed-in user. A batch that no candidate can cover ends the
     * report with mas.msg.0657.
     */
    private void searchJobDt(DataRow params, List<DataRowImpl> grpList) {
        checkHelper.checkParams(params, new String[]{"org_code", "lb_code", "wp_code", "wu_code", "dev_code", "wc_code"}, 1L);
        if (grpList == null || grpList.size() <= 0) {
            return;
        }
        DataRowImpl firstRow = grpList.get(0);
        firstRow.setInt("lb_work_type", params.getInt("lb_work_type"));
        // The first batch is re-read to get its order; an order without use_job y leaves the whole
        // group unbound, and its isrp_tpwp picks job type 3 or 1 for the group.
        DataRow lbInfo = checkLb(firstRow);
        DataRow moInfo = checkHelper.checkData("bs_mo", lbInfo, BsCheckType.BsMo.GET_MO_MAS_DATA);
        if (!"y".equals(moInfo.getString("use_job"))) {
            return;
        }
        //工序，工作中心、机台
        DataRow wuInfo = params.existsAndNotNull("wu_info") ? params.getObject("wu_info", DataRow.class) : null;
        DataRow wcInfo = params.existsAndNotNull("wc_info") ? params.getObject("wc_info", DataRow.class) : null;
        DataRow teamInfo = params.existsAndNotNull("team_info") ? params.getObject("team_info", DataRow.class) : null;
        DataRow devInfo = params.existsAndNotNull("dev_info") ? params.getObject("dev_info", DataRow.class) : null;
        // 查询此小工单，当前主设备，每日排程负责人，未完工的工序排程明细
        String sql = "select d.mo_job_dt_code,d.now_job_qty,d.cmp_qty,d.uncmp_qty\n" +
                "from mas_mo_job_dt d \n" +
                "inner join mas_mo_job j on d.org_code =j.org_code and d.mo_job_code =j.mo_job_code \n" +
                "left join bs_emp be on be.em_code =d.em_code and d.org_code =be.org_code \n" +
                "where j.mo_code =:mo_code\n" +
                "and d.org_code =:org_code\n" +
                "and d.wp_code=:wp_code\n" +
                "and d.wp_work_type =1\n" +
                "and j.mo_job_type =:mo_job_type\n" +
                "and d.job_dt_stat  in (2,3)\n" +
                "and d.is_job_cfm ='y'\n" +
                "and d.uncmp_qty >d.now_job_qty\n";
        if (wuInfo != null) {
            sql += "and (d.wu_code is null or d.wu_code =:wu_code )\n";
        }
        if (devInfo != null) {
            sql += "and (d.dev_code is null or d.dev_code =:dev_code)\n";
        }
        sql += "and (d.em_code is null or exists (select 1 from bs_emp be where  be.em_code =d.em_code and d.org_code =be.org_code and be.login_user_code=:login_user_code))\n";
        DataRow jobDtParam = new DataRowImpl();
        jobDtParam.setString("org_code", moInfo.getString("org_code"));
        jobDtParam.setString("mo_code", moInfo.getString("mo_code"));
        jobDtParam.setString("wp_code", params.getString("wp_code"));
        jobDtParam.setString("wu_code", wuInfo != null ? wuInfo.getString("wu_code") : null);
        jobDtParam.setString("wc_code", wcInfo != null ? wcInfo.getString("wc_code") : null);
        jobDtParam.setString("team_code", teamInfo != null ? teamInfo.getString("team_code") : null);
        jobDtParam.setString("dev_code", devInfo != null ? devInfo.getString("dev_code") : null);
        // 排程明细负责人为空或为当前登录人员
        jobDtParam.setString("login_user_code", requestHelper.getUser().getUserCode());
        if ("y".equals(lbInfo.getString("isrp_tpwp"))) {
            // 重工作业
            jobDtParam.setInt("mo_job_type", 3);
        } else {
            // 小单作业
            jobDtParam.setInt("mo_job_type", 1);
        }
        // Details are tried in query order for each batch, and each detail's remaining capacity is
        // cached on its row as remain_qty, so later batches of the group see what earlier ones
        // took.
        DataTable jobDtList = masterDaoHelper.select(sql, jobDtParam);
        for (DataRowImpl grpLbInfo : grpList) {
            for (int i = 0; i < jobDtList.size(); i++) {
                DataRow jobDt = jobDtList.get(i);
                // The first detail whose free quantity, uncmp_qty minus now_job_qty less what earlier
                // batches of the group took, covers what is left of the batch wins. For example,
                // uncmp 100 and now 70 leave 30; a batch of 40 with wp_pass_qty 15 needs 25, so it fits.
                BigDecimal remainQty = jobDt.existsAndNotNull("remain_qty") ? jobDt.getNumeric("remain_qty") : NumberUtils.subtract(jobDt.getNumeric("uncmp_qty"), jobDt.getNumeric("now_job_qty"));
                jobDt.setNumeric("remain_qty", remainQty);
                DataRow lbInfoRow = grpLbInfo.getObject("lb_info", DataRow.class);
                BigDecimal diffQty = NumberUtils.subtract(lbInfoRow.getNumeric("lb_qty"), grpLbInfo.getNumeric("wp_pass_qty"));
                // 工序排程明细剩余数不足时继续下一笔排程明细
                if (NumberUtils.greaterEqual(remainQty, diffQty)) {
                    // 记录可以领取该批次的作业排程明细编号
                    grpLbInfo.setString("mo_job_dt_code", jobDt.getString("mo_job_dt_code"));
                    // params keeps only the most recent match; updateMoJobLb and addMesMoLbwp test
                    // it for presence, not as the key.
                    params.setString("mo_job_dt_code", jobDt.getString("mo_job_dt_code"));
                    // 领取后剩余的待报工数
                    BigDecimal addQty = NumberUtils.add(lbInfoRow.getNumeric("lb_qty"), grpLbInfo.getNumeric("wp_pass_qty"));
                    jobDt.setNumeric("remain_qty", NumberUtils.subtract(jobDt.getNumeric("remain_qty"), addQty));
                    break;
                }
            }
            // 批次 没有合适的排程明细
            if (grpLbInfo.notExistsOrIsEmpty("mo_job_dt_code")) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0657", new Object[]{lbInfo.getString("lb_code")}));
            }
        }
    }

    /**
     * Reloads a batch with its order, schedule, route and flow state, and rejects it when
     * lb_is_out or is_wp_cmp is y. It also sets lb_work_type on the passed row: lb_stat 1 gives 2,
     * otherwise the phase's masp0018 gives 1 when it is 1 and 2 for any other value. For lb_stat 1
     * with an lbwp_id it carries over the current sub row's mo_job_dt_code, and it sets
     * last_lb_work_type 1 and start_job_qty when a start record exists.
     */
    private DataRow checkLb(DataRow dataRow) {
        // 小单，当前工序，总数，离散，锁定，流转状态
        checkHelper.checkParams(dataRow, new String[]{"lb_code", "org_code"}, 9L);
        String sql = "select mml.org_code, mml.mo_code, mml.lb_code, mml.lb_qty, mml.init_lb_qty, mml.wp_sp_qty, mml.is_wp_cmp, mml.mo_tpwp_id, mml.wp_rs, mml.ng_judge_type, mml.is_sdcl,mml.lbwp_id, " +
                "mml.remark, bms.pl_code, pl.pl_name, mo.is_over, mo.is_cancel, mo.prod_code, mtrl.mtrl_name prod_name, mo.mo_stat, mo.cust_code, cust.cust_name, " +
                "bmt.wp_code, wp.wp_name,\n" +
                " mes_mo_lb_mas.heat_code,mes_mo_lb_mas.heat_lotno,mes_mo_lb_mas.wp_flow_qty,mes_mo_lb_mas.wp_pass_qty ,mes_mo_lb_mas.lb_is_out ,mes_mo_lb_mas.scrap_type " +
                ",mes_mo_lb_mas.isrp_tpwp ,mes_mo_lb_mas.rp_code ,mes_mo_lb_mas.wp_flow_stat,mes_mo_lb_mas.lb_stat \n" +
                " from mes_mo_lb mml\n" +
                "  left join bs_mo mo on mo.org_code = mml.org_code and mo.mo_code = mml.mo_code\n" +
                "  left join bs_mo_sched bms on bms.org_code = mo.org_code and bms.mo_code = mo.mo_code\n" +
                "  left join bs_pl pl on bms.org_code = pl.org_code and pl.pl_code = bms.pl_code\n" +
                "  left join bs_mtrl mtrl on mtrl.org_code = mo.org_code and mtrl.mtrl_code = mo.prod_code\n" +
                "  left join bs_cust cust on cust.cust_code = mo.cust_code\n" +
                "  left join bs_mo_tpwp bmt on bmt.mo_tpwp_id = mml.mo_tpwp_id and bmt.mo_code = mml.mo_code\n" +
                " left join bs_wp wp on wp.org_code = bmt.org_code and bmt.wp_code = wp.wp_code\n " +
                " left join mes_mo_lb_mas on mes_mo_lb_mas.org_code=mml.org_code and mes_mo_lb_mas.mo_code =mml.mo_code and mes_mo_lb_mas.lb_code=mml.lb_code \n " +
                " where mml.org_code =:org_code and mml.lb_code =:lb_code order by mml.created_date desc\n";
        DataRow lbInfo = masterDaoHelper.selectOne(sql, dataRow);
        if (lbInfo == null) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, new String[]{"lb_code", "org_code"}));
        }
        // 检查该批次是否已出货
        if ("y".equals(lbInfo.getString("lb_is_out"))) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0038", new Object[]{lbInfo.getString("lb_code")}));
        }
        // 是否完工 不允许 重复生产报工
        if ("y".equals(lbInfo.getString("is_wp_cmp"))) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0306", new Object[]{lbInfo.getString("lb_code")}));
        }
        // mo_job_dt_code is always present on the result, empty when no current sub row names a
        // detail, so callers can test it with existsAndNotEmpty.
        lbInfo.setString("mo_job_dt_code", "");
        if (lbInfo.getInt("lb_stat") == 1) {
            if (lbInfo.existsAndNotEmpty("lbwp_id")) {
                String lbwpSubSql = "select mo_job_dt_code from mes_mo_lbwp_sub where org_code=:org_code and lb_code=:lb_code and lbwp_id=:lbwp_id";
                DataRow lbwpSubRow = masterDaoHelper.selectOne(lbwpSubSql, lbInfo);
                if (lbwpSubRow != null && lbwpSubRow.existsAndNotEmpty("mo_job_dt_code")) {
                    lbInfo.setString("mo_job_dt_code", lbwpSubRow.getString("mo_job_dt_code"));
                }
                String lbwpMasSql = "select start_job_qty from mes_mo_lbwp_mas where lbwp_id=:lbwp_id and lb_work_type =1";
                DataRow lbwpMasRow = masterDaoHelper.selectOne(lbwpMasSql, lbInfo);
                if (lbwpMasRow != null) {
                    lbInfo.setInt("last_lb_work_type", 1);
                    lbInfo.setNumeric("start_job_qty", lbwpMasRow.getNumeric("start_job_qty"));
                }
            }
            dataRow.setInt("lb_work_type", 2);
        } else {
            // 大单次参数
            DataRow moInfo = checkHelper.checkData("bs_mo", lbInfo, 1L);
            int masp0018 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "masp0018", true);
            if (1 == masp0018) {
                // 批次第一次扫码工序/原地报工
                dataRow.setInt("lb_work_type", 1);
            } else {
                // 批次状态为未作业，为第一次扫描批次报工
                dataRow.setInt("lb_work_type", 2);
            }
        }
        return lbInfo;
    }

    /**
     * Re-reads a batch from mes_mo_lb by org_code, mo_code and lb_code; createMoSin uses it to
     * test is_wp_cmp and to read wp_pass_qty and lbtype_code.
     */
    private DataRow selMoLbInfo(DataRow param) {
        // 检查批次数据
        DataRow lbParams = new DataRowImpl();
        lbParams.setString("org_code", param.getString("org_code"));
        lbParams.setString("mo_code", param.getString("mo_code"));
        lbParams.setString("lb_code", param.getString("lb_code"));
        DataRow lbRow = checkHelper.checkData("mes_mo_lb", lbParams, 262145L);
        return lbRow;
    }

    /**
     * 查询小单制程主档
     */
    private DataRow selMoTpMasInfo(DataRow moInfo) {
        DataRow moTpParam = new DataRowImpl();
        moTpParam.setString("org_code", moInfo.getString("org_code"));
        moTpParam.setString("mo_code", moInfo.getString("mo_code"));
        moTpParam.setString("tp_code", moInfo.getString("tp_code"));
        // The route header is keyed by the order's tp_code; createMoSin reads auto_in and
        // autoin_store_code from it.
        DataRow moTpMasRow = checkHelper.checkData("bs_mo_tp_mas", moTpParam, 1L);
        return moTpMasRow;
    }
}
