/*
 * Runs the spare-part maintenance-order workflow against the master database. It lists open order
 * headers (eam_uk_hd) and their item lines (eam_uk_dt), checks a scanned spare, records each item
 * result and then closes the order. checkScanCode comes first: it fills params with the chosen
 * order, ds_item and cur_item. startAndExcuteMaintain or doBatchPass then writes item rows and
 * moves cur_item forward. checkBeforeSaveUkHd returns the header and spare rows that saveUkHd
 * needs; saveUkHd updates eam_uk_hd and bs_spare, may generate a follow-up document and picks the
 * next header to show. State passes between calls only through the params DataRow.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.EamCommonCheckService;
import com.renvevex.ims.common.service.eam.EamUkComService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * checkHelper, masterDaoHelper, messageHelper and requestHelper are not declared here, so they
 * come from BaseService; every query, check, message and update in this class goes through them.
 */
public class EamSpareMaintainService extends BaseService {

	@Autowired
	private ColumnMapHelper columnMapHelper;
	
	/**
	 * Used only by saveUkHd, which calls generateMn, generateEamRp or generateQcsUk depending on
	 * the submitted result and repair_type.
	 */
	@Autowired
	private EamMaintainSpareIdService eamMaintainSpareIdService;
	
	/**
	 * Provides the spare lookup in checkScanCode and the document log written by updateUkhdRow.
	 */
	@Autowired
	private BsService bsService;
	
	/**
	 * Its eamCheckUkTime is the time check run in checkBeforeSaveUkHd, which passes a-prefixed
	 * keys.
	 */
	@Autowired
	private EamCommonCheckService eamCommonCheckService;
	
	/**
	 * saveDtAtts is called in startAndExcuteMaintain after the item row is written and before
	 * cur_item moves on.
	 */
	@Autowired
	private EamUkComService eamUkComService;
	
	/**
	 * Key under which params carries the header table. Callers such as setSelectUkRowParams,
	 * getEamCodeShowInfo and queryUkDtOfUkHdShow treat its first row as the selected order.
	 */
	public static final String UK_HD_TABLE = "uk_hd_table";
	/**
	 * Key under which queryEamUkDt returns the item-line table; queryUkDtOfUkHdShow reads the same
	 * key through the literal "uk_dt_table".
	 */
	public static final String UK_DT_TABLE = "uk_dt_table";
	/**
	 * Key for the headers the client is still working through. dealDataAfterSaveUkHd removes the
	 * submitted order from it and refills it with a paged query once it is empty.
	 */
	public static final String THIS_UK_HD_TABLE = "this_uk_hd_table";
	
	/** 查询备件保养单单头 */
	public DataRow queryEamUkHd(DataRow params) {
		// Returns every matching header in one unpaged select. checkScanCode uses it to collect
		// all open orders for the organisation, and the uk_cyc_type filter applies when params
		// carries that key.
		checkHelper.checkDataRow(params, new String[] {"org_code"}, 3L);

		DataRow combRet = combQueryEamHdSqlAndParam(params);
		String sql = combRet.getString("sql");
		DataRow sqlParam = combRet.getObject("sql_param", DataRow.class);
		
		DataTable dateTable = masterDaoHelper.select(sql, sqlParam);
		DataRow result = DataRowImpl.create();
		result.setObject(UK_HD_TABLE, dateTable);
		return result;
	}
	
	/** 查询备件保养单单头 按分页*/
	public DataRow queryEamUkHdByPage(DataRow params) {
		// Same header query as queryEamUkHd, but only the first page of 50 rows is ever fetched,
		// whatever is in params.
		checkHelper.checkDataRow(params, new String[] {"org_code"}, 3L);
		
		DataRow combRet = combQueryEamHdSqlAndParam(params);
		String sql = combRet.getString("sql");
		DataRow sqlParam = combRet.getObject("sql_param", DataRow.class);
		
		PageConfig pageConfig = new PageConfig();
		pageConfig.setPageNo(1);
		pageConfig.setPageSize(50);
		pageConfig.setOrderBy("xx.uk_stat desc");
		// Bind values go into the page config's parent row, because the paged select takes no
		// separate parameter row.
		pageConfig.getParentRow().addAll(sqlParam);
		DataTable dateTable=  masterDaoHelper.select(sql,pageConfig);
		
		DataRow result = DataRowImpl.create();
		result.setObject(UK_HD_TABLE, dateTable);
		return result;
	}
	
	/** 组合查询 组合查询语句与参数 不分页**/
	private DataRow combQueryEamHdSqlAndParam(DataRow params) {
		// Builds the header SQL and its bind row without running it, so the paged and unpaged
		// queries share one filter set. It returns them under the keys sql and sql_param.
		DataRow combRet = DataRowImpl.create();
		
		// Only headers with eam_model_src 3, uk_rs 0 and uk_stat other than 3 or 4 are listed.
		// Cycle type 1 rows qualify only when uk_pbdate falls in [date1, date2). Other cycle types
		// qualify when plan_type is 2, or when plan_type is 1 and uk_stat is not 0. The inner
		// joins drop any header whose model or spare has no master row in the same organisation.
		String sql = " select a.global_id,a.org_code,a.uk_code,a.uk_cyc_type,a.ref_code,a.eam_model_code,a.uk_pbdate,a.uk_pedate, \n" + 
				"a.rk_pbdate,a.rk_pedate,a.uk_user,a.uk_rs,a.pir,a.pre_day,a.uk_stat,a.stop_ts,a.stop_pts,a.is_sick,a.plan_type, \n" + 
				"a.eam_model_src,a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date, \n" + 
				"a.ref_code spare_code,a.eam_model_code smd_code,b.smd_name,b.smd_type,c.spare_name,ims_org.org_name \n" + 
				"from eam_uk_hd a\n" + 
				"  inner join bs_spare_md b on a.org_code=b.org_code and a.eam_model_code=b.smd_code \n" + 
				"  inner join bs_spare c on a.org_code=c.org_code and a.ref_code=c.spare_code\n" + 
				"  left join ims_org on a.org_code = ims_org.org_code\n" + 
				"where a.org_code=:org_code\n" + 
				"and a.eam_model_src=3\n" + 
				"and a.uk_rs=0\n" + 
				"and a.uk_stat not in (3,4)\n" + 
				"and 1=case when a.uk_cyc_type=1 then \n" + 
				"         case when a.uk_pbdate >=:date1 and a.uk_pbdate<:date2   then 1 else 0 end \n" + 
				"  when (a.plan_type=1 and a.uk_stat<>0 or a.plan_type=2) then 1 \n" + 
				"        else 0 end\n";

		StringBuilder strBuil = new StringBuilder(sql);
		DataRow sqlParam = DataRowImpl.create();
		
		if(params.existsAndNotEmpty("uk_cyc_type")) {
			strBuil.append(" and a.uk_cyc_type=:uk_cyc_type \n");
			sqlParam.setInt("uk_cyc_type", params.getInt("uk_cyc_type"));
		}
		
		// ORDER BY is appended only after every optional filter, since a condition added after it
		// would make the SQL invalid.
		strBuil.append(" order by a.uk_stat desc ");
		
		// Only org_code is copied from params; uk_cyc_type was already bound above when present.
		BsUtils.setColumnCodeAndValueFromRow(sqlParam, params, new String[] {"org_code"});
		// With server time on day D, date1 is D minus 180 days and date2 is D plus 1 day. A
		// cycle-type-1 order planned for D+1 therefore falls outside the half-open window.
		sqlParam.setObject("date1", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -180));
		sqlParam.setObject("date2", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		
		combRet.setString("sql", strBuil.toString());
		combRet.setObject("sql_param", sqlParam);
		
		return combRet;
	}
	
	/** 查询备件保养单单身 表[eam_uk_dt]*/
	public DataRow queryEamUkDt(DataRow params) {
		// org_code and uk_code are required. The result may be empty for an order whose items were
		// never written, and queryUkDtOfUkHd and queryUkDtOfUkHdShow then fall back to template
		// items.
		checkHelper.checkDataRow(params, new String[] {"org_code", "uk_code"}, 3L);
		
		String sql = "select global_id,org_code,uk_code,seq,uk_cyc_type,pj_code,pj_name,uk_mtd,uk_std,rvalue,pj_type,\n" + 
				"uk_dev_stat,uk_ng_ctt,uk_ng_mtd,uk_dpart,remark,created_by,created_date,updated_by,updated_date\n" + 
				"from eam_uk_dt where org_code=:org_code and uk_code=:uk_code order by seq";
		DataRow sqlParam = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(sqlParam, params, new String[] {"org_code", "uk_code"});
		
		DataTable dateTable = masterDaoHelper.select(sql, sqlParam);
		
		DataRow result = DataRowImpl.create();
		result.setObject(UK_DT_TABLE, dateTable);
		return result;
	}
	
	/** 设置【备件保养】中选择的保养行的参数 */
	public void setSelectUkRowParams(DataRow params) {
		DataTable ukHdTable = params.getObject(UK_HD_TABLE, DataTable.class);
		// An empty header table ends the call with a business message before uk_code is read.
		BusinessAssertion.isFalse(ukHdTable.isEmpty(), messageHelper.get("common.not.data.operator"));
		DataRow ukHdRow = ukHdTable.get(0);
		// Only uk_code is taken from the first header row, overwriting any uk_code already in
		// params.
		BsUtils.setColumnCodeAndValueFromRow(params, ukHdRow, new String[] {"uk_code"});
	}

	/** 【去保养】和 【设备保养】扫码校验 */
	/**
	 * 校验内容：
	 * 1-输入校验
	 * 2-存在性校验
	 * 3-启用状态校验
	 * 4-状态校验
	 * 5-保养单校验
	 * 
	 * @param params
	 */
	public void checkScanCode(DataRow params) {
		// Checks run in order: required fields, spare existence and is_valid "y", the spare status
		// check, no existing pl, dev or wp link, scrap limits, an open order for the spare, spare
		// and order status, and item availability. On success params carries ds_item, either
		// cur_item or all_dt_done with uk_rs, and the selected header fields.
		checkHelper.checkDataRow(params, new String[] { "org_code", "uk_code", "spare_code"}, 3L);
		
		DataRow spareParam = DataRowImpl.create();
		spareParam.setString("org_code", params.getString("org_code"));
		spareParam.setString("spare_code", params.getString("spare_code"));
		// The spare is looked up with params itself, where spare_code still holds the scanned
		// value. The result row is read from the dsspare key.
		DataRow bsGetSpare = bsService.bsGetSpareDataRow(params);
		DataRow spareRow = bsGetSpare.getObject("dsspare", DataRow.class);
		BusinessAssertion.isNotNull(spareRow, checkHelper.getColumnUndefinedMsg(spareParam, new String[] {"org_code", "spare_code"}));
		BusinessAssertion.isTrue("y".equals(spareRow.getString("is_valid")), checkHelper.getColumnNotEnableMsg(spareRow, new String[] {"org_code", "spare_code"}));
		checkHelper.checkStat(spareRow, "spare_code", "spare_stat", new int[] {1, 0});

		// The scanned text is kept in scan_spare_code, and spare_code is replaced by the master
		// row's code so later matching against order headers uses the stored code.
		params.setString("scan_spare_code", params.getString("spare_code"));
		params.setString("spare_code", spareRow.getString("spare_code"));
		
		// 备件已有关联（pl_code、dev_code、wp_code）时不能保养
		StringBuilder msgSb = new StringBuilder();
		// Each linked code present is joined with "、" into one message. Any non-empty message
		// rejects the scan, naming the spare and its links.
		if (spareRow.existsAndNotEmpty("pl_code")) {
			msgSb.append(checkHelper.getColumnNameAndValue(spareRow, "pl_code"));
		}
		
		if (spareRow.existsAndNotEmpty("dev_code")) {
			if (StringUtils.isNotBlank(msgSb)) {
				msgSb.append("、");
			}
			msgSb.append(checkHelper.getColumnNameAndValue(spareRow, "dev_code"));
		}
		
		if (spareRow.existsAndNotEmpty("wp_code")) {
			if (StringUtils.isNotBlank(msgSb)) {
				msgSb.append("、");
			}
			msgSb.append(checkHelper.getColumnNameAndValue(spareRow, "wp_code"));
		}

		if (!StringUtils.isBlank(msgSb)) {
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0379", new Object[] { spareRow.getString("spare_code"), msgSb.toString()}));
		}

		// 2-报废校验
		checkSpareScrap(spareRow);
		
		// 3-是否有保养单校验
		DataTable allUkHdTable = queryEamUkHd(params).getObject(UK_HD_TABLE, DataTable.class);
		
		// Narrows all open headers to those whose spare_code matches this spare; the query aliases
		// ref_code as spare_code. If none match, message eam.msg.0511 is raised.
		List<DataRowImpl> curDevUkList = allUkHdTable.stream().filter(e -> spareRow.getString("spare_code").equals(e.getString("spare_code"))).collect(Collectors.toList());
		
		if (curDevUkList.size() == 0) {
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0511", new Object[] { spareRow.getString("spare_code")}));
		}
		
		// 4-备件状态校验
		DataRow curUkRow = null;
		
		// 备件可以有多条保养单，优先用查询参数 uk_code 对应的保养单
		Optional<DataRowImpl> ukOpt = curDevUkList.stream().filter(e -> params.getString("uk_code").equals(e.getString("uk_code"))).findFirst();
		// When the requested uk_code is among this spare's orders it is used. Otherwise the first
		// match is taken, which comes first in the uk_stat-descending order.
		if(ukOpt.isPresent()) {
			curUkRow = ukOpt.get();
		}
		else {
			curUkRow = curDevUkList.get(0);
		}
		
		int spareStat = spareRow.getInt("spare_stat"); //备件状态
		int ukStat = curUkRow.getInt("uk_stat"); //保养单状态
		
		// 备件状态为1且保养单状态不是2时，不能保养
		// 备件状态不为0且保养单状态为0或1时，不能保养
		boolean flag1 = spareStat == 1 && ukStat != 2;
		// Examples: spare 1 with order 2 passes both flags; spare 0 with any order passes; spare 1
		// with order 1 fails flag1; spare 2 with order 0 fails flag2.
		boolean flag2 = spareStat != 0 && Arrays.stream(new Integer[] { 0,1 }).anyMatch(item -> item == ukStat );

		//@formatter:off
		BusinessAssertion.isFalse(flag1
				|| flag2
				, checkHelper.getColumnStatNotOptMsg(spareRow, "spare_code", "spare_stat"));
		//@formatter:on
		
		// 5-checkUkHd校验
		//1.实例化Dto
		DataRow p = DataRowImpl.create();

		//2.列值赋值(1)
		p.setString("org_code", params.getString("org_code"));
		// queryUkDtOfUkHd requires org_code, uk_code, uk_cyc_type and smd_code. The model comes
		// from the spare and the order keys come from the chosen header.
		p.setString("smd_code", spareRow.getString("smd_code"));
		BsUtils.setColumnCodeAndValueFromRow(p, curUkRow, new String[] { "uk_code", "uk_cyc_type"});
		
		DataTable dsItem = queryUkDtOfUkHd(p);
		
		// No saved lines and no template items for this model and cycle type means there is
		// nothing to maintain. The message shows the model and the display name of the cycle type.
		if(dsItem.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0512", new Object[] { p.getString("smd_code"), columnMapHelper.getColumnValueName("uk_cyc_type", p.getInt("uk_cyc_type"))}));
		}
	
		//3.整体赋值
		// 给项目加一个处理序号，后面要用
		int i = 1;
		// Numbers the rows 1..n in returned order. dealDataAfterPjMaintain finds the next item by
		// adding 1 to cur_item's deal_seq, so this numbering must stay contiguous.
		for(DataRowImpl rsItem : dsItem.getRows()) {
			rsItem.setInt("deal_seq", i);
			i++;
		}
		
		// Registers the added deal_seq column on the table with the attribute code given, so the
		// table's metadata covers the new column.
		dsItem.setColumnAttribute(new ColumnAttribute("deal_seq", "i"));
		// ds_item travels back to the client and must come back unchanged to
		// startAndExcuteMaintain and doBatchPass.
		params.setObject("ds_item", dsItem);

		// 取未处理的项目
		Optional<DataRowImpl> curItemOpt = dsItem.stream().filter(e->e.getInt("uk_dev_stat") == 0).findFirst();
		// The first item whose uk_dev_stat is 0 becomes cur_item. It is placed in a separate
		// Params object rather than the ds_item row itself.
		if(curItemOpt.isPresent()) {
			Params curItem = Params.create();
			curItem.addAll(curItemOpt.get());
			params.setObject("cur_item", curItem);
		}
		else {
			// No pending item remains: cur_item is cleared and all_dt_done is set. uk_rs becomes 2
			// if any item's status is neither 2 nor 3, otherwise 1; statuses [2,3,2] give 1, while
			// [2,1] give 2.
			params.remove("cur_item");
			params.setString("all_dt_done", "y");
			// 是否有不合格条目
			Optional<DataRowImpl> hasNgPjOpt = dsItem.stream().filter(e -> e.getInt("uk_dev_stat") != 2 && e.getInt("uk_dev_stat") != 3).findAny();
			if(hasNgPjOpt.isPresent()) {
				params.setInt("uk_rs", 2);
			}
			else {
				params.setInt("uk_rs", 1);
			}
		}
		
		// The chosen order and the spare's model fields go back to the client, overwriting the
		// entries in params.
		BsUtils.setColumnCodeAndValueFromRow(params, curUkRow, new String[] { "uk_code"});
		BsUtils.setColumnCodeAndValueFromRow(params, spareRow, new String[] { "spare_code", "smd_code", "smd_name", "smd_type"});
		// Makes the displayed header match this spare when the client's selected row belongs to
		// another spare or is no longer open.
		getEamCodeShowInfo(params, allUkHdTable);
		
	}
	
	/** 
	 * 检查备件报废
	 * 	1.报废告警台次
	 * 	2.报废告警天数
	 * */
	private void checkSpareScrap(DataRow spareRow) {
		// Each limit applies only when it is above 0. With scrap_warn_times 100, a tot_used_times
		// of 100 or more is rejected; with 0 the count check is skipped.
		String spareCode = spareRow.getString("spare_code");
		int scrapWarnTimes = spareRow.getInt("scrap_warn_times");
		int totUsedTimes = spareRow.getInt("tot_used_times");
		boolean flag = scrapWarnTimes > 0 && totUsedTimes >= scrapWarnTimes;
		//@formatter:off
		BusinessAssertion.isFalse(flag,
				messageHelper.getAsFormat("eam.msg.0301", new Object[]{messageHelper.get("column.spare_code"), spareCode, totUsedTimes, scrapWarnTimes})
				);
		//@formatter:on
		
		
		int scrapWarnDays = spareRow.getInt("scrap_warn_days");
		// Counts the days from the spare's created_date to the server time. With scrap_warn_days
		// 365, a spare created 365 or more days ago fails with eam.msg.0302.
		int countDay = CoreUtils.differenceOfDays(spareRow.getDate("created_date"), masterDaoHelper.getServerDateTime());
		flag = scrapWarnDays > 0 && countDay >= scrapWarnDays;
		//@formatter:off
		BusinessAssertion.isFalse(flag,
				messageHelper.getAsFormat("eam.msg.0302", new Object[]{messageHelper.get("column.spare_code"), spareCode, countDay, scrapWarnDays})
				);
		//@formatter:on
	}

	public void getEamCodeShowInfo(DataRow params, DataTable allUkHdTable) {
		// Reads the first row of the client's header table as the current selection. The table
		// must exist and hold at least one row.
		DataTable ukHdTable = params.getObject(UK_HD_TABLE, DataTable.class);
		
		DataRow selRow = ukHdTable.get(0);
		
		Optional<DataRowImpl> existUkOpt = allUkHdTable.stream().filter(e -> selRow.getString("uk_code").equals(e.getString("uk_code"))).findFirst();
		
		// Nothing changes when the selected row already belongs to this spare and its uk_code is
		// still among the open headers.
		if (selRow.getString("spare_code").equals(params.getString("spare_code")) && existUkOpt.isPresent()) {
			return;
		}

		// 用第一条匹配当前备件的保养单替换选中行，并记下其行号
		int rownum = 0;
		
		// Finds the first open header for this spare and swaps it in as the only selected row. Its
		// zero-based position in allUkHdTable is stored as text in rownum, so a match at the third
		// row gives "2". If no header matches, UK_HD_TABLE is left as it was.
		for (DataRowImpl row : allUkHdTable.getRows()) {
			if (row.getString("spare_code").equals(params.getString("spare_code"))) {
				ukHdTable.remove(0);
				// The row is the same object held in allUkHdTable, so rownum is also set there.
				row.setString("rownum", String.valueOf(rownum));
				ukHdTable.add(row);
				break;
			}
			rownum++;
		}
	}
	
	/** 
	 * 1.取保养单单身（按uk_code）
	 * 2.没有单身时，取备件保养项目（smd_code+uk_cyc_type）
	 * */
	private DataTable queryUkDtOfUkHd(DataRow params) {
		// Saved lines take priority. Otherwise template items are read from eam_spare_mt_pj for
		// the model and cycle type, each with uk_dev_stat 0 and a seq from row_number starting at
		// 1.
		checkHelper.checkDataRow(params, new String[] {"org_code", "uk_code", "uk_cyc_type", "smd_code"}, 3L);

		DataTable ukDtTable = queryEamUkDt(params).getObject(UK_DT_TABLE, DataTable.class);
		if(ukDtTable.isEmpty()) {// 从主数据备件保养项目sp_pj中取项目作为未处理项目
			String sql = "select w.global_id,w.org_code,w.smd_code,w.uk_cyc_type,w.pj_code,w.pj_name,w.sp_pj_type,w.uk_mtd,\n" + 
					"w.uk_std,w.sts,w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date, \n" + 
					"0 as uk_dev_stat,row_number() over(order by 1) seq \n" + 
					" from eam_spare_mt_pj w \n" + 
					" where w.org_code=:org_code and w.smd_code=:smd_code and w.uk_cyc_type=:uk_cyc_type\n" + 
					" order by seq ";
			// params doubles as the bind row, supplying org_code, smd_code and uk_cyc_type.
			ukDtTable = masterDaoHelper.select(sql, params);
		}
		
		DataRow result = DataRowImpl.create();
		result.setObject("uk_dt_table", ukDtTable);
		
		// Only the table is returned to the caller.
		return ukDtTable;
	}
	
	/**
	 * Display-only variant: it takes uk_code from the first row of uk_hd_table and needs no
	 * smd_code from the caller.
	 */
	public DataRow queryUkDtOfUkHdShow(DataRow params) {
		checkHelper.checkDataRow(params, new String[] { "org_code", "uk_hd_table" }, 3L);
		
		// 按保养单头取备件保养项目dt
		DataTable ukHdTable = params.getObject(UK_HD_TABLE, DataTable.class);
		String ukCode = ukHdTable.get(0).getString("uk_code");
		
		DataRow p = DataRowImpl.create();
		p.setString("org_code", params.getString("org_code"));
		p.setString("uk_code", ukCode);
		
		DataTable ukDtTable = queryEamUkDt(p).getObject("uk_dt_table", DataTable.class);
		
		if (ukDtTable.isEmpty()) {// 从主数据备件保养项目sp_pj中取项目作为未处理项目
			// With no saved lines, the header's cycle type and model code (aliased smd_code) are
			// read. That row then serves as the bind row for the same template query used by
			// queryUkDtOfUkHd.
			String sql = "select a.org_code,a.uk_code,a.uk_cyc_type,a.eam_model_code smd_code\n" + 
					" from eam_uk_hd a \n" + 
					" where a.org_code=:org_code and a.uk_code=:uk_code \n";
			DataRow row2 = masterDaoHelper.selectOne(sql, p);
			
			sql = "select w.global_id,w.org_code,w.smd_code,w.uk_cyc_type,w.pj_code,w.pj_name,w.sp_pj_type,w.uk_mtd,\n" + 
					"w.uk_std,w.sts,w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date, \n" + 
					"0 as uk_dev_stat,row_number() over(order by 1) seq \n" + 
					" from eam_spare_mt_pj w \n" + 
					" where w.org_code=:org_code and w.smd_code=:smd_code and w.uk_cyc_type=:uk_cyc_type\n" + 
					" order by seq ";
			ukDtTable = masterDaoHelper.select(sql, row2);
		}
		
		DataRow result = DataRowImpl.create();
		result.setObject("uk_dt_table", ukDtTable);
		return result;
	}
	
	/**
	 * 开始及执行备件保养
	 */
	@MasterTransactional
	public void startAndExcuteMaintain(DataRow params) {
		// 检查dto
		checkHelper.checkDataRow(params, new String[] { "org_code", "uk_code", "spare_code" }, 3L);
		// cur_item and ds_item must come from checkScanCode or an earlier call of this method.
		checkHelper.checkParams(params, new String[] { "ds_item", "cur_item"}, 3L);
		
		// 开始保养
		startUkMaintain(params);
		
		// 执行保养，并取下一项目
		insertOrUpdateEamUkDt(params);
		// Runs after the item row is written and before cur_item is moved on.
		eamUkComService.saveDtAtts(params);
		// Afterwards params holds either the next cur_item, or all_dt_done with uk_rs.
		dealDataAfterPjMaintain(params);
	}
	
	/**
	 * Marks the spare and the order as started; a repeat call changes nothing. The spare is set to
	 * stat 1 only if it differs. The header is checked for uk_rs 0 and uk_stat other than 4, and
	 * moved to uk_stat 2 only from 0 or 1, recording the actual begin time and the current user.
	 */
	private void startUkMaintain(DataRow params) {
		DataRow spareParam = DataRowImpl.create();
		spareParam.setString("org_code", params.getString("org_code"));
		spareParam.setString("spare_code", params.getString("spare_code"));
		
		DataRow spareRow = checkHelper.checkData("bs_spare", spareParam, 9L);
		
		if(spareRow.getInt("spare_stat") != 1) {
			// New values sit under plain keys and the values just read sit under old_-prefixed
			// keys. updateTable and insertLog both receive this one row.
			DataRow updateParams = new DataRowImpl();
			updateParams.setObject("spare_stat", 1);
			updateParams.setObject("old_spare_stat", spareRow.getObject("spare_stat"));
			updateParams.setObject("old_org_code", spareRow.getObject("org_code"));
			updateParams.setObject("old_spare_code", spareRow.getObject("spare_code"));
			
			masterDaoHelper.updateTable("bs_spare", updateParams);
			insertLog(spareRow, updateParams, null, new String[] { "spare_code" });
		}
		
		DataRow ukHdParam = DataRowImpl.create();
		ukHdParam.setString("org_code", params.getString("org_code"));
		ukHdParam.setString("uk_code", params.getString("uk_code"));
		
		DataRow ukRow = checkHelper.checkData("eam_uk_hd", ukHdParam, 1L);
		checkHelper.checkStat(ukRow, "uk_code", "uk_rs", 0);
		checkHelper.checkStatNot(ukRow, "uk_code", "uk_stat", 4);
		
		List<Integer> ukStatList = Arrays.asList( new Integer[] {0 ,1 });
		
		// Only statuses 0 and 1 are moved to 2, so an order already at 2 keeps its original
		// rk_pbdate and uk_user.
		if (ukStatList.contains(ukRow.getInt("uk_stat"))) {
			DataRow updateParams = new DataRowImpl();
			
			updateParams.setObject("uk_stat", 2);
			updateParams.setObject("rk_pbdate", masterDaoHelper.getServerDateTime());
			updateParams.setObject("uk_user", requestHelper.getUser().getUserCode());
			// Copies the listed columns from ukRow as old_-prefixed entries; old_org_code and
			// old_uk_code identify the header row.
			BsUtils.setOldColumnCodeAndValueFromRow(updateParams, ukRow, new String[] { "org_code", "uk_code", "uk_stat", "rk_pbdate", "uk_user" });
			
			masterDaoHelper.updateTable("eam_uk_hd", updateParams);
			insertLog(ukRow, updateParams, null, new String[] { "uk_code" });
		}
	}
	
	/** 执行备件保养项目后，确定下一条项目 */
	private void dealDataAfterPjMaintain(DataRow params) {
		// Re-reads the saved lines to pick the next item. When saved rows are at least as many as
		// ds_item rows and none has uk_dev_stat 0, the order is done and uk_rs follows the same
		// 2-or-3 rule as checkScanCode. Example: 5 items, 5 saved, none pending gives all_dt_done.
		DataRow curItem = params.getObject("cur_item", DataRow.class);
		DataTable dsItem = params.getObject("ds_item", DataTable.class);
		// 按保养单头取备件保养项目dt
		String sql = " select uk_dev_stat,pj_code,seq from eam_uk_dt where org_code=:org_code and uk_code=:uk_code";
		
		DataRow sqlParam = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(sqlParam, params, new String[] { "org_code", "uk_code"});
		
		DataTable ukDtTable = masterDaoHelper.select(sql, sqlParam);
		
		// 检查是否还有未维护项目
		Optional<DataRowImpl> unkonwPjOpt = ukDtTable.stream().filter(e->e.getInt("uk_dev_stat") == 0).findAny();
		
		if(ukDtTable.size() >= dsItem.size() && !unkonwPjOpt.isPresent()) {
			// 最后一条多做限制
			params.setString("all_dt_done", "y");
			// 是否有不合格条目
			Optional<DataRowImpl> hasNgPjOpt = ukDtTable.stream().filter(e -> e.getInt("uk_dev_stat") != 2 && e.getInt("uk_dev_stat") != 3).findAny();
			if(hasNgPjOpt.isPresent()) {
				params.setInt("uk_rs", 2);
			}
			else {
				params.setInt("uk_rs", 1);
			}
		}
		else {
			// Works out the next item by deal_seq. It stays the candidate unless it is missing, or
			// it is already saved with a status other than 0.
			int nextDealSeq = curItem.getInt("deal_seq") + 1;
			
			Optional<DataRowImpl> nextItemOpt = dsItem.stream().filter(e->e.getInt("deal_seq") == nextDealSeq).findFirst();
			
			boolean needFindUnknowItem = false;
			
			if(!nextItemOpt.isPresent()) {
				needFindUnknowItem = true;
			}
			else {
				// 判断顺延项目是否已经维护过
				DataRow nextItemRow = nextItemOpt.get();
				// Matching uses pj_code together with seq, the same key insertOrUpdateEamUkDt
				// uses.
				Optional<DataRowImpl> existsUkDtOpt = ukDtTable.stream().filter(e -> e.getString("pj_code").equals(nextItemRow.getString("pj_code")) 
						&& e.getLong("seq") == nextItemRow.getLong("seq")).findFirst();
				if (existsUkDtOpt.isPresent()) {
					Optional<DataRowImpl> nextUnknowOpt = ukDtTable.stream().filter(e -> e.getString("pj_code").equals(nextItemRow.getString("pj_code")) 
							&& e.getLong("seq") == nextItemRow.getLong("seq") && e.getInt("uk_dev_stat") == 0).findFirst();
					if(!nextUnknowOpt.isPresent()) {
						needFindUnknowItem = true;
					}
				}
			}
				
			// Fallback: the first saved line still at status 0 is mapped back to its ds_item row
			// by pj_code and seq. If there is none, eam.msg.0436 is raised for the order.
			if(needFindUnknowItem) {
				if(!unkonwPjOpt.isPresent()) {
					throw new BusinessException(messageHelper.getAsFormat("eam.msg.0436", new Object[] {params.getString("uk_code")}));
				}
				
				DataRow unkonwPjRow = unkonwPjOpt.get();
				nextItemOpt = dsItem.stream().filter(e -> e.getString("pj_code").equals(unkonwPjRow.getString("pj_code")) 
						&& e.getLong("seq") == unkonwPjRow.getLong("seq")).findFirst();
			}
			
			// Also covers a pending saved line with no matching ds_item row.
			if (!nextItemOpt.isPresent()) {
				throw new BusinessException(messageHelper.getAsFormat("eam.msg.0436", new Object[] {params.getString("uk_code")}));
			}
			
			// The next item is again placed in a separate Params object, keeping the deal_seq that
			// the following call will add 1 to.
			Params nextCurItem = Params.create();
			nextCurItem.addAll(nextItemOpt.get());
			params.setObject("cur_item", nextCurItem);
		}
	}
	
	/** 
	 * 如果没有eam_uk_dt则insert所有行，如果有，则找到当前项目那一行，没有则新增，有则更新
	 * */
	private void insertOrUpdateEamUkDt(DataRow params) {
		// Match key is pj_code plus seq. The first write to an order inserts every ds_item row,
		// but only the current item gets the submitted result fields. Later writes insert just the
		// current item if absent, or update its five result fields.
		String orgCode = params.getString("org_code");
		String ukCode = params.getString("uk_code");
		
		DataRow curItem = params.getObject("cur_item", DataRow.class);
		DataTable dsItem = params.getObject("ds_item", DataTable.class);
		
		// 保养项目状态不能是未处理(0)
		DataRow tempRow = DataRowImpl.create();
		tempRow.setString("pj_name", curItem.getString("pj_name"));
		// pj_name is included only so that the rejection message for status 0 can name the item.
		tempRow.setObject("uk_dev_stat", params.getInt("uk_dev_stat"));
		checkHelper.checkStatNot(tempRow, "pj_name", "uk_dev_stat", 0);
		
		// Validates uk_dpart in params as a number using the flag value given.
		checkHelper.checkNumberDataRow(params, "uk_dpart", 4096L);
		
		String sql = " select global_id,org_code,uk_code,seq,uk_cyc_type,pj_code,pj_name,uk_mtd,uk_std,rvalue,pj_type,uk_dev_stat,uk_ng_ctt,uk_ng_mtd,uk_dpart,remark from eam_uk_dt where org_code=:org_code and uk_code=:uk_code";
		DataRow sqlParam = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(sqlParam, params, new String[] { "org_code", "uk_code" });
		DataTable ukDtTable = masterDaoHelper.select(sql, sqlParam);
		
		if (ukDtTable.isEmpty()) {
			String curPjCode = curItem.getString("pj_code");
			long curSeq = curItem.getLong("seq");
			
			for (DataRow pjRow : dsItem.getRows()) {
				DataRow insertRow = DataRowImpl.create();
				insertRow.setObject("org_code", orgCode);
				insertRow.setObject("uk_code", ukCode);
				insertRow.setObject("seq", pjRow.getObject("seq"));
				insertRow.setObject("uk_cyc_type", pjRow.getObject("uk_cyc_type"));
				insertRow.setObject("pj_code", pjRow.getObject("pj_code"));
				insertRow.setObject("pj_name", pjRow.getObject("pj_name"));
				insertRow.setObject("uk_mtd", pjRow.getObject("uk_mtd"));
				insertRow.setObject("uk_std", pjRow.getObject("uk_std"));

				// Only the row matching cur_item gets uk_dev_stat and the result fields; the other
				// inserted rows carry template columns only.
				if (curPjCode.equals(pjRow.getString("pj_code")) && curSeq == pjRow.getLong("seq")) {
					insertRow.setObject("uk_dev_stat", params.getObject("uk_dev_stat"));
					insertRow.setObject("uk_dpart", params.getObject("uk_dpart"));
					insertRow.setObject("rvalue", params.getObject("rvalue"));
					insertRow.setObject("uk_ng_ctt", params.getObject("uk_ng_ctt"));
					insertRow.setObject("uk_ng_mtd", params.getObject("uk_ng_mtd"));
				}

				masterDaoHelper.insertTable("eam_uk_dt", insertRow);
			}
		}
		else {
			Optional<DataRowImpl> existsUkDtOpt = ukDtTable.stream().filter(e -> e.getString("pj_code").equals(curItem.getString("pj_code")) 
					&& e.getLong("seq") == curItem.getLong("seq")).findFirst();
			if (!existsUkDtOpt.isPresent()) {
				DataRow insertRow = DataRowImpl.create();
				insertRow.setObject("org_code", orgCode);
				insertRow.setObject("uk_code", ukCode);
				insertRow.setObject("seq", curItem.getObject("seq"));
				insertRow.setObject("uk_cyc_type", curItem.getObject("uk_cyc_type"));
				insertRow.setObject("pj_code", curItem.getObject("pj_code"));
				insertRow.setObject("pj_name", curItem.getObject("pj_name"));
				insertRow.setObject("uk_mtd", curItem.getObject("uk_mtd"));
				insertRow.setObject("uk_std", curItem.getObject("uk_std"));
				
				insertRow.setObject("uk_dev_stat", params.getObject("uk_dev_stat"));
				insertRow.setObject("uk_dpart", params.getObject("uk_dpart"));
				insertRow.setObject("rvalue", params.getObject("rvalue"));
				insertRow.setObject("uk_ng_ctt", params.getObject("uk_ng_ctt"));
				insertRow.setObject("uk_ng_mtd", params.getObject("uk_ng_mtd"));

				masterDaoHelper.insertTable("eam_uk_dt", insertRow);
			}
			else {
				DataRow pjRow = existsUkDtOpt.get();
				
				DataRow updateRow = DataRowImpl.create();
				// Only the five result columns are written. Their old_ counterparts, with
				// org_code, uk_code and seq, come from the saved line.
				BsUtils.setColumnCodeAndValueFromRow(updateRow, params, new String[] {"uk_dev_stat", "uk_dpart", "uk_ng_ctt", "uk_ng_mtd", "rvalue"});
				BsUtils.setOldColumnCodeAndValueFromRow(updateRow, pjRow, new String[] { "org_code", "uk_code", "seq", "uk_dev_stat", "uk_dpart", "uk_ng_ctt", "uk_ng_mtd", "rvalue"});

				masterDaoHelper.updateTable("eam_uk_dt", updateRow);
			}
		}
	}
	
	/** 本方法仅供备件保养单使用 */
	private void insertLog(DataRow dataRow, DataRow updateParams, String remark, String[] columnValueArray) {
		// Writes one master-data log entry with type "m", the update row as data and doc_code
		// built from the listed columns of dataRow. Every caller in this class passes a null
		// remark.
		DataRow logParams = new DataRowImpl();
		//日志类型
		logParams.setObject("log_type", "m");
		//更新的数据
		logParams.setObject("log_data", updateParams);
		logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, columnValueArray));
		//日志的描述
		logParams.setObject("remark", remark);
		
		masterDaoHelper.insertImsLog(logParams);
	}
	
	/** 提交前的校验 */
	public DataRow checkBeforeSaveUkHd(DataRow params) {
		// Validation before submitting an order. It returns the header and spare rows under
		// uk_hd_row and spare_row for saveUkHd, and for uk_rs 2 it may stop the call with a
		// ClientConfirmException.
		DataRow checkRet = DataRowImpl.create();
		
		checkHelper.checkDataRow(params, new String[] { "org_code", "uk_code", "uk_rs", "is_sick"},
				3L);
		
		checkHelper.checkNumberDataRow(params, "stop_ts", 4099L);
		checkHelper.checkNumberDataRow(params, "stop_pts", 4099L);
		
		int ukRs = params.getInt("uk_rs"); 
		
		// 1-检查保养单头
		DataRow ukHdParam = DataRowImpl.create();
		ukHdParam.setString("org_code", params.getString("org_code"));
		ukHdParam.setString("uk_code", params.getString("uk_code"));

		DataRow ukHdRow = checkHelper.checkData("eam_uk_hd", ukHdParam, 1L);
		// The header must be at uk_stat 2, the value startUkMaintain sets when maintenance begins.
		checkHelper.checkStat(ukHdRow, "uk_code", "uk_stat", 2);
		
		// The spare is taken from the header's ref_code, not from params.
		String spareCode = ukHdRow.getString("ref_code");
		
		// 2-保养项目未填完不可提交
		String sql = "select 1 from eam_uk_dt where org_code=:org_code and uk_code=:uk_code and uk_dev_stat=0 ";
		
		// Any saved line still at uk_dev_stat 0 blocks the submit with eam.msg.0436.
		boolean hasUnkonwDt = masterDaoHelper.hasData(sql, ukHdParam);
		if(hasUnkonwDt) {
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0436", new Object[] {params.getString("uk_code")}));
		}
		
		// 3-备件状态校验
		DataRow spareParam = DataRowImpl.create();
		spareParam.setString("org_code", params.getString("org_code"));
		spareParam.setString("spare_code", spareCode);
		
		DataRow spareRow = checkHelper.checkData("bs_spare", spareParam, 9L);
		// The spare must be at stat 1, the value startUkMaintain sets.
		checkHelper.checkStat(spareRow, "spare_code", "spare_stat", 1);
		
		// 4-如果有领料，是否备件维护单还没结束
		String spSql = "select w.global_id,w.org_code,w.uk_code,w.seq,w.smd_code,w.store_code,w.qty,w.audit_code,w.remark,\n" + 
				"w.created_by,w.created_date,w.updated_by,w.updated_date\n" + 
				"from eam_uk_sp w \n" + 
				"where w.org_code=:org_code and w.uk_code=:uk_code\n";
		// params is the bind row for reading eam_uk_sp by org_code and uk_code.
		DataTable spDataTable = masterDaoHelper.select(spSql, params);
		
		if(!spDataTable.isEmpty()) {
			// 4-1 检查是否有非检修备件
			Optional<DataRowImpl> spRowOpt = spDataTable.stream().filter(e -> StringUtils.isBlank(e.getString("audit_code"))).findFirst();
			// Any line with a blank audit_code rejects the submit, naming its model code.
			if(spRowOpt.isPresent()) {
				throw new BusinessException(messageHelper.getAsFormat("eam.msg.0152", new Object[] {spRowOpt.get().getString("smd_code")}));
			}
			
			// 4-2 检修备件是否全部维护完
			List<DataRowImpl> inspectSpList = spDataTable.stream().filter(e -> StringUtils.isNotBlank(e.getString("audit_code"))).collect(Collectors.toList());
			// Each remaining line's audit_code is looked up in eam_au_smd_hd. A header with
			// audit_stat other than 3 that has a detail with eam_rcv_stat other than 2 rejects the
			// submit.
			if(inspectSpList.size() > 0) {
				String auSmdSql = " select 1 from eam_au_smd_hd a\n" + 
						" where a.audit_stat <> 3 \n" + 
						" and exists (select 1 from eam_au_smd_dt b \n" + 
						"       where a.org_code=b.org_code and a.audit_code=b.audit_code and b.eam_rcv_stat <> 2 )\n" + 
						" and a.org_code=:org_code and a.audit_code=:audit_code \n";
				for(DataRowImpl spRow : inspectSpList) {
					DataRow auSmdParam = DataRowImpl.create();
					auSmdParam.setObject("org_code", spRow.getObject("org_code"));
					auSmdParam.setObject("audit_code", spRow.getObject("audit_code"));
					
					boolean hasAuSmdData = masterDaoHelper.hasData(auSmdSql, auSmdParam);
					
					// 检修备件还在未完成的检修验收单中时不能提交
					BusinessAssertion.isFalse(hasAuSmdData, messageHelper.getAsFormat("eam.msg.0152", new Object[] {spRow.getString("smd_code")}));
				}
			}
		}
		
		// 5-校验保养时间
		DataRow p = DataRowImpl.create();
		// eamCheckUkTime expects the a-prefixed key names, not org_code and uk_code.
		p.setString("aorg_code", params.getString("org_code"));
		p.setString("auk_code", params.getString("uk_code"));
		eamCommonCheckService.eamCheckUkTime(p);
		
		// For uk_rs 2 the client goes through a confirm round trip. Without repair_type or
		// confirm, it is asked whether to generate. With repair_type but no confirm, it is asked
		// again, naming the repair type. With both, is_generate_mn becomes y; with confirm alone
		// it becomes n. Other uk_rs values leave is_generate_mn untouched.
		if(ukRs == 2) {
			boolean confirmFlag = params.existsAndNotEmpty("confirm") && "y".equals(params.getString("confirm"));
			
			if(params.notExistsOrIsEmpty("repair_type") && !confirmFlag) {
				// 确定是否要生成检修工单
				String msg = messageHelper.getAsFormat("eam.msg.0513", new Object[] {params.getString("spare_code"), columnMapHelper.getColumnValueName("uk_rs", ukRs)});
				throw new ClientConfirmException("confirm", msg);
			}
			
			if (params.existsAndNotEmpty("repair_type") && !confirmFlag) {
				int repairType = params.getInt("repair_type");
				
				// repair_type 1 uses the text of eam.msg.0121; any other value uses eam.msg.0122.
				String repairTypeName = repairType == 1 ? messageHelper.get("eam.msg.0121") : messageHelper.get("eam.msg.0122");
				
				String msg = messageHelper.getAsFormat("eam.msg.0115", new Object[] {params.getString("spare_code"), columnMapHelper.getColumnValueName("uk_rs", ukRs), repairTypeName});
				throw new ClientConfirmException("confirm", msg);
			}
			else if(confirmFlag && params.existsAndNotEmpty("repair_type")) {
				params.setString("is_generate_mn", "y");
			}
			else  {
				params.setString("is_generate_mn", "n");
			}
		}

		checkRet.setObject("uk_hd_row", ukHdRow);
		checkRet.setObject("spare_row", spareRow);
		return checkRet;
	}
	
	/** 提交保养单 */
	@MasterTransactional
	public void saveUkHd(DataRow params, DataRow checkRet) {
		// checkRet must be the row returned by checkBeforeSaveUkHd. The header is closed first and
		// the spare updated next; then a repair document may be generated, or generateQcsUk is
		// called; finally the next header is chosen.
		checkHelper.checkDataRow(params, new String[] { "org_code", "uk_code", "uk_rs", "stop_ts", "stop_pts", "is_sick"},
				3L);
		
		DataRow ukHdRow = checkRet.getObject("uk_hd_row", DataRow.class);
		
		DataRow spareRow = checkRet.getObject("spare_row", DataRow.class);
		
		//备件编号
		String spareCode = ukHdRow.getString("ref_code");
		
		// 更新保养单头
		updateUkhdRow(params, ukHdRow);

		// 更新备件
		updateSpareRow(params, spareRow);
		
		DataRow genMnRet = DataRowImpl.create();
		genMnRet.setString("ref_code", ukHdRow.getString("ref_code"));
		
		// With is_generate_mn y, repair_type 1 calls generateMn and 2 calls generateEamRp. Any
		// other value generates nothing, and genMnRet then holds only ref_code.
		if(params.existsAndNotEmpty("is_generate_mn") && "y".equals(params.getString("is_generate_mn"))) {
			int repairType = params.getInt("repair_type");
			if(repairType == 1) {
				DataRow mnRow = eamMaintainSpareIdService.generateMn(ukHdRow);
				genMnRet.setString("successgeneratemn", "y");
				genMnRet.setString("eam_mn_code", mnRow.getString("eam_mn_code"));
				genMnRet.setString("gen_msg", messageHelper.getAsFormat("eam.msg.0293", new Object[] { spareCode, mnRow.getString("eam_mn_code")}));
				
				// 回填生成的单号
				params.setString("eam_mn_code", mnRow.getString("eam_mn_code"));
			}
			else if(repairType == 2) {
				DataRow rpRow = eamMaintainSpareIdService.generateEamRp(ukHdRow);
				genMnRet.setString("successgenerateeamrp", "y");
				genMnRet.setString("rp_code", rpRow.getString("rp_code"));
				genMnRet.setString("gen_msg", messageHelper.getAsFormat("eam.msg.0292", new Object[] { spareCode, rpRow.getString("rp_code")}));
				
				// 回填生成的单号
				params.setString("rp_code", rpRow.getString("rp_code"));
			}
		}
		else {
			// ukHdRow still holds the uk_rs read before the update, so the submitted result is set
			// before generateQcsUk sees it.
			ukHdRow.setObject("uk_rs", params.getInt("uk_rs"));
			// The result of generateQcsUk replaces genMnRet. Only successqc y adds gen_msg and
			// puts acl_code into params as cl_code.
			genMnRet = eamMaintainSpareIdService.generateQcsUk(ukHdRow, spareRow);
			if(genMnRet.existsAndNotEmpty("successqc") && "y".equals(genMnRet.getString("successqc"))) {
				genMnRet.setString("gen_msg", messageHelper.getAsFormat("eam.msg.0291", new Object[] {spareCode, genMnRet.getString("acl_code")}));
				// 回填生成的单号
				params.setString("cl_code", genMnRet.getString("acl_code"));
			}
		}

		// 查询下一条
		DataRow extParams = DataRowImpl.create();
		extParams.setObject("uk_hd_row", ukHdRow);
		extParams.setObject("spare_row", spareRow);
		extParams.setObject("gen_ret", genMnRet);
		
		// Passes the rows and the generation result on so the next header can be chosen and
		// gen_msg reported.
		dealDataAfterSaveUkHd(params, extParams);
	}
	
	/** 
	 * 提交保养单后，确定下一条要显示的保养单
	 * */
	private void dealDataAfterSaveUkHd(DataRow params, DataRow extParams) {
		// Removes the submitted order from THIS_UK_HD_TABLE and shows the next remaining row as
		// the single selection.
		String ukCode = params.getString("uk_code");
		DataRow spareRow = extParams.getObject("spare_row", DataRow.class);
		// 提交保养时如果生成了单据，需要提示到客户端
		DataRow genRet = extParams.getObject("gen_ret", DataRow.class);
		if(genRet.existsAndNotEmpty("gen_msg")) {
			params.setString("gen_msg", genRet.getString("gen_msg"));
		}
		
		DataTable thisUkHdTable = params.getObject(THIS_UK_HD_TABLE, DataTable.class);
		
		Optional<DataRowImpl> curUkRowOpt = thisUkHdTable.stream().filter(e -> ukCode.equals(e.getString("uk_code"))).findFirst();
		
		if(curUkRowOpt.isPresent()) {
			DataRow curUkRow = curUkRowOpt.get();
			thisUkHdTable.remove(curUkRow);
		}
		
		// A refill uses the first page of the header query. The order just closed now has uk_stat
		// 3, which that query excludes, so it does not come back.
		if(thisUkHdTable.isEmpty()) {
			// 重新查询保养单
			thisUkHdTable = queryEamUkHdByPage(params).getObject(UK_HD_TABLE, DataTable.class);
			params.setObject(THIS_UK_HD_TABLE, thisUkHdTable);
		}
		
		if(thisUkHdTable.isNotEmpty()) {
			DataTable newUkHdTable = new DataTable();
			newUkHdTable.add(thisUkHdTable.getRows().get(0));
			params.setObject(UK_HD_TABLE, newUkHdTable);
			
		}
		else {
			// Nothing left: the completion message names pt_code and pl_code when present
			// (eam.msg.0515), otherwise it is eam.msg.0514.
			params.setString("all_hd_done", "y");
			String allDoneMsg = null;
			StringBuilder msgSb = new StringBuilder();
			
			if (params.existsAndNotEmpty("pt_code")) {
				msgSb.append(checkHelper.getColumnNameAndValue(params, "pt_code"));
			}
			if (params.existsAndNotEmpty("pl_code")) {
				if(StringUtils.isNotBlank(msgSb)) {
					msgSb.append("、");
				}
				msgSb.append(checkHelper.getColumnNameAndValue(params, "pl_code"));
			}
			
			if (StringUtils.isNotBlank(msgSb)) {
				allDoneMsg = messageHelper.getAsFormat("eam.msg.0515", new Object[] { msgSb.toString() });
			} else {
				allDoneMsg = messageHelper.get("eam.msg.0514");
			}
			params.setString("all_done_msg", allDoneMsg);
		}
	}
	
	/** 更新备件 */
	private void updateSpareRow(DataRow params, DataRow spareRow) {
		// Maps the result to the new spare status: uk_rs 1 gives 0; uk_rs 2 gives 2 with
		// generation or 6 without; any other uk_rs keeps the initial 0. The usage count is reset
		// to 0 and last_uk_date is set to now.
		Date now = masterDaoHelper.getServerDateTime();
		int ukRs = params.getInt("uk_rs");
		boolean isGenerateMn = params.existsAndNotEmpty("is_generate_mn") && "y".equals(params.getString("is_generate_mn"));
		
		int newSpareStat = 0;
		if(ukRs == 1) {
			newSpareStat = 0;
		}
		else if(ukRs == 2) {
			if(isGenerateMn) {
				newSpareStat = 2;
			}
			else {
				newSpareStat = 6;
			}
		}
		
		DataRow updateParams = new DataRowImpl();
		updateParams.setObject("spare_stat", newSpareStat);
		updateParams.setObject("last_uk_date", now);
		updateParams.setObject("uk_used_times", 0);
		updateParams.setObject("is_sick", params.getObject("is_sick"));
		updateParams.setObject("old_is_sick", spareRow.getObject("is_sick"));
		
		updateParams.setObject("old_spare_stat", spareRow.getObject("spare_stat"));
		updateParams.setObject("old_last_uk_date", spareRow.getObject("last_uk_date"));
		updateParams.setObject("old_uk_used_times", spareRow.getObject("uk_used_times"));
		updateParams.setObject("old_org_code", spareRow.getObject("org_code"));
		updateParams.setObject("old_spare_code", spareRow.getObject("spare_code"));
		
		//更新数据到数据库
		masterDaoHelper.updateTable("bs_spare", updateParams);
		insertLog(spareRow, updateParams, null, new String[] { "spare_code" });
		
		// Mirrors the new values into spareRow, which saveUkHd later passes to generateQcsUk.
		spareRow.setObject("spare_stat", newSpareStat);
		spareRow.setObject("last_uk_date", now);
		spareRow.setObject("uk_used_times", 0);
	}

	/** 更新保养单头，并写单据日志 */
	private void updateUkhdRow(DataRow params, DataRow ukHdRow) {
		// Closes the header: uk_stat 3, the submitted uk_rs, stop_ts, stop_pts and is_sick, and
		// rk_pedate set to server time. It writes the master-data log and then a document log for
		// event EVT_EAM000023.
		DataRow updateParams = new DataRowImpl();
		BsUtils.setColumnCodeAndValueFromRow(updateParams, params, new String []{});
		updateParams.setObject("uk_rs", params.getInt("uk_rs"));
		updateParams.setObject("rk_pedate", masterDaoHelper.getServerDateTime());
		updateParams.setObject("uk_stat", 3);
		updateParams.setObject("stop_ts", params.getObject("stop_ts"));
		updateParams.setObject("stop_pts", params.getObject("stop_pts"));
		updateParams.setObject("is_sick", params.getObject("is_sick"));
		
		// rk_pedate is not in this list, so the document log below takes its old value straight
		// from ukHdRow.
		BsUtils.setOldColumnCodeAndValueFromRow(updateParams, ukHdRow, new String[] { "uk_rs", "uk_stat", "org_code", "uk_code", "stop_ts", "stop_pts", "is_sick"});		
		masterDaoHelper.updateTable("eam_uk_hd", updateParams);
		insertLog(ukHdRow, updateParams, null, new String[] { "uk_code" });
		
		//@formatter:off
		//1.实例化BsLogDto
		BsLogDto bsLogDto = new BsLogDto();
		
		//2.保养单日志body
		bsLogDto.getBody().setString("org_code", ukHdRow.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", "EVT_EAM000023");
		bsLogDto.getBody().setString("doc_code", ukHdRow.getString("uk_code"));
		bsLogDto.getBody().setInt("doc_src_type", 4);
		
		//3.保养单日志从表"eam_uk_hd"
		DataRow otherRow = bsLogDto.add("eam_uk_hd");
		otherRow.setObject("uk_rs", params.getInt("uk_rs"));
		// A second server-time call, separate from the one used in the update above.
		otherRow.setObject("rk_pedate", masterDaoHelper.getServerDateTime());
		otherRow.setObject("uk_stat", 3);
		
		otherRow.setObject("old_uk_rs", updateParams.getObject("old_uk_rs"));
		otherRow.setObject("old_rk_pedate", ukHdRow.getObject("rk_pedate"));
		otherRow.setObject("old_uk_stat", updateParams.getObject("old_uk_stat"));
		
		//4.插入到数据库
		bsService.insertBsDocLog(bsLogDto);
		
		//@formatter:on
	}
	
	// 【批量合格】
	@MasterTransactional
	public void doBatchPass(DataRow params) {
		// 检查dto
		checkHelper.checkDataRow(params, new String[] { "org_code", "uk_code", "spare_code" }, 3L);
		// Sets every uk_mtd 1 item to status 2, except items whose pj_code already has a saved
		// line at 2. Example: A and B have mtd 1 and C has mtd 2; with A saved at 2, only B is
		// written and C is left alone.
		checkHelper.checkParams(params, new String[] { "ds_item"}, 3L);
		
		// 取保养方式 uk_mtd 为 1 的项目
		DataTable dsItem = params.getObject("ds_item", DataTable.class);
		
		List<DataRowImpl> dsSubItemList = dsItem.stream().filter(e->e.getInt("uk_mtd") == 1).collect(Collectors.toList());

		// 没有该保养方式的项目，抛错
		if (dsSubItemList.size() == 0) {
			// No item has uk_mtd 1: eam.msg.0435 names the order and the display name of that
			// method.
			String msg = columnMapHelper.getColumnValueName("uk_mtd", 1);
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0435", new Object[] {params.getString("uk_code"), msg}));
		}
		
		DataTable dbUkDtTable = queryEamUkDt(params).getObject(UK_DT_TABLE, DataTable.class);
		
		List<DataRowImpl> dbGoodUkDtList = dbUkDtTable.stream().filter(e -> e.getInt("uk_dev_stat") == 2).collect(Collectors.toList());
		
		// 剩余还有哪些 不合格的项目
		List<DataRowImpl> dsSubItemNotGoodList = new ArrayList<>(16);
		
		for (DataRowImpl rsSubItem : dsSubItemList) {
			// Matches by pj_code only, so two items with the same pj_code but different seq are
			// treated as one.
			Optional<DataRowImpl> rowOpt = dbGoodUkDtList.stream().filter(e -> rsSubItem.getString("pj_code").equals(e.getString("pj_code"))).findFirst();
			
			// 只按 pj_code 匹配，不比较 seq
			if (!rowOpt.isPresent()) {
				dsSubItemNotGoodList.add(rsSubItem);
			}
		}

		// 有尚未合格的项目时才处理
		if (dsSubItemNotGoodList.size() > 0) {
			// 开始保养
			startUkMaintain(params);
			
			// Start and the status are set once, only when at least one item remains, so the order
			// and spare are not touched when everything is already at 2.
			params.setInt("uk_dev_stat", 2);
			
			// Result fields are reset for each item and then filled from any saved line with the
			// same pj_code, so values from the previous item do not carry over.
			for (DataRowImpl rsSubItem : dsSubItemNotGoodList) {
				// 去除默认值，把原单据中的值填充
				params.setObject("uk_dpart", 0);
				params.setObject("rvalue", null);
				params.setObject("uk_ng_ctt", null);
				params.setObject("uk_ng_mtd", null);
				
				Optional<DataRowImpl> rowOpt= dbUkDtTable.stream().filter(e -> rsSubItem.getString("pj_code").equals(e.getString("pj_code"))).findFirst();
				if(rowOpt.isPresent()) {
					BsUtils.setColumnCodeAndValueFromRow(params, rowOpt.get(), new String[] {"uk_dpart", "rvalue", "uk_ng_ctt", "uk_ng_mtd"});
				}
				
				// The ds_item row itself becomes cur_item, keeping its deal_seq for
				// dealDataAfterPjMaintain.
				params.setObject("cur_item", rsSubItem);
				insertOrUpdateEamUkDt(params);
			}
		}
		
		// Uses the last cur_item written here, or checkScanCode's cur_item when nothing was
		// processed.
		dealDataAfterPjMaintain(params);
	}
	
}
