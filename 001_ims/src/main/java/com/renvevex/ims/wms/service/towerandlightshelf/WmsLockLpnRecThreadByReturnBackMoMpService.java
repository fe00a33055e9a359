/*
 * Locks LPNs (license-plate stock units) for MO return-material requests bound for tower or
 * light-shelf storage, or for a CTU pick desk when one is given. lockLpnByRecommend builds a
 * private copy of the request, looks up the MO's phase and delegates to either the CTU or the
 * tower/shelf flow of the base service. This class supplies the base service's hooks: the material
 * demand table, the per-row call to the MO return recommendation service, and two strategies that
 * spread the recommended LPNs over demand rows. Both strategies lock each LPN at most once per
 * call, either as CTU prelocks (type 4) or as LPN bindings plus outbound queue rows saved in one
 * bulk insert at the end.
 */
package com.renvevex.ims.wms.service.towerandlightshelf;

import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.common.service.wms.mompmanage.WmsReturnBackMoCountService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsReturnBackMoRecommendService;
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
 * MO退料 到塔和轻货位时执行锁定LPN线程
 */
public class WmsLockLpnRecThreadByReturnBackMoMpService extends BaseWmsLockLpnRecThreadService implements WmsLockLpnRecThreadInterface {

    /**
     * MO退料推荐对象
     */
    @Autowired
    protected WmsReturnBackMoRecommendService wmsReturnBackMoRecommendService;

    /**
     * Supplies the demand table that getAllotMtrlDtTable starts from.
     */
    @Autowired
    protected WmsReturnBackMoCountService wmsReturnBackMoCountService;

    /**
     * Runs in one master transaction, so the bs_mo check, the LPN bindings, prelocks and queue
     * inserts made further down the call chain commit or roll back together.
     */
    @Override
    @MasterTransactional
    public void lockLpnByRecommend(DataRow params) {
        // Works on a copy so the flags and codes set below stay out of the caller's row; addAll
        // copies the entries into a new row.
        DataRow newParams = DataRowImpl.create();
        newParams.addAll(params);
        newParams.setString("is_merge_lotno", "n");
        setMtrlOptFgOptTimes(newParams);

        // The request's ref_code serves as both the MO code and the mn_code for the bs_mo check
        // and the steps that follow.
        newParams.setString("mo_code", newParams.getString("ref_code"));
        newParams.setString("mn_code", newParams.getString("ref_code"));
        // checkData is handed the copy, including the mo_code just set; the row it returns is the
        // only source of phase_code here.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", newParams, 1L);
        newParams.setString("phase_code", bsMoRow.getString("phase_code"));
        newParams.setInt("ims_type", 19);
        newParams.setInt("swhsrc_type", 1);

        // Only a non-empty pickdesk_code selects the CTU flow; a missing or empty one falls
        // through to the tower/shelf flow with recommend_type 3.
        if (newParams.existsAndNotEmpty("pickdesk_code")) {
            // 选择了配送台号时执行CTU推荐
            newParams.setInt("recommend_type", 4);

            lockLpnByRecommendForCtu(newParams);

        } else {
            // 否则执行塔或轻货架推荐
            newParams.setInt("recommend_type", 3);

            lockLpnByRecommendForTowerOrShelf(newParams);

        }
    }

    /**
     * Fetches the MO return demand rows and passes the same table object to
     * wmsGetMtrlMpTableDataApi before returning it, so any changes that call makes to the table
     * are what the allocation methods receive.
     */
    @Override
    protected DataTable getAllotMtrlDtTable(DataRow params) {
        DataTable mnMtrlTable = wmsReturnBackMoCountService.getWmsMnMpMtrlDtTable(params);

        wmsGetMtrlMpTableDataApi(params, mnMtrlTable);

        return mnMtrlTable;

    }

    /**
     * Two-pass allocation. Pass one serves rows that ask for a specific SKU or lot, against that
     * SKU/lot's remaining quantity. Pass two serves every row against its main-material remaining
     * quantity, net of what pass one already allotted. Pass one runs first so that specific
     * requests get first pick of the recommended LPNs.
     */
    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {

        // Clears mo_grp on the caller's params before the snapshot below, so both the binding
        // calls and the CTU prelocks see it as null.
        params.setNull("mo_grp");
        // The CTU prelock calls get this snapshot, taken once, instead of the live params.
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);

        // 新增的物料锁定LPN信息
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        // Set of lpn_id values already used in either pass; an LPN listed under several rows'
        // recommendations is therefore locked at most once.
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        // 新增的SWH出库队列数据集
        List<DataRow> insertQueueList = new ArrayList<>();

        // 记录已分配的物料数量
        DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();

        // 第一步：分配当前行下主料SKU、Lotno匹配的物料
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");
        // Shared tally of quantities allotted per key. Keys on (mn_code, main_code) are read back
        // in pass two. Example: a SKU row needing 30 that takes a 50-unit LPN adds 50 under its
        // main key, so a main demand of 80 with 0 out leaves 80-0-50=30 for pass two.
        mtrlDtTable.forEach(row->{

            // Rows with neither SKU nor lot are left entirely to pass two.
            if (row.existsAndNotEmpty("sku_code") || row.existsAndNotEmpty("lotno")) {

                // 需求数量小于等于0不继续往下处理
                if (row.getNumeric("tn_qty_s").compareTo(BigDecimal.ZERO) <= 0) {
                    logger.debug("------跳过下一行：tn_qty_s需求<=0。{}", CoreUtils.objectToJson(row));
                    return ;
                }
                // The running total per (mn_code, main_code) that pass two deducts.
                String locSubQtyKey = getKey(row, "mn_code", "main_code");
                if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                    mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
                }

                BigDecimal locMnQty = row.getNumeric("sku_mn_qty");
                BigDecimal locOutQty = row.getNumeric("out_qty");
                BigDecimal thisPosMnQty = locMnQty.subtract(locOutQty);

                // Per SKU/lot tally, so several rows sharing the same mn, main, material, SKU and
                // lot draw from one remaining quantity instead of each counting it afresh.
                String mainMtrlSkuKey = getKey(row, "mn_code", "main_code", "mtrl_code", "sku_code", "lotno");
                if (mainAllotQtyRow.notExists(mainMtrlSkuKey)) {
                    mainAllotQtyRow.setNumeric(mainMtrlSkuKey, BigDecimal.ZERO);
                }
                BigDecimal allotMainMtrlSkuQty = mainAllotQtyRow.getNumeric(mainMtrlSkuKey);
                // Remaining need is sku_mn_qty minus out_qty minus what earlier rows with the same
                // key got. Example: 100-20-50 leaves 30.
                thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMainMtrlSkuQty);

                logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 可备料数：（{}-{}>={}）,已分配：{}",
                        row.getString("mtrl_code"), row.getString("main_code"), row.getString("sku_code"), row.getString("lotno"),
                        locMnQty, locOutQty, thisPosMnQty, allotMainMtrlSkuQty);
                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                    logger.debug("------跳过下一行：剩余需求<=0");
                    return ;
                }

                // 获取LPN推荐物料KEY
                String key = getMpRecDataKey(row);

                boolean isUpd = false;
                // 物料没有推荐数据，跳过
                if (recMtrlRow.notExistsOrIsNull(key)) {
                    logger.debug("------no recommend data ");
                    return ;
                }

                // 如果物料有推荐结果，则获取物料推荐结果来锁定LPN
                List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
                // 找不到可用的LPN，跳过下一条
                if (recLpnStockList == null || recLpnStockList.size() == 0) {
                    logger.debug("------no recommend data ");
                    return ;
                }

                for (DataRow lpnRow : recLpnStockList) {
                    // Skips LPNs already taken by an earlier row or pass, and moves on to the next
                    // candidate.
                    if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                        continue;
                    }

                    // 需求数量小于等于0不继续往下处理
                    if (BigDecimal.ZERO.compareTo(thisPosMnQty) >= 0) {
                        logger.debug("------跳过下一行："+ "剩余需求<=0");
                        break;
                    }

                    BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");

                    logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                            lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"), lpnRow.getString("storeloc_code"),
                            lpnRow.getString("sku_code"), lpnRow.getString("lotno")
                    );
                    // 锁定LPN
                    if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
                        // Type 4 creates a CTU prelock with its own queue handling. It is not
                        // given insertQueueList, so on this branch that list stays empty and the
                        // bulk insert at the end never runs.
                        if (4 == type) {
                            // 生成预占数据及队列
                            insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                        } else {
                            // Binding and queueing happen row by row, but the queue rows are only
                            // collected here and written together after both passes.
                            bindLpnStock(row, lpnRow, params);
                            // 生成出库队列数据
                            insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
                        }

                        // LPNs without a swh_dev_code still count toward the need and are marked
                        // used below, but no lock or queue row is created for them, and they do
                        // not set isUpd.
                        isUpd = true;
                    }

                    // Marked after the device check, so a skipped device-less LPN also can't be
                    // picked by a later row.
                    existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                    // 剩余需求小于当前LPN剩余数量，当前物料备足
                    if (lpnQty.compareTo(thisPosMnQty) > 0 ) {
                        // The whole LPN is taken even when it exceeds the need. Example: need 30
                        // and an LPN of 50 leaves 0 here, while the tallies below still grow by
                        // the full 50.
                        thisPosMnQty = BigDecimal.ZERO;
                    } else {
                        thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                    }
                    logger.debug("------剩余可备料数量:{} ", thisPosMnQty);

                    // Both tallies grow by the full LPN quantity, not by the part that covered the
                    // need.
                    mainAllotQtyRow.setNumeric(locSubQtyKey,
                            mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
                    mainAllotQtyRow.setNumeric(mainMtrlSkuKey, mainAllotQtyRow.getNumeric(mainMtrlSkuKey).add(lpnQty));
                }


                // 行物料已锁定LPN的情况下，修改物料数据
                if (isUpd) {
                    // Only rows that got at least one LPN with a device are updated.
                    updateBsMtrlOptFgDto(row, params);
                }
            }
        });
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");

        // 第二步：分配备料推荐其他需求的物料
        logger.debug("------第二遍分配当前行主料剩余需求 - start");
        // Pass two covers every row with a positive tn_qty_s, including SKU/lot rows from pass
        // one; what they already received is deducted through the main key.
        mtrlDtTable.forEach(row->{

            // 需求数量小于等于0不继续往下处理
            if (row.getNumeric("tn_qty_s").compareTo(BigDecimal.ZERO) <= 0) {
                logger.debug("------跳过下一行：tn_qty_s需求<=0。{}", CoreUtils.objectToJson(row));
                return ;
            }

            String locSubQtyKey = getKey(row,"mn_code", "main_code");
            if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }

            // Here the need is measured on the main material: tn_qty_s minus out_main_qty, not the
            // SKU-level sku_mn_qty.
            BigDecimal locMnQty = row.getNumeric("tn_qty_s");
            BigDecimal locOutQty = row.getNumeric("out_main_qty");
            BigDecimal thisPosMnQty = locMnQty.subtract(locOutQty);

            // Same key as locSubQtyKey, so this reads the pass-one total plus whatever earlier
            // pass-two rows added.
            String mainKey = getKey(row, "mn_code", "main_code");
            if (mainAllotQtyRow.notExists(mainKey)) {
                mainAllotQtyRow.setNumeric(mainKey, BigDecimal.ZERO);
            }
            BigDecimal allotMainQty = mainAllotQtyRow.getNumeric(mainKey);

            // Example: tn_qty_s 80, out_main_qty 0 and 50 already allotted leave 30 to fill from
            // this row's recommendations.
            thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMainQty);

            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 主料可备料数：（{}-{}>={}）,已分配：{}",
                    row.getString("mtrl_code"), row.getString("main_code"), row.getString("sku_code"), row.getString("lotno"),
                    locMnQty, locOutQty, thisPosMnQty, allotMainQty);
            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                logger.debug("------跳过下一行：剩余需求<=0");
                return ;
            }

            // 获取LPN推荐物料KEY
            String key = getMpRecDataKey(row);

            boolean isUpd = false;
            // 物料没有推荐数据，跳过
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                return ;
            }

            // 如果物料有推荐结果，则获取物料推荐结果来锁定LPN
            List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
            // 找不到可用的LPN，跳过下一条
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------no recommend data ");
                return ;
            }

            for (DataRow lpnRow : recLpnStockList) {
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    continue;
                }

                // 需求数量小于等于0不继续往下处理
                if (BigDecimal.ZERO.compareTo(thisPosMnQty) >= 0) {
                    logger.debug("------跳过下一行："+ "剩余需求<=0");
                    break;
                }

                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");

                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                        lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"), lpnRow.getString("storeloc_code"),
                        lpnRow.getString("sku_code"), lpnRow.getString("lotno")
                );
                // 锁定LPN
                if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
                    if (4 == type) {
                        // 生成预占数据及队列
                        insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                    } else {
                        bindLpnStock(row, lpnRow, params);
                        // 生成出库队列数据
                        insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
                    }

                    isUpd = true;
                }

                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                // 剩余需求小于当前LPN剩余数量，当前物料备足
                if (lpnQty.compareTo(thisPosMnQty) > 0 ) {
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);

                // Only the main tally is updated in this pass; the SKU/lot keys are no longer
                // read.
                mainAllotQtyRow.setNumeric(locSubQtyKey,
                        mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
            }


            // 行物料已锁定LPN的情况下，修改物料数据
            if (isUpd) {
                updateBsMtrlOptFgDto(row, params);
            }
        });
        logger.debug("------第二遍分配当前行主料剩余需求 - end");


        logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
        // Nothing is written when no LPN was bound, which is always the case for type 4.
        if (insertQueueList.size() > 0) {
            // 保存出库队列
            masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
        }
    }

    /**
     * Single-pass allocation in which each row is served by its material/SKU/lot need alone, with
     * no main-material pass; the LPN dedupe, locking branches and final queue insert work as in
     * the two-pass method.
     */
    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        // Same mo_grp clearing and snapshot order as in the two-pass method.
        params.setNull("mo_grp");

        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);

        // 新增的物料锁定LPN信息
        DataRow existsLockMap = CaseSensitiveDataRowImpl.create();
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        // 新增的SWH出库队列数据集
        List<DataRow> insertQueueList = new ArrayList<>();

        // 记录按物料/SKU/批次分组已扣减的物料数量
        DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();

        // 分物料生成备料数据
        for (DataRowImpl row : mtrlDtTable.getRows()) {
            // 需求数量小于等于0不继续往下处理
            if (row.getNumeric("tn_qty").compareTo(BigDecimal.ZERO) <= 0) {
                logger.debug("------跳过下一行：tn_qty需求<=0。{}", CoreUtils.objectToJson(row));
                continue;
            }

            // Rows with the same material, SKU and lot share one tally, so a second such row only
            // gets what the first left. Example: sku_mn_qty 100, out_qty 20 and 60 allotted to an
            // earlier row leave 20.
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
                    row.getString("mtrl_code"), row.getString("sku_code"), row.getString("lotno"),
                    locMnQty, locOutQty, thisPosMnQty, allotMtrlQty);

            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));

            // 当前物料SKU批次已分配数量也需扣减
            thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMtrlQty);

            // Rows already covered by earlier rows are skipped before the recommendation list is
            // read.
            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                logger.debug("------跳过下一行：剩余需求<=0");
                continue;
            }


            // 获取LPN推荐物料KEY
            String key = getMpRecDataKey(row);

            boolean isUpd = false;
            // 物料没有推荐数据，跳过
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                continue;
            }

            // 如果物料有推荐结果，则获取物料推荐结果来锁定LPN
            List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
            // 找不到可用的LPN，跳过下一条
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------no recommend data ");
                continue;
            }

            // Candidates are taken in list order until the need reaches zero, so a row can be
            // over-covered by the last LPN it takes.
            for (DataRow lpnRow : recLpnStockList) {
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    continue;
                }

                // 需求数量小于等于0不继续往下处理
                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                    logger.debug("------跳过下一行："+ "剩余需求<=0");
                    break;
                }

                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");

                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                        lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"), lpnRow.getString("storeloc_code"),
                        lpnRow.getString("sku_code"), lpnRow.getString("lotno")
                );
                // 锁定LPN
                if (lpnRow.existsAndNotEmpty("swh_dev_code")) {
                    if (4 == type) {
                        // 生成预占数据及队列
                        insertBsAgvCtuPrelockAndQueue(lpnRow, addLockParams, existsLockMap);
                    } else {
                        bindLpnStock(row, lpnRow, params);
                        // 生成出库队列数据
                        insertWmsSwhQueue(row, lpnRow, params, insertQueueList);
                    }

                    isUpd = true;
                }

                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                // 剩余需求小于当前LPN剩余数量，当前物料备足
                if (lpnQty.compareTo(thisPosMnQty) > 0 ) {
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);

                // Adds the full LPN quantity, so later rows with the same key see any overshoot as
                // already allotted.
                allotMtrlRow.setNumeric(locSubQtyKey,
                        allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
            }

            // 行物料已锁定LPN的情况下，修改物料数据
            if (isUpd) {
                updateBsMtrlOptFgDto(row, params);
            }
        }


        // Queue rows come only from the non-CTU branch; the CTU prelocks are handled by
        // insertBsAgvCtuPrelockAndQueue.
        logger.debug("------本次锁定LPN数量:{}条 ", insertQueueList.size());
        if (insertQueueList.size() > 0) {
            // 保存出库队列
            masterDaoHelper.insertTable("wms_swh_queue", insertQueueList);
        }
    }


    /**
     * 调用MO退料推荐接口，返回推荐结果
     * @param params 业务参数
     * @param row 当前备料行对象，提供物料、主料、SKU、批次等推荐条件
     * @return 返回推荐数据
     */
    @Override
    protected DataRow recommend(DataRow params, DataRow row) {
        // Starts from an empty row, so only the fields set here and by setRecommendCommonAttr
        // reach the recommendation service; nothing else from params is passed on.
        DataRow recParams = DataRowImpl.create();
        recParams.setString("org_code", params.getString("org_code"));
        recParams.setString("mo_code", params.getString("ref_code"));
        recParams.setString("mtrl_code", row.getString("mtrl_code"));
        recParams.setString("main_code", row.getString("main_code"));
        recParams.setString("sku_code", row.getString("sku_code"));
        recParams.setString("lotno", row.getString("lotno"));
        // Supplier filter comes from the row's sup_code through getStringOrDefaultBlank rather
        // than a plain getString.
        recParams.setString("led_sup_code", getStringOrDefaultBlank(row, "sup_code"));
        recParams.setInt("recommend_type", params.getInt("recommend_type"));
        // Common attributes are added after the row-specific fields; on a clash the value written
        // last is the one the service sees.
        setRecommendCommonAttr(params, recParams);

        // The returned row is used as-is; this method does no reshaping or validation of the
        // recommendation result.
        return wmsReturnBackMoRecommendService.recommend(recParams);
    }

}
