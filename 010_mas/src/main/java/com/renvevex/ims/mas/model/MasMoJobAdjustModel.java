/*
 * Backs the adjustment of production-job detail rows (mas_mo_job_dt) and their batch rows
 * (mas_mo_job_lb), and exposes POST endpoints for closing, splitting and quantity checks. On a
 * detail update, beforeUpdateRow requires the stored row to be in status 2, recomputes uncmp_qty
 * from the job quantity and the completed quantity, closes the row when nothing is left, pushes
 * changes to outsourcing records and writes a job log. afterUpdate then calls the outsourcing save
 * and rolls detail statuses up to the mas_mo_job header. Each endpoint first checks URL permission
 * for the request's org_code and then delegates to the job services, mostly as a check call
 * followed by the action call.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobService;
import com.renvevex.ims.common.service.mas.wpoutmanage.MasWpOutCodeService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.ConditionDto;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import java.math.BigDecimal;
import java.util.Collection;

import org.apache.commons.collections4.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mas/masMoJobAdjust")
public class MasMoJobAdjustModel extends MasterDataModel {

    /**
     * Job service used for quantity checks, splitting, closing, and the outsourcing save after an
     * update.
     */
    @Autowired
    private MasMoJobService masMoJobService;

    /**
     * Used only when an outsourced detail row changes: first to check the edit, then to apply it
     * to the outsourcing record.
     */
    @Autowired
    private MasWpOutCodeService masWpOutCodeService;

    /**
     * Writes the job log row for each updated detail.
     */
    @Autowired
    private MasMoJobCommonService masMoJobCommonService;

    /**
     * Sets the main table, its joined query and the batch sub-model. The status notes below give
     * the codes that the filters compare against.
     */
    public MasMoJobAdjustModel() {

        setModelCode("mas_mo_job_dt");

        // The where clause keeps only detail rows with job_dt_stat 2 or 3 and a positive job_qty.
        // It also drops a row when any mas_wp_out record linked to it is named as next_wp_out_code
        // by another mas_wp_out row of the same org. The bs_mo_tpwp join also matches mo_tpwp_id,
        // so each detail gets the flags of its own process step.
        setBaseSelectSql("select mas_mo_job_dt.*,mas_mo_job.mo_code,bs_mo.prod_code,vi_bs_prod.prod_name,vi_bs_prod.prod_desc,\n" +
                "bs_wp.wp_name,bs_wc.wc_name,ims_dept.dept_name,bs_team.team_name,bs_wu.wu_name,bs_dev.dev_name,\n" +
                "bs_emp.em_name em_name_mes,bs_sup.sup_name out_sup_name,ims_org.org_name,\n" +
                "vi_created_name.created_name,bs_mo_mas.pro_code,bs_pro_info.pro_name,bs_mo_mas.mo_level,\n" +
                "vi_updated_name.updated_name,bs_mo.p_qty,mas_mo_job.mo_job_type,mas_mo_job.mo_job_stat,\n" +
                "mas_mo_job.job_audit_stat,ims_user.user_name job_cfm_name,bs_mo_mas.use_job_lb,bs_mo.pt_code,\n" +
                "bs_pt.pt_name,bs_mo_tpwp.is_tf_lb,bs_mo_tpwp.is_rnd_wp_type,bs_wp_mas.wp_kind, \n" +
                "bs_mo_tpwp.is_retest, \n" +
                "bs_phase_mas.phase_resource,bs_mo.phase_code,bs_mo.delivery_date,bs_mo_tpwp.wrule_code \n" +
                "from mas_mo_job_dt\n" +
                "left join ims_org on mas_mo_job_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_mo_job_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_mo_job_dt.updated_by=vi_updated_name.user_code\n" +
                "left join mas_mo_job on mas_mo_job_dt.org_code = mas_mo_job.org_code and mas_mo_job.mo_job_code = mas_mo_job_dt.mo_job_code\n" +
                "left join bs_mo on mas_mo_job.mo_code = bs_mo.mo_code and mas_mo_job.org_code = bs_mo.org_code \n" +
                "left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code  and vi_bs_prod.org_code = bs_mo.org_code \n" +
                "left join bs_wp on bs_wp.org_code = mas_mo_job_dt.org_code and bs_wp.wp_code = mas_mo_job_dt.wp_code \n" +
                "left join bs_wc on mas_mo_job_dt.org_code = bs_wc.org_code and mas_mo_job_dt.wc_code = bs_wc.wc_code \n" +
                "left join ims_dept on mas_mo_job_dt.org_code = ims_dept.org_code and mas_mo_job_dt.dept_code = ims_dept.dept_code \n" +
                "left join bs_team on mas_mo_job_dt.org_code = bs_team.org_code and mas_mo_job_dt.team_code = bs_team.team_code \n" +
                "left join bs_wu on mas_mo_job_dt.wu_code = bs_wu.wu_code and mas_mo_job_dt.org_code = bs_wu.org_code \n" +
                "left join bs_dev on mas_mo_job_dt.dev_code = bs_dev.dev_code and mas_mo_job_dt.org_code = bs_dev.org_code \n" +
                "left join bs_emp on mas_mo_job_dt.em_code = bs_emp.em_code and mas_mo_job_dt.org_code = bs_emp.org_code \n" +
                "left join bs_sup on mas_mo_job_dt.out_sup_code = bs_sup.sup_code \n" +
                "left join bs_mo_mas on bs_mo_mas.mo_code = bs_mo.mo_code and bs_mo_mas.org_code = bs_mo.org_code \n" +
                "left join ims_user on mas_mo_job_dt.job_cfm_by=ims_user.user_code\n"+
                "left join bs_pro_info on bs_mo_mas.pro_code = bs_pro_info.pro_code and bs_mo_mas.org_code = bs_pro_info.org_code\n" +
                "left join bs_pt on bs_mo.pt_code = bs_pt.pt_code and bs_mo.org_code=bs_pt.org_code\n" +
                "left join bs_mo_tpwp on bs_mo_mas.mo_code = bs_mo_tpwp.mo_code and bs_mo_mas.org_code = bs_mo_tpwp.org_code \n" +
                " and bs_mo_tpwp.mo_tpwp_id =  mas_mo_job_dt.mo_tpwp_id \n"+
                "left join bs_wp_mas on mas_mo_job_dt.org_code = bs_wp_mas.org_code and mas_mo_job_dt.wp_code =bs_wp_mas.wp_code \n" +
                "left join bs_phase_mas on mas_mo_job_dt.org_code = bs_phase_mas.org_code and bs_phase_mas.phase_code =bs_mo.phase_code\n" +
                "where mas_mo_job_dt.job_dt_stat in (2,3) and mas_mo_job_dt.job_qty >0 \n" +
                "and not exists (select 1 from mas_wp_out wt \n" +
                "inner join mas_wp_out mwt on wt.wp_out_code=mwt.next_wp_out_code and wt.org_code=mwt.org_code \n" +
                "where wt.mo_job_dt_code=mas_mo_job_dt.mo_job_dt_code) \n");
        // 作业方式  1自制 ，2外协
        // 作业状态 1开立 2下达 3完工，4结单
        // job_audit_stat 工单作业 , 审批状态   0 不需审批 1 待审批 2 审批中 3 已审批 5 退回 6 待撤销  7 已撤回
        // 批次状态:0、不使用；1、开立；2、签收；3、删除；4、结单；

        SubDataModel masMoJobLbModel = new SubDataModel("mas_mo_job_lb");

        // Needs the named parameters org_code, mo_job_dt_code and mo_code. Although mes_mo_lb is
        // left joined, the where test a.mo_code = :mo_code drops batch rows with no mes_mo_lb
        // match, because a null mo_code never equals the parameter. Rows with an lb_job_qty of
        // zero or less are also left out.
        masMoJobLbModel.setBaseSelectSql(" select mas_mo_job_lb.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name,\n" +
                "a.lb_grp\n" +
                "from mas_mo_job_lb\n" +
                "left join mes_mo_lb a on mas_mo_job_lb.org_code =a.org_code and mas_mo_job_lb.lb_code = a.lb_code\n" +
                "left join ims_org on mas_mo_job_lb.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_mo_job_lb.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_mo_job_lb.updated_by=vi_updated_name.user_code\n" +
                "where mas_mo_job_lb.org_code=:org_code and mas_mo_job_lb.mo_job_dt_code=:mo_job_dt_code\n" +
                "and mas_mo_job_lb.lb_job_qty >0 and a.mo_code =:mo_code  ");


        // New batch rows start with zero in each completed, uncompleted, inspection, pass and
        // defect quantity column.
        masMoJobLbModel.setDefaultValueProvider((row) -> {
            row.setNumeric("lb_cmp_qty", BigDecimal.ZERO);
            row.setNumeric("lb_uncmp_qty", BigDecimal.ZERO);
            row.setNumeric("iw_qty", BigDecimal.ZERO);
            row.setNumeric("pw_qty", BigDecimal.ZERO);
            row.setNumeric("qc_qty", BigDecimal.ZERO);
            row.setNumeric("pass_qty", BigDecimal.ZERO);
            row.setNumeric("ng_qty", BigDecimal.ZERO);
        });

        // beforeUpdateRow tells batch rows from detail rows by comparing the event's model with
        // getModel("mas_mo_job_lb").
        add(masMoJobLbModel);
    }

    /**
     * Turns a filter on lb_code, which the main query's columns do not include, into an exists
     * test on the batch table.
     */
    @Override
    public void beforeSelect(SelectParams selectParams, DataRow fixedParams) {

        Collection<ConditionDto> aList = selectParams.getConditionDto("lb_code");

        if(CollectionUtils.isNotEmpty(aList)){
            // Only one condition is used when the request holds several for lb_code.
            ConditionDto conditionDto = CoreUtils.getAnyOne(aList);
            conditionDto.getCondition().setCustom("n");
            conditionDto.getCondition().setOperator("sql");
            // The typed value moves into fixedParams so the subquery can bind it as :lb_code. It
            // must be read before setValue replaces it with the SQL text.
            fixedParams.setObject("lb_code", conditionDto.getCondition().getValue());
            // The subquery refers to the outer detail row as xx and matches on mo_job_code. A
            // detail row therefore passes when any detail of the same job carries the batch:
            // searching for batch B returns every detail of job J if one of J's details has B.
            conditionDto.getCondition().setValue("exists (select 1 from mas_mo_job_lb a left join mas_mo_job_dt b on a.mo_job_dt_code = b.mo_job_dt_code \n" +
                    "and a.org_code =b.org_code \n" +
                    "where b.mo_job_code =xx.mo_job_code and a.lb_code =:lb_code and b.org_code =xx.org_code)");
        }

    }

    /**
     * Runs after the base update, so the header roll-up in updateMasMoJob reads the detail
     * statuses that this update has just written.
     */
    @Override
    protected void afterUpdate(DataTable dataTable, DataRow result) {

        super.afterUpdate(dataTable, result);

        // Only the first row of the table supplies org_code and mo_job_dt_code, so later rows in
        // the same save get no outsourcing save or header roll-up here.
        final DataRow curRow = dataTable.getRows().get(0);
        String orgCode = DataRowUtils.getStringOrOld(curRow, "org_code");
        String jobDtCode = DataRowUtils.getStringOrOld(curRow, "mo_job_dt_code");

        DataRow params = new DataRowImpl();
        params.setString("org_code", orgCode);
        params.setString("mo_job_dt_code", jobDtCode);

        masMoJobService.moJobOutSave(params);
        updateMasMoJob(params);
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {

        boolean isUpdate = "update".equals(event.getUpdateType());
        boolean isInsert = "insert".equals(event.getUpdateType());

        // Detail rows are checked only on update; inserted detail rows skip this branch.
        if(event.getModel() == this && isUpdate){

            DataRow dataRow = event.getCurrentRow();
            String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
            String moJobDtCode = DataRowUtils.getStringOrOld(dataRow, "mo_job_dt_code");
            DataRow params = new DataRowImpl();
            params.setString("org_code", orgCode);
            params.setString("mo_job_dt_code", moJobDtCode);

            // Loads the stored detail row. Its values, not the incoming ones, drive the status
            // check and the cmp_qty used below.
            DataRow dtRow = checkHelper.checkData("mas_mo_job_dt", params, 1L);
            // Only a detail in status 2 may be adjusted, so rows in status 3, which the list still
            // shows, fail here.
            checkHelper.checkStat(dtRow, "mo_job_dt_code", "job_dt_stat", 2);
            // 作业单状态:1开立，2生效，3完工，4结单

            if(dataRow.exists("job_qty")){
                // 检查作业数量是不是小于已完工数量

                dtRow.setNumeric("new_job_qty", dataRow.getNumeric("job_qty"));
                // The stored row is sent with the requested quantity as new_job_qty, so the
                // service can compare it with the quantities already recorded.
                masMoJobService.jobQtyCheck(dtRow);
            }

            // A job_qty that is present but empty was still passed to jobQtyCheck above, but here
            // the stored quantity is kept.
            BigDecimal jobQty = dtRow.getNumeric("job_qty");

            if(dataRow.existsAndNotEmpty("job_qty")){
                jobQty = dataRow.getNumeric("job_qty");
            }

            // The old uncompleted quantity and status are kept on the row next to the new ones.
            // Example: job_qty changed from 100 to 40 with cmp_qty 40 gives uncmp_qty 0, so the
            // test below closes the row.
            dataRow.setObject("old_uncmp_qty", dtRow.getObject("uncmp_qty"));
            dataRow.setNumeric("uncmp_qty", NumberUtils.subtract(jobQty, dtRow.getNumeric("cmp_qty")));
            dataRow.setObject("old_job_dt_stat", dtRow.getObject("job_dt_stat"));

            // When nothing is left uncompleted, the detail becomes status 4 and gets the server
            // time as its real end time. A negative result does not match this test.
            if(NumberUtils.equal(dataRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)){
                // 数量全部为已完工数量，变为结单
                dataRow.setObject("job_dt_stat", 4);
                dataRow.setObject("real_etime", masterDaoHelper.getServerDateTime());
            }

            // For an outsourced step, each changed field among job_qty, out_sup_code, dept_code
            // and wc_code is copied under a new_ key. The outsourcing record is checked and edited
            // only when at least one of those fields is present.
            if(dtRow.getInt("wp_work_type") == 2){
                // 外协工序

                DataRow outWp = new DataRowImpl();
                String isNeed = "n";

                if(dataRow.exists("job_qty")){

                    outWp.setNumeric("new_job_qty", dataRow.getNumeric("job_qty"));
                    isNeed = "y";
                }

                if(dataRow.exists("out_sup_code")){

                    outWp.setString("new_sup_code", dataRow.getString("out_sup_code"));
                    isNeed = "y";
                }

                if(dataRow.exists("dept_code")){

                    outWp.setString("new_dept_code", dataRow.getString("dept_code"));
                    isNeed = "y";
                }

                if(dataRow.exists("wc_code")){

                    outWp.setString("new_wc_code", dataRow.getString("wc_code"));
                    isNeed = "y";
                }

                outWp.setString("org_code", orgCode);
                outWp.setString("mo_job_dt_code", moJobDtCode);

                if("y".equals(isNeed)){
                    masWpOutCodeService.wpOutEditByJobCheck(outWp);
                    masWpOutCodeService.wpOutEditByJob(outWp);
                }
            }

            // The log row carries the detail key and the event code EVT_MAS0020. It is written for
            // every updated detail, whether or not any quantity changed.
            DataRow row5 = new DataRowImpl();
            row5.setString("org_code", orgCode);
            row5.setString("mo_job_dt_code", moJobDtCode);
            row5.setString("evt_code", "EVT_MAS0020");
            // 工单批更新

            masMoJobCommonService.insertBsDocJobLog(dataRow, row5);
        }
        // Batch rows are checked on insert as well as on update, but only when lb_job_qty is
        // present in the row.
        if(event.getModel() == getModel("mas_mo_job_lb") && (isUpdate || isInsert)){

            DataRow dataRow = event.getCurrentRow();
            if(dataRow.exists("lb_job_qty")){
                String orgCode = DataRowUtils.getStringOrOld(dataRow, "org_code");
                String moJobDtCode = DataRowUtils.getStringOrOld(dataRow, "mo_job_dt_code");
                DataRow params = new DataRowImpl();
                params.setString("org_code", orgCode);
                params.setString("mo_job_dt_code", moJobDtCode);
                // The parent detail row is loaded by the batch row's keys, then given the batch
                // code and the requested quantity for checkLbJobQty.
                DataRow dtRow = checkHelper.checkData("mas_mo_job_dt", params, 1L);

                dtRow.setString("lb_code", DataRowUtils.getStringOrOld(dataRow, "lb_code"));
                dtRow.setNumeric("new_lb_job_qty", dataRow.getNumeric("lb_job_qty"));
                masMoJobService.checkLbJobQty(dtRow);
            }
        }

    }

    /**
     * Derives the header status from its details by loading the detail, then its mas_mo_job
     * header, then the job_dt_stat of every detail of that job. The header is set to 2, or to 3
     * with the server time as real end time when every detail is in status 4. For example, 3
     * details with 2 closed give 2, and all 3 closed give 3. When the job has no details, nothing
     * is updated.
     */
    private void updateMasMoJob(DataRow params) {

        DataRow t = new DataRowImpl();
        t.setString("org_code", params.getString("org_code"));
        t.setString("mo_job_dt_code", params.getString("mo_job_dt_code"));
        DataRow dtRow = checkHelper.checkData("mas_mo_job_dt", params, 1L);
        //作业单状态:1开立，2生效，3完工，4结单

        t.clear();
        t.setString("org_code", dtRow.getString("org_code"));
        t.setString("mo_job_code", dtRow.getString("mo_job_code"));
        DataRow jobHd = checkHelper.checkData("mas_mo_job", t, 1L);

        //作业单头状态:1草拟、2执行中、3关闭

        String sql =" select job_dt_stat from mas_mo_job_dt where org_code =:org_code and mo_job_code =:mo_job_code";
        DataTable dts = masterDaoHelper.select(sql,t);
        if(dts.isNotEmpty()){
            int i = 0;
            for(DataRowImpl d : dts.getRows()){
                if(4 == d.getInt("job_dt_stat")){
                    i = i+1;
                }
            }
            DataRow up = new DataRowImpl();
            // The old_ keys carry the header's stored org_code, mo_job_code and mo_job_stat
            // alongside the new status.
            up.setString("old_org_code", jobHd.getString("org_code"));
            up.setString("old_mo_job_code", jobHd.getString("mo_job_code"));
            up.setObject("old_mo_job_stat", jobHd.getObject("mo_job_stat"));
            up.setObject("mo_job_stat", 2);

            if(i >= dts.size()){
                up.setObject("mo_job_stat", 3);
                up.setObject("real_etime", masterDaoHelper.getServerDateTime());
            }

            masterDaoHelper.updateTable("mas_mo_job", up);
        }
    }

    /**
     * Closes each listed job on its own. A failing row is logged and counted and the loop goes on,
     * and only the first three error messages are kept for the reply.
     */
    @ResponseBody
    @RequestMapping(value = "/moJobClose", method = RequestMethod.POST)
    public DataRow moJobClose(@RequestBody DataTable jobList) {

        // An empty list is rejected before any permission check.
        if (jobList.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }

        // Permission is checked for every row's org_code before any job is closed.
        for (DataRowImpl jobInfo : jobList.getRows()) {
            authorityHelper.checkUrl("confirm", jobInfo.getString("org_code"));
        }

        DataRow result = DataRowImpl.create();

        StringBuilder sBuilder = new StringBuilder();
        long errorCount = 0;

        for (DataRowImpl jobInfo : jobList.getRows()) {
            try {

                masMoJobService.closeJobCheck(jobInfo);
                masMoJobService.closeJob(jobInfo);

            } catch (Exception ex) {
                logger.error(ex.getMessage(), ex);
                errorCount++;

                if (errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }

        String message;
        // Both message keys receive the total, success and error counts. For example, 5 jobs with
        // 2 failures give 5, 3 and 2, followed by the two error messages.
        if (errorCount == 0) {
            // 全部成功
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", jobList.size(), jobList.size() - errorCount, errorCount);
        } else {
            // 有部分失败
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", jobList.size(), (jobList.size() - errorCount), errorCount);
            message += ("\n" + sBuilder);
        }

        // Besides the message, the reply returns the three counts as separate numbers.
        result.setString("result_message", message);
        result.setInt("total_count", jobList.size());
        result.setLong("total_success_count", jobList.size() - errorCount);
        result.setLong("total_error_count", errorCount);

        return result;
    }


    /**
     * Checks the modify permission for the request's org before the service validates the
     * quantity.
     */
    @ResponseBody
    @RequestMapping(value = "/jobQtyCheck", method = RequestMethod.POST)
    public void jobQtyCheck(@RequestBody Params params) {
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        masMoJobService.jobQtyCheck(params);
    }

    @ResponseBody
    @RequestMapping(value = "/getJobSplitQty", method = RequestMethod.POST)
    public DataRow getJobSplitQty(@RequestBody Params params) {
        authorityHelper.checkUrl("modify", params.getString("org_code"));
       return masMoJobService.getJobSplitQty(params);
    }

    /**
     * Returns the request parameters themselves, with the service's batch list added under data.
     */
    @ResponseBody
    @RequestMapping(value = "/getLbCodeList", method = RequestMethod.POST)
    public DataRow getLbCodeList(@RequestBody Params params){
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        DataTable dataTable = masMoJobService.getLbCodeList(params);
        params.setObject("data", dataTable);
        return params;
    }

    /**
     * Requires org_code, mo_job_dt_code and dt_row before splitting.
     */
    @ResponseBody
    @RequestMapping(value = "/moJobSplit", method = RequestMethod.POST)
    public void moJobSplit(@RequestBody Params params) {
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        checkHelper.checkParams(params, new String[]{"org_code", "mo_job_dt_code"}, 3L);
        checkHelper.checkParams(params, new String[]{"dt_row"}, 1L);
        DataTable dtRow = params.getObject("dt_row",DataTable.class);
       // With a batch list, the first split row takes the batches as mo_job_lb and its job_qty
       // from the split_num text. new BigDecimal throws if split_num is missing or is not a
       // number.
       if (params.exists("lb_list")){
           DataTable lbList = params.getObject("lb_list",DataTable.class);
           dtRow.get(0).setObject("mo_job_lb",lbList);
           dtRow.get(0).setNumeric("job_qty",new BigDecimal(dtRow.get(0).getString("split_num")));
       }
        DataRow check = new DataRowImpl();
        check.setString("org_code",params.getString("org_code"));
        check.setString("mo_job_dt_code",params.getString("mo_job_dt_code"));
        check.setObject("mo_job_dt",dtRow);
        // The check call runs on the same payload before the split itself.
        masMoJobService.moJobSplitCheck(check);
        masMoJobService.moJobSplit(check);
    }

    @ResponseBody
    @RequestMapping(value = "/lbJobQtyCheck", method = RequestMethod.POST)
    public void lbJobQtyCheck(@RequestBody Params params) {
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        masMoJobService.checkLbJobQty(params);
    }

    /**
     * Updates batch job quantities after the modify permission check and the key checks. Unlike
     * lbJobQtyCheck, it requires org_code and mo_job_dt_code.
     */
    @ResponseBody
    @RequestMapping(value = "/upLbJobQty", method = RequestMethod.POST)
    public void upLbJobQty(@RequestBody Params params) {
        authorityHelper.checkUrl("modify", params.getString("org_code"));
        checkHelper.checkParams(params, new String[]{"org_code", "mo_job_dt_code"}, 3L);
        masMoJobService.upLbJobQty(params);
    }

}
