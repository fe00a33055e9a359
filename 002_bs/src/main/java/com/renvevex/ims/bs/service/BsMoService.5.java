package com.renvevex.ims.bs.service;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class BsMoService extends BaseService {

    @Autowired
    private BsService bsService;

    /**
     * Validates a route change without writing anything. check_type 9 is run against bs_tp for
     * new_tp_code before the per-table checks on the order.
     */
    public void bsCheckChangeTpForMoFor(DataRow param) {
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_tp");
        in.setObject("org_code", param.getObject("org_code"));
        in.setObject("tp_code", param.getObject("new_tp_code"));
        in.setLong("check_type", 9L);
        checkHelper.checkData(in);

        DataRow value = new DataRowImpl();
        checkMo(param);
        checkMesMoLb(param);
        checkBsMnLb(param);
        checkMesMoEam(param);
        checkMesMoPostLd(param);
        checkBsMoProg(param);
        checkBsMoProgWp(param);
        checkBsAnayInfo();
    }

    /**
     * Reads the order and derives everything the route change needs, without writing.
     * bsSaveChangeTpForMoFor calls it again inside its transaction, so saving uses freshly read
     * values.
     */
    public DataRow bsChangeTpForMoForPrepare(DataRow param) {
        DataRow result = new DataRowImpl();
        // 工单单据信息
        DataRow moParam = new DataRowImpl();
        moParam.setString("model_code", "bs_mo");
        moParam.setLong("check_type", 1L);
        moParam.setString("org_code", param.getString("org_code"));
        moParam.setString("mo_code", param.getString("mo_code"));
        DataRow dsMo = checkHelper.checkData(moParam);

        String bsMnMtrlSql = "select \n" +
                "org_code, \n" +
                "mn_code, \n" +
                "seq, \n" +
                "mn_src_type, \n" +
                "mtrl_code, \n" +
                "dosage, \n" +
                "nn_qty, \n" +
                "tn_qty, \n" +
                "nn_qty_s, \n" +
                "tn_qty_s, \n" +
                "is_main, \n" +
                "main_code, \n" +
                "point_str, \n" +
                "fl_day, \n" +
                "third_rwn, \n" +
                "not_merge, \n" +
                "audit_uncmp_qty, \n" +
                "audit_cmp_qty \n" +
                "from bs_mn_mtrl \n" +
                "where org_code=:org_code and mn_code=:mo_code";
        String bsMnOptsSql = "select \n" +
                "org_code, \n" +
                "mn_code, \n" +
                "seq, \n" +
                "sub_seq, \n" +
                "mtrl_code, \n" +
                "lotno, \n" +
                "sku_code, \n" +
                "sku_grp_code, \n" +
                "sup_code, \n" +
                "sku_mn_qty, \n" +
                "audit_uncmp_qty, \n" +
                "audit_cmp_qty \n" +
                "from bs_mn_opts  \n" +
                "where org_code=:org_code and mn_code=:mo_code";
        String bsMoSchedSql = "select \n" +
                "org_code, \n" +
                "mo_code, \n" +
                "pl_code, \n" +
                "pbdate, \n" +
                "pedate, \n" +
                "std_cy, \n" +
                "person_num \n" +
                "from bs_mo_sched where org_code=:org_code and mo_code=:mo_code";
        DataTable tmpMn = masterDaoHelper.select(bsMnMtrlSql, param);
        DataTable tmpOpts = masterDaoHelper.select(bsMnOptsSql, param);
        DataRow dsSched = masterDaoHelper.selectOne(bsMoSchedSql, param);
        // astd_cy and new_std_cy both start from the current bs_mo_sched value. They differ only
        // when the phase has cal_res_type 2 and the recomputed figure changes, and updateBsMoSched
        // writes only in that case.
        BigDecimal astdCy = dsSched.getNumeric("std_cy");
        BigDecimal newStdCy = dsSched.getNumeric("std_cy");

        DataRow phaseParam = new DataRowImpl();
        phaseParam.setString("model_code", "bs_phase");
        phaseParam.setLong("check_type", 9L);
        phaseParam.setString("org_code", param.getString("org_code"));
        phaseParam.setString("phase_code", dsMo.getString("phase_code"));
        DataRow phaseRow = checkHelper.checkData(phaseParam);
        if (2 == phaseRow.getInt("cal_res_type")) {
            DataRow getMoCyForDiscreteParam = DataRowImpl.create();
            getMoCyForDiscreteParam.setString("org_code", param.getString("org_code"));
            getMoCyForDiscreteParam.setString("prod_code", dsMo.getString("prod_code"));
            getMoCyForDiscreteParam.setString("tp_code", param.getString("new_tp_code"));
            getMoCyForDiscreteParam.setString("phase_code", dsMo.getString("phase_code"));
            // 获取CY数
            DataRow getCyRow = bsService.getMoCyForDiscrete(getMoCyForDiscreteParam);
            newStdCy = getCyRow.getNumeric("std_cy");
        }
        // 按BS_TF_CODE规则生成编码
        DataRow selParams = new DataRowImpl();
        selParams.setObject("org_code", param.getObject("org_code"));
        selParams.setObject("dn_rule_code", "BS_TF_CODE");
        // Each call generates a new code, so a save uses the code from its own prepare call, not
        // one from an earlier preview.
        String atfCode = bsService.createCode(selParams);
        DataRow moMtoolTnParam = DataRowImpl.create();
        moMtoolTnParam.setString("org_code", dsMo.getString("org_code"));
        moMtoolTnParam.setString("mo_code", dsMo.getString("mo_code"));
        moMtoolTnParam.setString("prod_code", dsMo.getString("prod_code"));
        moMtoolTnParam.setString("bom_ver", dsMo.getString("bom_ver"));
        moMtoolTnParam.setString("tp_code", param.getString("new_tp_code"));
        moMtoolTnParam.setString("tn_flg", "y");
        // A missing or null bom_side is sent as 0.
        if (dsMo.notExistsOrIsNull("bom_side")) {
            moMtoolTnParam.setInt("bom_side", 0);
        } else {
            moMtoolTnParam.setInt("bom_side", dsMo.getInt("bom_side"));
        }
        // Defaults to an empty table so the save can loop over it without null checks when
        // ds_mtool is absent or empty.
        DataTable dsMtool = new DataTable();
        DataRow getMoMtoolTnRow = bsService.getMoMtoolTn(moMtoolTnParam);
        if (getMoMtoolTnRow.existsAndNotEmpty("ds_mtool")) {
            dsMtool = getMoMtoolTnRow.getObject("ds_mtool", DataTable.class);
        }
        DataRow moPostTnParam = DataRowImpl.create();
        moPostTnParam.setString("org_code", dsMo.getString("org_code"));
        moPostTnParam.setString("mo_code", dsMo.getString("mo_code"));
        moPostTnParam.setString("prod_code", dsMo.getString("prod_code"));
        moPostTnParam.setString("bom_ver", dsMo.getString("bom_ver"));
        moPostTnParam.setString("tp_code", param.getString("new_tp_code"));
        moPostTnParam.setString("tn_flg", "y");
        if (dsMo.notExistsOrIsNull("bom_side")) {
            moPostTnParam.setInt("bom_side", 0);
        } else {
            moPostTnParam.setInt("bom_side", dsMo.getInt("bom_side"));
        }
        DataTable dsPst = new DataTable();
        DataRow getmoPostTnRow = bsService.getMoPostTn(moPostTnParam);
        if (getmoPostTnRow.existsAndNotEmpty("ds_pst")) {
            dsPst = getmoPostTnRow.getObject("ds_pst", DataTable.class);
        }

        String reFreshMtrlLoc = "n";
        // Locations are refreshed only when include_pos is 1 and phase_type is not 2. Otherwise
        // ds_mtrl_loc is left out of the result, and the save falls back to an empty table.
        boolean judgeIsMtrlLoc = (1 == dsMo.getInt("include_pos")) &&
                2 != phaseRow.getInt("phase_type");
        if (judgeIsMtrlLoc) {
            reFreshMtrlLoc = "y";
        }
        // 刷新组件信息
        DataTable dsMtrlLoc = new DataTable();
        if ("y".equals(reFreshMtrlLoc)) {
            DataRow mtrlLocParam = DataRowImpl.create();
            // Starts from every order field, then replaces tp_code with the new route.
            mtrlLocParam.addAll(dsMo);
            mtrlLocParam.setString("tp_code", param.getString("new_tp_code"));
            mtrlLocParam.setObject("bs_mn_mtrl", tmpMn);
            mtrlLocParam.setObject("bs_mn_opts", tmpOpts);
            dsMtrlLoc = bsService.getMoMtrlLocForMesMethod(mtrlLocParam).getObject("ds_mtrl_loc", DataTable.class);
            result.setObject("ds_mtrl_loc", dsMtrlLoc);
        }
        result.setNumeric("astd_cy", astdCy);
        result.setNumeric("new_std_cy", newStdCy);
        result.setString("refresh_mtrlloc", reFreshMtrlLoc);
        result.setString("atf_code", atfCode);
        result.setObject("ds_mo", dsMo);
        result.setObject("ds_mn_mtrl", tmpMn);
        result.setObject("ds_mn_opts", tmpOpts);
        result.setObject("ds_mtool", dsMtool);
        result.setObject("ds_pst", dsPst);
        result.setObject("ds_sched", dsSched);
        return result;
    }

    @MasterTransactional
    public void bsSaveChangeTpForMoFor(DataRow param) {
        // The whole change runs in one master transaction. If any later step fails, the bs_mo,
        // schedule and prog updates roll back with it.
        DataRow prepareResult = bsChangeTpForMoForPrepare(param);
        BigDecimal astdCy = prepareResult.getNumeric("astd_cy");
        BigDecimal newStdCy = prepareResult.getNumeric("new_std_cy");
        String atfCode = prepareResult.getString("atf_code");
        String reFreshMtrlLoc = prepareResult.getString("refresh_mtrlloc");

        DataRow dsMo = prepareResult.getObject("ds_mo", DataRow.class);
        DataTable dsMnMtrl = prepareResult.getObject("ds_mn_mtrl", DataTable.class);
        DataTable dsMnOpts = prepareResult.getObject("ds_mn_opts", DataTable.class);
        DataTable dsMtool = prepareResult.getObject("ds_mtool", DataTable.class);
        DataTable dsPst = prepareResult.getObject("ds_pst", DataTable.class);
        DataRow dsSched = prepareResult.getObject("ds_sched", DataRow.class);
        DataTable dsMtrlLoc = new DataTable();
        if (prepareResult.exists("ds_mtrl_loc")) {
            dsMtrlLoc = prepareResult.getObject("ds_mtrl_loc", DataTable.class);
        }
        // Rows built by the lookup services get the order's keys stamped on before they are
        // persisted. Location rows take only org_code.
        dsMtool.forEach(row -> {
            row.setString("org_code", param.getString("org_code"));
            row.setString("mo_code", param.getString("mo_code"));
        });
        dsPst.forEach(row -> {
            row.setString("org_code", param.getString("org_code"));
            row.setString("mo_code", param.getString("mo_code"));
        });
        dsMtrlLoc.forEach(row -> {
            row.setString("org_code", param.getString("org_code"));
        });

        // 更新单头表bs_mo
        updateDsMo(param, dsMo);
        // 更新计划组表bs_mo_sched
        updateBsMoSched(param, dsMo, astdCy, newStdCy);
        // 更新工单作业排程表bs_mo_prog
        updateBsMoProg(param, atfCode);
        // 新增工单生产作业排程bs_mo_prog
        addToBsMoProg(param, dsSched, newStdCy, dsMo);

        // 删除部分关联表数据
        deleteSomeTable(param, dsMo);

        // 预生成要用到的参数
        Params paramsReFreshMoTpForMes = new Params();
        paramsReFreshMoTpForMes.setString("org_code", param.getString("org_code"));
        paramsReFreshMoTpForMes.setString("mo_code", param.getString("mo_code"));
        paramsReFreshMoTpForMes.setString("phase_code", dsMo.getString("phase_code"));
        paramsReFreshMoTpForMes.setString("prod_code", dsMo.getString("prod_code"));
        paramsReFreshMoTpForMes.setString("cust_code", dsMo.getString("cust_code"));
        paramsReFreshMoTpForMes.setInt("pspl_fst_type", dsMo.getInt("pspl_fst_type"));
        // bom_ver is passed only when the order has a non-empty value.
        if (dsMo.existsAndNotEmpty("bom_ver")) {
            paramsReFreshMoTpForMes.setString("bom_ver", dsMo.getString("bom_ver"));
        }
        paramsReFreshMoTpForMes.setString("tp_code", param.getString("new_tp_code"));
        DataRow reFreshResult = bsService.reFreshMoTpForMesMethod(paramsReFreshMoTpForMes);
        DataTable dsWu = reFreshResult.getObject("ds_wu", DataTable.class);
        DataTable dsTpWp = reFreshResult.getObject("ds_tp_wp", DataTable.class);
        // 刷新bs_mo_tpwp_mas
        if (5 == dsMo.getInt("phase_type")) {
            // 只取对应唯一一个工作中心的wc_code
            String wcSql = "select x.mo_tpwp_id,x.wc_code from " +
                    "(select n.mo_tpwp_id,n.wc_code,count(n.mo_tpwp_id) over (partition by n.mo_tpwp_id) countnum from \n" +
                    "(select distinct t.mo_tpwp_id ,bw.wc_code " +
                    " from bs_mo_prog_wp bm \n" +
                    "join bs_mo_tpwp t on t.mo_tpwp_id =bm.mo_tpwp_id \n" +
                    "join bs_wu_mas bw on bm.wu_code=bw.wu_code and bm.org_code =bw.org_code \n" +
                    "where bm.org_code =:org_code and bm.mo_code =:mo_code \n" +
                    "and bw.wc_code is not null) n )x \n" +
                    "where x.countnum=1 \n";
            // The query keeps a mo_tpwp_id only when its work units map to exactly one distinct
            // non-null wc_code (countnum = 1). Route steps spread over several centres get no
            // entry.
            DataRow wcParam = DataRowImpl.create();
            wcParam.setString("org_code", dsMo.getString("org_code"));
            wcParam.setString("mo_code", dsMo.getString("mo_code"));
            DataTable dsWc = masterDaoHelper.select(wcSql, wcParam);
            dsTpWp.forEach(row -> {
                // When the query returns nothing, wc_code stays as the refresh returned it. When
                // it returns anything, steps without a single match are set to null.
                if (dsWc.isNotEmpty()) {
                    List<DataRowImpl> someWcList = dsWc.stream()
                            .filter(item -> row.getString("mo_tpwp_id").equals(item.getString("mo_tpwp_id")))
                            .collect(Collectors.toList());
                    if (someWcList.isEmpty()) {
                        row.setNull("wc_code");
                    } else {
                        row.setString("wc_code", someWcList.get(0).getString("wc_code"));
                    }
                }
                if (paramsReFreshMoTpForMes.existsAndNotEmpty("team_code")) {
                    row.setString("team_code", paramsReFreshMoTpForMes.getString("team_code"));
                }
            });
            // The new route steps are inserted before saveForMoTpMas runs for the same order.
            masterDaoHelper.insertTable("bs_mo_tpwp_mas", dsTpWp);
            bsService.saveForMoTpMas(paramsReFreshMoTpForMes);
        }

        if (5 == dsMo.getInt("phase_type")) {
            String mnMtrlSql = "select mtrl_code, is_main, main_code from bs_mn_mtrl where org_code = :org_code and mn_code = :mn_code";
            DataRow mnMtrlParam = DataRowImpl.create();
            mnMtrlParam.setString("org_code", param.getString("org_code"));
            mnMtrlParam.setString("mn_code", param.getString("mo_code"));
            DataTable dsMnMtrlForJudge = masterDaoHelper.select(mnMtrlSql, mnMtrlParam);
            // groupingBy rejects a null key, so every location row must carry a main_code here.
            Map<String, List<DataRowImpl>> mainCodeMap = dsMtrlLoc.stream().collect(Collectors.groupingBy(item -> item.getString("main_code")));
            Set<String> mainCodeKeys = mainCodeMap.keySet();
            for (String mainCode : mainCodeKeys) {
                // If any material line in the group has is_main 'n', every location row of that
                // main_code gets auto_mp 'n'.
                boolean judge = dsMnMtrlForJudge.stream().anyMatch(row -> mainCode.equals(row.getString("main_code")) && "n".equals(row.getString("is_main")));
                if (judge) {
                    dsMtrlLoc.stream().filter(item -> mainCode.equals(item.getString("main_code"))).forEach(row -> row.setString("auto_mp", "n"));
                }
            }
            dsMtrlLoc.forEach(row -> {
                // Only the first route step with the same wp_code decides. wp_work_type 2 marks
                // the location nctl_ld 'y', and wp_code must be non-null.
                List<DataRowImpl> dsTpWpList = dsTpWp.stream().filter(item -> row.getString("wp_code").equals(item.getString("wp_code"))).collect(Collectors.toList());
                if (!dsTpWpList.isEmpty() && 2 == dsTpWpList.get(0).getInt("wp_work_type")) {
                    row.setString("nctl_ld", "y");
                }
            });
        }

        updatePostMtoolMtrlloc(param, dsMo, dsMtool, dsPst, reFreshMtrlLoc, dsMtrlLoc);
        // Read after the new steps are inserted and the post, tool and location data are
        // rewritten, so it reflects the new route.
        String dsMoTpWpSql = "select mo_tpwp_id, is_pspl_fst from bs_mo_tpwp where org_code=:org_code and mo_code=:mo_code";
        DataTable dsMoTpWp = masterDaoHelper.select(dsMoTpWpSql, param);
        // 工单第一工序处理
        dealAboutBsMoFst(param, dsMo, dsMoTpWp);
        updateBsMoGropWp(param);
        // 按工序展开工作单元，无工作单元时记为"-"
        DataTable dsWpWu = new DataTable();
        // groupingBy rejects a null key, so every work unit row needs a wp_code.
        Map<String, List<DataRowImpl>> dsWuMap = dsWu.stream().collect(Collectors.groupingBy(item -> item.getString("wp_code")));
        Set<String> dsWuKey = dsWuMap.keySet();
        // Each route step is expanded into one row per work unit. For example, step A with units
        // W1 and W2 gives two rows, and step B with no units gives one row with wu_code "-" and cn
        // 0.
        for (int i = 0; i < dsTpWp.size(); i++) {
            DataRowImpl dsTpWpRow = (DataRowImpl) dsTpWp.get(i);
            if (dsWuKey.contains(dsTpWpRow.getString("wp_code"))) {
                List<DataRowImpl> dsWuList = dsWuMap.get(dsTpWpRow.getString("wp_code"));
                for (int j = 0; j < dsWuList.size(); j++) {
                    // Cloned so each expanded row can take its own wu_code and cn without changing
                    // the route step row.
                    DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
                    String wuCode = dsWuList.get(j).getString("wu_code");
                    int cn = dsWuList.get(j).getInt("cn");
                    // An empty wu_code is stored as "-". A null one would fail on isEmpty.
                    dsWpWuRow.setString("wu_code", wuCode.isEmpty() ? "-" : wuCode);
                    dsWpWuRow.setInt("cn", cn);
                    dsWpWu.add(dsWpWuRow);
                }
            } else {
                DataRowImpl dsWpWuRow = (DataRowImpl) dsTpWpRow.clone();
                String wuCode = "-";
                int cn = 0;
                dsWpWuRow.setString("wu_code", wuCode);
                dsWpWuRow.setInt("cn", cn);
                dsWpWu.add(dsWpWuRow);
            }
        }


        // The data for the schedule detail step is bundled into one row to pass along.
        DataRow circulationParam = DataRowImpl.create();
        circulationParam.setObject("param", param);
        circulationParam.setObject("ds_mo", dsMo);
        circulationParam.setObject("ds_wp_wu", dsWpWu);
        circulationParam.setObject("ds_mtrlloc", dsMtrlLoc);
        circulationParam.setObject("ds_mtool", dsMtool);
        circulationParam.setObject("ds_pst", dsPst);
        circulationParam.setObject("ds_sched", dsSched);
        // 工单排程单身
        circulationDsWpWu(circulationParam, newStdCy, reFreshMtrlLoc);
    }

    // 更新单头表bs_mo
    private void updateDsMo(DataRow param, DataRow dsMo) {
        // Sets the new tp_code. The old_ entries carry the key and the tp_code, is_over, is_cancel
        // and mo_stat values that prepare read.
        DataRow updateMoParam = DataRowImpl.create();
        updateMoParam.setString("tp_code", param.getString("new_tp_code"));
        updateMoParam.setObject("old_tp_code", dsMo.getObject("tp_code"));
        updateMoParam.setObject("old_org_code", param.getObject("org_code"));
        updateMoParam.setObject("old_mo_code", param.getObject("mo_code"));
        updateMoParam.setObject("old_is_over", dsMo.getObject("is_over"));
        updateMoParam.setObject("old_is_cancel", dsMo.getObject("is_cancel"));
        updateMoParam.setObject("old_mo_stat", dsMo.getObject("mo_stat"));
        masterDaoHelper.updateTable("bs_mo", updateMoParam);
    }

    // 更新计划组表bs_mo_sched
    private void updateBsMoSched(DataRow param, DataRow dsMo, BigDecimal astdCy, BigDecimal newStdCy) {
        // Runs only when the prepared std_cy changed. The value written is fetched again from
        // getMoCyForDiscrete, with the prepared astd_cy passed as old_std_cy.
        if (NumberUtils.notEqual(astdCy, newStdCy)) {
            DataRow getMoCyForDiscreteParam = DataRowImpl.create();
            getMoCyForDiscreteParam.setString("org_code", param.getString("org_code"));
            getMoCyForDiscreteParam.setString("prod_code", dsMo.getString("prod_code"));
            getMoCyForDiscreteParam.setString("tp_code", param.getString("new_tp_code"));
            getMoCyForDiscreteParam.setString("phase_code", dsMo.getString("phase_code"));
            // 获取CY数
            DataRow getCyRow = bsService.getMoCyForDiscrete(getMoCyForDiscreteParam);
            BigDecimal stdCy = getCyRow.getNumeric("std_cy");
            DataRow dsMoSchedUpdateParam = DataRowImpl.create();
            dsMoSchedUpdateParam.setObject("std_cy", stdCy);
            dsMoSchedUpdateParam.setObject("old_std_cy", astdCy);
            dsMoSchedUpdateParam.setObject("old_org_code", param.getString("org_code"));
            dsMoSchedUpdateParam.setObject("old_mo_code", param.getString("mo_code"));
            masterDaoHelper.updateTable("bs_mo_sched", dsMoSchedUpdateParam);
        }
    }

    // 更新工单作业排程表bs_mo_prog
    private void updateBsMoProg(DataRow param, String atfCode) {
        // Only rows with tf_date still null are stamped, so rows closed by an earlier change keep
        // their tf_code. This runs before addToBsMoProg in the save, so the rows added there are
        // not stamped.
        String updateProgSql = "update bs_mo_prog set tf_code=:tf_code, tf_date=:tf_date, tf_user=:tf_user, updated_date=:updated_date, updated_by=:updated_by where org_code=:org_code and mo_code=:mo_code and tf_date is null";
        DataRow updateProgParam = DataRowImpl.create();
        updateProgParam.setObject("tf_code", atfCode);
        // tf_date and updated_date come from the database server clock, read in two separate
        // calls.
        updateProgParam.setObject("tf_date", masterDaoHelper.getServerDateTime());
        updateProgParam.setObject("tf_user", requestHelper.getUser().getUserCode());
        updateProgParam.setObject("updated_date", masterDaoHelper.getServerDateTime());
        updateProgParam.setObject("updated_by", requestHelper.getUser().getUserCode());
        updateProgParam.setObject("org_code", param.getString("org_code"));
        updateProgParam.setObject("mo_code", param.getString("mo_code"));
        masterDaoHelper.update(updateProgSql, updateProgParam);
    }

}
