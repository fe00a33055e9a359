package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseWmsMoMpForUniversalWholeService extends BaseWmsMoMpForUniversalByLpnService {
    private static final Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForUniversalWholeService.class);

    /**
     * 合并相关工单的物料需求，并筛选出仍需备料的行。
     */
    private List<DataRowImpl> getResultForMergeAndIsPointMtrlNeed(DataRow params, List<DataRowImpl> pointAndMergeList,
                                                                  DataRow storelocCodeDataRow,
                                                                  DataRow mainMergeResultDataRow,
                                                                  DataRow otherMoCanMergeDataRow,
                                                                  DataRow otherMoMtrlSkuMergeRow) {
        // The relation rows loaded here are read-only lookups. The row fields written below
        // accumulate across merged orders.
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        DataRow wholeMoRow = CaseSensitiveDataRowImpl.create();
        DataRow checkParams = DataRowImpl.create();
        //1.判断是否存在主料后及工位是否已经合并过，存在则删除当前行
        List<DataRowImpl> newList = pointAndMergeList.stream().filter(row -> {
            //当前行的工单、主料、设备、工序、工位已被其它工单合并时，从列表中排除
            String mergeMoMainPosKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});//工单主料工位合并key
            // Rows absorbed by an earlier row are dropped here. The stream must stay sequential
            // and in list order, because the filter below writes to mainMergeResultDataRow and
            // otherMoCanMergeDataRow while it runs, and that shared state decides which later rows
            // survive.
            if (mainMergeResultDataRow.existsAndNotEmpty(mergeMoMainPosKey)) {
                logger.debug("删除：当前工单：{}主料：{}，设备：{}，工序：{}，工位：{} 已被工单：{}合并。", row.getString("mo_code"), row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"), row.getString("wu_code"), mainMergeResultDataRow.getString(mergeMoMainPosKey));
                return false;
            }
            //添加校验bom是否允许超领
            BsUtils.copyNotBlankValue(row, checkParams, new String[]{"org_code", "mo_omtrl_type", "phase_code"});
            isAllowMtrlOver(checkParams, row.getInt("mtrl_lev"));

            //2.判断主料总需求和总出库，检验总需求满足主料总出库
            BigDecimal mnQty = BigDecimal.ZERO;//当前物料BOM需求
            BigDecimal totalLocMnQty = BigDecimal.ZERO;//当前物料工序工位需求数之和
            BigDecimal totalLocOutQty = BigDecimal.ZERO;//当前物料工序工位出库数之和

            //拼接当前物料的BOM组装需求
            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");//当前BOM备料对象Key
            //物料BOM需求数
            mnQty = mnMtrlRelDataRow.getNumeric(moTnQtyKey);
            logger.debug("当前工单：{}，物料：{} ，需求数量:{}", row.getString("mo_code"), row.getString("mtrl_code"), mnQty);
            //总需求
            totalLocMnQty = row.getNumeric("loc_mn_qty");
            logger.debug("当前工单主料：{}，设备：{}，工序：{}，工位：{}，工序工位总需求数量：{}", row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"), row.getString("wu_code"), totalLocMnQty);
            //拼接当前物料工序工位已出库数
            String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            // Stations with no issued quantity count as zero, so a missing entry never removes a
            // row.
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);//物料工序工位已出库数
            totalLocOutQty = locMainOutQty;
            logger.debug("当前工单主料：{}，设备：{}，工序：{}，工位：{}，工序工位出库数：{}", row.getString("main_code"), row.getString("dev_code"), row.getString("wp_code"), row.getString("wu_code"), totalLocOutQty);

            //主料总的 需求数、已出库数
            String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});//工单、主料、物料、sku组成的组装key
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));//存储实际物料总需求组装数
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey));//存储主料已出库总数组装数

            String mtrlSkuMergeKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
            if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
                List<DataRow> otherMoMtrlSkuLocList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey, List.class);
                logger.debug("mtrlSkuMergeKey:{},剩余可合并其它工单数据：{}条", mtrlSkuMergeKey, otherMoMtrlSkuLocList.size());
                List<DataRow> subMoMtrlSkuLocList = new ArrayList<>();
                for (DataRow otherRow : otherMoMtrlSkuLocList) {
                    // The list is already keyed by material and sku, so a merge also needs the
                    // same device, process and station.
                    boolean isMerge = getKey(row, new String[]{"mtrl_code", "dev_code", "wp_code", "wu_code", "sku_code"}).equals(getKey(otherRow, new String[]{"mtrl_code", "dev_code", "wp_code", "wu_code", "sku_code"}));
                    if (isMerge) {
                        BigDecimal totalLocMnQtyForOther = otherRow.getNumeric("loc_mn_qty");
                        logger.debug("合并工单：{}，主料：{}，设备：{}，工序：{}，工位：{}，工序工位总需求数量：{}", otherRow.getString("mn_code"), otherRow.getString("main_code"), otherRow.getString("dev_code"), otherRow.getString("wp_code"), otherRow.getString("wu_code"), totalLocMnQtyForOther);
                        //合并工位总需求数量
                        totalLocMnQty = NumberUtils.add(totalLocMnQtyForOther, totalLocMnQty);
                        String locMainOutQtyKey1 = getKey(otherRow, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
                        BigDecimal locMainOutQtyForOther = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey1);
                        totalLocOutQty = NumberUtils.add(locMainOutQtyForOther, totalLocOutQty);
                        logger.debug("合并工单：{}，主料：{}，设备：{}，工序：{}，工位：{}，工序工位出库数：{}", otherRow.getString("mn_code"), otherRow.getString("main_code"), otherRow.getString("dev_code"), otherRow.getString("wp_code"), otherRow.getString("wu_code"), locMainOutQtyForOther);

                        //合并主料总出库数、主料总需求数
                        String moMainMtrlSkuKeyForOther = getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                        // These add to the per-order totals stored just above in
                        // main_mtrl_sku_mn_qty and main_mtrl_sku_out_qty. After this loop the two
                        // fields cover every order merged into this row.
                        addQtyToRow(row,"main_mtrl_sku_mn_qty",mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKeyForOther));
                        addQtyToRow(row,"main_mtrl_sku_out_qty",getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKeyForOther));

                        //合并完成
                        String mergeOtherMoMainPosKey = getKey(otherRow, new String[]{"mo_code", "main_code", "dev_code", "wp_code", "wu_code"});//被合并工序设备工位key,用于移除
                        // Maps the absorbed row's order, main, device, process and station key to
                        // the absorbing mo_code. When that row is reached later in the list, the
                        // check above removes it, so its demand is counted only once.
                        mainMergeResultDataRow.setString(mergeOtherMoMainPosKey, row.getString("mo_code"));//表示合并成功，存放合并到的工单
                    } else {
                        subMoMtrlSkuLocList.add(otherRow);
                    }
                }
                // Only the rows that were not merged are kept under this material and sku key. An
                // other-order row can therefore be merged into at most one row.
                otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, subMoMtrlSkuLocList);
                logger.debug("剩余可合并其它工单数据：{}条", subMoMtrlSkuLocList.size());
            }

            //主料总出库数已满足总需求数，则证明改工位以满足
            String mtrlSkuKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
            // A total stored under the bare material and sku key takes precedence over the merged
            // per-order sums. The row fields are used only when that key is absent.
            BigDecimal moMainMtrlSkuTnQtys = DataRowUtils.getNumericOrDef(mnMtrlRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_mn_qty"));//主料规格组装数据需求数
            BigDecimal moMainMtrlSkuOutQtys = DataRowUtils.getNumericOrDef(moMtrlOutRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_out_qty"));//主料规格合并工单已经出库总数
            // Equal counts as satisfied. For example, an issued quantity of 100 against a demand
            // of 100 removes the row.
            boolean isDel = NumberUtils.greaterEqual(moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys);
            if (isDel) {
                logger.debug("删除：合并工单物料总出库数（{}）>=物料总需求数（{}） ,data:{}", moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys, CoreUtils.objectToJson(row));
                return false;
            }
            if (NumberUtils.greater(totalLocMnQty, totalLocOutQty)) {
                //如果当前物料工序工位总需求数量大于工序工位总出库数量，证明该物料扣减重分配后还没有出现工位缺少情况，需要执行全备料
                String moMainMtrlSkuQtyNgKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"},"ng_loc");
                wholeMoRow.setString(moMainMtrlSkuQtyNgKey,"y");
            }

            // These fields are cleared on every kept row. storeloc_code is filled again only when
            // a mapping exists for the order and material, otherwise it stays null.
            row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
            String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }
            row.setNumeric("mn_qty", mnQty);
            row.setNumeric("total_loc_mn_qty", totalLocMnQty);
            row.setNumeric("total_loc_out_qty", totalLocOutQty);
            //存储在所有相同的物料计算中在该分组时只取主料的总需求数量
            String moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_tn_qty_s");
            // The merged main-material total is preferred. The plain order and main total is used
            // only when no merged total is stored.
            if (mnMtrlRelDataRow.exists(moMainTnQtysKey)) {
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
            } else {
                moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"});
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
            }
            logger.debug("备料列表当前行结果,data:{}", CoreUtils.objectToJson(row));
            return true;
        }).collect(Collectors.toList());

        //2.按工序工位总出库数/单耗升序排序，占比越低越靠前
        newList = newList.stream().sorted(Comparator.comparing(row -> NumberUtils.divide(row.getNumeric("total_loc_out_qty"), row.getNumeric("dosage")))).collect(Collectors.toList());

        // This runs after the sort, and filtering keeps that order. A station whose issued
        // quantity equals its demand is dropped here. For example, a merged demand of 50 with 30
        // issued stays, while 50 with 50 issued is removed.
        List<DataRowImpl> result = newList.stream().filter(row -> {
            if (NumberUtils.greater(row.getNumeric("total_loc_mn_qty"), row.getNumeric("total_loc_out_qty"))) {
                return true;
            } else {
                logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}", row.getNumeric("total_loc_out_qty"), row.getNumeric("total_loc_mn_qty"), CoreUtils.objectToJson(row));
                return false;
            }
        }).collect(Collectors.toList());
        return result;
    }

}
