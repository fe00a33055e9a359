/*
 * Backs the order pre-transfer screen: a master query over orders with their active transfer
 * records, endpoints to confirm and cancel transfers, and auxiliary queries. beforeSelect rewrites
 * the is_tf_code filter into raw SQL and, outside the complete mode, limits mo_stat by default.
 * The batch endpoints check the confirm right for every row's org before any row is processed.
 * They then check and save each row in its own try block, so a failing row does not stop the rest,
 * and report only the first three error messages. The single-transfer endpoint takes its order
 * fields from current_data and returns early when the check leaves a tips_msg.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.common.service.smt.producemanage.SmtPreTranCommonService;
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
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel(value = "smt/smtPreTran")
public class SmtPreTranModel extends MasterDataModel {

    /**
     * Per-row check and save for batch confirm and cancel, plus the statement, local parameter and
     * re-flow analysis queries.
     */
    @Autowired
    private SmtPreTranService smtPreTranService;
    /**
     * Check and save for the single-order path in upMoTf.
     */
    @Autowired
    private SmtPreTranCommonService smtPreTranCommonService;

    public SmtPreTranModel() {

        //- access userCode/ model_code
        setModelCode("smt_pre_tran");
        //- base table
        setTableName("bs_mo");
        // Lists orders flagged is_prochk='y' and not cancelled, in a phase with phase_type 2,
        // joined to their schedule; the inner join gives one row per schedule row. Alias b is the
        // active (tf_stat=1) transfer leaving this order, and c is the one targeting it, whose
        // mo_code becomes parent_mo_code. mt and mmt describe b's target order. is_tf_code is a
        // constant empty column; a filter on it is rewritten by checkSelectTfCode into a tf_code
        // test.
        setBaseSelectSql("select a.*,g.pl_code,f.pl_name,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n" +
                "e.cust_name,b.tf_mo_stat,b.mtrl_tf_type,b.tf_stat,b.tf_code,b.mo_code_t,g.pbdate, g.pedate,\n" +
                "j.phase_name,h.pt_name,c.mo_code parent_mo_code,'' as is_tf_code,smt.bom_side,\n" +
                "io.org_name,vi_updated_name.updated_name,b.mtool_tf_type,b.post_tf_type,mmt.prod_code as prod_code_t,\n" +
                "mmt.prod_name as prod_name_t,mmt.prod_desc as prod_desc_t,mt.phase_code as phase_code_t,b.is_rx_bind_k,\n" +
                "b.is_rx_bind_c,vi_created_name.created_name,tp.tp_name,b.pl_code_t  \n" +
                "from bs_mo a\n" +
                "  inner join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code\n" +
                "inner join bs_phase j on a.phase_code=j.phase_code and a.org_code = j.org_code \n"
                + "  left join bs_mo_tf b on a.mo_code=b.mo_code and b.tf_stat=1 and a.org_code=b.org_code\n" +
                "left join bs_mo_tf c on a.mo_code=c.mo_code_t and c.tf_stat=1 and a.org_code=c.org_code\n" +
                "left join bs_mo mt on mt.org_code = b.org_code and mt.mo_code = b.mo_code_t  \n" +
                "left join vi_bs_prod mmt on mmt.org_code = mt.org_code and mmt.prod_code = mt.prod_code \n" +
                "left join bs_mtrl d on a.prod_code=d.mtrl_code and a.org_code=d.org_code\n" +
                "left join bs_cust e on a.cust_code=e.cust_code \n" +
                "left join bs_pl f on g.org_code=f.org_code and g.pl_code=f.pl_code \n" +
                "left join bs_pt h on a.org_code=h.org_code and a.pt_code=h.pt_code  \n" +
                "left join bs_tp tp on tp.org_code = a.org_code and tp.tp_code = a.tp_code \n" +
                "left join ims_org io on io.org_code = a.org_code  \n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "left join bs_mo_smt smt on smt.org_code = a.org_code and smt.mo_code = a.mo_code \n" +
                "where a.is_prochk='y'\n" +
                "and j.phase_type = 2\n" +
                "and a.is_cancel='n' ");
    }


    /**
     * The tf_code rewrite runs first; both steps change the conditions held by selectParams before
     * the query runs.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        //- 特别处理tf_code条件，非空或者空值
        checkSelectTfCode(selectParams, fixedParams);
        checkSelectMoStat(selectParams);
    }


    /**
     * <h6>未指定mo_stat条件且查询模式不为complete时，追加条件 mo_stat in (1,2,3,5)</h6>
     *
     * @param selectParams 查询参数
     */
    private void checkSelectMoStat(SelectParams selectParams) {
        Collection<ConditionDto> conditions = selectParams.getConditionDto("mo_stat");
        // The default applies only when the caller set no mo_stat condition and the select model
        // is not complete. Outside complete mode, orders in status 4 or any status beyond 1, 2, 3
        // and 5 are hidden unless the caller filters on mo_stat.
        if (conditions.isEmpty() && !"complete".equals(selectParams.getSelectModel())) {
            ColumnCondition condition = new ColumnCondition();
            condition.setColumnCode("mo_stat");
            condition.setCustom("n");
            condition.setOperator("sql");
            condition.setValue(" (xx.mo_stat in (1,2,3,5) ) ");
            ConditionGroup tempGroup = new ConditionGroup();
            tempGroup.add(condition);
            selectParams.add(tempGroup);
        }
    }


    @ResponseBody
    @RequestMapping(value = "/queryDatas", method = {RequestMethod.POST})
    public DataRow queryDatas(@RequestBody final Params params) {
        // type picks the sub-query: 1 active transfer record, 2 statements, 3 local parameters, 4
        // re-flow insertion analysis; any other value returns params unchanged.
        int type = params.getInt("type");
        switch (type) {
            case 1:
                return queryMoTfData(params);
            case 2:
                return queryStatements(params);
            case 3:
                return queryLocalPrm(params);
            //再流-插产分析
            case 4:
                return analystReMoData(params);
            default:
                return params;
        }
    }


    /**
     * <h2>工单预转单 确定</h2>
     *
     * @param params param
     * @return DataRow
     */
    @ResponseBody
    @RequestMapping(value = "/upMoTfs", method = {RequestMethod.POST})
    public DataRow upMoTfs(@RequestBody final Params params) {
        //检查必须参数
        checkUpMoTfsParams(params);
        // The confirm right is checked for every row's org_code in a first pass, so if checkUrl
        // throws for one org, no row is saved.
        DataTable tables = params.getObject("tfs", DataTable.class);
        for (int i = 0; i < tables.size(); i++)
            authorityHelper.checkUrl("confirm",tables.get(i).getString("org_code"));
        int success = 0, unSuccess = 0;
        DataRow result = new DataRowImpl();
        result.setString("result", "ok");
        result.setInt("total", tables.size());
        StringBuilder errMsg = new StringBuilder();
        // Each row is checked and saved on its own; an exception is logged and counted, and the
        // loop goes on. For example, 10 rows with 4 failures give success 6 and unSuccess 4, with
        // only the first three messages joined by newlines.
        for (int i = 0; i < tables.size(); i++) {
            DataRow row = tables.get(i);
            try {
                // temp holds every request field plus this row under tf, so shared fields such as
                // tf_mo_stat and mtrl_tf_type reach the service with each row; a new temp per row
                // means changes made to it do not carry over to the next row.
                DataRow temp = new DataRowImpl();
                temp.addAll(params);
                temp.setObject("tf", row);
                //校验
                smtPreTranService.checkUpMoTfs(temp);
                //保存
                smtPreTranService.saveUpMoTfs(temp);
                success++;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                if (++unSuccess <= 3) {
                    if (errMsg.length() > 0)
                        errMsg.append("\n");
                    errMsg.append(e.getMessage());
                }
            }
        }

        String message = "";
        // The error template is used if any row failed and is followed by the collected messages;
        // both templates take the total, success and failure counts in that order.
        if (unSuccess == 0)
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{tables.size(), success, unSuccess});
        else
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{tables.size(), success, unSuccess}) + "\n" + errMsg;
        result.setString("result_message", message);
        result.setInt("total_count", tables.size());
        result.setInt("total_success_count", success);
        result.setInt("total_error_count", unSuccess);
        return result;
    }


    /**
     * <h2>工单预转单 确定</h2>
     *
     * @param params param
     * @return DataRow
     */
    @ResponseBody
    @RequestMapping(value = "/upMoTf", method = {RequestMethod.POST})
    public DataRow upMoTf(@RequestBody final Params params) {
        //设置转单所需的工单信息
        setUpMoTfData(params);
        // Runs after setUpMoTfData, so the org_code checked is the one in params after the first
        // current_data row was added.
        authorityHelper.checkUrl("confirm",params.getString("org_code"));
        //校验转单所需信息
        smtPreTranCommonService.checkUpMoTf(params);
        //有提示信息时不保存，直接返回
        if (params.exists("tips_msg")) {
            // When the check leaves tips_msg in params, nothing is saved; the row and tf entries
            // are stripped and params, with the message, is returned.
            upMoTfRemove(params);
            return params;
        }
        smtPreTranCommonService.saveUpMoTf(params);
        upMoTfRemove(params);
        return params;
    }


    /**
     * <h>&取消转单</h>
     */
    @ResponseBody
    @RequestMapping(value = "/cancelMoTfs", method = {RequestMethod.POST})
    public DataRow cancelMoTfs(@RequestBody final DataTable params) {
        int success = 0, unSuccess = 0;
        DataRow result = new DataRowImpl();
        result.setString("result", "ok");
        result.setInt("total", params.size());
        // Same first-pass rights check as upMoTfs, here on each submitted row's own org_code.
        for (int i = 0; i < params.size(); i++)
            authorityHelper.checkUrl("confirm",params.get(i).getString("org_code"));
        StringBuilder errMsg = new StringBuilder();
        for (int i = 0; i < params.size(); i++) {
            DataRow row = params.get(i);
            try {
                DataRow temp = new DataRowImpl();
                // Unlike upMoTfs, each temp holds only the fields of its own row; the request body
                // is the row table alone.
                temp.addAll(row);
                //校验
                smtPreTranService.checkCancelMotfsUp(temp);
                //保存
                smtPreTranService.cancelMotfsUp(temp);

                success++;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                if (++unSuccess <= 3) {
                    if (errMsg.length() > 0)
                        errMsg.append("\n");
                    errMsg.append(e.getMessage());
                }
            }
        }

        String message = "";
        if (unSuccess == 0)
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{params.size(), success, unSuccess});
        else
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{params.size(), success, unSuccess}) + "\n" + errMsg;
        result.setString("result_message", message);
        result.setInt("total_count", params.size());
        result.setInt("total_success_count", success);
        result.setInt("total_error_count", unSuccess);
        return result;
    }


    private DataRow analystReMoData(DataRow params) {
        // The service receives is_pl_list_null='y' when pl_list is missing or empty; otherwise no
        // flag is set.
        if (params.notExistsOrIsEmpty("pl_list"))
            params.setString("is_pl_list_null", "y");
        smtPreTranService.analystReMoData(params);
        return params;
    }

    private DataRow queryLocalPrm(DataRow params) {
        smtPreTranService.queryLocalPrm(params);
        return params;
    }

    @ResponseBody
    @RequestMapping(value = "/upLocalPrm", method = {RequestMethod.POST})
    public DataRow upLocalPrm(@RequestBody final Params params) {
        smtPreTranService.upLocalPrm(params);
        return params;
    }

    private DataRow queryStatements(DataRow params) {
        smtPreTranService.queryStatements(params);
        // The reply is the DataRow found under result in params after the service call, not params
        // itself.
        return params.getObject("result", DataRow.class);
    }

    private DataRow queryMoTfData(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        String sql = "select tf_code, org_code, mo_code, prod_code, pl_code, mtrl_tf_type, tf_mo_stat, is_rx_bind_k, is_rx_bind_c, mo_code_t," +
                " prod_code_t, pl_code_t, tf_stat, btf_user, btf_date, tf_user, tf_date, mtool_tf_type, post_tf_type from bs_mo_tf " +
                "where org_code =:org_code and mo_code =:mo_code and tf_stat = 1 ";
        DataRow temp = new DataRowImpl();
        // Only org_code and mo_code are copied, so the select binds exactly these two and returns
        // the order's active (tf_stat = 1) transfer record.
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        DataRow dataRow = masterDaoHelper.selectOne(sql, temp);
        return dataRow;
    }

    /**
     * <h>&数据整理</h>
     *
     * @param temp
     */
    private void upMoTfRemove(DataRow temp) {
        // Removes the row and tf entries so they are not sent back with the response.
        if (temp.exists("row"))
            temp.remove("row");
        if (temp.exists("tf"))
            temp.remove("tf");
    }

    private void setUpMoTfData(Params params) {
        DataTable currentData = params.getObject("current_data", DataTable.class);
        // Only the first row of current_data is used; its fields are added to params, which the
        // later check, save and rights test read.
        params.addAll(currentData.get(0));
    }

    /**
     * <h6>检查必输字段</h6>
     *
     * @param params
     */
    private void checkUpMoTfsParams(DataRow params) {
        // All five keys, including the tfs table, are required before any row is processed.
        checkHelper.checkParams(params, new String[]{"tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type", "tfs"}, 3L);
    }

    /**
     * <h>&判断是否自定义条件 替换tf_code的值为sql式 空值处理</h>
     *
     * @param selectParams 查询参数
     */
    private void checkSelectTfCode(SelectParams selectParams, DataRow fixedParams) {
        Collection<ConditionDto> conditions = selectParams.getConditionDto("is_tf_code");
        if (conditions.isEmpty())
            return;
        // Only one is_tf_code condition is rewritten, whichever CoreUtils.getAnyOne returns; it
        // becomes a raw SQL condition.
        ConditionDto conditionDto = CoreUtils.getAnyOne(conditions);
        conditionDto.getCondition().setCustom("n");
        conditionDto.getCondition().setOperator("sql");
        // No value, or more than one selected value, gives a test that is true for every row, so
        // the filter has no effect. A single value 'n' keeps orders whose joined active transfer
        // has no tf_code (xx.tf_code is null); any other single value keeps those with one.
        if (null == conditionDto.getCondition().getValue()) {
            conditionDto.getCondition().setValue(" (xx.tf_code is null or xx.tf_code is not null) ");
            return;
        }
        List<String> lists = (ArrayList) conditionDto.getCondition().getValue();
        if (lists.size() > 1) {
            conditionDto.getCondition().setValue(" (xx.tf_code is null or xx.tf_code is not null) ");
            return;
        }
        if ("n".equals(lists.get(0)))
            conditionDto.getCondition().setValue("xx.tf_code is null");
        else
            conditionDto.getCondition().setValue("xx.tf_code is not null");
    }


}
