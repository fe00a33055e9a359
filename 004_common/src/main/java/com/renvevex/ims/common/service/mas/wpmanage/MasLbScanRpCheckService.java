/*
 * Validates a work report scanned for one or more lbs against the mo's process structure, and
 * fills a shared context DataRow with everything the later steps need. check is the entry point.
 * mesLbCodeInfo loads the mo, the lb's valid template and the requested wp, expands the scanned
 * codes into database rows and lb groups, and stores the template wps as mo_tpwps and the
 * structure edges as mo_tpstrus. Then either checkRevokeMoWp runs alone for wp_type 9, or
 * checkMoWp picks the wp to report, checkLbCodeRc rejects blocked codes and wpTimeControll checks
 * time limits between wps. The route helpers walk mo_tpstrus edges, each holding its own wp as
 * bs_mo_tpwp and its predecessor as prev_bs_mo_tpwp, recursively along pass or fail edges under a
 * depth limit. Each step reads keys written by earlier ones, so mesLbCodeInfo must run before the
 * route and time checks; most methods change the context and its rows in place.
 */
package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * @apiNote 批号报工
 */
public class MasLbScanRpCheckService extends BaseService {

    /**
     * Used by checkLbRc to ask for an rc code per scanned code; any code it returns blocks the
     * report.
     */
    @Autowired
    private BsRcService bsRcService;

    /**
     * Supplies phase-level parameters by org and phase code: mesp0085 switches on the exception
     * check in getMoInfo, and mesp0086 and mesp0087 give default time window bounds in checkMoWp.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Runs the whole pre-report validation and returns the same context object, now enriched with
     * mo_info, wp_info, the rebuilt cur_lbs and the route data.
     */
    public DataRow check(DataRow mesWpContext) {
        checkHelper.checkParams(mesWpContext, new String[]{"org_code", "mo_code", "cur_lbs"}, 3L);
        // Must come first: it sets mo_info, lb_tp_id, is_lbwp_by_grp, the rebuilt cur_lbs,
        // mo_tpwps and mo_tpstrus, which every check below reads.
        mesLbCodeInfo(mesWpContext);
        // wp_type 9 runs only the revoke checks; route selection, the rc check and the time
        // control are skipped for it.
        if (mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt("wp_type") == 9) {
            checkRevokeMoWp(mesWpContext);
            return mesWpContext;
        }
        // Order matters: checkMoWp stores wp_info and is_retest_wp, which checkLbCodeRc and
        // wpTimeControll then read. submit is false here, so the time control only validates and
        // writes nothing to mes_mo_lbtime.
        checkMoWp(mesWpContext);
        checkLbCodeRc(mesWpContext);
        wpTimeControll(mesWpContext, false);
        return mesWpContext;
    }

    /**
     * Reads the bs_mo row through checkData. When the phase parameter mesp0085 equals 1, it also
     * refuses the mo while the mo has an open exception (exce_hand_stat 0) whose exception type
     * lists status 6. Message 0840 names the first such exception as name:code.
     */
    public DataRow getMoInfo(String orgCode, String moCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        DataRow moInfo = this.checkHelper.checkData("bs_mo", dataRow, 2049L);
        // The phase parameter is looked up with the org_code and phase_code of the mo row just
        // read.
        int mesp0085 = this.bsPhasePrmService.getInt(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0085", false);
        if (1 == mesp0085) {
            // The same row doubles as the bind parameters, so exce_hand_stat sits beside org_code
            // and mo_code.
            dataRow.setInt("exce_hand_stat", 0);
            // The LIKE patterns match any exce_stats text that contains the character 6, e.g. '6',
            // '16' or '36'.
            String sql = "select b.exce_code, b.exce_name from bs_exce_handle a\n  left join bs_exce b on a.org_code = b.org_code and a.exce_code = b.exce_code\n left join bs_exce_type c on b.org_code = c.org_code and b.exce_type_code = c.exce_type_code\n where a.doc_code =:mo_code and a.org_code =:org_code and a.exce_hand_stat =:exce_hand_stat and ( c.exce_stats like '%6%' or c.exce_stats like '6%' or c.exce_stats like '%6')";
            DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0840", new Object[]{moInfo.getString("mo_code"), dataTable.get(0).getString("exce_name") + ":" + dataTable.get(0).getString("exce_code")}));
            }
        }
        return moInfo;
    }

    /**
     * Computes the wps that the single lb in lb_info may move to next, using the route already in
     * the context, so mesLbCodeInfo must have run before. A lb with zero lb_qty, or a failed lb
     * (wp_rs 0) with ng_judge_type 4, gets an empty list. Otherwise the result comes from
     * getLbWps, extended with the unstarted members of any parallel group among the candidates.
     */
    public List<DataRowImpl> getLbNextWp(DataRow mesWpContext) {
        this.checkHelper.checkDataRow(mesWpContext, new String[]{"org_code", "mo_code", "lb_code", "mo_tpwps", "mo_tpstrus", "lb_info"}, 5L);
        List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow lbwpInfo = null;
        DataTable curLbDataTable = new DataTable();
        DataRowImpl curLb = new DataRowImpl();
        curLb.setString("lb_code", lbInfo.getString("lb_code"));
        curLbDataTable.add(curLb);
        // Unfinished records of this lb (mes_mo_lbwp_uno rows without a mes_mo_lbcl_dt row);
        // getParWpGrpWps uses them to drop parallel-group wps the lb has already started.
        List<DataRowImpl> mesMoLbwpUnos = this.getMesMoLbwpUnos(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"), lbInfo.getString("lb_code"));
        List<DataRowImpl> nextWpList = new ArrayList<>();
        // A failed lb has no next wp when it is judged type 4, or when it has zero quantity and
        // judge type 3.
        if (lbInfo.getInt("wp_rs") == 0) {
            if (NumberUtils.equal(lbInfo.getNumeric("lb_qty"), BigDecimal.ZERO) && lbInfo.getInt("ng_judge_type") == 3) {
                return nextWpList;
            }
            if (lbInfo.getInt("ng_judge_type") == 4) {
                return nextWpList;
            }
        }
        // Any lb with zero lb_qty has no next wp, whatever its result.
        if (NumberUtils.equal(lbInfo.getNumeric("lb_qty"), BigDecimal.ZERO)) {
            return nextWpList;
        }
        List<DataRowImpl> lbNextWpList = new ArrayList<>();
        // getWpList selects b.*, so each template row carries lb_tpwp_id as well as its alias
        // mo_tpwp_id; the lb's current wp is matched on lb_tpwp_id.
        if (lbInfo.existsAndNotEmpty("lb_tpwp_id")) {
            List<DataRow> findByMoTpwpId = moTpwpList.stream()
                    .filter(w -> w.getString("lb_tpwp_id").equals(lbInfo.getString("lb_tpwp_id")))
                    .collect(Collectors.toList());
            if (findByMoTpwpId != null && findByMoTpwpId.size() > 0) {
                lbwpInfo = findByMoTpwpId.get(0);
            }
        }

        // An lbwp_info already in the context is kept. The lb row always receives the one found
        // here, because getLbWps reads it from the lb row.
        if (mesWpContext.notExistsOrIsEmpty("lbwp_info")) {
            mesWpContext.setObject("lbwp_info", lbwpInfo);
        }

        lbInfo.setObject("lbwp_info", lbwpInfo);
        // getLbWps also writes retest_wps into the context when the lb already has a current wp.
        lbNextWpList = this.getLbWps(mesWpContext, lbInfo, mesMoLbwpUnos);
        lbNextWpList = this.fillNextParWpGrpWps(lbInfo, lbNextWpList, moTpwpList, mesMoLbwpUnos);
        return lbNextWpList;
    }

    /**
     * Resolves the requested wp_code into a template wp row of the lb's template through checkData
     * with model mes_lb_tpwp_mes. wp_type selects the check_type flag value: 1, 2, 6, 7 and 8 each
     * have their own value, and an absent wp_type uses 1. Any other wp_type is refused with
     * message 1118, which names the first scanned lb.
     */
    private DataRow getWpInfo(DataRow mesWpContext) {
        DataRow mesLbTpwpDataRow = new DataRowImpl();
        mesLbTpwpDataRow.setString("model_code", "mes_lb_tpwp_mes");
        mesLbTpwpDataRow.setString("lb_tp_id", mesWpContext.getString("lb_tp_id"));
        mesLbTpwpDataRow.setString("wp_code", mesWpContext.getString("wp_code"));
        mesLbTpwpDataRow.setString("org_code", mesWpContext.getString("org_code"));
        mesLbTpwpDataRow.setString("mo_code", mesWpContext.getString("mo_code"));
        if (mesWpContext.existsAndNotEmpty("wp_type")) {
            if (mesWpContext.getInt("wp_type") == 1) {
                mesLbTpwpDataRow.setLong("check_type", 105984L);
            } else if (mesWpContext.getInt("wp_type") == 2) {
                mesLbTpwpDataRow.setLong("check_type", 40448L);
            } else if (mesWpContext.getInt("wp_type") == 7) {
                mesLbTpwpDataRow.setLong("check_type", 626176L);
            } else if (mesWpContext.getInt("wp_type") == 8) {
                mesLbTpwpDataRow.setLong("check_type", 1153536L);
            } else {
                if (mesWpContext.getInt("wp_type") != 6) {
                    // This runs from mesLbCodeInfo before cur_lbs is rebuilt, so the table is
                    // still the caller's scan; its first row names the lb in the message.
                    DataTable curDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1118", new Object[]{curDataTable.get(0).getString("lb_code")}));
                }

                mesLbTpwpDataRow.setLong("check_type", 2170368L);
            }
        } else {
            mesLbTpwpDataRow.setLong("check_type", 1L);
        }

        // The row returned by checkData, not the request row, becomes wp_info.
        mesLbTpwpDataRow = this.checkHelper.checkData(mesLbTpwpDataRow);
        return mesLbTpwpDataRow;
    }

    /**
     * Asks bsRcService for an rc code for the code in alpn, together with the org, material,
     * customer, mo and wp keys. A non-empty rc_code rejects the report with message 0834, which
     * names alpn and that code.
     */
    private void checkLbRc(DataRow params) {
        DataRow dataRow = this.bsRcService.bsGetLpnRcCodeForMes(params);
        if (dataRow.existsAndNotEmpty("rc_code")) {
            String rcCode = dataRow.getString("rc_code");
            String lpns = params.getString("alpn");
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0834", new Object[]{lpns, rcCode}));
        }
    }

    /**
     * Runs checkLbRc for every scanned lb code, then every new lb code, then every non-empty
     * acclb_code, and stops at the first blocked code. One request row is reused and only alpn
     * changes between calls, so the other a-prefixed keys always come from mo_info and wp_info.
     * wp_info must already be in the context.
     */
    private void checkLbCodeRc(DataRow mesWpContext) {
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("aorg_code", mesWpContext.getString("org_code"));
        dataRow.setString("amtrl_code", moInfo.getString("prod_code"));
        dataRow.setString("acust_code", moInfo.getString("cust_code"));
        dataRow.setString("amo_code", moInfo.getString("mo_code"));
        dataRow.setString("awp_code", wpInfo.getString("wp_code"));
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            curLbDataTable.forEach((lb) -> {
                dataRow.setObject("alpn", lb.getString("lb_code"));
                this.checkLbRc(dataRow);
            });
        }

        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbDataTable = mesWpContext.getObject("new_lbs", DataTable.class);
            newLbDataTable.forEach((lb) -> {
                dataRow.setObject("alpn", lb.getString("lb_code"));
                this.checkLbRc(dataRow);
            });
        }

        if (mesWpContext.existsAndNotEmpty("acc_lbs")) {
            DataTable accDataTable = mesWpContext.getObject("acc_lbs", DataTable.class);
            // Accessory rows without acclb_code are left out, so no empty alpn is sent.
            List<DataRowImpl> accLbs = accDataTable.stream().filter((accLb) -> {
                return accLb.existsAndNotEmpty("acclb_code");
            }).collect(Collectors.toList());
            accLbs.forEach((lb) -> {
                dataRow.setObject("alpn", lb.getString("acclb_code"));
                this.checkLbRc(dataRow);
            });
        }
    }

    /**
     * For each lb being reported, and each of its group members, checks the minutes since the
     * previous wp ended (pre_wp_pedate) against the lb_min_dpart and lb_max_dpart of its
     * mes_mo_lbtime rows that the current wp controls. With submit false it only validates. With
     * submit true, passing rows get ctrl_wp_rs 1 in one batch at the end, and a failing row gets 2
     * before the exception is raised.
     */
    public void wpTimeControll(DataRow mesWpContext, boolean submit) {
        // Retest wps are exempt from the time control.
        if (mesWpContext.existsAndNotEmpty("is_retest_wp") && "y".equals(mesWpContext.getString("is_retest_wp"))) {
            return;
        }
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        // Group members from grp_other_lbs are checked like scanned lbs, so one member out of
        // range stops the whole report.
        List<DataRow> lbForms = new ArrayList<>();
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        for (DataRow curLb : curLbDataTable.getRows()) {
            lbForms.add(curLb);
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                lbForms.addAll(lbsGrpList);
            }
        }

        List<DataRowImpl> mesMoLbtimeList = null;
        // mes_mo_lbtimes caches the query in the context, so a later call on the same context,
        // such as a submit pass after check, reuses the rows instead of reading them again.
        if (mesWpContext.existsAndNotEmpty("mes_mo_lbtimes")) {
            mesMoLbtimeList = mesWpContext.getObject("mes_mo_lbtimes", List.class);
        }

        if (null == mesMoLbtimeList) {
            List<String> lbCodes = new ArrayList<>();
            for (DataRow mesMoLbDataRow : lbForms) {
                lbCodes.add(mesMoLbDataRow.getString("lb_code"));
            }

            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesWpContext.getString("org_code"));
            dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
            dataRow.setString("ctrl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
            dataRow.setObject("lb_code", lbCodes);
            // The left joins attach the product's wp-to-wp limits by matching the lbtime row's
            // previous wp and controlled wp codes against bs_wpparm and bs_wpparm_lbtime for the
            // mo's product; rows without matching parameters carry no limit values.
            String sql = "select m.*, bwl.lb_max_dpart, bwl.lb_min_dpart from mes_mo_lbtime m\n left join bs_mo bm on m.org_code = bm.org_code and m.mo_code = bm.mo_code\n left join bs_mo_tpwp pbmt on m.org_code = pbmt.org_code and m.pre_mo_tpwp_id = pbmt.mo_tpwp_id\n left join bs_mo_tpwp cbmt on m.org_code = cbmt.org_code and m.ctrl_mo_tpwp_id = cbmt.mo_tpwp_id\n left join bs_wpparm bw on bw.org_code = bm.org_code and bm.prod_code = bw.prod_code\n left join bs_wpparm_lbtime bwl on bwl.prod_wpparm_code = bw.prod_wpparm_code and bwl.after_wp_code = cbmt.wp_code and bw.wp_code = pbmt.wp_code\n where m.org_code =:org_code and m.mo_code =:mo_code and m.ctrl_mo_tpwp_id =:ctrl_mo_tpwp_id and m.lb_code in (:lb_code)";
            DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
            mesMoLbtimeList = dataTable.getRows();
            mesWpContext.setObject("mes_mo_lbtimes", mesMoLbtimeList);
        }

        // No lbtime rows means no controlled interval, so nothing is checked or written.
        if (mesMoLbtimeList.size() == 0) {
            return;
        }
        List<DataRow> updateParams = new ArrayList<>();
        for (DataRow mesMoLbDataRow : lbForms) {
            // Lbs with final_rs 2 are not time-checked.
            if (mesMoLbDataRow.getInt("final_rs") == 2) {
                continue;
            }
            // records of the current lb only; the full list stays intact for the next lb
            List<DataRowImpl> lbTimeList = mesMoLbtimeList.stream()
                    .filter(m -> m.getString("lb_code").equals(mesMoLbDataRow.getString("lb_code")))
                    .collect(Collectors.toList());
            if (lbTimeList != null && !lbTimeList.isEmpty()) {
                // One new control stamp per lb: both dates take the server time and ctrl_lbwp_id
                // is the lb's own lbwp_id; it is shared by all of that lb's lbtime rows.
                DataRow mesMoLbtimeDto = DataRowImpl.create();
                mesMoLbtimeDto.setDate("ctrl_wp_pbdate", this.masterDaoHelper.getServerDateTime());
                mesMoLbtimeDto.setDate("ctrl_wp_pedate", this.masterDaoHelper.getServerDateTime());
                mesMoLbtimeDto.setString("ctrl_lbwp_id", mesMoLbDataRow.getString("lbwp_id"));
                for (DataRow mesMoLbtimeDataRow : lbTimeList) {
                    mesMoLbtimeDto.setString("lbtime_id", mesMoLbtimeDataRow.getString("lbtime_id"));
                    // Minutes elapsed from pre_wp_pedate to the database server's current time.
                    BigDecimal timeGap = BigDecimal.valueOf(DateTimeUtils.between(mesMoLbtimeDataRow.getDate("pre_wp_pedate"), this.masterDaoHelper.getServerDateTime()).toMinutes());
                    boolean flag = true;
                    String timeRange = "";
                    // A limit counts only when it is greater than zero. Example: min 30, max 120
                    // and a gap of 150 pass the min test, fail the max test and raise 0839 with
                    // gap 150.0 and range 30.0~120.0. A gap of 20 fails the min test, and the max
                    // test is then skipped because flag is already false.
                    if (NumberUtils.greater(mesMoLbtimeDataRow.getNumeric("lb_min_dpart"), BigDecimal.ZERO)) {
                        flag = NumberUtils.greaterEqual(timeGap, mesMoLbtimeDataRow.getNumeric("lb_min_dpart"));
                        timeRange = ">=" + mesMoLbtimeDataRow.getNumeric("lb_min_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
                    }

                    if (NumberUtils.greater(mesMoLbtimeDataRow.getNumeric("lb_max_dpart"), BigDecimal.ZERO)) {
                        if (StringUtils.isEmpty(timeRange)) {
                            timeRange = "<=" + mesMoLbtimeDataRow.getNumeric("lb_max_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
                        } else {
                            timeRange = mesMoLbtimeDataRow.getNumeric("lb_min_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue() + "~" + mesMoLbtimeDataRow.getNumeric("lb_max_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
                        }

                        if (flag) {
                            flag = NumberUtils.lessEqual(timeGap, mesMoLbtimeDataRow.getNumeric("lb_max_dpart"));
                        }
                    }

                    // A passing row is queued with its old values as read plus the new stamp.
                    // Because any failure throws before the batch update below, the queue is
                    // written only when every row of every lb passes.
                    if (flag) {
                        if (submit) {
                            mesMoLbtimeDto.setInt("ctrl_wp_rs", 1);
                            DataRow dataRow = DataRowImpl.create();
                            dataRow.setObject("old_lbtime_id", mesMoLbtimeDataRow.getObject("lbtime_id"));
                            dataRow.setObject("old_ctrl_wp_pbdate", mesMoLbtimeDataRow.getObject("ctrl_wp_pbdate"));
                            dataRow.setObject("old_ctrl_wp_pedate", mesMoLbtimeDataRow.getObject("ctrl_wp_pedate"));
                            dataRow.setObject("old_ctrl_lbwp_id", mesMoLbtimeDataRow.getObject("ctrl_lbwp_id"));
                            dataRow.setObject("old_ctrl_wp_rs", mesMoLbtimeDataRow.getObject("ctrl_wp_rs"));
                            dataRow.setDate("ctrl_wp_pbdate", mesMoLbtimeDto.getDate("ctrl_wp_pbdate"));
                            dataRow.setDate("ctrl_wp_pedate", mesMoLbtimeDto.getDate("ctrl_wp_pedate"));
                            dataRow.setString("ctrl_lbwp_id", mesMoLbtimeDto.getString("ctrl_lbwp_id"));
                            dataRow.setInt("ctrl_wp_rs", mesMoLbtimeDto.getInt("ctrl_wp_rs"));
                            updateParams.add(dataRow);
                        }
                        // Moves on to the lb's next lbtime row; every row of a lb must pass.
                        continue;
                    }

                    // A failing row is stamped with ctrl_wp_rs 2 through updateMesMoLbtime before
                    // the exception is raised.
                    if (submit) {
                        mesMoLbtimeDto.setInt("ctrl_wp_rs", 2);
                        this.updateMesMoLbtime(mesMoLbtimeDto, mesMoLbtimeDataRow);
                    }

                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0839", new Object[]{String.valueOf(timeGap.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue()), timeRange}));
                }
            }
        }

        // One batch update of every passing row, done only when submitting.
        if (updateParams.size() > 0) {
            this.masterDaoHelper.updateTable("mes_mo_lbtime", updateParams);
        }
    }

    /**
     * Writes a single mes_mo_lbtime update. The old_ keys carry lbtime_id and the control values
     * as they were read; the plain keys carry the new control dates, lbwp id and result.
     */
    @MasterTransactional
    public void updateMesMoLbtime(DataRow newMesMoLbtime, DataRow oldMesMoLbtime) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("old_lbtime_id", oldMesMoLbtime.getObject("lbtime_id"));
        dataRow.setObject("old_ctrl_wp_pbdate", oldMesMoLbtime.getObject("ctrl_wp_pbdate"));
        dataRow.setObject("old_ctrl_wp_pedate", oldMesMoLbtime.getObject("ctrl_wp_pedate"));
        dataRow.setObject("old_ctrl_lbwp_id", oldMesMoLbtime.getObject("ctrl_lbwp_id"));
        dataRow.setObject("old_ctrl_wp_rs", oldMesMoLbtime.getObject("ctrl_wp_rs"));
        dataRow.setDate("ctrl_wp_pbdate", newMesMoLbtime.getDate("ctrl_wp_pbdate"));
        dataRow.setDate("ctrl_wp_pedate", newMesMoLbtime.getDate("ctrl_wp_pedate"));
        dataRow.setString("ctrl_lbwp_id", newMesMoLbtime.getString("ctrl_lbwp_id"));
        dataRow.setInt("ctrl_wp_rs", newMesMoLbtime.getInt("ctrl_wp_rs"));
        this.masterDaoHelper.updateTable("mes_mo_lbtime", dataRow);
    }

    /**
     * Prepares the context for a scan. On the first call for a context it loads mo_info, the lb's
     * valid mes_lb_tp row (lb_tp_id, rework_tp_code) and, when wp_code is given, wp_info. It then
     * settles is_lbwp_by_grp, replaces cur_lbs with database rows carrying the scanned overrides
     * and group members, and stores the template wps and structure. Later calls that find mo_info
     * set skip the loading and keep the stored lb_tp_id.
     */
    public void mesLbCodeInfo(DataRow mesWpContext) {
        // lb_info must hold lb_code whenever mo_info is not yet in the context, because the
        // template lookup below reads it.
        DataRow curLbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        String isLbwpByGrp = "n";
        // mo_info in the context marks the loading as done, so this block runs once per context.
        if (mesWpContext.existsAndNotEmpty("mo_code") && mesWpContext.notExistsOrIsEmpty("mo_info")) {
            DataRow moInfo = this.getMoInfo(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"));
            if (null != moInfo) {
                mesWpContext.setObject("mo_info", moInfo);
                mesWpContext.setInt("mo_type", moInfo.getInt("mo_type"));
                mesWpContext.setString("prod_code", moInfo.getString("prod_code"));
                mesWpContext.setString("phase_code", moInfo.getString("phase_code"));
                mesWpContext.setString("pl_code", moInfo.getString("pl_code"));
            }

            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesWpContext.getString("org_code"));
            dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
            dataRow.setString("lb_code", curLbInfo.getString("lb_code"));
            String sql = "select lb_tp_id, tp_code from mes_lb_tp\n where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and is_valid = 'y'";
            // Only a template row with is_valid 'y' counts as the lb's current template.
            DataRow mesLbTpDataRow = this.masterDaoHelper.selectOne(sql, dataRow);
            mesWpContext.setString("rework_tp_code", mesLbTpDataRow.getString("tp_code"));
            mesWpContext.setString("lb_tp_id", mesLbTpDataRow.getString("lb_tp_id"));
            if (mesWpContext.existsAndNotEmpty("wp_code") && mesWpContext.notExistsOrIsEmpty("wp_info")) {
                DataRow wpInfo = this.getWpInfo(mesWpContext);
                mesWpContext.setObject("wp_info", wpInfo);
                // A wp with is_bat_exec 'y' switches on group mode, unless the caller already set
                // is_lbwp_by_grp.
                if (mesWpContext.notExistsOrIsEmpty("is_lbwp_by_grp") && "y".equals(wpInfo.getString("is_bat_exec"))) {
                    isLbwpByGrp = "y";
                }
            }
        }

        // An explicit 'y' from the caller always wins. The resolved value is written back, so
        // repeated calls on the same context agree.
        if (mesWpContext.existsAndNotEmpty("is_lbwp_by_grp") && "y".equals(mesWpContext.getString("is_lbwp_by_grp"))) {
            isLbwpByGrp = "y";
        }

        mesWpContext.setString("is_lbwp_by_grp", isLbwpByGrp);
        List<DataRowImpl> curLbs = new ArrayList<>();
        DataTable curLbsDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        // With no scanned lbs, tmp_lb_grp names a temporary group whose lb codes become the scan;
        // a group with no rows is refused with 0800.
        if (curLbsDataTable.isEmpty() && mesWpContext.existsAndNotEmpty("tmp_lb_grp")) {
            this.checkHelper.checkParams(mesWpContext, new String[]{"mo_code"}, 3L);
            String lbSql = "select lb_code from mes_mo_lb_rp\nwhere org_code =:org_code and mo_code =:mo_code and tmp_lb_grp =:tmp_lb_grp";
            DataTable dataTable = this.masterDaoHelper.select(lbSql, mesWpContext);
            if (dataTable.isEmpty()) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0800", new Object[]{mesWpContext.getString("tmp_lb_grp")}));
            }

            curLbsDataTable = dataTable;
            mesWpContext.setObject("cur_lbs", curLbsDataTable);
        }

        if (curLbsDataTable.isNotEmpty()) {
            // A code scanned twice is refused with 0801.
            HashSet<String> repeat = new HashSet<>();
            for (DataRow mesMoLbDataRow : curLbsDataTable.getRows()) {
                if (!repeat.add(mesMoLbDataRow.getString("lb_code"))) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0801", new Object[]{mesMoLbDataRow.getString("lb_code")}));
                }
            }

            // getLbsAndGrpLbs may replace cur_lbs (when group codes were scanned, or lb codes
            // serve as group codes) and stores lbs_by_grp, so cur_lbs is read again afterwards.
            List<DataRowImpl> allLbs = this.getLbsAndGrpLbs(mesWpContext);
            DataTable newCurLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
            Iterator<DataRowImpl> iterator = newCurLbDataTable.getRows().iterator();
            while (iterator.hasNext()) {
                DataRow curLb = iterator.next();
                String lbCode = curLb.getString("lb_code");
                // After the loop, lb_code in the context holds the last lb processed.
                mesWpContext.setString("lb_code", lbCode);
                List<DataRowImpl> curMoLbDataRows = allLbs.stream()
                        .filter(lb -> curLb.getString("lb_code").equals(lb.getString("lb_code")))
                        .collect(Collectors.toList());
                DataRowImpl lbInfo = null;
                if (curMoLbDataRows.size() > 0) {
                    lbInfo = curMoLbDataRows.get(0);
                }

                // A scanned code with no mes_mo_lb_rp row for this org and mo is reported as
                // undefined.
                if (null == lbInfo) {
                    throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(mesWpContext, new String[]{"org_code", "mo_code", "lb_code"}));
                }

                DataRowImpl curLbDb = lbInfo;
                BigDecimal totalCapacity = BigDecimal.valueOf(0L);
                if ("y".equals(isLbwpByGrp) && curLbDb.existsAndNotEmpty("lb_grp")) {
                    Map<String, List<DataRow>> map = mesWpContext.getObject("lbs_by_grp", Map.class);
                    // In group mode the first scanned lb of each group becomes that group's main
                    // lb. map.get returns null both for a group already handled and for a group
                    // absent from the map, so lbs of either kind are left out of cur_lbs.
                    if (null != map && map.size() > 0) {
                        // lbs of a group already handled are skipped
                        if (null == map.get(curLbDb.getString("lb_grp"))) {
                            continue;
                        }

                        List<DataRow> grpLbs = map.get(curLbDb.getString("lb_grp"));
                        // grp_other_lbs holds the group's other members, and lb_grp_capacity their
                        // summed lb_qty; e.g. a group holding 10, 20 and 30 whose main lb holds 10
                        // gets capacity 50.
                        List<DataRow> otherGrpLbs = grpLbs.stream()
                                .filter(lb -> !curLbDb.getString("lb_code").equals(lb.getString("lb_code")))
                                .collect(Collectors.toList());
                        curLbDb.setObject("grp_other_lbs", otherGrpLbs);
                        if (otherGrpLbs != null && otherGrpLbs.size() > 0) {
                            for (DataRow grpLbDataRow : otherGrpLbs) {
                                totalCapacity = NumberUtils.add(totalCapacity, grpLbDataRow.getNumeric("lb_qty"));
                            }
                        }

                        // Nulling the entry marks the group as handled; the map object stored in
                        // the context changes as well.
                        map.put(curLbDb.getString("lb_grp"), null);
                    }
                }

                // Lbs outside group mode, or without lb_grp, keep capacity 0.
                lbInfo.setNumeric("lb_grp_capacity", totalCapacity);
                // Scanned values for remark, ng judge type, ng judge qty, cur_rs and final_rs
                // override the database row. cur_rs and final_rs otherwise default to the
                // context's wp_rs and final_rs.
                if (curLb.existsAndNotEmpty("lbwp_remark")) {
                    curLbDb.setString("lbwp_remark", curLb.getString("lbwp_remark"));
                }

                if (curLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                    curLbDb.setInt("lbwp_ng_judge_type", curLb.getInt("lbwp_ng_judge_type"));
                }

                if (curLb.existsAndNotEmpty("lbwp_ng_judge_qty")) {
                    curLbDb.setNumeric("lbwp_ng_judge_qty", curLb.getNumeric("lbwp_ng_judge_qty"));
                }

                if (curLb.existsAndNotEmpty("cur_rs")) {
                    curLbDb.setInt("cur_rs", curLb.getInt("cur_rs"));
                }

                if (curLb.existsAndNotEmpty("final_rs")) {
                    curLbDb.setInt("final_rs", curLb.getInt("final_rs"));
                }

                if (curLbDb.notExistsOrIsEmpty("cur_rs")) {
                    curLbDb.setInt("cur_rs", mesWpContext.getInt("wp_rs"));
                }

                if (curLbDb.notExistsOrIsEmpty("final_rs")) {
                    curLbDb.setInt("final_rs", mesWpContext.getInt("final_rs"));
                }

                // Group members get the main lb's scanned remark and judge values, but cur_rs and
                // final_rs only from the context defaults, never from the main lb.
                if (curLbDb.existsAndNotEmpty("grp_other_lbs")) {
                    List<DataRow> grpOtherLbs = curLbDb.getObject("grp_other_lbs", List.class);
                    for (DataRow lbGrp : grpOtherLbs) {
                        if (curLb.existsAndNotEmpty("lbwp_remark")) {
                            lbGrp.setString("lbwp_remark", curLb.getString("lbwp_remark"));
                        }

                        if (curLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                            lbGrp.setInt("lbwp_ng_judge_type", curLb.getInt("lbwp_ng_judge_type"));
                        }

                        if (curLb.existsAndNotEmpty("lbwp_ng_judge_qty")) {
                            lbGrp.setNumeric("lbwp_ng_judge_qty", curLb.getNumeric("lbwp_ng_judge_qty"));
                        }

                        if (lbGrp.notExistsOrIsEmpty("cur_rs")) {
                            lbGrp.setInt("cur_rs", mesWpContext.getInt("wp_rs"));
                        }

                        if (lbGrp.notExistsOrIsEmpty("final_rs")) {
                            lbGrp.setInt("final_rs", mesWpContext.getInt("final_rs"));
                        }
                    }
                }
                curLbs.add(curLbDb);
            }
        }

        // cur_lbs now holds the enriched database rows; group members left out of it can be
        // reached only through their main lb's grp_other_lbs.
        DataTable dataTable = new DataTable();
        dataTable.addRows(curLbs);
        mesWpContext.setObject("cur_lbs", dataTable);
        // The route is loaded for lb_tp_id alone, so every lb in one scan is checked against the
        // template of lb_info's lb.
        List<DataRowImpl> wpList = this.getWpList(mesWpContext.getString("lb_tp_id"));
        mesWpContext.setObject("mo_tpwps", wpList);
        // getTpstruList also marks is_first_wp, is_last_wp and nextwp_is_ngdeal_wp on the wp rows
        // just stored. It throws when no first or no last collection wp exists.
        List<DataRowImpl> tpstruList = this.getTpstruList(mesWpContext.getString("mo_code"), mesWpContext.getString("lb_tp_id"), wpList);
        mesWpContext.setObject("mo_tpstrus", tpstruList);
    }

    /**
     * Loads every wp of the template, ordered by seq and then wp_code. lb_tpwp_id is aliased as
     * mo_tpwp_id so the route helpers can match on one key, and the wp name and the product's
     * per-wp time limits are added. Because of the left join to bs_wpparm_lbtime, a wp with
     * several lbtime rows appears once per row.
     */
    public List<DataRowImpl> getWpList(String lbTpId) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("lb_tp_id", lbTpId);
        String sql = "select b.*, b.lb_tpwp_id mo_tpwp_id, w.wp_name, bwl.after_wp_code, bwl.lb_min_dpart, bwl.lb_max_dpart, bw.lbwp_max_dpart, bw.lbwp_min_dpart  from mes_lb_tpwp b\n  left join mes_lb_tp mlt on mlt.lb_tp_id = b.lb_tp_id \n  left join bs_wp w on w.org_code = mlt.org_code and w.wp_code = b.wp_code\n  left join bs_mo m on m.org_code = mlt.org_code and m.mo_code = mlt.mo_code\n  left join bs_wpparm bw on m.org_code = bw.org_code and m.prod_code = bw.prod_code and bw.tp_code = mlt.tp_code and bw.wp_code = b.wp_code\n  left join bs_wpparm_lbtime bwl on bw.prod_wpparm_code = bwl.prod_wpparm_code\n where b.lb_tp_id =:lb_tp_id order by b.seq asc,b.wp_code asc";
        DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
        return dataTable.getRows();
    }

    /**
     * Returns the mes_mo_lb_rp rows for the scanned codes and, in group mode, every member of
     * their groups. Outside group mode it is a plain lookup. In group mode it stores lbs_grp and
     * lbs_by_grp (group code to member rows), or it rewrites cur_lbs when the scanned codes are
     * group codes or lb codes used as group codes.
     */
    private List<DataRowImpl> getLbsAndGrpLbs(DataRow mesWpContext) {
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        String isLbwpByGrp = mesWpContext.getString("is_lbwp_by_grp");
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
        dataRow.setObject("lb_code", curLbDataTable.stream().map(curLb -> curLb.getString("lb_code")).collect(Collectors.toList()));
        // The join adds the lb's valid lb_tp_id; the scanned codes are bound as a list for the in
        // clause.
        String lbSql = "select m.*, m.lb_tpwp_id mo_tpwp_id, mlt.lb_tp_id from mes_mo_lb_rp m\n left join mes_lb_tp mlt on m.org_code = mlt.org_code and m.mo_code = mlt.mo_code and m.lb_code = mlt.lb_code and mlt.is_valid = 'y'\nwhere m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code in (:lb_code)\n";
        DataTable mesMoLbRpDataTable = this.masterDaoHelper.select(lbSql, dataRow);
        List<DataRowImpl> allLbs = mesMoLbRpDataTable.getRows();
        if ("y".equals(isLbwpByGrp) && allLbs.size() > 0) {
            List<DataRow> grpLbs = allLbs.stream().filter(lb -> lb.existsAndNotEmpty("lb_grp"))
                    .collect(Collectors.toList());
            Set<String> lbGrps = grpLbs.stream().map(grpLb -> grpLb.getString("lb_grp")).collect(Collectors.toSet());
            boolean reset = false;
            // without any group, each lb code is treated as a group code
            if (lbGrps.size() == 0) {
                Set<String> lbIds = allLbs.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toSet());
                lbGrps.addAll(lbIds);
                reset = true;
            }

            // Members are read across the whole org, newest first.
            lbSql = "select m.* from mes_mo_lb_rp m\n where m.org_code =:org_code and m.lb_grp =:lb_grp order by m.created_date desc";
            List<DataRowImpl> allMoLbGrpList = new ArrayList<>();
            for (String lbGrp : lbGrps) {
                dataRow.setString("lb_grp", lbGrp);
                DataTable dataTable = this.masterDaoHelper.select(lbSql, dataRow);
                if (dataTable.isEmpty()) {
                    continue;
                }
                List<DataRowImpl> moLbGrpList = dataTable.getRows();
                // When any member belongs to the current mo, only those members are kept;
                // otherwise every org member of the group is used.
                List<DataRowImpl> moLbGrpByMoList = dataTable.stream()
                        .filter(obj -> mesWpContext.getString("mo_code").equals(obj.getString("mo_code")))
                        .collect(Collectors.toList());
                if (moLbGrpList.size() > 0 && moLbGrpByMoList.size() > 0) {
                    moLbGrpList = moLbGrpByMoList;
                }
                allMoLbGrpList.addAll(moLbGrpList);
            }

            // When no group yields a member, the plain lookup result is returned and nothing is
            // stored.
            if (CollectionUtils.isEmpty(allMoLbGrpList)) {
                return allLbs;
            }

            Map<String, List<DataRow>> lbsByLbGrp = new HashMap<>(16);
            // Rows arrive newest first within each group, so a repeated lb_code is normally older
            // and is dropped. A newer one is inserted ahead of the existing entry, which stays in
            // the list.
            for (DataRow mesMoLbDataRow : allMoLbGrpList) {
                if (null == lbsByLbGrp.get(mesMoLbDataRow.getString("lb_grp"))) {
                    List<DataRow> list = new ArrayList<>();
                    list.add(mesMoLbDataRow);
                    lbsByLbGrp.put(mesMoLbDataRow.getString("lb_grp"), list);
                    continue;
                }
                List<DataRow> list = lbsByLbGrp.get(mesMoLbDataRow.getString("lb_grp"));
                DataRow exisLb = list.stream()
                        .filter(o -> o.getString("lb_code").equals(mesMoLbDataRow.getString("lb_code"))).findFirst()
                        .orElse(null);
                if (exisLb == null) {
                    list.add(mesMoLbDataRow);
                    continue;
                }
                if (exisLb.getDate("created_date").before(mesMoLbDataRow.getDate("created_date"))) {
                    list.add(list.indexOf(exisLb), mesMoLbDataRow);
                }
            }

            // When lb codes served as group codes, the members found replace cur_lbs and no group
            // map is stored.
            if (reset) {
                allLbs = allMoLbGrpList;
                DataTable dataTable = new DataTable();
                dataTable.addRows(allMoLbGrpList);
                mesWpContext.setObject("cur_lbs", dataTable);
            } else {
                // lbs_by_grp feeds the main-lb choice in mesLbCodeInfo; lbs_grp holds the group
                // codes.
                mesWpContext.setObject("lbs_grp", lbGrps);
                mesWpContext.setObject("lbs_by_grp", lbsByLbGrp);
            }
        } else if ("y".equals(isLbwpByGrp) && CollectionUtils.isEmpty(allLbs)) {
            // the scanned codes are group codes
            this.checkHelper.checkParams(mesWpContext, new String[]{"mo_code"}, 3L);
            // This query filters only on lb_grp, not on org; members of the current mo are
            // preferred when there are any.
            lbSql = "select m.* from mes_mo_lb_rp m where m.lb_grp =:lb_grp order by m.created_date desc";
            for (DataRow lbGrp : curLbDataTable.getRows()) {
                dataRow.setString("lb_grp", lbGrp.getString("lb_code"));
                DataTable dataTable = this.masterDaoHelper.select(lbSql, dataRow);
                if (dataTable.isEmpty()) {
                    continue;
                }
                List<DataRowImpl> queryAll = dataTable.getRows();
                List<DataRowImpl> lbGrpByMoList = queryAll.stream()
                        .filter(obj -> mesWpContext.getString("mo_code").equals(obj.getString("mo_code")))
                        .collect(Collectors.toList());
                if (queryAll.size() > 0 && lbGrpByMoList.size() > 0) {
                    queryAll = lbGrpByMoList;
                }

                Set<String> lbGrps = queryAll.stream().map(grpLb -> grpLb.getString("lb_grp"))
                        .collect(Collectors.toSet());
                // Each scanned group code overwrites lbs_grp, cur_lbs and lbs_by_grp, so after the
                // loop they describe the last group found, while allLbs collects the rows of every
                // group.
                mesWpContext.setObject("lbs_grp", lbGrps);
                dataTable = new DataTable();
                // The newest member of the group becomes the single scanned lb.
                dataTable.add(queryAll.get(0));
                mesWpContext.setObject("cur_lbs", dataTable);
                Map<String, List<DataRow>> lbsByLbGrp = new HashMap<>(16);
                for (DataRow mesMoLbDataRow : queryAll) {
                    if (!lbsByLbGrp.containsKey(mesMoLbDataRow.getString("lb_grp"))) {
                        List<DataRow> list = new ArrayList<>();
                        list.add(mesMoLbDataRow);
                        lbsByLbGrp.put(mesMoLbDataRow.getString("lb_grp"), list);
                        continue;
                    }
                    List<DataRow> list = lbsByLbGrp.get(mesMoLbDataRow.getString("lb_grp"));
                    list.add(mesMoLbDataRow);
                }

                mesWpContext.setObject("lbs_by_grp", lbsByLbGrp);
                allLbs.addAll(queryAll);
            }
        }

        return allLbs;
    }

    /**
     * Loads the template's structure edges and links each edge to its own wp (same wp_code and
     * tp_seq) as bs_mo_tpwp, and to its predecessor (pre_wp_code and pre_tp_seq) as
     * prev_bs_mo_tpwp. It then marks the first and last collection wps, and the wps that have a
     * fail edge, on the given wp rows. It throws 0808 when no first collection wp is found and
     * 0892 when no last one is found.
     */
    public List<DataRowImpl> getTpstruList(String moCode, String lbTpId, List<DataRowImpl> mesLbTpwps) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("lb_tp_id", lbTpId);
        String sql = " select b.* from mes_lb_tpstru b\n where b.lb_tp_id =:lb_tp_id";
        DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
        if (dataTable.isNotEmpty()) {
            for (DataRow bsMoTpstruDataRow : dataTable.getRows()) {
                List<DataRow> curBsMoTpwpForms = mesLbTpwps.stream()
                        .filter(b -> b.getString("wp_code").equals(bsMoTpstruDataRow.getString("wp_code"))
                        && b.getLong("tp_seq") == bsMoTpstruDataRow.getLong("tp_seq")).collect(Collectors.toList());
                if (curBsMoTpwpForms.size() > 0) {
                    bsMoTpstruDataRow.setObject("bs_mo_tpwp", curBsMoTpwpForms.get(0));
                }

                if (bsMoTpstruDataRow.existsAndNotEmpty("pre_wp_code")) {
                    List<DataRow> prevBsMoTpwpForms = mesLbTpwps.stream()
                            .filter(b -> b.getString("wp_code").equals(bsMoTpstruDataRow.getString("pre_wp_code"))
                            && b.getLong("tp_seq") == bsMoTpstruDataRow.getLong("pre_tp_seq"))
                            .collect(Collectors.toList());
                    if (prevBsMoTpwpForms.size() > 0) {
                        bsMoTpstruDataRow.setObject("prev_bs_mo_tpwp", prevBsMoTpwpForms.get(0));
                    }
                }
            }
        }

        List<DataRowImpl> moTpstrus = dataTable.getRows();
        // getFirstClctWp returns null when the first wp is random and no fixed collection wp
        // follows it; that also ends in 0808.
        List<DataRowImpl> firstWps = this.getFirstClctWp(moCode, moTpstrus, mesLbTpwps);
        if (firstWps != null && firstWps.size() >= 1) {
            List<String> firstWpList = new ArrayList<>(firstWps.size());
            for (DataRow firstWpDataRow : firstWps) {
                firstWpList.add(firstWpDataRow.getString("mo_tpwp_id"));
            }

            // Every wp gets is_first_wp, 'y' or 'n', so later filters such as getLbWps can rely on
            // the key being set.
            for (int i = 0; i < mesLbTpwps.size(); i++) {
                DataRow bsMoTpwpDataRow = mesLbTpwps.get(i);
                if (firstWpList.contains(bsMoTpwpDataRow.getString("mo_tpwp_id"))) {
                    bsMoTpwpDataRow.setString("is_first_wp", "y");
                } else {
                    bsMoTpwpDataRow.setString("is_first_wp", "n");
                }
            }

            // The last wps are derived only after the first wps exist; a null or empty result
            // raises 0892.
            List<DataRow> lastWps = this.getLastClctWp(moTpstrus, mesLbTpwps);
            if (lastWps != null && lastWps.size() >= 1) {
                List<String> lastWpList = new ArrayList<>(lastWps.size());
                for (DataRow lastWpDataRow : lastWps) {
                    lastWpList.add(lastWpDataRow.getString("mo_tpwp_id"));
                }

                for (int i = 0; i < mesLbTpwps.size(); i++) {
                    DataRow bsMoTpwpDataRow = mesLbTpwps.get(i);
                    if (lastWpList.contains(bsMoTpwpDataRow.getString("mo_tpwp_id"))) {
                        bsMoTpwpDataRow.setString("is_last_wp", "y");
                    } else {
                        bsMoTpwpDataRow.setString("is_last_wp", "n");
                    }
                }

                // A wp that is not ng-deal gets nextwp_is_ngdeal_wp 'y' when it is the predecessor
                // on some edge with is_pre_pass 'n', and the first such edge's tp_seq is kept in
                // nextwp_is_ngdeal_wp_tpseq. ng-deal wps get no flag here.
                for (DataRow bsMoTpwp : mesLbTpwps) {
                    if ("y".equals(bsMoTpwp.getString("is_ngdeal_wp"))) {
                        continue;
                    }
                    List<DataRow> bsMoTpstruForms = moTpstrus.stream()
                            .filter(b -> b.existsAndNotEmpty("prev_bs_mo_tpwp")
                            && b.getObject("prev_bs_mo_tpwp", DataRow.class).getString("mo_tpwp_id")
                            .equals(bsMoTpwp.getString("mo_tpwp_id")) && "n".equals(b.getString("is_pre_pass")))
                            .collect(Collectors.toList());
                    bsMoTpwp.setString("nextwp_is_ngdeal_wp", "n");
                    if (bsMoTpstruForms.size() > 0) {
                        bsMoTpwp.setString("nextwp_is_ngdeal_wp", "y");
                        bsMoTpwp.setLong("nextwp_is_ngdeal_wp_tpseq", bsMoTpstruForms.get(0).getLong("tp_seq"));
                    }
                }
                return dataTable.getRows();
            }
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0892", new Object[]{moCode}));
        }
        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0808", new Object[]{moCode}));
    }

    /**
     * Walks back from wpCode along edges with isPass on the first step and 'y' after that, passing
     * through wps until it meets a collection wp with is_rnd_wp_type 1 that is not ng-deal. That
     * wp is returned together with any gathered from earlier branches.
     */
    public List<DataRowImpl> getPrevClctNotRndWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        // guards against loops in the process structure
        if (++i > 2 && i > tpstruList.size() * tpstruList.size()) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
        }
        List<DataRowImpl> prevWpList = this.getPrevWps(wpCode, isPass, tpstruList);
        List<DataRowImpl> prevClctNotRndWps = new ArrayList<>();
        if (prevWpList != null && prevWpList.size() > 0) {
            for (DataRowImpl prevWpDataRow : prevWpList) {
                // A hit returns at once, so later sibling predecessors are not explored.
                if (prevWpDataRow.getString("is_clct_wp").equals("y") && prevWpDataRow.getInt("is_rnd_wp_type") == 1 && "n".equals(prevWpDataRow.getString("is_ngdeal_wp"))) {
                    prevClctNotRndWps.add(prevWpDataRow);
                    return prevClctNotRndWps;
                }

                List<DataRowImpl> curPrevClctNotRndWps = this.getPrevClctNotRndWps(i, moCode, prevWpDataRow.getString("wp_code"), "y", tpstruList);
                if (curPrevClctNotRndWps != null && curPrevClctNotRndWps.size() > 0) {
                    prevClctNotRndWps.addAll(curPrevClctNotRndWps);
                }
            }
        }

        return prevClctNotRndWps;
    }

    /**
     * Forward counterpart of getPrevClctNotRndWps: ng-deal successors are dropped first, then the
     * walk passes through successors until it reaches a collection wp with is_rnd_wp_type 1.
     */
    private List<DataRowImpl> getNextClctNotRndWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        // Depth limit example: with 3 structure rows the limit is 9, so the tenth nested call
        // throws 0842. With 1 row the third call throws, because the depth must also exceed 2.
        if (++i > 2 && i > tpstruList.size() * tpstruList.size()) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
        }
        List<DataRowImpl> nextWpList = this.getNextWps(wpCode, isPass, tpstruList);
        nextWpList = nextWpList.stream().filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp")))
                .collect(Collectors.toList());
        List<DataRowImpl> nextClctNotRndWps = new ArrayList<>();
        if (nextWpList != null && nextWpList.size() > 0) {
            for (DataRowImpl nextWp : nextWpList) {
                if (nextWp.getString("is_clct_wp").equals("y") && nextWp.getInt("is_rnd_wp_type") == 1) {
                    nextClctNotRndWps.add(nextWp);
                    return nextClctNotRndWps;
                }

                List<DataRowImpl> curNextClctNotRndWps = this.getNextClctNotRndWps(i, moCode, nextWp.getString("wp_code"), "y", tpstruList);
                if (curNextClctNotRndWps != null && curNextClctNotRndWps.size() > 0) {
                    nextClctNotRndWps.addAll(curNextClctNotRndWps);
                }
            }
        }

        return nextClctNotRndWps;
    }

    /**
     * Returns the wps one step after wpCode: the bs_mo_tpwp of every edge whose pre_wp_code is
     * wpCode, limited to edges with the given is_pre_pass when isPass is set. With no wpCode it
     * returns the start wp instead.
     */
    private List<DataRowImpl> getNextWps(String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        List<DataRowImpl> nextWpList = new ArrayList<>();
        if (StringUtils.isNotEmpty(wpCode)) {
            List<DataRow> bsMoTpstruForms = null;
            // With an empty isPass, pass and fail edges both count.
            if (StringUtils.isEmpty(isPass)) {
                bsMoTpstruForms = tpstruList.stream().filter(t -> wpCode.equals(t.getString("pre_wp_code")))
                        .collect(Collectors.toList());
            } else {
                bsMoTpstruForms = tpstruList.stream()
                        .filter(t -> wpCode.equals(t.getString("pre_wp_code"))
                        && t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
            }

            if (bsMoTpstruForms != null && bsMoTpstruForms.size() > 0) {
                for (DataRow bsMoTpstruForm : bsMoTpstruForms) {
                    nextWpList.add(bsMoTpstruForm.getObject("bs_mo_tpwp", DataRowImpl.class));
                }
            }
        } else {
            // A single edge yields its predecessor, or its own wp when it has none. An empty
            // structure also takes the search below and returns an empty list.
            if (tpstruList.size() != 1) {
                // without a wp code the start wp is the predecessor that is nobody's successor
                List<DataRow> prevTpstrus = new ArrayList<>();
                if (StringUtils.isEmpty(isPass)) {
                    prevTpstrus = tpstruList.stream()
                            .filter(t -> t.existsAndNotEmpty("prev_bs_mo_tpwp")
                            && t.getObject("prev_bs_mo_tpwp", DataRow.class).getString("is_ngdeal_wp")
                            .equals("n")).collect(Collectors.toList());
                } else {
                    prevTpstrus = tpstruList.stream()
                            .filter(t -> t.existsAndNotEmpty("prev_bs_mo_tpwp")
                            && t.getObject("prev_bs_mo_tpwp", DataRow.class).getString("is_ngdeal_wp")
                            .equals("n") && t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
                }

                // Example: edges A→B and B→C give predecessors A and B; B is the target of an edge
                // and A is not, so [A] is returned. Only the first such start is returned, and an
                // empty list when every predecessor is also a target.
                for (DataRow bsMoTpstruForm : prevTpstrus) {
                    DataRowImpl prevWp = bsMoTpstruForm.getObject("prev_bs_mo_tpwp", DataRowImpl.class);
                    List<DataRow> bsMoTpstruForms = null;
                    if (StringUtils.isEmpty(isPass)) {
                        bsMoTpstruForms = prevTpstrus.stream()
                                .filter(t -> t.getString("wp_code").equals(prevWp.getString("wp_code")))
                                .collect(Collectors.toList());
                    } else {
                        bsMoTpstruForms = prevTpstrus.stream()
                                .filter(t -> t.getString("wp_code").equals(prevWp.getString("wp_code"))
                                && t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
                    }

                    if (bsMoTpstruForms != null && bsMoTpstruForms.size() >= 1) {
                        continue;
                    }
                    nextWpList.add(prevWp);
                    return nextWpList;
                }
                return nextWpList;
            }
            if (tpstruList.get(0).existsAndNotEmpty("prev_bs_mo_tpwp")) {
                nextWpList.add(tpstruList.get(0).getObject("prev_bs_mo_tpwp", DataRowImpl.class));
            } else {
                nextWpList.add(tpstruList.get(0).getObject("bs_mo_tpwp", DataRowImpl.class));
            }
        }

        return nextWpList;
    }

    /**
     * Returns the predecessor wp of every edge into wpCode whose is_pre_pass equals isPass; an
     * empty wpCode gives an empty list.
     */
    public List<DataRowImpl> getPrevWps(String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        List<DataRowImpl> prevWpList = new ArrayList<>();
        if (StringUtils.isNotEmpty(wpCode)) {
            List<DataRow> bsMoTpstruList = tpstruList.stream()
                    .filter(t -> t.existsAndNotEmpty("prev_bs_mo_tpwp") && t.getString("wp_code").equals(wpCode)
                    && t.getString("is_pre_pass").equals(isPass)).collect(Collectors.toList());
            if (bsMoTpstruList.size() > 0) {
                for (DataRow bsMoTpstruDataRow : bsMoTpstruList) {
                    prevWpList.add(bsMoTpstruDataRow.getObject("prev_bs_mo_tpwp", DataRowImpl.class));
                }
            }
        }

        return prevWpList;
    }

    /**
     * Finds the first collection wps: the nearest collection wps from the start along pass edges,
     * without ng-deal ones, with the first one's parallel-group partners added. If that first wp
     * is random (is_rnd_wp_type 2), the next fixed collection wp and its partners are added too;
     * null is returned when none follows.
     */
    public List<DataRowImpl> getFirstClctWp(String moCode, List<DataRowImpl> tpstruList, List<DataRowImpl> tpwpList) {
        List<DataRowImpl> nextWpList = this.getNextClctWp(0, moCode, null, "y", tpstruList);
        nextWpList = nextWpList.stream().filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp")))
                .collect(Collectors.toList());
        if (nextWpList != null && nextWpList.size() > 0) {
            DataRowImpl firstWp = nextWpList.get(0);
            // Partners share par_wp_grp and differ in mo_tpwp_id.
            if (firstWp.existsAndNotEmpty("par_wp_grp")) {
                String parWpGrp = firstWp.getString("par_wp_grp");
                String moTpwpId = firstWp.getString("mo_tpwp_id");
                List<DataRowImpl> parWpGrpList = tpwpList.stream()
                        .filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp")
                        && parWpGrp.equals(bsMoTpwp.getString("par_wp_grp"))
                        && !bsMoTpwp.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
                if (parWpGrpList.size() > 0) {
                    nextWpList.addAll(parWpGrpList);
                }
            }

            if (firstWp.getInt("is_rnd_wp_type") == 2) {
                List<DataRowImpl> prevClctNotRndWps = this.getNextClctNotRndWps(0, firstWp.getString("mo_code"), firstWp.getString("wp_code"), "y", tpstruList);
                if (prevClctNotRndWps == null || prevClctNotRndWps.size() <= 0) {
                    return null;
                }
                firstWp = prevClctNotRndWps.get(0);
                nextWpList.add(firstWp);
                if (firstWp.existsAndNotEmpty("par_wp_grp")) {
                    String parWpGrp = firstWp.getString("par_wp_grp");
                    String moTpwpId = firstWp.getString("mo_tpwp_id");
                    List<DataRowImpl> parWpGrpList = tpwpList.stream()
                            .filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp")
                            && parWpGrp.equals(bsMoTpwp.getString("par_wp_grp"))
                            && !bsMoTpwp.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
                    if (parWpGrpList.size() > 0) {
                        nextWpList.addAll(parWpGrpList);
                    }
                }
            }
        }

        return nextWpList;
    }

    /**
     * Finds the last collection wps and adds the last wp's parallel-group partners. With no edges
     * the first template wp is used. With one edge, its own wp is used when it is a collection wp,
     * else its predecessor when that is. With several edges, the first non-ng-deal edge whose wp
     * is no edge's predecessor is used.
     */
    public List<DataRow> getLastClctWp(List<DataRowImpl> tpstruList, List<DataRowImpl> tpwpList) {
        List<DataRow> nextWpList = new ArrayList<>();
        if (tpstruList.size() == 0) {
            nextWpList.add(tpwpList.get(0));
        } else if (tpstruList.size() != 1) {
            List<DataRow> curTpstrus = tpstruList.stream()
                    .filter(t -> t.getObject("bs_mo_tpwp", DataRow.class).getString("is_ngdeal_wp")
                    .equals("n")).collect(Collectors.toList());
            // Example: edges A→B and B→C give C, because no edge starts from C.
            for (DataRow bsMoTpstruDataRow : curTpstrus) {
                List<DataRow> bsMoTpstruForms = curTpstrus.stream()
                        .filter(t -> t.existsAndNotEmpty("pre_wp_code")
                        && t.getString("pre_wp_code").equals(bsMoTpstruDataRow.getString("wp_code")))
                        .collect(Collectors.toList());
                if (bsMoTpstruForms != null && bsMoTpstruForms.size() >= 1) {
                    continue;
                }
                nextWpList.add(bsMoTpstruDataRow.getObject("bs_mo_tpwp", DataRow.class));
                break;
            }
        } else {
            DataRow tpstruDataRow = tpstruList.get(0);
            DataRow bsMoTpwpDataRow = tpstruDataRow.getObject("bs_mo_tpwp", DataRow.class);
            DataRow prevBsMoTpwpDataRow = tpstruDataRow.getObject("prev_bs_mo_tpwp", DataRow.class);
            if (bsMoTpwpDataRow.getString("is_clct_wp").equals("y")) {
                nextWpList.add(bsMoTpwpDataRow);
            } else if (prevBsMoTpwpDataRow.getString("is_clct_wp").equals("y")) {
                nextWpList.add(prevBsMoTpwpDataRow);
            }
        }

        if (nextWpList != null && nextWpList.size() > 0) {
            DataRow lastWp = nextWpList.get(0);
            if (lastWp.existsAndNotEmpty("par_wp_grp")) {
                String parWpGrp = lastWp.getString("par_wp_grp");
                String wpCode = lastWp.getString("wp_code");
                List<DataRowImpl> parWpGrpList = tpwpList.stream()
                        .filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp")
                        && parWpGrp.equals(bsMoTpwp.getString("par_wp_grp"))
                        && !bsMoTpwp.getString("wp_code").equals(wpCode)).collect(Collectors.toList());
                if (parWpGrpList.size() > 0) {
                    nextWpList.addAll(parWpGrpList);
                }
            }

            // A last wp that is not a collection wp, or is random, also pulls in the nearest
            // earlier fixed collection wp and its partners. The first last wp stays in the list,
            // so both get is_last_wp 'y'; null is returned when no earlier fixed wp exists.
            if (lastWp.getString("is_clct_wp").equals("n") || lastWp.getInt("is_rnd_wp_type") == 2) {
                List<DataRowImpl> prevClctNotRndWps = this.getPrevClctNotRndWps(0, lastWp.getString("mo_code"), lastWp.getString("wp_code"), "y", tpstruList);
                if (prevClctNotRndWps == null || prevClctNotRndWps.size() <= 0) {
                    return null;
                }

                lastWp = prevClctNotRndWps.get(0);
                if (lastWp.existsAndNotEmpty("par_wp_grp")) {
                    String parWpGrp = lastWp.getString("par_wp_grp");
                    String moTpwpId = lastWp.getString("mo_tpwp_id");
                    List<DataRowImpl> parWpGrpList = tpwpList.stream()
                            .filter(bsMoTpwp -> bsMoTpwp.existsAndNotEmpty("par_wp_grp")
                            && parWpGrp.equals(bsMoTpwp.getString("par_wp_grp"))
                            && !bsMoTpwp.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
                    if (parWpGrpList.size() > 0) {
                        nextWpList.addAll(parWpGrpList);
                    }
                }

                nextWpList.add(lastWp);
            }
        }

        return nextWpList;
    }

    /**
     * Returns the nearest collection wps after wpCode, or from the start when wpCode is null.
     * Collection successors are kept, and non-collection ones are walked through along pass edges.
     * Example: A→B→C with B not a collection wp gives [C] from A. ng-deal wps are not filtered
     * here.
     */
    public List<DataRowImpl> getNextClctWp(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        if (++i > 2 && i > tpstruList.size() * tpstruList.size()) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
        }
        List<DataRowImpl> nextWps = this.getNextWps(wpCode, isPass, tpstruList);
        List<DataRowImpl> nextClctWps = new ArrayList<>();
        if (nextWps != null && nextWps.size() > 0) {
            for (DataRowImpl nextWp : nextWps) {
                if (nextWp.getString("is_clct_wp").equals("y")) {
                    nextClctWps.add(nextWp);
                    continue;
                }
                List<DataRowImpl> curNextClctWps = this.getNextClctWp(i, moCode, nextWp.getString("wp_code"), "y", tpstruList);
                if (curNextClctWps != null && curNextClctWps.size() > 0) {
                    nextClctWps.addAll(curNextClctWps);
                }
            }
        }

        return nextClctWps;
    }

    /**
     * Collects the chain of non-collection wps before wpCode, stopping at each collection
     * predecessor without including it.
     */
    public List<DataRowImpl> getPrevNotClctWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        if (++i > 2 && i > tpstruList.size() * tpstruList.size()) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
        }
        List<DataRowImpl> prevWpList = this.getPrevWps(wpCode, isPass, tpstruList);
        List<DataRowImpl> prevNotClctWps = new ArrayList<>();
        if (prevWpList != null && prevWpList.size() > 0) {
            for (DataRowImpl prevWp : prevWpList) {
                if (prevWp.getString("is_clct_wp").equals("n")) {
                    prevNotClctWps.add(prevWp);
                    List<DataRowImpl> curPrevNotClctWps = this.getPrevNotClctWps(i, moCode, prevWp.getString("wp_code"), "y", tpstruList);
                    if (curPrevNotClctWps != null && curPrevNotClctWps.size() > 0) {
                        prevNotClctWps.addAll(curPrevNotClctWps);
                    }
                }
            }
        }

        return prevNotClctWps;
    }

    /**
     * Collects the non-collection wps after wpCode up to, but not including, the next collection
     * wp on each branch; getRelationWps uses it for the wps that trail the last collection wp.
     */
    public List<DataRowImpl> getNextNotClctWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        if (++i > 2 && i > tpstruList.size() * tpstruList.size()) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
        }
        List<DataRowImpl> nextWps = this.getNextWps(wpCode, isPass, tpstruList);
        List<DataRowImpl> nextNotClctWps = new ArrayList<>();
        if (nextWps != null && nextWps.size() > 0) {
            for (DataRowImpl nextWp : nextWps) {
                if (nextWp.getString("is_clct_wp").equals("n")) {
                    nextNotClctWps.add(nextWp);
                    List<DataRowImpl> curNextNotClctWps = this.getNextNotClctWps(i, moCode, nextWp.getString("wp_code"), "y", tpstruList);
                    if (curNextNotClctWps != null && curNextNotClctWps.size() > 0) {
                        nextNotClctWps.addAll(curNextNotClctWps);
                    }
                }
            }
        }

        return nextNotClctWps;
    }

    /**
     * Picks the candidate next wps of one lb from its current wp (lbInfo's lbwp_info) and its
     * wp_rs. A lb with no current wp starts at next_lb_tpwp_id, or at every first wp. A lb holding
     * wp_rs 99 at a collection wp stays on that wp. Otherwise the route is followed from the
     * current wp along pass edges when wp_rs is 1 and fail edges for other values, with parallel
     * and random groups, retest wps and a forced next_lb_tpwp_id applied on top.
     */
    private List<DataRowImpl> getLbWps(DataRow mesWpContext, DataRow lbInfo, List<DataRowImpl> mesMoLbwpUnos) {
        List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
        List<DataRowImpl> nextWpList = new ArrayList<>();
        DataRowImpl lbwpInfo = lbInfo.getObject("lbwp_info", DataRowImpl.class);
        // Only a present but empty mo_tpwp_id counts as no current wp; a row lacking the key takes
        // the other branch.
        if (lbInfo.existsAndIsEmpty("mo_tpwp_id")) {
            if (lbInfo.existsAndNotEmpty("next_lb_tpwp_id")) {
                List<DataRowImpl> findByMoTpwpId = moTpwpList.stream()
                        .filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("next_lb_tpwp_id")))
                        .collect(Collectors.toList());
                if (null != findByMoTpwpId && findByMoTpwpId.size() > 0) {
                    nextWpList.add(findByMoTpwpId.get(0));
                }
            } else {
                // With no current wp and no forced next wp, every wp marked is_first_wp 'y' by
                // getTpstruList is a candidate.
                List<DataRowImpl> firstWps = moTpwpList.stream()
                        .filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_first_wp")))
                        .collect(Collectors.toList());
                nextWpList.addAll(firstWps);
            }
        } else {
            List<DataRowImpl> retestWpList = null;
            // retest_wps is written for every lb that reaches this branch and is null for a failed
            // lb (wp_rs 0); in checkMoWp the last lb's value is the one left.
            if (lbInfo.getInt("wp_rs") != 0) {
                retestWpList = this.getPrevRetestWps(lbInfo.getString("org_code"), lbInfo.getString("mo_code"), lbInfo.getString("lb_code"), moTpwpList);
            }

            mesWpContext.setObject("retest_wps", retestWpList);
            // Read as wp_rs != 99 || (lbwpInfo != null && not a collection wp), because && binds
            // tighter; a lb holding wp_rs 99 at a collection wp is kept on that wp by the else
            // branch.
            boolean pass = lbInfo.getInt("wp_rs") != 99 || null != lbwpInfo && lbwpInfo.getString("is_clct_wp").equals("n");
            if (pass) {
                // Any wp_rs other than 1 follows fail edges; e.g. wp_rs 0 uses edges with
                // is_pre_pass 'n'.
                String isPass = lbInfo.getInt("wp_rs") == 1 ? "y" : "n";
                DataRow curWpInfo = lbwpInfo;
                // In a random group (par_wp_grp_type 2), the route is followed from the group's
                // lowest-seq member instead of the lb's own member.
                if (null != curWpInfo && curWpInfo.existsAndNotEmpty("par_wp_grp") && curWpInfo.getInt("par_wp_grp_type") == 2) {
                    List<DataRow> randomWpGrpList = moTpwpList.stream()
                            .filter(b -> b.getString("par_wp_grp").equals(lbwpInfo.getString("par_wp_grp")))
                            .collect(Collectors.toList());
                    DataRow firstRandomWp = randomWpGrpList.stream()
                            .min(Comparator.comparing(o -> o.getLong("seq"))).get();
                    if (!firstRandomWp.getString("mo_tpwp_id").equals(curWpInfo.getString("mo_tpwp_id"))) {
                        curWpInfo = firstRandomWp;
                    }
                }

                String parWpGrp = null;
                if (null != lbwpInfo && lbwpInfo.existsAndNotEmpty("par_wp_grp") && lbwpInfo.getInt("par_wp_grp_type") == 1) {
                    parWpGrp = lbwpInfo.getString("par_wp_grp");
                }

                List<DataRowImpl> nextParWps = new ArrayList<>();
                // In a parallel group (type 1), after a pass, the members the lb has not started
                // yet are offered first. Once none remain, the route continues from the group's
                // lowest-seq member.
                if (!StringUtils.isEmpty(parWpGrp) && lbInfo.getInt("wp_rs") == 1) {
                    String finalParWpGrp = parWpGrp;
                    List<DataRow> parWpGrps = moTpwpList.stream()
                            .filter(b -> b.getString("par_wp_grp").equals(finalParWpGrp)).collect(Collectors.toList());
                    nextParWps = this.getParWpGrpWps(parWpGrp, moTpwpList, mesMoLbwpUnos);
                    if (nextParWps == null || nextParWps.size() < 1) {
                        DataRow firstParWp = parWpGrps.stream()
                                .min(Comparator.comparing(o -> o.getLong("seq"))).get();
                        curWpInfo = firstParWp;
                    }
                }

                String wpCode = null;
                if (null != curWpInfo) {
                    wpCode = curWpInfo.getString("wp_code");
                }

                List<DataRowImpl> bsMoTpwps = new ArrayList<>();
                if (nextParWps != null && nextParWps.size() > 0) {
                    bsMoTpwps = nextParWps;
                } else {
                    bsMoTpwps = this.getNextLbwps(0, wpCode, isPass, mesWpContext);
                }

                if (bsMoTpwps == null) {
                    bsMoTpwps = new ArrayList<>();
                }

                // Retest wps found in the lb's history are offered alongside the route's next wps.
                if (retestWpList != null && retestWpList.size() > 0) {
                    bsMoTpwps.addAll(retestWpList);
                }

                // A forced next_lb_tpwp_id replaces every candidate with that one wp; if the
                // template lacks it, the list is empty and the error below is raised.
                if (lbInfo.existsAndNotEmpty("next_lb_tpwp_id")) {
                    bsMoTpwps.clear();
                    List<DataRowImpl> findByBsMoTpwpId = moTpwpList.stream()
                            .filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("next_lb_tpwp_id")))
                            .collect(Collectors.toList());
                    if (null != findByBsMoTpwpId && findByBsMoTpwpId.size() > 0) {
                        bsMoTpwps.add(findByBsMoTpwpId.get(0));
                    }
                }

                // No candidate at all: 0860 when the lb is marked is_wp_cmp 'y', otherwise 0820.
                if (bsMoTpwps == null || bsMoTpwps.size() < 1) {
                    if ("y".equals(lbInfo.getString("is_wp_cmp"))) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0860", new Object[]{lbInfo.getString("lb_code")}));
                    }
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0820", new Object[]{lbInfo.getString("lb_code")}));
                }

                DataRowImpl curNextWp = null;
                for (DataRowImpl bsMoTpwp : bsMoTpwps) {
                    nextWpList.add(bsMoTpwp);
                    if (bsMoTpwp.getString("mo_tpwp_id").equals(lbInfo.getString("next_lb_tpwp_id"))) {
                        curNextWp = bsMoTpwp;
                    }
                }

                // With a forced next wp, the result is cut down to that single entry.
                if (lbInfo.existsAndNotEmpty("next_lb_tpwp_id")) {
                    if (curNextWp == null) {
                        List<String> nextWpCodeList = nextWpList.stream()
                                .map(b -> b.getString("wp_code") + "\uff1a" + b.getString("wp_name"))
                                .collect(Collectors.toList());
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0843", new Object[]{lbInfo.getString("lb_code"), nextWpCodeList}));
                    }

                    nextWpList = new ArrayList<>();
                    nextWpList.add(curNextWp);
                }
            } else {
                nextWpList.add(lbwpInfo);
            }
        }

        return nextWpList;
    }

    /**
     * Reads the lb's mes_mo_lbwp_uno rows that have no mes_mo_lbcl_dt row with the same lbwp_id.
     */
    private List<DataRowImpl> getMesMoLbwpUnos(String orgCode, String moCode, String lbCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setString("lb_code", lbCode);
        String sql = "select m.* from mes_mo_lbwp_uno m\n where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code =:lb_code and not exists (select mmld.lbwp_id from mes_mo_lbcl_dt mmld where mmld.lbwp_id = m.lbwp_id)";
        DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
        return dataTable.getRows();
    }

    /**
     * Returns the lbwp history of the given lbs under one rework template, newest first and, for
     * equal timestamps, higher wp_rs first. Only records with ng_judge_type 0 and no
     * mes_mo_lbcl_dt row are read; records with retest_stat 1 are dropped unless they failed
     * (wp_rs 0).
     */
    public List<DataRowImpl> getLbwpsByLbs(String orgCode, String moCode, String reworkTpCode, List<String> lbCodeList) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", orgCode);
        dataRow.setString("mo_code", moCode);
        dataRow.setObject("lb_code", lbCodeList);
        dataRow.setString("rework_tp_code", reworkTpCode);
        this.checkHelper.checkDataRow(dataRow, new String[]{"org_code", "mo_code", "lb_code"}, 5L);
        // rework_tp_code is not among the required keys, but it is compared with =, so by SQL
        // rules a null value matches no row.
        String sql = "select m.*,N'y' self_lbwp from mes_mo_lbwp m\n where m.org_code =:org_code and m.mo_code =:mo_code and m.rework_tp_code =:rework_tp_code and m.lb_code in (:lb_code) and ng_judge_type = 0 and not exists (select 1 from mes_mo_lbcl_dt\n where lbwp_id = m.lbwp_id) order by created_date desc, wp_rs desc";
        DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
        if (dataTable.isNotEmpty()) {
            List<DataRowImpl> resultDataTable = dataTable.stream().filter((m) -> {
                return m.getInt("retest_stat") != 1 || m.getInt("wp_rs") == 0;
            }).collect(Collectors.toList());
            return resultDataTable;
        } else {
            return dataTable.getRows();
        }
    }

    /**
     * Single-lb form of getLbwpsByLbs.
     */
    public List<DataRowImpl> getLbwpsByLb(String orgCode, String moCode, String reworkTpCode, String lbCode) {
        List<String> lbCodes = Arrays.asList(lbCode);
        return this.getLbwpsByLbs(orgCode, moCode, reworkTpCode, lbCodes);
    }

    /**
     * Lists the retest-flagged template wps this lb passed through, read from its lbwp history
     * (newest first) with retest_stat 0 and wp_flow_stat 1. The scan stops at the first record
     * whose wp has is_tf_lb 'y', and each retest wp is listed once. Without retest wps in the
     * template, nothing is queried.
     */
    private List<DataRowImpl> getPrevRetestWps(String orgCode, String moCode, String lbCode, List<DataRowImpl> moTpwpList) {
        List<DataRowImpl> prevRetestWps = new ArrayList<>();
        List<DataRow> findRetestWps = moTpwpList.stream()
                .filter(b -> b.existsAndNotEmpty("is_retest") && b.getString("is_retest").equals("y"))
                .collect(Collectors.toList());
        if (findRetestWps != null && findRetestWps.size() > 0) {
            DataRow lbTpParams = DataRowImpl.create();
            lbTpParams.setString("org_code", orgCode);
            lbTpParams.setString("mo_code", moCode);
            lbTpParams.setString("lb_code", lbCode);
            DataRow mesLbTpDataRow = this.masterDaoHelper.selectOne("select tp_code from mes_lb_tp\n where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and is_valid = 'y'", lbTpParams);
            // A lb without a valid mes_lb_tp row searches with a null rework template.
            String reworkTpCode = null == mesLbTpDataRow ? null : mesLbTpDataRow.getString("tp_code");
            List<DataRowImpl> lbwpForms = this.getLbwpsByLb(orgCode, moCode, reworkTpCode, lbCode);
            if (lbwpForms != null && lbwpForms.size() > 0) {
                lbwpForms = lbwpForms.stream()
                        .filter(l -> l.getInt("retest_stat") == 0 && l.getInt("wp_flow_stat") == 1)
                        .collect(Collectors.toList());
                // History is newest first, so a wp with is_tf_lb 'y' cuts off every older record.
                for (DataRow lbwpForm : lbwpForms) {
                    List<DataRowImpl> findLbWps = moTpwpList.stream()
                            .filter(b -> b.getString("mo_tpwp_id").equals(lbwpForm.getString("mo_tpwp_id")))
                            .collect(Collectors.toList());
                    if (findLbWps != null && findLbWps.size() > 0) {
                        DataRowImpl lbwpInfo = findLbWps.get(0);
                        if ("y".equals(lbwpInfo.getString("is_tf_lb"))) {
                            return prevRetestWps;
                        }

                        List<DataRow> isRetestWps = findRetestWps.stream()
                                .filter(b -> b.getString("mo_tpwp_id").equals(lbwpInfo.getString("mo_tpwp_id")))
                                .collect(Collectors.toList());
                        if (isRetestWps != null && isRetestWps.size() > 0) {
                            List<DataRow> hasExists = prevRetestWps.stream()
                                    .filter(b -> b.getString("mo_tpwp_id").equals(lbwpInfo.getString("mo_tpwp_id")))
                                    .collect(Collectors.toList());
                            if (hasExists != null && hasExists.size() >= 1) {
                                continue;
                            }
                            prevRetestWps.add(lbwpInfo);
                        }
                    }
                }
                return prevRetestWps;
            }
        }

        return prevRetestWps;
    }

    /**
     * Adds the unstarted members of every parallel group that appears among the next wps, without
     * duplicates. A lb with a current wp gets them only when it passed (wp_rs 1); a lb with no
     * current wp always does.
     */
    private List<DataRowImpl> fillNextParWpGrpWps(DataRow lbInfo, List<DataRowImpl> nextWpList, List<DataRowImpl> wpList, List<DataRowImpl> mesMoLbwpUnoDtos) {
        if (nextWpList != null && nextWpList.size() >= 1) {
            if (lbInfo.existsAndNotEmpty("mo_tpwp_id") && lbInfo.getInt("wp_rs") != 1) {
                return nextWpList;
            }
            List<DataRowImpl> parWpGrps = new ArrayList<>();
            for (DataRow nextWp : nextWpList) {
                if (nextWp.existsAndNotEmpty("par_wp_grp")) {
                    List<DataRowImpl> findByParWpGrp = this.getParWpGrpWps(nextWp.getString("par_wp_grp"), wpList, mesMoLbwpUnoDtos);
                    if (findByParWpGrp != null && findByParWpGrp.size() > 0) {
                        for (DataRowImpl grpWp : findByParWpGrp) {
                            List<DataRow> findByBsMoTpwpId = parWpGrps.stream()
                                    .filter(b -> b.getString("mo_tpwp_id").equals(grpWp.getString("mo_tpwp_id")))
                                    .collect(Collectors.toList());
                            if (findByBsMoTpwpId != null && findByBsMoTpwpId.size() >= 1) {
                                continue;
                            }
                            parWpGrps.add(grpWp);
                        }
                    }
                }
            }

            // Group members already among the candidates are not added twice.
            for (DataRowImpl grpWp : parWpGrps) {
                List<DataRow> findByBsMoTpwpId = nextWpList.stream()
                        .filter(b -> b.getString("mo_tpwp_id").equals(grpWp.getString("mo_tpwp_id")))
                        .collect(Collectors.toList());
                if (findByBsMoTpwpId != null && findByBsMoTpwpId.size() >= 1) {
                    continue;
                }
                nextWpList.add(grpWp);
            }

            return nextWpList;
        }
        return nextWpList;
    }

    private void fillNextRandomWpGrpWps(List<DataRow> nextWpList, List<DataRowImpl> wpList) {
        if (nextWpList != null && nextWpList.size() >= 1) {
            List<DataRow> randomWpList = nextWpList.stream()
                    .filter(b -> b.existsAndNotEmpty("par_wp_grp") && b.getInt("par_wp_grp_type") == 2)
                    .collect(Collectors.toList());
            List<DataRow> randomWpGrpList = new ArrayList<>();
            for (DataRow nextWp : randomWpList) {
                randomWpGrpList.addAll(wpList.stream()
                        .filter(b -> nextWp.getString("par_wp_grp").equals(b.getString("par_wp_grp"))
                        && !nextWp.getString("mo_tpwp_id").equals(b.getString("mo_tpwp_id")))
                        .collect(Collectors.toList()));
            }

            nextWpList.addAll(randomWpGrpList);
        }
    }

    /**
     * Returns the template wps of group parWpGrp, minus every wp that already has an unfinished
     * record in mesMoLbwpUnoDtos; a blank group name gives an empty list. Example: members T1, T2
     * and T3 with an unfinished record on T2 give [T1, T3].
     */
    private List<DataRowImpl> getParWpGrpWps(String parWpGrp, List<DataRowImpl> wpList, List<DataRowImpl> mesMoLbwpUnoDtos) {
        List<DataRowImpl> parWpGrps = new ArrayList<>();
        if (StringUtils.isNotBlank(parWpGrp)) {
            parWpGrps = wpList.stream()
                    .filter(b -> b.existsAndNotEmpty("par_wp_grp") && b.getString("par_wp_grp").equals(parWpGrp))
                    .collect(Collectors.toList());
            if (parWpGrps.size() > 0 && mesMoLbwpUnoDtos.size() > 0) {
                Iterator<DataRowImpl> iterator = parWpGrps.iterator();
                while (iterator.hasNext()) {
                    DataRowImpl grpWp = iterator.next();
                    List<DataRow> findByBsMoTpwpId = mesMoLbwpUnoDtos.stream()
                            .filter(b -> b.getString("mo_tpwp_id").equals(grpWp.getString("mo_tpwp_id")))
                            .collect(Collectors.toList());
                    if (findByBsMoTpwpId != null && findByBsMoTpwpId.size() > 0) {
                        iterator.remove();
                    }
                }
            }
        }

        return parWpGrps;
    }

    /**
     * Checks that the scanned lbs can have their last report revoked. lb_info's current wp must
     * exist in the template (0819) and is stored as lbwp_info. Every lb and group member must not
     * hold a failed result (wp_rs 0) and must have a positive quantity, and group members must
     * share the main lb's effective wp and wp_rs (0818).
     */
    private void checkRevokeMoWp(DataRow mesWpContext) {
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        if (curLbDataTable.isEmpty()) {
            return;
        }
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        DataRow lbwpInfo = null;
        List<DataRow> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
        List<DataRow> findByMoTpwpId = moTpwpList.stream()
                .filter(w -> w.getString("mo_tpwp_id").equals(lbInfo.getString("lb_tpwp_id")))
                .collect(Collectors.toList());
        if (findByMoTpwpId.size() > 0) {
            lbwpInfo = findByMoTpwpId.get(0);
        }

        if (lbwpInfo == null) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0819", new Object[]{lbInfo.getString("lb_code")}));
        }
        mesWpContext.setObject("lbwp_info", lbwpInfo);
        for (DataRow curLb : curLbDataTable.getRows()) {
            if (curLb.getInt("wp_rs") == 0) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0483", new Object[]{curLb.getString("lb_code")}));
            }

            if (NumberUtils.lessEqual(curLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0845", new Object[]{curLb.getString("lb_code")}));
            }

            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                int mainLbWpRs = curLb.getInt("wp_rs");
                // The effective wp is next_lb_tpwp_id when set, otherwise mo_tpwp_id; e.g. a main
                // lb at T1 with no next wp and a member whose next_lb_tpwp_id is T2 differ and
                // raise 0818.
                String mainMoTpwpId = curLb.existsAndIsEmpty("next_lb_tpwp_id") ? curLb.getString("mo_tpwp_id") : curLb.getString("next_lb_tpwp_id");
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                Iterator<DataRow> iterator = lbsGrpList.iterator();
                while (iterator.hasNext()) {
                    DataRow lbGrp = iterator.next();
                    if (lbGrp.getInt("wp_rs") == 0) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0483", new Object[]{lbGrp.getString("lb_code")}));
                    }

                    // Group members with no quantity get message 0817; main lbs get 0845.
                    if (NumberUtils.lessEqual(lbGrp.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0817", new Object[]{lbGrp.getString("lb_code")}));
                    }

                    String grpMoTpwpId = lbGrp.existsAndIsEmpty("next_lb_tpwp_id") ? lbGrp.getString("mo_tpwp_id") : lbGrp.getString("next_lb_tpwp_id");
                    int grpLbWpRs = lbGrp.getInt("wp_rs");
                    if (!mainMoTpwpId.equals(grpMoTpwpId) || mainLbWpRs != grpLbWpRs) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0818", new Object[]{lbGrp.getString("lb_grp")}));
                    }
                }
            }
        }
    }

    /**
     * Selects and validates the wp being reported. It computes the candidate next wps of every
     * scanned lb, keeps those common to all, and picks the requested wp_code or the only
     * candidate. It then fills missing time limits, sets the retest, ng-deal and last-random
     * flags, and runs per-lb and per-member checks. Finally it resolves the work unit, device and
     * related wps, writing wp_info, wp_code, is_retest_wp, scrap_lb_across, relation_wps and
     * related keys into the context.
     */
    private void checkMoWp(DataRow mesWpContext) {
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
        List<DataRowImpl> moTpstruList = mesWpContext.getObject("mo_tpstrus", List.class);
        DataRow lbInfo = mesWpContext.getObject("lb_info", DataRow.class);
        // Without lb_info nothing is checked here.
        if (null == lbInfo) {
            return;
        }
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        DataRow lbwpInfo = null;
        DataRow wpInfo = null;
        // Unfinished records are read once, for lb_info's lb, and reused for every scanned lb.
        List<DataRowImpl> mesMoLbwpUnos = this.getMesMoLbwpUnos(mesWpContext.getString("org_code"), mesWpContext.getString("mo_code"), lbInfo.getString("lb_code"));
        List<DataRowImpl> nextWpList = new ArrayList<>();

        for (DataRow lbForm : curLbDataTable.getRows()) {
            // Rows marked is_check 'y' take no part in choosing the wp.
            if (lbForm.existsAndNotEmpty("is_check") && "y".equals(lbForm.getString("is_check"))) {
                continue;
            }
            List<DataRowImpl> lbNextWpList = new ArrayList<>();
            // lbwpInfo is declared outside the loop, so a lb with an empty or unmatched mo_tpwp_id
            // keeps the previous lb's current wp.
            if (lbForm.existsAndNotEmpty("mo_tpwp_id")) {
                List<DataRow> findByMoTpwpId = moTpwpList.stream()
                        .filter(w -> w.getString("mo_tpwp_id").equals(lbForm.getString("mo_tpwp_id")))
                        .collect(Collectors.toList());
                if (findByMoTpwpId != null && findByMoTpwpId.size() > 0) {
                    lbwpInfo = findByMoTpwpId.get(0);
                }
            }

            // The context keeps the first lbwp_info set; each lb row gets its own.
            if (mesWpContext.notExistsOrIsEmpty("lbwp_info")) {
                mesWpContext.setObject("lbwp_info", lbwpInfo);
            }

            lbForm.setObject("lbwp_info", lbwpInfo);
            lbNextWpList = this.getLbWps(mesWpContext, lbForm, mesMoLbwpUnos);
            lbNextWpList = this.fillNextParWpGrpWps(lbForm, lbNextWpList, moTpwpList, mesMoLbwpUnos);
            if (lbNextWpList == null || lbNextWpList.size() < 1) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0820", new Object[]{lbForm.getString("lb_code")}));
            }

            // A requested wp_code must be a candidate of every lb; 0822 lists that lb's candidates
            // as code：name.
            if (mesWpContext.existsAndNotEmpty("wp_code") && wpInfo == null) {
                List<DataRow> findByWpCode = lbNextWpList.stream()
                        .filter(b -> b.getString("wp_code").equals(mesWpContext.getString("wp_code")))
                        .collect(Collectors.toList());
                if (findByWpCode == null || findByWpCode.size() < 1) {
                    List<String> nextWpNameList = lbNextWpList.stream()
                            .map(bsMoTpwp -> bsMoTpwp.getString("wp_code") + "\uff1a" + bsMoTpwp.getString("wp_name"))
                            .collect(Collectors.toList());
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0822", new Object[]{lbForm.getString("lb_code"), nextWpNameList}));
                }

                wpInfo = findByWpCode.get(0);
            }

            if (mesWpContext.existsAndNotEmpty("wp_code") && lbNextWpList.size() > 0) {
                List<String> nextWpCodeList = lbNextWpList.stream()
                        .map(obj -> obj.getString("wp_code") + "\uff1a" + obj.getString("wp_name"))
                        .collect(Collectors.toList());
                List<DataRow> findByWpCode = lbNextWpList.stream()
                        .filter(b -> b.getString("wp_code").equals(mesWpContext.getString("wp_code")))
                        .collect(Collectors.toList());
                if (findByWpCode == null || findByWpCode.size() < 1) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0822", new Object[]{lbForm.getString("lb_code"), nextWpCodeList}));
                }
            }

            // Example: lb 1 may go to T3 or T4 and lb 2 to T4 or T5, so only T4 remains; an empty
            // intersection raises 0822 with []. The result is rebuilt from mo_tpwps, so it keeps
            // template order.
            if (nextWpList.size() < 1) {
                nextWpList = lbNextWpList;
            } else {
                // only the next wps shared by all lbs remain
                List<String> beforeMoTpwpIdList = nextWpList.stream().map(nextWp -> nextWp.getString("mo_tpwp_id"))
                        .collect(Collectors.toList());
                List<String> afterMoTpwpIdList = lbNextWpList.stream().map(nextWp -> nextWp.getString("mo_tpwp_id"))
                        .collect(Collectors.toList());
                beforeMoTpwpIdList.retainAll(afterMoTpwpIdList);
                if (beforeMoTpwpIdList.size() <= 0) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0822", new Object[]{lbInfo.getString("lb_code"), "[]"}));
                }

                nextWpList = moTpwpList.stream()
                        .filter(bsMoTpwp -> beforeMoTpwpIdList.contains(bsMoTpwp.getString("mo_tpwp_id")))
                        .collect(Collectors.toList());
            }
        }

        List<String> nextWpCodeList = nextWpList.stream()
                .map(obj -> obj.getString("wp_code") + ":" + obj.getString("wp_name")).collect(Collectors.toList());
        // Without a wp_code, more than one common candidate is refused with a request for wp_code,
        // and exactly one is taken as the wp.
        if (mesWpContext.existsAndNotEmpty("wp_code")) {
            List<DataRow> findByWpCode = nextWpList.stream()
                    .filter(b -> b.getString("wp_code").equals(mesWpContext.getString("wp_code")))
                    .collect(Collectors.toList());
            if (findByWpCode == null || findByWpCode.size() < 1) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0822", new Object[]{lbInfo.getString("lb_code"), nextWpCodeList}));
            }

            wpInfo = findByWpCode.get(0);
        } else {
            if (nextWpList.size() > 1) {
                throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.is.null", new Object[]{this.messageHelper.getColumn("wp_code")}));
            }

            wpInfo = nextWpList.get(0);
        }

        if (wpInfo == null) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0820", new Object[]{lbInfo.getString("lb_code")}));
        }
        String sqlBsWpparm = "select b.lbwp_max_dpart, b.lbwp_min_dpart from bs_wpparm b\n where b.tp_code is null and b.org_code =:org_code and b.prod_code =:prod_code and b.wp_code =:wp_code";
        // Time window for a wp with lbwp_dpart_type 1 that lacks its own min or max. Phase
        // parameters mesp0086 and mesp0087 give defaults, the product-level bs_wpparm row with no
        // tp_code overrides them, and having no limit at all raises 0824.
        if (wpInfo.getInt("lbwp_dpart_type") == 1 && (wpInfo.existsAndIsEmpty("lbwp_min_dpart") || wpInfo.existsAndIsEmpty("lbwp_max_dpart"))) {
            BigDecimal lbwpMinDpart = this.bsPhasePrmService.getNumeric(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0086", false);
            BigDecimal lbwpMaxDpart = this.bsPhasePrmService.getNumeric(moInfo.getString("org_code"), moInfo.getString("phase_code"), "mesp0087", false);
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesWpContext.getString("org_code"));
            dataRow.setString("prod_code", moInfo.getString("prod_code"));
            dataRow.setString("wp_code", wpInfo.getString("wp_code"));
            DataRow bsWpparmDataRow = this.masterDaoHelper.selectOne(sqlBsWpparm, dataRow);
            if (null != bsWpparmDataRow) {
                BigDecimal bsWpparmMinDpart = bsWpparmDataRow.getNumeric("lbwp_min_dpart");
                BigDecimal bsWpparmMaxDpart = bsWpparmDataRow.getNumeric("lbwp_max_dpart");
                // When the product row gives a min but no max, a non-zero phase max is dropped,
                // leaving a min-only window; e.g. phase 2..8 and product min 4 give min 4 with no
                // max. A zero phase max stays 0, which the later check ignores.
                if (bsWpparmMinDpart != null) {
                    lbwpMinDpart = bsWpparmMinDpart;
                    if (null == bsWpparmMaxDpart && null != lbwpMaxDpart && NumberUtils.notEqual(lbwpMaxDpart, BigDecimal.ZERO)) {
                        lbwpMaxDpart = null;
                    }
                }

                if (bsWpparmMaxDpart != null) {
                    lbwpMaxDpart = bsWpparmMaxDpart;
                }
            }

            if (lbwpMaxDpart == null && lbwpMinDpart == null) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0824", new Object[]{wpInfo.getString("wp_code")}));
            }

            wpInfo.setNumeric("lbwp_min_dpart", lbwpMinDpart);
            wpInfo.setNumeric("lbwp_max_dpart", lbwpMaxDpart);
        }

        String moTpwpId = wpInfo.getString("mo_tpwp_id");
        // nextwp_is_ngdeal_wp is recomputed here: 'y' only when the chosen wp is itself an ng-deal
        // wp and is the predecessor on some edge.
        List<DataRow> bsMoTpstruForms = moTpstruList.stream()
                .filter(b -> b.existsAndNotEmpty("prev_bs_mo_tpwp")
                && b.getObject("prev_bs_mo_tpwp", DataRow.class).getString("mo_tpwp_id").equals(moTpwpId)
                && "y".equals(b.getObject("prev_bs_mo_tpwp", DataRow.class).getString("is_ngdeal_wp")))
                .collect(Collectors.toList());
        wpInfo.setString("nextwp_is_ngdeal_wp", "n");
        if (bsMoTpstruForms.size() > 0) {
            wpInfo.setString("nextwp_is_ngdeal_wp", "y");
        }

        mesWpContext.setString("is_retest_wp", "n");
        // The chosen wp counts as a retest wp when it is among the retest_wps left by the last
        // getLbWps call.
        if (mesWpContext.existsAndNotEmpty("retest_wps")) {
            List<DataRow> retestWpList = mesWpContext.getObject("retest_wps", List.class);
            List<DataRow> findByBsMoTpwpId = retestWpList.stream()
                    .filter(b -> b.getString("mo_tpwp_id").equals(moTpwpId)).collect(Collectors.toList());
            if (findByBsMoTpwpId.size() > 0) {
                mesWpContext.setString("is_retest_wp", "y");
            }
        }

        // wp_type 1 may not report a wp that has a wrule_code (0825).
        if (mesWpContext.existsAndNotEmpty("wp_type") && mesWpContext.getInt("wp_type") == 1 && wpInfo.existsAndNotEmpty("wrule_code")) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0825", new Object[]{wpInfo.getString("wp_code")}));
        }
        mesWpContext.setObject("wp_info", wpInfo);
        mesWpContext.setString("wp_code", wpInfo.getString("wp_code"));
        // For an ng-deal wp, pre_tp_seq is the tp_seq the lb failed at. It is the current wp's
        // tp_seq when that wp is not ng-deal; otherwise it is the wp of the latest failed lbwp
        // record (wp_rs 0, ng_judge_type 0) in the rework template, queried with lb_info as bind
        // parameters.
        if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
            if ("n".equals(lbwpInfo.getString("is_ngdeal_wp"))) {
                wpInfo.setLong("pre_tp_seq", lbwpInfo.getLong("tp_seq"));
                mesWpContext.setLong("pre_tp_seq", lbwpInfo.getLong("tp_seq"));
            } else {
                String sql = "select * from mes_mo_lbwp m where m.org_code =:org_code and m.mo_code =:mo_code and m.lb_code =:lb_code and m.wp_rs = 0 and m.ng_judge_type = 0 and rework_tp_code =:rework_tp_code order by created_date desc";
                DataTable dataTable = this.masterDaoHelper.select(sql, lbInfo);
                if (dataTable.isNotEmpty()) {
                    DataRow mesMoLbwpDataRow = dataTable.get(0);
                    List<DataRow> bsMoTpwpList = moTpwpList.stream()
                            .filter(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")
                            .equals(mesMoLbwpDataRow.getString("mo_tpwp_id"))).collect(Collectors.toList());
                    if (bsMoTpwpList.size() > 0) {
                        wpInfo.setLong("pre_tp_seq", bsMoTpwpList.get(0).getLong("tp_seq"));
                        mesWpContext.setLong("pre_tp_seq", bsMoTpwpList.get(0).getLong("tp_seq"));
                    }
                }
            }

            // Finds where the lb may go after the ng-deal wp. It takes the edges out of the wp
            // back to a tp_seq at or before pre_tp_seq, plus the first edge by pre_tp_seq that
            // goes forward to the tp_seq of the pass-edge collection wp whose pre_tp_clct_seq is
            // pre_tp_seq. Only a single result is published as next_wp_code and next_wp_name.
            String sql = "select a.*, b.wp_name, 0 rw from mes_lb_tpstru a left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code where a.org_code =:org_code and a.lb_tp_id =:lb_tp_id and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq <=:pre_tp_seq\nunion all \nselect * from (\nselect a.*, b.wp_name, row_number() over (order by pre_tp_seq) rw from mes_lb_tpstru a  left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code where a.org_code =:org_code and a.lb_tp_id =:lb_tp_id and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq >:pre_tp_seq  and a.tp_seq = (select bmt1.tp_seq from mes_lb_tpstru bmt1 left join mes_lb_tpwp bmt2 on bmt1.org_code = bmt2.org_code and bmt1.lb_tp_id = bmt2.lb_tp_id and bmt1.wp_code = bmt2.wp_code where bmt1.org_code =:org_code and bmt1.lb_tp_id =:lb_tp_id and bmt1.pre_tp_clct_seq=:pre_tp_seq and bmt1.is_pre_pass = 'y' and bmt2.is_clct_wp = 'y') \n) x where rw = 1";
            DataTable dataTable = this.masterDaoHelper.select(sql, wpInfo);
            if (dataTable.size() == 1) {
                mesWpContext.setString("next_wp_code", dataTable.get(0).getString("wp_code"));
                mesWpContext.setString("next_wp_name", dataTable.get(0).getString("wp_name"));
            }

            DataRow nextWp = null;
            // A next_tpwp_code given by the caller must name a template wp (0859) and be one of
            // the rows found above, else common.undefined is raised.
            if (mesWpContext.existsAndNotEmpty("next_tpwp_code")) {
                for (DataRow wp : moTpwpList) {
                    if (wp.getString("wp_code").equals(mesWpContext.getString("next_tpwp_code"))) {
                        nextWp = wp;
                        break;
                    }
                }

                if (nextWp == null) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0859", new Object[]{mesWpContext.getString("next_tpwp_code")}));
                }

                mesWpContext.setObject("next_wp_info", nextWp);
                if (dataTable.isEmpty()) {
                    throw new BusinessException(this.messageHelper.getAsFormat("common.undefined", new Object[]{this.messageHelper.getColumn("mes_next_tpwp_code"), mesWpContext.getString("wp_code")}));
                }

                DataRow finalNextWp = nextWp;
                List<DataRow> temp = dataTable.stream()
                        .filter(pointWp -> pointWp.getString("wp_code").equals(finalNextWp.getString("wp_code")))
                        .collect(Collectors.toList());
                if (temp.size() == 0) {
                    throw new BusinessException(this.messageHelper.getAsFormat("common.undefined", new Object[]{this.messageHelper.getColumn("mes_next_tpwp_code"), mesWpContext.getString("wp_code")}));
                }
            }
        }

        // Only collection wps can be reported (0826).
        if ("n".equals(wpInfo.getString("is_clct_wp"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0826", new Object[]{wpInfo.getString("wp_code")}));
        }
        boolean isLastRndWp = false;
        // A non-retest random wp (is_rnd_wp_type 2) in the chain of random collection wps after
        // the first last wp counts as a trailing random wp, which lifts the is_wp_cmp block below.
        if (wpInfo.getInt("is_rnd_wp_type") == 2 && "n".equals(mesWpContext.getString("is_retest_wp"))) {
            List<DataRow> lastWps = moTpwpList.stream()
                    .filter(w -> w.existsAndNotEmpty("is_last_wp") && "y".equals(w.getString("is_last_wp")))
                    .collect(Collectors.toList());
            if (lastWps != null && lastWps.size() > 0) {
                List<DataRowImpl> nextRndWps = this.getNextRndWps(0, mesWpContext.getString("mo_code"), lastWps.get(0).getString("wp_code"), "y", moTpstruList);
                if (nextRndWps != null && nextRndWps.size() > 0) {
                    List<DataRow> findById = nextRndWps.stream().filter(n -> n.getString("mo_tpwp_id").equals(moTpwpId))
                            .collect(Collectors.toList());
                    isLastRndWp = findById != null && findById.size() > 0;
                }
            }
        }

        // Group members scrapped at a normal wp and marked is_lb_across are gathered here and
        // stored as scrap_lb_across.
        List<DataRow> scrapLbAcross = new ArrayList<>();
        List<String> lbCodeList = curLbDataTable.stream().map(obj -> obj.getString("lb_code"))
                .collect(Collectors.toList());
        DataRow in = DataRowImpl.create();
        in.setObject("lb_code", lbCodeList);
        in.setString("cl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        // is_lbcl records, per lb, whether a mes_mo_lbcl_dt row exists for it at the chosen wp.
        String clDtSql = "select mmld.* from mes_mo_lbcl_dt mmld\n where mmld.lb_code in (:lb_code) and mmld.cl_mo_tpwp_id =:cl_mo_tpwp_id";
        DataTable clDtDataTable = this.masterDaoHelper.select(clDtSql, in);
        for (DataRow curLb : curLbDataTable.getRows()) {
            if (curLb.existsAndNotEmpty("is_check") && "y".equals(curLb.getString("is_check"))) {
                continue;
            }
            List<DataRow> temp = clDtDataTable.stream()
                    .filter(m -> m.getString("lb_code").equals(curLb.getString("lb_code"))).collect(Collectors.toList());
            curLb.setString("is_lbcl", temp.size() > 0 ? "y" : "n");
            // Per-lb checks in order: zero quantity with judge type 3 (1059), a failed lb at a
            // normal wp (0829), then a non-positive quantity (0817).
            if (NumberUtils.equal(curLb.getNumeric("lb_qty"), BigDecimal.ZERO) && curLb.getInt("ng_judge_type") == 3) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1059", new Object[]{curLb.getString("lb_code")}));
            }

            if (curLb.getInt("wp_rs") == 0 && "n".equals(wpInfo.getString("is_ngdeal_wp"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0829", new Object[]{curLb.getString("lb_code")}));
            }

            if (NumberUtils.lessEqual(curLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0817", new Object[]{curLb.getString("lb_code")}));
            }

            // Outside group mode the group data is cleared, so later steps treat each lb alone.
            if ("n".equals(mesWpContext.getString("is_lbwp_by_grp"))) {
                curLb.setNull("grp_other_lbs");
                curLb.setNumeric("lb_grp_capacity", BigDecimal.ZERO);
            }

            // A lb to be judged failed (final_rs 0) at a normal wp, with no scanned judge type,
            // needs a fail-edge successor (0862).
            if (curLb.getInt("final_rs") == 0 && wpInfo.getString("is_ngdeal_wp").equals("n") && curLb.notExistsOrIsEmpty("lbwp_ng_judge_type")) {
                List<DataRowImpl> bsMoTpwpDataRows = this.getNextLbwps(0, wpInfo.getString("wp_code"), "n", mesWpContext);
                if (bsMoTpwpDataRows == null || bsMoTpwpDataRows.size() < 1) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0862", new Object[]{curLb.getString("lb_code")}));
                }
            }

            // For a wp timed from the lb's start (lbwp_dpart_type 1), unless the context's
            // is_start_lbwp is present and not 'n', the lb must carry lbwp_pbdate and have wp_rs
            // 99 (1063).
            if (wpInfo.getInt("lbwp_dpart_type") == 1 && (mesWpContext.notExists("is_start_lbwp") || "n".equals(mesWpContext.getString("is_start_lbwp")))) {
                this.checkHelper.checkDataRow(curLb, new String[]{"lbwp_pbdate"}, 3L);
                if (curLb.getInt("wp_rs") != 99) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1063", new Object[]{curLb.getString("lb_code")}));
                }

                BigDecimal lbwpMinDpart = wpInfo.getNumeric("lbwp_min_dpart");
                BigDecimal lbwpMaxDpart = wpInfo.getNumeric("lbwp_max_dpart");
                // Hours since lbwp_pbdate. Example: min 4, max 8 and a gap of 10 fail the max
                // test; the range text is 4~8 after HALF_UP scaling and stripping trailing zeros.
                BigDecimal timeGap = BigDecimal.valueOf(DateTimeUtils.between(curLb.getDate("lbwp_pbdate"), this.masterDaoHelper.getServerDateTime()).toHours());
                boolean flag = true;
                String timeRange = "";
                if (lbwpMinDpart != null && NumberUtils.greater(lbwpMinDpart, BigDecimal.ZERO)) {
                    flag = NumberUtils.greaterEqual(timeGap, lbwpMinDpart);
                    timeRange = ">=" + lbwpMinDpart.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                }

                if (lbwpMaxDpart != null && NumberUtils.greater(lbwpMaxDpart, BigDecimal.ZERO)) {
                    if (StringUtils.isEmpty(timeRange)) {
                        timeRange = "<=" + lbwpMaxDpart.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                    } else {
                        timeRange = lbwpMinDpart.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString() + "~" + lbwpMaxDpart.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
                    }

                    if (flag) {
                        flag = NumberUtils.lessEqual(timeGap, lbwpMaxDpart);
                    }
                }

                // Only a passing judgement (final_rs 1) is refused for a gap outside the window.
                // The outcome is also stored as flag on wpInfo, which all lbs share, so the last
                // lb's value remains.
                if (!flag && curLb.getInt("final_rs") == 1) {
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0870", new Object[]{String.valueOf(timeGap.setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.HALF_UP)), timeRange}));
                }

                wpInfo.setObject("flag", flag);
            }

            // Group members: a member judged type 3 at a normal wp is removed. At an ng-deal wp,
            // members on a different effective wp or with a different wp_rs are removed; at a
            // normal wp these differences raise 0818 or 1101. Removals change the grp_other_lbs
            // list held by the lb.
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                int mainLbWpRs = curLb.getInt("wp_rs");
                String mainMoTpwpId = curLb.existsAndIsEmpty("next_lb_tpwp_id") ? curLb.getString("mo_tpwp_id") : curLb.getString("next_lb_tpwp_id");
                List<DataRow> lbsGrpList = curLb.getObject("grp_other_lbs", List.class);
                Iterator<DataRow> iterator = lbsGrpList.iterator();
                while (iterator.hasNext()) {
                    DataRow lbGrp = iterator.next();
                    if (lbGrp.getInt("ng_judge_type") == 3 && "n".contentEquals(wpInfo.getString("is_ngdeal_wp"))) {
                        if (lbGrp.existsAndNotEmpty("is_lb_across") && "y".equals(lbGrp.getString("is_lb_across"))) {
                            scrapLbAcross.add(lbGrp);
                        }

                        iterator.remove();
                        continue;
                    }

                    if (NumberUtils.lessEqual(lbGrp.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0817", new Object[]{lbGrp.getString("lb_code")}));
                    }

                    String grpMoTpwpId = lbGrp.existsAndIsEmpty("next_lb_tpwp_id") ? lbGrp.getString("mo_tpwp_id") : lbGrp.getString("next_lb_tpwp_id");
                    if (!mainMoTpwpId.equals(grpMoTpwpId)) {
                        if (!"y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0818", new Object[]{lbGrp.getString("lb_grp")}));
                        }

                        iterator.remove();
                        continue;
                    }

                    int grpLbWpRs = lbGrp.getInt("wp_rs");
                    if (mainLbWpRs != grpLbWpRs) {
                        if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                            iterator.remove();
                            continue;
                        }
                        throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.1101", new Object[]{lbGrp.getString("lb_grp")}));
                    }
                }
            }

            // A lb marked is_wp_cmp 'y' is refused with 0860, unless the wp is a retest wp or a
            // trailing random wp, or the lb carries is_unbind_lbwp 'y'.
            boolean isUnBindLbwp = curLb.existsAndNotEmpty("is_unbind_lbwp") && curLb.getString("is_unbind_lbwp").contentEquals("y");
            if ("n".equals(mesWpContext.getString("is_retest_wp")) && "y".equals(curLb.getString("is_wp_cmp")) && !isLastRndWp && !isUnBindLbwp) {
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0860", new Object[]{curLb.getString("lb_code")}));
            }
        }

        mesWpContext.setObject("scrap_lb_across", scrapLbAcross);
        // The caller's wu_code only tells getWuByWp not to insist. When several units match and
        // one was given, null comes back and the caller's wu_code stays in the context.
        String wuCode = mesWpContext.existsAndNotEmpty("wu_code") ? mesWpContext.getString("wu_code") : null;
        DataRow wuInfo = this.getWuByWp(moInfo, wpInfo, wuCode);
        if (null != wuInfo) {
            mesWpContext.setObject("wu_info", wuInfo);
            mesWpContext.setString("wu_code", wuInfo.getString("wu_code"));
        }

        // The device is looked up only through the resolved work unit.
        DataRow devInfo = this.getDevByWp(moInfo, wpInfo, wuInfo);
        if (null != devInfo) {
            mesWpContext.setObject("dev_info", devInfo);
            mesWpContext.setString("dev_code", devInfo.getString("dev_code"));
        }

        List<DataRow> relationWpList = new ArrayList<>();
        // For an ng-deal wp, the only related wp is the wp itself.
        if ("n".equals(wpInfo.getString("is_ngdeal_wp"))) {
            relationWpList = this.getRelationWps(mesWpContext);
        } else {
            relationWpList.add(wpInfo);
        }

        mesWpContext.setObject("relation_wps", relationWpList);
    }

    /**
     * Finds the single work unit for the wp. With cal_res_type 1 it uses the units linked to the
     * wp in bs_wp_wu on the mo's pl_code; with 2, the units scheduled in bs_mo_sched_wp for this
     * mo and wp. Exactly one match is returned. With several matches and no wuCode, checkParams
     * requires wu_code on moInfo. Other cal_res_type values, no match, or a given wuCode return
     * null.
     */
    public DataRow getWuByWp(DataRow moInfo, DataRow wpInfo, String wuCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("pl_code", moInfo.getString("pl_code"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        if (moInfo.getInt("cal_res_type") == 1) {
            String sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code, b.is_valid, b.remark from bs_wu b\n where b.org_code =:org_code and b.wu_code in (select wu_code from bs_wp_wu where org_code =:org_code and wp_code =:wp_code) and b.pl_code =:pl_code";
            DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty() && dataTable.size() == 1) {
                return dataTable.get(0);
            }

            if (dataTable.size() > 1 && StringUtils.isEmpty(wuCode)) {
                this.checkHelper.checkParams(moInfo, new String[]{"wu_code"}, 3L);
            }
        } else if (moInfo.getInt("cal_res_type") == 2) {
            String sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code, b.is_valid, b.remark from bs_wu b\n where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id)";
            DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty() && dataTable.size() == 1) {
                return (DataRow) dataTable.getRows().get(0);
            }

            if (dataTable.getRows().size() > 1 && StringUtils.isEmpty(wuCode)) {
                this.checkHelper.checkParams(moInfo, new String[]{"wu_code"}, 3L);
            }
        }

        return null;
    }

    /**
     * Returns the single bs_dev row of the work unit, binding org_code and wu_code from wuInfo; no
     * unit, no device or several devices give null.
     */
    public DataRow getDevByWp(DataRow moInfo, DataRow wpInfo, DataRow wuInfo) {
        if (null != wuInfo) {
            String sql = "select * from bs_dev where org_code =:org_code and wu_code =:wu_code";
            DataTable dataTable = this.masterDaoHelper.select(sql, wuInfo);
            if (dataTable.isNotEmpty() && dataTable.size() == 1) {
                return dataTable.get(0);
            }
        }

        return null;
    }

    /**
     * Shortens the list to len entries and appends ... to the last one kept; e.g. [a, b, c] with
     * len 2 gives [a, b...]. The result is a subList view, so the set also changes the caller's
     * list, and len must be at least 1 when cutting.
     */
    public List<String> cutList(List<String> list, int len) {
        if (list.size() > len) {
            list = list.subList(0, len);
            list.set(len - 1, list.get(len - 1) + "...");
        }

        return list;
    }

    /**
     * Returns the wps a lb may move to from wpCode along edges matching isPass: the nearest
     * collection wps and, for random wps that may be skipped, the non-ng-deal wps after them. Past
     * the depth limit it returns null instead of throwing.
     */
    public List<DataRowImpl> getNextLbwps(int i, String wpCode, String isPass, DataRow mesWpContext) {
        i++;
        List<DataRowImpl> tpstruList = mesWpContext.getObject("mo_tpstrus", List.class);
        if (i > 2 && i > tpstruList.size() * tpstruList.size()) {
            return null;
        }
        List<DataRowImpl> nextWpList = new ArrayList<>();
        List<DataRowImpl> bsMoTpwpForms = this.getNextClctWp(0, mesWpContext.getString("mo_code"), wpCode, isPass, tpstruList);
        // When the context's wp_code is among the direct candidates, they are returned without
        // random-skip expansion.
        if (mesWpContext.existsAndNotEmpty("wp_code") && bsMoTpwpForms != null && bsMoTpwpForms.size() > 0) {
            List<DataRow> findByWpCode = bsMoTpwpForms.stream()
                    .filter(b -> b.getString("wp_code").equals(mesWpContext.getString("wp_code")))
                    .collect(Collectors.toList());
            if (findByWpCode != null && findByWpCode.size() > 0) {
                return bsMoTpwpForms;
            }
        }

        // Every direct candidate is kept; only random, non-ng-deal ones can add their successors.
        for (DataRowImpl bsMoTpwpDataRow : bsMoTpwpForms) {
            nextWpList.add(bsMoTpwpDataRow);
            if ("y".equals(bsMoTpwpDataRow.getString("is_ngdeal_wp")) || bsMoTpwpDataRow.getInt("is_rnd_wp_type") != 2) {
                continue;
            }
            // a random wp may be skipped, so its successors are offered too
            if (bsMoTpwpDataRow.getInt("rnd_wp_type") != 0) {
                if (bsMoTpwpDataRow.getInt("rnd_wp_type") == 1) {
                    boolean hasJump = this.jumpEnable(bsMoTpwpDataRow, mesWpContext);
                    if (!hasJump) {
                        continue;
                    }
                } else if (bsMoTpwpDataRow.getInt("rnd_wp_type") == 2) {
                    boolean hasJump = this.jumpEnable(bsMoTpwpDataRow, mesWpContext);
                    if (!hasJump) {
                        continue;
                    }
                }
            }
            List<DataRowImpl> rndNextWpList = this.getNextLbwps(bsMoTpwpDataRow.getString("wp_code"), "y", mesWpContext, "y");
            if (null != rndNextWpList && rndNextWpList.size() > 0) {
                nextWpList.addAll(rndNextWpList);
            }
        }

        return nextWpList;
    }

    /**
     * Follows pass edges from wpCode and, when excludeNg is 'y', removes ng-deal wps from the
     * result.
     */
    public List<DataRowImpl> getNextLbwps(String wpCode, String isPass, DataRow mesWpContext, String excludeNg) {
        List<DataRowImpl> nextWpList = this.getNextLbwps(0, wpCode, "y", mesWpContext);
        if ("y".equals(excludeNg)) {
            nextWpList = nextWpList.stream().filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp")))
                    .collect(Collectors.toList());
        }

        return nextWpList;
    }

    /**
     * Decides whether the scanned lbs may skip the random wp bsMoTpwpForm. For each random group
     * (rnd_grp), it compares the quantity still able to be sampled with the quantity that must be
     * sampled. It returns true when no scanned lb has a mes_mo_rndlb record at this wp. When a
     * group falls short it returns false, or throws 0822 if the context targets a different wp.
     */
    public boolean jumpEnable(DataRow bsMoTpwpForm, DataRow mesWpContext) {
        boolean flag = true;
        Integer isRndWpType = bsMoTpwpForm.getInt("is_rnd_wp_type");
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        Integer wpRndType = bsMoTpwpForm.getInt("rnd_wp_type");
        BigDecimal rndWpNu = bsMoTpwpForm.getNumeric("rnd_wp_nu");
        BigDecimal rndWpDe = bsMoTpwpForm.getNumeric("rnd_wp_de");
        List<DataRow> lbRnds = new ArrayList<>();
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", bsMoTpwpForm.getString("mo_tpwp_id"));
        String sql = "select m.* from mes_mo_rndlb m\n where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.lb_code =:lb_code order by m.created_date desc";
        // Only the newest record of each scanned lb at this wp counts.
        for (DataRow mesMoLbForm : curLbDataTable.getRows()) {
            dataRow.setString("lb_code", mesMoLbForm.getString("lb_code"));
            DataRow mesMoRndlbForm = this.masterDaoHelper.selectOne(sql, dataRow);
            if (null != mesMoRndlbForm) {
                lbRnds.add(mesMoRndlbForm);
            }
        }

        if (lbRnds.size() < 1) {
            return true;
        }
        // Every record needs a non-null rnd_grp, because Collectors.groupingBy rejects null keys.
        Map<String, List<DataRow>> lbRndsByGrp = lbRnds.stream()
                .collect(Collectors.groupingBy(rndLb -> rndLb.getString("rnd_grp")));
        for (Map.Entry<String, List<DataRow>> entry : lbRndsByGrp.entrySet()) {
            BigDecimal batchQty = BigDecimal.ZERO;
            BigDecimal jumpQty = BigDecimal.ZERO;
            BigDecimal curLbRndQty = BigDecimal.ZERO;
            // The same bind row is reused with rnd_grp added; lb_code and mo_tpwp_id remain set
            // but this query does not use them.
            dataRow.setString("rnd_grp", entry.getKey());
            sql = "select m.* from mes_mo_rndlb m\n where m.org_code =:org_code and m.mo_code =:mo_code and m.rnd_grp =:rnd_grp";
            DataTable dataTable = this.masterDaoHelper.select(sql, dataRow);
            // batchQty sums the group's quantities, jumpQty those marked is_skip_rnd, and
            // curLbRndQty those marked is_rnd_cmp.
            for (DataRow rndlbDataRow : dataTable.getRows()) {
                batchQty = NumberUtils.add(batchQty, rndlbDataRow.getNumeric("lb_qty"));
                if ("y".equals(rndlbDataRow.getString("is_skip_rnd"))) {
                    jumpQty = NumberUtils.add(jumpQty, rndlbDataRow.getNumeric("lb_qty"));
                }

                if ("y".equals(rndlbDataRow.getString("is_rnd_cmp"))) {
                    curLbRndQty = NumberUtils.add(curLbRndQty, rndlbDataRow.getNumeric("lb_qty"));
                }
            }

            // When is_rnd_wp_type and rnd_wp_type are both 2, the whole mo quantity p_qty is the
            // base.
            if (isRndWpType.intValue() == 2 && wpRndType.intValue() == 2) {
                batchQty = moInfo.getNumeric("p_qty");
            }

            // The base never goes below the denominator: e.g. 5 with rnd_wp_de 10 becomes 10.
            if (NumberUtils.lessEqual(batchQty, rndWpDe)) {
                batchQty = rndWpDe;
            }

            // Required sample = base × (rnd_wp_nu / rnd_wp_de rounded to 4 places), rounded to a
            // whole number; e.g. 200 × 0.1000 = 20.
            BigDecimal shouldRndQty = NumberUtils.multiply(batchQty, NumberUtils.divide(rndWpNu, rndWpDe, 4, RoundingMode.HALF_UP), 0, RoundingMode.HALF_UP);
            // With bat_qc_rnd_type 2, skipping is refused until the completed sample reaches the
            // requirement; the first short group ends the loop.
            if (bsMoTpwpForm.getInt("bat_qc_rnd_type") == 2 && NumberUtils.greater(shouldRndQty, BigDecimal.ZERO) && NumberUtils.less(curLbRndQty, shouldRndQty)) {
                flag = false;
                if (mesWpContext.existsAndNotEmpty("wp_code") && !mesWpContext.getString("wp_code").equals(bsMoTpwpForm.getString("wp_code"))) {
                    // The message names the group's last record among the scanned lbs.
                    DataRow mesMoRndlbForm = entry.getValue().get(entry.getValue().size() - 1);
                    throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0822", new Object[]{mesMoRndlbForm.getString("lb_code"), bsMoTpwpForm.getString("wp_code") + ":" + bsMoTpwpForm.getString("wp_name")}));
                }
                break;
            }

            BigDecimal curSkipQty = BigDecimal.ZERO;
            // The scanned lbs' quantities and group capacities count as skipped. Each record was
            // read by a scanned lb's code, so the lookup always finds its lb.
            for (DataRow rndlbForm : entry.getValue()) {
                DataRow mesMoLbForm = (DataRow) (curLbDataTable.stream()
                        .filter(o -> o.getString("lb_code").equals(rndlbForm.getString("lb_code")))
                        .collect(Collectors.toList())).get(0);
                curSkipQty = NumberUtils.add(curSkipQty, mesMoLbForm.getNumeric("lb_qty"));
                if (mesMoLbForm.existsAndNotEmpty("lb_grp_capacity")) {
                    curSkipQty = NumberUtils.add(curSkipQty, mesMoLbForm.getNumeric("lb_grp_capacity"));
                }
            }

            // Remaining = base − skipped − current skip + completed. Example with bat_qc_rnd_type
            // not 2: 200 − 150 − 40 + 5 = 15, which is below 20, so the skip is refused.
            BigDecimal surplusQty = NumberUtils.subtract(batchQty, jumpQty).subtract(curSkipQty).add(curLbRndQty);
            if (NumberUtils.greaterEqual(surplusQty, shouldRndQty)) {
                continue;
            }
            flag = false;
            if (mesWpContext.existsAndNotEmpty("wp_code") && !mesWpContext.getString("wp_code").equals(bsMoTpwpForm.getString("wp_code"))) {
                DataRow mesMoRndlbForm = entry.getValue().get(entry.getValue().size() - 1);
                throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0822", new Object[]{mesMoRndlbForm.getString("lb_code"), bsMoTpwpForm.getString("wp_code") + ":" + bsMoTpwpForm.getString("wp_name")}));
            }
            break;
        }

        return flag;
    }

    /**
     * Returns the wps a result touches. The list is empty when no scanned lb has final_rs 0 or 1.
     * Otherwise it holds the chosen wp, plus the non-collection wps after it when it is a last wp
     * and some lb passed.
     */
    private List<DataRow> getRelationWps(DataRow mesWpContext) {
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = mesWpContext.getObject("wp_info", DataRow.class);
        List<DataRowImpl> tpstruList = mesWpContext.getObject("mo_tpstrus", List.class);
        List<DataRow> relationWps = new ArrayList<>();
        boolean hasPass = false;
        boolean hasNg = false;
        DataTable curLbDataTable = mesWpContext.getObject("cur_lbs", DataTable.class);
        if (curLbDataTable.isNotEmpty()) {
            for (DataRow curLb : curLbDataTable.getRows()) {
                // The loop stops at the first pass, so hasNg reflects only lbs before it; it
                // matters only when no lb passed.
                if (curLb.getInt("final_rs") == 1) {
                    hasPass = true;
                    break;
                }

                if (curLb.getInt("final_rs") == 0) {
                    hasNg = true;
                }
            }
        }

        if (!hasPass && !hasNg) {
            return relationWps;
        }
        relationWps.add(wpInfo);
        if (wpInfo.existsAndNotEmpty("is_last_wp") && wpInfo.existsAndNotEmpty("is_last_wp") && "y".equals(wpInfo.getString("is_last_wp")) && hasPass) {
            List<DataRowImpl> nextWps = this.getNextNotClctWps(0, moInfo.getString("mo_code"), wpInfo.getString("wp_code"), "y", tpstruList);
            if (nextWps != null && nextWps.size() > 0) {
                for (DataRow nextWp : nextWps) {
                    relationWps.add(nextWp);
                }
            }
        }

        return relationWps;
    }

    /**
     * Collects the unbroken chain of random collection wps (is_rnd_wp_type 2, not ng-deal) after
     * wpCode, recursing from each one found; a fixed wp ends its branch.
     */
    public List<DataRowImpl> getNextRndWps(int i, String moCode, String wpCode, String isPass, List<DataRowImpl> tpstruList) {
        if (++i > 2 && i > tpstruList.size() * tpstruList.size()) {
            throw new BusinessException(this.messageHelper.getAsFormat("mes.msg.0842", new Object[]{moCode}));
        }
        List<DataRowImpl> nextWps = this.getNextClctWp(0, moCode, wpCode, isPass, tpstruList);
        nextWps = nextWps.stream().filter(nextWp -> "n".equals(nextWp.getString("is_ngdeal_wp")))
                .collect(Collectors.toList());
        List<DataRowImpl> relationWps = new ArrayList<>();
        if (nextWps != null && nextWps.size() > 0) {
            for (DataRowImpl nextWp : nextWps) {
                if (nextWp.getString("is_clct_wp").equals("y") && nextWp.getInt("is_rnd_wp_type") == 2) {
                    relationWps.add(nextWp);
                    List<DataRowImpl> curNextRndWps = this.getNextRndWps(i, moCode, nextWp.getString("wp_code"), "y", tpstruList);
                    if (curNextRndWps != null && curNextRndWps.size() > 0) {
                        relationWps.addAll(curNextRndWps);
                    }
                }
            }
        }

        return relationWps;
    }

    /**
     * Walks back from wpInfo along edges with isPass, collecting random collection wps until it
     * reaches the lb's current wp (lbwpInfo); a null lbwpInfo gives an empty list.
     */
    public List<DataRow> getPrevRndWps(DataRow lbwpInfo, DataRow wpInfo, String isPass, List<DataRowImpl> tpstruList) {
        List<DataRow> prevRndWps = new ArrayList<>();
        if (lbwpInfo == null) {
            return prevRndWps;
        }
        List<DataRowImpl> prevWps = this.getPrevWps(wpInfo.getString("wp_code"), isPass, tpstruList);
        if (prevWps != null && prevWps.size() > 0) {
            for (DataRow prevWp : prevWps) {
                if (prevWp.getString("mo_tpwp_id").equals(lbwpInfo.getString("mo_tpwp_id"))) {
                    return prevRndWps;
                }

                if (prevWp.getString("is_clct_wp").equals("y") && prevWp.getInt("is_rnd_wp_type") == 2) {
                    // Results are prepended so they read in route order. Example: current X, then
                    // R1, R2 and wpInfo W gives [R1, R2].
                    prevRndWps.add(0, prevWp);
                    List<DataRow> curPrevRndWps = this.getPrevRndWps(lbwpInfo, prevWp, isPass, tpstruList);
                    if (curPrevRndWps != null && curPrevRndWps.size() > 0) {
                        prevRndWps.addAll(0, curPrevRndWps);
                    }
                }
            }
            return prevRndWps;
        }

        return prevRndWps;
    }
}
