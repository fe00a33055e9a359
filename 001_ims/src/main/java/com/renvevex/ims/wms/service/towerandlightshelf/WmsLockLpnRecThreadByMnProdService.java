/*
 * Locks warehouse LPN stock against a production material-need document. The entry point copies
 * the request, stamps fixed source and type codes, and reads the document's phase. It then hands
 * off to a CTU route when a pick desk is given, or to a tower/shelf route inherited from the base
 * service. The base flow calls back into this class to load the need table, fetch candidate LPNs
 * per row, test whether a row is already satisfied, and spread candidates over the rows.
 * Allocation keeps per-call maps of used LPN ids and allotted quantities, and batches tower/shelf
 * queue rows into one insert.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnMpCountService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnRecommendService;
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

/**
 * Plugs production-document rules into the shared base locking flow by overriding its
 * table-loading, recommending, satisfaction-check and allocation hooks.
 */
public class WmsLockLpnRecThreadByMnProdService extends BaseWmsLockLpnRecThreadService implements WmsLockLpnRecThreadInterface {

    /**
     * Used only by recommend, to get candidate LPN stock for one need row.
     */
    @Autowired
    protected WmsMnRecommendService wmsMnRecommendService;
    /**
     * Used only by getAllotMtrlDtTable, to build the need table for the document.
     */
    @Autowired
    protected WmsMnMpCountService wmsMnMpCountService;

    @Override
    @MasterTransactional
    public void lockLpnByRecommend(DataRow params) {
        // The caller's params are copied so the codes stamped below do not leak back into the
        // caller's row.
        DataRow newParams = DataRowImpl.create();
        newParams.addAll(params);
        newParams.setString("is_merge_lotno", "n");
        // Runs after the merge flag is set and before the document codes are added, so it sees the
        // copied request plus that flag only.
        setMtrlOptFgOptTimes(newParams);
        // The request's ref_code names the document, so it fills both pmn_code and mn_code for the
        // lookups that follow.
        newParams.setString("pmn_code", newParams.getString("ref_code"));
        newParams.setString("mn_code", newParams.getString("ref_code"));
        // Fetches the wms_mn row that matches these params and takes its phase_code for the
        // downstream lock steps.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", newParams, 1L);
        newParams.setString("phase_code", wmsMnRow.getString("phase_code"));
        // The test reads the original params, so a caller-supplied opt_src_type is kept and 11 is
        // only a default.
        if (params.notExistsOrIsEmpty("opt_src_type")) {
            newParams.setInt("opt_src_type", 11);
        }
        newParams.setInt("ims_type", 13);
        newParams.setInt("swhsrc_type", 2);
        //有拣选台时按CTU推荐锁定，否则按料塔/料架推荐锁定
        if (newParams.existsAndNotEmpty("pickdesk_code")) {
            // Recommend type 4 is the same value the allocation methods compare their type
            // argument against to choose the CTU prelock branch.
            newParams.setInt("recommend_type", 4);
            lockLpnByRecommendForCtu(newParams);
            return;
        }
        // Reached only without a pick desk; type 3 sends each allocated LPN through stock binding
        // and the switch queue instead.
        newParams.setInt("recommend_type", 3);
        lockLpnByRecommendForTowerOrShelf(newParams);
    }

    @Override
    protected DataTable getAllotMtrlDtTable(DataRow params) {
        // Refreshes the already-prepared quantities in place before the table is returned, so
        // later need checks read current out quantities.
        DataTable mnMtrlTable = wmsMnMpCountService.getWmsMnMpMtrlDtTable(params);
        //更新已备料数据
        wmsGetMtrlMpTableDataApi(params, mnMtrlTable);
        return mnMtrlTable;
    }

    /**
     * 按主料需求分配物料库存：先分配有SKU、批次需求的行，再分配主料剩余需求
     *
     * @param recMtrlRow 推荐数据
     * @param params     参数
     * @param type       类型：4时写入CTU预锁及队列，否则绑定LPN库存并写入出库队列
     */
    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        // Shared for the whole call: the params copy and existsLockMap go to every CTU prelock,
        // and existsLpnRow stops a second claim on any lpn_id in either pass.
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        List<DataRow> insertQueueList = new ArrayList<>();
        // Holds running allotted totals under two kinds of key: main_code alone, and main_code
        // with material, SKU and lot number. The second pass subtracts the main_code totals so the
        // first pass's LPNs are not counted twice.
        DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();
        logger.debug("------{}", "第一遍分配当前行物料有SKU、批次需求的 - start");
        mtrlDtTable.forEach(row -> {
            // Pass one handles only rows that name a SKU or lot, so that specific stock is claimed
            // before the looser main-material pass can take it.
            if (row.existsAndNotEmpty("sku_code") || row.existsAndNotEmpty("lotno")) {
                if (row.getNumeric("tn_qty_s").compareTo(BigDecimal.ZERO) <= 0) {
                    return;
                }
                String locSubQtyKey = getKey(row, "main_code");
                if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                    mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
                }
                BigDecimal mnQty = row.getNumeric("mn_qty");
                BigDecimal outQty = row.getNumeric("out_qty");
                // Remaining need in pass one is mn_qty minus out_qty minus what earlier rows with
                // the same main, material, SKU and lot already got. Example: 40 - 10 - 12 allotted
                // = 18.
                BigDecimal thisPosMnQty = mnQty.subtract(outQty);
                String mainMtrlSkuKey = getKey(row, "main_code", "mtrl_code", "sku_code", "lotno");
                if (mainAllotQtyRow.notExists(mainMtrlSkuKey)) {
                    mainAllotQtyRow.setNumeric(mainMtrlSkuKey, BigDecimal.ZERO);
                }
                BigDecimal allotMainMtrlSkuQty = mainAllotQtyRow.getNumeric(mainMtrlSkuKey);
                thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMainMtrlSkuQty);
                logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 可备料数：（{}-{}>={}）,已分配：{}",
                        row.getString("mtrl_code"),
                        row.getString("main_code"),
                        row.getString("sku_code"),
                        row.getString("lotno"),
                        mnQty,
                        outQty,
                        thisPosMnQty,
                        allotMainMtrlSkuQty);
                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                    logger.debug("------{}", "跳过下一行：剩余需求<=0");
                    return;
                }
                String key = getMpRecDataKey(row);
                boolean isUpd = false;
                // A row with no candidates under its recommend key is skipped without changing any
                // totals.
                if (recMtrlRow.notExistsOrIsNull(key)) {
                    logger.debug("------{}", "no recommend data ");
                    return;
                }
                List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
                if (recLpnStockList == null || recLpnStockList.size() == 0) {
                    logger.debug("------{}", "no recommend data ");
                    return;
                }
                for (DataRow lpnRow : recLpnStockList) {
                    // An LPN already taken by an earlier row or pass is passed over rather than
                    // split between rows.
                    if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                        continue;
                    }
                    if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                        logger.debug("------{}", "跳过下一行：剩余需求<=0");
                        break;
                    }
                    BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                    logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                            lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"),
                            lpnRow.getString("storeloc_code"), lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
                    //如果有绑定设备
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
                    // The whole LPN is consumed even if it exceeds the need, so the remainder
                    // clamps at zero. Example: need 18, LPN 25 gives 0, and the totals grow by the
                    // full 25.
                    if (lpnQty.compareTo(thisPosMnQty) > 0) {
                        thisPosMnQty = BigDecimal.ZERO;
                    } else {
                        thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                    }
                    logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                    // Both totals get the full LPN quantity, not just the part that met the need.
                    mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
                    mainAllotQtyRow.setNumeric(mainMtrlSkuKey, mainAllotQtyRow.getNumeric(mainMtrlSkuKey).add(lpnQty));
                }
                // The row's option record is updated only when at least one LPN with a device was
                // locked for it.
                if (isUpd) {
                    updateBsMtrlOptFgDto(row, params);
                }
            }
        });
        logger.debug("------{}", "第一遍分配当前行物料有SKU、批次需求的 - end");
        logger.debug("------{}", "第二遍分配当前行主料剩余需求 - start");
        mtrlDtTable.forEach(row -> {
            // Pass two covers every row with positive tn_qty_s, with or without SKU or lot, and
            // fills what is left of the main-material need.
            if (row.getNumeric("tn_qty_s").compareTo(BigDecimal.ZERO) <= 0) {
                return;
            }
            String locSubQtyKey = getKey(row, "main_code");
            if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            BigDecimal tnQtys = row.getNumeric("tn_qty_s");
            BigDecimal mainOutQty = row.getNumeric("out_main_qty");
            // Remaining need is tn_qty_s minus out_main_qty minus everything allotted to this
            // main_code, including pass one. Example: 100 - 20 - 50 = 30. LPNs of 25 and 10 leave
            // 5 and then 0, and the main total ends at 85.
            BigDecimal thisPosMnQty = tnQtys.subtract(mainOutQty);
            // Same key as locSubQtyKey above, so this check and the one before it guard one entry.
            String mainKey = getKey(row, "main_code");
            if (mainAllotQtyRow.notExists(mainKey)) {
                mainAllotQtyRow.setNumeric(mainKey, BigDecimal.ZERO);
            }
            BigDecimal allotMainQty = mainAllotQtyRow.getNumeric(mainKey);
            thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMainQty);
            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 主料可备料数：（{}-{}>={}）,已分配：{}",
                    row.getString("mtrl_code"),
                    row.getString("main_code"),
                    row.getString("sku_code"),
                    row.getString("lotno"),
                    tnQtys,
                    mainOutQty,
                    thisPosMnQty,
                    allotMainQty);
            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                logger.debug("------{}", "跳过下一行：剩余需求<=0");
                return;
            }
            String key = getMpRecDataKey(row);
            boolean isUpd = false;
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------{}", "no recommend data ");
                return;
            }
            List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------{}", "no recommend data ");
                return;
            }
            for (DataRow lpnRow : recLpnStockList) {
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    continue;
                }
                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                    logger.debug("------{}", "跳过下一行：剩余需求<=0");
                    break;
                }
                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                        lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"),
                        lpnRow.getString("storeloc_code"), lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
                //如果有绑定设备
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
                if (lpnQty.compareTo(thisPosMnQty) > 0) {
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                // Unlike pass one, only the main_code total grows here, since pass two claims
                // stock by main material alone.
                mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
            }
            if (isUpd) {
                updateBsMtrlOptFgDto(row, params);
            }
        });
        logger.debug("------{}", "第二遍分配当前行主料剩余需求 - end");
        logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
        // The list is passed only to insertWmsSwhQueue, so it holds rows from the non-CTU branch;
        // it is written in one batch after both passes.
        if (insertQueueList.size() > 0) {
            masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
        }
    }

    /**
     * 按物料、SKU、批次需求分配物料库存
     *
     * @param recMtrlRow 推荐数据
     * @param params     参数
     * @param type       类型：4时写入CTU预锁及队列，否则绑定LPN库存并写入出库队列
     */
    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        List<DataRow> insertQueueList = new ArrayList<>();
        //物料分配
        DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();
        for (DataRowImpl row : mtrlDtTable.getRows()) {
            // Rows are filtered on tn_qty, not tn_qty_s as in the main-material method.
            if (row.getNumeric("tn_qty").compareTo(BigDecimal.ZERO) <= 0) {
                logger.debug("------跳过下一行：tn_qty需求<=0。{}", CoreUtils.objectToJson(row));
                continue;
            }
            String locSubQtyKey = getKey(row, "main_code", "mtrl_code", "sku_code", "lotno");
            BigDecimal allotMtrlQty = BigDecimal.ZERO;
            if (allotMtrlRow.exists(locSubQtyKey)) {
                allotMtrlQty = allotMtrlRow.getNumeric(locSubQtyKey);
            } else {
                allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            BigDecimal mnQty = row.getNumeric("mn_qty");
            BigDecimal outQty = row.getNumeric("out_qty");
            // Remaining need is mn_qty minus out_qty, less what earlier rows with the same
            // four-part key got. Example: 30 - 5 - 10 = 15, and an LPN of 20 then takes it to 0
            // while the total grows by 20.
            BigDecimal thisPosMnQty = mnQty.subtract(outQty);
            logger.debug("------物料备料列表行：物料:{} - SKU:{} - 批次:{}，物料SKU批次剩余可备料数：（{}-{}>={}）,已分配：{}",
                    row.getString("mtrl_code"),
                    row.getString("sku_code"),
                    row.getString("lotno"),
                    mnQty,
                    outQty,
                    thisPosMnQty,
                    allotMtrlQty);
            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));
            thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMtrlQty);
            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                logger.debug("------{}", "跳过下一行：剩余需求<=0");
                continue;
            }
            String key = getMpRecDataKey(row);
            boolean isUpd = false;
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------{}", "no recommend data ");
                continue;
            }
            List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------{}", "no recommend data ");
                continue;
            }
            // Same claiming loop as the other method: skip used lpn_ids, stop once the need
            // reaches zero, and lock only LPNs that carry a device code.
            for (DataRow lpnRow : recLpnStockList) {
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    continue;
                }
                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                    logger.debug("------{}", "跳过下一行：剩余需求<=0");
                    break;
                }
                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                        lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"),
                        lpnRow.getString("storeloc_code"), lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
                //如果有绑定设备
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
                if (lpnQty.compareTo(thisPosMnQty) > 0) {
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                // Adds the full LPN quantity, so a later row with the same key sees an
                // over-allotted total and is skipped when the result is not positive.
                allotMtrlRow.setNumeric(locSubQtyKey, allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
            }
            if (isUpd) {
                updateBsMtrlOptFgDto(row, params);
            }
        }
        logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
        if (insertQueueList.size() > 0) {
            masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
        }
    }

    /**
     * 是否继续下一行 需求满足
     *
     * @param params 参数
     * @param row    当前行
     * @return 已出库数量达到需求时返回true
     */
    @Override
    protected boolean isContinueMpRecDataListForOneBefore(DataRow params, DataRowImpl row) {
        // The strategy chooses which pair of quantities counts as met, mirroring the two
        // allocation methods: per-material figures when true, main-material figures otherwise.
        if (wmsStrategyService.isPointMtrlNeed(params)) {
            if (NumberUtils.greaterEqual(row.getNumeric("out_qty"), row.getNumeric("mn_qty"))) {
                return true;
            }
        } else {
            if (NumberUtils.greaterEqual(row.getNumeric("out_main_qty"), row.getNumeric("tn_qty_s"))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected DataRow recommend(DataRow params, DataRow row) {
        // A fresh row is built so that only the listed keys and the common attributes reach the
        // recommend service, not the whole request.
        DataRow recParams = DataRowImpl.create();
        recParams.setString("org_code", params.getString("org_code"));
        // The document code comes from the request's ref_code, as in lockLpnByRecommend; material,
        // main, SKU and lot come from the need row.
        recParams.setString("pmn_code", params.getString("ref_code"));
        recParams.setString("mtrl_code", row.getString("mtrl_code"));
        recParams.setString("main_code", row.getString("main_code"));
        recParams.setString("sku_code", row.getString("sku_code"));
        recParams.setString("lotno", row.getString("lotno"));
        recParams.setInt("recommend_type", params.getInt("recommend_type"));
        setRecommendCommonAttr(params, recParams);
        // Returns the recommend service's row as is; the allocation methods read candidate LPN
        // lists from it under each row's recommend key.
        return wmsMnRecommendService.recommend(recParams);
    }
}
