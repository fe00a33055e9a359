/*
 * Computes material demand and already-issued quantities for work orders. Demand comes from
 * bs_mn_mtrl rows and their bs_mn_opts options, and issues come from bs_mn_lpn rows, so a caller
 * can see how much of a material may still be prepared. Most paths query rows and normalise
 * sku_code and lotno, clearing sku_code when the material does not use skus and, in several
 * methods, lotno when the lot-control strategy value is 3 or mg_type is 2. They then sum
 * quantities into a case-sensitive DataRow used as a map keyed by BsUtils.getKey over chosen
 * columns, and read the sums back onto rows or into a result row. Issued quantity is computed
 * everywhere as lpn_init_qty minus bk_qty. In calcMoMtrlMaxNeedMpQty the sum maps are cached
 * inside a copy of the parameters, so screenMnLpnOutDataTable must fill the issue map before
 * screenMnMtrlDataTable and the shared-material calculation read it.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnMpCountService;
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
 * Keeps no per-request state in fields; every intermediate sum map is either local or stored
 * inside the params DataRow passed between methods.
 */
public class WmsNotImsMoCountService extends BaseService {
    private static final Logger logger = LoggerFactory.getLogger(WmsNotImsMoCountService.class);

    /**
     * Supplies the two strategy answers used throughout: the lot-number control mode, where 3
     * clears lotno, and the isPointMtrlNeed flag, which switches grouping from order/main keys to
     * material-only keys.
     */
    @Autowired
    private WmsStrategyService wmsStrategyService;

    @Autowired
    private WmsMnMpCountService wmsMnMpCountService;

    /**
     * 获取非IMS工单的所有物料
     *
     * @param params
     * @return
     */
    public DataTable getWmsMnMpMtrlDtTable(DataRow params) {
        // 可备物料
        DataTable mnMtrlDtDataTable = getMnMtrlDtTableDataForMp(params);
        // Returning the empty demand table here skips the issue-row query; otherwise the rows gain
        // out_qty, out_mtrl_qty and, outside isPointMtrlNeed mode, out_main_qty.
        if (mnMtrlDtDataTable.isEmpty()) {
            return mnMtrlDtDataTable;
        }
        // 已出库物料
        DataTable mnLpnDtDataTable = getBsMnLpnInfoForMp(params);
        // 设置已出库数
        setOutQtyInMnMtrlDtDataTableForMp(mnMtrlDtDataTable, mnLpnDtDataTable, params);
        // The same table instance is returned, its rows having been changed in place.
        return mnMtrlDtDataTable;
    }

    /**
     * 设置已出库数
     *
     * @param mnMtrlDtDataTable 可备物料表
     * @param mnLpnDtDataTable  已出库物料
     * @param params            参数
     */
    private void setOutQtyInMnMtrlDtDataTableForMp(DataTable mnMtrlDtDataTable, DataTable mnLpnDtDataTable, DataRow params) {
        // Passes the demand rows as the table's own row list, so the out quantities are written
        // straight into mnMtrlDtDataTable.
        setOutQtyInMnMtrlDtDataTableForMpBase(params, mnMtrlDtDataTable.getRows(), mnLpnDtDataTable);
    }

    /**
     * 可备物料表 计算出库数
     *
     * @param params          参数
     * @param mnMtrlList      需求物料明细
     * @param bsMnLpnTable    单据主料出料明细信息
     */
    private void setOutQtyInMnMtrlDtDataTableForMpBase(DataRow params, List<DataRowImpl> mnMtrlList,
                                                       DataTable bsMnLpnTable) {
        // Read here with the same params that getMnMtrlDtTableDataForMp used, so the issue rows
        // are normalised with the same strategy values as the demand rows; both sides must clear
        // the same columns or their keys would not meet.
        int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);

        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);

        // 待计算的数量数据
        DataRow outQtyRow = CaseSensitiveDataRowImpl.create();

        // 第一部分 主料已出库按批号数量统计起来
        if (bsMnLpnTable.isNotEmpty()) {
            bsMnLpnTable.forEach(lpnRow -> {
                // Clearing sku_code here, and lotno below, mirrors the demand-side normalisation
                // so keys built from both row kinds are comparable.
                if ("n".equals(lpnRow.getString("is_use_sku")) && lpnRow.existsAndNotEmpty("sku_code")) {
                    lpnRow.setString("sku_code", null);
                }
                if (3 == bsp131) {
                    // 忽略批号管理
                    lpnRow.setString("lotno", null);
                }
                if (2 == lpnRow.getInt("mg_type")) {
                    // 流水管理
                    lpnRow.setString("lotno", null);
                }
                // 计算已出库的数量
                BigDecimal outQty = NumberUtils.subtract(lpnRow.getNumeric("lpn_init_qty"), lpnRow.getNumeric("bk_qty"));
                // In isPointMtrlNeed mode quantities are pooled by material across all orders in
                // temp_mo; otherwise they stay scoped to mn_code and main_code.
                if (isPointMtrl) {
                    String key1;
                    key1 = getKey(lpnRow, new String[]{"mtrl_code", "sku_code", "lotno"});
                    setNumberValue(outQtyRow, key1, outQty);
                    key1 = getKey(lpnRow, new String[]{"mtrl_code", "sku_code"});
                    setNumberValue(outQtyRow, key1, outQty);
                    key1 = getKey(lpnRow, new String[]{"mtrl_code"});
                    setNumberValue(outQtyRow, key1, outQty);
                } else {
                    String key1;
                    // Four nested depths, from mn_code/main_code/mtrl_code/sku_code/lotno down to
                    // mn_code/main_code, so the same 42 lands in each of the four totals.
                    key1 = getKey(lpnRow, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code", "lotno"});
                    setNumberValue(outQtyRow, key1, outQty);
                    key1 = getKey(lpnRow, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
                    setNumberValue(outQtyRow, key1, outQty);
                    key1 = getKey(lpnRow, new String[]{"mn_code", "main_code", "mtrl_code"});
                    setNumberValue(outQtyRow, key1, outQty);
                    key1 = getKey(lpnRow, new String[]{"mn_code", "main_code"});
                    setNumberValue(outQtyRow, key1, outQty);
                }

            });

        }

        // Each demand row reads back the sum at the depth matching the columns it still carries
        // after normalisation.
        for (DataRowImpl mtrlRow : mnMtrlList) {
            // 获取 输出查询参数
            mtrlRow.setString("mo_code", mtrlRow.getString("mn_code"));

            if (isPointMtrl) {
                // 细料按物料统计出库数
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

                BigDecimal mtrlSkuOutQty = getNumberOrDefaultZero(outQtyRow, key);
                mtrlRow.setNumeric("out_qty", mtrlSkuOutQty);

                // out_mtrl_qty is always the material-wide total, independent of the sku or lot
                // chosen above.
                key = getKey(mtrlRow, new String[]{"mtrl_code"});
                BigDecimal mtrlOutQty = getNumberOrDefaultZero(outQtyRow, key);
                mtrlRow.setNumeric("out_mtrl_qty", mtrlOutQty);
            } else {
                // 获取已发 计算的出库数
                String key = getKey(mtrlRow, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code", "lotno"});
                if (mtrlRow.notExistsOrIsEmpty("lotno")) {
                    key = getKey(mtrlRow, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
                    if (mtrlRow.notExistsOrIsEmpty("sku_code")) {
                        key = getKey(mtrlRow, new String[]{"mn_code", "main_code", "mtrl_code"});
                    }
                } else {
                    if (mtrlRow.notExistsOrIsEmpty("sku_code")) {
                        key = getKey(mtrlRow, new String[]{"mn_code", "main_code", "mtrl_code", "lotno"});
                    }
                }
                BigDecimal mtrlSkuOutQty = getNumberOrDefaultZero(outQtyRow, key);
                mtrlRow.setNumeric("out_qty", mtrlSkuOutQty);

                // 获取主料物料出库数
                key = getKey(mtrlRow, new String[]{"mn_code", "main_code", "mtrl_code"});
                BigDecimal moMainMtrlOutQty = getNumberOrDefaultZero(outQtyRow, key);
                mtrlRow.setNumeric("out_mtrl_qty", moMainMtrlOutQty);

                // 获取主料出料数
                key = getKey(mtrlRow, new String[]{"mn_code", "main_code"});
                BigDecimal moMainOutQty = getNumberOrDefaultZero(outQtyRow, key);
                mtrlRow.setNumeric("out_main_qty", moMainOutQty);
            }
        }
    }

    /**
     * 获取主料出料信息
     *
     * @param params
     * @return 主料出料信息
     */
    private DataTable getBsMnLpnInfoForMp(DataRow params) {
        StringBuilder query = new StringBuilder();
        // The temp_mo CTE must come first in the text because the select below joins it; it limits
        // issue rows to active orders of the group or of the single order.
        addTempQuerySql(params, query);
        query.append("select bs_mn_lpn.mn_inc,bs_mn_lpn.mn_code,bs_mn_lpn.mtrl_code,bs_mn_lpn.main_code,bs_mn_lpn.lotno,bs_mn_lpn.sku_code,bs_mn_lpn.lpn_init_qty,bs_mn_lpn.bk_qty,bs_mtrl.mg_type,bs_mtrl.is_use_sku\n");
        query.append("from bs_mn_lpn\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mn_lpn.org_code and bs_mn_lpn.mn_code =temp_mo.mo_code\n");
        // Left join keeps issue rows whose material is missing from bs_mtrl; their is_use_sku is
        // then null, so the sku clearing above does not touch them.
        query.append("left join bs_mtrl on bs_mn_lpn.org_code =bs_mtrl.org_code and bs_mn_lpn.mtrl_code =bs_mtrl.mtrl_code\n");
        query.append("where bs_mn_lpn.org_code =:org_code\n");
        // 获取主料出料的信息
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);
        return dataTable;
    }

    /**
     * 获取可备的物料需求
     *
     * @param params 参数
     * @return 可备的物料需求表
     */
    private DataTable getMnMtrlDtTableDataForMp(DataRow params) {

        // 工单物料表
        DataTable dataTable = getMnMtrlDtTableDataForMpInit(params);

        // 批号控制模式，3 时忽略批号
        int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);

        // 是否细料
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);

        // 备料信息，需求数
        DataRow repeatRow = CaseSensitiveDataRowImpl.create();

        // 第一部 计算工单主料的主料数和主料物料数
        dataTable.forEach(row -> {
            // The queried values are kept in o_sku_code and o_lotno before normalisation, because
            // the next steps may null sku_code and lotno for key building.
            row.setString("o_sku_code", row.getString("sku_code"));
            row.setString("o_lotno", row.getString("lotno"));
            // 物料没有启用批次管理，批号设置为空
            if ("n".equals(row.getString("is_use_sku")) && row.existsAndNotEmpty("sku_code")) {
                row.setString("sku_code", null);
            }
            if (3 == bsp131) {
                // 忽略批号管理
                row.setString("lotno", null);
            }
            if (2 == row.getInt("mg_type")) {
                // 流水管理
                row.setString("lotno", null);
            }

            // Sums mn_qty per key; in isPointMtrlNeed mode the totals span every order in temp_mo
            // because mn_code is not part of the key.
            if (isPointMtrl) {
                // 细料
                String key;
                key = getKey(row, new String[]{"mtrl_code", "sku_code", "lotno"});
                setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
                key = getKey(row, new String[]{"mtrl_code"});
                setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
            } else {
                // 主料
                String key;
                // Example outside isPointMtrlNeed mode: rows (MO1, A, M, S1, L1, 5) and (MO1, A,
                // M, S2, no lot, 3) give 5 and 3 at their full keys, 8 at MO1/A/M, and 8 at MO1/A
                // unless other materials under A add more.
                key = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code", "lotno"});
                setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
                key = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"});
                setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
                key = getKey(row, new String[]{"mn_code", "main_code"});
                setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
            }
        });

        // The second pass writes the sums back; the repeat_ marker lets only the first row of a
        // mtrl_code/sku_code/lotno combination carry totals, so adding up rows does not count them
        // twice.
        dataTable.forEach(row -> {
            String key = getKey(row, new String[]{"mtrl_code", "sku_code", "lotno"});
            // The marker is written only in the isPointMtrlNeed branch, so outside that mode no
            // row is zeroed and each row receives the sums of its own keys.
            if (repeatRow.existsAndNotNull("repeat_" + key)) {
                // 已经统计了一次，主料统计数量改为0
                row.setNumeric("sku_mn_qty", BigDecimal.ZERO);

                // tn_qty and tn_qty_s are zeroed as well, so column totals over the table equal
                // the pooled sums.
                row.setNumeric("tn_qty", BigDecimal.ZERO);
                row.setNumeric("tn_qty_s", BigDecimal.ZERO);
            } else {
                if (isPointMtrl) {
                    // 第一次统计本物料，设置上统计数量
                    repeatRow.setInt("repeat_" + key, -1);

                    key = getKey(row, new String[]{"mtrl_code", "sku_code", "lotno"});
                    // sku需求数
                    row.setNumeric("sku_mn_qty", repeatRow.getNumeric(key));

                    // 物料需求数
                    row.setNumeric("tn_qty", repeatRow.getNumeric(key));
                    key = getKey(row, new String[]{"mtrl_code"});
                    // 物料总需求数
                    row.setNumeric("tn_qty_s", repeatRow.getNumeric(key));
                } else {
                    key = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code", "lotno"});
                    // sku需求数
                    row.setNumeric("sku_mn_qty", repeatRow.getNumeric(key));
                    key = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"});
                    // 主料下物料需求数
                    row.setNumeric("tn_qty", repeatRow.getNumeric(key));
                    key = getKey(row, new String[]{"mn_code", "main_code"});
                    // 主料总需求数
                    row.setNumeric("tn_qty_s", repeatRow.getNumeric(key));
                }
            }
        });

        return dataTable;
    }

    /**
     * 计算非IMS工单当前位置的物料的最大可备料数
     *
     * @param inParams 参数
     * @return 最大可备数
     */
    public DataRow calcMoMtrlMaxNeedMpQty(DataRow inParams) {
        // Works on a copy, so the keys this method adds, including the sum maps cached under
        // mn_mtrl_rel_data and mo_mtrl_out_rel_data, are set on the copy rather than on the
        // caller's row.
        DataRow params = DataRowImpl.create();
        params.addAll(inParams);

        logger.debug("excute 获取非IMS工单当前位置的物料的最大可备料数method:{}  ,start.", "calcMoMtrlMaxNeedMpQty");
        logger.debug("参数:{}  ", CoreUtils.objectToJson(params));

        // 要返回的结果，最大需求数和已发数
        DataRow result = DataRowImpl.create();
        // These zeros are what the caller receives for any figure the later steps do not set.
        result.setNumeric("total_mtrl_mn_qty", BigDecimal.ZERO);
        result.setNumeric("total_mtrl_out_qty", BigDecimal.ZERO);
        result.setNumeric("max_need_qty", BigDecimal.ZERO);
        result.setNumeric("out_qty", BigDecimal.ZERO);

        String[] params1 = new String[]{"org_code", "mo_code", "main_code", "mtrl_code"};
        // checkHelper validates org_code, mo_code, main_code and mtrl_code before any query; the
        // bs_mo and bs_mtrl rows are then fetched through checkHelper.checkData with the same
        // params.
        checkHelper.checkParams(params, params1, 3L);
        String tn = "bs_mo";
        DataRow bsMoRow = checkHelper.checkData(tn, params, 1L);

        // phase_code from the order row is copied into params for the later calls that receive
        // params.
        params.setString("phase_code", bsMoRow.getString("phase_code"));

        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        // For a material without sku use, sku_code is dropped so keys built from params line up
        // with demand and issue rows, where sku_code is cleared the same way.
        if ("n".equals(bsMtrlRow.getString("is_use_sku"))) {
            // 物料没启用物料批次管理
            params.setNull("sku_code");
        }

        // 标识为备料保存查询
        params.setString("is_mp_save_query", "y");

        // 获取本物料及主料下的所有多次出库物料需求信息
        DataTable mnMtrlDataTable = getAllMoMnMtrlDt(params);
        params.remove("is_mp_save_query");

        // 工单下所有物料的已出库数据
        DataTable mnLpnOutDataTable = getAllMoMtrlOutData(params);

        // 计算出库数
        screenMnLpnOutDataTable(params, mnLpnOutDataTable);

        // 计算最大需求数
        screenMnMtrlDataTable(params, mnMtrlDataTable, result);

        // 剩余需求数 = 最大的需求数-已出库数
        result.setNumeric("sub_mp_qty", NumberUtils.subtract(getNumberOrDefaultZero(result, "max_need_qty"),
                getNumberOrDefaultZero(result, "out_qty").max(BigDecimal.ZERO)));

        logger.debug("非IMS工单当前位置的物料的最大可备料数为:{} ,已出库数为：{},剩余可备料数：{} ",
                result.getNumeric("max_need_qty"), result.getNumeric("out_qty"), result.getNumeric("sub_mp_qty"));

        logger.debug("excute 获取非IMS工单当前位置的物料的最大可备料数method:{}  ,end.", "calcMoMtrlMaxNeedMpQty");

        // The sup_code prefix matches the key screenMnMtrlDataTable used when it joined supplier
        // codes, so this reads the comma-separated list for this order, main, material and sku, or
        // an empty string.
        String moSupKey = getKey(params, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "sup_code");

        // Returns the same cached map that screenMnMtrlDataTable filled, because it is stored
        // inside params.
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);
        result.setString("sup_code", DataRowUtils.getStringOrDef(mnMtrlRelDataRow, moSupKey, ""));

        return result;
    }

    /**
     * 计算物料的最大需求数及已出库数
     *
     * @param params
     * @param mnMtrlDataTable
     * @param result
     */
    private void screenMnMtrlDataTable(DataRow params, DataTable mnMtrlDataTable, DataRow result) {

        // Both maps are the per-call caches in params; this method adds demand sums to the first,
        // while the second already holds issue sums from screenMnLpnOutDataTable.
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);

        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

        // 是否为细料
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);

        // 是否传入了sku
        boolean hasSku = params.existsAndNotEmpty("sku_code");

        // Each demand row adds mn_qty at the material and material-plus-sku depths and, outside
        // isPointMtrlNeed mode, at the order/main and order/main/material/sku depths.
        mnMtrlDataTable.forEach(mnRow -> {
            // 单据号作为工单号
            mnRow.setString("mo_code", mnRow.getString("mn_code"));

            // 获取 需求数据
            BigDecimal mnQty = mnRow.getNumeric("mn_qty");

            // 如果本主料物料未启用物料批号管理 将物料批号设置为空
            if ("n".equals(mnRow.getString("is_use_sku"))) {
                // Only is_use_sku is applied on this path; lotno is not cleared here.
                mnRow.setNull("sku_code");
            }

            // 在清空 sku 之后汇总, 与下方选项列表取数的 key 一致
            if (isPointMtrl && params.existsAndNotEmpty("mo_grp")) {
                // 按 物料、sku、批号、供应商 汇总需求数
                String mtrlSkuMnQtyKey = getKey(mnRow, new String[]{"mtrl_code", "sku_code", "lotno", "sup_code"}, "rec");
                // The rec prefix keeps these four-part sums apart from the plain keys in the same
                // map; the opts_list step reads them back.
                addQtyToRow(mnMtrlRelDataRow, mtrlSkuMnQtyKey, mnQty);
            }

            // 获取本 物料需求数据
            String mtrlMnQtyKey = getKey(mnRow, new String[]{"mtrl_code"});
            addQtyToRow(mnMtrlRelDataRow, mtrlMnQtyKey, mnQty);

            String mtrlSkuMnQtyKey = getKey(mnRow, new String[]{"mtrl_code", "sku_code"});
            addQtyToRow(mnMtrlRelDataRow, mtrlSkuMnQtyKey, mnQty);

            if (!isPointMtrl) {
                // 获取 主料code
                String moMainMnQtyKey;
                moMainMnQtyKey = getKey(mnRow, new String[]{"mo_code", "main_code"});
                addQtyToRow(mnMtrlRelDataRow, moMainMnQtyKey, mnQty);
                // 获取 工单主料物料需求数量
                String moMainMtrlSkuMnQtyKey;
                moMainMtrlSkuMnQtyKey = getKey(mnRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                addQtyToRow(mnMtrlRelDataRow, moMainMtrlSkuMnQtyKey, mnQty);
            }

            // 获取供应商
            String moSupKey = getKey(mnRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"}, "sup_code");

            // 添加供应商变量
            if (mnRow.existsAndNotEmpty("sup_code")) {
                // Suppliers are joined with commas per key; a supplier found on several rows is
                // appended each time.
                if (mnMtrlRelDataRow.existsAndNotEmpty(moSupKey)) {
                    mnMtrlRelDataRow.setString(moSupKey, mnMtrlRelDataRow.getString(moSupKey) + "," + mnRow.getString("sup_code"));
                } else {
                    mnMtrlRelDataRow.setString(moSupKey, mnRow.getString("sup_code"));
                }
            }
        });

        // 计算总主料数量
        if (isPointMtrl) {
            // In isPointMtrlNeed mode the totals cover the material across every order in the
            // query; otherwise they cover the requested order and main code.
            String mtrlQtyKey = getKey(params, new String[]{"mtrl_code"});
            // 本物料位置的总主料物料需求数
            result.setNumeric("total_mtrl_mn_qty", getNumberOrDefaultZero(mnMtrlRelDataRow, mtrlQtyKey));
            result.setNumeric("total_mtrl_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, mtrlQtyKey));
        } else {
            String mainQtyKey = getKey(params, new String[]{"mo_code", "main_code"});
            // 总主物料需求数
            result.setNumeric("total_mtrl_mn_qty", getNumberOrDefaultZero(mnMtrlRelDataRow, mainQtyKey));
            result.setNumeric("total_mtrl_out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, mainQtyKey));
        }

        // When a sku is given, or in isPointMtrlNeed mode, max_need_qty and out_qty are the
        // material-plus-sku sums over all loaded rows.
        if (isPointMtrl || hasSku) {
            // 计算最大需求数及已出库数
            String mtrlSkuQtyKey = getKey(params, new String[]{"mtrl_code", "sku_code"});
            result.setNumeric("max_need_qty", getNumberOrDefaultZero(mnMtrlRelDataRow, mtrlSkuQtyKey));
            result.setNumeric("out_qty", getNumberOrDefaultZero(moMtrlOutRelDataRow, mtrlSkuQtyKey));
        } else {
            // Stays true when there is no group, or when the shared-material calculation finds no
            // rows from other orders and returns an empty row.
            boolean isUseNotGrp = true;
            if (params.existsAndNotEmpty("mo_grp")) {
                // 计算共用物料的出库
                DataRow moGrpResult = calcMaxNeedQtyAndOutQtyForNy(params, mnMtrlDataTable);
                if (!moGrpResult.isEmpty()) {
                    result.addAll(moGrpResult);
                    isUseNotGrp = false;
                }
            }
            if (isUseNotGrp) {
                // 非共用物料
                BigDecimal maxNeedQty = BigDecimal.ZERO;
                BigDecimal maxOutQty = BigDecimal.ZERO;
                // 判断重复的判断
                DataRow existsRow = CaseSensitiveDataRowImpl.create();
                // Sums demand and issue totals of each distinct order/main pair that contains the
                // requested material; existsRow makes a pair with several rows of the material,
                // such as two sku options, count once. Example: material M under mains A and B of
                // one order with main totals 60 and 40 gives max_need_qty 100.
                for (DataRowImpl row : mnMtrlDataTable.getRows()) {
                    if (StringUtils.equals(params.getString("mtrl_code"), row.getString("mtrl_code"))) {
                        // 是本物料的数量
                        String moMainMnQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                        if (existsRow.notExists(moMainMnQtyKey)) {
                            maxNeedQty = NumberUtils.add(maxNeedQty, getNumberOrDefaultZero(mnMtrlRelDataRow, moMainMnQtyKey));
                            maxOutQty = NumberUtils.add(maxOutQty, getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMnQtyKey));
                            existsRow.setString(moMainMnQtyKey, "y");
                        }
                    }
                }
                result.setNumeric("max_need_qty", maxNeedQty);
                result.setNumeric("out_qty", maxOutQty);
            }
        }

        // 细料且存在工单组时，提取本物料的 sku/批号/供应商 明细
        if (isPointMtrl && params.existsAndNotEmpty("mo_grp")) {
            // Builds one entry per distinct material/sku/lotno/supplier combination that has a sku
            // or lotno; only combinations of the requested material are added, each with its rec
            // sum as mn_qty.
            List<DataRow> list = new ArrayList<>();
            // 防止已经添加过
            DataRow existsRow = CaseSensitiveDataRowImpl.create();
            mnMtrlDataTable.forEach(mnRow -> {
                if (mnRow.existsAndNotEmpty("sku_code") || mnRow.existsAndNotEmpty("lotno")) {
                    String mtrlSkuMnQtyKey = getKey(mnRow, new String[]{"mtrl_code", "sku_code", "lotno", "sup_code"}, "rec");
                    if (existsRow.existsAndNotEmpty(mtrlSkuMnQtyKey)) {
                        return;
                    }
                    // The key is marked before the material test, so later duplicates of any
                    // material are also skipped.
                    existsRow.setString(mtrlSkuMnQtyKey, "y");
                    if (StringUtils.equals(mnRow.getString("mtrl_code"), params.getString("mtrl_code"))) {
                        DataRow newRow = DataRowImpl.create();
                        BsUtils.setColumnCodeAndValueFromRow(newRow, mnRow, new String[]{"sku_code", "lotno", "sup_code"});
                        newRow.setNumeric("mn_qty", getNumberOrDefaultZero(mnMtrlRelDataRow, mtrlSkuMnQtyKey));
                        list.add(newRow);
                    }
                }
            });
            // opts_list is set only in isPointMtrlNeed mode with a group, and it may be an empty
            // list.
            result.setObject("opts_list", list);
        }

    }

    /**
     * 计算共用物料的出库
     *
     * @param params          参数
     * @param mnMtrlDataTable 需求明细
     * @return max_need_qty-最大需求数，out_qty-已出库数；没有其他工单的数据时为空
     */
    private DataRow calcMaxNeedQtyAndOutQtyForNy(DataRow params, DataTable mnMtrlDataTable) {
        // Returned empty when no other order shares a material with the current main, which tells
        // screenMnMtrlDataTable to fall back to its single-order sum.
        DataRow result = DataRowImpl.create();
        // 获取其他工单 同一个物料的共用
        List<DataRow> curMoMainMnList = new ArrayList<>();
        List<DataRow> otherMoMainMnList = new ArrayList<>();

        String thisKey = getKey(params, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});

        String thisMainKey = getKey(params, new String[]{"mo_code", "main_code"});

        // 用于判断 本物料是否为共用物料
        DataRow moMainMtrlCodeRow = CaseSensitiveDataRowImpl.create();
        DataRow mnMtrlRelDataRow = getMnMtrlRelationDataRow(params);

        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);

        DataRow curMoMainMtrlRow = CaseSensitiveDataRowImpl.create();
        // Records each material under the requested order and main, comparing the rows' mn_code
        // with the mo_code in params.
        mnMtrlDataTable.forEach(mnRow -> {
            if (StringUtils.equals(thisMainKey, getKey(mnRow, new String[]{"mn_code", "main_code"}))) {
                curMoMainMtrlRow.setString(getKey(mnRow, new String[]{"mtrl_code"}), "y");
            }
        });

        // 筛选出可用的需求数据
        List<DataRow> moMnMtrlList = mnMtrlDataTable.stream()
                .filter(mnRow -> {
                    // Keeps the current order's rows of the current main only, plus other orders'
                    // rows whose material also appears under the current main.
                    if (mnRow.getString("mn_code").equals(params.getString("mo_code"))) {
                        // 本单据的，只要是本主料下的数据
                        if (StringUtils.equals(thisMainKey, getKey(mnRow, new String[]{"mn_code", "main_code"}))) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                    // 其他单据 判断当前主料下是否存在同一个物料
                    return curMoMainMtrlRow.existsAndNotEmpty(getKey(mnRow, new String[]{"mtrl_code"}));
                }).collect(Collectors.toList());

        // With a sku in params, only the exact order/main/material/sku rows form the current list;
        // without one, every current-main row does. In both cases moMainMtrlCodeRow collects the
        // material/sku pairs of the current main, which decide what counts as the same item in
        // other orders.
        for (DataRow row : moMnMtrlList) {
            String curKey = getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            if (params.existsAndNotEmpty("sku_code")) {
                if (curKey.equals(thisKey)) {
                    // 选择本单同款数据
                    curMoMainMnList.add(row);
                }
                String curMainKey = getKey(row, new String[]{"mo_code", "main_code"});
                if (curMainKey.equals(thisMainKey)) {
                    moMainMtrlCodeRow.setString(getKey(row, new String[]{"mtrl_code", "sku_code"}), "y");
                }
            } else {
                String curMainKey = getKey(row, new String[]{"mo_code", "main_code"});
                if (curMainKey.equals(thisMainKey)) {
                    // 选择本单同款数据
                    curMoMainMnList.add(row);
                    moMainMtrlCodeRow.setString(getKey(row, new String[]{"mtrl_code", "sku_code"}), "y");
                }
            }
            // Rows of other orders are gathered for the merge steps whatever the sku test above
            // decided.
            if (!StringUtils.equals(params.getString("mo_code"), row.getString("mn_code"))) {
                otherMoMainMnList.add(row);
            }
        }

        if (otherMoMainMnList.isEmpty()) {
            return result;
        }

        // 共用标识
        DataRow otherMoCanMergeMainRow = CaseSensitiveDataRowImpl.create();
        // An other-order main becomes mergeable when any of its rows shares a material/sku pair
        // with the current main; hasCurMtrlMainRow separately marks other mains that contain the
        // requested material.
        DataRow hasCurMtrlMainRow = CaseSensitiveDataRowImpl.create();
        // 需处理的数据
        List<DataRow> newList = otherMoMainMnList.stream().filter(otherRow -> {
            String mtrlSkuMergeKey = getKey(otherRow, new String[]{"mtrl_code", "sku_code"});
            // 判断可合并
            if (moMainMtrlCodeRow.existsAndNotEmpty(mtrlSkuMergeKey)) {
                otherMoCanMergeMainRow.setString(getKey(otherRow, new String[]{"mn_code", "main_code"}), "y");
            }
            // 记录同一个物料当前主料下存在共用
            if (params.getString("mtrl_code").equals(otherRow.getString("mtrl_code"))) {
                hasCurMtrlMainRow.setString(getKey(otherRow, new String[]{"mn_code", "main_code"}), "y");
            }
            return true;
        }).collect(Collectors.toList());

        // 共用主料已合并计算的单据

        DataRow mainExistsMergeMnRow = CaseSensitiveDataRowImpl.create();
        // The first pass below sums issued quantities per mergeable other main into same and not
        // buckets, split by whether the row's material/sku pair also occurs under the current
        // main.
        DataRow mainQtyRow = CaseSensitiveDataRowImpl.create();
        // 计算其他主料 与当前主料同一个物料下的备料
        newList.stream().forEach(otherRow -> {
            // 只处理可合并的主料
            String moMainKey = getKey(otherRow, new String[]{"mn_code", "main_code"});
            if (otherMoCanMergeMainRow.notExistsOrIsEmpty(moMainKey)) {
                return;
            }

            // Issue sums come from the order/main/material depth filled by
            // screenMnLpnOutDataTable, which exists here because this method is reached only
            // outside isPointMtrlNeed mode.
            String moMtrlOutQtyKey = getKey(otherRow, new String[]{"mn_code", "main_code", "mtrl_code"});
            BigDecimal moMtrlOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMtrlOutQtyKey);

            if (moMainMtrlCodeRow.existsAndNotEmpty(getKey(otherRow, new String[]{"mtrl_code", "sku_code"}))) {
                String sameCurMtrlOutQtyKey = getKey(otherRow, new String[]{"mn_code", "main_code"}, "same");
                addQtyToRow(mainQtyRow, sameCurMtrlOutQtyKey, moMtrlOutQty);
            } else {
                String sameCurMtrlOutQtyKey = getKey(otherRow, new String[]{"mn_code", "main_code"}, "not");
                addQtyToRow(mainQtyRow, sameCurMtrlOutQtyKey, moMtrlOutQty);
            }
        });
        // The second pass handles each mergeable main once, guarded by the same_out marker, and
        // compares its total demand with its total issued quantity.
        newList.stream().forEach(otherRow -> {
            // 判断共用主料是否已合并计算过
            String moMainKey = getKey(otherRow, new String[]{"mn_code", "main_code"});
            if (otherMoCanMergeMainRow.notExistsOrIsEmpty(moMainKey)) {
                return;
            }

            String sameExistsCurMtrlOutQtyKey = getKey(otherRow, new String[]{"mn_code", "main_code"}, "same_out");
            if (mainExistsMergeMnRow.exists(sameExistsCurMtrlOutQtyKey)) {
                return;
            }
            mainExistsMergeMnRow.setString(sameExistsCurMtrlOutQtyKey, "y");

            String moMainMnKey = getKey(otherRow, new String[]{"mn_code", "main_code"});
            // 本主料的需求数
            BigDecimal moMainMnQty = mnMtrlRelDataRow.getNumeric(moMainMnKey);

            String sameCurMtrlOutQtyKey = getKey(otherRow, new String[]{"mn_code", "main_code"}, "same");
            // 本主料 同款的 已出库数
            BigDecimal sameCurMtrlOutQty = getNumberOrDefaultZero(mainQtyRow, sameCurMtrlOutQtyKey);

            sameCurMtrlOutQtyKey = getKey(otherRow, new String[]{"mn_code", "main_code"}, "not");
            // 本主料 非同款的 已出库数
            BigDecimal notSameMtrlOutQty = getNumberOrDefaultZero(mainQtyRow, sameCurMtrlOutQtyKey);

            // 本主料的总已出库数
            BigDecimal totalMainOutQty = NumberUtils.add(sameCurMtrlOutQty, notSameMtrlOutQty);

            // 主料需求数
            addQtyToRow(mainQtyRow, "total_main_mn_qty", moMainMnQty);

            // 主料已出库数
            addQtyToRow(mainQtyRow, "total_main_out_qty", totalMainOutQty);

            // Over-issue on another main counts against the current one, while remaining demand is
            // added only for mains that hold the requested material. Example: main X with need 50,
            // issued 20 and holding the material adds 30 to other_mo_mn_qty; main Y with need 10
            // and issued 15 adds 5 to other_mo_over_qty.
            if (NumberUtils.greater(totalMainOutQty, moMainMnQty)) {
                // 备料超出需求数
                BigDecimal overQty = NumberUtils.subtract(totalMainOutQty, moMainMnQty);
                addQtyToRow(mainQtyRow, "other_mo_over_qty", overQty);
                logger.debug("合并工单：{}，主料：{}，共用料：{}，超发数：{} = {} - {}(备料数-需求数)", otherRow.getString("mn_code"),
                        otherRow.getString("main_code"), otherRow.getString("mtrl_code"), overQty, totalMainOutQty, moMainMnQty);
            } else if (hasCurMtrlMainRow.exists(moMainMnKey)) {
                // 获取共用剩余需求数
                BigDecimal substratMnQty = NumberUtils.subtract(moMainMnQty, totalMainOutQty);

                // 计算共用剩余需求数的合值
                addQtyToRow(mainQtyRow, "other_mo_mn_qty", substratMnQty);

                // 添加已计算标识
                mainExistsMergeMnRow.setString(sameCurMtrlOutQtyKey, "y");
                logger.debug("合并工单：{}，主料：{}，共用料：{}，剩余需求数：{} = {} - {}(需求数-备料数)", otherRow.getString("mn_code"),
                        otherRow.getString("main_code"), otherRow.getString("mtrl_code"), substratMnQty, moMainMnQty, totalMainOutQty);
            }
        });

        // Requires at least one row in the current list, since get(0) on an empty list throws
        // IndexOutOfBoundsException. Demand and issue of the current order/main are read from the
        // shared maps.
        DataRow curMoRow = curMoMainMnList.get(0);
        String curMoMainKey = getKey(curMoRow, new String[]{"mn_code", "main_code"});
        BigDecimal curMoMainOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, curMoMainKey);
        BigDecimal curMoMainMnQty = getNumberOrDefaultZero(mnMtrlRelDataRow, curMoMainKey);

        logger.debug("当前工单：{}，主料：{}，需求数：{}，出库数：{}", curMoRow.getString("mn_code"),
                curMoRow.getString("main_code"), curMoMainMnQty, curMoMainOutQty);

        BigDecimal finalOverQty = getNumberOrDefaultZero(mainQtyRow, "other_mo_over_qty");
        BigDecimal finalMnQty = getNumberOrDefaultZero(mainQtyRow, "other_mo_mn_qty");
        // Continuing the example with a current main need of 100 and 40 issued: max_need_qty is
        // 100 + 30 = 130, out_qty is 40 + 5 = 45, and the remaining need logged here is 85.
        BigDecimal finalMaxNeedQty = NumberUtils.subtract(NumberUtils.add(curMoMainMnQty, finalMnQty), NumberUtils.add(curMoMainOutQty, finalOverQty));
        result.setNumeric("max_need_qty", NumberUtils.add(curMoMainMnQty, finalMnQty));
        result.setNumeric("out_qty", NumberUtils.add(curMoMainOutQty, finalOverQty));

        if (hasCurMtrlMainRow.isEmpty()) {
            logger.debug("当前备料物料:{}为非共用料，剩余需求数：{}", params.getString("mtrl_code"), finalMaxNeedQty);
        } else {
            logger.debug("当前备料物料:{}为共用料，剩余需求数：{}", params.getString("mtrl_code"), finalMaxNeedQty);
        }
        logger.debug("共用料剩余需求数：{}", finalMaxNeedQty);
        return result;
    }

    /**
     * 获取非IMS工单下的所有物料需求明细
     *
     * @param params
     * @return
     */
    public DataTable getAllMoMnMtrlDt(DataRow params) {
        StringBuilder query = new StringBuilder();
        // With a group, the temp_mo CTE and its join limit rows to the group's active orders;
        // without one, the filter added near the end restricts rows to mo_code.
        if (params.existsAndNotEmpty("mo_grp")) {
            // 存在工单组的情况
            addTempQuerySql(params, query);
        }
        query.append("select bs_mn_mtrl.global_id,bs_mn_mtrl.org_code ,bs_mn_mtrl.mn_code,bs_mn_mtrl.not_merge\n");
        query.append(",bs_mn_mtrl.mtrl_code ,bs_mn_mtrl.dosage ,bs_mn_mtrl.nn_qty ,bs_mn_mtrl.tn_qty ,bs_mn_mtrl.nn_qty_s \n");
        query.append(",bs_mn_mtrl.tn_qty_s ,bs_mn_mtrl.is_main ,bs_mn_mtrl.main_code\n");
        query.append(",bs_mn_mtrl.audit_uncmp_qty ,bs_mn_mtrl.audit_cmp_qty \n");
        query.append(",bs_mn_opts.sku_mn_qty ,bs_mn_opts.lotno ,bs_mn_opts.sku_code ,bs_mn_opts.sku_grp_code ,bs_mn_opts.sub_seq ,bs_mn_opts.sup_code\n");
        // mn_qty takes the option quantity when a bs_mn_opts row matched (sub_seq not null) and
        // tn_qty otherwise; the join matches only options with sku_mn_qty above zero.
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end mn_qty\n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.nn_qty else bs_mn_opts.sku_mn_qty end nn_mn_qty \n");
        query.append("from bs_mn_mtrl\n");
        if (params.existsAndNotEmpty("mo_grp")) {
            query.append("inner join temp_mo on temp_mo.org_code=bs_mn_mtrl.org_code and bs_mn_mtrl.mn_code =temp_mo.mo_code\n");
        }
        query.append("left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq and bs_mn_opts.sku_mn_qty>0 \n");
        query.append("where bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.tn_qty_s>0 \n");
        // Extra bind values such as main_codes go into this copy, leaving params unchanged.
        DataRow checkParams = DataRowImpl.create().addAll(params);
        // 备料保存查询
        if (params.existsAndNotEmpty("is_mp_save_query") && "y".equals(params.getString("is_mp_save_query"))) {
            boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
            // In isPointMtrlNeed mode only the material filter is applied, so demand for the
            // material spans the whole group or order.
            if (isPointMtrl) {
                // 细料的情况
                if (params.existsAndNotEmpty("mtrl_code")) {
                    // 物料下指定
                    query.append("and bs_mn_mtrl.mtrl_code=:mtrl_code \n");
                }
            } else {
                if (params.notExistsOrIsEmpty("mo_grp")) {
                    // 物料下指定
                    if (params.existsAndNotEmpty("mtrl_code")) {
                        // Finds each main of the order that contains the requested material; the
                        // outer query then loads all rows under those mains, so other materials of
                        // the same mains are included.
                        String queryMainSql = "select x.main_code \n" +
                                "from bs_mn_mtrl x\n" +
                                "where x.org_code =:org_code and x.mn_code=:mo_code\n" +
                                "and exists (\n" +
                                "  select 1 from bs_mn_mtrl y\n" +
                                "  where y.mtrl_code =:mtrl_code and x.main_code=y.main_code \n" +
                                "  and x.org_code =y.org_code and x.mn_code =y.mn_code\n" +
                                ")";
                        DataTable mainTable = masterDaoHelper.select(queryMainSql, checkParams);

                        List<String> mainCodes = mainTable.stream().map(mainRow -> mainRow.getString("main_code")).distinct().collect(Collectors.toList());

                        checkParams.setObject("main_codes", mainCodes);

                        query.append("and bs_mn_mtrl.main_code in (:main_codes)\n");
                    } else if (params.existsAndNotEmpty("main_code")) {
                        // With only main_code given, finds each main of the order that shares at
                        // least one material with it, main_code itself included when it has rows.
                        String queryMainSql = "select x.main_code \n" +
                                "from bs_mn_mtrl x\n" +
                                "where x.org_code =:org_code and x.mn_code=:mo_code\n" +
                                "and exists (\n" +
                                "  select 1 from bs_mn_mtrl y\n" +
                                "  where y.main_code =:main_code and x.mtrl_code=y.mtrl_code  \n" +
                                "  and x.org_code =y.org_code and x.mn_code =y.mn_code\n" +
                                ")";

                        DataTable mainTable = masterDaoHelper.select(queryMainSql, checkParams);

                        List<String> mainCodes = mainTable.stream().map(mainRow -> mainRow.getString("main_code")).distinct().collect(Collectors.toList());

                        checkParams.setObject("main_codes", mainCodes);

                        query.append("and bs_mn_mtrl.main_code in (:main_codes)\n");
                    }
                }

            }
        }

        if (params.notExistsOrIsEmpty("mo_grp")) {
            query.append("and bs_mn_mtrl.mn_code=:mo_code \n");
        }

        DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);

        return appendMtrlInfoAttr(dataTable, checkParams);
    }

    /**
     * 追加物料属性
     *
     * @param dataTable 单据主料下的物料信息
     * @return 追加后的数据
     */
    private DataTable appendMtrlInfoAttr(DataTable dataTable, DataRow params) {
        // Empty input returns at once and skips the bs_mtrl queries.
        if (dataTable.isEmpty()) {
            return dataTable;
        }
        String orgCode = params.getString("org_code");
        List<String> mtrlCodes = dataTable.stream().map(row -> row.getString("mtrl_code")).collect(Collectors.toList());
        // Material codes, duplicates included, are queried in lists produced by BsUtils.splitList
        // with size 500, which bounds the IN clause.
        List<List<String>> lists = BsUtils.splitList(mtrlCodes, 500);

        // Holds five attributes per material under the prefixes mt_, ius_, ms_, mn_ and md_ joined
        // to the material code.
        DataRow mtrlCodeAttrMap = CaseSensitiveDataRowImpl.create();

        // The five attribute columns are registered on the table before the rows receive them.
        dataTable.setColumnAttribute(new ColumnAttribute("mg_type", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("is_use_sku", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_spcl", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_name", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_desc", "s"));

        for (List<String> list : lists) {
            // 物料编码集合
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code", orgCode);
            checkParams.setObject("mtrl_codes", list);

            String sql = "select mtrl_code,mtrl_name,mtrl_desc,mg_type,is_use_sku,mtrl_spcl from bs_mtrl where org_code=:org_code and mtrl_code in (:mtrl_codes)";

            DataTable mtrlTable = masterDaoHelper.select(sql, checkParams);
            mtrlTable.forEach(row -> {
                String mtrlCode = row.getString("mtrl_code");
                mtrlCodeAttrMap.setObject("mt_" + mtrlCode, row.getObject("mg_type"));
                mtrlCodeAttrMap.setObject("ius_" + mtrlCode, row.getObject("is_use_sku"));
                mtrlCodeAttrMap.setObject("ms_" + mtrlCode, row.getObject("mtrl_spcl"));
                mtrlCodeAttrMap.setObject("mn_" + mtrlCode, row.getObject("mtrl_name"));
                mtrlCodeAttrMap.setObject("md_" + mtrlCode, row.getObject("mtrl_desc"));
            });
        }

        // 异常物料的过滤
        List<DataRowImpl> newList = dataTable.stream().filter(row -> {
            // A row survives only when its material has a non-empty mg_type from bs_mtrl; rows of
            // unknown materials, or with an empty mg_type, are dropped. The other four attributes
            // are copied only when non-empty.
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

        // Rows are replaced inside the same table, so the column attributes set above stay and the
        // caller gets back the instance it passed.
        dataTable.clearRows();

        dataTable.addRows(newList);

        return dataTable;
    }

    /**
     * 获取非IMS工单下的所有物料出库信息
     *
     * @param params
     * @return
     */
    public DataTable getAllMoMtrlOutData(DataRow params) {
        StringBuilder query = new StringBuilder();

        // The CTE is always used here, so params needs mo_grp or mo_code in addition to org_code.
        addTempQuerySql(params, query);

        query.append("select bs_mn_lpn.mn_inc ,bs_mn_lpn.org_code ,bs_mn_lpn.mn_code ,bs_mn_lpn.mn_src_type ,bs_mn_lpn.mn_out_by\n");
        query.append(",bs_mn_lpn.lpn_id ,bs_mn_lpn.lpn ,bs_mn_lpn.main_code,bs_mn_lpn.is_main,bs_mn_lpn.mtrl_code ,bs_mn_lpn.sku_code ,bs_mn_lpn.lotno \n");
        query.append(",bs_mn_lpn.lpn_mp_stat ,bs_mn_lpn.lpn_out_stat ,bs_mn_lpn.lpn_init_qty ,bs_mn_lpn.bk_qty,bs_mn_lpn.remain_qty\n");
        query.append(",bs_mn_lpn.wp_code ,bs_mn_lpn.wu_code ,bs_mn_lpn.dev_code ,bs_mn_lpn.sub_code ,bs_mn_lpn.pos_code \n");
        query.append(",bs_mtrl.mg_type ,bs_mtrl.is_use_sku,bs_mtrl.mtrl_spcl\n");
        query.append("from bs_mn_lpn\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mn_lpn.org_code and bs_mn_lpn.mn_code =temp_mo.mo_code\n");
        // Inner join drops issue rows whose material is not in bs_mtrl.
        query.append("inner join bs_mtrl on bs_mn_lpn.org_code =bs_mtrl.org_code and bs_mn_lpn.mtrl_code =bs_mtrl.mtrl_code\n");
        return masterDaoHelper.select(query.toString(), params);
    }

    private DataRow getMoMtrlOutRelationData(DataRow params) {
        // Creates the issue-sum map inside params on first use and returns the same object later,
        // so sums accumulate across methods for one params instance.
        String key = "mo_mtrl_out_rel_data";
        if (params.notExists(key)) {
            params.setObject(key, CaseSensitiveDataRowImpl.create());
        }
        return params.getObject(key, DataRow.class);
    }

    /**
     * Same caching for the demand-sum map; the row created on the first line is kept only when the
     * key is absent.
     */
    private DataRow getMnMtrlRelationDataRow(DataRow params) {
        DataRow mnMtrlRelDataRow = CaseSensitiveDataRowImpl.create();
        if (params.exists("mn_mtrl_rel_data")) {
            return params.getObject("mn_mtrl_rel_data", DataRow.class);
        }
        params.setObject("mn_mtrl_rel_data", mnMtrlRelDataRow);
        return params.getObject("mn_mtrl_rel_data", DataRow.class);
    }

    private void screenMnLpnOutDataTable(DataRow params, DataTable mnLpnOutDataTable) {
        DataRow moMtrlOutRelDataRow = getMoMtrlOutRelationData(params);
        // 根据是否为细料来决定 必要的字段
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
        // Each issue row also gets mo_code from mn_code, so order-level keys use the same column
        // as the demand rows.
        mnLpnOutDataTable.forEach(row -> {
            row.setString("mo_code", row.getString("mn_code"));
            // 物料没有限制批号
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }

            // The order-level depths are filled only outside isPointMtrlNeed mode; in that mode
            // only material and material/sku sums exist.
            BigDecimal outQty = NumberUtils.subtract(row.getNumeric("lpn_init_qty"), row.getNumeric("bk_qty"));
            String mtrlOutQtyKey = getKey(row, new String[]{"mtrl_code"});
            addQtyToRow(moMtrlOutRelDataRow, mtrlOutQtyKey, outQty);

            String mtrlSkuMnQtyKey = getKey(row, new String[]{"mtrl_code", "sku_code"});
            addQtyToRow(moMtrlOutRelDataRow, mtrlSkuMnQtyKey, outQty);
            if (!isPointMtrl) {
                // 工单 主料-物料-sku 出库数
                String moMainMtrlSkuOutQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                addQtyToRow(moMtrlOutRelDataRow, moMainMtrlSkuOutQtyKey, outQty);
                // 工单 主料-物料 出库数
                String moMainMtrlOutQtyKey = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code"});
                addQtyToRow(moMtrlOutRelDataRow, moMainMtrlOutQtyKey, outQty);
                // 本单 主料的总出库数
                String moMainOutQtyKey = getKey(row, new String[]{"mo_code", "main_code"});
                addQtyToRow(moMtrlOutRelDataRow, moMainOutQtyKey, outQty);
            }
        });
    }

    private void addTempQuerySql(DataRow params, StringBuilder query) {
        // Selects active orders only: not cancelled, not over, and mo_stat other than 4. The CTE
        // text ends without a main select, so a query must be appended after it.
        query.append("with temp_mo as(\n");
        query.append("    select org_code ,mo_code ,phase_code ,wplan_code ,erp_mo ,mo_type ,prod_code ,cust_code ,p_qty ,init_pbdate ,init_pedate \n");
        query.append("    ,sup_code ,cal_res_type ,tp_code ,mo_stat ,mo_mp_stat ,mo_mp_bdate ,mo_mp_edate \n");
        query.append("    ,mtrl_mp_stat ,mo_omtrl_type ,is_over ,mo_grp ,is_bonded ,is_prochk ,is_cancel \n");
        query.append("    ,fl_rule ,rcv_type ,rcv_stat ,include_pos ,is_tf_lock ,is_complex_mo ,complex_mo_code \n");
        query.append("    ,vm_store_code ,is_mtrlover ,label_temp_code\n");
        query.append("    from bs_mo where org_code =:org_code \n");
        if (params.existsAndNotEmpty("mo_grp")) {
            query.append("and mo_grp =:mo_grp\n");
        } else {
            query.append("and mo_code =:mo_code\n");
        }
        query.append("and is_cancel='n' and is_over='n' and mo_stat <>4\n");
        query.append(")\n");
    }

    /**
     * A missing key counts as zero, so the first add simply stores qty.
     */
    private void addQtyToRow(DataRow row, String key, BigDecimal qty) {
        row.setNumeric(key, NumberUtils.add(getNumberOrDefaultZero(row, key), qty));
    }

    private String getKey(DataRow row, String[] keys) {
        return getKey(row, keys, "");
    }

    /**
     * Prefixes such as rec, sup_code, same, not, mn and out keep differently meant sums apart
     * inside one DataRow whose plain keys are built from the same columns.
     */
    private String getKey(DataRow row, String[] keys, String prefix) {
        return prefix + BsUtils.getKey(row, keys);
    }

    /**
     * 获取单据主料下的物料需求明细
     */
    public List<DataRowImpl> getMnMtrlTable(DataRow params) {
        // Validation runs before any query; the query then filters on mn_code, unlike the temp_mo
        // based methods, which use mo_code.
        this.checkHelper.checkParams(params, new String[]{"org_code", "mn_code", "mtrl_code"}, 5L);
        logger.debug("------RECOMMEND：获取单据主料下的物料需求明细 - getMnMtrlTable");
        StringBuilder query = new StringBuilder();
        query.append("select bs_mn_mtrl.global_id,bs_mn_mtrl.org_code,bs_mn_mtrl.mn_code,bs_mn_mtrl.seq,\n");
        query.append("bs_mn_mtrl.mn_src_type,bs_mn_mtrl.mtrl_code,bs_mn_mtrl.dosage,bs_mn_mtrl.is_main,bs_mn_mtrl.main_code,\n");
        query.append("bs_mn_mtrl.nn_qty,bs_mn_mtrl.tn_qty,bs_mn_mtrl.nn_qty_s,bs_mn_mtrl.tn_qty_s,\n");
        query.append("bs_mn_mtrl.fl_day,bs_mn_mtrl.third_rwn,bs_mn_mtrl.not_merge,\n");
        query.append("bs_mn_mtrl.audit_uncmp_qty,bs_mn_mtrl.audit_cmp_qty\n");
        query.append(",bs_mn_opts.lotno ,bs_mn_opts.sku_code ,bs_mn_opts.sku_grp_code ,bs_mn_opts.sub_seq ,bs_mn_opts.sup_code\n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end mn_qty\n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.nn_qty else bs_mn_opts.sku_mn_qty end nn_mn_qty \n");
        query.append(",bs_mtrl.mg_type,bs_mtrl.is_use_sku\n");
        query.append("from bs_mn_mtrl\n");
        query.append("left join bs_mtrl on bs_mn_mtrl.org_code =bs_mtrl.org_code and bs_mn_mtrl.mtrl_code =bs_mtrl.mtrl_code\n");
        query.append("left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq and bs_mn_opts.sku_mn_qty>0\n");
        // With a group, rows of all active orders in it are joined through bs_mo and mn_code is
        // not filtered.
        if (params.existsAndNotEmpty("mo_grp")) {
            query.append("  inner join bs_mo on bs_mo.org_code =bs_mn_mtrl.org_code and bs_mo.mo_code =bs_mn_mtrl.mn_code and bs_mo.mo_grp=:mo_grp and bs_mo.mo_stat <>4 and is_cancel ='n' and is_over ='n' and bs_mo.org_code=:org_code\n");
            query.append("where bs_mn_mtrl.org_code =:org_code \n");
        } else {
            query.append("where bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mn_code \n");
        }
        // A real main code filters by main, so all materials of that main are returned; without
        // one, or with '-', only the material's rows are.
        if (this.isMainNotBlank(params)) {
            query.append("and bs_mn_mtrl.main_code =:main_code \n");
        } else {
            query.append("and bs_mn_mtrl.mtrl_code =:mtrl_code\n");
        }
        if (wmsStrategyService.isPointMtrlNeed(params)) {
            query.append("and bs_mn_mtrl.tn_qty>0\n");
        } else {
            query.append("and bs_mn_mtrl.tn_qty_s>0\n");
        }
        // Main rows come first (is_main descending), then rows by material, which decides which
        // row of a duplicate group keeps the totals in getMnMtrlDtTableDataForMpBase.
        query.append("order by bs_mn_mtrl.is_main desc,bs_mn_mtrl.mtrl_code \n");
        DataTable dataTable = this.masterDaoHelper.select(query.toString(), params);
        // An empty result is only logged; processing continues and an empty list is returned.
        if (dataTable.isEmpty()) {
            logger.debug("------RECOMMEND：获取单据主料下的物料需求明细 - getMnMtrlTable : null");
            logger.error("物料编码：{} 的实际需求数量为零，不能操作。", params.getString("mtrl_code"));
        }
        // 计算组合及细料的备料数量
        this.getMnMtrlDtTableDataForMpBase(params, dataTable);
        logger.debug("------RECOMMEND：获取单据主料下的物料需求明细 - getMnMtrlTable : {}", dataTable);
        return dataTable.getRows();
    }

    /**
     * 传入的主料编码是否有值且不为 -
     *
     * @param params
     * @return
     */
    private boolean isMainNotBlank(DataRow params) {
        // '-' counts as no main because getMnMtrlDtTableDataForMpBase and getBsMnLpnInfo write it
        // as a placeholder.
        if (params.existsAndNotEmpty("main_code") && !"-".equals(params.getString("main_code"))) {
            return true;
        }
        return false;
    }

    /**
     * 计算组合及细料的备料数量
     *
     * @param params    参数
     * @param dataTable 需求物料表
     */
    private void getMnMtrlDtTableDataForMpBase(DataRow params, DataTable dataTable) {
        // 批号控制模式，3 时忽略批号
        int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
        // 备料信息，需求数
        DataRow repeatRow = CaseSensitiveDataRowImpl.create();

        dataTable.forEach(row -> {
            // The first pass adds each row's mn_qty and nn_mn_qty into four depths, main,
            // main/material/sku, main/material/sku/lotno and main/material, with nn_ prefixed keys
            // for the second quantity.
            row.setString("o_sku_code", row.getString("sku_code"));
            row.setString("o_lotno", row.getString("lotno"));
            // 物料没有启用批次管理，批号设置为空
            if ("n".equals(row.getString("is_use_sku")) && row.existsAndNotEmpty("sku_code")) {
                row.setString("sku_code", null);
            }
            if (3 == bsp131) {
                // 忽略批号管理
                row.setString("lotno", null);
            }
            if (2 == row.getInt("mg_type")) {
                // 流水管理
                row.setString("lotno", null);
            }
            // Replacing main_code with '-' when no main was passed groups all rows under one main,
            // matching the '-' main_code that getBsMnLpnInfo selects.
            if (!this.isMainNotBlank(params)) {
                // 未传入主料时，主料编码统一为 -
                row.setString("main_code", "-");
            }

            String key = getKey(row, new String[]{"main_code", "mtrl_code", "sku_code"});
            setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
            setNumberValue(repeatRow, "nn_" + key, row.getNumeric("nn_mn_qty"));

            key = getKey(row, new String[]{"main_code", "mtrl_code", "sku_code", "lotno"});
            setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
            setNumberValue(repeatRow, "nn_" + key, row.getNumeric("nn_mn_qty"));

            key = getKey(row, new String[]{"main_code", "mtrl_code"});
            setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
            setNumberValue(repeatRow, "nn_" + key, row.getNumeric("nn_mn_qty"));

            key = getKey(row, new String[]{"main_code"});
            setNumberValue(repeatRow, key, row.getNumeric("mn_qty"));
            setNumberValue(repeatRow, "nn_" + key, row.getNumeric("nn_mn_qty"));

        });
        // The second pass gives totals to the first row of each main/material/sku/lotno group and
        // zeros to the rest. Example: two rows under '-' for M/S/L with mn_qty 4 and 6 become 10
        // and 0.
        dataTable.forEach(row -> {
            String key = getKey(row, new String[]{"main_code", "mtrl_code", "sku_code", "lotno"});
            if (repeatRow.existsAndNotNull("repeat_" + key)) {
                // 已经统计了一次，主料统计数量改为0
                row.setNumeric("mn_qty", BigDecimal.ZERO);
                row.setNumeric("nn_mn_qty", BigDecimal.ZERO);

                row.setNumeric("sku_mn_qty", BigDecimal.ZERO);
                row.setNumeric("nn_sku_mn_qty", BigDecimal.ZERO);

                row.setNumeric("tn_qty", BigDecimal.ZERO);
                row.setNumeric("nn_qty", BigDecimal.ZERO);
                row.setNumeric("tn_qty_s", BigDecimal.ZERO);
                row.setNumeric("nn_qty_s", BigDecimal.ZERO);
            } else {
                row.setNumeric("mn_qty", repeatRow.getNumeric(key));
                row.setNumeric("nn_mn_qty", repeatRow.getNumeric("nn_" + key));

                // 第一次统计本主料，给本主料主料设置上统计数量
                repeatRow.setInt("repeat_" + key, -1);

                key = getKey(row, new String[]{"main_code", "mtrl_code", "sku_code"});
                row.setNumeric("sku_mn_qty", repeatRow.getNumeric(key));
                row.setNumeric("nn_sku_mn_qty", repeatRow.getNumeric("nn_" + key));

                key = getKey(row, new String[]{"main_code", "mtrl_code"});
                row.setNumeric("tn_qty", repeatRow.getNumeric(key));
                row.setNumeric("nn_qty", repeatRow.getNumeric("nn_" + key));

                key = getKey(row, new String[]{"main_code"});
                // With no main given and both tn_qty and the main total at or below zero, tn_qty_s
                // and nn_qty_s keep their queried values instead of being overwritten.
                if (!this.isMainNotBlank(params) && NumberUtils.lessEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)
                        && NumberUtils.lessEqual(repeatRow.getNumeric(key), BigDecimal.ZERO)) {
                    return;
                }
                // 主料需求
                row.setNumeric("tn_qty_s", repeatRow.getNumeric(key));
                row.setNumeric("nn_qty_s", repeatRow.getNumeric("nn_" + key));
            }
        });
    }

    /**
     * 设置数据
     *
     * @param row 行数据
     * @param key 键
     * @param qty 值
     */
    private void setNumberValue(DataRow row, String key, BigDecimal qty) {
        // qty is added to an existing non-null value; otherwise it is stored as it is.
        if (row.existsAndNotNull(key)) {
            row.setNumeric(key, row.getNumeric(key).add(qty));
        } else {
            row.setNumeric(key, qty);
        }
    }

    public DataTable getWmsNotImsMoMpMtrlDtTableForMp(DataRow params) {
        StringBuilder query = new StringBuilder();
        // The self-join returns each row that shares mn_code and main_code with a row of the
        // requested material, that is, the material's sibling rows under the same mains.
        query.append("select x.mn_code,x.mtrl_code ,x.main_code,x.tn_qty from bs_mn_mtrl x\n");
        query.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
        query.append("where x.mn_code =:mn_code and x.org_code=:org_code\n");
        boolean isPointMtrl = wmsStrategyService.isPointMtrlNeed(params);
        if (params.existsAndNotEmpty("main_code")) {
            query.append("and x.main_code =:main_code\n");
        }
        if (isPointMtrl) {
            query.append("and x.tn_qty>0\n");
        } else {
            query.append("and x.tn_qty_s>0\n");
        }
        // 与本物料同主料的所有物料需求
        DataTable mnMtrlTable = masterDaoHelper.select(query.toString(), params);

        DataRow qtyRow = CaseSensitiveDataRowImpl.create();
        List<String> mainCodes = new ArrayList<>();

        // Collects distinct main codes in first-seen order and sums tn_qty per material under the
        // mn prefix.
        mnMtrlTable.forEach(mnMtrlRow -> {
            if (!mainCodes.contains(mnMtrlRow.getString("main_code"))) {
                mainCodes.add(mnMtrlRow.getString("main_code"));
            }
            String mnMtrlKey = getKey(mnMtrlRow, new String[]{"mtrl_code"}, "mn");

            addQtyToRow(qtyRow, mnMtrlKey, mnMtrlRow.getNumeric("tn_qty"));
        });

        // main_codes is written into the caller's params for the IN clause below.
        params.setObject("main_codes", mainCodes);

        // Issue rows here are filtered only by order and main codes, with no date or material
        // condition.
        String sql = "select mtrl_code,main_code,lpn_init_qty,bk_qty from bs_mn_lpn where org_code=:org_code and mn_code =:mn_code and main_code in (:main_codes) ";
        // 查询出所有出库物料，按物料汇总
        DataTable mnLpnDtDataTable = masterDaoHelper.select(sql, params);
        if (mnLpnDtDataTable.isNotEmpty()) {
            mnLpnDtDataTable.forEach(lpnRow -> {
                String outMtrlKey = getKey(lpnRow, new String[]{"mtrl_code"}, "out");
                addQtyToRow(qtyRow, outMtrlKey, NumberUtils.subtract(lpnRow.getNumeric("lpn_init_qty"), lpnRow.getNumeric("bk_qty")));
            });
        }
        // Each row's tn_qty is replaced with its material's total across the loaded mains;
        // out_mtrl_qty defaults to zero when nothing was issued.
        mnMtrlTable.forEach(mnMtrlRow -> {
            String mnMtrlKey = getKey(mnMtrlRow, new String[]{"mtrl_code"}, "mn");
            String outMtrlKey = getKey(mnMtrlRow, new String[]{"mtrl_code"}, "out");
            mnMtrlRow.setNumeric("tn_qty", qtyRow.getNumeric(mnMtrlKey));
            mnMtrlRow.setNumeric("out_mtrl_qty", getNumberOrDefaultZero(qtyRow, outMtrlKey));
        });
        return mnMtrlTable;
    }

    public DataTable getBsMnLpnInfo(DataRow params) {
        this.checkHelper.checkParams(params, new String[]{"org_code", "mn_code", "mtrl_code"}, 5L);
        logger.debug("------RECOMMEND：获取主料下的所有备料信息 - getBsMnLpnInfo");
        StringBuilder query = new StringBuilder();
        query.append("select bs_mn_lpn.mn_inc,bs_mn_lpn.mtrl_code,bs_mn_lpn.lotno,bs_mn_lpn.sku_code,bs_mn_lpn.mn_code,bs_mn_lpn.lpn_init_qty,bs_mn_lpn.bk_qty,bs_mtrl.mg_type,bs_mtrl.is_use_sku\n");
        // Without a real main code the literal '-' is returned as main_code, so keys match the
        // demand rows normalised by getMnMtrlDtTableDataForMpBase.
        if (this.isMainNotBlank(params)) {
            query.append(",bs_mn_lpn.main_code\n");
        } else {
            query.append(",'-' as main_code\n");
        }
        query.append("from bs_mn_lpn\n");
        query.append("left join bs_mtrl on bs_mn_lpn.org_code =bs_mtrl.org_code and bs_mn_lpn.mtrl_code =bs_mtrl.mtrl_code\n");
        if (params.existsAndNotEmpty("mo_grp")) {
            query.append("  inner join bs_mo on bs_mo.org_code =bs_mn_lpn.org_code and bs_mo.mo_code =bs_mn_lpn.mn_code and bs_mo.mo_grp=:mo_grp and bs_mo.mo_stat <>4 and is_cancel ='n' and is_over ='n' and bs_mo.org_code=:org_code\n");
            query.append("where bs_mn_lpn.org_code =:org_code \n");
        } else {
            query.append("where bs_mn_lpn.org_code =:org_code and bs_mn_lpn.mn_code =:mn_code \n");
        }
        if (this.isMainNotBlank(params)) {
            query.append("and bs_mn_lpn.main_code =:main_code\n");
        } else {
            query.append("and bs_mn_lpn.mtrl_code =:mtrl_code\n");
        }

        // 只统计近 180 天内的出库记录
        params.setDate("mn_out_date", CoreUtils.beforeOfDay(this.masterDaoHelper
                .getServerDateTime(), 180));
        // mn_out_date is written into the caller's params before this filter uses it.
        query.append("and bs_mn_lpn.mn_out_date>=:mn_out_date\n");

        return this.masterDaoHelper.select(query.toString(), params);
    }

    /**
     * 所有需求物料
     *
     * @param params 参数
     * @return 需求物料管理
     */
    public DataTable getMnMtrlDtTableDataForMpInit(DataRow params) {

        // 是否以细料方式查询
        boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);

        StringBuilder query = new StringBuilder();

        // Demand rows come only from the active orders in the temp_mo CTE.
        addTempQuerySql(params, query);

        query.append("select bs_mn_mtrl.mn_code,bs_mn_mtrl.mtrl_code,bs_mn_mtrl.main_code,bs_mn_mtrl.is_main,bs_mn_mtrl.dosage\n");
        query.append(",bs_mn_mtrl.tn_qty,bs_mn_mtrl.tn_qty_s\n");
        query.append(",bs_mn_mtrl.nn_qty,bs_mn_mtrl.nn_qty_s\n");
        query.append(",bs_mn_opts.lotno,bs_mn_opts.sku_code,bs_mn_opts.sup_code\n");
        query.append(",bs_mn_opts.sku_mn_qty\n");
        query.append(",bs_mtrl.mg_type,bs_mtrl.is_use_sku,bs_mtrl.mtrl_lev \n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.tn_qty else bs_mn_opts.sku_mn_qty end mn_qty \n");
        query.append(",case when bs_mn_opts.sub_seq is null then bs_mn_mtrl.nn_qty else bs_mn_opts.sku_mn_qty end nn_mn_qty \n");
        query.append("from bs_mn_mtrl\n");
        query.append("inner join temp_mo on temp_mo.org_code=bs_mn_mtrl.org_code and bs_mn_mtrl.mn_code =temp_mo.mo_code\n");
        query.append("inner join bs_mtrl on bs_mtrl.mtrl_code =bs_mn_mtrl.mtrl_code and bs_mtrl.org_code =bs_mn_mtrl.org_code\n");
        // This option join carries no sku_mn_qty condition, so options of any quantity yield rows.
        query.append("left join bs_mn_opts on bs_mn_opts.mn_code =bs_mn_mtrl.mn_code and bs_mn_opts.org_code =bs_mn_mtrl.org_code and bs_mn_opts.seq =bs_mn_mtrl.seq\n");
        query.append("where bs_mn_mtrl.org_code =:org_code\n");
        // 过滤零的需求
        query.append("and bs_mn_mtrl.tn_qty_s>0\n");
        // tn_qty_s above zero always applies; in isPointMtrlNeed mode tn_qty must also be
        // positive.
        if (isPointTag) {
            query.append("and bs_mn_mtrl.tn_qty>0\n");
        }
        // 传入了指定的主料信息
        if (params.existsAndNotEmpty("select_main_code")) {
            query.append("and bs_mn_mtrl.main_code=:select_main_code\n");
        }

        return masterDaoHelper.select(query.toString(), params);
    }

    /**
     * Columns that are not present read as zero through DataRowUtils.getNumericOrDef.
     */
    private static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }
}
