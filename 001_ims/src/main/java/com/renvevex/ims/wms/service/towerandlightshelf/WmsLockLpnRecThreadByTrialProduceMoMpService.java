/*
 * Locks warehouse LPN stock for trial-production work-order material preparation. A non-empty pick
 * desk code sends the request down the CTU route; otherwise it goes down the tower or light-shelf
 * route. The class overrides base-class hooks that load the material rows to allot, ask the
 * trial-production recommend service for LPNs for each row, and assign those LPNs to rows. The
 * allot methods skip any LPN already taken in the same call. When type is 4 they pre-lock through
 * the CTU helper; otherwise they bind the stock and collect queue rows, which are inserted into
 * wms_swh_queue as one batch at the end.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.common.service.wms.mompmanage.WmsTrialProduceMoCountService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsTrialProduceMoRecommendService;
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
 * 试产工单备料锁定LPN服务类
 *
 */
public class WmsLockLpnRecThreadByTrialProduceMoMpService
    extends BaseWmsLockLpnRecThreadService
    implements WmsLockLpnRecThreadInterface {

  /**
   * Used only by recommend() to fetch the recommended LPN stock for one material row.
   */
  @Autowired
  protected WmsTrialProduceMoRecommendService wmsTrialProduceMoRecommendService;

  /**
   * Supplies the preparation material rows that getAllotMtrlDtTable returns.
   */
  @Autowired
  protected WmsTrialProduceMoCountService wmsTrialProduceMoCountService;

  /**
   * 试产工单备料按推荐结果锁定LPN（有拣选台走CTU，否则走塔升/亮灯货架）
   */
  @Override
  @MasterTransactional
  public void lockLpnByRecommend(DataRow params) {
    // Works on a copy, so the keys set below go on newParams rather than on the caller's row; lot
    // merging is turned off for this order type.
    DataRow newParams = DataRowImpl.create();
    newParams.addAll(params);
    newParams.setString("is_merge_lotno", "n");
    setMtrlOptFgOptTimes(newParams);
    // The same ref_code serves as both mo_code and mn_code, so the trial work order is also
    // treated as the preparation order.
    newParams.setString("mo_code", newParams.getString("ref_code"));
    newParams.setString("mn_code", newParams.getString("ref_code"));

    // phase_code for the later steps comes from the bs_mo row that checkHelper returns for these
    // params.
    DataRow bsMoRow = checkHelper.checkData("bs_mo", newParams, 1L);
    newParams.setString("phase_code", bsMoRow.getString("phase_code"));
    // The fixed ims_type and swhsrc_type codes are passed on unchanged to the shared lock flow.
    newParams.setInt("ims_type", 22);
    newParams.setInt("swhsrc_type", 1); // 单据来源类型
    // recommend_type must match the route: 4 goes with CTU, and 3 goes with tower or shelf.
    // recommend() forwards this value to the recommend service.
    if (newParams.existsAndNotEmpty("pickdesk_code")) {
      newParams.setInt("recommend_type", 4);
      lockLpnByRecommendForCtu(newParams);
    } else {
      newParams.setInt("recommend_type", 3);
      lockLpnByRecommendForTowerOrShelf(newParams);
    }
  }

  /**
   * The count service builds the table, and wmsGetMtrlMpTableDataApi fills it in place, so the
   * same table object is returned.
   */
  @Override
  protected DataTable getAllotMtrlDtTable(DataRow params) {
    // 获取备料物料需分配数据
    DataTable mnMtrlTable = wmsTrialProduceMoCountService.getWmsMnMpMtrlDtTable(params);
    wmsGetMtrlMpTableDataApi(params, mnMtrlTable);
    return mnMtrlTable;
  }

  /**
   * Two passes share one set of counters. The first pass serves only rows that ask for a specific
   * SKU or lot. The second pass fills each main material's remaining need from the LPNs still
   * unused.
   */
  @Override
  protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params,
      int type) {
    // mo_grp is cleared before the copy, so neither params nor addLockParams carries it into
    // binding or pre-locking.
    params.setNull("mo_grp");
    DataRow addLockParams = DataRowImpl.create();
    addLockParams.addAll(params);
    // existsLpnRow marks each lpn_id taken in this call, across both passes, so no LPN is assigned
    // twice. mainAllotQtyRow holds allotted totals keyed by the strings getKey builds.
    DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
    DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
    List<DataRow> insertQueueList = new ArrayList<>();
    DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();

    // 先分配带SKU、批次需求的行
    logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");
    // Rows with neither sku_code nor lotno are left for the second pass.
    mtrlDtTable.forEach(row -> {
      if (!row.existsAndNotEmpty("sku_code")
          && !row.existsAndNotEmpty("lotno")) {
        return;
      }
      if (row.getNumeric("tn_qty_s").compareTo(BigDecimal.ZERO) <= 0) {
        logger.debug("------跳过下一行：tn_qty_s需求<=0。{}", CoreUtils.objectToJson(row));
        return;
      }
      // 统计当前已分配数
      String locSubQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
      if (mainAllotQtyRow.notExists(locSubQtyKey)) {
        mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
      }
      // 物料SKU批次当前行位置可备料数量
      BigDecimal locMnQty = row.getNumeric("sku_mn_qty");
      BigDecimal locOutQty = row.getNumeric("out_qty");
      //剩余可备料数量
      BigDecimal thisPosMnQty = locMnQty.subtract(locOutQty);

      String mainMtrlSkuKey = getKey(row, new String[]{"mn_code", "main_code",
          "mtrl_code", "sku_code", "lotno"});
      if (mainAllotQtyRow.notExists(mainMtrlSkuKey)) {
        mainAllotQtyRow.setNumeric(mainMtrlSkuKey, BigDecimal.ZERO);
      }
      BigDecimal allotMainMtrlSkuQty = mainAllotQtyRow.getNumeric(mainMtrlSkuKey);
      thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMainMtrlSkuQty);
      logger.debug(
          "------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 可备料数：（{}-{}>={}）,已分配：{}",
          row.getString("mtrl_code"),
          row.getString("main_code"),
          row.getString("sku_code"),
          row.getString("lotno"),
          locMnQty,
          locOutQty,
          thisPosMnQty,
          allotMainMtrlSkuQty);
      if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
        logger.debug("------跳过下一行：剩余需求<=0");
        return;
      }

      // Rows with no recommended LPN list, or an empty one, get nothing in this pass.
      String key = getMpRecDataKey(row);
      boolean isUpd = false;
      if (recMtrlRow.notExistsOrIsNull(key)) {
        logger.debug("------no recommend data ");
        return;
      }
      @SuppressWarnings("unchecked")
      List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
      if (recLpnStockList == null || recLpnStockList.size() == 0) {
        logger.debug("------no recommend data ");
        return;
      }

      for (DataRow lpnRow : recLpnStockList) {
        // An LPN already taken for an earlier row is skipped, even if it could serve this row.
        if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
          continue;
        }

        if (BigDecimal.ZERO.compareTo(thisPosMnQty) >= 0) {
          logger.debug("------跳过下一行：剩余需求<=0");
          break;
        }

        BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
        logger.debug(
            "------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
            lpnRow.getString("lpn"),
            lpnRow.getString("lpn_id"),
            lpnRow.getString("lpn_qty"),
            lpnRow.getString("storeloc_code"),
            lpnRow.getString("sku_code"),
            lpnRow.getString("lotno"));
        // An LPN without swh_dev_code is not locked or queued. It is still marked as taken below,
        // and its quantity still counts as allotted.
        if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
          if (4 == type) {
            insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
          } else {
            bindLpnStock(row, lpnRow, params);
            insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
          }
          isUpd = true;
        }

        // 已绑上
        existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
        // lpn剩余量大于当前剩余需求量，才直接置为0
        if (lpnQty.compareTo(thisPosMnQty) > 0) {
          thisPosMnQty = BigDecimal.ZERO;
        } else {
          thisPosMnQty = thisPosMnQty.subtract(lpnQty);
        }
        logger.debug("------剩余可备料数量:{} ", thisPosMnQty);

        // 更新当前主料已分配
        mainAllotQtyRow.setNumeric(locSubQtyKey,
            mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
        // 更新当前物料SKU已分配数
        mainAllotQtyRow.setNumeric(mainMtrlSkuKey,
            mainAllotQtyRow.getNumeric(mainMtrlSkuKey).add(lpnQty));
      }

      // The row's dto is updated only when at least one LPN was locked or bound for it.
      if (isUpd) {
        updateBsMtrlOptFgDto(row, params);
      }
    });
    logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");
    // 第二遍分配主料剩余量
    logger.debug("------第二遍分配当前行主料剩余需求 - start");

    // The second pass covers every row with positive tn_qty_s, including rows served in the first
    // pass. Their first-pass allocations already sit in the main counter.
    mtrlDtTable.forEach(row -> {
      if (row.getNumeric("tn_qty_s").compareTo(BigDecimal.ZERO) <= 0) {
        logger.debug("------跳过下一行：tn_qty_s需求<=0。{}", CoreUtils.objectToJson(row));
        return;
      }
      // 统计当前已分配数
      String locSubQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
      if (mainAllotQtyRow.notExists(locSubQtyKey)) {
        mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
      }
      // 主料当前行可备料数量
      BigDecimal locMnQty = row.getNumeric("tn_qty_s");
      BigDecimal locOutQty = row.getNumeric("out_main_qty");
      //剩余可备料数量
      BigDecimal thisPosMnQty = locMnQty.subtract(locOutQty);

      // Built from the same fields as locSubQtyKey, so mainKey reads the same counter the first
      // pass added to.
      String mainKey = getKey(row, new String[]{"mn_code", "main_code"});
      if (mainAllotQtyRow.notExists(mainKey)) {
        mainAllotQtyRow.setNumeric(mainKey, BigDecimal.ZERO);
      }
      BigDecimal allotMainQty = mainAllotQtyRow.getNumeric(mainKey);
      thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMainQty);

      logger.debug(
          "------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 主料可备料数：（{}-{}>={}）,已分配：{}",
          row.getString("mtrl_code"),
          row.getString("main_code"),
          row.getString("sku_code"),
          row.getString("lotno"),
          locMnQty,
          locOutQty,
          thisPosMnQty,
          allotMainQty);
      if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
        logger.debug("------跳过下一行：剩余需求<=0");
        return;
      }

      String key = getMpRecDataKey(row);
      boolean isUpd = false;
      if (recMtrlRow.notExistsOrIsNull(key)) {
        logger.debug("------no recommend data ");
        return;
      }
      @SuppressWarnings("unchecked")
      List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
      if (recLpnStockList == null || recLpnStockList.size() == 0) {
        logger.debug("------no recommend data ");
        return;
      }

      for (DataRow lpnRow : recLpnStockList) {
        if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
          continue;
        }

        if (BigDecimal.ZERO.compareTo(thisPosMnQty) >= 0) {
          logger.debug("------跳过下一行：剩余需求<=0");
          break;
        }

        BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
        logger.debug(
            "------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
            lpnRow.getString("lpn"),
            lpnRow.getString("lpn_id"),
            lpnRow.getString("lpn_qty"),
            lpnRow.getString("storeloc_code"),
            lpnRow.getString("sku_code"),
            lpnRow.getString("lotno"));
        if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
          if (4 == type) {
            insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
          } else {
            bindLpnStock(row, lpnRow, params);
            insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
          }
          isUpd = true;
        }

        // 已绑上
        existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
        // lpn剩余量大于当前剩余需求量，才直接置为0
        if (lpnQty.compareTo(thisPosMnQty) > 0) {
          thisPosMnQty = BigDecimal.ZERO;
        } else {
          thisPosMnQty = thisPosMnQty.subtract(lpnQty);
        }
        logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
        // 更新当前主料已分配
        mainAllotQtyRow.setNumeric(locSubQtyKey,
            mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
      }

      if (isUpd) {
        updateBsMtrlOptFgDto(row, params);
      }
    });
    logger.debug("------第二遍分配当前行主料剩余需求 - end");
    // 本次锁定LPN
    logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
    // Queue rows are written once, after both passes. When type is 4, nothing is added to this
    // list, so no insert happens here.
    if (insertQueueList.size() > 0) {
      masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
    }
  }

  /**
   * Single-pass variant: each row's need is tracked per material, SKU and lot combination, with no
   * main-material pass.
   */
  @Override
  @SuppressWarnings({"unchecked", "rawtypes"})
  protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params,
      int type) {
    params.setNull("mo_grp");
    DataRow addLockParams = DataRowImpl.create();
    addLockParams.addAll(params);
    DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
    DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
    List<DataRow> insertQueueList = new ArrayList<>();
    DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();
    for (DataRowImpl row : mtrlDtTable.getRows()) {
      if (row.getNumeric("tn_qty").compareTo(BigDecimal.ZERO) <= 0) {
        logger.debug("------跳过下一行：tn_qty需求<=0。{}", CoreUtils.objectToJson(row));
        continue;
      }
      // 统计当前已分配数
      String locSubQtyKey = getKey(row, new String[]{"mtrl_code", "sku_code", "lotno"});
      BigDecimal allotMtrlQty = BigDecimal.ZERO;
      if (allotMtrlRow.exists(locSubQtyKey)) {
        allotMtrlQty = allotMtrlRow.getNumeric(locSubQtyKey);
      } else {
        allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
      }
      // 物料SKU批次当前行位置可备料数量
      BigDecimal locMnQty = row.getNumeric("sku_mn_qty");
      BigDecimal locOutQty = row.getNumeric("out_qty");
      //剩余可备料数量
      BigDecimal thisPosMnQty = locMnQty.subtract(locOutQty);
      logger.debug(
          "------物料备料列表行：物料:{} - SKU:{} - 批次:{}，物料SKU批次剩余可备料数：（{}-{}>={}）,已分配：{}",
          row.getString("mtrl_code"),
          row.getString("sku_code"),
          row.getString("lotno"),
          locMnQty,
          locOutQty,
          thisPosMnQty,
          allotMtrlQty);
      logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));
      // Example: sku_mn_qty 60, out_qty 10, already allotted 30 gives 20 left for this row.
      thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMtrlQty);
      if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
        logger.debug("------跳过下一行：剩余需求<=0");
        continue;
      }

      String key = getMpRecDataKey(row);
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

      for (DataRow lpnRow : recLpnStockList) {
        if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
          continue;
        }

        // Stops taking LPNs once the row's need is met; the remaining LPNs stay available for
        // later rows.
        if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
          logger.debug("------跳过下一行：剩余需求<=0");
          break;
        }

        BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
        logger.debug(
            "------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
            lpnRow.getString("lpn"),
            lpnRow.getString("lpn_id"),
            lpnRow.getString("lpn_qty"),
            lpnRow.getString("storeloc_code"),
            lpnRow.getString("sku_code"),
            lpnRow.getString("lotno"));
        if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
          if (4 == type) {
            insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
          } else {
            bindLpnStock(row, lpnRow, params);
            insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
          }
          isUpd = true;
        }

        // 已绑上
        existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

        // As in the other variant, the remaining need is clamped at zero, while the full lpn_qty
        // is added to the counter.
        if (lpnQty.compareTo(thisPosMnQty) > 0) {
          thisPosMnQty = BigDecimal.ZERO;
        } else {
          thisPosMnQty = thisPosMnQty.subtract(lpnQty);
        }
        logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
        allotMtrlRow.setNumeric(locSubQtyKey,
            allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
      }

      if (isUpd) {
        updateBsMtrlOptFgDto(row, params);
      }
    }
    logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
    // One batch insert for every queue row collected in this call.
    if (insertQueueList.size() > 0) {
      masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
    }
  }

  /**
   * Builds a request for one material row. ref_code is sent as mo_code, and a missing sup_code is
   * sent as a blank led_sup_code. The recommend_type chosen in lockLpnByRecommend is passed
   * through.
   */
  @Override
  protected DataRow recommend(DataRow params, DataRow row) {
    DataRow recParams = DataRowImpl.create();
    recParams.setString("org_code", params.getString("org_code"));
    recParams.setString("mo_code", params.getString("ref_code"));
    recParams.setString("mtrl_code", row.getString("mtrl_code"));
    recParams.setString("main_code", row.getString("main_code"));
    recParams.setString("sku_code", row.getString("sku_code"));
    recParams.setString("lotno", row.getString("lotno"));
    recParams.setString("led_sup_code", getStringOrDefaultBlank(row, "sup_code"));
    recParams.setInt("recommend_type", params.getInt("recommend_type"));
    setRecommendCommonAttr(params, recParams);
    return wmsTrialProduceMoRecommendService.recommend(recParams);

  }

}
