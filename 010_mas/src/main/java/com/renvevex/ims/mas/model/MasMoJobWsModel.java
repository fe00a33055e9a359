/*
 * Backs the dispatch-confirmation screen for work-job detail rows (mas_mo_job_dt). It lists those
 * detail rows with their joined order, product, step and resource names. It saves them with
 * defaults, relation and quantity checks, and a child model of feed batches. Two POST endpoints
 * route on check_type to MasMoJobService helpers. When a new detail row is saved, beforeUpdateRow
 * audits it, writes the same row to the parallel mas_mo_job table, decides auto-confirmation and
 * writes an event log. afterUpdate then re-reads the saved detail row and, when wp_work_type is 2,
 * creates an outsourcing out-order through MasWpOutCodeService.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobService;
import com.renvevex.ims.common.service.mas.wpoutmanage.MasWpOutCodeService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 确认派工单
 */
@DataModel("mas/masMoJobWs")
public class MasMoJobWsModel extends MasterDataModel {
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private MasMoJobService masMoJobService;

    /**
     * Supplies the per-phase parameter masp0010 that beforeUpdateRow reads to decide whether a
     * self-made job is confirmed automatically.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Used only in afterUpdate, to create the out-order for outsourced jobs.
     */
    @Autowired
    private MasWpOutCodeService masWpOutCodeService;

    /**
     * Writes the EVT_MAS0019 document log for each new detail row in beforeUpdateRow.
     */
    @Autowired
    private MasMoJobCommonService masMoJobCommonService;

    public MasMoJobWsModel() {
        this.setModelCode("mas_mo_job_dt");
        // Every join is a left join, so a detail row still lists when a lookup such as team or
        // supplier is missing; those name columns are then null. bs_sup is joined on sup_code
        // alone, without org_code.
        this.setBaseSelectSql("select mas_mo_job_dt.*,mas_mo_job.mo_code,bs_mo.prod_code,vi_bs_prod.prod_name,vi_bs_prod.prod_desc,"
                + "\nbs_wp.wp_name,bs_wc.wc_name,ims_dept.dept_name,bs_team.team_name,bs_wu.wu_name,bs_dev.dev_name,"
                + "\nbs_emp.em_name em_name_mes,bs_sup.sup_name out_sup_name,ims_org.org_name,"
                + "\nbs_mo_tpwp.is_retest, \nvi_created_name.created_name,bs_mo_mas.pro_code,bs_pro_info.pro_name,bs_mo_mas.mo_level,"
                + "\nvi_updated_name.updated_name,bs_mo.p_qty,mas_mo_job.mo_job_type,mas_mo_job.mo_job_stat,mas_mo_job.job_audit_stat,ims_user.user_name job_cfm_name,"
                + "bs_mo_mas.use_job_lb,bs_mo.phase_code,bs_mo_tpwp.wrule_code "
                + "\nfrom mas_mo_job_dt"
                + "\nleft join ims_org on mas_mo_job_dt.org_code = ims_org.org_code"
                + "\nleft join vi_created_name on mas_mo_job_dt.created_by=vi_created_name.user_code"
                + "\nleft join vi_updated_name on mas_mo_job_dt.updated_by=vi_updated_name.user_code"
                + "\nleft join mas_mo_job on mas_mo_job_dt.org_code = mas_mo_job.org_code and mas_mo_job.mo_job_code = mas_mo_job_dt.mo_job_code"
                + "\nleft join bs_mo on mas_mo_job.mo_code = bs_mo.mo_code and mas_mo_job.org_code = bs_mo.org_code "
                + "\nleft join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code  and vi_bs_prod.org_code = bs_mo.org_code "
                + "\nleft join bs_wp on bs_wp.org_code = mas_mo_job_dt.org_code and bs_wp.wp_code = mas_mo_job_dt.wp_code "
                + "\nleft join bs_wc on mas_mo_job_dt.org_code = bs_wc.org_code and mas_mo_job_dt.wc_code = bs_wc.wc_code "
                + "\nleft join ims_dept on mas_mo_job_dt.org_code = ims_dept.org_code and mas_mo_job_dt.dept_code = ims_dept.dept_code "
                + "\nleft join bs_team on mas_mo_job_dt.org_code = bs_team.org_code and mas_mo_job_dt.team_code = bs_team.team_code "
                + "\nleft join bs_wu on mas_mo_job_dt.wu_code = bs_wu.wu_code and mas_mo_job_dt.org_code = bs_wu.org_code "
                + "\nleft join bs_dev on mas_mo_job_dt.dev_code = bs_dev.dev_code and mas_mo_job_dt.org_code = bs_dev.org_code "
                + "\nleft join bs_emp on mas_mo_job_dt.em_code = bs_emp.em_code and mas_mo_job_dt.org_code = bs_emp.org_code "
                + "\nleft join bs_sup on mas_mo_job_dt.out_sup_code = bs_sup.sup_code "
                + "\nleft join bs_mo_mas on bs_mo_mas.mo_code = bs_mo.mo_code and bs_mo_mas.org_code = bs_mo.org_code "
                + "\nleft join ims_user on mas_mo_job_dt.job_cfm_by=ims_user.user_code"
                + "\nleft join bs_pro_info on bs_mo_mas.pro_code = bs_pro_info.pro_code and bs_mo_mas.org_code = bs_pro_info.org_code"
                //工单任务单为了关联获取是否重新测试
                + "\nleft join bs_mo_tpwp on mas_mo_job_dt.mo_tpwp_id = bs_mo_tpwp.mo_tpwp_id "
                + "\nwhere mas_mo_job_dt.job_dt_stat in (2,3) " // 已生效和部分收批的
                +
                // 出来的请求单，下一笔是打单后的请求打印单，那么就不能确认，不需要显示出来了
                "\nand not exists (select 1 from mas_wp_out wt "
                + "\ninner join mas_wp_out mwt on wt.wp_out_code=mwt.next_wp_out_code and wt.org_code=mwt.org_code "
                + "\nwhere wt.mo_job_dt_code=mas_mo_job_dt.mo_job_dt_code) \n");
        // beforeUpdateRow writes the same current row into mas_mo_job with insertOrUpdate, so
        // header and detail are saved together.
        this.setParallelTables("mas_mo_job");

        // is_job_cfm starts as 'n'; beforeUpdateRow sets it to 'y' when the job is confirmed
        // automatically.
        this.setDefaultValueProvider(values -> {
            values.setInt("job_dt_stat", 2); // 默认已生效
            values.setInt("wp_work_type", 1); // 默认自制
            values.setString("is_job_cfm", "n");
        });

        this.addVerificationRule(new UpdateRelationVerificationRule("wp_code", "bs_wp",
                CoreUtils.bitOr(9L)));

        this.addVerificationRule(new UpdateRelationVerificationRule("wc_code", "bs_wc",
                CoreUtils.bitOr(9L)));

        this.addVerificationRule(new UpdateRelationVerificationRule("dept_code", "ims_dept",
                CoreUtils.bitOr(9L)));

        this.addVerificationRule(new UpdateRelationVerificationRule("team_code", "bs_team",
                CoreUtils.bitOr(9L)));

        this.addVerificationRule(new UpdateRelationVerificationRule("dev_code", "bs_dev",
                CoreUtils.bitOr(9L)));

        this.addVerificationRule(new UpdateRelationVerificationRule("em_code", "bs_emp",
                CoreUtils.bitOr(521L)));

        // The map pairs bs_sup's sup_code with this row's out_sup_code, because the two column
        // names differ.
        DataRow map = new DataRowImpl();
        map.setString("sup_code", "out_sup_code");
        this.addVerificationRule(new UpdateRelationVerificationRule("out_sup_code", "bs_sup",
                CoreUtils.bitOr(9L), map));

        // 派工数量校验
        this.addVerificationRule(new UpdateNumberVerificationRule("job_qty", 512L));
        // 投料明细子model
        SubDataModel masMoJobLbModel = new SubDataModel("mas_mo_job_lb");

        // The filter on a.mo_code sits in the WHERE clause. A batch with no matching mes_mo_lb row
        // therefore drops out, even though mes_mo_lb is left-joined.
        masMoJobLbModel.setBaseSelectSql("select mas_mo_job_lb.*,\nims_org.org_name,\n"
                + "vi_created_name.created_name,\nvi_updated_name.updated_name,\n"
                + "a.lb_grp\n"
                + "from mas_mo_job_lb\n"
                + "left join mes_mo_lb a on mas_mo_job_lb.org_code =a.org_code and mas_mo_job_lb.lb_code = a.lb_code \n"
                + "left join ims_org on mas_mo_job_lb.org_code = ims_org.org_code\n"
                + "left join vi_created_name on mas_mo_job_lb.created_by=vi_created_name.user_code\n"
                + "left join vi_updated_name on mas_mo_job_lb.updated_by=vi_updated_name.user_code\n"
                + "where mas_mo_job_lb.org_code=:org_code and mas_mo_job_lb.mo_job_dt_code=:mo_job_dt_code\n"
                + "and a.mo_code =:mo_code ");

        // Registers the batch query as a child of this model; it is bound by org_code,
        // mo_job_dt_code and mo_code.
        this.add(masMoJobLbModel);
    }

    /**
     * 检测工单任务单是否重作
     */
    @ResponseBody
    @PostMapping("/moJobWsHasReturn")
    public DataRow wpOutHasReturn(@RequestBody Params params) {

        // check_type must be present before either branch reads it, and the URL must pass the
        // 'modify' check for the caller's org_code.
        checkHelper.checkParams(params, new String[]{"check_type"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        // check_type 1 initialises the order's batch data and 2 puts the batch list into params
        // under "data". Any other value goes straight to the retest lookup.
        if (1 == params.getInt("check_type")) {
            // 获取工单初始的投料和产出批次实例
            masMoJobService.initMoJobData(params);
        } else if (2 == params.getInt("check_type")) {
            // 批量数量收批时的批次列表
            DataTable dataTable = masMoJobService.getLbCodeList(params);
            params.setObject("data", dataTable);
        }

        // is_retest is set only when mo_tpwp_id is given. The result then carries every input
        // param, including any "data" table filled above.
        DataRow result = new DataRowImpl();
        if (params.existsAndNotEmpty("mo_tpwp_id")) {
            DataRow tpwpRow = checkHelper.checkData("bs_mo_tpwp", params, 0L);
            // A missing bs_mo_tpwp row, or any value other than 'y', reports 'n'.
            if (tpwpRow != null && "y".equals(tpwpRow.getString("is_retest"))) {
                result.setString("is_retest", "y");
            } else {
                result.setString("is_retest", "n");
            }
        }
        result.addAll(params);
        return result;

    }

    /**
     * 派工数量校验
     */
    @ResponseBody
    @PostMapping("/moJobWsNoReturn")
    public void wpOutNoReturn(@RequestBody Params params) {
        checkHelper.checkParams(params, new String[]{"check_type"}, 3L);
        authorityHelper.checkUrl("modify", params.getString("org_code"));

        // Only check_type 3 or 4 runs a check; any other value returns with nothing done after the
        // authority check.
        if (3 == params.getInt("check_type")) {
            // 不重作的派工单的数量验证
            masMoJobService.jobQtyCheck(params);
        } else if (4 == params.getInt("check_type")) {
            masMoJobService.checkLbJobQty(params);
        }
    }

    @Override
    protected void beforeUpdateRow(UpdateRowEventObject event) {
        boolean isInsert = "insert".equals(event.getUpdateType());
        DataRow currentRow = event.getCurrentRow();
        // Only inserts on this model itself are handled; rows of the batch sub-model and updates
        // pass through unchanged.
        if (event.getModel() == this && isInsert) {
            // A wu_code of "-" counts as no work unit, so bs_wu is not checked for it.
            if (currentRow.existsAndNotEmpty("wu_code") && !"-".equals(currentRow.getString("wu_code"))) {
                // 校验作业单元
                checkHelper.checkData("bs_wu", currentRow, 1L);
            }
            // 确认派工单过程中直接审核
            currentRow.setInt("mo_job_stat", 2);
            // New rows are audited at once: header audit status 2, detail status 2, the current
            // user as auditor and server time as audit date.
            currentRow.setInt("job_audit_stat", 2);
            currentRow.setInt("job_dt_stat", 2); // 明细状态默认已生效
            currentRow.setString("audit_by", requestHelper.getUser().getUserCode());
            currentRow.setDate("audit_date", masterDaoHelper.getServerDateTime());
            // Nothing is finished yet, so the open quantity starts equal to the dispatch quantity,
            // e.g. job_qty 100 gives uncmp_qty 100.
            currentRow.setNumeric("uncmp_qty", currentRow.getNumeric("job_qty"));
            // The header write happens before the confirmation fields below are set on the row.
            insertOrUpdate("mas_mo_job", currentRow);

            // Self-made work (type 1) is confirmed automatically only when masp0010 for the row's
            // org and phase_code is 0; otherwise is_job_cfm stays 'n' and needs a manual
            // confirmation. Every other work type is confirmed right away with the current user
            // and server time.
            if (1 == currentRow.getInt("wp_work_type")) {
                int masp0010 = bsPhasePrmService.getInt(currentRow.getString("org_code"),
                        currentRow.getString("phase_code"), "masp0010", true);
                if (masp0010 == 0 || 2 == currentRow.getInt("wp_work_type")) {
                    // 自动确认
                    currentRow.setObject("is_job_cfm", "y");
                    currentRow.setObject("job_cfm_by", requestHelper.getUser().getUserCode());
                    currentRow.setObject("job_cfm_date", masterDaoHelper.getServerDateTime());
                }
            } else {
                // 非自制默认确认
                currentRow.setObject("is_job_cfm", "y");
                currentRow.setObject("job_cfm_by", requestHelper.getUser().getUserCode());
                currentRow.setObject("job_cfm_date", masterDaoHelper.getServerDateTime());
            }

            // The log gets a copy, so evt_code is not added to the row being saved.
            DataRow logRow = new DataRowImpl();
            logRow.addAll(currentRow);
            logRow.setString("evt_code", "EVT_MAS0019");
            masMoJobCommonService.insertBsDocJobLog(currentRow, logRow);
        }
    }

    @Override
    protected void afterUpdate(DataTable dataTable, DataRow result) {
        // Only the first row of the saved table is used to find the detail record.
        DataRow curRow = (DataRow)dataTable.getRows().get(0);
        // getStringOrOld falls back to the prior value, so the key is found even when the current
        // value is not set.
        String orgCode = DataRowUtils.getStringOrOld(curRow, "org_code");
        String dtCode = DataRowUtils.getStringOrOld(curRow, "mo_job_dt_code");
        DataRow params = new DataRowImpl();
        params.setString("org_code", orgCode);
        params.setString("mo_job_dt_code", dtCode);
        // Re-reads the stored detail row by org_code and mo_job_dt_code, so the out-order is built
        // from the saved values rather than the submitted ones.
        DataRow dtRow = checkHelper.checkData("mas_mo_job_dt", params, 0L);
        // 如果委外的项目，确认派工单后直接生成打印单
        if (2 == dtRow.getInt("wp_work_type")) {
            // 生成打印单
            DataRow wpOut = new DataRowImpl();
            wpOut.setString("org_code", dtRow.getString("org_code"));
            wpOut.setString("mo_code", dtRow.getString("mo_code"));
            wpOut.setString("sup_code", dtRow.getString("out_sup_code"));
            wpOut.setString("dept_code", dtRow.getString("dept_code"));
            wpOut.setString("wp_code", dtRow.getString("wp_code"));
            wpOut.setString("mo_tpwp_id", dtRow.getString("mo_tpwp_id"));
            wpOut.setString("wc_code", dtRow.getString("wc_code"));
            wpOut.setDate("plan_start_date", dtRow.getDate("job_sdate"));
            // mo_job_type 1是派工单、2是补单
            if (1 == dtRow.getInt("mo_job_type")) {
                // Job type 1 maps to out type 1; anything else, such as 2, maps to out type 2.
                wpOut.setInt("wp_out_type", 1);
            } else {
                wpOut.setInt("wp_out_type", 2);
            }
            // The out-order quantity is the whole job_qty of the detail row.
            wpOut.setNumeric("wp_out_qty", dtRow.getNumeric("job_qty"));
            wpOut.setString("mo_job_dt_code", dtRow.getString("mo_job_dt_code"));
            // 生成打印单时 ，打印单 wp_out_source 默认 是生成打印单
            wpOut.setInt("wp_out_source", 2);
            // The out-order is linked back to the detail through mo_job_dt_code. Such a link is
            // what the list query's NOT EXISTS filter examines.
            masWpOutCodeService.wpOutCreate(wpOut);
        }
    }
}
