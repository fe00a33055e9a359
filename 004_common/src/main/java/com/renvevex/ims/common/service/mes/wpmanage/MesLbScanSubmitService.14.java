package com.renvevex.ims.common.service.mes.wpmanage;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    /**
     * Records process-to-process time rows and sampling rows when lots finish this process. It
     * returns early for a retest process, for a scrap-handling process, and for an empty
     * final_lb_list unless lbwp_dpart_type is 1. Steps run in order: time rows, sampling check,
     * next sampling processes, then earlier sampling processes marked as skipped.
     */
    private void updateWpRndData(DataRow mesWpContext) {
        if("y".equals(mesWpContext.getString("is_retest_wp"))) {
            return;
        }
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
        // 报废工序结束获取不更新记录
        if(wpInfo.getString("is_ngdeal_wp").equals("y")) {
            return;
        }

        // Later loops read final_lb_list from the context again. This local variable feeds only
        // checkWpRnd and the default skip list lbCodeList.
        List<DataRowImpl> finalLbList = (List<DataRowImpl>) mesWpContext.getObject("final_lb_list", List.class);
        if(finalLbList.size() < 1) {
            if(wpInfo.getInt("lbwp_dpart_type") != 1) {
                return;
            }
            // Only lbwp_dpart_type 1 rebuilds the lot list when the context list is empty. Any
            // other type, or a rebuild that comes back empty, ends the method with nothing
            // written.
            finalLbList = getFinalLbList(mesWpContext, false);
            if(finalLbList.size() < 1) {
                return;
            }
        }
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRow> moTpwpList = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
        List<DataRowImpl> moTpstruList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpstrus", List.class);

        /*
        更新流转点间时间
         */
        DataTable dataTable = new DataTable();
        // 从BS_WPPARM表里取
        if(wpInfo.getInt("lbwp_dpart_dtsrc") == 0) {
            DataRow bsWpParmDataRow = DataRowImpl.create();
            bsWpParmDataRow.setString("org_code", mesWpContext.getString("org_code"));
            bsWpParmDataRow.setString("prod_code", mesWpContext.getString("prod_code"));
            bsWpParmDataRow.setString("tp_code", wpInfo.getString("tp_code"));
            bsWpParmDataRow.setString("wp_code", mesWpContext.getString("wp_code"));

            String sql = "select bwl.after_wp_code from bs_wpparm bw\n" +
                    " left join bs_wpparm_lbtime bwl on bw.prod_wpparm_code = bwl.prod_wpparm_code\n" +
                    " where org_code =:org_code and prod_code =:prod_code and tp_code =:tp_code and wp_code =:wp_code";
            dataTable = masterDaoHelper.select(sql, bsWpParmDataRow);
            // 从产品工序参数设置表里面取
            if(dataTable.isEmpty()) {
                // The route-specific row (tp_code matched) wins. Rows with a null tp_code are read
                // only when the specific query returns nothing.
                sql = "select bwl.after_wp_code from bs_wpparm bw\n" +
                        " left join bs_wpparm_lbtime bwl on bw.prod_wpparm_code = bwl.prod_wpparm_code\n" +
                        " where org_code =:org_code and prod_code =:prod_code and wp_code =:wp_code and tp_code is null";
                dataTable = masterDaoHelper.select(sql, bsWpParmDataRow);
            }
        }
        // 从制令工序里面取
        else if(wpInfo.getInt("lbwp_dpart_dtsrc") == 2) {
            String sql = "select bmtl.after_wp_code from bs_mo_tpwp_lbtime bmtl\n" +
                    " where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id";
            // wpInfo is the bind row here, so it must carry org_code, mo_code and mo_tpwp_id.
            dataTable = masterDaoHelper.select(sql, wpInfo);
        }

        if(dataTable.isNotEmpty()) {
            List<DataRowImpl> bsWpparmList = dataTable.getRows();
            List<DataRow> mesMoLbtimeList = new ArrayList<>();
            for(DataRowImpl bsWpparmDataRow : bsWpparmList) {
                // The left join yields a null after_wp_code when a parameter row has no time
                // setting. Such rows are skipped.
                if(StringUtils.isEmpty(bsWpparmDataRow.getString("after_wp_code"))) {
                    continue;
                }
                // Only the first order process with that wp_code is used. With no match,
                // ctrl_mo_tpwp_id is "-" and the raw ctrl_wp_code is stored in its place.
                List<DataRow> afterBsMoTpWpList = moTpwpList.stream()
                        .filter(obj -> obj.getString("wp_code")
                                .equals(bsWpparmDataRow.getString("after_wp_code"))).collect(Collectors.toList());

                List<DataRow> mesMoLbList = (List<DataRow>) mesWpContext.getObject("final_lb_list", List.class);
                // One row is written per lot per target process. For example, 2 after_wp_code rows
                // and 3 lots give 6 mes_mo_lbtime rows in one insert.
                for(DataRow mesMoLbDataRow : mesMoLbList) {
                    DataRow mesMoLbtimeDataRow = DataRowImpl.create();
                    mesMoLbtimeDataRow.setString("lbtime_id", uuidHelper.next());
                    mesMoLbtimeDataRow.setString("org_code", mesWpContext.getString("org_code"));
                    mesMoLbtimeDataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                    mesMoLbtimeDataRow.setString("lb_code", mesMoLbDataRow.getString("lb_code"));
                    mesMoLbtimeDataRow.setString("pre_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    mesMoLbtimeDataRow.setString("pre_lbwp_id", mesMoLbDataRow.getString("lbwp_id"));
                    mesMoLbtimeDataRow.setDate("pre_wp_pbdate", this.masterDaoHelper.getServerDateTime());
                    mesMoLbtimeDataRow.setDate("pre_wp_pedate", this.masterDaoHelper.getServerDateTime());
                    mesMoLbtimeDataRow.setString("lbwp_id", mesMoLbDataRow.getString("lbwp_id"));

                    // bs_wpparm 和 bs_mo_tpwp_lbtime 都配置了到下一工序（控制时间）
                    if(afterBsMoTpWpList.size() > 0) {
                        mesMoLbtimeDataRow.setString("ctrl_mo_tpwp_id", afterBsMoTpWpList.get(0).getString("mo_tpwp_id"));
                    } else {
                        mesMoLbtimeDataRow.setString("ctrl_mo_tpwp_id", "-");
                        mesMoLbtimeDataRow.setString("ctrl_wp_code", bsWpparmDataRow.getString("after_wp_code"));
                    }
                    mesMoLbtimeList.add(mesMoLbtimeDataRow);
                }
            }
            if(mesMoLbtimeList.size() > 0) {
                this.masterDaoHelper.insertTable("mes_mo_lbtime", mesMoLbtimeList);
            }
        }

        // existsAndNotEmpty guards getInt on rnd_wp_type. Only types 1 and 2 run the check.
        boolean pass = wpInfo.getInt("is_rnd_wp_type") == 2
                && wpInfo.existsAndNotEmpty("rnd_wp_type")
                && (wpInfo.getInt("rnd_wp_type") == 1
                || wpInfo.getInt("rnd_wp_type") == 2);
        if(pass) {
            // rndGrpSet is shared across all lots of this call, not reset per lot.
            Set<String> rndGrpSet = new HashSet<>();
            for(DataRow curLb : finalLbList) {
                // 检查数量、组内所有批是否完工
                this.checkWpRnd(moInfo, wpInfo, curLb, rndGrpSet);
            }
        }

        // 找出随机工序组中序号最前的工序
        DataRow currentWp = wpInfo;
        // In a random group (par_wp_grp_type 2), the member with the lowest seq becomes the anchor
        // for both the next and the previous sampling lookups.
        if(wpInfo.existsAndNotEmpty("par_wp_grp") && wpInfo.getInt("par_wp_grp_type") == 2) {
            List<DataRow> randomWpGrpList = moTpwpList.stream()
                    .filter(b -> b.getString("par_wp_grp")
                            .equals(wpInfo.getString("par_wp_grp"))).collect(Collectors.toList());
            currentWp = randomWpGrpList.stream().min(Comparator.comparing(o -> o.getLong("seq"))).get();
        }

        List<DataRowImpl> nextRndWps = this.mesLbScanCheckService
                .getNextRndWps(0, moInfo.getString("mo_code"), currentWp.getString("wp_code"), "y", moTpstruList);
        for(DataRow nextRndWp : nextRndWps) {
            // Only type 1 (by quantity) and type 2 (one group per order and process) are handled.
            if(nextRndWp.getInt("rnd_wp_type") != 1
                    && nextRndWp.getInt("rnd_wp_type") != 2) {
                continue;
            }

            List<DataRow> mesMoLbList = (List<DataRow>) mesWpContext.getObject("final_lb_list", List.class);
            List<DataRowImpl> mesMoRndlbDtoList = new ArrayList<>(); // 本次需要处理的DTO
            BigDecimal rndGrpQtys = BigDecimal.ZERO;
            for (DataRow mesMoLb : mesMoLbList) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("mo_code", moInfo.getString("mo_code"));
                dataRow.setString("lb_code", mesMoLb.getString("lb_code"));
                dataRow.setString("mo_tpwp_id", nextRndWp.getString("mo_tpwp_id"));
                dataRow.setString("rnd_grp", nextRndWp.getString("wp_code"));
                // These are LIKE patterns. One matches groups ending in a space plus the process
                // code, the other matches the code anywhere, such as "A%W%<ms>".
                dataRow.setString("rnd_grp_suffix", "% " + nextRndWp.getString("wp_code"));
                dataRow.setString("rnd_grp_infix", "%" + nextRndWp.getString("wp_code") + "%");
                dataRow.setDate("before_date", moInfo.getDate("created_date"));
                // The search window runs from the order's creation date to one day past server
                // time.
                dataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));

                // 判断下一工序抽样是否存在
                // 存在，下次不抽了就不跳过完工了
                String sql = "select rndlb_id, is_rnd_cmp, is_skip_rnd, is_rndgrp_cmp from mes_mo_rndlb\n" +
                        " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and mo_tpwp_id =:mo_tpwp_id" +
                        " and (rnd_grp like :rnd_grp_suffix or rnd_grp like :rnd_grp_infix)" +
                        " and created_date between :before_date and :after_date";
                dataTable = this.masterDaoHelper.select(sql, dataRow);
                // A lot that already has a row for this process has only its first such row reset
                // to "n" on all three flags. The lot gets no new row and adds nothing to
                // rndGrpQtys.
                if (dataTable.isNotEmpty()) {
                    List<DataRowImpl> rndlbList = dataTable.getRows();
                    DataRow mesMoRndlbDto = rndlbList.get(0);
                    DataRow updateDto = DataRowImpl.create();
                    updateDto.setObject("old_rndlb_id", mesMoRndlbDto.getObject("rndlb_id"));
                    updateDto.setObject("old_is_rnd_cmp", mesMoRndlbDto.getObject("is_rnd_cmp"));
                    updateDto.setObject("old_is_skip_rnd", mesMoRndlbDto.getObject("is_skip_rnd"));
                    updateDto.setObject("old_is_rndgrp_cmp", mesMoRndlbDto.getObject("is_rndgrp_cmp"));
                    updateDto.setString("is_rnd_cmp", "n");
                    updateDto.setString("is_skip_rnd", "n");
                    updateDto.setString("is_rndgrp_cmp", "n");
                    this.masterDaoHelper.updateTable("mes_mo_rndlb", updateDto);
                    continue;
                }

                // 组 = 批号 + 工序 + 时间戳
                String rndGrp = mesMoLb.getString("lb_code") + "%"
                        + nextRndWp.getString("wp_code") + "%" + System.currentTimeMillis();
                if(mesMoRndlbDtoList.size() > 0) {
                    rndGrp = mesMoRndlbDtoList.get(0).getString("rnd_grp");
                }
                BigDecimal lastRndGrpQty = BigDecimal.ZERO; // 组当前数量
                String lastIsRndGrpCmp = "n"; // 组完工检验标识
                // Type 2 always uses mo_code%wp_code, so all lots of the order share one group.
                // is_rndgrp_cmp comes from the first returned group, with no order applied.
                if(nextRndWp.getInt("rnd_wp_type") == 2) {
                    rndGrp = moInfo.getString("mo_code") + "%"
                            + nextRndWp.getString("wp_code");
                    dataRow.setString("mo_tpwp_id", nextRndWp.getString("mo_tpwp_id"));
                    sql = "select max(is_rndgrp_cmp) is_rndgrp_cmp from mes_mo_rndlb m\n" +
                            " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id" +
                            " and m.created_date between :before_date and :after_date group by m.rnd_grp";
                    dataTable = this.masterDaoHelper.select(sql, dataRow);
                    if(dataTable.isNotEmpty()) {
                        lastIsRndGrpCmp = dataTable.get(0).getString("is_rndgrp_cmp");
                    }
                } else {
                    dataRow.setString("mo_tpwp_id", nextRndWp.getString("mo_tpwp_id"));
                    // Groups are sorted by summed lb_qty ascending, so only the smallest is
                    // tested. If its total is below rnd_wp_de, the lot joins it and inherits its
                    // quantity. Otherwise a new group is used.
                    sql = "select m.rnd_grp, sum(m.lb_qty) rnd_grp_count, max(is_rndgrp_cmp) is_rndgrp_cmp from mes_mo_rndlb m\n" +
                            " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id" +
                            " and m.created_date between :before_date and :after_date group by m.rnd_grp order by rnd_grp_count asc";
                    dataTable = this.masterDaoHelper.select(sql, dataRow);

                    // For example, with rnd_wp_de 100 and groups summing 40 and 90, the lot joins
                    // the 40 group and lastRndGrpQty becomes 40.
                    BigDecimal rndWpDe = nextRndWp.getNumeric("rnd_wp_de");
                    // 存在满足条件下次随机组
                    if(dataTable.isNotEmpty() && NumberUtils.less(dataTable.get(0).getNumeric("rnd_grp_count"), rndWpDe)) {
                        rndGrp = dataTable.get(0).getString("rnd_grp");
                        lastRndGrpQty = dataTable.get(0).getNumeric("rnd_grp_count");
                        lastIsRndGrpCmp = dataTable.get(0).getString("is_rndgrp_cmp");
                    }
                }

                // 下一个工序抽样不存在
                DataRowImpl mesMoRndlb = new DataRowImpl();
                mesMoRndlb.setString("rndlb_id", this.uuidHelper.next());
                mesMoRndlb.setString("org_code", mesWpContext.getString("org_code"));
                mesMoRndlb.setString("mo_code", moInfo.getString("mo_code"));
                mesMoRndlb.setString("mo_tpwp_id", nextRndWp.getString("mo_tpwp_id"));
                mesMoRndlb.setString("rnd_grp", rndGrp);
                mesMoRndlb.setString("lb_code", mesMoLb.getString("lb_code"));
                mesMoRndlb.setNumeric("lb_qty", mesMoLb.getNumeric("lb_qty"));
                mesMoRndlb.setString("is_rnd_cmp", "n");
                mesMoRndlb.setString("is_skip_rnd", "n"); // 本次抽样完工不跳过下次抽样
                mesMoRndlb.setString("is_rndgrp_cmp", lastIsRndGrpCmp); // 本次批同组抽样完工检验标识
                // Pending rows are not in the table until flushed, so the per-lot query cannot
                // count them. rndGrpQtys carries their quantity instead.
                rndGrpQtys = NumberUtils.add(rndGrpQtys, mesMoLb.getNumeric("lb_qty"));
                mesMoRndlbDtoList.add(mesMoRndlb);

                // 按数量抽样的判断是否需要插入表
                if(nextRndWp.getInt("rnd_wp_type") == 1) {
                    // The flush happens when the pending quantity plus the group's stored quantity
                    // reaches rnd_wp_de. For example, with a limit of 100, a stored 40, and lots
                    // of 30 and 35: 70 does not flush, 105 inserts both rows and resets the count.
                    if(NumberUtils.greaterEqual(NumberUtils.add(rndGrpQtys, lastRndGrpQty), nextRndWp.getNumeric("rnd_wp_de"))) {
                        rndGrpQtys = BigDecimal.ZERO;
                        // 补充 RC_LPN
                        this.addRcLpn(moInfo.getString("org_code"), moInfo.getString("prod_code"), mesMoRndlbDtoList);
                        this.masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                        // A new list is needed after a flush, so the next lot starts a fresh group
                        // instead of reusing the first row's group.
                        mesMoRndlbDtoList = Lists.newArrayList();
                    }
                }
            }

            // Leftover rows are inserted even below rnd_wp_de. Type 2 rows are always written
            // here, in one insert per process.
            if(mesMoRndlbDtoList.size() > 0) {
                // 补充 RC_LPN
                this.addRcLpn(moInfo.getString("org_code"), moInfo.getString("prod_code"), mesMoRndlbDtoList);
                this.masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                mesMoRndlbDtoList.clear();
            }
        }

        // 跳过前置的随机抽样
        List<DataRow> prevRndWps = new ArrayList<>();
        // With lbwp_info, earlier sampling processes are looked up from that lot process.
        // Otherwise the anchor process is used as both arguments.
        if(mesWpContext.existsAndNotEmpty("lbwp_info")) {
            prevRndWps = this.mesLbScanCheckService
                    .getPrevRndWps((DataRow) mesWpContext.getObject("lbwp_info", DataRow.class), currentWp, "y",
                            (List) mesWpContext.getObject("mo_tpstrus", List.class));
        } else {
            prevRndWps = this.mesLbScanCheckService
                    .getPrevRndWps(currentWp, currentWp, "y",
                            (List) mesWpContext.getObject("mo_tpstrus", List.class));
        }

        List<String> lbCodeList = finalLbList.stream()
                .map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
        // 伴拆批一起跳过前置的随机抽样工序
        if ("y".equals(currentWp.getString("is_tf_lb"))) {
            lbCodeList = new ArrayList<>();
            DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
            for (DataRowImpl curLb : curLbDataTable.getRows()) {
                if (curLb.getInt("final_rs") != 99) {
                    lbCodeList.add(curLb.getString("lb_code"));
                }
                if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                    List<DataRowImpl> lbsGrpList = (List<DataRowImpl>) curLb.getObject("grp_other_lbs", List.class);
                    for (DataRowImpl curLbGrp : lbsGrpList) {
                        if (curLbGrp.getInt("final_rs") != 99) {
                            lbCodeList.add(curLbGrp.getString("lb_code"));
                        }
                    }
                }
            }
        }
        for(DataRow prevRndWp : prevRndWps) {
            if(prevRndWp.getInt("rnd_wp_type") != 1
                    && prevRndWp.getInt("rnd_wp_type") != 2) {
                continue;
            }
            // With lbwp_info, existing pending rows (not skipped, not complete) are flipped to
            // is_skip_rnd "y". No new rows are inserted in this branch.
            if(mesWpContext.existsAndNotEmpty("lbwp_info")) {
                // Each IN list is capped at 500 codes, and the results are merged into one table.
                List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
                DataTable rndDataTable = new DataTable();
                for(List<String> grp : grpList) {
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", moInfo.getString("org_code"));
                    dataRow.setString("mo_code", moInfo.getString("mo_code"));
                    dataRow.setString("mo_tpwp_id", prevRndWp.getString("mo_tpwp_id"));
                    dataRow.setObject("lb_code", grp);
                    String sql = "select rndlb_id, rnd_grp from mes_mo_rndlb \n" +
                            "where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) " +
                            "and is_skip_rnd = 'n' and is_rnd_cmp = 'n'";
                    DataTable grpDataTable = this.masterDaoHelper.select(sql, dataRow);
                    rndDataTable.addRows(grpDataTable.getRows());
                }
                List<String> curLbCodeList = new ArrayList<>(lbCodeList);
                curLbCodeList.addAll(lbCodeList);
                if(rndDataTable.isNotEmpty()) {
                    List<DataRow> updateList = new ArrayList<>(rndDataTable.size());
                    for(DataRow rndLb : rndDataTable.getRows()) {
                        DataRow updateMesMoRndlb = DataRowImpl.create();
                        updateMesMoRndlb.setObject("old_rndlb_id", rndLb.getObject("rndlb_id"));
                        // old_is_skip_rnd is set to "n", matching the filter used to select these
                        // rows.
                        updateMesMoRndlb.setString("old_is_skip_rnd", "n");
                        updateMesMoRndlb.setString("is_skip_rnd", "y");
                        updateList.add(updateMesMoRndlb);
                    }
                    if(updateList.size() > 0) {
                        this.masterDaoHelper.updateTable("mes_mo_rndlb", updateList);
                    }
                }
                continue;
            }

            // 前置抽样跳过，重新查询数据表获取抽样分组情况
            List<DataRow> mesMoLbList = (List<DataRow>) mesWpContext.getObject("final_lb_list", List.class);
            List<DataRowImpl> mesMoRndlbDtoList = new ArrayList<>(); // 本次需要处理的DTO
            BigDecimal rndGrpQtys = BigDecimal.ZERO;

            // One bind row is reused for all lots. mo_tpwp_id is set again inside the loop before
            // each query.
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesWpContext.getString("org_code"));
            dataRow.setString("mo_code", moInfo.getString("mo_code"));
            dataRow.setDate("before_date", moInfo.getDate("created_date"));
            dataRow.setDate("after_date", DateTimeUtils.addDays(this.masterDaoHelper.getServerDateTime(), 1));
            for (DataRow mesMoLb : mesMoLbList) {
                // 分组：批号 + 工序 + 时间戳（跳过的时候用不到，可以不生成）
                String rndGrp = mesMoLb.getString("lb_code") + "%"
                        + prevRndWp.getString("wp_code") + "%" + System.currentTimeMillis();
                if(mesMoRndlbDtoList.size() > 0) {
                    rndGrp = mesMoRndlbDtoList.get(0).getString("rnd_grp");
                }
                BigDecimal lastRndGrpQty = BigDecimal.ZERO; // 组当前数量
                String lastIsRndGrpCmp = "n"; // 组完工检验标识
                // Grouping follows the same rules as the next-process loop, so skipped rows land
                // in the same groups that later lots would join.
                if(prevRndWp.getInt("rnd_wp_type") == 2) {
                    rndGrp = moInfo.getString("mo_code") + "%"
                            + prevRndWp.getString("wp_code");
                    dataRow.setString("mo_tpwp_id", prevRndWp.getString("mo_tpwp_id"));
                    String sql = "select max(is_rndgrp_cmp) is_rndgrp_cmp from mes_mo_rndlb m\n" +
                            " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id" +
                            " and m.created_date between :before_date and :after_date group by m.rnd_grp";
                    dataTable = this.masterDaoHelper.select(sql, dataRow);
                    if(dataTable.isNotEmpty()) {
                        lastIsRndGrpCmp = dataTable.get(0).getString("is_rndgrp_cmp");
                    }
                } else {
                    dataRow.setString("mo_tpwp_id", prevRndWp.getString("mo_tpwp_id"));
                    String sql = "select m.rnd_grp, sum(m.lb_qty) rnd_grp_count, max(is_rndgrp_cmp) is_rndgrp_cmp from mes_mo_rndlb m\n" +
                            " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id" +
                            " and m.created_date between :before_date and :after_date group by m.rnd_grp order by rnd_grp_count asc";
                    dataTable = this.masterDaoHelper.select(sql, dataRow);

                    BigDecimal rndWpDe = prevRndWp.getNumeric("rnd_wp_de");
                    // 存在满足条件下次随机组
                    if(dataTable.isNotEmpty() && NumberUtils.less(dataTable.get(0).getNumeric("rnd_grp_count"), rndWpDe)) {
                        rndGrp = dataTable.get(0).getString("rnd_grp");
                        lastRndGrpQty = dataTable.get(0).getNumeric("rnd_grp_count");
                        lastIsRndGrpCmp = dataTable.get(0).getString("is_rndgrp_cmp");
                    }
                }

                DataRowImpl mesMoRndlb = new DataRowImpl();
                mesMoRndlb.setString("rndlb_id", this.uuidHelper.next());
                mesMoRndlb.setString("org_code", mesWpContext.getString("org_code"));
                mesMoRndlb.setString("mo_code", moInfo.getString("mo_code"));
                mesMoRndlb.setString("mo_tpwp_id", prevRndWp.getString("mo_tpwp_id"));
                mesMoRndlb.setString("rnd_grp", rndGrp);
                mesMoRndlb.setString("lb_code", mesMoLb.getString("lb_code"));
                mesMoRndlb.setNumeric("lb_qty", mesMoLb.getNumeric("lb_qty"));
                mesMoRndlb.setString("is_rnd_cmp", "n");
                mesMoRndlb.setString("is_skip_rnd", "y"); // 跳过
                mesMoRndlb.setString("is_rndgrp_cmp", lastIsRndGrpCmp); // 本次批同组抽样完工检验标识
                rndGrpQtys = NumberUtils.add(rndGrpQtys, mesMoLb.getNumeric("lb_qty"));
                mesMoRndlbDtoList.add(mesMoRndlb);

                // 按数量抽样的判断是否需要插入表
                if(prevRndWp.getInt("rnd_wp_type") == 1) {
                    // The same quantity flush applies as above. Skipped rows still count toward
                    // the group's size.
                    if(NumberUtils.greaterEqual(NumberUtils.add(rndGrpQtys, lastRndGrpQty), prevRndWp.getNumeric("rnd_wp_de"))) {
                        rndGrpQtys = BigDecimal.ZERO;
                        // 补充 RC_LPN
                        this.addRcLpn(moInfo.getString("org_code"), moInfo.getString("prod_code"), mesMoRndlbDtoList);
                        this.masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                        mesMoRndlbDtoList = Lists.newArrayList();
                    }
                }
            }

            if(mesMoRndlbDtoList.size() > 0) {
                // 补充 RC_LPN
                this.addRcLpn(moInfo.getString("org_code"), moInfo.getString("prod_code"), mesMoRndlbDtoList);
                this.masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                mesMoRndlbDtoList.clear();
            }
        }
    }

}
