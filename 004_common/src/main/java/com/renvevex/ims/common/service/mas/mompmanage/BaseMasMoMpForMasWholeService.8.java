package com.renvevex.ims.common.service.mas.mompmanage;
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

public class BaseMasMoMpForMasWholeService extends BaseMasMoMpForMasByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(BaseMasMoMpForMasWholeService.class);


    /**
     * 过滤当前工单可合并的储位数据
     * <p>
     * 不合并：需求表标识不合并、PCB/辅材且板面非整体、包含前加工；
     * 指定物料需求时，存在主替料关系或其它工单不存在相同物料+SKU也不合并。
     */
    private void screenCurMoCanMergeLocList(DataRow params, List<DataRowImpl> curMoLocList,
                                            DataRow curMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow, DataRow otherMoCanMergeDataRow) {
        //是否指定物料需求
        final boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        final DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        final DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

        //存放当前工单已合并信息
        DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();
        logger.debug("当前工单过滤可合并数据，start.");
        // Callers must put mpwork_sku_row into params first, because it is used here without a
        // check.
        DataRow mpworkSkuDataRow = (DataRow) params.getObject("mpwork_sku_row", DataRow.class);
        // Only rows that pass every skip below reach the mtrlloc_id marker at the end of the loop.
        // In the non-point branch a row is marked even when no other-MO location matches it.
        for (DataRowImpl row : curMoLocList) {
            //需求表标识不合并的主代码
            String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            // Only a lowercase "y" blocks merging. A missing key reads as blank and lets the row
            // through.
            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                continue;
            }
            //特殊物料 PCB、辅材,面非整体
            //4:PCB, 5:辅材
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl")) &&
                    !isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                continue;
            }
            //查询需求表明细  包含前加工不合并
            String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"), CoreUtils.objectToJson(row));
                continue;
            }

            if (isPointMtrlNeed) {
                //根据物料主判断主替料组
                String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                // With no group entry the list stays empty. That counts as no substitute, so the
                // row can still merge.
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = (List<String>) mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                //主替料 不合并
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }
                //查询其它工单物料+SKU
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                // The "y" entries come from screenOtherMoCanMergeLocList, so that method has to
                // run over the other MOs before this one.
                if (!otherMoMtrlSkuMergeRow.exists(mtrlSkuMergeKey)) {
                    logger.debug("不合并：其它工单不存在符合条件的物料 + SKU,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }


                // Both methods add into the same mtrl+SKU lpn_count key, so the totals combine
                // current and other MOs. For example, an other-MO row with 3 LPNs and a current
                // row with 2 give 5. A missing count adds 0.
                String locMtrlOutLpnCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"}, "lpn_count");
                //行Lpn数量 + 物料+SKU Lpn数量
                addQtyToRow(otherMoMtrlSkuMergeRow, getKey(row, new String[]{"mtrl_code", "sku_code"}, "lpn_count"), getNumberOrDefaultZero(moMtrlOutRelDataRow, locMtrlOutLpnCountKey));


                //物料SKU 储位数+1
                String mtrlSkuLocCountKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"}, "loc_count");
                // loc_count includes mo_code, so locations are counted per MO, not per material
                // plus SKU across MOs.
                addQtyToRow(otherMoMtrlSkuMergeRow, mtrlSkuLocCountKey, BigDecimal.ONE);

                //当前工单主代码 物料+SKU 需求数
                String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                //需求数量
                final BigDecimal mnQty = mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey);
                //出库数量
                final BigDecimal outQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);
                //剩余量 = 需求数 - 出库数
                addQtyToRow(otherMoMtrlSkuMergeRow, getKey(row, new String[]{"mtrl_code", "sku_code"}, "sub_mn_qty"), NumberUtils.subtract(mnQty, outQty));

                // The remainder is computed again here for the log only. For example, demand 100
                // and out 30 adds 70 to sub_mn_qty. Nothing here clamps it, so out above demand
                // lowers the total.
                logger.debug("指定物料需求，合共当前工单：{} ，物料：{} ，SKU：{} 需求数：{} ，出库数：{} ，剩余：{}",
                        row.getString("mo_code"),
                        row.getString("mtrl_code"),
                        row.getString("sku_code"),
                        mnQty,
                        outQty,
                        NumberUtils.subtract(mnQty, outQty));


            } else {

                //查询其它工单物料+SKU
                String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                // This reads the main lists built by screenOtherMoCanMergeLocList. Without them,
                // no current row finds a merge partner.
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    List<String> moMainList = (List<String>) otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                    for (String moMainStr : moMainList) {
                        // The check is made across the whole loop, so an other-MO main key is
                        // appended under the cur_mo_merge key of only the first current main code
                        // that meets it.
                        if (existsMergeRow.notExists(moMainStr)) {
                            String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
                            List<String> otherMoMainStrs = new ArrayList<>();
                            if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                                otherMoMainStrs = (List<String>) otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
                            }
                            otherMoMainStrs.add(moMainStr);
                            otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);
                            existsMergeRow.setString(moMainStr, "y");
                        }
                        //获取其它工单该主代码下的储位

                        List<DataRow> otherMoLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(moMainStr, List.class);
                        for (DataRow otherMoLocRow : otherMoLocList) {
                            String curMoKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "mtrl_code", "sku_code"});
                            String otherMoKey = getKey(otherMoLocRow, new String[]{"dev_code", "wp_code", "wu_code", "mtrl_code", "sku_code"});
                            //合并条件：储位、物料、SKU 相等
                            if (curMoKey.equals(otherMoKey)) {
                                //其它工单储位可合并
                                String otherMoMainPosKey = getKey(otherMoLocRow, new String[]{"dev_code", "wp_code", "wu_code", "main_code"});
                                // existsMergeRow is shared by all current rows, so each other-MO
                                // position plus main code is attached only to the first current
                                // location that matches it. Later current rows with the same key
                                // get nothing for it.
                                if (existsMergeRow.notExists(otherMoMainPosKey)) {
                                    //当前工单可合并储位
                                    String curMoMainPosKey = getKey(row, new String[]{"dev_code", "wp_code", "wu_code", "main_code"});
                                    List<DataRow> list = new ArrayList<>();
                                    if (curMoCanMergeDataRow.exists(curMoMainPosKey)) {
                                        list = (List<DataRow>) curMoCanMergeDataRow.getObject(curMoMainPosKey, List.class);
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
            //标记当前储位可合并
            curMoCanMergeDataRow.setString(row.getString("mtrlloc_id"), "y");
        }
        logger.debug("当前工单过滤可合并数据，end.");
    }


    /**
     * 过滤其它工单可合并数据
     * 指定物料需求时按物料+SKU分组并统计Lpn数量、储位数、剩余需求数，否则按工单+主代码分组
     *
     * @param params
     * @param otherMoMtrllocDtList
     * @param otherMoCanMergeDataRow
     * @param otherMoMtrlSkuMergeRow
     */
    private void screenOtherMoCanMergeLocList(DataRow params, List<DataRowImpl> otherMoMtrllocDtList, DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow) {

        final boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        final DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        final DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

        logger.debug("其它工单过滤可合并数据，start.");
        DataRow mpworkSkuDataRow = (DataRow) params.getObject("mpwork_sku_row", DataRow.class);
        // In this lambda, return skips to the next row the way continue does in the loop above.
        otherMoMtrllocDtList.stream().forEach(row -> {

            //需求表标识不合并的主代码
            String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            //特殊物料 PCB、辅材,面非整体
            //4:PCB, 5:辅材
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl")) && !isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                return;
            }
            //查询需求表明细 包含前加工不合并
            String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"), CoreUtils.objectToJson(row));
                return;
            }

            if (isPointMtrlNeed) {
                //根据物料主判断主替料组
                String moMtrlGrpKey = getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = (List<String>) mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                //主替料 不合并
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    return;
                }
                //记录其它工单物料+SKU
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                // Only existence is read later. The value just marks that some other MO has this
                // material plus SKU.
                otherMoMtrlSkuMergeRow.setString(mtrlSkuMergeKey, "y");

                List<DataRow> otherMoMtrlSkuLocList = new ArrayList<>();
                // In point mode the location list is keyed by material plus SKU. In the other mode
                // it is keyed by MO plus main code. Both kinds of key share
                // otherMoCanMergeDataRow.
                if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
                    otherMoMtrlSkuLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
                }
                otherMoMtrlSkuLocList.add(row);
                otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, otherMoMtrlSkuLocList);

                //行 Lpn数量 + 物料+SKU Lpn数量
                String locMtrlOutLpnCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code", "mtrl_code"}, "lpn_count");
                // The same key as the current-MO pass, so LPN counts from both passes add up per
                // material plus SKU. A missing count adds 0.
                addQtyToRow(otherMoMtrlSkuMergeRow, getKey(row, new String[]{"mtrl_code", "sku_code"}, "lpn_count"), getNumberOrDefaultZero(moMtrlOutRelDataRow, locMtrlOutLpnCountKey));


                //物料SKU 储位数+1
                String mtrlSkuLocCountKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"}, "loc_count");
                // Counted per MO, because the key includes mo_code.
                addQtyToRow(otherMoMtrlSkuMergeRow, mtrlSkuLocCountKey, BigDecimal.ONE);

                //工单主代码 物料+SKU 需求数
                String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                //需求数量
                final BigDecimal mnQty = mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey);
                //出库数量
                final BigDecimal outQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);
                //剩余量 = 需求数 - 出库数
                addQtyToRow(otherMoMtrlSkuMergeRow, getKey(row, new String[]{"mtrl_code", "sku_code"}, "sub_mn_qty"), NumberUtils.subtract(mnQty, outQty));

                // The remainder is recomputed for the log only. For example, demand 40 and out 10
                // adds 30 to sub_mn_qty.
                logger.debug("指定物料需求，合共工单：{} ，物料：{} ，SKU：{} 需求数：{} ，出库数：{} ，剩余：{}",
                        row.getString("mo_code"),
                        row.getString("mtrl_code"),
                        row.getString("sku_code"),
                        mnQty,
                        outQty,
                        NumberUtils.subtract(mnQty, outQty));

            } else {

                //物料+SKU 对应的工单主代码列表
                String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                String moMainKey = getKey(row, new String[]{"mo_code", "main_code"});
                List<String> moMainList = new ArrayList<>();
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    moMainList = (List<String>) otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                } else {
                    otherMoMtrlSkuMergeRow.setObject(mtrlSkuToMainKey, moMainList);
                }
                // This keeps each MO plus main code once per material plus SKU, even when that
                // pair has several locations.
                if (!moMainList.contains(moMainKey)) {
                    moMainList.add(moMainKey);
                }

                List<DataRow> otherMoMtrlSkuLocList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(moMainKey)) {
                    otherMoMtrlSkuLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(moMainKey, List.class);
                }
                otherMoMtrlSkuLocList.add(row);
                otherMoCanMergeDataRow.setObject(moMainKey, otherMoMtrlSkuLocList);
            }
        });
        logger.debug("其它工单过滤可合并数据，end.");


    }

    /**
     * 剔除不能备料的储位，并分为当前工单和其它工单两组
     *
     * @param params                params
     * @param moMtrllocDtList       moMtrllocDtList
     * @param curMoLocList          curMoLocList
     * @param otherMoLocList        otherMoLocList
     */
    private void groupByMoMtrllocList(DataRow params, List<DataRowImpl> moMtrllocDtList,
                                      List<DataRowImpl> curMoLocList, List<DataRowImpl> otherMoLocList) {


        // A fresh row is built on every call but stored only when params lacks one, so earlier
        // merge results are kept.
        DataRow mainMergeResultDataRow = CaseSensitiveDataRowImpl.create();

        if(params.notExists("main_merge_result_data_row")) {
            params.setObject("main_merge_result_data_row",mainMergeResultDataRow);
        }

        // Rows dropped by any check below go into neither list.
        moMtrllocDtList.forEach(row -> {
            //该工单是否可备料PCB
            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
            //该工单是否可备料辅材
            boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));

            //物料管理方式不在比较范围内的不处理
            List<Integer> mgTypeArry = getCompareMgType();
            // Rows whose management type is outside getCompareMgType are dropped before the
            // material class is looked at.
            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return;
            }

            //4:PCB
            if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            //5:辅材
            if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            //物料特殊分类为 2、3 的不能备料
            if (2 == row.getInt("mtrl_spcl") || 3 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}",
                        columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                return;
            }

            //筛选出当前工单和其它所有工单
            if (row.getString("mo_code").equals(params.getString("mo_code"))) {
                // The row's mo_code is compared with params' mo_code. Matching rows are current;
                // rows from every other MO go to the other list.
                curMoLocList.add(row);
            } else {
                otherMoLocList.add(row);
            }
        });
    }

    /**
     * 按是否指定物料需求计算结果显示或隐藏
     *
     * @param params
     * @param moMtrllocDtList        需求明细表
     * @param storelocCodeDataRow    storelocCodeDataRow
     * @return
     */
    private List<DataRowImpl> calcResultShowOrHide(DataRow params, List<DataRowImpl> moMtrllocDtList,
                                                   DataRow storelocCodeDataRow) {
        final boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        // Both branches take the same inputs. Only the point-material strategy decides which
        // result calculation runs.
        if (isPointMtrlNeed) {
            return calcResultShowOrHideForIsPointMtrl(params, moMtrllocDtList, storelocCodeDataRow);
        } else {
            return calcResultShowOrHideForNotPointMtrl(params, moMtrllocDtList, storelocCodeDataRow);
        }
    }

}
