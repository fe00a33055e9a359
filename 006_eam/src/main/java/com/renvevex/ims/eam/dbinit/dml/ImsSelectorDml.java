/*
 * Registers a fixed set of list-selector definitions for the "eam" system code as data rows. The
 * constructor builds one ScriptParams per selector and marks each INSERT_OR_UPDATE. It fills each
 * one with string fields that together describe a SQL listing: a table source (list_table_name),
 * an optional extra condition fragment (where_sql), the displayed columns, a result column and a
 * sort column. It then passes each row to the inherited add, in the order written. The SQL pieces
 * are plain strings here, and nothing in this class parses or checks them, so a typo only shows
 * when the text is used as SQL.
 */
package com.renvevex.ims.eam.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.web.util.BaseImsSelectorDml;

/**
 * This class declares no fields and no other methods, so all of its data comes from the
 * constructor below.
 */
@DbMetaData
public class ImsSelectorDml extends BaseImsSelectorDml {

	/**
	 * Queues every selector definition in the order written, and every block follows the same
	 * pattern. It creates a fresh ScriptParams, sets system_code, selector_code, is_valid and
	 * selector_name, then the SQL pieces, and finally calls add. A new ScriptParams is created at
	 * the top of each block, so setting fields for one selector never touches the object already
	 * handed to add for the previous one. Every selector_code set in this constructor is distinct,
	 * and a new block should keep it that way.
	 */
	public ImsSelectorDml() {
		// Declared once and reassigned in every block; the initial null is replaced before any
		// use.
		ScriptParams dataRow = null;
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_mtool_mt_hd");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "工装保养配置列表");
		// list_table_name holds a table-source expression, a table plus its joins. The left join
		// to ims_org keeps header rows that have no matching org and supplies ims_org.org_name for
		// the column list.
		dataRow.setString("list_table_name",
				"eam_mtool_mt_hd left join ims_org on eam_mtool_mt_hd.org_code = ims_org.org_code");
		// Every column is qualified with its table because both joined tables carry org_code, and
		// an unqualified org_code would be ambiguous in SQL.
		dataRow.setString("list_column",
				"eam_mtool_mt_hd.mmd_code, eam_mtool_mt_hd.uk_cyc_type, eam_mtool_mt_hd.is_valid, eam_mtool_mt_hd.org_code, ims_org.org_name, eam_mtool_mt_hd.remark");
		// list_result_column and list_sort_column take bare column names, while list_column uses
		// table-qualified names; the same split holds in almost every block below.
		dataRow.setString("list_result_column", "mmd_code");
		dataRow.setString("list_sort_column", "mmd_code");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_mtool_mt_pj");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "保养项目明细列表");
		// The second join ties each project row to its maintenance header on all three parts:
		// org_code, mmd_code and uk_cyc_type. The header only contributes is_valid to the column
		// list. The embedded \n just breaks the SQL text across lines and has no effect on the
		// query.
		dataRow.setString("list_table_name",
				"eam_mtool_mt_pj left join ims_org on eam_mtool_mt_pj.org_code = ims_org.org_code \n"
						+ "left join eam_mtool_mt_hd on eam_mtool_mt_hd.org_code = eam_mtool_mt_pj.org_code and eam_mtool_mt_hd.mmd_code = eam_mtool_mt_pj.mmd_code and eam_mtool_mt_hd.uk_cyc_type = eam_mtool_mt_pj.uk_cyc_type");
		// The list is built by concatenation, with the comma inside each literal. Dropping one
		// while editing would fuse two column names into a single token.
		dataRow.setString("list_column",
				"eam_mtool_mt_pj.org_code,"
						+ "eam_mtool_mt_pj.mmd_code,"
						+ "eam_mtool_mt_pj.uk_cyc_type,"
						+ "eam_mtool_mt_pj.pj_code,"
						+ "eam_mtool_mt_pj.pj_name,"
						+ "eam_mtool_mt_pj.mtool_pj_type,"
						+ "eam_mtool_mt_pj.uk_mtd,"
						+ "eam_mtool_mt_pj.uk_std,"
						+ "eam_mtool_mt_pj.sts,"
						+ "eam_mtool_mt_pj.remark,"
						+"eam_mtool_mt_hd.is_valid");
		dataRow.setString("list_result_column", "pj_code");
		dataRow.setString("list_sort_column", "pj_code");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_po_hd");
		dataRow.setString("is_valid", "y");
		// Same single-table-plus-org shape as the first selector; this is the unfiltered
		// purchase-order header list that the next two selectors narrow down.
		dataRow.setString("selector_name", "采购单列表");
		dataRow.setString("list_table_name",
				"eam_po_hd left join ims_org on eam_po_hd.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				"eam_po_hd.po_code,eam_po_hd.po_type,eam_po_hd.po_stat,eam_po_hd.ru_stat,eam_po_hd.org_code,ims_org.org_name,eam_po_hd.remark");
		dataRow.setString("list_result_column", "po_code");
		dataRow.setString("list_sort_column", "po_code");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_po_hd_4_dt_po_qty_gt_eam_planin_qty");
		dataRow.setString("is_valid", "y");
		// Shares its selector_name with eam_po_hd and with the following selector, so only
		// selector_code tells the three apart.
		dataRow.setString("selector_name", "采购单列表");
		// The source is a subquery over the header, the org and the detail lines. distinct
		// collapses the one-row-per-detail join back to one row per header. For example, a header
		// with three detail lines, two of them with po_qty above eam_planin_qty, gives two joined
		// rows and one row after distinct. The where clause compares eam_po_dt columns, so a
		// header with no detail row gets NULL there and drops out; the left join to eam_po_dt
		// therefore behaves like an inner join.
		dataRow.setString("list_table_name",
				"(select distinct eam_po_hd.global_id, eam_po_hd.po_code, \n"
						+ "eam_po_hd.po_type,eam_po_hd.po_stat,eam_po_hd.ru_stat,ims_org.org_name,eam_po_hd.remark,eam_po_hd.org_code \n"
						+ "from eam_po_hd \n" + "left join ims_org on eam_po_hd.org_code = ims_org.org_code \n"
						+ "left join eam_po_dt on eam_po_dt.org_code = eam_po_hd.org_code and eam_po_dt.po_code = eam_po_hd.po_code \n"
						+ "where eam_po_dt.po_qty > eam_po_dt.eam_planin_qty) eam_po_hd");
		// The subquery is aliased eam_po_hd, the same name as the base table, so these eam_po_hd
		// prefixes resolve to the derived table. org_name is selected inside the subquery, which
		// is why this list reads eam_po_hd.org_name and not ims_org.org_name.
		dataRow.setString("list_column",
				"eam_po_hd.po_code,eam_po_hd.po_type,eam_po_hd.po_stat,eam_po_hd.ru_stat,eam_po_hd.org_code,eam_po_hd.org_name,eam_po_hd.remark");
		dataRow.setString("list_result_column", "po_code");
		dataRow.setString("list_sort_column", "po_code");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_po_hd_dt_factin_qty_gt_zero");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "采购单列表");
		// Same derived-table shape and alias as the previous selector; only the detail filter
		// differs. A header qualifies when at least one detail has eam_factin_qty above zero, so
		// details with 0 and 5 make it appear once after distinct.
		dataRow.setString("list_table_name",
				"(select distinct eam_po_hd.global_id, eam_po_hd.po_code, \n"
						+ "eam_po_hd.po_type,eam_po_hd.po_stat,eam_po_hd.ru_stat,ims_org.org_name,eam_po_hd.remark,eam_po_hd.org_code \n"
						+ "from eam_po_hd \n" + "left join ims_org on eam_po_hd.org_code = ims_org.org_code \n"
						+ "left join eam_po_dt on eam_po_dt.org_code = eam_po_hd.org_code and eam_po_dt.po_code = eam_po_hd.po_code \n"
						+ "where eam_po_dt.eam_factin_qty > 0) eam_po_hd"
						);
		dataRow.setString("list_column",
				"eam_po_hd.po_code,eam_po_hd.po_type,eam_po_hd.po_stat,eam_po_hd.ru_stat,eam_po_hd.org_code,eam_po_hd.org_name,eam_po_hd.remark");
		dataRow.setString("list_result_column", "po_code");
		dataRow.setString("list_sort_column", "po_code");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		// Plain tool-inbound header list with no filter; the _pda variant below adds an open-line
		// test and sorts by date.
		dataRow.setString("selector_code", "eam_au_mmd_hd");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "工装入库列表");
		dataRow.setString("list_table_name",
				"eam_au_mmd_hd left join ims_org on eam_au_mmd_hd.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				"eam_au_mmd_hd.org_code,eam_au_mmd_hd.audit_code,eam_au_mmd_hd.audit_stat,eam_au_mmd_hd.audit_type,eam_au_mmd_hd.post_by,eam_au_mmd_hd.audit_by,eam_au_mmd_hd.ref_code,eam_au_mmd_hd.remark");
		dataRow.setString("list_result_column", "audit_code");
		dataRow.setString("list_sort_column", "audit_code");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_au_mmd_hd_pda");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "工装入库列表");
		// The leading and trailing spaces and the newline are kept in the stored string; they only
		// pad the SQL text.
		dataRow.setString("list_table_name",
				" eam_au_mmd_hd left join ims_org on eam_au_mmd_hd.org_code = ims_org.org_code\n ");
		dataRow.setString("where_sql",
				"and exists ( select 1 from eam_au_mmd_dt \n"
				+ "	where eam_au_mmd_hd.org_code = eam_au_mmd_dt.org_code \n"
				+ "	and eam_au_mmd_hd.audit_code = eam_au_mmd_dt.audit_code\n"
				+ "	and eam_au_mmd_dt.qty > eam_au_mmd_dt.cmp_qty )");
		dataRow.setString("list_column",
				"eam_au_mmd_hd.org_code,eam_au_mmd_hd.audit_code,eam_au_mmd_hd.audit_stat,eam_au_mmd_hd.audit_type,eam_au_mmd_hd.post_by,eam_au_mmd_hd.audit_by,eam_au_mmd_hd.audit_date,eam_au_mmd_hd.ref_code,eam_au_mmd_hd.remark");
		dataRow.setString("list_result_column", "audit_code");
		// Sorts by audit_date, whereas the plain eam_au_mmd_hd selector sorts by audit_code;
		// audit_date is also added to this variant's column list.
		dataRow.setString("list_sort_column", "audit_date");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "mmd_code_by_eam_au_mmd_dt_pda");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "工装型号列表");
		// Model and store are joined on both their code and org_code, so a code is only matched
		// within the same org. Rows here are detail lines, not headers.
		dataRow.setString("list_table_name",
				"eam_au_mmd_dt left join ims_org on eam_au_mmd_dt.org_code = ims_org.org_code\n"
						+ "left join bs_mtool_md on eam_au_mmd_dt.mmd_code = bs_mtool_md.mmd_code and eam_au_mmd_dt.org_code = bs_mtool_md.org_code\n"
						+ "left join bs_store on eam_au_mmd_dt.store_code = bs_store.store_code and eam_au_mmd_dt.org_code = bs_store.org_code\n");
		// Keeps only open lines. A line with qty 4 and cmp_qty 4 is dropped, and 4 and 1 stays.
		dataRow.setString("where_sql", "and eam_au_mmd_dt.qty > eam_au_mmd_dt.cmp_qty ");
		dataRow.setString(
				"list_column",
				"eam_au_mmd_dt.seq,eam_au_mmd_dt.audit_code,eam_au_mmd_dt.mmd_code,bs_mtool_md.mmd_name,eam_au_mmd_dt.po_code,eam_au_mmd_dt.po_seq,eam_au_mmd_dt.store_code,bs_store.store_name,eam_au_mmd_dt.org_code,ims_org.org_name,eam_au_mmd_dt.remark");
		// The result is mmd_code but rows are ordered by seq, so one mmd_code can appear on
		// several rows when several open lines carry it.
		dataRow.setString("list_result_column", "mmd_code");
		dataRow.setString("list_sort_column", "seq");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_au_smd_hd");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "备件入库列表");
		// Plain spare-inbound header list. Several later selectors reuse eam_au_smd_hd with fixed
		// audit_type and audit_stat values and detail checks.
		dataRow.setString("list_table_name",
				"eam_au_smd_hd left join ims_org on eam_au_smd_hd.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				"eam_au_smd_hd.audit_code,eam_au_smd_hd.post_by,eam_au_smd_hd.audit_by,eam_au_smd_hd.audit_date,eam_au_smd_hd.ref_code,eam_au_smd_hd.org_code,ims_org.org_name,eam_au_smd_hd.remark");
		dataRow.setString("list_result_column", "audit_code");
		dataRow.setString("list_sort_column", "audit_code");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		// Unfiltered detail list except for the optional condition below; the result column is
		// seq, not a header code.
		dataRow.setString("selector_code", "eam_po_dt");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "采购单明细列表");
		dataRow.setString("list_table_name",
				"eam_po_dt left join ims_org on eam_po_dt.org_code = ims_org.org_code");
		// Unlike the plain where_sql values, this condition sits inside ${ } and uses the named
		// parameter :return_bill. The test 1=:return_bill holds only when that parameter equals 1,
		// and in that case only detail lines with eam_factin_qty above zero remain.
		dataRow.setString("where_sql", "${ and 1=:return_bill and eam_po_dt.eam_factin_qty > 0}\n"
		);
		dataRow.setString("list_column",
				"eam_po_dt.org_code,eam_po_dt.po_code,eam_po_dt.seq,eam_po_dt.eam_model_code,eam_po_dt.po_qty,eam_po_dt.currency_code,eam_po_dt.price,eam_po_dt.prices,eam_po_dt.req_date,eam_po_dt.purpose,eam_po_dt.remark");
		dataRow.setString("list_result_column", "seq");
		dataRow.setString("list_sort_column", "seq");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_po_dt_po_qty_gt_eam_planin_qty");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "采购单明细列表");
		dataRow.setString("list_table_name",
				"eam_po_dt left join ims_org on eam_po_dt.org_code = ims_org.org_code\n"

		);
		// Detail-level counterpart of eam_po_hd_4_dt_po_qty_gt_eam_planin_qty, with each
		// qualifying line as its own row. eam_planin_qty and eam_factin_qty are added to the
		// column list so both can be compared with po_qty. A line with po_qty 10 and
		// eam_planin_qty 10 is excluded, and 10 and 7 is listed.
		dataRow.setString("where_sql", "and eam_po_dt.po_qty > eam_po_dt.eam_planin_qty ");
		dataRow.setString("list_column",
				"eam_po_dt.org_code,eam_po_dt.po_code,eam_po_dt.seq,eam_po_dt.eam_model_code,eam_po_dt.po_qty,eam_po_dt.currency_code,eam_po_dt.price,eam_po_dt.prices,eam_po_dt.req_date,eam_po_dt.purpose,eam_po_dt.eam_planin_qty,eam_po_dt.eam_factin_qty,eam_po_dt.remark");
		dataRow.setString("list_result_column", "seq");
		dataRow.setString("list_sort_column", "seq");
		add(dataRow);

		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_au_dmd_hd");
		dataRow.setString("is_valid", "y");
		// Unfiltered equipment-inbound header list; eam_au_dmd_hd_pda further down adds the
		// open-line test.
		dataRow.setString("selector_name", "设备入库列表");
		dataRow.setString("list_table_name",
				"eam_au_dmd_hd left join ims_org on eam_au_dmd_hd.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				"eam_au_dmd_hd.org_code,eam_au_dmd_hd.audit_code,eam_au_dmd_hd.post_by,eam_au_dmd_hd.audit_by,eam_au_dmd_hd.ref_code,eam_au_dmd_hd.remark");
		dataRow.setString("list_result_column", "audit_code");
		dataRow.setString("list_sort_column", "audit_code");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_au_dmd_dt");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "设备入库申请型号明细列表");
		dataRow.setString("list_table_name",
				"eam_au_dmd_dt left join ims_org on eam_au_dmd_dt.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				"eam_au_dmd_dt.seq,eam_au_dmd_dt.org_code,eam_au_dmd_dt.audit_code,eam_au_dmd_dt.po_code,eam_au_dmd_dt.dmd_code,eam_au_dmd_dt.store_code,eam_au_dmd_dt.remark");
		// Rows are per detail line and ordered by seq, while the result column is dmd_code.
		dataRow.setString("list_result_column", "dmd_code");
		dataRow.setString("list_sort_column", "seq");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "smd_code_by_eam_au_smd_dt");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "备件型号列表");
		dataRow.setString(
				"list_table_name",
				"eam_au_smd_dt left join ims_org on eam_au_smd_dt.org_code = ims_org.org_code\n"
						+ "left join bs_spare_md on eam_au_smd_dt.smd_code = bs_spare_md.smd_code and eam_au_smd_dt.org_code = bs_spare_md.org_code\n"
						+ "left join bs_store on eam_au_smd_dt.store_code = bs_store.store_code and eam_au_smd_dt.org_code = bs_store.org_code\n");
		// Two filters combine: the line must still be open (qty above cmp_qty), and its spare
		// model must have smd_mg_type 2. The type test reads the left-joined bs_spare_md, so a
		// line with no matching model gets NULL there and is dropped, just as with an inner join.
		dataRow.setString("where_sql", "and eam_au_smd_dt.qty > eam_au_smd_dt.cmp_qty and bs_spare_md.smd_mg_type = 2\n");
		dataRow.setString(
				"list_column",
				"eam_au_smd_dt.seq ,eam_au_smd_dt.audit_code,eam_au_smd_dt.smd_code ,bs_spare_md.smd_name ,bs_spare_md.smd_mg_type,bs_spare_md.smd_type ,eam_au_smd_dt.po_code,eam_au_smd_dt.po_seq,eam_au_smd_dt.store_code,bs_store.store_name,eam_au_smd_dt.org_code,ims_org.org_name,eam_au_smd_dt.remark");
		dataRow.setString("list_result_column", "smd_code");
		dataRow.setString("list_sort_column", "seq");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_spare_mt_hd");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "备件保养配置列表");
		dataRow.setString("list_table_name",
				"eam_spare_mt_hd left join ims_org on eam_spare_mt_hd.org_code = ims_org.org_code");
		// Spare counterpart of eam_mtool_mt_hd, with the same columns apart from smd_code in place
		// of mmd_code.
		dataRow.setString("list_column",
				"eam_spare_mt_hd.smd_code, eam_spare_mt_hd.uk_cyc_type, eam_spare_mt_hd.is_valid, eam_spare_mt_hd.org_code, ims_org.org_name, eam_spare_mt_hd.remark");
		dataRow.setString("list_result_column", "smd_code");
		dataRow.setString("list_sort_column", "smd_code");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_spare_mt_pj");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "备件保养项目明细列表");
		dataRow.setString("list_table_name",
				"eam_spare_mt_pj left join ims_org on eam_spare_mt_pj.org_code = ims_org.org_code");
		// Unlike eam_mtool_mt_pj, this project list has no join back to its header, so no is_valid
		// column is listed.
		dataRow.setString("list_column",
				"eam_spare_mt_pj.org_code,eam_spare_mt_pj.smd_code,eam_spare_mt_pj.uk_cyc_type,eam_spare_mt_pj.pj_code,eam_spare_mt_pj.pj_name,eam_spare_mt_pj.sp_pj_type,eam_spare_mt_pj.uk_mtd,eam_spare_mt_pj.uk_std,eam_spare_mt_pj.sts,eam_spare_mt_pj.remark");
		dataRow.setString("list_result_column", "pj_code");
		dataRow.setString("list_sort_column", "pj_code");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_au_smd_hd_smd_mg_type");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "备件入库列表");
		// h2 aggregates per audit_code over open detail lines only (d1.qty > d1.cmp_qty), taking
		// the largest smd_mg_type among their models. Open lines whose models have types 1 and 2
		// give max 2, while lines of type 1 only give 1. A line whose model row is missing
		// contributes NULL, which max ignores.
		dataRow.setString("list_table_name",
				"eam_au_smd_hd left join ims_org on eam_au_smd_hd.org_code = ims_org.org_code\n"
						+ "left join (select d1.audit_code,max(m2.smd_mg_type) as smd_mg_type from eam_au_smd_dt d1 \n"
						+ "left join bs_spare_md m2 on d1.smd_code = m2.smd_code and d1.org_code = m2.org_code where d1.qty > d1.cmp_qty\n"
						+ "group by d1.audit_code) h2 on eam_au_smd_hd.audit_code = h2.audit_code\n");
		// audit_stat 2 and audit_type 1 are fixed header filters, and the header is kept only when
		// h2's maximum is 2. A header with no open lines has no h2 row, gets NULL for
		// h2.smd_mg_type, and never appears.
		dataRow.setString("where_sql", "and eam_au_smd_hd.audit_stat = 2 and eam_au_smd_hd.audit_type = 1 and h2.smd_mg_type = 2\n");
		dataRow.setString(
				"list_column",
				"eam_au_smd_hd.audit_code,eam_au_smd_hd.post_by,eam_au_smd_hd.audit_by,eam_au_smd_hd.ref_code,eam_au_smd_hd.audit_date,eam_au_smd_hd.org_code,eam_au_smd_hd.remark");
		dataRow.setString("list_result_column", "audit_code");
		dataRow.setString("list_sort_column", "audit_date");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_au_smd_hd_quantity");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "备件入库列表");
		// Mirror of the previous selector using min instead of max. A bill whose open lines have
		// types 1 and 2 gets min 1, so it appears here as well as in eam_au_smd_hd_smd_mg_type. A
		// bill whose open lines are all type 2 appears only there.
		dataRow.setString("list_table_name",
				"eam_au_smd_hd left join ims_org on eam_au_smd_hd.org_code = ims_org.org_code\n"
						+ "left join (select d1.audit_code,min(m2.smd_mg_type) as smd_mg_type from eam_au_smd_dt d1 \n"
						+ "left join bs_spare_md m2 on d1.smd_code = m2.smd_code and d1.org_code = m2.org_code where d1.qty > d1.cmp_qty\n"
						+ "group by d1.audit_code) h2 on eam_au_smd_hd.audit_code = h2.audit_code\n");
		// Requires the minimum to be 1; the header filters match the previous selector exactly.
		dataRow.setString("where_sql", "and eam_au_smd_hd.audit_stat = 2 and eam_au_smd_hd.audit_type = 1 and h2.smd_mg_type = 1\n");
		dataRow.setString(
				"list_column",
				"eam_au_smd_hd.audit_code,eam_au_smd_hd.post_by,eam_au_smd_hd.audit_by,eam_au_smd_hd.audit_date,eam_au_smd_hd.ref_code,eam_au_smd_hd.org_code,eam_au_smd_hd.remark");
		dataRow.setString("list_result_column", "audit_code");
		dataRow.setString("list_sort_column", "audit_date");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_au_smd_hd_out_bill_id");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "按ID备件出库单列表");
		dataRow.setString("list_table_name",
				"eam_au_smd_hd\n");
		// Needs the named parameters :org_code and :user_code. tmp_store_fp is the stores listed
		// for that user code in bs_store_power (ref_obj_type 1, is_valid 'y'), and tmp_all_store
		// is every store of the org. tmp_valid_store returns the first set when it is non-empty
		// and otherwise all stores, because the second branch returns rows only when tmp_store_fp
		// is empty. A user listed for two stores sees bills with an open smd_mg_type 2 line in
		// those two stores, and a user with no rows sees every store.
		dataRow.setString("where_sql", "and eam_au_smd_hd.org_code=:org_code\n"
										+ "  and eam_au_smd_hd.audit_type =2\n"
										+ "  and eam_au_smd_hd.audit_stat=2\n"
										+ "  and exists(  \n"
										+ "    with tmp_store_fp as (\n"
										+ "      select store_code from bs_store_power where org_code=:org_code and ref_obj_type =1 and ref_obj_code =:user_code and is_valid  ='y'\n"
										+ "  ),\n"
										+ "    tmp_all_store as (\n"
										+ "      select store_code from bs_store where org_code =:org_code\n"
										+ "    ),\n"
										+ "    tmp_valid_store as (\n"
										+ "      select * from tmp_store_fp\n"
										+ "      union all\n"
										+ "      select * from tmp_all_store where not exists(select 1 from tmp_store_fp)\n"
										+ "    )  \n"
										+ "    select 1 \n"
										+ "    from eam_au_smd_dt x,tmp_valid_store y,bs_spare_md z \n"
										+ "    where x.store_code =y.store_code \n"
										+ "      and eam_au_smd_hd.org_code=x.org_code \n"
										+ "      and eam_au_smd_hd.audit_code=x.audit_code \n"
										+ "      and x.org_code=z.org_code \n"
										+ "      and x.smd_code=z.smd_code\n"
										+ "      and z.smd_mg_type = 2\n"
										+ "      and x.qty>x.cmp_qty\n" + "  ) "
		);
		// The column list leaves out org_code, which where_sql fixes to :org_code anyway.
		dataRow.setString(
				"list_column",
				"eam_au_smd_hd.audit_code,eam_au_smd_hd.post_by,eam_au_smd_hd.audit_by,eam_au_smd_hd.ref_code,eam_au_smd_hd.audit_date,eam_au_smd_hd.remark");
		dataRow.setString("list_result_column", "audit_code");
		dataRow.setString("list_sort_column", "audit_date");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		// Equipment counterpart of the spare and tool maintenance project lists, keyed by
		// dmd_code; there is no project-type column here.
		dataRow.setString("selector_code", "eam_dev_mt_pj");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "设备保养项目明细列表");
		dataRow.setString("list_table_name",
				"eam_dev_mt_pj left join ims_org on eam_dev_mt_pj.org_code = ims_org.org_code");
		dataRow.setString("list_column",
				"eam_dev_mt_pj.org_code,eam_dev_mt_pj.dmd_code,eam_dev_mt_pj.uk_cyc_type,eam_dev_mt_pj.pj_code,eam_dev_mt_pj.pj_name,eam_dev_mt_pj.uk_mtd,eam_dev_mt_pj.uk_std,eam_dev_mt_pj.sts,eam_dev_mt_pj.remark");
		dataRow.setString("list_result_column", "pj_code");
		dataRow.setString("list_sort_column", "pj_code");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_au_smd_hd_out_bill_quantity");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "按数量备件出库单列表");
		dataRow.setString("list_table_name",
				"eam_au_smd_hd\n");
		// Unlike the store-list variant above, the store comes directly from :store_code, and
		// lines must have smd_mg_type 1. Callers must supply both :org_code and :store_code. A
		// bill is listed when at least one open line in that store qualifies.
		dataRow.setString("where_sql", "and eam_au_smd_hd.org_code = :org_code\n"
										+ "  and eam_au_smd_hd.audit_type = 2\n"
										+ "  and eam_au_smd_hd.audit_stat = 2\n"
										+ "  and exists(  \n"
										+ "    select 1 \n"
										+ "    from eam_au_smd_dt x,bs_spare_md z \n"
										+ "    where eam_au_smd_hd.org_code=x.org_code \n"
										+ "      and eam_au_smd_hd.audit_code=x.audit_code \n"
										+ "      and x.org_code=z.org_code \n"
										+ "      and x.smd_code=z.smd_code\n"
										+ "      and z.smd_mg_type = 1\n"
										+ "      and x.qty>x.cmp_qty\n"
										+ "      and x.store_code=:store_code\n" + "  ) "
		);
		dataRow.setString(
				"list_column",
				"eam_au_smd_hd.audit_code,eam_au_smd_hd.post_by,eam_au_smd_hd.audit_by,eam_au_smd_hd.audit_date,eam_au_smd_hd.ref_code,eam_au_smd_hd.org_code,eam_au_smd_hd.remark");
		dataRow.setString("list_result_column", "audit_code");
		dataRow.setString("list_sort_column", "audit_date");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_au_mmd_hd_4_pda_issue_req_bill");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "工装出库单列表");
		dataRow.setString("list_table_name",
				"eam_au_mmd_hd\n");
		// Uses the same store fallback as eam_au_smd_hd_out_bill_id, but the user parameter here
		// is named :ref_obj_code, not :user_code, so the caller must bind the name this string
		// uses. No model-type filter applies, so any open detail line in a valid store lists the
		// header.
		dataRow.setString("where_sql", "and eam_au_mmd_hd.org_code = :org_code \n" +
				"and eam_au_mmd_hd.audit_type = 2 and eam_au_mmd_hd.audit_stat = 2 and exists(with tmp_store_fp as (select store_code from bs_store_power \n" +
				"where org_code = :org_code and ref_obj_type = 1 and ref_obj_code = :ref_obj_code and is_valid  ='y'),\n" +
				"tmp_all_store as (select store_code from bs_store where org_code = :org_code),\n" +
				"tmp_valid_store as (select * from tmp_store_fp \n" +
				"union all \n" +
				"select * from tmp_all_store where not exists(select 1 from tmp_store_fp)) \n" +
				"select 1 from eam_au_mmd_dt x, tmp_valid_store y where x.store_code = y.store_code and eam_au_mmd_hd.org_code = x.org_code \n" +
				"and eam_au_mmd_hd.audit_code = x.audit_code and x.qty>x.cmp_qty) "
		);
		dataRow.setString(
				"list_column",
				"eam_au_mmd_hd.audit_code,eam_au_mmd_hd.post_by,eam_au_mmd_hd.audit_by,eam_au_mmd_hd.ref_code,eam_au_mmd_hd.audit_date,eam_au_mmd_hd.org_code,eam_au_mmd_hd.remark");
		dataRow.setString("list_result_column", "audit_code");
		dataRow.setString("list_sort_column", "audit_date");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		// General eam_mn_hd header list over every eam_mn_type; the selectors after it each pin
		// one type and status.
		dataRow.setString("selector_code", "eam_mn_hd");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "出库审批单列表");
		dataRow.setString("list_table_name",
				"eam_mn_hd left join ims_org on eam_mn_hd.org_code = ims_org.org_code");
		// The whole condition sits inside ${ } and depends on :exists_uncmp_dt. Only when that
		// parameter is 1 does the list narrow to headers with at least one eam_mn_md_dt line whose
		// audit_uncmp_qty is above zero.
		dataRow.setString(
				"where_sql",
				"  ${ and 1=:exists_uncmp_dt and exists(  \n"
						+ "    select 1 \n"
						+ "    from eam_mn_md_dt \n"
						+ "    where eam_mn_hd.org_code=eam_mn_md_dt.org_code \n"
						+ "      and eam_mn_hd.eam_mn_code=eam_mn_md_dt.eam_mn_code \n"
						+ "      and eam_mn_md_dt.audit_uncmp_qty>0) } ");
		dataRow.setString("list_column",
				"eam_mn_hd.eam_mn_code,eam_mn_hd.sup_code,eam_mn_hd.dept_code," +
						"eam_mn_hd.eam_mn_type,eam_mn_hd.eam_mn_stat,eam_mn_hd.eam_model_src," +
						"eam_mn_hd.eam_mn_src_type,eam_mn_hd.post_by,eam_mn_hd.post_date,eam_mn_hd.audit_by," +
						"eam_mn_hd.audit_date,eam_mn_hd.is_cmprp,eam_mn_hd.is_cmpadj," +
						"eam_mn_hd.org_code,ims_org.org_name,eam_mn_hd.remark");
		dataRow.setString("list_result_column", "eam_mn_code");
		dataRow.setString("list_sort_column", "eam_mn_code");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_mn_hd_by_id");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "按ID调拨单列表");
		dataRow.setString("list_table_name",
				"eam_mn_hd\n");
		// Combines the store fallback, keyed on :ref_obj_code and matched against src_store_code,
		// with a model check. The left join already carries z.smd_mg_type=2 in its on clause, so
		// z.org_code is non-null only for such spare models. The case accepts a line when
		// eam_model_src is 1 or 2, or when it is 3 and the join matched; any other value yields 0
		// and fails 1=case. For example, source 3 with a type-1 spare model finds no z row and is
		// rejected.
		dataRow.setString("where_sql", "and eam_mn_hd.org_code=:org_code\n"
										+ "  and eam_mn_hd.eam_mn_type =6\n"
										+ "  and eam_mn_hd.eam_mn_stat=2\n"
										+ "  and exists(  \n"
										+ "    with tmp_store_fp as (\n"
										+ "      select store_code from bs_store_power where org_code=:org_code and ref_obj_type =1 and ref_obj_code = :ref_obj_code and is_valid  ='y'\n"
										+ "  ),\n"
										+ "    tmp_all_store as (\n"
										+ "      select store_code from bs_store where org_code =:org_code \n"
										+ "    ),\n"
										+ "    tmp_valid_store as (\n"
										+ "      select * from tmp_store_fp\n"
										+ "      union all\n"
										+ "      select * from tmp_all_store where not exists(select 1 from tmp_store_fp)\n"
										+ "    )  \n"
										+ "    select 1 \n"
										+ "    from eam_mn_md_dt x \n"
										+ "inner join tmp_valid_store y on x.src_store_code =y.store_code \n"
										+ "left join bs_spare_md z on x.org_code=z.org_code  and x.eam_model_code=z.smd_code and z.smd_mg_type=2\n"
										+ "    where eam_mn_hd.org_code=x.org_code \n"
										+ "      and eam_mn_hd.eam_mn_code=x.eam_mn_code \n"
										+ "      and x.audit_uncmp_qty>0\n"
										+ "      and 1=case when eam_mn_hd.eam_model_src=3 and z.org_code is not null then 1 \n"
										+ "                 when eam_mn_hd.eam_model_src in (1,2) then 1 \n"
										+ "            else 0 end" + ") "
		);
		dataRow.setString(
				"list_column",
				"eam_mn_hd.eam_mn_code,eam_mn_hd.sup_code,eam_mn_hd.dept_code,eam_mn_hd.eam_mn_type,eam_mn_hd.eam_model_src,eam_mn_hd.post_by,eam_mn_hd.audit_by,eam_mn_hd.audit_date,eam_mn_hd.org_code,eam_mn_hd.remark");
		dataRow.setString("list_result_column", "eam_mn_code");
		dataRow.setString("list_sort_column", "audit_date");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_mn_hd_eam_mn_code");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "按数量调拨单列表");
		dataRow.setString("list_table_name",
				"eam_mn_hd\n");
		// Quantity counterpart of eam_mn_hd_by_id. The header must have eam_model_src 3, an inner
		// join requires a bs_spare_md row with smd_mg_type 1, and the store comes directly from
		// :src_store_code rather than from the bs_store_power fallback.
		dataRow.setString("where_sql", "and eam_mn_hd.org_code=:org_code\n"
										+ "  and eam_mn_hd.eam_mn_type =6\n"
										+ "  and eam_mn_hd.eam_mn_stat=2\n"
										+ "  and eam_mn_hd.eam_model_src=3\n"
										+ "  and exists(  \n"
										+ "    select 1 \n"
										+ "    from eam_mn_md_dt x \n"
										+ "inner join bs_spare_md z on x.org_code=z.org_code  and x.eam_model_code=z.smd_code\n"
										+ "    where eam_mn_hd.org_code=x.org_code \n"
										+ "      and eam_mn_hd.eam_mn_code=x.eam_mn_code \n"
										+ "      and x.audit_uncmp_qty>0\n"
										+ "      and x.src_store_code = :src_store_code\n"
										+ "      and z.smd_mg_type = 1\n" + ") " );
		dataRow.setString(
				"list_column",
				"eam_mn_hd.eam_mn_code,eam_mn_hd.sup_code,eam_mn_hd.dept_code,eam_mn_hd.eam_mn_type,eam_mn_hd.eam_model_src,eam_mn_hd.post_by,eam_mn_hd.audit_by,eam_mn_hd.audit_date,eam_mn_hd.org_code,eam_mn_hd.remark");
		dataRow.setString("list_result_column", "eam_mn_code");
		dataRow.setString("list_sort_column", "audit_date");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_mn_hd_scrap_by_id");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "EAM报废单-按ID单据列表");
		dataRow.setString("list_table_name",
				"eam_mn_hd\n");
		// Same model-type case as eam_mn_hd_by_id, applied to eam_mn_type 3 headers but with no
		// store restriction, so only :org_code has to be bound.
		dataRow.setString("where_sql", "and eam_mn_hd.org_code=:org_code\n"
										+ "  and eam_mn_hd.eam_mn_type =3\n"
										+ "  and eam_mn_hd.eam_mn_stat=2\n"
										+ "  and exists(  \n"
										+ "    select 1 \n"
										+ "    from eam_mn_md_dt x \n"
										+ "left join bs_spare_md z on x.org_code=z.org_code  and x.eam_model_code=z.smd_code and z.smd_mg_type=2\n"
										+ "    where eam_mn_hd.org_code=x.org_code \n"
										+ "      and eam_mn_hd.eam_mn_code=x.eam_mn_code \n"
										+ "      and x.audit_uncmp_qty>0\n"
										+ "and 1=case when eam_mn_hd.eam_model_src=3 and z.org_code is not null then 1 \n" +
										"                 when eam_mn_hd.eam_model_src in (1,2) then 1 \n"
										+ "            else 0 end" + ") "
		);
		dataRow.setString("list_column",
				"eam_mn_hd.org_code,eam_mn_hd.eam_mn_code,eam_mn_hd.sup_code,eam_mn_hd.dept_code,eam_mn_hd.eam_mn_type,eam_mn_hd.eam_model_src,eam_mn_hd.post_by,eam_mn_hd.audit_by,eam_mn_hd.audit_date,eam_mn_hd.remark");
		dataRow.setString("list_result_column", "eam_mn_code");
		dataRow.setString("list_sort_column", "audit_date");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_mn_hd_scrap_by_qty");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "EAM报废-按数量单据列表");
		dataRow.setString("list_table_name",
				"eam_mn_hd\n");
		// Headers of source 1 or 2 never appear here because of the header-level eam_model_src=3
		// test. The remaining headers need an open line whose spare model has smd_mg_type 1.
		dataRow.setString("where_sql", "and eam_mn_hd.org_code=:org_code\n"
										+ "  and eam_mn_hd.eam_mn_type =3\n"
										+ "  and eam_mn_hd.eam_mn_stat=2\n"
										+ "  and eam_mn_hd.eam_model_src=3\n"
										+ "  and exists(  \n"
										+ "    select 1 \n"
										+ "    from eam_mn_md_dt x \n"
										+ "inner join bs_spare_md z on x.org_code=z.org_code and x.eam_model_code=z.smd_code\n"
										+ "    where eam_mn_hd.org_code=x.org_code \n"
										+ "      and eam_mn_hd.eam_mn_code=x.eam_mn_code \n"
										+ "      and x.audit_uncmp_qty>0\n"
										+ "      and z.smd_mg_type=1\n" + ") " );
		dataRow.setString(
				"list_column",
				"eam_mn_hd.org_code,eam_mn_hd.eam_mn_code,eam_mn_hd.sup_code,eam_mn_hd.dept_code,eam_mn_hd.eam_mn_type,eam_mn_hd.eam_model_src,eam_mn_hd.post_by,eam_mn_hd.audit_by,eam_mn_hd.audit_date,eam_mn_hd.remark");
		dataRow.setString("list_result_column", "eam_mn_code");
		dataRow.setString("list_sort_column", "audit_date");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_pda_external_repair");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "EAM外部送修单列表");
		dataRow.setString("list_table_name",
				"eam_mn_hd\n");
		// Same case expression as the transfer and scrap by-id lists, applied to eam_mn_type 1
		// headers with no store restriction.
		dataRow.setString("where_sql", "and eam_mn_hd.org_code=:org_code\n"
										+ "  and eam_mn_hd.eam_mn_type =1\n"
										+ "  and eam_mn_hd.eam_mn_stat=2\n"
										+ "  and exists(  \n"
										+ "    select 1 \n"
										+ "    from eam_mn_md_dt x \n"
										+ "left join bs_spare_md z on x.org_code=z.org_code  and x.eam_model_code=z.smd_code and z.smd_mg_type=2\n"
										+ "    where eam_mn_hd.org_code=x.org_code \n"
										+ "      and eam_mn_hd.eam_mn_code=x.eam_mn_code \n"
										+ "      and x.audit_uncmp_qty>0\n"
										+ "and 1=case when eam_mn_hd.eam_model_src=3 and z.org_code is not null then 1 \n" +
										"                 when eam_mn_hd.eam_model_src in (1,2) then 1 \n"
										+ "            else 0 end" + ") " );
		// The final remark is unqualified; it resolves because eam_mn_hd is the only table in this
		// selector's source.
		dataRow.setString(
				"list_column",
				"eam_mn_hd.org_code,eam_mn_hd.eam_mn_code,eam_mn_hd.eam_model_src,eam_mn_hd.dept_code,eam_mn_hd.eam_mn_stat,eam_mn_hd.post_by,eam_mn_hd.post_date,eam_mn_hd.audit_by,eam_mn_hd.audit_date,eam_mn_hd.close_user,eam_mn_hd.close_date,eam_mn_hd.is_cmprp,eam_mn_hd.cmprp_date,eam_mn_hd.cmprp_user,eam_mn_hd.eam_mn_src_type,remark");
		dataRow.setString("list_result_column", "eam_mn_code");
		dataRow.setString("list_sort_column", "audit_date");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_mn_hd_return_by_id");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "按ID退货单列表");
		dataRow.setString("list_table_name",
				"eam_mn_hd\n");
		// The header tests here are unqualified (org_code, eam_mn_type, eam_mn_stat) and sit
		// outside the exists, so they resolve to eam_mn_hd, the only table in the source. Adding a
		// joined table with the same column names to list_table_name would make them ambiguous.
		// Inside the exists, the same source-dependent case as the other by-id lists applies.
		dataRow.setString("where_sql",
				"and org_code=:org_code\n" +
						"  and eam_mn_type =8\n" +
						"  and eam_mn_stat=2\n" +
						"  and exists(  \n" +
						"    select 1 \n" +
						"    from eam_mn_md_dt x \n" +
						"  left join bs_spare_md z on x.org_code=z.org_code  and x.eam_model_code=z.smd_code and z.smd_mg_type=2\n"
										+ "    where eam_mn_hd.org_code=x.org_code and eam_mn_hd.eam_mn_code=x.eam_mn_code and x.audit_uncmp_qty>0\n"
										+ "  and 1=case when eam_mn_hd.eam_model_src=3 and z.org_code is not null then 1 \n"
										+ "             when eam_mn_hd.eam_model_src in (1,2) then 1 \n"
										+ "        else 0 end" + ")" );
		dataRow.setString(
				"list_column",
				"eam_mn_hd.eam_mn_code,eam_mn_hd.sup_code,eam_mn_hd.dept_code,eam_mn_hd.eam_mn_type,eam_mn_hd.eam_model_src,eam_mn_hd.post_by,eam_mn_hd.audit_by,eam_mn_hd.audit_date,eam_mn_hd.org_code,eam_mn_hd.remark");
		dataRow.setString("list_result_column", "eam_mn_code");
		dataRow.setString("list_sort_column", "audit_date");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_mn_hd_return_by_qty");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "EAM退货-按数量单据列表");
		dataRow.setString("list_table_name",
				"eam_mn_hd\n");
		// Quantity counterpart of the return list: eam_mn_type 8, eam_model_src 3, and at least
		// one open line whose spare model has smd_mg_type 1.
		dataRow.setString("where_sql", "and eam_mn_hd.org_code=:org_code\n"
										+ "  and eam_mn_hd.eam_mn_type =8\n"
										+ "  and eam_mn_hd.eam_mn_stat=2\n"
										+ "  and eam_mn_hd.eam_model_src=3\n" + "  and exists(  \n"
										+ "    select 1 \n" + "    from eam_mn_md_dt x \n"
										+ "inner join bs_spare_md z on x.org_code=z.org_code and x.eam_model_code=z.smd_code\n"
										+ "    where eam_mn_hd.org_code=x.org_code \n"
										+ "      and eam_mn_hd.eam_mn_code=x.eam_mn_code \n"
										+ "      and x.audit_uncmp_qty>0\n"
										+ "      and z.smd_mg_type=1\n" + ") " );
		dataRow.setString(
				"list_column",
				"eam_mn_hd.eam_mn_code,eam_mn_hd.sup_code,eam_mn_hd.dept_code,eam_mn_hd.eam_mn_type,eam_mn_hd.eam_model_src,eam_mn_hd.post_by,eam_mn_hd.audit_by,eam_mn_hd.audit_date,eam_mn_hd.org_code,eam_mn_hd.remark");
		dataRow.setString("list_result_column", "eam_mn_code");
		dataRow.setString("list_sort_column", "audit_date");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_rp");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "维修单列表");
		// No where_sql is set here, and the long column list is split across literals that each
		// end in a comma except the last.
		dataRow.setString("list_table_name", "eam_rp left join ims_org on eam_rp.org_code = ims_org.org_code");
		dataRow.setString(
				"list_column",
				"eam_rp.rp_code ,eam_rp.eam_model_code ,eam_rp.ref_code ,eam_rp.rp_pbdate ,eam_rp.rp_pedate ,"
						+ "eam_rp.rk_pbdate ,eam_rp.rk_pedate ,eam_rp.rp_by ,eam_rp.rp_rs ,eam_rp.pir ,eam_rp.rp_stat ,"
						+ "eam_rp.fault_type_code ,eam_rp.fault_item_code ,eam_rp.fault_rk ,eam_rp.influence_grade ,eam_rp.fault_case ,"
						+ "eam_rp.solve_method ,eam_rp.stop_ts ,eam_rp.stop_pts ,eam_rp.wh_cost ,eam_rp.currency_code ,"
						+ "eam_rp.end_score ,eam_rp.end_comment ,eam_rp.src_ref_stat ,eam_rp.plan_type ,eam_rp.eam_model_src,"
						+ "eam_rp.org_code,ims_org.org_name,eam_rp.remark");
		dataRow.setString("list_result_column", "rp_code");
		dataRow.setString("list_sort_column", "rp_code");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_mn_hd_external_calibration");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "EAM外部校准单列表");
		dataRow.setString("list_table_name", " eam_mn_hd ");
		// Unlike the other eam_mn_hd selectors with a fixed eam_mn_type, this exists only checks
		// for an open line (audit_uncmp_qty above zero), with no model-type case, so lines of
		// every eam_model_src count.
		dataRow.setString("where_sql", "and eam_mn_hd.org_code=:org_code\n"
										+ "  and eam_mn_hd.eam_mn_type =4\n"
										+ "  and eam_mn_hd.eam_mn_stat=2\n"
										+ "  and exists(  \n"
										+ "    select 1 \n"
										+ "    from eam_mn_md_dt \n"
										+ "    where eam_mn_hd.org_code=eam_mn_md_dt.org_code \n"
										+ "      and eam_mn_hd.eam_mn_code=eam_mn_md_dt.eam_mn_code \n"
										+ "      and eam_mn_md_dt.audit_uncmp_qty>0) "
		);
		dataRow.setString(
				"list_column",
				"eam_mn_hd.org_code,eam_mn_hd.eam_mn_code,eam_mn_hd.eam_model_src,eam_mn_hd.dept_code,eam_mn_hd.eam_mn_stat,eam_mn_hd.post_by,eam_mn_hd.post_date,eam_mn_hd.audit_by,eam_mn_hd.audit_date,eam_mn_hd.close_user,eam_mn_hd.close_date,eam_mn_hd.is_cmpadj,eam_mn_hd.cmpadj_date,eam_mn_hd.cmpadj_user,eam_mn_hd.eam_mn_src_type,eam_mn_hd.remark");
		dataRow.setString("list_result_column", "eam_mn_code");
		dataRow.setString("list_sort_column", "audit_date");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_au_dmd_hd_pda");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "设备入库列表");
		dataRow.setString("list_table_name",
				" eam_au_dmd_hd left join ims_org on eam_au_dmd_hd.org_code = ims_org.org_code\n ");
		// Equipment counterpart of eam_au_mmd_hd_pda: a header stays listed while any of its
		// eam_au_dmd_dt lines has qty above cmp_qty.
		dataRow.setString("where_sql",
				"and exists ( select 1 from eam_au_dmd_dt \n"
				+ "	where eam_au_dmd_hd.org_code = eam_au_dmd_dt.org_code \n"
				+ "	and eam_au_dmd_hd.audit_code = eam_au_dmd_dt.audit_code\n"
				+ "	and eam_au_dmd_dt.qty > eam_au_dmd_dt.cmp_qty )");
		dataRow.setString("list_column",
				"eam_au_dmd_hd.audit_code,eam_au_dmd_hd.audit_stat,eam_au_dmd_hd.audit_type,eam_au_dmd_hd.post_by,eam_au_dmd_hd.audit_by,eam_au_dmd_hd.audit_date,eam_au_dmd_hd.ref_code,eam_au_dmd_hd.org_code,eam_au_dmd_hd.remark");
		dataRow.setString("list_result_column", "audit_code");
		dataRow.setString("list_sort_column", "audit_date");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_au_dmd_dt_pda");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "设备型号列表");
		// Per-line list of equipment detail lines, with model and store names joined on both code
		// and org_code.
		dataRow.setString("list_table_name",
				" eam_au_dmd_dt left join ims_org on eam_au_dmd_dt.org_code = ims_org.org_code \n"
				+ "left join bs_dev_md on eam_au_dmd_dt.dmd_code = bs_dev_md.dmd_code and eam_au_dmd_dt.org_code = bs_dev_md.org_code\n"
				+ "left join bs_store on eam_au_dmd_dt.store_code = bs_store.store_code and eam_au_dmd_dt.org_code = bs_store.org_code\n");
		dataRow.setString("where_sql", "and eam_au_dmd_dt.qty > eam_au_dmd_dt.cmp_qty\n");
		dataRow.setString("list_column",
				"eam_au_dmd_dt.seq,eam_au_dmd_dt.audit_code,eam_au_dmd_dt.dmd_code,bs_dev_md.dmd_name,eam_au_dmd_dt.po_code,eam_au_dmd_dt.po_seq,eam_au_dmd_dt.store_code,bs_store.store_name,eam_au_dmd_dt.org_code,ims_org.org_name,eam_au_dmd_dt.remark");
		dataRow.setString("list_result_column", "dmd_code");
		dataRow.setString("list_sort_column", "seq");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_au_smd_hd_out_qty");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "非ID备件出库单列表");
		dataRow.setString("list_table_name",
				"eam_au_smd_hd\n");
		// Lists spare outbound headers (audit_type 2, audit_stat 2) that have a line with
		// enable_eam_rcv 'y', eam_rcv_stat 0 or 1, cmp_qty above zero and a model of smd_mg_type
		// 1. The other outbound lists test qty > cmp_qty, but this one tests cmp_qty > 0, so a
		// fully completed line (qty 5, cmp_qty 5) still qualifies here.
		dataRow.setString("where_sql", "and eam_au_smd_hd.org_code = :org_code\n"
										+ "  and eam_au_smd_hd.audit_type = 2\n"
										+ "  and eam_au_smd_hd.audit_stat = 2\n"
										+ "  and exists(\n"
										+ "  select 1 from eam_au_smd_dt x, bs_spare_md y\n"
										+ "  where\n"
										+ "   x.org_code = y.org_code\n"
										+ "   and x.smd_code = y.smd_code\n" 
										+ "   and eam_au_smd_hd.org_code = x.org_code\n"
										+ "   and eam_au_smd_hd.audit_code = x.audit_code\n"
										+ "   and x.enable_eam_rcv ='y'\n"
										+ "   and x.eam_rcv_stat in (0, 1)\n"
										+ "   and x.cmp_qty>0\n"
										+ "   and y. smd_mg_type = 1\n" + "  ) "
		);
		dataRow.setString(
				"list_column",
				"eam_au_smd_hd.audit_code,eam_au_smd_hd.post_by,eam_au_smd_hd.audit_by,eam_au_smd_hd.audit_date,eam_au_smd_hd.ref_code,eam_au_smd_hd.org_code,eam_au_smd_hd.remark");
		dataRow.setString("list_result_column", "audit_code");
		dataRow.setString("list_sort_column", "audit_date");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_uk_hd_dev");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "设备保养单列表");
		dataRow.setString("list_table_name",
				"eam_uk_hd left join ims_org on eam_uk_hd.org_code=ims_org.org_code");
		// The three eam_uk_hd selectors share one table and differ only in this eam_model_src
		// value (1, 2 or 3) and in the aliases given to ref_code and eam_model_code.
		dataRow.setString("where_sql", "and eam_uk_hd.eam_model_src=1 ");
		// ref_code and eam_model_code are renamed with "as", so each selector shows them as
		// dev_code/dmd_code, mtool_code/mmd_code or spare_code/smd_code.
		dataRow.setString("list_column",
				"eam_uk_hd.uk_code,eam_uk_hd.uk_cyc_type,eam_uk_hd.plan_type,"
						+ "eam_uk_hd.ref_code as dev_code,eam_uk_hd.eam_model_code as dmd_code,"
						+ "eam_uk_hd.updated_date,eam_uk_hd.org_code,ims_org.org_name,eam_uk_hd.remark");
		dataRow.setString("list_result_column", "uk_code");
		// This sort value carries a direction keyword, newest updated_date first, unlike the bare
		// column names used elsewhere.
		dataRow.setString("list_sort_column", "updated_date desc");
		add(dataRow);

		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_uk_hd_mtool");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "工装保养单列表");
		dataRow.setString("list_table_name",
				"eam_uk_hd left join ims_org on eam_uk_hd.org_code=ims_org.org_code");
		dataRow.setString("where_sql", "and eam_uk_hd.eam_model_src=2 ");
		dataRow.setString("list_column",
				"eam_uk_hd.uk_code,eam_uk_hd.uk_cyc_type,eam_uk_hd.plan_type,"
						+ "eam_uk_hd.ref_code as mtool_code,eam_uk_hd.eam_model_code as mmd_code,"
						+ "eam_uk_hd.updated_date,eam_uk_hd.org_code,ims_org.org_name,eam_uk_hd.remark");
		dataRow.setString("list_result_column", "uk_code");
		dataRow.setString("list_sort_column", "updated_date desc");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");  
		dataRow.setString("selector_code", "eam_uk_hd_spare");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "备件保养单列表");
		dataRow.setString("list_table_name",
				"eam_uk_hd left join ims_org on eam_uk_hd.org_code=ims_org.org_code");
		dataRow.setString("where_sql", "and eam_uk_hd.eam_model_src=3 ");
		dataRow.setString("list_column",
				"eam_uk_hd.uk_code,eam_uk_hd.uk_cyc_type,eam_uk_hd.plan_type,"
						+ "eam_uk_hd.ref_code as spare_code,eam_uk_hd.eam_model_code as smd_code,"
						+ "eam_uk_hd.updated_date,eam_uk_hd.org_code,ims_org.org_name,eam_uk_hd.remark");
		dataRow.setString("list_result_column", "uk_code");
		dataRow.setString("list_sort_column", "updated_date desc");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
		dataRow.setString("system_code", "eam");
		dataRow.setString("selector_code", "eam_code_dev_mtool_spare");
		dataRow.setString("is_valid", "y");
		dataRow.setString("selector_name", "EMA编码列表");
		// The source is a derived table built with a StringBuilder. A CTE tmp_eam puts device,
		// tool and spare rows into one shape and is wrapped as "(with ... select * from tmp_eam)
		// eam", which is why the column list below uses unqualified aliases. Every appended piece
		// ends in a newline or space, and removing one would run two tokens together.
		StringBuilder eam_code_list = new StringBuilder();
		eam_code_list.append("(with tmp_eam as (\n");
		eam_code_list.append("select distinct  \n");

		// global_id is carried through every branch of the CTE but is not part of the column list.
		eam_code_list.append("bs_dev.global_id global_id,bs_dev.dev_code eam_code,\n");
		eam_code_list.append("bs_dev.dev_name eam_name,\n");
		eam_code_list.append("bs_dev.dmd_code eam_model_code,\n");
		eam_code_list.append("bdm.dmd_name eam_model_name,\n");
		eam_code_list.append("bdm.dmd_type eam_md_type,\n");
		eam_code_list.append("bs_dev.is_valid is_valid,\n");
		eam_code_list.append("bs_dev.org_code org_code,\n");
		eam_code_list.append("r.org_name org_name,\n");
		eam_code_list.append("bs_dev.remark remark\n");
		eam_code_list.append("from bs_dev \n");
		eam_code_list.append("left join bs_dev_md bdm on bs_dev.org_code =bdm.org_code and bdm.dmd_code = bs_dev.dmd_code\n");
		eam_code_list.append("left join ims_org r on r.org_code = bs_dev.org_code \n");
		// union all keeps rows from all three branches even when they repeat, and distinct works
		// only within each branch. A code present in both bs_dev and bs_mtool therefore appears
		// twice.
		eam_code_list.append("union all \n");

		eam_code_list.append("select distinct \n");
		eam_code_list.append("bs_mtool.global_id global_id,bs_mtool.mtool_code eam_code,\n");
		eam_code_list.append("bs_mtool.mtool_name eam_name,\n");
		eam_code_list.append("bs_mtool.mmd_code eam_model_code,\n");
		eam_code_list.append("bmm.mmd_name eam_model_name,\n");
		// The offset keeps the three sources apart in the single eam_md_type column. A device type
		// 1 stays 1, a tool type 1 becomes 21, and a spare type 1 becomes 41. The ranges stay
		// separate only while each source's type values are below 20.
		eam_code_list.append("bmm.mmd_type + 20 eam_md_type,\n");
		eam_code_list.append("bs_mtool.is_valid is_valid,\n");
		eam_code_list.append("bs_mtool.org_code org_code,\n");
		eam_code_list.append("r.org_name org_name,\n");
		eam_code_list.append("bs_mtool.remark remark\n");
		eam_code_list.append("from bs_mtool \n");
		eam_code_list.append("left join bs_mtool_md bmm on bs_mtool.org_code =bmm.org_code and bmm.mmd_code = bs_mtool.mmd_code\n");
		eam_code_list.append("left join ims_org r on r.org_code = bs_mtool.org_code \n");
		eam_code_list.append("union all \n");

		eam_code_list.append("select distinct \n");
		eam_code_list.append("bs_spare.global_id global_id,bs_spare.spare_code eam_code,\n");
		eam_code_list.append("bs_spare.spare_name eam_name,\n");
		eam_code_list.append("bs_spare.smd_code eam_model_code,\n");
		eam_code_list.append("bsm.smd_name eam_model_name,\n");
		// Spare branch offset of 40, so a spare type 3 becomes 43.
		eam_code_list.append("bsm.smd_type + 40 eam_md_type,\n");
		eam_code_list.append("bs_spare.is_valid is_valid,\n");
		eam_code_list.append("bs_spare.org_code org_code,\n");
		eam_code_list.append("r.org_name org_name,\n");
		eam_code_list.append("bs_spare.remark remark\n");
		eam_code_list.append("from bs_spare\n");
		eam_code_list.append("left join bs_spare_md bsm on bs_spare.org_code =bsm.org_code and bsm.smd_code = bs_spare.smd_code\n");
		// The first ")" ends the CTE. Then "select * from tmp_eam" closes the "(" appended first,
		// and the result is aliased eam.
		eam_code_list.append("left join ims_org r on r.org_code = bs_spare.org_code ) select * from tmp_eam ) eam ");
		dataRow.setString("list_table_name", eam_code_list.toString()
		);
		dataRow.setString("where_sql", "");
		dataRow.setString("list_column", "eam_code,eam_name,eam_model_code,eam_model_name,eam_md_type,is_valid,org_code,org_name,remark");
		dataRow.setString("list_result_column", "eam_code");
		dataRow.setString("list_sort_column", "eam_code");
		add(dataRow);
		
		dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "eam");
        dataRow.setString("selector_code", "eam_model_code_dev_mtool_spare");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "型号编码列表");
        // Model-level version of the previous source, using the same three-way union and type
        // offsets. It reads bs_dev_md, bs_mtool_md and bs_spare_md directly, so each row is a
        // model and there is no eam_code column.
        StringBuilder eam_code_list_copy = new StringBuilder();
        eam_code_list_copy.append("(with tmp_eam as (\n");
        eam_code_list_copy.append("select distinct  \n");

        eam_code_list_copy.append("bdm.global_id global_id,bdm.dmd_code eam_model_code,\n");
        eam_code_list_copy.append("bdm.dmd_name eam_model_name,\n");
        eam_code_list_copy.append("bdm.dmd_type eam_md_type,\n");
        eam_code_list_copy.append("bdm.is_valid is_valid,\n");
        eam_code_list_copy.append("bdm.org_code org_code,\n");
        eam_code_list_copy.append("r.org_name org_name,\n");
        eam_code_list_copy.append("bdm.remark remark\n");
        eam_code_list_copy.append("from bs_dev_md bdm \n");
        eam_code_list_copy.append("left join ims_org r on r.org_code = bdm.org_code \n");
        eam_code_list_copy.append("union all \n");

        eam_code_list_copy.append("select distinct \n");
        eam_code_list_copy.append("bmm.global_id global_id,bmm.mmd_code eam_model_code,\n");
        eam_code_list_copy.append("bmm.mmd_name eam_model_name,\n");
        // Same +20 offset as in the instance list, so an eam_md_type value reads the same in both
        // selectors.
        eam_code_list_copy.append("bmm.mmd_type + 20 eam_md_type,\n");
        eam_code_list_copy.append("bmm.is_valid is_valid,\n");
        eam_code_list_copy.append("bmm.org_code org_code,\n");
        eam_code_list_copy.append("r.org_name org_name,\n");
        eam_code_list_copy.append("bmm.remark remark\n");
        eam_code_list_copy.append("from bs_mtool_md bmm \n");
        eam_code_list_copy.append("left join ims_org r on r.org_code = bmm.org_code \n");
        eam_code_list_copy.append("union all \n");

        eam_code_list_copy.append("select distinct \n");
        eam_code_list_copy.append("bsm.global_id global_id,bsm.smd_code eam_model_code,\n");
        eam_code_list_copy.append("bsm.smd_name eam_model_name,\n");
        eam_code_list_copy.append("bsm.smd_type + 40 eam_md_type,\n");
        eam_code_list_copy.append("bsm.is_valid is_valid,\n");
        eam_code_list_copy.append("bsm.org_code org_code,\n");
        eam_code_list_copy.append("r.org_name org_name,\n");
        eam_code_list_copy.append("bsm.remark remark\n");
        eam_code_list_copy.append("from bs_spare_md bsm \n");
        eam_code_list_copy.append("left join ims_org r on r.org_code = bsm.org_code ) select * from tmp_eam ) eam ");
        dataRow.setString("list_table_name", eam_code_list_copy.toString()
        );
        dataRow.setString("where_sql", "");
        dataRow.setString("list_column", "eam_model_code,eam_model_name,eam_md_type,is_valid,org_code,org_name,remark");
        dataRow.setString("list_result_column", "eam_model_code");
        dataRow.setString("list_sort_column", "eam_model_code");
        add(dataRow);
        
		
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "eam");
        dataRow.setString("selector_code", "eam_ts_sch");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "资产盘点方案主列表");
        // Plain scheme list with no condition; the count headers that follow carry a tss_code in
        // their columns.
        dataRow.setString("list_table_name", "eam_ts_sch left join ims_org on eam_ts_sch.org_code = ims_org.org_code");
        dataRow.setString("list_column","eam_ts_sch.org_code,eam_ts_sch.tss_code,eam_ts_sch.tss_name,eam_ts_sch.remark");
        dataRow.setString("list_result_column", "tss_code");
        dataRow.setString("list_sort_column", "tss_code");
        add(dataRow);
		
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "eam");
        dataRow.setString("selector_code", "eam_ts_hd");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "资产盘点主列表");
        dataRow.setString("list_table_name", "eam_ts_hd left join ims_org on eam_ts_hd.org_code = ims_org.org_code");
        // Three independent blocks, each in ${ }. The first, when :exists_id_md is 1, needs a line
        // of source 1 or 2, or a source-3 line whose spare model has smd_mg_type 2. Because
        // x.eam_model_src=3 is in the join's on clause, y is NULL for sources 1 and 2, so for them
        // the or relies on the source test. The second, when :exists_qty_md is 1, needs a source-3
        // line with smd_mg_type 1. The third needs 'y' for :apply_user_store_power and a line in a
        // store listed in bs_store_power for :ref_obj_code.
        dataRow.setString("where_sql", "${ and 1=:exists_id_md and exists(\n" +
                "    select 1 \n" +
                " from eam_ts_model_dt x \n" +
                " left join bs_spare_md y on x.org_code=y.org_code and x.eam_model_code=y.smd_code  and x.eam_model_src=3 \n" +
                " where x.org_code=eam_ts_hd.org_code and x.ts_code=eam_ts_hd.ts_code\n" +
                " and (y.smd_mg_type=2 or x.eam_model_src in (1,2)) \n" +
                ")}\n" +
                "${ and 1=:exists_qty_md and exists(\n" +
                "    select 1 \n" +
                " from eam_ts_model_dt x \n" +
                " inner join bs_spare_md y on x.org_code=y.org_code and x.eam_model_code=y.smd_code and x.eam_model_src=3 \n" +
                " where x.org_code=eam_ts_hd.org_code and x.ts_code=eam_ts_hd.ts_code\n" +
                " and y.smd_mg_type=1 \n" +
                ")}\n" +
                "${ and exists(\n" +
                "    select 1 \n" +
                " from eam_ts_model_dt x \n" +
                " where x.org_code=eam_ts_hd.org_code and x.ts_code=eam_ts_hd.ts_code\n" +
                "   and exists(select 1 from bs_store_power x1 \n" +
                "   where x.org_code=x1.org_code and x.store_code=x1.store_code \n" +
                "   and x1.ref_obj_type=1 and x1.ref_obj_code=:ref_obj_code\n" +
                "   and 'y'=:apply_user_store_power\n" +
                "   )\n" +
                ")}\n");
        dataRow.setString("list_column","eam_ts_hd.org_code,eam_ts_hd.ts_code,eam_ts_hd.ts_name,eam_ts_hd.tss_code,eam_ts_hd.ts_stat,eam_ts_hd.bof_by,eam_ts_hd.bof_tdate,eam_ts_hd.eof_by,eam_ts_hd.eof_tdate,eam_ts_hd.balanced_by,eam_ts_hd.balanced_date,eam_ts_hd.un_eamts_type,eam_ts_hd.remark");
        dataRow.setString("list_result_column", "ts_code");
        dataRow.setString("list_sort_column", "ts_code");
        add(dataRow);
		
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "eam");
        dataRow.setString("selector_code", "eam_dev_mt_hd_pcb");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name", "设备保养配置PCB属性列表");
        dataRow.setString("list_table_name",
                "eam_dev_mt_hd_pcb left join ims_org on eam_dev_mt_hd_pcb.org_code = ims_org.org_code");
        // ims_org is joined, but none of its columns appear in this list.
        dataRow.setString("list_column",
                "eam_dev_mt_hd_pcb.dmd_code,eam_dev_mt_hd_pcb.uk_cyc_type,eam_dev_mt_hd_pcb.org_code,eam_dev_mt_hd_pcb.maintain_depart");
        dataRow.setString("list_result_column", "dmd_code");
        dataRow.setString("list_sort_column", "dmd_code");
        add(dataRow);
        
        dataRow = new ScriptParams(ScriptType.INSERT_OR_UPDATE);
        dataRow.setString("system_code", "eam");
        dataRow.setString("selector_code", "eam_dev_mt_pj_pcb");
        dataRow.setString("is_valid", "y");
        dataRow.setString("selector_name",
                "设备保养配置明细PCB属性列表");
        dataRow.setString("list_table_name",
                "eam_dev_mt_pj_pcb left join ims_org on eam_dev_mt_pj_pcb.org_code = ims_org.org_code");
        // The \n sits between a column name and the next comma, where SQL treats it as whitespace.
        dataRow.setString("list_column",
                "eam_dev_mt_pj_pcb.dmd_code,eam_dev_mt_pj_pcb.uk_cyc_type,eam_dev_mt_pj_pcb.pj_code,eam_dev_mt_pj_pcb.org_code\n"
                        +",eam_dev_mt_pj_pcb.is_file_control");
        // The result column is dmd_code even though pj_code is listed, so rows for different
        // projects of one dmd_code share the same result value.
        dataRow.setString("list_result_column", "dmd_code");
        dataRow.setString("list_sort_column", "dmd_code");
        add(dataRow);
	}
}
