/*
 * Mock-data version of the order-based LPN locking flow: lockLpnByRecommend fills a copy of the
 * request from the bs_mo order and fixed type codes, runs the inherited lockLpnByRecommendForMock,
 * and merges the copy back into the caller's row. The two allot overrides take per-material lists
 * of recommended LPNs out of recMtrlRow, found by getMpRecDataKey. They walk the material lines
 * and lock whole LPNs greedily until each line's remaining need reaches zero, skipping any lpn_id
 * already taken in the same call. Each locked row is tagged with main_code and the getMtrlMnKey
 * value and returned through params under lock_mp_lpn_stock_data_table.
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
import com.renvevex.ims.wms.service.towerandlightshelf.WmsLockLpnRecThreadByNotImsMoMpService;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * 物料推荐批次线程类，按料号推荐，模拟数据用
 */
public class WmsMockMpThreadByNotImsMoMpService extends WmsLockLpnRecThreadByNotImsMoMpService implements WmsLockLpnRecThreadInterface {

    /**
     * 物料料号推荐LPN备料
     *
     * @param params 请求参数
     */
    @Override
    public void lockLpnByRecommend(DataRow params) {
        // Works on a copy, so the caller's row is untouched until the merge at the end.
        DataRow newParams = DataRowImpl.create();
        newParams.addAll(params);
        // Set after addAll, so this flag is always "n" whatever the caller sent.
        newParams.setString("is_merge_lotno", "n");
        setMtrlOptFgOptTimes(newParams);
        // 制令号
        newParams.setString("mo_code", newParams.getString("ref_code"));
        // Both order codes come from ref_code, so any mo_code or mn_code already in params is
        // overwritten.
        newParams.setString("mn_code", newParams.getString("ref_code"));
        // The loaded order supplies mo_grp and phase_code for the fields below.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", newParams, 1L);

        //按显示模式决定是否带上制令仓别
        if (this.showAllMoDateTableInfo(params)) {
            // The decision reads the caller's original params, not newParams. When it is false,
            // mo_grp is removed entirely rather than taken from the order.
            newParams.setString("mo_grp", bsMoRow.getString("mo_grp"));
        } else {
            newParams.remove("mo_grp");
        }
        newParams.setString("phase_code", bsMoRow.getString("phase_code"));
        //作业类型
        newParams.setInt("ims_type", 9);
        //出库推荐类型
        newParams.setInt("swhsrc_type", 1);
        //推荐类型
        newParams.setInt("recommend_type", 6);
        //锁定料号主料推荐
        lockLpnByRecommendForMock(newParams);

        // Copies every key back, so the caller sees the filled fields and anything
        // lockLpnByRecommendForMock added, replacing same-named keys.
        params.addAll(newParams);
    }

    /**
     * True only when mo_show_model is exactly "default" and params has a non-empty mo_grp. For
     * example, "default" with a blank mo_grp gives false, and mo_grp is then dropped.
     */
    private boolean showAllMoDateTableInfo(DataRow params) {
        return StringUtils.equals("default", getStringOrDefaultBlank(params, "mo_show_model"))
                && params.existsAndNotEmpty("mo_grp");
    }

    /**
     * Delegates unchanged to the parent implementation.
     */
    @Override
    protected DataTable getAllotMtrlDtTable(DataRow params) {
        return super.getAllotMtrlDtTable(params);
    }

    /**
     * Builds the mtrl_code/main_code/sku_code/lotno key that is stamped on each locked LPN row as
     * mtrl_mn_key, tying the lock back to its material line.
     */
    public String getMtrlMnKey(DataRowImpl row) {
        return BsUtils.getKey(row, "mtrl_code", "main_code", "sku_code", "lotno");
    }

    /**
     * 将推荐LPN分配到物料出库明细
     * <p>
     * 分两遍分配：先分配有SKU、批次需求的物料行，再分配主料剩余需求
     *
     * @param mtrlDtTable         物料出库明细
     * @param recMtrlRow          推荐LPN结果
     * @param params              请求参数
     */
    @Override
    protected void allotRecDataToMpListByNotPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        //锁定LPN库存明细
        DataTable lockMpLpnStockTable = new DataTable();
        //查询制令单
        DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);
        //仓别
        params.setString("mo_grp", bsMoRow.getString("mo_grp"));
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);
        //本次已锁定的lpn, 防止重复
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        //主料及物料SKU/批次已分配数量
        DataRow mainAllotQtyRow = CaseSensitiveDataRowImpl.create();

        // Both passes share existsLpnRow and mainAllotQtyRow. Anything the first pass locks under
        // the (mn_code, main_code) key therefore lowers the main-material remainder the second
        // pass computes. params' mo_grp has just been replaced by the order's value.
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - start");
        mtrlDtTable.forEach(mtrlRow -> {
            //只处理有SKU或批次需求的物料行
            if (!mtrlRow.existsAndNotEmpty("sku_code") && !mtrlRow.existsAndNotEmpty("lotno")) {
                // Rows with neither sku_code nor lotno get nothing here; they are served only by
                // the second pass.
                return;
            }
            //本行无需求则跳过
            if (mtrlRow.getNumeric("tn_qty_s").compareTo(BigDecimal.ZERO) <= 0) {
                logger.debug("------跳过下一行：tn_qty_s需求<=0。{}", CoreUtils.objectToJson(mtrlRow));
                return;
            }

            // This is the same key the second pass uses as mainKey, which is how first-pass locks
            // carry over.
            String locSubQtyKey = getKey(mtrlRow, "mn_code", "main_code");
            if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }

            // Remaining need is sku_mn_qty - out_qty minus what this call already locked under the
            // five-part key. For example, 30 - 10 - 0 gives 20.
            BigDecimal locMnQty = mtrlRow.getNumeric("sku_mn_qty");
            BigDecimal locOutQty = mtrlRow.getNumeric("out_qty");

            //当前行可备料数量
            BigDecimal thisPosMnQty = locMnQty.subtract(locOutQty);
            // Rows sharing mn_code, main_code, mtrl_code, sku_code and lotno share this counter,
            // so a later duplicate row sees the earlier row's locks.
            String mainMtrlSkuKey = getKey(mtrlRow, "mn_code", "main_code", "mtrl_code", "sku_code", "lotno");
            if (mainAllotQtyRow.notExists(mainMtrlSkuKey)) {
                mainAllotQtyRow.setNumeric(mainMtrlSkuKey, BigDecimal.ZERO);
            }
            //该物料主料已备料数量
            BigDecimal allotMainMtrlSkuQty = mainAllotQtyRow.getNumeric(mainMtrlSkuKey);
            //主料当前物料SKU/批次剩余备料数量
            thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMainMtrlSkuQty);

            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 可备料数：（{}-{}>={}）,已分配：{}",
                    mtrlRow.getString("mtrl_code"), mtrlRow.getString("main_code"),
                    mtrlRow.getString("sku_code"), mtrlRow.getString("lotno"),
                    locMnQty, locOutQty, thisPosMnQty, allotMainMtrlSkuQty);

            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                //本行物料已分配需求则不在处理
                logger.debug("------跳过下一行：剩余需求<=0");
                return;
            }
            // Rows that map to the same recommendation list compete for its LPNs, which is why
            // existsLpnRow is checked before each one.
            String key = getMpRecDataKey(mtrlRow);
            String mtrlMnKey = this.getMtrlMnKey(mtrlRow);
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                return;
            }
            //得到推荐数据
            List<DataRow> recLpnStockList = (List<DataRow>) recMtrlRow.getObject(key, List.class);
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------no recommend data ");
                return;
            }
            //遍历循环备料
            for (DataRow lpnRow : recLpnStockList) {
                //当前lpn已被分配
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    // Skips an LPN already locked earlier in this call, in either pass.
                    continue;
                }
                // Returning ends only this row's lambda; forEach continues with the next material
                // row.
                if (BigDecimal.ZERO.compareTo(thisPosMnQty) >= 0) {
                    logger.debug("------跳过下一行：剩余需求<=0");
                    //结束当前行分配
                    return;
                }

                //LPN数量
                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                        lpnRow.getString("lpn"), lpnRow.getString("lpn_id"),
                        lpnRow.getString("lpn_qty"), lpnRow.getString("storeloc_code"),
                        lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
                //复制主料到LPN行
                BsUtils.copyNotBlankValue(mtrlRow, lpnRow, "main_code");
                lpnRow.setString("mtrl_mn_key", mtrlMnKey);
                // The cast requires every recommendation entry to be a DataRowImpl. The same
                // object is added, so the main_code and mtrl_mn_key written above are also visible
                // in recMtrlRow's list.
                lockMpLpnStockTable.add((DataRowImpl) lpnRow);
                //当前LPN已被分配
                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
                //扣减剩余可备料数量
                if (lpnQty.compareTo(thisPosMnQty) > 0) {
                    // LPNs are locked whole. With a remainder of 5 and an LPN of 12, the remainder
                    // clamps to 0 but both counters below still grow by 12.
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                // The counters add the full lpn_qty, not just the part that was needed, so
                // over-allocation reduces later rows' remainders.
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                //累计主料已分配数量
                mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
                //累计物料SKU/批次已分配数量
                mainAllotQtyRow.setNumeric(mainMtrlSkuKey, mainAllotQtyRow.getNumeric(mainMtrlSkuKey).add(lpnQty));
            }
        });
        logger.debug("------第一遍分配当前行物料有SKU、批次需求的 - end");

        logger.debug("------第二遍分配当前行主料剩余需求 - start");
        // Covers every row with positive tn_qty_s, including SKU/lot rows already served, now
        // measured against main-material demand.
        mtrlDtTable.forEach(mtrlRow -> {
            //本行无需求则跳过
            if (mtrlRow.getNumeric("tn_qty_s").compareTo(BigDecimal.ZERO) <= 0) {
                logger.debug("------跳过下一行：tn_qty_s需求<=0。{}", CoreUtils.objectToJson(mtrlRow));
                return;
            }

            String locSubQtyKey = getKey(mtrlRow, "mn_code", "main_code");
            if (mainAllotQtyRow.notExists(locSubQtyKey)) {
                mainAllotQtyRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }

            // Remaining is tn_qty_s - out_main_qty minus everything locked under (mn_code,
            // main_code) in both passes. For example, 100 - 20 - 50 leaves 30. An LPN of 40 is
            // then locked and allotted rises to 90, so a later row with the same main and figures
            // gets 100 - 20 - 90 = -10 and is skipped.
            BigDecimal locMnQty = mtrlRow.getNumeric("tn_qty_s");
            BigDecimal locOutQty = mtrlRow.getNumeric("out_main_qty");

            //当前主料总的可备料数量
            BigDecimal thisPosMnQty = locMnQty.subtract(locOutQty);
            String mainKey = getKey(mtrlRow, "mn_code", "main_code");
            if (mainAllotQtyRow.notExists(mainKey)) {
                mainAllotQtyRow.setNumeric(mainKey, BigDecimal.ZERO);
            }
            //该物料主料已备料数量
            BigDecimal allotMainQty = mainAllotQtyRow.getNumeric(mainKey);
            //主料剩余备料数量
            thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMainQty);

            logger.debug("------物料备料列表行：物料:{} - 主料:{} - SKU:{} - 批次:{} - 主料可备料数：（{}-{}>={}）,已分配：{}",
                    mtrlRow.getString("mtrl_code"), mtrlRow.getString("main_code"),
                    mtrlRow.getString("sku_code"), mtrlRow.getString("lotno"),
                    locMnQty, locOutQty, thisPosMnQty, allotMainQty);

            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                //本行物料已分配需求则不在处理
                logger.debug("------跳过下一行：剩余需求<=0");
                return;
            }
            String key = getMpRecDataKey(mtrlRow);
            String mtrlMnKey = this.getMtrlMnKey(mtrlRow);
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                return;
            }
            //得到推荐数据
            List<DataRow> recLpnStockList = (List<DataRow>) recMtrlRow.getObject(key, List.class);
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------no recommend data ");
                return;
            }
            //遍历循环备料
            for (DataRow lpnRow : recLpnStockList) {
                //当前lpn已被分配
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    continue;
                }
                // Break here behaves like the first pass's return, since nothing follows the loop
                // inside the lambda.
                if (BigDecimal.ZERO.compareTo(thisPosMnQty) >= 0) {
                    logger.debug("------跳过下一行：剩余需求<=0");
                    //结束当前行分配
                    break;
                }

                //LPN数量
                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                        lpnRow.getString("lpn"), lpnRow.getString("lpn_id"),
                        lpnRow.getString("lpn_qty"), lpnRow.getString("storeloc_code"),
                        lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
                //复制主料到LPN行
                BsUtils.copyNotBlankValue(mtrlRow, lpnRow, "main_code");
                lpnRow.setString("mtrl_mn_key", mtrlMnKey);
                // Only the main counter is updated in this pass; the five-part counters are not
                // read again.
                lockMpLpnStockTable.add((DataRowImpl) lpnRow);
                //当前LPN已被分配
                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
                //扣减剩余可备料数量
                if (lpnQty.compareTo(thisPosMnQty) > 0) {
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                //累计主料已分配数量
                mainAllotQtyRow.setNumeric(locSubQtyKey, mainAllotQtyRow.getNumeric(locSubQtyKey).add(lpnQty));
            }
        });
        logger.debug("------第二遍分配当前行主料剩余需求 - end");

        // The table lists LPNs in lock order, so all first-pass locks come before second-pass
        // locks.
        logger.debug("------本次锁定LPN数量:{}条 ", lockMpLpnStockTable.size());
        //锁定的LPN明细放入参数
        params.setObject("lock_mp_lpn_stock_data_table", lockMpLpnStockTable);
    }

    /**
     * 将推荐LPN分配到物料出库明细
     * <p>
     * 按物料、SKU、批次的需求量分配
     *
     * @param mtrlDtTable         物料出库明细
     * @param recMtrlRow          推荐LPN结果
     * @param params              请求参数
     */
    @Override
    protected void allotRecDataToMpListByIsPointForBase(DataTable mtrlDtTable, DataRow recMtrlRow, DataRow params, int type) {
        //锁定LPN库存明细
        DataTable lockMpLpnStockTable = new DataTable();
        //查询制令单
        DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1L);
        //仓别
        params.setString("mo_grp", bsMoRow.getString("mo_grp"));
        DataRow addLockParams = DataRowImpl.create();
        addLockParams.addAll(params);
        //本次已锁定的lpn, 防止重复
        DataRow existsLpnRow = CaseSensitiveDataRowImpl.create();
        //每个物料SKU/批次已分配数量
        DataRow allotMtrlRow = CaseSensitiveDataRowImpl.create();
        // Single pass whose counters are keyed by mtrl_code, sku_code and lotno only; main codes
        // play no part in the quantities. params' mo_grp has just been replaced by the order's
        // value, as in the other override.
        for (DataRowImpl mtrlRow : mtrlDtTable.getRows()) {
            //本行无需求则跳过
            if ((mtrlRow.getNumeric("tn_qty").compareTo(BigDecimal.ZERO)) <= 0) {
                logger.debug("------跳过下一行：tn_qty需求<=0。{}", CoreUtils.objectToJson(mtrlRow));
                continue;
            }

            // The row is gated on tn_qty, but its remainder uses sku_mn_qty - out_qty less what
            // earlier rows with the same key already locked. For example, two rows each with
            // sku_mn_qty 50 and out_qty 0: the first locks LPNs of 30 and 30, the counter reaches
            // 60, and the second row gets 50 - 0 - 60 = -10 and is skipped.
            String locSubQtyKey = getKey(mtrlRow, "mtrl_code", "sku_code", "lotno");
            BigDecimal allotMtrlQty = BigDecimal.ZERO;
            if (allotMtrlRow.exists(locSubQtyKey)) {
                allotMtrlQty = allotMtrlRow.getNumeric(locSubQtyKey);
            } else {
                allotMtrlRow.setNumeric(locSubQtyKey, BigDecimal.ZERO);
            }

            BigDecimal locMnQty = mtrlRow.getNumeric("sku_mn_qty");
            BigDecimal locOutQty = mtrlRow.getNumeric("out_qty");

            //物料 物料SKU 批次 总的可备料数量
            BigDecimal thisPosMnQty = locMnQty.subtract(locOutQty);
            logger.debug("------物料备料列表行：物料:{} - SKU:{} - 批次:{}，物料SKU批次剩余可备料数：（{}-{}>={}）,已分配：{}",
                    mtrlRow.getString("mtrl_code"), mtrlRow.getString("sku_code"), mtrlRow.getString("lotno"),
                    locMnQty, locOutQty, thisPosMnQty, allotMtrlQty);

            logger.debug("------物料出库列表行对象:{}", CoreUtils.objectToJson(mtrlRow));

            //物料SKU/批次 剩余备料数量
            thisPosMnQty = NumberUtils.subtract(thisPosMnQty, allotMtrlQty);

            if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                //本行物料已分配需求则不在处理
                logger.debug("------跳过下一行：剩余需求<=0");
                continue;
            }

            String key = getMpRecDataKey(mtrlRow);
            String mtrlMnKey = this.getMtrlMnKey(mtrlRow);
            if (recMtrlRow.notExistsOrIsNull(key)) {
                logger.debug("------no recommend data ");
                continue;
            }
            List<DataRow> recLpnStockList = (List<DataRow>) recMtrlRow.getObject(key, List.class);
            if (recLpnStockList == null || recLpnStockList.size() == 0) {
                logger.debug("------no recommend data ");
                continue;
            }
            //遍历循环备料
            for (DataRow lpnRow : recLpnStockList) {
                //当前lpn已被分配
                if (existsLpnRow.existsAndNotEmpty(lpnRow.getString("lpn_id"))) {
                    continue;
                }
                // The remainder is checked before each unused LPN, so the loop stops as soon as
                // the row's need is covered.
                if (NumberUtils.lessEqual(thisPosMnQty, BigDecimal.ZERO)) {
                    logger.debug("------跳过下一行：剩余需求<=0");
                    break;
                }

                //LPN数量
                BigDecimal lpnQty = lpnRow.getNumeric("lpn_qty");
                logger.debug("------bind LPN :{} - lpn_id:{} - 数量：{} - storeloc_code：{} - SKU:{} - 批次：{} ",
                        lpnRow.getString("lpn"), lpnRow.getString("lpn_id"),
                        lpnRow.getString("lpn_qty"), lpnRow.getString("storeloc_code"),
                        lpnRow.getString("sku_code"), lpnRow.getString("lotno"));
                BsUtils.copyNotBlankValue(mtrlRow, lpnRow, "main_code");
                lpnRow.setString("mtrl_mn_key", mtrlMnKey);
                // As in the other override, the same recommendation row object is stored, and the
                // cast needs a DataRowImpl.
                lockMpLpnStockTable.add((DataRowImpl) lpnRow);
                //当前LPN已被分配
                existsLpnRow.setString(lpnRow.getString("lpn_id"), "y");
                //扣减剩余可备料数量
                if (lpnQty.compareTo(thisPosMnQty) > 0) {
                    thisPosMnQty = BigDecimal.ZERO;
                } else {
                    thisPosMnQty = thisPosMnQty.subtract(lpnQty);
                }
                logger.debug("------剩余可备料数量:{} ", thisPosMnQty);
                allotMtrlRow.setNumeric(locSubQtyKey, allotMtrlRow.getNumeric(locSubQtyKey).add(lpnQty));
            }
        }

        logger.debug("------本次锁定LPN数量:{}条 ", lockMpLpnStockTable.size());
        // Same output key as the other override, so callers read the locked LPNs the same way
        // whichever allot method ran.
        params.setObject("lock_mp_lpn_stock_data_table", lockMpLpnStockTable);
    }
}
