/*
 * Lists the process steps (bs_mo_tpwp) of open work orders that still have quantity left to
 * dispatch, and the model writes to mas_mo_job_dt. The base query keeps only collected steps
 * (is_clct_wp 'y') whose order uses jobs and is neither over, cancelled nor in status 4, in a
 * phase of type 5 whose phase_resource is not 1. A provider then supplies the SQL from
 * MasMoJobCommonService. beforeSelect adds the caller's org list and a default sort.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.common.service.mas.mojobmanage.MasMoJobCommonService;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 确认派工单 - 待确认派工单
 */
@DataModel("mas/masMoJobWsUn")
public class MasMoJobWsUnModel extends MasterDataModel {

    @Autowired
    private MasMoJobCommonService masMoJobCommonService;

    public MasMoJobWsUnModel() {
        // The model code differs from the table name, so the table is set explicitly.
        this.setModelCode("mas_mo_job_dt_General");
        this.setTableName("mas_mo_job_dt");
        // Dispatched quantity sums pass_qty for detail rows in status 5, and pass_qty plus
        // uncmp_qty for the rest, over mo_job_type 1 only. Example: p_qty 100, one status-5 row
        // with pass_qty 30, one status-2 row with pass_qty 10 and uncmp_qty 20. That gives 60
        // dispatched and 40 remaining, and the step is kept. With no rows the sum is null, giving
        // 0 and 100.
        this.setBaseSelectSql(
                // 已派工的数量
                 "select t.*,(case when t.job_is_cmp_qty is null then 0 else t.job_is_cmp_qty end) job_cmp_qty，\n"
                // 待派工数量
                + "(case when t.job_is_cmp_qty is null then  t.p_qty else t.p_qty-t.job_is_cmp_qty end) can_job_qty\n"
                + "from (\n"
                + "select a.wrule_code,a.global_id,a.org_code,org.org_name,b.mo_code,b.prod_code ,b.created_date ,"
                + "mm.pro_code,mm.mo_level,p.pro_name,a.wp_code,a.mo_tpwp_id,a.tp_seq,a.wp_work_type,"
                + "c.mtrl_name prod_name,c.mtrl_desc prod_desc,b.p_qty,b.pt_code,pt.pt_name,\n"
                + "(\n"
                + "select sum(case when d.job_dt_stat =5 then d.pass_qty else d.pass_qty+d.uncmp_qty end) total_job_qty \n"
                + "from mas_mo_job_dt d\n"
                + "left join mas_mo_job j on d.mo_job_code =j.mo_job_code and d.org_code =j.org_code \n"
                + "where j.org_code=a.org_code\n"
                + "and j.mo_code =a.mo_code\n"
                + "and d.mo_tpwp_id=a.mo_tpwp_id\n"
                + " and j.mo_job_type=1   \n"
                + ") as job_is_cmp_qty,tpwp.wc_code,wc.wc_name,tpwp.team_code,"
                + "team.team_name,wp.wp_name,b.phase_code \n"
                + "from bs_mo_tpwp a \n"
                + "left join bs_mo b on a.mo_code = b.mo_code and a.org_code=b.org_code\n"
                + "left join bs_mtrl c on b.prod_code = c.mtrl_code and b.org_code=c.org_code\n"
                + "inner join bs_mo_mas mm on mm.mo_code=b.mo_code and mm.org_code=b.org_code\n"
                + "left join bs_pro_info p on p.pro_code=mm.pro_code and p.org_code=mm.org_code\n"
                + "left join bs_phase on b.phase_code = bs_phase.phase_code and  b.org_code = bs_phase.org_code\n"
                + "left join bs_phase_mas on b.phase_code = bs_phase_mas.phase_code and  b.org_code = bs_phase_mas.org_code\n"
                + "left join ims_org org on a.org_code = org.org_code  \n"
                + "left join bs_mo_tpwp_mas tpwp on a.mo_tpwp_id = tpwp.mo_tpwp_id \n"
                + "left join bs_wc wc on tpwp.org_code  = wc.org_code and wc.wc_code = tpwp.wc_code\n"
                + "left join bs_team team on tpwp.team_code  = team.team_code and tpwp.org_code = team.org_code \n"
                + "left join bs_wp wp on a.org_code = wp.org_code and wp.wp_code = a.wp_code\n"
                + "left join bs_pt pt on b.pt_code = pt.pt_code and b.org_code=pt.org_code\n"
                + "where  bs_phase.phase_type=5\n"
                + "and bs_phase_mas.phase_resource <> 1 \n"
                + "and mm.use_job='y'\n"
                + "and b.is_over ='n' \n"
                + "and b.is_cancel='n' \n"
                + "and b.mo_stat <> 4\n"
                + "and a.is_clct_wp= 'y'\n"
                + ") t where t.job_is_cmp_qty is null or t.p_qty>t.job_is_cmp_qty \n");
        // The SQL is built per request by getUnCmpSql from a fresh, empty DataRow.
        this.setBaseSelectSqlProvider((eventObject) -> {

            DataRow param = new DataRowImpl();
            String sqlSur = masMoJobCommonService.getUnCmpSql(param);
            return sqlSur;

        });
    }

    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        super.beforeSelect(selectParams, fixedParams);
        // The org list allowed for 'select' is passed as the fixed parameter org_power_list.
        fixedParams.setObject("org_power_list", authorityHelper.getWhereOrgList("select"));
        // The default applies only when the caller sends no order: lowest mo_level first, then
        // oldest order, then step sequence.
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("mo_level asc,created_date asc,tp_seq asc");
        }
    }

}
