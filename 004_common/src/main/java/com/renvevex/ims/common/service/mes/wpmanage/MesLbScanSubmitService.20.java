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
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {

    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    /**
     * Moves the label onto the step in mesMoLbwpDataRow. Each replaced value is recorded in its
     * old_ field, and the conversion target codes are cleared.
     */
    private void updateByMesMoLbwp(DataRow updateMesMoLb, DataRow lbInfo, DataRow mesMoLbwpDataRow) {
        updateMesMoLb.setObject("old_mo_tpwp_id", lbInfo.getObject("mo_tpwp_id"));
        updateMesMoLb.setObject("old_lbwp_id", lbInfo.getObject("lbwp_id"));
        updateMesMoLb.setObject("old_bat_lbwp_id", lbInfo.getObject("bat_lbwp_id"));
        updateMesMoLb.setObject("old_wu_code", lbInfo.getObject("wu_code"));
        updateMesMoLb.setObject("old_dev_code", lbInfo.getObject("dev_code"));
        updateMesMoLb.setObject("old_new_lbtype_code", lbInfo.getObject("new_lbtype_code"));
        updateMesMoLb.setObject("old_new_lb_code", lbInfo.getObject("new_lb_code"));

        updateMesMoLb.setString("mo_tpwp_id", mesMoLbwpDataRow.getString("mo_tpwp_id"));
        updateMesMoLb.setString("lbwp_id", mesMoLbwpDataRow.getString("lbwp_id"));
        updateMesMoLb.setString("bat_lbwp_id", mesMoLbwpDataRow.getString("bat_lbwp_id"));
        updateMesMoLb.setDate("lbwp_pbdate", mesMoLbwpDataRow.getDate("lbwp_pbdate"));
        updateMesMoLb.setDate("lbwp_pedate", mesMoLbwpDataRow.getDate("lbwp_pedate"));
        updateMesMoLb.setString("wu_code", mesMoLbwpDataRow.getString("wu_code"));
        updateMesMoLb.setString("dev_code", mesMoLbwpDataRow.getString("dev_code"));
        updateMesMoLb.setString("new_lbtype_code", null);
        updateMesMoLb.setString("new_lb_code", null);
        // A label left at wp_rs 99 by a recover method is set back to 1. Other results are left as
        // they are.
        if (lbInfo.getInt("wp_rs") == 99) {
            updateMesMoLb.setObject("old_wp_rs", lbInfo.getObject("wp_rs"));
            updateMesMoLb.setInt("wp_rs", 1);
        }
        // The next step is copied only when the step row names one and its ng_judge_type is
        // nonzero.
        if (mesMoLbwpDataRow.existsAndNotEmpty("next_mo_tpwp_id")
                && mesMoLbwpDataRow.getInt("ng_judge_type") != 0) {
            updateMesMoLb.setObject("old_next_mo_tpwp_id", lbInfo.getObject("next_mo_tpwp_id"));
            updateMesMoLb.setString("next_mo_tpwp_id", mesMoLbwpDataRow.getString("next_mo_tpwp_id"));
        }
    }

    /**
     * 转换条码还原：记录旧值并清空数量、段位及判定信息
     */
    private void tflbRecover(DataRow targetDataRow, DataRow sourceDataRow) {
        // Unlike initlbRecover, this also zeroes lb_qty.
        targetDataRow.setObject("old_lb_qty", sourceDataRow.getObject("lb_qty"));
        targetDataRow.setObject("old_wp_rs", sourceDataRow.getObject("wp_rs"));
        targetDataRow.setObject("old_mo_tpwp_id", sourceDataRow.getObject("mo_tpwp_id"));
        targetDataRow.setObject("old_lbwp_id", sourceDataRow.getObject("lbwp_id"));
        targetDataRow.setObject("old_bat_lbwp_id", sourceDataRow.getObject("bat_lbwp_id"));

        targetDataRow.setNumeric("lb_qty", BigDecimal.ZERO);
        targetDataRow.setString("mo_tpwp_id", null);
        targetDataRow.setDate("lbwp_pbdate", null);
        targetDataRow.setDate("lbwp_pedate", null);
        // 99 is the state that updateByMesMoLbwp turns back into 1.
        targetDataRow.setInt("wp_rs", 99);
        targetDataRow.setObject("old_ng_judge_type", sourceDataRow.getObject("ng_judge_type"));
        targetDataRow.setObject("old_wp_rp_qty", sourceDataRow.getObject("wp_rp_qty"));
        targetDataRow.setObject("old_wp_mj_qty", sourceDataRow.getObject("wp_mj_qty"));
        targetDataRow.setObject("old_wp_rw_qty", sourceDataRow.getObject("wp_rw_qty"));

        targetDataRow.setInt("ng_judge_type", 0);
        targetDataRow.setInt("wp_rp_qty", 0);
        targetDataRow.setInt("wp_mj_qty", 0);
        targetDataRow.setInt("wp_rw_qty", 0);
        targetDataRow.setString("lbwp_id", null);
        targetDataRow.setString("bat_lbwp_id", null);
    }

    /**
     * 初始条码还原：记录旧值并清空段位及判定信息
     */
    private void initlbRecover(DataRow targetDataRow, DataRow sourceDataRow) {
        // The label quantity is kept; only step, result and judgement fields are reset.
        targetDataRow.setObject("old_mo_tpwp_id", sourceDataRow.getObject("mo_tpwp_id"));
        targetDataRow.setString("mo_tpwp_id", null);
        targetDataRow.setObject("old_lbwp_id", sourceDataRow.getObject("lbwp_id"));
        targetDataRow.setString("lbwp_id", null);
        targetDataRow.setObject("old_bat_lbwp_id", sourceDataRow.getObject("bat_lbwp_id"));
        targetDataRow.setString("bat_lbwp_id", null);
        targetDataRow.setObject("old_wp_rs", sourceDataRow.getObject("wp_rs"));
        targetDataRow.setInt("wp_rs", 99);
        targetDataRow.setObject("old_wp_rs", sourceDataRow.getObject("wp_rs"));
        targetDataRow.setObject("old_ng_judge_type", sourceDataRow.getObject("ng_judge_type"));
        targetDataRow.setObject("old_wp_rp_qty", sourceDataRow.getObject("wp_rp_qty"));
        targetDataRow.setObject("old_wp_mj_qty", sourceDataRow.getObject("wp_mj_qty"));
        targetDataRow.setObject("old_wp_rw_qty", sourceDataRow.getObject("wp_rw_qty"));
        targetDataRow.setInt("ng_judge_type", 0);
        targetDataRow.setInt("wp_rp_qty", 0);
        targetDataRow.setInt("wp_mj_qty", 0);
        targetDataRow.setInt("wp_rw_qty", 0);
        targetDataRow.setDate("lbwp_pbdate", null);
        targetDataRow.setDate("lbwp_pedate", null);
    }

    /**
     * 通用还原：清空转换/来源条码、栈板、包装、作业单元及设备信息
     */
    private void commonlbRecover(DataRow targetDataRow, DataRow sourceDataRow) {
        // Only one branch is cleared, chosen by is_tf_lb. Any value other than "y", including
        // null, clears the source label fields and resets src_lb_type to 99.
        if ("y".equals(sourceDataRow.getString("is_tf_lb"))) {
            targetDataRow.setObject("old_new_lbtype_code", sourceDataRow.getObject("new_lbtype_code"));
            targetDataRow.setObject("old_new_lb_code", sourceDataRow.getObject("new_lb_code"));
            targetDataRow.setString("new_lbtype_code", null);
            targetDataRow.setString("new_lb_code", null);
        } else {
            targetDataRow.setObject("old_src_lb_code", sourceDataRow.getObject("src_lb_code"));
            targetDataRow.setObject("old_src_mo_code", sourceDataRow.getObject("src_mo_code"));
            targetDataRow.setObject("old_src_lb_type", sourceDataRow.getObject("src_lb_type"));
            targetDataRow.setString("src_lb_code", null);
            targetDataRow.setString("src_mo_code", null);
            targetDataRow.setInt("src_lb_type", 99);
        }
        targetDataRow.setObject("old_pallet_code", sourceDataRow.getObject("pallet_code"));
        targetDataRow.setString("pallet_code", null);
        // is_cpx_pack is changed only when it is "y"; other values are left untouched.
        if ("y".equals(sourceDataRow.getString("is_cpx_pack"))) {
            targetDataRow.setObject("old_is_cpx_pack", sourceDataRow.getObject("is_cpx_pack"));
            targetDataRow.setString("is_cpx_pack", "n");
        }
        targetDataRow.setObject("old_wu_code", sourceDataRow.getObject("wu_code"));
        targetDataRow.setString("wu_code", null);
        targetDataRow.setObject("old_dev_code", sourceDataRow.getObject("dev_code"));
        targetDataRow.setString("dev_code", null);
    }

    /**
     * 查询条码前续条码（可追溯前续）
     *
     * @param moInfo
     * @param lbCodeList 从该条码找前续所有条码
     * @param lbCodes    最终结果集
     * @param tfMap      key: 当前转换条码 value: 上一个转换条码列表
     */
    private void getTfLbsPrev(DataRow moInfo, List<String> lbCodeList, Set<String> lbCodes, Map<String, List<String>> tfMap) {
        // The current level is added before querying, so each recursion adds one more generation
        // of predecessor labels. The set collapses duplicates.
        lbCodes.addAll(lbCodeList);
        String sql = "select lb_code, new_lb_code from mes_mo_tflb\n" +
                " where org_code =:org_code and mo_code =:mo_code and new_lb_code in (:new_lb_code) and created_date between :before_date and :after_date and lbtype_code <> new_lbtype_code";
        // Batches of 500 keep the IN list bounded.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
        for (List<String> grp : grpList) {
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", moInfo.getString("org_code"));
            dataRow.setString("mo_code", moInfo.getString("mo_code"));
            dataRow.setObject("new_lb_code", grp);
            // Conversions are searched from the order's creation date to one day past the server
            // time.
            dataRow.setDate("before_date", moInfo.getDate("created_date"));
            dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                // Map<new_lb_code, List<mes_mo_tflb>>
                Map<String, List<DataRowImpl>> temp = dataTable.stream().collect(Collectors.groupingBy(mesMoTfLb -> mesMoTfLb.getString("new_lb_code")));
                if (temp.size() > 0) {
                    for (Map.Entry<String, List<DataRowImpl>> entry : temp.entrySet()) {
                        // put replaces any earlier list stored for the same new label.
                        tfMap.put(entry.getKey(), entry.getValue().stream().map(mesMoTfLb -> mesMoTfLb.getString("lb_code")).collect(Collectors.toList()));
                    }
                }
                List<String> tfLbCodeList = dataTable.stream().map(lb -> lb.getString("lb_code")).collect(Collectors.toList());
                // Recursion ends when a batch returns no conversion rows.
                getTfLbsPrev(moInfo, tfLbCodeList, lbCodes, tfMap);
            }
        }
    }

    /**
     * 检查条码撤销的lbwp，该lbwp是否满足开始lbwp到结束lbwp  (撤销的lbwp必须和条码的lbwp是连续的)
     *
     * @param mesMoLbwpDataRows
     * @param startWp
     * @param endWp
     * @return
     */
    private boolean checkLbRevokeLbwp(List<DataRowImpl> mesMoLbwpDataRows, DataRow startWp, DataRow endWp) {
        // Returns true only when endWp's step occurs in the list at or before startWp's step,
        // taking the list order as given. A null or empty list returns false.
        boolean flag = false;
        if (mesMoLbwpDataRows == null || mesMoLbwpDataRows.size() < 1) {
            return flag;
        }
        int endIndex = -1;
        for (int i = 0; i < mesMoLbwpDataRows.size(); i++) {
            // 先匹配endWp
            if (mesMoLbwpDataRows.get(i).getString("mo_tpwp_id").equals(endWp.getString("mo_tpwp_id"))) {
                endIndex = i;
                // endWp和startWp相同的情况 endWp和startWp的待撤销位置相同
                if (endWp.getString("mo_tpwp_id").equals(startWp.getString("mo_tpwp_id"))) {
                    flag = true;
                    break;
                }
            }
            // 匹配startWp
            boolean pass = endIndex != -1 && mesMoLbwpDataRows.get(i).getString("mo_tpwp_id").equals(startWp.getString("mo_tpwp_id"));
            if (pass) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * Reverses one step's progress for a label. It returns "n" when the step is one of the last
     * collection steps and the flag arrived as "y"; otherwise it returns the flag unchanged.
     */
    private String revokeWpProg(DataRow moInfo, DataRow bsMoTpwpDataRow, List<DataRow> lastClctWps, String wuCode, DataRow lbwpDataRow, DataRow lbInfo, String isWpCmp) {
        // 还原段位进度
        BigDecimal wpClqty = BigDecimal.ZERO;
        DataRow bsMoProgWpDataRow = mesLbScanCheckService.getWpProg(moInfo, bsMoTpwpDataRow, wuCode);
        if (null != bsMoProgWpDataRow) {
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("lb_code", lbInfo.getString("lb_code"));
            dataRow.setString("cl_mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
            String sql = "select m.lbcl_id, m.cl_tpwp_seq from mes_mo_lbcl_dt m\n" +
                    " where m.lb_code =:lb_code and m.cl_mo_tpwp_id =:cl_mo_tpwp_id";
            DataRow mesMoLbclDtDataRow = masterDaoHelper.selectOne(sql, dataRow);
            DataRow updateBsMoProgWp = DataRowImpl.create();
            updateBsMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
            updateBsMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
            updateBsMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));
            // The label quantity moves from transferred to cancelled. With wp_tqty 100, wp_clqty 2
            // and lb_qty 5, the update writes wp_tqty 95 and wp_clqty 7.
            wpClqty = lbInfo.getNumeric("lb_qty");
            BigDecimal oldWpClQty = bsMoProgWpDataRow.getNumeric("wp_clqty");
            BigDecimal wpTqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_tqty"), wpClqty);

            updateBsMoProgWp.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
            updateBsMoProgWp.setNumeric("wp_tqty", wpTqty);

            if (lbwpDataRow.existsAndNotEmpty("wp_rs") && lbwpDataRow.getInt("wp_rs") == 1) {
                // The first-pass quantity is reduced only when no mes_mo_lbcl_dt row links this
                // label to this step.
                if (null == mesMoLbclDtDataRow) {
                    BigDecimal wpFpsqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_fpsqty"), wpClqty);
                    updateBsMoProgWp.setObject("old_wp_fpsqty", bsMoProgWpDataRow.getObject("wp_fpsqty"));
                    updateBsMoProgWp.setNumeric("wp_fpsqty", wpFpsqty);
                }
                // 产出OK数量
                BigDecimal wpPsqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_psqty"), wpClqty);
                updateBsMoProgWp.setObject("old_wp_psqty", bsMoProgWpDataRow.getObject("wp_psqty"));
                updateBsMoProgWp.setNumeric("wp_psqty", wpPsqty);
            } else if (lbwpDataRow.existsAndNotEmpty("wp_rs") && lbwpDataRow.getInt("wp_rs") == 0) {
                // 产出NG数量
                BigDecimal wpNgqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_ngqty"), wpClqty);
                updateBsMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
                updateBsMoProgWp.setNumeric("wp_ngqty", wpNgqty);
            }
            // Only the first of wp_spqty, wp_rwqty and wp_mjqty found on the step row is reversed.
            // The result is floored at zero, so 3 minus 5 is written as 0.
            if (lbwpDataRow.existsAndNotEmpty("wp_spqty")) {
                BigDecimal wpScqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_spqty"), lbwpDataRow.getNumeric("wp_spqty"));
                if (NumberUtils.lessEqual(wpScqty, BigDecimal.ZERO)) {
                    wpScqty = BigDecimal.ZERO;
                }
                updateBsMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
                updateBsMoProgWp.setNumeric("wp_scqty", wpScqty);
            } else if (lbwpDataRow.existsAndNotEmpty("wp_rwqty")) {
                BigDecimal wpRwqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_rwqty"), lbwpDataRow.getNumeric("wp_rwqty"));
                if (NumberUtils.lessEqual(wpRwqty, BigDecimal.ZERO)) {
                    wpRwqty = BigDecimal.ZERO;
                }
                updateBsMoProgWp.setObject("old_wp_rwqty", bsMoProgWpDataRow.getObject("wp_rwqty"));
                updateBsMoProgWp.setNumeric("wp_rwqty", wpRwqty);
            } else if (lbwpDataRow.existsAndNotEmpty("wp_mjqty")) {
                BigDecimal wpMjqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_mjqty"), lbwpDataRow.getNumeric("wp_mjqty"));
                if (NumberUtils.lessEqual(wpMjqty, BigDecimal.ZERO)) {
                    wpMjqty = BigDecimal.ZERO;
                }
                updateBsMoProgWp.setObject("old_wp_mjqty", bsMoProgWpDataRow.getObject("wp_mjqty"));
                updateBsMoProgWp.setNumeric("wp_mjqty", wpMjqty);
            }
            updateBsMoProgWp.setObject("old_wp_clqty", oldWpClQty);
            updateBsMoProgWp.setNumeric("wp_clqty", NumberUtils.add(oldWpClQty, wpClqty));
            masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);

        }

        // 还原工单进度已完成
        List<String> lastWpList = new ArrayList<>(lastClctWps.size());
        for (DataRow lastWpDataRow : lastClctWps) {
            lastWpList.add(lastWpDataRow.getString("mo_tpwp_id"));
        }
        if (lastClctWps != null
                && lastWpList
                .contains(bsMoTpwpDataRow.getString("mo_tpwp_id"))
                && "y".equals(isWpCmp)) {
            // 最后一个采集段位，重置is_wp_cmp
            String newLbBsMoTpwpSql = "select a.mo_tpwp_id, a.org_code, a.mo_code, a.tp_code, a.tp_seq, a.wp_code, a.seq, a.is_clct_wp, a.is_ngdeal_wp, a.is_bat_exec, a.is_rex_bat, a.is_tf_lb, a.is_bat_qc, a.cl_lev_type, a.lbwp_dpart_type, a.is_retest, a.is_rnd_wp_type, a.rnd_wp_type, a.rnd_wp_nu, a.rnd_wp_de, a.rnd_ctl_type, a.is_auto_rp, a.bat_qc_rnd_type, a.wrule_code, a.rework_tp_code, a.par_wp_grp, a.par_wp_grp_type, a.lbcre_type, a.new_lbtype_code, a.lb_stdqty, a.lbrule_code, a.olbrule_code, a.label_temp_code, a.is_pspl_fst, a.remark, a.wp_work_type, a.is_auto_scrap, a.rp_scrap_times\n" +
                    " from bs_mo_tpwp a \n" +
                    "left join mes_mo_lb b on a.mo_tpwp_id = b.mo_tpwp_id and a.org_code = b.org_code \n" +
                    "where b.org_code =:org_code and b.mo_code =:mo_code and b.lb_code =:lb_code and b.new_lb_code is not null";
            // Parameters are bound from lbInfo. A row comes back only when the label's mes_mo_lb
            // record has a non-null new_lb_code.
            DataRow newLbBsMoTpwpDataRow = masterDaoHelper.selectOne(newLbBsMoTpwpSql, lbInfo);
            // 设备贴片关联且条码无转换段位时，扣减工单最新进度的数量
            if (checkSmtDevBjoint(moInfo) && null == newLbBsMoTpwpDataRow) {
                String sql = "select org_code, mo_code, seq, pl_code, t_qty, top_t_qty, bot_t_qty, one_t_qty, two_t_qty, scrap_qty, tb_date, tb_user, ld_edate, ld_dpart, tse_date, tse_user, tf_date, tf_user, tf_code, fw_bdate, fw_edate, lw_bdate, lw_edate, std_cy, od_t_qty, od_top_t_qty, od_bot_t_qty, od_one_t_qty, od_two_t_qty, pspl_fst_rs\n" +
                        " from \n" +
                        "bs_mo_prog where org_code =:org_code and mo_code =:mo_code and seq = (select max(bmp.seq) from bs_mo_prog bmp where bmp.org_code =:org_code and bmp.mo_code =:mo_code)";
                // Reads the order progress row with the highest seq for lbInfo's org_code and
                // mo_code.
                DataRow bsMoProgDataRow = masterDaoHelper.selectOne(sql, lbInfo);
                DataRow updateBsMoProg = DataRowImpl.create();
                updateBsMoProg.setObject("old_org_code", bsMoProgDataRow.getObject("org_code"));
                updateBsMoProg.setObject("old_mo_code", bsMoProgDataRow.getObject("mo_code"));
                updateBsMoProg.setObject("old_seq", bsMoProgDataRow.getObject("seq"));
                updateBsMoProg.setObject("old_t_qty", bsMoProgDataRow.getObject("t_qty"));
                updateBsMoProg.setNumeric("t_qty", NumberUtils.subtract(bsMoProgDataRow.getNumeric("t_qty"), wpClqty));
                masterDaoHelper.updateTable("bs_mo_prog", updateBsMoProg);
            }
            isWpCmp = "n";
        }
        return isWpCmp;
    }

}
