package com.renvevex.ims.common.service.wms.mompmanage;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WmsMoMpForSmtWholeByLpnService extends BaseWmsMoMpForSmtByLpnService {

    private final static Logger logger = LoggerFactory.getLogger(WmsMoMpForSmtWholeByLpnService.class);

    /**
     * Picks the result calculation by strategy: the point-material path when isPointMtrlNeed is
     * true, otherwise the other path. Both get the same arguments.
     */
    private List<DataRowImpl> calcResultShowOrHide(DataRow params, List<DataRowImpl> moMtrllocDtList,
            DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow) {
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        if (isPointMtrlNeed) {
            return this.calcResultShowOrHideForIsPointMtrl(params, moMtrllocDtList, storelocCodeDataRow,
                    moDevCodePosSeqDataRow);
        }
        return this.calcResultShowOrHideForNotPointMtrl(params, moMtrllocDtList, storelocCodeDataRow,
                moDevCodePosSeqDataRow);
    }

    /**
     * Filters the current order's location rows for merging. Every row that passes all checks is
     * flagged in curMoCanMergeDataRow by mtrlloc_id. It reads otherMoMtrlSkuMergeRow and
     * otherMoCanMergeDataRow as filled by screenOtherMoCanMergeLocList, so that pass must already
     * have run on the other orders.
     */
    private void screenCurMoCanMergeLocList(DataRow params,
                                            List<DataRowImpl> curMoLocList,
                                            DataRow curMoCanMergeDataRow,
                                            DataRow otherMoMtrlSkuMergeRow,
                                            DataRow otherMoCanMergeDataRow) {
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);

        // Dedup marks for this call only. It holds both other-order mo+main keys and other-order
        // position keys.
        DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();

        logger.debug("当前工单过滤可合并数据，start.");
        // params must carry a DataRow under mpwork_sku_row; any mo+mtrl+sku listed there is
        // excluded.
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        for (DataRowImpl row : curMoLocList) {
            // 需求表明确标识物料不合并
            String moMainNotMergeKey = this.getKey(row, new String[] { "mn_code", "main_code" }, "not_merge");
            if ("y".equals(this.getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                continue;
            }
            // 物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】时，不允许合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl"))
                    && !this.isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                continue;
            }
            // SKU类型包含前加工排除
            String mpworkSkuDataKey = this.getKey(row, new String[] { "mo_code", "mtrl_code", "sku_code" });
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"),
                        CoreUtils.objectToJson(row));
                continue;
            }
            if (isPointMtrlNeed) {
                // 存在主替料关系
                String moMtrlGrpKey = this.getKey(row, new String[] { "mn_code", "main_code" }, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                // An empty group or a single-material group may merge. Two or more materials under
                // one mn+main means a main/substitute relation, so the row is kept out.
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }
                // 其它工单不存在符合条件的物料 + SKU
                String mtrlSkuMergeKey = this.getKey(row, new String[] { "mtrl_code", "sku_code" });
                // Only set by the other-order pass, so a mtrl+sku that no other order offers is
                // never merged.
                if (!otherMoMtrlSkuMergeRow.exists(mtrlSkuMergeKey)) {
                    logger.debug("不合并：其它工单不存在符合条件的物料 + SKU,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }

                // 跟其它工单合并时，累计出库批次
                String locMtrlOutLpnCountKey = this.getKey(row, new String[] { "mo_code", "dev_code",
                                "sub_code", "pos_code", "main_code", "mtrl_code" }, "lpn_count");
                // This key has no mo_code, so batch counts from current and other orders add into
                // one total per mtrl+sku.
                this.addQtyToRow(otherMoMtrlSkuMergeRow, this.getKey(row, new String[] { "mtrl_code", "sku_code" }, "lpn_count"),
                        this.getNumberOrDefaultZero(moMtrlOutRelDataRow, locMtrlOutLpnCountKey));

                // 跟其它工单合并时，累计库位数
                String mtrlSkuLocCountKey = this.getKey(row, new String[] { "mo_code", "mtrl_code", "sku_code" }, "loc_count");
                // This key includes mo_code, so location counts stay per order.
                this.addQtyToRow(otherMoMtrlSkuMergeRow, mtrlSkuLocCountKey, BigDecimal.ONE);

                // 跟其它工单合并时，累计物料SKU在合并工单中，主料剩余需求
                String moMainMtrlSkuQtyKey = this.getKey(row, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
                BigDecimal mnQty = mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey);
                BigDecimal outQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);
                // Adds remaining demand, e.g. demand 100 with 30 already out adds 70 to the
                // mtrl+sku total shared with the other-order pass.
                this.addQtyToRow(otherMoMtrlSkuMergeRow, this.getKey(row, new String[] { "mtrl_code", "sku_code" }, "sub_mn_qty"),
                        NumberUtils.subtract(mnQty, outQty));

                logger.debug("指定物料需求，合共当前工单：{} ，物料：{} ，SKU：{} 需求数：{} ，出库数：{} ，剩余：{}", row.getString("mo_code"), row.getString("mtrl_code"),
                         row.getString("sku_code"), mnQty, outQty, NumberUtils.subtract(mnQty, outQty));


            } else {
                // 跟其它工单合并时，累计工单
                String mtrlSkuToMainKey = this.getKey(row, new String[] { "mtrl_code", "sku_code" }, "main");
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    List<String> moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                    for (String moMainStr : moMainList) {
                        // Only the first current row that meets this other mo+main records it in
                        // the cur_mo_merge list. Later rows with the same mtrl+sku skip the record
                        // but still scan its locations below.
                        if (existsMergeRow.notExists(moMainStr)) {
                            // 将合并工单订单信息写入到当前工单中存放
                            String curMoMainCanMergeKey = this.getKey(row, new String[] { "mo_code", "main_code" }, "cur_mo_merge");
                            List<String> otherMoMainStrs = new ArrayList<>();
                            if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                                otherMoMainStrs = otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
                            }
                            otherMoMainStrs.add(moMainStr);
                            otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);

                            existsMergeRow.setString(moMainStr, "y");
                        }
                        // Always present: the other pass stores a location list under every
                        // mo+main key it adds to a "main" list.
                        List<DataRow> otherMoLocList = otherMoCanMergeDataRow.getObject(moMainStr, List.class);
                        // 合并至当前工单其它库位
                        for (DataRow otherMoLocRow : otherMoLocList) {
                            // When both sides have pos_type 2, matching ignores sub_code and
                            // pos_code and uses only dev+mtrl+sku. Otherwise the full position
                            // must match.
                            if (2 == row.getInt("pos_type") && 2 == otherMoLocRow.getInt("pos_type")) {
                                String curMoKey = this.getKey(row, new String[] { "dev_code", "mtrl_code", "sku_code" });
                                String otherMoKey = this.getKey(otherMoLocRow, new String[] { "dev_code", "mtrl_code", "sku_code" });
                                if (curMoKey.equals(otherMoKey)) {
                                    String otherMoMainPosKey = this.getKey(otherMoLocRow, new String[] { "dev_code", "main_code" });
                                    // Each other-order position is attached to at most one current
                                    // position per call; the first matching current row wins.
                                    if (existsMergeRow.notExists(otherMoMainPosKey)) {
                                        // 将合并至其它工单需求写入当前工单
                                        String curMoMainPosKey = this.getKey(row, new String[] { "dev_code", "main_code" });
                                        List<DataRow> list = new ArrayList<>();
                                        if (curMoCanMergeDataRow.exists(curMoMainPosKey)) {
                                            list = curMoCanMergeDataRow.getObject(curMoMainPosKey, List.class);
                                        }
                                        list.add(otherMoLocRow);
                                        curMoCanMergeDataRow.setObject(curMoMainPosKey, list);

                                        existsMergeRow.setString(otherMoMainPosKey, "y");
                                    }
                                }
                            } else {
                                String curMoKey = this.getKey(row, new String[] { "dev_code", "sub_code", "pos_code", "mtrl_code", "sku_code" });
                                String otherMoKey = this.getKey(otherMoLocRow, new String[] { "dev_code", "sub_code", "pos_code", "mtrl_code", "sku_code" });
                                if (curMoKey.equals(otherMoKey)) {
                                    String otherMoMainPosKey = this.getKey(otherMoLocRow, new String[] { "dev_code", "sub_code", "pos_code", "main_code" });
                                    if (existsMergeRow.notExists(otherMoMainPosKey)) {
                                        // 将合并至其它工单需求写入当前工单
                                        String curMoMainPosKey = this.getKey(row, new String[] { "dev_code", "sub_code", "pos_code", "main_code" });
                                        List<DataRow> list = new ArrayList<>();
                                        if (curMoCanMergeDataRow.exists(curMoMainPosKey)) {
                                            list = curMoCanMergeDataRow.getObject(curMoMainPosKey, List.class);
                                        }
                                        list.add(otherMoLocRow);
                                        curMoCanMergeDataRow.setObject(curMoMainPosKey, list);
                                        existsMergeRow.setString(otherMoMainPosKey, "y");
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Only rows that passed every exclusion get this flag; skipped rows never do. In
            // non-point mode a row is flagged even when no other order matched it. This row also
            // holds the position-keyed lists written above, so both kinds of key share one
            // namespace.
            curMoCanMergeDataRow.setString(row.getString("mtrlloc_id"), "y");
        }
        logger.debug("当前工单过滤可合并数据，end.");

    }

    /**
     * Indexes the other orders' rows that may merge. In point mode it flags each mtrl+sku and
     * lists its rows under that key. Otherwise it maps mtrl+sku to a "main" list of mo+main keys,
     * and each mo+main key to its location rows.
     */
    private void screenOtherMoCanMergeLocList(DataRow params,
                                              List<DataRowImpl> otherMoLocList,
                                              DataRow otherMoCanMergeDataRow,
                                              DataRow otherMoMtrlSkuMergeRow) {
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);

        logger.debug("其它工单过滤可合并数据，start.");

        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        otherMoLocList.stream().forEach(row -> {
            String moMainNotMergeKey = this.getKey(row, new String[] { "mn_code", "main_code" }, "not_merge");
            if ("y".equals(this.getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            // 物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】时，不允许合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl"))
                    && !this.isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            // SKU类型包含前加工排除
            String mpworkSkuDataKey = this.getKey(row, new String[] { "mo_code", "mtrl_code", "sku_code" });
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"),
                        CoreUtils.objectToJson(row));
                return;
            }
            if (isPointMtrlNeed) {
                // 存在主替料关系
                String moMtrlGrpKey = this.getKey(row, new String[] { "mn_code", "main_code" }, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    return;
                }

                String mtrlSkuMergeKey = this.getKey(row, new String[] { "mtrl_code", "sku_code" });
                // The current-order pass checks this flag to decide whether a mtrl+sku can merge
                // at all.
                otherMoMtrlSkuMergeRow.setString(mtrlSkuMergeKey, "y");

                List<DataRow> otherMoMtrlSkuLocList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
                    otherMoMtrlSkuLocList = otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
                }
                otherMoMtrlSkuLocList.add(row);
                otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, otherMoMtrlSkuLocList);

                // 跟其它工单合并时，累计出库批次
                String locMtrlOutLpnCountKey = this.getKey(row, new String[] { "mo_code", "dev_code",
                        "sub_code", "pos_code", "main_code", "mtrl_code" }, "lpn_count");
                // Same keys as the current-order pass, so both passes add into shared totals.
                this.addQtyToRow(otherMoMtrlSkuMergeRow, this.getKey(row, new String[] { "mtrl_code", "sku_code" }, "lpn_count"),
                        this.getNumberOrDefaultZero(moMtrlOutRelDataRow, locMtrlOutLpnCountKey));

                // 跟其它工单合并时，累计库位数
                String mtrlSkuLocCountKey = this.getKey(row, new String[] { "mo_code", "mtrl_code", "sku_code" }, "loc_count");
                this.addQtyToRow(otherMoMtrlSkuMergeRow, mtrlSkuLocCountKey, BigDecimal.ONE);

                // 跟其它工单合并时，累计工单中物料主料剩余需求
                String moMainMtrlSkuQtyKey = this.getKey(row, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
                BigDecimal mnQty = mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey);
                BigDecimal outQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);
                this.addQtyToRow(otherMoMtrlSkuMergeRow, this.getKey(row, new String[] { "mtrl_code", "sku_code" }, "sub_mn_qty"),
                        NumberUtils.subtract(mnQty, outQty));


                logger.debug("指定物料需求，合共工单：{} ，物料：{} ，SKU：{} 需求数：{} ，出库数：{} ，剩余：{}", row.getString("mo_code"), row.getString("mtrl_code"),
                         row.getString("sku_code"), mnQty, outQty, NumberUtils.subtract(mnQty, outQty));

            } else {
                // 跟其它工单合并时，累计工单
                String mtrlSkuToMainKey = this.getKey(row, new String[] { "mtrl_code", "sku_code" }, "main");
                String moMainKey = this.getKey(row, new String[] { "mo_code", "main_code" });

                List<String> moMainList = new ArrayList<>();
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                } else {
                    otherMoMtrlSkuMergeRow.setObject(mtrlSkuToMainKey, moMainList);
                }
                // Keeps each mo+main once in the list even when several locations share it.
                if (!moMainList.contains(moMainKey)) {
                    moMainList.add(moMainKey);
                }

                List<DataRow> otherMoMtrlSkuLocList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(moMainKey)) {
                    otherMoMtrlSkuLocList = otherMoCanMergeDataRow.getObject(moMainKey, List.class);
                }
                otherMoMtrlSkuLocList.add(row);
                // Every key added to a "main" list gets a list here, which the current-order pass
                // relies on.
                otherMoCanMergeDataRow.setObject(moMainKey, otherMoMtrlSkuLocList);
            }

        });
        logger.debug("其它工单过滤可合并数据，end.");

    }

    /**
     * Splits rows into the current order and the other orders. Rows dropped by the checks below go
     * into neither list.
     */
    private void groupByMoMtrllocList(DataRow params, List<DataRowImpl> moMtrllocDtList,
            List<DataRowImpl> curMoLocList, List<DataRowImpl> otherMoLocList) {
        DataRow mainMergeResultDataRow = CaseSensitiveDataRowImpl.create();
        // Only stored when absent, so a result row already in params is kept and the new one is
        // dropped.
        if (params.notExists("main_merge_result_data_row")) {
            params.setObject("main_merge_result_data_row", mainMergeResultDataRow);
        }
        moMtrllocDtList.forEach(row -> {
            boolean isPcbCanMp = this.isPcbCanMpForMo(params, row.getString("mo_code"));
            boolean isAuxCanMp = this.isAuxCanMpForMo(params, row.getString("mo_code"));
            // Only mg_type 1 rows go on.
            if (1 != row.getInt("mg_type")) {
                logger.debug("删除：物料非LPN管理,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            // Types 4 and 5 are dropped only when the order disallows them. Types 2 and 3 below
            // are always dropped.
            if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            if (2 == row.getInt("mtrl_spcl") || 3 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")),
                        CoreUtils.objectToJson(row));
                return;
            }

            // Compared against the order code in params. Every other order code goes to the other
            // list.
            if (row.getString("mo_code").equals(params.getString("mo_code"))) {
                curMoLocList.add(row);
            } else {
                otherMoLocList.add(row);
            }
        });
    }

}
