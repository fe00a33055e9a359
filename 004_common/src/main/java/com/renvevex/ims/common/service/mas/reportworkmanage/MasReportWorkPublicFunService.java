/*
 * Works out which process route a batch follows and which steps come next, and holds checks and
 * writes shared by report-work flows. Route lookups start at getLbRoute: it first copies batch
 * master fields into the caller's lbInfo through fillLbMasInfo, then builds either the work-order
 * route or a repair route. Both routes are rows holding mo_code, mo_tpwps and mo_tpstrus, so
 * getLbNextWps and getNextClctWps handle them the same way. The other public methods are
 * independent checks and writes through masterDaoHelper. checkLbSendCheck must run before
 * saveLbSendCheck, which reads the qctp_checks row it leaves in the same params.
 */
package com.renvevex.ims.common.service.mas.reportworkmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.prodmanage.MasInvestNoMtrlLocService;
import com.renvevex.ims.common.service.mas.prodmanage.MasInvestService;
import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanCheckService;
import com.renvevex.ims.common.service.mas.wpmanage.MasLbScanSubmitService;
import com.renvevex.ims.common.service.mas.wpmanage.MasWpInvestService;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.common.service.qc.qcclmanage.QcClMasCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 报工公共方法：批次所在工艺路线（工单工艺或维修工艺）的下工序、工序属性，
 * 以及报工前后的共用检查（检验、先进先出、入库、送检、作业、工艺文件）
 */
public class MasReportWorkPublicFunService extends BaseService {

    /**
     * Most work-order lookups delegate to this service, and the repair route reuses its first and
     * last collection-step logic.
     */
    @Autowired
    private MasLbScanCheckService masLbScanCheckService;

    @Autowired
    private MasLbScanSubmitService masLbScanSubmitService;

    @Autowired
    private MasJobWorkService masJobWorkService;

    @Autowired
    private MasWpInvestService masWpInvestService;

    @Autowired
    private MasInvestService masInvestService;

    @Autowired
    private MasInvestNoMtrlLocService masInvestNoMtrlLocService;

    @Autowired
    private MesMoLbService mesMoLbService;

    @Autowired
    private QcClMasCommonService qcClMasCommonService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 工单工序
     */
    public List<DataRowImpl> getWpList(String orgCode, String moCode) {
        return masLbScanCheckService.getWpList(orgCode, moCode);
    }

    /**
     * 工单工序结构，并标记首末采集工序
     */
    public List<DataRowImpl> getTpstruList(String orgCode, String moCode, List<DataRowImpl> bsMoTpwps) {
        return masLbScanCheckService.getTpstruList(orgCode, moCode, bsMoTpwps);
    }

    /**
     * 最后扫码工序
     */
    public List<DataRow> getLastClctWp(List<DataRowImpl> tpstruList, List<DataRowImpl> tpwpList) {
        return masLbScanCheckService.getLastClctWp(tpstruList, tpwpList);
    }

    /**
     * 工单的最后扫码工序
     */
    public List<DataRow> getLastClctWp(String moCode, String orgCode) {
        // The arguments come as moCode then orgCode, the reverse of the other lookups. The process
        // list is loaded once and passed to both the structure lookup and the last-step lookup.
        List<DataRowImpl> wpList = this.getWpList(orgCode, moCode);
        List<DataRowImpl> tpstruList = this.getTpstruList(orgCode, moCode, wpList);
        return this.getLastClctWp(tpstruList, wpList);
    }

    /**
     * 工序生产进度
     */
    public DataRow getWpProg(DataRow moInfo, DataRow wpInfo, String wuCode) {
        return masLbScanCheckService.getWpProg(moInfo, wpInfo, wuCode);
    }

    /**
     * 获取批次下个工序：指定工序时校验其为批次的下工序，未指定时取序号最小的下工序；没有下工序时返回空行
     */
    public DataRow getLbNextWp(DataRow lbInfo, String wpCode) {
        // The route depends on the batch's repair state, so a batch under repair gets its next
        // steps from the repair route.
        DataRow route = this.getLbRoute(lbInfo);
        List<DataRowImpl> nextWps = this.getLbNextWps(lbInfo, route);
        // A new row is always returned. When there is no next step and no code was requested, the
        // row stays empty rather than null.
        DataRow nextWp = DataRowImpl.create();
        if (StringUtils.isEmpty(wpCode)) {
            // Without a requested code, the candidate with the smallest seq wins. For example,
            // candidates with seq 30 and 10 give the seq 10 row, copied into nextWp.
            nextWps.stream().min(Comparator.comparing(w -> w.getLong("seq"))).ifPresent(nextWp::addAll);
            return nextWp;
        }
        // A requested code must be among the candidates, and the first candidate with that wp_code
        // is used.
        DataRow findByWpCode = nextWps.stream().filter(w -> wpCode.equals(w.getString("wp_code"))).findFirst().orElse(null);
        if (null == findByWpCode) {
            // The error lists every allowed next step as code：name, so the user sees the valid
            // choices.
            List<String> nextWpNameList = nextWps.stream().map(w -> w.getString("wp_code") + "：" + w.getString("wp_name")).collect(Collectors.toList());
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822", new Object[]{lbInfo.getString("lb_code"), nextWpNameList}));
        }
        nextWp.addAll(findByWpCode);
        return nextWp;
    }

    /**
     * 查询批次在工单工艺上的下工序，指定工序时只返回该工序
     */
    public List<DataRow> searchWpInfo(DataRow lbInfo, String wpCode) {
        // Always uses the work-order route, even for a batch under repair, unlike getLbNextWp. An
        // empty wpCode keeps every candidate; an unknown code gives an empty list.
        DataRow route = this.getMoRoute(lbInfo.getString("org_code"), lbInfo.getString("mo_code"));
        return this.getLbNextWps(lbInfo, route).stream()
                .filter(w -> StringUtils.isEmpty(wpCode) || wpCode.equals(w.getString("wp_code")))
                .collect(Collectors.toList());
    }

    /**
     * 查询维修批次在维修工艺上的下工序
     */
    public List<DataRow> searchRpLbWpInfo(DataRow lbInfo) {
        DataRow route = this.getRpRoute(lbInfo);
        // Copies the steps into a new list typed as DataRow. getRpRoute throws when the repair
        // order has no valid mas_lb_tp row.
        return new ArrayList<>(this.getLbNextWps(lbInfo, route));
    }

    /**
     * 工单工艺上工序之后的采集工序
     */
    public void getNextClWp(DataRow lbInfo, DataRow wpInfo, DataTable nextClWpList) {
        DataRow route = this.getMoRoute(lbInfo.getString("org_code"), lbInfo.getString("mo_code"));
        // Appends to the caller's table without clearing it. The pass flag here is always y,
        // unlike getLbNextWps, where it follows wp_rs.
        nextClWpList.addRows(this.getNextClctWps(route, wpInfo.getString("wp_code")));
    }

    /**
     * 维修工艺上工序之后的采集工序
     */
    public void getRpNextClWp(DataRow lbInfo, DataRow wpInfo, DataTable nextClWpList) {
        DataRow route = this.getRpRoute(lbInfo);
        // Calls getRpRoute directly, so it uses the repair route whatever the batch's isrp_tpwp
        // flag is, and fails when no valid repair process exists.
        nextClWpList.addRows(this.getNextClctWps(route, wpInfo.getString("wp_code")));
    }

    /**
     * 查找工序属性：工序在批次所在工艺路线中是否首、末工序，下工序是否不良处理工序
     */
    public void searchWpFlag(DataRow lbInfo, DataRow wpInfo) {
        // Picks the route the same way as getLbNextWp, so the flags come from the repair route
        // while the batch is under repair.
        DataRow route = this.getLbRoute(lbInfo);
        List<DataRowImpl> wpList = route.getObject("mo_tpwps", List.class);
        // Matches by mo_tpwp_id first. On a repair route that key holds lb_tpwp_id, so an id from
        // the work-order route misses and the wp_code fallback takes the first step with that
        // code.
        DataRow routeWp = wpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))).findFirst().orElse(null);
        if (null == routeWp) {
            routeWp = wpList.stream().filter(w -> w.getString("wp_code").equals(wpInfo.getString("wp_code"))).findFirst().orElse(null);
        }
        // With no match, wpInfo is left unchanged and any flags already in it stay.
        if (null == routeWp) {
            return;
        }
        wpInfo.setString("is_first_wp", routeWp.getString("is_first_wp"));
        wpInfo.setString("is_last_wp", routeWp.getString("is_last_wp"));
        // A missing or empty route value becomes n, so callers get n instead of an empty value.
        wpInfo.setString("nextwp_is_ngdeal_wp", routeWp.existsAndNotEmpty("nextwp_is_ngdeal_wp") ? routeWp.getString("nextwp_is_ngdeal_wp") : "n");
    }

    /**
     * 批次所在的工艺路线：维修中的批次取维修工艺，否则取工单工艺
     */
    private DataRow getLbRoute(DataRow lbInfo) {
        this.fillLbMasInfo(lbInfo);
        // Needs both the y flag and a non-empty rp_code. A flag without a repair code falls back
        // to the work-order route.
        if ("y".equals(lbInfo.getString("isrp_tpwp")) && lbInfo.existsAndNotEmpty("rp_code")) {
            return this.getRpRoute(lbInfo);
        }
        return this.getMoRoute(lbInfo.getString("org_code"), lbInfo.getString("mo_code"));
    }

    private DataRow getMoRoute(String orgCode, String moCode) {
        List<DataRowImpl> wpList = this.getWpList(orgCode, moCode);
        // Same row shape as the one getRpRoute builds, so both route kinds can go through
        // getLbNextWps and getNextClctWps.
        DataRow route = DataRowImpl.create();
        route.setString("mo_code", moCode);
        route.setObject("mo_tpwps", wpList);
        route.setObject("mo_tpstrus", this.getTpstruList(orgCode, moCode, wpList));
        return route;
    }

    /**
     * 维修工艺：维修单的批次工艺工序及工序结构，工序ID同时作为mo_tpwp_id
     */
    private DataRow getRpRoute(DataRow lbInfo) {
        // Makes sure rp_code is on lbInfo, because callers may pass only the org, order and batch
        // codes.
        this.fillLbMasInfo(lbInfo);
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", lbInfo.getString("org_code"));
        dataRow.setString("mo_code", lbInfo.getString("mo_code"));
        dataRow.setString("rp_code", lbInfo.getString("rp_code"));
        String sql = "select lb_tp_id from mas_lb_tp where org_code =:org_code and rp_code =:rp_code and is_valid = 'y'";
        // Only a process with is_valid y for the repair order counts. If there is none, an
        // undefined-data error naming org_code and rp_code is thrown.
        DataRow masLbTp = masterDaoHelper.selectOne(sql, dataRow);
        if (null == masLbTp) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, "org_code", "rp_code"));
        }
        dataRow.setString("lb_tp_id", masLbTp.getString("lb_tp_id"));
        // lb_tpwp_id is aliased as mo_tpwp_id so every lookup keyed by mo_tpwp_id also works on
        // repair steps. Ordering by seq, then wp_code, gives a stable step order.
        sql = "select b.*, b.lb_tpwp_id mo_tpwp_id, w.wp_name from mas_lb_tpwp b\n"
                + " left join bs_wp w on w.org_code =:org_code and w.wp_code = b.wp_code\n"
                + " where b.lb_tp_id =:lb_tp_id order by b.seq asc, b.wp_code asc";
        List<DataRowImpl> wpList = masterDaoHelper.select(sql, dataRow).getRows();
        // Each step row is stamped with the batch's org and order codes, whatever mas_lb_tpwp
        // itself holds.
        for (DataRow wp : wpList) {
            wp.setString("org_code", lbInfo.getString("org_code"));
            wp.setString("mo_code", lbInfo.getString("mo_code"));
        }
        sql = "select b.* from mas_lb_tpstru b where b.lb_tp_id =:lb_tp_id";
        List<DataRowImpl> tpstruList = masterDaoHelper.select(sql, dataRow).getRows();
        DataRow route = DataRowImpl.create();
        route.setString("mo_code", lbInfo.getString("mo_code"));
        route.setObject("mo_tpwps", wpList);
        route.setObject("mo_tpstrus", tpstruList);
        // With no steps, the route is returned without links or first/last flags. getLbNextWps
        // then finds no current or first step and returns an empty list.
        if (wpList.isEmpty()) {
            return route;
        }
        // Links each structure row to its own step and, if it has a predecessor, to that step too.
        // Matching uses both wp_code and tp_seq, so a step that appears twice on the route links
        // to the right occurrence. The links are stored under bs_mo_tpwp and prev_bs_mo_tpwp
        // before the first and last collection-step lookups run.
        for (DataRow tpstru : tpstruList) {
            wpList.stream().filter(w -> w.getString("wp_code").equals(tpstru.getString("wp_code")) && w.getLong("tp_seq") == tpstru.getLong("tp_seq"))
                    .findFirst().ifPresent(w -> tpstru.setObject("bs_mo_tpwp", w));
            if (tpstru.existsAndNotEmpty("pre_wp_code")) {
                wpList.stream().filter(w -> w.getString("wp_code").equals(tpstru.getString("pre_wp_code")) && w.getLong("tp_seq") == tpstru.getLong("pre_tp_seq"))
                        .findFirst().ifPresent(w -> tpstru.setObject("prev_bs_mo_tpwp", w));
            }
        }
        List<DataRowImpl> firstWps = masLbScanCheckService.getFirstClctWp(lbInfo.getString("mo_code"), tpstruList, wpList);
        List<DataRow> lastWps = masLbScanCheckService.getLastClctWp(tpstruList, wpList);
        // A null result counts as no match, so every step is then flagged n.
        List<String> firstIds = null == firstWps ? new ArrayList<>() : firstWps.stream().map(w -> w.getString("mo_tpwp_id")).collect(Collectors.toList());
        List<String> lastIds = null == lastWps ? new ArrayList<>() : lastWps.stream().map(w -> w.getString("mo_tpwp_id")).collect(Collectors.toList());
        // The flags are written onto the step rows held in the route, the same objects
        // getLbNextWps later filters by is_first_wp.
        for (DataRow wp : wpList) {
            wp.setString("is_first_wp", firstIds.contains(wp.getString("mo_tpwp_id")) ? "y" : "n");
            wp.setString("is_last_wp", lastIds.contains(wp.getString("mo_tpwp_id")) ? "y" : "n");
        }
        return route;
    }

    /**
     * 批次的下工序：指定了下工序时取指定工序；未开始时取首工序；当前工序未完成时仍为当前工序；否则按结果取后续采集工序
     */
    @SuppressWarnings("unchecked")
    private List<DataRowImpl> getLbNextWps(DataRow lbInfo, DataRow route) {
        this.fillLbMasInfo(lbInfo);
        List<DataRowImpl> wpList = route.getObject("mo_tpwps", List.class);
        List<DataRowImpl> nextWps = new ArrayList<>();
        // An explicit next step wins when it exists on this route. If its id is not found, the
        // normal rules below apply.
        if (lbInfo.existsAndNotEmpty("next_mo_tpwp_id")) {
            wpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("next_mo_tpwp_id"))).findFirst().ifPresent(nextWps::add);
            if (nextWps.size() > 0) {
                return nextWps;
            }
        }
        DataRowImpl curWp = null;
        if (lbInfo.existsAndNotEmpty("mo_tpwp_id")) {
            curWp = wpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("mo_tpwp_id"))).findFirst().orElse(null);
        }
        // With no current step on the route (not started, or an id from the other route), every
        // step flagged first is returned, which may be several or none.
        if (null == curWp) {
            return wpList.stream().filter(w -> "y".equals(w.getString("is_first_wp"))).collect(Collectors.toList());
        }
        // Missing values default to wp_rs 99 and wp_flow_stat 0, which together meet the
        // stay-on-current-step condition below.
        int wpRs = lbInfo.existsAndNotEmpty("wp_rs") ? lbInfo.getInt("wp_rs") : 99;
        int wpFlowStat = lbInfo.existsAndNotEmpty("wp_flow_stat") ? lbInfo.getInt("wp_flow_stat") : 0;
        // 当前工序未完成时仍在当前工序
        if ("y".equals(curWp.getString("is_clct_wp")) && wpRs == 99 && wpFlowStat != 1) {
            // For example, a collection step with wp_rs 99 and wp_flow_stat 0 returns only that
            // step. With wp_flow_stat 1, or any other wp_rs, the next steps are looked up instead.
            nextWps.add(curWp);
            return nextWps;
        }
        List<DataRowImpl> tpstruList = route.getObject("mo_tpstrus", List.class);
        // wp_rs 0 passes n to the next-step lookup and every other value passes y, so the result
        // depends on the batch's last outcome.
        return masLbScanCheckService.getNextClctWp(0, route.getString("mo_code"), curWp.getString("wp_code"), wpRs == 0 ? "n" : "y", tpstruList);
    }

    @SuppressWarnings("unchecked")
    private List<DataRowImpl> getNextClctWps(DataRow route, String wpCode) {
        List<DataRowImpl> tpstruList = route.getObject("mo_tpstrus", List.class);
        // Unlike getLbNextWps, there is no current-step or result check: the steps after wpCode
        // are always looked up with y.
        return masLbScanCheckService.getNextClctWp(0, route.getString("mo_code"), wpCode, "y", tpstruList);
    }

    /**
     * 补充批次主档（MAS）信息
     */
    private void fillLbMasInfo(DataRow lbInfo) {
        // When both isrp_tpwp and wp_flow_stat are present, lbInfo counts as already filled, by an
        // earlier call or by the caller. So the query runs at most once per row, unless no master
        // row exists.
        if (lbInfo.exists("isrp_tpwp") && lbInfo.exists("wp_flow_stat")) {
            return;
        }
        String sql = "select isrp_tpwp, rp_code, wp_flow_stat, wp_flow_qty, wp_pass_qty, lb_stat from mes_mo_lb_mas\n"
                + " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
        // Keyed by lbInfo's own org_code, mo_code and lb_code, which the caller must supply.
        DataRow lbMas = masterDaoHelper.selectOne(sql, lbInfo);
        if (null != lbMas) {
            // Only absent keys are copied, so values the caller already set, such as an rp_code,
            // are kept. lbInfo is changed in place, and every caller holding it sees the added
            // fields.
            for (String key : lbMas.keySet()) {
                if (lbInfo.notExists(key)) {
                    lbInfo.setObject(key, lbMas.getObject(key));
                }
            }
        }
    }

    /**
     * 批次检验界线：已送检未完成检验的批次不能作业
     */
    public void checkLbQc(DataRow lbInfo) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", lbInfo.getString("org_code"));
        dataRow.setString("mo_code", lbInfo.getString("mo_code"));
        dataRow.setString("lb_code", lbInfo.getString("lb_code"));
        // Any sub-record of the batch with check_stat 2 blocks the work, whatever process step it
        // belongs to.
        String sql = "select lb_code, check_stat, cl_code from mes_mo_lbwp_sub\n"
                + " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and check_stat = 2";
        DataRow lbwpSub = masterDaoHelper.selectOne(sql, dataRow);
        if (null != lbwpSub) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(lbwpSub, "lb_code", "check_stat"));
        }
    }

    /**
     * 批次检验的标签类型：批次类型为容器时为箱号标签(2)，否则为产品标签(1)
     */
    public DataRow getQcLbType(DataRow lbCheck) {
        String sql = "select b.lpn_type from mes_mo_lb a\n"
                + " left join bs_lbtype b on a.org_code = b.org_code and a.lbtype_code = b.lbtype_code\n"
                + " where a.org_code =:org_code and a.mo_code =:mo_code and a.lb_code =:lb_code";
        DataRow lbType = masterDaoHelper.selectOne(sql, lbCheck);
        DataRow typeRow = DataRowImpl.create();
        // A missing batch, a missing type, or any lpn_type other than 2 gives 1.
        typeRow.setInt("cl_lb_type", null != lbType && lbType.getInt("lpn_type") == 2 ? 2 : 1);
        return typeRow;
    }

    /**
     * 工单当前工序可生产最大数量
     */
    public BigDecimal getMaxPqty(DataRow param) {
        return masLbScanSubmitService.getMaxPqty(param);
    }

    /**
     * 工单批自动入库
     */
    public void moInStore(DataRow params) {
        masLbScanSubmitService.moInStore(params);
    }

    /**
     * 工单自动入库前检查：启用自动入库时，阶段需设置入库类型(mesp0102)，入库仓库需有效
     */
    public void moInStoreCheck(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        // The route header is the bs_mo_tp_mas row whose tp_code is the work order's own tp_code.
        String tpSql = "select auto_in, autoin_store_code from bs_mo_tp_mas where org_code =:org_code and mo_code =:mo_code \n"
                + "and tp_code = (select tp_code from bs_mo where org_code=:org_code and mo_code=:mo_code) ";
        DataRow tpInfo = masterDaoHelper.selectOne(tpSql, params);
        // If there is no header, or auto_in is anything other than y, all checks are skipped. The
        // phase parameter and the store are checked only when auto inbound is on.
        if (null == tpInfo || !"y".equals(tpInfo.getString("auto_in"))) {
            return;
        }
        // A mo_info row already in params avoids a second bs_mo read.
        DataRow moRow = params.existsAndNotEmpty("mo_info") ? params.getObject("mo_info", DataRow.class) : checkHelper.checkData("bs_mo", params, 1L);
        // An empty mesp0102 for the order's phase blocks the operation. The message names the
        // phase and the parameter's display name.
        String mespValue = bsPhasePrmService.getString(params.getString("org_code"), moRow.getString("phase_code"), "mesp0102", false);
        if (StringUtils.isEmpty(mespValue)) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0183", new Object[]{moRow.getString("phase_code"),
                    messageHelper.get("phase_prm_name_key.mesp0102")}));
        }
        // 校验自动入库仓库
        DataRow storeParams = DataRowImpl.create();
        // This checkData overload takes the model and check type from the row itself, here applied
        // to the header's autoin_store_code.
        storeParams.setString("model_code", "bs_store");
        storeParams.setLong("check_type", 69641L);
        storeParams.setString("store_code", tpInfo.getString("autoin_store_code"));
        storeParams.setString("org_code", params.getString("org_code"));
        checkHelper.checkData(storeParams);
    }

    /**
     * 包箱入库检查：当前批次及包箱批次不能已在入库单中
     */
    public void masCheckInStore(DataRow mesWpContext) {
        List<String> lbCodeList = new ArrayList<>();
        // Collects codes from both the current batches and the new batches in the context; either
        // table may be absent.
        for (String key : new String[]{"cur_lbs", "new_lbs"}) {
            if (mesWpContext.existsAndNotEmpty(key)) {
                DataTable lbTable = mesWpContext.getObject(key, DataTable.class);
                lbCodeList.addAll(lbTable.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toList()));
            }
        }
        // Nothing to check when neither table has rows.
        if (lbCodeList.isEmpty()) {
            return;
        }
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        // A code matches when it equals either the inbound batch code or its ext_lb_code, so
        // batches recorded either way are caught.
        String sql = "select lb_code from mes_mo_sin_lb where org_code =:org_code and (lb_code in (:lb_code) or ext_lb_code in (:lb_code))";
        // Codes are queried group by group, as returned by BsUtils.splitList with size 500. The
        // first hit in any group throws, naming that inbound batch.
        for (List<String> grp : BsUtils.splitList(lbCodeList, 500)) {
            dataRow.setObject("lb_code", grp);
            DataRow sinLb = masterDaoHelper.selectOne(sql, dataRow);
            if (null != sinLb) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0836", new Object[]{sinLb.getString("lb_code")}));
            }
        }
    }

    /**
     * 维修单待合单信息：按维修单，或按工单及合单工序查询已完成、维修合格且未合单的维修单
     */
    public DataTable getRpMergeInfo(DataRow params) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        // Fixed filters keep only repair orders with rp_hd_stat 2, rp_result 1 and lb_merge_stat
        // 1. merge_qty falls back to rp_lb_qty when the repair batch has no mes_mo_lb row.
        String sql = "select a.org_code, a.rp_code, a.mo_code, a.lb_code, a.lbwp_id, a.rp_lb_code, a.rp_lb_qty, a.lb_rp_qty,"
                + " a.merge_wp_code, a.merge_tpwp_id, a.rp_wp_code, a.scrap_type, coalesce(b.lb_qty, a.rp_lb_qty) merge_qty\n"
                + " from mas_rp_hd a\n"
                + " left join mes_mo_lb b on a.org_code = b.org_code and a.mo_code = b.mo_code and a.rp_lb_code = b.lb_code\n"
                + " where a.org_code =:org_code and a.rp_hd_stat = 2 and a.rp_result = 1 and a.lb_merge_stat = 1";
        // Each optional filter is added only when given, so with none the query returns every
        // waiting repair order in the org. The wp_code parameter filters on merge_wp_code.
        if (params.existsAndNotEmpty("rp_code")) {
            dataRow.setString("rp_code", params.getString("rp_code"));
            sql = sql + " and a.rp_code =:rp_code";
        }
        if (params.existsAndNotEmpty("mo_code")) {
            dataRow.setString("mo_code", params.getString("mo_code"));
            sql = sql + " and a.mo_code =:mo_code";
        }
        if (params.existsAndNotEmpty("wp_code")) {
            dataRow.setString("merge_wp_code", params.getString("wp_code"));
            sql = sql + " and a.merge_wp_code =:merge_wp_code";
        }
        return masterDaoHelper.select(sql + " order by a.rp_code", dataRow);
    }

    /**
     * 工单状态检查：须为MAS阶段工单；工单完工后，未投入的批次按参数mesp0124不允许报工
     */
    public void checkMasInfo(DataRow mesWpContext) {
        // mo_info must be present; lb_info may be absent.
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow phaseParams = DataRowImpl.create();
        phaseParams.setString("org_code", moInfo.getString("org_code"));
        phaseParams.setString("phase_code", moInfo.getString("phase_code"));
        DataRow bsPhase = checkHelper.checkData("bs_phase", phaseParams, 9L);
        // Only phase_type 5 passes, and the error shows the type's display name from
        // columnMapHelper.
        if (5 != bsPhase.getInt("phase_type")) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0717", new Object[]{moInfo.getString("mo_code"),
                    columnMapHelper.getColumnValueName("phase_type", bsPhase.getInt("phase_type"))}));
        }
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        // Without lb_info, only the phase is checked.
        if (null == lbInfo) {
            return;
        }
        int mesP0124 = bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0124", false);
        // All three must hold: mo_stat 4, lb_info holding mo_tpwp_id as an empty value, and
        // mesp0124 equal to 1. A batch row with no mo_tpwp_id key at all is not blocked.
        if (moInfo.getInt("mo_stat") == 4 && lbInfo.existsAndIsEmpty("mo_tpwp_id") && 1 == mesP0124) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0917", new Object[]{moInfo.getString("mo_code"),
                    columnMapHelper.getColumnValueName("mo_stat", moInfo.getInt("mo_stat")), lbInfo.getString("lb_code")}));
        }
    }

    /**
     * 工单工艺文件校验
     */
    public void checkWpDraw(DataRow params) {
        DataRow moInfo = params.getObject("mo_info", DataRow.class);
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);
        masLbScanCheckService.checkWpDraw(moInfo, wpInfo);
    }

    /**
     * 工单、工序投产：待投产工单按BOM投料投产；工序待生产、重生产时工序开工
     */
    public void wpProduction(DataRow params) {
        DataRow moInfo = params.getObject("mo_info", DataRow.class);
        // Without wp_info, only the order-level start is considered.
        if (params.notExistsOrIsEmpty("wp_info")) {
            // Runs only when cal_res_type and mo_stat are both 1; otherwise the method does
            // nothing.
            if (1 == moInfo.getInt("cal_res_type") && 1 == moInfo.getInt("mo_stat")) {
                DataRow p = DataRowImpl.create();
                p.setString("org_code", moInfo.getString("org_code"));
                p.setString("mo_code", moInfo.getString("mo_code"));
                p.setString("pl_code", moInfo.getString("pl_code"));
                p.setDate("pbdate", moInfo.getDate("init_pbdate"));
                p.setString("phase_code", moInfo.getString("phase_code"));
                // include_pos 1 uses MasInvestService and any other value uses
                // MasInvestNoMtrlLocService. In both branches the save runs only after the check
                // returns.
                if (1 == moInfo.getInt("include_pos")) {
                    masInvestService.checkInvest(p);
                    masInvestService.saveInvest(p);
                } else {
                    masInvestNoMtrlLocService.checkInvestMo(p);
                    masInvestNoMtrlLocService.saveInvest(p);
                }
            }
            return;
        }
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);
        DataRow wpProgInfo = params.existsAndNotEmpty("wp_prog_info") ? params.getObject("wp_prog_info", DataRow.class) : null;
        // A missing wp_prog_info, or a wp_stat other than 1 or 5, leaves the step as it is.
        if (null == wpProgInfo || (1 != wpProgInfo.getInt("wp_stat") && 5 != wpProgInfo.getInt("wp_stat"))) {
            return;
        }
        // masWpInvestService takes a-prefixed keys. The work unit comes from the progress row, not
        // from wpInfo.
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", moInfo.getString("org_code"));
        p.setString("amo_code", moInfo.getString("mo_code"));
        p.setString("amo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        p.setString("awp_code", wpInfo.getString("wp_code"));
        p.setString("awu_code", wpProgInfo.getString("wu_code"));
        // The check runs before the start, as in the order-level branch.
        masWpInvestService.mesWpProductionCheck(p);
        masWpInvestService.mesWpProduction(p);
    }

    /**
     * 工单先进先出(masp0011)：同产品更早的工单（按masp0020取工单创建时间或交货日期）在本工序仍有待作业的批次时，不能先作业本工单批次；
     * 按masp0003的维度（班组、工作中心）管控时，只比较派工到同一班组、工作中心的工单
     *
     * @param jobDtInfo 当前派工明细(team_code, wc_code)，没有时不按维度管控
     */
    public void checkLbFifo(DataRow moInfo, DataRow lbInfo, DataRow wpInfo, String skipFifo, DataRow jobDtInfo) {
        // skipFifo y bypasses the rule entirely, before any parameter is read.
        if ("y".equals(skipFifo)) {
            return;
        }
        String orgCode = moInfo.getString("org_code");
        String phaseCode = moInfo.getString("phase_code");
        if (1 != bsPhasePrmService.getInt(orgCode, phaseCode, "masp0011", false)) {
            return;
        }
        // masp0020 equal to 2 compares delivery_date; any other value compares created_date. The
        // column name is always one of these two literals and is spliced into the SQL.
        String dateColumn = 2 == bsPhasePrmService.getInt(orgCode, phaseCode, "masp0020", false) ? "delivery_date" : "created_date";
        DataRow curMo = masterDaoHelper.selectOne("select " + dateColumn + " fifo_date from bs_mo where org_code =:org_code and mo_code =:mo_code", moInfo);
        // An order without that date is never blocked.
        if (null == curMo || curMo.notExistsOrIsNull("fifo_date")) {
            return;
        }
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("prod_code", moInfo.getString("prod_code"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        dataRow.setDate("fifo_date", curMo.getDate("fifo_date"));
        // A blocking batch belongs to another open, non-cancelled order for the same product with
        // an earlier date. It waits at this step through next_wp_code, is not complete there, has
        // wp_rs other than 0 and has a positive quantity.
        String sql = "select a.mo_code, a.lb_code from mes_mo_lb a\n"
                + " join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code\n"
                + " where a.org_code =:org_code and a.mo_code <>:mo_code and b.prod_code =:prod_code and b." + dateColumn + " <:fifo_date\n"
                + " and b.is_over = 'n' and b.is_cancel = 'n' and a.next_wp_code =:wp_code and a.is_wp_cmp = 'n' and a.wp_rs <> 0 and a.lb_qty > 0";
        int masp0003 = bsPhasePrmService.getInt(orgCode, phaseCode, "masp0003", false);
        // Dimension filtering needs jobDtInfo and the matching field: masp0003 1 with team_code,
        // or masp0003 2 with wc_code. For example, masp0003 2 with wc_code W1 counts only orders
        // with a dispatch detail for this step at W1. In every other case all such orders are
        // compared.
        if (null != jobDtInfo && ((1 == masp0003 && jobDtInfo.existsAndNotEmpty("team_code")) || (2 == masp0003 && jobDtInfo.existsAndNotEmpty("wc_code")))) {
            String dimColumn = 1 == masp0003 ? "team_code" : "wc_code";
            dataRow.setString(dimColumn, jobDtInfo.getString(dimColumn));
            sql = sql + "\n and exists (select 1 from mas_mo_job_dt d where d.org_code = a.org_code and d.wp_code =:wp_code"
                    + " and d.mo_job_code in (select j.mo_job_code from mas_mo_job j where j.org_code = a.org_code and j.mo_code = a.mo_code)"
                    + " and d." + dimColumn + " =:" + dimColumn + ")";
        }
        // Ordering by the date column, then batch creation time, makes the message name the oldest
        // blocking batch.
        DataRow earlierLb = masterDaoHelper.selectOne(sql + "\n order by b." + dateColumn + ", a.created_date", dataRow);
        if (null != earlierLb) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0588", new Object[]{wpInfo.getString("wp_code"), earlierLb.getString("lb_code")}));
        }
    }

    /**
     * 报工数据检查：工单启用派工时检查批次的派工任务
     */
    public void masCheckData(DataRow params) {
        // A mo_info already in params is reused; otherwise bs_mo is loaded.
        DataRow moInfo = params.existsAndNotEmpty("mo_info") ? params.getObject("mo_info", DataRow.class) : checkHelper.checkData("bs_mo", params, 1L);
        // Orders without use_job y skip the dispatch check, and params is not touched.
        if (!"y".equals(moInfo.getString("use_job"))) {
            return;
        }
        // Stores the loaded order in params, so later steps reading params get it without another
        // read.
        params.setObject("mo_info", moInfo);
        // lb_code, wp_code and batch are filled only when missing, from lb_info and wp_info, with
        // batch defaulting to n, before checkJob runs.
        if (params.notExistsOrIsEmpty("lb_code") && params.existsAndNotEmpty("lb_info")) {
            params.setString("lb_code", params.getObject("lb_info", DataRow.class).getString("lb_code"));
        }
        if (params.notExistsOrIsEmpty("wp_code") && params.existsAndNotEmpty("wp_info")) {
            params.setString("wp_code", params.getObject("wp_info", DataRow.class).getString("wp_code"));
        }
        if (params.notExistsOrIsEmpty("batch")) {
            params.setString("batch", "n");
        }
        masJobWorkService.checkJob(params);
    }

    /**
     * 开工时记录作业数据：派工任务中的批次改为加工中
     */
    public void saveJobData(DataRow params) {
        // No job_list means there are no dispatch tasks to start.
        if (params.notExistsOrIsEmpty("job_list")) {
            return;
        }
        DataTable jobTable = params.getObject("job_list", DataTable.class);
        DataRow lbInfo = params.getObject("lb_info", DataRow.class);
        // The batch code from lb_info is preferred over a bare lb_code in params.
        String lbCode = null != lbInfo ? lbInfo.getString("lb_code") : params.getString("lb_code");
        String sql = "select org_code, mo_job_dt_code, lb_code, lb_job_stat, real_stime from mas_mo_job_lb\n"
                + " where org_code =:org_code and mo_job_dt_code =:mo_job_dt_code and lb_code =:lb_code";
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow jobDt : jobTable.getRows()) {
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", params.getString("org_code"));
            dataRow.setString("mo_job_dt_code", jobDt.getString("mo_job_dt_code"));
            dataRow.setString("lb_code", lbCode);
            DataRow jobLb = masterDaoHelper.selectOne(sql, dataRow);
            // Only task batches with lb_job_stat 1 move to 2, with real_stime set to the server
            // time. Missing rows and other states are skipped without error.
            if (null == jobLb || 1 != jobLb.getInt("lb_job_stat")) {
                continue;
            }
            // Each update row carries the values as read under old_ keys, alongside the new
            // values.
            DataRow update = DataRowImpl.create();
            update.setObject("old_org_code", jobLb.getObject("org_code"));
            update.setObject("old_mo_job_dt_code", jobLb.getObject("mo_job_dt_code"));
            update.setObject("old_lb_code", jobLb.getObject("lb_code"));
            update.setObject("old_lb_job_stat", jobLb.getObject("lb_job_stat"));
            update.setInt("lb_job_stat", 2);
            update.setObject("old_real_stime", jobLb.getObject("real_stime"));
            update.setDate("real_stime", masterDaoHelper.getServerDateTime());
            updateList.add(update);
        }
        // All changes go out in one updateTable call, and no call is made when nothing qualified.
        if (updateList.size() > 0) {
            masterDaoHelper.updateTable("mas_mo_job_lb", updateList);
        }
    }

    /**
     * 送检前检查：批次需为未送检(4)，工单工序需设置检验类型；检查通过的检验单存入qctp_checks
     *
     * @param params aorg_code, amo_code(可空), awp_code, amo_lb_list(lbwp_sub_id, lb_code, mo_code)
     */
    public void checkLbSendCheck(DataRow params) {
        DataTable lbTable = params.getObject("amo_lb_list", DataTable.class);
        List<DataRow> subList = new ArrayList<>();
        String sql = "select lbwp_sub_id, org_code, mo_code, lb_code, mo_tpwp_id, wp_code, lbwp_pass_qty, check_stat from mes_mo_lbwp_sub\n"
                + " where org_code =:org_code and lbwp_sub_id =:lbwp_sub_id";
        // Every listed sub-record must exist, must belong to amo_code when given, and must have
        // check_stat 4. The first failure throws before any inspection is prepared.
        for (DataRow lb : lbTable.getRows()) {
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", params.getString("aorg_code"));
            dataRow.setString("lbwp_sub_id", lb.getString("lbwp_sub_id"));
            DataRow sub = masterDaoHelper.selectOne(sql, dataRow);
            if (null == sub) {
                dataRow.setString("lb_code", lb.getString("lb_code"));
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, "org_code", "lb_code"));
            }
            if (params.existsAndNotEmpty("amo_code") && !params.getString("amo_code").equals(sub.getString("mo_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("mas.msg.0222", new Object[]{sub.getString("lb_code"), sub.getString("mo_code"), params.getString("amo_code")}));
            }
            checkHelper.checkStat(sub, "lb_code", "check_stat", 4);
            subList.add(sub);
        }
        DataTable qcChecks = new DataTable();
        // Sub-records are grouped by work order, giving one prepared inspection per order.
        Map<String, List<DataRow>> subByMo = subList.stream().collect(Collectors.groupingBy(sub -> sub.getString("mo_code")));
        for (Map.Entry<String, List<DataRow>> entry : subByMo.entrySet()) {
            List<DataRow> subs = entry.getValue();
            DataRow moParams = DataRowImpl.create();
            moParams.setString("org_code", params.getString("aorg_code"));
            moParams.setString("mo_code", entry.getKey());
            DataRow moInfo = checkHelper.checkData("bs_mo", moParams, 1L);
            // The first sub-record's mo_tpwp_id picks the inspection type for the whole group.
            moParams.setString("mo_tpwp_id", subs.get(0).getString("mo_tpwp_id"));
            String qcSql = "select a.qctp_code from bs_mo_tpwp_qctp a\n"
                    + " left join qc_qctp_type b on a.org_code = b.org_code and a.qctp_code = b.qctp_code\n"
                    + " where a.org_code =:org_code and a.mo_tpwp_id =:mo_tpwp_id order by b.qcorder";
            // The first type in qcorder order is used. If no type is configured for the step, an
            // error is thrown.
            DataRow qcRow = masterDaoHelper.selectOne(qcSql, moParams);
            if (null == qcRow) {
                throw new BusinessException(messageHelper.get("mas.msg.0215"));
            }
            DataRow qcCheck = DataRowImpl.create();
            qcCheck.setString("org_code", moInfo.getString("org_code"));
            qcCheck.setString("mo_code", moInfo.getString("mo_code"));
            qcCheck.setString("mtrl_code", moInfo.getString("prod_code"));
            qcCheck.setString("qctp_code", qcRow.getString("qctp_code"));
            qcCheck.setString("sd_wp_code", params.getString("awp_code"));
            qcCheck.setString("cust_code", moInfo.getString("cust_code"));
            qcCheck.setString("lotno", moInfo.getString("prod_lotno"));
            qcCheck.setString("sku_code", moInfo.getString("prod_sku_code"));
            qcCheck.setString("sd_trx_code", moInfo.getString("mo_code"));
            // The label type comes from the first sub-record's batch, looked up by its org, order
            // and batch codes.
            qcCheck.setInt("cl_lb_type", this.getQcLbType(subs.get(0)).getInt("cl_lb_type"));
            DataTable lpns = new DataTable();
            // Each sub-record becomes one lpn row with a new ext_seq and its lbwp_pass_qty as the
            // quantity. For example, batches passing 10 and 5 give lpns of 10 and 5 under one
            // inspection.
            for (DataRow sub : subs) {
                DataRowImpl lpn = new DataRowImpl();
                lpn.setString("ext_seq", uuidHelper.next());
                lpn.setNumeric("lpn_qty", sub.getNumeric("lbwp_pass_qty"));
                lpn.setString("lpn", sub.getString("lb_code"));
                lpns.add(lpn);
            }
            qcCheck.setObject("lpns", lpns);
            // lbwp_subs is attached only after the check; saveLbSendCheck uses it to know which
            // sub-records to update.
            qcClMasCommonService.checkInspectByWpQc(qcCheck);
            qcCheck.setObject("lbwp_subs", subs);
            qcChecks.add((DataRowImpl) qcCheck);
        }
        params.setObject("qctp_checks", qcChecks);
    }

    /**
     * 送检：生成检验单，批次改为已送检(2)并记录检验单
     */
    @SuppressWarnings("unchecked")
    public void saveLbSendCheck(DataRow params) {
        // Needs qctp_checks from checkLbSendCheck in the same params. Each prepared row is saved
        // as one inspection, and its returned cl_code is written to all of that row's sub-records.
        DataTable qcChecks = params.getObject("qctp_checks", DataTable.class);
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow qcCheck : qcChecks.getRows()) {
            DataRow qcInfo = qcClMasCommonService.saveInspectByWpQc(qcCheck);
            List<DataRow> subs = (List<DataRow>) qcCheck.getObject("lbwp_subs", List.class);
            for (DataRow sub : subs) {
                DataRow update = DataRowImpl.create();
                update.setObject("old_lbwp_sub_id", sub.getObject("lbwp_sub_id"));
                update.setObject("old_check_stat", sub.getObject("check_stat"));
                update.setInt("check_stat", 2);
                update.setString("qctp_code", qcCheck.getString("qctp_code"));
                update.setString("cl_code", qcInfo.getString("cl_code"));
                updateList.add(update);
            }
        }
        // All sub-records are updated in one call, after every inspection is saved.
        if (updateList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lbwp_sub", updateList);
        }
    }

    /**
     * 拆分批次的工序工单信息：复制原批次的工序记录到新批次，原批次当前工序的复制记录按新批次结果更新，并作为新批次的当前记录
     *
     * @param lbInfo org_code, mo_code, lb_code, src_lb_code, wp_rs
     */
    public void addLbWpInfo(DataRow lbInfo) {
        checkHelper.checkParams(lbInfo, new String[]{"org_code", "mo_code", "lb_code", "src_lb_code"}, 3L);
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", lbInfo.getString("org_code"));
        dataRow.setString("mo_code", lbInfo.getString("mo_code"));
        dataRow.setString("lb_code", lbInfo.getString("lb_code"));
        dataRow.setString("src_lb_code", lbInfo.getString("src_lb_code"));
        // Both batches must already exist in the same order. The same query reads the new batch's
        // lb_qty and current lbwp_id, then the source's.
        String sql = "select lb_code, lb_qty, lbwp_id, wp_rs from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
        DataRow newLb = masterDaoHelper.selectOne(sql, dataRow);
        if (null == newLb) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(dataRow, "org_code", "mo_code", "lb_code"));
        }
        DataRow srcParams = DataRowImpl.create();
        srcParams.addAll(dataRow);
        srcParams.setString("lb_code", lbInfo.getString("src_lb_code"));
        DataRow srcLb = masterDaoHelper.selectOne(sql, srcParams);
        if (null == srcLb) {
            throw new BusinessException(checkHelper.getColumnUndefinedMsg(srcParams, "org_code", "mo_code", "lb_code"));
        }
        // Reads the source's full step history, oldest first by lbwp_pbdate, then lbwp_id.
        sql = "select lbwp_id, org_code, mo_code, lb_code, lb_qty, lb_sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, wp_code, pl_code,"
                + " dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, next_wp_code, is_tf_lb, new_lbtype_code,"
                + " new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, cur_wvalue,"
                + " wp_flow_stat, retest_stat, is_wp_cmp, bat_lbwp_id, et_side, track_num, sd_cl_user, sd_cl_date, pallet_code, rework_tp_code,"
                + " is_lbwp_copy, pre_mo_tpwp_id, pre_wp_code, remark\n"
                + " from mes_mo_lbwp where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code order by lbwp_pbdate, lbwp_id";
        DataTable srcLbwps = masterDaoHelper.select(sql, srcParams);
        // A source without history copies nothing, and the new batch row is left unchanged.
        if (srcLbwps.isEmpty()) {
            return;
        }
        List<DataRow> addList = new ArrayList<>();
        String curLbwpId = null;
        // Every copy gets a new id, the new batch code and quantity, the source batch code and
        // is_lbwp_copy y. All other columns are copied as read.
        for (DataRow srcLbwp : srcLbwps.getRows()) {
            DataRow add = DataRowImpl.create();
            add.addAll(srcLbwp);
            add.setString("lbwp_id", uuidHelper.next());
            add.setString("lb_code", lbInfo.getString("lb_code"));
            add.setNumeric("lb_qty", newLb.getNumeric("lb_qty"));
            add.setString("src_lb_code", lbInfo.getString("src_lb_code"));
            add.setString("is_lbwp_copy", "y");
            // The copy of the source's current record takes the requested wp_rs, when given, and
            // becomes the new batch's current record.
            if (srcLbwp.getString("lbwp_id").equals(srcLb.getString("lbwp_id"))) {
                if (lbInfo.existsAndNotEmpty("wp_rs")) {
                    add.setInt("wp_rs", lbInfo.getInt("wp_rs"));
                }
                curLbwpId = add.getString("lbwp_id");
            }
            // A record whose bat_lbwp_id is its own id now points to its copy. bat_lbwp_id values
            // naming other records keep the source ids.
            if (srcLbwp.getString("lbwp_id").equals(srcLbwp.getString("bat_lbwp_id"))) {
                add.setString("bat_lbwp_id", add.getString("lbwp_id"));
            }
            addList.add(add);
        }
        masterDaoHelper.insertTable("mes_mo_lbwp", addList);
        // If the source's current lbwp_id is not in its history, the last copy (latest
        // lbwp_pbdate) is used. For example, copies A, B and C give C.
        if (null == curLbwpId) {
            curLbwpId = addList.get(addList.size() - 1).getString("lbwp_id");
        }
        // The update row carries the new batch's keys and its current lbwp_id as old_ values, and
        // the chosen copy as the new lbwp_id. wp_rs changes only when given.
        DataRow update = DataRowImpl.create();
        update.setObject("old_org_code", lbInfo.getString("org_code"));
        update.setObject("old_mo_code", lbInfo.getString("mo_code"));
        update.setObject("old_lb_code", lbInfo.getString("lb_code"));
        update.setObject("old_lbwp_id", newLb.getObject("lbwp_id"));
        update.setString("lbwp_id", curLbwpId);
        if (lbInfo.existsAndNotEmpty("wp_rs")) {
            update.setObject("old_wp_rs", newLb.getObject("wp_rs"));
            update.setInt("wp_rs", lbInfo.getInt("wp_rs"));
        }
        masterDaoHelper.updateTable("mes_mo_lb", update);
    }

    /**
     * 批次投入到指定工单：批次当前在其他工单且已完工（或报废判定）时，按工单组件检查后在指定工单中建立批次，原批次标记为已转单
     *
     * @param params org_code, mo_code, lb_code
     */
    public void masMoRttAdd(DataRow params) {
        // Without an order code or a batch code, nothing happens.
        if (params.notExistsOrIsEmpty("mo_code") || params.notExistsOrIsEmpty("lb_code")) {
            return;
        }
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", params.getString("org_code"));
        dataRow.setString("mo_code", params.getString("mo_code"));
        dataRow.setString("lb_code", params.getString("lb_code"));
        // Takes the batch's most recently created mes_mo_lb row in any order, so its latest
        // placement is the source.
        String sql = "select a.*, b.prod_code from mes_mo_lb a\n"
                + " left join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code\n"
                + " where a.org_code =:org_code and a.lb_code =:lb_code order by a.created_date desc";
        DataRow srcLb = masterDaoHelper.selectOne(sql, dataRow);
        // Skipped when the batch is unknown, already in the target order, or already transferred
        // (is_chg_lb y).
        if (null == srcLb || srcLb.getString("mo_code").equals(dataRow.getString("mo_code")) || "y".equals(srcLb.getString("is_chg_lb"))) {
            return;
        }
        DataRow moInfo = checkHelper.checkData("bs_mo", dataRow, 1L);
        // The target order must have init_lbtype_code. A row that lacks the key entirely does not
        // raise this error.
        if (moInfo.existsAndIsEmpty("init_lbtype_code")) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1173", new Object[]{moInfo.getString("mo_code")}));
        }
        // 未完工的批次只有报废判定时可以转单
        if ("n".equals(srcLb.getString("is_wp_cmp")) && srcLb.getInt("ng_judge_type") != 3) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0811", new Object[]{srcLb.getString("lb_code"), srcLb.getString("mo_code")}));
        }
        // 批次的产品须为工单的组件
        dataRow.setString("mn_code", moInfo.getString("mo_code"));
        dataRow.setString("mtrl_code", srcLb.getString("prod_code"));
        if (!masterDaoHelper.hasData("select 1 from bs_mn_mtrl where org_code =:org_code and mn_code =:mn_code and mtrl_code =:mtrl_code", dataRow)) {
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0813", new Object[]{moInfo.getString("mo_code"), srcLb.getString("mo_code"), srcLb.getString("prod_code")}));
        }
        DataRow qtyParams = DataRowImpl.create();
        qtyParams.setString("org_code", moInfo.getString("org_code"));
        qtyParams.setString("mo_code", moInfo.getString("mo_code"));
        // Checks one batch of the source quantity against the target order's quantities before
        // anything is written.
        qtyParams.setNumeric("lb_num", BigDecimal.ONE);
        qtyParams.setNumeric("lb_qty", srcLb.getNumeric("lb_qty"));
        mesMoLbService.checkLbQtyExceMoPqtys(qtyParams);

        // The new batch keeps the same batch code under the target order, and records the source
        // order and batch.
        DataRow newLb = DataRowImpl.create();
        newLb.setString("org_code", moInfo.getString("org_code"));
        newLb.setString("mo_code", moInfo.getString("mo_code"));
        newLb.setString("lb_code", srcLb.getString("lb_code"));
        newLb.setNumeric("lb_qty", srcLb.getNumeric("lb_qty"));
        newLb.setNumeric("init_lb_qty", srcLb.getNumeric("lb_qty"));
        newLb.setString("lbtype_code", moInfo.getString("init_lbtype_code"));
        newLb.setString("src_lb_code", srcLb.getString("lb_code"));
        newLb.setString("src_mo_code", srcLb.getString("mo_code"));
        // wp_rs 0 is kept and any other result starts as 99, so a batch at 0 stays at 0 in the new
        // order.
        newLb.setInt("wp_rs", srcLb.getInt("wp_rs") == 0 ? 0 : 99);
        newLb.setInt("ng_judge_type", srcLb.getInt("ng_judge_type"));
        newLb.setString("rma_code", srcLb.getString("rma_code"));
        masterDaoHelper.insertTable("mes_mo_lb", newLb);
        // The new master row has isrp_tpwp n, zero passed quantity, and zero flow and batch
        // states, so getLbRoute uses the work-order route for this batch.
        DataRow newLbMas = DataRowImpl.create();
        newLbMas.setString("org_code", moInfo.getString("org_code"));
        newLbMas.setString("mo_code", moInfo.getString("mo_code"));
        newLbMas.setString("lb_code", srcLb.getString("lb_code"));
        newLbMas.setNumeric("wp_pass_qty", BigDecimal.ZERO);
        newLbMas.setString("lb_is_out", "n");
        newLbMas.setString("isrp_tpwp", "n");
        newLbMas.setInt("wp_flow_stat", 0);
        newLbMas.setInt("lb_stat", 0);
        masterDaoHelper.insertTable("mes_mo_lb_mas", newLbMas);

        // Marks the source row as transferred to the target order, with the current user and the
        // server time, and carries its keys and prior transfer values under old_ keys.
        DataRow update = DataRowImpl.create();
        update.setObject("old_org_code", srcLb.getObject("org_code"));
        update.setObject("old_mo_code", srcLb.getObject("mo_code"));
        update.setObject("old_lb_code", srcLb.getObject("lb_code"));
        update.setObject("old_is_chg_lb", srcLb.getObject("is_chg_lb"));
        update.setObject("old_chg_mo_code", srcLb.getObject("chg_mo_code"));
        update.setObject("old_chglb_user", srcLb.getObject("chglb_user"));
        update.setString("is_chg_lb", "y");
        update.setString("chg_mo_code", moInfo.getString("mo_code"));
        update.setString("chglb_user", requestHelper.getUser().getUserCode());
        update.setDate("chglb_date", masterDaoHelper.getServerDateTime());
        masterDaoHelper.updateTable("mes_mo_lb", update);
    }
}
