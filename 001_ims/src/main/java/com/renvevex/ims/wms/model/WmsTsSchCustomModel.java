/*
 * Maintains cyclic stock-take schedules (wms_ts_sch rows with tss_type 2) and their scope rows
 * (wms_ts_sch_rg), and turns a schedule into a stock-take document on submit. Schedule and scope
 * edits pass through before-row hooks that generate codes, check dates and validate locations and
 * SKUs; afterUpdate then rejects scope rows that duplicate or overlap others. submit drives
 * submitRow, which loads the schedule and shared parameters, creates the header, inserts LPN
 * detail, per-material totals, locks and flag rows in that order, then stores the header and marks
 * the schedule as used. getHotMtrlDt is a separate query endpoint over material transactions.
 */
package com.renvevex.ims.wms.model;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.UnsupportedDbException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.SubmitOperation;
import com.renvevex.ims.fa.web.dao.util.UpdateRelationVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Registered as data model "wms/wmsTsSchCustom"; the master row is a schedule and each one holds a
 * wms_ts_sch_rg sub-table of scope rows keyed by org_code, tss_code and seq.
 */
@DataModel(value = "wms/wmsTsSchCustom")
public class WmsTsSchCustomModel extends MasterDataModel implements SubmitOperation {

	/**
	 * Generates the next document codes, for both the schedule's tss_code and the stock-take's
	 * ts_code.
	 */
	@Autowired
	private BsService bsService;
	/**
	 * Supplies ts_lock_type, which decides whether locks are written per scope row or per counted
	 * LPN.
	 */
	@Autowired
	private WmsStrategyService wmsStrategyService;

	/**
	 * Sets up the master query, defaults and relation rules, then the scope sub-model; the query's
	 * named parameters and the column lists here are what the framework binds when it loads and
	 * saves rows.
	 */
	public WmsTsSchCustomModel() {
		setModelCode("wms_ts_sch_custom");
		setTableName("wms_ts_sch");
		StringBuilder sb = new StringBuilder();
		sb.append("select wms_ts_sch.*, \n");
		sb.append("ims_org.org_name, \n");
		sb.append("vi_created_name.created_name, \n");
		sb.append("vi_updated_name.updated_name \n");
		sb.append("from wms_ts_sch \n");
		sb.append("left join ims_org on wms_ts_sch.org_code = ims_org.org_code\n");
		sb.append("left join wms_ts_hd on wms_ts_sch.org_code = wms_ts_hd.org_code and \n");
		sb.append("wms_ts_sch.tss_code = wms_ts_hd.tss_code \n");
		sb.append("left join vi_created_name on wms_ts_sch.created_by=vi_created_name.user_code\n");
		sb.append("left join vi_updated_name on wms_ts_sch.updated_by=vi_updated_name.user_code\n");
		// Only type-2 schedules are visible through this model, which matches the tss_type default
		// set for new rows below.
		sb.append("where wms_ts_sch.tss_type = 2 ");
		setBaseSelectSql(sb.toString());
		// tss_code is listed as an auto-code column, but on insert checkBeforeUpdateRowForWmsTsSch
		// also fills it from the WMS_TSS_CODE rule.
		setAutoCodeColumns("tss_code");
		setUpdateWhereColumns("tss_bdate", "tss_edate");
		// 默认值提供者
		setDefaultValueProvider(values -> {
			// New schedules start with is_create_ts 'n'; submitRow flips it to 'y' once a document
			// is created from the schedule.
			values.setString("is_create_ts", "n");// 是否创建单据
			values.setInt("tss_lp_opt", 1);// LPN选项
			values.setInt("div_store", 1);// 拆分仓库
			values.setString("is_valid", "y");// 是否有效
			values.setInt("tss_type", 2);
			values.setInt("lp_type", 1);
		});

		// 组织验证
		addVerificationRule(new UpdateRelationVerificationRule("org_code",
			"ims_org", CoreUtils.bitOr(9L)));

		// The scope sub-model; its rows narrow the stock to be counted, and an empty column in a
		// row means no restriction on that column.
		SubDataModel rgDataModel = new SubDataModel("wms_ts_sch_rg");
		StringBuilder sbSubSql = new StringBuilder();
		sbSubSql.append("select wms_ts_sch_rg.*,\n");
		sbSubSql.append("bs_mtrl.mtrl_name, bs_mtrl.mtrl_desc, bs_mtrl.is_use_sku, \n");
		sbSubSql.append("bs_storesub.storesub_name, bs_storerack.storerack_name, \n");
		sbSubSql.append("bs_store.store_name,\n");
		sbSubSql.append("bs_cust.cust_name,\n");
		sbSubSql.append("bs_mtrl_sku_hd.sku_name,\n");
		sbSubSql.append("ims_org.org_name,\n");
		sbSubSql.append("vi_created_name.created_name,\n");
		sbSubSql.append("vi_updated_name.updated_name\n");
		sbSubSql.append("from wms_ts_sch_rg\n");
		sbSubSql.append("left join bs_mtrl on bs_mtrl.org_code = wms_ts_sch_rg.org_code \n");
		sbSubSql.append("and bs_mtrl.mtrl_code = wms_ts_sch_rg.mtrl_code \n");
		sbSubSql.append("left join bs_storesub on bs_storesub.org_code = wms_ts_sch_rg.org_code \n");
		sbSubSql.append("and bs_storesub.store_code = wms_ts_sch_rg.store_code \n");
		sbSubSql.append("and bs_storesub.storesub_code = wms_ts_sch_rg.storesub_code \n");
		sbSubSql.append("left join bs_storerack on bs_storerack.org_code = wms_ts_sch_rg.org_code \n");
		sbSubSql.append("and bs_storerack.store_code = wms_ts_sch_rg.store_code \n");
		sbSubSql.append("and bs_storerack.storerack_code = wms_ts_sch_rg.storerack_code \n");
		sbSubSql.append("left join bs_storeloc on bs_storeloc.org_code = wms_ts_sch_rg.org_code \n");
		sbSubSql.append("and bs_storeloc.store_code = wms_ts_sch_rg.store_code \n");
		sbSubSql.append("and bs_storeloc.storerack_code = wms_ts_sch_rg.storerack_code \n");
		sbSubSql.append("and bs_storeloc.storeloc_code = wms_ts_sch_rg.storeloc_code \n");
		sbSubSql.append("left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code = wms_ts_sch_rg.org_code \n");
		sbSubSql.append("and bs_mtrl_sku_hd.sku_code = wms_ts_sch_rg.sku_code and bs_mtrl_sku_hd.mtrl_code = wms_ts_sch_rg.mtrl_code \n");
		sbSubSql.append("left join ims_org on wms_ts_sch_rg.org_code = ims_org.org_code \n");
		sbSubSql.append("left join bs_store on wms_ts_sch_rg.org_code = bs_store.org_code \n");
		sbSubSql.append("and wms_ts_sch_rg.store_code = bs_store.store_code \n");
		sbSubSql.append("left join bs_cust on wms_ts_sch_rg.cust_code = bs_cust.cust_code \n");
		sbSubSql.append("left join vi_created_name on wms_ts_sch_rg.created_by=vi_created_name.user_code\n");
		sbSubSql.append("left join vi_updated_name on wms_ts_sch_rg.updated_by=vi_updated_name.user_code\n");
		// The scope rows are loaded per parent, bound to the schedule's own tss_code and org_code.
		sbSubSql.append("where wms_ts_sch_rg.tss_code=:tss_code and wms_ts_sch_rg.org_code=:org_code");
		rgDataModel.setBaseSelectSql(sbSubSql.toString());

		//评审范围验证规则
		rgDataModel.addVerificationRule(new UpdateRelationVerificationRule("store_code", "bs_store",
			CoreUtils.bitOr(66057L), "store_name"));

		//存储模块-主数据模型
		rgDataModel.addVerificationRule(new UpdateRelationVerificationRule("storesub_code",
			"bs_storesub", CoreUtils.bitOr(9L), "storesub_name"));
		rgDataModel.addVerificationRule(new UpdateRelationVerificationRule("storerack_code",
			"bs_storerack", CoreUtils.bitOr(9L), "storerack_name"));
		rgDataModel.addVerificationRule(new UpdateRelationVerificationRule("storeloc_code",
			"bs_storeloc", CoreUtils.bitOr(9L)));

		//物料模块-主数据模型
		rgDataModel.addVerificationRule(new UpdateRelationVerificationRule("mtrl_code",
			"bs_mtrl", CoreUtils.bitOr(11L), "mtrl_name", "mtrl_desc", "is_use_sku"));
		rgDataModel.addVerificationRule(new UpdateRelationVerificationRule("cust_code",
			"bs_cust", CoreUtils.bitOr(11L), "cust_name"));
		addVerificationRule(new UpdateRelationVerificationRule("sku_code",
			"bs_mtrl_sku_hd", CoreUtils.bitOr(32777L), "sku_name"));

		// seq is numbered per schedule starting from 1; the conflict checks look rows up by seq,
		// so it must stay unique within a schedule.
		rgDataModel.setAutoIncColumnCode("seq");
		rgDataModel.setAutoIncBaseNum(1);
		rgDataModel.setUpdateWhereColumns("mtrl_code", "store_code", "storesub_code",
			"storerack_code", "storeloc_code", "cust_code", "sku_code");
		// Registering the sub-model lets each saved schedule carry its scope rows as the nested
		// "wms_ts_sch_rg" table that afterUpdate walks.
		add(rgDataModel);
	}

	/**
	 * 生成盘点单
	 * @param params 参数
	 * @return 结果
	 */
	@Override
	public DataRow submit(final Params params) {
		// Hands the request to the framework's submit flow, which calls submitRow below with the
		// parameters.
		return super.internalSubmit(params);
	}

	/**
	 * 查询爆款商品
	 * @param params 参数
	 * @return 结果
	 */
	@ResponseBody
	@RequestMapping(value = "/getHotMtrlDt", method = RequestMethod.POST)
	public DataTable getHotMtrlDt(final @RequestBody Params params) {
		// POST endpoint; it only delegates, so all checks live in the private method.
		return internalGetHotMtrlDt(params);
	}

	private DataTable internalGetHotMtrlDt(DataRow params) {
		// org_code and io_type must both be present; the org is then checked for select rights
		// before any query runs.
		checkHelper.checkDataRow(params, new String[]{"org_code", "io_type"}, 3L);
		// 账套验证
		authorityHelper.checkUrl("select", params.getString("org_code"));
		checkHelper.checkDateDataRow(params, "pmn_mp_bdate", 3L);
		// The end date is checked against pmn_mp_bdate, so the range must be valid before it
		// reaches the SQL.
		checkHelper.checkDateDataRow(params, "pmn_mp_edate",
			4101L,
			params.getDate("pmn_mp_bdate"));
		StringBuilder sb = new StringBuilder();
		sb.append("select a.*,b.store_name,c.mtrl_name,c.mtrl_desc \n");
		sb.append("from ( \n");
		// Returns one row per org, store and material that had a matching transaction in the
		// range, with the latest trx_date as max_trx_date; io_type is bound into an IN list.
		sb.append("select org_code,store_code,mtrl_code,max(trx_date) max_trx_date \n");
		sb.append("from bs_mtrl_tran \n");
		sb.append("where org_code=:org_code \n");
		sb.append("and io_type in (:io_type) \n");
		sb.append("and trx_date between :pmn_mp_bdate and :pmn_mp_edate \n");
		sb.append("group by store_code,mtrl_code,org_code ) a \n");
		sb.append("inner join bs_store b on a.org_code = b.org_code and a.store_code = b.store_code \n");
		sb.append("inner join bs_mtrl c on a.org_code = c.org_code and a.mtrl_code = c.mtrl_code \n");
		sb.append("where b.is_valid='y' and c.is_valid='y' and b.is_virtual ='n' \n");
		// The inner joins drop materials and stores that no longer exist, and the filter keeps
		// only valid materials in valid, non-virtual stores.
		return masterDaoHelper.select(sb.toString(), params);
	}

	/**
	 * 生成盘点单
	 * @param insertedRow 当前更改的行
	 * @param params 用户操作模型内的参数
	 */
	@Override
	protected void submitRow(final DataRow insertedRow, final DataRow params) {
		// Every later step reads keys, dates, user and codes from this one schedule row, so it
		// must be built first; it also throws when a document already exists for the schedule or
		// it has no scope rows.
		final DataRow wmsTsSchRow = this.checkStockTakeStartParams(params);
		final DataRow wmsTsHdRow = wmsTsSchRow.getObject("wms_ts_hd", DataRow.class);
		// The order matters: the material rows are sums over the LPN rows, lock type other than 1
		// copies the LPN rows, and the flag rows read distinct materials from the material rows.
		this.insertTsLpnData(wmsTsSchRow); // 先生成单据明细
		this.insertTsMtrlData(wmsTsSchRow); // 再生成 按物料表
		this.insertTsLockData(wmsTsSchRow); // 生成物料上锁
		this.insertBsMtrlOptFgData(wmsTsSchRow);//生成标志位

		// The header is inserted only after all detail rows, so a failure in any earlier step
		// leaves no header for the schedule.
		masterDaoHelper.insertTable("wms_ts_hd", wmsTsHdRow);
		// 修改盘点计划状态[已创建盘点]
		DataRow updateTsSchParams = DataRowImpl.create();
		// The keys and the current is_create_ts are set as the row's old values, so the update
		// targets this schedule while the new value becomes 'y'.
		BsUtils.setOldColumnCodeAndValueFromRow(updateTsSchParams, wmsTsSchRow,
			"org_code", "tss_code", "is_create_ts");
		updateTsSchParams.setString("is_create_ts", "y");
		masterDaoHelper.updateTable("wms_ts_sch", updateTsSchParams);

		//插入IMS_LOG
		insertTsImsLog(wmsTsHdRow);
	}

	/**
	 * Writes one bs_mtrl_opt_fg row per distinct material in the new document, with opt_times 1
	 * and the schedule code as ref_code.
	 */
	private void insertBsMtrlOptFgData(DataRow queryParams) {
		String orgCode = queryParams.getString("org_code");
		String tssCode = queryParams.getString("tss_code");
		// ts_code comes from the schedule row, where checkStockTakeStartParams stored the
		// generated code, so only this document's materials are read.
		String querySql = "select distinct mtrl_code from wms_ts_mtrl_dt where org_code =:org_code and ts_code =:ts_code";
		DataTable wmsTsMtrlDt = masterDaoHelper.select(querySql, queryParams);
		List<DataRow> insertOptMtrlList = new ArrayList<>(16);
		wmsTsMtrlDt.forEach(tsMtrlRow -> {
			DataRow addRow = DataRowImpl.create();
			addRow.setLong("opt_times", 1L);
			addRow.setString("org_code", orgCode);
			addRow.setString("ref_code", tssCode);
			addRow.setString("mtrl_code", tsMtrlRow.getString("mtrl_code"));
			insertOptMtrlList.add(addRow);
		});
		// The whole list goes in one insert call; when the document has no material rows the list
		// is empty.
		masterDaoHelper.insertTable("bs_mtrl_opt_fg", insertOptMtrlList);
	}

	/**
	 * Logs the header as log type "a" with the document code, so the log holds the header as it
	 * was inserted.
	 */
	private void insertTsImsLog(DataRow wmsTsHdRow) {
		DataRow logRow = new DataRowImpl();
		logRow.setString("log_type", "a");
		logRow.setObject("log_data", wmsTsHdRow);
		logRow.setString("doc_code", wmsTsHdRow.getString("ts_code"));
		masterDaoHelper.insertImsLog(logRow);
	}

	/**
	 * Builds the header row and also leaves cut_ts_code on the schedule row, where the insert
	 * statements use it as the prefix of every global_id.
	 */
	private DataRow createWmsTsHdRow(DataRow wmsTsSchRow) {
		DataRow createParams = DataRowImpl.create();
		createParams.setString("org_code", wmsTsSchRow.getString("org_code"));
		createParams.setString("dn_rule_code", "WMS_TS_CODE");
		String tsCode = bsService.createCode(createParams);// 产生下一个编码
		//<b>这里来分段出生成的code，用于作为前缀删除</b>
		DataRow bsCodeHdRow = checkHelper.checkData("bs_code_hd", createParams, 1L);
		int startIndex = DataRowUtils.getStringOrDef(bsCodeHdRow, "prefix", "").length();
		// A missing prefix counts as empty, so the whole code is kept; e.g. code "TS0000012" with
		// prefix "TS" gives startIndex 2 and cut_ts_code "0000012".
		wmsTsSchRow.setString("cut_ts_code", tsCode.substring(startIndex));
		// The trimmed part may be at most 13 characters; the error reports the allowed ts_code
		// length as prefix length plus 13, e.g. 2 + 13 = 15.
		if (wmsTsSchRow.getString("cut_ts_code").length() > 13) {
			throw new BusinessException(messageHelper.getAsFormat(
				"common.column.value.out.range",
				messageHelper.getColumn("ts_code"), startIndex + 13));
		}

		// The header starts from the schedule's org_code and tss_code, which is what
		// checkWmsTsHdRow later looks for.
		DataRow wmsTsHdRow = BsUtils.deepCopyColumnValueRow(wmsTsSchRow, "org_code", "tss_code");
		wmsTsHdRow.setString("ts_code", tsCode);
		wmsTsHdRow.setString("ts_name", wmsTsSchRow.getString("tss_name"));
		wmsTsHdRow.setInt("ts_stat", 1); // 新建
		wmsTsHdRow.setInt("un_ts_type", 1); // 非盲点
		wmsTsHdRow.setInt("ts_type", 2); // 循环盘点
		// 以下字段都是建单信息
		wmsTsHdRow.setString("bof_by", requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : null);
		// bof_by is null when there is no user on the request; the creation time is the database
		// server time, not the local clock.
		wmsTsHdRow.setDate("bof_tdate", masterDaoHelper.getServerDateTime());
		return wmsTsHdRow;
	}

	/**
	 * Runs each generated insert repeatedly until a run inserts fewer than page_size rows, so a
	 * large scope is copied in batches of at most page_size LPNs.
	 */
	private void insertTsLpnData(final DataRow wmsTsParams) {
		//一次执行更新的最大记录数
		int pageSize = paramHelper.getInt("query_max_record_count");
		// Stored on the row because each statement binds :page_size inside its stock subquery.
		wmsTsParams.setInt("page_size", pageSize);
		List<String> insertTsLpnSqlList = this.getQueryStockByTsRgSql(wmsTsParams);
		insertTsLpnSqlList.forEach(insertSql -> {
			int updateSize;
			// Each run skips LPNs that already have an unposted wms_ts_lpn_dt row in the date
			// window, so the rows from earlier runs are not picked again. max_rw keeps growing
			// across all statements and offsets the row numbers in global_id; e.g. page size 500
			// with 500 then 120 rows leaves max_rw 620 and stops.
			do {
				if (wmsTsParams.notExists("max_rw")) {
					wmsTsParams.setInt("max_rw", 0);
				}
				//update返回更新成功的记录数
				updateSize = masterDaoHelper.update(insertSql, wmsTsParams);
				//根据更新成功的记录数视来更新max_rw字段，供下次生成global_id使用
				wmsTsParams.setInt("max_rw", wmsTsParams.getInt("max_rw") + updateSize);
			} while (updateSize == pageSize);
		});
	}

	/**
	 * Counts this document's LPN rows inside the the_date to end_date window; the count is both a
	 * guard and the offset for the material rows' global_id.
	 */
	private void insertTsMtrlData(DataRow queryParams) {
		StringBuilder sb = new StringBuilder();
		sb.append("select count(*) start_num from wms_ts_lpn_dt \n");
		sb.append("where ts_code =:ts_code and org_code =:org_code \n");
		sb.append("and created_date between :the_date and :end_date");
		DataRow resultRow = masterDaoHelper.selectOne(sb.toString(), queryParams);
		int startNum = resultRow.getInt("start_num");
		// No LPN row means the scope matched no stock, so the document is rejected with the
		// schedule code.
		if (startNum == 0) {
			throw new BusinessException(
				messageHelper.getAsFormat("wms.msg.1366", queryParams.getString("tss_code")));
		}
		// Copies start_num into the parameters so :start_num below can be bound.
		queryParams.addAll(resultRow);
		// Groups LPN rows by store, material and seq: sys_qty and diff_qty are summed and bof_num
		// counts LPNs. global_id is cut_ts_code joined to the row number plus start_num; e.g. 620
		// LPN rows make the first material id cut_ts_code followed by 621, after the LPN ids.
		String insertTsMtrlSql = "insert into wms_ts_mtrl_dt ( \n" +
			" global_id,org_code,ts_code,seq,mtrl_code,store_code,sys_qty,ts_fact_qty,diff_qty,is_bts, \n" +
			" bof_num,eof_num,created_by, created_date,updated_by,updated_date \n" +
			") \n" +
			"select :cut_ts_code || (row_number () over (order by a.store_code,a.mtrl_code) + :start_num) global_id,\n" +
			" :org_code org_code,:ts_code ts_code,seq,mtrl_code,store_code,sys_qty, \n" +
			" 0 ts_fact_qty,diff_qty,'n' is_bts,bof_num,0 eof_num, \n" +
			" :ts_user created_by,:ts_date created_date,:ts_user updated_by,:ts_date updated_date \n" +
			" from ( \n" +
			" select seq,mtrl_code,store_code,sum(sys_qty) sys_qty,sum(diff_qty) diff_qty,count(1) bof_num \n" +
			" from wms_ts_lpn_dt \n" +
			" where org_code=:org_code and ts_code=:ts_code  \n" +
			" and created_date between :the_date and :end_date \n" +
			" group by store_code,mtrl_code,seq  ) a ";
		// Runs as one insert-select; the LPN rows it reads were written earlier in this submit.
		masterDaoHelper.update(insertTsMtrlSql, queryParams);
	}

	/**
	 * Chooses what to lock from ts_lock_type, which checkStockTakeStartParams set from the
	 * strategy service.
	 */
	private void insertTsLockData(final DataRow wmsTsParams) {
		String insertTsLockSql;
		// Type 1 locks whole scope ranges, one lock per scope row, reusing the scope row's
		// global_id for both id columns.
		if (1 == wmsTsParams.getInt("ts_lock_type")) {
			insertTsLockSql = "insert into wms_ts_lock( \n" +
				" global_id, ts_lock_id, org_code, ts_code, mtrl_code, store_code, storesub_code, \n" +
				" storerack_code, storeloc_code,cust_code, sku_code, \n" +
				" created_by, created_date, updated_by, updated_date ) \n" +
				"select global_id, global_id ts_lock_id, org_code,:ts_code ts_code,mtrl_code, store_code, \n" +
				" storesub_code, storerack_code, storeloc_code,cust_code, sku_code, \n" +
				" :ts_user created_by, \n" +
				" :ts_date created_date, \n" +
				" :ts_user updated_by, \n" +
				" :ts_date updated_date \n" +
				" from wms_ts_sch_rg where org_code =:org_code and tss_code =:tss_code \n";
		} else {
			// Any other type locks each counted LPN of this document, reusing the LPN row's
			// global_id.
			insertTsLockSql = "insert into wms_ts_lock ( \n" +
				" global_id,ts_lock_id,org_code,ts_code,lpn_id, \n" +
				" created_by,created_date,updated_by,updated_date ) \n" +
				"select global_id,global_id ts_lock_id,org_code,ts_code,lpn_id, \n" +
				" :ts_user created_by , \n" +
				" :ts_date created_date , \n" +
				" :ts_user updated_by , \n" +
				" :ts_date updated_date \n" +
				" from wms_ts_lpn_dt \n" +
				" where org_code =:org_code and ts_code =:ts_code \n" +
				" and created_date between :the_date and :end_date \n";
		}
		masterDaoHelper.update(insertTsLockSql, wmsTsParams);
	}

	/**
	 * Builds one insert-select per distinct scope row shape, each copying matching free stock into
	 * wms_ts_lpn_dt; the statements share the page_size and max_rw parameters that insertTsLpnData
	 * updates.
	 */
	private List<String> getQueryStockByTsRgSql(DataRow dataRow) {
		// 静态上锁的物料
		Map<String, DataRowImpl> staticTsLockMtrlMap = new HashMap<>(16);

		// 综合评审范围条件
		DataTable wmsTsSchRg = dataRow.getObject("wms_ts_sch_rg", DataTable.class);
		// A set, so two scope rows that produce the same clause text give a single statement.
		Set<String> whereSqlSet = new HashSet<>(16);

		// Becomes true when any scope row uses location, area or rack; the bs_storeloc join is
		// then added to every statement, since the clauses read storesub and storerack from alias
		// d.
		boolean joinBsStorelocFlg = false;
		for (DataRow rgRow : wmsTsSchRg.getRows()) {
			// Checked again here because other schedules may have created documents since this
			// scope was saved.
			checkCurrentRowConflictWithOtherRow(rgRow);
			// Each clause keeps stock rows that match some scope row of this schedule with the
			// same pattern: a filled column must equal the stock value and an empty column must be
			// null in the scope row.
			StringBuilder whereSql = new StringBuilder(" and exists( select 1 from wms_ts_sch_rg x \n");
			whereSql.append("where a.org_code = x.org_code and x.tss_code=:tss_code \n");
			// SKU is only matched together with a material; without a material the scope row must
			// have neither.
			if (rgRow.existsAndNotEmpty("mtrl_code")) {
				whereSql.append("and x.mtrl_code = a.mtrl_code \n");
				// 物料的sku
				if (rgRow.existsAndNotEmpty("sku_code")) {
					whereSql.append("and x.sku_code = a.sku_code \n");
				} else {
					whereSql.append("and x.sku_code is null \n");
				}
			} else {
				whereSql.append("and x.mtrl_code is null \n");
				whereSql.append("and x.sku_code is null \n");
			}
			// 仓库
			if (rgRow.existsAndNotEmpty("store_code")) {
				whereSql.append("and x.store_code = a.store_code \n");
			} else {
				whereSql.append("and x.store_code is null \n");
			}
			// 库位
			if (rgRow.existsAndNotEmpty("storeloc_code")) {
				joinBsStorelocFlg = true;
				whereSql.append("and x.storeloc_code = a.storeloc_code \n");
			} else {
				whereSql.append("and x.storeloc_code is null \n");
			}
			// 货架区域
			if (rgRow.existsAndNotEmpty("storesub_code")) {
				joinBsStorelocFlg = true;
				whereSql.append("and x.storesub_code = d.storesub_code \n");
			} else {
				whereSql.append("and x.storesub_code is null \n");
			}
			// 货架
			if (rgRow.existsAndNotEmpty("storerack_code")) {
				joinBsStorelocFlg = true;
				whereSql.append("and x.storerack_code = d.storerack_code \n");
			} else {
				whereSql.append("and x.storerack_code is null \n");
			}

			// 客户
			if (rgRow.existsAndNotEmpty("cust_code")) {
				whereSql.append("and x.cust_code = a.cust_code \n");
			} else {
				whereSql.append("and x.cust_code is null \n");
			}
			whereSql.append(") \n");
			// Stored as a finished string so the set drops clauses with the same text.
			whereSqlSet.add(whereSql.toString());
		}

		StringBuilder startBaseSql = new StringBuilder();
		startBaseSql.append("insert into wms_ts_lpn_dt ( \n");
		startBaseSql.append("   global_id ,org_code ,ts_code,lpn_id ,seq ,lpn ,mtrl_code ,erp_lotno ,sku_code , \n");
		startBaseSql.append("   store_code ,storeloc_code ,\n");
		startBaseSql.append("   sys_qty ,fact_qty ,snd_fact_qty ,diff_qty ,ts_lpn_stat ,ts_lpn_model ,is_post , \n");
		startBaseSql.append("   created_by,created_date ,updated_by ,updated_date ,storerack_code , storesub_code \n");
		startBaseSql.append(") \n");
		// tmp_ts_mtrl holds the seq and largest global_id already given to each store and material
		// of this document, so later batches keep the same seq for them.
		startBaseSql.append("with tmp_ts_mtrl as (\n");
		startBaseSql.append("   select store_code,mtrl_code,max(seq) seq, max(global_id) global_id \n");
		startBaseSql.append("   from wms_ts_lpn_dt \n");
		startBaseSql.append("   where org_code =:org_code \n");
		startBaseSql.append("   and ts_code =:ts_code\n");
		startBaseSql.append("   and created_date between :the_date and :end_date \n");
		startBaseSql.append("   group by store_code ,mtrl_code \n");
		startBaseSql.append("), \n");
		// tmp_stock is the free stock to count: LPNs of the org with quantity above zero, loc_stat
		// 1, qlty_stat 2 or 3 and lpn_lock_type 0, and no unposted wms_ts_lpn_dt row created in
		// the start_date to end_date window.
		startBaseSql.append("tmp_stock as ( \n");
		startBaseSql.append("   select a.* \n");
		if (joinBsStorelocFlg) {
			startBaseSql.append("   , d.storesub_code ,d.storerack_code \n");
		}
		startBaseSql.append("   from bs_lpn_stock a \n");
		if (joinBsStorelocFlg) {
			startBaseSql.append("   left join bs_storeloc d on a.org_code = d.org_code \n");
			startBaseSql.append("   and a.store_code = d.store_code and a.storeloc_code = d.storeloc_code \n");
		}
		// The anti-join excludes LPNs already in an unposted count, including ones inserted by
		// earlier batches of this submit.
		startBaseSql.append("   left join wms_ts_lpn_dt b on a.lpn_id = b.lpn_id and b.is_post ='n' \n");
		startBaseSql.append("   and b.created_date between :start_date and :end_date \n");
		startBaseSql.append("   where b.lpn_id is null \n");
		startBaseSql.append("   and a.org_code =:org_code \n");
		startBaseSql.append("   and a.lpn_qty > 0 \n");
		startBaseSql.append("   and a.loc_stat = 1 \n");
		startBaseSql.append("   and a.qlty_stat in (2, 3) \n");
		startBaseSql.append("   and a.lpn_lock_type = 0 \n");
		StringBuilder endBaseSql = new StringBuilder();
		endBaseSql.append("select \n");
		// global_id is cut_ts_code followed by the row number in this batch plus max_rw, so ids
		// keep counting up across batches and statements.
		endBaseSql.append(":cut_ts_code || (row_number () over (order by a.store_code,a.mtrl_code) + :max_rw) global_id,\n");
		endBaseSql.append("a.org_code,:ts_code ts_code,a.lpn_id,\n");
		// Stock for a store and material that already has a seq keeps it; a new pair gets
		// dense_rank plus the largest existing seq, e.g. max seq 3 and two new pairs give 4 and 5.
		endBaseSql.append("case when c.store_code is not null then c.seq ");
		endBaseSql.append("else dense_rank() over (order by a.store_code,a.mtrl_code) + coalesce(d.max_seq,0) end seq, \n");
		endBaseSql.append("a.lpn,a.mtrl_code,a.erp_lotno,a.sku_code,a.store_code,a.storeloc_code, \n");
		// Counts start with fact quantity 0, so the difference begins as the negated system
		// quantity, e.g. lpn_qty 12 gives diff_qty -12.
		endBaseSql.append("a.lpn_qty sys_qty, 0 fact_qty,0 snd_fact_qty,a.lpn_qty * -1 diff_qty, \n");
		endBaseSql.append("0 ts_lpn_stat,0 ts_lpn_model,'n' is_post,\n");
		endBaseSql.append(":ts_user created_by,:ts_date created_date,:ts_user updated_by,:ts_date updated_date \n");
		if (joinBsStorelocFlg) {
			endBaseSql.append(",a.storesub_code,a.storerack_code \n");
		} else {
			endBaseSql.append(",null storesub_code,null storerack_code \n");
		}
		endBaseSql.append("from tmp_stock a \n");
		endBaseSql.append("left join tmp_ts_mtrl c on a.store_code = c.store_code and a.mtrl_code = c.mtrl_code \n");
		// The single-row max subquery joins on 1 = 1 so every row sees the current largest seq, or
		// 0 through coalesce when none exists.
		endBaseSql.append("left join (select max(seq) max_seq \n");
		endBaseSql.append("from tmp_ts_mtrl) d on 1 = 1 ");

		String pageSql;
		// The row limit inside tmp_stock is written per database: limit for PostgreSQL and DM,
		// fetch first for Oracle; any other type throws UnsupportedDbException.
		if (DatabaseType.POSTGRESQL == getDatabaseType()) {
			pageSql = "limit :page_size ";
		} else if (DatabaseType.ORACLE == getDatabaseType()) {
			pageSql = "fetch first :page_size rows only ";
		} else if (DatabaseType.DM == getDatabaseType()) {
			pageSql = "limit :page_size ";
		} else {
			throw new UnsupportedDbException(this.getDatabaseType());
		}
		List<String> querySqlList = new ArrayList<>(16);
		for (String andExistsRgSql : whereSqlSet) {
			// The scope clause and row limit go inside tmp_stock, then ") " closes that CTE before
			// the outer select.
			String queryStockSql = startBaseSql + andExistsRgSql + "\n" + pageSql + ") \n" + endBaseSql;
			querySqlList.add(queryStockSql);
		}
		DataTable staticTsLockData = new DataTable();
		staticTsLockData.addRows(staticTsLockMtrlMap.values());
		dataRow.setObject("wms_ts_lock", staticTsLockData);
		return querySqlList;
	}

	/**
	 * Validates the request and builds the parameter row for submitRow: schedule columns plus
	 * scope rows, lock type, generated header, codes, user and the date windows.
	 */
	private DataRow checkStockTakeStartParams(DataRow params) {
		checkHelper.checkDataRow(params, new String[]{"org_code", "tss_code"}, 3L);
		// Loads the schedule; the lookup fails when org_code and tss_code do not match one.
		DataRow wmsTsSchRow = checkHelper.checkData("wms_ts_sch", params, 9L);

		// 校验是否已经创建盘点单, 已经创建的盘点计划不能生成盘点单
		DataRow wmsTsHdRow = checkWmsTsHdRow(wmsTsSchRow);
		// 不能已经存在
		BusinessAssertion.isNull(wmsTsHdRow, messageHelper.getAsFormat("wms.msg.0065", params.getString("tss_code")));

		// 检查评审范围是否为空
		String querySql = "select global_id,org_code, mtrl_code, seq,"
			+ "store_code, storeloc_code, storerack_code, \n"
			+ "storesub_code,cust_code, sku_code, tss_code \n"
			+ "from wms_ts_sch_rg where org_code =:org_code and tss_code =:tss_code";
		// The scope rows are read back from the table, so what was saved is used, not what the
		// request sent.
		DataTable wmsTsSchRgData = masterDaoHelper.select(querySql, wmsTsSchRow);
		if (wmsTsSchRgData.isEmpty()) {
			String msg = checkHelper.getColumnNameAndValue(wmsTsSchRow, "tss_code") +
				messageHelper.get("wms.msg.0067");
			throw new BusinessException(messageHelper.getAsFormat("common.detail.not.empty", msg));
		}
		wmsTsSchRow.setObject("wms_ts_sch_rg", wmsTsSchRgData);
		// The lock type must be set before the header is built and before insertTsLockData runs.
		int tsLockType = wmsStrategyService.getBsPrmCustomTsLockTypeStrategy(wmsTsSchRow,
			params.getString("org_code"));
		wmsTsSchRow.setInt("ts_lock_type", tsLockType);
		// Creating the header generates the ts_code and writes cut_ts_code onto wmsTsSchRow.
		wmsTsHdRow = this.createWmsTsHdRow(wmsTsSchRow);
		String tsCode = wmsTsHdRow.getString("ts_code");
		wmsTsSchRow.setObject("wms_ts_hd", wmsTsHdRow);
		wmsTsSchRow.setString("ts_code", tsCode);
		//获取可能生成的单据中的创建时间最小值
		querySql = "select min(created_date) created_date from wms_ts_hd where ts_stat <> 4 and org_code =:org_code";
		// start_date is the earliest creation time among the org's headers whose ts_stat is not 4,
		// and bounds the search for LPNs already in a count.
		DataRow result = masterDaoHelper.selectOne(querySql, wmsTsSchRow);
		if (result != null && result.existsAndNotEmpty("created_date")) {
			wmsTsSchRow.setDate("start_date", result.getDate("created_date"));
		} else {
			// With no such header, or a null minimum, the window starts one day before the server
			// time.
			wmsTsSchRow.setDate("start_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -1));
		}
		// end_date is one day after the server time, so rows stamped with ts_date during this
		// submit fall inside every window.
		wmsTsSchRow.setDate("end_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), 1));
		wmsTsSchRow.setObject("ts_user", requestHelper.getUser() == null ? null : requestHelper.getUser().getUserCode());
		wmsTsSchRow.setDate("ts_date", masterDaoHelper.getServerDateTime());
		// the_date, two days before server time, starts the narrower window used to find this
		// document's own rows by ts_code.
		wmsTsSchRow.setDate("the_date", DateTimeUtils.addDays(masterDaoHelper.getServerDateTime(), -2));
		return wmsTsSchRow;
	}

	// ===========以下是对于导入前/后/覆盖的处理==============//
	@Override
	protected void beforeVirtualImportRow(final ImportRowEventObject event) {
		// Imported scope rows get the same three checks as edited ones; other imported rows only
		// get the common import check.
		this.checkVirtualImportRow(event);
		DataRow currentRow = event.getCurrentRow();
		if (event.getModel() == this.getModel("wms_ts_sch_rg")) {
			checkAtLeastOneNoEmpty(currentRow);
			checkBsStoreLocData(currentRow);
			checkBsMtrlSkuHd(currentRow);
		}
		// Marks the event as handled after the checks pass; any failed check throws before this
		// line.
		event.setApplied(true);
	}

	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		// 循环盘点计划校验
		if (event.getModel() == this) {
			this.checkBeforeUpdateRowForWmsTsSch(event);
		}
		// 循环盘点评审范围明细校验
		if (event.getModel() == this.getModel("wms_ts_sch_rg")) {
			this.checkBeforeUpdateRowForWmsTsSchRg(event);
		}
	}

	@Override
	protected void afterUpdate(DataTable dataTable, final DataRow result) {
		// Runs after the rows are written, so the checks below can read the saved scope rows by
		// seq from the table.
		dataTable.forEach(hdRow -> {
			// Only headers being inserted or updated that carry a scope table are checked; deleted
			// rows are skipped.
			if (isInsertOrUpdate(hdRow) && hdRow.exists("wms_ts_sch_rg")) {
				// 验证是否有需要插入或者修改的行
				DataTable schRgDataTable = hdRow.getObject("wms_ts_sch_rg", DataTable.class);
				schRgDataTable.forEach(subRow -> {
					if (isInsertOrUpdate(subRow)) {
						// 插入或者修改之后，评审范围不能出现重复行
						this.checkCurrentRowDuplicate(subRow);
						// 评审范围不能出现跟同计划其他的行冲突
						this.checkCurrentRowConflict(subRow);
						// 评审范围不能出现跟未完成的其他盘点计划的评审范围冲突
						this.checkCurrentRowConflictWithOtherRow(subRow);
					}
				});
			}
		});
	}

	/**
	 * 循环盘点计划行校验
	 * @param event 插入或修改更新行事件对
	 */
	private void checkBeforeUpdateRowForWmsTsSch(final UpdateRowEventObject event) {
		// Exactly one of the three flags is set for a known update type; other types do nothing
		// here.
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		boolean isDelete = "delete".equals(event.getUpdateType());
		final DataRow currentRow = event.getCurrentRow();
		// On insert the dates are checked and a new tss_code is generated, replacing any code sent
		// in.
		if (isInsert) {
			// 校验开始日期和结束日期
			this.checkTssDate(currentRow);
			final DataRow params = new DataRowImpl();
			params.setString("org_code", currentRow.getString("org_code"));
			params.setString("dn_rule_code", "WMS_TSS_CODE");
			// 产生下一个编码
			currentRow.setString("tss_code", bsService.createCode(params));
		}
		// The code and org are taken as new value or old value, so a row that changes neither
		// still finds its header.
		if (isUpdate || isDelete) {
			String tssCode = DataRowUtils.getStringOrOld(currentRow, "tss_code");
			DataRow tssRow = DataRowImpl.create();
			tssRow.setString("tss_code", tssCode);
			tssRow.setString("org_code", DataRowUtils.getStringOrOld(currentRow, "org_code"));
			// A header for the schedule means a document was already created from it, which blocks
			// both update and delete.
			DataRow wmsTsHdRow = checkWmsTsHdRow(tssRow);
			if (isUpdate) {
				this.checkTssDate(currentRow);
				BusinessAssertion.isNull(wmsTsHdRow, messageHelper.getAsFormat("wms.msg.0065", tssCode));
			}
			if (isDelete) {
				// On delete the error names wms_ts_hd as the table that references the schedule.
				String msg = checkHelper.getDeleteReferenceMsg(tssRow, "tss_code", "wms_ts_hd");
				BusinessAssertion.isNull(wmsTsHdRow, msg);
			}
		}
	}

	/**
	 * 循环盘点计划评审范围行校验
	 * @param event 插入或修改更新行事件对
	 */
	private void checkBeforeUpdateRowForWmsTsSchRg(final UpdateRowEventObject event) {
		// Deletes of scope rows are not checked here.
		boolean isInsert = "insert".equals(event.getUpdateType());
		boolean isUpdate = "update".equals(event.getUpdateType());
		final DataRow currentRow = event.getCurrentRow();
		if (isInsert || isUpdate) {
			// 物料等6个字段不能全为空
			checkAtLeastOneNoEmpty(currentRow);
			// 校验库位
			checkBsStoreLocData(currentRow);
			// 校验物料sku
			checkBsMtrlSkuHd(currentRow);
		}
	}

	/**
	 * 校验六个字段中必须有一个不能为空
	 * @param dataRow 待检查的行
	 */
	private void checkAtLeastOneNoEmpty(final DataRow dataRow) {
		// sku_code is not in the list, so a row with only an SKU is rejected.
		String[] checkColumnArr = new String[]{"mtrl_code", "store_code", "storesub_code",
			"storerack_code", "storeloc_code", "cust_code"};
		DataRow checkRow = DataRowImpl.create();
		// Values are merged from new or old, so an update that leaves a column unchanged still
		// counts its stored value.
		BsUtils.setColumnCodeAndValueFromRowOrOld(checkRow, dataRow, checkColumnArr);
		boolean flag = BsUtils.checkOneColumnNotEmpty(checkRow, checkColumnArr);
		BusinessAssertion.isTrue(flag,
			messageHelper.getAsFormat("common.at.least.value.is.empty", getColumnsMsg(checkColumnArr)));
	}

	/**
	 * 插入或者修改之后，评审范围不能出现重复行
	 * 重复行的标准为
	 * 所有项目都没空或者都有值，并且所有值都相同认为是重复行
	 * @param dataRow 待检查行
	 */
	private void checkCurrentRowDuplicate(final DataRow dataRow) {
		// seq is included so the query can leave out the row itself.
		DataRow checkParams = new DataRowImpl();
		BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, dataRow,
			"org_code", "tss_code", "seq",
			"mtrl_code", "store_code", "storesub_code",
			"storerack_code", "storeloc_code", "cust_code", "sku_code");
		StringBuilder querySql = new StringBuilder();
		querySql.append(" select org_code, mtrl_code, seq,store_code, ");
		querySql.append("storeloc_code, storerack_code, storesub_code, \n");
		querySql.append(" cust_code, sku_code, tss_code \n");
		// Each column adds either an equality or an is null test, so only rows with the same empty
		// and filled pattern and equal values match; e.g. two rows with only store S1 set clash.
		querySql.append(" from wms_ts_sch_rg where org_code=:org_code and tss_code =:tss_code and seq <>:seq \n");
		List<String> notEmptyColumnList = new ArrayList<>();

		if (checkParams.existsAndNotEmpty("mtrl_code")) {
			querySql.append(" and mtrl_code=:mtrl_code ");
			notEmptyColumnList.add("mtrl_code");
		} else {
			querySql.append(" and mtrl_code is null ");
		}
		if (checkParams.existsAndNotEmpty("store_code")) {
			querySql.append(" and store_code=:store_code ");
			notEmptyColumnList.add("store_code");
		} else {
			querySql.append(" and store_code is null  ");
		}
		if (checkParams.existsAndNotEmpty("storesub_code")) {
			querySql.append(" and storesub_code=:storesub_code ");
			notEmptyColumnList.add("storesub_code");
		} else {
			querySql.append(" and storesub_code is null ");
		}
		if (checkParams.existsAndNotEmpty("storerack_code")) {
			querySql.append(" and storerack_code=:storerack_code ");
			notEmptyColumnList.add("storerack_code");
		} else {
			querySql.append(" and storerack_code is null  ");
		}
		if (checkParams.existsAndNotEmpty("storeloc_code")) {
			querySql.append(" and storeloc_code=:storeloc_code ");
			notEmptyColumnList.add("storeloc_code");
		} else {
			querySql.append(" and storeloc_code is null ");
		}
		if (checkParams.existsAndNotEmpty("cust_code")) {
			querySql.append(" and cust_code=:cust_code ");
			notEmptyColumnList.add("cust_code");
		} else {
			querySql.append(" and cust_code is null ");
		}
		if (checkParams.existsAndNotEmpty("sku_code")) {
			querySql.append(" and sku_code=:sku_code ");
			notEmptyColumnList.add("sku_code");
		} else {
			querySql.append(" and sku_code is null ");
		}
		// 存在重复行
		if (masterDaoHelper.hasData(querySql.toString(), checkParams)) {
			// The message lists only the filled columns, since these identify the duplicate.
			String[] columnArr = notEmptyColumnList.toArray(new String[0]);
			throw new BusinessException(checkHelper.getColumnExistsMsg(checkParams, columnArr));
		}
	}

	/**
	 * 不可以跟同计划其它行的评审范围冲突
	 * @param dataRow 待检查行
	 */
	private void checkCurrentRowConflict(final DataRow dataRow) {
		// Only the keys are copied; the row's scope values are read back from the table through
		// tmp_src_rg.
		DataRow checkParams = new DataRowImpl();
		BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, dataRow, "org_code", "tss_code", "seq");
		// Two scope rows conflict when, for every column, either side is null or the values match,
		// since null covers every value; e.g. a row with only store S1 overlaps a row with S1 and
		// material M1. Rows with a tss_lp_value are not compared.
		String quertSql = "with tmp_src_rg as ( \n" +
			"select seq,mtrl_code ,store_code ,cust_code,storesub_code ,storerack_code ,storeloc_code,sku_code  \n" +
			"from wms_ts_sch_rg \n" +
			"where tss_code =:tss_code and org_code =:org_code and seq =:seq ) \n" +
			"select seq,mtrl_code, store_code, cust_code, storesub_code, storerack_code, storeloc_code,sku_code \n" +
			"from wms_ts_sch_rg a where tss_code =:tss_code and org_code =:org_code \n" +
			"and tss_lp_value is null and seq <>:seq \n" +
			"and exists( select 1 from tmp_src_rg x \n" +
			"where 1=case when a.mtrl_code is null or x.mtrl_code is null \n" +
			"or a.mtrl_code = x.mtrl_code  then 1 else 0 end  \n" +
			"and 1 = case when a.store_code is null or x.store_code is null \n" +
			"or a.store_code = x.store_code  then 1 else 0 end \n" +
			"and 1 = case when a.cust_code is null or x.cust_code is null \n" +
			"or a.cust_code = x.cust_code  then 1 else 0 end \n" +
			"and 1 = case when a.storesub_code is null or x.storesub_code is null \n" +
			"or a.storesub_code = x.storesub_code then 1 else 0 end \n" +
			"and 1 = case when a.storerack_code is null or x.storerack_code is null \n" +
			"or a.storerack_code = x.storerack_code then 1 else 0 end \n" +
			"and 1 = case when a.storeloc_code is null or x.storeloc_code is null \n" +
			"or a.storeloc_code = x.storeloc_code then 1 else 0 end \n" +
			"and 1 = case when a.sku_code is null or x.sku_code is null \n" +
			"or a.sku_code = x.sku_code then 1 else 0 end \n" +
			") order by global_id ";
		DataRow resultRow = masterDaoHelper.selectOne(quertSql, checkParams);
		// Only the first conflicting row by global_id is reported, with both seq values in the
		// message.
		if (resultRow != null) {
			String currentSeq = checkHelper.getColumnNameAndValue(checkParams, "seq");
			String otherSeq = checkHelper.getColumnNameAndValue(resultRow, "seq");
			throw new BusinessException(messageHelper.getAsFormat("wms.msg.0069", currentSeq, otherSeq));
		}
	}

	/**
	 * 不可以跟其它未完成的盘点单中的评审范围冲突
	 * @param dataRow 待检查行
	 */
	private void checkCurrentRowConflictWithOtherRow(final DataRow dataRow) {
		// Run both after scope edits and during submit, against scope rows of other schedules.
		DataRow checkParams = new DataRowImpl();
		BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, dataRow, "org_code", "tss_code", "seq");
		// Uses the same null-covers-all overlap test as checkCurrentRowConflict, but only for
		// other schedules whose header has ts_stat 1 or 2.
		String quertSql = "with tmp_src_rg as ( \n" +
			"select seq,tss_code,mtrl_code ,store_code ,cust_code,storesub_code ,storerack_code ,storeloc_code,sku_code  \n" +
			"from wms_ts_sch_rg \n" +
			"where tss_code =:tss_code and org_code =:org_code and seq =:seq )\n" +
			"select seq,tss_code,mtrl_code, store_code, cust_code, storesub_code, storerack_code, storeloc_code,sku_code \n" +
			"from wms_ts_sch_rg a where tss_code <>:tss_code and org_code =:org_code and tss_lp_value is null \n" +
			"and exists( select 1 from tmp_src_rg x \n" +
			"where 1=case when a.mtrl_code is null or x.mtrl_code is null " +
			" or a.mtrl_code =x.mtrl_code then 1 else 0 end  \n" +
			"and 1=case when a.store_code is null or x.store_code is null  or a.store_code =x.store_code  then 1 else 0 end \n" +
			"and 1=case when a.cust_code is null or x.cust_code is null or a.cust_code = x.cust_code  then 1 else 0 end \n" +
			"and 1=case when a.storesub_code is null or x.storesub_code is null or a.storesub_code =x.storesub_code then 1 else 0 end \n" +
			"and 1=case when a.storerack_code is null or x.storerack_code is null or a.storerack_code =x.storerack_code then 1 else 0 end \n" +
			"and 1=case when a.storeloc_code is null or x.storeloc_code is null or a.storeloc_code =x.storeloc_code then 1 else 0 end \n" +
			"and 1=case when a.sku_code is null or x.sku_code is null or a.sku_code =x.sku_code then 1 else 0 end \n" +
			") and exists (select 1 from wms_ts_hd where wms_ts_hd.org_code = a.org_code and wms_ts_hd.tss_code = a.tss_code and wms_ts_hd.ts_stat in (1,2)) \n" +
			"order by global_id \n";
		// The first conflict found gives the other schedule's code and seq for the message.
		DataRow resultRow = masterDaoHelper.selectOne(quertSql, checkParams);
		if (resultRow != null) {
			String currentSchemeSeq = checkHelper.getColumnNameAndValue(checkParams, "seq");
			String otherSchemeSeq = checkHelper.getColumnNameAndValue(resultRow, "seq");
			String otherSchemeTssCode = resultRow.getString("tss_code");
			String errorMessage = messageHelper.getAsFormat("wms.msg.0070", currentSchemeSeq, otherSchemeTssCode, otherSchemeSeq);
			throw new BusinessException(errorMessage);
		}
	}

	/**
	 * 存储日期修改后，校验日期是否合法
	 * @param dataRow 待校验日期合法的日期
	 */
	private void checkTssDate(final DataRow dataRow) {
		// Both dates come from new or old values, so changing one is checked against the stored
		// other.
		DataRow checkRow = DataRowImpl.create();
		// Both dates are checked first, then the order between them is checked only for the date
		// being changed.
		BsUtils.setColumnCodeAndValueFromRowOrOld(checkRow, dataRow, "tss_bdate", "tss_edate");
		checkHelper.checkDateDataRow(checkRow, "tss_bdate", 5L);
		checkHelper.checkDateDataRow(checkRow, "tss_edate", 5L);
		// 开始日期必须小于等于结束日期
		if (dataRow.exists("tss_bdate")) {
			// Checks the start date against the merged end date.
			checkHelper.checkDateDataRow(checkRow, "tss_bdate",
				8196L, checkRow.getDate("tss_edate"));
		}
		// 结束日期必须大于等于开始日期
		if (dataRow.exists("tss_edate")) {
			checkHelper.checkDateDataRow(checkRow, "tss_edate",
				4100L, checkRow.getDate("tss_bdate"));
		}
	}

	/**
	 * 校验库位
	 * @param dataRow 待检查行
	 */
	private void checkBsStoreLocData(final DataRow dataRow) {
		// Nothing is checked when no location is given.
		if (dataRow.existsAndNotEmpty("storeloc_code")) {
			DataRow checkParams = DataRowImpl.create();
			BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, dataRow, "org_code", "store_code",
				"storeloc_code", "storesub_code", "storerack_code");
			// 基本校验字段
			long bsStorelocCheckType = 9L;
			// 校验仓库区域
			if (checkParams.existsAndNotEmpty("storesub_code")) {
				// The check flags grow with each given code; e.g. both area and rack give 9 |
				// 0x800 | 0x1000 = 6153.
				bsStorelocCheckType |= 0x800L;
			}
			// 校验仓库储位
			if (checkParams.existsAndNotEmpty("storerack_code")) {
				bsStorelocCheckType |= 0x1000L;
			}
			// 校验库位
			if (bsStorelocCheckType != 9L) {
				// Runs only when area or rack is given.
				checkHelper.checkData("bs_storeloc", checkParams, bsStorelocCheckType);
			}
		}
	}

	/**
	 * 校验物料sku
	 * @param currentRow 待检查行
	 */
	private void checkBsMtrlSkuHd(DataRow currentRow) {
		// The lookup uses new or old values for org, material and SKU.
		DataRow checkParams = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRowOrOld(checkParams, currentRow,
			"org_code", "mtrl_code", "sku_code");
		// sku不为空
		if (currentRow.existsAndNotEmpty("sku_code")) {
			// is_use_sku is read from the row as it stands; an SKU on a material with is_use_sku
			// 'n' is rejected.
			if ("n".equals(currentRow.getString("is_use_sku"))) {
				String mtrlCode = currentRow.getString("mtrl_code");
				throw new BusinessException(messageHelper.getAsFormat("bs.msg.0803", mtrlCode));
			}
			// The SKU must exist for the org and material; its name is copied back onto the row.
			DataRow bsMtrlSkuRow = checkHelper.checkData("bs_mtrl_sku_hd", checkParams, 9L);
			currentRow.setString("sku_name", bsMtrlSkuRow.getString("sku_name"));
		}
	}

	/**
	 * Callers only test the result for null, as a check for whether any header exists for the
	 * schedule.
	 */
	private DataRow checkWmsTsHdRow(DataRow queryParams) {
		String querySql = "select tss_code from wms_ts_hd where org_code=:org_code and tss_code =:tss_code";
		return masterDaoHelper.selectOne(querySql, queryParams);
	}

	/**
	 * 判读行是否是插入或者修改模式
	 * @param currentRow 正在处理的row
	 */
	private boolean isInsertOrUpdate(DataRow currentRow) {
		// Reads the framework's "_update_type_" marker; any other value, or none, counts as false.
		String updateType = currentRow.getString("_update_type_");
		return "insert".equals(updateType)
			|| "update".equals(updateType);
	}

	/**
	 * 获取列
	 * @param columns 列
	 */
	private String getColumnsMsg(String[] columns) {
		// Converts each column code to its display name and joins them with the "common.stopsign"
		// separator message.
		List<String> list = new ArrayList<>();
		for (String key : columns) {
			list.add(messageHelper.getColumn(key));
		}
		return StringUtils.join(list, messageHelper.get("common.stopsign"));
	}

}
