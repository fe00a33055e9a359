package com.renvevex.ims.common.service.mas.mompmanage;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseMasMoMpForMasWholeService extends BaseMasMoMpForMasByLpnService {

	private static final Logger logger = LoggerFactory.getLogger(BaseMasMoMpForMasWholeService.class);

	/** 计算合并类型为按物料合并的计算结果，包含需要显示模号和需要隐藏模号的数据 **/
	private void calcResultShowOrHideForMoGrpByMtrl(DataRow params, List<DataRow> moMnMtrlDtList, List<DataRowImpl> moMtrllocDtList, List<String> moList) {
		if (!moList.isEmpty()) {
			// The current order code is read by the grouping and screening calls below, and by
			// isNotCalcMergeByMtrl.
			params.setString("mo_code", moList.get(0));
		}
		
		// 合并子件数据，screenOtherMoCanMergeMnMtrlList获取可以合并的数据，
		// screenCurMoCanMergeMnMtrlList 获取当前模号可供合并的数据
		List<DataRow> moMnMtrlCanMergeList = new ArrayList<>();
		boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
		boolean isInitCalc = false;
		// Only the outermost call finds the key missing. isInitCalc therefore stays false in
		// recursive calls, and mergeMoSameMtrlMainCode runs once per calculation.
		if (params.notExists("mo_mn_mtrl_can_merge_list")) {
			params.setObject("mo_mn_mtrl_can_merge_list", moMnMtrlCanMergeList);
			isInitCalc = true;
		}
		
		List<DataRow> curMoMnMtrlList = new ArrayList<>();
		List<DataRow> otherMoMnMtrlList = new ArrayList<>();
		this.groupByMoMnMtrlList(params, moMnMtrlDtList, curMoMnMtrlList, otherMoMnMtrlList);
		
		DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
		DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();
		DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
		if (isPointMtrlNeed) {
			this.screenOtherMoCanMergeMnMtrlList(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);
			this.screenCurMoCanMergeMnMtrlList(params, curMoMnMtrlList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow);
			
			if (isInitCalc) {
				if (params.notExists("new_main_row")) {
					params.setObject("new_main_row", CaseSensitiveDataRowImpl.create());
				} 
				this.mergeMoSameMtrlMainCode(params);
			}
			
		} else {
			// Without point material, screening runs twice: first with false, then main codes are
			// merged, then again with true. The second pass depends on new_main_row filled in
			// between.
			this.screenOtherMoCanMergeMnMtrlListForNotPointMtrl(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow, false);
			this.screenCurMoCanMergeMnMtrlListForNotPointMtrl(params, curMoMnMtrlList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow, false);
			
			if (isInitCalc) {
				if (params.notExists("new_main_row")) {
					params.setObject("new_main_row", CaseSensitiveDataRowImpl.create());
				} 
				this.mergeMoSameMtrlMainCode(params);
			}
			
			this.screenOtherMoCanMergeMnMtrlListForNotPointMtrl(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow, true);
			this.screenCurMoCanMergeMnMtrlListForNotPointMtrl(params, curMoMnMtrlList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow, true);
		}
		
		DataRow mainMergeResultDataRow = CaseSensitiveDataRowImpl.create(); // 合并后数据
		// Stored in params so every recursion level adds to the same merged result.
		if (params.notExists("main_merge_result_data_row")) {
			params.setObject("main_merge_result_data_row", mainMergeResultDataRow);
		} else {
			mainMergeResultDataRow = params.getObject("main_merge_result_data_row", DataRow.class);
		}
		
		List<DataRow> notMergeList = new ArrayList<>();
		List<DataRow> mergeList = new ArrayList<>();
		
		curMoMnMtrlList.forEach(curRow -> {
			// A row goes to the merge path only if screening recorded its global_id as mergeable.
			if (curMoCanMergeDataRow.exists(curRow.getString("global_id"))) {
				mergeList.add(curRow);
			} else {
				notMergeList.add(curRow);
			}
		});
		
		if (!notMergeList.isEmpty()) {
			this.getResultForNotMergeMergeTypeByMtrl(params, notMergeList, moMtrllocDtList);
		}
		
		if (!mergeList.isEmpty()) {
			this.getResultForMnMtrlMergeTypeByMtrl(params, mergeList, mainMergeResultDataRow, otherMoCanMergeDataRow);
		}
		
		// Consumes the head of moList, so the caller's list shrinks on every level. The list must
		// be non-empty here, because remove(0) has no empty guard. Recursion ends when it is used
		// up or only the current order is shown.
		moList.remove(0);
		if (!moList.isEmpty() && this.showAllMoDateTableInfo(params)) {
			// Only rows not belonging to the current order are passed down, so each level handles
			// one order and leaves the rest for the next.
			this.calcResultShowOrHideForMoGrpByMtrl(params, otherMoMnMtrlList, moMtrllocDtList, moList);
		} else {
			this.calcMoMtrllocMergeTypeByMtrl(params, mainMergeResultDataRow, moMtrllocDtList);
			
			// Keys beginning with cur_mo_merge hold matched rows. All other entries are rows left
			// unmatched, logged only.
			if (logger.isDebugEnabled() && !otherMoCanMergeDataRow.isEmpty()) {
				otherMoCanMergeDataRow.forEach((key, list) -> {
					if (!key.startsWith("cur_mo_merge")) {
						for (DataRow dataRow : (List<DataRow>) list) {
							logger.debug("不合并：物料需求表工单：{}，物料：{}，主料：{}，SKU：{}未找到匹配数据", dataRow.getString("mo_code"), dataRow.getString("mtrl_code"), dataRow.getString("main_code"), dataRow.getString("sku_code"));
						}
					}
				});
			}
		}
	}
	
	/** 计算工单组数据按物料合并/不合并计算结果  **/
	private void calcMoMtrllocMergeTypeByMtrl(DataRow params, DataRow mainMergeResultDataRow, List<DataRowImpl> moMtrllocDtList) {
		DataRow moMtrllocRelDataRow = this.getMoMtrllocRelationData(params); // key=mo_code + dev_code + wp_code (+ wu_code) + main_code; 主料需求数量
		
		DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main", DataRow.class);
		DataRow dosageRow = CaseSensitiveDataRowImpl.create(); // 记录是否进行过用量统计
		DataRow totalDosageRow = CaseSensitiveDataRowImpl.create();
		DataRow newMainRow = params.notExistsOrIsNull("new_main_row") ? CaseSensitiveDataRowImpl.create() : params.getObject("new_main_row", DataRow.class); // 合并后的新主料编码
		DataRow wpMnQtyRow = CaseSensitiveDataRowImpl.create();    // count=工序下总共有多少个工位，stdcy=各个工位的产能之和
		DataRow allotRow = CaseSensitiveDataRowImpl.create();
		DataRow stdCyRow = params.getObject("std_cy_row", DataRow.class);
		
		moMtrllocDtList.forEach(row -> {			
			if (this.isNotCalcMergeByMtrl(params, row)) {
				return ;
			}
			
			// 统计工序下的工位数及产能合计
			String locMainWpMnExistsKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" }, "wpexist");
			// Each station is counted and its capacity added once per order, device, process and
			// main code. These feed the last-station test and the ratio below.
			if (allotRow.notExists(locMainWpMnExistsKey)) {
				allotRow.setString(locMainWpMnExistsKey, "y");

				String wpMnQtyRowWuCodeCountKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "main_code" }, "count");
				this.addQtyToRow(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);

				String wpMnQtyRowWpCodeStdcyKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "main_code" }, "stdcy");
				this.addQtyToRow(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, this.getStdcyForWuCode(row, stdCyRow));
			}
			
			// The key has no wu_code, so a process dosage repeated on each station row is summed
			// only once.
			String existsDosageKey = this.getKey(row, new String[] { "mo_code", "main_code", "dev_code", "wp_code" }, "exists");
			if (dosageRow.exists(existsDosageKey)) {
				return ;
			}
			
			String mergeDosagekey = this.getMergeMoMainKey(recordMergeMoMainRow, row);
			this.addQtyToRow(totalDosageRow, mergeDosagekey, row.getNumeric("dosage"));
			dosageRow.setString(existsDosageKey, "y");
		});
		
		DataRow allotDosageRow = CaseSensitiveDataRowImpl.create();
		DataRow allotQtyRow = CaseSensitiveDataRowImpl.create();
		// 至此获取到合并工单主料的总用量，以及工序下所有的工位数与产能。
		// 工序需求数 = 超领数 * 工序用量 / 总用量，最后一条工序取剩余需求
		moMtrllocDtList.forEach(row -> {
			if (this.isNotCalcMergeByMtrl(params, row)) {
				return ;
			}
			
			String locMainMnExistsKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "main_code" }, "exist");
			if (allotDosageRow.notExists(locMainMnExistsKey)) {
				// The key is order code and main code joined without a separator, matching the
				// keys in new_main_row.
				String oldMainKey = row.getString("mo_code") + row.getString("main_code");
				if (newMainRow.notExistsOrIsEmpty(oldMainKey)) {
					row.setString("new_main_code", row.getString("main_code"));
				} else {
					String newMainCode = newMainRow.getString(oldMainKey);
					row.setString("new_main_code", newMainCode);
				}
				
				String moMtrlSkuOverQtyExistsKey = this.getKey(row, new String[] { "mo_code", "new_main_code" }, "merge_mtrl_over_qty");
				
				BigDecimal overQty = this.getNumberOrDefaultZero(mainMergeResultDataRow, moMtrlSkuOverQtyExistsKey);
				
				String moMainOverQtyExistsTwoKey = this.getKey(row, new String[] { "mo_code", "new_main_code" }, "two_merge_mtrl_over_qty");				
				// A quantity from the second merge pass overrides the first one for the same order
				// and new main code.
				if (mainMergeResultDataRow.existsAndNotEmpty(moMainOverQtyExistsTwoKey)) {
					// 存在二次合并的超领量时优先取该值
					overQty = this.getNumberOrDefaultZero(mainMergeResultDataRow, moMainOverQtyExistsTwoKey);
				} 
				
				String mergeMoMainkey = this.getMergeMoMainKey(recordMergeMoMainRow, row);
				// Only a negative overQty is split across processes. For example, -10 with total
				// dosage 6 and processes of dosage 2 and 4 gives -10*2/6 = about -3.33 for the
				// first. The last process takes -10 - (-3.33) = about -6.67.
				if (NumberUtils.greaterEqual(overQty, BigDecimal.ZERO)) {
					// Setting over_qty marks the row as finished, so isNotCalcMergeByMtrl skips it
					// in the station and final passes. A non-negative quantity is therefore never
					// allocated.
					row.setNumeric("over_qty", BigDecimal.ZERO);
					BigDecimal curDosage = row.getNumeric("dosage");
					
					this.addQtyToRow(allotDosageRow, mergeMoMainkey, curDosage);
					return ;
				}
				
				allotDosageRow.setString(locMainMnExistsKey, "y");
				
				BigDecimal moMainQty = overQty;
				BigDecimal curDosage = row.getNumeric("dosage");
				BigDecimal mainDosage = totalDosageRow.getNumeric(mergeMoMainkey);
				BigDecimal allotMoMainMnQty = this.getNumberOrDefaultZero(allotQtyRow, mergeMoMainkey);
				BigDecimal allotMoMainDosage = this.getNumberOrDefaultZero(allotDosageRow, mergeMoMainkey);
				BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);
				
				// The process is treated as last once the undistributed dosage no longer exceeds
				// its own dosage, so rounding remainders land on it.
				if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) {
					row.setNumeric("loc_mn_qty", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
					logger.debug("最后一条工序，剩余需求：{}", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
				} else {
					BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
					logger.debug("按比例分配工序剩余需求：工序主料需求（{}）=主料需求（{}）*用量（{}）/主料总用量（{}）", curAllotQty, moMainQty, curDosage, mainDosage);
					
					row.setNumeric("loc_mn_qty", curAllotQty);
					// 主料需按整数计算时向上取整
					if (this.isIntegerCalcByMain(params, row.getString("main_code"))) {
						row.setNumeric("loc_mn_qty", this.getIntegerQtyUp(curAllotQty));
					}
				}
				
				this.addQtyToRow(allotQtyRow, mergeMoMainkey, row.getNumeric("loc_mn_qty"));
				this.addQtyToRow(allotDosageRow, mergeMoMainkey, curDosage);
				
				String locMainMnQtyKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "main_code" });
				this.addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
				logger.debug("-------获取工单：{}，主料：{}，工序：{} - loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
			}
		});
		
		DataRow allotWuRow = CaseSensitiveDataRowImpl.create();
		
		moMtrllocDtList.forEach(row -> {
			if (this.isNotCalcMergeByMtrl(params, row)) {
				return ;
			}
			
			// 主料工位计算规则：
			// 1、如果仅存在一个工位数据，则工位主料=工序主料
			// 2、工序下按工位，依次定向分配主料需求：工位主料=工序主料*工位产能/工序总产能(定向分配，依次计算工位主料，计算过一次不再计算)，最后一个工位取剩余需求
			String locMainMnExistsKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" }, "exist");
			
			if (allotWuRow.notExists(locMainMnExistsKey)) {
				allotWuRow.setString(locMainMnExistsKey, "y");
				
				String wpMnQtyRowKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "main_code" });
				BigDecimal wpMnQty = this.getNumberOrDefaultZero(moMtrllocRelDataRow, wpMnQtyRowKey);
				
				String wpMnQtyRowWuCodeCountKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "main_code" }, "count");
				// When the count or capacity is missing, it defaults to 1.
				BigDecimal wpWuCodeCount = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
				
				String wpMnQtyRowWpCodeStdcyKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "main_code" }, "stdcy");
				BigDecimal wpCodeStdcy = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, BigDecimal.ONE);
				
				BigDecimal curWuCodeStdcy = this.getStdcyForWuCode(row, stdCyRow); // 当前工位产能
				
				BigDecimal allotWuCodeMnQty = this.getNumberOrDefaultZero(allotWuRow, wpMnQtyRowKey);
				BigDecimal allotWuCodeCount = this.getNumberOrDefaultZero(allotWuRow, wpMnQtyRowWuCodeCountKey);
				
				BigDecimal curAllotQty;
				// The station that brings the allocated count up to the process count is the last.
				// It takes the remainder, so list order decides which station that is. For
				// example, process -10 with capacities 30 and 70: the first gets -10*30/100 = -3,
				// and the last gets -10 - (-3) = -7.
				if (NumberUtils.equal(wpWuCodeCount, NumberUtils.add(allotWuCodeCount, BigDecimal.ONE))) {
					// 工序下最后一个工位
					curAllotQty = NumberUtils.subtract(wpMnQty, allotWuCodeMnQty);
					logger.debug("工序工位主料需求=工序主料需求-已分配需求： {}={}-{}", curAllotQty, wpMnQty, allotWuCodeMnQty);
				} else {
					curAllotQty = NumberUtils.divide(NumberUtils.multiply(wpMnQty, curWuCodeStdcy), wpCodeStdcy);
					logger.debug("工序工位主料需求=工序主料需求*工位产能/工位总产能 (向下取整)： {}={}*{}/{}", curAllotQty, wpMnQty, curWuCodeStdcy, wpCodeStdcy);
					
					if (this.isIntegerCalcByMain(params, row.getString("main_code"))) {
						// Non-last stations round down, so the rounding difference goes to the
						// last station.
						curAllotQty = this.getIntegerQtyDown(curAllotQty);
					}
				}
				row.setNumeric("loc_mn_qty", curAllotQty); // 计算当前工位主料需求
				String locMainMnQtyKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" });
				this.addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
				logger.debug("-------获取工单：{}，主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"),
						row.getString("wu_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));

				this.addQtyToRow(allotWuRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
				this.addQtyToRow(allotWuRow, wpMnQtyRowKey, curAllotQty);
			}
		});
		
		moMtrllocDtList.forEach(row -> {
			if (this.isNotCalcMergeByMtrl(params, row)) {
				return ;
			}
			
			// Rows skipped in the allocation pass still need new_main_code to read their merged
			// total.
			if (row.notExistsOrIsEmpty("new_main_code")) {
				String oldMainKey = row.getString("mo_code") + row.getString("main_code");
				if (newMainRow.notExistsOrIsEmpty(oldMainKey)) {
					row.setString("new_main_code", row.getString("main_code"));
				} else {
					String newMainCode = newMainRow.getString(oldMainKey);
					row.setString("new_main_code", newMainCode);
				}
			}
			
			String moMainMnQtyExistsKey = this.getKey(row, new String[] { "mo_code", "new_main_code" }, "merge_mtrl_mn_qty");
			row.setNumeric("total_mn_qty", mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey)); 
			
			String locMainMnQtyKey = this.getKey(row, new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" });
			row.setNumeric("over_qty", this.getNumberOrDefaultZero(moMtrllocRelDataRow, locMainMnQtyKey));
			// over_qty holds the station's allocated quantity, and loc_mn_qty is stored with the
			// opposite sign.
			row.setNumeric("loc_mn_qty", NumberUtils.subtract(BigDecimal.ZERO, row.getNumeric("over_qty")));
			
			logger.debug("----赋值所有排位表数据-----工单：{}， 主料：{}, 工序：{}，工位：{} - 总需求数：{}，loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"),
					row.getString("wu_code"), row.getNumeric("total_mn_qty"), row.getNumeric("loc_mn_qty")); 
			
		});
	}
	
	private boolean isNotCalcMergeByMtrl(DataRow params, DataRow locRow) {
		if (!this.showAllMoDateTableInfo(params)) {
			// 只计算按工单表合并数据时需要特殊处理
			if (params.existsAndNotEmpty("mo_grp") && !params.getString("mo_code").equals(locRow.getString("mo_code"))) {
				return true;
			}
		}
		
		if (locRow.exists("over_qty")) {
			return true;
		}
		return false;
	}

	/** 获取实际合并工单主料 **/
	private String getMergeMoMainKey(DataRow recordMergeMoMainRow, DataRow row) {
		String dosageKey = this.getKey(row, new String[] { "mo_code", "main_code" });

		return this.getMergeMoMainKeyForEach(recordMergeMoMainRow, row, dosageKey);
	}

	/**
	 * Follows the chain of order+main-code redirections recorded by merging until a key maps to
	 * itself or has no entry. The result is the key of the order and main code that absorbed this
	 * one.
	 */
	private String getMergeMoMainKeyForEach(DataRow recordMergeMoMainRow, DataRow row, String key) {
		if (recordMergeMoMainRow.existsAndNotEmpty(key)) {
			if (key.equals(recordMergeMoMainRow.getString(key))) {
				return key;
			} else {
				return this.getMergeMoMainKeyForEach(recordMergeMoMainRow, row, recordMergeMoMainRow.getString(key));
			}
		} else {
			return key;
		}
	}

}
