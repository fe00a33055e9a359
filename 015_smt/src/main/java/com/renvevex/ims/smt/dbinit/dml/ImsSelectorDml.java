/*
 * Builds selector definitions for system_code "smt": the constructor creates 23 ScriptParams rows,
 * each of type INSERT_OR_UPDATE, and passes each to the inherited add in the order written. Every
 * row sets is_valid "y" and a selector_code used by no other row, then describes a lookup as
 * pieces of SQL: list_table_name holds a FROM clause (plain tables, joins or a derived table),
 * list_column the selected columns, where_sql extra conditions, and list_result_column and
 * list_sort_column name listed columns. Conditions use named parameters such as :org_code, and
 * some sit in ${...} blocks; nothing in this class reads or runs the SQL itself.
 */
package com.renvevex.ims.smt.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsSelectorDml;

/**
 * The class has no fields and no other methods, so all of its rows are built and handed to add
 * each time an instance is constructed.
 */
@DbMetaData
public class ImsSelectorDml extends BaseImsSelectorDml
{
	
	public ImsSelectorDml()
	{
		// Starts as null only so one variable can serve every block; each block assigns a new
		// ScriptParams before any setter runs, so a block never writes into the object it already
		// passed to add.
		ScriptParams dataRow = null;
		
		// Line selector over bs_pl joined to its bs_phase, returning pl_code. Like every where_sql
		// in this class, its text opens with "and", so it only forms valid SQL when appended after
		// an existing condition.
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "smt");
		dataRow.setString("selector_code", "steel_mesh_online_pl_code");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "产线列表");
		dataRow.setString("list_column", "bs_pl.pl_code ,bs_pl.pl_name ,bs_phase.phase_code ,bs_phase.phase_name");
		dataRow.setString("list_result_column", "pl_code");
		dataRow.setString("list_sort_column", "pl_code");
		// The first clause sits in a ${...} block; when that block is in the query, its exists is
		// true only if :apply_user_pl_power equals 'y' and a valid bs_pl_power row links the line
		// to :ref_obj_type and :ref_obj_code, so a value of 'n' makes it false for every line. The
		// conditions outside the block always keep only valid lines whose phase has phase_type 2
		// and that own at least one device whose bs_dev_md model has dmd_type 3.
		dataRow.setString("where_sql",	"${and exists (select 1 from bs_pl_power  \n" + 
				"where bs_pl_power.org_code=bs_pl.org_code and bs_pl_power.pl_code=bs_pl.pl_code\n" + 
				"and bs_pl_power.ref_obj_type=:ref_obj_type and bs_pl_power.ref_obj_code=:ref_obj_code and bs_pl_power.is_valid ='y'\n" + 
				"and 'y'=:apply_user_pl_power)}\n" + 
				" and bs_pl.is_valid='y' and bs_phase.phase_type=2\n" + 
				"and exists(\n" + 
				"\tselect 1 from bs_pl_dev pldev \n" + 
				"\tinner join bs_dev dev on dev.org_code =pldev.org_code and  dev.dev_code =pldev.dev_code \n" + 
				"\tinner join bs_dev_md md on md.org_code =dev.org_code and dev.dmd_code =md.dmd_code and md.dmd_type =3\n" + 
				"\twhere pldev.org_code =bs_pl.org_code and pldev.pl_code =bs_pl.pl_code\n" + 
				")" );
		dataRow.setString("remark", "钢网上线-产线列表" );
		// The inner join on org_code and phase_code drops a line whose phase_code has no bs_phase
		// row in the same organisation, and the phase_type test in where_sql reads from this
		// joined row.
		dataRow.setString("list_table_name", "bs_pl\n" + 
				"inner join bs_phase on bs_phase.org_code =bs_pl.org_code and bs_phase.phase_code =bs_pl.phase_code \n" );
		add(dataRow);
		
		// Work order selector: because bs_mtrl, bs_mo_sched and bs_phase are inner joins, a work
		// order appears once per matching schedule row and is left out when its product or phase
		// row is absent.
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "smt");
		dataRow.setString("selector_code", "steel_mesh_online_mo_code");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "工单列表");
		// prod_name is an alias of bs_mtrl.mtrl_name, the product material's name, not a column of
		// bs_mo.
		dataRow.setString("list_column", "bs_mo.mo_code ,bs_mo.erp_mo ,bs_mo.prod_code,bs_mtrl.mtrl_name as prod_name , bs_mo.cust_code ,bs_mo.phase_code ,bs_mo_sched.pl_code");
		dataRow.setString("list_result_column", "mo_code");
		dataRow.setString("list_sort_column", "mo_code");
		// phase_type 2 and mo_stat 2 or 3 are fixed; the filter on bs_mo_sched.pl_code is the only
		// part inside a ${...} block.
		dataRow.setString("where_sql","and bs_phase.phase_type =2 and bs_mo.mo_stat in (2,3) ${and bs_mo_sched.pl_code=:pl_code}");
		dataRow.setString("remark", "钢网上线-工单列表" );
		dataRow.setString("list_table_name", "bs_mo \n" + 
				"inner join bs_mtrl on bs_mtrl.org_code =bs_mo.org_code and bs_mtrl.mtrl_code =bs_mo.prod_code \n" + 
				"inner join bs_mo_sched on bs_mo_sched.org_code =bs_mo.org_code and bs_mo_sched.mo_code =bs_mo.mo_code  \n" + 
				"inner join bs_phase on bs_phase.org_code =bs_mo.org_code and bs_phase.phase_code =bs_mo.phase_code \n" );
		add(dataRow);
		
		// Device selector that sets no where_sql, so all of its filtering lives inside the derived
		// table in list_table_name.
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "smt");
		dataRow.setString("selector_code", "whole_lpn_borrow_dev_code_t");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "设备列表");
		// The subquery groups bs_mo_mtrlloc by org_code and dev_code, so a device used in many
		// locations appears once per organisation; for example three rows for device D1 in org A
		// collapse to one. "where 1=1" gives the optional ${...} org and work order clauses a
		// condition to attach to, and rows with null dev_code are always dropped. The left joins
		// keep a device even without a bs_dev or ims_org match, showing null global_id, dmd_code
		// or org_name.
		dataRow.setString("list_table_name", "(select org_code, dev_code\n" + 
				"from bs_mo_mtrlloc\n" + 
				"where 1=1 \n" + 
				"${ and org_code =:org_code }\n" + 
				"${ and mo_code =:mo_code }\n" + 
				"and dev_code is not null\n" + 
				"group by org_code, dev_code\n" + 
				") a\n" + 
				" left join bs_dev b on a.org_code = b.org_code and a.dev_code = b.dev_code \n" + 
				" left join ims_org on a.org_code=ims_org.org_code \n" );
		// Unqualified dev_code and org_code here come from the derived table a, not from bs_dev.
		dataRow.setString("list_column", "b.global_id,a.dev_code,b.dmd_code,a.org_code,ims_org.org_name");
		dataRow.setString("list_result_column", "dev_code");
		dataRow.setString("list_sort_column", "dev_code");
		dataRow.setString("remark", "SMT整LPN借料-目的设备列表" );
		add(dataRow);
		
		// Delivery check work order selector: same joins as the steel mesh work order list, but
		// every status filter is a named parameter rather than a constant, and :mo_stat sits
		// inside in(...) so it is compared as a list of values.
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "smt");
		dataRow.setString("selector_code", "select_delivery_check_mo");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "工单列表");
		dataRow.setString("list_table_name", "bs_mo \n" + 
				"inner join bs_mtrl on bs_mtrl.org_code =bs_mo.org_code and bs_mtrl.mtrl_code =bs_mo.prod_code \n" + 
				"inner join bs_mo_sched on bs_mo_sched.org_code =bs_mo.org_code and bs_mo_sched.mo_code =bs_mo.mo_code  \n" + 
				"inner join bs_phase on bs_phase.org_code =bs_mo.org_code and bs_phase.phase_code =bs_mo.phase_code \n" );
		dataRow.setString("list_column", "bs_mo.mo_code ,bs_mo.prod_code,bs_mtrl.mtrl_name as prod_name , bs_mo.cust_code ,bs_mo.phase_code,bs_phase.phase_type,bs_mo_sched.pl_code");
		// The exists clause keeps a work order only while at least one of its material locations
		// meets every test: on a device whose model has is_vm_dev 'n' and is_need_bind 'y',
		// pos_type 1 or 3, a mes_mo_sub_scan row for the same device and sub_code with
		// is_prod_scan 'n', and no mes_mo_confirmpos row with is_scan_pass 'y' for that device and
		// sub_code. Once each such location has a passing confirmation row, the work order drops
		// out of the list.
		dataRow.setString("where_sql", " and bs_mo.org_code=:org_code and bs_mo_sched.pl_code=:pl_code and bs_phase.phase_type = :phase_type and bs_mo.is_prochk=:is_prochk and bs_mo.mo_stat in(:mo_stat) and bs_mo.is_cancel = :is_cancel and bs_mo.is_over=:is_over and bs_mo.include_pos=:include_pos and exists(\n" + 
				"select 1\n" + 
				"from bs_mo_mtrlloc a \n" + 
				"  inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code\n" + 
				"  inner join bs_dev_md_smt c on b.org_code=c.org_code and b.dmd_code=c.dmd_code\n" + 
				"  inner join bs_dev_md d on b.org_code=d.org_code and b.dmd_code=d.dmd_code\n" + 
				"  inner join mes_mo_sub_scan e on a.org_code=e.org_code and a.mo_code=e.mo_code and a.dev_code=e.dev_code and a.sub_code=e.sub_code\n" + 
				"where a.org_code=bs_mo.org_code\n" + 
				"  and a.mo_code = bs_mo.mo_code\n" + 
				"  and d.is_vm_dev='n'\n" + 
				"  and c.is_need_bind='y'\n" + 
				"  and a.pos_type in (1,3)\n" + 
				" and e.is_prod_scan='n'\n" + 
				" and not exists(select 1 from mes_mo_confirmpos x where x.org_code=:org_code and mo_code=bs_mo.mo_code and x.is_scan_pass='y' and a.dev_code=x.dev_code  and a.sub_code=x.sub_code)\n" + 
				" and bs_mo.mo_code=a.mo_code)\n" );
		dataRow.setString("list_result_column", "mo_code");
		dataRow.setString("list_sort_column", "mo_code");
		dataRow.setString("remark", "配送核对-工单列表" );
		add(dataRow);
		
		// Device selector for the same check. Its exists clause is bound to :mo_code and :org_code
		// instead of being tied to an outer work order, so a work order code must be supplied
		// before it can run.
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "smt");
		dataRow.setString("selector_code", "select_delivery_check_dev");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "设备列表");
		dataRow.setString("list_table_name", "bs_dev \n" + 
				"inner join bs_dev_md on bs_dev.org_code =bs_dev_md.org_code and bs_dev.dmd_code =bs_dev_md.dmd_code \n" + 
				"inner join bs_dev_md_smt on bs_dev_md_smt.org_code =bs_dev.org_code and bs_dev_md_smt.dmd_code =bs_dev.dmd_code " );
		dataRow.setString("list_column", "bs_dev.dev_code,bs_dev.dev_name, bs_dev_md.dmd_code ,bs_dev_md.dmd_name,bs_dev.is_valid");
		// A device stays listed while it holds a pos_type 1 or 3 location of :mo_code whose sub
		// scan still has is_prod_scan 'n' and that has no passing confirmation for the same device
		// and sub_code. The device flags is_valid, is_need_bind and is_vm_dev are compared with
		// parameters here, not constants.
		dataRow.setString("where_sql", " and bs_dev.org_code=:org_code and bs_dev.is_valid=:is_valid and bs_dev_md_smt.is_need_bind = :is_need_bind and bs_dev_md.is_vm_dev=:is_vm_dev  and exists(\n" + 
				"select 1\n" + 
				"from bs_mo_mtrlloc a \n" + 
				"  inner join mes_mo_sub_scan e on a.org_code=e.org_code and a.mo_code=e.mo_code  and a.dev_code=e.dev_code and a.sub_code=e.sub_code\n" + 
				"where a.org_code=:org_code\n" + 
				" and a.mo_code =:mo_code\n" + 
				" and a.pos_type in (1,3)\n" + 
				" and e.is_prod_scan='n'\n" + 
				" and a.dev_code = bs_dev.dev_code\n" + 
				" and not exists(select 1 from mes_mo_confirmpos x where x.org_code=:org_code and x.mo_code=:mo_code and x.is_scan_pass='y' and x.dev_code = a.dev_code  and x.sub_code=a.sub_code))\n" );
		dataRow.setString("list_result_column", "dev_code");
		dataRow.setString("list_sort_column", "dev_code");
		dataRow.setString("remark", "配送核对-设备列表" );
		add(dataRow);
		
		// Same joins, columns and parameter filters as select_delivery_check_mo; only the closing
		// exists clause differs.
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "smt");
		dataRow.setString("selector_code", "select_feeder_first_affirm_mo");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "工单列表");
		dataRow.setString("list_table_name", "bs_mo \n" + 
				"inner join bs_mtrl on bs_mtrl.org_code =bs_mo.org_code and bs_mtrl.mtrl_code =bs_mo.prod_code \n" + 
				"inner join bs_mo_sched on bs_mo_sched.org_code =bs_mo.org_code and bs_mo_sched.mo_code =bs_mo.mo_code  \n" + 
				"inner join bs_phase on bs_phase.org_code =bs_mo.org_code and bs_phase.phase_code =bs_mo.phase_code \n" );
		dataRow.setString("list_column", "bs_mo.mo_code ,bs_mo.prod_code,bs_mtrl.mtrl_name as prod_name , bs_mo.cust_code ,bs_mo.phase_code,bs_phase.phase_type,bs_mo_sched.pl_code");
		// A work order qualifies when it has at least one smt_feds_preld row with fed_sl_stat 1
		// created on or after :date1, so preload rows older than that bound do not count.
		dataRow.setString("where_sql", " and bs_mo.org_code=:org_code \n"
										+ " and bs_mo_sched.pl_code=:pl_code \n"
										+ " and bs_phase.phase_type = :phase_type \n"
										+ " and bs_mo.is_prochk=:is_prochk \n"
										+ " and bs_mo.mo_stat in(:mo_stat) \n"
										+ " and bs_mo.is_cancel = :is_cancel \n"
										+ " and bs_mo.is_over=:is_over \n"
										+ " and bs_mo.include_pos=:include_pos \n"
										+ "  and exists(select 1 from smt_feds_preld x where bs_mo.org_code=x.org_code \n"
										+ "  and bs_mo.mo_code=x.mo_code and x.fed_sl_stat=1 and x.created_date>=:date1)\n"  );
		dataRow.setString("list_result_column", "mo_code");
		dataRow.setString("list_sort_column", "mo_code");
		dataRow.setString("remark", "智能供料器首套上料-工单列表" );
		add(dataRow);
		
		// Plain listing of smt_devstate with its organisation name; the left join keeps rows whose
		// org_code has no ims_org match, with a null org_name.
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "smt");
		dataRow.setString("selector_code", "smt_devstate");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "设备系统状态表");
		dataRow.setString("list_table_name", "smt_devstate left join ims_org on smt_devstate.org_code = ims_org.org_code");
		dataRow.setString("list_column", "smt_devstate.is_valid,smt_devstate.org_code,ims_org.org_name,smt_devstate.dmd_code,smt_devstate.state_code,smt_devstate.state_desc,smt_devstate.remark");
		dataRow.setString("list_result_column", "dmd_code");
		dataRow.setString("list_sort_column", "dmd_code");
		add(dataRow);
		
        // Same shape as the previous block, for smt_syspl keyed by line_code; it sets no where_sql
        // at all.
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "smt");
        dataRow.setString("selector_code", "smt_syspl");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "第三方系统产线列表");
        dataRow.setString("list_table_name", "smt_syspl left join ims_org on smt_syspl.org_code = ims_org.org_code");
        dataRow.setString("list_column", "smt_syspl.line_code,smt_syspl.org_code,ims_org.org_name,smt_syspl.pl_code,smt_syspl.remark");
        dataRow.setString("list_result_column", "line_code");
        dataRow.setString("list_sort_column", "line_code");
        add(dataRow);
		
        // First of three selectors sharing one set of bs_mn_lpn tests: mg_type 1 on the material,
        // lpn_mp_stat 6, lpn_out_stat 1 and mn_out_date on or after :mn_out_date. The process and
        // device selectors below take :mo_code, matching this selector's mo_code result column.
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "smt");
        dataRow.setString("selector_code", "smt_tran_mtrl_qd_mo_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单列表");
        // The bs_mo_sched join itself is inside a ${...} block and none of its columns are listed,
        // so it only restricts work orders to :pl_code; a work order with several schedule rows on
        // that line would appear once per row.
        dataRow.setString("list_table_name", " bs_mo \n" + 
                " ${inner join bs_mo_sched on bs_mo.org_code =bs_mo_sched.org_code and bs_mo.mo_code =bs_mo_sched.mo_code and bs_mo_sched.pl_code=:pl_code} \n" + 
                " left join ims_org on bs_mo.org_code = ims_org.org_code \n");
        dataRow.setString("list_column", "bs_mo.mo_code,bs_mo.phase_code,bs_mo.mo_type,bs_mo.org_code,ims_org.org_name,bs_mo.prod_code,bs_mo.cal_res_type,bs_mo.mo_stat," + 
                " bs_mo.is_cancel,bs_mo.is_over,bs_mo.include_pos");
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "mo_code");
        // Unlike the delivery check lists, the status filters here are constants: mo_stat other
        // than 4, not cancelled, not over, include_pos 1. The exists ties bs_mn_lpn to the work
        // order through mn_code_t, not mn_code.
        dataRow.setString("where_sql", " and bs_mo.org_code=:org_code \n" + 
                "and bs_mo.phase_code=:phase_code \n" + 
                "and bs_mo.mo_stat <>4 \n" + 
                "and bs_mo.is_cancel ='n'\n" + 
                "and bs_mo.is_over ='n'\n" + 
                "and bs_mo.include_pos=1\n" + 
                "and exists(\n" + 
                "select 1 from bs_mn_lpn x \n" + 
                "   inner join bs_mtrl y on x.org_code =y.org_code and x.mtrl_code =y.mtrl_code \n" + 
                "   where x.org_code =bs_mo.org_code \n" + 
                "   and x.mn_code_t=bs_mo.mo_code \n" + 
                "   and y.mg_type=1\n" + 
                "   and x.lpn_mp_stat =6\n" + 
                "   and x.lpn_out_stat =1\n" + 
                "   and x.mn_out_date >=:mn_out_date)");
        dataRow.setString("remark", "SMT类转产共用料清点-工单列表" );
        add(dataRow);

        // Process selector over bs_wp alone, so its unqualified org_code, phase_code and is_valid
        // in where_sql all refer to bs_wp.
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "smt");
        dataRow.setString("selector_code", "smt_tran_mtrl_qd_wp_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工序列表");
        dataRow.setString("list_table_name", "bs_wp");
        dataRow.setString("list_column", "bs_wp.wp_code ,bs_wp.wp_name ,bs_wp.phase_code ,bs_wp.org_code");
        dataRow.setString("list_result_column", "wp_code");
        dataRow.setString("list_sort_column", "wp_code");
        // A process is listed when a bs_mn_lpn row for :mo_code passing the shared tests has
        // wp_code_t equal to its wp_code.
        dataRow.setString("where_sql", " and org_code=:org_code and phase_code =:phase_code and is_valid ='y'\n" + 
                "and exists(select 1 from bs_mn_lpn x \n" + 
                "           inner join bs_mtrl y on x.org_code =y.org_code and x.mtrl_code =y.mtrl_code \n" + 
                "           where\n" + 
                "           x.wp_code_t =bs_wp.wp_code \n" + 
                "           and x.org_code =:org_code \n" + 
                "           and x.mn_code_t =:mo_code \n" + 
                "           and y.mg_type =1\n" + 
                "           and x.lpn_mp_stat =6\n" + 
                "           and x.lpn_out_stat =1\n" + 
                "           and x.mn_out_date >=:mn_out_date) \n" + 
                "");
        dataRow.setString("remark", "SMT类转产共用料清点-工序列表" );
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "smt");
        dataRow.setString("selector_code", "smt_tran_mtrl_qd_dev_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "设备列表");
        dataRow.setString("list_table_name", "bs_dev \n" + 
                " left join ims_org on bs_dev.org_code = ims_org.org_code \n");
        dataRow.setString("list_column", "bs_dev.dev_code ,bs_dev.dev_name ,bs_dev.dmd_code ,bs_dev.org_code,ims_org.org_name ,bs_dev.dev_stat");
        dataRow.setString("list_result_column", "dev_code");
        dataRow.setString("list_sort_column", "dev_code");
        // Devices are matched through bs_mn_lpn.dev_code; the process filter on wp_code_t is the
        // only clause in a ${...} block, while the work order and date tests are written without
        // one.
        dataRow.setString("where_sql", "and bs_dev.org_code =:org_code and bs_dev.is_valid ='y' \n" + 
                "and exists (\n" + 
                "   select 1 from bs_mn_lpn x \n" + 
                "   inner join bs_mtrl y on x.org_code =y.org_code and x.mtrl_code =y.mtrl_code \n" + 
                "   where x.dev_code =bs_dev.dev_code \n" + 
                "   and x.org_code =:org_code \n" + 
                "   and x.mn_code_t =:mo_code \n" + 
                "   ${and x.wp_code_t =:wp_code} \n" + 
                "   and y.mg_type=1 \n" + 
                "   and x.lpn_mp_stat=6 \n" + 
                "   and x.lpn_out_stat=1 \n" + 
                "   and x.mn_out_date>=:mn_out_date ) \n" + 
                "");
        dataRow.setString("remark", "SMT类转产共用料清点-设备列表" );
        add(dataRow);
        // Feeder binding work order selector. The schedule and phase tables are aliased as sched
        // and phase, so where_sql must use those aliases rather than the table names.
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "smt");
        dataRow.setString("selector_code", "smt_feeder_bind_mo_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单列表");
        dataRow.setString("list_table_name", "bs_mo \n" + 
                "inner join bs_mo_sched sched on bs_mo.org_code =sched.org_code and bs_mo.mo_code =sched.mo_code \n" + 
                "inner join bs_phase phase on bs_mo.org_code =phase.org_code and bs_mo.phase_code =phase.phase_code \n" + 
                " left join ims_org on bs_mo.org_code = ims_org.org_code \n");
        dataRow.setString("list_column", "bs_mo.mo_code,bs_mo.mo_mp_stat ,bs_mo.phase_code ,bs_mo.mo_type ,bs_mo.org_code,ims_org.org_name ,bs_mo.prod_code ,bs_mo.mo_stat");
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "mo_code");
        // Fixed filters need phase_type 2, is_prochk 'y', mo_stat other than 4, not cancelled and
        // include_pos 1 on :pl_code. The exists keeps a work order while a pos_type 1 or 3
        // location of it, on a device whose model has is_vm_dev 'n' and is_need_bind 'y', has no
        // bs_mn_lpn row with is_bind 'y' at the same dev_code, sub_code and pos_code and
        // mn_out_date on or after :mn_out_date. For example, two such positions with one bound row
        // keep the work order listed; binding the second removes it.
        dataRow.setString("where_sql", "and bs_mo.org_code =:org_code \n" + 
                "and phase.phase_type =2\n" + 
                "and sched.pl_code =:pl_code\n" + 
                "and bs_mo.is_prochk ='y'\n" + 
                "and bs_mo.mo_stat <> 4\n" + 
                "and bs_mo.is_cancel ='n'\n" + 
                "and bs_mo.include_pos =1\n" + 
                "and exists(\n" + 
                "select 1\n" + 
                "from bs_mo_mtrlloc a \n" + 
                "  inner join bs_dev b on a.org_code=b.org_code and a.dev_code=b.dev_code\n" + 
                "  inner join bs_dev_md_smt c on b.org_code=c.org_code and b.dmd_code=c.dmd_code\n" + 
                "  inner join bs_dev_md d on b.org_code=d.org_code and b.dmd_code=d.dmd_code\n" + 
                "where a.org_code=:org_code \n" + 
                "  and d.is_vm_dev='n'\n" + 
                "  and c.is_need_bind='y'\n" + 
                "  and a.pos_type in (1,3)\n" + 
                "  and not exists(select 1 from bs_mn_lpn x where x.org_code=:org_code and x.mn_code=bs_mo.mo_code and x.is_bind='y' \n" + 
                "    and a.dev_code=x.dev_code and a.sub_code=x.sub_code and a.pos_code=x.pos_code \n" + 
                "    and x.mn_out_date>=:mn_out_date \n" + 
                "    )\n" + 
                "  and bs_mo.mo_code=a.mo_code\n" + 
                ")");
        dataRow.setString("remark", "SMT供料器绑定-工单列表");
        add(dataRow);
        
        // Device half of feeder binding: because both model tables are inner joins, a device is
        // listed only if its dmd_code has rows in bs_dev_md and bs_dev_md_smt, and
        // dmdsmt.is_need_bind is shown as a column.
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "smt");
        dataRow.setString("selector_code", "smt_feeder_bind_dev_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "设备列表");
        dataRow.setString("list_table_name", "bs_dev \n" + 
                " inner join bs_dev_md dmd on bs_dev.org_code =dmd.org_code and bs_dev.dmd_code =dmd.dmd_code \n" + 
                " inner join bs_dev_md_smt dmdsmt on bs_dev.org_code =dmdsmt.org_code and bs_dev.dmd_code =dmdsmt.dmd_code \n" + 
                " left join ims_org on bs_dev.org_code = ims_org.org_code \n");
        dataRow.setString("list_column", "bs_dev.dev_code,bs_dev.dev_name ,bs_dev.dmd_code ,dmd.dmd_name ,bs_dev.org_code,ims_org.org_name ,bs_dev.dev_stat ,dmdsmt.is_need_bind");
        dataRow.setString("list_result_column", "dev_code");
        dataRow.setString("list_sort_column", "dev_code");
        // The device must be valid, with is_vm_dev 'n' and is_need_bind 'y' on its model; the
        // exists then looks at the pos_type 1 or 3 locations of :mo_code for one with no bound
        // bs_mn_lpn row at the same dev_code, sub_code and pos_code since :mn_out_date.
        dataRow.setString("where_sql", " and bs_dev.org_code=:org_code \n" + 
                " and bs_dev.is_valid ='y' \n" + 
                " and dmd.is_vm_dev ='n' \n" + 
                " and dmdsmt.is_need_bind ='y' \n" + 
                " and exists(select 1 \n" + 
                " from bs_mo_mtrlloc a \n" + 
                " where a.org_code=:org_code \n" + 
                "  and a.mo_code=:mo_code \n" + 
                "  and a.pos_type in (1,3) \n" + 
                "  and not exists(select 1 from bs_mn_lpn x \n" + 
                " where x.org_code=:org_code and x.mn_code=:mo_code and x.is_bind='y' \n" + 
                " and a.dev_code=x.dev_code and a.sub_code=x.sub_code and a.pos_code=x.pos_code and x.mn_out_date>=:mn_out_date ))");
        dataRow.setString("remark", "SMT供料器绑定-设备列表");
        add(dataRow);
        

        // Work order group selector; the whole query is the derived table a, so its :org_code
        // filter lives in the FROM clause and no where_sql is set.
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "smt");
        dataRow.setString("selector_code", "smt_feeder_bind_mo_grp_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单组列表");
        // Grouping by mo_grp and org_code gives each group one row per organisation, and
        // row_number over mo_grp then numbers those rows as global_id, so groups G1 and G2 become
        // 1 and 2. The case expression turns '' and null into N'-' and then requires a value other
        // than N'-', so empty, null and literal '-' group codes are all excluded. The left joins
        // keep unscheduled work orders unless the ${...} pl_code block is present, since a null
        // pl_code cannot equal :pl_code.
        dataRow.setString("list_table_name", "(select row_number() over(order by mo_grp) as global_id,mo_grp,bs_mo.org_code \n" + 
                " from bs_mo \n" + 
                "left join bs_mo_sched on bs_mo.org_code=bs_mo_sched.org_code and bs_mo.mo_code=bs_mo_sched.mo_code \n" + 
                "left join bs_pl on bs_pl.org_code=bs_mo_sched.org_code and bs_pl.pl_code=bs_mo_sched.pl_code \n" + 
                "where bs_mo.org_code=:org_code \n" + 
                "and bs_mo.mo_stat<>4 \n" + 
                "and bs_mo.is_cancel='n' \n" + 
                "and bs_mo.is_over='n' \n" + 
                "and case when bs_mo.mo_grp='' or bs_mo.mo_grp is null then N'-' else bs_mo.mo_grp end<>N'-'  \n" + 
                "and bs_mo.mo_grp_type=2 \n" + 
                "${ and bs_mo_sched.pl_code=:pl_code }  \n" + 
                "group by bs_mo.mo_grp,bs_mo.org_code ) a\n" + 
                "");
        dataRow.setString("list_column", "mo_grp");
        dataRow.setString("list_result_column", "mo_grp");
        // Sorted by group code in descending order, the only sort in this class with an explicit
        // direction.
        dataRow.setString("list_sort_column", "mo_grp desc");
        dataRow.setString("remark", "SMT工单组供料器绑定-工单组列表");
        add(dataRow);
        
        // Device selector for a work order group: :mo_grp takes the place of :mo_code, and the
        // date bound is named :date1 rather than :mn_out_date.
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "smt");
        dataRow.setString("selector_code", "smt_feeder_bind_mo_grp_dev_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "设备列表");
        dataRow.setString("list_table_name", "bs_dev \n" + 
                " inner join bs_dev_md dmd on bs_dev.org_code =dmd.org_code and bs_dev.dmd_code =dmd.dmd_code \n" + 
                " inner join bs_dev_md_smt dmdsmt on bs_dev.org_code =dmdsmt.org_code and bs_dev.dmd_code =dmdsmt.dmd_code \n" + 
                " left join ims_org on bs_dev.org_code = ims_org.org_code \n");
        dataRow.setString("list_column", "bs_dev.dev_code,bs_dev.dev_name ,bs_dev.dmd_code ,dmd.dmd_name ,bs_dev.org_code,ims_org.org_name ,bs_dev.dev_stat ,dmdsmt.is_need_bind");
        dataRow.setString("list_result_column", "dev_code");
        dataRow.setString("list_sort_column", "dev_code");
        // A device qualifies when some pos_type 1 or 3 location of a work order in :mo_grp sits on
        // it and no bs_mn_lpn row of any work order in that same group is bound at that dev_code,
        // sub_code and pos_code with mn_out_date on or after :date1.
        dataRow.setString("where_sql", " and bs_dev.org_code=:org_code and exists(select 1\n" + 
                "from bs_mo_mtrlloc a \n" + 
                "where a.org_code=:org_code\n" + 
                "  and exists (select 1 from bs_mo bm where bm.org_code=a.org_code and bm.mo_code=a.mo_code and bm.mo_grp=:mo_grp and a.dev_code=bs_dev.dev_code)\n" + 
                "  and a.pos_type in (1,3)\n" + 
                "  and a.pos_type in (1,3)\n" + 
                "  and not exists(select 1 from bs_mn_lpn x \n" + 
                "where x.org_code=:org_code and exists(select 1 from bs_mo bm where bm.org_code=x.org_code and bm.mo_code=x.mn_code and bm.mo_grp=:mo_grp) \n" + 
                "and x.is_bind='y' and a.dev_code=x.dev_code and a.sub_code=x.sub_code and a.pos_code=x.pos_code and x.mn_out_date>=:date1 \n" + 
                "  and a.dev_code=bs_dev.dev_code))");
        dataRow.setString("remark", "SMT工单组供料器绑定-工单组设备列表");
        add(dataRow);
		
        // First feeding work order selector; unlike the feeder binding list it needs mo_stat 2 or
        // 3 and is_over 'n', and it shows phase_name and pl_code.
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "smt");
        dataRow.setString("selector_code", "smt_first_feeding_mo_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单列表");
        dataRow.setString("list_table_name", "bs_mo \n" + 
                " inner join bs_mo_sched  on bs_mo.org_code =bs_mo_sched.org_code and bs_mo.mo_code =bs_mo_sched.mo_code \n" + 
                " inner join bs_phase  on bs_mo.org_code =bs_phase.org_code and bs_mo.phase_code =bs_phase.phase_code \n" + 
                " left join ims_org on bs_mo.org_code = ims_org.org_code \n");
        dataRow.setString("list_column", "bs_mo.mo_code ,bs_mo.phase_code ,bs_phase.phase_name ,bs_mo.prod_code ,bs_mo.cust_code ,bs_mo.org_code,ims_org.org_name ,bs_mo.mo_mp_stat,bs_mo_sched.pl_code");
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "mo_code");
        // A work order qualifies if any of its mes_mo_sub_scan rows still has is_prod_scan 'n'; no
        // device, model or position tests are applied.
        dataRow.setString("where_sql", " and bs_mo.org_code =:org_code \n" + 
                " and bs_mo_sched.pl_code =:pl_code \n" + 
                " and bs_phase.phase_type =2 \n" + 
                " and bs_mo.is_prochk ='y' \n" + 
                " and bs_mo.mo_stat in (2,3) \n" + 
                " and bs_mo.is_cancel ='n' \n" + 
                " and bs_mo.is_over ='n' \n" + 
                " and bs_mo.include_pos =1 \n" + 
                " and exists(select 1 from mes_mo_sub_scan x where bs_mo.org_code=x.org_code and bs_mo.mo_code=x.mo_code and x.is_prod_scan='n' ) \n" + 
                "");
        dataRow.setString("remark", "SMT首套上料-工单列表" );
        add(dataRow);
        
        // Device selector whose conditions all sit in ${...} blocks; the left join keeps devices
        // whose dmd_code has no bs_dev_md row, with null model columns.
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "smt");
        dataRow.setString("selector_code", "smt_mtrllocadj_dev_old");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "SMT排位表微调前设备列表");
        dataRow.setString("list_table_name", "bs_dev a \n" + 
        		"  left join bs_dev_md b on a.org_code=b.org_code and a.dmd_code=b.dmd_code\n" + 
        		"");
        dataRow.setString("list_column", "a.global_id,a.dev_code,a.dev_name,b.dmd_code,b.dmd_name,b.dmd_type ");
        dataRow.setString("list_result_column", "dev_code");
        dataRow.setString("list_sort_column", "dev_code");
        // The middle block uses :mo_code and :pl_code together in one exists over bs_mo_mtrlloc,
        // and incl_loc is tested on the model table b, not on the device.
        dataRow.setString("where_sql", " ${ and a.org_code=:org_code }\n" + 
        		"  ${ and exists(select 1 from bs_mo_mtrlloc x where a.org_code=x.org_Code and a.dev_code=x.dev_code and x.mo_code=:mo_code and pl_code=:pl_code) }\n" + 
        		"${ and b.incl_loc=:incl_loc  } \n " );
        add(dataRow);
        
        
        // The inner join to bs_pl_dev yields one row per line a device belongs to, so the same
        // dev_code can appear several times with different pl_code values. is_valid is a listed
        // column rather than a filter, and no where_sql is set.
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "smt");
        dataRow.setString("selector_code", "smt_pl_dev");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "SMT产线设备列表");
        dataRow.setString("list_table_name", "bs_dev \n" + 
        		"  inner join bs_dev_md on bs_dev.org_code=bs_dev_md.org_code and bs_dev.dmd_code=bs_dev_md.dmd_code\n" + 
        		"  inner join bs_pl_dev on bs_dev.org_code=bs_pl_dev.org_code and bs_dev.dev_code=bs_pl_dev.dev_code\n" + 
        		"");
        dataRow.setString("list_column", "bs_dev.dev_code,bs_dev.dev_name,bs_dev_md.dmd_code,bs_dev_md.dmd_name,bs_dev_md.dmd_type,bs_pl_dev.pl_code,bs_dev.is_valid,bs_dev.org_code");
        dataRow.setString("list_result_column", "dev_code");
        dataRow.setString("list_sort_column", "dev_code");
        add(dataRow);

        // Lists smt_mo_muinfo rows with their organisation name; a missing ims_org match leaves
        // org_name null.
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "smt");
        dataRow.setString("selector_code", "smt_mo_muinfo");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单列表");
        dataRow.setString("list_table_name", "smt_mo_muinfo \n" + 
                " left join ims_org on smt_mo_muinfo.org_code = ims_org.org_code \n");
        dataRow.setString("list_column", "smt_mo_muinfo.mo_code ,smt_mo_muinfo.wp_code ,smt_mo_muinfo.pl_code,smt_mo_muinfo.dev_code ,smt_mo_muinfo.sub_code ,smt_mo_muinfo.pos_code ,smt_mo_muinfo.org_code,ims_org.org_name ");
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "mo_code");
        dataRow.setString("remark", "工单抛料趋势报表：工单列表");
        add(dataRow);

        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "smt");
        dataRow.setString("selector_code", "smt_bs_pl_and_phase_code");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "产线列表");
        dataRow.setString("list_table_name", "bs_pl \n" + 
                "left join ims_org on bs_pl.org_code = ims_org.org_code \n" + 
                "inner join bs_phase on bs_phase.org_code =bs_pl.org_code and bs_phase.phase_code =bs_pl.phase_code ");
        dataRow.setString("list_column", "bs_pl.pl_code ,bs_pl.pl_name,bs_pl.org_code,ims_org.org_name ");
        dataRow.setString("list_result_column", "pl_code");
        dataRow.setString("list_sort_column", "pl_code");
        // phase_type 2 is fixed, while the organisation filter is inside a ${...} block.
        dataRow.setString("where_sql", "and bs_phase.phase_type =2 ${ and bs_pl.org_code =:org_code } \n");
        dataRow.setString("remark", "SMT类产线效率报表：产线列表");
        add(dataRow);

        // org_code is read from ims_org rather than from smt_wp_board, so a row whose organisation
        // has no ims_org match shows a null org_code as well as a null org_name.
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "smt");
        dataRow.setString("selector_code", "smt_wp_board");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单列表");
        dataRow.setString("list_table_name", "smt_wp_board left join ims_org on smt_wp_board.org_code = ims_org.org_code");
        dataRow.setString("list_column", "smt_wp_board.mo_code ,smt_wp_board.wp_code,smt_wp_board.pl_code,smt_wp_board.dev_code,smt_wp_board.dev_time,smt_wp_board.board_date,smt_wp_board.track_num,smt_wp_board.bom_side,smt_wp_board.t_qty,smt_wp_board.is_tqty_flag,ims_org.org_code,ims_org.org_name,smt_wp_board.remark");
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "mo_code");
        add(dataRow);

        // Work order board selector built on derived table t over two common table expressions;
        // list_column reads only from t, and t.global_id comes from bs_mo through a.*.
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "smt");
        dataRow.setString("selector_code", "smt_mo_board");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单列表");
        // tmp_mo keeps work orders with phase_type 2, mo_stat 2 or 3, include_pos 1 and org_code
        // in the :org_code list, adding schedule dates and bom_side; the inner joins drop any
        // without schedule, phase or bs_mo_smt rows. In the ${...} block the date range is joined
        // with 1=:is_smt_mo_board: a flag of 1 keeps rows created between :date1 and :date2, while
        // 0 makes the condition false and tmp_mo empty. tmp_prog takes the largest tb_date per
        // work order, and the left join leaves tb_date null when no bs_mo_prog row exists.
        dataRow.setString("list_table_name", "(with tmp_mo as (\n" + 
                "    select a.*,b.pl_code,b.pbdate,b.pedate,c.phase_name,d.bom_side\n" + 
                "    from bs_mo a\n" + 
                "      inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" + 
                "      inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" + 
                "      inner join bs_mo_smt d on a.org_code=d.org_code and a.mo_code=d.mo_code\n" + 
                "    where c.phase_type=2 and a.mo_stat in (2,3) and a.include_pos=1  \n" + 
                "       and a.org_code in (:org_code) \n" + 
                "      ${ and 1=:is_smt_mo_board and a.created_date between :date1 and :date2 }\n" + 
                "),\n" + 
                "tmp_prog as (\n" + 
                "  select b.org_code,b.mo_code,max(b.tb_date) tb_date\n" + 
                "  from  tmp_mo a \n" + 
                "    inner join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" + 
                "  group by b.org_code,b.mo_code    \n" + 
                ")\n" + 
                "select a.global_id,a.pl_code,a.mo_code,a.prod_code,d.prod_name,d.prod_desc,\n" + 
                "  a.p_qty,a.phase_code,a.pbdate,a.pedate,e.tb_date,\n" + 
                "  a.mo_stat,a.mo_type,a.cust_code,a.pt_code,a.org_code,a.bom_side \n" + 
                "from tmp_mo a \n" + 
                "  left join vi_bs_prod d on a.org_code=d.org_code and a.prod_code=d.prod_code\n" + 
                "  left join tmp_prog e on a.org_code=e.org_code and a.mo_code=e.mo_code\n" + 
                "  order by a.pbdate\n" + 
                ") t ");
        dataRow.setString("list_column", "t.pl_code,t.mo_code,t.prod_code,t.prod_name,t.prod_desc,\n" + 
                "t.p_qty,t.bom_side,t.phase_code,t.pbdate,t.pedate,t.tb_date,\n" + 
                "t.mo_stat,t.mo_type,t.cust_code,t.pt_code,t.org_code  \n");
        dataRow.setString("list_result_column", "mo_code");
        // Sorted by pbdate, the same column the derived table orders by, while mo_code stays the
        // result column.
        dataRow.setString("list_sort_column", "pbdate");
        add(dataRow);

        // Identical to the previous board query except that tmp_mo needs include_pos 0 instead of
        // 1 and the date block is gated by :is_smt_not_rank_mo_board, so the two lists split work
        // orders by include_pos.
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "smt");
        dataRow.setString("selector_code", "smt_not_rank_mo_board");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "工单列表");
        dataRow.setString("list_table_name", "(with tmp_mo as (\n" + 
                "    select a.*,b.pl_code,b.pbdate,b.pedate,c.phase_name,d.bom_side\n" + 
                "    from bs_mo a\n" + 
                "      inner join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" + 
                "      inner join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" + 
                "      inner join bs_mo_smt d on a.org_code=d.org_code and a.mo_code=d.mo_code\n" + 
                "    where c.phase_type=2 and a.mo_stat in (2,3) and a.include_pos=0  \n" + 
                "       and a.org_code in (:org_code) \n" + 
                "      ${ and 1=:is_smt_not_rank_mo_board and a.created_date between :date1 and :date2 }\n" + 
                "),\n" + 
                "tmp_prog as (\n" + 
                "  select b.org_code,b.mo_code,max(b.tb_date) tb_date\n" + 
                "  from  tmp_mo a \n" + 
                "    inner join bs_mo_prog b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" + 
                "  group by b.org_code,b.mo_code    \n" + 
                ")\n" + 
                "select a.global_id,a.pl_code,a.mo_code,a.prod_code,d.prod_name,d.prod_desc,\n" + 
                "  a.p_qty,a.phase_code,a.pbdate,a.pedate,e.tb_date,\n" + 
                "  a.mo_stat,a.mo_type,a.cust_code,a.pt_code,a.org_code,a.bom_side \n" + 
                "from tmp_mo a \n" + 
                "  left join vi_bs_prod d on a.org_code=d.org_code and a.prod_code=d.prod_code\n" + 
                "  left join tmp_prog e on a.org_code=e.org_code and a.mo_code=e.mo_code\n" + 
                "  order by a.pbdate\n" + 
                ") t ");
        dataRow.setString("list_column", "t.pl_code,t.mo_code,t.prod_code,t.prod_name,t.prod_desc,\n" + 
                "t.p_qty,t.bom_side,t.phase_code,t.pbdate,t.pedate,t.tb_date,\n" + 
                "t.mo_stat,t.mo_type,t.cust_code,t.pt_code,t.org_code  \n");
        // Result and sort columns match the previous board selector, so both lists return mo_code
        // ordered by pbdate.
        dataRow.setString("list_result_column", "mo_code");
        dataRow.setString("list_sort_column", "pbdate");
        add(dataRow);
    }
}
