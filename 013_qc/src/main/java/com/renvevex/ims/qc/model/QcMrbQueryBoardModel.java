/*
 * Lists quality-handling headers that are not yet audited (is_audit 'n'), together with
 * inspection, material, supplier, bad-store, inspector and organisation details, under the model
 * code qc_mrb_query_board and the table qc_mrb. Unlike the PQC form model it does not filter by
 * inspection type; lau_type is returned as a column instead.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

/**
 * @description \~chinese 质量处理单查询面板，PQC \~english
 */
@DataModel("qc/qcMrbQueryBoard")
public class QcMrbQueryBoardModel extends QueryDataModel {
    public QcMrbQueryBoardModel(){
        this.setModelCode("qc_mrb_query_board");
        StringBuilder sql = new StringBuilder();
        // The leading "1=1" keeps the where clause valid if further conditions are appended with
        // "and"; the bad store name comes from the st alias.
        sql.append("select q.global_id,q.mrb_code, q.cl_code, d.lau_type,q.mrb_rs,e.mtrl_code ,\n")
           .append("e.mtrl_name ,e.mtrl_desc ,d.sd_date ,su.sup_code ,su.sup_name ,\n")
           .append("q.pick_scan_type,q.pick_qty ,q.is_pick_cmp ,q.pick_date ,\n")
           .append("q.bad_store_code ,st.store_name bad_store_name,d.cl_user ,\n")
           .append("u.user_name cl_name,d.cl_date,q.created_by ,q.created_date ,\n")
           .append("q.updated_date ,c.org_code ,c.org_name,vi_created_name.created_name\n")
           .append("from qc_mrb q\n")
           .append("left join bs_store b on b.org_code =q.org_code and b.store_code = q.bad_store_code\n")
           .append("left join qc_cl d on d.org_code =q.org_code and d.cl_code = q.cl_code\n")
           .append("left join bs_sup su on su.sup_code = d.sup_code\n")
           .append("left join bs_mtrl e on e.org_code =q.org_code and e.mtrl_code = d.mtrl_code\n")
           .append("left join ims_user u on u.user_code = d.cl_user\n")
           .append("left join bs_store st on st.org_code =q.org_code and st.store_code =q.bad_store_code \n")
           .append("left join ims_org c on c.org_code =q.org_code and c.org_code=q.org_code \n")
           .append("left join vi_created_name on q.created_by=vi_created_name.user_code\n")
           .append("where 1=1 and q.is_audit='n' ");
        this.setBaseSelectSql(sql.toString());
        this.setTableName("qc_mrb");
    }
}
