package com.renvevex.ims.common.service.mas.mompmanage;

import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseMasMoMpForMasWholeService extends BaseMasMoMpForMasByLpnService
{
    private static final Logger logger = LoggerFactory.getLogger(BaseMasMoMpForMasWholeService.class);




    /**
     * 根据物料获取超发、合并量
     * 1、对需要合并的物料计算需求量，生成超发、合并数据
     * 2、同时，检查是否存在可合并的其它工单，若存在，
     * 2.1 把合并后的主料需求和超发数量赋值给合并工单，并记录合并关系
     * 3、已有合并结果的数据，直接取合并结果赋值给该工单
     *
     * @param params        基本参数
     * @param mergeList     需要合并的物料数据
     * @param mainMergeResultDataRow   所有主料的合并数量数据
     * @param otherMoCanMergeDataRow      可以和当前工单合并的其它工单物料信息，按物料、SKU保存工单物料的主料信息
     */
    private void getResultForMnMtrlMergeTypeByMtrlAndIsPointMtrl(DataRow params,
                                                                 List<DataRow> mergeList,
                                                                 DataRow mainMergeResultDataRow,
                                                                 DataRow otherMoCanMergeDataRow)
    {

        DataRow recordMergeMoMainRow = (DataRow)params.getObject("record_merge_mo_main", DataRow.class);
        // 创建工单主料相关数据行
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        // 物料用量行
        DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();

        mergeList.forEach(row -> {
            // Merge relations are keyed by old_main_code, while the quantity keys below use
            // main_code.
            String curMoMainKey = getKey(row, new String[]{"mo_code", "old_main_code"});

            // 工单主料维度行
            String moMtrlSkuOverQtyExistsKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_mtrl_over_qty");
            String moMtrlSkuMnQtyExistsKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_mtrl_mn_qty");
            String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
            String moMainMnQtyKey = getKey(row, new String[]{"mo_code", "main_code"}, "mn_qty");
            // A stored result means this work order and main material were already handled, either
            // by an earlier row or as the merged side of another order. The stored totals are
            // reused so nothing is added twice.
            if (mainMergeResultDataRow.existsAndNotNull(moMtrlSkuOverQtyExistsKey))
            {
                mnMtrlQtyRow.setNumeric(moMainOutQtyKey, mainMergeResultDataRow.getNumeric(moMtrlSkuOverQtyExistsKey));
                mnMtrlQtyRow.setNumeric(moMainMnQtyKey, mainMergeResultDataRow.getNumeric(moMtrlSkuMnQtyExistsKey));
            } else
            {
                // 物料工单主料用量
                BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainOutQtyKey);
                // 超发数量 = 物料工单主料用量 - 新工单主料用量
                BigDecimal moMainOverQty = NumberUtils.subtract(moMainOutQty, row.getNumeric("new_tn_qty_s"));
                mnMtrlQtyRow.setNumeric(moMainOutQtyKey, moMainOverQty);
                mnMtrlQtyRow.setNumeric(moMainMnQtyKey, row.getNumeric("new_tn_qty_s"));
                logger.debug("当前工单：{} ，主料：{} ，总需求数：{}，超发数：{}", row.getString("mo_code"), row.getString("main_code"), row.getNumeric("new_tn_qty_s"), moMainOverQty);
                // 合并主料工单需求数量和超发数量
                String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
                if (otherMoCanMergeDataRow.existsAndNotNull(mtrlSkuMergeKey))
                {
                    List<DataRow> otherMoMtrlSkuMnMtrlList = (List<DataRow>)otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
                    if (!otherMoMtrlSkuMnMtrlList.isEmpty())
                    {
                        // 有合并数据，物料主料用量增加
                        otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
                            String otherMoMtrlSkuOutQtyKey = getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                            BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, otherMoMtrlSkuOutQtyKey);
                            BigDecimal otherMoMtrlSkuOverQty = NumberUtils.subtract(otherMoMtrlSkuOutQty, otherRow.getNumeric("new_tn_qty"));
                            // 总需求，和超发数，均需要加入计算
                            addQtyToRow(mnMtrlQtyRow, moMainOutQtyKey, otherMoMtrlSkuOverQty);
                            addQtyToRow(mnMtrlQtyRow, moMainMnQtyKey, otherRow.getNumeric("new_tn_qty"));
                            logger.debug("合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，总需求数：{}，超发数：{}", otherRow.getString("mo_code"), otherRow.getString("main_code"),
                                    otherRow.getString("mtrl_code"), otherRow.getString("sku_code"),
                                    otherRow.getNumeric("new_tn_qty"), otherMoMtrlSkuOverQty);
                        });
                        // 存在合并工单时，把合并数量和超发数量赋值给合并工单
                        otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
                            // 把超发赋值给合并工单
                            String otherMoMtrlSkuOverQtyExistsKey = getKey(otherRow, new String[]{"mo_code", "main_code"}, "merge_mtrl_over_qty");
                            mainMergeResultDataRow.setNumeric(otherMoMtrlSkuOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));

                            // 把合并数量赋值给合并工单
                            String otherMoMtrlSkuMnQtyExistsKey = getKey(otherRow, new String[]{"mo_code", "main_code"}, "merge_mtrl_mn_qty");
                            mainMergeResultDataRow.setNumeric(otherMoMtrlSkuMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));

                            // 记录被合并关系
                            String otherMoMainKey = getKey(otherRow, new String[]{"mo_code", "old_main_code"});
                            // The other order's entry has already been redirected to some order. A
                            // copy with main_code set to old_main_code is used to find that
                            // existing record, and the record is repointed to the current order.
                            // Working on a copy leaves otherRow's main_code unchanged.
                            if (recordMergeMoMainRow.exists(otherMoMainKey))
                            {
                                // 数据已被合并到其它工单，找到对应的合并记录，改为合并到当前工单
                                DataRow thisRow = DataRowImpl.create();
                                thisRow.addAll(otherRow);
                                thisRow.setString("main_code", otherRow.getString("old_main_code"));
                                String mergeMoMainkey = getMergeMoMainKey(recordMergeMoMainRow, thisRow);
                                recordMergeMoMainRow.setString(mergeMoMainkey, curMoMainKey);
                            } else
                            {
                                recordMergeMoMainRow.setString(otherMoMainKey, curMoMainKey);
                            }
                        });
                    }
                }
                // Stored under the current order's own keys, so a later row for the same work
                // order and main material takes the reuse branch at the top.
                mainMergeResultDataRow.setNumeric(moMtrlSkuOverQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainOutQtyKey));
                mainMergeResultDataRow.setNumeric(moMtrlSkuMnQtyExistsKey, mnMtrlQtyRow.getNumeric(moMainMnQtyKey));
            }
        });
    }


    /**
     * 按照物料获取超发和合并量、排位
     *
     * @param params          基本参数
     * @param notMergeList    不需要合并的物料信息
     * @param moMtrllocDtList 排位表数据
     */
    private void getResultForNotMergeMergeTypeByMtrl(DataRow params,
                                                      List<DataRow> notMergeList,
                                                      List<DataRowImpl> moMtrllocDtList)
    {
        // Decides whether shortages are tracked per material/SKU or per main material, throughout
        // all passes below.
        boolean isPointMtrlNeed = wmsStrategyService.isPointMtrlNeed(params);

        // 创建工单主料相关数据行
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        // 用于记录物料用量的行
        DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();
        // 主料存在标志
        DataRow existsMoMainRow = CaseSensitiveDataRowImpl.create();
        // 遍历所有不需要合并的数据，计算主料用量
        notMergeList.forEach(row -> {
            // 标记当前工单的主料存在
            existsMoMainRow.setString(getKey(row, new String[]{"mo_code", "main_code"}), "y");
            String moMtrlSkuOutQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            // 物料工单主料用量
            BigDecimal moMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMtrlSkuOutQtyKey);
            // 超发数量 = 物料工单主料用量 - 新工单主料用量
            mnMtrlQtyRow.setNumeric(moMtrlSkuOutQtyKey, NumberUtils.subtract(moMtrlSkuOutQty, row.getNumeric("new_tn_qty")));

            // 不按指定物料管理且没有SKU时，按主料计算超发数
            // 否则只把物料、SKU级别的欠缺数累加到主料
            if (!isPointMtrlNeed && !row.existsAndNotEmpty("sku_code"))
            {
                // 计算主料超发需求数量
                String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainOutQtyKey);
                mnMtrlQtyRow.setNumeric(moMainOutQtyKey, NumberUtils.subtract(moMainOutQty, row.getNumeric("new_tn_qty_s")));
            } else
            {
                // 物料、SKU需求不足时，把欠缺数计入主料超发需求数量
                if (NumberUtils.less(moMtrlSkuOutQty, row.getNumeric("new_tn_qty")))
                {
                    String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                    BigDecimal moMainOutQty = getNumberOrDefaultZero(mnMtrlQtyRow, moMainOutQtyKey);
                    mnMtrlQtyRow.setNumeric(moMainOutQtyKey, NumberUtils.add(moMainOutQty,
                            NumberUtils.subtract(moMtrlSkuOutQty, row.getNumeric("new_tn_qty"))));
                }
            }
        });

        // 计算经过物料调整后，主料用量
        DataRow moMtrllocRelDataRow = getMoMtrllocRelationData(params);
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);

        // 分配前，获取各工序对应工单的wu数量、工位总产能
        DataRow wpMnQtyRow = CaseSensitiveDataRowImpl.create();
        DataRow allotRow = CaseSensitiveDataRowImpl.create();
        // 获取工位产能
        DataRow stdCyRow = (DataRow)params.getObject("std_cy_row", DataRow.class);
        // 统计各工序对应的wu数量和总产能
        moMtrllocDtList.forEach(row -> {
            // The wu_code in the key makes each work unit count once, even when it appears on
            // several rows. The count and summed capacity per process/main material are used by
            // the capacity split below.
            String locMainWpMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code",
                    "main_code"}, "wpexist");
            if (allotRow.notExists(locMainWpMnExistsKey))
            {
                // 指标记当前工位、工序、主料、工位已存在
                allotRow.setString(locMainWpMnExistsKey, "y");
                String wpMnQtyRowWuCodeCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code",
                        "main_code"}, "count");
                addQtyToRow(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                // 设置工位总产能
                String wpMnQtyRowWpCodeStdcyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code",
                        "main_code"}, "stdcy");

                // 累加当前工位的产能
                addQtyToRow(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, getStdcyForWuCode(row, stdCyRow));
            }
        });

        // Rows whose work order and main material never appeared in notMergeList are skipped here
        // and in the later passes, so they keep whatever values they arrived with.
        moMtrllocDtList.forEach(row -> {
            // 如果当前工单没有主料，直接跳过
            if (existsMoMainRow.notExists(getKey(row, new String[]{"mo_code", "main_code"})))
            {
                return;
            }

            // 仅对第一次出现工位、主料的进行赋值，后续需要根据这个总数来算
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code",
                    "main_code"}, "exist");

            // 如果当前工位、主料组合第一次出现，进行后续处理
            if (allotRow.notExists(locMainMnExistsKey))
            {
                // 超发从合并后的数据获取
                String overKey = getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal overQty = getNumberOrDefaultZero(mnMtrlQtyRow, overKey);
                // 如果超发不为负数，对当前工位主料对应的超发数量赋值为0，并累加当前工位的单件用量
                if (NumberUtils.greaterEqual(overQty, BigDecimal.ZERO))
                {
                    row.setNumeric("over_qty", BigDecimal.ZERO);
                    // 记录当前工位主料用量为本工位物料用量
                    BigDecimal curDosage = row.getNumeric("dosage");
                    String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
                    addQtyToRow(allotRow, moMainDosageKey, curDosage);
                    return;
                }

                // 判断主料是按SKU管理时，还是按物料维度管理时
                // 如果SKU管理
                if (isPointMtrlNeed || row.existsAndNotEmpty("sku_code"))
                {
                    // 检查当前数据所涉及物料、SKU超发数
                    String moMtrlSkuOutQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                    // With SKU or point-material management, a location whose own material/SKU has
                    // no shortage gets zero, even though the main material as a whole is short.
                    // Its dosage is not added to the allocated total.
                    BigDecimal curMtrlSkuOverQty = getNumberOrDefaultZero(mnMtrlQtyRow, moMtrlSkuOutQtyKey);
                    // 如果当前物料、sku超发大于等于0，不需要定位，直接设置当前工位主料超发数量为0
                    if (NumberUtils.greaterEqual(curMtrlSkuOverQty, BigDecimal.ZERO))
                    {
                        row.setNumeric("over_qty", BigDecimal.ZERO);
                        return;
                    }
                }

                // 超发为负数，按主料用量比例把需求数量分配到各工位

                // 工位的主料，可分配数
                BigDecimal moMainQty = overQty;
                // 本工位主料用量
                BigDecimal curDosage = row.getNumeric("dosage");
                // 总的主料用量
                String moMainDosageKey = getKey(row, new String[]{"mo_code", "main_code"}, "dosage");
                BigDecimal mainDosage = moMtrllocRelDataRow.getNumeric(moMainDosageKey);
                // 已经分配数量
                String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                BigDecimal allotMoMainMnQty = getNumberOrDefaultZero(allotRow, moMainQtyKey);
                // 已经分配主料用量
                BigDecimal allotMoMainDosage = getNumberOrDefaultZero(allotRow, moMainDosageKey);
                // 剩余用量
                BigDecimal subAllotMoMainDosage = NumberUtils.subtract(mainDosage, allotMoMainDosage);
                // When the remaining dosage fits within this location, it takes whatever is left
                // of the total. This keeps the shares summing exactly to overQty despite division
                // or rounding. For example, with over -10, dosages 2 and 3 out of 5, the first
                // location gets -4 and the last gets -10 - (-4) = -6.
                if (NumberUtils.lessEqual(subAllotMoMainDosage, curDosage))
                {
                    row.setNumeric("loc_mn_qty", NumberUtils.subtract(moMainQty, allotMoMainMnQty));
                } else
                {
                    // 本工位需求主料数 = 总主料需求数 * 本工位主料用量 / 主料总用量
                    BigDecimal curAllotQty = NumberUtils.divide(NumberUtils.multiply(moMainQty, curDosage),
                            mainDosage);
                    row.setNumeric("loc_mn_qty", curAllotQty);

                    // Integer-managed main materials round the proportional share with
                    // getIntegerQtyUp. The last location absorbs any difference.
                    if (isIntegerCalcByMain(params, row.getString("main_code")))
                    {
                        row.setNumeric("loc_mn_qty", getIntegerQtyUp(curAllotQty));
                    }
                }

                // 增加当前已经分配的工位主料数
                addQtyToRow(allotRow, moMainQtyKey, row.getNumeric("loc_mn_qty"));
                addQtyToRow(allotRow, moMainDosageKey, curDosage);

                // 组织数据到 moMtrllocRelDataRow
                String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"});
                // Summed per work order, device, process and main material. The capacity split
                // below reads this total.
                addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取工单：{}，主料：{} - loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));
            }
        });

        // 按工位产能，把工序主料需求从前向后分配到各工位
        DataRow allotWuRow = CaseSensitiveDataRowImpl.create();
        moMtrllocDtList.forEach(row -> {
            // 如果当前工单没有主料，直接跳过
            if (existsMoMainRow.notExists(getKey(row, new String[]{"mo_code", "main_code"})))
            {
                return;
            }
            String locMainMnExistsKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code",
                    "main_code"}, "exist");
            // 如果当前工位、主料组合第一次出现，进行后续处理
            if (allotWuRow.notExists(locMainMnExistsKey))
            {
                // 指标记当前工位、主料已存在
                allotWuRow.setString(locMainMnExistsKey, "y");
                // 获取当前工序主料需求数量
                String wpMnQtyRowKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "main_code"});
                BigDecimal wpMnQty = getNumberOrDefaultZero(moMtrllocRelDataRow, wpMnQtyRowKey);
                // 获取当前工序对应的wu总数
                String wpMnQtyRowWuCodeCountKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code",
                        "main_code"}, "count");
                // A missing count defaults to 1, so the first work unit is treated as the last and
                // receives the whole process quantity. A missing total capacity defaults to 1 as
                // well.
                BigDecimal wpWuCodeCount = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                // 获取当前工序总产能
                String wpMnQtyRowWpCodeStdcyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code",
                        "main_code"}, "stdcy");
                BigDecimal wpCodeStdcy = DataRowUtils.getNumericOrDef(wpMnQtyRow, wpMnQtyRowWpCodeStdcyKey, BigDecimal.ONE);
                // 获取当前工位主料对应的wu产能
                BigDecimal curWuCodeStdcy = getStdcyForWuCode(row, stdCyRow);
                // 已分配的工位主料需求
                BigDecimal allotWuCodeMnQty = getNumberOrDefaultZero(allotWuRow, wpMnQtyRowKey);
                // 已分配wu数量
                BigDecimal allotWuCodeCount = getNumberOrDefaultZero(allotWuRow, wpMnQtyRowWuCodeCountKey);
                BigDecimal curAllotQty;
                // The last distinct work unit of a process takes the remainder, so per-unit
                // amounts always sum to the process total. This relies on the wu dedup here
                // matching the count built in the first pass over the same list order. For
                // example, -9 split over capacities 2 and 1 gives -6, then the remainder -3.
                if (NumberUtils.equal(wpWuCodeCount, NumberUtils.add(allotWuCodeCount, BigDecimal.ONE)))
                {
                    curAllotQty = NumberUtils.subtract(wpMnQty, allotWuCodeMnQty);
                    logger.debug("工序工位主料需求=工序主料需求-已分配需求： {}={}-{}", curAllotQty, wpMnQty, allotWuCodeMnQty);
                } else
                {
                    // 计算当前工位主料所需数目( allotQty = wpMnQty * curWuCodeStdcy / wpCodeStdcy）
                    // 如果都是按整数计算，必须要进行向下取整
                    curAllotQty = NumberUtils.divide(NumberUtils.multiply(wpMnQty, curWuCodeStdcy), wpCodeStdcy);
                    logger.debug("工序工位主料需求=工序主料需求*工位产能/工位总产能 (向下取整)： {}={}*{}/{}", curAllotQty, wpMnQty, curWuCodeStdcy, wpCodeStdcy);
                    // Non-final shares are rounded down for integer-managed main materials,
                    // leaving the difference to the final unit.
                    if (isIntegerCalcByMain(params, row.getString("main_code")))
                    {
                        curAllotQty = getIntegerQtyDown(curAllotQty);
                    }
                }


                row.setNumeric("loc_mn_qty", curAllotQty);

                // 组织数据到 moMtrllocRelDataRow
                String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                addQtyToRow(moMtrllocRelDataRow, locMainMnQtyKey, row.getNumeric("loc_mn_qty"));
                logger.debug("-------获取工单：{}，主料：{}，工序：{}，工位:{} - loc_mn_qty:{}", row.getString("mo_code"), row.getString("main_code"), row.getString("wp_code"), row.getString("wu_code"), moMtrllocRelDataRow.getNumeric(locMainMnQtyKey));

                // 工位主料已分配需求、已分配WU数量
                addQtyToRow(allotWuRow, wpMnQtyRowWuCodeCountKey, BigDecimal.ONE);
                addQtyToRow(allotWuRow, wpMnQtyRowKey, curAllotQty);
            }
        });

        // 按排位表顺序赋值各工位主料需求数量
        moMtrllocDtList.forEach(row -> {
            // 如果当前工单没有主料，直接跳过
            if (existsMoMainRow.notExists(getKey(row, new String[]{"mo_code", "main_code"})))
            {
                return;
            }

            // 按合并情况，获取合并后总需求数量
            String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
            row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
            String locMainMnQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            // This replaces any over_qty set earlier. Rows that received no allocation end up with
            // zero through the default.
            row.setNumeric("over_qty", getNumberOrDefaultZero(moMtrllocRelDataRow, locMainMnQtyKey));
            // 工位主料需求数量取超发数量的相反数
            row.setNumeric("loc_mn_qty", NumberUtils.subtract(BigDecimal.ZERO, row.getNumeric("over_qty")));
            logger.debug("----赋值所有排位表数据-----工单：{}， 主料：{}, 工序：{}，工位：{} - 总需求数：{}， loc_mn_qty:{}",
                    row.getString("mo_code"),
                    row.getString("main_code"),
                    row.getString("wp_code"),
                    row.getString("wu_code"),
                    row.getNumeric("total_mn_qty"),
                    row.getNumeric("loc_mn_qty")
            );
        });
    }

}
