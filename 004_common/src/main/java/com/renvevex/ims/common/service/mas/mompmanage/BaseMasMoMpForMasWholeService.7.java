package com.renvevex.ims.common.service.mas.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseMasMoMpForMasWholeService extends BaseMasMoMpForMasByLpnService {
	private static final Logger logger = LoggerFactory.getLogger(BaseMasMoMpForMasWholeService.class);

	/**
	 * Builds the picking list: drops rows already merged or fully issued, merges matching rows
	 * from other work orders, and returns the still-short rows ordered by issued/dosage ascending.
	 */
	private List<DataRowImpl> getResultForMergeAndIsPointMtrlNeed(DataRow params,
			List<DataRowImpl> pointAndMergeList, DataRow storelocCodeDataRow, DataRow mainMergeResultDataRow,
			DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow) {
		// 先获取需求及出库相关数据
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

		DataRow wholeMoRow = CaseSensitiveDataRowImpl.create();
		DataRow checkParams = DataRowImpl.create();
		// The filter has side effects: it records merged rows in mainMergeResultDataRow and
		// shrinks otherMoCanMergeDataRow. The list order therefore decides which row absorbs
		// which, and only a later row can be dropped by step 1.
		List<DataRowImpl> newList = pointAndMergeList.stream().filter(row -> {
			// 1、判断当前行是否已经被其它合并,如果是，当前行删除
			String mergeMoMainPosKey = getKey(row, new String[] { "mo_code", "main_code", "dev_code", "wp_code",
					"wu_code" });
			if (mainMergeResultDataRow.existsAndNotEmpty(mergeMoMainPosKey)) {
				logger.debug("删除：当前工单：{}主料：{}，设备：{}，工序：{}，工位：{} " + "已被工单：{}合并。", row.getString("mo_code"),
						row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"),
						row.getString("wu_code"), mainMergeResultDataRow.getString(mergeMoMainPosKey));
				// 删除
				return false;
			}

			// 2、校验是否超投、超发
			BsUtils.copyNotBlankValue(row, checkParams, new String[] { "org_code", "mo_omtrl_type", "phase_code" });
			isAllowMtrlOver(checkParams, row.getInt("mtrl_lev"));

			BigDecimal mnQty = BigDecimal.ZERO;
			BigDecimal totalLocMnQty = BigDecimal.ZERO;
			BigDecimal totalLocOutQty = BigDecimal.ZERO;
			// 3、获取当前行需求数量
			String moTnQtyKey = getKey(row, new String[] { "mn_code", "main_code", "mtrl_code" }, "tn_qty");
			mnQty = mnMtrlRelDataRow.getNumeric(moTnQtyKey);
			logger.debug("当前工单：{}，物料：{} ，需求数量:{}", row.getString("mo_code"), row.getString("mtrl_code"), mnQty);

			// 4、获取当前行工序总需求数量
			totalLocMnQty = row.getNumeric("loc_mn_qty");
			logger.debug("当前工单主料：{}，设备：{}，工序：{}，工位：{}，工序工位总需求数量：{}", row.getString("main_code"), row.getString("dev_code"),
					row.getString("wp_code"), row.getString("wu_code"), totalLocMnQty);

			// 5、获取当前行工序工位出库数量
			String locMainOutQtyKey = getKey(row,
					new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" });
			// A missing outbound entry counts as zero issued.
			BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
			totalLocOutQty = locMainOutQty;
			logger.debug("当前工单主料：{}，设备：{}，工序：{}，工位：{}，工序工位出库数：{}", row.getString("main_code"),
					row.getString("dev_code"), row.getString("wp_code"), row.getString("wu_code"), totalLocOutQty);

			// 6、校验该主料物料是否已出足，不参与合并
			// 主子料跟踪该料号出库数量
			String moMainMtrlSkuQtyKey = getKey(row, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
			// These start from the row's own figures and grow as other rows are merged in.
			row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));
			row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey));

			String mtrlSkuMergeKey = getKey(row, new String[] { "mtrl_code", "sku_code" });
			if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
				List<DataRow> otherMoMtrlSkuLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey,
						List.class);
				logger.debug("mtrlSkuMergeKey:{},剩余可合并其它工单数据：{}条", mtrlSkuMergeKey, otherMoMtrlSkuLocList.size());
				List<DataRow> subMoMtrlSkuLocList = new ArrayList();
				for (DataRow otherRow : otherMoMtrlSkuLocList) {
					// The lookup key is only material and SKU, so device, process and station must
					// also match before quantities are merged.
					boolean isMerge = getKey(row, new String[] { "mtrl_code", "dev_code", "wp_code", "wu_code",
							"sku_code" }).equals(
									getKey(otherRow, new String[] { "mtrl_code", "dev_code", "wp_code", "wu_code",
											"sku_code" }));
					if (isMerge) {
						BigDecimal totalLocMnQtyForOther = otherRow.getNumeric("loc_mn_qty");
						// 当前产品工序工位总需求数量+其它产品工序工位总需求数量
						logger.debug("合并工单：{}，主料：{}，设备：{}，工序：{}，工位：{}，工序工位总需求数量：{}", otherRow.getString("mn_code"),
								otherRow.getString("main_code"), otherRow.getString("dev_code"),
								otherRow.getString("wp_code"), otherRow.getString("wu_code"), totalLocMnQtyForOther);
						// Totals add up across merged rows. For example, own loc_mn_qty 30 and
						// another row's 20 give 50.
						totalLocMnQty = NumberUtils.add(totalLocMnQtyForOther, totalLocMnQty);
						// 获取其它物件工序工位出库数量
						String locMainOutQtyKey1 = getKey(otherRow,
								new String[] { "mo_code", "dev_code", "wp_code", "wu_code", "main_code" });
						BigDecimal locMainOutQtyForOther = getNumberOrDefaultZero(moMtrlOutRelDataRow,
								locMainOutQtyKey1);
						// 当前产品工序出库数量+料在其它物件工序工位出库数量
						totalLocOutQty = NumberUtils.add(locMainOutQtyForOther, totalLocOutQty);
						logger.debug("合并工单：{}，主料：{}，设备：{}，工序：{}，工位：{}，工序工位出库数：{}", otherRow.getString("mn_code"),
								otherRow.getString("main_code"), otherRow.getString("dev_code"),
								otherRow.getString("wp_code"), otherRow.getString("wu_code"), locMainOutQtyForOther);

						// 获取其它料号工单主料集合物料的数量
						String moMainMtrlSkuKeyForOther = getKey(otherRow,
								new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
						addQtyToRow(row, "main_mtrl_sku_mn_qty",
								mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKeyForOther));
						addQtyToRow(row, "main_mtrl_sku_out_qty",
								getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKeyForOther));

						String mergeOtherMoMainPosKey = getKey(otherRow,
								new String[] { "mo_code", "main_code", "dev_code", "wp_code", "wu_code" });
						// Records the absorbing work order under the other row's key, so that row
						// is dropped at step 1 if it comes later in pointAndMergeList.
						mainMergeResultDataRow.setString(mergeOtherMoMainPosKey, row.getString("mo_code"));
					} else {
						subMoMtrlSkuLocList.add(otherRow);
					}
				}
				// Only the rows that were not merged are put back, so each other row is absorbed
				// at most once.
				otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, subMoMtrlSkuLocList);
				logger.debug("剩余可合并其它工单数据：{}条", subMoMtrlSkuLocList.size());
			}

			String mtrlSkuKey = getKey(row, new String[] { "mtrl_code", "sku_code" });
			// A value stored under the material and SKU key wins, and the per-row total is only
			// the fallback. The same applies to the outbound quantity below.
			BigDecimal moMainMtrlSkuTnQtys = DataRowUtils.getNumericOrDef(mnMtrlRelDataRow, mtrlSkuKey,
					row.getNumeric("main_mtrl_sku_mn_qty"));
			BigDecimal moMainMtrlSkuOutQtys = DataRowUtils.getNumericOrDef(moMtrlOutRelDataRow, mtrlSkuKey,
					row.getNumeric("main_mtrl_sku_out_qty"));
			// Equal counts as fully issued. For example, 10 out against 10 needed drops the row.
			boolean isDel = NumberUtils.greaterEqual(moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys);
			if (isDel) {
				logger.debug("删除：合并工单物料总出库数（{}）>=物料总需求数（{}） ,data:{}", moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys,
						CoreUtils.objectToJson(row));
				return false;
			} else {
				if (NumberUtils.greater(totalLocMnQty, totalLocOutQty)) {
					String moMainMtrlSkuQtyNgKey = getKey(row,
							new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" }, "ng_loc");
					wholeMoRow.setString(moMainMtrlSkuQtyNgKey, "y");
				}
			}

			// Cleared first, so storeloc_code stays null when no mapping exists for the work order
			// and material.
			row.setNull(new String[] { "lotno", "storeloc_code", "pos_seq" });
			String storelocKey = getKey(row, new String[] { "mn_code", "mtrl_code" });
			if (storelocCodeDataRow.exists(storelocKey)) {
				row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
			}
			row.setNumeric("mn_qty", mnQty);
			// 4、当前行工序工位总需求数量
			row.setNumeric("total_loc_mn_qty", totalLocMnQty);
			// 5、当前行工序工位出库数量
			row.setNumeric("total_loc_out_qty", totalLocOutQty);

			// 合并工单按主料总需求数量
			String moMainTnQtysKey = getKey(row, new String[] { "mo_code", "main_code" }, "merge_tn_qty_s");
			// A merged total under the merge_tn_qty_s key is preferred. Otherwise the plain work
			// order and main material total is used.
			if (mnMtrlRelDataRow.exists(moMainTnQtysKey)) {
				row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
			} else {
				moMainTnQtysKey = getKey(row, new String[] { "mo_code", "main_code" });
				row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
			}

			logger.debug("备料列表当前行结果,data:{}", CoreUtils.objectToJson(row));
			return true;
		}).collect(Collectors.toList());

		// 按工序工位出库数/用量升序
		List<DataRowImpl> newList2 = newList.stream()
				.sorted(Comparator.comparing(
						row -> NumberUtils.divide(row.getNumeric("total_loc_out_qty"), row.getNumeric("dosage"))))
				.collect(Collectors.toList());

		// 只保留未够料行
		List<DataRowImpl> result = newList2.stream().filter(row -> {
			// Only rows where demand is strictly greater than issued stay. A tie means the station
			// already has enough.
			if (NumberUtils.greater(row.getNumeric("total_loc_mn_qty"), row.getNumeric("total_loc_out_qty"))) {
				return true;
			}

			logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}", row.getNumeric("total_loc_out_qty"),
					row.getNumeric("total_loc_mn_qty"), CoreUtils.objectToJson(row));
			return false;
		}).collect(Collectors.toList());

		return result;
	}

}
