package com.renvevex.ims.common.service.mes.wpmanage;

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
import org.springframework.beans.factory.annotation.Autowired;

public class MesLbScanCommonService extends BaseService {
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    @Autowired
    private MesMoLbService mesMoLbService;

    /**
     * 取前工序的工序ID，有工序组时取同组的所有工序
     */
    private List<String> queryPreWps(DataRow params, List<DataRowImpl> list) {
        List<String> grps = new ArrayList<>();
        // The list must hold at least one row, since the first entry decides between a single step
        // and a whole step group.
        DataRow dataRow = list.get(0);
        // Without a step group, only this step's own id is returned and no query is run.
        if (dataRow.notExistsOrIsEmpty("par_wp_grp")) {
            grps.add(dataRow.getString("mo_tpwp_id"));
            return grps;
        }
        // The bs_mo_tpwp columns sit in the WHERE clause, so progress rows without a matching
        // template row drop out even though the join is a left join.
        String sqlGrp = "select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.wp_ld_stat, a.wp_mtld_stat, a.wp_pstld_stat, a.wp_stat, a.is_cancel, a.std_cy, a.wp_tbdate, a.wp_tedate, a.wp_tqty, a.wp_psqty, a.wp_fpsqty, a.wp_ngqty, a.wp_ngqty_seq, a.wp_scqty, a.wp_rwqty, a.wp_mjqty, a.wp_flqty, a.wp_clqty, a.tb_date, a.tb_user, a.tf_date, a.tf_user, a.tf_code, a.pspl_fst_rs, b.wp_code, b.par_wp_grp\n" + " from bs_mo_prog_wp a\n" + "left join bs_mo_tpwp b on a.org_code = b.org_code\n" + "and a.mo_code = b.mo_code and a.mo_tpwp_id = b.mo_tpwp_id  \n" + "left join bs_wp c on a.org_code = c.org_code and c.wp_code = b.wp_code \n" + "where a.org_code =:org_code and a.mo_code =:mo_code and b.par_wp_grp =:par_wp_grp";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("par_wp_grp", dataRow.getObject("par_wp_grp"));
        DataTable progGrp = masterDaoHelper.select(sqlGrp, temp);
        // A group that yields no progress rows for this organisation and order is reported as an
        // error, so the caller never gets an empty list.
        if (progGrp.isEmpty()) {
            String msg = messageHelper.getAsFormat("mes.msg.0042", new Object[]{params.getString("aorg_code"), params.getString("amo_code")});
            throw new BusinessException(msg);
        }
        progGrp.forEach(b -> grps.add(b.getString("mo_tpwp_id")));
        return grps;
    }

    /**
     * 「打印备料批次条码」
     * @param params 传入参数，包括：
     *   {@code select_data 选中的行 }{@link DataTable}
     */
    private void printMesMoLbAccLb(DataRow params) {
        // region 打印

        DataTable selectData = (DataTable) params.getObject("select_data", DataTable.class);
        DataRow printParams = DataRowImpl.create();
        printParams.setString("org_code", params.getString("org_code"));
        // The first selected label code is always sent, even when the full list is sent as well;
        // an empty selection fails here.
        printParams.setString("acclb_code", selectData.get(0).getString("acclb_code"));
        DataRow mesReslt = null;
        // The code list is only added for a multi-row selection, so a single row prints through
        // acclb_code alone.
        if (selectData.size() > 1) {
            List<String> lbs = new ArrayList<>();
            selectData.forEach((b) -> {
                lbs.add(b.getString("acclb_code"));
            });
            printParams.setObject("acclb_codes", lbs);
        }
        mesReslt = mesMoLbService.mesGetMoLbPrintTempAcc(printParams);
        DataTable dsMoLbPrint = (DataTable) mesReslt.getObject("ds_mo_lb_print", DataTable.class);
        DataTable printDataTable = new DataTable();
        printDataTable.mergeDataTable(dsMoLbPrint);
        printDataTable.assignedColumnAttribute(dsMoLbPrint);
        printDataTable.setTableName("mes_mo_lb_acclb");
        params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));
        // The template check reads label_temp_code from params, so it must be set on the line
        // above first.
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        result.setObject("print_datas", printDataTable);
        params.setObject("result", result);

        // endregion
    }

    /**
     * 「打印条码」
     * @param params 传入参数，包括：
     *   {@code select_data 选中的行 }{@link DataTable}
     */
    private void printMesMoLb(DataRow params) {
        // region 打印

        DataTable selectData = (DataTable) params.getObject("select_data", DataTable.class);
        DataRow printParams = DataRowImpl.create();
        printParams.setString("org_code", params.getString("org_code"));
        // As with the batch labels, the first lb_code is always sent and lb_codes is only added
        // when more than one row is selected.
        printParams.setString("lb_code", selectData.get(0).getString("lb_code"));
        DataRow mesReslt = null;
        if (selectData.size() > 1) {
            List<String> lbs = new ArrayList<>();
            selectData.forEach((b) -> {
                lbs.add(b.getString("lb_code"));
            });
            printParams.setObject("lb_codes", lbs);
        }
        mesReslt = mesMoLbService.mesGetMoLbPrintTemp(printParams);
        DataTable dsMoLbPrint = (DataTable) mesReslt.getObject("ds_mo_lb_print", DataTable.class);
        DataTable printDataTable = new DataTable();
        printDataTable.mergeDataTable(dsMoLbPrint);
        printDataTable.assignedColumnAttribute(dsMoLbPrint);
        printDataTable.setTableName("mes_mo_lb");
        params.setObject("label_temp_code", mesReslt.getObject("a_print_temp_code"));
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        result.setObject("print_datas", printDataTable);
        params.setObject("result", result);

        // endregion
    }

    /**
     * 设置批次带入工序的工单数据
     * @param params 传入参数，包括：
     *   {@code aorg_code 分组织编码 }
     *   {@code amo_code 工单编码 }
     */
    private void setTpWpData(DataRow params) {
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo");
        in.setString("org_code", params.getString("aorg_code"));
        in.setString("mo_code", params.getString("amo_code"));
        // The order header is stored on both params and the row, because getMoTfs later reads it
        // from row.mo_hd.
        in.setLong("check_type", 1l);
        DataRow moHd = checkHelper.checkData(in);
        params.setObject("mo_hd", moHd);
        ((DataRow) params.getObject("row", DataRow.class)).setObject("mo_hd", moHd);
    }

    /**
     * 取工单转序数据
     * @param params 传入参数，结果放入{@code motfs}
     */
    private void getMoTfs(DataRow params) {
        // This is set before any lookup, so every early return leaves "n"; it only becomes "y"
        // once a target order is found.
        params.setObject("is_del_pl_pt", "n");
        // 获取当前在进行中的转序数据
        String sql = "select a.tf_code, a.org_code, a.mo_code, a.prod_code, a.pl_code, a.mtrl_tf_type, a.tf_mo_stat, a.is_rx_bind_k, a.is_rx_bind_c, a.mo_code_t, a.prod_code_t, a.pl_code_t, a.tf_stat, a.btf_user, a.btf_date, a.tf_user, a.tf_date, a.mtool_tf_type, a.post_tf_type, b.pt_code, c.prod_name, c.prod_desc \n" + "  from bs_mo_tf a \n" + "left join bs_mo b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" + "left join vi_bs_prod c on b.prod_code = c.prod_code and b.org_code = c.org_code\n" + "where a.org_code = :org_code and a.mo_code =:mo_code and a.tf_stat = 1";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        // Only transfers with tf_stat 1 count as in progress; the first such row is used.
        DataTable dts = masterDaoHelper.select(sql, temp);
        // 当前无在进行中的转序时，从参数中取转序配置即可
        if (dts.isEmpty()) {
            DataRow row3 = (DataRow) params.getObject("row", DataRow.class);
            DataRow moHd = (DataRow) row3.getObject("mo_hd", DataRow.class);
            String orgCode = moHd.getString("org_code");
            String phaseCode = moHd.getString("phase_code");
            DataRow tempTf = new DataRowImpl();
            // Each phase parameter defaults to 2 when it is not configured.
            int mesp0105 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0105", 2);
            int mesp0106 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0106", 2);
            int mesp0107 = bsPhasePrmService.getIntDef(orgCode, phaseCode, "mesp0107", 2);
            tempTf.setObject("tf_mo_stat", 1);
            tempTf.setObject("mtrl_tf_type", mesp0105);
            tempTf.setObject("mtool_tf_type", mesp0106);
            tempTf.setObject("post_tf_type", mesp0107);
            // motfs is stored before the lookups below, and tempTf is later extended in place, so
            // target columns added further down still reach motfs.
            params.setObject("motfs", tempTf);
            // The next scheduled order is only looked up when mesp0105 is 2 or 3; other values
            // keep only the configured transfer types.
            if ((3 == mesp0105) || (2 == mesp0105)) {
                // 排产计划
                if (params.notExistsOrIsEmpty("sched_wps")) {
                    return;
                }
                DataTable schedWps = (DataTable) params.getObject("sched_wps", DataTable.class);
                DataRow dataRow = schedWps.get(0);
                // temp still holds the bindings of the first query and must be emptied before it
                // is reused.
                temp.clear();
                // 有批次取同批次，无批次取下一个排产计划
                if (moHd.existsAndNotEmpty("mo_grp")) {
                    sql = "select a.org_code,a.mo_code \n" + "from bs_mo_sched_wp a \n" + "where a.org_code=:org_code \n" + "and a.wp_pbdate>=:wp_pbdate\n" + "and a.mo_code<>:mo_code";
                    // With is_wu missing or "n", the search is limited to the caller's work unit.
                    if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
                        sql += " and a.wu_code=:wu_code ";
                        temp.setObject("wu_code", params.getObject("awu_code"));
                    }
                    // Candidates must share the order's mo_grp, have mo_stat 1 or 5 and
                    // include_pos 1; sorting by wp_pbdate makes the first row the earliest one.
                    sql += " and exists (select 1 from bs_mo x \n" + "where a.org_code=x.org_code \n" + "and a.mo_code=x.mo_code and x.mo_grp=:mo_grp " + "and x.mo_stat in(1,5) and x.include_pos =1) order by wp_pbdate";
                    temp.setObject("org_code", moHd.getObject("org_code"));
                    temp.setObject("mo_code", moHd.getObject("mo_code"));
                    temp.setObject("wp_pbdate", dataRow.getObject("wp_pbdate"));
                    temp.setObject("mo_grp", moHd.getObject("mo_grp"));
                    DataTable dts1 = masterDaoHelper.select(sql, temp);
                    if (dts1.isEmpty()) {
                        return;
                    }
                    temp.clear();
                    // The found row supplies the org_code and mo_code bindings for the target
                    // lookup below.
                    temp.addAll(dts1.get(0));
                } else {
                    sql = "select a.org_code,a.mo_code \n" + "from bs_mo_sched_wp a\n" + "where a.org_code=:org_code ";
                    if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
                        sql += " and a.wu_code=:wu_code ";
                        temp.setObject("wu_code", params.getObject("awu_code"));
                    }
                    sql += "and a.wp_pbdate>=:wp_pbdate and a.mo_code<>:mo_code \n" + "and exists (select 1 from bs_mo x \n" + "where a.org_code=x.org_code and a.mo_code=x.mo_code \n" + "and x.mo_grp is null and x.mo_stat in(1,5) and x.include_pos =1) " + "order by wp_pbdate ";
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
                // This selects the target order's product, pt and pl columns under *_t names, so
                // they can be merged into tempTf.
                sql = "select a.mo_code mo_code_t,a.prod_code prod_code_t,c.prod_name prod_name_t,\n" + "c.prod_desc prod_desc_t,a.pt_code pt_code_t,d.pl_code pl_code_t  \n" + "from bs_mo a\n" + "left join vi_bs_prod c on a.prod_code = c.prod_code and a.org_code = c.org_code\n" + "left join bs_mo_sched d on d.org_code = a.org_code and d.mo_code = a.mo_code \n" + "where a.org_code =:org_code and a.mo_code =:mo_code ";
                DataRow result = masterDaoHelper.selectOne(sql, temp);
                tempTf.addAll(result);
                // Only a found target order sets is_del_pl_pt to "y".
                if (result.existsAndNotEmpty("mo_code_t")) {
                    params.setObject("is_del_pl_pt", "y");
                }
            }
        } else {
            DataRow dataRow = dts.get(0);
            // An in-progress transfer without a target order is passed on unchanged.
            if (dataRow.notExistsOrIsEmpty("mo_code_t")) {
                params.setObject("motfs", dataRow);
                return;
            }
            // The WHERE clause filters on b.mo_code, so a target order without a bs_mo_sched row
            // is not found and is reported as undefined.
            String sql2 = "select a.mo_code mo_code_t,a.prod_code prod_code_t,b.pl_code pl_code_t,\n" + "c.prod_name prod_name_t,c.prod_desc prod_desc_t,a.pt_code pt_code_t\n" + "from bs_mo a\n" + "left join bs_mo_sched b on a.org_code = b.org_code and a.mo_code = b.mo_code \n" + "left join vi_bs_prod c on a.org_code = c.org_code and a.prod_code = c.prod_code\n" + "where a.org_code =:org_code and b.mo_code = :mo_code ";
            temp.clear();
            temp.setObject("org_code", dataRow.getObject("org_code"));
            temp.setObject("mo_code", dataRow.getObject("mo_code_t"));
            DataTable mots = masterDaoHelper.select(sql2, temp);
            if (mots.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("common.multi.column.undefined", new Object[]{checkHelper.getColumnNameAndValue(temp, new String[]{"org_code", "mo_code"})}));
            }
            DataRow mot = mots.get(0);
            BsUtils.copyNotBlankValue(mot, dataRow, new String[]{"pt_code_t", "prod_name_t", "prod_desc_t"});
            params.setObject("motfs", dataRow);
        }
    }

    /**
     * 取工单工序过站进度维护数据
     * @param params 传入参数，结果放入{@code progs}
     */
    private void getMoProgWpDatas(DataRow params) {
        // tf_code is null only for progress rows not yet tied to a transfer.
        String sql = "select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.wp_ld_stat, a.wp_mtld_stat, a.wp_pstld_stat, a.wp_stat, a.is_cancel, a.std_cy, a.wp_tbdate, a.wp_tedate, a.wp_tqty, a.wp_psqty, a.wp_fpsqty, a.wp_ngqty, a.wp_ngqty_seq, a.wp_scqty, a.wp_rwqty, a.wp_mjqty, a.wp_flqty, a.wp_clqty, a.tb_date, a.tb_user, a.tf_date, a.tf_user, a.tf_code, a.pspl_fst_rs\n" + " from bs_mo_prog_wp a \n" + " left join bs_mo_tpwp b on a.org_code = b.org_code \n" + "and a.mo_code = b.mo_code and a.mo_tpwp_id =b.mo_tpwp_id \n" + "where a.org_code = :org_code and a.mo_code =:mo_code \n" + "and b.wp_code =:wp_code and a.tf_code is null";
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        temp.setObject("wp_code", params.getObject("awp_code"));
        // With is_wu missing or "n", progress rows are limited to the given work unit; with "y"
        // all units are read.
        if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
            sql += " and a.wu_code =:wu_code ";
            temp.setObject("wu_code", params.getObject("awu_code"));
        }
        DataTable dts = masterDaoHelper.select(sql, temp);
        if (dts.isEmpty()) {
            String msg = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.get("model_name_key.bs_mo_prog_wp")});
            throw new BusinessException(msg);
        }
        params.setObject("progs", dts);
        // In all-units mode several rows, one per work unit, are merged into one row.
        if (params.existsAndNotEmpty("is_wu") && "y".equals(params.getString("is_wu"))) {
            if (dts.size() == 1) {
                return;
            }
            // Apart from the four summed quantities, the merged row keeps the first row's values.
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
            // For example, two units with wp_tqty 100 and 50 give a merged wp_tqty of 150.
            t.setObject("wp_tqty", wpTqty);
            t.setObject("wp_psqty", wpPsqty);
            t.setObject("wp_ngqty", wpNgqty);
            t.setObject("wp_scqty", wpScqty);
        }
    }

    /**
     * 取工单排产计划
     */
    private void getMoSchedWpDatas(DataRow params) {
        String sql = "select a.org_code, a.mo_code, a.seq, a.mo_tpwp_id, a.wu_code, a.p_qty, a.wp_pbdate, a.wp_pedate, a.std_cy, a.person_num, a.is_cancel\n" + " from bs_mo_sched_wp a\n" + "left join bs_mo_tpwp b on a.org_code = b.org_code and a.mo_code = b.mo_code and  \n" + "a.mo_tpwp_id = b.mo_tpwp_id \n" + "where a.org_code =:org_code and a.mo_code =:mo_code \n" + "and b.wp_code =:wp_code ";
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
            String msg = messageHelper.getAsFormat("common.detail.not.empty", new Object[]{messageHelper.get("model_name_key.bs_mo_sched_wp")});
            throw new BusinessException(msg);
        }

        // In all-units mode the planned quantities are totalled on the first row only, e.g. p_qty
        // 30 and 20 give sum_p_qty 50.
        if (params.existsAndNotEmpty("is_wu") && "y".equals(params.getString("is_wu"))) {
            BigDecimal tempWpTqty = BigDecimal.ZERO;
            for (DataRowImpl b : dts.getRows()) {
                tempWpTqty = NumberUtils.add(tempWpTqty, b.getNumeric("p_qty"));
            }
            dts.get(0).setObject("sum_p_qty", tempWpTqty);
        }

        params.setObject("sched_wps", dts);
    }

    /**
     * 校验参数中是否传入分组织、工单、工序及工作单元编码
     */
    private void checkTpwpDataParams(DataRow params) {
        // The plain keys are only checked when the a-prefixed key is absent.
        if (params.notExistsOrIsEmpty("aorg_code")) {
            checkHelper.checkDataRow(params, new String[]{"org_code"}, 5l);
        }
        if (params.notExistsOrIsEmpty("amo_code")) {
            checkHelper.checkDataRow(params, new String[]{"mo_code"}, 5l);
        }
        if (params.notExistsOrIsEmpty("awp_code")) {
            checkHelper.checkDataRow(params, new String[]{"wp_code"}, 5l);
        }
        // A work unit is only required when not reading across all units.
        if (params.notExistsOrIsEmpty("is_wu") || "n".equals(params.getString("is_wu"))) {
            if (params.notExistsOrIsEmpty("awu_code")) {
                checkHelper.checkDataRow(params, new String[]{"wu_code"}, 5l);
            }
        }
        // An empty row is added so that later reads and writes on row do not fail.
        if (params.notExistsOrIsEmpty("row")) {
            params.setObject("row", new DataRowImpl());
        }
    }

    /**
     * 「校验工单转序：当前工序存在未过站的条码时，提示用户确认」
     * 最多列出3个条码
     */
    private void mesCheckBtUpMoTfRpho(DataRow params) {
        // 用户已确认过
        if (params.existsAndNotEmpty("tips_msg_9") && "y".equals(params.getString("tips_msg_9"))) {
            // The user has already confirmed, so the pending prompt is removed and the check is
            // skipped.
            params.remove("tips_msg");
            return;
        }
        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        DataRow phaseHd = (DataRow) row.getObject("phase_hd", DataRow.class);
        DataRow temp = new DataRowImpl();
        temp.setObject("org_code", params.getObject("aorg_code"));
        temp.setObject("mo_code", params.getObject("amo_code"));
        DataTable dts = null;
        // Phase type 5 checks merged labels at this step; other phases check labels with wp_rs 0
        // and a positive quantity.
        if (5 == phaseHd.getInt("phase_type")) {
            String sql = "select lb_code from mas_rp_hd where lb_merge_stat =1 and org_code = :org_code \n" + "and mo_code =:mo_code and merge_tpwp_id =:merge_tpwp_id  ";
            temp.setObject("merge_tpwp_id", params.getObject("mo_tpwp_id"));
            dts = masterDaoHelper.select(sql, temp);
        } else {
            String sql = "select lb_code from mes_mo_lb  where org_code =:org_code \n" + "and mo_code =:mo_code and mo_tpwp_id = :mo_tpwp_id and wp_rs = 0  and lb_qty > 0";
            temp.setObject("mo_tpwp_id", params.getObject("mo_tpwp_id"));
            dts = masterDaoHelper.select(sql, temp);
        }
        if (dts.isEmpty()) {
            return;
        }
        StringBuilder s = new StringBuilder();
        // At most three label codes are listed.
        for (int i = 0; i < dts.size() && i != 3; i++) {
            s.append(dts.get(i).getString("lb_code") + messageHelper.get("common.stopsign"));
        }
        // This drops the final character, which assumes the separator text is exactly one
        // character long.
        String s1 = s.substring(0, s.length() - 1);
        // For example, five open labels list the first three, followed by the bs.msg.3107 text.
        if (dts.size() > 3) {
            s1 = s1 + messageHelper.get("bs.msg.3107");
        }
        String msg = messageHelper.getAsFormat("mes.msg.0985", new Object[]{s1});
        // The flag is set before throwing, so when the client confirms and sends it back, the
        // check returns early.
        params.setString("tips_msg_9", "y");
        throw new ClientConfirmException("tips_msg", msg);
    }

    /**
     * 「校验工单转序的前工序」
     * @param params 传入参数，包括：
     *   {@code row 为了方便数据传递}{@link DataRow}
     *             <p> {@code pre_wp_list 前工序列表}{@link List<DataRowImpl>}
     */
    private void mesCheckBtUpMoTfAllPreWp(DataRow params) {
        // region 1.无转序状态或转序状态为2时，不触发

        if (params.notExistsOrIsEmpty("tf_mo_stat")) {
            return;
        }
        // Transfer status 2 never triggers this check.
        if (2 == params.getInt("tf_mo_stat")) {
            return;
        }

        // endregion

        // region 2.无前工序列表或前工序为不良处理工序时，不触发

        DataRow row = (DataRow) params.getObject("row", DataRow.class);
        if (row.notExistsOrIsEmpty("pre_wp_list")) {
            return;
        }
        List<DataRowImpl> list = (List<DataRowImpl>) row.getObject("pre_wp_list", List.class);
        // An empty list is not caught here and goes on to the per-step check.
        if (!list.isEmpty() && "y".equals(list.get(0).getString("is_ngdeal_wp"))) {
            return;
        }
        // The list instance is stored on row, so anything added to it later is visible through
        // row.pre_wps.
        List<String> preWps = new ArrayList<>();
        row.setString("stop_pre_wp", "y");
        row.setObject("pre_wps", preWps);

        // endregion

        // region 3.逐个校验前工序

        mesCheckBtUpMoTfAllPreWpFor(params, list);

        // endregion
    }
}
