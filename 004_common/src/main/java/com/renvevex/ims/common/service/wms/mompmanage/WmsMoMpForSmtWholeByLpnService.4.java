package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WmsMoMpForSmtWholeByLpnService extends BaseWmsMoMpForSmtByLpnService {
    private static final Logger logger = LoggerFactory.getLogger(WmsMoMpForSmtWholeByLpnService.class) ;


     /**
     * 合并物料：合并类型为按物料合并，且不是关键料
     * 计算结果
     * @param mainMergeResultDataRow 合并结果
     */
    private void getResultForMnMtrlMergeTypeByMtrlAndNotPointMtrl(DataRow params, List<DataRow> mergeList,
        DataRow mainMergeResultDataRow, DataRow otherMoCanMergeDataRow) {

        // 1、筛选 可合并的工单，并且计算总需求数量 暂无
        if(mergeList.isEmpty()){
            // An empty list returns before the allotted-list entry is created in the result row.
            return ;
        }

        // 2、计算物料组件维度每个工单中，主料是否可以共同合并按物料合并
        Map<String, List<DataRow>> moMainDataListMap = mergeList.stream()
            .collect(Collectors.groupingBy(row -> getKey(row, new String[] { "mn_code","main_code"})));

        // 用户合并记录 的主料
        DataRow recordMergeMoMainRow = (DataRow)params.getObject("record_merge_mo_main",DataRow.class);

        // 工单维度 主料出库数
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

         // 物料拆分关联数据
         DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params) ;

        // 工单维度 合并后的主料 的需求数、总超发数
        DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();

        // 此次合并后，本工单的组件均允许超发合并的其它工单数据
        List<DataRow> allotMergeOtherMoData = new ArrayList<>();
        // The list is created only if the result row has none. It is then read back from the row,
        // so rows appended at the end build up in the shared result across calls, not in a local
        // copy.
        if(mainMergeResultDataRow.notExists("allot_merge_other_mo_data")){
            mainMergeResultDataRow.setObject("allot_merge_other_mo_data", allotMergeOtherMoData);
        }
        allotMergeOtherMoData = (List<DataRow>) mainMergeResultDataRow.getObject(
            "allot_merge_other_mo_data", List.class);


        // 第二轮计算，当前投料工单未合并的组件
        List<DataRow> curMoAllotMergeOtherMoData =  new ArrayList<>();
        List<DataRow> curMoNotMergeData =  new ArrayList<>();
        // get(0) relies on the empty check above.
        logger.debug("第一轮计算:当前工单:{}和其它可合并的工单的汇总超发数 - start" ,mergeList.get(0).getString("mn_code"));
        mergeList.forEach(row -> {
            // now ： 根据单上主料 汇总 计算除超发数 及 本次分配物料的
            String curMoMainKey = getKey(row, new String[] { "mo_code","old_main_code"});
            // These keys keep per order-and-main results in mainMergeResultDataRow between calls.
            String moMainOverQtyExistsKey = getKey(row, new String[] { "mo_code","main_code"},"merge_mtrl_over_qty");
            String moMainMnQtyExistsKey = getKey(row, new String[] { "mo_code","main_code"},"merge_mtrl_mn_qty");

            // 合并后的结果，需要返回给前台
            String moMainOutQtyKey = getKey(row, new String[] { "mo_code","main_code"});
            // In mnMtrlQtyRow the key named moMainOutQtyKey holds the over quantity, and
            // moMainMnQtyKey holds the demand. Both rounds read and add to these two keys.
            String moMainMnQtyKey = getKey(row, new String[] { "mo_code","main_code"},"mn_qty");

            // An order and main pair already written by an earlier row, by another order's merge,
            // or by an earlier call is taken as stored. It is not recalculated, so each pair is
            // computed once.
            if(mainMergeResultDataRow.existsAndNotNull(moMainOverQtyExistsKey)){
                // 已合并件，直接取值
                mnMtrlQtyRow.setNumeric(moMainOutQtyKey,mainMergeResultDataRow.getNumeric(moMainOverQtyExistsKey));
                mnMtrlQtyRow.setNumeric(moMainMnQtyKey,mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey));

                logger.debug("已分配工单：{}， 主料：{},总需求数量：{}, 超发数量：{}",row.getString("mn_code")
                    ,row.getString("main_code")
                    ,mainMergeResultDataRow.getNumeric(moMainMnQtyExistsKey)
                    ,mainMergeResultDataRow.getNumeric(moMainOverQtyExistsKey));

            }else{
                // 当前组件超发数
                BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,moMainOutQtyKey);
                // 计算其它所有可合并的超发数量 需要 本次需求数量
                BigDecimal moMainMnQty = getNumberOrDefaultZero(mnMtrlRelDataRow, moMainOutQtyKey);
                mnMtrlQtyRow.setNumeric(moMainMnQtyKey, moMainMnQty); // 需求数
                // Over quantity = out minus demand, for example 120 - 100 = 20. It is negative
                // when less has gone out than is needed.
                BigDecimal moMainOverQty = NumberUtils.subtract(moMainOutQty, moMainMnQty);
                mnMtrlQtyRow.setNumeric(moMainOutQtyKey, moMainOverQty);

                logger.debug("当前工单：{} ，主料：{} ，超发数：{}",row.getString("mo_code"),
                    row.getString("main_code"),
                    moMainOverQty);

                // now ：以下用能 公用的当前工单 和 其它工单 主料 需求数 、总超发数

                // 获取当前主料在与其它工单合并后（同一物料）的结果
                String curMoMainCanMergeKey = getKey(row, new String[] { "mo_code","main_code" },"cur_mo_merge");

                // The entry holds a list of keys. Each key maps to a list of other-order rows in
                // the same DataRow.
                if(otherMoCanMergeDataRow.existsAndNotNull(curMoMainCanMergeKey)){
                    List<String> otherMoMainStrs = new ArrayList<>();
                    if(otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)){
                        otherMoMainStrs = (List<String>)otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey,List.class);
                    }
                    List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
                    for (String otherMoMainStr : otherMoMainStrs) {
                        otherMoMtrlSkuMnMtrlList.addAll((List<DataRow>)otherMoCanMergeDataRow.getObject(otherMoMainStr,List.class));
                    }
                    // Collected here, but added to the shared allotted list only on return.
                    curMoAllotMergeOtherMoData.addAll(otherMoMtrlSkuMnMtrlList) ;
                    if (!otherMoMtrlSkuMnMtrlList.isEmpty()) {

                        Map<String,List<DataRow>> otherMoMainDataListMap = otherMoMtrlSkuMnMtrlList.stream()
                            .collect(Collectors.groupingBy(row1 -> getKey(row1,
                            new String[] { "mn_code","main_code"})));
                        
                        // 当前工单主料
                        List<DataRow> curMoMainList = moMainDataListMap.get(getKey(row,new String[] { "mn_code","main_code"}));
                        // Each row of mergeList falls in one of its own groups, so this lookup
                        // finds a list.
                        List<String> curMoMainMtrlList = curMoMainList.stream().map(row1 -> {
                            return getKey(row1, new String[]{"mtrl_code","sku_code"});
                        }).collect(Collectors.toList());

                        otherMoMainDataListMap.forEach((key, otherMoMainList) -> {
                            // 下面几行合并发放，超发数记录后续使用
                            String otherMoMtrlSkuOverQtyExistsKey = "merge_mtrl_over_qty"+key; 
                            // A group whose result is already stored is skipped, so it is counted
                            // at most once.
                            if(mainMergeResultDataRow.exists(otherMoMtrlSkuOverQtyExistsKey)){
                                return;
                            }
                            DataRow mergeOtherMoQtyRow = CaseSensitiveDataRowImpl.create();
                            mergeOtherMoQtyRow.setNumeric("merge_qty",BigDecimal.ZERO);

                            otherMoMainList.forEach(otherMoRow -> {
                                String otherMoMtrlKey = getKey(otherMoRow, new String[]{"mtrl_code","sku_code"});
                                // Only components whose material and sku also occur in the current
                                // main count toward merge_qty.
                                if(curMoMainMtrlList.contains(otherMoMtrlKey)){
                                    String otherMoMtrlSkuOutQtyKey = getKey(otherMoRow, new String[] { "mo_code", "old_main_code","mtrl_code","sku_code" });
                                    BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,otherMoMtrlSkuOutQtyKey);
                                    addQtyToRow(mergeOtherMoQtyRow, "merge_qty",otherMoMtrlSkuOutQty);
                                }
                                // Order-level over quantity and demand come from the first row of
                                // each group only, so every row in a group must carry the same
                                // new_tn_qty_s and out quantity. A negative result is kept as it
                                // is.
                                if(mergeOtherMoQtyRow.notExists("total_over_qty")){
                                   // 工单级别的主料超发数、总需求数没变 ， 只需计算一次
                                    String otherMoMainOutQtyKey = getKey(otherMoRow, new String[] { "mo_code", "old_main_code"});
                                    BigDecimal otherMoMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,otherMoMainOutQtyKey);
                                    BigDecimal otherMoMainOverQty1 = NumberUtils.subtract(otherMoMainOutQty,otherMoRow.getNumeric("new_tn_qty_s"));
                                    mergeOtherMoQtyRow.setNumeric("total_over_qty",otherMoMainOverQty1);
                                    mergeOtherMoQtyRow.setNumeric("total_mn_qty",otherMoRow.getNumeric("new_tn_qty_s"));
                                }
                                
                            });


                            // 单个工单主料超发数 - 求最小值来确定，可以合并谁多少
                            BigDecimal otherMoMainOverQty = mergeOtherMoQtyRow.getNumeric("merge_qty").min(getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));
                            // 计算完单次度之工单主料后 记录超发结果 
                            addQtyToRow(mnMtrlQtyRow, moMainOutQtyKey, otherMoMainOverQty);
                            // This main's over quantity grows by min(merge_qty, total_over_qty),
                            // and its demand grows by the other order's full demand. For example,
                            // own over 20 plus min(30, 12) gives 32. A negative total_over_qty
                            // lowers the sum.
                            addQtyToRow(mnMtrlQtyRow, moMainMnQtyKey,getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_mn_qty"));
                            
                            logger.debug("合并工单：{} ，主料：{} ，总需求数：{}，超发数：{} = min（其它工单允许合并的备料数({}),其它工单主料超发数({})",
                            otherMoMainList.get(0).getString("mo_code"),
                            otherMoMainList.get(0).getString("main_code")
                                ,getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_mn_qty")
                                ,otherMoMainOverQty
                                ,mergeOtherMoQtyRow.getNumeric("merge_qty")
                                ,getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));
                        });

                        // 可以合并的其它工单 暂时 记录
                        otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {

                            String otherMoMtrlSkuOverQtyExistsKey = getKey(otherRow, new String[] { "mo_code","main_code"},"merge_mtrl_over_qty");

                            if(mainMergeResultDataRow.exists(otherMoMtrlSkuOverQtyExistsKey)){
                                return;
                            }

                            // Every other-order row gets this main's combined totals. When that
                            // order and main come up later, in this call or a later one, line 75
                            // reuses these totals instead of recomputing them. Rows that already
                            // have a value are left unchanged.
                            mainMergeResultDataRow.setNumeric(otherMoMtrlSkuOverQtyExistsKey,mnMtrlQtyRow.getNumeric(moMainOutQtyKey));

                            // 合并后的需求数量
                            String otherMoMtrlSkuMnQtyExistsKey = getKey(otherRow, new String[] { "mo_code","main_code"},"merge_mtrl_mn_qty");

                            mainMergeResultDataRow.setNumeric(otherMoMtrlSkuMnQtyExistsKey,mnMtrlQtyRow.getNumeric(moMainMnQtyKey));

                            // 其它工单 关联的其它工单 合并后的结果
                            String otherMoMainKey = getKey(otherRow, new String[] { "mo_code","old_main_code"});
                            // If the other order's main is already recorded, the new mapping goes
                            // under a key derived from a row whose main_code is old_main_code.
                            // That row is set on thisRow, so otherRow keeps its main_code.
                            if(recordMergeMoMainRow.exists(otherMoMainKey)){
                                DataRow thisRow = DataRowImpl.create();
                                thisRow.addAll(otherRow);
                                thisRow.setString("main_code",otherRow.getString("old_main_code"));
                                String mergeMoMainkey = getMergeMoMainKey(recordMergeMoMainRow, thisRow);
                                recordMergeMoMainRow.setString(mergeMoMainkey,curMoMainKey);
                            }else{
                                recordMergeMoMainRow.setString(otherMoMainKey,curMoMainKey);
                            }
                            
                        });
                    }else{
                        // 存储本次投料时，未合并的组件
                        curMoNotMergeData.add(row);
                        logger.debug("无可合并的其他工单数据。");
                    }
                }else{
                    // 存储本次投料时，未合并的组件
                    curMoNotMergeData.add(row);
                    logger.debug("无可合并的其他工单数据。");
                }

                // 计算完当前组件后再添加至 操作返回数据
                mainMergeResultDataRow.setNumeric(moMainOverQtyExistsKey,mnMtrlQtyRow.getNumeric(moMainOutQtyKey));
                mainMergeResultDataRow.setNumeric(moMainMnQtyExistsKey,mnMtrlQtyRow.getNumeric(moMainMnQtyKey));
            }
        });

        logger.debug("第一轮计算:当前工单:{}和其它可合并的工单的汇总超发数 - end" ,mergeList.get(0).getString("mn_code"));

        // 上面循环完后就可根据超发数计算最终显示的超发数量，然后，再一次循环组织最终澄清数组

        // 第二轮计算，当前投料工单未合并的组件 可与前几个工单计算 超发合并，前提1:本次没合并（没有和当前工单合并） 前提2:前面的物料组已经合并后超发数 > 0

        if(allotMergeOtherMoData.isEmpty() || curMoNotMergeData.isEmpty()){
            allotMergeOtherMoData.addAll(curMoAllotMergeOtherMoData) ;
            return ;
        }

        logger.debug("第二轮计算:当前工单:{}未合并的和之前工单已合并物料组的新超发数 - start" ,mergeList.get(0).getString("mn_code"));

        // 以筛选能够合并的 此次涉及本工单 物料组件
        List<DataRow> finalAllotMergeOtherMoData = allotMergeOtherMoData;
        DataRow existsRow = CaseSensitiveDataRowImpl.create() ;

        // 第二轮合并此次能涉及的工单主料
        DataRow otherMoCanMergeForSecondCalcDataRow = CaseSensitiveDataRowImpl.create() ;

        // 此次与之前工单的物料组是否有交接，筛选出来
        curMoNotMergeData.forEach(row -> {
           // 组件维度获取物料编码+sku
            String thisKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
            String thisMainKey = getKey(row,new String[] { "mn_code","main_code"});
            finalAllotMergeOtherMoData.forEach(otherRow -> {
                String otherKey = getKey(otherRow, new String[]{"mtrl_code","sku_code"});
                if(StringUtils.equals(thisKey, otherKey)){
                    String otherMainKey = getKey(otherRow,new String[] { "mn_code","main_code"});
                    // 存储之前工单已经合并的所有主料组件
                    List<DataRow> otherList = new ArrayList<>();
                    if(otherMoCanMergeForSecondCalcDataRow.existsAndNotNull(thisMainKey)){
                        otherList = (List<DataRow>)otherMoCanMergeForSecondCalcDataRow.getObject(thisMainKey,List.class);
                    }else{
                        // The new list is stored before it is filled, so later matches for the
                        // same main add to this same list.
                        otherMoCanMergeForSecondCalcDataRow.setObject(thisMainKey,otherList);
                    }

                    otherList.add(otherRow);
                    existsRow.setString(otherMainKey,"y");
                }
            });
        });

        // 记录主料最终结果
        curMoNotMergeData.forEach(row -> {

            // 合并后的结果，需要输出到结果中
            String moMainOverQtyExistsTwoKey = getKey(row, new String[] { "mo_code","main_code"},"two_merge_mtrl_over_qty");
            // The stored result is copied into the local mnMtrlQtyRow only, and the row is
            // skipped.
            if(mainMergeResultDataRow.existsAndNotNull(moMainOverQtyExistsTwoKey)){
                // 已合并件，直接取值
                String moMainOutQtyKey = getKey(row, new String[] { "mo_code","main_code"});

                mnMtrlQtyRow.setNumeric(moMainOutQtyKey,mainMergeResultDataRow.getNumeric(moMainOverQtyExistsTwoKey));

                return;
            }


            // 当前组件超发数
            String moMainOutQtyKey = getKey(row, new String[] { "mo_code","main_code"});
            // This key adds up the other orders' shares for this order and main in the second
            // round.
            String moMainOutQtyTwoKey = getKey(row, new String[] { "mo_code","main_code"},"two");

            // 存储之前已分配的合并结果 总超发 和 需求
            BigDecimal curMoMainOverQty = mnMtrlQtyRow.getNumeric(moMainOutQtyKey);

            // 获取可合并的主料
            String thisMainKey = getKey(row,new String[] { "mn_code","main_code"});
            if(!otherMoCanMergeForSecondCalcDataRow.existsAndNotNull(thisMainKey)){
                return;
            }
            // 可以合并的主料
            List<DataRow> otherList = (List<DataRow>) otherMoCanMergeForSecondCalcDataRow.getObject(thisMainKey,List.class);
            // 与之前最大维度是 与每个工单进行交集合并，下面使用 取 最小值，也是取 本工单 和 之前工单 最小的交集

            if(otherList.isEmpty()){
                return;
            }

            Map<String,List<DataRow>> otherMoMainDataListMap = otherList.stream()
            .collect(Collectors.groupingBy(row1 -> getKey(row1,
            new String[] { "mn_code","main_code"})));

            // 当前工单主料
            List<DataRow> curMoMainList = moMainDataListMap.get(getKey(row,new String[] { "mn_code","main_code"}));
            List<String> curMoMainMtrlList = curMoMainList.stream().map(row1 -> {
                return getKey(row1, new String[]{"mtrl_code","sku_code"});
            }).collect(Collectors.toList());

            // Matched material and sku keys from all groups. Duplicates do no harm because the
            // list is only checked with contains.
            List<String> otherSameMtrlSkuList = new ArrayList<>();
            otherMoMainDataListMap.forEach((key, otherMoMainList) -> {
                // 下面几行合并发放，超发数记录后续使用
                DataRow mergeOtherMoQtyRow = CaseSensitiveDataRowImpl.create();
                mergeOtherMoQtyRow.setNumeric("merge_qty",BigDecimal.ZERO);

                otherMoMainList.forEach(otherMoRow -> {
                    String otherMoMtrlKey = getKey(otherMoRow, new String[]{"mtrl_code","sku_code"});
                    if(curMoMainMtrlList.contains(otherMoMtrlKey)){
                        otherSameMtrlSkuList.add(otherMoMtrlKey);
                        String otherMoMtrlSkuOutQtyKey = getKey(otherMoRow, new String[] { "mo_code", "old_main_code","mtrl_code","sku_code" });
                        BigDecimal otherMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow,otherMoMtrlSkuOutQtyKey);
                        addQtyToRow(mergeOtherMoQtyRow, "merge_qty",otherMoMtrlSkuOutQty);
                    }
                    if(mergeOtherMoQtyRow.notExists("total_over_qty")){
                        // 工单级别的主料超发数、总需求数没变 ， 只需计算一次
                        // 超发计算需要取 之前 当前工单在此次投料时 合并结果
                        String moMainOverQtyExistsKey = getKey(otherMoRow, new String[] { "mo_code","main_code"},"merge_mtrl_over_qty");
                        // In the second round, the other order's over quantity is the combined
                        // value stored in the result row by earlier calls, or zero if none is
                        // stored.
                        mergeOtherMoQtyRow.setNumeric("total_over_qty",getNumberOrDefaultZero(mainMergeResultDataRow,moMainOverQtyExistsKey));
                    }
                });

                // 单个工单主料超发数 - 求最小值来确定，可以合并谁多少
                BigDecimal otherMoMainOverQty = mergeOtherMoQtyRow.getNumeric("merge_qty").min(getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));
                // 计算完单次度之工单主料后 记录超发结果 
                addQtyToRow(mnMtrlQtyRow, moMainOutQtyTwoKey, otherMoMainOverQty);
         
                logger.debug("合并工单：{} ，主料：{} ，超发数：{} = min（其它工单允许合并的备料数({}),其它工单主料超发数({})",
                otherMoMainList.get(0).getString("mo_code"),
                otherMoMainList.get(0).getString("main_code")
                ,otherMoMainOverQty
                ,mergeOtherMoQtyRow.getNumeric("merge_qty")
                ,getNumberOrDefaultZero(mergeOtherMoQtyRow, "total_over_qty"));
            });


            // 计算本工单,与合并工单相同组件 物料编码+sku 维度合并发数量
            DataRow mergeCurMoQtyRow = CaseSensitiveDataRowImpl.create();
            // Each current component is counted once, however many other rows it matched.
            curMoMainList.forEach(curRow -> {
                String curMoMtrlKey = getKey(curRow, new String[] { "mtrl_code", "sku_code" });
                if (otherSameMtrlSkuList.contains(curMoMtrlKey)) {
                    String curMoMtrlSkuOutQtyKey = getKey(curRow,
                            new String[] { "mo_code", "old_main_code", "mtrl_code", "sku_code" });
                    BigDecimal curMoMtrlSkuOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, curMoMtrlSkuOutQtyKey);
                    addQtyToRow(mergeCurMoQtyRow, "merge_qty", curMoMtrlSkuOutQty);
                }
            });

            
            // The result is min(matched current quantity, first-round over) plus the sum from
            // other orders. For example, min(15, 8) + 5 = 13.
            BigDecimal finalMoOverQty = NumberUtils.add(mergeCurMoQtyRow.getNumeric("merge_qty").min(curMoMainOverQty),mnMtrlQtyRow.getNumeric(moMainOutQtyTwoKey));
            // Zero or less stores nothing, so line 262 will not find a second-round result for
            // this order and main.
            if(NumberUtils.lessEqual(finalMoOverQty,BigDecimal.ZERO)){
                logger.debug("不合并第二轮计算，其它工单主料未超发，超发数为：{}",finalMoOverQty);
                return;
            }

            logger.debug("合并后新总超发数：{} = min(本工单允许合并的备料数：{},总超发数：{}) + 其它工单超发数：{}",finalMoOverQty
                ,mergeCurMoQtyRow.getNumeric("merge_qty")
                ,curMoMainOverQty
                ,mnMtrlQtyRow.getNumeric(moMainOutQtyTwoKey));

            mainMergeResultDataRow.setNumeric(moMainOverQtyExistsTwoKey, finalMoOverQty);

        });

        logger.debug("第二轮计算:当前工单:{}未合并的和之前工单已合并物料组的新超发数 - end" ,mergeList.get(0).getString("mn_code"));

        // The append comes after the second round so that this call's rows are not matched against
        // themselves.
        allotMergeOtherMoData.addAll(curMoAllotMergeOtherMoData) ;

    }


}
