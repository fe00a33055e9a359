package com.renvevex.ims.common.service.wms.mompmanage;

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

/**
 * Adds the merge-and-filter step on top of BaseWmsMoMpForSmtByLpnService, from which getKey, the
 * lookup helpers and wmsStrategyService are inherited.
 */
public class WmsMoMpForSmtWholeByLpnService extends BaseWmsMoMpForSmtByLpnService {

	private static final Logger logger = LoggerFactory.getLogger(WmsMoMpForSmtWholeByLpnService.class);

	/**
	 * 根据模式获取合并后的结果 展开主料行，加工得到该主料行的总需求数及总出库数
	 * 
	 * 根据模式过滤数据
	 * 
	 * @param moDevCodePosSeqDataRow 若取的模式为贴片，则需补充获取设备分区位置的上下料顺序
	 * @param otherMoCanMergeDataRow 按物料型号存放的可合并其它工单数据
	 * @param otherMoMtrlSkuMergeRow 各工单物料型号的合计数据
	 * @return 过滤并排序后的备料行
	 */
	private List<DataRowImpl> getResultForMergeAndIsPointMtrlNeed(DataRow params, List<DataRowImpl> list,
			DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow, DataRow mainMergeResultDataRow,
			DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow) {
		// 装载数据后按指定模式存放集合
		// 获取工单所有主料的需求数量信息、出库数量信息进行分离
		DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
		DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

		// 整单备料合并模式策略
		int wmsp0021 = wmsStrategyService.getPhasePrmWholeMoMpMergeModelStrategy(params, null, null);
		// Holds the "ng_loc" flags set in the first pass for any main/material/sku whose position
		// demand exceeds its issued quantity.
		DataRow wholeMoRow = CaseSensitiveDataRowImpl.create();
		// One params row is shared by every row. Each row overwrites the copied keys instead of
		// starting from a fresh row.
		DataRow checkParams = CaseSensitiveDataRowImpl.create();
		// The filter has side effects on mainMergeResultDataRow, otherMoCanMergeDataRow and
		// wholeMoRow, so it relies on a sequential stream running in list order. Rows earlier in
		// the list claim the other orders' rows, and later rows see only what is left.
		List<DataRowImpl> newList = list.stream().filter(row -> {
			String mergeMoMainPosKey = getKey(row, new String[] { "mo_code", "main_code", "dev_code", "sub_code", "pos_code" });
			if (mainMergeResultDataRow.existsAndNotEmpty(mergeMoMainPosKey)) {
				logger.debug("删除：当前工单：{}主料：{}，设备：{}，分区：{}，位置：{} 已被工单：{}合并。", row.getString("mo_code"), row.getString("main_code"),
						row.getString("dev_code"), row.getString("sub_code"), row.getString("pos_code"), mainMergeResultDataRow.getString(mergeMoMainPosKey));
				return false;
			}
			
			// 复制超发检查所需的参数
			BsUtils.copyNotBlankValue(row, checkParams, new String[] { "org_code","mo_omtrl_type","phase_code"});
			// =2、求出超发的允许标记
			boolean isAllowMtrlOver = isAllowMtrlOver(checkParams,row.getInt("mtrl_lev"));

			// 获取位置显示时，重定义为总需求数量，出库数量处理
			BigDecimal mnQty = BigDecimal.ZERO, totalLocMnQty = BigDecimal.ZERO, totalLocOutQty = BigDecimal.ZERO;

			// 取此主料总需求数
			String moTnQtyKey = getKey(row, new String[] { "mn_code", "main_code", "mtrl_code" }, "tn_qty");// 取此主料需求数
			mnQty = mnMtrlRelDataRow.getNumeric(moTnQtyKey);
			logger.debug("当前工单：{}，物料：{} ，需求数量:{}", row.getString("mo_code"), row.getString("mtrl_code"), mnQty);
			
			
			totalLocMnQty = row.getNumeric("loc_mn_qty");

			// 托盘物料处理
			if (2 == row.getInt("pos_type")) {
				logger.debug("当前工单托盘主料：{}，设备：{}，分区：{}，位置：{}，位置总需求数量：{}", row.getString("main_code"), row.getString("dev_code"),
						row.getString("sub_code"), row.getString("pos_code"), totalLocMnQty);

				// 托盘位置的出库数按工单、设备、主料以 tray 为后缀取值
				String trayLocMainOutQtyKey = getKey(row, new String[] { "mo_code", "dev_code", "main_code" }, "tray");
				BigDecimal trayLocMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, trayLocMainOutQtyKey);
				totalLocOutQty = trayLocMainOutQty;
			} else {
				logger.debug("当前工单主料：{}，设备：{}，分区：{}，位置：{}，位置总需求数量：{}", row.getString("main_code"), row.getString("dev_code"),
						row.getString("sub_code"), row.getString("pos_code"), totalLocMnQty);

				String locMainOutQtyKey = getKey(row, new String[] { "mo_code", "dev_code", "sub_code", "pos_code", "main_code" });
				BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
				totalLocOutQty = locMainOutQty;

			}
			logger.debug("当前工单主料：{}，设备：{}，分区：{}，位置：{}，位置出库数：{}", row.getString("main_code"), row.getString("dev_code"),
					row.getString("sub_code"), row.getString("pos_code"), totalLocOutQty);

			// 先取出当前主料的需求及出库信息
			String moMainMtrlSkuQtyKey = getKey(row, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
			// These start as the current order's quantities. The merge loop then adds each merged
			// order's quantities, so they end as totals over all merged orders.
			row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));
			row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey));

			// 不同工单同物料同号时，将当前工单的数据与进行已进行合并工单的数据进行处理
			String mtrlSkuMergeKey = getKey(row, new String[] { "mtrl_code", "sku_code" });
			if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
				// 计算当前物料型号的总需求数,总出库数
				List<DataRow> otherMoMtrlSkuLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);

				logger.debug("mtrlSkuMergeKey:{},剩余可合并其它工单数据：{}条", mtrlSkuMergeKey, otherMoMtrlSkuLocList.size());

				List<DataRow> subMoMtrlSkuLocList = new ArrayList<>();
				for (DataRow otherRow : otherMoMtrlSkuLocList) {

					boolean isMerge = getKey(row, new String[] { "mtrl_code", "dev_code", "sub_code", "pos_code", "sku_code" }).equals(
							getKey(otherRow, new String[] { "mtrl_code", "dev_code", "sub_code", "pos_code", "sku_code" }));

					// 托盘物料合并重新认定规则
					if (2 == otherRow.getInt("pos_type")) {
						isMerge = getKey(row, new String[] { "mtrl_code", "dev_code", "sku_code" }).equals(
								getKey(otherRow, new String[] { "mtrl_code", "dev_code", "sku_code" }));
					}

					if (isMerge) {
						BigDecimal totalLocMnQtyForOther = otherRow.getNumeric("loc_mn_qty");
						// 托盘主料只存在托盘位置下
						if (2 == otherRow.getInt("pos_type")) {
							logger.debug("合并工单：{}，托盘主料：{}，设备：{}，分区：{}，位置：{}，位置总需求数量：{}", otherRow.getString("mn_code"), otherRow.getString("main_code"),
									otherRow.getString("dev_code"), otherRow.getString("sub_code"), otherRow.getString("pos_code"), totalLocMnQtyForOther);
							totalLocMnQty = NumberUtils.add(totalLocMnQtyForOther, totalLocMnQty);

							String trayLocMainOutQtyKey = getKey(otherRow, new String[] { "mo_code", "dev_code", "main_code" }, "tray");
							BigDecimal trayLocMainOutQtyForOther = getNumberOrDefaultZero(moMtrlOutRelDataRow, trayLocMainOutQtyKey);
							totalLocOutQty = NumberUtils.add(trayLocMainOutQtyForOther, totalLocOutQty);

							logger.debug("合并工单：{}，托盘主料：{}，设备：{}，位置出库数：{}", otherRow.getString("mn_code"), otherRow.getString("main_code"),
									otherRow.getString("dev_code"), trayLocMainOutQtyForOther);
						} else {
							logger.debug("合并工单：{}，主料：{}，设备：{}，分区：{}，位置：{}，位置总需求数量：{}", otherRow.getString("mn_code"), otherRow.getString("main_code"),
									otherRow.getString("dev_code"), otherRow.getString("sub_code"), otherRow.getString("pos_code"), totalLocMnQtyForOther);
							totalLocMnQty = NumberUtils.add(totalLocMnQtyForOther, totalLocMnQty);

							String locMainOutQtyKey = getKey(otherRow, new String[] { "mo_code", "dev_code", "sub_code", "pos_code", "main_code" });
							BigDecimal locMainOutQtyForOther = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
							totalLocOutQty = NumberUtils.add(locMainOutQtyForOther, totalLocOutQty);

							logger.debug("合并工单：{}，主料：{}，设备：{}，分区：{}，位置：{}，位置出库数：{}", otherRow.getString("mn_code"), otherRow.getString("main_code"),
									otherRow.getString("dev_code"), otherRow.getString("sub_code"), otherRow.getString("pos_code"), locMainOutQtyForOther);
						}

						// 加入合并工单的需求数及出库数
						String moMainMtrlSkuKeyForOther = getKey(otherRow, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
						addQtyToRow(row, "main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKeyForOther));
						addQtyToRow(row, "main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKeyForOther));

						// 标记该位置数据已被合并
						String mergeOtherMoMainPosKey = getKey(otherRow, new String[] { "mo_code", "main_code", "dev_code", "sub_code", "pos_code" });
						// Records which order absorbed the other order's position. When that
						// position's own row comes up later in the list, the check at the start of
						// the filter drops it. The mark stays even if the current row is dropped
						// further down.
						mainMergeResultDataRow.setString(mergeOtherMoMainPosKey, row.getString("mo_code"));

					} else {
						subMoMtrlSkuLocList.add(otherRow);
					}

				}
				// Only the other orders' rows that were not merged go back under this material/sku
				// key. Each of them can therefore merge into at most one row.
				otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, subMoMtrlSkuLocList); // 设置剩余数据
				logger.debug("剩余可合并其它工单数据：{}条", subMoMtrlSkuLocList.size());
			}

			// 是否要过滤
			String mtrlSkuKey = getKey(row, new String[] { "mtrl_code", "sku_code" });

			// When there is no material/sku total, the row's combined order quantities from the
			// merge above are used instead.
			BigDecimal moMainMtrlSkuTnQtys = DataRowUtils.getNumericOrDef(mnMtrlRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_mn_qty"));
			BigDecimal moMainMtrlSkuOutQtys = DataRowUtils.getNumericOrDef(moMtrlOutRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_out_qty"));

			// A row is dropped when the strategy is 1, or over-issue is not allowed, and total
			// issued >= total demand. For example, with strategy 1, issued 100 and demand 100, the
			// row is dropped even if over-issue is allowed. With another strategy value and
			// over-issue allowed, this check never drops the row.
			boolean isDel = ((1 == wmsp0021) || !isAllowMtrlOver) &&NumberUtils.greaterEqual(moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys);

			if (isDel) {
				if (1 == wmsp0021) {
					logger.debug("删除：wmsp0021=1(即物料+位置(物料总需求备够时不显示位置)),物料总出库数（{}）>=物料总需求数（{}） ,data:{}",
							moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys, CoreUtils.objectToJson(row));
				} else {
					logger.debug("删除：wmsp0021={}，物料不能超发,物料总出库数（{}）>=物料总需求数（{}） ,data:{}",wmsp0021, moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys, CoreUtils.objectToJson(row));
				}
				return false;
			}

			if (showAllMoDateTableInfo(params) && isAllowMtrlOver) {
				/**
				 * 剩余需求数不大于0，且已备LPN个数不小于各工单本物料型号的最大位置个数时，不显示该行
				 */
				BigDecimal curMtrlSkuSubMnQty = getNumberOrDefaultZero(otherMoMtrlSkuMergeRow,
						getKey(row, new String[] { "mtrl_code", "sku_code" }, "sub_mn_qty"));
				if (NumberUtils.lessEqual(curMtrlSkuSubMnQty, BigDecimal.ZERO)) {
					BigDecimal maxLocCount = BigDecimal.ZERO;
					List<String> moCodes = getMoCodeList(params); // 当前所有考虑的数据工单
					DataRow curMoCodeRow = CaseSensitiveDataRowImpl.create();
					curMoCodeRow.setObject("mtrl_code",row.getObject("mtrl_code"));
					curMoCodeRow.setObject("sku_code",row.getObject("sku_code"));
					// 查询数据工单里面本物料最大位置个数
					for(String moCode:moCodes){
						curMoCodeRow.setObject("mo_code", moCode);	
						String mtrlSkuLocCountKey = getKey(curMoCodeRow, new String[] {  "mo_code","mtrl_code", "sku_code" },"loc_count");
						BigDecimal mtrlSkuLocCount = getNumberOrDefaultZero(otherMoMtrlSkuMergeRow, mtrlSkuLocCountKey);
						maxLocCount = maxLocCount.max(mtrlSkuLocCount);
					}
					//=获取出本单本料型号lpn的个数
					BigDecimal lpnCount = getNumberOrDefaultZero(otherMoMtrlSkuMergeRow,
							getKey(row, new String[] { "mtrl_code", "sku_code" }, "lpn_count"));
					
					// For example, with per-order location counts of 3 and 5, the maximum is 5.
					// Five LPNs hide the row, while four keep it. Orders with no count add 0.
					if (NumberUtils.greaterEqual(lpnCount, maxLocCount)) {
						logger.debug("删除：当前工单：{}主料：{}，设备：{}，分区：{}，位置：{}。", row.getString("mo_code"),
								row.getString("main_code"), row.getString("dev_code"), row.getString("sub_code"), row.getString("pos_code"));
						logger.debug("原因：工单显示模式为“默认”且允许合并及超发的物料，若总备料数达到总需求(剩余：{})，且已备LPN个数：{}"
								+ ">={}：max(各工单位置个数)时不显示", curMtrlSkuSubMnQty, lpnCount, maxLocCount);
						return false;
					}
				}
			}

			// 收集位置需求数量大于出库数的位置
			if (NumberUtils.greater(totalLocMnQty, totalLocOutQty)) {
				String moMainMtrlSkuQtyNgKey = getKey(row, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" }, "ng_loc");
				wholeMoRow.setString(moMainMtrlSkuQtyNgKey, "y");
			}

			// These are cleared first so that a missed lookup below leaves them null rather than
			// carrying values over from the input row.
			row.setNull(new String[] { "lotno", "storeloc_code", "pos_seq" });
			// 加入物料库位结果
			String storelocKey = getKey(row, new String[] { "mn_code", "mtrl_code" });
			if (storelocCodeDataRow.exists(storelocKey)) {
				row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
			}

			// 获取上下料顺序
			if (moDevCodePosSeqDataRow.exists(row.getString("mtrlloc_id"))) {
				row.setNumeric("pos_seq", moDevCodePosSeqDataRow.getNumeric(row.getString("mtrlloc_id")));
			}

			row.setNumeric("mn_qty", mnQty);
			row.setNumeric("total_loc_mn_qty", totalLocMnQty);
			row.setNumeric("total_loc_out_qty", totalLocOutQty);

			// 获取总需求数量，优先取合并后的总需求数
			String moMainTnQtysKey = getKey(row, new String[] { "mo_code", "main_code" }, "merge_tn_qty_s");
			// The merged total demand is used when it exists. Otherwise the order/main total is
			// used.
			if (mnMtrlRelDataRow.exists(moMainTnQtysKey)) {
				row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
			} else {
				// 无合并需求数
				moMainTnQtysKey = getKey(row, new String[] { "mo_code", "main_code" });
				row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
			}

			logger.debug("备料列表当前行结果,data:{}", CoreUtils.objectToJson(row));

			// Sorting happens after filtering. dev_code and pos_code must be non-null, since
			// natural-order string comparison throws on null.
			return true; // 默认保存第一个合并的数据
		}).collect(Collectors.toList()).stream().sorted(Comparator.comparing(row -> ((DataRow) row).getString("dev_code")).thenComparing(row -> ((DataRow) row).getString("pos_code")))
				.collect(Collectors.toList());// 先按设备，再按位置排序

		// This pass must run only after the first pass has finished, because any row of a
		// main/material/sku can set the ng_loc flag read here.
		List<DataRowImpl> result = newList.stream().filter(row -> {
			String moMainMtrlSkuQtyNgKey = getKey(row, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" }, "ng_loc");
			// 该主料型号存在位置需求数大于出库数的位置
			if (wholeMoRow.existsAndNotEmpty(moMainMtrlSkuQtyNgKey)) {
				if (NumberUtils.greater(row.getNumeric("total_loc_mn_qty"), row.getNumeric("total_loc_out_qty"))) {
					return true;
				} else {
					logger.debug("删除：位置出库数（{}）>=位置需求数（{}） ,data:{}", row.getNumeric("total_loc_out_qty"), row.getNumeric("total_loc_mn_qty"), CoreUtils.objectToJson(row));
				}
			}else {
				logger.debug("删除：位置出库数（{}）>=位置需求数（{}） ,data:{}", row.getNumeric("total_loc_out_qty"), row.getNumeric("total_loc_mn_qty"), CoreUtils.objectToJson(row));
			}

			return false;
		}).collect(Collectors.toList());
		return result;
	}

}
