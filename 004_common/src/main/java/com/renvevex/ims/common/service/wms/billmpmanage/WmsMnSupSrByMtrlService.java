/*
 * Handles supplier-return work (pmn_type 4) one material at a time, as a check phase and then a
 * save phase. The check steps run in a fixed order and share one DataRow, each writing keys that
 * later steps read: the plan step sets sup_code and mn_code, material selection reads mn_code, and
 * LPN selection compares stock sup_code with the plan's. The save phase reads the keys the checks
 * left, such as old_lpn_id and old_lpn_qty, and may split the LPN before writing stock, link rows,
 * queue and log. The third-party entry points fill defaults and then run the same steps.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Overrides hooks of WmsSwhDevByLpnService so that the shared flow uses the supplier-return detail
 * table, query conditions and fixed constants.
 */
public class WmsMnSupSrByMtrlService extends WmsSwhDevByLpnService {

    /**
     * 多行明细表 - 物料
     */
    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";

    /**
     * Source of the supplier-return detail table; getWmsMnSupSrMtrlDtTable delegates to it.
     */
    @Autowired
    private WmsMnSupSrByLpnService wmsMnSupSrByLpnService;

    /**
     * 根据物料校验数据,提供给第三方调用
     *
     * @param checkParams 校验参数
     * @return 校验后的参数集
     */
    public DataRow checkByMtrlForThird(DataRow checkParams) {
        // These defaults are written into the caller's own row: store-power and LPN-lock checks
        // are on unless the caller sends another value, and the receipt-check skip is off.
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));
        // Later steps write into this copy, which is the row returned to the caller.
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        checkHelper.checkParams(params, new String[]{"org_code", "pmn_code", "is_skip_over", "mtrl_code", "lpn_id", "select_out_qty"}, 3L);
        // Only an exact "y" becomes over_flag "y", and the original key is dropped; any other
        // value leaves is_skip_over in place and sets no over_flag.
        if ("y".equals(params.getString("is_skip_over"))) {
            params.remove("is_skip_over");
            params.setString("over_flag", "y");
        }
        // Absent store keys are added as explicit nulls so that later steps find the keys present.
        if (params.notExists("store_code")) {
            params.setNull("store_code");
        }
        if (params.notExists("storesub_code")) {
            params.setNull("storesub_code");
        }

        // 显示全部明细
        params.setString("show_all", "y");

        // 如果没有指定出库路由，则默认为物料
        if (params.notExists("ob_rute")) {
            params.setString("ob_rute", "mtrl_code");
        }
        // Runs first because it sets pmn_type 4, user_code, mn_code and sup_code, which the
        // material and LPN steps read.
        this.checkStepSelectPmnCode(params);

        // On an empty table no first row is copied into params, but the common step still receives
        // the empty table.
        DataTable mtrlDtTable = this.getWmsMnSupSrMtrlDtTable(params);
        if (mtrlDtTable.isNotEmpty()) {
            PdaUtils.setFirstRowToParams(mtrlDtTable, WMS_MN_MTRL_DT_TABLE, params);
        }
        this.checkStepSelectMtrlTableCommon(params, mtrlDtTable);
        this.checkStepScanCode(params);

        // Builds a one-row table as if the LPN had been picked on screen;
        // checkStepSelectLpnStockTable reads only row 0 of it.
        DataTable lpnStockDataTable = new DataTable();
        DataRowImpl lpnStockRow = new DataRowImpl();
        lpnStockRow.setString("mtrl_code", params.getString("mtrl_code"));
        lpnStockRow.setString("lpn_id", params.getString("lpn_id"));
        lpnStockDataTable.add(lpnStockRow);
        params.setObject("bs_lpn_stock_table", lpnStockDataTable);
        this.checkStepSelectLpnStockTable(params);

        // The quantity step comes last; the returned params already hold old_lpn_id and
        // old_lpn_qty, which saveByMtrl later needs.
        this.checkStepScanSelectOutQty(params);
        return params;
    }


    /**
     * 根据物料保存数据,提供给第三方调用
     *
     * @param params 参数集
     */
    @MasterTransactional
    public void saveByMtrlForThird(DataRow params) {
        // Both keys must be present because saveByMtrl lets them override its fixed evt_code and
        // opt_src_type.
        checkHelper.checkParams(params, new String[]{"opt_src_type", "evt_code"}, 3L);
        saveByMtrl(params);
    }

    /**
     * 根据LPN保存入库数据,提供给第三方调用
     *
     * @param params 参数集
     */
    @MasterTransactional
    public void saveRcvByLpnForThird(DataRow params) {
        DataRow saveParams = DataRowImpl.create();
        saveParams.addAll(params);
        // The bs_mn_lpn row sets the org and plan code, and its own keys locate the stock row, so
        // the caller only has to identify the link row.
        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", saveParams, 1L);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1L);
        saveParams.setString("org_code", bsMnLpnRow.getString("org_code"));
        saveParams.setString("pmn_code", bsMnLpnRow.getString("mn_code"));
        // The plan row supplies pmn_type and phase_code here instead of the fixed pmn_type 4 that
        // saveByMtrl uses.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 65537L);
        saveParams.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
        saveParams.setString("phase_code", wmsMnRow.getString("phase_code"));
        // Defaults match getFixParamsByPmnType; non-empty evt_code and opt_src_type from the
        // caller replace them just below.
        saveParams.setString("evt_code", "EVT_WMS00019");
        saveParams.setInt("doc_src_type", 1);
        saveParams.setInt("mn_src_type", 1);
        saveParams.setString("trx_type", "BS0045");
        saveParams.setInt("opt_src_type", 15);
        if (params.existsAndNotEmpty("evt_code")) {
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        saveParams.setString("is_wrqueue", "y");
        saveParams.setString("is_mp_over_range", "n");
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
        // Receivable quantity is the initial link quantity minus bk_qty; for example 10 minus 3
        // gives 7.
        saveParams.setNumeric("lpn_qty", bsMnLpnRow.getNumeric("lpn_init_qty").subtract(bsMnLpnRow.getNumeric("bk_qty")));
        saveParams.setObject("wms_mn_row", wmsMnRow);
        saveParams.setString("sup_code", wmsMnRow.getString("sup_code"));
        saveParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
        // Detail rows for this material go to the receive step together with the link row.
        List<DataRow> mpMtrlDtList = this.getWmsMnMpMtrlDtTableByMtrlCode(saveParams);
        this.addRcvBsQueueAndLogByMn(saveParams, bsMnLpnRow, mpMtrlDtList);
    }

    public void checkStepSelectPmnCode(DataRow params) {
        // Forced to 4 before the plan checks run, whatever the caller sent.
        params.setInt("pmn_type", 4);

        // 当前用户编号
        params.setString("user_code", requestHelper.getUser().getUserCode());

        checkHelper.checkData("ims_org", params, 1L);
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", params, 67585L);
        // The plan must carry a supplier, because checkSelectLpnStockData rejects stock whose
        // sup_code differs from it.
        checkHelper.checkDataRow(wmsMnRow, "sup_code", 3L);
        params.setString("phase_code", wmsMnRow.getString("phase_code"));
        // mn_code and ref_code both take the plan code; checkStepSelectMtrlTable later copies
        // mn_code into ref_code again.
        params.setString("mn_code", wmsMnRow.getString("pmn_code"));
        params.setString("ref_code", wmsMnRow.getString("pmn_code"));
        params.setString("cust_code", this.getStringOrDefaultBlank(wmsMnRow, "cust_code"));
        params.setString("prod_code", this.getStringOrDefaultBlank(wmsMnRow, "prod_code"));
        params.setString("sup_code", this.getStringOrDefaultBlank(wmsMnRow, "sup_code"));
        params.setString("is_bonded", wmsMnRow.getString("is_bonded"));
        // Cleared first so a stale name does not survive when the bs_sup lookup returns null.
        params.setNull("sup_name");
        DataRow bsSupRow = checkHelper.checkData("bs_sup", params, 0L);
        if (bsSupRow != null) {
            params.setObject("sup_name", bsSupRow.getObject("sup_name"));
        }
        params.setInt("mo_omtrl_type", wmsMnRow.getInt("mo_omtrl_type"));
        params.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));
        // Placeholder mg_type; checkSelectLpnStockData replaces it with the material's own
        // mg_type.
        params.setInt("mg_type", 3);
    }

    /**
     * 获取 WMS计划单供应商退货单明细数据集，包括物料行
     *
     * @param params 参数集
     * @return 供应商退货单明细数据集，包括物料行
     */
    public DataRow getWmsMnSupSrMtrlDtByMtrl(DataRow params) {
        // The full table is fetched first and then filtered by user power before it is wrapped
        // under the detail-table key.
        DataTable dataTable = this.getWmsMnSupSrMtrlDtTable(params);
        DataRow result = DataRowImpl.create();
        this.filterMtrlDtByUserPower(params, dataTable);
        result.setObject(WMS_MN_MTRL_DT_TABLE, dataTable);
        return result;
    }

    /**
     * 获取 WMS计划单供应商退货单明细数据集，包括物料行
     *
     * @param params 参数集
     * @return 供应商退货单明细数据集，包括物料行
     */
    public DataTable getWmsMnSupSrMtrlDtTable(DataRow params) {
        return wmsMnSupSrByLpnService.getWmsMnSupSrMtrlDtTable(params);
    }

    /**
     * [步骤] 选择供应商退货单物料
     *
     * @param params 参数集
     */
    public void checkStepSelectMtrlTable(DataRow params) {
        // Depends on mn_code, so checkStepSelectPmnCode must already have run.
        params.setString("ref_code", params.getString("mn_code"));
        DataTable mtrlDtTable = this.getWmsMnSupSrMtrlDtTable(params);
        this.checkStepSelectMtrlTableCommon(params, mtrlDtTable);
    }

    /**
     * Routes the parent's generic detail lookup to the supplier-return table.
     */
    @Override
    protected DataTable getWmsMnMtrlDtTable(DataRow params) {
        return this.getWmsMnSupSrMtrlDtTable(params);
    }

    /**
     * [步骤] 选择LPN物料
     *
     * @param params 参数集
     */
    public void checkStepSelectLpnStockTable(DataRow params) {
        // The table must pass this check; only its first row is used, and further rows are
        // ignored.
        checkHelper.checkParams(params, "bs_lpn_stock_table", 5L);
        DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
        params.setString("select_lpn_id", selectRow.getString("lpn_id"));
        params.setString("lpn_id", selectRow.getString("lpn_id"));
        this.checkStepSelectLpnStockTableByMtrlCommon(params);
    }

    /**
     * Local stock checks run before the custom interface hook, so the hook is reached only after
     * they pass.
     */
    private void checkStepSelectLpnStockTableByMtrlCommon(DataRow params) {
        // 校验
        this.checkSelectLpnStockData(params);
        // 第三方接口
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsCheckForMnApi(params));
    }

    private void checkSelectLpnStockData(DataRow params) {
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
        // The base check flags come first; when lock checking is on, which is the default, one
        // more bit is OR-ed in before the stock check.
        lpnStockCheckDataRow.setLong("check_type", 1749173249L);
        // 需要校验LPN锁定类型时追加校验项
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
            lpnStockCheckDataRow.setLong("check_type", (lpnStockCheckDataRow.getLong("check_type")) | 0x200000000L);
        }
        this.addValidationForBsLpnStock(params, lpnStockCheckDataRow);
        DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(lpnStockCheckDataRow);


        // Stock with no supplier fails with wms.msg.0747, and stock from another supplier than the
        // plan's fails with wms.msg.0748; StringUtils.equals treats two nulls as equal.
        if (lpnStockRow.notExistsOrIsEmpty("sup_code")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0747", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow)));
        } else if (!StringUtils.equals(lpnStockRow.getString("sup_code"), params.getString("sup_code"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0748", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("sup_code")));
        }

        // 将当前选择的 LPN物料 信息放入参数中
        params.setObject("old_lpn_qty", lpnStockRow.getObject("lpn_qty"));
        // Captured before lpn_qty on the local stock row is overwritten below; saveByMtrl compares
        // old_lpn_qty with select_out_qty to decide on a split.
        params.setObject("old_lpn_id", lpnStockRow.getObject("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        params.setString("lotno", lpnStockRow.getString("lotno"));
        checkIsInMnStore(params, lpnStockRow);
        this.checkStoreCodeAndStoresubCode(params, lpnStockRow);
        // 将所选择数量放入
        if (params.exists("select_out_qty")) {
            // Only the local stock row changes, so the later checks see the chosen quantity: with
            // 50 on the LPN and 20 selected they check 20, while params keeps old_lpn_qty 50.
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
        }
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 524289L);
        params.setInt("mg_type", mtrlRow.getInt("mg_type"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
        this.setRcDataInParamsByMtrl(params, lpnStockRow);
        // The lock-data check is skipped only when the caller explicitly turns lock checking off.
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
            this.checkTsLockData(lpnStockRow);
        }
        this.checkErpLotnoData(params, lpnStockRow);
        this.checkExtLpnAndLpnRalation(params, lpnStockRow);
        this.checkMnMtrlExists(params, lpnStockRow);
        // Plan detail rows for this material decide whether the LPN's SKU and lot number are
        // acceptable.
        List<DataRow> mpMtrlDtList = this.getWmsMnMpMtrlDtTableByMtrlCode(params);
        this.checkLpnSkuAndLotno(mpMtrlDtList, params, lpnStockRow);
        this.checkLpnByMnRecommendValid(params, lpnStockRow);
    }

    /**
     * 根据物料保存数据
     *
     * @param params 参数集
     */
    @MasterTransactional
    public void saveByMtrl(DataRow params) {
        // Read before any change and passed on as old_opt_times to saveBsMtrlOptFgDto at the end.
        long oldOptTimes = this.getMtrlOptFgOptTimes(params);

        // The release call takes org and LPN under the a-prefixed key names.
        DataRow comParams = DataRowImpl.create();
        comParams.setString("aorg_code", params.getString("org_code"));
        comParams.setString("alpn_id", params.getString("lpn_id"));
        // 解除指定LPN
        wmsTsHdCustomService.releaseDynamicTsLpn(comParams);

        // Stock is read before the split so that autoOperateMsdMtrl works on the LPN as scanned.
        DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        autoOperateMsdMtrl(params, oldBsLpnStockRow);
        if (params.notExistsOrIsEmpty("opt_src_type")) {
            params.setInt("opt_src_type", 15);
        }
        String finalLpnId = params.getString("lpn_id");
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
        // A split happens only when the selected quantity is below the LPN quantity. With old 50
        // and select 20, 20 moves to the LPN id returned by saveBySplitMtrl. With select 50, 60 or
        // none, the whole LPN goes out at 50.
        if (params.existsAndNotNull("select_out_qty") && params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) > 0) {
            finalOutQty = params.getNumeric("select_out_qty");
            finalLpnId = this.saveBySplitMtrl(params, finalOutQty);
        }
        DataRow saveParams = DataRowImpl.create();
        // Only non-blank values are copied, so blank inputs do not overwrite later defaults.
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"org_code", "old_lpn_id", "old_lpn_qty", "ext_lpn", "new_lpn", "new_lpn_type", "pack_lpn_out_flag", "mn_code", "main_code", "phase_code", "sel_sku_code", "sel_lotno", "pmn_type", "pmn_code", "max_need_qty"});
        this.setPdaDataToSaveParams(params, saveParams);
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 1L);
        saveParams.setObject("wms_mn_row", wmsMnRow);
        saveParams.setString("lpn_id", finalLpnId);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
        saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        // After a split, old_lpn_id and old_lpn_qty point at the new LPN and its stock quantity
        // rather than the scanned one.
        if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
            saveParams.setString("old_lpn_id", finalLpnId);
            saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
        }
        saveParams.setNumeric("lpn_qty", finalOutQty);
        params.setNumeric("final_lpn_qty", finalOutQty);
        // Fixed constants go on after the copy and replace copied pmn_type; non-empty caller
        // values then replace evt_code and opt_src_type.
        saveParams.addAll(this.getFixParamsByPmnType());
        if (params.existsAndNotEmpty("evt_code")) {
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        // Plans with rcv_type 2 are saved without the write queue; every other type uses it.
        saveParams.setString("is_wrqueue", wmsMnRow.getInt("rcv_type") == 2 ? "n" : "y");
        this.setIsOutQcAttr(saveParams);
        saveParams.setString("is_allow_back", "n");
        String allowBackMtrlRangeValue = wmsStrategyService.getAllAllowBackMtrlRangeStrategy(saveParams, null, null);
        // Back-return is allowed only when the strategy value includes element 4.
        if (BsUtils.includeElement(allowBackMtrlRangeValue, new Object[]{4})) {
            saveParams.setString("is_allow_back", "y");
        }
        saveParams.setString("is_mp_over_range", "n");
        saveParams.setString("is_return", "y");
        // Stock and LPN tree are updated before the link row is added; the link row then feeds the
        // receive list and the completed-quantity update.
        this.updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
        DataRow bsMnLpnRow = this.addBsMnLpnDto(saveParams, bsLpnStockRow);
        this.addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);
        this.updateBsMnMtrlCmpQty(saveParams, bsLpnStockRow);
        this.updateWmsMnDto(saveParams);
        params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
        params.setObject("not_success_row", saveParams.getObject("not_success_row"));
        // Marks the material as not yet complete while the needed quantity exceeds what went out;
        // for example a need of 30 with 20 out gives "n".
        if (params.getNumeric("max_need_qty").compareTo(finalOutQty) > 0) {
            params.setObject("cur_mtrl_mp_stat", "n");
        } else {
            params.setObject("cur_mtrl_mp_stat", "y");
        }
        // Attributes are re-read from the stock row after the updates, so the queue and log record
        // the LPN that actually went out, split or not.
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
        saveParams.setString("sup_code", wmsMnRow.getString("sup_code"));
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"max_over_need_qty"});
        this.addBsQueueAndMtrlTranAndLogByMn(saveParams, bsMnLpnRow);

        // 第三方接口
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForMnApi(saveParams));

        // Set only after the interface hook, just before the operation-flag save that reads it.
        saveParams.setObject("old_opt_times", oldOptTimes);

        this.saveBsMtrlOptFgDto(saveParams);

        // Material and lot details of the LPN that went out are returned to the caller under
        // final_* keys.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
        params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
        params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
        params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
        params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
        params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
    }

    /**
     * Same order as checkForThird, except that material selection reloads the table by ref_code
     * and an external LPN step runs only when ext_lpn is non-empty.
     */
    public void checkForBefore(DataRow params) {
        // 选择计划单号
        this.checkStepSelectPmnCode(params);
        // 选择物料
        this.checkStepSelectMtrlTable(params);
        // 扫描外部LPN
        if (params.existsAndNotEmpty("ext_lpn")) {
            this.checkStepScanExtLpnByMtrl(params);
        }
        // 扫描条码
        this.checkStepScanCode(params);
        // 在LPN物料表中选择以获取LPN物料
        this.checkStepSelectLpnStockTable(params);

        // 输入数量(如果需要)
        this.checkStepScanSelectOutQty(params);
    }

    @Override
    protected String setQueryWmsMnBsLpnStockDtByMtrlConditionSql(DataRow params) {
        // Stock query conditions for this flow are picked by these flag values.
        return bsLpnStockService.getConditionSql("bs_lpn_stock", new Long[]{1024L, 4194304L, 16384L, 131072L, 536870912L});
    }

    @Override
    protected DataRow getFixParamsByPmnType() {
        DataRow fixParams = DataRowImpl.create();
        fixParams.setInt("pmn_type", 4);
        fixParams.setString("evt_code", "EVT_WMS00019");
        fixParams.setInt("opt_src_type", 15);
        fixParams.setInt("doc_src_type", 1);
        fixParams.setInt("mn_src_type", 1);
        fixParams.setString("trx_type", "BS0045");
        return fixParams;
    }

    @Override
    protected void setIsOutQcAttr(DataRow saveParams) {
        // Outbound QC is always off for supplier returns.
        saveParams.setString("is_out_qc", "n");
    }

}
