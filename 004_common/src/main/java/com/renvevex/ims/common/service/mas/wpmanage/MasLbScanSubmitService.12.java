package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.compress.utils.Lists;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Spring service for the side effects of a label scan submit: progress quantities, sampling-group
 * rows in mes_mo_rndlb and label transfer rows.
 */
@Service
public class MasLbScanSubmitService extends BaseService {

    @Autowired
    private MasLbScanCheckService masLbScanCheckService;

    /**
     * Changes t_qty on the order-level progress row, the one with a null tf_code. finalRs 1 adds
     * tQty, 0 subtracts it, and any other value sets no new t_qty. A null finalRs throws when
     * unboxed.
     */
    private void updateMoTqtyByWpCmp(DataRow moInfo, BigDecimal tQty, Integer finalRs) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        String sql = "select * from bs_mo_prog\n" +
                " where org_code =:org_code and mo_code =:mo_code and tf_code is null";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        // If there is no order-level progress row, nothing is updated.
        if (dataTable.isNotEmpty()) {
            List<DataRowImpl> bsMoProgDtoList = dataTable.getRows();
            DataRow updateRecord = DataRowImpl.create();
            // Only the first returned row is used. The old_ fields carry its current key and t_qty
            // next to the new value.
            updateRecord.setObject("old_org_code", bsMoProgDtoList.get(0).getObject("org_code"));
            updateRecord.setObject("old_mo_code", bsMoProgDtoList.get(0).getObject("mo_code"));
            updateRecord.setObject("old_seq", bsMoProgDtoList.get(0).getObject("seq"));
            updateRecord.setObject("old_t_qty", bsMoProgDtoList.get(0).getObject("t_qty"));
            if (finalRs == 1) {//检验结果合格
                updateRecord.setNumeric("t_qty", NumberUtils.add(bsMoProgDtoList.get(0).getNumeric("t_qty"), tQty));
            } else if (finalRs == 0) {//检验结果不合格
                updateRecord.setNumeric("t_qty", NumberUtils.subtract(bsMoProgDtoList.get(0).getNumeric("t_qty"), tQty));
            }
            masterDaoHelper.updateTable("bs_mo_prog", updateRecord);
        }
    }

    /**
     * 新增转换表体逻辑
     */
    private DataRow addMesMoLbwpTflbDto(DataRow wpInfo, DataRow sourceLb, DataRow targetLb, long seq) {
        DataRow mesMoLbwpTflbDataRow = DataRowImpl.create();
        mesMoLbwpTflbDataRow.setString("bat_lbwp_id", sourceLb.getString("bat_lbwp_id"));
        mesMoLbwpTflbDataRow.setLong("seq", seq);
        mesMoLbwpTflbDataRow.setString("org_code", wpInfo.getString("org_code"));
        mesMoLbwpTflbDataRow.setString("mo_code", wpInfo.getString("mo_code"));
        mesMoLbwpTflbDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        mesMoLbwpTflbDataRow.setString("lb_code", sourceLb.getString("lb_code"));
        mesMoLbwpTflbDataRow.setString("lbtype_code", sourceLb.getString("lbtype_code"));
        mesMoLbwpTflbDataRow.setNumeric("lb_qty", sourceLb.getNumeric("lb_qty"));
        mesMoLbwpTflbDataRow.setString("new_lb_code", targetLb.getString("lb_code"));
        mesMoLbwpTflbDataRow.setString("new_lbtype_code", targetLb.getString("lbtype_code"));
        mesMoLbwpTflbDataRow.setNumeric("new_lb_qty", targetLb.getNumeric("lb_qty"));
        if (targetLb.existsAndNotEmpty("pallet_code")) {
            mesMoLbwpTflbDataRow.setString("pallet_code", targetLb.getString("pallet_code"));
        }
        return mesMoLbwpTflbDataRow;
    }

    /**
     * Same pairing as the detail row, but without seq or pallet, and tf_src_type is always 1.
     */
    private DataRow addMesMoTflbDto(DataRow wpInfo, DataRow sourceLb, DataRow targetLb) {
        DataRow mesMoTflbDto = DataRowImpl.create();
        mesMoTflbDto.setString("org_code", wpInfo.getString("org_code"));
        mesMoTflbDto.setString("mo_code", wpInfo.getString("mo_code"));
        mesMoTflbDto.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        mesMoTflbDto.setString("bat_lbwp_id", sourceLb.getString("bat_lbwp_id"));
        mesMoTflbDto.setString("lb_code", sourceLb.getString("lb_code"));
        mesMoTflbDto.setString("lbtype_code", sourceLb.getString("lbtype_code"));
        mesMoTflbDto.setNumeric("lb_qty", sourceLb.getNumeric("lb_qty"));
        mesMoTflbDto.setString("new_lb_code", targetLb.getString("lb_code"));
        mesMoTflbDto.setString("new_lbtype_code", targetLb.getString("lbtype_code"));
        mesMoTflbDto.setNumeric("new_lb_qty", targetLb.getNumeric("lb_qty"));
        mesMoTflbDto.setInt("tf_src_type", 1);
        return mesMoTflbDto;
    }

    private void updatedRelationTableData(DataRow mesWpContext) {
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        List<DataRow> tpwpDbList = mesWpContext.getObject("relation_wps", List.class);
        for (DataRow bsMoTpwpDataRow : tpwpDbList) {
            DataRow bsMoProgWpDataRow = bsMoTpwpDataRow.getObject("bs_mo_prog_wp", DataRow.class);
            // Label-level progress is skipped on a retest station. The flag is read from the
            // context on each pass.
            if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
                updateWpProgByLb(mesWpContext, bsMoTpwpDataRow);
            }
            String wuCode = bsMoProgWpDataRow.getString("wu_code");
            // Only the current station gets its wu_code. Every other related station is updated
            // with a null wu_code.
            if (!bsMoTpwpDataRow.getString("mo_tpwp_id").equals(wpInfo.getString("mo_tpwp_id"))) {
                wuCode = null;
            }
            updateOperatingNumber(mesWpContext, bsMoTpwpDataRow, wuCode);

        }
        // Order-level progress is updated once, after all related stations, and never on a retest
        // station.
        if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
            updateMoProgByLb(mesWpContext, wpInfo);
        }

    }

    //修改下一个工位的分组信息
    public void updateWpRndData(DataRow mesWpContext) {
        // This uses the retest flag left by an earlier pass. The flag is recomputed further down.
        if ("y".equals(mesWpContext.getString("is_retest_wp"))) {
            return;
        }
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);

        //（1）获取所有工单工位（缓存）
        List<DataRowImpl> moTpwps = new ArrayList<>();// 缓存中的工位信息
        // The station list and structure list are cached in the context for reuse within the same
        // submit. checkRevokeWp and getPrevRndWps later read mo_tpwps and mo_tpstrus from the
        // context, so these steps must run first.
        if (mesWpContext.notExistsOrIsNull("mo_tpwps")) {
            moTpwps = masLbScanCheckService.getWpList(moInfo.getString("org_code"), moInfo.getString("mo_code"));
            mesWpContext.setObject("mo_tpwps", moTpwps);
        } else {
            moTpwps = mesWpContext.getObject("mo_tpwps", List.class);
        }
        //（2）获取工单汇总工位转换关系
        List<DataRowImpl> moTpstruList = new ArrayList<>();
        if (mesWpContext.notExistsOrIsNull("mo_tpstrus")) {
            moTpstruList = masLbScanCheckService.getTpstruList(moInfo.getString("org_code"), moInfo.getString("mo_code"), moTpwps);
            mesWpContext.setObject("mo_tpstrus", moTpstruList);
        } else {
            moTpstruList = mesWpContext.getObject("mo_tpstrus", List.class);
        }
        //(3)获取上一个返修工位和工序
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        List<DataRowImpl> retestWps = null;
        // Retest stations are looked up only for a non-zero wp_rs. Otherwise retest_wps is stored
        // as null, and the check below sees it as empty.
        if (lbInfo.getInt("wp_rs") != 0) {//不良
            retestWps = getPrevRetestWps(lbInfo.getString("org_code"),lbInfo.getString("mo_code"),lbInfo.getString("lb_code"), moTpwps);//上一个返修工位
        }
        mesWpContext.setObject("retest_wps",retestWps);
        // 当前工位
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        String moTpwpId = wpInfo.getString("mo_tpwp_id");
        // Reset to n so the decision below depends only on this pass's retest_wps.
        mesWpContext.setString("is_retest_wp", "n");
        if (mesWpContext.existsAndNotEmpty("retest_wps")) {
            List<DataRow> retestWpList = mesWpContext.getObject("retest_wps", List.class);
            // The current station counts as a retest station when it appears among the label's
            // previous retest stations. In that case no grouping is done.
            List<DataRow> findByBsMoTpwpId =
                    retestWpList.stream().filter(b -> b.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
            if (findByBsMoTpwpId.size() > 0) {
                mesWpContext.setString("is_retest_wp", "y");
            }
        }
        if ("y".equals(mesWpContext.getString("is_retest_wp"))) {
            return;
        }

        //（1）获取最终锁定载具清单
        List<DataRow> finalLbList = getFinalLbList(mesWpContext, true, true);
        //  找不到最终锁定条码时，仅型腔拆分工位再不排除未知标签重新获取
        if (finalLbList.size() < 1) {
            if (wpInfo.getInt("lbwp_dpart_type") != 1) {
                return;
            }
            finalLbList = getFinalLbList(mesWpContext, false, true);
            if (finalLbList.size() < 1) {
                return;
            }
        }

        //（1）如果是NG工位，不需要检验
        if (wpInfo.getString("is_ngdeal_wp").equals("y")) {
            return;
        }

        String sql = "";
        DataTable dataTable = new DataTable();
        Set<String> rndGrpSet = new HashSet<>();

        //（4）判断是否拼批抽检
        boolean pass = wpInfo.getInt("is_rnd_wp_type") == 2
                && wpInfo.existsAndNotEmpty("rnd_wp_type")
                && (wpInfo.getInt("rnd_wp_type") == 1 || wpInfo.getInt("rnd_wp_type") == 2);

        // In this mode each final label is checked by checkWpRnd, and all labels share one
        // rndGrpSet.
        if (pass) {
            for (DataRow curLb : finalLbList) {
                checkWpRnd(moInfo, wpInfo, curLb, rndGrpSet);
            }
        } else {
            //（2）获取当前分组的分组工位列表
            List<DataRowImpl> nextRndWps = masLbScanCheckService.getNextRndWps(0, moInfo.getString("mo_code"),
                    wpInfo.getString("wp_code"), "y", moTpstruList);
            for (DataRow nextRndWp : nextRndWps) {
                // Only sampling types 1 and 2 are grouped. Other downstream stations are skipped.
                if (nextRndWp.getInt("rnd_wp_type") != 1 && nextRndWp.getInt("rnd_wp_type") != 2) {//非抽检
                    continue;
                }
                // Collects the new group rows for this downstream station until they are inserted.
                List<DataRowImpl> mesMoRndlbDtoList =
                        new ArrayList<>();
                BigDecimal rndGrpQtys = BigDecimal.ZERO;
                for (DataRow mesMoLb : finalLbList) {
                    DataRow dataRow = DataRowImpl.create();
                    dataRow.setString("org_code", mesWpContext.getString("org_code"));
                    dataRow.setString("mo_code", moInfo.getString("mo_code"));
                    dataRow.setString("lb_code", mesMoLb.getString("lb_code"));
                    dataRow.setString("rnd_grp", nextRndWp.getString("wp_code"));
                    sql = "select * from mes_mo_rndlb\n" +
                            " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and rnd_grp like '%:rnd_grp%'";
                    dataTable = masterDaoHelper.select(sql, dataRow);
                    // A label that already has a group row for this station has is_rnd_cmp,
                    // is_skip_rnd and is_rndgrp_cmp reset to n.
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
                        masterDaoHelper.updateTable("mes_mo_rndlb", updateDto);
                        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                        dataRow.setString("rnd_grp", mesMoRndlbDto.getString("rnd_grp"));
                        DataRow updateAllByGrp = DataRowImpl.create();
                        updateAllByGrp.setObject("old_org_code", moInfo.getObject("org_code"));
                        updateAllByGrp.setObject("old_mo_code", moInfo.getObject("mo_code"));
                        updateAllByGrp.setObject("old_mo_tpwp_id", wpInfo.getObject("mo_tpwp_id"));
                        updateAllByGrp.setObject("old_rnd_grp", mesMoRndlbDto.getObject("rnd_grp"));
                        updateAllByGrp.setString("is_rndgrp_cmp", "n");
                        masterDaoHelper.updateTable("mes_mo_rndlb", dataRow);
                    } else {
                        // 1.生成rnd_grp的规则
                        String rndGrp = mesMoLb.getString("lb_code") + "%" + nextRndWp.getString("wp_code") + "%" + System.currentTimeMillis();//默认是系统时间戳
                        // New labels in the same pending batch share the group of the first
                        // pending row instead of each getting a timestamp key.
                        if (mesMoRndlbDtoList.size() > 0) {
                            rndGrp = mesMoRndlbDtoList.get(0).getString("rnd_grp");
                        }
                        BigDecimal lastRndGrpQty = BigDecimal.ZERO;
                        String lastIsRndGrpCmp = "n";
                        // 2.如果分组工位为必检工位（无论全检或者抽检都是一个批次）则使用工单和分组工位生成rnd_grp
                        // 3.如果不为必检工位（按照分组数量生成rnd_grp），查询数量最少的rnd_grp，如果没有可合并的rnd_grp，则生成新的rnd_grp
                        if (nextRndWp.getInt("rnd_wp_type") == 2) {
                            // Type 2 puts the whole order into one group per station. For example,
                            // order M001 and station W10 give "M001%W10".
                            rndGrp = moInfo.getString("mo_code") + "%" + nextRndWp.getString("wp_code");
                        } else {
                            // Type 1 tries to join the existing group with the smallest summed
                            // lb_qty, because the query orders by that sum ascending.
                            dataRow.setString("mo_tpwp_id", nextRndWp.getString("mo_tpwp_id"));
                            sql = "select m.rnd_grp, sum(m.lb_qty) rnd_grp_count, max(is_rndgrp_cmp) is_rndgrp_cmp from mes_mo_rndlb m\n " +
                                    "where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id group by m.rnd_grp order by rnd_grp_count asc";
                            dataTable = masterDaoHelper.select(sql, dataRow);
                            BigDecimal rndWpDe = nextRndWp.getNumeric("rnd_wp_de");
                            // The group is joined only while its total is below rnd_wp_de. For
                            // example, with rnd_wp_de 100, a smallest group of 60 is joined and
                            // its 60 and is_rndgrp_cmp are carried forward. A total of 100 starts
                            // a new group.
                            if (dataTable.isNotEmpty() && NumberUtils.less(dataTable.get(0).getNumeric("rnd_grp_count"), rndWpDe)) {
                                rndGrp = dataTable.get(0).getString("rnd_grp");
                                lastRndGrpQty = dataTable.get(0).getNumeric("rnd_grp_count");
                                lastIsRndGrpCmp = dataTable.get(0).getString("is_rndgrp_cmp");
                            }
                        }
                        DataRowImpl mesMoRndlb = new DataRowImpl();
                        mesMoRndlb.setString("rndlb_id", uuidHelper.next());
                        mesMoRndlb.setString("org_code", mesWpContext.getString("org_code"));
                        mesMoRndlb.setString("mo_code", moInfo.getString("mo_code"));
                        mesMoRndlb.setString("mo_tpwp_id", nextRndWp.getString("mo_tpwp_id"));
                        mesMoRndlb.setString("rnd_grp", rndGrp);
                        mesMoRndlb.setString("lb_code", mesMoLb.getString("lb_code"));
                        mesMoRndlb.setNumeric("lb_qty", mesMoLb.getNumeric("lb_qty"));
                        mesMoRndlb.setString("is_rnd_cmp", "n");
                        mesMoRndlb.setString("is_skip_rnd", "n");
                        mesMoRndlb.setString("is_rndgrp_cmp", lastIsRndGrpCmp);
                        rndGrpQtys = NumberUtils.add(rndGrpQtys, mesMoLb.getNumeric("lb_qty"));
                        mesMoRndlbDtoList.add(
                                mesMoRndlb
                        );
                        //抽检且数量满足,写入分组表
                        if (nextRndWp.getInt("rnd_wp_type") == 1 &&
                                NumberUtils.greaterEqual(NumberUtils.add(rndGrpQtys, lastRndGrpQty), nextRndWp.getNumeric("rnd_wp_de"))) {
                            rndGrpQtys = BigDecimal.ZERO;
                            // addRcLpn runs on the pending rows before every insert.
                            addRcLpn(moInfo.getString("org_code"), moInfo.getString("prod_code"), mesMoRndlbDtoList);
                            masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                            mesMoRndlbDtoList = Lists.newArrayList();
                        }
                    }
                }
                //写入分组表
                if (mesMoRndlbDtoList.size() > 0) {
                    addRcLpn(moInfo.getString("org_code"), moInfo.getString("prod_code"), mesMoRndlbDtoList);
                    masterDaoHelper.insertTable("mes_mo_rndlb", mesMoRndlbDtoList);
                    mesMoRndlbDtoList.clear();
                }
            }
        }
        //（4）重置标签状态
        checkRevokeWp(mesWpContext);
        List<DataRow> prevRndWps = masLbScanCheckService.getPrevRndWps(mesWpContext.getObject("lbwp_info", DataRow.class), wpInfo, "y", mesWpContext.getObject("mo_tpstrus", List.class));
        List<String> lbCodeList = finalLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
        for (DataRow prevRndWp : prevRndWps) {
            if (prevRndWp.getInt("rnd_wp_type") != 1 && prevRndWp.getInt("rnd_wp_type") != 2) {//非抽检
                continue;
            }
            //分批查询，每批200个标签
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 200);
            DataTable rndDataTable = new DataTable();
            for (List<String> grp : grpList) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", moInfo.getString("org_code"));
                dataRow.setString("mo_code", moInfo.getString("mo_code"));
                dataRow.setString("mo_tpwp_id", prevRndWp.getString("mo_tpwp_id"));
                dataRow.setObject("lb_code", grp);
                sql = "select * from mes_mo_rndlb \n" +
                        "where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and lb_code in (:lb_code) and is_skip_rnd = 'n' and is_rnd_cmp = 'n'";
                DataTable grpDataTable = masterDaoHelper.select(sql, dataRow);
                rndDataTable.addRows(grpDataTable.getRows());
            }

            // Open sampling rows for these labels at earlier sampling stations (not skipped, not
            // complete) are marked skipped. old_is_skip_rnd n matches the query filter.
            if (rndDataTable.isNotEmpty()) {
                List<DataRow> updateList = new ArrayList<>(rndDataTable.size());
                rndGrpSet = new HashSet<>();
                for (DataRow rndLb : rndDataTable.getRows()) {
                    DataRow updateMesMoRndlb = DataRowImpl.create();
                    updateMesMoRndlb.setObject("old_rndlb_id", rndLb.getObject("rndlb_id"));
                    updateMesMoRndlb.setString("old_is_skip_rnd", "n");
                    updateMesMoRndlb.setString("is_skip_rnd", "y");
                    updateList.add(updateMesMoRndlb);
                    rndGrpSet.add(rndLb.getString("rnd_grp"));
                }
                if (updateList.size() > 0) {
                    masterDaoHelper.updateTable("mes_mo_rndlb", updateList);
                }
            }
        }
    }

    /**
     * 获取转发/返修标签 上一个返修工位
     */
    private List<DataRowImpl> getPrevRetestWps(String orgCode, String moCode, String lbCode, List<DataRowImpl> moTpwpList) {
        // The result holds retest-capable stations the label has passed with retest_stat 0 and
        // wp_flow_stat 1. Each station appears once, in the order getLbwpsByLb returns them. The
        // result is empty when there are none.
        List<DataRowImpl> prevRetestWps = new ArrayList<>();
        // 可以发行返修的工位
        List<DataRow> findRetestWps = moTpwpList.stream().filter(b -> b.existsAndNotEmpty("is_retest") && b.getString("is_retest").equals("y")).collect(Collectors.toList());
        if (findRetestWps == null || findRetestWps.size() <= 0) {
            return prevRetestWps;
        }
        // 获取标签已扫描的工位
        List<DataRowImpl> lbwpForms = getLbwpsByLb(orgCode, moCode, lbCode, null);
        if (lbwpForms == null || lbwpForms.size() <= 0) {
            return prevRetestWps;
        }
        // 标签不返修，状态未处于返修
        lbwpForms = lbwpForms.stream().filter(l -> l.getInt("retest_stat") == 0 && l.getInt("wp_flow_stat") == 1).collect(Collectors.toList());
        for (DataRow lbwpForm : lbwpForms) {
            List<DataRowImpl> findLbWps = moTpwpList.stream().filter(b -> b.getString("mo_tpwp_id")
                    .equals(lbwpForm.getString("mo_tpwp_id"))).collect(Collectors.toList());
            if (findLbWps == null || findLbWps.size() <= 0) {
                continue;
            }
            DataRowImpl lbwpInfo = findLbWps.get(0);
            // On reaching a passed station with is_tf_lb y, the method stops and returns only what
            // it has collected so far.
            if ("y".equals(lbwpInfo.getString("is_tf_lb"))) {
                return prevRetestWps;
            }
            //标签流经工位可返修
            List<DataRow> isRetestWps = findRetestWps.stream().filter(b -> b.getString("mo_tpwp_id")
                    .equals(lbwpInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
            if (isRetestWps == null || isRetestWps.size() <= 0) {
                continue;
            }

            List<DataRow> hasExists = prevRetestWps.stream().filter(b -> b.getString("mo_tpwp_id").
                    equals(lbwpInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
            // A station already collected is not added twice.
            if (hasExists != null && hasExists.size() >= 1) {
                continue;
            }

            prevRetestWps.add(lbwpInfo);
        }
        return prevRetestWps;
    }

    public List<DataRowImpl> getLbwpsByLb(String orgCode, String moCode, String lbCode, Date endDate) {
        // Wraps the single label code so the list-based lookup can be reused.
        List<String> lbCodes = Arrays.asList(lbCode);
        return masLbScanCheckService.getLbwpsByLbs(orgCode, moCode, lbCodes);
    }


    /**
     * 撤销容器工位信息
     */
    private void checkRevokeWp(DataRow mesWpContext) {
        List<DataRowImpl> moTpwpList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps", List.class);
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        DataRow lbwpInfo = null;
        // The label's current station is taken from the cached station list first.
        List<DataRow> findByMoTpwpId = moTpwpList.stream().filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("mo_tpwp_id"))).collect(Collectors.toList());
        if (findByMoTpwpId.size() > 0) {
            lbwpInfo = findByMoTpwpId.get(0);
        }
        // If that fails, mas_lb_tpwp is looked up by lb_tpwp_id using the label's mo_tpwp_id.
        // lbwp_info stays null when the label has no mo_tpwp_id or neither lookup finds a row.
        if (lbwpInfo == null && lbInfo.existsAndNotEmpty("mo_tpwp_id")) {
            String masLb = "select * from mas_lb_tpwp where lb_tpwp_id =:mo_tpwp_id \n";
            lbwpInfo = masterDaoHelper.selectOne(masLb, lbInfo);
            if (lbwpInfo != null) {
                // The result gets mo_tpwp_id copied onto it, so later code can match it like a
                // station from the cached list.
                lbwpInfo.setString("mo_tpwp_id", lbInfo.getString("mo_tpwp_id"));
            }
        }
        mesWpContext.setObject("lbwp_info", lbwpInfo);
    }

}
