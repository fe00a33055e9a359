/*
 * Serves SMT manufacturing orders that are switched to another order device by device, on lines
 * flagged for this, with list queries, pre-submit checks, submission, bulk material loading and
 * quantity summaries. The constructor builds a master order query plus two sub-queries: the
 * per-device transfer rows of an order, and the line devices holding material locations for it.
 * Endpoints mostly hand work to services. upMoTf first compares the submitted transfer fields with
 * the stored transfer record and only then saves. batchQd brackets two loading passes, one per
 * material management type, between setting and removing an order-level flag, then merges their
 * counts into one message.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdByMtrlCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.producemanage.SmtIntelligenceTranByDevService;
import com.renvevex.ims.common.service.smt.producemanage.SmtPreTranCommonService;
import com.renvevex.ims.common.service.smt.producemanage.SmtPreTranService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered as a data model under this path; its confirm step returns null, so a confirmation
 * through ConfirmOperation gives the caller nothing.
 */
@DataModel("smt/smtIntelligenceTranByDev")
public class SmtIntelligenceTranByDevModel extends MasterDataModel implements ConfirmOperation {

    @Autowired
    private SmtPreTranCommonService smtPreTranCommonService;
    @Autowired
    private MesSmartTranService mesSmartTranService;
    @Autowired
    private MesSmartTranCommonService mesSmartTranCommonService;
    @Autowired
    private SmtIntelligenceTranByDevService smtIntelligenceTranByDevService;
    @Autowired
    private SmtPreTranService smtPreTranService;
    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;
    @Autowired
    private MesTranMtrlQdByMtrlCommonService mesTranMtrlQdByMtrlCommonService;

    public SmtIntelligenceTranByDevModel() {
        this.setModelCode("smt_intelligence_tran_by_dev");
        this.setTableName("bs_mo");

        // The temp_mo CTE keeps orders that are prochk 'y', not cancelled, with include_pos 1, in
        // a phase of phase_type 2, on an SMT line whose is_dev_tf is 'y'. temp_tqty sums
        // bs_mo_prog per order, and the CASE expressions turn a missing sum into 0. Join b finds
        // the active (tf_stat 1) transfer where the order is the source, and join c finds one
        // where it is the target, exposed as parent_mo_code. The trailing "where 1=1" leaves room
        // for conditions to be appended with "and".
        String sql = "with temp_mo as (\n" +
                " select a.* \n" +
                " from bs_mo a\n" +
                " inner join bs_phase j on a.org_code=j.org_code and a.phase_code=j.phase_code \n" +
                " inner join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code\n" +
                " left join bs_pl_smt bps on g.org_code=bps.org_code and g.pl_code=bps.pl_code \n" +
                " left join bs_mo_tf b on a.mo_code=b.mo_code and b.tf_stat=1 and a.org_code=b.org_code\n" +
                " where 1=1 \n" +
                " and a.is_prochk='y' and a.is_cancel='n' and a.include_pos=1\n" +
                " and j.phase_type = 2 and bps.is_dev_tf='y'\n" +
                "),\n" +
                "temp_tqty as (select a.org_code,a.mo_code,sum(t_qty) t_qty,sum(top_t_qty) top_t_qty,sum(bot_t_qty) bot_t_qty from bs_mo_prog a where 1=1 \n" +
                "   and exists (select 1 from temp_mo x where a.org_code=x.org_code and a.mo_code=x.mo_code)\n" +
                "    group by org_code,mo_code)\n" +
                "select a.*,smt.bom_side,smt.t_qty_type,smt.joined_board,g.pl_code,f.pl_name,\n" +
                "  d.prod_name ,d.prod_desc ,\n" +
                "  e.cust_name,case when k.t_qty is null then 0 else k.t_qty end t_qty,\n" +
                "  case when k.top_t_qty is null then 0 else k.top_t_qty end top_t_qty,\n" +
                "  case when k.bot_t_qty is null then 0 else k.bot_t_qty end bot_t_qty,d.munit,\n" +
                "  b.tf_mo_stat,b.mtrl_tf_type,b.tf_stat,b.tf_code,b.mo_code_t,\n" +
                "  b.mtool_tf_type,b.post_tf_type,b.is_rx_bind_k,b.is_rx_bind_c,\n" +
                "  g.pbdate, g.pedate,j.phase_name,h.pt_name,org.org_name,\n" +
                "  c.mo_code parent_mo_code,vi_updated_name.updated_name,\n" +
                "  p.prod_code prod_code_t,i.prod_name prod_name_t,i.prod_desc prod_desc_t,\n" +
                "  b.pl_code_t,o.pl_name pl_name_t,vi_created_name.created_name,tp.tp_name \n" +
                "from temp_mo a\n" +
                "inner join bs_mo_smt smt on a.org_code=smt.org_code and a.mo_code=smt.mo_code\n" +
                "inner join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code\n" +
                " inner join bs_phase j on a.org_code = j.org_code and a.phase_code=j.phase_code\n" +
                " left join bs_mo_tf b on a.mo_code=b.mo_code and b.tf_stat=1 and a.org_code=b.org_code\n" +
                "left join bs_mo_tf c on a.mo_code=c.mo_code_t and c.tf_stat=1 and a.org_code=c.org_code\n" +
                " left join vi_bs_prod d on a.prod_code=d.prod_code and a.org_code=d.org_code\n" +
                "  left join bs_mo p on p.org_code = a.org_code and p.mo_code = b.mo_code_t \n" +
                " left join vi_bs_prod i on i.org_code = p.org_code and p.prod_code = i.prod_code \n" +
                "left join bs_cust e on a.cust_code=e.cust_code \n" +
                " left join bs_pl f on g.org_code=f.org_code and g.pl_code=f.pl_code \n" +
                "left join bs_pl_smt bps on g.org_code=bps.org_code and g.pl_code=bps.pl_code \n" +
                "left join bs_pt h on a.org_code=h.org_code and a.pt_code=h.pt_code\n" +
                "left join bs_pl o on o.org_code = b.org_code and b.pl_code_t = o.pl_code\n" +
                " left join bs_tp tp on tp.org_code = a.org_code and tp.tp_code = a.tp_code \n" +
                " left join ims_org org on a.org_code=org.org_code \n" +
                " left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                " left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "left join temp_tqty k on a.org_code=k.org_code and a.mo_code=k.mo_code  \n" +
                "where 1=1\n";

        this.setBaseSelectSql(sql);

        // Lists the per-device transfer rows of one order, each with device name and the user
        // names behind tb_user, tf_user, created_by and updated_by, filtered by the :org_code and
        // :mo_code parameters and ordered by updated_date.
        SubDataModel devTfDetailsModel = new SubDataModel("dev_tf_details");
        devTfDetailsModel.setTableName("smt_dev_tf");
        String detailSql = "select a.global_id ,a.dev_code ,b.dev_name , a.mo_code_t ,a.dev_tf_stat , \n" +
                " a.tb_user ,c.created_name tb_user_name, \n" +
                " a.tb_date ,a.tf_user ,d.created_name tf_user_name, \n" +
                " a.tf_date ,a.tf_code , a.remark, \n" +
                " a.created_by ,f.created_name ,a.created_date, \n" +
                " a.updated_by ,e.updated_name ,a.updated_date \n" +
                " from smt_dev_tf a \n" +
                " inner join bs_dev b on a.org_code =b.org_code and a.dev_code =b.dev_code \n" +
                " left join vi_created_name c on a.tb_user =c.user_code \n" +
                " left join vi_created_name d on a.tf_user =d.user_code \n" +
                " left join vi_created_name f on a.created_by =f.user_code \n" +
                " left join vi_updated_name e  on a.updated_by=e.user_code \n" +
                " where a.org_code =:org_code  and a.mo_code =:mo_code ";
        devTfDetailsModel.setBaseSelectSql(detailSql);
        devTfDetailsModel.setOrderBy(" updated_date ");
        this.add(devTfDetailsModel);

        // Lists devices of line :pl_code that have a bs_mo_mtrlloc material location for order
        // :mo_code, limited to device models of dmd_type 2 with is_vm_dev 'n', ordered by dev_seq.
        SubDataModel plDevDetailsModel = new SubDataModel("pl_dev_details");
        plDevDetailsModel.setTableName("bs_pl_dev");
        String plDevDetailsSql = "select a.global_id ,a.dev_seq,a.dev_code,b.dev_name,a.pro_sch_code,b.iot_dev_code,b.ibox_code, \n" +
                " b.is_bjoint,b.dmd_code,c.dmd_name,c.dmd_type,a.remark, \n" +
                " a.created_by ,a.created_date ,a.updated_by,a.updated_date ,\n" +
                " d.created_name,e.updated_name\n" +
                " from bs_pl_dev a \n" +
                " inner join bs_dev b \n" +
                " on a.org_code=b.org_code and a.dev_code =b.dev_code \n" +
                " inner join bs_dev_md c \n" +
                " on b.org_code=c.org_code and b.dmd_code =c.dmd_code \n" +
                "  left join vi_created_name d on a.created_by  =d.user_code \n" +
                "  left join vi_updated_name e  on a.updated_by=e.user_code \n" +
                " where a.org_code=:org_code and a.pl_code=:pl_code \n" +
                " and exists(select 1 from bs_mo_mtrlloc x where x.pl_code=:pl_code and x.mo_code =:mo_code and x.dev_code=a.dev_code) \n" +
                " and c.dmd_type =2 \n" +
                " and c.is_vm_dev ='n' \n";
        plDevDetailsModel.setBaseSelectSql(plDevDetailsSql);
        plDevDetailsModel.setOrderBy(" dev_seq asc ");
        this.add(plDevDetailsModel);



    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // Fixed parameters for the list query: the organisations the user may select and a date
        // 180 days before server time; the is_tf_code filter is then rewritten into raw SQL.
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        Date date1 = DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(),-180);
        fixedParams.setObject("temp_created_date", date1);
        this.checkSelectCodeTf(selectParams, fixedParams);
    }


    /**
     * Replaces the is_tf_code filter value with a raw SQL fragment on xx.tf_code; with no such
     * condition the query is left alone. Example: ["n"] becomes "xx.tf_code is null", ["y"]
     * becomes "xx.tf_code is not null", and ["y","n"] or a null value become a condition that
     * matches every row.
     */
    private void checkSelectCodeTf(SelectParams selectParams, DataRow fixedParams) {
        Collection<ConditionDto> aList = selectParams.getConditionDto("is_tf_code");
        if(aList.isEmpty()){
            return;
        }
        ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
        // Operator "sql" makes the value below be used as SQL text rather than compared as a
        // value.
        conditionDto.getCondition().setCustom("n");
        conditionDto.getCondition().setOperator("sql");

        if (null == conditionDto.getCondition().getValue()) {
            conditionDto.getCondition().setValue(" (xx.tf_code is null or xx.tf_code is not null) ");
            return;
        }
        // The value must be an ArrayList with at least one element; any single value other than
        // "n" counts as "has a transfer code".
        List<String> lists = (ArrayList) conditionDto.getCondition().getValue();
        if (lists.size() > 1) {
            conditionDto.getCondition().setValue(" (xx.tf_code is null or xx.tf_code is not null) ");
            return;
        }
        if ("n".equals(lists.get(0))) {
            conditionDto.getCondition().setValue("xx.tf_code is null");
        } else {
            conditionDto.getCondition().setValue("xx.tf_code is not null");
        }
    }


    /**
     * 获取产线未转线的机台信息
     */
    @ResponseBody
    @RequestMapping(value = "/getPlUnTranDev", method = RequestMethod.POST)
    public DataRow getPlUnTranDev(@RequestBody final Params params) {
        // All three keys must be present. Only the first row of the service's table is returned,
        // and an empty table raises smt.msg.0893 naming the order.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "pl_code"}, 5L);
        String moCode = params.getString("mo_code");
        DataTable plUnTranDevTable = smtIntelligenceTranByDevService.getPlUnTranDevTable(params);
        if (plUnTranDevTable.isEmpty()) {
            String errMsg = messageHelper.getAsFormat("smt.msg.0893", moCode);
            throw new BusinessException(errMsg);
        }
        DataRow tmpRow = plUnTranDevTable.get(0);
        return tmpRow;
    }

    /**
     * 工单转线判断
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/checkMoTf", method = RequestMethod.POST)
    public DataRow checkMoTf(@RequestBody final Params params) {
        // The same params object is returned, so whatever the service writes into it goes back to
        // the caller.
        smtPreTranCommonService.checkUpMoTf(params);
        return params;
    }

    /**
     * 材料转线检查权限和条码
     * @param params
     */
    @ResponseBody
    @RequestMapping(value = "/checkUser", method = RequestMethod.POST)
    public void checkUser(@RequestBody final Params params) {
        mesSmartTranService.checkUser(params);
    }


    /**
     * 转线数量校验 --- 提交的时候
     */
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/checkQty", method = RequestMethod.POST)
    public DataRow checkQty(@RequestBody final Params params) {
        // After the service validation, rows of lack_mtrl_row_list that lack a global_id are given
        // one so the client can tell them apart.
        DataRow resultRow = smtIntelligenceTranByDevService.validate(params);
        this.lackMtrlRowListSetId(resultRow);
        return resultRow;
    }


    @ResponseBody
    @RequestMapping(value = "/upMoTf", method = RequestMethod.POST)
    public DataRow upMoTf(@RequestBody final Params params) {
        DataRow resultRow = new DataRowImpl();
        // Expects current_data to hold at least one row. The first row is merged into params so
        // that the organisation check, the stale-data check and the save all read the submitted
        // record's columns.
        DataTable currentDataTable = params.getObject("current_data", DataTable.class);
        DataRow currentDataRow = currentDataTable.get(0);
        params.addAll(currentDataRow);
        authorityHelper.checkUrl("submit", params.getString("org_code"));
        // Runs before save so that a mismatch with the stored transfer record aborts with nothing
        // written.
        ckMoTfCfData(params);
        smtIntelligenceTranByDevService.save(params);

        DataRow p = DataRowImpl.create();
        p.addAll(params, new String[]{"org_code", "pl_code"});
        p.setObject("is_update", "y");

        // The returned row is always empty; success is signalled only by the absence of an
        // exception.
        return resultRow;
    }


    /**
     * 按机台批量上料
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/batchQd", method = RequestMethod.POST)
    public DataRow batchQd(@RequestBody final Params params) {
        // Loads onto device dev_code all of the order's waiting barcodes in two passes and returns
        // total, success and error counts plus one summary message.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "dev_code"}, 5L);
        DataRow returnRow = DataRowImpl.create();
        //批量上料统计数
        long total = 0;
        long success = 0;
        long failure = 0;
        String msg = messageHelper.get("smt.msg.1200");
        List<String> failureMsgList = new ArrayList<String>();
        // 环境参数
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String devCode = params.getString("dev_code");
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        // The order row must exist; the smt_mo_rel lookup may return null, and only in that case
        // is anything loaded.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        DataRow smtMoRelRow = checkHelper.checkData("smt_mo_rel", p, 0L);
        String phaseCode = bsMoRow.getString("phase_code");
        // When a smt_mo_rel row exists, nothing is loaded and the counts stay zero, with msg left
        // as smt.msg.1200.
        if(null == smtMoRelRow) {
            // batchByMtrlOrLotno reads phase_code from params, so it has to be set before that
            // pass.
            params.setObject("phase_code", phaseCode);
            // The optimisation flag is inserted before both passes, and the finally block removes
            // it even if either pass throws.
            try {
                p.clear();
                p.setObject("org_code", orgCode);
                p.setObject("mo_code", moCode);
                //新增上料优化标示
                mesTranMtrlQdCommonService.insertBsMtrlOptFg(p);
                //Sn非单账上料
                DataRow tmpResultByLpnRow = batchByLpn(params);
                // A pass that finds no barcodes returns an empty row, so missing counters are read
                // as 0 and a missing message list as empty.
                long totalByLpn = tmpResultByLpnRow.existsAndNotEmpty("total") ? tmpResultByLpnRow.getLong("total") : 0L;
                long successByLpn = tmpResultByLpnRow.existsAndNotEmpty("success") ? tmpResultByLpnRow.getLong("success") : 0L;
                long failureByLpn = tmpResultByLpnRow.existsAndNotEmpty("failure") ? tmpResultByLpnRow.getLong("failure") : 0L;
                List<String> failureMsgByLpnList = tmpResultByLpnRow.existsAndNotEmpty("failure_msg_list") ? (List<String>) tmpResultByLpnRow.getObject("failure_msg_list", List.class) : new ArrayList();

                //单账上料
                DataRow tmpResultByMtrlOrLotnoRow = batchByMtrlOrLotno(params);
                long totalByMtrlOrLotno = tmpResultByMtrlOrLotnoRow.existsAndNotEmpty("total") ? tmpResultByMtrlOrLotnoRow.getLong("total") : 0L;
                long successByMtrlOrLotno = tmpResultByMtrlOrLotnoRow.existsAndNotEmpty("success") ? tmpResultByMtrlOrLotnoRow.getLong("success") : 0L;
                long failureByMtrlOrLotno = tmpResultByMtrlOrLotnoRow.existsAndNotEmpty("failure") ? tmpResultByMtrlOrLotnoRow.getLong("failure") : 0L;
                List<String> failureMsgByMtrlOrLotnoList = tmpResultByMtrlOrLotnoRow.existsAndNotEmpty("failure_msg_list") ? (List<String>) tmpResultByMtrlOrLotnoRow.getObject("failure_msg_list", List.class) : new ArrayList();

                // Example: the first pass gives total 4, success 3, failure 1 and the second gives
                // 2, 2, 0, so the combined result is 6, 5, 1.
                total = totalByLpn + totalByMtrlOrLotno;
                success = successByLpn + successByMtrlOrLotno;
                failure = failureByLpn + failureByMtrlOrLotno;
                failureMsgList.addAll(failureMsgByLpnList);
                failureMsgList.addAll(failureMsgByMtrlOrLotnoList);
            } finally {
                //删除上料优化标示
                p.clear();
                p.setObject("org_code", orgCode);
                p.setObject("mo_code", moCode);
                mesTranMtrlQdCommonService.removeBsMtrlOptFg(p);
            }
            StringBuilder sb = new StringBuilder();
            // With failures, the summary is followed by at most three failure messages, each on
            // its own line (the loop stops after index 2). With five messages, only the first
            // three are shown.
            if (!failureMsgList.isEmpty()) {
                sb.append(messageHelper.getAsFormat("common.ui.batch.operator.error.msg", total, success, failure));
                for (int i = 0; i < failureMsgList.size(); i++) {
                    if (sb.length() > 0) {
                        sb.append(System.lineSeparator());
                    }
                    sb.append(failureMsgList.get(i));
                    if (2 == i) {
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
        // The error count is the number of failure messages, not the summed failure counters.
        returnRow.setLong("total_error_count", failureMsgList.size());
        return returnRow;
    }

    /**
     * Sn 非单账上料
     *
     * @param params
     * @return
     */
    private DataRow batchByLpn(DataRow params) {
        // First pass: barcodes of material with mg_type 1 that were issued to this order and
        // device, have lpn_mp_stat 6, is_check_qty 'n' and lpn_out_stat 1, and were issued inside
        // the date window. Each row goes to the batch service as one item.
        DataRow resultRow = DataRowImpl.create();
        //环境参数
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String devCode = params.getString("dev_code");
        // 上料条码集合
        String sql = "select a.* ,a.mn_code_t mo_code_t ,b.mtrl_name ,b.mtrl_desc \n" +
                "  from bs_mn_lpn a \n" +
                " inner join bs_mtrl  b \n" +
                " on a.org_code = b.org_code  and a.mtrl_code = b.mtrl_code \n" +
                " where  a.org_code =:org_code \n" +
                " and a.mn_code =:mo_code \n" +
                " and a.dev_code=:dev_code \n" +
                " and a.lpn_mp_stat = 6 \n" +
                " and a.is_check_qty='n' \n" +
                " and a.lpn_out_stat = 1 \n" +
                " and b.mg_type = 1 \n" +
                " and a.mn_out_date between :date1 and :date2 \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("dev_code", devCode);
        /**
         * 限定当前系统时间之前180天~之后1天内的上料条码
         */
        p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        //待上料条码
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        if (tmpTable.isNotEmpty()) {
            // 获取SN表sn_table
            DataTable snTable = this.getSnTable(orgCode, moCode);
            // 递归组织表
            Map<String, List<String>> snTreeMap = this.buildSnTree(snTable);
            List<String> needSnLpnList = getNeedSnLpnList(tmpTable);
            // Each row is reshaped into the item the batch loader expects: the order comes from
            // mn_code, phase_type 2 means production loading, the whole remaining quantity is
            // loaded, and is_check_opt_fg 'n' skips the abnormal-issue check of other materials.
            tmpTable.forEach(x -> {
                //设置工单
                x.setObject("mo_code", x.getObject("mn_code"));
                //附加参数
                //设定为生产上料
                x.setObject("phase_type", 2);
                //上料数量
                x.setObject("qty", x.getObject("remain_qty"));
                //设定为不用判断其他材料是否异常发出
                x.setObject("is_check_opt_fg", "n");
                // sn_list is attached only to barcodes chosen by getNeedSnLpnList. A chosen
                // barcode without tree children gets an empty list, which differs from having no
                // sn_list key at all.
                if (needSnLpnList.contains(x.getString("lpn"))) {
                    List<String> snList = snTreeMap.get(x.getString("lpn"));
                    if (CollectionUtils.isEmpty(snList)) {
                        snList = new ArrayList<>();
                    }
                    x.setObject("sn_list", snList);
                }
            });
            resultRow = mesTranMtrlQdCommonService.tranMtrlQdBatch(tmpTable);
        }
        return resultRow;
    }

    /**
     * 获取需要传递SN集合的条码集合
     *
     * @param tmpTable
     * @return
     */
    private List<String> getNeedSnLpnList(DataTable tmpTable) {
        // Picks barcodes whose SN list must be sent. Whole barcodes (remain_qty equals
        // lpn_init_qty) always qualify, while partly used ones qualify only if no load record
        // carries their lpn. Example: A 10/10 qualifies; B 10/4 with a load record for B does not;
        // C 10/4 without one does.
        List<String> needSnLpnList = new ArrayList<>();
        //获取无需拆分批次的Sn上料集合
        Predicate<DataRow> tmpPredicate = x -> NumberUtils.equal(x.getNumeric("lpn_init_qty"), x.getNumeric("remain_qty"));
        List<String> tmpList = tmpTable.stream().filter(tmpPredicate).map(x -> x.getString("lpn")).collect(Collectors.toList());
        needSnLpnList.addAll(tmpList);
        //获取需要拆分批次Sn的上料集合
        List<DataRow> qtyUnEqRowList = tmpTable.stream().filter(tmpPredicate.negate()).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(qtyUnEqRowList)) {
            // A set collapses duplicate barcodes among the partly used rows.
            Set<String> unEqLpnSet = qtyUnEqRowList.stream().map(x -> x.getString("lpn")).collect(Collectors.toSet());
            List<Long> mnIncList = qtyUnEqRowList.stream().map(x -> x.getLong("mn_inc")).collect(Collectors.toList());
            List<DataRow> ldLpnRowList = getMesMoMtrlLdByMnIncBatch(mnIncList);
            Set<String> ldLpnSet = ldLpnRowList.stream().map(x -> x.getString("lpn")).collect(Collectors.toSet());
            //排除已有上料记录的条码
            unEqLpnSet.removeAll(ldLpnSet);
            if (unEqLpnSet.size() > 0) {
                needSnLpnList.addAll(unEqLpnSet);
            }
        }
        return needSnLpnList;
    }

    /**
     * 分批获取上料记录集合（当前系统时间之前180天~之后1天）
     *
     * @param mnIncList
     * @return
     */
    private List<DataRow> getMesMoMtrlLdByMnIncBatch(List<Long> mnIncList) {
        // Reads mes_mo_mtrl_ld rows for the given mn_inc values in the same 180-days-back to
        // 1-day-ahead window, with at most 500 ids per query to keep the IN list bounded. Example:
        // 1200 ids give queries of 500, 500 and 200. An empty list runs no query and returns an
        // empty list.
        List<DataRow> results = new ArrayList<>();
        String sql = "select lpn_id ,lpn ,ld_inc ,mn_inc \n" +
                " from mes_mo_mtrl_ld \n" +
                " where mn_inc in (:mn_inc_list) \n" +
                " and ld_date between :ld_date1 and :ld_date2 \n";
        List<Long> tmpMnIncList = new ArrayList<>();
        int segIndex = 0;
        for (int i = 0; i < mnIncList.size(); i++) {
            tmpMnIncList.add(mnIncList.get(i));
            // A chunk is flushed on reaching 500 ids or at the last element, so a short final
            // chunk is still queried.
            if (++segIndex >= 500 || i >= mnIncList.size() - 1) {
                DataRow p = DataRowImpl.create();
                p.setObject("mn_inc_list", tmpMnIncList);
                p.setObject("ld_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
                p.setObject("ld_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    results.addAll(tmpTable.getRows());
                }
                // The id list is reused for the next chunk, so it and the counter are reset only
                // after the query has run.
                tmpMnIncList.clear();
                segIndex = 0;
            }
        }
        return results;
    }

    /**
     * 获取当前工单sn树Sn集合
     *
     * @param orgCode
     * @param moCode
     * @return
     */
    private DataTable getSnTable(String orgCode, String moCode) {
        // Returns every SN tree row (mn_inc, lpn, parent ext_lpn) whose barcode belongs to the
        // order in the given organisation.
        String sql = "select a.mn_inc ,a.lpn ,a.ext_lpn \n" +
                " from bs_mn_sn_tree a \n" +
                " inner join bs_mn_lpn b on a.mn_inc=b.mn_inc \n" +
                " where b.org_code=:org_code and b.mn_code=:mo_code \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        return masterDaoHelper.select(sql, p);
    }

    /**
     * 组织sn树
     *
     * @param snTable
     * @return
     */
    private Map<String, List<String>> buildSnTree(DataTable snTable) {
        // 获取sn树的根节点 ext_lpn 为空。
        List<DataRow> rootLpnRows = snTable.stream().filter(x -> x.notExistsOrIsEmpty("ext_lpn")).collect(Collectors.toList());
        // 存放每个根节点的子树sn集合
        Map<String, List<String>> snTreeMap = new HashMap<>();
        // 遍历每个根节点构建snTree
        for (DataRow rootLpnRow : rootLpnRows) {
            // Rows with an empty ext_lpn are roots, and each root maps to all of its descendants,
            // without itself. Example: S1 under R and S2 under S1 give R → [S1, S2]. A duplicated
            // root lpn keeps the last list built.
            List<String> currentSns = new ArrayList<>();
            // 调用递归方法构建snTree
            buildSnTreeRecursive(rootLpnRow.getString("lpn"), snTable, currentSns);
            snTreeMap.put(rootLpnRow.getString("lpn"), currentSns);
        }

        return snTreeMap;
    }


    /**
     * 构建当前sn子树（子树的结构和表中存放的父子字段一致）
     *
     * @param lpn
     * @param snTable
     * @param resultList
     */
    private void buildSnTreeRecursive(String lpn, DataTable snTable, List<String> resultList) {
        // Every row whose ext_lpn equals the given lpn is followed, so each root yields all of its
        // descendants, every branch under it.
        List<DataRow> childRows = snTable.stream().filter(x -> lpn.equals(x.getString("ext_lpn"))).collect(Collectors.toList());
        // The whole table is scanned at each level, and recursion ends only if the ext_lpn links
        // form no cycle.
        for (DataRow snRow : childRows) {
            //子条码
            String currentLpn = snRow.getString("lpn");
            // A child is added before its own descendants, so the list is in depth-first
            // pre-order.
            resultList.add(currentLpn);
            //递归子条码
            buildSnTreeRecursive(currentLpn, snTable, resultList);
        }
    }

    /**
     * 非Sn单账上料
     *
     * @param params
     * @return
     */
    private DataRow batchByMtrlOrLotno(DataRow params) {
        // Second pass: the same barcode filters as the first pass but for materials with mg_type 2
        // or 3, sent to the by-material service as one batch instead of item by item.
        DataRow resultRow = DataRowImpl.create();
        // 环境参数
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String phaseCode = params.getString("phase_code");
        String devCode = params.getString("dev_code");

        String sql = "select a.* ,a.mn_code_t mo_code_t ,b.mtrl_name ,b.mtrl_desc \n" +
                "  from bs_mn_lpn a \n" +
                " inner join bs_mtrl  b \n" +
                " on a.org_code = b.org_code  and a.mtrl_code = b.mtrl_code \n" +
                " where  a.org_code =:org_code \n" +
                " and a.mn_code =:mo_code \n" +
                " and dev_code=:dev_code \n" +
                " and a.lpn_mp_stat = 6 \n" +
                " and a.is_check_qty='n' \n" +
                " and a.lpn_out_stat = 1 \n" +
                " and b.mg_type in (2,3) \n" +
                " and a.mn_out_date between :date1 and :date2 \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("dev_code", devCode);
        /**
         * 限定当前系统时间之前180天~之后1天内的上料条码
         */
        p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        DataRow batchParam = DataRowImpl.create();
        if (tmpTable.isNotEmpty()) {
            // The target order code is read from the first row alone and used for the whole batch.
            String moCodeT = tmpTable.get(0).getString("mo_code_t");
            batchParam.setObject("org_code", orgCode);
            batchParam.setObject("mo_code", moCode);
            batchParam.setObject("mo_code_t", moCodeT);
            batchParam.setObject("phase_code", phaseCode);
            batchParam.setObject("bs_mn_lpn_table", tmpTable);
            // As in the first pass, 'n' skips checking other materials for abnormal issue.
            batchParam.setObject("is_check_opt_fg", "n");
            resultRow = mesTranMtrlQdByMtrlCommonService.tranMtrlQdBatch(batchParam);
        }
        return resultRow;
    }

    /**
     * 最终转线请求 ---- 数量确认统计
     */
    @ResponseBody
    @RequestMapping(value = "/cfQty", method = RequestMethod.POST)
    public DataRow cfQty(@RequestBody final Params params) {
        //检查参数
        checkHelper.checkParams(params, new String[]{"mo_code", "org_code"}, 3L);
        // Fills params with ds_tqtys (quantity totals) and smt_hd (the order's bs_mo_smt row) and
        // returns them.
        this.getMoTfDsTqtys(params);
        this.getMoTfBsMoSmt(params);
        return params;
    }

    /**
     * 转线前最终转线数据和增量状态做检查
     * @param params
     */
    private void ckMoTfCfData(DataRow params) {
        // Without tf_code there is no stored transfer record to compare with, so the check is
        // skipped. Otherwise each listed field must match the stored bs_mo_tf row, so a submission
        // built from a stale copy is rejected with mes.msg.0555 naming the code and the differing
        // column.
        if(params.notExistsOrIsEmpty("tf_code")) {
            return;
        }
        DataRow in = new DataRowImpl();
        in.setObject("model_code", "bs_mo_tf");
        in.setObject("tf_code", params.getObject("tf_code"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);

        if(dataRow.getInt("tf_mo_stat") != params.getInt("tf_mo_stat")) {
            String msg = messageHelper.getAsFormat("mes.msg.0555", params.getString("tf_code"),messageHelper.getColumn("tf_mo_stat"));
            throw new BusinessException(msg);
        }
        if(dataRow.getInt("mtrl_tf_type") != params.getInt("mtrl_tf_type")) {
            String msg = messageHelper.getAsFormat("mes.msg.0555", params.getString("tf_code"), messageHelper.getColumn("mtrl_tf_type"));
            throw new BusinessException(msg);
        }
        // mo_code_t is compared only when the stored record has one.
        boolean f2 = dataRow.existsAndNotEmpty("mo_code_t") && !dataRow.getString("mo_code_t").equals(params.getString("mo_code_t")) ;
        if(f2) {
            String msg = messageHelper.getAsFormat("mes.msg.0555", params.getString("tf_code"), messageHelper.getColumn("mo_code_t"));
            throw new BusinessException(msg);
        }
        // The binding flags are compared only when the submission carries them.
        if(params.existsAndNotEmpty("is_rx_bind_k")
                && !dataRow.getString("is_rx_bind_k").equals(params.getString("is_rx_bind_k"))) {
            String msg = messageHelper.getAsFormat("mes.msg.0555", params.getString("tf_code"), messageHelper.getColumn("is_rx_bind_k"));
            throw new BusinessException(msg);
        }
        if(params.existsAndNotEmpty("is_rx_bind_c")
                && ! dataRow.getString("is_rx_bind_c").equals(params.getString("is_rx_bind_c"))){
            String msg = messageHelper.getAsFormat("mes.msg.0555", params.getString("tf_code"), messageHelper.getColumn("is_rx_bind_c"));
            throw new BusinessException(msg);
        }
    }


    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/queryStatements", method = RequestMethod.POST)
    public DataRow queryStatements(@RequestBody final Params params) {
        // The service puts its answer into params under "result", which is read back here.
        smtPreTranService.queryStatements(params);
        return params.getObject("result", DataRow.class);
    }

    private void setUpMoTfData(Params params, DataRow temp) {
        DataTable currentData = params.getObject("current_data", DataTable.class);
        temp.addAll(currentData.get(0));
    }

    /**
     * 获取工单转线bs_mo_smt
     *
     * @param params
     */
    private void getMoTfBsMoSmt(DataRow params) {
        // check_type 1 is passed to checkData together with the order key, and the bs_mo_smt row
        // it returns is stored under smt_hd.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo_smt");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);

        params.setObject("smt_hd", dataRow);
    }

    /**
     * 最终信息(数量统计)
     * @param params
     */
    private void getMoTfDsTqtys(DataRow params) {
        // Returns one row with the order's planned quantity and bs_mo_prog sums split two ways.
        // Rows with a real tf_code (not null, not '-') feed the already-transferred totals, and
        // the rest feed the this_* totals. Example: rows (T1, 30), ('-', 20) and (null, 5) give
        // t_qtys 30 and this_tqty 25. An order with no progress rows gets 0 for the transferred
        // sums and null for the this_* sums.
        DataRow temp = new DataRowImpl();
        temp.addAll(params,new String[]{"org_code","mo_code"});
        String sql = " select a.p_qty,\n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.t_qty else 0 end) t_qtys,\n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.scrap_qty else 0 end) scrap_qtys,\n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.top_t_qty else 0 end) top_qtys,\n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.bot_t_qty else 0 end) bot_qtys,\n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.one_t_qty else 0 end) one_qtys,\n" +
                " sum(case when b.tf_code<>'-' and b.tf_code is not null then b.two_t_qty else 0 end) two_qtys,\n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.t_qty else 0 end) this_tqty,\n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.top_t_qty else 0 end) this_topqty,\n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.bot_t_qty else 0 end) this_botqty,\n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.one_t_qty else 0 end) this_oneqty,\n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.two_t_qty else 0 end) this_twoqty,\n" +
                " sum(case when b.tf_code='-' or b.tf_code is null then b.scrap_qty else 0 end) this_scrapqty\n" +
                " from bs_mo a left join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                " where a.org_code=:org_code and a.mo_code=:mo_code group by a.p_qty ";
        DataRow dsTqtys = masterDaoHelper.selectOne(sql,temp);
        params.setObject("ds_tqtys", dsTqtys);
    }

    /**
     * 给lack_mtrl_row_list中缺少global_id的行按序号赋值
     */
    private void lackMtrlRowListSetId(DataRow resultRow){
        // The list is cast to DataRowImpl rows, and a null or empty list is left alone.
        List<DataRowImpl> lackMtrlRowList = (List<DataRowImpl>) resultRow.getObject("lack_mtrl_row_list", List.class);
        if (null == lackMtrlRowList || lackMtrlRowList.isEmpty()) {
            return;
        }
        if (!lackMtrlRowList.isEmpty()) {
            for (int i = 0; i < lackMtrlRowList.size(); i++) {
                // A missing id becomes the row's list index, so rows 0 and 2 without ids get 0 and
                // 2, and rows that already have an id keep it.
                if (lackMtrlRowList.get(i).notExistsOrIsEmpty("global_id")) {
                    lackMtrlRowList.get(i).setObject("global_id", i);
                }
            }
        }
    }

    @Override
    public DataRow confirm(Params params) {
        return null;
    }

}
