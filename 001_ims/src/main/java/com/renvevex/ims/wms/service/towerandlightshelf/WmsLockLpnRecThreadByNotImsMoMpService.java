/*
 * Locks storage LPNs against a work order's material-demand table by walking recommended stock
 * lists and reserving LPNs until each row's remaining demand is covered. lockLpnByRecommend copies
 * the caller's params, fills order data from bs_mo, and picks the CTU path when a pickdesk_code is
 * given, otherwise the tower/shelf path. The overridden hooks supply the demand table
 * (getAllotMtrlDtTable), per-row LPN recommendations (recommend), and two allocation strategies.
 * Both strategies share the rule that an LPN is taken at most once per call, and they batch-insert
 * queued rows into wms_swh_queue at the end.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.common.service.wms.mompmanage.WmsNotImsMoCountService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsNotImsMoRecommendService;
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

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Plugs work-order-specific data sources and allocation rules into the inherited lock flow; the
 * count and recommend services below are the only sources this class adds.
 */
public class WmsLockLpnRecThreadByNotImsMoMpService extends BaseWmsLockLpnRecThreadService implements WmsLockLpnRecThreadInterface {

    /**
     * Used only by recommend() to obtain candidate LPN stock lists for one material row.
     */
    @Autowired
    protected WmsNotImsMoRecommendService wmsNotImsMoRecommendService;

    /**
     * Used only by getAllotMtrlDtTable() to load the demand rows that the allocation methods walk.
     */
    @Autowired
    protected WmsNotImsMoCountService wmsNotImsMoCountService;

    @Override
    @MasterTransactional
    public void lockLpnByRecommend(DataRow params) {
        //整理入参
        DataRow newParams = DataRowImpl.create();
        // Working on a copy keeps the caller's row free of the keys set below; the order of these
        // sets matters because later lookups read them from newParams.
        newParams.addAll(params);
        newParams.setString("is_merge_lotno","n");
        setMtrlOptFgOptTimes(newParams);
        // ref_code feeds both mo_code and mn_code, so the bs_mo check and later keys built on
        // mn_code refer to the same order.
        newParams.setString("mo_code",newParams.getString("ref_code"));
        newParams.setString("mn_code",newParams.getString("ref_code"));
        DataRow bsMoRow = checkHelper.checkData("bs_mo",newParams,1L);
        // mo_grp is kept only for the default show model with a caller-supplied mo_grp, and then
        // it is replaced with the order's own group; in every other case any incoming mo_grp is
        // dropped.
        if (showAllMoDateTableInfo(params)) {
            newParams.setString("mo_grp",bsMoRow.getString("mo_grp"));
        } else {
            newParams.remove("mo_grp");
        }
        newParams.setString("phase_code",bsMoRow.getString("phase_code"));
        newParams.setInt("ims_type",9);
        newParams.setInt("swhsrc_type", 1);

        // recommend_type 4 marks the CTU route and 3 the tower/shelf route; recommend() forwards
        // whichever is set here to the recommend service.
        if (newParams.existsAndNotEmpty("pickdesk_code")) {
            newParams.setInt("recommend_type", 4);
            lockLpnByRecommendForCtu(newParams);
        } else {
            newParams.setInt("recommend_type", 3);
            lockLpnByRecommendForTowerOrShelf(newParams);
        }
    }

    /**
     * 工单展示模型为缺省值且mo_grp不为空时返回true
     */
    private boolean showAllMoDateTableInfo(DataRow params) {
        // StringUtils.equals is null-safe, so a missing show model simply yields false rather than
        // failing.
        return StringUtils.equals("default", getStringOrDefaultBlank(params,"mo_show_model")) && params.existsAndNotEmpty("mo_grp");
    }

    //重写获取物料dt表
    @Override
    protected  DataTable getAllotMtrlDtTable(DataRow params){
        // The count service builds the table, and wmsGetMtrlMpTableDataApi then works on that same
        // instance, which is what gets returned.
        DataTable mnMtrlTable = wmsNotImsMoCountService.getWmsMnMpMtrlDtTable(params);
        wmsGetMtrlMpTableDataApi(params, mnMtrlTable);
        return mnMtrlTable;
    }

    /**
     * Allocates in two passes over the same table with shared bookkeeping, so SKU/lot-specific
     * demand is served first and main-material demand only gets what remains.
     */
    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {

        //region 查询工单mo_grp
        DataRow bsMoRow = checkHelper.checkData("bs_mo",params,1L);
        // Unlike lockLpnByRecommend, this always writes the order's mo_grp into the caller's
        // params, whatever the show model.
        params.setString("mo_grp",bsMoRow.getString("mo_grp"));
        //endregion

        DataRow addLockParams = DataRowImpl.create();
        // Copied after mo_grp is set so the CTU prelock calls see it.
        addLockParams.addAll(params);
        //tower和AGV推荐结果使用不同表，需要重组存入数据，以下用于存放已锁定信息
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        //已经锁定的LPN行对象
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        // Only the non-CTU branch appends to this list, so for type 4 it stays empty and nothing
        // is inserted at the end.
        List<DataRow> insertQueueList = new ArrayList<>();
        //存放主料已分配数量
        DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");
        mtrlDtTable.forEach(row -> {
            // Pass one handles only rows that name a SKU or a lot number; all other rows wait for
            // pass two.
            if (!row.existsAndNotEmpty("sku_code") && !row.existsAndNotEmpty("lotno")) {
                return;
            }

            if (row.getNumeric("tn_qty_s").compareTo(BigDecimal.ZERO) <= 0) {
                logger.debug("------跳过下一行：tn_qty_s需求<=0。{}", CoreUtils.objectToJson(row));
                return;
            }
            // Running total per mn_code+main_code; pass two reads the same key to know how much of
            // the main material is already covered.
            String locSubQtyKey = getKey(row, "mn_code", "main_code");
            if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            BigDecimal locMnQty = row.getNumeric("sku_mn_qty");
            BigDecimal locOutQty = row.getNumeric("out_qty");
            BigDecimal thisPosMnQty = locMnQty.subtract(locOutQty);
            // Finer total per order, main, material, SKU and lot, so two rows with the same
            // combination do not both claim the full sku_mn_qty.
            String mainMtrlSkuKey = getKey(row, "mn_code", "main_code", "mtrl_code", "sku_code", "lotno");
            if (mainAllotQtyRow.notExists(mainMtrlSkuKey)) {
                mainAllotQtyRow.setNumeric(mainMtrlSkuKey, BigDecimal.ZERO);
            }
            BigDecimal allotMainMtrlSkuQty = mainAllotQtyRow.getNumeric(mainMtrlSkuKey);
            // Example: sku_mn_qty 10, out_qty 2 and 3 already allotted to this combination leave
            // 10-2-3 = 5 still needed.
            thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMainMtrlSkuQty);
            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 可备料数：（{}-{}>={}）,已分配：{}",
                    row.getString("mtrl_code"),
                    row.getString("main_code"),
                    row.getString("sku_code"),
                    row.getString("lotno"),
                    locMnQty, locOutQty, thisPosMnQty, allotMainMtrlSkuQty
            );
            if (NumberUtils.lessEqual(thisPosMnQty,BigDecimal.ZERO)) {
                //跳过下一行：剩余需求<=0
                logger.debug("------跳过下一行：剩余需求<=0");
                return;
            }

            //region 获取recommend点位库存地
            String key = getMpRecDataKey(row);
            boolean isUpd = false;
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                return;
            }

            List<DataRow> recLpnStockList = (List<DataRow>)recMtrlRow.getObject(key,List.class);
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------no recommend data ");
                return;
            }
            for (DataRow lpnRow : recLpnStockList) {
                // An LPN already taken by any earlier row, in either pass, is skipped, so each LPN
                // is reserved at most once per call.
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    continue;
                }

                // Checked before each LPN so the loop stops as soon as the row's demand reaches
                // zero.
                if (BigDecimal.ZERO.compareTo(thisPosMnQty) >= 0) {
                    //跳过下一行：剩余需求<=0
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }

                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
                        , lpnRow.getString("lpn"),
                        lpnRow.getString("lpn_id"),
                        lpnRow.getString("lpn_qty"),
                        lpnRow.getString("storeloc_code"),
                        lpnRow.getString("sku_code"),
                        lpnRow.getString("lotno")
                );

                // Only LPNs with a swh_dev_code are actually locked or queued; LPNs without one
                // are still marked used and still reduce demand, but do not set isUpd.
                if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
                    if (4 == type) {
                        insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                    } else {
                        bindLpnStock(row, lpnRow, params);
                        insertWmsSwhQueue(row,lpnRow, params, insertQueueList);
                    }
                    isUpd = true;
                }

                // Marked after the lock attempt so later rows and pass two cannot reuse this LPN.
                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                //region 回写行剩余需求数量
                if (lpnQty.compareTo(thisPosMnQty) > 0) {
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                mainAllotQtyRow.setNumeric(locSubQtyKey,
                        mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
                mainAllotQtyRow.setNumeric(mainMtrlSkuKey,
                        mainAllotQtyRow.getNumeric(mainMtrlSkuKey).add(lpnQty));
                //endregion
            }

            // The row's option flags are updated only when at least one LPN was really locked or
            // queued for it.
            if (isUpd) {
                updateBsMtrlOptFgDto(row, params);
            }
            //endregion
        });
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");

        logger.debug("------第二遍分配当前行主料剩余需求 - start");
        // Pass two covers every row with positive tn_qty_s, including ones pass one already
        // served, and measures demand on the main material as a whole.
        mtrlDtTable.forEach(row -> {
                    if (row.getNumeric("tn_qty_s").compareTo(BigDecimal.ZERO) <= 0) {
                        logger.debug("------跳过下一行：tn_qty_s需求<=0。{}", CoreUtils.objectToJson(row));
                        return;
                    }
                    String locSubQtyKey = getKey(row, "mn_code", "main_code");
                    if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                        mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
                    }
                    BigDecimal locMnQty = row.getNumeric("tn_qty_s");
                    BigDecimal locOutQty = row.getNumeric("out_main_qty");
                    // Example: tn_qty_s 12, out_main_qty 0 and 10 already allotted to this main
                    // material in pass one leave 12-0-10 = 2 to cover.
                    BigDecimal thisPosMnQty = locMnQty.subtract(locOutQty);
                    // This is the same key as locSubQtyKey, so the increment on locSubQtyKey below
                    // also raises allotMainQty for later rows of the same main material.
                    String mainKey = getKey(row, "mn_code", "main_code");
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
                            locMnQty, locOutQty, thisPosMnQty, allotMainQty
                    );

                    if (NumberUtils.lessEqual(thisPosMnQty,BigDecimal.ZERO)) {
                        //跳过下一行：剩余需求<=0
                        logger.debug("------跳过下一行：剩余需求<=0");
                        return;
                    }

                    //region 获取recommend点位库存地
                    String key = getMpRecDataKey(row);
                    boolean isUpd = false;
                    if (recMtrlRow.notExistsOrIsNull(key)) {
                        logger.debug("------no recommend data ");
                        return;
                    }

                    List<DataRow> recLpnStockList = (List<DataRow>)recMtrlRow.getObject(key,List.class);
                    if (recLpnStockList == null || recLpnStockList.size() == 0) {
                        logger.debug("------no recommend data ");
                        return;
                    }
                    for (DataRow lpnRow : recLpnStockList) {
                        if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                            continue;
                        }

                        if (BigDecimal.ZERO.compareTo(thisPosMnQty) >= 0) {
                            //跳过下一行：剩余需求<=0
                            logger.debug("------跳过下一行：剩余需求<=0");
                            break;
                        }

                        BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                        logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
                                , lpnRow.getString("lpn"),
                                lpnRow.getString("lpn_id"),
                                lpnRow.getString("lpn_qty"),
                                lpnRow.getString("storeloc_code"),
                                lpnRow.getString("sku_code"),
                                lpnRow.getString("lotno")
                        );

                        if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
                            if (4 == type) {
                                insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                            } else {
                                bindLpnStock(row, lpnRow, params);
                                insertWmsSwhQueue(row,lpnRow, params, insertQueueList);
                            }
                            isUpd = true;
                        }

                        existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                        //region 回写行剩余需求数量
                        if (lpnQty.compareTo(thisPosMnQty) > 0) {
                            thisPosMnQty = BigDecimal.ZERO;
                        } else {
                            thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                        }
                        logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                        // Only the main-material total grows here; the SKU/lot totals from pass
                        // one are not read again.
                        mainAllotQtyRow.setNumeric(locSubQtyKey,
                                mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
                    }

                    if (isUpd) {
                        updateBsMtrlOptFgDto(row, params);
                    }
                    //endregion
                }
        );
        logger.debug("------第二遍分配当前行主料剩余需求 - end");

        logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
        // All tower/shelf queue rows are written in one batch insert after both passes.
        if (insertQueueList.size() > 0) {
            masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
        }
    }

    /**
     * Single-pass variant: demand is tracked per material+SKU+lot across the whole table, without
     * separating by order or main material.
     */
    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {

        //region 查询工单mo_grp
        DataRow bsMoRow = checkHelper.checkData("bs_mo",params,1L);
        // As in the other variant, the caller's params get the order's mo_grp unconditionally.
        params.setString("mo_grp",bsMoRow.getString("mo_grp"));
        //endregion
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);
        //tower和AGV推荐结果使用不同表，需要重组存入数据，以下用于存放已锁定信息
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        //已经锁定的LPN行对象
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        List<DataRow> insertQueueList = new ArrayList<>();
        //存放料号、sku、批次已分配数量
        DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();
        // Rows are gated on tn_qty here, but the demand itself comes from sku_mn_qty minus
        // out_qty.
        for(DataRowImpl row : mtrlDtTable.getRows()) {
            if (row.getNumeric("tn_qty").compareTo(BigDecimal.ZERO) <= 0) {
                logger.debug("------跳过下一行：tn_qty需求<=0。{}", CoreUtils.objectToJson(row));
                continue;
            }

            // Rows sharing material, SKU and lot share one running total, so the second such row
            // only sees what the first left. Example: sku_mn_qty 8, out_qty 0 and 6 allotted to an
            // earlier row leave 2.
            String locSubQtyKey = getKey(row, "mtrl_code", "sku_code", "lotno");
            BigDecimal allotMtrlQty = BigDecimal.ZERO;
            if (allotMtrlRow.exists(locSubQtyKey)) {
                allotMtrlQty = allotMtrlRow.getNumeric(locSubQtyKey);
            } else {
                allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            BigDecimal locMnQty = row.getNumeric("sku_mn_qty");
            BigDecimal locOutQty = row.getNumeric("out_qty");
            BigDecimal thisPosMnQty = locMnQty.subtract(locOutQty);
            logger.debug("------物料备料列表行：物料:{} - SKU:{} - 批次:{}，物料SKU批次剩余可备料数：（{}-{}>={}）,已分配：{}",
                    row.getString("mtrl_code"),
                    row.getString("sku_code"),
                    row.getString("lotno"),
                    locMnQty, locOutQty, thisPosMnQty, allotMtrlQty
            );
            // The logged remaining demand is the value before the already-allotted amount is
            // subtracted on the next line.
            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));

            thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMtrlQty);
            if (NumberUtils.lessEqual(thisPosMnQty,BigDecimal.ZERO)) {
                //跳过下一行：剩余需求<=0
                logger.debug("------跳过下一行：剩余需求<=0");
                continue;
            }

            //region 获取recommend点位库存地
            String key = getMpRecDataKey(row);
            boolean isUpd = false;
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                continue;
            }

            List<DataRow> recLpnStockList = (List<DataRow>) recMtrlRow.getObject(key, List.class);
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------no recommend data ");
                continue;
            }
            // Same rules as the other variant: LPNs are used once, demand stops the loop, and only
            // LPNs with swh_dev_code are locked or queued.
            for (DataRow lpnRow : recLpnStockList) {
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    continue;
                }

                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                    //跳过下一行：剩余需求<=0
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }

                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
                        , lpnRow.getString("lpn"),
                        lpnRow.getString("lpn_id"),
                        lpnRow.getString("lpn_qty"),
                        lpnRow.getString("storeloc_code"),
                        lpnRow.getString("sku_code"),
                        lpnRow.getString("lotno")
                );

                if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
                    if(4 == type){
                        insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams,existsLockMap);
                    }else {
                        bindLpnStock(row,lpnRow,params);
                        insertWmsSwhQueue(row,lpnRow,params,insertQueueList);
                    }
                    isUpd = true;
                }

                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                //region 回写行剩余需求数量
                if (lpnQty.compareTo(thisPosMnQty) > 0) {
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                // The full LPN quantity is recorded even when it exceeds the remaining demand, so
                // over-supply is counted against later rows with the same key.
                allotMtrlRow.setNumeric(locSubQtyKey,
                        allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
                //endregion
            }

            if (isUpd) {
                updateBsMtrlOptFgDto(row, params);
            }
            //endregion
        }

        logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
        // Only the non-CTU branch fills this list, so CTU runs insert nothing here.
        if (insertQueueList.size() > 0) {
            masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
        }
    }

    @Override
    protected DataRow recommend(DataRow params,DataRow row) {
        DataRow recParams = DataRowImpl.create();
        recParams.setString("org_code", params.getString("org_code"));
        recParams.setString("mo_code", params.getString("ref_code"));
        recParams.setString("mtrl_code", row.getString("mtrl_code"));
        recParams.setString("main_code",row.getString("main_code"));
        recParams.setString("sku_code", row.getString("sku_code"));
        recParams.setString("lotno", row.getString("lotno"));
        // The row's sup_code is sent as led_sup_code.
        recParams.setString("led_sup_code", getStringOrDefaultBlank(row,"sup_code"));
        recParams.setString("mo_show_model_is_default","n");
        // The same default-show-model test as in lockLpnByRecommend turns the flag to y; otherwise
        // it stays n.
        if (showAllMoDateTableInfo(params)) {
            recParams.setString("mo_show_model_is_default","y");
        }
        // lockLpnByRecommend stores 3 or 4 under this key on its params copy.
        recParams.setInt("recommend_type", params.getInt("recommend_type"));
        setRecommendCommonAttr(params,recParams);
        return wmsNotImsMoRecommendService.recommend(recParams);
    }
}
