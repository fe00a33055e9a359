/*
 * Balances asset stocktake documents. The header query lists only documents with ts_stat 3. The
 * model-detail sub-model shows model lines that still have unposted stock lines, and the
 * stock-detail sub-model loads nothing by default. For takeBalanceInventoy, checkEamTsParams
 * validates the request and gathers organization parameters into one tsParams row, and two query
 * helpers preload model and stock rows into it. excuteTsBalance then splits the selected seqs
 * across worker tasks that pick a balance path per seq from bsp188. Error counts and up to three
 * messages come back through per-task result rows, and the header update and log run after all
 * tasks are collected.
 */
package com.renvevex.ims.eam.model;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.eam.takestockmanage.EamTsHdService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CurrencyMapUtils;
import com.renvevex.ims.fa.core.util.Executeable;
import com.renvevex.ims.fa.web.annotation.DataModel;
import com.renvevex.ims.fa.web.dao.MasterDataModel;
import com.renvevex.ims.fa.web.dao.util.SubDataModel;
import com.renvevex.ims.fa.web.dao.util.UpdateNumberVerificationRule;
import com.renvevex.ims.fa.web.dao.util.UpdateRowEventObject;
import com.renvevex.ims.fa.web.util.SystemThreadHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletionService;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * 资产盘点结存 model
 * 
 */
@DataModel("eam/eamTsHdBalance") 
public class EamTsHdBalanceModel extends MasterDataModel {
	public EamTsHdBalanceModel() {
		// Header rows come from eam_ts_hd, and the base select keeps only ts_stat 3, the same
		// state that beforeUpdateRow and checkEamTsParams require through checkEamTsHdRow.
		this.setModelCode("eam_ts_hd_balance");
		this.setTableName("eam_ts_hd");
		this.setBaseSelectSql("select eam_ts_hd.*,\n" +
				"ims_org.org_name,\n" +
				"bof_by_user.user_name as bof_by_name,\n" +
				"eof_by_user.user_name as eof_by_name,\n" +
				"balanced_by_user.user_name as balanced_by_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name\n" +
				"from eam_ts_hd\n" +
				"left join ims_user bof_by_user on eam_ts_hd.bof_by = bof_by_user.user_code \n" +
				"left join ims_user eof_by_user on eam_ts_hd.eof_by = eof_by_user.user_code \n" +
				"left join ims_user balanced_by_user on eam_ts_hd.balanced_by = balanced_by_user.user_code \n" +
				"left join ims_org on eam_ts_hd.org_code = ims_org.org_code\n" +
				"left join vi_created_name on eam_ts_hd.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on eam_ts_hd.updated_by=vi_updated_name.user_code\n" +
				"where eam_ts_hd.ts_stat = 3 ");
		SubDataModel eamTsModelDtModel = new SubDataModel("eam_ts_model_dt");
		// The temp_qty CTE sums diff_qty of unposted (is_post 'n') stock lines per seq, and the
		// case turns seqs without such lines into 0. The final exists clause drops model lines
		// with no unposted stock line at all, so fully posted model lines disappear from the list.
		// The model name comes from the first of the device, tool or spare model tables that
		// matches eam_model_code in the same organization.
		eamTsModelDtModel.setBaseSelectSql("with temp_qty as(\n" +
				"  select seq,sum(diff_qty) diff_qty_sum\n" +
				"  from eam_ts_stock_dt \n" +
				"  where ts_code =:ts_code and org_code =:org_code \n" +
				" and is_post = 'n' \n" +
				"  group by seq\n" +
				")" +
				"select eam_ts_model_dt.*,\n" +
				"bs_store.store_name, \n" +
				"ims_org.org_name,\n" +
				"vi_created_name.created_name,\n" +
				"vi_updated_name.updated_name,\n" +
				"case when bs_dev_md.dmd_name is not null then bs_dev_md.dmd_name when bs_mtool_md.mmd_name is not null then bs_mtool_md.mmd_name else bs_spare_md.smd_name end eam_model_name,\n" +
				"case when b.diff_qty_sum is null then 0 else b.diff_qty_sum end diff_qty_sum \n" +
				"from eam_ts_model_dt \n" +
				"left join ims_org on eam_ts_model_dt.org_code = ims_org.org_code\n" +
				"left join bs_store on bs_store.store_code = eam_ts_model_dt.store_code and bs_store.org_code = eam_ts_model_dt.org_code \n" +
				"left join vi_created_name on eam_ts_model_dt.created_by=vi_created_name.user_code\n" +
				"left join vi_updated_name on eam_ts_model_dt.updated_by=vi_updated_name.user_code\n" +
				"left join bs_dev_md on eam_ts_model_dt.eam_model_code = bs_dev_md.dmd_code and eam_ts_model_dt.org_code = bs_dev_md.org_code \n" +
				"left join bs_mtool_md on eam_ts_model_dt.eam_model_code = bs_mtool_md.mmd_code and eam_ts_model_dt.org_code = bs_mtool_md.org_code \n" +
				"left join bs_spare_md on eam_ts_model_dt.eam_model_code = bs_spare_md.smd_code and eam_ts_model_dt.org_code = bs_spare_md.org_code \n" +
				"left join temp_qty b on  eam_ts_model_dt.seq = b.seq \n" +
				"where eam_ts_model_dt.ts_code =:ts_code and eam_ts_model_dt.org_code =:org_code\n" +
				"and exists(select 1 from eam_ts_stock_dt x where eam_ts_model_dt.org_code=x.org_code and eam_ts_model_dt.ts_code=x.ts_code and eam_ts_model_dt.seq=x.seq and x.is_post='n')");
		this.add(eamTsModelDtModel);
		SubDataModel eamTsStockDtModel = new SubDataModel("eam_ts_stock_dt");
		// The where 1 = 2 clause makes the default load return no stock lines;
		// queryBalanceStockData supplies them for the screen, while this sub-model still carries
		// the rules below for saving edited stock lines.
		eamTsStockDtModel.setBaseSelectSql("select eam_ts_stock_dt.*, \n" +
				"ims_org.org_name, \n" +
				"bs_store.store_name, \n" +
				"bs_storesub.storesub_name, \n" +
				"bs_storerack.storerack_name, \n" +
				"fact_by_user.user_name as ts_fact_by_name, \n" +
				"balanced_by_user.user_name as balanced_by_name, \n" +
				"vi_created_name.created_name, \n" +
				"vi_updated_name.updated_name,\n" +
				"null eam_model_name\n" +
				"from eam_ts_stock_dt \n" +
				"left join ims_org on eam_ts_stock_dt.org_code = ims_org.org_code \n" +
				"left join ims_user fact_by_user on eam_ts_stock_dt.ts_fact_by = fact_by_user.user_code \n" +
				"left join ims_user balanced_by_user on eam_ts_stock_dt.balanced_by = balanced_by_user.user_code \n" +
				"left join vi_created_name on eam_ts_stock_dt.created_by = vi_created_name.user_code \n" +
				"left join vi_updated_name on eam_ts_stock_dt.updated_by = vi_updated_name.user_code \n" +
				"left join bs_store on eam_ts_stock_dt.store_code = bs_store.store_code and eam_ts_stock_dt.org_code = bs_store.org_code \n" +
				"left join bs_storesub on eam_ts_stock_dt.storesub_code = bs_storesub.storesub_code and eam_ts_stock_dt.store_code = bs_storesub.store_code and eam_ts_stock_dt.org_code = bs_storesub.org_code \n" +
				"left join bs_storerack on eam_ts_stock_dt.storerack_code = bs_storerack.storerack_code and eam_ts_stock_dt.store_code = bs_storerack.store_code and eam_ts_stock_dt.org_code = bs_storerack.org_code \n" +
				"where 1 = 2 \n");
		// An edited ts_fact_qty must lie between zero and DbConstants.QTY_MAX_VALUE.
		eamTsStockDtModel.addVerificationRule(new UpdateNumberVerificationRule("ts_fact_qty",2048L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE));
		eamTsStockDtModel.setUpdateWhereColumns(new String[] {"seq","eam_code","eam_stock_id","eam_model_code","store_code","ts_fact_by","sys_qty","diff_qty","ts_stock_stat","ts_fact_date"});
		this.add(eamTsStockDtModel);
	}
	
	/**
	 * Does the document-level work used here: state checks, stock queries, per-line saves and the
	 * final header update with log.
	 */
	@Autowired
	private EamTsHdService eamTsHdService;
	
	/**
	 * Supplies the organization parameters bsp188, bsp189, bsp190, bsp191 and bsp076 that are read
	 * below.
	 */
	@Autowired
	private BsOrgPrmService bsOrgPrmService;
	
	@Autowired
	private BsService bsService;
	
	/**
	 * Runs the batch tasks built in excuteTsBalance and returns a CompletionService to collect
	 * their results.
	 */
	@Autowired
	private SystemThreadHelper systemThreadHelper;
	
	
  /**
   * 单据状态是“盘点中”的数据，才能操作
   */
	@Override
	protected void beforeUpdateRow(final UpdateRowEventObject event) {
		final boolean isUpdate = "update".equals(event.getUpdateType());
		DataRow currentRow = event.getCurrentRow();
		// Only updates of header rows are checked; inserts, deletes and rows of the two sub-models
		// pass through.
		if(event.getModel() == this && isUpdate) {
			DataRow checkMnParams = DataRowImpl.create();
			// Only org_code and ts_code are copied into a fresh row, so checkEamTsHdRow receives
			// just the document keys.
			BsUtils.setColumnCodeAndValueFromRowOrOld(checkMnParams, currentRow, new String[] {"org_code","ts_code"});
			eamTsHdService.checkEamTsHdRow(checkMnParams, new int[] {3});
		}
	}

	//保存盘点记录后，同步更新对应的资产型号明细
	protected void afterUpdate(DataTable dataTable, DataRow result) {
		// Runs for every header row that was inserted or updated and carries nested
		// eam_ts_stock_dt rows; updateModelForAfterUpdateStock rebuilds that row's model lines
		// from those stock rows, and header rows without nested stock rows are skipped.
		dataTable.forEach(hdRow->{
			if (eamTsHdService.isInsertOrUpdate(hdRow) && hdRow.exists("eam_ts_stock_dt")) {
				DataTable stockDataTable = hdRow.getObject("eam_ts_stock_dt", DataTable.class);
				eamTsHdService.updateModelForAfterUpdateStock(hdRow, stockDataTable);
			}
		});
	}

	/**
	 * 查询盘点单资产明细信息  
	 * @param params
	 * @return
	 */
	@ResponseBody
  	@PostMapping("/queryBalanceStockData")
	public DataRow queryBalanceStockData(@RequestBody Params params) {
	  	//检查组织代码、单据编号
	  	checkHelper.checkDataRow(params,new String[]{"org_code","ts_code"}, 3L);
	  //1.查询授权认证
	  	authorityHelper.checkUrl("select", params.getString("org_code"));
	  	// A non-empty bsp188 in the request takes priority; otherwise the organization's bsp188
	  	// parameter is read.
	  	String orgCode = params.getString("org_code");
		Integer balanceType = null;
		if(params.existsAndNotEmpty("bsp188")) {
			balanceType = params.getInt("bsp188");
		}else {
			balanceType = bsOrgPrmService.getInt(orgCode, "bsp188", true);
		}
		// In mode 1 seq becomes a required key as well; in other modes it is optional.
		if(1 == balanceType) {
			checkHelper.checkDataRow(params,"seq", 3L);
		}
		// The by-model balance path sets the same flag when it queries stock lines that are not
		// yet balanced.
		params.setObject("ts_balance_flag", "y");
	  //2.调用queryTsStockDt查询返回
		DataRow result = new DataRowImpl();
		// The rows are returned under the data key of a single DataRow.
		result.setObject("data", eamTsHdService.queryTsStockDt(params));
		return result;
	}
	
	/**
	 * 盘点
	 * @param params
	 * @return
	 */
	@ResponseBody
	@PostMapping("/takeBalanceInventoy")
	public DataRow takeBalanceInventoy(@RequestBody final Params params) {
	  	//1.检查组织代码、单据编号、结存方式是否为空
		checkHelper.checkDataRow(params,new String[]{"org_code","ts_code","old_bsp188"}, 3L);
	  //2.按组织代码进行提交授权认证。
	  	authorityHelper.checkUrl("submit", params.getString("org_code"));
	  //3.调用后续函数进行盘点与日志保存
	  	DataRow result = DataRowImpl.create();
	  //3.1.检查参数并准备所需数据
		DataRow tsParams = checkEamTsParams(params);
  	 //3.2.查询盘点单列表数据(资产主档)
		DataTable selTsModelDatatable = queryEamTsModelBySelectData(tsParams);
		// Model rows are stored in tsParams because the worker tasks read them from there instead
		// of receiving them as arguments.
		tsParams.setObject("sel_ts_model_datatable", selTsModelDatatable);
	 //3.3.查询盘点记录列表数据
		DataTable selTsStockDatatable = queryEamTsStockBySelectData(tsParams);
		// In bsp188 mode 1 this table is empty, since the by-model path queries stock lines itself
		// for each selected row.
		tsParams.setObject("sel_ts_stock_datatable", selTsStockDatatable);
		//3.5.盘点
		result = excuteTsBalance(tsParams);
	  //4.更新资产盘点主档并写入日志
		eamTsHdService.updateEamTsHdAndInsertImsLogData(tsParams);
		
		// Failures inside the tasks are counted rather than thrown, so the header update above
		// still runs when some lines fail; the returned row is the batch summary.
		return result;
	}


	
	private DataRow excuteTsBalance(DataRow tsParams) {
		DataTable selectData = tsParams.getObject("select_balance_data",DataTable.class);
		// Rows are grouped by seq, so all selected lines of one model line are handled by the same
		// task and no two tasks work on the same seq.
		Map<Long, List<DataRowImpl>> seqGroupDataMap = selectData.stream().collect(Collectors.groupingBy(e->e.getLong("seq")));
		List<Long> selectSeqList = new ArrayList<Long>(seqGroupDataMap.keySet());
		// The grouping map is shared with every task through tsParams, and the tasks only read it.
		tsParams.setObject("seq_group_data_map", seqGroupDataMap);
		int maxThreadCount = 10;
		// The batch size is the ceiling of the seq count divided by 10; for example, 23 seqs give
		// ceil(2.3) = 3 seqs per batch.
		int threadBatchSize =(int) Math.ceil((double)selectSeqList.size() /maxThreadCount); 
		List<Executeable<DataRow>> executeableList = new ArrayList<>();
		List<List<Long>> splitSeqOutList = BsUtils.splitList(selectSeqList, threadBatchSize);
		for(final List<Long> seqInnerList : splitSeqOutList) { 
			// Each task owns its result row and message buffer and passes them to
			// excuteBalanceOfSingleModel through curThreadParams, so tasks never share an error
			// counter.
			executeableList.add(() ->{
				DataRow curResutlRow = DataRowImpl.create();
				curResutlRow.setInt("total_error_count", 0);
				StringBuilder errorMsg = new StringBuilder();
				
				DataRow curThreadParams = DataRowImpl.create(); 
				curThreadParams.setObject("cur_result_row",curResutlRow);
				curThreadParams.setObject("error_msg", errorMsg);
					
				for (long seqKey:seqInnerList) { 
					this.excuteBalanceOfSingleModel(tsParams, seqKey, curThreadParams);
				}
				return curResutlRow;
			});
		}
		DataRow tsResultRow = DataRowImpl.create();
		// result_message starts null; the merge below only appends once a message exists.
		tsResultRow.setNull("result_message");
		
		CompletionService<DataRow> completionService = systemThreadHelper.submit(executeableList);
		// take() is called once per submitted task, so results are collected in the order the
		// tasks finish. Any failure while waiting, or inside a task, is rethrown as
		// SystemException and stops the remaining collection.
		executeableList.forEach(thread->{
			try {
				DataRow curResutlRow = completionService.take().get();
				// Counts are summed across tasks; for example, tasks reporting 2 and 1 give 3.
				int errorCount = curResutlRow.getInt("total_error_count");
				if (tsResultRow.existsAndNotEmpty("total_error_count")) {
					errorCount = errorCount + tsResultRow.getInt("total_error_count");
				}
				
				tsResultRow.setObject("total_error_count", errorCount);
				// Messages are merged only while the running total is at most 3. With task totals
				// of 2 and then 2, the second task's message is dropped because 4 exceeds 3,
				// although its count is still added.
				if (errorCount <= 3 && curResutlRow.existsAndNotEmpty("result_message")) {
					String errMsg = curResutlRow.getString("result_message");
					if (tsResultRow.existsAndNotEmpty("result_message")) {
						errMsg = tsResultRow.getString("result_message") + "\n" + curResutlRow.getString("result_message") ;
					}
					tsResultRow.setString("result_message", errMsg);
					
				}
			} catch (Exception e) {
				throw new SystemException(e.getMessage(), e);
			}
		});
		
		
		// The total passed is the number of selected rows, not seqs, matching how failures are
		// counted per row or per whole group.
		DataRow result = bsService.getBatchOperationMsgRow(selectData.size(), tsResultRow.getInt("total_error_count"), tsResultRow.getString("result_message"));
		return result;
	}
  
	
  	private void excuteBalanceOfSingleModel(DataRow tsParams, long seqKey, DataRow curThreadParams) {
  		Map<Long, List<DataRowImpl>> seqGroupDataMap = tsParams.getObject("seq_group_data_map",Map.class);
		// selectRowList is a group built in excuteTsBalance, so it holds at least one row, which
		// get(0) below relies on.
		List<DataRowImpl> selectRowList = CurrencyMapUtils.getObject(seqGroupDataMap, seqKey, List.class);
		
		DataTable selTsModelDatatable = tsParams.getObject("sel_ts_model_datatable",DataTable.class);
		DataTable selTsStockDatatable = tsParams.getObject("sel_ts_stock_datatable",DataTable.class);
		
		DataRow curResutlRow = curThreadParams.getObject("cur_result_row",DataRow.class);
		StringBuilder errorMsg = curThreadParams.getObject("error_msg",StringBuilder.class);
  		Integer bsp188= tsParams.getInt("bsp188");
		// The model line is found by seq in the preloaded table; it is missing when no model line
		// of this document and organization has that seq.
		Optional<DataRowImpl> tsModelRowOpt = selTsModelDatatable.stream().filter(e->e.getLong("seq")==seqKey).findFirst();
		if(!tsModelRowOpt.isPresent()) {
			String columnMsg = checkHelper.getColumnNameAndValue(selectRowList.get(0),new String[] {"eam_model_src","eam_model_code","store_code"});
			String errMsg = messageHelper.getAsFormat("eam.msg.0473", columnMsg);
			
			// A missing model line fails the whole group: the count grows by the group size, so a
			// group of 4 rows adds 4.
			curResutlRow.setObject("total_error_count", curResutlRow.getInt("total_error_count")+selectRowList.size());
			// Messages stop being appended once this task's count passes 3, but the count keeps
			// growing.
			if(curResutlRow.getInt("total_error_count")<=3) {
				errorMsg.append(errorMsg.length()>0?("\n"+errMsg):errMsg);
				curResutlRow.setString("result_message", errorMsg.toString());
			}
			return;
		}
		
		DataRow tsModelRow =  tsModelRowOpt.get();
		if(2 == bsp188) {//按资产逐条结存
			excuteBalanceByEamOfSingleModel(tsParams, seqKey, curThreadParams, tsModelRow);
		}else {//按资产型号结存
			excuteBalanceByEamModelOfSingleModel(tsParams, seqKey, curThreadParams, tsModelRow);
		}
	}
  	
  	
	/**
	 * Handles each selected row separately. It queries the stock lines of the row's seq that are
	 * not yet balanced, fails the row if there are none, and passes them with the model row to
	 * saveSelectDataOfSingle. A failing row is logged and counted as one error and does not stop
	 * the other rows.
	 */
	private void excuteBalanceByEamModelOfSingleModel(DataRow tsParams,long seqKey,
			DataRow curThreadParams, DataRow tsModelRow) {
		Map<Long, List<DataRowImpl>> seqGroupDataMap = tsParams.getObject("seq_group_data_map",Map.class);
		List<DataRowImpl> selectRowList = CurrencyMapUtils.getObject(seqGroupDataMap, seqKey, List.class);
		DataTable selTsModelDatatable = tsParams.getObject("sel_ts_model_datatable",DataTable.class);
		DataTable selTsStockDatatable = tsParams.getObject("sel_ts_stock_datatable",DataTable.class);
		
		DataRow curResutlRow = curThreadParams.getObject("cur_result_row",DataRow.class);
		StringBuilder errorMsg = curThreadParams.getObject("error_msg",StringBuilder.class);
		for (DataRow selectRow : selectRowList) {
			try {
				DataTable eamTsStockData = null;
				
				DataRow p = DataRowImpl.create();
				BsUtils.setColumnCodeAndValueFromRow(p, tsParams, new String[] {"org_code","ts_code"});
				p.setObject("seq", selectRow.getObject("seq"));
				p.setObject("ts_balance_flag", "y");
				// The query runs once per selected row, so each row of the same seq reads after
				// the previous rows were saved.
				eamTsStockData = eamTsHdService.queryTsStockDtNotBalance(p);
				if (eamTsStockData == null || eamTsStockData.isEmpty()) {
					String columnMsg = checkHelper.getColumnNameAndValue(selectRow,new String[] {"eam_model_src","eam_model_code","store_code"});
					throw new BusinessException(messageHelper.getAsFormat("wms.msg.1771",columnMsg));
				}
				// The model type from the model query is copied onto the row before saving.
				selectRow.setInt("eam_md_type_t",tsModelRow.getInt("eam_md_type_t"));
				eamTsHdService.saveSelectDataOfSingle(tsParams, selectRow, eamTsStockData, tsModelRow);
			} catch (Exception ex) {
				logger.error(ex.getMessage(),ex); 
				curResutlRow.setObject("total_error_count", curResutlRow.getInt("total_error_count")+1);
				if(curResutlRow.getInt("total_error_count")<=3) {
					errorMsg.append(errorMsg.length()>0?("\n"+ex.getMessage()):ex.getMessage());
					curResutlRow.setString("result_message", errorMsg.toString());
				}
			}
			
		}
	}

	/**
	 * Balances per asset against the stock lines preloaded by queryEamTsStockBySelectData, matched
	 * on global_id. The first row of the group decides the route. If its stock line is missing,
	 * the whole group fails. If that stock line has eam_model_src 3 and an eam_stock_id, the group
	 * is saved in one call. Otherwise each row is matched and saved on its own.
	 */
	private void excuteBalanceByEamOfSingleModel(DataRow tsParams, long seqKey, DataRow curThreadParams,
			DataRow tsModelRow) {
		Map<Long, List<DataRowImpl>> seqGroupDataMap = tsParams.getObject("seq_group_data_map",Map.class);
		List<DataRowImpl> selectRowList = CurrencyMapUtils.getObject(seqGroupDataMap, seqKey, List.class);
		DataTable selTsModelDatatable = tsParams.getObject("sel_ts_model_datatable",DataTable.class);
		DataTable selTsStockDatatable = tsParams.getObject("sel_ts_stock_datatable",DataTable.class);
		
		DataRow curResutlRow = curThreadParams.getObject("cur_result_row",DataRow.class);
		StringBuilder errorMsg = curThreadParams.getObject("error_msg",StringBuilder.class);
		Integer bsp188 =tsParams.getInt("bsp188");
		DataRow firstSelectRow = selectRowList.get(0);
		// The preloaded table holds only stock lines whose global_id was in the selection.
		Optional<DataRowImpl> firstStockDataOpt = selTsStockDatatable.stream().filter(e->e.getString("global_id").equals(firstSelectRow.getString("global_id"))).findFirst();
		if (!firstStockDataOpt.isPresent()) {
			String columnMsg = "";
			// The message names the asset by eam_stock_id when the row has one, and by eam_code
			// otherwise.
			if (firstSelectRow.existsAndNotEmpty("eam_stock_id")) {
				columnMsg = checkHelper.getColumnNameAndValue(firstSelectRow, new String[] {"eam_stock_id", "store_code"});
			} else {
				columnMsg = checkHelper.getColumnNameAndValue(firstSelectRow, new String[] {"eam_code", "store_code"});
			}
			String errMsg = messageHelper.getAsFormat("wms.msg.1771", columnMsg);
			
			curResutlRow.setObject("total_error_count", curResutlRow.getInt("total_error_count")+selectRowList.size());
			if(curResutlRow.getInt("total_error_count")<=3) {
				errorMsg.append(errorMsg.length()>0?("\n"+errMsg):errMsg);
				curResutlRow.setString("result_message", errorMsg.toString());
			}
			return;
		}
		DataRowImpl firstTsStockRow = firstStockDataOpt.get();
		int eamModelSrc = firstTsStockRow.getInt("eam_model_src");
		// Only the first stock line is tested, and the result decides the route for every row of
		// this seq.
		boolean isNidSpare = eamModelSrc == 3 && firstTsStockRow.existsAndNotEmpty("eam_stock_id");
		if (isNidSpare) {
			int dealSize = selectRowList.size();
			try {
				DataRow customSelectRow = DataRowImpl.create();
				// A synthetic select row carries only the first row's keys plus the model type,
				// and stands for all rows of the seq.
				BsUtils.setColumnCodeAndValueFromRow(customSelectRow, firstSelectRow, new String[] {"org_code", "ts_code", "seq", "eam_model_src", "eam_model_code", "store_code"});
				customSelectRow.setInt("eam_md_type_t", firstTsStockRow.getInt("eam_md_type_t"));
				DataTable eamTsStockData = new DataTable();
				// All preloaded stock lines with this seq go into one table; because the preload
				// is limited to selected global_ids, these are the selected lines of this model
				// line.
				List<DataRowImpl> selEamTsStockDataList = selTsStockDatatable.stream().filter(e->e.getLong("seq") == tsModelRow.getLong("seq")).collect(Collectors.toList());
				eamTsStockData.addRows(selEamTsStockDataList);
				eamTsHdService.saveSelectDataOfSingle(tsParams, customSelectRow, eamTsStockData, tsModelRow);
			} catch (Exception ex) {
				logger.error(ex.getMessage(), ex);
				// One failed call fails the whole group, so the count grows by the group size.
				curResutlRow.setObject("total_error_count", curResutlRow.getInt("total_error_count")+dealSize);
				if(curResutlRow.getInt("total_error_count")<=3) {
					errorMsg.append(errorMsg.length()>0?("\n"+ex.getMessage()):ex.getMessage());
					curResutlRow.setString("result_message", errorMsg.toString());
				}
			}
		} else {
			for (DataRow selectRow : selectRowList) {
				try {
					DataTable eamTsStockData = null;
					// Each row is looked up on its own, and a missing stock line throws inside the
					// try, so only that row is counted as failed.
					Optional<DataRowImpl> stockDataOpt = selTsStockDatatable.stream().filter(e->e.getString("global_id").equals(selectRow.getString("global_id"))).findFirst();
					if (!stockDataOpt.isPresent()) {
						String columnMsg = "";
						if (selectRow.existsAndNotEmpty("eam_stock_id")) {
							columnMsg = checkHelper.getColumnNameAndValue(selectRow, new String[] {"eam_stock_id", "store_code"});
						} else {
							columnMsg = checkHelper.getColumnNameAndValue(selectRow, new String[] {"eam_code", "store_code"});
						}
						throw new BusinessException(messageHelper.getAsFormat("wms.msg.1771",columnMsg));
					}
						
					eamTsStockData = new DataTable();
					DataRowImpl tsStockRow = stockDataOpt.get();
					eamTsStockData.add(tsStockRow);
					// Here the model type comes from the stock line, not from the model row as in
					// the by-model path.
					selectRow.setInt("eam_md_type_t", tsStockRow.getInt("eam_md_type_t"));
					eamTsHdService.saveSelectDataOfSingle(tsParams, selectRow, eamTsStockData, tsModelRow);
				} catch (Exception ex) {
					logger.error(ex.getMessage(),ex); 
					curResutlRow.setObject("total_error_count", curResutlRow.getInt("total_error_count")+1);
					if(curResutlRow.getInt("total_error_count")<=3) {
						errorMsg.append(errorMsg.length()>0?("\n"+ex.getMessage()):ex.getMessage());
						curResutlRow.setString("result_message", errorMsg.toString());
					}
				}
			}
		}
	}



	/**
	 * 检查盘点单主档与盘点单资产明细参数
	 * @param params
	 * @return
	 */
	private DataRow checkEamTsParams(DataRow params) {
		String orgCode = params.getString("org_code");
		
		DataRow tsResult = DataRowImpl.create();
  	  
  	  	// The current organization setting must equal old_bsp188 from the request; if they differ,
  	  	// the balance is refused with bs.msg.0090.
  	  	Integer bsp188 = bsOrgPrmService.getInt(orgCode, "bsp188", true);
  	  	if(bsp188!=params.getInt("old_bsp188")) {
  	  		String prmMsg = messageHelper.get("org_prm_name_key.bsp188");
			throw new BusinessException(messageHelper.getAsFormat("bs.msg.0090",messageHelper.getColumn("org_code"),orgCode,prmMsg));
  	  	}

		// An empty selection is rejected before any query runs.
		BusinessAssertion.isTrue(params.existsAndNotEmpty("select_balance_data"), messageHelper.get("common.not.data.operator"));
		
		// The header must still be in state 3; its row is kept in tsResult under eam_ts_hd.
		DataRow eamTsHdRow = eamTsHdService.checkEamTsHdRow(params, new int[] {3});
		
		List<String> bsp189List = bsOrgPrmService.getList(orgCode, "bsp189", false);
		List<String> bsp190List = bsOrgPrmService.getList(orgCode, "bsp190", false);
		List<String> bsp191List = bsOrgPrmService.getList(orgCode, "bsp191", false);
		
		Integer bsp076 = bsOrgPrmService.getInt(orgCode, "bsp076", true);
		
  	  	// tsResult starts as a copy of all request fields, and the values set next overwrite it,
  	  	// so the server's bsp188 replaces any bsp188 from the request.
  	  	tsResult.addAll(params);
  	  	tsResult.setObject("bsp188", bsp188);
  	  	tsResult.setObject("eam_ts_hd", eamTsHdRow);
  	  	tsResult.setObject("bsp189_list", bsp189List);
  	  	tsResult.setObject("bsp190_list", bsp190List);
  	  	tsResult.setObject("bsp191_list", bsp191List);
  	  	tsResult.setObject("bsp076", bsp076);
  	  	// The user code and server time stored here reach every task and the final header update
  	  	// through tsParams.
  	  	tsResult.setObject("user_code", requestHelper.getUser().getUserCode());
  	  	
  	  	tsResult.setObject("current_date", masterDaoHelper.getServerDateTime());
  	  	return tsResult;
	}
	
	
	private DataTable queryEamTsStockBySelectData(DataRow tsParams) {
		// In mode 1 no stock lines are preloaded, because the by-model path queries them itself
		// per row.
		if(1 == tsParams.getInt("bsp188")) {
			return new DataTable();
		}
		DataTable selectData = tsParams.getObject("select_balance_data",DataTable.class);
		String querySql = eamTsHdService.getEamTsStockDtSqlOfBalance();
		StringBuilder querySqlBuil = new StringBuilder(querySql);
		// The in-clause is appended once; each chunk only rebinds global_list.
		querySqlBuil.append(" and eam_ts_stock_dt.global_id in (:global_list) ");
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, tsParams, new String[] {"org_code","ts_code"});
		List<String> globalList = selectData.stream().map(a->a.getString("global_id")).distinct().collect(Collectors.toList());
	  	
		DataTable dataTable = new DataTable();
		// Ids are deduplicated and queried in chunks of 50, so 120 ids run three selects (50, 50
		// and 20) whose results are merged into one table.
		BsUtils.splitList(globalList, 50).forEach(subSeqList->{
  	  		p.setObject("global_list", subSeqList);
  	  		dataTable.mergeDataTable(masterDaoHelper.select(querySqlBuil.toString(), p));
  	  	});
		
		return dataTable;
	}
	
	private DataTable queryEamTsModelBySelectData(DataRow tsParams) {
		DataTable selectData = tsParams.getObject("select_balance_data",DataTable.class);
		// eam_md_type_t comes from the first of the device, tool and spare model tables that has a
		// type for the model code, the same order the sub-model query uses for the model name.
		String querySql = " select a.org_code,a.ts_code,a.seq,a.eam_model_src,\n" + 
				" a.eam_model_code,a.store_code, \n" + 
				" a.sys_qty,a.ts_fact_qty, a.diff_qty,a.is_bts, \n"+
				"case when bs_dev_md.dmd_type is not null then bs_dev_md.dmd_type when bs_mtool_md.mmd_type is not null then bs_mtool_md.mmd_type else bs_spare_md.smd_type end eam_md_type_t\n"+
				" from eam_ts_model_dt a \n" + 
				"left join bs_dev_md on a.eam_model_code = bs_dev_md.dmd_code and a.org_code = bs_dev_md.org_code \n"+
				"left join bs_mtool_md on a.eam_model_code = bs_mtool_md.mmd_code and a.org_code = bs_mtool_md.org_code \n"+
				"left join bs_spare_md on a.eam_model_code = bs_spare_md.smd_code and a.org_code = bs_spare_md.org_code \n"+
				" where a.ts_code =:ts_code and a.org_code =:org_code \n" + 
				" and a.seq in (:seq_list)\n";
		DataRow p = DataRowImpl.create();
		BsUtils.setColumnCodeAndValueFromRow(p, tsParams, new String[] {"org_code","ts_code"});
		// Distinct seqs are queried in chunks of 50 under the same document keys, and the chunk
		// results are merged into one table.
		List<Long> allSeqList = selectData.stream().map(a->a.getLong("seq")).distinct().collect(Collectors.toList());
	  	
		DataTable dataTable = new DataTable();
		BsUtils.splitList(allSeqList, 50).forEach(seqList->{
  	  		p.setObject("seq_list", seqList);
  	  		dataTable.mergeDataTable(masterDaoHelper.select(querySql, p));
  	  	});
		
		return dataTable;
	}
}
