/*
 * Checks whether a production line can take a manufacturing order (MO) and records that order's
 * start on the line. checkPlMo and checkPlBoard load the line and its scheduled MOs, then run
 * status stages in order: line full, boarding state, include_pos, earliest pbdate. checkPlMo
 * returns the first stage's answer, while checkPlBoard uses the stages only to throw. checkInvest
 * validates one MO against the line, calendar and phase rules and fills params "row" with the data
 * saveInvest writes, so saveInvest needs the same params afterwards. Soft rule failures do not
 * throw: they add text to params "msg_list" and set "continue_to_next".
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.qc.qcolmanage.QcOlCommonService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalFirstByLpnService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalFirstByMtrlService;
import com.renvevex.ims.common.util.MesServiceIntercept;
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
 * The checkHelper, messageHelper, masterDaoHelper, requestHelper, grantHelper and uuidHelper used
 * below are not declared in this class, so they come from BaseService.
 */
public class MesInvestService extends BaseService {
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsService bsService;
    @Autowired
    private WmsMoMpForUniversalFirstByLpnService wmsMoMpForUniversalFirstByLpnService;
    @Autowired
    private WmsMoMpForUniversalFirstByMtrlService wmsMoMpForUniversalFirstByMtrlService;
    @Autowired
    private QcOlCommonService qcOlCommonService;
    @Autowired
    private MesServiceIntercept mesServiceIntercept;

    /**
     * 校验产线是否可以投料
     * <p>
     * input parameter:
     * name,type,description
     * org_code,String,组织代码
     * pl_code,String,产线代码
     * <p>
     * output parameter:
     * name,type,description
     */
    public DataRow checkPlBoard(DataRow params) {
        // 检查参数
        this.ckPlMoParams(params);

        // row is a scratch holder local to this call. It carries pl_hd, sched_dts and a "result"
        // table from stage to stage. This variant has no early returns: every stage either throws
        // a BusinessException or lets the next one run.
        DataRow row = new DataRowImpl();
        // 校验产线
        this.ckPlMoGetPl(params, row);
        // 获取计划
        this.getPlMoSchedDts(params, row);
        // 计算状态：是【已锁定】
        this.ckPlMoStatCkBoard(params, row);
        // 计算状态：是【已看板】
        this.ckPlMoStatIdeaBoard(params, row);
        // 计算状态：是否在可看板的区间中-> 判断是否被锁定了
        this.ckPlMoStatIncludePosBoard(params, row);
        // 计算状态：看板位置
        this.ckPlMoStatInitPbdate(params, row);
        // The value is the single DataRow that ckPlMoStatInitPbdate stored: among active MOs with
        // include_pos 1, the one with the earliest pbdate.
        return params.getObject("result", DataRow.class);
    }

    /**
     * name,type,description
     * org_code,String,组织代码
     * pl_code,String,产线代码
     * <p>
     * output parameter:
     * 关于产线的【请看“ims_org/ims_pl”】
     * 关于生产单的【请看"ims_mo"】
     * name,type,description
     * mo_stat,Int,计划状态
     */
    public DataRow checkPlMo(DataRow params) {
        // result is filled only on the early-return paths. On those paths it gets "result_mes" (a
        // table) and the fields of one chosen row copied in by setPlResultMesTbDate.
        DataRow result = new DataRowImpl();
        // 检查参数
        this.ckPlMoParams(params);
        DataRow row = new DataRowImpl();
        // 校验产线
        this.ckPlMoGetPl(params, row);
        // 获取计划
        this.getPlMoSchedDts(params, row);
        // 计算状态：是【已锁定】
        this.ckPlMoStatCk(params, row);
        // ckPlMoStatCk writes params "result" only when the line already holds max_put_count
        // distinct MOs in mo_stat 2 or 3. The answer is then the locked MO with the latest
        // tb_date.
        if (params.existsAndNotEmpty("result")) {
            result.setObject("result_mes", params.getObject("result"));
            // 获取产线mo的最后一个时间
            this.setPlResultMesTbDate(result);
            return result;
        }
        // 计算状态：是【已看板】
        this.ckPlMoStatIdea(params, row);
        // ckPlMoStatIdea writes a result only when no unfinished MO in mo_stat 1 or 5 remains. The
        // result is a one-row table holding the 2/3 MO with the latest pbdate.
        if (params.existsAndNotEmpty("result")) {
            result.setObject("result_mes", params.getObject("result"));
            // 获取产线mo的最后一个时间
            this.setPlResultMesTbDate(result);
            return result;
        }
        // 计算状态：是否在可看板的区间中-> 判断是否被锁定了
        this.ckPlMoStatIncludePos(params, row);
        // ckPlMoStatIncludePos writes a one-row table holding the earliest-pbdate active MO that
        // has include_pos 1.
        if (params.existsAndNotEmpty("result")) {
            result.setObject("result_mes", params.getObject("result"));
            // 获取产线mo的最后一个时间
            this.setPlResultMesTbDate(result);
            return result;
        }
        // 计算状态：看板位置
        this.ckPlMoStatInitPbdate(params, row);
        // This last path returns the DataRow that ckPlMoStatInitPbdate stores, not the local
        // result. It therefore carries no "result_mes" entry.
        return params.getObject("result", DataRow.class);
    }


    /**
     * 根据计划投料
     */
    public void checkInvest(DataRow params) {

        // The pre-check hook sees params exactly as the caller sent them, before upInvestParams
        // validates the keys and adds the "row" holder.
        this.checkHelper.checkCustomInterfaceCall(() -> this.mesServiceIntercept.mesMoPutBeforeCheckForApi(params));

        // 参数处理
        this.upInvestParams(params);

        // 检查主体数据
        this.ckInvestData(params);

        // 检查状态：是否被锁定
        this.ckMoprewkStat(params);

        // 检查计划的量
        this.ckInvestMoPl(params);

        // 检查计划的投料计划
        this.ckInvestMoTactics(params);

        // 检查共享状态
        this.ckInvestShareStatOk(params);

        // 首件
        this.ckInvestFirstStatOk(params);

        // 获取生产管控计划
        this.getInvestGetBsMoProg(params);

        // 获取物料站位信息
        this.getInvestGetBsMoMtrlLoc(params);

        // 获取标准产能
        this.getInvestProgStdCy(params);

        // By this point row holds mo_hd, pl_hd, phase_hd, sched_hd, sched_dts, prog_dts,
        // mtrlloc_dts and std_cy, and the soft rules have written any warnings. The hook can read
        // all of them.
        this.checkHelper.checkCustomInterfaceCall(() -> this.mesServiceIntercept.mesMoPutCheckForApi(params));
    }

    /**
     * 保存投料
     */
    @MasterTransactional
    public void saveInvest(DataRow params) {

        // 参数处理
        this.saveInvestParams(params);

        // 修改生成计划
        this.saveInvestMoStat(params);

        // 保存bsmoprog
        this.saveInvestBsMoProg(params);

        // 保存bsmoprogw
        this.saveInvestBsMoProgWp(params);

        // 保存工单关联的设备
        this.saveInvestMesMoEam(params);

        // 保存单据日志
        this.saveInvestLog(params);

        // Runs after the MO status, the progress rows, the work-procedure rows, the device links
        // and the document log have all been written in this annotated method.
        this.checkHelper.checkCustomInterfaceCall(() -> this.mesServiceIntercept.mesMoPutSaveForApi(params));
    }

    /**
     * Passes params unchanged to the QC service. When QC is disabled the call does nothing.
     */
    public void invokeMoChangeOlPl(DataRow params) {
        if (this.enableQc()) {
            // 通知已投产mo，进行产线切换
            this.qcOlCommonService.moChangeOlPl(params);
        }
    }

    /**
     * Asks grantHelper on every call; the switch is not held in a field.
     */
    private boolean enableQc() {
        boolean enabled = this.grantHelper.enableQc();
        return enabled;
    }

    /**
     * Board variant of ckPlMoStatIncludePos that only throws. Active rows are those in mo_stat 1
     * or 5 that are not cancelled. For example, A(stat 1, include_pos 0) with B(stat 5,
     * include_pos 0) gives noPos 2 == active 2 and throws 0255. Adding C(stat 1, include_pos 1)
     * makes it pass.
     */
    private void ckPlMoStatIncludePosBoard(DataRow params, DataRow row) {
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        List<DataRowImpl> activeRows = schedDts.stream().filter(item ->
                (1 == item.getInt("mo_stat") || 5 == item.getInt("mo_stat")) &&
                        "n".equals(item.getString("is_cancel"))
        ).collect(Collectors.toList());
        // No active MO at all for the line gives 0254, the same message ckPlMoStatIdeaBoard uses
        // when nothing is boarded either.
        if (activeRows.size() == 0) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0254", params.getObject("pl_code"));
            throw new BusinessException(msg);
        }
        List<DataRowImpl> noPosRows = activeRows.stream().filter(item ->
                0 == item.getInt("include_pos")
        ).collect(Collectors.toList());
        if (noPosRows.size() == activeRows.size()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0255", params.getObject("pl_code"));
            throw new BusinessException(msg);
        }
        return;
    }

    /**
     * Returns at once while any MO in mo_stat 1 or 5 is neither cancelled nor finished (is_over
     * "n"). Only when none remain must the boarded or paused MOs exist and fit the line's
     * capacity.
     */
    private void ckPlMoStatIdeaBoard(DataRow params, DataRow row) {
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        List<DataRowImpl> unfinishedRows = schedDts.stream().filter(item ->
                (1 == item.getInt("mo_stat") || 5 == item.getInt("mo_stat")) &&
                        "n".equals(item.getString("is_cancel")) &&
                        "n".equals(item.getString("is_over"))
        ).collect(Collectors.toList());
        if (unfinishedRows.size() > 0) {
            // 有还未看板的生成计划
            return;
        }

        // 找到所有 已看板 和 暂停的 的计划
        List<DataRowImpl> pendingRows = schedDts.stream().filter(item ->
                2 == item.getInt("mo_stat") || 3 == item.getInt("mo_stat")
        ).collect(Collectors.toList());
        // Reached when nothing is waiting and nothing is boarded or paused, so the line has no
        // usable MO.
        if (pendingRows.size() == 0) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0254", params.getObject("pl_code"));
            throw new BusinessException(msg);
        }

        // 检查数量是否大于产能
        DataRow plHd = row.getObject("pl_hd", DataRow.class);
        long maxPutCount = plHd.getLong("max_put_count");
        // Rows are counted per distinct mo_code, as in ckPlMoStatCkBoard.
        long moCount = pendingRows.stream().map(item -> item.getString("mo_code")).distinct().count();
        // Strict ">" lets the count equal the cap. For example, max_put_count 2 with mo_codes A,
        // A, B passes (2), while A, B, C throws (3). ckPlMoStatCkBoard, by contrast, already
        // rejects a count of 2.
        if (moCount > maxPutCount) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0258", params.getString("pl_code"), moCount, maxPutCount);
            throw new BusinessException(msg);
        }

        return;
    }

    /**
     * Counts each mo_code once, judged by its first row, and throws 0258 when the count of MOs in
     * mo_stat 2 or 3 reaches max_put_count. For example, max 2 with rows A(2), A(2), B(3) gives
     * result [A, B], size 2 >= 2, and throws.
     */
    private void ckPlMoStatCkBoard(DataRow params, DataRow row) {
        DataRow plHd = row.getObject("pl_hd", DataRow.class);
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        long maxPutCount = plHd.getLong("max_put_count");

        // 找到所有 已看板 和 暂停的 的计划
        DataTable result = new DataTable();
        // Stored under "result" in row, the same key that ckPlMoStatCkSetData reads in the
        // checkPlMo variant.
        row.setObject("result", result);
        List<String> tempMos = new ArrayList<>();
        schedDts.forEach(item -> {
            // The same mo_code can appear on several rows because getPlMoSchedDts left-joins every
            // bs_mo_prog row with a null tf_code. Deduplicating keeps such an MO from being
            // counted twice.
            if (tempMos.contains(item.getString("mo_code"))) {
                // 已经存在，直接跳过
                return;
            }
            tempMos.add(item.getString("mo_code"));
            int moStat = item.getInt("mo_stat");
            if (2 == moStat || 3 == moStat) {
                result.add(item);
            }
        });
        // ">=" treats a line holding exactly max_put_count boarded or paused MOs as full.
        if (result.size() >= maxPutCount) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0258", plHd.getString("pl_code"), result.size(), maxPutCount);
            throw new BusinessException(msg);
        }

        return;
    }

    /**
     * Touches every bs_mo_prog_wp row of the MO whose tf_code is null, setting wp_stat 2 and
     * stamping both the updated and tb user and date. The two dates come from separate
     * getServerDateTime calls.
     */
    private void saveInvestBsMoProgWp(DataRow params) {
        String sql = "update bs_mo_prog_wp set \n" +
                "wp_stat=:wp_stat,updated_by =:updated_by,updated_date=:updated_date,\n" +
                "tb_date=:tb_date,tb_user=:tb_user\n" +
                " where org_code=:org_code and mo_code=:mo_code and \n" +
                " tf_code is null ";
        DataRow up = new DataRowImpl();
        up.setObject("wp_stat", 2);
        up.setObject("updated_by", this.requestHelper.getUser().getUserCode());
        up.setObject("updated_date", this.masterDaoHelper.getServerDateTime());
        up.setObject("tb_user", this.requestHelper.getUser().getUserCode());
        up.setObject("tb_date", this.masterDaoHelper.getServerDateTime());
        up.setObject("org_code", params.getObject("org_code"));
        up.setObject("mo_code", params.getObject("mo_code"));
        this.masterDaoHelper.update(sql, up);
    }

    /**
     * Requires the same keys as upInvestParams plus "row". saveInvest therefore depends on the
     * holder that checkInvest filled.
     */
    private void saveInvestParams(DataRow params) {
        this.checkHelper.checkParams(
                params,
                new String[]{"org_code", "pl_code", "mo_code", "pbdate", "phase_code", "row"},
                3L
        );
    }

    /**
     * Only the newest progress row, the one with the highest seq, is inspected. moprewk_stat 1 or
     * 2 blocks the invest, and the message names the MO and the display value of its state. An MO
     * with no progress rows passes here, but getInvestGetBsMoProg rejects it later.
     */
    private void ckMoprewkStat(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        String sql = "select moprewk_stat from bs_mo_prog where org_code =:org_code and \n" +
                "mo_code =:mo_code order by seq desc ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", moHd.getObject("org_code"));
        temp.setObject("mo_code", moHd.getObject("mo_code"));
        DataTable dts = this.masterDaoHelper.select(sql, temp);
        if (dts.isNotEmpty()) {
            DataRow dataRow = dts.get(0);
            if (1 == dataRow.getInt("moprewk_stat") || 2 == dataRow.getInt("moprewk_stat")) {
                String value = this.columnMapHelper.getColumnValueName("moprewk_stat", dataRow.getInt("moprewk_stat"));
                String msg = this.messageHelper.getAsFormat("bs.msg.3106", moHd.getString("mo_code"), value);
                throw new BusinessException(msg);
            }
        }
        return;
    }


    /**
     * Order matters. checkInvestDataPhase reads mo_hd, which checkInvestDataMo stores.
     * checkInvestMoDate runs checkPlMo, which may throw on the line state before any later check.
     */
    private void ckInvestData(DataRow params) {

        // 检查mo
        this.checkInvestDataMo(params);

        // 检查pl
        this.checkInvestDataPl(params);

        // 检查phase 是否为投料的phase
        this.checkInvestDataPhase(params);

        // 检查计划表
        this.checkInvestDataSched(params);

        // 检查生成计划时间
        this.checkInvestMoDate(params);

    }

    /**
     * Lets the invest through when the line's chosen MO is the one being invested or is already
     * boarded or paused. For example, if checkPlMo picks X in mo_stat 1 and the request is for Y,
     * 2577 is thrown naming Y and X. If X is in stat 2 or 3, Y passes. checkPlMo also leaves its
     * table under params "result".
     */
    private void checkInvestMoDate(DataRow params) {
        // 查找生产计划
        DataRow dataRow = this.checkPlMo(params);
        // A missing mo_code on either side skips the comparison instead of failing.
        if (params.notExistsOrIsEmpty("mo_code") || dataRow.notExistsOrIsEmpty("mo_code")) {
            return;
        }
        if (params.getString("mo_code").equals(dataRow.getString("mo_code"))) {
            return;
        }
        if (2 == dataRow.getInt("mo_stat") || 3 == dataRow.getInt("mo_stat")) {
            return;
        }
        String msg = this.messageHelper.getAsFormat("bs.msg.2577", params.getString("mo_code"), dataRow.getString("mo_code"));
        throw new BusinessException(msg);
    }

    /**
     * check_type 9 is passed to checkHelper.checkData as-is. With is_skip_data "y", the schedule's
     * pbdate and pl_code must match the request. Only the stored date goes through
     * truncateMillisecond; the param date is compared as given.
     */
    private void checkInvestDataSched(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo_sched");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 9L);
        DataRow dataRow = this.checkHelper.checkData(in);

        if (params.existsAndNotEmpty("is_skip_data") && "y".equals(params.getString("is_skip_data"))) {
            if (CoreUtils.truncateMillisecond(dataRow.getDate("pbdate")).compareTo(params.getDate("pbdate")) != 0) {
                String msg = this.messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), this.messageHelper.getColumn("pbdate"));
                throw new BusinessException(msg);
            }
            if (!StringUtils.equals(params.getString("pl_code"), dataRow.getString("pl_code"))) {
                String msg = this.messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), this.messageHelper.getColumn("pl_code"));
                throw new BusinessException(msg);
            }
        }

        // sched_hd later supplies person_num, pl_code and the fallback std_cy to
        // getInvestProgStdCy.
        row.setObject("sched_hd", dataRow);
        return;
    }

    /**
     * The phase comes from the MO header, not from the request's phase_code, and it must have
     * phase_type 1. Otherwise 2501 names the phase_type column.
     */
    private void checkInvestDataPhase(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);

        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_phase");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("phase_code", moHd.getObject("phase_code"));
        in.setLong("check_type", 9L);
        DataRow dataRow = this.checkHelper.checkData(in);

        if (1 != dataRow.getInt("phase_type")) {
            String msg = this.messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), this.messageHelper.getColumn("phase_type"));
            throw new BusinessException(msg);
        }
        row.setObject("phase_hd", dataRow);
    }

    /**
     * Stores the line under pl_hd. ckInvestMoPl later reads max_put_count from it.
     */
    private void checkInvestDataPl(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_pl");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pl_code", params.getObject("pl_code"));
        in.setLong("check_type", 4105L);
        DataRow dataRow = this.checkHelper.checkData(in);

        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("pl_hd", dataRow);

    }

    /**
     * Loads the MO header that every later step reads as mo_hd. With is_skip_data "y" it also
     * checks, in order: not cancelled, include_pos not 0, the same phase_code as the request, and
     * the schedule's pl_code and pbdate matching the request. Each failure throws 2501 naming the
     * column.
     */
    private void checkInvestDataMo(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 16779265L);
        DataRow dataRow = this.checkHelper.checkData(in);

        if (params.existsAndNotEmpty("is_skip_data") && "y".equals(params.getString("is_skip_data"))) {
            if ("y".equals(dataRow.getString("is_cancel"))) {
                String msg = this.messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), this.messageHelper.getColumn("is_cancel"));
                throw new BusinessException(msg);
            }
            if (0 == dataRow.getInt("include_pos")) {
                String msg = this.messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), this.messageHelper.getColumn("include_pos"));
                throw new BusinessException(msg);
            }
            if (!StringUtils.equals(params.getString("phase_code"), dataRow.getString("phase_code"))) {
                String msg = this.messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), this.messageHelper.getColumn("phase_code"));
                throw new BusinessException(msg);
            }

            // Clearing in drops the bs_mo check keys, so only the schedule lookup keys and
            // check_type 1 reach the second checkData call.
            in.clear();
            in.setString("model_code", "bs_mo_sched");
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            in.setLong("check_type", 1L);
            DataRow moSched = this.checkHelper.checkData(in);

            if (!StringUtils.equals(params.getString("pl_code"), moSched.getString("pl_code"))) {
                String msg = this.messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), this.messageHelper.getColumn("pl_code"));
                throw new BusinessException(msg);
            }

            // Compares epoch milliseconds, and only when both sides carry a pbdate. A missing date
            // on either side skips this check.
            if (params.existsAndNotEmpty("pbdate") && moSched.existsAndNotEmpty("pbdate") && params.getDate("pbdate").getTime() != CoreUtils.truncateMillisecond(moSched.getDate("pbdate")).getTime()) {
                String msg = this.messageHelper.getAsFormat("bs.msg.2501", params.getString("mo_code"), this.messageHelper.getColumn("pbdate"));
                throw new BusinessException(msg);
            }
        }

        DataRow row = params.getObject("row", DataRow.class);
        row.setObject("mo_hd", dataRow);
        return;
    }

    /**
     * Picks the active, non-cancelled MO with include_pos 1 and the smallest pbdate. For rows X
     * (later pbdate) and Y (earlier pbdate), Y is chosen. The result is stored as a single
     * DataRow, unlike the table that ckPlMoStatIncludePos stores.
     */
    private void ckPlMoStatInitPbdate(DataRow params, DataRow row) {
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        List<DataRowImpl> activeRows = schedDts.stream().filter(item ->
                (1 == item.getInt("mo_stat") || 5 == item.getInt("mo_stat")) &&
                        "n".equals(item.getString("is_cancel"))
        ).collect(Collectors.toList());
        List<DataRowImpl> includedRows = activeRows.stream().filter(item ->
                1 == item.getInt("include_pos")
        ).collect(Collectors.toList());
        List<DataRowImpl> initPbdate = includedRows.stream().sorted(
                Comparator.comparing(item -> item.getDate("pbdate"), Comparator.naturalOrder())
        ).collect(Collectors.toList());

        DataRowImpl dataRow = initPbdate.get(0);
        DataRow resultRow = this.getCkPlResultData(params, row, dataRow);
        params.setObject("result", resultRow);
    }

    /**
     * Builds the fixed field set callers receive. org_code comes from params, pl_code and pl_name
     * from the line header, and the rest from the schedule row. tb_date is not copied, so
     * setPlResultMesTbDate falls back to the first row for these results.
     */
    private DataRowImpl getCkPlResultData(DataRow params, DataRow row, DataRowImpl dataRow) {
        DataRow plHd = row.getObject("pl_hd", DataRow.class);
        DataRowImpl result = new DataRowImpl();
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
     * Throws 0255 when every active row has include_pos 0, which includes having no active rows at
     * all (0 == 0). It returns without a result when the remaining rows have an include_pos that
     * is neither 0 nor 1. Otherwise it publishes the earliest-pbdate row.
     */
    private void ckPlMoStatIncludePos(DataRow params, DataRow row) {
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        List<DataRowImpl> activeRows = schedDts.stream().filter(item ->
                (1 == item.getInt("mo_stat") || 5 == item.getInt("mo_stat")) &&
                        "n".equals(item.getString("is_cancel"))
        ).collect(Collectors.toList());
        List<DataRowImpl> noPosRows = activeRows.stream().filter(item ->
                0 == item.getInt("include_pos")
        ).collect(Collectors.toList());
        if (noPosRows.size() == activeRows.size()) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0255", params.getObject("pl_code"));
            throw new BusinessException(msg);
        }
        List<DataRowImpl> includedRows = activeRows.stream().filter(item ->
                1 == item.getInt("include_pos")
        ).collect(Collectors.toList());
        if (includedRows.isEmpty()) {
            return;
        }
        List<DataRowImpl> initPbdate = includedRows.stream().sorted(
                Comparator.comparing(item -> item.getDate("pbdate"), Comparator.naturalOrder())
        ).collect(Collectors.toList());

        DataRowImpl dataRow = initPbdate.get(0);
        DataRowImpl resultRow = this.getCkPlResultData(params, row, dataRow);
        DataTable result = new DataTable();
        result.add(resultRow);
        params.setObject("result", result);
    }

    /**
     * Same waiting-MO gate as ckPlMoStatIdeaBoard. When nothing is waiting, it picks the row in
     * mo_stat 2 or 3 with the latest pbdate, whether or not that row is cancelled, and publishes
     * it as a one-row table.
     */
    private void ckPlMoStatIdea(DataRow params, DataRow row) {
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        List<DataRowImpl> unfinishedRows = schedDts.stream().filter(item ->
                (1 == item.getInt("mo_stat") || 5 == item.getInt("mo_stat")) &&
                        "n".equals(item.getString("is_cancel")) &&
                        "n".equals(item.getString("is_over"))
        ).collect(Collectors.toList());
        if (unfinishedRows.size() > 0) {
            // 有还未看板的生成计划
            return;
        }

        // 找到所有 已看板 和 暂停的 的计划
        List<DataRowImpl> pendingRows = schedDts.stream().filter(item ->
                2 == item.getInt("mo_stat") || 3 == item.getInt("mo_stat")
        ).collect(Collectors.toList());
        if (pendingRows.size() == 0) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0254", params.getObject("pl_code"));
            throw new BusinessException(msg);
        }

        // 最大看板时间的看板最大的进行排序
        List<DataRowImpl> initPbdate = pendingRows.stream().sorted(
                Comparator.comparing(item -> item.getDate("pbdate"), Comparator.reverseOrder())
        ).collect(Collectors.toList());

        // 找出最后被看板的那单
        DataRowImpl dataRow = initPbdate.get(0);
        DataRowImpl resultRow = this.getCkPlResultData(params, row, dataRow);
        DataTable result = new DataTable();
        result.add(resultRow);
        params.setObject("result", result);
    }

    /**
     * Counts distinct MOs in mo_stat 2 or 3 the same way as ckPlMoStatCkBoard. When the line is
     * full it enriches and publishes them instead of throwing. Below the cap, params "result"
     * stays untouched and checkPlMo moves on.
     */
    private void ckPlMoStatCk(DataRow params, DataRow row) {
        DataRow plHd = row.getObject("pl_hd", DataRow.class);
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        long maxPutCount = plHd.getLong("max_put_count");

        // 找到所有 已看板 和 暂停的 的计划
        DataTable result = new DataTable();
        row.setObject("result", result);
        List<String> tempMos = new ArrayList<>();
        schedDts.forEach(item -> {
            if (tempMos.contains(item.getString("mo_code"))) {
                // 已经存在，直接跳过
                return;
            }
            tempMos.add(item.getString("mo_code"));
            int moStat = item.getInt("mo_stat");
            if (2 == moStat || 3 == moStat) {
                result.add(item);
            }
        });
        // Only when full: each listed MO gets its latest tb_date, and then the table goes to
        // params, where checkPlMo sees it.
        if (result.size() >= maxPutCount) {
            // 设置结果中的时间
            this.ckPlMoStatCkSetData(params, row);
            params.setObject("result", result);
        }

        return;
    }

    /**
     * Issues one query per listed MO. When selectOne returns a progress row with a tb_date, that
     * value overwrites the item's tb_date; otherwise the joined value from the schedule query
     * remains. setPlResultMesTbDate then ranks the MOs by this field.
     */
    private void ckPlMoStatCkSetData(DataRow params, DataRow row) {
        // 设置结果
        DataTable result = row.getObject("result", DataTable.class);
        result.forEach(item -> {
            // 获取最新的进度记录
            String sql = "select global_id ,seq ,tb_date  from bs_mo_prog where org_code =:org_code and mo_code =:mo_code order by seq desc ";
            DataRow in = new DataRowImpl();
            in.setObject("org_code", item.getObject("org_code"));
            in.setObject("mo_code", item.getObject("mo_code"));
            DataRow dataRow = this.masterDaoHelper.selectOne(sql, in);
            if (null != dataRow && dataRow.existsAndNotNull("tb_date")) {
                item.setObject("tb_date", dataRow.getObject("tb_date"));
            }
        });
        return;
    }

    /**
     * Uses its own check_type value, different from the one in checkInvestDataPl. pl_hd supplies
     * max_put_count, pl_code and pl_name to the status stages.
     */
    private void ckPlMoGetPl(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_pl");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pl_code", params.getObject("pl_code"));
        in.setLong("check_type", 71307273L);
        DataRow dataRow = this.checkHelper.checkData(in);
        row.setObject("pl_hd", dataRow);
        return;
    }

    /**
     * Returns one row per MO scheduled on the line whose phase has phase_type 1 and cal_res_type
     * 1. The WHERE conditions on bs_mo_sched and bs_phase keep only MOs that have both. Because
     * open progress rows are left-joined, an MO with several progress rows whose tf_code is null
     * appears once per row.
     */
    private void getPlMoSchedDts(DataRow params, DataRow row) {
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
                "and bs_phase.phase_type = 1 and bs_phase.cal_res_type = 1 ";
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("pl_code", params.getObject("pl_code"));
        DataTable dts = this.masterDaoHelper.select(sql, in);
        row.setObject("sched_dts", dts);
        return;
    }

    /**
     * Only org_code and pl_code are required for the two line checks.
     */
    private void ckPlMoParams(DataRow params) {
        this.checkHelper.checkParams(
                params,
                new String[]{"org_code", "pl_code"},
                3L
        );
    }


    /**
     * Filtering on md.is_vm_dev = 'n' drops locations whose device or device model row is missing,
     * as well as virtual devices. The result feeds saveInvestMesMoEam.
     */
    private void getInvestGetBsMoMtrlLoc(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        String sql = "select loc.wp_code, loc.pl_code, loc.dev_code, loc.sub_code, loc.pos_code,\n" +
                "loc.mtrl_code, loc.is_main, loc.main_code, loc.dosage, loc.point_str,\n" +
                "loc.sku_code, loc.pos_type, loc.fed_desc, loc.top_dosage, loc.bot_dosage,\n" +
                "loc.fbl_cmp, loc.nctl_ld, loc.verb_code, loc.pole_value, loc.track_num,\n" +
                "loc.is_mixed, loc.locgrp_flag, loc.prod_dosage\n" +
                "from bs_mo_mtrlloc loc\n" +
                "left join bs_dev dev on dev.org_code = loc.org_code and loc.dev_code = dev.dev_code \n" +
                "left join bs_dev_md md on md.org_code = dev.org_code and md.dmd_code = dev.dmd_code \n" +
                "where md.is_vm_dev = 'n' and loc.org_code = :org_code and loc.mo_code = :mo_code ";
        DataRow loc = new DataRowImpl();
        loc.setObject("org_code", params.getObject("org_code"));
        loc.setObject("mo_code", params.getObject("mo_code"));
        loc.setObject("pl_code", params.getObject("pl_code"));
        DataTable dts = this.masterDaoHelper.select(sql, loc);

        row.setObject("mtrlloc_dts", dts);
        return;
    }

    /**
     * Loads every progress row of the MO, finished ones included. No rows at all throws 2502.
     * saveInvestBsMoProg relies on this table being non-empty.
     */
    private void getInvestGetBsMoProg(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // 获取生产进度信息
        String sql1 = "select seq, pl_code, tb_date, tb_user,  ld_edate, ld_dpart, tse_date, \n" +
                " tse_user, tf_date, tf_user, tf_code, std_cy \n" +
                " from bs_mo_prog  where org_code =:org_code and mo_code =:mo_code ";
        DataRow prog = new DataRowImpl();
        prog.setObject("org_code", params.getObject("org_code"));
        prog.setObject("mo_code", params.getObject("mo_code"));
        DataTable dts = this.masterDaoHelper.select(sql1, prog);
        if (dts.isEmpty()) {
            String msg = this.messageHelper.getAsFormat("bs.msg.2502", params.getString("mo_code"));
            throw new BusinessException(msg);
        }
        row.setObject("prog_dts", dts);
        return;
    }

    /**
     * mesp0022 set to 0 turns the rule off, and mo_mp_stat 2 means the first piece is already
     * done. Otherwise pending first-piece materials produce a warning (1) or a stop flag (2).
     */
    private void ckInvestFirstStatOk(DataRow params) {
        // 如果开启了mesp0022
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        int firstStatPrm = this.bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0022", true);

        if (firstStatPrm == 0) {
            // 未开启当前规则
            return;
        }

        if (2 == moHd.getInt("mo_mp_stat")) {
            // 当前已经完成首件
            return;
        }

        // 获取首件物料
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", orgCode);
        temp.setObject("mo_code", moHd.getObject("mo_code"));
        temp.setObject("phase_code", phaseCode);
        DataTable mpMnMtrlDtTableForThird = this.wmsMoMpForUniversalFirstByLpnService.getMpMnMtrlDtTableForThird(temp);
        DataTable mnMtrlDtTableForThird = this.wmsMoMpForUniversalFirstByMtrlService.getMpMnMtrlDtTableForThird(temp);
        DataTable temps = new DataTable();
        if (mpMnMtrlDtTableForThird.isNotEmpty()) {
            temps.addRows(mpMnMtrlDtTableForThird.getRows());
        }
        if (mnMtrlDtTableForThird.isNotEmpty()) {
            temps.addRows(mnMtrlDtTableForThird.getRows());
        }
        // Set before the emptiness test, so whenever the rule is on and the first piece is open,
        // callers find mp_lack_table, possibly empty.
        params.setObject("mp_lack_table", temps);
        if (temps.isEmpty()) {
            // 未获取到首检物料，直接结束
            return;
        }
        if (temps.isNotEmpty()) {
            temps.forEach(item -> {
                // Each pending material row receives a new global_id from uuidHelper.
                item.setObject("global_id", this.uuidHelper.next());
            });
        }
        if (firstStatPrm == 1) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0263", params.getString("mo_code"));
            addInvestMsg(params, msg);
            params.setObject("continue_to_next", "y");
        }
        // Value 2 does not throw. It sets continue_to_next to "n", and because this check runs
        // after the share and calendar checks, it overrides a "y" they set.
        if (firstStatPrm == 2) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0264", params.getString("mo_code"));
            addInvestMsg(params, msg);
            params.setObject("continue_to_next", "n");
        }

        return;
    }

    /**
     * mesp0023 set to 0 turns the rule off. Otherwise it counts bs_mn_lpn rows whose mn_code_t is
     * this MO and whose lpn_mp_stat matches. A count of 0 passes, value 1 warns, and value 2
     * throws 0262 with the count.
     */
    private void ckInvestShareStatOk(DataRow params) {
        // 如果开启了mesp0023
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        String orgCode = params.getString("org_code");
        String phaseCode = moHd.getString("phase_code");
        int shareStatPrm = this.bsPhasePrmService.getInt(orgCode, phaseCode, "mesp0023", true);

        if (shareStatPrm == 0) {
            // 未开启当前规则
            return;
        }

        // 查询是否有共享批次
        String sql = "select count(*) qty from bs_mn_lpn \n" +
                "where org_code = :org_code and mn_code_t=:mo_code and lpn_mp_stat = :lpn_mp_stat ";
        DataRow mn = new DataRowImpl();
        mn.setObject("org_code", params.getObject("org_code"));
        mn.setObject("mo_code", params.getObject("mo_code"));
        mn.setObject("lpn_mp_stat", 6);
        DataRow count = this.masterDaoHelper.selectOne(sql, mn);
        long qty = count.getLong("qty");
        if (qty == 0) {
            // 未找到共享批次，则当前校验通过
            return;
        }
        // Soft mode: adds the count message to msg_list and sets continue_to_next to "y".
        if (shareStatPrm == 1) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0261", qty, params.getString("mo_code"));
            addInvestMsg(params, msg);
            params.setObject("continue_to_next", "y");
        }
        if (shareStatPrm == 2) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0262", qty, params.getString("mo_code"));
            throw new BusinessException(msg);
        }
        return;
    }

    /**
     * bsp152 set to 1 skips the rule. Otherwise it reads the line's calendar for the next three
     * minutes and judges the earliest segment by time_type: 0 means no investing, and only 1 or 3
     * are valid. Mode 3 throws and mode 2 warns. Any other value fetches the calendar without
     * judging it. An empty calendar passes.
     */
    private void ckInvestMoTactics(DataRow params) {
        String orgCode = params.getString("org_code");
        String plCode = params.getString("pl_code");
        // 判断是否开启了时间投料策略
        int tacticsPrm = this.bsOrgPrmService.getInt(orgCode, "bsp152", true);
        if (tacticsPrm == 1) {
            // 如果不检查，则直接通过
            return;
        }
        String msg = "";
        // 获取日历，
        DataRow calDataParam = DataRowImpl.create();
        calDataParam.setInt("obj_type", 2);
        calDataParam.setString("org_code", orgCode);
        calDataParam.setString("obj_code", plCode);
        // 获取当前日期
        calDataParam.setDate("b_ofdate", this.masterDaoHelper.getServerDateTime());
        // The window runs from the server time to three minutes later, from two separate
        // getServerDateTime calls.
        calDataParam.setDate("e_ofdate", DateTimeUtils.addMinutes(this.masterDaoHelper.getServerDateTime(), 3));
        DataTable calDetailDataSet = this.bsService.bsGetObjCalDataSet(calDataParam);
        if (calDetailDataSet.isEmpty()) {
            return;
        }
        List<DataRowImpl> list = calDetailDataSet.stream()
                .sorted(Comparator.comparing(item -> item
                        .getDate("b_ofdate")))
                .collect(Collectors.toList());
        // Only the segment with the smallest b_ofdate decides.
        DataRowImpl dataRow = list.get(0);

        // Hard mode: time_type 0 throws 3103, and a time_type other than 1 or 3 throws 2506.
        if (tacticsPrm == 3) {
            msg = "";
            if (0 == dataRow.getInt("time_type")) {
                // 不能投料
                msg = this.messageHelper.get("bs.msg.3103");
                throw new BusinessException(msg);
            } else if (!(1 == dataRow.getInt("time_type") || 3 == dataRow.getInt("time_type"))) {
                // 信息错误，不是有效的策略
                msg = this.messageHelper.get("bs.msg.2506");
                throw new BusinessException(msg);
            }
        }
        // Soft mode: the same two cases add 3104 or 3105 to msg_list and set continue_to_next to
        // "y" instead of throwing.
        if (tacticsPrm == 2) {
            msg = "";
            if (0 == dataRow.getInt("time_type")) {
                // 不能投料
                msg = this.messageHelper.get("bs.msg.3104");
                this.addInvestMsg(params, msg);
                params.setObject("continue_to_next", "y");
                return;
            } else if (!(1 == dataRow.getInt("time_type") || 3 == dataRow.getInt("time_type"))) {
                // 信息错误，不是有效的策略
                msg = this.messageHelper.get("bs.msg.3105");
                this.addInvestMsg(params, msg);
                params.setObject("continue_to_next", "y");
                return;
            }
        }
        return;
    }

    /**
     * Appends to the list already in params, or creates one with this first message, so warnings
     * from all soft checks gather in order.
     */
    private void addInvestMsg(DataRow params, String msg) {
        if (params.exists("msg_list")) {
            List<String> msgList = params.getObject("msg_list", List.class);
            msgList.add(msg);
            params.setObject("msg_list", msgList);
        } else {
            List<String> msgList = new ArrayList<>();
            msgList.add(msg);
            params.setObject("msg_list", msgList);
        }
    }

    /**
     * Reloads the line's schedule into the invest row and counts the distinct MOs in mo_stat 2 or
     * 3 the same way as ckPlMoStatCk. The invest is refused when adding this MO would exceed
     * max_put_count.
     */
    private void ckInvestMoPl(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);

        // 获取计划
        this.getPlMoSchedDts(params, row);
        DataRow plHd = row.getObject("pl_hd", DataRow.class);
        DataTable schedDts = row.getObject("sched_dts", DataTable.class);
        long maxPutCount = plHd.getLong("max_put_count");

        // 找到所有 已看板 和 暂停的 的计划
        DataTable result = new DataTable();
        row.setObject("result", result);
        List<String> tempMos = new ArrayList<>();
        schedDts.forEach(item -> {
            if (tempMos.contains(item.getString("mo_code"))) {
                // 已经存在，直接跳过
                return;
            }
            tempMos.add(item.getString("mo_code"));
            int moStat = item.getInt("mo_stat");
            if (2 == moStat || 3 == moStat) {
                result.add(item);
            }
        });
        // The MO being invested counts as one more against the cap. With max_put_count 3, two rows
        // in mo_stat 2 or 3 give 2 + 1 = 3 and pass, while three rows give 4 and are rejected.
        // Only the first row per mo_code is counted, so the cap is compared with distinct MOs.
        if (result.size() + 1 > maxPutCount) {
            String msg = this.messageHelper.getAsFormat("mes.msg.0258",
                    params.getString("pl_code"), result.size(), maxPutCount);
            throw new BusinessException(msg);
        }

        return;
    }

    /**
     * A "row" already passed in is kept, so data the caller placed there survives into later
     * steps.
     */
    private void upInvestParams(DataRow params) {
        this.checkHelper.checkParams(
                params,
                new String[]{"org_code", "pl_code", "mo_code", "pbdate", "phase_code"},
                3L
        );
        if (params.notExists("row")) {
            DataRow row = new DataRowImpl();
            params.setObject("row", row);
        }
        return;
    }

    /**
     * Event EVT_MES00013 is logged against the MO with doc_src_type 3. When log_hd exists, bs_mo
     * and bs_mo_prog sections are created even if none of their fields are present.
     */
    private void saveInvestLog(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", params.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00013");
        bsLogDto.getBody().setObject("doc_code", params.getObject("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);

        // log_hd collects mo_stat and old_mo_stat from saveInvestMoStat, tb_date and tb_user from
        // the progress step, and std_cy only when a new progress row was added.
        if (row.exists("log_hd")) {
            DataRow logHd = row.getObject("log_hd", DataRow.class);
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
            if (logHd.existsAndNotEmpty("old_tb_user")) {
                otherRowBsMoProg.addAll(logHd, new String[]{"old_tb_user"});
            }
            if (logHd.existsAndNotEmpty("std_cy")) {
                otherRowBsMoProg.addAll(logHd, new String[]{"std_cy"});
            }
            if (logHd.existsAndNotEmpty("old_std_cy")) {
                otherRowBsMoProg.addAll(logHd, new String[]{"old_std_cy"});
            }
        }

        this.bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * Inserts one mes_mo_eam row per material location that has a real device, so a device listed
     * at several locations yields several rows. Rows whose dev_code is missing, empty or "-" are
     * skipped.
     */
    private void saveInvestMesMoEam(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable mtrllocDts = row.getObject("mtrlloc_dts", DataTable.class);

        if (mtrllocDts.isEmpty()) {
            return;
        }
        DataTable adds = new DataTable();
        mtrllocDts.forEach(item -> {
            if (item.notExistsOrIsEmpty("dev_code")) {
                return;
            }
            if ("-".equals(item.getString("dev_code"))) {
                return;
            }
            DataRowImpl eam = new DataRowImpl();
            adds.add(eam);
            // Each link row takes its own value from the moeam_inc sequence.
            eam.setLong("moeam_inc", this.masterDaoHelper.getSequenceValue("moeam_inc"));
            eam.setObject("org_code", params.getObject("org_code"));
            eam.setObject("mo_code", params.getObject("mo_code"));
            eam.setObject("pl_code", params.getObject("pl_code"));
            eam.setObject("eam_code", item.getObject("dev_code"));
            eam.setObject("eam_src", 1);
            eam.setObject("is_rel_mo", "y");
            eam.setObject("rel_by", this.requestHelper.getUser().getUserCode());
            eam.setObject("rel_date", this.masterDaoHelper.getServerDateTime());
            eam.setObject("wp_code", item.getObject("wp_code"));
            eam.setObject("is_tail_cmp", "n");
        });
        // All locations may be skipped, which leaves nothing to insert.
        if (adds.isEmpty()) {
            return;
        }
        this.masterDaoHelper.insertTable("mes_mo_eam", adds.getRows());
        return;
    }

    /**
     * If every progress row is finished (tf_code set), a new one is added; otherwise the open rows
     * are restamped. For example, seq 1 and 2 both finished add seq 3, while seq 2 open is updated
     * in place.
     */
    private void saveInvestBsMoProg(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dts = row.getObject("prog_dts", DataTable.class);

        List<DataRowImpl> tfs = dts.stream().filter(item ->
                item.existsAndNotEmpty("tf_code")
        ).collect(Collectors.toList());

        // prog中已经存在tfbill了，需要新增的bsmoprog
        if (dts.size() == tfs.size()) {
            this.upInvestAddBsMoProg(params, row);
        } else {
            this.upInvestUpBsMoProg(params);
        }

    }

    /**
     * The new row takes the highest seq plus 1 and the pl_code of that newest row, not the
     * request's pl_code. All quantity counters start at zero, and std_cy comes from
     * getInvestProgStdCy through row.
     */
    private void upInvestAddBsMoProg(DataRow params, DataRow row) {
        DataTable dts = row.getObject("prog_dts", DataTable.class);
        BigDecimal stdCy = row.getNumeric("std_cy");
        List<DataRowImpl> progs = dts.stream().sorted(
                Comparator.comparing(item -> item.getLong("seq"), Comparator.reverseOrder())
        ).collect(Collectors.toList());
        DataRowImpl prog = progs.get(0);
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setObject("seq", prog.getLong("seq") + 1L);
        in.setObject("pl_code", prog.getObject("pl_code"));
        in.setObject("tb_date", this.masterDaoHelper.getServerDateTime());
        in.setObject("tb_user", this.requestHelper.getUser().getUserCode());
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
        this.masterDaoHelper.insertTable("bs_mo_prog", in);

        DataRow logHd = null;
        if (row.exists("log_hd")) {
            logHd = row.getObject("log_hd", DataRow.class);
        } else {
            logHd = new DataRowImpl();
        }
        // Adds tb_date, tb_user and std_cy to log_hd, whether it was newly created or already
        // filled by saveInvestMoStat.
        logHd.addAll(in, new String[]{"tb_date", "tb_user", "std_cy"});
        row.setObject("log_hd", logHd);
    }

    /**
     * Starts from the schedule's std_cy and replaces it with the first row of the
     * standard-capacity lookup when that returns anything. upInvestAddBsMoProg later reads the
     * value from row.
     */
    private void getInvestProgStdCy(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        // 计算生产人员，走标准产能
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow moSchedHd = row.getObject("sched_hd", DataRow.class);
        // 计算当前值
        DataRow temp = new DataRowImpl();
        temp.setObject("aorg_code", moHd.getObject("org_code"));
        temp.setObject("aprod_code", moHd.getObject("prod_code"));
        temp.setObject("apl_code", params.getObject("pl_code"));
        temp.setObject("aphase_code", moHd.getObject("phase_code"));
        temp.setInt("abom_side", 0);
        temp.setObject("acy_num", moSchedHd.getObject("person_num"));
        // This overwrites the apl_code set from params two lines above, so the lookup uses the
        // schedule's pl_code.
        temp.setObject("apl_code", moSchedHd.getObject("pl_code"));
        DataTable stdCyDataTable = this.bsService.bsGetStdCyDataSet(temp);
        BigDecimal stdCy = moSchedHd.getNumeric("std_cy");
        if (stdCyDataTable.isNotEmpty()) {
            stdCy = stdCyDataTable.get(0).getNumeric("std_cy");
        }

        row.setNumeric("std_cy", stdCy);
        return;
    }

    /**
     * Updates each progress row whose tf_code is present but empty, stamping a new tb_date and
     * tb_user and keeping the previous user as old_tb_user.
     */
    private void upInvestUpBsMoProg(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataTable dts = row.getObject("prog_dts", DataTable.class);

        List<DataRowImpl> tfs = dts.stream().filter(item ->
                item.existsAndIsEmpty("tf_code")
        ).collect(Collectors.toList());

        if (tfs.isEmpty()) {
            // 没有未完工的工序
            return;
        }
        // 修改未完工的值
        DataTable ups = new DataTable();
        for (DataRowImpl tf : tfs) {
            DataRowImpl up = new DataRowImpl();
            ups.add(up);
            up.setObject("old_org_code", params.getObject("org_code"));
            up.setObject("old_mo_code", params.getObject("mo_code"));
            up.setObject("old_seq", tf.getObject("seq"));
            up.setObject("tb_date", this.masterDaoHelper.getServerDateTime());
            up.setObject("old_tb_user", tf.getObject("tb_user"));
            up.setObject("tb_user", this.requestHelper.getUser().getUserCode());
        }

        if (ups.isNotEmpty()) {
            this.masterDaoHelper.updateTable("bs_mo_prog", ups.getRows());
            DataRow logHd = null;
            if (row.exists("log_hd")) {
                logHd = row.getObject("log_hd", DataRow.class);
            } else {
                logHd = new DataRowImpl();
            }
            // Only the first updated row's tb_user and tb_date reach the log.
            logHd.addAll(ups.get(0), new String[]{"tb_user", "tb_date"});
            row.setObject("log_hd", logHd);
        }
        return;
    }

    /**
     * Moves the MO to mo_stat 2, passing its current org_code, mo_code and mo_stat under old_
     * keys. The pair is recorded both in log_hd and as JSON in an ims log row of type "m".
     */
    private void saveInvestMoStat(DataRow params) {
        DataRow row = params.getObject("row", DataRow.class);
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", moHd.getObject("org_code"));
        up.setObject("old_mo_code", moHd.getObject("mo_code"));
        up.setObject("old_mo_stat", moHd.getObject("mo_stat"));
        up.setObject("mo_stat", 2);
        this.masterDaoHelper.updateTable("bs_mo", up);

        DataRow logHd = null;
        if (row.exists("log_hd")) {
            logHd = row.getObject("log_hd", DataRow.class);
        } else {
            logHd = new DataRowImpl();
        }
        logHd.addAll(up, new String[]{"old_mo_stat", "mo_stat"});
        row.setObject("log_hd", logHd);

        DataRow logRow = DataRowImpl.create();
        logRow.setObject("log_type", "m");
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(up));
        logRow.setObject("doc_code", params.getObject("mo_code"));
        this.masterDaoHelper.insertImsLog(logRow);
        return;
    }

    // 获取mes中排的最高的
    private void setPlResultMesTbDate(DataRow result) {
        // Copies the fields of one row of result_mes into result. It picks the row with the latest
        // non-empty tb_date, or the first row when none has one. For example, A (tb_date earlier)
        // and B (tb_date later) copy B, while rows built by getCkPlResultData always copy the
        // first row.
        if (result.notExistsOrIsEmpty("result_mes")) {
            return;
        }
        DataTable resultMes = result.getObject("result_mes", DataTable.class);

        if (resultMes.isEmpty()) {
            return;
        }

        List<DataRowImpl> mos = resultMes.stream()
                .filter(item ->
                        item.existsAndNotEmpty("tb_date"))
                .collect(Collectors.toList());
        if (mos.isEmpty()) {
            // 所有的都为空
            result.addAll(resultMes.get(0));
            return;
        }
        List<DataRowImpl> datas = mos.stream().sorted(
                Comparator.comparing(item -> item.getDate("tb_date"), Comparator.reverseOrder())
        ).collect(Collectors.toList());
        result.addAll(datas.get(0));

        return;
    }
}
