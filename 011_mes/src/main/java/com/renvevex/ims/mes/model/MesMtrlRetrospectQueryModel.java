/*
 * Serves a material trace query that joins each trace record with its loading detail, lot stock,
 * supplier, line, process, work unit, device, feeder, customer, product and user names. Results
 * can be filtered by optional organization, order, label, material, lot, lpn and date-code
 * conditions. beforeSelect only adds a default newest-first order. getPointStr is a separate POST
 * endpoint that returns the location rows for one loaded main material.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.bs.service.BsPhasePrmService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 领料追溯查询
 */

@DataModel("mes/mesMtrlRetrospectQuery")
public class MesMtrlRetrospectQueryModel extends QueryDataModel {
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Registers the model code and base table and sets the trace query, whose $[...] fragments
     * take effect only when the matching condition is supplied.
     */
    public MesMtrlRetrospectQueryModel() {
        super.setModelCode("mes_Mtrl_Retrospect_Query");
        super.setTableName("mes_mo_trace_mtrl");
        // The mtrl_code and lpn filters compare against the stock row's values when the
        // bs_lpn_stock join finds one, and against the trace record's own values otherwise.
        setBaseSelectSql(""
                + "select m.global_id,m.mtrl_trace_id,m.org_code,m.ld_inc,m.mo_code,m.mtrl_code,m.lpn_id,m.lpn,m.lb_code,\n"
                + "m.et_side,m.remark,m.created_by,m.created_date,m.updated_by,m.updated_date,\n"
                + "ld.mn_inc,ld.sub_code,ld.pos_code,ld.pos_type,ld.mtrl_spcl,ld.dosage,ld.is_main,ld.main_code,ld.ld_stat,\n"
                + "ld.feeder_code,ld.ld_qty,ld.ld_by,ld.ld_date,ld.used_qty,ld.loss_qty,ld.remain_qty,ld.suck_qty,ld.ud_by,\n"
                + "ld.ud_date,ld.tf_code,ld.tf_m_stat,ld.tf_mod_qty,ld.mod_used_qty,ld.is_ld_qc,ld.ld_qc_code,ld.ld_qc_qlty,\n"
                + "ld.sku_code,ld.chkqty_stat,\n"
                + "mtrl.mtrl_name ,mtrl.mtrl_desc ,\n"
                + "pl.pl_code ,pl.pl_name ,wp.wp_code ,wp.wp_name,ld.dev_code,dev.dev_name ,wu.wu_code ,wu.wu_name ,spare.spare_name feeder_name,\n"
                + "ur.user_name ld_name,prod.prod_code,prod.prod_name,prod.prod_desc,\n"
                + "sup.sup_code ,sup.sup_name  ,lpn.dc ,lpn.mf_date ,lpn.exp_date ,lpn.lotno ,cust.cust_code ,cust.cust_name ,\n"
                + "r.org_name ,vcn.created_name,vun.updated_name\n"
                + "from mes_mo_trace_mtrl m\n"
                + "left join bs_mtrl mtrl on mtrl.org_code =m.org_code and mtrl.mtrl_code =m.mtrl_code \n"
                + "left join mes_mo_mtrl_ld ld on ld.ld_inc =m.ld_inc \n"
                + "left join bs_lpn_stock lpn on lpn.lpn_id =ld.lpn_id \n"
                + "left join bs_sup sup on sup.sup_code =lpn.sup_code \n"
                + "left join bs_pl pl on pl.org_code =ld.org_code and pl.pl_code =ld.pl_code \n"
                + "left join bs_mo mo on mo.org_code= m.org_code and mo.mo_code =m.mo_code \n"
                + "left join vi_bs_prod prod on prod.org_code =mo.org_code and prod.prod_code =mo.prod_code \n"
                + "left join bs_cust cust on cust.cust_code =mo.cust_code \n"
                + "left join bs_wp wp on wp.org_code =ld.org_code and wp.wp_code =ld.wp_code \n"
                + "left join bs_wu wu on wu.org_code =ld.org_code and wu.wu_code =ld.wu_code \n"
                + "left join bs_dev dev on dev.org_code =ld.org_code and dev.dev_code =ld.dev_code \n"
                + "left join bs_spare spare on spare.org_code =ld.org_code and spare.spare_code =ld.feeder_code \n"
                + "left join ims_user ur on ur.user_code =ld.ld_by \n"
                + "left join ims_org r on r.org_code =m.org_code \n"
                + "left join vi_created_name vcn on vcn.user_code = m.created_by \n"
                + "left join vi_updated_name vun on vun.user_code = m.updated_by\n"
                + "where 1=1 \n"
                + "$[m.org_code =org_code] \n"
                + "$[m.mo_code =mo_code] \n"
                + "$[m.lb_code =lb_code] \n"
                + "$[case when lpn.mtrl_code is not null then lpn.mtrl_code else m.mtrl_code end=mtrl_code]\n"
                + "$[lpn.lotno =lotno] \n"
                + "$[case when lpn.lpn is not null then lpn.lpn else m.lpn end=lpn] \n"
                + "$[lpn.dc =dc]  \n");
    }

    /**
     * The default sort applies only when the caller gave no order, so a caller's own ordering is
     * kept.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        if (StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("created_date desc");
        }
    }

    /**
     * This endpoint looks up the location rows for one loaded material on a given order, process,
     * device and position.
     */
    @ResponseBody
    @RequestMapping(value = "/getPointStr", method = RequestMethod.POST)
    public DataTable getPointStr(@RequestBody final Params params) {
        // All six keys are checked before the query runs, and each of them is bound into the where
        // clause below.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "wp_code", "mtrl_code", "dev_code", "pos_code"},
                1L);
        // Only rows flagged is_main 'y' are returned, so only main material locations are
        // returned.
        String getq = "select * from bs_mo_mtrlloc a\n"
                + "where a.org_code =:org_code and a.mo_code =:mo_code and a.wp_code =:wp_code \n"
                + "and a.mtrl_code =:mtrl_code and a.is_main ='y' and a.dev_code =:dev_code \n"
                + "and a.pos_code =:pos_code ";
        // Every column of the matching rows is returned; an unmatched key set gives an empty
        // table.
        return masterDaoHelper.select(getq, params);
    }
}
