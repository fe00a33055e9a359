package com.renvevex.ims.common.service.wms.mompmanage;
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

public class BaseWmsMoMpForUniversalWholeService extends BaseWmsMoMpForUniversalByLpnService {

	private static final Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForUniversalWholeService.class);

	/***
	 * 物料(单元、整机)
	 *            非点备料的主料合并类型、子件合并类型和件合并类型，计算逻辑都一样：
	 *            同种物料组件合并
	 *
	 *            全部可合并的整机工单：对领料件，合并备料数
	 * @param params
	 * @param mergeList  可合并工单的工单主料备料数
	 * @param mainMergeResultDataRow   存放计算的结果
	 * @param otherMoCanMergeDataRow	存放可合并的其它工单工单主料数据
	 */
	private void getResultForMnMtrlMergeTypeByMtrlAndNotPointMtrl(DataRow params, List<DataRow> mergeList, DataRow mainMergeResultDataRow
			, DataRow otherMoCanMergeDataRow) {
		// An empty list returns at once. Past this point the list holds at least one row, which
		// the debug lines rely on when they read mergeList.get(0).
		if(mergeList.isEmpty()){
			return;
		}
		// Rows are grouped by mn_code and main_code. Each row of mergeList falls in its own group,
		// so the lookups of the current main's components later on always find a group.
		Map<String, List<DataRow>> moMainDataListMap = mergeList.stream().collect(Collectors.groupingBy((row) -> getKey(row, new String[]{"mn_code", "main_code"})));
		DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main",DataRow.class);
		DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		// 存放各工单主料可合并数
		DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();

		// 已匹配到可合并的其它工单物料数据
		List<DataRow> allotMergeOtherMoData = new ArrayList<>();
		// The list is kept in the result row so that matches build up across calls on the same
		// result row. It is read back so that the local name refers to the list the row holds,
		// whether it was created here or by an earlier call.
		if(mainMergeResultDataRow.notExists("allot_merge_other_mo_data")){
			mainMergeResultDataRow.setObject("allot_merge_other_mo_data", allotMergeOtherMoData);
		}
		allotMergeOtherMoData = (List<DataRow>)mainMergeResultDataRow.getObject("allot_merge_other_mo_data", List.class);

		// 当前工单已匹配到可合并的其它工单物料数据列表
		List<DataRow> curMoAllotMergeOtherMoData = new ArrayList<>();
		// 当前工单未合并物料数据
		List<DataRow> curMoNotMergeData = new ArrayList<>();

		logger.debug("第一轮计算:当前工单:{}和其它可合并的工单的汇总超发数 - start"
				, mergeList.get(0).getString("mn_code"));
		// Round one. The order of mergeList matters: an earlier row writes cached totals for the
		// other orders it absorbs, and later rows for those orders take the cached path below.
		mergeList.forEach(row -> {
			// 当前工单主料键
			String curMoMainKey = getKey(row, new String[]{"mo_code", "old_main_code"});
			// 已计算出的工单超发数
			String moMainOverQtyExistsKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_mtrl_over_qty");
			String moMainMnQtyExistsKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_mtrl_mn_qty");

			// 本做工单超发数
			String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
			// 本做工单对同主料件备货数
			String moMainMnQtyKey = getKey(row, new String[]{"mo_code", "main_code"}, "mn_qty");
			// A total was already cached for this order and main, either earlier in this loop or
			// by an earlier call. The cached over and stock quantities are copied in and the row
			// is skipped. Such a row never reaches the second round.
			if (mainMergeResultDataRow.existsAndNotNull(moMainOverQtyExistsKey)) {
				// 本做工单超发数
				mnMtrlQtyRow.setNumeric(moMainOutQtyKey, mainMergeResultDataRow.getNumeric(moMainOverQtyExistsKey));

				// 本做工单对同主料件备货数
				mnMtrlQtyRow.setNumeric(moMainMnQtyKey, mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey));

				logger.debug("已分配工单：{}，" +
								" 主料：{},总需求数量：{}, 超发数量：{}", row.getString("mn_code"), row.getString("main_code"),
						mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey),
						mainMergeResultDataRow.getNumeric(moMainOverQtyExistsKey));

				return;
			}

			// 本做工单发料数
			BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainOutQtyKey);

			// 本做工单对同主料件备货数
			BigDecimal moMainMnQty = getNumberOrDefaultZero(mnMtrlRelDataRow, moMainOutQtyKey);
			mnMtrlQtyRow.setNumeric(moMainMnQtyKey, moMainMnQty);

			// 当前工单超发数 = 当前工单发料数 - 当前工单对同主料件备货数
			BigDecimal moMainOverQty = NumberUtils.subtract(moMainOutQty, moMainMnQty);
			mnMtrlQtyRow.setNumeric(moMainOutQtyKey, moMainOverQty);

			logger.debug("当前工单：{} ，主料：{} ，超发数：{}", row.getString("mo_code"), row.getString("main_code"), moMainOverQty);

			// 当前工单主料可合并的其它工单主料
			String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
			// The entry under this key is a list of key strings. Each of those keys maps to a list
			// of component rows of another order in the same row.
			if (otherMoCanMergeDataRow.existsAndNotNull(curMoMainCanMergeKey)) {

				// 可合并工单的主料
				List<String> otherMoMainStrs = new ArrayList<>();
				if(otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)){
					otherMoMainStrs = (List<String>)otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
				}

				// 可合并工单主料下的组件物料数据
				List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
				for(String otherMoMainStr : otherMoMainStrs){
					otherMoMtrlSkuMnMtrlList.addAll(
							(List<DataRow>)otherMoCanMergeDataRow.getObject(otherMoMainStr, List.class));
				}
				// These matches are added to the shared list only at the very end. Because of
				// that, round two of this call compares only against matches made by earlier
				// calls.
				curMoAllotMergeOtherMoData.addAll(otherMoMtrlSkuMnMtrlList);//记录当前工单匹配到可合并的工单的组件数据
				// 按计算的公式，相加其它工单可合并数与其它工单超发数的小的数，再相加可合并的同种物料数，即为可合并数


				// 相同备货单下的相同合并主料
				if (!otherMoMtrlSkuMnMtrlList.isEmpty()) {
					// 按工单主料分组
					Map<String, List<DataRow>> otherMoMainDataListMap = otherMoMtrlSkuMnMtrlList.stream().collect(Collectors.groupingBy((otherRow) -> getKey(otherRow, new String[]{"mn_code", "main_code"})));
					// 当前工单主料对应的组件数据
					List<DataRow> curMoMainList = moMainDataListMap.get(getKey(row ,new String[]{"mn_code", "main_code"}));
					List<String> curMoMainMtrlList = curMoMainList.stream().map((curMoRow) -> getKey(curMoRow, new String[]{"mtrl_code", "sku_code"})).collect(Collectors.toList());
					// 相加其它工单可合并数与其它工单超发数的小的数
					otherMoMainDataListMap.forEach((key, otherMoMainList) -> {
						// 计算合并数
						String otherMoMtrlSkuOverQtyExistsKey = "merge_mtrl_over_qty" + key;

						// 已计算出的其它工单超发数
						if(mainMergeResultDataRow.exists(otherMoMtrlSkuOverQtyExistsKey)){
							return;
						}

						// 其它工单可合并数与当前工单是相同的合并料，即其它工单与当前工单子件相同的物料合并数之和
						DataRow mergeOtherMoQtyRow = CaseSensitiveDataRowImpl.create();
						mergeOtherMoQtyRow.setNumeric("merge_qty", BigDecimal.ZERO);

						otherMoMainList.forEach((otherMoRow) -> {
							// 其它工单该相同合并件物料发料数的汇总
							String otherMoMtrlKey = getKey(otherMoRow, new String[]{"mtrl_code", "sku_code"});
							// Only components whose material and SKU also appear under the current
							// main add their issued quantity to merge_qty.
							if(curMoMainMtrlList.contains(otherMoMtrlKey)){
								String otherMoMtrlSkuOutQtyKey = getKey(otherMoRow, new String[]{"mo_code", "old_main_code", "mtrl_code", "sku_code"});
								BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMoMtrlSkuOutQtyKey);

								addQtyToRow(mergeOtherMoQtyRow, "merge_qty", otherMoMtrlSkuOutQty);
							}

							// 其它工单发料超发数之和 = 其它工单发料数量 - 其它工单对同主料件之和(new_tn_qty_s)
							if(mergeOtherMoQtyRow.notExists("total_over_qty")){
								String otherMoMainOutQtyKey = getKey(otherMoRow, new String[]{"mo_code", "old_main_code"});
								BigDecimal otherMoMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMoMainOutQtyKey);

								BigDecimal otherMoMainOverQty = NumberUtils.subtract(otherMoMainOutQty, otherMoRow.getNumeric("new_tn_qty_s"));
								mergeOtherMoQtyRow.setNumeric("total_over_qty", otherMoMainOverQty);
								mergeOtherMoQtyRow.setNumeric("total_mn_qty", otherMoRow.getNumeric("new_tn_qty_s"));
							}
						});

						// 其它工单主料超发数 = min（其它工单可合并数,其它工单发料超发数之和）
						BigDecimal otherMoMainOverQty = mergeOtherMoQtyRow.getNumeric("merge_qty").min(getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));

						// 更新本做工单超发数
						addQtyToRow(mnMtrlQtyRow, moMainOutQtyKey, otherMoMainOverQty);

						// 更新本做工单对同主料件备货数
						addQtyToRow(mnMtrlQtyRow, moMainMnQtyKey, getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_mn_qty"));

						logger.debug("合并工单：{} ，主料：{} ，总需求数：{}，超发数：{} = min（其它工单允许合并的备料数({}),其它工单主料超发数({})",
								otherMoMainList.get(0).getString("mo_code"), otherMoMainList.get(0).getString("main_code")
								, getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_mn_qty")
								, otherMoMainOverQty, mergeOtherMoQtyRow.getNumeric("merge_qty")
								, getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));
					});

					// 相同备货单下的其它工单主料的合并数
					otherMoMtrlSkuMnMtrlList.forEach((otherRow) -> {
						// 计算合并数
						String otherMoMtrlSkuOverQtyExistsKey = getKey(otherRow, new String[]{"mo_code", "main_code"}, "merge_mtrl_over_qty");

						// 已计算出的其它工单超发数
						if(mainMergeResultDataRow.exists(otherMoMtrlSkuOverQtyExistsKey)){
							return;
						}

						// Each absorbed order gets the combined totals of the current main, as
						// they stand after all groups were added. When its own row comes up, it
						// takes the cached path above instead of counting these quantities a
						// second time.
						mainMergeResultDataRow.setNumeric(otherMoMtrlSkuOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));
						String otherMoMtrlSkuMnQtyExistsKey = getKey(otherRow, new String[]{"mo_code", "main_code"}, "merge_mtrl_mn_qty");
						mainMergeResultDataRow.setNumeric(otherMoMtrlSkuMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));

						//备货单下的其它重复的工单主料
						String otherMoMainKey = getKey(otherRow, new String[]{"mo_code", "old_main_code"});
						// If this other order's main is already mapped, getMergeMoMainKey supplies
						// another key for it, built from a copy whose main_code is set to
						// old_main_code. The existing mapping is left untouched.
						if (recordMergeMoMainRow.exists(otherMoMainKey)) {
							DataRow thisRow = DataRowImpl.create();
							thisRow.addAll(otherRow);
							thisRow.setString("main_code", otherRow.getString("old_main_code"));
							String mergeMoMainkey = getMergeMoMainKey(recordMergeMoMainRow, thisRow);
							recordMergeMoMainRow.setString(mergeMoMainkey, curMoMainKey);
						} else {
							recordMergeMoMainRow.setString(otherMoMainKey, curMoMainKey);
						}
					});
				} else {
					// Rows without a candidate go on to round two.
					curMoNotMergeData.add(row);
					logger.debug("无可合并的其他工单数据。");
				}
			} else {
				curMoNotMergeData.add(row);
				logger.debug("无可合并的其他工单数据。");
			}
			// 更新本做工单超发数
			mainMergeResultDataRow.setNumeric(moMainOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));

			// 更新本做工单对同主料件备货数
			mainMergeResultDataRow.setNumeric(moMainMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));

		});
		logger.debug("第一轮计算:当前工单:{}和其它可合并的工单的汇总超发数 - end"
				, mergeList.get(0).getString("mn_code"));

		// 第一轮未合并物料的工单匹配到的可合并数据，可能与其它工单匹配到可合并数据是相同的物料组，
		// 因此，计算合并数时，需要对同一物料组（相同的物料编码和SKU编码）进行汇总
		if(!allotMergeOtherMoData.isEmpty()
				&& !curMoNotMergeData.isEmpty()){
			logger.debug("第二轮计算:当前工单:{}未合并的和之前工单已合并物料组的新超发数 - start"
					, mergeList.get(0).getString("mn_code"));

			List<DataRow> finalAllotMergeOtherMoData = allotMergeOtherMoData;
			DataRow existsRow = CaseSensitiveDataRowImpl.create();
			DataRow otherMoCanMergeForSecondCalcDataRow = CaseSensitiveDataRowImpl.create();
			// 其它工单可合并物料组，此物料组即当前合并工单有相同物料和件，能合并的工单
			// 分组规则：合并工单组件与之前匹配到可合并数据的物料组相同（相同物料：其它组件与当前合并工单组件的物料和件均相同）
			curMoNotMergeData.forEach((row) -> {
				String thisKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
				String thisMainKey = getKey(row, new String[]{"mn_code", "main_code"});
				finalAllotMergeOtherMoData.forEach((otherRow) -> {
					String otherKey = getKey(otherRow, new String[]{"mtrl_code", "sku_code"});
					if(StringUtils.equals(thisKey, otherKey)){
						String otherMainKey = getKey(otherRow, new String[]{"mn_code", "main_code"});
						List<DataRow> otherList = new ArrayList<>();
						if(otherMoCanMergeForSecondCalcDataRow.existsAndNotNull(thisMainKey)){
							otherList = (List<DataRow>)otherMoCanMergeForSecondCalcDataRow.getObject(thisMainKey, List.class);
						} else {
							otherMoCanMergeForSecondCalcDataRow.setObject(thisMainKey, otherList);
						}
						otherList.add(otherRow);
						existsRow.setString(otherMainKey, "y");
					}
				});
			});

			// 计算合并数
			curMoNotMergeData.forEach((row) -> {
				// Round-two totals are cached under a separate key, so round-one values stay as
				// they are.
				String moMainOverQtyExistsTwoKey = getKey(row, new String[]{"mo_code", "main_code"}, "two_merge_mtrl_over_qty");
				// 已计算出的物料数据
				if(mainMergeResultDataRow.existsAndNotNull(moMainOverQtyExistsTwoKey)){
					String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
					mnMtrlQtyRow.setNumeric(moMainOutQtyKey, mainMergeResultDataRow.getNumeric(moMainOverQtyExistsTwoKey));
					return;
				}
				String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
				String moMainOutQtyTwoKey = getKey(row, new String[]{"mo_code", "main_code"}, "two");

				//本次已统计的主料超发数
				BigDecimal curMoMainOverQty = mnMtrlQtyRow.getNumeric(moMainOutQtyKey);

				String thisMainKey = getKey(row, new String[]{"mn_code", "main_code"});
				if(otherMoCanMergeForSecondCalcDataRow.existsAndNotNull(thisMainKey)){
					List<DataRow> otherList =
							(List<DataRow>)otherMoCanMergeForSecondCalcDataRow.getObject(thisMainKey, List.class);
					if(!otherList.isEmpty()){
						// 按工单主料分组
						Map<String, List<DataRow>> otherMoMainDataListMap = otherList.stream().collect(Collectors.groupingBy((otherRow) -> getKey(otherRow, new String[]{"mn_code", "main_code"})));
						// 当前工单主料对应的组件数据
						List<DataRow> curMoMainList = moMainDataListMap.get(getKey(row ,new String[]{"mn_code", "main_code"}));
						List<String> curMoMainMtrlList = curMoMainList.stream().map((curMoRow) -> getKey(curMoRow, new String[]{"mtrl_code", "sku_code"})).collect(Collectors.toList());
						List<String> otherSameMtrlSkuList = new ArrayList<>();
						// 相加其它工单可合并数与其它工单超发数的小的数
						otherMoMainDataListMap.forEach((key, otherMoMainList) -> {
							// 其它工单可合并数与当前工单是相同的合并料，即其它工单与当前工单子件相同的物料合并数之和
							DataRow mergeOtherMoQtyRow = CaseSensitiveDataRowImpl.create();
							mergeOtherMoQtyRow.setNumeric("merge_qty", BigDecimal.ZERO);

							otherMoMainList.forEach((otherMoRow) -> {
								// 其它工单该相同合并件物料发料数的汇总
								String otherMoMtrlKey = getKey(otherMoRow, new String[]{"mtrl_code", "sku_code"});
								if(curMoMainMtrlList.contains(otherMoMtrlKey)){
									otherSameMtrlSkuList.add(otherMoMtrlKey);
									String otherMoMtrlSkuOutQtyKey = getKey(otherMoRow, new String[]{"mo_code", "old_main_code", "mtrl_code", "sku_code"});
									BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMoMtrlSkuOutQtyKey);

									addQtyToRow(mergeOtherMoQtyRow, "merge_qty", otherMoMtrlSkuOutQty);
								}

								// 其它工单超发数取第一轮已计算出的超发数
								if(mergeOtherMoQtyRow.notExists("total_over_qty")){
									// The over-issue of the other order is its round-one cached
									// total. It is zero if that total was never stored.
									String moMainOverQtyExistsKey = getKey(otherMoRow, new String[]{"mo_code", "main_code"}, "merge_mtrl_over_qty");
									mergeOtherMoQtyRow.setNumeric("total_over_qty", getNumberOrDefaultZero(mainMergeResultDataRow, moMainOverQtyExistsKey));
								}
							});

							// 其它工单主料超发数 = min（其它工单可合并数,其它工单发料超发数之和）
							BigDecimal otherMoMainOverQty = mergeOtherMoQtyRow.getNumeric("merge_qty").min(getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));

							// 更新本做工单超发数
							addQtyToRow(mnMtrlQtyRow, moMainOutQtyTwoKey, otherMoMainOverQty);
							logger.debug("合并工单：{} ，主料：{} ，超发数：{} = min（其它工单允许合并的备料数({}),其它工单主料超发数({})",
									otherMoMainList.get(0).getString("mo_code"), otherMoMainList.get(0).getString("main_code")
									, otherMoMainOverQty, mergeOtherMoQtyRow.getNumeric("merge_qty")
									, getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));
						});

						// 其它工单合并工单汇总的合并数
						DataRow mergeCurMoQtyRow = CaseSensitiveDataRowImpl.create();
						// 与其它工单是相同合并料的本工单件合并数统计
						curMoMainList.forEach((curRow) -> {
							// 与其它工单是相同合并料的本工单件合并数
							String curMoMtrlKey = getKey(curRow, new String[]{"mtrl_code", "sku_code"});
							// Only materials that matched in some other group count toward what
							// this order can give.
							if(otherSameMtrlSkuList.contains(curMoMtrlKey)){
								String curMoMtrlSkuOutQtyKey = getKey(curRow, new String[]{"mo_code", "old_main_code", "mtrl_code", "sku_code"});
								BigDecimal curMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, curMoMtrlSkuOutQtyKey);

								addQtyToRow(mergeCurMoQtyRow, "merge_qty", curMoMtrlSkuOutQty);
							}
						});

						// Worked example: the current order can give min(8, 5) = 5, and the others
						// add 7, for a new total of 12.
						BigDecimal finalMoOverQty =
								NumberUtils.add(mergeCurMoQtyRow.getNumeric("merge_qty").min(curMoMainOverQty)
										, mnMtrlQtyRow.getNumeric(moMainOutQtyTwoKey));

						// If the total is zero or below, nothing is stored, and the row keeps its
						// round-one result.
						if(NumberUtils.lessEqual(finalMoOverQty, BigDecimal.ZERO)){
							logger.debug("不合并第二轮计算，其它工单主料未超发，超发数为：{}", finalMoOverQty);
							return;
						}
						logger.debug("合并后新总超发数：{} = min(本工单允许合并的备料数：{},总超发数：{}) + 其它工单超发数：{}", finalMoOverQty
								, mergeCurMoQtyRow.getNumeric("merge_qty"), curMoMainOverQty, mnMtrlQtyRow.getNumeric(moMainOutQtyTwoKey));
						mainMergeResultDataRow.setNumeric(moMainOverQtyExistsTwoKey, finalMoOverQty);
					}
				}
			});

			logger.debug("第二轮计算:当前工单:{}未合并的和之前工单已合并物料组的新超发数 - end"
					, mergeList.get(0).getString("mn_code"));
		}

		// This runs last so that round two of this call never matches rows gathered in this same
		// call.
		allotMergeOtherMoData.addAll(curMoAllotMergeOtherMoData);
	}

}
