package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WmsMoMpForSmtWholeByLpnService extends BaseWmsMoMpForSmtByLpnService {

    private static final Logger logger = LoggerFactory.getLogger(WmsMoMpForSmtWholeByLpnService.class);

    /**
     * 筛选并计算物料维度因并单导致需要拆分出来的拣配单主料欠量数据
     */
    private void getResultForMnMtrlMergeTypeByMtrlAndIsPointMtrl(DataRow params,
                                                                 List<DataRow> mnMtrlMergeTypeByMtrlList,
                                                                 DataRow mainMergeResultDataRow,
                                                                 DataRow otherMoCanMergeDataRow) {
        // 记录工单主料与合并到的工单主料的对应关系
        DataRow recordMergeMoMainRow = params.getObject("record_merge_mo_main", DataRow.class);

        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);//工单主料及工单主料SKU出仓数量

        //工单主料欠量计算辅助数据
        DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();

        mnMtrlMergeTypeByMtrlList.forEach(row -> {
            String curMoMainKey = getKey(row, new String[]{"mo_code", "old_main_code"});//工单号 + 并单前主料号

            String moMtrlSkuOverQtyExistsKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_mtrl_over_qty");
            String moMtrlSkuMnQtyExistsKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_mtrl_mn_qty");

            String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
            String moMainMnQtyKey = getKey(row, new String[]{"mo_code", "main_code"}, "mn_qty");

            // An order and main material already written by an earlier merge reuses those combined
            // totals, so one merge group is never counted twice.
            if (mainMergeResultDataRow.existsAndNotNull(moMtrlSkuOverQtyExistsKey)) {
                // 已有合并结果时沿用其超发数与需求数
                mnMtrlQtyRow.setNumeric(moMainOutQtyKey, mainMergeResultDataRow.getNumeric(moMtrlSkuOverQtyExistsKey));
                mnMtrlQtyRow.setNumeric(moMainMnQtyKey, mainMergeResultDataRow.getNumeric(moMtrlSkuMnQtyExistsKey));
            } else {
                // 取当前工单主料领料数
                BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainOutQtyKey);
                // 领料数 - 总需求数 = 超发数
                BigDecimal moMainOverQty = NumberUtils.subtract(moMainOutQty, row.getNumeric("new_tn_qty_s"));
                // The plain order-main key holds the balance (issued minus demand), not the issued
                // quantity. Example: issued 100 against demand 120 stores -20.
                mnMtrlQtyRow.setNumeric(moMainOutQtyKey, moMainOverQty);
                mnMtrlQtyRow.setNumeric(moMainMnQtyKey, row.getNumeric("new_tn_qty_s"));
                logger.debug("当前工单：{} ，主料：{} ，总需求数：{}，超发数：{}", row.getString("mo_code"),
                        row.getString("main_code"), row.getNumeric("new_tn_qty_s"), moMainOverQty);

                // 累加待合并工单同物料SKU的超发数与需求数
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                // Other orders with the same material and SKU are folded into this order's main
                // material by adding their balance and demand.
                if (otherMoCanMergeDataRow.existsAndNotNull(mtrlSkuMergeKey)) {
                    List<DataRow> otherMoMtrlSkuMnMtrlList = otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
                    if (!otherMoMtrlSkuMnMtrlList.isEmpty()) {
                        otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
                            String otherMoMtrlSkuOutQtyKey = getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                            BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMoMtrlSkuOutQtyKey);
                            BigDecimal otherMoMtrlSkuOverQty = NumberUtils.subtract(otherMoMtrlSkuOutQty, otherRow.getNumeric("new_tn_qty"));
                            addQtyToRow(mnMtrlQtyRow, moMainOutQtyKey, otherMoMtrlSkuOverQty);
                            addQtyToRow(mnMtrlQtyRow, moMainMnQtyKey, otherRow.getNumeric("new_tn_qty"));
                            logger.debug("合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，总需求数：{}，超发数：{}",
                                    otherRow.getString("mo_code"), otherRow.getString("main_code"), otherRow.getString("mtrl_code"),
                                    otherRow.getString("sku_code"), otherRow.getNumeric("new_tn_qty"), otherMoMtrlSkuOverQty);
                        });
                        // 存待合并工单同物料SKU合并后的超发数与需求数
                        otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
                            // This pass runs only after the first has summed every merged order,
                            // so each merged order's main material gets the same combined totals.
                            // When that order's own row comes up later, the exists check reuses
                            // these totals instead of summing again.
                            String otherMoMtrlSkuOverQtyExistsKey = getKey(otherRow, new String[]{"mo_code", "main_code"}, "merge_mtrl_over_qty");
                            mainMergeResultDataRow.setNumeric(otherMoMtrlSkuOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));
                            String otherMoMtrlSkuMnQtyExistsKey = getKey(otherRow, new String[]{"mo_code", "main_code"}, "merge_mtrl_mn_qty");
                            mainMergeResultDataRow.setNumeric(otherMoMtrlSkuMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));

                            // 记录待合并工单的并单前主料所合并到的当前工单主料
                            String otherMoMainKey = getKey(otherRow, new String[]{"mo_code", "old_main_code"});
                            // The copy with main_code set to old_main_code leaves otherRow
                            // unchanged. It only builds the alternative record key when this key
                            // is already recorded.
                            if (recordMergeMoMainRow.exists(otherMoMainKey)) {//已有记录时按并单前主料另取记录key
                                DataRow thisRow = DataRowImpl.create();
                                thisRow.addAll(otherRow);
                                thisRow.setString("main_code", otherRow.getString("old_main_code"));
                                String mergeMoMainkey = getMergeMoMainKey(recordMergeMoMainRow, thisRow);
                                recordMergeMoMainRow.setString(mergeMoMainkey, curMoMainKey);
                            } else {
                                recordMergeMoMainRow.setString(otherMoMainKey, curMoMainKey);
                            }
                        });

                    }
                }
                // 存当前工单主料合并后的超发数与需求数
                mainMergeResultDataRow.setNumeric(moMtrlSkuOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));
                mainMergeResultDataRow.setNumeric(moMtrlSkuMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));
            }
        });
    }

    /**
     * 筛选并计算不因并单导致需要拆分出来的拣配单主料欠量数据
     */
    private void getResultForNotMergeMergeTypeByMtrl(DataRow params, List<DataRow> notMergeList,
                                                     List<DataRowImpl> moMtrllocDtList) {
        // When true, shortages are checked per SKU even for rows without a SKU.
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);

        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);//工单主料及工单主料SKU出仓数量

        //工单主料欠量计算辅助数据
        DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();
        // Marks the order-main pairs in this list, and the later passes skip position rows of any
        // other pair.
        DataRow existsMoMainRow = CaseSensitiveDataRowImpl.create();
        notMergeList.forEach(row -> {
            // 待分配欠料工单主料
            existsMoMainRow.setString(getKey(row, new String[]{"mo_code", "main_code"}), "y");

            // 工单主料SKU超发数 = 领料数 - 需求数
            String moMtrlSkuOutQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            BigDecimal moMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMtrlSkuOutQtyKey);
            mnMtrlQtyRow.setNumeric(moMtrlSkuOutQtyKey, NumberUtils.subtract(moMtrlSkuOutQty, row.getNumeric("new_tn_qty")));

            if (isPointMtrlNeed || row.existsAndNotEmpty("sku_code")) {
                // SKU欠料时，将其欠量累加到工单主料
                if (NumberUtils.less(moMtrlSkuOutQty, row.getNumeric("new_tn_qty"))) {
                    String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                    BigDecimal moMainOutQty = getNumberOrDefaultZero(mnMtrlQtyRow, moMainOutQtyKey);
                    // Only shortages are added, and this key starts from zero, so a surplus on one
                    // SKU never offsets a shortage on another. Example: SKU A issued 10 against 6
                    // and SKU B issued 2 against 5 give -3, not +1.
                    mnMtrlQtyRow.setNumeric(moMainOutQtyKey, NumberUtils.add(moMainOutQty, NumberUtils.subtract(moMtrlSkuOutQty, row.getNumeric("new_tn_qty"))));
                }
            } else {
                // 领料数 - 总需求数
                String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainOutQtyKey);
                // Without SKU-level checking the balance is issued minus total demand, so surplus
                // and shortage net out.
                mnMtrlQtyRow.setNumeric(moMainOutQtyKey, NumberUtils.subtract(moMainOutQty, row.getNumeric("new_tn_qty_s")));
            }
        });

        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);//工单主料总需求数
        DataRow allotRow = CaseSensitiveDataRowImpl.create();//已分配数量及用量

        // 按排位分摊工单主料欠料数
        moMtrllocDtList.forEach(row -> {
            // 待分配欠料工单主料
            if (existsMoMainRow.notExists(getKey(row, new String[]{"mo_code", "main_code"}))) {
                return;
            }

            //未分配过
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"}, "exist");
            // Each position of an order and main material is allocated once, and later rows for
            // the same position are skipped.
            if (allotRow.notExists(locMainMnExistsKey)) {

                String overKey = getKey(row, new String[]{"mo_code", "main_code"});
                // A non-negative balance means no shortage, so only the dosage is accumulated and
                // the position is not marked.
                BigDecimal overQty = getNumberOrDefaultZero(mnMtrlQtyRow, overKey);
                // 工单主料不欠料，只累计用量
                if (NumberUtils.greaterEqual(overQty, BigDecimal.ZERO)) {
                    row.setNumeric("over_qty", BigDecimal.ZERO);
                    BigDecimal curDosage = row.getNumeric("dosage");
                    String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
                    addQtyToRow(allotRow, moMainDosageKey, curDosage);
                    return;
                }


                if (isPointMtrlNeed || row.existsAndNotEmpty("sku_code")) {
                    // 当前行工单主料SKU欠量
                    String moMtrlSkuOutQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                    BigDecimal curMtrlSkuOverQty = getNumberOrDefaultZero(mnMtrlQtyRow, moMtrlSkuOutQtyKey);
                    // A SKU that is not short returns before the position is marked or its dosage
                    // counted, so it takes no share.
                    if (NumberUtils.greaterEqual(curMtrlSkuOverQty, BigDecimal.ZERO)) {//当前SKU不欠料
                        row.setNumeric("over_qty", BigDecimal.ZERO);
                        return;
                    }
                }


                //标记此排位主料已分配
                allotRow.setString(locMainMnExistsKey, "y");

                // The balance is negative here, so every share is zero or negative.
                BigDecimal moMainQty = overQty;
                //当前行用量
                BigDecimal curDosage = row.getNumeric("dosage");
                String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
                //工单主料总用量
                BigDecimal mainDosage = moMtrllocRelDataRow.getNumeric(moMainDosageKey);

                String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal allotMoMainMnQty = getNumberOrDefaultZero(allotRow, moMainQtyKey);//已分配数量
                BigDecimal allotMoMainDosage = getNumberOrDefaultZero(allotRow, moMainDosageKey);//已分配用量
                // When the remaining dosage is no larger than this row's dosage, this is the last
                // position of the main material. It takes the shortage left after the earlier
                // shares, so the shares add up exactly to the shortage. Otherwise the share
                // follows the dosage ratio. Example: shortage -10 over dosages 3 and 7 gives
                // -10*3/10 = -3 first, then -10-(-3) = -7.
                BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);//剩余用量

                // 剩余用量不大于当前用量时取剩余未分配数量，否则按用量占比分配
                if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage)) {
                    row.setNumeric("loc_mn_qty", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
                } else {
                    BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage), mainDosage);
                    row.setNumeric("loc_mn_qty", curAllotQty);

                    //主料按整数计算时向上取整
                    if (isIntegerCalcByMain(params, row.getString("main_code"))) {
                        // Shares for whole-number main materials go through getIntegerQtyUp, and
                        // the last position absorbs any rounding difference because it takes the
                        // remainder.
                        row.setNumeric("loc_mn_qty", getIntegerQtyUp(curAllotQty));
                    }
                }
                //累计工单主料已分配数量
                addQtyToRow(allotRow, moMainQtyKey, row.getNumeric("loc_mn_qty"));
                //累计工单主料已分配用量
                addQtyToRow(allotRow, moMainDosageKey, curDosage);

                //按排位存分配数量
                String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
                // The share is added, not set, because several rows can share one position key,
                // and the write-back pass reads the total.
                addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取工单：{}，主料：{} - loc_mn_qty:{}", row.getString("mo_code"),
                        row.getString("main_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
            }
        });

        //回写排位的总需求数、分配数量与最终需求数
        moMtrllocDtList.forEach(row -> {
                    // 待分配欠料工单主料
                    if (existsMoMainRow.notExists(getKey(row, new String[]{"mo_code", "main_code"}))) {
                        return;
                    }
                    // This runs only after every position is allocated and overwrites the values
                    // from the first pass. over_qty takes the allocated share and loc_mn_qty its
                    // negation, and a position with no share gets 0 for both. Example: share -7
                    // gives over_qty -7 and loc_mn_qty 7.
                    String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                    row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
                    String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code"});
                    // 已分配工单主料数量
                    row.setNumeric("over_qty", getNumberOrDefaultZero(moMtrllocRelDataRow, locMainMnQtyKey));
                    // 最终需求数量
                    row.setNumeric("loc_mn_qty", NumberUtils.subtract(BigDecimal.ZERO, row.getNumeric("over_qty")));

                    logger.debug("----赋值所有排位表数据-----工单：{}， 主料：{}, 位置：{} - 总需求数：{}，" +
                            " loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"), row.getString("pos_code"),
                            row.getNumeric("total_mn_qty"), row.getNumeric("loc_mn_qty"));

                }
        );
    }

    /**
     * 获取拣配明细完整数据
     */
    private DataTable getMpMnMtrlDtTableResult(final Collection<DataRowImpl> resultList) {
        // Declares each result column with type s or n before the rows are added.
        DataTable dataTable = new DataTable();
        dataTable.setColumnAttribute(new ColumnAttribute("mo_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("dev_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("sub_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("pos_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("main_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mn_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("total_mn_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("total_loc_mn_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("total_loc_out_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("storeloc_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_name", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_desc", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("dosage", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("sku_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("lotno", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("pos_seq", "s"));

        dataTable.addRows(resultList);
        return dataTable;
    }


    /**
     * 以单号作为工单号，未使用SKU时清空SKU，并记录工单主料出仓数据
     */
    private void screenMnLpnOutDataTable(DataRow params, DataTable mnLpnOutDataTable) {
        mnLpnOutDataTable.forEach(row -> {
            // The row is adjusted before setMoMtrlOutRelationData records it. The recorded data is
            // keyed by mn_code, and rows not using SKU carry no SKU.
            row.setString("mo_code", row.getString("mn_code"));
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            setMoMtrlOutRelationData(params, row);
        });
    }


}
