/*
 * Summarizes quality-check records from mes_mo_lbwp_qc by sample-point location and ng item, then
 * serves two drill-downs over the same rows. The base query counts records per location and item
 * under optional filters; getNgItemList splits one location-item pair by organization, mo_code,
 * line, product, pt_code and customer, and getLbwpDetail lists the individual records behind one
 * of those rows. All three map a null or empty location to '-', so a location a caller passes back
 * must use that same mapping.
 */
package com.renvevex.ims.mes.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDaoHelper;
import com.renvevex.ims.fa.web.dao.QueryDataModel;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * <p>Description: 品质查询</p>
 */
@DataModel("mes/mesQualityQuery")
public class MesQualityQueryModel extends QueryDataModel {
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    public MesQualityQueryModel() {
        setModelCode("mes_quality_query");
        // global_id is only a row_number over a constant ordering, a per-result sequence rather
        // than a stored key. Each $[...] fragment pairs a column with a parameter name, and each
        // $@...# wraps one in an exists subquery, so prod_code, phase_code and wp_code filter
        // through bs_mo or bs_mo_tpwp without adding rows to count(1); created_date here is
        // matched by equality, while both drill-downs use a start_date to end_date range.
        setBaseSelectSql("select row_number()over(order by 1) global_id,"
                + "case when m.spl_point_loc is null then N'-' "
                + "when m.spl_point_loc ='' then N'-' else m.spl_point_loc end spl_point_loc ,\n"
                + "m.ng_item_code ,it.ng_item_name ,count(1) qty\n" + "from mes_mo_lbwp_qc m\n"
                + "inner join mes_mo_lbwp lw on lw.lbwp_id =m.lbwp_id \n"
                + "left join bs_ng_item it on it.org_code =lw.org_code and it.ng_item_code =m.ng_item_code\n"
                + "left join bs_mo bm on lw.org_code=bm.org_code and lw.mo_code=bm.mo_code \n"
                + "where 1=1\n" + "$[m.created_date = created_date]\n"
                + "$[ m.ng_item_code =ng_item_code]\n"
                + "$[ lw.org_code =org_code]\n"
                + "$[ lw.mo_code =mo_code]\n"
                + "$[ lw.pl_code=pl_code]\n"
                + "$[ bm.pt_code=pt_code]\n"
                + "$[ bm.cust_code=cust_code]\n"
                + "$@ and exists (select 1 from bs_mo s where s.org_code =lw.org_code and s.mo_code =lw.mo_code $[s.prod_code =prod_code])#\n"
                + "$@ and exists (select 1 from bs_mo s where s.org_code =lw.org_code and s.mo_code =lw.mo_code $[s.phase_code=phase_code])#\n"
                + "$@ and exists (select 1 from bs_mo_tpwp s where s.mo_tpwp_id =lw.mo_tpwp_id and s.mo_code =m.mo_code $[s.wp_code =wp_code])#\n"
                + "group by case when m.spl_point_loc is null then N'-' when m.spl_point_loc ='' then N'-' else m.spl_point_loc end ,m.ng_item_code ,it.ng_item_name");
        setTableName("mes_mo_lbwp_qc");
    }

    @ResponseBody
    @RequestMapping("/getNgItemList")
    public DataTable getNgItemList(@RequestBody Params param) {
        StringBuilder sql = new StringBuilder();
        // spl_point_loc and ng_item_code are bound unconditionally, so both must be sent; together
        // they select one row of the summary, and the extra group-by columns split its count per
        // organization, mo_code, line, product, pt_code and customer.
        sql.append("select row_number()over(order by 1) global_id,"
                + "case when m.spl_point_loc is null then N'-' "
                + "when m.spl_point_loc ='' then N'-' else m.spl_point_loc end spl_point_loc ,\n"
                + "m.ng_item_code,lw.org_code,lw.mo_code,it.ng_item_name ,count(1) qty, \n"
                + "mo.prod_code ,prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,\n"
                + "pl.pl_code ,pl.pl_name,mo.pt_code,pt.pt_name,mo.cust_code,cust.cust_name  \n"
                + "from mes_mo_lbwp_qc m\n" + "inner join mes_mo_lbwp lw on lw.lbwp_id =m.lbwp_id \n"
                + "left join bs_ng_item it on it.org_code =lw.org_code and it.ng_item_code =m.ng_item_code \n"
                + "left join bs_mo mo on mo.org_code =lw.org_code and mo.mo_code =lw.mo_code \n"
                + "left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n"
                + "left join bs_pl pl on pl.org_code =lw.org_code and pl.pl_code=lw.pl_code\n"
                + "left join bs_pt pt on pt.org_code=mo.org_code and pt.pt_code=mo.pt_code \n"
                + "left join bs_cust cust on cust.cust_code=mo.cust_code \n" + "where 1=1\n"
                + "and case when m.spl_point_loc is null then N'-' when m.spl_point_loc ='' then N'-' else m.spl_point_loc end =:spl_point_loc\n"
                + "and m.ng_item_code =:ng_item_code\n");
        // 与汇总一致，每个非空条件都参与过滤；日期范围需起止日期都有。
        if (param.existsAndNotEmpty("org_code")) {
            sql.append("and lw.org_code =:org_code\n");
        }
        if (param.existsAndNotEmpty("mo_code")) {

            sql.append("and lw.mo_code =:mo_code\n");
        }
        if (param.existsAndNotEmpty("pl_code")) {

            sql.append("and lw.pl_code =:pl_code\n");
        }
        if (param.existsAndNotEmpty("pt_code")) {

            sql.append("and mo.pt_code =:pt_code\n");
        }
        if (param.existsAndNotEmpty("cust_code")) {

            sql.append("and mo.cust_code=:cust_code\n");
        }
        if (param.existsAndNotEmpty("prod_code")) {

            sql.append("and mo.prod_code =:prod_code\n");
        }
        if (param.existsAndNotEmpty("phase_code")) {

            sql.append("and mo.phase_code =:phase_code\n");
        }
        if (param.existsAndNotEmpty("wp_code")) {

            // The wp_code filter stays an exists subquery so that matching bs_mo_tpwp rows cannot
            // multiply count(1).
            sql.append("and exists (select 1 from bs_mo_tpwp s where s.mo_tpwp_id =lw.mo_tpwp_id and s.mo_code =m.mo_code and s.wp_code =:wp_code)\n");
        }
        // A date range applies only when both ends are given; with just one end present no date
        // filter is added, and between includes both ends.
        if (param.existsAndNotEmpty("start_date") && param.existsAndNotEmpty("end_date")) {

            sql.append("and m.created_date between :start_date and :end_date\n");
        }
        // The location case expression is repeated in full because the select alias cannot be
        // referenced in group by.
        sql.append(
                "group by case when m.spl_point_loc is null then N'-' when m.spl_point_loc ='' then N'-' else m.spl_point_loc end ,m.ng_item_code ,it.ng_item_name ,mo.prod_code ,prod.mtrl_name ,prod.mtrl_desc ,pl.pl_code ,pl.pl_name,lw.org_code,lw.mo_code,mo.pt_code,pt.pt_name,mo.cust_code,cust.cust_name");
        return masterDaoHelper.select(sql.toString(), param);
    }

    @ResponseBody
    @RequestMapping("/getLbwpDetail")
    public DataTable getLbwpDetail(@RequestBody Params param) {
        StringBuilder sql = new StringBuilder();
        // Here global_id is the record's own column, not a row number, and there is no grouping,
        // so each matching quality record is one row; location, ng item, org_code, mo_code,
        // pl_code and prod_code are all bound, so a caller passes back the values of one
        // getNgItemList row.
        sql.append("select m.global_id,lw.mo_code ,s.wp_code ,wp.wp_name ,lw.lb_code \n"
                + "from mes_mo_lbwp_qc m\n" + "inner join mes_mo_lbwp lw on lw.lbwp_id =m.lbwp_id \n"
                + "left join bs_mo_tpwp s on s.mo_tpwp_id =lw.mo_tpwp_id and s.mo_code =m.mo_code\n"
                + "left join bs_mo mo on mo.org_code =lw.org_code and mo.mo_code =lw.mo_code \n"
                + "left join bs_wp wp on wp.org_code =s.org_code and wp.wp_code =s.wp_code \n" + "where 1=1\n"
                + "and case when m.spl_point_loc is null then N'-' when m.spl_point_loc ='' then N'-' else m.spl_point_loc end =:spl_point_loc\n"
                + "and m.ng_item_code =:ng_item_code\n" + "and lw.org_code =:org_code\n"
                + "and lw.mo_code =:mo_code\n" + "and lw.pl_code=:pl_code\n"
                + "and mo.prod_code =:prod_code\n");
        // 工序与日期范围同时过滤。
        if (param.existsAndNotEmpty("wp_code")) {

            // bs_mo_tpwp is left joined, so records without a procedure link still list unless a
            // wp_code filter is given, which then excludes them.
            sql.append("and s.wp_code = :wp_code\n");
        }
        // As in getNgItemList, the range needs both dates and includes both ends.
        if (param.existsAndNotEmpty("start_date") && param.existsAndNotEmpty("end_date")) {

            sql.append("and m.created_date between :start_date and :end_date\n");
        }
        return masterDaoHelper.select(sql.toString(), param);
    }
}
