/*
 * Reserves LPN stock for an allotment order. It copies the request, adds allotment-specific codes,
 * and hands the copy to the base class's CTU path or tower/shelf path, depending on whether
 * pickdesk_code is present. The overridden hooks supply the allotment material rows, fetch
 * candidate LPNs per material, SKU and lot, and allocate them against each row's outstanding
 * quantity. Allocated totals and used lpn_id values are shared across the rows of one pass.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotByLpnService;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotRecommendService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

public class WmsLockLpnRecThreadByAllotService extends BaseWmsLockLpnRecThreadService implements WmsLockLpnRecThreadInterface {
	@Autowired
	protected WmsAllotByLpnService wmsAllotByLpnService;
	@Autowired
	protected WmsAllotRecommendService wmsAllotRecommendService;

	@Override
	@MasterTransactional
	public void lockLpnByRecommend(DataRow params) {
		// This is set on the caller's row too, so the caller sees ref_code equal to allot_code
		// after the call returns.
		params.setObject("ref_code", params.getObject("allot_code"));//调拨单号
		DataRow newParams = DataRowImpl.create();
		newParams.addAll(params);
		newParams.setObject("ref_code", params.getObject("allot_code"));//调拨单号
		setMtrlOptFgOptTimes(newParams);

		// These are fixed allotment codes; recommend_type 4 selects CTU handling and 3 selects
		// tower/shelf handling, and the chosen value is later forwarded to the recommend service.
		newParams.setInt("ims_type", 21);// ims类型
		newParams.setInt("swhsrc_type", 5);// 移库来源:1=盘点移库;2=移库单拣货;3=销单出库配拣合一补货;4=备货单备料;5=调拨出库备货
		newParams.setString("is_merge_lotno", "n");//是否混批
		newParams.setInt("opt_src_type", 47);// 数据源选项类型：47-调拨
		if(newParams.existsAndNotEmpty("pickdesk_code")) {
			newParams.setInt("recommend_type", 4);// 4=搬运CTU
			lockLpnByRecommendForCtu(newParams);
		}else {
			newParams.setInt("recommend_type", 3);// 3=灯塔/轻型货架
			lockLpnByRecommendForTowerOrShelf(newParams);
		}
	}

	@Override
	protected DataTable getAllotMtrlDtTable(DataRow params) {
		// The flag is removed from the caller's row itself before the lookup, so the allotment
		// material query never receives it.
		params.remove("is_check_user_mtrl_power_allot");

		return wmsAllotByLpnService.getWmsAllotMtrlDtTable(params);
	}

	@Override
	protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
		allotRecDataToMpListByIsPointForBase(mtrlDtTable, recMtrlRow, params, type);
	}

	@Override
	protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
		DataRow addLockParams = DataRowImpl.create();// 初始化局部变量
		addLockParams.addAll(params);// 初始化局部变量

		DataRow existsLockMap = CaseSensitiveDataRowImpl
				.create();/* 储存已经锁定的lpn_code,bincode,mtrl_code,sku_code,lotno */
		DataRow existsLpnRow = CaseSensitiveDataRowImpl
				.create();/* 储存lpn-已绑定的lpn_code */

		// 要新增的wms_swh_queue数据
		List<DataRow> insertQueueList = new ArrayList<>();

		/* 物料已调拨数量 */
		DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();
		DataRowImpl mtrlRow;
		// allotMtrlRow holds, per mtrl_code+sku_code+lotno key, the LPN quantity already allocated
		// in this pass, so rows that share a key draw on one demand.
		for (int mi = 0, size = mtrlDtTable.getRowCount(); mi < size; mi++) {
			mtrlRow = (DataRowImpl) mtrlDtTable.getRow(mi);

			// 物料已调数量
			String locSubQtyKey = getKey(mtrlRow, "mtrl_code", "sku_code", "lotno");
			BigDecimal totalLocSubQty = mtrlRow.getNumeric("uncmp_qty");// 物料调拨未完成数量
			BigDecimal allotMtrlQty = BigDecimal.ZERO;
			if (allotMtrlRow.exists(locSubQtyKey)) {
				allotMtrlQty = allotMtrlRow.getNumeric(locSubQtyKey);
			} else {
				allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
			}

			// For example, uncmp_qty 50 and candidate LPNs of 20, 20, 20 leave 30, then 10, then
			// 0, and the key's total becomes 60; a later row with the same key and uncmp_qty 50
			// then gets -10 and is skipped.
			BigDecimal thisPosAllotQty = NumberUtils.subtract(totalLocSubQty, allotMtrlQty);// 算出本组物料批次的剩余需求
			logger.debug("------物料调拨列表行：物料:{}  未完成数：{}，物料SKU批次剩余可调拨数：{},已调拨：{}", mtrlRow.getString("mtrl_code"),
					totalLocSubQty, thisPosAllotQty, allotMtrlQty);
			logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(mtrlRow));
			if (NumberUtils.lessEqual(thisPosAllotQty, BigDecimal.ZERO)) {
				logger.debug("------跳过下一行：剩余需求<=0");
				continue;// 跳过本物料批次
			}

			DataRow lpnRow;
			String key = getMpRecDataKey(mtrlRow);
			boolean isUpd = false;
			// Candidates are looked up by getMpRecDataKey; a row with no list, or an empty one, is
			// left unallocated and is not updated.
			if (recMtrlRow.notExistsOrIsNull(key)) {
				logger.debug("------no recommend data ");
				continue;
			}

			List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
			if (recLpnStockList == null || recLpnStockList.size() == 0) {
				logger.debug("------no recommend data ");
				continue;
			}

			for (int mi2 = 0, size2 = recLpnStockList.size(); mi2 < size2; mi2++) {// 遍历推荐的LPN
				lpnRow = recLpnStockList.get(mi2);

				// An lpn_id already taken by an earlier row in this pass is skipped, even if that
				// row needed only part of it.
				if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
					continue;// lpn 已绑定
				}

				if (NumberUtils.lessEqual(thisPosAllotQty, BigDecimal.ZERO)) {
					logger.debug("------跳过下一行：剩余调拨需求<=0");
					break;// 剩余需求<=0，不需要再处理了
				}

				// 本次循环处理分析
				BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
				logger.debug(
						"------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
						lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"),
						lpnRow.getString("storeloc_code"),
						lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
				// Only an LPN with a swh_dev_code is acted on: type 4 adds a CTU prelock, and
				// other types bind the stock and collect a queue row. An LPN without one is still
				// marked as used and still counts against demand.
				if (lpnRow.existsAndNotEmpty("swh_dev_code")) {// 灯塔货架库位或者缓存区绑定LPN
					if (4 == type) {
						insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
					} else {
						bindLpnStock(mtrlRow, lpnRow, params);// 绑定LPN
						insertWmsSwhQueue(mtrlRow, lpnRow, params, insertQueueList);
					}

					isUpd = true;
				}
				existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");// 已推荐

				// 超出本物料SKU批次剩余需求，不需要再处理循环下一行
				if (lpnQty.compareTo(thisPosAllotQty) > 0) {// 超出表示已经满足需求了
					thisPosAllotQty = BigDecimal.ZERO;// 剩余调拨需求改为0
				} else {
					thisPosAllotQty = thisPosAllotQty.subtract(lpnQty);
				}
				logger.debug("------剩余可调拨数量:{} ", thisPosAllotQty);
				// The uncapped lpnQty is added here, so the key's allocated total can exceed its
				// demand.
				allotMtrlRow.setNumeric(locSubQtyKey, allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));// 加已调拨提高未处理的判断
			}

			// The operation flag is updated once per material row, and only when at least one LPN
			// with a swh_dev_code was handled for it.
			if (isUpd) {
				updateBsMtrlOptFgDto(mtrlRow, params);
			}
		}

		// 保存wms_swh_queue
		logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
		if (insertQueueList.size() > 0) {
			masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
		}
	}

	@Override
	protected DataRow recommend(DataRow params, DataRow row) {
		// The wms_allot row is loaded so that its allot_type and the full row travel with the
		// recommend request.
		DataRow allotRowDto = checkHelper.checkData("wms_allot", params, 1L);

		DataRow recParams = DataRowImpl.create();
		recParams.setString("org_code", params.getString("org_code"));
		recParams.setString("allot_code", params.getString("allot_code"));
		recParams.setString("mtrl_code", row.getString("mtrl_code"));
		recParams.setString("sku_code", row.getString("sku_code"));
		recParams.setString("lotno", row.getString("lotno"));
		recParams.setInt("recommend_type", params.getInt("recommend_type"));
		recParams.setInt("allot_type", allotRowDto.getInt("allot_type"));
		recParams.setObject("wms_allot", allotRowDto);

		// to_storeloc_code is forwarded only when it is present and non-empty; otherwise the key
		// is absent from the request.
		if(params.existsAndNotEmpty("to_storeloc_code")) {
			recParams.setString("to_storeloc_code", params.getString("to_storeloc_code"));
		}

		return wmsAllotRecommendService.recommend(recParams);
	}

	/**
	 * 取超发数量
	 */
	private BigDecimal getAllotDefNumber(DataRow params) {
		DataRow allotRowDto = checkHelper.checkData("wms_allot", params, 1L);

		BigDecimal lpnQty = params.getNumeric("lpn_qty");// lpn数量
		DataRow allotMtrlDt = params.getObject("wms_allot_mtrl_row", DataRow.class);
		BigDecimal allotMtrlQty = allotMtrlDt.getNumeric("allot_qty");
		BigDecimal uncmpQty = allotMtrlDt.getNumeric("uncmp_qty");
		BigDecimal cmpQty = allotMtrlDt.getNumeric("cmp_qty");
		boolean isLpnQtyLessUncmp = NumberUtils.lessEqual(lpnQty, uncmpQty);

		BigDecimal defInQty = isLpnQtyLessUncmp ? lpnQty : uncmpQty;

		boolean isOfAllot = "y".equals(allotRowDto.getString("is_of_allot"));
		boolean isOk = 2 == allotRowDto.getInt("allot_of_key") | 3 == allotRowDto.getInt("allot_of_key");
		// Over-issue applies only when is_of_allot is y, allot_of_key is 2 or 3, and lpn_qty
		// exceeds uncmp_qty. Key 2 adds allot_of_value as a quantity, while key 3 treats it as a
		// percentage of allot_qty.
		if (isOfAllot && isOk && !isLpnQtyLessUncmp) {// 有超发 -》 所需 < lpn数量
			BigDecimal allotOfValue = allotRowDto.getNumeric("allot_of_value");// 超发数值
			if (3 == allotRowDto.getInt("allot_of_key")) {// 超出百分比
				// A whole allot_qty gives a percentage amount at scale 0 with RoundingMode.UP, so
				// 10 at 15% gives 2; a fractional allot_qty uses NumberUtils' default multiply.
				if (allotMtrlQty.compareTo(BigDecimal.valueOf(allotMtrlQty.longValue())) == 0) {
					allotOfValue = NumberUtils
							.multiply(allotMtrlQty, NumberUtils.divide(allotOfValue, new BigDecimal(100)), 0,
							RoundingMode.UP);
				} else {
					allotOfValue = NumberUtils
							.multiply(allotMtrlQty, NumberUtils.divide(allotOfValue, new BigDecimal(100)));
				}
			}

			defInQty = NumberUtils.subtract(NumberUtils.add(allotMtrlQty, allotOfValue), cmpQty);
			// For example, allot_qty 100, an allowance of 5 and cmp_qty 80 give 25; with lpn_qty
			// 30 the result is 25, and with lpn_qty 22 it is 22.
			defInQty = NumberUtils.greaterEqual(lpnQty, defInQty) ? defInQty : lpnQty;
		}

		return defInQty;
	}

}
