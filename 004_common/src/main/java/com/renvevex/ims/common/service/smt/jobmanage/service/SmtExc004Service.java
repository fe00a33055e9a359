/*
 * Flags SMT work orders in phase type 2 whose summed progress quantity t_qty exceeds the planned
 * p_qty by a rule chosen through phase parameter mesp0097, under exception code exce_004. For each
 * factory from getOrgTalbe, excute loads grouped order rows. It reads the order's open
 * bs_exce_handle rows through getAdsExceTable. It then either creates one record, via
 * initalExcRow, addExceHandle and addExcSendStopIot, or closes the open ones via removeExcUpdate
 * and removeExcSendStartIot. Phase parameters are cached per factory and phase for the whole run.
 * Failures are logged and added to the returned result without stopping the loop.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * SMT异常定时任务检查服务
 **/
public class SmtExc004Service extends BaseExcService {


    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private SmtExceCommonDbService smtExceCommonDbService;

    @Override
    public DataRow excute() {
        DataRow result = DataRowImpl.create();
        //获取工厂
        DataRow commParam = DataRowImpl.create();
        commParam.setString("exce_code", getExceCode());
        DataTable aBaseExceOrgTable = getOrgTalbe(commParam);
        // An order needs at least one bs_mo_smt row and one bs_mo_prog row. t_qty sums all its
        // progress rows, and pl_code is the largest line code among them.
        String adsMoSql = "select a.org_code,a.mo_code,a.phase_code,a.p_qty,sum(e.t_qty) t_qty,max(e.pl_code) pl_code\n" +
                "from bs_mo a inner join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "  inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                "  inner join bs_mo_prog e on a.org_code=e.org_code and a.mo_code=e.mo_code\n" +
                "where a.org_code=:org_code and a.mo_stat in(2,3) and c.phase_type = 2\n" +
                " and a.is_tf_lock = 'n'\n" +
                "  group by a.org_code,a.mo_code,a.phase_code,a.p_qty";
        // From here commParam carries only org_code, which is overwritten for each factory.
        commParam.clear();
        //配置单位缓存
        Map<String, Integer> sp0097Map = new HashMap<String, Integer>(16);
        //点料误差缓存
        Map<String, Integer> sp0098Map = new HashMap<String, Integer>(16);
        //点料误差率缓存
        Map<String, BigDecimal> sp0099Map = new HashMap<String, BigDecimal>(16);
        //获执行异常数据.
        aBaseExceOrgTable.forEach(aBaseExceOrg -> {
            commParam.setString("org_code", aBaseExceOrg.getString("org_code"));
            DataTable adsMoTable = masterDaoHelper.select(adsMoSql, commParam);
            if (!adsMoTable.isEmpty()) {
                adsMoTable.forEach(
                        adsMo -> {
                            //获执行异常数据.
                            DataTable adsExceTable = getAdsExceTable(adsMo);
                            StringBuilder phaseKey = new StringBuilder(adsMo.getString("org_code")).append(adsMo.getString("phase_code"));
                            String key = phaseKey.toString();
                            //获取工序的参数（mesp0097）
                            Integer sp0097 = null;
                            if (sp0097Map.containsKey(key.toString())) {
                                sp0097 = sp0097Map.get(key);
                            } else {
                                sp0097 = bsPhasePrmService.getInt(adsMo.getString("org_code"),
                                        adsMo.getString("phase_code"), "mesp0097", true);
                                sp0097Map.put(key, sp0097);
                            }
                            //p_qty>=t_qty 时不判断
                            if (!NumberUtils.greaterEqual(adsMo.getNumeric("p_qty"),
                                    adsMo.getNumeric("t_qty")) && sp0097 != 0) {
                                // An order that already has an open record is left as is, so a
                                // record is created only once while the overrun lasts.
                                if (adsExceTable.isEmpty()) {
                                    //获取工序的参数（mesp0098、mesp0099）
                                    int sp0098 = 0;
                                    BigDecimal sp0099 = BigDecimal.ZERO;
                                    if (sp0098Map.containsKey(key)) {
                                        sp0098 = sp0098Map.get(key);
                                    } else {
                                        sp0098 = bsPhasePrmService.getInt(adsMo.getString("org_code"),
                                                adsMo.getString("phase_code"), "mesp0098", true);
                                        sp0098Map.put(key, sp0098);
                                    }
                                    if (sp0099Map.containsKey(key)) {
                                        sp0099 = sp0099Map.get(key);
                                    } else {
                                        sp0099 = bsPhasePrmService.getNumericDef(adsMo.getString("org_code"),
                                                adsMo.getString("phase_code"), "mesp0099", BigDecimal.ZERO);
                                        sp0099Map.put(key, sp0099);
                                    }
                                    // Two tolerance limits are computed. For example, with p_qty
                                    // 100, mesp0098 5 and mesp0099 10, qtyOne is 105 and qtyTwo is
                                    // 100 × 1.10 = 110. A t_qty of 108 then triggers mode 2 but
                                    // not mode 3 or 4.
                                    BigDecimal qtyOne = NumberUtils.add(adsMo.getNumeric("p_qty"), sp0098);
                                    BigDecimal qtyTwo = NumberUtils.multiply(adsMo.getNumeric("p_qty"),
                                            NumberUtils.add(BigDecimal.ONE, NumberUtils.divide(sp0099, new BigDecimal(100))));

                                    //sp0097=1直接触发，2超误差数量，3超误差率，4超两者较大值
                                    boolean flg = false;
                                    // Mode 4 compares against the larger of the two limits. Any
                                    // other mesp0097 value leaves flg false, so no record is added
                                    // and none is closed.
                                    if (sp0097 == 1) {
                                        flg = true;
                                    } else if (sp0097 == 2 && NumberUtils.greater(adsMo.getNumeric("t_qty"), qtyOne)) {
                                        flg = true;
                                    } else if (sp0097 == 3 && NumberUtils.greater(adsMo.getNumeric("t_qty"), qtyTwo)) {
                                        flg = true;
                                    } else if (sp0097 == 4 && NumberUtils.greater(adsMo.getNumeric("t_qty"),
                                            (NumberUtils.greater(qtyOne, qtyTwo) ? qtyOne : qtyTwo))) {
                                        flg = true;
                                    }
                                    //添加执行异常.
                                    if (flg) {
                                        try {
                                            DataRow excRow = initalExcRow(adsMo);
                                            smtExceCommonDbService.addExceHandle(excRow);
                                            addExcSendStopIot(excRow);
                                        } catch (Exception ex) {
                                            logger.error(ex.getMessage(), ex);
                                            addException(result, ex);
                                        }
                                    }
                                }
                            } else {
                                //更新执行异常状态.
                                if (adsExceTable.isNotEmpty()) {
                                    adsExceTable.stream().forEach(exceDataRow -> {
                                        try {
                                            smtExceCommonDbService.removeExcUpdate(exceDataRow);
                                            removeExcSendStartIot(exceDataRow);
                                        } catch (Exception ex) {
                                            logger.error(ex.getMessage(), ex);
                                            addException(result, ex);
                                        }
                                    });
                                }
                            }
                        });
            }
        });
        return result;
    }

    @Override
    protected String getExceCode() {
        return "exce_004";
    }


    /**
     * pl_code falls back to "" when the aggregate gave none. p_qty and t_qty fill the smt.msg.0102
     * placeholders. exce_hand_stat 0 makes the record visible to getAdsExceTable on later runs.
     */
    protected DataRow initalExcRow(final DataRow adsLdDataRow){
        DataRow addData = DataRowImpl.create();
        addData.setLong("exce_hand_inc",masterDaoHelper.getSequenceValue("exce_hand_inc"));
        addData.setObject("org_code",adsLdDataRow.getString("org_code"));
        addData.setObject("pl_code",DataRowUtils.getStringOrDef(adsLdDataRow,"pl_code",""));
        addData.setObject("doc_code",adsLdDataRow.getString("mo_code"));
        addData.setObject("exce_code",getExceCode());
        String info = this.messageHelper.getAsFormat("smt.msg.0102", new Object[]{
                adsLdDataRow.getString("p_qty"), adsLdDataRow.getString("t_qty")});
        addData.setObject("exce_info",info);
        addData.setObject("exce_hand_stat",0);
        addData.setInt("exce_src",0);
        return addData;
    }

    /**
     * Selects only open (exce_hand_stat 0) exce_004 records of one order, matched by org_code and
     * doc_code.
     */
    private DataTable getAdsExceTable(final DataRow adsMo){
        DataRow params = DataRowImpl.create();
        params.setString("org_code",adsMo.getString("org_code"));
        params.setString("mo_code",adsMo.getString("mo_code"));
        params.setString("exce_code",getExceCode());
        params.setInt("exce_hand_stat",0);
        String adsExceSql = " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n " +
                "a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n " +
                "a.exce_hand_user, a.is_auto_handle, a.auto_handle_date \n" +
                " from bs_exce_handle a\n" +
                " where a.org_code=:org_code and a.doc_code =:mo_code \n" +
                " and a.exce_code=:exce_code and a.exce_hand_stat = :exce_hand_stat ";
        return masterDaoHelper.select(adsExceSql, params);
    }

}
