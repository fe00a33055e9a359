package com.renvevex.ims.mes.model;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.mes.wpmanage.MesLbScanCheckService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("mes/mesMoTp")
public class MesMoTpModel extends MasterDataModel {
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private MesLbScanCheckService mesLbScanCheckService;

    /**
     * 非SMT阶段直接通过;
     * SMT阶段下已绑定的设备中没有b-joint设备时通过
     *
     * @param moInfo
     */
    private boolean checkSmtDevBjoint(DataRow moInfo) {
        // Only phase_type 2 is treated as SMT here.
        if (moInfo.getInt("phase_type") != 2) {
            return true;
        }
        //查询已绑定的b-joint设备
        String sql = "select b.global_id from bs_mo_sched s\n" +
                "left join bs_pl_dev a on s.org_code = a.org_code and s.pl_code = a.pl_code\n" +
                "left join bs_dev b on a.org_code = b.org_code and a.dev_code = b.dev_code\n" +
                "left join bs_dev_md c on b.org_code = c.org_code and b.dmd_code = c.dmd_code\n" +
                "WHERE s.org_code =:org_code and s.mo_code =:mo_code and c.dmd_type = 2 and b.is_bjoint = 'y'";
        DataTable dataTable = masterDaoHelper.select(sql, moInfo);
        // Any bound device of md type 2 flagged is_bjoint 'y' makes the check fail.
        return dataTable.isEmpty();
    }

    /**
     * 获取该回重收的标签
     *
     * @param params
     * @param nowLastClctWps
     * @return
     */
    private List<DataRowImpl> getPassLb(DataRow params, List<DataRow> nowLastClctWps) {

        // One query loads the candidate labels for all given tasks. Only untransformed labels
        // (is_tf_lb = 'n') with wp_rs = 1 are kept.
        params.setObject("mo_tpwp_id", nowLastClctWps.stream().map(bsMoTpwp1 -> bsMoTpwp1.getString("mo_tpwp_id")).collect(Collectors.toList()));
        String sql = "select org_code, mo_code, lb_code, lb_qty, mo_tpwp_id, is_wp_cmp from mes_mo_lb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id in (:mo_tpwp_id) and is_tf_lb = 'n' and wp_rs = 1 and created_date between :before_date and :after_date";
        DataTable mesMoLbDataTable = masterDaoHelper.select(sql, params);
        List<DataRowImpl> passLbList = new ArrayList<>();
        // Label codes already passed or blocked go here, so each label is returned at most once
        // across all tasks and groups. Tasks earlier in nowLastClctWps decide first.
        List<String> excludeLbCodeList = new ArrayList<>();
        for (DataRow bsMoTpwp : nowLastClctWps) {
            if (bsMoTpwp.getInt("rnd_wp_type") == 1 || bsMoTpwp.getInt("rnd_wp_type") == 2) {
                // The window runs from the task's creation to one day past server time, so labels
                // created up to now are included. This writes into the caller's task row.
                bsMoTpwp.setDate("before_date", bsMoTpwp.getDate("created_date"));
                bsMoTpwp.setDate("after_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                sql = "select rndlb_id, org_code, mo_code, lb_code, lb_qty, mo_tpwp_id, is_rnd_cmp, rnd_grp, is_skip_rnd, is_rndgrp_cmp\n" +
                        " from mes_mo_rndlb where org_code =:org_code and mo_code =:mo_code and mo_tpwp_id =:mo_tpwp_id and created_date between :before_date and :after_date";
                DataTable mesMoRndLbDataTable = masterDaoHelper.select(sql, bsMoTpwp);
                if (mesMoRndLbDataTable.isNotEmpty()) {
                    // Collectors.groupingBy throws NullPointerException for a null key, so every
                    // sampling-label row here needs a non-null rnd_grp.
                    Map<String, List<DataRowImpl>> rndGrpLbGrp = mesMoRndLbDataTable.stream().collect(Collectors.groupingBy(mesMoSinLb -> {
                        return mesMoSinLb.getString("rnd_grp");
                    }));
                    for (Map.Entry<String, List<DataRowImpl>> entry : rndGrpLbGrp.entrySet()) {
                        List<DataRowImpl> rndGrpLbList = entry.getValue();
                        if (rndGrpLbList.size() > 0) {
                            if (bsMoTpwp.getInt("bat_qc_rnd_type") == 2) {
                                DataRowImpl dataRowImpl = rndGrpLbList.get(0);
                                // In group mode only the first row's is_rndgrp_cmp is read, so all
                                // rows of one rnd_grp must carry the same flag.
                                if ("y".equals(dataRowImpl.getString("is_rndgrp_cmp"))) {
                                    List<String> lbCodeList = rndGrpLbList.stream().filter(rndGrpLb -> !excludeLbCodeList.contains(rndGrpLb.getString("lb_code"))).map(rndGrpLb -> {
                                        return rndGrpLb.getString("lb_code");
                                    }).collect(Collectors.toList());
                                    if (lbCodeList.size() > 0) {
                                        // Labels match on lb_code alone, not on mo_tpwp_id.
                                        // Sampled codes missing from the mes_mo_lb result are
                                        // neither passed nor blocked.
                                        List<DataRowImpl> curPassLbList = (List<DataRowImpl>) mesMoLbDataTable.stream().filter(mesMoLb -> lbCodeList.contains(mesMoLb.getString("lb_code"))).collect(Collectors.toList());
                                        passLbList.addAll(curPassLbList);
                                        excludeLbCodeList.addAll(curPassLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList()));
                                    }
                                } else {
                                    // An unfinished sampling group blocks its labels for every
                                    // later task and group, including plain tasks handled in the
                                    // branch below.
                                    excludeLbCodeList.addAll(rndGrpLbList.stream().map(rndGrpLb -> rndGrpLb.getString("lb_code")).collect(Collectors.toList()));
                                }
                            } else {
                                // In per-label mode each label passes on its own is_rnd_cmp = 'y',
                                // whatever the rest of its group shows.
                                List<String> lbCodeList = rndGrpLbList.stream().filter(rndGrpLb -> "y".equals(rndGrpLb.getString("is_rnd_cmp"))).filter(rndGrpLb -> !excludeLbCodeList.contains(rndGrpLb.getString("lb_code"))).map(rndGrpLb -> {
                                    return rndGrpLb.getString("lb_code");
                                }).collect(Collectors.toList());
                                if (lbCodeList.size() > 0) {
                                    List<DataRowImpl> curPassLbList = (List<DataRowImpl>) mesMoLbDataTable.stream().filter(mesMoLb -> lbCodeList.contains(mesMoLb.getString("lb_code"))).collect(Collectors.toList());
                                    passLbList.addAll(curPassLbList);
                                    excludeLbCodeList.addAll(curPassLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList()));
                                }
                            }
                        }
                    }
                }
            } else if (bsMoTpwp.getInt("rnd_wp_type") == 0 || bsMoTpwp.getInt("is_rnd_wp_type") != 2) {
                String moTpwpId = bsMoTpwp.getString("mo_tpwp_id");
                // Plain tasks take their own labels, matched by mo_tpwp_id, that are not already
                // taken or blocked.
                List<DataRowImpl> curPassLbList = (List<DataRowImpl>) mesMoLbDataTable.stream().filter(mesMoLb -> {
                    return !excludeLbCodeList.contains(mesMoLb.getString("lb_code")) && moTpwpId.equals(mesMoLb.getString("mo_tpwp_id"));
                }).collect(Collectors.toList());
                passLbList.addAll(curPassLbList);
                excludeLbCodeList.addAll(curPassLbList.stream().map(mesMoLb -> mesMoLb.getString("lb_code")).collect(Collectors.toList()));
            }
        }
        return passLbList;
    }

    /**
     * 获取上几站任务
     *
     * @param bsMoTpwp          任务
     * @param newBsMoTpstrus
     * @param addWpCodeList     遍历中的工序编码列表
     * @param prevWps
     */
    private void getPrevClctWpsNoAdd(DataRow bsMoTpwp, List<DataRowImpl> newBsMoTpstrus, List<String> addWpCodeList, List<DataRow> prevWps) {
        // Only the first non-NG-handling predecessor is followed. The recursion ends only when
        // none is left.
        List<DataRowImpl> prevClctWps = mesLbScanCheckService.getPrevClctWps(0, bsMoTpwp.getString("mo_code"), bsMoTpwp.getString("wp_code"), "y", newBsMoTpstrus);
        prevClctWps = prevClctWps.stream().filter(prevClctWp -> "n".equals(prevClctWp.getString("is_ngdeal_wp"))).collect(Collectors.toList());
        if (prevClctWps.size() > 0) {
            DataRowImpl prevClctWp = prevClctWps.get(0);
            // A predecessor already listed in addWpCodeList is not added, but the walk goes on
            // through it.
            if (addWpCodeList.contains(prevClctWp.getString("wp_code"))) {
                getPrevClctWpsNoAdd(prevClctWp, newBsMoTpstrus, addWpCodeList, prevWps);
            } else {
                // A task with is_rnd_wp_type 2 has its predecessors walked first, so they land in
                // prevWps before it. With tasks A <- B(type 2) the result is [A, B].
                if (prevClctWp.getInt("is_rnd_wp_type") == 2) {
                    getPrevClctWpsNoAdd(prevClctWp, newBsMoTpstrus, addWpCodeList, prevWps);
                }
                prevWps.add(prevClctWp);
            }
        }
    }

    /**
     * 刷新任务阶段下非派工任务信息(配方执行)
     *
     * @param addBsMoTpwpList
     * @param toClctBsMoTpwpList
     * @param params
     */
    private void reFreshMoTpForMesMethod(DataRow params, List<DataRow> addBsMoTpwpList, List<DataRow> toClctBsMoTpwpList) {
        // Added tasks and tasks to collect are treated alike. Their rows are changed in place for
        // the caller.
        List<DataRow> dsTpWp = new ArrayList<>();
        dsTpWp.addAll(addBsMoTpwpList);
        dsTpWp.addAll(toClctBsMoTpwpList);

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String phaseCode = params.getString("phase_code");
        String tpCode = params.getString("tp_code");
        //检查参数
        DataRow phaseParams = DataRowImpl.create();
        phaseParams.setString("model_code", "bs_phase");
        phaseParams.setLong("check_type", 1);
        phaseParams.setString("org_code", orgCode);
        phaseParams.setString("phase_code", phaseCode);
        DataRow phaseInfo = checkHelper.checkData(phaseParams);

        List<String> wpCodeList = dsTpWp.stream().map(o -> o.getString("wp_code")).collect(Collectors.toList());
        // The process list is bound as :wp_code in every query below.
        params.setObject("wp_code", wpCodeList);

        //获取工序标签信息
        DataRow bsWpDataRow = DataRowImpl.create();
        bsWpDataRow.setString("org_code", params.getString("org_code"));
        String wpSql = "select a.wp_code, \n" +
                "a.is_pspl_fst, \n" +
                "a.lbtype_code, \n" +
                "a.new_lbtype_code, \n" +
                "b.lbrule_code, \n" +
                "b.olbrule_code, \n" +
                "1 lbcre_type, \n" +
                "b.label_temp_code, \n" +
                "b.lb_stdqty, \n" +
                "a.lbtf_type \n" +
                "from bs_wp a \n" +
                "left join bs_lbtype b on a.org_code=b.org_code and a.new_lbtype_code=b.lbtype_code and a.is_tf_lb='y' \n" +
                "where a.org_code =:org_code and a.wp_code in (:wp_code)";

        DataTable dsWp = masterDaoHelper.select(wpSql, params);
        //获取参数
        int mespp0018 = bsPhasePrmService.getInt(params.getString("org_code"), phaseCode, "mespp0018", true);
        // row_number keeps one row per wp_code and prefers an exact prod_code match over generic
        // rows with null or empty prod_code. bs_prod_lb below does the same with cust_code.
        String custLbSql = "with tmp_lb as (" +
                "select org_code, cust_code, seq, lbcre_type, lbtype_code, lbrule_code, olbrule_code, lb_stdqty, pre_lbtype_code, lbtf_type, prod_code, wp_code, label_temp_code, is_valid\n" +
                " from bs_cust_lb where org_code=:org_code and cust_code=:cust_code and lbcre_type in (1,2) and is_valid='y' and wp_code is not null and (prod_code=:prod_code or prod_code is null or prod_code='') ) \n" +
                "select * from (select a.*, row_number() over(partition by wp_code order by case when prod_code=:prod_code then 0 else 1 end) rw from tmp_lb a) x where x.rw = 1";

        DataTable dsCustLb = masterDaoHelper.select(custLbSql, params);
        String prodLbSql = "with tmp_lb as (" +
                "select org_code, prod_code, seq, lbcre_type, lbtype_code, lbrule_code, olbrule_code, lb_stdqty, wp_code, pre_lbtype_code, lbtf_type, cust_code, label_temp_code, is_valid\n" +
                " from bs_prod_lb where org_code=:org_code and prod_code=:prod_code and lbcre_type in (1,2) and is_valid='y' and wp_code is not null and (cust_code=:cust_code or cust_code is null or cust_code=''))\n" +
                "select * from (select a.*, row_number() over(partition by wp_code order by case when cust_code=:cust_code then 0 else 1 end) rw \n" +
                "from tmp_lb a) x where x.rw = 1";
        DataTable dsProdLb = masterDaoHelper.select(prodLbSql, params);
        // The sub-label queries are not reduced per process, so specific and generic rows are all
        // kept and inserted.
        String custAccLbSql = "select a.org_code, a.cust_code, a.seq, a.sub_lbtype_code, a.sub_lbrule_code, a.olbrule_code, a.label_temp_code, a.lb_cnt, a.is_chk_ootime, a.is_inside_lb, a.is_chk_tfcmp, a.prod_code, a.chk_wp_code, a.mtrl_code\n" +
                " from bs_cust_lb_sub a where org_code=:org_code and cust_code=:cust_code and a.chk_wp_code in(:wp_code) and (prod_code=:prod_code or prod_code is null or prod_code='')";
        DataTable dsCustAccLb = masterDaoHelper.select(custAccLbSql, params);
        String prodAccLbSql = "select a.org_code, a.prod_code, a.seq, a.sub_lbtype_code, a.sub_lbrule_code, a.olbrule_code, a.lb_cnt, a.label_temp_code, a.chk_wp_code, a.is_chk_ootime, a.is_inside_lb, a.is_chk_tfcmp, a.cust_code, a.mtrl_code\n" +
                " from bs_prod_lb_sub a where org_code=:org_code and prod_code=:prod_code and a.chk_wp_code in (:wp_code) and (cust_code=:cust_code or cust_code is null or cust_code='')";
        DataTable dsProdAccLb = masterDaoHelper.select(prodAccLbSql, params);
        DataTable ard = new DataTable();
        for (int i = 0; i < dsTpWp.size(); i++) {
            DataRow dsTpWpRow = dsTpWp.get(i);
            // ard is reused, so it must be emptied before each task.
            ard.clear();
            //判断工序标签信息是否存在
            String aWpCode = dsTpWpRow.getString("wp_code");
            List<DataRowImpl> dsSubWpList = (List<DataRowImpl>) dsWp.stream().filter(o -> aWpCode.equals(o.getString("wp_code"))).collect(Collectors.toList());
            DataTable dsSubWp = new DataTable();
            dsSubWp.addRows(dsSubWpList);
            // Every task's process must exist in bs_wp, else the refresh stops here.
            if (dsSubWp.isEmpty()) {
                DataRow errParam = DataRowImpl.create();
                errParam.setString("org_code", orgCode);
                errParam.setString("wp_code", aWpCode);
                throw new BusinessException(checkHelper.getColumnUndefinedMsg(errParam, new String[]{"wp_code", "org_code"}));
            }

            if (mespp0018 == 0) {
                //先客户批次---添加ard
                //1.先检查bs_cust_lb, 再检查bs_prod_lb
                List<DataRowImpl> filtCustLbList = (List<DataRowImpl>) dsCustLb.stream().filter(o -> aWpCode.equals(o.getString("wp_code"))).collect(Collectors.toList());
                if (filtCustLbList.size() > 0) {
                    ard.addRows(filtCustLbList);
                } else {
                    List<DataRowImpl> filtProdLbList = (List<DataRowImpl>) dsProdLb.stream().filter(o -> aWpCode.equals(o.getString("wp_code"))).collect(Collectors.toList());
                    if (filtProdLbList.size() > 0) {
                        ard.addRows(filtProdLbList);
                    }
                }
            } else {
                //先批次客户--添加ard
                //1.先检查bs_prod_lb, 再检查bs_cust_lb
                List<DataRowImpl> filtProdLbList = (List<DataRowImpl>) dsProdLb.stream().filter(o -> aWpCode.equals(o.getString("wp_code"))).collect(Collectors.toList());
                if (filtProdLbList.size() > 0) {
                    ard.addRows(filtProdLbList);
                } else {
                    List<DataRowImpl> filtCustLbList = (List<DataRowImpl>) dsCustLb.stream().filter(o -> aWpCode.equals(o.getString("wp_code"))).collect(Collectors.toList());
                    if (filtCustLbList.size() > 0) {
                        ard.addRows(filtCustLbList);
                    }
                }
            }
            //判断是否转换标签
            if (ard.isEmpty() && "y".equals(dsTpWpRow.getString("is_tf_lb"))) {
                // lbrule_code is filled only when bs_wp.is_tf_lb = 'y' and the join finds a label
                // type. Otherwise message bs.msg.0674 aborts the whole refresh.
                if (dsSubWp.get(0).notExistsOrIsEmpty("lbrule_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0674", tpCode, aWpCode));
                }
                ard.add(dsSubWp.get(0));
            }
            //获取子标签信息
            DataTable dsSubLb = new DataTable();
            if (mespp0018 == 0) {
                //先客户批次---添加dsSubLb
                //1.先检查bs_cust_lb_sub, 再检查bs_prod_lb_sub
                List<DataRowImpl> dsSubLbList = (List<DataRowImpl>) dsCustAccLb.stream().filter(o -> {
                    return aWpCode.equals(o.getString("chk_wp_code"));
                }).collect(Collectors.toList());
                dsSubLb.addRows(dsSubLbList);
                if (dsSubLb.isEmpty()) {
                    List<DataRowImpl> prodAccLbList = (List<DataRowImpl>) dsProdAccLb.stream().filter(o -> {
                        return aWpCode.equals(o.getString("chk_wp_code"));
                    }).collect(Collectors.toList());
                    dsSubLb.addRows(prodAccLbList);
                }
            } else {
                //先批次客户--添加dsSubLb
                //1.先检查bs_prod_lb_sub, 再检查bs_cust_lb_sub
                List<DataRowImpl> prodAccLbList = (List<DataRowImpl>) dsProdAccLb.stream().filter(o -> {
                    return aWpCode.equals(o.getString("chk_wp_code"));
                }).collect(Collectors.toList());
                dsSubLb.addRows(prodAccLbList);
                if (dsSubLb.isEmpty()) {
                    List<DataRowImpl> dsSubLbList = (List<DataRowImpl>) dsCustAccLb.stream().filter(o -> {
                        return aWpCode.equals(o.getString("chk_wp_code"));
                    }).collect(Collectors.toList());
                    dsSubLb.addRows(dsSubLbList);
                }
            }
            //设置任务工序标签信息
            dsTpWpRow.setString("org_code", orgCode);
            dsTpWpRow.setString("mo_code", moCode);
            dsTpWpRow.setString("tp_code", tpCode);
            if (ard.isNotEmpty()) {
                dsTpWpRow.setInt("lbcre_type", ard.get(0).getInt("lbcre_type"));
                // The bs_wp fallback row carries new_lbtype_code, while customer or product rows
                // carry lbtype_code.
                if (ard.get(0).existsAndNotEmpty("new_lbtype_code")) {
                    dsTpWpRow.setString("new_lbtype_code", ard.get(0).getString("new_lbtype_code"));
                } else {
                    dsTpWpRow.setString("new_lbtype_code", ard.get(0).getString("lbtype_code"));
                }
                dsTpWpRow.setNumeric("lb_stdqty", ard.get(0).getNumeric("lb_stdqty"));
                dsTpWpRow.setString("lbrule_code", ard.get(0).getString("lbrule_code"));
                dsTpWpRow.setString("olbrule_code", ard.get(0).getString("olbrule_code"));
                dsTpWpRow.setString("label_temp_code", ard.get(0).getString("label_temp_code"));
            } else {
                // With no label config the task gets lbcre_type 10 and a standard quantity of
                // zero.
                dsTpWpRow.setInt("lbcre_type", 10);
                dsTpWpRow.setNumeric("lb_stdqty", BigDecimal.ZERO);
            }
            //插入bs_mo_lb_stdacc
            if (dsSubLb.isNotEmpty()) {
                for (int j = 0; j < dsSubLb.size(); j++) {
                    DataRow dsSubLbRow = dsSubLb.get(j);
                    // The sub-label rows are the shared rows of dsCustAccLb or dsProdAccLb. A
                    // second task with the same wp_code rewrites the same rows with a new id and
                    // its own mo_tpwp_id.
                    dsSubLbRow.setString("bs_mo_lb_stdacc_id", uuidHelper.next());
                    dsSubLbRow.setString("org_code", orgCode);
                    dsSubLbRow.setString("mo_code", moCode);
                    dsSubLbRow.setString("mo_tpwp_id", dsTpWpRow.getString("mo_tpwp_id"));
                }
            }
            // This runs on every pass, even with an empty table. An exception for a later task
            // therefore comes after earlier tasks' rows were already inserted.
            masterDaoHelper.insertTable("bs_mo_lb_stdacc", dsSubLb);
        }

        //设置任务工序的工位
        StringBuilder dsWuSql = new StringBuilder();
        DataRow dsWuParam = DataRowImpl.create();
        // Only cal_res_type 2 assigns real stations. Otherwise each process gets the placeholder
        // '-'.
        if (2 == phaseInfo.getInt("cal_res_type")) {
            //按工位计算产能：有资源使用
            dsWuSql.append("select a.wp_code,a.wu_code,count(1) over(partition by a.wp_code) cn \n" +
                    "from bs_wp_wu a \n" +
                    "inner join bs_wu b on a.org_code=b.org_code and a.wu_code=b.wu_code \n" +
                    "where a.org_code=:org_code and b.is_valid='y' ");
        } else {
            //按工序计算产能：不更新工位
            dsWuSql.append("select distinct a.wp_code,N'-' wu_code,1 cn \n" +
                    "from bs_wp_wu a \n" +
                    "inner join bs_wu b on a.org_code = b.org_code and a.wu_code = b.wu_code \n" +
                    "where a.org_code=:org_code and b.is_valid = 'y'");
        }
        dsWuParam.setString("org_code", orgCode);
        // With no tasks the filter is dropped and every valid process station of the org is read.
        if (!wpCodeList.isEmpty()) {
            dsWuSql.append(" and a.wp_code in (:wp_code_list) ");
            dsWuParam.setObject("wp_code_list", wpCodeList);
        }
        DataTable dsWu = masterDaoHelper.select(dsWuSql.toString(), dsWuParam);
        // Each station row goes only to the first task with that wp_code. With several stations
        // per process the last returned row wins, and later tasks with the same process get none.
        for (DataRowImpl bsWpWu : dsWu.getRows()) {
            for (DataRow bsMoTpwp : dsTpWp) {
                if (bsWpWu.getString("wp_code").equals(bsMoTpwp.getString("wp_code"))) {
                    bsMoTpwp.setString("wu_code", bsWpWu.getString("wu_code"));
                    break;
                }
            }
        }
    }

    /**
     * 写入任务工序变更记录
     *
     * @param dataRow 任务工序
     * @param type    变更类型
     */
    private void add(DataRow dataRow, int type) {
        // is_pspl_fst defaults to 'n' when missing or empty.
        if (dataRow.notExistsOrIsEmpty("is_pspl_fst")) {
            dataRow.setString("is_pspl_fst", "n");
        }
        dataRow.setInt("alter_type", type);
        // A new id is set on each call, so the same row can be recorded more than once.
        dataRow.setString("mo_tpwp_alter_id", uuidHelper.next());
        masterDaoHelper.insertTable("bs_mo_tpwp_alter", dataRow);
    }
}
