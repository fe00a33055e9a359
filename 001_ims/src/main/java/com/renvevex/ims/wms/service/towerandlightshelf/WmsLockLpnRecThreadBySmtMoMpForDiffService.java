/*
 * Locks recommended LPN stock against a work order's open material demand, for either a
 * smart-device (CTU) pick desk or a tower or shelf. lockLpnByRecommend fills in work-order data
 * and a recommend type, then hands off to the CTU or tower/shelf flow. getAllotMtrlDtTable builds
 * the demand rows and writes an out_one flag into params; the allot methods read that flag, so it
 * must run on the same params first. recommend builds each row's candidate query. Each allot
 * method keeps per-call state: the LPN ids already used, a running allotted quantity per key, and
 * a one-lock flag. Queue rows it collects are batch-inserted into wms_swh_queue at the end.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSmtDiffByLpnService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoMpForSmtDiffByMtrlService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsSmtMoRecommendService;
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
 * 智能工单按需建议料号绑定现有量线程
 */
public class WmsLockLpnRecThreadBySmtMoMpForDiffService extends BaseWmsLockLpnRecThreadService implements
        WmsLockLpnRecThreadInterface {


    /**
     * Returns demand rows per LPN; chosen when is_lock_mg_type_lpn is "y" or absent.
     */
    @Autowired
    protected WmsMoMpForSmtDiffByLpnService wmsMoMpForSmtDiffByLpnService;

    /**
     * Returns demand rows per material; chosen only when is_lock_mg_type_lpn is set to something
     * other than "y".
     */
    @Autowired
    protected WmsMoMpForSmtDiffByMtrlService wmsMoMpForSmtDiffByMtrlService;

    /**
     * Produces candidate LPN stock for one demand row; called from recommend.
     */
    @Autowired
    protected WmsSmtMoRecommendService wmsSmtMoRecommendService;

    /**
     * Runs in a master transaction. Tags the request with ims_type 8 and swhsrc_type 1. A
     * non-empty pickdesk_code selects recommend type 4 and the CTU flow; otherwise type 3 and the
     * tower/shelf flow. recommend later copies this recommend_type into every candidate query.
     */
    @Override
    @MasterTransactional
    public void lockLpnByRecommend(DataRow params) {

        // Works on a copy, so the keys added below never reach the caller's row.
        DataRow newParams = DataRowImpl.create();
        newParams.addAll(params);

        setMtrlOptFgOptTimes(newParams);

        // The work-order check reads newParams, so mo_code has to be filled from ref_code before
        // it.
        newParams.setString("mo_code", newParams.getString("ref_code"));

        DataRow bsMoRow = checkHelper.checkData("bs_mo", newParams, 1L);

        // A non-empty mo_grp switches the allot methods from needqty_s/mp_qty_s to
        // merge_needqty/merge_mp_qty.
        newParams.setString("mo_grp", bsMoRow.getString("mo_grp"));
        newParams.setString("phase_code", bsMoRow.getString("phase_code"));

        newParams.setInt("ims_type", 8);
        newParams.setInt("swhsrc_type", 1);

        if (newParams.existsAndNotEmpty("pickdesk_code")) {

            //智能设备料仓建议
            newParams.setInt("recommend_type", 4);
            lockLpnByRecommendForCtu(newParams);
        } else {

            //料塔或料架建议
            newParams.setInt("recommend_type", 3);
            lockLpnByRecommendForTowerOrShelf(newParams);
        }
    }

    /**
     * Picks the demand service, keeps only rows still short of demand, and attaches main-material
     * SKU totals to every returned row. Its side effect on params (out_one) decides how the allot
     * methods behave.
     */
    @Override
    protected DataTable getAllotMtrlDtTable(DataRow params) {

        DataRow queryParams = DataRowImpl.create();
        queryParams.addAll(params);
        // Set on the copy only, so the query gets the flag but params stays free of it.
        queryParams.setObject("show_uncomple", "y");

        DataTable dataTable;
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_lock_mg_type_lpn", "y"))) {

            dataTable = wmsMoMpForSmtDiffByLpnService.getMpMnMtrlDtTable(queryParams);
        } else {

            dataTable = wmsMoMpForSmtDiffByMtrlService.getMpMnMtrlDtTable(queryParams);
        }

        // A row is open only when picked is below need: need 10 and picked 10 drops out, need 10
        // and picked 4 stays.
        List<DataRowImpl> unCompList = dataTable.stream()
                .filter(row -> NumberUtils.less(row.getNumeric("mp_qty_s"), row.getNumeric("needqty_s"))
                ).collect(Collectors.toList());

        // Written into the caller's params, not the copy, because the allot methods read it from
        // there.
        params.setString("out_one", "n");

        // With nothing open, out_one "y" makes the allot methods lock one LPN even at zero demand.
        // A supplied wms_mn_mtrl_dt_table then replaces the queried rows.
        if (unCompList.isEmpty()) {
            //如果拣配小于需求的物料为空的话
            //直接获取所有物料
            params.setString("out_one", "y");
            if (params.existsAndNotEmpty("wms_mn_mtrl_dt_table")) {
                dataTable = params.getObject("wms_mn_mtrl_dt_table", DataTable.class);
            }
        } else {
            // Swaps the rows in place, so the queried table's structure is kept with only the open
            // rows.
            dataTable.clearRows();
            dataTable.addRows(unCompList);
        }

        //如果有SKU
        //则取主料SKU总需求、总出库
        DataRow mainMtrlSkuRow = getMainMtrlSkuQtyRow(params);

        // Totals are looked up by prefix plus main_code/mtrl_code/sku_code. A missing entry gives
        // zero, so a row with no SKU totals gets 0 and 0.
        dataTable.forEach(row -> {
            String key = getKey(row, "main_code", "mtrl_code", "sku_code");
            row.setNumeric("main_mtrl_sku_mn_qty", getNumberOrDefaultZero(mainMtrlSkuRow, mergeKey("main_mtrl_sku_mn_qty", key)));
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(mainMtrlSkuRow, mergeKey("main_mtrl_sku_out_qty", key)));
        });

        return dataTable;
    }


    /**
     * Allots per main material in two passes over the same shared state. Pass one honours lot and
     * SKU caps. Pass two fills what those caps held back from any LPN not yet used. type 4
     * prelocks for CTU; any other type binds stock and queues a switch job.
     */
    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable,
                                                DataRow recMtrlRow,
                                                DataRow params,
                                                int type) {

        // "y" only when getAllotMtrlDtTable found no open rows.
        boolean isOutOne = "y".equals(getStringOrDefaultBlank(params, "out_one"));
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);

        // Passed to every CTU prelock call within this method.
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        // lpn_id → "y". Shared by both passes so no LPN is bound twice.
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();

        List<DataRow> insertQueueList = new ArrayList<>();

        // Keyed by main_code only, so rows sharing a main material draw on one budget across both
        // passes.
        DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();

        // A mutable row rather than a boolean, because the forEach lambdas cannot reassign a
        // local; any key present means one LPN is already locked.
        DataRow oneLockRow = CaseSensitiveDataRowImpl.create();

        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");
        mtrlDtTable.forEach(mtrlRow -> {
            // Inside forEach, return only skips to the next row. After one out_one lock, every
            // later row ends here.
            if (!oneLockRow.isEmpty()) {
                return;
            }

            String locSubQtyKey = getKey(mtrlRow, "main_code");

            BigDecimal totalLocMnQty = params.existsAndNotEmpty("mo_grp") ? mtrlRow.getNumeric("merge_needqty") : mtrlRow.getNumeric("needqty_s");
            BigDecimal totalLocOutQty = params.existsAndNotEmpty("mo_grp") ? mtrlRow.getNumeric("merge_mp_qty") : mtrlRow.getNumeric("mp_qty_s");
            BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);

            //已经分配的剩余需求
            if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            // Example: need 100, picked 40, already allotted 30 for this main_code → 30 left to
            // allot.
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));

            //指定批次需求数量
            if (mtrlRow.exists("lotno_sub_qty")) {
                logger.debug("批次：{} 剩余数量：{}", mtrlRow.getString("lotno"), mtrlRow.getNumeric("lotno_sub_qty"));
                // Caps by the lot's remaining quantity: 30 left with lotno_sub_qty 20 → 20.
                totalLocSubQty = totalLocSubQty.min(mtrlRow.getNumeric("lotno_sub_qty"));
            }

            //如果有SKU
            if (mtrlRow.existsAndNotEmpty("sku_code")) {
                //需求数-出库数
                BigDecimal mainMtrlSkuMnQty = mtrlRow.getNumeric("main_mtrl_sku_mn_qty");
                BigDecimal mainMtrlSkuOutQty = mtrlRow.getNumeric("main_mtrl_sku_out_qty");

                BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);

                // Caps by the main-material SKU remainder, only for rows with an sku_code.
                totalLocSubQty = totalLocSubQty.min(mainMtrlSkuSubQty);
            }

            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 分区：{} - 位置：{} - 位置可备料数：（{}-{}>={}）,已分配：{}",
                    mtrlRow.getString("mtrl_code"),
                    mtrlRow.getString("main_code"),
                    mtrlRow.getString("sku_code"),
                    mtrlRow.getString("lotno"),
                    mtrlRow.getString("dev_code"),
                    mtrlRow.getString("sub_code"),
                    mtrlRow.getString("pos_code"),
                    totalLocMnQty,
                    totalLocOutQty,
                    totalLocSubQty,
                    mainAllotQtyRow.getNumeric(locSubQtyKey));
            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(mtrlRow));

            //实际分配数
            BigDecimal thisPosMnQty = totalLocSubQty;

            // Under out_one this check is skipped, so a row with zero or negative demand can still
            // lock one LPN.
            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)
                    && !isOutOne) {

                logger.debug("------跳过下一行：剩余需求<=0");
                return;
            }

            String key = getMpRecDataKey(mtrlRow);

            boolean isUpd = false;

            // Candidates are stored in recMtrlRow under getMpRecDataKey; rows without a list are
            // skipped.
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                return;
            }

            List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------no recommend data ");
                return;
            }

            //循环每一个LPN
            for (DataRow lpnRow : recLpnStockList) {

                // Skips LPNs already marked, including those marked in the other pass.
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    //如果已经绑定过了
                    continue;
                }

                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)
                        && !isOutOne) {

                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }

                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                                lpnRow.getString("lpn"),
                                lpnRow.getString("lpn_id"),
                                lpnRow.getString("lpn_qty"),
                                lpnRow.getString("storeloc_code"),
                                lpnRow.getString("sku_code"),
                                lpnRow.getString("lotno")
                        );

                //先锁定设备的
                if (lpnRow.existsAndNotEmpty("swh_dev_code")) {

                    if(4 == type){
                        insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams,existsLockMap);
                    }else {

                        bindLpnStock(mtrlRow, lpnRow, params);
                        insertWmsSwhQueue(mtrlRow, lpnRow, params, insertQueueList);
                    }

                    isUpd = true;

                }

                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                // Clamps at zero when the LPN holds more than is left: 10 left with an LPN of 30 →
                // 0.
                if (lpnQty.compareTo(thisPosMnQty) > 0) {

                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    //正常拣配
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }

                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);

                //主料SKU分配数
                mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));

                //本次是否只要一条
                if(isOutOne){
                    oneLockRow.setString("lock", "y");
                    break;
                }

            }

            // Refreshes the row's operation record only when at least one LPN with a swh_dev_code
            // was handled for it.
            if (isUpd) {
                updateBsMtrlOptFgDto(mtrlRow, params);
            }

        });//each end
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");

        logger.debug("------第二遍分配当前行主料剩余需求 - start");
        // Same steps as pass one but without the lot and SKU caps. Demand those caps held back in
        // pass one is filled here, reduced by what pass one already allotted.
        mtrlDtTable.forEach(mtrlRow -> {
            if (!oneLockRow.isEmpty()) {
                return;
            }

            String locSubQtyKey = getKey(mtrlRow, "main_code");

            BigDecimal totalLocMnQty = params.existsAndNotEmpty("mo_grp") ? mtrlRow.getNumeric("merge_needqty") : mtrlRow.getNumeric("needqty_s");
            BigDecimal totalLocOutQty = params.existsAndNotEmpty("mo_grp") ? mtrlRow.getNumeric("merge_mp_qty") : mtrlRow.getNumeric("mp_qty_s");
            BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);

            //已经分配的剩余需求
            if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));

            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 分区：{} - 位置：{} - 位置可备料数：（{}-{}>={}）,已分配：{}",
                    mtrlRow.getString("mtrl_code"),
                    mtrlRow.getString("main_code"),
                    mtrlRow.getString("sku_code"),
                    mtrlRow.getString("lotno"),
                    mtrlRow.getString("dev_code"),
                    mtrlRow.getString("sub_code"),
                    mtrlRow.getString("pos_code"),
                    totalLocMnQty,
                    totalLocOutQty,
                    totalLocSubQty,
                    mainAllotQtyRow.getNumeric(locSubQtyKey));
            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(mtrlRow));

            //实际分配数
            BigDecimal thisPosMnQty = totalLocSubQty;

            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)
                    && !isOutOne) {

                logger.debug("------跳过下一行：剩余需求<=0");
                return;
            }

            String key = getMpRecDataKey(mtrlRow);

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

            //循环每一个LPN
            for (DataRow lpnRow : recLpnStockList) {

                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    //如果已经绑定过了
                    continue;
                }

                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)
                        && !isOutOne) {

                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }

                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                        lpnRow.getString("lpn"),
                        lpnRow.getString("lpn_id"),
                        lpnRow.getString("lpn_qty"),
                        lpnRow.getString("storeloc_code"),
                        lpnRow.getString("sku_code"),
                        lpnRow.getString("lotno")
                );

                //先锁定设备的
                if (lpnRow.existsAndNotEmpty("swh_dev_code")) {

                    if(4 == type){

                        insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams,existsLockMap);
                    }else {

                        bindLpnStock(mtrlRow, lpnRow, params);
                        insertWmsSwhQueue(mtrlRow, lpnRow, params, insertQueueList);
                    }

                    isUpd = true;

                }

                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                if (lpnQty.compareTo(thisPosMnQty) > 0) {

                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    //正常拣配
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }

                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);

                //主料SKU分配数
                mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));

                //本次是否只要一条
                if(isOutOne){
                    oneLockRow.setString("lock", "y");
                    break;
                }

            }

            if (isUpd) {
                updateBsMtrlOptFgDto(mtrlRow, params);
            }

        });//each end
        logger.debug("------第二遍分配当前行主料剩余需求 - end");

        logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
        // One batch insert covers the queue rows insertWmsSwhQueue collected in both passes;
        // skipped when none were added.
        if (insertQueueList.size() > 0) {

            masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
        }
    }

    /**
     * Single-pass variant for rows with a fixed position. The budget is keyed by main_code plus
     * mtrl_code. Each row's limit is the smaller of its own remainder and the main-material SKU
     * remainder. Lock and queue steps are the same as in the two-pass variant.
     */
    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable,
                                                       DataRow recMtrlRow,
                                                       DataRow params,
                                                       int type) {

        boolean isOutOne = "y".equals(getStringOrDefaultBlank(params, "out_one"));
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);

        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();

        List<DataRow> insertQueueList = new ArrayList<>();

        // Keyed by main_code and mtrl_code, so only rows with the same pair share a budget.
        DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();

        DataRow oneLockRow = CaseSensitiveDataRowImpl.create();

        // A plain loop, so break ends the loop after an out_one lock and continue skips a row.
        for (DataRowImpl mtrlRow : mtrlDtTable.getRows()) {

            if(!oneLockRow.isEmpty()){
                break;
            }

            String locSubQtyKey = getKey(mtrlRow, "main_code", "mtrl_code");

            BigDecimal totalLocMnQty = params.existsAndNotEmpty("mo_grp") ? mtrlRow.getNumeric("merge_needqty") : mtrlRow.getNumeric("needqty_s");
            BigDecimal totalLocOutQty = params.existsAndNotEmpty("mo_grp") ? mtrlRow.getNumeric("merge_mp_qty") : mtrlRow.getNumeric("mp_qty_s");
            BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);

            //已经分配的剩余需求
            if (allotMtrlRow.notExists(locSubQtyKey)) {
                allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            // Example: need 50, picked 10, already allotted 15 for this pair → 25.
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty, allotMtrlRow.getNumeric(locSubQtyKey));

            //指定批次需求数量
            if (mtrlRow.exists("lotno_sub_qty")) {
                logger.debug("批次：{} 剩余数量：{}", mtrlRow.getString("lotno"), mtrlRow.getNumeric("lotno_sub_qty"));
                totalLocSubQty = totalLocSubQty.min(mtrlRow.getNumeric("lotno_sub_qty"));
            }

            //需求数-出库数
            BigDecimal mainMtrlSkuMnQty = mtrlRow.getNumeric("main_mtrl_sku_mn_qty");
            BigDecimal mainMtrlSkuOutQty = mtrlRow.getNumeric("main_mtrl_sku_out_qty");

            BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);

            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 分区：{} - 位置：{} - 物料可备料数：（{}-{}>={}），主料物料SKU剩余可备料数：（{}-{}>={}）,已分配：{}",
                    mtrlRow.getString("mtrl_code"),
                    mtrlRow.getString("main_code"),
                    mtrlRow.getString("sku_code"),
                    mtrlRow.getString("lotno"),
                    mtrlRow.getString("dev_code"),
                    mtrlRow.getString("sub_code"),
                    mtrlRow.getString("pos_code"),
                    totalLocMnQty,
                    totalLocOutQty,
                    totalLocSubQty,

                    mainMtrlSkuMnQty,
                    mainMtrlSkuOutQty,
                    mainMtrlSkuSubQty,

                    allotMtrlRow.getNumeric(locSubQtyKey));
            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(mtrlRow));

            //主料SKU剩余可备料数取小
            BigDecimal thisPosMnQty = totalLocSubQty.min(mainMtrlSkuSubQty);

            // As in the two-pass variant, out_one lets a zero-demand row lock one LPN.
            if(NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)
                    && !isOutOne){

                logger.debug("------跳过下一行：剩余需求<=0");
                continue;
            }

            String key = getMpRecDataKey(mtrlRow);

            boolean isUpd = false;

            if(recMtrlRow.notExistsOrIsNull(key)){
                logger.debug("------no recommend data ");
                continue;
            }

            List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
            if(recLpnStockList == null || recLpnStockList.size() == 0){
                logger.debug("------no recommend data ");
                continue;
            }

            //循环每一个LPN
            for(DataRow lpnRow : recLpnStockList){

                if(existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))){
                    //如果已经绑定过了
                    continue;
                }

                if(NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)
                        && !isOutOne){

                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }

                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                        lpnRow.getString("lpn"),
                        lpnRow.getString("lpn_id"),
                        lpnRow.getString("lpn_qty"),
                        lpnRow.getString("storeloc_code"),
                        lpnRow.getString("sku_code"),
                        lpnRow.getString("lotno")
                );

                //先锁定设备的
                if(lpnRow.existsAndNotEmpty("swh_dev_code")){

                    if(4 == type){

                        insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams,existsLockMap);
                    }else {

                        bindLpnStock(mtrlRow, lpnRow, params);
                        insertWmsSwhQueue(mtrlRow, lpnRow, params, insertQueueList);
                    }

                    isUpd = true;

                }

                existsLpnRow.setString(lpnRow.getString("lpn_id"),"y");

                // Clamps the remainder at zero when the LPN holds more than is left.
                if(lpnQty.compareTo(thisPosMnQty) > 0){

                    thisPosMnQty = BigDecimal.ZERO;
                }else {
                    //正常拣配
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }

                logger.debug("------剩余可备料数量:{} ",thisPosMnQty);

                //主料物料分配数
                allotMtrlRow.setNumeric(locSubQtyKey, allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));

                //本次是否只要一条
                if(isOutOne){
                    oneLockRow.setString("lock", "y");
                    break;
                }

            }

                // Refreshes the row's operation record only after a device-backed LPN was handled.
                if(isUpd){
                        updateBsMtrlOptFgDto(mtrlRow, params);
                }
        }//each end

        logger.debug("------本次锁定LPN数量:{}条 ",insertQueueList.size());
        if(insertQueueList.size() > 0){

            // Only queue rows from the non-CTU path are in this list.
            masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
        }
    }


    /**
     * Builds a candidate-LPN query for one demand row: the work order from ref_code, the row's
     * material, location, SKU and lot, and the recommend_type set in lockLpnByRecommend.
     */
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


        // Adds the shared attributes from params before the query goes to
        // wmsSmtMoRecommendService.
        setRecommendCommonAttr(params, recParams);

        return wmsSmtMoRecommendService.recommend(recParams);
    }
}
