/*
 * Runs the check and save steps for issuing bad goods by material, for document type 3 (pmn_type
 * 3), using one shared params row that each step reads and extends. checkByMtrlForThird and
 * checkForBefore run the same order of steps: select document, select material rows, scan code,
 * select the LPN stock row, then check the out quantity. Each step relies on keys that an earlier
 * step wrote, such as mn_code from checkStepSelectPmnCode. saveByMtrl may split the LPN when only
 * part of it is taken, then updates stock, document-LPN, material completion and document rows
 * before queueing, logging and writing the operation flag. saveRcvByLpnForThird instead rebuilds
 * save data from an existing bs_mn_lpn row and passes it to the receive queue. Material detail
 * lookups are delegated to the LPN-based bad-goods service.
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
 * 不良品管理-按物料
 */
public class WmsMnBadByMtrlService extends WmsSwhDevByLpnService {

    /**
     * Key for the material detail table in the panel result, and the name under which
     * checkByMtrlForThird copies the table's first row into params.
     */
    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";

    /**
     * Supplies the material detail table, so the by-LPN and by-material bad-goods flows read the
     * same rows.
     */
    @Autowired
    private WmsMnBadByLpnService wmsMnBadByLpnService;

    /**
     * The default flags are written back onto the caller's row: store-power and lock-type checks
     * on, receive-check skip off. All later work happens on a copy, which is returned with every
     * derived key.
     */
    public DataRow checkByMtrlForThird(DataRow checkParams){
        checkParams.setString("is_check_user_store_power",
                DataRowUtils.getStringOrDef(checkParams,"is_check_user_store_power","y"));
        checkParams.setString("is_check_lpn_lock_type",
                DataRowUtils.getStringOrDef(checkParams,"is_check_lpn_lock_type","y"));
        checkParams.setString("is_skip_rec_check",
                DataRowUtils.getStringOrDef(checkParams,"is_skip_rec_check","n"));
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        checkHelper.checkParams(params,new String[]{"org_code", "pmn_code",
                "is_skip_over","mtrl_code","lpn_id","select_out_qty"},3L);
        // Only the value "y" is turned into over_flag "y" and the key is dropped; any other value
        // stays as is_skip_over.
        if ("y".equals(params.getString("is_skip_over"))){
            params.remove("is_skip_over");
            params.setString("over_flag","y");
        }
        // Missing store keys are set to explicit nulls, so later steps see the key as present.
        if (params.notExists("store_code")){
            params.setNull("store_code");
        }
        if (params.notExists("storesub_code")){
            params.setNull("storesub_code");
        }
        params.setString("show_all","y");
        // When the caller gives no ob_rute, it defaults to "mtrl_code".
        if (params.notExists("ob_rute")){
            params.setString("ob_rute","mtrl_code");
        }
        checkStepSelectPmnCode(params);
        DataTable mtrlDtTable = getWmsMnBadMtrlDtTable(params);
        // The first material row is copied into params only when rows exist; an empty table is
        // still passed to the common material check.
        if (mtrlDtTable.isNotEmpty()){
            PdaUtils.setFirstRowToParams(mtrlDtTable,WMS_MN_MTRL_DT_TABLE,params);
        }
        checkStepSelectMtrlTableCommon(params,mtrlDtTable);
        checkStepScanCode(params);
        // Builds a one-row stock table from the caller's mtrl_code and lpn_id, standing in for a
        // PDA selection, because checkStepSelectLpnStockTable reads row 0 of it.
        DataTable lpnStockDataTable = new DataTable();
        DataRowImpl lpnStockRow = new DataRowImpl();
        lpnStockRow.setString("mtrl_code",params.getString("mtrl_code"));
        lpnStockRow.setString("lpn_id",params.getString("lpn_id"));
        lpnStockDataTable.add(lpnStockRow);
        params.setObject("bs_lpn_stock_table",lpnStockDataTable);
        checkStepSelectLpnStockTable(params);
        checkStepScanSelectOutQty(params);
        return params;
    }

    @MasterTransactional
    public void saveByMtrlForThird(DataRow params){
        // The row is expected to carry keys from checkByMtrlForThird, such as old_lpn_qty and
        // max_need_qty, which saveByMtrl reads.
        checkHelper.checkParams(params,new String[]{"opt_src_type","evt_code"},3L);
        saveByMtrl(params);
    }

    @MasterTransactional
    public void saveRcvByLpnForThird(DataRow params){
        DataRow saveParams= DataRowImpl.create();
        saveParams.addAll(params);
        // Chain of lookups: the bs_mn_lpn row found from the caller's keys, then its bs_lpn_stock
        // row, then the wms_mn document keyed by org_code and the LPN's mn_code as pmn_code.
        DataRow bsMnLpnRow=checkHelper.checkData("bs_mn_lpn",saveParams,1L);
        DataRow bsLpnStockRow=checkHelper.checkData("bs_lpn_stock",bsMnLpnRow,1L);
        saveParams.setString("org_code", bsMnLpnRow.getString("org_code"));
        saveParams.setString("pmn_code", bsMnLpnRow.getString("mn_code"));
        DataRow wmsMnRow=checkHelper.checkData("wms_mn",saveParams,32769L);
        saveParams.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
        saveParams.setString("phase_code", wmsMnRow.getString("phase_code"));

        // Same fixed values as getFixParamsByPmnType, except that a non-empty evt_code or
        // opt_src_type from the caller replaces them.
        saveParams.setString("evt_code","EVT_WMS00018");
        saveParams.setInt("doc_src_type", 1);
        saveParams.setInt("mn_src_type", 1);
        saveParams.setString("trx_type", "BS0044");
        saveParams.setInt("opt_src_type", 14);
        if(params.existsAndNotEmpty("evt_code")){
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if(params.existsAndNotEmpty("opt_src_type")){
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        saveParams.setString("is_wrqueue", "y");
        saveParams.setString("is_mp_over_range", "n");
        saveParams.setString("erp_lotno",bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno",bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code",bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code",bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn",bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id",bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat",bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code",wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code",bsLpnStockRow.getObject("storeloc_code"));
        // The quantity still on the LPN is the initial quantity minus the back quantity, e.g. 100
        // - 30 = 70.
        saveParams.setNumeric("lpn_qty",
                bsMnLpnRow.getNumeric("lpn_init_qty").subtract(bsMnLpnRow.getNumeric("bk_qty")));
        saveParams.setObject("wms_mn_row",wmsMnRow);
        // mtrl_code must be set before the material detail list is fetched, because that lookup is
        // by material code.
        saveParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(saveParams);
        addRcvBsQueueAndLogByMn(saveParams,bsMnLpnRow,mpMtrlDtList);
    }

    /**
     * Forces document type 3 and the current user, then validates org and document. mn_code and
     * ref_code both take the document's pmn_code, and missing customer, product or supplier codes
     * become blank. The mg_type 3 set here is later replaced by the material's own mg_type in
     * checkSelectLpnStockData.
     */
    public void checkStepSelectPmnCode(DataRow params) {
        params.setInt("pmn_type",3);
        params.setString("user_code", requestHelper.getUser().getUserCode());
        checkHelper.checkData("ims_org",params,1L);
        DataRow wmsMnRow=checkHelper.checkData("wms_mn",params,34817L);
        params.setString("phase_code", wmsMnRow.getString("phase_code"));
        params.setString("is_bonded", wmsMnRow.getString("is_bonded"));
        params.setString("mn_code", wmsMnRow.getString("pmn_code"));
        params.setString("ref_code", wmsMnRow.getString("pmn_code"));
        params.setString("cust_code", getStringOrDefaultBlank(wmsMnRow,"cust_code"));
        params.setString("prod_code", getStringOrDefaultBlank(wmsMnRow,"prod_code"));
        params.setString("sup_code", getStringOrDefaultBlank(wmsMnRow,"sup_code"));
        params.setInt("mo_omtrl_type", wmsMnRow.getInt("mo_omtrl_type"));
        params.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));
        params.setInt("mg_type",3);
    }

    /**
     * 面板获取相关信息
     */
    public DataRow getWmsMnBadMtrlDt(DataRow params) {
        // The table is passed to filterMtrlDtByUserPower before it is placed in the result under
        // WMS_MN_MTRL_DT_TABLE.
        DataTable table = getWmsMnBadMtrlDtTable(params);
        DataRow result = DataRowImpl.create();
        filterMtrlDtByUserPower(params, table);
        result.setObject(WMS_MN_MTRL_DT_TABLE,table);
        return result;
    }

    public DataTable getWmsMnBadMtrlDtTable(DataRow params) {
        return wmsMnBadByLpnService.getWmsMnBadMtrlDtTable(params);
    }


    public void checkStepSelectMtrlTable(DataRow params){
        // ref_code is refreshed from mn_code, so this must run after checkStepSelectPmnCode has
        // set it.
        params.setString("ref_code",params.getString("mn_code"));
        DataTable mtrlDtTable = getWmsMnBadMtrlDtTable(params);
        checkStepSelectMtrlTableCommon(params,mtrlDtTable);
    }

    /**
     * Routes the parent class's material detail lookup to the bad-goods table.
     */
    @Override
    protected DataTable getWmsMnMtrlDtTable(DataRow params) {
        return getWmsMnBadMtrlDtTable(params);
    }

    /**
     * 校验选择数据
     */
    public void checkStepSelectLpnStockTable(DataRow params) {
        checkHelper.checkParams(params,"bs_lpn_stock_table",5L);
        // Only the first selected row is used; its lpn_id overwrites any lpn_id already in params
        // and is also kept as select_lpn_id.
        DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
        params.setString("select_lpn_id",selectRow.getString("lpn_id"));
        params.setString("lpn_id",selectRow.getString("lpn_id"));
        checkStepSelectLpnStockTableByMtrlCommon(params);
    }

    private void checkStepSelectLpnStockTableByMtrlCommon(DataRow params) {
        // 校验选中数据的发出数量有效性
        checkSelectLpnStockData(params);
        // 接口
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsCheckForMnApi(params));
    }

    private void checkSelectLpnStockData(DataRow params) {
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code",params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn_id",params.getString("lpn_id"));
        // Base check flags for the stock lookup. The extra lock-type bit is ORed in only when
        // is_check_lpn_lock_type is "y" or absent, since its default is "y".
        lpnStockCheckDataRow.setLong("check_type", 1750090753L);
        if ("y".equals(DataRowUtils.getStringOrDef(params,"is_check_lpn_lock_type","y"))){
            // 追加锁定类型校验位
            lpnStockCheckDataRow.setLong("check_type",
                    lpnStockCheckDataRow.getLong("check_type") | 0x200000000L);
        }
        addValidationForBsLpnStock(params, lpnStockCheckDataRow);
        DataRow lpnStockRow= bsLpnStockService.checkBsLpnStockAttributeByMtrl(lpnStockCheckDataRow);

        // old_lpn_qty keeps the LPN's full stock quantity. Later only the stock row's lpn_qty is
        // replaced by select_out_qty, so the later checks use the requested quantity while
        // saveByMtrl compares against the full one.
        params.setObject("old_lpn_qty",lpnStockRow.getObject("lpn_qty"));
        params.setObject("old_lpn_id",lpnStockRow.getObject("lpn_id"));
        params.setString("mtrl_code",lpnStockRow.getString("mtrl_code"));
        params.setString("lotno",lpnStockRow.getString("lotno"));
        checkIsInMnStore(params, lpnStockRow);
        checkStoreCodeAndStoresubCode(params,lpnStockRow);
        if (params.exists("select_out_qty")){
            lpnStockRow.setNumeric("lpn_qty",params.getNumeric("select_out_qty"));
        }
        // The material check replaces mg_type with the material's own value and supplies
        // is_use_sku for the SKU and lot checks.
        DataRow mtrlRow=checkHelper.checkData("bs_mtrl",params,524289L);
        params.setInt("mg_type",mtrlRow.getInt("mg_type"));
        params.setString("is_use_sku",mtrlRow.getString("is_use_sku"));
        setRcDataInParamsByMtrl(params, lpnStockRow);
        // The same flag that added the lock-type bit also gates the lock data check.
        if ("y".equals(DataRowUtils.getStringOrDef(params,"is_check_lpn_lock_type","y"))){
            checkTsLockData(lpnStockRow);
        }
        checkErpLotnoData(params,lpnStockRow);
        checkExtLpnAndLpnRalation(params, lpnStockRow);
        checkMnMtrlExists(params, lpnStockRow);
        // The detail list is fetched for the mtrl_code taken from the stock row above, not the one
        // the caller sent.
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(params);
        checkLpnSkuAndLotno(mpMtrlDtList, params, lpnStockRow);
        checkLpnByMnRecommendValid(params, lpnStockRow);
    }

    @Override
    public String setQueryWmsMnBsLpnStockDtByMtrlConditionSql(DataRow params) {
        // The condition SQL comes only from the fixed flag list; params does not shape it.
        return bsLpnStockService.getConditionSql("bs_lpn_stock",
                new Long[]{1024L, 4194304L, 16384L, 1048576L, 536870912L, 8589934592L, 1073741824L});
    }
    /**
     * 单据提交
     */
    @MasterTransactional
    public void saveByMtrl(DataRow params) {
        // Operation times are read before any change and saved at the end as old_opt_times for
        // saveBsMtrlOptFgDto.
        long oldOptTimes = getMtrlOptFgOptTimes(params);
        DataRow comParams = DataRowImpl.create();
        comParams.setString("aorg_code",params.getString("org_code"));
        comParams.setString("alpn_id",params.getString("lpn_id"));
        // Releases the dynamic lock on the LPN, keyed by the aorg_code and alpn_id names, before
        // the stock row is reloaded.
        wmsTsHdCustomService.releaseDynamicTsLpn(comParams);

        DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock",params,1L);
        autoOperateMsdMtrl(params,oldBsLpnStockRow);

        // opt_src_type defaults to 14 when absent or empty.
        if (params.notExistsOrIsEmpty("opt_src_type")){
            params.setInt("opt_src_type", 14);
        }
        String finalLpnId = params.getString("lpn_id");
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
        // A split happens only when select_out_qty is strictly below old_lpn_qty. With old 50 and
        // select 20, 20 is issued from the new LPN that saveBySplitMtrl returns. With select 50 or
        // none, the whole LPN and 50 are used.
        if (params.existsAndNotNull("select_out_qty")&&
                params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) > 0){
            finalOutQty = params.getNumeric("select_out_qty");
            finalLpnId = saveBySplitMtrl(params,finalOutQty);
        }
        DataRow saveParams = DataRowImpl.create();
        // Copies only the listed keys that have non-blank values.
        BsUtils.copyNotBlankValue(params,saveParams,new String[]{"org_code","old_lpn_id","old_lpn_qty",
                "ext_lpn","new_lpn","new_lpn_type","pack_lpn_out_flag",
                "mn_code","main_code","phase_code","sel_sku_code","sel_lotno",
                "pmn_type","pmn_code","max_need_qty"});
        setPdaDataToSaveParams(params,saveParams);

        DataRow wmsMnRow=checkHelper.checkData("wms_mn",saveParams,1L);
        saveParams.setObject("wms_mn_row",wmsMnRow);
        saveParams.setString("lpn_id",finalLpnId);
        DataRow bsLpnStockRow=checkHelper.checkData("bs_lpn_stock",saveParams,1L);
        saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        // After a split, old_lpn_id and old_lpn_qty point to the split-off LPN and its own stock
        // quantity.
        if (!finalLpnId.equals(params.getString("old_lpn_id"))){
            saveParams.setString("old_lpn_id",finalLpnId);
            saveParams.setNumeric("old_lpn_qty",bsLpnStockRow.getNumeric("lpn_qty"));
        }
        saveParams.setNumeric("lpn_qty", finalOutQty);
        params.setNumeric("final_lpn_qty",finalOutQty);
        // Fixed values are added after the copy, and the caller's non-empty evt_code or
        // opt_src_type then take their place again.
        saveParams.addAll(getFixParamsByPmnType());
        if(params.existsAndNotEmpty("evt_code")){
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if(params.existsAndNotEmpty("opt_src_type")){
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        // A document with rcv_type 2 is not written to the queue.
        saveParams.setString("is_wrqueue", wmsMnRow.getInt("rcv_type") ==2 ? "n":"y");
        setIsOutQcAttr(saveParams);
        saveParams.setString("is_allow_back", "n");
        String allowBackMtrlRangeValue =
                wmsStrategyService.getBsPrmAllowBackMtrlRangeStrategy(saveParams, saveParams.getString("org_code"));
        // Return is allowed only when the strategy value includes 3.
        if (BsUtils.includeElement(allowBackMtrlRangeValue,new Object[]{3})){
            saveParams.setString("is_allow_back", "y");
        }
        saveParams.setString("is_mp_over_range", "n");
        // The stock and LPN tree are updated first; the bs_mn_lpn row made next feeds the receive
        // LPN list and the queue call below.
        updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
        DataRow bsMnLpnRow = addBsMnLpnDto(saveParams, bsLpnStockRow);
        addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);
        updateBsMnMtrlCmpQty(saveParams, bsLpnStockRow);
        updateWmsMnDto(saveParams);
        params.setString("final_scan_lpn",bsLpnStockRow.getString("lpn"));
        params.setObject("not_success_row",saveParams.getObject("not_success_row"));
        // The material stays open ("n") when the need is larger than what was issued: need 80 and
        // issue 50 gives "n", issue 80 or more gives "y".
        if (params.getNumeric("max_need_qty").compareTo(finalOutQty) > 0){
            params.setObject("cur_mtrl_mp_stat","n");
        }else {
            params.setObject("cur_mtrl_mp_stat","y");
        }
        // Attributes are re-read from the stock row for the queue, material transaction and log
        // step.
        saveParams.setString("erp_lotno",bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno",bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code",bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code",bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn",bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id",bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat",bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code",wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code",bsLpnStockRow.getObject("storeloc_code"));
        BsUtils.copyNotBlankValue(params,saveParams,new String[]{"max_over_need_qty"});
        addBsQueueAndMtrlTranAndLogByMn(saveParams, bsMnLpnRow);
        // The custom save hook runs after the queue and log rows are added, and gets the same
        // saveParams.
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForMnApi(saveParams));
        saveParams.setObject("old_opt_times",oldOptTimes);
        saveBsMtrlOptFgDto(saveParams);
        // The final_* keys give the caller the issued material, lot and SKU for display.
        DataRow mtrlRow=checkHelper.checkData("bs_mtrl",bsLpnStockRow,1L);
        params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
        params.setString("final_mtrl_name",mtrlRow.getString("mtrl_name"));
        params.setString("final_mtrl_desc",mtrlRow.getString("mtrl_desc"));
        params.setString("final_lotno",bsLpnStockRow.getString("lotno"));
        params.setString("final_sku_code",bsLpnStockRow.getString("sku_code"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
    }

    /**
     * Runs the same step order as checkByMtrlForThird but loads material rows through
     * checkStepSelectMtrlTable. It adds the external LPN scan only when ext_lpn is non-empty.
     */
    public void checkForBefore(DataRow params) {
        checkStepSelectPmnCode(params);
        checkStepSelectMtrlTable(params);
        if(params.existsAndNotEmpty("ext_lpn")){
            checkStepScanExtLpnByMtrl(params);
        }
        checkStepScanCode(params);
        checkStepSelectLpnStockTable(params);
        checkStepScanSelectOutQty(params);
    }

    @Override
    protected DataRow getFixParamsByPmnType() {
        DataRow fixParams = DataRowImpl.create();
        fixParams.setInt("pmn_type",3);
        fixParams.setString("evt_code","EVT_WMS00018");
        fixParams.setInt("doc_src_type", 1);
        fixParams.setInt("mn_src_type", 1);
        fixParams.setString("trx_type", "BS0044");
        fixParams.setInt("opt_src_type", 14);
        return fixParams;
    }
    @Override
    protected void setIsOutQcAttr(DataRow saveParams) {
        // Outbound QC is always off in this flow.
        saveParams.setString("is_out_qc", "n");
    }
}
