package com.renvevex.ims.common.service.wms.mompmanage;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WmsMoMpForSmtWholeByLpnService extends BaseWmsMoMpForSmtByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(WmsMoMpForSmtWholeByLpnService.class);

    /**
     * 合并工单
     * 按物料进行合并
     * 按照LPN计算
     *
     * @param params 参数
     * @return 查询结果
     */
    private List<DataRowImpl> getResultForMergeTypeByMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList,
                                                          DataRow storelocCodeDataRow, DataRow moDevCodePosSeqDataRow) {
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        // The filter also writes to the kept rows, so the rows in moMtrllocDtList are changed in
        // place.
        return moMtrllocDtList.stream().filter(row -> {
            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
            boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));
            // Only LPN-managed materials are kept. mtrl_spcl 4 and 5 are dropped unless the order
            // allows them, and 2 and 3 are always dropped.
            if (1 != row.getInt("mg_type")) {
                logger.debug("删除：物料非LPN管理,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (2 != row.getInt("mtrl_spcl") && 3 != row.getInt("mtrl_spcl")) {
                // A missing over_qty counts as zero, so such a row is treated as already covered
                // and dropped.
                if (NumberUtils.greaterEqual(getNumberOrDefaultZero(row, "over_qty"), BigDecimal.ZERO)) {
                    logger.debug("删除：物料已备够需求,data:{}", CoreUtils.objectToJson(row));
                    return false;
                }
                // Lot, store location and position are cleared first, so a row with no lookup
                // entry ends up null rather than keeping its old value.
                row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
                String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
                if (storelocCodeDataRow.exists(storelocKey)) {
                    row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
                }
                if (moDevCodePosSeqDataRow.exists(row.getString("mtrlloc_id"))) {
                    row.setNumeric("pos_seq", moDevCodePosSeqDataRow.getNumeric(row.getString("mtrlloc_id")));
                }
                String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
                row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
                row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
                row.setNumeric("total_loc_out_qty", BigDecimal.ZERO);
                String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
                row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
                return true;
            } else {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")),
                        CoreUtils.objectToJson(row));
                return false;
            }
        }).collect(Collectors.toList());
    }

    /**
     * 整包计算 - 按工单分组
     * 排位表
     *
     * @param params 参数
     */
    private void calcResultShowOrHideForMoGrpByMtrl(DataRow params, List<DataRow> moMnMtrlDtList,
                                                    List<DataRowImpl> moMtrllocDtList, List<String> moList) {
        if (!moList.isEmpty()) {
            params.setString("mo_code", moList.get(0));
        }
        List<DataRow> moMnMtrlCanMergeList = new ArrayList<>();
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        boolean isInitCalc = false;
        // Only the first call of a recursion chain creates the shared can-merge list and merges
        // the other orders' needs. Deeper calls reuse what params already holds.
        if (params.notExists("mo_mn_mtrl_can_merge_list")) {
            params.setObject("mo_mn_mtrl_can_merge_list", moMnMtrlCanMergeList);
            isInitCalc = true;
        }
        List<DataRow> curMoMnMtrlList = new ArrayList<>();
        List<DataRow> otherMoMnMtrlList = new ArrayList<>();
        groupByMoMnMtrlList(params, moMnMtrlDtList, curMoMnMtrlList, otherMoMnMtrlList);
        DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();
        DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        if (isPointMtrlNeed) {
            screenOtherMoCanMergeMnMtrlList(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);
            screenCurMoCanMergeMnMtrlList(params, curMoMnMtrlList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow,
                    otherMoCanMergeDataRow);
            //合并其它工单需求数
            if (isInitCalc) {
                if (params.notExists("new_main_row")) {
                    params.setObject("new_main_row", CaseSensitiveDataRowImpl.create());
                }
                mergeMoSameMtrlMainCode(params);
            }
        } else {
            screenOtherMoCanMergeMnMtrlListForNotPointMtrl(params, otherMoMnMtrlList, otherMoCanMergeDataRow,
                    otherMoMtrlSkuMergeRow, false);
            screenCurMoCanMergeMnMtrlListForNotPointMtrl(params, curMoMnMtrlList, curMoCanMergeDataRow,
                    otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow, false);
            //合并其它工单需求数
            if (isInitCalc) {
                if (params.notExists("new_main_row")) {
                    params.setObject("new_main_row", CaseSensitiveDataRowImpl.create());
                }
                mergeMoSameMtrlMainCode(params);
            }

            // This second screening pass runs after mergeMoSameMtrlMainCode, so it sees the merged
            // main codes. The pass with false must come before the merge.
            screenOtherMoCanMergeMnMtrlListForNotPointMtrl(params, otherMoMnMtrlList, otherMoCanMergeDataRow,
                    otherMoMtrlSkuMergeRow, true);
            screenCurMoCanMergeMnMtrlListForNotPointMtrl(params, curMoMnMtrlList, curMoCanMergeDataRow,
                    otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow, true);
        }

        DataRow mainMergeResultDataRow = CaseSensitiveDataRowImpl.create();
        // The merge result is kept in params, so every recursion level adds to the same row.
        if (params.notExists("main_merge_result_data_row")) {
            params.setObject("main_merge_result_data_row", mainMergeResultDataRow);
        }else {
            mainMergeResultDataRow = params.getObject("main_merge_result_data_row",DataRow.class);
        }
        List<DataRow> notMergeList = new ArrayList<>();
        List<DataRow> mergeList = new ArrayList<>();
        curMoMnMtrlList.forEach(row -> {
            if (curMoCanMergeDataRow.exists(row.getString("global_id"))) {
                mergeList.add(row);
            } else {
                notMergeList.add(row);
            }
        });

        if (!notMergeList.isEmpty()) {
            getResultForNotMergeMergeTypeByMtrl(params, notMergeList, moMtrllocDtList);
        }
        if (!mergeList.isEmpty()) {
            getResultForMnMtrlMergeTypeByMtrl(params, mergeList, mainMergeResultDataRow, otherMoCanMergeDataRow);
        }
        // moList must hold at least one entry. Each call handles and removes the head, then
        // recurses on the rest.
        moList.remove(0);
        if (!moList.isEmpty() && showAllMoDateTableInfo(params)) {
            // The next level only receives rows of the other work orders, so each order is handled
            // once. When not every order is shown, recursion stops here and the merge is computed
            // for what has been gathered so far.
            calcResultShowOrHideForMoGrpByMtrl(params, otherMoMnMtrlList, moMtrllocDtList, moList);
        } else {
            calcMoMtrllocMergeTypeByMtrl(params, mainMergeResultDataRow, moMtrllocDtList);
            if (logger.isDebugEnabled() && !otherMoCanMergeDataRow.isEmpty()) {
                otherMoCanMergeDataRow.forEach((key, list) -> {
                    // Keys starting with cur_mo_merge are left out of this log.
                    if (!key.startsWith("cur_mo_merge")) {
                        for (DataRow dataRow : (List<DataRow>) list) {
                            logger.debug("不合并：物料需求表工单：{}，物料：{}，主料：{}，SKU：{}未找到匹配数据", dataRow.getString("mo_code"),
                                    dataRow.getString("mtrl_code"),
                                    dataRow.getString("main_code"),
                                    dataRow.getString("sku_code"));
                        }
                    }
                });
            }
        }
    }

    /**
     * 合并物料排位
     *
     * @param params                  参数
     * @param mainMergeResultDataRow  合并结果
     * @param moMtrllocDtList 排位表数据
     */
    private void calcMoMtrllocMergeTypeByMtrl(DataRow params, DataRow mainMergeResultDataRow,
                                              List<DataRowImpl> moMtrllocDtList) {
        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
        DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main", DataRow.class);
        DataRow dosageRow = CaseSensitiveDataRowImpl.create();
        DataRow totalDosageRow = CaseSensitiveDataRowImpl.create();
        DataRow newMainRow = params.notExistsOrIsNull("new_main_row") ? CaseSensitiveDataRowImpl.create() :
                params.getObject("new_main_row", DataRow.class);
        // 合并后的dosage
        moMtrllocDtList.forEach(row -> {
            if (isNotCalcMergeByMtrl(params, row)) {
                return;
            }
            // One position may appear in several rows. Its dosage is counted once per mo, main,
            // dev, sub and pos, so the merged total is not inflated.
            String existsDosageKey = getKey(row, new String[]{"mo_code", "main_code",
                    "dev_code", "sub_code", "pos_code"}, "exists");
            // 防止主料用量重复相加
            if (dosageRow.exists(existsDosageKey)) {
                return;
            }

            String mergeDosagekey = getMergeMoMainKey(recordMergeMoMainRow, row);
            // 合并后的dosage
            addQtyToRow(totalDosageRow, mergeDosagekey, row.getNumeric("dosage"));
            dosageRow.setString(existsDosageKey, "y");
        });

        DataRow allotDosageRow = CaseSensitiveDataRowImpl.create();
        DataRow allotQtyRow = CaseSensitiveDataRowImpl.create();
        moMtrllocDtList.forEach(row -> {
            if (isNotCalcMergeByMtrl(params, row)) {
                return;
            }
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code",
                    "sub_code", "pos_code", "main_code"}, "exist");
            if (allotDosageRow.notExists(locMainMnExistsKey)) {
                // newMainRow is keyed by mo_code joined directly to main_code. A missing or empty
                // entry keeps the row's own main code.
                String oldMainKey = row.getString("mo_code") + row.getString("main_code");
                if (newMainRow.notExistsOrIsEmpty(oldMainKey)) {
                    row.setString("new_main_code", row.getString("main_code"));
                } else {
                    String newMainCode = newMainRow.getString(oldMainKey);
                    row.setString("new_main_code", newMainCode);
                }
                String moMtrlSkuOverQtyExistsKey = getKey(row, new String[]{"mo_code", "new_main_code"}
                        , "merge_mtrl_over_qty");
                BigDecimal overQty = getNumberOrDefaultZero(mainMergeResultDataRow, moMtrlSkuOverQtyExistsKey);

                String moMainOverQtyExistsTwoKey = getKey(row, new String[]{"mo_code", "new_main_code"}
                        , "two_merge_mtrl_over_qty");
                // The second-stage shortage, when present, replaces the first-stage one.
                if (mainMergeResultDataRow.existsAndNotEmpty(moMainOverQtyExistsTwoKey)) {
                    overQty = getNumberOrDefaultZero(mainMergeResultDataRow, moMainOverQtyExistsTwoKey);
                }

                String mergeMoMainkey = getMergeMoMainKey(recordMergeMoMainRow, row);
                // A zero or positive overQty means the merged need is already covered. The row
                // gets over_qty 0, and its dosage still counts as allotted, so the later rows
                // split the shortage over a smaller remaining dosage. Because over_qty is now set,
                // isNotCalcMergeByMtrl skips this row in the final pass.
                if (NumberUtils.greaterEqual(overQty, BigDecimal.ZERO)) {
                    row.setNumeric("over_qty", BigDecimal.ZERO);
                    // 统计已处理的用量，保证未处理的用量能少一点
                    BigDecimal curDosage = row.getNumeric("dosage");
                    addQtyToRow(allotDosageRow, mergeMoMainkey, curDosage);
                    return;
                }
                allotDosageRow.setString(locMainMnExistsKey, "y");
                BigDecimal moMainQty = overQty;
                BigDecimal curDosage = row.getNumeric("dosage");
                BigDecimal mainDosage = totalDosageRow.getNumeric(mergeMoMainkey);
                BigDecimal allotMoMainMnQty = getNumberOrDefaultZero(allotQtyRow, mergeMoMainkey);
                BigDecimal allotMoMainDosage = getNumberOrDefaultZero(allotDosageRow, mergeMoMainkey);
                // 剩余用量
                BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);// 根据剩余用量计算可分配的需求数
                // The position that uses up the rest of the dosage takes whatever is still
                // unallotted, so rounding cannot change the total. Continuing the example, the
                // remaining dosage 3 <= 3, so that row gets -10 - (-2.5) = -7.5, and the two rows
                // sum back to -10.
                if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) { // 如果剩余的dosage<=当前数据dosage，则直接将剩余的未分配的需求数量赋值上去
                    row.setNumeric("loc_mn_qty", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
                } else { // 按照用量比例进行分配
                    // Each position gets a share of the merged shortage in proportion to its
                    // dosage. For example, with overQty -10 and dosages 1 and 3 (total 4), the
                    // first row gets -10 * 1 / 4 = -2.5. When the integer setting applies for the
                    // main code, the share is replaced by getIntegerQtyUp of that value.
                    BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
                    row.setNumeric("loc_mn_qty", curAllotQty);
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        row.setNumeric("loc_mn_qty", getIntegerQtyUp(curAllotQty));
                    }
                }
                addQtyToRow(allotQtyRow, mergeMoMainkey, row.getNumeric("loc_mn_qty"));
                addQtyToRow(allotDosageRow, mergeMoMainkey, curDosage);
                String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code",
                        "sub_code", "pos_code", "main_code"});
                // The allotment is stored under the original main_code, which is the key the final
                // pass reads back.
                addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取工单：{}，主料：{} - loc_mn_qty:{}", row.getString("mo_code"),
                        row.getString("main_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
            }
        });

        // 赋值所有数据
        moMtrllocDtList.forEach(row -> {
            if (isNotCalcMergeByMtrl(params, row)) {
                return;
            }
            if (row.notExistsOrIsEmpty("new_main_code")) {
                String oldMainKey = row.getString("mo_code") + row.getString("main_code");
                if (newMainRow.notExistsOrIsEmpty(oldMainKey)) {
                    row.setString("new_main_code", row.getString("main_code"));
                } else {
                    String newMainCode = newMainRow.getString(oldMainKey);
                    row.setString("new_main_code", newMainCode);
                }
            }
            String moMainMnQtyExistsKey = getKey(row, new String[]{"mo_code", "new_main_code"}
                    , "merge_mtrl_mn_qty");
            //有合并时为合并后的下单数
            row.setNumeric("total_mn_qty", mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey));

            String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code",
                    "sub_code", "pos_code", "main_code"});
            row.setNumeric("over_qty", getNumberOrDefaultZero(moMtrllocRelDataRow, locMainMnQtyKey));
            // loc_mn_qty is the negation of over_qty. A position that was allotted -2.5 gets
            // over_qty -2.5 and loc_mn_qty 2.5. A position with no allotment gets 0.
            row.setNumeric("loc_mn_qty", NumberUtils.subtract(BigDecimal.ZERO, row.getNumeric("over_qty")));
            logger.debug("----赋值所有排位表数据-----工单：{}， 主料：{}, 位置：{} - 总需求数：{}，loc_mn_qty:{}", row.getString("mo_code"),
                    row.getString("main_code"), row.getString("pos_code"),
                    row.getNumeric("total_mn_qty"), row.getNumeric("loc_mn_qty"));
        });
    }

    private boolean isNotCalcMergeByMtrl(DataRow params, DataRow locRow) {
        // When not every order is shown and a mo_grp is given, only rows of the current mo_code
        // take part.
        if (!showAllMoDateTableInfo(params) && params.existsAndNotEmpty("mo_grp")
                && !params.getString("mo_code").equals(locRow.getString("mo_code"))) {
            return true;
        }
        // Any row that already carries over_qty, even a null one, is left out of all merge passes.
        if (locRow.exists("over_qty")) {
            return true;
        }
        return false;
    }

    private String getMergeMoMainKey(DataRow recordMergeMoMainRow, DataRow row) {
        String dosageKey = getKey(row, new String[]{"mo_code", "main_code"});
        String key = getMergeMoMainKeyForEach(recordMergeMoMainRow, row, dosageKey);
        return key;
    }

    /**
     * This follows the merge chain until a key maps to itself or has no entry, and returns that
     * last key. The entries must not form a cycle longer than one, or the recursion never ends.
     */
    private String getMergeMoMainKeyForEach(DataRow recordMergeMoMainRow, DataRow row, String key) {
        if (recordMergeMoMainRow.existsAndNotEmpty(key)) {
            if (key.equals(recordMergeMoMainRow.getString(key))) {
                return key;
            } else {
                return getMergeMoMainKeyForEach(recordMergeMoMainRow, row, recordMergeMoMainRow.getString(key));
            }

        } else {
            return key;
        }
    }
}
