package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 扫描提交物料业务层
 */
@Service
public class MasLbScanSubmitService extends BaseService {

    @Autowired
    private MasLbScanCheckService masLbScanCheckService;

    /**
     * 判断物料在当前工序是否完工，并更新关联物料的完工状态
     *
     * @param mesWpContext mesWpContext
     * @param allMesMoLbs  allMesMoLbs
     */
    public void lbIsWpCmpCheck(DataRow mesWpContext, List<DataRow> allMesMoLbs) {
        String sql;
        DataTable dataTable;
        // These context keys must be present. The lists are read through unchecked casts, so their
        // elements must be DataRowImpl.
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
        List<DataRowImpl> moTpstruList = mesWpContext.getObject("mo_tpstrus", List.class);
        //批次检验 && 本道工序是最后一道扫描工序
        DataRow nextRndWpWp = null;
        String isBatQcAndRndWpAndPrevWpLast = "n";
        String isQcAndRndWpAndPrevWpLast = "n";
        // This parameter row is reused across all labels. rnd_grp and lb_code are overwritten on
        // it for each label before the queries that read them, so values from earlier labels stay
        // on it.
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        dataRow.setString("mo_code", wpInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));

        // A last step that is not itself a type-2 sampling step looks ahead. If the next collect
        // step is type-2 sampling, completion is decided per label against that step.
        if (wpInfo.existsAndNotEmpty("is_last_wp") && "y".equals(wpInfo.getString("is_last_wp")) && wpInfo.getInt("is_rnd_wp_type") != 2) {
            // Only the first step returned is checked.
            List<DataRowImpl> nextClctWp = masLbScanCheckService.getNextClctWp(0, mesWpContext.getString("mo_code"), wpInfo.getString("wp_code"), "y", moTpstruList);
            if (nextClctWp.size() > 0
                    && nextClctWp.get(0).getInt("is_rnd_wp_type") == 2) {
                nextRndWpWp = nextClctWp.get(0);
            }
        } else {
            String isQcWp = "n";
            // The two flags below can only be set when this step is a type-2 sampling step and the
            // previous non-sampling collect step is the last one.
            List<DataRowImpl> prevClctNotRndWps = masLbScanCheckService.getPrevClctNotRndWps(0, mesWpContext.getString("mo_code"), wpInfo.getString("wp_code"), "y", moTpstruList);
            if (prevClctNotRndWps.size() > 0
                    && prevClctNotRndWps.get(0).existsAndNotEmpty("is_last_wp")
                    && prevClctNotRndWps.get(0).getString("is_last_wp").equals("y")
                    && wpInfo.getString("is_bat_qc").equals("y")
                    && wpInfo.getInt("is_rnd_wp_type") == 2) {
                isBatQcAndRndWpAndPrevWpLast = "y";
            }
            // A row is found when the current step is a plain collect step and feeds, with
            // is_pre_pass 'n', into a step marked is_ngdeal_wp 'y'. Only whether a row exists
            // matters.
            sql = """
                    select distinct wp.wp_code, wp.wp_name from bs_mo_tpwp b
                     left join bs_wp wp on b.org_code = wp.org_code and b.wp_code = wp.wp_code
                     left join bs_mo_tpstru bmt on b.wp_code = bmt.pre_wp_code and bmt.org_code = b.org_code and bmt.mo_code = b.mo_code and bmt.is_pre_pass = 'n'
                     left join bs_mo_tpwp bmt2 on bmt.org_code = bmt2.org_code and bmt.mo_code = bmt2.mo_code and bmt.wp_code = bmt2.wp_code
                     where bmt2.is_ngdeal_wp = 'y' and b.lbwp_dpart_type = 0 and b.is_clct_wp= 'y' and b.is_ngdeal_wp = 'n' and b.is_tf_lb = 'n' and b.is_bat_qc = 'n' and b.org_code =:org_code and b.mo_code =:mo_code and b.mo_tpwp_id =:mo_tpwp_id\s""";
            DataRow bsWpDto = masterDaoHelper.selectOne(sql, dataRow);
            if (bsWpDto != null) {
                isQcWp = "y";
            }
            if (prevClctNotRndWps.size() > 0
                    && prevClctNotRndWps.get(0).existsAndNotEmpty("is_last_wp")
                    && "y".equals(prevClctNotRndWps.get(0).getString("is_last_wp"))
                    && isQcWp.equals("y")
                    && wpInfo.getInt("is_rnd_wp_type") == 2) {
                isQcAndRndWpAndPrevWpLast = "y";
            }
        }
        List<DataRowImpl> lbList = null;
        List<DataRow> mesMoLbclList = new ArrayList<>();
        List<DataRow> mesMoLbclDtList = new ArrayList<>();
        // The list is copied into a new List, so the caller's list is left as it is. The row
        // objects are still shared, so is_wp_cmp values set on lbForm are visible to the caller.
        allMesMoLbs = allMesMoLbs.stream().collect(Collectors.toList());
        for (DataRow lbForm : allMesMoLbs) {
            // The plain path, used when no sampling step is involved before or after this step.
            if (null == nextRndWpWp
                    && !"y".equals(isBatQcAndRndWpAndPrevWpLast)
                    && !"y".equals(isQcAndRndWpAndPrevWpLast)) {
                //最后一步完工
                if (wpInfo.existsAndNotEmpty("is_last_wp") && "y".equals(wpInfo.getString("is_last_wp"))&&lbForm.getInt("final_rs")==1) {
                    // Without a parallel group, or with a group type other than 1, a passed label
                    // on the last step completes at once.
                    if (!wpInfo.existsAndNotEmpty("par_wp_grp") || 1 != wpInfo.getInt("par_wp_grp_type")) {
                        lbForm.setString("is_wp_cmp", "y");
                        continue;
                    } else {
                        //存在其他并行工序
                        String parWpGrp = wpInfo.getString("par_wp_grp");
                        //筛选同一并行组的工序
                        List<DataRowImpl> parWpGrpList = moTpwpList.stream()
                                .filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp") && parWpGrp.equals(bsMoTpwp.getString("par_wp_grp")))
                                .collect(Collectors.toList());
                        //并行工序只有当前一道工序，直接判定是否完工
                        if (parWpGrpList.size() == 1 && parWpGrpList.get(0).getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                            lbForm.setString("is_wp_cmp", "y");
                            continue;
                        } else {
                            // The current process is removed, so only the other parallel members
                            // are counted against the label's lbwp records.
                            parWpGrpList = parWpGrpList.stream().filter(bsMoTpwp -> !bsMoTpwp.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
                            DataRow parWpGrpParam = DataRowImpl.create();
                            parWpGrpParam.setString("org_code", mesWpContext.getString("org_code"));
                            parWpGrpParam.setString("mo_code", mesWpContext.getString("mo_code"));
                            parWpGrpParam.setString("lb_code", lbForm.getString("lb_code"));
                            parWpGrpParam.setString("par_wp_grp", parWpGrp);
                            parWpGrpParam.setObject("mo_tpwp_id", parWpGrpList.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList()));
                            sql = "select m.* from mes_mo_lbwp_uno m\n" +
                                    " where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code =:lb_code and m.mo_tpwp_id in (:mo_tpwp_id) and m.par_wp_grp =:par_wp_grp and not exists (select mmld.lbwp_id from mes_mo_lbcl_dt mmld where mmld.lbwp_id = m.lbwp_id)";
                            dataTable = masterDaoHelper.select(sql, parWpGrpParam);
                            //并行工序数据数目一致，可以判定完工
                            if (dataTable.isNotEmpty() && dataTable.size() == parWpGrpList.size()) {
                                lbForm.setString("is_wp_cmp", "y");
                                continue;
                            }
                        }
                    }
                }
                // With cl_rs 2 and NG flow target 2, the label is complete no matter what the step
                // checks above decided.
                if (mesWpContext.existsAndNotEmpty("cl_code")
                        && mesWpContext.existsAndNotEmpty("nglb_flow_to")
                        && 2 == mesWpContext.getInt("cl_rs")
                        && 2 == mesWpContext.getInt("nglb_flow_to")) {
                    lbForm.setString("is_wp_cmp", "y");
                }

                // This applies only to non-NG steps outside any parallel group. A step with no
                // previous collect step that is flagged neither first nor last is treated as last
                // for a passed label.
                if ("n".equals(wpInfo.getString("is_ngdeal_wp")) && wpInfo.existsAndIsEmpty("par_wp_grp")) {
                    List<DataRowImpl> prevClctNotRndWps = masLbScanCheckService.getPrevClctNotRndWps(0, mesWpContext.getString("mo_code"), wpInfo.getString("wp_code"), "y", moTpstruList);
                    if (prevClctNotRndWps.size() == 0 && lbForm.getInt("final_rs") == 1 && "n".equals(wpInfo.getString("is_first_wp")) && "n".equals(wpInfo.getString("is_last_wp"))) {
                        // This changes the shared wpInfo inside the loop. Later labels in the same
                        // call take the last-step path above, and the caller's context also sees
                        // is_last_wp = y.
                        wpInfo.setString("is_last_wp", "y");
                        lbForm.setString("is_wp_cmp", "y");
                    }
                }
            } else {
                if (null != nextRndWpWp) {
                    // With bat_qc_rnd_type 2, the label completes only if it is in a finished
                    // round group and the product has no bs_rc row with rc_stat 1 named after that
                    // group.
                    if (nextRndWpWp.getInt("bat_qc_rnd_type") == 2) {
                        DataRow temp = DataRowImpl.create();
                        temp.setString("org_code", nextRndWpWp.getString("org_code"));
                        temp.setString("mo_code", nextRndWpWp.getString("mo_code"));
                        temp.setString("mo_tpwp_id", nextRndWpWp.getString("mo_tpwp_id"));
                        temp.setString("lb_code", lbForm.getString("lb_code"));
                        sql = "select rnd_grp from mes_mo_rndlb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code and is_rndgrp_cmp = 'y'";

                        DataRow rndDataRow = masterDaoHelper.selectOne(sql, temp);
                        if (null != rndDataRow) {
                            DataRow rcDataRow = new DataRowImpl();
                            rcDataRow.setString("org_code", mesWpContext.getString("org_code"));
                            rcDataRow.setString("mtrl_code", mesWpContext.getString("prod_code"));
                            rcDataRow.setInt("rc_stat", 1);
                            rcDataRow.setString("rc_name", rndDataRow.getString("rnd_grp"));
                            sql = "select * from bs_rc\n" +
                                    " where org_code =:org_code and mtrl_code =:mtrl_code and rc_stat =:rc_stat and rc_name =:rc_name";
                            rcDataRow = masterDaoHelper.selectOne(sql, rcDataRow);
                            if (null == rcDataRow) {
                                lbForm.setString("is_wp_cmp", "y");
                            }
                        }
                    } else {
                        if ("y".equals(wpInfo.getString("is_last_wp"))&&lbForm.getInt("final_rs")==1) {
                            if (nextRndWpWp.getInt("rnd_wp_type") == 1 || nextRndWpWp.getInt("rnd_wp_type") == 2) {
                                DataRow rndDataRow = DataRowImpl.create();
                                rndDataRow.setString("org_code", mesWpContext.getString("org_code"));
                                rndDataRow.setString("mo_code", wpInfo.getString("mo_code"));
                                rndDataRow.setString("mo_tpwp_id", nextRndWpWp.getString("mo_tpwp_id"));
                                rndDataRow.setString("lb_code", lbForm.getString("lb_code"));
                                sql = "select m.* from mes_mo_rndlb m\n" +
                                        " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.lb_code =:lb_code";
                                // A label with no sampling row for the next step is not in any
                                // round group, so it completes directly.
                                DataRow mesMoRndlbDataRow = masterDaoHelper.selectOne(sql, rndDataRow);
                                if (null == mesMoRndlbDataRow) {
                                    lbForm.setString("is_wp_cmp", "y");
                                } else {
                                    if ("y".equals(mesMoRndlbDataRow.getString("is_rndgrp_cmp"))) {
                                        lbForm.setString("is_wp_cmp", "y");
                                    } else {
                                        BigDecimal batchQty = BigDecimal.ZERO;
                                        BigDecimal curLbRndQty = BigDecimal.ZERO;
                                        BigDecimal jumpQty = BigDecimal.ZERO;

                                        // This sets the round group on the shared parameter row;
                                        // org_code and mo_code already set on it also limit the
                                        // group query.
                                        dataRow.setString("rnd_grp", mesMoRndlbDataRow.getString("rnd_grp"));
                                        sql = "select m.*, mml.is_wp_cmp from mes_mo_rndlb m left join mes_mo_lb mml on m.org_code = mml.org_code and m.mo_code = mml.mo_code and m.lb_code = mml.lb_code \n" +
                                                " where m.org_code =:org_code and m.mo_code =:mo_code and m.rnd_grp =:rnd_grp";
                                        dataTable = masterDaoHelper.select(sql, dataRow);
                                        for (DataRow rndlbDataRow : dataTable.getRows()) {
                                            batchQty = NumberUtils.add(batchQty, rndlbDataRow.getNumeric("lb_qty"));
                                            if ("y".equals(rndlbDataRow.getString("is_wp_cmp"))) {
                                                jumpQty = NumberUtils.add(jumpQty, rndlbDataRow.getNumeric("lb_qty"));
                                            }
                                            if ("y".equals(rndlbDataRow.getString("is_rnd_cmp"))) {
                                                curLbRndQty = NumberUtils.add(curLbRndQty, rndlbDataRow.getNumeric("lb_qty"));
                                            }
                                        }
                                        BigDecimal rndWpNu = nextRndWpWp.getNumeric("rnd_wp_nu");
                                        BigDecimal rndWpDe = nextRndWpWp.getNumeric("rnd_wp_de");

                                        // For rnd_wp_type 2 the base is the order's p_qty, not the
                                        // sum of the group's label quantities gathered above.
                                        if (nextRndWpWp.getInt("rnd_wp_type") == 2) {
                                            batchQty = moInfo.getNumeric("p_qty");
                                        }
                                        // The batch is never smaller than the denominator.
                                        // Example: a batch of 5 with de 8 becomes 8, so
                                        // shouldRndQty is 8 × 0.125 = 1, and a small group still
                                        // owes one sample.
                                        if (NumberUtils.lessEqual(batchQty, rndWpDe)) {
                                            batchQty = rndWpDe;
                                        }
                                        // The ratio is rounded to 4 places first, then the product
                                        // is rounded to a whole number. Example: nu 1, de 8 gives
                                        // 0.1250; with a batch of 100 that is 12.5, which rounds
                                        // half-up to 13 samples.
                                        BigDecimal shouldRndQty = NumberUtils.multiply(batchQty, NumberUtils.divide(rndWpNu, rndWpDe, 4, RoundingMode.HALF_UP), 0, RoundingMode.HALF_UP);
                                        BigDecimal curSkipQty = lbForm.getNumeric("lb_qty");
                                        // A label counts as skipping the sampling round only if
                                        // the labels still open can cover the samples still owed.
                                        // surplus = batch − already completed − this label −
                                        // already sampled. Example: batch 100, jump 20, this label
                                        // 10, sampled 5 gives surplus 65. Owed is 13 − 5 = 8, and
                                        // 65 ≥ 8, so this label is marked complete.
                                        BigDecimal surplusQty = NumberUtils.subtract(batchQty, jumpQty).subtract(curSkipQty).subtract(curLbRndQty);
                                        // Completion holds even when surplus exactly equals what
                                        // is still owed.
                                        if (NumberUtils.greaterEqual(surplusQty, NumberUtils.subtract(shouldRndQty, curLbRndQty))) {
                                            lbForm.setString("is_wp_cmp", "y");
                                        }
                                    }
                                }
                            } else {
                                lbForm.setString("is_wp_cmp", "y");
                            }
                        }
                        if (mesWpContext.existsAndNotEmpty("cl_code")
                                && mesWpContext.existsAndNotEmpty("ng_lb_flow_to")
                                && 2 == mesWpContext.getInt("cl_rs")
                                && 2 == mesWpContext.getInt("ng_lb_flow_to")) {
                            lbForm.setString("is_wp_cmp", "y");
                        }
                    }
                }
                if ("y".equals(isBatQcAndRndWpAndPrevWpLast) || "y".equals(isQcAndRndWpAndPrevWpLast)) {
                    if (wpInfo.getInt("bat_qc_rnd_type") == 2) {
                        if ("y".equals(isBatQcAndRndWpAndPrevWpLast)) {
                            // In the batch-inspection case, the other labels come from the
                            // inspection code; otherwise they come from the rows that share this
                            // label's round group.
                            lbList = getLbListByClCode(mesWpContext.getString("org_code"), mesWpContext.getString("cl_code"), wpInfo.getInt("cl_lev_type"), wpInfo.getString("mo_code"), wpInfo.getString("mo_tpwp_id"), lbForm.getString("lb_code"));
                        } else if ("y".equals(isQcAndRndWpAndPrevWpLast)) {
                            dataRow.setString("lb_code", lbForm.getString("lb_code"));
                            sql = """
                                    select mml.org_code, mml.mo_code, mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty, mml.wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr2.rnd_grp from mes_mo_rndlb mmr
                                    left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.mo_code = mmr.mo_code and mmr2.org_code = mmr.org_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.lb_code != mmr.lb_code
                                     left join mes_mo_lb mml on mmr2.lb_code = mml.lb_code and mmr.mo_code = mml.mo_code and mmr.org_code = mml.org_code
                                     where mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmr.lb_code =:lb_code and not exists (select mmsl2.lb_code from mes_mo_sin mms2 left join mes_mo_sin_lb mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mmr.org_code = mms2.org_code and mmr.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)""";
                            dataTable = masterDaoHelper.select(sql, dataRow);
                            lbList = dataTable.getRows();
                        }
                        BigDecimal tQty = BigDecimal.ZERO;
                        String isRndgrpCmp = "y";
                        sql = "select * from mes_mo_rndlb\n" +
                                " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
                        // lbForm is used as the parameter row, so it must carry org_code, mo_code,
                        // mo_tpwp_id and lb_code. If no sampling row exists, the group is treated
                        // as complete here ("y"), while lines 337 and 390 default to "n".
                        DataRow mesMoRndlbDto = masterDaoHelper.selectOne(sql, lbForm);
                        if (null != mesMoRndlbDto) {
                            isRndgrpCmp = mesMoRndlbDto.getString("is_rndgrp_cmp");
                        }
                        if ("y".equals(isBatQcAndRndWpAndPrevWpLast)) {
                            if (mesWpContext.getInt("cl_rs") == 1) {
                                if ("y".equals(isRndgrpCmp)) {
                                    // The label's own quantity is added only when its flag
                                    // actually changes from "n" to "y".
                                    if ("n".equals(lbForm.getString("is_wp_cmp"))) {
                                        lbForm.setString("is_wp_cmp", "y");
                                        tQty = NumberUtils.add(tQty, lbForm.getNumeric("lb_qty"));
                                    }
                                    for (DataRow mesMoLbForm : lbList) {
                                        // Labels that are already complete, have wp_rs 0 or are
                                        // flagged is_sdcl are neither updated nor counted.
                                        if (mesMoLbForm.getString("is_wp_cmp").equals("y") || mesMoLbForm.getInt("wp_rs") == 0 || mesMoLbForm.getString("is_sdcl").equals("y")) {
                                            continue;
                                        }
                                        tQty = NumberUtils.add(tQty, mesMoLbForm.getNumeric("lb_qty"));
                                        DataRow newMesMoLbForm = DataRowImpl.create();
                                        // The old_ keys carry the row's current key and flag
                                        // values; is_wp_cmp is the only new value written.
                                        newMesMoLbForm.setObject("old_org_code", mesMoLbForm.getObject("org_code"));
                                        newMesMoLbForm.setObject("old_mo_code", mesMoLbForm.getObject("mo_code"));
                                        newMesMoLbForm.setObject("old_lb_code", mesMoLbForm.getObject("lb_code"));
                                        newMesMoLbForm.setObject("old_is_wp_cmp", mesMoLbForm.getObject("is_wp_cmp"));
                                        newMesMoLbForm.setString("is_wp_cmp", "y");

                                        masterDaoHelper.updateTable("mes_mo_lb", newMesMoLbForm);
                                    }
                                }
                            } else if (mesWpContext.getInt("cl_rs") == 2) {
                                for (DataRow mesMoLbForm : lbList) {
                                    if (!"y".equals(mesMoLbForm.getString("is_wp_cmp"))) {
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
                        } else if ("y".equals(isQcAndRndWpAndPrevWpLast)) {
                            if (lbForm.getInt("final_rs") == 1) {
                                // The label is reset first and set complete again only if its
                                // round group is complete.
                                lbForm.setString("is_wp_cmp", "n");
                                if ("y".equals(isRndgrpCmp)) {
                                    lbForm.setString("is_wp_cmp", "y");
                                    tQty = NumberUtils.add(tQty, lbForm.getNumeric("lb_qty"));
                                    for (DataRow mesMoLbForm : lbList) {
                                        if ("y".equals(mesMoLbForm.getString("is_wp_cmp")) || mesMoLbForm.getInt("wp_rs") == 0) {
                                            continue;
                                        }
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
                            } else if (lbForm.getInt("final_rs") == 0) {
                                lbForm.setString("is_wp_cmp", "n");
                                for (DataRow mesMoLbForm : lbList) {
                                    if (!"y".equals(mesMoLbForm.getString("is_wp_cmp"))) {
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
                        //重新计算工单完工数量
                        if (NumberUtils.notEqual(tQty, BigDecimal.ZERO)) {
                            updateMoTqtyByWpCmp(wpInfo, tQty, lbForm.getInt("final_rs"));
                        }
                    } else {
                        if (lbForm.getInt("final_rs") == 1) {
                            // Inside this branch one of the two flags is always "y", so pass only
                            // depends on the label not being complete yet. This keeps lb_qty from
                            // being added to the order twice on a repeated submit.
                            boolean pass = ("y".equals(isBatQcAndRndWpAndPrevWpLast) || "y".equals(isQcAndRndWpAndPrevWpLast)) && "n".equals(lbForm.getString("is_wp_cmp"));
                            if (pass) {
                                lbForm.setString("is_wp_cmp", "y");
                                updateMoTqtyByWpCmp(wpInfo, lbForm.getNumeric("lb_qty"), lbForm.getInt("final_rs"));
                            }
                            String isRndgrpCmp = "n";
                            sql = "select * from mes_mo_rndlb\n" +
                                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
                            DataRow mesMoRndlbDto = masterDaoHelper.selectOne(sql, lbForm);
                            if (null != mesMoRndlbDto) {
                                isRndgrpCmp = mesMoRndlbDto.getString("is_rndgrp_cmp");
                            }
                            if ("y".equals(isRndgrpCmp)) {
                                dataRow.setString("lb_code", lbForm.getString("lb_code"));
                                sql = """
                                        select mml.org_code, mml.mo_code, mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty, mml.wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr2.rnd_grp from mes_mo_rndlb mmr
                                        left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.mo_code = mmr.mo_code and mmr2.org_code = mmr.org_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.lb_code != mmr.lb_code
                                         left join mes_mo_lb mml on mmr2.lb_code = mml.lb_code and mmr.mo_code = mml.mo_code and mmr.org_code = mml.org_code
                                         where mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmr.lb_code =:lb_code and mml.is_wp_cmp = 'n' and mml.wp_rs = 1 and not exists (select mmsl2.lb_code from mes_mo_sin mms2 left join mes_mo_sin_lb mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mmr.org_code = mms2.org_code and mmr.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)""";
                                dataTable = masterDaoHelper.select(sql, dataRow);
                                if (dataTable.isNotEmpty()) {
                                    List<DataRow> updateList = new ArrayList<>(dataTable.size());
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
                                    masterDaoHelper.updateTable("mes_mo_lb", updateList);
                                    // The final_rs passed is always 1 here, because these labels
                                    // are being moved to complete whatever this label's own result
                                    // was.
                                    updateMoTqtyByWpCmp(wpInfo, lbQty, 1);
                                }
                            }
                        } else if (lbForm.getInt("final_rs") == 0) {
                            // As at 332, this reduces to the label currently being complete. Its
                            // quantity is taken back only when the NG flow does not keep it
                            // complete.
                            boolean pass = ("y".equals(isBatQcAndRndWpAndPrevWpLast) || "y".equals(isQcAndRndWpAndPrevWpLast)) && "y".equals(lbForm.getString("is_wp_cmp"));
                            if (pass) {
                                if (mesWpContext.existsAndNotEmpty("cl_code")
                                        && mesWpContext.existsAndNotEmpty("nglb_flow_to")
                                        && 2 == mesWpContext.getInt("cl_rs")
                                        && 2 == mesWpContext.getInt("nglb_flow_to")) {
                                    lbForm.setString("is_wp_cmp", "y");
                                } else {
                                    lbForm.setString("is_wp_cmp", "n");
                                    updateMoTqtyByWpCmp(wpInfo, lbForm.getNumeric("lb_qty"), lbForm.getInt("final_rs"));
                                }
                            }
                            BigDecimal lbQty = BigDecimal.ZERO;
                            // This repeats the check from 372. When it holds, the label stays
                            // complete and its quantity joins lbQty, which is added back with
                            // final_rs 1 below.
                            if (mesWpContext.existsAndNotEmpty("cl_code")
                                    && mesWpContext.existsAndNotEmpty("nglb_flow_to")
                                    && 2 == mesWpContext.getInt("cl_rs")
                                    && 2 == mesWpContext.getInt("nglb_flow_to")) {
                                lbForm.setString("is_wp_cmp", "y");
                                lbQty = NumberUtils.add(lbQty, lbForm.getNumeric("lb_qty"));
                            }
                            String isRndgrpCmp = "n";
                            sql = "select * from mes_mo_rndlb\n" +
                                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code =:lb_code";
                            DataRow mesMoRndlbDto = masterDaoHelper.selectOne(sql, lbForm);
                            if (null != mesMoRndlbDto) {
                                isRndgrpCmp = mesMoRndlbDto.getString("is_rndgrp_cmp");
                            }
                            if ("y".equals(isRndgrpCmp)) {
                                dataRow.setString("lb_code", lbForm.getString("lb_code"));
                                sql = """
                                        select mml.org_code, mml.mo_code, mml.lbtype_code, mml.lb_code, mml.mo_tpwp_id, mml.lb_qty, mml.wp_rs, mml.is_wp_cmp, mml.is_sdcl, mmr2.rnd_grp from mes_mo_rndlb mmr
                                        left join mes_mo_rndlb mmr2 on mmr2.rnd_grp = mmr.rnd_grp and mmr2.mo_code = mmr.mo_code and mmr2.org_code = mmr.org_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.lb_code != mmr.lb_code
                                         left join mes_mo_lb mml on mmr2.lb_code = mml.lb_code and mmr.mo_code = mml.mo_code and mmr.org_code = mml.org_code
                                         where mmr.org_code =:org_code and mmr.mo_code =:mo_code and mmr.mo_tpwp_id =:mo_tpwp_id and mmr.lb_code =:lb_code and mml.is_wp_cmp = 'n' and mml.wp_rs = 1 and not exists (select mmsl2.lb_code from mes_mo_sin mms2 left join mes_mo_sin_lb mmsl2 on mmsl2.org_code = mms2.org_code and mmsl2.sin_code = mms2.sin_code where mmr.org_code = mms2.org_code and mmr.mo_code = mms2.mo_code and mmsl2.lb_code = mml.lb_code)""";
                                dataTable = masterDaoHelper.select(sql, dataRow);
                                if (dataTable.isNotEmpty()) {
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
                                    masterDaoHelper.updateTable("mes_mo_lb", updateList);
                                }
                            }
                            // Only a positive total is sent to the order recount.
                            if (NumberUtils.greater(lbQty, BigDecimal.ZERO)) {
                                updateMoTqtyByWpCmp(wpInfo, lbQty, 1);
                            }
                        }
                    }
                }
            }
        }
        if (mesMoLbclList != null && mesMoLbclList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbcl", mesMoLbclList);
            masterDaoHelper.insertTable("mes_mo_lbcl_dt", mesMoLbclDtList);
        }
    }
}
