/*
 * Raises and clears open "exce_009" exception rows for work orders whose special material
 * (mtrl_spcl 2) has not been issued within a per-phase time limit. For each organisation, excute
 * loads candidate orders with getAdsMo and caches the "mesp0054" parameter per phase with
 * initPhasePrm. It then fetches the orders that have a recent issue record through getAdsJy and
 * their open exceptions through getAdsExce. An order with an issue record has all its open
 * exceptions removed. An order with neither an issue record nor an open exception gets a new
 * exception once its change time is older than the limit.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @ClassName SmtExc009Service
 * @Description 高频异常：工单的SPCL物料超过指定时间未出库
 */
public class SmtExc009Service extends BaseExcService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private SmtExceCommonDbService smtExceCommonDbService;


    /**
     * Errors from adding or removing an exception are logged and collected into the result; any
     * other RuntimeException for a row is only logged, and the loop moves on to the next order.
     */
    @Override
    public DataRow excute() {
        DataRow result = DataRowImpl.create();
        // 一次只能查询一个组织，可能存在部分组织，处理失败
        DataRow commParam = DataRowImpl.create();
        commParam.setString("exce_code", getExceCode());
        DataTable aBaseExceOrgTable = getOrgTalbe(commParam);
        // commParam is shared across organisations; org_code and mo_codes are overwritten before
        // the queries that read them.
        for (DataRowImpl orgRow : aBaseExceOrgTable.getRows()) {
            commParam.setString("org_code", orgRow.getString("org_code"));
            // 查询出来含SPCL物料的工单
            DataTable adsMoTable = getAdsMo(commParam);
            // 工单为空 不需要进行迭代查询
            if(adsMoTable.isEmpty()){ continue; }
            // 存放节点获取的公共参数
            Map<String, Integer> sp0054Map = new HashMap<>(16);
            // 加载时间参数
            this.initPhasePrm(adsMoTable.getRows(), sp0054Map);
            // 加工单code转为集合
            List<String> moCods = adsMoTable.stream().map(mo -> mo.getString("mo_code")).collect(Collectors.toList());
            // 获取到存在备料表中的SPCL工单
            commParam.setObject("mo_codes", moCods);
            DataTable adsJyTable = getAdsJy(commParam);
            // 获取异常表中存在的工单
            DataTable adsExceTable = getAdsExce(commParam);
            adsMoTable.forEach(adsMoRow -> {
                try {
                    String amoCode = adsMoRow.getString("mo_code");
                    //判断当前mo 是否存在备料表中
                    boolean isJy = adsJyTable.stream().filter(adsJyRow -> adsJyRow.getString("mo_code").equals(amoCode)).findAny().isPresent();
                    // 判断当前mo 是否存在异常表中
                    boolean isExce = adsExceTable.stream().filter(adsExceRow -> adsExceRow.getString("doc_code").equals(amoCode)).findAny().isPresent();
                    if(isJy){
                        if(isExce){
                            // 可以加入到异常取消
                            List<DataRow> exceRowList = adsExceTable.stream().filter(adsExceRow -> Objects.equals(adsExceRow.getString("doc_code"), amoCode)).collect(Collectors.toList());
                            exceRowList.forEach(aexceRow -> {
                                // 可以加入到异常取消
                                try {
                                    smtExceCommonDbService.removeExcUpdate(aexceRow);
                                    removeExcSendStartIot(aexceRow);
                                } catch (Exception ex1) {
                                    logger.error(ex1.getMessage(), ex1);
                                    addException(result, ex1);
                                }
                            });
                        }
                    } else {
                        // 如果不存在异常表中可以加入到异常表
                        if(!isExce) {
                            // 获取时间参数
                            StringBuilder phaseKey = new StringBuilder(adsMoRow.getString("org_code")).append(adsMoRow.getString("phase_code"));
                            // 变更时间距今超过参数时间
                            if(sp0054Map.get(phaseKey.toString()) * 60 * 1000 < masterDaoHelper.getServerDateTime().getTime() - adsMoRow.getDate("tb_date").getTime()){
                                // 处理异常数据
                                try{
                                    DataRow excRow = this.initalExcRow(adsMoRow);
                                    smtExceCommonDbService.addExceHandle(excRow);
                                    addExcSendStopIot(excRow);
                                }catch(Exception ex) {
                                    logger.error(ex.getMessage(), ex);
                                    addException(result, ex);
                                }
                            }
                        }
                    }
                } catch (RuntimeException e) {
                    logger.error(e.getMessage(), e);
                }
            });
        }
        return result;
    }

    @Override
    protected String getExceCode() {
        return "exce_009";
    }

    /**
     * The row carries no device code; the message names one special material of the order found by
     * getMtrlCode.
     */
    protected DataRow initalExcRow(final DataRow adsMoDataRow) {
        DataRow addData = DataRowImpl.create();
        addData.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
        addData.setObject("org_code", adsMoDataRow.getString("org_code"));
        // 获取工单对应线体 没有线体就给个空字符串 不给null
        addData.setObject("pl_code", DataRowUtils.getStringOrDef(adsMoDataRow, "pl_code", ""));
        addData.setObject("doc_code", adsMoDataRow.getString("mo_code"));
        addData.setObject("exce_code", getExceCode());
        // 具体信息需要查询批量信息，可能存在多个物料
        String info = messageHelper.getAsFormat("smt.msg.0105", new Object[]{getMtrlCode(adsMoDataRow)});
        addData.setObject("exce_info", info);
        addData.setObject("exce_hand_stat", 0);
        addData.setInt("exce_src", 0);
        return addData;
    }

    /**
     * Returns distinct order codes with a special-material issue dated in the last 90 days of
     * server time; orders missing from it are treated as still waiting for issue.
     */
    private DataTable getAdsJy(final DataRow param) {
        DataRow queryData = DataRowImpl.create();
        // 只查最近90天的出库记录
        queryData.setObject("date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 90));
        queryData.setObject("mtrl_spcl", 2);
        queryData.setObject("org_code", param.getObject("org_code"));
        queryData.setObject("mo_codes", param.getObject("mo_codes"));
        String adsMoSql = " select distinct mn_code mo_code  from bs_mn_lpn " +
                "where org_code=:org_code and mn_code in (:mo_codes)  " +
                "and mtrl_spcl = :mtrl_spcl and mn_out_date >= :date";
        return masterDaoHelper.select(adsMoSql, queryData);
    }

    private DataTable getAdsExce(final DataRow param) {
        DataRow queryData = DataRowImpl.create();
        queryData.setObject("org_code", param.getObject("org_code"));
        queryData.setObject("exce_hand_stat", 0);
        queryData.setObject("mo_codes", param.getObject("mo_codes"));
        queryData.setObject("exce_code", getExceCode());
        String adsMoSql = " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n" +
                " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n" +
                " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date \n" +
                " from bs_exce_handle a\n" +
                " where a.org_code=:org_code and a.exce_hand_stat = :exce_hand_stat \n" +
                " and a.doc_code in(:mo_codes) and a.exce_code = :exce_code ";
        return masterDaoHelper.select(adsMoSql, queryData);
    }

    /**
     * Skips keys already present, so each organisation plus phase value is fetched once per
     * organisation pass.
     */
    private void initPhasePrm(List<DataRowImpl> adsMoList, Map<String, Integer> sp0054Map) {
        for (DataRow adsMoRow : adsMoList) {
            StringBuilder phaseKey = new StringBuilder(adsMoRow.getString("org_code")).append(adsMoRow.getString("phase_code"));
            String key = phaseKey.toString();
            Integer sp0054 = null;
            if(sp0054Map.containsKey(key.toString())){
                continue;
            }
            sp0054 = bsPhasePrmService.getInt(adsMoRow.getString("org_code"), adsMoRow.getString("phase_code"), "mesp0054", true);
            sp0054Map.put(key, sp0054);
        }
    }

    /**
     * Selects unlocked orders in state 2 or 3 on phase type 2 with at least one material location
     * for a special material; tb_date falls back to created_date, and selectTop is given 100.
     */
    private DataTable getAdsMo(final DataRow param) {
        DataRow queryData = DataRowImpl.create();
        List<Integer> moStatList = new ArrayList<>(16);
        moStatList.add(2);
        moStatList.add(3);
        queryData.setObject("mo_stats", moStatList);
        queryData.setObject("phase_type", 2);
        queryData.setObject("mtrl_spcl", 2);
        queryData.setObject("is_tf_lock", "n"); // 未锁定的工单
        queryData.setObject("org_code", param.getObject("org_code"));
        queryData.setObject("is_prod_scan", "n");
        String adsMoSql = "select a.org_code,a.mo_code,b.pl_code,a.phase_code, case when e.tb_date is null then e.created_date else e.tb_date end tb_date\n" +
                "from bs_mo a  \n" +
                "  inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "  inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                "  inner join bs_mo_prog e on a.org_code=e.org_code and a.mo_code=e.mo_code and e.tf_date is null\n" +
                "where a.org_code=:org_code\n" +
                "  and a.mo_stat in(:mo_stats)   and c.phase_type =:phase_type and a.is_tf_lock= :is_tf_lock\n" +
                "  and exists(select 1 from bs_mo_mtrlloc x,bs_mtrl y where x.org_code=y.org_code " +
                "  and x.mtrl_code=y.mtrl_code and y.mtrl_spcl= :mtrl_spcl and a.org_code=x.org_code " +
                " and a.mo_code=x.mo_code)";
        return masterDaoHelper.selectTop(adsMoSql, queryData, 100);
    }

    /**
     * Returns the largest special material code among the order's material locations, or null when
     * there is none; with several, only that one is named.
     */
    private String getMtrlCode(final DataRow param) {
        DataRow queryData = DataRowImpl.create();
        queryData.setObject("mtrl_spcl", 2);
        queryData.setObject("mo_code", param.getObject("mo_code"));
        String sql = " select max(y.mtrl_code) mtrl_code  from bs_mo_mtrlloc x,bs_mtrl y where x.org_code=y.org_code " +
                "and x.mtrl_code=y.mtrl_code and y.mtrl_spcl = :mtrl_spcl and x.mo_code=:mo_code";
        DataRow mtrlRow = masterDaoHelper.selectOne(sql, queryData);
        return mtrlRow.existsAndNotEmpty("mtrl_code") ? mtrlRow.getString("mtrl_code") : null;
    }
}
