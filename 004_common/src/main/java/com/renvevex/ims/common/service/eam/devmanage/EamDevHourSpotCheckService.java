/*
 * Runs an hourly device spot check, from listing the devices due in the current hour window to
 * saving the finished check and updating the device. The caller's params DataRow carries the state
 * between calls. checkScanCode validates a scanned device and fills ds_item (numbered by
 * deal_seq), cur_item, the standard minutes asts and the start time ark_pbdate.
 * startAndExcuteMaintain or doBatchPass then records item results in ds_item and moves cur_item
 * forward. Last, checkBeforeSave runs, and its returned row goes to saveUkHd, which writes the
 * check header and details, updates the device and may create follow-up documents.
 */
package com.renvevex.ims.common.service.eam.devmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.EamUkComService;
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
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * checkHelper, masterDaoHelper, messageHelper and requestHelper are not declared here, so they
 * come from BaseService or a class above it; every query and validation in this class goes through
 * them.
 */
public class EamDevHourSpotCheckService extends BaseService {
	/**
	 * Turns code values such as uk_dev_stat 0 or uk_rs 2 into display names for the messages built
	 * below.
	 */
	@Autowired
    private ColumnMapHelper columnMapHelper;
	/**
	 * Shared spot-check logic used while saving: it supplies the dsEam row and the new dev_stat,
	 * creates the follow-up documents and the exception handling record.
	 */
	@Autowired
	private EamDevSpotCheckService eamDevSpotCheckService;
	@Autowired
	private BsService bsService;
	@Autowired
	private EamUkComService eamUkComService;
	/**
	 * Supplies the per-organization switch that turns on the minimum-duration check in
	 * checkUkTime.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	
	/**
	 * 设备检查表
	 */
	public static final String EAM_DETAILS_TABLE = "eam_details_table";
	/**
	 * 点检项目表
	 */
	public static final String UK_DT_TABLE = "uk_dt_table";
	/**
	 * 结果页回显使用
	 */
	public static final String THIS_EAM_DETAILS_TABLE = "this_eam_details_table";
	/**
	 * 查询所有即将进行时点检设备（根据配置的巡检时间）
	 * @param params
     * @return
     */
    public DataRow queryDevDetails(DataRow params) {
		// Only org_code is required; scan_dev_code, pt_code and pl_code narrow the result when
		// present. Unlike the paged variant, this returns every matching row.
		checkHelper.checkDataRow(params, new String[]{"org_code"}, 3L);
    	//组装sql
    	DataRow combRet = combQueryEamHdSqlAndParam(params);
    	// The SQL and its named parameters are built together so that this method and
    	// queryDevDetailsByPage run the same filter.
    	String sql = combRet.getString("sql");
    	DataRow sqlParam = combRet.getObject("sql_param", DataRow.class);
    	//执行sql
    	DataTable dateTable = masterDaoHelper.select(sql, sqlParam);
    	DataRow result = DataRowImpl.create();
    	result.setObject(EAM_DETAILS_TABLE, dateTable);
    	return result;
	}

	/**
	 * 查询所有即将进行时点检设备（根据配置的巡检时间）使用分页查询
	 * @param params
     * @return
     */
    public DataRow queryDevDetailsByPage(DataRow params) {
		// Same filter as queryDevDetails, but used when refilling the working batch after a save.
		checkHelper.checkDataRow(params, new String[]{"org_code"}, 3L);
    	//组装sql
    	DataRow combRet = combQueryEamHdSqlAndParam(params);
    	String sql = combRet.getString("sql");
    	DataRow sqlParam = combRet.getObject("sql_param", DataRow.class);
    	//执行sql
    	PageConfig pageConfig = new PageConfig();
    	pageConfig.setPageNo(1);
    	pageConfig.setPageSize(50);
    	pageConfig.setOrderBy("xx.dmd_code,xx.last_uk_date");
    	// The paged select takes its named SQL parameters from the page config's parent row rather
    	// than a separate argument.
    	pageConfig.getParentRow().addAll(sqlParam);
    	DataTable dateTable = masterDaoHelper.select(sql, pageConfig);
    	DataRow result = DataRowImpl.create();
    	result.setObject(EAM_DETAILS_TABLE, dateTable);
    	return result;
	}

	/**
	 * 组装查询即将进行时点检设备的sql及参数
	 * @param params
     * @return
     */
	private  DataRow combQueryEamHdSqlAndParam(DataRow params){
		// Returns a row holding two entries: "sql" (the full statement) and "sql_param" (its named
		// parameters).
		DataRow combRet =  DataRowImpl.create();
		// Database server time is used, so the hour window and the "not yet checked" bound follow
		// the server clock and not the client's.
		Date now = masterDaoHelper.getServerDateTime();
		//查询符合的设备模板
		String sql=" with tmp_dev as (\n"+
			"select a.dev_code,a.dev_name,c.dmd_code,c.dmd_name,c.dmd_type,a.dev_stat,\n"+
			" a.remark,a.org_code,ims_org.org_name,\n"+		
				"coalesce(a.last_uk_date,a.created_date) last_uk_date,a.last_uk_date old_last_uk_date,\n"+
				"    floor(:cur_hour / c.dev_chk_hour) *c.dev_chk_hour st\n"+
			"from bs_dev a\n"+
				"    inner join bs_dev_md c on a.org_code=c.org_code and a.dmd_code=c.dmd_code  \n"+
				"    left join ims_org on a.org_code = ims_org.org_code\n"+
			"where 1=1 \n"+
				"    and a.org_code=:org_code\n"+
				"    and a.dev_stat in(1,2)\n"+//只查询闲置的和启用的设备
				"    and c.is_vm_dev='n'\n"+//虚拟设备过滤
				"    and a.is_valid='y'\n"+// 仅仅查询有效数据
				"    and c.dev_chk_hour>0\n";
		
		// st is the start hour of the current check window: for cur_hour 14 and dev_chk_hour 4,
		// floor(14/4)*4 = 3*4 = 12. The condition dev_chk_hour>0 keeps that division defined.
		// last_uk_date falls back to created_date for devices never checked, while
		// old_last_uk_date keeps the raw column for the later device update.
		StringBuilder strBuil = new StringBuilder(sql);
		DataRow sqlParam = DataRowImpl.create();

		// Hour of the server time, 0 to 23, which feeds the st window calculation.
		sqlParam.setObject("cur_hour",DateTimeUtils.getHour(now));
		sqlParam.setObject("org_code", params.getString("org_code"));
		// Set only for the duration of validateScanCode, which uses it to test whether a single
		// device is due.
		if(params.existsAndNotEmpty("scan_dev_code")) {//查询指定设备
			strBuil.append(" and a.dev_code=:scan_dev_code \n");
			sqlParam.setObject("scan_dev_code", params.getString("scan_dev_code"));
		}
		//工序中最后要匹配生产流程
		if(params.notExistsOrIsEmpty("pt_code")&&params.existsAndNotEmpty("pl_code")){
			// Used when pl_code is given without pt_code. A device matches if its own pl_code
			// equals it or if bs_pl_dev links it to that pl_code.
			strBuil.append("and ( a.pl_code=:pl_code or exists(\n"
					+ "   select 1 \n" + 
					    "   from bs_pl_dev x \n" + 
					    "   inner join bs_pl y on x.org_code=y.org_code and x.pl_code=y.pl_code \n" + 
					    "   where a.org_code=x.org_code and a.dev_code=x.dev_code\n" + 
					    "   and y.pl_code=:pl_code\n");
			strBuil.append("))\n");
			sqlParam.setString("pl_code",params.getString("pl_code"));
		}else if(params.existsAndNotEmpty("pt_code")){
			// Used when pt_code is given. A device matches by its own pt_code or through a
			// bs_pl_dev link to a bs_pl of that pt_code.
			strBuil.append("and (a.pt_code=:pt_code\n"
					+ "   or exists(\n" + 
					    "   select 1 \n" + 
					    "   from bs_pl_dev x \n" + 
					    "   inner join bs_pl y on x.org_code=y.org_code and x.pl_code=y.pl_code \n" + 
					    "   where a.org_code=x.org_code and a.dev_code=x.dev_code\n" + 
					    "   and y.pt_code=:pt_code\n");
			// pl_code only narrows the linked-process branch here; it does not restrict devices
			// matched by their own pt_code.
			if(params.existsAndNotEmpty("pl_code")){
				strBuil.append("and y.pl_code=:pl_code\n");
				sqlParam.setString("pl_code",params.getString("pl_code"));
			}
			strBuil.append("))\n");
			sqlParam.setString("pt_code",params.getString("pt_code"));
		}

		// Closes the tmp_dev CTE. The outer select keeps only devices whose last check falls
		// outside today's window [st:00:00, now], and returns the window start as uk_pbdate. For
		// example, at 14:20 with st 12, a device last checked at 11:50 is listed with uk_pbdate
		// today 12:00:00, while one checked at 12:30 is not.
		strBuil.append(")\n");

		// 只查询没有执行点检的
		strBuil.append("select a.*,to_timestamp(:cur_day || ' ' || st || ':00:00','yyyy-mm-dd hh24:mi:ss') uk_pbdate\n"
			+ "from tmp_dev a\n"
			+ "where  a.last_uk_date not between \n" 
			+ "to_timestamp(:cur_day || ' ' || st || ':00:00','yyyy-mm-dd hh24:mi:ss') and \n" 
			+ ":cur_time\n"
			+ "order by dmd_code,last_uk_date\n ");

		// Writes org_code into the parameters again from params; the value is the same one set
		// above.
		BsUtils.setColumnCodeAndValueFromRow(sqlParam, params, new String[]{"org_code"});

		// The yyyy-MM-dd text matches the 'yyyy-mm-dd' pattern that to_timestamp applies after
		// appending " st:00:00".
		String curDay = DateTimeUtils.format(now,"yyyy-MM-dd");
		sqlParam.setObject("cur_day", curDay);
		// Upper bound of the window; a check recorded after this instant would not fall inside it.
		sqlParam.setObject("cur_time", now);

		combRet.setString("sql", strBuil.toString());
		combRet.setObject("sql_param", sqlParam);
		return combRet;
	}
	
	/**
	 * 确保有设备模板且有点检项目表,有就不在显示table
	 * @param params
     */
	public void checkScanCode(DataRow params){
		// Entry point after a scan. It fills params with everything the item-by-item steps and the
		// save need, and throws if the device is not due or its template has no items.
		checkHelper.checkDataRow(params, new String[]{"org_code","dev_code"}, 3L);

		DataRow validateRet = validateScanCode(params);
		DataRow devRow = validateRet.getObject("dev_row", DataRow.class);
		DataTable allEamDetailsTable =validateRet.getObject("all_eam_details_table", DataTable.class);
		DataTable dsItem =validateRet.getObject("ds_item", DataTable.class);

		// -- 赋-保养行id
		int i = 1;
		// deal_seq numbers the items 1..n in query order. recordCurItemRs and
		// dealDataAfterPjMaintain use it to find the current item and the next one.
		for(DataRowImpl rsItem:dsItem.getRows()){
			rsItem.setInt("deal_seq", i);
			i++;
		}

		dsItem.setColumnAttribute(new ColumnAttribute("deal_seq","i"));

		params.setObject("ds_item", dsItem);
		//当前项目，默认第一个
		Params curItem = Params.create();
		// validateScanCode has already thrown on an empty item list, so row 0 exists. cur_item is
		// a copy, so results must be written back into the ds_item rows.
		curItem.addAll(dsItem.get(0));
		params.setObject("cur_item", curItem);

		//设备点检作业标准工时为设备模板的点检作业标准工时单位为分钟，点检的项目标准工时的和转换成分钟
		BigDecimal sumSts = dsItem.stream().map(e-> e.getNumeric("sts")).reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal asts = NumberUtils.multiply(sumSts, 60);
		params.setObject("asts", asts);

		// 开始处理时间
		if (params.notExistsOrIsEmpty("ark_pbdate")) {
			// Set only when absent, so scanning again during the same check keeps the original
			// start time that checkUkTime measures from.
			params.setObject("ark_pbdate", masterDaoHelper.getServerDateTime(true));
		}

		// Copies the device and template identifiers into params for the page and for later steps.
		BsUtils.setColumnCodeAndValueFromRow(params, devRow,
				new String[]{"dev_code","dmd_code","dmd_name","dmd_type"});

		// Requires params to already carry eam_details_table, the list shown on the page.
		getEamCodeShowInfo(params, allEamDetailsTable);

	}

	/**
	 * 扫码验证
	 * @param params
	 * @return
     */
	private DataRow validateScanCode(DataRow params) {
		DataRow validateRet = DataRowImpl.create();

		String devCode = params.getString("dev_code");
		DataRow devParam = DataRowImpl.create();
		devParam.setString("org_code", params.getString("org_code"));
		devParam.setString("dev_code", params.getString("dev_code"));
		devParam.setObject("_stat_values_in_dev_stat", Arrays.asList(1,2));
		// The device row is looked up only among dev_stat 1 or 2, the same states the due-list
		// query accepts.
		DataRow devRow = checkHelper.checkData("bs_dev", devParam, 70368744194089L);

		// Narrows queryDevDetails to this one device; removing the key right after keeps later
		// queries in the same request, such as the batch refill after saving, from staying
		// narrowed.
		params.setString("scan_dev_code",params.getString("dev_code"));
		DataTable allEamDetailsTable = queryDevDetails(params).getObject(EAM_DETAILS_TABLE, DataTable.class);
		params.remove("scan_dev_code");
		// An empty result means the device is not due in the current window, or does not match the
		// pt_code/pl_code filters in params.
		if(allEamDetailsTable.isEmpty()) {
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0455", new Object[] {devCode}));
		}
		
		//获取点检所需的要点检的项目
		DataRow p = DataRowImpl.create();
		p.setString("org_code", params.getString("org_code"));
		p.setString("dmd_code", devRow.getString("dmd_code"));
		// The items come from the device's template (dmd_code), and only those with uk_cyc_type 0.
		DataTable dsItem = queryDevUkDt(p);
		
		// A template without cycle-0 items cannot be checked, so it is rejected here rather than
		// producing an empty check.
		if(dsItem.isEmpty()) {//没有配置设备点检项目，提示无法点检
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0418", 
					new Object[] {p.getString("dmd_code"),columnMapHelper.getColumnValueName("uk_cyc_type", 0)}));
		}

		validateRet.setObject("dev_row", devRow);
		validateRet.setObject("all_eam_details_table", allEamDetailsTable);
		validateRet.setObject("ds_item", dsItem);

		return validateRet;
	}

	/**
	 * 扫码点检时，若扫码设备不是当前显示的设备，替换为扫码设备显示在结果集
	 * @param params
	 * @param allEamDetailsTable
     */
	public void getEamCodeShowInfo(DataRow params,DataTable allEamDetailsTable){
		//小时点检直接进行点检
		DataTable devDetailsTable = params.getObject(EAM_DETAILS_TABLE, DataTable.class);
		// Row 0 is the device currently shown. If it is already the scanned device, nothing
		// changes.
		DataRow selRow =  devDetailsTable.get(0);
		if(selRow.getString("dev_code").equals(params.getString("dev_code"))){
			return ;
		}

		//替换要进行保养的设备
		int rownum = 0;
		// Replaces the shown row with the scanned device's row. rownum records that row's 0-based
		// index in allEamDetailsTable; from checkScanCode the table is already narrowed to the
		// scanned device, so the index is 0. If no row matches, the shown table is left unchanged.
		for(DataRowImpl row:allEamDetailsTable.getRows()){
			if(row.getString("dev_code").equals(params.getString("dev_code"))){
				devDetailsTable.remove(0);
				row.setString("rownum", String.valueOf(rownum));
				devDetailsTable.add(row);
				break;
			}
			rownum++;
		}
	}
	
    /**
	 * 查询设备的点检项目
	 * @param params
     * @return
     */
    private DataTable queryDevUkDt(DataRow params) {
		// Each returned item starts with uk_dev_stat 0, meaning pending, and a running seq of
		// 1..n. dealDataAfterPjMaintain and checkBeforeSave rely on that 0 to detect unfinished
		// items.
		checkHelper.checkDataRow(params, new String[]{"org_code","dmd_code"}, 3L);
		//查询这个模板的设备保养项目
		String sql = "select w.global_id,w.org_code,w.dmd_code,w.uk_cyc_type,w.pj_code,w.pj_name,w.uk_mtd,w.uk_std,w.sts,w.remark,w.created_by,w.created_date,w.updated_by,w.updated_date,\n" +
				"    0 as uk_dev_stat,row_number() over(order by 1) seq \n" +
				" from eam_dev_mt_pj w \n" +
				" where w.org_code=:org_code and w.dmd_code=:dmd_code and w.uk_cyc_type=0 \n"+
				" order by seq ";

		// A fresh parameter row holds only the two bound keys, whatever else the caller's row
		// contains.
		DataRow p = DataRowImpl.create();
		p.setString("org_code", params.getString("org_code"));
		p.setString("dmd_code", params.getString("dmd_code"));
		DataTable ukDtTable =masterDaoHelper.select(sql, p);
		return ukDtTable;
	}
    
	/**
	 * 用于显示点检项目
	 * @param params
	 * @return
     */
	public DataRow queryDevUkDtOfShow(DataRow params) {
		//设备不能为空
		checkHelper.checkDataRow(params, new String[]{"org_code","eam_details_table"}, 3L);
		
		DataTable devDetailsTable = params.getObject(EAM_DETAILS_TABLE, DataTable.class);
		// The template is taken from the first shown device; the table is required by the check
		// above.
		String dmdCode = devDetailsTable.get(0).getString("dmd_code");
		DataRow p = DataRowImpl.create();
		p.setString("org_code", params.getString("org_code"));
		p.setString("dmd_code", dmdCode);
		
		DataTable ukDtTable =queryDevUkDt(p);
		
		DataRow result = DataRowImpl.create();
		result.setObject(UK_DT_TABLE, ukDtTable);
		return result;
	}

	/**
	 * 完成项目按钮
	 * @param params
	 */
	@MasterTransactional
	public void startAndExcuteMaintain(DataRow params){
		// Handles one finished item. It validates the submitted result, stores it in the matching
		// ds_item row, then moves cur_item to the next pending item. Everything happens in params,
		// with no table writes in this chain.
		checkHelper.checkDataRow(params,
				new String[]{"org_code", "dev_code", "uk_dev_stat", "uk_dpart"},
				3L);

		checkHelper.checkParams(params, new String[]{"ds_item", "cur_item"}, 3L);

		checkBeforeExcuteMaintain(params);

		recordCurItemRs(params);

		dealDataAfterPjMaintain(params);
	}
	/**
	 * 完成项目前检查
	 * @param params
	 */
	private void checkBeforeExcuteMaintain(DataRow params) {
		// 当前明细项目
		DataRow curItem = params.getObject("cur_item", DataRow.class);
		// 检查当前明细项目状态
		DataRow tempRow = DataRowImpl.create();
		// The submitted uk_dev_stat is placed under the item's pj_name so that checkStatNot can
		// test it against 0 and name the item in its message.
		tempRow.setString("pj_name", curItem.getString("pj_name"));
		tempRow.setObject("uk_dev_stat", params.getInt("uk_dev_stat"));
		checkHelper.checkStatNot(tempRow, "pj_name", "uk_dev_stat", 0);
		
		// uk_dpart must pass the numeric check before it is stored on the item.
		checkHelper.checkNumberDataRow(params,"uk_dpart",4096L);
	}
	
	/**
	 * 保养项目完成后，将记录保存至当前完成的项目
	 * @param params
	 */
	private void recordCurItemRs(DataRow params) {
		// 当前明细项目
		DataRow curItem = params.getObject("cur_item", DataRow.class);
		// 所有明细项目
		DataTable dsItem = params.getObject("ds_item", DataTable.class);
		// Matches by deal_seq because cur_item is a separate copy. Only the ds_item row is read
		// again by the save.
		Optional<DataRowImpl> curDsItemOpt = dsItem.stream().filter(e->{
			return e.getInt("deal_seq") == curItem.getInt("deal_seq");
		}).findFirst();
		
		DataRow curDsItem = curDsItemOpt.get();
		// seq is replaced by deal_seq, so the eam_uk_dt rows inserted later are numbered in the
		// order assigned by checkScanCode.
		curDsItem.setObject("seq",curItem.getObject("deal_seq"));
		// These result fields are copied as received, including nulls, so a value from an earlier
		// submit of the same item is replaced.
		curDsItem.setObject("uk_dev_stat", params.getObject("uk_dev_stat"));
		curDsItem.setObject("uk_dpart", params.getObject("uk_dpart"));
		curDsItem.setObject("rvalue", params.getObject("rvalue"));
		curDsItem.setObject("uk_ng_ctt", params.getObject("uk_ng_ctt"));
		curDsItem.setObject("uk_ng_mtd", params.getObject("uk_ng_mtd"));
		curDsItem.setObject("ims_atts", params.getObject("ims_atts"));
	}

	/**
	 * 保养项目完成后-回写处理数据
	 * @param params
     */
	private void dealDataAfterPjMaintain(DataRow params) {
		// 当前明细项目
		DataRow curItem = params.getObject("cur_item", DataRow.class);
		// 所有明细项目
		DataTable dsItem = params.getObject("ds_item", DataTable.class);

		//准备下一个指标，判断所有保养项目是否完成，是否合格
		Optional<DataRowImpl> unKnowItemOpt = dsItem.stream().filter(e->{
			// Finds the first item still pending (uk_dev_stat 0) in deal_seq order.
			return e.getInt("uk_dev_stat") == 0;
		}).findFirst();
		// When no item is pending, the overall result is 1 only if every item is 2 or 3; any other
		// status makes it 2. For example, statuses [2,3,2] give 1 and [2,1,3] give 2.
		if(!unKnowItemOpt.isPresent()) {
			//整个已全部点检完
			params.setString("all_dt_done", "y");
			Optional<DataRowImpl> hasNgPjOpt = dsItem.stream().filter(e->{
				return (e.getInt("uk_dev_stat") != 2
						&& e.getInt("uk_dev_stat") != 3);
			}).findAny();
			//是否有异常项目
			if(hasNgPjOpt.isPresent()) {
				//总体点检结果异常
				params.setInt("uk_rs", 2);
			}else {
				params.setInt("uk_rs", 1);
			}
		}else {
			// Defaults to the first pending item, so items skipped earlier are returned to.
			DataRow nextCurItemRow = unKnowItemOpt.get();
			//还有下一个未完成的点检项目，准备好下个项目
			int nextDealSeq = curItem.getInt("deal_seq") + 1;
			// The item right after the current one is preferred while it is pending. With deal_seq
			// 1..4, current 2 done and 1 and 3 pending, the next item is 3; if 3 were already
			// done, the next item would fall back to 1.
			Optional<DataRowImpl> nextItemOpt = dsItem.stream().filter(e->{
				return e.getInt("deal_seq") == nextDealSeq;
			}).findFirst();
			if(nextItemOpt.isPresent() && nextItemOpt.get().getInt("uk_dev_stat") == 0) {
				nextCurItemRow = nextItemOpt.get();
			}
			// A copy is stored, as in checkScanCode, so the ds_item row stays the only place
			// results are kept.
			Params nextCurItem = Params.create();
			nextCurItem.addAll(nextCurItemRow);
			params.setObject("cur_item", nextCurItem);
		}
	}

    /**
     * 记录历史日志
     * @param dataRow 明细行
     * @param updateParams 更新数据
     * @param remark 备注
     * @param columnValueArray 单据号取值字段
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String remark, String[] columnValueArray){
    	// Writes a general log entry of type "m" whose payload is the update row, including its
    	// old_ values.
    	DataRow logParams = new DataRowImpl();
    	logParams.setObject("log_type", "m");
    	logParams.setObject("log_data", updateParams);
    	// The document code is read from dataRow using the given column names, for example uk_code
    	// for the header and dev_code for the device.
    	logParams.setObject("doc_code", CoreUtils.getColumnValue(dataRow, columnValueArray));
    	logParams.setObject("remark", remark);
		masterDaoHelper.insertImsLog(logParams);
    }

	/**
	 * 保存之前的校验，方法返回的DataRow，将传到saveUkHd方法，做为第二个参数使用
	 * <p>param的keys：
	 * <li>uk_rs</li>
	 * <li>stop_ts</li>
	 * <li>stop_pts</li>
	 * <li>is_sick</li>
	 * <li>ds_item</li>
	 * @param params
	 * @return
	 */
	public DataRow checkBeforeSave(DataRow params){
		DataRow checkRet = DataRowImpl.create();
		// Runs before saveUkHd. Besides validating, it may throw ClientConfirmException and sets
		// is_generate_mn for the save.
		checkHelper.checkDataRow(params, new String[]{"org_code","dev_code","uk_rs","is_sick"}, 3L);

		// stop_ts and stop_pts are checked as numbers before saveUkHd stores them on the header.
		checkHelper.checkNumberDataRow(params,"stop_ts",
				4099L);
		checkHelper.checkNumberDataRow(params,"stop_pts",
				4099L);

		int ukRs = params.getInt("uk_rs");

		DataTable dsItem = params.getObject("ds_item", DataTable.class);

		//验证是否可操作
		DataRow validateScanRet = validateScanCode(params);
		DataRow devRow = validateScanRet.getObject("dev_row", DataRow.class);
		// 检查是否所有点检项目已全部提交
		Optional<DataRowImpl> unKnowItemOpt = dsItem.stream().filter(e->{
			return e.getInt("uk_dev_stat") == 0;
		}).findFirst();
		if(unKnowItemOpt.isPresent()) {
			DataRow unKnowRow = unKnowItemOpt.get();
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0199",
					new Object[]{unKnowRow.getString("pj_code"), columnMapHelper.getColumnValueName(
									"uk_dev_stat", 0)
					}));
		}
		
		//校验点检消耗的时间是否已达到模板计划的时间
		checkUkTime(params);
		//检查不合格处理方式等信息是否已填写(部分不用检查)
		if(ukRs == 2) {
			// A failed result (uk_rs 2) needs two round trips. Without confirm=y the call throws
			// ClientConfirmException so the client can ask the user. When the user confirms, the
			// request is sent again and is_generate_mn becomes "y" if repair_type is present, or
			// "n" if not.
			boolean confirmFlag = false;
			if(params.existsAndNotEmpty("confirm") && "y".equals(params.getString("confirm"))) {
				confirmFlag = true;
			}
			//判断是否需要创建维修单，如果不存在维修类型，则询问是否是要生成对应的待料/维修单
			if(params.notExistsOrIsEmpty("repair_type") && !confirmFlag) {
				// With no repair type the question asks about the failed result alone, without
				// naming a document type.
				String msg = messageHelper.getAsFormat("eam.msg.0419", 
						new Object[]{params.getString("dev_code"), columnMapHelper.getColumnValueName("uk_rs", ukRs)});
				throw new ClientConfirmException("confirm", msg);
			}else if(params.existsAndNotEmpty("repair_type") && !confirmFlag) {
				// repair_type 1 selects one document-type label and any other value selects the
				// other; saveUkHd acts only on 1 and 2.
				int repairType = params.getInt("repair_type");
				String repairTypeName = repairType == 1? messageHelper.get("eam.msg.0121"):messageHelper.get("eam.msg.0122");
				// (设备H1503结果：不合格，是否生成改善维修/保养单?)
				String msg = messageHelper.getAsFormat("eam.msg.0153", 
						new Object[]{params.getString("dev_code"), columnMapHelper.getColumnValueName("uk_rs", ukRs), repairTypeName});
				throw new ClientConfirmException("confirm", msg);
			}else if(confirmFlag && params.existsAndNotEmpty("repair_type")){
				//确认是否需要生成对应的待料/维修单
				params.setString("is_generate_mn", "y");
			}else {
				params.setString("is_generate_mn", "n");
			}
		}
		// The returned row carries only dev_row; saveUkHd reads it from there.
		checkRet.setObject("dev_row", devRow);
		return checkRet;
	}
	/**
	 * 正在使用设备不能点检 
	 * @param params
	 * @param devRow
     */
	private void checkInUseDevCantMaintain(DataRow params, DataRow devRow) {
		// Only a failed result on a device with dev_stat 1 is blocked; every other combination
		// passes.
		int ukRs = params.getInt("uk_rs");
		boolean cantMaintainFlag = false;
		
		// A device in dev_stat 1 that still has a pl_code or wp_code is reported as in use on that
		// line.
		if(ukRs == 2
				&& devRow.getInt("dev_stat") == 1) {
			//正在使用的生产流程和工序设备不能点检
			cantMaintainFlag = true;
		}
		
		if(cantMaintainFlag) {
			// （错误信息：设备V44在工序线上使用，禁止点检！）
			StringBuilder msgSb = new StringBuilder();
			// The message lists pl_code and wp_code, joined by 、 when both are present.
			if(devRow.existsAndNotEmpty("pl_code")) {
				msgSb.append(
					checkHelper.getColumnNameAndValue(devRow, "pl_code")
				);
			}
			if(devRow.existsAndNotEmpty("wp_code")) {
				if(StringUtils.isNotBlank(msgSb)) {
					msgSb.append("、");
				}
				msgSb.append(
					checkHelper.getColumnNameAndValue(devRow, "wp_code")
				);
			}
			// With neither code present, the refusal is left to the status check on dev_stat 1
			// instead.
			if(!StringUtils.isBlank(msgSb)) {
				throw new BusinessException(messageHelper.getAsFormat("eam.msg.0456", 
						new Object[] {devRow.getString("dev_code"),msgSb.toString()}));
			}else {
				//被禁用，不能进行点检
				checkHelper.checkStatNot(devRow, "dev_code", "dev_stat", 1);
			}
		}
	}

	/**
	 * 校验点检消耗的时间是否已达到模板计划的时间
	 * @param params
	 */
	private void checkUkTime(DataRow params) {
		//设备点检是否开启点检结束时时间检查参数
		int bsOrgPrmValue = bsOrgPrmService.getInt(params.getString("org_code"), "bsp175", false);
		// For any other setting of the parameter the method returns before reading asts or
		// ark_pbdate.
		if(bsOrgPrmValue != 2) {
			return;
		}
		// asts is in minutes, as computed in checkScanCode, and ark_pbdate is the start time kept
		// there.
		BigDecimal asts = params.getNumeric("asts");//申请工时单位为分钟
		Date arkPbdate = params.getDate("ark_pbdate");
		
		Date now = masterDaoHelper.getServerDateTime(true);
		//实际点检的总耗时
		long diffSecond = DateTimeUtils.betweenSecond(arkPbdate, now);
		// Elapsed seconds are converted to minutes so they can be compared with asts. For example,
		// with asts 45 and a start 30 minutes ago, diffMin is 30, which is less than 45, so the
		// save is refused.
		BigDecimal diffMin = NumberUtils.divide(BigDecimal.valueOf(diffSecond), 60);
		//实际总耗时比标准总耗时少
		if(NumberUtils.less(diffMin, asts)) {
			// Both durations are shown as hours, minutes and seconds; in the example, from 1800 s
			// actual against 45 * 60 = 2700 s standard.
			String curCostTime = BsUtils.convertToHourMinutesSecond(diffSecond);
			String stsTime = BsUtils.convertToHourMinutesSecond(NumberUtils.multiply(asts, 60).longValue());

			String eamRefName = messageHelper.get("column.dev_code");

			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0423", 
					new Object[] {eamRefName,params.getString("dev_code"),curCostTime,stsTime}));
		}
	}

	/**
	 * 点检表体及合计
	 * <p>param的keys：
	 * <li>uk_rs</li>
	 * <li>stop_ts</li>
	 * <li>stop_pts</li>
	 * <li>is_sick</li>
	 * <li>ds_item</li>
	 * @param params
	 */
	@MasterTransactional
	public void saveUkHd(DataRow params, DataRow checkRet){
		// checkRet must be the row returned by checkBeforeSave for the same params, because
		// dev_row comes only from there.
		checkHelper.checkDataRow(params, new String[]{"org_code","uk_rs","stop_ts","stop_pts","is_sick"}, 3L);

		// dev_row was fetched during checkBeforeSave and is updated in memory by updateDevRow, so
		// later steps see the new status.
		DataRow devRow = checkRet.getObject("dev_row", DataRow.class);
		String devCode = devRow.getString("dev_code");
		//插入头table
		DataRow ukHdRow = insertUkHdRow(params, devRow);

		//插入体表
		this.insertUkDt(params, ukHdRow);

		// This must follow insertUkDt, because attachments are attached to the detail rows it
		// reads back by uk_code.
		insertUkDtImsAtts(params,ukHdRow);

		//更新表头
		this.updateUkhdRow(params, ukHdRow);

		// mo_eam_row must be in params before updateDevRow, which uses it to choose the new
		// dev_stat and pl_code. It is removed again once saving is done.
		DataRow moEamParam = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(moEamParam, devRow, new String[]{"org_code","dev_code"});
		// The lookup is keyed by the device's org_code and dev_code.
		DataRow dsEam = eamDevSpotCheckService.getDsEam(moEamParam);
		params.setObject("mo_eam_row", dsEam);
		//更新设备表
		this.updateDevRow(params, devRow);

		//生成待料/维修单、生成质检单
		DataRow genMnRet = DataRowImpl.create();
		genMnRet.setString("ref_code", ukHdRow.getString("ref_code"));

		// is_generate_mn comes from checkBeforeSave. repair_type 1 and 2 each create one document,
		// and any other value creates nothing. Without the flag, a quality plan is generated
		// instead.
		if(params.existsAndNotEmpty("is_generate_mn") && "y".equals(params.getString("is_generate_mn"))) {
			//需要生成待料/维修单
			int repairType = params.getInt("repair_type");
			// The new document code goes both into the returned message and into params for the
			// exception handling record.
			if(repairType == 1) {
				//生成待料/维修单
				DataRow mnRow = eamDevSpotCheckService.generateMn(ukHdRow);
				genMnRet.setString("successgeneratemn", "y");
				genMnRet.setString("eam_mn_code", mnRow.getString("eam_mn_code"));
				//（点检完毕，设备V9000不合格，生成保养单EAMG2023100007!）
				genMnRet.setString("gen_msg", messageHelper.getAsFormat("eam.msg.0341", 
						new Object[] {devCode,mnRow.getString("eam_mn_code")}));
				params.setString("eam_mn_code", mnRow.getString("eam_mn_code"));
			}else if(repairType == 2) {
				//生成维修单
				DataRow rpRow = eamDevSpotCheckService.generateEamRp(ukHdRow);
				// As in the other branch, the document code is also copied into params so the
				// exception handling record can use it.
				genMnRet.setString("successgenerateeamrp", "y");
				genMnRet.setString("rp_code", rpRow.getString("rp_code"));

				//（点检完毕，设备V9000不合格，生成维修单EAMG2023100007!）
				genMnRet.setString("gen_msg", messageHelper.getAsFormat("eam.msg.0340", 
						new Object[] {devCode,rpRow.getString("rp_code")}));
				params.setString("rp_code", rpRow.getString("rp_code"));
			}
		}else {
			// 生成质量计划
			ukHdRow.setObject("uk_rs", params.getInt("uk_rs"));
			// The whole result row is replaced by what generateQcsUk returns, and uk_rs is set on
			// the header row first for it to read.
			genMnRet = eamDevSpotCheckService.generateQcsUk(ukHdRow, devRow);
			// 生成了质检单
			if (genMnRet.existsAndNotEmpty("successqc") && "y".equals(genMnRet.getString("successqc"))) {
				//（点检完毕，设备V9000点检结果合格，检验单EAMG2023100007免检生成!）
				genMnRet.setString("gen_msg", messageHelper.getAsFormat("eam.msg.0339", 
						new Object[] {devCode,genMnRet.getString("acl_code")}));
				params.setString("cl_code", genMnRet.getString("acl_code"));
			}
		}

		// uk_code is set before insertBsExceHandle, which receives params.
		params.setString("uk_code", ukHdRow.getString("uk_code"));

		//插入异常处理单
		DataRow exceHandleRet = eamDevSpotCheckService.insertBsExceHandle(params);
		// The exception handling row is passed back to the page only when one was created.
		if(exceHandleRet.existsAndNotEmpty("bs_exce_handle_row")) {
			params.setObject("bs_exce_handle_row", exceHandleRet.getObject("bs_exce_handle_row"));
		}

		// Removed so that the extra row is not passed back with params.
		params.remove("mo_eam_row");

		// Header, device and generation result are grouped for the page-preparation step.
		DataRow extParams = DataRowImpl.create();
		extParams.setObject("uk_hd_row", ukHdRow);
		extParams.setObject("dev_row", devRow);
		extParams.setObject("gen_ret", genMnRet);
		//页面数据处理
		dealDataAfterSaveUkHd(params,extParams);
	}

	/**
	 * 保存点检后-回写处理数据
	 * @param params
	 * @param extParams
     */
	private void dealDataAfterSaveUkHd(DataRow params,DataRow extParams) {
		// Gets the page ready for the next device: passes on the generation message, drops the
		// checked device from the working batch, refills the batch when it is empty, and sets the
		// next device to show.
		String devCode = params.getString("dev_code");
		DataRow devRow = extParams.getObject("dev_row", DataRow.class);
		DataRow genRet = extParams.getObject("gen_ret", DataRow.class);
		if(genRet.existsAndNotEmpty("gen_msg")) {
			params.setString("gen_msg", genRet.getString("gen_msg"));
		}
		
		// this_eam_details_table is the batch the client holds. The device just checked is removed
		// from it, if present.
		DataTable thisEamDetailsTable = params.getObject(THIS_EAM_DETAILS_TABLE, DataTable.class);
		//移除已完成主页本次点检设备，准备回显下一条需要点检的设备
		Optional<DataRowImpl> curEamRowOpt = thisEamDetailsTable.stream().filter(e->{
			return devCode.equals(e.getString("dev_code"));
		}).findFirst();
		// Only the first row with the checked dev_code is removed.
		if(curEamRowOpt.isPresent()) {
			DataRow curEamRow = curEamRowOpt.get();
			thisEamDetailsTable.remove(curEamRow);
		}
		//判断本次巡检是完全完成
		if(thisEamDetailsTable.isEmpty()) {
			//续查下一批数据
			thisEamDetailsTable = queryDevDetailsByPage(params).getObject(EAM_DETAILS_TABLE, DataTable.class);
			// The refill can use page 1 again: updateDevRow has set last_uk_date to now, which
			// lies inside the window, so the device just checked no longer qualifies.
			params.setObject(THIS_EAM_DETAILS_TABLE, thisEamDetailsTable);
		}

		//查找下一条需要点检的设备，新对象，依然为主页查询面回显下一条设备
		if(thisEamDetailsTable.isNotEmpty()) {
			// A new one-row table holds the next device for the page, while the batch keeps all
			// its rows.
			DataTable newEamDetailsTable = new DataTable();
			newEamDetailsTable.add(thisEamDetailsTable.getRows().get(0));
			params.setObject(EAM_DETAILS_TABLE, newEamDetailsTable);
		}else {
			//未查询到有需要点检的设备，当前已点检完所有设备信息提醒
			params.setString("all_hd_done", "y");
			// The "all done" message names pt_code and/or pl_code when they were the filters, and
			// otherwise uses the generic text.
			String allDoneMsg = null;
			StringBuilder msgSb = new StringBuilder();
			if(params.existsAndNotEmpty("pt_code")) {
				msgSb.append(
					checkHelper.getColumnNameAndValue(params, "pt_code")
				);
			}
			if(params.existsAndNotEmpty("pl_code")) {
				if(StringUtils.isNotBlank(msgSb)) {
					msgSb.append("、");
				}
				msgSb.append(
					checkHelper.getColumnNameAndValue(params, "pl_code")
				);
			}
			// msgSb is non-blank only when at least one of pt_code or pl_code was present.
			if(StringUtils.isNotBlank(msgSb)) {
				//已点检完" + 填充的工序信息&pt_name + "和生产流程" + 填充的生产流程信息&pl_name + "所有设备信息！"
				allDoneMsg = messageHelper.getAsFormat("eam.msg.0424", new Object[] {msgSb.toString()});
			}else {
				allDoneMsg = messageHelper.get("eam.msg.0425");
			}
			params.setString("all_done_msg",allDoneMsg);
		}
	}
	
	/**
	 * 更新表头
	 * @param params
	 * @param ukHdRow
     */
	private void updateUkhdRow(DataRow params, DataRow ukHdRow) {
		// Marks the header finished: insertUkHdRow wrote uk_stat 2 and this sets 3, along with the
		// result, the stop fields, is_sick and the actual end time.
		DataRow updateParams = new DataRowImpl();
		
		BsUtils.setColumnCodeAndValueFromRow(updateParams, params, new String[]{});
		// uk_rs is read as an int, while the stop fields and is_sick are copied as given.
		updateParams.setObject("uk_rs", params.getInt("uk_rs"));
		//实际回库时间
		updateParams.setObject("rk_pedate", masterDaoHelper.getServerDateTime());
		// 3 replaces the 2 written by insertUkHdRow.
		updateParams.setObject("uk_stat",3);
		updateParams.setObject("stop_ts",params.getObject("stop_ts"));
		updateParams.setObject("stop_pts",params.getObject("stop_pts"));
		updateParams.setObject("is_sick", params.getObject("is_sick"));
		
		// old_ values are taken from the header row as inserted for these columns, including
		// org_code and uk_code.
		BsUtils.setOldColumnCodeAndValueFromRow(updateParams, ukHdRow, 
				new String[]{"uk_rs","uk_stat","org_code","uk_code","stop_ts","stop_pts","is_sick"});
		
		// updateTable receives the new values together with their old_ counterparts in one row.
		masterDaoHelper.updateTable("eam_uk_hd", updateParams);
		
        // The log entry's document code is the header's uk_code.
        insertLog(ukHdRow, updateParams, null, new String[]{"uk_code"});
        
		// A second, per-document log is written with event EVT_EAM000037 and doc_src_type 4,
		// holding the changed header fields and their earlier values.
		BsLogDto bsLogDto = new BsLogDto();
		bsLogDto.getBody().setString("org_code", ukHdRow.getString("org_code"));
		bsLogDto.getBody().setString("evt_code", "EVT_EAM000037");//设备点检
		bsLogDto.getBody().setString("doc_code", ukHdRow.getString("uk_code"));
		bsLogDto.getBody().setInt("doc_src_type",
				4);

		// Adds an entry for table eam_uk_hd to the document log.
		DataRow otherRow = bsLogDto.add("eam_uk_hd");
		otherRow.setObject("uk_rs", params.getInt("uk_rs"));
		//实际回库时间
		otherRow.setObject("rk_pedate", masterDaoHelper.getServerDateTime());
		otherRow.setObject("uk_stat",3);
		otherRow.setObject("old_uk_rs", updateParams.getObject("old_uk_rs"));
		otherRow.setObject("old_rk_pedate", ukHdRow.getObject("rk_pedate"));
		otherRow.setObject("old_uk_stat", updateParams.getObject("old_uk_stat"));
		//插入历史日志
		bsService.insertBsDocLog(bsLogDto);
	}

	/**
	 * 更新设备表
	 * @param params
	 * @param devRow
     */
	private void updateDevRow(DataRow params,DataRow devRow) {
		//获取当前点检设备保养数据
		DataTable devDetailsTable = params.getObject(EAM_DETAILS_TABLE, DataTable.class);
		// Row 0 of the shown list is the checked device; dev_stat and the raw old_last_uk_date are
		// taken from it rather than from dev_row.
		DataRow selRow = devDetailsTable.get(0);
		// This server time becomes last_uk_date, which takes the device out of the current
		// window's due list.
		Date now = masterDaoHelper.getServerDateTime();
		//点检结果
		int ukRs = params.getInt("uk_rs");
		//是否生成待料/维修单
		boolean isGenerateMn = params.existsAndNotEmpty("is_generate_mn") && "y".equals(params.getString("is_generate_mn"));

		// Set by saveUkHd from getDsEam; it can be null, which decides whether pl_code changes
		// below.
		DataRow moEamRow = params.getObject("mo_eam_row", DataRow.class);

		// The new status depends on whether a follow-up document is generated, on the result and
		// on mo_eam_row.
		int newDevStat = eamDevSpotCheckService.getDevStat4updateDevRow(isGenerateMn, ukRs, moEamRow);
		
		DataRow updateParams = new DataRowImpl();
		updateParams.setObject("dev_stat", newDevStat);
		//最后点检时间为当前时间
		updateParams.setObject("last_uk_date", now);
		// The usage counter is reset to 0 by every check.
		updateParams.setObject("uk_used_times",0);
		
		updateParams.setObject("is_sick",params.getObject("is_sick"));
		// The previous is_sick value is kept as the old_ counterpart of the new one.
		updateParams.setObject("old_is_sick",devRow.getObject("is_sick"));

		// pl_code is updated only for a normal result with a mo_eam_row present; otherwise it is
		// left out of the update.
		if(ukRs == 1 && moEamRow != null){
			// 点检结果正常时，设备生产流程取当前待料/维修单数据
			updateParams.setObject("pl_code", moEamRow.getObject("pl_code"));
			updateParams.setObject("old_pl_code", devRow.getObject("pl_code"));
		}
		
		// old_last_uk_date comes from the query's raw column, not the coalesced one, so a device
		// never checked keeps a null old value.
		updateParams.setObject("old_dev_stat", selRow.getObject("dev_stat"));
		// The raw column avoids reporting created_date as a previous check time.
		updateParams.setObject("old_last_uk_date", selRow.getObject("old_last_uk_date"));
		updateParams.setObject("old_uk_used_times", devRow.getObject("uk_used_times"));
		
		updateParams.setObject("old_org_code", 
				devRow.getObject("org_code"));
		updateParams.setObject("old_dev_code", 
				devRow.getObject("dev_code"));
		
		// Writes the new status, last_uk_date, counter and is_sick, with old_ values for org_code
		// and dev_code alongside.
		masterDaoHelper.updateTable("bs_dev", updateParams);

        insertLog(devRow, updateParams, null, new String[]{"dev_code"});

		// dev_row is updated in memory so that later steps in saveUkHd see the new status and
		// check time.
		devRow.setObject("dev_stat", newDevStat);
		devRow.setObject("last_uk_date", now);
		devRow.setObject("uk_used_times",0);
	}
	
	/**
	 * 保存点检明细的附件
	 * @param params
	 * @param ukHdRow
     */
	private void insertUkDtImsAtts(DataRow params,DataRow ukHdRow){
		// Attachments hang off stored detail rows, so the details just inserted under this uk_code
		// are read back first.
		String ukCode = ukHdRow.getString("uk_code");
		DataRow ukDtParam = DataRowImpl.create();
		ukDtParam.setString("org_code", params.getString("org_code"));
		ukDtParam.setString("uk_code", ukCode);
		// Reads back the detail rows written by insertUkDt in this same save.
		DataTable ukDtDatatable = queryEamUkDt(ukDtParam);
		
		DataTable dsItem = params.getObject("ds_item", DataTable.class);

		// Items without an ims_atts table, or with an empty one, are skipped.
		for(DataRowImpl dsItemRow:dsItem.getRows()) {
			// Each item is matched to its stored row by pj_code; if two details share a pj_code,
			// the first one in seq order is used. An item with no match is skipped.
			DataTable imsAttsTable = dsItemRow.getObject("ims_atts", DataTable.class);
			//无附件需要保存
			if(imsAttsTable == null || imsAttsTable.isEmpty()) {
				continue;
			}
			//找到当前需要保存的明细
			Optional<DataRowImpl> curItemUkDtOpt = ukDtDatatable.stream().filter(e->{
				return e.getString("pj_code").equals(dsItemRow.getString("pj_code"));
			}).findFirst();
			if(curItemUkDtOpt.isPresent()) {
				DataRow curItemUkDt = curItemUkDtOpt.get();
				DataRow attsParam = DataRowImpl.create();
				attsParam.setObject("cur_item", curItemUkDt);
				attsParam.setObject("ims_atts", imsAttsTable);
				// The stored detail row and the item's attachment table are passed on to be saved.
				eamUkComService.saveDtAtts(attsParam);
			}
			
		}
	}
	
	/**
	 * 查询点检单的点检项目
	 * @param params
     * @return
     */
    private DataTable queryEamUkDt(DataRow params) {
		// Detail rows come back in seq order.
		checkHelper.checkDataRow(params, new String[]{"org_code","uk_code"}, 3L);
		// The selected columns include the stored result fields and pj_type.
		String sql = " select global_id,org_code,uk_code,seq,uk_cyc_type,pj_code,pj_name,uk_mtd,uk_std,rvalue,pj_type,uk_dev_stat,uk_ng_ctt,uk_ng_mtd,uk_dpart,remark,created_by,created_date,updated_by,updated_date from eam_uk_dt where org_code=:org_code and uk_code=:uk_code order by seq";
    	DataRow sqlParam = DataRowImpl.create();
    	BsUtils.setColumnCodeAndValueFromRow(sqlParam, params, new String[]{"org_code","uk_code"});
    	DataTable dateTable = masterDaoHelper.select(sql, sqlParam);
    	return dateTable;
	}

	/**
	 * 插入点检项目表
	 * @param params
	 */
	private void insertUkDt(DataRow params,DataRow ukHdRow) {

		// Every ds_item row becomes one eam_uk_dt row under the new uk_code, with the result
		// fields recorded by the item steps.
		String ukCode = ukHdRow.getString("uk_code");

		DataTable dsItem = params.getObject("ds_item", DataTable.class);
		// ims_atts is not part of the row; insertUkDtImsAtts stores attachments separately
		// afterwards.
		for(DataRowImpl dsItemRow:dsItem.getRows()){
			DataRow insertRow = DataRowImpl.create();
			insertRow.setObject("org_code", params.getString("org_code"));
			insertRow.setObject("uk_code", ukCode);
			// seq is the value set from deal_seq in recordCurItemRs or doBatchPass.
			insertRow.setObject("seq", dsItemRow.getObject("seq"));

			insertRow.setObject("uk_cyc_type", dsItemRow.getObject("uk_cyc_type"));
			insertRow.setObject("pj_code", dsItemRow.getObject("pj_code"));
			insertRow.setObject("pj_name", dsItemRow.getObject("pj_name"));
			insertRow.setObject("uk_mtd", dsItemRow.getObject("uk_mtd"));
			insertRow.setObject("uk_std", dsItemRow.getObject("uk_std"));
			insertRow.setObject("rvalue", dsItemRow.getObject("rvalue"));
			insertRow.setObject("uk_dev_stat", dsItemRow.getObject("uk_dev_stat"));
			insertRow.setObject("uk_ng_ctt", dsItemRow.getObject("uk_ng_ctt"));
			insertRow.setObject("uk_ng_mtd", dsItemRow.getObject("uk_ng_mtd"));
			insertRow.setObject("uk_dpart", dsItemRow.getObject("uk_dpart"));

			masterDaoHelper.insertTable("eam_uk_dt", insertRow);
		}
	}

	/**
	 * 生成点检单头
	 * @param params
	 * @param devRow
     * @return 返回生成的点检单
     */
	private DataRow insertUkHdRow(DataRow params,DataRow devRow) {
		// The planned window starts at uk_pbdate from the shown device row, the window start
		// computed by the due-list query.
		DataTable devDetailsTable = params.getObject(EAM_DETAILS_TABLE, DataTable.class);
		DataRow selRow = devDetailsTable.get(0);
		
		// The window length in hours is read from the device row.
		int devChkHour = devRow.getInt("dev_chk_hour");
		
		DataRow codeParams = new DataRowImpl();
		codeParams.setString("dn_rule_code", "EAM_UK_CODE");
		codeParams.setString("org_code", params.getString("org_code"));
		// uk_code is created through numbering rule EAM_UK_CODE for this organization.
		String ukCode = bsService.createCode(codeParams);

		DataRow insertRow = new DataRowImpl();
		insertRow.setObject("org_code",params.getObject("org_code"));
		insertRow.setObject("uk_code",ukCode);
		insertRow.setObject("uk_cyc_type", 0);
		insertRow.setObject("ref_code", devRow.getObject("dev_code"));
		insertRow.setObject("eam_model_code", devRow.getObject("dmd_code"));

		// ukPbdate is the window start that the listing query computed.
		Date ukPbdate = selRow.getDate("uk_pbdate");
		//设备点检计划结束点检时间
		Date ukPedate = DateTimeUtils.addHours(ukPbdate, devChkHour);
		// End = start + dev_chk_hour - 1 s. For example, start 12:00:00 with 4 hours gives
		// 15:59:59. Start 22:00:00 with 4 hours would give 01:59:59 the next day, which the cap
		// below limits to 23:59:59 of the start day.
		ukPedate = DateTimeUtils.addSeconds(ukPedate, -1);
		//每天23:59:59截止
		Date endDate = CoreUtils.endOfDate(ukPbdate);
		// The planned end never goes past the end of the start day.
		if(DateTimeUtils.greater(ukPedate, endDate)){
			ukPedate = endDate;
		}

		// rk_pbdate is the ark_pbdate set when the device was scanned.
		insertRow.setObject("uk_pbdate",ukPbdate);
		insertRow.setObject("uk_pedate",ukPedate);
		insertRow.setObject("rk_pbdate",params.getObject("ark_pbdate"));
		
		insertRow.setObject("uk_user",requestHelper.getUser().getUserCode());
		// Inserted with uk_stat 2; updateUkhdRow moves it to 3 once the details are stored.
		insertRow.setObject("uk_stat",2);
		insertRow.setObject("plan_type", 1);
		//自动生成的单据
		insertRow.setObject("eam_model_src", 1);
		masterDaoHelper.insertTable("eam_uk_hd", insertRow);
		
		return insertRow;
	}

	/**
	 * 一键通过（只有勾选抽象保养项目的点检项目才点检通过）
	 * <p>param的keys：
	 * <li>ds_item</li>
	 * @param params
	 */
	@MasterTransactional
	public void doBatchPass(DataRow params){
		// Marks every item with uk_mtd 1 as passed (status 2), keeping any result values an item
		// already has. It then runs dealDataAfterPjMaintain with the current cur_item to set
		// all_dt_done and uk_rs, or to pick the next pending item.
		checkHelper.checkDataRow(params, new String[]{"org_code","dev_code"}, 3L);
		checkHelper.checkParams(params, new String[]{"ds_item"}, 3L);
		DataTable dsItem = params.getObject("ds_item", DataTable.class);
		// 筛选勾选“抽象保养项目”
		List<DataRowImpl> dsSubItemList=dsItem.stream().filter(e -> e.getInt("uk_mtd") == 1).collect(Collectors.toList());
		// At least one item with uk_mtd 1 is required; otherwise the call fails naming that
		// option.
		if(dsSubItemList==null || dsSubItemList.size()==0){
			//提示至少有一个抽象保养项目已勾选
			String msg = columnMapHelper.getColumnValueName("uk_mtd", 1);
			throw new BusinessException(messageHelper.getAsFormat("eam.msg.0457", new Object[] {params.getString("dev_code"), msg}));
		}
		// 点检通过字段的赋值
		params.setInt("uk_dev_stat", 2);
		// These pass defaults, uk_dpart 0 and null for the others, are also left in params for the
		// later save request.
		params.setObject("uk_dpart", 0);
		params.setObject("rvalue", null);
		params.setObject("uk_ng_ctt", null);
		params.setObject("uk_ng_mtd", null);
		// Items with other uk_mtd values keep their status, so if any of them is still 0,
		// dealDataAfterPjMaintain picks it as the next item.
		for(DataRow dsItemRow:dsItem.getRows()){
			// 不是勾选“抽象保养项目”的不做更新
			if(dsItemRow.getInt("uk_mtd")!= 1){
				continue;
			}
			// seq follows deal_seq, as in recordCurItemRs.
			dsItemRow.setObject("seq",dsItemRow.getObject("deal_seq"));
			dsItemRow.setObject("uk_dev_stat", 2);
			// Each default fills only a field the item does not already have, so earlier results
			// are kept.
			if(dsItemRow.notExistsOrIsEmpty("uk_dpart")) {
				dsItemRow.setObject("uk_dpart", params.getObject("uk_dpart"));
			}
			if(dsItemRow.notExistsOrIsEmpty("rvalue")) {
				dsItemRow.setObject("rvalue", params.getObject("rvalue"));
			}
			if(dsItemRow.notExistsOrIsEmpty("uk_ng_ctt")) {
				dsItemRow.setObject("uk_ng_ctt", params.getObject("uk_ng_ctt"));
			}
			if(dsItemRow.notExistsOrIsEmpty("uk_ng_mtd")) {
				dsItemRow.setObject("uk_ng_mtd", params.getObject("uk_ng_mtd"));
			}
			if(dsItemRow.notExistsOrIsEmpty("ims_atts")) {
				dsItemRow.setObject("ims_atts", params.getObject("ims_atts"));
			}
		}
		//一键通过后续做流程控制
		dealDataAfterPjMaintain(params);
	}
}
