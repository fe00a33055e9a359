/*
 * Serves the work-order transfer screen: it lists work orders from bs_mo that pass the production
 * check, are in a phase of type 2, are neither cancelled nor over, and have status 4, each with
 * its most recent transfer record. A sub-model lists the LPN rows of the selected order.
 * Controller endpoints pass a request row to the SMT and MES services, which read their inputs
 * from it and write results back into it. The caller then returns that same row, one value read
 * from it, or a summary row built from batch counts.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdByMtrlCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.producemanage.SmtMoMtrlTranService;
import com.renvevex.ims.common.service.smt.producemanage.SmtPreTranService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ColumnCondition;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.query.ConditionGroup;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 工单联绫转
 */
@DataModel("smt/smtMoMtrlTran")
public class SmtMoMtrlTranModel extends MasterDataModel {
    /**
     * Handles statement queries, re-order analysis and reading and updating local parameters for
     * the dispatch in queryDatas and for upLocalPrm.
     */
    @Autowired
    private SmtPreTranService smtPreTranService;
    /**
     * Runs the transfer steps in upMoTf (pre-check, order update, material transfer, final log)
     * and the check behind queryDatas type 2.
     */
    @Autowired
    private SmtMoMtrlTranService smtMoMtrlTranService;
    /**
     * Batch service for rows whose material mg_type is 1; batchQd sends them here after disSnList.
     */
    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;
    /**
     * Batch service for every returned row whose mg_type is not 1; it receives them as a table
     * inside a wrapper row rather than as a plain table.
     */
    @Autowired
    private MesTranMtrlQdByMtrlCommonService mesTranMtrlQdByMtrlCommonService;
    /**
     * Called on the mg_type 1 rows before their batch run, with the request and the row table.
     */
    @Autowired
    private MesSmartTranCommonService mesSmartTranCommonService;


    /**
     * Sets the master query and registers the LPN sub-model; the SQL needs date_180 bound, which
     * beforeSelect supplies on every select.
     */
    public SmtMoMtrlTranModel() {
        setModelCode("smt_mo_mtrl_tran");
        setTableName("bs_mo");
        StringBuilder baseSql = new StringBuilder();
        baseSql.append("select a.*,smt.bom_side,smt.t_qty_type,smt.joined_board,g.pl_code,d.prod_name,d.prod_desc,\n");
        baseSql.append("e.cust_name,g.pbdate, g.pedate,f.pt_name,b.tf_code,b.tf_mo_stat,b.mtrl_tf_type,\n");
        baseSql.append("b.mo_code_t,b.tf_user,b.tf_date,k.pl_name,io.org_name,v.updated_name,vc.created_name,\n");
        baseSql.append("mo.prod_code prod_code_t,mtrl.prod_name prod_name_t,mtrl.prod_desc prod_desc_t,b.pl_code_t\n");
        baseSql.append("from bs_mo a \n");
        baseSql.append("inner join bs_mo_smt smt on a.org_code=smt.org_code and a.mo_code=smt.mo_code  \n");
        baseSql.append("  inner join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code\n");
        baseSql.append("left join \n");
        // Keeps only transfers created after date_180 and ranks them per organisation and order by
        // newest updated_date, so tf_seq = 1 gives at most one transfer per order; orders with
        // none still appear with null transfer columns.
        baseSql.append("  (select pl_code_t,org_code,mo_code,tf_code,tf_mo_stat,mtrl_tf_type,mo_code_t,tf_user,tf_date,\n");
        baseSql.append("    row_number() over(partition by org_code,mo_code order by updated_date desc) as tf_seq  \n");
        baseSql.append("from bs_mo_tf where  created_date>:date_180) b on a.org_code =b.org_code\n");
        baseSql.append("and a.mo_code=b.mo_code and b.tf_seq=1\n");
        // Reads the target order named by the latest transfer's mo_code_t so the target's product
        // code, name and description can be shown.
        baseSql.append("left join bs_mo mo on mo.org_code = a.org_code and mo.mo_code = b.mo_code_t\n");
        baseSql.append("left join vi_bs_prod mtrl on mtrl.org_code = mo.org_code and mtrl.prod_code = mo.prod_code \n");
        baseSql.append("left join vi_bs_prod d on a.prod_code=d.prod_code and a.org_code=d.org_code\n");
        baseSql.append("left join bs_cust e on a.cust_code=e.cust_code\n");
        baseSql.append("left join bs_pt f on a.org_code=f.org_code and a.pt_code=f.pt_code\n");
        baseSql.append("left join bs_phase j on a.org_code=j.org_code and a.phase_code=j.phase_code\n");
        baseSql.append("left join bs_pl k on k.org_code = g.org_code and k.pl_code = g.pl_code\n");
        baseSql.append("left join ims_org io on io.org_code = a.org_code \n");
        baseSql.append("left join vi_updated_name v on a.updated_by = v.user_code\n");
        baseSql.append("left join vi_created_name vc on a.created_by = vc.user_code\n");
        baseSql.append("where a.is_prochk='y'\n");
        baseSql.append("and j.phase_type=2\n");
        baseSql.append("  and a.is_cancel='n'\n");
        baseSql.append("  and a.is_over='n'\n");
        // The exists test wrapped in $@ and # is the only place the mn_out_date condition appears,
        // limiting orders to those with at least one LPN in status 1.
        baseSql.append("and a.mo_stat =4 $@and exists(select 1 from bs_mn_lpn lpn where a.org_code=lpn.org_code and a.mo_code=lpn.mn_code and lpn.lpn_mp_stat=1 ");
        baseSql.append(" $[lpn.mn_out_date = mn_out_date]");
        baseSql.append(")#  ");
        setBaseSelectSql(baseSql.toString());

        //工单选择料提
        SubDataModel bsLpnStockModel = new SubDataModel("bs_mo_lpn");
        // Lists the selected order's LPNs in status 1 with material names; it is bound to the
        // master row through :org_code and :mo_code.
        StringBuilder baseStockSql = new StringBuilder();
        baseStockSql.append("select b.global_id,b.lpn_id,b.lpn,b.mtrl_code,c.mtrl_name,c.mtrl_desc,b.lpn_mp_stat,b.remain_qty,\n");
        baseStockSql.append("b.is_main,b.main_code,b.tf_m_stat,b.pl_code,b.wp_code,b.wu_code,b.dev_code,b.pos_code,\n");
        baseStockSql.append("b.pos_type,b.mtrl_spcl,b.mn_out_way,a.mo_code,a.prod_code,b.remark,b.created_by,b.created_date,\n");
        baseStockSql.append("vi_created_name.created_name,vi_updated_name.updated_name,b.updated_date,b.updated_by\n");
        baseStockSql.append("from bs_mo a \n");
        baseStockSql.append("inner join bs_mn_lpn b on a.org_code=b.org_code and a.mo_code=b.mn_code \n");
        baseStockSql.append("inner join bs_mtrl c on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code \n");
        baseStockSql.append("left join vi_created_name on b.created_by=vi_created_name.user_code\n");
        baseStockSql.append("left join vi_updated_name on b.updated_by=vi_updated_name.user_code\n");
        baseStockSql.append("where a.org_code=:org_code and a.mo_code=:mo_code and b.lpn_mp_stat=1");
        bsLpnStockModel.setBaseSelectSql(baseStockSql.toString());
        bsLpnStockModel.setTableName("bs_mo");
        add(bsLpnStockModel);

    }


    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Limits the master query to the organisations the user may select.
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        // Cut-off for the transfer subquery: if the server reports day D, only transfer rows
        // created after D minus 180 days are ranked.
        Date date1 = DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180);
        fixedParams.setObject("date_180", date1);
        // Runs last so a default out-date range exists whenever the user gave none.
        checkSelectMnOutDate(selectParams, fixedParams);
    }

    @ResponseBody
    @RequestMapping(value = "/queryDatas", method = RequestMethod.POST)
    public DataRow queryDatas(@RequestBody final Params params) {
        // Picks the sub-query by number; any type other than 1 to 5 returns the request row
        // unchanged.
        int type = params.getInt("type");
        switch (type) {
            case 1:
                return getTf(params);
            case 2:
                return checkBreMo(params);
            case 3:
                return queryStatements(params);
            case 4:
                return analystReMoData(params);
            case 5:
                return queryLocalPrm(params);

            default:
                return params;
        }
    }

    private DataRow queryStatements(DataRow params) {
        // The flag is set before the service call so the service sees it; the answer is the row
        // the service puts under "result".
        params.setString("fns_mo_flg", "y");
        smtPreTranService.queryStatements(params);
        return params.getObject("result", DataRow.class);
    }

    private DataRow analystReMoData(DataRow params) {
        // Marks a missing or empty pl_list with is_pl_list_null = y before analysis, so the
        // service gets an explicit flag instead of testing the list itself.
        if (params.notExistsOrIsEmpty("pl_list")) {
            params.setString("is_pl_list_null", "y");
        }
        smtPreTranService.analystReMoData(params);
        return params;
    }

    private DataRow queryLocalPrm(DataRow params) {
        smtPreTranService.queryLocalPrm(params);
        return params;
    }

    @ResponseBody
    @RequestMapping(value = "/upLocalPrm", method = RequestMethod.POST)
    public DataRow upLocalPrm(@RequestBody final Params params) {
        smtPreTranService.upLocalPrm(params);
        return params;
    }

    @ResponseBody
    @RequestMapping(value = "/upMoTf", method = RequestMethod.POST)
    public DataRow upMoTf(@RequestBody final Params params) {
        // Must run first: it copies the first selected row into params, which the check and
        // updates read.
        setUpMoTfData(params);
        // Runs outside the try, so if it throws, no update is attempted and the final log is not
        // written.
        smtMoMtrlTranService.checkBeforeTf(params);
        try {
            // Updates the order and then the material transfer; any exception is rethrown as is,
            // and the finally block still writes the transfer log whether these succeed or fail.
            smtMoMtrlTranService.upMoTfBsMo(params);
            smtMoMtrlTranService.upMoMtrlTran(params);
        } catch (Exception e) {
            throw e;
        } finally {
            smtMoMtrlTranService.lastTranTfMoLog(params);
        }

        return params;
    }

    @ResponseBody
    @RequestMapping(value = "/batchQd", method = RequestMethod.POST)
    public DataRow batchQd(@RequestBody final Params params) {
        // Requires org_code and mo_code in the request before anything is read.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5);
        DataRow returnRow = DataRowImpl.create();
        long total = 0;
        long success = 0;
        long failure = 0;
        String msg = null;
        List<String> failureMsgList = new ArrayList<>();
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        // If the order already has an smt_mo_rel row, nothing is processed: the reply has a null
        // message and all counts at zero, since the failure list is still empty.
        DataRow smtMoRelRow = checkHelper.checkData("smt_mo_rel", p, 0);
        if (null == smtMoRelRow) {
            // Selects LPNs returned to stock (status 6), not yet quantity-reported, with an out
            // date inside the window and a target order set.
            StringBuilder sql = new StringBuilder();
            sql.append("select a.lpn_init_qty,b.mg_type,a.org_code,a.lpn_id,a.lpn,a.remain_qty, a.is_wrqueue,a.feeder_code, \n ");
            sql.append("a.mn_inc,a.mn_code ,a.dev_code ,a.sub_code ,a.pos_code ,a.mtrl_code ,a.main_code ,\n ");
            sql.append("a.mn_code_t ,a.dev_code_t ,a.sub_code_t ,a.pos_code_t ,a.wp_code_t ,a.pl_code_t ,a.wu_code_t \n ");
            sql.append("from bs_mn_lpn a\n ");
            sql.append("left join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code\n ");
            sql.append("where a.org_code =:org_code \n ");
            sql.append("and a.mn_code =:mo_code \n ");
            //已还料
            sql.append("and a.lpn_mp_stat =6 \n ");
            //未上报
            sql.append("and a.is_check_qty ='n' \n ");
            //还料日期180内
            sql.append("and a.mn_out_date between :date1 and :date2 and a.mn_code_t is not null ");

            p.clear();
            p.setObject("org_code", orgCode);
            p.setObject("mo_code", moCode);
            // Window runs from 180 days before server time to one day after it, so LPNs returned
            // today are included.
            p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
            DataTable tmpTable = masterDaoHelper.select(sql.toString(), p);
            DataTable lpns = new DataTable();
            DataTable notLpns = new DataTable();
            // Copies each row's fields into the names the batch services read (mo_code, mo_code_t,
            // qty from remain_qty, phase_type 2), then splits on mg_type: 1 goes to lpns, all
            // other values to notLpns.
            tmpTable.forEach(x -> {
                x.setObject("mo_code", x.getObject("mn_code"));
                x.setObject("mo_code_t", x.getObject("mn_code_t"));
                x.setObject("phase_type", 2);
                x.setObject("qty", x.getObject("remain_qty"));
                if (1 == x.getInt("mg_type")) {
                    lpns.add(x);
                } else {
                    notLpns.add(x);
                }
            });
            if (lpns.isNotEmpty()) {
                mesSmartTranCommonService.disSnList(params, lpns);
                DataRow tmpResultRow = mesTranMtrlQdCommonService.tranMtrlQdBatch(lpns);
                total += tmpResultRow.getLong("total");
                success += tmpResultRow.getLong("success");
                failure += tmpResultRow.getLong("failure");
                // The list is replaced by the service's list rather than merged, which is why the
                // second branch checks for null.
                failureMsgList = tmpResultRow.getObject("failure_msg_list", List.class);
            }

            if (notLpns.isNotEmpty()) {
                DataRow temp = new DataRowImpl();
                temp.setObject("org_code", params.getObject("org_code"));
                temp.setObject("mo_code", params.getObject("mo_code"));
                DataRow mo = checkHelper.checkData("bs_mo", temp, 1);
                // The whole batch uses the first row's target order and the source order's
                // phase_code; the bs_mo check is called with level 1.
                temp.setObject("mo_code_t", notLpns.get(0).getObject("mo_code_t"));
                temp.setObject("phase_code", mo.getObject("phase_code"));
                temp.setObject("bs_mn_lpn_table", notLpns);
                DataRow tmpResultRow = mesTranMtrlQdByMtrlCommonService.tranMtrlQdBatch(temp);
                total += tmpResultRow.getLong("total");
                success += tmpResultRow.getLong("success");
                failure += tmpResultRow.getLong("failure");
                // If the first batch left no list, the second batch's list is used as is;
                // otherwise its messages are added to the first list.
                if (null == failureMsgList) {
                    failureMsgList = tmpResultRow.getObject("failure_msg_list", List.class);
                } else {
                    List<String> failureMsgList2 = tmpResultRow.getObject("failure_msg_list", List.class);
                    if (!failureMsgList2.isEmpty()) {
                        for (String s : failureMsgList2) {
                            failureMsgList.add(s);
                        }
                    }
                }
            }
            StringBuilder sb = new StringBuilder();
            // With failures, the message is the formatted count summary followed by at most three
            // failure lines; with five failures, i reaches 2 after the third line and the loop
            // stops.
            if (!failureMsgList.isEmpty()) {
                sb.append(messageHelper.getAsFormat("common.ui.batch.operator.error.msg", total, success, failure));
                for (int i = 0; i < failureMsgList.size(); i++) {
                    if (sb.length() > 0) {
                        sb.append(System.lineSeparator());
                    }
                    sb.append(failureMsgList.get(i));
                    if (i == 2) {
                        break;
                    }
                }
            } else {
                sb.append(messageHelper.getAsFormat("common.ui.batch.operator.msg", total, success, failure));
            }
            msg = sb.toString();
        }
        returnRow.setString("result_message", msg);
        returnRow.setLong("total_count", total);
        returnRow.setLong("total_success_count", success);
        // The error count is the size of the failure message list, not the summed failure counter.
        returnRow.setLong("total_error_count", failureMsgList.size());
        return returnRow;
    }

    /**
     * Returns the transfer row with the latest tf_date among this order's rows, ignoring rows with
     * an empty tf_date; with no rows, or none dated, the request row itself is returned.
     */
    private DataRow getTf(DataRow params) {
        String sql = "select tf_code, org_code, mo_code, prod_code, pl_code, mtrl_tf_type, tf_mo_stat, is_rx_bind_k, is_rx_bind_c, mo_code_t, prod_code_t, pl_code_t, tf_stat, btf_user, btf_date, tf_user, tf_date, mtool_tf_type, post_tf_type from bs_mo_tf where org_code =:org_code and mo_code =:mo_code ";
        DataTable dts = masterDaoHelper.select(sql, params);
        if (dts.isEmpty()) {
            return params;
        } else {
            List<DataRowImpl> tfDatas = dts.stream().filter(b -> b.existsAndNotEmpty("tf_date")).collect(Collectors.toList());
            if (tfDatas.isEmpty()) {
                return params;
            } else {
                // Sorts by tf_date in reverse so index 0 is the newest; two rows with the same
                // date stay in query order.
                List<DataRowImpl> datas = tfDatas.stream().sorted(Comparator.comparing(j -> j.getDate("tf_date"), Comparator.reverseOrder())).collect(Collectors.toList());
                return datas.get(0);
            }
        }
    }

    private DataRow checkBreMo(DataRow params) {
        // The service gets a copy, so values it writes never reach the returned request row; only
        // an exception it throws reaches the caller.
        DataRow temp = new DataRowImpl();
        temp.addAll(params);
        smtMoMtrlTranService.checkBreMo(temp);
        return params;
    }


    /**
     * current_data must hold at least one row; only the first row's fields are merged into params,
     * overwriting keys of the same name, and s_time uses the application server's clock, not the
     * database time.
     */
    private void setUpMoTfData(DataRow params) {
        DataTable currentData = params.getObject("current_data", DataTable.class);
        params.addAll(currentData.get(0));
        params.setDate("s_time", new Date());
    }


    /**
     * When the user gave no mn_out_date condition, two custom conditions joined by "and" are
     * added: on or after server time minus 90 days, and on or before server time; for day D that
     * is D minus 90 to D.
     */
    private void checkSelectMnOutDate(SelectParams selectParams, DataRow fixedParams) {
        Collection<ConditionDto> aList = selectParams.getConditionDto("mn_out_date");
        if (aList.isEmpty()) {
            Date time = masterDaoHelper.getServerDateTime();
            Date date1 = DateTimeUtils.addDays(time, -90);
            // Pass 0 builds the lower bound (ge) and pass 1 the upper bound (le); each condition
            // gets its own new group.
            for (int i = 0; i < 2; i++) {
                ColumnCondition condition = new ColumnCondition();
                ConditionGroup group = new ConditionGroup();
                condition.setCustom("y");
                condition.setColumnCode("mn_out_date");
                if (i == 0) {
                    condition.setOperator("ge");
                    condition.setValue(date1);
                } else {
                    condition.setOperator("le");
                    condition.setValue(time);
                }
                condition.setLinkOperator("and");
                ConditionDto c = new ConditionDto(condition, group);
                aList.add(c);
            }
        }
    }
}
