package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.qc.qcclmanage.QcCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanCheckService extends BaseService {

    @Autowired
    private BsRcService bsRcService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private QcCommonService qcCommonService;

    /**
     * 检查工单首件要求
     */
    public void checkMoFirstPiece(DataRow mesWpContext) {
        // 工单信息
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        // Without order or process info there is nothing to check.
        if (null == moInfo) {
            return;
        }
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
        if (null == wpInfo) {
            return;
        }
        List<DataRowImpl> moTpwpList = (List) mesWpContext.getObject("mo_tpwps", List.class);
        // 工单首件类型，0时不检查
        int psplFstType = moInfo.getInt("pspl_fst_type");
        // First-piece type 0 turns the whole check off.
        if (0 == psplFstType) {
            return;
        }
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        DataRow bsMoProgWp = (DataRow) wpInfo.getObject("bs_mo_prog_wp", DataRow.class);
        // wu_code is copied only when present, because its presence changes the filter in
        // getBsMoProgWpTotal.
        if (bsMoProgWp.existsAndNotEmpty("wu_code")) {
            dataRow.setString("wu_code", bsMoProgWp.getString("wu_code"));
        }
        // 获取工单批次进展
        if (1 == psplFstType) {
            // Type 1 reads the result from the process progress row. Other types read it from the
            // order progress row at max_seq, which moInfo must carry. Only that path records the
            // shift, which type 3 compares against.
            dataRow.setInt("pspl_fst_rs", bsMoProgWp.getInt("pspl_fst_rs"));
        } else {
            String sql = "select pspl_fst_rs, pspl_shift_code, pspl_shift_time from bs_mo_prog where org_code =:org_code" +
                    " and mo_code =:mo_code and seq =:max_seq";
            // 按工单获取当前进展
            DataRow bsMoProgDataRow = masterDaoHelper.selectOne(sql, moInfo);
            dataRow.setInt("pspl_fst_rs", bsMoProgDataRow.getInt("pspl_fst_rs"));
            dataRow.setString("shift_code", bsMoProgDataRow.getString("pspl_shift_code"));
            dataRow.setString("shift_time", bsMoProgDataRow.getString("pspl_shift_time"));
        }

        DataRow bsMoProgWpDataRow = getBsMoProgWpTotal(dataRow);
        // 一般情况下取合箱过站工单工序的最后一个工序
        DataRow lastWp = null;
        // Only the first process that is last, collecting and of round type 1 is used. It applies
        // when phase_type is 2.
        List<DataRowImpl> lastWpList = moTpwpList.stream()
                .filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_last_wp")) &&
                        "y".equals(bsMoTpwp.getString("is_clct_wp")) &&
                        1 == bsMoTpwp.getInt("is_rnd_wp_type"))
                .collect(Collectors.toList());
        if (lastWpList.size() > 0) {
            lastWp = lastWpList.get(0);
        }
        // 首件判断类型等于1(工序)时，取bs_mo_fst表的首件数据
        BigDecimal psplFstPqty = moInfo.getNumeric("pspl_fst_pqty");
        BigDecimal psplFstRate = moInfo.getNumeric("pspl_fst_rate");
        BigDecimal psplFstTimes = moInfo.getNumeric("pspl_fst_times");
        // Type 1 only checks processes flagged is_pspl_fst. A bs_mo_fst row for the process
        // overrides the order's thresholds. An unflagged process clears all three thresholds, so
        // no first-piece check runs.
        if (psplFstType == 1) {
            if ("y".equals(wpInfo.getString("is_pspl_fst"))) {
                String sql = "select pspl_fst_pqty, pspl_fst_rate, pspl_fst_times from bs_mo_fst where org_code =:org_code" +
                        " and mo_code =:mo_code and ref_code =:mo_tpwp_id";
                DataRow bsMoFstDataRow = masterDaoHelper.selectOne(sql, wpInfo);
                if (null != bsMoFstDataRow) {
                    psplFstPqty = bsMoFstDataRow.getNumeric("pspl_fst_pqty");
                    psplFstRate = bsMoFstDataRow.getNumeric("pspl_fst_rate");
                    psplFstTimes = bsMoFstDataRow.getNumeric("pspl_fst_times");
                }
            } else {
                psplFstPqty = null;
                psplFstRate = null;
                psplFstTimes = null;
            }
        }

        // 数量范围检测
        if (null != psplFstPqty && NumberUtils.greater(psplFstPqty, BigDecimal.ZERO) && 3 != psplFstType) {
            // 工单结存数:默认取工单的结存数量
            BigDecimal targetValue = null;
            // 首件工序判断时,用首件工序的结存数:工单批次表的总良品数量
            if (psplFstType == 1 && null != bsMoProgWpDataRow) {
                targetValue = bsMoProgWpDataRow.getNumeric("wp_tqty");
            } else if (moInfo.getInt("phase_type") == 2) {
                // 合箱过站工单取最后工序结存数
                dataRow.setString("mo_tpwp_id", lastWp.getString("mo_tpwp_id"));
                DataRow lastWpProgDataRow = getBsMoProgWpTotal(dataRow);
                if (null != lastWpProgDataRow) {
                    targetValue = lastWpProgDataRow.getNumeric("wp_tqty");
                }
            } else {
                targetValue = moInfo.getNumeric("total_tqty");
            }
            // A first piece is demanded once the balance reaches the quantity threshold. Below it
            // the process passes unchecked.
            if (null != targetValue &&
                    NumberUtils.greaterEqual(targetValue, psplFstPqty)) {
                // 判断是否是本班首件
                checkIsFst(dataRow, psplFstType, null);
            }
        }
        // 比率范围检测
        if (null != psplFstRate && NumberUtils.greater(psplFstRate, BigDecimal.ZERO) && 3 != psplFstType) {
            BigDecimal targetValue = null;
            // 首件工序判断时,用首件工序的结存数:工单批次表的总良品数量
            if (psplFstType == 1 && null != bsMoProgWpDataRow) {
                targetValue = bsMoProgWpDataRow.getNumeric("wp_tqty");
            } else if (moInfo.getInt("phase_type") == 2) {
                // 合箱过站工单取最后工序结存数
                dataRow.setString("mo_tpwp_id", lastWp.getString("mo_tpwp_id"));
                DataRow lastWpProgDataRow = getBsMoProgWpTotal(dataRow);
                if (null != lastWpProgDataRow) {
                    targetValue = lastWpProgDataRow.getNumeric("wp_tqty");
                }
            } else {
                targetValue = moInfo.getNumeric("total_tqty");
            }
            // 工单工序或者首件工序良品总数/工单产量*100即为实际值
            if (null != targetValue) {
                // The rate is a percentage, and the ratio is rounded up to two decimals before the
                // multiplication by 100. For example, 7 good pieces of a 30 piece order gives
                // 0.2333, which rounds to 0.24, so the rate is 24 and a 24 threshold is already
                // met.
                BigDecimal currentRate = NumberUtils.multiply(
                        NumberUtils.divide(targetValue, moInfo.getNumeric("p_qty"), 2, RoundingMode.CEILING),
                        new BigDecimal(100));
                if (NumberUtils.greaterEqual(currentRate, psplFstRate)) {
                    // 判断是否是本班首件
                    checkIsFst(dataRow, psplFstType, null);
                }
            }
        }
        // 时间范围检测
        if (null != psplFstTimes && NumberUtils.greater(psplFstTimes, BigDecimal.ZERO)) {
            // 减去起始时间
            Date targetDate = null;
            DataRow shiftDataRow = null;
            if (psplFstType == 1 && null != bsMoProgWpDataRow) {
                // 最早工单批次的开始时间
                targetDate = bsMoProgWpDataRow.getDate("min_wp_tbdate");
            } else if (psplFstType == 2 && null != bsMoProgWpDataRow) {
                // 工单开工时间
                targetDate = moInfo.getDate("fw_bdate");
            } else {
                // 取当前班次
                shiftDataRow = qcCommonService.getNowShift(dataRow);
                // This is reached for type 3, or for type 1 or 2 when no batch total row was
                // found.
                if (null == shiftDataRow) {
                    // 班次不存在时直接做首件检查
                    checkIsFst(wpInfo, psplFstType, shiftDataRow);
                    return;
                }
                if (null != moInfo.getDate("fw_bdate")) {
                    // 工单开工时间， 班次开始时间
                    String shiftTime = shiftDataRow.getString("shift_time");
                    // shift_time is expected as "start~end", with the start in yyyy-MM-dd HH:mm
                    // form. The start of the window is whichever is later, the shift start or the
                    // order start fw_bdate.
                    String shiftB = shiftTime.split("~")[0];
                    try {
                        targetDate = DateTimeUtils.parseDate(shiftB, new String[]{"yyyy-MM-dd HH:mm"});
                        if (moInfo.getDate("fw_bdate").after(targetDate)) {
                            targetDate = moInfo.getDate("fw_bdate");
                        }
                    } catch (ParseException e) {
                        throw new BusinessException(e.getMessage());
                    }
                }
            }
            if (null != targetDate) {
                // 当前时间
                long second = DateTimeUtils.betweenSecond(targetDate, masterDaoHelper.getServerDateTime());
                // 秒转分钟向下取
                BigDecimal min = NumberUtils.divide(new BigDecimal(second), new BigDecimal(60))
                        .setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN);
                if (NumberUtils.greaterEqual(min, psplFstTimes)) {
                    // 判断是否是本班首件
                    checkIsFst(dataRow, psplFstType, shiftDataRow);
                }
            }
        }
    }

    /**
     * 按首件类型检查首件结果，不满足时抛出异常
     */
    private void checkIsFst(DataRow dataRow, Integer psplFstType, DataRow shiftDataRow) {
        // pspl_fst_rs 0 means not yet judged and 2 means failed. Any other value passes.
        if (1 == psplFstType.intValue()) {
            // 未首件判断时未首件
            if (0 == dataRow.getInt("pspl_fst_rs")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0837",
                        new Object[]{dataRow.getString("mo_code"), dataRow.getString("wp_code")}));
            }
            // 首件判断时首件不通过
            if (2 == dataRow.getInt("pspl_fst_rs")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1064",
                        new Object[]{dataRow.getString("mo_code"), dataRow.getString("wp_code")}));
            }
        } else if (2 == psplFstType.intValue()) {
            // 未首件判断时未首件
            if (0 == dataRow.getInt("pspl_fst_rs")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0838",
                        new Object[]{dataRow.getString("mo_code")}));
            }
            // 首件判断时首件不通过
            if (2 == dataRow.getInt("pspl_fst_rs")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1065",
                        new Object[]{dataRow.getString("mo_code")}));
            }
        } else if (3 == psplFstType.intValue()) {
            // 换班检测
            if (null == shiftDataRow) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1174",
                        new Object[]{dataRow.getString("mo_code")}));
            }
            // The current shift code and time must both equal those recorded in the order
            // progress, otherwise a new first piece is required.
            if (!shiftDataRow.getString("shift_code").equals(dataRow.getString("shift_code")) ||
                    !shiftDataRow.getString("shift_time").equals(dataRow.getString("shift_time"))) {
                // 需要按班次，如果没有当前班次需要首件
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1174",
                        new Object[]{dataRow.getString("mo_code")}));
            }
            // 首件判断时首件不通过
            if (2 == dataRow.getInt("pspl_fst_rs")) {
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.1065",
                        new Object[]{dataRow.getString("mo_code")}));
            }
        }
    }

    /**
     * 获取工单批次总数
     */
    public DataRow getBsMoProgWpTotal(DataRow dataRow) {
        // This aggregate has no GROUP BY, so it returns one row even when nothing matches. In that
        // case wp_tqty and min_wp_tbdate are null, and the checks that use them are skipped.
        String sql = "select min(a.wp_tbdate) min_wp_tbdate, sum(a.wp_tqty) wp_tqty," +
                " sum(a.wp_ngqty) wp_ngqty, sum(a.wp_scqty) wp_scqty from\n" +
                " (select wp_tbdate, wp_tqty, wp_ngqty, wp_scqty from bs_mo_prog_wp bmpw\n" +
                " where bmpw.org_code =:org_code and bmpw.mo_code =:mo_code" +
                " and bmpw.mo_tpwp_id =:mo_tpwp_id and bmpw.is_cancel = 'n'";
        if (dataRow.existsAndNotEmpty("wu_code")) {
            sql = sql + " and bmpw.wu_code =:wu_code";
        } else {
            // With no wu_code given, only rows stored with wu_code '-' are summed, not all work
            // units together.
            sql = sql + " and bmpw.wu_code = '-'";
        }
        sql = sql + ") a";
        return masterDaoHelper.selectOne(sql, dataRow);
    }

    /**
     * 检测批次否已经上报了不合格，未处理的。如果未处理则不能继续过站
     */
    private void checkRphoStat(DataRow mesWpContext) {
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);
        if (wpInfo == null) {
            return;
        }
        List<String> lbCodeList = new ArrayList<>();
        // 当前批次,合并批时分解批进行判断
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
            if (curLbDataTable.isNotEmpty()) {
                for (DataRow lbDataRow : curLbDataTable.getRows()) {
                    lbCodeList.add(lbDataRow.getString("lb_code"));
                    if (lbDataRow.existsAndNotEmpty("grp_other_lbs")) {
                        List<DataRow> lbsGrpList = (List<DataRow>) lbDataRow.getObject("grp_other_lbs", List.class);
                        lbCodeList.addAll(lbsGrpList.stream().map(grp -> {
                            return grp.getString("lb_code");
                        }).collect(Collectors.toList()));
                    }
                }
            }
        }
        // 新增批，重工批判断
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbDataTable = (DataTable) mesWpContext.getObject("new_lbs", DataTable.class);
            if (newLbDataTable.isNotEmpty()) {
                lbCodeList.addAll(newLbDataTable.stream().map(newLb -> newLb.getString("lb_code")).collect(Collectors.toList()));
            }
        }
        // With no current, grouped or new lots there is nothing to look up.
        if (lbCodeList.size() == 0) {
            return;
        }
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        String sql = "select lb_code from mes_mo_rpho\n" +
                " where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code)" +
                " and rpho_stat = 1 and created_date between :before_date and :after_date";
        // Lot codes are queried 500 at a time to keep the IN list bounded.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
        // 取工单创建日期到次日之间的上报，上报有可能跨天
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        // The window runs from the order's creation to one day past the server time, so reports
        // dated up to tomorrow are still caught.
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        for (List<String> list : grpList) {
            dataRow.setObject("lb_code", list);
            // Outside an NG-handling process, any open report (rpho_stat 1) on any lot blocks the
            // pass, and the first one found is named.
            if ("n".equals(wpInfo.getString("is_ngdeal_wp"))) {
                // 非不良处理工序，存在未处理上报则不允许过站
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                if (dataTable.isNotEmpty()) {
                    String lbCode = dataTable.get(0).getString("lb_code");
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.0833", new Object[]{lbCode}));
                }
            } else {
                // 参数mesp0072控制是否可以重复处理未处理上报的相同批次
                int mesp0072 = bsPhasePrmService.getInt(mesWpContext.getString("org_code"),
                        mesWpContext.getString("phase_code"), "mesp0072", false);
                // With mesp0072 set to 1, every lot in the chunk must have an open report to pass
                // an NG-handling process. An auto-report process raises mes.msg.1105; otherwise
                // mes.msg.0163 names the lot.
                if (mesp0072 == 1) {
                    DataRow lbInfo = (DataRow) mesWpContext.getObject("lb_info", DataRow.class);
                    List<DataRow> moTpwpList = (List<DataRow>) mesWpContext.getObject("mo_tpwps", List.class);
                    List<DataRow> bsMoTpwpList = moTpwpList.stream().filter(bsMoTpwp -> {
                        return bsMoTpwp.getString("mo_tpwp_id").equals(lbInfo.getString("mo_tpwp_id"));
                    }).collect(Collectors.toList());
                    DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                    if (dataTable.isEmpty()) {
                        if ("y".equals(bsMoTpwpList.get(0).getString("is_auto_rp"))) {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1105",
                                    new Object[]{bsMoTpwpList.get(0).getString("wp_code"),
                                    mesWpContext.getString("phase_code")}));
                        }
                        // When no lot in the chunk has a report, the first lot of the chunk is
                        // named.
                        String lbCode = list.get(0);
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0163",
                                new Object[]{mesWpContext.getString("phase_code"), lbCode}));
                    }
                    // 判断批次ID是否包含未处理的上报
                    List<String> existsLbCodeList = (List<String>) dataTable.stream().map(rpho ->
                            rpho.getString("lb_code")).collect(Collectors.toList());
                    List<String> curList = new ArrayList<>(list.size());
                    // 当前需要处理的批次
                    curList.addAll(list);
                    // 剔除存在上报的批次后，剩下没有上报的批次
                    curList.removeAll(existsLbCodeList);
                    if (curList.size() > 0) {
                        String lbCode = curList.get(0);
                        if ("y".equals(bsMoTpwpList.get(0).getString("is_auto_rp"))) {
                            throw new BusinessException(messageHelper.getAsFormat("mes.msg.1105",
                                    new Object[]{bsMoTpwpList.get(0).getString("wp_code"),
                                    mesWpContext.getString("phase_code")}));
                        }
                        throw new BusinessException(messageHelper.getAsFormat("mes.msg.0163",
                                new Object[]{mesWpContext.getString("phase_code"), lbCode}));
                    }
                }
            }
        }
    }

    /**
     * 解析批To指定零件号生效的方案判断
     */
    private void checkLbRc(DataRow params) {
        DataRow dataRow = bsRcService.bsGetLpnRcCodeForMes(params);
        // Any returned rc_code blocks the pass, and the error shows the alpn list and that code.
        if (dataRow.existsAndNotEmpty("rc_code")) {
            String rcCode = dataRow.getString("rc_code");
            String lpns = params.getString("alpn");
            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0834", new Object[]{lpns, rcCode}));
        }
    }

    /**
     * 判断批次是否存在放行且生效的控制计划
     */
    private void checkLbCodeRc(DataRow mesWpContext) {
        DataRow moInfo = (DataRow) mesWpContext.getObject("mo_info", DataRow.class);
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("aorg_code", mesWpContext.getString("org_code"));
        dataRow.setString("amtrl_code", moInfo.getString("prod_code"));
        dataRow.setString("aprod_code", moInfo.getString("prod_code"));
        dataRow.setString("acust_code", moInfo.getString("cust_code"));
        dataRow.setString("amo_code", moInfo.getString("mo_code"));
        dataRow.setString("awp_code", wpInfo.getString("wp_code"));
        List<String> lpnList = new ArrayList<>(16);
        // Codes from current, grouped, new and sorted lots are added to this same list after it is
        // set on dataRow.
        dataRow.setObject("alpns", lpnList);
        // 当前批次,合并批时分解批进行判断
        if (mesWpContext.existsAndNotEmpty("cur_lbs")) {
            DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
            lpnList.addAll(curLbDataTable.stream().map(curLb -> {
                return curLb.getString("lb_code");
            }).collect(Collectors.toList()));
            for (DataRowImpl curLb : curLbDataTable.getRows()) {
                if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                    List<DataRowImpl> lbsGrpList = (List<DataRowImpl>) curLb.getObject("grp_other_lbs", List.class);
                    lpnList.addAll(lbsGrpList.stream().map(grp -> {
                        return grp.getString("lb_code");
                    }).collect(Collectors.toList()));
                }
            }
        }
        // 新增批，重工批判断
        if (mesWpContext.existsAndNotEmpty("new_lbs")) {
            DataTable newLbDataTable = (DataTable) mesWpContext.getObject("new_lbs", DataTable.class);
            lpnList.addAll(newLbDataTable.stream().map(newLb -> newLb.getString("lb_code")).collect(Collectors.toList()));
        }

        // 分选批判断
        if (mesWpContext.existsAndNotEmpty("acc_lbs")) {
            DataTable accDataTable = (DataTable) mesWpContext.getObject("acc_lbs", DataTable.class);
            // Sorted lots without an acclb_code are left out.
            List<DataRowImpl> accLbs = (List<DataRowImpl>) accDataTable.stream().filter(accLb -> {
                return accLb.existsAndNotEmpty("acclb_code");
            }).collect(Collectors.toList());
            lpnList.addAll(accLbs.stream().map(accLb -> accLb.getString("acclb_code")).collect(Collectors.toList()));
        }
        bsRcService.bsGetMoreLpnsRcCodeForMes(dataRow);
    }

    /**
     * 当前批次及其分组批中存在未检查且is_sdcl为y的批时不能继续
     */
    private void checkSdclLb(DataRow mesWpContext) {
        // 当前批次,合并批时分解批进行判断
        DataTable curLbDataTable = (DataTable) mesWpContext.getObject("cur_lbs", DataTable.class);
        if (curLbDataTable.isNotEmpty()) {
            List<DataRow> mesMoLbList = new ArrayList<>();
            for (DataRow curLb : curLbDataTable.getRows()) {
                mesMoLbList.add(curLb);
                if (curLb.existsAndNotEmpty("grp_other_lbs")) {
                    List<DataRow> lbsGrpList = (List<DataRow>) curLb.getObject("grp_other_lbs", List.class);
                    mesMoLbList.addAll(lbsGrpList);
                }
            }
            // A lot whose is_check is missing or empty counts as unchecked, the same as "n".
            mesMoLbList = mesMoLbList.stream().filter(m -> (m.notExistsOrIsEmpty("is_check") || m.getString("is_check").equals("n"))
                    && "y".equals(m.getString("is_sdcl")))
                    .collect(Collectors.toList());
            if (mesMoLbList.size() > 0) {
                // Only the first unchecked is_sdcl lot is named, though all of them block the
                // pass.
                String lbCode = mesMoLbList.get(0).getString("lb_code");
                throw new BusinessException(messageHelper.getAsFormat("mes.msg.0835", new Object[]{lbCode}));
            }
        }
    }

}
