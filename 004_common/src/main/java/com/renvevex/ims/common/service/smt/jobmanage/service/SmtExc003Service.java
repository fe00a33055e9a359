/*
 * Scans work orders in each factory returned by getOrgTalbe for exception code exce_003 and keeps
 * open exception records in step with negative line-side remainders. excute loads up to 100
 * candidate orders per factory through getAdsMo, and filterMo handles each order. filterMo
 * compares the order's negative mes_mo_mtrl_ld rows with its open bs_exce_handle rows, matching
 * them by a wp/dev/sub/pos key. Unmatched remainders become new records through initalExcRow,
 * addExceHandle and addExcSendStopIot. Unmatched open records are closed through removeExcUpdate
 * and removeExcSendStartIot. Each failure is logged and added to the returned result, and
 * processing continues.
 */
package com.renvevex.ims.common.service.smt.jobmanage.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.BaseExcService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

public class SmtExc003Service extends BaseExcService {

    @Autowired
    private SmtExceCommonDbService smtExceCommonDbService;

    @Override
    public DataRow excute() {
        // Holds no business data; it only gathers the exceptions that addException records, so one
        // failing row does not stop the rest of the run.
        DataRow result = DataRowImpl.create();
        //获取工厂
        DataRow commParam = DataRowImpl.create();
        commParam.setString("exce_code", getExceCode());
        DataTable aBaseExceOrgTable = getOrgTalbe(commParam);
        //获执行异常数据.
        aBaseExceOrgTable.forEach(orgData -> {
            // commParam is shared across iterations, so each pass overwrites org_code before the
            // query that reads it.
            commParam.setString("org_code", orgData.getString("org_code"));
            //获取满足条件的工单数据
            DataTable adsMoTable = getAdsMo(commParam);
            if (!adsMoTable.isEmpty()) {
                //根据工单与线边余数对比，找出线边余数为负数的工单（是否触发行动）
                adsMoTable.forEach(adsMo -> this.filterMo(adsMo, result));
            }
        });
        return result;
    }

    @Override
    protected String getExceCode() {
        return "exce_003";
    }


    /**
     * 功能：初始化业务数据
     **/
    protected DataRow initalExcRow(final DataRow adsLdDataRow) {
        DataRow addData = DataRowImpl.create();
        addData.setLong("exce_hand_inc", masterDaoHelper.getSequenceValue("exce_hand_inc"));
        addData.setObject("doc_code", adsLdDataRow.getString("mo_code"));
        addData.setObject("exce_code", getExceCode());
        BsUtils.setColumnCodeAndValueFromRow(addData, adsLdDataRow, new String[]{"org_code",
                "wp_code", "dev_code", "sub_code", "pos_code", "pl_code"});
        String info = this.messageHelper.getAsFormat("smt.msg.0101",
                new Object[]{adsLdDataRow.getString("dev_code"),
                        adsLdDataRow.getString("sub_code"),
                        adsLdDataRow.getString("pos_code"),
                        adsLdDataRow.getString("remain_qty")});
        addData.setObject("exce_info", info);
        addData.setObject("exce_hand_stat", 0);
        addData.setInt("exce_src", 0);
        return addData;
    }

    /**
     * Returns at most 100 rows. Under SQL precedence, AND binds tighter than OR, so the mo_type
     * condition admits mo_type 0 regardless of include_pos, or mo_type 1 or 2 only when
     * include_pos is 1.
     */
    private DataTable getAdsMo(final DataRow param) {
        DataRow queryData = DataRowImpl.create();
        List<Integer> moStatList = new ArrayList<>(16);
        moStatList.add(2);
        moStatList.add(3);
        queryData.setObject("org_code", param.getObject("org_code"));
        queryData.setObject("mo_stats", moStatList);
        queryData.setObject("phase_type", 3);
        queryData.setObject("mo_type", 0);
        queryData.setObject("include_pos", 1);
        queryData.setObject("is_tf_lock", "n");

        // The first branch takes orders in status 2 or 3. Because it filters on c.phase_type <> 3,
        // an order with no matching bs_phase row gives NULL and drops out. The second branch takes
        // status-1 orders that are neither cancelled nor finished, only if smt_dev_tf holds a row
        // with dev_tf_stat 2 for the same order and scheduled pl_code.
        String adsMoSql = "select a.org_code,a.wplan_code,a.mo_code,a.phase_code,c.phase_type\n" +
                "from bs_mo a  left join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                "  left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                "where a.org_code=:org_code\n" +
                "  and a.mo_stat in(:mo_stats) and c.phase_type <> :phase_type  and a.is_tf_lock= :is_tf_lock \n" +
                "  and 1 = case when a.mo_type = :mo_type or a.mo_type in (1,2) and a.include_pos = :include_pos then 1 else 0 end \n" +
                "union all \n" +
                "select a.org_code,a.wplan_code,a.mo_code,a.phase_code,c.phase_type\n" +
                " from bs_mo a inner join bs_mo_smt b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                " inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                " inner join bs_mo_sched d on a.org_code=d.org_code and a.mo_code=d.mo_code\n" +
                " where a.org_code=:org_code  and a.mo_stat = 1 and c.phase_type <>3 and a.is_tf_lock=:is_tf_lock \n" +
                "and a.is_cancel='n' and a.is_over='n'\n" +
                " and 1=case when a.mo_type = :mo_type or a.mo_type in (1,2)\n" +
                " and a.include_pos=:include_pos then 1 else 0 end\n" +
                " and exists(select 1 from smt_dev_tf x where a.org_code=x.org_code and a.mo_code=x.mo_code_t\n" +
                " and d.pl_code=x.pl_code and x.dev_tf_stat=2) \n";
        return masterDaoHelper.selectTop(adsMoSql, queryData, 100);
    }

    /**
     * Reads open records first, so both the add and the remove decisions below compare against the
     * same snapshot.
     */
    private void filterMo(DataRow adsMo, final DataRow result) {
        DataRow params = DataRowImpl.create();
        params.setObject("org_code", adsMo.getString("org_code"));
        params.setObject("mo_code", adsMo.getString("mo_code"));
        params.setObject("exce_code", getExceCode());
        params.setObject("exce_hand_stat", 0);

        String adsExceSql = " select a.global_id, a.exce_hand_inc, a.org_code, a.doc_code, a.exce_code,a.wp_code,\n" +
                " a.pl_code,a.dev_code, a.sub_code,a.pos_code,a.lpn_id,a.lpn,a.mtrl_code,a.exce_hand_stat,\n" +
                " a.exce_hand_user, a.is_auto_handle, a.auto_handle_date\n" +
                " from bs_exce_handle a\n" +
                " where a.org_code=:org_code and a.doc_code =:mo_code \n" +
                " and a.exce_code=:exce_code and a.exce_hand_stat = :exce_hand_stat ";
        DataTable adsExceMoTable = masterDaoHelper.select(adsExceSql, params);
        String addWhere = "";
        // phase_type comes from getAdsMo. For phase 2, only the newest ld_inc of each
        // mo/dev/pos/main_code group counts. The window maximum is computed before the remain_qty
        // filter, so a group whose newest row is not negative yields nothing.
        if (2 == adsMo.getInt("phase_type")) {
            addWhere = "and ld_inc=ld_inc_max";
        }
        // Rows dated before this cutoff are ignored. The cutoff comes from the database server
        // time and 60, not from the application clock.
        Date beforeDate = CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 60);
        params.setDate("before_date", beforeDate);
        //获取工单 对应的最后一笔线边余数为负数的确认放过数据
        String adsLdSql = "select * from (\n" +
                "select org_code,mo_code,wp_code,dev_code,pl_code,sub_code,pos_code,lpn_id,lpn,remain_qty,ld_inc,\n" +
                "  max(ld_inc) over(partition by mo_code,dev_code,pos_code ,main_code) ld_inc_max \n" +
                "from mes_mo_mtrl_ld \n" +
                "where org_code=:org_code and mo_code=:mo_code\n" +
                "  and ld_stat=1 and ld_date>=:before_date) a  where  remain_qty < 0 \n" + addWhere;
        DataTable adsLdMoTable = masterDaoHelper.select(adsLdSql, params);
        // With no negative remainder left, every open record of this order is closed.
        if (adsLdMoTable.isEmpty()) {
            if (!adsExceMoTable.isEmpty()) {
                adsExceMoTable.forEach(adsExceDataRow -> {
                    try {
                        smtExceCommonDbService.removeExcUpdate(adsExceDataRow);
                        removeExcSendStartIot(adsExceDataRow);
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                        addException(result, ex);
                    }
                });
            }
        } else {
            //如果是空不能判断用汉字处理
            if (!adsExceMoTable.isEmpty()) {
                List<DataRowImpl> adsLdList = adsLdMoTable.getRows();
                List<DataRowImpl> adsExceList = adsExceMoTable.getRows();
                adsLdList.forEach(adsLd -> {
                    // Null parts become "-". For example, wp W1, dev null, sub S2 and pos P3 give
                    // the key "W1-S2P3". The open records below are keyed the same way so the two
                    // lists can be compared.
                    StringBuilder key = new StringBuilder();
                    key.append(null == adsLd.getObject("wp_code") ? "-" : adsLd.getString("wp_code"));
                    key.append(null == adsLd.getObject("dev_code") ? "-" : adsLd.getString("dev_code"));
                    key.append(null == adsLd.getObject("sub_code") ? "-" : adsLd.getString("sub_code"));
                    key.append(null == adsLd.getObject("pos_code") ? "-" : adsLd.getString("pos_code"));
                    adsLd.setString("key", key.toString());
                });
                adsExceList.forEach(adsExce -> {
                    StringBuilder key = new StringBuilder();
                    key.append(null == adsExce.getObject("wp_code") ? "-" : adsExce.getString("wp_code"));
                    key.append(null == adsExce.getObject("dev_code") ? "-" : adsExce.getString("dev_code"));
                    key.append(null == adsExce.getObject("sub_code") ? "-" : adsExce.getString("sub_code"));
                    key.append(null == adsExce.getObject("pos_code") ? "-" : adsExce.getString("pos_code"));
                    adsExce.setString("key", key.toString());
                });

                // Remainders whose key matches no open record need a new record. The reverse
                // filter finds open records with no remaining negative row, which are closed. Keys
                // present in both lists are left untouched.
                List<DataRowImpl> addExceList = adsLdList.stream().parallel()
                        .filter(adsLd -> adsExceList.stream().noneMatch(adsExce -> Objects.equals(adsLd.getObject("key"),
                                adsExce.getObject("key")))).collect(Collectors.toList());
                List<DataRowImpl> removeExceList = adsExceList.stream().parallel()
                        .filter(adsExce -> adsLdList.stream().noneMatch(adsLd -> Objects.equals(adsExce.getObject("key"),
                                adsLd.getObject("key")))).collect(Collectors.toList());
                if (!addExceList.isEmpty()) {
                    addExceList.forEach(addExce -> {
                        try {
                            DataRow excRow = this.initalExcRow(addExce);
                            smtExceCommonDbService.addExceHandle(excRow);
                            addExcSendStopIot(excRow);
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                            addException(result, ex);
                        }
                    });
                }
                if (!removeExceList.isEmpty()) {
                    removeExceList.forEach(removeExce -> {
                        try {
                            smtExceCommonDbService.removeExcUpdate(removeExce);
                            removeExcSendStartIot(removeExce);
                        } catch (Exception ex) {
                            logger.error(ex.getMessage(), ex);
                            addException(result, ex);
                        }
                    });
                }
            } else {
                adsLdMoTable.forEach(addExce -> {
                    try {
                        DataRow excRow = this.initalExcRow(addExce);
                        smtExceCommonDbService.addExceHandle(excRow);
                        addExcSendStopIot(excRow);
                    } catch (Exception ex) {
                        logger.error(ex.getMessage(), ex);
                        addException(result, ex);
                    }
                });
            }
        }
    }

}
