package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MasLbScanSubmitService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Records the scanned error-proofing material lots for the current lot. Each scanned entry
     * gets one link row in mes_mo_lbwp_acclb. Each code either gets a new mes_mo_lb_acclb row or
     * claims a stored one whose lb_code is empty.
     */
    private void addAcclbData(DataRow mesWpContext) {
        DataRow lbDataRow = (DataRow) mesWpContext.getObject("lb_info", DataRow.class); //mo_lb物料批数据
        DataRow wpInfo = (DataRow) mesWpContext.getObject("wp_info", DataRow.class); //工艺流程参数
        DataTable accLbDataRows = (DataTable) mesWpContext.getObject("acc_lbs", DataTable.class); //防错材料批
        long seq = 0; // 防错记录行号
        List<DataRow> mesMoLbwpAcclbAddList = new ArrayList<>();
        List<DataRow> mesMoLbAcclbAddList = new ArrayList<>();
        List<DataRow> mesMoLbAcclbUpdateList = new ArrayList<>();
        List<String> accLbCodes = accLbDataRows.stream().map(accLb1 -> accLb1.getString("acclb_code"))
                .collect(Collectors.toList());
        // 只筛选当前扫描的部分防错材料
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesWpContext.getString("org_code"));
        dataRow.setString("mo_code", mesWpContext.getString("mo_code"));
        dataRow.setString("lb_code", lbDataRow.getString("lb_code")); // 当前扫描的lb_code
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id")); // 工序数据
        dataRow.setObject("acclb_code", accLbCodes);
        String sql = "select mo_acclb_id, org_code, mo_code, acclb_code, bs_mo_lb_stdacc_id, lb_code, mo_tpwp_id, is_use, is_print, print_user, print_date, print_times, lb_grp, lb_grp_user, lb_grp_date" +
                " from mes_mo_lb_acclb\n" +
                " where org_code =:org_code and mo_code =:mo_code and acclb_code in (:acclb_code)";
        int mesp0125 = bsPhasePrmService.getInt(mesWpContext.getString("org_code"), mesWpContext.getString("phase_code"), "mesp0125", false);
        // When phase parameter mesp0125 is 1, only stored rows for the current process step, or
        // with no step, are matched. Otherwise rows from any step of the work order count.
        if (mesp0125 == 1) {
            sql += " and (mo_tpwp_id =:mo_tpwp_id or mo_tpwp_id is null)";
        }
        DataTable dataTable = masterDaoHelper.select(sql, dataRow);
        List<String> updateAcclbCodeList = new ArrayList<>();
        for (DataRow accLb : accLbDataRows.getRows()) {
            // seq numbers the link rows 1, 2, 3... in acc_lbs order within this call and is not
            // taken from stored data.
            seq += 1;
            // 如果存在同号的防错,则使用已存在的mo_acclb_id否则生成新的
            List<DataRow> existList = dataTable.stream().filter(mesMoLbAcclb1 -> mesMoLbAcclb1.getString("acclb_code").equals(accLb.getString("acclb_code")) && !updateAcclbCodeList.contains(accLb.getString("acclb_code"))).collect(Collectors.toList());
            if (existList.size() == 0) {
                // 不存在相同的防错号 新防错号
                accLb.setString("mo_acclb_id", uuidHelper.next());
            } else {
                List<DataRow> temp = existList.stream().filter(mesMoAcclb -> mesMoAcclb.existsAndNotEmpty("lb_code") && mesMoAcclb.getString("lb_code").equals(lbDataRow.getString("lb_code"))).collect(Collectors.toList());
                // If the code is already bound to this lot, the whole scan is aborted. All writes
                // happen after the loop, so this method has written nothing at that point.
                if (temp.size() > 0) {
                    // 数据有问题已经存在相同的防错号和批次
                    throw new BusinessException(messageHelper.getAsFormat("mes.msg.1104", new Object[]{existList.get(0).getString("acclb_code"), lbDataRow.getString("lb_code")}));
                }
                // 相同防错号后面批次为空才允许继续写入
                existList = existList.stream().filter(mesMoAcclb -> mesMoAcclb.existsAndIsEmpty("lb_code")).collect(Collectors.toList());
                // Only a stored row whose lb_code is present but empty may be claimed. Rows
                // already tied to another lot force a new id.
                if (existList.size() == 0) {
                    // 不存在lb_code是空的防错号 新防错号
                    accLb.setString("mo_acclb_id", uuidHelper.next());
                } else {
                    // 否则就使用已存在的防错号数据
                    accLb.setString("mo_acclb_id", existList.get(0).getString("mo_acclb_id"));
                }
            }
            // 插入M:N数据
            DataRow mesMoLbwpAcclb = DataRowImpl.create();
            mesMoLbwpAcclb.setString("lbwp_id", lbDataRow.getString("lbwp_id"));
            mesMoLbwpAcclb.setLong("seq", seq);
            mesMoLbwpAcclb.setString("bs_mo_lb_stdacc_id", accLb.getString("bs_mo_lb_stdacc_id"));
            mesMoLbwpAcclb.setString("mo_acclb_id", accLb.getString("mo_acclb_id"));
            mesMoLbwpAcclb.setString("acclb_code", accLb.getString("acclb_code"));
            mesMoLbwpAcclb.setString("mtrl_code", accLb.getString("mtrl_code"));
            mesMoLbwpAcclb.setString("org_code", lbDataRow.getString("org_code"));
            mesMoLbwpAcclb.setString("mo_code", lbDataRow.getString("mo_code"));
            mesMoLbwpAcclb.setString("lb_code", lbDataRow.getString("lb_code"));
            mesMoLbwpAcclb.setString("mo_tpwp_id", lbDataRow.getString("mo_tpwp_id"));
            mesMoLbwpAcclbAddList.add(mesMoLbwpAcclb);

            // existList is empty exactly when a new mo_acclb_id was generated above, so this
            // choice between insert and update follows that.
            if (existList.size() == 0) {
                // 不存在相同的防错号 正常新增
                DataRow mesMoLbAcclb = DataRowImpl.create();
                mesMoLbAcclb.setString("mo_acclb_id", accLb.getString("mo_acclb_id"));
                mesMoLbAcclb.setString("org_code", lbDataRow.getString("org_code"));
                mesMoLbAcclb.setString("mo_code", lbDataRow.getString("mo_code"));
                mesMoLbAcclb.setString("acclb_code", accLb.getString("acclb_code"));
                mesMoLbAcclb.setString("bs_mo_lb_stdacc_id", accLb.getString("bs_mo_lb_stdacc_id"));
                mesMoLbAcclb.setString("lb_code", lbDataRow.getString("lb_code"));
                mesMoLbAcclb.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                mesMoLbAcclb.setString("is_use", "y");
                mesMoLbAcclb.setString("is_print", "n"); // 默认未打印
                mesMoLbAcclbAddList.add(mesMoLbAcclb);
            } else {
                // 存在 意味着第一条数据是批次为空的
                DataRow mesMoLbAcclbUpdate = DataRowImpl.create();
                // The old_ values carry the claimed row as it was read. The new values bind it to
                // the current lot and process step and mark it in use.
                mesMoLbAcclbUpdate.setObject("old_mo_acclb_id", existList.get(0).getObject("mo_acclb_id"));
                mesMoLbAcclbUpdate.setObject("old_lb_code", existList.get(0).getObject("lb_code"));
                mesMoLbAcclbUpdate.setObject("old_mo_tpwp_id", existList.get(0).getObject("mo_tpwp_id"));
                mesMoLbAcclbUpdate.setObject("old_is_use", existList.get(0).getObject("is_use"));
                mesMoLbAcclbUpdate.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));
                mesMoLbAcclbUpdate.setString("lb_code", lbDataRow.getString("lb_code"));
                mesMoLbAcclbUpdate.setString("is_use", "y");
                mesMoLbAcclbUpdateList.add(mesMoLbAcclbUpdate);
                updateAcclbCodeList.add(existList.get(0).getString("acclb_code"));
            }
        }

        // Writes are batched after the loop. An empty list skips its call, so nothing is written
        // for it.
        if (mesMoLbwpAcclbAddList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lbwp_acclb", mesMoLbwpAcclbAddList);
        }
        if (mesMoLbAcclbAddList.size() > 0) {
            masterDaoHelper.insertTable("mes_mo_lb_acclb", mesMoLbAcclbAddList);
        }
        if (mesMoLbAcclbUpdateList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb_acclb", mesMoLbAcclbUpdateList);
        }
    }

    /**
     * Builds the old_ values of a lot process row from source. Returns null when source has
     * is_exist "n", so callers must handle null. An absent or empty is_exist counts as existing.
     */
    private DataRow addOldValue(DataRow source, DataRow wpInfo) {
        DataRow dataRow = DataRowImpl.create();
        if (source.existsAndNotEmpty("is_exist") && "n".equals(source.getString("is_exist"))) {
            return null;
        }
        dataRow.setObject("old_org_code", source.getObject("org_code"));
        dataRow.setObject("old_mo_code", source.getObject("mo_code"));
        dataRow.setObject("old_lb_code", source.getObject("lb_code"));
        dataRow.setObject("old_lb_qty", source.getObject("lb_qty"));
        dataRow.setObject("old_mo_tpwp_id", source.getObject("mo_tpwp_id"));
        dataRow.setObject("old_src_lb_code", source.getObject("src_lb_code"));
        dataRow.setObject("old_src_mo_code", source.getObject("src_mo_code"));
        dataRow.setObject("old_src_lb_type", source.getObject("src_lb_type"));
        dataRow.setObject("old_is_tf_lb", source.getObject("is_tf_lb"));
        dataRow.setObject("old_new_lb_code", source.getObject("new_lb_code"));
        dataRow.setObject("old_new_lbtype_code", source.getObject("new_lbtype_code"));
        // pallet_code is copied only for steps with is_tf_lb "y", and rework_tp_code only for
        // steps with is_ngdeal_wp "y". Otherwise those old_ keys are left unset.
        if ("y".equals(wpInfo.getString("is_tf_lb"))) {
            dataRow.setObject("old_pallet_code", source.getObject("pallet_code"));
        }
        dataRow.setObject("old_is_wp_cmp", source.getObject("is_wp_cmp"));
        dataRow.setObject("old_wp_rs", source.getObject("wp_rs"));
        dataRow.setObject("old_lb_grp", source.getObject("lb_grp"));
        dataRow.setObject("old_cur_wvalue", source.getObject("cur_wvalue"));
        dataRow.setObject("old_tmp_lb_grp", source.getObject("tmp_lb_grp"));
        dataRow.setObject("old_lbwp_id", source.getObject("lbwp_id"));
        dataRow.setObject("old_bat_lbwp_id", source.getObject("bat_lbwp_id"));
        dataRow.setObject("old_next_mo_tpwp_id", source.getObject("next_mo_tpwp_id"));
        if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
            dataRow.setObject("old_rework_tp_code", source.getObject("rework_tp_code"));
        }
        dataRow.setObject("old_wp_rp_qty", source.getObject("wp_rp_qty"));
        dataRow.setObject("old_wp_mj_qty", source.getObject("wp_mj_qty"));
        dataRow.setObject("old_wp_sp_qty", source.getObject("wp_sp_qty"));
        dataRow.setObject("old_wp_rw_qty", source.getObject("wp_rw_qty"));
        dataRow.setObject("old_ng_judge_type", source.getObject("ng_judge_type"));
        dataRow.setObject("old_wu_code", source.getObject("wu_code"));
        dataRow.setObject("old_dev_code", source.getObject("dev_code"));
        dataRow.setObject("old_rma_code", source.getObject("rma_code"));
        dataRow.setObject("old_is_cpx_pack", source.getObject("is_cpx_pack"));
        dataRow.setObject("old_next_wp_code", source.getObject("next_wp_code"));
        return dataRow;
    }
}
