/*
 * Locks recommended LPN stock against a production order's material-prep lines, for whole-order
 * SMT preparation. lockLpnByRecommend enriches the request from the order record and, depending on
 * whether a pick desk is given, takes either the CTU route (recommend_type 4) or the
 * tower-light/shelf route (recommend_type 3) of the base service. The overridden hooks supply the
 * material table, the per-row recommendation call, the lookup key for recommendation lists, and
 * the two allocation routines. Both allocation routines walk the material rows, cap each row's
 * open quantity and then consume recommended LPNs in list order. Each lpn_id is used at most once
 * per call, and each used LPN becomes either a CTU prelock or a bound stock row plus a
 * wms_swh_queue row, which is batch-inserted at the end.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSmtWholeByLpnService;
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
 * Base-service hooks specialised for whole-order SMT material preparation, where LPNs are matched
 * to material rows by order, material, SKU and lot.
 */
public class WmsLockLpnRecThreadBySmtMoMpForWholeService extends BaseWmsLockLpnRecThreadService
        implements WmsLockLpnRecThreadInterface {

    /**
     * Supplies the material-prep rows that the allocation routines walk.
     */
    @Autowired
    protected WmsMoMpForSmtWholeByLpnService wmsMoMpForSmtWholeByLpnService;
    /**
     * Produces the LPN recommendation for a single material row.
     */
    @Autowired
    protected WmsSmtMoRecommendService wmsSmtMoRecommendService;

    /**
     * 按生产任务推荐LPN
     */
    @Override
    @MasterTransactional
    public void lockLpnByRecommend(DataRow params) {
        // Works on a new row filled from params, so the keys set below go into newParams and are
        // not set directly on the caller's row.
        DataRow newParams = DataRowImpl.create();
        newParams.addAll(params);
        setMtrlOptFgOptTimes(newParams);
        // The order code arrives as ref_code and is copied to mo_code so that the bs_mo check and
        // later lookups can find it.
        newParams.setString("mo_code", newParams.getString("ref_code"));
        // The returned order row supplies the group and phase code that are copied into the
        // request below.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", newParams, 1L);
        newParams.setString("mo_grp", bsMoRow.getString("mo_grp"));
        newParams.setString("phase_code", bsMoRow.getString("phase_code"));
        // Fixed type values that the base-class locking path reads from the request.
        newParams.setInt("ims_type", 7);
        newParams.setInt("swhsrc_type", 1);
        // A pick desk code selects the CTU route; otherwise the tower/shelf route is used. The
        // recommend_type set here is forwarded unchanged by recommend() to the recommendation
        // service.
        if (newParams.existsAndNotEmpty("pickdesk_code")) {
            newParams.setInt("recommend_type", 4);
            lockLpnByRecommendForCtu(newParams);
        } else {
            newParams.setInt("recommend_type", 3);
            lockLpnByRecommendForTowerOrShelf(newParams);
        }
    }

    @Override
    protected DataTable getAllotMtrlDtTable(DataRow params) {
        // Delegates entirely to the whole-order service; the rows it returns are the mtrlDtTable
        // passed to the allocation methods below.
        return wmsMoMpForSmtWholeByLpnService.getMpMnMtrlDtTable(params);
    }

    /**
     * Two-pass allocation. The first pass serves only rows that ask for a specific SKU or lot, and
     * the second serves every row. mainAllotQtyRow and existsLpnRow are shared by both passes, so
     * the second pass sees the quantity already allotted per location and skips LPNs already
     * taken. This lets specific demand get first claim on recommended stock.
     */
    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable,
                                                         DataRow recMtrlRow,
                                                         DataRow params, int type) {
        // Copy of params used only by the CTU prelock call; existsLockMap is passed along with it
        // for deduplication inside that call.
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        // Collects wms_swh_queue rows from the tower/shelf branch only; they are inserted in one
        // batch after both passes.
        List<DataRow> insertQueueList = new ArrayList<>();
        // Running allotted quantity per location key, shared across both passes.
        DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();
        // Per-pass set of tray+material+SKU+lot keys already handled; it is cleared before the
        // second pass.
        DataRow allotTrayMtrlRow = CaseSensitiveDataRowImpl.create();

        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");
        mtrlDtTable.forEach(row -> {
            // The first pass ignores rows that have neither an SKU nor a lot; those rows get their
            // share only in the second pass.
            if (row.existsAndNotEmpty("sku_code") || row.existsAndNotEmpty("lotno")) {
                // 获取主料库位的扣减key
                String locSubQtyKey = getKey(row, new String[]{"main_code", "dev_code", "sub_code", "pos_code"});
                // For tray positions (pos_type 2), the quantity key is collapsed to
                // main_code+dev_code, so all rows on the same tray draw on one allotted total.
                // Repeated rows for the same tray, material, SKU and lot are skipped within the
                // pass.
                if (2 == row.getInt("pos_type")) {
                    // 托盘位置去重局部变量
                    locSubQtyKey = getKey(row, new String[]{"main_code", "dev_code"});
                    String trayMtrlKey = getKey(row, new String[]{"main_code", "dev_code",
                            "mtrl_code", "sku_code", "lotno"});
                    if(allotTrayMtrlRow.exists(trayMtrlKey)){
                        logger.debug("------跳过下一行：托盘已分配。{}", CoreUtils.objectToJson(row));
                        return;
                    }
                    allotTrayMtrlRow.setString(trayMtrlKey, "y");
                }
                BigDecimal totalLocMnQty = row.getNumeric("total_loc_mn_qty");
                BigDecimal totalLocOutQty = row.getNumeric("total_loc_out_qty");
                // Open quantity at the location is the prepared quantity minus the quantity
                // already out, e.g. 100 - 30 = 70.
                BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);
                // 首次分配时初始化已分配数量
                if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                    mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
                }
                // 扣除已分配数量后的位置剩余可备料数
                totalLocSubQty = NumberUtils.subtract(totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));
                // 在分配物料的基础上加限制
                if (row.exists("lotno_sub_qty")) {
                    logger.debug("批次：{} 剩余数量：{}", row.getString("lotno"), row.getNumeric("lotno_sub_qty"));
                    // The lot's remaining quantity caps the result, e.g. min(50, 40) = 40.
                    totalLocSubQty = totalLocSubQty.min(row.getNumeric("lotno_sub_qty"));
                }
                if (row.existsAndNotEmpty("sku_code")) {
                    BigDecimal mainMtrlSkuMnQty = row.getNumeric("main_mtrl_sku_mn_qty");
                    BigDecimal mainMtrlSkuOutQty = row.getNumeric("main_mtrl_sku_out_qty");
                    BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);
                    // For SKU rows, the main material's remaining SKU quantity also caps it, e.g.
                    // mn 60 - out 25 = 35, so min(40, 35) = 35.
                    totalLocSubQty = totalLocSubQty.min(mainMtrlSkuSubQty);
                }
                logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 分区：{} - 位置：{}" +
                                " - 位置可备料数：（{}-{}>={}）,已分配：{}",
                        row.getString("mtrl_code"),
                        row.getString("main_code"), row.getString("sku_code"), 
                        row.getString("lotno"), row.getString("dev_code"),
                        row.getString("sub_code"), row.getString("pos_code"),
                        totalLocMnQty, totalLocOutQty, totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));
                logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));
                BigDecimal thisPosMnQty = totalLocSubQty;
                // Nothing is left at this location, so no LPN is consumed for the row.
                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                    logger.debug("------跳过下一行：剩余需求<=0");
                    return ;
                }
                String key = getMpRecDataKey(row);
                boolean isUpd = false;
                // recMtrlRow maps the key from getMpRecDataKey to a list of recommended LPN stock
                // rows. Rows with no list are skipped.
                if (recMtrlRow.notExistsOrIsNull(key)) {
                    logger.debug("------no recommend data ");
                    return ;
                }
                List<DataRow> recLpnStockList = (List<DataRow>) recMtrlRow.getObject(key, List.class);
                if (recLpnStockList == null || recLpnStockList.size() == 0) {
                    logger.debug("------no recommend data ");
                    return ;
                }
                // LPNs are consumed in list order until the row's demand reaches zero.
                for (DataRow lpnRow : recLpnStockList) {
                    // An LPN already taken by an earlier row in this call, in either pass, is not
                    // reused.
                    if(existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))){
                        continue;
                    }
                    if(BigDecimal.ZERO.compareTo(thisPosMnQty) >= 0){
                        logger.debug("------跳过下一行：剩余需求<=0");
                        break;
                    }
                    BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                    logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                            lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"),
                            lpnRow.getString("storeloc_code"),
                            lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
                    // Only LPNs with a swh_dev_code produce a lock. An LPN without one is still
                    // marked as used and still reduces the demand below.
                    if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
                        // Type 4 writes a CTU prelock and queue entry through the base helper. Any
                        // other type binds the stock to the row and adds a tower/shelf queue row
                        // to insertQueueList.
                        if(4 == type){
                            insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                        } else{
                            // 绑定LPN
                            bindLpnStock(row, lpnRow, params);
                            // 塔灯货架
                            insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
                        }
                        isUpd = true;
                    }
                    existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
                    // Demand is clamped at zero when the LPN holds more than is needed. Example:
                    // with 35 needed, a 20 LPN leaves 15, then a 30 LPN leaves 0.
                    if(lpnQty.compareTo(thisPosMnQty) > 0){
                        thisPosMnQty = BigDecimal.ZERO;
                    }else{
                        thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                    }
                    logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                    // 累加已分配数量
                    mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
                }
                // The material operation flag row is updated only when at least one LPN actually
                // produced a lock or queue entry.
                if(isUpd){
                    updateBsMtrlOptFgDto(row, params);
                }
            }
        });
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");

        logger.debug("------第二遍分配当前行主料剩余需求 - start");
        // Clearing the tray set lets tray rows handled in the first pass be visited again for
        // their remaining demand. Allotted quantities and used LPNs still carry over.
        allotTrayMtrlRow.clear();
        // The second pass serves every row and applies no lot or SKU cap: demand is only the
        // location's open quantity minus everything allotted so far, including the first pass.
        mtrlDtTable.forEach(row -> {
                // 获取主料库位的扣减key
                String locSubQtyKey = getKey(row, new String[]{"main_code", "dev_code", "sub_code", "pos_code"});
                if (2 == row.getInt("pos_type")) {
                    // 托盘位置去重局部变量
                    locSubQtyKey = getKey(row, new String[]{"main_code", "dev_code"});
                    String trayMtrlKey = getKey(row, new String[]{"main_code", "dev_code",
                            "mtrl_code", "sku_code", "lotno"});
                    if(allotTrayMtrlRow.exists(trayMtrlKey)){
                        logger.debug("------跳过下一行：托盘已分配。{}", CoreUtils.objectToJson(row));
                        return;
                    }
                    allotTrayMtrlRow.setString(trayMtrlKey, "y");
                }
                BigDecimal totalLocMnQty = row.getNumeric("total_loc_mn_qty");
                BigDecimal totalLocOutQty = row.getNumeric("total_loc_out_qty");
                BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);
                // 首次分配时初始化已分配数量
                if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                    mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
                }
                totalLocSubQty = NumberUtils.subtract(totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));
                logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 分区：{} - 位置：{}" +
                                " - 位置可备料数：（{}-{}>={}）,已分配：{}",
                        row.getString("mtrl_code"),
                        row.getString("main_code"), row.getString("sku_code"),
                        row.getString("lotno"), row.getString("dev_code"),
                        row.getString("sub_code"), row.getString("pos_code"),
                        totalLocMnQty, totalLocOutQty, totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));
                logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));
                BigDecimal thisPosMnQty = totalLocSubQty;
                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                    logger.debug("------跳过下一行：剩余需求<=0");
                    return ;
                }
                String key = getMpRecDataKey(row);
                boolean isUpd = false;
                if (recMtrlRow.notExistsOrIsNull(key)) {
                    logger.debug("------no recommend data ");
                    return ;
                }
                List<DataRow> recLpnStockList = (List<DataRow>) recMtrlRow.getObject(key, List.class);
                if (recLpnStockList == null || recLpnStockList.size() == 0) {
                    logger.debug("------no recommend data ");
                    return ;
                }
                for (DataRow lpnRow : recLpnStockList) {
                    if(existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))){
                        continue;
                    }
                    if(BigDecimal.ZERO.compareTo(thisPosMnQty) >= 0){
                        logger.debug("------跳过下一行：剩余需求<=0");
                        break;
                    }
                    BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                    logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                            lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"),
                            lpnRow.getString("storeloc_code"),
                            lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
                    if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
                        if(4 == type){
                            insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                        } else{
                            // 绑定LPN
                            bindLpnStock(row, lpnRow, params);
                            // 塔灯货架
                            insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
                        }
                        isUpd = true;
                    }
                    existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
                    if(lpnQty.compareTo(thisPosMnQty) > 0){
                        thisPosMnQty = BigDecimal.ZERO;
                    }else{
                        thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                    }
                    logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                    // 累加已分配数量
                    mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
                }
                if(isUpd){
                    updateBsMtrlOptFgDto(row, params);
                }
        });

        logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
        // Only tower/shelf queue rows are batch-inserted here, so the logged count excludes CTU
        // prelocks.
        if(insertQueueList.size() > 0){
            masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
        }
    }

    /**
     * Single-pass allocation for the routing chosen by the base class. Unlike the two-pass method,
     * tray rows keep the full four-part location key, the tray dedupe key leaves out the lot, and
     * the main-SKU cap applies to every row. The lot cap is also applied before the allotted
     * quantity is deducted: 70 capped to 40 by the lot, minus 20 allotted, leaves 20, whereas the
     * other method gives min(70 - 20, 40) = 40.
     */
    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable,
                                                        DataRow recMtrlRow,
                                                        DataRow params, int type) {
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);
        // 去重索引
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        List<DataRow> insertQueueList = new ArrayList<>();
        DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();
        DataRow allotTrayMtrlRow = CaseSensitiveDataRowImpl.create();
        getWholeType(params);
        for (DataRowImpl row : mtrlDtTable.getRows()) {
            // 获取主料库位的扣减key
            String locSubQtyKey = getKey(row, new String[]{"main_code", "dev_code", "sub_code", "pos_code"});
            // Tray rows sharing main, device, material and SKU are handled once, whatever their
            // lot.
            if (2 == row.getInt("pos_type")) {
                // 托盘位置去重局部变量
                String trayMtrlKey = getKey(row, new String[]{"main_code", "dev_code",
                        "mtrl_code", "sku_code"});
                if(allotTrayMtrlRow.exists(trayMtrlKey)){
                    logger.debug("------跳过下一行：托盘已分配。{}", CoreUtils.objectToJson(row));
                    continue;
                }
                allotTrayMtrlRow.setString(trayMtrlKey, "y");
            }
            BigDecimal totalLocMnQty = row.getNumeric("total_loc_mn_qty");
            BigDecimal totalLocOutQty = row.getNumeric("total_loc_out_qty");
            BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);
            // 在分配物料的基础上加限制
            if (row.exists("lotno_sub_qty")) {
                logger.debug("批次：{} 剩余数量：{}", row.getString("lotno"), row.getNumeric("lotno_sub_qty"));
                totalLocSubQty = totalLocSubQty.min(row.getNumeric("lotno_sub_qty"));
            }
            // 首次分配时初始化已分配数量
            if (allotMtrlRow.notExists(locSubQtyKey)) {
                allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty, allotMtrlRow.getNumeric(locSubQtyKey));
            BigDecimal mainMtrlSkuMnQty = row.getNumeric("main_mtrl_sku_mn_qty");
            BigDecimal mainMtrlSkuOutQty = row.getNumeric("main_mtrl_sku_out_qty");
            BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);
            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 分区：{} - 位置：{}" +
                            " - 位置可备料数：（{}-{}>={}），主料物料SKU剩余可备料数：（{}-{}>={}）,已分配：{}",
                    row.getString("mtrl_code"),
                    row.getString("main_code"), row.getString("sku_code"),
                    row.getString("lotno"), row.getString("dev_code"),
                    row.getString("sub_code"), row.getString("pos_code"),
                    totalLocMnQty, totalLocOutQty, totalLocSubQty,
                    mainMtrlSkuMnQty, mainMtrlSkuOutQty, mainMtrlSkuSubQty,
                    allotMtrlRow.getNumeric(locSubQtyKey));
            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));
            // Demand is the smaller of the location remainder and the main material's SKU
            // remainder, e.g. min(20, 35) = 20.
            BigDecimal thisPosMnQty = totalLocSubQty.min(mainMtrlSkuSubQty);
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
            List<DataRow> recLpnStockList = (List<DataRow>)recMtrlRow.getObject(key, List.class);
            if(recLpnStockList == null || recLpnStockList.size() == 0){
                logger.debug("------no recommend data ");
                continue;
            }
            for (DataRow lpnRow : recLpnStockList) {
                if(existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))){
                    continue;
                }
                // Same consumption rules as the two-pass method: LPNs are used once, demand is
                // clamped at zero, and the full LPN quantity is added to allotMtrlRow.
                if(NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)){
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }
                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                        lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"),
                        lpnRow.getString("storeloc_code"),
                        lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
                if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
                    if(4 == type){
                        insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                    } else{
                        // 绑定LPN
                        bindLpnStock(row, lpnRow, params);
                        // 塔灯货架
                        insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
                    }
                    isUpd = true;
                }
                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
                if(lpnQty.compareTo(thisPosMnQty) > 0){
                    thisPosMnQty = BigDecimal.ZERO;
                }else{
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                // 累加已分配数量
                allotMtrlRow.setNumeric(locSubQtyKey, allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
            }
            if(isUpd){
                updateBsMtrlOptFgDto(row, params);
            }
        }
        logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
        // The batch insert happens once, after all rows, and holds only tower/shelf queue rows.
        if(insertQueueList.size() > 0){
            masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
        }
    }

    /**
     * Chooses between the merged and the non-merged whole-order strategy lookup, depending on
     * whether the request carries an mo_code, and returns that strategy's int value.
     */
    private int getWholeType(DataRow params){
        if(params.existsAndNotEmpty("mo_code")){
            return wmsStrategyService.getPhasePrmWholeMoMpMergeModelStrategy(params, null, null);
        }
        return wmsStrategyService.getPhasePrmWholeMoNotMergeMpModelStrategy(params, null, null);
    }

    @Override
    protected DataRow recommend(DataRow params, DataRow row) {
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
        setRecommendCommonAttr(params, recParams);
        return wmsSmtMoRecommendService.recommend(recParams);
    }

    @Override
    protected String getMpRecDataKey(DataRowImpl row) {
        return getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code", "lotno"});
    }
}
