/*
 * Locks recommended LPN stock against the low-warning material list of an SMT work order. When a
 * pick desk is given it goes through CTU prelocks; otherwise it binds stock and queues rows for
 * tower and shelf storage. lockLpnByRecommend fills in the work-order parameters and hands off to
 * an inherited CTU or tower/shelf routine. The overridden hooks supply the material rows
 * (getAllotMtrlDtTable), each row's candidate LPNs (recommend) and the allotment of those LPNs to
 * rows. Each allotment method walks the material rows and each row's candidate LPNs, and asks its
 * isBreakAllot check before every LPN whether the row still needs stock. Locked quantities build
 * up in maps created per call and keyed by joined column values, so later rows see what earlier
 * rows already took.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSmtLowWarnByLpnService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsSmtMoRecommendService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Adds the low-warning skip rules to the shared lock-thread base. A row stops taking LPNs once its
 * location threshold or its group demand is covered, but a lower_tag 2 row is let through for one
 * more LPN.
 */
public class WmsLockLpnRecThreadBySmtMoMpForLowWarnService extends BaseWmsLockLpnRecThreadService
		implements WmsLockLpnRecThreadInterface {

	/**
	 * Supplies the material demand rows, with their position and group quantities, that
	 * getAllotMtrlDtTable returns.
	 */
	@Autowired
	protected WmsMoMpForSmtLowWarnByLpnService wmsMoMpForSmtLowWarnByLpnService;
	/**
	 * Returns the candidate LPN recommendation for one material row; it is called only from
	 * recommend.
	 */
	@Autowired
	protected WmsSmtMoRecommendService wmsSmtMoRecommendService;

	@Override
	@MasterTransactional
	public void lockLpnByRecommend(DataRow params) {
		// Works on a copy, so mo_code, mo_grp, phase_code and the type fields are added to the
		// copy only and never to the caller's params.
		DataRow newParams = DataRowImpl.create();
		newParams.addAll(params);
		setMtrlOptFgOptTimes(newParams);
		// ref_code is copied into mo_code before the bs_mo check, which receives the whole copy.
		newParams.setString("mo_code", newParams.getString("ref_code"));

		// The mo_grp copied from the work order row is what the isBreakAllot checks test in their
		// params to choose between the merged-order rules and the shared-material rules.
		DataRow bsMoRow = checkHelper.checkData("bs_mo", newParams, 1L);
		newParams.setString("mo_grp", bsMoRow.getString("mo_grp"));
		newParams.setString("phase_code", bsMoRow.getString("phase_code"));
		newParams.setInt("ims_type", 6);
		newParams.setInt("swhsrc_type", 1);
		// A pick desk code selects the CTU route with recommend_type 4; without one, the
		// tower/shelf route runs with recommend_type 3. recommend forwards this type to the
		// recommendation service.
		if (newParams.existsAndNotEmpty("pickdesk_code")) {
			newParams.setInt("recommend_type", 4);
			lockLpnByRecommendForCtu(newParams);
		} else {
			newParams.setInt("recommend_type", 3);
			lockLpnByRecommendForTowerOrShelf(newParams);
		}
	}

	/**
	 * 获取物料出库列表
	 */
	@Override
	protected DataTable getAllotMtrlDtTable(DataRow params) {
		// Holds group totals under names built by mergeKey from a column name and the
		// main/material/SKU key, as they are read back below.
		DataRow mainMtrlSkuRow = getMainMtrlSkuQtyRow(params);

		DataTable dataTable = wmsMoMpForSmtLowWarnByLpnService.getMpMnMtrlDtTable(params);
		dataTable.forEach(row -> {
			// Each row gets its own main_mtrl_sku_mn_qty and main_mtrl_sku_out_qty through
			// getNumberOrDefaultZero. Both isBreakAllot checks subtract the second from the first
			// to get the SKU's remaining demand.
			String key = getKey(row, new String[] { "main_code", "mtrl_code", "sku_code" });
			row.setNumeric("main_mtrl_sku_mn_qty",
					this.getNumberOrDefaultZero(mainMtrlSkuRow, mergeKey("main_mtrl_sku_mn_qty", key)));
			row.setNumeric("main_mtrl_sku_out_qty",
					this.getNumberOrDefaultZero(mainMtrlSkuRow, mergeKey("main_mtrl_sku_out_qty", key)));
		});

		return dataTable;
	}
	/**
	 * 分配物料列表转推荐LPN明细
	 *
	 * @param mtrlDtTable  物料列表
	 * @param recMtrlRow   按物料智能推荐LPN查询列表
	 * @param params       锁定参数
	 * @param type 类型，4为CTU
	 */
	@Override
	protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params,
													 int type) {
		// 新增缓冲区待用属性值
		DataRow addLockParams = DataRowImpl.create();
		// CTU prelocks get their own copy of params, taken before the second pass sets not_sku on
		// params, so that flag never reaches the CTU copy.
		addLockParams.addAll(params);
		// Shared by every insertBsAgvCtuPrelockAndQueue call in both passes of this method.
		DataRow existsLockMap = CaseSensitiveDataRowImpl.create();

		// 已分配LPN行（key:lpnId）value:Y
		DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
		// 插入WMS_SWH_QUEUE入出库列表
		List<DataRow> insertQueueList = new ArrayList<DataRow>();
		// 物料组主数量分配行（key：main_code + qty:本次分配数量）
		DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();
		// 已分配托盘物料行（key：main_code + dev_code + mtrl_code + sku_code + lotno）value:y
		// 防止同一个托盘重复分配
		DataRow allotTrayMtrlRow = CaseSensitiveDataRowImpl.create();

		// Pass one handles only rows that carry a SKU or a lot number, so specific demand picks
		// its LPNs before pass two fills each group from whatever LPNs are left.
		logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");
		// 工单主料组分配单行（key：moCode + mainCode）value:y
		DataRow moMainOneQtyRow = CaseSensitiveDataRowImpl.create();
		// 先分配有SKU、批次需求的
		mtrlDtTable.forEach(row -> {
			// Inside forEach, return ends only the current row, the same as continue in a loop.
			if (row.existsAndNotEmpty("sku_code") || row.existsAndNotEmpty("lotno")) {
				// 当前行物料主、编码、SKU：需求数 key
				String mainMtrlSkuSubQtyKey = getKey(row, new String[] { "main_code", "mtrl_code", "sku_code" });
				// 当前行主料组：需求数 key
				String mainSubQtyKey = getKey(row, new String[] { "main_code" });
				// 非套盘默认：当前行主料、设备、储位：需求数 key
				String locSubQtyKey = getKey(row, new String[] { "main_code", "dev_code", "sub_code", "pos_code" });
				// 托盘
				if (2 == row.getInt("pos_type")) {
					// 当前行主料、设备：需求数 key
					locSubQtyKey = getKey(row, new String[] { "main_code", "dev_code" });
					// A tray row is keyed by main, device, material, SKU and lot. The mark is set
					// before the demand check, so a later row with the same key is skipped even if
					// the first one locked nothing. The map spans both passes, so a tray row
					// marked in pass one is skipped in pass two.
					String trayMtrlKey = getKey(row, new String[] { "main_code", "dev_code", "mtrl_code", "sku_code",
							"lotno" });
					if (allotTrayMtrlRow.exists(trayMtrlKey)) {
						logger.debug("------跳过下一行：托盘已分配。{}", CoreUtils.objectToJson(row));
						return;
					}
					allotTrayMtrlRow.setString(trayMtrlKey, "y");
				}
				// 判断是否跳过本条物料分配数据
				if (isBreakAllotByNotPoint(row, params, mainAllotQtyRow)) {
					logger.debug("------跳过下一行：剩余需求<=0");
					return;
				}

				// 出库行推荐数据 key
				String key = getMpRecDataKey(row);
				boolean isUpd = false;
				// 没有推荐数据
				if (recMtrlRow.notExistsOrIsNull(key)) {
					logger.debug("------no recommend data ");
					return;
				}else {
					// 待推荐LPN列表
					List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
					if (recLpnStockList == null || recLpnStockList.size() == 0) {
						logger.debug("------no recommend data ");
						return;
					}
					// 循环可用LPN列表
					for (DataRow lpnRow : recLpnStockList) {
						// 已分配的LPN跳过
						if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
							continue;
						}
						// 判断是否跳过本条物料分配数据
						if (isBreakAllotByNotPoint(row, params, mainAllotQtyRow)) {
							logger.debug("------跳过下一行：剩余需求<=0");
							break;
						}
						// 手动低位预警时，每个工单主料只处理一次
						String moMainOneKey = getKey(row, new String[] { "mo_code", "main_code" });
						// The out_one mark is set by isBreakAllotByNotPoint on a manual low-warn
						// row (lower_tag 2) that would otherwise be skipped. Setting lower_tag to
						// 0 or 1 here turns off that exception. The next isBreakAllotByNotPoint
						// call on this row then returns true and the loop breaks after this one
						// LPN. moMainOneQtyRow is shared by both passes, so only one LPN is locked
						// per mo_code and main_code.
						if (row.existsAndNotEmpty("out_one")) {
							boolean isGyMtrlFlag = BsUtils.checkColumnEquals(row, "gy_tag", 0);// 是否共用物料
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
								lpnRow.getString("lpn"),lpnRow.getString("lpn_id"),lpnRow.getString("lpn_qty"),lpnRow.getString("storeloc_code"),lpnRow.getString("sku_code"),lpnRow.getString("lotno"));
						// Only LPNs with a swh_dev_code are locked: type 4 writes a CTU prelock,
						// and any other type binds the stock and adds a queue row. An LPN without
						// swh_dev_code is still marked as used and still counts toward demand, but
						// no lock is made.
						if(lpnRow.existsAndNotEmpty("swh_dev_code")){
							if(4 == type){
								insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams,existsLockMap);
							}else{
								bindLpnStock(row, lpnRow, params);
								insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
							}
							isUpd = true;
						}
						existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

						// The quantity is added under the group, SKU and location keys, so the
						// next isBreakAllotByNotPoint call sees all three remainders reduced.
						mainAllotQtyRow.setNumeric(mainSubQtyKey,
								mainAllotQtyRow.getNumeric(mainSubQtyKey).add(lpnQty));
						mainAllotQtyRow.setNumeric(mainMtrlSkuSubQtyKey,
								mainAllotQtyRow.getNumeric(mainMtrlSkuSubQtyKey).add(lpnQty));
						mainAllotQtyRow.setNumeric(locSubQtyKey,
								mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
					}
					// 更新配料表行数据
					if (isUpd) {
						// The material row is updated only when at least one LPN in this row was
						// actually locked.
						updateBsMtrlOptFgDto(row, params);
					}
				}
			}
		});
		logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");

		logger.debug("------第二遍分配当前行主料剩余需求 - start");
		// not_sku is set on the caller's params and stays set after return. In
		// isBreakAllotByNotPoint it drops the lot cap and the SKU limit, so pass two measures only
		// location and group demand.
		params.setString("not_sku", "y");
		// Pass two goes over every row, including the SKU and lot rows from pass one; their
		// earlier allotments already count in mainAllotQtyRow.
		mtrlDtTable.forEach(row -> {
			// 当前行物料主、编码、SKU：需求数 key
			String mainMtrlSkuSubQtyKey = getKey(row, new String[] { "main_code", "mtrl_code", "sku_code" });
			// 当前行主料组：需求数 key
			String mainSubQtyKey = getKey(row, new String[] { "main_code" });
			// 非套盘默认：当前行主料、设备、储位：需求数 key
			String locSubQtyKey = getKey(row, new String[] { "main_code", "dev_code", "sub_code", "pos_code" });
			// 托盘
			if (2 == row.getInt("pos_type")) {
				// 当前行主料、设备：需求数 key
				locSubQtyKey = getKey(row, new String[] { "main_code", "dev_code" });
				String trayMtrlKey = getKey(row, new String[] { "main_code", "dev_code", "mtrl_code", "sku_code",
						"lotno" });
				if (allotTrayMtrlRow.exists(trayMtrlKey)) {
					logger.debug("------跳过下一行：托盘已分配。{}", CoreUtils.objectToJson(row));
					return;
				}
				allotTrayMtrlRow.setString(trayMtrlKey, "y");
			}
			// 判断是否跳过本条物料分配数据
			if (isBreakAllotByNotPoint(row, params, mainAllotQtyRow)) {
				logger.debug("------跳过下一行：剩余需求<=0");
				return;
			}

			// 出库行推荐数据 key
			String key = getMpRecDataKey(row);
			boolean isUpd = false;
			if (recMtrlRow.notExistsOrIsNull(key)) {
				logger.debug("------no recommend data ");
				return;
			}else{
				// 待推荐LPN列表
				List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
				if (recLpnStockList == null || recLpnStockList.size() == 0) {
					logger.debug("------no recommend data ");
					return;
				}

				// 循环可用LPN列表
				for (DataRow lpnRow : recLpnStockList) {
					// 已分配的LPN跳过
					if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
						continue;
					}
					// 判断是否跳过本条物料分配数据
					if (isBreakAllotByNotPoint(row, params, mainAllotQtyRow)) {
						logger.debug("------跳过下一行：剩余需求<=0");
						break;
					}

					// 手动低位预警时，每个工单主料只处理一次
					String moMainOneKey = getKey(row, new String[] { "mo_code", "main_code" });
					// Same one-LPN rule as in pass one; moMainOneQtyRow is not reset between the
					// passes.
					if (row.existsAndNotEmpty("out_one")) {
						boolean isGyMtrlFlag = BsUtils.checkColumnEquals(row, "gy_tag", 0);// 是否共用物料
						row.setInt("lower_tag", isGyMtrlFlag ? 0 : 1);
						row.remove("out_one");
						if (moMainOneQtyRow.exists(moMainOneKey)) {
							break;
						}
						logger.debug("------手动低位预警且位置数备够，只锁一个LPN。");
						moMainOneQtyRow.setString(moMainOneKey, "y");
					}
					
					BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
					logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",lpnRow.getString("lpn"),lpnRow.getString("lpn_id"),lpnRow.getString("lpn_qty"),lpnRow.getString("storeloc_code"),lpnRow.getString("sku_code"),lpnRow.getString("lotno"));
					if(lpnRow.existsAndNotEmpty("swh_dev_code")){
						if(4 == type){
							insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams,existsLockMap);
						}else{
							// Same locking split as in pass one; insertQueueList gets entries only
							// on this non-CTU branch.
							bindLpnStock(row, lpnRow, params);
							insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
						}

						isUpd = true;
					}
					existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

					mainAllotQtyRow.setNumeric(mainSubQtyKey,
							mainAllotQtyRow.getNumeric(mainSubQtyKey).add(lpnQty));
					mainAllotQtyRow.setNumeric(mainMtrlSkuSubQtyKey,
							mainAllotQtyRow.getNumeric(mainMtrlSkuSubQtyKey).add(lpnQty));
					mainAllotQtyRow.setNumeric(locSubQtyKey,
							mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
				}
				// 更新配料表行数据
				if (isUpd) {
					updateBsMtrlOptFgDto(row, params);
				}
			}

		});
		logger.debug("------第二遍分配当前行主料剩余需求 - end");
		logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());

		// Queue rows from both passes go to wms_swh_queue in a single batch insert. On the CTU
		// route this list is never passed to a lock call, so the route inserts nothing here.
		if (insertQueueList.size() > 0) {
			masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
		}

	}

	/**
	 * 分配物料列表转推荐LPN明细
	 *
	 * @param mtrlDtTable  物料列表
	 * @param recMtrlRow   按物料智能推荐LPN查询列表
	 * @param params       锁定参数
	 * @param type 类型，4为CTU
	 */
	@Override
	protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params,
													int type) {

		// 新增缓冲区待用属性值
		DataRow addLockParams = DataRowImpl.create();
		// Same CTU parameter copy and shared prelock map as in the not-point method.
		addLockParams.addAll(params);
		DataRow existsLockMap = CaseSensitiveDataRowImpl.create();

		// 已分配LPN行（key:lpnId）value:Y
		DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
		// 插入WMS_SWH_QUEUE入出库列表
		List<DataRow> insertQueueList = new ArrayList<DataRow>();
		// 本次物料组物料已分配的信息（key：mainCode+mtrlCode）
		DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();
		// 已分配托盘物料行（key：main_code + dev_code + mtrl_code + sku_code + lotno）value:y
		// 防止同一个托盘重复分配
		DataRow allotTrayMtrlRow = CaseSensitiveDataRowImpl.create();

		// A single pass in table order. Unlike the not-point method, SKU and lot rows get no
		// priority, and group allotment is tracked per main plus material instead of per main
		// group.
		for (DataRowImpl row : mtrlDtTable.getRows()) {
			// 当前行物料主、编码：需求数 key
			String mainMtrlSkuSubQtyKey = getKey(row, new String[] { "main_code", "mtrl_code", "sku_code" });
			// This main+material key takes the place of the main-only group key that the not-point
			// method uses.
			String mainMtrlSubQtyKey = getKey(row, new String[] { "main_code", "mtrl_code" });	
			// 非套盘默认：当前行主料、设备、储位：需求数 key
			String locSubQtyKey = getKey(row, new String[] { "main_code", "dev_code", "sub_code", "pos_code" });
			// 托盘
			if (2 == row.getInt("pos_type")) {
				// 当前行主料、设备：需求数 key
				locSubQtyKey = getKey(row, new String[] { "main_code", "dev_code" });
				String trayMtrlKey = getKey(row, new String[] { "main_code", "dev_code", "mtrl_code", "sku_code",
						"lotno" });
				// Same tray marking as in the not-point method: it is set before the demand check
				// and blocks later rows with the same tray key.
				if (allotTrayMtrlRow.exists(trayMtrlKey)) {
					logger.debug("------跳过下一行：托盘已分配。{}", CoreUtils.objectToJson(row));
					continue;
				}
				allotTrayMtrlRow.setString(trayMtrlKey, "y");
			}
			// 判断是否跳过本条物料分配数据
			if (isBreakAllotByIsPoint(row, params, allotMtrlRow)) {
				logger.debug("------跳过下一行：剩余需求<=0");
				continue;
			}

			// 出库行推荐数据 key
			String key = getMpRecDataKey(row);
			boolean isUpd = false;
			if (recMtrlRow.notExistsOrIsNull(key)) {
				logger.debug("------no recommend data ");
				continue;
			}else{
				// 待推荐LPN列表
				List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
				if (recLpnStockList == null || recLpnStockList.size() == 0) {
					logger.debug("------no recommend data ");
					continue;
				}
				// 循环可用LPN列表			
				for (DataRow lpnRow : recLpnStockList) {
					// 已分配的LPN跳过
					if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
						continue;
					}
					// 判断是否跳过本条物料分配数据
					if (isBreakAllotByIsPoint(row, params, allotMtrlRow)) {
						logger.debug("------跳过下一行：剩余需求<=0");
						break;
					}
					// Without a moMainOneQtyRow map here, the one-LPN limit for lower_tag 2 rows
					// applies to each material row instead of to each mo_code and main_code.
					if (row.existsAndNotEmpty("out_one")) {
						boolean isGyMtrlFlag = BsUtils.checkColumnEquals(row, "gy_tag", 0);// 是否共用物料
						row.setInt("lower_tag", isGyMtrlFlag ? 0 : 1);
						row.remove("out_one");
						logger.debug("------手动低位预警且位置数备够，只锁一个LPN。");
					}
	
					BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
					logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",lpnRow.getString("lpn"),lpnRow.getString("lpn_id"),lpnRow.getString("lpn_qty"),lpnRow.getString("storeloc_code"),lpnRow.getString("sku_code"),lpnRow.getString("lotno"));
					// An LPN without swh_dev_code is still marked as used and counted, but not
					// locked, as in the not-point method.
					if(lpnRow.existsAndNotEmpty("swh_dev_code")){
						if(4 == type){
							insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams,existsLockMap);
						}else{
							bindLpnStock(row, lpnRow, params);
							insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
						}
						isUpd = true;
					}
					existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

					// Quantities build up under main+material, main+material+SKU and the location
					// key, which are the three keys isBreakAllotByIsPoint reads back.
					allotMtrlRow.setNumeric(mainMtrlSubQtyKey,
							allotMtrlRow.getNumeric(mainMtrlSubQtyKey).add(lpnQty));
					allotMtrlRow.setNumeric(mainMtrlSkuSubQtyKey,
							allotMtrlRow.getNumeric(mainMtrlSkuSubQtyKey).add(lpnQty));
					allotMtrlRow.setNumeric(locSubQtyKey,
							allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
				}
				// 更新配料表行数据
				if (isUpd) {
					updateBsMtrlOptFgDto(row, params);
				}
			}
		}
		logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
	
		// Only the non-CTU branch fills this list, so the batch insert runs only for tower/shelf
		// locks.
		if (insertQueueList.size() > 0) {
			masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
		}

	}

	/**
	 * 是否跳过本条物料分配数据
	 *
	 * @param row          物料出库行
	 * @param params       锁定参数
	 * @param allotMtrlRow 已分配数量行
	 */
	private boolean isBreakAllotByIsPoint(DataRow row, DataRow params, DataRow allotMtrlRow) {

		// 当前行物料主、编码：需求数 key
		String mainMtrlSkuSubQtyKey = getKey(row, new String[] { "main_code", "mtrl_code", "sku_code" });
		// These keys match the caller's add calls, so the totals read here are what this allotment
		// call has already locked.
		String mainMtrlSubQtyKey = getKey(row, new String[] { "main_code", "mtrl_code" });	
		// 非套盘默认：当前行主料、设备、储位：需求数 key
		String locSubQtyKey = getKey(row, new String[] { "main_code", "dev_code", "sub_code", "pos_code" });
		// 托盘
		if (2 == row.getInt("pos_type")) {
			// 当前行主料、设备：需求数 key
			locSubQtyKey = getKey(row, new String[] { "main_code", "dev_code" });
		}
		// first_loc_mn_qty is the per-location threshold used in the show_all and shared-material
		// checks below.
		BigDecimal minLocMnQty = row.getNumeric("first_loc_mn_qty"); // 最低需求数
		BigDecimal totalLocMnQty = this.getNumberOrDefaultZero(row, "pos_tn_qty"); // 位置总数量
		BigDecimal totalLocOutQty = this.getNumberOrDefaultZero(row, "pos_mp_qty"); // 位置总出库数量
		BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty); // 位置剩余可用数
		// The lot remainder caps the location remainder before this call's allotment is
		// subtracted. Example: pos_tn_qty 500, pos_mp_qty 200, lotno_sub_qty 250, 100 allotted
		// gives min(300, 250) - 100 = 150. isBreakAllotByNotPoint subtracts first and gets
		// min(200, 250) = 200.
		if (row.exists("lotno_sub_qty")) {
			logger.debug("批次：{} 剩余数量：{}", row.getString("lotno"), row.getNumeric("lotno_sub_qty"));
			totalLocSubQty = totalLocSubQty.min(row.getNumeric("lotno_sub_qty"));
		}
		// Seeding zero here is what lets the caller add to this key without a null check.
		if (allotMtrlRow.notExists(locSubQtyKey)) {
			allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
		}
		totalLocSubQty = NumberUtils.subtract(totalLocSubQty, allotMtrlRow.getNumeric(locSubQtyKey)); // 本地分配SUM (key主料 + 位置)

		BigDecimal mainMtrlSkuMnQty = row.getNumeric("main_mtrl_sku_mn_qty");
		BigDecimal mainMtrlSkuOutQty = row.getNumeric("main_mtrl_sku_out_qty");
		// Remaining SKU demand is the SKU total minus the SKU outbound minus what this call has
		// allotted under the SKU key.
		BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);
		if (allotMtrlRow.notExists(mainMtrlSkuSubQtyKey)) {
			allotMtrlRow.setNumeric(mainMtrlSkuSubQtyKey, BigDecimal.ZERO);
		}
		mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuSubQty, allotMtrlRow.getNumeric(mainMtrlSkuSubQtyKey)); // 本地分配SUM
																														// (key
																														// 物料SKU)
		logger.debug(
				"------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 分区：{} - 位置：{} - 最低需求数：{}，位置可备料数：（{}-{}>={}），主料物料SKU剩余可备料数：（{}-{}>={}）,已分配：{}",
				row.getString("mtrl_code"), row.getString("main_code"), row.getString("sku_code"),
				row.getString("lotno"), row.getString("dev_code"), row.getString("sub_code"), row.getString("pos_code"),
				minLocMnQty, totalLocMnQty, totalLocOutQty, totalLocSubQty, mainMtrlSkuMnQty, mainMtrlSkuOutQty,
				mainMtrlSkuSubQty, allotMtrlRow.getNumeric(locSubQtyKey));

		BigDecimal mainMnQty = this.getNumberOrDefaultZero(row, "total_mtrl_mn_qty"); // 物料组总安全库存
		BigDecimal mainOutQty = this.getNumberOrDefaultZero(row, "mp_qty_all"); // 物料组总出库
		
		
		
		// oldMainSubQty keeps the group remainder before this call's allotment; only the
		// order-change check below uses it.
		BigDecimal oldMainSubQty = NumberUtils.subtract(mainMnQty, mainOutQty);
	
		BigDecimal mainSubQty = NumberUtils.subtract(mainMnQty, mainOutQty);
		if (allotMtrlRow.notExists(mainMtrlSubQtyKey)) {
			allotMtrlRow.setNumeric(mainMtrlSubQtyKey, BigDecimal.ZERO);
		}
		mainSubQty = NumberUtils.subtract(mainSubQty, allotMtrlRow.getNumeric(mainMtrlSubQtyKey)); // 物料组总剩余需求 - 本地分配SUM
		
		logger.debug("------物料组剩余可备料数:（{}-{}>={}）,已分配：{}", mainMnQty, mainOutQty, mainSubQty,
				allotMtrlRow.getNumeric(mainMtrlSubQtyKey));

		
		// The group remainder is capped by the SKU remainder. Example: 400 left in the group and
		// 150 left for the SKU gives 150, so group-based skips also follow the SKU.
		mainSubQty = mainSubQty.min(mainMtrlSkuSubQty); // 物料组与物料SKU剩余需求数，取最小匹配值

		logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));
		// Each skip below returns true only when lower_tag is not 2. A lower_tag 2 row instead
		// gets out_one and the later checks still run, so it can return false and take one more
		// LPN.
		boolean isGyMtrlFlag = BsUtils.checkColumnEquals(row, "gy_tag", 0);// 是否共用物料
		boolean isHandleFlag = BsUtils.checkColumnEquals(row, "lower_tag", 2);// 是否手动低位单据
		boolean isMpUpFlag = "y".equals(this.getStringOrDefaultBlank(params, "show_all"));// 是否一次性备足
		// 非一次性备（已分配>=最低需求时）
		if (!isMpUpFlag && NumberUtils.greaterEqual(allotMtrlRow.getNumeric(locSubQtyKey), minLocMnQty)) {
			logger.debug("------非一次性备足，且本地备料数>=最低需求数量，自动跳过此位置。");
			if (!isHandleFlag) {
				return true;
			}
			row.setString("out_one", "y");
		}
		// 非合并工单且共用物料
		if(!params.existsAndNotEmpty("mo_grp") && isGyMtrlFlag){	
			// 剩余需求数<=0
			if (NumberUtils.lessEqual(mainSubQty, BigDecimal.ZERO)) {
				// 已分配>=最低需求时
				if (NumberUtils.greaterEqual(allotMtrlRow.getNumeric(locSubQtyKey), minLocMnQty)) {
						logger.debug("------物料组总备料数量>=物料组总需求、非合并工单、且共用物料，且本地备料数量>=最低需求数量，自动跳过此位置。");
						if (!isHandleFlag) {
							return true;
						}
						row.setString("out_one", "y");
				}else{
	
					// Example: group total 1000 and outbound 600 give oldMainSubQty 400. With
					// total_mtrl_mn_qty_t 300 the limit is 700, so allotment under main+material
					// must reach 700 before this location is skipped.
					BigDecimal mainMnQtyTy = this.getNumberOrDefaultZero(row, "total_mtrl_mn_qty_t");// 转产物料组总安全库存

					BigDecimal twoMoMnQty = NumberUtils.add(oldMainSubQty,mainMnQtyTy);
					
					if (NumberUtils.greaterEqual(allotMtrlRow.getNumeric(mainMtrlSubQtyKey), twoMoMnQty)) {
						logger.debug("------转产物料总需求数：{},物料剩余需求数：{}，物料已分配数量：{}", mainMnQtyTy, oldMainSubQty, allotMtrlRow.getNumeric(mainMtrlSubQtyKey));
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
				row.setString("out_one", "y"); // 手动低位单据处理
			}
		} else {
			// Merged orders, and material where gy_tag is not 0, skip as soon as group demand is
			// met. The two debug lines only log which case applied.
			if (NumberUtils.lessEqual(mainSubQty, BigDecimal.ZERO)) {
				if (params.existsAndNotEmpty("mo_grp")) {
					logger.debug("------合并工单且物料组总备料数量(含合并工单)>=物料组总需求(含合并工单)，自动跳过此位置。");
				}
				if (!isGyMtrlFlag) {
					logger.debug("------非共用物料且物料组总备料数量(含合并工单)>=物料组总需求(含合并工单)，自动跳过此位置。");
				}
				if (!isHandleFlag) {
					return true;
				}
				row.setString("out_one", "y"); // 手动低位单据处理
			}
		}
		// false lets the caller lock another LPN for this row.
		return false;
	}

	/**
	 * 是否跳过本条物料分配数据
	 *
	 * @param row             物料出库行
	 * @param params          锁定参数，not_sku 为无SKU标记
	 * @param mainAllotQtyRow 已分配数量行key(主料、物料+SKU、位置):数量
	 */
	private boolean isBreakAllotByNotPoint(DataRow row, DataRow params, DataRow mainAllotQtyRow) {
		// not_sku is set only by the second pass of the not-point allotment. When it is set, the
		// lot cap and the SKU remainder are left out below.
		boolean notSku = params.existsAndNotEmpty("not_sku");// 无SKU标记
		// 当前行物料主、编码：需求数 key
		String mainMtrlSkuSubQtyKey = getKey(row, new String[] { "main_code", "mtrl_code", "sku_code" });
		// 当前行主料组：需求数 key
		String mainSubQtyKey = getKey(row, new String[] { "main_code" });
		// 非套盘默认：当前行主料、设备、储位：需求数 key
		String locSubQtyKey = getKey(row, new String[] { "main_code", "dev_code", "sub_code", "pos_code" });
		// 托盘
		if (2 == row.getInt("pos_type")) {
			// 当前行主料、设备：需求数 key
			locSubQtyKey = getKey(row, new String[] { "main_code", "dev_code" });
		}

		BigDecimal minLocMnQty = row.getNumeric("first_loc_mn_qty"); // 最低需求数
		BigDecimal totalLocMnQty = this.getNumberOrDefaultZero(row, "pos_tn_qty"); // 位置总数量
		BigDecimal totalLocOutQty = this.getNumberOrDefaultZero(row, "pos_mp_qty"); // 位置总出库数量
		BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty); // 位置剩余可用数

		if (mainAllotQtyRow.notExists(mainMtrlSkuSubQtyKey)) {
			mainAllotQtyRow.setNumeric(mainMtrlSkuSubQtyKey, BigDecimal.ZERO);
		}
		if (mainAllotQtyRow.notExists(locSubQtyKey)) {
			mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
		}
		// Here the allotment is subtracted before the lot cap is applied, the reverse of the order
		// in isBreakAllotByIsPoint.
		totalLocSubQty = NumberUtils.subtract(totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey)); // 位置剩余可用数 -
																											// 本地分配SUM
																											// (key主料 +
																											// 位置)
		if (!notSku && row.exists("lotno_sub_qty")) {
			logger.debug("批次：{} 剩余数量：{}", row.getString("lotno"), row.getNumeric("lotno_sub_qty"));
			totalLocSubQty = totalLocSubQty.min(row.getNumeric("lotno_sub_qty"));
		}

		// Without a SKU, or in the second pass, the SKU remainder is simply the location
		// remainder, so the later minimum of the two equals the location remainder.
		BigDecimal mainMtrlSkuSubQty = totalLocSubQty;
		if (!notSku && row.existsAndNotEmpty("sku_code")) {
			BigDecimal mainMtrlSkuMnQty = row.getNumeric("main_mtrl_sku_mn_qty");
			BigDecimal mainMtrlSkuOutQty = row.getNumeric("main_mtrl_sku_out_qty");
			mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);
			mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuSubQty, mainAllotQtyRow.getNumeric(mainMtrlSkuSubQtyKey)); // 本地分配SUM
																															// (key
																															// 物料SKU)
			logger.debug(
					"------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 分区：{} - 位置：{} - 最低需求数：{}，位置可备料数：（{}-{}>={}），主料物料SKU剩余可备料数：（{}-{}>={}）,已分配：{}",
					row.getString("mtrl_code"), row.getString("main_code"), row.getString("sku_code"),
					row.getString("lotno"), row.getString("dev_code"), row.getString("sub_code"),
					row.getString("pos_code"), minLocMnQty, totalLocMnQty, totalLocOutQty, totalLocSubQty,
					mainMtrlSkuMnQty, mainMtrlSkuOutQty, mainMtrlSkuSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));
		} else {
			// No SKU totals are read in this branch, so this log shows location figures where the
			// is-point log shows SKU totals.
			logger.debug(
					"------物料备料列表行：主料:{} - SKU:{} - 批次:{} - 设备：{} - 分区：{} - 位置：{} - 最低需求数：{}，位置可备料数：（{}-{}>={}），主料剩余可备料数：（{}-{}>={}）,已分配：{}",
					row.getString("main_code"), row.getString("sku_code"), row.getString("lotno"),
					row.getString("dev_code"), row.getString("sub_code"), row.getString("pos_code"), minLocMnQty,
					totalLocMnQty, totalLocOutQty, totalLocSubQty, totalLocMnQty, totalLocOutQty, mainMtrlSkuSubQty,
					mainAllotQtyRow.getNumeric(locSubQtyKey));
		}

		BigDecimal mainMnQty = this.getNumberOrDefaultZero(row, "total_mtrl_mn_qty"); // 物料组总安全库存
		BigDecimal mainOutQty = this.getNumberOrDefaultZero(row, "mp_qty_all"); // 物料组总出库

		

		BigDecimal oldMainSubQty = NumberUtils.subtract(mainMnQty, mainOutQty);

		// The group remainder uses the main_code-only key, so every material and SKU in a main
		// group draws on one total. Unlike the is-point check, it is not capped by the SKU
		// remainder.
		BigDecimal mainSubQty = NumberUtils.subtract(mainMnQty, mainOutQty);
		if (mainAllotQtyRow.notExists(mainSubQtyKey)) {
			mainAllotQtyRow.setNumeric(mainSubQtyKey, BigDecimal.ZERO);
		}
		mainSubQty = NumberUtils.subtract(mainSubQty, mainAllotQtyRow.getNumeric(mainSubQtyKey)); // 物料组总剩余需求 -
																									// 本地分配SUM
		logger.debug("------物料组剩余可备料数:（{}-{}>={}）,已分配：{}", mainMnQty, mainOutQty, mainSubQty,
				mainAllotQtyRow.getNumeric(mainSubQtyKey));

		logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));
		boolean isGyMtrlFlag = BsUtils.checkColumnEquals(row, "gy_tag", 0);// 是否共用物料
		boolean isHandleFlag = BsUtils.checkColumnEquals(row, "lower_tag", 2);// 是否手动低位单据
		boolean isMpUpFlag = "y".equals(this.getStringOrDefaultBlank(params, "show_all"));// 是否一次性备足
		// 非一次性备（已分配>=最低需求时）
		if (!isMpUpFlag && NumberUtils.greaterEqual(mainAllotQtyRow.getNumeric(locSubQtyKey), minLocMnQty)) {
			logger.debug("------非一次性备足，且本地备料数>=最低需求数量，自动跳过此位置。");
			if (!isHandleFlag) {
				return true;
			}
			row.setString("out_one", "y");
		}
		// 非合并工单且共用物料
		if(!params.existsAndNotEmpty("mo_grp") && isGyMtrlFlag){	
			// 剩余需求数<=0
			if (NumberUtils.lessEqual(mainSubQty, BigDecimal.ZERO)) {
				// 已分配>=最低需求时
				if (NumberUtils.greaterEqual(mainAllotQtyRow.getNumeric(locSubQtyKey), minLocMnQty)) {

						logger.debug("------物料组总备料数量>=物料组总需求、非合并工单、且共用物料，且本地备料数量>=最低需求数量，自动跳过此位置。");
						if (!isHandleFlag) {
							return true;
						}
						row.setString("out_one", "y");
				
				}else{

					BigDecimal mainMnQtyTy = this.getNumberOrDefaultZero(row, "total_mtrl_mn_qty_t");// 转产物料组总安全库存

					// Example: 400 left before allotment plus a total_mtrl_mn_qty_t of 300 means
					// 700 must be allotted under main_code before this location is skipped.
					BigDecimal twoMoMnQty = NumberUtils.add(oldMainSubQty,mainMnQtyTy);
					
					if (NumberUtils.greaterEqual(mainAllotQtyRow.getNumeric(mainSubQtyKey), twoMoMnQty)) {
						logger.debug("------转产物料总需求数：{},物料剩余需求数：{}，物料已分配数量：{}", mainMnQtyTy, oldMainSubQty, mainAllotQtyRow.getNumeric(mainSubQtyKey));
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
				row.setString("out_one", "y"); // 手动低位单据处理
			}
		} else {
			if (NumberUtils.lessEqual(mainSubQty, BigDecimal.ZERO)) {
				if (params.existsAndNotEmpty("mo_grp")) {
					logger.debug("------合并工单且物料组总备料数量(含合并工单)>=物料组总需求(含合并工单)，自动跳过此位置。");
				}
				if (!isGyMtrlFlag) {
					logger.debug("------非共用物料且物料组总备料数量(含合并工单)>=物料组总需求(含合并工单)，自动跳过此位置。");
				}
				if (!isHandleFlag) {
					return true;
				}
				row.setString("out_one", "y"); // 手动低位单据处理
			}
		}
		return false;
	}

	@Override
	protected DataRow recommend(DataRow params, DataRow row) {
		// Builds a fresh parameter row for one material row. Organisation and work order come from
		// params; material, location, SKU and lot come from the row; recommend_type comes from
		// params, where lockLpnByRecommend sets 3 or 4.
		DataRow recParams = DataRowImpl.create();
		recParams.setString("org_code",params.getString("org_code"));
		recParams.setString("mo_code", params.getString("ref_code")); // 工单
		recParams.setString("mtrl_code", row.getString("mtrl_code")); // 当前物料
		recParams.setString("main_code", row.getString("main_code")); // 当前行主料
		recParams.setString("dev_code", row.getString("dev_code")); // 当前行设备
		recParams.setString("sub_code", row.getString("sub_code")); // 当前行分区
		recParams.setString("pos_code", row.getString("pos_code")); // 当前行位置
		recParams.setString("sku_code", row.getString("sku_code")); // 当前物料SKU
		recParams.setString("lotno", row.getString("lotno")); // 当前物料批次
		recParams.setInt("recommend_type",params.getInt("recommend_type")); // 推荐引用源
		setRecommendCommonAttr(params, recParams);
		// The service's result is returned as is, with no filtering here.
		return wmsSmtMoRecommendService.recommend(recParams);
	}

}
