/*
 * Mock tower-light variant of the recommendation-based LPN locking service: it forces a fixed set
 * of recommendation parameters for a manufacturing order and then hands allocation to the
 * inherited mock recommendation flow. Its two allocation overrides turn a table of material demand
 * rows and a map of recommended LPN stock lists into a table of LPN rows to lock. In each pass,
 * the remaining demand per key is computed, and unused recommended LPNs are claimed until that
 * demand reaches zero. The result is stored in params under "lock_mp_lpn_stock_data_table". With
 * out_one set to "y", both overrides stop after the first LPN claimed.
 */
package com.renvevex.ims.wms.service.mockdata;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.mompmanage.WmsLockLpnRecThreadInterface;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByUniversalMoMpForDiffService;

import java.math.BigDecimal;
import java.util.List;

/**
 * 模拟数据，塔灯
 */
public class WmsMockMpThreadByUniversalMoMpForDiffService extends WmsLockLpnRecThreadByUniversalMoMpForDiffService implements WmsLockLpnRecThreadInterface {

    /**
     * Builds a working copy of params, resolves the order's bs_mo row from ref_code, fixes the
     * recommendation settings, and runs lockLpnByRecommendForMock on the copy. Every key of the
     * copy, including anything the mock run adds, is then merged back into the caller's params.
     */
    @Override
    public void lockLpnByRecommend(DataRow params) {
        // A separate row is used so that keys set here and during the run reach the caller only
        // through the final addAll, after the run finishes.
        DataRow newParams = DataRowImpl.create();
        newParams.addAll(params);

        setMtrlOptFgOptTimes(newParams);

        // checkData receives the order code as mo_code, because the check looks up bs_mo by that
        // key; the caller supplies it as ref_code.
        newParams.setString("mo_code", newParams.getString("ref_code"));
        DataRow bsMoRow = checkHelper.checkData("bs_mo", newParams, 1L);

        // mo_grp copied here later decides whether allocation reads the merged quantity fields
        // (merge_needqty, merge_mp_qty) or the per-row ones (needqty_s, mp_qty_s).
        newParams.setString("mo_grp", bsMoRow.getString("mo_grp"));
        newParams.setString("phase_code", bsMoRow.getString("phase_code"));

        // Fixed values for ims_type, swhsrc_type and recommend_type; they are set unconditionally
        // and overwrite any values the caller passed in.
        newParams.setInt("ims_type", 8);

        newParams.setInt("swhsrc_type", 1);

        newParams.setInt("recommend_type", 6);

        // 调用 推荐
        lockLpnByRecommendForMock(newParams);

        // Copies results back into the caller's row; keys the caller already had are overwritten
        // by the copy's values.
        params.addAll(newParams);
    }

    /**
     * Delegates unchanged to the parent; the override adds no behaviour.
     */
    @Override
    protected DataTable getAllotMtrlDtTable(DataRow params) {
        return super.getAllotMtrlDtTable(params);
    }

    /**
     * Builds the material/main/SKU/lot key that is stamped onto each claimed LPN as mtrl_mn_key.
     * Two demand rows that differ only in device or workstation therefore share this key.
     */
    public String getMtrlMnKey(DataRowImpl row) {
        return BsUtils.getKey(row, "mtrl_code", "main_code", "sku_code", "lotno");
    }

    /**
     * Allocation in two passes over the same demand table, sharing state between them:
     * existsLpnRow, so an LPN is never claimed twice, and mainAllotQtyRow, a running claimed
     * quantity per main_code key. Pass one serves only rows that ask for a specific SKU or lot, so
     * they take the recommended stock first. Pass two serves every row against what is left. The
     * type argument is not read here.
     */
    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        DataTable lockMpLpnStockTable = new DataTable();

        // When out_one is "y", rows with no remaining demand are still processed, and the first
        // LPN claimed ends both passes.
        boolean isOutOne = "y".equals(getStringOrDefaultBlank(params, "out_one"));

        // 参数行
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);

        // 已分配LPN
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        // 主料已分配数量
        DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();

        // 完成一次锁定
        DataRow oneLockRow = CaseSensitiveDataRowImpl.create();

        // 先按SKU、批次，进行分配处理
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");
        // Inside this lambda, return only skips to the next demand row; the whole pass cannot be
        // stopped from here. Hence the oneLockRow flag is checked at the top of each iteration.
        mtrlDtTable.forEach(row -> {

            // oneLockRow is a mutable row rather than a boolean, because locals captured by the
            // lambda must be effectively final. Any entry in it means one LPN was already claimed
            // in out_one mode.
            if (!oneLockRow.isEmpty()) {
                return;
            }

            // 是否存在 SKU 或批次
            if (row.existsAndNotEmpty("sku_code") || row.existsAndNotEmpty("lotno")) {
                // The counter key is built from main_code only, so every demand row with the same
                // main_code draws on one shared claimed total.
                String locSubQtyKey = getKey(row, "main_code");
                // 需求量
                BigDecimal totalLocMnQty = params.existsAndNotEmpty("mo_grp") ? row.getNumeric("merge_needqty") : row.getNumeric("needqty_s");
                // 出库量
                BigDecimal totalLocOutQty = params.existsAndNotEmpty("mo_grp") ? row.getNumeric("merge_mp_qty") : row.getNumeric("mp_qty_s");
                // 剩余量
                BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);
                // Creates the counter at zero the first time a key is seen, so the subtraction
                // below always finds a value.
                if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                    mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
                }
                // Remaining = need - out - already claimed for this main_code. Example: need 100,
                // out 30, claimed 50 gives 20.
                totalLocSubQty = NumberUtils.subtract(totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));
                // region 最小批次数
                if (row.exists("lotno_sub_qty")) {
                    logger.debug("批次：{} 剩余数量：{}", row.getString("lotno"), row.getNumeric("lotno_sub_qty"));
                    // When the row carries a per-lot remaining quantity, demand is capped by it.
                    // For example, 20 with lotno_sub_qty 12 becomes 12.
                    totalLocSubQty = totalLocSubQty.min(row.getNumeric("lotno_sub_qty"));
                }
                // endregion
                // region 最小SKU数
                if (row.existsAndNotEmpty("sku_code")) {
                    // A row with a SKU is also capped by the main-material SKU remaining, computed
                    // as main_mtrl_sku_mn_qty minus main_mtrl_sku_out_qty.
                    BigDecimal mainMtrlSkuMnQty = row.getNumeric("main_mtrl_sku_mn_qty");
                    // 物料主料SKU出库量
                    BigDecimal mainMtrlSkuOutQty = row.getNumeric("main_mtrl_sku_out_qty");
                    // 物料主料SKU剩余量算
                    BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);
                    totalLocSubQty  = totalLocSubQty.min(mainMtrlSkuSubQty);
                }
                // endregion
                logger.debug("------物料备料列表行：" +
                                "物料:{}" +
                                " - 主料:{}" +
                                " - SKU:{}" +
                                " - 批次:{}" +
                                " - 设备：{}" +
                                " - 工序：{}" +
                                " - 工位：{}" +
                                " - 工位可备料数：（{}-{}>={}）,已分配：{}",
                        row.getString("mtrl_code"),
                        row.getString("main_code"),
                        row.getString("sku_code"),
                        row.getString("lotno"),
                        row.getString("dev_code"),
                        row.getString("wp_code"),
                        row.getString("wu_code"),
                        totalLocMnQty,
                        totalLocOutQty,
                        totalLocSubQty,
                        mainAllotQtyRow.getNumeric(locSubQtyKey)
                );
                logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));

                // 当前工位总剩余可用数量
                BigDecimal thisPosMnQty = totalLocSubQty;
                // Without out_one, a row whose demand is already covered is skipped before its
                // recommendations are examined.
                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne) {
                    logger.debug("------跳过下一行：剩余需求<=0");
                    return;
                }

                // KEY
                String key = getMpRecDataKey(row);
                // 物料-主料-SKU-批次（控制主料汇总 SKU、批次）
                String mtrlMnKey = getMtrlMnKey(row);

                // 1.判断是否存在 推荐数据
                if (recMtrlRow.notExistsOrIsNull(key)) {
                    // Recommendations are keyed by getMpRecDataKey of the demand row; a row with
                    // no entry, or a null entry, gets nothing.
                    logger.debug("------no recommend data ");
                    return;
                }

                // 2.得到推荐的锁定数据
                List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
                if (recLpnStockList == null || recLpnStockList.size() == 0) {
                    logger.debug("------no recommend data ");
                    return;
                }

                // 3. 循环数据，得到已分配数量
                for (DataRow lpnRow : recLpnStockList) {
                    // 跳过已经分配的lpn
                    if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                        // LPNs claimed earlier, by another row or in this same pass, are skipped,
                        // so each lpn_id appears at most once in the result.
                        continue;
                    }

                    // Here return ends this row's LPN loop (the same as break), since the loop
                    // sits inside the forEach lambda.
                    if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne) {
                        logger.debug("------跳过下一行：剩余需求<=0");
                        return;
                    }

                    // 数量
                    BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                    logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                            lpnRow.getString("lpn"),
                            lpnRow.getString("lpn_id"),
                            lpnRow.getString("lpn_qty"),
                            lpnRow.getString("storeloc_code"),
                            lpnRow.getString("sku_code"),
                            lpnRow.getString("lotno")
                    );

                    // 复制主料
                    BsUtils.copyNotBlankValue(row, lpnRow, "main_code");

                    // 物料-主料-SKU-批次
                    lpnRow.setString("mtrl_mn_key", mtrlMnKey);

                    // The LPN row itself is mutated, with main_code and mtrl_mn_key set, and then
                    // added. This means the list in recMtrlRow sees the same changes, and the
                    // elements must be DataRowImpl instances for the cast to succeed.
                    lockMpLpnStockTable.add((DataRowImpl) lpnRow);

                    // 已分配LPN
                    existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                    // 扣减工位可用数量
                    if (lpnQty.compareTo(thisPosMnQty) > 0) {
                        // Remaining demand is clamped at zero, but the counter update below adds
                        // the full lpn_qty. Example: remaining 5 with an LPN of 10 leaves 0 here,
                        // while the main_code total grows by 10, which lowers remaining demand for
                        // later rows with that main_code.
                        thisPosMnQty = BigDecimal.ZERO;
                    } else {
                        thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                    }
                    logger.debug("------剩余可备料数量:{} ", thisPosMnQty);

                    // 已分配控制
                    mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));

                    // In out_one mode, the flag is set and this row ends. The flag then makes
                    // every later row in both passes return at once.
                    if (isOutOne) {
                        oneLockRow.setString("lock", "y");
                        return;
                    }
                }
            }
        });
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");

        // 再按主料，进行分配处理
        logger.debug("------第二遍分配当前行主料剩余需求 - start");
        // Second pass over all rows, with or without a SKU or lot, and with no lot or SKU caps.
        // Because it reuses the pass-one counters and used-LPN set, stock already claimed for a
        // main_code lowers what is left here.
        mtrlDtTable.forEach(row -> {
            if (!oneLockRow.isEmpty()) {
                return;
            }

            // Same main_code key as pass one, so pass-one claims count against this row's
            // remaining demand.
            String locSubQtyKey = getKey(row, "main_code");
            // 需求量
            BigDecimal totalLocMnQty = params.existsAndNotEmpty("mo_grp") ? row.getNumeric("merge_needqty") : row.getNumeric("needqty_s");
            // 出库量
            BigDecimal totalLocOutQty = params.existsAndNotEmpty("mo_grp") ? row.getNumeric("merge_mp_qty") : row.getNumeric("mp_qty_s");
            // 剩余量
            BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);
            if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));

            logger.debug("------物料备料列表行：" +
                            "物料:{}" +
                            " - 主料:{}" +
                            " - SKU:{}" +
                            " - 批次:{}" +
                            " - 设备：{}" +
                            " - 工序：{}" +
                            " - 工位：{}" +
                            " - 工位可备料数：（{}-{}>={}）,已分配：{}",
                    row.getString("mtrl_code"),
                    row.getString("main_code"),
                    row.getString("sku_code"),
                    row.getString("lotno"),
                    row.getString("dev_code"),
                    row.getString("wp_code"),
                    row.getString("wu_code"),
                    totalLocMnQty,
                    totalLocOutQty,
                    totalLocSubQty,
                    mainAllotQtyRow.getNumeric(locSubQtyKey)
            );
            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));

            // 当前工位总剩余可用数量
            BigDecimal thisPosMnQty = totalLocSubQty;
            // Example: need 100, out 30, with 70 claimed in pass one for this main_code; remaining
            // is 0 and the row is skipped unless out_one is set.
            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne) {
                logger.debug("------跳过下一行：剩余需求<=0");
                return;
            }

            // KEY
            String key = getMpRecDataKey(row);
            // 物料-主料-SKU-批次
            String mtrlMnKey = getMtrlMnKey(row);

            // 1.判断是否存在 推荐数据
            if (recMtrlRow.notExistsOrIsNull(key)) {
                // Rows with no recommendation entry are passed over without touching any counter.
                logger.debug("------no recommend data ");
                return;
            }

            // 2.得到推荐的锁定数据
            List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------no recommend data ");
                return;
            }

            // 3. 循环数据，得到已分配数量
            for (DataRow lpnRow : recLpnStockList) {

                // 跳过已经分配的lpn
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    continue;
                }

                // This is a plain break: the LPN loop ends, and the forEach goes on to the next
                // demand row.
                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne) {
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }

                // 数量
                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                        lpnRow.getString("lpn"),
                        lpnRow.getString("lpn_id"),
                        lpnRow.getString("lpn_qty"),
                        lpnRow.getString("storeloc_code"),
                        lpnRow.getString("sku_code"),
                        lpnRow.getString("lotno")
                );

                // 复制主料
                BsUtils.copyNotBlankValue(row, lpnRow, "main_code");

                // 物料-主料-SKU-批次
                lpnRow.setString("mtrl_mn_key", mtrlMnKey);

                // As in pass one, the recommended row object itself is stamped and added, so it
                // must be a DataRowImpl.
                lockMpLpnStockTable.add((DataRowImpl) lpnRow);

                // 已分配LPN
                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                // 扣减工位可用数量
                if (lpnQty.compareTo(thisPosMnQty) > 0) {
                    // Clamps the row's remaining demand at zero, while the shared counter below
                    // still grows by the full LPN quantity.
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);

                // 已分配控制
                mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));

                // The out_one flag stops the remaining rows of this pass through the check at its
                // start.
                if (isOutOne) {
                    oneLockRow.setString("lock", "y");
                    break;
                }
            }
        });
        logger.debug("------第二遍分配当前行主料剩余需求 - end");

        logger.debug("------本次锁定LPN数量:{}条 ", lockMpLpnStockTable.size());

        // The caller reads the claimed LPNs from this key; when nothing matched, the stored table
        // is empty rather than absent.
        params.setObject("lock_mp_lpn_stock_data_table", lockMpLpnStockTable);
    }

    /**
     * Single-pass allocation used when a point is given. Here, claimed totals are counted per
     * main_code plus mtrl_code, so different materials under one main_code keep separate totals.
     * Every row's demand is also capped by its main-material SKU remaining, whether or not the row
     * names a SKU. A plain for loop is used, so continue and break act on the rows directly. The
     * type argument is not read here.
     */
    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        DataTable lockMpLpnStockTable = new DataTable();

        boolean isOutOne = "y".equals(getStringOrDefaultBlank(params, "out_one"));

        // 参数行
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);

        // 已分配LPN
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        // 物料已分配数量
        DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();

        // 完成一次锁定
        DataRow oneLockRow = CaseSensitiveDataRowImpl.create();

        for (DataRowImpl row : mtrlDtTable.getRows()) {
            // After an out_one claim, the outer loop ends at once, so exactly one LPN is returned.
            if (!oneLockRow.isEmpty()) {
                break;
            }

            // Unlike the not-point method, this key includes mtrl_code, so only rows with the same
            // main_code and material share a claimed total.
            String locSubQtyKey = getKey(row, "main_code", "mtrl_code");

            // 需求量
            BigDecimal totalLocMnQty;
            // 出库量
            BigDecimal totalLocOutQty;
            // 剩余量
            BigDecimal totalLocSubQty;
            totalLocMnQty = params.existsAndNotEmpty("mo_grp") ? row.getNumeric("merge_needqty") : row.getNumeric("needqty_s");
            totalLocOutQty = params.existsAndNotEmpty("mo_grp") ? row.getNumeric("merge_mp_qty") : row.getNumeric("mp_qty_s");
            totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);
            // Starts a key's claimed total at zero on first sight, so the subtraction below always
            // has a value.
            if (allotMtrlRow.notExists(locSubQtyKey)) {
                allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty, allotMtrlRow.getNumeric(locSubQtyKey));

            // region 最小批次数
            if (row.exists("lotno_sub_qty")) {
                logger.debug("批次：{} 剩余数量：{}", row.getString("lotno"), row.getNumeric("lotno_sub_qty"));
                // Caps demand by the lot's remaining quantity when the row has that field. For
                // example, 40 with lotno_sub_qty 25 becomes 25.
                totalLocSubQty = totalLocSubQty.min(row.getNumeric("lotno_sub_qty"));
            }
            // endregion

            // region 最小SKU数
            // 主料SKU 需求量
            BigDecimal mainMtrlSkuMnQty = row.getNumeric("main_mtrl_sku_mn_qty");
            // 物料主料SKU出库量
            BigDecimal mainMtrlSkuOutQty = row.getNumeric("main_mtrl_sku_out_qty");
            // 物料主料SKU剩余量算
            BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);
            // endregion

            logger.debug("------物料备料列表行：" +
                            "物料:{}" +
                            " - 主料:{}" +
                            " - SKU:{}" +
                            " - 批次:{}" +
                            " - 设备：{}" +
                            " - 工序：{}" +
                            " - 工位：{}" +
                            " - 物料可备料数：（{}-{}>={}）" +
                            "，主料物料SKU剩余可备料数：（{}-{}>={}）" +
                            ",已分配：{}",
                    row.getString("mtrl_code"),
                    row.getString("main_code"),
                    row.getString("sku_code"),
                    row.getString("lotno"),
                    row.getString("dev_code"),
                    row.getString("wp_code"),
                    row.getString("wu_code"),
                    totalLocMnQty,
                    totalLocOutQty,
                    totalLocSubQty,
                    mainMtrlSkuMnQty,
                    mainMtrlSkuOutQty,
                    mainMtrlSkuSubQty,
                    allotMtrlRow.getNumeric(locSubQtyKey)
            );

            // The SKU remaining is applied next and unconditionally, even when sku_code is empty.
            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));

            // 当前工位总剩余可用数量
            BigDecimal thisPosMnQty = totalLocSubQty;

            // 获取可用的最小数量
            thisPosMnQty = thisPosMnQty.min(mainMtrlSkuSubQty);

            // Demand is now the smaller of the row's remaining quantity and the SKU remaining.
            // Example: 25 versus SKU remaining 18 gives 18; if the SKU remaining is zero or
            // negative, the row is skipped unless out_one is set.
            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne) {
                logger.debug("------跳过下一行：剩余需求<=0");
                continue;
            }

            // KEY
            String key = getMpRecDataKey(row);
            // 物料-主料-SKU-批次
            String mtrlMnKey = getMtrlMnKey(row);

            // 1.判断是否存在 推荐数据
            if (recMtrlRow.notExistsOrIsNull(key)) {
                // No entry for this row's recommendation key, so the next demand row is tried.
                logger.debug("------no recommend data ");
                continue;
            }

            // 2.得到推荐的锁定数据
            List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------no recommend data ");
                continue;
            }

            // 3. 循环数据，得到已分配数量
            for (DataRow lpnRow : recLpnStockList) {

                // 跳过已经分配的lpn
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    // lpn_ids claimed by earlier rows are never claimed again.
                    continue;
                }

                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne) {
                    logger.debug("------跳过下一行：剩余需求<=0");
                    // Demand is covered, so this row stops taking LPNs and the outer loop moves
                    // on.
                    break;
                }

                // 数量
                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                        lpnRow.getString("lpn"),
                        lpnRow.getString("lpn_id"),
                        lpnRow.getString("lpn_qty"),
                        lpnRow.getString("storeloc_code"),
                        lpnRow.getString("sku_code"),
                        lpnRow.getString("lotno")
                );

                // 复制主料
                BsUtils.copyNotBlankValue(row, lpnRow, "main_code");

                // 物料-主料-SKU-批次
                lpnRow.setString("mtrl_mn_key", mtrlMnKey);

                // The recommended row itself is mutated and added, so it must be a DataRowImpl
                // instance.
                lockMpLpnStockTable.add((DataRowImpl) lpnRow);

                // 已分配LPN
                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                // 扣减工位可用数量
                if (lpnQty.compareTo(thisPosMnQty) > 0) {
                    // Example: remaining 18, LPN of 20 gives 0 here, while the material's claimed
                    // total grows by the full 20.
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);

                // 已分配控制
                allotMtrlRow.setNumeric(locSubQtyKey, allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));

                // In out_one mode, the flag set here also makes the outer loop break at the top of
                // its next iteration.
                if (isOutOne) {
                    oneLockRow.setString("lock", "y");
                    break;
                }
            }
        }

        logger.debug("------本次锁定LPN数量:{}条 ", lockMpLpnStockTable.size());

        // Same output key as the not-point method, so the caller handles both results the same
        // way.
        params.setObject("lock_mp_lpn_stock_data_table", lockMpLpnStockTable);
    }
}
