package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Writes round-control (bs_rc) records from round-label scans and adds the scanned label quantity
 * to the MO's post and tooling usage counters.
 */
@Service
public class MasLbScanSubmitService extends BaseService {
    @Autowired
    private BsRcService bsRcService;
    @Autowired
    private BsService bsService;

    public void addRcLpn(String orgCode, String prodCode, List<DataRowImpl> mesMoRndlbDtoList) {
        // group by rnd_grp
        Map<String, List<DataRowImpl>> rndGrpMap = mesMoRndlbDtoList.stream().collect(Collectors.groupingBy(rnd -> rnd.getString("rnd_grp")));
        if (rndGrpMap.size() > 0) {
            for (Map.Entry<String, List<DataRowImpl>> entry : rndGrpMap.entrySet()) {
                String rndGrp = entry.getKey();
                DataRow dataRow = new DataRowImpl();
                dataRow.setString("org_code", orgCode);
                dataRow.setString("mtrl_code", prodCode);
                dataRow.setInt("rc_stat", 1);
                dataRow.setString("rc_name", rndGrp);
                String sql = "select rc_code from bs_rc\n" +
                        " where org_code =:org_code and mtrl_code =:mtrl_code and rc_stat =:rc_stat and rc_name =:rc_name";
                DataRow bsRcDataRow = masterDaoHelper.selectOne(sql, dataRow);
                // Only groups that already have an open rc (rc_stat 1) for this product get rows;
                // any other group is skipped without notice.
                if (null != bsRcDataRow) {
                    List<DataRow> bsRcRuleList = new ArrayList<>();
                    List<DataRow> bsRcLpnList = new ArrayList<>();

                    for (DataRow rndLb : entry.getValue()) {
                        DataRow bsRcRuleDataRow = DataRowImpl.create();
                        bsRcRuleDataRow.setString("org_code", orgCode);
                        bsRcRuleDataRow.setString("rc_code", bsRcDataRow.getString("rc_code"));
                        // Rule item 5 holds a label code, the same encoding addRc uses, so rules
                        // from both paths match.
                        bsRcRuleDataRow.setInt("rc_rule_item", 5);
                        bsRcRuleDataRow.setString("rc_rule_value", rndLb.getString("lb_code"));
                        bsRcRuleList.add(bsRcRuleDataRow);

                        DataRow bsRcLpnDataRow = DataRowImpl.create();
                        bsRcLpnDataRow.setString("org_code", orgCode);
                        bsRcLpnDataRow.setString("rc_code", bsRcDataRow.getString("rc_code"));
                        bsRcLpnDataRow.setString("rc_lpn_id", uuidHelper.next());
                        bsRcLpnDataRow.setString("lpn", rndLb.getString("lb_code"));
                        bsRcLpnDataRow.setLong("mn_inc", 0L);
                        bsRcLpnList.add(bsRcLpnDataRow);
                    }

                    // Nothing here checks for existing rule or lpn rows, so calling twice for the
                    // same labels inserts duplicates.
                    masterDaoHelper.insertTable("bs_rc_rule", bsRcRuleList);
                    masterDaoHelper.insertTable("bs_rc_lpn", bsRcLpnList);
                }
            }
        }
    }


    /**
     * Marks the current label's round as completed and, once the group's quantity is reached,
     * marks the whole round group as completed.
     *
     * @param moInfo        mo info
     * @param wpInfo        work process info
     * @param curLb         current label
     * @param rndGrpSet     rnd_grp values already completed
     */
    private void checkWpRnd(DataRow moInfo, DataRow wpInfo, DataRow curLb, Set<String> rndGrpSet) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        dataRow.setString("lb_code", curLb.getString("lb_code"));
        String sql = "select m.rndlb_id, m.rnd_grp, m.is_rnd_cmp, m.is_rndgrp_cmp from mes_mo_rndlb m\n" +
                " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.lb_code =:lb_code order by m.created_date desc";
        // Rows are ordered newest first, so when a label was recorded more than once the latest
        // entry is meant.
        DataRow mesMoRndlbDataRow = masterDaoHelper.selectOne(sql, dataRow);
        if (null == mesMoRndlbDataRow) {
            return;
        }

        // all labels of the same rnd_grp
        dataRow.setString("rnd_grp", mesMoRndlbDataRow.getString("rnd_grp"));
        sql = "select m.rndlb_id, m.lb_code, m.lb_qty, m.is_rnd_cmp, m.is_rndgrp_cmp from mes_mo_rndlb m\n" +
                " where m.org_code =:org_code and m.mo_code = :mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.rnd_grp =:rnd_grp";
        List<DataRowImpl> mesMoRndlbList = masterDaoHelper.select(sql, dataRow).getRows();

        BigDecimal batchQty = BigDecimal.ZERO;
        BigDecimal rndCmpQty = BigDecimal.ZERO;
        // The list was read before this label is flagged below, so the current label is not yet
        // counted as completed unless an earlier scan flagged it.
        for (DataRow rndLb : mesMoRndlbList) {
            batchQty = NumberUtils.add(batchQty, rndLb.getNumeric("lb_qty"));
            if ("y".equals(rndLb.getString("is_rnd_cmp"))) {
                rndCmpQty = NumberUtils.add(rndCmpQty, rndLb.getNumeric("lb_qty"));
            }
        }

        // With rnd_wp_type 2 the base is the MO's planned quantity rather than the group's label
        // total.
        if (wpInfo.getInt("rnd_wp_type") == 2) {
            batchQty = moInfo.getNumeric("p_qty");
        }

        BigDecimal rndWpNu = wpInfo.getNumeric("rnd_wp_nu");
        BigDecimal rndWpDe = wpInfo.getNumeric("rnd_wp_de");
        // Raising the base to at least the denominator keeps small groups from needing zero, e.g.
        // base 2, nu 1, de 5 gives 2 * 0.2 = 0.4, which rounds to 0; with base 5 it needs 1.
        if (NumberUtils.less(batchQty, rndWpDe)) {
            batchQty = rndWpDe;
        }

        // quantity that has to be completed: batchQty * nu / de
        BigDecimal shouldRndQty = NumberUtils.multiply(batchQty, NumberUtils.divide(rndWpNu, rndWpDe, 4, RoundingMode.HALF_UP), 0, RoundingMode.HALF_UP);
        // The current label counts toward completion even though its own flag is written only in
        // the next step.
        rndCmpQty = NumberUtils.add(rndCmpQty, curLb.getNumeric("lb_qty"));

        DataRow updateRecord = DataRowImpl.create();
        // Fields prefixed old_ identify the row and its prior value; is_rnd_cmp is the column
        // being changed.
        updateRecord.setObject("old_rndlb_id", mesMoRndlbDataRow.getObject("rndlb_id"));
        updateRecord.setObject("old_is_rnd_cmp", mesMoRndlbDataRow.getObject("is_rnd_cmp"));
        updateRecord.setString("is_rnd_cmp", "y");
        masterDaoHelper.updateTable("mes_mo_rndlb", updateRecord);

        if (NumberUtils.greaterEqual(rndCmpQty, shouldRndQty)) {
            // The caller's set records groups already closed in this pass, so later labels of the
            // same group don't write is_rndgrp_cmp again.
            if (!rndGrpSet.contains(mesMoRndlbDataRow.getString("rnd_grp"))) {
                rndGrpSet.add(mesMoRndlbDataRow.getString("rnd_grp"));

                mesMoRndlbList.forEach(mesMoRndLb -> {
                    DataRow update = DataRowImpl.create();
                    update.setObject("old_rndlb_id", mesMoRndLb.getObject("rndlb_id"));
                    update.setObject("old_is_rndgrp_cmp", mesMoRndLb.getObject("is_rndgrp_cmp"));
                    update.setString("is_rndgrp_cmp", "y");
                    masterDaoHelper.updateTable("mes_mo_rndlb", update);
                });
            }
        }

        // An rc is created or reused only when wp_rs is 0 and the work process uses rnd_ctl_type
        // 1; it receives every label of the group, not just this one.
        if (curLb.getInt("wp_rs") == 0 && 1 == wpInfo.getInt("rnd_ctl_type")) {
            addRc(moInfo.getString("org_code"), moInfo.getString("mo_code"), moInfo.getString("prod_code"), mesMoRndlbDataRow.getString("rnd_grp"), mesMoRndlbList);
        }
    }

    /**
     * Returns the open rc for the round group, or creates and opens a new one.
     *
     * @param orgCode         org code
     * @param moCode          mo code
     * @param prodCode        product code
     * @param rndGrp          round group
     * @param mesMoRndlbList  labels of the round group
     * @return rc code
     */
    public String addRc(String orgCode, String moCode, String prodCode, String rndGrp, List<DataRowImpl> mesMoRndlbList) {
        DataRow dataRow = new DataRowImpl();
        dataRow.setString("org_code", orgCode);
        // The same row serves as query parameters and as input to createCode, which takes the code
        // rule from dn_rule_code.
        dataRow.setString("dn_rule_code", "BS_RC_CODE");
        dataRow.setString("mtrl_code", prodCode);
        dataRow.setInt("rc_stat", 1);
        dataRow.setString("rc_name", rndGrp);
        String sql = "select rc_code from bs_rc\n" +
                " where org_code =:org_code and mtrl_code =:mtrl_code and rc_stat =:rc_stat and rc_name =:rc_name";
        DataRow rcDataRow = masterDaoHelper.selectOne(sql, dataRow);
        // An open rc for the same product and group is returned as is; its rules are not extended
        // with the given labels.
        if (null != rcDataRow) {
            return rcDataRow.getString("rc_code");
        }

        rcDataRow = DataRowImpl.create();
        rcDataRow.setString("org_code", orgCode);
        rcDataRow.setString("rc_code", bsService.createCode(dataRow));
        rcDataRow.setString("rc_name", rndGrp);
        rcDataRow.setString("mtrl_code", prodCode);
        rcDataRow.setInt("rc_type", 1);
        // The rc is inserted closed (stat 0) and opened by rcOpen below, so the lookup above only
        // finds it after that call.
        rcDataRow.setInt("rc_stat", 0);

        // Rule item 5 holds a label code, one rule per label of the group.
        List<DataRow> bsRcRuleList = new ArrayList<>(mesMoRndlbList.size());
        for (DataRow rndlbDataRow : mesMoRndlbList) {
            DataRow bsRcRuleDataRow = DataRowImpl.create();
            bsRcRuleDataRow.setString("org_code", orgCode);
            bsRcRuleDataRow.setString("rc_code", rcDataRow.getString("rc_code"));
            bsRcRuleDataRow.setInt("rc_rule_item", 5);
            bsRcRuleDataRow.setString("rc_rule_value", rndlbDataRow.getString("lb_code"));
            bsRcRuleList.add(bsRcRuleDataRow);
        }

        DataRow bsRcRangeDataRow = DataRowImpl.create();
        bsRcRangeDataRow.setString("org_code", orgCode);
        bsRcRangeDataRow.setString("rc_code", rcDataRow.getString("rc_code"));
        // Range item 3 ties the rc to this MO code.
        bsRcRangeDataRow.setInt("rc_range_item", 3);
        bsRcRangeDataRow.setString("rc_range_value", moCode);

        // The rc row goes in before its rule and range rows, which share its rc_code.
        masterDaoHelper.insertTable("bs_rc", rcDataRow);
        masterDaoHelper.insertTable("bs_rc_rule", bsRcRuleList);
        masterDaoHelper.insertTable("bs_rc_range", bsRcRangeDataRow);

        dataRow = DataRowImpl.create();
        // rcOpen reads its keys with an "a" prefix.
        dataRow.setString("aorg_code", rcDataRow.getString("org_code"));
        dataRow.setString("arc_code", rcDataRow.getString("rc_code"));
        bsRcService.rcOpen(dataRow);

        return rcDataRow.getString("rc_code");
    }

    public void updateOperatingNumber(DataRow mesWpContext, DataRow wpInfo, String wuCode) {
        // The context must hold a non-null final_lb_list; an empty one leaves all counters
        // unchanged.
        List<DataRow> finalLbList = (List<DataRow>) mesWpContext.getObject("final_lb_list", List.class);
        if (finalLbList.size() == 0) {
            return;
        }
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        // The window runs from MO creation to one day past the current server time, so every row
        // created for this MO so far falls inside it.
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        String sql = "select l.post_ld_id, l.wu_code, l.this_op_times from mes_mo_post_ld l\n" +
                " where l.org_code =:org_code and l.mo_code =:mo_code and l.wp_code =:wp_code and l.pstld_stat = 1 and l.created_date between :before_date and :after_date ";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoPostLdDataRows = dataTable.getRows();
        // restrict to the given work unit unless it is blank or "-"
        if (dataTable.isNotEmpty() && StringUtils.isNotBlank(wuCode) && !"-".equals(wuCode)) {
            mesMoPostLdDataRows = mesMoPostLdDataRows.stream().filter(m -> !StringUtils.isEmpty(m.getString("wu_code")) && m.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
        }
        // The total of all final labels is added once to every matched row, e.g. labels of 10 and
        // 5 turn this_op_times 100 into 115.
        BigDecimal togetherProductQtys = BigDecimal.ZERO;
        for (DataRow finalLb : finalLbList) {
            togetherProductQtys = NumberUtils.add(togetherProductQtys, finalLb.getNumeric("lb_qty"));
        }
        if (mesMoPostLdDataRows.size() > 0) {
            List<DataRow> updateRecord = new ArrayList<>();
            for (DataRow mesMoPostLdDataRow : mesMoPostLdDataRows) {
                BigDecimal number = mesMoPostLdDataRow.getNumeric("this_op_times");
                DataRow mesMoPostLdUpdate = DataRowImpl.create();
                mesMoPostLdUpdate.setObject("old_post_ld_id", mesMoPostLdDataRow.getObject("post_ld_id"));
                mesMoPostLdUpdate.setObject("old_this_op_times", mesMoPostLdDataRow.getObject("this_op_times"));
                // longValue drops any fractional part of the new count.
                mesMoPostLdUpdate.setLong("this_op_times", NumberUtils.add(number, togetherProductQtys).longValue());
                updateRecord.add(mesMoPostLdUpdate);
            }
            if (updateRecord.size() > 0){
                masterDaoHelper.updateTable("mes_mo_post_ld", updateRecord);
            }
            // Each label gets one lbwp_post_id shared by its rows, with seq running 1..n over the
            // matched post rows, so an id and seq pair identifies one label-to-post link.
            List<DataRow> mesLbwpPostList = new ArrayList<>(finalLbList.size());
            for (DataRow finalLb : finalLbList) {
                String lbwpPostId = uuidHelper.next();
                long seq = 0L;
                for (DataRow mesMoPostLdDataRow : mesMoPostLdDataRows) {
                    seq = seq + 1;
                    DataRow mesLbwpPostDataRow = DataRowImpl.create();
                    mesLbwpPostDataRow.setString("lbwp_post_id", lbwpPostId);
                    mesLbwpPostDataRow.setLong("seq", seq);
                    mesLbwpPostDataRow.setString("org_code", wpInfo.getString("org_code"));
                    mesLbwpPostDataRow.setString("mo_code", wpInfo.getString("mo_code"));
                    mesLbwpPostDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    mesLbwpPostDataRow.setString("wp_code", wpInfo.getString("wp_code"));
                    mesLbwpPostDataRow.setString("lb_code", finalLb.getString("lb_code"));
                    // lbwp_id is set only on collection work processes (is_clct_wp "y").
                    if ("y".equals(wpInfo.getString("is_clct_wp"))) {
                        mesLbwpPostDataRow.setString("lbwp_id", finalLb.getString("lbwp_id"));
                    }
                    mesLbwpPostDataRow.setString("post_ld_id", mesMoPostLdDataRow.getString("post_ld_id"));
                    mesLbwpPostList.add(mesLbwpPostDataRow);
                }
            }
            if (mesLbwpPostList.size() > 0){
                masterDaoHelper.insertTable("mes_lbwp_post", mesLbwpPostList);
            }
        }
        // Reuses the parameters and date window of the post query; only tools linked to the MO
        // (is_rel_mo "y") with eam_src 2 are counted.
        sql = "select l.moeam_inc, l.wu_code, l.this_used_times\n" +
                " from mes_mo_eam l\n" +
                " where l.org_code =:org_code and l.mo_code =:mo_code and l.wp_code =:wp_code and l.is_rel_mo = 'y' and eam_src = 2 and l.created_date between :before_date and :after_date";
        dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoEamDataRows = dataTable.getRows();
        // Same work-unit rule as for posts: a blank wuCode or "-" keeps every row.
        if (mesMoEamDataRows.size() > 0 && StringUtils.isNotBlank(wuCode) && !"-".equals(wuCode)) {
            mesMoEamDataRows = mesMoEamDataRows.stream().filter(m -> !StringUtils.isEmpty(m.getString("wu_code")) && m.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
        }
        if (mesMoEamDataRows.size() > 0) {
            List<DataRow> updateRecord = new ArrayList<>();
            for (DataRow mesMoEamDataRow : mesMoEamDataRows) {
                BigDecimal number = mesMoEamDataRow.getNumeric("this_used_times");
                DataRow mesMoEamUpdate = DataRowImpl.create();
                mesMoEamUpdate.setObject("old_moeam_inc", mesMoEamDataRow.getObject("moeam_inc"));
                mesMoEamUpdate.setObject("old_this_used_times", mesMoEamDataRow.getObject("this_used_times"));
                // Tool usage grows by the same label total as operating times, truncated to a
                // whole number.
                mesMoEamUpdate.setLong("this_used_times", NumberUtils.add(number, togetherProductQtys).longValue());
                updateRecord.add(mesMoEamUpdate);
            }
            if (updateRecord.size() > 0){
                masterDaoHelper.updateTable("mes_mo_eam", updateRecord);
            }
            // Each label gets one lbwp_mtool_id shared by its rows, with seq numbering the matched
            // tools from 1.
            List<DataRow> mesLbwpMtoolList = new ArrayList<>(finalLbList.size());
            for (DataRow finalLb : finalLbList) {
                String lbwpMtoolId = uuidHelper.next();
                long seq = 0L;
                for (DataRow mesMoEamDataRow : mesMoEamDataRows) {
                    seq = seq + 1;
                    DataRow mesLbwpMtoolDataRow = DataRowImpl.create();
                    mesLbwpMtoolDataRow.setString("lbwp_mtool_id", lbwpMtoolId);
                    mesLbwpMtoolDataRow.setLong("seq", seq);
                    mesLbwpMtoolDataRow.setString("org_code", wpInfo.getString("org_code"));
                    mesLbwpMtoolDataRow.setString("mo_code", wpInfo.getString("mo_code"));
                    mesLbwpMtoolDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    mesLbwpMtoolDataRow.setString("wp_code", wpInfo.getString("wp_code"));
                    mesLbwpMtoolDataRow.setString("lb_code", finalLb.getString("lb_code"));
                    if ("y".equals(wpInfo.getString("is_clct_wp"))) {
                        mesLbwpMtoolDataRow.setString("lbwp_id", finalLb.getString("lbwp_id"));
                    }
                    mesLbwpMtoolDataRow.setLong("moeam_inc", mesMoEamDataRow.getLong("moeam_inc"));
                    mesLbwpMtoolList.add(mesLbwpMtoolDataRow);
                }
            }
            if (mesLbwpMtoolList.size() > 0){
                masterDaoHelper.insertTable("mes_lbwp_mtool", mesLbwpMtoolList);
            }
        }
    }
}
