package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

public class MasLbScanCommonService extends BaseService {

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 校验工单工序的加工状态
     *
     * @param params 数据行
     */
    private void mesCheckBtUpMoTfWp(DataRow params) {
        // This must run first. It loads mo_prog_wps into row, and it throws when the order has no
        // open progress rows, even if awu_code is empty.
        getBtWpInvestData(params);

        DataRow row = (DataRow) params.getObject("row", DataRow.class);

        //工单工序加工状态数据
        DataTable moProgWps = (DataTable) row.getObject("mo_prog_wps", DataTable.class);
        // Without a work unit the status checks are skipped, but the data loaded above stays in
        // row.
        if (params.notExistsOrIsEmpty("awu_code")) {
            return;
        }
        String awuCode = params.getString("awu_code");
        // Only progress rows for the requested work unit are checked. If none match, the check
        // passes.
        List<DataRowImpl> list = (List) moProgWps.stream().filter(b -> awuCode.equals(b.getString("wu_code"))).collect(Collectors.toList());
        if (list.isEmpty()) {
            return;
        }
        list.forEach(b -> {
                    // Only wp_stat 2 or 3 may pass. Any other status is reported by its display
                    // name.
                    if (b.getInt("wp_stat") != 2 && b.getInt("wp_stat") != 3) {
                        String name = columnMapHelper.getColumnValueName("wp_stat", b.getInt("wp_stat"));
                        String msg = messageHelper.getAsFormat("mes.msg.1792", new Object[]{params.getString("amo_code")
                                , params.getString("awp_code"), awuCode, name});
                        throw new BusinessException(msg);
                    }
                    // An NG-handling operation is rejected even when its status is allowed.
                    if ("y".equals(b.getString("is_ngdeal_wp"))) {
                        String msg = messageHelper.getAsFormat("bs.msg.0942", new Object[]{params.getString("awp_code")});
                        throw new BusinessException(msg);
                    }
                }
        );
    }

    /**
     * 工单的计算结果类型必须是工序加工结果
     *
     * @param params 数据行
     */
    private void mesCheckBtUpMoTfMo(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("mo_code", params.getString("amo_code"));
        in.setLong("check_type", 1L);
        // checkData returns the order header, and phase_code is read from it next.
        DataRow moHd = checkHelper.checkData(in);
        ((DataRow) params.getObject("row", DataRow.class)).setObject("mo_hd", moHd);

        // The same input row is reused for the phase lookup, so mo_code from the order lookup is
        // still set in it.
        in.setString("model_code", "bs_phase");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("phase_code", moHd.getString("phase_code"));
        in.setLong("check_type", 1L);
        DataRow phaseHd = checkHelper.checkData(in);
        ((DataRow) params.getObject("row", DataRow.class)).setObject("phase_hd", phaseHd);

        // The order must have cal_res_type 2, otherwise processing stops with the type's display
        // name.
        if (2 != moHd.getInt("cal_res_type")) {
            String name = columnMapHelper.getColumnValueName("cal_res_type", moHd.getInt("cal_res_type"));
            String msg = messageHelper.getAsFormat("mes.msg.0561", new Object[]{moHd.getString("mo_code"), name});
            throw new BusinessException(msg);
        }
    }

    /**
     * 检查入参
     *
     * @param params 数据行
     */
    private void mesCheckBtUpMoTfParams(DataRow params) {
        if (params.notExistsOrIsEmpty("aorg_code")) {
            checkHelper.checkDataRow(params, new String[]{"org_code"}, 3L);
        }
        if (params.notExistsOrIsEmpty("amo_code")) {
            checkHelper.checkDataRow(params, new String[]{"mo_code"}, 3L);
        }
        if (params.notExistsOrIsEmpty("awp_code")) {
            checkHelper.checkDataRow(params, new String[]{"wp_code"}, 3L);
        }
        if (params.notExistsOrIsEmpty("awu_code")) {
            checkHelper.checkDataRow(params, new String[]{"wu_code"}, 3L);
        }
        // An empty row is created so later steps can store mo_hd, wp_hd and mo_prog_wps without a
        // null check.
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * 获取工序投产所需的所有数据
     *
     * @param params 数据行
     */
    private void getBtWpInvestData(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_wp");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("wp_code", params.getString("awp_code"));
        in.setLong("check_type", 1L);
        DataRow wpHd = checkHelper.checkData(in);
        ((DataRow) params.getObject("row", DataRow.class)).setObject("wp_hd", wpHd);

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("wp_code", params.getObject("awp_code"));
        // Open progress rows are those with no tf_code, or with wp_stat 4, that are not cancelled.
        // The filter on b.wp_code drops rows with no matching bs_mo_tpwp.
        String sql = "select a.global_id,a.org_code,a.mo_code,a.seq,a.mo_tpwp_id,a.wu_code,a.wp_ld_stat,a.wp_mtld_stat,a.wp_pstld_stat,a.wp_stat,a.is_cancel,a.std_cy,a.wp_tbdate,a.wp_tedate,a.wp_tqty,a.wp_psqty,a.wp_fpsqty,a.wp_ngqty,a.wp_ngqty_seq,a.wp_scqty,a.wp_rwqty,a.wp_mjqty,a.wp_flqty,a.wp_clqty,a.tb_date,a.tb_user,a.tf_date,a.tf_user,a.tf_code,a.pspl_fst_rs,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,b.is_ngdeal_wp,b.wp_code from bs_mo_prog_wp a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code\n" +
                "and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" +
                "left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n" +
                "where (a.tf_code is null or a.wp_stat = 4) and a.org_code =:org_code and a.mo_code =:mo_code\n" +
                "and b.wp_code =:wp_code and a.is_cancel ='n'";

        DataTable progWps = masterDaoHelper.select(sql, temp);
        if (progWps.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0042",
                    new Object[]{params.getString("aorg_code"), params.getString("amo_code")});
            throw new BusinessException(msg);
        }
        ((DataRow) params.getObject("row", DataRow.class)).setObject("mo_prog_wps", progWps);
        DataRow row9 = (DataRow) params.getObject("row", DataRow.class);
        DataTable moProgWps = (DataTable) row9.getObject("mo_prog_wps", DataTable.class);
        // The SQL already filters by wp_code, so this list is not empty once progWps is non-empty.
        // The mo_tpwp_id is taken from its first row.
        List<DataRowImpl> wps = (List) moProgWps.stream().filter(b -> params.getString("awp_code").equals(b.getString("wp_code"))).collect(Collectors.toList());
        params.setObject("mo_tpwp_id",wps.get(0).getObject("mo_tpwp_id"));
    }

    /**
     * 更新手工窜码和它所在窜码组的其他留样
     *
     * @param mesMoSdclDataRow mes_mo_sdcl DataRow
     */
    private void updateSdclMesMoLb(DataRow mesMoSdclDataRow) {
        DataTable mesMoSdclDtDataTable = (DataTable) mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        // A non-empty ext_lb_code replaces lb_code for that detail row. The set removes codes that
        // appear more than once.
        Set<String> sdclLbCodes = mesMoSdclDtDataTable.stream().map(obj -> {
            if (obj.existsAndNotEmpty("ext_lb_code")) {
                return obj.getString("ext_lb_code");
            }
            return obj.getString("lb_code");
        }).collect(Collectors.toSet());
        List<String> lbCodeList = new ArrayList<>(sdclLbCodes);
        // Each group returned by splitList for 500 is queried separately, and the results are
        // appended into one table.
        List<List<String>> grpList = BsUtils.splitList(lbCodeList, 500);
        String sql = "select org_code, mo_code, lb_code, is_sdcl, tmp_lb_grp, lbtype_code, sd_cl_user, is_cpx_pack from mes_mo_lb\n" +
                " where org_code =:org_code and mo_code =:mo_code " +
                "and created_date between :before_date and :after_date and lb_code in (:lb_code)";
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        dataRow.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        dataRow.setDate("before_date", mesMoSdclDataRow.getDate("before_date"));
        dataRow.setDate("after_date", mesMoSdclDataRow.getDate("after_date"));

        DataTable dataTable = new DataTable();
        for (List<String> lbCodes : grpList) {
            dataRow.setObject("lb_code", lbCodes);
            DataTable temp = masterDaoHelper.select(sql, dataRow);
            dataTable.addRows(temp.getRows());
        }
        if (dataTable.isEmpty()) {
            return;
        }
        //如果有捆包需要把捆绑的其他工单的留样也刷上
        List<DataRow> temp = dataTable.stream().filter(mesMoLb -> "y".equals(mesMoLb.getString("is_cpx_pack")))
                .collect(Collectors.toList());
        if (temp.size() > 0) {
            lbCodeList = temp.stream().map(lb -> lb.getString("lb_code"))
                    .collect(Collectors.toList());
            Set<String> lbtypeCodeSet = temp.stream().map(lb -> lb.getString("lbtype_code")).collect(Collectors.toSet());
            List<String> lbtypeCodeList = new ArrayList<>(lbtypeCodeSet);

            DataRow in = DataRowImpl.create();
            in.setString("org_code", mesMoSdclDataRow.getString("org_code"));
            in.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
            in.setObject("lb_code", lbCodeList);
            // Only the first label type of the packed labels is used to find their copies on other
            // orders.
            in.setString("lbtype_code", lbtypeCodeList.get(0));

            String mesMoLbSql = "select org_code, mo_code, lb_code, is_sdcl, sd_cl_user, tmp_lb_grp from mes_mo_lb\n" +
                    " where org_code =:org_code and mo_code !=:mo_code " +
                    "and lb_code in (:lb_code) and lbtype_code =:lbtype_code and wp_rs = 1 " +
                    "and is_cpx_pack = 'y' and is_tf_lb = 'n'";
            DataTable otherDataTable = masterDaoHelper.select(mesMoLbSql, in);
            if (otherDataTable.isNotEmpty()) {
                dataTable.addRows(otherDataTable.getRows());
            }
        }
        // Labels of the current order and of other orders are all stamped with the same sdcl_code
        // as tmp_lb_grp, the current user and the server time.
        List<DataRow> updateList = new ArrayList<>(dataTable.size());
        for (DataRow mesMoLbDataRow : dataTable.getRows()) {
            DataRow updateMesMoLb = DataRowImpl.create();
            updateMesMoLb.setObject("old_org_code", mesMoLbDataRow.getObject("org_code"));
            updateMesMoLb.setObject("old_mo_code", mesMoLbDataRow.getObject("mo_code"));
            updateMesMoLb.setObject("old_lb_code", mesMoLbDataRow.getObject("lb_code"));
            updateMesMoLb.setObject("old_is_sdcl", mesMoLbDataRow.getObject("is_sdcl"));
            updateMesMoLb.setObject("old_sd_cl_user", mesMoLbDataRow.getObject("sd_cl_user"));
            updateMesMoLb.setObject("old_tmp_lb_grp", mesMoLbDataRow.getObject("tmp_lb_grp"));
            updateMesMoLb.setString("is_sdcl", "y");
            updateMesMoLb.setString("sd_cl_user", requestHelper.getUser().getUserCode());
            updateMesMoLb.setDate("sd_cl_date", masterDaoHelper.getServerDateTime());
            updateMesMoLb.setString("tmp_lb_grp", mesMoSdclDataRow.getString("sdcl_code"));
            updateList.add(updateMesMoLb);
        }
        if (updateList.size() > 0) {
            masterDaoHelper.updateTable("mes_mo_lb", updateList);
        }
    }

    /**
     * 获取下一道工序
     *
     * @param moTpwpId 当前工序ID
     * @param struList 工艺路线集合
     *
     * @return 下一道工序
     */
    private DataRow getAfterBsMoTpwp(String moTpwpId, List<DataRowImpl> struList) {
        // This returns the first successor whose previous operation is moTpwpId and whose
        // is_ngdeal_wp is 'n'. NG-handling successors are skipped rather than followed, and null
        // means no such successor exists.
        for(DataRow bsMoTpstruDataRow : struList) {
            if (bsMoTpstruDataRow.existsAndNotEmpty("prev_bs_mo_tpwp")
                    && moTpwpId.equals(((DataRow)bsMoTpstruDataRow.getObject("prev_bs_mo_tpwp", DataRow.class)).getString("mo_tpwp_id"))) {
                DataRow bsMoTpwpDataRow = (DataRow) bsMoTpstruDataRow.getObject("bs_mo_tpwp", DataRow.class);
                //跳过不良处理工序
                if (null != bsMoTpwpDataRow && "n".equals(bsMoTpwpDataRow.getString("is_ngdeal_wp"))) {
                    return bsMoTpwpDataRow;
                }
            }
        }
        return null;
    }

    /**
     *
     * 处理bs_mo_prog
     *
     * @param mesMoSdclDataRow mes_mo_sdcl DataRow
     */
    private void updateBsMoProg(DataRow mesMoSdclDataRow) {
        DataRow moDataRow = CaseSensitiveDataRowImpl.create();
        DataTable dataTable = (DataTable) mesMoSdclDataRow.getObject("sdcl_dts", DataTable.class);
        List<String> allLbCodes = new ArrayList<>(dataTable.size());
        for (DataRow mesMoSdclLbDataRow : dataTable.getRows()) {
            allLbCodes.add(mesMoSdclLbDataRow.getString("lb_code"));
        }
        // Codes are handed to splitList with 200, and each returned group is queried separately,
        // so one IN list stays bounded.
        List<List<String>> childList = BsUtils.splitList(allLbCodes, 200);
        List<DataRowImpl> allMesMoLbs = new ArrayList<>(dataTable.size());

        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", mesMoSdclDataRow.getString("org_code"));
        dataRow.setString("mo_code", mesMoSdclDataRow.getString("mo_code"));
        for (List<String> lbCodes : childList) {
            dataRow.setObject("lb_code", lbCodes);
            String sql = "select global_id, org_code, mo_code, lb_code, lb_qty, init_lb_qty, sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lpn_id, lpn, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print, print_user, print_date, print_times, is_sdcl, sd_cl_user, sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code, remark, created_by, created_date, updated_by, updated_date, org_lb_code, is_third_print, next_wp_code from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and lb_code in (:lb_code)";
            DataTable mesMoLbDataTable = masterDaoHelper.select(sql, dataRow);
            if (mesMoLbDataTable.isNotEmpty()) {
                allMesMoLbs.addAll(mesMoLbDataTable.getRows());
            }
        }

        BigDecimal revokeQty = BigDecimal.ZERO;
        for (DataRow mesMoLbDataRow : allMesMoLbs) {
            // Only labels marked complete are reset and counted. Each one is updated on its own,
            // matched by the old_* key values.
            if ("y".equals(mesMoLbDataRow.getString("is_wp_cmp"))) {
                DataRow updateMesMoLb = DataRowImpl.create();
                updateMesMoLb.setObject("old_org_code", mesMoLbDataRow.getObject("org_code"));
                updateMesMoLb.setObject("old_mo_code", mesMoLbDataRow.getObject("mo_code"));
                updateMesMoLb.setObject("old_lb_code", mesMoLbDataRow.getObject("lb_code"));
                updateMesMoLb.setObject("old_is_wp_cmp", mesMoLbDataRow.getObject("is_wp_cmp"));
                updateMesMoLb.setString("is_wp_cmp", "n");
                masterDaoHelper.updateTable("mes_mo_lb", updateMesMoLb);

                revokeQty = NumberUtils.add(revokeQty, mesMoLbDataRow.getNumeric("lb_qty"));
            }

            // The key is the label's mo_code and the value is the running revokeQty, so after the
            // loop the key holds the total of all completed labels seen so far. For example,
            // completed labels of 5 and 3 give 8. A label that is not completed still writes the
            // key, so the order gets an entry even when the total is 0.
            moDataRow.setNumeric(mesMoLbDataRow.getString("mo_code"), revokeQty);
            if ("y".equals(mesMoLbDataRow.getString("is_cpx_pack"))) {
                // Only lb_code changes here. mo_code is still the order being cleared, so the
                // "mo_code !=" filter returns the same packed label on other orders.
                dataRow.setString("lb_code", mesMoLbDataRow.getString("lb_code"));
                String sql = "select global_id, org_code, mo_code, lb_code, lb_qty, init_lb_qty, sku_code, lbtype_code, lb_grp, tmp_lb_grp, mo_tpwp_id, dev_code, wu_code, lbwp_pbdate, lbwp_pedate, wp_rs, ng_judge_type, next_mo_tpwp_id, is_tf_lb, new_lbtype_code, new_lb_code, src_lb_code, src_mo_code, src_lb_type, is_split_lb, wp_rp_qty, wp_mj_qty, wp_sp_qty, wp_rw_qty, wp_pt_qty, cur_wvalue, et_side, track_num, lpn_id, lpn, lb_grp_user, lb_grp_date, lbwp_id, bat_lbwp_id, rma_code, is_wp_cmp, is_chg_lb, chg_mo_code, chglb_user, chglb_date, is_print, print_user, print_date, print_times, is_sdcl, sd_cl_user, sd_cl_date, is_cpx_pack, pallet_code, rework_tp_code, remark, created_by, created_date, updated_by, updated_date, org_lb_code, is_third_print, next_wp_code from mes_mo_lb\n" +
                        " where org_code =:org_code and mo_code !=:mo_code and lb_code =:lb_code " +
                        "and is_cpx_pack = 'y' and is_wp_cmp = 'y' and is_tf_lb = 'n' order by created_date desc";
                DataTable otherMesMoLbDataTable = masterDaoHelper.select(sql, dataRow);
                if (otherMesMoLbDataTable.isEmpty()) {
                    continue;
                }
                for (DataRow otherMesMoLbDataRow : otherMesMoLbDataTable.getRows()) {
                    BigDecimal tQty = BigDecimal.ZERO;
                    // Other orders start from 0, or from what earlier packed labels already added
                    // for them, so one order's total can grow across several labels.
                    if (moDataRow.existsAndNotEmpty(otherMesMoLbDataRow.getString("mo_code"))) {
                        tQty = moDataRow.getNumeric(otherMesMoLbDataRow.getString("mo_code"));
                    }

                    DataRow updateMesMoLb = DataRowImpl.create();
                    updateMesMoLb.setObject("old_org_code", otherMesMoLbDataRow.getObject("org_code"));
                    updateMesMoLb.setObject("old_mo_code", otherMesMoLbDataRow.getObject("mo_code"));
                    updateMesMoLb.setObject("old_lb_code", otherMesMoLbDataRow.getObject("lb_code"));
                    updateMesMoLb.setObject("old_is_wp_cmp", otherMesMoLbDataRow.getObject("is_wp_cmp"));
                    updateMesMoLb.setString("is_wp_cmp", "n");
                    masterDaoHelper.updateTable("mes_mo_lb", updateMesMoLb);

                    tQty = NumberUtils.add(tQty, otherMesMoLbDataRow.getNumeric("lb_qty"));
                    moDataRow.setNumeric(otherMesMoLbDataRow.getString("mo_code"), tQty);
                }
            }
        }

        // Each order's total is subtracted from its bs_mo_prog row with the highest seq, because
        // the query sorts by seq descending and only get(0) is used. For example, t_qty 100 minus
        // 8 gives 92. If an order has no bs_mo_prog row, it is skipped.
        for(String moCode : moDataRow.keySet()) {
            // The shared row is reused here. Its leftover lb_code is not referenced by this SQL.
            dataRow.setString("mo_code", moCode);
            BigDecimal tQty = moDataRow.getNumeric(moCode);
            // A total of 0 means no completed label of that order was reverted, so its progress is
            // left untouched.
            if (NumberUtils.greater(tQty, BigDecimal.ZERO)) {
                String sql = "select global_id, org_code, mo_code, seq, pl_code, t_qty, top_t_qty, bot_t_qty, one_t_qty, two_t_qty, scrap_qty, tb_date, tb_user, ld_edate, ld_dpart, tse_date, tse_user, tf_date, tf_user, tf_code, fw_bdate, fw_edate, lw_bdate, lw_edate, std_cy, od_t_qty, od_top_t_qty, od_bot_t_qty, od_one_t_qty, od_two_t_qty, pspl_fst_rs, remark, created_by, created_date, updated_by, updated_date, moprewk_stat, pspl_shift_code, pspl_shift_time from bs_mo_prog where org_code =:org_code and mo_code =:mo_code order by seq desc";
                DataTable bsMoProgDataTable = masterDaoHelper.select(sql, dataRow);
                if (bsMoProgDataTable.isNotEmpty()) {
                    DataRow bsMoProg = bsMoProgDataTable.get(0);
                    DataRow updateBsMoProg = DataRowImpl.create();
                    updateBsMoProg.setObject("old_org_code", bsMoProg.getObject("org_code"));
                    updateBsMoProg.setObject("old_mo_code", bsMoProg.getObject("mo_code"));
                    updateBsMoProg.setObject("old_seq", bsMoProg.getObject("seq"));
                    updateBsMoProg.setObject("old_t_qty", bsMoProg.getObject("t_qty"));
                    updateBsMoProg.setNumeric("t_qty", NumberUtils.subtract(bsMoProg.getNumeric("t_qty"), tQty));
                    masterDaoHelper.updateTable("bs_mo_prog", updateBsMoProg);
                }
            }
        }
    }
}
