package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Builds the lot lists shown when scanning at a batch QC station, for lots still to split and lots
 * being split.
 */
public class MasLbScanCommonService extends BaseService {

    @Autowired
    private MasLbScanCheckService masLbScanCheckService;

    /**
     * Returns the lots for the batch QC station at or after wp_code. When is_sd is "y" these are
     * split records in states 1 or 2. When is_sd is "n" they are lots that can still be split.
     * params is changed along the way.
     */
    public DataTable batQcLb(final DataRow params) {
        // 1.检查必要参数
        checkHelper.checkDataRow(params, new String[]{"org_code", "mo_code", "wp_code", "is_sd"}, 5L);
        // 2.读取参数
        final String orgCode = params.getString("org_code");
        final String moCode = params.getString("mo_code");
        final String wpCode = params.getString("wp_code");
        final String isSd = params.getString("is_sd");

        DataRow bsMoTpwpDataRow;
        DataRow bsWpDataRow;

        // 2.1 查询当站工单工序信息
        bsMoTpwpDataRow = new DataRowImpl();
        bsMoTpwpDataRow.setString("model_code", "bs_mo_tpwp_mes");
        bsMoTpwpDataRow.setString("org_code", orgCode);
        bsMoTpwpDataRow.setString("mo_code", moCode);
        bsMoTpwpDataRow.setString("wp_code", wpCode);
        bsMoTpwpDataRow.setLong("check_type", 1L);
        // The rows returned by checkData replace the request rows, so the station fields read
        // below come from them.
        bsMoTpwpDataRow = checkHelper.checkData(bsMoTpwpDataRow);

        // 2.2 查询当站信息
        bsWpDataRow = new DataRowImpl();
        bsWpDataRow.setString("model_code", "bs_wp");
        bsWpDataRow.setString("org_code", orgCode);
        bsWpDataRow.setString("wp_code", wpCode);
        bsWpDataRow.setLong("check_type", 1L);
        bsWpDataRow = checkHelper.checkData(bsWpDataRow);

        // 2.3 确定分批QC站，找不到时返回空表
        DataRow currentBatQcDataRow = null;
        // 当站为分批QC站
        if ("y".equals(bsMoTpwpDataRow.getString("is_bat_qc"))) {
            currentBatQcDataRow = bsMoTpwpDataRow;
            // The split-lot queries bind :qc_wp_code from params, so it must be set before they
            // run.
            params.setString("qc_wp_code", currentBatQcDataRow.getString("wp_code"));
        } else {// 当站不是分批QC站，找下一个分批QC站
            // params is passed to nextBatQc with current_is_bat_qc set to "n".
            params.setString("current_is_bat_qc", "n");
            currentBatQcDataRow = nextBatQc(params);
            if (currentBatQcDataRow != null) {
                params.setString("qc_wp_code", currentBatQcDataRow.getString("wp_code"));
            }
        }
        // With no batch QC station at or after this station, the result is an empty table, not
        // null.
        if (null == currentBatQcDataRow) {
            return new DataTable();
        }

        // 查询分批QC站信息
        DataRow qcWpDataRow = new DataRowImpl();
        qcWpDataRow.setString("model_code", "bs_wp");
        qcWpDataRow.setString("org_code", orgCode);
        qcWpDataRow.setString("wp_code", currentBatQcDataRow.getString("wp_code"));
        qcWpDataRow.setLong("check_type", 1L);
        qcWpDataRow = checkHelper.checkData(qcWpDataRow);

        // 3.查询分批QC站的前序工序
        List<DataRowImpl> bsMoTpwpForms = masLbScanCheckService.getWpList(orgCode, moCode);
        List<DataRowImpl> tpstruList = masLbScanCheckService.getTpstruList(orgCode, moCode, bsMoTpwpForms);
        // Whether this list is empty decides which query set is used. Only its first element is
        // read below.
        List<DataRowImpl> prevClctNotRndWps = masLbScanCheckService.getPrevClctNotRndWps(0, moCode, currentBatQcDataRow.getString("wp_code"), "y", tpstruList);

        if (prevClctNotRndWps.size() == 0) {
            // "n" lists lots that can still be split. Any other value falls through to the
            // split-record query.
            if ("n".equals(isSd)) {
                // 查询下一站为分批QC站的批次
                String sql = " select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbtype_code, m.is_cpx_pack, m.lb_grp, m.mo_tpwp_id, m.lbwp_pedate, m.wp_rs, wp.wp_code, wp.wp_name, m.updated_by, m.updated_date, vi_updated_name.updated_name  \n" +
                        "from mes_mo_lb m \n" +
                        "left join bs_mo_tpwp tw on tw.mo_tpwp_id = m.mo_tpwp_id \n" +
                        "left join bs_wp wp on tw.org_code = wp.org_code and tw.wp_code = wp.wp_code \n" +
                        "left join mes_mo_tflb tf on tf.org_code = m.org_code and tf.lb_code = m.lb_code and tf.mo_code = m.mo_code \n" +
                        " left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n" +
                        "where \n" +
                        " tf.global_id is null and m.wp_rs = 1 \n" +
                        "\tand m.next_mo_tpwp_id =:mo_tpwp_id \n" +
                        "   and m.is_chg_lb = 'n' \n" +
                        "   and m.lb_qty <> 0 \n" +
                        "\tand m.org_code =:org_code  \n" +
                        "\tand m.mo_code =:mo_code  \n" +
                        "\tand m.is_sdcl = 'n'  \n" +
                        "\tand m.is_wp_cmp = 'n' \n";
                // Binds from the QC station row, so :mo_tpwp_id is the QC station's id. This
                // returns lots whose next station is the QC station.
                DataTable dataTable = masterDaoHelper.select(sql, currentBatQcDataRow);
                if (dataTable.isEmpty()) {
                    return dataTable;
                }
                mesMoSdclLbNewList(dataTable, orgCode);

                // rnd_cmp_qty sums lb_qty over every lot in the same rnd_grp that has finished
                // rotation or is already split. Take lots of 10 (finished), 20 (open) and 5
                // (split): the sum is 15. This join matches on rnd_grp only, so groups are not
                // kept apart by station.
                String sql2 = "select mmr.lb_code ,mmr.mo_tpwp_id, mmr.rnd_grp ," +
                        "sum(case when mmr2.is_rnd_cmp = 'y' or mml.is_sdcl = 'y' then mmr2.lb_qty else 0 end) rnd_cmp_qty  from mes_mo_rndlb mmr\n" +
                        " left join mes_mo_rndlb mmr2 on mmr2.org_code = mmr.org_code and mmr2.mo_code = mmr.mo_code and mmr2.rnd_grp = mmr.rnd_grp\n" +
                        "  left join mes_mo_lb mml on  mml.org_code = mmr2.org_code and mml.lb_code = mmr2.lb_code and mml.mo_code = mmr2.mo_code\n" +
                        " where mmr.org_code =:org_code and mmr.mo_code =:mo_code group by mmr.lb_code, mmr.mo_tpwp_id, mmr.rnd_grp";
                DataTable rndDataTable = masterDaoHelper.select(sql2, params);
                for (DataRow form : dataTable.getRows()) {
                    // Every row gets the current station's code and name, not the QC station's.
                    form.setString("wp_code", bsWpDataRow.getString("wp_code"));
                    form.setString("wp_name", bsWpDataRow.getString("wp_name"));
                    if (rndDataTable.isEmpty()) {
                        continue;
                    }
                    // A lot can appear under several rotation groups; only the first matching row
                    // is used. The match is on both the lot code and the lot's own mo_tpwp_id.
                    DataRow rndForm = rndDataTable.stream().filter(
                            o -> o.getString("lb_code").equals(form.getString("lb_code")) &&
                                    o.getString("mo_tpwp_id").equals(form.getString("mo_tpwp_id"))
                    ).findFirst().orElse(null);
                    if (rndForm == null) {
                        continue;
                    }
                    form.setNumeric("rnd_cmp_qty", rndForm.getNumeric("rnd_cmp_qty"));
                    form.setString("rnd_grp", rndForm.getString("rnd_grp"));
                }
                return dataTable;
            }
            String sql = " select sd.global_id, sd.org_code, sd.mo_code, m.lb_code, m.lb_qty, m.is_cpx_pack, m.lb_grp, m.lbtype_code, m.lbwp_pedate, m.wp_rs, wp2.wp_code, wp2.wp_name, sd.sdcl_stat, sd.sd_cl_user, vi_created_name.created_name sd_cl_name, sd.sd_cl_date, sd.sdcl_code, sd.updated_by, vi_updated_name.updated_name, sd.updated_date  from mes_mo_sdcl sd\n" +
                    "  left join bs_mo_tpwp bmt1 on sd.org_code = bmt1.org_code and sd.qc_mo_tpwp_id = bmt1.mo_tpwp_id\n" +
                    "  left join bs_wp wp1 on bmt1.org_code = wp1.org_code and wp1.wp_code = bmt1.wp_code\n" +
                    "  left join bs_mo_tpwp bmt2 on sd.org_code = bmt2.org_code and sd.sd_mo_tpwp_id = bmt2.mo_tpwp_id\n" +
                    "  left join bs_wp wp2 on bmt2.org_code = wp2.org_code and wp2.wp_code = bmt2.wp_code\n" +
                    "  left join mes_mo_sdcl_lb sdlb on sd.org_code = sdlb.org_code and sd.sdcl_code = sdlb.sdcl_code\n" +
                    "  left join mes_mo_lb m on m.org_code = sd.org_code and m.lb_code = sdlb.${lb_code} and m.mo_code = sd.mo_code\n" +
                    "  left join vi_created_name on sd.sd_cl_user = vi_created_name.user_code\n" +
                    " left join vi_updated_name on sd.updated_by = vi_updated_name.user_code\n" +
                    " where 1 = 1  ";
            // Column of mes_mo_sdcl_lb used for the ${lb_code} placeholder in the lot join.
            String lbName = "lb_code";
            // 按外箱号拆批的MO
            if (2 == bsMoTpwpDataRow.getInt("cl_lev_type")) {
                lbName = "ext_lb_code";
                // When cl_lev_type is 2, split lots are recorded by outer box. The distinct
                // subquery gives one row per ext_lb_code, so a lot is not repeated once for each
                // box line. The lot join then compares m.lb_code with ext_lb_code.
                sql = sql.replace("mes_mo_sdcl_lb sdlb", " (select org_code, sdcl_code, ext_lb_code from mes_mo_sdcl_lb group by org_code, sdcl_code, ext_lb_code ) sdlb ");
            }
            // 只查询拆批中的批次
            if ("y".equals(isSd)) {
                sql = sql + " and  m.lb_code is not null and sd.org_code =:org_code and sd.mo_code =:mo_code and wp1.wp_code =:qc_wp_code and sd.sdcl_stat in (1,2)";
                sql = sql.replace("${lb_code}", lbName);
            }
            // Binds from params, which at this point carries qc_wp_code as well as the request
            // keys.
            DataTable dataTable = masterDaoHelper.select(sql, params);
            mesMoSdclLbNewList(dataTable, orgCode);
            return dataTable;
        } else {
            // 取第一条数据
            DataRow prevWp = prevClctNotRndWps.get(0);
            // 3.1 前站属于工序组时，按工序组查询
            if (prevWp.existsAndNotEmpty("par_wp_grp")) {
                DataRow dataRow = DataRowImpl.create();
                dataRow.setString("org_code", params.getString("org_code"));
                dataRow.setString("mo_code", params.getString("mo_code"));
                dataRow.setString("qc_mo_tpwp_id", currentBatQcDataRow.getString("mo_tpwp_id"));
                List<Integer> sdclStat = new ArrayList<>();
                sdclStat.add(1);
                sdclStat.add(2);
                // Passed as a list so "in (:sdcl_stat)" can expand it; 1 and 2 are the same states
                // the other branches write as literals.
                dataRow.setObject("sdcl_stat", sdclStat);

                String sql = " select sd.global_id,m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbwp_pedate, m.is_cpx_pack, m.created_by, m.wp_rs, wp2.wp_code, wp2.wp_name, sd.sd_cl_user, sd.sd_cl_date, vi_created_name.created_name sd_cl_name, sdlb.updated_by, sdlb.updated_date, vi_updated_name.updated_name  from mes_mo_sdcl sd\n" +
                        "  left join bs_mo_tpwp bmt1 on sd.org_code = bmt1.org_code and sd.qc_mo_tpwp_id = bmt1.mo_tpwp_id\n" +
                        "  left join bs_wp wp1 on bmt1.org_code = wp1.org_code and wp1.wp_code = bmt1.wp_code\n" +
                        "  left join bs_mo_tpwp bmt2 on sd.org_code = bmt2.org_code and sd.sd_mo_tpwp_id = bmt2.mo_tpwp_id\n" +
                        "  left join bs_wp wp2 on bmt2.org_code = wp2.org_code and wp2.wp_code = bmt2.wp_code\n" +
                        "  left join mes_mo_sdcl_lb sdlb on sd.org_code = sdlb.org_code and sd.sdcl_code = sdlb.sdcl_code\n" +
                        "  left join mes_mo_lb m on m.org_code = sd.org_code and m.lb_code = sdlb.${lb_code} and m.mo_code = sd.mo_code\n" +
                        "  left join vi_created_name on sd.sd_cl_user = vi_created_name.user_code\n" +
                        " left join vi_updated_name on sdlb.updated_by = vi_updated_name.user_code\n" +
                        " where m.is_sdcl = 'y' and sd.org_code =:org_code and sd.mo_code =:mo_code and sd.qc_mo_tpwp_id =:qc_mo_tpwp_id and sd.sdcl_stat in (:sdcl_stat) ";
                String lbName = "lb_code";
                // 按外箱号拆批的MO
                if (2 == currentBatQcDataRow.getInt("cl_lev_type")) {
                    lbName = "ext_lb_code";
                    // Unlike the other two outer-box replacements, this subquery also binds
                    // :org_code, which comes from dataRow.
                    sql = sql.replace("mes_mo_sdcl_lb sdlb", " (select org_code, sdcl_code, ext_lb_code from mes_mo_sdcl_lb where org_code =:org_code group by org_code, sdcl_code, ext_lb_code ) sdlb ");
                }
                // This applies to the split-lot query. When isSd is "n" and par_wp_grp_type is 1
                // or 2, the SQL below replaces it entirely.
                sql = sql.replace("${lb_code}", lbName);

                if ("n".equals(isSd)) {
                    // 取同一工序组的工序
                    List<String> parWpGrpList = new ArrayList<>();
                    String parWpGrp = prevWp.getString("par_wp_grp");
                    // Narrows the routing list to stations in the same group as the previous
                    // station. The local list is reassigned, so later code in this branch sees
                    // only the group.
                    bsMoTpwpForms = bsMoTpwpForms.stream().filter(m -> m.getString("par_wp_grp").equals(parWpGrp)).collect(Collectors.toList());
                    // 取工序组内的工序ID
                    for (DataRow temp : bsMoTpwpForms) {
                        parWpGrpList.add(temp.getString("mo_tpwp_id"));
                    }
                    // The same id list is bound for the IN clause and, for type 1, counted in the
                    // SQL text.
                    dataRow.setObject("par_wp_grp_mo_tpwp_id", parWpGrpList);
                    // Type 1 groups keep a lot only when it has as many unrecorded mes_mo_lbwp_uno
                    // rows across the group's stations as the group has stations. For a group of 3
                    // stations, the subquery needs count(*) = 3. The list size is built into the
                    // SQL text, so the count follows the filtered list above.
                    if (prevWp.getInt("par_wp_grp_type") == 1) {
                        sql = "select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbwp_pedate, m.is_cpx_pack, m.created_by, m.wp_rs, bw.wp_code, bw.wp_name, m.updated_by, m.updated_date, vi_updated_name.updated_name from mes_mo_lb m\n" +
                                " left join bs_mo_tpwp bmt on bmt.org_code = m.org_code and bmt.mo_tpwp_id = m.mo_tpwp_id \n" +
                                " left join bs_wp bw on bw.org_code = m.org_code and bmt.wp_code = bw.wp_code \n" +
                                " left join mes_mo_tflb tf on tf.org_code = m.org_code and tf.mo_code = m.mo_code and tf.lb_code = m.lb_code \n" +
                                " left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n" +
                                "  left join mes_mo_lb_mas mas on m.lb_code  = mas.lb_code and m.org_code = mas.org_code \n" +
                                " and m.mo_code = mas.mo_code \n" +
                                "where m.org_code =:org_code and m.mo_code =:mo_code and m.is_wp_cmp = 'n' \n" +
                                " and m.mo_tpwp_id in(:par_wp_grp_mo_tpwp_id) and mas.wp_flow_stat  = 1 \n" +
                                " and m.is_sdcl = 'n' and m.is_chg_lb = 'n' and m.wp_rs = 1 and tf.global_id is null and m.lb_qty <> 0" +
                                " and exists (select lb_code from mes_mo_lbwp_uno mmlu where mmlu.org_code =:org_code and mmlu.wp_rs = 1 and mmlu.mo_code =:mo_code and mmlu.mo_tpwp_id in (:par_wp_grp_mo_tpwp_id) and not exists (select lb_code from mes_mo_lbcl_dt mmld where mmld.lbwp_id = mmlu.lbwp_id) and m.lb_code = mmlu.lb_code group by lb_code having count(*) = " + parWpGrpList.size() + ")";
                    } else if (prevWp.getInt("par_wp_grp_type") == 2) {
                        String fixSql = "";
                        int index = 1;
                        for (String moTpwpId : parWpGrpList) {
                            // Only the first pass finds fixSql blank, so the opening bracket is
                            // written once and the closing one is added after the loop.
                            if (StringUtils.isBlank(fixSql)) {
                                fixSql += " and (";
                            }
                            if (index == 1) {
                                fixSql += "m.mo_tpwp_id = '" + moTpwpId + "'";
                            } else {
                                fixSql += " or m.mo_tpwp_id = '" + moTpwpId + "'";
                            }
                            index += 1;
                        }
                        fixSql += " )";
                        sql = "select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbwp_pedate, m.is_cpx_pack, m.created_by, m.wp_rs, bw.wp_code, bw.wp_name, m.updated_by, m.updated_date, vi_updated_name.updated_name from mes_mo_lb m\n" +
                                " left join bs_mo_tpwp bmt on bmt.org_code = m.org_code and bmt.mo_tpwp_id = m.mo_tpwp_id " +
                                "left join bs_wp bw on bw.org_code = m.org_code and bmt.wp_code = bw.wp_code " +
                                "left join mes_mo_tflb tf on tf.org_code = m.org_code and tf.mo_code = m.mo_code and tf.lb_code = m.lb_code  " +
                                "left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n" +
                                "  left join mes_mo_lb_mas mas on m.lb_code  = mas.lb_code and m.org_code = mas.org_code \n" +
                                " and m.mo_code = mas.mo_code \n" +
                                "where m.org_code =:org_code and m.mo_code =:mo_code and m.is_wp_cmp = 'n' and m.is_sdcl = 'n' \n" +
                                " and mas.wp_flow_stat  = 1 \n" +
                                " and m.is_chg_lb = 'n' and m.wp_rs = 1 and m.lb_qty <> 0 and tf.global_id is null " + fixSql +
                                " and exists (select lb_code from mes_mo_lbwp_uno mmlu where mmlu.org_code =:org_code and mmlu.wp_rs = 1 and mmlu.mo_code =:mo_code and mmlu.mo_tpwp_id in (:par_wp_grp_mo_tpwp_id) and not exists (select lb_code from mes_mo_lbcl_dt mmld where mmld.lbwp_id = mmlu.lbwp_id) and m.lb_code = mmlu.lb_code group by lb_code having count(*) = 1)";
                    }
                }
                // This query binds dataRow, not params, so only the keys set on dataRow are
                // available.
                DataTable dataTable = masterDaoHelper.select(sql, dataRow);
                mesMoSdclLbNewList(dataTable, orgCode);
                return dataTable;
            } else {
                // 3.2 前站不属于工序组
                String sql = " select sd.global_id, sd.org_code, sd.mo_code, m.lb_code, m.lb_qty, m.is_cpx_pack, m.lb_grp, m.lbtype_code, m.lbwp_pedate, m.wp_rs, wp1.wp_code, wp1.wp_name, sd.sdcl_stat, sd.sd_cl_user, vi_created_name.created_name sd_cl_name, sd.sd_cl_date, sd.sdcl_code, sd.updated_by, vi_updated_name.updated_name, sd.updated_date  from mes_mo_sdcl sd\n" +
                        "  left join bs_mo_tpwp bmt1 on sd.org_code = bmt1.org_code and sd.qc_mo_tpwp_id = bmt1.mo_tpwp_id\n" +
                        "  left join bs_wp wp1 on bmt1.org_code = wp1.org_code and wp1.wp_code = bmt1.wp_code\n" +
                        "  left join bs_mo_tpwp bmt2 on sd.org_code = bmt2.org_code and sd.sd_mo_tpwp_id = bmt2.mo_tpwp_id\n" +
                        "  left join bs_wp wp2 on bmt2.org_code = wp2.org_code and wp2.wp_code = bmt2.wp_code\n" +
                        "  left join mes_mo_sdcl_lb sdlb on sd.org_code = sdlb.org_code and sd.sdcl_code = sdlb.sdcl_code\n" +
                        "  left join mes_mo_lb m on m.org_code = sd.org_code and m.lb_code = sdlb.${lb_code} and m.mo_code = sd.mo_code\n" +
                        "  left join vi_created_name on sd.sd_cl_user = vi_created_name.user_code\n" +
                        " left join vi_updated_name on sd.updated_by = vi_updated_name.user_code\n" +
                        " where 1 = 1  ";
                String lbName = "lb_code";
                // 按外箱号拆批的MO
                if (2 == bsMoTpwpDataRow.getInt("cl_lev_type")) {
                    lbName = "ext_lb_code";
                    sql = sql.replace("mes_mo_sdcl_lb sdlb", " (select org_code, sdcl_code, ext_lb_code from mes_mo_sdcl_lb group by org_code, sdcl_code, ext_lb_code ) sdlb ");
                }
                // 只查询拆批中的批次
                if ("y".equals(isSd)) {
                    sql = sql + " and  m.lb_code is not null and sd.org_code =:org_code and sd.mo_code =:mo_code and wp1.wp_code =:qc_wp_code and sd.sdcl_stat in (1,2)";
                    sql = sql.replace("${lb_code}", lbName);
                } else if ("n".equals(isSd)) {
                    // 补充前站之后的轮转工序（分批QC站除外）
                    if (prevClctNotRndWps.size() > 0) {
                        // Rotation stations that follow the first previous station are added, but
                        // the QC station itself is never added.
                        List<DataRowImpl> rndWpList = masLbScanCheckService.getNextRndWps(0, moCode, prevClctNotRndWps.get(0).getString("wp_code"), "y", tpstruList);
                        for (DataRowImpl rndWp : rndWpList) {
                            if (!rndWp.getString("mo_tpwp_id").equals(currentBatQcDataRow.getString("mo_tpwp_id"))) {
                                prevClctNotRndWps.add(rndWp);
                            }
                        }
                    }
                    if (prevClctNotRndWps.size() == 0) {
                        return null;
                    }
                    // 末道工序
                    List<DataRowImpl> lastWpList = bsMoTpwpForms.stream().filter(bsMoTpwp -> "y".equals(bsMoTpwp.getString("is_last_wp"))).collect(Collectors.toList());
                    List<String> lastWpIdList = lastWpList.stream().map(lastWp -> lastWp.getString("mo_tpwp_id")).collect(Collectors.toList());
                    List<String> preMoTpwpIds = prevClctNotRndWps.stream().map(bsMoTpwp -> bsMoTpwp.getString("mo_tpwp_id")).collect(Collectors.toList());
                    // These keys are added to the caller's params, which the query and sql2 below
                    // bind.
                    params.setObject("pre_mo_tpwp_id", preMoTpwpIds);
                    params.setString("mo_tpwp_id", currentBatQcDataRow.getString("mo_tpwp_id"));
                    // Only lots created between beforeOfDay(now, 180) and afterOfDay(now, 1) are
                    // read. Both bounds come from the database server clock, not the JVM clock.
                    params.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
                    params.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
                    sql = " select m.global_id, m.org_code, m.mo_code, m.lb_code, m.lb_qty, m.lbtype_code, m.is_cpx_pack, m.lb_grp, m.mo_tpwp_id, m.lbwp_pedate, m.wp_rs, wp.wp_code, wp.wp_name, m.updated_by, m.updated_date, vi_updated_name.updated_name  \n" +
                            "from mes_mo_lb m \n" +
                            "left join bs_mo_tpwp tw on tw.mo_tpwp_id = m.mo_tpwp_id \n" +
                            "left join bs_wp wp on tw.org_code = wp.org_code and tw.wp_code = wp.wp_code \n" +
                            "left join mes_mo_tflb tf on tf.org_code = m.org_code and tf.lb_code = m.lb_code and tf.mo_code = m.mo_code \n" +
                            " left join vi_updated_name on m.updated_by = vi_updated_name.user_code\n" +
                            "  left join mes_mo_lb_mas mas on m.lb_code  = mas.lb_code and m.org_code = mas.org_code \n" +
                            " and m.mo_code = mas.mo_code \n" +
                            "where \n" +
                            " tf.global_id is null and m.wp_rs = 1 and m.lb_qty <> 0\n" +
                            "\tand (m.mo_tpwp_id in (:pre_mo_tpwp_id) or m.next_mo_tpwp_id =:mo_tpwp_id) \n" +
                            " and m.org_code =:org_code\n" +
                            " and m.is_chg_lb = 'n'\n" +
                            " and m.mo_code =:mo_code\n" +
                            " and m.is_sdcl = 'n' and mas.wp_flow_stat  = 1 \n" +
                            " and m.created_date between :before_date and :after_date\n";
                    // Lots already complete at their station are left out when the QC station is
                    // not a last station.
                    if (!lastWpIdList.contains(currentBatQcDataRow.getString("mo_tpwp_id"))) {
                        sql = sql + " and m.is_wp_cmp = 'n'";
                    }
                    // 分批QC站为末道工序且末道工序中没有轮转类型为2的工序时，只取未完工批次
                    List<DataRowImpl> lastRndWpList = lastWpList.stream().filter(lastWp -> lastWp.getInt("is_rnd_wp_type") == 2).collect(Collectors.toList());
                    // This cannot be true in the same call as the check above, so "is_wp_cmp =
                    // 'n'" is added at most once. Completed lots are kept only when the QC station
                    // is a last station and some last station has is_rnd_wp_type 2.
                    if (lastWpIdList.contains(currentBatQcDataRow.getString("mo_tpwp_id")) && lastRndWpList.size() == 0) {
                        sql = sql + " and m.is_wp_cmp = 'n'";
                    }
                    DataTable dataTable = masterDaoHelper.select(sql, params);
                    if (dataTable.isEmpty()) {
                        return dataTable;
                    }
                    mesMoSdclLbNewList(dataTable, orgCode);
                    String sql2 = "select mmr.lb_code ,mmr.mo_tpwp_id, mmr.rnd_grp ," +
                            "sum(case when mmr2.is_rnd_cmp = 'y' or mml.is_sdcl = 'y' then mmr2.lb_qty else 0 end) rnd_cmp_qty  from mes_mo_rndlb mmr\n" +
                            " left join mes_mo_rndlb mmr2 on mmr2.org_code = mmr.org_code and mmr2.mo_code = mmr.mo_code and mmr2.mo_tpwp_id = mmr.mo_tpwp_id and mmr2.rnd_grp = mmr.rnd_grp\n" +
                            "  left join mes_mo_lb mml on  mml.org_code = mmr2.org_code and mml.lb_code = mmr2.lb_code and mml.mo_code = mmr2.mo_code\n" +
                            " where mmr.org_code =:org_code and mmr.mo_code =:mo_code group by mmr.lb_code, mmr.mo_tpwp_id, mmr.rnd_grp";
                    DataTable rndDataTable = masterDaoHelper.select(sql2, params);
                    for (DataRow form : dataTable.getRows()) {
                        // In this branch rows get the QC station's code and name, unlike the first
                        // branch, which uses the current station.
                        form.setString("wp_code", qcWpDataRow.getString("wp_code"));
                        form.setString("wp_name", qcWpDataRow.getString("wp_name"));
                        if (rndDataTable.isEmpty()) {
                            continue;
                        }
                        // currentBatQcDataRow is assigned more than once, so the lambda needs this
                        // single-assignment copy to compile.
                        DataRow finalCurrentBatQcDataRow = currentBatQcDataRow;
                        // Here the match uses the QC station's mo_tpwp_id, not the lot's own. sql2
                        // in this branch also joins mmr2 on mo_tpwp_id, so the sum covers only the
                        // same station's rotation group. The results go to the mes_rndgrp_* keys,
                        // not the rnd_* keys used in the other branch.
                        DataRow rndForm = rndDataTable.stream().filter(
                                o -> o.getString("lb_code").equals(form.getString("lb_code")) &&
                                        o.getString("mo_tpwp_id").equals(finalCurrentBatQcDataRow.getString("mo_tpwp_id"))
                        ).findFirst().orElse(null);
                        if (rndForm == null) {
                            continue;
                        }
                        form.setNumeric("mes_rndgrp_cmp_qty", rndForm.getNumeric("rnd_cmp_qty"));
                        form.setString("mes_rndgrp_code", rndForm.getString("rnd_grp"));
                    }
                    return dataTable;
                }
                // Reached when isSd is "y", or when it is neither "y" nor "n".
                DataTable dataTable = masterDaoHelper.select(sql, params);
                mesMoSdclLbNewList(dataTable, orgCode);
                return dataTable;
            }
        }
    }

}
