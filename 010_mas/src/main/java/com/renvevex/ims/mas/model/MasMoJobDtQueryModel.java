/*
 * Defines a read-only query over production job details and their label rows. Only details with a
 * positive job_qty whose job, order and order master rows all exist are listed, because those
 * three tables are inner-joined. The other lookups are left-joined, so a missing name only leaves
 * that column null. The main query carries template markers around an exists clause on
 * mas_mo_job_lb. A child model then lists the positive-quantity label rows of the selected detail,
 * bound by org_code and mo_job_dt_code.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;

@DataModel("mas/masMoJobDtQuery")
public class MasMoJobDtQueryModel extends QueryDataModel {
    public MasMoJobDtQueryModel() {
        super();
        this.setModelCode("mas_mo_job_dt_query");
        this.setTableName("mas_mo_job_dt");
        // Product name and description come from bs_mtrl under the aliases prod_name and
        // prod_desc. job_cfm_name comes from ims_user matched on both job_cfm_by and org_code, so
        // it is null when the confirming user belongs to another org.
        this.setBaseSelectSql("select j.mo_job_code,d.mo_job_dt_code,j.mo_job_type,j.mo_job_stat,j.job_audit_stat,\n" +
                "d.is_job_cfm,d.job_qty,\n" +
                "d.cmp_qty,d.uncmp_qty,d.now_job_qty," +
                "d.pass_qty,d.iw_qty,d.pw_qty,d.qc_qty,d.ng_qty,d.out_ship_qty,d.out_return_qty,\n" +
                "b.mo_code,d.wp_code,wp.wp_name,d.job_dt_stat,d.wp_work_type,mw.wp_out_type,\n" +
                "d.out_sup_code,sup.sup_name out_sup_name,mw.wp_out_code,d.wc_code,wc.wc_name,\n" +
                "d.team_code,team.team_name,d.em_code,e.em_name,d.wu_code,wu.wu_name,d.dev_code,dev.dev_name,\n" +
                "d.job_sdate,d.job_edate,d.job_cfm_by,uu.user_name job_cfm_name,d.job_cfm_date,\n" +
                "b.prod_code,c.mtrl_name prod_name,c.mtrl_desc prod_desc,b.p_qty,mm.pro_code,p.pro_name,\n" +
                "mm.mo_level,d.org_code,r.org_name,d.remark,d.updated_by,vun.updated_name,d.updated_date,\n" +
                "d.global_id,d.created_by,d.created_date,vcn.created_name\n" +
                "from mas_mo_job_dt d \n" +
                "inner join mas_mo_job j on d.mo_job_code =j.mo_job_code and d.org_code =j.org_code \n" +
                "inner join bs_mo b on j.mo_code = b.mo_code and j.org_code=b.org_code\n" +
                "inner join bs_mo_mas mm on mm.mo_code=b.mo_code and mm.org_code=b.org_code\n" +
                "left join bs_mtrl c on b.prod_code = c.mtrl_code and b.org_code=c.org_code\n" +
                "left join bs_pro_info p on p.pro_code=mm.pro_code and p.org_code=mm.org_code\n" +
                "left join bs_wc wc on wc.wc_code=d.wc_code and wc.org_code=d.org_code\n" +
                "left join bs_team team on team.org_code=d.org_code and team.team_code=d.team_code\n" +
                "left join bs_wu wu on wu.wu_code=d.wu_code and wu.org_code=d.org_code\n" +
                "left join bs_dev dev on dev.dev_code=d.dev_code and dev.org_code=d.org_code\n" +
                "left join bs_emp e on e.em_code=d.em_code and e.org_code=d.org_code\n" +
                "left join ims_user u on u.user_code =j.audit_by  and u.org_code =j.org_code\n" +
                "left join ims_user uu on uu.user_code =d.job_cfm_by  and uu.org_code =d.org_code\n" +
                "left join mas_wp_out mw on mw.mo_job_dt_code =d.mo_job_dt_code and mw.org_code =d.org_code\n" +
                "left join bs_wp wp on wp.wp_code=d.wp_code and wp.org_code =d.org_code\n" +
                "left join bs_sup sup on d.out_sup_code = sup.sup_code\n" +
                "left join ims_org r on r.org_code =d.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = d.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = d.updated_by\n" +
                "where 1=1\n" +
                "and d.job_qty>0\n $@ " +
                " and exists (select 1 from mas_mo_job_lb lb where lb.org_code=d.org_code \n" +
                "and lb.mo_job_dt_code=d.mo_job_dt_code and lb.lb_job_qty>0 $[lb.lb_code=lb_code]) # ");
        // Each label row is joined back through its detail and job to mes_mo_lb to pick up lb_grp;
        // if any link in that chain is missing, lb_grp is null but the label row still appears.
        SubDataModel   subDataModel = new SubDataModel("mas_mo_job_lb_query");
        subDataModel.setTableName("mas_mo_job_lb");
        subDataModel.setBaseSelectSql("select w.*,mes_mo_lb.lb_grp,\n" +
                "vcn.created_name,\n" +
                "vun.updated_name\n" +
                "from mas_mo_job_lb w\n" +
                "left join vi_created_name vcn on vcn.user_code = w.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = w.updated_by\n" +
                "left join mas_mo_job_dt on mas_mo_job_dt.org_code = w.org_code and mas_mo_job_dt.mo_job_dt_code=w.mo_job_dt_code\n" +
                "left join mas_mo_job on mas_mo_job.org_code = mas_mo_job_dt.org_code and mas_mo_job.mo_job_code=mas_mo_job_dt.mo_job_code\n" +
                "left join mes_mo_lb on mes_mo_lb.org_code = mas_mo_job.org_code and mes_mo_lb.mo_code=mas_mo_job.mo_code and mes_mo_lb.lb_code=w.lb_code\n" +
                "where w.org_code=:org_code and w.mo_job_dt_code=:mo_job_dt_code\n" +
                "and w.lb_job_qty>0 ");
        // The child model is registered on this model, and its :org_code and :mo_job_dt_code
        // parameters correspond to columns the main query returns, which ties the two lists
        // together.
        this.add(subDataModel);
    }
}
