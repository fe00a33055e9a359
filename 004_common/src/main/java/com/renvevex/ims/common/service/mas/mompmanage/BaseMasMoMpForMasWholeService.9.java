package com.renvevex.ims.common.service.mas.mompmanage;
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

/**
 * Decides which material location rows are shown for a whole work order, with separate rules for
 * SKU point materials and for the remaining materials.
 */
public class BaseMasMoMpForMasWholeService extends BaseMasMoMpForMasByLpnService {
    private static final Logger logger = LoggerFactory.getLogger(BaseMasMoMpForMasWholeService.class);

    /**
     * 2.分录结果已有数据里，对该范围至少还没完全出库的记录，标记为“显示”，其它记录标记为“隐藏”；
     */
    private List<DataRowImpl> calcResultShowOrHideForIsPointMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow) {
        // 主料总需求数
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        // 主料总已出库数
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        //预设材料加囤数量：固定传1
        params.setInt("wmsp0040", 1);

        // 工单+主料+料号/点位的不满足标记
        DataRow wholeMoRow = CaseSensitiveDataRowImpl.create();
        // This pass drops rows and also records shortage flags in wholeMoRow. The show/hide pass
        // below reads those flags for every row, so it must run only after this list is fully
        // collected.
        List<DataRowImpl> newList = moMtrllocDtList.stream().filter(row -> {
            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));// 是否可备PCB
            boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));// 是否可备辅材
            List<Integer> mgTypeArry = getCompareMgType();
            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return false;
            }
            if (!isPcbCanMp && 4 == (row.getInt("mtrl_spcl"))) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (!isAuxCanMp && 5 == (row.getInt("mtrl_spcl"))) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            // Special types 2 and 3 are always dropped. Types 4 (PCB) and 5 (auxiliary) are
            // dropped only when the work order may not prepare them.
            if (2 == row.getInt("mtrl_spcl") || 3 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                return false;
            }

            String moMainMtrlSkuQtyKey = getKey(row, "mo_code", "main_code", "mtrl_code", "sku_code");

            // 主料总需求数
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));
            // 主料总已出库数
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey));
            String mtrlSkuKey = getKey(row, "mtrl_code", "sku_code");
            // The mtrl_code+sku_code totals fall back to the work-order+main+material+SKU figures
            // set just above when the relation data has no entry under this shorter key.
            BigDecimal moMainMtrlSkuTnQtys = DataRowUtils.getNumericOrDef(mnMtrlRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_mn_qty")); //物料总需求数
            BigDecimal moMainMtrlSkuOutQtys = DataRowUtils.getNumericOrDef(moMtrlOutRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_out_qty")); //物料总已出库数
            if (NumberUtils.greaterEqual(moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys)) {
                logger.debug("删除：wmsp0040=1且物料总出库数（{}）>=物料总需求数（{}） ,data:{}",
                        moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys, CoreUtils.objectToJson(row));
                return false;
            }

            //判定规则
            // 1.单头：工单+主料+料号该工位的 “工序工位用量数（理论需备数）”>该工位的“工序工位已出库数”，标记为“不满足”；
            //   逐行：工单+主料+设备+站位+点位的“工位点位需求数”>“工位点位已出库数”，标记为“不满足”；
            String locMainOutQtyKey = getKey(row, "mo_code", "dev_code", "wp_code", "wu_code", "main_code");
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            row.setNumeric("loc_out_qty", locMainOutQty);
            // A row short at its own station flags both its whole
            // mo_code+main_code+mtrl_code+sku_code group ("ng_loc") and its
            // dev_code+sub_code+pos_code. A row short only in the material total flags just its
            // position.
            if (NumberUtils.greater(row.getNumeric("loc_mn_qty"), row.getNumeric("loc_out_qty"))) {
                String moMainMtrlSkuQtyNgKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "ng_loc");
                wholeMoRow.setString(moMainMtrlSkuQtyNgKey, "y");

                String moMainMtrlSkuQtyNgDevLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "ng_dev_loc");
                wholeMoRow.setString(moMainMtrlSkuQtyNgDevLocKey, "y");
            } else if (NumberUtils.greater(moMainMtrlSkuTnQtys, moMainMtrlSkuOutQtys)) {
                String moMainMtrlSkuQtyNgDevLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "ng_dev_loc");
                wholeMoRow.setString(moMainMtrlSkuQtyNgDevLocKey, "y");
            }
            return true;
        }).collect(Collectors.toList());

        // Rows are sorted ascending by station outbound quantity divided by dosage, so the row
        // kept as "first" below is the station least supplied for its usage. Example: out 10 with
        // dosage 5 gives 2, and out 3 with dosage 3 gives 1, so the second row comes first.
        newList = newList.stream().sorted(Comparator.comparing(row -> NumberUtils.divide(row.getNumeric("loc_out_qty"), row.getNumeric("dosage"))))
                .collect(Collectors.toList());

        // 若该工单+主料+料号下，任一工位可备出行，则该工单+主料下所有出行的工位均标记为“显示”；
        // 若该工单+主料+料号下，所有工位不可备出行，但有任一工位所有料号/点位不可备出行，则该工单+主料+该工位标记为“显示”，其余（不建议显示）都记为“隐藏”
        // 若满足以上条件的工位有多个（所有工位均为所有料号/点位不可备出行），则显示排在第一位的工序工位
        List<DataRowImpl> result = newList.stream().filter(row -> {
            String moMainMtrlSkuQtyNgKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "ng_loc");

            // Once any station in the group is short, only the stations still short are shown,
            // whatever their position flags say.
            if (wholeMoRow.existsAndNotEmpty(moMainMtrlSkuQtyNgKey)) {// 该工单+主料+料号下有工位可备出行
                if (NumberUtils.greater(row.getNumeric("loc_mn_qty"), row.getNumeric("loc_out_qty"))) {// 不满足的显示
                    return true;
                } else {
                    logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}",
                            row.getNumeric("loc_out_qty"), row.getNumeric("loc_mn_qty"), CoreUtils.objectToJson(row));
                }
            } else {
                String moMainMtrlSkuQtyNgDevLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "ng_dev_loc");
                if (wholeMoRow.existsAndNotEmpty(moMainMtrlSkuQtyNgDevLocKey)) {// 该点位不满足
                    // For a work-order group every flagged position is shown. Otherwise only one
                    // row per mo_code+main_code+mtrl_code+sku_code is shown.
                    if (isMoGrp(params)) {// 工单组时全部显示
                        return true;
                    } else {
                        String moMainMtrlSkuQtyFirstKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "first");
                        if (wholeMoRow.notExistsOrIsEmpty(moMainMtrlSkuQtyFirstKey)) {
                            // The "first" flag is written inside the filter. Which row survives
                            // therefore depends on the sort order above and on this stream staying
                            // sequential; a parallel stream would keep an arbitrary row.
                            wholeMoRow.setString(moMainMtrlSkuQtyFirstKey, "y");
                            logger.debug("按工位总备料数/工位用量排序，显示排在第一位的工序工位 ,data:{}", CoreUtils.objectToJson(row));
                            return true;
                        } else {// 该工单+主料+料号只显示第一行，其余行删掉
                            logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}）,且已显示第一位 ,data:{}",
                                    row.getNumeric("loc_out_qty"), row.getNumeric("loc_mn_qty"), CoreUtils.objectToJson(row));
                        }
                    }
                }
            }
            return false;
        }).collect(Collectors.toList());

        result.forEach(row -> {
            String moMainQtyKey = getKey(row, "mo_code", "main_code");
            // Lot, location and position sequence are cleared first. A row with no mapping for its
            // mn_code+mtrl_code therefore keeps a null storeloc_code.
            row.setNull("lotno", "storeloc_code", "pos_seq");

            String storelocKey = getKey(row, "mn_code", "mtrl_code");
            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }

            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
            // The merged total under "merge_tn_qty_s" takes precedence; only when it is absent is
            // the plain mo_code+main_code total used.
            String moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_tn_qty_s");
            if (mnMtrlRelDataRow.exists(moMainTnQtysKey)) {
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
            } else {
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
            }

            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            row.setNumeric("total_loc_out_qty", row.getNumeric("loc_out_qty"));

            String moMainMtrlSkuKey = getKey(row, "mo_code", "main_code", "mtrl_code", "sku_code");
            // 主料总需求数
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
            // 主料总出库数
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
        });

        return result;
    }


    /**
     * 2.分录结果已有数据里，对该范围至少还没完全出库的记录，标记为“显示”，其它记录标记为“隐藏”；
     */
    private List<DataRowImpl> calcResultShowOrHideForNotPointMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow) {

        // 主料总需求数
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        // 主料总已出库数
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        //预设材料加囤数量：固定传1
        params.setInt("wmsp0040", 1);
        List<DataRowImpl> skuList = new ArrayList<>();

        List<DataRowImpl> result = moMtrllocDtList.stream().filter(row -> {
            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));// 是否可备PCB
            boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));// 是否可备辅材
            List<Integer> mgTypeArry = getCompareMgType();
            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return false;
            }
            if (!isPcbCanMp && 4 == (row.getInt("mtrl_spcl"))) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (!isAuxCanMp && 5 == (row.getInt("mtrl_spcl"))) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            if (2 == row.getInt("mtrl_spcl") || 3 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                return false;
            }

            // Rows with a sku_code leave this pass here. They go through the point-material rules
            // at the end, so they never face the work-order+main totals below.
            if (row.existsAndNotEmpty("sku_code")) {
                // 有sku料号的行另按指定料号逻辑处理
                skuList.add(row);
                return false;
            }

            // Non-SKU rows are judged first at work-order+main level; a missing outbound entry
            // counts as zero.
            String moMainQtyKey = getKey(row, "mo_code", "main_code");
            BigDecimal moMainMnQty = mnMtrlRelDataRow.getNumeric(moMainQtyKey); // 主料需求数
            BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainQtyKey); // 主料已出库数

            // 判定规则：工单+主料，出库数>=需求数，剔除
            if (NumberUtils.greaterEqual(moMainOutQty, moMainMnQty)) {
                logger.debug("删除：主料总出库数（{}）>=主料总需求数（{}） ,data:{}", moMainOutQty, moMainMnQty, CoreUtils.objectToJson(row));
                return false;
            }

            // 判定规则  工序工位维度
            BigDecimal totalLocMnQty = row.getNumeric("loc_mn_qty");// 工序工位备料数
            BigDecimal totalLocOutQty = BigDecimal.ZERO;
            // 该工序工位维度范围已出库数
            String locMainOutQtyKey = getKey(row, "mo_code", "dev_code", "wp_code", "wu_code", "main_code");
            // Then they are judged at station level, where outbound for the station is compared
            // with its requirement. A missing outbound entry again counts as zero.
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            totalLocOutQty = locMainOutQty;
            // 判定规则  该工序工位维度范围，所有物料已出库数>=该工序工位需求数，剔除
            if (NumberUtils.greaterEqual(totalLocOutQty, totalLocMnQty)) {
                logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}", totalLocOutQty, totalLocMnQty, CoreUtils.objectToJson(row));
                return false;
            }

            row.setNull("lotno", "storeloc_code", "pos_seq");
            String storelocKey = getKey(row, "mn_code", "mtrl_code");
            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }

            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
            row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            row.setNumeric("total_loc_out_qty", totalLocOutQty);

            String moMainMtrlSkuKey = getKey(row, "mo_code", "main_code", "mtrl_code", "sku_code");
            // 主料总需求数
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
            // 主料总出库数
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
            return true;
        }).collect(Collectors.toList());

        if (!skuList.isEmpty()) {
            // The point-material pass reloads both relation rows and sets wmsp0040 again. Its rows
            // are appended after the non-SKU rows, so the result holds non-SKU rows in input order
            // followed by SKU rows in ratio order.
            List<DataRowImpl> newSkuList = calcResultShowOrHideForIsPointMtrl(params, skuList, storelocCodeDataRow);
            result.addAll(newSkuList);
        }

        return result;
    }

}
