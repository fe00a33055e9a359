package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanSubmitService extends BaseService {
    @Autowired
    private MasLbScanCheckService masLbScanCheckService;

    private String revokeWpProg(DataRow moInfo, DataRow bsMoTpwpDataRow,
                                List<DataRow> lastClctWps, String wuCode, DataRow lbwpDataRow,
                                DataRow lbInfo, String isWpCmp)
    {
        // This stays zero when no progress row is found. In that case the t_qty update further
        // down writes the same value back.
        BigDecimal wpClqty = BigDecimal.ZERO;
        // 回退工单资源数据
        DataRow bsMoProgWpDataRow = this.masLbScanCheckService.getWpProg(moInfo, bsMoTpwpDataRow, wuCode);
        if (null != bsMoProgWpDataRow) {
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("lb_code", lbInfo.getString("lb_code"));
            dataRow.setString("cl_mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
            String sql = "select m.lbcl_id, m.cl_tpwp_seq from mes_mo_lbcl_dt m\n " +
                    "where m.lb_code =:lb_code and m.cl_mo_tpwp_id =:cl_mo_tpwp_id";
            DataRow mesMoLbclDtDataRow = this.masterDaoHelper.selectOne(sql, dataRow);

            // The old_ keys hold the row's key and the prior value of each column that is changed.
            DataRow updateBsMoProgWp = DataRowImpl.create();
            updateBsMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
            updateBsMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
            updateBsMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));

            wpClqty = lbInfo.getNumeric("lb_qty");
            BigDecimal oldWpClQty = bsMoProgWpDataRow.getNumeric("wp_clqty");
            if (lbwpDataRow.existsAndNotEmpty("wp_rs") && lbwpDataRow.getInt("wp_rs") == 1) {
                // wp_fpsqty is reduced only when there is no mes_mo_lbcl_dt row for this label and
                // process. wp_psqty and wp_tqty are always reduced when wp_rs is 1.
                if (null == mesMoLbclDtDataRow) {
                    BigDecimal wpFpsqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_fpsqty"), wpClqty);
                    updateBsMoProgWp.setObject("old_wp_fpsqty", bsMoProgWpDataRow.getObject("wp_fpsqty"));
                    updateBsMoProgWp.setNumeric("wp_fpsqty", wpFpsqty);
                }

                BigDecimal wpPsqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_psqty"), wpClqty);
                updateBsMoProgWp.setObject("old_wp_psqty", bsMoProgWpDataRow.getObject("wp_psqty"));
                updateBsMoProgWp.setNumeric("wp_psqty", wpPsqty);

                BigDecimal wpTqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_tqty"), wpClqty);
                updateBsMoProgWp.setObject("old_wp_tqty", bsMoProgWpDataRow.getObject("wp_tqty"));
                updateBsMoProgWp.setNumeric("wp_tqty", wpTqty);
            }
            else if (lbwpDataRow.existsAndNotEmpty("wp_rs") && lbwpDataRow.getInt("wp_rs") == 0 &&
                    (lbInfo.notExistsOrIsEmpty("not_update_ng_qty") || "n".equals(lbInfo.getString("not_update_ng_qty")))) { // 更新不良数
                BigDecimal wpNgqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_ngqty"), wpClqty);
                updateBsMoProgWp.setObject("old_wp_ngqty", bsMoProgWpDataRow.getObject("wp_ngqty"));
                updateBsMoProgWp.setNumeric("wp_ngqty", wpNgqty);
            }

            if (lbwpDataRow.existsAndNotEmpty("wp_spqty")) {
                // Only one of the scrap, rework and mj counters is rolled back, checked in that
                // order. A result at or below zero is stored as zero, so the count never goes
                // negative.
                BigDecimal wpScqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_spqty"), lbwpDataRow.getNumeric("wp_spqty"));
                if (NumberUtils.lessEqual(wpScqty, BigDecimal.ZERO)) {
                    wpScqty = BigDecimal.ZERO;
                }
                updateBsMoProgWp.setObject("old_wp_scqty", bsMoProgWpDataRow.getObject("wp_scqty"));
                updateBsMoProgWp.setNumeric("wp_scqty", wpScqty);
            }
            else if (lbwpDataRow.existsAndNotEmpty("wp_rwqty")) {
                BigDecimal wpRwqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_rwqty"), lbwpDataRow.getNumeric("wp_rwqty"));
                if (NumberUtils.lessEqual(wpRwqty, BigDecimal.ZERO)) {
                    wpRwqty = BigDecimal.ZERO;
                }
                updateBsMoProgWp.setObject("old_wp_rwqty", bsMoProgWpDataRow.getObject("wp_rwqty"));
                updateBsMoProgWp.setNumeric("wp_rwqty", wpRwqty);
            }
            else if (lbwpDataRow.existsAndNotEmpty("wp_mjqty")) {
                BigDecimal wpMjqty = NumberUtils.subtract(bsMoProgWpDataRow.getNumeric("wp_mjqty"), lbwpDataRow.getNumeric("wp_mjqty"));
                if (NumberUtils.lessEqual(wpMjqty, BigDecimal.ZERO)) {
                    wpMjqty = BigDecimal.ZERO;
                }
                updateBsMoProgWp.setObject("old_wp_mjqty", bsMoProgWpDataRow.getObject("wp_mjqty"));
                updateBsMoProgWp.setNumeric("wp_mjqty", wpMjqty);
            }
            updateBsMoProgWp.setObject("old_wp_clqty", oldWpClQty);
            // The label quantity goes back into wp_clqty. For example, lb_qty 50 with wp_clqty 10
            // gives 60. In the wp_rs 1 branch, wp_psqty 100 drops to 50 at the same time.
            updateBsMoProgWp.setNumeric("wp_clqty", NumberUtils.add(oldWpClQty, wpClqty));

            this.masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
        }

        // 最后采集工序且工序已完工时，回退工单在制数
        List<String> lastWpList = new ArrayList<>();
        if (lastClctWps != null) {
            for(DataRow lastWpDataRow : lastClctWps) {
                lastWpList.add(lastWpDataRow.getString("mo_tpwp_id"));
            }
        }

        if (lastClctWps != null &&
                lastWpList.contains(bsMoTpwpDataRow.getString("mo_tpwp_id")) &&
                "y".equals(isWpCmp)) {
            String newLbBsMoTpwpSql = "select a.* from bs_mo_tpwp a \n" +
                    "left join mes_mo_lb b on a.mo_tpwp_id = b.mo_tpwp_id and a.org_code = b.org_code \n" +
                    "where b.org_code =:org_code and b.mo_code =:mo_code and b.lb_code =:lb_code and b.new_lb_code is not null";
            // lbInfo supplies org_code, mo_code and lb_code for this query.
            DataRow newLbBsMoTpwpDataRow = this.masterDaoHelper.selectOne(newLbBsMoTpwpSql, lbInfo);
            // 返单拆批（未开工序）的最后一道工序回退时不需要重新计算在制数量
            if (checkSmtDevBjoint(moInfo) &&
                    null == newLbBsMoTpwpDataRow) {
                String sql = "select bs_mo_prog.* from \n" +
                        "bs_mo_prog where org_code =:org_code and mo_code =:mo_code and seq = (select " +
                        "max(bmp.seq) from bs_mo_prog bmp where bmp.org_code =:org_code and bmp.mo_code =:mo_code)";
                DataRow bsMoProgDataRow = this.masterDaoHelper.selectOne(sql, lbInfo);
                DataRow updateBsMoProg = DataRowImpl.create();

                updateBsMoProg.setObject("old_org_code", bsMoProgDataRow.getObject("org_code"));
                updateBsMoProg.setObject("old_mo_code", bsMoProgDataRow.getObject("mo_code"));
                updateBsMoProg.setObject("old_seq", bsMoProgDataRow.getObject("seq"));
                updateBsMoProg.setObject("old_t_qty", bsMoProgDataRow.getObject("t_qty"));
                // The order's latest-seq t_qty is reduced by the label quantity. For example, 200
                // with lb_qty 50 gives 150.
                updateBsMoProg.setNumeric("t_qty", NumberUtils.subtract(
                        bsMoProgDataRow.getNumeric("t_qty"), wpClqty));
                this.masterDaoHelper.updateTable("bs_mo_prog", updateBsMoProg);
            }
            // This becomes "n" whenever the last-process branch runs, even if t_qty was not
            // changed, and that value is returned to the caller.
            isWpCmp = "n";
        }
        return isWpCmp;
    }

    /**
     * MAS线体回退工单进度
     *
     * @param bsMoTpwpDataRow 当前需要回退的工序
     */
    private String revokeWpProgMas(DataRow moInfo, DataRow bsMoTpwpDataRow,
                                   List<DataRow> lastClctWps, String wuCode, DataRow lbwpDataRow,
                                   DataRow lbInfo, String isWpCmp) {
        // Unlike revokeWpProg, this only restores wp_clqty. Pass, defect, scrap and order totals
        // are left alone, and isWpCmp is always returned as it was passed in.
        DataRow bsMoProgWpDataRow = this.masLbScanCheckService.getWpProg(moInfo, bsMoTpwpDataRow, wuCode);
        if (null == bsMoProgWpDataRow) {
            return isWpCmp;
        }

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("lb_code", lbInfo.getString("lb_code"));
        dataRow.setString("cl_mo_tpwp_id", bsMoTpwpDataRow.getString("mo_tpwp_id"));
        String sql = "select m.lbcl_id, m.cl_tpwp_seq from mes_mo_lbcl_dt m\n " +
                "where m.lb_code =:lb_code and m.cl_mo_tpwp_id =:cl_mo_tpwp_id";
        this.masterDaoHelper.selectOne(sql, dataRow);

        DataRow updateBsMoProgWp = DataRowImpl.create();
        updateBsMoProgWp.setObject("old_org_code", bsMoProgWpDataRow.getObject("org_code"));
        updateBsMoProgWp.setObject("old_mo_code", bsMoProgWpDataRow.getObject("mo_code"));
        updateBsMoProgWp.setObject("old_seq", bsMoProgWpDataRow.getObject("seq"));

        // 回退在制数量
        BigDecimal wpClqty = lbInfo.getNumeric("lb_qty");
        BigDecimal oldWpClQty = bsMoProgWpDataRow.getNumeric("wp_clqty");
        updateBsMoProgWp.setObject("old_wp_clqty", oldWpClQty);
        updateBsMoProgWp.setNumeric("wp_clqty", NumberUtils.add(oldWpClQty, wpClqty));

        this.masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProgWp);
        return isWpCmp;
    }

    /**
     * Smt仓库返单拆批如果移库到未开工序时不扣减在制数
     */
    private boolean checkSmtDevBjoint(DataRow moInfo) {
        // Any phase other than 2 skips the query and allows the deduction.
        if (moInfo.getInt("phase_type") != 2) {
            return true;
        }
        String sql = "select b.global_id from bs_mo_sched s\n" +
                "left join bs_pl_dev a on s.org_code = a.org_code and s.pl_code = a.pl_code\n" +
                "left join bs_dev b on a.org_code = b.org_code and a.dev_code = b.dev_code\n" +
                "left join bs_dev_md c on b.org_code = c.org_code and b.dmd_code = c.dmd_code\n" +
                "WHERE s.org_code =:org_code and s.mo_code =:mo_code and c.dmd_type = 2 and b.is_bjoint = 'y'";
        DataTable dataTable = masterDaoHelper.select(sql, moInfo);
        // The deduction is blocked only when a scheduled line of this order has a dmd_type 2
        // device marked is_bjoint 'y'.
        if (dataTable.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 检验是否有laberTracking
     */
    private boolean hasLbCl(DataRow lbInfo, DataRow mesMoLbwpDataRow) {
        boolean hasLbCl = false;
        // An is_tf_lb of "n" is enough. Otherwise the result depends on new_lb_code being present
        // but empty.
        if ("n".equals(mesMoLbwpDataRow.getString("is_tf_lb"))) {
            hasLbCl = true;
        }
        if (!hasLbCl) {
            hasLbCl = lbInfo.existsAndIsEmpty("new_lb_code");
        }
        return hasLbCl;
    }

    private void revokeWpLb(DataRow moInfo, DataRow lbInfo, List<DataRowImpl> lbwpDataRows,
                            DataRow revokeWpInfo, DataRow lbTrackWpInfo, DataRow spareLbTrackWpInfo,
                            List<DataRow> lastClctWps, DataRow mesMoLbclDataRow, List<DataRowImpl> wpList, List<DataRowImpl> tpstruList, DataRow bsMoTpwpDataRow, List<DataRowImpl> mesMoTflbDataRows) {
        // 判断是否存在换批号回退,因为换批次回退,批次进行还原,其它信息不变
        if (!"y".equals(bsMoTpwpDataRow.getString("is_tf_lb")) || null == mesMoTflbDataRows || mesMoTflbDataRows.size() <= 0) {
            this.lbRecover(lbInfo, bsMoTpwpDataRow, revokeWpInfo, mesMoLbclDataRow, tpstruList, lbwpDataRows);
            return;
        }
        // 判断非拆批批次数量不能小于拆出批次
        if (mesMoTflbDataRows.size() == 1 && NumberUtils.greater(mesMoTflbDataRows.get(0).getNumeric("lb_qty"),
                mesMoTflbDataRows.get(0).getNumeric("new_lb_qty"))) {

            throw new BusinessException(messageHelper.getAsFormat("mes.msg.0516", new Object[]{bsMoTpwpDataRow.getString("wp_code")}));
        }
        // 判断拆批原因是否为投入工序拆批, 是则进行批次拆批回退,否则进行拆批回退
        if (bsMoTpwpDataRow.getString("new_lbtype_code").equals(lbInfo.getString("lbtype_code"))) {
            // 拆出批次回退:改成合并批次 数量相加
            this.lbRecover(lbInfo, bsMoTpwpDataRow, revokeWpInfo, mesMoLbclDataRow, tpstruList, lbwpDataRows);
            // 非拆批批次回退;
            for (DataRow mesMoTflbDataRow : mesMoTflbDataRows) {
                // 拆出批次修改数量
                String sql = "select m.* from mes_mo_lb m where m.org_code =:org_code and m.mo_code =:mo_code and m" +
                        ".lb_code =:lb_code";
                // The batch row is reloaded using the keys of the split record.
                DataRow oldMesMoLbDataRow = this.masterDaoHelper.selectOne(sql, mesMoTflbDataRow);

                this.lbRevokeByWps(moInfo, oldMesMoLbDataRow, lbwpDataRows, revokeWpInfo, lbTrackWpInfo,
                        spareLbTrackWpInfo, lastClctWps, mesMoLbclDataRow, wpList, tpstruList);
                // 回退对应拆批关系表
                DataRow deleteMesMoTflb = DataRowImpl.create();
                deleteMesMoTflb.setObject("old_org_code", mesMoTflbDataRow.getObject("org_code"));
                deleteMesMoTflb.setObject("old_mo_code", mesMoTflbDataRow.getObject("mo_code"));
                deleteMesMoTflb.setObject("old_lb_code", mesMoTflbDataRow.getObject("lb_code"));
                deleteMesMoTflb.setObject("old_new_lb_code", mesMoTflbDataRow.getObject("new_lb_code"));
                // The link row is deleted only after its batch has been rolled back through the
                // processes.
                this.masterDaoHelper.deleteTable("mes_mo_tflb", deleteMesMoTflb);
            }
        } else {
            // 拆分批次进行常规回退
            this.lbRecover(lbInfo, bsMoTpwpDataRow, revokeWpInfo, mesMoLbclDataRow, tpstruList, lbwpDataRows);
        }
    }

}
