package com.renvevex.ims.common.service.mas.wpmanage;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanSubmitService extends BaseService {

    @SuppressWarnings("unchecked")
    private void updateMoProgByLb(DataRow mesWpContext, DataRow wpInfo) {
        if ("y".equals(wpInfo.getString("is_last_wp")) && wpInfo.getInt("is_rnd_wp_type") == 2) { // 如果是返工站点的话，也不更新，只做流程上必须走的卡控
            return;
        }
        // 变量\赋值
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRow> finalLbList = mesWpContext.getObject("final_lb_list", List.class);
        // An empty label list skips everything, including the first and last station date stamps.
        if (finalLbList.size() < 1) {
            return;
        }
        BigDecimal wpSpQty = BigDecimal.ZERO;
        BigDecimal wpRwQty = BigDecimal.ZERO;
        BigDecimal togetherProductQtys = BigDecimal.ZERO;
        // 同投产序列确保线体生产的标签不再重复计算，只按设定的产出节点计算
        for (DataRow finalLb : finalLbList) {
            // Only labels marked complete at this station count towards output, e.g. two labels of
            // 5 and 7 added to a t_qty of 100 give 112.
            if (finalLb.getString("is_wp_cmp").equals("y")) {
                togetherProductQtys = NumberUtils.add(togetherProductQtys, finalLb.getNumeric("lb_qty"));
            }
            if (finalLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                BigDecimal ngJudgeQty = finalLb.getNumeric("ng_judge_qty");
                // Type 3 adds to the scrap total and type 4 to the rework total; other types add
                // to neither.
                if (finalLb.getInt("ng_judge_type") == 3) {
                    wpSpQty = NumberUtils.add(wpSpQty, ngJudgeQty);
                } else if (finalLb.getInt("ng_judge_type") == 4) {
                    wpRwQty = NumberUtils.add(wpRwQty, ngJudgeQty);
                }
            }
            // 工序分选时记录的报废数量
            if (mesWpContext.existsAndNotEmpty("cl_code") && finalLb.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
                wpSpQty = NumberUtils.add(wpSpQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
            }
        }
        String sql = "select org_code, mo_code, seq, fw_bdate, lw_bdate, t_qty, scrap_qty\n" +
                " from bs_mo_prog\n" +
                " where org_code =:org_code and mo_code =:mo_code and seq =:max_seq";
        DataRow bsMoProgDb = masterDaoHelper.selectOne(sql, moInfo);
        // 制令单进度主要字段更新
        DataRow updateMoProg = DataRowImpl.create();
        // The key of the row just read is passed under old_ names next to the new values.
        updateMoProg.setObject("old_org_code", bsMoProgDb.getObject("org_code"));
        updateMoProg.setObject("old_mo_code", bsMoProgDb.getObject("mo_code"));
        updateMoProg.setObject("old_seq", bsMoProgDb.getObject("seq"));
        boolean update = false;
        if ("y".equals(wpInfo.getString("is_first_wp"))) {
            // The begin date is stamped once; the end date is overwritten on every pass.
            if (bsMoProgDb.existsAndIsEmpty("fw_bdate")) {
                updateMoProg.setDate("fw_bdate", masterDaoHelper.getServerDateTime());
            }
            updateMoProg.setDate("fw_edate", masterDaoHelper.getServerDateTime());
            update = true;
        }
        if ("y".equals(wpInfo.getString("is_last_wp"))) {
            if (bsMoProgDb.existsAndIsEmpty("lw_bdate")) {
                updateMoProg.setDate("lw_bdate", masterDaoHelper.getServerDateTime());
            }
            updateMoProg.setDate("lw_edate", masterDaoHelper.getServerDateTime());
            // SMT output is handled in the block below, so it is not added twice here.
            if (moInfo.getInt("phase_type") != 2) { // 非smt的在产线过站完成时更新产出
                BigDecimal curTqty = bsMoProgDb.getNumeric("t_qty");
                curTqty = NumberUtils.add(togetherProductQtys, curTqty);
                updateMoProg.setObject("old_t_qty", bsMoProgDb.getObject("t_qty"));
                updateMoProg.setNumeric("t_qty", curTqty);
            }
            update = true;
        }
        // smt自动上料更新制令单累计产出数量，取适用站点最后一个更新
        if (moInfo.getInt("phase_type") == 2) {
            List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
            // Sorting by seq in descending order puts the last applicable station at index 0.
            List<DataRowImpl> dsSubQtyWp = moTpwpList.stream().filter
                            ((bsMoTpwp) -> (bsMoTpwp.getInt("smt_subqty_type") != 0)).
                    sorted(Comparator.comparing(wp -> wp.getLong("seq"), Comparator.reverseOrder())).collect(Collectors.toList());
            // 存入最后一个适用站点
            if (dsSubQtyWp.size() > 0) {
                mesWpContext.setLong("smt_subqty_wp_seq", dsSubQtyWp.get(0).getLong("seq"));
            }
            // 如果制令单关联的所有站点都不适用的话，那么也从最后一个站点更新
            if (wpInfo.getInt("smt_subqty_type") == 1 && dsSubQtyWp.size() > 0 && dsSubQtyWp.get(0).getLong("seq") == wpInfo.getLong("seq")) { // 如果适用站点不为空且当前站点为适用站点的最后一站
                if (NumberUtils.greater(wpInfo.getNumeric("cur_smt_subqty"), BigDecimal.ZERO)) {
                    BigDecimal curTqty = bsMoProgDb.getNumeric("t_qty");
                    curTqty = NumberUtils.add(wpInfo.getNumeric("cur_smt_subqty"), curTqty);
                    updateMoProg.setObject("old_t_qty", bsMoProgDb.getObject("t_qty"));
                    updateMoProg.setNumeric("t_qty", curTqty);
                    update = true;
                }
            } else if ("y".equals(wpInfo.getString("is_last_wp"))) {
                List<Integer> moStats = new ArrayList<>(2); // 状况（重开、关闭的制令单不再更新产出）
                moStats.add(4);
                moStats.add(5);
                // This fallback applies only when no station is applicable.
                if (dsSubQtyWp.size() == 0 && (this.checkSmtDevBjoint(moInfo) || moInfo.getInt("include_pos") == 0) && !moStats.contains(moInfo.getInt("mo_stat"))) {  // smt单站以最后一个站点为主
                    BigDecimal curTqty = bsMoProgDb.getNumeric("t_qty");
                    curTqty = NumberUtils.add(togetherProductQtys, curTqty);
                    updateMoProg.setObject("old_t_qty", bsMoProgDb.getObject("t_qty"));
                    updateMoProg.setNumeric("t_qty", curTqty);
                    update = true;
                }
            }
        }
        // 特殊不良判定更新制令单累计报废数量
        if (NumberUtils.notEqual(wpSpQty, BigDecimal.ZERO)) {
            BigDecimal scrapQty = bsMoProgDb.getNumeric("scrap_qty");
            // 数量更新
            updateMoProg.setObject("old_scrap_qty", bsMoProgDb.getObject("scrap_qty"));
            updateMoProg.setNumeric("scrap_qty", NumberUtils.add(scrapQty, wpSpQty));
            update = true;
        }
        // Nothing is written when neither dates nor quantities changed.
        if (update) {
            masterDaoHelper.updateTable("bs_mo_prog", updateMoProg);
        }
    }

}
