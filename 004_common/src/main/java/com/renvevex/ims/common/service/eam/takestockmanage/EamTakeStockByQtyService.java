/*
 * Records a quantity-based stocktake of non-serial spare parts against a stocktake bill. The query
 * methods list the bill's model details, restricted by user store permissions, and list the stock
 * rows for a scanned model. The check methods validate the bill, model, selected stock row and
 * entered quantity in that order; the checks also fill params with the header row and the model
 * fields that the save reads. The save updates the bill header, the model detail and the stock
 * detail in one transaction. It then picks the next model detail still holding untaken rows, or
 * flags the bill as fully counted.
 */
package com.renvevex.ims.common.service.eam.takestockmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no per-call state: every method reads and writes the shared params row, so keys set by one
 * step, such as eam_ts_hd_row, ds_eam_row and md_details_table, are inputs to later steps.
 */
public class EamTakeStockByQtyService extends BaseService {

	@Autowired
	private FormatHelper formatHelper;
	
	// md_details_table 物件数据表(资产或备件)
	public static final String MD_DETAILS_TABLE = "md_details_table";
	// snid_stock_table 不序列号库存数据表
	public static final String SNID_STOCK_TABLE = "snid_stock_table";
	// already_ts_total_count 已盘总数
	public static final String ALREADY_TS_TOTAL_COUNT = "already_ts_total_count";
	// not_ts_total_count 未盘总数
	public static final String NOT_TS_TOTAL_COUNT = "not_ts_total_count";
	// confirm_already_ts 确认已盘资产
	public static final String CONFIRM_ALREADY_TS = "confirm_already_ts";
	// CONFIRM_OUT_RANG_TS 盘点范围外
	public static final String CONFIRM_OUT_RANG_TS = "CONFIRM_OUT_RANG_TS";
	
	/**
	 * For: 查询盘点模型明细
	 */
	public DataRow queryTsModelDt(DataRow params) {
		
		// Requires org_code, ts_code and store_code, because the built SQL binds all three.
		checkHelper.checkDataRow(params, new String[] {"org_code", "ts_code", "store_code"}, 3L);
		
		DataRow combRet = combQuerySqlAndParam(params);
		String sql = combRet.getString("sql");
		DataRow sqlParam = combRet.getObject("sql_param", DataRow.class);
		
		// Unpaged, so every model detail of the bill in this store is returned; callers such as
		// dealDataAfterSave and checkScanModelCode rely on the full list.
		DataTable dateTable = this.masterDaoHelper.select(sql, sqlParam);
		
		DataRow result = DataRowImpl.create();
		result.setObject(MD_DETAILS_TABLE, dateTable);
		return result;
	}
	
	/**
	 * For: 分页查询盘点模型明细
	 */
	public DataRow queryTsModelDtByPage(DataRow params) {
		
		checkHelper.checkDataRow(params, new String[] {"org_code", "ts_code", "store_code"}, 3L);
		
		DataRow combRet = combQuerySqlAndParam(params);
		String sql = combRet.getString("sql");
		DataRow sqlParam = combRet.getObject("sql_param", DataRow.class);
		
		// Always returns only the first page of 50 rows, whatever the caller sends; the SQL's
		// named parameters are passed through the page config's parent row.
		PageConfig pageConfig = new PageConfig();
		pageConfig.setPageNo(1);
		pageConfig.setPageSize(50);
		pageConfig.getParentRow().addAll(sqlParam);
		
		DataTable dateTable = this.masterDaoHelper.select(sql, pageConfig);
		
		DataRow result = DataRowImpl.create();
		result.setObject(MD_DETAILS_TABLE, dateTable);
		return result;
	}

	// 组合查询的sql语句以及参数
	private DataRow combQuerySqlAndParam(DataRow params) {
		
		DataRow combRet = DataRowImpl.create();
		
		// Only spare-part details (eam_model_src=3) whose spare model has smd_mg_type=1 are
		// returned, because the inner join drops any other detail row; the store join is a left
		// join, so a missing store only leaves store_name null.
		String sql = 
			" select a.*,d.smd_name eam_model_name,s.store_name \n" + 
			"  from eam_ts_model_dt a \n" + 
			"    inner join bs_spare_md d on a.org_code=d.org_code and a.eam_model_code=d.smd_code and a.eam_model_src=3\n" + 
			"  left join bs_store s on a.store_code=s.store_code and a.org_code=s.org_code "
			+"   where a.org_code=:org_code\n"  
			+"   and a.ts_code=:ts_code"  
			+"\n" + 
			"  and d.smd_mg_type=1\n" + 
			"  and a.store_code=:store_code ";
		
		// The base SQL ends after the store_code condition, so the optional permission clause can
		// be appended with a plain " and".
		StringBuilder strBuil = new StringBuilder(sql);
		
		DataRow sqlParam = DataRowImpl.create();
		sqlParam.setObject("org_code", params.getString("org_code"));
		sqlParam.setObject("ts_code", params.getString("ts_code"));
		sqlParam.setObject("store_code", params.getString("store_code"));
		// user_code is always bound, even when no permission clause is appended, so the appended
		// clause can use :user_code without a second parameter step.
		sqlParam.setObject("user_code", requestHelper.getUser().getUserCode());
		
		DataRow checkParams = DataRowImpl.create();
		String userCode = requestHelper.getUser().getUserCode();
		checkParams.setInt("ref_obj_type", 1);
		checkParams.setString("is_valid", "y");
		checkParams.setString("user_code", userCode);
		checkParams.setString("org_code", params.getString("org_code"));
		String queryStorePowerSql =
				"select 1 from bs_store_power \n" +
				"where ref_obj_code=:user_code and ref_obj_type =:ref_obj_type and is_valid=:is_valid \n" +
				"and org_code=:org_code \n";
		// 用户配置了库房权限时，只查询有权限的库房
		if(this.masterDaoHelper.hasData(queryStorePowerSql, checkParams)){
			strBuil.append(" and exists(select 1 from bs_store_power x where x.org_code=:org_code and x.ref_obj_code=:user_code and x.ref_obj_type=1 and x.is_valid='y' and a.store_code=x.store_code) \n");
		}
		
		combRet.setString("sql", strBuil.toString());
		combRet.setObject("sql_param", sqlParam);
		
		return combRet;
	}
	
	/**
	 * For: 校验选择的单据
	 */
	public DataRow checkSelectBill(DataRow params) {
		
		this.checkHelper.checkData("ims_org", params, 9L);
		
		//eam_ts_hd 校验单据信息
		DataRow checkBillParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(checkBillParams, params, new String[]{"org_code", "ts_code"});
		// The header only passes when ts_stat is 1 or 2, so a bill in any other state is rejected
		// before anything is saved.
		checkBillParams.setObject("_stat_values_in_ts_stat", Arrays.asList(1, 2));
		
		BigInteger checkType = CoreUtils.bitOr(3105L);
		// Returns the header row found by the check; checkBeforeSave stores it in params as
		// eam_ts_hd_row for checkScanModelCode and updateEamTsHd.
		DataRow eamTsHdRow = this.checkHelper.checkData("eam_ts_hd", checkBillParams, checkType);
		
		return eamTsHdRow;
	}
	
	/**
	 * For: 计算输入的eam当前盘点信息
	 */
	public DataRow calTsQtyInfoOfSingleEamModel(DataRow params) {

		DataRow result = DataRowImpl.create();

		// 查询eam_ts_stock_dt,所有的资产或者备件
		String sql = " select a.org_code,a.ts_code,a.seq,a.sub_seq,a.eam_model_src,eam_stock_id,\n"
				+ " eam_code,eam_model_code,store_code,storesub_code,storerack_code,storeloc_code,\n"
				+ " sys_qty,ts_fact_qty,diff_qty,ts_stock_stat,is_post \n" + " from eam_ts_stock_dt a "
				+ "where a.org_code=:org_code and a.ts_code=:ts_code and a.seq=:seq ";
		// params must carry org_code, ts_code and seq; a single model detail (seq) can own several
		// stock rows, one per sub_seq.
		DataTable stockDtTable = this.masterDaoHelper.select(sql, params);

		// 应盘总数(行数)
		long shouldTsTotalCount = 0;
		// 已盘总数(盘点状态为已盘点的行数)
		long alreadyTsTotalCount = 0;
		// 未盘总数
		long notTsTotalCount = 0;

		shouldTsTotalCount = stockDtTable.size();

		// Only ts_stock_stat 0 counts as untaken; any other state is counted as taken by the
		// subtraction below. Example: 5 rows, 2 with state 0, gives already 3 and not 2.
		List<DataRowImpl> notTsList = stockDtTable.stream().filter(tsLpnRow -> {
			return tsLpnRow.getInt("ts_stock_stat") == 0;
		}).collect(Collectors.toList());

		notTsTotalCount = notTsList.size();

		alreadyTsTotalCount = shouldTsTotalCount - notTsTotalCount;

		result.setLong(ALREADY_TS_TOTAL_COUNT, alreadyTsTotalCount);
		result.setLong(NOT_TS_TOTAL_COUNT, notTsTotalCount);

		// 未盘点的货架/库位，最多取3个
		String storelocCodes = notTsList.stream().filter(dataRow -> {
			return dataRow.existsAndNotEmpty("storeloc_code");
		}).map(dataRow -> {
			return dataRow.getString("storerack_code") + "/" + dataRow.getString("storeloc_code");
		}).distinct().sorted().limit(3).collect(Collectors.joining("、"));

		result.setString("storeloc_codes", storelocCodes);
		return result;
	}
	
	public void checkScanStoreloc(DataRow params){

		// An empty location means no location filter, so nothing is validated.
		if (params.notExistsOrIsEmpty("storeloc_code")) {
			return;
		}

		this.checkHelper.checkData("bs_storeloc", params, 9L);

	}
	
	public void checkScanModelCode(DataRow params){
		
		this.checkHelper.checkDataRow(params, new String[]{"org_code", "ts_code", "eam_model_code"}, 3L);
		// Reuses a header row already placed in params (checkBeforeSave sets it) and loads and
		// caches it only when absent.
		if (params.notExistsOrIsEmpty("eam_ts_hd_row")) {
			//eam_ts_hd 校验单据信息
			DataRow tsHdParam = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(tsHdParam, params, new String[]{"org_code", "ts_code"});
			DataRow eamTsHdRow = this.checkHelper.checkData("eam_ts_hd", tsHdParam, 1L);
			params.setObject("eam_ts_hd_row", eamTsHdRow);
		}
		
		DataRow mdParams = DataRowImpl.create();
		mdParams.setString("org_code", params.getString("org_code"));
		mdParams.setString("smd_code", params.getString("eam_model_code"));
		// A null result means the spare model does not exist in the org, which is reported as
		// eam.msg.0472 with the model code and org.
		DataRow bsSpareMdRow = this.checkHelper.checkData("bs_spare_md", mdParams, 0L);
		if(bsSpareMdRow==null){
			throw new BusinessException(this.messageHelper.getAsFormat("eam.msg.0472", new Object[]{params.getString("eam_model_code"), params.getString("org_code")}));
		}
		
		// Only spare models whose smd_mg_type is 1 pass, which matches the filter in
		// combQuerySqlAndParam.
		this.checkHelper.checkStat(bsSpareMdRow, "smd_code", "smd_mg_type", 1);
		
		//获取所有的eam+model
		DataTable allModelDtTable = this.queryTsModelDt(params).getObject(MD_DETAILS_TABLE , DataTable.class);
		this.getEamCodeShowInfo(params, allModelDtTable);
	}
	
	/**
	 * 校验选中的资产必须在盘点范围内
	 * @param params
	 * @param dsEamRow
	 */
	private void checkEamIsInTsRange(DataRow params, DataRow dsEamRow) {

		// Used only in the out-of-range message, so it should already be a readable description of
		// the item.
		String eamInfo = params.getString("eam_info");

		// 规则：
		// 范围中设置了的字段才参与匹配，未设置的字段视为满足
		String queryTsSchRg = "select org_code, tss_code, seq, eam_model_src,eam_model_code, store_code, storesub_code, storerack_code, \n"
				+ "storeloc_code, eam_code \n" + "from eam_ts_sch_rg \n"
				+ "where org_code = :org_code and tss_code = :tss_code ";
		// Ranges are read by tss_code from params, not by ts_code; an empty range table means no
		// restriction and the method returns without checking.
		DataTable tsSchRgTable = this.masterDaoHelper.select(queryTsSchRg, params);
		if (tsSchRgTable.isNotEmpty()) {
			// 只要有值，就是要匹配的
			// 1、比如设置了库区L03，则不是L03的不满足
			// 2、比如设置的物件A01，则不是A01的不满足
			// 3、比如设置L03，A01，则只能是L03里面且A01的

			// 任一范围行满足则跳出循环
			boolean isMatch = false;

			List<DataRowImpl> dsSchRgList = tsSchRgTable.getRows();
			// A range row is a conjunction of its filled fields and the rows are alternatives, so
			// the item passes as soon as one row matches. Example: ranges {store S1} and {model
			// A01} accept an A01 item in S2.
			for (DataRowImpl dsSchRg : dsSchRgList) {
				// 资产来源一致
				boolean isEamModelSrcMatch = false;
				if (dsSchRg.existsAndNotEmpty("eam_model_src")) {
					isEamModelSrcMatch = dsSchRg.getInt("eam_model_src") == dsEamRow.getInt("eam_model_src");
				} else {
					isEamModelSrcMatch = true;// 空也是满足
				}

				// 资产编码一致
				boolean isEamModelCodeMatch = false;
				if (dsSchRg.existsAndNotEmpty("eam_model_code")) {
					isEamModelCodeMatch = dsSchRg.getString("eam_model_code").equals(dsEamRow.getString("eam_model_code"));
				} else {
					isEamModelCodeMatch = true;// 空也是满足
				}

				// 库房一致
				boolean isStoreMatch = false;
				if (dsSchRg.existsAndNotEmpty("store_code")) {
					isStoreMatch = dsSchRg.getString("store_code").equals(dsEamRow.getString("store_code"));
				} else {
					isStoreMatch = true;// 空也是满足
				}

				// 货区一致
				boolean isStoresubMatch = false;
				if (dsSchRg.existsAndNotEmpty("storesub_code")) {
					// Area, rack and location codes are compared together with the store code, so
					// the same area code under a different store does not match; an item with no
					// area code fails a range that sets one.
					if (dsEamRow.existsAndNotEmpty("storesub_code")
							&& dsSchRg.getString("store_code").equals(dsEamRow.getString("store_code"))
							&& dsSchRg.getString("storesub_code").equals(dsEamRow.getString("storesub_code"))) {
						isStoresubMatch = true;
					}
				} else {
					isStoresubMatch = true;// 空也是满足
				}

				// 货架一致
				boolean isStorerackMatch = false;
				if (dsSchRg.existsAndNotEmpty("storerack_code")) {
					if (dsEamRow.existsAndNotEmpty("storerack_code")
							&& dsSchRg.getString("store_code").equals(dsEamRow.getString("store_code"))
							&& dsSchRg.getString("storerack_code").equals(dsEamRow.getString("storerack_code"))) {
						isStorerackMatch = true;
					}
				} else {
					isStorerackMatch = true;// 空也是满足
				}

				// 库位一致
				boolean isStorelocMatch = false;
				if (dsSchRg.existsAndNotEmpty("storeloc_code")) {
					if (dsEamRow.existsAndNotEmpty("storeloc_code")
							&& dsSchRg.getString("store_code").equals(dsEamRow.getString("store_code"))
							&& dsSchRg.getString("storeloc_code").equals(dsEamRow.getString("storeloc_code"))) {
						isStorelocMatch = true;
					}
				} else {
					isStorelocMatch = true;// 空也是满足
				}

				isMatch = isEamModelSrcMatch && isEamModelCodeMatch && isStoreMatch && isStoresubMatch
						&& isStorerackMatch && isStorelocMatch;
				if (isMatch) {
					break;
				}
			}

			// Reached only when range rows exist and none matched.
			if (!isMatch) {
				String message = this.messageHelper.getAsFormat("eam.msg.0470",
						new Object[] { eamInfo, params.getString("tss_code") });
				throw new BusinessException(message);
			}
		}
	}

	/**
	 * 摆放展示物品信息
	 * @param params
	 * @param allModelDtTable
	 */
	public void getEamCodeShowInfo(DataRow params, DataTable allModelDtTable) {
		
		// md_details_table in params holds the detail currently shown, at index 0; allModelDtTable
		// is the bill's full detail list.
		DataTable mdDetailsTable = params.getObject("md_details_table", DataTable.class);
		
		DataRow selRow = mdDetailsTable.get(0);
		
		String curEamModelCode = params.getString("eam_model_code");
		// Scanning the model already shown leaves the display and its rownum unchanged.
		if(selRow.getString("eam_model_code").equals(curEamModelCode)){
			return; 
		}
		
		// 将当前扫描的备件替换为显示的明细，并记录其行号
		int rownum = 0;
		// Replaces the shown row with the first detail of the scanned model and records its
		// 0-based position; for example, a match at the third row gets rownum "2". If no detail
		// has that model, the display is left as it was.
		for (DataRowImpl row : allModelDtTable.getRows()) {
			if(row.getString("eam_model_code").equals(curEamModelCode)){
				mdDetailsTable.remove(0);
				row.setString("rownum", String.valueOf(rownum));
				mdDetailsTable.add(row);
				break;
			}
			rownum++;
		}
	}
	
	
	/**
	 * For: 查询备件不序列库存
	 */
	public DataRow querySnidStock(DataRow params){
		
		DataRow result = DataRowImpl.create();
		
		// The inner join to eam_ts_stock_dt keeps only stock rows that already have a stocktake
		// line in this bill, so stock not yet listed in the bill is not returned here.
		String sql = " select a.org_code,3 eam_model_src,a.nid_stock_id eam_stock_id,a.smd_code eam_model_code,b.smd_name eam_model_name,\n"+
		"a.store_code,a.storeloc_code,d.storesub_code,d.storerack_code,a.spare_stat eam_stat,a.spare_qty eam_qty,\n"+
		"e.seq,e.ts_stock_stat,e.ts_fact_qty,e.ts_fact_by,e.ts_fact_date\n"+
		"  from bs_spare_nid_stock a \n"+
		"  inner join bs_spare_md b on a.org_code=b.org_code and a.smd_code=b.smd_code\n"+
		"  left join bs_store c on a.org_code=c.org_code and a.store_code=c.store_code\n"+
		"  left join bs_storeloc d on a.org_code=d.org_code and a.store_code=d.store_code and a.storeloc_code=d.storeloc_code \n"+
		"  inner join eam_ts_stock_dt e on a.org_code=e.org_code and a.nid_stock_id=e.eam_stock_id and e.ts_code=:ts_code\n"+
		"  where a.org_code=:org_code and a.store_code=:store_code and a.smd_code=:eam_model_code \n";
		
		// The location filter is added only when a location was scanned; otherwise all locations
		// of the model in the store are listed.
		if(params.existsAndNotEmpty("storeloc_code")){
			sql+="  and a.storeloc_code=:storeloc_code \n";
		}
		//对于未盘点的优先排列
		sql+=" order by e.ts_stock_stat ";
		
		DataTable dsEamTable = this.masterDaoHelper.select(sql, params);
		
		if(dsEamTable==null){
			throw new BusinessException(this.messageHelper.get("wms.msg.1194"));
		}
		
		result.setObject(SNID_STOCK_TABLE, dsEamTable);
		return result;
	}
	
	/**
	 * For: 校验备件不序列库存
	 */
	public void checkSelSnidStock(DataRow params) {

		this.checkHelper.checkDataRow(params, new String[] { "org_code", "ts_code", "eam_model_code",
				SNID_STOCK_TABLE }, 3L);
		
		this.checkHelper.checkParams(params, new String[] {SNID_STOCK_TABLE}, 3L);

		DataTable snidStockTable = params.getObject(SNID_STOCK_TABLE, DataTable.class);
		
		// The first row of the submitted stock table is taken as the selected stock row; the row
		// itself is enriched and read by the save.
		DataRow stockRow = snidStockTable.get(0);

		int tsStockStat = stockRow.getInt("ts_stock_stat");

		//是否已经确认
		boolean confirmFlag = params.existsAndNotEmpty(CONFIRM_ALREADY_TS) && "y".equals(params.getString(CONFIRM_ALREADY_TS));
		//判断是否已经盘点过
		if(!confirmFlag && tsStockStat == 1){
			
			String eamInfo = this.checkHelper.getColumnNameAndValue(stockRow, "eam_model_code");

			String tsFactDateStr = formatHelper.formatDateTime(stockRow.getDate("ts_fact_date"));

			String msg = this.messageHelper.getAsFormat("eam.msg.0468", new Object[] { eamInfo , stockRow.getString("ts_fact_by"), tsFactDateStr});
			throw new ClientConfirmException(CONFIRM_ALREADY_TS, msg);
		}
		
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "ts_code" });
		p.setObject("seq", stockRow.getObject("seq"));
		// The counts for this row's model detail (seq) are merged into the stock row so the client
		// can show taken and untaken totals.
		DataRow calRet = calTsQtyInfoOfSingleEamModel(p);
		stockRow.addAll(calRet);
		
		//将库存的物件信息带回参数
		params.setString("eam_model_code", stockRow.getString("eam_model_code"));
		params.setInt("eam_model_src", stockRow.getInt("eam_model_src"));
		params.setString("eam_model_name", stockRow.getString("eam_model_name"));
		
	}
	
	/**
	 * For: 保存之前的数据检验
	 */
	public void checkBeforeSave(DataRow params){
		
		//校验盘点单据
		DataRow eamTsHdRow = checkSelectBill(params);
		// Cached here so checkScanModelCode skips reloading the header and the save can update it
		// without another lookup.
		params.setObject("eam_ts_hd_row", eamTsHdRow);
		
		//校验扫描的物品
		this.checkScanModelCode(params);
		//校验物品
		this.checkSelSnidStock(params);
		//校验更新的数量
		this.checkInputQty(params);
	}
	
	/**
	 * For: 校验输入的盘点数量
	 */
	public void checkInputQty(DataRow params){
		// ts_fact_qty must be a number from zero up to DbConstants.AMOUNT_MAX_VALUE; wms.msg.0241
		// is the message key used when it is not.
		this.checkHelper.checkNumberDataRow(params, "ts_fact_qty",  "wms.msg.0241", 4096L, BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE);
	}
	
	/**
	 * For: 保存盘点
	 */
	@MasterTransactional
	public void saveTakeStockByQty(DataRow params) {
		
		// Expects the params left by checkBeforeSave: the same stock table, eam_ts_hd_row and
		// md_details_table.
		DataTable snidStockTable = params.getObject(SNID_STOCK_TABLE, DataTable.class);
		DataRow stockRow = snidStockTable.get(0);
		params.setObject("ds_eam_row", stockRow);
		
		//修改盘点单据状态
		this.updateEamTsHd(params);
		//添加盘点模型明细
		DataRow saveTsModelDtRet = this.addEamTsModelDt(params);
		//添加或者更新盘点存货明细
		this.addOrEditEamTsStockDt(params, saveTsModelDtRet);
		//盘点模型明细已存在时，将其标记为已盘点
		this.updateEamTsModelDt(params, saveTsModelDtRet);
			
		//保存之后，数据处理
		this.dealDataAfterSave(params);
		
		//传回前端
		params.remove("eam_ts_hd_row");
		// These internal rows are removed so they are not sent back with the rest of params.
		params.remove("ds_eam_row");
	}
	
	//保存之后，数据处理
	private void dealDataAfterSave(DataRow params){
		
		DataTable mdDtTable = params.getObject(MD_DETAILS_TABLE, DataTable.class);
		// The shown detail's seq decides whether the operator stays on the current model.
		DataRow selMdDtRow = mdDtTable.get(0);
		
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "ts_code" });
		p.setObject("seq", selMdDtRow.getObject("seq"));
		DataRow calRet = calTsQtyInfoOfSingleEamModel(p);
		long notTsTotalCount = calRet.getLong(NOT_TS_TOTAL_COUNT);
		
		//如果当前的明细还有没有盘点的，则不处理
		if(notTsTotalCount>0){
			return;
		}
		
		//如果当前的明细已经完全盘点，还有其他明细尚未盘点，则设置下一个明细
		DataTable tsModelDtTable = queryTsModelDt(params).getObject(MD_DETAILS_TABLE , DataTable.class);
		
		// The detail list comes from queryTsModelDt, so only details in the same store and allowed
		// stores are candidates for the next model.
		DataTable notTsCountTable = this.queryNotTsCountOfTsDt(params, tsModelDtTable);
		
		//是否存在其他未盘点的明细
		Optional<DataRowImpl> notTsOpt = notTsCountTable.stream().filter(e->{
			// Skips the current seq; the first remaining detail with untaken rows becomes the next
			// one shown.
			return e.getLong("not_ts_count")>0
		        && e.getLong("seq")!=selMdDtRow.getLong("seq");
		}).findFirst();
		
		if(notTsOpt.isPresent()){
			DataRow notTsRow = notTsOpt.get();
			Optional<DataRowImpl> nextModelDtOpt = tsModelDtTable.stream().filter(e->{
				return e.getLong("seq")==notTsRow.getLong("seq");
			}).findFirst();
			
			// A count row whose seq is missing from the detail list ends the bill in the same way
			// as having no untaken detail.
			if(nextModelDtOpt.isPresent()){
				DataTable newEamDetailsTable = new DataTable();
				newEamDetailsTable.add(nextModelDtOpt.get());
				params.setObject(MD_DETAILS_TABLE, newEamDetailsTable);
			}else{
				//如果单据中所有的物品都已经盘点完成
				params.setString("all_hd_done", "y");
			}
		}else{
			//如果单据中所有的物品都已经盘点完成
			params.setString("all_hd_done", "y");
		}
	}
	
	//查询盘点单中各明细未盘点的数量
	private DataTable queryNotTsCountOfTsDt(DataRow params, DataTable tsModelDtTable) {
		
		List<Long> seqList = tsModelDtTable.stream().map(e -> {
			return e.getLong("seq");
		}).distinct().collect(Collectors.toList());

		// Only seqs with at least one untaken row come back, because the count is grouped after
		// filtering on state 0; fully taken details have no row at all.
		String sql = " select count(1) not_ts_count,a.seq \n"
		+" from eam_ts_stock_dt a where a.org_code=:org_code and a.ts_code=:ts_code and a.ts_stock_stat=0 "
		+" and a.seq in (:seq_list) "
		+" group by a.seq";
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "ts_code" });
		p.setObject("seq_list", seqList);

		DataTable countTable = this.masterDaoHelper.select(sql, p);

		return countTable;
	}
	
	//添加或者修改盘点存货明细
	private void addOrEditEamTsStockDt(DataRow params, DataRow saveTsModelDtRet) {
	
		// ds_eam_row is the selected stock row set by saveTakeStockByQty.
		DataRow daEamRow = params.getObject("ds_eam_row", DataRow.class);
		
		long curModelDtSeq = saveTsModelDtRet.getLong("cur_model_dt_seq");
		
		String sql = "select a.* \n"
			       + "from eam_ts_stock_dt a \n"
		           + "where org_code = :org_code and ts_code = :ts_code \n"
		           + " and eam_model_src = :eam_model_src \n"
		           + " and eam_stock_id = :eam_stock_id \n"; 
		
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "ts_code" });
		BsUtils.setColumnCodeAndValueFromRow(p, daEamRow, new String[] { "eam_model_src", "eam_stock_id" });
		// A bill has at most one line per stock id and model source here; selectOne takes the
		// first match.
		DataRow existsTsStockRow = this.masterDaoHelper.selectOne(sql, p);
		if(existsTsStockRow== null){
			
			DataRow insertRow = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(insertRow, params, new String[] { "org_code", "ts_code" });
			insertRow.setObject("seq", curModelDtSeq);

			sql = "select max(sub_seq) sub_seq from eam_ts_stock_dt where org_code = :org_code and ts_code = :ts_code and seq=:seq ";
			p.clear();
			BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "ts_code" });
			p.setObject("seq", curModelDtSeq);
			DataRow maxSeqRow = this.masterDaoHelper.selectOne(sql, p);
			
			long subSeq = 1;
			// The next sub_seq is the largest within this model detail plus 1, starting at 1 for
			// an empty detail; for example, a max of 4 gives 5.
			if (maxSeqRow != null && maxSeqRow.existsAndNotEmpty("sub_seq")) {
				subSeq = maxSeqRow.getLong("sub_seq") + 1;
			}
			insertRow.setObject("sub_seq", subSeq);
			
			BsUtils.setColumnCodeAndValueFromRow(insertRow, daEamRow, new String[] { "eam_model_src","store_code","eam_model_code", "eam_stock_id","storesub_code","storerack_code","storeloc_code"});
			// The book quantity comes from the live stock row at save time; diff is counted minus
			// book, for example 8 counted against 10 gives -2.
			int sysQty = daEamRow.getInt("eam_qty");
			insertRow.setObject("sys_qty", sysQty);
			insertRow.setObject("ts_fact_qty", params.getObject("ts_fact_qty"));
			insertRow.setObject("ts_fact_by", requestHelper.getUser().getUserCode());
			insertRow.setObject("ts_fact_date", this.masterDaoHelper.getServerDateTime());
			insertRow.setObject("diff_qty", NumberUtils.subtract(insertRow.getNumeric("ts_fact_qty"), sysQty));
			// The line is written as taken straight away, so it leaves the untaken counts at once.
			insertRow.setObject("ts_stock_stat", 1);
			this.masterDaoHelper.insertTable("eam_ts_stock_dt", insertRow);
			
			//插入日志
			DataRow logRow = new DataRowImpl();
			logRow.setString("log_type", "a");
			logRow.setObject("log_data", insertRow);
			logRow.setString("doc_code", insertRow.getString("eam_stock_id"));
			// The insert log uses the stock id as its document code.
			this.masterDaoHelper.insertImsLog(logRow);
		}else{
			//进行更新
			DataRow updateRow = DataRowImpl.create();
			updateRow.setObject("ts_fact_qty", params.getObject("ts_fact_qty"));
			// On update, diff uses the sys_qty already stored on the line, not the current stock
			// quantity, so later stock movements do not change the book figure.
			updateRow.setObject("diff_qty", NumberUtils.subtract(updateRow.getNumeric("ts_fact_qty"), existsTsStockRow.getNumeric("sys_qty")));
			updateRow.setObject("ts_stock_stat", 1);
			updateRow.setObject("ts_fact_by", requestHelper.getUser().getUserCode());
			updateRow.setObject("ts_fact_date", this.masterDaoHelper.getServerDateTime());
			
			// The stored row supplies the old values of the key columns and of each changed column
			// for the update.
			BsUtils.setOldColumnCodeAndValueFromRow(updateRow, existsTsStockRow, new String[]{"ts_code", "seq", "sub_seq", "org_code", "ts_fact_qty", "diff_qty", "ts_stock_stat", "ts_fact_by"});
			this.masterDaoHelper.updateTable("eam_ts_stock_dt", updateRow);
			
			//插入更新日志
			DataRow logRow = new DataRowImpl();
			logRow.setString("log_type", "a");
			logRow.setObject("log_data", updateRow);
			logRow.setString("doc_code", existsTsStockRow.getString("eam_stock_id"));
			this.masterDaoHelper.insertImsLog(logRow);
		}
	}
	
	//盘点模型明细已存在且未标记已盘点时，更新eam_ts_model_dt的is_bts
	private void updateEamTsModelDt(DataRow params, DataRow saveTsModelDtRet){
		
		String needUpdateModelDt = saveTsModelDtRet.getString("need_update_model_dt");
		// Only details that existed before this save need updating; a detail inserted by
		// addEamTsModelDt is already written with is_bts "y".
		if(!"y".equals(needUpdateModelDt)){
			return;
		}
		
		DataRow curTsModelDtRow  = saveTsModelDtRet.getObject("cur_ts_model_dt_row", DataRow.class);
		
		// Skips the write when the detail is already marked, so repeated counts of the same model
		// do no extra update.
		if(!"y".equals(curTsModelDtRow.getString("is_bts"))){
			DataRow updateRow = DataRowImpl.create();
			updateRow.setObject("is_bts", "y");
			BsUtils.setOldColumnCodeAndValueFromRow(updateRow, curTsModelDtRow, new String[]{"ts_code", "seq", "org_code", "is_bts"});
			this.masterDaoHelper.updateTable("eam_ts_model_dt", updateRow);
		}
	}
	
	//在eam_ts_model_dt中增加一行数据，备注：如果存在则不添加
	private DataRow addEamTsModelDt(DataRow params) {

		// A detail is identified by org, bill, model source, store and model code, all taken from
		// params or the selected stock row.
		DataRow daEamRow = params.getObject("ds_eam_row", DataRow.class);

		DataRow result = DataRowImpl.create();

		long curModelDtSeq = 0;
		String needUpdateModelDt = "n";

		String sql = "select org_code, ts_code, seq, eam_model_src,eam_model_code, store_code, sys_qty, ts_fact_qty, diff_qty,is_bts \n"
				+ "from eam_ts_model_dt \n" + "where org_code = :org_code and ts_code = :ts_code \n"
				+ " and eam_model_src = :eam_model_src \n" + " and store_code = :store_code \n"
				+ " and eam_model_code = :eam_model_code";
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, params, new String[] { "org_code", "ts_code" });
		BsUtils.setColumnCodeAndValueFromRow(p, daEamRow,
				new String[] { "eam_model_src", "store_code", "eam_model_code" });
		DataRow tsModelDtRow = this.masterDaoHelper.selectOne(sql, p);
		if (tsModelDtRow == null) {
			
			DataRow insertRow = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRow(insertRow, params, new String[] { "org_code", "ts_code" });
			BsUtils.setColumnCodeAndValueFromRow(insertRow, daEamRow,
					new String[] { "eam_model_src", "store_code", "eam_model_code" });
			insertRow.setString("is_bts", "y");

			sql = "select max(seq) seq from eam_ts_model_dt where org_code = :org_code and ts_code = :ts_code ";
			// The next seq is the bill-wide maximum plus 1, starting at 1 for a bill with no
			// details.
			DataRow maxSeqRow = this.masterDaoHelper.selectOne(sql, p);
			long seq = 1;
			if (maxSeqRow != null && maxSeqRow.existsAndNotEmpty("seq")) {
				seq = maxSeqRow.getLong("seq") + 1;
			}
			insertRow.setObject("seq", seq);

			// A new detail starts with the selected stock row's quantity as book quantity and the
			// entered count as its actual.
			insertRow.setObject("sys_qty", daEamRow.getObject("eam_qty"));
			insertRow.setObject("ts_fact_qty", params.getObject("ts_fact_qty"));
			insertRow.setObject("diff_qty",
					NumberUtils.subtract(insertRow.getNumeric("ts_fact_qty"), insertRow.getNumeric("sys_qty")));

			this.masterDaoHelper.insertTable("eam_ts_model_dt", insertRow);
			
			curModelDtSeq = seq;
			
		} else {
			// An existing detail keeps its quantities here; only its seq and the row itself are
			// handed on for the stock line and the is_bts update.
			curModelDtSeq = tsModelDtRow.getLong("seq");
			needUpdateModelDt = "y";
			result.setObject("cur_ts_model_dt_row", tsModelDtRow);
		}

		// The returned row carries the seq for addOrEditEamTsStockDt and the update flag for
		// updateEamTsModelDt.
		result.setObject("cur_model_dt_seq", curModelDtSeq);
		result.setObject("need_update_model_dt", needUpdateModelDt);
		return result;
	}

	//修改盘点单状态
	private void updateEamTsHd(DataRow params) {
		
		DataRow eamTsHdRow = params.getObject("eam_ts_hd_row", DataRow.class);

		// 修改状态
		DataRow updateRow = DataRowImpl.create();
		// Every save sets the header state to 2, including when it is already 2, which
		// checkSelectBill also accepts.
		updateRow.setObject("ts_stat", 2);
		BsUtils.setOldColumnCodeAndValueFromRow(updateRow, eamTsHdRow, new String[] { "org_code", "ts_code", "ts_stat" });
		this.masterDaoHelper.updateTable("eam_ts_hd", updateRow);
		
		//插入日志
		DataRow logRow = new DataRowImpl();
		// Header changes are logged with type "m" and the bill code, unlike the stock-line logs.
		logRow.setString("log_type", "m");
		logRow.setObject("log_data", updateRow);
		logRow.setString("doc_code", params.getString("ts_code"));
		this.masterDaoHelper.insertImsLog(logRow);
	}
}
