/*
 * Builds a long series of ScriptParams rows of type INSERT_OR_UPDATE, all inside the constructor,
 * and passes each one to the add method inherited from BaseImsSelectorDml. Each row describes one
 * list query. It holds system_code, selector_code and selector_name. It also holds a SQL source
 * under list_table_name and an optional filter fragment under where_sql. The visible columns go
 * under list_column, the returned column under list_result_column and the ordering under
 * list_sort_column. Rows are added in the order written, and three extra rows are cloned from the
 * row just added before dataRow is reassigned.
 */
package com.renvevex.ims.wms.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsSelectorDml;

@DbMetaData
public class ImsSelectorDml extends BaseImsSelectorDml {
	/**
	 * Each definition follows one recipe. Create a row, then set system_code, selector_code,
	 * is_valid 'y' and selector_name. Next come the SQL source, an optional where_sql, the column
	 * list, the result column and the sort column. Finally the row is passed to add. Nothing in
	 * this class checks the key strings, so they must be spelled exactly as in the other rows.
	 */
	public ImsSelectorDml() {
		// Always refers to the row most recently built, and is reassigned at the start of each
		// definition. This is why the copies further down must be taken before the next
		// reassignment.
		ScriptParams dataRow = null;
		// Used only for the three derived rows that start from the contents of the row just added
		// and then take a new selector_code and selector_name. It stays null until the first of
		// them.
		ScriptParams copySp = null;
		
		// Every definition creates a fresh INSERT_OR_UPDATE row. No step here compares selector
		// codes, so a code written twice in this constructor would simply produce two rows for one
		// key.
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_finace_ctr");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "账务时间控制列表");
        // The left join to ims_org matches on org_code only. A control row whose organisation has
        // no ims_org entry is still listed, with org_name null.
        dataRow.setString("list_table_name", "wms_finace_ctr left join ims_org on wms_finace_ctr.org_code = ims_org.org_code");
        // Each entry is qualified with the table that supplies it. ims_org.org_name is reachable
        // only because of the join in list_table_name, so that join and this column must stay
        // together.
        dataRow.setString("list_column", "wms_finace_ctr.finace_ctr_code,wms_finace_ctr.finace_ctr_name,wms_finace_ctr.collect_mm,wms_finace_ctr.cust_code,wms_finace_ctr.org_code,ims_org.org_name,wms_finace_ctr.remark");
        // Names one of the listed columns without its table prefix. The value of finace_ctr_code
        // is the one the list hands back, and the same column also drives the sort.
        dataRow.setString("list_result_column", "finace_ctr_code");
        dataRow.setString("list_sort_column", "finace_ctr_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_bs_mtrl");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "仓库物料列表");
        // Both joins to bs_mtrl use org_code together with mtrl_code. A warehouse material row in
        // one organisation therefore picks up master data only for the same code in that same
        // organisation, never for a same-named code in another one. ims_org is joined from the
        // warehouse table's own org_code.
        dataRow.setString("list_table_name", "wms_bs_mtrl left join bs_mtrl on wms_bs_mtrl.org_code = bs_mtrl.org_code and wms_bs_mtrl.mtrl_code = bs_mtrl.mtrl_code left join ims_org on wms_bs_mtrl.org_code = ims_org.org_code");
        // Mixes columns from wms_bs_mtrl (fl_day, enable_oqc, is_bonded, remark) with master data
        // from bs_mtrl. is_valid is taken from bs_mtrl, so the validity shown is that of the
        // material master rather than of the warehouse row.
        dataRow.setString("list_column", "wms_bs_mtrl.mtrl_code,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.erp_mtrl_code,bs_mtrl.mtype_code,bs_mtrl.mtrl_spcl, bs_mtrl.mtrl_lev,bs_mtrl.mg_type,bs_mtrl.munit,bs_mtrl.is_msd,bs_mtrl.is_led,wms_bs_mtrl.fl_day,wms_bs_mtrl.enable_oqc,wms_bs_mtrl.is_bonded,bs_mtrl.is_valid,wms_bs_mtrl.org_code,ims_org.org_name,wms_bs_mtrl.remark");
        dataRow.setString("list_result_column", "mtrl_code");
        dataRow.setString("list_sort_column", "mtrl_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_tran_cls");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "交易类别列表");
        // Same shape as the first definition: one table plus ims_org by org_code, no where_sql,
        // and the code column doubling as both result and sort key.
        dataRow.setString("list_table_name", "wms_tran_cls left join ims_org on wms_tran_cls.org_code = ims_org.org_code");
        dataRow.setString("list_column", "wms_tran_cls.tran_cls_code,wms_tran_cls.tran_cls_name,wms_tran_cls.third_cls_code,wms_tran_cls.is_valid,wms_tran_cls.org_code,ims_org.org_name,wms_tran_cls.remark");
        dataRow.setString("list_result_column", "tran_cls_code");
        dataRow.setString("list_sort_column", "tran_cls_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_ro_hd");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "收料单列表");
        // Built from several string pieces. Each piece ends in a space or a newline so the join
        // clauses do not run together once concatenated, and any piece added later needs the same
        // trailing separator. The two-column join to wms_ro_type keeps the type lookup inside the
        // order's own organisation.
        dataRow.setString("list_table_name", "wms_ro_hd \n"
            + "left join wms_ro_type on wms_ro_hd.org_code = wms_ro_type.org_code and  wms_ro_hd.ro_type_code = wms_ro_type.ro_type_code \n"
            + "left join bs_cust on wms_ro_hd.cust_code = bs_cust.cust_code "
            + "left join bs_sup  on wms_ro_hd.sup_code = bs_sup.sup_code \n"
            + "left join ims_org on wms_ro_hd.org_code = ims_org.org_code"
        );
        dataRow.setString("list_column", "wms_ro_hd.ro_code,wms_ro_hd.ro_type_code,wms_ro_type.ro_type_name,wms_ro_hd.cust_code,bs_cust.cust_name,wms_ro_hd.sup_code,bs_sup.sup_name,wms_ro_hd.asn,wms_ro_hd.is_urgent,wms_ro_hd.ro_stat,wms_ro_hd.rosrc_type,wms_ro_hd.org_code,ims_org.org_name,wms_ro_hd.remark");
        // The whole filter sits in a single ${ } block. It requires the organisation to equal
        // :org_code, asn to equal :ro_asn, ro_stat to equal 1, and at least one wms_ro_lpn_dt row
        // of the same org and ro_code with scan_mode 1. None of these conditions appears outside
        // the block.
        dataRow.setString("where_sql", "${ and wms_ro_hd.org_code=:org_code and wms_ro_hd.asn=:ro_asn and wms_ro_hd.ro_stat=1\n"
            + "and exists(\n"
            + "select 1 from wms_ro_lpn_dt x where wms_ro_hd.org_code=x.org_code and wms_ro_hd.ro_code=x.ro_code and x.scan_mode=1\n"
            + ")}"
            + " \n");
        dataRow.setString("list_result_column", "ro_code");
        dataRow.setString("list_sort_column", "ro_code");
        add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        // This row carries system_code bs, while most rows here carry wms. Anything that looks
        // rows up by system_code finds this one under bs, whatever prefix its selector_code has.
        dataRow.setString("system_code", "bs");
        dataRow.setString("selector_code", "wms_bs_mo");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "生产工单列表");
        // bs_mo drives the query. bs_mo_sched is joined by org and mo_code, and bs_pl is then
        // reached through the schedule's pl_code, so the line name is null whenever the order has
        // no schedule row. vi_bs_prod supplies the product name and description by prod_code
        // within the same org.
        dataRow.setString("list_table_name", "bs_mo\n"
            + "left join ims_org on bs_mo.org_code = ims_org.org_code\n"
            + "left join bs_phase on bs_mo.org_code = bs_phase.org_code and bs_mo.phase_code = bs_phase.phase_code\n"
            + "left join bs_mo_sched on bs_mo_sched.org_code = bs_mo.org_code and bs_mo_sched.mo_code = bs_mo.mo_code\n"
            + "left join bs_pl on bs_pl.org_code = bs_mo_sched.org_code and bs_pl.pl_code = bs_mo_sched.pl_code\n"
            + "left join vi_bs_prod on bs_mo.prod_code = vi_bs_prod.prod_code and bs_mo.org_code = vi_bs_prod.org_code"
        );

        // mo_stat, is_over and is_cancel are listed side by side, but nothing in this definition
        // filters on them. Finished and cancelled orders can therefore appear when the other
        // conditions hold.
        dataRow.setString("list_column", "bs_mo.global_id,bs_mo.mo_code,bs_mo.erp_mo\n"
            + ",bs_mo.prod_code,vi_bs_prod.prod_name,vi_bs_prod.prod_desc\n"
            + ",bs_mo.phase_code,bs_phase.phase_type,bs_phase.phase_name\n"
            + ",bs_mo.cust_code,bs_mo.p_qty\n"
            + ",bs_mo.init_pbdate,bs_mo.init_pedate\n"
            + ",bs_mo.mo_stat,bs_mo.is_over,bs_mo.is_cancel\n"
            + ",bs_pl.pl_code,bs_pl.pl_name,bs_mo.mo_grp\n"
            + ",bs_mo.is_prochk,bs_mo.mtrl_mp_stat,bs_mo.include_pos,bs_mo.mo_mp_stat\n"
            + ",bs_mo.org_code,ims_org.org_name,bs_mo.remark");

        // The first exists, inside the :wms_loc_mo block, checks bs_mo_mtrlloc. The second exists,
        // on bs_mn_mtrl, sits outside any ${ } block, so an order with no bs_mn_mtrl line is never
        // listed; only its mg_type and permission tests are in blocks. The line block accepts
        // orders whose bs_mo_sched.pl_code is null, or whose line has a valid bs_pl_power row for
        // :ref_obj_type and :ref_obj_code with :apply_user_pl_power 'y'. The last block keeps
        // orders scheduled on :bs_mo_sched_pl_code.
        dataRow.setString("where_sql", "${and 'y'=:wms_loc_mo and exists(select 1 from bs_mo_mtrlloc x,bs_mtrl y where x.org_code=y.org_code and x.mtrl_code=y.mtrl_code and bs_mo.org_code=x.org_code and bs_mo.mo_code=x.mo_code ${ and y.mg_type=:mg_type_lpn} ${ and y.mg_type <> :mg_type_not_lpn}\n"
            + "${ and 'y'=:apply_user_mtrl_power and exists(select 1 from bs_mtrl_user x1 where x1.org_code=y.org_code and x1.mtrl_code=y.mtrl_code and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')} \n"
            + " )}"
            + " \nand exists(select 1 from bs_mn_mtrl x,bs_mtrl y where x.org_code=y.org_code and x.mtrl_code=y.mtrl_code and bs_mo.org_code=x.org_code and bs_mo.mo_code=x.mn_code ${ and y.mg_type=:mg_type_lpn} ${ and y.mg_type <> :mg_type_not_lpn}\n"
            + "${ and 'y'=:apply_user_mtrl_power and exists(select 1 from bs_mtrl_user x1 where x1.org_code=y.org_code and x1.mtrl_code=y.mtrl_code and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')} \n"
            + " ) \n"
            + "${and exists(select 1 from bs_mn_store x where x.org_code=bs_mo.org_code and bs_mo.mo_code=x.mn_code \n"
            + "and exists (select 1 from bs_store_power \n"
            + "where bs_store_power.org_code=x.org_code and bs_store_power.store_code=x.store_code\n"
            + "and bs_store_power.ref_obj_type=:ref_obj_type and bs_store_power.ref_obj_code=:ref_obj_code and bs_store_power.is_valid='y'\n"
            + "and 'y'=:apply_user_store_power )\n"
            + ")} \n"
            + "${ and (bs_mo_sched.pl_code is null or exists (select 1 from bs_pl_power \n"
            + "where bs_pl_power.org_code=bs_pl.org_code and bs_pl_power.pl_code = bs_pl.pl_code\n"
            + "and bs_pl_power.ref_obj_type=:ref_obj_type and bs_pl_power.ref_obj_code=:ref_obj_code and bs_pl_power.is_valid='y'\n"
            + "and 'y'=:apply_user_pl_power ))} \n"
            + "${and exists(select 1 from bs_mo_sched x where bs_mo.org_code=x.org_code and bs_mo.mo_code=x.mo_code and x.pl_code=:bs_mo_sched_pl_code ) } \n"
        );
        dataRow.setString("list_result_column", "mo_code");
        // Orders the list by the planned begin date rather than by the returned mo_code. The first
        // entry is the order with the earliest init_pbdate, not the smallest code.
        dataRow.setString("list_sort_column", "init_pbdate");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "vi_bs_mo_smt");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单列表");
        // Reads from vi_bs_mo_smt, which already carries pl_code. bs_pl is therefore joined
        // directly from the view, without going through bs_mo_sched as the bs_mo definition does.
        dataRow.setString("list_table_name", "vi_bs_mo_smt\n"
            + "left join ims_org on vi_bs_mo_smt.org_code = ims_org.org_code\n"
            + "left join bs_phase on vi_bs_mo_smt.org_code = bs_phase.org_code and vi_bs_mo_smt.phase_code = bs_phase.phase_code\n"
            + "left join bs_pl on bs_pl.org_code = vi_bs_mo_smt.org_code and bs_pl.pl_code = vi_bs_mo_smt.pl_code\n"
            + "left join vi_bs_prod on vi_bs_mo_smt.prod_code = vi_bs_prod.prod_code and vi_bs_mo_smt.org_code = vi_bs_prod.org_code"
        );

        // Laid out like the bs_mo filter with the view in place of bs_mo, plus a leading :rw
        // block; the bs_mn_mtrl exists again stands outside any block. The permission test
        // compares comma-wrapped strings. With user_ctl_range 'A,B' and :user_ctl_item 'B' it
        // evaluates ',A,B,' like '%,B,%', which matches; item 'AB' gives '%,AB,%' and does not.
        // The production-line block here accepts only lines with a bs_pl_power row and has no null
        // pl_code alternative.
        dataRow.setString("where_sql", "${ and vi_bs_mo_smt.rw=:rw } \n"
            + "${and 'y'=:wms_loc_mo and exists(\n"
            + "select 1 from bs_mo_mtrlloc x,bs_mtrl y where x.org_code=y.org_code and x.mtrl_code=y.mtrl_code and vi_bs_mo_smt.org_code=x.org_code and vi_bs_mo_smt.mo_code=x.mo_code \n"
            + "${ and y.mg_type=:mg_type_lpn} \n"
            + "${ and y.mg_type<>:mg_type_not_lpn} \n"
            + "${ and 'y'=:apply_user_mtrl_power and exists(select 1 from bs_mtrl_user x1 where x1.org_code=y.org_code and x1.mtrl_code=y.mtrl_code and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')} \n"
            + ")} \n"
            + "and exists(\n"
            + "select 1 from bs_mn_mtrl x,bs_mtrl y where x.org_code=y.org_code and x.mtrl_code=y.mtrl_code and vi_bs_mo_smt.org_code=x.org_code and vi_bs_mo_smt.mo_code=x.mn_code \n"
            + "${ and y.mg_type=:mg_type_lpn} \n"
            + "${ and y.mg_type<>:mg_type_not_lpn} \n"
            + "${ and 'y'=:apply_user_mtrl_power and exists(select 1 from bs_mtrl_user x1 where x1.org_code=y.org_code and x1.mtrl_code=y.mtrl_code and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')} \n"
            + ") \n"
            + "${ and exists (select 1 from bs_pl_power \n"
            + "where bs_pl_power.org_code=bs_pl.org_code and bs_pl_power.pl_code = bs_pl.pl_code\n"
            + "and bs_pl_power.ref_obj_type=:ref_obj_type and bs_pl_power.ref_obj_code=:ref_obj_code and bs_pl_power.is_valid='y'\n"
            + "and 'y'=:apply_user_pl_power )} \n"
            + "${and exists(select 1 from bs_mn_store x where x.org_code=vi_bs_mo_smt.org_code and vi_bs_mo_smt.mo_code=x.mn_code \n"
            + "and exists (select 1 from bs_store_power \n"
            + "where bs_store_power.org_code=x.org_code and bs_store_power.store_code=x.store_code \n"
            + "and bs_store_power.ref_obj_type=:ref_obj_type and bs_store_power.ref_obj_code=:ref_obj_code and bs_store_power.is_valid='y'\n"
            + "and 'y'=:apply_user_store_power )\n"
            + ")} \n"
            + "");
        
        // Carries the same information as the bs_mo definition. pl_code comes from the view itself
        // and only pl_name comes from bs_pl.
        dataRow.setString("list_column", "vi_bs_mo_smt.global_id,vi_bs_mo_smt.mo_code,vi_bs_mo_smt.erp_mo\n"
            + ",vi_bs_mo_smt.prod_code,vi_bs_prod.prod_name,vi_bs_prod.prod_desc \n"
            + ",vi_bs_mo_smt.phase_code,bs_phase.phase_name,bs_phase.phase_type\n"
            + ",vi_bs_mo_smt.cust_code,vi_bs_mo_smt.p_qty\n"
            + ",vi_bs_mo_smt.init_pbdate,vi_bs_mo_smt.init_pedate\n"
            + ",vi_bs_mo_smt.mo_stat,vi_bs_mo_smt.is_over,vi_bs_mo_smt.is_cancel\n"
            + ",vi_bs_mo_smt.pl_code,bs_pl.pl_name,vi_bs_mo_smt.mo_grp\n"
            + ",vi_bs_mo_smt.is_prochk,vi_bs_mo_smt.mtrl_mp_stat,vi_bs_mo_smt.include_pos,vi_bs_mo_smt.mo_mp_stat\n"
            + ",vi_bs_mo_smt.org_code,ims_org.org_name,vi_bs_mo_smt.remark"
        );
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "mo_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_rcv_mn_pda");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "单据列表");
        // The tmp_pmn CTE unions two sources. The first is wms_mn documents with audit status 2,
        // rcv_type 1 or 2 and rcv_stat 0 or 1, tagged with their own pmn_type as wave_ref_type.
        // The second is bs_mo orders with the same rcv filters, not over and not cancelled, tagged
        // with the constant 10 and dated by the schedule's pbdate. Both branches are restricted to
        // :org_code, and names are joined on afterwards.
        dataRow.setString("list_table_name", "(with tmp_pmn as (\n"
            + "  select global_id,org_code,pmn_type wave_ref_type,pmn_code doc_code,null pl_code,prod_code,cust_code,\n"
            + "    ref_pmn_code,dept_code,tran_cls_code,finace_name,audit_date pbdate,remark\n"
            + "  from wms_mn \n"
            + "  where org_code=:org_code \n"
            + "    and pmn_audit_stat=2\n"
            + "    and rcv_type in (1,2)\n"
            + "    and rcv_stat in (0,1)\n"
            + "  union all \n"
            + "  select a.global_id,a.org_code,10 wave_ref_type,a.mo_code doc_code,b.pl_code,a.prod_code,a.cust_code,\n"
            + "    a.erp_mo ref_pmn_code,null dept_code,null tran_cls_code,null finace_name,b.pbdate,a.remark\n"
            + "  from bs_mo a \n"
            + "    left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
            + "  where a.org_code=:org_code\n"
            + "    and a.rcv_type in (1,2)\n"
            + "    and a.rcv_stat in (0,1)\n"
            + "    and a.is_over='n'\n"
            + "    and a.is_cancel='n'\n"
            + ")\n"
            + "select a.global_id,a.org_code,a.wave_ref_type,a.doc_code,a.pl_code,a.prod_code,a.remark\n"
            + ",a.cust_code,a.ref_pmn_code,a.dept_code,a.tran_cls_code,a.finace_name,a.pbdate\n"
            + ",b.pl_name,c.mtrl_name prod_name,c.mtrl_desc prod_desc,d.cust_name,e.dept_name,f.tran_cls_name,ims_org.org_name \n"
            + "from tmp_pmn a\n"
            + "  left join bs_pl b on a.org_code=b.org_code and a.pl_code=b.pl_code \n"
            + "  left join bs_mtrl c on a.org_code=c.org_code and a.prod_code=c.mtrl_code\n"
            + "  left join bs_cust d on a.cust_code=d.cust_code\n"
            + "  left join ims_dept e on a.org_code=e.org_code and a.dept_code=e.dept_code \n"
            + "  left join wms_tran_cls f on a.org_code=f.org_code and a.tran_cls_code=f.tran_cls_code \n"
            + "  left join ims_org on a.org_code = ims_org.org_code \n"
            + ") wms_rcv_mn");
        // Refers to the derived table only through its alias wms_rcv_mn. The union all lines up
        // its thirteen columns by position, so a column added to one branch must be added at the
        // same place in the other. Where a source has no value, the branch uses null, as it
        // already does for pl_code, dept_code, tran_cls_code and finace_name.
        dataRow.setString("list_column", "wms_rcv_mn.wave_ref_type,wms_rcv_mn.doc_code,wms_rcv_mn.pl_code,wms_rcv_mn.pl_name,wms_rcv_mn.prod_code,wms_rcv_mn.prod_name,wms_rcv_mn.prod_desc\n"
            + ",wms_rcv_mn.cust_code,wms_rcv_mn.cust_name,wms_rcv_mn.ref_pmn_code,wms_rcv_mn.dept_code,wms_rcv_mn.dept_name,wms_rcv_mn.tran_cls_code,wms_rcv_mn.tran_cls_name,wms_rcv_mn.finace_name,wms_rcv_mn.pbdate\n"
            + ",wms_rcv_mn.org_code,wms_rcv_mn.org_name,wms_rcv_mn.remark");
        // doc_code holds pmn_code for wms_mn rows and mo_code for bs_mo rows, so the returned
        // value can be either kind of number. wave_ref_type carries the tag of its source.
        dataRow.setString("list_result_column", "doc_code");
        dataRow.setString("list_sort_column", "doc_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_ro_type");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "收料类型列表");
        dataRow.setString("list_table_name",
            "wms_ro_type left join ims_org on wms_ro_type.org_code = ims_org.org_code"
        );
        // Six ${ } blocks each pair a numeric flag compared with 1 with an exists test on
        // wms_ro_type_prm for the same org and type, and each checks one ro_prm_code. ro0013
        // requires the value '0', while ro0013no0 requires anything other than '0'. ro0012no3
        // requires ro0012 to differ from '3'. The remaining blocks require '1'. Each closing brace
        // is directly followed by the next ${, so no text runs together.
        dataRow.setString("where_sql",
            "${ and 1 =:ro0002_1 and exists (select 1 from wms_ro_type_prm where wms_ro_type_prm.org_code = wms_ro_type.org_code and wms_ro_type_prm.ro_type_code = wms_ro_type.ro_type_code \n" +
            "and wms_ro_type_prm.ro_prm_code ='ro0002' and wms_ro_type_prm.ro_prm_value ='1')}" +
            "${ and 1 =:ro0012no3 and exists (select 1 from wms_ro_type_prm where wms_ro_type_prm.org_code = wms_ro_type.org_code and wms_ro_type_prm.ro_type_code = wms_ro_type.ro_type_code \n" +
            "and wms_ro_type_prm.ro_prm_code ='ro0012' and wms_ro_type_prm.ro_prm_value <> '3')}" +
            "${ and 1 =:ro0013 and exists (select 1 from wms_ro_type_prm where wms_ro_type_prm.org_code = wms_ro_type.org_code and wms_ro_type_prm.ro_type_code = wms_ro_type.ro_type_code \n" +
            "and wms_ro_type_prm.ro_prm_code ='ro0013' and wms_ro_type_prm.ro_prm_value ='0')}" +
            "${ and 1 =:ro0013no0 and exists (select 1 from wms_ro_type_prm where wms_ro_type_prm.org_code = wms_ro_type.org_code and wms_ro_type_prm.ro_type_code = wms_ro_type.ro_type_code \n" +
            "and wms_ro_type_prm.ro_prm_code ='ro0013' and wms_ro_type_prm.ro_prm_value <> '0')}" +
            "${ and 1 =:ro0017_1 and exists (select 1 from wms_ro_type_prm where wms_ro_type_prm.org_code = wms_ro_type.org_code and wms_ro_type_prm.ro_type_code = wms_ro_type.ro_type_code \n" +
            "and wms_ro_type_prm.ro_prm_code ='ro0017' and wms_ro_type_prm.ro_prm_value ='1')}" +
            "${ and 1 =:ro0015_1 and exists (select 1 from wms_ro_type_prm where wms_ro_type_prm.org_code = wms_ro_type.org_code and wms_ro_type_prm.ro_type_code = wms_ro_type.ro_type_code \n" +
            "and wms_ro_type_prm.ro_prm_code ='ro0015' and wms_ro_type_prm.ro_prm_value ='1')}"
        );
        dataRow.setString("list_column", "wms_ro_type.ro_type_code,wms_ro_type.ro_type_name,wms_ro_type.org_code,ims_org.org_name,wms_ro_type.is_valid,wms_ro_type.remark");
        dataRow.setString("list_result_column", "ro_type_code");
        dataRow.setString("list_sort_column", "ro_type_code");
        add(dataRow);      

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_ro_type_pda_store_init_lpn");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "仓库初始化收料类型列表");
        // Joins ims_org the same way as the general type list, but its where_sql has no ${ }
        // blocks. Every condition below is plain SQL text.
        dataRow.setString("list_table_name",
                "wms_ro_type left join ims_org on wms_ro_type.org_code = ims_org.org_code " );
        // Requires four wms_ro_type_prm settings at once for the organisation in :org_code: ro0002
        // equal to '1', ro0012 equal to '1', ro0013 equal to '0', and ro0014 containing the
        // character 1. The last is a like test, so values such as '1,2' or '21' pass as well as
        // '1'.
        dataRow.setString("where_sql",
                "and wms_ro_type.org_code = :org_code \n" +
                        "and exists (select 1 from wms_ro_type_prm where wms_ro_type_prm.org_code = wms_ro_type.org_code and wms_ro_type_prm.ro_type_code = wms_ro_type.ro_type_code \n" +
                        "and wms_ro_type_prm.ro_prm_code ='ro0002' and wms_ro_type_prm.ro_prm_value ='1')\n" +
                        "and exists (select 1 from wms_ro_type_prm where wms_ro_type_prm.org_code = wms_ro_type.org_code and wms_ro_type_prm.ro_type_code = wms_ro_type.ro_type_code \n" +
                        "and wms_ro_type_prm.ro_prm_code ='ro0012' and wms_ro_type_prm.ro_prm_value ='1')\n" +
                        "and exists (select 1 from wms_ro_type_prm where wms_ro_type_prm.org_code = wms_ro_type.org_code and wms_ro_type_prm.ro_type_code = wms_ro_type.ro_type_code \n" +
                        "and wms_ro_type_prm.ro_prm_code ='ro0013' and wms_ro_type_prm.ro_prm_value ='0')\n" +
                        "and exists (select 1 from wms_ro_type_prm where wms_ro_type_prm.org_code = wms_ro_type.org_code and wms_ro_type_prm.ro_type_code = wms_ro_type.ro_type_code \n" +
                        "and wms_ro_type_prm.ro_prm_code ='ro0014' and wms_ro_type_prm.ro_prm_value like '%1%')"
        );
        dataRow.setString("list_column", "wms_ro_type.ro_type_code,wms_ro_type.ro_type_name,wms_ro_type.is_valid,wms_ro_type.org_code,ims_org.org_name");
        dataRow.setString("list_result_column", "ro_type_code");
        dataRow.setString("list_sort_column", "ro_type_code");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_ro_hd_pda_lpn");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "按LPN收料单列表");
        // Everything is computed inside a derived table filtered to ro_stat 1 and :org_code. A
        // null ro_audit_stat is read as 0 both in the output and in the tests, so it passes the
        // '<> 3' check. The ro0017 rule then applies: when the type's ro0017 value is '2', the
        // audit status must be 2. Otherwise the expression yields 2 and always passes. For
        // example, ro0017 '2' with audit status 0 is dropped, while audit status 2 is kept.
        dataRow.setString("list_table_name", "(select wms_ro_hd.global_id,wms_ro_hd.ro_code ,wms_ro_hd.ro_type_code,wms_ro_type.ro_type_name , \n"
            + "wms_ro_hd.ro_stat , \n"
            + "case when wms_ro_hd.ro_audit_stat is null then 0 else wms_ro_hd.ro_audit_stat end ro_audit_stat, \n"
            + "wms_ro_hd.cust_code ,wms_ro_hd.sup_code,wms_ro_hd.is_urgent,wms_ro_hd.org_code,ims_org.org_name \n"
            + "from wms_ro_hd\n"
            + "left join ims_org on wms_ro_hd.org_code = ims_org.org_code \n"
            + "left join wms_ro_type on wms_ro_hd.org_code = wms_ro_type.org_code and wms_ro_hd.ro_type_code = wms_ro_type.ro_type_code \n"
            + "left join wms_ro_type_prm on wms_ro_hd.ro_type_code =wms_ro_type_prm.ro_type_code \n"
            + "  and wms_ro_hd.org_code =wms_ro_type_prm.org_code and wms_ro_type_prm.ro_prm_code ='ro0002'\n"
            + "left join wms_ro_type_prm prm0017 on wms_ro_hd.ro_type_code =prm0017.ro_type_code \n"
            + "  and wms_ro_hd.org_code =prm0017.org_code and prm0017.ro_prm_code ='ro0017'\n"
            + "where wms_ro_hd.ro_stat =1 \n"
            + "and wms_ro_hd.org_code =:org_code \n"
            + "and case when ro_audit_stat is null then 0 else ro_audit_stat end  <> 3 \n"
            + "and(case when prm0017.ro_prm_value='2' then case when ro_audit_stat is null then 0 else ro_audit_stat end  else 2 end ) =2 \n"
            + "and exists (\n"
            + "  select 1 from wms_ro_mtrl_dt\n"
            + "  where wms_ro_hd.ro_code =wms_ro_mtrl_dt.ro_code  and wms_ro_mtrl_dt.org_code =wms_ro_hd.org_code\n"
            + "  and exists (select 1 from bs_mtrl where wms_ro_mtrl_dt.mtrl_code =bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code =bs_mtrl.org_code and bs_mtrl.mg_type =1)\n"
            + "  and wms_ro_mtrl_dt.mtrl_ro_stat =1\n"
            + "  and case when wms_ro_type_prm.ro_prm_value='2' then smqc_stat else 2 end =2\n"
            + ") ) wms_ro_hd_pda_lpn");
        // The prefixes point at the derived table's alias. Inside it, the material test keeps a
        // header only if one of its wms_ro_mtrl_dt lines has mtrl_ro_stat 1 and a bs_mtrl mg_type
        // of 1. When the type's ro0002 value is '2', that line also needs smqc_stat 2; for any
        // other ro0002 value the smqc expression yields 2 and always passes.
        dataRow.setString("list_column", "wms_ro_hd_pda_lpn.ro_code ,wms_ro_hd_pda_lpn.ro_type_code ,wms_ro_hd_pda_lpn.ro_type_name ,wms_ro_hd_pda_lpn.ro_stat ,wms_ro_hd_pda_lpn.ro_audit_stat"
            + " ,wms_ro_hd_pda_lpn.cust_code ,wms_ro_hd_pda_lpn.sup_code,wms_ro_hd_pda_lpn.is_urgent,wms_ro_hd_pda_lpn.org_code,wms_ro_hd_pda_lpn.org_name");
        dataRow.setString("list_result_column", "ro_code");
        // The value carries a direction keyword after the column name, unlike most rows here,
        // which give a bare column.
        dataRow.setString("list_sort_column", "is_urgent desc");
        add(dataRow);
                
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_ro_hd_pda_box");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "按箱号收料单列表");
        // Shares the audit and ro0017 rules of the LPN list and adds three tests. No line of the
        // header may be a material with mg_type 2 or 3. At least one line must still have
        // mtrl_ro_stat 1 and satisfy the ro0002 smqc rule. The header must also own a
        // wms_ro_lpn_dt row with scan_mode 1, a non-null ext_lpn and created_date on or after
        // current_date-180, so an LPN row created 200 days ago no longer qualifies it.
        dataRow.setString("list_table_name", "(select wms_ro_hd.global_id,wms_ro_hd.ro_code ,wms_ro_hd.ro_type_code ,wms_ro_type.ro_type_name ,wms_ro_hd.ro_stat , case when wms_ro_hd.ro_audit_stat is null then 0 else wms_ro_hd.ro_audit_stat end ro_audit_stat , \n"
            + "wms_ro_hd.cust_code ,wms_ro_hd.sup_code ,wms_ro_hd.is_urgent,wms_ro_hd.org_code,ims_org.org_name\n"
            + "from wms_ro_hd \n"
            + "left join ims_org on wms_ro_hd.org_code = ims_org.org_code \n"
            + "left join wms_ro_type on wms_ro_hd.org_code = wms_ro_type.org_code and wms_ro_hd.ro_type_code = wms_ro_type.ro_type_code \n"
            + "left join wms_ro_type_prm on wms_ro_hd.ro_type_code =wms_ro_type_prm.ro_type_code \n"
            + "  and wms_ro_hd.org_code =wms_ro_type_prm.org_code and wms_ro_type_prm.ro_prm_code ='ro0002'\n"
            + "left join wms_ro_type_prm prm0017 on wms_ro_hd.ro_type_code =prm0017.ro_type_code \n"
            + "  and wms_ro_hd.org_code =prm0017.org_code and prm0017.ro_prm_code ='ro0017'\n"
            + "where wms_ro_hd.ro_stat =1 \n"
            + "and case when ro_audit_stat is null then 0 else ro_audit_stat end  <> 3 \n"
            + "and(case when prm0017.ro_prm_value='2' then case when ro_audit_stat is null then 0 else ro_audit_stat end  else 2 end ) =2 \n"
            + "and not exists (\n"
            + "  select 1 from wms_ro_mtrl_dt\n"
            + "  where wms_ro_hd.ro_code =wms_ro_mtrl_dt.ro_code and wms_ro_mtrl_dt.org_code =wms_ro_hd.org_code\n"
            + "  and exists (select 1 from bs_mtrl where wms_ro_mtrl_dt.mtrl_code =bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code =bs_mtrl.org_code and bs_mtrl.mg_type in (2,3))\n"
            + ")\n"
            + "and exists (\n"
            + "  select 1 from wms_ro_mtrl_dt\n"
            + "  where wms_ro_hd.ro_code =wms_ro_mtrl_dt.ro_code and wms_ro_mtrl_dt.org_code =wms_ro_hd.org_code\n"
            + "  and wms_ro_mtrl_dt.mtrl_ro_stat =1\n"
            + "  and case when wms_ro_type_prm.ro_prm_value='2' then smqc_stat else 2 end =2\n"
            + ")\n"
            + "and exists (\n"
            + "  select 1 from wms_ro_lpn_dt where wms_ro_lpn_dt.ro_code=wms_ro_hd.ro_code and wms_ro_lpn_dt.org_code=wms_ro_hd.org_code and wms_ro_lpn_dt.scan_mode =1 and wms_ro_lpn_dt.ext_lpn is not null \n"
            + "  and wms_ro_lpn_dt.created_date >= current_date-180\n"
            + ")\n"
            + "and wms_ro_hd.org_code =:org_code  ) wms_ro_hd_pda_lpn");
        // The derived table for this definition is aliased wms_ro_hd_pda_lpn, and the column list
        // is written against that alias. Changing the alias at the end of list_table_name means
        // changing every prefix here as well.
        dataRow.setString("list_column", "wms_ro_hd_pda_lpn.ro_code ,wms_ro_hd_pda_lpn.ro_type_code ,wms_ro_hd_pda_lpn.ro_type_name ,wms_ro_hd_pda_lpn.ro_stat ,wms_ro_hd_pda_lpn.ro_audit_stat"
            + " ,wms_ro_hd_pda_lpn.cust_code ,wms_ro_hd_pda_lpn.sup_code,wms_ro_hd_pda_lpn.is_urgent,wms_ro_hd_pda_lpn.org_code,wms_ro_hd_pda_lpn.org_name");
        dataRow.setString("list_result_column", "ro_code");
        dataRow.setString("list_sort_column", "is_urgent desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_ro_hd_pda_mtrl");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "按物料收料单列表");
        // Differs from the LPN list only in the material test: the open line must belong to a
        // material with mg_type 2 or 3 instead of 1. A header with open lines of both kinds
        // therefore appears in this list and in the LPN list.
        dataRow.setString("list_table_name", "(select wms_ro_hd.global_id,wms_ro_hd.ro_code ,wms_ro_hd.ro_type_code ,wms_ro_type.ro_type_name ,wms_ro_hd.ro_stat ,\n"
            + " case when wms_ro_hd.ro_audit_stat is null then 0 else wms_ro_hd.ro_audit_stat end ro_audit_stat , \n"
            + "wms_ro_hd.cust_code ,wms_ro_hd.sup_code,wms_ro_hd.is_urgent,wms_ro_hd.org_code,ims_org.org_name \n"
            + "from wms_ro_hd\n"
            + "left join ims_org on wms_ro_hd.org_code = ims_org.org_code \n"
            + "left join wms_ro_type on wms_ro_hd.org_code = wms_ro_type.org_code and wms_ro_hd.ro_type_code = wms_ro_type.ro_type_code \n"
            + "left join wms_ro_type_prm on wms_ro_hd.ro_type_code =wms_ro_type_prm.ro_type_code \n"
            + "  and wms_ro_hd.org_code =wms_ro_type_prm.org_code and wms_ro_type_prm.ro_prm_code ='ro0002'\n"
            + "left join wms_ro_type_prm prm0017 on wms_ro_hd.ro_type_code =prm0017.ro_type_code \n"
            + "  and wms_ro_hd.org_code =prm0017.org_code and prm0017.ro_prm_code ='ro0017'\n"
            + "where wms_ro_hd.ro_stat =1 \n"
            + "and wms_ro_hd.org_code =:org_code \n"
            + "and case when ro_audit_stat is null then 0 else ro_audit_stat end  <> 3 \n"
            + "and(case when prm0017.ro_prm_value='2' then case when ro_audit_stat is null then 0 else ro_audit_stat end  else 2 end ) =2 \n"
            + "and exists (\n"
            + "  select 1 from wms_ro_mtrl_dt\n"
            + "  where wms_ro_hd.ro_code =wms_ro_mtrl_dt.ro_code and wms_ro_mtrl_dt.org_code =wms_ro_hd.org_code\n"
            + "  and exists (select 1 from bs_mtrl where wms_ro_mtrl_dt.mtrl_code =bs_mtrl.mtrl_code and wms_ro_mtrl_dt.org_code =bs_mtrl.org_code and bs_mtrl.mg_type in (2,3))\n"
            + "  and wms_ro_mtrl_dt.mtrl_ro_stat =1\n"
            + "  and case when wms_ro_type_prm.ro_prm_value='2' then smqc_stat else 2 end =2\n"
            + ") ) wms_ro_hd_pda_lpn");
        dataRow.setString("list_column", "wms_ro_hd_pda_lpn.ro_code ,wms_ro_hd_pda_lpn.ro_type_code ,wms_ro_hd_pda_lpn.ro_type_name ,wms_ro_hd_pda_lpn.ro_stat ,wms_ro_hd_pda_lpn.ro_audit_stat"
            + " ,wms_ro_hd_pda_lpn.cust_code ,wms_ro_hd_pda_lpn.sup_code,wms_ro_hd_pda_lpn.is_urgent,wms_ro_hd_pda_lpn.org_code,wms_ro_hd_pda_lpn.org_name");
        dataRow.setString("list_result_column", "ro_code");
        dataRow.setString("list_sort_column", "is_urgent desc");
        add(dataRow);

        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_mn");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "出库单列表");
        // Joins several user lookups to one header. Created and updated names come from the views
        // vi_created_name and vi_updated_name. Post, audit and close names come from three aliases
        // of ims_user, each matched on its own *_by column. bs_store is reached through
        // vm_store_code.
        dataRow.setString("list_table_name", "wms_mn "
            + "\nleft join bs_phase on bs_phase.org_code=wms_mn.org_code and bs_phase.phase_code =wms_mn.phase_code "
            + "\nleft join vi_bs_prod on vi_bs_prod.org_code=wms_mn.org_code and vi_bs_prod.prod_code=wms_mn.prod_code "
            + "\nleft join bs_cust on bs_cust.cust_code =wms_mn.cust_code "
            + "\nleft join bs_store on bs_store.org_code=wms_mn.org_code and bs_store.store_code=wms_mn.vm_store_code "
            + "\nleft join ims_dept on ims_dept.org_code = wms_mn.org_code and ims_dept.dept_code = wms_mn.dept_code "
            + "\nleft join ims_org on wms_mn.org_code = ims_org.org_code "
            + "\nleft join vi_created_name on wms_mn.created_by=vi_created_name.user_code "
            + "\nleft join vi_updated_name on wms_mn.updated_by=vi_updated_name.user_code "
            + "\nleft join ims_user post_user on wms_mn.post_by=post_user.user_code "
            + "\nleft join ims_user audit_user on wms_mn.audit_by=audit_user.user_code "
            + "\nleft join ims_user close_user on wms_mn.close_by=close_user.user_code"
        );
        // ims_user is joined three times, so each user_name is given its own alias (post_name,
        // audit_name, close_name). This lets the three values be told apart in the output, and the
        // same is done for vm_store_name.
        dataRow.setString("list_column", "wms_mn.pmn_code,wms_mn.pmn_type,wms_mn.ref_pmn_code,wms_mn.ref_pmn_date\n"
            + ",wms_mn.phase_code,bs_phase.phase_name\n"
            + ",wms_mn.prod_code,vi_bs_prod.prod_name,vi_bs_prod.prod_desc\n"
            + ",wms_mn.cust_code,bs_cust.cust_name\n"
            + ",wms_mn.pmn_plan_qty,wms_mn.pmn_tb_qty,wms_mn.ptm_oppt,wms_mn.fl_rule\n"
            + ",wms_mn.is_bonded\n"
            + ",wms_mn.vm_store_code,bs_store.store_name as vm_store_name\n"
            + ",wms_mn.mo_omtrl_type\n"
            + ",wms_mn.dept_code,ims_dept.dept_name\n"
            + ",wms_mn.pmn_audit_stat,wms_mn.pmn_mp_stat,wms_mn.pmn_mp_bdate,wms_mn.pmn_mp_edate\n"
            + ",wms_mn.rcv_type,wms_mn.rcv_stat,wms_mn.rcv_bdate,wms_mn.rcv_edate\n"
            + ",wms_mn.post_by,post_user.user_name as post_name,wms_mn.post_date\n"
            + ",wms_mn.audit_by,audit_user.user_name as audit_name,wms_mn.audit_date\n"
            + ",wms_mn.close_by,close_user.user_name as close_name,wms_mn.close_date\n"
            + ",wms_mn.pmn_src_type \n"
            + ",wms_mn.org_code,ims_org.org_name,wms_mn.remark \n"
            + ",wms_mn.created_by,vi_created_name.created_name,wms_mn.created_date \n"
            + ",wms_mn.updated_by,vi_updated_name.updated_name,wms_mn.updated_date");
        dataRow.setString("list_result_column", "pmn_code");
        // Returns pmn_code but orders by updated_date descending. The most recently changed
        // document comes first, whatever its code.
        dataRow.setString("list_sort_column", "updated_date desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_back_batch_wms_mn");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "批量退料-出库单列表");
        // tmp_prm uses an aggregate with no group by, so it yields exactly one row even when
        // bs_org_prm has nothing for the org, and the join on 1=1 attaches that row to every
        // wms_mn row. Its column is aliased bsp145 but holds the value of whatever code
        // :org_prm_code names. The phase setting comes from bs_phase_prm for :phase_prm_code.
        dataRow.setString("list_table_name", "(with tmp_prm as (\n" + 
                "  select max(case when org_prm_code=:org_prm_code then org_prm_value else null end) bsp145\n" + 
                "  from bs_org_prm \n" + 
                "  where org_code=:org_code \n" + 
                "    and org_prm_code=:org_prm_code\n" + 
                ")\n" + 
                "select a.* \n" + 
                "from wms_mn a \n" + 
                "  left join tmp_prm b on 1=1\n" + 
                "  left join bs_phase_prm c on a.org_code=c.org_code and a.phase_code=c.phase_code and c.phase_prm_code=:phase_prm_code \n" + 
                "where 1=1\n" + 
                "  and a.org_code=:org_code \n" + 
                "  and a.pmn_type=:pmn_type\n" + 
                "  and a.pmn_audit_stat=2\n" + 
                "  and 1=case when a.pmn_type=1 and (a.phase_code is null or a.phase_code='') or a.pmn_type<>1 \n" + 
                "  then case when  ',' || b.bsp145 || ','  like '%,' || cast(a.pmn_type as varchar(256)) ||',%'  then 1 else 0 end \n" + 
                "  else case when c.phase_prm_value like '%2%' then 1 else 0 end end \n" + 
                "and exists(\n" + 
                "select 1 \n" + 
                "from bs_mn_lpn x \n" + 
                "where a.org_code=x.org_code \n" + 
                "and a.pmn_code=x.mn_code \n" + 
                "and x.lpn_out_stat=1\n" + 
                "and x.mn_out_date between :before_date and :after_date \n" + 
                ") \n" + 
                "order by a.pmn_code) back_wms_mn");
        // Because and binds tighter than or, the routing case reads as (pmn_type 1 with a null or
        // empty phase_code) or pmn_type other than 1. Those rows pass when pmn_type appears in the
        // comma list held in bsp145. With '1,3', pmn_type 3 gives ',1,3,' like '%,3,%' and passes,
        // while 13 does not. Other rows pass when the phase value contains 2. A qualifying
        // document also needs a bs_mn_lpn row with lpn_out_stat 1 and mn_out_date between
        // :before_date and :after_date.
        dataRow.setString("list_column", "back_wms_mn.pmn_code,back_wms_mn.pmn_type,back_wms_mn.ref_pmn_code,back_wms_mn.finace_name");
        dataRow.setString("list_result_column", "pmn_code");
        // Sorts descending on pmn_code, whereas the order by written inside the derived table is
        // ascending.
        dataRow.setString("list_sort_column", "pmn_code desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_mn_pda_lpn");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "出库单列表");
        // No supplier table is joined. The where_sql only checks that wms_mn.sup_code is not null.
        dataRow.setString("list_table_name", "wms_mn\n"            
            + "left join vi_bs_prod on vi_bs_prod.org_code=wms_mn.org_code and vi_bs_prod.prod_code=wms_mn.prod_code\n"
            + "left join ims_dept on ims_dept.org_code=wms_mn.org_code and ims_dept.dept_code = wms_mn.dept_code\n"
            + "left join ims_org on wms_mn.org_code = ims_org.org_code\n"
            + "left join vi_created_name on wms_mn.created_by=vi_created_name.user_code\n"
        );
        // Apart from the optional supplier block, several conditions always apply: the
        // organisation, :pmn_type, audit status 2 and the bs_mn_mtrl exists. Inside that exists,
        // optional blocks narrow by mg_type, by per-user material permission, and by
        // audit_uncmp_qty greater than :pmn_uncmp_qty. Binding :pmn_uncmp_qty to 0, for example,
        // keeps only documents having a line with audit_uncmp_qty above 0. The last block checks
        // store permission through bs_mn_store and bs_store_power.
        dataRow.setString("where_sql", "${ and 'y'=:sup_code_not_empty and wms_mn.sup_code is not null} \n"
            + "and wms_mn.org_code=:org_code and wms_mn.pmn_type=:pmn_type and wms_mn.pmn_audit_stat=2 \n"
            + "and exists(select 1 from bs_mn_mtrl x,bs_mtrl y where x.org_code=y.org_code \n"
            + "and x.mtrl_code=y.mtrl_code and wms_mn.org_code=x.org_code and wms_mn.pmn_code=x.mn_code \n"
            + "${ and y.mg_type =:mg_type_lpn} ${ and y.mg_type !=:mg_type_not_lpn} ${ and 'y'=:apply_user_mtrl_power and exists(select 1 from bs_mtrl_user x1 where x1.org_code=y.org_code \n"
            + "and x1.mtrl_code=y.mtrl_code and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')} \n"
            + "${ and x.audit_uncmp_qty>:pmn_uncmp_qty} ) \n"
            + "${and exists(select 1 from bs_mn_store x where x.org_code=wms_mn.org_code and wms_mn.pmn_code=x.mn_code and exists (select 1 from bs_store_power \n"
            + "where bs_store_power.org_code=x.org_code and bs_store_power.store_code=x.store_code\n"
            + "and bs_store_power.ref_obj_type=:ref_obj_type and bs_store_power.ref_obj_code=:ref_obj_code and bs_store_power.is_valid='y'\n"
            + "and 'y'=:apply_user_store_power )\n"
            + ")} \n"
        );
        dataRow.setString("list_column", "wms_mn.pmn_code,wms_mn.ref_pmn_code,wms_mn.ref_pmn_date\n"
            + ",wms_mn.prod_code,vi_bs_prod.prod_name,vi_bs_prod.prod_desc\n"
            + ",wms_mn.dept_code,ims_dept.dept_name\n"
            + ",wms_mn.org_code,ims_org.org_name\n"
            + ",wms_mn.created_by,vi_created_name.created_name,wms_mn.created_date,wms_mn.updated_date"
        );        
        dataRow.setString("list_result_column", "pmn_code");
        dataRow.setString("list_sort_column", "updated_date desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_aux_pda");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "申请单列表");
        // Uses an inner join to bs_mo, so an application whose mn_code matches no order of the
        // same org is left out. Every other table is left-joined and only fills in names. bs_pl is
        // reached through the order's schedule and is null for unscheduled orders.
        dataRow.setString("list_table_name", " wms_aux \n"
            + " inner join bs_mo on wms_aux.org_code=bs_mo.org_code and wms_aux.mn_code=bs_mo.mo_code \n"
            + " left join bs_cust on bs_mo.cust_code=bs_cust.cust_code \n"
            + " left join bs_mo_sched on bs_mo_sched.org_code=bs_mo.org_code and bs_mo.mo_code=bs_mo_sched.mo_code \n"
            + " left join bs_pl on wms_aux.org_code=bs_pl.org_code and bs_mo_sched.pl_code=bs_pl.pl_code \n"
            + " left join vi_bs_prod on vi_bs_prod.org_code=wms_aux.org_code and vi_bs_prod.prod_code=bs_mo.prod_code\n"
            + " left join ims_org on wms_aux.org_code = ims_org.org_code\n"
            + " left join vi_created_name on wms_aux.created_by=vi_created_name.user_code\n"
        );

        // The material exists is unconditional: an application needs at least one wms_aux_mtrl row
        // whose material is in bs_mtrl. The :aux_by_lpn block narrows that row to mg_type 1, and
        // :aux_by_mtrl narrows it to mg_type 2 or 3. With both in force, no material could satisfy
        // both at once. The store block compares bs_store_power.ref_obj_code with :user_code.
        dataRow.setString("where_sql", " and exists ( \n"
            + " select 1 from wms_aux_mtrl x inner join  bs_mtrl y on x.org_code=y.org_code \n"
            + " and x.mtrl_code=y.mtrl_code where wms_aux.wms_aux_code=x.wms_aux_code \n"
            + " ${ and 'y'=:aux_by_lpn  and y.mg_type = 1 }\n"
            + " ${ and 'y'=:aux_by_mtrl  and y.mg_type in (2,3) }\n"
            + "${ and 'y'=:apply_user_mtrl_power and exists(select 1 from bs_mtrl_user x1 where x1.org_code=y.org_code and x1.mtrl_code=y.mtrl_code and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')} \n"
            + ") \n"
            + "${ and exists(select 1 from bs_mn_store x where x.org_code=wms_aux.org_code and wms_aux.mn_code=x.mn_code \n"
            + " and exists (select 1 from bs_store_power \n"
            + " where bs_store_power.org_code=x.org_code and bs_store_power.store_code=x.store_code \n"
            + " and bs_store_power.ref_obj_type=:ref_obj_type and bs_store_power.ref_obj_code=:user_code \n"
            + " and bs_store_power.is_valid='y' \n"
            + " and 'y'=:apply_user_store_power ) \n"
            + ")} \n"
        );
        // The order fields (mo_code, prod_code, cust_code, mo_stat, is_cancel, is_over) sit next
        // to the application's own aux_type and aux_stat. All of them come from the inner-joined
        // bs_mo.
        dataRow.setString("list_column", "" 
            + "wms_aux.wms_aux_code,bs_mo.mo_code,bs_mo.prod_code,bs_mo.cust_code,bs_mo.mo_stat\n"
            + ",vi_bs_prod.prod_name,vi_bs_prod.prod_desc\n"
            + ",bs_cust.cust_name,bs_mo_sched.pl_code,bs_pl.pl_name\n"
            + ",wms_aux.aux_type,wms_aux.aux_stat,bs_mo.is_cancel,bs_mo.is_over\n"
            + ",wms_aux.org_code,ims_org.org_name\n"
            + ",wms_aux.created_by,vi_created_name.created_name,wms_aux.created_date"
        );
        dataRow.setString("list_result_column", "wms_aux_code");
        // Sorting descending on wms_aux_code puts the highest application code first.
        dataRow.setString("list_sort_column", "wms_aux_code desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_ro_reprint");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "来料序列LPN补打申请列表");
        // Lists reprint rows keyed by lpn. There is no where_sql, so rows of every organisation
        // are candidates.
        dataRow.setString("list_table_name", "wms_ro_reprint left join ims_org on wms_ro_reprint.org_code = ims_org.org_code");
        dataRow.setString("list_column", "wms_ro_reprint.lpn,wms_ro_reprint.org_code,wms_ro_reprint.mtrl_code,wms_ro_reprint.po_code,wms_ro_reprint.lotno,wms_ro_reprint.erp_lotno,wms_ro_reprint.dc,wms_ro_reprint.mf_code,wms_ro_reprint.mf_mtrl_code,wms_ro_reprint.cust_code,wms_ro_reprint.cust_mtrl_code,wms_ro_reprint.sup_code,wms_ro_reprint.sup_mtrl_code,wms_ro_reprint.sku_code,wms_ro_reprint.rma_code,wms_ro_reprint.country_code,wms_ro_reprint.print_by,wms_ro_reprint.remark");
        dataRow.setString("list_result_column", "lpn");
        dataRow.setString("list_sort_column", "lpn");
        add(dataRow);
        
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_store_cfm_dt");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "入库确认明细列表");
        // Uses the short aliases hd, bm and io. bs_mtrl is joined through the header's mtrl_code,
        // so every detail row of one header shows the same material name.
        dataRow.setString("list_table_name", "wms_store_cfm_dt \n"
            + "left join wms_store_cfm_hd hd on hd.org_code = wms_store_cfm_dt.org_code and hd.scfm_code = wms_store_cfm_dt.scfm_code \n"
            + "left join bs_mtrl bm on bm.org_code = hd.org_code and bm.mtrl_code = hd.mtrl_code\n"
            + "left join ims_org io on io.org_code = wms_store_cfm_dt.org_code");
        // Many entries carry no table prefix. SQL resolves each such name against all joined
        // tables, so it must exist in only one of them or the query cannot be resolved. Names
        // shared by the tables, such as org_code, are given a prefix.
        dataRow.setString("list_column", "hd.scfm_code,lpn,hd.mtrl_code,bm.mtrl_name,qc_scfm_stat,qlty_stat,lpn_qty,\n"
            + "ext_lpn,qcdeal_qty,wms_store_cfm_dt.store_code,scsrc_lpn,\n"
            + "prt_md_code,scfm_class,cl_code,\n"
            + "m_qty,good_qty,bad_qty,is_qc_scfm,\n"
            + "scfm_stat_by,scfm_stat_date,is_sts,is_urgent,\n"
            + "is_scfm,scfm_by,scfm_date,ro_code,\n"
            + "src_scfm_code,wms_store_cfm_dt.remark,wms_store_cfm_dt.org_code,io.org_name ");
        dataRow.setString("list_result_column", "lpn");
        dataRow.setString("list_sort_column", "lpn");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_ts_sch_cal");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "循环盘点工厂日历列表");
        // Lists wms_ts_sch_cal rows with their bof_cdate and eof_cdate range, schcal_type and
        // ts_rejob_model. There is no filter, and the rows are sorted by schcal_code.
        dataRow.setString("list_table_name", "wms_ts_sch_cal left join ims_org on wms_ts_sch_cal.org_code = ims_org.org_code");
        dataRow.setString("list_column", "wms_ts_sch_cal.schcal_code, wms_ts_sch_cal.schcal_name, wms_ts_sch_cal.bof_cdate, wms_ts_sch_cal.eof_cdate, wms_ts_sch_cal.schcal_type, wms_ts_sch_cal.ts_rejob_model, wms_ts_sch_cal.remark,\n"
            + "wms_ts_sch_cal.org_code,ims_org.org_name");
        dataRow.setString("list_result_column", "schcal_code");
        dataRow.setString("list_sort_column", "schcal_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_ts_sch_cal_dt");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "循环盘点工厂日历仓库列表");
        dataRow.setString("list_table_name", "wms_ts_sch_cal_dt left join ims_org on wms_ts_sch_cal_dt.org_code = ims_org.org_code");
        dataRow.setString("list_column", "wms_ts_sch_cal_dt.org_code,wms_ts_sch_cal_dt.schcal_code,wms_ts_sch_cal_dt.store_code,wms_ts_sch_cal_dt.remark");
        // If a calendar has several store rows in this table, each of those rows hands back the
        // same schcal_code. store_code is the column that distinguishes them.
        dataRow.setString("list_result_column", "schcal_code");
        dataRow.setString("list_sort_column", "schcal_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_ts_sch");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "盘点方案列表");
        dataRow.setString("list_table_name", "wms_ts_sch left join ims_org on wms_ts_sch.org_code = ims_org.org_code");
        dataRow.setString("list_column", "wms_ts_sch.tss_code,wms_ts_sch.tss_name,wms_ts_sch.lp_type,wms_ts_sch.is_valid,wms_ts_sch.org_code,ims_org.org_name,wms_ts_sch.remark");
        dataRow.setString("list_result_column", "tss_code");
        dataRow.setString("list_sort_column", "tss_code");
        add(dataRow);  
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_store_cfm_hd");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "入库确认管理列表");
        dataRow.setString("list_table_name", "wms_store_cfm_hd left join ims_org on wms_store_cfm_hd.org_code = ims_org.org_code");
        dataRow.setString("list_column", "wms_store_cfm_hd.scfm_code,wms_store_cfm_hd.scfm_type,wms_store_cfm_hd.scfm_class,wms_store_cfm_hd.cl_code,wms_store_cfm_hd.mtrl_code,wms_store_cfm_hd.m_qty,wms_store_cfm_hd.good_qty,wms_store_cfm_hd.bad_qty,wms_store_cfm_hd.is_qc_scfm,wms_store_cfm_hd.scfm_stat_by,wms_store_cfm_hd.scfm_stat_date,wms_store_cfm_hd.is_sts,wms_store_cfm_hd.is_urgent,wms_store_cfm_hd.is_scfm,wms_store_cfm_hd.scfm_by,wms_store_cfm_hd.scfm_date,wms_store_cfm_hd.ro_code,wms_store_cfm_hd.src_scfm_code,wms_store_cfm_hd.remark,wms_store_cfm_hd.org_code,ims_org.org_name");
        dataRow.setString("list_result_column", "scfm_code");
        dataRow.setString("list_sort_column", "scfm_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        // Shares its display name with the preceding header definition. Only the selector code
        // separates the two.
        dataRow.setString("selector_code", "wms_store_cfm_hd_mtrl");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "入库确认管理列表");
        dataRow.setString("list_table_name", "wms_store_cfm_hd  \n"
            + "left join bs_mtrl on bs_mtrl.org_code = wms_store_cfm_hd.org_code and bs_mtrl.mtrl_code = wms_store_cfm_hd.mtrl_code \n"
            + "left join ims_org on ims_org.org_code = wms_store_cfm_hd.org_code "
        );
        // Shows bs_mtrl.mg_type of the header's material next to the header's own code, quantity
        // and cl_code. bs_mtrl is matched on org and the header's mtrl_code.
        dataRow.setString("list_column", "wms_store_cfm_hd.scfm_code,wms_store_cfm_hd.mtrl_code,wms_store_cfm_hd.cl_code,wms_store_cfm_hd.m_qty,bs_mtrl.mg_type,wms_store_cfm_hd.org_code,ims_org.org_name");
        dataRow.setString("list_result_column", "scfm_code");
        dataRow.setString("list_sort_column", "scfm_code");
        add(dataRow);
        
        
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        // Filed under system_code bs. It lists every wms_ts_hd row with no filter, while the
        // wms_ts_hd_pda definition further down applies organisation, status and material
        // conditions.
        dataRow.setString("system_code", "bs");
        dataRow.setString("selector_code", "wms_ts_hd");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "盘点单列表");
        dataRow.setString("list_table_name", "wms_ts_hd left join ims_org on wms_ts_hd.org_code = ims_org.org_code");
        dataRow.setString("list_column", "wms_ts_hd.ts_code,wms_ts_hd.ts_name,wms_ts_hd.tss_code,wms_ts_hd.ts_stat,wms_ts_hd.bof_by,wms_ts_hd.eof_by,wms_ts_hd.balanced_by,wms_ts_hd.un_ts_type,wms_ts_hd.org_code,ims_org.org_name,wms_ts_hd.remark");

        dataRow.setString("list_result_column", "ts_code");
        dataRow.setString("list_sort_column", "ts_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_ro_lpn_dt");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "收料单LPN明细列表");
        dataRow.setString("list_table_name", "wms_ro_lpn_dt left join ims_org on wms_ro_lpn_dt.org_code = ims_org.org_code");
        dataRow.setString("list_column", "wms_ro_lpn_dt.org_code,wms_ro_lpn_dt.ro_code,wms_ro_lpn_dt.lpn,wms_ro_lpn_dt.mtrl_code,wms_ro_lpn_dt.ext_lpn,wms_ro_lpn_dt.po_code,wms_ro_lpn_dt.lotno,wms_ro_lpn_dt.erp_lotno,wms_ro_lpn_dt.dc,wms_ro_lpn_dt.mf_code,wms_ro_lpn_dt.mf_mtrl_code,wms_ro_lpn_dt.cust_code,wms_ro_lpn_dt.cust_mtrl_code,wms_ro_lpn_dt.sup_code,wms_ro_lpn_dt.sup_mtrl_code,wms_ro_lpn_dt.sku_code,wms_ro_lpn_dt.rma_code,wms_ro_lpn_dt.country_code,wms_ro_lpn_dt.ro_user,wms_ro_lpn_dt.srqc_by,wms_ro_lpn_dt.prt_md_code");

        // Returns ro_code, which repeats for every LPN row of the same receiving order. Picking
        // any LPN of that order yields the same value.
        dataRow.setString("list_result_column", "ro_code");
        dataRow.setString("list_sort_column", "ro_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_ro_lpn_dt_mo");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "收料单LPN明细列表");
        // Keeps only rows of :org_code whose mtrl_code equals :prod_code, with a non-null rma_code
        // and created on or after :date1. The group by lists rma_code, global_id, org_code, seq,
        // ro_code and sub_seq, so rows merge only when all six values are equal, and global_id is
        // among them.
        dataRow.setString("list_table_name", "(select global_id,org_code,seq,ro_code,sub_seq,rma_code from wms_ro_lpn_dt where org_code=:org_code and mtrl_code=:prod_code and rma_code is not null and created_date>=:date1 \n"
            + "group by rma_code,global_id,org_code,seq,ro_code,sub_seq) wms_ro_lpn_dt\n");
        // Plain names resolve against the derived table aliased wms_ro_lpn_dt, which is the only
        // source in list_table_name.
        dataRow.setString("list_column", "org_code,ro_code,seq,sub_seq,rma_code");
        dataRow.setString("list_result_column", "rma_code");
        dataRow.setString("list_sort_column", "rma_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_ts_hd_pda");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "盘点单列表");
        // Left-joins wms_ts_sch on tss_code and org, but lists no column from it. The join changes
        // the result only if a count matches more than one scheme row.
        dataRow.setString("list_table_name", "wms_ts_hd left join wms_ts_sch on wms_ts_hd.tss_code = wms_ts_sch.tss_code and wms_ts_hd.org_code = wms_ts_sch.org_code \n");
        // Three conditions always apply: the organisation, ts_stat in (:ts_stat), and an exists on
        // wms_ts_mtrl_dt lines whose material mg_type is in (:mg_types). A line without a bs_mtrl
        // row has a null mg_type and fails the in test, so the left join behaves like an inner
        // one. Inside the exists, optional blocks filter by is_bts, by store permission on the
        // line's store_code, and by per-user material permission.
        dataRow.setString("where_sql", "and wms_ts_hd.org_code = :org_code and wms_ts_hd.ts_stat in (:ts_stat) \n"
            + "and exists (\n"
            + " select 1 from wms_ts_mtrl_dt left join bs_mtrl on wms_ts_mtrl_dt.mtrl_code = bs_mtrl.mtrl_code and wms_ts_mtrl_dt.org_code = bs_mtrl.org_code \n"
            + " where wms_ts_mtrl_dt.ts_code = wms_ts_hd.ts_code and wms_ts_mtrl_dt.org_code = wms_ts_hd.org_code and bs_mtrl.mg_type in (:mg_types) \n"
            + "${and wms_ts_mtrl_dt.is_bts = :is_bts} \n"
            + "${and 'y'=:apply_user_store_power \n"
            + "  and exists (select 1 from bs_store_power \n"
            + "   where wms_ts_mtrl_dt.org_code=bs_store_power.org_code \n"
            + "   and bs_store_power.ref_obj_type=:ref_obj_type and bs_store_power.ref_obj_code=:ref_obj_code\n"
            + "   and bs_store_power.is_valid='y' and wms_ts_mtrl_dt.store_code=bs_store_power.store_code\n"
            + ")} \n"
            + "${and 'y'=:apply_user_mtrl_power \n"
            + "  and exists(select 1 from bs_mtrl_user x \n"
            + "   where wms_ts_mtrl_dt.org_code=x.org_code and wms_ts_mtrl_dt.mtrl_code=x.mtrl_code and x.user_code=:user_code \n"
            + "   and ',' || x.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')} \n"
            + ")"
        );
        dataRow.setString("list_column", "wms_ts_hd.ts_code,wms_ts_hd.ts_name,wms_ts_hd.org_code,wms_ts_hd.tss_code,wms_ts_hd.ts_type,wms_ts_hd.ts_stat,wms_ts_hd.bof_by,wms_ts_hd.bof_tdate,wms_ts_hd.eof_by,wms_ts_hd.eof_tdate,wms_ts_hd.balanced_by,wms_ts_hd.balanced_date,wms_ts_hd.un_ts_type");

        dataRow.setString("list_result_column", "ts_code");
        dataRow.setString("list_sort_column", "ts_code");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        // Another row under system_code bs. It lists transfer documents without any where_sql.
        dataRow.setString("system_code", "bs");
        dataRow.setString("selector_code", "wms_allot");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "调拨单列表");
        // Joins bs_store and ims_org twice each under aliases. src_store is found by the
        // document's own org and src_store_code. to_org and to_store are found by to_org_code and
        // to_store_code, so the destination store is looked up inside the destination
        // organisation.
        dataRow.setString("list_table_name", "wms_allot" +
                " left join bs_store src_store on src_store.org_code = wms_allot.org_code " +
                "and src_store.store_code = wms_allot.src_store_code" +
                " left join ims_org to_org on wms_allot.to_org_code = to_org.org_code" +
                " left join bs_store to_store on to_store.org_code = wms_allot.to_org_code " +
                "and to_store.store_code = wms_allot.to_store_code" +
                " left join ims_org on wms_allot.org_code = ims_org.org_code"
        );
        // The as aliases give the two store names and the destination org name distinct output
        // names. Otherwise store_name and org_name would each appear twice.
        dataRow.setString("list_column", "wms_allot.allot_code,wms_allot.src_store_code,src_store.store_name as src_store_name,wms_allot.to_org_code,to_org.org_name as to_org_name,"
                + " wms_allot.to_store_code,to_store.store_name as to_store_name,wms_allot.allot_type,wms_allot.fl_rule,wms_allot.allot_stat,wms_allot.allot_audit_stat,"
                + " wms_allot.org_code,ims_org.org_name,wms_allot.remark");

        dataRow.setString("list_result_column", "allot_code");
        dataRow.setString("list_sort_column", "allot_code");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_allot_pda_lpn");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "调拨单列表");
        dataRow.setString("list_table_name", "wms_allot "
                        +  " left join ims_org on wms_allot.org_code = ims_org.org_code \n"
                        +  " left join ims_org to_org on wms_allot.to_org_code = to_org.org_code \n"
                        +  " left join bs_store to_store on to_store.org_code = wms_allot.to_org_code and to_store.store_code = wms_allot.to_store_code \n"
                        +  " left join bs_store src_store on src_store.org_code = wms_allot.org_code and src_store.store_code = wms_allot.src_store_code \n"
        );
        // Several conditions always apply: org :org_code, allot_audit_stat 2, allot_stat 1, 2 or
        // 3, and a wms_allot_mtrl line whose material has mg_type 1. The two self-joins on
        // wms_allot then split by is_of_allot. An 'n' document passes only with allot_stat 1 or 2,
        // and a 'y' document with 1, 2 or 3, so allot_stat 3 with is_of_allot 'n' is dropped. The
        // optional block checks permission on the source store.
        dataRow.setString("where_sql",
                " and wms_allot.org_code = :org_code and wms_allot.allot_audit_stat = 2 and wms_allot.allot_stat in(1,2,3) \n" +
                        " and exists(       select 1 from wms_allot_mtrl x,bs_mtrl y \n" +
                        "       where x.org_code=y.org_code  and x.mtrl_code=y.mtrl_code and wms_allot.org_code=x.org_code \n" +
                        "       and wms_allot.allot_code=x.allot_code and y.mg_type=1 \n" +
                        "       ${ and 'y'=:apply_user_mtrl_power \n" +
                        "       and exists(select 1 from bs_mtrl_user x1 where x.org_code=x1.org_code and x.mtrl_code=x1.mtrl_code \n" +
                        "       and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,' || :user_ctl_item ||',%')} \n" +
                        "    )  and ( exists( \n" +
                        "       select 1 from wms_allot wa where wa.is_of_allot = 'n' and wa.allot_stat in(1,2) \n" +
                        "and wa.allot_code = wms_allot.allot_code and  wa.org_code =wms_allot.org_code \n" +
                        ") \n" +
                        "   or exists( select 1 from wms_allot wall where wall.is_of_allot = 'y' and wall.allot_stat in(1,2,3) \n" +
                        "   and wall.allot_code = wms_allot.allot_code  and  wall.org_code = wms_allot.org_code )\n" +
                        "  ) \n" +
                        " ${ and exists (       select 1 from bs_store_power \n" +
                        "       where bs_store_power.org_code=src_store.org_code and bs_store_power.store_code = src_store.store_code\n" +
                        "       and bs_store_power.ref_obj_type=:ref_obj_type and bs_store_power.ref_obj_code=:ref_obj_code and bs_store_power.is_valid='y'\n" +
                        "       and 'y'=:apply_user_store_power \n" +
                        " )} \n"
        );
        dataRow.setString("list_column", " wms_allot.global_id,wms_allot.allot_code,wms_allot.allot_type,wms_allot.src_store_code,src_store.store_name as src_store_name,"
                + "wms_allot.to_org_code, wms_allot.to_store_code,to_store.store_name as to_store_name"
        );
        dataRow.setString("list_result_column", "allot_code");
        dataRow.setString("list_sort_column", "allot_code");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_pda_mtrl_store_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "仓库编码列表");
        // Returns the stores a user is granted, or all stores when none are granted. tmp_store_fp
        // keeps stores of :org_code that have a valid bs_store_power row of ref_obj_type 1 for
        // :user_code. tmp_valid_store unions those with every store of the org, but the second
        // branch is non-empty only when tmp_store_fp is empty. Two permission rows therefore give
        // two stores, and zero rows give every store of the org.
        dataRow.setString("list_table_name",
                "(with tmp_all_store as (\n" +
                        "select * from bs_store where org_code =:org_code \n" +
                        "), \n" +
                        "tmp_store_fp as (\n" +
                        "select b.* \n" +
                        "from bs_store_power a \n" +
                        "inner join tmp_all_store b on a.org_code=b.org_code and a.store_code=b.store_code \n" +
                        "where a.ref_obj_type =1 \n" +
                        "and a.ref_obj_code=:user_code \n" +
                        "and a.is_valid='y'\n" +
                        "),\n" +
                        "tmp_valid_store as (\n" +
                        "select * from tmp_store_fp\n" +
                        "union all\n" +
                        "select * \n" +
                        "from tmp_all_store \n" +
                        "where not exists(select 1 from tmp_store_fp)\n" +
                        ")\n" +
                        "select * from tmp_valid_store) wms_pda_mtrl_store_code");

        // Plain names resolve against the alias wms_pda_mtrl_store_code. Its columns are those of
        // bs_store, since every CTE selects bs_store rows.
        dataRow.setString("list_column", "org_code,store_code,store_name,store_type,ppt_type,is_virtual,is_bonded,is_valid");
        dataRow.setString("list_result_column", "store_code");
        dataRow.setString("list_sort_column", "store_code");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_allot_pda_mtrl");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "调拨单列表");
        dataRow.setString("list_table_name", " wms_allot \n"
                + " left join bs_store src_store on src_store.org_code = wms_allot.org_code and src_store.store_code = wms_allot.src_store_code \n"
                + " left join ims_org to_org on wms_allot.to_org_code = to_org.org_code \n"
                + " left join bs_store to_store on to_store.org_code = wms_allot.to_org_code and to_store.store_code = wms_allot.to_store_code\n"
                + " left join ims_org on wms_allot.org_code = ims_org.org_code \n"
        );

        // Follows the same rules as the mg_type 1 transfer list, except that the required
        // wms_allot_mtrl line must be a material with mg_type 2 or 3. A document holding both
        // kinds of lines can appear in both lists.
        dataRow.setString("where_sql", " and wms_allot.org_code = :org_code and wms_allot.allot_audit_stat = 2 and wms_allot.allot_stat in(1,2,3) \n"
                + " and exists( \n"
                + "       select 1 from wms_allot_mtrl x,bs_mtrl y \n"
                + "       where x.org_code=y.org_code and x.mtrl_code=y.mtrl_code and wms_allot.org_code=x.org_code \n"
                + "       and wms_allot.allot_code=x.allot_code and y.mg_type in (2,3) \n"
                + "       ${and 'y'=:apply_user_mtrl_power \n"
                + "       and exists(select 1 from bs_mtrl_user x1 where x.org_code=x1.org_code and x.mtrl_code=x1.mtrl_code \n"
                + "       and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,' || :user_ctl_item ||',%')} \n"
                + "    ) \n"
                + " and ( exists( \n"
                + "       select 1 from wms_allot wa where wa.is_of_allot = 'n' and wa.allot_stat in(1,2) and wa.allot_code = wms_allot.allot_code \n"
                + "       and  wa.org_code =wms_allot.org_code \n"
                + "       )" + " \n"
                + "      or exists( select 1 from wms_allot wall where wall.is_of_allot = 'y' and wall.allot_stat in(1,2,3) \n"
                + "           and wall.allot_code = wms_allot.allot_code  and  wall.org_code = wms_allot.org_code \n"
                + "       )\n"
                + "  ) \n"
                + "${ and exists ( \n"
                + "       select 1 from bs_store_power \n"
                + "       where bs_store_power.org_code=src_store.org_code and bs_store_power.store_code = src_store.store_code\n"
                + "       and bs_store_power.ref_obj_type=:ref_obj_type and bs_store_power.ref_obj_code=:ref_obj_code and bs_store_power.is_valid='y'\n"
                + "       and 'y'=:apply_user_store_power \n"
                + "       )\n"
                + "}\n"
                + ""
        );
        dataRow.setString("list_column", "" +
                "wms_allot.allot_code,wms_allot.allot_type,wms_allot.src_store_code,src_store.store_name as src_store_name,"
                + "wms_allot.to_org_code, wms_allot.to_store_code,to_store.store_name as to_store_name"
        );
        dataRow.setString("list_result_column", "allot_code");
        dataRow.setString("list_sort_column", "allot_code");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_allot_pda_pick_matter");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "调拨单列表");
        dataRow.setString("list_table_name", "wms_allot \n"
                + " left join bs_store src_store on src_store.org_code = wms_allot.org_code and src_store.store_code = wms_allot.src_store_code \n"
                + " left join ims_org to_org on wms_allot.to_org_code = to_org.org_code \n"
                + " left join bs_store to_store on to_store.org_code = wms_allot.to_org_code and to_store.store_code = wms_allot.to_store_code \n"
                + " left join ims_org on wms_allot.org_code = ims_org.org_code \n"
        );

        // Filters on the receiving side. to_org_code must equal :org_code, with audit status 2,
        // allot_stat 2 or 3, rcv_type 1 or 2 and rcv_stat 0 or 1. The permission block matches
        // bs_mtrl_user with x1.org_code fixed to :org_code, while the material line itself is tied
        // to the document through the document's own org_code.
        dataRow.setString("where_sql",
                " and wms_allot.to_org_code=:org_code and wms_allot.allot_audit_stat=2 \n" +
                        " and wms_allot.allot_stat in(2,3) and wms_allot.rcv_type in (1,2) and wms_allot.rcv_stat in (0,1) \n" +
                        " ${and 'y'=:apply_user_mtrl_power \n" +
                        " and exists(select 1 from wms_allot_mtrl y inner join bs_mtrl_user x1 on x1.org_code=:org_code and \n" +
                        " y.mtrl_code=x1.mtrl_code and x1.user_code=:user_code where wms_allot.org_code=y.org_code and \n" +
                        " wms_allot.allot_code=y.allot_code  and ',' || x1.user_ctl_range || ',' like '%,' || :user_ctl_item ||',%')} \n"
        );
        dataRow.setString("list_column", "wms_allot.allot_code,wms_allot.allot_type,wms_allot.src_store_code,src_store.store_name as src_store_name,"
                + "wms_allot.to_org_code, wms_allot.to_store_code,to_store.store_name as to_store_name"
        );
        dataRow.setString("list_result_column", "allot_code");
        dataRow.setString("list_sort_column", "allot_code");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_ptask_emp");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "拣货人员分配列表");
        // Each lookup is keyed by the assignment row's org_code except bs_cust, which is matched
        // on cust_code alone. bs_storesub needs store_code and storesub_code together.
        dataRow.setString("list_table_name", "wms_ptask_emp left join ims_org on wms_ptask_emp.org_code = ims_org.org_code \n"
                + "left join ims_user on ims_user.org_code = wms_ptask_emp.org_code and ims_user.user_code = wms_ptask_emp.ptask_by \n"
                + "left join bs_store on bs_store.org_code = wms_ptask_emp.org_code and bs_store.store_code = wms_ptask_emp.store_code \n"
                + "left join bs_storesub on bs_storesub.org_code = wms_ptask_emp.org_code and bs_storesub.store_code = wms_ptask_emp.store_code \n"
                + "and bs_storesub.storesub_code = wms_ptask_emp.storesub_code \n"
                + "left join bs_cust on bs_cust.cust_code = wms_ptask_emp.cust_code \n"
                + "left join bs_mtrl_type on bs_mtrl_type.org_code = wms_ptask_emp.org_code and bs_mtrl_type.mtype_code = wms_ptask_emp.mtype_code \n"
        );
        dataRow.setString("list_column", "wms_ptask_emp.ptask_emp_id,wms_ptask_emp.ptask_by,ims_user.user_name as ptask_name, \n"
                + "wms_ptask_emp.store_code,bs_store.store_name, wms_ptask_emp.storesub_code,bs_storesub.storesub_name, \n"
                + "wms_ptask_emp.cust_code,bs_cust.cust_name, wms_ptask_emp.mtype_code,bs_mtrl_type.mtype_name, \n"
                + "wms_ptask_emp.org_code,ims_org.org_name,wms_ptask_emp.remark \n"

        );
        // Returns org_code, so every row of one organisation hands back the same value.
        // ptask_emp_id is listed but not returned.
        dataRow.setString("list_result_column", "org_code");
        dataRow.setString("list_sort_column", "org_code");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_wave");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "波次列表");
        dataRow.setString("list_table_name", "wms_wave left join ims_org on wms_wave.org_code = ims_org.org_code ");
        dataRow.setString("list_column", "wms_wave.wave_code, wms_wave.wave_stat, wms_wave.pick_class, wms_wave.similar_rate, wms_wave.pick_stat, \n"
                + "wms_wave.pick_bof_by, wms_wave.pick_bof_date, wms_wave.pick_cmp_by, wms_wave.pick_cmp_date, wms_wave.out_pick_stat,\n"
                + "wms_wave.out_pick_bof_by, wms_wave.out_pick_bof_date, wms_wave.out_pick_cmp_by, wms_wave.out_pick_cmp_date, \n"
                + "wms_wave.org_code, ims_org.org_name, wms_wave.remark \n"
        );
        // The single ${ } block is tied to the :is_exist_wave_lpn flag. It keeps only waves that
        // own at least one wms_wave_lpn row of the same org.
        dataRow.setString("where_sql", "${ and 'y'=:is_exist_wave_lpn and exists (\n"
                + " select 1 from wms_wave_lpn \n"
                + " where wms_wave_lpn.wave_code = wms_wave.wave_code and wms_wave_lpn.org_code = wms_wave.org_code )}"
        );
        dataRow.setString("list_result_column", "wave_code");
        dataRow.setString("list_sort_column", "wave_code");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_wave_mn");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "波次单据列表");
        dataRow.setString("list_table_name", "wms_wave_mn left join ims_org on wms_wave_mn.org_code = ims_org.org_code");
        dataRow.setString("list_column", "wms_wave_mn.wave_code,wms_wave_mn.ref_code,wms_wave_mn.org_code,ims_org.org_name,wms_wave_mn.remark");

        dataRow.setString("list_result_column", "wave_code");
        dataRow.setString("list_sort_column", "wave_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_wave_pick");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "波次列表");
        // temp_wave holds waves of :org_code with wave_stat 1 and pick_stat other than 2. The
        // first branch keeps waves with no wms_wave_emp row (left join, then b1.org_code is null)
        // that include a material in (:mg_type), with an optional user permission check. The
        // second branch keeps waves assigned to :user_code that include such a material. No wave
        // satisfies both branches, so the union all adds no repeats. A wave assigned only to other
        // users appears in neither.
        dataRow.setString("list_table_name", "(with temp_wave as(\n"
                + " select * from wms_wave where org_code = :org_code and wms_wave.wave_stat = 1 and wms_wave.pick_stat <> 2\n"
                + ")\n"
                + "select a1.* \n"
                + "from temp_wave a1\n"
                + "left join wms_wave_emp b1 on b1.org_code = a1.org_code and b1.wave_code = a1.wave_code\n"
                + "where b1.org_code is null \n"
                + " and exists (\n"
                + "  select 1 from wms_wave_mtrl \n"
                + "  inner join bs_mtrl on wms_wave_mtrl.org_code = bs_mtrl.org_code and wms_wave_mtrl.mtrl_code = bs_mtrl.mtrl_code\n"
                + "   where wms_wave_mtrl.wave_code= a1.wave_code and wms_wave_mtrl.org_code = a1.org_code\n"
                + "   and bs_mtrl.mg_type in (:mg_type) \n"
                + "${ and 'y'=:apply_user_mtrl_power \n"
                + "   and exists(select 1 from bs_mtrl_user x1 where x1.org_code=wms_wave_mtrl.org_code\n" 
                + "   and x1.mtrl_code=wms_wave_mtrl.mtrl_code \n"
                + "   and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')}\n"
                + ")\n"
                + "union all \n"
                + "select a2.* \n"
                + "from temp_wave a2\n"
                + "where exists (\n"
                + " select 1 from wms_wave_emp b2 \n"
                + " where b2.org_code = a2.org_code and b2.wave_code = a2.wave_code \n"
                + " and b2.ptask_by = :user_code \n"
                + ") \n"
                + " and exists (\n"
                + "  select 1 from wms_wave_mtrl \n"
                + "  inner join bs_mtrl on wms_wave_mtrl.org_code = bs_mtrl.org_code and wms_wave_mtrl.mtrl_code = bs_mtrl.mtrl_code\n"
                + "   where wms_wave_mtrl.wave_code= a2.wave_code and wms_wave_mtrl.org_code = a2.org_code\n"
                + "   and bs_mtrl.mg_type in (:mg_type))\n"
                + ")  wms_wave_pick left join ims_org on wms_wave_pick.org_code = ims_org.org_code");

        // Prefixes use the alias wms_wave_pick given to the union result. The exception is
        // org_name, which comes from ims_org joined outside the derived table.
        dataRow.setString("list_column", "wms_wave_pick.wave_code,wms_wave_pick.wave_stat,wms_wave_pick.pick_class, \n"
                + "wms_wave_pick.similar_rate,wms_wave_pick.pick_stat,wms_wave_pick.pick_bof_by,wms_wave_pick.pick_bof_date, \n"
                + "wms_wave_pick.out_pick_stat,wms_wave_pick.out_pick_bof_by,wms_wave_pick.out_pick_bof_date,\n"
                + "wms_wave_pick.org_code,ims_org.org_name,wms_wave_pick.remark \n"
        );
        dataRow.setString("list_result_column", "wave_code");
        dataRow.setString("list_sort_column", "wave_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_wave_pick_pmn");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "出库单列表");
        // tmp_wave_mn takes the documents of wave :wave_code, and tmp_mn fetches their headers
        // from one of three sources chosen by wave_ref_type. Every type except 7, 9 and 10 comes
        // from wms_mn. Types 7 and 9 come from wms_aux joined to its bs_mo order, and type 10
        // comes from bs_mo directly. A type 7 or 9 document is listed only if it has wms_aux_mtrl
        // rows, because tmp_aux_stat is inner-joined.
        dataRow.setString("list_table_name", "(with tmp_wave_mn as (\n"
            + "  select org_code,ref_code mn_code,wave_ref_type\n"
            + "  from wms_wave_mn \n"
            + "  where org_code=:org_code\n"
            + "    and wave_code=:wave_code\n"
            + "),\n"
            + "tmp_aux_stat as (\n"
            + "  select a.org_code,a.mn_code,\n"
            + "    max(case when b.audit_cmp_qty=0 then 0  \n"
            + "      when b.audit_uncmp_qty=0 then 1  \n"
            + "    else 2 end) aux_mtrl_stat\n"
            + "  from tmp_wave_mn a \n"
            + "    inner join wms_aux_mtrl b on a.org_code=b.org_code and a.mn_code=b.wms_aux_code\n"
            + "  group by a.org_code,a.mn_code \n"
            + "),\n"
            + "tmp_mn as (\n"
            + "  select a.mn_code pmn_code,b.prod_code,b.cust_code,a.wave_ref_type,b.ref_pmn_code,\n"
            + "    b.pmn_mp_stat,b.audit_date pbdate,null pl_code  \n"
            + "  from tmp_wave_mn a \n"
            + "    inner join wms_mn b on a.org_code=b.org_code and a.mn_code=b.pmn_code\n"
            + "  where a.wave_ref_type not in (7,9,10)\n"
            + "  union all \n"
            + "  select a.mn_code pmn_code,d.prod_code,d.cust_code,a.wave_ref_type,b.mn_code ref_pmn_code,\n"
            + "    case when c.aux_mtrl_stat=0 then 0 when c.aux_mtrl_stat=2 then 1 else 2 end  pmn_mp_stat,\n"
            + "    b.audit_date pbdate,e.pl_code   \n"
            + "  from tmp_wave_mn a \n"
            + "    inner join wms_aux b on a.org_code=b.org_code and a.mn_code=b.wms_aux_code\n"
            + "    inner join tmp_aux_stat c on a.org_code=c.org_code and a.mn_code=c.mn_code\n"
            + "    inner join bs_mo d on a.org_code=d.org_code and b.mn_code=d.mo_code\n"
            + "    left join bs_mo_sched e on a.org_code=e.org_code and b.mn_code=e.mo_code\n"
            + "  where a.wave_ref_type in (7,9)\n"
            + "  union all\n"
            + "  select a.mn_code pmn_code,b.prod_code,b.cust_code,a.wave_ref_type,b.erp_mo ref_pmn_code,\n"
            + "    case when b.mtrl_mp_stat=0 then 0 when b.mtrl_mp_stat in (1,2) then 1 else 2 end mtrl_mp_stat,\n"
            + "    e.pbdate ,e.pl_code   \n"
            + "  from tmp_wave_mn a \n"
            + "    inner join bs_mo b on a.org_code=b.org_code and a.mn_code=b.mo_code\n"
            + "    left join bs_mo_sched e on a.org_code=e.org_code and a.mn_code=e.mo_code  \n"
            + "  where a.wave_ref_type in (10)\n"
            + ") \n"
            + "select row_number() over(order by pmn_code) as global_id, a.*,b.mtrl_name prod_name,b.mtrl_desc prod_desc,c.pl_name,d.cust_name\n"
            + "from tmp_mn a \n"
            + "  left join bs_mtrl b on b.org_code=:org_code and a.prod_code=b.mtrl_code\n"
            + "  left join bs_pl c on c.org_code=:org_code and a.pl_code=c.pl_code\n"
            + "  left join bs_cust d on a.cust_code=d.cust_code\n"
            + "order by a.pmn_mp_stat,a.pbdate) wms_wave_pick_pmn");
        // For types 7 and 9, each line scores 0 when audit_cmp_qty is 0, 1 when audit_uncmp_qty is
        // 0, and 2 otherwise. The maximum score is then mapped: 0 stays 0, 2 becomes 1 and 1
        // becomes 2. Lines scoring 0 and 1 therefore give status 2, and lines scoring 0 and 2 give
        // status 1. For type 10, mtrl_mp_stat 0 stays 0, 1 or 2 become 1, and others become 2. The
        // union takes its names from its first branch, so the column is pmn_mp_stat.
        dataRow.setString("list_column", "wms_wave_pick_pmn.wave_ref_type,wms_wave_pick_pmn.pmn_code,wms_wave_pick_pmn.pmn_mp_stat,"
            + "\nwms_wave_pick_pmn.ref_pmn_code, wms_wave_pick_pmn.pbdate,wms_wave_pick_pmn.prod_code,wms_wave_pick_pmn.prod_name,wms_wave_pick_pmn.prod_desc,"
            + "\nwms_wave_pick_pmn.cust_code,wms_wave_pick_pmn.cust_name,wms_wave_pick_pmn.pl_code,wms_wave_pick_pmn.pl_name\n"
        );
        // global_id is a row_number ordered by pmn_code and computed on each run. It numbers rows
        // of this result; the derived table itself is ordered by pmn_mp_stat and pbdate.
        dataRow.setString("list_result_column", "pmn_code");
        dataRow.setString("list_sort_column", "pmn_code");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_back_cfm_mo");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单列表");
        // tmp_prm pivots bs_phase_prm into one row per phase_code, using max over a case so that
        // wmsp0030 and wmsp0037 each land in their own column. The first test needs wmsp0030 to
        // contain 1. An order whose phase has no parameter row gets null there, the like yields
        // unknown, the case falls to 0 and the order is dropped. The second test lets an order
        // with no phase row through, and otherwise needs wmsp0037 to contain 1.
        dataRow.setString("list_table_name", "( with tmp_prm as (\n" + 
                "  select phase_code,  \n" + 
                "    max(case when phase_prm_code='wmsp0030' then phase_prm_value else null end) wmsp0030,\n" + 
                "    max(case when phase_prm_code='wmsp0037' then phase_prm_value else null end) wmsp0037\n" + 
                "  from bs_phase_prm \n" + 
                "  where org_code=:org_code\n" + 
                "    and phase_prm_code in('wmsp0030','wmsp0037') \n" + 
                "  group by phase_code\n" + 
                ")\n" + 
                "select a.* ,pl.pl_code,pl.pl_name,vp.prod_name\n" + 
                "from bs_mo a \n" + 
                "  left join tmp_prm b on a.phase_code=b.phase_code \n" + 
                "  left join bs_mo_sched s on a.org_code=s.org_code and a.mo_code=s.mo_code \n" + 
                "  left join bs_pl pl on s.org_code=pl.org_code and pl.pl_code=s.pl_code\n" + 
                "  left join vi_bs_prod vp on a.org_code=vp.org_code and a.prod_code=vp.prod_code\n" + 
                "where a.org_code=:org_code\n" + 
                "  and a.is_cancel='n'\n" + 
                "  and a.is_over='n'\n" + 
                "  and 1=case when b.wmsp0030 like '%1%' then 1 else 0 end\n" + 
                "  and 1=case when b.phase_code is null or b.wmsp0037 like '%1%' then 1 else 0 end\n" + 
                "  and exists(select 1 from bs_mn_lpn x where a.org_code=x.org_code and a.mo_code=x.mn_code and x.lpn_mp_stat in (1,2,3,4,6) and x.lpn_out_stat=1 and x.mn_out_date between :date1 and :date2 )\n" +  
                "order by a.mo_code ) bs_mo ");

        // The derived table also requires a bs_mn_lpn row of the order with lpn_mp_stat 1, 2, 3, 4
        // or 6, lpn_out_stat 1, and mn_out_date between :date1 and :date2. bs_mo.* is selected, so
        // columns such as wplan_code and p_qty come straight from bs_mo.
        dataRow.setString("list_column",
                "bs_mo.mo_code,bs_mo.erp_mo,bs_mo.prod_code,bs_mo.prod_name,bs_mo.pl_code,bs_mo.pl_name,bs_mo.p_qty,bs_mo.phase_code,bs_mo.wplan_code,bs_mo.org_code"
        );
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "mo_code desc");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_back_cfm_out");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "出库单列表");
        // Combines an org-level pivot (bsp146 and bsp145 in one aggregate row, joined on 1=1) with
        // a phase-level pivot (wmsp0030 and wmsp0037 per phase_code). When phase_code is null or
        // pmn_type is not 1, pmn_type must appear in both comma lists. Otherwise both phase values
        // must contain 2. For example, pmn_type 2 with bsp146 '2,5' and bsp145 '5' passes the
        // first test and fails the second.
        dataRow.setString("list_table_name", "( with tmp_prm as (\n" + 
                "  select max(case when org_prm_code='bsp146' then org_prm_value else null end) bsp146, \n" + 
                "    max(case when org_prm_code='bsp145' then org_prm_value else null end) bsp145       \n" + 
                "  from bs_org_prm \n" + 
                "  where org_code=:org_code \n" + 
                "    and org_prm_code in('bsp146','bsp145') \n" + 
                "),\n" + 
                "tmp_phase_prm as (\n" + 
                "  select phase_code,  \n" + 
                "    max(case when phase_prm_code='wmsp0030' then phase_prm_value else null end) wmsp0030, \n" + 
                "    max(case when phase_prm_code='wmsp0037' then phase_prm_value else null end) wmsp0037 \n" + 
                "  from bs_phase_prm \n" + 
                "  where org_code=:org_code \n" + 
                "    and phase_prm_code in('wmsp0030','wmsp0037') \n" + 
                "  group by phase_code\n" + 
                ")\n" + 
                "select a.*\n" + 
                "from wms_mn a \n" + 
                "  left join tmp_prm b on 1=1\n" + 
                "  left join tmp_phase_prm c on a.phase_code=c.phase_code\n" + 
                "where 1=1\n" + 
                "  and a.org_code=:org_code \n" + 
                "  and a.pmn_type=:pmn_type\n" + 
                "  and a.pmn_audit_stat=2\n" + 
                "  and 1=case when a.phase_code is null or a.pmn_type<>1 then \n" + 
                "          case when ',' || b.bsp146 || ',' like '%,' || cast(a.pmn_type as varchar(250)) ||',%' then 1 else 0 end \n" + 
                "        else case when c.wmsp0030 like '%2%' then 1 else 0 end end \n" + 
                "  and 1=case when a.phase_code is null or a.pmn_type<>1 then case when ',' || b.bsp145 || ','  like '%,' || cast(a.pmn_type as varchar(250)) || ',%' then 1 else 0 end\n" + 
                "        else case when c.wmsp0037 like '%2%' then 1 else 0 end end      \n" + 
                "and exists(select 1 from bs_mn_lpn x where a.org_code=x.org_code and a.pmn_code=x.mn_code and x.lpn_out_stat=1 \n" + 
                "and x.mn_out_date between :date1 and :date2 ) \n" + 
                "order by a.pmn_code ) wms_mn ");

        // The derived table is aliased wms_mn, the same name as the base table. These prefixes
        // refer to the filtered result.
        dataRow.setString("list_column",
                "wms_mn.pmn_code,wms_mn.ref_pmn_code,wms_mn.prod_code"
        );
        dataRow.setString("list_result_column", "pmn_code");
        dataRow.setString("list_sort_column", "pmn_code desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_back_qc_cfm_mo");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单列表");
        // Built like the wms_back_cfm_mo definition with wmsp0031 in place of wmsp0030. Its
        // bs_mn_lpn test checks lpn_mp_stat and the date range but has no lpn_out_stat condition.
        dataRow.setString("list_table_name", "( with tmp_prm as (\n" + 
                "  select phase_code,  \n" + 
                "    max(case when phase_prm_code='wmsp0031' then phase_prm_value else null end) wmsp0031,\n" + 
                "    max(case when phase_prm_code='wmsp0037' then phase_prm_value else null end) wmsp0037\n" + 
                "  from bs_phase_prm \n" + 
                "  where org_code=:org_code \n" + 
                "    and phase_prm_code in('wmsp0031','wmsp0037') \n" + 
                "  group by phase_code\n" + 
                ")\n" + 
                "select a.* ,pl.pl_code,pl.pl_name,vp.prod_name\n" + 
                "from bs_mo a \n" + 
                "  left join tmp_prm b on a.phase_code=b.phase_code \n" + 
                "  left join bs_mo_sched s on a.org_code=s.org_code and a.mo_code=s.mo_code \n" + 
                "  left join bs_pl pl on s.org_code=pl.org_code and pl.pl_code=s.pl_code\n" + 
                "  left join vi_bs_prod vp on a.org_code=vp.org_code and a.prod_code=vp.prod_code\n" + 
                "where a.org_code=:org_code\n" + 
                "  and a.is_cancel='n'\n" + 
                "  and a.is_over='n'\n" + 
                "  and 1=case when b.wmsp0031 like '%1%' then 1 else 0 end\n" + 
                "  and 1=case when b.phase_code is null or b.wmsp0037 like '%1%' then 1 else 0 end\n" + 
                "  and exists(select 1 from bs_mn_lpn x where a.org_code=x.org_code and a.mo_code=x.mn_code and x.lpn_mp_stat in (1,2,3,4,6) and x.mn_out_date between :date1 and :date2 )\n" +  
                "order by a.mo_code ) bs_mo ");

        dataRow.setString("list_column",
                "bs_mo.mo_code,bs_mo.erp_mo,bs_mo.prod_code,bs_mo.prod_name,bs_mo.pl_code,bs_mo.pl_name,bs_mo.phase_code,bs_mo.wplan_code,bs_mo.org_code"
        );
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "mo_code desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_back_batch_mtrl_mo");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "批量退料-工单列表");
        // The phase parameter code, is_cancel, is_over and the set of lpn_mp_stat values all come
        // from parameters. c.phase_type<>3 is a where test on a left-joined table, so an order
        // whose phase has no bs_phase row gets null and is dropped, as is an order whose phase has
        // type 3. The pivot column is named wmsp0037 whatever :phase_prm_code holds.
        dataRow.setString("list_table_name", "(with tmp_prm as (\n" + 
                "  select phase_code,  \n" + 
                "    max(case when phase_prm_code=:phase_prm_code then phase_prm_value else null end) wmsp0037\n" + 
                "  from bs_phase_prm \n" + 
                "  where org_code=:org_code \n" + 
                "    and phase_prm_code=:phase_prm_code\n" + 
                "  group by phase_code\n" + 
                ")\n" + 
                "select a.* ,vi_bs_prod.prod_name ,bs_pl.pl_code ,bs_pl.pl_name,vi_updated_name.updated_name \n" + 
                "from bs_mo a \n" + 
                "  left join tmp_prm b on a.phase_code=b.phase_code \n" + 
                "  left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" + 
                "  left join bs_mo_sched on bs_mo_sched.org_code = a.org_code and a.mo_code = bs_mo_sched.mo_code\n" + 
                "  left join bs_pl on bs_pl.org_code = bs_mo_sched.org_code and bs_mo_sched.pl_code = bs_pl.pl_code \n" + 
                "  left join vi_bs_prod on vi_bs_prod.org_code = a.org_code and vi_bs_prod.prod_code = a.prod_code \n" + 
                "  left join vi_updated_name on a.updated_by = vi_updated_name.user_code \n" + 
                "where a.org_code=:org_code\n" + 
                "  and a.is_cancel=:is_cancel\n" + 
                "  and a.is_over=:is_over\n" + 
                "  and c.phase_type<>3\n" + 
                "  and 1=case when b.phase_code is null or b.wmsp0037 like '%1%' then 1 else 0 end\n" + 
                "  and exists(\n" + 
                "select 1 from bs_mn_lpn x \n" + 
                "where a.org_code=x.org_code \n" + 
                "and a.mo_code=x.mn_code \n" + 
                "and x.lpn_out_stat=1\n" + 
                "and x.lpn_mp_stat in (:lpn_mp_stat) \n" + 
                "and x.mn_out_date between :before_date and :after_date \n" + 
                ")\n" + 
                "order by a.mo_code) bs_mo");

        // updated_name comes from vi_updated_name, joined on the order's updated_by. The other
        // columns come from bs_mo.* and the schedule, line and product joins.
        dataRow.setString("list_column",
                "bs_mo.mo_code,bs_mo.erp_mo,bs_mo.prod_code,bs_mo.prod_name,bs_mo.pl_code,bs_mo.pl_name,bs_mo.updated_by,bs_mo.updated_name,bs_mo.updated_date"
        );
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "mo_code desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_back_qc_cfm_out");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "出库单列表");
        // Built like the wms_back_cfm_out definition, with bsp147 and wmsp0031 in place of bsp146
        // and wmsp0030. bsp145 and wmsp0037 are tested in the same second case.
        dataRow.setString("list_table_name", "( with tmp_prm as (\n" + 
                "  select max(case when org_prm_code='bsp147' then org_prm_value else null end) bsp147, \n" + 
                "    max(case when org_prm_code='bsp145' then org_prm_value else null end) bsp145       \n" + 
                "  from bs_org_prm \n" + 
                "  where org_code=:org_code \n" + 
                "    and org_prm_code in('bsp147','bsp145') \n" + 
                "),\n" + 
                "tmp_phase_prm as (\n" + 
                "  select phase_code,  \n" + 
                "    max(case when phase_prm_code='wmsp0031' then phase_prm_value else null end) wmsp0031, \n" + 
                "    max(case when phase_prm_code='wmsp0037' then phase_prm_value else null end) wmsp0037 \n" + 
                "  from bs_phase_prm \n" + 
                "  where org_code=:org_code \n" + 
                "    and phase_prm_code in('wmsp0031','wmsp0037') \n" + 
                "  group by phase_code\n" + 
                ")\n" + 
                "select a.*\n" + 
                "from wms_mn a \n" + 
                "  left join tmp_prm b on 1=1\n" + 
                "  left join tmp_phase_prm c on a.phase_code=c.phase_code\n" + 
                "where 1=1\n" + 
                "  and a.org_code=:org_code \n" + 
                "  and a.pmn_type=:pmn_type\n" + 
                "  and a.pmn_audit_stat=2\n" + 
                "  and 1=case when a.phase_code is null or a.pmn_type<>1 then \n" + 
                "          case when ',' || b.bsp147 || ',' like '%,' || cast(a.pmn_type as varchar(250)) ||',%' then 1 else 0 end \n" + 
                "        else case when c.wmsp0031 like '%2%' then 1 else 0 end end \n" + 
                "  and 1=case when a.phase_code is null or a.pmn_type<>1 then case when ',' || b.bsp145 || ','  like '%,' || cast(a.pmn_type as varchar(250)) || ',%' then 1 else 0 end\n" + 
                "        else case when c.wmsp0037 like '%2%' then 1 else 0 end end      \n" + 
                "and exists(select 1 from bs_mn_lpn x where a.org_code=x.org_code and a.pmn_code=x.mn_code and x.lpn_out_stat=1 \n" + 
                "and x.mn_out_date between :date1 and :date2 ) \n" + 
                "order by a.pmn_code ) wms_mn ");

        dataRow.setString("list_column",
                "wms_mn.pmn_code,wms_mn.ref_pmn_code,wms_mn.prod_code"
        );
        dataRow.setString("list_result_column", "pmn_code");
        dataRow.setString("list_sort_column", "pmn_code desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_out_store_cancel_mo");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "出库取消-工单列表");
        // Selects named columns instead of a.*, so only global_id, mo_code, erp_mo, prod_code,
        // prod_name, pl_code and pl_name reach the alias cancel_bs_mo. The bs_mn_lpn test requires
        // lpn_mp_stat exactly 1, together with lpn_out_stat 1 and the :before_date to :after_date
        // window.
        dataRow.setString("list_table_name", "( with tmp_prm as (\n" + 
                "  select phase_code,  \n" + 
                "    max(case when phase_prm_code='wmsp0037' then phase_prm_value else null end) wmsp0037\n" + 
                "  from bs_phase_prm \n" + 
                "  where org_code=:org_code  \n" + 
                "    and phase_prm_code in('wmsp0037') \n" + 
                "  group by phase_code\n" + 
                ")\n" + 
                "select a.global_id,a.mo_code,a.erp_mo,a.prod_code,vbp.prod_name,bms.pl_code,bp.pl_name\n" + 
                "from bs_mo a \n" + 
                "  left join vi_bs_prod vbp on vbp.org_code = a.org_code and vbp.prod_code = a.prod_code \n" + 
                "  left join bs_mo_sched bms on bms.org_code = a.org_code and bms.mo_code = a.mo_code \n" + 
                "  left join bs_pl bp on bp.org_code = a.org_code and bp.pl_code = bms.pl_code\n" + 
                "  left join tmp_prm b on a.phase_code=b.phase_code \n" + 
                "  left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" + 
                "where a.org_code=:org_code\n" + 
                "  and a.is_cancel='n'\n" + 
                "  and a.is_over='n'\n" + 
                "  and c.phase_type<>3\n" + 
                "  and 1=case when b.phase_code is null or b.wmsp0037 like '%1%' then 1 else 0 end \n" + 
                "  and exists(\n" + 
                "   select 1 from bs_mn_lpn x where a.org_code=x.org_code and a.mo_code=x.mn_code \n" + 
                "   and x.lpn_mp_stat=1 and x.lpn_out_stat=1 and x.mn_out_date between :before_date and :after_date) \n" + 
                "order by a.mo_code ) cancel_bs_mo ");

        dataRow.setString("list_column",
                "cancel_bs_mo.mo_code,cancel_bs_mo.erp_mo,cancel_bs_mo.prod_code,cancel_bs_mo.prod_name,cancel_bs_mo.pl_code,cancel_bs_mo.pl_name"
        );
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "mo_code desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_bad_back_mtrl_no_bill_mo");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "无单据不良品退料-工单列表");
        // Written like the cancel definition above, except that lpn_mp_stat may be 1, 2, 3, 4 or
        // 6. It reuses the alias cancel_bs_mo, which its list_column refers to.
        dataRow.setString("list_table_name", "( with tmp_prm as (\n" + 
                "  select phase_code,  \n" + 
                "    max(case when phase_prm_code='wmsp0037' then phase_prm_value else null end) wmsp0037\n" + 
                "  from bs_phase_prm \n" + 
                "  where org_code=:org_code  \n" + 
                "    and phase_prm_code in('wmsp0037') \n" + 
                "  group by phase_code\n" + 
                ")\n" + 
                "select a.global_id,a.mo_code,a.erp_mo,a.prod_code,vbp.prod_name,bms.pl_code,bp.pl_name\n" + 
                "from bs_mo a \n" + 
                "  left join vi_bs_prod vbp on vbp.org_code = a.org_code and vbp.prod_code = a.prod_code \n" + 
                "  left join bs_mo_sched bms on bms.org_code = a.org_code and bms.mo_code = a.mo_code \n" + 
                "  left join bs_pl bp on bp.org_code = a.org_code and bp.pl_code = bms.pl_code\n" + 
                "  left join tmp_prm b on a.phase_code=b.phase_code \n" + 
                "  left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" + 
                "where a.org_code=:org_code\n" + 
                "  and a.is_cancel='n'\n" + 
                "  and a.is_over='n'\n" + 
                "  and c.phase_type<>3\n" + 
                "  and 1=case when b.phase_code is null or b.wmsp0037 like '%1%' then 1 else 0 end \n" + 
                "  and exists(\n" + 
                "   select 1 from bs_mn_lpn x where a.org_code=x.org_code and a.mo_code=x.mn_code \n" + 
                "   and x.lpn_mp_stat in (1,2,3,4,6) and x.lpn_out_stat=1 and x.mn_out_date between :before_date and :after_date) \n" + 
                "order by a.mo_code ) cancel_bs_mo ");

        dataRow.setString("list_column",
                "cancel_bs_mo.mo_code,cancel_bs_mo.erp_mo,cancel_bs_mo.prod_code,cancel_bs_mo.prod_name,cancel_bs_mo.pl_code,cancel_bs_mo.pl_name"
        );
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "mo_code desc");
        add(dataRow);
        
        // Reuse the previous selector definition under another selector code and name
        copySp = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        // Must run while dataRow still refers to the row just added, that is, before the next new
        // ScriptParams is assigned to it. Run later, it would start from the following definition.
        copySp.addAll(dataRow);
        // Only the code and name are set on the copy. system_code, is_valid, the SQL text and the
        // column settings are whatever addAll took from dataRow.
        copySp.setString("selector_code", "wms_back_mtrl_mo");
        copySp.setString("selector_name", "退料-工单列表");
        // The copy is passed to add as a separate object from dataRow, which was already passed to
        // add above.
        add(copySp);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_out_store_cancel_wms_mn");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "出库取消-单据列表");
        // Uses the same routing case as the batch-return document definition, with the parameter
        // codes written literally as bsp145 and wmsp0037 instead of bound parameters. Only six
        // wms_mn columns are selected into the alias out_cancel_wms_mn.
        dataRow.setString("list_table_name", "( with tmp_prm as (\n" + 
                "  select max(case when org_prm_code='bsp145' then org_prm_value else null end) bsp145\n" + 
                "  from bs_org_prm \n" + 
                "  where org_code=:org_code \n" + 
                "    and org_prm_code in('bsp145') \n" + 
                ")\n" + 
                "select a.global_id, a.pmn_code, a.pmn_type, a.prod_code, a.ref_pmn_code, a.finace_name \n" + 
                "from wms_mn a \n" + 
                "  left join tmp_prm b on 1=1\n" + 
                "  left join bs_phase_prm c on a.org_code=c.org_code and a.phase_code=c.phase_code and c.phase_prm_code='wmsp0037' \n" + 
                "where 1=1\n" + 
                "  and a.org_code=:org_code \n" + 
                "  and a.pmn_type=:pmn_type\n" + 
                "  and a.pmn_audit_stat=2\n" + 
                "  and 1=case when a.pmn_type=1 and (a.phase_code is null or a.phase_code='') or a.pmn_type<>1 \n" + 
                "       then case when  ',' || b.bsp145 || ','  like '%,' || cast(a.pmn_type as varchar(256)) ||',%'  then 1 else 0 end\n" + 
                "       else case when c.phase_prm_value like '%2%' then 1 else 0 end end \n" + 
                "and exists(\n" + 
                "  select 1 from bs_mn_lpn x where a.org_code=x.org_code and a.pmn_code=x.mn_code \n" + 
                "  and x.lpn_out_stat=1 and x.mn_out_date between :before_date and :after_date) \n" + 
                "order by a.pmn_code ) out_cancel_wms_mn");

        dataRow.setString("list_column",
                "out_cancel_wms_mn.pmn_code,out_cancel_wms_mn.pmn_type,out_cancel_wms_mn.ref_pmn_code,out_cancel_wms_mn.finace_name"
        );
        dataRow.setString("list_result_column", "pmn_code");
        dataRow.setString("list_sort_column", "pmn_code desc");
        add(dataRow);
        
        // Two copies follow, both built from this same dataRow. Both must come before dataRow is
        // reassigned at the next definition, and each changes only the code and name.
        copySp = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        copySp.addAll(dataRow);
        copySp.setString("selector_code", "wms_back_mtrl_wms_mn");
        copySp.setString("selector_name", "退料-单据列表");
        add(copySp);
        
        // Second copy of the same row, under a third selector code.
        copySp = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        copySp.addAll(dataRow);
        copySp.setString("selector_code", "wms_bad_back_mtrl_no_bill_wms_mn");
        copySp.setString("selector_name", "无单据不良品退料-单据列表");
        add(copySp);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_back_not_ims_mo");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "非IMS类工单列表");
        // Requires the order's phase to exist in bs_phase with phase_type 3, through an inner join
        // plus the test. This is the opposite of the phase_type<>3 rule in the other work-order
        // lists. The bs_mn_lpn test also requires the LPN's material to have mg_type in
        // (:mg_types), joined through bs_mtrl.
        dataRow.setString("list_table_name", "(with tmp_prm as (\n" + 
                "  select phase_code,phase_prm_value wmsp0037\n" + 
                "  from bs_phase_prm \n" + 
                "  where org_code=:org_code \n" + 
                "    and phase_prm_code='wmsp0037'   \n" + 
                ")\n" + 
                "select a.*,vbp.prod_name,bms.pl_code,bp.pl_name \n" + 
                "from bs_mo a \n" + 
                "  left join tmp_prm b on a.phase_code=b.phase_code \n" + 
                "  inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" + 
                "  left join vi_bs_prod vbp on vbp.org_code = a.org_code and vbp.prod_code = a.prod_code \n" + 
                "  left join bs_mo_sched bms on bms.org_code = a.org_code and bms.mo_code = a.mo_code \n" + 
                "  left join bs_pl bp on bp.org_code = a.org_code and bp.pl_code = bms.pl_code\n" + 
                "where a.org_code=:org_code\n" + 
                "  and a.is_cancel='n'\n" + 
                "  and a.is_over='n'\n" + 
                "  and c.phase_type=3 \n" + 
                "  and 1=case when b.phase_code is null or b.wmsp0037 like '%1%' then 1 else 0 end \n" + 
                "  and exists(select 1 from bs_mn_lpn x \n" + 
                "  inner join bs_mtrl y on x.org_code=y.org_code and x.mtrl_code=y.mtrl_code and y.mg_type in (:mg_types) \n" + 
                "  where a.org_code=x.org_code and a.mo_code=x.mn_code and  x.lpn_out_stat=1 \n" + 
                "  and x.mn_out_date between :before_date and :after_date) \n" + 
                "order by a.mo_code) not_ims_back_mo");

        dataRow.setString("list_column",
                "not_ims_back_mo.mo_code,not_ims_back_mo.erp_mo,not_ims_back_mo.prod_code,not_ims_back_mo.prod_name,not_ims_back_mo.pl_code,not_ims_back_mo.pl_name"
        );
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "mo_code desc");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_bad_back_wms_aux");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "不良品退料-申请单列表");
        // Uses wms_aux alone as the source. Every condition lives in where_sql, and only the
        // permission test sits in a ${ } block.
        dataRow.setString("list_table_name", "wms_aux \n");

        // Requires org :org_code, aux_type 1, aux_stat 2, and a wms_aux_mtrl line whose material
        // has mg_type in (:mg_types) and audit_uncmp_qty above 0. Inside the permission block, the
        // or accepts a header with handover_type 1 regardless of the bs_mtrl_user exists.
        dataRow.setString("where_sql", "and wms_aux.org_code=:org_code and wms_aux.aux_type=1 and wms_aux.aux_stat=2\n" +
                "and exists (\n" +
                " select 1 from wms_aux_mtrl left join bs_mtrl on wms_aux_mtrl.mtrl_code = bs_mtrl.mtrl_code and wms_aux_mtrl.org_code = bs_mtrl.org_code \n" +
                " where wms_aux_mtrl.wms_aux_code = wms_aux.wms_aux_code and wms_aux_mtrl.org_code = wms_aux.org_code and bs_mtrl.mg_type in (:mg_types) \n" +
                " and wms_aux_mtrl.audit_uncmp_qty > 0 \n" +
                "${and 'y'=:apply_user_mtrl_power \n" +
                " and (wms_aux.handover_type = 1 or \n" +
                " exists(select 1 from bs_mtrl_user x1 \n" +
                " where x1.org_code=wms_aux_mtrl.org_code and x1.mtrl_code=wms_aux_mtrl.mtrl_code \n" +
                " and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%'))} \n" +
                ")");

        dataRow.setString("list_column", "wms_aux.wms_aux_code,wms_aux.mn_code,wms_aux.mn_src_type,wms_aux.handover_type,wms_aux.ref_mn_date");
        dataRow.setString("list_result_column", "wms_aux_code");
        dataRow.setString("list_sort_column", "wms_aux_code");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_bad_back_confirm_wms_aux");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "不良品退料确认-申请单列表");
        dataRow.setString("list_table_name", "wms_aux \n");

        // Differs from the previous definition in two ways: aux_stat must be 3 or 4, and a second
        // exists needs a wms_aux_lpn row with in_stock_chk 'n'. The permission block belongs to
        // that LPN exists and checks the LPN's own mtrl_code. The material-line exists here has no
        // quantity condition.
        dataRow.setString("where_sql", "and wms_aux.org_code=:org_code and wms_aux.aux_type=1 and wms_aux.aux_stat in (3,4)\n" +
                "and exists (\n" +
                " select 1 from wms_aux_mtrl left join bs_mtrl on wms_aux_mtrl.mtrl_code = bs_mtrl.mtrl_code and wms_aux_mtrl.org_code = bs_mtrl.org_code \n" +
                " where wms_aux_mtrl.wms_aux_code = wms_aux.wms_aux_code and wms_aux_mtrl.org_code = wms_aux.org_code and bs_mtrl.mg_type in (:mg_types) )and exists (\n" +
                "select 1 from wms_aux_lpn where wms_aux_lpn.org_code = :org_code and wms_aux_lpn.wms_aux_code = wms_aux.wms_aux_code\n"  +
                "and wms_aux_lpn.in_stock_chk='n'\n"  +
                "${and 'y'=:apply_user_mtrl_power \n"  +
                "and exists(select 1 from bs_mtrl_user x1 \n"  +
                " where x1.org_code=wms_aux_lpn.org_code and x1.mtrl_code=wms_aux_lpn.mtrl_code \n"  +
                " and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')} \n"  +
                ")");

        dataRow.setString("list_column", "wms_aux.wms_aux_code,wms_aux.mn_code,wms_aux.mn_src_type,wms_aux.handover_type,wms_aux.ref_mn_date");
        dataRow.setString("list_result_column", "wms_aux_code");
        dataRow.setString("list_sort_column", "wms_aux_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_wave_mn_prod");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "波次单据-生产出库单列表");
        // Expands production documents (pmn_type 1, audit status 2, pmn_mp_stat 0 or 1) into their
        // bs_mn_mtrl lines. mtrl_code_ and tn_qty follow the phase's bsp0001 value, or :point_tag
        // when the document has no phase. With '0' or null, each line keeps its own code and
        // quantity. Any other value merges lines by main_code: lines of main_code M with tn_qty 5
        // and 3 both get mtrl_code_ M and tn_qty 8. point_tag records the value used.
        dataRow.setString("list_table_name", "( with tmp_mn as ( \n" + 
                "select a.org_code,org.org_name,a.pmn_code doc_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name, \n" + 
                "  null pt_code,null pt_name,null pl_code,null pl_name,c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,1 wave_ref_type,c.main_code, \n" + 
                "  case when a.phase_code is not null and (b.phase_prm_value='0' or b.phase_prm_value is null) then c.mtrl_code  \n" + 
                "       when a.phase_code is not null and b.phase_prm_value='1' then c.main_code \n" + 
                "       when a.phase_code is null and '0'=:point_tag then c.mtrl_code \n" + 
                "  else c.main_code end mtrl_code_, \n" + 
                "  case when a.phase_code is not null and (b.phase_prm_value='0' or b.phase_prm_value is null) then c.tn_qty \n" + 
                "       when a.phase_code is not null and b.phase_prm_value='1' then sum(c.tn_qty) over(partition by c.mn_code,c.main_code)   \n" + 
                "       when a.phase_code is null and '0'=:point_tag then c.tn_qty \n" + 
                "  else sum(c.tn_qty) over(partition by c.mn_code,c.main_code) end tn_qty, \n" + 
                "  case when a.phase_code is not null then cast(b.phase_prm_value as varchar(256)) else cast(:point_tag as varchar(256)) end point_tag \n" + 
                "from wms_mn a \n" + 
                "  left join bs_phase_prm b on a.org_code=b.org_code and a.phase_code=b.phase_code and b.phase_prm_code='bsp0001' \n" + 
                "  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n" + 
                "  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n" + 
                "  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n" + 
                "  left join bs_cust a2 on a.cust_code=a2.cust_code \n" + 
                "  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n" + 
                "  left join ims_org org on a.org_code=org.org_code \n" + 
                "where a.org_code=:org_code \n" + 
                "  and a.pmn_mp_stat in (0,1) \n" + 
                "  and a.pmn_type=1 \n" + 
                "  and a.pmn_audit_stat=2 \n" + 
                "),\n" + 
                "tmp_bl as (\n" + 
                "  select doc_code,mtrl_code_,main_code,sum(bl_qty) bl_qty \n" + 
                "  from (\n" + 
                "    select b.doc_code,case when b.point_tag='1' then a.main_code else a.mtrl_code end mtrl_code_,a.main_code,a.lpn_init_qty-a.bk_qty bl_qty  \n" + 
                "    from bs_mn_lpn a \n" + 
                "      inner join tmp_mn b on a.mn_code=b.doc_code and a.mtrl_code=b.mtrl_code and a.main_code=b.main_code \n" + 
                "    where a.org_code =:org_code \n" + 
                "      and a.mn_out_date between :before_date and :after_date \n" + 
                "   ) x \n" + 
                "  group by doc_code,mtrl_code_,main_code \n" + 
                "),\n" + 
                "tmp_wave as (\n" + 
                "select a.* \n" + 
                "from tmp_mn a \n" + 
                "  left join tmp_bl b on a.doc_code=b.doc_code and a.mtrl_code_=b.mtrl_code_ and a.main_code=b.main_code \n" + 
                "where a.tn_qty-case when b.doc_code is null then 0 else b.bl_qty end >0 \n" + 
                "  and not exists(select 1 \n" + 
                "from wms_wave x,wms_wave_mtrl y  \n" + 
                "where x.org_code=y.org_code \n" + 
                " and x.wave_code=y.wave_code \n" + 
                " and x.org_code=:org_code \n" + 
                " and a.doc_code=y.mn_code \n" + 
                " and a.seq=y.seq \n" + 
                " and y.created_date between :before_date and :after_date) \n" + 
                ") \n" + 
                "select row_number() over(order by doc_code) as global_id, a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n" + 
                "from tmp_wave a \n" + 
                "group by a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name) wms_wave_mn_prod ");

        // tmp_bl sums lpn_init_qty minus bk_qty of the document's LPNs out between :before_date
        // and :after_date, per doc, mtrl_code_ and main_code; LPNs of 100-0 and 50-10 give 140.
        // tmp_wave keeps lines whose tn_qty minus that sum (0 if none) is above 0, so 150 minus
        // 140 leaves 10. It also drops lines already on a wave line created in the window for the
        // same doc and seq. The group by then folds lines into one row per document, and
        // row_number runs after it, so global_id numbers documents.
        dataRow.setString("list_column", "wms_wave_mn_prod.doc_code,wms_wave_mn_prod.ref_pmn_code,\n" + 
                "wms_wave_mn_prod.prod_code,wms_wave_mn_prod.prod_name,wms_wave_mn_prod.cust_code,wms_wave_mn_prod.cust_name,\n" + 
                "wms_wave_mn_prod.phase_code,wms_wave_mn_prod.phase_name,wms_wave_mn_prod.pt_code,wms_wave_mn_prod.pt_name,\n" + 
                "wms_wave_mn_prod.pl_code,wms_wave_mn_prod.pl_name,wms_wave_mn_prod.org_code,wms_wave_mn_prod.org_name"
        );
        dataRow.setString("list_result_column", "doc_code");
        dataRow.setString("list_sort_column", "doc_code desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_wave_mn_other");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "波次单据-其它出库单列表");
        // Takes wms_mn documents of pmn_type 2 and tags their lines with wave_ref_type 2. A line
        // qualifies when its audit_uncmp_qty is above 0 and no wave line created between
        // :before_date and :after_date already holds the same doc and seq. The final group by
        // returns one row per document.
        dataRow.setString("list_table_name", "( with tmp_mn as ( \n" + 
                 "select a.org_code,org.org_name,a.pmn_code doc_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,  \n" + 
                 "  null pt_code,null pt_name,null pl_code,null pl_name,c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,2 wave_ref_type,c.tn_qty \n" + 
                 "from wms_mn a \n" + 
                 "  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n" + 
                 "  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n" + 
                 "  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n" + 
                 "  left join bs_cust a2 on a.cust_code=a2.cust_code \n" + 
                 "  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n" + 
                 "  left join ims_org org on a.org_code=org.org_code \n" + 
                 "where a.org_code=:org_code \n" + 
                 "  and a.pmn_mp_stat in (0,1) \n" + 
                 "  and a.pmn_type=2 \n" + 
                 "  and a.pmn_audit_stat=2 \n" + 
                 "  and c.audit_uncmp_qty>0 \n" + 
                 "),\n" + 
                 "tmp_wave as (\n" + 
                 "select a.* \n" + 
                 "from tmp_mn a \n" + 
                 "where not exists(select 1 \n" + 
                 "from wms_wave x,wms_wave_mtrl y \n" + 
                 "where x.org_code=y.org_code \n" + 
                 "and x.wave_code=y.wave_code  \n" + 
                 "and x.org_code=:org_code \n" + 
                 "and a.doc_code=y.mn_code \n" + 
                 "and a.seq=y.seq \n" + 
                 "and y.created_date between :before_date and :after_date)\n" + 
                 ")\n" + 
                 "select row_number() over(order by doc_code) as global_id, a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n" + 
                 "from tmp_wave a \n" + 
                 "group by a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name) wms_wave_mn_other ");

        dataRow.setString("list_column", "wms_wave_mn_other.doc_code,wms_wave_mn_other.ref_pmn_code,\n" + 
                "wms_wave_mn_other.prod_code,wms_wave_mn_other.prod_name,wms_wave_mn_other.cust_code,wms_wave_mn_other.cust_name,\n" + 
                "wms_wave_mn_other.phase_code,wms_wave_mn_other.phase_name,wms_wave_mn_other.pt_code,wms_wave_mn_other.pt_name,\n" + 
                "wms_wave_mn_other.pl_code,wms_wave_mn_other.pl_name,wms_wave_mn_other.org_code,wms_wave_mn_other.org_name"
        );
        dataRow.setString("list_result_column", "doc_code");
        dataRow.setString("list_sort_column", "doc_code desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_wave_mn_bad");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "波次单据-不良品出库单列表");
        // Same construction for pmn_type 3, tagged 3 and aliased wms_wave_mn_bad.
        dataRow.setString("list_table_name", "( with tmp_mn as (\n" + 
                "select a.org_code,org.org_name,a.pmn_code doc_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name, \n" + 
                "  null pt_code,null pt_name,null pl_code,null pl_name,c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,3 wave_ref_type,c.tn_qty \n" + 
                "from wms_mn a \n" + 
                "  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n" + 
                "  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n" + 
                "  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n" + 
                "  left join bs_cust a2 on a.cust_code=a2.cust_code \n" + 
                "  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n" + 
                "  left join ims_org org on a.org_code=org.org_code \n" + 
                "where a.org_code=:org_code \n" + 
                "  and a.pmn_mp_stat in (0,1) \n" + 
                "  and a.pmn_type=3 \n" + 
                "  and a.pmn_audit_stat=2 \n" + 
                "  and c.audit_uncmp_qty>0 \n" + 
                ") ,\n" + 
                "tmp_wave as (\n" + 
                "select a.* \n" + 
                "from tmp_mn a \n" + 
                "where not exists(select 1 \n" + 
                "from wms_wave x,wms_wave_mtrl y \n" + 
                "where x.org_code=y.org_code \n" + 
                " and x.wave_code=y.wave_code \n" + 
                " and x.org_code=:org_code \n" + 
                " and a.doc_code=y.mn_code \n" + 
                " and a.seq=y.seq \n" + 
                " and y.created_date between :before_date and :after_date) \n" + 
                ")\n" + 
                "select row_number() over(order by doc_code) as global_id, a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n" + 
                "from tmp_wave a \n" + 
                "group by a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name) wms_wave_mn_bad ");

        dataRow.setString("list_column", "wms_wave_mn_bad.doc_code,wms_wave_mn_bad.ref_pmn_code,\n" + 
                "wms_wave_mn_bad.prod_code,wms_wave_mn_bad.prod_name,wms_wave_mn_bad.cust_code,wms_wave_mn_bad.cust_name,\n" + 
                "wms_wave_mn_bad.phase_code,wms_wave_mn_bad.phase_name,wms_wave_mn_bad.pt_code,wms_wave_mn_bad.pt_name,\n" + 
                "wms_wave_mn_bad.pl_code,wms_wave_mn_bad.pl_name,wms_wave_mn_bad.org_code,wms_wave_mn_bad.org_name"
        );
        dataRow.setString("list_result_column", "doc_code");
        dataRow.setString("list_sort_column", "doc_code desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_wave_mn_sup_return");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "波次单据-供应商退货单列表");
        // Same construction for pmn_type 4, tagged 4 and aliased wms_wave_mn_sup_return.
        dataRow.setString("list_table_name", "(with tmp_mn as ( \n" + 
                "select a.org_code,org.org_name,a.pmn_code doc_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,null pt_code,null pt_name,null pl_code,null pl_name,\n" + 
                "c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,4 wave_ref_type,c.tn_qty \n" + 
                "from wms_mn a \n" + 
                "  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code  \n" + 
                "  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code  \n" + 
                "  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n" + 
                "  left join bs_cust a2 on a.cust_code=a2.cust_code \n" + 
                "  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code  \n" + 
                "  left join ims_org org on a.org_code=org.org_code \n" + 
                "where a.org_code=:org_code \n" + 
                "  and a.pmn_mp_stat in (0,1) \n" + 
                "  and a.pmn_type=4 \n" + 
                "  and a.pmn_audit_stat=2 \n" + 
                "  and c.audit_uncmp_qty>0  \n" + 
                ") ,\n" + 
                "tmp_wave as (\n" + 
                "select a.* \n" + 
                "from tmp_mn a \n" + 
                "where not exists(select 1 \n" + 
                " from wms_wave x,wms_wave_mtrl y \n" + 
                " where x.org_code=y.org_code \n" + 
                " and x.wave_code=y.wave_code \n" + 
                " and x.org_code=:org_code \n" + 
                " and a.doc_code=y.mn_code \n" + 
                " and a.seq=y.seq \n" + 
                " and y.created_date between :before_date and :after_date)\n" + 
                ")\n" + 
                "select row_number() over(order by doc_code) as global_id, a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n" + 
                "from tmp_wave a \n" + 
                "group by a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name) wms_wave_mn_sup_return ");

        dataRow.setString("list_column", "wms_wave_mn_sup_return.doc_code,wms_wave_mn_sup_return.ref_pmn_code,\n" + 
                "wms_wave_mn_sup_return.prod_code,wms_wave_mn_sup_return.prod_name,wms_wave_mn_sup_return.cust_code,wms_wave_mn_sup_return.cust_name,\n" + 
                "wms_wave_mn_sup_return.phase_code,wms_wave_mn_sup_return.phase_name,wms_wave_mn_sup_return.pt_code,wms_wave_mn_sup_return.pt_name,\n" + 
                "wms_wave_mn_sup_return.pl_code,wms_wave_mn_sup_return.pl_name,wms_wave_mn_sup_return.org_code,wms_wave_mn_sup_return.org_name"
        );
        dataRow.setString("list_result_column", "doc_code");
        dataRow.setString("list_sort_column", "doc_code desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_wave_mn_scrap");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "波次单据-报废申请单列表");
        // Same construction for pmn_type 5, tagged 5 and aliased wms_wave_mn_scrap.
        dataRow.setString("list_table_name", "(with tmp_mn as (\n" + 
                "select a.org_code,org.org_name,a.pmn_code doc_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,null pt_code,null pt_name,null pl_code,null pl_name,\n" + 
                "c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,5 wave_ref_type,c.tn_qty \n" + 
                "from wms_mn a \n" + 
                "  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n" + 
                "  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code  \n" + 
                "  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n" + 
                "  left join bs_cust a2 on a.cust_code=a2.cust_code \n" + 
                "  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n" + 
                "  left join ims_org org on a.org_code=org.org_code \n" + 
                "where a.org_code=:org_code \n" + 
                "  and a.pmn_mp_stat in (0,1) \n" + 
                "  and a.pmn_type=5 \n" + 
                "  and a.pmn_audit_stat=2 \n" + 
                "  and c.audit_uncmp_qty>0 \n" + 
                ") ,\n" + 
                "tmp_wave as (\n" + 
                "select a.* \n" + 
                "from tmp_mn a \n" + 
                "where not exists(select 1 \n" + 
                "from wms_wave x,wms_wave_mtrl y \n" + 
                "where x.org_code=y.org_code \n" + 
                " and x.wave_code=y.wave_code \n" + 
                " and x.org_code=:org_code \n" + 
                " and a.doc_code=y.mn_code  \n" + 
                " and a.seq=y.seq \n" + 
                " and y.created_date between :before_date and :after_date) \n" + 
                ")\n" + 
                "select row_number() over(order by doc_code) as global_id, a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n" + 
                "from tmp_wave a \n" + 
                "group by a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name) wms_wave_mn_scrap ");

        dataRow.setString("list_column", "wms_wave_mn_scrap.doc_code,wms_wave_mn_scrap.ref_pmn_code, \n" + 
                "wms_wave_mn_scrap.prod_code,wms_wave_mn_scrap.prod_name,wms_wave_mn_scrap.cust_code,wms_wave_mn_scrap.cust_name,\n" + 
                "wms_wave_mn_scrap.phase_code,wms_wave_mn_scrap.phase_name,wms_wave_mn_scrap.pt_code,wms_wave_mn_scrap.pt_name,\n" + 
                "wms_wave_mn_scrap.pl_code,wms_wave_mn_scrap.pl_name,wms_wave_mn_scrap.org_code,wms_wave_mn_scrap.org_name"
        );
        dataRow.setString("list_result_column", "doc_code");
        dataRow.setString("list_sort_column", "doc_code desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_wave_mn_custom");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "波次单据-自定义出库单列表");
                // Same construction for pmn_type 6, tagged 6 and aliased wms_wave_mn_custom.
                dataRow.setString("list_table_name", "( with tmp_mn as (\n" + 
                "select a.org_code,org.org_name,a.pmn_code doc_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,null pt_code,null pt_name,null pl_code,null pl_name,\n" + 
                "  c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,6 wave_ref_type,c.tn_qty \n" + 
                "from wms_mn a \n" + 
                "  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n" + 
                "  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n" + 
                "  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n" + 
                "  left join bs_cust a2 on a.cust_code=a2.cust_code \n" + 
                "  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n" + 
                "  left join ims_org org on a.org_code=org.org_code \n" + 
                "where a.org_code=:org_code \n" + 
                "  and a.pmn_mp_stat in (0,1) \n" + 
                "  and a.pmn_type=6 \n" + 
                "  and a.pmn_audit_stat=2 \n" + 
                "  and c.audit_uncmp_qty>0 \n" + 
                "),\n" + 
                "tmp_wave as (\n" + 
                "select a.* \n" + 
                "from tmp_mn a \n" + 
                "where not exists(select 1 \n" + 
                "from wms_wave x,wms_wave_mtrl y \n" + 
                "where x.org_code=y.org_code \n" + 
                " and x.wave_code=y.wave_code \n" + 
                " and x.org_code=:org_code \n" + 
                " and a.doc_code=y.mn_code \n" + 
                " and a.seq=y.seq \n" + 
                " and y.created_date between :before_date and :after_date )\n" + 
                ")\n" + 
                "select row_number() over(order by doc_code) as global_id, a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n" + 
                "from tmp_wave a \n" + 
                "group by a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name) wms_wave_mn_custom ");

        dataRow.setString("list_column", "wms_wave_mn_custom.doc_code,wms_wave_mn_custom.ref_pmn_code, \n" + 
                "wms_wave_mn_custom.prod_code,wms_wave_mn_custom.prod_name,wms_wave_mn_custom.cust_code,wms_wave_mn_custom.cust_name, \n" + 
                "wms_wave_mn_custom.phase_code,wms_wave_mn_custom.phase_name,wms_wave_mn_custom.pt_code,wms_wave_mn_custom.pt_name,\n" + 
                " wms_wave_mn_custom.pl_code,wms_wave_mn_custom.pl_name,wms_wave_mn_custom.org_code,wms_wave_mn_custom.org_name"
        );
        dataRow.setString("list_result_column", "doc_code");
        dataRow.setString("list_sort_column", "doc_code desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_wave_mn_repair");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "波次单据-维修领料单列表");
        // Draws from wms_aux rows with aux_type 2 and aux_stat 2. The inner join to bs_mo supplies
        // product, customer, phase and pt_code, and the line comes through bs_mo_sched. A line is
        // kept when audit_uncmp_qty is above 0 and either the order's include_pos is 0 or the
        // material's mtrl_spcl is neither 2 nor 3. tmp_wave filters only on existing wave lines
        // for the same doc and seq.
        dataRow.setString("list_table_name", "( with tmp_mn as (\n" + 
                "select a.org_code,org.org_name,a.wms_aux_code doc_code,e.mo_code ref_pmn_code,e.prod_code,a1.prod_name,e.cust_code,a2.cust_name,e.phase_code,a3.phase_name,e.pt_code,a4.pt_name,f.pl_code,a5.pl_name, \n" + 
                "  c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,7 wave_ref_type,c.audit_qty tn_qty,c.audit_cmp_qty bl_qty \n" + 
                "from wms_aux a \n" + 
                "  inner join wms_aux_mtrl c on a.org_code=c.org_code and a.wms_aux_code=c.wms_aux_code \n" + 
                "  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n" + 
                "  inner join bs_mo e on a.org_code=e.org_code and a.mn_code=e.mo_code \n" + 
                "  left join bs_mo_sched f on a.org_code=f.org_code and e.mo_code=f.mo_code \n" + 
                "  left join vi_bs_prod a1 on a.org_code=a1.org_code and e.prod_code=a1.prod_code \n" + 
                "  left join bs_cust a2 on e.cust_code=a2.cust_code \n" + 
                "  left join bs_phase a3 on a.org_code=a3.org_code and e.phase_code=a3.phase_code \n" + 
                "  left join bs_pt a4 on a.org_code=a4.org_code and e.pt_code=a4.pt_code  \n" + 
                "  left join bs_pl a5 on a.org_code=a5.org_code and f.pl_code=a5.pl_code  \n" + 
                "  left join ims_org org on a.org_code=org.org_code \n" + 
                "where a.org_code=:org_code \n" + 
                "  and a.aux_type=2 \n" + 
                "  and a.aux_stat=2 \n" + 
                "  and c.audit_uncmp_qty>0 \n" + 
                "  and 1=case when e.include_pos=0 or d.mtrl_spcl not in (2,3) then 1 else 0 end\n" + 
                ") ,\n" + 
                "tmp_wave as ( \n" + 
                "select * \n" + 
                "from tmp_mn a  \n" + 
                "where not exists(select 1 \n" + 
                "from wms_wave x,wms_wave_mtrl y \n" + 
                "where x.org_code=y.org_code \n" + 
                " and x.wave_code=y.wave_code  \n" + 
                " and x.org_code=:org_code \n" + 
                " and a.doc_code=y.mn_code  \n" + 
                " and a.seq=y.seq \n" + 
                " and y.created_date between :before_date and :after_date )\n" + 
                ")\n" + 
                "select row_number() over(order by doc_code) as global_id, a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n" + 
                "from tmp_wave a \n" + 
                " group by a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name) wms_wave_mn_repair ");

        dataRow.setString("list_column", "wms_wave_mn_repair.doc_code,wms_wave_mn_repair.ref_pmn_code,\n" + 
                "wms_wave_mn_repair.prod_code,wms_wave_mn_repair.prod_name,wms_wave_mn_repair.cust_code,wms_wave_mn_repair.cust_name,\n" + 
                "wms_wave_mn_repair.phase_code,wms_wave_mn_repair.phase_name,wms_wave_mn_repair.pt_code,wms_wave_mn_repair.pt_name,\n" + 
                "wms_wave_mn_repair.pl_code,wms_wave_mn_repair.pl_name,wms_wave_mn_repair.org_code,wms_wave_mn_repair.org_name"
        );
        dataRow.setString("list_result_column", "doc_code");
        dataRow.setString("list_sort_column", "doc_code desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_wave_mn_prod_supply");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "波次单据-生产补料单列表");
        // Same construction as the previous definition, with aux_type 3 and wave_ref_type 9.
        dataRow.setString("list_table_name", "( with tmp_mn as (\n" + 
                "select a.org_code,org.org_name,a.wms_aux_code doc_code,e.mo_code ref_pmn_code,e.prod_code,a1.prod_name,e.cust_code,a2.cust_name,e.phase_code,a3.phase_name,e.pt_code,a4.pt_name,f.pl_code,a5.pl_name,\n" + 
                "  c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,9 wave_ref_type,c.audit_qty tn_qty,c. audit_cmp_qty bl_qty \n" + 
                "from wms_aux a \n" + 
                "  inner join wms_aux_mtrl c on a.org_code=c.org_code and a.wms_aux_code=c.wms_aux_code \n" + 
                "  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n" + 
                "  inner join bs_mo e on a.org_code=e.org_code and a.mn_code=e.mo_code \n" + 
                "  left join bs_mo_sched f on a.org_code=f.org_code and e.mo_code=f.mo_code \n" + 
                "  left join vi_bs_prod a1 on a.org_code=a1.org_code and e.prod_code=a1.prod_code \n" + 
                "  left join bs_cust a2 on e.cust_code=a2.cust_code \n" + 
                "  left join bs_phase a3 on a.org_code=a3.org_code and e.phase_code=a3.phase_code \n" + 
                "  left join bs_pt a4 on a.org_code=a4.org_code and e.pt_code=a4.pt_code  \n" + 
                "  left join bs_pl a5 on a.org_code=a5.org_code and f.pl_code=a5.pl_code  \n" + 
                "  left join ims_org org on a.org_code=org.org_code \n" + 
                "where a.org_code=:org_code \n" + 
                "  and a.aux_type=3 \n" + 
                "  and a.aux_stat=2 \n" + 
                "  and c.audit_uncmp_qty>0 \n" + 
                "  and 1=case when e.include_pos=0 or d.mtrl_spcl not in (2,3) then 1 else 0 end \n" + 
                "),\n" + 
                "tmp_wave as (\n" + 
                "select * \n" + 
                "from tmp_mn a  \n" + 
                "where not exists(select 1 \n" + 
                " from wms_wave x,wms_wave_mtrl y \n" + 
                " where x.org_code=y.org_code \n" + 
                " and x.wave_code=y.wave_code \n" + 
                " and x.org_code=:org_code \n" + 
                " and a.doc_code=y.mn_code  \n" + 
                " and a.seq=y.seq \n" + 
                " and y.created_date between :before_date and :after_date)\n" + 
                ")\n" + 
                "select row_number() over(order by doc_code) as global_id, a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n" + 
                "from tmp_wave a \n" + 
                "group by a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name) wms_wave_mn_prod_supply \n" + 
               "");

        dataRow.setString("list_column", "wms_wave_mn_prod_supply.doc_code,wms_wave_mn_prod_supply.ref_pmn_code,\n" + 
                "wms_wave_mn_prod_supply.prod_code,wms_wave_mn_prod_supply.prod_name,wms_wave_mn_prod_supply.cust_code,wms_wave_mn_prod_supply.cust_name,\n" + 
                "wms_wave_mn_prod_supply.phase_code,wms_wave_mn_prod_supply.phase_name,wms_wave_mn_prod_supply.pt_code,wms_wave_mn_prod_supply.pt_name, \n" + 
                "wms_wave_mn_prod_supply.pl_code,wms_wave_mn_prod_supply.pl_name,wms_wave_mn_prod_supply.org_code,wms_wave_mn_prod_supply.org_name \n" 
        );
        dataRow.setString("list_result_column", "doc_code");
        dataRow.setString("list_sort_column", "doc_code desc");        
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_wave_mn_mo");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "波次单据-工单列表");
        // Builds lines from bs_mo orders with mo_stat other than 4 that are neither cancelled nor
        // over. A phase of type 2 requires is_prochk 'y' and other types pass; an order without a
        // bs_phase row fails both sides and is dropped. With bsp0001 '0' or null a line needs
        // tn_qty above 0; with '1' it needs tn_qty_s above 0; any other value rejects the line.
        // When include_pos is not 0, the material needs a bs_mo_mtrlloc row for the order and an
        // mtrl_spcl other than 2 or 3.
        dataRow.setString("list_table_name", "( with tmp_mn as (\n" +
                "  select a.org_code,org.org_name,a.mo_code doc_code,a.erp_mo ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name, \n" +
                "    a.pt_code,a4.pt_name,e.pl_code,a5.pl_name,c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,d.mtrl_lev,d.mtrl_spcl,d.mg_type,10 wave_ref_type,c.main_code,   \n" +
                "  case when b.phase_prm_value='0' or b.phase_prm_value is null then c.mtrl_code else c.main_code end mtrl_code_, \n" +
                "  case when b.phase_prm_value='0' or b.phase_prm_value is null then c.tn_qty \n" +
                "       else sum(c.tn_qty) over(partition by c.mn_code,c.main_code) end tn_qty,b.phase_prm_value point_tag \n" +
                "from bs_mo a \n" +
                "left join bs_phase_prm b on a.org_code=b.org_code and a.phase_code=b.phase_code and b.phase_prm_code='bsp0001' \n" +
                "  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.mo_code=c.mn_code \n" +
                "  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code \n" +
                "  left join bs_mo_sched e on a.org_code=e.org_code and a.mo_code=e.mo_code \n" +
                "  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n" +
                "  left join bs_cust a2 on a.cust_code=a2.cust_code \n" +
                "  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n" +
                "  left join bs_pt a4 on a.org_code=a4.org_code and a.pt_code=a4.pt_code \n" +
                "  left join bs_pl a5 on a.org_code=a5.org_code and e.pl_code=a5.pl_code  \n" +
                "  left join ims_org org on a.org_code=org.org_code \n" +
                "where a.org_code=:org_code \n" +
                "  and a.mo_stat <> 4 \n" +
                "  and a.is_cancel='n' \n" +
                "  and a.is_over='n' \n" +
                "  and 1=case when a3.phase_type=2 and a.is_prochk='y' or a3.phase_type<>2 then 1 else 0 end \n" +
                "and 1=case when (b.phase_prm_value='0' or b.phase_prm_value is null) and c.tn_qty>0 or b.phase_prm_value='1' and c.tn_qty_s>0 then 1 else 0 end \n" +
                "  and 1=case when a.include_pos=0 then 1 \n" +
                "             when exists(select 1 from bs_mo_mtrlloc x where a.org_code=x.org_code and a.mo_code=x.mo_code and c.mtrl_code=x.mtrl_code) and d.mtrl_spcl not in (2,3) then 1 \n" +
                "        else 0 end \n" +
                "),\n" +
                "tmp_bl as ( \n" +
                "  select doc_code,mtrl_code_,main_code,sum(bl_qty) bl_qty \n" +
                "  from ( \n" +
                "    select b.doc_code,case when b.point_tag='1' then a.main_code else a.mtrl_code end mtrl_code_,a.main_code,a.lpn_init_qty-a.bk_qty bl_qty \n" +
                "    from bs_mn_lpn a \n" +
                "      inner join tmp_mn b on a.mn_code=b.doc_code and a.mtrl_code=b.mtrl_code and a.main_code=b.main_code \n" +
                "    where a.org_code =:org_code \n" +
                "      and a.mn_out_date between :before_date and :after_date \n" +
                "   ) x \n" +
                "  group by doc_code,mtrl_code_,main_code \n" +
                ") ,\n" +
                "tmp_wave as ( \n" +
                "select a.*  \n" +
                "from tmp_mn a \n" +
                "  left join tmp_bl b on a.doc_code=b.doc_code and a.mtrl_code_=b.mtrl_code_ and a.main_code=b.main_code \n" +
                "where a.tn_qty-case when b.doc_code is null then 0 else b.bl_qty end >0 \n" +
                "  and not exists(select 1  \n" +
                "from wms_wave x,wms_wave_mtrl y  \n" +
                "where x.org_code=y.org_code \n" +
                " and x.wave_code=y.wave_code \n" +
                " and x.org_code=:org_code \n" +
                " and a.doc_code=y.mn_code \n" +
                " and a.seq=y.seq \n" +
                " and y.created_date between :before_date and :after_date)\n" +
                ")\n" +
                "select row_number() over(order by doc_code) as global_id, a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n" +
                "from tmp_wave a \n" +
                "group by a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name) wms_wave_mn_mo ");
        // tmp_bl and tmp_wave repeat the production-document logic. The LPN quantity (lpn_init_qty
        // minus bk_qty in the date window) is subtracted from tn_qty. Only lines with a remainder
        // and no wave line for the same doc and seq remain, folded into one row per order.
        dataRow.setString("list_column", "wms_wave_mn_mo.doc_code,wms_wave_mn_mo.ref_pmn_code, \n" +
                "wms_wave_mn_mo.prod_code,wms_wave_mn_mo.prod_name,wms_wave_mn_mo.cust_code,wms_wave_mn_mo.cust_name, \n" +
                "wms_wave_mn_mo.phase_code,wms_wave_mn_mo.phase_name,wms_wave_mn_mo.pt_code,wms_wave_mn_mo.pt_name, \n" +
                "wms_wave_mn_mo.pl_code,wms_wave_mn_mo.pl_name,wms_wave_mn_mo.org_code,wms_wave_mn_mo.org_name"
        );
        dataRow.setString("list_result_column", "doc_code");
        dataRow.setString("list_sort_column", "doc_code desc");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_wave_mn_prod_sell");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "波次单据-产品出货单列表");
        // Same construction as the single-type lists, for pmn_type 11 tagged as wave_ref_type 11,
        // with the audit_uncmp_qty test.
        dataRow.setString("list_table_name", "( with tmp_mn as (\n" + 
                "select a.org_code,org.org_name,a.pmn_code doc_code,a.ref_pmn_code,a.prod_code,a1.prod_name,a.cust_code,a2.cust_name,a.phase_code,a3.phase_name,null pt_code,null pt_name,null pl_code,null pl_name,\n" + 
                "  c.seq,c.mtrl_code,d.mtrl_name,d.mtrl_desc,11 wave_ref_type,c.tn_qty \n" + 
                "from wms_mn a \n" + 
                "  inner join bs_mn_mtrl c on a.org_code=c.org_code and a.pmn_code=c.mn_code \n" + 
                "  inner join bs_mtrl d on a.org_code=d.org_code and c.mtrl_code=d.mtrl_code  \n" + 
                "  left join vi_bs_prod a1 on a.org_code=a1.org_code and a.prod_code=a1.prod_code \n" + 
                "  left join bs_cust a2 on a.cust_code=a2.cust_code \n" + 
                "  left join bs_phase a3 on a.org_code=a3.org_code and a.phase_code=a3.phase_code \n" + 
                "  left join ims_org org on a.org_code=org.org_code \n" + 
                "where a.org_code=:org_code \n" + 
                "  and a.pmn_mp_stat in (0,1) \n" + 
                "  and a.pmn_type=11 \n" + 
                "  and a.pmn_audit_stat=2 \n" + 
                "  and c.audit_uncmp_qty>0  \n" + 
                ") ,\n" + 
                "tmp_wave as (\n" + 
                "select a.* \n" + 
                "from tmp_mn a \n" + 
                "where not exists(select 1 \n" + 
                "from wms_wave x,wms_wave_mtrl y \n" + 
                "where x.org_code=y.org_code \n" + 
                " and x.wave_code=y.wave_code \n" + 
                " and x.org_code=:org_code \n" + 
                " and a.doc_code=y.mn_code \n" + 
                " and a.seq=y.seq \n" + 
                " and y.created_date between :before_date and :after_date)\n" + 
                ")\n" + 
                "select row_number() over(order by doc_code) as global_id, a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name \n" + 
                "from tmp_wave a \n" + 
                "group by a.org_code,a.org_name,a.doc_code,a.ref_pmn_code,a.prod_code,a.prod_name,a.cust_code,a.cust_name,a.phase_code,a.phase_name,a.pt_code,a.pt_name,a.pl_code,a.pl_name) wms_wave_mn_prod_sell ");

        dataRow.setString("list_column", "wms_wave_mn_prod_sell.doc_code,wms_wave_mn_prod_sell.ref_pmn_code, \n" +
                "wms_wave_mn_prod_sell.prod_code,wms_wave_mn_prod_sell.prod_name,wms_wave_mn_prod_sell.cust_code,wms_wave_mn_prod_sell.cust_name,\n" +
                "wms_wave_mn_prod_sell.phase_code,wms_wave_mn_prod_sell.phase_name,wms_wave_mn_prod_sell.pt_code,wms_wave_mn_prod_sell.pt_name,\n" +
                "wms_wave_mn_prod_sell.pl_code,wms_wave_mn_prod_sell.pl_name,wms_wave_mn_prod_sell.org_code,wms_wave_mn_prod_sell.org_name"
        );
        dataRow.setString("list_result_column", "doc_code");
        dataRow.setString("list_sort_column", "doc_code desc");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_analy_hd");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "齐套分析主列表");
        dataRow.setString("list_table_name", "wms_analy_hd left join ims_org on wms_analy_hd.org_code = ims_org.org_code");
        dataRow.setString("list_column", "wms_analy_hd.analy_code,wms_analy_hd.analy_user,wms_analy_hd.analy_stat,wms_analy_hd.mtrlfull_cond,wms_analy_hd.prefull_cond,wms_analy_hd.three_flag,wms_analy_hd.analy_bdate,wms_analy_hd.analy_edate,wms_analy_hd.org_code,ims_org.org_name,wms_analy_hd.remark");
        dataRow.setString("list_result_column", "analy_code");
        dataRow.setString("list_sort_column", "analy_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_alloc_hd");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "物料分配主列表");
        dataRow.setString("list_table_name", "wms_alloc_hd left join ims_org on wms_alloc_hd.org_code = ims_org.org_code");
        dataRow.setString("list_column", "wms_alloc_hd.org_code,wms_alloc_hd.alloc_code,wms_alloc_hd.alloc_user,wms_alloc_hd.remark");
        dataRow.setString("list_result_column", "alloc_code");
        dataRow.setString("list_sort_column", "alloc_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_aux");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "申请单列表");
        // The inner join to bs_mo drops applications whose mn_code matches no order in the same
        // org. Department and customer names come from left joins and stay null when unmatched.
        dataRow.setString("list_table_name", "wms_aux \n"
            + "inner join bs_mo on wms_aux.org_code=bs_mo.org_code and wms_aux.mn_code=bs_mo.mo_code\n"
            + "left join ims_org on wms_aux.org_code = ims_org.org_code\n"
            + "left join bs_mo_sched on bs_mo.org_code=bs_mo_sched.org_code and bs_mo.mo_code=bs_mo_sched.mo_code\n"
            + "left join bs_pl on bs_mo_sched.org_code=bs_pl.org_code and bs_mo_sched.pl_code=bs_pl.pl_code\n"
            + "left join vi_bs_prod on vi_bs_prod.prod_code = bs_mo.prod_code and vi_bs_prod.org_code=bs_mo.org_code\n"
            + "left join bs_cust on bs_cust.cust_code  = bs_mo.cust_code\n"
            + "left join ims_dept on ims_dept.org_code  = wms_aux.org_code  and ims_dept.dept_code =wms_aux.dept_code \n"
            + "left join ims_user j on wms_aux.post_by  = j.user_code \n"
            + "left join ims_user k on wms_aux.audit_by  = k.user_code\n"
            + "left join ims_user l on wms_aux.close_by  = l.user_code"
        );
        dataRow.setString("list_column", "wms_aux.wms_aux_code,wms_aux.aux_type,wms_aux.mn_code,wms_aux.mn_src_type,wms_aux.aux_stat,wms_aux.handover_type,\n"
            + "wms_aux.ref_mn_date,wms_aux.post_by,wms_aux.audit_by,wms_aux.close_by,bs_mo_sched.pl_code,bs_mo.erp_mo,bs_mo.prod_code,vi_bs_prod.prod_name,vi_bs_prod.prod_desc,\n"
            + "bs_mo.cust_code,bs_cust.cust_name,bs_pl.pl_name,bs_mo.mo_stat,ims_dept.dept_name,wms_aux.org_code,ims_org.org_name"
        );
        dataRow.setString("list_result_column", "wms_aux_code");
        dataRow.setString("list_sort_column", "wms_aux_code");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_aux_mo_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单列表");
        // phase_tmp lists every bs_phase with its wmsp0041 value, null when unset. Open orders of
        // :org_code are kept in three cases. The first is mo_stat 4. The second is a phase of
        // phase_type 3. The third is mo_stat 2 or 3 with wmsp0041 containing the digit for the
        // mo_type: 2 for type 0, 3 for type 1, 4 for type 2. So mo_type 1 with wmsp0041 '2,3'
        // passes. An order with no phase row passes only through mo_stat 4.
        dataRow.setString("list_table_name", "(with phase_tmp as (\n" +
                "select a.phase_code,b.phase_prm_value,a.phase_type,a.org_code from bs_phase a\n" +
                "left join bs_phase_prm b on a.org_code =b.org_code and a.phase_code =b.phase_code \n" +
                "and b.phase_prm_code ='wmsp0041'\n" +
                ")\n" +
                "select b.prod_name,b.prod_desc,a.*,a.mo_code mn_code,d.cust_name,g.pl_code,h.pl_name,ims_org.org_name\n" +
                "from bs_mo a\n" +
                "left join vi_bs_prod b on b.prod_code = a.prod_code and b.org_code=a.org_code\n" +
                "left join phase_tmp c on c.org_code =a.org_code and a.phase_code =c.phase_code \n" +
                "left join bs_cust d on d.cust_code  = a.cust_code\n" +
                "left join bs_mo_sched g on g.org_code  = a.org_code  and g.mo_code =a.mo_code \n" +
                "left join bs_pl h on g.org_code  = h.org_code  and g.pl_code =h.pl_code \n" +
                "left join ims_org on a.org_code = ims_org.org_code\n" +
                "where a.org_code=:org_code and a.is_over = 'n' and a.is_cancel ='n'\n" +
                "and (\n" +
                "a.mo_stat = 4\n" +
                "or (a.mo_stat in (2,3) and a.mo_type = 0 and c.phase_prm_value like '%2%')\n" +
                "or (a.mo_stat in (2,3) and a.mo_type = 1 and c.phase_prm_value like '%3%')\n" +
                "or (a.mo_stat in (2,3) and a.mo_type = 2 and c.phase_prm_value like '%4%')\n" +
                "or c.phase_type = 3\n" +
                ")) wms_aux_mo_code"
        );
        dataRow.setString("list_column", "wms_aux_mo_code.mo_code,wms_aux_mo_code.erp_mo,wms_aux_mo_code.prod_code,wms_aux_mo_code.prod_name,wms_aux_mo_code.prod_desc,wms_aux_mo_code.cust_code,wms_aux_mo_code.cust_name,wms_aux_mo_code.pl_code,wms_aux_mo_code.pl_name,wms_aux_mo_code.mo_stat,wms_aux_mo_code.org_code,wms_aux_mo_code.org_name"
        );
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "mo_code");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_aux_mtrl_bs_mtrl");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "物料列表");
        // Wraps bs_mtrl.* with names and a stock_qty column under the alias bs_mtrl, so the
        // where_sql filters the wrapped result. stock_qty sums lpn_qty of bs_lpn_stock rows with
        // qlty_stat 2 and lpn_qty above 0, per org and material, and is 0 when no row matches. For
        // example, LPNs of 30 and 12 in qlty_stat 2 plus one of 5 in another status give 42.
        dataRow.setString("list_table_name", "(\n" +
                "select bs_mtrl.*,bs_mtrl_type.mtype_name,bs_phase.phase_name,\n" +
                "bs_sl.sl_name,ims_org.org_name,\n" +
                "(case when b.lpn_qtys is not null then b.lpn_qtys else 0 end) stock_qty \n" +
                "from bs_mtrl\n" +
                "left join bs_mtrl_type on bs_mtrl_type.org_code = bs_mtrl.org_code and bs_mtrl_type.mtype_code = bs_mtrl.mtype_code \n" +
                "left join  bs_phase on bs_mtrl.org_code = bs_phase.org_code and bs_mtrl.phase_code = bs_phase.phase_code \n" +
                "left join  bs_sl on bs_mtrl.org_code = bs_sl.org_code and bs_mtrl.sl_code = bs_sl.sl_code \n" +
                "left join ims_org on bs_mtrl.org_code =ims_org.org_code\n" +
                "left join (select sum(lpn_qty) lpn_qtys,org_code,mtrl_code \n" +
                "from bs_lpn_stock \n" +
                "where \n" +
                "qlty_stat in (2) and lpn_qty>0\n" +
                "group by org_code,mtrl_code\n" +
                ") b on b.org_code=bs_mtrl.org_code and b.mtrl_code=bs_mtrl.mtrl_code\n" +
                ") bs_mtrl"
        );
        dataRow.setString("list_column", "bs_mtrl.mtrl_code,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.mtrl_spcl,bs_mtrl.prod_model,\n" +
                "bs_mtrl.mtrl_ptype,bs_mtrl.mg_type,bs_mtrl.munit,bs_mtrl.mtrl_lev,bs_mtrl.is_use_sku,\n" +
                "bs_mtrl.mtype_code,bs_mtrl.mtype_name,bs_mtrl.phase_code,bs_mtrl.phase_name,\n" +
                "bs_mtrl.sl_code,bs_mtrl.sl_name,bs_mtrl.is_led,bs_mtrl.stock_qty,bs_mtrl.is_valid,bs_mtrl.org_code,bs_mtrl.org_name,bs_mtrl.remark"
        );
        // Always limits the list to valid materials of :org_code that appear on a bs_mn_mtrl line
        // of :mo_code. Optional blocks require tn_qty or tn_qty_s above 0 on that line, or a
        // bs_mo_mtrlloc row with mtrl_spcl other than 2 or 3. In the :abom_side block, materials
        // with mtrl_spcl other than 4 always pass. Those with mtrl_spcl 4 pass only when
        // :first_bom_side equals :bom_side, so sides 'A' and 'B' keep just the others.
        dataRow.setString("where_sql", "and bs_mtrl.org_code=:org_code \n" +
                "and bs_mtrl.is_valid='y'\n" +
                "and exists(select 1 from bs_mn_mtrl x where bs_mtrl.org_code=x.org_code and bs_mtrl.mtrl_code=x.mtrl_code\n" +
                "and x.mn_code=:mo_code\n" +
                "${and 1 = :bsp023_y and x.tn_qty>0} \n" +
                "${and 1 = :bsp023_n and x.tn_qty_s>0} \n" +
                ")\n" +
                "${and 1 =:aphase_type and exists(select 1 from bs_mo_mtrlloc x where bs_mtrl.org_code=x.org_code and bs_mtrl.mtrl_code=x.mtrl_code and x.mo_code=:mo_code) and bs_mtrl.mtrl_spcl not in (2,3) }\n" +
                "${and 1 =:abom_side and 1=case when bs_mtrl.mtrl_spcl<>4 then 1 \n" +
                "when :first_bom_side=:bom_side then 1 \n" +
                "else 0 end}");
        dataRow.setString("list_result_column", "mtrl_code");
        dataRow.setString("list_sort_column", "mtrl_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_oqc_cfm_bill");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "出库品质确认单据列表");
        // Unions bs_mo orders (wave_ref_type 10) and wms_mn documents (wave_ref_type taken from
        // pmn_type) for the organisations in :orglist. Each needs a bs_mn_lpn row out since
        // :date1, with lpn_out_stat 1 and is_out_qc 'y', whose check is pending. Pending means no
        // bs_mn_lpn_qc row matches mn_inc, or the matched row has out_qc_stat 0 and no
        // out_qc_code, since and binds before or. Both branches yield sixteen columns in the same
        // order, with nulls where a source has no value.
        dataRow.setString("list_table_name", "( select a.global_id,a.org_code,a.mo_code out_chk_code,a.erp_mo,a.prod_code,c.mtrl_name prod_name,\n"
            + "  c.mtrl_desc prod_desc,c.prod_model,a.cust_code,d.cust_name,a.pt_code,e.pt_name,b.pl_code,\n"
            + "  f.pl_name,null ref_pmn_code, 10 wave_ref_type \n"
            + "from bs_mo a \n"
            + "  left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n"
            + "  left join bs_mtrl c on a.org_code=c.org_code and a.prod_code=c.mtrl_code\n"
            + "  left join bs_cust d on a.cust_code=d.cust_code\n"
            + "  left join bs_pt e on a.org_code=e.org_code and a.pt_code=e.pt_code\n"
            + "  left join bs_pl f on a.org_code=f.org_code and b.pl_code=f.pl_code\n"
            + "where a.org_code in (:orglist)\n"
            + "  and exists(select 1 from bs_mn_lpn x left join bs_mn_lpn_qc y on x.mn_inc=y.mn_inc where a.org_code=x.org_code and a.mo_code=x.mn_code and x.mn_out_date>=:date1 and x.lpn_out_stat=1 and x.is_out_qc='y' and (y.mn_inc is null or y.out_qc_stat=0 and y.out_qc_code is null ))\n"
            + "union all\n"
            + "select a.global_id,a.org_code,a.pmn_code out_chk_code,null erp_mo,a.prod_code,c.mtrl_name prod_name,\n"
            + "  c.mtrl_desc prod_desc,c.prod_model,a.cust_code,d.cust_name,null pt_code,null pt_name,null pl_code,null pl_name,a.ref_pmn_code,a. pmn_type wave_ref_type \n"
            + "from wms_mn a \n"
            + "  left join bs_mtrl c on a.org_code=c.org_code and a.prod_code=c.mtrl_code\n"
            + "  left join bs_cust d on a.cust_code=d.cust_code\n"
            + "where a.org_code in (:orglist)\n"
            + "  and exists(select 1 from bs_mn_lpn x left join bs_mn_lpn_qc y on x.mn_inc=y.mn_inc where a.org_code=x.org_code and a.pmn_code=x.mn_code and x.mn_out_date>=:date1 and x.lpn_out_stat=1 and x.is_out_qc='y' and (y.mn_inc is null or y.out_qc_stat=0 and y.out_qc_code is null )) ) mo_mn "
        );
        dataRow.setString("list_column", "mo_mn.wave_ref_type,mo_mn.out_chk_code,mo_mn.erp_mo,mo_mn.prod_code,mo_mn.prod_name,mo_mn.prod_desc,mo_mn.prod_model,mo_mn.cust_code,mo_mn.cust_name,mo_mn.pt_code,mo_mn.pt_name,mo_mn.pl_code,mo_mn.pl_name,mo_mn.ref_pmn_code"
        );
        // out_chk_code is mo_code for orders and pmn_code for documents. Which kind the returned
        // value is follows from wave_ref_type.
        dataRow.setString("list_result_column", "out_chk_code");
        dataRow.setString("list_sort_column", "out_chk_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_bad_back_mo");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "不良品退料单工单列表");
        // Uses only the wmsp0037 pivot. An order passes when its phase has no parameter row or the
        // value contains 1. It also needs an LPN with lpn_mp_stat 1, 2, 3, 4 or 6, lpn_out_stat 1,
        // and mn_out_date between :date1 and :date2.
        dataRow.setString("list_table_name", "( with tmp_prm as (\n" + 
                "  select phase_code, \n" + 
                "    max(case when phase_prm_code='wmsp0037' then phase_prm_value else null end) wmsp0037\n" + 
                "  from bs_phase_prm \n" + 
                "  where org_code=:org_code\n" + 
                "    and phase_prm_code in ('wmsp0037') \n" + 
                "  group by phase_code\n" + 
                ")\n" + 
                "select a.* ,pl.pl_code,pl.pl_name,vp.prod_name\n" + 
                "from bs_mo a \n" + 
                "  left join tmp_prm b on a.phase_code=b.phase_code \n" + 
                "  left join bs_mo_sched s on a.org_code=s.org_code and a.mo_code=s.mo_code \n" + 
                "  left join bs_pl pl on s.org_code=pl.org_code and pl.pl_code=s.pl_code\n" + 
                "  left join vi_bs_prod vp on a.org_code=vp.org_code and a.prod_code=vp.prod_code\n" + 
                "where a.org_code=:org_code\n" + 
                "  and a.is_cancel='n'\n" + 
                "  and a.is_over='n'\n" + 
                "  and 1=case when b.phase_code is null or b.wmsp0037 like '%1%' then 1 else 0 end\n" + 
                "  and exists(select 1 from bs_mn_lpn x where a.org_code=x.org_code and a.mo_code=x.mn_code and x.lpn_mp_stat in (1,2,3,4,6) and x.lpn_out_stat=1 and x.mn_out_date between :date1 and :date2 )\n" + 
                "order by a.mo_code ) bs_mo");

        dataRow.setString("list_column",
                "bs_mo.mo_code,bs_mo.erp_mo,bs_mo.prod_code,bs_mo.prod_name,bs_mo.pl_code,bs_mo.pl_name,bs_mo.phase_code,bs_mo.wplan_code,bs_mo.org_code"
        );
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "mo_code desc");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "wms_bad_back_out");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "不良品退料单出库单列表");
        // Checks only the org-level bsp145 list. With bsp145 '1,2', a document of pmn_type 2 is
        // listed and one of pmn_type 12 is not. No phase setting is consulted.
        dataRow.setString("list_table_name", "( with tmp_prm as ( \n" + 
                "  select max(case when org_prm_code='bsp145' then org_prm_value else null end) bsp145\n" + 
                "  from bs_org_prm \n" + 
                "  where org_code=:org_code \n" + 
                "    and org_prm_code in('bsp145') \n" + 
                ")\n" + 
                "select a.*\n" + 
                "from wms_mn a \n" + 
                "  left join tmp_prm b on 1=1\n" + 
                "where 1=1\n" + 
                "  and a.org_code=:org_code \n" + 
                "  and a.pmn_type=:pmn_type\n" + 
                "  and a.pmn_audit_stat=2\n" + 
                "  and 1=case when ',' || b.bsp145 || ','  like '%,' || cast(a.pmn_type as varchar(256)) ||',%' then 1 else 0 end\n" + 
                "and exists(select 1 from bs_mn_lpn x where a.org_code=x.org_code and a.pmn_code=x.mn_code and x.lpn_out_stat=1 and x.mn_out_date between :date1 and :date2 ) \n" + 
                "order by a.pmn_code ) wms_mn");

        dataRow.setString("list_column",
                "wms_mn.pmn_code,wms_mn.ref_pmn_code,wms_mn.prod_code,wms_mn.updated_date"
        );
        dataRow.setString("list_result_column", "pmn_code");
        // Sorts on updated_date descending, so the most recently changed document is first, while
        // pmn_code is what gets returned.
        dataRow.setString("list_sort_column", "updated_date desc");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "wms");
        dataRow.setString("selector_code", "bs_store_4_authority");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "仓库列表");
        // Uses the same fallback as wms_pda_mtrl_store_code but is keyed on :ref_obj_code instead
        // of :user_code. ims_org is joined outside the derived table so that org_name can be
        // listed.
        dataRow.setString("list_table_name",
                "(with tmp_all_store as (\n" +
                        "  select * from bs_store where org_code =:org_code \n" +
                        "), \n" +
                        "tmp_store_fp as (\n" +
                        "  select b.* \n" +
                        "  from bs_store_power a \n" +
                        "    inner join tmp_all_store b on a.org_code=b.org_code and a.store_code=b.store_code \n" +
                        "  where a.ref_obj_type =1 \n" +
                        "    and a.ref_obj_code=:ref_obj_code \n" +
                        "    and a.is_valid='y'\n" +
                        "),\n" +
                        "tmp_valid_store as (\n" +
                        "  select * from tmp_store_fp\n" +
                        "  union all\n" +
                        "  select * \n" +
                        "  from tmp_all_store \n" +
                        "  where not exists(select 1 from tmp_store_fp)\n" +
                        ")\n" +
                        "select * from tmp_valid_store \n" +
                        ") bs_store left join ims_org on bs_store.org_code = ims_org.org_code"
        );
       dataRow.setString("list_column", 
           "bs_store.store_code,bs_store.store_name,bs_store.erp_store_code,bs_store.store_type,bs_store.ppt_type,bs_store.is_virtual,bs_store.is_bonded,bs_store.is_valid,bs_store.org_code,ims_org.org_name,bs_store.remark"
       );
       dataRow.setString("list_result_column", "store_code");
       dataRow.setString("list_sort_column", "store_code");
       add(dataRow);
       
       dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
       dataRow.setString("system_code", "wms");
       dataRow.setString("selector_code", "wms_erp_doc_type");
       dataRow.setString("is_valid", "y");
       dataRow.setString("selector_name", "ERP单据类型列表");
       dataRow.setString("list_table_name",
           "wms_erp_doc_type left join ims_org on wms_erp_doc_type.org_code = ims_org.org_code"
       );
      dataRow.setString("list_column", 
              "wms_erp_doc_type.erp_doc_type_code,wms_erp_doc_type.erp_doc_type_name,wms_erp_doc_type.pmn_io_type,wms_erp_doc_type.is_valid,wms_erp_doc_type.org_code,ims_org.org_name,wms_erp_doc_type.remark"
      );
      dataRow.setString("list_result_column", "erp_doc_type_code");
      dataRow.setString("list_sort_column", "erp_doc_type_code");
      add(dataRow);
      
      dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
      // Another bs row: vi_wms_mtrl joined with ims_org by org_code, with no filter, returning
      // mtrl_code.
      dataRow.setString("system_code", "bs");
      dataRow.setString("selector_code", "vi_wms_mtrl");
      dataRow.setString("is_valid", "y");
      dataRow.setString("selector_name", "物料列表");
      dataRow.setString("list_table_name",
          "vi_wms_mtrl left join ims_org on vi_wms_mtrl.org_code = ims_org.org_code \n"
      );
     dataRow.setString("list_column", 
             "vi_wms_mtrl.mtrl_code,vi_wms_mtrl.mtrl_name,vi_wms_mtrl.mtrl_desc,vi_wms_mtrl.mtrl_ptype,vi_wms_mtrl.is_bonded,vi_wms_mtrl.is_valid,vi_wms_mtrl.org_code,ims_org.org_name,vi_wms_mtrl.remark"
     );
     dataRow.setString("list_result_column", "mtrl_code");
     dataRow.setString("list_sort_column", "mtrl_code");
     add(dataRow);
     
     dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
     dataRow.setString("system_code", "wms");
     dataRow.setString("selector_code", "wms_queue_unlock");
     dataRow.setString("is_valid", "y");
     dataRow.setString("selector_name", "单据列表");
     // tmp_swh takes queue rows of :org_code with is_del equal to :is_del, queue_status 0, 1 or 2,
     // and creation between :date1 and :date2. It keeps only rows whose bs_lpn_stock LPN has
     // lpn_lock_type 5 or 6, grouped so each swhsrc_type and ref_code pair appears once. The
     // schedule is then looked up by treating doc_code as an order code, so pl_code, pl_name and
     // global_id are null for a document without a bs_mo_sched row.
     dataRow.setString("list_table_name", " ( with tmp_swh as (\n"
         + "  select a.swhsrc_type,a.ref_code doc_code\n"
         + "  from wms_swh_queue a \n"
         + "    inner join bs_lpn_stock b on a.lpn_id=b.lpn_id\n"
         + "  where a.org_code=:org_code\n"
         + "    and a.is_del=:is_del\n"
         + "    and a.queue_status in (0,1,2)\n"
         + "    and b.lpn_lock_type in (5,6)\n"
         + "    and a.created_date between :date1 and :date2 \n"
         + "  group by a.swhsrc_type,a.ref_code\n"
         + " )\n"
         + " select a.*,b.pl_code,c.pl_name,b.global_id\n"
         + " from tmp_swh a \n"
         + "  left join bs_mo_sched b on b.org_code=:org_code and a.doc_code=b.mo_code\n"
         + "  left join bs_pl c on c.org_code=:org_code and b.pl_code=c.pl_code) wms_queue_unlock\n");
     // Plain names resolve against the alias wms_queue_unlock. swhsrc_type and doc_code come from
     // tmp_swh, and pl_code and pl_name come from the schedule lookup.
     dataRow.setString("list_column", "swhsrc_type,doc_code,pl_code,pl_name");
     dataRow.setString("list_result_column", "doc_code");
     dataRow.setString("list_sort_column", "doc_code");
     add(dataRow);

     dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
     dataRow.setString("system_code", "wms");
     dataRow.setString("selector_code", "wms_ro_mtrl_dt");
     dataRow.setString("is_valid", "y");
     dataRow.setString("selector_name", "收料单物料列表");
     // Computes mtrl_qtys as m_qty plus g_qty minus ac_qty, so 10 + 2 - 4 = 8. MSD level data
     // comes through bs_mtrl_msd and bs_msd_lv, supplier and customer come from the receiving
     // header, and the SKU name comes from mtrl_code plus sku_code. There is no where_sql, so
     // lines of every order and organisation are candidates.
     dataRow.setString("list_table_name",
             " (select a.* ,b.mg_type,b.mtrl_name ,b.mtrl_desc,b.is_led,b.is_msd,d.msd_lv_code ,\n" +
                     "d.msd_lv_name,b.pack_qty,b.munit ,e.sup_code ,f.sup_name ,e.cust_code ,\n" +
                     "g.cust_name ,h.sku_name ,a.m_qty +a.g_qty -a.ac_qty mtrl_qtys,i.org_name,\n" +
                     "b.is_use_sku \n" +
                     "from wms_ro_mtrl_dt a \n" +
                     "left join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \n" +
                     "left join bs_mtrl_msd c on b.org_code = c.org_code and b.mtrl_code = c.mtrl_code \n" +
                     "left join bs_msd_lv d on b.org_code = d.org_code and d.msd_lv_code = c.msd_lv_code \n" +
                     "left join wms_ro_hd e on e.org_code =a.org_code and e.ro_code =a.ro_code \n" +
                     "left join bs_sup f on  e.sup_code =f.sup_code \n" +
                     "left join bs_cust g on g.cust_code =e.cust_code \n" +
                     "left join bs_mtrl_sku_hd h on h.org_code =a.org_code and h.mtrl_code =a.mtrl_code and h.sku_code =a.sku_code \n" +
                     "left join ims_org i on i.org_code =a.org_code \n" +
                     ") a\n");
     dataRow.setString("list_column", "a.global_id,a.ro_code,a.po_code,a.mg_type,a.mtrl_code ,a.mtrl_name ,a.mtrl_desc,a.mtrl_qtys,a.pack_qty,a.is_led,a.is_msd,a.msd_lv_code ,a.msd_lv_name,a.munit ,a.sup_code ,a.sup_name ,\na.cust_code,a.cust_name ,a.is_use_sku,a.sku_code,a.sku_name ,a.mtrl_ro_stat,a.org_code,a.org_name ");
     dataRow.setString("list_result_column", "mtrl_code");
     dataRow.setString("list_sort_column", "mtrl_code");
     add(dataRow);
     
     dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
     dataRow.setString("system_code", "wms");
     dataRow.setString("selector_code", "wms_store_cfm_dt_scfm_id");
     dataRow.setString("is_valid", "y");
     dataRow.setString("selector_name", "入库确认明细列表");
     // Joins wms_store_cfm_dt_mas on scfm_id alone, and bs_store on both org and store_code.
     dataRow.setString("list_table_name", " wms_store_cfm_dt\n"
         + "left join bs_store bs on bs.org_code = wms_store_cfm_dt.org_code and bs.store_code = wms_store_cfm_dt.store_code\n"
         + "left join wms_store_cfm_dt_mas on wms_store_cfm_dt.scfm_id=wms_store_cfm_dt_mas.scfm_id");
     // The only filter is a ${ } block that matches ext_lpn to :scan_lpn.
     dataRow.setString("where_sql", "${and wms_store_cfm_dt.ext_lpn=:scan_lpn }\n");
     dataRow.setString("list_column", "wms_store_cfm_dt.scfm_id,wms_store_cfm_dt.lpn ,wms_store_cfm_dt.lpn_qty ,wms_store_cfm_dt.qcdeal_qty ,wms_store_cfm_dt.qlty_stat \n" +
             ",wms_store_cfm_dt.qc_scfm_stat ,wms_store_cfm_dt.ext_lpn ,wms_store_cfm_dt.store_code ,wms_store_cfm_dt.scsrc_lpn \n" +
             ",bs.store_name\n" +
             ",wms_store_cfm_dt_mas.heat_code,wms_store_cfm_dt_mas.heat_lotno,wms_store_cfm_dt_mas.cast_no,wms_store_cfm_dt_mas.frgd_lotno " 
     );
     dataRow.setString("list_result_column", "scfm_id");
     dataRow.setString("list_sort_column", "scfm_id");
     add(dataRow);
     
     dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
     dataRow.setString("system_code", "wms");
     dataRow.setString("selector_code", "wms_brw_hd");
     dataRow.setString("is_valid", "y");
     dataRow.setString("selector_name", "物料借用单列表");
     // Resolves names for the department, the updated_by user, the post, audit and close users,
     // and the borrow reason. The reason comes through vi_bs_stockbrw_reason by org and
     // brw_reason_code.
     dataRow.setString("list_table_name", "wms_brw_hd left join ims_org on wms_brw_hd.org_code = ims_org.org_code \n"
             + "left join ims_dept on ims_dept.org_code=wms_brw_hd.org_code and ims_dept.dept_code=wms_brw_hd.dept_code \n"
             + "left join vi_updated_name on wms_brw_hd.updated_by=vi_updated_name.user_code \n"
             + "left join ims_user post_user on wms_brw_hd.post_by=post_user.user_code \n"
             + "left join ims_user audit_user on wms_brw_hd.audit_by=audit_user.user_code \n"
             + "left join ims_user close_user on wms_brw_hd.close_by=close_user.user_code \n"
             + "left join vi_bs_stockbrw_reason r on wms_brw_hd.org_code =r.org_code and wms_brw_hd.brw_reason_code = r.stockbrw_reason_code \n"
     );
     // Holds two separate blocks. :pda_mtrl_return keeps headers having a wms_brw_mtrl line where
     // brw_cmp_qty exceeds brw_back_qty, for example 10 against 4. :pda_mtrl_borrow keeps headers
     // having a line with brw_uncmp_qty above 0. Each block carries its own nested permission test
     // on that line's material.
     dataRow.setString("where_sql", "${ and 'y'=:pda_mtrl_return and exists ( \n"
             + "select 1 from wms_brw_mtrl b where b.org_code = wms_brw_hd.org_code \n"
             + "and b.brw_code = wms_brw_hd.brw_code and b.brw_cmp_qty > b.brw_back_qty \n"
             + " ${ and 'y'=:apply_user_mtrl_power and exists(select 1 from bs_mtrl_user x1 where x1.org_code=b.org_code \n"
             + "and x1.mtrl_code=b.mtrl_code and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')})} \n"
             + "${ and 'y'=:pda_mtrl_borrow and exists ( \n"
             + "select 1 from wms_brw_mtrl b where b.org_code = wms_brw_hd.org_code \n"
             + "and b.brw_code = wms_brw_hd.brw_code and b.brw_uncmp_qty > 0 \n"
             + " ${ and 'y'=:apply_user_mtrl_power and exists(select 1 from bs_mtrl_user x1 where x1.org_code=b.org_code \n"
             + "and x1.mtrl_code=b.mtrl_code and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')})} \n"
     );
    dataRow.setString("list_column", "" 
        + "wms_brw_hd.brw_code,wms_brw_hd.dept_code,ims_dept.dept_name,wms_brw_hd.brw_reason_code \n"
        + ",r.stockbrw_reason_name,wms_brw_hd.finace_name,wms_brw_hd.brw_audit_stat \n"
        + ",wms_brw_hd.brw_out_stat,wms_brw_hd.brw_in_stat \n"
        + ",wms_brw_hd.post_by,post_user.user_name as post_name,wms_brw_hd.post_date \n"
        + ",wms_brw_hd.audit_by,audit_user.user_name as audit_name,wms_brw_hd.audit_date \n"
        + ",wms_brw_hd.close_by,close_user.user_name as close_name,wms_brw_hd.close_date \n"
        + ",wms_brw_hd.org_code,ims_org.org_name,wms_brw_hd.remark \n"
        + ",wms_brw_hd.updated_by,vi_updated_name.updated_name,wms_brw_hd.updated_date \n"   
    );
    dataRow.setString("list_result_column", "brw_code");
    dataRow.setString("list_sort_column", "brw_code");
    add(dataRow);
    
    dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
    dataRow.setString("system_code", "wms");
    dataRow.setString("selector_code", "wms_mtrl_change_mtrl_be");
    dataRow.setString("is_valid", "y");
    dataRow.setString("selector_name", "物料列表");
    // Returns the bs_mtrl rows for lines of group :group_no in change :mtrl_change_code within
    // :org_code. Only lines that still have uncmp_qty above 0 and whose material mg_type is not 1
    // are included, and the result is wrapped under the alias bs_mtrl.
    dataRow.setString("list_table_name", "(select m.* from wms_mtrl_change_mtrl_be wm \n"
        + "inner join bs_mtrl m on wm.org_code=m.org_code and wm.mtrl_code=m.mtrl_code \n"
        + "where wm.mtrl_change_code=:mtrl_change_code \n"
        + "and wm.group_no=:group_no\n"
        + "and wm.org_code=:org_code\n"
        + "and wm.uncmp_qty>0\n"
        + "and m.mg_type <>1) bs_mtrl");
    dataRow.setString("list_column", "bs_mtrl.mtrl_code,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.mtrl_spcl,bs_mtrl.prod_model,bs_mtrl.mtrl_ptype,bs_mtrl.mg_type,bs_mtrl.munit,bs_mtrl.mtrl_lev,bs_mtrl.is_use_sku,bs_mtrl.is_led,bs_mtrl.is_valid");
    dataRow.setString("list_result_column", "mtrl_code");
    dataRow.setString("list_sort_column", "mtrl_code");
    add(dataRow);
    
    dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
    dataRow.setString("system_code", "wms");
    dataRow.setString("selector_code", "wms_mtrl_change");
    dataRow.setString("is_valid", "y");
    dataRow.setString("selector_name", "形态转换单列表");
    dataRow.setString("list_table_name",
        "wms_mtrl_change left join ims_org on wms_mtrl_change.org_code = ims_org.org_code"
    );	
   // Two blocks split by material kind. :exists_change_lpn needs an open line (uncmp_qty above 0)
   // with mg_type 1, and :exists_change_mtrl needs one with mg_type 2 or 3. Each block has its own
   // nested user-permission test.
   dataRow.setString("where_sql", " ${and 1=:exists_change_lpn and exists(select 1 from wms_mtrl_change_mtrl_be m \n" + 
           "  inner join bs_mtrl b on m.org_code=b.org_code and m.mtrl_code=b.mtrl_code\n" + 
           "  where m.mtrl_change_code=wms_mtrl_change.mtrl_change_code and b.mg_type=1 and m.uncmp_qty>0\n" + 
           "${ and 'y'=:apply_user_mtrl_power and exists(select 1 from bs_mtrl_user x1 where x1.org_code=b.org_code and x1.mtrl_code=b.mtrl_code and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')}\n" + 
           ")}\n"
            + " ${and 1=:exists_change_mtrl and exists(select 1 from wms_mtrl_change_mtrl_be m \n" + 
            "  inner join bs_mtrl b on m.org_code=b.org_code and m.mtrl_code=b.mtrl_code\n" + 
            "  where m.mtrl_change_code=wms_mtrl_change.mtrl_change_code and b.mg_type in(2,3) and m.uncmp_qty>0\n" + 
            "${ and 'y'=:apply_user_mtrl_power and exists(select 1 from bs_mtrl_user x1 where x1.org_code=b.org_code and x1.mtrl_code=b.mtrl_code and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')}\n" + 
            ")}\n"
    );
   dataRow.setString("list_column", 
           "wms_mtrl_change.mtrl_change_code,wms_mtrl_change.store_code,wms_mtrl_change.cust_code,wms_mtrl_change.dept_code,wms_mtrl_change.change_type,wms_mtrl_change.mtrl_change_stat,wms_mtrl_change.wms_audit_stat,wms_mtrl_change.audit_by,wms_mtrl_change.close_by,wms_mtrl_change.org_code,ims_org.org_name,wms_mtrl_change.remark"
   );
   dataRow.setString("list_result_column", "mtrl_change_code");
   dataRow.setString("list_sort_column", "mtrl_change_code");
   add(dataRow);
   
   dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
   dataRow.setString("system_code", "wms");
   dataRow.setString("selector_code", "wms_disassy");
   dataRow.setString("is_valid", "y");
   dataRow.setString("selector_name", "产品拆卸单列表");
   // The inner join to bs_mtrl on prod_code and org keeps only wms_disassy rows whose product
   // exists in bs_mtrl. It also supplies the prod_name and prod_desc aliases.
   dataRow.setString("list_table_name",
       "wms_disassy left join ims_org on wms_disassy.org_code = ims_org.org_code "
               + "inner join bs_mtrl on bs_mtrl.mtrl_code = wms_disassy.prod_code and bs_mtrl.org_code=wms_disassy.org_code ");
   // The permission test is the only filter. It checks the product material against bs_mtrl_user
   // for :user_code and :user_ctl_item.
   dataRow.setString("where_sql", "${ and 'y'=:apply_user_mtrl_power and exists(select 1 from bs_mtrl_user x1 where x1.org_code=bs_mtrl.org_code and x1.mtrl_code=bs_mtrl.mtrl_code and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,'|| :user_ctl_item ||',%')}\n");
  dataRow.setString("list_column", 
          "wms_disassy.disassy_code,wms_disassy.store_code,wms_disassy.prod_code,bs_mtrl.mtrl_name prod_name,bs_mtrl.mtrl_desc prod_desc,bs_mtrl.mg_type,wms_disassy.bom_ver,"
                  + "wms_disassy.lotno,wms_disassy.sku_code,wms_disassy.disassy_stat,wms_disassy.disassy_qty,wms_disassy.cmp_qty,wms_disassy.uncmp_qty,wms_disassy.disassy_audit_stat,"  
                  + "wms_disassy.dept_code,wms_disassy.audit_by,wms_disassy.close_by,wms_disassy.org_code,ims_org.org_name,wms_disassy.remark"
  );
  dataRow.setString("list_result_column", "disassy_code");
  dataRow.setString("list_sort_column", "disassy_code");
  add(dataRow);
  
  dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
  dataRow.setString("system_code", "wms");
  dataRow.setString("selector_code", "wms_disassy_prod");
  dataRow.setString("is_valid", "y");
  dataRow.setString("selector_name", "拆卸单产品列表");
  dataRow.setString("list_table_name", "wms_disassy inner join bs_mtrl on wms_disassy.prod_code=bs_mtrl.mtrl_code and wms_disassy.org_code=bs_mtrl.org_code");
 dataRow.setString("list_column", 
         "wms_disassy.prod_code ,bs_mtrl.mtrl_name prod_name,bs_mtrl.mtrl_desc prod_desc,bs_mtrl.mg_type ,bs_mtrl.mtrl_spcl,bs_mtrl.mtrl_ptype,bs_mtrl.munit,wms_disassy.disassy_code,bs_mtrl.org_code"
 );
 // Returns prod_code, so several wms_disassy rows for one product hand back the same code.
 // disassy_code is listed so that those rows can be told apart.
 dataRow.setString("list_result_column", "prod_code");
 dataRow.setString("list_sort_column", "prod_code");
 add(dataRow);
	}
}
