package com.renvevex.ims.common.service.mas.wpmanage;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.mes.meslbmanage.MesMoLbService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class MasLbScanCommonService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    @Autowired
    private MesMoLbService mesMoLbService;

    /**
     * 根据工单，取得工序，工单的生产单元
     *
     * @param moInfo
     * @param wpInfo
     * @param wuCode
     * @return
     */
    private DataRow getWuByWp(DataRow moInfo, DataRow wpInfo, String wuCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setString("org_code", moInfo.getString("org_code"));
        dataRow.setString("mo_code", moInfo.getString("mo_code"));
        dataRow.setString("pl_code", moInfo.getString("pl_code"));
        dataRow.setString("wp_code", wpInfo.getString("wp_code"));
        dataRow.setString("mo_tpwp_id", wpInfo.getString("mo_tpwp_id"));

        // Only cal_res_type 2 resolves a unit. Every other type returns null.
        if (moInfo.getInt("cal_res_type") == 2) {
            String sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code from bs_wu b\n" +
                    " where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_sched_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id) and b.is_valid = 'y'";

            // NG handling procedures take their units from progress rows instead of schedule rows.
            if ("y".equals(wpInfo.getString("is_ngdeal_wp"))) {
                sql = "select b.org_code, b.wu_code, b.wu_name, b.phase_code, b.pt_code, b.pl_code from bs_wu b\n" +
                        " where b.org_code =:org_code and b.wu_code in (select wu_code from bs_mo_prog_wp where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id) and b.is_valid = 'y'";
            }

            DataTable dataTable = masterDaoHelper.select(sql, dataRow);
            if (dataTable.isNotEmpty()) {
                // A single match is returned even when wuCode names another unit. With several
                // matches, a non-blank wuCode is required or null is returned.
                if (dataTable.size() == 1) {
                    return dataTable.getRows().get(0);
                }
                if (StringUtils.isNotBlank(wuCode)) {
                    List<DataRow> list = dataTable.stream().filter(bsWu -> bsWu.getString("wu_code").equals(wuCode)).collect(Collectors.toList());
                    if (list.size() > 0) {
                        return list.get(0);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 判断当前领料工序的前工序是否有未入值未拆分物料
     *
     * @param params
     */
    private void mesCheckBtUpMoTfStoreLb(DataRow params) {
        // A "y" in tips_msg_10 means the warning below was already raised once. The check is
        // skipped and the stale tips_msg is removed.
        if (params.existsAndNotEmpty("tips_msg_10") && "y".equals(params.getString("tips_msg_10"))) {
            params.remove("tips_msg");
            return;
        }
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("pre_wp_list")) {
            return;
        }
        // 取得所有的前工序组
        List<DataRowImpl> list = (List<DataRowImpl>) row.getObject("pre_wp_list", List.class);
        if (list.isEmpty()) {
            return;
        }

        // Only the first pre-work-procedure decides. If it is an NG handling procedure, the check
        // is skipped for the whole list.
        if ("y".equals(list.get(0).getString("is_ngdeal_wp"))) {
            return;
        }

        // 根据预处理工序组分组，取得所有的前工序
        List<String> moTpwpIds = queryPreWps(params, list);
        // Only non-transferred labels with a positive quantity count as open.
        String sql = "select global_id,lb_code from mes_mo_lb \n" +
                "where org_code =:org_code and mo_code =:mo_code and is_tf_lb <> 'y' and mo_tpwp_id in (:mo_tpwp_ids) and lb_qty >0 ";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("mo_tpwp_ids", moTpwpIds);
        DataTable lbs = masterDaoHelper.select(sql, temp);
        if (lbs.isEmpty()) {
            return;
        }

        StringBuilder s = new StringBuilder();
        // At most three label codes are listed. With codes A, B, C, D the text is "A、B、C" and the
        // remaining codes are left out.
        for (int i = 0; i < lbs.size(); i++) {
            if (i == 3) {
                break;
            }
            s.append(lbs.get(i).getString("lb_code") + messageHelper.get("common.stopsign"));
        }
        // This drops the last character, which assumes the common.stopsign separator is one
        // character long. lbs is non-empty here, so s is never empty.
        String s1 = s.substring(0, s.length() - 1);

        // Any result with more than one label gets the bs.msg.3107 suffix, even with only two or
        // three labels. A single label gets only the comma.
        if (lbs.size() > 1) {
            s1 += messageHelper.get("bs.msg.3107") + messageHelper.get("common.comma");
        } else {
            s1 += messageHelper.get("common.comma");
        }

        String msg = messageHelper.getAsFormat("mes.msg.1702", new Object[]{params.getString("awp_code"), s1});
        // The flag is set before throwing so that a call that comes back with tips_msg_10 = "y"
        // takes the early return at the top and skips this check.
        params.setString("tips_msg_10", "y");
        throw new ClientConfirmException("tips_msg", msg);

    }

    /**
     * 查询所有的前工序组；如果没有预处理工序组，直接就取当前工序，如果有预处理工序组，去代表预处理工序的操作步骤
     *
     * @param params
     * @param list
     * @return
     */
    private List<String> queryPreWps(DataRow params, List<DataRowImpl> list) {
        List<String> grps = new ArrayList<>();
        // Only the first row decides. Without par_wp_grp its own mo_tpwp_id is the only result.
        // With a group, every progress row in that group is returned.
        DataRow dataRow = list.get(0);
        if (dataRow.notExistsOrIsEmpty("par_wp_grp")) {
            grps.add(dataRow.getString("mo_tpwp_id"));
            return grps;
        }

        String sqlGrp = "select a.*,b.wp_code,b.par_wp_grp from bs_mo_prog_wp a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code\n" +
                "and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" +
                "left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code and b.par_wp_grp =:par_wp_grp";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("par_wp_grp", dataRow.getObject("par_wp_grp"));
        DataTable progGrp = masterDaoHelper.select(sqlGrp, temp);
        // A group with no progress rows is a hard error, not an empty list.
        if (progGrp.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0042", new Object[]{params.getString("aorg_code"), params.getString("amo_code")});
            throw new BusinessException(msg);
        }
        progGrp.forEach(b -> grps.add(b.getString("mo_tpwp_id")));
        return grps;
    }

    /**
     * 打印收料入库单标签
     *
     * @param params
     */
    private void printMesMoLbAccLb(DataRow params) {
        DataTable selectData = (DataTable) params.getObject("select_data", DataTable.class);

        DataRow printParams = DataRowImpl.create();
        printParams.setString("org_code", params.getString("org_code"));
        // select_data must hold at least one row. The first code is always sent, and the full list
        // is added only for multiple rows.
        printParams.setString("acclb_code", selectData.get(0).getString("acclb_code"));


        DataRow mesReslt = null;
        if (selectData.size() > 1) {
            List<String> lbs = new ArrayList<>();
            selectData.forEach(b -> lbs.add(b.getString("acclb_code")));
            printParams.setObject("acclb_codes", lbs);
        }

        mesReslt = mesMoLbService.mesGetMoLbPrintTempAcc(printParams);
        DataTable dsMoLbPrint = (DataTable) mesReslt.getObject("ds_mo_lb_print", DataTable.class);
        DataTable printDataTable = new DataTable();
        // The print data goes into a new table named after the label table, keeping the source
        // column attributes.
        printDataTable.mergeDataTable(dsMoLbPrint);
        printDataTable.assignedColumnAttribute(dsMoLbPrint);
        printDataTable.setTableName("mes_mo_lb_acclb");
        params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));

        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        result.setObject("print_datas", printDataTable);
        params.setObject("result", result);
    }

    /**
     * 打印领料工单标签
     *
     * @param params
     */
    private void printMesMoLb(DataRow params) {
        DataTable selectData = (DataTable) params.getObject("select_data", DataTable.class);

        DataRow printParams = DataRowImpl.create();
        printParams.setString("org_code", params.getString("org_code"));
        // select_data must hold at least one row. The first code is always sent, and lb_codes is
        // added only for multiple rows.
        printParams.setString("lb_code", selectData.get(0).getString("lb_code"));


        DataRow mesReslt = null;
        if (selectData.size() > 1) {
            List<String> lbs = new ArrayList<>();
            selectData.forEach(b -> lbs.add(b.getString("lb_code")));
            printParams.setObject("lb_codes", lbs);
        }

        mesReslt = mesMoLbService.mesGetMoLbPrintTemp(printParams);
        DataTable dsMoLbPrint = (DataTable) mesReslt.getObject("ds_mo_lb_print", DataTable.class);
        DataTable printDataTable = new DataTable();
        printDataTable.mergeDataTable(dsMoLbPrint);
        printDataTable.assignedColumnAttribute(dsMoLbPrint);
        printDataTable.setTableName("mes_mo_lb");
        // label_temp_code must be in params before checkLabelTempData, which receives the same
        // params.
        params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));

        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        result.setObject("print_datas", printDataTable);
        params.setObject("result", result);
    }


    /**
     * 设置延伸信息
     * 校验并取得当前工单信息，写入参数及行数据
     *
     * @param params
     */
    private void setTpWpData(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("mo_code", params.getString("amo_code"));
        in.setLong("check_type", 1L);
        // check_type 1 is passed to checkHelper for the bs_mo lookup. The result is stored both in
        // params and in params.row, and params.row must exist.
        DataRow moHd = checkHelper.checkData(in);
        params.setObject("mo_hd", moHd);
        ((DataRow) params.getObject("row", DataRow.class)).setObject("mo_hd", moHd);
    }

    /**
     * 取得工单转入转出信息
     *
     * @param params
     */
    private void getMoTfs(DataRow params) {

        params.setObject("is_del_pl_pt", "n");

        // Only transfers with tf_stat = 1 are read. When there are several, only the first row is
        // used.
        String sql = "select a.tf_code, a.org_code, a.mo_code, a.prod_code, a.pl_code, a.mtrl_tf_type, a.tf_mo_stat, a.is_rx_bind_k, a.is_rx_bind_c, a.mo_code_t, a.prod_code_t, a.pl_code_t, a.tf_stat, a.btf_user, a.btf_date, a.tf_user, a.tf_date, a.mtool_tf_type, a.post_tf_type, b.pt_code, c.prod_name, c.prod_desc\n" +
                " from bs_mo_tf a\n" +
                "left join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                "left join vi_bs_prod c on b.prod_code = c.prod_code and b.org_code = c.org_code\n" +
                "where a.org_code = :org_code and a.mo_code =:mo_code and a.tf_stat = 1";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        DataTable dts = masterDaoHelper.select(sql, temp);

        DataRow row;
        if (dts.isEmpty()) {
            row = (DataRow) params.getObject("row", DataRow.class);
            DataRow moHd = (DataRow) row.getObject("mo_hd", DataRow.class);


            String orgCode = moHd.getString("org_code");
            String phaseCode = moHd.getString("phase_code");
            // 取得各个转交方式
            DataRow tempTf = new DataRowImpl();
            // All three transfer types fall back to 2 when the phase parameter is missing.
            int mesp0105 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0105", 2);
            int mesp0106 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0106", 2);
            int mesp0107 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0107", 2);

            tempTf.setObject("tf_mo_stat", 1);
            tempTf.setObject("mtrl_tf_type", mesp0105);
            tempTf.setObject("mtool_tf_type", mesp0106);
            tempTf.setObject("post_tf_type", mesp0107);

            params.setObject("motfs", tempTf);

            // Only transfer types 2 and 3 look for a following work order. The other values stop
            // at the defaults set above.
            if (3 == mesp0105 || 2 == mesp0105) {

                // This needs sched_wps from getMoSchedWpDatas, so that method must run first.
                // Without it, motfs keeps only the phase defaults and is_del_pl_pt stays "n".
                if (params.notExistsOrIsEmpty("sched_wps")) {
                    return;
                }

                DataTable schedWps = (DataTable) params.getObject("sched_wps", DataTable.class);
                DataRow dataRow = schedWps.get(0);

                // 再根据当前工单的工序的生产单元再去寻找下一工单
                temp.clear();
                // A work order with a group only looks for the next order in the same group. One
                // without a group only looks among orders with no group. Both require mo_stat 1 or
                // 5 and include_pos = 1.
                if (moHd.existsAndNotEmpty("mo_grp")) {
                    // 有相同工单组的问题
                    sql = "select a.org_code,a.mo_code \n" +
                            "from bs_mo_sched_wp a \n" +
                            "where a.org_code=:org_code \n" +
                            "and a.wp_pbdate>=:wp_pbdate\n" +
                            "and a.mo_code<>:mo_code";
                    // Unless is_wu is "y", the search is limited to the current work unit
                    // awu_code. The same rule applies in the else branch and in the two
                    // data-loading methods.
                    if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
                        sql += " and a.wu_code=:wu_code ";
                        temp.setObject("wu_code", params.getObject("awu_code"));
                    }

                    sql += "and exists (select 1 from bs_mo x \n" +
                            "where a.org_code=x.org_code \n" +
                            "and a.mo_code=x.mo_code and x.mo_grp=:mo_grp and x.mo_stat in(1,5) and x.include_pos =1) order by wp_pbdate";
                    temp.setObject("org_code", moHd.getObject("org_code"));
                    temp.setObject("mo_code", moHd.getObject("mo_code"));
                    temp.setObject("wp_pbdate", dataRow.getObject("wp_pbdate"));
                    temp.setObject("mo_grp", moHd.getObject("mo_grp"));
                    DataTable dts1 = masterDaoHelper.select(sql, temp);
                    if (dts1.isEmpty()) {
                        return;
                    }
                    temp.clear();
                    // temp now holds only the org_code and mo_code of the earliest later work
                    // order, which the target query below binds.
                    temp.addAll(dts1.get(0));
                } else {
                    sql = "select a.org_code,a.mo_code \n" +
                            "from bs_mo_sched_wp a\n" +
                            "where a.org_code=:org_code ";
                    if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
                        sql += " and a.wu_code=:wu_code ";
                        temp.setObject("wu_code", params.getObject("awu_code"));
                    }
                    sql += "and a.wp_pbdate>=:wp_pbdate and a.mo_code<>:mo_code \n" +
                            "and exists (select 1 from bs_mo x \n" +
                            "where a.org_code=x.org_code and a.mo_code=x.mo_code \n" +
                            "and x.mo_grp is null and x.mo_stat in(1,5) and x.include_pos =1) order by wp_pbdate ";
                    temp.setObject("org_code", moHd.getObject("org_code"));
                    temp.setObject("mo_code", moHd.getObject("mo_code"));
                    temp.setObject("wp_pbdate", dataRow.getObject("wp_pbdate"));
                    DataTable dts1 = masterDaoHelper.select(sql, temp);
                    if (dts1.isEmpty()) {
                        return;
                    }
                    temp.clear();
                    temp.addAll(dts1.get(0));
                }

                sql = "select a.mo_code mo_code_t,a.prod_code prod_code_t,c.prod_name prod_name_t,\n" +
                        "c.prod_desc prod_desc_t,a.pt_code pt_code_t,d.pl_code pl_code_t  \n" +
                        "from bs_mo a\n" +
                        "left join vi_bs_prod c on a.prod_code = c.prod_code and a.org_code = c.org_code\n" +
                        "left join bs_mo_sched d on d.org_code = a.org_code and d.mo_code = a.mo_code \n" +
                        "where a.org_code =:org_code and a.mo_code =:mo_code ";
                DataRow result = masterDaoHelper.selectOne(sql, temp);
                tempTf.addAll(result);

                // is_del_pl_pt turns "y" only when a target work order was found. It starts as "n"
                // on every call.
                if (result.existsAndNotEmpty("mo_code_t")) {
                    params.setObject("is_del_pl_pt", "y");
                }


            }
        } else {
            DataRow dataRow = dts.get(0);
            // A transfer without a target work order is returned as it is.
            if (dataRow.notExistsOrIsEmpty("mo_code_t")) {
                params.setObject("motfs", dataRow);
                return;
            }

            // The inner condition on b.mo_code means the target order must have a bs_mo_sched row.
            // Otherwise the result is empty and the error below is thrown.
            sql = "select a.mo_code mo_code_t,a.prod_code prod_code_t,b.pl_code pl_code_t,\n" +
                    "c.prod_name prod_name_t,c.prod_desc prod_desc_t,a.pt_code pt_code_t\n" +
                    "from bs_mo a\n" +
                    "left join bs_mo_sched b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" +
                    "left join vi_bs_prod c on a.org_code = c.org_code and a.prod_code = c.prod_code\n" +
                    "where a.org_code =:org_code and b.mo_code = :mo_code ";

            temp.clear();
            temp.setObject("org_code", dataRow.getObject("org_code"));
            temp.setObject("mo_code", dataRow.getObject("mo_code_t"));
            DataTable mots = masterDaoHelper.select(sql, temp);

            if (mots.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined", new Object[]{checkHelper.getColumnNameAndValue(temp, new String[]{"org_code", "mo_code"})}));
            }

            DataRow mot = mots.get(0);
            // The bs_mo_tf query selects no prod_name_t or prod_desc_t. These, and pt_code_t, come
            // from the target order query.
            BsUtils.copyNotBlankValue(mot, dataRow, new String[]{"pt_code_t", "prod_name_t", "prod_desc_t"});
            params.setObject("motfs", dataRow);
        }

    }

    /**
     * 取得工单工序进展信息
     *
     * @param params
     */
    private void getMoProgWpDatas(DataRow params) {

        String sql = "select a.global_id,a.org_code,a.mo_code,a.seq,a.mo_tpwp_id,a.wu_code,a.wp_ld_stat,a.wp_mtld_stat,a.wp_pstld_stat,a.wp_stat,a.is_cancel,a.std_cy,a.wp_tbdate,a.wp_tedate,a.wp_tqty,a.wp_psqty,a.wp_fpsqty,a.wp_ngqty,a.wp_ngqty_seq,a.wp_scqty,a.wp_rwqty,a.wp_mjqty,a.wp_flqty,a.wp_clqty,a.tb_date,a.tb_user,a.tf_date,a.tf_user,a.tf_code,a.pspl_fst_rs,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date from bs_mo_prog_wp a \n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code \n" +
                "and a.mo_code = b.mo_code and a.mo_tpwp_id =b.mo_tpwp_id \n" +
                "where a.org_code = :org_code and a.mo_code =:mo_code \n" +
                "and b.wp_code =:wp_code and a.tf_code is null";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("wp_code", params.getObject("awp_code"));

        if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
            sql += " and a.wu_code =:wu_code ";
            temp.setObject("wu_code", params.getObject("awu_code"));
        }

        DataTable dts = masterDaoHelper.select(sql, temp);
        // No matching progress row is an error, so later steps can rely on progs being non-empty.
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.detail.not.empty",
                    new Object[]{messageHelper.get("model_name_key.bs_mo_prog_wp")}));
        }

        params.setObject("progs", dts);

        if (params.existsAndNotEmpty("is_wu") && "y".equals(params.getString("is_wu"))) {
            if (dts.size() == 1) {
                return;
            }

            // With is_wu "y" and more than one row, progs is replaced by one row copied from the
            // first row. Only the four quantities are summed. For example, wp_tqty 10 and 5 give
            // 15. The other quantity columns keep the first row's values.
            DataTable temps = new DataTable();
            params.setObject("progs", temps);
            DataRowImpl t = new DataRowImpl();
            temps.add(t);
            t.addAll(dts.get(0));

            BigDecimal wpTqty = BigDecimal.ZERO;
            BigDecimal wpPsqty = BigDecimal.ZERO;
            BigDecimal wpNgqty = BigDecimal.ZERO;
            BigDecimal wpScqty = BigDecimal.ZERO;

            for (DataRowImpl b : dts.getRows()) {
                wpTqty = NumberUtils.add(wpTqty, b.getNumeric("wp_tqty"));
                wpPsqty = NumberUtils.add(wpPsqty, b.getNumeric("wp_psqty"));
                wpNgqty = NumberUtils.add(wpNgqty, b.getNumeric("wp_ngqty"));
                wpScqty = NumberUtils.add(wpScqty, b.getNumeric("wp_scqty"));
            }

            t.setObject("wp_tqty", wpTqty);
            t.setObject("wp_psqty", wpPsqty);
            t.setObject("wp_ngqty", wpNgqty);
            t.setObject("wp_scqty", wpScqty);
        }

    }

    /**
     * 取得排产工序信息
     *
     * @param params
     */
    private void getMoSchedWpDatas(DataRow params) {
        String sql = "select a.global_id,a.org_code,a.mo_code,a.seq,a.mo_tpwp_id,a.wu_code,a.p_qty,a.wp_pbdate,a.wp_pedate,a.std_cy,a.person_num,a.is_cancel,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date from bs_mo_sched_wp a\n" +
                "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and  \n" +
                "a.mo_tpwp_id = b.mo_tpwp_id \n" +
                "where a.org_code =:org_code and a.mo_code =:mo_code \n" +
                "and b.wp_code =:wp_code ";

        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("wp_code", params.getObject("awp_code"));

        if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
            sql += " and a.wu_code =:wu_code ";
            temp.setObject("wu_code", params.getObject("awu_code"));
        }

        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("common.detail.not.empty",
                    new Object[]{messageHelper.get("model_name_key.bs_mo_sched_wp")}));
        }

        // sum_p_qty is written only on the first row. For example, p_qty 8 and 4 give 12. The
        // individual rows stay unchanged.
        if (params.existsAndNotEmpty("is_wu") && "y".equals(params.getString("is_wu"))) {
            BigDecimal tempWpTqty = BigDecimal.ZERO;

            for (DataRowImpl b : dts.getRows()) {
                tempWpTqty = NumberUtils.add(tempWpTqty, b.getNumeric("p_qty"));
            }

            dts.get(0).setObject("sum_p_qty", tempWpTqty);
        }

        params.setObject("sched_wps", dts);
    }

}
