package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanSubmitService extends BaseService {

    /**
     * This method updates the batch row lbForm in place and records every changed column in
     * updateFieldList. It queues history, parallel-group, sub and master rows in the passed lists
     * for the caller to write. The unbind and rework paths write to the tables directly.
     */
    private void updateMesMoLb(DataRow mesWpContext, DataRow lbForm,
                               boolean isFinalLb, DataRow wpInfo, List<DataRow> mesMoLbwpDtoList,
                               List<DataRow> mesMoLbwpUnoDtos, Set<String> updateFieldList,
                               List<DataRow> masMoLbwpMasDtoList, List<DataRow> masMoLbwpSubDtoList) {
        // 工单信息
        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        // Both times default to server time; only the start time may be replaced below.
        Date lbwpPbdate = masterDaoHelper.getServerDateTime();
        Date lbwpPedate = masterDaoHelper.getServerDateTime();
        String moTpwpId = wpInfo.getString("mo_tpwp_id");

        String wuCode = null;
        if (mesWpContext.existsAndNotEmpty("wu_code")) {
            wuCode = mesWpContext.getString("wu_code");
        } else {
            // wu_code is never null. An absent value becomes "-", so the comparison below always
            // writes a value.
            wuCode = "-";
        }

        // ▶ 设备代码
        String devCode = null;
        if (mesWpContext.existsAndNotEmpty("dev_code")) {
            devCode = mesWpContext.getString("dev_code");
        }

        String wcCode = null;
        if (mesWpContext.existsAndNotEmpty("wc_code")) {
            wcCode = mesWpContext.getString("wc_code");
        }

        // ▶ 班组代码
        String teamCode = null;
        if (mesWpContext.existsAndNotEmpty("team_code")) {
            teamCode = mesWpContext.getString("team_code");
        }

        /***************** 处理批次的数据结构 *****************/
        int finalRs = lbForm.getInt("final_rs");

        // 处理 lb_form
        // 送批工位的上次完成时间都记录上次的
        if (wpInfo.getString("is_tf_lb").equals("y")) {
            // A continuous transfer (same lot type as the target) takes its start from the first
            // step of the chain. Other transfers restore the saved old start time.
            if (lbForm.existsAndNotEmpty("lbtype_code")
                    && wpInfo.existsAndNotEmpty("new_lbtype_code")
                    && lbForm.getString("lbtype_code").equals((wpInfo.getString("new_lbtype_code")))) {
                // 如果是连续送多道工序,回切时,取第一道工序的开始时间
                Date wpPbdate1 = this.getFirstTfLbData(mesWpContext);
                // 如果有第一道工位数据，取第一道工位的时间，如果没有就记录当前时间
                if (wpPbdate1 != null) {
                    lbwpPbdate = wpPbdate1;
                }
            } else
                // 如果不是连续送多道工序,回切时,取old_lbwp_pbdate
                if (lbForm.existsAndNotEmpty("old_lbwp_pbdate")) {
                    lbwpPbdate = lbForm.getDate("old_lbwp_pbdate");
                }
        }

        // With lbwp_dpart_type 1, start and end come from separate scans. A start scan sets the
        // start and clears the end; a later scan sets the end once flag is true or final_rs is 0.
        boolean checkWpTime = wpInfo.getInt("lbwp_dpart_type") == 1;
        if (checkWpTime) {
            if (mesWpContext.existsAndNotEmpty("is_start_lbwp")
                    && "y".equals(mesWpContext.getString("is_start_lbwp"))) {
                lbForm.setDate("lbwp_pbdate", lbwpPbdate);
                lbForm.setDate("lbwp_pedate", null);
                updateFieldList.add("lbwp_pbdate");
                updateFieldList.add("lbwp_pedate");

                if (mesWpContext.existsAndNotEmpty("tmp_lb_grp")) {
                    lbForm.setString("tmp_lb_grp", mesWpContext.getString("tmp_lb_grp"));
                    updateFieldList.add("tmp_lb_grp");
                }
            } else {
                lbForm.setString("tmp_lb_grp", null);
                updateFieldList.add("tmp_lb_grp");
                // flag must be present in wpInfo, since unboxing a null Boolean throws
                // NullPointerException.
                boolean flag = wpInfo.getObject("flag", java.lang.Boolean.class);
                if (flag || finalRs == 0) {
                    lbForm.setDate("lbwp_pedate", lbwpPedate);
                    updateFieldList.add("lbwp_pedate");
                    // If the start scan left no start time, the previous start is reused so the
                    // record keeps a start.
                    if (lbForm.existsAndIsEmpty("lbwp_pbdate")) {
                        //如果没有开始时间，则取old_lbwp_pbdate(如果有)
                        if (lbForm.existsAndNotEmpty("old_lbwp_pbdate")) {
                            lbForm.setDate("lbwp_pbdate", lbForm.getDate("old_lbwp_pbdate"));
                            updateFieldList.add("lbwp_pbdate");
                        }
                    }
                    if (flag) {
                        lbForm.setInt("wp_rs", 1);
                    } else if (finalRs == 0) {
                        lbForm.setInt("wp_rs", 0);
                    }
                    updateFieldList.add("wp_rs");
                }
            }
        } else {
            lbForm.setDate("lbwp_pbdate", lbwpPbdate);
            updateFieldList.add("lbwp_pbdate");
            lbForm.setDate("lbwp_pedate", lbwpPedate);
            updateFieldList.add("lbwp_pedate");
        }

        // 不是最后一批时，要更新is_tf_lb=y/next_wp_code=null
        if (!isFinalLb) {
            lbForm.setString("is_tf_lb", "y");
            updateFieldList.add("is_tf_lb");
            lbForm.setString("next_wp_code", null);
            updateFieldList.add("next_wp_code");
        }

        if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
            lbForm.setString("mo_tpwp_id", moTpwpId);
            updateFieldList.add("mo_tpwp_id");
        }
        // wp_rs always ends as final_rs here, whatever the timing branch above set, so the 1/0
        // written there never reaches the table through this field.
        lbForm.setInt("wp_rs", finalRs);
        updateFieldList.add("wp_rs");

        // A fresh id is assigned on every scan, and the history, sub and master rows all carry it.
        lbForm.setString("lbwp_id", uuidHelper.next());
        updateFieldList.add("lbwp_id");

        // Scans in one batch submission share bat_lbwp_id. A lone scan uses its own lbwp_id, so
        // the field is never empty.
        if (mesWpContext.existsAndNotEmpty("bat_lbwp_id")) {
            lbForm.setString("bat_lbwp_id", mesWpContext.getString("bat_lbwp_id"));
        } else {
            lbForm.setString("bat_lbwp_id", lbForm.getString("lbwp_id"));
        }
        updateFieldList.add("bat_lbwp_id");

        BigDecimal lbQty = lbForm.getNumeric("lb_qty");

        // cl scrap moves quantity from lb_qty into scrap. For example, lb_qty 100 and
        // lbwp_cl_scrap_qty 5 gives lbQty 95 and wp_sp_qty +5.
        if (mesWpContext.existsAndNotEmpty("cl_code") && lbForm.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
            // 扣减lbwp_cl_scrap_qty，并累加到报废数量
            BigDecimal clScrapQty = lbForm.getNumeric("lbwp_cl_scrap_qty");
            lbQty = NumberUtils.subtract(lbQty, clScrapQty);
            lbForm.setNumeric("wp_sp_qty", NumberUtils.add(lbForm.getNumeric("wp_sp_qty"), clScrapQty));
            updateFieldList.add("wp_sp_qty");
        }

        // final_rs为0时,ng_judge_type自动设置3:报废
        // 兼容旧数据逻辑
        if (0 == finalRs && "y".equals(wpInfo.getString("is_auto_scrap"))) {
            lbForm.setInt("lbwp_ng_judge_type", 3);
        }
        // 新逻辑根据ng_is_auto_scrap=y自动判定报废
        else if (0 == finalRs && "y".equals(lbForm.getString("ng_is_auto_scrap"))) {
            lbForm.setInt("lbwp_ng_judge_type", 3);
        }
        if (lbForm.existsAndNotEmpty("lbwp_ng_judge_type")) {
            // Without an explicit judged quantity, the whole remaining quantity is judged, after
            // any cl scrap deduction.
            BigDecimal ngJudgeQty = lbForm.existsAndNotEmpty("lbwp_ng_judge_qty")
                    ? lbForm.getNumeric("lbwp_ng_judge_qty") : lbQty;

            if (lbForm.getInt("lbwp_ng_judge_type") == 1) { // 返修
                lbForm.setNumeric("wp_rp_qty", ngJudgeQty);
                updateFieldList.add("wp_rp_qty");
            } else if (lbForm.getInt("lbwp_ng_judge_type") == 2) { // 误检
                lbForm.setNumeric("wp_mj_qty", ngJudgeQty);
                updateFieldList.add("wp_mj_qty");
            } else if (lbForm.getInt("lbwp_ng_judge_type") == 3) { // 报废
                // Scrap adds to any earlier scrap, including cl scrap above. Repair, misjudge and
                // rework quantities replace their previous values instead.
                lbForm.setNumeric("wp_sp_qty", NumberUtils.add(lbForm.getNumeric("wp_sp_qty"), ngJudgeQty));
                updateFieldList.add("wp_sp_qty");
                // Scrap is capped so the remaining quantity never goes negative. For example,
                // lbQty 10 and judged 12 gives 0.
                lbQty = NumberUtils.subtract(lbQty, ngJudgeQty);
                lbQty = NumberUtils.greaterEqual(lbQty, BigDecimal.ZERO) ? lbQty : BigDecimal.ZERO;
            } else if (lbForm.getInt("lbwp_ng_judge_type") == 4) { // 线边返工
                lbForm.setNumeric("wp_rw_qty", ngJudgeQty);
                updateFieldList.add("wp_rw_qty");
            }

            // Types outside 1–4 (such as 5) are still copied with their quantity but change no
            // counter.
            lbForm.setInt("ng_judge_type", lbForm.getInt("lbwp_ng_judge_type"));
            updateFieldList.add("ng_judge_type");

            lbForm.setNumeric("ng_judge_qty", ngJudgeQty);
            updateFieldList.add("ng_judge_qty");
        } else {
            if (lbForm.getInt("ng_judge_type") != 0) {
                lbForm.setInt("ng_judge_type", 0);
                updateFieldList.add("ng_judge_type");
            }
        }

        // 更新wu_code、dev_code、wc_code、team_code
        String oldWuCode = null;
        if (lbForm.existsAndNotEmpty("wu_code")) {
            oldWuCode = lbForm.getString("wu_code");
        }
        // The column is rewritten only when the value actually changes. A blank new value over an
        // empty old one is not written.
        if (null == oldWuCode && StringUtils.isNotBlank(wuCode) || null != oldWuCode && null == wuCode
                || null != oldWuCode && null != wuCode && !oldWuCode.equals(wuCode)) {
            lbForm.setString("wu_code", wuCode);
            updateFieldList.add("wu_code");
        }

        String oldDevCode = null;
        if (lbForm.existsAndNotEmpty("dev_code")) {
            oldDevCode = lbForm.getString("dev_code");
        }
        if (null == oldDevCode && StringUtils.isNotBlank(devCode) || null != oldDevCode && null == devCode
                || null != oldDevCode && null != devCode && !oldDevCode.equals(devCode)) {
            lbForm.setString("dev_code", devCode);
            updateFieldList.add("dev_code");
        }

        String oldWcCode = null;
        if (lbForm.existsAndNotEmpty("wc_code")) {
            oldWcCode = lbForm.getString("wc_code");
        }
        if (null == oldWcCode && StringUtils.isNotBlank(wcCode) || null != oldWcCode && null == wcCode
                || null != oldWcCode && null != wcCode && !oldWcCode.equals(wcCode)) {
            lbForm.setString("wc_code", wcCode);
        }

        String oldTeamCode = null;
        if (lbForm.existsAndNotEmpty("team_code")) {
            oldTeamCode = lbForm.getString("team_code");
        }
        if (null == oldTeamCode && StringUtils.isNotBlank(teamCode) || null != oldTeamCode && null == teamCode
                || null != oldTeamCode && null != teamCode && !oldTeamCode.equals(teamCode)) {
            lbForm.setString("team_code", teamCode);
        }

        if (lbForm.existsAndNotEmpty("lbwp_cur_wvalue")) {
            lbForm.setString("cur_wvalue", lbForm.getString("lbwp_cur_wvalue"));
            updateFieldList.add("cur_wvalue");
        }

        // 处理解绑工单项次
        if (lbForm.existsAndNotEmpty("is_unbind_lbwp") && "y".equals(lbForm.getString("is_unbind_lbwp"))) {
            // Unbinding requires outer_lb_info. The error message is built from the context with
            // lb_code replaced by new_lb_code, and the context keeps that change.
            DataRow newLb = lbForm.getObject("outer_lb_info", DataRow.class);
            if (newLb == null) {
                mesWpContext.setString("lb_code", lbForm.getString("new_lb_code"));
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(mesWpContext, "org_code", "mo_code", "lb_code"));
            }

            // 删除送批记录表数据
            DataRow dataRow = DataRowImpl.create();
            dataRow.setString("org_code", mesWpContext.getString("org_code"));
            dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
            dataRow.setString("lb_code", lbForm.getString("lb_code"));
            dataRow.setString("new_lb_code", lbForm.getString("new_lb_code"));

            // Transfer records with tf_src_type 2 or 3 are kept.
            String sql = "delete from mes_mo_tflb\n" +
                    " where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code and new_lb_code =:new_lb_code and tf_src_type not in (2, 3)";
            masterDaoHelper.update(sql, dataRow);

            sql = "select org_code, mo_code, lb_code, lb_qty, wp_rw_qty, wp_sp_qty, src_lb_code, mo_tpwp_id, is_wp_cmp, is_cpx_pack from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code =:lb_code";
            // This reloads the outer batch from the table, so the subtraction below works on
            // stored quantities rather than on the passed row.
            newLb = masterDaoHelper.selectOne(sql, newLb);
            // 更新被绑工单项次数量和标示
            DataRow updateOuterLb = DataRowImpl.create();
            // The old_ keys identify the outer row for updateTable; deleteTable below is given
            // only these keys.
            updateOuterLb.setObject("old_org_code", newLb.getObject("org_code"));
            updateOuterLb.setObject("old_mo_code", newLb.getObject("mo_code"));
            updateOuterLb.setObject("old_lb_code", newLb.getObject("lb_code"));
            updateOuterLb.setObject("old_lb_qty", newLb.getObject("lb_qty"));

            // The outer batch shrinks by this batch's full quantity. For example, outer 500 and
            // this batch 120 gives 380.
            updateOuterLb.setNumeric("lb_qty", NumberUtils.subtract(newLb.getNumeric("lb_qty"), lbForm.getNumeric("lb_qty")));

            if (lbForm.existsAndNotEmpty("lbwp_ng_judge_type")) {
                // The whole lb_qty counts here, not lbwp_ng_judge_qty, so the outer batch's scrap
                // or rework grows by the full quantity.
                BigDecimal ngJudgeQty = lbForm.getNumeric("lb_qty");
                if (lbForm.getInt("lbwp_ng_judge_type") == 3) {
                    // 报废
                    updateOuterLb.setObject("old_wp_sp_qty", newLb.getObject("wp_sp_qty"));
                    updateOuterLb.setNumeric("wp_sp_qty", NumberUtils.add(newLb.getNumeric("wp_sp_qty"), ngJudgeQty));
                } else if (lbForm.getInt("lbwp_ng_judge_type") == 4) {
                    // 线边返工
                    updateOuterLb.setObject("old_wp_rw_qty", newLb.getObject("wp_rw_qty"));
                    updateOuterLb.setNumeric("wp_rw_qty", NumberUtils.add(newLb.getNumeric("wp_rw_qty"), ngJudgeQty));
                }
            }

            // 如果主批是源批次
            if (newLb.getString("src_lb_code").equals(lbForm.getString("lb_code"))) {
                updateOuterLb.setObject("old_src_lb_code", newLb.getObject("src_lb_code"));
                updateOuterLb.setString("src_lb_code", null);
            }

            // 被绑工单项次数量扣减后为0
            if (NumberUtils.equal(updateOuterLb.getNumeric("lb_qty"), BigDecimal.ZERO)) {
                if ("y".equals(newLb.getString("is_cpx_pack"))) {
                    // 复合工单项次删除该工单项次
                    DataRow delLb = DataRowImpl.create();
                    delLb.setObject("old_org_code", newLb.getString("org_code"));
                    delLb.setObject("old_mo_code", newLb.getString("mo_code"));
                    delLb.setObject("old_lb_code", newLb.getString("lb_code"));
                    masterDaoHelper.deleteTable("mes_mo_lb", delLb);
                } else {
                    updateOuterLb.setObject("old_mo_tpwp_id", newLb.getObject("mo_tpwp_id"));
                    updateOuterLb.setString("mo_tpwp_id", null);
                    masterDaoHelper.updateTable("mes_mo_lb", updateOuterLb);
                }
            } else {
                masterDaoHelper.updateTable("mes_mo_lb", updateOuterLb);
            }

            // The order's completed quantity is adjusted only when both batches were complete at
            // the last step and is_rnd_wp_type is 2.
            if ("y".equals(lbForm.getString("is_wp_cmp")) && "y".equals(newLb.getString("is_wp_cmp"))
                    && "y".equals(wpInfo.getString("is_last_wp")) && wpInfo.getInt("is_rnd_wp_type") == 2) {
                updateMoTqtyByWpCmp(moInfo, lbForm.getNumeric("lb_qty"), 0);
            }

            // After unbinding, the batch is no longer a transfer batch and no longer counts as
            // step-complete.
            lbForm.setString("new_lb_code", null);
            lbForm.setString("new_lbtype_code", null);
            lbForm.setString("is_tf_lb", "n");
            lbForm.setString("is_wp_cmp", "n");
            updateFieldList.add("new_lb_code");
            updateFieldList.add("new_lbtype_code");
            updateFieldList.add("is_tf_lb");
            updateFieldList.add("is_wp_cmp");

            if ("y".equals(lbForm.getString("is_cpx_pack"))) {
                lbForm.setString("is_cpx_pack", "n");
                updateFieldList.add("is_cpx_pack");
            }
        }

        // 处理批次的下一工序信息
        if (isFinalLb && lbForm.getInt("final_rs") != 99) {
            if (mesWpContext.existsAndNotEmpty("next_tpwp_code")) {
                DataRow nextWpInfo = mesWpContext.getObject("next_wp_info", DataRow.class);

                lbForm.setString("next_mo_tpwp_id", nextWpInfo.getString("mo_tpwp_id"));
                lbForm.setString("next_wp_code", nextWpInfo.getString("wp_code"));
                updateFieldList.add("next_mo_tpwp_id");
                updateFieldList.add("next_wp_code");
            } else {
                lbForm.setString("next_mo_tpwp_id", null);
                updateFieldList.add("next_mo_tpwp_id");
                if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
                    lbForm.setString("next_wp_code", null);
                    if (wpInfo.existsAndNotEmpty("next_wp")) {
                        DataRow nextWp = wpInfo.getObject("next_wp", DataRow.class);
                        lbForm.setString("next_wp_code", nextWp.getString("wp_code"));
                    }
                    updateFieldList.add("next_wp_code");
                }
            }
            if (mesWpContext.existsAndNotEmpty("is_clear_lb_grp") && mesWpContext.getString("is_clear_lb_grp").equals("y")) {
                if (lbForm.existsAndNotEmpty("lb_grp")) {
                    lbForm.setString("lb_grp", null);
                    updateFieldList.add("lb_grp");   // 清空分组
                }
            }

            if ("y".equals(wpInfo.getString("is_rex_bat"))) {
                lbForm.setString("lb_grp", null); // 清空lb_grp
                updateFieldList.add("lb_grp");
            }
            lbForm.setString("cur_wvalue", null);
            updateFieldList.add("cur_wvalue");
            // The reduced quantity is written back to the batch only here, for the final batch
            // with a result other than 99.
            lbForm.setNumeric("lb_qty", lbQty);
            updateFieldList.add("lb_qty");
        }
        // Non-final batches must not point to a next route step.
        if (!isFinalLb && lbForm.existsAndNotEmpty("next_mo_tpwp_id")) {
            lbForm.setString("next_mo_tpwp_id", null);
            updateFieldList.add("next_mo_tpwp_id");
        }

        // 处理组合包装
        if (mesWpContext.existsAndNotEmpty("is_cpx_pack")) {
            lbForm.setString("is_cpx_pack", mesWpContext.getString("is_cpx_pack"));
            updateFieldList.add("is_cpx_pack");
        }

        // 处理批量品检
        if (mesWpContext.existsAndNotEmpty("cl_code") && "y".equals(wpInfo.getString("is_bat_qc"))
                && lbForm.existsAndNotEmpty("tmp_lb_grp")) {
            // With mesp0115 equal to 1, the temporary group survives a failed result so the batch
            // stays grouped for re-inspection. Otherwise it is cleared either way.
            int mesp0115 = wpInfo.getInt("mesp0115");
            if (mesp0115 == 1) {
                // 合格时，清空tmp_lb_grp;不合格时，不清空
                if (lbForm.getInt("wp_rs") == 1) {
                    lbForm.setString("tmp_lb_grp", null);
                    updateFieldList.add("tmp_lb_grp");
                }
            } else {
                // 合格或不合格，都会直接清空tmp_lb_grp
                lbForm.setString("tmp_lb_grp", null);
                updateFieldList.add("tmp_lb_grp");
            }
        }

        // 处理终检返工
        if ("y".equals(wpInfo.getString("is_ngdeal_wp")) && lbForm.existsAndNotEmpty("tmp_lb_grp") && lbForm.getInt("wp_rs") == 1) {
            lbForm.setString("tmp_lb_grp", null);
            updateFieldList.add("tmp_lb_grp");
        }

        // 构造 MES_MO_LBWP 表单数据
        DataRow mesMoLbwpForm = DataRowImpl.create();
        // The history row snapshots lbForm at this point, so lbForm edits made later reach it only
        // if set on both rows, as rework_tp_code is.
        mesMoLbwpForm.addAll(lbForm);

        mesMoLbwpForm.setString("mo_tpwp_id", moTpwpId);
        mesMoLbwpForm.setString("wp_code", wpInfo.getString("wp_code"));

        // The history row keeps the current scan result cur_rs, while the batch row keeps
        // final_rs.
        mesMoLbwpForm.setInt("wp_rs", lbForm.getInt("cur_rs"));
        mesMoLbwpForm.setInt("wp_flow_stat", 1);

        mesMoLbwpForm.setString("pl_code", mesWpContext.getString("pl_code"));

        mesMoLbwpForm.setInt("retest_stat", "y".equals(mesWpContext.getString("is_retest_wp")) ? 1 : 0);
        mesMoLbwpForm.setString("is_lbwp_copy", "n");

        mesMoLbwpForm.setString("pre_mo_tpwp_id", null);
        mesMoLbwpForm.setString("pre_wp_code", null);

        // A result of 99 leaves the history row pending (wp_flow_stat 0). That also suppresses the
        // parallel-group row below and makes the row findable by the earliest-pending lookup.
        if (lbForm.getInt("wp_rs") == 99) {
            // 工序结果为99时,wp_flow_stat置0
            mesMoLbwpForm.setInt("wp_flow_stat", 0);
        }

        // 处理批次的下一工序信息
        if (mesMoLbwpForm.notExistsOrIsEmpty("next_mo_tpwp_id") && mesMoLbwpForm.notExistsOrIsEmpty("next_wp_code") &&
                wpInfo.existsAndNotEmpty("next_wp") && "n".equals(mesWpContext.getString("is_retest_wp"))) {
            DataRow nextWp = wpInfo.getObject("next_wp", DataRow.class);

            mesMoLbwpForm.setString("next_mo_tpwp_id", nextWp.getString("mo_tpwp_id"));
            mesMoLbwpForm.setString("next_wp_code", nextWp.getString("wp_code"));
        }

        if ("n".equals(mesWpContext.getString("is_retest_wp"))) {
            if (lbForm.existsAndNotEmpty("cur_mo_tpwp_id")) {
                mesMoLbwpForm.setString("pre_mo_tpwp_id", lbForm.getString("cur_mo_tpwp_id"));
            }
            if (lbForm.existsAndNotEmpty("cur_wp_code")) {
                mesMoLbwpForm.setString("pre_wp_code", lbForm.getString("cur_wp_code"));
            }
            // When the batch passes the same route step again, it inherits the predecessor of the
            // earliest pending, non-retest record. Repeated passes then point back to the original
            // previous step instead of to themselves.
            if (wpInfo.existsAndNotEmpty("wrule_code") && mesMoLbwpForm.getString("mo_tpwp_id").equals(mesMoLbwpForm.getString("pre_mo_tpwp_id"))) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", moInfo.getString("org_code"));
                dataRow.setString("mo_code", moInfo.getString("mo_code"));
                dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                dataRow.setString("lb_code", lbForm.getString("lb_code"));
                dataRow.setDate("before_date", moInfo.getDate("created_date"));
                // 查询范围:工单创建时间至当前时间后一天
                dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));

                String sql = "select m.pre_mo_tpwp_id, m.pre_wp_code\n" +
                        " from mes_mo_lbwp m\n" +
                        " where m.org_code =:org_code and m.mo_code =:mo_code and m.mo_tpwp_id =:mo_tpwp_id and m.lb_code =:lb_code and m.created_date between :before_date and :after_date and m.wp_flow_stat = 0 and m.retest_stat = 0 order by m.created_date, m.global_id";
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                if (dataTable.isNotEmpty()) {
                    DataRow mesMoLbwp = dataTable.get(0);
                    // 取最早一条wp_flow_stat为0的记录的上一工序
                    mesMoLbwpForm.setString("pre_mo_tpwp_id", mesMoLbwp.getString("pre_mo_tpwp_id"));
                    mesMoLbwpForm.setString("pre_wp_code", mesMoLbwp.getString("pre_wp_code"));
                }
            }
        } else {
            // Retest scans never record a next step on the history row.
            mesMoLbwpForm.setString("next_mo_tpwp_id", null);
            mesMoLbwpForm.setString("next_wp_code", null);
        }

        // phase_type为2时记录et_side和track_num
        if (mesWpContext.getInt("phase_type") == 2) {
            // Missing side or track values are stored as 0, not left empty.
            Integer etSide = 0;
            if (mesWpContext.existsAndNotEmpty("et_side")) {
                etSide = mesWpContext.getInt("et_side");
            }
            mesMoLbwpForm.setInt("et_side", etSide);

            Integer trackNum = 0;
            if (mesWpContext.existsAndNotEmpty("track_num")) {
                trackNum = mesWpContext.getInt("track_num");
            }
            mesMoLbwpForm.setInt("track_num", trackNum);
        }
        if (lbForm.existsAndNotEmpty("lbwp_remark")) {
            mesMoLbwpForm.setString("remark", lbForm.getString("lbwp_remark"));
        }
        DataRow mesMoLbwpUnoDto;
        // Parallel-group rows are written only for completed (wp_flow_stat 1) history rows.
        if (wpInfo.existsAndNotEmpty("par_wp_grp") && mesMoLbwpForm.getInt("wp_flow_stat") == 1) {
            mesMoLbwpUnoDto = DataRowImpl.create();
            mesMoLbwpUnoDto.setString("lbwp_uno_id", uuidHelper.next());
            mesMoLbwpUnoDto.setString("org_code", mesWpContext.getString("org_code"));
            mesMoLbwpUnoDto.setString("mo_code", lbForm.getString("mo_code"));
            mesMoLbwpUnoDto.setString("lb_code", lbForm.getString("lb_code"));
            mesMoLbwpUnoDto.setString("lbtype_code", lbForm.getString("lbtype_code"));
            mesMoLbwpUnoDto.setString("mo_tpwp_id", moTpwpId);
            mesMoLbwpUnoDto.setString("par_wp_grp", wpInfo.getString("par_wp_grp"));
            mesMoLbwpUnoDto.setInt("wp_rs", finalRs);
            mesMoLbwpUnoDto.setString("lbwp_id", mesMoLbwpForm.getString("lbwp_id"));
            mesMoLbwpUnoDtos.add(mesMoLbwpUnoDto);
        }

        mesMoLbwpForm.setString("is_lbwp_copy", "n");
        mesMoLbwpDtoList.add(mesMoLbwpForm);

        // 工序扫描的其它相关表数据处理
        lbForm.setObject("mes_mo_lbwp", mesMoLbwpForm);
        // mas_lbwp_sub
        DataRow mesMoLbwpSubForm = DataRowImpl.create();
        mesMoLbwpSubForm.setString("lbwp_sub_id", uuidHelper.next());

        BsUtils.copyNotBlankValue(mesMoLbwpForm, mesMoLbwpSubForm, "lbwp_id", "org_code", "mo_code", "lb_code",
                "lb_qty", "mo_tpwp_id", "pl_code", "dev_code", "wu_code", "lbwp_pbdate", "lbwp_pedate", "wp_rs",
                "ng_judge_type", "wp_rp_qty", "wp_mj_qty", "wp_sp_qty", "wp_rw_qty", "wp_flow_stat", "is_wp_cmp",
                "rework_tp_code", "new_lb_code", "pallet_code", "bat_lbwp_id", "is_split_lb", "is_tf_lb",
                "next_mo_tpwp_id");

        BsUtils.copyNotBlankValue(lbForm, mesMoLbwpSubForm, "lbwp_pass_qty", "lbwp_iw_qty", "lbwp_pw_qty",
                "lbwp_qc_qty", "lbwp_bad_qty", "heat_flow_code", "check_stat", "qctp_code", "cl_code", "lb_work_type", "start_job_qty");

        mesMoLbwpSubForm.setString("wp_code", wpInfo.getString("wp_code"));
        BsUtils.copyNotBlankValue(mesWpContext, mesMoLbwpSubForm, "wc_code", "team_code");

        // For piece-work orders cur_lbs must be present. The first row matching both lb_code and
        // mo_code supplies the job detail code.
        if ("y".equals(moInfo.getString("use_job"))) { // 计件工单才拉取计件单号
            DataTable lbList = mesWpContext.getObject("cur_lbs", DataTable.class);
            for (int j = 0; j < lbList.size(); j++) {
                DataRow lbRow = lbList.get(j);
                if (mesMoLbwpForm.getString("lb_code").equals(lbRow.getString("lb_code"))
                        && mesMoLbwpForm.getString("mo_code").equals(lbRow.getString("mo_code"))) {
                    mesMoLbwpSubForm.setString("mo_job_dt_code", lbRow.getString("mo_job_dt_code"));
                    break; // 只取第一条匹配数据
                }
            }
        }

        DataRow mesMoLbwpMasForm = DataRowImpl.create();
        // The master row is filled from the sub row, so the sub row must be complete first,
        // including mo_job_dt_code.
        BsUtils.copyNotBlankValue(mesMoLbwpSubForm, mesMoLbwpMasForm, "lbwp_id", "mo_job_dt_code", "wc_code", "team_code",
                "lbwp_pass_qty", "lbwp_iw_qty", "lbwp_pw_qty",
                "lbwp_qc_qty", "lbwp_bad_qty", "lb_work_type",
                "heat_flow_code", "check_stat", "qctp_code", "cl_code", "start_job_qty");
        masMoLbwpMasDtoList.add(mesMoLbwpMasForm);
        masMoLbwpSubDtoList.add(mesMoLbwpSubForm);

        // 终检返工改流程时，记录mes_mo_lb_rp及流程结构mes_lb_tp
        if (lbForm.getInt("final_rs") == 1 && wpInfo.getString("is_ngdeal_wp").equals("y")
                && lbForm.getInt("lbwp_ng_judge_type") == 5 && mesWpContext.existsAndNotEmpty("tpstru_info")) {
            lbForm.setString("rework_tp_code", mesWpContext.getString("rework_tp_code"));
            updateFieldList.add("rework_tp_code");

            mesMoLbwpForm.setString("rework_tp_code", mesWpContext.getString("rework_tp_code"));

            DataRow mesMoLbRpDto = DataRowImpl.create();
            mesMoLbRpDto.setString("org_code", lbForm.getString("org_code"));
            mesMoLbRpDto.setString("mo_code", lbForm.getString("mo_code"));
            mesMoLbRpDto.setString("lb_code", lbForm.getString("lb_code"));
            mesMoLbRpDto.setNumeric("lb_qty", lbForm.getNumeric("lb_qty"));
            // Initial and current quantity start equal, taken from lb_qty after any write-back
            // above.
            mesMoLbRpDto.setNumeric("init_lb_qty", lbForm.getNumeric("lb_qty"));
            mesMoLbRpDto.setString("lbtype_code", lbForm.getString("lbtype_code"));
            mesMoLbRpDto.setInt("wp_rs", 99);
            mesMoLbRpDto.setInt("ng_judge_type", 0);
            mesMoLbRpDto.setString("is_wp_cmp", "n");
            mesMoLbRpDto.setString("is_sdcl", "n");
            masterDaoHelper.insertTable("mes_mo_lb_rp", mesMoLbRpDto);

            String tpStruInfo = mesWpContext.getString("tpstru_info");

            // 插入流程结构
            DataRow mesLbTp = DataRowImpl.create();
            // The id is set before the insert because the split route rows are keyed to it.
            mesLbTp.setString("lb_tp_id", uuidHelper.next());
            mesLbTp.setString("org_code", lbForm.getString("org_code"));
            mesLbTp.setString("mo_code", lbForm.getString("mo_code"));
            mesLbTp.setString("lb_code", lbForm.getString("lb_code"));
            mesLbTp.setString("lbwp_id", lbForm.getString("lbwp_id"));
            mesLbTp.setString("tp_code", mesWpContext.getString("rework_tp_code"));
            mesLbTp.setString("tpstru_info", tpStruInfo);
            mesLbTp.setString("is_valid", "y");
            masterDaoHelper.insertTable("mes_lb_tp", mesLbTp);
            // 拆分多条记录
            analysisTpstruInfo(lbForm.getString("org_code"), mesLbTp.getString("lb_tp_id"), tpStruInfo);
        }
    }
}
