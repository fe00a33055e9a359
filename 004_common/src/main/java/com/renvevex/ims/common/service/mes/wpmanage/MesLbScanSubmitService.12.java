package com.renvevex.ims.common.service.mes.wpmanage;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service that decides, for each scanned lb row, whether is_wp_cmp is set at the current step
 * after a scan submit. Database access goes through masterDaoHelper from BaseService.
 */
@Service
public class MesLbScanSubmitService extends BaseService {
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;
    
    /**
     * 判断工艺步骤是否做完 is_wp_cmp
     */
    public void lbIsWpCmpCheck(DataRow mesWpContext, List<DataRowImpl> allMesMoLbs) {
        // 步骤标识
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        //MO信息
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        // 取工单工艺步骤
        List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
        //取工单工艺结构，用于取前一非随机步骤
        List<DataRowImpl> moTpstruList = mesWpContext.getObject("mo_tpstrus", List.class);

        // This is set only when the current step is last, is not itself Blend, and the first next
        // collected step is Blend (is_rnd_wp_type 2).
        DataRow nextRndWpWp = null;

        // "y" only when the previous non-random collected step is last, this step is batch QC
        // (is_bat_qc "y") and this step is Blend.
        String isBatQcAndRndWpAndPrevWpLast = "n";
        // "y" only when this is a non-batch QC collect step with an NG-deal follower and the
        // previous non-random collected step is last, and this step is Blend.
        String isQcAndRndWpAndPrevWpLast = "n";

        //处理随机流程
        DataTable mesUnoLbDataTable = new DataTable();
        // This row is reused as a query parameter for every lb: lb_code and rnd_grp are
        // overwritten per lb and keep the last value between iterations. mo_tpwp_id is the current
        // step's, which limits the random-group queries below to rows at this step.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code",mesWpContext.getString("org_code"));
        dataRow.setString("mo_code",wpInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id",wpInfo.getString("mo_tpwp_id"));
        //最后一个步骤，并且不是Blend
        if("y".equals(wpInfo.getString("is_last_wp")) && wpInfo.getInt("is_rnd_wp_type") != 2){
            DataRow curWpInfo = wpInfo;
            if(wpInfo.existsAndNotEmpty("par_wp_grp")){
                //处理并联步骤，取其中seq最小的一个去获取下个步骤
                List<DataRow> randomWpGrpList = moTpwpList.stream().filter(b -> wpInfo.getString("par_wp_grp")
                        .equals(b.getString("par_wp_grp"))).collect(Collectors.toList());
                // This takes the lowest-seq member of the parallel group. get() throws if no row
                // in mo_tpwps shares par_wp_grp.
                curWpInfo = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
            }
            List<DataRowImpl> nextClctWp = mesLbScanCheckService.getNextClctWp(0, mesWpContext.getString("mo_code"),
                    curWpInfo.getString("wp_code"),"y",moTpstruList);
            //存在Blend步骤
            if(nextClctWp.size() > 0 && nextClctWp.get(0).getInt("is_rnd_wp_type") == 2){
                nextRndWpWp = nextClctWp.get(0);
                //如果是并联步骤
                if(wpInfo.existsAndNotEmpty("par_wp_grp") && wpInfo.getInt("par_wp_grp_type") == 1){
                    List<DataRowImpl> parWpGrpList = moTpwpList.stream()
                            .filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp") && wpInfo.getString("par_wp_grp").equals(bsMoTpwp.getString("par_wp_grp")))
                            .collect(Collectors.toList());
                    List<String> lbCodeList = allMesMoLbs.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
                    // lb codes are queried in groups from BsUtils.splitList with size 500, so the
                    // IN list stays bounded. Rows from all groups accumulate in mesUnoLbDataTable,
                    // which the loop below reads per lb.
                    List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
                    DataRow parWpGrpParam = DataRowImpl.create();
                    parWpGrpParam.setString("org_code",mesWpContext.getString("org_code"));
                    parWpGrpParam.setString("mo_code",mesWpContext.getString("mo_code"));
                    parWpGrpParam.setString("par_wp_grp",wpInfo.getString("par_wp_grp"));
                    parWpGrpParam.setObject("mo_tpwp_id",parWpGrpList.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList()));
                    parWpGrpParam.setDate("before_date",moInfo.getDate("created_date"));
                    // The window runs from MO creation to one day past the database server time.
                    parWpGrpParam.setDate("after_date",DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),1));
                    String sql = "select m.lb_code, m.mo_tpwp_id, m.par_wp_grp\n" +
                            " from mes_mo_lbwp_uno m\n" +
                            " where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code) and m.mo_tpwp_id in (:mo_tpwp_id) and m.par_wp_grp =:par_wp_grp and m.created_date between :before_date and :after_date ";



                    for (List<String> grp : grpList) {
                        parWpGrpParam.setObject("lb_code",grp);
                        DataTable dataTable = masterDaoHelper.select(sql, parWpGrpParam);
                        mesUnoLbDataTable.addRows(dataTable.getRows());
                    }
                }
            }
        }else{
            String isQcWp = "n";
            List<DataRowImpl> prevClctNotRndWps = mesLbScanCheckService.getPrevClctNotRndWps(0,
                    mesWpContext.getString("mo_code"),wpInfo.getString("wp_code"), "y", moTpstruList);
            if(prevClctNotRndWps.size() > 0 && prevClctNotRndWps.get(0).existsAndNotEmpty("is_last_wp")
                    && prevClctNotRndWps.get(0).getString("is_last_wp").equals("y")
                    && wpInfo.getString("is_bat_qc").equals("y") && wpInfo.getInt("is_rnd_wp_type") == 2){
                isBatQcAndRndWpAndPrevWpLast = "y";
            }
            // These are the same context entries as moTpstruList and moTpwpList.
            List<DataRowImpl> bsMoTpstruList = mesWpContext.getObject("mo_tpstrus", List.class);
            List<DataRowImpl> bsMoTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
            List<String> wpCodeList = bsMoTpstruList.stream().filter(bsMoTpstru -> wpInfo.getString("wp_code").equals(bsMoTpstru.getString("pre_wp_code"))
                            && "n".equals(bsMoTpstru.getString("is_pre_pass")))
                    .map(bsMoTpstru -> bsMoTpstru.getString("wp_code"))
                    .collect(Collectors.toList());
            // Follower steps of the current step (pre_wp_code equal to its wp_code, is_pre_pass
            // "n") that are NG-deal steps.
            List<DataRowImpl> ngWpList = bsMoTpwpList.stream().filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_ngdeal_wp")) && wpCodeList.contains(bsMoTpwp.getString("wp_code")))
                    .collect(Collectors.toList());

            // A QC step here means a collect step that is not NG-deal, not tf_lb, has
            // lbwp_dpart_type 0, is not batch QC, and has at least one NG-deal follower.
            if("y".equals(wpInfo.getString("is_clct_wp")) && "n".equals(wpInfo.getString("is_ngdeal_wp")) &&
                    "n".equals(wpInfo.getString("is_tf_lb")) && 0 == wpInfo.getInt("lbwp_dpart_type") &&
                    "n".equals(wpInfo.getString("is_bat_qc")) && ngWpList.size() > 0){
                isQcWp = "y";
            }
            // This flag and isBatQcAndRndWpAndPrevWpLast never both become "y": the batch flag
            // needs is_bat_qc "y", while isQcWp needs is_bat_qc "n".
            if(prevClctNotRndWps.size() > 0 && prevClctNotRndWps.get(0).existsAndNotEmpty("is_last_wp")
                    && "y".equals(prevClctNotRndWps.get(0).getString("is_last_wp")) && isQcWp.equals("y")
                    && wpInfo.getInt("is_rnd_wp_type") == 2){
                isQcAndRndWpAndPrevWpLast = "y";
            }
        }

        // This is assigned only on the bat_qc_rnd_type 2 path, before it is iterated.
        List<DataRowImpl> lbList = null;

        List<DataRow> mesMoLbclList = new ArrayList<>();
        List<DataRow> mesMoLbclDtList = new ArrayList<>();

        // This builds a new list, so reassigning it does not touch the caller's list. The rows are
        // the same objects, so is_wp_cmp written on them is visible to the caller.
        allMesMoLbs = allMesMoLbs.stream().collect(Collectors.toList());

        for (final DataRow lbForm : allMesMoLbs) {
            //不是Blend步骤（下步骤不是Blend）并且不存在 步骤后为非随机的Qc步骤 并且 步骤后为非随机的Qc步骤（是Qc并且Clct），放行处理
            if(null == nextRndWpWp && !"y".equals(isBatQcAndRndWpAndPrevWpLast) && !"y".equals(isQcAndRndWpAndPrevWpLast)){
                // A passed lb at the last step completes at once unless the step belongs to a
                // type-1 parallel group.
                if ("y".equals(wpInfo.getString("is_last_wp")) && lbForm.getInt("final_rs") == 1) {
                    if(!wpInfo.existsAndNotEmpty("par_wp_grp") || 1 != wpInfo.getInt("par_wp_grp_type")){
                        lbForm.setString("is_wp_cmp", "y");
                        continue;
                    }
                    String parWpGrp = wpInfo.getString("par_wp_grp");
                    List<DataRowImpl> parWpGrpList = moTpwpList.stream()
                            .filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp") && parWpGrp.equals(bsMoTpwp.getString("par_wp_grp")))
                            .collect(Collectors.toList());
                    // A group holding only this step needs no check of other members.
                    if(parWpGrpList.size() == 1 && parWpGrpList.get(0).getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))){
                        lbForm.setString("is_wp_cmp", "y");
                        continue;
                    }
                    parWpGrpList = parWpGrpList.stream().filter(bsMoTpwp -> !bsMoTpwp.getString("mo_tpwp_id")
                            .equals(wpInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
                    DataRow parWpGrpParam = DataRowImpl.create();
                    parWpGrpParam.setString("org_code",mesWpContext.getString("org_code"));
                    parWpGrpParam.setString("mo_code",mesWpContext.getString("mo_code"));
                    parWpGrpParam.setString("lb_code",lbForm.getString("lb_code"));
                    parWpGrpParam.setString("par_wp_grp",parWpGrp);
                    parWpGrpParam.setObject("mo_tpwp_id",parWpGrpList.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList()));
                    String sql = "select m.global_id from mes_mo_lbwp_uno m\n" +
                            " where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code =:lb_code and m.mo_tpwp_id in (:mo_tpwp_id) and m.par_wp_grp =:par_wp_grp and not exists (select mmld.lbwp_id from mes_mo_lbcl_dt mmld where mmld.lbwp_id = m.lbwp_id)";
                    DataTable dataTable = masterDaoHelper.select(sql, parWpGrpParam);
                    // The lb completes only when every other step in the group has a
                    // mes_mo_lbwp_uno row for it that has no mes_mo_lbcl_dt detail. With 3 steps,
                    // 2 rows are needed. isNotEmpty stops an empty other-step list from matching 0
                    // == 0.
                    if(dataTable.isNotEmpty() && dataTable.size() == parWpGrpList.size()){
                        lbForm.setString("is_wp_cmp", "y");
                        continue;
                    }
                }

                // A failed lb at a step with cl_code and nglb_flow_to 2 completes.
                if(mesWpContext.existsAndNotEmpty("cl_code") && mesWpContext.existsAndNotEmpty("nglb_flow_to") &&
                        lbForm.getInt("final_rs") == 0 && 2 == mesWpContext.getInt("nglb_flow_to")){
                    lbForm.setString("is_wp_cmp", "y");
                }
                //不是需要处理ng步骤，优化，质检步骤最后一步骤判完，增加判断前接非随机步骤为空，才判完
                if("n".equals(wpInfo.getString("is_ngdeal_wp")) && wpInfo.existsAndIsEmpty("par_wp_grp")){
                    List<DataRowImpl> prevClctNotRndWps = mesLbScanCheckService.getPrevClctNotRndWps(0,
                            mesWpContext.getString("mo_code"),wpInfo.getString("wp_code"), "y", moTpstruList);
                    // This runs only for a passed lb with no preceding non-random collected step
                    // at a step that is neither first nor last.
                    if (prevClctNotRndWps.size() == 0 && lbForm.getInt("final_rs")== 1 && "n".equals(wpInfo.getString("is_first_wp")) && "n".equals(wpInfo.getString("is_last_wp"))) {
                        // This writes into the shared wpInfo. Later lbs in this loop therefore see
                        // the step as last and take the last-step checks at the top, and this
                        // block cannot fire again because it requires is_last_wp "n".
                        wpInfo.setString("is_last_wp", "y");
                        lbForm.setString("is_wp_cmp", "y");
                    }
                }
            }else{
                //存在下步骤是随机
                if (null != nextRndWpWp) {
                    //并联步骤数据不全，跳过
                    if(wpInfo.existsAndNotEmpty("par_wp_grp") && wpInfo.getInt("par_wp_grp_type") == 1){
                        List<DataRowImpl> parWpGrpList = moTpwpList.stream().filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp") && wpInfo.getString("par_wp_grp").equals(bsMoTpwp.getString("par_wp_grp")))
                                .collect(Collectors.toList());
                        // Bound rows of the parallel group, keyed by lb_code. The query included
                        // every mo_tpwp_id of the group.
                        Map<String, List<DataRow>> lbUnosByGrp = (Map) mesUnoLbDataTable.stream().collect(Collectors.groupingBy(unoLb -> unoLb.getString("lb_code")));

                        // With no bound rows and a single-member group, control falls through to
                        // the size check, where 0 + 1 == 1 passes.
                        if(!lbUnosByGrp.containsKey(lbForm.getString("lb_code")) && parWpGrpList.size() > 1){
                            //没有并联步骤绑定数据，则跳过
                            continue;
                        }
                        List<DataRow> unoList = lbUnosByGrp.get(lbForm.getString("lb_code"));
                        int unoSize = unoList == null ? 0 : unoList.size();
                        // The current step counts as the +1, so each other member of the parallel
                        // group must have exactly one bound row for this lb. In a 3-step group, 2
                        // rows are needed; any other count leaves is_wp_cmp unchanged.
                        if(unoSize + 1 != parWpGrpList.size()){
                            //如果没有绑定完，则跳过
                            continue;
                        }
                    }


                    // With bat_qc_rnd_type 2, the lb completes only when its random group is
                    // marked done and bs_rc has no active (rc_stat 1) row for the product named
                    // after that group. Otherwise it is left unchanged.
                    if(nextRndWpWp.getInt("bat_qc_rnd_type") == 2){
                        //随机物料没有回写，则跳过
                        DataRow temp = DataRowImpl.create();
                        temp.setString("org_code",nextRndWpWp.getString("org_code"));
                        temp.setString("mo_code",nextRndWpWp.getString("mo_code"));
                        temp.setString("mo_tpwp_id",nextRndWpWp.getString("mo_tpwp_id"));
                        temp.setString("lb_code",lbForm.getString("lb_code"));
                        String sql = "select rnd_grp from mes_mo_rndlb\n" +
                                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and is_rndgrp_cmp = 'y'";

                        DataRow rndDataRow = masterDaoHelper.selectOne(sql,temp);
                        if (null != rndDataRow) {
                            DataRow rcDataRow = new DataRowImpl();
                            rcDataRow.setString("org_code",mesWpContext.getString("org_code"));
                            rcDataRow.setString("mtrl_code",mesWpContext.getString("prod_code"));
                            rcDataRow.setInt("rc_stat",1);
                            rcDataRow.setString("rc_name",rndDataRow.getString("rnd_grp"));
                            sql = "select 1 from bs_rc\n" +
                                    " where org_code =:org_code and mtrl_code =:mtrl_code and rc_stat =:rc_stat and rc_name =:rc_name";
                            if(!masterDaoHelper.hasData(sql,rcDataRow)){
                                lbForm.setString("is_wp_cmp", "y");
                            }
                        }
                    }else{
                        if ("y".equals(wpInfo.getString("is_last_wp")) &&
                                lbForm.getInt("final_rs") == 1) {

                            // Only types 1 and 2 use the quota calculation; any other type
                            // completes at once.
                            if(nextRndWpWp.getInt("rnd_wp_type") == 1 || nextRndWpWp.getInt("rnd_wp_type") == 2){
                                DataRow rndDataRow = DataRowImpl.create();
                                rndDataRow.setString("org_code",mesWpContext.getString("org_code"));
                                rndDataRow.setString("mo_code",wpInfo.getString("mo_code"));
                                rndDataRow.setString("mo_tpwp_id",nextRndWpWp.getString("mo_tpwp_id"));
                                rndDataRow.setString("lb_code",lbForm.getString("lb_code"));
                                String sql = "select rndlb_id, org_code, mo_code, lb_code, lb_qty, mo_tpwp_id, is_rnd_cmp, rnd_grp, is_skip_rnd, is_rndgrp_cmp\n" +
                                        " from mes_mo_rndlb\n" +
                                        " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
                                DataRow mesMoRndlbDataRow = masterDaoHelper.selectOne(sql,rndDataRow);

                                //随机物料没有回写，则放行
                                if(null == mesMoRndlbDataRow){
                                    // With no random record for the next step, the lb completes.
                                    lbForm.setString("is_wp_cmp", "y");
                                    continue;
                                }
                                //随机组已判完，则放行
                                if("y".equals(mesMoRndlbDataRow.getString("is_rndgrp_cmp"))){
                                    lbForm.setString("is_wp_cmp", "y");
                                    continue;
                                }
                                // These are summed over the whole random group. batchQty is all
                                // lb_qty, jumpQty is rows whose mes_mo_lb is already complete (a
                                // missing mes_mo_lb row does not count), and curLbRndQty is rows
                                // already bound with is_rnd_cmp "y".
                                BigDecimal batchQty = BigDecimal.ZERO;
                                BigDecimal curLbRndQty = BigDecimal.ZERO;
                                BigDecimal jumpQty = BigDecimal.ZERO;
                                dataRow.setString("rnd_grp",mesMoRndlbDataRow.getString("rnd_grp"));
                                //获取随机组的数量信息
                                sql = "select m.rndlb_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.mo_tpwp_id, m.is_rnd_cmp, m.rnd_grp, m.is_skip_rnd, m.is_rndgrp_cmp, mml.is_wp_cmp\n" +
                                        " from mes_mo_rndlb m left join mes_mo_lb mml on m.org_code = mml.org_code and m.mo_code = mml.mo_code and m.lb_code = mml.lb_code \n" +
                                        " where m.org_code =:org_code and m.mo_code =:mo_code and m.rnd_grp =:rnd_grp";
                                DataTable dataTable = masterDaoHelper.select(sql,dataRow);
                                for (DataRow rndlbDataRow : dataTable.getRows()) {
                                    batchQty = NumberUtils.add(batchQty,rndlbDataRow.getNumeric("lb_qty"));
                                    if("y".equals(rndlbDataRow.getString("is_wp_cmp"))){
                                        jumpQty = NumberUtils.add(jumpQty,rndlbDataRow.getNumeric("lb_qty"));
                                    }
                                    if("y".equals(rndlbDataRow.getString("is_rnd_cmp"))){
                                        //已经绑定的随机的小批量数据
                                        curLbRndQty = NumberUtils.add(curLbRndQty,rndlbDataRow.getNumeric("lb_qty"));
                                    }
                                }

                                //随机分子
                                BigDecimal rndWpNu = nextRndWpWp.getNumeric("rnd_wp_nu");
                                //随机分母
                                BigDecimal rndWpDe = nextRndWpWp.getNumeric("rnd_wp_de");

                                //如果随机类型为随机下标，则批量为工单总数量
                                if(nextRndWpWp.getInt("rnd_wp_type") == 2){
                                    // Type 2 replaces the group total with the MO's p_qty.
                                    batchQty = moInfo.getNumeric("p_qty");
                                }

                                //如果批量小于等于分母，则用分母作为批量
                                if (NumberUtils.lessEqual(batchQty, rndWpDe)) {
                                    // A batch below the denominator is lifted to it. For example,
                                    // batch 5 with de 10 is treated as 10, so shouldRndQty is at
                                    // least nu.
                                    batchQty = rndWpDe;
                                }

                                //应该随机的数量（四舍五入）
                                BigDecimal shouldRndQty = NumberUtils.multiply(batchQty, NumberUtils.divide(rndWpNu, rndWpDe, 4, RoundingMode.HALF_UP),0,RoundingMode.HALF_UP);

                                //当前小批量数量
                                BigDecimal curSkipQty = lbForm.getNumeric("lb_qty");

                                //剩余未随机的小批量数量(大批量数量-已判完的数量-当前小批量-已经随机的小批量)
                                BigDecimal surplusQty = NumberUtils.subtract(batchQty,jumpQty).subtract(curSkipQty).subtract(curLbRndQty);

                                //如果剩余的小批量 大于等于  应该随机的小批量 - 已经随机的小批量
                                if(NumberUtils.greaterEqual(surplusQty,NumberUtils.subtract(shouldRndQty,curLbRndQty))){
                                    // The lb completes when enough unsampled quantity is left to
                                    // meet the remaining random quota without it. Example: nu 1,
                                    // de 3 gives ratio 0.3333 (four places), batch 30 gives 9.999,
                                    // and rounding to scale 0 gives shouldRndQty 10. With jumpQty
                                    // 8, this lb 2 and curLbRndQty 4, surplus is 30-8-2-4 = 16,
                                    // and 16 >= 10-4 = 6, so it completes. If surplus is below the
                                    // remaining quota, is_wp_cmp is left unchanged.
                                    lbForm.setString("is_wp_cmp", "y");
                                }
                            }else{
                                //随机类型不是随机下标和随机比例
                                lbForm.setString("is_wp_cmp", "y");
                            }

                        }
                        //质检步骤写入报废的步骤自动判完
                        if(mesWpContext.existsAndNotEmpty("cl_code") && mesWpContext.existsAndNotEmpty("ng_lb_flow_to") &&
                                2 == mesWpContext.getInt("cl_rs") && 2 == mesWpContext.getInt("ng_lb_flow_to")){
                            lbForm.setString("is_wp_cmp", "y");
                        }
                    }
                }

                //存在并联步骤，前一步骤没有做完，后面步骤做完，则前一步骤判完
                if(!"y".equals(isBatQcAndRndWpAndPrevWpLast) && !"y".equals(isQcAndRndWpAndPrevWpLast)){
                    // Both QC flags are set only in the else branch at the top, and nextRndWpWp
                    // only in the if branch, so they never coexist. Whenever nextRndWpWp is
                    // non-null this always continues, and everything below runs only with
                    // nextRndWpWp null and exactly one QC flag at "y".
                    continue;
                }
                //批量QC步骤为盲混，前一步做完是否随机步骤为最后步骤，按CL逻辑处理is_wp_cmp判完；
                //批量QC步骤为随机，前一步做完是质检步骤且最后一步，按CL逻辑处理is_wp_cmp判完+随机逻辑参考开始放行

                if(wpInfo.getInt("bat_qc_rnd_type") == 2){
                    if("y".equals(isBatQcAndRndWpAndPrevWpLast)){
                        lbList = getLbListByClCode(mesWpContext.getString("org_code"),mesWpContext.getString("cl_code"),
                                wpInfo.getInt("cl_lev_type"),wpInfo.getString("mo_code"),wpInfo.getString("mo_tpwp_id"),lbForm.getString("lb_code"));
                    } else if ("y".equals(isQcAndRndWpAndPrevWpLast)){
                        // These are other lbs in the same rnd_grp at this step, excluding any lb
                        // listed in a mes_mo_sin of this MO.
                        dataRow.setString("lb_code",lbForm.getString("lb_code"));
                        String sql = "select mml.org_code, mml.mo_code," +
                                " mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty," +
                                " mml.wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr2.rnd_grp from mes_mo_rndlb mmr\n" +
                                "left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.mo_code = mmr.mo_code and mmr2.org_code = mmr.org_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.lb_code != mmr.lb_code\n" +
                                " left join mes_mo_lb mml on mmr2.lb_code = mml.lb_code and mmr.mo_code = mml.mo_code and mmr.org_code = mml.org_code\n" +
                                " where mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmr.lb_code =:lb_code " +
                                "and not exists (select mmsl2.lb_code from mes_mo_sin mms2 left join mes_mo_sin_lb mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mmr.org_code = mms2.org_code and mmr.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)";
                        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                        lbList = dataTable.getRows();
                    }

                    //tQty工单需要维护的数量
                    BigDecimal tQty = BigDecimal.ZERO;
                    // When there is no mes_mo_rndlb row, the group is treated as complete on this
                    // path. The bat_qc_rnd_type != 2 paths below default to "n" instead.
                    String isRndgrpCmp = "y";
                    String sql = "select is_rndgrp_cmp from mes_mo_rndlb\n" +
                            " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
                    // lbForm itself is the parameter row, so it must carry org_code, mo_code,
                    // mo_tpwp_id and lb_code. The match is on the lb's own mo_tpwp_id.
                    DataRow mesMoRndlbDto = masterDaoHelper.selectOne(sql,lbForm);
                    if(null != mesMoRndlbDto){
                        isRndgrpCmp = mesMoRndlbDto.getString("is_rndgrp_cmp");
                    }
                    if ("y".equals(isBatQcAndRndWpAndPrevWpLast)) {
                        // cl_rs 1 releases the whole group, and cl_rs 2 below reverts group
                        // members that were complete. tQty sums the lb_qty of every row whose
                        // is_wp_cmp changes here.
                        if (mesWpContext.getInt("cl_rs") == 1) {
                            //质检如果是随机步骤，则随机中所有的小批量的下个步骤也要放行
                            if("y".equals(isRndgrpCmp)){
                                if ("n".equals(lbForm.getString("is_wp_cmp"))) {
                                    lbForm.setString("is_wp_cmp", "y");
                                    //列表放行数量
                                    tQty = NumberUtils.add(tQty, lbForm.getNumeric("lb_qty"));
                                }
                                for (DataRow mesMoLbForm : lbList) {
                                    //如果已经放行，允许放行运行，则退出本次循环
                                    if (mesMoLbForm.getString("is_wp_cmp").equals("y") || mesMoLbForm.getInt("wp_rs") == 0 || mesMoLbForm.getString("is_sdcl").equals("y")) {
                                        continue;
                                    }
                                    //列表放行数量
                                    tQty = NumberUtils.add(tQty, mesMoLbForm.getNumeric("lb_qty"));
                                    DataRow newMesMoLbForm = DataRowImpl.create();
                                    newMesMoLbForm.setObject("old_org_code", mesMoLbForm.getObject("org_code"));
                                    newMesMoLbForm.setObject("old_mo_code", mesMoLbForm.getObject("mo_code"));
                                    newMesMoLbForm.setObject("old_lb_code", mesMoLbForm.getObject("lb_code"));
                                    newMesMoLbForm.setObject("old_is_wp_cmp", mesMoLbForm.getObject("is_wp_cmp"));
                                    newMesMoLbForm.setString("is_wp_cmp", "y");
                                    // The old_ values carry the row's current keys and flag; only
                                    // is_wp_cmp gets a new value.
                                    masterDaoHelper.updateTable("mes_mo_lb", newMesMoLbForm);
                                }
                            }
                        } else if(mesWpContext.getInt("cl_rs") == 2){
                            for (DataRow mesMoLbForm : lbList) {
                                //未放行的小批量，则跳过
                                if(!"y".equals(mesMoLbForm.getString("is_wp_cmp"))){
                                    continue;
                                }
                                DataRow newMesMoLbForm = DataRowImpl.create();
                                newMesMoLbForm.setObject("old_org_code", mesMoLbForm.getObject("org_code"));
                                newMesMoLbForm.setObject("old_mo_code", mesMoLbForm.getObject("mo_code"));
                                newMesMoLbForm.setObject("old_lb_code", mesMoLbForm.getObject("lb_code"));
                                newMesMoLbForm.setObject("old_is_wp_cmp", mesMoLbForm.getObject("is_wp_cmp"));
                                newMesMoLbForm.setString("is_wp_cmp", "n");
                                masterDaoHelper.updateTable("mes_mo_lb", newMesMoLbForm);
                                tQty = NumberUtils.add(tQty, mesMoLbForm.getNumeric("lb_qty"));
                            }
                        }
                    }else if ("y".equals(isQcAndRndWpAndPrevWpLast)) {
                        if(lbForm.getInt("final_rs") == 1){
                            //小批量数据执行放行逻辑
                            lbForm.setString("is_wp_cmp","n");
                            //质检如果是随机步骤，则随机中所有的小批量的下个步骤也要放行
                            if("y".equals(isRndgrpCmp)){
                                if ("n".equals(lbForm.getString("is_wp_cmp"))) {
                                    lbForm.setString("is_wp_cmp", "y");
                                    //列表放行数量
                                    tQty = NumberUtils.add(tQty, lbForm.getNumeric("lb_qty"));
                                }
                                for (DataRow mesMoLbForm : lbList) {
                                    //如果已经放行，允许放行运行，则退出本次循环
                                    if (mesMoLbForm.getString("is_wp_cmp").equals("y") || mesMoLbForm.getInt("wp_rs") == 0) {
                                        continue;
                                    }
                                    //列表放行数量
                                    tQty = NumberUtils.add(tQty, mesMoLbForm.getNumeric("lb_qty"));
                                    DataRow newMesMoLbForm = DataRowImpl.create();
                                    newMesMoLbForm.setObject("old_org_code", mesMoLbForm.getObject("org_code"));
                                    newMesMoLbForm.setObject("old_mo_code", mesMoLbForm.getObject("mo_code"));
                                    newMesMoLbForm.setObject("old_lb_code", mesMoLbForm.getObject("lb_code"));
                                    newMesMoLbForm.setObject("old_is_wp_cmp", mesMoLbForm.getObject("is_wp_cmp"));
                                    newMesMoLbForm.setString("is_wp_cmp", "y");
                                    masterDaoHelper.updateTable("mes_mo_lb", newMesMoLbForm);
                                }
                            }
                        }else if(lbForm.getInt("final_rs") == 0){
                            // The failed lb is reset to "n"; only group members that were complete
                            // are reverted and counted.
                            lbForm.setString("is_wp_cmp", "n");
                            for (DataRow mesMoLbForm : lbList) {
                                //未放行的小批量，则跳过
                                if(!"y".equals(mesMoLbForm.getString("is_wp_cmp"))){
                                    continue;
                                }
                                DataRow newMesMoLbForm = DataRowImpl.create();
                                newMesMoLbForm.setObject("old_org_code", mesMoLbForm.getObject("org_code"));
                                newMesMoLbForm.setObject("old_mo_code", mesMoLbForm.getObject("mo_code"));
                                newMesMoLbForm.setObject("old_lb_code", mesMoLbForm.getObject("lb_code"));
                                newMesMoLbForm.setObject("old_is_wp_cmp", mesMoLbForm.getObject("is_wp_cmp"));
                                newMesMoLbForm.setString("is_wp_cmp", "n");
                                masterDaoHelper.updateTable("mes_mo_lb", newMesMoLbForm);
                                tQty = NumberUtils.add(tQty, mesMoLbForm.getNumeric("lb_qty"));
                            }
                        }
                    }
                    // The MO quantity is updated once per lb, and only when something changed. The
                    // lb's final_rs is passed along.
                    if(NumberUtils.notEqual(tQty,BigDecimal.ZERO)){
                        updateMoTqtyByWpCmp(wpInfo,tQty,lbForm.getInt("final_rs"));
                    }
                }else {
                    if (lbForm.getInt("final_rs") == 1) {
                        // Past the continue above, one flag is always "y", so pass reduces to the
                        // lb's is_wp_cmp being "n". Its quantity is reported only when it actually
                        // flips.
                        boolean pass = ("y".equals(isBatQcAndRndWpAndPrevWpLast) ||
                                "y".equals(isQcAndRndWpAndPrevWpLast)) && "n".equals(lbForm.getString("is_wp_cmp"));
                        if(pass){
                            lbForm.setString("is_wp_cmp","y");
                            updateMoTqtyByWpCmp(wpInfo,lbForm.getNumeric("lb_qty"),lbForm.getInt("final_rs"));
                        }

                        String isRndgrpCmp = "n";
                        String sql = "select is_rndgrp_cmp from mes_mo_rndlb\n" +
                                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
                        DataRow mesMoRndlbDto = masterDaoHelper.selectOne(sql,lbForm);
                        if(null != mesMoRndlbDto){
                            isRndgrpCmp = mesMoRndlbDto.getString("is_rndgrp_cmp");
                        }
                        if("y".equals(isRndgrpCmp)){
                            dataRow.setString("lb_code",lbForm.getString("lb_code"));
                            //取随机组内未判完（is_wp_cmp = n）的其他小批量
                            sql = "select mml.org_code, mml.mo_code," +
                                    " mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty," +
                                    " mml.wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr2.rnd_grp from mes_mo_rndlb mmr\n" +
                                    "left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.mo_code = mmr.mo_code and mmr2.org_code = mmr.org_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.lb_code != mmr.lb_code\n" +
                                    " left join mes_mo_lb mml on mmr2.lb_code = mml.lb_code and mmr.mo_code = mml.mo_code and mmr.org_code = mml.org_code\n" +
                                    " where mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmr.lb_code =:lb_code and mml.is_wp_cmp = 'n' and mml.wp_rs = 1 " +
                                    "and not exists (select mmsl2.lb_code from mes_mo_sin mms2 left join mes_mo_sin_lb " +
                                    "mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mmr.org_code = mms2.org_code and mmr.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)";
                            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                            if(dataTable.isNotEmpty()){
                                List<DataRow> updateList = new ArrayList<>(dataTable.size());
                                //小批量数量
                                BigDecimal lbQty = BigDecimal.ZERO;
                                for (DataRowImpl mesMoLb : dataTable.getRows()) {
                                    DataRow update = DataRowImpl.create();
                                    update.setObject("old_org_code", mesMoLb.getObject("org_code"));
                                    update.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                                    update.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                                    update.setObject("old_is_wp_cmp", mesMoLb.getObject("is_wp_cmp"));
                                    update.setString("is_wp_cmp", "y");
                                    updateList.add(update);
                                    lbQty = NumberUtils.add(lbQty, mesMoLb.getNumeric("lb_qty"));
                                }
                                masterDaoHelper.updateTable("mes_mo_lb",updateList);
                                // Released group members are always reported with final_rs 1.
                                updateMoTqtyByWpCmp(wpInfo,lbQty,1);
                            }
                        }
                    } else if (lbForm.getInt("final_rs") == 0) {
                        // As above, pass reduces to the lb currently being complete. It stays
                        // complete under the scrap flow; otherwise it is reverted and its quantity
                        // is reported with final_rs 0.
                        boolean pass = ("y".equals(isBatQcAndRndWpAndPrevWpLast) ||
                                "y".equals(isQcAndRndWpAndPrevWpLast)) && "y".equals(lbForm.getString("is_wp_cmp"));
                        if(pass){
                            if(mesWpContext.existsAndNotEmpty("cl_code") && mesWpContext.existsAndNotEmpty("nglb_flow_to") &&
                                    2 == mesWpContext.getInt("cl_rs") && 2 == mesWpContext.getInt("nglb_flow_to")){
                                lbForm.setString("is_wp_cmp","y");
                            }else{
                                lbForm.setString("is_wp_cmp","n");
                                updateMoTqtyByWpCmp(wpInfo,lbForm.getNumeric("lb_qty"),lbForm.getInt("final_rs"));
                            }
                        }
                        BigDecimal lbQty = BigDecimal.ZERO;
                        //质检步骤写入报废的步骤自动判完
                        if(mesWpContext.existsAndNotEmpty("cl_code") && mesWpContext.existsAndNotEmpty("nglb_flow_to") &&
                                2 == mesWpContext.getInt("cl_rs") && 2 == mesWpContext.getInt("nglb_flow_to")){
                            lbForm.setString("is_wp_cmp", "y");
                            lbQty = NumberUtils.add(lbQty, lbForm.getNumeric("lb_qty"));
                        }

                        String isRndgrpCmp = "n";
                        String sql = "select is_rndgrp_cmp from mes_mo_rndlb\n" +
                                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
                        DataRow mesMoRndlbDto = masterDaoHelper.selectOne(sql,lbForm);
                        if(null != mesMoRndlbDto){
                            isRndgrpCmp = mesMoRndlbDto.getString("is_rndgrp_cmp");
                        }
                        if("y".equals(isRndgrpCmp)){
                            dataRow.setString("lb_code",lbForm.getString("lb_code"));
                            //取随机组内未判完（is_wp_cmp = n）的其他小批量
                            sql = "select mml.org_code, mml.mo_code," +
                                    " mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty," +
                                    " mml.wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr2.rnd_grp from mes_mo_rndlb mmr\n" +
                                    "left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.mo_code = mmr.mo_code and mmr2.org_code = mmr.org_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.lb_code != mmr.lb_code\n" +
                                    " left join mes_mo_lb mml on mmr2.lb_code = mml.lb_code and mmr.mo_code = mml.mo_code and mmr.org_code = mml.org_code\n" +
                                    " where mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmr.lb_code =:lb_code and mml.is_wp_cmp = 'n' and mml.wp_rs = 1 " +
                                    "and not exists (select mmsl2.lb_code from mes_mo_sin mms2 left join mes_mo_sin_lb " +
                                    "mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mmr.org_code = mms2.org_code and mmr.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)";
                            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                            if(dataTable.isNotEmpty()){
                                List<DataRow> updateList = new ArrayList<>(dataTable.size());
                                for (DataRowImpl mesMoLb : dataTable.getRows()) {
                                    DataRow update = DataRowImpl.create();
                                    update.setObject("old_org_code", mesMoLb.getObject("org_code"));
                                    update.setObject("old_mo_code", mesMoLb.getObject("mo_code"));
                                    update.setObject("old_lb_code", mesMoLb.getObject("lb_code"));
                                    update.setObject("old_is_wp_cmp", mesMoLb.getObject("is_wp_cmp"));
                                    update.setString("is_wp_cmp", "y");
                                    updateList.add(update);
                                    lbQty = NumberUtils.add(lbQty, mesMoLb.getNumeric("lb_qty"));
                                }
                                masterDaoHelper.updateTable("mes_mo_lb",updateList);
                            }
                        }
                        // The MO quantity is updated only when some lb actually became complete in
                        // this block.
                        if(NumberUtils.greater(lbQty,BigDecimal.ZERO)){
                            updateMoTqtyByWpCmp(wpInfo,lbQty,1);
                        }
                    }
                }
            }

        }
        if (mesMoLbclList != null && mesMoLbclList.size() > 0){
            masterDaoHelper.insertTable("mes_mo_lbcl",mesMoLbclList);
            masterDaoHelper.insertTable("mes_mo_lbcl_dt",mesMoLbclDtList);
        }
    }

}
