package com.renvevex.ims.common.service.mes.wpmanage;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class MesLbScanSubmitService extends BaseService {

    /**
     * Adds this submission's quantity to the active post-load rows (pstld_stat 1) and to the used
     * times of the linked moulds of the order and work process. It then records one link row per
     * label for each row it updated. An empty final_lb_list writes nothing.
     */
    private void updateOperatingNumber(DataRow mesWpContext, DataRow wpInfo, String wuCode) {
        List<DataRow> finalLbList = mesWpContext.getObject("final_lb_list", List.class);
        if (finalLbList.size() == 0) return;

        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        dataRow.setDate("before_date", moInfo.getDate("created_date"));
        // Rows are searched from the order's creation date to one day past server time. The extra
        // day keeps rows stamped up to now inside the closed between range.
        dataRow.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
        String sql = "select l.post_ld_id, l.wu_code, l.this_op_times from mes_mo_post_ld l\n" +
                " where l.org_code =:org_code and l.mo_code =:mo_code and l.wp_code =:wp_code and l.pstld_stat = 1 and l.created_date between :before_date and :after_date ";
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoPostLdDataRows = dataTable.getRows();
        // keep only the rows of the given work unit
        if (dataTable.isNotEmpty() && StringUtils.isNotBlank(wuCode) && !"-".equals(wuCode)) {
            mesMoPostLdDataRows = mesMoPostLdDataRows.stream().filter(m -> !StringUtils.isEmpty(m.getString("wu_code")) && m.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
        }

        BigDecimal togetherProductQtys = BigDecimal.ZERO;
        for (DataRow finalLb : finalLbList) {
            // Each label counts as lb_qty minus trans_qty, plus the cl scrap (only when the
            // context has cl_code), plus ng_judge_qty when the judge type is 3. For example, 100 -
            // 10 + 2 + 3 = 95.
            BigDecimal lbQty = finalLb.getNumeric("lb_qty");
            if (finalLb.existsAndNotEmpty("trans_qty")) {
                lbQty = NumberUtils.subtract(lbQty, finalLb.getNumeric("trans_qty"));
            }
            if (mesWpContext.existsAndNotEmpty("cl_code") && finalLb.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
                lbQty = NumberUtils.add(lbQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
            }
            if (finalLb.existsAndNotEmpty("lbwp_ng_judge_type") && finalLb.getInt("lbwp_ng_judge_type") == 3) {
                lbQty = NumberUtils.add(lbQty, finalLb.getNumeric("ng_judge_qty"));
            }

            togetherProductQtys = NumberUtils.add(togetherProductQtys, lbQty);
        }

        if (mesMoPostLdDataRows.size() > 0) {
            List<DataRow> updateRecord = new ArrayList<>();
            for (DataRow mesMoPostLdDataRow : mesMoPostLdDataRows) {
                BigDecimal number = mesMoPostLdDataRow.getNumeric("this_op_times");
                DataRow mesMoPostLdUpdate = DataRowImpl.create();
                mesMoPostLdUpdate.setObject("old_post_ld_id", mesMoPostLdDataRow.getObject("post_ld_id"));
                mesMoPostLdUpdate.setObject("old_this_op_times", mesMoPostLdDataRow.getObject("this_op_times"));
                // Every matched row gets the same total added. longValue drops any fraction, so
                // 120 + 95.5 is stored as 215.
                mesMoPostLdUpdate.setLong("this_op_times", NumberUtils.add(number, togetherProductQtys).longValue());
                updateRecord.add(mesMoPostLdUpdate);
            }

            if (updateRecord.size() > 0) {
                masterDaoHelper.updateTable("mes_mo_post_ld", updateRecord);
            }

            List<DataRow> mesLbwpPostList = new ArrayList<>(finalLbList.size());
            for (DataRow finalLb : finalLbList) {
                // All link rows of one label share this id, and seq numbers them 1..n per label. A
                // submission inserts labels × matched rows records.
                String lbwpPostId = uuidHelper.next();
                long seq = 0;
                for (DataRow mesMoPostLdDataRow : mesMoPostLdDataRows) {
                    seq += 1;
                    DataRow mesLbwpPostDataRow = DataRowImpl.create();
                    mesLbwpPostDataRow.setString("lbwp_post_id", lbwpPostId);
                    mesLbwpPostDataRow.setLong("seq", seq);
                    mesLbwpPostDataRow.setString("org_code", wpInfo.getString("org_code"));
                    mesLbwpPostDataRow.setString("mo_code", wpInfo.getString("mo_code"));
                    mesLbwpPostDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    mesLbwpPostDataRow.setString("wp_code", wpInfo.getString("wp_code"));
                    mesLbwpPostDataRow.setString("lb_code", finalLb.getString("lb_code"));
                    // lbwp_id is kept only for a collect work process; otherwise it stays unset.
                    if ("y".equals(wpInfo.getString("is_clct_wp"))) {
                        mesLbwpPostDataRow.setString("lbwp_id", finalLb.getString("lbwp_id"));
                    }
                    mesLbwpPostDataRow.setString("post_ld_id", mesMoPostLdDataRow.getString("post_ld_id"));
                    mesLbwpPostList.add(mesLbwpPostDataRow);
                }

            }

            if (mesLbwpPostList.size() > 0) {
                masterDaoHelper.insertTable("mes_lbwp_post", mesLbwpPostList);
            }
        }

        //模具校验实启用次数
        sql = "select l.moeam_inc, l.eam_code, l.wu_code, l.this_used_times\n" +
                " from mes_mo_eam l\n" +
                " where l.org_code =:org_code and l.mo_code =:mo_code and l.wp_code =:wp_code and l.is_rel_mo = 'y' and eam_src = 2 and l.created_date between :before_date and :after_date";
        // Reuses the parameters of the post-load query. The mould update runs even when no
        // post-load row matched.
        dataTable = masterDaoHelper.select(sql, dataRow);
        List<DataRowImpl> mesMoEamDataRows = dataTable.getRows();
        // keep only the rows of the given work unit
        if (mesMoEamDataRows.size() > 0 && StringUtils.isNotBlank(wuCode) && !"-".equals(wuCode)) {
            mesMoEamDataRows = mesMoEamDataRows.stream().filter(m -> !StringUtils.isEmpty(m.getString("wu_code")) && m.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
        }
        if (mesMoEamDataRows.size() > 0) {
            // 仅累加本次使用的模具（按 mtool_list 过滤，避免加到所有模具上）
            if (mesWpContext.existsAndNotEmpty("mtool_list") && wpInfo.getString("wp_code").equals(mesWpContext.getString("wp_code"))) {
                String mtoolCodes = mesWpContext.getString("mtool_list");
                List<String> mtoolCodeList = Arrays.asList(mtoolCodes.split(","));
                if (mtoolCodeList.size() > 0) {
                    mesMoEamDataRows = mesMoEamDataRows.stream()
                            .filter(mesMoEam -> mtoolCodeList.contains(mesMoEam.getString("eam_code")))
                            .collect(Collectors.toList());
                }
            }
            List<DataRow> updateRecord = new ArrayList<>();
            for (DataRow mesMoEamDataRow : mesMoEamDataRows) {
                BigDecimal number = mesMoEamDataRow.getNumeric("this_used_times");
                DataRow mesMoEamUpdate = DataRowImpl.create();
                mesMoEamUpdate.setObject("old_moeam_inc", mesMoEamDataRow.getObject("moeam_inc"));
                mesMoEamUpdate.setObject("old_this_used_times", mesMoEamDataRow.getObject("this_used_times"));
                mesMoEamUpdate.setLong("this_used_times", NumberUtils.add(number, togetherProductQtys).longValue());
                updateRecord.add(mesMoEamUpdate);
            }

            if (updateRecord.size() > 0) {
                masterDaoHelper.updateTable("mes_mo_eam", updateRecord);
            }

            //模具累计实启用次数
            List<DataRow> mesLbwpMtoolList = new ArrayList<>(finalLbList.size());
            for (DataRow finalLb : finalLbList) {
                String lbwpMtoolId = uuidHelper.next();
                long seq = 0;
                for (DataRow mesMoEamDataRow : mesMoEamDataRows) {
                    seq += 1;
                    DataRow mesLbwpMtoolDataRow = DataRowImpl.create();
                    mesLbwpMtoolDataRow.setString("lbwp_mtool_id", lbwpMtoolId);
                    mesLbwpMtoolDataRow.setLong("seq", seq);
                    mesLbwpMtoolDataRow.setString("org_code", wpInfo.getString("org_code"));
                    mesLbwpMtoolDataRow.setString("mo_code", wpInfo.getString("mo_code"));
                    mesLbwpMtoolDataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                    mesLbwpMtoolDataRow.setString("wp_code", wpInfo.getString("wp_code"));
                    mesLbwpMtoolDataRow.setString("lb_code", finalLb.getString("lb_code"));
                    if ("y".equals(wpInfo.getString("is_clct_wp"))) {
                        mesLbwpMtoolDataRow.setString("lbwp_id", finalLb.getString("lbwp_id"));
                    }
                    mesLbwpMtoolDataRow.setLong("moeam_inc", mesMoEamDataRow.getLong("moeam_inc"));
                    mesLbwpMtoolList.add(mesLbwpMtoolDataRow);
                }
            }
            if (mesLbwpMtoolList.size() > 0) {
                masterDaoHelper.insertTable("mes_lbwp_mtool", mesLbwpMtoolList);
            }
        }
    }

    /**
     * 更新bs_mo_prog表，逐批次量区分
     */
    private void updateMoProgByLb(DataRow mesWpContext, DataRow wpInfo) {
        // A last work process with is_rnd_wp_type 2 leaves bs_mo_prog untouched.
        if ("y".equals(wpInfo.getString("is_last_wp")) && wpInfo.getInt("is_rnd_wp_type") == 2) {
            return;
        }

        DataRow moInfo = mesWpContext.getObject("mo_info", DataRow.class);
        List<DataRow> finalLbList = mesWpContext.getObject("final_lb_list", List.class);
        if (finalLbList.size() < 1) return;

        BigDecimal wpSpQty = BigDecimal.ZERO;
        BigDecimal wpRwQty = BigDecimal.ZERO;
        BigDecimal togetherProductQtys = BigDecimal.ZERO;
        for (DataRow finalLb : finalLbList) {
            // Only labels whose work process is complete count toward t_qty. Scrap below is summed
            // over all labels.
            if (finalLb.getString("is_wp_cmp").equals("y")) {
                BigDecimal lbQty = finalLb.getNumeric("lb_qty");
                if (finalLb.existsAndNotEmpty("trans_qty")) {
                    lbQty = NumberUtils.subtract(lbQty, finalLb.getNumeric("trans_qty"));
                }
                togetherProductQtys = NumberUtils.add(togetherProductQtys, lbQty);
            }

            if (finalLb.existsAndNotEmpty("lbwp_ng_judge_type")) {
                BigDecimal ngJudgeQty = finalLb.getNumeric("ng_judge_qty");
                // Judge type 3 counts as scrap and 4 as rework.
                if (finalLb.getInt("ng_judge_type") == 3) {
                    wpSpQty = NumberUtils.add(wpSpQty, ngJudgeQty);
                } else if(finalLb.getInt("ng_judge_type") == 4) {
                    wpRwQty = NumberUtils.add(wpRwQty, ngJudgeQty);
                }
            }

            // Cl scrap adds to the scrap total only when the context carries cl_code.
            if (mesWpContext.existsAndNotEmpty("cl_code") && finalLb.existsAndNotEmpty("lbwp_cl_scrap_qty")) {
                wpSpQty = NumberUtils.add(wpSpQty, finalLb.getNumeric("lbwp_cl_scrap_qty"));
            }
        }

        String sql = "select org_code, mo_code, seq, fw_bdate, lw_bdate, t_qty, scrap_qty\n" +
                " from bs_mo_prog\n" +
                " where org_code =:org_code and mo_code =:mo_code and seq =:max_seq";
        // moInfo supplies org_code, mo_code and max_seq, so only the progress row with that seq is
        // read and updated.
        DataRow bsMoProgDb = masterDaoHelper.selectOne(sql, moInfo);
        DataRow updateMoProg = DataRowImpl.create();
        updateMoProg.setObject("old_org_code", bsMoProgDb.getObject("org_code"));
        updateMoProg.setObject("old_mo_code", bsMoProgDb.getObject("mo_code"));
        updateMoProg.setObject("old_seq", bsMoProgDb.getObject("seq"));
        boolean update = false;
        if ("y".equals(wpInfo.getString("is_first_wp"))) {
            // Begin dates are set once, while still empty. End dates move forward on every
            // submission.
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

            // Orders of phase_type 2 get t_qty from the SMT logic below instead, so the two paths
            // never both apply.
            if (moInfo.getInt("phase_type") != 2) {
                BigDecimal curTqty = bsMoProgDb.getNumeric("t_qty");
                curTqty = NumberUtils.add(togetherProductQtys, curTqty);
                updateMoProg.setObject("old_t_qty", bsMoProgDb.getObject("t_qty"));
                updateMoProg.setNumeric("t_qty", curTqty);
            }

            update = true;
        }
        if (moInfo.getInt("phase_type") == 2) {
            List<DataRowImpl> moTpwpList = mesWpContext.getObject("mo_tpwps", List.class);
            // Keeps the work processes that have an SMT sub-quantity type, highest seq first. The
            // first one is stored in the context as smt_subqty_wp_seq.
            List<DataRowImpl> dsSubQtyWp = moTpwpList.stream().filter(bsMoTpwp -> bsMoTpwp.getInt("smt_subqty_type") != 0).
                    sorted(Comparator.comparing(j -> j.getLong("seq"), Comparator.reverseOrder())).collect(Collectors.toList());
            if (dsSubQtyWp.size() > 0) {
                mesWpContext.setLong("smt_subqty_wp_seq", dsSubQtyWp.get(0).getLong("seq"));
            }

            // SMT数量计划关联
            if (wpInfo.getInt("smt_subqty_type") == 1 && dsSubQtyWp.size() > 0 && dsSubQtyWp.get(0).getLong("seq") == wpInfo.getLong("seq")) {
                if (NumberUtils.greater(wpInfo.getNumeric("cur_smt_subqty"), BigDecimal.ZERO)) {
                    BigDecimal curTqty = bsMoProgDb.getNumeric("t_qty");
                    curTqty = NumberUtils.add(wpInfo.getNumeric("cur_smt_subqty"), curTqty);
                    updateMoProg.setObject("old_t_qty", bsMoProgDb.getObject("t_qty"));
                    updateMoProg.setNumeric("t_qty", curTqty);
                    update = true;
                }
            } else if ("y".equals(wpInfo.getString("is_last_wp"))) {
                List<Integer> moStats = new ArrayList<>(2);
                moStats.add(4);
                moStats.add(5);
                if (dsSubQtyWp.size() == 0 && (checkSmtDevBjoint(moInfo) || moInfo.getInt("include_pos") == 0)
                        && !moStats.contains(moInfo.getInt("mo_stat"))) {
                    BigDecimal curTqty = bsMoProgDb.getNumeric("t_qty");

                    curTqty = NumberUtils.add(togetherProductQtys, curTqty);
                    updateMoProg.setObject("old_t_qty", bsMoProgDb.getObject("t_qty"));
                    updateMoProg.setNumeric("t_qty", curTqty);

                    update = true;
                }
            }
        }

        // Scrap is written only when the summed scrap is non-zero.
        if (NumberUtils.notEqual(wpSpQty, BigDecimal.ZERO)) {
            BigDecimal scrapQty = bsMoProgDb.getNumeric("scrap_qty");
            updateMoProg.setObject("old_scrap_qty", bsMoProgDb.getObject("scrap_qty"));
            updateMoProg.setNumeric("scrap_qty", NumberUtils.add(scrapQty, wpSpQty));
            update = true;
        }

        // A single update carries every change above. Nothing is written when the work process is
        // neither first nor last, no t_qty rule applied, and the scrap total is zero.
        if (update) {
            masterDaoHelper.updateTable("bs_mo_prog", updateMoProg);
        }
    }

}
