/*
 * Lists production job detail rows that are ready for confirmation and confirms them in a batch.
 * The constructor sets a base query over mas_mo_job_dt joined to job, order, product, process,
 * work-center and user tables. It also adds a child query over mas_mo_job_lb, bound to the
 * selected detail's org_code and mo_job_dt_code. moJobCfm takes rows posted from that list and
 * re-checks each one through checkHelper. It then stamps the current user and server time, updates
 * the row and writes an event log, recording any failure instead of stopping.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@DataModel("mas/masMoJobDtCfm")
public class MasMoJobDtCfmModel extends QueryDataModel {

    @Autowired
    protected MasterDaoHelper masterDaoHelper;
    @Autowired
    protected MasMoJobCommonService masMoJobCommonService;

    public MasMoJobDtCfmModel() {
        super();
        this.setModelCode("mas_mo_job_dt_cfm");
        this.setTableName("mas_mo_job_dt");
        // The left joins keep detail rows that have no matching lookup rows, except mas_mo_job:
        // its job_audit_stat = 2 test is false on the null columns, so a detail without its job is
        // dropped. Only rows with job_dt_stat 2, wp_work_type 1 and a positive job_qty appear,
        // newest update first.
        this.setBaseSelectSql("select mas_mo_job_dt.*,mas_mo_job.mo_code,bs_mo.prod_code,vi_bs_prod.prod_name,vi_bs_prod.prod_desc,\n" +
                "bs_wp.wp_name,bs_wc.wc_name,bs_team.team_name,bs_wu.wu_name,bs_dev.dev_name,\n" +
                "bs_emp.em_name em_name_mes,ims_org.org_name,ims_user.user_name job_cfm_name,\n" +
                "vi_created_name.created_name,bs_mo_mas.pro_code,bs_pro_info.pro_name,bs_mo_mas.mo_level,\n" +
                "vi_updated_name.updated_name,bs_mo.p_qty,mas_mo_job.mo_job_type,mas_mo_job.mo_job_stat,mas_mo_job.job_audit_stat \n" +
                "from mas_mo_job_dt\n" +
                "left join ims_org on mas_mo_job_dt.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_mo_job_dt.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_mo_job_dt.updated_by=vi_updated_name.user_code\n" +
                "left join ims_user on mas_mo_job_dt.job_cfm_by=ims_user.user_code\n" +
                "left join mas_mo_job on mas_mo_job_dt.org_code = mas_mo_job.org_code and mas_mo_job.mo_job_code = mas_mo_job_dt.mo_job_code\n" +
                "left join bs_mo on mas_mo_job.mo_code = bs_mo.mo_code and mas_mo_job.org_code = bs_mo.org_code \n" +
                "left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code  and vi_bs_prod.org_code = bs_mo.org_code \n" +
                "left join bs_wp on bs_wp.org_code = mas_mo_job_dt.org_code and bs_wp.wp_code = mas_mo_job_dt.wp_code \n" +
                "left join bs_wc on mas_mo_job_dt.org_code = bs_wc.org_code and mas_mo_job_dt.wc_code = bs_wc.wc_code \n" +
                "left join bs_team on mas_mo_job_dt.org_code = bs_team.org_code and mas_mo_job_dt.team_code = bs_team.team_code \n" +
                "left join bs_wu on mas_mo_job_dt.wu_code = bs_wu.wu_code and mas_mo_job_dt.org_code = bs_wu.org_code \n" +
                "left join bs_dev on mas_mo_job_dt.dev_code = bs_dev.dev_code and mas_mo_job_dt.org_code = bs_dev.org_code \n" +
                "left join bs_emp on mas_mo_job_dt.em_code = bs_emp.em_code and mas_mo_job_dt.org_code = bs_emp.org_code \n" +
                "left join bs_mo_mas on bs_mo_mas.mo_code = bs_mo.mo_code and bs_mo_mas.org_code = bs_mo.org_code \n" +
                "left join bs_pro_info on bs_mo_mas.pro_code = bs_pro_info.pro_code and bs_mo_mas.org_code = bs_pro_info.org_code\n" +
                "where mas_mo_job.job_audit_stat = 2 and mas_mo_job_dt.job_dt_stat = 2 and mas_mo_job_dt.wp_work_type = 1 and mas_mo_job_dt.job_qty > 0 \n"
                + " order by mas_mo_job_dt.updated_date desc");
        // The child model lists the label rows of one detail, and only those with lb_job_qty above
        // zero.
        SubDataModel masMoJobLbModel = new SubDataModel("mas_mo_job_lb_cfm");
        masMoJobLbModel.setTableName("mas_mo_job_lb");
        // The :org_code and :mo_job_dt_code parameters must both be supplied; mo_job_dt_code alone
        // is not enough, because every join here also matches on org_code.
        masMoJobLbModel.setBaseSelectSql("select mas_mo_job_lb.*,\n" +
                "ims_org.org_name,\n" +
                "vi_created_name.created_name,\n" +
                "vi_updated_name.updated_name\n" +
                "from mas_mo_job_lb\n" +
                "left join ims_org on mas_mo_job_lb.org_code = ims_org.org_code\n" +
                "left join vi_created_name on mas_mo_job_lb.created_by=vi_created_name.user_code\n" +
                "left join vi_updated_name on mas_mo_job_lb.updated_by=vi_updated_name.user_code\n" +
                "where mas_mo_job_lb.org_code=:org_code and mas_mo_job_lb.mo_job_dt_code=:mo_job_dt_code and mas_mo_job_lb.lb_job_qty >0\n");
        masMoJobLbModel.setOrderBy("updated_date desc");
        this.add(masMoJobLbModel);
    }

    @ResponseBody
    @RequestMapping(value = "/moJobCfm", method = RequestMethod.POST)
    public DataRow moJobCfm(@RequestBody final DataTable jobList) {
        DataRow result = DataRowImpl.create();
        // An empty batch is rejected before any row is checked or written, so the counts below
        // never divide or report on zero rows.
        if (jobList.isEmpty()) {
            throw new SystemException(messageHelper.get("common.no.data.operator"));
        }

        StringBuilder sBuilder = new StringBuilder();
        // errorCount counts every failed row, but only the first three messages go into sBuilder,
        // which keeps the reply short for large batches.
        long errorCount = 0;
        for (final DataRowImpl jobInfo : jobList.getRows()) {
            try {
                // The confirm permission is checked for each row's own org_code, so one batch can
                // mix orgs and fail only on the rows the user may not confirm.
                authorityHelper.checkUrl("confirm", jobInfo.getString("org_code"));
                DataRow wpParams = new DataRowImpl();
                wpParams.setString("model_code", "mas_mo_job_dt");
                // These status filters match the list query's where clause, so a row whose detail
                // status or work type changed after the list was loaded fails here instead of
                // being confirmed.
                wpParams.setObject("_stat_values_in_job_dt_stat", Collections.singletonList(2));
                wpParams.setObject("_stat_values_in_wp_work_type", Collections.singletonList(1));
                wpParams.setLong("check_type", 33L);
                wpParams.setString("mo_job_dt_code", jobInfo.getString("mo_job_dt_code"));
                wpParams.setString("org_code", jobInfo.getString("org_code"));
                // checkData returns the current stored row; its values, not the posted ones, feed
                // the old_ fields and the event log below.
                DataRow dtRow = checkHelper.checkData(wpParams);

                DataRow update = new DataRowImpl();
                // Rows that are already confirmed are not skipped here: they are confirmed again
                // with the new user and time.
                update.setObject("is_job_cfm", "y");
                update.setObject("job_cfm_by", requestHelper.getUser().getUserCode());
                update.setObject("job_cfm_date", masterDaoHelper.getServerDateTime());
                // The old_ entries copy what checkData returned, so the update row holds the
                // detail's prior confirmation values and its org_code and mo_job_dt_code next to
                // the new values.
                update.setObject("old_is_job_cfm", dtRow.getObject("is_job_cfm"));
                update.setObject("old_job_cfm_by", dtRow.getObject("job_cfm_by"));
                update.setObject("old_job_cfm_date", dtRow.getObject("job_cfm_date"));
                update.setObject("old_org_code", dtRow.getObject("org_code"));
                update.setObject("old_mo_job_dt_code", dtRow.getObject("mo_job_dt_code"));
                masterDaoHelper.updateTable("mas_mo_job_dt", update);

                // The event row is a copy of the checked row plus the event code, so the log
                // records the detail as it was read before this update.
                DataRow evtRow=new DataRowImpl();
                evtRow.addAll(dtRow);
                evtRow.setString("evt_code","EVT_MAS0019");
                masMoJobCommonService.insertBsDocJobLog(update,evtRow);
            } catch (final Exception ex) {
                logger.error(ex.getMessage(), ex);
                // Worked example: with 5 rows where rows 1, 2, 4 and 5 fail, errorCount reaches 4,
                // but sBuilder holds only the messages of rows 1, 2 and 4, joined by newlines.
                if (++errorCount <= 3) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append("\n");
                    }
                    sBuilder.append(ex.getMessage());
                }
            }
        }

        String message;
        // Both messages take the same three arguments (total, successes, failures); the error form
        // also appends the collected messages. With 5 rows and 4 failures the arguments are 5, 1
        // and 4.
        if (errorCount == 0) {
            message = messageHelper.getAsFormat("common.ui.batch.operator.msg", new Object[]{
                    jobList.size(), (jobList.size() - errorCount), errorCount});
        } else {
            message = messageHelper.getAsFormat("common.ui.batch.operator.error.msg", new Object[]{
                    jobList.size(), (jobList.size() - errorCount), errorCount}) + "\n" + sBuilder;
        }

        // The counts are returned as separate fields as well as in the text, so a caller can read
        // them without parsing the message.
        result.setString("result_message", message);
        result.setInt("total_count", jobList.size());
        result.setLong("total_success_count", jobList.size() - errorCount);
        result.setLong("total_error_count", errorCount);

        return result;
    }

}
