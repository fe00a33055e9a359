/*
 * Lists rows waiting for rework, newest first. It merges open mas_rp_hd headers with mes_mo_lb
 * labels that qualify but have no header yet. Both halves are shaped to the same columns, then
 * given order, material, wp_name, org and user names. The row set is defined only by this query;
 * no hooks or rules are added.
 */
package com.renvevex.ims.mas.model;

import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

/**
 * @Description 待返工单
 */
@DataModel("mas/masRpHdUn")
public class MasRpHdUnModel extends MasterDataModel {

    public MasRpHdUnModel() {
        setModelCode("mas_rp_hd_General");
        setTableName("mas_rp_hd");
        // The first half keeps headers with rp_hd_stat 1. The second half takes labels that pass
        // the flag tests and have no mas_rp_hd row with the same lb_code and lbwp_id. It fills
        // rp_code and remark with null, rp_hd_stat with 1 and rp_result with 0. It reuses
        // updated_date and updated_by as the created columns, so created_date is filled for the
        // final ordering. Because lb_is_out is tested in the where clause, a label without a
        // mes_mo_lb_mas row is left out. The outer filters on mo and bs_phase likewise drop any
        // row whose order is missing, over or cancelled, or whose phase is not type 5.
        setBaseSelectSql("select a.global_id,a.lbwp_id,mo.prod_code,mo.phase_code,c.mtrl_name prod_name,c.mtrl_desc prod_desc,a.lb_rp_qty,a.rp_wp_code,d.wp_name rp_wp_name,a.rp_code,a.rp_hd_stat,\n" +
                "a.rp_result ,a.mo_code,a.lb_code,a.remark,\n" +
                "a.org_code,e.org_name,a.created_date,a.created_by,f.created_name,a.updated_date,a.updated_by,g.updated_name\n" +
                " from (\n" +
                "select a.global_id,a.lbwp_id,a.lb_rp_qty,a.rp_code,a.rp_hd_stat,\n" +
                "a.rp_result ,a.mo_code,a.lb_code,a.remark,\n" +
                "a.org_code,a.created_date,a.created_by,a.updated_date,a.updated_by,a.rp_wp_code\n" +
                "from mas_rp_hd a \n" +
                "where a.rp_hd_stat = 1 \n" +
                "union all\n" +
                "select a.global_id,a.lbwp_id,a.lb_qty lb_rp_qty,null rp_code,1 rp_hd_stat,\n" +
                "0 rp_result,a.mo_code,a.lb_code,null remark,\n" +
                "a.org_code,a.updated_date,a.updated_by,a.updated_date,a.updated_by,b.wp_code\n" +
                "from mes_mo_lb a \n" +
                "left join mes_mo_lb_mas lbmas on a.lb_code = lbmas.lb_code and a.org_code =lbmas.org_code \n" +
                "  and lbmas.mo_code = a.mo_code   \n" +
                "left join bs_mo_tpwp b on a.mo_tpwp_id = b.mo_tpwp_id and a.org_code =b.org_code and a.mo_code =b.mo_code \n" +
                "where a.wp_rs =0 and a.ng_judge_type in(1,4) and a.is_tf_lb <> 'y' and a.is_wp_cmp <> 'y' and lbmas.lb_is_out <> 'y' " +
                "and a.is_cpx_pack = 'n' \n" +
                "and not exists(select 1 from mas_rp_hd where lb_code = a.lb_code and lbwp_id = a.lbwp_id)\n" +
                ") a\n" +
                "left join bs_mo mo on a.mo_code = mo.mo_code and a.org_code =mo.org_code\n" +
                "left join bs_mtrl c on mo.prod_code = c.mtrl_code and mo.org_code =c.org_code\n" +
                "left join bs_wp d on a.rp_wp_code = d.wp_code and a.org_code =d.org_code\n" +
                "left join ims_org e on a.org_code =e.org_code\n" +
                "left join vi_created_name f on a.created_by = f.user_code\n" +
                "left join vi_updated_name g on a.updated_by = g.user_code\n" +
                "left join bs_phase on mo.phase_code = bs_phase.phase_code and a.org_code = bs_phase.org_code\n" +
                "where mo.is_over = 'n' and mo.is_cancel = 'n' and bs_phase.phase_type = 5 order by a.created_date desc ");
    }

}
