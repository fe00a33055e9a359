/*
 * Locks recommended LPN stock against a work order's material-prep demand, for either a
 * tower-light shelf or a CTU feeding point. lockLpnByRecommend fills in the order's context and
 * picks the recommend type, then hands off to base-class flows. Those flows call back into the
 * overrides here: getAllotMtrlDtTable for demand rows, recommend for candidate LPNs,
 * getMpRecDataKey to match the two, and one of the two allot methods to bind LPNs. Both allot
 * methods share per-call maps that stop an LPN being bound twice and keep a running total of
 * quantity given to each main material and station.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalWholeByLpnService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalWholeByMtrlService;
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

public class WmsLockLpnRecThreadByUniversalMoMpForWholeService extends BaseWmsLockLpnRecThreadService implements WmsLockLpnRecThreadInterface {

    @Autowired
    protected WmsMoMpForUniversalWholeByLpnService wmsMoMpForUniversalWholeByLpnService;

    @Autowired
    protected WmsMoMpForUniversalWholeByMtrlService wmsMoMpForUniversalWholeByMtrlService;

    @Autowired
    protected WmsUniversalMoRecommendService wmsUniversalMoRecommendService;

    /**
     * Works on a copy of params, so the caller's row is not changed by the fields added below.
     */
    @Override
    @MasterTransactional
    public void lockLpnByRecommend(DataRow params) {
        DataRow newParams = DataRowImpl.create();
        newParams.addAll(params);

        setMtrlOptFgOptTimes(newParams);

        // The order code comes from ref_code. It is set before the bs_mo check, which reads it
        // from newParams.
        newParams.setString("mo_code",newParams.getString("ref_code"));

        // The returned order row supplies mo_grp and phase_code. Both are copied into newParams so
        // the later base-class steps have them.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", newParams, 1L);
        newParams.setString("mo_grp",bsMoRow.getString("mo_grp"));
        newParams.setString("phase_code",bsMoRow.getString("phase_code"));
        newParams.setInt("ims_type", 7);
        newParams.setInt("swhsrc_type", 1);

        // The presence of a non-empty pickdesk_code alone chooses the flow. With one, the CTU path
        // runs; without one, the tower/shelf path runs. Each flow gets its own recommend_type
        // first, because recommend() passes that value on.
        if(newParams.existsAndNotEmpty("pickdesk_code")){

            // 4:工单-投料点(CTU)
            newParams.setInt("recommend_type",4);

            this.lockLpnByRecommendForCtu(newParams);
        } else {

            // 3:工单-塔灯架
            newParams.setInt("recommend_type",3);

            this.lockLpnByRecommendForTowerOrShelf(newParams);
        }
    }

    /**
     * The is_lock_mg_type_lpn flag defaults to "y" when absent, so demand is read by LPN. Any
     * other value, including "n" or an empty string, reads demand by material instead.
     */
    @Override
    protected DataTable getAllotMtrlDtTable(DataRow params) {
        if("y".equals(DataRowUtils.getStringOrDef(params,"is_lock_mg_type_lpn","y"))){
            return this.wmsMoMpForUniversalWholeByLpnService.getMpMnMtrlDtTable(params);
        }

        return this.wmsMoMpForUniversalWholeByMtrlService.getMpMnMtrlDtTable(params);
    }

    /**
     * Runs two passes over the same demand rows. Pass one handles only rows that ask for a
     * specific SKU or lot. Pass two runs over every row, including those from pass one, and spends
     * any remaining station quantity. Both passes share existsLpnRow, mainAllotQtyRow and
     * insertQueueList. So an LPN taken in pass one is skipped in pass two, and quantity allotted
     * in pass one lowers what pass two may give the same station.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        // A separate row filled from params. Only the CTU prelock calls receive it, so params
        // itself is passed unchanged to the bind and queue calls.
        DataRow addLockParams = DataRowImpl.create();

        addLockParams.addAll(params);

        // existsLockMap is shared by every CTU prelock call in this method. existsLpnRow marks
        // each lpn_id already used, with the value "y".
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();

        List<DataRow> insertQueueList = new ArrayList();
        // Maps the main_code/dev_code/wp_code/wu_code key to the LPN quantity already allotted to
        // that station in this call.
        DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();

        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");

        // Inside these lambdas, return skips to the next row, the way continue would in a loop.
        mtrlDtTable.forEach(row ->{

            if(!row.existsAndNotEmpty("sku_code") && !row.existsAndNotEmpty("lotno")){
                // 没有SKU和批次需求的行留到第二遍分配
                return;
            }

            // Several demand rows can share one station key, such as different SKUs of the same
            // main material. They then draw on one shared remaining quantity.
            String locSubQtyKey = this.getKey(row, new String[]{"main_code", "dev_code", "wp_code", "wu_code"});

            BigDecimal totalLocMnQty = row.getNumeric("total_loc_mn_qty");
            BigDecimal totalLocOutQty = row.getNumeric("total_loc_out_qty");

            // 工位剩余可备数量
            BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);

            if(mainAllotQtyRow.notExists(locSubQtyKey)){
                mainAllotQtyRow.setNumeric(locSubQtyKey,BigDecimal.ZERO);
            }
            // Example: total_loc_mn_qty 100, total_loc_out_qty 30, and 20 already allotted under
            // this key gives 100-30-20 = 50.
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty,mainAllotQtyRow.getNumeric(locSubQtyKey));


            // The lot cap applies only when lotno_sub_qty is present. Continuing the example, a
            // lotno_sub_qty of 40 lowers 50 to 40.
            if(row.exists("lotno_sub_qty")){
                logger.debug("批次：{} 剩余数量：{}",row.getString("lotno"),row.getNumeric("lotno_sub_qty"));
                // 批次剩余可备料数量
                totalLocSubQty = totalLocSubQty.min(row.getNumeric("lotno_sub_qty"));
            }

            // SKU明细行有，则也统计上
            if(row.existsAndNotEmpty("sku_code")){
                // SKU剩余可备数量
                BigDecimal mainMtrlSkuMnQty = row.getNumeric("main_mtrl_sku_mn_qty");
                BigDecimal mainMtrlSkuOutQty = row.getNumeric("main_mtrl_sku_out_qty");
                BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);

                // The SKU cap applies only when the row names a SKU, so pass two does not repeat
                // it.
                totalLocSubQty = totalLocSubQty.min(mainMtrlSkuSubQty);
            }

            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 工序：{} - 工位：{} - 工位可备料数：（{}-{}>={}）,已分配：{}"
                    ,row.getString("mtrl_code")
                    ,row.getString("main_code"),row.getString("sku_code")
                    ,row.getString("lotno"),row.getString("dev_code")
                    ,row.getString("wp_code"),row.getString("wu_code")
                    ,totalLocMnQty,totalLocOutQty,totalLocSubQty
                    ,mainAllotQtyRow.getNumeric(locSubQtyKey));
            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));


            BigDecimal thisPosMnQty = totalLocSubQty;

            if(NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)){
                logger.debug("------跳过下一行：剩余需求<=0");

                return;
            }

            // Rows with the same pmn_code, mtrl_code, sku_code and lotno share one recommended LPN
            // list in recMtrlRow.
            String key = this.getMpRecDataKey(row);
            // 是否推荐池新增数据
            boolean isUpd = false;

            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                return;
            }

            List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------no recommend data ");
                return;
            }

            // LPNs are taken in list order until demand reaches zero. The list order therefore
            // decides which stock is locked first.
            for (DataRow lpnRow : recLpnStockList) {
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    continue;
                }


                if(BigDecimal.ZERO.compareTo(thisPosMnQty)>=0){
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }

                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");

                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
                        ,lpnRow.getString("lpn")
                        ,lpnRow.getString("lpn_id")
                        ,lpnRow.getString("lpn_qty")
                        ,lpnRow.getString("storeloc_code")
                        ,lpnRow.getString("sku_code")
                        ,lpnRow.getString("lotno")
                        );

                // Only LPNs with a swh_dev_code are locked or queued, and only they set isUpd. An
                // LPN without one still falls through to the steps below: it is marked used and
                // its quantity is deducted from demand and added to the station total.
                if (lpnRow.existsAndNotEmpty("swh_dev_code")) {

                    // type 4 writes a CTU prelock and queue entry directly. Any other type binds
                    // the stock and adds a row to insertQueueList, which is written in one batch
                    // at the end.
                    if(4==type) {
                        this.insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                    } else {
                        this.bindLpnStock(row, lpnRow, params);
                        this.insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
                    }

                    isUpd = true;
                }


                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                // 减去已分配数量
                if(lpnQty.compareTo(thisPosMnQty)>0){
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }

                logger.debug("------剩余可备料数量:{} ",thisPosMnQty);

                // The full lpn_qty is added, not just the part that was needed. In the example,
                // LPNs of 25 and 25 against 40 add 50, so the station total can pass its remaining
                // demand. Later rows under that key then start at zero or below and are skipped.
                mainAllotQtyRow.setNumeric(locSubQtyKey,mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));

            }

            // The pool's remaining demand is written back only when at least one LPN here was
            // actually locked or queued.
            if (isUpd) {
                // 更新物料池剩余需求
                this.updateBsMtrlOptFgDto(row, params);
            }

        });

        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");

        logger.debug("------第二遍分配当前行主料剩余需求 - start");

        // Pass two repeats pass one's steps without the lot and SKU caps. Rows with no SKU or lot
        // get their first allotment here, and rows from pass one may take more LPNs if the station
        // still has quantity left.
        mtrlDtTable.forEach(row -> {

            // 第一遍分配后仍有剩余的工位可备数量，再按主料分配

            String locSubQtyKey = this.getKey(row, new String[]{"main_code", "dev_code", "wp_code", "wu_code"});
            BigDecimal totalLocMnQty = row.getNumeric("total_loc_mn_qty");
            BigDecimal totalLocOutQty = row.getNumeric("total_loc_out_qty");

            // 工位剩余可备数量
            BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);

            if(mainAllotQtyRow.notExists(locSubQtyKey)){
                mainAllotQtyRow.setNumeric(locSubQtyKey,BigDecimal.ZERO);
            }
            // The station total now includes everything from pass one. Example: remaining 70 with
            // 50 allotted earlier leaves 20 for this row.
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty,mainAllotQtyRow.getNumeric(locSubQtyKey));

            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 工序：{} - 工位：{} - 工位可备料数：（{}-{}>={}）,已分配：{}"
                    ,row.getString("mtrl_code")
                    ,row.getString("main_code"),row.getString("sku_code")
                    ,row.getString("lotno"),row.getString("dev_code")
                    ,row.getString("wp_code"),row.getString("wu_code")
                    ,totalLocMnQty,totalLocOutQty,totalLocSubQty
                    ,mainAllotQtyRow.getNumeric(locSubQtyKey));

            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));

            BigDecimal thisPosMnQty = totalLocSubQty;

            if(NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)){
                logger.debug("------跳过下一行：剩余需求<=0");

                return;
            }

            String key = this.getMpRecDataKey(row);
            // 是否推荐池新增数据
            boolean isUpd = false;

            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                return;
            }

            List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------no recommend data ");
                return;
            }

            // LPNs marked in pass one are skipped here, so one LPN is never bound to two rows.
            for (DataRow lpnRow : recLpnStockList) {
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    continue;
                }


                if(BigDecimal.ZERO.compareTo(thisPosMnQty)>=0){
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }

                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");

                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
                        ,lpnRow.getString("lpn")
                        ,lpnRow.getString("lpn_id")
                        ,lpnRow.getString("lpn_qty")
                        ,lpnRow.getString("storeloc_code")
                        ,lpnRow.getString("sku_code")
                        ,lpnRow.getString("lotno")
                );

                if (lpnRow.existsAndNotEmpty("swh_dev_code")) {

                    if(4==type) {
                        this.insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                    } else {
                        this.bindLpnStock(row, lpnRow, params);
                        this.insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
                    }

                    isUpd = true;
                }


                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                // 减去已分配数量
                if(lpnQty.compareTo(thisPosMnQty)>0){
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }

                logger.debug("------剩余可备料数量:{} ",thisPosMnQty);

                // As in pass one, the whole LPN quantity is counted against the station.
                mainAllotQtyRow.setNumeric(locSubQtyKey,mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));

            }

            if (isUpd) {
                // 更新物料池剩余需求
                this.updateBsMtrlOptFgDto(row, params);
            }

        });

        // The batch insert covers queue rows from both passes. Only the non-CTU branch adds to
        // insertQueueList, so with type 4 the list stays empty and nothing is inserted here.
        logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
        if (insertQueueList.size() > 0) {
            this.masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
        }
    }

    /**
     * Allots in a single pass in table order. Each row is capped by the station remainder, the lot
     * remainder when present, and the SKU remainder every time, even when the row names no SKU. It
     * uses the same used-LPN and per-station total rules as the two-pass method.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        DataRow addLockParams = DataRowImpl.create();

        addLockParams.addAll(params);

        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();

        List<DataRow> insertQueueList = new ArrayList();
        // Maps a station key to the LPN quantity allotted to it so far in this call.
        DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();

        this.getWholeType(params);

        for (DataRowImpl row : mtrlDtTable.getRows()) {

            String locSubQtyKey = this.getKey(row, new String[]{"main_code", "dev_code", "wp_code", "wu_code"});
            BigDecimal totalLocMnQty = row.getNumeric("total_loc_mn_qty");
            BigDecimal totalLocOutQty = row.getNumeric("total_loc_out_qty");

            // 工位剩余可备数量
            BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);

            if(allotMtrlRow.notExists(locSubQtyKey)){
                allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty,allotMtrlRow.getNumeric(locSubQtyKey));


            if(row.exists("lotno_sub_qty")){
                logger.debug("批次：{} 剩余数量：{}",row.getString("lotno"),row.getNumeric("lotno_sub_qty"));
                // 批次剩余可备料数量
                totalLocSubQty = totalLocSubQty.min(row.getNumeric("lotno_sub_qty"));
            }

            // SKU剩余可备数量
            BigDecimal mainMtrlSkuMnQty = row.getNumeric("main_mtrl_sku_mn_qty");
            BigDecimal mainMtrlSkuOutQty = row.getNumeric("main_mtrl_sku_out_qty");
            BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);


            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 工序：{} - 工位：{} - 工位可备料数：（{}-{}>={}）,主料物料SKU剩余可备料数：（{}-{}>={}）,已分配：{}"
                    ,row.getString("mtrl_code")
                    ,row.getString("main_code"),row.getString("sku_code")
                    ,row.getString("lotno"),row.getString("dev_code")
                    ,row.getString("wp_code"),row.getString("wu_code")
                    ,totalLocMnQty,totalLocOutQty,totalLocSubQty
                    ,mainMtrlSkuMnQty,mainMtrlSkuOutQty,mainMtrlSkuSubQty
                    ,allotMtrlRow.getNumeric(locSubQtyKey));

            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));


            // Example: station remaining 50 after the lot cap, with main_mtrl_sku_mn_qty 60 and
            // main_mtrl_sku_out_qty 45, gives min(50, 15) = 15.
            BigDecimal thisPosMnQty = totalLocSubQty.min(mainMtrlSkuSubQty);

            if(NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)){
                logger.debug("------跳过下一行：剩余需求<=0");

                continue;
            }

            String key = this.getMpRecDataKey(row);
            // 是否推荐池新增数据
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

                // NumberUtils.lessEqual is used here, while the two-pass method compares against
                // BigDecimal.ZERO. Both stop the LPN loop once demand reaches zero or below.
                if(NumberUtils.lessEqual(thisPosMnQty,BigDecimal.ZERO)){
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }

                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");

                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
                        ,lpnRow.getString("lpn")
                        ,lpnRow.getString("lpn_id")
                        ,lpnRow.getString("lpn_qty")
                        ,lpnRow.getString("storeloc_code")
                        ,lpnRow.getString("sku_code")
                        ,lpnRow.getString("lotno")
                );

                if (lpnRow.existsAndNotEmpty("swh_dev_code")) {

                    if(4==type) {
                        this.insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                    } else {
                        this.bindLpnStock(row, lpnRow, params);
                        this.insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
                    }

                    isUpd = true;
                }


                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                // 减去已分配数量
                if(lpnQty.compareTo(thisPosMnQty)>0){
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }

                logger.debug("------剩余可备料数量:{} ",thisPosMnQty);

                // 按分配的数量更新
                allotMtrlRow.setNumeric(locSubQtyKey,allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));

            }

            // Rows where no LPN had a swh_dev_code leave the pool row unchanged.
            if (!isUpd) {
                continue;
            }

            // 更新物料池剩余需求
            this.updateBsMtrlOptFgDto(row, params);
        }

        logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
        // These are only queue rows from the non-CTU branch. CTU prelocks were written as each LPN
        // was handled.
        if (insertQueueList.size() > 0) {
            this.masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
        }
    }

    /**
     * A non-empty mo_code selects the merge-model whole-order strategy; otherwise the no-merge one
     * is used. Both are called with two null arguments.
     */
    private int getWholeType(DataRow params) {
        if(params.existsAndNotEmpty("mo_code")){
            return this.wmsStrategyService.getPhasePrmWholeMoMpMergeModelStrategy(params, null, null);
        }

        return this.wmsStrategyService.getPhasePrmWholeMoNotMergeMpModelStrategy(params, null, null);
    }

    /**
     * Builds a new parameter row instead of passing params, so only the order, org, row
     * dimensions, recommend type and the common attributes from setRecommendCommonAttr reach the
     * recommend service.
     */
    @Override
    protected DataRow recommend(DataRow params, DataRow row) {
        DataRow recParams = DataRowImpl.create();

        recParams.setString("org_code",params.getString("org_code"));
        // The order code is taken from ref_code, the same field lockLpnByRecommend uses for
        // mo_code.
        recParams.setString("mo_code",params.getString("ref_code"));
        recParams.setString("mtrl_code",row.getString("mtrl_code"));
        recParams.setString("main_code",row.getString("main_code"));
        recParams.setString("dev_code",row.getString("dev_code"));
        recParams.setString("wp_code",row.getString("wp_code"));
        recParams.setString("wu_code",row.getString("wu_code"));
        recParams.setString("sku_code",row.getString("sku_code"));
        recParams.setString("lotno",row.getString("lotno"));
        recParams.setInt("recommend_type",params.getInt("recommend_type"));
        this.setRecommendCommonAttr(params,recParams);

        return this.wmsUniversalMoRecommendService.recommend(recParams);
    }

    /**
     * This key must match how recommend results are stored in recMtrlRow. The allot methods look
     * up each demand row's LPN list with it.
     */
    @Override
    protected String getMpRecDataKey(DataRowImpl row) {
        return this.getKey(row, new String[]{"pmn_code","mtrl_code", "sku_code", "lotno"});
    }
}
