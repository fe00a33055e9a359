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
 * Filters demand rows that may be merged and folds main codes that share a material and SKU into
 * combined main codes, summing their demand and out quantities.
 */
public class WmsMoMpForSmtWholeByLpnService extends BaseWmsMoMpForSmtByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(WmsMoMpForSmtWholeByLpnService.class);

    /**
     * Rows that pass every filter get their global_id marked "y" in curMoCanMergeDataRow; rows
     * skipped by a filter are never marked. Expects params to hold "mpwork_sku_row" and, when not
     * grouping, a mutable "mo_mn_mtrl_can_merge_list".
     */
    private void screenCurMoCanMergeMnMtrlListForNotPointMtrl(DataRow params, List<DataRow> curMoMnMtrlList,
                                                              DataRow curMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow,
                                                              DataRow otherMoCanMergeDataRow, boolean isGroupByOtherMo) {
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        // Spans the whole loop, so each other-order mo+main entry is claimed by only the first
        // current row that matches it and never by a later one.
        DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();
        logger.debug("当前工单过滤可合并数据，start.");

        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);

        for (DataRow row : curMoMnMtrlList) {
            String moMainNotMergeKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(this.getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                continue;
            }
            // 如果物料特殊分类为【辅材】或【PCB】,且工单生产面非【整体】，则该物料不能合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl"))
                    && !isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                continue;
            }

            // 如果物料+SKU有前加工，则该物料不能合并
            String mpworkSkuDataKey = this.getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"),
                        row.getString("sku_code"), CoreUtils.objectToJson(row));
                continue;
            }

            // The material+SKU index read here is filled by
            // screenOtherMoCanMergeMnMtrlListForNotPointMtrl. If that has not run first, nothing
            // matches and the row is only marked.
            if (isGroupByOtherMo) {
                String mtrlSkuToMainKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    List<String> moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                    for (String moMainStr : moMainList) {
                        if (existsMergeRow.notExists(moMainStr)) {
                            // The "cur_mo_merge" suffix keeps these List<String> entries apart
                            // from the mo+main keys in the same row, which hold List<DataRow>
                            // written by the other-order filter.
                            String curMoMainCanMergeKey = this.getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
                            List<String> otherMoMainStrs = new ArrayList<>();
                            if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                                otherMoMainStrs = otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey, List.class);
                            }
                            otherMoMainStrs.add(moMainStr);
                            // Stored again after the add, so a list created just above is kept as
                            // well.
                            otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);

                            existsMergeRow.setString(moMainStr, "y");
                        }
                    }
                }
            } else {
                List<DataRow> moMnMtrlCanMergeList = params.getObject("mo_mn_mtrl_can_merge_list", List.class);
                moMnMtrlCanMergeList.add(row);
            }

            curMoCanMergeDataRow.setString(row.getString("global_id"), "y");
        }
        logger.debug("当前工单过滤可合并数据，end.");
    }

    /**
     * Applies the same three filters as the current-order pass. A return inside the lambda only
     * skips that row.
     */
    private void screenOtherMoCanMergeMnMtrlListForNotPointMtrl(DataRow params, List<DataRow> otherMoMnMtrlList,
                                                                DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow,
                                                                boolean isGroupByOtherMo) {
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        logger.debug("其它工单过滤可合并数据，start.");
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);

        otherMoMnMtrlList.stream().forEach(row -> {

            // 存在物料需求显性不合并的物料
            String moMainNotMergeKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if ("y".equals(this.getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            // 如果物料特殊分类为【辅材】或【PCB】,且工单生产面非【整体】，则该物料不能合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl"))
                    && !isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            // 如果物料+SKU有前加工，则该物料不能合并
            String mpworkSkuDataKey = this.getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"),
                        row.getString("sku_code"), CoreUtils.objectToJson(row));
                return;
            }

            // Builds two indexes. Material+SKU maps to distinct mo+main keys, and mo+main maps to
            // its rows. The current-order pass looks other orders up through these.
            if (isGroupByOtherMo) {
                String mtrlSkuToMainKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                String moMainKey = this.getKey(row, new String[]{"mo_code", "main_code"});
                List<String> moMainList = new ArrayList<>();
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    moMainList = otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                } else {
                    // The list is registered before the add below, which does not store it again.
                    otherMoMtrlSkuMergeRow.setObject(mtrlSkuToMainKey, moMainList);
                }

                if (!moMainList.contains(moMainKey)) {
                    moMainList.add(moMainKey);
                }

                List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(moMainKey)) {
                    otherMoMtrlSkuMnMtrlList = otherMoCanMergeDataRow.getObject(moMainKey, List.class);
                }
                otherMoMtrlSkuMnMtrlList.add(row);
                otherMoCanMergeDataRow.setObject(moMainKey, otherMoMtrlSkuMnMtrlList);
            } else {
                List<DataRow> moMnMtrlCanMergeList = params.getObject("mo_mn_mtrl_can_merge_list", List.class);
                moMnMtrlCanMergeList.add(row);
            }

        });
        logger.debug("其它工单过滤可合并数据，end.");
    }

    /**
     * Runs per mn_code over "mo_mn_mtrl_can_merge_list". Every main code ends up under a combined
     * code, even one that shares nothing.
     */
    private void mergeMoSameMtrlMainCode(DataRow params) {
        logger.debug("合并本工单相同物料需求和备料数start。");
        List<DataRow> moMnMtrlCanMergeList = params.getObject("mo_mn_mtrl_can_merge_list", List.class);
        DataRow newMainRow = params.getObject("new_main_row", DataRow.class);
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);
        Map<String, List<DataRow>> moMap = moMnMtrlCanMergeList.stream().collect(Collectors.groupingBy(row -> row.getString("mn_code")));
        moMap.forEach((moCode, moList) -> {
            DataRow mtrlMainRow = CaseSensitiveDataRowImpl.create();
            DataRow allotMainRow = CaseSensitiveDataRowImpl.create();
            DataRow allotInitMainRow = CaseSensitiveDataRowImpl.create();
            List<String> oldMoCodeList = new ArrayList<>();
            // Maps each material+SKU to the distinct main codes that use it within this mn_code.
            moList.forEach(row -> {
                String mtrlMainKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"});
                String mainCode = row.getString("main_code");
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
            Map<String, List<DataRow>> mainMap = moList.stream().collect(Collectors.groupingBy(row -> row.getString("main_code")));
            // The first main code reached becomes a seed and takes in every main code sharing one
            // of its own materials. Links are followed only one step from the seed, and groupingBy
            // gives no fixed order, so the grouping can differ between runs.
            mainMap.forEach((mainCode, list) -> {
                if (allotMainRow.exists(mainCode)) {
                    return;
                }
                // A seed is marked as allotted at once, so the guard above has already returned
                // for any main code stored here; this always starts from an empty list.
                List<String> allotMoCodes = allotInitMainRow.exists(mainCode) ? allotInitMainRow.getObject(mainCode, List.class) : new ArrayList<>();
                allotMainRow.setString(mainCode, "y");
                oldMoCodeList.add(mainCode);
                list.forEach(row2 -> {
                    String mtrlMainKey = this.getKey(row2, new String[]{"mtrl_code", "sku_code"});
                    List<String> mainCodeList = mtrlMainRow.getObject(mtrlMainKey, List.class);
                    for (String otherMainCode : mainCodeList) {
                        if (allotMainRow.exists(otherMainCode) || StringUtils.equals(otherMainCode, mainCode)) {
                            continue;
                        }
                        allotMainRow.setString(otherMainCode, "y");
                        allotMoCodes.add(otherMainCode);
                    }
                });
                allotInitMainRow.setObject(mainCode, allotMoCodes);
            });
            DataRow firstMainRow = CaseSensitiveDataRowImpl.create();
            allotInitMainRow.forEach((mainCode, allotMoCodes) -> {
                List<String> newMainCodes = new ArrayList<>();
                newMainCodes.add(mainCode);
                newMainCodes.addAll((List<String>) allotMoCodes);
                // The seed comes first, e.g. seed M1 with M2 and M3 gives "new_main_M1,M2,M3".
                String newMainCode = "new_main_" + StringUtils.join(newMainCodes, ",");
                for (String oldMainCode : newMainCodes) {
                    // The key is moCode joined directly to oldMainCode with no separator, matching
                    // the lookup below.
                    newMainRow.setString(moCode + oldMainCode, newMainCode);
                    DataRow newRow = DataRowImpl.create();
                    newRow.setString("mo_code", moCode);
                    newRow.setString("main_code", oldMainCode);
                    String thisMainCodeKey = this.getKey(newRow, new String[]{"mo_code", "main_code"});
                    BigDecimal thisMainMnQty = mnMtrlRelDataRow.getNumeric(thisMainCodeKey);
                    // A missing out quantity counts as zero, so each combined total is the sum
                    // over its members. For example, out quantities 3 and 0 give 3.
                    BigDecimal thisMainOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, thisMainCodeKey);
                    newRow.setString("main_code", newMainCode);
                    String newMainCodeKey = this.getKey(newRow, new String[]{"mo_code", "main_code"});
                    this.addQtyToRow(mnMtrlRelDataRow, newMainCodeKey, thisMainMnQty);
                    this.addQtyToRow(moMtrlOutRelDataRow, newMainCodeKey, thisMainOutQty);
                    logger.debug("重新合并计算本工单：{}，主料：{}，需求数：{},出库数:{}", newRow.getString("mo_code"), newRow.getString("main_code"),
                            mnMtrlRelDataRow.getNumeric(newMainCodeKey), moMtrlOutRelDataRow.getNumeric(newMainCodeKey));

                    DataRow recordRow = DataRowImpl.create();
                    recordRow.setString("mo_code", moCode);
                    recordRow.setString("old_main_code", oldMainCode);
                    recordRow.setString("new_main_code", newMainCode);
                    DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main", DataRow.class);
                    String newMoMainKey = this.getKey(recordRow, new String[]{"mo_code", "new_main_code"});
                    String oldMoMainKey = this.getKey(recordRow, new String[]{"mo_code", "old_main_code"});
                    // The seed is processed first, so every member, the seed included, is recorded
                    // as pointing to the seed's mo+old main key.
                    if (firstMainRow.notExists(newMoMainKey)) {
                        String firstMoMainKey = this.getKey(recordRow, new String[]{"mo_code", "old_main_code"});
                        firstMainRow.setString(newMoMainKey, firstMoMainKey);
                    }
                    recordMergeMoMainRow.setString(oldMoMainKey, firstMainRow.getString(newMoMainKey));
                }
            });
        });
        // Every main code here is either a seed or was folded into one, so the newMainRow lookup
        // always finds a value.
        moMnMtrlCanMergeList.forEach(row -> {
            // Must run before main_code is replaced, or the original code is lost.
            row.setString("old_main_code", row.getString("main_code"));
            row.setString("main_code", newMainRow.getString(row.getString("mn_code") + row.getString("main_code")));
            String moMainQtyKey = this.getKey(row, new String[]{"mn_code", "main_code"});
            BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(moMainQtyKey);
            // The demand summed over the whole combined group, not this row's own quantity.
            row.setNumeric("new_tn_qty_s", moMainTnQtys);
            logger.debug("重新合并计算本工单并赋值工单：{}，主料：{}，需求数：{}", row.getString("mo_code"), row.getString("main_code"), moMainTnQtys);
        });
        logger.debug("合并本工单相同物料需求和备料数end。");
    }

    /**
     * The strategy decides between the point-material path and the non-point-material path.
     */
    private void getResultForMnMtrlMergeTypeByMtrl(DataRow params, List<DataRow> mergeList, DataRow mainMergeResultDataRow, DataRow otherMoCanMergeDataRow) {
        boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);
        if (isPointMtrlNeed) {
            this.getResultForMnMtrlMergeTypeByMtrlAndIsPointMtrl(params, mergeList, mainMergeResultDataRow, otherMoCanMergeDataRow);
        } else {
            this.getResultForMnMtrlMergeTypeByMtrlAndNotPointMtrl(params, mergeList, mainMergeResultDataRow, otherMoCanMergeDataRow);
        }
    }
}
