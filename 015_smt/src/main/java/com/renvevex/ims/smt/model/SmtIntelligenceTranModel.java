/*
 * Serves the SMT feeding stage for work orders. The base select lists orders in the feeding phase
 * with their schedule, SMT header, active transfer-code links and summed progress quantities, and
 * the endpoints pass request rows to the production services for checks, quantity calculation,
 * validation and saving. upMoTf runs its steps in a fixed order: authority check, pre-save check,
 * special check, lock the order's bs_mo_tf rows, save. It releases the lock in a finally block and
 * then refreshes the line's planned dates. batchQd force-feeds every pending LPN and batch or
 * material row of one order between an insert and a guaranteed removal of an operation flag, and
 * merges the two result counts into one message.
 */
package com.renvevex.ims.smt.model;

import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesSmartTranService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdByMtrlCommonService;
import com.renvevex.ims.common.service.mes.prodmanage.MesTranMtrlQdCommonService;
import com.renvevex.ims.common.service.smt.SmtInternalService;
import com.renvevex.ims.common.service.smt.producemanage.SmtIntelligenceTranService;
import com.renvevex.ims.common.service.smt.producemanage.SmtPreTranCommonService;
import com.renvevex.ims.common.service.smt.producemanage.SmtPreTranService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.annotation.IgnoreAuthorityCheck;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.ConfirmOperation;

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
 * @apiNote 上料整合并工单需求
 */
@DataModel("smt/smtIntelligenceTran")
public class SmtIntelligenceTranModel extends MasterDataModel implements ConfirmOperation {

    /**
     * Spring-injected services. SmtPreTranCommonService is called only by checkMoTf.
     */
    @Autowired
    private SmtPreTranCommonService smtPreTranCommonService;
    /**
     * Used by checkUser and by the special check in upMoTf.
     */
    @Autowired
    private MesSmartTranService mesSmartTranService;
    @Autowired
    private MesSmartTranCommonService mesSmartTranCommonService;
    /**
     * Carries the validate, pre-save check, lock, save, unlock and plan-date refresh steps behind
     * checkQty and upMoTf.
     */
    @Autowired
    private SmtIntelligenceTranService smtIntelligenceTranService;
    @Autowired
    private SmtPreTranService smtPreTranService;
    /**
     * Inserts and removes the operation flag around batchQd, and feeds the LPN rows built by
     * batchByLpn.
     */
    @Autowired
    private MesTranMtrlQdCommonService mesTranMtrlQdCommonService;
    /**
     * Feeds the batch-number and material rows built by batchByMtrlOrLotno as one batch call.
     */
    @Autowired
    private MesTranMtrlQdByMtrlCommonService mesTranMtrlQdByMtrlCommonService;
    /**
     * Called only from the deprecated getSnList.
     */
    @Autowired
    private SmtInternalService smtInternalService;

    /**
     * Binds the model to bs_mo and supplies the list query. The temp_mo CTE keeps orders with
     * is_prochk='y', is_cancel='n' and a phase of phase_type 2. temp_tqty sums t_qty, top_t_qty
     * and bot_t_qty from bs_mo_prog for those orders only. The main select inner-joins bs_mo_smt,
     * bs_mo_sched and bs_phase, so an order missing any of them is not listed. Order totals that
     * have no progress rows come out as 0 through the case expressions.
     */
    public SmtIntelligenceTranModel() {
        setModelCode("smt_intelligence_tran");
        setTableName("bs_mo");
        // Alias b is this order's active link (tf_stat=1) as source, which gives the target order,
        // product and line. Alias c is an active link pointing at this order, which gives
        // parent_mo_code. The query ends in "where 1=1" so that further conditions can be appended
        // as AND clauses.
        setBaseSelectSql(" with temp_mo as (\n" +
                " select a.* from bs_mo a\n" +
                "  inner join bs_phase j on a.org_code=j.org_code and a.phase_code=j.phase_code \n" +
                "  left join bs_mo_tf b on a.mo_code=b.mo_code and b.tf_stat=1 and a.org_code=b.org_code\n" +
                "  where 1=1 \n" +
                "  and a.is_prochk='y' and a.is_cancel='n'\n" +
                "  and j.phase_type = 2\n" +//上料阶段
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
                "  inner join bs_mo_smt smt on a.org_code=smt.org_code and a.mo_code=smt.mo_code\n" +
                "  inner join bs_mo_sched g on a.mo_code=g.mo_code and a.org_code=g.org_code\n" +
                "  inner join bs_phase j on a.org_code = j.org_code and a.phase_code=j.phase_code\n" +
                "  left join bs_mo_tf b on a.mo_code=b.mo_code and b.tf_stat=1 and a.org_code=b.org_code\n" +
                "left join bs_mo_tf c on a.mo_code=c.mo_code_t and c.tf_stat=1 and a.org_code=c.org_code\n" +
                "left join vi_bs_prod d on a.prod_code=d.prod_code and a.org_code=d.org_code\n" +
                "left join bs_mo p on p.org_code = a.org_code and p.mo_code = b.mo_code_t \n" +
                "left join vi_bs_prod i on i.org_code = p.org_code and p.prod_code = i.prod_code \n" +
                "left join bs_cust e on a.cust_code=e.cust_code \n" +
                "left join bs_pl f on g.org_code=f.org_code and g.pl_code=f.pl_code \n" +
                "left join bs_pt h on a.org_code=h.org_code and a.pt_code=h.pt_code\n" +
                "left join bs_pl o on o.org_code = b.org_code and b.pl_code_t = o.pl_code\n" +
                "left join bs_tp tp on tp.org_code = a.org_code and tp.tp_code = a.tp_code \n" +
                "left join ims_org org on a.org_code=org.org_code \n" +
                "left join vi_updated_name on a.updated_by=vi_updated_name.user_code\n" +
                "left join vi_created_name on a.created_by=vi_created_name.user_code\n" +
                "left join temp_tqty k on a.org_code=k.org_code and a.mo_code=k.mo_code  \n" +
                "where 1=1\n " );
    }

    /**
     * Adds fixed parameters to every list query: the organisations the user may select, and a date
     * 180 days before the server time.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        //固定加权限模式
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));

        //固定加条件: 系统日期前180天
        Date date1 = DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180);
        // The cut-off uses server time rather than client time, so every caller gets the same
        // 180-day window.
        fixedParams.setObject("temp_created_date", date1);

        //是否已关联条码
        checkSelectCodeTf(selectParams, fixedParams);
    }

    /**
     * 是否工单条码跟踪条码
     */
    private void checkSelectCodeTf(SelectParams selectParams, DataRow fixedParams) {
        // Rewrites the is_tf_code filter into a raw SQL condition on xx.tf_code. It does nothing
        // when the filter is absent.
        Collection<ConditionDto> conditionDtoList = selectParams.getConditionDto("is_tf_code");
        if (conditionDtoList.isEmpty()) {
            return;
        }
        ConditionDto conditionDto = CoreUtils.getAnyOne(conditionDtoList);
        conditionDto.getCondition().setCustom("n");
        conditionDto.getCondition().setOperator("sql");
        // With no value, the condition becomes a tautology, so the filter matches every row.
        if (null == conditionDto.getCondition().getValue()) {
            conditionDto.getCondition().setValue(" (xx.tf_code is null or xx.tf_code is not null) ");
            return;
        }
        List<String> lists = (ArrayList) conditionDto.getCondition().getValue();
        // With more than one value, both "linked" and "not linked" are selected, so the same
        // tautology applies.
        if (lists.size() > 1) {
            conditionDto.getCondition().setValue(" (xx.tf_code is null or xx.tf_code is not null) ");
            return;
        }
        // A single "n" keeps rows without a tf_code. Any other single value keeps rows with a
        // tf_code.
        if ("n".equals(lists.get(0))) {
            conditionDto.getCondition().setValue("xx.tf_code is null");
        } else {
            conditionDto.getCondition().setValue("xx.tf_code is not null");
        }
    }

    /**
     * @apiNote 工单条码关系检查
     */
    @ResponseBody
    @RequestMapping(value = "/checkMoTf", method = RequestMethod.POST)
    public DataRow checkMoTf(@RequestBody final Params params) {
        // The first row of current_data is merged into params, so the service reads its fields at
        // top level. smart_skip='y' is passed along to it.
        DataTable currentData = params.getObject("current_data", DataTable.class);
        params.addAll(currentData.get(0));
        params.setString("smart_skip", "y");
        smtPreTranCommonService.checkUpMoTf(params);
        // Returns the same params object after the service has worked on it, so any fields the
        // service set travel back to the caller.
        return params;
    }

    /**
     * 计算总用量
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/cfQty", method = RequestMethod.POST)
    public DataRow cfQty(@RequestBody final Params params) {
        // mo_code and org_code are required before either query runs. The response is the request
        // row enriched with ds_tqtys and smt_hd.
        checkHelper.checkParams(params, new String[]{"mo_code", "org_code"}, 3L);
        //查工单备料单的3个用量和入参的MO数量
        getMoTfDsTqtys(params);
        //查工单备料:SMT头表
        getMoTfBsMoSmt(params);
        return params;
    }

    /**
     * 校验智能上料需求员工是否维护
     *
     * @param params
     */
    @ResponseBody
    @RequestMapping(value = "/checkUser", method = RequestMethod.POST)
    public void checkUser(@RequestBody final Params params) {
        // Returns nothing. Any check result is whatever the service raises while handling params.
        mesSmartTranService.checkUser(params);
    }

    /**
     * 校验用量按钮触发的方法
     *
     * @param params
     * @return
     */
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/checkQty", method = RequestMethod.POST)
    public DataRow checkQty(@RequestBody final Params params) {
        //校验用量的方法
        DataRow resultRow = smtIntelligenceTranService.validate(params);
        //给缺料数据行添加id
        lackMtrlRowListSetId(resultRow);
        return resultRow;
    }

    /**
     * 推料SMT上料
     *
     * @param params
     * @return
     */
    @ResponseBody
    @RequestMapping(value = "/upMoTf", method = RequestMethod.POST)
    public DataRow upMoTf(@RequestBody final Params params) {
        // The response row is never filled, so a successful call returns an empty row. Errors
        // reach the caller as exceptions.
        DataRow resultRow = new DataRowImpl();
        try {
            // 权限校验
            DataTable currentDataTable = params.getObject("current_data", DataTable.class);
            // Only the first current_data row is used. Its fields overwrite same-named keys in
            // params before the authority check reads org_code.
            DataRow currentDataRow = currentDataTable.get(0);
            params.addAll(currentDataRow);
            // The submit permission is checked against the organisation of the submitted row.
            authorityHelper.checkUrl("submit", params.getString("org_code"));
            //检查数据是否需要修改
            smtIntelligenceTranService.checkBeforeSave(params);
            //执行特殊逻辑
            mesSmartTranService.ckMoTfCf(params);
            //给工单所有工单条码跟踪加上锁信息
            smtIntelligenceTranService.updateBsMoTfLock(params);

            // Saving happens only after the bs_mo_tf rows are locked, so concurrent operations on
            // the same order see the lock during the save.
            smtIntelligenceTranService.save(params);
        } catch (Exception e) {
            throw e;
        } finally {
            // The finally block runs the unlock on every path, including failures before the lock
            // step, such as a failed authority or pre-save check.
            smtIntelligenceTranService.recoverBsMoTfLock(params);
        }

        //刷新产线预排交货日期
        DataRow p = DataRowImpl.create();
        // The refresh receives only org_code and pl_code, plus is_update='y'.
        p.addAll(params, new String[]{"org_code", "pl_code"});
        p.setObject("is_update", "y");
        // This step runs only after a successful save. Its failures are logged and swallowed, so a
        // refresh error never undoes or reports against the saved feeding.
        try {
            smtIntelligenceTranService.invokeRefreshPlanDateForPl(p);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return resultRow;
    }

    /**
     * @apiNote 总语句
     */
    @IgnoreAuthorityCheck
    @ResponseBody
    @RequestMapping(value = "/queryStatements", method = RequestMethod.POST)
    public DataRow queryStatements(@RequestBody final Params params) {
        // The service leaves its output under the "result" key of params, and that row is
        // returned.
        smtPreTranService.queryStatements(params);
        return params.getObject("result", DataRow.class);
    }

    /**
     * 批量强制上料
     *
     * @param params org_code: 组织 <必输><组织>
     *               mo_code: 单据号 <必输><文本>
     */
    @ResponseBody
    @RequestMapping(value = "/batchQd", method = RequestMethod.POST)
    public DataRow batchQd(@RequestBody final Params params) {
        // Both keys are mandatory. The bs_mo row must exist, while the smt_mo_rel lookup may
        // return null.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 5L);
        DataRow returnRow = DataRowImpl.create();
        // 整体执行情况
        long total = 0;
        long success = 0;
        long failure = 0;
        // Default message. It is returned unchanged, with all counts at 0, when the order has an
        // smt_mo_rel row, because feeding runs only when no such row exists.
        String msg = messageHelper.get("smt.msg.1200");
        List<String> failureMsgList = new ArrayList<>();

        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");

        // 校验
        DataRow p = DataRowImpl.create();

        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        DataRow bsMoRow = checkHelper.checkData("bs_mo", p, 5L);
        DataRow smtMoRelRow = checkHelper.checkData("smt_mo_rel", p, 0L);

        // The order's own phase is copied into params for batchByMtrlOrLotno, which passes it on
        // to the material feeding service.
        String phaseCode = bsMoRow.getString("phase_code");

        //是否是SMT关联
        if (null == smtMoRelRow) {
            //不存在关联则直接取阶段本身
            params.setObject("phase_code",phaseCode);
            // The flag insert and the finally removal bracket both feeding passes, so the flag is
            // removed even if either pass throws.
            try {
                // 上料原料事务前置处理
                p.clear();
                p.setObject("org_code", orgCode);
                p.setObject("mo_code", moCode);
                mesTranMtrlQdCommonService.insertBsMtrlOptFg(p);

                /** LPN上料 */
                DataRow tmpResultByLpnRow = batchByLpn(params);
                // Each count missing or empty in a pass result counts as 0, and a missing message
                // list counts as empty. A pass that found no rows returns an empty row and so
                // contributes nothing.
                long totalByLpn =
                        tmpResultByLpnRow.existsAndNotEmpty("total") ? tmpResultByLpnRow.getLong("total") : 0;
                long successByLpn =
                        tmpResultByLpnRow.existsAndNotEmpty("success") ? tmpResultByLpnRow.getLong("success") : 0;
                long failureByLpn =
                        tmpResultByLpnRow.existsAndNotEmpty("failure") ? tmpResultByLpnRow.getLong("failure") : 0;
                List<String> failureMsgByLpnList =
                        tmpResultByLpnRow.existsAndNotEmpty("failure_msg_list") ? (List<String>) tmpResultByLpnRow
                                .getObject("failure_msg_list", List.class) : new ArrayList<>();

                /** 批号、虚拟批号、物料上料 */
                DataRow tmpResultByMtrlOrLotnoRow = batchByMtrlOrLotno(params);
                long totalByMtrlOrLotno =
                        tmpResultByMtrlOrLotnoRow.existsAndNotEmpty("total") ? tmpResultByMtrlOrLotnoRow.getLong(
                                "total") : 0;
                long successByMtrlOrLotno =
                        tmpResultByMtrlOrLotnoRow.existsAndNotEmpty("success") ? tmpResultByMtrlOrLotnoRow.getLong(
                                "success") : 0;
                long failureByMtrlOrLotno =
                        tmpResultByMtrlOrLotnoRow.existsAndNotEmpty("failure") ? tmpResultByMtrlOrLotnoRow.getLong(
                                "failure") : 0;
                List<String> failureMsgByMtrlOrLotnoList =
                        tmpResultByMtrlOrLotnoRow.existsAndNotEmpty("failure_msg_list") ? (List<String>) tmpResultByMtrlOrLotnoRow
                                .getObject("failure_msg_list",
                                        List.class) : new ArrayList<>();

                // 合并信息
                total = totalByLpn + totalByMtrlOrLotno;
                success = successByLpn + successByMtrlOrLotno;
                failure = failureByLpn + failureByMtrlOrLotno;
                failureMsgList.addAll(failureMsgByLpnList);
                failureMsgList.addAll(failureMsgByMtrlOrLotnoList);
            } finally {
                //上料原料事务后置处理
                p.clear();
                p.setObject("org_code", orgCode);
                p.setObject("mo_code", moCode);
                mesTranMtrlQdCommonService.removeBsMtrlOptFg(p);
            }
            StringBuilder sb = new StringBuilder();
            // Any failure message switches to the error summary.
            if (!failureMsgList.isEmpty()) {
                sb.append(
                        messageHelper.getAsFormat("common.ui.batch.operator.error.msg", total, success, failure));
                // 最多显示前三条失败信息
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
        // The error count is the number of collected failure messages, not the summed failure
        // counters.
        returnRow.setLong("total_error_count", failureMsgList.size());
        return returnRow;
    }

    /**
     * LPN批量上料
     */
    private DataRow batchByLpn(DataRow params) {
        DataRow resultRow = DataRowImpl.create();
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        // Selects LPN rows of this order that match the status codes used here, have
        // is_check_qty='n' and use a material with mg_type 1. The out date must fall between 180
        // days before and 1 day after server time.
        String sql = "select a.* ,a.mn_code_t mo_code_t ,b.mtrl_name ,b.mtrl_desc \n" +
                "  from bs_mn_lpn a \n" +
                " inner join bs_mtrl  b \n" +
                " on a.org_code = b.org_code  and a.mtrl_code = b.mtrl_code \n" +
                " where  a.org_code =:org_code \n" +
                " and a.mn_code =:mo_code \n" +
                " and a.lpn_mp_stat = 6 \n" +
                " and a.is_check_qty='n' \n" +
                " and a.lpn_out_stat = 1 \n" +
                " and b.mg_type = 1 \n" +
                " and a.mn_out_date between :date1 and :date2 \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        // The SN tree and the list of LPNs that need it are built only when there are LPN rows to
        // feed.
        if (tmpTable.isNotEmpty()) {
            //获取条码树
            DataTable snTable = getSnTable(orgCode, moCode);
            //构建SN树
            Map<String, List<String>> snTreeMap = buildSnTree(snTable);
            //需要传入SN树的LPN
            List<String> needSnLpnList = getNeedSnLpnList(tmpTable);

            // Each row is reshaped into the feeding input. mo_code comes from mn_code, and qty is
            // the remaining quantity. is_check_opt_fg='n' is set because batchQd has already
            // inserted the operation flag itself.
            tmpTable.forEach(x -> {
                x.setObject("mo_code", x.getObject("mn_code"));
                x.setObject("phase_type", 2);//上料
                x.setObject("qty", x.getObject("remain_qty"));
                x.setObject("is_check_opt_fg", "n");
                //数量相等 或 部分数量不足 则调用SN树 反之不调用
                if (needSnLpnList.contains(x.getString("lpn"))) {
                    List<String> snList = snTreeMap.get(x.getString("lpn"));
                    if (CollectionUtils.isEmpty(snList)) {
                        snList = new ArrayList<>();
                    }
                    x.setObject("sn_list", snList);
                }
            });
            // All rows go to the feeding service in one call, and its result row supplies the
            // total, success and failure counts read by batchQd.
            resultRow = mesTranMtrlQdCommonService.tranMtrlQdBatch(tmpTable);
        }
        return resultRow;
    }

    /**
     * Decides which LPNs are fed with their SN tree. LPNs whose remaining quantity equals the
     * initial quantity always qualify. Partly used LPNs qualify only when their mn_inc has no
     * mes_mo_mtrl_ld record carrying the same lpn.
     */
    private List<String> getNeedSnLpnList(DataTable tmpTable) {
        List<String> needSnLpnList = new ArrayList<>();
        Predicate<DataRow> tmpPredicate = x -> NumberUtils.equal(x.getNumeric("lpn_init_qty"),
                x.getNumeric("remain_qty"));
        List<String> tmpList =
                tmpTable.stream().filter(tmpPredicate).map(x -> x.getString("lpn")).collect(Collectors.toList());
        // Example: A at 50 of 50 qualifies. B at 30 of 50 with a load record for B is dropped. C
        // at 10 of 50 with no load record qualifies.
        needSnLpnList.addAll(tmpList);

        //查询出数量不等的数据行
        List<DataRow> qtyUnEqRowList = tmpTable.stream().filter(tmpPredicate.negate())
                .collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(qtyUnEqRowList)) {
            Set<String> unEqLpnSet = qtyUnEqRowList.stream().map(x -> x.getString("lpn")).collect(Collectors.toSet());
            List<Long> mnIncList = qtyUnEqRowList.stream().map(x -> x.getLong("mn_inc")).collect(Collectors.toList());
            List<DataRow> ldLpnRowList = getMesMoMtrlLdByMnIncBatch(mnIncList);
            Set<String> ldLpnSet = ldLpnRowList.stream().map(x -> x.getString("lpn")).collect(Collectors.toSet());
            // Matching is by lpn string. The mn_inc values only limit which load records are
            // fetched.
            unEqLpnSet.removeAll(ldLpnSet);
            if (unEqLpnSet.size() > 0) {
                needSnLpnList.addAll(unEqLpnSet);
            }
        }
        return needSnLpnList;
    }

    /**
     * Fetches load records in chunks of 500 mn_inc values, which keeps each IN list bounded. An
     * empty input runs no query and returns an empty list.
     */
    private List<DataRow> getMesMoMtrlLdByMnIncBatch(List<Long> mnIncList) {
        List<DataRow> results = new ArrayList<>();
        String sql = "select lpn_id ,lpn ,ld_inc ,mn_inc \n" +
                " from mes_mo_mtrl_ld \n" +
                " where mn_inc in (:mn_inc_list) \n" +
                " and ld_date between :ld_date1 and :ld_date2 \n";
        int segment = 500;
        List<Long> tmpMnIncList = new ArrayList<>();
        int segIndex = 0;
        for (int i = 0; i < mnIncList.size(); i++) {
            tmpMnIncList.add(mnIncList.get(i));
            // Example with 1200 ids: queries run after items 500 and 1000 in this branch, and the
            // last 200 go in the else branch at the final index. With exactly 1000 ids, no extra
            // empty query runs, because the counter has just been reset.
            if (++segIndex >= segment) {
                DataRow p = DataRowImpl.create();
                p.setObject("mn_inc_list", tmpMnIncList);
                // Load dates are limited to the same window as the LPN query: 180 days back to 1
                // day ahead of server time.
                p.setObject("ld_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
                p.setObject("ld_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    results.addAll(tmpTable.getRows());
                }
                // The same list object is reused, so it is cleared only after its chunk has been
                // queried.
                tmpMnIncList.clear();
                segIndex = 0;
            } else if (i >= mnIncList.size() - 1) {
                DataRow p = DataRowImpl.create();
                p.setObject("mn_inc_list", tmpMnIncList);
                p.setObject("ld_date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
                p.setObject("ld_date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
                DataTable tmpTable = masterDaoHelper.select(sql, p);
                if (tmpTable.isNotEmpty()) {
                    results.addAll(tmpTable.getRows());
                }
                tmpMnIncList.clear();
                segIndex = 0;
            }
        }
        return results;
    }

    /**
     * Returns every tree row linked through mn_inc to any LPN of this order, with no date or
     * status filter. The whole tree is then built in memory.
     */
    private DataTable getSnTable(String orgCode, String moCode) {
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
     * Roots are rows with an empty ext_lpn. Each root's LPN maps to the LPNs of all its
     * descendants. If a root LPN appears in two rows, the later entry replaces the earlier one in
     * the map.
     */
    private Map<String, List<String>> buildSnTree(DataTable snTable) {
        List<DataRow> rootLpnRows =
                snTable.stream().filter(x -> x.notExistsOrIsEmpty("ext_lpn")).collect(Collectors.toList());
        Map<String, List<String>> snTreeMap = new HashMap<>();
        for (DataRow rootLpnRow : rootLpnRows) {
            List<String> currentSns = new ArrayList<>();
            // Example: with root R, children A and B, and C under A, R maps to [A, C, B].
            buildSnTreeRecursive(rootLpnRow.getString("lpn"), snTable, currentSns);
            snTreeMap.put(rootLpnRow.getString("lpn"), currentSns);
        }
        return snTreeMap;
    }

    private void buildSnTreeRecursive(String lpn, DataTable snTable, List<String> resultList) {
        // Takes every row whose ext_lpn equals this lpn, so each level follows all children.
        // The result is the full tree below this lpn.
        List<DataRow> childRows =
                snTable.stream().filter(x -> lpn.equals(x.getString("ext_lpn"))).collect(Collectors.toList());
        for (DataRow snRow : childRows) {
            String currentLpn = snRow.getString("lpn");
            // Each child is appended before its own subtree, so a parent always precedes its
            // descendants in the list.
            resultList.add(currentLpn);
            buildSnTreeRecursive(currentLpn, snTable, resultList);
        }
    }

    @Deprecated
    @SuppressWarnings("unchecked")
    private List<String> getSnList(long mnInc, String extLpn) {
        List<String> snList = new ArrayList<>();
        List<DataRow> bsMnSnTreeList = new ArrayList<>();
        smtInternalService.recursiveToGetBsMnSnTreeDown(mnInc, extLpn, bsMnSnTreeList);
        snList = bsMnSnTreeList.stream().map(x -> x.getString("lpn")).collect(Collectors.toList());
        return snList;
    }

    /**
     * 批号、虚拟批号、物料批量上料
     */
    private DataRow batchByMtrlOrLotno(DataRow params) {
        DataRow resultRow = DataRowImpl.create();
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        String phaseCode = params.getString("phase_code");
        String sql = "select a.* ,a.mn_code_t mo_code_t ,b.mtrl_name ,b.mtrl_desc \n" +
                "  from bs_mn_lpn a \n" +
                " inner join bs_mtrl  b \n" +
                " on a.org_code = b.org_code  and a.mtrl_code = b.mtrl_code \n" +
                " where  a.org_code =:org_code \n" +
                " and a.mn_code =:mo_code \n" +
                " and a.lpn_mp_stat = 6 \n" +
                " and a.is_check_qty='n' \n" +
                " and a.lpn_out_stat = 1 \n" +
                " and b.mg_type in (2,3) \n" +
                " and a.mn_out_date between :date1 and :date2 \n";
        DataRow p = DataRowImpl.create();
        p.setObject("org_code", orgCode);
        p.setObject("mo_code", moCode);
        p.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        p.setObject("date2", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable tmpTable = masterDaoHelper.select(sql, p);
        DataRow batchParam = DataRowImpl.create();
        if (tmpTable.isNotEmpty()) {
            // The target order code is taken from the first row only, and it applies to the whole
            // batch.
            String moCodeT = tmpTable.get(0).getString("mn_code_t");
            batchParam.setObject("org_code", orgCode);
            batchParam.setObject("mo_code", moCode);
            batchParam.setObject("mo_code_t", moCodeT);
            // phase_code is read from params, where batchQd set it to the order's own phase.
            batchParam.setObject("phase_code", phaseCode);
            batchParam.setObject("bs_mn_lpn_table", tmpTable);
            batchParam.setObject("is_check_opt_fg", "n");
            resultRow = mesTranMtrlQdByMtrlCommonService.tranMtrlQdBatch(batchParam);
        }

        return resultRow;
    }

    /**
     * @apiNote 整合成tf实体
     */
    private void setUpMoTfData(Params params, DataRow temp) {
        // Copies the first current_data row into temp, overwriting keys of the same name.
        DataTable currentData = params.getObject("current_data", DataTable.class);
        temp.addAll(currentData.get(0));
    }

    /**
     * @apiNote 查工单备料:SMT头表
     */
    private void getMoTfBsMoSmt(final DataRow params) {
        // Looks up the order's bs_mo_smt header with check_type 1 and stores the returned row
        // under smt_hd.
        DataRow in = new DataRowImpl();
        in.setString("model_code", "bs_mo_smt");
        in.setObject("org_code", params.getObject("org_code"));
        in.setObject("mo_code", params.getObject("mo_code"));
        in.setLong("check_type", 1);
        DataRow dataRow = checkHelper.checkData(in);
        params.setObject("smt_hd", dataRow);
    }

    /**
     * @apiNote 查工单备料单的3个用量和入参的MO数量
     */
    private void getMoTfDsTqtys(final DataRow params) {
        DataRow temp = new DataRowImpl();
        temp.addAll(params, new String[]{"org_code", "mo_code"});
        // The left join keeps the order when it has no progress rows. In that case the single
        // joined row has a null tf_code, so the *_qtys sums are 0 while the this_* sums are null.
        final String sql = "select a.p_qty,\n" +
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
        DataRow dsTqtys = masterDaoHelper.selectOne(sql, temp);
        params.setObject("ds_tqtys", dsTqtys);
    }

    /**
     * 给缺料数据行中未设置global_id的行按序号赋值
     **/
    private void lackMtrlRowListSetId(DataRow resultRow) {
        // Each row lacking a global_id receives its list index. Example: for three rows where only
        // row 1 has an id, rows 0 and 2 get 0 and 2. A missing or empty list is left as it is.
        List<DataRowImpl> lackMtrlRowList = resultRow.getObject("lack_mtrl_row_list", List.class);
        if (null != lackMtrlRowList && !lackMtrlRowList.isEmpty()) {
            if (!lackMtrlRowList.isEmpty()) {
                for (int i = 0; i < lackMtrlRowList.size(); i++) {
                    if (lackMtrlRowList.get(i).notExistsOrIsEmpty("global_id")) {
                        lackMtrlRowList.get(i).setObject("global_id", i);
                    }
                }
            }
            return;
        }
    }

    /**
     * Returns null without reading params.
     */
    @Override
    public DataRow confirm(final Params params) {
        return null;
    }

}
