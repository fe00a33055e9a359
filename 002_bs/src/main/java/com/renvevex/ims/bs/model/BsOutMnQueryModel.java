/*
 * Serves the outbound work-order query screen. The constructor binds the model to wms_mn with a
 * base SQL that adds phase, product, customer, supplier, organization and user names to each
 * order, and beforeSelect supplies a default sort. Two POST endpoints serve the detail views of
 * one order identified by org_code and pmn_code: getMtrlList builds a per-material reconciliation
 * of required, issued, returned, virtual and available quantities, and getMnList lists the order's
 * box rows. Both endpoints check the two keys through checkHelper before running raw SQL through
 * masterDaoHelper, and getMtrlList adds the server time to the caller's params first.
 */
package com.renvevex.ims.bs.model;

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
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 出库工单查询
 */
@DataModel("bs/bsOutMnQuery")
public class BsOutMnQueryModel extends QueryDataModel {

    /**
     * Registers wms_mn as the model code and installs the base select that the inherited query
     * logic runs. Every join is a left join, so an order still appears when its phase, product,
     * customer, supplier or user row is missing, with those name columns left null.
     */
    public BsOutMnQueryModel() {
        setModelCode("wms_mn");
        // The two trailing fragments, written in the framework's $@...# and $[...] markers, limit
        // orders to those with a bs_mn_lpn row carrying the given lpn or a bs_mn_mtrl row carrying
        // the given mtrl_code, matched on pmn_code within the same organization.
        String query_sql = "select w.*,\n" +
                "ph.phase_name ,prod.mtrl_name prod_name,prod.mtrl_desc bs_prod_desc,cust.cust_name ,\n" +
                "sup.sup_name ,\n" +
                "r.org_name ,vcn.created_name,vun.updated_name \n" +
                "from wms_mn w\n" +
                "left join bs_mtrl prod on prod.org_code =w.org_code and prod.mtrl_code =w.prod_code \n" +
                "left join bs_phase ph on ph.org_code =w.org_code and ph.phase_code =w.phase_code \n" +
                "left join bs_cust cust on cust.cust_code =w.cust_code \n" +
                "left join bs_sup sup on sup.sup_code =w.sup_code \n" +
                "left join ims_org r on r.org_code =w.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = w.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = w.updated_by\n" +
                "where 1=1 \n" +
                "$@and exists (select 1 from bs_mn_lpn l where l.org_code =w.org_code and l.mn_code =w.pmn_code $[l.lpn = lpn])#\n" +
                "$@and exists (select 1 from bs_mn_mtrl m where m.org_code =w.org_code and m.mn_code =w.pmn_code $[m.mtrl_code = mtrl_code])#";
        setBaseSelectSql(query_sql);
    }

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    /**
     * Runs the ad hoc SQL of both endpoints and supplies the server clock used for expiry checks
     * and default dates.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;

    /**
     * 设置排序
     *
     * @param selectParams selectParams
     * @param fixedParams  fixedParams
     */
    protected void beforeSelect(final SelectParams selectParams, final DataRow fixedParams) {
        // An ordering is filled in only when the caller sent none, so a client-chosen sort is
        // kept; the default groups rows by organization and shows the most recently updated orders
        // first.
        String orderBy = selectParams.getOrderBy();
        if (StringUtils.isEmpty(orderBy)) {
            selectParams.setOrderBy("org_code asc,updated_date desc");
        }
    }


    /**
     * 查询物料列表
     */
    @ResponseBody
    @PostMapping("/getMtrlList")
    public DataTable getMtrlList(@RequestBody final Params params) {
        // Both keys must pass the check before the query runs, because every CTE below is anchored
        // on this single order through :org_code and :pmn_code.
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "pmn_code", 3L, String.class);
        // temp_wms_mn loads the order and derives two phase flags; max over(order by 1) makes all
        // rows peers, so one matching bs_phase_prm row sets the flag on every row. bsp0001 is '1'
        // when that parameter's value is '1'; wmsp0032 is 'y' when its comma list holds 1, e.g.
        // '3,1' becomes ',3,1,' and matches '%,1,%', while '11' does not. temp_mn sums required
        // nn_qty and tn_qty from bs_mn_mtrl, temp_mp sums issued, returned and received quantities
        // from bs_mn_lpn, and when bsp0001 is '1' both use main_code rather than mtrl_code as the
        // grouping key.
        String sql = "with temp_wms_mn as (\n" +
                "select a.*,\n" +
                "max(case when f.phase_prm_code='bsp0001' then case when  f.phase_prm_value='1' then '1' else  '0' end else '0'end) over(order by 1)  bsp0001,\n" +
                "max( case when g.phase_prm_code='wmsp0032' and ',' || g.phase_prm_value || ',' like '%,1,%' then 'y' else  'n' end ) over(order by 1) wmsp0032\n" +
                " from wms_mn a\n" +
                "left join bs_phase_prm f on f.org_code =a.org_code and a.phase_code=f.phase_code and f.phase_prm_code in('bsp0001')\n" +
                "left join bs_phase_prm g on g.org_code =a.org_code and a.phase_code=g.phase_code and g.phase_prm_code in ('wmsp0032')\n" +
                " where 1=1\n" +
                "  and a.org_code =:org_code \n" +
                "  and a.pmn_code =:pmn_code\n" +
                "),\n" +
                "temp_mn as ( \n" +
                "   select \n" +
                "a.org_code ,a.pmn_code,b.mtrl_code ,a.ref_pmn_code,a.phase_code,a.bsp0001,a.wmsp0032,\n" +
                "     case when a.bsp0001='1' then b.main_code else b.mtrl_code end main_code, \n" +
                "     sum(b.nn_qty) nn_qty,\n" +
                "     sum(b.tn_qty) tn_qty,\n" +
                "     max(a.pmn_plan_qty) pmn_plan_qty, \n" +
                "     max(a.prod_code) prod_code \n" +
                "   from temp_wms_mn a  \n" +
                "     inner join bs_mn_mtrl b on b.org_code=a.org_code and a.pmn_code=b.mn_code \n" +
                "   where 1=1 \n" +
                "   group by  a.org_code ,a.pmn_code,b.mtrl_code ,a.ref_pmn_code,a.phase_code,a.bsp0001,a.wmsp0032,\n" +
                "   case when a.bsp0001='1' then b.main_code else b.mtrl_code end \n" +
                " ),  \n" +
                " temp_stock as ( \n" +
                "   select  a.mtrl_code,sum(lpn_qty) lpn_qty  \n" +
                "   from bs_lpn_stock a  \n" +
                "   where 1=1\n" +
                "   and a.lpn_qty >0\n" +
                "   and a.loc_stat =1\n" +
                "   and a.qlty_stat =2\n" +
                "   and a.lpn_lock_type =0\n" +
                "   and a.is_rc ='n'\n" +
                "   and a.is_scrap ='n'\n" +
                "   and (a.exp_date is null or a.exp_date > :current_date_time)\n" +
                "   and exists (select 1 from temp_mn x where a.org_code =x.org_code and a.mtrl_code=x.mtrl_code)\n" +
                "   and exists (select 1 from bs_mn_store ms where ms.org_code =a.org_code and ms.mn_code=:pmn_code and ms.store_code =a.store_code )\n" +
                "   group by  a.mtrl_code \n" +
                " ), \n" +
                " temp_mp as ( \n" +
                "   select a.org_code ,a.pmn_code,a.ref_pmn_code,a.phase_code,b.mtrl_code,\n" +
                "     case when a.bsp0001='1' then b.main_code else b.mtrl_code end main_code,\n" +
                "     sum(b.lpn_init_qty) lpn_init_qty,\n" +
                "     sum(b.bk_qty) bk_qty, \n" +
                "     sum(case when b.is_rcv='y' then b.lpn_init_qty-b.bk_qty else 0 end )rcv_qty, \n" +
                "     sum(b.userrt_initqty) userrt_initqty,\n" +
                "     sum(b.overbk_qty) overbk_qty, \n" +
                "     max(a.pmn_plan_qty) pmn_plan_qty, \n" +
                "     a.bsp0001,a.wmsp0032,\n" +
                "     max(a.prod_code) prod_code, \n" +
                "     min(b.mn_out_date) pbdate,max(b.mn_out_date) pedate \n" +
                "   from temp_wms_mn a  \n" +
                "     inner join bs_mn_lpn b on b.org_code =a.org_code and a.pmn_code=b.mn_code  \n" +
                "   where 1=1 \n" +
                "   group by a.org_code ,a.pmn_code,a.pmn_code,a.ref_pmn_code,a.phase_code,b.mtrl_code,a.bsp0001,a.wmsp0032,\n" +
                "    case when a.bsp0001='1' then b.main_code else b.mtrl_code end \n" +
                " ), \n" +
                " temp_mnmp as ( \n" +
                "   select \n" +
                "     case when a.wmsp0032 is null then b.wmsp0032 else a.wmsp0032 end wmsp0032,\n" +
                "      case when a.org_code is null then b.org_code else a.org_code end org_code,\n" +
                "     case when a.pmn_code is null then b.pmn_code else a.pmn_code end pmn_code, \n" +
                "     case when a.pmn_code is null then b.ref_pmn_code else a.ref_pmn_code end ref_pmn_code, \n" +
                "     case when a.pmn_code is null then b.pmn_plan_qty else a.pmn_plan_qty end pmn_plan_qty,   \n" +
                "     case when a.pmn_code is null then b.phase_code else a.phase_code end phase_code,  \n" +
                "     case when a.pmn_code is null then b.mtrl_code else a.mtrl_code end mtrl_code,   \n" +
                "     case when a.pmn_code is null then b.main_code else a.main_code end main_code,  \n" +
                "     case when a.nn_qty is null then 0 else a.nn_qty end nn_qty, \n" +
                "     case when a.tn_qty is null then 0 else a.tn_qty end tn_qty, \n" +
                "     case when b.lpn_init_qty is null then 0 else b.lpn_init_qty end lpn_init_qty, \n" +
                "     case when b.bk_qty is null then 0 else b.bk_qty end bk_qty, \n" +
                "     case when b.rcv_qty is null then 0 else b.rcv_qty end rcv_qty, \n" +
                "     case when b.userrt_initqty is null then 0 else b.userrt_initqty end userrt_initqty, \n" +
                "     case when b.overbk_qty is null then 0 else b.overbk_qty end overbk_qty,\n" +
                "     case when a.pmn_code is null then b.bsp0001 else a.bsp0001 end bsp0001, \n" +
                "     case when a.pmn_code is null then b.prod_code else a.prod_code end prod_code, \n" +
                "    case when a.main_code is null then b.main_code else a.main_code end main_code_temp,\n" +
                "     case when b.pbdate is null then :current_date_time else b.pbdate end pbdate, \n" +
                "     case when b.pedate is null then :current_date_time else b.pedate end pedate\n" +
                "   from  temp_mn a \n" +
                "     full join temp_mp b on a.org_code =b.org_code and a.pmn_code=b.pmn_code and a.mtrl_code=b.mtrl_code and a.main_code=b.main_code \n" +
                " ), \n" +
                " temp_virtual as ( \n" +
                "   select b.mtrl_code,sum(b.vm_qty) vm_qty \n" +
                "   from temp_wms_mn a  \n" +
                "     inner join bs_vm_stock b on b.org_code =a.org_code and a.pmn_code=b.ref_code \n" +
                "   where 1=1  \n" +
                "    and b.vm_qty>0 \n" +
                "   group by b.mtrl_code \n" +
                " ) \n" +
                " select row_number()over(order by 1) global_id,a.ref_pmn_code,d.mtrl_code prod_code,d.mtrl_name prod_name,d.mtrl_desc prod_desc, \n" +
                " a.pmn_plan_qty,mt.mtrl_code,mt.mtrl_name ,mt.mtrl_desc,mt.munit,e.mtrl_code main_code,\n" +
                " f.lpn_qty three_qty,a.nn_qty,a.tn_qty,a.lpn_init_qty bs_lpn_init_qty,a.bk_qty,\n" +
                " a.lpn_init_qty-a.bk_qty bs_real_out_qty,\n" +
                "a.lpn_init_qty-a.bk_qty-case when b.vm_qty is null then 0 else b.vm_qty end bs_erp_qty,\n" +
                " case when b.vm_qty is null then 0 else b.vm_qty end vm_qty,\n" +
                "   case when mt.mtrl_spcl in (2,3) or a.bsp0001='1' then 0 else a.lpn_init_qty-a.bk_qty -\n" +
                "   case when a.wmsp0032 = 'y'  then a.nn_qty else a.tn_qty end end bl_oqty,\n" +
                " case when mt.mtrl_spcl in (2,3) or a.mtrl_code<>a.main_code then 0 \n" +
                "   else sum(a.lpn_init_qty-a.bk_qty-case when a.wmsp0032 = 'y'  then a.nn_qty else a.tn_qty end) \n" +
                "      over(partition by a.pmn_code,a.main_code) end bs_total_overqty,\n" +
                "   a.overbk_qty overbk_qty,a.bk_qty+a.overbk_qty bs_fact_bk_qty,\n" +
                "   a.rcv_qty bs_rcv_qty,\n" +
                " mt.mtrl_lev ,mt.mtrl_spcl ,\n" +
                "   e.org_code, d.prod_model,  \n" +
                "   case when mt.mtrl_code=a.main_code_temp then 'y' else 'n' end is_main\n" +
                " from temp_mnmp a  \n" +
                "   left join temp_virtual b on a.mtrl_code=b.mtrl_code \n" +
                "   left join bs_mtrl mt on mt.org_code =a.org_code and mt.mtrl_code=a.mtrl_code \n" +
                "   left join bs_mtrl d on d.org_code =a.org_code and a.prod_code=d.mtrl_code \n" +
                "   left join bs_mtrl e on e.org_code = a.org_code and a.main_code_temp=e.mtrl_code \n" +
                "   left join temp_stock  f on  a.mtrl_code=f.mtrl_code\n";
        // three_qty comes from temp_stock: positive bs_lpn_stock quantities with loc_stat 1,
        // qlty_stat 2, lock type 0, is_rc and is_scrap 'n', in a store listed in bs_mn_store for
        // this order, and exp_date null or later than :current_date_time. The same parameter fills
        // pbdate and pedate for materials with no issued boxes. It is written into the caller's
        // Params before the select because the SQL needs it bound.
        params.setObject("current_date_time", masterDaoHelper.getServerDateTime());
        // Each output row is one material from the full join of required rows and issued rows,
        // with a missing side counted as 0; vm_qty sums positive bs_vm_stock rows whose ref_code
        // is the order. For example, with init 100, bk 10, nn 80, tn 70 and vm 5: bs_real_out_qty
        // is 90, bs_erp_qty is 85, and bl_oqty is 90-80=10 when wmsp0032 is 'y' or 90-70=20
        // otherwise. It is 0 for mtrl_spcl 2 or 3 or when bsp0001 is '1'. bs_total_overqty sums
        // that difference over rows sharing pmn_code and main_code and is shown only where
        // mtrl_code equals main_code.
        return masterDaoHelper.select(sql, params);
    }

    /**
     * 查询箱子列表
     */
    @ResponseBody
    @PostMapping("/getMnList")
    public DataTable getMnList(@RequestBody final Params params) {
        // The same two keys are required here, since the query returns only the bs_mn_lpn rows of
        // the order whose pmn_code matches.
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "pmn_code", 3L, String.class);
        // The inner joins to wms_mn and bs_mtrl drop any box row whose order header or material
        // master is missing, while QC status, SKU, customer, product and user names are optional
        // left joins. No order by is given, so row order is not fixed.
        String sql = "select b.global_id,b.mn_inc,mn.cust_code,cust.cust_name,b.mtrl_code ,m.mtrl_name ,m.mtrl_desc ,mn.prod_code,\n" +
                "prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,b.sku_code,sku.sku_name,b.lpn,b.lotno,b.lpn_out_stat,b.lpn_mp_stat,\n" +
                "b.lpn_init_qty,b.remain_qty,b.bk_qty,b.is_wrqueue,b.mn_out_by,b.mn_out_date,outu.user_name mn_out_name,\n" +
                "b.is_out_qc,qc.out_qc_stat,b.is_rcv,b.mn_out_way,b.is_rc,b.mtrl_spcl,b.bk_date,\n" +
                "b.org_code,r.org_name,b.created_by,b.created_date, vcn.created_name,b.updated_by ,b.updated_date,vun.updated_name,b.remark\n" +
                "from bs_mn_lpn b\n" +
                "inner join wms_mn mn on mn.org_code =b.org_code and mn.pmn_code =b.mn_code \n" +
                "inner join bs_mtrl m on m.org_code =b.org_code and m.mtrl_code =b.mtrl_code \n" +
                "left join bs_mn_lpn_qc qc on qc.mn_inc =b.mn_inc \n" +
                "left join bs_mtrl_sku_hd sku on sku.org_code =b.org_code and sku.mtrl_code =b.mtrl_code and sku.sku_code =b.sku_code \n" +
                "left join bs_cust cust on cust.cust_code =mn.cust_code \n" +
                "left join bs_mtrl prod on prod.org_code =mn.org_code and prod.mtrl_code =mn.prod_code \n" +
                "left join ims_user outu on outu.user_code= b.mn_out_by \n" +
                "left join ims_org r on r.org_code =b.org_code \n" +
                "left join vi_created_name vcn on vcn.user_code = b.created_by \n" +
                "left join vi_updated_name vun on vun.user_code = b.updated_by\n" +
                "where 1=1 \n" +
                "and mn.org_code =:org_code\n" +
                "and mn.pmn_code=:pmn_code\n";
        return masterDaoHelper.select(sql, params);
    }
}
