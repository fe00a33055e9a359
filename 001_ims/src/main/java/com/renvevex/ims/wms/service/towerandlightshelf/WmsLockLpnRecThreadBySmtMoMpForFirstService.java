/*
 * Locks system-recommended LPN stock against an SMT work order's first material preparation, in
 * Chinese 拣货备料 (picking and material preparation). lockLpnByRecommend copies the caller's params,
 * validates the work order in bs_mo and fixes the type flags. It then hands off to the inherited
 * CTU route (recommend_type 4) when a pickdesk_code is present, or to the tower/shelf route
 * (recommend_type 3) otherwise. The overridden hooks supply the demand table, the per-row
 * recommendation request and two allocation strategies. Those strategies match demand rows to
 * recommended LPN lists, track each location's allocated quantity and the LPNs already used in the
 * call, and batch-insert the resulting wms_swh_queue rows at the end.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSmtFirstByLpnService;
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
* @Description 拣货备料锁定系统推荐LPN
 */
public class WmsLockLpnRecThreadBySmtMoMpForFirstService extends BaseWmsLockLpnRecThreadService implements WmsLockLpnRecThreadInterface {

	/**
	 * Supplies the demand rows that getAllotMtrlDtTable returns.
	 */
	@Autowired
	protected WmsMoMpForSmtFirstByLpnService wmsMoMpForSmtFirstByLpnService;
	/**
	 * Target of the recommendation request built in recommend.
	 */
	@Autowired
	protected WmsSmtMoRecommendService wmsSmtMoRecommendService;

	/**
	* @MethodName lockLpnByRecommend
	* @Description 拣货备料锁定系统推荐LPN
	* @Param [params]
	* @Return void
	**/
	@Override
	@MasterTransactional
	public void lockLpnByRecommend(DataRow params) {
		// Working copy, so the values set below go into newParams rather than into the row the
		// caller passed in.
		DataRow newParams = DataRowImpl.create();
		newParams.addAll(params);

		//设置物料优化标识及执行次数
		this.setMtrlOptFgOptTimes(newParams);

		// 校验工单是否存在
		newParams.setString("mo_code", newParams.getString("ref_code"));
		// Looks up bs_mo with mo_code copied from ref_code; the returned row supplies mo_grp and
		// phase_code for later steps.
		DataRow bsMoRow = checkHelper.checkData("bs_mo",newParams,1L);
		newParams.setString("mo_grp", bsMoRow.getString("mo_grp"));
		newParams.setString("phase_code", bsMoRow.getString("phase_code"));

		// Fixed values for this service; downstream code reads them from newParams.
		newParams.setInt("ims_type", 3);
		newParams.setInt("swhsrc_type", 1);

		//锁定条码备料推荐方式
		if(newParams.existsAndNotEmpty("pickdesk_code")) {
			//有拣料台时按CTU方式锁定
			newParams.setInt("recommend_type", 4);
			// recommend_type is stored before the hand-off because recommend copies it from params
			// into every recommendation request.
			this.lockLpnByRecommendForCtu(newParams);
		}else {
			newParams.setInt("recommend_type", 3);
			// Same hand-off for the tower/shelf route, with recommend_type 3.
			this.lockLpnByRecommendForTowerOrShelf(newParams);
		}
	}

	@Override
	protected DataTable getAllotMtrlDtTable(DataRow params) {
		// Delegates entirely; the returned rows are the demand lines that both allocation methods
		// iterate.
		return wmsMoMpForSmtFirstByLpnService.getMpMnMtrlDtTable(params);
	}

	/**
	 * 拣货分配推荐的库存
	 * @param mtrlDtTable
	 * @param params
	 */
	@Override
	protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
		// Separate copy of params, handed only to insertBsAgvCtuPrelockAndQueue together with
		// existsLockMap; both persist across both passes.
		DataRow addLockParams = DataRowImpl.create();
		addLockParams.addAll(params);
		// State shared by both passes: existsLpnRow records each lpn_id already taken, so an LPN
		// is never used twice in one call. mainAllotQtyRow sums the quantity allotted per location
		// key, so the second pass sees what the first pass consumed.
		DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
		DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
		List<DataRow> insertQueueList = new ArrayList<>();
		DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();	//计算当前行主料有无分配足够数量
		DataRow allotTrayMtrlRow = CaseSensitiveDataRowImpl.create();	// 托盘物料SKU批次行

		//针对主料SKU及批次需求的先进行循环锁定
		logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");
		// Pass one only handles rows carrying a sku_code or lotno, so constrained demand gets
		// first pick of the recommended LPNs.
		mtrlDtTable.forEach(row -> {
			if (row.existsAndNotEmpty("sku_code") || row.existsAndNotEmpty("lotno")) {
				// Default location key is main_code + dev_code + sub_code + pos_code.
				String locSubQtyKey = getKey(row, new String[]{"main_code", "dev_code", "sub_code", "pos_code"});

				//货位类型为托盘时，以托盘编码进行调整
				if (2 == row.getInt("pos_type")) {
					// For pos_type 2 the key drops sub_code and pos_code, so every row on the same
					// tray shares one allotted total. trayMtrlKey lets one tray/material/SKU/lot
					// combination be allocated only once per pass.
					locSubQtyKey = getKey(row, new String[]{"main_code", "dev_code"});
					String trayMtrlKey = getKey(row,
							new String[]{"main_code", "dev_code", "mtrl_code", "sku_code", "lotno"});
					// 此托盘物料是否已经跑过分配
					if (allotTrayMtrlRow.exists(trayMtrlKey)) {
						logger.debug("------跳过下一行：托盘已分配。{}", CoreUtils.objectToJson(row));
						return;
					}
					allotTrayMtrlRow.setString(trayMtrlKey, "y");
				}

				BigDecimal totalLocMnQty = row.getNumeric("first_loc_mn_qty");// 货位总在库量
				BigDecimal totalLocOutQty = row.getNumeric("total_loc_out_qty");// 货位总在途出量
				// Example: first_loc_mn_qty 100 and total_loc_out_qty 30 give 70; with 20 already
				// allotted this call, 50 remains.
				BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);//货位剩余可用
				if (mainAllotQtyRow.notExists(locSubQtyKey)) {
					mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);//货位已分配为0
				}
				//货位剩余数量（排除本次已分配的数量）
				totalLocSubQty = NumberUtils.subtract(totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));

				//批次剩余 输出
				if (row.exists("lotno_sub_qty")) {
					logger.debug("批次：{} 剩余数量：{}", row.getString("lotno"), row.getNumeric("lotno_sub_qty"));
					// Caps by the lot's remaining quantity: with lotno_sub_qty 40, the 50 from
					// above becomes 40.
					totalLocSubQty = totalLocSubQty.min(row.getNumeric("lotno_sub_qty"));
				}


				//物料SKU剩余
				if (row.existsAndNotEmpty("sku_code")) {
					BigDecimal mainMtrlSkuMnQty = row.getNumeric("main_mtrl_sku_mn_qty");
					BigDecimal mainMtrlSkuOutQty = row.getNumeric("main_mtrl_sku_out_qty");
					BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);
					// Also caps by the main material SKU remainder, but only when the row has a
					// sku_code; for example 35 - 0 lowers 40 to 35.
					totalLocSubQty = totalLocSubQty.min(mainMtrlSkuSubQty);
				}

				logger.debug(
						"------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 分区：{} - 位置：{} - 位置可备料数：（{}-{}>={}）,已分配：{}",
						row.getString("mtrl_code"), row.getString("main_code"), row.getString("sku_code"),
						row.getString("lotno"), row.getString("dev_code"), row.getString("sub_code"),
						row.getString("pos_code"),
						totalLocMnQty, totalLocOutQty, totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));
				logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));

				//取物料当前行,这一次请求库存后分配的剩余推荐库存 ,和主料剩余可备数量的最小值
				BigDecimal thisPosMnQty = totalLocSubQty;

				// Nothing left at this location, so the row is skipped; return only ends this
				// forEach lambda call.
				if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
					logger.debug("------跳过下一行：剩余需求<=0");
					return;
				}

				//获取物料 和 主料 的 推荐库存
				String key = this.getMpRecDataKey(row);
				boolean isUpd = false;
				if(recMtrlRow.notExistsOrIsNull(key)){
					logger.debug("------no recommend data ");
					return ;
				}

				//从结果中获取推荐的库存
				List<DataRow> recLpnStockList = (List<DataRow>)recMtrlRow.getObject(key, List.class);

				if (recLpnStockList == null || recLpnStockList.size() == 0) {
					logger.debug("------no recommend data ");
					return;
				}
				for (DataRow lpnRow : recLpnStockList) {
					// LPNs taken by an earlier row in either pass are skipped.
					if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
						// 此LPN已锁定
						continue;
					}
					/*判断当前行是否所有备料均已锁定，退出*/
					if (BigDecimal.ZERO.compareTo(thisPosMnQty) >= 0) {
						logger.debug("------跳过下一行：剩余需求<=0");
						break;
					}

					// 绑定请求的LPN库存
					BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
					logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
							, lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty")
							, lpnRow.getString("storeloc_code"), lpnRow.getString("sku_code"), lpnRow.getString("lotno"));

					// Only LPNs with swh_dev_code are bound or queued and set isUpd. Every LPN
					// reaching this point is still marked used below and counted against the
					// remaining demand.
					if(lpnRow.existsAndNotEmpty("swh_dev_code")) {
						// type 4 registers a pre-lock through insertBsAgvCtuPrelockAndQueue. Other
						// types bind the stock and append a queue row to insertQueueList, which is
						// inserted only after both passes.
						if(4 == type){
							//AGV拣货备料，登记预锁记录
							this.insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
						}else{
							this.bindLpnStock(row, lpnRow, params);
							// 锁定LPN登记栈板出库请求料塔
							this.insertWmsSwhQueue(row, lpnRow, params,insertQueueList);
						}
						isUpd = true;
					}

					existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
					//推荐的数量是否大于剩余需求，是则清0，否则递减剩余
					if (lpnQty.compareTo(thisPosMnQty) > 0) {

						thisPosMnQty = BigDecimal.ZERO;
					} else {
						thisPosMnQty = thisPosMnQty.subtract(lpnQty);
					}
					logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
					// Adds the full lpnQty, not the capped amount, so in the example above the
					// location's allotted total grows by 55.
					mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
				}

				if (isUpd) {
					// Runs only when at least one LPN with swh_dev_code was bound for this row.
					updateBsMtrlOptFgDto(row, params);
				}
			}
		});
		logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");

		// 第二遍：按货位剩余数量分配所有行的推荐库存
		logger.debug("------第二遍分配当前行主料剩余需求 - start");
		// Clears only the tray guard, so trays can be visited again. mainAllotQtyRow and
		// existsLpnRow keep pass-one results.
		allotTrayMtrlRow.clear();
		// Pass two covers every row, with or without SKU/lot, and caps only by the location
		// remainder; lot and SKU limits are not applied here.
		mtrlDtTable.forEach(row -> {
			String locSubQtyKey = getKey(row, new String[]{"main_code", "dev_code", "sub_code", "pos_code"});
			//货位类型为托盘时，以托盘编码进行调整
			if (2 == row.getInt("pos_type")) {
				locSubQtyKey = getKey(row, new String[]{"main_code", "dev_code"});
				String trayMtrlKey = getKey(row,
						new String[]{"main_code", "dev_code", "mtrl_code", "sku_code", "lotno"});
				// 此托盘物料是否已经跑过分配
				if (allotTrayMtrlRow.exists(trayMtrlKey)) {
					logger.debug("------跳过下一行：托盘已分配。{}", CoreUtils.objectToJson(row));
					return;
				}
				allotTrayMtrlRow.setString(trayMtrlKey, "y");
			}

			BigDecimal totalLocMnQty = row.getNumeric("first_loc_mn_qty");// 货位总在库量
			BigDecimal totalLocOutQty = row.getNumeric("total_loc_out_qty");// 货位总在途出量
			// Example: 100 - 30 = 70; if pass one allotted 55 to this key, the next line leaves
			// 15.
			BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);//货位可备数量
			if (mainAllotQtyRow.notExists(locSubQtyKey)) {
				mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);//货位已分配为0
			}
			//货位剩余数量（排除本次已分配的数量）
			totalLocSubQty = NumberUtils.subtract(totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));

			logger.debug(
					"------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 分区：{} - 位置：{} - 位置可备料数：（{}-{}>={}）,已分配：{}",
					row.getString("mtrl_code"), row.getString("main_code"), row.getString("sku_code"),
					row.getString("lotno"), row.getString("dev_code"), row.getString("sub_code"),
					row.getString("pos_code"),
					totalLocMnQty, totalLocOutQty, totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));
			logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));

			//取物料当前行,这一次请求库存后分配的剩余推荐库存
			BigDecimal thisPosMnQty = totalLocSubQty;

			// A location fully used in pass one is skipped here.
			if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
				logger.debug("------跳过下一行：剩余需求<=0");
				return;
			}

			//获取物料 和 主料 的 推荐库存
			String key = this.getMpRecDataKey(row);
			boolean isUpd = false;
			if(recMtrlRow.notExistsOrIsNull(key)){
				logger.debug("------no recommend data ");
				return ;
			}

			//从结果中获取推荐的库存
			List<DataRow> recLpnStockList = (List<DataRow>)recMtrlRow.getObject(key, List.class);

			if (recLpnStockList == null || recLpnStockList.size() == 0) {
				logger.debug("------no recommend data ");
				return;
			}
			for (DataRow lpnRow : recLpnStockList) {
				if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
					// 此LPN已锁定
					continue;
				}
				/*判断当前行是否所有备料均已锁定，退出*/
				if (BigDecimal.ZERO.compareTo(thisPosMnQty) >= 0) {
					logger.debug("------跳过下一行：剩余需求<=0");
					break;
				}

				// 绑定请求的LPN库存
				BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
				logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
						, lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty")
						, lpnRow.getString("storeloc_code"), lpnRow.getString("sku_code"), lpnRow.getString("lotno"));

				// Same binding rule as pass one: only LPNs with swh_dev_code are locked or queued.
				if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
					if(4 == type){
						//AGV拣货备料，登记预锁记录
						this.insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
					}else{
						this.bindLpnStock(row, lpnRow, params);
						// 锁定LPN登记栈板出库请求料塔
						this.insertWmsSwhQueue(row, lpnRow, params,insertQueueList);
					}
					isUpd = true;
				}

				existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
				//推荐的数量是否大于剩余需求，是则清0，否则递减剩余
				if (lpnQty.compareTo(thisPosMnQty) > 0) {

					thisPosMnQty = BigDecimal.ZERO;
				} else {
					thisPosMnQty = thisPosMnQty.subtract(lpnQty);
				}
				logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
				// Keeps the location total cumulative across both passes.
				mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
			}

			if (isUpd) {
				updateBsMtrlOptFgDto(row, params);
			}
		});
		logger.debug("------第二遍分配当前行主料剩余需求 - end");

		// 批量插入出库请求队列
		logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
		if (insertQueueList.size() > 0) {
			// One batch insert for both passes. insertQueueList is filled only by
			// insertWmsSwhQueue, so with type 4 it stays empty here.
			masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
		}

	}

	@Override
	protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
		// Single-pass variant over all rows, with its own allotMtrlRow total per location key.
		// Unlike pass one above, it always caps by the main material SKU remainder, whether or not
		// sku_code is set.
		DataRow addLockParams = DataRowImpl.create();
		addLockParams.addAll(params);
		DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
		DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
		List<DataRow> insertQueueList = new ArrayList<>();
		DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();
		DataRow allotTrayMtrlRow = CaseSensitiveDataRowImpl.create();// 托盘物料SKU批次行
		for (DataRowImpl row : mtrlDtTable.getRows()) {
			String locSubQtyKey = getKey(row, new String[]{"main_code", "dev_code", "sub_code", "pos_code"});
			//货位类型为托盘时，以托盘编码进行调整
			if (2 == row.getInt("pos_type")) {
				// Tray rows share one location total keyed by main_code + dev_code; the
				// tray/material/SKU/lot guard prevents a repeat allocation.
				locSubQtyKey = getKey(row, new String[]{"main_code", "dev_code"});
				String trayMtrlKey = getKey(row,
						new String[]{"main_code", "dev_code", "mtrl_code", "sku_code", "lotno"});
				// 此托盘物料是否已经跑过分配
				if (allotTrayMtrlRow.exists(trayMtrlKey)) {
					logger.debug("------跳过下一行：托盘已分配。{}", CoreUtils.objectToJson(row));
					continue;
				}
				allotTrayMtrlRow.setString(trayMtrlKey, "y");
			}

			BigDecimal totalLocMnQty = row.getNumeric("first_loc_mn_qty");// 货位总在库量
			BigDecimal totalLocOutQty = row.getNumeric("total_loc_out_qty");// 货位总在途出量
			// Example: 100 in stock, 30 in transit and 20 allotted give 50; a lotno_sub_qty of 40
			// lowers it to 40 below.
			BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);//货位可备数量
			if (allotMtrlRow.notExists(locSubQtyKey)) {
				allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);//货位已分配为0
			}
			//货位剩余数量（排除本次已分配的数量）
			totalLocSubQty = NumberUtils.subtract(totalLocSubQty, allotMtrlRow.getNumeric(locSubQtyKey));

			//批次剩余 输出
			if (row.exists("lotno_sub_qty")) {
				logger.debug("批次：{} 剩余数量：{}", row.getString("lotno"), row.getNumeric("lotno_sub_qty"));
				totalLocSubQty = totalLocSubQty.min(row.getNumeric("lotno_sub_qty"));
			}

			//主料SKU剩余可备
			BigDecimal mainMtrlSkuMnQty = row.getNumeric("main_mtrl_sku_mn_qty");
			BigDecimal mainMtrlSkuOutQty = row.getNumeric("main_mtrl_sku_out_qty");
			// Main material SKU remainder, e.g. 60 - 25 = 35, used as an unconditional cap a few
			// lines down.
			BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);

			logger.debug(
					"------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 分区：{} - 位置：{} - 位置可备料数：（{}-{}>={}）" +
							"，主料物料SKU剩余可备料数：（{}-{}>={}）,已分配：{}",
					row.getString("mtrl_code"), row.getString("main_code"), row.getString("sku_code"),
					row.getString("lotno"), row.getString("dev_code"), row.getString("sub_code"),
					row.getString("pos_code"),
					totalLocMnQty, totalLocOutQty, totalLocSubQty,
					mainMtrlSkuMnQty, mainMtrlSkuOutQty, mainMtrlSkuSubQty,
					allotMtrlRow.getNumeric(locSubQtyKey));
			logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));

			// 最终剩余可备数量：货位剩余 和 主料物料SKU剩余 的最小值
			BigDecimal thisPosMnQty = totalLocSubQty.min(mainMtrlSkuSubQty);

			if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
				logger.debug("------跳过下一行：剩余需求<=0");
				// In this plain for loop continue moves to the next demand row.
				continue;
			}

			//获取物料 和 主料 的 推荐库存
			String key = this.getMpRecDataKey(row);
			boolean isUpd = false;

			// Rows without recommendation data are skipped and allocate nothing.
			if(recMtrlRow.notExistsOrIsNull(key)){
				logger.debug("------no recommend data ");
				continue ;
			}

			//从结果中获取推荐的库存
			List<DataRow> recLpnStockList = (List<DataRow>)recMtrlRow.getObject(key, List.class);

			if (recLpnStockList == null || recLpnStockList.size() == 0) {
				logger.debug("------no recommend data ");
				continue;
			}
			for (DataRow lpnRow : recLpnStockList) {
				// lpn_id values already taken by earlier rows are skipped.
				if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
					// 此LPN已锁定
					continue;
				}
				/*判断当前行是否所有备料均已锁定，退出*/
				if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
					logger.debug("------跳过下一行：剩余需求<=0");
					break;
				}

				// 绑定请求的LPN库存
				BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
				logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
						, lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty")
						, lpnRow.getString("storeloc_code"), lpnRow.getString("sku_code"), lpnRow.getString("lotno"));

				// LPNs without swh_dev_code are not locked but still consume demand and are marked
				// used.
				if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
					if(4 == type){
						//AGV拣货备料，登记预锁记录
						this.insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
					}else{
						this.bindLpnStock(row, lpnRow, params);
						// 锁定LPN登记栈板出库请求料塔
						this.insertWmsSwhQueue(row, lpnRow, params,insertQueueList);
					}
					isUpd = true;
				}

				existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
				//推荐的数量是否大于剩余需求，是则清0，否则递减剩余
				if (lpnQty.compareTo(thisPosMnQty) > 0) {

					thisPosMnQty = BigDecimal.ZERO;
				} else {
					thisPosMnQty = thisPosMnQty.subtract(lpnQty);
				}
				logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
				allotMtrlRow.setNumeric(locSubQtyKey, allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
			}

			if (isUpd) {
				// Runs only when at least one LPN was bound or pre-locked for this row.
				updateBsMtrlOptFgDto(row, params);
			}
		}
		// 批量插入出库请求队列
		logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
		if (insertQueueList.size() > 0) {
			// One batch insert after all rows; nothing is inserted when no queue rows were
			// collected.
			masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
		}
	}

	/**
	* @MethodName recommend
	* @Description 请求推荐库存
	* @Param [params, row]
	* @Return com.renvevex.ims.fa.core.dao.util.DataRow
	**/
	@Override
	protected DataRow recommend(DataRow params, DataRow row) {
		// Builds a fresh request rather than forwarding params. It carries org_code, mo_code taken
		// from ref_code, the row's location, material, SKU and lot, and recommend_type.
		// setRecommendCommonAttr then adds the attributes shared with the other request builders.
		DataRow recParams = DataRowImpl.create();
		recParams.setString("org_code", params.getString("org_code"));
		recParams.setString("mo_code", params.getString("ref_code"));

		recParams.setString("mtrl_code", row.getString("mtrl_code"));

		recParams.setString("main_code", row.getString("main_code"));
		recParams.setString("dev_code", row.getString("dev_code"));
		recParams.setString("sub_code", row.getString("sub_code"));
		recParams.setString("pos_code", row.getString("pos_code"));

		recParams.setString("sku_code", row.getString("sku_code"));
		recParams.setString("lotno", row.getString("lotno"));
		recParams.setInt("recommend_type", params.getInt("recommend_type"));
		this.setRecommendCommonAttr(params, recParams);
		// The returned row is the result of the recommendation call for this one demand row.
		return wmsSmtMoRecommendService.recommend(recParams);
	}

}
