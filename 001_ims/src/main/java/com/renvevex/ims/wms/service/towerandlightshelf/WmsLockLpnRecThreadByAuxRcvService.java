/*
 * Reserves LPN stock for a wms_aux document. It copies the request, fills the copy from the
 * document's wms_aux row and its bs_mo row, and hands it to the base class's CTU path or
 * tower/shelf path, depending on pickdesk_code. The overridden hooks supply the material rows,
 * fetch candidate LPNs per material, SKU, lot and supplier, and allocate them against each row's
 * audit_uncmp_qty. Allocated totals and used lpn_id values are shared across the rows of one pass.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxRcvCountService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsAuxRcvRecommendService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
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

public class WmsLockLpnRecThreadByAuxRcvService extends BaseWmsLockLpnRecThreadService
		implements WmsLockLpnRecThreadInterface {
	@Autowired
	protected WmsAuxRcvRecommendService wmsAuxRcvRecommendService;
	@Autowired
	protected WmsAuxRcvCountService wmsAuxRcvCountService;

	@Override
	@MasterTransactional
	public void lockLpnByRecommend(DataRow params) {
		DataRow newParams = DataRowImpl.create();
		newParams.addAll(params);
		newParams.setString("is_merge_lotno", "n");// 是否混批
		setMtrlOptFgOptTimes(newParams);

		// The document code arrives in ref_code and is copied to wms_aux_code before the wms_aux
		// lookup, which receives this same row.
		newParams.setString("wms_aux_code", newParams.getString("ref_code"));

		DataRow wmsAuxRow = checkHelper.checkData("wms_aux", newParams, 1L);
		// The wms_aux row's mn_code is stored as both mo_code and mn_code before the bs_mo lookup,
		// which reads from this row to supply phase_code.
		newParams.setString("mo_code", wmsAuxRow.getString("mn_code"));
		newParams.setString("mn_code", wmsAuxRow.getString("mn_code"));

		DataRow bsMoRow = checkHelper.checkData("bs_mo", newParams, 1L);
		newParams.setString("phase_code", bsMoRow.getString("phase_code"));

		// Unlike the allotment variant, no opt_src_type is set here; recommend_type becomes 4
		// (CTU) or 3 (tower/shelf) according to pickdesk_code.
		newParams.setInt("ims_type", 11);// ims类型
		newParams.setInt("swhsrc_type", 4);// 移库来源:1=盘点移库;2=移库单拣货;3=销单出库配拣合一补货;4=备货单备料
		if(newParams.existsAndNotEmpty("pickdesk_code")) {
			newParams.setInt("recommend_type", 4);// 4=搬运CTU
			lockLpnByRecommendForCtu(newParams);
		}else {
			newParams.setInt("recommend_type", 3);// 3=灯塔货架
			lockLpnByRecommendForTowerOrShelf(newParams);
		}
	}

	@Override
	protected DataTable getAllotMtrlDtTable(DataRow params) {
		// The table is passed to wmsGetMtrlMpTableDataApi, and the same table object is then
		// returned.
		DataTable mnMtrlTable = wmsAuxRcvCountService.getWmsAuxMpMtrlDtTable(params);
		wmsGetMtrlMpTableDataApi(params, mnMtrlTable);
		return mnMtrlTable;
	}

	@Override
	protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params,
			int type) {
		allotRecDataToMpListByIsPointForBase(mtrlDtTable, recMtrlRow, params, type);
	}

	@Override
	protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params,
			int type) {
		// mo_grp is nulled on the caller's row before the copy below, so both params and
		// addLockParams carry a null mo_grp.
		params.setNull("mo_grp");

		DataRow addLockParams = DataRowImpl.create();// 初始化局部变量
		addLockParams.addAll(params);// 初始化局部变量

		DataRow existsLockMap = CaseSensitiveDataRowImpl
				.create();/* 储存已经锁定的lpn_code,bincode,mtrl_code,sku_code,lotno */
		DataRow existsLpnRow = CaseSensitiveDataRowImpl
				.create();/* 储存lpn-已绑定的lpn_code */

		// 要新增的wms_swh_queue数据
		List<DataRow> insertQueueList = new ArrayList<>();

		/* 物料已备数量 */
		DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();
		DataRowImpl mtrlRow;
		// allotMtrlRow tracks the LPN quantity already allocated per mtrl_code+sku_code+lotno key,
		// so rows that share a key draw on one demand.
		for (int mi = 0, size = mtrlDtTable.getRowCount(); mi < size; mi++) {
			mtrlRow = (DataRowImpl) mtrlDtTable.getRow(mi);

			// 物料已备数量
			String locSubQtyKey = getKey(mtrlRow, "mtrl_code", "sku_code", "lotno");
			BigDecimal totalLocSubQty = mtrlRow.getNumeric("audit_uncmp_qty");// 物料备料未完成数量
			BigDecimal allotMtrlQty = BigDecimal.ZERO;
			if (allotMtrlRow.exists(locSubQtyKey)) {
				allotMtrlQty = allotMtrlRow.getNumeric(locSubQtyKey);
			} else {
				allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
			}

			// For example, audit_uncmp_qty 40 and LPNs of 25, 25 leave 15, then 0, and the key's
			// total becomes 50; a later row with the same key and demand 40 gets -10 and is
			// skipped.
			BigDecimal thisPosMnQty = NumberUtils.subtract(totalLocSubQty, allotMtrlQty);// 算出本组物料批次的剩余需求
			logger.debug("------物料备料列表行：物料:{} - SKU:{} - 批次:{} - 未完成数：{}，物料SKU批次剩余可备料数：{},已分配：{}", mtrlRow.getString("mtrl_code"),
					mtrlRow.getString("sku_code"), mtrlRow.getString("lotno"),
					totalLocSubQty, thisPosMnQty, allotMtrlQty);
			logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(mtrlRow));
			if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
				logger.debug("------跳过下一行：剩余需求<=0");
				continue;// 跳过本物料批次
			}

			DataRow lpnRow;
			String key = getMpRecDataKey(mtrlRow);
			boolean isUpd = false;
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

				// An lpn_id that an earlier row already took is skipped, even if that row used
				// only part of it.
				if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
					continue;// lpn 已绑定
				}

				if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
					logger.debug("------跳过下一行：剩余需求<=0");
					break;// 剩余需求<=0，不需要再处理了
				}

				// 本次循环处理分析
				BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
				logger.debug(
						"------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
						lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"),
						lpnRow.getString("storeloc_code"),
						lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
				// Only an LPN with a swh_dev_code is prelocked or bound and queued. An LPN without
				// one is still marked as used and still reduces demand.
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
				if (lpnQty.compareTo(thisPosMnQty) > 0) {// 超出表示已经满足需求了
					thisPosMnQty = BigDecimal.ZERO;// 剩余需求改为0
				} else {
					thisPosMnQty = thisPosMnQty.subtract(lpnQty);
				}
				logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
				// The full lpnQty is added, so the allocated total can exceed the demand.
				allotMtrlRow.setNumeric(locSubQtyKey, allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));// 加已分配提高未处理的判断
			}

			// This runs once per material row, and only when at least one LPN was handled for it.
			if (isUpd) {
				updateBsMtrlOptFgDto(mtrlRow, params);
			}
		}

		// 保存wms_swh_queue
		logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
		// Queue rows from all material rows are inserted together after the loop.
		if (insertQueueList.size() > 0) {
			masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
		}
	}

	@Override
	protected DataRow recommend(DataRow params, DataRow row) {
		DataRow recParams = DataRowImpl.create();
		recParams.setString("org_code", params.getString("org_code"));
		recParams.setString("wms_aux_code", params.getString("wms_aux_code"));
		recParams.setString("mtrl_code", row.getString("mtrl_code"));
		recParams.setString("sku_code", row.getString("sku_code"));
		recParams.setString("lotno", row.getString("lotno"));
		// A missing sup_code goes out as a blank via getStringOrDefaultBlank.
		recParams.setString("led_sup_code", getStringOrDefaultBlank(row, "sup_code"));
		recParams.setInt("recommend_type", params.getInt("recommend_type"));
		recParams.setString("mo_code", params.getString("mo_code"));

		// params and recParams pass through setRecommendCommonAttr before the recommend call.
		setRecommendCommonAttr(params, recParams);

		return wmsAuxRcvRecommendService.recommend(recParams);
	}

}
