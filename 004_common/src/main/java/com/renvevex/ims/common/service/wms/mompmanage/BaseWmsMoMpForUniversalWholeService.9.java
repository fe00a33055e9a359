package com.renvevex.ims.common.service.wms.mompmanage;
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
     * T单综合备料（按工单主物料[物料存在SID分摊]）-计算结果：
     * <p>
     * 逻辑：遍历匹配的数据，根据条件删除或者更新记录,对结果集进行筛选排序，剔除不必要的记录(通过用量物料分摊)
     *
     * @param params               查询参数
     * @param moMtrllocDtList      所有条件匹配的工单主物料及对应发料仓位的数据
     * @param storelocCodeDataRow  仓位记录['key=mn_code,mtrl_code;value=storeloc_code']
     * @return List<DataRowImpl>    过滤并回填数量后的结果集
     */
    private List<DataRowImpl> calcResultShowOrHideForIsPointMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow) {
        //key=mo_code,main_code,mtrl_code,sku_code;value=mn_qty
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        //出库单工单主物料量
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        // Set on the caller's params after both relation rows are read, so those two lookups see
        // the caller's value. Every call after this sees 1, and the change stays on params after
        // return.
        params.setInt("wmsp0040", 1);
        DataRow wholeMoRow = CaseSensitiveDataRowImpl.create();
        // Runs in two passes because the second filter needs the ng_loc and ng_dev_loc flags from
        // every row. A row early in the list can be dropped because of a row later in it. The
        // stream must stay sequential, since the lambdas write to shared wholeMoRow.
        List<DataRowImpl> newList = moMtrllocDtList.stream().filter(row -> {
            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
            boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));
            List<Integer> mgTypeArry = getCompareMgType();
            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return false;
            }

            //不能备料PCB
            if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            //不能备料辅材
            if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return false;
            }
            // Values 2 and 3 are always dropped. Values 4 and 5 are dropped only when the
            // per-order check at 39/40 forbids them.
            if (2 == row.getInt("mtrl_spcl") || 3 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                return false;
            }

            String moMainMtrlSkuQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            //mainmtrl  主物料总需求
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));
            // mainmtrl   主物料总出库
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey));

            //物料商品的总需求与总出库，不存在时取主物料的值
            String mtrlSkuKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
            // If there is no mtrl_code+sku_code entry, the main material's totals from the lines
            // above are used. For example, with a main demand of 100, out 40, and no SKU entry,
            // the row is kept because 40 < 100.
            BigDecimal moMainMtrlSkuTnQtys = DataRowUtils.getNumericOrDef(mnMtrlRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_mn_qty"));
            BigDecimal moMainMtrlSkuOutQtys = DataRowUtils.getNumericOrDef(moMtrlOutRelDataRow, mtrlSkuKey, row.getNumeric("main_mtrl_sku_out_qty"));

            //总出库大于等于总需求量，删除
            if (NumberUtils.greaterEqual(moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys)) {
                logger.debug("删除：wmsp0040=1且物料总出库数（{}）>=物料总需求数（{}） ,data:{}", moMainMtrlSkuOutQtys, moMainMtrlSkuTnQtys, CoreUtils.objectToJson(row));
                return false;
            }

            //重新计算loc_out_qty总出库量
            String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            // Station outflow comes only from the out-relation row, keyed by order, device,
            // process, station and main material. A missing key counts as zero.
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            row.setNumeric("loc_out_qty", locMainOutQty);

            //工位需求数大于出库数时标记物料与工位，否则仍有总需求时只标记工位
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
        }).collect(Collectors.toList()).stream()
                .sorted(Comparator.comparing(row -> {
                    // Sorts ascending by loc_out_qty / dosage. For example, out 6 with dosage 3
                    // gives 2 and sorts ahead of out 20 with dosage 4, which gives 5. This order
                    // decides which row counts as "first" at 117.
                    return NumberUtils.divide(row.getNumeric("loc_out_qty"), row.getNumeric("dosage"));
                })).collect(Collectors.toList());

        //按标记过滤
        List<DataRowImpl> result = newList.stream().filter(row -> {
            String moMainMtrlSkuQtyNgKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "ng_loc");
            //已经存在物料-比较工位需求数与出库数
            if (wholeMoRow.existsAndNotEmpty(moMainMtrlSkuQtyNgKey)) {
                if (NumberUtils.greater(row.getNumeric("loc_mn_qty"), row.getNumeric("loc_out_qty"))) {
                    return true;
                }
                logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}", row.getNumeric("loc_out_qty"), row.getNumeric("loc_mn_qty"), CoreUtils.objectToJson(row));
            } else {
                //只标记了工位时，除工单组外只显示排序第一的工序工位
                String moMainMtrlSkuQtyNgDevLocKey = getKey(row, new String[]{"mo_code", "main_code", "dev_code", "sub_code", "pos_code"}, "ng_dev_loc");
                if (wholeMoRow.existsAndNotEmpty(moMainMtrlSkuQtyNgDevLocKey)) {
                    // For a work-order group, every dev-loc-flagged row is kept and the first-only
                    // rule is skipped.
                    if (isMoGrp(params)) {
                        return true;
                    } else {
                        // Only the first row in sort order per mo_code, main_code, mtrl_code and
                        // sku_code is kept. The "first" flag is set here, so any later row of that
                        // group is dropped.
                        String moMainMtrlSkuQtyFirstKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "first");
                        if (wholeMoRow.notExistsOrIsEmpty(moMainMtrlSkuQtyFirstKey)) {
                            wholeMoRow.setString(moMainMtrlSkuQtyFirstKey, "y");
                            logger.debug("按工位总备料数/工位用量排序，显示排在第一位的工序工位 ,data:{}", CoreUtils.objectToJson(row));
                            return true;
                        }
                        logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}）,且已显示第一位 ,data:{}", row.getNumeric("loc_out_qty"), row.getNumeric("loc_mn_qty"), CoreUtils.objectToJson(row));
                    }
                }
            }
            return false;
        }).collect(Collectors.toList());

        //回填结果行的仓位与数量
        result.forEach(row -> {
            String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
            //清空批次,库位，posSeq
            row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
            String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }
            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
            //对应商品的实际需求数
            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));
            String moMainTnQtysKey = getKey(row, new String[]{"mo_code", "main_code"}, "merge_tn_qty_s");
            //总需求量
            if (mnMtrlRelDataRow.exists(moMainTnQtysKey)) {
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainTnQtysKey));
            } else {
                row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));
            }
            //设置最原始总数值
            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            row.setNumeric("total_loc_out_qty", row.getNumeric("loc_out_qty"));

            String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            //mainmtrl_mn_qty totalmainmn
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));

        });
        return result;
    }

    /**
     * T单综合备料（按工单主物料[物料不存在SID分摊]）-计算结果：
     * <p>
     * 逻辑：遍历匹配的数据，根据条件删除或者更新记录,对结果集进行筛选，剔除不必要的记录(直接通过工单主物料分摊)
     *
     * @param params              查询参数
     * @param moMtrllocDtList     所有条件匹配的工单主物料及对应发料仓位的数据
     * @param storelocCodeDataRow 仓位记录['key=mn_code,mtrl_code;value=storeloc_code']
     * @return List<DataRowImpl>    返回结果集,
     */
    private List<DataRowImpl> calcResultShowOrHideForNotPointMtrl(DataRow params, List<DataRowImpl> moMtrllocDtList, DataRow storelocCodeDataRow) {
        //key=mo_code,main_code,mtrl_code,sku_code;value=mn_qty
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        //出库单工单主物料量
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        params.setInt("wmsp0040", 1);
        //有商品编码的行，另按商品分摊计算
        List<DataRowImpl> skuList = new ArrayList<>();
        List<DataRowImpl> result = moMtrllocDtList.stream().filter(row -> {
            //是否可以备料
            boolean isPcbCanMp = isPcbCanMpForMo(params, row.getString("mo_code"));
            boolean isAuxCanMp = isAuxCanMpForMo(params, row.getString("mo_code"));
            List<Integer> mgTypeArry = getCompareMgType();

            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return false;
            }

            //不能备料PCB
            if (!isPcbCanMp && 4 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料PCB,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            //不能备料辅材
            if (!isAuxCanMp && 5 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料辅材,data:{}", CoreUtils.objectToJson(row));
                return false;
            }

            if (2 == row.getInt("mtrl_spcl") || 3 == row.getInt("mtrl_spcl")) {
                logger.debug("删除：不能备料{},data:{}", columnMapHelper.getColumnValueName("mtrl_spcl", row.getInt("mtrl_spcl")), CoreUtils.objectToJson(row));
                return false;
            }

            // Rows with a non-empty sku_code leave this pass and are collected for the per-SKU
            // path at 265. They return false here so they are not counted twice.
            if (row.existsAndNotEmpty("sku_code")) {
                skuList.add(row);
                return false;
            }
            String moMainQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
            //主物料总需求
            BigDecimal moMainMnQty = mnMtrlRelDataRow.getNumeric(moMainQtyKey);

            //主物料出库总量
            BigDecimal moMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainQtyKey);

            //主料总出库大于等于总需求量，删除
            if (NumberUtils.greaterEqual(moMainOutQty, moMainMnQty)) {
                logger.debug("删除：主料总出库数（{}）>=主料总需求数（{}） ,data:{}", moMainOutQty, moMainMnQty, CoreUtils.objectToJson(row));
                return false;
            }

            BigDecimal totalLocMnQty = row.getNumeric("loc_mn_qty");
            BigDecimal totalLocOutQty = BigDecimal.ZERO;

            //重新计算loc_out_qty总出库量
            String locMainOutQtyKey = getKey(row, new String[]{"mo_code", "dev_code", "wp_code", "wu_code", "main_code"});
            // The starting ZERO is always replaced by the looked-up value, which is zero when the
            // key is missing.
            BigDecimal locMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, locMainOutQtyKey);
            totalLocOutQty = locMainOutQty;

            //工序工位出库数大于等于需求数，删除
            if (NumberUtils.greaterEqual(totalLocOutQty, totalLocMnQty)) {
                logger.debug("删除：工序工位出库数（{}）>=工序工位需求数（{}） ,data:{}", totalLocOutQty, totalLocMnQty, CoreUtils.objectToJson(row));
                return false;
            }

            //清空批次、库位、posSeq，回填仓位码
            row.setNull(new String[]{"lotno", "storeloc_code", "pos_seq"});
            String storelocKey = getKey(row, new String[]{"mn_code", "mtrl_code"});
            if (storelocCodeDataRow.exists(storelocKey)) {
                row.setString("storeloc_code", storelocCodeDataRow.getString(storelocKey));
            }

            String moTnQtyKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "tn_qty");
            //对应商品的实际需求数
            row.setNumeric("mn_qty", mnMtrlRelDataRow.getNumeric(moTnQtyKey));

            //总需求量
            row.setNumeric("total_mn_qty", mnMtrlRelDataRow.getNumeric(moMainQtyKey));

            //设置最原始总数值
            row.setNumeric("total_loc_mn_qty", row.getNumeric("loc_mn_qty"));
            row.setNumeric("total_loc_out_qty", totalLocOutQty);

            //mainmtrl_mn_qty totalmainmn
            String moMainMtrlSkuKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
            row.setNumeric("main_mtrl_sku_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuKey));
            row.setNumeric("main_mtrl_sku_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuKey));
            return true;
        }).collect(Collectors.toList());

        //有商品编码的行按商品分摊重新计算
        if (!skuList.isEmpty()) {
            // The SKU rows are filtered again there, including the mg_type and mtrl_spcl checks.
            // That method reads the relation rows again, with wmsp0040 already 1.
            List<DataRowImpl> newSkuList = calcResultShowOrHideForIsPointMtrl(params, skuList, storelocCodeDataRow);
            // Non-SKU rows come first, in input order. SKU rows follow in that method's sort
            // order.
            result.addAll(newSkuList);
        }
        return result;
    }
}
