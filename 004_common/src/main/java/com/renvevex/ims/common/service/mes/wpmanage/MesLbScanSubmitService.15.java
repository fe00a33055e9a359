package com.renvevex.ims.common.service.mes.wpmanage;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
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

import org.apache.commons.compress.utils.Lists;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {

    @Autowired
    private BsRcService bsRcService;

    /**
     * 基础服务
     */
    @Autowired
    private BsService bsService;


    /**
     * Groups the labels by rnd_grp; a null rnd_grp makes groupingBy throw NullPointerException.
     * For each group with an active bs_rc (rc_stat 1) of that name and product, it adds one
     * bs_rc_rule (item 5) and one bs_rc_lpn with mn_inc 0 per label. Groups without such a record
     * are skipped, and an empty list does nothing.
     */
    public void addRcLpn(String orgCode, String prodCode, List<DataRowImpl> mesMoRndlbDtoList) {
        Map<String, List<DataRowImpl>> rndGrpMap = mesMoRndlbDtoList.stream().collect(Collectors.groupingBy(rnd -> rnd
                .getString("rnd_grp")));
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

                if (null != bsRcDataRow) {

                    List<DataRow> bsRcRuleList = new ArrayList<>();
                    List<DataRow> bsRcLpnList = new ArrayList<>();
                    for (DataRow rndLb : entry.getValue()) {

                        DataRow bsRcRuleDataRow = DataRowImpl.create();
                        bsRcRuleDataRow.setString("org_code", orgCode);
                        bsRcRuleDataRow.setString("rc_code", bsRcDataRow.getString("rc_code"));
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

                    masterDaoHelper.insertTable("bs_rc_rule", bsRcRuleList);
                    masterDaoHelper.insertTable("bs_rc_lpn", bsRcLpnList);

                }


            }

        }

    }


    /**
     * Records the current label as completed for its group at this wp. When the completed quantity
     * reaches the group's target, it marks the whole group complete.
     */
    private void checkWpRnd(DataRow moInfo, DataRow wpInfo, DataRow curLb, Set<String> rndGrpSet) {

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        dataRow.setString("lb_code", curLb.getString("lb_code"));
        // The window runs from the MO's creation to one day past server time, so rows written
        // moments ago still fall inside it.
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

        String sql = "select m.rndlb_id, m.rnd_grp, m.is_rnd_cmp, m.is_skip_rnd, m.is_rndgrp_cmp\n" +
                " from mes_mo_rndlb m\n" +
                " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.lb_code =:lb_code and m.created_date between :before_date and :after_date";
        DataRow mesMoRndlbDataRow =
                masterDaoHelper.selectOne(sql, dataRow);

        // No row for this label: a wp that is not the first has nothing to check and returns
        // quietly. The first wp assigns the label to a group.
        if (null == mesMoRndlbDataRow) {

            if (!"y".equals(wpInfo.getString("is_first_wp"))) {

                return;

            } else {

                List<DataRowImpl> mesMoRndlbDtoList = new ArrayList<>();

                BigDecimal qtys = BigDecimal.ZERO;

                List<DataRow> mesMoLbList = new ArrayList<>();

                mesMoLbList.add(curLb);

                for (DataRow mesMoLb : mesMoLbList) {


                    // 随机号 给默认值 防止非随机生成号
                    String rndGrp = mesMoLb.getString("lb_code") + "%" +
                            wpInfo.getString("wp_code") + "%" +
                            System.currentTimeMillis();

                    if (mesMoRndlbDtoList.size() > 0) {
                        rndGrp = mesMoRndlbDtoList.get(0).getString("rnd_grp");
                    }
                    BigDecimal lastQty = BigDecimal.ZERO;
                    String lastIsRndGcmp = "n";
                    // rnd_wp_type 2 puts every label of the MO at this wp into one group named
                    // mo_code%wp_code. It inherits the is_rndgrp_cmp of the first group row
                    // returned.
                    if (wpInfo.getInt("rnd_wp_type") == 2) {

                        rndGrp = moInfo.getString("mo_code") + "%" + wpInfo.getString("wp_code");

                        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));

                        sql = "select max(is_rndgrp_cmp) is_rndgrp_cmp from mes_mo_rndlb m\n" +
                                " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.created_date between :before_date and :after_date group by m.rnd_grp";
                        DataTable dataTable =
                                masterDaoHelper.select(sql, dataRow);
                        if (dataTable.isNotEmpty()) {
                            lastIsRndGcmp = dataTable.get(0).getString("is_rndgrp_cmp");


                        }


                    } else {


                        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));


                        // Other types join the group with the smallest summed lb_qty while that
                        // sum is below rnd_wp_de. Otherwise the label keeps the default group
                        // name. The joined group's sum becomes lastQty.
                        sql = "select m.rnd_grp, sum(m.lb_qty) rnd_grp_count, max(is_rndgrp_cmp) is_rndgrp_cmp from mes_mo_rndlb m\n" +
                                " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.created_date between :before_date and :after_date group by m.rnd_grp order by rnd_grp_count asc";
                        DataTable dataTable =
                                masterDaoHelper.select(sql, dataRow);


                        BigDecimal rndWpDe = wpInfo.getNumeric("rnd_wp_de");


                        if (dataTable.isNotEmpty()) {
                            if (NumberUtils.less(dataTable.get(0).getNumeric("rnd_grp_count"), rndWpDe)) {
                                rndGrp = dataTable.get(0).getString("rnd_grp");
                                lastQty = dataTable.get(0).getNumeric("rnd_grp_count");
                                lastIsRndGcmp = dataTable.get(0).getString("is_rndgrp_cmp");
                            }
                        }

                    }

                    DataRowImpl mesMoRndlb = new DataRowImpl();
                    mesMoRndlb.setString("rndlb_id", uuidHelper.next());
                    mesMoRndlb.setString("org_code", wpInfo.getString("org_code"));
                    mesMoRndlb.setString("mo_code", moInfo.getString("mo_code"));
                    mesMoRndlb.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    mesMoRndlb.setString("rnd_grp", rndGrp);
                    mesMoRndlb.setString("lb_code", mesMoLb.getString("lb_code"));
                    mesMoRndlb.setNumeric("lb_qty", mesMoLb.getNumeric("lb_qty"));

                    mesMoRndlb.setString("is_rnd_cmp", "n");
                    mesMoRndlb.setString("is_skip_rnd", "n");
                    mesMoRndlb.setString("is_rndgrp_cmp", lastIsRndGcmp);
                    mesMoRndlbDataRow = mesMoRndlb;
                    qtys = NumberUtils.add(qtys, mesMoLb.getNumeric("lb_qty"));
                    mesMoRndlbDtoList.add(mesMoRndlb);


                    // Type 1 writes the rows as soon as this label plus the joined group's sum
                    // reaches rnd_wp_de. For example, de 100, group 80 and label 30 give 110.
                    // Either way the rows are inserted once, here or after the loop.
                    if (wpInfo.getInt("rnd_wp_type") == 1 && NumberUtils.greaterEqual(NumberUtils.add(qtys,
                            lastQty), wpInfo.getNumeric("rnd_wp_de"))) {

                        qtys = BigDecimal.ZERO;
                        // addRcLpn runs before the mes_mo_rndlb insert. It attaches labels only
                        // when an active bs_rc named after the group already exists.
                        addRcLpn(moInfo.getString("org_code"),
                                moInfo.getString("prod_code"),
                                mesMoRndlbDtoList);
                        masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                        mesMoRndlbDtoList = Lists.newArrayList();

                    }


                }

                if (mesMoRndlbDtoList.size() > 0) {

                    addRcLpn(moInfo.getString("org_code"),
                            moInfo.getString("prod_code"),
                            mesMoRndlbDtoList);

                    masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);

                    mesMoRndlbDtoList.clear();
                }

            }

        }


        // Only a row for this label reaches this point: either the lookup found it or the first-wp
        // branch just created it. Every other path has returned.
        dataRow.setString("rnd_grp", mesMoRndlbDataRow.getString("rnd_grp"));

        sql = "select m.rndlb_id, m.lb_code, m.lb_qty, m.is_rnd_cmp, m.is_rndgrp_cmp\n" +
                " from mes_mo_rndlb m\n" +
                " where m.org_code =:org_code and m.mo_code = :mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.rnd_grp =:rnd_grp and m.created_date between :before_date and :after_date";
        List<DataRowImpl> mesMoRndlbList = masterDaoHelper
                .select(sql, dataRow).getRows();

        BigDecimal batchQty = BigDecimal.ZERO;
        BigDecimal rndCmpQty = BigDecimal.ZERO;
        for (DataRow rndLb : mesMoRndlbList) {

            batchQty = NumberUtils.add(batchQty, rndLb.getNumeric("lb_qty"));
            if ("y".equals(rndLb.getString("is_rnd_cmp"))) {
                rndCmpQty = NumberUtils.add(rndCmpQty, rndLb.getNumeric("lb_qty"));
            }


        }


        // For type 2 the target is based on the MO's p_qty instead of the quantities scanned so
        // far.
        if (wpInfo.getInt("rnd_wp_type") == 2) {
            batchQty = moInfo.getNumeric("p_qty");
        }

        BigDecimal rndWpNu = wpInfo.getNumeric("rnd_wp_nu");
        BigDecimal rndWpDe = wpInfo.getNumeric("rnd_wp_de");

        // The batch is never taken below rnd_wp_de, so a small group still needs its share. For
        // example, batchQty 10, nu 1 and de 20 give 20 × 0.05 = 1.
        if (NumberUtils.less(batchQty, rndWpDe)) {
            batchQty = rndWpDe;
        }
        // Target count of completed labels for the group: batchQty times rnd_wp_nu/rnd_wp_de, with
        // the ratio rounded to 4 places and the product to a whole number, half-up. For example,
        // nu 1, de 3 and batchQty 100 give 0.3333 × 100 = 33.33, so 33.
        BigDecimal shouldRndQty = NumberUtils.multiply(batchQty,
                NumberUtils.divide(rndWpNu, rndWpDe, 4, RoundingMode.HALF_UP),
                0,
                RoundingMode.HALF_UP);

        // The group rows were read before the update below, so the current label's quantity is
        // added here to count it as completed.
        rndCmpQty = NumberUtils.add(rndCmpQty, curLb.getNumeric("lb_qty"));

        DataRow updateRecord = DataRowImpl.create();
        updateRecord.setObject("old_rndlb_id", mesMoRndlbDataRow.getObject("rndlb_id"));
        updateRecord.setObject("old_is_rnd_cmp", mesMoRndlbDataRow.getObject("is_rnd_cmp"));
        updateRecord.setObject("old_is_skip_rnd", mesMoRndlbDataRow.getObject("is_skip_rnd"));
        updateRecord.setString("is_rnd_cmp", "y");
        updateRecord.setString("is_skip_rnd", "n");
        masterDaoHelper.updateTable("mes_mo_rndlb", updateRecord);


        // rndGrpSet comes from the caller, so the group-complete flag is written once per group
        // even when several labels pass the threshold in one run. The group is put in the set
        // before its rows are updated.
        if (NumberUtils.greaterEqual(rndCmpQty, shouldRndQty) && !rndGrpSet.contains(mesMoRndlbDataRow.getString(
                "rnd_grp"))) {

            rndGrpSet.add(mesMoRndlbDataRow.getString("rnd_grp"));

            mesMoRndlbList.forEach(
                    mesMoRndLb -> {

                        DataRow update = DataRowImpl.create();
                        update.setObject("old_rndlb_id", mesMoRndLb.getObject("rndlb_id"));
                        update.setObject("old_is_rndgrp_cmp", mesMoRndLb.getObject("is_rndgrp_cmp"));
                        update.setString("is_rndgrp_cmp", "y");
                        masterDaoHelper.updateTable("mes_mo_rndlb", update);
                    }
            );

        }
        // A bs_rc is made for the group only with wp_rs 0 and rnd_ctl_type 1. When is_auto_rp is
        // "y" the scan is then rejected with mes.msg.1130, which names the label and that rc_code.
        // This happens after the updates above have been issued.
        if (curLb.getInt("wp_rs") == 0 && 1 == wpInfo.getInt("rnd_ctl_type")) {
            String rcCode = addRc(moInfo.getString("org_code"),
                    moInfo.getString("mo_code"),
                    moInfo.getString("prod_code"),
                    mesMoRndlbDataRow.getString("rnd_grp"),
                    mesMoRndlbList);

            if (wpInfo.getString("is_auto_rp").equals("y")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1130",
                        new Object[]{curLb.getString(
                                "lb_code"), rcCode}));
            }
        }


    }

    /**
     * Returns the rc_code of the active bs_rc named rndGrp for the product. If there is none, it
     * creates one with a rule for every group label (item 5) and the MO as its range (item 3).
     */
    public String addRc(String orgCode, String moCode, String prodCode, String rndGrp,
                      List<DataRowImpl> mesMoRndlbList) {


        DataRow dataRow = new DataRowImpl();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("dn_rule_code", "BS_RC_CODE");
        dataRow.setString("mtrl_code", prodCode);
        dataRow.setInt("rc_stat", 1);
        dataRow.setString("rc_name", rndGrp);
        String sql = "select rc_code from bs_rc\n" +
                " where org_code =:org_code and mtrl_code =:mtrl_code and rc_stat =:rc_stat and rc_name =:rc_name";
        DataRow rcDataRow = masterDaoHelper.selectOne(sql, dataRow);
        if (null != rcDataRow) {
            return rcDataRow.getString("rc_code");
        }

        rcDataRow = DataRowImpl.create();
        rcDataRow.setString("org_code", orgCode);
        // dataRow still carries the lookup fields plus dn_rule_code BS_RC_CODE for code
        // generation.
        rcDataRow.setString("rc_code",
                bsService.createCode(dataRow));
        rcDataRow.setString("rc_name", rndGrp);
        rcDataRow.setString("mtrl_code", prodCode);
        rcDataRow.setInt("rc_type", 1);
        // Inserted with rc_stat 0, which the lookup above does not match.
        rcDataRow.setInt("rc_stat", 0);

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
        bsRcRangeDataRow.setInt("rc_range_item", 3);
        bsRcRangeDataRow.setString("rc_range_value", moCode);

        masterDaoHelper.insertTable("bs_rc", rcDataRow);
        masterDaoHelper.insertTable("bs_rc_rule", bsRcRuleList);
        masterDaoHelper.insertTable("bs_rc_range", bsRcRangeDataRow);


        dataRow = DataRowImpl.create();
        dataRow.setString("aorg_code", rcDataRow.getString("org_code"));
        dataRow.setString("arc_code", rcDataRow.getString("rc_code"));

        // rcOpen is called only after the record, its rules and its range are inserted.
        bsRcService.rcOpen(dataRow);


        return rcDataRow.getString("rc_code");

    }


}
