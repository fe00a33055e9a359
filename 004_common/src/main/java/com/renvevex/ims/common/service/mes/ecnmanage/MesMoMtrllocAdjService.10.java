package com.renvevex.ims.common.service.mes.ecnmanage;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.service.mes.feedingmanage.MesLpnOfflineService;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Records material location adjustments, writes adjustment sub-records, updates
 * MO material locations and progress, and adds replacement material rows.
 */
public class MesMoMtrllocAdjService extends BaseService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private BsService bsService;

    @Autowired
    private MesLpnOfflineService mesLpnOfflineService;

    @Autowired
    private WmsAllotCommonService wmsAllotCommonService;

    private void getMesMoMtrlLdByWpAndMtrl(DataRow params) {
        String sql = "select a.org_code,b.lpn,b.lpn_id from mes_mo_mtrl_ld a\n" +
                "inner join bs_mn_lpn b on a.mn_inc = b.mn_inc \n" +
                "where a.org_code = :org_code and a.mo_code =:mo_code and a.wp_code = :wp_code \n" +
                "and a.mtrl_code =:mtrl_code and a.ld_stat =1 and a.main_code =:main_code";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        dataTable.forEach(row -> {
            DataRow lpnRow = new DataRowImpl();
            lpnRow.setObject("aorg_code", row.getObject("org_code"));
            lpnRow.setObject("alpn_id", row.getObject("lpn_id"));
            lpnRow.setObject("lpn_offline_all", "n");
            DataRow result = DataRowImpl.create();
            mesLpnOfflineService.checkLpnOffline(lpnRow, result);
            mesLpnOfflineService.saveLpnOffline(lpnRow, result);
        });
    }

    private void insertMesMoMtrllocAdjBySkuAdjust(DataRow params, String adjCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("org_code", params.getObject("org_code"));
        dataRow.setObject("adj_code", adjCode);
        dataRow.setObject("mo_code", params.getObject("mo_code"));
        dataRow.setObject("adj_type", params.getObject("adj_type"));
        dataRow.setObject("prod_code", params.getObject("prod_code"));
        dataRow.setObject("pl_code", params.getObject("pl_code"));
        dataRow.setObject("wp_code", params.getObject("wp_code"));
        dataRow.setObject("mtrl_code", params.getObject("mtrl_code"));
        dataRow.setObject("adj_main_code", params.getObject("main_code"));
        dataRow.setObject("sku_code_old", params.getObject("sku_code_old"));
        dataRow.setObject("sku_code_new", params.getObject("sku_code_new"));
        dataRow.setObject("adj_cause", params.getObject("adj_cause"));
        boolean authorBool = authorityHelper.allowUrl("confirm", params.getString("org_code"));
        if (authorBool) {
            dataRow.setObject("audit_user", requestHelper.getUser().getUserCode());
        } else {
            if (params.notExistsOrIsEmpty("user_code")) {
                authorityHelper.checkUrl("confirm", params.getString("org_code"));
            }
            dataRow.setObject("audit_user", params.getString("user_code"));
        }
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", dataRow);
    }

    private void updateBsMoMtrllocByNotControl(List<DataRowImpl> dsNld) {
        for (DataRow dataRow : dsNld) {
            DataRow updateBsMoMtrlloc = DataRowImpl.create();
            updateBsMoMtrlloc.setObject("nctl_ld", dataRow.getObject("nctl_ld"));
            updateBsMoMtrlloc.setObject("old_nctl_ld", dataRow.getObject("nctl_ld_old"));
            updateBsMoMtrlloc.setObject("old_mtrlloc_id", dataRow.getObject("mtrlloc_id"));
            updateBsMoMtrlloc.setObject("old_mo_code", dataRow.getObject("mo_code"));
            masterDaoHelper.updateTable("bs_mo_mtrlloc", updateBsMoMtrlloc);
        }
    }

    private void insertMesMoMtrllocAdjSubByNotControl(List<DataRowImpl> dsNld, String orgCode, String adjCode) {
        for (DataRow dataRow : dsNld) {
            DataRow insertAdjSub = DataRowImpl.create();
            insertAdjSub.setObject("org_code", orgCode);
            insertAdjSub.setObject("adj_code", adjCode);
            insertAdjSub.setObject("seq", getAutoSeq(orgCode, adjCode).getObject("seq"));
            insertAdjSub.setObject("wp_code", dataRow.getObject("wp_code"));
            insertAdjSub.setObject("mtrl_code", dataRow.getObject("mtrl_code"));
            insertAdjSub.setObject("nctl_ld_old", dataRow.getObject("nctl_ld_old"));
            insertAdjSub.setObject("nctl_ld_new", dataRow.getObject("nctl_ld"));
            masterDaoHelper.insertTable("mes_mo_mtrlloc_adj_sub", insertAdjSub);
        }
    }

    private DataRow getAutoSeq(String orgCode, String adjCode) {
        DataRow dtParam = DataRowImpl.create();
        dtParam.setString("org_code", orgCode);
        dtParam.setString("adj_code", adjCode);
        String sql = "select case when max(seq)+ 1 is null then 1 else max(seq)+ 1 end seq\n" +
                "from mes_mo_mtrlloc_adj_sub\n" +
                "where org_code = :org_code and adj_code = :adj_code";
        return masterDaoHelper.selectOne(sql, dtParam);
    }

    private void insertMesMoMtrllocAdjByNotControl(DataRow params, String adjCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("org_code", params.getObject("org_code"));
        dataRow.setObject("adj_code", adjCode);
        dataRow.setObject("mo_code", params.getObject("mo_code"));
        dataRow.setObject("adj_type", params.getObject("adj_type"));
        dataRow.setObject("prod_code", params.getObject("prod_code"));
        dataRow.setObject("pl_code", params.getObject("pl_code"));
        dataRow.setObject("adj_cause", params.getObject("adj_cause"));
        boolean authorBool = authorityHelper.allowUrl("confirm", params.getString("org_code"));
        if (authorBool) {
            dataRow.setObject("audit_user", requestHelper.getUser().getUserCode());
        } else {
            if (params.notExistsOrIsEmpty("user_code")) {
                authorityHelper.checkUrl("confirm", params.getString("org_code"));
            }
            dataRow.setObject("audit_user", params.getString("user_code"));
        }
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", dataRow);
    }

    private void insertMesMoMtrllocAdjByAutoMaterial(DataRow params, String adjCode) {
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("org_code", params.getObject("org_code"));
        dataRow.setObject("adj_code", adjCode);
        dataRow.setObject("mo_code", params.getObject("mo_code"));
        dataRow.setObject("adj_type", params.getObject("adj_type"));
        dataRow.setObject("prod_code", params.getObject("prod_code"));
        dataRow.setObject("pl_code", params.getObject("pl_code"));
        dataRow.setObject("adj_cause", params.getObject("adj_cause"));
        boolean authorBool = authorityHelper.allowUrl("confirm", params.getString("org_code"));
        if (authorBool) {
            dataRow.setObject("audit_user", requestHelper.getUser().getUserCode());
        } else {
            if (params.notExistsOrIsEmpty("user_code")) {
                authorityHelper.checkUrl("confirm", params.getString("org_code"));
            }
            dataRow.setObject("audit_user", params.getString("user_code"));
        }
        masterDaoHelper.insertTable("mes_mo_mtrlloc_adj", dataRow);
    }

    private void insertMesMoMtrllocAdjSubByAutoMaterial(List<DataRowImpl> dsNld, String orgCode, String adjCode) {
        for (DataRow dataRow : dsNld) {
            DataRow insertAdjSub = DataRowImpl.create();
            insertAdjSub.setObject("org_code", orgCode);
            insertAdjSub.setObject("adj_code", adjCode);
            insertAdjSub.setObject("seq", getAutoSeq(orgCode, adjCode).getObject("seq"));
            insertAdjSub.setObject("wp_code", dataRow.getObject("wp_code"));
            insertAdjSub.setObject("mtrl_code", dataRow.getObject("mtrl_code"));
            masterDaoHelper.insertTable("mes_mo_mtrlloc_adj_sub", insertAdjSub);
            insertAdjSub.setObject("auto_ld_old", dataRow.getObject("auto_ld_old"));
            insertAdjSub.setObject("auto_ld_new", dataRow.getObject("auto_ld"));
            insertAdjSub.setObject("auto_mp_old", dataRow.getObject("auto_mp_old"));
            insertAdjSub.setObject("auto_mp_new", dataRow.getObject("auto_mp"));
            masterDaoHelper.insertTable("mes_mo_mtrlloc_adj_sub_mas", insertAdjSub);
        }
    }

    private void updateBsMoMtrllocByAutoMaterial(List<DataRowImpl> dsNld) {
        for (DataRow dataRow : dsNld) {
            DataRow updateBsMoMtrlloc = DataRowImpl.create();
            updateBsMoMtrlloc.setObject("auto_mp", dataRow.getObject("auto_mp"));
            updateBsMoMtrlloc.setObject("auto_ld", dataRow.getObject("auto_ld"));
            updateBsMoMtrlloc.setObject("old_auto_mp", dataRow.getObject("auto_mp_old"));
            updateBsMoMtrlloc.setObject("old_auto_ld", dataRow.getObject("auto_ld_old"));
            updateBsMoMtrlloc.setObject("old_mtrlloc_id", dataRow.getObject("mtrlloc_id"));
            masterDaoHelper.updateTable("bs_mo_mtrlloc_mas", updateBsMoMtrlloc);
        }
    }

    private void bsMoByMoMpStat(DataRow params, int adjType) {
        if (adjType == 4 || adjType == 5 || adjType == 6 || adjType == 18) {
            insertBsQueue(params);
        }
        if (adjType == 4 || adjType == 6 || adjType == 10 || adjType == 15) {
            List wpCodeList = (List) params.getObject("wp_code_list", List.class);
            for (Object wpCode : wpCodeList) {
                params.setObject("wp_code", wpCode);
                updateBsMoProg(params);
            }
        }
        if (adjType == 12 || adjType == 5 || adjType == 18) {
            updateBsMoProg(params);
        }
    }

    private void updateBsMoProg(DataRow params) {
        String sql = "select b.wu_code,b.seq,b.wp_ld_stat\n" +
                "from bs_mo_tpwp a \n" +
                "  inner join bs_mo_prog_wp b on a.mo_tpwp_id=b.mo_tpwp_id and b.tf_date is null\n" +
                "  inner join bs_mo c on a.org_code=c.org_code and a.mo_code=c.mo_code\n" +
                "where a.wp_code=:wp_code \n" +
                "  and a.org_code=:org_code and a.mo_code=:mo_code  and b.wp_stat in (1,2,3,5) and c.mo_stat in (1,2,3,5)";
        DataTable dsWpLd = masterDaoHelper.select(sql, params);
        if (dsWpLd.isNotEmpty()) {
            sql = "select 1 from bs_mo_mtrlloc a \n" +
                    "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                    "where a.org_code=:org_code and a.mo_code=:mo_code and a.wp_code=:wp_code and b.mtrl_spcl in (1,4,5)  and a.nctl_ld='n'";
            Boolean hasData = masterDaoHelper.hasData(sql, params);
            if (hasData) {
                sql = "select d.wu_code,count(1) cn \n" +
                        "from bs_mo_mtrlloc a \n" +
                        "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                        "  left join bs_mo_tpwp c on a.mo_code=c.mo_code and a.wp_code=c.wp_code  \n" +
                        "  left join bs_mo_sched_wp d on a.mo_code=c.mo_code and c.mo_tpwp_id=d.mo_tpwp_id\n" +
                        "where a.org_code=:aorg_code and a.mo_code=:amo_code and a.wp_code=:awp_code\n" +
                        "  and b.mtrl_spcl in (1,4,5)  and a.nctl_ld='n'\n" +
                        "  and not exists(select 1 from mes_mo_mtrl_ld x where a.org_code=x.org_code and a.mo_code=x.mo_code and a.main_code=x.main_code and a.wp_code=x.wp_code \n" +
                        "    and x.ld_stat=1 and x.ld_date between :date1 and :date2 and a.dev_code=x.dev_code  \n" +
                        "  and case when d.wu_code is null or d.wu_code='' then N'-' else d.wu_code end=case when  x.wu_code is null or x.wu_code='' then N'-' else x.wu_code end )\n" +
                        "group by d.wu_code";
                DataRow wuP = DataRowImpl.create();
                wuP.setString("aorg_code", params.getString("org_code"));
                wuP.setString("amo_code", params.getString("mo_code"));
                wuP.setString("awp_code", params.getString("wp_code"));
                wuP.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
                wuP.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
                DataTable dsWu = masterDaoHelper.select(sql, wuP);

                sql = "select count(1) loc_cn \n" +
                        "from bs_mo_mtrlloc a \n" +
                        "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code and b.mtrl_spcl in (1,4,5) \n" +
                        "where a.org_code=:org_code and a.mo_code=:mo_code and a.nctl_ld='n'\n" +
                        "  and a.wp_code=:wp_code";
                DataRow locCnRow = masterDaoHelper.selectOne(sql, params);
                int locCn = locCnRow.getInt("loc_cn");

                dsWpLd.forEach(wpLdRow -> {
                    int awpLdStat = -1, cn = 0;
                    DataRow dataRow = dsWu.stream().filter(wuRow -> wuRow.getString("wu_code").equals(wpLdRow.getString("wu_code"))).findFirst().orElse(null);
                    if (dataRow != null) {
                        cn = dataRow.getInt("cn");
                    }
                    if (cn == 0) {
                        awpLdStat = 1;
                    } else if (locCn == cn && wpLdRow.getInt("wp_ld_stat") != 0) {
                        awpLdStat = 0;
                    } else if (locCn > cn && wpLdRow.getInt("wp_ld_stat") != 2) {
                        awpLdStat = 2;
                    }
                    if (awpLdStat != -1) {
                        updateBsMoProgByWpLdStat(params, wpLdRow, awpLdStat);
                    }
                });
            } else {
                dsWpLd.forEach(wpLdRow -> updateBsMoProgByWpLdStat(params, wpLdRow, 10));
            }
        }
    }

    private void updateBsMoProgByWpLdStat(DataRow params, DataRowImpl row, int awpLdStat) {
        String progSql = "select wp_ld_stat,org_code,mo_code,seq from bs_mo_prog_wp where org_code=:org_code and mo_code=:mo_code and seq=:seq";
        DataRow progP = DataRowImpl.create();
        progP.setString("org_code", params.getString("org_code"));
        progP.setString("mo_code", params.getString("mo_code"));
        progP.setObject("seq", row.getObject("seq"));
        DataRow dsMoProg = masterDaoHelper.selectOne(progSql, progP);
        if (dsMoProg != null) {
            DataRow updateBsMoProg = DataRowImpl.create();
            updateBsMoProg.setObject("wp_ld_stat", awpLdStat);
            updateBsMoProg.setObject("old_wp_ld_stat", dsMoProg.getObject("wp_ld_stat"));
            updateBsMoProg.setObject("old_org_code", dsMoProg.getObject("org_code"));
            updateBsMoProg.setObject("old_mo_code", dsMoProg.getObject("mo_code"));
            updateBsMoProg.setObject("old_seq", dsMoProg.getObject("seq"));
            masterDaoHelper.updateTable("bs_mo_prog_wp", updateBsMoProg);
        }
    }

    private void insertBsQueue(DataRow params) {
        String orgCode = params.getString("org_code");
        int mespp0016 = bsPhasePrmService.getInt(orgCode, params.getString("phase_code"), "mespp0016", true);
        if (mespp0016 == 1) {
            DataRow codeParams = DataRowImpl.create();
            codeParams.setString("org_code", orgCode);
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");
            String aTrxCode = bsService.createCode(codeParams);

            DataRow dataRow = DataRowImpl.create();
            dataRow.setObject("org_code", orgCode);
            dataRow.setObject("trx_code", aTrxCode);
            dataRow.setObject("trx_seq", 1);
            dataRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
            dataRow.setObject("trx_by", requestHelper.getUser().getUserCode());
            dataRow.setObject("trx_type", "MES0002");
            dataRow.setObject("ref_trx_code", params.getObject("adj_code"));
            dataRow.setObject("opt_src_type", 40);
            dataRow.setObject("mo_code", params.getObject("mo_code"));
            dataRow.setObject("erp_mo", params.getObject("erp_mo"));
            dataRow.setObject("o_inf_type", 1);
            dataRow.setObject("ref_trx_seq", 0);
            dataRow.setObject("merge_qty", BigDecimal.ZERO);
            dataRow.setObject("trx_post", "n");
            dataRow.setObject("post_num", BigDecimal.ZERO);
            dataRow.setObject("is_del", "n");
            dataRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            masterDaoHelper.insertTable("bs_queue", dataRow);
        }
    }

    private void insertRepMtrlFeed(DataRow params, DataTable bsMnMtrlMainTable) {
        final String orgCode = params.getString("org_code");
        final String moCode = params.getString("mo_code");
        final String replMtrlCode = params.getString("repl_mtrl_code");
        List<DataRowImpl> replMnMtrlList = bsMnMtrlMainTable.stream()
                .filter(e -> replMtrlCode.equals(e.get("mtrl_code"))).collect(Collectors.toList());
        if (replMnMtrlList.size() == 0) {
            DataRow p1 = DataRowImpl.create();
            p1.setString("org_code", orgCode);
            p1.setString("mo_code", moCode);
            p1.setString("main_code", params.getString("main_code"));
            DataRow mainMnMtrlDb = getBsMnMtrlMain(p1);

            params.setObject("mn_code", moCode);
            long seq = getMaxSeqOfBsMnMtrl(params);
            DataRow insertRepMtrl = DataRowImpl.create();
            insertRepMtrl.addAll(mainMnMtrlDb);
            insertRepMtrl.setObject("seq", seq);
            insertRepMtrl.setObject("mtrl_code", params.getObject("repl_mtrl_code"));
            insertRepMtrl.setObject("nn_qty", BigDecimal.ZERO);
            insertRepMtrl.setObject("tn_qty", BigDecimal.ZERO);
            insertRepMtrl.setObject("is_main", "n");

            DataRow p = DataRowImpl.create();
            p.setString("org_code", params.getString("org_code"));
            p.setString("mtrl_code", params.getString("repl_mtrl_code"));
            BigDecimal flDay = wmsAllotCommonService.getFlDayByMtrl(p);
            insertRepMtrl.setObject("fl_day", flDay);

            DataRow bsMo = getBsMo(orgCode, params.getString("mo_code"));
            DataRow bsNomergeMtrl = checkHelper.checkData("bs_nomerge_mtrl", p, 0L);
            insertRepMtrl.setObject("not_merge", bsMo.existsAndNotEmpty("mo_grp") && bsNomergeMtrl != null ? "y" : "n");
            masterDaoHelper.insertTable("bs_mn_mtrl", insertRepMtrl);
        }
    }

    private void insertBsMoMtrl(DataRow params, DataTable mainMtrlTable) {
        for (DataRow moMtrllocMain : mainMtrlTable.getRows()) {
            DataRow insertMtrllocRow = DataRowImpl.create();
            insertMtrllocRow.addAll(moMtrllocMain);
            insertMtrllocRow.setObject("mtrl_code", params.getObject("repl_mtrl_code"));
            insertMtrllocRow.setObject("main_code", params.getObject("main_code"));
            insertMtrllocRow.setObject("is_main", "n");
            insertMtrllocRow.setObject("sku_code", null);
            insertMtrllocRow.setObject("mtrlloc_id", uuidHelper.next());
            masterDaoHelper.insertTable("bs_mo_mtrlloc", insertMtrllocRow);
            if (5 == params.getInt("phase_type")) {
                insertMtrllocRow.setObject("auto_mp", "n");
                insertMtrllocRow.setObject("auto_ld", "n");
                masterDaoHelper.insertTable("bs_mo_mtrlloc_mas", insertMtrllocRow);
            }
        }
    }
}
