/*
 * Registers the quality-control module's lookup selectors. The constructor builds eighteen
 * ScriptParams rows, each created with ScriptType.INSERT_OR_UPDATE, and passes them one by one to
 * the add() inherited from BaseImsSelectorDml. Every row names a selector_code and describes a
 * list query as text. list_table_name holds the FROM clause, a base table followed by left joins.
 * list_column holds the selected columns. list_result_column and list_sort_column each hold one
 * bare column name taken from that list. All work happens in the constructor, and rows reach add()
 * in the order of the blocks below.
 */
package com.renvevex.ims.qc.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsSelectorDml;

@DbMetaData
public class ImsSelectorDml extends BaseImsSelectorDml {

	public ImsSelectorDml()
	{
		// One local variable serves every row. Each block reassigns it to a new ScriptParams
		// before setting keys, so the next block's setString calls never touch the object already
		// handed to add().
		ScriptParams dataRow = null;
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		// 抽样方案
		dataRow.setString("system_code", "qc");
		// ims_org is joined on org_code only to show org_name. Because it is a left join, a scheme
		// with no matching organisation still appears, with a null org_name.
		dataRow.setString("selector_code", "qc_spl_sch");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "抽样方案列表");
		dataRow.setString("list_table_name", "qc_spl_sch left join ims_org on qc_spl_sch.org_code = ims_org.org_code");
		dataRow.setString("list_column", "qc_spl_sch.spl_sch_code,qc_spl_sch.spl_sch_type,qc_spl_sch.is_valid,qc_spl_sch.org_code,ims_org.org_name,qc_spl_sch.remark");
		// The result and sort columns have no table prefix. Each must match a column in
		// list_column by its bare name, here qc_spl_sch.spl_sch_code.
		dataRow.setString("list_result_column", "spl_sch_code");
		dataRow.setString("list_sort_column", "spl_sch_code");
		
		// Hands the finished row to the inherited add(); every block below ends the same way.
		add(dataRow);
		
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		// 开箱方式
		dataRow.setString("system_code", "qc");
		// This table's code and name are what the qc_spl_type and qc_cl selectors below join to
		// through tspl_type_code.
		dataRow.setString("selector_code", "qc_tspl_type");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "开箱方式列表");
		dataRow.setString("list_table_name", "qc_tspl_type left join ims_org on qc_tspl_type.org_code = ims_org.org_code");
		dataRow.setString("list_column", "qc_tspl_type.tspl_type_code,qc_tspl_type.tspl_type_name,qc_tspl_type.is_valid,qc_tspl_type.org_code,ims_org.org_name,qc_tspl_type.remark");
		dataRow.setString("list_result_column", "tspl_type_code");
		dataRow.setString("list_sort_column", "tspl_type_code");
		
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		// 检验分类
		dataRow.setString("system_code", "bs");
		dataRow.setString("selector_code", "qc_spl_type");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "检验分类列表");
		// The second join fetches tspl_type_name by matching both org_code and tspl_type_code, so
		// a code used by two organisations resolves to each organisation's own name.
		dataRow.setString("list_table_name", "qc_spl_type left join ims_org on qc_spl_type.org_code = ims_org.org_code "
				+ "left join qc_tspl_type on qc_tspl_type.org_code = qc_spl_type.org_code and qc_tspl_type.tspl_type_code = qc_spl_type.tspl_type_code ");
		dataRow.setString("list_column", "qc_spl_type.spl_type_code,qc_spl_type.spl_type_name,qc_spl_type.tspl_type_code,qc_tspl_type.tspl_type_name,"
				+ "qc_spl_type.tspl_ctrl,qc_spl_type.is_valid,qc_spl_type.org_code,ims_org.org_name,qc_spl_type.remark");
		dataRow.setString("list_result_column", "spl_type_code");
		dataRow.setString("list_sort_column", "spl_type_code");
		
		add(dataRow);
		
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
//	物料检验基础
		dataRow.setString("system_code", "qc");
		dataRow.setString("selector_code", "qc_mtrl");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "物料检验基础列表");
		// bs_phase is joined through bs_mtrl.phase_code, so its join must stay after the bs_mtrl
		// join, because an ON clause can only refer to tables already named. The embedded \n
		// characters act only as whitespace between clauses.
		dataRow.setString("list_table_name", "qc_mtrl left join bs_mtrl on bs_mtrl.org_code = qc_mtrl.org_code and bs_mtrl.mtrl_code = qc_mtrl.mtrl_code "
				+ "left join qc_spl_type on qc_spl_type.org_code = qc_mtrl.org_code and qc_spl_type.spl_type_code = qc_mtrl.spl_type_code\nleft join bs_phase on bs_phase.org_code = bs_mtrl.org_code and bs_phase.phase_code = bs_mtrl.phase_code\n"
				+ "left join ims_org on qc_mtrl.org_code = ims_org.org_code ");
		// Most display columns come from bs_mtrl, not qc_mtrl. For a qc_mtrl row with no matching
		// material they are null, while mtrl_code is still filled.
		dataRow.setString("list_column", "qc_mtrl.mtrl_code,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,bs_mtrl.mg_type,bs_mtrl.munit,bs_mtrl.is_use_sku,qc_mtrl.spl_type_code,qc_spl_type.spl_type_name,bs_mtrl.mtrl_ptype,bs_phase.phase_code,bs_phase.phase_name,qc_mtrl.is_valid,qc_mtrl.org_code,ims_org.org_name, qc_mtrl.remark");
		dataRow.setString("list_result_column", "mtrl_code");
		dataRow.setString("list_sort_column", "mtrl_code");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
//	EAM检验项目
		dataRow.setString("system_code", "qc");
		dataRow.setString("selector_code", "qc_eam_item");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "EAM检验项目列表");
		// The leading spaces in this string and the next are only whitespace in the resulting SQL.
		dataRow.setString("list_table_name", " qc_eam_item left join ims_org on qc_eam_item.org_code = ims_org.org_code");
		dataRow.setString("list_column", " qc_eam_item.eam_item_code,qc_eam_item.eam_item_name,qc_eam_item.is_valid,qc_eam_item.org_code,ims_org.org_name,qc_eam_item.remark");
		dataRow.setString("list_result_column", "eam_item_code");
		dataRow.setString("list_sort_column", "eam_item_code");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
//	EAM检验单
		dataRow.setString("system_code", "qc");
		// Keyed by cl_code like the qc_cl selector below, but it reads only its own table plus
		// ims_org.
		dataRow.setString("selector_code", "qc_eam_hd");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "EAM检验单列表");
		dataRow.setString("list_table_name", "qc_eam_hd left join ims_org on qc_eam_hd.org_code = ims_org.org_code");
		dataRow.setString("list_column", "qc_eam_hd.cl_code,qc_eam_hd.eam_model_code,qc_eam_hd.eam_model_name,qc_eam_hd.eam_model_type,qc_eam_hd.mdt_lau_type,qc_eam_hd.md_qty,qc_eam_hd.cl_stat,qc_eam_hd.org_code,ims_org.org_name,qc_eam_hd.remark");
		dataRow.setString("list_result_column", "cl_code");
		dataRow.setString("list_sort_column", "cl_code");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
//	EAM检验项目明细
		dataRow.setString("system_code", "qc");
		dataRow.setString("selector_code", "qc_eam_item_dt");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "EAM检验项目明细列表");
		// Detail rows are matched to their parent item on both org_code and eam_item_code.
		dataRow.setString("list_table_name", "qc_eam_item_dt "
				+ "left join qc_eam_item on qc_eam_item_dt.org_code = qc_eam_item.org_code and qc_eam_item_dt.eam_item_code = qc_eam_item.eam_item_code "
				+ "left join ims_org on qc_eam_item_dt.org_code = ims_org.org_code");
		dataRow.setString("list_column","qc_eam_item_dt.seq,qc_eam_item_dt.mdt_check_type,qc_eam_item_dt.mdt_content, qc_eam_item_dt.val_src_type,qc_eam_item_dt.spl_std,qc_eam_item_dt.org_code,ims_org.org_name,qc_eam_item_dt.remark");
		// Results are keyed and sorted by seq alone, so entries of different items that share a
		// seq value sort next to each other.
		dataRow.setString("list_result_column", "seq");
		dataRow.setString("list_sort_column", "seq");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		// 检验单
		dataRow.setString("system_code", "qc");
		dataRow.setString("selector_code", "qc_cl");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "检验单列表");
		// Each joined piece starts with \n to keep it apart from the previous piece; without a
		// separator the strings would run together, as in "qc_clleft join". Supplier and customer
		// are matched on their code only, while material, user and tspl type also match org_code.
		dataRow.setString("list_table_name", "qc_cl"
				+ "\nleft join ims_org on ims_org.org_code = qc_cl.org_code"
				+ "\nleft join bs_mtrl on bs_mtrl.org_code = qc_cl.org_code and bs_mtrl.mtrl_code = qc_cl.mtrl_code "
				+ "\nleft join bs_sup on qc_cl.sup_code = bs_sup.sup_code"
				+ "\nleft join bs_cust on qc_cl.cust_code = bs_cust.cust_code"
				+ "\nleft join ims_user on qc_cl.audit_user = ims_user.user_code and qc_cl.org_code = ims_user.org_code"
				+ "\nleft join qc_tspl_type on qc_tspl_type.org_code = qc_cl.org_code and qc_tspl_type.tspl_type_code  = qc_cl.tspl_type_code "
		);
		// audit_user_name is an alias for ims_user.user_name, the auditor's name found through
		// qc_cl.audit_user; every other column keeps its own name.
		dataRow.setString("list_column", "qc_cl.cl_code,qc_cl.mtrl_code,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc,qc_cl.mg_type,qc_cl.sd_mqty,qc_cl.sup_code,bs_sup.sup_name,qc_cl.cust_code,bs_cust.cust_name,"
				+ "qc_cl.inspect_loc_code,qc_cl.is_sts_qc,qc_cl.is_urgent,qc_cl.ro_date,qc_cl.cl_stat,qc_cl.cl_user,qc_cl.cl_date,qc_cl.cl_rs,qc_cl.is_mrb,qc_cl.lau_type,"
				+ "qc_cl.pack_cnt,qc_cl.is_audit,qc_cl.audit_user,ims_user.user_name audit_user_name,qc_cl.audit_date,qc_cl.tspl_ctrl,qc_cl.tspl_type_code,qc_tspl_type.tspl_type_name,qc_cl.tspl_stat,"
				+ "qc_cl.qc_lev105e,qc_cl.qc_lev1916,qc_cl.sku_code,qc_cl.lotno,qc_cl.org_code,ims_org.org_name,qc_cl.remark");
		
		// Two optional filters inside ${...} blocks, each guarded by a named parameter compared
		// with 'y'. With is_exist_cfm = 'y', only inspection records that have a qc_cl_cfm row
		// with the same org_code and cl_code pass. With not_exist_mrb = 'y', records that already
		// have a qc_mrb row are left out. The subqueries use their own aliases, cf and mrb, so
		// they can refer to the outer qc_cl directly.
		dataRow.setString("where_sql", "${ and  \'y\' = :is_exist_cfm  and exists ( select 1 from qc_cl_cfm cf where cf.org_code = qc_cl.org_code and cf.cl_code = qc_cl.cl_code)}\n"
				+ "${ and 'y' = :not_exist_mrb and not exists (select 1 from qc_mrb mrb where mrb.org_code = qc_cl.org_code and mrb.cl_code = qc_cl.cl_code)}");
		
		dataRow.setString("list_result_column", "cl_code");
		dataRow.setString("list_sort_column", "cl_code");
		
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		// MRB评审单
		dataRow.setString("system_code", "qc");
		dataRow.setString("selector_code", "qc_mrb");
		// The qc_cl join must come before the bs_sup, bs_cust and bs_mtrl joins, because their ON
		// clauses use qc_cl columns; au_user is an alias for ims_user. A review record with no
		// matching qc_cl row therefore also gets null supplier, customer and material data.
		dataRow.setString("list_table_name", "qc_mrb"
				+ "\nleft join ims_org on ims_org.org_code = qc_mrb.org_code"
				+ "\nleft join qc_cl on qc_cl.cl_code = qc_mrb.cl_code and qc_cl.org_code = qc_mrb.org_code "
				+ "\nleft join ims_user au_user on qc_mrb.audit_user = au_user.user_code and qc_mrb.org_code = au_user.org_code"
				+ "\nleft join bs_sup on qc_cl.sup_code = bs_sup.sup_code"
				+ "\nleft join bs_cust on qc_cl.cust_code = bs_cust.cust_code"
				+ "\nleft join bs_mtrl on bs_mtrl.org_code = qc_cl.org_code and bs_mtrl.mtrl_code = qc_cl.mtrl_code "
				);
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "MRB评审单列表");
		// org_code is read from qc_cl, not qc_mrb. It follows the joined inspection record and is
		// null when no inspection record matches.
		dataRow.setString("list_column", "qc_mrb.mrb_code,qc_mrb.mrb_rs,qc_mrb.cl_code,bs_mtrl.mtrl_name,bs_mtrl.mtrl_code,bs_mtrl.mtrl_desc,"
				+ "qc_mrb.is_audit,qc_mrb.audit_user,au_user.user_name as audit_user_name,qc_mrb.audit_date,"
				+ "qc_cl.sup_code,bs_sup.sup_name,qc_cl.cust_code,bs_cust.cust_name,qc_cl.sd_mqty,qc_cl.sd_date,qc_cl.inspect_loc_code,"
				+ "qc_cl.org_code,ims_org.org_name,qc_mrb.remark");
		dataRow.setString("list_result_column", "mrb_code");
		dataRow.setString("list_sort_column", "mrb_code");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		//巡检项目
		dataRow.setString("system_code", "qc");
		dataRow.setString("selector_code", "qc_ol_cls");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "巡检项目列表");
		// The leading space before "left join" keeps the table name and the join apart; the
		// patrol-inspection rows below repeat this pattern.
		dataRow.setString("list_table_name","qc_ol_cls"
				+ " left join ims_org on qc_ol_cls.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				 "qc_ol_cls.ol_cls_code,"
				+ "qc_ol_cls.ol_cls_name,"
				+ "qc_ol_cls.is_valid,"
				+ "qc_ol_cls.org_code,"
				+ "ims_org.org_name,"
				+ "qc_ol_cls.remark");
		dataRow.setString("list_result_column", "ol_cls_code");
		dataRow.setString("list_sort_column", "ol_cls_code");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		//巡检频率
		dataRow.setString("system_code", "qc");
		dataRow.setString("selector_code", "qc_ol_frq");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "巡检频率列表");
		dataRow.setString("list_table_name","qc_ol_frq"
				+ " left join ims_org on qc_ol_frq.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				 "qc_ol_frq.ol_frq_code,"
				+ "qc_ol_frq.ol_frq_type,"
				+ "qc_ol_frq.ol_frq_point,"
				+ "qc_ol_frq.is_valid,"
				+ "qc_ol_frq.org_code,"
				+ "ims_org.org_name,"
				+ "qc_ol_frq.remark");
		dataRow.setString("list_result_column", "ol_frq_code");
		dataRow.setString("list_sort_column", "ol_frq_code");
		add(dataRow);
		
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		//巡检稽核星级
		dataRow.setString("system_code", "qc");
		dataRow.setString("selector_code", "qc_ol_chk_lv");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "巡检稽核项星级列表");
		dataRow.setString("list_table_name","qc_ol_chk_lv"
				+ " left join ims_org on qc_ol_chk_lv.org_code = ims_org.org_code");
		// Here org_code is taken from ims_org rather than qc_ol_chk_lv, so it is null when no
		// organisation row matches. The shelf-life extension row below does the same.
		dataRow.setString("list_column",
				 "qc_ol_chk_lv.ol_chk_lv_code,"
				+ "qc_ol_chk_lv.ol_chk_lv_key,"
				+ "qc_ol_chk_lv.ol_chk_lv_opt,"
				+ "qc_ol_chk_lv.is_valid,"
				+ "ims_org.org_code,"
				+ "ims_org.org_name,"
				+ "qc_ol_chk_lv.remark");
		dataRow.setString("list_result_column", "ol_chk_lv_code");
		dataRow.setString("list_sort_column", "ol_chk_lv_code");
		add(dataRow);
		
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		//巡检稽核项类别
		dataRow.setString("system_code", "qc");
		dataRow.setString("selector_code", "qc_ol_chk_type");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "巡检稽核项类别列表");
		dataRow.setString("list_table_name","qc_ol_chk_type"
				+ " left join ims_org on qc_ol_chk_type.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				 "qc_ol_chk_type.ol_chk_type_code,"
				+ "qc_ol_chk_type.ol_chk_type_name,"
				+ "qc_ol_chk_type.is_valid,"
				+ "qc_ol_chk_type.org_code,"
				+ "ims_org.org_name,"
				+ "qc_ol_chk_type.remark");
		dataRow.setString("list_result_column", "ol_chk_type_code");
		dataRow.setString("list_sort_column", "ol_chk_type_code");
		add(dataRow);
		
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		//巡检稽核单类型
		dataRow.setString("system_code", "qc");
		dataRow.setString("selector_code", "qc_ol_doc_type");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "巡检稽核单类型列表");
		dataRow.setString("list_table_name","qc_ol_doc_type"
				+ " left join ims_org on qc_ol_doc_type.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				 "qc_ol_doc_type.ol_doc_type_code,"
				+ "qc_ol_doc_type.ol_doc_type_name,"
				+ "qc_ol_doc_type.ol_pl_codes,"
				+ "qc_ol_doc_type.is_valid,"
				+ "qc_ol_doc_type.org_code,"
				+ "ims_org.org_name,"
				+ "qc_ol_doc_type.remark");
		dataRow.setString("list_result_column", "ol_doc_type_code");
		dataRow.setString("list_sort_column", "ol_doc_type_code");
		add(dataRow);
		
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		//巡检稽核明细
		dataRow.setString("system_code", "qc");
		dataRow.setString("selector_code", "qc_ol_doc");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "巡检稽核明细列表");
		dataRow.setString("list_table_name","qc_ol_doc"
				+ " left join ims_org on qc_ol_doc.org_code = ims_org.org_code");
		// The type, class, check-type, frequency and star-level entries are listed only as codes.
		// None of their tables is joined, so no names appear in this list.
		dataRow.setString("list_column",
				 "qc_ol_doc.ol_doc_code,"
				+ "qc_ol_doc.ol_doc_content,"
				+ "qc_ol_doc.ol_doc_type_code,"
				+ "qc_ol_doc.ol_cls_code,"
				+ "qc_ol_doc.ol_chk_type_code,"
				+ "qc_ol_doc.ol_frq_code,"
				+ "qc_ol_doc.ol_chk_lv_code,"
				+ "qc_ol_doc.is_valid,"
				+ "qc_ol_doc.org_code,"
				+ "ims_org.org_name,"
				+ "qc_ol_doc.remark");
		dataRow.setString("list_result_column", "ol_doc_code");
		dataRow.setString("list_sort_column", "ol_doc_code");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		// 延长保质期申请单
		dataRow.setString("system_code", "qc");
		dataRow.setString("selector_code", "qc_sl_dl");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "延长保质期申请单列表");
		dataRow.setString("list_table_name", "qc_sl_dl left join ims_org on qc_sl_dl.org_code = ims_org.org_code");
		dataRow.setString("list_column", "qc_sl_dl.sldl_code,qc_sl_dl.sldl_qty,qc_sl_dl.is_audit,qc_sl_dl.audit_user,qc_sl_dl.audit_date,ims_org.org_code,ims_org.org_name,qc_sl_dl.remark");
		dataRow.setString("list_result_column", "sldl_code");
		dataRow.setString("list_sort_column", "sldl_code");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		//工序过程检验类型基础代码
		dataRow.setString("system_code", "qc");
		// Rows are sorted by qctp_code, not by the qcorder column that is also listed.
		dataRow.setString("selector_code", "qc_qctp_type");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "工序过程检验类型列表");
		dataRow.setString("list_table_name","qc_qctp_type left join ims_org on qc_qctp_type.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				 "qc_qctp_type.qctp_code,"
				+ "qc_qctp_type.qctp_name,"
				+ "qc_qctp_type.qcorder,"
				+ "qc_qctp_type.qctp_spcl,"
				+ "qc_qctp_type.org_code,"
				+ "ims_org.org_name,"
				+ "qc_qctp_type.remark");
		dataRow.setString("list_result_column", "qctp_code");
		dataRow.setString("list_sort_column", "qctp_code");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		// 巡线单编码
		dataRow.setString("system_code", "qc");
		dataRow.setString("selector_code", "qc_ol_pl");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "巡线单编码");
		// Production order and line are each matched on org_code plus their own code. list_column
		// reads prod_code from bs_mo and pl_name from bs_pl.
		dataRow.setString("list_table_name", "qc_ol_pl left join ims_org on qc_ol_pl.org_code=ims_org.org_code "
				 +" left join bs_mo on qc_ol_pl.org_code =bs_mo.org_code and qc_ol_pl.mo_code = bs_mo.mo_code \n"
				 +" left join bs_pl on qc_ol_pl.org_code =bs_pl.org_code and qc_ol_pl.pl_code =bs_pl.pl_code ");
		// Columns are written with leading commas, so each later piece must start with one; the
		// trailing spaces are only SQL whitespace.
		dataRow.setString("list_column", "qc_ol_pl.ol_pl_code "
				+ ",qc_ol_pl.pl_code "
				+ ",bs_pl.pl_name "
				+ ",qc_ol_pl.mo_code "
				+ ", bs_mo.prod_code"
				+ ",qc_ol_pl.ol_doc_type_code "
				+ ",qc_ol_pl.ol_frq_code "
				+ ",qc_ol_pl.ol_pl_stat "
				+ ",qc_ol_pl.is_audit "
				+ ",qc_ol_pl.audit_user "
				+ ",qc_ol_pl.audit_date "
				+ ",qc_ol_pl.ol_pl_src "
				+ ",qc_ol_pl.org_code "
				+ ",ims_org.org_name"
				+ ",qc_ol_pl.remark");
		dataRow.setString("list_result_column", "ol_pl_code");
		dataRow.setString("list_sort_column", "ol_pl_code");
		add(dataRow);
	}
}
