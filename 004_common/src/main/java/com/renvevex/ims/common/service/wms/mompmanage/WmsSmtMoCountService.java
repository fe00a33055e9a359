/*
 * Computes how much of one material a SMT manufacturing order may still have prepared from the
 * warehouse: the maximum preparable quantity, the quantity already issued, the remainder and the
 * supplier codes. calcMoMtrlMaxNeedMpQtyCommon drives the work. It validates input, loads the
 * order's demand rows and issued LPN rows, and folds them into keyed quantity maps stored back
 * into the params row. It then picks one of four calculators from two flags: whether the strategy
 * wants specified-material need, and whether the order belongs to an order group. These maps, plus
 * per-order board-side and pre-processing SKU maps, are shared through params, so the loaders must
 * run before the calculators read them.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnMpCountService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Wms SMT工单备料数据处理任务服务类
 */
public class WmsSmtMoCountService extends BaseService {

    private static final Logger logger = LoggerFactory.getLogger(WmsSmtMoCountService.class);

    /**
     * Supplies the strategy switches read here: whether need is tracked per specified material,
     * the batch product-times and statistics-way values, and the lot-number control mode.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;

    /**
     * Source of the order demand rows (getAllMoMnMtrlDt) and of the material table that
     * getWmsSmtMoMpMtrlDtTableForMp delegates to.
     */
    @Autowired
    private WmsMnMpCountService wmsMnMpCountService;

    @Autowired
    private BsService bsService;

    // 获取SMT工单当前位置物料的最大可备料数
    public DataRow calcMoMtrlMaxNeedMpQty(final DataRow inParams) {
        // Thin public wrapper that only brackets calcMoMtrlMaxNeedMpQtyCommon with debug logs, so
        // any change to the result keys belongs in the common method.
        logger.debug("excute 获取SMT工单当前位置的物料的最大可备料数method:{}  ,start.", "calcMoMtrlMaxNeedMpQty");
        final DataRow result = this.calcMoMtrlMaxNeedMpQtyCommon(inParams);
        logger.debug("excute 获取SMT工单当前位置的物料的最大可备料数method:{}  ,end.", "calcMoMtrlMaxNeedMpQty");
        return result;
    }

    // 计算最大可备料数、已出库数、剩余可备料数及供应商
    public DataRow calcMoMtrlMaxNeedMpQtyCommon(final DataRow inParams) {
        logger.debug("参数:{}  ", CoreUtils.objectToJson(inParams));
        // The caller's row is copied into a new row, so the helper entries written below
        // (mn_mtrl_rel_data, mo_mtrl_out_rel_data, bom_side_row, mpwork_sku_row, integer_mtrl_row,
        // has_mtrl_sku_one) are set on this copy rather than on the caller's row.
        final DataRow params = DataRowImpl.create();
        params.addAll(inParams);
        // result receives only the output keys (max_need_qty, out_qty, total_mtrl_mn_qty,
        // total_mtrl_out_qty, sub_mp_qty, sup_code); every intermediate map lives in params.
        final DataRow result = DataRowImpl.create();

        // 校验参数
        this.checkHelper.checkParams(params, new String[] { "org_code", "mo_code",
                "main_code", "mtrl_code" }, 3L);

        this.checkHelper.checkParams(params, new String[] { "sku_code" }, 1L);

        // 检查bs_mo并设置工单
        final DataRow bsMoRow = this.checkHelper.checkData("bs_mo", params,
                1L);

        // Group and phase are copied from bs_mo. mo_grp decides both the temp_mo scope in
        // addTempQuerySql and which calculator runs, so it has to be set before any query or
        // branch below.
        params.setString("mo_grp", bsMoRow.getString("mo_grp"));
        params.setString("phase_code", bsMoRow.getString("phase_code"));

        // 检查bs_mtrl并设置物料
        final DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", params,
                1L);

        // Materials that do not use SKUs get a null sku_code, so that every composite key built
        // later matches the demand and LPN rows, which are nulled the same way. Otherwise the SKU
        // is looked up from the order's location configuration.
        if ("n".equals(bsMtrlRow.getString("is_use_sku"))) {
            params.setNull("sku_code"); // 如果物料不使用sku,则sku设置为null
        } else {
            // setSkuCodeInParams may leave the caller's sku_code unchanged when location fields
            // are missing or no location row is found.
            this.setSkuCodeInParams(params, bsMoRow);
        }

        // 查询前加工类型的物料SKU
        this.getMpworkSkuAttr(params);

        // 获取工单的标准周期及生产面
        this.getAllMoStdCyData(params);
        // 确定是否指定物料获取
        final boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);
        // 查询工单主替物料
        List<DataRow> moMnMtrlList = this.getMoMainMnMtrlDt(params);

        // 获取所有工单已出库数据
        final DataTable mnLpnOutDataTable = this.getAllMoMtrlOutData(params);

        // 统计工单物料出库数
        this.screenMnLpnOutDataTable(params, mnLpnOutDataTable);

        // 统计当前工单当前位置，其它主料可以叠加的可用数
        DataRow otherMainQtyRow = this.calcCurMoOtherMainQty(params, moMnMtrlList,
                isPointMtrlNeed);

        // The four branches cover every combination of the specified-material flag and group
        // membership. When the current key is found, each writes max_need_qty and out_qty
        // (material+SKU level) and total_mtrl_mn_qty and total_mtrl_out_qty (wider level). They
        // rely on maps that the calls above stored in params: demand from getMoMainMnMtrlDt, issue
        // from screenMnLpnOutDataTable, board sides from getAllMoStdCyData and pre-processing SKUs
        // from getMpworkSkuAttr. Those calls must therefore stay ahead of this choice.
        if (isPointMtrlNeed && !this.isMoGrp(params)) {
            // 指定物料，非工单组
            this.getMoMtrlMpInfoForYN(params, moMnMtrlList, result);
        } else if (isPointMtrlNeed && this.isMoGrp(params)) {
            // 指定物料，合并工单
            this.getMoMtrlMpInfoForYY(params, moMnMtrlList, result);
        } else if (!isPointMtrlNeed && !this.isMoGrp(params)) {
            // 不指定物料，非合并工单
            this.getMoMtrlMpInfoForNN(params, moMnMtrlList, result);
        } else { // !isPointMtrlNeed && isMoGrp
            // 不指定物料，合并工单
            this.getMoMtrlMpInfoForNY(params, moMnMtrlList, result);
        }
        // Remaining equals maximum minus issued, with a negative issued quantity treated as zero.
        // Max 100 and out 30 give 70; max 100 and out -5 give 100. Keys that a calculator left
        // unset count as zero, so a key that matched nothing yields 0.
        result.setNumeric("sub_mp_qty",
                // 剩余可备料数=最大可备料数-已出库数(已出库数小于0的置为0)
                NumberUtils.subtract(
                        DataRowUtils.getNumericOrDef(result, "max_need_qty", BigDecimal.ZERO),
                        DataRowUtils.getNumericOrDef(result, "out_qty", BigDecimal.ZERO)
                                .max(BigDecimal.ZERO)));
        logger.debug("工单:{} 当前位置的物料的最大可备料数为:{} ,已出库数为：{}", params.getString("mo_code"),
                DataRowUtils.getNumericOrDef(result, "total_mtrl_mn_qty", BigDecimal.ZERO),
                DataRowUtils.getNumericOrDef(result, "total_mtrl_out_qty", BigDecimal.ZERO));
        logger.debug("工单:{} 当前位置的物料可叠加的本工单其它主料的最大可备料数为:{} ,已出库数为：{}",
                params.getString("mo_code"),
                DataRowUtils.getNumericOrDef(otherMainQtyRow, "mn_qty", BigDecimal.ZERO),
                DataRowUtils.getNumericOrDef(otherMainQtyRow, "out_qty", BigDecimal.ZERO));
        logger.debug(
                "工单:{} 当前位置的物料+SKU的最大可备料数为:{} ,已出库数为：{},剩余可备料数：{} ", params.getString("mo_code"),
                DataRowUtils.getNumericOrDef(result, "max_need_qty", BigDecimal.ZERO),
                DataRowUtils.getNumericOrDef(result, "out_qty", BigDecimal.ZERO),
                result.getNumeric("sub_mp_qty"));
        logger.debug("工单:{} 当前位置的物料+SKU可叠加的本工单其它主料的最大可备料数为:{} ,已出库数为：{}",
                params.getString("mo_code"),
                DataRowUtils.getNumericOrDef(otherMainQtyRow, "sku_mn_qty", BigDecimal.ZERO),
                DataRowUtils.getNumericOrDef(otherMainQtyRow, "sku_out_qty", BigDecimal.ZERO));

        // 进行有效叠加
        this.addQtyToRow(result, "total_mtrl_mn_qty",
                DataRowUtils.getNumericOrDef(otherMainQtyRow, "mn_qty", BigDecimal.ZERO));
        // Stacking adds what this order's other main materials contribute, as computed by
        // calcCurMoOtherMainQty. The wider totals receive its mn_qty and out_qty.
        this.addQtyToRow(result, "total_mtrl_out_qty",
                DataRowUtils.getNumericOrDef(otherMainQtyRow, "out_qty", BigDecimal.ZERO));
        // has_mtrl_sku_one is written by getMoMtrlMpInfoForNN and getMoMtrlMpInfoForNY, which run
        // only without specified-material need. It marks that a main holding this material also
        // holds other materials. In that case, when a SKU is set, the material+SKU level is
        // stacked with the temp_ sums, which are plain material+SKU totals over this order's other
        // mains. Otherwise the per-main sku_ figures are used.
        if (params.existsAndNotEmpty("sku_code") && params.exists("has_mtrl_sku_one")) {
            this.addQtyToRow(result, "max_need_qty", DataRowUtils.getNumericOrDef(otherMainQtyRow,
                    "temp_sku_mn_qty", BigDecimal.ZERO));
            this.addQtyToRow(result, "out_qty", DataRowUtils.getNumericOrDef(otherMainQtyRow,
                    "temp_sku_out_qty", BigDecimal.ZERO));
        } else {
            this.addQtyToRow(result, "max_need_qty",
                    DataRowUtils.getNumericOrDef(otherMainQtyRow, "sku_mn_qty", BigDecimal.ZERO));
            this.addQtyToRow(result, "out_qty", DataRowUtils.getNumericOrDef(otherMainQtyRow,
                    "sku_out_qty", BigDecimal.ZERO));
        }

        logger.debug("叠加后，工单:{} 当前位置的物料的最大可备料数为:{} ,已出库数为：{}",
                params.getString("mo_code"),
                DataRowUtils.getNumericOrDef(result, "total_mtrl_mn_qty", BigDecimal.ZERO),
                DataRowUtils.getNumericOrDef(result, "total_mtrl_out_qty", BigDecimal.ZERO));
        // Recomputed because the stacking above changed max_need_qty and out_qty. The same rule
        // applies: a stacked maximum of 150 and a stacked issue of 40 leave 110.
        result.setNumeric("sub_mp_qty",
                // 同步叠加后的剩余可备料数
                NumberUtils.subtract(
                        DataRowUtils.getNumericOrDef(result, "max_need_qty", BigDecimal.ZERO),
                        DataRowUtils.getNumericOrDef(result, "out_qty", BigDecimal.ZERO)
                                .max(BigDecimal.ZERO)));
        logger.debug(
                "叠加后，工单:{} 当前位置的物料+SKU的最大可备料数为:{} ,已出库数为：{},剩余可备料数：{} ",
                params.getString("mo_code"),
                DataRowUtils.getNumericOrDef(result, "max_need_qty", BigDecimal.ZERO),
                DataRowUtils.getNumericOrDef(result, "out_qty", BigDecimal.ZERO),
                result.getNumeric("sub_mp_qty"));

        // 设置供应商编号
        final String moSupKey = this.getKey(params,
                new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" }, "sup_code");
        // Supplier string for the exact order+main+material+SKU key as built by
        // setMnMtrlRelationData. Several codes on that key arrive comma-joined, and a missing key
        // gives an empty string.
        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        result.setString("sup_code", this.getStringOrDefaultBlank(mnMtrlRelDataRow, moSupKey));
        return result;

    }

    // 设置SKU编号
    private void setSkuCodeInParams(final DataRow params, final DataRow bsMoRow) {
        // Looks up the SKU configured in bs_mo_mtrlloc for this order, main material and material,
        // narrowing by location according to the order's phase_type. Phase type 2 narrows by
        // dev_code, sub_code and pos_code; types 1 and 5 narrow by dev_code and wp_code; any other
        // type uses only the base filter.
        StringBuilder query = new StringBuilder();
        query.append("select sku_code \n");
        query.append("from bs_mo_mtrlloc\n");
        query.append("where mo_code=:mo_code and org_code=:org_code and main_code=:main_code and mtrl_code=:mtrl_code \n");

        if (bsMoRow.getInt("phase_type") == 2) {
            if (!this.checkAllParamsExists(params, new String[] { "mo_code", "org_code", "main_code",
                    "mtrl_code", "dev_code", "sub_code", "pos_code" })) {
                // If any field needed for the narrower filter is missing or empty, no query runs
                // and sku_code keeps the caller's value.
                return;
            }
            query.append(
                    "and bs_mo_mtrlloc.dev_code=:dev_code and bs_mo_mtrlloc.sub_code=:sub_code and bs_mo_mtrlloc.pos_code=:pos_code \n");
        }

        if (bsMoRow.getInt("phase_type") == 1
                || bsMoRow.getInt("phase_type") == 5) {
            if (!this.checkAllParamsExists(params,
                    new String[] { "mo_code", "org_code", "main_code", "mtrl_code", "dev_code", "wp_code" })) {
                return;
            }
            query.append(
                    "and bs_mo_mtrlloc.dev_code=:dev_code and bs_mo_mtrlloc.wp_code=:wp_code \n");
        }
        // selectOne yields at most one row here. When none is found, sku_code stays as the caller
        // gave it.
        DataRow moMtrllocRow = this.masterDaoHelper.selectOne(query.toString(), params);

        if (moMtrllocRow != null) {
            params.setString("sku_code", moMtrllocRow.getString("sku_code"));
        }
    }

    // 检查所有参数是否存在
    private boolean checkAllParamsExists(final DataRow params, final String[] columnCodes) {
        // Returns false at the first column that is absent or empty, so an empty array of columns
        // yields true.
        for (final String columnCode : columnCodes) {
            if (params.notExistsOrIsEmpty(columnCode)) {
                return false;
            }
        }
        return true;
    }

    // 统计工单其它主料物料出库数、需求数
    protected DataRow calcCurMoOtherMainQty(final DataRow params, final List<DataRow> moMnMtrlList,
            final boolean isPointMtrlNeed) {
        // Returns a row with mn_qty/out_qty (wider level) and sku_mn_qty/sku_out_qty (material+SKU
        // level) describing what this order's other main materials contribute. The caller adds
        // these onto the calculator's result.
        if (isPointMtrlNeed) {
            return this.calcCurMoOtherMainQtyForIsPointMtrl(params, moMnMtrlList);
        }
        return this.calcCurMoOtherMainQtyForNotPointMtrl(params, moMnMtrlList);
    }

    // 不指定物料时，统计本工单其它主料可叠加的需求数、出库数
    private DataRow calcCurMoOtherMainQtyForNotPointMtrl(final DataRow params,
            final List<DataRow> oldMoMnMtrlList) {
        // Without specified-material need, quantities are pooled per main material. This method
        // finds other mains of the same order that share materials with the current main and works
        // out how much of their demand is still open or already over-issued. Only this order's
        // rows take part; rows of other orders in a group are dropped by the filter below.
        final DataRow result = DataRowImpl.create();
        final String mnKey = "mn_qty";
        final String outKey = "out_qty";
        final String skuMnKey = "sku_mn_qty";
        final String skuOutKey = "sku_out_qty";

        final List<DataRow> curMoMainMnList = new ArrayList<DataRow>();
        final List<DataRow> otherMoMainMnList = new ArrayList<DataRow>();

        final String thisKey = this.getKey(params,
                new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });

        final String thisMainKey = this.getKey(params, new String[] { "mo_code", "main_code" });

        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        final DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);

        // Set of material+SKU keys used by the current main. Another main counts as mergeable when
        // any of its rows hits this set.
        final DataRow moMainMtrlCodeRow = CaseSensitiveDataRowImpl.create();

        // 记录当前主料下的物料
        final DataRow curMoMainMtrlRow = CaseSensitiveDataRowImpl.create();
        // First pass collects the bare material codes under this order's current main.
        for (final DataRow row : oldMoMnMtrlList) {
            if (StringUtils.equals(thisMainKey,
                    this.getKey(row, new String[] { "mn_code", "main_code" }))) {
                curMoMainMtrlRow.setString(this.getKey(row, new String[] { "mtrl_code" }), "y");
            }
        }

        // 记录本工单中含有当前主料物料的主料
        final DataRow mergeMainRow = CaseSensitiveDataRowImpl.create();
        // Second pass marks every main of this order that contains one of those materials. The
        // current main marks itself whenever it has any row, since its own materials match.
        for (final DataRow row : oldMoMnMtrlList) {
            if (row.getString("mn_code").equals(params.getString("mo_code"))) {
                if (curMoMainMtrlRow.existsAndNotEmpty(this.getKey(row, new String[] { "mtrl_code" }))) {
                    mergeMainRow.setString(row.getString("main_code"), "y");
                }
            }
        }

        // Keeps only this order's rows under marked mains. If the current main has no rows,
        // nothing is kept and the method ends with the all-zero result.
        final List<DataRow> moMnMtrlList = oldMoMnMtrlList.stream().filter((row) -> {
            // 只保留本工单中可合并主料的物料
            if (row.getString("mn_code").equals(params.getString("mo_code"))) {
                return mergeMainRow.existsAndNotEmpty(row.getString("main_code"));
            }
            return false;
        }).collect(Collectors.toList());

        // The row's mo_code was copied from mn_code in getMoMainMnMtrlDt, so keys built from
        // either column agree with the params keys.
        for (final DataRow row : moMnMtrlList) {
            // 工单_主料_物料_SKU
            final String curKey = this.getKey(row,
                    new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" });
            // 工单_主料
            final String curMainKey = this.getKey(row,
                    new String[] { "mo_code", "main_code" });

            // With a SKU, only the exact material+SKU row counts as current demand; without one,
            // every row of the current main does. Both cases record the current main's
            // material+SKU pairs for the same/not split below.
            if (params.existsAndNotEmpty("sku_code")) {
                if (curKey.equals(thisKey)) {
                    curMoMainMnList.add(row);
                }
                if (curMainKey.equals(thisMainKey)) {
                    moMainMtrlCodeRow.setString(
                            this.getKey(row, new String[] { "mtrl_code", "sku_code" }), "y");
                }
            } else {
                if (curMainKey.equals(thisMainKey)) {
                    curMoMainMnList.add(row);
                    moMainMtrlCodeRow
                            .setString(this.getKey(row, new String[] { "mtrl_code", "sku_code" }), "y");
                }
            }
            // Every row under another main of this order is a merge candidate.
            if (!curMainKey.equals(thisMainKey)) {
                otherMoMainMnList.add(row);
            }

        }

        // 本工单存在其它主料且当前主料有需求时，合并本工单其它主料
        if (!otherMoMainMnList.isEmpty() && !curMoMainMnList.isEmpty()) {
            // Merging needs both a current demand row and at least one other main; otherwise the
            // result is all zeros.
            logger.debug("当前工单主料：{}，物料：{},合并本工单其它主料start。", params.getString("main_code"),
                    params.getString("mtrl_code"));
            // 计算本工单其它主料中，当前物料+SKU对应的需求数、出库数。
            if (params.existsAndNotEmpty("sku_code")) {
                // The temp_ sums add up other mains' demand and issue for exactly this
                // material+SKU, apart from any main-level balance. For example, two other mains
                // each needing 50 of it, with 20 and 0 issued, give temp_sku_mn_qty 100 and
                // temp_sku_out_qty 20.
                BigDecimal curMoMnQty = BigDecimal.ZERO;
                BigDecimal curMoOutQty = BigDecimal.ZERO;
                final String mtrlSkuKey = this.getKey(params, new String[] { "mtrl_code", "sku_code" });
                for (final DataRow otherRow : otherMoMainMnList) {
                    final String mtrlSkuMergeKey = this.getKey(otherRow,
                            new String[] { "mtrl_code", "sku_code" });
                    if (StringUtils.equals(mtrlSkuKey, mtrlSkuMergeKey)) {
                        final String otherKey = this.getKey(otherRow,
                                new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" });

                        final BigDecimal otherMoMnQty = mnMtrlRelDataRow.getNumeric(otherKey);
                        final BigDecimal otherMoOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow,
                                otherKey);

                        curMoMnQty = NumberUtils.add(curMoMnQty, otherMoMnQty);
                        curMoOutQty = NumberUtils.add(curMoOutQty, otherMoOutQty);

                        logger.debug("无主替料，合并工单：{}，主料：{}，物料：{},SKU:{},需求数量：{}，已出库数：{}",
                                otherRow.getString("mn_code"), otherRow.getString("main_code"),
                                otherRow.getString("mtrl_code"), otherRow.getString("sku_code"),
                                otherMoMnQty, otherMoOutQty);

                    }
                }
                result.setNumeric("temp_" + skuMnKey, curMoMnQty);
                result.setNumeric("temp_" + skuOutKey, curMoOutQty);
            }

            // 记录其它主料中使用了当前主料物料+SKU的主料
            final DataRow otherMoCanMergeMainRow = CaseSensitiveDataRowImpl.create();
            // 记录已统计过的主料
            final DataRow mainExistsMergeMnRow = CaseSensitiveDataRowImpl.create();

            // 按主料统计出库数、需求数
            final DataRow mainQtyRow = CaseSensitiveDataRowImpl.create();

            // 记录包含当前物料的其它主料
            final DataRow hasCurMtrlMainRow = CaseSensitiveDataRowImpl.create();
            // This pass keeps every row and only records, per other main, two things: whether it
            // shares any material+SKU with the current main (mergeable), and whether it contains
            // the current material code at all.
            List<DataRow> newList = otherMoMainMnList.stream().filter((otherRow) -> {
                final String mtrlSkuMergeKey = this.getKey(otherRow,
                        new String[] { "mtrl_code", "sku_code" });
                if (moMainMtrlCodeRow.existsAndNotEmpty(mtrlSkuMergeKey)) {
                    otherMoCanMergeMainRow
                            .setString(this.getKey(otherRow, new String[] { "mn_code", "main_code" }), "y");
                }
                if (params.getString("mtrl_code").equals(otherRow.getString("mtrl_code"))) {
                    hasCurMtrlMainRow.setString(this.getKey(otherRow,
                            new String[] { "mn_code", "main_code" }), "y");
                }
                return true;
            }).collect(Collectors.toList());

            // Drops rows of non-mergeable mains and splits each mergeable main's issue into 'same'
            // (material+SKU also used by the current main) and 'not' (anything else). Both are
            // accumulated per main in mainQtyRow under prefixed keys.
            newList = newList.stream().filter((otherRow) -> {

                final String moMainKey = this.getKey(otherRow,
                        new String[] { "mn_code", "main_code" });
                // 不可合并的主料直接过滤
                if (otherMoCanMergeMainRow.notExistsOrIsEmpty(moMainKey)) {
                    return false;
                }

                // 获取该物料+SKU的出库数
                final String moMtrlSkuOutQtyKey = this.getKey(otherRow,
                        new String[] {"mn_code", "main_code", "mtrl_code", "sku_code" });
                final BigDecimal moMtrlSkuOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow,
                        moMtrlSkuOutQtyKey);

                final String mtrlSkuMergeKey = this.getKey(otherRow,
                        new String[] { "mtrl_code", "sku_code" });

                if (moMainMtrlCodeRow.existsAndNotEmpty(mtrlSkuMergeKey)) {
                    // 与当前主料相同的物料+SKU，出库数累加到same
                    final String sameCurMtrlOutQtyKey = this.getKey(otherRow,
                            new String[] { "mn_code", "main_code" }, "same");
                    this.addQtyToRow(mainQtyRow, sameCurMtrlOutQtyKey, moMtrlSkuOutQty);
                } else {
                    // 不同的物料+SKU，出库数累加到not
                    final String notSameCurMtrlOutQtyKey = this.getKey(otherRow,
                            new String[] { "mn_code", "main_code" }, "not");
                    this.addQtyToRow(mainQtyRow, notSameCurMtrlOutQtyKey, moMtrlSkuOutQty);
                }

                return true;

            }).collect(Collectors.toList());

            // 最终合并计算
            newList.stream().forEach((otherRow) -> {
                // Each mergeable main is settled once, guarded by the same_out marker. Its
                // main-level demand is compared with its same plus not issue.
                final String moMainKey = this.getKey(otherRow,
                        new String[] { "mn_code", "main_code" });
                if (otherMoCanMergeMainRow.notExistsOrIsEmpty(moMainKey)) {
                    return;
                }
                // 每个主料只统计一次
                final String sameExistsCurMtrlOutQtyKey = this.getKey(otherRow,
                        new String[] { "mn_code", "main_code" }, "same_out");

                if (mainExistsMergeMnRow.exists(sameExistsCurMtrlOutQtyKey)) {
                    return;
                }

                mainExistsMergeMnRow.setString(sameExistsCurMtrlOutQtyKey, "y");

                // 获取主料需求数
                final String moMainMnKey = this.getKey(otherRow,
                        new String[] { "mn_code", "main_code" });
                final BigDecimal moMainMnQty = mnMtrlRelDataRow.getNumeric(moMainMnKey);

                // 相同物料+SKU的出库数
                final String sameCurMtrlOutQtyKey = this.getKey(otherRow,
                        new String[] { "mn_code", "main_code" }, "same");

                final BigDecimal sameCurMtrlOutQty = this.getNumberOrDefaultZero(mainQtyRow,
                        sameCurMtrlOutQtyKey);

                // 不同物料+SKU的出库数
                final String notSameCurMtrlOutQtyKey = this.getKey(otherRow,
                        new String[] { "mn_code", "main_code" }, "not");

                final BigDecimal notSameMtrlOutQty = this.getNumberOrDefaultZero(mainQtyRow,
                        notSameCurMtrlOutQtyKey);

                final BigDecimal totalMainOutQty = NumberUtils.add(sameCurMtrlOutQty, notSameMtrlOutQty);
                // Mains containing the current material add their demand to total_main_mn_qty. If
                // over-issued, the excess charged here is capped by their same-material issue:
                // demand 100, issue 120 and same 15 give over 15, adding 115 to
                // total_main_out_qty. If not over-issued, the open demand becomes material+SKU
                // capacity: demand 100 and issue 80 add 20 to other_mo_mn_sku_qty and 80 to
                // total_main_out_qty.
                if (hasCurMtrlMainRow.exists(moMainMnKey)) {
                    // 主料对应的需求数量
                    this.addQtyToRow(mainQtyRow, "total_main_mn_qty", moMainMnQty);
                    if (NumberUtils.greater(totalMainOutQty, moMainMnQty)) {
                        final BigDecimal overQty = NumberUtils.subtract(totalMainOutQty, moMainMnQty)
                                .min(sameCurMtrlOutQty);
                        this.addQtyToRow(mainQtyRow, "other_mo_over_sku_qty", overQty);

                        logger.debug("有当前物料，合并工单：{}，主料：{}，共用料：{}，超发数：{} = {} - {}(备料数-需求数)",
                                otherRow.getString("mn_code"), otherRow.getString("main_code"),
                                otherRow.getString("mtrl_code"), overQty, totalMainOutQty, moMainMnQty);

                        this.addQtyToRow(mainQtyRow, "total_main_out_qty",
                                NumberUtils.add(moMainMnQty, overQty));
                    } else {
                        this.addQtyToRow(mainQtyRow, "total_main_out_qty", totalMainOutQty);
                        // 计算主料剩余需求数
                        final BigDecimal substratMnQty = NumberUtils.subtract(moMainMnQty, totalMainOutQty);

                        this.addQtyToRow(mainQtyRow, "other_mo_mn_sku_qty", substratMnQty);

                        mainExistsMergeMnRow.setString(sameCurMtrlOutQtyKey, "y");
                        logger.debug("有当前物料，合并工单：{}，主料：{}，共用料：{}，剩余需求数：{} = {} - {}(需求数-备料数)",
                                otherRow.getString("mn_code"), otherRow.getString("main_code"),
                                otherRow.getString("mtrl_code"), substratMnQty, moMainMnQty,
                                totalMainOutQty);
                    }

                } else {
                    // Mains without the current material only shift other_mo_over_qty: an excess
                    // adds (capped by same issue) and a shortfall subtracts, so demand 100 with
                    // issue 80 adds -20. The sum is clamped at zero later, so a shortfall in one
                    // main offsets an excess in another.
                    if (NumberUtils.greater(totalMainOutQty, moMainMnQty)) {

                        final BigDecimal overQty = NumberUtils.subtract(totalMainOutQty, moMainMnQty)
                                .min(sameCurMtrlOutQty);
                        this.addQtyToRow(mainQtyRow, "other_mo_over_qty", overQty);

                        logger.debug("无当前物料，合并工单：{}，主料：{}，共用料：{}，超发数：{} = {} - {}(备料数-需求数)",
                                otherRow.getString("mn_code"), otherRow.getString("main_code"),
                                otherRow.getString("mtrl_code"), overQty, totalMainOutQty, moMainMnQty);

                    } else {
                        final BigDecimal substratMnQty = NumberUtils.subtract(moMainMnQty, totalMainOutQty);
                        this.addQtyToRow(mainQtyRow, "other_mo_over_qty", substratMnQty.negate());
                        logger.debug("无当前物料，合并工单：{}，主料：{}，共用料：{}，超发数：{} = {} - {}(备料数-需求数)",
                                otherRow.getString("mn_code"), otherRow.getString("main_code"),
                                otherRow.getString("mtrl_code"), substratMnQty.negate(), totalMainOutQty,
                                moMainMnQty);
                    }
                }

            });
            // The current main's own demand and issue are set to zero here, so the figures below
            // are built from the other mains' balances. get(0) cannot fail because this block runs
            // only when curMoMainMnList is non-empty.
            final DataRow curMoRow = curMoMainMnList.get(0);
            BigDecimal curMoMainOutQty = BigDecimal.ZERO;
            BigDecimal curMoMainMnQty = BigDecimal.ZERO;

            logger.debug("当前工单：{}，主料：{}，需求数：{}，出库数：{}", curMoRow.getString("mn_code"),
                    curMoRow.getString("main_code"), curMoMainMnQty, curMoMainOutQty);
            // Over-issue at the material+SKU level is clamped at zero, while the open demand is
            // summed as it stands.
            final BigDecimal finalOverSkuQty = DataRowUtils.getNumericOrDef(mainQtyRow,
                    "other_mo_over_sku_qty", BigDecimal.ZERO).max(BigDecimal.ZERO);
            final BigDecimal finalMnQty = DataRowUtils.getNumericOrDef(mainQtyRow,
                    "other_mo_mn_sku_qty", BigDecimal.ZERO);

            // finalMaxNeedQty feeds only the debug lines below; the stored sku_ keys hold its two
            // sides separately.
            final BigDecimal finalMaxNeedQty = NumberUtils.subtract(
                    NumberUtils.add(curMoMainMnQty, finalMnQty),
                    NumberUtils.add(curMoMainOutQty, finalOverSkuQty));

            result.setNumeric(skuMnKey, NumberUtils.add(curMoMainMnQty, finalMnQty));
            result.setNumeric(skuOutKey, NumberUtils.add(curMoMainOutQty, finalOverSkuQty));

            result.setNumeric(mnKey, NumberUtils.add(curMoMainMnQty,
                    DataRowUtils.getNumericOrDef(mainQtyRow,
                            "total_main_mn_qty", BigDecimal.ZERO)));

            // out_qty adds the settled issue of mains holding the current material plus the
            // clamped cross-main over-issue. For example, totals of 115 and other_mo_over_qty of
            // -20 + 30 = 10 give 125.
            final BigDecimal finalOverQty = DataRowUtils
                    .getNumericOrDef(mainQtyRow, "other_mo_over_qty", BigDecimal.ZERO)
                    .max(BigDecimal.ZERO);
            result.setNumeric(outKey,
                    NumberUtils.add(curMoMainOutQty,
                            DataRowUtils.getNumericOrDef(mainQtyRow, "total_main_out_qty",
                                    BigDecimal.ZERO),
                            finalOverQty));

            // hasCurMtrlMainRow decides only the log wording: the material counts as shared when
            // any other main holds it.
            if (hasCurMtrlMainRow.isEmpty()) {
                logger.debug("当前备料物料:{}为非共用料，剩余需求数：{}", params.getString("mtrl_code"), finalMaxNeedQty);
            } else {
                logger.debug("当前备料物料:{}为共用料，剩余需求数：{}", params.getString("mtrl_code"), finalMaxNeedQty);

            }
            logger.debug("共用料剩余需求数：{}", finalMaxNeedQty);

            logger.debug("当前工单主料：{}，物料：{},合并本工单其它主料end。", params.getString("main_code"),
                    params.getString("mtrl_code"));

            return result;
        }
        logger.debug("当前工单主料：{}，物料：{},不合并本工单其它主料。", params.getString("main_code"),
                params.getString("mtrl_code"));
        // No merge, so zeros are returned and the caller's stacking changes nothing.
        result.setNumeric(mnKey, BigDecimal.ZERO);
        result.setNumeric(outKey, BigDecimal.ZERO);
        result.setNumeric(skuMnKey, BigDecimal.ZERO);
        result.setNumeric(skuOutKey, BigDecimal.ZERO);
        return result;

    }

    // 指定物料时，统计本工单其它主料中相同物料、相同物料+SKU的需求数、出库数
    private DataRow calcCurMoOtherMainQtyForIsPointMtrl(final DataRow params,
            final List<DataRow> moMnMtrlList) {
        // With specified-material need, this sums across this order's other mains two pairs of
        // figures. Rows with the same material add main+material demand and issue to
        // mn_qty/out_qty; rows with the same material+SKU add main+material+SKU figures to the
        // sku_ keys. Keys left unset read as zero in the caller.
        final DataRow result = DataRowImpl.create();
        final String mnKey = "mn_qty";
        final String outKey = "out_qty";
        final String skuMnKey = "sku_mn_qty";
        final String skuOutKey = "sku_out_qty";
        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        final DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);

        // Comparison keys are order+material and order+material+SKU, so a row in another main with
        // a different SKU counts only at the material level.
        final String compareMtrlKey = this.getKey(params, new String[] { "mo_code", "mtrl_code" });
        final String compareMtrlSkuKey = this.getKey(params,
                new String[] { "mo_code", "mtrl_code", "sku_code" });

        for (final DataRow row : moMnMtrlList) {

            // 只比较本工单其它主料信息
            if (!params.getString("mo_code").equals(row.getString("mn_code"))) {
                continue;
            }
            // 不统计当前主料信息
            if (params.getString("main_code").equals(row.getString("main_code"))) {
                continue;
            }

            // 判断是否有相同物料
            final String thisMtrlKey = this.getKey(row, new String[] { "mn_code", "mtrl_code" });
            if (compareMtrlKey.equals(thisMtrlKey)) {
                final String thisMoMainMtrlKey = this.getKey(row,
                        new String[] { "mn_code", "main_code", "mtrl_code" });
                // 累加相同物料的需求数
                final BigDecimal mainMtrlMnQty = this.getNumberOrDefaultZero(mnMtrlRelDataRow,
                        thisMoMainMtrlKey);
                this.addQtyToRow(result, mnKey, mainMtrlMnQty);

                // 累加相同物料的出库数
                final BigDecimal mainMtrlOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow,
                        thisMoMainMtrlKey);
                this.addQtyToRow(result, outKey, mainMtrlOutQty);
            }

            // 判断是否有相同物料+SKU
            final String thisMtrlSkuKey = this.getKey(row,
                    new String[] { "mn_code", "mtrl_code", "sku_code" });
            // The SKU comparison is independent of the material comparison above, so one row can
            // add to both pairs of keys.
            if (compareMtrlSkuKey.equals(thisMtrlSkuKey)) {

                final String thisMoMainMtrlSkuKey = this.getKey(row,
                        new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" });

                // 累加相同物料+SKU的需求数
                final BigDecimal mainMtrlSkuMnQty = this.getNumberOrDefaultZero(mnMtrlRelDataRow,
                        thisMoMainMtrlSkuKey);
                this.addQtyToRow(result, skuMnKey, mainMtrlSkuMnQty);

                // 累加相同物料+SKU的出库数
                final BigDecimal mainMtrlSkuOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow,
                        thisMoMainMtrlSkuKey);
                this.addQtyToRow(result, skuOutKey, mainMtrlSkuOutQty);

            }
        }
        return result;
    }

    // 计算首个位置的最小可领数
    public DataRow calcMoMtrlLowWarnMinMnQty(final DataRow inParams) {

        // The first-location minimum is a dosage times the batch value from
        // getPhasePrmMoBatchMpProductTimesStrategy times the order's std_cy, rounded up. It is
        // then capped by the caller-supplied total_mtrl_mn_qty. If the statistics way is neither 1
        // nor 2, the minimum stays zero.
        BigDecimal minTnQty = BigDecimal.ZERO;

        final BigDecimal wmsp0020 = this.wmsStrategyService
                .getPhasePrmMoBatchMpProductTimesStrategy(inParams);
        int statWay = this.wmsStrategyService
                .getPhasePrmCanPasterTimeStatWayStrategy(inParams);

        // Phase type 1 forces way 1 whatever the strategy says, so the dosage then comes from
        // si_dosage.
        if (inParams.existsAndNotEmpty("phase_type")
                && 1 == (inParams.getInt("phase_type"))) {
            statWay = 1;
        }

        final DataRow bsMoSchedRow = this.checkHelper.checkData("bs_mo_sched", inParams,
                1L);

        final BigDecimal stdCy = bsMoSchedRow.getNumeric("std_cy");
        // si_dosage is parsed from its string form, so it must be present and numeric or the
        // BigDecimal constructor throws.
        final BigDecimal siDosage = new BigDecimal(inParams.getString("si_dosage"));

        if (1 == statWay) {
            // Example: si_dosage 2, batch value 1.5 and std_cy 10.3 give 30.9 before setScale
            // rounds it upward to the scale taken from ColumnDescDef.INT's precision.
            minTnQty = NumberUtils.multiply(NumberUtils.multiply(siDosage, wmsp0020), stdCy).setScale(
                    ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
        }

        if (2 == statWay) {

            // 取主料用量，取不到时默认为1
            final DataRow queryMnMtrlParams = BsUtils.deepCopyColumnValueRow(inParams,
                    new String[] { "org_code", "main_code" });
            // Way 2 uses the main material's dosage for this order and main from bs_mn_mtrl, keyed
            // by mn_code set from mo_code.
            queryMnMtrlParams.setString("mn_code", inParams.getString("mo_code"));
            queryMnMtrlParams.setString("is_main", "y");

            // 查询主料的用量
            final String querySql = " select dosage from bs_mn_mtrl \n" + "where org_code =:org_code \n"
                    + "and mn_code =:mn_code \n" + "and main_code =:main_code \n" + "and is_main = 'y' \n";

            final DataRow dosageRow = this.masterDaoHelper
                    .selectOne(querySql, queryMnMtrlParams);
            // The default of 1 means that a missing or empty dosage still yields batch value times
            // std_cy.
            BigDecimal dosage = BigDecimal.ONE;
            if (dosageRow != null && dosageRow.existsAndNotEmpty("dosage")) {
                dosage = dosageRow.getNumeric("dosage");
            }

            minTnQty = NumberUtils.multiply(NumberUtils.multiply(dosage, wmsp0020), stdCy).setScale(
                    ColumnDescDef.INT.getPrecision(), RoundingMode.UP);
        }

        // The minimum is capped by total_mtrl_mn_qty: a computed 31 against a total of 20 yields
        // 20.
        final BigDecimal totalMnQty = inParams.getNumeric("total_mtrl_mn_qty");
        if (NumberUtils.greater(minTnQty, totalMnQty)) {
            minTnQty = totalMnQty;
        }

        final DataRow result = DataRowImpl.create();
        result.setNumeric("first_loc_mn_qty", minTnQty);
        return result;
    }

    // 查询工单中SKU类型为前加工的物料+SKU
    private DataRow getMpworkSkuAttr(final DataRow params) {
        // Builds a set of order+material+SKU keys for location rows whose SKU belongs to a SKU
        // type with sku_type_spcl 2, and stores it in params as mpwork_sku_row. The group
        // calculators refuse to merge any row whose key is in this set.
        final DataRow mpworkSkuDataRow = CaseSensitiveDataRowImpl.create();

        final StringBuilder query = new StringBuilder();
        this.addTempQuerySql(params, query);

        query.append(
                "select a.mo_code,a.mtrl_code ,a.sku_code,m.is_use_sku from bs_mo_mtrlloc a\n");
        query.append(
                "inner join temp_mo on temp_mo.org_code=a.org_code and a.mo_code =temp_mo.mo_code\n");

        query.append(
                "inner join bs_mtrl m on a.mtrl_code =m.mtrl_code and a.org_code =m.org_code\n");
        query.append("where a.org_code =:org_code \n");
        // Location rows are limited to those created between the earliest creation date of the
        // orders in temp_mo and the day after the current date.
        query.append("and a.created_date between temp_mo.bof_date and current_date +1\n");

        query.append("and exists (\n");
        query.append(
                "  select 1 from bs_mtrl_sku_dt b,bs_sku_type_hd c\n");
        query.append("  where c.sku_type_spcl =2 and b.org_code =c.org_code and b.sku_type_code =c.sku_type_code \n");
        query.append("  and a.mtrl_code =b.mtrl_code and a.org_code =b.org_code and a.sku_code =b.sku_code \n");
        query.append(")\n");

        // One entry per matching location row; several rows with the same key simply set it again.
        final DataTable dataTable = this.masterDaoHelper.select(query.toString(), params);
        dataTable.forEach((row) -> {
            final String key = this.getKey(row,
                    new String[] { "mo_code", "mtrl_code", "sku_code" });
            mpworkSkuDataRow.setString(key, "y");
        });

        // Must run before getMoMtrlMpInfoForNY or getMoMtrlMpInfoForYY, which read this entry from
        // params.
        params.setObject("mpwork_sku_row", mpworkSkuDataRow);
        return mpworkSkuDataRow;
    }

    // 不指定物料，合并工单,返回：同物料+SKU需求数、已出库数，同物料总需求数、已出库数
    private void getMoMtrlMpInfoForNY(final DataRow params, final List<DataRow> oldMoMnMtrlList,
            final DataRow result) {

        // 本工单主料/备料列表
        final List<DataRow> curMoMainMnList = new ArrayList<DataRow>();
        // 其它工单主料/备料列表
        final List<DataRow> otherMoMainMnList = new ArrayList<DataRow>();

        // Without specified-material need and inside an order group, demand is pooled per main
        // material across orders. Mains of other orders that share a material+SKU with the current
        // main contribute their open demand, and their over-issue is charged to the current
        // material. If the current row cannot merge or no other order qualifies, the method falls
        // back to getMoMtrlMpInfoForNN.
        final String thisKey = this.getKey(params,
                new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });

        final String thisMainKey = this.getKey(params, new String[] { "mo_code", "main_code" });

        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        final DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);

        final DataRow moMainMtrlCodeRow = CaseSensitiveDataRowImpl.create();

        // curMoMainMtrlRow holds two kinds of entries: bare material codes of the current main,
        // and, after the second loop, 'main_code'-prefixed order+main keys of every main in any
        // order that contains one of those materials.
        final DataRow curMoMainMtrlRow = CaseSensitiveDataRowImpl.create();
        final DataRow curMtrlSkuMmRow = CaseSensitiveDataRowImpl.create();
        // 记录当前主料下的物料
        for (final DataRow row : oldMoMnMtrlList) {
            if (StringUtils.equals(thisMainKey,
                    this.getKey(row, new String[] { "mn_code", "main_code" }))) {
                curMoMainMtrlRow.setString(this.getKey(row, new String[] { "mtrl_code" }), "y");
            }

            // 记录含有当前物料的工单主料
            if (params.existsAndNotEmpty("sku_code")
                    && StringUtils.equals(row.getString("mtrl_code"),
                            params.getString("mtrl_code"))) {

                // With a SKU, records every order+main that contains the current material code.
                curMtrlSkuMmRow.setString(this.getKey(row, new String[] { "mn_code", "main_code" }),
                        "y");
            }

        }
        // 记录含有当前主料物料的工单主料
        for (final DataRow row : oldMoMnMtrlList) {
            if (curMoMainMtrlRow.existsAndNotEmpty(this.getKey(row, new String[] { "mtrl_code" }))) {
                curMoMainMtrlRow.setString(
                        this.getKey(row, new String[] { "mn_code", "main_code" }, "main_code"), "y");
            }

            // 含当前物料的主料下还有其它物料时，标记存在主替料关系
            if (params.existsAndNotEmpty("sku_code")) {
                // has_mtrl_sku_one is set to n in params when any such main also holds a different
                // material. The caller reads this flag later, and its absence here enables the
                // material+SKU re-sum at the end.
                if (curMtrlSkuMmRow
                        .existsAndNotEmpty(this.getKey(row, new String[] { "mn_code", "main_code" }))) {
                    if (!StringUtils.equals(row.getString("mtrl_code"),
                            params.getString("mtrl_code"))) {
                        params.setString("has_mtrl_sku_one", "n");
                    }
                }
            }
        }

        // This order keeps only its current main; other orders keep the mains flagged in the
        // second loop.
        final List<DataRow> moMnMtrlList = oldMoMnMtrlList.stream().filter((row) -> {
            // 本工单只保留当前主料，其它工单保留含当前主料物料的主料
            if (row.getString("mn_code").equals(params.getString("mo_code"))) {
                return StringUtils.equals(thisMainKey,
                        this.getKey(row, new String[] { "mn_code", "main_code" }));
            }
            return curMoMainMtrlRow
                    .existsAndNotEmpty(this.getKey(row, new String[] { "mn_code", "main_code" }, "main_code"));

        }).collect(Collectors.toList());

        final DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);

        // Three conditions block merging a row: its order+material+SKU is in mpwork_sku_row; its
        // main carries the not_merge flag; or its mtrl_spcl is 4 or 5 while the order's board side
        // is not 0. The board side check needs bom_side_row from getAllMoStdCyData.
        for (final DataRow row : moMnMtrlList) {
            // 检查合并的工单主料物料信息是否允许合并
            boolean isNotMerge = false;

            final String reworkSkuKey = this.getKey(row,
                    new String[] { "mn_code", "mtrl_code", "sku_code" });
            // SKU类型包含前加工时不合并
            if (mpworkSkuDataRow.existsAndNotEmpty(reworkSkuKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"),
                        row.getString("sku_code"), CoreUtils.objectToJson(row));
                isNotMerge = true;
            }

            // 需求表明确标识物料不合并
            final String moMainNotMergeKey = this.getKey(row, new String[] { "mn_code", "main_code" },
                    "not_merge");
            // The flag is recorded per order+main by setMnMtrlRelationData from the row's
            // not_merge column, and only when mo_grp is set.
            if ("y".equals(this.getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                isNotMerge = true;
            }

            // PCB、辅材物料且工单生产面非整体时，不允许合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl"))
                    && !this.isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}",
                        CoreUtils.objectToJson(row));
                isNotMerge = true;
            }

            final String curKey = this.getKey(row,
                    new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" });

            // If the current row itself cannot merge, the whole calculation drops to the
            // single-order rules at once.
            if (curKey.equals(thisKey) && isNotMerge) {
                logger.debug("当前工单主料：{}，物料：{},不合并其它工单。", params.getString("main_code"),
                        params.getString("mtrl_code"));
                this.getMoMtrlMpInfoForNN(params, moMnMtrlList, result);
                return;

            }

            // Same current/candidate split as in calcCurMoOtherMainQtyForNotPointMtrl, but
            // candidates now come from other orders.
            if (params.existsAndNotEmpty("sku_code")) {
                if (curKey.equals(thisKey)) {
                    curMoMainMnList.add(row);
                }

                final String curMainKey = this.getKey(row, new String[] { "mo_code", "main_code" });
                if (curMainKey.equals(thisMainKey)) {
                    moMainMtrlCodeRow
                            .setString(this.getKey(row, new String[] { "mtrl_code", "sku_code" }), "y");
                }

            } else {
                final String curMainKey = this.getKey(row, new String[] { "mo_code", "main_code" });

                if (curMainKey.equals(thisMainKey)) {
                    curMoMainMnList.add(row);
                    moMainMtrlCodeRow
                            .setString(this.getKey(row, new String[] { "mtrl_code", "sku_code" }), "y");
                }
            }

            // Rows of the current order never become candidates, and rows of other orders become
            // candidates only when nothing blocked them.
            if (!StringUtils.equals(params.getString("mo_code"), row.getString("mn_code"))) {
                if (!isNotMerge) {
                    otherMoMainMnList.add(row);
                }
            }

        }
        // 没有需要合并的其它工单主料信息，返回当前工单信息
        if (otherMoMainMnList.isEmpty()) {
            // No candidate from other orders, so the single-order rules apply.
            logger.debug("当前工单主料：{}，物料：{},不合并其它工单-NULL。", params.getString("main_code"),
                    params.getString("mtrl_code"));
            this.getMoMtrlMpInfoForNN(params, moMnMtrlList, result);
            return;
        }

        // 本工单没有可以合并的主料/备料时抛出异常
        if (curMoMainMnList.isEmpty()) {
            // Reached when other orders qualify but no row of the current main matched, for
            // example a SKU without a demand row, so there is no base to merge onto. The message
            // text comes from messageHelper under wms.msg.0050.
            throw new BusinessException(this.messageHelper.get("wms.msg.0050"));
        }

        // 记录其它工单中使用了当前主料物料+SKU的主料
        final DataRow otherMoCanMergeMainRow = CaseSensitiveDataRowImpl.create();
        // 记录包含当前物料+SKU的其它工单主料
        final DataRow hasCurMtrlMainRow = CaseSensitiveDataRowImpl.create();
        final String mtrlSkuKey = this.getKey(params, new String[] { "mtrl_code", "sku_code" });

        // Marks other-order mains that share any material+SKU with the current main (mergeable),
        // and those containing exactly the requested material+SKU. Unlike the non-group variant,
        // the second mark compares material and SKU together.
        List<DataRow> newList = otherMoMainMnList.stream().filter((otherRow) -> {
            final String mtrlSkuMergeKey = this.getKey(otherRow,
                    new String[] { "mtrl_code", "sku_code" });
            if (moMainMtrlCodeRow.existsAndNotEmpty(mtrlSkuMergeKey)) {
                otherMoCanMergeMainRow
                        .setString(this.getKey(otherRow, new String[] { "mn_code", "main_code" }), "y");
            }

            if (mtrlSkuKey.equals(mtrlSkuMergeKey)) {
                hasCurMtrlMainRow.setString(
                        this.getKey(otherRow, new String[] { "mn_code", "main_code" }), "y");
            }

            return true;
        }).collect(Collectors.toList());

        // 记录已统计过的主料
        final DataRow mainExistsMergeMnRow = CaseSensitiveDataRowImpl.create();

        // 按主料统计出库数、需求数
        final DataRow mainQtyRow = CaseSensitiveDataRowImpl.create();

        // Splits each mergeable main's issue into same/not. Here the issue is read with
        // order+main+material keys, without the SKU.
        newList = newList.stream().filter((otherRow) -> {

            final String moMainKey = this.getKey(otherRow, new String[] { "mn_code", "main_code" });
            // 不可合并的主料直接过滤
            if (otherMoCanMergeMainRow.notExistsOrIsEmpty(moMainKey)) {
                return false;
            }
            // 获取该主料下物料的出库数
            final String moMtrlOutQtyKey = this.getKey(otherRow,
                    new String[] { "mn_code", "main_code", "mtrl_code" });

            final BigDecimal moMtrlOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow,
                    moMtrlOutQtyKey);

            final String mtrlSkuMergeKey = this.getKey(otherRow, new String[] { "mtrl_code", "sku_code" });

            if (moMainMtrlCodeRow.existsAndNotEmpty(mtrlSkuMergeKey)) {
                // 与当前主料相同的物料+SKU，出库数累加到same
                final String sameCurMtrlOutQtyKey = this.getKey(otherRow,
                        new String[] { "mn_code", "main_code" }, "same");

                this.addQtyToRow(mainQtyRow, sameCurMtrlOutQtyKey, moMtrlOutQty);
            } else {
                // 不同的物料+SKU，出库数累加到not
                final String notSameCurMtrlOutQtyKey = this.getKey(otherRow,
                        new String[] { "mn_code", "main_code" }, "not");

                this.addQtyToRow(mainQtyRow, notSameCurMtrlOutQtyKey, moMtrlOutQty);
            }

            return true;

        }).collect(Collectors.toList());

        // 最终合并计算
        final DataRow tempMtrlSkuOneRow = DataRowImpl.create();
        // When a SKU is given and no main holding the current material holds another material,
        // exact material+SKU demand and issue from other orders are gathered into
        // tempMtrlSkuOneRow. This runs ahead of the once-per-main guard, so it sees every
        // candidate row rather than one per main.
        newList.stream().forEach((otherRow) -> {

            if (params.existsAndNotEmpty("sku_code")
                    && params.notExists("has_mtrl_sku_one")) {
                if (StringUtils.equals(otherRow.getString("mtrl_code"),
                        params.getString("mtrl_code"))
                        && StringUtils.equals(otherRow.getString("sku_code"),
                                params.getString("sku_code"))) {
                    final String curKey = this.getKey(otherRow,
                            new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" });

                    this.addQtyToRow(tempMtrlSkuOneRow, "temp_mtrl_sku_mn_qty",
                            this.getNumberOrDefaultZero(mnMtrlRelDataRow, curKey));

                    this.addQtyToRow(tempMtrlSkuOneRow, "temp_mtrl_sku_out_qty",
                            this.getNumberOrDefaultZero(moMtrlOutRelDataRow, curKey));
                }
            }

            final String moMainKey = this.getKey(otherRow, new String[] { "mn_code", "main_code" });
            if (otherMoCanMergeMainRow.notExistsOrIsEmpty(moMainKey)) {
                return;
            }
            // 每个主料只统计一次
            final String sameExistsCurMtrlOutQtyKey = this.getKey(otherRow,
                    new String[] { "mn_code", "main_code" }, "same_out");
            if (mainExistsMergeMnRow.exists(sameExistsCurMtrlOutQtyKey)) {
                return;
            }
            mainExistsMergeMnRow.setString(sameExistsCurMtrlOutQtyKey, "y");

            // 获取主料需求数
            final String moMainMnKey = this.getKey(otherRow, new String[] { "mn_code", "main_code" });
            final BigDecimal moMainMnQty = mnMtrlRelDataRow.getNumeric(moMainMnKey);

            // 相同物料+SKU的出库数
            final String sameCurMtrlOutQtyKey = this.getKey(otherRow,
                    new String[] { "mn_code", "main_code" }, "same");

            final BigDecimal sameCurMtrlOutQty = this.getNumberOrDefaultZero(mainQtyRow,
                    sameCurMtrlOutQtyKey);

            // 不同物料+SKU的出库数
            final String notSameCurMtrlOutQtyKey = this.getKey(otherRow,
                    new String[] { "mn_code", "main_code" }, "not");

            final BigDecimal notSameMtrlOutQty = this.getNumberOrDefaultZero(mainQtyRow,
                    notSameCurMtrlOutQtyKey);
            final BigDecimal totalMainOutQty = NumberUtils.add(sameCurMtrlOutQty, notSameMtrlOutQty);
            // Same settlement as in calcCurMoOtherMainQtyForNotPointMtrl. Demand 60, issue 75 and
            // same 10 give over 10 and add 70 to total out; demand 60 and issue 40 give 20 of open
            // material+SKU demand.
            if (hasCurMtrlMainRow.exists(moMainMnKey)) {
                // 主料对应的需求数量
                this.addQtyToRow(mainQtyRow, "total_main_mn_qty", moMainMnQty);
                if (NumberUtils.greater(totalMainOutQty, moMainMnQty)) {
                    final BigDecimal overQty = NumberUtils.subtract(totalMainOutQty, moMainMnQty)
                            .min(sameCurMtrlOutQty);
                    this.addQtyToRow(mainQtyRow, "other_mo_over_sku_qty", overQty);

                    logger.debug("有当前物料，合并工单：{}，主料：{}，共用料：{}，超发数：{} = {} - {}(备料数-需求数)",
                            otherRow.getString("mn_code"), otherRow.getString("main_code"),
                            otherRow.getString("mtrl_code"), overQty, totalMainOutQty, moMainMnQty);

                    this.addQtyToRow(mainQtyRow, "total_main_out_qty",
                            NumberUtils.add(moMainMnQty, overQty));
                } else {
                    this.addQtyToRow(mainQtyRow, "total_main_out_qty", totalMainOutQty);
                    // 计算主料剩余需求数
                    final BigDecimal substratMnQty = NumberUtils.subtract(moMainMnQty, totalMainOutQty);

                    this.addQtyToRow(mainQtyRow, "other_mo_mn_sku_qty", substratMnQty);

                    mainExistsMergeMnRow.setString(sameCurMtrlOutQtyKey, "y");
                    logger.debug("有当前物料，合并工单：{}，主料：{}，共用料：{}，剩余需求数：{} = {} - {}(需求数-备料数)",
                            otherRow.getString("mn_code"), otherRow.getString("main_code"),
                            otherRow.getString("mtrl_code"), substratMnQty, moMainMnQty, totalMainOutQty);
                }

            } else {
                if (NumberUtils.greater(totalMainOutQty, moMainMnQty)) {

                    final BigDecimal overQty = NumberUtils.subtract(totalMainOutQty, moMainMnQty)
                            .min(sameCurMtrlOutQty);
                    this.addQtyToRow(mainQtyRow, "other_mo_over_qty", overQty);

                    logger.debug("无当前物料，合并工单：{}，主料：{}，共用料：{}，超发数：{} = {} - {}(备料数-需求数)",
                            otherRow.getString("mn_code"), otherRow.getString("main_code"),
                            otherRow.getString("mtrl_code"), overQty, totalMainOutQty, moMainMnQty);

                } else {
                    final BigDecimal substratMnQty = NumberUtils.subtract(moMainMnQty, totalMainOutQty);
                    this.addQtyToRow(mainQtyRow, "other_mo_over_qty", substratMnQty.negate());
                    logger.debug("无当前物料，合并工单：{}，主料：{}，共用料：{}，超发数：{} = {} - {}(备料数-需求数)",
                            otherRow.getString("mn_code"), otherRow.getString("main_code"),
                            otherRow.getString("mtrl_code"), substratMnQty.negate(), totalMainOutQty,
                            moMainMnQty);
                }
            }

        });

        // The exception above guarantees a base row. Unlike the non-group variant, the current
        // main's own demand and issue are read from the maps. When over-issued, the excess is
        // capped by this material's own issue: demand 100, issue 130 and material issue 20 give
        // 120.
        final DataRow curMoRow = curMoMainMnList.get(0);
        final String curMoMainKey = this.getKey(curMoRow,
                new String[] { "mn_code", "main_code" });

        BigDecimal curMoMainOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow,
                curMoMainKey);

        BigDecimal curMoMainMnQty = this.getNumberOrDefaultZero(mnMtrlRelDataRow,
                curMoMainKey);

        if (NumberUtils.greater(curMoMainOutQty, curMoMainMnQty)) {
            // 超发时，超发数不超过当前物料的出库数
            final String curMoMtrlOutQtyKey = this.getKey(params,
                    new String[] { "mo_code", "main_code", "mtrl_code" });
            final BigDecimal curMoMtrlOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow,
                    curMoMtrlOutQtyKey);
            final BigDecimal curMoOverQty = NumberUtils.subtract(curMoMainOutQty, curMoMainMnQty)
                    .min(curMoMtrlOutQty);

            curMoMainOutQty = NumberUtils.add(curMoMainMnQty, curMoOverQty);
        }

        logger.debug("当前工单：{}，主料：{}，需求数：{}，出库数：{}", curMoRow.getString("mn_code"),
                curMoRow.getString("main_code"), curMoMainMnQty, curMoMainOutQty);
        final BigDecimal finalOverSkuQty = DataRowUtils.getNumericOrDef(mainQtyRow,
                "other_mo_over_sku_qty", BigDecimal.ZERO).max(BigDecimal.ZERO);
        final BigDecimal finalMnQty = DataRowUtils.getNumericOrDef(mainQtyRow,
                "other_mo_mn_sku_qty", BigDecimal.ZERO);

        // finalMaxNeedQty feeds only the logs; max_need_qty and out_qty hold its two sides.
        final BigDecimal finalMaxNeedQty = NumberUtils.subtract(
                NumberUtils.add(curMoMainMnQty, finalMnQty),
                NumberUtils.add(curMoMainOutQty, finalOverSkuQty));

        result.setNumeric("max_need_qty", NumberUtils.add(curMoMainMnQty, finalMnQty));
        result.setNumeric("out_qty", NumberUtils.add(curMoMainOutQty, finalOverSkuQty));

        // The totals add the demand of other-order mains that hold the requested material+SKU, and
        // their settled issue plus the clamped net over-issue of all mergeable mains.
        result.setNumeric("total_mtrl_mn_qty",
                NumberUtils.add(curMoMainMnQty,
                        DataRowUtils.getNumericOrDef(mainQtyRow,
                                "total_main_mn_qty", BigDecimal.ZERO)));

        final BigDecimal finalOverQty = DataRowUtils
                .getNumericOrDef(mainQtyRow, "other_mo_over_qty", BigDecimal.ZERO)
                .max(BigDecimal.ZERO);
        result.setNumeric("total_mtrl_out_qty",
                NumberUtils.add(curMoMainOutQty,
                        DataRowUtils.getNumericOrDef(mainQtyRow, "total_main_out_qty",
                                BigDecimal.ZERO),
                        finalOverQty));

        if (hasCurMtrlMainRow.isEmpty()) {
            logger.debug("当前备料物料:{}为非共用料，剩余需求数：{}", params.getString("mtrl_code"), finalMaxNeedQty);
        } else {
            logger.debug("当前备料物料:{}为共用料，剩余需求数：{}", params.getString("mtrl_code"), finalMaxNeedQty);

        }
        logger.debug("共用料剩余需求数：{}", finalMaxNeedQty);

        // 当前物料+SKU无主替料关系时，以物料+SKU重新汇总需求数与出库数
        if (!tempMtrlSkuOneRow.isEmpty()) {
            // Material+SKU figures are rebuilt from exact keys: this order's own demand and issue
            // for the key plus the other orders' sums. These replace the main-level values written
            // above; own 40/10 plus others 60/25 give 100 and 35.
            logger.debug("不指定物料需求且合并工单，当前物料SKU无主替料关系，以物料+SKU重新汇总计算需求数。");
            // Both temp keys are written together by addQtyToRow, so neither is missing once the
            // row is non-empty.
            final BigDecimal otherMoMtrlSkuMnQty = tempMtrlSkuOneRow
                    .getNumeric("temp_mtrl_sku_mn_qty");
            final BigDecimal otherMoMtrlSkuOutQty = tempMtrlSkuOneRow
                    .getNumeric("temp_mtrl_sku_out_qty");

            final String curKey = this.getKey(params,
                    new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
            final BigDecimal curMoMtrlSkuMnQty = this.getNumberOrDefaultZero(mnMtrlRelDataRow,
                    curKey);
            final BigDecimal curMoMtrlSkuOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow,
                    curKey);

            logger.debug("当前物料SKU需求数：{},出库数：{}，可合并其它物料需求数：{}，出库数：{}",
                    curMoMtrlSkuMnQty, curMoMtrlSkuOutQty, otherMoMtrlSkuMnQty, otherMoMtrlSkuOutQty);

            result.setNumeric("max_need_qty",
                    NumberUtils.add(curMoMtrlSkuMnQty, otherMoMtrlSkuMnQty));
            result.setNumeric("out_qty",
                    NumberUtils.add(curMoMtrlSkuOutQty, otherMoMtrlSkuOutQty));
        }
    }

    // 指定物料，合并工单,返回：同物料+SKU需求数、已出库数，同物料总需求数、已出库数
    private void getMoMtrlMpInfoForYY(final DataRow params, List<DataRow> moMnMtrlList,
            final DataRow result) {

        // 其它工单可合并的物料
        final List<DataRow> otherMoMainMnList = new ArrayList<DataRow>();
        // 本工单当前主料下的同物料
        final List<DataRow> curMoMainMnList = new ArrayList<DataRow>();

        // With specified-material need inside an order group, this order's rows for the current
        // main and material are merged with other orders' mergeable rows of the same material+SKU.
        // Demand and issue are summed directly, without per-main settlement, into the material+SKU
        // figures and into the wider totals.
        final String thisKey = this.getKey(params,
                new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
        final String moMainMtrlQtyKey = this.getKey(params,
                new String[] { "mo_code", "main_code", "mtrl_code" });

        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        final DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);
        // Stored by getMpworkSkuAttr earlier in calcMoMtrlMaxNeedMpQtyCommon.
        final DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);

        for (final DataRow row : moMnMtrlList) {
            // 排除不可合并的物料
            boolean isNotMerge = false;

            final String reworkSkuKey = this.getKey(row,
                    new String[] { "mn_code", "mtrl_code", "sku_code" });
            // SKU类型包含前加工时不合并
            if (mpworkSkuDataRow.existsAndNotEmpty(reworkSkuKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}", row.getString("mtrl_code"),
                        row.getString("sku_code"), CoreUtils.objectToJson(row));
                isNotMerge = true;
            }

            // 需求表明确标识物料不合并
            final String moMainNotMergeKey = this.getKey(row, new String[] { "mn_code", "main_code" },
                    "not_merge");
            if ("y".equals(this.getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                isNotMerge = true;
            }

            // PCB、辅材物料且工单生产面非整体时，不允许合并
            if ((4 == row.getInt("mtrl_spcl") || 5 == row.getInt("mtrl_spcl"))
                    && !this.isEqualsBomSide(params, row.getString("mo_code"), 0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}",
                        CoreUtils.objectToJson(row));
                isNotMerge = true;
            }

            // 主料下存在多个物料（主替料关系）时不合并
            final String moMtrlGrpKey = this.getKey(row,
                    new String[] { "mn_code", "main_code" }, "mtrl_grp");
            // mtrl_grp lists the distinct materials under an order+main. setMnMtrlRelationData
            // fills it only when mo_grp is set, which holds on this path. More than one material
            // blocks the merge.
            List<String> mtrlCodes = new ArrayList<String>();
            if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                mtrlCodes = mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
            }
            if (mtrlCodes.size() > 1) {
                logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                isNotMerge = true;
            }

            final String curKey = this.getKey(row,
                    new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" });

            if (curKey.equals(thisKey) && isNotMerge) {
                logger.debug("当前工单主料：{}，物料：{},不合并其它工单。", params.getString("main_code"),
                        params.getString("mtrl_code"));
                this.getMoMtrlMpInfoForYN(params, moMnMtrlList, result);
                return;

            }

            // Rows of this order never become candidates. They are kept as base rows when main and
            // material match, whatever their SKU.
            if (!StringUtils.equals(params.getString("mo_code"), row.getString("mn_code"))) {
                // 合并其它工单数据
                if (!isNotMerge) {
                    otherMoMainMnList.add(row);
                }

            } else {
                final String thisMoMainMtrlQtyKey = this.getKey(row,
                        new String[] { "mo_code", "main_code", "mtrl_code" });
                if (thisMoMainMtrlQtyKey.equals(moMainMtrlQtyKey)) {
                    curMoMainMnList.add(row);
                }
            }
        }
        if (otherMoMainMnList.isEmpty()) {
            logger.debug("当前工单主料：{}，物料：{},不合并其它工单-NULL。", params.getString("main_code"),
                    params.getString("mtrl_code"));
            this.getMoMtrlMpInfoForYN(params, moMnMtrlList, result);
            return;
        }

        // 本工单同物料+SKU的需求数、出库数
        BigDecimal curMoMnQty = this.getNumberOrDefaultZero(mnMtrlRelDataRow, thisKey);
        // Base figures: this order's exact material+SKU for max_need_qty and out_qty, and
        // main+material for the totals.
        BigDecimal curMoOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, thisKey);
        // 本工单同物料的需求数、出库数
        BigDecimal curMoMainMtrlMnQty = this.getNumberOrDefaultZero(mnMtrlRelDataRow,
                moMainMtrlQtyKey);

        BigDecimal curMoMainMtrlOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow,
                moMainMtrlQtyKey);

        // 按主料统计总数时，改用主料的需求数、出库数
        if (params.existsAndNotEmpty("is_use_main_qty_calc")
                && "y".equals(params.getString("is_use_main_qty_calc"))) {
            // is_use_main_qty_calc = y widens the totals from main+material to the whole main, as
            // getMoMtrlMpInfoForYN does.
            final String moMainQtyKey = this.getKey(params, new String[] { "mo_code", "main_code" });
            curMoMainMtrlMnQty = this.getNumberOrDefaultZero(mnMtrlRelDataRow, moMainQtyKey);
            curMoMainMtrlOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainQtyKey);
        }

        logger.debug("当前工单主料：{}，物料：{},需求数量：{}，已出库数：{}", params.getString("main_code"),
                params.getString("mtrl_code"), curMoMnQty, curMoOutQty);

        // 叠加其它工单相同物料+SKU的需求数、出库数
        final String thisMpMtrlSkuKey = this.getKey(params, new String[] { "mtrl_code", "sku_code" });
        // Each base row is paired with every candidate of the same material+SKU. Totals take every
        // match, while max_need_qty and out_qty take only matches equal to the requested
        // material+SKU. Example: base A 30/5 and a base B row, with candidates A 20/0 and B 10/2,
        // give max_need 50 and out 5, and the totals gain 30 and 2.
        for (final DataRow curMoRow : curMoMainMnList) {

            final String mtrlSkuKey = this.getKey(curMoRow, new String[] { "mtrl_code", "sku_code" });
            for (final DataRow otherRow : otherMoMainMnList) {

                final String mtrlSkuMergeKey = this.getKey(otherRow,
                        new String[] { "mtrl_code", "sku_code" });

                if (StringUtils.equals(mtrlSkuKey, mtrlSkuMergeKey)) {
                    final String otherKey = this.getKey(otherRow,
                            new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" });
                    final BigDecimal otherMoMnQty = mnMtrlRelDataRow.getNumeric(otherKey);
                    final BigDecimal otherMoOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow,
                            otherKey);

                    if (thisMpMtrlSkuKey.equals(mtrlSkuMergeKey)) {
                        curMoMnQty = NumberUtils.add(curMoMnQty, otherMoMnQty);
                        curMoOutQty = NumberUtils.add(curMoOutQty, otherMoOutQty);
                    }

                    curMoMainMtrlMnQty = NumberUtils.add(curMoMainMtrlMnQty, otherMoMnQty);
                    curMoMainMtrlOutQty = NumberUtils.add(curMoMainMtrlOutQty, otherMoOutQty);

                    logger.debug("合并工单：{}，主料：{}，物料：{},需求数量：{}，已出库数：{}", otherRow.getString("mn_code"),
                            otherRow.getString("main_code"), otherRow.getString("mtrl_code"),
                            otherMoMnQty, otherMoOutQty);
                }
            }
        }

        result.setNumeric("max_need_qty", curMoMnQty);
        result.setNumeric("out_qty", curMoOutQty);

        result.setNumeric("total_mtrl_mn_qty", curMoMainMtrlMnQty);
        result.setNumeric("total_mtrl_out_qty", curMoMainMtrlOutQty);

    }

    // 判断工单生产面是否与指定值一致
    private boolean isEqualsBomSide(final DataRow params, final String moCode,
            final int bomSide) {
        // Reads the per-order side map that getAllMoStdCyData put into params, so that call must
        // come first.
        final DataRow bomSideRow = params.getObject("bom_side_row", DataRow.class);
        if (bomSide == bomSideRow.getInt(moCode)) {
            return true;
        }
        return false;
    }

    // 批量获取工单的标准周期
    private DataRow getAllMoStdCyData(final DataRow params) {

        // For each order in temp_mo, collects std_cy into the returned row and a board side into
        // bom_side_row in params. The side is 0 when phase_type is 1 (an absent phase_type counts
        // as 2) or when the order has no wplan_code; otherwise it is bs_mo_smt.bom_side, zero if
        // missing. The left join keeps orders without a bs_mo_smt row.
        final StringBuilder query = new StringBuilder();
        this.addTempQuerySql(params, query);
        query.append(
                "select temp_mo.wplan_code,bs_mo_sched.mo_code,bs_mo_sched.std_cy,bs_mo_smt.bom_side from bs_mo_sched\n");
        query.append(
                "inner join temp_mo on temp_mo.org_code=bs_mo_sched.org_code and bs_mo_sched.mo_code =temp_mo.mo_code\n");
        query.append(
                "left join bs_mo_smt on temp_mo.org_code=bs_mo_smt.org_code and bs_mo_smt.mo_code =temp_mo.mo_code\n");

        final DataTable dataTable = this.masterDaoHelper.select(query.toString(), params);

        final DataRow stdCyRow = CaseSensitiveDataRowImpl.create();
        // 批量获取工单的生产面
        final DataRow bomSideRow = CaseSensitiveDataRowImpl.create();
        dataTable.forEach((row) -> {
            stdCyRow.setNumeric(row.getString("mo_code"), row.getNumeric("std_cy"));

            if (1 == (DataRowUtils.getIntOrDef(params, "phase_type", 2))) {
                bomSideRow.setObject(row.getString("mo_code"), 0);
            } else if (row.notExistsOrIsEmpty("wplan_code")) {
                bomSideRow.setObject(row.getString("mo_code"), 0);
            } else {
                bomSideRow.setObject(row.getString("mo_code"), this.getNumberOrDefaultZero(row, "bom_side"));
            }
        });
        params.setObject("bom_side_row", bomSideRow);
        return stdCyRow;
    }

    /**
     * Single-order rules without specified-material need, working at main level. With a SKU, it
     * first checks whether any main holding the current material also holds another material. If
     * none does, the material+SKU figures of getMoMtrlMpInfoForYN are used instead.
     */
    private void getMoMtrlMpInfoForNN(final DataRow params, List<DataRow> moMnMtrlList,
            final DataRow result) {

        // 指定了SKU时，判断含当前物料的主料下是否还有其它物料
        if (params.existsAndNotEmpty("sku_code")) {

            final DataRow curMtrlSkuMmRow = CaseSensitiveDataRowImpl.create();
            for (final DataRow row : moMnMtrlList) {
                if (StringUtils.equals(row.getString("mtrl_code"),
                        params.getString("mtrl_code"))) {

                    curMtrlSkuMmRow.setString(
                            this.getKey(row, new String[] { "mn_code", "main_code" }), "y");
                }
            }

            for (final DataRow row : moMnMtrlList) {
                if (curMtrlSkuMmRow.existsAndNotEmpty(
                        this.getKey(row, new String[] { "mn_code", "main_code" }))) {
                    if (!StringUtils.equals(row.getString("mtrl_code"),
                            params.getString("mtrl_code"))) {
                        params.setString("has_mtrl_sku_one", "n");
                    }
                }
            }

            // has_mtrl_sku_one may already be n from getMoMtrlMpInfoForNY, which checks the
            // unfiltered list; this branch is then skipped even if this list alone would not set
            // the flag.
            if (params.notExists("has_mtrl_sku_one")) {
                // 主料下只有当前物料时，按指定物料处理
                this.getMoMtrlMpInfoForYN(params, moMnMtrlList, result);
                return;
            }

        }

        final String thisKey = this.getKey(params,
                new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        final DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);

        for (final DataRow row : moMnMtrlList) {
            final String curKey = this.getKey(row,
                    new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" });

            // Only the row with the exact order+main+material+SKU key is used. If none matches,
            // result is left untouched and the caller reads zeros.
            if (curKey.equals(thisKey)) {

                // 按主料取需求数、出库数
                final String moMainQtyKey = this.getKey(row, new String[] { "mn_code", "main_code" });
                // max_need_qty and out_qty here are main-level figures, not material-level.
                result.setNumeric("max_need_qty",
                        mnMtrlRelDataRow.getNumeric(moMainQtyKey));

                result.setNumeric("out_qty",
                        this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainQtyKey));

                // 判断主料是否有超发
                final BigDecimal curMoMainMnQty = mnMtrlRelDataRow.getNumeric(moMainQtyKey);

                BigDecimal curMoMainOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow,
                        moMainQtyKey);

                // Main-level over-issue is charged only up to what this material issued: demand
                // 100, issue 130 and a material issue of 20 give total out 120. The unclipped 130
                // stays in out_qty.
                if (NumberUtils.greater(curMoMainOutQty, curMoMainMnQty)) {
                    // 超发时，超发数不超过当前物料的出库数
                    final String curMoMtrlOutQtyKey = this.getKey(row,
                            new String[] { "mn_code", "main_code", "mtrl_code" });
                    final BigDecimal curMoMtrlOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow,
                            curMoMtrlOutQtyKey);

                    final BigDecimal curMoOverQty = NumberUtils
                            .subtract(curMoMainOutQty, curMoMainMnQty)
                            .min(curMoMtrlOutQty);
                    curMoMainOutQty = NumberUtils.add(curMoMainMnQty, curMoOverQty);

                }

                result.setNumeric("total_mtrl_mn_qty", curMoMainMnQty);
                result.setNumeric("total_mtrl_out_qty", curMoMainOutQty);

                return;
            }
        }

    }

    /**
     * Single-order rules with exact material+SKU figures. max_need_qty and out_qty come from the
     * order+main+material+SKU key. Totals come from main+material when specified-material need is
     * on and is_use_main_qty_calc is not y, and from the whole main otherwise. result is untouched
     * when no row matches.
     */
    private void getMoMtrlMpInfoForYN(final DataRow params, List<DataRow> moMnMtrlList,
            final DataRow result) {

        final String thisKey = this.getKey(params,
                new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });
        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        final DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);
        final boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);
        for (final DataRow row : moMnMtrlList) {

            final String curKey = this.getKey(row,
                    new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" });

            if (curKey.equals(thisKey)) {

                // 按主料+物料+SKU取需求数、出库数
                final String moMainMtrlSkuQtyKey = this.getKey(row,
                        new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" });

                result.setNumeric("max_need_qty",
                        mnMtrlRelDataRow.getNumeric(moMainMtrlSkuQtyKey));

                result.setNumeric("out_qty",
                        this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey));

                final boolean isUseMainQty = params.existsAndNotEmpty("is_use_main_qty_calc")
                        && "y".equals(params.getString("is_use_main_qty_calc"));

                if (isPointMtrlNeed && !isUseMainQty) {
                    final String moMainMtrlQtyKey = this.getKey(row,
                            new String[] { "mn_code", "main_code", "mtrl_code" });

                    result.setNumeric("total_mtrl_mn_qty",
                            mnMtrlRelDataRow.getNumeric(moMainMtrlQtyKey));
                    result.setNumeric("total_mtrl_out_qty",
                            this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlQtyKey));
                } else { // 按主料统计总数
                    final String moMainQtyKey = this.getKey(row,
                            new String[] { "mn_code", "main_code" });

                    result.setNumeric("total_mtrl_mn_qty",
                            mnMtrlRelDataRow.getNumeric(moMainQtyKey));

                    result.setNumeric("total_mtrl_out_qty",
                            this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainQtyKey));
                }

                return;
            }
        }

    }

    // 统计工单物料出库信息
    private void screenMnLpnOutDataTable(final DataRow params, final DataTable mnLpnOutDataTable) {

        mnLpnOutDataTable.forEach((row) -> {

            // Overwriting mo_code with mn_code makes the issue keys, built from mo_code, line up
            // with demand keys built from mn_code.
            row.setString("mo_code", row.getString("mn_code"));

            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code"); // 如果物料不使用sku,则sku设置为null
            }
            this.setMoMtrlOutRelationData(params, row);
        });
    }

    /**
     * Issued quantity is lpn_init_qty minus bk_qty, so 500 and 120 give 380. It is added at three
     * levels: order+main+material+SKU, order+main+material and order+main. The map lives in params
     * under mo_mtrl_out_rel_data and is created on first use.
     */
    private void setMoMtrlOutRelationData(final DataRow params, final DataRow row) {

        final String key = "mo_mtrl_out_rel_data";
        DataRow moMtrlOutRelDataRow = CaseSensitiveDataRowImpl.create();
        if (params.exists(key)) {
            moMtrlOutRelDataRow = params.getObject(key, DataRow.class);
        } else {
            params.setObject(key, moMtrlOutRelDataRow);
        }

        final BigDecimal outQty = NumberUtils.subtract(row.getNumeric("lpn_init_qty"),
                row.getNumeric("bk_qty"));

        row.setNumeric("out_qty", outQty);

        // 工单+主料+物料+SKU
        final String moMtrlSkuOutQtyKey = this.getKey(row,
                new String[] { "mo_code", "main_code", "mtrl_code", "sku_code" });

        this.addQtyToRow(moMtrlOutRelDataRow, moMtrlSkuOutQtyKey, outQty);
        // 工单+主料+物料
        final String moMtrlOutQtyKey = this.getKey(row,
                new String[] { "mo_code", "main_code", "mtrl_code" });

        this.addQtyToRow(moMtrlOutRelDataRow, moMtrlOutQtyKey, outQty);
        // 工单+主料
        final String moMainOutQtyKey = this.getKey(row, new String[] { "mo_code", "main_code" });

        this.addQtyToRow(moMtrlOutRelDataRow, moMainOutQtyKey, outQty);
    }

    /**
     * Creates the shared issue map on demand, so readers get an empty map, and thus zero
     * quantities, when no LPN row exists.
     */
    private DataRow getMoMtrlOutRelationData(final DataRow params) {
        final String key = "mo_mtrl_out_rel_data";
        if (params.notExists(key)) {
            params.setObject(key, CaseSensitiveDataRowImpl.create());
        }
        return params.getObject(key, DataRow.class);
    }

    /**
     * Loads every LPN row of the orders in temp_mo (the single order or its whole group), joined
     * to bs_mtrl for is_use_sku. The query filters on no LPN status column, so every such row is
     * counted as issued.
     */
    private DataTable getAllMoMtrlOutData(final DataRow params) {

        final StringBuilder query = new StringBuilder();
        this.addTempQuerySql(params, query);

        query.append(
                "select bs_mn_lpn.mn_inc ,bs_mn_lpn.org_code ,bs_mn_lpn.mn_code ,bs_mn_lpn.mn_src_type ,bs_mn_lpn.mn_out_by\n");
        query.append(",bs_mn_lpn.lpn_id ,bs_mn_lpn.lpn ,bs_mn_lpn.main_code,bs_mn_lpn.is_main,bs_mn_lpn.mtrl_code ,bs_mn_lpn.sku_code ,bs_mn_lpn.lotno \n");
        query.append(",bs_mn_lpn.lpn_mp_stat ,bs_mn_lpn.lpn_out_stat ,bs_mn_lpn.lpn_init_qty ,bs_mn_lpn.bk_qty,bs_mn_lpn.remain_qty\n");
        query.append(",bs_mn_lpn.wp_code ,bs_mn_lpn.wu_code ,bs_mn_lpn.dev_code ,bs_mn_lpn.sub_code ,bs_mn_lpn.pos_code \n");
        query.append(",bs_mtrl.mg_type ,bs_mtrl.is_use_sku,bs_mtrl.mtrl_spcl\n");
        query.append("from bs_mn_lpn\n");
        query.append(
                "inner join temp_mo on temp_mo.org_code=bs_mn_lpn.org_code and bs_mn_lpn.mn_code =temp_mo.mo_code\n");
        query.append(
                "inner join bs_mtrl on bs_mn_lpn.org_code =bs_mtrl.org_code and bs_mn_lpn.mtrl_code =bs_mtrl.mtrl_code\n");

        final DataTable dataTable = this.masterDaoHelper.select(query.toString(), params);
        return dataTable;
    }

    // 是否是工单组
    private boolean isMoGrp(final DataRow params) {
        // Group membership is just a non-empty mo_grp copied from bs_mo.
        return params.existsAndNotEmpty("mo_grp");
    }

    // 查询工单主替物料
    private List<DataRow> getMoMainMnMtrlDt(final DataRow params) {

        // is_mp_save_query is present only for the duration of getAllMoMnMtrlDt; it is removed
        // right after, so later queries on params do not see it.
        params.setString("is_mp_save_query", "y");
        final DataTable mnMtrlDataTable = this.wmsMnMpCountService.getAllMoMnMtrlDt(params);

        params.remove("is_mp_save_query");

        final boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);

        final DataRow repeatMtrlRow = CaseSensitiveDataRowImpl.create();
        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        // The filter has side effects. It normalises each row, stores the main's dosage (even for
        // rows dropped afterwards), and updates the integer and demand maps. Only then does it
        // drop duplicates, so a duplicate row still adds its mn_qty and supplier to the demand
        // map.
        final List<DataRow> moMnMtrlDtList = mnMtrlDataTable.stream().filter((row) -> {

            row.setString("mo_code", row.getString("mn_code"));

            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code"); // 如果物料不使用sku,则sku设置为null
            }

            // 记录工单主料的用量
            final String moMainDosageKey = this.getKey(row,
                    new String[] { "mn_code", "main_code" }, "dosage");
            if (this.isMain(row)) {

                // The dosage is stored under a dosage-prefixed order+main key in the shared demand
                // map whenever isMain accepts the row.
                mnMtrlRelDataRow.setNumeric(moMainDosageKey, row.getNumeric("dosage"));
            }

            final String key = this.getKey(row,
                    new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" });

            // Rows with tn_qty_s at or below zero are dropped. With specified-material need, rows
            // with non-positive tn_qty or mn_qty are dropped too, before they reach the demand
            // map.
            if (NumberUtils.lessEqual(row.getNumeric("tn_qty_s"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表tn_qty_s:{}<=0,data:{}",
                        row.getString("tn_qty_s"), CoreUtils.objectToJson(row));
                return false;
            }

            if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表tn_qty:{}<=0,data:{}",
                        row.getString("tn_qty"), CoreUtils.objectToJson(row));
                return false;
            }

            if (isPointMtrlNeed && NumberUtils.lessEqual(row.getNumeric("mn_qty"), BigDecimal.ZERO)) {
                logger.debug("删除：物料表mn_qty:{}<=0,data:{}",
                        row.getString("mn_qty"), CoreUtils.objectToJson(row));
                return false;
            }

            // 记录整数物料标识及需求关系
            this.setIntegerMtrlData(params, row);
            this.setMnMtrlRelationData(params, row);
            // 同一工单+主料+物料+SKU只保留一行
            if (repeatMtrlRow.exists(key)) {
                return false;
            }
            // The first row of each exact key survives; the resulting list is what the calculators
            // iterate.
            repeatMtrlRow.setString(key, "y");
            return true;
        }).collect(Collectors.toList());

        return moMnMtrlDtList;
    }

    // 记录需求表主料、物料、SKU对应的需求数及供应商
    private void setMnMtrlRelationData(final DataRow params, final DataRow row) {
        // Adds the row's mn_qty at the order+main, order+main+material and order+main+material+SKU
        // keys in the shared mn_mtrl_rel_data map. Two SKU rows of 30 and 20 under one main give
        // 50 at the main and material keys, and 30 and 20 at the SKU keys.
        final String key = "mn_mtrl_rel_data";
        DataRow mnMtrlRelDataRow = CaseSensitiveDataRowImpl.create();
        if (params.exists(key)) {
            mnMtrlRelDataRow = params.getObject(key, DataRow.class);
        } else {
            params.setObject(key, mnMtrlRelDataRow);
        }
        final BigDecimal mnQty = row.getNumeric("mn_qty");
        // 记录主料需求数
        final String moMainQtyKey = this.getKey(row, new String[] { "mn_code", "main_code" });
        this.addQtyToRow(mnMtrlRelDataRow, moMainQtyKey, mnQty);

        // 主料+物料
        final String moMainMtrlQtyKey = this.getKey(row,
                new String[] { "mn_code", "main_code", "mtrl_code" });

        this.addQtyToRow(mnMtrlRelDataRow, moMainMtrlQtyKey, mnQty);
        // 主料+物料+sku
        final String moMainMtrlSkuQtyKey = this.getKey(row,
                new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" });

        this.addQtyToRow(mnMtrlRelDataRow, moMainMtrlSkuQtyKey, mnQty);

        // 工单组时记录主料下的物料列表
        if (params.existsAndNotEmpty("mo_grp")) {
            // Only for groups: keeps a list of distinct material codes per order+main (mtrl_grp)
            // and the not_merge flag, both read by the group calculators.
            final String moMtrlGrpKey = this.getKey(row,
                    new String[] { "mn_code", "main_code" }, "mtrl_grp");
            List<String> mtrlCodes = new ArrayList<String>();
            if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                mtrlCodes = mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
            } else {
                mnMtrlRelDataRow.setObject(moMtrlGrpKey, mtrlCodes);
            }
            if (!mtrlCodes.contains(row.getString("mtrl_code"))) {
                mtrlCodes.add(row.getString("mtrl_code"));
            }

            // 记录需求表明确标识物料不合并
            if ("y".equals(row.getString("not_merge"))) {
                final String moMainNotMergeKey = this.getKey(row,
                        new String[] { "mn_code", "main_code" }, "not_merge");
                mnMtrlRelDataRow.setString(moMainNotMergeKey, "y");
            }
        }

        // 供应商
        final String moSupKey = this.getKey(row,
                new String[] { "mn_code", "main_code", "mtrl_code", "sku_code" }, "sup_code");
        // Each row with a supplier appends its code after a comma on the exact key, so A then B
        // gives A,B.
        if (row.existsAndNotEmpty("sup_code")) {
            if (mnMtrlRelDataRow.existsAndNotEmpty(moSupKey)) {
                mnMtrlRelDataRow.setString(moSupKey,
                        mnMtrlRelDataRow.getString(moSupKey) + "," + row.getString("sup_code"));
            } else {
                mnMtrlRelDataRow.setString(moSupKey, row.getString("sup_code"));
            }
        }
    }

    /**
     * Returns the shared demand map, creating and storing it first if absent, so every caller
     * works on the same instance.
     */
    private DataRow getMnMtrlRelationDataRow(final DataRow params) {
        final DataRow mnMtrlRelDataRow = CaseSensitiveDataRowImpl.create();
        if (params.exists("mn_mtrl_rel_data")) {
            return params.getObject("mn_mtrl_rel_data", DataRow.class);
        } else {
            params.setObject("mn_mtrl_rel_data", mnMtrlRelDataRow);
            return params.getObject("mn_mtrl_rel_data", DataRow.class);
        }
    }

    /**
     * Prepends a temp_mo CTE of the organisation's bs_mo rows with is_cancel and is_over both n:
     * the whole group when mo_grp is set, else the single order. bof_date is the earliest
     * created_date over that set, computed by min() over(), and is repeated on every row.
     */
    private void addTempQuerySql(final DataRow params, final StringBuilder query) {
        query.append("with temp_mo as(\n");
        query.append(
                "    select org_code ,mo_code ,phase_code ,wplan_code ,erp_mo ,mo_type ,prod_code ,cust_code ,p_qty ,init_pbdate ,init_pedate \n");
        query.append(
                "    ,sup_code ,cal_res_type ,tp_code ,mo_stat ,mo_mp_stat ,mo_mp_bdate ,mo_mp_edate \n");
        query.append(
                "    ,mtrl_mp_stat ,mo_omtrl_type ,is_over ,mo_grp ,is_bonded ,is_prochk ,is_cancel \n");
        query.append(
                "    ,fl_rule ,rcv_type ,rcv_stat ,include_pos ,is_tf_lock ,is_complex_mo ,complex_mo_code \n");
        query.append(
                "    ,vm_store_code ,is_mtrlover ,label_temp_code\n");
        query.append("    ,min(created_date) over() bof_date from bs_mo where org_code =:org_code \n");

        if (params.existsAndNotEmpty("mo_grp")) {
            query.append("and mo_grp =:mo_grp\n");
        } else {
            query.append("and mo_code =:mo_code\n");
        }
        query.append("and is_cancel='n' and is_over='n'\n");
        query.append(")\n");
    }

    // 累加数量到指定key
    private void addQtyToRow(final DataRow row, final String key, final BigDecimal qty) {
        // A missing key counts as zero, so the first add just stores qty.
        row.setNumeric(key, NumberUtils.add(this.getNumberOrDefaultZero(row, key), qty));
    }

    private String getKey(final DataRow row, final String[] keys) {
        return getKey(row, keys, "");
    }

    // 根据row中指定列的值生成带前缀的key
    private String getKey(final DataRow row, final String[] keys, final String prefix) {
        // The prefix is plain string concatenation in front of BsUtils.getKey. It keeps marker
        // keys such as same, not, same_out, not_merge, mtrl_grp and dosage apart from the bare
        // quantity keys in the same map.
        return prefix + BsUtils.getKey(row, keys);
    }

    // 检测物料是否是主料
    private boolean isMain(final DataRow row) {
        if ("y".equals(row.getString("is_main"))
                && row.getString("main_code").equals(row.getString("main_code"))) {
            return true;
        }
        return false;
    }

    // 记录整数主料和整数物料标识
    private void setIntegerMtrlData(final DataRow params, final DataRow row) {
        // Tracks, per material code and per main code, whether tn_qty, nn_qty and dosage have all
        // been whole numbers so far. The first non-whole value marks both n. A material already
        // marked n is skipped, and y is written only where no mark exists, so n is never turned
        // back into y.
        DataRow integerMtrlRow = CaseSensitiveDataRowImpl.create();
        if (params.exists("integer_mtrl_row")) {
            integerMtrlRow = params.getObject("integer_mtrl_row", DataRow.class);
        } else {
            params.setObject("integer_mtrl_row", integerMtrlRow);
        }

        // Material and main codes share one map, kept apart by the mtrl_ and main_ prefixes.
        final String mtrlCodeKey = "mtrl_" + row.getString("mtrl_code");
        final String mainCodeKey = "main_" + row.getString("main_code");

        if ("n".equals(this.getStringOrDefaultBlank(integerMtrlRow, mtrlCodeKey))) {
            return;
        }

        // A value that differs from its long value, such as 2.5 against 2, marks both codes n and
        // ends the check.
        if (row.existsAndNotNull("tn_qty")
                && NumberUtils.notEqual(row.getNumeric("tn_qty"),
                        row.getNumeric("tn_qty").longValue())) {
            integerMtrlRow.setString(mtrlCodeKey, "n");
            integerMtrlRow.setString(mainCodeKey, "n");
            return;
        }
        if (row.existsAndNotNull("nn_qty")
                && NumberUtils.notEqual(row.getNumeric("nn_qty"),
                        row.getNumeric("nn_qty").longValue())) {
            integerMtrlRow.setString(mtrlCodeKey, "n");
            integerMtrlRow.setString(mainCodeKey, "n");
            return;
        }
        if (row.existsAndNotNull("dosage")
                && NumberUtils.notEqual(row.getNumeric("dosage"),
                        row.getNumeric("dosage").longValue())) {
            integerMtrlRow.setString(mtrlCodeKey, "n");
            integerMtrlRow.setString(mainCodeKey, "n");
            return;
        }
        if (integerMtrlRow.notExists(mtrlCodeKey)) {
            integerMtrlRow.setString(mtrlCodeKey, "y");

        }
        if (integerMtrlRow.notExists(mainCodeKey)) {
            integerMtrlRow.setString(mainCodeKey, "y");
        }
    }

    // 获取工单位置物料，按物料+SKU+批号拆分并带出需求数、供应商
    public List<DataRowImpl> getMoMtrllocAndLotnoTable(final DataRow params) {

        // Joins demand and options for one order+main. It builds, per material+SKU, a list of lot
        // numbers and, per main+material+SKU+lot, a quantity and supplier. It then turns each
        // location row into one row per lot number with mn_qty and sup_code filled in.
        StringBuilder query = new StringBuilder();
        query.append("select bs_mn_mtrl.global_id,bs_mn_mtrl.org_code ,bs_mn_mtrl.mn_code,bs_mn_mtrl.not_merge\n");
        query.append(
                ",bs_mn_mtrl.mtrl_code ,bs_mn_mtrl.dosage ,bs_mn_mtrl.nn_qty ,bs_mn_mtrl.tn_qty ,bs_mn_mtrl.nn_qty_s \n");
        query.append(",bs_mn_mtrl.tn_qty_s ,bs_mn_mtrl.is_main ,bs_mn_mtrl.main_code\n");
        query.append(
                ",bs_mn_mtrl.audit_uncmp_qty ,bs_mn_mtrl.audit_cmp_qty \n");
        query.append(
                ",bs_mn_opts.sku_mn_qty ,bs_mn_opts.lotno ,bs_mn_opts.sku_code ,bs_mn_opts.sku_grp_code ,bs_mn_opts.sub_seq ,bs_mn_opts.sup_code\n");
        query.append(",bs_mtrl.mg_type,bs_mtrl.is_use_sku,bs_mtrl.mtrl_spcl\n");
        query.append("from bs_mn_mtrl\n");

        query.append(
                "inner join bs_mo on bs_mo.org_code=bs_mn_mtrl.org_code and bs_mn_mtrl.mn_code =bs_mo.mo_code\n");
        query.append(
                "left join bs_mtrl on bs_mn_mtrl.org_code =bs_mtrl.org_code and bs_mn_mtrl.mtrl_code =bs_mtrl.mtrl_code\n");
        // Only option rows with sku_mn_qty above zero join. Without one, the option columns are
        // null and the row falls back to tn_qty.
        query.append(
                "left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq and bs_mn_opts.sku_mn_qty>0\n");

        query.append(
                "where bs_mn_mtrl.mn_code=:mo_code and bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.main_code=:main_code");

        final DataTable mnMtrlDataTable = this.masterDaoHelper.select(query.toString(), params);

        // 查询批号控制模式
        final int bsp131 = this.wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);

        final DataRow mtrlSkuLotnoRow = CaseSensitiveDataRowImpl.create();
        final DataRow supCodeRow = CaseSensitiveDataRowImpl.create();
        mnMtrlDataTable.forEach((row) -> {

            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code"); // 如果物料不使用sku,则sku设置为null
            }

            // When the lot-number control mode is 3, the lot is nulled, so all quantities for a
            // material+SKU collapse onto one null-lot key.
            if (3 == bsp131) {
                row.setNull("lotno");
            }

            // 按物料+SKU收集批号
            List<String> lotnos = new ArrayList<String>();
            final String key = this.getKey(row, new String[] { "mtrl_code", "sku_code" });
            if (mtrlSkuLotnoRow.exists(key)) {
                lotnos = mtrlSkuLotnoRow.getObject(key, List.class);
            } else {
                mtrlSkuLotnoRow.setObject(key, lotnos);
            }
            if (!lotnos.contains(row.getString("lotno"))) {
                lotnos.add(row.getString("lotno"));
            }

            final String mtrlSkuLotnoKey = this.getKey(row,
                    new String[] { "main_code", "mtrl_code", "sku_code", "lotno" });
            // The supplier per lot key is overwritten by each row, so the last row read wins,
            // whereas quantities add up.
            supCodeRow.setString(mtrlSkuLotnoKey, this.getStringOrDefaultBlank(row, "sup_code"));

            // 有SKU需求数时取SKU需求数，否则取物料需求数
            if (row.existsAndNotNull("sku_mn_qty")) {
                // Two option rows with sku_mn_qty 40 and 60 for the same main, material, SKU and
                // lot give 100 at that key.
                this.addQtyToRow(mtrlSkuLotnoRow, mtrlSkuLotnoKey, row.getNumeric("sku_mn_qty"));
            } else {
                this.addQtyToRow(mtrlSkuLotnoRow, mtrlSkuLotnoKey, row.getNumeric("tn_qty"));
            }

        });

        // 查询工单线边配置
        query = new StringBuilder();
        query.append("select bs_mo_mtrlloc.mtrlloc_id ,bs_mo_mtrlloc.org_code ,bs_mo_mtrlloc.mo_code ,bs_mo_mtrlloc.wp_code \n");
        query.append(
                ",bs_mo_mtrlloc.pl_code ,bs_mo_mtrlloc.dev_code ,bs_mo_mtrlloc.sub_code ,bs_mo_mtrlloc.pos_code \n");
        query.append(
                ",bs_mo_mtrlloc.mtrl_code ,bs_mo_mtrlloc.main_code ,bs_mo_mtrlloc.is_main ,bs_mo_mtrlloc.dosage \n");
        query.append(
                ",bs_mo_mtrlloc.sku_code ,bs_mo_mtrlloc.pos_type,bs_mo_mtrlloc.fbl_cmp \n");
        query.append(
                ",bs_mtrl.mg_type,bs_mtrl.is_use_sku,bs_mtrl.mtrl_spcl\n");
        query.append(",bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc\n");
        query.append("from bs_mo_mtrlloc\n");
        query.append(
                "left join bs_mtrl on bs_mo_mtrlloc.org_code =bs_mtrl.org_code and bs_mo_mtrlloc.mtrl_code =bs_mtrl.mtrl_code\n");
        query.append(
                "inner join bs_mo on bs_mo.org_code=bs_mo_mtrlloc.org_code and bs_mo_mtrlloc.mo_code =bs_mo.mo_code\n");
        query.append(
                "where bs_mo_mtrlloc.mo_code=:mo_code and bs_mo_mtrlloc.org_code=:org_code and bs_mo_mtrlloc.main_code=:main_code \n");

        // Location filter: by position when pos_code is given (this also binds dev_code and
        // sub_code), else by device plus wp_code when dev_code is given, else the whole main.
        if (params.existsAndNotEmpty("pos_code")) {
            query.append(
                    "and bs_mo_mtrlloc.dev_code=:dev_code and bs_mo_mtrlloc.sub_code=:sub_code and bs_mo_mtrlloc.pos_code=:pos_code \n");
        } else if (params.existsAndNotEmpty("dev_code")) {
            query.append(
                    "and bs_mo_mtrlloc.dev_code=:dev_code and bs_mo_mtrlloc.wp_code=:wp_code \n");
        }

        final DataTable locDataTable = this.masterDaoHelper.select(query.toString(), params);
        final List<DataRowImpl> moMtrllocDtList = new ArrayList<DataRowImpl>();
        final DataRow existsRow = CaseSensitiveDataRowImpl.create();
        locDataTable.forEach((row) -> {

            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code"); // 如果物料不使用sku,则sku设置为null
            }
            final String key = this.getKey(row, new String[] { "mtrl_code", "sku_code" });

            if (mtrlSkuLotnoRow.exists(key)) {
                final List<String> lotnos = mtrlSkuLotnoRow.getObject(key, List.class);

                // existsRow spans all location rows, so a material+SKU+lot pair is emitted only
                // for the first location that carries it.
                for (final String lotno : lotnos) {
                    final String existsKey = key + "-" + lotno;
                    if (existsRow.exists(existsKey)) {
                        continue;
                    }
                    // Each emitted row copies every location column, then sets lotno, mn_qty and
                    // sup_code.
                    final DataRowImpl newRow = new DataRowImpl();
                    newRow.addAll(row);
                    newRow.setString("lotno", lotno);
                    final String mtrlSkuLotnoKey = this.getKey(newRow,
                            new String[] { "main_code", "mtrl_code", "sku_code", "lotno" });

                    newRow.setNumeric("mn_qty",
                            this.getNumberOrDefaultZero(mtrlSkuLotnoRow, mtrlSkuLotnoKey));
                    // 读取供应商
                    newRow.setString("sup_code", this.getStringOrDefaultBlank(supCodeRow, mtrlSkuLotnoKey));

                    moMtrllocDtList.add(newRow);
                    existsRow.setString(existsKey, "y");
                }
            } else {
                // Location materials without demand get one row with a null lot; mn_qty is zero
                // unless a null-lot key was recorded for them.
                final DataRowImpl newRow = new DataRowImpl();
                newRow.addAll(row);
                newRow.setNull("lotno");
                final String mtrlSkuLotnoKey = this.getKey(newRow,
                        new String[] { "main_code", "mtrl_code", "sku_code", "lotno" });

                newRow.setNumeric("mn_qty",
                        this.getNumberOrDefaultZero(mtrlSkuLotnoRow, mtrlSkuLotnoKey));
                // 读取供应商
                newRow.setString("sup_code", this.getStringOrDefaultBlank(supCodeRow, mtrlSkuLotnoKey));
                moMtrllocDtList.add(newRow);
            }
        });

        return moMtrllocDtList;
    }

    // 查询物料备料相关数据
    public DataTable getWmsSmtMoMpMtrlDtTableForMp(final DataRow params) {

        final DataRow newParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, newParams, new String[] { "org_code",
                "mn_code", "main_code", "mtrl_code", "phase_code" });

        if (newParams.existsAndNotEmpty("main_code")) {
            newParams.setString("select_main_code", newParams.getString("main_code"));
        }
        return this.wmsMnMpCountService.getWmsMnMpMtrlDtTable(params);
    }

    /**
     * 获取dataRow中value值，为null时，取空字符串。
     *
     * @param dataRow 数据行
     * @param columnCode 列编码
     * @return value值
     */
    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

    /**
     * 获取dataRow中数值，为null时，取0。
     *
     * @param dataRow 数据行
     * @param columnCode 列编码
     * @return value值
     */
    private static BigDecimal getNumberOrDefaultZero(final DataRow dataRow,
            final String columnCode) {
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }

}
