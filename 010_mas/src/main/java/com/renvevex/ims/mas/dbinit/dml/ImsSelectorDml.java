/*
 * Builds the list-selector catalogue of the mas module, plus one selector under system code mes
 * and one under bs, as rows of named string settings passed to the inherited add. Each row built
 * from scratch is a new ScriptParams marked INSERT_OR_UPDATE. Its identifying keys are set first
 * and add is called last. In between it gets a SQL FROM fragment in list_table_name, a select list
 * in list_column, optional filter text in where_sql, and result and sort columns. Table aliases
 * chosen in list_table_name must match the prefixes that list_column and where_sql of the same row
 * use. Only mas_rcv_by starts from another row, mas_rcv_base.
 */
package com.renvevex.ims.mas.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsSelectorDml;

@DbMetaData
public class ImsSelectorDml extends BaseImsSelectorDml {

	/**
	 * Every row is created and added inside this constructor, one block after another, so the
	 * order of the add calls is the order of the blocks below.
	 */
	public ImsSelectorDml() {
		// Assigned a fresh ScriptParams at the start of each block, so keys set for one selector
		// do not carry into the next; only the mas_rcv_by block deliberately builds on an earlier
		// row.
		ScriptParams dataRow = null;
		// Holds the single entry built from a finished row instead of from scratch; it stays null
		// until the mas_rcv_by block.
		ScriptParams copySp = null;
		
		// mas 产品工艺文件列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		// The same four identifying keys open each block that builds a row from scratch, in the
		// same order: system_code, selector_code, is_valid, selector_name. Each of those blocks
		// sets is_valid to y.
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_wp_draw_hd");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "产品工艺文件列表");
		// The concatenated pieces carry their own separator, a leading space here and a \n in
		// other blocks, because + inserts nothing between them; without it a table name would fuse
		// with the next keyword, as in mas_wp_draw_hdleft. All joins are left joins, so a header
		// still lists when its organisation, product view or bs_tp row is absent, with those name
		// columns empty.
		dataRow.setString("list_table_name", "mas_wp_draw_hd" 
                + " left join ims_org on mas_wp_draw_hd.org_code = ims_org.org_code"
                + " left join vi_bs_prod on mas_wp_draw_hd.org_code = vi_bs_prod.org_code and mas_wp_draw_hd.prod_code = vi_bs_prod.prod_code"
                + " left join bs_tp on mas_wp_draw_hd.org_code = bs_tp.org_code and mas_wp_draw_hd.tp_code = bs_tp.tp_code");
		// Columns are prefixed with their table or view because org_code and the code columns
		// exist in several joined tables and would be ambiguous unqualified.
		dataRow.setString("list_column",
				"mas_wp_draw_hd.tp_code,bs_tp.tp_name,mas_wp_draw_hd.prod_code,vi_bs_prod.prod_name,vi_bs_prod.prod_desc,mas_wp_draw_hd.org_code,ims_org.org_name,mas_wp_draw_hd.remark");
		// Unlike list_column, the result and sort keys hold bare column names without a table
		// prefix; here both are tp_code.
		dataRow.setString("list_result_column", "tp_code");
		dataRow.setString("list_sort_column", "tp_code");
		// The finished row goes to add; the next block assigns a new object to dataRow rather than
		// clearing this one.
		add(dataRow);
		
		// 委外单列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_wp_out");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "工序委外单列表");
		// bs_mo must be joined before vi_bs_prod because the product join reads bs_mo.org_code and
		// bs_mo.prod_code; reversing them would leave the ON clause pointing at a table not yet in
		// the FROM. When the work order is missing, both the bs_mo and the product columns come
		// back empty.
		dataRow.setString("list_table_name", "mas_wp_out"
				+ " left join ims_org on mas_wp_out.org_code = ims_org.org_code"
				+ " left join bs_mo on mas_wp_out.org_code = bs_mo.org_code and mas_wp_out.mo_code = bs_mo.mo_code"
				+ " left join vi_bs_prod on bs_mo.org_code = vi_bs_prod.org_code and bs_mo.prod_code = vi_bs_prod.prod_code"
				+ " left join bs_wp on mas_wp_out.org_code = bs_wp.org_code and mas_wp_out.wp_code = bs_wp.wp_code");
		dataRow.setString("list_column",
				"mas_wp_out.wp_out_code,mas_wp_out.sup_code,mas_wp_out.dept_code,"
				+ "mas_wp_out.mo_code,bs_mo.prod_code,vi_bs_prod.prod_name,vi_bs_prod.prod_desc,"
				+ "mas_wp_out.wp_code,bs_wp.wp_name,mas_wp_out.wp_out_qty,mas_wp_out.wc_code,"
				+ "mas_wp_out.audit_by,mas_wp_out.wp_out_stat,mas_wp_out.out_status,"
				+ "mas_wp_out.mas_audit_stat,mas_wp_out.org_code,ims_org.org_name,mas_wp_out.remark");		
		// The whole condition sits in one ${...} segment and begins with and, so it extends an
		// existing WHERE rather than opening one. With :is_exists_receive_lb bound to 1, an order
		// is kept only if some mas_wp_out_dt line of the same order and organisation has
		// out_lb_stat = 2; bound to 0, the test becomes 1=0 and removes every row.
		dataRow.setString("where_sql", " ${and 1=:is_exists_receive_lb and exists( select 1 from mas_wp_out_dt " + 
				"\n where wp_out_code=mas_wp_out.wp_out_code and org_code =mas_wp_out.org_code " + 
				"\n and out_lb_stat = 2 )" + "}\n");
		dataRow.setString("list_result_column", "wp_out_code");
		dataRow.setString("list_sort_column", "wp_out_code");
		add(dataRow);
		
		// mas 热处理加工规则配置列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_heat_config");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "热处理加工规则列表");
		// bs_phase matches on both org_code and phase_code, so phase_name and phase_type stay
		// empty for a rule whose phase is not found. The \n before and after this join does the
		// separating job of the leading space used elsewhere.
		dataRow.setString("list_table_name", "mas_heat_config"
                + " left join ims_org on mas_heat_config.org_code = ims_org.org_code"
                + "\nleft join bs_phase on bs_phase.org_code =mas_heat_config.org_code and bs_phase.phase_code =mas_heat_config.phase_code\n");
		dataRow.setString("list_column",
				"mas_heat_config.heat_config_code,mas_heat_config.heat_config_name,mas_heat_config.phase_code,bs_phase.phase_name "
				+ ",bs_phase.phase_type,mas_heat_config.is_valid,mas_heat_config.org_code,ims_org.org_name,mas_heat_config.remark");
		dataRow.setString("list_result_column", "heat_config_code");
		dataRow.setString("list_sort_column", "heat_config_code");
		add(dataRow);
		
		// mas 热处理加工规则配置明细 
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_heat_config_dt");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "热处理加工规则产品明细表");
		dataRow.setString("list_table_name", "mas_heat_config_dt" 
                + " left join ims_org on mas_heat_config_dt.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				"mas_heat_config_dt.org_code,mas_heat_config_dt.heat_config_code,mas_heat_config_dt.prod_code,mas_heat_config_dt.remark");
		dataRow.setString("list_result_column", "heat_config_code");
		dataRow.setString("list_sort_column", "heat_config_code");
		add(dataRow);
		
		// mas 热处理料架列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_heat_rack");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "热处理料架列表");
		dataRow.setString("list_table_name", "mas_heat_rack"
                + " left join ims_org on mas_heat_rack.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				"mas_heat_rack.heat_rack_code,mas_heat_rack.heat_rack_name,mas_heat_rack.is_valid,mas_heat_rack.org_code,ims_org.org_name,mas_heat_rack.remark");
		// Two independent ${...} segments. Both drop racks that have a mas_heat_uprack row with
		// uprack_stat = 1 in organisation :org_code. The first ignores rows whose heat_code equals
		// :heat_code, and the second ignores rows whose wp_code equals :wp_code. Example: with
		// :not_used = 1 and :heat_code = H1, a rack up only on H1 stays listed, and a rack up on
		// H2 is removed. The subquery compares org_code with the parameter, not with
		// mas_heat_rack.org_code, so :org_code has to be bound as well.
		dataRow.setString("where_sql", "${ and 1=:not_used and not exists(select 1 from mas_heat_uprack u \n" + 
				"where u.uprack_stat=1 and u.org_code =:org_code \n" + 
				"and u.heat_rack_code=mas_heat_rack.heat_rack_code and heat_code <> :heat_code)}" + 
				"${ and 1=:not_uprack and not exists(select 1 from mas_heat_uprack u \n" + 
				"where u.uprack_stat=1 and u.org_code =:org_code \n" + 
				"and u.heat_rack_code=mas_heat_rack.heat_rack_code and wp_code <> :wp_code)}");
		dataRow.setString("list_result_column", "heat_rack_code");
		dataRow.setString("list_sort_column", "heat_rack_code");
		add(dataRow);
		
		// mas 转运位置列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_tra_pos");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "转运位置列表");
		// bs_pt is joined through bs_wait_loc.pt_code, so it has to follow the bs_wait_loc join.
		// bs_sup is matched on sup_code alone, without the org_code pairing the other joins use.
		dataRow.setString("list_table_name", "mas_tra_pos"
				+ " left join ims_org on mas_tra_pos.org_code = ims_org.org_code"
                + " left join bs_wait_loc on bs_wait_loc.org_code =mas_tra_pos.org_code and bs_wait_loc.wait_loc_code =mas_tra_pos.wait_loc_code"
                + "\nleft join bs_pt on bs_pt.org_code =bs_wait_loc.org_code and bs_pt.pt_code =bs_wait_loc.pt_code\n"
                + "left join bs_sup on bs_sup.sup_code = mas_tra_pos.sup_code\n");
		// wait_loc_name, pt_code and pt_name come from the chained joins, so all three are empty
		// when the position's wait_loc_code finds no bs_wait_loc row.
		dataRow.setString("list_column",
				"mas_tra_pos.tra_pos_code,mas_tra_pos.tra_pos_name,mas_tra_pos.tra_pos_type,mas_tra_pos.wait_loc_code"
				+ ",bs_wait_loc.wait_loc_name,bs_wait_loc.pt_code,bs_pt.pt_name,mas_tra_pos.sup_code,bs_sup.sup_name,mas_tra_pos.org_code,ims_org.org_name,mas_tra_pos.remark");
		dataRow.setString("list_result_column", "tra_pos_code");
		dataRow.setString("list_sort_column", "tra_pos_code");
		add(dataRow);
		
		// mas 转运路线列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_tra_path");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "转运路线列表");
		dataRow.setString("list_table_name", "mas_tra_path" 
				+ " left join ims_org on mas_tra_path.org_code = ims_org.org_code");
		// Source and target positions are listed only as type and code pairs; no position table is
		// joined, so their names are not part of this list.
		dataRow.setString("list_column",
				"mas_tra_path.tra_path_code,mas_tra_path.tra_path_name,mas_tra_path.src_pos_type,mas_tra_path.src_pos_code,mas_tra_path.to_pos_type,mas_tra_path.to_pos_code,mas_tra_path.org_code,ims_org.org_name,mas_tra_path.remark");
		dataRow.setString("list_result_column", "tra_path_code");
		dataRow.setString("list_sort_column", "tra_path_code");
		add(dataRow);
		
		// mas 转运任务列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_tra_task");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "转运任务列表");
		dataRow.setString("list_table_name", "mas_tra_task" 
				+ " left join ims_org on mas_tra_task.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				"mas_tra_task.tra_task_code,mas_tra_task.mo_code,mas_tra_task.wp_code,mas_tra_task.tra_task_status,mas_tra_task.mas_audit_stat,"
				+ "mas_tra_task.tra_path_code,mas_tra_task.audit_by,"
				+ "mas_tra_task.org_code,ims_org.org_name,mas_tra_task.remark");	
		// With :exist_lb_not_tra = 1, a task is kept only when at least one mas_tra_lb row of the
		// same organisation and task code has tra_lb_status = 1; any other bound value makes the
		// leading comparison false and empties the list.
		dataRow.setString("where_sql",
				"${and 1=:exist_lb_not_tra and exists(select 1 from mas_tra_lb where org_code =mas_tra_task.org_code and tra_task_code =mas_tra_task.tra_task_code and tra_lb_status =1)}");
		dataRow.setString("list_result_column", "tra_task_code");
		dataRow.setString("list_sort_column", "tra_task_code");
		add(dataRow);
		
		// mas 热处理上架列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_heat_uprack");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "热处理上架列表");
		// wp_name is resolved from bs_wp on organisation and wp_code; heat_flow_code is both
		// result and sort column.
		dataRow.setString("list_table_name", "mas_heat_uprack"
                + " left join ims_org on mas_heat_uprack.org_code = ims_org.org_code"
                + "\nleft join bs_wp on bs_wp.org_code =mas_heat_uprack.org_code and bs_wp.wp_code =mas_heat_uprack.wp_code\n");
		dataRow.setString("list_column",
				"mas_heat_uprack.heat_flow_code,mas_heat_uprack.wp_code,bs_wp.wp_name,mas_heat_uprack.heat_rack_code"
				+ ",mas_heat_uprack.uprack_stat,mas_heat_uprack.uprack_by,mas_heat_uprack.remark"
				+ ",mas_heat_uprack.org_code,ims_org.org_name");	
		dataRow.setString("list_result_column", "heat_flow_code");
		dataRow.setString("list_sort_column", "heat_flow_code");
		add(dataRow);
		
		// mas 宽限期列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_mo_grace");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "宽限期列表");
		// bs_mtrl is reached through bs_mo.prod_code, so it depends on the bs_mo join just before
		// it. Without a matching work order, prod_code and prod_name are both empty.
		dataRow.setString("list_table_name", "mas_mo_grace"
				+ " left join ims_org on mas_mo_grace.org_code = ims_org.org_code"
				+ " left join bs_mo on mas_mo_grace.mo_code = bs_mo.mo_code and mas_mo_grace.org_code = bs_mo.org_code"
				+ " left join bs_mtrl on bs_mtrl.mtrl_code = bs_mo.prod_code and bs_mtrl.org_code = bs_mo.org_code");
		dataRow.setString("list_column",
				"mas_mo_grace.mo_code,bs_mo.prod_code,bs_mtrl.mtrl_name prod_name,mas_mo_grace.grace_reson,mas_mo_grace.org_code,ims_org.org_name,mas_mo_grace.remark");
		// list_sort_column names org_code here, not the result column mo_code as most other blocks
		// do.
		dataRow.setString("list_result_column", "mo_code");
		dataRow.setString("list_sort_column", "org_code");
		add(dataRow);
		
		// mas 委外收料确认列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_wpout_cfm_hd");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "工序委外收料确认单列表");
		dataRow.setString("list_table_name", "mas_wpout_cfm_hd" 
				+ " left join ims_org on mas_wpout_cfm_hd.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				"mas_wpout_cfm_hd.out_cfm_code,mas_wpout_cfm_hd.cl_code,mas_wpout_cfm_hd.wp_out_code,mas_wpout_cfm_hd.mo_code,mas_wpout_cfm_hd.wp_code,"
				+ "mas_wpout_cfm_hd.prod_code,mas_wpout_cfm_hd.rcv_cfm_by,mas_wpout_cfm_hd.scfm_stat_by,"
				+ "mas_wpout_cfm_hd.remark,mas_wpout_cfm_hd.org_code,ims_org.org_name");	
		dataRow.setString("list_result_column", "out_cfm_code");
		dataRow.setString("list_sort_column", "out_cfm_code");
		add(dataRow);
		
		// 盛具转运单列表 
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_cont_tra");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "盛具转运列表");
		// bs_store and ims_dept are each joined twice under aliases, s1 for src_store_code and s2
		// for to_store_code, d1 for in_dept_code and d2 for out_dept_code, because one FROM cannot
		// join the same table twice under one name. The ims_user join for audit_by matches
		// user_code only.
		dataRow.setString("list_table_name", "mas_cont_tra"
				+ " left join ims_org on mas_cont_tra.org_code = ims_org.org_code"
				+ "\nleft join bs_store s1 on s1.org_code =mas_cont_tra.org_code and s1.store_code =mas_cont_tra.src_store_code \n" + 
				"left join bs_store s2 on s2.org_code =mas_cont_tra.org_code and s2.store_code =mas_cont_tra.to_store_code\n" + 
				"left join ims_dept d1 on d1.org_code =mas_cont_tra.org_code and d1.dept_code =mas_cont_tra.in_dept_code\n" + 
				"left join ims_dept d2 on d2.org_code =mas_cont_tra.org_code and d2.dept_code =mas_cont_tra.out_dept_code\n" + 
				"left join ims_user au on mas_cont_tra.audit_by  = au.user_code\n");
		// The as aliases are required because s1 and s2 both expose store_name and d1 and d2 both
		// expose dept_name; without them the select list would return duplicate column names. The
		// embedded \n characters are plain whitespace in the select list.
		dataRow.setString("list_column",
				"mas_cont_tra.cont_tra_code,mas_cont_tra.src_store_code,s1.store_name as src_store_name,mas_cont_tra.to_store_code,s2.store_name as to_store_name,\n" + 
				"mas_cont_tra.in_dept_code,d1.dept_name as in_dept_name,mas_cont_tra.out_dept_code,d2.dept_name as out_dept_name,\n" + 
				"mas_cont_tra.cont_tra_stat,mas_cont_tra.cont_tra_audit_stat,mas_cont_tra.audit_by,au.user_name as audit_name,mas_cont_tra.org_code,ims_org.org_name "
				+ ",mas_cont_tra.remark");
		// Four ${...} segments. The first two need their parameter equal to 'y' and keep a
		// transfer only with an open detail line, uncmp_qty > 0, whose valid model has
		// cont_mg_type 1 (first) or 2 (second). The last two need their parameter equal to 1 and
		// check bs_store_power for the target or source store against :ref_obj_type and
		// :ref_obj_code. Inside them, 'y'=:apply_user_store_power must also hold, so binding n
		// there removes every row.
		dataRow.setString("where_sql", "${and 'y'=:exist_id_type_umcmp_qty_greater_zero and exists(select 1 from mas_cont_tra_dt\n" + 
				"inner join mas_cont_md on mas_cont_tra_dt.org_code =mas_cont_md.org_code and mas_cont_tra_dt.cont_md_code =mas_cont_md.cont_md_code\n" + 
				"where mas_cont_tra_dt.org_code=mas_cont_tra.org_code and mas_cont_tra_dt.cont_tra_code =mas_cont_tra.cont_tra_code \n" + 
				"and mas_cont_tra_dt.uncmp_qty>0 and mas_cont_md.cont_mg_type =1 and mas_cont_md.is_valid='y')}" + 
				"${and 'y'=:exist_qty_type_umcmp_qty_greater_zero and exists(select 1 from mas_cont_tra_dt\n" + 
				"inner join mas_cont_md on mas_cont_tra_dt.org_code =mas_cont_md.org_code and mas_cont_tra_dt.cont_md_code =mas_cont_md.cont_md_code\n" + 
				"where mas_cont_tra_dt.org_code=mas_cont_tra.org_code and mas_cont_tra_dt.cont_tra_code =mas_cont_tra.cont_tra_code \n" + 
				"and mas_cont_tra_dt.uncmp_qty>0 and mas_cont_md.cont_mg_type =2 and mas_cont_md.is_valid='y')}" + 
				"${ and 1=:check_to_store and exists ( \n" + 
				"       select 1 from bs_store_power \n" + 
				"       where bs_store_power.org_code=mas_cont_tra.org_code and bs_store_power.store_code = mas_cont_tra.to_store_code\n" + 
				"       and bs_store_power.ref_obj_type=:ref_obj_type and bs_store_power.ref_obj_code=:ref_obj_code and bs_store_power.is_valid='y'\n" + 
				"       and 'y'=:apply_user_store_power \n" + 
				"       )}${ and 1=:check_src_store and exists ( \n" + 
				"       select 1 from bs_store_power \n" + 
				"       where bs_store_power.org_code=mas_cont_tra.org_code and bs_store_power.store_code = mas_cont_tra.src_store_code\n" + 
				"       and bs_store_power.ref_obj_type=:ref_obj_type and bs_store_power.ref_obj_code=:ref_obj_code and bs_store_power.is_valid='y'\n" + 
				"       and 'y'=:apply_user_store_power \n" + 
				"       )}");
		dataRow.setString("list_result_column", "cont_tra_code");
		dataRow.setString("list_sort_column", "cont_tra_code");
		add(dataRow);
		
		// 盛具调整单列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_cont_change");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "盛具调整列表");
		dataRow.setString("list_table_name", "mas_cont_change" 
				+ " left join ims_org on mas_cont_change.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				"mas_cont_change.cont_change_code,mas_cont_change.dept_code,mas_cont_change.store_code,mas_cont_change.cont_change_type"
				+ ",mas_cont_change.cont_change_stat,mas_cont_change.cont_change_audit_stat,mas_cont_change.cont_change_reason,mas_cont_change.audit_by"
				+ ",mas_cont_change.org_code,ims_org.org_name,mas_cont_change.remark");
		// Both segments look for an open change line, uncmp_qty > 0, whose cont_code maps through
		// bs_mtrl_mas to a material with mas_mtrl_type 1. They split on bs_mtrl.mg_type: 1 for the
		// first, 2 or 3 for the second. Because both joins are inner, a line without a bs_mtrl_mas
		// or bs_mtrl record satisfies neither.
		dataRow.setString("where_sql", 
		"${and 'y'=:exist_lpn_umcmp_qty_greater_zero and exists(select 1 from mas_cont_change_dt\n" + 
		"inner join bs_mtrl_mas on mas_cont_change_dt.org_code =bs_mtrl_mas.org_code and mas_cont_change_dt.cont_code =bs_mtrl_mas.mtrl_code\n" + 
		"inner join bs_mtrl on bs_mtrl_mas.org_code =bs_mtrl.org_code and bs_mtrl_mas.mtrl_code =bs_mtrl.mtrl_code \n" + 
		"where mas_cont_change_dt.org_code=mas_cont_change.org_code and mas_cont_change_dt.cont_change_code =mas_cont_change.cont_change_code \n" + 
		"and mas_cont_change_dt.uncmp_qty>0 and bs_mtrl_mas.mas_mtrl_type =1 and bs_mtrl.mg_type =1)}" + 
		"${and 'y'=:exist_mtrl_umcmp_qty_greater_zero and exists(select 1 from mas_cont_change_dt\n" + 
		"inner join bs_mtrl_mas on mas_cont_change_dt.org_code =bs_mtrl_mas.org_code and mas_cont_change_dt.cont_code =bs_mtrl_mas.mtrl_code\n" + 
		"inner join bs_mtrl on bs_mtrl_mas.org_code =bs_mtrl.org_code and bs_mtrl_mas.mtrl_code =bs_mtrl.mtrl_code \n" + 
		"where mas_cont_change_dt.org_code=mas_cont_change.org_code and mas_cont_change_dt.cont_change_code =mas_cont_change.cont_change_code \n" + 
		"and mas_cont_change_dt.uncmp_qty>0 and bs_mtrl_mas.mas_mtrl_type =1 and bs_mtrl.mg_type in (2,3))}");
		dataRow.setString("list_result_column", "cont_change_code");
		dataRow.setString("list_sort_column", "cont_change_code");
		add(dataRow);
		
		// mas 领料人列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_rcv_base");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "领料人列表");
		// ims_user is matched on both organisation and rcv_by; list_column shows its user_name
		// under the alias rcv_name.
		dataRow.setString("list_table_name","mas_rcv_base "
                + "\nleft join ims_org on mas_rcv_base.org_code = ims_org.org_code \n"
                + "left join bs_pt on mas_rcv_base.org_code = bs_pt.org_code and mas_rcv_base.pt_code = bs_pt.pt_code \n"
                + "left join ims_user on mas_rcv_base.org_code=ims_user.org_code and mas_rcv_base.rcv_by=ims_user.user_code \n");
		// With :exist_valid_ims_user = 'y', a receiver is kept only if an ims_user row with
		// is_valid 'y' exists for that organisation and user. The separate alias x keeps this
		// check apart from the left-joined ims_user in the FROM, which by itself does not filter
		// on is_valid.
		dataRow.setString("where_sql", "${and 'y'=:exist_valid_ims_user and exists(select 1 from ims_user x \n" + 
		"where mas_rcv_base.org_code = x.org_code and mas_rcv_base.rcv_by=x.user_code \n" + 
		"and x.is_valid ='y' )}");
		dataRow.setString("list_column",
                "mas_rcv_base.rcv_by,ims_user.user_name as rcv_name, \n"
                + "mas_rcv_base.pt_code,bs_pt.pt_name,mas_rcv_base.org_code,ims_org.org_name, \n"
                + "mas_rcv_base.is_valid,mas_rcv_base.remark");
		
		dataRow.setString("list_result_column", "rcv_by");
		dataRow.setString("list_sort_column", "rcv_by");
		add(dataRow);
		
		// 领料人列表的副本，只列出该领料单上仍有未完成领料的领料人
		copySp = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		// addAll is given the finished mas_rcv_base row, which is why this block has to stay after
		// that row's last setString. The three calls that follow set the entry's own
		// selector_code, selector_name and where_sql. list_table_name, list_column and the result
		// and sort columns are not set again here.
		copySp.addAll(dataRow);
		copySp.setString("selector_code", "mas_rcv_by");
		copySp.setString("selector_name", "领料人列表");
		// This where_sql is not wrapped in ${...}, so the exists test applies to every use of the
		// selector and needs :rcv_code and :org_code. A receiver is kept when the given receipt
		// has one of their lines with uncmp_qty > 0 whose work order has mo_stat 1, 2, 3 or 5 and
		// is neither cancelled nor over. The two inner segments narrow by material mg_type.
		copySp.setString("where_sql", "and exists(select 1 from mas_rcv_mtrl b \n" + 
				"left join bs_mtrl c on b.mtrl_code = c.mtrl_code and b.org_code = c.org_code \n" + 
				"left join bs_mo d on b.mo_code = d.mo_code and b.org_code = d.org_code \n" + 
				"left join ims_user e on e.org_code =mas_rcv_base.org_code and e.user_code = mas_rcv_base.rcv_by \n" + 
				"where b.rcv_code =:rcv_code and b.org_code =:org_code \n" + 
				"and b.rcv_by = mas_rcv_base.rcv_by \n" + 
				"${ and c.mg_type=:mg_type_lpn} ${ and c.mg_type <>:mg_type_not_lpn } \n" + 
				"and d.mo_stat in(1,2,3,5) \n" + 
				"and d.is_cancel  ='n'  and d.is_over = 'n' \n" + 
				"and b.uncmp_qty > 0 \n"+ 
				")");
		
		add(copySp);
		
		
		// mas 领料单
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_rcv");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "领料单表");
		dataRow.setString("list_table_name", "mas_rcv" 
				+ " left join ims_org on mas_rcv.org_code = ims_org.org_code");
		
		// With :exists_confirm = 1, a receipt is kept only if one of its lines for :rcv_by has a
		// mas_rcv_lpn row with is_rcv_mcfm 'n'. That row's bs_mn_lpn record must have lpn_mp_stat
		// 1 and is_rcv 'n', and its order must have rcv_type 1 or 2. Line and LPN pair by seq when
		// the LPN row has no wp_code, otherwise by equal mo_code, mtrl_code and wp_code. An LPN
		// row with null mn_inc accepts any bs_mn_lpn mn_inc.
		dataRow.setString("where_sql", 
		" ${and 1=:exists_confirm and exists(select 1 from mas_rcv_mtrl b \n" + 
		"inner join mas_rcv_lpn c on b.org_code =c.org_code and b.rcv_code =c.rcv_code\n" + 
		"inner join bs_mo mo on b.mo_code =mo.mo_code and b.org_code =mo.org_code\n" + 
		"inner join bs_mn_lpn l on l.lpn_id =c.lpn_id and mo.mo_code =l.mn_code\n" + 
		"where b.rcv_code = mas_rcv.rcv_code and b.org_code =mas_rcv.org_code \n" + 
		"and ((c.wp_code is null and b.seq=c.seq) or (b.mo_code=c.mo_code and b.mtrl_code=c.mtrl_code and b.wp_code=c.wp_code))\n"
		+ "and b.rcv_by=:rcv_by" + 
				" and l.lpn_mp_stat =1 and l.is_rcv='n' and c.is_rcv_mcfm ='n'"
						+ " and mo.rcv_type in (1,2) and (c.mn_inc is null or c.mn_inc=l.mn_inc))}\n" );		
		dataRow.setString("list_column",
				"mas_rcv.org_code,mas_rcv.rcv_code,mas_rcv.pt_code,mas_rcv.pl_code,mas_rcv.wc_code,mas_rcv.dept_code"
				+ ",mas_rcv.post_by,mas_rcv.audit_by,mas_rcv.close_by"
				+ ",mas_rcv.remark" );
		// search_column is set on this selector alone; its entries are bare names, each matching a
		// list_column entry without the mas_rcv prefix.
		dataRow.setString("search_column",
				"org_code,rcv_code" +
				",pt_code,pl_code,wc_code,dept_code" + 
				",post_by,audit_by,close_by" +
				",remark");
		dataRow.setString("list_result_column", "rcv_code");
		dataRow.setString("list_sort_column", "rcv_code");
		add(dataRow);
		
		// mas 产品拆卸单列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_disassy");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "产品拆卸单列表");
		// bs_mtrl is an inner join, so a disassembly order whose prod_code has no material record
		// in the same organisation does not appear. mtrl_name and mtrl_desc are exposed as
		// prod_name and prod_desc.
		dataRow.setString("list_table_name", "mas_disassy" 
				+ " left join ims_org on mas_disassy.org_code = ims_org.org_code"
				+ " inner join bs_mtrl on bs_mtrl.mtrl_code = mas_disassy.prod_code and bs_mtrl.org_code=mas_disassy.org_code ");
		dataRow.setString("list_column",
				"mas_disassy.disassy_code,mas_disassy.store_code,mas_disassy.prod_code,bs_mtrl.mtrl_name prod_name,bs_mtrl.mtrl_desc prod_desc,bs_mtrl.mg_type,mas_disassy.bom_ver,mas_disassy.lotno,mas_disassy.sku_code"
				+ ",mas_disassy.disassy_stat,mas_disassy.disassy_qty,mas_disassy.cmp_qty,mas_disassy.uncmp_qty,mas_disassy.disassy_audit_stat,mas_disassy.dept_code"
				+ ",mas_disassy.audit_by,mas_disassy.close_by"
				+ ",mas_disassy.org_code,ims_org.org_name,mas_disassy.remark");
		dataRow.setString("list_result_column", "disassy_code");
		dataRow.setString("list_sort_column", "disassy_code");
		add(dataRow);
		
		// mas 拆卸单产品列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_disassy_prod");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "拆卸单产品列表");
		dataRow.setString("list_table_name", "mas_disassy"
				+ " inner join bs_mtrl on mas_disassy.prod_code=bs_mtrl.mtrl_code and mas_disassy.org_code=bs_mtrl.org_code");
		// Uses the same two tables as mas_disassy but lists material fields, with
		// bs_mtrl.mtrl_code aliased prod_code; that alias is the name the result and sort keys
		// below refer to.
		dataRow.setString("list_column",
				"bs_mtrl.mtrl_code prod_code ,bs_mtrl.mtrl_name prod_name,bs_mtrl.mtrl_desc prod_desc"
				+ ",bs_mtrl.mg_type ,bs_mtrl.mtrl_spcl,bs_mtrl.mtrl_ptype,bs_mtrl.munit"
				+ ",mas_disassy.disassy_code,bs_mtrl.org_code");	
		
		dataRow.setString("list_result_column", "prod_code");
		dataRow.setString("list_sort_column", "prod_code");
		add(dataRow);	
		
		// mas 机加装备工单列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_mo");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "机加装备工单列表");
		// The FROM is a derived table aliased bs_mo, so list_column and where_sql address its
		// columns as bs_mo.x although the inner query calls the real table mo. It is restricted by
		// :org_code, :phase_code and :pt_code outside any ${...} segment. It keeps only orders
		// that are not over or cancelled, have mo_stat other than 4, and have mtrl_mp_stat 0 or 1.
		// pt_code is selected inside but not listed.
		dataRow.setString("list_table_name", " (select mo.global_id, mo.org_code ,mo.mo_code ,mo.phase_code,mo.wplan_code,mo.p_qty ,mo.prod_code,mo.erp_mo \n" + 
		"   ,mo.is_cancel,g.phase_type ,mo.created_by ,mo.created_date ,mo.updated_by ,mo.updated_date,mo.remark, mo.pt_code\n" + 
		" from bs_mo mo\n" + 
		" left join bs_phase g on g.org_code =mo.org_code and g.phase_code=mo.phase_code\n" + 
		" where mo.org_code=:org_code and mo.phase_code=:phase_code and mo.is_over = 'n' and mo.is_cancel = 'n' \n" + 
		"and mo.mo_stat <> 4 and mo.mtrl_mp_stat in (0,1) and mo.pt_code =:pt_code\n) bs_mo \n");
		dataRow.setString("list_column",
                "bs_mo.global_id,bs_mo.org_code,bs_mo.mo_code,bs_mo.phase_code" +
                ",bs_mo.wplan_code,bs_mo.p_qty ,bs_mo.prod_code,bs_mo.erp_mo" +
                ",bs_mo.is_cancel,bs_mo.phase_type,bs_mo.created_by,bs_mo.created_date" + 
                ",bs_mo.updated_by ,bs_mo.updated_date,bs_mo.remark\n");			
		dataRow.setString("list_result_column", "mo_code");
		dataRow.setString("list_sort_column", "mo_code");
		// Two optional segments, each compared with 'y'. One keeps orders that appear on a
		// mas_rcv_mtrl line of a receipt whose wc_code equals :wc_code. The other keeps orders
		// with a bs_mo_sched row whose pl_code equals :pl_code. Both correlate through the
		// derived-table alias bs_mo.
		dataRow.setString("where_sql", " ${ and 'y' = :exist_mas_wc and exists(select 1 from mas_rcv x inner join mas_rcv_mtrl x1 on x.org_code=x1.org_code and x.rcv_code=x1.rcv_code where bs_mo.org_code=x.org_code and x1.mo_code=bs_mo.mo_code and x.wc_code=:wc_code)} ${ and 'y' = :exist_mas_pl and exists(select 1 from bs_mo_sched x where bs_mo.org_code=x.org_code and bs_mo.mo_code=x.mo_code and x.pl_code=:pl_code) }");
		add(dataRow);
		
		// mas 机加装备未领料工单列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_mo_mp_not");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "机加装备未领料工单列表");
		// A chain of common table expressions. temp_mo picks open orders of phase_type 1 or 5 for
		// :pt_code and :org_code. temp_mn takes each order's main material lines, is_main 'y',
		// with required tn_qty_s. temp_mp sums lpn_init_qty - bk_qty per order and main_code.
		// temp_mnmp pairs them per material. An order is listed when any main material has
		// tn_qty_s above the received sum. Example: tn_qty_s 10 and one LPN with 8 initial and 2
		// back gives 6, and 10 > 6 lists the order.
		dataRow.setString("list_table_name", "(with temp_mo as (\n" + 
		" select mo.global_id, mo.org_code ,mo.mo_code ,mo.phase_code,mo.wplan_code,mo.p_qty ,mo.prod_code,mo.erp_mo ,mo.is_cancel,g.phase_type \n" + 
		",mo.created_by ,mo.created_date ,mo.updated_by ,mo.updated_date,mo.remark, mo.pt_code \n" + 
		" from bs_mo mo\n" + 
		" left join bs_phase g on g.org_code =mo.org_code and g.phase_code=mo.phase_code\n" + 
		" where mo_stat <> 4 and is_cancel = 'n' and g.phase_type in (1,5)\n" + 
		" and mo.is_over = 'n' and mo.pt_code =:pt_code and mo.org_code=:org_code\n" + 
		"),temp_mn as ( \n" + 
		"select a.org_code ,a.mo_code,b.mtrl_code,b.tn_qty_s \n" + 
		"   from temp_mo a  \n" + 
		"   inner join bs_mn_mtrl b on b.org_code=a.org_code and a.mo_code=b.mn_code \n" + 
		"   where b.is_main = 'y' \n" + 
		"),temp_mp as ( \n" + 
		"   select a.org_code ,a.mo_code,b.main_code,sum(b.lpn_init_qty-b.bk_qty) rcv_mtrl_qty \n" + 
		"   from temp_mo a  \n" + 
		"     inner join bs_mn_lpn b on b.org_code =a.org_code and a.mo_code=b.mn_code  \n" + 
		"   group by a.org_code ,a.mo_code,b.main_code \n" + 
		" ),temp_mnmp as (\n" + 
		" select a.*,(case when b.rcv_mtrl_qty is null then 0 else b.rcv_mtrl_qty end) rcv_mtrl_qty from temp_mn a \n" + 
		" left join temp_mp b on b.org_code =a.org_code and a.mo_code=b.mo_code  \n" + 
		" and a.mtrl_code = b.main_code \n" + 
		" )\n" + 
		" \n" + 
		" select a.* from temp_mo a where a.org_code=:org_code  and \n" + 
		"    exists (select 1 from temp_mnmp where mo_code = a.mo_code and tn_qty_s > rcv_mtrl_qty ) ) bs_mo \n");

		// In the table text, the case expression turns a missing temp_mp row into 0. A material
		// with no LPN at all, say tn_qty_s 10 against 0, therefore still lists its order; without
		// it the comparison against null would be unknown and drop the order. These columns are
		// those temp_mo selects, minus pt_code.
		dataRow.setString("list_column",
                "bs_mo.global_id,bs_mo.org_code,bs_mo.mo_code,bs_mo.phase_code" +
                ",bs_mo.wplan_code,bs_mo.p_qty ,bs_mo.prod_code,bs_mo.erp_mo" +
                ",bs_mo.is_cancel,bs_mo.phase_type,bs_mo.created_by,bs_mo.created_date" + 
                ",bs_mo.updated_by ,bs_mo.updated_date,bs_mo.remark\n");			
		dataRow.setString("list_result_column", "mo_code");
		dataRow.setString("list_sort_column", "mo_code");
		add(dataRow);
		
		// mas 机加装备工单未领料物料列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_mo_mp_not_mtrl_lpn");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "机加装备工单未领料列表");
		// The same common-table-expression chain as mas_mo_mp_not, narrowed to one order by
		// :mo_code. It ends in a per-material listing instead of an order filter: each main
		// material row of temp_mnmp comes back with rcv_mtrl_qty beside tn_qty_s, plus bs_mtrl
		// name, description, specification and unit. distinct removes identical repeated rows. The
		// outer alias is a, which list_column uses as its prefix.
		dataRow.setString("list_table_name", "(with temp_mo as (\n" + 
				" select mo.org_code ,mo.mo_code ,mo.phase_code,mo.wplan_code,mo.p_qty ,mo.prod_code,mo.erp_mo ,mo.is_cancel,g.phase_type \n" + 
				",mo.created_by ,mo.created_date ,mo.updated_by ,mo.updated_date,mo.remark, mo.pt_code \n" + 
				" from bs_mo mo\n" + 
				" left join bs_phase g on g.org_code =mo.org_code and g.phase_code=mo.phase_code\n" +
				" where mo_stat <> 4 and is_cancel = 'n' and mo_code =:mo_code\n" + 
				" and is_over = 'n' and pt_code =:pt_code and mo.org_code=:org_code\n" + 
				"),temp_mn as ( \n" + 
				"select b.global_id, a.org_code ,a.mo_code,b.mtrl_code,b.tn_qty_s,a.pt_code \n" + 
				"   from temp_mo a  \n" + 
				"   inner join bs_mn_mtrl b on b.org_code=a.org_code and a.mo_code=b.mn_code \n" + 
				"   where b.is_main = 'y' \n" + 
				"),temp_mp as ( \n" + 
				"   select a.org_code ,a.mo_code,b.main_code,sum(b.lpn_init_qty-b.bk_qty) rcv_mtrl_qty \n" + 
				"   from temp_mo a  \n" + 
				"     inner join bs_mn_lpn b on b.org_code =a.org_code and a.mo_code=b.mn_code  \n" +
				"   group by a.org_code ,a.mo_code,b.main_code \n" + 
				" ),temp_mnmp as (\n" + 
				" select a.*,(case when b.rcv_mtrl_qty is null then 0 else b.rcv_mtrl_qty end) rcv_mtrl_qty from temp_mn a \n" + 
				" left join temp_mp b on b.org_code =a.org_code and a.mo_code=b.mo_code  \n" +
				" and a.mtrl_code = b.main_code \n" + 
				" )\n" + 
				" select distinct a.*,b.mtrl_name,b.mtrl_desc, b.mtrl_spcl,b.munit\n" +
				" from temp_mnmp a left join bs_mtrl b on a.mtrl_code = b.mtrl_code and a.org_code = b.org_code\n" +
				" where   a.org_code=:org_code \n" +
				") a \n");

		dataRow.setString("list_column",
                "a.org_code,a.mo_code,a.mtrl_code,a.tn_qty_s" +
                ",a.pt_code,a.rcv_mtrl_qty,a.mtrl_name,a.mtrl_desc" +
                ",a.mtrl_spcl,a.munit");			
		dataRow.setString("list_result_column", "mtrl_code");
		dataRow.setString("list_sort_column", "mtrl_code");
		add(dataRow);
		
		// mas 派工单列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_mo_job");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "派工单列表");
		// vi_bs_prod is reached through bs_mo.prod_code, so the bs_mo join must come first.
		// prod_code is taken from the view, not from bs_mo, so it is empty when no view row
		// matches.
		dataRow.setString("list_table_name", "mas_mo_job"
				+ " left join ims_org on mas_mo_job.org_code = ims_org.org_code \n"
				+ " left join bs_mo on bs_mo.org_code = mas_mo_job.org_code and bs_mo.mo_code=mas_mo_job.mo_code \n"
				+ " left join vi_bs_prod on vi_bs_prod.org_code = bs_mo.org_code and vi_bs_prod.prod_code = bs_mo.prod_code");
		dataRow.setString("list_column",
                "mas_mo_job.mo_job_code,mas_mo_job.mo_code,\n"
                + "vi_bs_prod.prod_code,vi_bs_prod.prod_name,vi_bs_prod.prod_desc"
                + ",mas_mo_job.mo_job_type,mas_mo_job.mo_job_stat,mas_mo_job.job_audit_stat"
                + ",mas_mo_job.org_code,mas_mo_job.remark,mas_mo_job.created_date");			
		dataRow.setString("list_result_column", "mo_job_code");
		dataRow.setString("list_sort_column", "mo_job_code");		
		add(dataRow);
		
		// mas 派工单明细列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_mo_job_dt");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "派工明细列表");
		// Each code column of the job line is resolved to a name by its own left join to bs_wc,
		// bs_team, bs_wu, bs_dev or bs_emp, all paired on org_code. vi_created_name is matched on
		// user_code only. mas_mo_job is joined to supply mo_job_type.
		dataRow.setString("list_table_name", "mas_mo_job_dt\n" + 
				"left join ims_org on mas_mo_job_dt.org_code = ims_org.org_code\n" + 
				"left join vi_created_name on mas_mo_job_dt.created_by=vi_created_name.user_code\n" + 
				"left join mas_mo_job on mas_mo_job_dt.org_code = mas_mo_job.org_code and mas_mo_job.mo_job_code = mas_mo_job_dt.mo_job_code \n" + 
				"left join bs_wc on mas_mo_job_dt.org_code = bs_wc.org_code and mas_mo_job_dt.wc_code = bs_wc.wc_code \n" + 
				"left join bs_team on mas_mo_job_dt.org_code = bs_team.org_code and mas_mo_job_dt.team_code = bs_team.team_code \n" + 
				"left join bs_wu on mas_mo_job_dt.wu_code = bs_wu.wu_code and mas_mo_job_dt.org_code = bs_wu.org_code \n" + 
				"left join bs_dev on mas_mo_job_dt.dev_code = bs_dev.dev_code and mas_mo_job_dt.org_code = bs_dev.org_code \n" + 
				"left join bs_emp on mas_mo_job_dt.em_code = bs_emp.em_code and mas_mo_job_dt.org_code = bs_emp.org_code");
		dataRow.setString("list_column",
                "mas_mo_job_dt.mo_job_dt_code,mas_mo_job_dt.job_qty,mas_mo_job_dt.cmp_qty,\n" + 
                "mas_mo_job_dt.uncmp_qty,mas_mo_job_dt.wu_code ,bs_wu.wu_name,mas_mo_job_dt.dev_code ,\n" + 
                "bs_dev.dev_name,mas_mo_job_dt.wc_code,bs_wc.wc_name,mas_mo_job_dt.team_code,\n" + 
                "bs_team.team_name,mas_mo_job_dt.em_code,bs_emp.em_name,mas_mo_job_dt.mo_job_code,\n" + 
                "mas_mo_job.mo_job_type,mas_mo_job_dt.org_code ,ims_org.org_name,mas_mo_job_dt.created_by,\n" + 
                "vi_created_name.created_name,mas_mo_job_dt.created_date");			
		dataRow.setString("list_result_column", "mo_job_dt_code");
		dataRow.setString("list_sort_column", "mo_job_dt_code");
		// With :job_un_finish = 1, a line is kept while uncmp_qty exceeds now_job_qty: uncmp_qty 5
		// against now_job_qty 3 keeps it, and 5 against 5 drops it. The second segment has no
		// guard comparison. It keeps lines with no em_code, or whose employee's login_user_code
		// equals :login_user_code, and it reads bs_emp from the left join in the FROM.
		dataRow.setString("where_sql", "${and 1=:job_un_finish and mas_mo_job_dt.uncmp_qty > mas_mo_job_dt.now_job_qty }" +"${and (mas_mo_job_dt.em_code is null or bs_emp.login_user_code =:login_user_code) }");
		add(dataRow);
		
		// mas 维修单列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_rp_hd");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "维修单列表");
		dataRow.setString("list_table_name", "mas_rp_hd" 
                + " left join ims_org on mas_rp_hd.org_code = ims_org.org_code");
		dataRow.setString("list_column",
                "mas_rp_hd.rp_code,mas_rp_hd.lbwp_id,mas_rp_hd.rp_hd_stat,mas_rp_hd.rp_result"
                + ",mas_rp_hd.mo_code,mas_rp_hd.lb_code,mas_rp_hd.rp_wp_code"
                + ",mas_rp_hd.rp_lb_code"
                + ",mas_rp_hd.org_code,ims_org.org_name,mas_rp_hd.remark");	
		dataRow.setString("list_result_column", "rp_code");
		dataRow.setString("list_sort_column", "rp_code");
		add(dataRow);
		
		// mas 形态转换单
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_mtrl_change");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "形态转换单列表");
		dataRow.setString("list_table_name", "mas_mtrl_change"
				+ " left join ims_org on mas_mtrl_change.org_code = ims_org.org_code");		
		// Both segments require a mas_mtrl_change_mtrl_be line of this change with uncmp_qty > 0,
		// the first for materials of mg_type 1 and the second for mg_type 2 or 3. The link from
		// line to header uses mtrl_change_code only, not org_code as well.
		dataRow.setString("where_sql", 
			" ${and 1=:exists_change_lpn and exists(select 1 from mas_mtrl_change_mtrl_be m \n" + 
		"  inner join bs_mtrl b on m.org_code=b.org_code and m.mtrl_code=b.mtrl_code\n" + 
		"  where m.mtrl_change_code=mas_mtrl_change.mtrl_change_code and b.mg_type=1 and m.uncmp_qty>0)}\n" + 
			" ${and 1=:exists_change_mtrl and exists(select 1 from mas_mtrl_change_mtrl_be m \n" + 
			"  inner join bs_mtrl b on m.org_code=b.org_code and m.mtrl_code=b.mtrl_code\n" + 
			"  where m.mtrl_change_code=mas_mtrl_change.mtrl_change_code and b.mg_type in(2,3) and m.uncmp_qty>0)}\n");
		dataRow.setString("list_column",
				"mas_mtrl_change.mtrl_change_code,mas_mtrl_change.store_code,mas_mtrl_change.cust_code,mas_mtrl_change.dept_code,mas_mtrl_change.change_type,mas_mtrl_change.mtrl_change_stat"
				+ ",mas_mtrl_change.mas_audit_stat,mas_mtrl_change.audit_by,mas_mtrl_change.close_by"
				+ ",mas_mtrl_change.org_code,ims_org.org_name,mas_mtrl_change.remark");
		dataRow.setString("list_result_column", "mtrl_change_code");
		dataRow.setString("list_sort_column", "mtrl_change_code");
		add(dataRow);
		
		// mas 形态转换单物料列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_mtrl_change_mtrl_be");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "物料列表");
		// A derived table aliased bs_mtrl that returns every bs_mtrl column for the materials on
		// one line group of one change. It needs :mtrl_change_code, :group_no and :org_code. It
		// keeps lines with uncmp_qty > 0 whose material mg_type is not 1. There is no distinct, so
		// a material on two lines of the group comes back twice.
		dataRow.setString("list_table_name", "(select m.* from mas_mtrl_change_mtrl_be wm \n" + 
				"inner join bs_mtrl m on wm.org_code=m.org_code and wm.mtrl_code=m.mtrl_code \n" + 
				"where wm.mtrl_change_code=:mtrl_change_code \n" + 
				"and wm.group_no=:group_no\n" + 
				"and wm.org_code=:org_code\n" + 
				"and wm.uncmp_qty>0\n" + 
				"and m.mg_type <>1) bs_mtrl");		
		// Because the derived table selects m.*, any bs_mtrl column, such as prod_model or
		// is_use_sku, can be named here through the bs_mtrl alias.
		dataRow.setString("list_column",
				"bs_mtrl.mtrl_code,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.mtrl_spcl,bs_mtrl.prod_model,bs_mtrl.mtrl_ptype,bs_mtrl.mg_type,bs_mtrl.munit,bs_mtrl.mtrl_lev"
				+ ",bs_mtrl.is_use_sku,bs_mtrl.is_led,bs_mtrl.is_valid");
		dataRow.setString("list_result_column", "mtrl_code");
		dataRow.setString("list_sort_column", "mtrl_code");
		add(dataRow);
		
		// 领料单PDA扫LPN领料列表  
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);		
		dataRow.setString("system_code", "mas");		
		dataRow.setString("selector_code", "mas_rcv_pda_lpn");			
		dataRow.setString("is_valid", "y");		
		dataRow.setString("selector_name", "领料单列表");
		dataRow.setString("list_table_name", 	"mas_rcv"				
				+ " left join ims_org on mas_rcv.org_code = ims_org.org_code \n"						
				+ "left join bs_phase on mas_rcv.org_code = bs_phase.org_code and mas_rcv.phase_code = bs_phase.phase_code \n"						
				+ "left join bs_pt on mas_rcv.org_code = bs_pt.org_code and mas_rcv.pt_code = bs_pt.pt_code \n"						
				+ "left join bs_pl on mas_rcv.org_code = bs_pl.org_code and mas_rcv.pl_code = bs_pl.pl_code \n"						
				+ "left join bs_wc on mas_rcv.org_code = bs_wc.org_code and mas_rcv.wc_code = bs_wc.wc_code \n"						
				+ "left join ims_dept on mas_rcv.org_code = ims_dept.org_code and mas_rcv.dept_code = ims_dept.dept_code \n"						
				+ "left join vi_created_name on mas_rcv.created_by=vi_created_name.user_code \n"	);
		// The first two conditions sit outside any ${...}, so every use of this selector sees only
		// receipts with rcv_stat 0 or 1 and pmn_audit_stat 2. The exists then needs a line still
		// open, uncmp_qty > 0, whose order is not mo_stat 4, cancelled or over. Unlike mas_rcv_by,
		// no :rcv_code is bound, and :rcv_by sits in its own optional segment.
		dataRow.setString("where_sql", " and mas_rcv.rcv_stat in (0,1) and mas_rcv.pmn_audit_stat = 2 \n" + 
				" and exists(select 1 from mas_rcv_mtrl b \n" + 
				" left join bs_mtrl c on b.mtrl_code = c.mtrl_code and b.org_code = c.org_code \n" + 
				" left join bs_mo d on b.mo_code = d.mo_code and b.org_code = d.org_code \n" + 
				" where b.rcv_code = mas_rcv.rcv_code and b.org_code = mas_rcv.org_code \n" + 
				" ${ and c.mg_type=:mg_type_lpn} ${ and c.mg_type <>:mg_type_not_lpn } \n" + 
				" and d.mo_stat <> 4 and d.is_cancel ='n' and d.is_over = 'n' \n" + 
				" and b.uncmp_qty > 0 \n" +
				" ${ and b.rcv_by=:rcv_by } \n" +
				")"); 
		dataRow.setString("list_column",
				"mas_rcv.rcv_code,mas_rcv.phase_code,bs_phase.phase_name,mas_rcv.rcv_time \n"				
				+ ",mas_rcv.pt_code,bs_pt.pt_name,mas_rcv.pl_code,bs_pl.pl_name \n"			
				+ ",mas_rcv.wc_code,bs_wc.wc_name,mas_rcv.dept_code,ims_dept.dept_name \n"				
				+ ",mas_rcv.org_code,ims_org.org_name \n"				
				+ ",mas_rcv.created_by,vi_created_name.created_name,mas_rcv.created_date,mas_rcv.updated_date \n");
		dataRow.setString("list_result_column", "rcv_code");
		dataRow.setString("list_sort_column", "rcv_code");
		add(dataRow);
		
		// mes 工单列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mes");
		dataRow.setString("selector_code", "mas_mo_board");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "工单列表");
		// The derived table t carries its own order by b.pbdate, and list_sort_column names pbdate
		// as a bare column of t. tb_date is a correlated subquery giving each order's latest
		// bs_mo_prog.tb_date, null when there are no progress rows. bs_mo_sched is left joined, so
		// an order with several schedule rows appears once per row. :org_code is placed inside in
		// (...).
		dataRow.setString("list_table_name", "(select a.global_id,b.pl_code,a.mo_code,a.prod_code,d.mtrl_name as prod_name,d.mtrl_desc as prod_desc,\n" + 
				"a.p_qty,a.phase_code,b.pbdate,b.pedate,(select max(x.tb_date) from bs_mo_prog x where x.org_code=a.org_code and x.mo_code=a.mo_code) tb_date,\n" + 
				"a.mo_stat,a.mo_type,a.cust_code,a.pt_code,a.org_code \n" + 
				"from bs_mo a \n" + 
				"left join bs_mo_sched b on a.org_code=b.org_code and a.mo_code=b.mo_code\n" + 
				"left join bs_phase c on a.org_code=c.org_code and a.phase_code=c.phase_code\n" + 
				"left join bs_mtrl d on a.org_code=d.org_code and a.prod_code=d.mtrl_code \n" + 
				"where c.phase_type=5 and a.mo_stat in (2,3) and a.cal_res_type=1\n" + 
				"and a.org_code in (:org_code) \n" + 
				"order by b.pbdate) t ");
		
		dataRow.setString("list_column",
                "t.global_id,t.pl_code,t.mo_code,t.prod_code,t.prod_name,t.prod_desc,\n" +
                "t.p_qty,t.phase_code,t.pbdate,t.pedate,t.tb_date,\n" +
                "t.mo_stat,t.mo_type,t.cust_code,t.pt_code,t.org_code\n");
		dataRow.setString("list_result_column", "mo_code");
		dataRow.setString("list_sort_column", "pbdate");
		add(dataRow);
		
		// 盛具分类列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_cont_type");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "盛具分类列表");
		dataRow.setString("list_table_name", "mas_cont_type"
				+ " left join ims_org on mas_cont_type.org_code = ims_org.org_code");
		dataRow.setString("list_column", 
				"mas_cont_type.cont_mtype_code,mas_cont_type.cont_mtype_name"
				+ ",mas_cont_type.is_valid"
				+ ",mas_cont_type.org_code,ims_org.org_name,mas_cont_type.remark");
		dataRow.setString("list_result_column", "cont_mtype_code");
		dataRow.setString("list_sort_column", "cont_mtype_code");
		add(dataRow);
		
		// 盛具型号列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_cont_md");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "盛具型号列表");
		// mas_cont_type is joined on type code and organisation so the model list can show
		// cont_mtype_name beside cont_mtype_code.
		dataRow.setString("list_table_name", "mas_cont_md"
				+ " left join ims_org on mas_cont_md.org_code = ims_org.org_code"
				+ " left join mas_cont_type on  mas_cont_md.cont_mtype_code =mas_cont_type.cont_mtype_code and mas_cont_md.org_code =mas_cont_type.org_code");
		dataRow.setString("list_column","mas_cont_md.cont_md_code,mas_cont_md.cont_md_name,mas_cont_md.cont_mtype_code,mas_cont_type.cont_mtype_name,mas_cont_md.cont_md_type,mas_cont_md.cont_mg_type,mas_cont_md.munit,mas_cont_md.currency_code,"
				+ "mas_cont_md.price,mas_cont_md.def_store_code,mas_cont_md.def_storeloc_code"
				+ ",mas_cont_md.is_valid"
				+ ",mas_cont_md.org_code,ims_org.org_name,mas_cont_md.remark");
		dataRow.setString("list_result_column", "cont_md_code");
		dataRow.setString("list_sort_column", "cont_md_code");
		add(dataRow);
		
		// 盛具列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_cont");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "盛具列表");
		dataRow.setString("list_table_name", "mas_cont"
				+ " left join ims_org on mas_cont.org_code = ims_org.org_code");
		dataRow.setString("list_column","mas_cont.cont_code,mas_cont.cont_md_code,mas_cont.cont_name,mas_cont.sup_code,mas_cont.mf_code,mas_cont.asset_code,"
				+ "mas_cont.store_code,mas_cont.storeloc_code,mas_cont.po_code"
                + ",mas_cont.org_code,ims_org.org_name,mas_cont.remark");
		dataRow.setString("list_result_column", "cont_code");
		dataRow.setString("list_sort_column", "cont_code");
		add(dataRow);
		
	   // 盛具列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_cont");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "盛具列表");
		dataRow.setString("list_table_name", "mas_cont"
				+ " left join ims_org on mas_cont.org_code = ims_org.org_code");
		dataRow.setString("list_column","mas_cont.cont_code,mas_cont.cont_md_code,mas_cont.cont_name,mas_cont.sup_code,mas_cont.mf_code,mas_cont.asset_code,"
				+ "mas_cont.store_code,mas_cont.storeloc_code,mas_cont.po_code"
                + ",mas_cont.org_code,ims_org.org_name,mas_cont.remark");
		dataRow.setString("list_result_column", "cont_code");
		dataRow.setString("list_sort_column", "cont_code");
		add(dataRow);
		
		// 盛具流转列表
	    dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
	    dataRow.setString("system_code", "mas");
	    dataRow.setString("selector_code", "mas_cont_flow");
	    dataRow.setString("is_valid", "y");
	    dataRow.setString("selector_name", "盛具流转列表");
	    // bs_sup and bs_cust are matched on their codes only, with no org_code. ims_user is joined
	    // twice, as audit_user and close_user, so audit_name and close_name come from separate
	    // copies of the table.
	    dataRow.setString("list_table_name", "mas_cont_flow " + 
	    		"\nleft join bs_sup on mas_cont_flow.sup_code = bs_sup.sup_code " + 
	    		"\nleft join bs_cust on mas_cont_flow.cust_code = bs_cust.cust_code " + 
	    		"\nleft join ims_dept on mas_cont_flow.org_code = ims_dept.org_code and mas_cont_flow.dept_code = ims_dept.dept_code " + 
	    		"\nleft join bs_store on mas_cont_flow.org_code = bs_store.org_code and mas_cont_flow.store_code = bs_store.store_code " + 
	    		"\nleft join ims_org on mas_cont_flow.org_code = ims_org.org_code " + 
	    		"\nleft join vi_updated_name on mas_cont_flow.updated_by=vi_updated_name.user_code " + 
	    		"\nleft join ims_user audit_user on mas_cont_flow.audit_by=audit_user.user_code " + 
	    		"\nleft join ims_user close_user on mas_cont_flow.close_by=close_user.user_code " + 
	    		"\n");
	    // Neither segment has a 1= or 'y'= guard in front. The first keeps flows whose store has a
	    // valid bs_store_power row for :ref_obj_type and :ref_obj_code, and also requires
	    // 'y'=:apply_user_store_power inside the exists. The second keeps flows with an open
	    // detail line, uncmp_qty > 0, whose valid model has cont_mg_type equal to :cont_mg_type.
	    // Detail and model are joined with a comma, and their join condition is written in WHERE.
	    dataRow.setString("where_sql", "${and exists (select 1 from bs_store_power \n" + 
	    		" where bs_store_power.org_code=mas_cont_flow.org_code and bs_store_power.store_code=mas_cont_flow.store_code \n" + 
	    		" and bs_store_power.ref_obj_type=:ref_obj_type and bs_store_power.ref_obj_code=:ref_obj_code \n" + 
	    		" and bs_store_power.is_valid='y' \n" + 
	    		" and 'y'=:apply_user_store_power)} \n" + 
	    		"${and exists(select 1 from mas_cont_flow_dt x,mas_cont_md y \n" + 
	    		"where x.org_code=y.org_code and x.cont_md_code =y.cont_md_code \n" + 
	    		"and x.cont_flow_code = mas_cont_flow.cont_flow_code \n" + 
	    		"and x.org_code = mas_cont_flow.org_code \n" + 
	    		"and x.uncmp_qty > 0 and y.cont_mg_type =:cont_mg_type and y.is_valid ='y')} \n");
	    dataRow.setString("list_column", 
	    		" mas_cont_flow.cont_flow_code,mas_cont_flow.third_type " + 
	    		"\n,mas_cont_flow.sup_code,bs_sup.sup_name ,bs_sup.sup_name_alias " + 
	    		"\n,mas_cont_flow.cust_code,bs_cust.cust_name ,bs_cust.cust_name_alias " + 
	    		"\n,mas_cont_flow.flow_type,mas_cont_flow.flow_audit_stat,mas_cont_flow.flow_stat " + 
	    		"\n,mas_cont_flow.dept_code,ims_dept.dept_name " + 
	    		"\n,mas_cont_flow.store_code,bs_store.store_name " + 
	    		"\n,mas_cont_flow.audit_by,audit_user.user_name as audit_name " +
	    		"\n,mas_cont_flow.close_by,close_user.user_name as close_name " + 
	    		"\n,mas_cont_flow.org_code,ims_org.org_name ,mas_cont_flow.remark" + 
	    		"\n,mas_cont_flow.updated_by,vi_updated_name.updated_name,mas_cont_flow.updated_date "); 
	    dataRow.setString("list_result_column", "cont_flow_code");
	    dataRow.setString("list_sort_column", "cont_flow_code");
	    add(dataRow);
	    
		// 盛具审批列表（按库存条件过滤）
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_cont_au_stock");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "盛具审批列表");
		dataRow.setString("list_table_name", "mas_cont_au left join ims_org on mas_cont_au.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				"mas_cont_au.global_id,mas_cont_au.audit_code,mas_cont_au.cont_audit_type," + 
				"\nmas_cont_au.audit_src_type,mas_cont_au.audit_date,mas_cont_au.org_code,ims_org.org_name," + 
				"\nmas_cont_au.remark ");
		// The first segment, guarded by :cont_stock_id_1 = 'y', keeps approvals with a detail line
		// whose valid model has cont_mg_type 1 and qty still above cmp_qty: qty 10 with cmp_qty 6
		// qualifies, and 10 with 10 does not. The second uses :cont_mg_type instead of the fixed
		// 1. It also nests a further ${...} segment inside its exists for the bs_store_power check
		// on the line's store_code, so the nested braces must stay balanced when this text is
		// edited.
		dataRow.setString("where_sql", 
				" ${ and 'y'=:cont_stock_id_1 and exists \n" + 
				"(select 1 from mas_cont_au_dt d\n" + 
				"join mas_cont_md m on d.org_code = m.org_code and d.cont_md_code =m.cont_md_code \n" + 
				"where d.org_code=mas_cont_au.org_code  and d.audit_code=mas_cont_au.audit_code  \n" + 
				"and m.cont_mg_type=1 and d.qty>d.cmp_qty and m.is_valid='y') }\n" +
				" ${and 'y' = :cont_stock_id_2 and exists (select 1 from mas_cont_au_dt \n" + 
				"join mas_cont_md b on b.org_code=mas_cont_au_dt.org_code and b.cont_md_code=mas_cont_au_dt.cont_md_code\n" + 
				"where mas_cont_au_dt.org_code=mas_cont_au.org_code and mas_cont_au_dt.audit_code=mas_cont_au.audit_code\n" + 
				"and b.cont_mg_type=:cont_mg_type and mas_cont_au_dt.qty>mas_cont_au_dt.cmp_qty and b.is_valid='y'\n" + 
				"${and exists (select 1 from bs_store_power \n" + 
				"where bs_store_power.org_code=mas_cont_au_dt.org_code\n" + 
				"and bs_store_power.store_code = mas_cont_au_dt.store_code\n" + 
				"and bs_store_power.ref_obj_type=:ref_obj_type\n" + 
				"and bs_store_power.ref_obj_code=:ref_obj_code and bs_store_power.is_valid='y'\n" + 
				"and 'y'=:apply_user_store_power)})} ");
		dataRow.setString("list_result_column", "audit_code");
		// This sort key carries a direction, audit_date asc, rather than a bare column name, and
		// differs from the result column audit_code.
		dataRow.setString("list_sort_column", "audit_date asc");
		add(dataRow);
		
		// 盛具审批列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		// Same table, columns, result and sort keys as mas_cont_au_stock, but with no where_sql,
		// so none of its stock or store-power conditions apply.
		dataRow.setString("selector_code", "mas_cont_au");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "盛具审批列表");
		dataRow.setString("list_table_name", "mas_cont_au left join ims_org on mas_cont_au.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				"mas_cont_au.global_id,mas_cont_au.audit_code,mas_cont_au.cont_audit_type," + 
				"\nmas_cont_au.audit_src_type,mas_cont_au.audit_date,mas_cont_au.org_code,ims_org.org_name," + 
				"\nmas_cont_au.remark ");
		dataRow.setString("list_result_column", "audit_code");
		dataRow.setString("list_sort_column", "audit_date asc");
		add(dataRow);
		
		// 盛具审批明细
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_cont_au_dt_stock");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "盛具审批明细列表");
		// The model table is an inner join, so detail lines whose cont_md_code has no mas_cont_md
		// row in the same organisation are never listed. The alias m is what where_sql uses for
		// cont_mg_type.
		dataRow.setString("list_table_name", "mas_cont_au_dt " + 
				"\nleft join ims_org on mas_cont_au_dt.org_code = ims_org.org_code" +
				"\ninner join mas_cont_md m on mas_cont_au_dt.org_code = m.org_code \n" + 
				"and mas_cont_au_dt.cont_md_code = m.cont_md_code ");			
		dataRow.setString("list_column",
				"mas_cont_au_dt.global_id,mas_cont_au_dt.audit_code,mas_cont_au_dt.seq,mas_cont_au_dt.po_seq," + 
				"\nmas_cont_au_dt.po_code,mas_cont_au_dt.cont_md_code,mas_cont_au_dt.store_code," + 
				"\nmas_cont_au_dt.qty,mas_cont_au_dt.cmp_qty,mas_cont_au_dt.au_fm_qty" + 
				"\n,mas_cont_au_dt.org_code,ims_org.org_name,mas_cont_au_dt.remark ");
		// With :cont_stock_dt_id = 'y', the first segment keeps lines of a model with cont_mg_type
		// 1 and qty above cmp_qty. The second segment has no guard: it applies the bs_store_power
		// check to the line's own store_code, with 'y'=:apply_user_store_power inside the exists.
		dataRow.setString("where_sql", " ${ and 'y'=:cont_stock_dt_id and m.cont_mg_type =1\n" + 
				"and mas_cont_au_dt.qty > mas_cont_au_dt.cmp_qty }\n" + 
				"${and exists (select 1 from bs_store_power \n" + 
				"where bs_store_power.org_code=mas_cont_au_dt.org_code\n" + 
				"and bs_store_power.store_code = mas_cont_au_dt.store_code\n" + 
				"and bs_store_power.ref_obj_type=:ref_obj_type\n" + 
				"and bs_store_power.ref_obj_code=:ref_obj_code and bs_store_power.is_valid='y'\n" + 
				"and 'y'=:apply_user_store_power)} \n");
		dataRow.setString("list_result_column", "cont_md_code");
		dataRow.setString("list_sort_column", "cont_md_code");
		add(dataRow);
		
		// mas 热处理炉加工列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_heat_info");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "热处理炉加工列表");
		dataRow.setString("list_table_name", "mas_heat_info"
               + " left join ims_org on mas_heat_info.org_code = ims_org.org_code " 
			   + "left join bs_wp on mas_heat_info.org_code=bs_wp.org_code "
			   + "and bs_wp.wp_code=mas_heat_info.wp_code ");			
		dataRow.setString("list_column",
				"mas_heat_info.heat_code,mas_heat_info.wp_code,bs_wp.wp_name,mas_heat_info.org_code" + 
				",ims_org.org_name,mas_heat_info.remark");
		dataRow.setString("list_result_column", "heat_code");
		dataRow.setString("list_sort_column", "heat_code");
		add(dataRow);
		
		// mas 工单标签差缺记录列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "mas");
		dataRow.setString("selector_code", "mas_mo_lb_lack");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "标签差缺记录列表");
		// bs_wp and ims_user each appear twice under aliases, bs_wp with lack_wp and lack_user
		// with sure_user. This gives wp_code and lack_wp_code, and lack_user_code and sure_by,
		// their own name columns. The two ims_user joins match user_code only.
		dataRow.setString("list_table_name", "mas_mo_lb_lack " + 
				"\nleft join bs_wp on bs_wp.org_code = mas_mo_lb_lack.org_code and bs_wp.wp_code = mas_mo_lb_lack.wp_code " + 
				"\nleft join bs_wp lack_wp on lack_wp.org_code = mas_mo_lb_lack.org_code and lack_wp.wp_code = mas_mo_lb_lack.lack_wp_code " + 
				"\nleft join ims_user lack_user on lack_user.user_code = mas_mo_lb_lack.lack_user_code " + 
				"\nleft join ims_user sure_user on sure_user.user_code = mas_mo_lb_lack.sure_by " + 
				"\nleft join ims_org on mas_mo_lb_lack.org_code = ims_org.org_code " + 
				"\nleft join vi_created_name on mas_mo_lb_lack.created_by=vi_created_name.user_code " + 
				"\nleft join vi_updated_name on mas_mo_lb_lack.updated_by=vi_updated_name.user_code " +
				"\n");
		dataRow.setString("list_column", 
				"mas_mo_lb_lack.lb_lack_code,mas_mo_lb_lack.lb_code,mas_mo_lb_lack.lack_qty,mas_mo_lb_lack.src_lb_qty " +
				"\n,mas_mo_lb_lack.lack_sure_stat,mas_mo_lb_lack.mo_code,mas_mo_lb_lack.wp_code,bs_wp.wp_name " +
				"\n,mas_mo_lb_lack.lack_wp_code,lack_wp.wp_name as lack_wp_name " + 
				"\n,mas_mo_lb_lack.lack_user_code,lack_user.user_name as lack_user_name " + 
				"\n,mas_mo_lb_lack.heat_flow_code,mas_mo_lb_lack.sure_by,sure_user.user_name as sure_name " +
				"\n,mas_mo_lb_lack.sure_date,mas_mo_lb_lack.org_code,ims_org.org_name,mas_mo_lb_lack.remark " + 
				"\n,mas_mo_lb_lack.created_by,vi_created_name.created_name,mas_mo_lb_lack.created_date " + 
				"\n,mas_mo_lb_lack.updated_by,vi_updated_name.updated_name,mas_mo_lb_lack.updated_date " +
				"\n");
		dataRow.setString("list_result_column", "lb_lack_code");
		dataRow.setString("list_sort_column", "lb_lack_code");
		add(dataRow);
		
		// mas SKU列表
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "bs");
		dataRow.setString("selector_code", "bs_mtrl_sku_hd_mas");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "SKU列表");
		// The inner joins to bs_mtrl_sku_dt, on organisation, sku_code and mtrl_code, and then to
		// bs_sku_type_hd drop any SKU without a detail row and matching type header. They also
		// produce one row per detail row, so an SKU with several detail rows lists several times,
		// each with its own sku_type_spcl.
		dataRow.setString("list_table_name", "bs_mtrl_sku_hd\n" + 
				"join bs_mtrl_sku_dt on bs_mtrl_sku_hd.org_code = bs_mtrl_sku_dt.org_code and "
				+ "bs_mtrl_sku_hd.sku_code = bs_mtrl_sku_dt.sku_code and bs_mtrl_sku_hd.mtrl_code = bs_mtrl_sku_dt.mtrl_code\n" +
				"join bs_sku_type_hd on bs_mtrl_sku_dt.org_code = bs_sku_type_hd.org_code " +
				"and bs_mtrl_sku_dt.sku_type_code = bs_sku_type_hd.sku_type_code\n" + 
				"left join ims_org on bs_mtrl_sku_hd.org_code = ims_org.org_code");	
		dataRow.setString("list_column",	
				"bs_mtrl_sku_hd.mtrl_code,bs_mtrl_sku_hd.sku_code,bs_mtrl_sku_hd.sku_name,bs_mtrl_sku_hd.is_defsku," + 
				"bs_sku_type_hd.sku_type_spcl,\nbs_mtrl_sku_hd.is_valid,bs_mtrl_sku_hd.org_code,ims_org.org_name," + 
				"bs_mtrl_sku_hd.remark");
		dataRow.setString("list_result_column", "sku_code");
		// Rows are sorted by mtrl_code while the result column is sku_code, so SKUs of the same
		// material come out next to each other.
		dataRow.setString("list_sort_column", "mtrl_code");
		add(dataRow);
	}

}
