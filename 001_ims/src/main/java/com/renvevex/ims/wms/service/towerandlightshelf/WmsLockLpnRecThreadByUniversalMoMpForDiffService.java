/*
 * Locks warehouse LPN stock against the unfinished material needs of a manufacturing order.
 * lockLpnByRecommend enriches the request with the order's group and phase, picks recommend type 4
 * when a pick desk is given and type 3 otherwise, and hands off to the inherited CTU or
 * tower/shelf flow. The overrides provide the parts that flow relies on: getAllotMtrlDtTable
 * yields the rows still needing stock, recommend fetches candidate LPNs per row, and the two allot
 * methods spend those candidates against each row's remaining need. Within one allot call, the
 * used-LPN set, the allotted-quantity totals and the single-lock flag are shared across rows and
 * passes. Swap-queue rows are collected and inserted in one batch at the end.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalDiffByLpnService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForUniversalDiffByMtrlService;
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
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Uses the universal-order services for both the "diff" material lists and the LPN recommendation.
 * The base service supplies the check, DAO and queue helpers used here.
 */
public class WmsLockLpnRecThreadByUniversalMoMpForDiffService extends BaseWmsLockLpnRecThreadService implements WmsLockLpnRecThreadInterface {

    /**
     * Builds the material list when LPN-type locking applies. This is selected when
     * is_lock_mg_type_lpn is "y" or absent.
     */
    @Autowired
    protected WmsMoMpForUniversalDiffByLpnService wmsMoMpForUniversalDiffByLpnService;

    /**
     * Builds the material list when is_lock_mg_type_lpn is anything other than "y".
     */
    @Autowired
    protected WmsMoMpForUniversalDiffByMtrlService wmsMoMpForUniversalDiffByMtrlService;

    /**
     * Produces the recommended LPN stock for a single material row in recommend.
     */
    @Autowired
    protected WmsUniversalMoRecommendService wmsUniversalMoRecommendService;

    /**
     *{@inheritDoc}
     */
    @Override
    @MasterTransactional
    public void lockLpnByRecommend(DataRow params) {
        // Works on a copy so the keys set below are added to newParams, not to the caller's row.
        DataRow newParams = DataRowImpl.create();
        newParams.addAll(params);
        setMtrlOptFgOptTimes(newParams);
        // The request's ref_code is treated as the order code, both for the bs_mo lookup and in
        // recommend.
        newParams.setString("mo_code", newParams.getString("ref_code"));
        // Looks up the bs_mo row for the order. Its mo_grp and phase_code are copied into the
        // parameters, and a non-empty mo_grp later makes the allot methods use the merged
        // quantities.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", newParams, 1L);
        newParams.setString("mo_grp", bsMoRow.getString("mo_grp"));
        newParams.setString("phase_code", bsMoRow.getString("phase_code"));
        // Fixed type values for this order-driven locking, passed on to the downstream flow.
        newParams.setInt("ims_type", 8);
        newParams.setInt("swhsrc_type", 1);
        // A non-empty pickdesk_code selects the CTU path with recommend_type 4. Otherwise the
        // tower/shelf path runs with recommend_type 3.
        if(newParams.existsAndNotEmpty("pickdesk_code")){
            newParams.setInt("recommend_type", 4);
            this.lockLpnByRecommendForCtu(newParams);
        }else{
            //塔楼优 、其他
            newParams.setInt("recommend_type", 3);
            this.lockLpnByRecommendForTowerOrShelf(newParams);
        }
    }

    /**
     *{@inheritDoc}
     */
    @Override
    protected DataTable getAllotMtrlDtTable(DataRow params) {
        DataRow queryParams = DataRowImpl.create();
        queryParams.addAll(params);
        queryParams.setObject("show_uncomple", "y");
        DataTable dataTable;
        // Reads is_lock_mg_type_lpn with a default of "y", so a missing flag selects the by-LPN
        // material list.
        if("y".equals(DataRowUtils.getStringOrDef(params, "is_lock_mg_type_lpn", "y"))) {
            dataTable = wmsMoMpForUniversalDiffByLpnService.getMpMnMtrlDtTable(params);
        }else{
            dataTable = wmsMoMpForUniversalDiffByMtrlService.getMpMnMtrlDtTable(params);
        }
        // Keeps only rows whose prepared quantity is below the need. For example, needqty_s 10
        // with mp_qty_s 4 stays, while 10 with 10 is dropped.
        List<DataRowImpl> unCompList = dataTable.stream().filter(row -> NumberUtils.less(row.getNumeric("mp_qty_s"), row.getNumeric("needqty_s"))).collect(Collectors.toList());
        // out_one is reset to "n" on every call, so a value from an earlier call does not carry
        // over. The allot methods read this flag.
        params.setString("out_one", "n");
        // When every row is already fully prepared, out_one becomes "y". The allot methods then
        // ignore the remaining-need checks and lock exactly one LPN.
        if(unCompList.isEmpty()){
            params.setString("out_one", "y");
            // In the all-complete case, a wms_mn_mtrl_dt_table supplied in params replaces the
            // service result. This table is used as the source for that single lock.
            if(params.existsAndNotEmpty("wms_mn_mtrl_dt_table")){
                dataTable = params.getObject("wms_mn_mtrl_dt_table", DataTable.class);
            }
        }else{
            // Reuses the same table object but keeps only the incomplete rows.
            dataTable.clearRows();
            dataTable.addRows(unCompList);
        }
        //如果有主料物料，需要考虑主料物料的可用数
        DataRow mainMtrlSkuRow = getMainMtrlSkuQtyRow(params);
        dataTable.forEach(row->{
            // The key combines main_code, mtrl_code and sku_code. Any missing total is written as
            // zero, so every row carries both fields.
            String key = getKey(row, "main_code","mtrl_code","sku_code");
            row.setNumeric("main_mtrl_sku_mn_qty", getNumberOrDefaultZero(mainMtrlSkuRow, mergeKey("main_mtrl_sku_mn_qty", key)));
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(mainMtrlSkuRow, mergeKey("main_mtrl_sku_out_qty", key)));
        });

        return dataTable;
    }

    /**
     *{@inheritDoc}
     */
    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        // out_one was set by getAllotMtrlDtTable. When it is "y", zero or negative remaining need
        // no longer skips a row, and the first LPN processed ends all allocation.
        boolean isOutOne = "y".equals(getStringOrDefaultBlank(params, "out_one"));
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);
        // Tracks CTU prelocks made during this call. The same map is passed to every
        // insertBsAgvCtuPrelockAndQueue call.
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        //本次已锁定的LPN缓存
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        List<DataRow> insertQueueList = new ArrayList<>();
        //缓存主料每次的分配数量
        DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();
        //前置分配一遍，主要给有指定lotno 或 指定sku的数据分配库存；如果有指定lotno，需要考虑材料可用数量、主料SKU可用数量、Lotno可用数量的最小值来分配库存；
        //如果有指定sku但是没有lotno,则需要考虑材料可用数量、主料SKU可用数量的最小值来分配库存；
        DataRow oneLockRow = CaseSensitiveDataRowImpl.create();
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");
        mtrlDtTable.forEach(row1->{
            // Inside forEach, return only skips to the next row.
            if(!oneLockRow.isEmpty()){return;}
            // The first pass handles only rows that name a SKU or a lot. Rows without either wait
            // for the second pass.
            if(!row1.existsAndNotEmpty("sku_code") && !row1.existsAndNotEmpty("lotno")){
                return;
            }
            String locSubQtyKey = getKey(row1, "main_code");
            // With an order group, the merged need and prepared quantities are used; otherwise the
            // row's own quantities are used.
            BigDecimal totalLocMnQty = params.existsAndNotEmpty("mo_grp")? row1.getNumeric("merge_needqty") : row1.getNumeric("needqty_s");
            BigDecimal totalLocOutQty = params.existsAndNotEmpty("mo_grp")? row1.getNumeric("merge_mp_qty") : row1.getNumeric("mp_qty_s");
            BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);
            if(mainAllotQtyRow.notExists(locSubQtyKey)){
                mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            // Subtracts quantity already allotted to this main material. Example: need 100,
            // prepared 30 and allotted 20 leave 50.
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));
            if(row1.exists("lotno_sub_qty")){
                logger.debug("批次：{} 剩余数量：{}", row1.getString("lotno"), row1.getNumeric("lotno_sub_qty"));
                // The remaining lot quantity caps the row. In the example, a lotno_sub_qty of 40
                // lowers 50 to 40.
                totalLocSubQty = totalLocSubQty.min(row1.getNumeric("lotno_sub_qty"));
            }
            if(row1.existsAndNotEmpty("sku_code")) {
                BigDecimal mainMtrlSkuMnQty = row1.getNumeric("main_mtrl_sku_mn_qty");
                BigDecimal mainMtrlSkuOutQty = row1.getNumeric("main_mtrl_sku_out_qty");
                BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);
                // A SKU row is also capped by main-material SKU need minus prepared quantity. With
                // 60 and 35 that cap is 25, so the row may take 25.
                totalLocSubQty = totalLocSubQty.min(mainMtrlSkuSubQty);
            }
            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 工序：{} - 工位：{} - 工位可备料数：（{}-{}>={}）,已分配：{}",
                    row1.getString("mtrl_code"),row1.getString("main_code"), row1.getString("sku_code"), row1.getString("lotno")
                    , row1.getString("dev_code"), row1.getString("wp_code"), row1.getString("wu_code"),
                    totalLocMnQty, totalLocOutQty, totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));
            logger.debug("------物料出库列表行对象:{}",  CoreUtils.objectToJson(row1));
            BigDecimal thisPosMnQty = totalLocSubQty;
            if(NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne){
                logger.debug("------跳过下一行：剩余需求<=0");
                return;
            }
            String key = getMpRecDataKey(row1);
            boolean isUpd = false;
            // recMtrlRow maps getMpRecDataKey of a row to that row's recommended LPN list. A row
            // with no entry or an empty list is left unallocated.
            if(recMtrlRow.notExistsOrIsNull(key)){
                logger.debug("------no recommend data ");
                return;
            }
            List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
            if(null==recLpnStockList || recLpnStockList.size()==0){
                logger.debug("------no recommend data ");
                return;
            }
            for(DataRow lpnRow:recLpnStockList){
                if(existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))){continue;}
                if(NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne){
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }
                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
                        ,lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty")
                        , lpnRow.getString("storeloc_code"), lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
                // Only LPNs with a swh_dev_code are actually locked. Type 4 creates a CTU prelock;
                // any other type binds the stock and queues a swap task. Either way the row is
                // marked for updateBsMtrlOptFgDto.
                if(lpnRow.existsAndNotEmpty("swh_dev_code")){
                    if(4 == type){
                        this.insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                    }else {
                        this.bindLpnStock(row1, lpnRow, params);
                        this.insertWmsSwhQueue(row1, lpnRow, params, insertQueueList);
                    }
                    isUpd = true;
                }
                // An LPN is marked used and its quantity counted even without a swh_dev_code, so
                // it is not offered again in this call.
                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
                // Remaining need floors at zero. With 25 left and an LPN of 30, the remaining need
                // becomes 0 and the loop ends on the next LPN.
                if(lpnQty.compareTo(thisPosMnQty)>0){
                    thisPosMnQty = BigDecimal.ZERO;
                }else{
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                // 缓存分配数量
                mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
                if(isOutOne){
                    oneLockRow.setString("lock" , "y");
                    break;
                }
            }
            if(isUpd){
                this.updateBsMtrlOptFgDto(row1, params);
            }
        });
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");
        logger.debug("------第二遍分配当前行主料剩余需求 - start");
        // The second pass covers every row, including SKU and lot rows already visited. It applies
        // only the main-material total, without lot or SKU caps. Shared totals and used LPNs limit
        // it to the shortfall the first pass left.
        mtrlDtTable.forEach(row1->{
            if(!oneLockRow.isEmpty()){return;}
            String locSubQtyKey = getKey(row1, "main_code");
            BigDecimal totalLocMnQty = params.existsAndNotEmpty("mo_grp")? row1.getNumeric("merge_needqty") : row1.getNumeric("needqty_s");
            BigDecimal totalLocOutQty = params.existsAndNotEmpty("mo_grp")? row1.getNumeric("merge_mp_qty") : row1.getNumeric("mp_qty_s");
            BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);
            if(mainAllotQtyRow.notExists(locSubQtyKey)){
                mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));
            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 工序：{} - 工位：{} - 工位可备料数：（{}-{}>={}）,已分配：{}",
                    row1.getString("mtrl_code"),row1.getString("main_code"), row1.getString("sku_code"), row1.getString("lotno")
                    , row1.getString("dev_code"), row1.getString("wp_code"), row1.getString("wu_code"),
                    totalLocMnQty, totalLocOutQty, totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));
            logger.debug("------物料出库列表行对象:{}",  CoreUtils.objectToJson(row1));
            BigDecimal thisPosMnQty = totalLocSubQty;
            if(NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne){
                logger.debug("------跳过下一行：剩余需求<=0");
                return;
            }
            String key = getMpRecDataKey(row1);
            boolean isUpd = false;
            if(recMtrlRow.notExistsOrIsNull(key)){
                logger.debug("------no recommend data ");
                return;
            }
            List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
            if(null==recLpnStockList || recLpnStockList.size()==0){
                logger.debug("------no recommend data ");
                return;
            }
            for(DataRow lpnRow:recLpnStockList){
                if(existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))){continue;}
                if(NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne){
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }
                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
                        ,lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty")
                        , lpnRow.getString("storeloc_code"), lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
                if(lpnRow.existsAndNotEmpty("swh_dev_code")){
                    if(4 == type){
                        this.insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                    }else {
                        this.bindLpnStock(row1, lpnRow, params);
                        this.insertWmsSwhQueue(row1, lpnRow, params, insertQueueList);
                    }
                    isUpd = true;
                }
                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
                if(lpnQty.compareTo(thisPosMnQty)>0){
                    thisPosMnQty = BigDecimal.ZERO;
                }else{
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                // 缓存分配数量
                mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
                if(isOutOne){
                    oneLockRow.setString("lock" , "y");
                    break;
                }
            }
            if(isUpd){
                this.updateBsMtrlOptFgDto(row1, params);
            }
        });
        logger.debug("------第二遍分配当前行主料剩余需求 - end");
        logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
        //插入备料队列表
        if(insertQueueList.size()>0){
            masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
        }
    }

    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        boolean isOutOne = "y".equals(getStringOrDefaultBlank(params, "out_one"));
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        //本次已锁定的LPN缓存
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        List<DataRow> insertQueueList = new ArrayList<>();
        //缓存一遍物料每次的分配数量
        DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();
        DataRow oneLockRow = CaseSensitiveDataRowImpl.create();
        for(DataRowImpl row1:mtrlDtTable.getRows()){
            // 已锁定一个LPN时停止分配，但仍需写入已生成的备料队列
            if(!oneLockRow.isEmpty()){break;}
            // The key combines main_code and mtrl_code. Rows for different materials under one
            // main material therefore keep separate allotted totals.
            String locSubQtyKey = getKey(row1, "main_code", "mtrl_code");
            BigDecimal totalLocMnQty = params.existsAndNotEmpty("mo_grp")? row1.getNumeric("merge_needqty") : row1.getNumeric("needqty_s");
            BigDecimal totalLocOutQty = params.existsAndNotEmpty("mo_grp")? row1.getNumeric("merge_mp_qty") : row1.getNumeric("mp_qty_s");
            BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);
            if(allotMtrlRow.notExists(locSubQtyKey)){
                allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty, allotMtrlRow.getNumeric(locSubQtyKey));
            if(row1.exists("lotno_sub_qty")){
                logger.debug("批次：{} 剩余数量：{}", row1.getString("lotno"), row1.getNumeric("lotno_sub_qty"));
                totalLocSubQty = totalLocSubQty.min(row1.getNumeric("lotno_sub_qty"));
            }

            BigDecimal mainMtrlSkuMnQty = row1.getNumeric("main_mtrl_sku_mn_qty");
            BigDecimal mainMtrlSkuOutQty = row1.getNumeric("main_mtrl_sku_out_qty");
            BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);
            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 工序：{} - 工位：{} - 物料可备料数：（{}-{}>={}）" +
                            "，主料物料SKU剩余可备料数：（{}-{}>={}）,已分配：{}",
                    row1.getString("mtrl_code"),row1.getString("main_code"), row1.getString("sku_code"), row1.getString("lotno")
                    , row1.getString("dev_code"), row1.getString("wp_code"), row1.getString("wu_code"),
                    totalLocMnQty, totalLocOutQty, totalLocSubQty, mainMtrlSkuMnQty, mainMtrlSkuOutQty, mainMtrlSkuSubQty,
                    allotMtrlRow.getNumeric(locSubQtyKey));
            logger.debug("------物料出库列表行对象:{}",  CoreUtils.objectToJson(row1));
            // The row may take the smaller of material remaining and main-SKU remaining. Because
            // missing SKU totals were set to zero, a row without SKU data gets zero here and is
            // skipped unless out_one applies.
            BigDecimal thisPosMnQty = totalLocSubQty.min(mainMtrlSkuSubQty);
            if(NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne){
                logger.debug("------跳过下一行：剩余需求<=0");
                continue;
            }
            String key = getMpRecDataKey(row1);
            boolean isUpd = false;
            if(recMtrlRow.notExistsOrIsNull(key)){
                logger.debug("------no recommend data ");
                continue;
            }
            List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
            if(null==recLpnStockList || recLpnStockList.size()==0){
                logger.debug("------no recommend data ");
                continue;
            }
            for(DataRow lpnRow:recLpnStockList){
                if(existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))){continue;}
                if(NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne){
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }
                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
                        ,lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty")
                        , lpnRow.getString("storeloc_code"), lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
                // Same locking rule as the other allot method: only LPNs with swh_dev_code are
                // locked, type 4 prelocks for CTU, and other types bind and queue.
                if(lpnRow.existsAndNotEmpty("swh_dev_code")){
                    if(4 == type) {
                        this.insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                    }else {
                        this.bindLpnStock(row1, lpnRow, params);
                        this.insertWmsSwhQueue(row1, lpnRow, params, insertQueueList);
                    }
                    isUpd = true;
                }
                // Marks the LPN as used even if it was not locked.
                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
                if(lpnQty.compareTo(thisPosMnQty)>0){
                    thisPosMnQty = BigDecimal.ZERO;
                }else{
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                // 缓存一遍物料每次的分配数量
                allotMtrlRow.setNumeric(locSubQtyKey, allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
                // In out_one mode the first LPN ends both this row and the outer loop.
                if(isOutOne){
                    oneLockRow.setString("lock" , "y");
                    break;
                }
            }
            if(isUpd){
                this.updateBsMtrlOptFgDto(row1, params);
            }
        }
        logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
        //插入备料队列表
        if(insertQueueList.size()>0){
            masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
        }
    }

    /**
     * 调用wmsXXXXRecommendService 获取推荐库存
     *
     * @param params 参数
     * @param row    行
     * @return DataRow
     */
    @Override
    protected DataRow recommend(DataRow params, DataRow row) {
        DataRow recParams = DataRowImpl.create();
        // Builds a fresh request holding only the fields the recommend service needs, not a copy
        // of params.
        recParams.setString("org_code", params.getString("org_code"));

        recParams.setString("mo_code", params.getString("ref_code"));

        // Row identifiers from main material down to work unit narrow the recommendation to this
        // row's consumption point.
        recParams.setString("mtrl_code", row.getString("mtrl_code"));
        recParams.setString("main_code", row.getString("main_code"));
        recParams.setString("dev_code", row.getString("dev_code"));
        recParams.setString("wp_code", row.getString("wp_code"));
        recParams.setString("wu_code", row.getString("wu_code"));

        // SKU and lot are passed as they are, including empty values, so the service can restrict
        // stock to the requested SKU or lot.
        recParams.setString("sku_code", row.getString("sku_code"));
        recParams.setString("lotno", row.getString("lotno"));

        // Passes on the type chosen in lockLpnByRecommend: 4 for the pick-desk path, 3 otherwise.
        recParams.setInt("recommend_type", params.getInt("recommend_type"));

        // Adds the attributes common to all recommendation requests via the inherited helper
        // before the call. The result is what the allot methods read as recommended LPN lists.
        this.setRecommendCommonAttr(params, recParams);
        return wmsUniversalMoRecommendService.recommend(recParams);
    }
}
