/*
 * Computes stock-preparation figures for rework orders by reading material demand rows
 * (bs_mn_mtrl, optionally joined to bs_mn_opts) and issued LPN rows (bs_mn_lpn), summing each into
 * a keyed DataRow at several levels of detail, then reading those sums back per material.
 * getWmsMnMpMtrlDtTable annotates every material row of an order with issued quantities,
 * calcMoMtrlMaxNeedMpQty returns one row of demand, issued and remaining quantities for a single
 * material position, and getWmsReturnBackMoMpMtrlDtTableForMp gives a lighter per-material
 * version. The point-material flag from WmsStrategyService decides in each step whether sums are
 * keyed by material alone or also by order and main code, so the demand side and the issued side
 * must build the same keys. In calcMoMtrlMaxNeedMpQty the sums are cached inside the params row,
 * so the issued sums must exist before the demand pass reads them.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 计算返工工单剩余可备料数
 */
public class WmsReturnBackMoCountService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(WmsReturnBackMoCountService.class);

    /**
     * Injected strategy source: it supplies the lot-number control value and the point-material
     * flag, and that flag picks the key layout used by every summing and lookup step below.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;

    /**
     * 主单备料查询返工单的查询方法
     *
     * @param params
     * @return
     */
    public DataTable getWmsMnMpMtrlDtTable(DataRow params) {
        //1、获取返工单的物料通用方法
        DataTable mnMtrlDtDataTable = this.getMnMtrlDtTableDataForMp(params);
        // With no material rows there is nothing to annotate, so the LPN query is skipped and the
        // empty table is returned as is.
        if (mnMtrlDtDataTable.isEmpty()) {
            return mnMtrlDtDataTable;
        }
        //2、查询返工单通用方法
        DataTable mnLpnDtDataTable = this.getBsMnLpnInfoForMp(params);
        // Writes out_qty, out_mtrl_qty and, outside point mode, out_main_qty into the material
        // rows in place; the same table object is then returned.
        setOutQtyInMnMtrlDtDataTableForMp(mnMtrlDtDataTable, mnLpnDtDataTable, params);
        return mnMtrlDtDataTable;
    }

    private void setOutQtyInMnMtrlDtDataTableForMp(DataTable mnMtrlDtDataTable, DataTable mnLpnDtDataTable, DataRow params) {
        setOutQtyInMnMtrlDtDataTableForMpBase(params, mnMtrlDtDataTable.getRows(), mnLpnDtDataTable);
    }

    /**
     * Two passes over shared state: the first folds every LPN row into outQtyRow under several
     * keys, the second looks up each material row's keys in it. Both passes normalize sku_code and
     * lotno by the same rules as getMnMtrlDtTableDataForMp, otherwise the keys built from LPN rows
     * would not match those built from material rows and lookups would fall back to zero.
     */
    private void setOutQtyInMnMtrlDtDataTableForMpBase(DataRow params, List<DataRowImpl> mnMtrlList, DataTable bsMnLpnTable) {
        int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
        DataRow outQtyRow = CaseSensitiveDataRowImpl.create();
        //返工物料出货数计算
        if (bsMnLpnTable.isNotEmpty()) {
            // The LPN rows are modified in place here: sku_code is cleared for materials flagged
            // is_use_sku "n", and lotno is cleared when the strategy value is 3 or the material's
            // mg_type is 2.
            bsMnLpnTable.forEach(row -> {
                if ("n".equals(row.getString("is_use_sku"))) {
                    if (row.existsAndNotEmpty("sku_code")) {
                        row.setString("sku_code", null);
                    }
                }
                if (3 == bsp131) {
                    row.setString("lotno", null);
                }
                if (2 == row.getInt("mg_type")) {
                    row.setString("lotno", null);
                }
                // Issued quantity of one LPN is its initial quantity minus the returned quantity,
                // e.g. lpn_init_qty 10 and bk_qty 2 give 8.
                BigDecimal outQty = NumberUtils.subtract(row.getNumeric("lpn_init_qty"), row.getNumeric("bk_qty"));
                if (isPointMtrl) {
                    // Each LPN adds to every level at once. Example: material A, sku S, lots L1
                    // with 8 and L2 with 5 give A+S+L1 = 8, A+S+L2 = 5, A+S = 13 and A = 13.
                    String key1 = getKey(row, new String[]{"mtrl_code", "sku_code", "lotno"});
                    setNumberValue(outQtyRow, key1, outQty);
                    key1 = getKey(row, new String[]{"mtrl_code", "sku_code"});
                    setNumberValue(outQtyRow, key1, outQty);
                    key1 = getKey(row, new String[]{"mtrl_code"});
                    setNumberValue(outQtyRow, key1, outQty);
                } else {
                    // Outside point mode the same roll-up is done but every key is prefixed by
                    // order and main code, plus an extra order+main level, so identical materials
                    // under different main codes stay apart.
                    String key1 = getKey(row, new String[]{"mn_code","main_code", "mtrl_code", "sku_code", "lotno"});
                    setNumberValue(outQtyRow, key1, outQty);
                    key1 = getKey(row, new String[]{"mn_code","main_code", "mtrl_code", "sku_code"});
                    setNumberValue(outQtyRow, key1, outQty);
                    key1 = getKey(row, new String[]{"mn_code","main_code", "mtrl_code"});
                    setNumberValue(outQtyRow, key1, outQty);
                    key1 = getKey(row, new String[]{"mn_code","main_code"});
                    setNumberValue(outQtyRow, key1, outQty);
                }
            });
        }
        //给工单物料设置 出货数
        for (DataRowImpl mtrlRow : mnMtrlList) {
            // Copies the order number into mo_code so readers of the annotated rows find it under
            // that name as well.
            mtrlRow.setString("mo_code", mtrlRow.getString("mn_code"));
            if (isPointMtrl) {
                // Chooses the most specific key the row can fill: material+sku+lot when lotno is
                // set, material+sku or material only when lotno is empty, and material+lot when
                // the lot is set but the sku is empty.
                String key = getKey(mtrlRow, new String[]{"mtrl_code", "sku_code", "lotno"});
                if (mtrlRow.notExistsOrIsEmpty("lotno")) {
                    key = getKey(mtrlRow, new String[]{"mtrl_code", "sku_code"});
                    if (mtrlRow.notExistsOrIsEmpty("sku_code")) {
                        key = getKey(mtrlRow, new String[]{"mtrl_code"});
                    }
                } else {
                    if (mtrlRow.notExistsOrIsEmpty("sku_code")) {
                        key = getKey(mtrlRow, new String[]{"mtrl_code", "lotno"});
                    }
                }
                // A key never written by the LPN pass yields zero rather than null, so out_qty is
                // always numeric.
                BigDecimal mtrlSkuOutQty = this.getNumberOrDefaultZero(outQtyRow, key);
                mtrlRow.setNumeric("out_qty", mtrlSkuOutQty);
                // out_mtrl_qty is the material-level total regardless of which detail key was used
                // for out_qty.
                key = getKey(mtrlRow, new String[]{"mtrl_code"});
                BigDecimal mtrlOutQty = this.getNumberOrDefaultZero(outQtyRow, key);
                mtrlRow.setNumeric("out_mtrl_qty", mtrlOutQty);
            } else {
                // Same fallback order as the point branch, but every key starts with order and
                // main code, and the extra order+main total is written to out_main_qty.
                String key = getKey(mtrlRow, new String[]{"mn_code","main_code", "mtrl_code", "sku_code", "lotno"});
                if (mtrlRow.notExistsOrIsEmpty("lotno")) {
                    key = getKey(mtrlRow, new String[]{"mn_code","main_code", "mtrl_code", "sku_code"});
                    if (mtrlRow.notExistsOrIsEmpty("sku_code")) {
                        key = getKey(mtrlRow, new String[]{"mn_code","main_code", "mtrl_code"});
                    }
                } else {
                    if (mtrlRow.notExistsOrIsEmpty("sku_code")) {
                        key = getKey(mtrlRow, new String[]{"mn_code", "main_code","mtrl_code", "lotno"});
                    }
                }
                BigDecimal mtrlSkuOutQty = this.getNumberOrDefaultZero(outQtyRow, key);
                mtrlRow.setNumeric("out_qty", mtrlSkuOutQty);
                key = getKey(mtrlRow, new String[]{"mn_code","main_code", "mtrl_code"});
                BigDecimal moMainMtrlOutQty = this.getNumberOrDefaultZero(outQtyRow, key);
                mtrlRow.setNumeric("out_mtrl_qty", moMainMtrlOutQty);
                key = getKey(mtrlRow, new String[]{"mn_code", "main_code"});
                BigDecimal moMainOutQty = this.getNumberOrDefaultZero(outQtyRow, key);
                mtrlRow.setNumeric("out_main_qty", moMainOutQty);
            }
        }
    }

    /**
     * 返工单库存如库查询
     *
     * @param params
     * @return
     */
    private DataTable getBsMnLpnInfoForMp(DataRow params) {
        // Loads the issued LPN rows of one order (params must carry org_code and mn_code) together
        // with the material attributes needed for key normalization.
        final StringBuilder query = new StringBuilder();
        query.append("select bs_mn_lpn.mn_inc,bs_mn_lpn.mn_code,bs_mn_lpn.mtrl_code,bs_mn_lpn.main_code,bs_mn_lpn.lotno,bs_mn_lpn.sku_code,bs_mn_lpn.lpn_init_qty,bs_mn_lpn.bk_qty,bs_mtrl.mg_type,bs_mtrl.is_use_sku\n");
        query.append("from bs_mn_lpn\n");
        query.append("left join bs_mtrl on bs_mn_lpn.org_code =bs_mtrl.org_code and bs_mn_lpn.mtrl_code =bs_mtrl.mtrl_code\n");
        // Because the mtrl_spcl test sits in the where clause, LPN rows whose material has no
        // bs_mtrl match drop out despite the left join, so only materials with mtrl_spcl 1, 4 or 5
        // are counted.
        query.append("where bs_mn_lpn.org_code =:org_code and bs_mn_lpn.mn_code =:mn_code and bs_mtrl.mtrl_spcl in (1,4,5)\n");
        return this.masterDaoHelper.select(query.toString(), params);
    }

    private DataTable getMnMtrlDtTableDataForMp(DataRow params) {
        // Loads the raw material rows, then normalizes them and fills sku_mn_qty, tn_qty and
        // tn_qty_s from sums over duplicate rows.
        DataTable dataTable = getMnMtrlDtTableDataForMpInit(params);
        //获取批号模式
        int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
        DataRow repeatRow = CaseSensitiveDataRowImpl.create();
        dataTable.forEach(row -> {
            // The untouched sku_code and lotno are kept in o_sku_code and o_lotno before the
            // normalization below may clear them.
            row.setString("o_sku_code", row.getString("sku_code"));
            row.setString("o_lotno", row.getString("lotno"));
            if ("n".equals(row.getString("is_use_sku"))) {
                if (row.existsAndNotEmpty("sku_code")) {
                    row.setString("sku_code", null);
                }
            }
            if (3 == bsp131) {
                row.setString("lotno", null);
            }
            if (2 == row.getInt("mg_type")) {
                row.setString("lotno", null);
            }
            if (isPointMtrl) {
                //把重复的物料都供给第一条物料优先扫描出库,其他记录置0 ,如果一个都不能满足一起拉 ,按照排的顺序进行优先供给
                String key = getKey(row, new String[]{"mtrl_code", "sku_code", "lotno"});
                // repeatRow accumulates mn_qty per key during the first pass; the second pass can
                // only read complete totals, which is why the work is split into two loops.
                setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));

                key = getKey(row, new String[]{"mtrl_code"});
                setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
            } else {
                String key = getKey(row, new String[]{"mn_code","main_code", "mtrl_code", "sku_code", "lotno"});
                setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
                key = getKey(row, new String[]{"mn_code","main_code", "mtrl_code"});
                setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
                key = getKey(row, new String[]{"mn_code","main_code"});
                setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
            }
        });
        // Second pass. In point mode the first row seen for a material+sku+lot key receives the
        // group totals and leaves a repeat_ marker; later rows with the same key get zeros.
        // Example: two rows for A/S/L1 with mn_qty 3 and 4 give the first row sku_mn_qty 7 and
        // tn_qty 7, the second row 0, 0 and 0.
        dataTable.forEach(row -> {
            String key = getKey(row, new String[]{"mtrl_code", "sku_code", "lotno"});
            // The repeat_ marker is only written in the point-mode branch, so outside point mode
            // every row reaches the last branch and gets its own group totals.
            if (repeatRow.existsAndNotNull("repeat_" + key)) {
                row.setNumeric("sku_mn_qty", BigDecimal.ZERO);
                row.setNumeric("tn_qty", BigDecimal.ZERO);
                row.setNumeric("tn_qty_s", BigDecimal.ZERO);
            } else if (isPointMtrl) {
                repeatRow.setInt("repeat_" + key, -1);
                key = getKey(row, new String[]{"mtrl_code", "sku_code", "lotno"});
                // tn_qty in point mode equals the material+sku+lot total, while tn_qty_s takes the
                // total over all rows of the same material.
                row.setNumeric("sku_mn_qty", repeatRow.getNumeric(key));
                row.setNumeric("tn_qty", repeatRow.getNumeric(key));
                key = getKey(row, new String[]{"mtrl_code"});
                row.setNumeric("tn_qty_s", repeatRow.getNumeric(key));
            } else {
                // Outside point mode sku_mn_qty is the order+main+material+sku+lot total, tn_qty
                // the order+main+material total and tn_qty_s the order+main total.
                key = getKey(row, new String[]{"mn_code","main_code", "mtrl_code", "sku_code", "lotno"});
                row.setNumeric("sku_mn_qty", repeatRow.getNumeric(key));
                key = getKey(row, new String[]{"mn_code","main_code", "mtrl_code"});
                row.setNumeric("tn_qty", repeatRow.getNumeric(key));
                key = getKey(row, new String[]{"mn_code", "main_code"});
                row.setNumeric("tn_qty_s", repeatRow.getNumeric(key));
            }
        });
        return dataTable;
    }

    /**
     * Builds the material demand query for one order; params must carry org_code and mn_code.
     */
    public DataTable getMnMtrlDtTableDataForMpInit(DataRow params) {
        boolean isPointTag = this.wmsStrategyService.isPointMtrlNeed(params);
        final StringBuilder query = new StringBuilder();
        query.append("select bs_mn_mtrl.mn_code,bs_mn_mtrl.mtrl_code,bs_mn_mtrl.main_code,bs_mn_mtrl.is_main,bs_mn_mtrl.dosage\n");
        query.append(",bs_mn_mtrl.tn_qty,bs_mn_mtrl.tn_qty_s\n");
        query.append(",bs_mn_mtrl.nn_qty,bs_mn_mtrl.nn_qty_s\n");
        query.append(",bs_mn_opts.lotno,bs_mn_opts.sku_code,bs_mn_opts.sup_code\n");
        query.append(",bs_mn_opts.sku_mn_qty\n");
        query.append(",bs_mtrl.mg_type,bs_mtrl.is_use_sku,bs_mtrl.mtrl_lev \n");
        // mn_qty falls back to the order-line tn_qty when no option row joined (sub_seq null);
        // otherwise the option's sku_mn_qty is used. nn_mn_qty follows the same rule with nn_qty.
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end mn_qty \n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.nn_qty else bs_mn_opts.sku_mn_qty end nn_mn_qty \n");
        query.append("from bs_mn_mtrl\n");
        query.append("inner join bs_mtrl on bs_mtrl.mtrl_code =bs_mn_mtrl.mtrl_code and bs_mtrl.org_code =bs_mn_mtrl.org_code\n");
        query.append("left join bs_mn_opts on bs_mn_opts.mn_code =bs_mn_mtrl.mn_code and bs_mn_opts.org_code =bs_mn_mtrl.org_code and bs_mn_opts.seq =bs_mn_mtrl.seq\n");
        query.append("where bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mn_code and bs_mtrl.mtrl_spcl in (1,4,5)\n");
        query.append("and bs_mn_mtrl.tn_qty_s>0\n");
        // In point mode rows must also have a positive tn_qty, not only a positive tn_qty_s.
        if (isPointTag) {
            query.append("and bs_mn_mtrl.tn_qty>0\n");
        }
        DataTable dataTable = this.masterDaoHelper.select(query.toString(), params);
        return dataTable;
    }

    /**
     * Accumulates qty into key with BigDecimal.add when a value already exists, otherwise stores
     * qty as the first value; used by the table passes above.
     */
    private void setNumberValue(DataRow row, String key, BigDecimal qty) {
        if (row.existsAndNotNull(key)) {
            row.setNumeric(key, row.getNumeric(key).add(qty));
        } else {
            row.setNumeric(key, qty);
        }
    }

    /**
     * 获取返工类工单当前位置的物料的最大可备料数
     *
     * <pre>
     * 参数：org_code,
     *      mo_code,  返工工单
     *      main_code, 主要物料单号
     *      mtrl_code,  物料料号
     *      sku_code 指定sku
     * 返回：
     * total_mtrl_mn_qty 工单物料需要量
     * total_mtrl_out_qty 出库
     * main_mtrl_mn_qty 主要物料项次的超领量
     * main_mtrl_out_qty  主要物料的已出货数
     * max_need_qty,   最大可备料数
     * out_qty 主要已出货数
     * sup_code 供应商
     * sub_mp_qty 剩余料数
     *
     * </pre>
     *
     * @param inParams
     * @return
     */
    public DataRow calcMoMtrlMaxNeedMpQty(DataRow inParams) {
        // Works on a new row filled from inParams, so phase_code, the cleared sku_code, the
        // temporary flag and the cached sum rows are set on that new row and not on inParams
        // itself.
        final DataRow params = DataRowImpl.create();
        params.addAll(inParams);
        logger.debug("excute \u83b7\u53d6\u8fd4\u5de5\u7c7b\u5de5\u5355\u5f53\u524d\u4f4d\u7f6e\u7684\u7269\u6599\u7684\u6700\u5927\u53ef\u5907\u6599\u6570method:{}  ,start.", "calcMoMtrlMaxNeedMpQty");
        logger.debug("\u53c2\u6570:{}  ", CoreUtils.objectToJson(params));
        final DataRow result = DataRowImpl.create();
        // Every figure starts at zero so the result carries numeric values even when no demand or
        // LPN row matches.
        result.setNumeric("total_mtrl_mn_qty", BigDecimal.ZERO);
        result.setNumeric("total_mtrl_out_qty", BigDecimal.ZERO);
        result.setNumeric("main_mtrl_mn_qty", BigDecimal.ZERO);
        result.setNumeric("main_mtrl_out_qty", BigDecimal.ZERO);
        result.setNumeric("max_need_qty", BigDecimal.ZERO);
        result.setNumeric("out_qty", BigDecimal.ZERO);

        // The four keys are validated through checkHelper before any lookup runs.
        this.checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "main_code", "mtrl_code"}, 3L);

        // The order row must exist; its phase_code is copied into params for the later queries
        // that receive params.
        final DataRow bsMoRow = this.checkHelper.checkData("bs_mo", params, 1L);
        params.setString("phase_code", bsMoRow.getString("phase_code"));

        final DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", params, 1L);
        // For a material that does not use SKUs the requested sku_code is cleared, so the later
        // material+sku lookups use the same empty sku the row passes produce.
        if ("n".equals(bsMtrlRow.getString("is_use_sku"))) {
            params.setNull("sku_code");
        }

        // The flag is set only for this call so getAllMoMnMtrlDt narrows its query by material or
        // main code, and it is removed straight after so later calls on params do not see it.
        params.setString("is_mp_save_query", "y");
        final DataTable mnMtrlDataTable = this.getAllMoMnMtrlDt(params);
        params.remove("is_mp_save_query");
        // getMtrlMainRow yields a row holding only the requested main_code, and only if some
        // demand row has the requested mtrl_code.
        final DataRow mtrlMainRow = getMtrlMainRow(params, mnMtrlDataTable);
        final DataTable mnLpnOutDataTable = this.getAllMoMtrlOutData(params);

        // With that row, both lists keep only rows whose main_code equals the requested main_code;
        // if the material never appears in the demand rows both lists end up empty and all figures
        // stay zero.
        final List<DataRowImpl> mnMtrlDataTableList = mnMtrlDataTable.stream()
                .filter(row -> {
                    return mtrlMainRow.existsAndNotEmpty(row.getString("main_code"));
                })
                .collect(Collectors.toList());
        final List<DataRowImpl> mnLpnOutDataTableList = mnLpnOutDataTable.stream()
                .filter(row -> {
                    return mtrlMainRow.existsAndNotEmpty(row.getString("main_code"));
                })
                .collect(Collectors.toList());
        // Order matters: the issued sums are cached in params here and are read by
        // screenMnMtrlDataTable on the next line.
        this.screenMnLpnOutDataTable(params, mnLpnOutDataTableList);
        this.screenMnMtrlDataTable(params, mnMtrlDataTableList, result);
        // Remaining quantity is max_need_qty minus out_qty, where a negative out_qty counts as
        // zero; e.g. 10 and 4 give 6, 10 and -3 give 10.
        result.setNumeric("sub_mp_qty", NumberUtils.subtract(this.getNumberOrDefaultZero(result, "max_need_qty"), this.getNumberOrDefaultZero(result, "out_qty").max(BigDecimal.ZERO)));//待备料数量

        logger.debug("\u8fd4\u5de5\u7c7b\u5de5\u5355\u5f53\u524d\u4f4d\u7f6e\u7684\u7269\u6599\u7684\u6700\u5927\u53ef\u5907\u6599\u6570\u4e3a:{} ,\u5df2\u51fa\u5e93\u6570\u4e3a\uff1a{},\u5269\u4f59\u53ef\u5907\u6599\u6570\uff1a{} ", result.getNumeric("max_need_qty"), result.getNumeric("out_qty")
                , result.getNumeric("sub_mp_qty"));
        logger.debug("excute \u83b7\u53d6\u8fd4\u5de5\u7c7b\u5de5\u5355\u5f53\u524d\u4f4d\u7f6e\u7684\u7269\u6599\u7684\u6700\u5927\u53ef\u5907\u6599\u6570method:{}  ,end.", "calcMoMtrlMaxNeedMpQty");
        //给供应商赋值
        final String moSupKey = getKey(params, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "sup_code");
        // Returns the row cached in params during screenMnMtrlDataTable, which already holds the
        // comma-joined supplier codes; a missing key yields an empty string.
        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        result.setString("sup_code", DataRowUtils.getStringOrDef(mnMtrlRelDataRow, moSupKey, ""));
        return result;
    }

    /**
     * The key stored is always the requested main_code, not the row's own main_code; rows only
     * decide whether it is stored at all, by matching the requested mtrl_code.
     */
    private DataRow getMtrlMainRow(DataRow params, DataTable mnMtrlDataTable) {
        DataRow mtrlMainRow = CaseSensitiveDataRowImpl.create();
        String mtrlCode = params.getString("mtrl_code");
        String mainCode = params.getString("main_code");
        mnMtrlDataTable.forEach(row -> {
            if (StringUtils.equals(mtrlCode, row.getString("mtrl_code"))) {
                mtrlMainRow.setString(mainCode, "y");
            }
        });
        return mtrlMainRow;
    }

    /**
     * Accumulates mn_qty of the filtered demand rows into the cached relation row under prefixed
     * keys (mm for main+material, mtrl for material, none for material+sku, main for main code
     * outside point mode), then reads the same keys from both the demand sums and the issued sums
     * to fill the result.
     */
    private void screenMnMtrlDataTable(final DataRow params, final List<DataRowImpl> mnMtrlDataTable, final DataRow result) {
        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        final DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);
        final boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);
        final boolean hasSku = params.existsAndNotEmpty("sku_code");
        final List<String> existsMainKeyList = new ArrayList<>();

        mnMtrlDataTable.forEach(row -> {
            //返工类工单物料列表查询中获取的单号名称没有mo_code，故手动赋值
            row.setString("mo_code", row.getString("mn_code"));
            BigDecimal mnQty = row.getNumeric("mn_qty");
            // Clearing sku_code matches what screenMnLpnOutDataTable does to LPN rows, so both
            // sides produce equal material+sku keys.
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            // The prefixes keep the levels apart inside one DataRow, so a material total and a
            // main-code total can never overwrite each other.
            String mainMtrlMnQtyKey = getKey(row, new String[]{"main_code", "mtrl_code"}, "mm");
            addQtyToRow(mnMtrlRelDataRow, mainMtrlMnQtyKey, mnQty);
            String mtrlMnQtyKey = getKey(row, new String[]{"mtrl_code"}, "mtrl");
            addQtyToRow(mnMtrlRelDataRow, mtrlMnQtyKey, mnQty);
            String mtrlSkuMnQtyKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
            addQtyToRow(mnMtrlRelDataRow, mtrlSkuMnQtyKey, mnQty);
            String moMainMnQtyKey;
            if (!isPointMtrl) {
                moMainMnQtyKey = getKey(row, new String[]{"main_code"}, "main");
                addQtyToRow(mnMtrlRelDataRow, moMainMnQtyKey, mnQty);

                // Collects each distinct main key once, in the order met; since the caller
                // filtered to one main_code this list holds at most one entry.
                if (!existsMainKeyList.contains(moMainMnQtyKey)) {
                    existsMainKeyList.add(moMainMnQtyKey);
                }
            }
            String moSupKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "sup_code");
            // Several demand rows with the same order, main, material and sku have their supplier
            // codes joined with commas, e.g. S1 then S2 gives S1,S2.
            if (row.existsAndNotEmpty("sup_code")) {
                if (mnMtrlRelDataRow.existsAndNotEmpty(moSupKey)) {
                    mnMtrlRelDataRow.setString(moSupKey, mnMtrlRelDataRow.getString(moSupKey) + "," + row.getString("sup_code"));
                } else {
                    mnMtrlRelDataRow.setString(moSupKey, row.getString("sup_code"));
                }
            }
        });

        //对工单备料的物料需求数量进行赋值
        String tKey;
        // In point mode the totals come from the material-level and main+material-level sums of
        // both relation rows.
        if (isPointMtrl) {
            tKey = getKey(params, new String[]{"mtrl_code"}, "mtrl");
            result.setNumeric("total_mtrl_mn_qty", this.getNumberOrDefaultZero(mnMtrlRelDataRow, tKey));
            result.setNumeric("total_mtrl_out_qty", this.getNumberOrDefaultZero(moMtrlOutRelDataRow, tKey));
            tKey = getKey(params, new String[]{"main_code", "mtrl_code"}, "mm");
            result.setNumeric("main_mtrl_mn_qty", this.getNumberOrDefaultZero(mnMtrlRelDataRow, tKey));
            result.setNumeric("main_mtrl_out_qty", this.getNumberOrDefaultZero(moMtrlOutRelDataRow, tKey));
        } else {
            // Outside point mode the totals are the sum of the main-level sums over the collected
            // main keys, for demand and issued alike.
            BigDecimal maxNeedQty = BigDecimal.ZERO;
            BigDecimal maxOutQty = BigDecimal.ZERO;
            if (!existsMainKeyList.isEmpty()) {
                for (String moMainMnQtyKey : existsMainKeyList) {
                    maxNeedQty = NumberUtils.add(maxNeedQty, this.getNumberOrDefaultZero(mnMtrlRelDataRow, moMainMnQtyKey));
                    maxOutQty = NumberUtils.add(maxOutQty, this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMnQtyKey));
                }
            }
            result.setNumeric("total_mtrl_mn_qty", maxNeedQty);
            result.setNumeric("total_mtrl_out_qty", maxOutQty);

            tKey = getKey(params, new String[]{"main_code"}, "main");
            result.setNumeric("main_mtrl_mn_qty", this.getNumberOrDefaultZero(mnMtrlRelDataRow, tKey));
            result.setNumeric("main_mtrl_out_qty", this.getNumberOrDefaultZero(moMtrlOutRelDataRow, tKey));
        }
        //对返工物料的需求数量进行赋值  统计全部的主单素材
        if (!isPointMtrl && !hasSku) {
            BigDecimal maxNeedQty = BigDecimal.ZERO;
            BigDecimal maxOutQty = BigDecimal.ZERO;
            if (!existsMainKeyList.isEmpty()) {
                for (String moMainMnQtyKey : existsMainKeyList) {
                    maxNeedQty = NumberUtils.add(maxNeedQty, this.getNumberOrDefaultZero(mnMtrlRelDataRow, moMainMnQtyKey));
                    maxOutQty = NumberUtils.add(maxOutQty, this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMnQtyKey));
                }
            }
            result.setNumeric("max_need_qty", maxNeedQty);
            result.setNumeric("out_qty", maxOutQty);
        } else {
            // Otherwise only the requested material+sku counts; with the numbers above and sku S
            // this gives max_need_qty 5 and out_qty 2.
            String mtrlSkuQtyKey = getKey(params, new String[]{"mtrl_code", "sku_code"});
            result.setNumeric("max_need_qty", this.getNumberOrDefaultZero(mnMtrlRelDataRow, mtrlSkuQtyKey));
            result.setNumeric("out_qty", this.getNumberOrDefaultZero(moMtrlOutRelDataRow, mtrlSkuQtyKey));
        }
    }

    /**
     * 获取工单备料物料
     * 1、考虑主物料有特性，料号无特性的情况，需要物料表连接
     * 2、工单备料物料需求量计算：
     * 如果要使用pos的地方都显示多个sku（包含sku），那么就需要修改已出库既已方法进行兼容
     *
     * @param params org_code,mo_code
     * @return
     */
    public DataTable getAllMoMnMtrlDt(DataRow params) {
        // Loads demand rows for the order in params mo_code; the option join only takes options
        // with a positive sku_mn_qty, so lines without one fall back to the order-line quantities.
        final StringBuilder query = new StringBuilder();
        //如果sku存在替代关系的，但opts中未配置(即sub_seq为空)，则按照bs_mn_mtrl表的数量进行计算显示
        query.append("select bs_mn_mtrl.global_id,bs_mn_mtrl.org_code ,bs_mn_mtrl.mn_code,bs_mn_mtrl.not_merge\n");
        query.append(",bs_mn_mtrl.mtrl_code ,bs_mn_mtrl.dosage ,bs_mn_mtrl.nn_qty ,bs_mn_mtrl.tn_qty ,bs_mn_mtrl.nn_qty_s \n");
        query.append(",bs_mn_mtrl.tn_qty_s ,bs_mn_mtrl.is_main ,bs_mn_mtrl.main_code\n");
        query.append(",bs_mn_mtrl.audit_uncmp_qty ,bs_mn_mtrl.audit_cmp_qty \n");
        query.append(",bs_mn_opts.sku_mn_qty ,bs_mn_opts.lotno ,bs_mn_opts.sku_code ,bs_mn_opts.sku_grp_code ,bs_mn_opts.sub_seq ,bs_mn_opts.sup_code\n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end mn_qty\n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.nn_qty else bs_mn_opts.sku_mn_qty end nn_mn_qty \n");
        query.append("from bs_mn_mtrl\n");
        query.append("left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq and bs_mn_opts.sku_mn_qty>0\n");
        query.append("where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.mn_code =:mo_code and bs_mn_mtrl.tn_qty_s>0 \n");
        //备料查询时按物料或主要物料过滤
        DataRow checkParams = DataRowImpl.create().addAll(params);
        if (params.existsAndNotEmpty("is_mp_save_query") && "y".equals(params.getString("is_mp_save_query"))) {
            boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);
            // In point mode the narrowing is by material only.
            if (isPointMtrl) {
                if (params.existsAndNotEmpty("mtrl_code")) {
                    query.append("and bs_mn_mtrl.mtrl_code=:mtrl_code \n");
                }
            } else {
                if (params.existsAndNotEmpty("mtrl_code")) {
                    // Finds every main code of the order that has a row with the requested
                    // material, and the main query then returns all rows under those main codes,
                    // not just the requested material.
                    final String queryMainSql = "select x.main_code \n"
                            + "from bs_mn_mtrl x\n"
                            + "where x.org_code =:org_code and x.mn_code=:mo_code\n"
                            + "and exists (\n"
                            + "  select 1 from bs_mn_mtrl y\n"
                            + "  where y.mtrl_code =:mtrl_code and x.main_code=y.main_code \n"
                            + "  and x.org_code =y.org_code and x.mn_code =y.mn_code\n"
                            + ")";
                    DataTable mainTable = this.masterDaoHelper.select(queryMainSql, checkParams);
                    List<String> mainCodes = mainTable.stream().map(row -> row.getString("main_code"))
                            .distinct().collect(Collectors.toList());
                    // main_codes is written into the caller's params and stays there after this
                    // method returns.
                    params.setObject("main_codes", mainCodes);
                    query.append("and bs_mn_mtrl.main_code in (:main_codes)\n");
                } else if (params.existsAndNotEmpty("main_code")) {
                    // With only a main_code given, the main codes kept are those of rows sharing
                    // any material with rows of that main code.
                    final String queryMainSql = "select x.main_code \n"
                            + "from bs_mn_mtrl x\n"
                            + "where x.org_code =:org_code and x.mn_code=:mo_code\n"
                            + "and exists (\n"
                            + "  select 1 from bs_mn_mtrl y\n"
                            + "  where y.main_code =:main_code and x.mtrl_code=y.mtrl_code  \n"
                            + "  and x.org_code =y.org_code and x.mn_code =y.mn_code\n"
                            + ")";
                    DataTable mainTable = this.masterDaoHelper.select(queryMainSql, checkParams);
                    List<String> mainCodes = mainTable.stream().map(row -> row.getString("main_code"))
                            .distinct().collect(Collectors.toList());
                    params.setObject("main_codes", mainCodes);
                    query.append("and bs_mn_mtrl.main_code in (:main_codes)\n");
                }
            }
        }
        DataTable dataTable = this.masterDaoHelper.select(query.toString(), params);
        // The result is further trimmed and enriched by appendMtrlInfoAttr before being returned.
        return appendMtrlInfoAttr(dataTable, params);
    }

    private DataTable appendMtrlInfoAttr(DataTable dataTable, DataRow params) {
        // An empty table needs no attribute lookups.
        if (dataTable.isEmpty()) {
            return dataTable;
        }
        String orgCode = params.getString("org_code");
        List<String> mtrlCodes = dataTable.stream().map(row -> row.getString("mtrl_code")).collect(Collectors.toList());
        // Material codes are queried in chunks of 500 to bound the size of each in-list.
        List<List<String>> lists = BsUtils.splitList(mtrlCodes, 500);
        DataRow mtrlCodeAttrMap = CaseSensitiveDataRowImpl.create();
        // The extra columns are declared with their types before any row gets these values.
        dataTable.setColumnAttribute(new ColumnAttribute("mg_type", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("is_use_sku", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_spcl", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_name", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_desc", "s"));
        for (List<String> list : lists) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code", orgCode);
            checkParams.setObject("mtrl_codes", list);
            String sql = "select mtrl_code,mtrl_name,mtrl_desc,mg_type,is_use_sku,mtrl_spcl from bs_mtrl where org_code=:org_code and mtrl_code in (:mtrl_codes) and mtrl_spcl in (1,4,5)";
            DataTable mtrlTable = this.masterDaoHelper.select(sql, checkParams);
            mtrlTable.forEach(row -> {
                String mtrlCode = row.getString("mtrl_code");
                // Prefixes mt_, ius_, ms_, mn_ and md_ keep the five attributes of one material
                // apart in a single lookup row.
                mtrlCodeAttrMap.setObject("mt_" + mtrlCode, row.getObject("mg_type"));
                mtrlCodeAttrMap.setObject("ius_" + mtrlCode, row.getObject("is_use_sku"));
                mtrlCodeAttrMap.setObject("ms_" + mtrlCode, row.getObject("mtrl_spcl"));
                mtrlCodeAttrMap.setObject("mn_" + mtrlCode, row.getObject("mtrl_name"));
                mtrlCodeAttrMap.setObject("md_" + mtrlCode, row.getObject("mtrl_desc"));
            });
        }
        List<DataRowImpl> newList;
        // A row is kept only when its material has a non-empty mg_type in the lookup, which drops
        // rows whose material has no bs_mtrl match with mtrl_spcl 1, 4 or 5; the other attributes
        // are copied only when present.
        newList = dataTable.stream().filter(row -> {
            String mtrlCode = row.getString("mtrl_code");
            String mtKey = "mt_" + mtrlCode;
            if (mtrlCodeAttrMap.existsAndNotEmpty(mtKey)) {
                row.setObject("mg_type", mtrlCodeAttrMap.getObject(mtKey));
                String iusKey = "ius_" + mtrlCode;
                if (mtrlCodeAttrMap.existsAndNotEmpty(iusKey)) {
                    row.setObject("is_use_sku", mtrlCodeAttrMap.getObject(iusKey));
                }
                String msKey = "ms_" + mtrlCode;
                if (mtrlCodeAttrMap.existsAndNotEmpty(msKey)) {
                    row.setObject("mtrl_spcl", mtrlCodeAttrMap.getObject(msKey));
                }
                String mnKey = "mn_" + mtrlCode;
                if (mtrlCodeAttrMap.existsAndNotEmpty(mnKey)) {
                    row.setObject("mtrl_name", mtrlCodeAttrMap.getObject(mnKey));
                }
                String mdKey = "md_" + mtrlCode;
                if (mtrlCodeAttrMap.existsAndNotEmpty(mdKey)) {
                    row.setObject("mtrl_desc", mtrlCodeAttrMap.getObject(mdKey));
                }
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        // The filtered rows replace the table's contents, so the same table object is returned
        // with fewer rows.
        dataTable.clearRows();
        dataTable.addRows(newList);
        return dataTable;
    }

    /**
     * 已出货
     *
     * @param params
     * @return
     */
    public DataTable getAllMoMtrlOutData(DataRow params) {
        // Loads every issued LPN row of the order in params mo_code together with its material
        // attributes; the inner join and mtrl_spcl test keep only materials with mtrl_spcl 1, 4 or
        // 5.
        final StringBuilder query = new StringBuilder();
        query.append("select bs_mn_lpn.mn_inc ,bs_mn_lpn.org_code ,bs_mn_lpn.mn_code ,bs_mn_lpn.mn_src_type ,bs_mn_lpn.mn_out_by\n");
        query.append(",bs_mn_lpn.lpn_id ,bs_mn_lpn.lpn ,bs_mn_lpn.main_code,bs_mn_lpn.is_main,bs_mn_lpn.mtrl_code ,bs_mn_lpn.sku_code ,bs_mn_lpn.lotno \n");
        query.append(",bs_mn_lpn.lpn_mp_stat ,bs_mn_lpn.lpn_out_stat ,bs_mn_lpn.lpn_init_qty ,bs_mn_lpn.bk_qty,bs_mn_lpn.remain_qty\n");
        query.append(",bs_mn_lpn.wp_code ,bs_mn_lpn.wu_code ,bs_mn_lpn.dev_code ,bs_mn_lpn.sub_code ,bs_mn_lpn.pos_code \n");
        query.append(",bs_mtrl.mg_type ,bs_mtrl.is_use_sku,bs_mtrl.mtrl_spcl\n");
        query.append("from bs_mn_lpn\n");
        query.append("inner join bs_mtrl on bs_mn_lpn.org_code =bs_mtrl.org_code and bs_mn_lpn.mtrl_code =bs_mtrl.mtrl_code\n");
        query.append("where bs_mn_lpn.org_code=:org_code and bs_mn_lpn.mn_code =:mo_code and bs_mtrl.mtrl_spcl in (1,4,5)\n");
        return this.masterDaoHelper.select(query.toString(), params);
    }

    /**
     * Creates the issued-sum row on first use and stores it in params, so later calls with the
     * same params get that same row; this is how screenMnLpnOutDataTable passes its sums to
     * screenMnMtrlDataTable.
     */
    private DataRow getMoMtrlOutRelationData(DataRow params) {
        final String key = "mo_mtrl_out_rel_data";
        if (params.notExists(key)) {
            params.setObject(key, CaseSensitiveDataRowImpl.create());
        }
        return params.getObject(key, DataRow.class);
    }

    /**
     * Returns the demand-sum row already stored in params when there is one; otherwise it stores a
     * new case-sensitive row under mn_mtrl_rel_data and returns it, so every caller with the same
     * params shares one row.
     */
    private DataRow getMnMtrlRelationDataRow(DataRow params) {
        DataRow mnMtrlRelDataRow = CaseSensitiveDataRowImpl.create();
        if (params.exists("mn_mtrl_rel_data")) {
            return params.getObject("mn_mtrl_rel_data", DataRow.class);
        }
        params.setObject("mn_mtrl_rel_data", mnMtrlRelDataRow);
        return params.getObject("mn_mtrl_rel_data", DataRow.class);
    }

    /**
     * Mirrors the key layout of screenMnMtrlDataTable on the issued side, summing lpn_init_qty
     * minus bk_qty per main+material, material, material+sku and, outside point mode, main code.
     */
    private void screenMnLpnOutDataTable(DataRow params, List<DataRowImpl> mnLpnOutDataTable) {
        DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);
        boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);
        mnLpnOutDataTable.forEach(row -> {
            row.setString("mo_code", row.getString("mn_code"));
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            // Example: an LPN with lpn_init_qty 6 and bk_qty 1 adds 5 to each of its keys.
            BigDecimal outQty = NumberUtils.subtract(row.getNumeric("lpn_init_qty"), row.getNumeric("bk_qty"));
            String mainMtrlMnQtyKey;
            mainMtrlMnQtyKey = getKey(row, new String[]{"main_code", "mtrl_code"}, "mm");
            addQtyToRow(moMtrlOutRelDataRow, mainMtrlMnQtyKey, outQty);
            String mtrlOutQtyKey = getKey(row, new String[]{"mtrl_code"}, "mtrl");
            addQtyToRow(moMtrlOutRelDataRow, mtrlOutQtyKey, outQty);
            String mtrlSkuMnQtyKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
            addQtyToRow(moMtrlOutRelDataRow, mtrlSkuMnQtyKey, outQty);
            String moMainOutQtyKey;
            if (!isPointMtrl) {
                moMainOutQtyKey = getKey(row, new String[]{"main_code"}, "main");
                addQtyToRow(moMtrlOutRelDataRow, moMainOutQtyKey, outQty);
            }
        });
    }

    /**
     * A missing key counts as zero before adding, so the first quantity for a key simply becomes
     * its value.
     */
    private void addQtyToRow(DataRow row, String key, BigDecimal qty) {
        row.setNumeric(key, NumberUtils.add(this.getNumberOrDefaultZero(row, key), qty));
    }

    private String getKey(DataRow row, String[] keys) {
        return getKey(row, keys, "");
    }

    /**
     * The prefix marks which level a key belongs to; an empty prefix leaves the BsUtils key
     * unchanged.
     */
    private String getKey(DataRow row, String[] keys, String prefix) {
        return prefix + BsUtils.getKey(row, keys);
    }

    /**
     * 返工工单物料查询
     * <pre>
     * 参数：org_code,
     *      mn_code,  返工工单
     *      mtrl_code, 物料料号
     * 返回：
     * tn_qty 物料需要量
     * out_mtrl_qty 物料已出货数
     *
     * </pre>
     *
     * @param params
     * @return
     */
    public DataTable getWmsReturnBackMoMpMtrlDtTableForMp(DataRow params) {
        // The self-join returns every demand row whose main code group contains the requested
        // material, so the rows cover all materials of those groups.
        final StringBuilder query = new StringBuilder();
        query.append("select x.mn_code,x.mtrl_code ,x.main_code,x.tn_qty from bs_mn_mtrl x\n");
        query.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
        query.append("where x.mn_code =:mn_code and x.org_code=:org_code\n");
        boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);
        // Point mode requires a positive tn_qty, otherwise a positive tn_qty_s.
        if (isPointMtrl) {
            query.append("and x.tn_qty>0\n");
        } else {
            query.append("and x.tn_qty_s>0\n");
        }
        DataTable mnMtrlTable = this.masterDaoHelper.select(query.toString(), params);
        DataRow qtyRow = CaseSensitiveDataRowImpl.create();
        List<String> mainCodes = new ArrayList<>();
        // Collects each distinct main code once and sums tn_qty per material across all groups
        // under the mn prefix.
        mnMtrlTable.forEach(row -> {
            if (!mainCodes.contains(row.getString("main_code"))) {
                mainCodes.add(row.getString("main_code"));
            }

            String mnMtrlKey = this.getKey(row, new String[]{"mtrl_code"}, "mn");
            addQtyToRow(qtyRow, mnMtrlKey, row.getNumeric("tn_qty"));
        });
        // main_codes is set on the caller's params and stays there after the call.
        params.setObject("main_codes", mainCodes);
        String sql = "select mtrl_code,main_code,lpn_init_qty,bk_qty from bs_mn_lpn where org_code=:org_code and mn_code =:mn_code and main_code in (:main_codes) ";
        DataTable mnLpnDtDataTable = this.masterDaoHelper.select(sql, params);
        if (mnLpnDtDataTable.isNotEmpty()) {
            //把主要物料的已出货数赋值
            mnLpnDtDataTable.forEach(row -> {
                // Issued quantity per material across those main codes, e.g. LPNs of 7 minus 1 and
                // 3 minus 0 for material A give 9.
                final String outMtrlKey = this.getKey(row, new String[]{"mtrl_code"}, "out");
                addQtyToRow(qtyRow, outMtrlKey, NumberUtils.subtract(row.getNumeric("lpn_init_qty"), row.getNumeric("bk_qty")));
            });
        }

        // Every row gets its material's total tn_qty rather than its own, so material A with 4
        // under M1 and 6 under M2 shows 10 on both rows; out_mtrl_qty defaults to zero.
        mnMtrlTable.forEach(row -> {
            final String mnMtrlKey = this.getKey(row, new String[]{"mtrl_code"}, "mn");
            final String outMtrlKey = this.getKey(row, new String[]{"mtrl_code"}, "out");
            row.setNumeric("tn_qty", qtyRow.getNumeric(mnMtrlKey));
            row.setNumeric("out_mtrl_qty", this.getNumberOrDefaultZero(qtyRow, outMtrlKey));
        });
        return mnMtrlTable;
    }

    /**
     * Reads a numeric value and returns zero when DataRowUtils finds none; it is static but is
     * also called through this.
     */
    private static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }
}
