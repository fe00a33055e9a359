/*
 * Lists qc_cl check records whose cl_stat is 0, 1 or 2, whose cl_rs is 0 and whose is_sts_qc is
 * 'n', joined with material, store, supplier, customer, organisation and creator names for
 * display. The constructor fixes the select SQL. beforeSelect changes only the ordering, and only
 * when the caller gives none.
 */
package com.renvevex.ims.qc.model;

import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

@DataModel("qc/qcUnCheckBoard")
public class QcUnCheckBoardModel extends QueryDataModel {

    @Autowired
    private MasterDaoHelper masterDaoHelper;

    public QcUnCheckBoardModel(){

        this.setModelCode("qc_un_check_board");

        // Every join is a left join, so a check record is listed even when a referenced master row
        // is missing. The material, store, mo, pl and wp joins also match on org_code, while the
        // supplier and customer joins match on the code alone.
        String sql = "select\n"
                + "q.global_id ,q.cl_code,q.inspect_loc_code,m.mtrl_code,m.mtrl_name ,m.mtrl_desc ,s.sup_code ,s.sup_name ,q.sd_mqty ,u.cust_code ,u.cust_name ,\n"
                + "q.lau_type qc_lau_type,q.cl_stat ,q.cl_rs ,q.is_urgent ,q.is_mrb ,q.tspl_ctrl ,q.tspl_stat ,q.remark,\n"
                + "q.ro_date ,q.bad_store_code,st.store_name bad_store_name,c.org_code,c.org_name,q.created_by ,q.created_date,\n"
                + "vi_created_name.created_name\n"
                + "from qc_cl q \n"
                + "left join bs_mtrl m on m.org_code =q.org_code and q.mtrl_code = m.mtrl_code \n"
                + "left join bs_mtrl_type mt on mt.org_code =q.org_code and mt.mtype_code = m.mtype_code \n"
                + "left join bs_store st on st.org_code =q.org_code and st.store_code = q.bad_store_code \n"
                + "left join bs_sup s on q.sup_code = s.sup_code \n"
                + "left join bs_cust u on q.cust_code = u.cust_code \n"
                + "left join bs_mo bm on bm.org_code =q.org_code and bm.mo_code = q.mo_code \n"
                + "left join bs_pl bp on bp.org_code =q.org_code and bp.pl_code = q.pl_code \n"
                + "left join bs_wp bw1 on bw1.org_code =q.org_code and bw1.wp_code = q.sd_wp_code \n"
                + "left join bs_wp bw2 on bw2.org_code =q.org_code and bw2.wp_code = q.qc_wp_code \n"
                + "left join ims_org c on c.org_code = q.org_code \n"
                + "left join vi_created_name on q.created_by=vi_created_name.user_code\n"
                + "where  q.cl_stat in(0,1,2) and q.cl_rs=0 and is_sts_qc =N'n' \n";

        this.setBaseSelectSql(sql);
        this.setTableName("wms_store_cfm_hd");

    }

    /**
     *  默认排序 紧急缺料紧急按 ‘紧急’ ，然后按照申请日期
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams){

        // StringUtils.isEmpty treats both null and "" as empty, so either gets the default order.
        // Any order the caller supplies is kept as it is. The default sorts is_urgent descending,
        // then created_date ascending, so records with the same urgency appear oldest first.
        if(StringUtils.isEmpty(selectParams.getOrderBy())){

            selectParams.setOrderBy("is_urgent desc,created_date asc");
        }
    }
}
