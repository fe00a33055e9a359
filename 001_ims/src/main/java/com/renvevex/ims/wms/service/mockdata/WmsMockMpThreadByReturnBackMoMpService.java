/*
 * Fills a manufacturing-order request from a bs_mo record, then splits recommended LPN stock
 * across material demand rows and locks whole LPNs. lockLpnByRecommend works on a copy of the
 * caller's row, sets order codes and fixed type codes, runs lockLpnByRecommendForMock, and merges
 * the copy back. The two allotment overrides walk the demand rows in table order. They take
 * candidate LPNs from recMtrlRow under each row's recommendation key and store the chosen LPN rows
 * in params as lock_mp_lpn_stock_data_table. Within one call they keep a set of bound lpn_id
 * values, so no LPN is taken twice, plus running totals that shrink what later rows may take.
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
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByReturnBackMoMpService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Reuses the inherited recommendation-lock flow but replaces the entry point and both allotment
 * passes; the demand-row table comes from the parent unchanged.
 */
public class WmsMockMpThreadByReturnBackMoMpService extends WmsLockLpnRecThreadByReturnBackMoMpService implements WmsLockLpnRecThreadInterface {

    @Override
    @MasterTransactional
    public void lockLpnByRecommend(DataRow params) {
        // Works on a copy so the codes and type fields set below reach the caller's row only in
        // the final merge.
        DataRow newParams = DataRowImpl.create();
        newParams.addAll(params);
        newParams.setString("is_merge_lotno", "n");
        this.setMtrlOptFgOptTimes(newParams);
        // The order code and mn_code both take ref_code, so the bs_mo lookup and the mn_code-based
        // allotment keys refer to the same order.
        newParams.setString("mo_code", newParams.getString("ref_code"));
        newParams.setString("mn_code", newParams.getString("ref_code"));
        // checkData looks up the bs_mo record for these params, and its phase_code is carried onto
        // the request.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", newParams, 1L);
        newParams.setString("phase_code", bsMoRow.getString("phase_code"));
        // Fixed type codes are placed on the request before the lock run and passed through as
        // set.
        newParams.setInt("ims_type", 19);
        newParams.setInt("swhsrc_type", 1);
        newParams.setInt("recommend_type", 6);

        this.lockLpnByRecommendForMock(newParams);
        // Copies every field of the request back into the caller's row, including the fields set
        // above and any written during the lock run.
        params.addAll(newParams);
    }

    @Override
    protected DataTable getAllotMtrlDtTable(DataRow params) {
        return super.getAllotMtrlDtTable(params);
    }

    /**
     * Builds the value stamped on each chosen LPN as mtrl_mn_key from the material, main, SKU and
     * lot fields, so every locked LPN carries the identity of the demand row that took it.
     */
    public String getMtrlMnKey(DataRowImpl row) {
        return BsUtils.getKey(row, "mtrl_code", "main_code", "sku_code", "lotno");
    }

    /**
     * Runs two passes over the same demand rows. The first pass serves only rows naming a SKU or
     * lot, and caps each by sku_mn_qty minus out_qty. The second pass serves every row against its
     * main-material need, tn_qty_s minus out_main_qty. Whatever the first pass locks counts
     * against the second, because both passes raise the same mn_code plus main_code total.
     */
    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow,
                                                         DataRow params, int type) {
        // Collects the LPN rows chosen in both passes; it is stored in params at the end.
        DataTable lockMpLpnStockTable = new DataTable();

        params.setNull("mo_grp");
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);

        CaseSensitiveDataRowImpl.create();
        //已经被绑定过的LPN
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        //超过可用备料量lpn
        List<DataRowImpl> nextList = new ArrayList<>();
        //主料SKU批次已经绑定量
        DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();

        // existsLpnRow maps each bound lpn_id to y. mainAllotQtyRow holds running totals under two
        // key shapes: mn_code plus main_code, and that key extended with material, SKU and lot.
        // Both maps persist across both passes.
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");
        mtrlDtTable.forEach(row -> {
            // Only rows with a SKU or lot requirement are served here; plain rows wait for the
            // second pass.
            if (row.existsAndNotEmpty("sku_code") || row.existsAndNotEmpty("lotno")) {

                // A row is skipped unless tn_qty_s is positive, even though its limit below comes
                // from sku_mn_qty.
                if (row.getNumeric("tn_qty_s").compareTo(BigDecimal.ZERO) <= 0) {
                    logger.debug("------跳过下一行：tn_qty_s需求<=0。{}", CoreUtils.objectToJson(row));
                    return;
                }

                //主料已经分配量
                String locSubQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
                // Seeds the main-level total at zero so the add after each bound LPN has a
                // starting value.
                if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                    mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
                }

                //物料的SKU批次可备料量
                BigDecimal locMnQty = row.getNumeric("sku_mn_qty");
                BigDecimal locOutQty = row.getNumeric("out_qty");
                BigDecimal thisPosMnQty = locMnQty.subtract(locOutQty);
                //物料的SKU批次已经分配备料量
                String mainMtrlSkuKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code", "lotno"});
                if (mainAllotQtyRow.notExists(mainMtrlSkuKey)) {
                    mainAllotQtyRow.setNumeric(mainMtrlSkuKey, BigDecimal.ZERO);
                }

                BigDecimal allotMainMtrlSkuQty = mainAllotQtyRow.getNumeric(mainMtrlSkuKey);

                // Example: sku_mn_qty 100, out_qty 20 and 30 already taken by earlier rows with
                // the same key leave 50 for this row.
                thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMainMtrlSkuQty);
                logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 可备料数：（{}-{}>={}）,已分配：{}", row.getString("mtrl_code"),
                        row.getString("main_code"), row.getString("sku_code"), row.getString("lotno"),
                        locMnQty, locOutQty, thisPosMnQty, allotMainMtrlSkuQty
                );

                // With nothing left for this SKU and lot, the lambda returns and forEach moves to
                // the next row.
                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                    logger.debug("------跳过下一行：剩余需求<=0");
                    return;
                }

                // Candidate LPNs are read from recMtrlRow under the row's recommendation key, and
                // their list order decides which LPNs are taken first.
                String key = this.getMpRecDataKey(row);
                String mtrlMnKey = this.getMtrlMnKey(row);
                boolean isUpd = false;
                if (recMtrlRow.notExistsOrIsNull(key)) {
                    logger.debug("------no recommend data ");
                    return;
                } else {
                    List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
                    if (recLpnStockList != null && recLpnStockList.size() != 0) {
                        for (DataRow lpnRow : recLpnStockList) {
                            // Passes over an LPN already bound to any row in either pass.
                            if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                                continue;
                            }

                            // return ends this row once its need is met, so later LPNs in the list
                            // stay free for other rows.
                            if (BigDecimal.ZERO.compareTo(thisPosMnQty) >= 0) {
                                logger.debug("------跳过下一行：剩余需求<=0");
                                return;
                            }

                            BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                            logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
                                    , lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"),
                                    lpnRow.getString("storeloc_code"), lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
                            BsUtils.copyNotBlankValue(row, lpnRow, "main_code");
                            // Tags the LPN with this demand row's key before it joins the lock
                            // table.
                            lpnRow.setString("mtrl_mn_key", mtrlMnKey);

                            lockMpLpnStockTable.add((DataRowImpl) lpnRow);

                            existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                            // Whole LPNs are locked. If an LPN holds more than is still needed,
                            // the remainder just drops to zero, yet the full lpn_qty is added to
                            // the totals below. Example: with 50 needed, LPNs of 20 and 40 leave
                            // 30 and then 0, and the totals grow by 60.
                            if (lpnQty.compareTo(thisPosMnQty) > 0) {
                                thisPosMnQty = BigDecimal.ZERO;
                            } else {
                                thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                            }

                            logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                            //主料已经分配量
                            mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
                            //物料的SKU批次已经分配量
                            mainAllotQtyRow.setNumeric(mainMtrlSkuKey, mainAllotQtyRow.getNumeric(mainMtrlSkuKey).add(lpnQty));
                        }
                    } else {
                        logger.debug("------no recommend data ");
                        return;
                    }
                }
            }
        });
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");

        logger.debug("------第二遍分配当前行主料剩余需求 - start");
        // Covers every row with a positive tn_qty_s, including SKU or lot rows already served, now
        // measured against the main-material need.
        mtrlDtTable.forEach(row -> {
            if (row.getNumeric("tn_qty_s").compareTo(BigDecimal.ZERO) <= 0) {
                logger.debug("------跳过下一行：tn_qty_s需求<=0。{}", CoreUtils.objectToJson(row));
                return;
            }

            //主料已经分配量
            String locSubQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
            if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }

            BigDecimal locMnQty = row.getNumeric("tn_qty_s");
            BigDecimal locOutQty = row.getNumeric("out_main_qty");
            BigDecimal thisPosMnQty = locMnQty.subtract(locOutQty);

            // mainKey is built from the same fields as locSubQtyKey, so the total raised after
            // each LPN is the one read here by later rows with that main material.
            String mainKey = getKey(row, new String[]{"mn_code", "main_code"});
            if (mainAllotQtyRow.notExists(mainKey)) {
                mainAllotQtyRow.setNumeric(mainKey, BigDecimal.ZERO);
            }
            BigDecimal allotMainQty = mainAllotQtyRow.getNumeric(mainKey);

            // Example: tn_qty_s 200, out_main_qty 50 and 90 locked for this mn_code and main_code
            // in the first pass leave 60.
            thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMainQty);
            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 主料可备料数：（{}-{}>={}）,已分配：{}", row.getString("mtrl_code"),
                    row.getString("main_code"), row.getString("sku_code"), row.getString("lotno"),
                    locMnQty, locOutQty, thisPosMnQty, allotMainQty
            );

            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                logger.debug("------跳过下一行：剩余需求<=0");
                return;
            }
            String key = this.getMpRecDataKey(row);
            String mtrlMnKey = this.getMtrlMnKey(row);
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                return;
            } else {
                List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
                if (recLpnStockList != null && recLpnStockList.size() != 0) {
                    for (DataRow lpnRow : recLpnStockList) {
                        // Skips LPNs locked in the first pass or by earlier rows.
                        if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                            continue;
                        }

                        if (BigDecimal.ZERO.compareTo(thisPosMnQty) >= 0) {
                            logger.debug("------跳过下一行：剩余需求<=0");
                            // break ends the row here the same way return does in the first pass,
                            // since nothing follows the loop in this lambda.
                            break;
                        }
                        BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                        logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
                                , lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"),
                                lpnRow.getString("storeloc_code"), lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
                        BsUtils.copyNotBlankValue(row, lpnRow, "main_code");
                        lpnRow.setString("mtrl_mn_key", mtrlMnKey);

                        lockMpLpnStockTable.add((DataRowImpl) lpnRow);

                        existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                        // Only the main-level total grows in this pass; the SKU and lot totals are
                        // read only by the first pass.
                        if (lpnQty.compareTo(thisPosMnQty) > 0) {
                            thisPosMnQty = BigDecimal.ZERO;
                        } else {
                            thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                        }

                        logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                        //主料已经分配量
                        mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
                    }
                } else {
                    logger.debug("------no recommend data ");
                    return;
                }
            }
        });
        logger.debug("------第二遍分配当前行主料剩余需求 - end");
        logger.debug("------本次锁定LPN数量:{}条 ", lockMpLpnStockTable.size());
        // Hands the locked LPNs to the caller through params; the table is stored even when no LPN
        // was bound.
        params.setObject("lock_mp_lpn_stock_data_table", lockMpLpnStockTable);
    }

    /**
     * Runs a single pass that limits each row by its own material, SKU and lot availability,
     * sku_mn_qty minus out_qty, with no main-material step. Rows that share material, SKU and lot
     * draw down one running total, and no LPN is bound twice.
     */
    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable,
                                                        DataRow recMtrlRow, DataRow params, int type) {
        DataTable lockMpLpnStockTable = new DataTable();

        params.setNull("mo_grp");
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);

        //已经被绑定过的LPN
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        //超过可用备料量lpn
        List<DataRowImpl> nextList = new ArrayList<>();
        //物料SKU批次已经绑定量
        DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();


        // Rows are served in table order, so earlier rows take from shared LPNs and totals first.
        for (DataRowImpl row : mtrlDtTable.getRows()) {
            // This variant skips a row unless tn_qty, not tn_qty_s, is positive.
            if (row.getNumeric("tn_qty").compareTo(BigDecimal.ZERO) <= 0) {
                logger.debug("------跳过下一行：tn_qty需求<=0。{}", CoreUtils.objectToJson(row));
                continue;
            }

            //物料SKU批次已经分配量
            String locSubQtyKey = getKey(row, new String[]{"mtrl_code", "sku_code", "lotno"});
            BigDecimal allotMtrlQty = BigDecimal.ZERO;
            // Reads the amount already locked by earlier rows with the same material, SKU and lot,
            // and seeds zero the first time.
            if (allotMtrlRow.exists(locSubQtyKey)) {
                allotMtrlQty = allotMtrlRow.getNumeric(locSubQtyKey);
            } else {
                allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }

            BigDecimal locMnQty = row.getNumeric("sku_mn_qty");
            BigDecimal locOutQty = row.getNumeric("out_qty");
            BigDecimal thisPosMnQty = locMnQty.subtract(locOutQty);
            logger.debug("------物料备料列表行：物料:{} - SKU:{} - 批次:{}，物料SKU批次剩余可备料数：（{}-{}>={}）,已分配：{}", row.getString("mtrl_code"), row.getString("sku_code"),
                    row.getString("lotno"), locMnQty, locOutQty, thisPosMnQty, allotMtrlQty);
            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(row));
            // Example: sku_mn_qty 80, out_qty 10 and 70 already locked leave 0, so the row is
            // skipped.
            thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMtrlQty);
            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                logger.debug("------跳过下一行：剩余需求<=0");
                continue;
            }

            String key = this.getMpRecDataKey(row);
            String mtrlMnKey = this.getMtrlMnKey(row);

            // A row without recommended LPNs is skipped and no error is raised.
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                continue;
            } else {
                List<DataRow> recLpnStockList = recMtrlRow.getObject(key, List.class);
                if (recLpnStockList != null && recLpnStockList.size() != 0) {
                    for (DataRow lpnRow : recLpnStockList) {
                        // Skips an LPN already bound to an earlier row.
                        if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                            continue;
                        }

                        if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                            logger.debug("------跳过下一行：剩余需求<=0");
                            break;
                        }
                        BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                        logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} "
                                , lpnRow.getString("lpn"), lpnRow.getString("lpn_id"), lpnRow.getString("lpn_qty"),
                                lpnRow.getString("storeloc_code"), lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
                        BsUtils.copyNotBlankValue(row, lpnRow, "main_code");
                        lpnRow.setString("mtrl_mn_key", mtrlMnKey);

                        lockMpLpnStockTable.add((DataRowImpl) lpnRow);

                        existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");

                        // As in the other method, the full lpn_qty is added to the total even when
                        // it exceeds what was left.
                        if (lpnQty.compareTo(thisPosMnQty) > 0) {
                            thisPosMnQty = BigDecimal.ZERO;
                        } else {
                            thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                        }

                        logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                        //物料SKU批次已经分配量
                        allotMtrlRow.setNumeric(locSubQtyKey, allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
                    }
                } else {
                    logger.debug("------no recommend data ");
                }
            }
        }

        logger.debug("------本次锁定LPN数量:{}条 ", lockMpLpnStockTable.size());
        // Stored under the same params key as the other allotment method, so both produce their
        // result in one place.
        params.setObject("lock_mp_lpn_stock_data_table", lockMpLpnStockTable);
    }
}
