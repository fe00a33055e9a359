package com.renvevex.ims.common.service.wms.mompmanage;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseWmsMoMpForUniversalWholeService extends BaseWmsMoMpForUniversalByLpnService {

    /** slf4j logger */
    private static final Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForUniversalWholeService.class);

    /**
     * @Desc 按物料计算结果隐藏或者显示多张工单
     */
    private void calcResultShowOrHideForMoGrpByMtrl(DataRow params, List<DataRow> moMnMtrlDtList, List<DataRowImpl> moMtrllocDtList, List<String> moList) {

        if (!moList.isEmpty()) {
            params.setString("mo_code", moList.get(0));
        }
        // 可合并物料列表
        List<DataRow> moMnMtrlCanMergeList = new ArrayList<>();
        //判断是否点位料参与合并
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);
        // 初始计算
        boolean isInitCalc = false;
        // The presence of this key marks the first call of the recursion, so merging of identical
        // main materials runs only once.
        if (params.notExists("mo_mn_mtrl_can_merge_list")) {
            params.setObject("mo_mn_mtrl_can_merge_list", moMnMtrlCanMergeList);
            isInitCalc = true;
        }
        List<DataRow> curMoMnMtrlList = new ArrayList<>();
        List<DataRow> otherMoMnMtrlList = new ArrayList<>();
        //按照工单分组
        groupByMoMnMtrlList(params, moMnMtrlDtList, curMoMnMtrlList, otherMoMnMtrlList);
        // 其它工单可合并
        DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        // 其它工单为可合并时，记录合并时对应的物料信息（用于当前工单的合并）
        DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();
        // 当前工单可合并
        DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        if (isPointMtrlNeed) {
            //判断其他工单主材合并情况
            screenOtherMoCanMergeMnMtrlList(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);
            //判断当前工单主材合并情况
            screenCurMoCanMergeMnMtrlList(params, curMoMnMtrlList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow);

            if (isInitCalc) {
                if (params.notExists("new_main_row")) {
                    params.setObject("new_main_row", CaseSensitiveDataRowImpl.create());
                }
                this.mergeMoSameMtrlMainCode(params);
            }
        } else {
            //判断其他工单主材合并情况
            screenOtherMoCanMergeMnMtrlListForNotPointMtrl(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow, false);
            //判断当前工单主材合并情况
            screenCurMoCanMergeMnMtrlListForNotPointMtrl(params, curMoMnMtrlList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow, false);

            if (isInitCalc) {
                if (params.notExists("new_main_row")) {
                    params.setObject("new_main_row", CaseSensitiveDataRowImpl.create());
                }
                this.mergeMoSameMtrlMainCode(params);
            }

            //判断其他工单主材合并情况
            screenOtherMoCanMergeMnMtrlListForNotPointMtrl(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow, true);
            //判断当前工单主材合并情况
            screenCurMoCanMergeMnMtrlListForNotPointMtrl(params, curMoMnMtrlList, curMoCanMergeDataRow, otherMoMtrlSkuMergeRow, otherMoCanMergeDataRow, true);
        }

        // 主料合并汇总
        DataRow mainMergeResultDataRow = CaseSensitiveDataRowImpl.create();
        // The summary row is stored in params and shared by all recursive calls, so each work
        // order adds to the same results.
        if (params.notExists("main_merge_result_data_row")) {
            params.setObject("main_merge_result_data_row", mainMergeResultDataRow);
        } else {
            mainMergeResultDataRow = (DataRow) params.getObject("main_merge_result_data_row", DataRow.class);
        }
        // 不合并的物料
        List<DataRow> notMergeList = new ArrayList<>();
        // 可合并的物料
        List<DataRow> mergeList = new ArrayList<>();
        // A main material counts as mergeable only if the current order's merge row contains its
        // global_id.
        curMoMnMtrlList.forEach(row -> {
            if (curMoCanMergeDataRow.exists(row.getString("global_id"))) {
                // 可合并的主材
                mergeList.add(row);
            } else {
                // 不可合并的主材
                notMergeList.add(row);
            }
        });

        // 处理不合并的物料
        if (!notMergeList.isEmpty()) {
            getResultForNotMergeMergeTypeByMtrl(params, notMergeList, moMtrllocDtList);
        }

        // 处理可合并的物料
        if (!mergeList.isEmpty()) {
            getResultForMnMtrlMergeTypeByMtrl(params, mergeList, mainMergeResultDataRow, otherMoCanMergeDataRow);
        }

        // 踢掉已经计算工单的
        moList.remove(0);
        // Recursion goes one work order per call and passes the other orders' materials on. The
        // final quantity calculation runs once, when no orders remain or when only the current
        // order is shown.
        if (moList.isEmpty() || !showAllMoDateTableInfo(params)) {
            // 获取主料需求和使用量
            calcMoMtrllocMergeTypeByMtrl(params, mainMergeResultDataRow, moMtrllocDtList);
            // 记录未找到可合并数据的物料
            if (logger.isDebugEnabled() && !otherMoCanMergeDataRow.isEmpty()) {
                //处理其他工单物料不合并的工单
                otherMoCanMergeDataRow.forEach((key, list) -> {
                    // Keys starting with cur_mo_merge are left out of this log, and every other
                    // value is a list of DataRow.
                    if (!key.startsWith("cur_mo_merge")) {
                        for (DataRow dataRow : (List<DataRow>) list) {
                            logger.debug("不合并：物料需求表工单：{}，物料：{}，主料：{}，SKU：{}未找到匹配数据",
                                    dataRow.getString("mo_code"), dataRow.getString("mtrl_code"),
                                    dataRow.getString("main_code"), dataRow.getString("sku_code"));
                        }
                    }
                });
            }
        } else {
            calcResultShowOrHideForMoGrpByMtrl(params, otherMoMnMtrlList, moMtrllocDtList, moList);
        }
    }


    /**
     * @desc 按照物料合并方式合并后再计算主料需求
     */
    private void calcMoMtrllocMergeTypeByMtrl(DataRow params, DataRow mainMergeResultDataRow,
                                              List<DataRowImpl> moMtrllocDtList) {
        // 最后汇总合并结果
        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
        // 主料合并情况记录
        DataRow recordMergeMoMainRow = (DataRow) params.getObject("record_merge_mo_main", DataRow.class);
        DataRow dosageRow = CaseSensitiveDataRowImpl.create();
        // 获取合并合并后该主料的总用量
        DataRow totalDosageRow = CaseSensitiveDataRowImpl.create();
        // When new_main_row is absent or null, an empty row is used, so every row keeps its own
        // main_code.
        DataRow newMainRow = params.notExistsOrIsNull("new_main_row") ? CaseSensitiveDataRowImpl.create() : (DataRow) params.getObject("new_main_row", DataRow.class);
        // 工序下的工位数及产能之和
        DataRow wpMnQtyRow = CaseSensitiveDataRowImpl.create();
        DataRow allotRow = CaseSensitiveDataRowImpl.create();
        // 获取产能
        DataRow stdCyRow = (DataRow) params.getObject("std_cy_row", DataRow.class);
        moMtrllocDtList.forEach(row -> {
            if (isNotCalcMergeByMtrl(params, row)) {
                return;
            }
            //按照物料分组合并后的纯料,物料，主料对应的工序对应的工位相关的各工位的产能以及总工位数
            String locMainWpMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "wpexist");
            // Each work unit is counted once per order, device, process and main material, giving
            // the unit count and capacity total that the later proportional split divides by.
            if (allotRow.notExists(locMainWpMnExistsKey)) {
                allotRow.setString(locMainWpMnExistsKey, "y");
                String wpMnQtyRowWuCodeCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "count");
                this.addQtyToRow(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);

                String wpMnQtyRowWpCodeStdcyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "stdcy");
                this.addQtyToRow(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, getStdcyForWuCode(row, stdCyRow));
            }

            // Dosage is added once per order, main material, device and process, even when several
            // work units share that process.
            String existsDosageKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code"}, "exists");
            if (dosageRow.exists(existsDosageKey)) {
                // 避免重复计算
                return;
            }
            String mergeDosagekey = this.getMergeMoMainKey(recordMergeMoMainRow, row);
            this.addQtyToRow(totalDosageRow, mergeDosagekey, row.getNumeric("dosage"));
            dosageRow.setString(existsDosageKey, "y");
        });

        DataRow allotDosageRow = CaseSensitiveDataRowImpl.create();
        DataRow allotQtyRow = CaseSensitiveDataRowImpl.create();
        moMtrllocDtList.forEach(row -> {
            if (isNotCalcMergeByMtrl(params, row)) {
                return;
            }
            // 按工序分配主料需求
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "exist");
            if (allotDosageRow.notExists(locMainMnExistsKey)) {
                // new_main_row is keyed by mo_code directly followed by main_code, with no
                // separator.
                String oldMainKey = row.getString("mo_code") + row.getString("main_code");
                if (newMainRow.notExistsOrIsEmpty(oldMainKey)) {
                    row.setString("new_main_code", row.getString("main_code"));
                } else {
                    String newMainCode = newMainRow.getString(oldMainKey);
                    row.setString("new_main_code", newMainCode);
                }
                // 主料合并后过剩数量
                String moMtrlSkuOverQtyExistsKey = getKey(row, new String[]{"mo_code", "new_main_code"}, "merge_mtrl_over_qty");
                BigDecimal overQty = this.getNumberOrDefaultZero(mainMergeResultDataRow, moMtrlSkuOverQtyExistsKey);

                // 存在二次合并后的过剩数量时优先使用
                String moMainOverQtyExistsTwoKey = getKey(row, new String[]{"mo_code", "new_main_code"}, "two_merge_mtrl_over_qty");
                // An over quantity from the second merge, when present, takes priority over the
                // first merge result.
                if (mainMergeResultDataRow.existsAndNotEmpty(moMainOverQtyExistsTwoKey)) {
                    overQty = this.getNumberOrDefaultZero(mainMergeResultDataRow, moMainOverQtyExistsTwoKey);
                }

                // 合并后的主料key
                String mergeMoMainkey = getMergeMoMainKey(recordMergeMoMainRow, row);

                // A value of zero or more means the merged material covers the need, so no demand
                // is allotted to this process.
                if (NumberUtils.greaterEqual(overQty, BigDecimal.ZERO)) {
                    // 过剩量大于等于0，没有物料需求
                    row.setNumeric("over_qty", BigDecimal.ZERO);
                    BigDecimal curDosage = row.getNumeric("dosage");
                    this.addQtyToRow(allotDosageRow, mergeMoMainkey, curDosage);
                    return;
                }
                // 物料分配记录更新
                allotDosageRow.setString(locMainMnExistsKey, "y");
                // 当前工单主材需求数量
                BigDecimal moMainQty = overQty;
                // 获取用量
                BigDecimal curDosage = row.getNumeric("dosage");
                // 该主料总用量
                BigDecimal mainDosage = totalDosageRow.getNumeric(mergeMoMainkey);
                // 获取合并工单主料需求量
                BigDecimal allotMoMainMnQty = this.getNumberOrDefaultZero(allotQtyRow, mergeMoMainkey);
                // 获取合并工单主料用量
                BigDecimal allotMoMainDosage = this.getNumberOrDefaultZero(allotDosageRow, mergeMoMainkey);
                //剩余未分配的主料用量
                BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);
                // The row that uses up the remaining dosage takes the remainder, so the allotted
                // parts add up exactly to moMainQty. Example: overQty -10, dosages 1, 1, 2 (total
                // 4) give -2.5, -2.5, then -10 - (-5) = -5.
                if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) {
                    //最后一条工序分配剩余数量
                    row.setNumeric("loc_mn_qty", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
                    logger.debug("最后一条工序，剩余需求：{}", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
                } else {
                    // 当前排位主料需求 = 主料需求 * 用量 / 总用量
                    BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
                    logger.debug("按比例分配工序剩余需求：工序主料需求（{}）=主料需求（{}）*用量（{}）/主料总用量（{}）", curAllotQty, moMainQty, curDosage, mainDosage);
                    row.setNumeric("loc_mn_qty", curAllotQty);
                    // 整数计算时向上取整
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        row.setNumeric("loc_mn_qty", this.getIntegerQtyUp(curAllotQty));
                    }
                }
                addQtyToRow(allotQtyRow, mergeMoMainkey, row.getNumeric("loc_mn_qty"));
                addQtyToRow(allotDosageRow, mergeMoMainkey, curDosage);
                //分配后最终合并需求
                String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"});
                addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取工单：{}，主料：{}，工序：{} - loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"),
                        row.getString("wp_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
            }
        });

        DataRow allotWuRow = CaseSensitiveDataRowImpl.create();
        moMtrllocDtList.forEach(row -> {
            if (isNotCalcMergeByMtrl(params, row)) {
                return;
            }
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"}, "exist");
            if (allotWuRow.notExists(locMainMnExistsKey)) {
                allotWuRow.setString(locMainMnExistsKey, "y");
                // 获取工序主料分配合并后需求数量
                String wpMnQtyRowKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"});
                BigDecimal wpMnQty = this.getNumberOrDefaultZero(moMtrllocRelDataRow, wpMnQtyRowKey);
                // 工位数量
                String wpMnQtyRowWuCodeCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "count");
                // Defaults to 1 when no count was recorded for this key.
                BigDecimal wpWuCodeCount = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                // 工序产能之和
                String wpMnQtyRowWpCodeStdcyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"}, "stdcy");
                // Defaults to 1 when no capacity total was recorded, so the division has a
                // non-zero divisor.
                BigDecimal wpCodeStdcy = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, BigDecimal.ONE);
                // 工位产能
                BigDecimal curWuCodeStdcy = getStdcyForWuCode(row, stdCyRow);
                // 获取工序主料已分配需求
                BigDecimal allotWuCodeMnQty = this.getNumberOrDefaultZero(allotWuRow, wpMnQtyRowKey);
                // 获取工序工位数量已分配数量
                BigDecimal allotWuCodeCount = this.getNumberOrDefaultZero(allotWuRow, wpMnQtyRowWuCodeCountKey);

                // 当前工序工位分配量
                BigDecimal curAllotQty;
                // The last work unit counted for the process takes what is left, so rounding down
                // on earlier units never loses demand. Example: process demand -9 over three units
                // of capacity 1 each gives -3, -3, then -9 - (-6) = -3.
                if (NumberUtils.equal(wpWuCodeCount, NumberUtils.add(allotWuCodeCount, BigDecimal.ONE))) {
                    // 当前Wu为最后一个工位，则最后一个的需求为Wp需求减去前面已分配的
                    curAllotQty = NumberUtils.subtract(wpMnQty, allotWuCodeMnQty);
                    logger.debug("工序工位主料需求=工序主料需求-已分配需求： {}={}-{}", curAllotQty, wpMnQty, allotWuCodeMnQty);
                } else {
                    // 工序工位主料需求=(工序主料需求*工位产能/工位总产能）(向下取整)
                    curAllotQty = NumberUtils.divide(NumberUtils.multiply(wpMnQty, curWuCodeStdcy), wpCodeStdcy);
                    logger.debug("工序工位主料需求=工序主料需求*工位产能/工位总产能 (向下取整)： {}={}*{}/{}", curAllotQty, wpMnQty, curWuCodeStdcy, wpCodeStdcy);
                    // 整数计算时向下取整
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        curAllotQty = this.getIntegerQtyDown(curAllotQty);
                    }
                }
                row.setNumeric("loc_mn_qty", curAllotQty);
                //分配后最终合并需求
                String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取工单：{}，主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", row.getString("mo_code"),
                        row.getString("main_code"), row.getString("wp_code"),
                        row.getString("wu_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));

                // Counters are updated after the split, so the next unit of the same process can
                // tell whether it is the last one.
                addQtyToRow(allotWuRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                addQtyToRow(allotWuRow, wpMnQtyRowKey, curAllotQty);
            }
        });

        //回写所有排位表数据的需求数量
        moMtrllocDtList.forEach(row -> {
            if (isNotCalcMergeByMtrl(params, row)) {
                return;
            }

            // Only the first row per order, device, process and main material got new_main_code in
            // the second loop, so the other rows are filled here the same way.
            if (row.notExistsOrIsEmpty("new_main_code")) {
                String oldMainKey = row.getString("mo_code") + row.getString("main_code");
                if (newMainRow.notExistsOrIsEmpty(oldMainKey)) {
                    row.setString("new_main_code", row.getString("main_code"));
                } else {
                    String newMainCode = newMainRow.getString(oldMainKey);
                    row.setString("new_main_code", newMainCode);
                }
            }

            // 获取当前主料合并后的总需求
            String moMainMnQtyExistsKey = getKey(row, new String[]{"mo_code", "new_main_code"}, "merge_mtrl_mn_qty");
            row.setNumeric("total_mn_qty", mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey));
            // 需求数量
            String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            row.setNumeric("over_qty", this.getNumberOrDefaultZero(moMtrllocRelDataRow, locMainMnQtyKey));

            // over_qty holds the allotted quantity, which is negative when there is demand, so
            // loc_mn_qty is its negation. Example: over_qty -3 gives loc_mn_qty 3.
            row.setNumeric("loc_mn_qty", NumberUtils.subtract(BigDecimal.ZERO, row.getNumeric("over_qty")));
            logger.debug("----赋值所有排位表数据-----工单：{}， 主料：{}, 工序：{}，工位：{} - 总需求数：{}，loc_mn_qty:{}",
                    row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"),
                    row.getString("wu_code"), row.getNumeric("total_mn_qty"), row.getNumeric("loc_mn_qty"));
        });

    }


    /**
     * @desc 排位行不属于当前计算工单或已计算过时，不参与计算
     */
    private boolean isNotCalcMergeByMtrl(DataRow params, DataRow locRow) {
        // When only one order is shown and mo_grp is set, rows of other work orders are left for
        // their own recursive call.
        if (!showAllMoDateTableInfo(params) && params.existsAndNotEmpty("mo_grp")
                && !params.getString("mo_code").equals(locRow.getString("mo_code"))) {
            return true;
        }
        // The last loop of calcMoMtrllocMergeTypeByMtrl sets over_qty, so a row is calculated only
        // once across the recursive calls; rows given over_qty earlier in that method are skipped
        // from that point on as well.
        if (locRow.exists("over_qty")) {
            return true;
        }
        return false;
    }

    /**
     * @desc 获取合并后的主料key
     */
    private String getMergeMoMainKey(DataRow recordMergeMoMainRow, DataRow row) {
        String dosageKey = getKey(row, new String[]{"mo_code", "main_code"});
        return this.getMergeMoMainKeyForEach(recordMergeMoMainRow, row, dosageKey);
    }

    /**
     * @desc 递归调用获取合并后的主料
     */
    private String getMergeMoMainKeyForEach(DataRow recordMergeMoMainRow, DataRow row, String key) {
        // Follows the chain of recorded merges until a key maps to itself or has no entry, so rows
        // whose main material was merged (even through several steps) all add up under the final
        // merged key.
        if (recordMergeMoMainRow.existsAndNotEmpty(key)) {
            if (key.equals(recordMergeMoMainRow.getString(key))) {
                return key;
            }
            return this.getMergeMoMainKeyForEach(recordMergeMoMainRow, row, recordMergeMoMainRow.getString(key));
        }
        return key;
    }

}
