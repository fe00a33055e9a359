/*
 * Exposes third-party entry points for MO replenishment, by LPN or by material, plus a receiving
 * save. Each check method normalizes flags on the caller's row, then works on a fresh copy. It
 * derives mo_code from the wms_aux record and narrows the stocking table to one row matching the
 * LPN stock's material and SKU. It then runs the matching service's step checks and returns the
 * enriched copy. The caller passes that copy to the corresponding save method, which runs in a
 * master transaction. saveRcv sets the transaction type and a reference code from the LPN's newest
 * wms_aux_lpn row before handing off to WmsMoCommonService.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * MP补货操作 service
 *
 */
public class WmsAuxSupplyMpSaveService extends BaseService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    @Autowired
    private WmsAuxSupplyByLpnService wmsAuxSupplyByLpnService;
    @Autowired
    private WmsAuxSupplyByMtrlService wmsAuxSupplyByMtrlService;
    @Autowired
    private WmsMoCommonService wmsMoCommonService;
    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private BsService bsService;

    /**
     * 第三方：按LPN补货表体校验
     * @param checkParams
     * @return params
     */
    public DataRow checkByLpnForThird(DataRow checkParams) {
        // Logs the full incoming row as JSON at debug level.
        logger.debug("参数checkParams：{}", CoreUtils.objectToJson(checkParams));
        checkHelper.checkParams(checkParams, new String[]{
                "org_code", "wms_aux_code", "lpn", "lpn_id", "mtrl_code",
                "is_skip_over", "is_check_fifo", "is_check_bulk",
                "is_check_msd", "is_check_ts_lock"
        }, 3L);

        // 跳过超量校验时，改为超量标识
        if ("y".equals(checkParams.getString("is_skip_over"))) {
            // is_skip_over is changed on the caller's row itself into over_flag "y";
            // not_allow_split becomes "y" only when the key is absent, so an existing value, even
            // empty, stays.
            checkParams.remove("is_skip_over");
            checkParams.setString("over_flag", "y");
            if (checkParams.notExists("not_allow_split")) {
                checkParams.setString("not_allow_split", "y");
            }
        }

        // 设置仓库权限、LPN锁定、跳过校验标识的默认值
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(
                checkParams, "is_check_user_store_power", "y"));
        // These defaults ("y", "y", "n") are also written onto the caller's row, before the copy
        // below is made.
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(
                checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(
                checkParams, "is_skip_rec_check", "n"));

        // Later steps write to this copy, so the caller's row sees only the flag changes above.
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        DataRow wmsAuxRow = checkHelper.checkData("wms_aux", params, 1L);
        // mo_code comes from the wms_aux record's mn_code, and lpn is copied to lpn_qrcode for the
        // LPN scan step.
        params.setString("mo_code", wmsAuxRow.getString("mn_code"));
        params.setString("lpn_qrcode", params.getString("lpn"));
        params.setString("ob_rute", "mtrl_code");

        wmsAuxSupplyByLpnService.checkStepSelectMoCode(params);
        // 获取MP物料备货表
        DataTable mtrlDataTable = wmsAuxSupplyByLpnService.getMpMnMtrlDtTableForThird(params);
        if (mtrlDataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1259",
                    new Object[]{params.getString("mtrl_code")}));
        }
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        // When the material does not use SKU, the stock row's SKU is cleared so SKU comparisons
        // below treat it as absent.
        if ("n".equals(bsMtrlRow.getString("is_use_sku"))) {
            bsLpnStockRow.setNull("sku_code");
        }

        List<DataRowImpl> mnMtrlList = new ArrayList<>();
        mtrlDataTable.forEach(row -> {
             // 物料编号不匹配
            if (!row.getString("mtrl_code").equals(bsLpnStockRow.getString("mtrl_code"))) {
                // return inside the lambda skips only this row, like continue.
                return;
            }

            if (row.exists("sku_code")) {
                if ("n".equals(bsMtrlRow.getString("is_use_sku"))) {
                    row.setNull("sku_code");
                }

                // LPN内SKU和物料编号对应的兼容SKU是否匹配
                if (!row.getString("sku_code").equals(bsLpnStockRow.getString("sku_code"))) {
                    DataRow inParams = DataRowImpl.create();
                    inParams.setString("aorg_code", params.getString("org_code"));
                    inParams.setString("amtrl_code", params.getString("mtrl_code"));
                    inParams.setString("afm_sku_code", bsLpnStockRow.getString("sku_code"));
                    inParams.setString("ato_sku_code", row.getString("sku_code"));
                    // The LPN's SKU is the from-SKU and the stocking row's SKU the to-SKU; a
                    // non-empty result drops this row.
                    DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);
                    if (skuDataTable.isNotEmpty()) {
                        return;
                    }
                }

                // 物料编号和SKU匹配的物料，排在最前面
                if (BsUtils.getKey(row, new String[]{"mtrl_code", "sku_code"}).equals(
                        BsUtils.getKey(bsLpnStockRow, new String[]{"mtrl_code", "sku_code"}))) {
                    DataRowImpl newRow = new DataRowImpl();
                    newRow.addAll(row);
                    // Exact material-and-SKU matches go to the front; with several, the last one
                    // seen ends up first. For example, LPN stock M1/S1 and rows [M1/S2 with an
                    // empty lookup result, M1/S1] give [M1/S1, M1/S2].
                    mnMtrlList.add(0, newRow);
                    return;
                }
            }

            // 两种场景：不启用SKU | 有SKU
            if (BsUtils.getKey(row, new String[]{"mtrl_code"}).equals(
                    BsUtils.getKey(bsLpnStockRow, new String[]{"mtrl_code"}))) {
                DataRowImpl newRow = new DataRowImpl();
                newRow.addAll(row);
                mnMtrlList.add(newRow);
            }
        });

        // 用过滤后的备货表数据进行重新赋值
        mtrlDataTable.clearRows();
        if (mnMtrlList.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1259",
                    new Object[]{params.getString("mtrl_code")}));
        }
        // The table was cleared above and now keeps only the first candidate, the best match, as
        // the row checkStepSelectMtrlTable reads from params.
        mtrlDataTable.add(mnMtrlList.get(0));
        params.setObject("wms_mn_mtrl_dt_table", mtrlDataTable);

        wmsAuxSupplyByLpnService.checkStepSelectMtrlTable(params);

        // 外挂LPN
        if (params.existsAndNotEmpty("new_lpn")) {
            // new_lpn is copied to new_lpn_qrcode before the LPN scan step runs.
            params.setString("new_lpn_qrcode", params.getString("new_lpn"));
        }
        wmsAuxSupplyByLpnService.checkStepScanLpn(params);

        // scan_lpn_type is read after checkStepScanLpn; only the value 2 leads to the common LPN
        // step, with the scanned LPN as the selection.
        if (2 == params.getInt("scan_lpn_type")) {
            // 选择的LPN ID
            params.setString("select_lpn_id", params.getString("lpn_id"));
            // 出库数量
            if (params.notExistsOrIsEmpty("select_out_qty")) {
                // With no quantity given, the whole LPN quantity is taken, and pack_lpn_out_flag
                // defaults to "y" only when absent.
                params.setNumeric("select_out_qty", bsLpnStockRow.getNumeric("lpn_qty"));
            }
            // 取整箱
            if (params.notExists("pack_lpn_out_flag")) {
                params.setString("pack_lpn_out_flag", "y");
            }

            wmsAuxSupplyByLpnService.checkStepScanLpnCommon(params);
        }

        // Returns the enriched copy, not checkParams; this is what saveByLpnForThird expects.
        return params;
    }

    /**
     * 校验通过后，按LPN保存补货
     * @param params
     */
    @MasterTransactional
    public void saveByLpnForThird(DataRow params) {
        // opt_src_type must be present; the whole save runs in one master transaction.
        checkHelper.checkParams(params, new String[]{"opt_src_type"}, 3L);
        wmsAuxSupplyByLpnService.saveByLpnForSeqLpn(params);
    }


    /**
     * 第三方：按物料补货，校验表体 API
     * @param checkParams
     * org_code：  机构
     * wms_aux_code：MO编码
     * lpn_id：
     * mtrl_code：
     * main_code：
     * is_skip_over：
     * is_check_fifo：是否检查先进先出
     * is_check_bulk：是否检查批次起订量
     * is_check_msd：是否检查车间MSD
     * is_check_ts_lock：
     * select_out_qty：出库数量
     * @return params
     */
    public DataRow checkByMtrlForThird(DataRow checkParams) {
        logger.debug("参数checkParams：{}", CoreUtils.objectToJson(checkParams));
        checkHelper.checkParams(checkParams, new String[]{
                "org_code", "wms_aux_code", "lpn_id", "mtrl_code", "main_code", "is_skip_over",
                "is_check_fifo", "is_check_bulk", "is_check_msd", "is_check_ts_lock", "select_out_qty"
        }, 3L);

        // 跳过超量校验时，改为超量标识
        if ("y".equals(checkParams.getString("is_skip_over"))) {
            // Unlike the LPN path, no not_allow_split default is set here.
            checkParams.remove("is_skip_over");
            checkParams.setString("over_flag", "y");
        }

        // 设置仓库权限、LPN锁定、跳过校验标识的默认值
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(
                checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(
                checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(
                checkParams, "is_skip_rec_check", "n"));

        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        DataRow wmsAuxRow = checkHelper.checkData("wms_aux", params, 1L);
        params.setString("mo_code", wmsAuxRow.getString("mn_code"));
        params.setString("ob_rute", "mtrl_code");

        wmsAuxSupplyByMtrlService.checkStepSelectMoCode(params);
        // The LPN stock record is checked before the table query so its store_code can fill the
        // store_code that getMpMnMtrlDtTableForThird requires.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        params.setString("store_code", bsLpnStockRow.getString("store_code"));

        DataTable mtrlDataTable = wmsAuxSupplyByMtrlService.getMpMnMtrlDtTableForThird(params);
        if (mtrlDataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1259",
                    new Object[]{params.getString("mtrl_code")}));
        }
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        if ("n".equals(bsMtrlRow.getString("is_use_sku"))) {
            bsLpnStockRow.setNull("sku_code");
        }

        List<DataRowImpl> mnMtrlList = new ArrayList<>();
        // Same filtering as in checkByLpnForThird: material mismatches and incompatible SKUs are
        // dropped, and exact SKU matches are placed first.
        mtrlDataTable.forEach(row -> {
            // 物料编号不匹配
            if (!row.getString("mtrl_code").equals(bsLpnStockRow.getString("mtrl_code"))) {
                return;
            }

            if (row.exists("sku_code")) {
                if ("n".equals(bsMtrlRow.getString("is_use_sku"))) {
                    row.setNull("sku_code");
                }

                // LPN内SKU和物料编号对应的兼容SKU是否匹配
                if (!row.getString("sku_code").equals(bsLpnStockRow.getString("sku_code"))) {
                    DataRow inParams = DataRowImpl.create();
                    inParams.setString("aorg_code", params.getString("org_code"));
                    inParams.setString("amtrl_code", params.getString("mtrl_code"));
                    inParams.setString("afm_sku_code", bsLpnStockRow.getString("sku_code"));
                    inParams.setString("ato_sku_code", row.getString("sku_code"));
                    DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);
                    if (skuDataTable.isNotEmpty()) {
                        return;
                    }
                }

                // 物料编号和SKU匹配的物料，排在最前面
                if (BsUtils.getKey(row, new String[]{"mtrl_code", "sku_code"}).equals(
                        BsUtils.getKey(bsLpnStockRow, new String[]{"mtrl_code", "sku_code"}))) {
                    DataRowImpl newRow = new DataRowImpl();
                    newRow.addAll(row);
                    mnMtrlList.add(0, newRow);
                    return;
                }
            }

            // 两种场景：不启用SKU | 有SKU
            if (BsUtils.getKey(row, new String[]{"mtrl_code"}).equals(
                    BsUtils.getKey(bsLpnStockRow, new String[]{"mtrl_code"}))) {
                DataRowImpl newRow = new DataRowImpl();
                newRow.addAll(row);
                mnMtrlList.add(newRow);
            }
        });

        // 用过滤后的备货表数据进行重新赋值
        mtrlDataTable.clearRows();
        if (mnMtrlList.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1259",
                    new Object[]{params.getString("mtrl_code")}));
        }
        mtrlDataTable.add(mnMtrlList.get(0));
        params.setObject("wms_mn_mtrl_dt_table", mtrlDataTable);

        wmsAuxSupplyByMtrlService.checkStepSelectMtrlTable(params);

        // The material code is passed as scan_code so the scan step runs its material-code branch.
        params.setString("scan_code", params.getString("mtrl_code"));
        wmsAuxSupplyByMtrlService.checkStepScanCode(params);

        // The select-stock step reads a table, so a one-row table is built from the given lpn_id
        // and mtrl_code.
        DataTable lpnStockDataTable = new DataTable();
        DataRowImpl lpnStockRow = new DataRowImpl();
        lpnStockRow.setString("mtrl_code", params.getString("mtrl_code"));
        lpnStockRow.setString("lpn_id", params.getString("lpn_id"));
        lpnStockDataTable.add(lpnStockRow);
        params.setObject("bs_lpn_stock_table", lpnStockDataTable);
        wmsAuxSupplyByMtrlService.checkStepSelectLpnStockTable(params);

        // Checks the caller's select_out_qty, which the required-parameter check above ensures is
        // present.
        wmsAuxSupplyByMtrlService.checkStepScanSelectOutQty(params);

        return params;
    }

    @MasterTransactional
    public void saveByMtrlForThird(DataRow params) {
        // Requires opt_src_type, then delegates the whole material-based save inside one master
        // transaction.
        checkHelper.checkParams(params, new String[]{"opt_src_type"}, 3L);
        wmsAuxSupplyByMtrlService.saveByMtrl(params);
    }

    @MasterTransactional
    public void saveRcv(DataRow params) {
        // is_save_vm_qty and trx_type are set unconditionally, overriding any caller values.
        params.setString("is_save_vm_qty", "n");
        params.setString("trx_type", "WMS0006");


        // 以该LPN最近一次的补货单号作为ref_trx_code
        String sql = "select wms_aux_code from wms_aux_lpn where org_code =:org_code and lpn_id =:lpn_id order by created_date desc";
        // The newest wms_aux_lpn row for the org and LPN is used; if none exists, ref_trx_code is
        // left as the caller set it, or absent.
        DataRow auxRow = masterDaoHelper.selectOne(sql, params);
        if (auxRow != null) {
            params.setString("ref_trx_code", auxRow.getString("wms_aux_code"));
        }

        wmsMoCommonService.saveRcvByMo(params);
    }

}
