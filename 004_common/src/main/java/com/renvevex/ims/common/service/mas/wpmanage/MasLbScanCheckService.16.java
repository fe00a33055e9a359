package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportAutoLdService;
import com.renvevex.ims.common.service.mas.reportworkmanage.MasReportWorkPublicFunService;
import com.renvevex.ims.common.service.mas.reportworkmanage.RpMergeService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanCheckService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private MasReportWorkPublicFunService masReportWorkPublicFunService;

    @Autowired
    private RpMergeService rpMergeService;

    @Autowired
    private MasReportAutoLdService masReportAutoLdService;

    /**
     * Decides whether the current lots may pass this sampling process without scanning. An empty
     * sampling history means they may.
     */
    public boolean jumpEnable(DataRow bsMoTpwpForm, DataRow mesWpContext) {

        boolean flag = true;
        int isRndWpType = bsMoTpwpForm.getInt("is_rnd_wp_type");
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        int wpRndType = bsMoTpwpForm.getInt("rnd_wp_type");
        BigDecimal rndWpNu = bsMoTpwpForm.getNumeric("rnd_wp_nu");
        BigDecimal rndWpDe = bsMoTpwpForm.getNumeric("rnd_wp_de");

        // 主批次是否可以跳转
        List<DataRowImpl> lbRndList = new ArrayList();
        DataTable mesMoRndlbDataTable = new DataTable();
        List<String> lbCodeList =
                curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList());
        // Lot codes are queried in chunks of 200 to keep each IN list bounded. Results from all
        // chunks are appended into one table.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 200);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", bsMoTpwpForm.getString("mo_tpwp_id"));
        for (List<String> grp : grpList) {

            dataRow.setObject("lb_code", grp);
            String sql = "select m.* from mes_mo_rndlb m\n"
                    + " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.lb_code in (:lb_code) order by m.created_date desc";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            mesMoRndlbDataTable.addRows(dataTable.getRows());
        }

        if (mesMoRndlbDataTable.isNotEmpty()) {
            lbRndList = mesMoRndlbDataTable.getRows();
        }

        if (lbRndList.size() < 1) { // 该工序没有抽检过，那么当前批次可以跳转
            return true;
        }

        // 将当前批次中的本工序的抽检组进行分组
        Map<String, List<DataRow>> lbRndsByGrp = lbRndList.stream()
                .collect(Collectors.groupingBy(rndLb -> rndLb.getString("rnd_grp")));

        // The first group that cannot skip stops the loop. The method returns true only when every
        // group passes.
        for (Map.Entry<String, List<DataRow>> entry : lbRndsByGrp.entrySet()) {

            BigDecimal batchQty = BigDecimal.ZERO; // 批次数量
            BigDecimal jumpQty = BigDecimal.ZERO; // 跳转数量
            BigDecimal curLbRndQty = BigDecimal.ZERO; // 已抽检数量
            // The same parameter row is reused. This query binds only org_code, mo_code and
            // rnd_grp, so it sums the whole group across processes rather than just the current
            // lots.
            dataRow.setString("rnd_grp", entry.getKey());
            String sql = "select m.* from mes_mo_rndlb m\n"
                    + " where m.org_code =:org_code and m.mo_code =:mo_code and m.rnd_grp =:rnd_grp";
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            // 汇总抽检组内批次的数量
            for (DataRow rndlbDataRow : dataTable.getRows()) {
                batchQty = NumberUtils.add(batchQty, rndlbDataRow.getNumeric("lb_qty"));
                if ("y".equals(rndlbDataRow.getString("is_skip_rnd"))) {
                    jumpQty = NumberUtils.add(jumpQty, rndlbDataRow.getNumeric("lb_qty"));
                }
                if ("y".equals(rndlbDataRow.getString("is_rnd_cmp"))) {
                    curLbRndQty = NumberUtils.add(curLbRndQty, rndlbDataRow.getNumeric("lb_qty"));
                }
            }
            if (isRndWpType == 2 && wpRndType == 2) { // 按订单抽检时，以订单数量作为批次数量
                batchQty = moInfo.getNumeric("p_qty");
            }

            // A batch no larger than the denominator is raised to it, so a small batch still
            // yields at least the ratio's numerator. Example: nu 1, de 10, batch 3 becomes 10 and
            // should-sample becomes 1.
            if (NumberUtils.lessEqual(batchQty, rndWpDe)) {
                batchQty = rndWpDe;
            }
            // 应抽检的数量
            BigDecimal shouldRndQty = NumberUtils.multiply(batchQty,
                    NumberUtils.divide(rndWpNu, rndWpDe, 4, RoundingMode.HALF_UP), 0, RoundingMode.HALF_UP);
            // Type 2 blocks skipping while fewer than the required quantity has been sampled.
            // Groups whose required sample is zero or less bypass this rule and go on to the
            // surplus check.
            if (bsMoTpwpForm.getInt("bat_qc_rnd_type") == 2 && // 抽检不给跳转
                    NumberUtils.greater(shouldRndQty, BigDecimal.ZERO)
                    && NumberUtils.less(curLbRndQty, shouldRndQty)) { // 应抽检数不大于0时，不进行规则判断
                // 该组不能跳转，那么该组的工序需要扫描
                flag = false;
                // Scanning at a different process than this one is rejected outright. Scanning at
                // this process only returns false.
                if (mesWpContext.existsAndNotEmpty("wp_code")
                        && !mesWpContext.getString("wp_code").equals(bsMoTpwpForm.getString("wp_code"))) {
                    DataRow mesMoRndlbForm = entry.getValue().get((entry.getValue().size() - 1));
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822",
                            new Object[]{mesMoRndlbForm.getString("lb_code"),
                                    "[" + bsMoTpwpForm.getString("wp_code") + "："
                                            + bsMoTpwpForm.getString("wp_name") + "]"}));
                }
                break;
            }
            BigDecimal curSkipQty = BigDecimal.ZERO; // 本批次已过站多少数量
            // 本抽检组中批次的总数量
            for (DataRow rndlbForm : entry.getValue()) {
                // get(0) always finds a row, because every sampling row was selected with lb_code
                // in the current lot codes. With duplicate lot codes in cur_lbs, only the first is
                // used.
                DataRow mesMoLbForm = curLbDataTable.stream().filter(o -> o.getString("lb_code").equals(rndlbForm.getString("lb_code"))).collect(Collectors.toList()).get(0);
                curSkipQty = NumberUtils.add(curSkipQty, mesMoLbForm.getNumeric("lb_qty"));
                // 加组批抽检容量
                if(mesMoLbForm.existsAndNotEmpty("lb_grp_capacity")){
                    curSkipQty = NumberUtils.add(curSkipQty, mesMoLbForm.getNumeric("lb_grp_capacity"));
                }
            }
            // Whatever remains of the group after skipped, current and already sampled quantities
            // must still be able to cover the outstanding sample. Example: batch 100, should 10,
            // skipped 20, current lots 30, sampled 5 gives surplus 45 against an outstanding 5, so
            // the group may skip.
            BigDecimal surplusQty = NumberUtils.subtract(batchQty, jumpQty).subtract(curSkipQty).subtract(curLbRndQty);
            if (NumberUtils.greaterEqual(surplusQty, NumberUtils.subtract(shouldRndQty, curLbRndQty))) {
                // 剩余数量大于等于还需抽检的数量则可以跳转，继续判断下一组
                continue;
            }

            // 该组不能跳转，那么该组的工序需要扫描
            flag = false;
            if (mesWpContext.existsAndNotEmpty("wp_code")
                    && !mesWpContext.getString("wp_code").equals(bsMoTpwpForm.getString("wp_code"))) {
                DataRow mesMoRndlbForm = entry.getValue().get((entry.getValue().size() - 1));
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0822",
                        new Object[]{mesMoRndlbForm.getString("lb_code"),
                                "[" + bsMoTpwpForm.getString("wp_code") + "："
                                        + bsMoTpwpForm.getString("wp_name") + "]"}));
            }
            break;
        }

        return flag;
    }


    /**
     * Builds the processes affected by the current lots: the previous non-collection ones
     * (reversed), then the current one, then the following ones when it is the last process and a
     * lot passed.
     */
    private List<DataRow> getRelationWps(DataRow mesWpContext) {
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        List<DataRowImpl> tpstruList = mesWpContext.getObject("mo_tpstrus", List.class);
        List<DataRowImpl> tpwpList = mesWpContext.getObject("mo_tpwps", List.class);
        List<DataRow> relationWps = new ArrayList<DataRow>();

        // 判断当前批次中是否有通过或不通过的结果，都没有则不计算关联方
        boolean hasPass = false;
        boolean hasNg = false;
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class); // 提交中关联方批次
        if (curLbDataTable.isNotEmpty()) {
            for (DataRow curLb : curLbDataTable.getRows()) {
                // Breaks at the first pass, so hasNg can stay false. Only whether either flag is
                // set matters below. Other final_rs values count as neither.
                if (curLb.getInt("final_rs") == 1) { // 有一个通过那么就需要计算关联方
                    hasPass = true;
                    break;
                }
                if (curLb.getInt("final_rs") == 0) { // 有一个不通过
                    hasNg = true;
                }
            }
        }

        if (!hasPass && !hasNg) { // 既没有通过也没有不通过的批次
            return relationWps;
        }

        // Track processes are filled into the context before the relation list is built and
        // filtered.
        if (moInfo.getInt("phase_type") == 2) { // 半成品还需要计算跟踪工序

            this.fillLbTrackWp(mesWpContext);
            this.fillSpareLbTrackWp(mesWpContext);

        }

        List<DataRowImpl> prevNotClctWps = null;
        try {
            if (wpInfo.existsAndNotEmpty("par_wp_grp")) {
                String parWpGrp = wpInfo.getString("par_wp_grp");
                List<DataRow> parWpGrps = tpwpList.stream().filter(b -> b.getString("par_wp_grp").equals(parWpGrp))
                        .collect(Collectors.toList());
                DataRow firstParWp = parWpGrps.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
                // In sort mode the search starts from the parallel group's lowest-seq process
                // rather than the current one.
                if (wpInfo.getInt("par_wp_grp_type") == 2) { // 排序模式
                    prevNotClctWps =
                            getPrevNotClctWps(0, moInfo.getString("mo_code"), firstParWp.getString("wp_code"), "y",
                                    tpstruList);
                } else {
                    prevNotClctWps =
                            getPrevNotClctWps(0, moInfo.getString("mo_code"), wpInfo.getString("wp_code"), "y",
                                    tpstruList);
                }
            } else {
                prevNotClctWps =
                        getPrevNotClctWps(0, moInfo.getString("mo_code"), wpInfo.getString("wp_code"), "y", tpstruList);
            }
        } catch (BusinessException e) {
            e.printStackTrace();
        }

        if (prevNotClctWps != null && prevNotClctWps.size() > 0) {
            for (int i = prevNotClctWps.size() - 1; i >= 0; i--) {
                relationWps.add(prevNotClctWps.get(i));
            }
        }

        // 将当前工序加入
        relationWps.add(wpInfo);
        if (wpInfo.existsAndNotEmpty("is_last_wp") && wpInfo.existsAndNotEmpty("is_last_wp")
                && "y".equals(wpInfo.getString("is_last_wp"))) {
            // 有通过的批次时需要计算后续未采集工序
            if (hasPass) {
                List<DataRowImpl> nextWps = getNextNotClctWps(0, moInfo.getString("mo_code"),
                        wpInfo.getString("wp_code"), "y", tpstruList);
                if (nextWps != null && nextWps.size() > 0) {
                    for (DataRow nextWp : nextWps) {
                        relationWps.add(nextWp);
                    }
                }
            }
        }
        // 若采集点是主批跟踪生产工序点则移除自己
        if (mesWpContext.existsAndNotEmpty("lb_track_wp_info")) {
            DataRow lbTrackWpDataRow = mesWpContext.getObject("lb_track_wp_info", DataRow.class);
            Iterator<DataRow> iterator = relationWps.iterator();
            while (iterator.hasNext()) {
                DataRow bsMoTpwpDataRow = iterator.next();
                if (bsMoTpwpDataRow.getString("mo_tpwp_id").equals(lbTrackWpDataRow.getString("mo_tpwp_id"))) {
                    iterator.remove();
                    break;
                }
            }
            if (mesWpContext.existsAndNotEmpty("spare_lbtrack_lb_info")) {
                DataRow spareLbTrackWpDataRow = mesWpContext.getObject("lb_track_wp_info", DataRow.class);
                Iterator<DataRow> iterator1 = relationWps.iterator();
                while (iterator1.hasNext()) {
                    DataRow bsMoTpwpDataRow = iterator1.next();
                    if (bsMoTpwpDataRow.getString("mo_tpwp_id").equals(spareLbTrackWpDataRow.getString("mo_tpwp_id"))) {
                        iterator1.remove();
                        break;
                    }
                }
            }
        }
        return relationWps;
    }


    // 获取后续连续需要抽检的采集工序
    public List<DataRowImpl> getNextRndWps(int i, String moCode, String wpCode, String isPass,
            List<DataRowImpl> tpstruList) {
        // Depth guard. After the first two levels, recursion deeper than the square of the
        // structure count is treated as a loop in the flow. Example: 5 structure rows allow depth
        // 25.
        if (++i > 2) { // 防止流程结构错误时无限递归
            if (i > tpstruList.size() * tpstruList.size()) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
            }
        }
        List<DataRowImpl> nextWps = getNextClctWp(0, moCode, wpCode, isPass, tpstruList);
        // 过滤掉不良处理工序
        nextWps = nextWps.stream().filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp")))
                .collect(Collectors.toList());
        List<DataRowImpl> relationWps = new ArrayList<DataRowImpl>();
        if (nextWps != null && nextWps.size() > 0) {
            for (DataRowImpl nextWp : nextWps) {
                // The chain continues only through collection processes with sampling type 2. The
                // first process that fails this ends that branch.
                if (nextWp.getString("is_clct_wp").equals("y") && nextWp.getInt("is_rnd_wp_type") == 2) { // 当前工序需要抽检
                                                                                                           // 就继续判断
                    relationWps.add(nextWp);
                    // Results are depth-first, with each process followed by its own downstream
                    // chain.
                    List<DataRowImpl> curNextRndWps =
                            getNextRndWps(i, moCode, nextWp.getString("wp_code"), "y", tpstruList);
                    if (curNextRndWps != null && curNextRndWps.size() > 0) {
                        relationWps.addAll(curNextRndWps);
                    }
                }
            }
        }
        return relationWps;
    }

    // 获取前面连续需要抽检的采集工序，到批次所在工序为止
    public List<DataRow> getPrevRndWps(DataRow lbwpInfo, DataRow wpInfo, String isPass,
            List<DataRowImpl> tpstruList) {
        List<DataRow> prevRndWps = new ArrayList<DataRow>();

        if (lbwpInfo == null) {
            return prevRndWps;
        }
        List<DataRowImpl> prevWps = getPrevWps(wpInfo.getString("wp_code"), isPass, tpstruList);
        if (prevWps == null || prevWps.size() <= 0) {
            return prevRndWps;
        }
        for (DataRow prevWp : prevWps) {

            // Reaching the lot's process returns what has been collected so far and ignores any
            // remaining branches.
            if (prevWp.getString("mo_tpwp_id").equals(lbwpInfo.getString("mo_tpwp_id"))) { // 到达批次所在工序则结束
                return prevRndWps;
            }
            if (prevWp.getString("is_clct_wp").equals("y") && prevWp.getInt("is_rnd_wp_type") == 2) { // 当前工序需要抽检
                                                                                                      // 就继续判断
                prevRndWps.add(0, prevWp);
                List<DataRow> curPrevRndWps = getPrevRndWps(lbwpInfo, prevWp, isPass, tpstruList);
                if (curPrevRndWps != null && curPrevRndWps.size() > 0) {
                    prevRndWps.addAll(0, curPrevRndWps);
                }
            }
        }

        return prevRndWps;
    }

     /**
      * 半成品订单是否存在生效的转移记录，且来源订单状态为2。
      * @param moInfo moInfo
      * @return boolean
      */
    private Boolean checkMoInRelMo(DataRow moInfo){
        if (!Objects.equals(2,moInfo.getInt("phase_type"))){
            return false;
        }
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code",moInfo.getString("org_code"));
        dataRow.setString("mo_code_t",moInfo.getString("mo_code"));
        dataRow.setInt("tf_stat",1);
        String sql ="select * from bs_mo_tf where org_code =:org_code and tf_stat =:tf_stat and mo_code_t =:mo_code_t";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        if (dataTable.isEmpty()){
            return false;
        }
        List<DataRowImpl> moTfDtos = dataTable.getRows();
        String sourceMoCode = moTfDtos.get(0).getString("mo_code");
        // The parameter row still carries mo_code_t and tf_stat when passed to checkData.
        dataRow.setString("mo_code",sourceMoCode);
        DataRow sourceBsMoDataRow = this.checkHelper.checkData("bs_mo", dataRow, 1L);
        if (sourceBsMoDataRow.getInt("mo_stat")!=2){
            return false;
        }
        return true;
    }

    /**
     * 新增批次扫码时验证批次是否重复
     *
     * @param newLb 新批次
     */
    private void checkNewLb(DataRow newLb) {
        if (newLb == null) {
            return;
        }
        String sql = "select global_id from mes_mo_sin_lb\n"
                + " where org_code =:org_code and (lb_code =:lb_code or ext_lb_code =:lb_code)";
        if (masterDaoHelper.hasData(sql, newLb)) {
            throw new BusinessException(
                    this.messageHelper.getAsFormat("mes.msg.0836", new Object[] {newLb.getString("lb_code")}));
        }
    }

    // 补充批次信息并检查批次工序是否存在声明
    private void addLbMasInfo(final DataRow params) {

        // org_code, mo_code and lb_code are required before the lot master lookup.
        this.checkHelper.checkDataRow(params, new String[] {"org_code", "mo_code", "lb_code"}, 5L);

        // 获取全量的批次信息
        String preTpwpSql = "select * \nfrom mes_mo_lb_mas \nwhere org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
        DataRow lbRow = this.masterDaoHelper.selectOne(preTpwpSql, params);
        if (null != lbRow) {
            // Merging the master row first may supply mo_tpwp_id, which decides whether the
            // declaration check below runs.
            params.addAll(lbRow);
        }
        // 检查声明，该工序、批次是否存在声明
        if (params.existsAndNotEmpty("mo_tpwp_id")) {
            String subListSql =
                    "select m.* from mes_mo_lbwp_sub m \n" + "where m.lb_code =:lb_code \n" + "and m.mo_tpwp_id =:mo_tpwp_id\n"
                            + "and m.check_stat =2\n";
            DataRow lbwpSubRow = this.masterDaoHelper.selectOne(subListSql, params);

            // An approved declaration (check_stat 2) with a cl_code for this lot and process
            // blocks the scan.
            if (lbwpSubRow != null && lbwpSubRow.existsAndNotEmpty("cl_code")) {
                throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0726",
                        new Object[] {params.getString("lb_code"), lbwpSubRow.getString("cl_code")}));
            }
        }

    }

    /**
     * Without wp_info nothing is checked. Each lot row must carry lb_code, mo_code and org_code
     * for the transfer query.
     */
    private void checkLbMasInfo(final DataRow params) {
        if (params.notExistsOrIsNull("wp_info")) {
            return;
        }
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);
        DataTable lbTable = params.getObject("cur_lbs", DataTable.class);
        for (int i = 0; i < lbTable.size(); i++) {
            DataRow row = lbTable.get(i);
            if (!row.existsAndIsEmpty("mo_tpwp_id")) {
                if ("y".equals(row.getString("lb_is_out"))) {
                    throw new BusinessException(
                            this.messageHelper.getAsFormat("mas.msg.0038", new Object[] {params.getString("lb_code")}));
                }
                // For report types 10, 6 and 7, lots in status 1 are rejected.
                if (params.existsAndNotEmpty("report_work_type") && (10 == params.getInt("report_work_type")
                        || 6 == params.getInt("report_work_type") || 7 == params.getInt("report_work_type"))) {
                    if (1 == row.getInt("lb_stat")) {
                        throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(row, "lb_code", "lb_stat"));
                    }
                }
                // 检查批次是否在流转任务中
                String traSql =
                        "select mtt.tra_task_code,mtt.tra_task_status from mes_mo_lb lb \n" + "join bs_mo_tpwp tp on tp.mo_tpwp_id =lb.mo_tpwp_id \n"
                                + "join mas_tra_lb tlb on tlb.lb_code =lb.lb_code and tlb.org_code =lb.org_code \n"
                                + "join mas_tra_task mtt on mtt.mo_code =tp.mo_code and mtt.wp_code =tp.wp_code and mtt.org_code =tp.org_code and tlb.tra_task_code =mtt.tra_task_code \n"
                                + "where lb.lb_code =:lb_code \n" + "and lb.mo_code =:mo_code \n" + "and lb.org_code =:org_code \n"
                                + "and tlb.tra_lb_status in (1,2)\n" + "and mtt.tra_task_status in (1,2)\n" + "and mtt.mas_audit_stat in (1,2)";
                DataRow traData = this.masterDaoHelper.selectOne(traSql, row);
                if (traData != null) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mas.msg.0754",
                            new Object[] {row.getString("lb_code"), traData.getString("tra_task_code"), this.columnMapHelper
                                    .getColumnValueName("tra_task_status", traData.getString("tra_task_status"))}));
                }
                masReportWorkPublicFunService.checkLbQc(row);
            }
        }
    }

    // 检查工序物料上料
    private void checkMp(DataRow params) {
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);
        DataRow wpProgInfo = wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
        params.setObject("wp_prog_info", wpProgInfo);
        // The program row gets this scan's lb_code and wp_code before the material load check. It
        // is also exposed to later steps as wp_prog_info.
        wpProgInfo.setString("lb_code", params.getString("lb_code"));
        wpProgInfo.setString("wp_code", wpInfo.getString("wp_code"));
        masReportAutoLdService.checkMtrlLd(wpProgInfo, params);
    }

    // 末道工序时进行入库检查
    private void inStoreCheck(DataRow params) {
        DataRow wpInfo = params.getObject("wp_info", DataRow.class);
        // The inbound-store check runs only at the process flagged as last.
        if (wpInfo.existsAndNotEmpty("is_last_wp") && "y".equals(wpInfo.getString("is_last_wp"))) {
            masReportWorkPublicFunService.moInStoreCheck(params);
        }
    }

    private void checkWpDraw(DataRow params) {
        masReportWorkPublicFunService.checkWpDraw(params);
    }

    private void rpLbMerge(DataRow params) {
        rpMergeService.rpLbMerge(params);
    }

}
