/*
 * Raises and clears open "exce_006" exception rows for work orders whose feeding results have not
 * come back from the MES within a per-phase time limit. For each organisation from getOrgTalbe,
 * excute gathers three sets of rows: the candidate work-order/line/device rows from getAdsMo, the
 * latest feed per combination from the last two hours from getIotTwoHour, and the open exceptions
 * for those orders from getAdsExce. Each combination is checked against the "mesp0053" phase
 * parameter. A stale one gets a new exception from initalExcRow plus a stop message, and a fresh
 * one with an open exception has it removed plus a start message.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * @ClassName SmtExc006Service
 * @Description 上料异常：访问mes变更同步信息时间超过指定时间未回读上料结果
 */
public class SmtExc006Service extends BaseExcService {

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private SmtExceCommonDbService smtExceCommonDbService;

    @Autowired
    protected FormatHelper formatHelper;

    /**
     * Failures while adding or removing one exception are logged and collected into the returned
     * row through addException, so one bad combination does not stop the other orders or
     * organisations.
     */
    @Override
    public DataRow excute() {
        DataRow result = DataRowImpl.create();
        // 一次只能查询一个组织，可能存在部分组织，处理失败
        DataRow commParam = DataRowImpl.create();
        commParam.setString("exce_code", getExceCode());
        DataTable aBaseExceOrgTable = getOrgTalbe(commParam);
        aBaseExceOrgTable.forEach(orgData -> {
            commParam.setString("org_code", orgData.getString("org_code"));
            // 查询出来所有的上料变更工单
            DataTable adsMoTable = getAdsMo(commParam);
            // 工单为空 不需要进行迭代查询
            if(adsMoTable.isEmpty()){ return; }
            // 指定时间内有上料信息
            DataTable adsIotTable = this.getIotTwoHour(commParam);
            // 加工单code转为集合
            List<String> moCods = adsMoTable.stream().map(mo -> mo.getString("mo_code")).collect(Collectors.toList());
            // 存放节点获取的公共参数
            Map<String, Integer> sp0053Map = new HashMap<>(16);
            // 查询出来未处理的异常
            commParam.setObject("mo_codes", moCods);
            // mo_codes was just set from this pass's order list, so only open exceptions for
            // orders loaded now are returned.
            DataTable adsExceTable = getAdsExce(commParam);
            adsMoTable.forEach(adsMo -> {
                // 获取时间参数
                StringBuilder phaseKey = new StringBuilder(adsMo.getString("org_code")).append(adsMo.getString("phase_code"));
                String key = phaseKey.toString();
                // The parameter is fetched once per organisation plus phase key and cached in
                // sp0053Map, which lives for one organisation pass; later rows with the same key
                // skip bsPhasePrmService.
                Integer sp0053 = null;
                if(sp0053Map.containsKey(key)){
                    sp0053 = sp0053Map.get(key);
                } else {
                    sp0053 = bsPhasePrmService.getInt(adsMo.getString("org_code"), adsMo.getString("phase_code"), "mesp0053", true);
                    sp0053Map.put(key, sp0053);
                }
                // Stops at the first open exception matching order, line and device; with no match
                // isExistExce ends false and exceDataRow stays an empty row.
                boolean isExistExce = false;
                DataRow exceDataRow = DataRowImpl.create();
                if(!adsExceTable.isEmpty()){
                    for (int i = 0; i < adsExceTable.size(); i++) {
                        DataRow exce = adsExceTable.get(i);
                        isExistExce = adsMo.getString("mo_code").equals(exce.getString("doc_code")) &&
                                adsMo.getString("pl_code").equals(exce.getString("pl_code")) &&
                                adsMo.getString("dev_code").equals(exce.getString("dev_code"));
                        if(isExistExce){
                            exceDataRow = exce;
                            break;
                        }
                    }
                }
                // getIotTwoHour groups by order, line and device, so at most one feed row can
                // match here.
                DataRow iotDataRow = adsIotTable.stream().filter(iot -> adsMo.getString("mo_code").equals(iot.getString("mo_code")) &&
                        adsMo.getString("pl_code").equals(iot.getString("pl_code")) &&
                        adsMo.getString("dev_code").equals(iot.getString("dev_code"))).findFirst().orElse(null);
                if(iotDataRow != null){
                    // 最后上料时间早于 当前时间 - (参数时间 * 60 * 1000毫秒)
                    boolean isLet = iotDataRow.getDate("created_date").getTime() < masterDaoHelper.getServerDateTime().getTime() - (sp0053Map.get(key) * 60 * 1000);
                    if(isLet){
                        // 如果不存在才进行添加
                        if(!isExistExce){
                            // 处理异常数据
                            DataRow parm = DataRowImpl.create();
                            // Passing the feed row lets initalExcRow put the last feed time into
                            // the message.
                            parm.setObject("ads_mo", adsMo);
                            parm.setObject("ads_iot", iotDataRow);
                            try{
                                DataRow excRow = this.initalExcRow(parm);
                                smtExceCommonDbService.addExceHandle(excRow);
                                addExcSendStopIot(excRow);
                            }catch(Exception ex) {
                                logger.error(ex.getMessage(), ex);
                                addException(result, ex);
                            }
                        }
                    } else {
                        // 如果处于异常状态下的，进行异常取消掉
                        if(isExistExce) {
                            // 删除异常和补料恢复数据
                            try {
                                // A feed within the limit means results are arriving, so the open
                                // exception is removed and a start message is sent for that row.
                                smtExceCommonDbService.removeExcUpdate(exceDataRow);
                                removeExcSendStartIot(exceDataRow);
                            } catch (Exception ex) {
                                logger.error(ex.getMessage(), ex);
                                addException(result, ex);
                            }
                        }
                    }
                } else {
                    // 代表目前mes未返回任何数据
                    // 判断 变更时间 早于 当前时间 - (参数时间 * 60 * 1000毫秒)
                    boolean isTr = adsMo.getDate("tb_date").getTime() < masterDaoHelper.getServerDateTime().getTime() - (sp0053Map.get(key) * 60 * 1000);
                    // With no feed in the last two hours the change time tb_date is measured
                    // instead, with the same minute arithmetic; this branch never removes an
                    // existing exception.
                    if(isTr){
                        if(!isExistExce){
                            // 处理异常数据
                            DataRow parm = DataRowImpl.create();
                            // Only ads_mo is set, so the message shows "-" in place of a feed
                            // time.
                            parm.setObject("ads_mo", adsMo);
                            try{
                                DataRow excRow = this.initalExcRow(parm);
                                smtExceCommonDbService.addExceHandle(excRow);
                                addExcSendStopIot(excRow);
                            }catch(Exception ex) {
                                logger.error(ex.getMessage(), ex);
                                addException(result, ex);
                            }
                        }
                    }
                }
            });
        });
        return result;
    }


    @Override
    protected String getExceCode() {
        return "exce_006";
    }

    /**
     * Builds an unhandled row (exce_hand_stat 0, exce_src 0) with a new "exce_hand_inc" sequence
     * value; state 0 is what getAdsExce filters on, which is how later runs find it as still open.
     */
    protected DataRow initalExcRow(final DataRow dataRow) {
        DataRow adsIotDataRow = null;
        // ads_iot is absent for combinations with no feed in the last two hours.
        if(dataRow.existsAndNotEmpty("ads_iot")){
            adsIotDataRow = dataRow.getObject("ads_iot", DataRow.class);
        }
        DataRow adsMoDataRow = dataRow.getObject("ads_mo", DataRow.class);
        DataRow addData = DataRowImpl.create();
        addData.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
        addData.setObject("org_code", adsMoDataRow.getString("org_code"));
        addData.setObject("doc_code", adsMoDataRow.getString("mo_code"));
        addData.setObject("exce_code", getExceCode());
        addData.setObject("dev_code", adsMoDataRow.getString("dev_code"));
        addData.setObject("pl_code", adsMoDataRow.getString("pl_code"));
        String info = messageHelper.getAsFormat("smt.msg.0103", new Object[]{adsMoDataRow.getString("dev_code"),
                         adsIotDataRow == null ? "-" : formatHelper.formatDateTime(adsIotDataRow.getDate("created_date"))});
        addData.setObject("exce_info",info);
        addData.setObject("exce_hand_stat", 0);
        addData.setInt("exce_src",0);
        return addData;
    }

    /**
     * 获取两个小时内 MES给的补料情况
     */
    private DataTable getIotTwoHour(final DataRow param) {
        DataRow queryData = DataRowImpl.create();
        // 当前时间向前两个小时
        Calendar instance = Calendar.getInstance();
        // Uses server time so the window matches the times compared in excute; a server time of
        // 14:30 gives a lower bound of 12:30.
        instance.setTime(masterDaoHelper.getServerDateTime());
        instance.add(Calendar.HOUR_OF_DAY, -2);
        queryData.setObject("date", instance.getTime());
        queryData.setObject("org_code", param.getString("org_code"));
        // Grouping with max(created_date) yields one row per order, line and device holding its
        // latest feed time.
        String adsMoSql = " select  mo_code,dev_code,pl_code,max(created_date) created_date from bs_iot_data " +
                " where org_code=:org_code and created_date>=:date group by mo_code,pl_code,dev_code";
        return masterDaoHelper.select(adsMoSql, queryData);
    }

    private DataTable getAdsExce(final DataRow param) {
        DataRow queryData = DataRowImpl.create();
        queryData.setObject("org_code", param.getString("org_code"));
        queryData.setObject("exce_hand_stat", 0);
        queryData.setObject("exce_code", getExceCode());
        queryData.setObject("mo_codes", param.getObject("mo_codes"));
        String adsMoSql = " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n" +
                " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n" +
                " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date \n" +
                " from bs_exce_handle a\n" +
                " where a.org_code=:org_code and a.exce_hand_stat = :exce_hand_stat \n" +
                " and a.doc_code in(:mo_codes) and a.exce_code = :exce_code ";
        return masterDaoHelper.select(adsMoSql, queryData);
    }

    /**
     * 获取正在上料的变更工单
     */
    private DataTable getAdsMo(final DataRow param) {
        // Selects orders in state 1 or 2 on phase type 2 that are not locked, paired with each
        // device on the scheduled line that has material locations for the order, is not a
        // virtual-device model and has is_bjoint 'y'.
        DataRow queryData = DataRowImpl.create();
        List<Integer> moStatList = new ArrayList<>(16);
        moStatList.add(1);
        moStatList.add(2);
        queryData.setObject("mo_stats", moStatList);
        queryData.setObject("phase_type", 2);
        queryData.setObject("is_vm_dev", "n");
        queryData.setObject("is_bjoint", "y");
        queryData.setObject("is_tf_lock", "n");
        queryData.setObject("org_code", param.getObject("org_code"));
        // tb_date falls back to the progress row's created_date when empty; only progress rows
        // with no tf_date are joined.
        String adsMoSql = " select a.org_code,a.mo_code,a.phase_code,b.pl_code,d.dev_code ,\n" +
                "  case when e.tb_date is null then e.created_date else e.tb_date end tb_date\n" +
                " from bs_mo a  \n" +
                "  inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "  inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                "  inner join bs_pl_dev d on b.org_code=d.org_code and b.pl_code=d.pl_code   \n" +
                "  inner join bs_mo_prog e on a.org_code=e.org_code and a.mo_code=e.mo_code and e.tf_date is null\n" +
                " where a.org_code=:org_code and a.mo_stat in(:mo_stats) and c.phase_type = :phase_type" +
                "  and a.is_tf_lock= :is_tf_lock \n" +
                "  and exists(select 1 from bs_mo_mtrlloc x where a.org_code=x.org_code and a.mo_code=x.mo_code " +
                "  and b.pl_code=x.pl_code and d.dev_code=x.dev_code)\n" +
                "  and exists(select 1 from bs_dev x,bs_dev_md y where x.org_code=y.org_code " +
                "  and x.dmd_code=y.dmd_code and d.org_code=x.org_code and d.dev_code=x.dev_code " +
                "  and y.is_vm_dev = :is_vm_dev and x.is_bjoint=:is_bjoint)";
        // selectTop is given 100, capping the rows handled per organisation in one run.
        return masterDaoHelper.selectTop(adsMoSql, queryData, 100);
    }
}
