/*
 * Builds the select SQL for a query model that merges, per mo_grp, material and sku, the BOM
 * quantities, issued LPN quantities, virtual stock and available stock of bs_mo rows, and adds an
 * endpoint that lists the bs_mo rows of one group. The constructor registers a provider lambda
 * that assembles a chain of CTEs, switching a few expressions between DM/Oracle and PostgreSQL
 * syntax by the configured database type. beforeSelect supplies a default order when the caller
 * sends none. getMoMtrl does not use that SQL: it checks org_code and mo_grp, then runs its own
 * query through MasterDaoHelper.
 */
package com.renvevex.ims.bs.model;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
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
 * The merged material query comes from the constructor's SQL provider; getMoMtrl is a separate
 * POST endpoint on the same model.
 */
@DataModel(value = "bs/bsMoMtrlMergeQuery")
public class BsMoMtrlMergeQueryModel extends QueryDataModel {

    /**
     * Used only by getMoMtrl, which runs its SQL directly instead of through the registered
     * provider.
     */
    @Autowired
    private MasterDaoHelper masterDaoHelper;
    /**
     * Sets up the model: model code, the SQL provider lambda and the org authority flag. The
     * lambda builds the text lazily, so the database type is read each time it runs, not at
     * construction.
     */
    public BsMoMtrlMergeQueryModel()
    {
        this.setModelCode("bs_mo");
        // The eventObject argument is not used. The returned SQL carries named parameters
        // (:current_date_time, and org_code and mo_grp inside the $[...] fragments) that must be
        // bound when it is executed.
        this.setBaseSelectSqlProvider(( eventObject) ->{
            // temp_mo gives one row per bs_mo order. bsp0001 falls back to '0' when the phase has
            // no such parameter. wmsp0032 wraps the value in commas so that only a whole list item
            // 1 matches: "2,1" becomes ",2,1," and matches, while "11" becomes ",11," and does
            // not.
            StringBuilder stringBuilder=new StringBuilder("with temp_mo as (\n")
                    .append(" select a.mo_grp,a.wplan_code,a.erp_mo,a.phase_code,c.phase_type,d.bom_side,a.mo_code,a.org_code ,\n")
                    .append(" min(a.created_date) prtb_date,\n")
                    .append(" max(case when b.phase_prm_code='bsp0001' then b.phase_prm_value else N'0' end) bsp0001,\n")
                    .append(" max(case when b.phase_prm_code='wmsp0032' and N',' || b.phase_prm_value || ',' like '%,1,%' then N'1' else null end) wmsp0032,\n");
            // prte_date closes the select list of temp_mo, so each dialect branch is written
            // without a trailing comma before "from". On DM and Oracle, orders with mo_stat other
            // than 4 get the current time plus six months; otherwise the creation date plus six
            // months is used.
            if(super.configHelper.getDatabaseType()==  DatabaseType.DM || super.configHelper.getDatabaseType()==  DatabaseType.ORACLE){
                stringBuilder.append("min(add_months(case when a.mo_stat<>4 then current_timestamp else a.created_date end,6)) prte_date \n");
            }else if(super.configHelper.getDatabaseType()==  DatabaseType.POSTGRESQL){
                // The PostgreSQL form differs from the DM/Oracle form: orders with mo_stat other
                // than 4 end at the bound :current_date_time with no six-month shift, and only the
                // created_date branch adds the interval. min() reduces this to one end per group.
                stringBuilder.append("min(case when a.mo_stat<>4 then :current_date_time else a.created_date + interval '6month' end) prte_date \n");
            }
            // Orders with complex_mo_code set are excluded. temp_mn lists BOM lines per mo_code;
            // when an option row in bs_mn_opts matches on mn_code and seq, its sku_mn_qty replaces
            // both nn_qty and tn_qty. sku_code becomes '-' when there is no option sku or the
            // material has is_use_sku='n', so lines with and without sku can join on sku_code.
            // temp_wplans takes phase_type 2, bom_side 1 or 2, uncancelled orders that share a
            // wplan_code and phase with temp_mo. rw numbers them per wplan by schedule pbdate, so
            // rw=1 is the earliest scheduled side.
            stringBuilder.append("from bs_mo a \n")
                    .append(" inner join bs_phase c on c.org_code =a.org_code and a.phase_code=c.phase_code\n")
                    .append(" left join bs_phase_prm b on b.org_code =a.org_code and a.phase_code=b.phase_code and b.phase_prm_code in ('bsp0001','wmsp0032')  \n")
                    .append(" left join bs_mo_smt d on d.org_code =a.org_code and a.mo_code=d.mo_code  \n")
                    .append(" where 1=1\n")
                    .append(" and a.complex_mo_code is null\n")
                    .append(" $[a.org_code =org_code] \n")
                    .append(" $[a.mo_grp = mo_grp]\n")
                    .append(" group by a.org_code ,a.mo_grp,a.wplan_code,a.erp_mo,a.mo_code,a.phase_code,c.phase_type,d.bom_side,a.mo_code\n")
                    .append("),\n")
                    .append("temp_mn as (\n")
                    .append("  select a.mo_grp,a.wplan_code,a.phase_type,a.bom_side,b.mtrl_code,\n")
                    .append("  case when d.sku_code is null or c.is_use_sku='n' then  N'-' else d.sku_code end sku_code,\n")
                    .append("    a.bsp0001,c.mtrl_spcl,c.mtrl_lev,c.mtrl_name,c.mtrl_desc,c.munit,a.mo_code,a.org_code, \n")
                    .append("    sum(case when d.mn_code is null then b.nn_qty else d.sku_mn_qty end) nn_qty,\n")
                    .append("    sum(case when d.mn_code is null then b.tn_qty else d.sku_mn_qty end) tn_qty\n")
                    .append("  from temp_mo a \n")
                    .append("    inner join bs_mn_mtrl b on b.org_code =a.org_code and a.mo_code=b.mn_code\n")
                    .append("    inner join bs_mtrl c on c.org_code =b.org_code and b.mtrl_code=c.mtrl_code \n")
                    .append("    left join bs_mn_opts d on d.org_code =b.org_code and b.mn_code=d.mn_code\n")
                    .append("     and b.seq=d.seq    \n")
                    .append("  where 1=1 \n")
                    .append("  group by a.mo_grp,a.wplan_code,a.mo_code,a.phase_type,a.bom_side,b.mtrl_code,\n")
                    .append("  case when d.sku_code is null or c.is_use_sku='n' then  N'-' else d.sku_code end,\n")
                    .append("    a.bsp0001,c.mtrl_spcl,c.mtrl_lev,c.mtrl_code,c.mtrl_name,c.mtrl_desc,c.munit,a.mo_code,a.org_code\n")
                    .append("), \n")
                    .append("temp_wplans as (\n")
                    .append("  select a.wplan_code,a.mo_code,a.phase_code,c.bom_side,a.org_code,\n")
                    .append("    row_number() over(partition by a.wplan_code order by a.wplan_code,d.pbdate) rw,\n")
                    .append("    a.created_date prtb_date,\n");
            // This is the per-row window end for temp_wplans. It ends the select list, so it has
            // no trailing comma. The PostgreSQL branch here uses current_timestamp rather than the
            // :current_date_time parameter.
            if(super.configHelper.getDatabaseType()==  DatabaseType.DM|| super.configHelper.getDatabaseType()==  DatabaseType.ORACLE){
                stringBuilder.append("add_months(case when a.mo_stat<>4 then current_timestamp else a.created_date end,6) prte_date \n");
            }else if(super.configHelper.getDatabaseType()==  DatabaseType.POSTGRESQL){
                stringBuilder.append("case when a.mo_stat<>4 then current_timestamp else a.created_date + interval '6month' end prte_date \n");
            }
            // temp_pcbars flags, for each wplan order, whether its side receives PCB (mtrl_spcl 4)
            // and ARS (mtrl_spcl 5) demand. A side with net issued LPN quantity inside its date
            // window wins. When both sides issued, max() picks side 2. Without issues, PCB falls
            // back to bs_wplan.first_bom_side when it is 1 or 2, and then to the rw=1 side; ARS
            // falls back to the rw=1 side. temp_mnmp keeps a 4 or 5 BOM line only on its flagged
            // side, so a two-sided plan counts that demand once. Because AND binds tighter than
            // OR, each "bom_side in (1,2) and ..." line is one alternative.
            stringBuilder.append("from bs_mo a \n")
                    .append("    inner join bs_phase b on b.org_code =a.org_code and a.phase_code=b.phase_code \n")
                    .append("    inner join bs_mo_smt c on c.org_code =a.org_code and a.mo_code=c.mo_code\n")
                    .append("    left join bs_mo_sched d on d.org_code =a.org_code and a.mo_code=d.mo_code\n")
                    .append("  where b.phase_type=2\n")
                    .append("    and a.complex_mo_code is null\n")
                    .append("    and c.bom_side in (1,2)\n")
                    .append("    and a.is_cancel='n'\n")
                    .append("    and exists(select 1 from temp_mo x where a.org_code =x.org_code and a.wplan_code=x.wplan_code\n")
                    .append("               and a.phase_code=x.phase_code )\n")
                    .append("),\n")
                    .append("temp_pcbars as (\n")
                    .append("  select a.mo_code, \n")
                    .append("    case when b.wplan_code is not null and a.bom_side=b.pcb_bom_side then 1 \n")
                    .append("         when b.wplan_code is null and d.first_bom_side in (1,2) and a.bom_side=d.first_bom_side then 1  \n")
                    .append("         when b.wplan_code is null and (d.first_bom_side=0 or d.first_bom_side is null) and a.bom_side=e.bom_side then 1  \n")
                    .append("    else 0 end pcb_bom_side, \n")
                    .append("    case when b.wplan_code is not null and a.bom_side=b.ars_bom_side then 1 \n")
                    .append("         when b.wplan_code is null and a.bom_side=e.bom_side then 1\n")
                    .append("    else 0 end ars_bom_side\n")
                    .append("  from temp_wplans a\n")
                    .append("    left join (\n")
                    .append("      select org_code,wplan_code,\n")
                    .append("      max(case when pcb_mp_qty>0 then bom_side else 0 end) pcb_bom_side,\n")
                    .append("      max(case when ars_mp_qty>0 then bom_side else 0 end) ars_bom_side \n")
                    .append("      from (\n")
                    .append("        select a1.org_code,a1.wplan_code,a1.bom_side,\n")
                    .append("          sum(case when y.mtrl_spcl=4 then x.lpn_init_qty-x.bk_qty else 0 end) pcb_mp_qty,--pcb\n")
                    .append("          sum(case when y.mtrl_spcl=5 then x.lpn_init_qty-x.bk_qty else 0 end) ars_mp_qty\n")
                    .append("        from temp_wplans a1, bs_mn_lpn x,bs_mtrl y \n")
                    .append("        where x.org_code =y.org_code and x.mtrl_code=y.mtrl_code and a1.org_code=x.org_code and a1.mo_code=x.mn_code\n")
                    .append("          and y.mtrl_spcl in (4,5)\n")
                    .append("          and x.mn_out_date between a1.prtb_date and a1.prte_date \n")
                    .append("        group by a1.org_code,a1.wplan_code,a1.bom_side\n")
                    .append("      )  z group by org_code, wplan_code     \n")
                    .append("    ) b on a.org_code=b.org_code and a.wplan_code=b.wplan_code  \n")
                    .append("    left join bs_wplan d on d.org_code = a.org_code and a.wplan_code=d.wplan_code\n")
                    .append("    left join (select org_code,wplan_code,bom_side from temp_wplans where rw=1) e on a.org_code=e.org_code and a.wplan_code=e.wplan_code  \n")
                    .append("),\n")
                    .append("temp_mp as (\n")
                    .append("  select a.mo_grp,a.phase_code,b.mtrl_code,\n")
                    .append("  case when c.is_use_sku='n' or b.sku_code is null then  N'-' else b.sku_code end sku_code,\n")
                    .append("    a.bsp0001,c.mtrl_name,c.mtrl_desc,c.mtrl_spcl,c.mtrl_lev,c.munit,a.mo_code,\n")
                    .append("    sum(b.lpn_init_qty) lpn_init_qty,sum(b.bk_qty) bk_qty,\n")
                    .append("    sum(b.userrt_initqty) userrt_initqty,sum(b.overbk_qty) overbk_qty    \n")
                    .append("  from temp_mo a \n")
                    .append("    inner join bs_mn_lpn b on a.org_code=b.org_code and a.mo_code=b.mn_code and b.mn_out_date between a.prtb_date and a.prte_date \n")
                    .append("    inner join bs_mtrl c on c.org_code =b.org_code and b.mtrl_code=c.mtrl_code\n")
                    .append("  group by a.mo_grp,a.mo_code,a.phase_code,b.mtrl_code,case when c.is_use_sku='n' or b.sku_code is null then  N'-' else b.sku_code end,\n")
                    .append("    a.bsp0001,c.mtrl_code,c.mtrl_name,c.mtrl_desc,c.mtrl_spcl,c.mtrl_lev,c.munit,a.mo_code  \n")
                    .append("),\n")
                    .append("temp_mnmp as (\n")
                    .append("  select case when a.mo_code is null then b.mo_code else a.mo_code end mo_code,\n")
                    .append("    case when a.mo_code is null then b.mo_grp else a.mo_grp end mo_grp,\n")
                    .append("    case when a.mo_code is null then b.mtrl_code else a.mtrl_code end mtrl_code,    \n")
                    .append("    case when a.mo_code is null then b.sku_code else a.sku_code end sku_code,        \n")
                    .append("    case when a.nn_qty is null then 0 else a.nn_qty end nn_qty,\n")
                    .append("    case when a.tn_qty is null then 0 else a.tn_qty end tn_qty,\n")
                    .append("    case when b.lpn_init_qty is null then 0 else b.lpn_init_qty end lpn_init_qty,\n")
                    .append("    case when b.bk_qty is null then 0 else b.bk_qty end bk_qty,\n")
                    .append("    case when a.mo_code is null then b.mtrl_name else a.mtrl_name end mtrl_name,  \n")
                    .append("    case when a.mo_code is null then b.mtrl_desc else a.mtrl_desc end mtrl_desc,          \n")
                    .append("    case when a.mo_code is null then b.mtrl_spcl else a.mtrl_spcl end mtrl_spcl,  \n")
                    .append("    case when a.mo_code is null then b.mtrl_lev else a.mtrl_lev end mtrl_lev,\n")
                    .append("    case when a.mo_code is null then b.munit else a.munit end munit,    \n")
                    .append("    case when a.mo_code is null then b.bsp0001 else a.bsp0001 end bsp0001      \n")
                    .append("  from (\n")
                    .append("    select x.* \n")
                    .append("    from temp_mn x \n")
                    .append("    left join temp_pcbars y on x.mo_code=y.mo_code\n")
                    .append("    where y.mo_code is null \n")
                    .append("      or x.bom_side=0 \n")
                    .append("      or x.mtrl_spcl=1\n")
                    .append("      or x.bom_side in (1,2) and x.mtrl_spcl=4 and y.pcb_bom_side=1\n")
                    .append("      or x.bom_side in (1,2) and x.mtrl_spcl=5 and y.ars_bom_side=1\n")
                    .append("    )  a\n")
                    .append("    full join temp_mp b on a.mo_code=b.mo_code and a.mtrl_code=b.mtrl_code and a.sku_code=b.sku_code\n")
                    .append("),\n")
                    .append("temp_virtual as (\n")
                    .append("  select a.org_code, a.mo_code,b.mtrl_code,\n")
                    .append("  case when c.is_use_sku='n' or b.sku_code is null then  N'-' else b.sku_code end sku_code,\n")
                    .append("  sum(b.vm_qty) vm_qty\n")
                    .append("  from temp_mo a \n")
                    .append("    inner join bs_vm_stock b on b.org_code =a.org_code and a.mo_code=b.ref_code\n")
                    .append("    inner join bs_mtrl c on c.org_code =b.org_code and b.mtrl_code=c.mtrl_code\n")
                    .append("  where 1=1 \n")
                    .append("    and b.vm_qty>0\n")
                    .append("  group by a.org_code, a.mo_code,b.mtrl_code,case when c.is_use_sku='n' or b.sku_code is null then  N'-' else b.sku_code end\n")
                    .append("),\n")
                    .append("temp_stock_mtrl as(\n")
                    .append(" select sk.org_code ,sk.store_code,sk.mtrl_code ,sum(sk.lpn_qty ) bs_stock_qty\n")
                    .append(" from bs_lpn_stock sk\n")
                    .append(" where 1=1\n")
                    .append(" $[sk.org_code =org_code] \n")
                    .append(" and sk.lpn_qty >0\n")
                    .append(" and sk.loc_stat =1\n")
                    .append(" and sk.qlty_stat =2\n")
                    .append(" and sk.lpn_lock_type =0\n")
                    .append(" and sk.is_rc ='n'\n")
                    .append(" and sk.is_scrap ='n'\n")
                    .append(" and (sk.exp_date is null or sk.exp_date > :current_date_time)\n")
                    .append(" and exists (select 1 from temp_mn x where x.org_code=sk.org_code and x.mtrl_code=sk.mtrl_code)\n")
                    .append("group by sk.org_code ,sk.store_code,sk.mtrl_code\n")
                    .append("),\n")
                    .append("temp_stock as(\n")
                    .append(" select sk.org_code,sk.mtrl_code,sum(sk.bs_stock_qty) bs_stock_qty\n")
                    .append(" from temp_stock_mtrl sk\n")
                    .append("  where exists (select 1 from temp_mo x \n")
                    .append("  inner join bs_mn_store b on x.org_code=b.org_code and x.mo_code=b.mn_code\n")
                    .append("  where sk.org_code=b.org_code and sk.store_code=b.store_code )\n")
                    .append("  group by  sk.org_code,sk.mtrl_code\n")
                    .append("),\n")
                    .append("temp_result as (\n")
                    .append("select cast(row_number()over(order by 1) as varchar(128)) global_id ,a.mo_grp,a.mtrl_code,a.sku_code,sku.sku_name,a.mtrl_name,a.mtrl_desc,a.mtrl_spcl,a.mtrl_lev,a.munit,\n")
                    .append("  sum(case when bsp0001 ='1' then a.nn_qty else a.tn_qty end) tn_qty,\n")
                    .append("  sum(a.lpn_init_qty) bs_lpn_init_qty,\n")
                    .append("  sum(a.bk_qty) bs_mn_lpn_back_qty,\n")
                    .append("  sum(a.lpn_init_qty-a.bk_qty) bs_ims_qty,\n")
                    .append("  sum(a.lpn_init_qty-a.bk_qty-case when b.vm_qty is null then 0 else b.vm_qty end) bs_erp_qty,\n")
                    .append("  sum(case when b.vm_qty is null then 0 else b.vm_qty end) vm_qty,\n")
                    .append("  sum(case when a.mtrl_spcl in (2,3) then 0 else a.lpn_init_qty-a.bk_qty-case when bsp0001 ='1' then a.nn_qty else a.tn_qty end end) bs_sum_over_qty,\n");
            // The full join in temp_mnmp keeps BOM-only and issue-only lines and zeroes the
            // missing quantities. temp_result groups by mo_grp, material and sku. Demand is nn_qty
            // when bsp0001='1', else tn_qty. bs_sum_over_qty is net issue minus demand, and is
            // forced to 0 for mtrl_spcl 2 or 3: with 120 issued, 10 backed and demand 100, it is
            // 10. bs_erp_qty also subtracts positive virtual stock. The mo_code list that follows
            // is the last select item, so it has no trailing comma. Both dialects join the mo_code
            // values with commas.
            if(super.configHelper.getDatabaseType()==  DatabaseType.DM || super.configHelper.getDatabaseType()==  DatabaseType.ORACLE){
                stringBuilder.append("listagg(a.mo_code,',') mo_code \n");
            }else if(super.configHelper.getDatabaseType()==  DatabaseType.POSTGRESQL){
                stringBuilder.append("string_agg(a.mo_code,',') mo_code \n");
            }
            // global_id is a text row number that is unique only within one result.
            // temp_stock_mtrl sums usable LPN stock per store and material: positive quantity,
            // loc_stat 1, qlty_stat 2, unlocked, not rc or scrap, and not expired against
            // :current_date_time. temp_stock keeps only stores linked through bs_mn_store to an
            // order in temp_mo. The final join matches on org, mo_grp and material but not sku, so
            // every sku row of a material shows the same stock_qty, and 0 when there is none.
            stringBuilder.append("from temp_mnmp a \n")
                    .append("  left join temp_virtual b on a.mo_code=b.mo_code and a.mtrl_code=b.mtrl_code and a.sku_code=b.sku_code\n")
                    .append("  left join bs_mtrl_sku_hd sku on  sku.mtrl_code =a.mtrl_code and sku.sku_code =a.sku_code \n")
                    .append("  group by   a.mo_grp,a.mtrl_code,a.sku_code,sku.sku_name,a.mtrl_name,a.mtrl_desc,a.mtrl_spcl,a.mtrl_lev,a.munit\n")
                    .append("  )\n")
                    .append("  select a.*,case when tst.bs_stock_qty is null then 0 else tst.bs_stock_qty end stock_qty from temp_result a\n")
                    .append("  left join (select x.mo_grp,s.mtrl_code,sum(s.bs_stock_qty) bs_stock_qty from temp_stock s\n")
                    .append("    inner join (select distinct org_code,mo_grp from temp_mo) x on x.org_code=s.org_code\n")
                    .append("    group by x.mo_grp,s.mtrl_code) tst on tst.mo_grp=a.mo_grp and tst.mtrl_code=a.mtrl_code\n");
            return stringBuilder.toString();
        });
        // The string flag "n" switches off the base class's org authority check for this model.
        this.setCheckOrgAuthority("n");
    }

    /**
     * Only fills in a default. An ordering sent by the caller is kept unchanged, and fixedParams
     * is not used.
     */
    @Override
    protected void beforeSelect(SelectParams selectParams, DataRow fixedParams) {
        // StringUtils.isEmpty treats both null and "" as empty. The default uses the output
        // aliases mo_grp and mtrl_code, giving newest groups first and then materials in code
        // order.
        if(StringUtils.isEmpty(selectParams.getOrderBy())) {
            selectParams.setOrderBy("mo_grp desc,mtrl_code asc");
        }
    }

    /**
     * Exposes getMoMtrl for POST requests with a JSON body. It returns order-level details for one
     * mo_grp, complementing the material-level rows of the main query.
     */
    @ResponseBody
    @RequestMapping(value = {"/getMoMtrl"},method = {RequestMethod.POST})
    public DataTable getMoMtrl(@RequestBody final Params params){
        // org_code and mo_grp are required because the WHERE clause below binds both
        // unconditionally. The meaning of the 3L argument is defined by checkParams.
        super.checkHelper.checkParams(params,new String[]{"org_code", "mo_grp"},3L);
        StringBuilder sql = new StringBuilder();
        // All lookups are left joins, so an order still appears when its product, schedule, line,
        // customer, org or user name is missing. bs_cust is matched on cust_code alone, without
        // org_code.
        sql.append("select mo.global_id,mo.mo_code,mo.p_qty,mo.prod_code,prod.mtrl_name prod_name,prod.mtrl_desc prod_desc,\n")
                .append("mo.init_pbdate,sch.pl_code,pl.pl_name,pt.pt_code,pt.pt_name,mo.erp_mo,mo.cust_code,cust.cust_name,mo.remark,mo.mo_grp,\n")
                .append("mo.org_code,r.org_name,mo.created_by,mo.created_date,vcn.created_name,mo.updated_by,mo.updated_date,vun.updated_name \n")
                .append("from bs_mo mo \n")
                .append("left join bs_mtrl prod on prod.org_code =mo.org_code and prod.mtrl_code =mo.prod_code \n")
                .append("left join bs_mo_sched sch on sch.org_code =mo.org_code and sch.mo_code =mo.mo_code \n")
                .append("left join bs_pl pl on pl.org_code =sch.org_code and pl.pl_code =sch.pl_code \n")
                .append("left join bs_pt pt on pt.org_code =pl.org_code and pt.pt_code =pl.pt_code \n")
                .append("left join bs_cust cust on cust.cust_code =mo.cust_code \n")
                .append("left join ims_org r on r.org_code =mo.org_code \n")
                .append("left join vi_created_name vcn on vcn.user_code = mo.created_by \n")
                .append("left join vi_updated_name vun on vun.user_code = mo.updated_by \n")
                .append("where mo.org_code = :org_code and mo.mo_grp =:mo_grp \n");
        // existsAndNotEmpty means a present but empty global_id adds no filter, and the whole
        // group is returned.
        if (params.existsAndNotEmpty("global_id")) {
            sql.append("and mo.global_id = :global_id \n");
        }
        // Ordering by org_code and then mo_code gives a stable order across calls.
        sql.append("order by mo.org_code asc,mo.mo_code asc");
        // The same Params object supplies the named :org_code, :mo_grp and optional :global_id
        // values to the statement.
        return masterDaoHelper.select(sql.toString(),params);
    }

}
