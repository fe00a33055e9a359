/*
 * Builds a fixed list of document-number rule rows as INSERT script parameters and passes each one
 * to the inherited add method, all inside the constructor. Every row sets the same seven columns:
 * dn_rule_code, dn_rule_name, prefix, the integers sn_bit, sn_bit_type and date_bit_type, and
 * rule_data, an ordered array of segment names converted by CoreUtils.objectToJson. Control runs
 * straight down the constructor with no branches, so the rows reach add in the order they are
 * written. The only state is the local dataRow reference, which each block points at a new
 * ScriptParams before setting its columns.
 */
package com.renvevex.ims.bs.dbinit.dml;

import com.renvevex.ims.bs.util.BaseBsCodeHdDml;
import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.core.dbinit.util.ScriptParams;
import com.renvevex.ims.fa.core.dbinit.util.ScriptType;
import com.renvevex.ims.fa.core.util.CoreUtils;

/**
 * Carries the DbMetaData annotation and extends BaseBsCodeHdDml, whose add method receives every
 * row built here. Apart from the constructor, the class declares no fields or methods of its own.
 */
@DbMetaData
public class BsCodeHdDml extends BaseBsCodeHdDml {

	/**
	 * Takes no arguments and reads no outside state, so every instance registers the same rows in
	 * the same order. Each block follows one pattern: create an INSERT ScriptParams, set the seven
	 * columns, then call add. A new rule must copy that whole pattern, including the new
	 * ScriptParams line. dataRow is reused, so setters called without it would overwrite the
	 * object that the previous add call was just given.
	 */
	public BsCodeHdDml(){
		// Starts as null and is reassigned at the top of every block, so add is never reached with
		// a null or leftover reference.
		ScriptParams dataRow = null;

		// 交易编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// This row puts org_code between prefix and YYMMDD in its segment list and sets sn_bit to
		// 8. Across this constructor sn_bit ranges from 4 to 8, and 8 is the top of that range.
		dataRow.setString("dn_rule_code",  "BS_TRX_CODE");
		dataRow.setString("dn_rule_name",  "交易编码");
		dataRow.setString("prefix",  "BSTR");
		dataRow.setInt("sn_bit",  8);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		// The array order is passed to CoreUtils.objectToJson unchanged, so the stored rule_data
		// lists the segments as prefix, org_code, YYMMDD, seq. Reordering or removing an element
		// changes the value stored for this rule.
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);

		// 收料单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Prefix W is also given to BS_WPLAN_CODE further down. That row also uses sn_bit 5, type
		// values of 1 and the same four-segment list. The two rows differ only in dn_rule_code and
		// dn_rule_name, so the prefix cannot tell them apart.
		dataRow.setString("dn_rule_code",  "WMS_RO_CODE");
		dataRow.setString("dn_rule_name",  "收料单编码");
		dataRow.setString("prefix",  "W");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 出库单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Uses the same four-segment list as the two rows above it, with org_code, and sets sn_bit
		// to 6 with a three-letter prefix.
		dataRow.setString("dn_rule_code",  "WMS_PMN_CODE");
		dataRow.setString("dn_rule_name",  "出库单编码");
		dataRow.setString("prefix",  "WMN");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);

		// 申请单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Unlike the three rows above it, this one leaves out org_code. Its segment list is
		// reduced to prefix, YYMMDD, seq, with sn_bit 6.
		dataRow.setString("dn_rule_code",  "WMS_AUX_CODE");
		dataRow.setString("dn_rule_name",  "申请单编码");
		dataRow.setString("prefix",  "WAUX");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 工序人机料编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// The prefix column here is an empty string, but the segment list still begins with
		// prefix. BS_TREE_NODE, BS_SN_TREE_NODE and MAS_HEAT_LOTNO also set an empty prefix.
		dataRow.setString("dn_rule_code",  "BS_WP_MRMLPS_CODE");
		dataRow.setString("dn_rule_name",  "工序人机料编码");
		dataRow.setString("prefix",  "");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 产品指定编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Single-letter prefix F with sn_bit 6 and the three-segment list that has no org_code.
		dataRow.setString("dn_rule_code",  "BS_PROD_FIXTP_CODE");
		dataRow.setString("dn_rule_name",  "产品指定编码");
		dataRow.setString("prefix",  "F");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);

		// BOM代码
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Same settings as the row above, sn_bit 6 and no org_code, differing from it only in
		// code, name and the single-letter prefix B.
		dataRow.setString("dn_rule_code",  "BS_BOM_ID");
		dataRow.setString("dn_rule_name",  "BOM代码");
		dataRow.setString("prefix",  "B");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);

		// 导入方案编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Sets sn_bit to 5 rather than 6, and keeps the three-segment list without org_code.
		dataRow.setString("dn_rule_code",  "BS_IMP_CODE");
		dataRow.setString("dn_rule_name",  "导入方案编码");
		dataRow.setString("prefix",  "IMP");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 加急编码
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Another single-letter prefix, U, with sn_bit 5 and the three-segment list that has no
		// org_code.
		dataRow.setString("dn_rule_code",  "URGENT_CODE");
		dataRow.setString("dn_rule_name",  "加急编码");
		dataRow.setString("prefix",  "U");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);

		// SKU组编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Its prefix is six characters long, the longest set in this constructor, combined with
		// sn_bit 6 and no org_code segment.
		dataRow.setString("dn_rule_code",  "BS_SKU_GRP");
		dataRow.setString("dn_rule_name",  "SKU组编码");
		dataRow.setString("prefix",  "SKUGRP");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);

		// 产能编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Sets sn_bit to 7, and no other row here uses 7. Every other column follows the common
		// three-segment pattern.
		dataRow.setString("dn_rule_code",  "BS_STD_CY_CODE");
		dataRow.setString("dn_rule_name",  "产能编码");
		dataRow.setString("prefix",  "C");
		dataRow.setInt("sn_bit",  7);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 加班单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// This row and the next are set up the same way: two-letter prefixes, sn_bit 5 and no
		// org_code. Only their codes, names and prefixes differ.
		dataRow.setString("dn_rule_code",  "BS_WORKOT_CODE");
		dataRow.setString("dn_rule_name",  "加班单编码");
		dataRow.setString("prefix",  "OT");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);

		// 非生产计划单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Mirrors the overtime row above; only dn_rule_code, dn_rule_name and the prefix LV
		// change.
		dataRow.setString("dn_rule_code",  "BS_WORKLV_CODE");
		dataRow.setString("dn_rule_name",  "非生产计划单编码");
		dataRow.setString("prefix",  "LV");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);

		// 产品工序参数编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// The rule code is written in lower case, unlike every other dn_rule_code in this
		// constructor, and is stored with this exact spelling.
		dataRow.setString("dn_rule_code",  "bs_prod_wpparm_code");
		dataRow.setString("dn_rule_name",  "产品工序参数编码");
		dataRow.setString("prefix",  "PW");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 主计划编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Shares prefix W, sn_bit 5 and the org_code segment list with WMS_RO_CODE above. The
		// dn_rule_code is the column that separates the two rows.
		dataRow.setString("dn_rule_code",  "BS_WPLAN_CODE");
		dataRow.setString("dn_rule_name",  "主计划编码");
		dataRow.setString("prefix",  "W");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);

		// 工单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// This row and the next both include org_code and use sn_bit 6. They differ only in code,
		// name and prefix (MO versus GRP).
		dataRow.setString("dn_rule_code",  "BS_MO_CODE");
		dataRow.setString("dn_rule_name",  "工单编码");
		dataRow.setString("prefix",  "MO");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);

		// 工单组编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Uses the same four-segment layout as the row above, with prefix GRP.
		dataRow.setString("dn_rule_code",  "BS_MO_GRP");
		dataRow.setString("dn_rule_name",  "工单组编码");
		dataRow.setString("prefix",  "GRP");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);

		// 财务时间控制编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Keeps the four-segment list with org_code and sets sn_bit to 6; the rule code is stored
		// with exactly the spelling shown.
		dataRow.setString("dn_rule_code",  "FINACE_CTR_CODE");
		dataRow.setString("dn_rule_name",  "财务时间控制编码");
		dataRow.setString("prefix",  "FC");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 单据日志编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Sets sn_bit to 8, matching BS_TRX_CODE at the top, and also includes org_code in the
		// segment list.
		dataRow.setString("dn_rule_code",  "BS_DOCLOG_CODE");
		dataRow.setString("dn_rule_name",  "单据日志编码");
		dataRow.setString("prefix",  "DOC");
		dataRow.setInt("sn_bit",  8);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 微调编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Drops org_code again and uses sn_bit 6 with a four-letter prefix.
		dataRow.setString("dn_rule_code",  "MES_ADJ_CODE");
		dataRow.setString("dn_rule_name",  "微调编码");
		dataRow.setString("prefix",  "MADJ");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 库存锁定编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Uses the two-letter prefix LK, sn_bit 6 and the three-segment list with no org_code.
		dataRow.setString("dn_rule_code",  "BS_STOCK_LOCK_CODE");
		dataRow.setString("dn_rule_name",  "库存锁定编码");
		dataRow.setString("prefix",  "LK");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 入库确认编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Its five-letter prefix combines with the org_code segment list and sn_bit 6.
		dataRow.setString("dn_rule_code",  "WMS_SCFM_CODE");
		dataRow.setString("dn_rule_name",  "入库确认编码");
		dataRow.setString("prefix",  "MESSC");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 批次	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Uses the three-segment list without org_code and sn_bit 6.
		dataRow.setString("dn_rule_code",  "WMS_SWH_LOTNO");
		dataRow.setString("dn_rule_name",  "批次");
		dataRow.setString("prefix",  "SW");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// LPN树节点编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Sets sn_bit_type and date_bit_type to 3 and leaves the prefix empty. Every row other
		// than this one and BS_SN_TREE_NODE uses 1 for both type columns.
		dataRow.setString("dn_rule_code",  "BS_TREE_NODE");
		dataRow.setString("dn_rule_name",  "LPN树节点编码");
		dataRow.setString("prefix",  "");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  3);
		dataRow.setInt("date_bit_type",  3);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// SN树节点编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Sets both type columns to 4, unlike the 3 of the row above and the 1 used everywhere
		// else. It also pairs an empty prefix with sn_bit 8.
		dataRow.setString("dn_rule_code",  "BS_SN_TREE_NODE");
		dataRow.setString("dn_rule_name",  "SN树节点编码");
		dataRow.setString("prefix",  "");
		dataRow.setInt("sn_bit",  8);
		dataRow.setInt("sn_bit_type",  4);
		dataRow.setInt("date_bit_type",  4);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 盘点工厂日历编码
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Prefix SC is also set on BS_SPECS_CODE further down. Both rows use sn_bit 6, type values
		// of 1 and the three-segment list, so only the code and name keep them apart.
		dataRow.setString("dn_rule_code",  "WMS_SCHCAL_CODE");
		dataRow.setString("dn_rule_name",  "盘点工厂日历编码");
		dataRow.setString("prefix",  "SC");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 检验项目编码
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Uses the two-letter prefix EQ with sn_bit 6 and no org_code.
		dataRow.setString("dn_rule_code",  "QC_EAM_ITEM_CODE");
		dataRow.setString("dn_rule_name",  "检验项目编码");
		dataRow.setString("prefix",  "EQ");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 延长保质期申请单
		dataRow = new ScriptParams(ScriptType.INSERT);
		// This is the first row in the constructor with sn_bit 4, the lowest value used. Its
		// segment list includes org_code.
		dataRow.setString("dn_rule_code",  "QC_SLDL_CODE");
		dataRow.setString("dn_rule_name",  "延长保质期申请单编码");
		dataRow.setString("prefix",  "SLDL");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 盘点方案编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// This row and the next use the same settings, sn_bit 6 and no org_code. Their prefixes
		// TSS and TS differ only by the trailing letter.
		dataRow.setString("dn_rule_code",  "WMS_TSS_CODE");
		dataRow.setString("dn_rule_name",  "盘点方案编码");
		dataRow.setString("prefix",  "TSS");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 盘点单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Same shape as the row above, with the shorter prefix TS.
		dataRow.setString("dn_rule_code",  "WMS_TS_CODE");
		dataRow.setString("dn_rule_name",  "盘点单编码");
		dataRow.setString("prefix",  "TS");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 检验单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// This row and the next use sn_bit 6 without org_code, so they differ only in code, name
		// and prefix.
		dataRow.setString("dn_rule_code",  "QC_CL_CODE");
		dataRow.setString("dn_rule_name",  "检验单编码");
		dataRow.setString("prefix",  "QC");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// MRB评审单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Uses the same shape as the row above, with prefix MRB.
		dataRow.setString("dn_rule_code",  "QC_MRB_CODE");
		dataRow.setString("dn_rule_name",  "MRB评审单编码");
		dataRow.setString("prefix",  "MRB");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 调拨单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Starts a run of four rows, ending with WMS_ALLOC_CODE, that all use org_code in the
		// segment list and sn_bit 6. They differ only in code, name and three-letter prefix.
		dataRow.setString("dn_rule_code",  "WMS_ALLOT_CODE");
		dataRow.setString("dn_rule_name",  "调拨单编码");
		dataRow.setString("prefix",  "ALT");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);

		// 波次编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Second of the four org_code rows with sn_bit 6; its prefix is WWM.
		dataRow.setString("dn_rule_code",  "WMS_WAVE_CODE");
		dataRow.setString("dn_rule_name",  "波次编码");
		dataRow.setString("prefix",  "WWM");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 齐套分析编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Third of the four org_code rows; prefix MAN.
		dataRow.setString("dn_rule_code",  "WMS_ANALY_CODE");
		dataRow.setString("dn_rule_name",  "齐套分析编码");
		dataRow.setString("prefix",  "MAN");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 物料分配编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Last of the four org_code rows with sn_bit 6; prefix MAL.
		dataRow.setString("dn_rule_code",  "WMS_ALLOC_CODE");
		dataRow.setString("dn_rule_name",  "物料分配编码");
		dataRow.setString("prefix",  "MAL");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);

		// RCS任务编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// This row and the next drop org_code and use sn_bit 6, so their segment lists match.
		dataRow.setString("dn_rule_code",  "RCS_TASK_CODE");
		dataRow.setString("dn_rule_name",  "RCS任务编码");
		dataRow.setString("prefix",  "RCS");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);

		// 提升机任务编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Uses the same settings as the row above, with the two-letter prefix LT.
		dataRow.setString("dn_rule_code",  "LIFT_TASK_CODE");
		dataRow.setString("dn_rule_name",  "提升机任务编码");
		dataRow.setString("prefix",  "LT");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);

		// 巡检稽核编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// This row and the next share sn_bit 6 and the three-segment list without org_code.
		dataRow.setString("dn_rule_code",  "OL_DOC_CODE");
		dataRow.setString("dn_rule_name",  "巡检稽核编码");
		dataRow.setString("prefix",  "QF");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);

		// 巡线单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Has the same shape as the row above, with the prefix OPC.
		dataRow.setString("dn_rule_code",  "OL_PL_CODE");
		dataRow.setString("dn_rule_name",  "巡线单编码");
		dataRow.setString("prefix",  "OPC");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);

		// 生产入库申请单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Another single-letter prefix, M, paired with sn_bit 6 and no org_code.
		dataRow.setString("dn_rule_code",  "MES_MO_SIN_CODE");
		dataRow.setString("dn_rule_name",  "生产入库申请单编码");
		dataRow.setString("prefix",  "M");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 工序报工编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Uses sn_bit 6 and the three-segment list with prefix RPT.
		dataRow.setString("dn_rule_code",  "MES_RPTWORK_CODE");
		dataRow.setString("dn_rule_name",  "工序报工编码");
		dataRow.setString("prefix",  "RPT");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 转产编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Returns to sn_bit 8 and includes org_code in the segment list.
		dataRow.setString("dn_rule_code",  "BS_TF_CODE");
		dataRow.setString("dn_rule_name",  "转产编码");
		dataRow.setString("prefix",  "TF");
		dataRow.setInt("sn_bit",  8);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 红牌编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Sets sn_bit to 5 and leaves out org_code.
		dataRow.setString("dn_rule_code",  "BS_RC_CODE");
		dataRow.setString("dn_rule_name",  "红牌编码");
		dataRow.setString("prefix",  "RC");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// APS产线计划排程编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// This row and the next both include org_code and use sn_bit 6. They differ in code, name
		// and in the last two letters of their five-letter prefixes.
		dataRow.setString("dn_rule_code",  "APS_PL_CODE");
		dataRow.setString("dn_rule_name",  "APS产线计划排程编码");
		dataRow.setString("prefix",  "APSPL");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);

		// APS工序计划排程编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Has the same shape as the row above, with prefix APSWP.
		dataRow.setString("dn_rule_code",  "APS_WP_CODE");
		dataRow.setString("dn_rule_name",  "APS工序计划排程编码");
		dataRow.setString("prefix",  "APSWP");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);

		// 预上料编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Leaves out org_code and uses sn_bit 6.
		dataRow.setString("dn_rule_code",  "SMT_PRESL_CODE");
		dataRow.setString("dn_rule_name",  "预上料编码");
		dataRow.setString("prefix",  "PSL");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		//异常单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Includes org_code with sn_bit 6 and a four-letter prefix.
		dataRow.setString("dn_rule_code",  "BS_EXCE_DOC_CODE");
		dataRow.setString("dn_rule_name",  "异常单编码");
		dataRow.setString("prefix",  "EXCE");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		

		// 批次送检单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Uses the org_code segment list and sn_bit 6 with the two-letter prefix SD.
		dataRow.setString("dn_rule_code",  "MES_MO_SDCL");
		dataRow.setString("dn_rule_name",  "批次送检单编码");
		dataRow.setString("prefix",  "SD");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);

		// 热处理加工规则编码
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Starts the MAS_ rows. Every dn_rule_code here that begins with MAS_ uses sn_bit 4 and
		// the four-segment list with org_code. A row added to that group and given other values
		// would break that regularity.
		dataRow.setString("dn_rule_code",  "MAS_HEAT_CONFIG_CODE");
		dataRow.setString("dn_rule_name",  "热处理加工规则编码");
		dataRow.setString("prefix",  "HCC");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);

		// 工序委外单编码规则
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Like the MAS_ row above, sn_bit 4 with org_code; only code, name and prefix change.
		dataRow.setString("dn_rule_code",  "MAS_WP_OUT_CODE");
		dataRow.setString("dn_rule_name",  "工序委外单编码规则");
		dataRow.setString("prefix",  "WOC");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
				
		// 上架流水号
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Same MAS_ settings, sn_bit 4 with org_code, with prefix HRS.
		dataRow.setString("dn_rule_code",  "MAS_HEAT_FLOW_CODE");
		dataRow.setString("dn_rule_name",  "上架流水号");
		dataRow.setString("prefix",  "HRS");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 转运单编号
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Same MAS_ settings, with prefix TTC.
		dataRow.setString("dn_rule_code",  "MAS_TRA_TASK_CODE");
		dataRow.setString("dn_rule_name",  "转运单编码");
		dataRow.setString("prefix",  "TTC");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 盛具流转编码
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Same MAS_ settings, with prefix MCT.
		dataRow.setString("dn_rule_code",  "MAS_CONT_FLOW_CODE");
		dataRow.setString("dn_rule_name",  "盛具流转编码");
		dataRow.setString("prefix",  "MCT");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		
		// 委外确认单 编号
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Same MAS_ settings, with the two-letter prefix OC.
		dataRow.setString("dn_rule_code",  "MAS_OUT_CFM_CODE");
		dataRow.setString("dn_rule_name",  "委外确认单编码");
		dataRow.setString("prefix",  "OC");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 盛具转运 编号
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Same MAS_ settings, with prefix MCA.
		dataRow.setString("dn_rule_code",  "MAS_CONT_TRA_CODE");
		dataRow.setString("dn_rule_name",  "盛具转运编码");
		dataRow.setString("prefix",  "MCA");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 派工单 编号
		dataRow = new ScriptParams(ScriptType.INSERT);
		// This row and the next form a pair with identical settings, sn_bit 4 with org_code, under
		// prefixes JOB and JDC.
		dataRow.setString("dn_rule_code",  "MAS_MO_JOB_CODE");
		dataRow.setString("dn_rule_name",  "派工单编码");
		dataRow.setString("prefix",  "JOB");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 派工单明细 编号
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Same settings as the row above, with prefix JDC.
		dataRow.setString("dn_rule_code",  "MAS_MO_JOB_DT_CODE");
		dataRow.setString("dn_rule_name",  "派工单明细编码");
		dataRow.setString("prefix",  "JDC");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 盛具调整编码
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Same MAS_ settings, with prefix CCC.
		dataRow.setString("dn_rule_code",  "MAS_CONT_CHANGE_CODE");
		dataRow.setString("dn_rule_name",  "盛具调整编码");
		dataRow.setString("prefix",  "CCC");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		
		// 拆卸单
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Same MAS_ settings, with the two-letter prefix MD.
		dataRow.setString("dn_rule_code",  "MAS_DISASSY_CODE");
		dataRow.setString("dn_rule_name",  "产品拆卸单编码");
		dataRow.setString("prefix",  "MD");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		//盛具处理单
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Same MAS_ settings, with prefix CAC.
		dataRow.setString("dn_rule_code",  "MAS_CONT_AUDIT_CODE");
		dataRow.setString("dn_rule_name",  "单据编码");
		dataRow.setString("prefix",  "CAC");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 转换单
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Same MAS_ settings, with prefix MMC.
		dataRow.setString("dn_rule_code",  "MAS_MTRL_CHANGE_CODE");
		dataRow.setString("dn_rule_name",  "转换单编码");
		dataRow.setString("prefix",  "MMC");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 维修单 encode
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Same MAS_ settings, with the two-letter prefix RP.
		dataRow.setString("dn_rule_code",  "MAS_RP_CODE");
		dataRow.setString("dn_rule_name",  "维修单编码");
		dataRow.setString("prefix",  "RP");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);

		
		// 热处理批次
		dataRow = new ScriptParams(ScriptType.INSERT);
		// The only MAS_ row with an empty prefix. Its segment list still names prefix first and
		// includes org_code, with sn_bit 4.
		dataRow.setString("dn_rule_code",  "MAS_HEAT_LOTNO");
		dataRow.setString("dn_rule_name",  "热处理批次");
		dataRow.setString("prefix",  "");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);

		// 产品工艺路线版本
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Although its code begins with BS_, this row uses the MAS_ settings, sn_bit 4 with
		// org_code.
		dataRow.setString("dn_rule_code",  "BS_PROD_TP_VER");
		dataRow.setString("dn_rule_name",  "产品工艺路线版本版号");
		dataRow.setString("prefix",  "PTV");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 作业指导书编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Goes back to sn_bit 6 with no org_code, using prefix SOP.
		dataRow.setString("dn_rule_code",  "BS_SOP_CODE");
		dataRow.setString("dn_rule_name",  "作业指导书编码");
		dataRow.setString("prefix",  "SOP");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);

		// 考核编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Uses sn_bit 5 and no org_code, with a four-letter prefix.
		dataRow.setString("dn_rule_code",  "BS_EMP_EXAM_CODE");
		dataRow.setString("dn_rule_name",  "考核编码");
		dataRow.setString("prefix",  "EXAM");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);

		//  差缺单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Another MAS_ row, so it keeps sn_bit 4 and the org_code segment list.
		dataRow.setString("dn_rule_code",  "MAS_LB_LACK_CODE");
		dataRow.setString("dn_rule_name",  "差缺单编码");
		dataRow.setString("prefix",  "LLC");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);

		// 计量样本编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Starts a run of five BS_SPC_ rows, ending with BS_SPC_CEXCE_CODE. They all use sn_bit 5,
		// four-letter prefixes and the three-segment list without org_code.
		dataRow.setString("dn_rule_code",  "BS_SPC_SMTA_CODE");
		dataRow.setString("dn_rule_name",  "计量样本编码");
		dataRow.setString("prefix",  "SMTA");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 计数样本编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Second SPC row; same settings, prefix SCNT.
		dataRow.setString("dn_rule_code",  "BS_SPC_SCNT_CODE");
		dataRow.setString("dn_rule_name",  "计数样本编码");
		dataRow.setString("prefix",  "SCNT");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);

		// 计数控制图编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Third SPC row; same settings, prefix CCNT.
		dataRow.setString("dn_rule_code",  "BS_SPC_CCNT_CODE");
		dataRow.setString("dn_rule_name",  "计数控制图编码");
		dataRow.setString("prefix",  "CCNT");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);

		// 计量控制图编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Fourth SPC row; same settings, prefix CMTA.
		dataRow.setString("dn_rule_code",  "BS_SPC_CMTA_CODE");
		dataRow.setString("dn_rule_name",  "计量控制图编码");
		dataRow.setString("prefix",  "CMTA");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		//控制图异常编码
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Last SPC row; same settings, prefix CEXC.
		dataRow.setString("dn_rule_code",  "BS_SPC_CEXCE_CODE");
		dataRow.setString("dn_rule_name",  "控制图异常编码");
		dataRow.setString("prefix",  "CEXC");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);

		//规格编码
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Shares prefix SC with WMS_SCHCAL_CODE, and all other settings match that row as well.
		// The code and name are the only columns that keep the two apart.
		dataRow.setString("dn_rule_code",  "BS_SPECS_CODE");
		dataRow.setString("dn_rule_name",  "规格编码");
		dataRow.setString("prefix",  "SC");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);

		//借条编码
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Uses sn_bit 6 and no org_code, with prefix BRW.
		dataRow.setString("dn_rule_code",  "WMS_BRW_CODE");
		dataRow.setString("dn_rule_name",  "规格编码");
		dataRow.setString("prefix",  "BRW");
		dataRow.setInt("sn_bit",  6);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 预警申请单
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Starts a run of four PCB_ rows, ending with PCB_RL_APPLY_CODE. Each has sn_bit 8,
		// org_code in the segment list and a three- or four-letter prefix.
		dataRow.setString("dn_rule_code",  "PCB_WARN_TASK_CODE");
		dataRow.setString("dn_rule_name",  "预警申请单编码");
		dataRow.setString("prefix",  "PWT");
		dataRow.setInt("sn_bit",  8);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 锁定单据
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Second of the sn_bit 8 PCB_ rows; prefix PHDC.
		dataRow.setString("dn_rule_code",  "PCB_HOLDDOC_CODE");
		dataRow.setString("dn_rule_name",  "锁定单据编码");
		dataRow.setString("prefix",  "PHDC");
		dataRow.setInt("sn_bit",  8);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 停线
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Third of the sn_bit 8 PCB_ rows; prefix PSAC.
		dataRow.setString("dn_rule_code",  "PCB_SL_APPLY_CODE");
		dataRow.setString("dn_rule_name",  "停线单据编码");
		dataRow.setString("prefix",  "PSAC");
		dataRow.setInt("sn_bit",  8);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 复线
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Last of the sn_bit 8 PCB_ rows; prefix PRAC.
		dataRow.setString("dn_rule_code",  "PCB_RL_APPLY_CODE");
		dataRow.setString("dn_rule_name",  "复线单据编码");
		dataRow.setString("prefix",  "PRAC");
		dataRow.setInt("sn_bit",  8);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// 工艺文件编码
		dataRow = new ScriptParams(ScriptType.INSERT);
		// A MAS_ row placed among the PCB_ rows that still keeps sn_bit 4 and org_code, with the
		// single-letter prefix D.
		dataRow.setString("dn_rule_code",  "MAS_DRAW_CODE");
		dataRow.setString("dn_rule_name",  "工艺文件编码");
		dataRow.setString("prefix",  "D");
		dataRow.setInt("sn_bit",  4);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		//化学检验单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Starts the last four rows, all PCB_ codes, each with sn_bit 5 and org_code in the
		// segment list.
		dataRow.setString("dn_rule_code",  "PCB_MEDIC_CODE");
		dataRow.setString("dn_rule_name",  "化学检验单编码");
		dataRow.setString("prefix",  "PMC");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		//物理检验单编码
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Same as the row above apart from code, name and prefix PHY.
		dataRow.setString("dn_rule_code",  "PCB_PHY_CODE");
		dataRow.setString("dn_rule_name",  "物理检验单编码");
		dataRow.setString("prefix",  "PHY");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// NCN编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Same PCB_ settings, with prefix NCN.
		dataRow.setString("dn_rule_code",  "PCB_NCN_CODE");
		dataRow.setString("dn_rule_name",  "NCN编码");
		dataRow.setString("prefix",  "NCN");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		add(dataRow);
		
		// PCB类领料单编码	
		dataRow = new ScriptParams(ScriptType.INSERT);
		// Final row; same PCB_ settings with a four-letter prefix.
		dataRow.setString("dn_rule_code",  "PCB_NECK_CODE");
		dataRow.setString("dn_rule_name",  "PCB类领料单编码");
		dataRow.setString("prefix",  "NECK");
		dataRow.setInt("sn_bit",  5);
		dataRow.setInt("sn_bit_type",  1);
		dataRow.setInt("date_bit_type",  1);
		dataRow.setString("rule_data",  CoreUtils.objectToJson(new String[] {"prefix", "org_code", "YYMMDD", "seq"}));
		// This add is the last statement of the constructor. A rule appended here becomes the last
		// row handed to the base class.
		add(dataRow);
	}
}
