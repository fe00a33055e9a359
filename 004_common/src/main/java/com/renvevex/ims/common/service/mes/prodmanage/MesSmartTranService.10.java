package com.renvevex.ims.common.service.mes.prodmanage;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Work order switching steps on bs_mo, bs_mo_prog, bs_mo_sched and bs_mo_prog_wp. Every write goes
 * through masterDaoHelper, inherited from BaseService, and is logged through BsService as event
 * EVT_MES00014 with doc_src_type 3.
 */
public class MesSmartTranService extends BaseService {

    @Autowired
    private BsService bsService;
    @Autowired
    private WmsMoCommonService wmsMoCommonService;

    /**
     * 生成工单状态变化信息
     *
     * @param params
     */
    private void saveMaterialMoSwWuMo(DataRow params, DataRow row) {

        DataRow bsMoHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", bsMoHd.getString("org_code"));
        p.setString("amo_code", bsMoHd.getString("mo_code"));
        DataRow r = wmsMoCommonService.wmsGetMoMpStatForMes(p);

        int newMoMpStat = r.getInt("mo_mp_stat");
        // When the material preparation status from the WMS service equals the stored one, nothing
        // is updated or logged.
        if (bsMoHd.getInt("mo_mp_stat") != newMoMpStat) {// 原备料状态和现在得不一样就更新change
            DataRow upMo = new DataRowImpl();
            // The old_ values are sent together with the new ones in the bs_mo update.
            upMo.setObject("old_org_code", bsMoHd.getObject("org_code"));
            upMo.setObject("old_mo_code", bsMoHd.getObject("mo_code"));
            upMo.setObject("old_mo_mp_stat", bsMoHd.getObject("mo_mp_stat"));
            upMo.setObject("mo_mp_stat", newMoMpStat);
            // Any status other than 2 clears mo_mp_edate and pm_dpart. The previous pm_dpart is
            // sent alongside as old_pm_dpart.
            if (newMoMpStat != 2) {
                upMo.setNull("mo_mp_edate");
                upMo.setObject("old_pm_dpart", bsMoHd.getObject("pm_dpart"));
                upMo.setNull("pm_dpart");
            }
            masterDaoHelper.updateTable("bs_mo", upMo);
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
            bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
            bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
            bsLogDto.getBody().setObject("doc_src_type", 3);//工单
            // The bs_mo_tf log section is added only when the caller passed bs_mo_log. mo_stat and
            // have_paused are copied only when non-empty, while is_tf_lock and tf_lock_date are
            // always copied.
            if (row.exists("bs_mo_log")) {// 传过来的日志
                DataRow bsMoLog = (DataRow) row.getObject("bs_mo_log", DataRow.class);
                DataRow otherBsLogRow = bsLogDto.add("bs_mo_tf");
                if (bsMoLog.existsAndNotEmpty("mo_stat")) {
                    otherBsLogRow.setObject("mo_stat", bsMoLog.getObject("mo_stat"));
                }
                otherBsLogRow.setObject("is_tf_lock", bsMoLog.getObject("is_tf_lock"));
                otherBsLogRow.setObject("tf_lock_date", bsMoLog.getObject("tf_lock_date"));
                if (bsMoLog.existsAndNotEmpty("have_paused")) {
                    otherBsLogRow.setObject("have_paused", bsMoLog.getObject("have_paused"));
                }

            }
            bsService.insertBsDocLog(bsLogDto);
        }


    }

    /**
     * 更新工单计划信息
     *
     * @param params
     */
    private void saveMaterialMoSwPl(DataRow params, DataRow row) {
        //按订单生产 不生成
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        // Of the four steps below, none runs for this cal_res_type.
        if (2 == moHd.getInt("cal_res_type")) {
            return;
        }

        // Each step below reads its own table for next seq or schedule values. The bs_mo update
        // comes first, and the new work sequence rows last.
        saveMaterialMoSwPlMo(params, row);//更新主表
        saveMaterialMoSwPlProg(params, row);// 创建报工记录
        saveMaterialMoSwPlShced(params, row);//重新设置工单排程
        saveMaterialMoSwPlProgWp(params, row);//增加工序
    }

    /**
     * 添加工序到bs_mo_prog_wp表中
     *
     * @param params
     * @param row
     */
    private void saveMaterialMoSwPlProgWp(DataRow params, DataRow row) {
        // Nothing is inserted when the key is missing or empty, or when the table holds no rows.
        if (row.notExistsOrIsEmpty("bs_mo_prog_wp_row")) {
            return;
        }
        DataTable bsMoProgWpRow = (DataTable) row.getObject("bs_mo_prog_wp_row", DataTable.class);
        if (bsMoProgWpRow.isEmpty()) {
            return;
        }

        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});

        String sql1 = "select seq from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code ";
        DataTable bsMoProgWps = masterDaoHelper.select(sql1, temp);

        // The next seq is one past the highest existing seq for this order, or 0 when it has none.
        // For example, existing 0, 1 and 4 give new rows 5, 6 and so on, one per input row.
        AtomicLong seq = new AtomicLong(0);
        if (bsMoProgWps.isNotEmpty()) {
            List<DataRowImpl> datas = bsMoProgWps.stream().sorted(Comparator.comparing(j -> j.getNumeric("seq"), Comparator.reverseOrder())).collect(Collectors.toList());
            seq.addAndGet(datas.get(0).getLong("seq") + 1);
        }

        DataTable adds = new DataTable();
        // Each input row becomes one new bs_mo_prog_wp row with all counters at zero and is_cancel
        // set to n.
        bsMoProgWpRow.forEach(b -> {
            DataRowImpl add = new DataRowImpl();
            adds.add(add);
            add.setObject("org_code", params.getObject("org_code"));
            add.setObject("mo_code", params.getObject("mo_code"));
            add.setObject("seq", seq.get());
            add.setObject("mo_tpwp_id", b.getObject("mo_tpwp_id"));
            // A wu_code in params overrides the wu_code of every input row.
            if (params.notExistsOrIsEmpty("wu_code")) {
                add.setObject("wu_code", b.getObject("wu_code"));
            } else {
                add.setObject("wu_code", params.getObject("wu_code"));
            }
            add.setObject("wp_ld_stat", 0);
            // Only a wp_ld_stat of 10 is carried over. Any other value starts at 0.
            if (10 == b.getInt("wp_ld_stat")) {
                add.setObject("wp_ld_stat", b.getInt("wp_ld_stat"));
            }
            add.setObject("wp_mtld_stat", b.getInt("wp_mtld_stat"));
            add.setObject("wp_pstld_stat", b.getInt("wp_pstld_stat"));
            add.setObject("wp_stat", 5);// 待开工
            add.setObject("std_cy", b.getObject("std_cy"));
            add.setObject("wp_tqty", BigDecimal.ZERO);
            add.setObject("wp_psqty", BigDecimal.ZERO);
            add.setObject("wp_fpsqty", BigDecimal.ZERO);
            add.setObject("wp_ngqty", BigDecimal.ZERO);
            add.setObject("wp_scqty", BigDecimal.ZERO);
            add.setObject("wp_rwqty", BigDecimal.ZERO);
            add.setObject("wp_mjqty", BigDecimal.ZERO);
            add.setObject("wp_flqty", BigDecimal.ZERO);
            add.setObject("is_cancel", "n");
            seq.addAndGet(1);// seq加1
        });
        if (adds.isNotEmpty()) {
            masterDaoHelper.insertTable("bs_mo_prog_wp", adds.getRows());
        }


    }

    /**
     * 按指定工序添加记录到bs_mo_prog_wp表中
     *
     * @param params
     * @param row
     */
    private void saveMaterialMoSwPlProgWpWu(DataRow params, DataRow row) {
        if (row.notExistsOrIsEmpty("bs_mo_prog_wp_row")) {
            return;
        }
        DataTable bsMoProgWpRow = (DataTable) row.getObject("bs_mo_prog_wp_row", DataTable.class);
        if (bsMoProgWpRow.isEmpty()) {
            return;
        }
        String sql = "select mo_tpwp_id from bs_mo_tpwp \n" +
                "where org_code =:org_code and mo_code =:mo_code and wp_code =:wp_code ";
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code", "wp_code"});
        DataTable wps = masterDaoHelper.select(sql, temp);
        if (wps.isEmpty()) {
            return;
        }
        // If several bs_mo_tpwp rows match the wp_code, only the first row's id is used.
        String moTpwpId = wps.get(0).getString("mo_tpwp_id");

        List<DataRowImpl> w1 = null;
        if (params.existsAndNotEmpty("wu_code")) {
            w1 = bsMoProgWpRow.stream().filter(b -> moTpwpId.equals(b.getString("mo_tpwp_id")) && b.existsAndNotEmpty("wu_code") && b.getString("wu_code").equals(params.getString("wu_code"))).collect(Collectors.toList());
        } else {
            w1 = bsMoProgWpRow.stream().filter(b -> moTpwpId.equals(b.getString("mo_tpwp_id")) && b.existsAndNotEmpty("wu_code")).collect(Collectors.toList());
        }

        // Returns without writing when no input row passes the filter.
        if (w1.isEmpty()) {
            return;
        }

        // The seq lookup needs only org and mo code, so wp_code is dropped from the reused row.
        temp.clear();
        temp.addAll(params, new String[]{"org_code", "mo_code"});

        String sql1 = "select seq from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code ";
        DataTable bsMoProgWps = masterDaoHelper.select(sql1, temp);

        AtomicLong seq = new AtomicLong(0);
        if (bsMoProgWps.isNotEmpty()) {
            List<DataRowImpl> datas = bsMoProgWps.stream().sorted(Comparator.comparing(j -> j.getNumeric("seq"), Comparator.reverseOrder())).collect(Collectors.toList());
            seq.addAndGet(datas.get(0).getLong("seq") + 1);
        }

        DataTable adds = new DataTable();
        w1.forEach(b -> {
            DataRowImpl add = new DataRowImpl();
            adds.add(add);
            add.setObject("org_code", params.getObject("org_code"));
            add.setObject("mo_code", params.getObject("mo_code"));
            add.setObject("seq", seq.get());
            add.setObject("mo_tpwp_id", b.getObject("mo_tpwp_id"));
            if (params.notExistsOrIsEmpty("wu_code")) {
                add.setObject("wu_code", b.getObject("wu_code"));
            } else {
                add.setObject("wu_code", params.getObject("wu_code"));
            }
            add.setObject("wp_ld_stat", 0);
            if (10 == b.getInt("wp_ld_stat")) {
                add.setObject("wp_ld_stat", b.getInt("wp_ld_stat"));
            }
            add.setObject("wp_mtld_stat", b.getInt("wp_mtld_stat"));
            add.setObject("wp_pstld_stat", b.getInt("wp_pstld_stat"));
            add.setObject("wp_stat", 5);// 待开工
            add.setObject("std_cy", b.getObject("std_cy"));
            add.setObject("wp_tqty", BigDecimal.ZERO);
            add.setObject("wp_psqty", BigDecimal.ZERO);
            add.setObject("wp_fpsqty", BigDecimal.ZERO);
            add.setObject("wp_ngqty", BigDecimal.ZERO);
            add.setObject("wp_scqty", BigDecimal.ZERO);
            add.setObject("wp_rwqty", BigDecimal.ZERO);
            add.setObject("wp_mjqty", BigDecimal.ZERO);
            add.setObject("wp_flqty", BigDecimal.ZERO);
            add.setObject("is_cancel", "n");
            seq.addAndGet(1);// seq加1
        });
        if (adds.isNotEmpty()) {
            masterDaoHelper.insertTable("bs_mo_prog_wp", adds.getRows());
        }
    }

    /**
     * 更新工单排程信息
     *
     * @param params
     */
    private void saveMaterialMoSwPlShced(DataRow params, DataRow row) {
        DataRow moSchedHd = (DataRow) row.getObject("mo_sched_hd", DataRow.class);
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        //获取上一个排程信息
        // 获取指定产线上的结束时间为最大的工单
        String sql = "select max(b.pedate) max_pedate from bs_mo a inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "where a.org_code=b.org_code and a.mo_code <>:mo_code and b.pl_code=:pl_code and a.org_code =:org_code and a.mo_stat in (1,5)";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        temp.setObject("pl_code", moSchedHd.getObject("pl_code"));

        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        // When no other order with mo_stat 1 or 5 is scheduled on this line, the schedule is not
        // touched and no log is written.
        if (null == dataRow || dataRow.existsAndIsEmpty("max_pedate")) {
            return;
        }


        // 取标准产能 更新标准关联的标准产能资源（人）
        temp.clear();
        temp.setObject("aorg_code", moHd.getObject("org_code"));
        temp.setObject("aprod_code", moHd.getObject("prod_code"));
        temp.setObject("apl_code", moSchedHd.getObject("pl_code"));
        temp.setObject("aphase_code", moHd.getObject("phase_code"));
        temp.setInt("abom_side", 0);
        temp.setObject("acy_num", moSchedHd.getObject("person_num"));
        DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(temp);

        Date maxPedate = dataRow.getDate("max_pedate");
        BigDecimal moRemainQty = row.getNumeric("mo_remain_qty");

        DataRow up = new DataRowImpl();
        up.setObject("old_org_code", params.getObject("org_code"));
        up.setObject("old_mo_code", params.getObject("mo_code"));
        // old_pl_code is taken from params, not from the schedule row whose pl_code drives the
        // lookup above.
        up.setObject("old_pl_code", params.getObject("pl_code"));
        BigDecimal stdCy = null;
        // The standard capacity lookup wins over the schedule's own std_cy. old_std_cy and std_cy
        // are only put into the update when the lookup returns a row.
        if (stdCyDataTable.isNotEmpty()) {
            up.setObject("old_std_cy", moSchedHd.getObject("std_cy"));
            up.setObject("std_cy", stdCyDataTable.get(0).getObject("std_cy"));
            stdCy = stdCyDataTable.get(0).getNumeric("std_cy");
        } else {
            stdCy = moSchedHd.getNumeric("std_cy");
        }
        //开始时间为上一单结束时间的gap分钟
        Date date1 = DateTimeUtils.addMinutes(maxPedate, 10);
        // The new start is the latest end among other orders on the same line plus the 10 minute
        // gap. For example, a previous end of 08:00 gives a pbdate of 08:10.
        up.setObject("old_pbdate", moSchedHd.getObject("pbdate"));
        up.setObject("pbdate", date1);

        up.setObject("old_pedate", moSchedHd.getObject("pedate"));
        // 计算结束时间 用数量除以产能*60 加上  分钟=毫秒
        BigDecimal stdCyLong = NumberUtils.multiply(NumberUtils.add(NumberUtils.divide(NumberUtils.multiply(moRemainQty, 60), stdCy), 10), 60000);


        // End time is the previous order's end plus 10 minutes of gap plus run time, where run
        // time in minutes is remaining qty * 60 / stdCy, so stdCy is taken as quantity per hour.
        // For example, 120 remaining at stdCy 60 gives 120 + 10 = 130 minutes, or 7,800,000 ms.
        // longValue drops any fractional millisecond. Because this is added to maxPedate, pedate
        // minus pbdate equals the run time alone.
        long time = maxPedate.getTime();
        time += stdCyLong.longValue();
        Date date = new Date(time);
        up.setObject("pedate", date);

        masterDaoHelper.updateTable("bs_mo_sched", up);

        // 写日志记录
        DataRow bsMoHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
        bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
        bsLogDto.getBody().setObject("doc_src_type", 3);//工单
        DataRow otherBsLogRow = bsLogDto.add("bs_mo_sched");
        otherBsLogRow.setObject("old_pbdate", up.getObject("old_pbdate"));
        otherBsLogRow.setObject("pbdate", up.getObject("pbdate"));
        otherBsLogRow.setObject("old_pedate", up.getObject("old_pedate"));
        otherBsLogRow.setObject("pedate", up.getObject("pedate"));
        // The std_cy pair is logged only when the lookup supplied a value that differs from the
        // old one. Dates are always logged.
        if (stdCyDataTable.isNotEmpty() && NumberUtils.notEqual(up.getNumeric("old_std_cy"), up.getNumeric("std_cy"))) {// 标准产能更新了，才更新标准产能
            otherBsLogRow.setObject("old_std_cy", up.getObject("old_std_cy"));
            otherBsLogRow.setObject("std_cy", up.getObject("std_cy"));
        }
        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * 创建报工记录
     *
     * @param params
     */
    private void saveMaterialMoSwPlProg(DataRow params, DataRow row) {
        DataRow in = new DataRowImpl();
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        String sql = "select seq,tb_user,tf_code,tb_date,pl_code,tf_date,tf_user from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";
        DataTable bsMoProgs = masterDaoHelper.select(sql, in);
        DataRow moSchedHd = (DataRow) row.getObject("mo_sched_hd", DataRow.class);
        DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        // The next bs_mo_prog seq is one past the current maximum, or 0 for the first record. The
        // same seq is passed to bsCrtMoPrewk as aseq.
        long seq = 0;
        if (bsMoProgs.isNotEmpty()) {
            List<DataRowImpl> datas = bsMoProgs.stream().sorted(Comparator.comparing(j -> j.getLong("seq"), Comparator.reverseOrder())).collect(Collectors.toList());
            seq = datas.get(0).getLong("seq") + 1;
        }

        DataRow t = new DataRowImpl();
        t.setObject("aorg_code", moHd.getObject("org_code"));
        t.setObject("amo_code", moHd.getObject("mo_code"));
        t.setObject("aseq", seq);

        DataRow temp = new DataRowImpl();
        temp.setObject("aorg_code", moHd.getObject("org_code"));
        temp.setObject("aprod_code", moHd.getObject("prod_code"));
        temp.setObject("apl_code", moSchedHd.getObject("pl_code"));
        temp.setObject("aphase_code", moHd.getObject("phase_code"));
        temp.setInt("abom_side", 0);
        temp.setObject("acy_num", moSchedHd.getObject("person_num"));
        DataTable stdCyDataTable = bsService.bsGetStdCyDataSet(temp);


        DataRow add = new DataRowImpl();
        add.setObject("org_code", params.getObject("org_code"));
        add.setObject("mo_code", params.getObject("mo_code"));
        add.setObject("seq", seq);
        add.setObject("pl_code", moSchedHd.getObject("pl_code"));

        // With no standard capacity found for product, line, phase, side 0 and person count, the
        // schedule's std_cy is used.
        if (stdCyDataTable.isEmpty()) {
            add.setObject("std_cy", moSchedHd.getObject("std_cy"));
        } else {
            add.setObject("std_cy", stdCyDataTable.get(0).getObject("std_cy"));
        }

        add.setObject("t_qty", BigDecimal.ZERO);
        add.setObject("top_t_qty", BigDecimal.ZERO);
        add.setObject("bot_t_qty", BigDecimal.ZERO);
        add.setObject("one_t_qty", BigDecimal.ZERO);
        add.setObject("two_t_qty", BigDecimal.ZERO);
        add.setObject("scrap_qty", BigDecimal.ZERO);
        add.setObject("ld_dpart", BigDecimal.ZERO);
        add.setObject("od_t_qty", BigDecimal.ZERO);
        add.setObject("od_top_t_qty", BigDecimal.ZERO);
        add.setObject("od_bot_t_qty", BigDecimal.ZERO);
        add.setObject("od_one_t_qty", BigDecimal.ZERO);
        add.setObject("od_two_t_qty", BigDecimal.ZERO);
        masterDaoHelper.insertTable("bs_mo_prog", add);

        // Runs after the bs_mo_prog insert and with the same seq.
        bsService.bsCrtMoPrewk(t);
    }

    /**
     * 工单主表更新
     *
     * @param params
     * @param row
     */
    private void saveMaterialMoSwPlMo(DataRow params, DataRow row) {
        // Besides the update to bs_mo, this writes an EVT_MES00014 document log, but only when the
        // preparation status changed.
        DataRow bsMoHd = (DataRow) row.getObject("mo_hd", DataRow.class);
        DataRow p = DataRowImpl.create();
        p.setString("aorg_code", bsMoHd.getString("org_code"));
        p.setString("amo_code", bsMoHd.getString("mo_code"));
        DataRow r = wmsMoCommonService.wmsGetMoMpStatForMes(p);

        int newMoMpStat = r.getInt("mo_mp_stat");
        if (bsMoHd.getInt("mo_mp_stat") != newMoMpStat) {// 原备料状态和现在得不一样就更新change
            DataRow upMo = new DataRowImpl();
            upMo.setObject("old_org_code", bsMoHd.getObject("org_code"));
            upMo.setObject("old_mo_code", bsMoHd.getObject("mo_code"));
            upMo.setObject("old_mo_mp_stat", bsMoHd.getObject("mo_mp_stat"));
            upMo.setObject("mo_mp_stat", newMoMpStat);
            if (newMoMpStat != 2) {
                upMo.setNull("mo_mp_edate");
                upMo.setObject("old_pm_dpart", bsMoHd.getObject("pm_dpart"));
                upMo.setNull("pm_dpart");
            }
            masterDaoHelper.updateTable("bs_mo", upMo);
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", bsMoHd.getObject("org_code"));
            bsLogDto.getBody().setObject("evt_code", "EVT_MES00014");
            bsLogDto.getBody().setObject("doc_code", bsMoHd.getObject("mo_code"));
            bsLogDto.getBody().setObject("doc_src_type", 3);//工单
            if (row.exists("bs_mo_log")) {// 传过来的日志
                DataRow bsMoLog = (DataRow) row.getObject("bs_mo_log", DataRow.class);
                DataRow otherBsLogRow = bsLogDto.add("bs_mo_tf");
                String[] fl = new String[]{"is_tf_lock", "tf_lock_date", "have_paused"};
                // These three fields go through BsUtils.copyNotBlankValue, whereas
                // saveMaterialMoSwWuMo sets is_tf_lock and tf_lock_date directly.
                BsUtils.copyNotBlankValue(bsMoLog, otherBsLogRow, fl);
                if (bsMoLog.existsAndNotEmpty("mo_stat")) {
                    otherBsLogRow.setObject("mo_stat", bsMoLog.getObject("mo_stat"));
                }

            }
            bsService.insertBsDocLog(bsLogDto);
        }
    }

}
