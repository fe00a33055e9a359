/*
 * Finds manufacturing orders whose loaded work points have gone too long without clearance and
 * keeps one open exception per order and work point in bs_exce_handle. For each organisation,
 * excute loads up to 100 running orders, caches the tolerance per organisation and phase, and
 * reads the exceptions still open for those orders. It then compares each order's current work
 * points with its open exceptions, closing the stale ones and adding missing ones once the
 * tolerance has passed. Each change is written through SmtExceCommonDbService and then sent to the
 * device side; failures are collected in the returned row.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Exception job for code exce_086. Open exceptions carry exce_hand_stat 0, and getAdsExce reads
 * them back, so a work point that already has one is not given a second.
 */
public class SmtExc086Service extends BaseExcService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private SmtExceCommonDbService smtExceCommonDbService;


    @Override
    public DataRow excute() {
        DataRow result = DataRowImpl.create();
        DataRow commParam = DataRowImpl.create();
        commParam.setString("exce_code", getExceCode());

        DataTable aBaseExceOrgTable = getOrgTalbe(commParam);
        aBaseExceOrgTable.forEach(orgData -> {
            commParam.setString("org_code", orgData.getString("org_code"));
            DataTable adsMoTable = getAdsMo(commParam);
            Map<String, BigDecimal> phaseMap = new HashMap<>(16);
            // An organisation with no qualifying orders is skipped before any exception query
            // runs, so its open exceptions are left untouched on this run.
            if (adsMoTable.isEmpty())
                return;
            phaseInit(adsMoTable, phaseMap);
            // 记录查询例外表
            List<String> moCods = adsMoTable.stream()
                    .map(adsMoRow1 -> adsMoRow1.getString("mo_code"))
                    .collect(Collectors.toList());
            // Passed as a list to the IN (:mo_codes) clause in getAdsExce, so one query fetches
            // open exceptions for every order in this batch.
            commParam.setObject("mo_codes", moCods);
            DataTable adsExceTable = getAdsExce(commParam);
            for (int i = 0; i < adsMoTable.size(); i++) {
                DataRow adsMoRow = adsMoTable.get(i);
                String amoCode = adsMoRow.getString("mo_code");
                //相同机构相同阶段的数据
                String key = new StringBuilder(adsMoRow.getString("org_code")).append(adsMoRow.getString("phase_code")).toString();
                //获取工单的 wp_code 列表
                DataTable adsWpTable = getAdsWp(adsMoRow);
                // 已生成的例外记录
                List<DataRowImpl> amoExceList = adsExceTable.stream()
                        .filter(e -> amoCode.equals(e.getString("doc_code")))
                        .collect(Collectors.toList());

                List<String> wpList = new ArrayList<>(16);

                if(adsWpTable.isNotEmpty()) {
                    //获取确认公差  以分为单位
                    BigDecimal mesp0122 = phaseMap.get(key);

                    //获取上料时间差  差值分钟
                    BigDecimal difMin = CoreUtils.differenceOfMin(adsMoRow.getDate("tb_date"),
                            masterDaoHelper.getServerDateTime());
                    // isTr is the only gate for additions: when it is false, wpList stays empty
                    // and no new exceptions are raised, but the removal pass below still runs.
                    boolean isTr = NumberUtils.less(mesp0122, difMin);

                    //判断接收时间差是否大于确认公差
                    if(isTr) {
                        // 增加新例外的工单

                        for (DataRow adsWpRow : adsWpTable.getRows()) {
                            String wpCode =  adsWpRow.getString("wp_code");
                            // A work point already holding an open exce_086 exception for this
                            // order is not queued again, which keeps repeated runs from adding
                            // duplicates.
                            Optional<DataRowImpl> amoExceOpt = amoExceList.stream().filter(e -> e.getString("wp_code").equals(wpCode)).findAny();
                            if(!amoExceOpt.isPresent()){
                                wpList.add(wpCode);
                            }
                        }

                    }
                }

                // 需移除的例外的工单
                List<DataRow> exceList = new ArrayList<>(16);
                // Example: open exceptions exist for WP1 and WP2 and the current work points are
                // WP2 and WP3; WP1 is closed here, and if isTr holds, WP3 is added below. If the
                // order has no qualifying work points at all, every open exception for it is
                // closed.
                for (DataRowImpl amoExceRow : amoExceList) {
                    if (adsWpTable.isEmpty()) {
                        exceList.add(amoExceRow);
                        continue;
                    }
                    String wpCode = amoExceRow.getString("wp_code");
                    Optional<DataRowImpl> adsWpOpt = adsWpTable.stream().filter(e -> e.getString("wp_code").equals(wpCode)).findAny();
                    if (!adsWpOpt.isPresent()) {
                        exceList.add(amoExceRow);
                    }
                }
                if (exceList.size() > 0) {
                    for (DataRow row3 : exceList) {
                        // Each exception is handled in its own try block, so one failed close is
                        // logged and recorded in result without stopping the rest.
                        try {
                            //移除例外
                            smtExceCommonDbService.removeExcUpdate(row3);
                            //同步移除
                            removeExcSendStartIot(row3);
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                            addException(result, ex);
                        }
                    }
                }
                if (wpList.size() > 0) {
                    for (String wpCode : wpList) {
                        try {
                            // Each insert gets a new exce_hand_inc from the sequence, so the rows
                            // stay distinct even within one run.
                            DataRow excRow =  initalExcRow(adsMoRow, wpCode);
                            smtExceCommonDbService.addExceHandle(excRow);
                            addExcSendStopIot(excRow);
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                            addException(result, ex);
                        }
                    }
                }
            }


        });
        return result;
    }

    @Override
    protected String getExceCode() {
        return "exce_086";
    }

    /**
     * 构建例外记录
     *
     * @param adsMoRow 工单行数据
     * @param wpCode   wp_code
     * @return 例外记录
     */
    protected DataRow initalExcRow(final DataRow adsMoRow, String wpCode) {
        DataRow addData = DataRowImpl.create();
        addData.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
        BsUtils.setColumnCodeAndValueFromRow(addData, adsMoRow, new String[]{
                "org_code", "pl_code"
        });
        addData.setObject("doc_code", adsMoRow.getString("mo_code"));
        addData.setObject("exce_code", getExceCode());
        addData.setObject("exce_hand_stat", 0);
        addData.setObject("exce_info", messageHelper.getAsFormat("smt.msg.1458"));
        addData.setObject("wp_code", wpCode);
        addData.setInt("exce_src",0);
        return addData;
    }

    /**
     * 获取工单的 wp_code 列表
     *
     * @param param
     * @return DataTable
     */
    private DataTable getAdsWp(final DataRow param) {
        DataRow queryData = DataRowImpl.create();
        queryData.setObject("org_code", param.getObject("org_code"));
        queryData.setObject("mo_code", param.getObject("mo_code"));
        String adsMoSql = " select distinct b.wp_code from bs_mo_prog_wp a \n"+
        " inner join bs_mo_tpwp b on a.org_code=b.org_code and a.mo_code=b.mo_code and a.mo_tpwp_id=b.mo_tpwp_id \n"+
        " where a.org_code=:org_code and a.mo_code=:mo_code and a.wp_stat=2 and a.is_cancel<>'y' and a.wp_mtld_stat not in (1,10)";
        return masterDaoHelper.select(adsMoSql, queryData);
    }

    /**
     * 组织结构 阶段初始化
     *
     * @param adsMoTable adsMoTable
     */
    private void phaseInit(final DataTable adsMoTable, Map<String, BigDecimal> phaseMap) {
        adsMoTable.forEach(adsScan -> {
            String orgCode = adsScan.getString("org_code");
            String phaseCode = adsScan.getString("phase_code");
            String key = new StringBuilder(orgCode).append(phaseCode).toString();
            if (phaseMap.containsKey(key))
                return;
            //确认公差
            BigDecimal sp0122 = bsPhasePrmService.getNumeric(orgCode, phaseCode, "mesp0122", true);
            phaseMap.put(key, sp0122);
        });
    }

    /**
     * Reads exceptions of this job's code that are still open (exce_hand_stat 0) for the given
     * organisation and order list.
     */
    private DataTable getAdsExce(final DataRow param) {
        DataRow queryData = DataRowImpl.create();
        queryData.setObject("org_code", param.getObject("org_code"));
        queryData.setObject("mo_codes", param.getObject("mo_codes"));
        queryData.setObject("exce_code", getExceCode());
        queryData.setObject("exce_hand_stat", 0);
        String adsMoSql = " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n"+
        " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n" +
        " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date \n" +
                " from bs_exce_handle a\n" +
                " where a.org_code=:org_code and a.exce_code=:exce_code " +
                " and a.exce_hand_stat = :exce_hand_stat and a.doc_code in(:mo_codes)";
        return masterDaoHelper.select(adsMoSql, queryData);
    }

    /**
     * Selects orders with mo_stat 2 or 3 that have a progress row with no tf_date and at least one
     * tool row with dosage above zero. tb_date falls back to created_date when it is null.
     */
    private DataTable getAdsMo(final DataRow params) {
        DataRow queryData = DataRowImpl.create();
        List<Integer> moStatList = new ArrayList<>(16);
        moStatList.add(2);
        moStatList.add(3);
        queryData.setString("org_code", params.getString("org_code"));
        queryData.setObject("mo_stats", moStatList);
        String adsMoSql = "select a.org_code,a.mo_code,a.phase_code,a.prod_code,b.pl_code,\n" +
                "  case when e.tb_date is null then e.created_date else e.tb_date end tb_date \n" +
                "from bs_mo a  \n" +
                "  inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "  inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                "  inner join bs_mo_prog e on a.org_code=e.org_code and a.mo_code=e.mo_code and e.tf_date is null\n" +
                "where a.org_code=:org_code  and a.mo_stat in (:mo_stats) ";
        adsMoSql += "\n  and exists (select 1 from bs_mo_mn_mtool x where a.org_code=x.org_code and a.mo_code=x.mo_code and x.dosage>0)";
        // Caps each organisation at 100 orders per run; any further orders wait for later runs.
        return masterDaoHelper.selectTop(adsMoSql, queryData, 100);
    }

}
