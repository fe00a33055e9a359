package com.renvevex.ims.common.service.wms.mompmanage;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 生成备料单公共抽取服务类-整合通用版
 */
public class BaseWmsMoMpForUniversalWholeService extends BaseWmsMoMpForUniversalByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForUniversalWholeService.class);

    /**
     * 筛选当前工单可合并的工单物料数据
     *
     * @param isGroupByOtherMo 其它工单是否需要按工单统计物料合并
     **/
    private void screenCurMoCanMergeMnMtrlListForNotPointMtrl(DataRow params, List<DataRow> curMoMnMtrlList, DataRow curMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow, DataRow otherMoCanMergeDataRow, boolean isGroupByOtherMo) {
        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        final DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();
        logger.debug("当前工单过滤可合并数据，start.");
        final DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        // 标记是否封装前加工
        for (DataRow row : curMoMnMtrlList) {
            // A "y" stored for this mn_code/main_code under the not_merge tag keeps every row of
            // that pair out of merging.
            final String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");

            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                continue;
            }

            // 特殊分类为PCB、辅材且工单生产板面非整体的数据不参与合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl")) && !this.isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                continue;
            }

            final String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});

            // Rows whose mo_code/mtrl_code/sku_code key is listed in mpwork_sku_row are never
            // merged.
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"), CoreUtils.objectToJson(row));
                continue;
            }

            // 如果其它工单需要按工单统计物料合并，则需要从其他工单分组的数据中筛选合并
            if (isGroupByOtherMo) {
                final String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");

                // 获取满足合并的物料主编码
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    final List<String> moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                    for (String moMainStr : moMainList) {
                        // existsMergeRow lives only for this call, so each other-order main key is
                        // attached to the first current row that reaches it and is not offered to
                        // later rows.
                        if (existsMergeRow.notExists(moMainStr)) {
                            // The cur_mo_merge tag keeps these string-list entries apart from the
                            // row-list entries that the other-order pass stores in the same
                            // otherMoCanMergeDataRow under untagged mo_code/main_code keys.
                            final String curMoMainCanMergeKey = getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
                            List<String> otherMoMainStrs = new ArrayList<>();
                            if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                                otherMoMainStrs = otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
                            }
                            otherMoMainStrs.add(moMainStr);
                            otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);
                            existsMergeRow.setString(moMainStr, "y");
                        }
                    }
                }
            } else {
                // 加入可合并的数据列表
                final List<DataRow> moMnMtrlCanMergeList = params.getObject("mo_mn_mtrl_can_merge_list", List.class);
                moMnMtrlCanMergeList.add(row);
            }

            // The global_id is marked for every row that passes the filters. In grouped mode this
            // happens even when no other-order main key was attached.
            curMoCanMergeDataRow.setString(row.getString("global_id"), "y");
        }

        logger.debug("当前工单过滤可合并数据，end.");
    }

    /**
     * 筛选其它工单满足合并条件的工单跟物料编码跟物料主编码
     *
     * @param isGroupByOtherMo 其它工单是否需要按工单统计物料合并
     **/
    private void screenOtherMoCanMergeMnMtrlListForNotPointMtrl(DataRow params, List<DataRow> otherMoMnMtrlList, DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow, boolean isGroupByOtherMo) {
        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        logger.debug("其它工单过滤可合并数据，start.");
        final DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        // 标记是否封装前加工
        otherMoMnMtrlList.stream().forEach(row -> {
            final String moMainNotMergeKey = getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            // 特殊分类为PCB、辅材且工单生产板面非整体的数据不参与合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl")) && !this.isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            final String mpworkSkuDataKey = getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});

            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"), row.getString("sku_code"), CoreUtils.objectToJson(row));
                return;
            }

            // 其它工单的物料需求数据按工单进行分离
            if (isGroupByOtherMo) {
                final String mtrlSkuToMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                // This untagged key indexes the rows of one order and one main code, and the
                // current-order pass reads it back through the mtrl/sku "main" list.
                final String moMainKey = getKey(row, new String[]{"mo_code", "main_code"});
                List<String> moMainList = new ArrayList<>();

                // 当前物料对应满足合并的物料主编码
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                } else {
                    otherMoMtrlSkuMergeRow.setObject(mtrlSkuToMainKey, moMainList);
                }
                // 不存在于当前物料对应的物料主编码中时加入
                if (!moMainList.contains(moMainKey)) {
                    moMainList.add(moMainKey);
                }

                // 物料主编码组合的数据为某一个工单某一个主编码的物料数据
                List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(moMainKey)) {
                    otherMoMtrlSkuMnMtrlList = otherMoCanMergeDataRow.getObject(moMainKey, List.class);
                }
                otherMoMtrlSkuMnMtrlList.add(row);
                otherMoCanMergeDataRow.setObject(moMainKey, otherMoMtrlSkuMnMtrlList);
            } else {
                // 加入可合并的数据列表
                final List<DataRow> moMnMtrlCanMergeList = params.getObject("mo_mn_mtrl_can_merge_list", List.class);
                moMnMtrlCanMergeList.add(row);
            }
        });
        logger.debug("其它工单过滤可合并数据，end.");
    }

    /**
     * 合并本工单相同物料需求和备料数
     */
    private void mergeMoSameMtrlMainCode(DataRow params) {
        logger.debug("合并本工单相同物料需求和备料数start。");
        final List<DataRow> moMnMtrlCanMergeList = params.getObject("mo_mn_mtrl_can_merge_list", List.class);
        final DataRow newMainRow = params.getObject("new_main_row", DataRow.class);
        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        final DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);

        // 根据工单进行分组数据
        Map<String, List<DataRow>> moMap = moMnMtrlCanMergeList.stream().collect(Collectors.groupingBy(row -> {
            return row.getString("mn_code");
        }));

        moMap.forEach((moCode, moList) -> {
            // 将物料SKU对应的主编码进行合并为一个字符串List
            // 存在一个工单下有相同物料对应多个主编码
            final DataRow mtrlMainRow = CaseSensitiveDataRowImpl.create();
            final DataRow allotMainRow = CaseSensitiveDataRowImpl.create();
            final DataRow allotInitMainRow = CaseSensitiveDataRowImpl.create();
            final List<String> oldMoCodeList = new ArrayList<>();
            // This builds, for each mtrl_code/sku_code in the order, its distinct main codes in
            // first-seen order.
            moList.forEach(row -> {
                final String mtrlMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                final String mainCode = row.getString("main_code");
                List<String> list = new ArrayList<>();
                if (mtrlMainRow.notExists(mtrlMainKey)) {
                    list.add(mainCode);
                    mtrlMainRow.setObject(mtrlMainKey, list);
                } else {
                    list = mtrlMainRow.getObject(mtrlMainKey, List.class);
                    if (!list.contains(mainCode)) {
                        list.add(mainCode);
                    }
                }
            });

            // 下面逻辑为计算出最简的主编码以便减少进行主编码时的分合转换以及统计操作
            final Map<String, List<DataRow>> mainMap = moList.stream().collect(Collectors.groupingBy(row -> {
                return row.getString("main_code");
            }));
            mainMap.forEach((mainCode, list) -> {
                if (allotMainRow.exists(mainCode)) {
                    return;
                }
                List<String> allotMoCodes = allotInitMainRow.exists(mainCode) ? allotInitMainRow.getObject(mainCode, List.class) : new ArrayList<>();
                allotMainRow.setString(mainCode, "y");
                oldMoCodeList.add(mainCode);
                list.forEach(row -> {
                    final String mtrlMainKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                    final List<String> mainCodeList = mtrlMainRow.getObject(mtrlMainKey, List.class);
                    for (String otherMainCode : mainCodeList) {
                        if (!allotMainRow.exists(otherMainCode) && !StringUtils.equals(otherMainCode, mainCode)) {
                            allotMainRow.setString(otherMainCode, "y");
                            allotMoCodes.add(otherMainCode);
                        }
                    }
                });
                allotInitMainRow.setObject(mainCode, allotMoCodes);
            });
            // `allotInitMainRow` 里记录每个主编码与并入它的其它主编码之间的关系

            // 记录每个合并后的主编码对应的第一个原主编码
            final DataRow firstMainRow = CaseSensitiveDataRowImpl.create();
            allotInitMainRow.forEach((mainCode, allotMoCodes) -> {
                final List<String> newMainCodes = new ArrayList<>();
                newMainCodes.add(mainCode);
                newMainCodes.addAll((List<String>) allotMoCodes);
                // 重新计算主编码
                final String newMainCode = "new_main_" + StringUtils.join(newMainCodes, ",");
                for (String oldMainCode : newMainCodes) {
                    // 记录工单下当前主编码变成了合并后的主编码
                    newMainRow.setString(moCode + oldMainCode, newMainCode);

                    final DataRow newRow = DataRowImpl.create();
                    newRow.setString("mo_code", moCode);
                    newRow.setString("main_code", oldMainCode);
                    final String thisMainCodeKey = getKey(newRow, new String[]{"mo_code", "main_code"});
                    // The old key keeps its own quantity. The group key collects the sum of every
                    // member's need and outgoing quantity.
                    final BigDecimal thisMainMnQty = mnMtrlRelDataRow.getNumeric(thisMainCodeKey);
                    final BigDecimal thisMainOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, thisMainCodeKey);

                    // 将其余主编码里的备料和需求往合并的主编码上增加
                    newRow.setString("main_code", newMainCode);
                    final String newMainCodeKey = getKey(newRow, new String[]{"mo_code", "main_code"});
                    this.addQtyToRow(mnMtrlRelDataRow, newMainCodeKey, thisMainMnQty);
                    this.addQtyToRow(moMtrlOutRelDataRow, newMainCodeKey, thisMainOutQty);
                    logger.debug("重新合并计算本工单：{}，主料：{}，需求数：{},出库数:{}", newRow.getString("mo_code"), newRow.getString("main_code"), mnMtrlRelDataRow.getNumeric(newMainCodeKey), moMtrlOutRelDataRow.getNumeric(newMainCodeKey));
                    final DataRow recordRow = DataRowImpl.create();
                    recordRow.setString("mo_code", moCode);
                    recordRow.setString("old_main_code", oldMainCode);
                    recordRow.setString("new_main_code", newMainCode);

                    // 与其它工单合并时记录主编码的匹配关系，使得合并时不重复合并对应的其它工单
                    final DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main", DataRow.class);
                    final String newMoMainKey = getKey(recordRow, new String[]{"mo_code", "new_main_code"});
                    final String oldMoMainKey = getKey(recordRow, new String[]{"mo_code", "old_main_code"});
                    // The head is the first member, so every old main code in a group maps to the
                    // head's mo/main key in record_merge_mo_main.
                    if (firstMainRow.notExists(newMoMainKey)) {
                        final String firstMoMainKey = getKey(recordRow, new String[]{"mo_code", "old_main_code"});
                        firstMainRow.setString(newMoMainKey, firstMoMainKey);
                    }
                    recordMergeMoMainRow.setString(oldMoMainKey, firstMainRow.getString(newMoMainKey));
                }
            });
        });

        // 基于合并主编码后需要将当前主编码跟合并主编码的关系赋值
        // 并且更新重新计算的需求数
        moMnMtrlCanMergeList.forEach(row -> {
            // The pre-merge main code is kept here before main_code is replaced. Every main code
            // in the list belongs to some group, so the replacement key is always present.
            row.setString("old_main_code", row.getString("main_code"));
            row.setString("main_code", newMainRow.getString(row.getString("mn_code") + row.getString("main_code")));
            final String moMainQtyKey = getKey(row, new String[]{"mn_code", "main_code"});
            final BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(moMainQtyKey);
            // This carries the merged group's total need, not the row's own.
            row.setNumeric("new_tn_qty_s", moMainTnQtys);
            logger.debug("重新合并计算本工单并赋值工单：{}，主料：{}，需求数：{}", row.getString("mo_code"), row.getString("main_code"), moMainTnQtys);
        });
        logger.debug("合并本工单相同物料需求和备料数end。");
    }

    /**
     * 按物料合并时，根据是否指定物料需求选择对应的合并结果计算方式
     **/
    private void getResultForMnMtrlMergeTypeByMtrl(DataRow params, List<DataRow> mergeList, DataRow mainMergeResultDataRow,
                                                   DataRow otherMoCanMergeDataRow) {
        // The strategy setting decides which of the two by-material merge calculations runs.
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        if (isPointMtrlNeed) {
            getResultForMnMtrlMergeTypeByMtrlAndIsPointMtrl(params, mergeList, mainMergeResultDataRow,
                    otherMoCanMergeDataRow);
        } else {
            getResultForMnMtrlMergeTypeByMtrlAndNotPointMtrl(params, mergeList, mainMergeResultDataRow,
                    otherMoCanMergeDataRow);
        }
    }
}
