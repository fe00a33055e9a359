/*
 * Registers the MES module's lookup-list definitions by building one ScriptParams row per list in
 * the constructor and passing each row to the inherited add method. Every row is created as
 * ScriptType.INSERT_OR_UPDATE with system_code 'mes' and is_valid 'y', and selector_code tells the
 * rows apart. Each row gives a source in list_table_name, the columns in list_column, one result
 * column and a sort column. Many sources use named parameters such as :org_code and :mo_code, and
 * some use ${...} segments guarded by flags like :is_wms_mn or :lpn, so whoever runs those lists
 * must bind matching values. When a source is a parenthesised subquery ending in an alias,
 * list_column refers to that alias, so the two strings must change together.
 */
package com.renvevex.ims.mes.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsSelectorDml;

/**
 * The class has no fields. All its work happens in the constructor, which calls add exactly
 * twenty-three times, once per list below.
 */
@DbMetaData
public class ImsSelectorDml extends BaseImsSelectorDml {

    /**
     * Rows are built one after another, and add receives them in the order written here.
     */
    public ImsSelectorDml() {
        // The variable is reassigned to a new ScriptParams at the start of every block, so no key
        // set for one list can carry over into the next.
        ScriptParams dataRow = null;

        // 生产工单列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        // Every selector_code in this constructor is distinct, but selector_name is not: several
        // rows share a display name. Only selector_code identifies a row.
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "online_sku_change_by_lpn_mo_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "生产工单列表");
        // The derived table adds names from the organisation, phase, schedule, line and product
        // views to each bs_mo row, then keeps an order only if bs_mn_opts holds a line for it with
        // a usable SKU and sku_mn_qty above zero. The CASE maps a null or empty sku_code to N'-'
        // and then rejects N'-'. So 'A01' passes, while null, '' and a literal '-' all fail.
        dataRow.setString("list_table_name", "(" +
                "select bs_mo.global_id, bs_mo.mo_code, bs_mo.erp_mo, bs_mo.prod_code, vi_bs_prod.prod_name, " +
                "bs_mo.phase_code, bs_phase.phase_name, bs_phase.phase_type, bs_mo.mo_type, " +
                "bs_mo.cust_code, bs_mo.p_qty, bs_mo.init_pbdate, bs_mo.init_pedate, bs_mo.mo_stat, bs_mo.org_code, " +
                "bs_mo.is_over, bs_mo.is_cancel, ims_org.org_name, bs_mo_sched.pl_code, bs_pl.pl_name, bs_mo.include_pos " +
                "from bs_mo " +
                "left join ims_org on bs_mo.org_code = ims_org.org_code " +
                "left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code " +
                "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code " +
                "left join bs_pl on bs_pl.org_code = bs_mo_sched.org_code and bs_pl.pl_code = bs_mo_sched.pl_code " +
                "left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and bs_mo.org_code = vi_bs_prod.org_code " +
                "where " +
                "exists( " +
                "select 1 from bs_mn_opts x " +
                "where bs_mo.org_code = x.org_code and bs_mo.mo_code = x.mn_code and case when x.sku_code is null or x.sku_code = '' then N'-' else x.sku_code end <> N'-' " +
                "and x.sku_mn_qty>0 " +
                ")" +
                ") bs_mo");
        // Each entry must exist in the inner select above. prod_name, phase_name, org_name,
        // pl_name and the other looked-up names come only from the joins inside the subquery.
        // global_id is selected inside but is not listed here.
        dataRow.setString("list_column",
                "bs_mo.mo_code," +
                        "bs_mo.erp_mo," +
                        "bs_mo.prod_code," +
                        "bs_mo.prod_name," +
                        "bs_mo.phase_code," +
                        "bs_mo.phase_name," +
                        "bs_mo.phase_type," +
                        "bs_mo.mo_type," +
                        "bs_mo.cust_code," +
                        "bs_mo.p_qty," +
                        "bs_mo.init_pbdate," +
                        "bs_mo.init_pedate," +
                        "bs_mo.mo_stat," +
                        "bs_mo.org_code," +
                        "bs_mo.is_over," +
                        "bs_mo.is_cancel," +
                        "bs_mo.org_name," +
                        "bs_mo.pl_code," +
                        "bs_mo.pl_name," +
                        "bs_mo.include_pos");
        // mo_code is the column named as this list's result.
        dataRow.setString("list_result_column", "mo_code");
        // Orders are sorted by their initial planned begin date.
        dataRow.setString("list_sort_column", "init_pbdate");
        add(dataRow);

        // 出库单列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "online_sku_change_by_lpn_pmn_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "出库单列表");
        // The same user table is joined three times under the aliases post_user, audit_user and
        // close_user, so each of the three user codes gets its own name column. Customer is
        // matched on cust_code alone, while the other lookups also match org_code. The EXISTS
        // applies the same usable-SKU and positive-quantity test as the order list, this time
        // keyed by pmn_code.
        dataRow.setString("list_table_name", "(" +
                "select wms_mn.global_id, " +
                "wms_mn.pmn_code, wms_mn.ref_pmn_code, wms_mn.ref_pmn_date, " +
                "wms_mn.phase_code, bs_phase.phase_name, " +
                "wms_mn.prod_code, vi_bs_prod.prod_name, vi_bs_prod.prod_desc, " +
                "wms_mn.cust_code, bs_cust.cust_name, " +
                "wms_mn.pmn_plan_qty, wms_mn.pmn_tb_qty, wms_mn.ptm_oppt, wms_mn.fl_rule, " +
                "wms_mn.is_bonded, wms_mn.vm_store_code, bs_store.store_name vm_store_name, " +
                "wms_mn.mo_omtrl_type, wms_mn.dept_code, ims_dept.dept_name, " +
                "wms_mn.pmn_audit_stat, wms_mn.pmn_mp_stat, wms_mn.pmn_mp_bdate, wms_mn.pmn_mp_edate, wms_mn.rcv_type, " +
                "wms_mn.rcv_stat, wms_mn.rcv_bdate, wms_mn.rcv_edate, " +
                "wms_mn.post_by, post_user.user_name post_name, wms_mn.post_date, " +
                "wms_mn.audit_by, audit_user.user_name audit_name, wms_mn.audit_date, " +
                "wms_mn.close_by, close_user.user_name close_name, wms_mn.close_date, " +
                "wms_mn.pmn_src_type, " +
                "wms_mn.org_code, ims_org.org_name, wms_mn.remark, " +
                "wms_mn.created_by, vi_created_name.created_name, wms_mn.created_date, " +
                "wms_mn.updated_by, vi_updated_name.updated_name, wms_mn.updated_date " +
                "from wms_mn " +
                "left join bs_phase on bs_phase.org_code = wms_mn.org_code and bs_phase.phase_code = wms_mn.phase_code " +
                "left join vi_bs_prod on vi_bs_prod.org_code = wms_mn.org_code and vi_bs_prod.prod_code = wms_mn.prod_code " +
                "left join bs_cust on bs_cust.cust_code = wms_mn.cust_code " +
                "left join bs_store on bs_store.org_code = wms_mn.org_code and " +
                "bs_store.store_code = wms_mn.vm_store_code " +
                "left join ims_dept on ims_dept.org_code = wms_mn.org_code and ims_dept.dept_code = wms_mn.dept_code " +
                "left join ims_org on wms_mn.org_code = ims_org.org_code " +
                "left join vi_created_name on wms_mn.created_by = vi_created_name.user_code " +
                "left join vi_updated_name on wms_mn.updated_by = vi_updated_name.user_code " +
                "left join ims_user post_user on wms_mn.post_by = post_user.user_code " +
                "left join ims_user audit_user on wms_mn.audit_by = audit_user.user_code " +
                "left join ims_user close_user on wms_mn.close_by = close_user.user_code " +
                "where exists( " +
                "select 1 from bs_mn_opts x where wms_mn.org_code = x.org_code and wms_mn.pmn_code = x.mn_code " +
                "and case when x.sku_code is null or x.sku_code = '' then N'-' else x.sku_code end <> N'-' and x.sku_mn_qty>0 " +
                ")" +
                ") wms_mn");
        // vm_store_name, post_name, audit_name and close_name are column aliases created inside
        // the subquery, not columns of wms_mn itself. Renaming them there requires the same change
        // here.
        dataRow.setString("list_column",
                "wms_mn.pmn_code, " +
                        "wms_mn.ref_pmn_code, " +
                        "wms_mn.ref_pmn_date, " +
                        "wms_mn.phase_code, " +
                        "wms_mn.phase_name, " +
                        "wms_mn.prod_code, " +
                        "wms_mn.prod_name, " +
                        "wms_mn.prod_desc, " +
                        "wms_mn.cust_code, " +
                        "wms_mn.cust_name, " +
                        "wms_mn.pmn_plan_qty, " +
                        "wms_mn.pmn_tb_qty, " +
                        "wms_mn.ptm_oppt, " +
                        "wms_mn.fl_rule, " +
                        "wms_mn.is_bonded, " +
                        "wms_mn.vm_store_code, " +
                        "wms_mn.vm_store_name, " +
                        "wms_mn.mo_omtrl_type, " +
                        "wms_mn.dept_code, " +
                        "wms_mn.dept_name, " +
                        "wms_mn.pmn_audit_stat, " +
                        "wms_mn.pmn_mp_stat, " +
                        "wms_mn.pmn_mp_bdate, " +
                        "wms_mn.pmn_mp_edate, " +
                        "wms_mn.rcv_type, " +
                        "wms_mn.rcv_stat, " +
                        "wms_mn.rcv_bdate, " +
                        "wms_mn.rcv_edate, " +
                        "wms_mn.post_by, " +
                        "wms_mn.post_name, " +
                        "wms_mn.post_date, " +
                        "wms_mn.audit_by, " +
                        "wms_mn.audit_name, " +
                        "wms_mn.audit_date, " +
                        "wms_mn.close_by, " +
                        "wms_mn.close_name, " +
                        "wms_mn.close_date, " +
                        "wms_mn.pmn_src_type, " +
                        "wms_mn.org_code, " +
                        "wms_mn.org_name, " +
                        "wms_mn.remark, " +
                        "wms_mn.created_by, " +
                        "wms_mn.created_name, " +
                        "wms_mn.created_date, " +
                        "wms_mn.updated_by, " +
                        "wms_mn.updated_name, " +
                        "wms_mn.updated_date ");
        dataRow.setString("list_result_column", "pmn_code");
        // Unlike the other rows, the sort value includes a direction, so the most recently updated
        // notes come first.
        dataRow.setString("list_sort_column", "updated_date desc");
        add(dataRow);


        // 物料信息列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "online_sku_change_by_lpn_mtrl_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "物料信息列表");
        // The where 1 = 1 lets every optional segment begin with "and". The three segments choose
        // where the materials come from. With :is_wms_mn = 1, materials come from bs_mn_opts lines
        // of :mn_code. With :is_bs_mo = 1 and :is_include_pos = 'y', they come from bs_mo_mtrlloc
        // lines of :mo_code. With :is_bs_mo = 1 and :not_include_pos = 'n', they come from
        // bs_mn_opts lines of :mn_code. Any segment left in the query is ANDed with the others, so
        // a flag bound to 0 makes 1 = 0 false and returns no rows. The embedded \n only formats
        // the SQL.
        dataRow.setString("list_table_name", "(\nselect bs_mtrl.global_id,bs_mtrl.mtrl_code,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc," +
                "\n  bs_mtrl.mtrl_spcl,bs_mtrl.prod_model,bs_mtrl.mtrl_ptype,bs_mtrl.mg_type," +
                "\n  bs_mtrl.munit,bs_mtrl.mtrl_lev,bs_mtrl.is_use_sku,bs_mtrl_type.mtype_code," +
                "\n  bs_mtrl_type.mtype_name,bs_phase.phase_code,bs_phase.phase_name,bs_mtrl.is_led," +
                "\n  bs_mtrl.is_valid,bs_mtrl.org_code,ims_org.org_name,bs_mtrl.remark\n" +
                "from bs_mtrl\n" +
                "left join ims_org on bs_mtrl.org_code = ims_org.org_code\n" +
                "left join bs_mtrl_type on bs_mtrl_type.org_code = bs_mtrl.org_code and bs_mtrl_type.mtype_code = bs_mtrl.mtype_code\n" +
                "left join bs_phase on bs_mtrl.org_code = bs_phase.org_code and bs_mtrl.phase_code = bs_phase.phase_code\n" +
                "where 1 = 1\n" +
                "${ and 1 = :is_wms_mn and exists(select 1 from bs_mn_opts x where bs_mtrl.org_code=x.org_code and " +
                "bs_mtrl.mtrl_code=x.mtrl_code and x.mn_code=:mn_code and x.sku_mn_qty>0 and case when x.sku_code is null or x.sku_code='' then N'-' else x.sku_code end <> N'-')}\n" +
                "${ and 1 = :is_bs_mo and 'y' = :is_include_pos and exists(select 1 from bs_mo_mtrlloc x where bs_mtrl.org_code=x.org_code and " +
                "bs_mtrl.mtrl_code=x.mtrl_code and x.mo_code=:mo_code and case when x.sku_code is null or x.sku_code='' then N'-' else x.sku_code end <> N'-')}\n" +
                "${ and 1 = :is_bs_mo and 'n' = :not_include_pos and exists(select 1 from bs_mn_opts x where bs_mtrl.org_code=x.org_code and " +
                "bs_mtrl.mtrl_code=x.mtrl_code and x.mn_code=:mn_code and x.sku_mn_qty>0 and case when x.sku_code is null or x.sku_code='' then N'-' else x.sku_code end <> N'-')}\n" +
                ") bs_mtrl");
        // These columns refer to the bs_mtrl alias of the subquery. mtype_name, phase_name and
        // org_name exist only because the inner select pulls them from the joined tables.
        dataRow.setString("list_column",
                "bs_mtrl.mtrl_code," +
                        "bs_mtrl.mtrl_name," +
                        "bs_mtrl.mtrl_desc," +
                        "bs_mtrl.mtrl_spcl," +
                        "bs_mtrl.prod_model," +
                        "bs_mtrl.mtrl_ptype," +
                        "bs_mtrl.mg_type," +
                        "bs_mtrl.munit," +
                        "bs_mtrl.mtrl_lev," +
                        "bs_mtrl.is_use_sku," +
                        "bs_mtrl.mtype_code," +
                        "bs_mtrl.mtype_name," +
                        "bs_mtrl.phase_code," +
                        "bs_mtrl.phase_name," +
                        "bs_mtrl.is_led," +
                        "bs_mtrl.is_valid," +
                        "bs_mtrl.org_code," +
                        "bs_mtrl.org_name," +
                        "bs_mtrl.remark");
        // Materials are returned by code and also sorted by code.
        dataRow.setString("list_result_column", "mtrl_code");
        dataRow.setString("list_sort_column", "mtrl_code");
        add(dataRow);

        // 物料信息SKU对照列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "online_sku_change_by_lpn_bs_mtrl_sku_hd");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "物料信息sku对照列表");
        // The guards and flags are the same as in the material list, but each EXISTS matches both
        // mtrl_code and sku_code against the document line. Only material and SKU pairs that
        // actually appear on that line are offered. No CASE check is needed: an equality with a
        // null x.sku_code is never true, so lines without a SKU cannot match.
        dataRow.setString("list_table_name", "(select bs_mtrl_sku_hd.global_id, bs_mtrl_sku_hd.mtrl_code," +
                "bs_mtrl_sku_hd.sku_code, \n" +
                "bs_mtrl_sku_hd.sku_name,bs_mtrl_sku_hd.is_defsku,bs_mtrl_sku_hd.is_valid, \n" +
                "bs_mtrl_sku_hd.org_code,ims_org.org_name,bs_mtrl_sku_hd.remark from \n" +
                "bs_mtrl_sku_hd left join ims_org on bs_mtrl_sku_hd.org_code = ims_org.org_code \n" +
                "where 1=1 \n" +
                "${and 1 = :is_wms_mn and exists(select 1 from bs_mn_opts x \n" +
                "where bs_mtrl_sku_hd.org_code=x.org_code and bs_mtrl_sku_hd.mtrl_code=x.mtrl_code \n" +
                "and bs_mtrl_sku_hd.sku_code=x.sku_code and x.mn_code=:mn_code and x.sku_mn_qty>0)} \n" +
                "${and 1 = :is_bs_mo and 'y' = :is_include_pos and exists(select 1 from bs_mo_mtrlloc x \n" +
                "where bs_mtrl_sku_hd.org_code=x.org_code and bs_mtrl_sku_hd.mtrl_code=x.mtrl_code \n" +
                "and bs_mtrl_sku_hd.sku_code=x.sku_code and x.mo_code=:mo_code)}" +
                "${and 1 = :is_bs_mo and 'n' = :not_include_pos and exists(select 1 from bs_mn_opts x \n" +
                "where bs_mtrl_sku_hd.org_code=x.org_code and bs_mtrl_sku_hd.mtrl_code=x.mtrl_code \n" +
                "and bs_mtrl_sku_hd.sku_code=x.sku_code and x.mn_code=:mn_code and x.sku_mn_qty>0)}" +
                ") bs_mtrl_sku_hd");
        // Only mtrl_code, sku_code and descriptive columns are listed. global_id stays inside the
        // subquery.
        dataRow.setString("list_column",
                "bs_mtrl_sku_hd.mtrl_code," +
                        "bs_mtrl_sku_hd.sku_code," +
                        "bs_mtrl_sku_hd.sku_name," +
                        "bs_mtrl_sku_hd.is_defsku," +
                        "bs_mtrl_sku_hd.is_valid," +
                        "bs_mtrl_sku_hd.org_code," +
                        "bs_mtrl_sku_hd.org_name," +
                        "bs_mtrl_sku_hd.remark");
        // The result is the SKU code, but rows are sorted by material, so the SKUs of one material
        // sit together.
        dataRow.setString("list_result_column", "sku_code");
        dataRow.setString("list_sort_column", "mtrl_code");
        add(dataRow);

        // 工单列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mo_code_change_by_bs_mo");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单列表");
        // :org_code is always required, and the :mtrl or :lpn flag switches both the status filter
        // and the material type filter. In the :lpn clause, AND binds tighter than OR. A status 2
        // or 3 order passes outright. A status 1 or 5 order passes only if smt_dev_tf holds a row
        // with dev_tf_stat 2 on the same line naming it as mo_code_t; a status 4 order never
        // passes. Because bs_mo_sched is left-joined, an order with no schedule has a null
        // b.pl_code, so it cannot satisfy that branch. The load check requires a loaded, inspected
        // material record whose ld_qc_qlty is not 1 or 2. The separate is null test is needed
        // because NOT IN on a null gives unknown and would drop those records.
        dataRow.setString("list_table_name", "(select a.global_id,a.mo_code,a.prod_code,b.pl_code,a.phase_code,c.phase_type,a.org_code,a.remark\n" +
                "from bs_mo a \n" +
                "left join bs_mo_sched b on a.mo_code=b.mo_code and a.org_code=b.org_code \n" +
                "left join bs_phase c on a.org_code = c.org_code and a.phase_code = c.phase_code \n" +
                "where 1=1 \n" +
                "  and a.org_code=:org_code \n" +
                "${ and 1 =:mtrl and a.mo_stat in (2,3)}\n" +
                "${ and 1 =:lpn and (a.mo_stat in (2,3) or a.mo_stat in (1,5) and exists(select 1 from smt_dev_tf x where x.org_code=:org_code and x.pl_code=b.pl_code and x.dev_tf_stat=2 and a.mo_code=x.mo_code_t))}\n" +
                "and a.is_cancel='n'\n" +
                "and a.is_over='n'\n" +
                "and exists(select 1 from mes_mo_mtrl_ld x where x.org_code=a.org_code and \n" +
                "a.mo_code=x.mo_code and x.ld_stat=1 and x.is_ld_qc='y' \n" +
                "and exists (select 1 from bs_mtrl bm where x.org_code=bm.org_code and x.mtrl_code=bm.mtrl_code \n" +
                "${ and 1 =:lpn and bm.mg_type=1}${ and 1 =:mtrl and bm.mg_type in (2,3)}) \n" +
                "and (x.ld_qc_qlty not in (1,2) or x.ld_qc_qlty is null) ${and x.ld_date>=:date}) \n" +
                "${and b.pl_code=:pl_code}) bs_mo");
        // pl_code and phase_type come from the joined schedule and phase tables inside the
        // subquery. The other columns come from bs_mo itself.
        dataRow.setString("list_column",
                "bs_mo.mo_code," +
                        "bs_mo.prod_code," +
                        "bs_mo.pl_code," +
                        "bs_mo.phase_code," +
                        "bs_mo.phase_type," +
                        "bs_mo.org_code," +
                        "bs_mo.remark");
        // Both the result and the sort column are the order code.
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "mo_code");
        add(dataRow);

        // 设备列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "dev_code_change_by_mes_mo_mtrl_ld");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "设备列表");
        // The grouping returns one row per device, and max(global_id) supplies a single id for the
        // group. For example, three load records on device D1 with ids 10, 12 and 15 collapse to
        // one row with global_id 15. Unlike the order list, :org_code, :mo_code and :date sit
        // outside any ${...} segment, so all three must be bound. Only materials with mg_type 1
        // count toward a device.
        dataRow.setString("list_table_name", "(select max(x.global_id) as global_id,x.dev_code, y.dev_name\n" +
                "from mes_mo_mtrl_ld x\n" +
                "left join bs_dev y on x.dev_code = y.dev_code and x.org_code = y.org_code\n" +
                "where\n" +
                " x.org_code =:org_code\n" +
                " and x.mo_code =:mo_code\n" +
                " and x.ld_stat = 1\n" +
                " and x.is_ld_qc = 'y'\n" +
                " and exists (select 1 from bs_mtrl bm where x.org_code=bm.org_code and x.mtrl_code=bm.mtrl_code and bm.mg_type=1)\n" +
                " and (x.ld_qc_qlty not in (1, 2) or x.ld_qc_qlty is null)\n" +
                " and x.ld_date >=:date\n" +
                "group by x.dev_code, y.dev_name) mes_mo_mtrl_ld");
        // The list shows only the device code and its name, which is null when bs_dev has no
        // matching row.
        dataRow.setString("list_column",
                "mes_mo_mtrl_ld.dev_code," +
                        "mes_mo_mtrl_ld.dev_name");
        // The device code is both the result and the sort key.
        dataRow.setString("list_result_column", "dev_code");
        dataRow.setString("list_sort_column", "dev_code");
        add(dataRow);

        // 物料列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mtrl_code_by_bs_mo_mtrlloc");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "物料列表");
        // global_id is built by joining mtrl_code and main_code into one string, so 'M1' with main
        // code 'M0' gives 'M1M0'. DISTINCT then removes duplicate location rows. The inner join
        // drops any location whose material is missing from bs_mtrl. When :is_complex_mo is 1,
        // materials listed as a complex_mtrl_code in bs_complex_mtrl_hd are left out.
        dataRow.setString("list_table_name", "(select distinct concat(a.mtrl_code,a.main_code) as global_id ,a.mtrl_code,a.is_main,a.main_code,b.mtrl_name,b.mtrl_desc,b.mtrl_spcl\n" +
                "from bs_mo_mtrlloc a \n" +
                "  inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                "where a.org_code=:org_code and a.mo_code=:mo_code\n" +
                "${ and 1 = :is_complex_mo and not exists(select 1 from bs_complex_mtrl_hd x \n" +
                "where a.org_code=x.org_code and a.mtrl_code=x.complex_mtrl_code)}) bs_mo_mtrlloc");
        // This list includes global_id, unlike most others, so the concatenated key reaches the
        // output.
        dataRow.setString("list_column",
                "bs_mo_mtrlloc.global_id," +
                        "bs_mo_mtrlloc.mtrl_code," +
                        "bs_mo_mtrlloc.is_main," +
                        "bs_mo_mtrlloc.main_code," +
                        "bs_mo_mtrlloc.mtrl_name," +
                        "bs_mo_mtrlloc.mtrl_desc," +
                        "bs_mo_mtrlloc.mtrl_spcl");
        // Materials are returned and sorted by code.
        dataRow.setString("list_result_column", "mtrl_code");
        dataRow.setString("list_sort_column", "mtrl_code");
        add(dataRow);


        // 程序列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mes_pgm_hd");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "程序列表");
        // The source is a plain join chain, not a subquery, so list_column uses the real table
        // names. Every lookup matches on its code together with org_code.
        dataRow.setString("list_table_name", "mes_pgm_hd\n" +
                "left join ims_org on mes_pgm_hd.org_code = ims_org.org_code\n" +
                "left join vi_bs_prod on mes_pgm_hd.prod_code = vi_bs_prod.prod_code and mes_pgm_hd.org_code = vi_bs_prod.org_code\n" +
                "left join bs_pl on mes_pgm_hd.pl_code = bs_pl.pl_code and mes_pgm_hd.org_code = bs_pl.org_code");
        // prod_name, prod_model and prod_desc come from the product view. A program whose product
        // is missing there still appears, with those columns null.
        dataRow.setString("list_column",
                "mes_pgm_hd.pgm_id," +
                        "mes_pgm_hd.prod_code," +
                        "vi_bs_prod.prod_name," +
                        "mes_pgm_hd.pl_code," +
                        "bs_pl.pl_name," +
                        "mes_pgm_hd.bom_side," +
                        "mes_pgm_hd.bom_ver," +
                        "vi_bs_prod.prod_model," +
                        "vi_bs_prod.prod_desc," +
                        "mes_pgm_hd.attr_src_type," +
                        "mes_pgm_hd.org_code," +
                        "ims_org.org_name," +
                        "mes_pgm_hd.remark");
        // Programs are identified and sorted by pgm_id.
        dataRow.setString("list_result_column", "pgm_id");
        dataRow.setString("list_sort_column", "pgm_id");
        add(dataRow);

        // 程序组合验证列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mes_pgm_grp_hd");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "程序组合验证列表");
        // As with the program list, lines are matched on pl_code and org_code together, so a line
        // code alone never links across organisations.
        dataRow.setString("list_table_name", "mes_pgm_grp_hd \n" +
                "left join ims_org on mes_pgm_grp_hd.org_code = ims_org.org_code\n" +
                "left join bs_pl on mes_pgm_grp_hd.pl_code = bs_pl.pl_code and mes_pgm_grp_hd.org_code = bs_pl.org_code");
        // pl_name and org_name come from the two left joins and stay null when no match exists.
        dataRow.setString("list_column",
                "mes_pgm_grp_hd.pgm_grp_code, " +
                        "mes_pgm_grp_hd.pgm_grp_name, " +
                        "mes_pgm_grp_hd.pl_code," +
                        "bs_pl.pl_name, " +
                        "mes_pgm_grp_hd.org_code," +
                        "ims_org.org_name," +
                        "mes_pgm_grp_hd.remark");
        // The group code is both the result and the sort key.
        dataRow.setString("list_result_column", "pgm_grp_code");
        dataRow.setString("list_sort_column", "pgm_grp_code");
        add(dataRow);

//        物料追溯列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mes_mo_trace_mtrl");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "物料追溯列表");
        // A bare table name with no joins, so the columns below are unqualified.
        dataRow.setString("list_table_name", "mes_mo_trace_mtrl");
        dataRow.setString("list_column",
                "org_code," +
                        "mo_code," +
                        "lb_code," +
                        "lpn," +
                        "mtrl_code");
        // The lpn column is what this list returns and sorts by.
        dataRow.setString("list_result_column", "lpn");
        dataRow.setString("list_sort_column", "lpn");
        add(dataRow);

//        工单附属标签列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mes_mo_lb_acclb");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单附属标签列表");
        // A bare table name again, so the column names need no prefix.
        dataRow.setString("list_table_name", "mes_mo_lb_acclb");
        dataRow.setString("list_column",
                "org_code," +
                        "mo_code," +
                        "lb_code," +
                        "acclb_code");
        // The accessory label code is returned and sorted on.
        dataRow.setString("list_result_column", "acclb_code");
        dataRow.setString("list_sort_column", "acclb_code");
        add(dataRow);

//        指定下工序列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mes_ng_wp_to_next_wp");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "指定下工序列表");
        // Five parameters are expected: :org_code, :mo_code, :wp_code, :tp_seq and :pre_tp_seq.
        // The row's pre_tp_seq is compared with :tp_seq, and its tp_seq with :pre_tp_seq. The
        // first branch returns successors at or before :pre_tp_seq and tags them rw 0. That
        // literal keeps the column count equal to the second branch for UNION ALL. The second
        // branch takes successors after :pre_tp_seq whose tp_seq matches the collection step found
        // by the inner subquery, numbers them, and keeps only rw = 1. For example, with
        // :pre_tp_seq 3 and successors at tp_seq 2, 4 and 4, where the subquery yields 4, the
        // result is the tp_seq 2 row plus one tp_seq 4 row.
        dataRow.setString("list_table_name", "(select a.*,b.wp_name, 0 rw from bs_mo_tpstru a left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq <=:pre_tp_seq and " +
                " a.is_pre_pass = 'y'" +
                "\n" +
                "union all\n" +
                "select * from (\n" +
                " select a.*, b.wp_name, row_number() over (order by pre_tp_seq) rw from bs_mo_tpstru a  left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq >:pre_tp_seq and a.is_pre_pass = 'y' and a.tp_seq = (select bmt1.tp_seq from bs_mo_tpstru bmt1 left join bs_mo_tpwp bmt2 on bmt1.org_code = bmt2.org_code and bmt1.mo_code = bmt2.mo_code and  bmt1.tp_code = bmt2.tp_code  and  bmt1.wp_code = bmt2.wp_code where bmt1.org_code =:org_code and bmt1.mo_code =:mo_code and bmt1.pre_tp_clct_seq=:pre_tp_seq and bmt1.is_pre_pass = 'y' and bmt2.is_clct_wp = 'y')" +
                ") x where rw = 1" +
                ") c");
        // Only org_code and the successor step's code and name are shown, all taken from the outer
        // alias c.
        dataRow.setString("list_column",
                "c.org_code," +
                        "c.wp_code," +
                        "c.wp_name");
        // Steps are returned and sorted by wp_code.
        dataRow.setString("list_result_column", "wp_code");
        dataRow.setString("list_sort_column", "wp_code");
        add(dataRow);

//        指定下工序列表（is_pre_pass = 'n'）
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mes_ng_wp_to_next_rp_wp");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "指定下工序列表");
        // This variant takes the direct successors of :wp_code at :tp_seq whose is_pre_pass is
        // 'n'. It applies no sequence bound and no collection-step lookup, so it needs only
        // :org_code, :mo_code, :wp_code and :tp_seq.
        dataRow.setString("list_table_name", "(select a.*,b.wp_name, 0 rw from bs_mo_tpstru a left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code where a.org_code =:org_code and a.mo_code =:mo_code and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.is_pre_pass = 'n') c");
        // The columns match the previous list, so both selectors give the same row shape.
        dataRow.setString("list_column",
                "c.org_code," +
                        "c.wp_code," +
                        "c.wp_name");
        // The same result and sort columns as the 'y' variant.
        dataRow.setString("list_result_column", "wp_code");
        dataRow.setString("list_sort_column", "wp_code");
        add(dataRow);


//        指定下工序列表（返工）
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mes_ng_wp_to_next_wp_rework");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "指定下工序列表");
        // This has the same two-branch shape as the order-based next-step list, but it reads the
        // per-label routing tables and is keyed by :lb_tp_id instead of :mo_code. The first branch
        // has no is_pre_pass filter, so successors at or before :pre_tp_seq are returned whatever
        // that flag holds. The collection-step subquery joins mes_lb_tpwp on lb_tp_id and wp_code.
        dataRow.setString("list_table_name", "(select a.*, b.wp_name, 0 rw from mes_lb_tpstru a left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code where a.org_code =:org_code and a.lb_tp_id =:lb_tp_id and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.tp_seq <=:pre_tp_seq\n"
                + "union all\n"
                + "select * from (\n"
                + "select a.*, b.wp_name, row_number() over (order by pre_tp_seq) rw from mes_lb_tpstru a " +
                "left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code " +
                "where a.org_code =:org_code and a.lb_tp_id =:lb_tp_id and a.pre_wp_code =:wp_code " +
                "and a.pre_tp_seq =:tp_seq and a.tp_seq >:pre_tp_seq and a.tp_seq = " +
                "(select bmt1.tp_seq from mes_lb_tpstru bmt1 " +
                "left join mes_lb_tpwp bmt2 on bmt1.org_code = bmt2.org_code and bmt1.lb_tp_id = bmt2.lb_tp_id and bmt1.wp_code = bmt2.wp_code " +
                "where bmt1.org_code =:org_code and bmt1.lb_tp_id =:lb_tp_id and bmt1.pre_tp_clct_seq=:pre_tp_seq and bmt1.is_pre_pass = 'y' and bmt2.is_clct_wp = 'y')"
                + ") x where rw = 1) c");
        // The same three columns as the order-based variants, so the output shape does not depend
        // on the routing source.
        dataRow.setString("list_column",
                "c.org_code," +
                        "c.wp_code," +
                        "c.wp_name"
        );
        // Steps are again returned and sorted by wp_code.
        dataRow.setString("list_result_column", "wp_code");
        dataRow.setString("list_sort_column", "wp_code");
        add(dataRow);

//        指定下工序列表（返工，is_pre_pass = 'n'）
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mes_ng_wp_to_next_rp_wp_rework");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "指定下工序列表");
        // This is the label-routing version of the is_pre_pass = 'n' list. It has no sequence
        // bound and needs :org_code, :lb_tp_id, :wp_code and :tp_seq.
        dataRow.setString("list_table_name", "(select a.*, b.wp_name, 0 rw from mes_lb_tpstru a left join bs_wp b on a.org_code = b.org_code and a.wp_code = b.wp_code where a.org_code =:org_code and a.lb_tp_id =:lb_tp_id and a.pre_wp_code =:wp_code and a.pre_tp_seq =:tp_seq and a.is_pre_pass = 'n') c");
        dataRow.setString("list_column",
                "c.org_code," +
                        "c.wp_code," +
                        "c.wp_name"
        );
        // The same result and sort columns as the other next-step lists.
        dataRow.setString("list_result_column", "wp_code");
        dataRow.setString("list_sort_column", "wp_code");
        add(dataRow);

//        在线批次送检单列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mes_mo_sdcl");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "在线批次送检单列表");
        // A bare table name, so the columns below are unqualified.
        dataRow.setString("list_table_name", "mes_mo_sdcl");
        dataRow.setString("list_column",
                "org_code," +
                        "cl_code," +
                        "mo_code," +
                        "lb_qty," +
                        "sdcl_stat"
        );
        // The inspection request code is returned and sorted on.
        dataRow.setString("list_result_column", "cl_code");
        dataRow.setString("list_sort_column", "cl_code");
        add(dataRow);

//        标签流转日志副表列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mes_mo_lbwp_sub");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "标签流转日志副表");
        // The leading space before "left join" is needed because the string is appended right
        // after the table name. Without it the SQL would read mes_mo_lbwp_subleft. Both inner
        // joins drop any flow-log row whose label or routing step has no match.
        dataRow.setString("list_table_name", "mes_mo_lbwp_sub" +
                " left join ims_org on mes_mo_lbwp_sub.org_code = ims_org.org_code\n" +
                "inner join mes_mo_lb on mes_mo_lb.lb_code =mes_mo_lbwp_sub.lb_code and mes_mo_lb.mo_tpwp_id =mes_mo_lbwp_sub.mo_tpwp_id\n" +
                "inner join bs_mo_tpwp on mes_mo_lb.mo_tpwp_id =bs_mo_tpwp.mo_tpwp_id\n"
        );
        // All listed columns come from the flow-log table itself. The joined tables are used only
        // for filtering.
        dataRow.setString("list_column",
                "mes_mo_lbwp_sub.lbwp_sub_id," +
                        "mes_mo_lbwp_sub.lbwp_id," +
                        "mes_mo_lbwp_sub.org_code," +
                        "mes_mo_lbwp_sub.mo_code," +
                        "mes_mo_lbwp_sub.lb_code," +
                        "mes_mo_lbwp_sub.mo_tpwp_id," +
                        "mes_mo_lbwp_sub.pl_code," +
                        "mes_mo_lbwp_sub.dev_code," +
                        "mes_mo_lbwp_sub.wu_code," +
                        "mes_mo_lbwp_sub.rework_tp_code," +
                        "mes_mo_lbwp_sub.iw_lb_code," +
                        "mes_mo_lbwp_sub.pw_lb_code," +
                        "mes_mo_lbwp_sub.qc_lb_code," +
                        "mes_mo_lbwp_sub.qctp_code," +
                        "mes_mo_lbwp_sub.qc_code," +
                        "mes_mo_lbwp_sub.rp_code," +
                        "mes_mo_lbwp_sub.remark"
        );
        // This condition starts with "and", so it extends an existing predicate rather than
        // standing alone. It keeps pass results (wp_rs 1) with a positive pass quantity for
        // :mo_code, :org_code and :wp_code. The not exists drops any flow log whose lbwp_id is
        // already referenced in mas_tra_lb. The filter on bs_mo_tpwp.wp_code works only because of
        // the inner join in list_table_name, so the two strings must change together.
        dataRow.setString("where_sql", "and mes_mo_lbwp_sub.wp_rs=1\n" +
                "and mes_mo_lbwp_sub.lbwp_pass_qty >0\n" +
                "and mes_mo_lbwp_sub.mo_code =:mo_code \n" +
                "and mes_mo_lbwp_sub.org_code =:org_code\n" +
                "and bs_mo_tpwp.wp_code =:wp_code\n" +
                "and not exists (select 1 from mas_tra_lb where mas_tra_lb.lbwp_id=mes_mo_lbwp_sub.lbwp_id)\n"
        );
        // The sub-record id is both the result and the sort key.
        dataRow.setString("list_result_column", "lbwp_sub_id");
        dataRow.setString("list_sort_column", "lbwp_sub_id");
        add(dataRow);

//        工单标签列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mes_mo_lb_re");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单标签列表");
        // The status table is left-joined on organisation, order and label together, and the
        // routing step on mo_tpwp_id. A label without either still appears, with wp_flow_stat or
        // wp_code null.
        dataRow.setString("list_table_name", "mes_mo_lb"
                + " left join ims_org on mes_mo_lb.org_code = ims_org.org_code" +
                "\nleft join mes_mo_lb_mas on mes_mo_lb_mas.org_code =mes_mo_lb.org_code and mes_mo_lb_mas.mo_code=mes_mo_lb.mo_code and mes_mo_lb_mas.lb_code=mes_mo_lb.lb_code" +
                "\nleft join bs_mo_tpwp on bs_mo_tpwp.mo_tpwp_id=mes_mo_lb.mo_tpwp_id\n"
        );
        // Most columns come from mes_mo_lb. wp_flow_stat comes from the status join and wp_code
        // from the routing-step join, and those two columns tie this list to the joins above.
        dataRow.setString("list_column",
                "mes_mo_lb.mo_code," +
                        "mes_mo_lb.lb_code," +
                        "mes_mo_lb.sku_code," +
                        "mes_mo_lb.lbtype_code," +
                        "mes_mo_lb.lb_grp," +
                        "mes_mo_lb.tmp_lb_grp," +
                        "mes_mo_lb.mo_tpwp_id," +
                        "mes_mo_lb.dev_code," +
                        "mes_mo_lb.wu_code," +
                        "mes_mo_lb.next_mo_tpwp_id," +
                        "mes_mo_lb.new_lbtype_code," +
                        "mes_mo_lb.new_lb_code," +
                        "mes_mo_lb.src_lb_code," +
                        "mes_mo_lb.src_mo_code," +
                        "mes_mo_lb.cur_wvalue," +
                        "mes_mo_lb.lpn_id," +
                        "mes_mo_lb.lpn," +
                        "mes_mo_lb.lb_grp_user," +
                        "mes_mo_lb.lbwp_id," +
                        "mes_mo_lb.bat_lbwp_id," +
                        "mes_mo_lb.rma_code," +
                        "mes_mo_lb.chg_mo_code," +
                        "mes_mo_lb.chglb_user," +
                        "mes_mo_lb.print_user," +
                        "mes_mo_lb.sd_cl_user," +
                        "mes_mo_lb.pallet_code," +
                        "mes_mo_lb.rework_tp_code," +
                        "mes_mo_lb_mas.wp_flow_stat," +
                        "bs_mo_tpwp.wp_code," +
                        "mes_mo_lb.org_code," +
                        "ims_org.org_name," +
                        "mes_mo_lb.remark"
        );
        // Labels are returned and sorted by lb_code.
        dataRow.setString("list_result_column", "lb_code");
        dataRow.setString("list_sort_column", "lb_code");
        add(dataRow);

//        标签流转附属标签列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mes_mo_lbwp_acclb");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "标签流转附属标签列表");
        // The newline before "left join" separates it from the table name in the same way the
        // leading spaces do in the other join strings.
        dataRow.setString("list_table_name", "mes_mo_lbwp_acclb" +
                "\nleft join ims_org on mes_mo_lbwp_acclb.org_code =ims_org.org_code "
        );
        // Every column is qualified, because org_code exists in both joined tables.
        dataRow.setString("list_column",
                "mes_mo_lbwp_acclb.lbwp_id ," +
                        "mes_mo_lbwp_acclb.mo_code ," +
                        "mes_mo_lbwp_acclb.acclb_code ," +
                        "mes_mo_lbwp_acclb.org_code," +
                        "ims_org.org_name," +
                        "mes_mo_lbwp_acclb.remark"
        );
        // The accessory label code is the result and the sort key.
        dataRow.setString("list_result_column", "acclb_code");
        dataRow.setString("list_sort_column", "acclb_code");
        add(dataRow);

//        工单列表（看板）
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mes_mo_board");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单列表");
        // tmp_mo keeps orders in phase type 1 with status 2 or 3 and cal_res_type 1, for the
        // organisations bound to the :org_code list. The inner join on bs_phase drops orders
        // without a phase. When :is_mes_mo_board is 1, it also limits orders to those created
        // between :date1 and :date2. tmp_prog takes the latest tb_date per order from bs_mo_prog,
        // so the outer left join gives each order one progress date, or null when there is none.
        dataRow.setString("list_table_name",
                "(with tmp_mo as (\n" +
                        "    select a.*,b.pl_code,b.pbdate,b.pedate,c.phase_name\n" +
                        "    from bs_mo a\n" +
                        "      left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                        "      inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" +
                        "    where c.phase_type=1 and a.mo_stat in (2,3) and a.cal_res_type=1  \n" +
                        "       and a.org_code in (:org_code) \n" +
                        "      ${ and 1=:is_mes_mo_board and a.created_date between :date1 and :date2 }\n" +
                        "),\n" +
                        "tmp_prog as (\n" +
                        "  select b.org_code,b.mo_code,max(b.tb_date) tb_date\n" +
                        "  from  tmp_mo a \n" +
                        "    inner join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                        "  group by b.org_code,b.mo_code \n" +
                        ")\n" +
                        "select a.global_id,a.pl_code,a.mo_code,a.prod_code,d.prod_name,d.prod_desc,\n" +
                        "  a.p_qty,a.phase_code,a.pbdate,a.pedate,e.tb_date,\n" +
                        "  a.mo_stat,a.mo_type,a.cust_code,a.pt_code,a.org_code\n" +
                        "from tmp_mo a \n" +
                        "  left join vi_bs_prod d on a.org_code=d.org_code and a.prod_code=d.prod_code\n" +
                        "  left join tmp_prog e on a.org_code=e.org_code and a.mo_code=e.mo_code\n" +
                        "  order by a.pbdate) t "
        );
        // The \n characters inside the column list only break lines. Every entry refers to the
        // alias t of the CTE query.
        dataRow.setString("list_column",
                "t.global_id,t.pl_code,t.mo_code,t.prod_code,t.prod_name,t.prod_desc,\n" +
                        "t.p_qty,t.phase_code,t.pbdate,t.pedate,t.tb_date,\n" +
                        "t.mo_stat,t.mo_type,t.cust_code,t.pt_code,t.org_code\n");
        dataRow.setString("list_result_column", "mo_code");
        // Sorting by pbdate uses the scheduled begin date taken from bs_mo_sched in tmp_mo.
        dataRow.setString("list_sort_column", "pbdate");
        add(dataRow);

//        工单工序列表（看板）
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mes_mo_wp_board");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单工序列表");
        // tmp_valid_pl returns the lines granted to :user_code in bs_pl_power. If the user has no
        // grants, it returns all lines of the organisations instead. For example, with lines L1
        // and L2 and a grant for L1 only, just L1 is valid; with no grants, both are. tmp_prog
        // folds the non-cancelled progress rows of each step. If any row has status 2 the step
        // shows 2, otherwise it shows the lowest status: statuses 1, 2 and 3 give 2, while 1 and 3
        // give 1. The inner join on tmp_prog drops steps with no such rows. Steps flagged
        // is_ngdeal_wp are excluded, and an order with no scheduled line still passes the line
        // check.
        dataRow.setString("list_table_name",
                "(with tmp_all_pl as (\n" +
                        "select a.pl_code ,a.org_code  from bs_pl a\n" +
                        "where a.org_code in (:org_code)\n" +
                        "),\n" +
                        "tmp_pl_fp as (\n" +
                        "  select b.* \n" +
                        "  from bs_pl_power a \n" +
                        "    inner join tmp_all_pl b on a.org_code=b.org_code and a.pl_code=b.pl_code\n" +
                        "  where a.ref_obj_type =1\n" +
                        "    and a.ref_obj_code=:user_code\n" +
                        "    and a.is_valid='y'\n" +
                        "),\n" +
                        "tmp_valid_pl as (\n" +
                        "  select * from tmp_pl_fp\n" +
                        "  union all\n" +
                        "  select * \n" +
                        "  from tmp_all_pl \n" +
                        "  where not exists(select 1 from tmp_pl_fp)\n" +
                        "),\n" +
                        "tmp_mo as (\n" +
                        "  select * from bs_mo where mo_stat in (2,3) and org_code in (:org_code)\n" +
                        "),\n" +
                        "tmp_prog as (\n" +
                        "  select a.org_code,a.mo_code,a.mo_tpwp_id,min(a.wp_stat) wp_stat,max(case when wp_stat=2 then wp_stat else 0 end) stat2 from bs_mo_prog_wp a\n" +
                        "  inner join tmp_mo b on a.org_code=b.org_code and a.mo_code=b.mo_code \n" +
                        "  where a.is_cancel='n'\n" +
                        "  group by a.org_code,a.mo_code,a.mo_tpwp_id\n" +
                        ") \n" +
                        "select tpwp.* ,wp.wp_name,a.prod_code,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,a.p_qty,a.mo_stat," +
                        "a.mo_type,a.cust_code,cust.cust_name ,a.pt_code,pt.pt_name ,b.pl_code,pl.pl_name,case when e.stat2=2 then e.stat2 else e.wp_stat end wp_stat,org.org_name\n" +
                        "from bs_mo_tpwp tpwp \n" +
                        "left join ims_org org on tpwp.org_code =org.org_code \n" +
                        "inner join tmp_mo a on a.org_code =tpwp.org_code and a.mo_code =tpwp.mo_code \n" +
                        "left join bs_wp wp on wp.org_code =tpwp.org_code and wp.wp_code =tpwp.wp_code \n" +
                        "left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" +
                        "left join bs_pl pl on pl.org_code =b.org_code and pl.pl_code =b.pl_code \n" +
                        "left join bs_pt pt on pt.org_code =a.org_code and pt.pt_code =a.pt_code \n" +
                        "left join bs_cust cust on cust.cust_code =a.cust_code \n" +
                        "left join bs_mtrl d on a.org_code=d.org_code and a.prod_code=d.mtrl_code \n" +
                        "inner join tmp_prog e on tpwp.org_code=e.org_code and tpwp.mo_code=e.mo_code and tpwp.mo_tpwp_id=e.mo_tpwp_id\n" +
                        "where tpwp.is_ngdeal_wp ='n'\n" +
                        "and (b.pl_code is null or exists (select 1 from tmp_valid_pl x where x.org_code = b.org_code and x.pl_code = b.pl_code))\n" +
                        "order by b.pbdate,tpwp.seq) t "
        );
        // wp_code, seq, is_clct_wp, mo_code and remark are not named in the outer select. They
        // arrive through tpwp.*, so they depend on the columns of bs_mo_tpwp.
        dataRow.setString("list_column",
                "t.wp_code,t.wp_name,t.seq,t.wp_stat,t.is_clct_wp,t.mo_code,t.prod_code,\n" +
                        "t.prod_name,t.prod_desc,t.cust_code,t.cust_name,t.p_qty,t.mo_stat,\n" +
                        "t.pt_code,t.pt_name,t.pl_code,t.pl_name,t.org_code,t.org_name,\n" +
                        "t.remark\n"
        );
        // Each row is one process step, so several rows can share the mo_code returned here.
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "mo_code");
        add(dataRow);

//        样件列表
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mes_sample");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "样件列表");
        // Only the organisation name is joined in, matched on org_code.
        dataRow.setString("list_table_name", "mes_sample left join ims_org on mes_sample.org_code = ims_org.org_code");
        // Rows come from the sample table qualified by its own name, since the join adds a second
        // org_code.
        dataRow.setString("list_column",
                "mes_sample.org_code,"
                        + "mes_sample.sample_code,"
                        + "mes_sample.sample_desc,"
                        + "mes_sample.remark"
        );
        // The sample code is both the result and the sort key.
        dataRow.setString("list_result_column", "sample_code");
        dataRow.setString("list_sort_column", "sample_code");
        add(dataRow);
        //工序委外单
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "mes");
        dataRow.setString("selector_code", "mes_wp_out");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工序委外单列表");
        // Each string piece starts with a newline or a space, so consecutive joins stay separate
        // tokens. The supplier join matches on sup_code alone, while work-step, order, detail,
        // work-centre and department joins also match org_code. The product view is reached
        // through bs_mo, so an order missing from bs_mo also leaves prod_name null.
        dataRow.setString("list_table_name", " mes_wp_out "
                +"\nleft join bs_sup on mes_wp_out.sup_code = bs_sup.sup_code "
                +"\nleft join bs_wp on mes_wp_out.wp_code = bs_wp.wp_code and bs_wp.org_code = mes_wp_out.org_code "
                +"\nleft join bs_mo on mes_wp_out.mo_code = bs_mo.mo_code and bs_mo.org_code = mes_wp_out.org_code "
                +"\nleft join mes_wp_out_mas on mes_wp_out.wp_out_code = mes_wp_out_mas.wp_out_code and mes_wp_out.org_code = mes_wp_out_mas.org_code"
                +"\nleft join vi_bs_prod on bs_mo.org_code =vi_bs_prod.org_code and bs_mo.prod_code =vi_bs_prod.prod_code "
                +"\nleft join bs_wc on mes_wp_out_mas.wc_code = bs_wc.wc_code and bs_wc.org_code = mes_wp_out_mas.org_code "
                +"\nleft join ims_org on mes_wp_out.org_code = ims_org.org_code"
                +"\nleft join ims_dept on mes_wp_out.dept_code = ims_dept.dept_code  and ims_dept.org_code = mes_wp_out.org_code "
                +"\nleft join ims_user audit_user on mes_wp_out.audit_by=audit_user.user_code "
                +"\nleft join vi_updated_name on mes_wp_out.updated_by=vi_updated_name.user_code "
        );
        // The column list mixes qualified columns from eight sources and includes the alias
        // audit_name for the audit user's name. The embedded \n characters are only whitespace.
        dataRow.setString("list_column",
                "mes_wp_out.wp_out_code," +
                    "mes_wp_out_mas.mo_job_dt_code," +
                    "mes_wp_out.sup_code," +
                    "bs_sup.sup_name,"+
                    "\nmes_wp_out.dept_code,"+
                    "ims_dept.dept_name," +
                    "mes_wp_out.mo_code,"+
                    "mes_wp_out.wp_code,"+
                    "mes_wp_out_mas.wc_code,"+
                    "mes_wp_out.plan_start_date,"+
                    "mes_wp_out.wp_out_type,"+
                    "mes_wp_out.out_status,"+
                    "\nmes_wp_out.wp_out_stat,"+
                    "mes_wp_out.out_audit_stat,"+
                    "mes_wp_out.wp_out_qty," +
                    "mes_wp_out.ship_qty," +
                    "mes_wp_out.return_qty," +
                    "mes_wp_out.rcv_qty," +
                    "mes_wp_out.next_wp_out_code," +
                    "mes_wp_out.wp_out_source," +
                    "bs_mo.prod_code," +
                    "vi_bs_prod.prod_name," +
                    "bs_wp.wp_name,"+
                    "bs_wc.wc_name,"+
                    "mes_wp_out.audit_by," +
                    "\naudit_user.user_name audit_name," +
                    "mes_wp_out.audit_date,"+
                    "mes_wp_out.org_code," +
                    "ims_org.org_name," +
                    "\nmes_wp_out.remark,"+
                    "mes_wp_out.updated_by,"+
                    "vi_updated_name.updated_name,"+
                    "mes_wp_out.updated_date \n"

        );
        // The outsourcing order code is both the returned value and the sort key.
        dataRow.setString("list_result_column", "wp_out_code");
        dataRow.setString("list_sort_column", "wp_out_code");
        add(dataRow);

    }
}
