/*
 * Locks warehouse LPN stock for a production order's material preparation, taking the first-pass,
 * universal-order variant of the base lock service. lockLpnByRecommend enriches a copy of the
 * request from the order's bs_mo row. It then routes to the CTU flow when a pick desk is given,
 * and to the tower/shelf flow otherwise. The overrides below supply the hooks that flow needs: the
 * demand table, the per-row recommendation query, and two ways of matching recommended LPNs to
 * demand rows. Within one allotment call, a used-LPN map and per-demand-key allotted totals are
 * shared by every row, so each LPN is claimed at most once.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalFirstByLpnService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalFirstByMtrlService;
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
 * Only the hook methods are overridden here; locking, queueing and flag updates come from the base
 * class.
 */
public class WmsLockLpnRecThreadByUniversalMoMpForFirstService extends BaseWmsLockLpnRecThreadService implements WmsLockLpnRecThreadInterface {
    /**
     * The two universal-first services build the demand table either per LPN or per material, and
     * the recommend service answers per-row stock queries.
     */
    @Autowired
    protected WmsMoMpForUniversalFirstByLpnService wmsMoMpForUniversalFirstByLpnService;
    @Autowired
    protected WmsMoMpForUniversalFirstByMtrlService wmsMoMpForUniversalFirstByMtrlService;
    @Autowired
    protected WmsUniversalMoRecommendService wmsUniversalMoRecommendService;

    /**
     * Every write below goes to the new row newParams, so the caller's params row does not receive
     * ims_type, recommend_type or the order attributes.
     */
    @MasterTransactional
    @Override
    public void lockLpnByRecommend(DataRow params) {
        DataRow newParams = DataRowImpl.create();
        newParams.addAll(params);
        this.setMtrlOptFgOptTimes(newParams);
        // ref_code carries the order code; it is republished as mo_code before the bs_mo check,
        // whose returned row supplies mo_grp and phase_code.
        newParams.setString("mo_code", newParams.getString("ref_code"));
        DataRow bsMoRow = this.checkHelper.checkData("bs_mo", newParams, 1L);
        newParams.setString("mo_grp", bsMoRow.getString("mo_grp"));
        newParams.setString("phase_code", bsMoRow.getString("phase_code"));
        // These two values are set identically on both branches; only recommend_type differs
        // between CTU and tower/shelf.
        newParams.setInt("ims_type", 3);
        newParams.setInt("swhsrc_type", 1);
        // 有拣料台时不是塔灯推荐，是CTU推荐
        if (newParams.existsAndNotEmpty("pickdesk_code")) {
            // recommend() forwards recommend_type to the recommend service, and the allotment
            // methods switch to CTU prelocking when their type is 4.
            newParams.setInt("recommend_type", 4);
            this.lockLpnByRecommendForCtu(newParams);
        } else {
            newParams.setInt("recommend_type", 3);
            this.lockLpnByRecommendForTowerOrShelf(newParams);
        }
    }

    /**
     * The flag defaults to "y", and only the exact lowercase "y" selects the per-LPN table; any
     * other value, such as "n" or "Y", selects the per-material table.
     */
    @Override
    protected DataTable getAllotMtrlDtTable(DataRow params) {
        //锁定整板（默认）时按LPN维度取备料列表，否则按物料维度
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_lock_mg_type_lpn", "y"))) {
            return this.wmsMoMpForUniversalFirstByLpnService.getMpMnMtrlDtTable(params);
        } else {
            return this.wmsMoMpForUniversalFirstByMtrlService.getMpMnMtrlDtTable(params);
        }
    }

    /**
     * @param mtrlDtTable 按物料备料汇总列表（最顶层汇总物料备料列表）
     * @param recMtrlRow  存货key，列表信息集合
     * @param params
     * @param type        推荐类型，4为CTU托盘推荐
     */
    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        // Allots in two passes over the same table with shared state. Pass one serves only rows
        // that name a SKU or a lot, so these specific demands claim matching pallets first. Pass
        // two revisits every row, including those from pass one, and fills whatever demand is left
        // on each main-material key.
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);
        // Passed to every CTU prelock call so that they share one record of locks made during this
        // allotment.
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        //记录已分配过的LPN
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        // Collects queue rows from the non-CTU path for a single batch insert at the end.
        List<DataRow> insertQueueList = new ArrayList<DataRow>();
        //记录需求主键（主料+设备+工序+工位）已经分配的数量
        DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();

        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");

        mtrlDtTable.forEach(mtrlRow -> {
            if (mtrlRow.existsAndNotEmpty("sku_code") || mtrlRow.existsAndNotEmpty("lotno")) {
                // Rows that differ only in SKU or lot share this key, and therefore draw on one
                // demand budget.
                String locSubQtyKey = this.getKey(mtrlRow, new String[]{"main_code", "dev_code", "wp_code", "wu_code"});
                BigDecimal totalLocMnQty = mtrlRow.getNumeric("first_loc_mn_qty");
                BigDecimal totalLocOutQty = mtrlRow.getNumeric("total_loc_out_qty");
                BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);
                //减去已经分配的数量
                if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                    mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
                }
                totalLocSubQty = NumberUtils.subtract(totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));
                // Lot cap, for example remaining 50 and lotno_sub_qty 40 gives 40. Presence alone
                // triggers it, even when the row has no lot code.
                if (mtrlRow.exists("lotno_sub_qty")) {
                    logger.debug("批次：{} 剩余数量：{}", mtrlRow.getString("lotno"), mtrlRow.getNumeric("lotno_sub_qty"));
                    totalLocSubQty = totalLocSubQty.min(mtrlRow.getNumeric("lotno_sub_qty"));
                }
                // SKU cap, for example 40 versus main_mtrl_sku_mn_qty 60 minus
                // main_mtrl_sku_out_qty 25 equal to 35 gives 35. The final need is the smallest of
                // the location, lot and SKU remainders.
                if (mtrlRow.existsAndNotEmpty("sku_code")) {
                    BigDecimal mainMtrlSkuMnQty = mtrlRow.getNumeric("main_mtrl_sku_mn_qty");//主料物料SKU的总需求数量
                    BigDecimal mainMtrlSkuOutQty = mtrlRow.getNumeric("main_mtrl_sku_out_qty");//主料物料SKU的总出库数量
                    ///主料物料SKU的总需求数量-主料物料SKU的总出库数量（即为剩余可用数量）
                    BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);
                    totalLocSubQty = totalLocSubQty.min(mainMtrlSkuSubQty);
                }
                this.logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 工序：{} - 工位：{} - 工位可备料数：（{}-{}>={}）,已分配：{}", new Object[]{
                        mtrlRow.getString("mtrl_code"),
                        mtrlRow.getString("main_code"),
                        mtrlRow.getString("sku_code"),
                        mtrlRow.getString("lotno"),
                        mtrlRow.getString("dev_code"),
                        mtrlRow.getString("wp_code"),
                        mtrlRow.getString("wu_code"),
                        totalLocMnQty, totalLocOutQty, totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey)});
                this.logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(mtrlRow));

                //当前工序、工位行物料预留量
                BigDecimal thisPosMnQty = totalLocSubQty;
                // A zero or negative need skips the row entirely, so no LPN is consumed and no
                // flag update is made.
                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                    this.logger.debug("------跳过下一行：剩余需求<=0");
                    return;
                }
                // recMtrlRow maps this row key to its list of recommended LPN stock rows; a
                // missing key, a null value or an empty list ends the row.
                String key = this.getMpRecDataKey(mtrlRow);
                boolean isUpd = false;
                if (recMtrlRow.notExistsOrIsNull(key)) {
                    this.logger.debug("------no recommend data ");
                    return;
                }
                List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);

                if (recLpnStockList == null || recLpnStockList.size() == 0) {
                    this.logger.debug("------no recommend data ");
                    return;
                }
                for (DataRow lpnRow : recLpnStockList) {
                    // An LPN already claimed by an earlier row in either pass is skipped, so each
                    // lpn_id is used at most once per call.
                    if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                        continue;
                    }
                    // Stops taking pallets once the need reaches zero; later LPNs in the list stay
                    // free for other rows.
                    if (BigDecimal.ZERO.compareTo(thisPosMnQty) >= 0) {
                        this.logger.debug("------跳过下一行：剩余需求<=0");
                        break;
                    }
                    BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                    this.logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ", new Object[]{lpnRow.getString("lpn"),
                            lpnRow.getString("lpn_id"),
                            lpnRow.getString("lpn_qty"),
                            lpnRow.getString("storeloc_code"),
                            lpnRow.getString("sku_code"),
                            lpnRow.getString("lotno")});

                    // Only LPNs with swh_dev_code are locked or queued. An LPN without one still
                    // falls through: it is marked used and its quantity still counts against the
                    // need.
                    if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
                        // Type 4 prelocks through the CTU path, which does not add to
                        // insertQueueList. Other types bind the stock to the row and append a
                        // queue row.
                        if (4 == type) {
                            this.insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                        } else {
                            this.bindLpnStock(mtrlRow, lpnRow, params);
                            this.insertWmsSwhQueue(mtrlRow, lpnRow, params, insertQueueList);
                        }
                        isUpd = true;
                    }
                    existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
                    //剩余量减去供货量
                    if (lpnQty.compareTo(thisPosMnQty) > 0) {
                        thisPosMnQty = BigDecimal.ZERO;
                    } else {
                        thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                    }
                    this.logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                    mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
                }
                // The row's flag update runs at most once per row, and only when at least one LPN
                // was actually locked or queued for it.
                if (isUpd) this.updateBsMtrlOptFgDto(mtrlRow, params);
            }
        });

        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");

        logger.debug("------第二遍分配当前行主料剩余需求 - start");
        // Second pass: every row, without the lot and SKU caps, takes what remains of its key's
        // budget after pass-one allotments and claimed LPNs.
        mtrlDtTable.forEach(mtrlRow -> {
            String locSubQtyKey = this.getKey(mtrlRow, new String[]{"main_code", "dev_code", "wp_code", "wu_code"});
            BigDecimal totalLocMnQty = mtrlRow.getNumeric("first_loc_mn_qty");
            BigDecimal totalLocOutQty = mtrlRow.getNumeric("total_loc_out_qty");
            BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);

            //减去已经分配的数量
            if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            // For example, 100 required minus 30 out is 70; if pass one allotted 45 under this
            // key, the need here is 25.
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));

            this.logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 工序：{} - 工位：{} - 工位可备料数：（{}-{}>={}）,已分配：{}", new Object[]{
                    mtrlRow.getString("mtrl_code"),
                    mtrlRow.getString("main_code"),
                    mtrlRow.getString("sku_code"),
                    mtrlRow.getString("lotno"),
                    mtrlRow.getString("dev_code"),
                    mtrlRow.getString("wp_code"),
                    mtrlRow.getString("wu_code"),
                    totalLocMnQty, totalLocOutQty, totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey)});

            this.logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(mtrlRow));

            //当前工序、工位行物料预留量
            BigDecimal thisPosMnQty = totalLocSubQty;
            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                this.logger.debug("------跳过下一行：剩余需求<=0");
                return;
            }
            String key = this.getMpRecDataKey(mtrlRow);
            boolean isUpd = false;
            if (recMtrlRow.notExistsOrIsNull(key)) {
                this.logger.debug("------no recommend data ");
                return;
            }
            List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);

            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                this.logger.debug("------no recommend data ");
                return;
            }
            // Same claim loop as pass one. existsLpnRow and mainAllotQtyRow carry over, so pallets
            // taken in pass one are never offered again.
            for (DataRow lpnRow : recLpnStockList) {
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    continue;
                }

                if (BigDecimal.ZERO.compareTo(thisPosMnQty) >= 0) {
                    this.logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }
                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                this.logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ", new Object[]{lpnRow.getString("lpn"),
                        lpnRow.getString("lpn_id"),
                        lpnRow.getString("lpn_qty"),
                        lpnRow.getString("storeloc_code"),
                        lpnRow.getString("sku_code"),
                        lpnRow.getString("lotno")});

                if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
                    if (4 == type) {//如果推荐 的推荐类型为 CTU 托盘推荐
                        this.insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);//那么就调用 推荐 CTU的方法
                    } else {
                        this.bindLpnStock(mtrlRow, lpnRow, params);
                        this.insertWmsSwhQueue(mtrlRow, lpnRow, params, insertQueueList);
                    }
                    isUpd = true;
                }
                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
                //剩余量减去供货量
                if (lpnQty.compareTo(thisPosMnQty) > 0) {
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                this.logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
            }
            if (isUpd) this.updateBsMtrlOptFgDto(mtrlRow, params);
        });
        logger.debug("------第二遍分配当前行主料剩余需求 - end");

        this.logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
        // A single batch insert of all non-CTU queue rows from both passes; nothing is written
        // when the list is empty.
        if (insertQueueList.size() > 0) this.masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
    }

    /**
     * 以中间表 mtrlDtTable 为维度,判断需求
     *
     * @param mtrlDtTable 按物料备料汇总列表（最顶层汇总物料备料列表）
     * @param recMtrlRow
     * @param params
     * @param type
     */
    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        DataRow addLockParams = DataRowImpl.create();                                   // 参数副本，用于CTU预锁
        addLockParams.addAll(params);
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();                       // 已分配过的 lpn_id
        List<DataRow> insertQueueList = new ArrayList<DataRow>();                    // 待插入 wms_swh_queue 的行
        //记录需求主键（主料+设备+工序+工位）已经分配的数量
        DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();
        for (DataRowImpl mtrlRow : mtrlDtTable.getRows()) {
            String locSubQtyKey = this.getKey(mtrlRow, new String[]{"main_code", "dev_code", "wp_code", "wu_code"});
            BigDecimal totalLocMnQty = mtrlRow.getNumeric("first_loc_mn_qty");
            BigDecimal totalLocOutQty = mtrlRow.getNumeric("total_loc_out_qty");
            BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);
            //减去已经分配的数量
            if (allotMtrlRow.notExists(locSubQtyKey)) {
                allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            // For example, first_loc_mn_qty 80 minus total_loc_out_qty 20 is 60; with 15 already
            // allotted under this key, 45 remains before the caps.
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty, allotMtrlRow.getNumeric(locSubQtyKey));
            if (mtrlRow.exists("lotno_sub_qty")) {
                logger.debug("批次：{} 剩余数量：{}", mtrlRow.getString("lotno"), mtrlRow.getNumeric("lotno_sub_qty"));
                totalLocSubQty = totalLocSubQty.min(mtrlRow.getNumeric("lotno_sub_qty"));
            }

            //主料物料SKU的总需求数量
            BigDecimal mainMtrlSkuMnQty = mtrlRow.getNumeric("main_mtrl_sku_mn_qty");
            //主料物料SKU的总出库数量
            BigDecimal mainMtrlSkuOutQty = mtrlRow.getNumeric("main_mtrl_sku_out_qty");
            //主料物料SKU的总需求数量-主料物料SKU的总出库数量（即为剩余可用数量）
            BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);

            this.logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 工序：{} - 工位：{} - 工位可备料数：（{}-{}>={}）" +
                            "，主料物料SKU剩余可备料数：（{}-{}>={}）,已分配：{}", new Object[]{
                    mtrlRow.getString("mtrl_code"),
                    mtrlRow.getString("main_code"),
                    mtrlRow.getString("sku_code"),
                    mtrlRow.getString("lotno"),
                    mtrlRow.getString("dev_code"),
                    mtrlRow.getString("wp_code"),
                    mtrlRow.getString("wu_code"),
                    totalLocMnQty, totalLocOutQty, totalLocSubQty, mainMtrlSkuMnQty, mainMtrlSkuOutQty, mainMtrlSkuSubQty
                    , allotMtrlRow.getNumeric(locSubQtyKey)});

            this.logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(mtrlRow));

            //当前工序、工位行物料预留量
            BigDecimal thisPosMnQty = totalLocSubQty.min(mainMtrlSkuSubQty);
            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                this.logger.debug("------跳过下一行：剩余需求<=0");
                continue;
            }
            String key = this.getMpRecDataKey(mtrlRow);
            boolean isUpd = false;
            // A missing key, a null list or an empty list moves on to the next row without any
            // flag update.
            if (recMtrlRow.notExistsOrIsNull(key)) {
                this.logger.debug("------no recommend data ");
                continue;
            }
            List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);        // key 所对应的推荐LPN库存列表
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                this.logger.debug("------no recommend data ");
                continue;
            }
            for (DataRow lpnRow : recLpnStockList) {
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    continue;
                }

                // Rechecked before each pallet, so the loop stops as soon as earlier pallets have
                // covered the need.
                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                    this.logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }
                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                this.logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ", new Object[]{lpnRow.getString("lpn"),
                        lpnRow.getString("lpn_id"),
                        lpnRow.getString("lpn_qty"),
                        lpnRow.getString("storeloc_code"),
                        lpnRow.getString("sku_code"),
                        lpnRow.getString("lotno")});

                // As in the non-point method, an LPN without swh_dev_code is still marked used and
                // counted, but nothing is locked or queued for it.
                if (lpnRow.existsAndNotEmpty("swh_dev_code")) {        // 如果 库存单据行 数据中有 设备编码
                    if (4 == type) {
                        insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                    } else {
                        this.bindLpnStock(mtrlRow, lpnRow, params);
                        this.insertWmsSwhQueue(mtrlRow, lpnRow, params, insertQueueList);
                    }
                    isUpd = true;
                }
                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
                //剩余量减去供货量
                if (lpnQty.compareTo(thisPosMnQty) > 0) {
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                this.logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                allotMtrlRow.setNumeric(locSubQtyKey, allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
            }
            if (isUpd) this.updateBsMtrlOptFgDto(mtrlRow, params);
        }
        this.logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
        // Rows appended by the non-CTU path are inserted in one batch; a type 4 run leaves the
        // list empty and writes nothing here.
        if (insertQueueList.size() > 0) this.masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
    }

    /**
     * Builds a fresh query row holding only the order, material, location, SKU and lot fields of
     * one demand row, plus recommend_type. mo_code comes from params' ref_code, not from the row.
     * setRecommendCommonAttr then adds further attributes from params before the universal
     * recommend service is called.
     */
    @Override
    protected DataRow recommend(DataRow params, DataRow row) {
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
        this.setRecommendCommonAttr(params, recParams);
        return this.wmsUniversalMoRecommendService.recommend(recParams);
    }
}
