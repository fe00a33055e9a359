/*
 * Locks recommended LPN stock against a manufacturing order's material rows in a mock flow built
 * on the parent service. lockLpnByRecommend builds a parameter copy with order data and fixed type
 * codes, runs lockLpnByRecommendForMock on it, and merges the copy back into the caller's params.
 * Each of the two allot overrides walks the material rows in table order and works out how much
 * each row still needs. It then takes not-yet-used LPNs, in list order, from that row's
 * recommendation list until the need is met. The chosen LPN rows end up in params under
 * lock_mp_lpn_stock_data_table.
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
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadBySmtMoMpForDiffService;

import java.math.BigDecimal;
import java.util.List;

public class WmsMockMpThreadBySmtMoMpForDiffService extends WmsLockLpnRecThreadBySmtMoMpForDiffService implements WmsLockLpnRecThreadInterface {

    /**
     * Works on a copy, so if any step before the final merge throws, the caller's params keep
     * their original values.
     */
    @Override
    public void lockLpnByRecommend(DataRow params) {
        DataRow newParams = DataRowImpl.create();
        newParams.addAll(params);
        setMtrlOptFgOptTimes(newParams);
        // 锁定时传入的是 ref_code，转为 mo_code
        newParams.setString("mo_code", newParams.getString("ref_code"));
        // The returned order row supplies mo_grp and phase_code. A non-empty mo_grp later switches
        // both allot methods to the merged quantity fields.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", newParams, 1L);
        newParams.setString("mo_grp", bsMoRow.getString("mo_grp"));
        newParams.setString("phase_code", bsMoRow.getString("phase_code"));
        // These are fixed codes passed downstream unchanged; this class never reads them.
        newParams.setInt("ims_type", 8);
        newParams.setInt("swhsrc_type", 1);
        newParams.setInt("recommend_type", 6);
        lockLpnByRecommendForMock(newParams);
        // Copies everything the mock lock wrote into newParams back to the caller, including
        // mo_code, mo_grp and any lock result table.
        params.addAll(newParams);
    }

    /**
     * 获取分配物料表
     */
    @Override
    protected DataTable getAllotMtrlDtTable(DataRow params) {
        // Returns the parent's table unchanged. Its row order sets allocation priority in both
        // allot methods, because earlier rows claim LPNs first.
        return super.getAllotMtrlDtTable(params);
    }

    /**
     * Builds a key from seven fields that pins a material row down to lot and position. Each
     * locked LPN carries it as mtrl_mn_key, so every lock can be traced to the row that claimed
     * it.
     */
    public String getMtrlMnKey(DataRowImpl row) {
        return BsUtils.getKey(row, "mtrl_code", "main_code", "sku_code", "lotno", "dev_code", "sub_code", "pos_code");
    }

    /**
     * Allocates in two passes over the same rows. The first pass also caps each row's need by the
     * lot's remaining quantity and, for SKU rows, by the SKU's remaining quantity. The second pass
     * has no such caps and fills any need still open from LPNs not yet taken.
     */
    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        DataTable lockMpLpnStockTable = new DataTable();
        // With out_one set to "y", the zero-need checks are bypassed and allocation ends after the
        // first LPN locked anywhere, even for a row that needs nothing.
        boolean isOutOne = "y".equals(getStringOrDefaultBlank(params, "out_one"));

        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);


        // Maps each taken lpn_id to "y". It is shared by both passes, so no LPN is added to the
        // lock table twice.
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        // 已经分配完毕的物料数量
        DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();
        // A captured local boolean cannot be reassigned inside the lambdas, so this row acts as
        // the stop flag: once it is non-empty, every later row returns at once.
        DataRow oneLockRow = CaseSensitiveDataRowImpl.create();
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");
        mtrlDtTable.forEach(row -> {
            if (!oneLockRow.isEmpty()) {
                return;
            }

            // 只要主料
            String locSubQtyKey = getKey(row, "main_code");

            // When a group code exists, the merged group figures are used instead of the
            // single-order ones.
            BigDecimal totalLocMnQty = params.existsAndNotEmpty("mo_grp") ? row.getNumeric("merge_needqty") : row.getNumeric("needqty_s");
            BigDecimal totalLocOutQty = params.existsAndNotEmpty("mo_grp") ? row.getNumeric("merge_mp_qty") : row.getNumeric("mp_qty_s");
            BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);

            // 已分配的
            if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            // Subtracts what earlier rows with the same main_code have already taken, so later
            // rows of that main material see only the rest.
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));

            // 剩余数量不超过批次剩余数量
            if(row.exists("lotno_sub_qty")){
                logger.debug("批次：{} 剩余数量：{}",row.getString("lotno"),row.getNumeric("lotno_sub_qty"));
                totalLocSubQty = totalLocSubQty.min(row.getNumeric("lotno_sub_qty"));
            }

            // 需求和计划有SKU情况
            if (row.existsAndNotEmpty("sku_code")) {
                BigDecimal mainMtrlSkuMnQty = row.getNumeric("main_mtrl_sku_mn_qty");
                BigDecimal mainMtrlSkuOutQty = row.getNumeric("main_mtrl_sku_out_qty");
                BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);
                // Caps the need by the SKU's remaining quantity, i.e. need minus planned for the
                // SKU.
                totalLocSubQty = totalLocSubQty.min(mainMtrlSkuSubQty);

            }

            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 分区：{} - 位置：{} - 位置可备料数：（{}-{}>={}）,已分配：{}",
                    row.getString("mtrl_code"),
                    row.getString("main_code"),
                    row.getString("sku_code"),
                    row.getString("lotno"),
                    row.getString("dev_code"),
                    row.getString("sub_code"),
                    row.getString("pos_code"),
                    totalLocMnQty,
                    totalLocOutQty,
                    totalLocSubQty,
                    mainAllotQtyRow.getNumeric(locSubQtyKey)
            );
            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));

            // Example: need 100, planned 30, allotted 20 gives 50; a lot remaining of 40 gives 40;
            // SKU 60 minus 35 gives 25. LPNs of 10 and then 20 leave 15 and then 0, and add 30 to
            // the allotted total.
            BigDecimal thisPosMnQty = totalLocSubQty;
            // A row with no remaining need takes no LPN unless out_one mode is on.
            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne) {
                logger.debug("------跳过下一行：剩余需求<=0");
                return;
            }

            // Looks up the recommended LPN list for this row; a missing, null or empty entry skips
            // the row.
            String key = getMpRecDataKey(row);
            String mtrlMnKey = getMtrlMnKey(row);
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                return;
            } else {
                // The list is read without a type check; each element is treated as a DataRow.
                List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);

                if (recLpnStockList == null || recLpnStockList.size() == 0) {
                    logger.debug("------no recommend data ");
                    return;
                }
                for (DataRow lpnRow : recLpnStockList) {
                    // Skips LPNs that an earlier row or pass has already taken.
                    if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                        continue;
                    }
                    if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne) {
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

                    // Writes this row's main, device, sub and position codes onto the recommended
                    // LPN row itself. This changes the same object held in recMtrlRow.
                    BsUtils.copyNotBlankValue(row, lpnRow, "main_code", "dev_code", "sub_code", "pos_code");
                    lpnRow.setString("mtrl_mn_key", mtrlMnKey);
                    // The cast fails at runtime if the recommended row is not a DataRowImpl.
                    lockMpLpnStockTable.add((DataRowImpl) lpnRow);
                    existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
                    // A whole LPN is locked even when it holds more than the row needs, so the
                    // remaining need is floored at zero rather than going negative.
                    if (lpnQty.compareTo(thisPosMnQty) > 0) {
                        thisPosMnQty = BigDecimal.ZERO;
                    } else {
                        thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                    }

                    logger.debug("------剩余可备料数量:{} ", thisPosMnQty);

                    // Adds the full LPN quantity, not just the part that was needed, so any
                    // surplus also counts against later rows of the same main material.
                    mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));

                    if (isOutOne) {
                        oneLockRow.setString("lock", "y");
                        break;
                    }
                }
            }
        });
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");

        logger.debug("------第二遍分配当前行主料剩余需求 - start");
        // Second pass. It uses the same steps without the lot and SKU caps. The allotted totals
        // carry over from pass one, so rows already covered come out at zero or below and are
        // skipped.
        mtrlDtTable.forEach(row -> {
            if (!oneLockRow.isEmpty()) {
                return;
            }

            // 只要主料
            String locSubQtyKey = getKey(row, "main_code");

            BigDecimal totalLocMnQty = params.existsAndNotEmpty("mo_grp") ? row.getNumeric("merge_needqty") : row.getNumeric("needqty_s");
            BigDecimal totalLocOutQty = params.existsAndNotEmpty("mo_grp") ? row.getNumeric("merge_mp_qty") : row.getNumeric("mp_qty_s");
            BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);

            // 已分配的
            if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            // Example: need 100, planned 30, pass one took 40 gives 30 left to fill from LPNs not
            // yet taken.
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty, mainAllotQtyRow.getNumeric(locSubQtyKey));

            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 分区：{} - 位置：{} - 位置可备料数：（{}-{}>={}）,已分配：{}",
                    row.getString("mtrl_code"),
                    row.getString("main_code"),
                    row.getString("sku_code"),
                    row.getString("lotno"),
                    row.getString("dev_code"),
                    row.getString("sub_code"),
                    row.getString("pos_code"),
                    totalLocMnQty,
                    totalLocOutQty,
                    totalLocSubQty,
                    mainAllotQtyRow.getNumeric(locSubQtyKey)
            );
            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));

            BigDecimal thisPosMnQty = totalLocSubQty;
            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne) {
                logger.debug("------跳过下一行：剩余需求<=0");
                return;
            }

            String key = getMpRecDataKey(row);
            String mtrlMnKey = getMtrlMnKey(row);
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                return;
            } else {
                List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);

                if (recLpnStockList == null || recLpnStockList.size() == 0) {
                    logger.debug("------no recommend data ");
                    return;
                }
                for (DataRow lpnRow : recLpnStockList) {
                    if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                        continue;
                    }
                    if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne) {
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

                    BsUtils.copyNotBlankValue(row, lpnRow, "main_code", "dev_code", "sub_code", "pos_code");
                    lpnRow.setString("mtrl_mn_key", mtrlMnKey);
                    lockMpLpnStockTable.add((DataRowImpl) lpnRow);
                    existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
                    if (lpnQty.compareTo(thisPosMnQty) > 0) {
                        thisPosMnQty = BigDecimal.ZERO;
                    } else {
                        thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                    }

                    logger.debug("------剩余可备料数量:{} ", thisPosMnQty);

                    mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));

                    if (isOutOne) {
                        oneLockRow.setString("lock", "y");
                        break;
                    }
                }
            }
        });
        logger.debug("------第二遍分配当前行主料剩余需求 - end");
        logger.debug("------本次锁定LPN数量:{}条 ", lockMpLpnStockTable.size());

        // The table is set even when it is empty, i.e. when no row had both a need and an unused
        // recommended LPN.
        params.setObject("lock_mp_lpn_stock_data_table", lockMpLpnStockTable);

    }

    /**
     * Allocates in a single pass. Allotted quantities are tracked per main material plus material,
     * so rows of different materials under one main material do not reduce each other's need. The
     * main material's SKU remaining always caps the result.
     */
    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        DataTable lockMpLpnStockTable = new DataTable();
        boolean isOutOne = "y".equals(getStringOrDefaultBlank(params, "out_one"));

        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);

        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        // 已经分配完毕的物料数量
        DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();

        DataRow oneLockRow = CaseSensitiveDataRowImpl.create();

        // A plain loop is used here, so out_one mode and the skips can use break and continue
        // directly instead of returning from a lambda.
        for (DataRowImpl row : mtrlDtTable.getRows()) {
            if (!oneLockRow.isEmpty()) {
                break;
            }

            // 按主料和物料统计已分配数量
            String locSubQtyKey = getKey(row, "main_code", "mtrl_code");
            // 物料需求数量
            BigDecimal totalLocMnQty = params.existsAndNotEmpty("mo_grp") ? row.getNumeric("merge_needqty") : row.getNumeric("needqty_s");
            // 物料计划数量
            BigDecimal totalLocOutQty = params.existsAndNotEmpty("mo_grp") ? row.getNumeric("merge_mp_qty") : row.getNumeric("mp_qty_s");
            // 物料剩余数量
            BigDecimal totalLocSubQty = NumberUtils.subtract(totalLocMnQty, totalLocOutQty);

            // 已分配的
            if (allotMtrlRow.notExists(locSubQtyKey)) {
                // Each key starts at zero the first time it is seen, so the subtraction below
                // always has a value to work with.
                allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }
            totalLocSubQty = NumberUtils.subtract(totalLocSubQty, allotMtrlRow.getNumeric(locSubQtyKey));
            // 批次数量小于计算数量
            if(row.exists("lotno_sub_qty")){
                logger.debug("批次：{} 剩余数量：{}",row.getString("lotno"),row.getNumeric("lotno_sub_qty"));
                // Example: need 50, planned 10, allotted 5 gives 35; a lot remaining of 20 gives
                // 20.
                totalLocSubQty = totalLocSubQty.min(row.getNumeric("lotno_sub_qty"));
            }
            // 主料SKU总需求数量
            BigDecimal mainMtrlSkuMnQty = row.getNumeric("main_mtrl_sku_mn_qty");
            // 主料SKU总计划数量
            BigDecimal mainMtrlSkuOutQty = row.getNumeric("main_mtrl_sku_out_qty");
            // 主料SKU剩余数量
            BigDecimal mainMtrlSkuSubQty = NumberUtils.subtract(mainMtrlSkuMnQty, mainMtrlSkuOutQty);
            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 设备：{} - 分区：{} - 位置：{} - 物料可备料数：（{}-{}>={}），主料物料SKU剩余可备料数：（{}-{}>={}）,已分配：{}",
                    row.getString("mtrl_code"),
                    row.getString("main_code"),
                    row.getString("sku_code"),
                    row.getString("lotno"),
                    row.getString("dev_code"),
                    row.getString("sub_code"),
                    row.getString("pos_code"),
                    totalLocMnQty,
                    totalLocOutQty,
                    totalLocSubQty,
                    mainMtrlSkuMnQty,
                    mainMtrlSkuOutQty,
                    mainMtrlSkuSubQty,
                    allotMtrlRow.getNumeric(locSubQtyKey)
            );
            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));

            // The smaller of the material's remaining need and the main material's SKU remaining
            // wins; this cap applies even when the row has no sku_code. Example: 20 against SKU 40
            // minus 28, which is 12, gives 12, so one 15-unit LPN covers it and drops the need to
            // 0.
            BigDecimal thisPosMnQty = totalLocSubQty.min(mainMtrlSkuSubQty);
            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne) {
                logger.debug("------跳过下一行：剩余需求<=0");
                continue;
            }

            String key = getMpRecDataKey(row);
            String mtrlMnKey = getMtrlMnKey(row);
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                continue;
            } else {
                List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);

                if (recLpnStockList == null || recLpnStockList.size() == 0) {
                    logger.debug("------no recommend data ");
                    continue;
                }
                for (DataRow lpnRow : recLpnStockList) {
                    if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                        continue;
                    }
                    // Checked again for each LPN, so once the need reaches zero the rest of the
                    // list is left for later rows.
                    if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO) && !isOutOne) {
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

                    // As in the other method, the location codes are copied onto the shared
                    // recommended row before it is added to the lock table.
                    BsUtils.copyNotBlankValue(row, lpnRow, "main_code", "dev_code", "sub_code", "pos_code");

                    lpnRow.setString("mtrl_mn_key", mtrlMnKey);

                    lockMpLpnStockTable.add((DataRowImpl) lpnRow);
                    existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
                    if (lpnQty.compareTo(thisPosMnQty) > 0) {
                        thisPosMnQty = BigDecimal.ZERO;
                    } else {
                        thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                    }

                    logger.debug("------剩余可备料数量:{} ", thisPosMnQty);

                    // The full LPN quantity is recorded against the main material plus material
                    // key, even when only part of it was needed.
                    allotMtrlRow.setNumeric(locSubQtyKey, allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));

                    if (isOutOne) {
                        oneLockRow.setString("lock", "y");
                        break;
                    }
                }
            }
        }

        logger.debug("------本次锁定LPN数量:{}条 ", lockMpLpnStockTable.size());

        // The output goes under the same params key as in the two-pass method, so later steps read
        // it the same way whichever method ran.
        params.setObject("lock_mp_lpn_stock_data_table", lockMpLpnStockTable);

    }
}
