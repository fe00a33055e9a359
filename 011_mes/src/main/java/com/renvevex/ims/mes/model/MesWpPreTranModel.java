/*
 * Backs a data model over production orders in bs_mo that passed a process check, are not
 * cancelled and sit in a type-1 phase, and attaches each order's active transfer record. Before
 * each query, beforeSelect rewrites the is_tf_code filter into raw SQL and adds a default mo_stat
 * filter. POST endpoints hand transfer confirmations, cancellations, local parameter updates and
 * lookups to the two injected services. The batch endpoints check the confirm permission for every
 * row's org_code before any work, then process rows one at a time and gather a count-and-message
 * summary.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.common.service.mes.prodmanage.MesPreTranCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesPreTranService;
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

/**
 * 生产预转单
 */

@DataModel("mes/mesPreTran")
public class MesWpPreTranModel extends MasterDataModel{

    public MesWpPreTranModel(){
        setModelCode("mes_pre_tran");
        setTableName("bs_mo");
        // Join b is the active (tf_stat=1) transfer whose source is this order, and join c is one
        // whose target is this order, giving parent_mo_code. The constant is_tf_code column exists
        // only so the screen can filter on it; checkSelectTfCode turns that filter into a
        // condition on tf_code.
        String baseSql = "select a.*,g.pl_code,f.pl_name,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n" +
                "e.cust_name,b.tf_mo_stat,b.mtrl_tf_type,b.tf_stat,b.tf_code,b.mo_code_t,g.pbdate, g.pedate,\n" +
                "j.phase_name,h.pt_name,c.mo_code parent_mo_code,'' as is_tf_code,\n" +
                "io.org_name,vi_updated_name.updated_name,b.mtool_tf_type,b.post_tf_type,mmt.prod_code as prod_code_t,\n" +
                "mmt.prod_name as prod_name_t,mmt.prod_desc as prod_desc_t,mt.phase_code as phase_code_t,\n" +
                "vi_created_name.created_name,tp.tp_name,b.pl_code_t,mt.pt_code pt_code_t\n" +
                "from bs_mo a\n" +
                "  inner join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code\n" +
                "inner join bs_phase j on a.phase_code=j.phase_code and a.org_code = j.org_code \n" +
                "  left join bs_mo_tf b on a.mo_code=b.mo_code and b.tf_stat=1 and a.org_code=b.org_code\n" +
                "left join bs_mo_tf c on a.mo_code=c.mo_code_t and c.tf_stat=1 and a.org_code=c.org_code\n" +
                "left join bs_mo mt on mt.org_code = b.org_code and mt.mo_code = b.mo_code_t  \n" +
                "left join vi_bs_prod mmt on mmt.org_code = mt.org_code and mmt.prod_code = mt.prod_code \n" +
                "left join bs_mtrl d on a.prod_code=d.mtrl_code and a.org_code=d.org_code\n" +
                "left join bs_cust e on a.cust_code=e.cust_code \n" +
                "left join bs_pl f on g.org_code=f.org_code and g.pl_code=f.pl_code \nleft join bs_pt h on a.org_code=h.org_code and a.pt_code=h.pt_code  \n" +
                "left join bs_tp tp on tp.org_code = a.org_code and tp.tp_code = a.tp_code \n" +
                "left join ims_org io on io.org_code = a.org_code  \n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "where a.is_prochk='y'\n" +
                "and j.phase_type = 1\n" +
                 "and a.is_cancel='n' ";
        setBaseSelectSql(baseSql);
    }

    @Autowired
    private MesPreTranService mesPreTranService;

    @Autowired
    private MesPreTranCommonService  mesPreTranCommonService;


    @Override
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        // The tf_code rewrite runs before the mo_stat default is appended.
        checkSelectTfCode(selectParams, fixedParams);
        checkSelectMoStat(selectParams);
    }

    private void checkSelectMoStat(final SelectParams selectParams) {
        Collection<ConditionDto> conditionDtos=  selectParams.getConditionDto("mo_stat");
        // A caller's own mo_stat filter, or the "complete" select model, turns off the default
        // status restriction.
        if(!conditionDtos.isEmpty() ||"complete".equals(selectParams.getSelectModel())){
            return;
        }
        // The condition is raw SQL and refers to the column through alias xx, not the base query's
        // alias a. With no filter given, only statuses 1, 2, 3 and 5 are listed.
        ColumnCondition condition = new ColumnCondition();
        condition.setColumnCode("mo_stat");
        condition.setCustom("n");
        condition.setOperator("sql");
        condition.setValue(" (xx.mo_stat in (1,2,3,5) ) ");
        ConditionGroup tempGroup =new ConditionGroup();
        tempGroup.add(condition);
        selectParams.add(tempGroup);

    }

    @ResponseBody
    @RequestMapping(value = "/upMoTfs", method = RequestMethod.POST)
    public DataRow upMoTfs(@RequestBody final Params params) {
        // Requires the four transfer-type fields and tfs, so the rows can be read below.
        checkUpMoTfsParams(params);
        DataTable tables= params.getObject("tfs",DataTable.class);
        // Every row's org_code is checked, and tfs must hold at least one row.
        authorityHelper.checkUrl("confirm", tables.get(0).getString("org_code"));
        for (int i = 1; i < tables.size(); i++) {
            authorityHelper.checkUrl("confirm", tables.get(i).getString("org_code"));
        }
        int success = 0;
        int unSuccess = 0;
        DataRow result = new DataRowImpl();
        result.setString("result", "ok");
        result.setInt("total", tables.size());
        StringBuilder errMsg = new StringBuilder();
        // Each row is checked and then saved on its own. An exception stops only that row and is
        // counted, and saving is skipped when the check throws. Only the first three error
        // messages are kept. With 5 rows where rows 2 and 4 fail, success is 3, unSuccess is 2,
        // and the error message format gets (5, 3, 2), followed by both messages on separate
        // lines.
        for (int i = 0; i < tables.size(); i++) {
            DataRow row = tables.get(i);
            try {
                DataRow temp = new DataRowImpl();
                // Each row gets a fresh copy of all request fields, with the row under "tf", so
                // one row's changes do not carry over to the next.
                temp.addAll(params);
                temp.setObject("tf",row);
                mesPreTranService.checkUpMoTfs(temp);
                mesPreTranService.saveUpMoTfs(temp);
                success++;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                unSuccess++;
                if (unSuccess <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(e.getMessage());
                }
            }
        }
        String message = "";
        if (unSuccess == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    new Object[]{tables.size(), success, unSuccess});
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    new Object[]{tables.size(), success, unSuccess}) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        // total_count repeats the value already in total.
        result.setInt("total_count", tables.size());
        result.setInt("total_success_count", success);
        result.setInt("total_error_count", unSuccess);
        return result;
    }


    @ResponseBody
    @RequestMapping(value = "/upMoTf", method = RequestMethod.POST)
    public DataRow upMoTf(@RequestBody final Params params) {
        // Must run first, because the org_code checked next comes from the merged first row of
        // current_data.
        setUpMoTfData(params);
        authorityHelper.checkUrl("confirm", params.getString("org_code"));
        mesPreTranCommonService.checkUpMoTf(params);
        // When tips_msg is present after the check, nothing is saved. The row and tf entries are
        // removed and the params are returned so the caller can show the tip.
        if(params.exists("tips_msg")){
            upMoTfRemove(params);
            return params;
        }
        mesPreTranCommonService.saveUpMoTf(params);
        return params;
    }

    @ResponseBody
    @RequestMapping(value = "/cancelMoTfs", method = RequestMethod.POST)
    public DataRow cancelMoTfs(@RequestBody final DataTable params) {
        // Every row's org_code is checked before any cancellation runs. The first access assumes
        // at least one row.
        authorityHelper.checkUrl("confirm", params.get(0).getString("org_code"));
        for (int i = 1; i < params.size(); i++) {
            authorityHelper.checkUrl("confirm", params.get(i).getString("org_code"));
        }
        int success = 0;
        int unSuccess = 0;
        DataRow result = new DataRowImpl();
        result.setString("result", "ok");
        result.setInt("total", params.size());
        StringBuilder errMsg = new StringBuilder();
        // Uses the same per-row pattern and summary as upMoTfs, except each row is copied on its
        // own, without shared request fields.
        for (int i = 0; i < params.size(); i++) {
            DataRow row =  params.get(i);
            try {
                DataRow temp = new DataRowImpl();
                temp.addAll(row);
                mesPreTranService.checkCancelMotfsUp(temp);
                mesPreTranService.cancelMotfsUp(temp);
                success++;
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
                unSuccess++;
                if (unSuccess <= 3) {
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(e.getMessage());
                }
            }
        }
        String message = "";
        if (unSuccess == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg",
                    new Object[]{params.size(), success, unSuccess});
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg",
                    new Object[]{params.size(), success, unSuccess}) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", params.size());
        result.setInt("total_success_count", success);
        result.setInt("total_error_count", unSuccess);
        return result;
    }

    @ResponseBody
    @RequestMapping(value = "/upLocalPrm", method = RequestMethod.POST)
    public DataRow upLocalPrm(@RequestBody final Params params) {
        // The service works on params directly, and those same params are returned as the
        // response.
        mesPreTranService.upLocalPrm(params);
        return params;
    }

    @ResponseBody
    @RequestMapping(value = "/queryDatas", method = RequestMethod.POST)
    public DataRow queryDatas(@RequestBody final Params params) {
        int type = params.getInt("type");
        // Picks a lookup by type (1 to 4). Any other value returns the request unchanged.
        switch (type){
            case 1: return queryMoTfData(params);
            case 2: return queryStatements(params);
            case 3: return queryLocalPrm(params);
            case 4: return analystReMoData(params);
        }
        return params;
    }

    public DataRow analystReMoData(final DataRow params) {
        // Flags an absent or empty pl_list with is_pl_list_null = "y" for the service.
        if(params.notExistsOrIsEmpty("pl_list")){
            params.setString("is_pl_list_null","y");
        }
        mesPreTranService.analystReMoData(params);
        return params;
    }

    private DataRow queryStatements(final DataRow params) {
        mesPreTranService.queryStatements(params);
        // Returns only the row found under "result" in params after the service call, not the
        // whole request.
        return params.getObject("result",DataRow.class);
    }

    private DataRow queryLocalPrm(final DataRow params) {
        mesPreTranService.queryLocalPrm(params);
        return params;
    }

    private DataRow queryMoTfData(final DataRow params) {
        // Both keys are required before the query runs.
        checkHelper.checkParams(params,new String[]{"org_code","mo_code"},3L);
        String sql = "select global_id, tf_code, org_code, mo_code, prod_code,\n" +
                "pl_code, mtrl_tf_type, tf_mo_stat, is_rx_bind_k, is_rx_bind_c,\n" +
                "mo_code_t, prod_code_t, pl_code_t, tf_stat, btf_user, btf_date,\n" +
                "tf_user, tf_date, mtool_tf_type, post_tf_type, remark, created_by,\n" +
                "created_date, updated_by, updated_date\n" +
                "from bs_mo_tf where org_code =:org_code and mo_code =:mo_code and tf_stat = 1  ";
        DataRow temp =new DataRowImpl();
        // Only org_code and mo_code are copied, so the bind row holds just the two named
        // parameters. The query returns the order's single active (tf_stat = 1) transfer row.
        temp.addAll(params,new String[]{"org_code","mo_code"});
        DataRow dataRow = masterDaoHelper.selectOne(sql,temp);
        return dataRow;
    }

    private void setUpMoTfData(final Params params) {
        DataTable currentData = params.getObject("current_data", DataTable.class);
        // Assumes current_data has at least one row. Its fields overwrite any same-named request
        // fields.
        params.addAll(currentData.get(0));
    }

    private void checkUpMoTfsParams(final DataRow params) {
        checkHelper.checkParams(params,new String[]{"tf_mo_stat","mtrl_tf_type","mtool_tf_type","post_tf_type","tfs"},3L);

    }

    private void upMoTfRemove(final DataRow temp) {
        if (temp.exists("row")) {
            temp.remove("row");
        }
        if (temp.exists("tf")) {
            temp.remove("tf");
        }
    }

    private void checkSelectTfCode(final SelectParams selectParams, final DataRow fixedParams) {
        Collection<ConditionDto> conditionDtos=  selectParams.getConditionDto("is_tf_code");
        if(conditionDtos.isEmpty()){
            return;
        }
        // Only one condition is rewritten, even if several were supplied. It becomes a raw SQL
        // fragment on xx.tf_code.
        ConditionDto conditionDto = CoreUtils.getAnyOne(conditionDtos);
        conditionDto.getCondition().setCustom("n");
        conditionDto.getCondition().setOperator("sql");
        // No selected value gives a condition that is always true, so the filter matches every
        // row.
        if(null==conditionDto.getCondition().getValue()){
            conditionDto.getCondition().setValue(" (xx.tf_code is null or xx.tf_code is not null) ");
            return;
        }
        List<String> lists = (ArrayList<String>) conditionDto.getCondition().getValue();
        // Selecting more than one value, for example both "y" and "n", also matches every row.
        if(lists.size()>1){
            conditionDto.getCondition().setValue(" (xx.tf_code is null or xx.tf_code is not null) ");
            return;
        }
        // A single "n" keeps orders without a transfer code. Any other single value keeps orders
        // that have one.
        if("n".equals(lists.get(0))){
            conditionDto.getCondition().setValue("xx.tf_code is null");
        }else{
            conditionDto.getCondition().setValue("xx.tf_code is not null");
        }

    }


}
