/*
 * Backs a screen of MOs that have is_prochk 'y', a phase of type 5 and is_cancel 'n', with POST
 * endpoints that confirm, cancel and query transfers through MasPreTranService and
 * MasPreTranCommonService. Before each select, beforeSelect rewrites any is_tf_code condition into
 * raw SQL on tf_code and can add a default mo_stat filter. upMoTfs and cancelMoTfs run each row in
 * its own try block, count the outcomes and report them with the same message keys. queryDatas
 * dispatches reads by a numeric type and is marked @IgnoreAuthorityCheck.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.common.service.mas.prodmanage.MasPreTranCommonService;
import com.renvevex.ims.common.service.mas.prodmanage.MasPreTranService;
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
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mas/masPreTran")
public class MasPreTranModel extends MasterDataModel
{

    @Autowired
    private MasPreTranService masPreTranService;
    @Autowired
    private MasPreTranCommonService masPreTranCommonService;
    
    /**
     * bs_mo_tf is joined twice. Alias b finds the active transfer (tf_stat 1) where this MO is the
     * source and supplies the target MO's columns through mt and mmt. Alias c finds the one where
     * this MO is the target and yields parent_mo_code. is_tf_code is selected as an empty
     * constant, so a filter on it is rewritten into a test on tf_code.
     */
    public MasPreTranModel()
    {
        setModelCode("mes_pre_tran");
        setTableName("bs_mo");
        setBaseSelectSql("select a.*,g.pl_code,f.pl_name,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc," +
        "\ne.cust_name,b.tf_mo_stat,b.mtrl_tf_type,b.tf_stat,b.tf_code,b.mo_code_t,g.pbdate, g.pedate," +
        "\nj.phase_name,h.pt_name,c.mo_code parent_mo_code,'' as is_tf_code,\nio.org_name,vi_updated_name.updated_name,b.mtool_tf_type,"
        + "b.post_tf_type,mmt.prod_code as prod_code_t," +
        "\nmmt.prod_name as prod_name_t,mmt.prod_desc as prod_desc_t,mt.phase_code as phase_code_t," +
        "\nvi_created_name.created_name,tp.tp_name,b.pl_code_t,mt.pt_code pt_code_t\nfrom bs_mo a" +
        "\n  inner join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code" +
        "\ninner join bs_phase j on a.phase_code=j.phase_code and a.org_code = j.org_code " +
        "\n  left join bs_mo_tf b on a.mo_code=b.mo_code and b.tf_stat=1 and a.org_code=b.org_code" +
        "\nleft join bs_mo_tf c on a.mo_code=c.mo_code_t and c.tf_stat=1 and a.org_code=c.org_code" +
        "\nleft join bs_mo mt on mt.org_code = b.org_code and mt.mo_code = b.mo_code_t  " +
        "\nleft join vi_bs_prod mmt on mmt.org_code = mt.org_code and mmt.prod_code = mt.prod_code " +
        "\nleft join bs_mtrl d on a.prod_code=d.mtrl_code and a.org_code=d.org_code" +
        "\nleft join bs_cust e on a.cust_code=e.cust_code " +
        "\nleft join bs_pl f on g.org_code=f.org_code and g.pl_code=f.pl_code " +
        "\nleft join bs_pt h on a.org_code=h.org_code and a.pt_code=h.pt_code  " +
        "\nleft join bs_tp tp on tp.org_code = a.org_code and tp.tp_code = a.tp_code " +
        "\nleft join ims_org io on io.org_code = a.org_code  " +
        "\nleft join vi_updated_name on a.updated_by=vi_updated_name.user_code" +
        "\nleft join vi_created_name on a.created_by=vi_created_name.user_code" +
        "\nwhere a.is_prochk='y'" +
        "\nand j.phase_type = 5" +
        "\nand a.is_cancel='n' ");
    }

    /**
     * The tf_code rewrite runs before the default status filter; each one handles only its own
     * column's conditions.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        this.checkSelectTfCode(selectParams, fixedParams);
        this.checkSelectMoStat(selectParams);
    }

    //未指定状态条件时，默认只查询状态为 1、2、3、5 的单据
    private void checkSelectMoStat(SelectParams selectParams){

        // The default is added as its own condition group holding a raw SQL fragment, in the same
        // custom "n", operator "sql" form used for is_tf_code. Any mo_stat condition from the
        // caller, whatever its values, suppresses the default.
        Collection<ConditionDto> aList =selectParams.getConditionDto("mo_stat");
        //complete 模式下不追加默认状态条件
        if(aList.isEmpty() && !"complete".equals(selectParams.getSelectModel())){
            ColumnCondition condition=new ColumnCondition();
            condition.setColumnCode("mo_stat");
            condition.setCustom("n");
            condition.setOperator("sql");
            condition.setValue(" (xx.mo_stat in (1,2,3,5) ) ");

            ConditionGroup tempGroup=new ConditionGroup();
            tempGroup.add(condition);
            selectParams.add(tempGroup);

        }
    }

    /**
     * Shares the header fields checked by checkUpMoTfsParams and checks and saves each tfs row in
     * turn. For each row, a fresh DataRowImpl gets all request fields plus that row under "tf", so
     * the service sees the shared header and one row at a time.
     */
    @ResponseBody
    @RequestMapping(value = "/upMoTfs", method = RequestMethod.POST)
    public DataRow upMoTfs(@RequestBody final Params params){
        
        // tfs must hold at least one row, because the first row's org_code is checked up front.
        // Each row's own org_code is checked again before it is saved.
        checkUpMoTfsParams(params);
        DataTable tables = params.getObject("tfs", DataTable.class);
        this.authorityHelper.checkUrl("confirm",tables.get(0).getString("org_code"));
        int success = 0;
        int unSuccess = 0;
        DataRow result = new DataRowImpl();
        result.setString("result", "ok");
        result.setInt("total", tables.size());
        StringBuilder errMsg = new StringBuilder();
        for (int i = 0; i < tables.size(); i++)
        {
            DataRow row2 = tables.get(i);
            try
            {
                this.authorityHelper.checkUrl("confirm",row2.getString("org_code"));
                DataRow temp = new DataRowImpl();
                temp.addAll(params);
                temp.setObject("tf", row2);
                // The check runs before the save for the same row, so a row that fails the check
                // is counted as an error and is not saved.
                masPreTranService.checkUpMoTfs(temp);
                masPreTranService.saveUpMoTfs(temp);
                success++;
            }
            catch (Exception e)
            {
                logger.error(e.getMessage(), e);
                if (++unSuccess <= 3){
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(e.getMessage());
                }
            }
        }
        // For example, 4 rows with 1 failure give total_count 4, total_success_count 3 and
        // total_error_count 1. The message is the error key followed by that one failure text.
        String message = "";
        if (unSuccess == 0) {
            message = this.messageHelper.getAsFormat("common.ui.batch.operator.msg", 
                    new Object[] { tables.size(), success, unSuccess });
        } else {
            message = this.messageHelper.getAsFormat("common.ui.batch.operator.error.msg", 
                    new Object[] { tables.size(), success, unSuccess }) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", tables.size());
        result.setInt("total_success_count", success);
        result.setInt("total_error_count", unSuccess);
        return result;
    }
    
    /**
     * setUpMoTfData must run first, because it merges the first row of current_data into params
     * before org_code is read for the authority check. If tips_msg is present after checkUpMoTf,
     * the save is skipped, and the row and tf entries are removed before params is returned.
     */
    @ResponseBody
    @RequestMapping(value = "/upMoTf", method = RequestMethod.POST)
    public DataRow upMoTf(@RequestBody final Params params) {
        setUpMoTfData(params);
        this.authorityHelper.checkUrl("confirm",params.getString("org_code"));
        this.masPreTranCommonService.checkUpMoTf(params);
        if (params.exists("tips_msg"))
        {
            upMoTfRemove(params);
            return params;
        }
        this.masPreTranCommonService.saveUpMoTf(params);
        return params;
    }
    
    /**
     * Takes a bare table of rows. Unlike upMoTfs, each copy holds only that row's fields, with no
     * shared header. Counting and reporting work as in upMoTfs.
     */
    @ResponseBody
    @RequestMapping(value = "/cancelMoTfs", method = RequestMethod.POST)
    public DataRow cancelMoTfs(@RequestBody final DataTable params){
        // As in upMoTfs, the first row's org_code is checked up front and each row's own org_code
        // before it is cancelled. Each row is cancelled on its own copy, so one failure does not
        // stop the rest.
        this.authorityHelper.checkUrl("confirm",params.get(0).getString("org_code"));
        int success = 0;
        int unSuccess = 0;
        DataRow result = new DataRowImpl();
        result.setString("result", "ok");
        result.setInt("total", params.size());
        StringBuilder errMsg = new StringBuilder();
        for (int i = 0; i < params.size(); i++)
        {
            DataRow row2 = params.get(i);
            try
            {
                this.authorityHelper.checkUrl("confirm",row2.getString("org_code"));
                DataRow temp = new DataRowImpl();
                temp.addAll(row2);
                masPreTranService.checkCancelMotfsUp(temp);
                masPreTranService.cancelMotfsUp(temp);
                success++;
            }
            catch (Exception e)
            {
                logger.error(e.getMessage(), e);
                if (++unSuccess <= 3){
                    if (errMsg.length() > 0) {
                        errMsg.append("\n");
                    }
                    errMsg.append(e.getMessage());
                }
            }
        }
        String message = "";
        if (unSuccess == 0) {
            message = this.messageHelper.getAsFormat("common.ui.batch.operator.msg", 
                    new Object[] { params.size(), success, unSuccess });
        } else {
            message = this.messageHelper.getAsFormat("common.ui.batch.operator.error.msg", 
                    new Object[] { params.size(), success, unSuccess }) + "\n" + errMsg;
        }
        result.setString("result_message", message);
        result.setInt("total_count", params.size());
        result.setInt("total_success_count", success);
        result.setInt("total_error_count", unSuccess);
        return result;
    }

    /**
     * Returns the request object itself after the service call, so any fields the service writes
     * into it reach the caller.
     */
    @ResponseBody
    @RequestMapping(value = "/upLocalPrm", method = RequestMethod.POST)
    public DataRow upLocalPrm(@RequestBody final Params params){
        masPreTranService.upLocalPrm(params);
        return params;
    }
    
    /**
     * type 1 goes to queryMoTfData, 2 to queryStatements, 3 to queryLocalPrm and 4 to
     * analystReMoData. Any other value returns the request unchanged.
     */
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/queryDatas", method = RequestMethod.POST)
    public DataRow queryDatas(@RequestBody final Params params) {
        int type = params.getInt("type");
        switch (type) {
            case 1: 
                return queryMoTfData(params);
            case 2: 
                return queryStatements(params);
            case 3: 
                return queryLocalPrm(params);
            case 4: 
                return analystReMoData(params);
          
        }
        return params;
    }

    /**
     * An absent or empty pl_list becomes the explicit flag is_pl_list_null "y" before the service
     * call. A non-empty list leaves the flag unset.
     */
    public DataRow analystReMoData(DataRow params)
    {
        if(params.notExistsOrIsEmpty("pl_list")){
            params.setString("is_pl_list_null","y");
        }
        this.masPreTranService.analystReMoData(params);
        return params;
    }

    /**
     * The response is the row found under "result" in params after the service call, not params
     * itself.
     */
    private DataRow queryStatements(DataRow params)
    {
        this.masPreTranService.queryStatements(params);
        return params.getObject("result", DataRow.class);
    }

    private DataRow queryLocalPrm(DataRow params)
    {
        this.masPreTranService.queryLocalPrm(params);
        return params;
    }




    /**
     * Reads the transfer record with tf_stat 1, the same state the base query joins on. Only
     * org_code and mo_code are copied into the bind row, so no other request field reaches the
     * query.
     */
    private DataRow queryMoTfData(DataRow params)
    {
        this.checkHelper.checkParams(params, new String[] {"org_code", "mo_code"}, 3L);
        String sql = "select global_id, tf_code, org_code, mo_code, prod_code,\npl_code, mtrl_tf_type, tf_mo_stat, is_rx_bind_k, is_rx_bind_c,\nmo_code_t, prod_code_t, pl_code_t, tf_stat, btf_user, btf_date,\ntf_user, tf_date, mtool_tf_type, post_tf_type, remark, created_by,\ncreated_date, updated_by, updated_date\nfrom bs_mo_tf where org_code =:org_code and mo_code =:mo_code and tf_stat = 1  ";

        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[] {"org_code", "mo_code" });
        DataRow dataRow = this.masterDaoHelper.selectOne(sql, temp);
        return dataRow;
    }

    /**
     * Only the first row of current_data is merged, so current_data must hold at least one row.
     */
    private void setUpMoTfData(Params params)
    {
        DataTable currentData = params.getObject("current_data", DataTable.class); 

        params.addAll(currentData.get(0));
    }

    /**
     * Requires the four type and status fields shared by every row, plus the tfs table itself.
     */
    private void checkUpMoTfsParams(DataRow params)
    {
        this.checkHelper.checkParams(params, new String[] { "tf_mo_stat", "mtrl_tf_type", "mtool_tf_type", "post_tf_type", "tfs" }, 3L);
    }

    /**
     * Removes the row and tf entries so that the response from upMoTf does not send them back.
     */
    private void upMoTfRemove(DataRow temp)
    {
        if (temp.exists("row")) {
            temp.remove("row");
        }
        if (temp.exists("tf")) {
            temp.remove("tf");
        }
    }

    //是否转移单查询 对应的查询条件因为没有对应到sql所以是空的情况下做筛选， tf_code 不空（已有转移单）tf_code为空（没有转移单）
    private void checkSelectTfCode(SelectParams selectParams, DataRow fixedParams){

        // Handles a single is_tf_code condition, picked by CoreUtils.getAnyOne, and switches it to
        // raw SQL. A null value, or more than one selected value, yields a condition true for
        // every row, so neither case filters anything. A single value "n" gives xx.tf_code is
        // null; any other single value, such as "y", gives xx.tf_code is not null.
        Collection<ConditionDto> aList =selectParams.getConditionDto("is_tf_code");

        if(aList.isEmpty()){
            return;
        }

        ConditionDto conditionDto = CoreUtils.getAnyOne(aList);

        conditionDto.getCondition().setCustom("n");
        conditionDto.getCondition().setOperator("sql");

        if(null == conditionDto.getCondition().getValue()){
            conditionDto.getCondition().setValue(" (xx.tf_code is null or xx.tf_code is not null) ");
        }else{
            // The value is cast to ArrayList, so a non-null value must be a list of strings.
            List<String> lists= (ArrayList) conditionDto.getCondition().getValue();
            if(lists.size()>1){
                conditionDto.getCondition().setValue(" (xx.tf_code is null or xx.tf_code is not null) ");
                return ;
            }else if("n".equals(lists.get(0))){
                conditionDto.getCondition().setValue("xx.tf_code is null");
            }else{
                conditionDto.getCondition().setValue("xx.tf_code is not null");
            }
        }
    }
}
