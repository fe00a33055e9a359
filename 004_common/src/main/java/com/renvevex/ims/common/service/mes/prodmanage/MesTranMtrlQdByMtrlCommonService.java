/*
 * Confirms line transfers of material lots, one at a time or in bulk, by building parameter rows
 * for MesTranMtrlQdByMtrlService. tranMtrlQdBatch reloads the lots by mn_inc and optionally locks
 * the order's materials. It groups the lots so that those sharing a main_code, feeder_code or
 * mtrl_code stay together, spreads the groups over at most ten tasks on SystemThreadHelper, and
 * saves each lot through tranMtrlQdSave. A failing lot is recorded as a message instead of
 * aborting the batch; afterwards the source and target orders are updated, the lock is released
 * and a timing log is written. tranMtrlQdCheckQty offers a quantity check for one lot.
 */
package com.renvevex.ims.common.service.mes.prodmanage;

import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.Executeable;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.SystemThreadHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.CompletionService;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 解绑调拨确认common
 * 提供{@link MesTranMtrlQdByMtrlService}的外部调用
 */
public class MesTranMtrlQdByMtrlCommonService extends BaseService {
	
	@Autowired
	private MesTranMtrlQdByMtrlService mesTranMtrlQdByMtrlService;
	
	@Autowired
	private WmsMoCommonService wmsMoCommonService;
	
	@Autowired
	private SystemThreadHelper systemThreadHelper;
	
	private Logger logger = LoggerFactory.getLogger(MesTranMtrlQdByMtrlCommonService.class);
	
	
	/**
	 * 产线调拨-确认 数量检查
	 * 
	 * @param params
	 */
	public void tranMtrlQdCheckQty(DataRow params){
		checkHelper.checkParams(params, new String[] { "org_code","phase_code","mo_code","qty", "lpn_id", "mn_inc"},
				5L);

		// The lot is loaded from bs_mn_lpn by mn_inc and passed as a one-row choose table, the
		// same shape the save uses; is_external_invoke y marks the call as external for
		// validateQty.
		long mnInc = params.getLong("mn_inc");
		DataRow p = DataRowImpl.create();
		p.setObject("mn_inc", mnInc);
		DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", p, 5L);
		p.clear();
		p.addAll(params, new String[] {
				"org_code", "phase_code", "mo_code", "qty" });
		
		// 外部调用重检标识
		p.setObject("is_external_invoke", "y"); // 重检标识
		
		DataTable chooseBsMnLpnTable = new DataTable();
		chooseBsMnLpnTable.add((DataRowImpl) bsMnLpnRow);		
		p.setObject("table_name_choose_bs_mn_lpn_table", chooseBsMnLpnTable);
			
		mesTranMtrlQdByMtrlService.validateQty(p);
	}

	/**
	 * 产线调拨-确认-保存 （比较耗时，谨慎调用，建议使用线程池）
	 * 
	 * @param params
	 */
	public void tranMtrlQdSave(DataRow params) {
		checkHelper.checkParams(params, new String[] { "org_code","mo_code","qty","bs_phase_row","bs_mn_lpn_row"},5L); 
					
		// is_external_invoke defaults to y and is_batch to n when absent or empty; the batch path
		// always passes y for is_batch.
		String isExternalInvoke =  params.existsAndNotEmpty("is_external_invoke")?params.getString("is_external_invoke"):"y";
		String isBatch =  params.existsAndNotEmpty("is_batch")?params.getString("is_batch"):"n";
		String orgCode = params.getString("org_code"); 
		String moCode = params.getString("mo_code");
		BigDecimal qty = params.getNumeric("qty");
		DataRow bsPhaseRow = params.getObject("bs_phase_row", DataRow.class);
		DataRow bsMnLpnRow = params.getObject("bs_mn_lpn_row", DataRow.class);
		// 范围调拨类型
		int phaseType = bsPhaseRow.getInt("phase_type");		
		// phase_type 2 requires the lot's target sub_code_t and pos_code_t; any other value
		// requires wu_code_t instead.
		if(phaseType == 2) {
			checkHelper.checkParams(bsMnLpnRow, new String[] {"sub_code_t", "pos_code_t"}, 5L);
		}else {
			checkHelper.checkParams(bsMnLpnRow, new String[] {"wu_code_t"}, 5L);
		}		
		
		int outQc = params.existsAndNotEmpty("out_qc")?params.getInt("out_qc"):0;
		
		DataTable chooseBsMnLpnTable = new DataTable();
		chooseBsMnLpnTable.add((DataRowImpl)bsMnLpnRow);
		
		DataRow qdParams = DataRowImpl.create();
		// All caller keys are copied first and the normalized values then overwrite them, so the
		// defaults above replace absent or empty inputs.
		qdParams.addAll(params);
		qdParams.setObject("org_code", orgCode);		
		qdParams.setObject("mo_code", moCode);
		qdParams.setObject("phase_code", bsPhaseRow.getObject("phase_code"));
		qdParams.setObject("qty", qty);
		qdParams.setObject("table_name_choose_bs_mn_lpn_table", chooseBsMnLpnTable);
		qdParams.setObject("bs_phase_row", bsPhaseRow);
		qdParams.setObject("out_qc", outQc);
		qdParams.setObject("is_external_invoke", isExternalInvoke);
		qdParams.setObject("is_batch", isBatch);

		if (params.existsAndNotEmpty("opt_src_type")) {
			qdParams.setObject("opt_src_type", params.getObject("opt_src_type"));
		}
		if (params.existsAndNotEmpty("evt_code")) {
			qdParams.setObject("evt_code", params.getObject("evt_code"));
		}
		
		mesTranMtrlQdByMtrlService.save(qdParams);	
	}
	


	/**
	 * 对bs_mtrl表中的mtrl_code物料的加锁操作
	 * 
	 * @param params
	 */
	public void insertBsMtrlOptFg(DataRow params){
		mesTranMtrlQdByMtrlService.insertBsMtrlOptFg(params);
	}
	
	/**
	 * 对bs_mtrl表中的mtrl_code物料的解锁操作
	 * 
	 * @param params
	 */
	public void removeBsMtrlOptFg(DataRow params){
		mesTranMtrlQdByMtrlService.removeBsMtrlOptFg(params);
	}
	
	
	/**
	 * 批量产线调拨-确认-保存
	 * 
	 * @param params
	 */
	public DataRow tranMtrlQdBatch(DataRow params) {
		List<String> failureMsgList = new ArrayList<>();
		// All five keys are required even when the table is empty; an empty table skips all work
		// and returns total 0 with no failures.
		checkHelper.checkParams(params, new String[] { "org_code","mo_code","mo_code_t","phase_code","bs_mn_lpn_table" },
				5L);

		String orgCode = params.getString("org_code");
		String moCode = params.getString("mo_code");
		String moCodeT = params.getString("mo_code_t");
		String phaseCode = params.getString("phase_code");
		DataTable bsMnLpnTable = params.getObject("bs_mn_lpn_table", DataTable.class);

		int outQc = params.existsAndNotEmpty("out_qc")?params.getInt("out_qc"):0;
		
		// 是否检查物料加锁标识
		String isCheckOptFg = params.existsAndNotEmpty("is_check_opt_fg")?params.getString("is_check_opt_fg"):"y";
		
		String isBatch = "y";

		// opt_src_type defaults to 39 and evt_code to EVT_MES00038; materials are locked unless
		// is_check_opt_fg is given with a value other than y.
		int optSrcType = params.existsAndNotEmpty("opt_src_type")?params.getInt("opt_src_type"): 39;
		String evtCode =  params.existsAndNotEmpty("evt_code")?params.getString("evt_code"): "EVT_MES00038";
		

		DataRow p = DataRowImpl.create();
		
		/* 工单智能调拨：获得批次号主键，转入到目标工单下 */
		long totalSize = 0;
		if(bsMnLpnTable.isNotEmpty()) {
			long begin = System.currentTimeMillis();
			
			// 入参检查
			bsMnLpnTable.forEach(x -> checkHelper.checkParams(x, new String[] { "mn_inc", "lpn_id" }, 5L));
			
			// 根据阶段编码+组织编码检查完工阶段是否存在 
			p.clear();
			p.setObject("org_code", orgCode);
			p.setObject("phase_code", phaseCode);
			DataRow bsPhaseRow = checkHelper.checkData("bs_phase", p, 5L);
			
			// From here on only the incoming rows' mn_inc values are used, deduplicated, so a lot
			// listed twice is saved once; totalSize counts the reloaded rows, and those reloaded
			// rows are the ones actually saved.
			Set<Long> mnIncSet = bsMnLpnTable.stream().map(x -> x.getLong("mn_inc")).collect(Collectors.toSet());

			List<DataRow> bsMnLpnRowList = mesTranMtrlQdByMtrlService.getBsMnLpnList(new ArrayList<Long>(mnIncSet));

			totalSize = bsMnLpnRowList.size();

			// 物料加锁
			if(StringUtils.equals(isCheckOptFg, "y")) {
				DataRow mtrlOptFgParam = DataRowImpl.create();
				mtrlOptFgParam.setObject("org_code", orgCode);
				mtrlOptFgParam.setObject("mo_code", moCode);
				// The lock is keyed by org_code and mo_code and is released in the finally block
				// below, even when the batch throws.
				insertBsMtrlOptFg(mtrlOptFgParam); 
			}
			
			try {
			/**
			 * 批量调拨：1.10路多线程操作调拨 2.每路线程调拨的数据尽量按照进料主用的相同进行分组处理
			 */
			// 按主用进行分组(此步骤先按主用相同进行分组，再按Feeder编码或物料编码相同进行合并组)
			Map<String,List<DataRow>> tmpGroupMap = bsMnLpnRowList.stream().collect(Collectors.groupingBy(x -> x.getString("main_code")));
			// 将按主用进行分组的bs_mn_lpn信息，再依据Feeder编码或物料编码+进行合并分组
			tmpGroupMap = mergeGroupFrom(tmpGroupMap,"feeder_code");
			// Merging by feeder_code and then by mtrl_code keeps every row that shares a
			// main_code, feeder_code or mtrl_code value in one group; since rebalancing never
			// splits a group, such rows are saved one after another inside one task rather than
			// concurrently.
			Map<String,List<DataRow>> resultListMap = mergeGroupFrom(tmpGroupMap,"mtrl_code");
			// 重新对分组后数据再按照 10 路进行平衡分配
			Map<String,List<DataRow>>  rebalanceMap = rebalanceMap(resultListMap, 10);
			List<Executeable<List<String>>> executeableList = new ArrayList<>();
			for(Map.Entry<String,List<DataRow>> entry : rebalanceMap.entrySet()){
				// 相同主用或相同Feeder或相同物料的分组数据执行调拨动作
				List<DataRow> sameMainCodeRowList = entry.getValue();
				// Each task saves its rows in order and turns a row's exception into one failure
				// message, so one bad lot does not stop the rest of its group; qty is the lot's
				// full remain_qty.
				executeableList.add(() -> {
					List<String> currentResultList = new ArrayList<>();
					for(DataRow data : sameMainCodeRowList) {
						try {
							DataRow invokeQdParam = DataRowImpl.create();
							invokeQdParam.setObject("org_code", orgCode);
							invokeQdParam.setObject("mo_code", moCode);
							invokeQdParam.setObject("qty", data.getObject("remain_qty"));
							invokeQdParam.setObject("bs_phase_row", bsPhaseRow);
							invokeQdParam.setObject("bs_mn_lpn_row", data);
							invokeQdParam.setObject("out_qc", outQc);
							invokeQdParam.setObject("opt_src_type", optSrcType);
							invokeQdParam.setObject("evt_code", evtCode);
							invokeQdParam.setObject("is_batch", isBatch);
							
							tranMtrlQdSave(invokeQdParam);								
						}catch(Exception e1) {
							currentResultList.add(e1.getMessage());
							logger.error(e1.getMessage(), e1);
						}
							
					}
					
					return currentResultList;				
				});									
			}
			
			// 多线程调用
			CompletionService<List<String>> submitResult = systemThreadHelper.submit(executeableList);						
			// Results are taken once per submitted task, in completion order; an exception
			// surfacing from a task is wrapped in SystemException and aborts the batch, and the
			// finally block still unlocks.
			for(int i = 0; i < executeableList.size(); i ++) {
				List<String> errList = null;
				try {
					errList = submitResult.take().get();	
					if(!errList.isEmpty()) {
						failureMsgList.addAll(errList);
					}
				} catch (Exception e) {
					// 系统异常，快速失败
					throw new SystemException(e.getMessage(), e);
				}
			}

			// The source order is refreshed with the back-update call and the target order
			// mo_code_t with the common call, both under event EVT_MES00038 regardless of the
			// evt_code used for the individual saves.
			p.setObject("org_code", orgCode);
			p.setObject("mo_code", moCode);
			p.setObject("evt_code", "EVT_MES00038"); // 批量产线调拨-确认
			wmsMoCommonService.updateBsMoDtoAndDocLogForBack(p);
			
			// 更新目标工单
			p.setObject("org_code", orgCode);
			p.setObject("mo_code", moCodeT);
			p.setObject("evt_code", "EVT_MES00038"); // 批量产线调拨-确认
			wmsMoCommonService.updateBsMoDtoAndDocLogCommon(p);
			
			} finally {
			// 解锁物料
			if(StringUtils.equals(isCheckOptFg, "y")) {
				p.clear();
				p.setObject("org_code", orgCode);
				p.setObject("mo_code", moCode);
				removeBsMtrlOptFg(p);	
			}
			
			}
			// Elapsed time covers locking, saving, order updates and unlocking; the log is written
			// only when the batch did not throw.
			long end = System.currentTimeMillis();
			long gap = end - begin;
			
			// 插入服务日志
			insertBatchQdImsLog(orgCode, moCode, gap, totalSize);
		}
		
		long total = totalSize;
		// Each failed lot adds exactly one message, so success is the reloaded count minus
		// failures; for example, 20 lots with 2 errors give success 18.
		long success = total - failureMsgList.size();
		long failure = failureMsgList.size();
		DataRow r = DataRowImpl.create();
		r.setObject("total", total);
		r.setObject("success", success);
		r.setObject("failure", failure);
		r.setObject("failure_msg_list", failureMsgList);
		
		return r;
	}
	
	/**
	 * 插入服务日志
	 * @param orgCode
	 * @param moCode
	 * @param gap
	 * @param totalSize
	 */
	private void insertBatchQdImsLog(String orgCode, String moCode, long gap, long totalSize) {
		BigDecimal gapBigDecimal = new BigDecimal(gap + "");
		// 换算成秒
		BigDecimal takes = NumberUtils.divide(gapBigDecimal, 1000, 3, RoundingMode.DOWN);
		
		DataRow p = DataRowImpl.create();
		p.setObject("log_type", "m");
		p.setObject("doc_code",moCode);
		// The log entry has type m, is keyed by the source order, and carries a remark built from
		// the order, the lot count and the seconds.
		String remark = messageHelper.getAsFormat("mes.msg.0973", moCode, totalSize, takes);
		p.setObject("remark", remark);

		masterDaoHelper.insertImsLog(p);
	}
	
	/**
	 * One pass that folds a group into every existing result group sharing any non-empty value
	 * of columnName. The first such list is extended in place and keeps its first key. For example,
	 * A{F1}, B{F1,F2}, C{F3} become A+B and C. Groups with no values for the column always stay
	 * separate.
	 */
	private Map<String, List<DataRow>> mergeGroupFrom(Map<String, List<DataRow>> mainCodeGroupMap,String columnName){
		Map<String, List<DataRow>> resultListMap = new HashMap<>();
		for(Map.Entry<String, List<DataRow>> entry : mainCodeGroupMap.entrySet()){
			String mainCode = entry.getKey();
			List<DataRow> sameMainCodeList = entry.getValue();
			if(resultListMap.size() <= 0) {
				resultListMap.put(mainCode, sameMainCodeList);
			}else {
				boolean find = false;
				Set<String> sameMainCodeColumnNameSet = sameMainCodeList.stream().filter(x -> x.existsAndNotEmpty(columnName)).map(x -> x.getString(columnName)).collect(Collectors.toSet());
				if(null != sameMainCodeColumnNameSet && sameMainCodeColumnNameSet.size()>  0) {
					List<DataRow> targetList = null;
					Iterator<Map.Entry<String, List<DataRow>>> it = resultListMap.entrySet().iterator();
					while(it.hasNext()){
						List<DataRow> resultBsMnLpnRowList = it.next().getValue();
						Set<String> columnNameSet = resultBsMnLpnRowList.stream().filter(x -> x.existsAndNotEmpty(columnName)).map(x -> x.getString(columnName)).collect(Collectors.toSet());
						Collection<?> tmp = CollectionUtils.intersection(sameMainCodeColumnNameSet,columnNameSet);
						// Existing result groups never share a value, so merging every group that
						// meets the incoming values into the first one found keeps that property;
						// later matches are appended to that target and removed through the
						// iterator.
						if(tmp.size() > 0) {
							if(null == targetList) {
								resultBsMnLpnRowList.addAll(sameMainCodeList);
								targetList = resultBsMnLpnRowList;
								find = true;
							}else {
								targetList.addAll(resultBsMnLpnRowList);
								it.remove();
							}
						}
					}
				}
				if(!find) {
					resultListMap.put(mainCode, sameMainCodeList);
				}
			}
		}
		return resultListMap;
	}
	
	private Map<String, List<DataRow>> rebalanceMap(Map<String, List<DataRow>> map, int limit) {
	    // At or below the limit, the map is returned unchanged with its original keys; above it,
	    // the groups are packed into exactly limit lists keyed "0" upward.
	    if (map.size() <= limit) {
	        return map; // Already within the limit
	    }
	    
	    // Min-heap ordered by list size
	    PriorityQueue<List<DataRow>> priorityQueue = new PriorityQueue<>(Comparator.comparing(List::size));

	    // Initialize the priority queue with empty lists
	    for (int i = 0; i < limit; i++) {
	        priorityQueue.add(new ArrayList<>());
	    }

	    // Distribute the elements from input map to the priority queue
	    for (List<DataRow> rows : map.values()) {
	        // Each whole group goes to the currently smallest list in the map's iteration order,
	        // not sorted by size; for example, twelve one-row groups with limit 10 give two lists
	        // of two rows and eight of one.
	        List<DataRow> smallestList = priorityQueue.poll();
	        smallestList.addAll(rows);
	        priorityQueue.add(smallestList);
	    }

	    // Convert the priority queue back to the result map
	    Map<String, List<DataRow>> resultMap = new HashMap<>();
	    int index = 0;
	    while (!priorityQueue.isEmpty()) {	    	
	        // Lists are polled smallest first, so key "0" holds a smallest list.
	        resultMap.put(String.valueOf(index++), priorityQueue.poll());
	    }

	    return resultMap;
	}	
}
