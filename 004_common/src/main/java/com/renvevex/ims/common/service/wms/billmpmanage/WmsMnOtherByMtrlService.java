/*
 * Validates and saves "other issue by material" operations against a warehouse document, and
 * records receipts by label. The check entry points run a fixed chain of steps over one shared
 * parameter row: select the document, load the material detail table, scan the code, select one
 * label stock row, and confirm the quantity. Each step reads keys that earlier steps wrote
 * (mn_code, lpn_id, old_lpn_qty and others), so the steps must run in this order. saveByMtrl then
 * releases the label's dynamic lock and may split the label. It updates stock, the label-document
 * row, completion quantities and the document, and writes the queue, transaction log and operation
 * flag.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>标题: 其他发料(按物料)Service</p>
 *
 */
public class WmsMnOtherByMtrlService extends WmsSwhDevByLpnService {

    /**
     * 物料明细表键名
     */
    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";

    /**
     * Delegate that runs the material detail query, so this service and the by-label service read
     * the same table.
     */
    @Autowired
    protected WmsMnOtherByLpnService wmsMnOtherByLpnService;

    /**
     * 1.1其他发料(按物料)校验
     */
    public DataRow checkByMtrlForThird(DataRow checkParams) {
        // 参数补默认值
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        // The defaults are written into checkParams itself, so the caller's row also gains these
        // flags. The later steps write only into the separate params row.
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));
        // params takes checkParams' entries and is the row every later step reads and writes. It
        // is also the row returned.
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        DataRow returnRow;

        // checkHelper checks the listed keys before any step runs.
        checkHelper.checkParams(params, new String[]{"org_code", "pmn_code", "is_skip_over", "mtrl_code", "lpn_id", "select_out_qty"}, 3L);
        // An is_skip_over of "y" is replaced by over_flag "y" and the original key is dropped. Any
        // other value stays under is_skip_over and no over_flag is set.
        if ("y".equals(params.getString("is_skip_over"))) {
            params.remove("is_skip_over");
            params.setString("over_flag", "y");
        }
        // store_code and storesub_code are put in as null when absent, so the keys always exist
        // for the later steps.
        if (params.notExists("store_code")) {
            params.setNull("store_code");
        }
        if (params.notExists("storesub_code")) {
            params.setNull("storesub_code");
        }

        // ob_rute falls back to "mtrl_code" only when the caller gave none. A caller's value is
        // kept.
        params.setString("show_all", "y");
        if (params.notExists("ob_rute")) {
            params.setString("ob_rute", "mtrl_code");
        }

        // Must run first: it writes pmn_type, user_code, phase_code, mn_code and ref_code into
        // params before the detail table is queried with the same row.
        this.checkStepSelectPmnCode(params);
        DataTable mtrlDtTable = getWmsMnOtherMtrlDtTable(params);
        // When the table has rows, its first row goes into params through PdaUtils under the
        // detail-table key. An empty table skips this, and the common material step still gets the
        // empty table.
        if (mtrlDtTable.isNotEmpty()) {
            PdaUtils.setFirstRowToParams(mtrlDtTable, WMS_MN_MTRL_DT_TABLE, params);
        }

        this.checkStepSelectMtrlTableCommon(params, mtrlDtTable);
        this.checkStepScanCode(params);
        // 构造标签库存表并存储数据
        DataTable lpnStockDataTable = new DataTable();
        // A third-party call supplies a single mtrl_code and lpn_id, so a one-row table is built.
        // checkStepSelectLpnStockTable reads row 0 of bs_lpn_stock_table.
        DataRowImpl lpnStockRow = new DataRowImpl();
        lpnStockRow.setString("mtrl_code", params.getString("mtrl_code"));
        lpnStockRow.setString("lpn_id", params.getString("lpn_id"));
        lpnStockDataTable.add(lpnStockRow);
        params.setObject("bs_lpn_stock_table", lpnStockDataTable);
        this.checkStepSelectLpnStockTable(params);
        this.checkStepScanSelectOutQty(params);

        // The returned row is params itself and carries every value the steps wrote.
        returnRow = params;
        return returnRow;
    }


    /**
     * 1.2其他发料(按物料)保存
     */
    @MasterTransactional
    public void saveByMtrlForThird(DataRow params) {
        // opt_src_type and evt_code are checked here before the save. saveByMtrl then gives these
        // caller values priority over its fixed parameters.
        checkHelper.checkParams(params, new String[]{"opt_src_type", "evt_code"}, 3L);
        this.saveByMtrl(params);
    }


    /**
     * 1.4按标签接收保存
     */
    @MasterTransactional
    public void saveRcvByLpnForThird(DataRow params) {
        // saveParams gets the caller's entries. The label-document row, its stock row and the
        // document are then looked up in that order, each lookup feeding the next.
        DataRow saveParams = DataRowImpl.create();
        saveParams.addAll(params);
        DataRow bsMnLpnRow;
        DataRow bsLpnStockRow;
        DataRow wmsMnRow;

        bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", saveParams, 1L);
        bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1L);
        saveParams.setString("org_code", bsMnLpnRow.getString("org_code"));
        // The document code comes from the label row's mn_code, so the wms_mn lookup finds the
        // document the label belongs to.
        saveParams.setString("pmn_code", bsMnLpnRow.getString("mn_code"));
        wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 16385L);
        saveParams.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
        saveParams.setString("phase_code", wmsMnRow.getString("phase_code"));

        // These fixed values match getFixParamsByPmnType, except that pmn_type here comes from the
        // document row. The caller's evt_code and opt_src_type replace them only when present and
        // non-empty.
        saveParams.setString("evt_code", "EVT_WMS00017");
        saveParams.setInt("doc_src_type", 1);
        saveParams.setInt("mn_src_type", 1);
        saveParams.setString("trx_type", "BS0043");
        saveParams.setInt("opt_src_type", 13);
        if (params.existsAndNotEmpty("evt_code")) {
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }

        // is_mp_over_range starts as "n" and becomes "y" only when the strategy value includes
        // element 2.
        saveParams.setString("is_wrqueue", "y");
        saveParams.setString("is_mp_over_range", "n");
        // 是否允许超MP投料（默认不允许）
        String allowOverRangeValue = wmsStrategyService.getBsPrmMpOverRangeStrategy(saveParams, saveParams.getString("org_code"));
        if (BsUtils.includeElement(allowOverRangeValue, new Object[]{2})) {
            saveParams.setString("is_mp_over_range", "y");
        }

        // Stock fields are copied for the queue and log written by addRcvBsQueueAndLogByMn.
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));

        // Quantity is the label's initial quantity minus bk_qty. For example, 100 − 30 = 70.
        saveParams.setNumeric("lpn_qty", bsMnLpnRow.getNumeric("lpn_init_qty").subtract(bsMnLpnRow.getNumeric("bk_qty")));
        saveParams.setObject("wms_mn_row", wmsMnRow);
        // mtrl_code is set from the label row before the MP material detail lookup, which receives
        // saveParams.
        saveParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(saveParams);

        addRcvBsQueueAndLogByMn(saveParams, bsMnLpnRow, mpMtrlDtList);
    }


    /**
     * 1.1.1选择单据
     */
    public void checkStepSelectPmnCode(DataRow params) {
        // pmn_type is fixed to 2, the same value getFixParamsByPmnType uses. user_code comes from
        // the current request user.
        params.setInt("pmn_type", 2);
        params.setString("user_code", requestHelper.getUser().getUserCode());
        // The organisation is checked before the document. The document row then supplies the
        // fields below.
        checkHelper.checkData("ims_org", params, 1L);
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", params, 1067009L);
        params.setString("phase_code", wmsMnRow.getString("phase_code"));
        params.setString("mn_code", wmsMnRow.getString("pmn_code"));
        params.setString("ref_code", wmsMnRow.getString("pmn_code"));
        // Customer, product and supplier codes fall back to a blank value through
        // getStringOrDefaultBlank.
        params.setString("cust_code", getStringOrDefaultBlank(wmsMnRow, "cust_code"));
        params.setString("prod_code", getStringOrDefaultBlank(wmsMnRow, "prod_code"));
        params.setString("sup_code", getStringOrDefaultBlank(wmsMnRow, "sup_code"));
        params.setInt("mo_omtrl_type", wmsMnRow.getInt("mo_omtrl_type"));
        params.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));
        // mg_type 3 is provisional. checkSelectLpnStockData later overwrites it with the
        // material's own mg_type.
        params.setInt("mg_type", 3);
    }

    /**
     * The table passed to filterMtrlDtByUserPower is the same object then returned under the
     * detail-table key.
     */
    public DataRow getWmsMnOtherMtrlDt(DataRow params) {
        DataTable dataTable = getWmsMnOtherMtrlDtTable(params);
        DataRow result = DataRowImpl.create();
        this.filterMtrlDtByUserPower(params, dataTable);

        result.setObject(WMS_MN_MTRL_DT_TABLE, dataTable);
        return result;
    }

    /**
     * Also reached through the getWmsMnMtrlDtTable override, so parent-class steps use this query
     * too.
     */
    public DataTable getWmsMnOtherMtrlDtTable(DataRow params) {
        return wmsMnOtherByLpnService.getWmsMnOtherMtrlDtTable(params);
    }

    /**
     * 1.1.2可选基本信息
     */
    public void checkStepSelectMtrlTable(DataRow params) {
        // ref_code is reset from mn_code, which checkStepSelectPmnCode sets. This step therefore
        // has to follow document selection.
        params.setString("ref_code", params.getString("mn_code"));
        DataTable mtrlDtTable = getWmsMnOtherMtrlDtTable(params);
        this.checkStepSelectMtrlTableCommon(params, mtrlDtTable);
    }

    /**
     * Sends the parent's detail-table lookup to the "other issue" query.
     */
    @Override
    protected DataTable getWmsMnMtrlDtTable(DataRow params) {
        return this.getWmsMnOtherMtrlDtTable(params);
    }

    /**
     * 1.1.4可选标签处理
     */
    public void checkStepSelectLpnStockTable(DataRow params) {
        DataRow bsLpnStockRow;
        DataTable lpnStocks;
        // Only row 0 of the table is used and any further rows are ignored. Its lpn_id is written
        // to both select_lpn_id and lpn_id.
        checkHelper.checkParams(params, "bs_lpn_stock_table", 5L);
        lpnStocks = params.getObject("bs_lpn_stock_table", DataTable.class);
        bsLpnStockRow = lpnStocks.get(0);
        params.setString("select_lpn_id", bsLpnStockRow.getString("lpn_id"));
        params.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        this.checkStepSelectLpnStockTableByMtrlCommon(params);
    }

    /**
     * Stock validation runs first. The custom intercept hook wmsCheckForMnApi runs through
     * checkHelper only afterwards.
     */
    private void checkStepSelectLpnStockTableByMtrlCommon(DataRow params) {
        this.checkSelectLpnStockData(params);
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsCheckForMnApi(params));
    }

    private void checkSelectLpnStockData(DataRow params) {
        // The check row starts empty and carries only org_code, lpn_id and check_type into the
        // stock check. addValidationForBsLpnStock may add more.
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
        // bs_lpn_stock校验条件
        lpnStockCheckDataRow.setLong("check_type", 1749304321L);

        // 是否校验入库容器单据
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_rc", "y"))) {
            // Each enabled flag ORs more bits into check_type. All three flags default to "y", so
            // every bit is added by default. With all of them "n", only the base value remains.
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x100000000L);
        }

        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_msd", "y"))) {
            // is_check_msd adds two bits at once.
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x4000000000L | 0x10000000000L);
        }

        // y-检测锁它类型 n-不检测
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x200000000L);
        }

        // Extra conditions go onto the check row before checkBsLpnStockAttributeByMtrl reads it.
        addValidationForBsLpnStock(params, lpnStockCheckDataRow);

        // 加条件字段校验(这里参数设置后方法内自动做校验)
        DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(lpnStockCheckDataRow);
        // The stock's current quantity and id are kept as old_lpn_qty and old_lpn_id. saveByMtrl
        // compares old_lpn_qty with select_out_qty to decide on a split. mtrl_code is overwritten
        // with the label's material.
        params.setObject("old_lpn_qty", lpnStockRow.getObject("lpn_qty"));
        params.setObject("old_lpn_id", lpnStockRow.getObject("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        // 存储批号
        params.setString("lotno", lpnStockRow.getString("lotno"));

        // ------------------------------------ 校验是否在单据仓库中 -----------------------------------------
        this.checkIsInMnStore(params, lpnStockRow);

        // 校验仓库和子仓
        this.checkStoreCodeAndStoresubCode(params, lpnStockRow);
        // select_out_qty replaces lpn_qty only on this row object, so the checks that follow use
        // the requested quantity. old_lpn_qty keeps the stock quantity.
        if (params.exists("select_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
        }
        // 校验物料 并存储物料相关字段
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 524289L);
        // These values overwrite the mg_type 3 set during document selection.
        params.setInt("mg_type", mtrlRow.getInt("mg_type"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));

        // ------------------------------------ 校验入库容器数据 ----------------------------------------------
        // 是否校验物料入库容器
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_rc", "y"))) {
            // The same is_check_rc flag also added its bit to check_type above. With "n", the
            // receipt-container data is only copied into params.
            this.checkRcDataByMtrl(params, lpnStockRow);
        } else {
            setRcDataInParamsByMtrl(params, lpnStockRow);
        }

        // -------------------------------------- 校验标签锁定类型 --------------------------------------------
        // y-校验 n-不校验
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
            // This follows the same flag that added the lock-type bit to check_type.
            checkTsLockData(lpnStockRow);
        }

        // The remaining checks use the stock row, whose lpn_qty may already hold the selected
        // quantity.
        this.checkErpLotnoData(params, lpnStockRow);

        // 对关联外部标签和标签关系进行校验
        this.checkExtLpnAndLpnRalation(params, lpnStockRow);
        // 判断物料是否存在于mn_dt中
        this.checkMnMtrlExists(params, lpnStockRow);
        // The MP detail list is read after mtrl_code was taken from the stock row.
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(params);
        this.checkLpnSkuAndLotno(mpMtrlDtList, params, lpnStockRow);
        // 检测标签是否推荐
        this.checkLpnByMnRecommendValid(params, lpnStockRow);
    }

    /**
     * 1.1.5数量确认并保存
     */
    @MasterTransactional
    public void saveByMtrl(DataRow params) {
        // The save runs inside a master transaction. params also collects the final_* return
        // values.
        DataRow oldBsLpnStockRow;

        // The operation count is read before any change, then saved back as old_opt_times at the
        // end.
        long oldOptTimes = getMtrlOptFgOptTimes(params);
        DataRow comParams = DataRowImpl.create();
        // 释放动态锁定的标签
        comParams.setString("aorg_code", params.getString("org_code"));
        comParams.setString("alpn_id", params.getString("lpn_id"));
        // The lock release uses the keys aorg_code and alpn_id and runs before the stock is read.
        wmsTsHdCustomService.releaseDynamicTsLpn(comParams);

        // This is the original label's stock row, used only for the MSD handling below.
        oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);

        this.autoOperateMsdMtrl(params, oldBsLpnStockRow);

        // When the caller gave no opt_src_type it defaults to 13. From here on params always has
        // one.
        if (params.notExistsOrIsEmpty("opt_src_type")) {
            params.setInt("opt_src_type", 13);
        }

        // Split example: old_lpn_qty 50 and select_out_qty 20 give 50 > 20, so 20 is issued under
        // the id returned by saveBySplitMtrl. With select_out_qty 50 or 60 there is no split, and
        // 50 is issued under the original id.
        String finalLpnId = params.getString("lpn_id");
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
        // 拆分操作
        if (params.existsAndNotNull("select_out_qty") && params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) > 0) {
            finalOutQty = params.getNumeric("select_out_qty");
            finalLpnId = this.saveBySplitMtrl(params, finalOutQty);
        }

        DataRow saveParams = DataRowImpl.create();
        // Only the listed keys are copied, and blank values are skipped.
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"org_code", "old_lpn_id", "old_lpn_qty", "ext_lpn", "new_lpn", "new_lpn_type", "pack_lpn_out_flag", "mn_code", "main_code", "phase_code", "sel_sku_code", "sel_lotno", "pmn_type", "pmn_code", "max_need_qty"});
        this.setPdaDataToSaveParams(params, saveParams);
        // The document is read again here, and its row is later used for rcv_type and
        // vm_store_code.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 1L);
        saveParams.setObject("wms_mn_row", wmsMnRow);

        // 按最终标签重新查询库存
        saveParams.setString("lpn_id", finalLpnId);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
        saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        // After a split, old_lpn_id and old_lpn_qty point to the new label and its current stock
        // quantity.
        if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
            saveParams.setString("old_lpn_id", finalLpnId);
            saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
        }
        saveParams.setNumeric("lpn_qty", finalOutQty);

        // 返回最终数量
        params.setNumeric("final_lpn_qty", finalOutQty);

        // --------------------------------------- 固定参数 ------------------------------------------------
        saveParams.addAll(this.getFixParamsByPmnType());

        // ---------------------------------------- 操作类型 -----------------------------------------------------
        if (params.existsAndNotEmpty("evt_code")) {
            // The fixed parameters were added first, and these caller values replace them. Because
            // opt_src_type was defaulted above, it always overrides the fixed 13 here.
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }

        // --------------------------------------- WR队列 ----------------------------------------------
        // 接收类型为2时不写队列
        saveParams.setString("is_wrqueue", wmsMnRow.getInt("rcv_type") == 2 ? "n" : "y");

        // --------------------------------------- 设置出库检验属性 ------------------------------------
        setIsOutQcAttr(saveParams);

        // --------------------------------------- 是否允许判退 -----------------------------------------------------
        saveParams.setString("is_allow_back", "n");
        // is_allow_back stays "n" unless the strategy value includes element 2.
        String allowBackMtrlRangeValue = wmsStrategyService.getBsPrmAllowBackMtrlRangeStrategy(saveParams, saveParams.getString("org_code"));
        if (BsUtils.includeElement(allowBackMtrlRangeValue, new Object[]{2})) {
            saveParams.setString("is_allow_back", "y");
        }

        // --------------------------------------- 是否允许超MP投料 ----------------------------------------------------
        saveParams.setString("is_mp_over_range", "n");
        // 是否允许超MP投料（默认不允许）
        String allowOverRangeValue = wmsStrategyService.getBsPrmMpOverRangeStrategy(saveParams, saveParams.getString("org_code"));
        // Same rule as above: "y" only when the strategy value includes element 2.
        if (BsUtils.includeElement(allowOverRangeValue, new Object[]{2})) {
            saveParams.setString("is_mp_over_range", "y");
        }

        // 更新bs_lpn_stock和bs_lpn_tree
        updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);

        // The returned label-document row feeds the receipt-container list and the queue and log
        // calls.
        DataRow bsMnLpnRow = addBsMnLpnDto(saveParams, bsLpnStockRow);

        // 生成bs_rc_lpn_list
        addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);

        // 更新单据物料完成数量
        this.updateBsMnMtrlCmpQty(saveParams, bsLpnStockRow);
        // 更新主表
        this.updateWmsMnDto(saveParams);

        // These params values are returned to the caller after the save.
        params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
        params.setObject("not_success_row", saveParams.getObject("not_success_row"));
        // Example: max_need_qty 30 and final quantity 20 give "n". A final quantity of 30 or more
        // gives "y".
        if (params.getNumeric("max_need_qty").compareTo(finalOutQty) > 0) {
            params.setObject("cur_mtrl_mp_stat", "n");
        } else {
            params.setObject("cur_mtrl_mp_stat", "y");
        }

        // 设置队列和日志所需的库存信息
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        // The final label's stock values are copied so the queue and log describe the label
        // actually issued.
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));

        // 拷贝最大超领量
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"max_over_need_qty"});

        // ------------------------------------------ 添加队列、事务日志 ------------------------------------------------------
        addBsQueueAndMtrlTranAndLogByMn(saveParams, bsMnLpnRow);
        // 服务拦截点 - 保存后调用
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForMnApi(saveParams));

        // 保存物料操作标记
        saveParams.setObject("old_opt_times", oldOptTimes);
        // old_opt_times has to be set just above, before this save reads saveParams.
        saveBsMtrlOptFgDto(saveParams);

        // ------------------------------------------ 完成后返回参数 ------------------------------------------------------
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
        // Material details come from bs_mtrl, looked up through the final stock row.
        params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
        params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
        params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
        params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
        params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
    }

    /**
     * 快速操作时前面部分校验
     */
    public void checkForBefore(DataRow params) {
        // Runs the same chain as checkByMtrlForThird without its flag defaults, and uses
        // bs_lpn_stock_table as the caller supplied it. The external-label scan runs only when
        // ext_lpn is non-empty.
        this.checkStepSelectPmnCode(params);
        this.checkStepSelectMtrlTable(params);
        if (params.existsAndNotEmpty("ext_lpn")) {
            this.checkStepScanExtLpnByMtrl(params);
        }
        this.checkStepScanCode(params);
        this.checkStepSelectLpnStockTable(params);
        this.checkStepScanSelectOutQty(params);
    }


    /**
     * Both strategy hooks in this service return 2.
     */
    @Override
    protected int getBsp159StrategyIncludeElement() {
        return 2;
    }

    @Override
    protected int getBsp160StrategyIncludeElement() {
        return 2;
    }

    /**
     * The fixed issue parameters are merged into saveParams before the caller's evt_code and
     * opt_src_type overrides.
     */
    @Override
    protected DataRow getFixParamsByPmnType() {
        DataRow fixParams = DataRowImpl.create();
        fixParams.setInt("pmn_type", 2);
        fixParams.setString("evt_code", "EVT_WMS00017");
        fixParams.setInt("doc_src_type", 1);
        fixParams.setInt("mn_src_type", 1);
        fixParams.setString("trx_type", "BS0043");
        fixParams.setInt("opt_src_type", 13);
        return fixParams;
    }
}
