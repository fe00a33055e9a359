/*
 * Locks recommended LPN stock against an order's material demand rows and queues the LPNs for
 * outbound moves. lockLpnByRecommend loads the order from bs_mo, stamps type codes on a copy of
 * the params and picks the CTU or tower/shelf path by pickdesk_code. The overridden hooks build
 * the demand table, ask the recommendation service for candidate LPNs per row, and give LPNs to
 * rows until remaining demand runs out. Per-call keyed rows track which LPNs are taken and how
 * much has been allotted per main code, material, SKU and location, and the skip checks read those
 * totals. Queue rows are gathered in a list and written to wms_swh_queue in one batch at the end
 * of each allotment call.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalLowWarnByLpnService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalLowWarnByMtrlService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsUniversalMoRecommendService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Supplies the low-warning demand source, the two allotment strategies (by main code, or by main
 * code plus material) and the recommendation request as overrides of protected base-class methods.
 */
public class WmsLockLpnRecThreadByUniversalMoMpForLowWarnService
		extends BaseWmsLockLpnRecThreadService implements WmsLockLpnRecThreadInterface {

	/**
	 * Demand source used when is_lock_mg_type_lpn is "y" or absent.
	 */
	@Autowired
	protected WmsMoMpForUniversalLowWarnByLpnService wmsMoMpForUniversalLowWarnByLpnService;

	/**
	 * Demand source used when is_lock_mg_type_lpn holds any value other than "y".
	 */
	@Autowired
	protected WmsMoMpForUniversalLowWarnByMtrlService wmsMoMpForUniversalLowWarnByMtrlService;

	/**
	 * Called by recommend to get the candidate LPN stock for one demand row.
	 */
	@Autowired
	protected WmsUniversalMoRecommendService wmsUniversalMoRecommendService;

	@Override
	@MasterTransactional
	public void lockLpnByRecommend(DataRow params) {
		// Works on a copy, so the keys set below are added to newParams and not to the caller's
		// row.
		DataRow newParams = DataRowImpl.create();
		newParams.addAll(params);
		setMtrlOptFgOptTimes(newParams);

		// The order code comes from ref_code; the bs_mo check below and recommend both use it as
		// mo_code.
		newParams.setString("mo_code", newParams.getString("ref_code"));

		// The order's group and phase are copied onto the params; the skip checks test mo_grp to
		// tell a merged order from a single one.
		DataRow bsMoRow = checkHelper.checkData("bs_mo", newParams, 1L);
		newParams.setString("mo_grp", bsMoRow.getString("mo_grp"));
		newParams.setString("phase_code", bsMoRow.getString("phase_code"));

		newParams.setInt("ims_type", 6);
		newParams.setInt("swhsrc_type", 1);

		// A non-empty pickdesk_code selects the CTU path with recommend_type 4; otherwise the
		// tower/shelf path runs with recommend_type 3, and recommend forwards that value to the
		// recommendation service.
		if (newParams.existsAndNotEmpty("pickdesk_code")) {
			newParams.setInt("recommend_type", 4);
			lockLpnByRecommendForCtu(newParams);
		} else { // 塔机或货架
			newParams.setInt("recommend_type", 3);
			lockLpnByRecommendForTowerOrShelf(newParams);
		}

	}

	@Override
	protected DataTable getAllotMtrlDtTable(DataRow params) {
		// Holds demand and outbound totals per main code, material and SKU, read below through
		// keys built by mergeKey.
		DataRow mainMtrlSkuRow = getMainMtrlSkuQtyRow(params);  // 主料物料SKU需求数据

		DataTable dataTable;
		// The flag defaults to "y", so a missing is_lock_mg_type_lpn picks the by-LPN service.
		if ("y".equals(DataRowUtils.getStringOrDef(params, "is_lock_mg_type_lpn", "y"))) {
			dataTable = wmsMoMpForUniversalLowWarnByLpnService.getMpMnMtrlDtTable(params);
		} else {
			dataTable = wmsMoMpForUniversalLowWarnByMtrlService.getMpMnMtrlDtTable(params);
		}

		// Each demand row gets its main/material/SKU demand and outbound totals, defaulting to
		// zero when mainMtrlSkuRow has no entry; both skip checks read these two columns.
		dataTable.forEach(row -> {
			String key = getKey(row, "main_code", "mtrl_code", "sku_code");
			row.setNumeric("main_mtrl_sku_mn_qty", getNumberOrDefaultZero(mainMtrlSkuRow, mergeKey("main_mtrl_sku_mn_qty", key)));
			row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(mainMtrlSkuRow, mergeKey("main_mtrl_sku_out_qty", key)));
		});

		return dataTable;
	}

	@Override
	protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
		DataRow addLockParams = DataRowImpl.create();
		addLockParams.addAll(params);
		DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
		// existsLpnRow maps lpn_id to "y" for every LPN already given out in this call, and it
		// spans both passes, so an LPN taken in the first pass is skipped in the second.
		// existsLockMap and addLockParams are handed only to the CTU prelock call.
		DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();

		// 待插入的数据列表
		List<DataRow> insertQueueList = new ArrayList<>();

		// 已分配数量记录
		final DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();

		// 第一遍优先分配存在具体SKU、批次的物料行
		logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");
		// Keyed by mo_code + main_code, this spans both passes. The one-LPN lock therefore
		// happens at most once per pair.
		final DataRow moMainOneQtyRow = CaseSensitiveDataRowImpl.create(); // 同一工单同一主料只锁一个LPN的标记
		// First pass handles only rows with a SKU or lot number, so the more specific demand gets
		// first pick of the LPNs. mainAllotQtyRow collects allotted quantity under three keys:
		// main code; main+material+SKU; main+device+wp+wu. For example, a 50-unit LPN given to a
		// row for main M1, SKU S1 at location D1/P1/U1 adds 50 to all three, so a later row
		// sharing main M1 sees 50 less main demand.
		mtrlDtTable.forEach(row -> {
			// SKU、批次非空，是此步要处理的数据
			if (row.existsAndNotEmpty("sku_code") || row.existsAndNotEmpty("lotno")) {
				// These keys must match the ones built inside isBreakAllotByNotPoint, which puts a
				// zero under each missing key before the adds below read them.
				String mainMtrlSkuSubQtyKey = getKey(row, "main_code", "mtrl_code", "sku_code");
				String mainSubQtyKey = getKey(row, "main_code");

				String locSubQtyKey = getKey(row, "main_code", "dev_code", "wp_code", "wu_code");
				// 剩余需求不足时跳过当前行
				if (isBreakAllotByNotPoint(row, params, mainAllotQtyRow)) {
					logger.debug("------跳过下一行：剩余需求<=0");
					// Returning from the lambda only ends this row; forEach moves on to the next
					// one.
					return;
				}
				// recMtrlRow maps this key to the list of recommended LPN stock rows for the
				// demand row, as filled from recommend.
				String key = getMpRecDataKey(row);
				boolean isUpd = false;
				if (recMtrlRow.notExistsOrIsNull(key)) {
					logger.debug("------no recommend data ");
					return;
				} else {
					@SuppressWarnings("unchecked")
					List<DataRow> recLpnStockList = (List<DataRow>) recMtrlRow.getObject(key, List.class);
					if (recLpnStockList == null || recLpnStockList.size() == 0) {
						logger.debug("------no recommend data ");
						return;
					}
					// LPNs are taken in list order, so the recommendation order decides which LPNs
					// are locked first.
					for (DataRow lpnRow : recLpnStockList) {
						// 单个LPN已经分配过，则分配下一个LPN
						if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
							// Remaining demand is checked again before each LPN because the
							// previous LPN's quantity has just been added; a whole lpn_qty is
							// counted, so the last LPN taken can exceed the remaining demand.
							continue;
						}
						// 每分配一个LPN前重新检查剩余需求
						if (isBreakAllotByNotPoint(row, params, mainAllotQtyRow)) {
							logger.debug("------跳过下一行：剩余需求<=0");
							break;
						}
						// Built from mo_code and main_code, so every row of one order and main
						// code shares one entry in moMainOneQtyRow across both passes.
						String moMainOneKey = getKey(row, "mo_code", "main_code");

						// out_one is set by the skip check when a row would be skipped but has
						// lower_tag 2. Here it is consumed: lower_tag becomes 0 or 1, so the next
						// check returns true instead of flagging again, and the row takes only
						// this LPN. If another row of the same order and main code already took
						// its one LPN, this row takes none.
						if (row.existsAndNotEmpty("out_one")) {
							boolean isGyMtrlFlag = BsUtils.checkColumnEquals(row, "gy_tag", 0);
							row.setInt("lower_tag", isGyMtrlFlag ? 0 : 1);
							row.remove("out_one");
							if (moMainOneQtyRow.exists(moMainOneKey)) {
								break;
							}
							logger.debug("------手动低位预警且位置数备够，只锁一个LPN。");
							moMainOneQtyRow.setString(moMainOneKey, "y");
						}

						BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
						logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
								lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"),
								lpnRow.getString("storeloc_code"), lpnRow.getString("sku_code"),
								lpnRow.getString("lotno"));
						// Only LPNs with swh_dev_code are locked: type 4 writes a CTU prelock, and
						// any other type binds the stock and appends a queue row. An LPN without
						// swh_dev_code is still marked as used and its quantity still counts
						// against demand.
						if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
							if (4 == type) {
								insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
							} else {
								bindLpnStock(row, lpnRow, params);
								insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
							}
							// isUpd makes updateBsMtrlOptFgDto run once per row after its LPN
							// loop, and only if at least one LPN was locked.
							isUpd = true;
						}
						existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

						// Each add builds on the zero or running total the skip check stored under
						// the same key.
						mainAllotQtyRow.setNumeric(mainSubQtyKey, mainAllotQtyRow.getNumeric(mainSubQtyKey).add(lpnQty));
						mainAllotQtyRow.setNumeric(mainMtrlSkuSubQtyKey, mainAllotQtyRow.getNumeric(mainMtrlSkuSubQtyKey).add(lpnQty));
						mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
					}
					if (isUpd) {
						updateBsMtrlOptFgDto(row, params);
					}
				}
			}
		});
		logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");

		// 第二遍分配当前行主料剩余需求
		logger.debug("------第二遍分配当前行主料剩余需求 - start");
		// not_sku makes isBreakAllotByNotPoint ignore lotno_sub_qty and the SKU totals. It is set
		// on the caller's params and is not removed in this method.
		params.setString("not_sku", "y");
		// Second pass visits every row, including those served in the first pass, and fills
		// whatever main-code demand is still open from LPNs not yet taken.
		mtrlDtTable.forEach(row -> {
			String mainMtrlSkuSubQtyKey = getKey(row, "main_code", "mtrl_code", "sku_code");
			String mainSubQtyKey = getKey(row, "main_code");
			String locSubQtyKey = getKey(row, "main_code", "dev_code", "wp_code", "wu_code");
			if (isBreakAllotByNotPoint(row, params, mainAllotQtyRow)) {
				logger.debug("------跳过下一行：剩余需求<=0");
				return;
			}
			String key = getMpRecDataKey(row);
			boolean isUpd = false;
			// A missing key ends the row with no LPNs, the same result as the empty-list return
			// below.
			if (recMtrlRow.notExistsOrIsNull(key)) {
				logger.debug("------no recommend data ");
			} else {
				@SuppressWarnings("unchecked")
				List<DataRow> recLpnStockList = (List<DataRow>) recMtrlRow.getObject(key, List.class);
				if (recLpnStockList == null || recLpnStockList.size() == 0) {
					logger.debug("------no recommend data ");
					return;
				}
				for (DataRow lpnRow : recLpnStockList) {
					if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
						continue;
					}
					// 分配LPN
					if (isBreakAllotByNotPoint(row, params, mainAllotQtyRow)) {
						logger.debug("------跳过下一行：剩余需求<=0");
						break;
					}
					// The one-LPN rule shares moMainOneQtyRow with the first pass, so an order and
					// main code that took its single LPN there gets none here.
					String moMainOneKey = getKey(row, "mo_code", "main_code");
					if (row.existsAndNotEmpty("out_one")) {
						boolean isGyMtrlFlag = BsUtils.checkColumnEquals(row, "gy_tag", 0);
						row.setInt("lower_tag", isGyMtrlFlag ? 0 : 1);
						row.remove("out_one");
						if (moMainOneQtyRow.exists(moMainOneKey)) {
							break;
						}
						logger.debug("------手动低位预警且位置数备够，只锁一个LPN。");
						moMainOneQtyRow.setString(moMainOneKey, "y");
					}
					BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
					logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
							lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"),
							lpnRow.getString("storeloc_code"), lpnRow.getString("sku_code"),
							lpnRow.getString("lotno"));
					// Same lock rule as the first pass: type 4 prelocks for CTU, any other type
					// binds and queues, and only LPNs with swh_dev_code are locked.
					if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
						if (4 == type) {
							insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
						} else {
							bindLpnStock(row, lpnRow, params);
							insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
						}
						isUpd = true;
					}
					existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

					mainAllotQtyRow.setNumeric(mainSubQtyKey, mainAllotQtyRow.getNumeric(mainSubQtyKey).add(lpnQty));
					mainAllotQtyRow.setNumeric(mainMtrlSkuSubQtyKey, mainAllotQtyRow.getNumeric(mainMtrlSkuSubQtyKey).add(lpnQty));
					mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
				}
				if (isUpd) {
					updateBsMtrlOptFgDto(row, params);
				}
			}
		});
		logger.debug("------第二遍分配当前行主料剩余需求 - end");

		logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
		// All queue rows from both passes go to wms_swh_queue in one insert; nothing is written
		// when no LPN was queued.
		if (insertQueueList.size() > 0) {
			masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
		DataRow addLockParams = DataRowImpl.create();
		addLockParams.addAll(params);
		DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
		DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();

		// 待插入的数据列表
		List<DataRow> insertQueueList = new ArrayList<>();

		// 已分配数量记录
		final DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();

		// A single pass in table order, with no SKU-first ordering. allotMtrlRow keys main-level
		// totals by main code plus material, so each material under a main code keeps its own
		// allotted total.
		for (DataRowImpl row : mtrlDtTable.getRows()) {
			String mainMtrlSkuSubQtyKey = getKey(row, "main_code", "mtrl_code", "sku_code");
			String mainMtrlSubQtyKey = getKey(row, "main_code", "mtrl_code");
			String locSubQtyKey = getKey(row, "main_code", "dev_code", "wp_code", "wu_code");

			// 剩余需求不足时跳过当前行
			if (isBreakAllotByIsPoint(row, params, allotMtrlRow)) {
				logger.debug("------跳过下一行：剩余需求<=0");
				continue;
			}

			// recMtrlRow maps this key to the recommended LPN list for the row; a missing key
			// leaves the row with nothing allotted.
			String key = getMpRecDataKey(row);
			boolean isUpd = false;
			if (recMtrlRow.notExistsOrIsNull(key)) {
				logger.debug("------no recommend data ");
			} else {
				List<DataRow> recLpnStockList = (List<DataRow>) recMtrlRow.getObject(key, List.class);
				if (recLpnStockList == null || recLpnStockList.size() == 0) {
					logger.debug("------no recommend data ");
					continue;
				}
				for (DataRow lpnRow : recLpnStockList) {
					if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
						continue;
					}
					// 分配LPN
					if (isBreakAllotByIsPoint(row, params, allotMtrlRow)) {
						logger.debug("------跳过下一行：剩余需求<=0");
						break;
					}

					// The flag is consumed as in the other strategy, but there is no per-order
					// limit here: lower_tag is no longer 2, so the next check, whose skip
					// condition still holds with larger totals, returns true and the row keeps
					// just this LPN.
					if (row.existsAndNotEmpty("out_one")) {
						boolean isGyMtrlFlag = BsUtils.checkColumnEquals(row, "gy_tag", 0);
						row.setInt("lower_tag", isGyMtrlFlag ? 0 : 1);
						row.remove("out_one");
						logger.debug("------手动低位预警且位置数备够，只锁一个LPN。");
					}

					BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
					logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
							lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"),
							lpnRow.getString("storeloc_code"), lpnRow.getString("sku_code"),
							lpnRow.getString("lotno"));
					// Type 4 prelocks for CTU, and any other type binds and queues; LPNs without
					// swh_dev_code are only marked and counted.
					if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
						if (4 == type) {
							insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
						} else {
							bindLpnStock(row, lpnRow, params);
							insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
						}
						isUpd = true;
					}
					existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
					// Totals are kept under main+material, main+material+SKU and location keys,
					// matching what isBreakAllotByIsPoint reads.
					allotMtrlRow.setNumeric(mainMtrlSubQtyKey, allotMtrlRow.getNumeric(mainMtrlSubQtyKey).add(lpnQty));
					allotMtrlRow.setNumeric(mainMtrlSkuSubQtyKey, allotMtrlRow.getNumeric(mainMtrlSkuSubQtyKey).add(lpnQty));
					allotMtrlRow.setNumeric(locSubQtyKey, allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
				}
				if (isUpd) {
					updateBsMtrlOptFgDto(row, params);
				}
			}
		}

		logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
		// One batch insert of all queue rows from this call, skipped when the list is empty.
		if (insertQueueList.size() > 0) {
			masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
		}
	}

	// 按主料、物料分配时判断是否跳过当前行
	private boolean isBreakAllotByIsPoint(DataRow row, DataRow params, DataRow allotMtrlRow) {
		// Returns true to skip the row, or false to allot. It derives location remaining
		// (pos_tn_qty − pos_mp_qty, capped by lotno_sub_qty, minus the location's allotted total),
		// SKU remaining (SKU demand − outbound − allotted), and main remaining (total_mtrl_mn_qty
		// − mp_qty_all − main+material allotted, then capped by SKU remaining). For example, 100 −
		// 60 − 30 gives 10, and a SKU remaining of 5 caps it to 5.
		String mainMtrlSkuSubQtyKey = getKey(row, "main_code", "mtrl_code", "sku_code");
		String mainMtrlSubQtyKey = getKey(row, "main_code", "mtrl_code");
		String locSubQtyKey = getKey(row, "main_code", "dev_code", "wp_code", "wu_code");
		BigDecimal minLocMnQty = row.getNumeric("first_loc_mn_qty");
		BigDecimal totalLocMnQty = getNumberOrDefaultZero(row, "pos_tn_qty");
		BigDecimal totalLocOutQty = getNumberOrDefaultZero(row, "pos_mp_qty");
		BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);

		// The lot cap comes before the allotted amount is subtracted, unlike
		// isBreakAllotByNotPoint. With 100 − 20, lot 50 and 30 allotted, this method gives min(80,
		// 50) − 30 = 20, while the other gives min(80 − 30, 50) = 50.
		if (row.exists("lotno_sub_qty")) {
			logger.debug("批次：{} 剩余数量：{}", row.getString("lotno"), row.getNumeric("lotno_sub_qty"));
			totalLocSubQty = totalLocSubQty.min(row.getNumeric("lotno_sub_qty"));
		}

		// Putting a zero under each missing key here lets the allotment loops add to these totals
		// without checking.
		if (allotMtrlRow.notExists(locSubQtyKey)) {
			allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
		}
		totalLocSubQty = NumberUtils.subtract(totalLocSubQty, allotMtrlRow.getNumeric(locSubQtyKey));

		BigDecimal mainMtrlSkuMnQty = row.getNumeric("main_mtrl_sku_mn_qty");
		BigDecimal mainMtrlSkuOutQty = row.getNumeric("main_mtrl_sku_out_qty");
		BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);
		if (allotMtrlRow.notExists(mainMtrlSkuSubQtyKey)) {
			allotMtrlRow.setNumeric(mainMtrlSkuSubQtyKey, BigDecimal.ZERO);
		}
		mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuSubQty, allotMtrlRow.getNumeric(mainMtrlSkuSubQtyKey));

		logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 工序：{} - 工位：{} - 最低需求数：{}，位置可备料数：（{}-{}>={}），主料物料SKU剩余可备料数：（{}-{}>={}）,已分配：{}"
				, row.getString("mtrl_code"), row.getString("main_code"), row.getString("sku_code")
				, row.getString("lotno"), row.getString("dev_code"), row.getString("wp_code")
				, row.getString("wu_code"), minLocMnQty, totalLocMnQty, totalLocOutQty, totalLocSubQty
				, mainMtrlSkuMnQty, mainMtrlSkuOutQty, mainMtrlSkuSubQty, allotMtrlRow.getNumeric(locSubQtyKey));

		BigDecimal mainMnQty = getNumberOrDefaultZero(row, "total_mtrl_mn_qty");
		BigDecimal mainOutQty = getNumberOrDefaultZero(row, "mp_qty_all");
		// oldMainSubQty keeps main remaining before the allotted amount is taken off; the
		// two-order test below uses it.
		BigDecimal oldMainSubQty = NumberUtils.subtract(mainMnQty, mainOutQty);
		BigDecimal mainSubQty = NumberUtils.subtract(mainMnQty, mainOutQty);
		if (allotMtrlRow.notExists(mainMtrlSubQtyKey)) {
			allotMtrlRow.setNumeric(mainMtrlSubQtyKey, BigDecimal.ZERO);
		}
		mainSubQty = NumberUtils.subtract(mainSubQty, allotMtrlRow.getNumeric(mainMtrlSubQtyKey));

		logger.debug("------物料组剩余可备料数:（{}-{}>={}）,已分配：{}", mainMnQty, mainOutQty, mainSubQty, allotMtrlRow.getNumeric(mainMtrlSubQtyKey));

		mainSubQty = mainSubQty.min(mainMtrlSkuSubQty);

		logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));
		boolean isGyMtrlFlag = BsUtils.checkColumnEquals(row, "gy_tag", 0);
		boolean isHandleFlag = BsUtils.checkColumnEquals(row, "lower_tag", 2);
		// show_all "y" turns off the first test, which skips a location once its allotted total
		// reaches first_loc_mn_qty.
		boolean isMpUpFlag = "y".equals(getStringOrDefaultBlank(params, "show_all"));
		// Each skip condition returns true unless lower_tag is 2. In that case the row gets
		// out_one "y" and checking goes on, so the method returns false and the caller locks one
		// more LPN.
		if (!isMpUpFlag && NumberUtils.greaterEqual(allotMtrlRow.getNumeric(locSubQtyKey), minLocMnQty)) {
			// 非一次性备足 并且 本地备料>=最低需求数量
			logger.debug("------非一次性备足，且本地备料数>=最低需求数量，自动跳过此位置。");
			if (!isHandleFlag) {
				return true;
			}
			row.setString("out_one", "y");
		}
		// A shared material (gy_tag 0) on an order with no mo_grp gets its own rules; merged
		// orders and non-shared materials go to the last branch.
		if ((!params.existsAndNotEmpty("mo_grp") && isGyMtrlFlag)) {
			if (NumberUtils.lessEqual(mainSubQty, BigDecimal.ZERO)) {
				if (NumberUtils.greaterEqual(allotMtrlRow.getNumeric(locSubQtyKey), minLocMnQty)) {
					logger.debug("------物料组总备料数量>=物料组总需求、非合并工单、且共用物料，且本地备料数量>=最低需求数量，自动跳过此位置。");
					if (!isHandleFlag) {
						return true;
					}
					row.setString("out_one", "y");
				} else {
					// 物料已分配总数是否已满足两张工单的需求
					BigDecimal mainMnQtyTy = getNumberOrDefaultZero(row, "total_mtrl_mn_qty_t");
					// Limit for a shared material across two orders: this order's remaining plus
					// total_mtrl_mn_qty_t. With remaining 40 and 70, the row is skipped once 110
					// has been allotted under main+material.
					BigDecimal twoMoMnQty = NumberUtils.add(oldMainSubQty, mainMnQtyTy);
					if (NumberUtils.greaterEqual(allotMtrlRow.getNumeric(mainMtrlSubQtyKey), twoMoMnQty)) {
						logger.debug("------转产物料总需求数：{},物料剩余需求数：{}，物料已分配数量：{}", mainMnQty, oldMainSubQty,
								allotMtrlRow.getNumeric(mainMtrlSubQtyKey));
						logger.debug("------物料组总备料数量>=物料组总需求、非合并工单、且共用物料，且物料备料总数已满足两个工单总需求，自动跳过此位置。");
						if (!isHandleFlag) {
							return true;
						}
						row.setString("out_one", "y");
					}
				}
			} else if (NumberUtils.lessEqual(totalLocSubQty.min(mainMtrlSkuSubQty), BigDecimal.ZERO)) {
				if (!isHandleFlag) {
					return true;
				}
				row.setString("out_one", "y");
			}
		} else if (NumberUtils.lessEqual(mainSubQty, BigDecimal.ZERO)) {
			if (params.existsAndNotEmpty("mo_grp")) {
				logger.debug("------合并工单且物料组总备料数量(含合并工单)>=物料组总需求(含合并工单)，自动跳过此位置。");
			}
			if (!isGyMtrlFlag) {
				logger.debug("------非共用物料且物料组总备料数量(含合并工单)>=物料组总需求(含合并工单)，自动跳过此位置。");
			}
			if (!isHandleFlag) {
				return true;
			}
			row.setString("out_one", "y");
		}
		// false means the row still has open demand, or was flagged through out_one, and should
		// get an LPN.
		return false;
	}

	// 按主料分配时判断是否跳过当前行，params 含 not_sku 时不按SKU、批次计算
	private boolean isBreakAllotByNotPoint(DataRow row, DataRow params, DataRow mainAllotQtyRow) {
		// not_sku is set only for the second pass of the main-code strategy; it drops the lot cap
		// and the SKU totals.
		boolean notSku = params.existsAndNotEmpty("not_sku");

		String mainMtrlSkuSubQtyKey = getKey(row, "main_code", "mtrl_code", "sku_code");
		String mainSubQtyKey = getKey(row, "main_code");
		String locSubQtyKey = getKey(row, "main_code", "dev_code", "wp_code", "wu_code");

		BigDecimal minLocMnQty = row.getNumeric("first_loc_mn_qty");
		BigDecimal totalLocMnQty = getNumberOrDefaultZero(row, "pos_tn_qty");
		BigDecimal totalLocOutQty = getNumberOrDefaultZero(row, "pos_mp_qty");
		BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);

		// 扣减已备料数量
		if (mainAllotQtyRow.notExists(mainMtrlSkuSubQtyKey)) {
			mainAllotQtyRow.setNumeric(mainMtrlSkuSubQtyKey, BigDecimal.ZERO);
		}
		if (mainAllotQtyRow.notExists(locSubQtyKey)) {
			mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
		}
		// The location's allotted total is taken off before the lot cap, so a lot limit counts in
		// full against what is still open at the location.
		totalLocSubQty = NumberUtils.subtract(totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));

		if (!notSku && row.exists("lotno_sub_qty")) {
			logger.debug("批次：{} 剩余数量：{}", row.getString("lotno"), row.getNumeric("lotno_sub_qty"));
			totalLocSubQty = totalLocSubQty.min(row.getNumeric("lotno_sub_qty"));
		}

		// Without a SKU, or with not_sku, SKU remaining is the location remaining, so the min(...)
		// test below reduces to the location alone.
		BigDecimal mainMtrlSkuSubQty = totalLocSubQty;
		if (!notSku && row.existsAndNotEmpty("sku_code")) {
			BigDecimal mainMtrlSkuMnQty = row.getNumeric("main_mtrl_sku_mn_qty");
			BigDecimal mainMtrlSkuOutQty = row.getNumeric("main_mtrl_sku_out_qty");
			mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);
			mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuSubQty, mainAllotQtyRow.getNumeric(mainMtrlSkuSubQtyKey));

			logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 工序：{} - 工位：{} - 最低需求数：{}，位置可备料数：（{}-{}>={}），主料物料SKU剩余可备料数：（{}-{}>={}）,已分配：{}"
					, row.getString("mtrl_code"), row.getString("main_code"), row.getString("sku_code")
					, row.getString("lotno"), row.getString("dev_code"), row.getString("wp_code")
					, row.getString("wu_code"), minLocMnQty, totalLocMnQty, totalLocOutQty, totalLocSubQty
					, mainMtrlSkuMnQty, mainMtrlSkuOutQty, mainMtrlSkuSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));
		} else {
			logger.debug("------物料备料列表行：主料:{} - SKU:{} - 批次:{} - 设备：{} - 工序：{} - 工位：{} - 最低需求数：{}，位置可备料数：（{}-{}>={}），主料剩余可备料数：（{}-{}>={}）,已分配：{}"
					, row.getString("main_code"), row.getString("sku_code")
					, row.getString("lotno"), row.getString("dev_code"), row.getString("wp_code")
					, row.getString("wu_code"), minLocMnQty, totalLocMnQty, totalLocOutQty, totalLocSubQty
					, totalLocMnQty, totalLocOutQty, mainMtrlSkuSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));
		}

		// Main demand here is tracked per main code alone, so all materials under one main code
		// draw down one shared total.
		BigDecimal mainMnQty = getNumberOrDefaultZero(row, "total_mtrl_mn_qty");
		BigDecimal mainOutQty = getNumberOrDefaultZero(row, "mp_qty_all");
		BigDecimal oldMainSubQty = NumberUtils.subtract(mainMnQty, mainOutQty);
		BigDecimal mainSubQty = NumberUtils.subtract(mainMnQty, mainOutQty); // 主料剩余需求

		// 扣减已备料数量
		if (mainAllotQtyRow.notExists(mainSubQtyKey)) {
			mainAllotQtyRow.setNumeric(mainSubQtyKey, BigDecimal.ZERO);
		}

		mainSubQty = NumberUtils.subtract(mainSubQty, mainAllotQtyRow.getNumeric(mainSubQtyKey));

		logger.debug("------物料组剩余可备料数:（{}-{}>={}）,已分配：{}", mainMnQty, mainOutQty, mainSubQty, mainAllotQtyRow.getNumeric(mainSubQtyKey));

		logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));
		boolean isGyMtrlFlag = BsUtils.checkColumnEquals(row, "gy_tag", 0);
		boolean isHandleFlag = BsUtils.checkColumnEquals(row, "lower_tag", 2);
		boolean isMpUpFlag = "y".equals(getStringOrDefaultBlank(params, "show_all"));
		// Same skip rules as isBreakAllotByIsPoint: show_all turns off the location-minimum test,
		// and lower_tag 2 turns a skip into an out_one flag.
		if (!isMpUpFlag && NumberUtils.greaterEqual(mainAllotQtyRow.getNumeric(locSubQtyKey), minLocMnQty)) {
			// 非一次性备足 并且 本地备料>=最低需求数量
			logger.debug("------非一次性备足，且本地备料数>=最低需求数量，自动跳过此位置。");
			if (!isHandleFlag) {
				return true;
			}
			row.setString("out_one", "y");
		}
		if ((!params.existsAndNotEmpty("mo_grp") && isGyMtrlFlag)) {
			if (NumberUtils.lessEqual(mainSubQty, BigDecimal.ZERO)) {
				if (NumberUtils.greaterEqual(mainAllotQtyRow.getNumeric(locSubQtyKey), minLocMnQty)) {
					logger.debug("------物料组总备料数量>=物料组总需求、非合并工单、且共用物料，且本地备料数量>=最低需求数量，自动跳过此位置。");
					if (!isHandleFlag) {
						return true;
					}
					row.setString("out_one", "y");
				} else {
					// 物料已分配总数是否已满足两张工单的需求
					BigDecimal mainMnQtyTy = getNumberOrDefaultZero(row, "total_mtrl_mn_qty_t");
					// Two-order limit: remaining before allotment plus total_mtrl_mn_qty_t,
					// compared against the main-code allotted total.
					BigDecimal twoMoMnQty = NumberUtils.add(oldMainSubQty, mainMnQtyTy);
					if (NumberUtils.greaterEqual(mainAllotQtyRow.getNumeric(mainSubQtyKey), twoMoMnQty)) {
						logger.debug("------转产物料总需求数：{},物料剩余需求数：{}，物料已分配数量：{}", mainMnQty, oldMainSubQty,
								mainAllotQtyRow.getNumeric(mainSubQtyKey));
						logger.debug("------物料组总备料数量>=物料组总需求、非合并工单、且共用物料，且物料备料总数已满足两个工单总需求，自动跳过此位置。");
						if (!isHandleFlag) {
							return true;
						}
						row.setString("out_one", "y");
					}
				}
			} else if (NumberUtils.lessEqual(totalLocSubQty.min(mainMtrlSkuSubQty), BigDecimal.ZERO)) {
				if (!isHandleFlag) {
					return true;
				}
				row.setString("out_one", "y");
			}
		} else if (NumberUtils.lessEqual(mainSubQty, BigDecimal.ZERO)) {
			if (params.existsAndNotEmpty("mo_grp")) {
				logger.debug("------合并工单且物料组总备料数量(含合并工单)>=物料组总需求(含合并工单)，自动跳过此位置。");
			}
			if (!isGyMtrlFlag) {
				logger.debug("------非共用物料且物料组总备料数量(含合并工单)>=物料组总需求(含合并工单)，自动跳过此位置。");
			}
			if (!isHandleFlag) {
				return true;
			}
			row.setString("out_one", "y");
		}
		return false;
	}

	@Override
	protected DataRow recommend(DataRow params, DataRow row) {
		// Builds the request from the order-level params and the demand row's main code, material,
		// location, SKU and lot; mo_code again comes from ref_code. setRecommendCommonAttr adds
		// further attributes from params before the call, and the service's result is returned
		// unchanged.
		DataRow recParams = DataRowImpl.create();
		recParams.setString("org_code", params.getString("org_code"));
		recParams.setString("mo_code", params.getString("ref_code"));
		recParams.setString("mtrl_code", row.getString("mtrl_code"));
		recParams.setString("main_code", row.getString("main_code"));
		recParams.setString("dev_code", row.getString("dev_code"));
		recParams.setString("wp_code", row.getString("wp_code"));
		recParams.setString("wu_code", row.getString("wu_code"));
		recParams.setString("sku_code", row.getString("sku_code"));
		recParams.setString("lotno", row.getString("lotno"));
		recParams.setInt("recommend_type", params.getInt("recommend_type"));
		setRecommendCommonAttr(params, recParams);

		return wmsUniversalMoRecommendService.recommend(recParams);
	}

}
