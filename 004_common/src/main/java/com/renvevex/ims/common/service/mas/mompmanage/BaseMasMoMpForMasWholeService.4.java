package com.renvevex.ims.common.service.mas.mompmanage;

import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseMasMoMpForMasWholeService extends BaseMasMoMpForMasByLpnService {

	private static final Logger logger = LoggerFactory.getLogger(BaseMasMoMpForMasWholeService.class);

	/**
	 * Works out the combined over-issue and prepared quantity for each order and main material in
	 * mergeList. Round one folds in other orders that can merge with it. Round two uses material
	 * groups merged by earlier calls for rows round one left unmerged. Results are kept in
	 * mainMergeResultDataRow, so the order of calls matters.
	 */
	@SuppressWarnings("unchecked")
	private void getResultForMnMtrlMergeTypeByMtrlAndNotPointMtrl(DataRow params, List<DataRow> mergeList,
			DataRow mainMergeResultDataRow, DataRow otherMoCanMergeDataRow) {
		// Returning here also keeps the later mergeList.get(0) log calls from failing on an empty
		// list.
		if (mergeList.isEmpty()) {
			return;// 无需要合并的数据
		}
		Map<String, List<DataRow>> moMainDataListMap = mergeList.stream()
				.collect(Collectors.groupingBy(mergeRow -> getKey(mergeRow, new String[] { "mn_code", "main_code" })));
		
		DataRow recordMergeMoMainRow = (DataRow) params.getObject("record_merge_mo_main", DataRow.class);// 记录已经合并的出库工单（作为主工单）和关联的可合并的其它出库工单



		DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);// 用料数据
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);// 备料数据

		// Keys are mo_code+main_code for the over-issue, the same key plus "mn_qty" for the
		// prepared quantity, and plus "two" for round two's sum from other orders.
		DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();// 计算后的可合并数量（备料组）

		List<DataRow> allotMergeOtherMoData = new ArrayList<>();
		if (mainMergeResultDataRow.notExists("allot_merge_other_mo_data")) {
			mainMergeResultDataRow.setObject("allot_merge_other_mo_data", allotMergeOtherMoData);
		}
		// The list is read back from the result row so it carries over between calls. Round two
		// only sees what earlier calls merged.
		allotMergeOtherMoData = (List<DataRow>) mainMergeResultDataRow.getObject("allot_merge_other_mo_data",
				List.class);// 如果结果中不存在，则赋值

		List<DataRow> curMoAllotMergeOtherMoData = new ArrayList<>();


		List<DataRow> curMoNotMergeData = new ArrayList<>();// 第一轮未合并的数据

		logger.debug("第一轮计算:当前工单:{}和其它可合并的工单的汇总超发数 - start", mergeList.get(0).getString("mn_code"));

		mergeList.forEach(mergeRow -> {
			String curMoMainKey = getKey(mergeRow, new String[] { "mo_code", "old_main_code" });

			String moMainOverQtyExistsKey = getKey(mergeRow, new String[] { "mo_code", "main_code" },
					"merge_mtrl_over_qty");
			String moMainMnQtyExistsKey = getKey(mergeRow, new String[] { "mo_code", "main_code" },
					"merge_mtrl_mn_qty");

			String moMainOutQtyKey = getKey(mergeRow, new String[] { "mo_code", "main_code" });
			String moMainMnQtyKey = getKey(mergeRow, new String[] { "mo_code", "main_code" }, "mn_qty");

			// 如果已经被其它工单合并
			if (mainMergeResultDataRow.existsAndNotNull(moMainOverQtyExistsKey)) {
				mnMtrlQtyRow.setNumeric(moMainOutQtyKey, mainMergeResultDataRow.getNumeric(moMainOverQtyExistsKey));
				mnMtrlQtyRow.setNumeric(moMainMnQtyKey, mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey));

				logger.debug("已分配工单：{}， 主料：{},总需求数量：{}, 超发数量：{}", mergeRow.getString("mn_code"), mergeRow.getString("main_code"),
						mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey),
						mainMergeResultDataRow.getNumeric(moMainOverQtyExistsKey));
			} else {
				BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainOutQtyKey);
				BigDecimal moMainMnQty = getNumberOrDefaultZero(mnMtrlRelDataRow, moMainOutQtyKey);// 当前工单-主料的备料数

				mnMtrlQtyRow.setNumeric(moMainMnQtyKey, moMainMnQty);
				// Over-issue is usage minus prepared, e.g. 100 - 80 = 20. It can be negative when
				// more was prepared than used.
				BigDecimal moMainOverQty = NumberUtils.subtract(moMainOutQty, moMainMnQty);
				mnMtrlQtyRow.setNumeric(moMainOutQtyKey, moMainOverQty);

				logger.debug("当前工单：{} ，主料：{} ，超发数：{}", mergeRow.getString("mo_code"), mergeRow.getString("main_code"),
						moMainOverQty);

				// 当前主料是否可合并
				String curMoMainCanMergeKey = getKey(mergeRow, new String[] { "mo_code", "main_code" },
						"cur_mo_merge");
				if (otherMoCanMergeDataRow.existsAndNotNull(curMoMainCanMergeKey)) {
					List<String> otherMoMainStrs = new ArrayList<>();
					if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
						otherMoMainStrs = (List<String>) otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey,
								List.class);
					}
					List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
					for (String otherMoMainStr : otherMoMainStrs) {
						otherMoMtrlSkuMnMtrlList
								.addAll((List<DataRow>) otherMoCanMergeDataRow.getObject(otherMoMainStr, List.class));
					}

					// 已合并的其它工单数据信息
					curMoAllotMergeOtherMoData.addAll(otherMoMtrlSkuMnMtrlList);

					if (!otherMoMtrlSkuMnMtrlList.isEmpty()) {
						// 按备料单、主料分组
						Map<String, List<DataRow>> otherMoMainDataListMap = otherMoMtrlSkuMnMtrlList.stream().collect(
								Collectors.groupingBy(otherRow -> getKey(otherRow, new String[] { "mn_code", "main_code" })));

						// 当前工单的所有主料list
						// 获取当前主料数据
						List<DataRow> curMoMainList = moMainDataListMap
								.get(getKey(mergeRow, new String[] { "mn_code", "main_code" }));
						// This lookup always finds a list, because mergeRow came from mergeList
						// grouped by the same mn_code/main_code key.
						List<String> curMoMainMtrlList = curMoMainList.stream()
								.map(curMoRow -> getKey(curMoRow, new String[] { "mtrl_code", "sku_code" }))
								.collect(Collectors.toList());

						// 循环备料组的同主料号数据
						otherMoMainDataListMap.forEach((key, otherMoMainList) -> {
							String otherMoMtrlSkuOverQtyExistsKey = "merge_mtrl_over_qty" + key;
							if (mainMergeResultDataRow.exists(otherMoMtrlSkuOverQtyExistsKey)) {
								return;
							}
							DataRow mergeOtherMoQtyRow = CaseSensitiveDataRowImpl.create();
							mergeOtherMoQtyRow.setNumeric("merge_qty", BigDecimal.ZERO);

							otherMoMainList.forEach(otherMoRow -> {
								String otherMoMtrlKey = getKey(otherMoRow, new String[] { "mtrl_code", "sku_code" });
								if (curMoMainMtrlList.contains(otherMoMtrlKey)) {// 当前主料是否包含备料组中的副料的其中之一
									// 等于备料组的同主料号下的主料用料数
									String otherMoMtrlSkuOutQtyKey = getKey(otherMoRow,
											new String[] { "mo_code", "old_main_code", "mtrl_code", "sku_code" });
									BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,
											otherMoMtrlSkuOutQtyKey);// 主料组的用料数

									addQtyToRow(mergeOtherMoQtyRow, "merge_qty", otherMoMtrlSkuOutQty);
								}

								// total_over_qty and total_mn_qty come from the first row of the
								// group only. Later rows in the same group don't change them.
								if (mergeOtherMoQtyRow.notExists("total_over_qty")) {
									// 等于备料组的工单主料的用料数
									String otherMoMainOutQtyKey = getKey(otherMoRow,
											new String[] { "mo_code", "old_main_code" });
									BigDecimal otherMoMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,
											otherMoMainOutQtyKey);// 备料组的工单主料的用料数
									// 备料组的主料需求数-其可合并的备料数：计算超发数
									BigDecimal otherMoMainOverQty = NumberUtils.subtract(otherMoMainOutQty,
											otherMoRow.getNumeric("new_tn_qty_s"));

									mergeOtherMoQtyRow.setNumeric("total_over_qty", otherMoMainOverQty);// 可合并超发数
									mergeOtherMoQtyRow.setNumeric("total_mn_qty",
											otherMoRow.getNumeric("new_tn_qty_s"));// 可合并备料数
								}
							});

							// 其它工单可分配数，取最小值
							BigDecimal otherMoMainOverQty = mergeOtherMoQtyRow.getNumeric("merge_qty")
									.min(getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));

							// 主工单的可分配数累加
							addQtyToRow(mnMtrlQtyRow, moMainOutQtyKey, otherMoMainOverQty);

							// The main order's over-issue grows by min(merge_qty, total_over_qty),
							// e.g. min(30, 20) = 20. Its prepared quantity grows by the group's
							// total_mn_qty.
							addQtyToRow(mnMtrlQtyRow, moMainMnQtyKey,
									getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_mn_qty"));

							logger.debug(
									"合并工单：{} ，主料：{} ，总需求数：{}，超发数：{} = min（其它工单允许合并的备料数({}),其它工单主料超发数({})",
									otherMoMainList.get(0).getString("mo_code"),
									otherMoMainList.get(0).getString("main_code"),
									getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_mn_qty"), otherMoMainOverQty,
									mergeOtherMoQtyRow.getNumeric("merge_qty"),
									getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));
						});

						// 其它被合并的工单记录合并后的超发数和备料数
						otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
							// Each merged order is given the main order's combined totals under
							// its own keys. Line 67 then reuses them instead of recalculating. The
							// first write wins, so a later main order never overwrites them.
							String otherMoMtrlSkuOverQtyExistsKey = getKey(otherRow,
									new String[] { "mo_code", "main_code" }, "merge_mtrl_over_qty");
							if (mainMergeResultDataRow.exists(otherMoMtrlSkuOverQtyExistsKey)) {
								return;
							}
							mainMergeResultDataRow.setNumeric(otherMoMtrlSkuOverQtyExistsKey,
									mnMtrlQtyRow.getNumeric(moMainOutQtyKey));

							String otherMoMtrlSkuMnQtyExistsKey = getKey(otherRow,
									new String[] { "mo_code", "main_code" },
									"merge_mtrl_mn_qty");

							mainMergeResultDataRow.setNumeric(otherMoMtrlSkuMnQtyExistsKey,
									mnMtrlQtyRow.getNumeric(moMainMnQtyKey));

							String otherMoMainKey = getKey(otherRow, new String[] { "mo_code", "old_main_code" });

							// If this order/main key is already recorded, a key from
							// getMergeMoMainKey is used instead. It is built from a copy with
							// main_code set to old_main_code, and otherRow itself is left
							// unchanged.
							if (recordMergeMoMainRow.exists(otherMoMainKey)) {
								DataRow thisRow = DataRowImpl.create();
								thisRow.addAll(otherRow);
								thisRow.setString("main_code", otherRow.getString("old_main_code"));
								String mergeMoMainkey = getMergeMoMainKey(recordMergeMoMainRow, thisRow);
								recordMergeMoMainRow.setString(mergeMoMainkey, curMoMainKey);// 出库工单、主料作为key值，被主工单合并
							} else {
								recordMergeMoMainRow.setString(otherMoMainKey, curMoMainKey);// 出库工单、主料作为key值，被主工单合并
							}

						});
					} else {
						curMoNotMergeData.add(mergeRow);
						logger.debug("无可合并的其他工单数据。");
					}
				} else {
					curMoNotMergeData.add(mergeRow);
					logger.debug("无可合并的其他工单数据。");
				}
				// Stored for merged and unmerged rows alike, so later calls treat this pair as
				// already done.
				mainMergeResultDataRow.setNumeric(moMainOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));
				mainMergeResultDataRow.setNumeric(moMainMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));
			}
		});

		logger.debug("第一轮计算:当前工单:{}和其它可合并的工单的汇总超发数 - end", mergeList.get(0).getString("mn_code"));

		// 第二轮计算未合并的工单数据
		if (!allotMergeOtherMoData.isEmpty() && !curMoNotMergeData.isEmpty()) {
			logger.debug("第二轮计算:当前工单:{}未合并的和之前工单已合并物料组的新超发数 - start", mergeList.get(0).getString("mn_code"));

			// A lambda can only capture an effectively final local, and allotMergeOtherMoData is
			// reassigned above.
			List<DataRow> finalAllotMergeOtherMoData = allotMergeOtherMoData;
			DataRow existsRow = CaseSensitiveDataRowImpl.create();
			DataRow otherMoCanMergeForSecondCalcDataRow = CaseSensitiveDataRowImpl.create();// 当前工单第二轮时，可合并的其它工单主料
			// 遍历第二轮待分配的超发工单list,根据key-value筛选出可合并的数据
			curMoNotMergeData.forEach(mergeRow -> {
				String thisKey = getKey(mergeRow, new String[] { "mtrl_code", "sku_code" });
				String thisMainKey = getKey(mergeRow, new String[] { "mn_code", "main_code" });
				finalAllotMergeOtherMoData.forEach(otherRow -> {
					String otherKey = getKey(otherRow, new String[] { "mtrl_code", "sku_code" });
					// Rows are matched on mtrl_code+sku_code alone, so one earlier merged row can
					// join several main groups of this order.
					if (StringUtils.equals(thisKey, otherKey)) {// 将key-value值相同的主料挑选出来
						String otherMainKey = getKey(otherRow, new String[] { "mn_code", "main_code" });
						List<DataRow> otherList = new ArrayList<>();
						if (otherMoCanMergeForSecondCalcDataRow.existsAndNotNull(thisMainKey)) {
							otherList = (List<DataRow>) otherMoCanMergeForSecondCalcDataRow.getObject(thisMainKey,
									List.class);
						} else {
							otherMoCanMergeForSecondCalcDataRow.setObject(thisMainKey, otherList);
						}
						otherList.add(otherRow);// 当前主料包含的其它主料
						existsRow.setString(otherMainKey, "y");// 已被其他工单合并标识 true
					}
				});
			});

			curMoNotMergeData.forEach(mergeRow -> {
				// 如果存在二次合并后的超发数量，将其赋值mnMtrlQtyRow
				String moMainOverQtyExistsTwoKey = getKey(mergeRow, new String[] { "mo_code", "main_code" },
						"two_merge_mtrl_over_qty");
				// This pair already has a round-two result, so it is reused without recalculating.
				if (mainMergeResultDataRow.existsAndNotNull(moMainOverQtyExistsTwoKey)) {
					String moMainOutQtyKey = getKey(mergeRow, new String[] { "mo_code", "main_code" });
					mnMtrlQtyRow.setNumeric(moMainOutQtyKey,
							mainMergeResultDataRow.getNumeric(moMainOverQtyExistsTwoKey));

				} else {
					String moMainOutQtyKey = getKey(mergeRow, new String[] { "mo_code", "main_code" });
					String moMainOutQtyTwoKey = getKey(mergeRow, new String[] { "mo_code", "main_code" }, "two");

					// This is the round-one over-issue of this order, before any round-two
					// additions.
					BigDecimal curMoMainOverQty = mnMtrlQtyRow.getNumeric(moMainOutQtyKey);


					// 当前主料是否可合并
					String thisMainKey = getKey(mergeRow, new String[] { "mn_code", "main_code" });
					if (otherMoCanMergeForSecondCalcDataRow.existsAndNotNull(thisMainKey)) {
						List<DataRow> otherList = (List<DataRow>) otherMoCanMergeForSecondCalcDataRow.getObject(thisMainKey,
								List.class);// 当前主料分组获取同主料中的可合并的主料

						if (!otherList.isEmpty()) {
							// 按备料单、主料分组
							Map<String, List<DataRow>> otherMoMainDataListMap = otherList.stream().collect(
									Collectors.groupingBy(otherRow -> getKey(otherRow, new String[] { "mn_code", "main_code" })));

							// 当前工单的所有主料list
							// 获取当前主料数据
							List<DataRow> curMoMainList = moMainDataListMap
									.get(getKey(mergeRow, new String[] { "mn_code", "main_code" }));
							List<String> curMoMainMtrlList = curMoMainList.stream()
									.map(curMoRow -> getKey(curMoRow, new String[] { "mtrl_code", "sku_code" }))
									.collect(Collectors.toList());// 当前主料包含的副料分组

							// Materials shared with any other group are collected here. The same
							// key may appear more than once, which only matters for contains().
							List<String> otherSameMtrlSkuList = new ArrayList<>();

							// 当前待第二轮计算的当前主料是否可合并的判断
							otherMoMainDataListMap.forEach((key, otherMoMainList) -> {
								DataRow mergeOtherMoQtyRow = CaseSensitiveDataRowImpl.create();
								mergeOtherMoQtyRow.setNumeric("merge_qty", BigDecimal.ZERO);

								otherMoMainList.forEach(otherMoRow -> {
									String otherMoMtrlKey = getKey(otherMoRow, new String[] { "mtrl_code", "sku_code" });
									if (curMoMainMtrlList.contains(otherMoMtrlKey)) {// 当前主料是否包含当前待判断的被合并主料中的副料的其中之一
										otherSameMtrlSkuList.add(otherMoMtrlKey);
										// 等于备料组的同主料号下的主料用料数

										String otherMoMtrlSkuOutQtyKey = getKey(otherMoRow,
												new String[] { "mo_code", "old_main_code", "mtrl_code", "sku_code" });
										BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,
												otherMoMtrlSkuOutQtyKey);// 其它主料中合并的副料用料数

										addQtyToRow(mergeOtherMoQtyRow, "merge_qty", otherMoMtrlSkuOutQty);
									}

									if (mergeOtherMoQtyRow.notExists("total_over_qty")) {

										String moMainOverQtyExistsKey = getKey(otherMoRow,
												new String[] { "mo_code", "main_code" },
												"merge_mtrl_over_qty");
										// Unlike round one, the other order's over-issue is read
										// from its stored merged total, or zero if none. Only the
										// group's first row is used.
										mergeOtherMoQtyRow.setNumeric("total_over_qty", getNumberOrDefaultZero(mainMergeResultDataRow,
												moMainOverQtyExistsKey));
									}
								});

								// 其它工单可分配数，取最小值
								BigDecimal otherMoMainOverQty = mergeOtherMoQtyRow.getNumeric("merge_qty")
										.min(getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));

								// Sums the capped contribution of every other group into the "two"
								// key.
								addQtyToRow(mnMtrlQtyRow, moMainOutQtyTwoKey, otherMoMainOverQty);


								logger.debug("合并工单：{} ，主料：{} ，超发数：{} = min（其它工单允许合并的备料数({}),其它工单主料超发数({})",
										otherMoMainList.get(0).getString("mo_code"),
										otherMoMainList.get(0).getString("main_code"), otherMoMainOverQty,
										mergeOtherMoQtyRow.getNumeric("merge_qty"),
										getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));
							});

							DataRow mergeCurMoQtyRow = CaseSensitiveDataRowImpl.create();

							curMoMainList.forEach(curRow -> {
								String curMoMtrlKey = getKey(curRow, new String[] { "mtrl_code", "sku_code" });
								if (otherSameMtrlSkuList.contains(curMoMtrlKey)) {// 当前主料是否包含被合并的主料组中的副料的其中之一

									String curMoMtrlSkuOutQtyKey = getKey(curRow,
											new String[] { "mo_code", "old_main_code", "mtrl_code", "sku_code" });
									BigDecimal curMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,
											curMoMtrlSkuOutQtyKey);// 当前主料的用料数

									addQtyToRow(mergeCurMoQtyRow, "merge_qty", curMoMtrlSkuOutQty);
								}
							});

							// min(本工单允许合并的用料数, 当前超发数) + 其它工单超发数 = 本工单的可用超发数
							BigDecimal finalMoOverQty = NumberUtils.add(mergeCurMoQtyRow.getNumeric("merge_qty").min(curMoMainOverQty), mnMtrlQtyRow.getNumeric(moMainOutQtyTwoKey));
							// New total = min(this order's usage of shared materials, its
							// round-one over-issue) plus the other orders' sum, e.g. min(15, 10) +
							// 5 = 15. A result at or below zero is not stored, so a later call
							// computes it again.
							if (NumberUtils.lessEqual(finalMoOverQty, BigDecimal.ZERO)) {
								logger.debug("不合并第二轮计算，其它工单主料未超发，超发数为：{}", finalMoOverQty);
								return;
							}
							logger.debug("合并后新总超发数：{} = min(本工单允许合并的备料数：{},总超发数：{}) + 其它工单超发数：{}", finalMoOverQty,
									mergeCurMoQtyRow.getNumeric("merge_qty"), curMoMainOverQty,
									mnMtrlQtyRow.getNumeric(moMainOutQtyTwoKey));
							mainMergeResultDataRow.setNumeric(moMainOverQtyExistsTwoKey, finalMoOverQty);// 二次合并的多余超发数量
						}
					}
				}
			});
			logger.debug("第二轮计算:当前工单:{}未合并的和之前工单已合并物料组的新超发数 - end", mergeList.get(0).getString("mn_code"));
		}

		// This is appended only after round two, so this call's merges are not matched against its
		// own unmerged rows. They serve later calls.
		allotMergeOtherMoData.addAll(curMoAllotMergeOtherMoData);

	}

}
