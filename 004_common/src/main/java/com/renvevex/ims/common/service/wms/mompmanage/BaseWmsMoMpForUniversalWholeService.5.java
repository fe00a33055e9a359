package com.renvevex.ims.common.service.wms.mompmanage;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works out per-order over-issue or shortfall of main materials (issued minus required, so a
 * negative value is a shortfall) and spreads the shortfall over process and station rows.
 */
public class BaseWmsMoMpForUniversalWholeService extends BaseWmsMoMpForUniversalByLpnService {

	private static final Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForUniversalWholeService.class);

	// ************************************* 获取不同物料的总超发数 ********************************************/
	/**
	 * 用于计算物料的发出、超发数量<br>
	 * 订单中按分配的总需求数量 mainMergeResultDataRow<br>
	 */
	@SuppressWarnings("unchecked")
	private void getResultForMnMtrlMergeTypeByMtrlAndIsPointMtrl(DataRow params
			, List<DataRow> mergeList
			, DataRow mainMergeResultDataRow
			, DataRow otherMoCanMergeDataRow){
		DataRow recordMergeMoMainRow = (DataRow) params.getObject("record_merge_mo_main", DataRow.class);

		DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);//订单物料的总超发需求
		DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();//物料需求数量
		mergeList.forEach(row -> {	//合并表数据中mo_code为当前工单、mtrl_code为当前物料
			String curMoMainKey = this.getKey(row, new String[]{"mo_code","old_main_code"});
			String moMtrlSkuOverQtyExistsKey = this.getKey(row, new String[]{"mo_code","main_code"}, "merge_mtrl_over_qty");
			String moMtrlSkuMnQtyExistsKey = this.getKey(row, new String[]{"mo_code","main_code"}, "merge_mtrl_mn_qty");
			String moMainOutQtyKey = this.getKey(row, new String[]{"mo_code","main_code"});
			String moMainMnQtyKey = this.getKey(row, new String[]{"mo_code","main_code"}, "mn_qty");

			// A key is already present when an earlier row in mergeList wrote the combined totals
			// for this order at lines 69-71. Such rows reuse those totals instead of recomputing,
			// so the order of mergeList decides which row does the summing.
			if(mainMergeResultDataRow.existsAndNotNull(moMtrlSkuOverQtyExistsKey)) {//已经合并过的数据不需要处理
				mnMtrlQtyRow.setNumeric(moMainOutQtyKey, mainMergeResultDataRow.getNumeric(moMtrlSkuOverQtyExistsKey));
				mnMtrlQtyRow.setNumeric(moMainMnQtyKey, mainMergeResultDataRow.getNumeric(moMtrlSkuMnQtyExistsKey));
			} else {
				//该物料的总发出数(扣除超发数)
				BigDecimal moMainOutQty   = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainOutQtyKey);//订单的发出数(物料)
				// Over-issue is the issued quantity minus the requirement. Issued 120 against 100
				// gives 20; issued 80 gives -20, a shortfall.
				BigDecimal moMainOverQty = NumberUtils.subtract(moMainOutQty, row.getNumeric("new_tn_qty_s"));//拆分（套/次/主料）物料超发数
				mnMtrlQtyRow.setNumeric(moMainOutQtyKey, moMainOverQty);//发出数(物料)
				mnMtrlQtyRow.setNumeric(moMainMnQtyKey, row.getNumeric("new_tn_qty_s"));
				logger.debug("当前工单：{} ，主料：{} ，总需求数：{}，超发数：{}", row.getString("mo_code"), row.getString("main_code"), row.getNumeric("new_tn_qty_s"), moMainOverQty);

				//表数据中mo_code为当前工单、mtrl_code、sku_code，该物料所有需要处理的
				String mtrlSkuMergeKey = this.getKey(row, new String[]{"mtrl_code","sku_code"});
				// The lookup uses only mtrl_code and sku_code, so it gathers rows of other orders
				// that share this material and SKU.
				if(otherMoCanMergeDataRow.existsAndNotNull(mtrlSkuMergeKey)){//数据中是否含有当前待分配的物料的其它合并单需要处理的
					List<DataRow> otherMoMtrlSkuMnMtrlList = (List<DataRow>)otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
					if(!otherMoMtrlSkuMnMtrlList.isEmpty()) {
						//累加其它合并单的需求数及超发数
						otherMoMtrlSkuMnMtrlList.forEach(otherRow ->{
							String otherMoMtrlSkuOutQtyKey = this.getKey(otherRow, new String[]{"mo_code","main_code","mtrl_code","sku_code"});
							BigDecimal otherMoMtrlSkuOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMoMtrlSkuOutQtyKey);//订单的发出数(物料)
							BigDecimal otherMoMtrlSkuOverQty = NumberUtils.subtract(otherMoMtrlSkuOutQty, otherRow.getNumeric("new_tn_qty"));//拆分（套/次/SKU）物料超发数
							// The other orders' over-issue and requirement are added onto the
							// current order's key, which turns it into a group total.
							this.addQtyToRow(mnMtrlQtyRow, moMainOutQtyKey, otherMoMtrlSkuOverQty);
							this.addQtyToRow(mnMtrlQtyRow, moMainMnQtyKey, otherRow.getNumeric("new_tn_qty"));
							logger.debug("合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，总需求数：{}，超发数：{}"
									, otherRow.getString("mo_code"), otherRow.getString("main_code"), otherRow.getString("mtrl_code"), otherRow.getString("sku_code")
									, otherRow.getNumeric("new_tn_qty"), otherMoMtrlSkuOverQty);
						});
						//保存其它合并单的超发需求数
						otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
							String otherMoMtrlSkuOverQtyExistsKey = this.getKey(otherRow, new String[]{"mo_code","main_code"}, "merge_mtrl_over_qty");
							// This runs only after the loop above has finished, so every merged
							// order receives the complete group total, not a partial sum.
							mainMergeResultDataRow.setNumeric(otherMoMtrlSkuOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));
							String otherMoMtrlSkuMnQtyExistsKey = this.getKey(otherRow, new String[]{"mo_code","main_code"}, "merge_mtrl_mn_qty");
							mainMergeResultDataRow.setNumeric(otherMoMtrlSkuMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));

							String otherMoMainKey = this.getKey(otherRow, new String[]{"mo_code", "old_main_code"});
							// recordMergeMoMainRow must be present in params whenever merged
							// orders exist, or this lookup fails.
							if (recordMergeMoMainRow.exists(otherMoMainKey)) {
								// Works on a copy so that otherRow keeps its own main_code while
								// old_main_code is used as main_code for the key.
								DataRow thisRow = DataRowImpl.create();
								thisRow.addAll(otherRow);
								thisRow.setString("main_code", otherRow.getString("old_main_code"));
								String mergeMoMainkey = this.getMergeMoMainKey(recordMergeMoMainRow, thisRow);
								recordMergeMoMainRow.setString(mergeMoMainkey, curMoMainKey);
							}else{
								// Maps the other order and its old main material to the current
								// one.
								recordMergeMoMainRow.setString(otherMoMainKey, curMoMainKey);
							}
						});
					}
				}

				//将当前需求数及超发数赋值到结果表中
				mainMergeResultDataRow.setNumeric(moMtrlSkuOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));
				mainMergeResultDataRow.setNumeric(moMtrlSkuMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));
			}
		});
	}

	// ************************************* 不合并的分配工位数量 ********************************************/
	/**
	 * 不合并的分配工单工位上设备上主料数量<br>
	 */
	private void getResultForNotMergeMergeTypeByMtrl(DataRow params
			, List<DataRow> notMergeList//不需要合并的
			, List<DataRowImpl> moMtrllocDtList//排位表
			){
		// Decides whether the main-level figure comes from new_tn_qty_s or from the summed
		// shortfalls of individual materials or SKUs.
		boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);

		//获取订单物料的总超发需求
		DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);
		DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();//物料需求数量
		// Records the orders and main materials in notMergeList. The later loops skip placement
		// rows for any other order or main material.
		DataRow existsMoMainRow = CaseSensitiveDataRowImpl.create();
		notMergeList.forEach(row -> {//不需要合并的
			existsMoMainRow.setString(this.getKey(row, new String[]{"mo_code","main_code"}), "y");

			String moMtrlSkuOutQtyKey = this.getKey(row, new String[]{"mo_code","main_code","mtrl_code","sku_code"});
			BigDecimal moMtrlSkuOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMtrlSkuOutQtyKey);
			mnMtrlQtyRow.setNumeric(moMtrlSkuOutQtyKey, NumberUtils.subtract(moMtrlSkuOutQty, row.getNumeric("new_tn_qty")));

			//非料点需求且没有SKU的物料超发需求
			if(!isPointMtrlNeed && !row.existsAndNotEmpty("sku_code")){//不是料点需求 && sku_code为空，也就是不是料点 每个主料 所有SKU
				String moMainOutQtyKey = this.getKey(row, new String[]{"mo_code","main_code"});
				BigDecimal moMainOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainOutQtyKey);
				mnMtrlQtyRow.setNumeric(moMainOutQtyKey, NumberUtils.subtract(moMainOutQty, row.getNumeric("new_tn_qty_s")));
			} else {//主料需要拼 料点 所有物料
				// Only shortfalls are added to the main key. SKU A issued 5 against 8 adds -3, SKU
				// B issued 10 against 6 adds nothing, so the main key holds -3. When no SKU falls
				// short the key stays absent and reads as 0.
				if(NumberUtils.less(moMtrlSkuOutQty, row.getNumeric("new_tn_qty"))){
					//如果当前物料或SKU的发出数小于需求数，将差额累加到主料
					String moMainOutQtyKey = this.getKey(row, new String[]{"mo_code","main_code"});
					BigDecimal moMainOutQty = this.getNumberOrDefaultZero(mnMtrlQtyRow, moMainOutQtyKey);
					mnMtrlQtyRow.setNumeric(moMainOutQtyKey, NumberUtils.add(moMainOutQty, NumberUtils.subtract(moMtrlSkuOutQty, row.getNumeric("new_tn_qty"))));
				}
			}
		});

		DataRow moMtrllocRelDataRow = this.getMoMtrllocRelationData(params);
		DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
		//保存工单工位主料信息
		DataRow wpMnQtyRow = CaseSensitiveDataRowImpl.create();
		DataRow allotRow = CaseSensitiveDataRowImpl.create();//分配结果记录
		DataRow stdCyRow = (DataRow) params.getObject("std_cy_row", DataRow.class);

		moMtrllocDtList.forEach(row -> {
			String locMainWpMnExistsKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","wu_code","main_code"}, "wpexist");
			// Counts each station once per process and main material and sums their capacities.
			// The fourth loop uses these figures to split quantities.
			if(allotRow.notExists(locMainWpMnExistsKey)){
				allotRow.setString(locMainWpMnExistsKey, "y");
				String wpMnQtyRowWuCodeCountKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","main_code"}, "count");
				this.addQtyToRow(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
				String wpMnQtyRowWpCodeStdcyKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","main_code"}, "stdcy");
				this.addQtyToRow(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, this.getStdcyForWuCode(row, stdCyRow));
			}
		});

		//计算工单工序上设备上主料数量（保存到排位表数据中）
		moMtrllocDtList.forEach(row -> {
			if(existsMoMainRow.notExists(this.getKey(row, new String[]{"mo_code","main_code"}))){
				return;
			}

			String locMainMnExistsKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","main_code"}, "exist");
			boolean isExsitsWuCodesForMtrl = allotRow.notExists(locMainMnExistsKey);
			if(isExsitsWuCodesForMtrl){//每个工序主料只分配一次
				String overKey = this.getKey(row, new String[]{"mo_code","main_code"});
				BigDecimal overQty = this.getNumberOrDefaultZero(mnMtrlQtyRow, overKey);
				// The flag at line 177 is set only after these early returns, so rows without a
				// shortfall never block later rows of the same process.
				if(NumberUtils.greaterEqual(overQty, BigDecimal.ZERO)) {//主料已有库存，分配的为保底点
					row.setNumeric("over_qty", BigDecimal.ZERO);//保存主料超发数
					BigDecimal curDosage = row.getNumeric("dosage");
					String moMainDosageKey = this.getKey(row, new String[]{"mo_code","main_code"}, "dosage");
					this.addQtyToRow(allotRow, moMainDosageKey, curDosage);
					return;
				}

				//料点需求或有SKU时，按物料SKU的超发数判断
				if(isPointMtrlNeed || row.existsAndNotEmpty("sku_code")) {
					String moMtrlSkuOutQtyKey = this.getKey(row, new String[]{"mo_code","main_code","mtrl_code","sku_code"});
					BigDecimal curMtrlSkuOverQty = this.getNumberOrDefaultZero(mnMtrlQtyRow, moMtrlSkuOutQtyKey);
					if(NumberUtils.greaterEqual(curMtrlSkuOverQty, BigDecimal.ZERO)) {//保底点
						row.setNumeric("over_qty", BigDecimal.ZERO);//保存主料超发数
						return;
					}
				}

				allotRow.setString(locMainMnExistsKey, "y");
				BigDecimal moMainQty = overQty;
				BigDecimal curDosage = row.getNumeric("dosage");

				String moMainDosageKey = this.getKey(row, new String[]{"mo_code","main_code"}, "dosage");
				BigDecimal mainDosage = moMtrllocRelDataRow.getNumeric(moMainDosageKey);
				String moMainQtyKey = this.getKey(row, new String[]{"mo_code","main_code"});
				BigDecimal allotMoMainMnQty = this.getNumberOrDefaultZero(allotRow, moMainQtyKey);
				BigDecimal allotMoMainDosage = this.getNumberOrDefaultZero(allotRow, moMainDosageKey);

				//取用栏位需要根据剩余用量计算 分配用量
				BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);//剩余用量
				// When the remaining dosage fits in this row, it takes the whole remainder, so the
				// shares add up exactly to the order total despite rounding.
				if(NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)){//剩余用量小于等于当前用量，用剩余的
					row.setNumeric("loc_mn_qty", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
				} else {//剩余用量大于当前用量，计算出当前分配的量
					//当前分配的量=当前工单当前主料的总发出数*该行数据中的实际用量/工单主料的总用量(向上取整)
					BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
					row.setNumeric("loc_mn_qty", curAllotQty);
					if(this.isIntegerCalcByMain(params, row.getString("main_code"))){
						row.setNumeric("loc_mn_qty", this.getIntegerQtyUp(curAllotQty));
					}
				}
				this.addQtyToRow(allotRow, moMainQtyKey, row.getNumeric("loc_mn_qty"));
				this.addQtyToRow(allotRow, moMainDosageKey, curDosage);

				String locMainMnQtyKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","main_code"});
				// Adds to the process-level key that the station loop reads as wpMnQty.
				this.addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
				logger.debug("-------获取工单：{}，主料：{} - loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
			}
		});

		//计算工单工位上设备上主料数量（保存到排位表数据中）
		DataRow allotWuRow = CaseSensitiveDataRowImpl.create();//分配结果记录
		moMtrllocDtList.forEach(row -> {
			if (existsMoMainRow.notExists(this.getKey(row, new String[]{"mo_code", "main_code"}))) {
				return;
			}

			String locMainMnExistsKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","wu_code","main_code"}, "exist");
			boolean isExsitsWuCodesForMtrl = allotWuRow.notExists(locMainMnExistsKey);
			if(isExsitsWuCodesForMtrl) {
				allotWuRow.setString(locMainMnExistsKey, "y");
				String wpMnQtyRowKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","main_code"});
				BigDecimal wpMnQty = this.getNumberOrDefaultZero(moMtrllocRelDataRow, wpMnQtyRowKey);//总数
				String wpMnQtyRowWuCodeCountKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","main_code"}, "count");
				BigDecimal wpWuCodeCount = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);//默认1
				String wpMnQtyRowWpCodeStdcyKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","main_code"}, "stdcy");
				BigDecimal wpCodeStdcy = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, BigDecimal.ONE);//默认1
				BigDecimal curWuCodeStdcy = this.getStdcyForWuCode(row, stdCyRow);

				BigDecimal allotWuCodeMnQty = this.getNumberOrDefaultZero(allotWuRow, wpMnQtyRowKey);
				BigDecimal allotWuCodeCount = this.getNumberOrDefaultZero(allotWuRow, wpMnQtyRowWuCodeCountKey);

				//根据产能计算 分配用量
				BigDecimal curAllotQty;
				// The last station of a process takes whatever is left, so the station shares add
				// up to the process total.
				if(NumberUtils.equal(wpWuCodeCount, NumberUtils.add(allotWuCodeCount, BigDecimal.ONE))){
					//将剩余直接分配给工位
					curAllotQty = NumberUtils.subtract(wpMnQty, allotWuCodeMnQty);
					logger.debug("工序工位主料需求=工序主料需求-已分配需求： {}={}-{}",curAllotQty, wpMnQty, allotWuCodeMnQty);
				} else {
					//工序主料需求*工位产能/工位总产能 (向下取整)
					curAllotQty = NumberUtils.divide(NumberUtils.multiply(wpMnQty, curWuCodeStdcy), wpCodeStdcy);
					logger.debug("工序工位主料需求=工序主料需求*工位产能/工位总产能 (向下取整)： {}={}*{}/{}",curAllotQty, wpMnQty, curWuCodeStdcy, wpCodeStdcy);
					if(this.isIntegerCalcByMain(params, row.getString("main_code"))){
						curAllotQty = this.getIntegerQtyDown(curAllotQty);
					}
				}
				row.setNumeric("loc_mn_qty", curAllotQty);

				//保存排位表 主料数据
				String locMainMnQtyKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","wu_code","main_code"});
				this.addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
				logger.debug("-------获取工单：{}，主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code")
						, row.getString("wp_code"), row.getString("wu_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));

				//保存累计分配数据
				this.addQtyToRow(allotWuRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
				this.addQtyToRow(allotWuRow, wpMnQtyRowKey, curAllotQty);
			}
		});

		//保存排位表数据
		moMtrllocDtList.forEach(row -> {
			if(existsMoMainRow.notExists(this.getKey(row, new String[]{"mo_code","main_code"}))){
				return;
			}

			String moMainQtyKey = this.getKey(row, new String[]{"mo_code","main_code"});
			row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
			String locMainMnQtyKey = this.getKey(row, new String[]{"mo_code","dev_code","wp_code","wu_code","main_code"});
			// over_qty is replaced by the station's allocated value, or 0 when none exists, which
			// overrides the zero set at lines 160 and 172.
			row.setNumeric("over_qty", this.getNumberOrDefaultZero(moMtrllocRelDataRow, locMainMnQtyKey));

			// Flips the sign so that a shortfall of -10 becomes a positive 10 in loc_mn_qty.
			row.setNumeric("loc_mn_qty", NumberUtils.subtract(BigDecimal.ZERO, row.getNumeric("over_qty")));
			logger.debug("----赋值所有排位表数据-----工单：{}， 主料：{}, 工序：{}，工位：{} - 总需求数：{}，loc_mn_qty:{}"
					, row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code")
					, row.getNumeric("total_mn_qty"), row.getNumeric("loc_mn_qty"));
		});
	}

}
