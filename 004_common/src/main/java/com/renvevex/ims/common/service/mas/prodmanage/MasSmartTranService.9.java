package com.renvevex.ims.common.service.mas.prodmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MasSmartTranService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private BsService bsService;

    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    /**
     * 处理发料结果
     */
    private void disMaterialTbResult(DataRow params, DataRow row) {
        DataTable tbResult = row.getObject("tb_result", DataTable.class);
        // Collects rows whose standard remainder was zero or positive, so repeats of the same pair
        // are not recomputed.
        DataTable aJson = new DataTable();
        // Key is main_code followed by wp_code; value is the first negative standard remainder
        // found for that pair.
        Map<String, Object> mainMap = new HashMap<>(tbResult.size());
        tbResult.forEach(b -> {
            // Only rows with lpn_mp_stat 2 are taken offline and checked. Other rows reach only
            // the second pass.
            if (2 != b.getInt("lpn_mp_stat")) {
                return;
            }
            DataRow lpnRow = new DataRowImpl();
            lpnRow.setObject("aorg_code", b.getObject("org_code"));
            lpnRow.setObject("alpn_id", b.getObject("lpn_id"));
            lpnRow.setObject("lpn_offline_all", "n");
            DataRow dataRow = DataRowImpl.create();
            // Check runs before save so a failing LPN is rejected before anything is written. "n"
            // limits the offline to this single LPN.
            mesLpnOfflineService.checkLpnOffline(lpnRow, dataRow);
            mesLpnOfflineService.saveLpnOffline(lpnRow, dataRow);
            // 更新lpn最新的待消耗数
            disMaterialTbResultLpn(b);
            // Quantity checks apply only to tf_m_stat 1 or 3. Other rows keep their refreshed
            // remain_qty.
            if (1 != b.getInt("tf_m_stat") && 3 != b.getInt("tf_m_stat")) {
                return;
            }
            String wpCode = b.getString("wp_code");
            String mainCode = b.getString("main_code");
            // Once a work position and main code pair has passed the check, later rows of that
            // pair are not recomputed. They only take the flag if a shortage for the pair is
            // already recorded.
            if (aJson.size() > 0) {
                List<DataRowImpl> rows = aJson.stream()
                        .filter(k -> (k.getString("wp_code") + k.getString("main_code"))
                                .equals(wpCode + mainCode)).collect(Collectors.toList());
                if (rows.size() > 0) {
                    if (mainMap.containsKey(mainCode + wpCode)) {
                        b.setObject("is_check_qty", "y");
                        b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0278", mainMap.get(mainCode + wpCode)));
                    }
                    return;
                }
            }
            DataTable tbMn = row.getObject("tb_mn", DataTable.class);
            List<DataRowImpl> tbMnTemp = tbMn.stream()
                    .filter(k -> (k.getString("main_code") + k.getString("wp_code"))
                            .equals(mainCode + wpCode)).collect(Collectors.toList());
            if (tbMnTemp.isEmpty()) {
                return;
            }
            // 取备料数据
            DataTable tbLd = row.getObject("tb_ld", DataTable.class);
            List<DataRowImpl> tbLdTemp = tbLd.stream()
                    .filter(k -> (k.getString("main_code") + k.getString("wp_code"))
                            .equals(mainCode + wpCode)).collect(Collectors.toList());
            if (tbLdTemp.isEmpty()) {
                return;
            }
            // Prepared material marked for online check skips the quantity check entirely.
            if("y".equals(tbLdTemp.get(0).getString("is_online_check"))) {
                return;
            }
            if (row.notExistsOrIsEmpty("ds_wp_qty")) {
                return;
            }
            DataTable dsWpQty = row.getObject("ds_wp_qty", DataTable.class);
            List<DataRowImpl> dsWpQtyTemp = dsWpQty.stream().filter(k -> k.getString("wp_code").equals(wpCode))
                    .collect(Collectors.toList());
            if (dsWpQtyTemp.isEmpty()) {
                return;
            }
            // The order header is loaded once and cached on row. saveMaterialMoTf and
            // saveMaterialMoSwWu read mo_hd from row and fail without it.
            if (row.notExistsOrIsEmpty("mo_hd")) {
                DataRow in = new DataRowImpl();
                in.setObject("model_code", "bs_mo");
                in.setObject("org_code", params.getObject("org_code"));
                in.setObject("mo_code", params.getObject("mo_code"));
                in.setLong("check_type", 1L);
                DataRow mo = checkHelper.checkData(in);
                row.setObject("mo_hd", mo);
            }
            DataRow moHd = row.getObject("mo_hd", DataRow.class);
            int mesp0114 = bsPhasePrmService.getInt(moHd.getString("org_code"), moHd.getString("phase_code"),
                    "mesp0114", true);
            BigDecimal tbQty = dsWpQtyTemp.get(0).getNumeric("t_qty");
            // With phase parameter mesp0114 equal to 2, wp_scqty is deducted from t_qty before
            // usage is computed.
            if (2 == mesp0114) {
                tbQty = NumberUtils.subtract(tbQty, dsWpQtyTemp.get(0).getNumeric("wp_scqty"));
            }
            // Standard usage is tbQty times the per-position dosage divided by the main code's
            // total dosage. For example, 100 × 6 / 4 gives 150; with ld_qty 140 the remainder is
            // -10 and the row is flagged.
            BigDecimal aStdUsedQty = NumberUtils.divide(
                    NumberUtils.multiply(tbQty, tbMnTemp.get(0).getNumeric("dosage")),
                    tbMnTemp.get(0).getNumeric("dosages"));
            BigDecimal stdRemainQty = NumberUtils.subtract(tbLdTemp.get(0).getNumeric("ld_qty"), aStdUsedQty);

            if (!NumberUtils.less(stdRemainQty, BigDecimal.ZERO)) {
                aJson.add(b);
                return;
            }
            b.setObject("is_check_qty", "y");
            b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0278", stdRemainQty));
            // Only the first negative remainder per main code and work position is kept. Later
            // ones still flag their own row with their own value.
            if (mainMap.containsKey(mainCode + wpCode)) {
                return;
            }
            mainMap.put(mainCode + wpCode, stdRemainQty);
        });
        // 重新复制超领的
        tbResult.forEach(b -> {
            String mainCode = b.getString("main_code");
            String wpCode = b.getString("wp_code");
            int tfmStat = b.getInt("tf_m_stat");
            // Rows of a key seen before its shortage was found still carry "n", so the recorded
            // shortage is copied onto them here. Only rows with tf_m_stat 1 or 3 take the flag.
            if ((1 == tfmStat || 3 == tfmStat) && "n".equals(b.getString("is_check_qty"))
                    && mainMap.containsKey(mainCode + wpCode)) {
                b.setObject("is_check_qty", "y");
                b.setObject("check_cause", messageHelper.getAsFormat("mes.msg.0278", mainMap.get(mainCode + wpCode)));
            }
            // 如果待消耗数为 0 需要更新如下以发料成功
            BigDecimal remainQty = b.getNumeric("remain_qty");
            String isCheckQty = b.getString("is_check_qty");
            // This runs for every row, including those the first pass skipped. A zero remainder
            // without a shortage flag moves the row to tf_m_stat 5.
            if (NumberUtils.equal(BigDecimal.ZERO, remainQty) && "n".equals(isCheckQty)) {
                b.setInt("tf_m_stat", 5);
            }
        });
    }

    /**
     * 发料结果的LPN处理信息
     */
    private void disMaterialTbResultLpn(DataRowImpl b) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mn_lpn");
        in.setObject("mn_inc", b.getObject("mn_inc"));
        in.setLong("check_type", 1L);
        // remain_qty is taken from the bs_mn_lpn row matching mn_inc, so later checks see the
        // latest pending quantity.
        DataRow dataRow = checkHelper.checkData(in);
        b.setObject("remain_qty", dataRow.getObject("remain_qty"));
    }

    /**
     * 处理备料
     */
    private void disMaterialTbLd(DataRow params, DataRow row) {
        Date startTime = masterDaoHelper.getServerDateTime();
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        // Lines with ld_stat 3 contribute used_qty instead of ld_qty. Lines already bound to a
        // tf_code are excluded. max(is_online_check) yields "y" when any LPN of the main code has
        // it.
        String sql = "select a.main_code,a.wp_code,"
                + "sum(case when a.ld_stat = 3 then a.used_qty else a.ld_qty end) ld_qty,b.is_online_check\n"
                + "from mes_mo_mtrl_ld a "
                + " left join (select main_code,max(is_online_check) as is_online_check "
                + " from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code and mn_out_date>=:date1 "
                + " group by main_code) b on a.main_code=b.main_code \n"
                + "where a.org_code=:org_code and a.mo_code=:mo_code and a.tf_code is null and a.ld_date>=:date1  ";

        // The optional filter must be appended before the group by clause below.
        if (params.existsAndNotEmpty("wu_code")) {
            sql = sql + " and a.wu_code=:wu_code ";
            temp.setObject("wu_code", params.getObject("wu_code"));
        }

        sql = sql + "group by a.main_code,a.wp_code,b.is_online_check";
        // 只取最近180天的数据
        Date date1 = DateTimeUtils.addDays(startTime, -180);
        temp.setObject("date1", date1);
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("tb_ld", dts);
    }

    /**
     * 查找物料BOM
     */
    private void disMaterialTbMn(DataRow params, DataRow row) {
        // A zero dosage or prod_dosage counts as 1, so the division never hits zero. The dosage
        // column is main dosage × position dosage / prod_dosage. The dosages column sums position
        // dosages per main_code over all work positions: positions with dosage 3 and 1 give 4.
        String sql = "select a.main_code,b.wp_code, case when a.dosage=0 \n"
                + "then 1 else a.dosage end * case when b.dosage=0 then 1 else\n"
                + "b.dosage end / case when b.prod_dosage=0 then 1 else b.prod_dosage end dosage,\n "
                + " sum(case when b.dosage=0 then 1 else b.dosage end)\n "
                + " over(partition by b.main_code) dosages \n"
                + "from (select main_code,max(dosage) dosage\n"
                + "from bs_mn_mtrl a where a.is_main='y' and a.org_code=:org_code and a.mn_code=:mo_code \n"
                + "group by main_code" + ") a \n "
                + " inner join (select main_code,wp_code,max(dosage) dosage,\n "
                + " max(prod_dosage) prod_dosage " + " from bs_mo_mtrlloc \n "
                + " where org_code=:org_code and mo_code=:mo_code \n "
                + "  group by main_code,wp_code) b on a.main_code=b.main_code";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("org_code"));
        temp.setObject("mo_code", params.getObject("mo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);
        row.setObject("tb_mn", dts);
    }

    /**
     * 参数校验
     *
     * @param params 入参
     */
    private void disMaterialParams(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "tf_mo_stat", "row"}, 3L);
    }

    /**
     * 通过发料单保存物料信息
     */
    private void upMaterial(DataRow params) {
        // 参数校验
        disMaterialParams(params);
        // Steps run in this order; the last three read mo_hd, mo_sched_hd and status flags that
        // must already be on row.
        DataRow row = params.getObject("row", DataRow.class);
        saveMaterialMmml(params, row);
        saveMaterialTbResult(params, row);
        saveMaterialTbResultbmtm(params, row);
        // 更新批次收发记录表
        saveMaterialBsMnLpn(params, row);
        saveMaterialMoSw(params, row);
        saveMaterialMoSched(params, row);
        saveMaterialMoTf(params, row);
    }

    /**
     * tf_mo_stat 为 2 时保存换线信息
     */
    private void saveMaterialMoSw(DataRow params, DataRow row) {
        if (params.getInt("tf_mo_stat") == 2) {
            saveMaterialMoSwPl(params, row);
            saveMaterialMoSwWu(params, row);
        }
    }

    /**
     * 更新工单中间表
     */
    private void saveMaterialMoTf(DataRow params, DataRow row) {
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        int calResType = moHd.getInt("cal_res_type");
        // With cal_res_type 2 the transfer record is updated only when the order status changed.
        if (2 == calResType && row.notExistsOrIsEmpty("mo_stat_change")) {
            return;
        }
        DataRow t = new DataRowImpl();
        t.setObject("model_code", "bs_mo_tf");
        t.setObject("org_code", params.getObject("org_code"));
        t.setObject("mo_code", params.getObject("mo_code"));
        t.setObject("tf_code", row.getObject("tf_code"));
        t.setLong("check_type", 1L);
        DataRow dataRow = checkHelper.checkData(t);
        // The row is reused for the update. old_ fields carry the stored values and the others
        // carry the new ones.
        t.clear();
        t.setObject("old_org_code", dataRow.getObject("org_code"));
        t.setObject("old_mo_code", dataRow.getObject("mo_code"));
        t.setObject("old_tf_code", dataRow.getObject("tf_code"));
        t.setObject("old_tf_stat", dataRow.getObject("tf_stat"));
        t.setObject("tf_stat", 2);
        t.setObject("old_tf_user", dataRow.getObject("tf_user"));
        t.setObject("tf_user", requestHelper.getUser().getUserCode());
        t.setObject("tf_date", masterDaoHelper.getServerDateTime());
        t.setObject("old_mtool_tf_type", dataRow.getObject("mtool_tf_type"));
        t.setObject("mtool_tf_type", params.getObject("mtool_tf_type"));
        t.setObject("old_post_tf_type", dataRow.getObject("post_tf_type"));
        t.setObject("post_tf_type", params.getObject("post_tf_type"));
        masterDaoHelper.updateTable("bs_mo_tf", t);
    }

    /**
     * 更新工单排期
     */
    private void saveMaterialMoSched(DataRow params, DataRow row) {
        // Requires mo_sched_hd on row. The planned end of the order becomes the current server
        // time.
        if (row.existsAndNotEmpty("stat_to_success_work")
                && "y".equals(row.getString("stat_to_success_work"))) {
            DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
            DataRow up = new DataRowImpl();
            up.setObject("old_org_code", moSchedHd.getObject("org_code"));
            up.setObject("old_mo_code", moSchedHd.getObject("mo_code"));
            up.setObject("old_pedate", moSchedHd.getObject("pedate"));
            up.setObject("pedate", masterDaoHelper.getServerDateTime());
            masterDaoHelper.updateTable("bs_mo_sched", up);
        }
    }

    /**
     * cal_res_type 不为 1 时更新生产单元的进度信息
     */
    private void saveMaterialMoSwWu(DataRow params, DataRow row) {
        DataRow moHd = row.getObject("mo_hd", DataRow.class);
        // cal_res_type 1 skips all four production unit updates.
        if (1 == moHd.getInt("cal_res_type")) {
            return;
        }
        saveMaterialMoSwWuMo(params, row);
        saveMaterialMoSwWuProg(params, row);
        saveMaterialMoSwWuShced(params, row);
        saveMaterialMoSwPlProgWpWu(params, row);
    }

    /**
     * 停线时，重新排期中间表后续
     */
    private void saveMaterialMoSwWuShced(DataRow params, DataRow row) {

        if (row.existsAndNotEmpty("stat_to_stop") && "y".equals(row.getString("stat_to_stop"))) {

            String sql = "select max(wp_pedate) max_wp_pedate from bs_mo_sched_wp a \n" +
                    " left join bs_mo_tpwp b on a.mo_tpwp_id=b.mo_tpwp_id\n" +
                    " where a.is_cancel ='n' and a.org_code=:org_code \n" +
                    " and a.mo_code=:mo_code ";

            DataRow temp = new DataRowImpl();
            temp.setObject("org_code", params.getObject("org_code"));
            temp.setObject("mo_code", params.getObject("mo_code"));

            DataRow dataRow = masterDaoHelper.selectOne(sql, temp);

            // A stop cannot be rescheduled without an existing planned end date, so this fails
            // instead of continuing with a null date.
            if (null == dataRow || dataRow.notExistsOrIsEmpty("max_wp_pedate")) {
                String msg = messageHelper.getAsFormat("mes.msg.2219", params.getString("mo_code"),
                        messageHelper.getColumn("wp_pedate"));
                throw new BusinessException(msg);
            }
            Date maxWpPedate = dataRow.getDate("max_wp_pedate");
            DataTable moSchedWpHds = row.getObject("mo_sched_wp_hds", DataTable.class);

            // The check for a planned end date runs even when there are no schedule rows to
            // update.
            if (moSchedWpHds.isEmpty()){
                return;
            }

            String sql1 = "select b.mo_tpwp_id,b.wu_code,sum(b.wp_tqty) t_qtys\n" +
                    "from bs_mo_prog_wp b where b.org_code=:org_code and b.mo_code=:mo_code\n" +
                    "group by b.mo_tpwp_id,b.wu_code";

            DataTable dsWpWuQtys = masterDaoHelper.select(sql1, temp);

            // Progress rows are required before rescheduling. An order with none is rejected.
            if (dsWpWuQtys.isEmpty()) {
                String msg = messageHelper.getAsFormat("mes.msg.2219", params.getString("mo_code"),
                        messageHelper.get("model_name_key.bs_mo_prog_wp"));
                throw new BusinessException(msg);
            }

            DataTable ups = new DataTable();
            moSchedWpHds.forEach(b -> {
                DataRowImpl up = new DataRowImpl();
                ups.add(up);
                up.setObject("old_org_code", params.getObject("org_code"));
                up.setObject("old_mo_code", params.getObject("mo_code"));
                up.setObject("old_seq", b.getObject("seq"));
                up.setObject("old_wp_pbdate", b.getObject("wp_pbdate"));
                // Every remaining work position restarts at the latest planned end of the order.
                up.setObject("wp_pbdate", maxWpPedate);
                BigDecimal pQty = b.getNumeric("p_qty");
                // Schedule rows match progress rows on mo_tpwp_id plus wu_code. A missing wu_code
                // counts as empty on both sides.
                String tempV = b.getString("mo_tpwp_id") + (b.existsAndNotEmpty("wu_code") ? b.getString("wu_code") : "");
                List<DataRowImpl> maxWpPedateDatas = dsWpWuQtys.stream().filter(k -> tempV.equals(
                        k.getString("mo_tpwp_id") + (k.existsAndNotEmpty("wu_code") ? k.getString("wu_code") : "")))
                        .collect(Collectors.toList());
                // Without matching progress the whole p_qty is treated as open.
                BigDecimal tempB = BigDecimal.ZERO;
                if (!maxWpPedateDatas.isEmpty()) {
                    tempB = maxWpPedateDatas.get(0).getNumeric("t_qtys");
                }
                BigDecimal stdCy = b.getNumeric("std_cy");
                // A zero std_cy leaves the end equal to the new start, which avoids dividing by
                // zero.
                if (NumberUtils.equal(stdCy, BigDecimal.ZERO)) {
                    up.setObject("wp_pedate", maxWpPedate);
                } else {
                    // The new end time is the latest scheduled end plus the open quantity divided
                    // by std_cy, taken as hours and converted to milliseconds. For example, p_qty
                    // 500, 200 already done and std_cy 100 give 3 hours, so the end moves
                    // 10,800,000 ms past maxWpPedate.
                    BigDecimal wpPedateTemp = NumberUtils
                            .add(NumberUtils.multiply(
                                    NumberUtils.divide(NumberUtils.subtract(pQty, tempB), stdCy), 3600000),
                                    maxWpPedate.getTime());
                    Date wpPedate = new Date(wpPedateTemp.longValue());
                    up.setObject("wp_pedate", wpPedate);
                }
                up.setObject("old_wp_pedate", b.getObject("wp_pedate"));
            });
            if (ups.isNotEmpty()) {
                masterDaoHelper.updateTable("bs_mo_sched_wp", ups.getRows());
            }
        }
    }

    /**
     * 工序进度信息插入
     */
    private void saveMaterialMoSwWuProg(DataRow params, DataRow row) {
        if (row.existsAndNotEmpty("stat_to_stop") && "y".equals(row.getString("stat_to_stop"))) {
            DataRow in = new DataRowImpl();
            in.setObject("org_code", params.getObject("org_code"));
            in.setObject("mo_code", params.getObject("mo_code"));
            String sql = "select seq,tb_user,tf_code,tb_date,pl_code,tf_date,tf_user"
                    + " from bs_mo_prog where org_code =:org_code and mo_code =:mo_code ";
            DataTable bsMoProgs = masterDaoHelper.select(sql, in);
            DataRow moSchedHd = row.getObject("mo_sched_hd", DataRow.class);
            // New progress seq is the highest existing seq plus 1, or 0 when the order has no
            // progress yet.
            long seq = 0L;
            if (bsMoProgs.isNotEmpty()) {
                List<DataRowImpl> datas = bsMoProgs.stream()
                        .sorted(Comparator.comparing(j -> j.getLong("seq"), Comparator.reverseOrder()))
                        .collect(Collectors.toList());
                seq = datas.get(0).getLong("seq") + 1;
            }
            // The a-prefixed keys feed bsCrtMoPrewk, which runs only after the new progress row is
            // inserted.
            DataRow t = new DataRowImpl();
            t.setObject("aorg_code", params.getObject("org_code"));
            t.setObject("amo_code", params.getObject("mo_code"));
            t.setObject("aseq", seq);
            DataRow add = new DataRowImpl();
            add.setObject("org_code", params.getObject("org_code"));
            add.setObject("mo_code", params.getObject("mo_code"));
            add.setObject("seq", seq);
            add.setObject("pl_code", moSchedHd.getObject("pl_code"));
            add.setObject("std_cy", moSchedHd.getObject("std_cy"));
            // A new progress segment starts with all counters at zero.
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
            bsService.bsCrtMoPrewk(t);
        }
    }
}
