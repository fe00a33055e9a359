/*
 * Validates and records putting a manufacturing order onto a production line, and reports which
 * order a line should take next. checkPlMo and checkPlBoard validate the line, load the line
 * header and every scheduled order for org_code and pl_code into a scratch row, and then run a
 * fixed chain of filters. Each filter either throws BusinessException, returns, or stores a
 * "result" on params. checkInvest fills params.row with mo_hd, pl_hd, phase_hd, sched_hd,
 * sched_dts, prog_dts, mtrlloc_dts and std_cy, and may queue warnings in msg_list with
 * continue_to_next. saveInvest reads those same row entries to update bs_mo, bs_mo_prog and
 * bs_mo_prog_wp, insert mes_mo_eam rows and write a document log, so it expects a row already
 * built by checkInvest.
 */
package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.qc.qcolmanage.QcOlCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalFirstByLpnService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalFirstByMtrlService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * @Description 谨慎注意：查询和校验方法要做代码结构统一，不轻易参数返回数据。参数传递数据
 */
public class MasInvestService extends BaseService {

    // 注入
    @Autowired
    private ColumnMapHelper columnMapHelper;
    /**
     * Supplies the organization-level parameter bsp152 that ckInvestMoTactics uses to decide
     * whether the line calendar blocks, warns or is ignored.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Supplies the phase-level parameters mesp0022 and mesp0023, which choose how the first-batch
     * and stock-preparation checks react when material is missing.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Used for the line calendar lookup, the standard cycle lookup and the document log insert.
     */
    @Autowired
    private BsService bsService;
    /**
     * Returns the first-batch shortage rows counted by LPN; they are merged with the by-material
     * rows in ckInvestFirstStatOk.
     */
    @Autowired
    private WmsMoMpForUniversalFirstByLpnService wmsMoMpForUniversalFirstByLpnService;
    /**
     * Returns the first-batch shortage rows counted by material; its rows are appended after the
     * by-LPN rows.
     */
    @Autowired
    private WmsMoMpForUniversalFirstByMtrlService wmsMoMpForUniversalFirstByMtrlService;
    /**
     * Called only from invokeMoChangeOlPl, and only when QC is enabled.
     */
    @Autowired
    private QcOlCommonService qcOlCommonService;
    /**
     * Provides the custom hooks run before and after checkInvest and at the end of saveInvest.
     */
    @Autowired
    private MasServiceIntercept masServiceIntercept;

    /**
     * 通过参数PL_CODE、ORG_CODE，取上板工单的结放布顺序判断结果
     *
     * @param params 参数
     * @return :DataRow/DataTable
     */
    public DataRow checkPlBoard(DataRow params) {
        // Requires org_code and pl_code before any lookup runs.
        ckPlMoParams(params);
        // Holds pl_hd, sched_dts and the intermediate result for this call only. It is never
        // returned to the caller.
        DataRow row = new DataRowImpl();
        ckPlMoGetPl(params, row);
        getPlMoSchedDts(params, row);
        // Throws when the count of distinct orders with mo_stat 2 or 3 reaches max_put_count. The
        // table it builds stays on row and is not published to params.
        ckPlMoStatCkBoard(params, row);
        // Applies the order limit only when no open, unfinished order with mo_stat 1 or 5 is on
        // the line.
        ckPlMoStatIdeaBoard(params, row);
        // Throws when the line has no open order, or when none of the open orders has include_pos
        // other than 0.
        ckPlMoStatIncludePosBoard(params, row);
        // Picks the open order with include_pos 1 that has the earliest pbdate and stores it on
        // params as a single DataRow.
        ckPlMoStatInitPbdate(params, row);
        // In this chain only ckPlMoStatInitPbdate writes params.result, and the checks before it
        // either throw or fall through. Reaching this line therefore returns that single
        // earliest-pbdate row.
        return params.getObject("result", DataRow.class);
    }

    /**
     * 通过参数PL_CODE、ORG_CODE，取工单的结放布顺序判断结果
     *
     * @param params 参数
     * @return :DataRow/DataTable
     */
    public DataRow checkPlMo(DataRow params) {
        // Collects the first non-empty result as result_mes, plus the fields of one chosen row
        // copied onto the top level by setPlResultMesTbDate.
        DataRow result = new DataRowImpl();
        ckPlMoParams(params);
        DataRow row = new DataRowImpl();
        ckPlMoGetPl(params, row);
        getPlMoSchedDts(params, row);
        // Publishes a result only when the line already holds max_put_count or more distinct
        // orders with mo_stat 2 or 3. For example, with max_put_count 2 and three such orders, all
        // three rows become result_mes.
        ckPlMoStatCk(params, row);
        // The chain stops at the first check that leaves a result on params, so the later checks
        // run only when the earlier ones produced nothing.
        if (params.existsAndNotEmpty("result")) {
            result.setObject("result_mes", params.getObject("result"));
            // 设置TB_date
            setPlResultMesTbDate(result);
            return result;
        }

        // Publishes a result only when no open, unfinished order with mo_stat 1 or 5 exists. That
        // result is the order with mo_stat 2 or 3 and the latest pbdate.
        ckPlMoStatIdea(params, row);
        if (params.existsAndNotEmpty("result")) {
            result.setObject("result_mes", params.getObject("result"));
            // 设置TB_date
            setPlResultMesTbDate(result);
            return result;
        }

        // Publishes the open order with include_pos 1 and the earliest pbdate. It throws when
        // every open order has include_pos 0, including the case of no open orders at all.
        ckPlMoStatIncludePos(params, row);
        if (params.existsAndNotEmpty("result")) {
            result.setObject("result_mes", params.getObject("result"));
            // 设置TB_date
            setPlResultMesTbDate(result);
            return result;
        }

        // Reached only when ckPlMoStatIncludePos found no open row with include_pos 1.
        ckPlMoStatInitPbdate(params, row);
        // Unlike the branches above, this returns params.result directly as a DataRow and not
        // wrapped under result_mes.
        return params.getObject("result", DataRow.class);
    }

    /**
     * 放布前校验 上线条件是否满足，建模是否正确
     *
     * @param params ORG_CODE,PL_CODE,MO_CODE,PHASE_CODE.PBDATE,ROW
     */
    public void checkInvest(DataRow params) {
        // The custom pre-check hook runs before parameter validation, so it sees params exactly as
        // the caller passed them.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoPutBeforeCheckForApi(params));
        // Validates the required keys and creates params.row when it is absent. The checks that
        // follow depend on this order: ckInvestData stores mo_hd, pl_hd and sched_hd, which the
        // later checks and getInvestProgStdCy read.
        upInvestParams(params);

        // 校验获取工单、排程、工序、mo_hd 和data
        ckInvestData(params);

        // 检查是否是前台工单是否为审核通过不能派工
        ckMoprewkStat(params);

        // 校验pl 是否能派工
        ckInvestMoPl(params);

        // 校验工单是否满足上线条件
        ckInvestMoTactics(params);

        // 校验准备齐套
        ckInvestShareStatOk(params);

        // 校验首批料齐全
        ckInvestFirstStatOk(params);

        // 获取获取BS_MO_PROG
        getInvestGetBsMoProg(params);

        // 获取获取BS_MO_MTRLLOC
        getInvestGetBsMoMtrlLoc(params);

        // 获获取标准产能基础数据，计算并进行赋值
        getInvestProgStdCy(params);
        // The post-check hook runs after std_cy, prog_dts and mtrlloc_dts are on row and after any
        // warnings have been added to msg_list.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoPutCheckForApi(params));
    }

    /**
     * 保存放布
     *
     * @param params 处理参数
     */
    @MasterTransactional
    public void saveInvest(DataRow params) {
        // Requires row in addition to the invest keys. The steps below read mo_hd, prog_dts,
        // mtrlloc_dts and std_cy from that row, so params must come from a completed checkInvest.
        saveInvestParams(params);
        // 更新MO状态
        saveInvestMoStat(params);

        // 更多FTY 数据
        saveInvestBsMoProg(params);

        // 将工单未转出的mo_prog_wp更新为投产
        saveInvestBsMoProgWp(params);

        // 关联设备
        saveInvestMesMoEam(params);

        // 保存工单日志
        saveInvestLog(params);

        // Runs after the document log is written, inside this method marked @MasterTransactional.
        checkHelper.checkCustomInterfaceCall(() -> masServiceIntercept.masMoPutSaveForApi(params));

    }

    /**
     * 调用QC计划与工单有变更
     */
    public void invokeMoChangeOlPl(DataRow params) {
        // Passes params on unchanged, and only when grantHelper reports QC as enabled. Otherwise
        // the call does nothing.
        if (enableQc()) {
            qcOlCommonService.moChangeOlPl(params);
        }
    }

    private boolean enableQc() {
        boolean r = grantHelper.enableQc();
        // 如果存在qc环境
        return r;
    }

    /**
     * 上板筛选 CHK_MO_STAT_INCLUDE_POS_BOARD，工单状态为执行中，或委外在制，有效，可结放布的工单
     *
     * @param params 参数
     */
    private void ckPlMoStatIncludePosBoard(DataRow params, DataRow row) {
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        // Open orders are those with mo_stat 1 or 5 and is_cancel n. The same filter is used by
        // ckPlMoStatIncludePos and ckPlMoStatInitPbdate.
        List<DataRowImpl> dataRows0 = schedDts.stream().filter(b -> (1 == b.getInt("mo_stat") || 5 == b.getInt("mo_stat"))
                && "n".equals(b.getString("is_cancel"))).collect(Collectors.toList());
        // No open order on the line produces the message mes.msg.0254, formatted with pl_code.
        if (dataRows0.size() == 0) {
            String msg = messageHelper.getAsFormat("mes.msg.0254", params.getObject("pl_code"));
            throw new BusinessException(msg);
        }
        // 无可放布工单
        List<DataRowImpl> collect = dataRows0.stream().filter(b -> 0 == b.getInt("include_pos"))
                .collect(Collectors.toList());
        // Throws when every open order has include_pos 0. For example, three open rows all with
        // include_pos 0 give 3 == 3 and throw, while one row with include_pos 1 gives 2 != 3 and
        // passes.
        if (collect.size() == dataRows0.size()) {
            String msg = messageHelper.getAsFormat("mas.msg.2002", params.getObject("pl_code"));
            throw new BusinessException(msg);
        }
    }

    /**
     * 上板筛选 计数 有效预排，有效执行中工单数，大于等于产线最大工单数，不可再放布
     *
     * @param params 参数
     */
    private void ckPlMoStatIdeaBoard(DataRow params, DataRow row) {
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        List<DataRowImpl> dataRows0 = schedDts.stream().filter(
                b -> (1 == b.getInt("mo_stat") || 5 == b.getInt("mo_stat")) && "n".equals(b.getString("is_cancel")) && "n".equals(b.getString("is_over"))).collect(Collectors.toList());
        // Any open, not-cancelled, not-over order with mo_stat 1 or 5 skips the limit check
        // entirely.
        if (dataRows0.size() > 0) {
            return;
        }

        // 有效预排
        List<DataRowImpl> dataRows1 = schedDts.stream()
                .filter(b -> 2 == b.getInt("mo_stat") || 3 == b.getInt("mo_stat")).collect(Collectors.toList());
        if (dataRows1.size() == 0) {
            String msg = messageHelper.getAsFormat("mes.msg.0254", params.getObject("pl_code"));
            throw new BusinessException(msg);
        }
        DataRow plHd = row.getObject("pl_hd", DataRow.class);
        long maxPutCount = plHd.getLong("max_put_count");

        // 工单数量已达上限
        long moCount = dataRows1.stream().map(b -> b.getString("mo_code")).distinct().count();
        // The comparison is strict. With max_put_count 2, two distinct orders pass and three throw
        // mes.msg.0258, formatted with the count and the limit.
        if (moCount > maxPutCount) {
            String msg = messageHelper.getAsFormat("mes.msg.0258", params.getString("pl_code"), moCount, maxPutCount);
            throw new BusinessException(msg);
        }
    }

    /**
     * 上板筛选 预测比较 CHK_MO_STAT_CK_BOARD
     *
     * @param params 参数
     */
    private void ckPlMoStatCkBoard(DataRow params, DataRow row) {
        DataRow plHd = row.getObject("pl_hd", DataRow.class);
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        long maxPutCount = plHd.getLong("max_put_count");
        DataTable result = new DataTable();
        // The table is kept on row only, so this check never changes what checkPlBoard returns.
        row.setObject("result", result);
        List<String> tempMos = new ArrayList<>();
        // tempMos keeps the first row seen for each mo_code, so an order repeated by the joins is
        // counted once.
        schedDts.forEach(b -> {
            if (tempMos.contains(b.getString("mo_code"))) {
                return;
            }
            tempMos.add(b.getString("mo_code"));
            int moStat = b.getInt("mo_stat");
            // Only orders with mo_stat 2 or 3 are added to the table.
            if (2 == moStat || 3 == moStat) {
                // 2有效，3 委外工序
                result.add(b);
            }
        });

        // The comparison is non-strict. With max_put_count 3, three distinct orders already throw.
        if (result.size() >= maxPutCount) {
            String msg = messageHelper.getAsFormat("mes.msg.0258", plHd.getString("pl_code"), result.size(), maxPutCount);
            throw new BusinessException(msg);
        }
    }

    /**
     * 保存放布工序抛转分区数据
     *
     * @param params 参数
     */
    private void saveInvestBsMoProgWp(DataRow params) {
        // Sets wp_stat to 2 on every bs_mo_prog_wp row of the order whose tf_code is null. Rows
        // that already have a tf_code are left unchanged.
        String sql = "update bs_mo_prog_wp set \n" +
                "wp_stat=:wp_stat," +
                "updated_by =:updated_by," +
                "updated_date=:updated_date,\n" +
                "tb_date=:tb_date," +
                "tb_user=:tb_user\n" +
                " where org_code=:org_code and mo_code=:mo_code and \n" +
                " tf_code is null ";
        DataRow up = new DataRowImpl();
        // The value 2 is written as a fixed literal and does not depend on any input.
        up.setObject("wp_stat", 2);
        up.setObject("updated_by"
                , requestHelper.getUser().getUserCode());
        // updated_date and tb_date each come from their own server-time call.
        up.setObject("updated_date", masterDaoHelper.getServerDateTime());
        up.setObject("tb_user", requestHelper.getUser().getUserCode());
        up.setObject("tb_date", masterDaoHelper.getServerDateTime());
        up.setObject("org_code", params.getObject("org_code"));
        up.setObject("mo_code", params.getObject("mo_code"));
        // Updating no rows is not treated as an error.
        masterDaoHelper.update(sql, up);
    }

    /**
     * 放布保存参数检验
     *
     * @param params 处理参数
     */
    private void saveInvestParams(DataRow params) {
        // Requires the same keys as upInvestParams plus row, which must carry the data that
        // checkInvest collected.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "pbdate", "phase_code", "row"}, 1 + 2);

    }

    /**
     * 前台工单验证
     */
    private void ckMoprewkStat(DataRow params) {
        // Reads mo_hd, so this check must run after ckInvestData has stored it.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // Ordering by seq descending makes the first row the latest bs_mo_prog entry of the order.
        String sql = "select moprewk_stat from bs_mo_prog where org_code =:org_code and \n" +
                "mo_code =:mo_code order by seq desc ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", moHd.getObject("org_code"));
        temp.setObject("mo_code", moHd.getObject("mo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        // An order with no bs_mo_prog rows passes this check.
        if (dts.isNotEmpty()) {
            DataRow dataRow = dts.get(0);
            // A latest moprewk_stat of 1 or 2 blocks the invest. The message shows the display
            // name that columnMapHelper maps from the numeric code.
            if (1 == dataRow.getInt("moprewk_stat") || 2 == dataRow.getInt("moprewk_stat")) {
                String value = columnMapHelper.getColumnValueName("moprewk_stat", dataRow.getInt("moprewk_stat"));
                String msg = messageHelper.getAsFormat("bs.msg.3106", moHd.getString("mo_code"), value);
                throw new BusinessException(msg);
            }
        }

    }

    /**
     * 投产校验获取工单、排程、工序、 data
     */
    private void ckInvestData(DataRow params) {
        // 校验工单数据
        checkInvestDataMo(params);
        // 校验产线数据
        checkInvestDataPl(params);
        // 校验工序数据
        checkInvestDataPhase(params);
        // 校验排程数据
        checkInvestDataSched(params);
    }

    /**
     * 验证工单是否为产线最早的预排工单
     *
     * @param params MO_CODE，PBDATE
     */
    private void checkInvestMoDate(DataRow params) {
        // 获取最早排程
        DataRow dataRow = checkPlMo(params);
        // Skips the comparison when either side has no mo_code.
        if (params.notExistsOrIsEmpty("mo_code") || dataRow.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        // The same order as the one checkPlMo returned always passes. A different order is
        // rejected only when the returned row's mo_stat is neither 2 nor 3.
        if (!params.getString("mo_code").equals(dataRow.getString("mo_code"))) {
            if (2 != dataRow.getInt("mo_stat") && 3 != dataRow.getInt("mo_stat")) {
                // 工单不是预排最早的工单，且最早工单不是正常预排状态
                String msg = messageHelper.getAsFormat("bs.msg.2577", params.getString("mo_code"), dataRow.getString("mo_code"));
                throw new BusinessException(msg);
            }
        }
    }

    /**
     * 投产校验 获取排程
     */
    private void checkInvestDataSched(DataRow params) {
        // The check flags passed in check_type go to checkHelper.checkData as given, and the
        // loaded schedule row comes back from it.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo_sched");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1 + 8);
        DataRow dataRow = checkHelper.checkData(in);
        // 跳过才需要进行校验工单独有的字段
        if (params.existsAndNotEmpty("is_skip_data") && "y".equals(params.getString("is_skip_data"))) {
            // 排程日期不一致：{0} 的排程日期：{1}不一致
            if (CoreUtils.truncateMillisecond(dataRow.getDate("pbdate")).compareTo(params.getDate("pbdate")) != 0) {
                String msg = messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), messageHelper.getColumn("pbdate"));
                throw new BusinessException(msg);
            }
            // StringUtils.equals treats two nulls as equal, so a missing pl_code on both sides
            // passes.
            if (!StringUtils.equals(params.getString("pl_code"), dataRow.getString("pl_code"))) {
                String msg = messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), messageHelper.getColumn("pl_code"));
                throw new BusinessException(msg);
            }
        }
        // sched_hd later supplies person_num, pl_code and the fallback std_cy to
        // getInvestProgStdCy.
        row.setObject("sched_hd", dataRow);
    }

    /**
     * 投产校验 工序校验
     */
    private void checkInvestDataPhase(DataRow params) {
        // Reads mo_hd.phase_code, so checkInvestDataMo must have run first.
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_phase");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("phase_code", moHd.getObject("phase_code"));
        in.setLong("check_type", 1 + 8);
        DataRow dataRow = checkHelper.checkData(in);
        // Only phase_type 5 is accepted. getPlMoSchedDts also filters on bs_phase.phase_type = 5.
        if (5 != dataRow.getInt("phase_type")) {
            String msg = messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), messageHelper.getColumn("phase_type"));
            throw new BusinessException(msg);
        }
        // phase_hd is stored on row alongside mo_hd.
        row.setObject("phase_hd", dataRow);
    }

    /**
     * 投产校验 产线
     */
    private void checkInvestDataPl(DataRow params) {
        // Loads the line through checkHelper.checkData, which returns the row stored as pl_hd.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_pl");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pl_code", params.getObject("pl_code"));
        in.setLong("check_type", 4096 + 8 + 1);
        DataRow dataRow = checkHelper.checkData(in);
        // pl_hd supplies max_put_count to ckInvestMoPl.
        params.getObject("row", DataRow.class).setObject("pl_hd", dataRow);
    }

    /**
     * 投产校验 工单
     */
    private void checkInvestDataMo(DataRow params) {
        // Loads the order through checkHelper.checkData with the flags given in check_type.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 16777216 + 2048 + 1);
        DataRow dataRow = checkHelper.checkData(in);
        // These extra checks run only when is_skip_data is y. Here pbdate is compared with the
        // stored value truncated to the second, and only when both sides have one.
        if (params.existsAndNotEmpty("is_skip_data") && "y".equals(params.getString("is_skip_data"))) {
            // Each failure below reuses message bs.msg.2501 and names the offending column through
            // messageHelper.getColumn.
            if ("y".equals(dataRow.getString("is_cancel"))) {
                // 获取字段无效：{0}，{1}为y
                String msg = messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), messageHelper.getColumn("is_cancel"));
                throw new BusinessException(msg);
            }
            // An order with include_pos 0 is rejected here, matching the include_pos filter used
            // by the line checks.
            if (0 == dataRow.getInt("include_pos")) {
                String msg = messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), messageHelper.getColumn("include_pos"));
                throw new BusinessException(msg);
            }

            // The phase_code passed in must match the order's own phase_code.
            if (!StringUtils.equals(params.getString("phase_code"), dataRow.getString("phase_code"))) {
                String msg = messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), messageHelper.getColumn("phase_code"));
                throw new BusinessException(msg);

            }
            // The same input row is cleared and reused to load the order's schedule with only
            // check flag 1.
            in.clear();
            in.setString("model_code", "bs_mo_sched");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1);
            // The schedule's pl_code must equal the requested line.
            DataRow dataRow2 = checkHelper.checkData(in);
            if (!StringUtils.equals(params.getString("pl_code"), dataRow2.getString("pl_code"))) {
                String msg = messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), messageHelper.getColumn("pl_code"));
                throw new BusinessException(msg);
            }
            if (params.existsAndNotEmpty("pbdate") && dataRow2.existsAndNotEmpty("pbdate") && params.getDate("pbdate").getTime() != CoreUtils.truncateMillisecond(dataRow2.getDate("pbdate")).getTime()) {
                String msg = messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), messageHelper.getColumn("pbdate"));
                throw new BusinessException(msg);
            }

        }
        // mo_hd is stored whether or not the extra checks ran.
        params.getObject("row", DataRow.class).setObject("mo_hd", dataRow);
    }

    /**
     * 上板筛选 CHK_MO_STAT_INIT_PBDATE，取最早的正常预排工单
     *
     * @param params 参数
     */
    private void ckPlMoStatInitPbdate(DataRow params, DataRow row) {
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        // Keeps the open orders: mo_stat 1 or 5 and is_cancel n.
        List<DataRowImpl> dataRows0 = schedDts.stream().filter(b -> (1 == b.getInt("mo_stat") || 5 == b.getInt("mo_stat")) && "n".equals(b.getString("is_cancel"))).collect(Collectors.toList());
        // Keeps only open orders with include_pos 1.
        List<DataRowImpl> collect = dataRows0.stream().filter(b -> 1 == b.getInt("include_pos")).collect(Collectors.toList());
        // Sorts by pbdate ascending, so the first element is the earliest scheduled order.
        List<DataRowImpl> initPbdate = collect.stream().sorted(Comparator.comparing(j -> j.getDate("pbdate"), Comparator.naturalOrder())).collect(Collectors.toList());
        DataRowImpl dataRow = initPbdate.get(0);
        // Copies only the display fields of the chosen row through getCkPlResultData.
        DataRow resultRow = getCkPlResultData(params, row, dataRow);
        // Stored as a single DataRow, unlike ckPlMoStatIncludePos and ckPlMoStatIdea, which wrap
        // their row in a DataTable.
        params.setObject("result", resultRow);
    }

    /**
     * 获取上板筛选结果
     *
     * @param params 处理参数
     * @param row    处理参数
     * @param dataRow 数据查询行
     * @return 结果
     */
    private DataRowImpl getCkPlResultData(DataRow params, DataRow row, DataRowImpl dataRow) {
        // org_code comes from params and pl_code and pl_name come from pl_hd. Every other field
        // comes from the chosen schedule row.
        DataRow plHd = row.getObject("pl_hd", DataRow.class);
        DataRowImpl result = new DataRowImpl();
        // tb_date and include_pos are not copied, so callers that need tb_date read it from the
        // full rows instead.
        result.setObject("org_code", params.getObject("org_code"));
        result.setObject("org_name", dataRow.getObject("org_name"));
        result.setObject("pl_code", plHd.getObject("pl_code"));
        result.setObject("pl_name", plHd.getObject("pl_name"));
        result.setObject("mo_code", dataRow.getObject("mo_code"));
        result.setObject("erp_mo", dataRow.getObject("erp_mo"));
        result.setObject("prod_code", dataRow.getObject("prod_code"));
        result.setObject("prod_name", dataRow.getObject("prod_name"));
        result.setObject("prod_desc", dataRow.getObject("prod_desc"));
        result.setObject("cust_code", dataRow.getObject("cust_code"));
        result.setObject("cust_name", dataRow.getObject("cust_name"));
        result.setObject("p_qty", dataRow.getObject("p_qty"));
        result.setObject("pbdate", dataRow.getObject("pbdate"));
        result.setObject("pedate", dataRow.getObject("pedate"));
        result.setObject("mo_stat", dataRow.getObject("mo_stat"));
        result.setObject("mo_type", dataRow.getObject("mo_type"));
        result.setObject("phase_code", dataRow.getObject("phase_code"));
        return result;
    }

    /**
     * 上板筛选 CHK_MO_STAT_INCLUDE_POS_N，可结放布工单 工单状态为执行中，或委外在制，有效，可结放布
     *
     * @param params 参数
     */
    private void ckPlMoStatIncludePos(DataRow params, DataRow row) {
        // Uses the same open-order filter as ckPlMoStatIncludePosBoard.
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        List<DataRowImpl> dataRows0 = schedDts.stream().filter(b -> (1 == b.getInt("mo_stat") || 5 == b.getInt("mo_stat")) && "n".equals(b.getString("is_cancel"))).collect(Collectors.toList());
        // 无可放布工单
        List<DataRowImpl> collect = dataRows0.stream().filter(b -> 0 == b.getInt("include_pos")).collect(Collectors.toList());
        // When there are no open orders both lists are empty, so 0 == 0 throws mas.msg.2002 here.
        // The board variant reports mes.msg.0254 in that case instead.
        if (collect.size() == dataRows0.size()) {
            String msg = messageHelper.getAsFormat("mas.msg.2002", params.getObject("pl_code"));
            throw new BusinessException(msg);
        }
        // Only rows with include_pos exactly 1 are candidates.
        List<DataRowImpl> dataRows1 = dataRows0.stream().filter(b -> 1 == b.getInt("include_pos")).collect(Collectors.toList());
        // With no candidates, no result is set and checkPlMo moves on to ckPlMoStatInitPbdate.
        if (dataRows1.isEmpty()) {
            return;
        }
        // Sorts ascending by pbdate, so the earliest open candidate is taken.
        List<DataRowImpl> initPbdate = dataRows1.stream().sorted(Comparator.comparing(j -> j.getDate("pbdate"), Comparator.naturalOrder())).collect(Collectors.toList());
        DataRowImpl dataRow = initPbdate.get(0);
        DataRowImpl resultRow = getCkPlResultData(params, row, dataRow);
        // The row is wrapped in a DataTable because checkPlMo stores it as result_mes and
        // setPlResultMesTbDate reads result_mes as a table.
        DataTable result = new DataTable();
        result.add(resultRow);
        params.setObject("result", result);
    }

    /**
     * 上板筛选 CHK_MO_STAT_IDEA 计数 有效预排，有效执行中工单数，大于等于产线最大工单数，不须再放布
     *
     * @param params 参数
     */
    private void ckPlMoStatIdea(DataRow params, DataRow row) {
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        // The gate is the same as in ckPlMoStatIdeaBoard: any open, unfinished order means this
        // check returns without a result.
        List<DataRowImpl> dataRows0 = schedDts.stream().filter(
                b -> (1 == b.getInt("mo_stat") || 5 == b.getInt("mo_stat")) && "n".equals(b.getString("is_cancel")) && "n".equals(b.getString("is_over"))).collect(Collectors.toList());
        if (dataRows0.size() > 0) {
            return;
        }

        // 有效预排
        List<DataRowImpl> dataRows1 = schedDts.stream()
                .filter(b -> 2 == b.getInt("mo_stat") || 3 == b.getInt("mo_stat")).collect(Collectors.toList());
        // No order with mo_stat 2 or 3 on the line throws with mes.msg.0254.
        if (dataRows1.size() == 0) {
            String msg = messageHelper.getAsFormat("mes.msg.0254", params.getObject("pl_code"));
            throw new BusinessException(msg);
        }
        // reverseOrder puts the latest pbdate first. This is the opposite of ckPlMoStatIncludePos,
        // which takes the earliest.
        List<DataRowImpl> initPbdate = dataRows1.stream().sorted(Comparator.comparing(j -> j.getDate("pbdate"), Comparator.reverseOrder())).collect(Collectors.toList());
        DataRowImpl dataRow = initPbdate.get(0);
        DataRowImpl resultRow = getCkPlResultData(params, row, dataRow);
        DataTable result = new DataTable();
        result.add(resultRow);
        // Publishing a result here makes checkPlMo return without running the include_pos checks.
        params.setObject("result", result);

    }

    /**
     * 上板筛选 预测比较 CHK_MO_STAT_CK
     *
     * @param params 参数
     */
    private void ckPlMoStatCk(DataRow params, DataRow row) {
        DataRow plHd = row.getObject("pl_hd", DataRow.class);
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        long maxPutCount = plHd.getLong("max_put_count");

        DataTable result = new DataTable();
        // The table is placed on row before filling, and ckPlMoStatCkSetData reads it back from
        // there.
        row.setObject("result", result);
        List<String> tempMos = new ArrayList<>();
        // Keeps one row per mo_code, and only when that first row has mo_stat 2 or 3.
        schedDts.forEach(b -> {
            if (tempMos.contains(b.getString("mo_code"))) {
                return;
            }
            tempMos.add(b.getString("mo_code"));
            int moStat = b.getInt("mo_stat");
            if (2 == moStat || 3 == moStat) {
                // 2有效，3 委外工序
                result.add(b);
            }
        });
        // The comparison is non-strict. With max_put_count 2, two distinct orders already publish
        // the table.
        if (result.size() >= maxPutCount) {
            // 设置tb_date
            ckPlMoStatCkSetData(params, row);
            // The same table is now held under result on both row and params.
            params.setObject("result", result);
        }

    }

    /**
     * 设置检查上板返回数据里面不完整的数据 如tb_date
     *
     * @param params 参数
     * @param row    返回数据集
     */
    private void ckPlMoStatCkSetData(DataRow params, DataRow row) {
        DataTable result = row.getObject("result", DataTable.class);
        // Runs one query for each result row to look up bs_mo_prog by org_code and mo_code.
        result.forEach(b -> {
            // The query orders by seq descending, so the row returned by selectOne is read for
            // tb_date.
            String sql = "select global_id ,seq ,tb_date  from bs_mo_prog where org_code =:org_code and mo_code =:mo_code order by seq desc ";
            DataRow in = new DataRowImpl();
            in.setObject("org_code", b.getObject("org_code"));
            in.setObject("mo_code", b.getObject("mo_code"));
            DataRow dataRow = masterDaoHelper.selectOne(sql, in);
            // The row keeps the tb_date it already had when no bs_mo_prog row exists or the stored
            // tb_date is null.
            if (null != dataRow && dataRow.existsAndNotNull("tb_date")) {
                b.setObject("tb_date", dataRow.getObject("tb_date"));
            }
        });

    }

    /**
     * 获取上板筛选产线
     *
     * @param params 参数
     */
    private void ckPlMoGetPl(DataRow params, DataRow row) {
        // model_code is set with setObject here, while checkInvestDataPl uses setString.
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_pl");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pl_code", params.getObject("pl_code"));
        // The flag set differs from checkInvestDataPl by an extra added value.
        in.setLong("check_type", 134217728 + 4096 + 8 + 1);
        DataRow dataRow = checkHelper.checkData(in);
        // pl_hd supplies max_put_count to the count checks and pl_code and pl_name to
        // getCkPlResultData.
        row.setObject("pl_hd", dataRow);
    }

    /**
     * 上板筛选 获取产线工单预排
     *
     * @param params 参数
     */
    private void getPlMoSchedDts(DataRow params, DataRow row) {
        // Conditions in the where clause on bs_mo_sched and bs_phase drop rows that those left
        // joins did not match, so only scheduled orders on this line with phase_type 5 and
        // cal_res_type 1 remain. Several bs_mo_prog rows with a null tf_code, or several
        // schedules, repeat an order, which is why the callers deduplicate by mo_code.
        String sql = "select bs_mo.is_over,bs_mo_prog.tb_date,bs_mo.include_pos,bs_mo.org_code,bs_mo.global_id,bs_mo.mo_code,\n" +
                "bs_mo.mo_stat,bs_mo_sched.pl_code,ims_org.org_name,\n" +
                "bs_mo.erp_mo,bs_mo.prod_code,prod.prod_name,bs_mo.cust_code,\n" +
                "bs_cust.cust_name,bs_mo.p_qty,bs_mo_sched.pbdate,bs_mo_sched.pedate,\n" +
                "bs_mo.mo_type,bs_mo.phase_code,bs_mo.is_cancel,prod.prod_desc  \n" +
                "from bs_mo\n" +
                "left join bs_mo_prog on bs_mo.org_code = bs_mo_prog.org_code and bs_mo_prog.mo_code = bs_mo.mo_code and bs_mo_prog.tf_code is null \n" +
                "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code \n" +
                "and bs_mo_sched.mo_code = bs_mo.mo_code \n" +
                "left join ims_org on ims_org.org_code = bs_mo.org_code \n" +
                "left join vi_bs_prod prod on prod.org_code = bs_mo.org_code and prod.prod_code = bs_mo.prod_code \n" +
                "left join bs_cust on bs_cust.cust_code = bs_mo.cust_code \n" +
                "left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code\n" +
                "where bs_mo_sched.org_code =:org_code and bs_mo_sched.pl_code = :pl_code \n" +
                "and bs_phase.phase_type = 5 and bs_phase.cal_res_type = 1 ";
        // 按组织编码产线编码筛选
        DataRow in = new DataRowImpl();
        // Only org_code and pl_code are bound as query parameters.
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pl_code", params.getObject("pl_code"));
        DataTable dts = masterDaoHelper.select(sql, in);
        // Replaces any earlier sched_dts. ckInvestMoPl calls this again on params.row during
        // checkInvest.
        row.setObject("sched_dts", dts);
    }

    /**
     * 上板筛选校验检验参数 ck_pl_mo_params
     *
     * @param params 参数
     */
    private void ckPlMoParams(DataRow params) {
        // Both keys must be present before the line is looked up.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code"}, 1 + 2);

    }

    /**
     * 获取获取BS_MO_MTRLLOC,ROW
     */
    private void getInvestGetBsMoMtrlLoc(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // The condition md.is_vm_dev = 'n' in the where clause also drops locations whose device
        // or device model did not join, because null never equals 'n'.
        String sql = "select loc.mtrlloc_id, loc.org_code, loc.mo_code, loc.wp_code, loc.pl_code, \n" +
                "loc.dev_code, loc.sub_code, loc.pos_code, loc.mtrl_code, loc.is_main, \n" +
                "loc.main_code, loc.dosage, loc.point_str, loc.sku_code, loc.pos_type, \n" +
                "loc.fed_desc, loc.top_dosage, loc.bot_dosage, loc.fbl_cmp, loc.nctl_ld, \n" +
                "loc.verb_code, loc.pole_value, loc.track_num, loc.is_mixed, loc.locgrp_flag, \n" +
                "loc.prod_dosage from bs_mo_mtrlloc loc" +
                "\nleft join bs_dev dev on dev.org_code = loc.org_code and loc.dev_code = dev.dev_code " +
                "\nleft join bs_dev_md md on md.org_code = dev.org_code and md.dmd_code = dev.dmd_code " +
                "\nwhere md.is_vm_dev = 'n' and loc.org_code = :org_code and loc.mo_code = :mo_code  ";
        DataRow loc = new DataRowImpl();
        loc.setObject("org_code", params.getObject("org_code"));
        loc.setObject("mo_code", params.getObject("mo_code"));
        loc.setObject("pl_code", params.getObject("pl_code"));
        // The query result is taken as is, and an empty result is not an error at this step.
        DataTable dts = masterDaoHelper.select(sql, loc);
        // saveInvestMesMoEam reads this table to link the listed devices to the order.
        row.setObject("mtrlloc_dts", dts);
    }

    /**
     * 获取获取BS_MO_PROG
     */
    private void getInvestGetBsMoProg(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // Loads every bs_mo_prog row of the order, including rows that have a tf_code.
        String sql1 = "select seq, pl_code, tb_date, tb_user,  ld_edate, ld_dpart, tse_date, \n" +
                " tse_user, tf_date, tf_user, tf_code, std_cy \n" +
                " from bs_mo_prog  where org_code =:org_code and mo_code =:mo_code ";
        DataRow prog = new DataRowImpl();
        prog.setObject("org_code", params.getObject("org_code"));
        prog.setObject("mo_code", params.getObject("mo_code"));
        DataTable dts = masterDaoHelper.select(sql1, prog);
        // An order with no bs_mo_prog rows cannot be invested and throws bs.msg.2502. This also
        // guarantees saveInvestBsMoProg a non-empty table.
        if (dts.isEmpty()) {
            // msgString：计划或用户异常，工单：{0}，未找到可投产计划，或用户有误
            String msg = messageHelper.getAsFormat("bs.msg.2502", params.getString("mo_code"));
            throw new BusinessException(msg);
        }
        // saveInvestBsMoProg uses prog_dts to decide between inserting a new row and updating the
        // existing ones.
        row.setObject("prog_dts", dts);
    }

    /**
     * 校验首批料是否齐全
     *
     * @param params ORG_CODE,MO_CODE,ROW
     */
    private void ckInvestFirstStatOk(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        // mesp0022 selects the behavior: 0 skips the check, 1 warns and allows continuing, 2 warns
        // and sets continue_to_next to n. Any other value stores the shortage table without a
        // message.
        int bsp022 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0022", true);
        if (bsp022 == 0) {
            return;
        }
        // mo_mp_stat 2 on the order skips the shortage lookup.
        if (2 == moHd.getInt("mo_mp_stat")) {
            return;
        }
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", orgCode);
        temp.setObject("mo_code", moHd.getObject("mo_code"));
        temp.setObject("phase_code", phaseCode);
        DataTable mpMnMtrlDtTableForThird = wmsMoMpForUniversalFirstByLpnService.getMpMnMtrlDtTableForThird(temp);
        DataTable mnMtrlDtTableForThird = wmsMoMpForUniversalFirstByMtrlService.getMpMnMtrlDtTableForThird(temp);
        // Merges the by-LPN rows and then the by-material rows into one table.
        DataTable temps = new DataTable();
        if (mpMnMtrlDtTableForThird.isNotEmpty()) {
            temps.addRows(mpMnMtrlDtTableForThird.getRows());
        }
        if (mnMtrlDtTableForThird.isNotEmpty()) {
            temps.addRows(mnMtrlDtTableForThird.getRows());
        }
        // mp_lack_table is stored even when it is empty.
        params.setObject("mp_lack_table", temps);
        // 表不为空返回提示
        if (temps.isEmpty()) {
            return;
        }
        if (temps.isNotEmpty()) {
            // Each shortage row gets a new global_id from uuidHelper.
            temps.forEach(b -> {
                b.setObject("global_id", uuidHelper.next());
            });
        }
        if (bsp022 == 1) {
            // 用户组织：{0}工单：{1}有首批未满足，是否要继续投产
            String msg = messageHelper.getAsFormat("mes.msg.0263", params.getString("mo_code"));
            addInvestMsg(params, msg);
            // continue_to_next y means the caller may proceed after showing the warning.
            params.setObject("continue_to_next", "y");
        }
        if (bsp022 == 2) {
            // 用户组织：{0}工单：{1}有首批未满足，是否要继续叠单
            String msg = messageHelper.getAsFormat("mes.msg.0264", params.getString("mo_code"));
            addInvestMsg(params, msg);
            // Option 2 also only adds a message. It signals through continue_to_next n and does
            // not throw.
            params.setObject("continue_to_next", "n");
        }


    }

    /**
     * 校验备料是否齐全
     *
     * @param params ORG_CODE,MO_CODE,ROW
     */
    private void ckInvestShareStatOk(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        // mesp0023 selects the behavior: 0 skips the check, 1 warns, 2 throws. Other values make
        // the count query run without any effect.
        int bsp023 = bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0023", true);
        if (bsp023 == 0) {
            return;
        }
        // Counts the LPNs whose mn_code_t is this order and whose lpn_mp_stat equals the bound
        // value 6.
        String sql = "select count(*) qty from bs_mn_lpn \n" +
                "where org_code = :org_code and mn_code_t=:mo_code and lpn_mp_stat = :lpn_mp_stat ";
        DataRow mn = new DataRowImpl();
        mn.setObject("org_code", params.getObject("org_code"));
        mn.setObject("mo_code", params.getObject("mo_code"));
        mn.setObject("lpn_mp_stat", 6);
        DataRow count = masterDaoHelper.selectOne(sql, mn);
        long qty = count.getLong("qty");
        // No such LPN means the check passes.
        if (qty == 0) {
            return;
        }
        if (bsp023 == 1) {
            // msgString：用户组织：{0}，有{1}LPN未满足备料，是否要继续投产
            String msg = messageHelper.getAsFormat("mes.msg.0261", qty, params.getString("mo_code"));
            addInvestMsg(params, msg);
            params.setObject("continue_to_next", "y");
        }
        if (bsp023 == 2) {
            // msgString：用户组织：{0}，有{1}LPN未满足备料，不允许继续投产
            String msg = messageHelper.getAsFormat("mes.msg.0262", qty, params.getString("mo_code"));
            // Option 2 stops the invest outright instead of queueing a warning.
            throw new BusinessException(msg);
        }

    }


    /**
     * 校验工单投产条件
     *
     * @param params 处理参数
     */
    private void ckInvestMoTactics(DataRow params) {
        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        // 取当前投产时间段
        int bsp152 = bsOrgPrmService.getInt(orgCode, "bsp152", true);
        if (bsp152 == 1) {
            return;
        }
        DataRow calDataParam = DataRowImpl.create();
        // Queries the line's calendar for the window from the server time to three minutes later.
        calDataParam.setInt("obj_type", 2);
        calDataParam.setString("org_code", orgCode);
        calDataParam.setString("obj_code", plCode);
        calDataParam.setDate("b_ofdate", masterDaoHelper.getServerDateTime());
        calDataParam.setDate("e_ofdate", DateTimeUtils.addMinutes(masterDaoHelper.getServerDateTime(), 3));
        DataTable calDetailDataSet = bsService.bsGetObjCalDataSet(calDataParam);
        // A line with no calendar entry in that window passes.
        if (calDetailDataSet.isEmpty()) {
            return;
        }
        // Sorts by b_ofdate ascending, so the earliest segment in the window decides.
        List<DataRowImpl> list = calDetailDataSet.stream().sorted(Comparator.comparing(dataRow1 -> dataRow1.getDate("b_ofdate"))).collect(Collectors.toList());
        DataRowImpl dataRow = list.get(0);
        // In strict mode a segment with time_type 0 throws bs.msg.2504, and any type other than 1
        // or 3 throws bs.msg.2506. For example, a time_type of 2 throws bs.msg.2506.
        if (bsp152 == 3) {
            String msg = "";
            // 检查是否为下班
            if (0 == dataRow.getInt("time_type")) {
                // msgString = "非上班时间段，允许投产自检验修改为严格禁止";
                msg = messageHelper.get("bs.msg.2504");
                throw new BusinessException(msg);
            } else if (1 != dataRow.getInt("time_type") && 3 != dataRow.getInt("time_type")) {
                // msgString = "非产线有效生产时间段，允许投产自检验修改为严格禁止";
                msg = messageHelper.get("bs.msg.2506");
                throw new BusinessException(msg);
            }

        }
        // In warning mode time_type 0 adds bs.msg.2504 and returns, and any type other than 1 or 3
        // adds bs.msg.2505. Both set continue_to_next to y.
        if (bsp152 == 2) {
            String msg = "";
            if (0 == dataRow.getInt("time_type")) {
                // "非上班时间段，允许投产自检验修改为警告"
                msg = messageHelper.get("bs.msg.2504");
                addInvestMsg(params, msg);
                params.setObject("continue_to_next", "y");
                return;
            }
            if (1 != dataRow.getInt("time_type") && 3 != dataRow.getInt("time_type")) {
                msg = messageHelper.get("bs.msg.2505");
                addInvestMsg(params, msg);
                params.setObject("continue_to_next", "y");
            }
        }
    }

    /**
     * 增加提示消息
     *
     * @param params 处理参数
     * @param msg    错误信息
     */
    private void addInvestMsg(DataRow params, String msg) {
        // Appends to the existing list in place. This requires the object stored under msg_list to
        // be a mutable List.
        if (params.exists("msg_list")) {
            List<String> msgList = params.getObject("msg_list", List.class);
            msgList.add(msg);
            params.setObject("msg_list", msgList);
        } else {
            // The first message creates the list, so msg_list exists only when at least one
            // warning was raised.
            List<String> msgList = new ArrayList<>();
            msgList.add(msg);
            params.setObject("msg_list", msgList);
        }

    }

    /**
     * 投产校验产线是否能排程工单投产
     *
     * @param params 参数
     */
    private void ckInvestMoPl(DataRow params) {
        // Requires pl_hd, which ckInvestData stores first.
        DataRow row = params.getObject("row", DataRow.class);
        // Reloads the line's scheduled orders into params.row as sched_dts.
        getPlMoSchedDts(params, row);
        DataRow plHd = row.getObject("pl_hd", DataRow.class);
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        long maxPutCount = plHd.getLong("max_put_count");
        DataTable result = new DataTable();
        // Overwrites any earlier result on row with the table of preschedule orders.
        row.setObject("result", result);
        List<String> tempMos = new ArrayList<>();
        schedDts.forEach(b -> {
            int moStat = b.getInt("mo_stat");
            // Checks the status before deduplicating, so only orders with mo_stat 2 or 3 are
            // counted, once per mo_code.
            if ((2 == moStat || 3 == moStat) && !tempMos.contains(b.getString("mo_code"))) {
                // 2有效，3 委外工序
                tempMos.add(b.getString("mo_code"));
                result.add(b);
            }
        });
        // Counts the distinct preschedule MOs already on the line plus this MO, as ckPlMoStatCk
        // does. With max_put_count 3, two MOs give 3 > 3, which is false, so it passes; three MOs
        // give 4 > 3 and it throws.
        if (result.size() + 1 > maxPutCount) {
            // 产线{0}的预排工单个数已经超过最大上板数{1}不能继续投产{2}
            String msg = messageHelper.getAsFormat("mes.msg.0258", params.getString("pl_code"), result.size(), maxPutCount);
            throw new BusinessException(msg);
        }
    }

    /**
     * 放布参数检验
     *
     * @param params 处理参数
     */
    private void upInvestParams(DataRow params) {
        // The required keys are the same as for saveInvestParams except row, which this method
        // supplies itself.
        checkHelper.checkParams(params, new String[]{"org_code", "pl_code", "mo_code", "pbdate", "phase_code"}, 1 + 2);
        // An existing row is kept, so values a caller has already put on it survive into the
        // checks.
        if (params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }

    }

    /**
     * 保存放布日志
     *
     * @param params 处理参数
     */
    private void saveInvestLog(DataRow params) {
        // log_hd is filled by saveInvestMoStat and by the bs_mo_prog insert or update, and in
        // saveInvest those always run before this step.
        DataRow row = params.getObject("row", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        // 设置组织、事件类型、单据
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        // The event code and the document source type 3 are fixed literals.
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00013");
        bsLogDto.getBody().setObject("doc_code", params.getObject("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        if (row.exists("log_hd")) {
            DataRow logHd = row.getObject("log_hd", DataRow.class);
            // The bs_mo and bs_mo_prog sections are added whenever log_hd exists, even when none
            // of the listed fields are present.
            DataRow otherRowBsMo = bsLogDto.add("bs_mo");
            if (logHd.existsAndNotEmpty("mo_stat")) {
                otherRowBsMo.addAll(logHd, new String[]{"mo_stat", "old_mo_stat"});
            }
            DataRow otherRowBsMoProg = bsLogDto.add("bs_mo_prog");
            if (logHd.existsAndNotEmpty("tb_date")) {
                otherRowBsMoProg.addAll(logHd, new String[]{"tb_date"});
            }
            if (logHd.existsAndNotEmpty("tb_user")) {
                otherRowBsMoProg.addAll(logHd, new String[]{"tb_user"});
            }

            // old_tb_user is present only when existing bs_mo_prog rows were updated, not when a
            // new row was inserted.
            if (logHd.existsAndNotEmpty("old_tb_user")) {
                otherRowBsMoProg.addAll(logHd, new String[]{"old_tb_user"});
            }
            // std_cy and old_std_cy are copied only when they are present on log_hd.
            if (logHd.existsAndNotEmpty("std_cy")) {
                otherRowBsMoProg.addAll(logHd, new String[]{"std_cy"});
            }

            if (logHd.existsAndNotEmpty("old_std_cy")) {
                otherRowBsMoProg.addAll(logHd, new String[]{"old_std_cy"});
            }
        }
        // 插入主表
        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * 工单在放布时，需关联工单所需设备
     *
     * @param params 处理参数
     */
    private void saveInvestMesMoEam(DataRow params) {
        // Reads mtrlloc_dts, which getInvestGetBsMoMtrlLoc stores during checkInvest.
        DataRow row = params.getObject("row", DataRow.class);
        DataTable mtrllocDts = row.getObject("mtrlloc_dts", DataTable.class);
        // No material locations means no device links are written.
        if (mtrllocDts.isEmpty()) {
            return;
        }
        DataTable adds = new DataTable();
        mtrllocDts.forEach(b -> {
            // Locations with an empty dev_code or the value "-" get no device link.
            if (b.notExistsOrIsEmpty("dev_code")) {
                return;
            }
            if ("-".equals(b.getString("dev_code"))) {
                return;
            }
            DataRowImpl eam = new DataRowImpl();
            adds.add(eam);
            // Each device link takes its own value from the moeam_inc sequence.
            eam.setLong("moeam_inc", masterDaoHelper.getSequenceValue("moeam_inc"));
            eam.setObject("org_code", params.getObject("org_code"));
            eam.setObject("mo_code", params.getObject("mo_code"));
            eam.setObject("pl_code", params.getObject("pl_code"));
            eam.setObject("eam_code", b.getObject("dev_code"));
            // eam_src 1, is_rel_mo y and is_tail_cmp n are fixed literals.
            eam.setObject("eam_src", 1);
            eam.setObject("is_rel_mo", "y");
            eam.setObject("rel_by", requestHelper.getUser().getUserCode());
            // The user and server time of the request are recorded as who linked the device and
            // when.
            eam.setObject("rel_date", masterDaoHelper.getServerDateTime());
            eam.setObject("wp_code", b.getObject("wp_code"));
            eam.setObject("is_tail_cmp", "n");
        });

        // When every location was skipped there is nothing to insert.
        if (adds.isEmpty()) {
            return;
        }
        // One mes_mo_eam row is inserted per qualifying location, so the same device on two
        // locations gives two rows.
        masterDaoHelper.insertTable("mes_mo_eam", adds.getRows());
    }

    /**
     * 保存放布工序数据
     *
     * @param params 处理参数
     */
    private void saveInvestBsMoProg(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dts = row.getObject("prog_dts", DataTable.class);

        // Collects the bs_mo_prog rows that already have a tf_code.
        List<DataRowImpl> tfs = dts.stream().filter(b -> b.existsAndNotEmpty("tf_code")).collect(Collectors.toList());
        // When every row has a tf_code a new bs_mo_prog row is inserted; otherwise the rows
        // without one are updated. For example, two rows that both have a tf_code lead to an
        // insert.
        if (dts.size() == tfs.size()) {
            // 放布新增一条
            upInvestAddBsMoProg(params, row);
        } else {
            // 放布更新数据
            upInvestUpBsMoProg(params);
        }
    }

    /**
     * 放布新增工单工序
     *
     * @param params 处理参数
     * @param row    保存整个返回参数的行
     */
    private void upInvestAddBsMoProg(DataRow params, DataRow row) {
        DataTable dts = row.getObject("prog_dts", DataTable.class);
        // std_cy was stored on row by getInvestProgStdCy during checkInvest.
        BigDecimal stdCy = row.getNumeric("std_cy");
        // Sorts by seq descending, so the first row has the highest seq.
        List<DataRowImpl> progs = dts.stream().sorted(Comparator.comparing(j -> j.getLong("seq"), Comparator.reverseOrder())).collect(Collectors.toList());
        DataRowImpl prog = progs.get(0);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        // The new row takes the next seq number, so a highest seq of 3 gives 4.
        in.setObject("seq", prog.getLong("seq") + 1);
        // pl_code is carried over from that latest bs_mo_prog row, not taken from params.
        in.setObject("pl_code", prog.getObject("pl_code"));
        in.setObject("tb_date", masterDaoHelper.getServerDateTime());
        in.setObject("tb_user", requestHelper.getUser().getUserCode());
        // All quantity and count columns of the new row start at zero.
        in.setObject("t_qty", BigDecimal.ZERO);
        in.setObject("top_t_qty", BigDecimal.ZERO);
        in.setObject("bot_t_qty", BigDecimal.ZERO);
        in.setObject("one_t_qty", BigDecimal.ZERO);
        in.setObject("two_t_qty", BigDecimal.ZERO);
        in.setObject("scrap_qty", BigDecimal.ZERO);
        in.setObject("ld_dpart", BigDecimal.ZERO);
        in.setObject("od_t_qty", BigDecimal.ZERO);
        in.setObject("od_top_t_qty", BigDecimal.ZERO);
        in.setObject("od_bot_t_qty", BigDecimal.ZERO);
        in.setObject("od_one_t_qty", BigDecimal.ZERO);
        in.setObject("od_two_t_qty", BigDecimal.ZERO);
        in.setObject("std_cy", stdCy);
        masterDaoHelper.insertTable("bs_mo_prog", in);
        DataRow logHd = null;
        if (row.exists("log_hd")) {
            logHd = row.getObject("log_hd", DataRow.class);
        } else {
            logHd = new DataRowImpl();
        }
        // Adds tb_date, tb_user and std_cy to log_hd, which saveInvestMoStat has already created
        // in the saveInvest flow.
        logHd.addAll(in, new String[]{"tb_date", "tb_user", "std_cy"});
        row.setObject("log_hd", logHd);
    }

    /**
     * 获取标准产能数据
     */
    private void getInvestProgStdCy(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow moSchedHd = row.getObject("sched_hd", DataRow.class);
        DataRow temp = new DataRowImpl();
        // Input keys for bsGetStdCyDataSet carry the prefix a.
        temp.setObject("aorg_code", moHd.getObject("org_code"));
        temp.setObject("aprod_code", moHd.getObject("prod_code"));
        temp.setObject("apl_code", params.getObject("pl_code"));
        temp.setObject("aphase_code", moHd.getObject("phase_code"));
        temp.setInt("abom_side", 0);
        temp.setObject("acy_num", moSchedHd.getObject("person_num"));
        // This later put overwrites apl_code, so the schedule's pl_code is what the lookup uses.
        temp.setObject("apl_code", moSchedHd.getObject("pl_code"));
        DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(temp);
        // Defaults to the schedule's std_cy and uses the first looked-up row when the lookup
        // returns any.
        BigDecimal stdCy = moSchedHd.getNumeric("std_cy");
        if (stdCyDataTable.isNotEmpty()) {
            stdCy = stdCyDataTable.get(0).getNumeric("std_cy");
        }
        // Stored on row for upInvestAddBsMoProg to write into a new bs_mo_prog row.
        row.setNumeric("std_cy", stdCy);
    }

    /**
     * 放布更新工单工序
     *
     * @param params 处理参数
     */
    private void upInvestUpBsMoProg(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dts = row.getObject("prog_dts", DataTable.class);

        // Selects the rows whose tf_code column is present and empty, which are the ones to mark
        // as invested again.
        List<DataRowImpl> tfs = dts.stream().filter(b -> b.existsAndIsEmpty("tf_code")).collect(Collectors.toList());
        // When no row qualifies, nothing is updated and no log data is added.
        if (tfs.isEmpty()) {
            return;
        }
        DataTable ups = new DataTable();
        for (DataRowImpl tf : tfs) {
            // Each update row carries the old org_code, mo_code, seq and tb_user values next to
            // the new tb_date and tb_user.
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_mo_code", params.getObject("mo_code"));
            up.setObject("old_seq", tf.getObject("seq"));
            // Each update row gets its own server-time call for tb_date.
            up.setObject("tb_date", masterDaoHelper.getServerDateTime());
            up.setObject("old_tb_user", tf.getObject("tb_user"));
            up.setObject("tb_user", requestHelper.getUser().getUserCode());
        }
        if (ups.isNotEmpty()) {
            masterDaoHelper.updateTable("bs_mo_prog", ups.getRows());
            DataRow logHd = null;
            if (row.exists("log_hd")) {
                logHd = row.getObject("log_hd", DataRow.class);
            } else {
                logHd = new DataRowImpl();
            }
            // Only the first update row's tb_user and tb_date are logged, even when several rows
            // were updated.
            logHd.addAll(ups.get(0), new String[]{"tb_user", "tb_date"});
            row.setObject("log_hd", logHd);
        }

    }

    /**
     * 放布保存工单状态
     *
     * @param params 处理参数
     */
    private void saveInvestMoStat(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // Reads mo_hd, which checkInvestDataMo stored during checkInvest.
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", moHd.getObject("org_code"));
        up.setObject("old_mo_code", moHd.getObject("mo_code"));
        // old_mo_stat records the status the order had when it was loaded.
        up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
        // The order is always set to mo_stat 2, whatever its previous status was.
        up.setObject("mo_stat", 2);
        masterDaoHelper.updateTable("bs_mo", up);
        DataRow logHd = null;
        if (row.exists("log_hd")) {
            logHd = row.getObject("log_hd", DataRow.class);
        } else {
            logHd = new DataRowImpl();
        }
        // log_hd is created here when absent, and the later save steps add to it.
        logHd.addAll(up, new String[]{"old_mo_stat", "mo_stat"});
        row.setObject("log_hd", logHd);
        // Also writes a separate log entry with log_type m and the update row serialized to JSON
        // bytes.
        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "m");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(up));
        logRow.setObject("doc_code", params.getObject("mo_code"));
        masterDaoHelper.insertImsLog(logRow);


    }

    /**
     * 从result_mes获取tb_date
     *
     * @param result 结果信息
     */
    private void setPlResultMesTbDate(DataRow result) {
        // Every caller in checkPlMo stores a DataTable under result_mes, and this method reads it
        // back as one.
        if (result.notExistsOrIsEmpty("result_mes")) {
            return;
        }
        DataTable resultMes = result.getObject("result_mes", DataTable.class);
        if (resultMes.isEmpty()) {
            return;
        }
        // Only rows that carry a tb_date take part in choosing.
        List<DataRowImpl> mos = resultMes.stream().filter(j -> j.existsAndNotEmpty("tb_date")).collect(Collectors.toList());
        // When no row has a tb_date, the fields of the first row are copied onto result.
        if (mos.isEmpty()) {
            result.addAll(resultMes.get(0));
            return;
        }
        // Otherwise the row with the latest tb_date is copied. For example, tb_date values of
        // 08:00 and 09:30 copy the 09:30 row.
        List<DataRowImpl> datas = mos.stream().sorted(Comparator.comparing(j -> j.getDate("tb_date"), Comparator.reverseOrder())).collect(Collectors.toList());
        result.addAll(datas.get(0));
    }

    /**
     * getWpRpInfo-提示信息
     *
     * @param params { org_code：记录归属组织 mo_code:工单号,wp_code:打板分区码}
     */
    public DataRow getWpRpInfo(DataRow params) {
        // params is bound directly as the query parameters, so it must carry org_code, mo_code and
        // wp_code.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code"}, 1 + 2);
        String sql = "select m.lb_code from mas_rp_hd m\n" +
                "where m.lb_merge_stat =1 and m.mo_code =:mo_code\n" +
                "and m.org_code =:org_code and m.merge_wp_code =:wp_code";
        String errMessage = "";
        DataTable table = masterDaoHelper.select(sql, params);
        if (table.isNotEmpty()) {
            String lb = "";
            // Joins lb_code values with the separator 、 and stops after appending index 3. Six
            // rows therefore list only the first four codes.
            for (int i = 0; i < table.size(); i++) {
                if (i != 0) {
                    lb += "、";
                }
                lb += table.get(i).getString("lb_code");
                if (i >= 3) {
                    break;
                }
            }
            // Found codes produce mas.msg.0327 with the joined codes and wp_code.
            errMessage = messageHelper.getAsFormat("mas.msg.0327", lb, params.getString("wp_code"));
        } else {
            // 打板分区未加载前台工单，该分区可无限制打板
            errMessage = messageHelper.get("mas.msg.0328");
        }
        DataRow row = new DataRowImpl();
        // The result row holds only wp_info, whichever message was chosen.
        row.setString("wp_info", errMessage);
        return row;
    }
}
