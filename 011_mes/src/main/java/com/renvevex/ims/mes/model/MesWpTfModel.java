/*
 * Backs a data model that lists work-process progress rows from bs_mo_prog_wp, joined with their
 * schedule, order, product, customer, phase, process and user names. Rows are kept only when not
 * cancelled, when the process template is marked as a collection process and not an ng-deal
 * process, when the order's cal_res_type is 2, and when the phase type is neither 3 nor 5.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;

@DataModel("mes/mesWpTf")
public class MesWpTfModel extends MasterDataModel {

    public MesWpTfModel() {
        setModelCode("mes_wp_tf");
        setTableName("bs_mo");
        // The inner joins drop progress rows that have no scheduled work-process row or no order.
        // Because the WHERE clause tests f and d, rows without a match in bs_mo_tpwp or bs_phase
        // are dropped too. The final CASE excludes rows whose wp_stat is 5 and that already carry
        // a tf_code.
        setBaseSelectSql("select a.*,bw.p_qty,bw.wp_pbdate,bw.wp_pedate,bw.person_num,b.wplan_code,b.erp_mo,b.mo_type,b.phase_code,d.phase_name,\n" +
                "b.prod_code,vbp.prod_name,vbp.prod_desc,b.cust_code,c.cust_name,b.pt_code,e.pt_name,g.wp_name,h.wu_name,\n" +
                " r.org_name ,vcn.created_name,vun.updated_name,vtb.created_name tb_user_name,f.wp_code,\n" +
                " f.is_bat_qc,bms.pl_code,bp.pl_name\n" +
                " from bs_mo_prog_wp a \n" +
                " left join bs_mo_sched bms on a.org_code = bms.org_code and a.mo_code = bms.mo_code\n" +
                " left join bs_pl bp on bms.org_code = bp.org_code and bms.pl_code = bp.pl_code\n" +
                " inner join bs_mo_sched_wp bw on a.org_code=bw.org_code and a.mo_tpwp_id=bw.mo_tpwp_id and a.wu_code=bw.wu_code \n" +
                " inner join bs_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code  \n" +
                " left join vi_bs_prod vbp on b.org_code=vbp.org_code and b.prod_code=vbp.prod_code\n" +
                " left join bs_cust c on b.cust_code=c.cust_code\n" +
                " left join bs_phase d on b.org_code=d.org_code and b.phase_code=d.phase_code  \n" +
                " left join bs_pt e on b.org_code=e.org_code and b.pt_code=e.pt_code\n" +
                " left join bs_mo_tpwp f on a.org_code=f.org_code and a.mo_tpwp_id=f.mo_tpwp_id\n" +
                " left join bs_wp g on f.org_code=g.org_code and f.wp_code=g.wp_code\n" +
                " left join bs_wu h on a.org_code=h.org_code and a.wu_code=h.wu_code\n" +
                " left join ims_org r on r.org_code =a.org_code \n" +
                " left join vi_created_name vcn on vcn.user_code = a.created_by \n" +
                " left join vi_updated_name vun on vun.user_code = a.updated_by\n" +
                " left join vi_created_name vtb on vtb.user_code = a.tb_user  \n" +
                " where a.is_cancel='n' and f.is_ngdeal_wp ='n' and f.is_clct_wp = 'y' \n" +
                " and b.cal_res_type = 2 and d.phase_type not in (3,5) \n" +
                " and (case when a.wp_stat = 5 and a.tf_code is not null then 1 else 0 end) = 0 ");
    }
}
