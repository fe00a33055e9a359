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

public class BaseWmsMoMpForUniversalWholeService extends BaseWmsMoMpForUniversalByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForUniversalWholeService.class);

    /**
     * 当前工单可合并数据
     */
    private void screenCurMoCanMergeLocList(DataRow params, List<DataRowImpl> curMoLocList,
                                            DataRow curMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow,
                                            DataRow otherMoCanMergeDataRow) {
        // 是否是指定物料
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);

        // 主对应关系
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);

        // 出库关系
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

        // 存在合并行
        DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();

        //------------------------------------------- 当前工单主信息start -----------------------------------------------

        logger.debug("当前工单过滤可合并数据，" + "start.");

        // params must carry "mpwork_sku_row". The lookup further down calls exists on it without a
        // null check.
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);

        for (DataRowImpl row : curMoLocList) {
            // 1.不合并的物料标识
            String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            // Only an exact lowercase "y" blocks merging. A missing flag reads as blank and lets
            // the row through.
            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                continue;
            }

            // PCB、辅材仅在工单生产板面为整体时可合并
            if (4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl")) {
                // 特殊备料
                if (!isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                    logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }
            }

            // 包含前加工的物料 + SKU不合并
            String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            // A mo+material+SKU listed as pre-processed is never merged.
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"), CoreUtils.objectToJson(row));
                continue;
            }

            // The point-material branch only collects totals. The other branch pairs this order's
            // rows with other orders' rows.
            if (isPointMtrlNeed) {
                // 2.1判断主是否存在主替料关系
                String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                // With no group entry the list stays empty, and the row is still allowed. Only
                // more than one code means a substitute relation.
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }
                // 2.2其它工单是否也存在相同物料 + sku
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                // The "y" marker under mtrl+sku is written only by screenOtherMoCanMergeLocList.
                // That method must run on the other orders first, or every point-material row is
                // skipped here.
                if (!otherMoMtrlSkuMergeRow.exists(mtrlSkuMergeKey)) {
                    logger.debug("不合并：其它工单不存在符合条件的物料 + SKU,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }

                // ============================= 按符合 物料 + Sku的分组统计信息 start ===============================

                // 当前工单维度  物料 + sku  总发盘数量
                String locMtrlOutLpnCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"}, "lpn_count");
                // The key has only mtrl+sku, so lpn_count sums the current order and the other
                // orders into one total.
                addQtyToRow(otherMoMtrlSkuMergeRow, getKey(row, new String[]{"mtrl_code", "sku_code"}, "lpn_count"), getNumberOrDefaultZero(moMtrlOutRelDataRow, locMtrlOutLpnCountKey));

                // 当前工单维度  物料 + sku  总坐标数量
                String mtrlSkuLocCountKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"}, "loc_count");
                // mo_code is in this key, so loc_count counts location rows per order, one per
                // row.
                addQtyToRow(otherMoMtrlSkuMergeRow, mtrlSkuLocCountKey, BigDecimal.ONE);

                // 当前工单维度 需求数量、出库数量、剩余数量
                String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                // 需求数量
                BigDecimal mnQty = mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey);
                // 出库数量
                BigDecimal outQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);
                // 剩余数量
                addQtyToRow(otherMoMtrlSkuMergeRow, getKey(row, new String[]{"mtrl_code", "sku_code"}, "sub_mn_qty"), NumberUtils.subtract(mnQty, outQty));

                // The remainder is demand minus issued. For example, 100 needed and 30 issued adds
                // 70 to the shared sub_mn_qty for this mtrl+sku.
                logger.debug("指定物料需求，合共当前工单：{} ，物料：{} ，SKU：{} 需求数：{} ，出库数：{} ，剩余：{}", row.getString("mo_code"), row.getString("mtrl_code"), row.getString("sku_code"), mnQty, outQty, NumberUtils.subtract(mnQty, outQty));

                // ============================= 按符合 物料 + Sku的分组统计信息 end ===============================
            } else {
                // 2.判断其它工单是否存在可合并的主
                String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                // Each list entry is an mo_code+main_code key built in the other-order pass. Its
                // rows sit in otherMoCanMergeDataRow under that same key, so the getObject below
                // finds a list.
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    List<String> moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                    // 找对应工单 + 主批次
                    for (String moMainStr : moMainList) {
                        // existsMergeRow makes sure each other-order main key is appended to this
                        // order's cur_mo_merge list once, even when several current rows point to
                        // it.
                        if (existsMergeRow.notExists(moMainStr)) {
                            // 按当前工单 + 主批次维度处理
                            String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
                            List<String> otherMoMainStrs = new ArrayList<>();
                            if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                                otherMoMainStrs =
                                        otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
                            }
                            otherMoMainStrs.add(moMainStr);
                            otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);
                            existsMergeRow.setString(moMainStr, "y");
                        }
                        List<DataRow> otherMoLocList = otherMoCanMergeDataRow.getObject(moMainStr, List.class);
                        // 找相同工单其它主批次
                        for (DataRow otherMoLocRow : otherMoLocList) {
                            String curMoKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "mtrl_code",
                                    "sku_code"});
                            String otherMoKey = getKey(otherMoLocRow, new String[]{"dev_code", "wp_code", "wu_code",
                                    "mtrl_code", "sku_code"});
                            // Another order's row is attached only at the same device, wp and wu
                            // position with the same material and SKU.
                            if (curMoKey.equals(otherMoKey)) {
                                String otherMoMainPosKey = getKey(otherMoLocRow, new String[]{"dev_code", "wp_code",
                                        "wu_code",
                                        "main_code"});
                                // The first current position that claims another order's
                                // position+main keeps it. Later matches are skipped, so no other
                                // row is attached twice.
                                if (existsMergeRow.notExists(otherMoMainPosKey)) {
                                    String curMoMainPosKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code",
                                            "main_code"});
                                    List<DataRow> list = new ArrayList<>();
                                    if (curMoCanMergeDataRow.exists(curMoMainPosKey)) {
                                        list = curMoCanMergeDataRow.getObject(curMoMainPosKey,
                                                List.class);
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
            // Every row that survives the filters is marked by mtrlloc_id in the same row that
            // holds the position lists. Rows skipped by continue stay unmarked.
            curMoCanMergeDataRow.setString(row.getString("mtrlloc_id"), "y");
        }

        logger.debug("当前工单过滤可合并数据，" + "end.");

        //------------------------------------------ 当前工单主信息end ------------------------------------------------
    }

    /**
     * 其它工单可合并数据
     */
    private void screenOtherMoCanMergeLocList(DataRow params, List<DataRowImpl> otherMoLocList,
                                              DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow) {

        // 是否是指定物料
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);

        // 主对应关系
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);

        // 出库关系
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

        logger.debug("其它工单过滤可合并数据，" + "start.");

        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);

        // Inside this lambda, return skips to the next row like continue.
        otherMoLocList.stream().forEach(row -> {
            // 1.不合并的物料标识
            String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            // PCB、辅材仅在工单生产板面为整体时可合并
            if (4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl")) {
                // 特殊备料
                if (!isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                    logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                    return;
                }
            }

            String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"), CoreUtils.objectToJson(row));
                return;
            }

            if (isPointMtrlNeed) {
                // 1.2判断主是否存在主替料关系
                String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    return;
                }

                // 【物料 + sku】
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                // This marker is what the current-order pass checks before merging a
                // point-material row.
                otherMoMtrlSkuMergeRow.setString(mtrlSkuMergeKey, "y");

                // 其它工单物料 + sku数据行
                List<DataRow> otherMoMtrlSkuLocList = new ArrayList<>();
                // In this branch the rows are grouped under mtrl+sku. In the other branch they are
                // grouped under mo_code+main_code in the same DataRow.
                if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
                    otherMoMtrlSkuLocList = otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
                }
                otherMoMtrlSkuLocList.add(row);
                otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, otherMoMtrlSkuLocList);

                // 当前工单维度  物料 + sku  总发盘数量
                String locMtrlOutLpnCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"}, "lpn_count");
                addQtyToRow(otherMoMtrlSkuMergeRow, getKey(row, new String[]{"mtrl_code", "sku_code"}, "lpn_count"), getNumberOrDefaultZero(moMtrlOutRelDataRow, locMtrlOutLpnCountKey));

                // 当前工单维度  物料 + sku  总坐标数量
                String mtrlSkuLocCountKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"}, "loc_count");
                addQtyToRow(otherMoMtrlSkuMergeRow, mtrlSkuLocCountKey, BigDecimal.ONE);

                // 当前工单维度 需求数量、出库数量、剩余数量
                String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                // 需求数量
                BigDecimal mnQty = mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey);
                // 出库数量
                BigDecimal outQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);
                // 剩余数量
                addQtyToRow(otherMoMtrlSkuMergeRow, getKey(row, new String[]{"mtrl_code", "sku_code"}, "sub_mn_qty"), NumberUtils.subtract(mnQty, outQty));

                logger.debug("指定物料需求，合共工单：{} ，物料：{} ，SKU：{} 需求数：{} ，出库数：{} ，剩余：{}", row.getString("mo_code"), row.getString("mtrl_code"), row.getString("sku_code"), mnQty, outQty, NumberUtils.subtract(mnQty, outQty));
            } else {
                String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                String moMainKey = getKey(row, new String[]{"mo_code", "main_code"});
                List<String> moMainList = new ArrayList<>();
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                } else {
                    // The empty list is stored before anything is added. Nothing is stored again
                    // after the add, so new keys must reach the same list object the row holds.
                    otherMoMtrlSkuMergeRow.setObject(mtrlSkuToMainKey, moMainList);
                }
                // Several rows of one order and main batch add that key only once.
                if (!moMainList.contains(moMainKey)) {
                    moMainList.add(moMainKey);
                }

                // 其它工单物料 + sku数据行
                List<DataRow> otherMoMtrlSkuLocList = new ArrayList<>();
                // Every key added to moMainList also gets its rows stored here. The current-order
                // pass relies on that when it reads them.
                if (otherMoCanMergeDataRow.exists(moMainKey)) {
                    otherMoMtrlSkuLocList = otherMoCanMergeDataRow.getObject(moMainKey, List.class);
                }
                otherMoMtrlSkuLocList.add(row);
                otherMoCanMergeDataRow.setObject(moMainKey, otherMoMtrlSkuLocList);
            }
        });

        logger.debug("其它工单过滤可合并数据，" + "end.");


        //------------------------------------------ 其它工单end ------------------------------------------------
    }


    /**
     * 找出当前工单和其它工单数据
     */
    private void groupByMoMtrllocList(DataRow params, List<DataRowImpl> moMtrllocDtList,
                                      List<DataRowImpl> curMoLocList, List<DataRowImpl> otherMoLocList) {
        // 主批次合并结果
        DataRow mainMergeResultDataRow = CaseSensitiveDataRowImpl.create();
        // An existing result object is kept. Only a missing one is replaced by the fresh empty
        // row.
        if (params.notExists("main_merge_result_data_row")) {
            params.setObject("main_merge_result_data_row", mainMergeResultDataRow);
        }

        moMtrllocDtList.forEach(row1 -> {

            // 工单是否可备料PCB、辅材
            boolean isPcbCanMp = isPcbCanMpForMo(params, row1.getString("mo_code"));
            boolean isAuxCanMp = isAuxCanMpForMo(params, row1.getString("mo_code"));

            // 1.根据物料管理方式剔除不合并的物料
            List<Integer> mgTypeArry = getCompareMgType();
            // Rows whose management type is not in the compare list are dropped before any other
            // check.
            if (!mgTypeArry.contains(row1.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type", row1.getInt("mg_type")), CoreUtils.objectToJson(row1));
                return;
            }

            // 部分备料类型（PCB、辅料）按工单控制是否可备料
            if (!isPcbCanMp && 4 == row1.getInt("mtrl_spcl")) {
                // PCB
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row1));
                // PCB (mtrl_spcl 4) is kept only when the order may prepare PCB.
                return;
            }
            if (!isAuxCanMp && 5 == row1.getInt("mtrl_spcl")) {
                // 辅材
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row1));
                // Auxiliary material (mtrl_spcl 5) is kept only when the order may prepare it.
                return;
            }

            // 特殊分类为2、3的物料剔除
            if (2 == row1.getInt("mtrl_spcl") || 3 == row1.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row1.getInt("mtrl_spcl")), CoreUtils.objectToJson(row1));
                // Special classes 2 and 3 are always dropped.
                return;
            }

            // 当前工单主数据
            if (row1.getString("mo_code").equals(params.getString("mo_code"))) {
                // Rows whose order matches params mo_code are the current order. All others go to
                // the other-order list. A row with a null mo_code would throw here.
                curMoLocList.add(row1);
            } else {
                // 其它工单主数据
                otherMoLocList.add(row1);
            }
        });
    }

    /**
     * 计算库存货位是否显示
     */
    private List<DataRowImpl> calcResultShowOrHide(DataRow params, List<DataRowImpl> moMtrllocDtList,
                                                   DataRow storelocCodeDataRow) {
        // 是否是指定物料
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        // Point-material strategy and ordinary strategy filter visible stock locations
        // differently.
        if (isPointMtrlNeed) {
            // 物料控制可显示，过滤不可显示数据
            return calcResultShowOrHideForIsPointMtrl(params, moMtrllocDtList, storelocCodeDataRow);
        } else {
            return calcResultShowOrHideForNotPointMtrl(params, moMtrllocDtList, storelocCodeDataRow);
        }
    }

}
