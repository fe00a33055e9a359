package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

/**
 * Checks the time a lot waits between the previous station and the control station against
 * configured minimum and maximum minutes. It records the result in mes_mo_lbtime and can reject
 * the scan.
 */
@Service
public class MasLbScanCheckService extends BaseService {

    /**
     * 实验室时间控管
     */
    public void wpTimeControll(DataRow mesWpContext, boolean submit) {
        // 补测不做实验室时间控制
        if (mesWpContext.existsAndNotEmpty("is_retest_wp") && "y".equals(mesWpContext.getString("is_retest_wp"))) {
            // Retest passes skip the check entirely, with no query and no update.
            return;
        }
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        // 获取所有批次和其组合
        List<DataRow> mesMoLbList = new ArrayList<>();
        // Grouped lots in grp_other_lbs are checked along with the scanned lots.
        DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        for (DataRow curLb : curLbDataTable.getRows()) {
            mesMoLbList.add(curLb);
            if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                mesMoLbList.addAll(lbsGrpList);
            }
        }
        //从工序过站上下处理上下文获取上一站的实验室时间，如果存在直接使用，不重新查询
        List<DataRowImpl> mesMoLbtimeList = null;
        // A list left in the context by an earlier call in the same pass is reused as is, with its
        // limits already filled, and no query runs.
        if (mesWpContext.existsAndNotEmpty("mes_mo_lbtimes")) {
            mesMoLbtimeList = (List<DataRowImpl>) mesWpContext.getObject("mes_mo_lbtimes", List.class);
        }
        if (null == mesMoLbtimeList) {
            List<String> lbCodeList = mesMoLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
            // Lot codes go in chunks of 500 to bound the IN list. For example, 1200 codes give
            // queries of 500, 500 and 200.
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
            mesMoLbtimeList = new ArrayList<>();
            for (List<String> lbCodes : grpList) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                dataRow.setString("ctrl_mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                dataRow.setObject("lb_code", lbCodes);
                //查询范围：生产凭证创建时间到当前日期后一天
                dataRow.setDate("before_date", moInfo.getDate("created_date"));
                dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                String sql = "select m.lbtime_id, m.org_code, m.mo_code, m.lb_code, m.pre_mo_tpwp_id, m.pre_lbwp_id, " +
                        "m.pre_wp_pbdate, m.pre_wp_pedate, m.ctrl_mo_tpwp_id, m.ctrl_mo_code, m.ctrl_wp_code, m.ctrl_wp_pbdate, " +
                        "m.ctrl_wp_pedate, m.ctrl_wp_rs, m.ctrl_lbwp_id\n" +
                        "from mes_mo_lbtime m " +
                        "where m.org_code =:org_code and m.mo_code =:mo_code and m.ctrl_mo_tpwp_id =:ctrl_mo_tpwp_id " +
                        "and m.lb_code in (:lb_code) and ctrl_wp_rs = 0 and m.created_date between :before_date and :after_date";
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                mesMoLbtimeList.addAll(dataTable.getRows());
            }
            if (mesMoLbtimeList.size() > 0) {
                List<DataRowImpl> wpList = (List<DataRowImpl>) mesWpContext.getObject("mo_tpwps", List.class);
                //上站工序数据
                Set<String> preBsMoTpwpIdSet = mesMoLbtimeList.stream().map(mesMoLbtime -> mesMoLbtime.getString("pre_mo_tpwp_id")).collect(Collectors.toSet());
                List<DataRowImpl> preBsMoTpwpList = wpList.stream().filter(bsMoTpwp -> preBsMoTpwpIdSet.contains(bsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", moInfo.getString("org_code"));
                dataRow.setString("mo_code", moInfo.getString("mo_code"));
                dataRow.setString("prod_code", moInfo.getString("prod_code"));
                dataRow.setString("after_wp_code", wpInfo.getString("wp_code"));
                dataRow.setString("tp_code", wpInfo.getString("tp_code"));
                DataTable bsWpParamDataTable = new DataTable();
                for (DataRow preBsMoTpwp : preBsMoTpwpList) {
                    dataRow.setString("wp_code", preBsMoTpwp.getString("wp_code"));
                    // Where the limits come from depends on lbwp_dpart_dtsrc. With 0, process
                    // parameters are used: an exact tp_code match first, then rows with tp_code
                    // null. With 2, the order-process lbtime table is used. Any other value adds
                    // no row, so the limits default to zero.
                    if (preBsMoTpwp.getInt("lbwp_dpart_dtsrc") == 0) {
                        //时间来源于工序参数
                        String sql = "select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                "  from bs_wpparm bw left join bs_wpparm_lbtime bwl on  bw.prod_wpparm_code = bwl.prod_wpparm_code " +
                                "where bw.org_code =:org_code and bw.prod_code =:prod_code and wp_code =:wp_code and bwl.after_wp_code =:after_wp_code and tp_code =:tp_code";
                        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                        if (dataTable.isNotEmpty()) {
                            bsWpParamDataTable.addRows(dataTable.getRows());
                        }
                        if (bsWpParamDataTable.isEmpty()) {
                            sql = "select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                    "  from bs_wpparm bw left join bs_wpparm_lbtime bwl on  bw.prod_wpparm_code = bwl.prod_wpparm_code " +
                                    "where bw.org_code =:org_code and bw.prod_code =:prod_code and wp_code =:wp_code and bwl.after_wp_code =:after_wp_code and tp_code is null";
                            dataTable = masterDaoHelper.select(sql, dataRow);
                            if (dataTable.isNotEmpty()) {
                                bsWpParamDataTable.addRows(dataTable.getRows());
                            }
                        }
                    } else if (preBsMoTpwp.getInt("lbwp_dpart_dtsrc") == 2) {
                        String sql = "" +
                                "  select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                "  from bs_mo_tpwp bw \n" +
                                "  left join bs_mo_tpwp_lbtime bwl on bw.org_code = bwl.org_code and bw.mo_tpwp_id = bwl.mo_tpwp_id\n" +
                                "  where bw.org_code =:org_code and bw.mo_code =:mo_code and bw.wp_code =:wp_code and bwl.after_wp_code =:after_wp_code";
                        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                        if (dataTable.isNotEmpty()) {
                            bsWpParamDataTable.addRows(dataTable.getRows());
                        }
                    }
                }
                // Parameter rows carry no mo_tpwp_id. It is taken from the first previous-station
                // process with the same wp_code.
                for (DataRow bsWpParam : bsWpParamDataTable.getRows()) {
                    for (DataRow preBsMoTpwp : preBsMoTpwpList) {
                        if (bsWpParam.getString("wp_code").equals(preBsMoTpwp.getString("wp_code"))) {
                            bsWpParam.setString("mo_tpwp_id", preBsMoTpwp.getString("mo_tpwp_id"));
                            break;
                        }
                    }
                }
                // Every parameter row was fetched by a wp_code from preBsMoTpwpList, so each has a
                // mo_tpwp_id. groupingBy would throw on a null key.
                Map<String, List<DataRowImpl>> wpParamGrp = (Map) bsWpParamDataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_tpwp_id")));
                for (DataRow mesMoLbtime : mesMoLbtimeList) {
                    // Only the first parameter row per previous process is used. Any extra rows
                    // are ignored.
                    List<DataRowImpl> wpParamList = wpParamGrp.get(mesMoLbtime.getString("pre_mo_tpwp_id"));
                    if (null != wpParamList && wpParamList.size() > 0) {
                        mesMoLbtime.setNumeric("lb_max_dpart", wpParamList.get(0).getNumeric("lb_max_dpart"));
                        mesMoLbtime.setNumeric("lb_min_dpart", wpParamList.get(0).getNumeric("lb_min_dpart"));
                    } else {
                        mesMoLbtime.setNumeric("lb_max_dpart", BigDecimal.ZERO);
                        mesMoLbtime.setNumeric("lb_min_dpart", BigDecimal.ZERO);
                    }
                }
            }
            // Store the enriched list so later calls in this pass skip the queries.
            mesWpContext.setObject("mes_mo_lbtimes", mesMoLbtimeList);
        }
        //实验室时间记录为空则按控管工序查询
        if (mesMoLbtimeList.size() == 0) {
            List<String> lbCodeList = mesMoLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList());
            List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
            mesMoLbtimeList = new ArrayList<>();
            for (List<String> lbCodes : grpList) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", mesWpContext.getString("org_code"));
                dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
                dataRow.setString("ctrl_wp_code", wpInfo.getString("wp_code"));
                dataRow.setObject("lb_code", lbCodes);
                dataRow.setDate("before_date", moInfo.getDate("created_date"));
                dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                String sql = "select m.lbtime_id, m.org_code, m.mo_code, m.lb_code, m.pre_mo_tpwp_id, m.pre_lbwp_id, " +
                        "m.pre_wp_pbdate, m.pre_wp_pedate, m.ctrl_mo_tpwp_id, m.ctrl_mo_code, m.ctrl_wp_code, m.ctrl_wp_pbdate, " +
                        "m.ctrl_wp_pedate, m.ctrl_wp_rs, m.ctrl_lbwp_id, bmt.tp_code, bmt.wp_code\n" +
                        "from mes_mo_lbtime m\n" +
                        "left join bs_mo_tpwp bmt on m.org_code = bmt.org_code and m.mo_code = bmt.mo_code and m.pre_mo_tpwp_id = bmt.mo_tpwp_id\n" +
                        "where m.org_code =:org_code and m.ctrl_wp_code =:ctrl_wp_code and m.ctrl_mo_tpwp_id = '-' and ctrl_wp_rs = 0 and m.lb_code in (:lb_code)";
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                mesMoLbtimeList.addAll(dataTable.getRows());
                if (mesMoLbtimeList.size() > 0) {
                    // Rows may span several orders, so each order's own bs_mo row and process list
                    // are loaded to find its previous-station processes.
                    Map<String, List<DataRowImpl>> mesMoLbtimeListByMo = mesMoLbtimeList.stream().collect(Collectors.groupingBy(mesMoLbtime -> mesMoLbtime.getString("mo_code")));
                    for (Map.Entry<String, List<DataRowImpl>> entry : mesMoLbtimeListByMo.entrySet()) {
                        String moCode = entry.getKey();
                        List<DataRowImpl> moLbtimeList = entry.getValue();
                        DataRow temp = DataRowImpl.create();
                        temp.setString("org_code", mesWpContext.getString("org_code"));
                        temp.setString("mo_code", moCode);
                        // Loads the bs_mo row of each order found in the fallback records.
                        DataRow bsMoDataRow = checkHelper.checkData("bs_mo", temp, 1L);
                        List<DataRowImpl> wpList = getWpList(bsMoDataRow);
                        //上站工序数据
                        Set<String> preBsMoTpwpIdSet = moLbtimeList.stream().map(mesMoLbtime -> mesMoLbtime.getString("pre_mo_tpwp_id")).collect(Collectors.toSet());
                        List<DataRowImpl> preBsMoTpwpList = wpList.stream().filter(bsMoTpwp -> preBsMoTpwpIdSet.contains(bsMoTpwp.getString("mo_tpwp_id"))).collect(Collectors.toList());

                        DataTable bsWpParamDataTable = new DataTable();
                        for (DataRow preBsMoTpwp : preBsMoTpwpList) {
                            dataRow = DataRowImpl.create();
                            dataRow.setString("org_code", bsMoDataRow.getString("org_code"));
                            dataRow.setString("mo_code", bsMoDataRow.getString("mo_code"));
                            dataRow.setString("prod_code", bsMoDataRow.getString("prod_code"));
                            dataRow.setString("wp_code", preBsMoTpwp.getString("wp_code"));
                            dataRow.setString("after_wp_code", wpInfo.getString("wp_code"));
                            dataRow.setString("tp_code", preBsMoTpwp.getString("tp_code"));
                            // This path tries the order's own lbtime settings first. It then tries
                            // process parameters with a matching tp_code, then with tp_code null.
                            // It does not look at lbwp_dpart_dtsrc.
                            sql = "" +
                                    "  select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                    "  from bs_mo_tpwp bw \n" +
                                    "  left join bs_mo_tpwp_lbtime bwl on bw.org_code = bwl.org_code and bw.mo_tpwp_id = bwl.mo_tpwp_id\n" +
                                    "  where bw.org_code =:org_code and bw.mo_code =:mo_code and bw.wp_code =:wp_code and bwl.after_wp_code =:after_wp_code";
                            dataTable = masterDaoHelper.select(sql, dataRow);
                            if (dataTable.isNotEmpty()) {
                                bsWpParamDataTable.addRows(dataTable.getRows());
                            }
                            if (bsWpParamDataTable.isEmpty()) {
                                sql = "select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                        "  from bs_wpparm bw left join bs_wpparm_lbtime bwl on  bw.prod_wpparm_code = bwl.prod_wpparm_code " +
                                        "where bw.org_code =:org_code and bw.prod_code =:prod_code and wp_code =:wp_code and bwl.after_wp_code =:after_wp_code and tp_code =:tp_code";
                                dataTable = masterDaoHelper.select(sql, dataRow);
                                if (dataTable.isNotEmpty()) {
                                    bsWpParamDataTable.addRows(dataTable.getRows());
                                }
                                if (bsWpParamDataTable.isEmpty()) {
                                    sql = "select bw.wp_code, bwl.after_wp_code, bwl.lb_max_dpart, bwl.lb_min_dpart\n" +
                                            "  from bs_wpparm bw left join bs_wpparm_lbtime bwl on  bw.prod_wpparm_code = bwl.prod_wpparm_code " +
                                            "where bw.org_code =:org_code and bw.prod_code =:prod_code and wp_code =:wp_code and bwl.after_wp_code =:after_wp_code and tp_code is null";
                                    dataTable = masterDaoHelper.select(sql, dataRow);
                                    if (dataTable.isNotEmpty()) {
                                        bsWpParamDataTable.addRows(dataTable.getRows());
                                    }
                                }
                            }
                        }
                        for (DataRow bsWpParam : bsWpParamDataTable.getRows()) {
                            for (DataRow preBsMoTpwp : preBsMoTpwpList) {
                                if (bsWpParam.getString("wp_code").equals(preBsMoTpwp.getString("wp_code"))) {
                                    bsWpParam.setString("mo_tpwp_id", preBsMoTpwp.getString("mo_tpwp_id"));
                                    break;
                                }
                            }
                        }
                        Map<String, List<DataRowImpl>> wpParamGrp = (Map) bsWpParamDataTable.getRows().stream().collect(Collectors.groupingBy(mesMoSinLb -> mesMoSinLb.getString("mo_tpwp_id")));
                        for (DataRow mesMoLbtime : moLbtimeList) {
                            List<DataRowImpl> wpParamList = wpParamGrp.get(mesMoLbtime.getString("pre_mo_tpwp_id"));
                            if (null != wpParamList && wpParamList.size() > 0) {
                                mesMoLbtime.setNumeric("lb_max_dpart", wpParamList.get(0).getNumeric("lb_max_dpart"));
                                mesMoLbtime.setNumeric("lb_min_dpart", wpParamList.get(0).getNumeric("lb_min_dpart"));
                            } else {
                                mesMoLbtime.setNumeric("lb_max_dpart", BigDecimal.ZERO);
                                mesMoLbtime.setNumeric("lb_min_dpart", BigDecimal.ZERO);
                            }
                        }
                    }
                }
            }
        }
        //实验室时间记录为空，则无需判断后面执行逻辑
        if (mesMoLbtimeList.size() == 0) {
            return;
        }
        List<DataRow> updateParams = new ArrayList<>();
        for (DataRow mesMoLbDataRow : mesMoLbList) {
            // Lots with final_rs 2 are not time-checked and get no update.
            if (mesMoLbDataRow.getInt("final_rs") == 2) {
                continue;
            }
            // A lot can match several lbtime records, and each one is checked separately.
            List<DataRowImpl> temp = mesMoLbtimeList.stream().filter(m -> m.getString("lb_code").equals(mesMoLbDataRow.getString("lb_code"))).collect(Collectors.toList());
            if (temp.size() > 0) {
                DataRow mesMoLbtimeDto = DataRowImpl.create();
                // The control begin and end dates are both set to the server time of this check.
                mesMoLbtimeDto.setDate("ctrl_wp_pbdate", masterDaoHelper.getServerDateTime());
                mesMoLbtimeDto.setDate("ctrl_wp_pedate", masterDaoHelper.getServerDateTime());
                mesMoLbtimeDto.setString("ctrl_lbwp_id", mesMoLbDataRow.getString("lbwp_id"));
                mesMoLbtimeDto.setString("ctrl_mo_code", mesMoLbDataRow.getString("mo_code"));
                for (DataRow mesMoLbtimeDataRow : temp) {
                    // The same dto is reused for every record of this lot. Only lbtime_id and
                    // ctrl_wp_rs change per record.
                    mesMoLbtimeDto.setString("lbtime_id", mesMoLbtimeDataRow.getString("lbtime_id"));
                    // 计算待干 = 当前时间 - 上站过站时间
                    long second = DateTimeUtils.betweenSecond(mesMoLbtimeDataRow.getDate("pre_wp_pedate"), masterDaoHelper.getServerDateTime());
                    //计算时间差，使用秒 1小时 60分钟 60秒，相除得出分钟
                    BigDecimal timeGap = NumberUtils.divide(new BigDecimal(second), new BigDecimal(60)).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                    boolean flag = true;
                    String timeRange = "";
                    // A limit of zero or less means no lower bound. Lots with no parameter row get
                    // zero for both limits, so they always pass.
                    if (NumberUtils.greater(mesMoLbtimeDataRow.getNumeric("lb_min_dpart"), BigDecimal.ZERO)) {
                        flag = NumberUtils.greaterEqual(timeGap, mesMoLbtimeDataRow.getNumeric("lb_min_dpart"));
                        // timeRange only feeds the error message. For example, min 30 gives
                        // ">=30.0", max 120 alone gives "<=120.0", and both give "30.0~120.0".
                        timeRange = ">=" + mesMoLbtimeDataRow.getNumeric("lb_min_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
                    }
                    if (NumberUtils.greater(mesMoLbtimeDataRow.getNumeric("lb_max_dpart"), BigDecimal.ZERO)) {
                        if (StringUtils.isEmpty(timeRange)) {
                            timeRange = "<=" + mesMoLbtimeDataRow.getNumeric("lb_max_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
                        } else {
                            timeRange = mesMoLbtimeDataRow.getNumeric("lb_min_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue()
                                    + "~" + mesMoLbtimeDataRow.getNumeric("lb_max_dpart").setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).doubleValue();
                        }
                        // The upper bound is checked only if the lower bound passed, so flag
                        // reports the first bound that fails.
                        if (flag) {
                            flag = NumberUtils.lessEqual(timeGap, mesMoLbtimeDataRow.getNumeric("lb_max_dpart"));
                        }
                    }
                    if (flag) {
                        if (submit) {
                            mesMoLbtimeDto.setInt("ctrl_wp_rs", 1);

                            DataRow dataRow = DataRowImpl.create();
                            // Current values go under old_ keys and new values under plain keys,
                            // the same layout updateMesMoLbtime builds.
                            dataRow.setObject("old_lbtime_id", mesMoLbtimeDataRow.getObject("lbtime_id"));
                            dataRow.setObject("old_ctrl_lbwp_id", mesMoLbtimeDataRow.getObject("ctrl_lbwp_id"));
                            dataRow.setObject("old_ctrl_wp_rs", mesMoLbtimeDataRow.getObject("ctrl_wp_rs"));
                            dataRow.setObject("old_ctrl_mo_code", mesMoLbtimeDataRow.getObject("ctrl_mo_code"));
                            dataRow.setDate("ctrl_wp_pbdate", mesMoLbtimeDto.getDate("ctrl_wp_pbdate"));
                            dataRow.setDate("ctrl_wp_pedate", mesMoLbtimeDto.getDate("ctrl_wp_pedate"));
                            dataRow.setString("ctrl_lbwp_id", mesMoLbtimeDto.getString("ctrl_lbwp_id"));
                            dataRow.setInt("ctrl_wp_rs", mesMoLbtimeDto.getInt("ctrl_wp_rs"));
                            dataRow.setString("ctrl_mo_code", mesMoLbtimeDto.getString("ctrl_mo_code"));
                            updateParams.add(dataRow);
                        }
                    } else {
                        // A failed window is written at once, one record at a time. Passed records
                        // are only collected and written together after the loop.
                        if (submit) {
                            mesMoLbtimeDto.setInt("ctrl_wp_rs", 2);
                            updateMesMoLbtime(mesMoLbtimeDto, mesMoLbtimeDataRow);
                        }
                        // Failing records are written with ctrl_wp_rs 2 before this check, so the
                        // mark stays even when wp_rs is 1 and the throw follows. Throwing also
                        // skips the batch update at the end, so records already collected as
                        // passed are not written by this call.
                        if (mesWpContext.getInt("wp_rs") == 1) {
                            // 超出时间范围，抛出异常
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0839", new Object[]{timeGap, timeRange}));
                        }
                    }
                }
            }
        }
        // The batch write runs only when submit is true and at least one record passed.
        if (updateParams.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lbtime", updateParams);
        }
    }

    @MasterTransactional
    public void updateMesMoLbtime(DataRow newMesMoLbtime, DataRow oldMesMoLbtime) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("old_lbtime_id", oldMesMoLbtime.getObject("lbtime_id"));
        dataRow.setObject("old_ctrl_lbwp_id", oldMesMoLbtime.getObject("ctrl_lbwp_id"));
        dataRow.setObject("old_ctrl_wp_rs", oldMesMoLbtime.getObject("ctrl_wp_rs"));
        dataRow.setObject("old_ctrl_mo_code", oldMesMoLbtime.getObject("ctrl_mo_code"));
        dataRow.setDate("ctrl_wp_pbdate", newMesMoLbtime.getDate("ctrl_wp_pbdate"));
        dataRow.setDate("ctrl_wp_pedate", newMesMoLbtime.getDate("ctrl_wp_pedate"));
        dataRow.setString("ctrl_lbwp_id", newMesMoLbtime.getString("ctrl_lbwp_id"));
        dataRow.setInt("ctrl_wp_rs", newMesMoLbtime.getInt("ctrl_wp_rs"));
        dataRow.setString("ctrl_mo_code", newMesMoLbtime.getString("ctrl_mo_code"));
        masterDaoHelper.updateTable("mes_mo_lbtime", dataRow);
    }

}
