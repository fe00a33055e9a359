package com.renvevex.ims.bs.service;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared queue logic that gives and takes pooled main-material stock between orders.
 */
public class BsQueueCommonService extends BaseService {
	private final Logger logger = LoggerFactory.getLogger(getClass());

	/**
	 * 刷新队列
	 */
	private void refreshQueueForNyyn(DataRow params, Map<String, List<DataRow>> keyVmStockMap, DataTable vmStockDataTable) {
		// Three passes over ds_change per order–main-material key: collect old/new/diff
		// quantities, give or take stock in the pool rows, then, for complex matches only, move
		// returned stock between orders that share a main material. Pool rows are changed in
		// place.
		List<DataRow> dsChanges = params.getObject("ds_change", List.class);

		DataRow moMainQtyRow = CaseSensitiveDataRowImpl.create();                // 工单-主料的变动数量
		List<String> moCodeList = new ArrayList<>();    // 工单CODE列表
		List<String> mainCodeList = new ArrayList<>();  // 主料CODE列表
		List<String> moMainCodeList = new ArrayList<>();  // 工单-主料CODE列表
		DataRow moMainExistsRow = CaseSensitiveDataRowImpl.create();            // 工单-主料表
		DataRow subAllotMnQtyRow = CaseSensitiveDataRowImpl.create();          // 调拨的数量

		// The lists skip duplicates but keep first-seen order, which sets the order in which keys
		// are processed.
		for (DataRow dsChange : dsChanges) {
			String key = getKey(dsChange, new String[]{"mo_code", "main_code"}, "old");
			addQtyToRow(moMainQtyRow, key, getOldMnQty(params, dsChange)); // 按单据-主码存储旧数量

			key = getKey(dsChange, new String[]{"mo_code", "main_code"}, "new");
			addQtyToRow(moMainQtyRow, key, getNewMnQty(params, dsChange)); // 按单据-主码存储新数量

			key = getKey(dsChange, new String[]{"mo_code", "main_code"}, "diff");
			addQtyToRow(moMainQtyRow, key, getDiffQty(params, dsChange)); // 按单据-主码存储差异数量

			if (!moCodeList.contains(dsChange.getString("mo_code"))) {
				moCodeList.add(dsChange.getString("mo_code"));
			}

			if (!mainCodeList.contains(dsChange.getString("main_code"))) {
				mainCodeList.add(dsChange.getString("main_code"));
			}

			String moMainKey = getKey(dsChange, new String[]{"mo_code", "main_code"});
			// Maps each order–main key back to its main code so the second round can find every
			// order of one main material.
			moMainExistsRow.setString(moMainKey, dsChange.getString("main_code"));
			if (!moMainCodeList.contains(moMainKey)) {
				moMainCodeList.add(moMainKey);
			}
		}

		// 当前虚拟库存
		BigDecimal totalVmQty = BigDecimal.ZERO;
		for (Map.Entry<String, List<DataRow>> entry : keyVmStockMap.entrySet()) {
			for (DataRow vmStockRow : entry.getValue()) {
				totalVmQty = NumberUtils.add(totalVmQty, vmStockRow.getNumeric("vm_qty"));
			}
		}

		// 需求增量
		BigDecimal totalDiffQty = params.getNumeric("total_diff_qty");

		// Whether total virtual stock is above the total demand increase decides whether surplus
		// virtual stock may be kept or must go back.
		if (NumberUtils.greater(totalVmQty, totalDiffQty)) {
			logger.debug("\u5f53\u865a\u62df\u5e93\u603b\u6570:{}>\u9700\u6c42\u589e\u91cf:{}\u65f6:", totalVmQty, totalDiffQty);
		} else {
			logger.debug("\u5f53\u865a\u62df\u5e93\u603b\u6570:{}<=\u9700\u6c42\u589e\u91cf:{}\u65f6:", totalVmQty, totalDiffQty);
		}


		logger.debug("\u7b2c\u4e00\u8f6e\u5206\u914d start:");

		/**
		 * 真实合并料盘
		 */
		DataTable cmbMnpoolDataTable = getAllBsCmbMnpoolForNy(params, moMainExistsRow, mainCodeList);

		// Groups pool rows by the same mo_code/main_code key as the change list, so each key's
		// rows are handled together. A key with no pool rows gets null and is skipped, so it never
		// receives a back_ or out_ flag.
		Map<String, List<DataRow>> cmbMnpoolCollect =
				(Map) cmbMnpoolDataTable.stream().collect(Collectors.groupingBy(cmbMnpoolRow -> getKey(cmbMnpoolRow, new String[]{"mo_code", "main_code"})));
		for (String moMainKey : moMainCodeList) {       // 按工单-主料CODE循环:
			String curMainCode = moMainExistsRow.getString(moMainKey);

			// 工单主料的数量差异值
			BigDecimal diffQty = getNumberOrDefaultZero(moMainQtyRow, "diff" + moMainKey);

			logger.debug("\u5de5\u5355\u4e3b\u6599\uff1a{}\uff0c\u5dee\u5f02\u6570diff_qty\uff1a{}:", moMainKey, diffQty);

			// 当主料调拨出数量汇总
			BigDecimal subAllotOutQty = BigDecimal.ZERO;
			// 取出所有在制合并料盘
			if (cmbMnpoolCollect.get(moMainKey) != null) {
				List<DataRow> cmbMnpoolList = cmbMnpoolCollect.get(moMainKey);
				// 当工单主料库存总数
				BigDecimal moMainTotalOutQty = BigDecimal.ZERO;
				for (DataRow dataRow : cmbMnpoolList) {
					moMainTotalOutQty = NumberUtils.add(moMainTotalOutQty, dataRow.getNumeric("bl_qtys"));
				}

				// 需求主料数 < 现有主料数
				if (NumberUtils.less(diffQty, BigDecimal.ZERO)) {
					for (DataRow row : cmbMnpoolList) {
						if (NumberUtils.greater(row.getNumeric("vm_qty"), BigDecimal.ZERO)) {
							BigDecimal vmQty = row.getNumeric("vm_qty");
							// 调拨后 > 需求
							if (NumberUtils.greater(totalVmQty, totalDiffQty) && NumberUtils.greater(vmQty, BigDecimal.ZERO)) {
								// 当前主料的新增数量
								String newMnQtyKey = getKey(row, new String[]{"mo_code", "main_code"}, "new");
								BigDecimal newMnQty = getNumberOrDefaultZero(moMainQtyRow, newMnQtyKey);
								if (NumberUtils.greater(moMainTotalOutQty, newMnQty)) {

									// 多加虚拟库数量
									BigDecimal maxDiffVmQty = NumberUtils.subtract(totalVmQty, totalDiffQty);
									// used_vm_qty sits in params, so it adds up across all rows
									// and all keys of this call.
									BigDecimal usedVmQty = getNumberOrDefaultZero(params, "used_vm_qty");
									BigDecimal subVmQty = NumberUtils.subtract(maxDiffVmQty, usedVmQty);
									if (NumberUtils.greater(subVmQty, BigDecimal.ZERO)) {
										// 最多移除虚拟库数量
										subVmQty = NumberUtils.subtract(moMainTotalOutQty, newMnQty).min(subVmQty);
										vmQty = NumberUtils.subtract(vmQty, subVmQty).max(BigDecimal.ZERO);
										addQtyToRow(params, "used_vm_qty", vmQty);
										logger.debug("\u5206\u914d\u4e3b\u6599\uff1a{}\uff0c\u7269\u6599\uff1a{}\uff0cSKU\uff1a{}\uff0cERP\u6279\u6b21\uff1a{}\uff0c\u4fdd\u7559\u865a\u62df\u5e93\u6570\u91cf\uff1a{}",
												row.getString("main_code"),
												row.getString("mtrl_code"),
												row.getString("sku_code"),
												row.getString("erp_lotno"),
												subVmQty);
									}
								}
							}

							logger.debug("\u5206\u914d\u4e3b\u6599\uff1a{}\uff0c\u7269\u6599\uff1a{}\uff0cSKU\uff1a{}\uff0cERP\u6279\u6b21\uff1a{}\uff0c\u865a\u62df\u5e93\u6570\u91cf\uff1a{}",
									row.getString("main_code"),
									row.getString("mtrl_code"),
									row.getString("sku_code"),
									row.getString("erp_lotno"),
									vmQty
							);
							addQtyToRow(row, "allot_back_qty", vmQty);                // 虚拟库调拨出
							addQtyToRow(row, "vm_qty", vmQty.negate());                // 虚拟库调拨出
							addQtyToRow(row, "bl_qtys", vmQty.negate());           // 销减当前库存
							addQtyToRow(row, "bl_oqty", vmQty.negate());           // 消减当前可用量
							addQtyToRow(subAllotMnQtyRow, moMainKey, vmQty);
						}
						// Runs after the reductions above and for every row, even one without
						// virtual stock, so it totals each row's non-virtual stock that is left.
						subAllotOutQty = NumberUtils.add(subAllotOutQty, NumberUtils.subtract(row.getNumeric("bl_qtys"), row.getNumeric("vm_qty")));
						logger.debug("\u6c47\u603b\u5f53\u524d\u5f85\u9000\u6599\u6570\u91cf\uff1a{}\uff0c\u603b\u6570\uff1a{}", NumberUtils.subtract(row.getNumeric("bl_qtys"),
								row.getNumeric("vm_qty")), subAllotOutQty);

						// back_ marks this key as giving stock in the second round. Numeric totals
						// in subAllotMnQtyRow use the bare key, so they do not clash with the
						// flags.
						subAllotMnQtyRow.setString("back_" + moMainKey, "y");                 // 当前工单调出点
					}
					// 将调拨保留数量分配给当前需求
					if (NumberUtils.greater(subAllotOutQty, BigDecimal.ZERO)) {
						for (DataRow row : cmbMnpoolList) {
							BigDecimal maxAllotBlQtys = NumberUtils.subtract(row.getNumeric("bl_qtys"), row.getNumeric("vm_qty"));
							if (NumberUtils.greater(maxAllotBlQtys, BigDecimal.ZERO)) {
								String newMnQtykey = getKey(row, new String[]{"mo_code", "main_code"}, "new");
								BigDecimal newTotalMnQty = getNumberOrDefaultZero(moMainQtyRow, newMnQtykey);
								// 最大调拨回数量
								BigDecimal maxAllotOutQty = NumberUtils.subtract(subAllotOutQty, newTotalMnQty).max(BigDecimal.ZERO);
								if (NumberUtils.equal(maxAllotOutQty, BigDecimal.ZERO)) {
									break;
								}
								BigDecimal backQty = maxAllotBlQtys.min(maxAllotOutQty);        // 分配比对取小值
								logger.debug("\u5206\u914d\u4e3b\u6599\uff1a{}\uff0c\u7269\u6599\uff1a{}\uff0cSKU\uff1a{}\uff0cERP\u6279\u6b21\uff1a{}\uff0c\u5269\u4f59\u603b\u5f85\u9000\u6599\u6570\u91cf\uff1a{}\uff0c\u672c\u6b21\u5206\u914d\uff1a{}",
										row.getString("main_code"),
										row.getString("mtrl_code"),
										row.getString("sku_code"),
										row.getString("erp_lotno"),
										maxAllotOutQty, backQty);
								addQtyToRow(row, "common_back_qty", backQty);                // 退回
								addQtyToRow(row, "bl_qtys", backQty.negate());             // 减少当前仓库数量
								addQtyToRow(row, "bl_oqty", backQty.negate());             // 减少当前可用量
								subAllotOutQty = NumberUtils.subtract(subAllotOutQty, backQty);        // 调拨保留量
								addQtyToRow(subAllotMnQtyRow, moMainKey, backQty);
								subAllotMnQtyRow.setString("back_" + moMainKey, "y");
							}
						}
					}
				}
				// 需求主料数 > 现有主料数
				if (NumberUtils.greater(diffQty, BigDecimal.ZERO)) {
					for (DataRow row : cmbMnpoolList) {
						if (NumberUtils.greater(row.getNumeric("vm_qty"), BigDecimal.ZERO)) {
							// 调拨出数量
							BigDecimal mpOutQty = row.getNumeric("vm_qty").min(diffQty);

							logger.debug("\u5206\u914d\u4e3b\u6599\uff1a{}\uff0c\u7269\u6599\uff1a{}\uff0cSKU\uff1a{}\uff0cERP\u6279\u6b21\uff1a{}\uff0c\u5f85\u865a\u62df\u5e93\u5907\u6599\u5230\u5de5\u5355\u6570\u91cf\uff1a{}",
									row.getString("main_code"),
									row.getString("mtrl_code"),
									row.getString("sku_code"),
									row.getString("erp_lotno"),
									mpOutQty);

							addQtyToRow(row, "allot_out_qty", mpOutQty);                // 调拨出数量
							addQtyToRow(row, "vm_qty", mpOutQty.negate());             // 减少库存
							addQtyToRow(row, "bl_oqty", mpOutQty.negate());             // 减少可用量
							diffQty = NumberUtils.subtract(diffQty, mpOutQty);

							// 调拨后 < 需求 && 当前需求已备料，剩下的要退回
							if (NumberUtils.less(totalVmQty, totalDiffQty) && NumberUtils.equal(diffQty, BigDecimal.ZERO)) {
								BigDecimal vmQty = row.getNumeric("vm_qty");
								if (NumberUtils.greater(vmQty, BigDecimal.ZERO)) {
									addQtyToRow(row, "allot_back_qty", vmQty);                // 退回
									row.setNumeric("vm_qty", BigDecimal.ZERO);      // 退回后虚拟库应为0
									addQtyToRow(row, "bl_qtys", vmQty.negate());           // 减少当前仓库数量
									addQtyToRow(row, "bl_oqty", vmQty.negate());           // 减少当前仓库可用量
									subAllotOutQty = NumberUtils.add(subAllotOutQty, vmQty);
									subAllotMnQtyRow.setString("back_" + moMainKey, "y");
								}
							}
							if (NumberUtils.greater(totalVmQty, totalDiffQty)) {
								// 取得当前主料新增数量
								String newMnQtyKey = getKey(row, new String[]{"mo_code", "main_code"}, "new");
								BigDecimal newMnQty = getNumberOrDefaultZero(moMainQtyRow, newMnQtyKey);

								if (NumberUtils.greater(moMainTotalOutQty, newMnQty)) {
									BigDecimal maxDiffVmQty = NumberUtils.subtract(totalVmQty, totalDiffQty);
									BigDecimal usedVmQty = getNumberOrDefaultZero(params, "used_vm_qty");
									BigDecimal subVmQty = NumberUtils.subtract(maxDiffVmQty, usedVmQty);
									if (NumberUtils.greater(subVmQty, BigDecimal.ZERO)) {
										subVmQty = NumberUtils.subtract(moMainTotalOutQty, newMnQty).min(subVmQty);
										BigDecimal vmQty = row.getNumeric("vm_qty");
										BigDecimal curMpOutQty = NumberUtils.subtract(vmQty, subVmQty).max(BigDecimal.ZERO);
										addQtyToRow(params, "used_vm_qty", curMpOutQty);

										logger.debug("\u5206\u914d\u4e3b\u6599\uff1a{}\uff0c\u7269\u6599\uff1a{}\uff0cSKU\uff1a{}\uff0cERP\u6279\u6b21\uff1a{}\uff0c\u4fdd\u7559\u865a\u62df\u5e93\u6570\u91cf\uff1a{}",
												row.getString("main_code"),
												row.getString("mtrl_code"),
												row.getString("sku_code"),
												row.getString("erp_lotno"),
												curMpOutQty
										);

										if (NumberUtils.greater(curMpOutQty, BigDecimal.ZERO)) {
											addQtyToRow(row, "allot_back_qty", curMpOutQty);          // 虚拟库调拨出
											addQtyToRow(row, "vm_qty", curMpOutQty.negate());           // 虚拟库调拨出
											addQtyToRow(row, "bl_qtys", curMpOutQty.negate());          // 消减当前库存
											addQtyToRow(row, "bl_oqty", curMpOutQty.negate());          // 消减当前可用量
											subAllotOutQty = NumberUtils.add(subAllotOutQty, curMpOutQty);
											subAllotMnQtyRow.setString("back_" + moMainKey, "y");
										}
									}
								}
							}
						}

						// Records the row only while a shortage remains, so the recorded row is
						// the last one seen with unmet demand.
						if (NumberUtils.greater(diffQty, BigDecimal.ZERO)) {

							// 记录最后一条记录
							setLastRow(params, curMainCode, row);
						}
					}
				}

				// 存在不足：汇总当前调拨不够数量
				if (NumberUtils.greater(diffQty, BigDecimal.ZERO)) {
					// May be empty if no row was recorded for this main code, so logging is
					// guarded.
					DataRow row = getLastRow(params, curMainCode);
					subAllotMnQtyRow.setString("out_" + moMainKey, "y");
					if (!row.isEmpty()) {
						logger.debug("\u53e0\u52a0\u4e3b\u6599\uff1a{}\uff0c\u7269\u6599\uff1a{}\uff0cSKU\uff1a{}\uff0cERP\u6279\u6b21\uff1a{}\uff0c\u5269\u4f59\u5206\u914d\u603b\u6570\uff1a{}",
								row.getString("main_code"),
								row.getString("mtrl_code"),
								row.getString("sku_code"),
								row.getString("erp_lotno"),
								diffQty);
					}

				}
			}   // 循环合并料盘完成
		}    // 循环合并工单主料完成

		logger.debug("\u7b2c\u4e00\u8f6e\u5206\u914d end:");

		// 当复杂对码情况：
		// 如同一个主料对多个工单，有的工单用量足够，而有的不够，需要再次分配
		if (isComplexMo(params)) {
			logger.debug("\u7b2c\u4e8c\u8f6e\u5206\u914d start:");
			for (String mainCode : mainCodeList) {
				List<DataRow> diffGreaterZeroList = new ArrayList<>();
				List<DataRow> diffLessZeroList = new ArrayList<>();

				/**
				 * 找出当前主料下的所有工单
				 */
				for (String moMainKey : moMainCodeList) {
					if (StringUtils.equals(mainCode, DataRowUtils.getStringOrDef(moMainExistsRow, moMainKey, ""))) {
						// Never null here: back_ and out_ flags are only set for keys that have
						// pool rows.
						List<DataRow> cmbMnpoolList = cmbMnpoolCollect.get(moMainKey);
						if (subAllotMnQtyRow.exists("back_" + moMainKey)) {
							diffLessZeroList.addAll(cmbMnpoolList);
						}
						if (subAllotMnQtyRow.exists("out_" + moMainKey)) {
							diffGreaterZeroList.addAll(cmbMnpoolList);
						}
					}
				}

				// 当前主料在各工单的现有数量
				DataRow newOutQtyRow = CaseSensitiveDataRowImpl.create();
				// Stock of the receiving keys is summed before the second round adds anything, so
				// the caps below use first-round figures.
				for (DataRow greaterRow : diffGreaterZeroList) {
					String curMoMainKey = getKey(greaterRow, new String[]{"mo_code", "main_code"});
					addQtyToRow(newOutQtyRow, curMoMainKey, greaterRow.getNumeric("bl_qtys"));
				}

				// 当前主料在其工单的调拨数量
				DataRow subAllotMnUsedQtyRow = CaseSensitiveDataRowImpl.create();

				// 在第一轮已分配的
				for (DataRow lessRow : diffLessZeroList) {
					String moMainKey = getKey(lessRow, new String[]{"mo_code", "main_code"});

					// Available quantity is reset to the virtual stock before redistribution.
					lessRow.setNumeric("bl_oqty", lessRow.getNumeric("vm_qty"));

					BigDecimal allotBackQty = getNumberOrDefaultZero(lessRow, "allot_back_qty");
					BigDecimal allotOutQty = getNumberOrDefaultZero(lessRow, "common_back_qty");
					BigDecimal totalAllotOutQty = NumberUtils.add(allotBackQty, allotOutQty);

					// 本次回倒数量
					if (NumberUtils.lessEqual(totalAllotOutQty, BigDecimal.ZERO)) {
						continue;
					}

					// 按工单分配数量
					for (DataRow greaterRow : diffGreaterZeroList) {
						String curMoMainKey = getKey(greaterRow, new String[]{"mo_code", "main_code"});
						if (subAllotMnQtyRow.notExists("out_" + curMoMainKey)) {
							continue;
						}

						greaterRow.setNumeric("bl_oqty", greaterRow.getNumeric("vm_qty"));

						if (NumberUtils.lessEqual(totalAllotOutQty, BigDecimal.ZERO)) {
							break;
						}

						// 当前主料在工单回倒的料数量
						BigDecimal totalSubAllotMnQty = getNumberOrDefaultZero(subAllotMnQtyRow, moMainKey);

						BigDecimal usedAllotQty = getNumberOrDefaultZero(subAllotMnUsedQtyRow, moMainKey);

						BigDecimal subAllotMnQty = NumberUtils.subtract(totalSubAllotMnQty, usedAllotQty);


						// 调拨数量不能超过需求差异的数量
						// 工单主料需求差异值
						BigDecimal diffQty = getNumberOrDefaultZero(moMainQtyRow, "diff" + curMoMainKey);

						String curMoMainDiffAllotQtyKey = getKey(greaterRow, new String[]{"mo_code", "main_code"}, "diff_allot");
						//  当前工单-主料获得分配料的数量
						BigDecimal curMoMainDiffAllotQty = getNumberOrDefaultZero(subAllotMnUsedQtyRow, curMoMainDiffAllotQtyKey);

						// 汇总分配需要满足件数不能已分配数量
						BigDecimal newTotalOutQty = getNumberOrDefaultZero(newOutQtyRow, curMoMainKey);

						String newMnQtyKey = getKey(greaterRow, new String[]{"mo_code", "main_code"}, "new");

						BigDecimal newMnQty = getNumberOrDefaultZero(moMainQtyRow, newMnQtyKey);

						// The receiver's cap is the smaller of its diff and what it still lacks
						// against new demand, never below zero. Example: new 9, stock 6, diff 4
						// gives 3. With 5 returned by the giver and none used, 3 moves and 2 is
						// left.
						diffQty = NumberUtils.subtract(newMnQty, newTotalOutQty).min(diffQty).max(BigDecimal.ZERO);

						// 调拨数量不能超过需求差异的数量
						BigDecimal subMoMainDiffAllotQty = NumberUtils.subtract(diffQty, curMoMainDiffAllotQty);

						// 取最小值
						subAllotMnQty = subAllotMnQty.min(subMoMainDiffAllotQty);

						if (NumberUtils.lessEqual(subAllotMnQty, BigDecimal.ZERO)) {
							continue;
						}

						// 调拨数量
						BigDecimal curAllotQty = totalAllotOutQty.min(subAllotMnQty);

						addQtyToRow(greaterRow, "mp_out_qty", curAllotQty);
						addQtyToRow(greaterRow, "bl_qtys", curAllotQty);
						// 标记当前主料在工单已分配的数量
						addQtyToRow(subAllotMnUsedQtyRow, moMainKey, curAllotQty);

						// 工单-主料已分配数量
						addQtyToRow(subAllotMnUsedQtyRow, curMoMainDiffAllotQtyKey, curAllotQty);

						totalAllotOutQty = NumberUtils.subtract(totalAllotOutQty, curAllotQty);
					}

					// 分配后剩余的数量
					if (NumberUtils.greater(totalAllotOutQty, BigDecimal.ZERO)) {
						addQtyToRow(lessRow, "allot_in_vm_qty", totalAllotOutQty);
						addQtyToRow(lessRow, "bl_qtys", totalAllotOutQty);
						addQtyToRow(lessRow, "bl_oqty", totalAllotOutQty);
						addQtyToRow(lessRow, "vm_qty", totalAllotOutQty);
					}
				}
			}

			// 变动后的合并待发
			DataTable cmbMnpoolDataTableNew = addCmbMnpoolQueueListNyy(params, cmbMnpoolCollect);

			logger.debug("\u7b2c\u4e8c\u8f6e\u5206\u914d end:");

			// 更新虚拟库
			updateVmStockByCmbMnpool(params, cmbMnpoolDataTableNew, vmStockDataTable);

			// 更新合并待发
			updateCmbMnPoolList(cmbMnpoolDataTableNew);
		}

	}

	/**
	 * Flattens the grouped rows into one table before queueing. Each row must be a DataRowImpl or
	 * the cast throws.
	 */
	private DataTable addCmbMnpoolQueueListNyy(DataRow params, Map<String, List<DataRow>> cmbMnpoolCollect) {
		DataTable cmbMnpoolDataTable = new DataTable();
		for (Map.Entry<String, List<DataRow>> entry : cmbMnpoolCollect.entrySet()) {
			String moMainKey = entry.getKey();

			// 所有的真实合并料盘
			for (DataRow row : cmbMnpoolCollect.get(moMainKey)) {
				cmbMnpoolDataTable.add((DataRowImpl) row);
			}
		}
		addCmbMnpoolQueueList(params, cmbMnpoolDataTable, null);
		return cmbMnpoolDataTable;
	}

}
