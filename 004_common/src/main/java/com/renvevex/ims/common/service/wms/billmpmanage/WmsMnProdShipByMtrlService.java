/*
 * Checks and posts a production material issue (document type 11) in which the operator picks a
 * material and then scans its lot barcode (LPN). The check steps pass one shared DataRow along and
 * must run in order. The document step fills mn_code, ref_code and phase_code, which the
 * material-table, scan, LPN-stock and quantity steps then read. saveByMtrl splits the LPN when a
 * smaller quantity is chosen, then updates stock, the document's line and option quantities,
 * queue, transaction and log rows, and returns result fields on the same params. The third-party
 * entry points set defaults and required keys, then call these same steps.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * <pre>
 * 按物料扫描uom条码生产领料
 * </pre>
 */
public class WmsMnProdShipByMtrlService extends WmsSwhDevByLpnService {

    /**
     * Key under which the material detail table is returned by getWmsMnShipMtrlDt and copied into
     * params by checkByMtrlForThird.
     */
    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";

    /**
     * Supplies the production issue material detail table and the per-material OQC flag that this
     * class relies on.
     */
    @Autowired
    private WmsMnProdShipByLpnService wmsMnProdShipByLpnService;

    /**
     * <pre>
     * 按物料扫描批次条码验证，第三方接口专用
     * </pre>
     *
     * @param checkParams <pre>
     *                    {
     *                    "org_code":'1000',组织代码
     *                    "pmn_code":'PMN18120000008',机构代码
     *                    "is_skip_over":'n',是否跳过超量不控制
     *                    "mtrl_code":'ZC00000099',物料代码
     *                    "lpn_id":'N1230000000019',批次条码id
     *                    "select_out_qty":,'' 扫描条码数量
     *                    }
     *                    </pre>
     * @return <pre>
     * {"wms_mn_mtrl_dt_table":{[{select_out_qty":,'' (备料数量)min_need_qty:,'' (最小需求数量)max_need_qty:,'' (最大需求数量)},...], //物料表
     *  "store_code":'',
     *  "storesub_code":"",
     *  "ob_rute":'',
     *  "bs_lpn_stock_table":{[{"lpn_id; ',''}],//扫描条码表
     *  "evt_code":"EVT_WMS00037",单据事件
     * "opt_src_type":"32",操作来源类型
     * "lpn_id":"3c1199f7db7a4702e05010ac16002ea4"
     *  }
     *  </pre>
     */
    public DataRow checkByMtrlForThird(DataRow checkParams) {
        // These defaults are written into the caller's own row before the copy below, so they stay
        // there after the call: user store power and lock type checks default to "y", and skipping
        // the receipt check defaults to "n".
        checkParams.setString("is_check_user_store_power",
                DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type",
                DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));
        // The steps below add many keys, so they work on a new row filled from the input; that row
        // is what the method returns.
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        checkHelper.checkParams(params, new String[] {"org_code", "pmn_code", "is_skip_over", "mtrl_code", "lpn_id"
                , "select_out_qty"}, 3L);
        // A value of "y" is turned into over_flag=y and is_skip_over is dropped, so later steps
        // see only over_flag. Any other value leaves is_skip_over in place.
        String isOverControl = params.getString("is_skip_over");
        if ("y".equals(isOverControl)) {
            params.remove("is_skip_over");
            params.setString("over_flag", "y");
        }
        // Absent store keys are written as explicit nulls so later steps find the keys present.
        if (params.notExists("store_code")) {
            params.setNull("store_code");
        }
        if (params.notExists("storesub_code")) {
            params.setNull("storesub_code");
        }
        // show_all is forced to "y". The scan route defaults to mtrl_code when the caller gave
        // none.
        params.setString("show_all", "y");
        if (params.notExists("ob_rute")) {
            params.setString("ob_rute", "mtrl_code");
        }
        // Must come first: it sets pmn_type 11, mn_code, ref_code and phase_code, which the
        // material detail query and later checks read from params.
        checkStepSelectPmnCode(params);
        DataTable mtrlDtTable = getWmsMnProdShipMtrlDtTable(params);
        // Only a non-empty table has a first row to copy into params. An empty table still goes to
        // the common material check below.
        if (mtrlDtTable.isNotEmpty()) {
            PdaUtils.setFirstRowToParams(mtrlDtTable, WMS_MN_MTRL_DT_TABLE, params);
        }
        checkStepSelectMtrlTableCommon(params, mtrlDtTable);
        checkStepScanCode(params);
        // Third-party callers send a single barcode instead of a selected table, so a one-row
        // bs_lpn_stock_table is built from mtrl_code and lpn_id. checkStepSelectLpnStockTable
        // reads only its first row.
        DataTable lpnStockDataTable = new DataTable();
        DataRowImpl lpnStockRow = new DataRowImpl();
        lpnStockRow.setString("mtrl_code", params.getString("mtrl_code"));
        lpnStockRow.setString("lpn_id", params.getString("lpn_id"));
        lpnStockDataTable.add(lpnStockRow);
        params.setObject("bs_lpn_stock_table", lpnStockDataTable);
        checkStepSelectLpnStockTable(params);
        // Runs last because it needs old_lpn_qty and old_lpn_id, which the LPN stock step has just
        // set.
        checkStepScanSelectOutQty(params);
        return params;
    }

    /**
     * <pre>
     * 按物料扫描批次条码保存，第三方接口专用
     * </pre>
     *
     * @param params <pre>
     *               {
     *               表BS_LPN_STOCK ->[{org_code:'1000',lpn_id:'3c117dca0bc62d0de05010ac160008f2',old_lpn_qty:1345,new_lpn:'N1000200693640',new_lpn_type:1,pack_lpn_out_flag:'n',mn_code:'PMN17110002900',main_code:'ZC00005908',sel_sku_code:'01',sel_lotno:'01',reg_date:'20180725',reg_time:'003710'}],
     *               old_lpn_qty:1345,//装箱后的源批次条码中数量
     *               new_lpn:'N1000200693640',//装箱后生产的新批次条码
     *               new_lpn_type:1,//新的批次条码类型
     *               pack_lpn_out_flag:'n',//是否是装箱整条码出库
     *               mn_code:'PMN17110002900',//机构代码
     *               main_code:'ZC00005908',//主产品代码
     *               sel_sku_code:'01',//根据SKU属性：当前扫描SKU，其他：null
     *               sel_lotno:'01',//根据批次属性：当前扫描批次，其他：null
     *               reg_date:'20180725',//登记日期
     *               reg_time:'003710',//登记时间
     *               evt_code":"EVT_WMS00037",单据事件
     *               "opt_src_type":"32",操作来源类型
     *               }
     *               </pre>
     */
    @MasterTransactional
    public void saveByMtrlForThird(DataRow params) {
        // saveByMtrl would default opt_src_type to 32 and take evt_code from the fixed type
        // values, so third-party callers must supply both explicitly.
        checkHelper.checkParams(params, new String[] {"opt_src_type", "evt_code"}, 3L);
        saveByMtrl(params);
    }

    /**
     * 整托上架，第三方接口专用
     */
    @MasterTransactional
    public void saveRcvByLpnForThird(DataRow params) {
        // Works on a copy of the input. The document LPN record is loaded from the input keys, and
        // its stock row is loaded through that record, not through a scanned lpn_id.
        DataRow saveParams = DataRowImpl.create();
        saveParams.addAll(params);
        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", saveParams, 1L);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1L);
        // The organization and the document code come from the document LPN record (its mn_code),
        // so the wms_mn lookup below targets the document that owns this LPN.
        saveParams.setString("org_code", bsMnLpnRow.getString("org_code"));
        saveParams.setString("pmn_code", bsMnLpnRow.getString("mn_code"));
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 524289L);
        saveParams.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
        saveParams.setString("phase_code", wmsMnRow.getString("phase_code"));
        // The same fixed values as getFixParamsByPmnType, except pmn_type, which comes from the
        // document row. A non-empty evt_code or opt_src_type from the caller then overrides the
        // default.
        saveParams.setString("evt_code", "EVT_WMS00037");
        saveParams.setInt("doc_src_type", 1);
        saveParams.setInt("mn_src_type", 1);
        saveParams.setString("trx_type", "WMS0007");
        saveParams.setInt("opt_src_type", 32);
        if (params.existsAndNotEmpty("evt_code")) {
            saveParams.setString("evt_code", params.getString("evt_code"));
        }

        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        saveParams.setString("is_wrqueue", "y");
        saveParams.setString("is_mp_over_range", "n");
        // Queue fields come from the LPN's stock row, while vm_store_code comes from the document.
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
        // The quantity posted is the initial LPN quantity minus bk_qty; for example, 100 initial
        // and 30 bk gives 70.
        saveParams.setNumeric("lpn_qty", bsMnLpnRow.getNumeric("lpn_init_qty").subtract(bsMnLpnRow.getNumeric("bk_qty")));
        saveParams.setObject("wms_mn_row", wmsMnRow);
        saveParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
        // Detail rows for this material feed the queue and log entries written by
        // addRcvBsQueueAndLogByMn.
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(saveParams);
        addRcvBsQueueAndLogByMn(saveParams, bsMnLpnRow, mpMtrlDtList);
    }

    /**
     * <pre>
     * 根据扫描码步骤查询bs_lpn_stock表扫描数据校验：检验条码SKU及批次是否正确、d入BS_MN_OPTS中
     * </pre>
     */
    public void checkStepSelectLpnStockTable(DataRow params) {
        // Requires a non-empty bs_lpn_stock_table. Only its first row is used, and its lpn_id is
        // written to both select_lpn_id and lpn_id before the shared LPN checks run.
        checkHelper.checkParams(params, "bs_lpn_stock_table", 5L);
        DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
        params.setString("select_lpn_id", selectRow.getString("lpn_id"));
        params.setString("lpn_id", selectRow.getString("lpn_id"));
        checkStepSelectLpnStockTableByMtrlCommon(params);
    }

    /**
     * <pre>
     * 盲扫批次条码后，校验批次条码信息
     * </pre>
     */
    @Override
    public void checkStepScanLpnBlind(DataRow params) {
        // A null from the base blind-scan check means there is nothing further to match, so the
        // method returns without touching params.
        DataRow blindParams = checkStepScanLpnBlindBase(params);
        if (blindParams == null) {
            return;
        }
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        // The RMA code is read from the LPN attribute of type 1. It is cleared first so that an
        // LPN without that attribute never keeps an rma_code from earlier processing.
        String querySql = "select lpnattr_value from bs_lpn_attr where lpn_id=:lpn_id and lpnattr_type = 1";
        DataRow rmaRow = masterDaoHelper.selectOne(querySql, lpnStockRow);
        lpnStockRow.setNull("rma_code");
        if (rmaRow != null) {
            lpnStockRow.setObject("rma_code", rmaRow.getObject("lpnattr_value"));
        }
        // A main_code on the currently selected material row takes precedence over the one on the
        // stock row.
        DataRow selTableRow = getSelectTableRow(params);
        if (selTableRow.existsAndNotEmpty("main_code")) {
            lpnStockRow.setObject("main_code", selTableRow.getObject("main_code"));
        }

        // With a main_code on the LPN, candidates are matched on main_code and RMA. Without it,
        // they are matched on material and RMA.
        String[] keyArr = lpnStockRow.existsAndNotEmpty("main_code")
            ? new String[] {"main_code", "rma_code"} : new String[] {"mtrl_code", "rma_code"};

        //过滤，按有SKU+批次，有SKU，有批次，没有SKU+批次的优先级从高到底获取数据
        StringBuilder query = new StringBuilder();
        // Lists the document's lines for the LPN's material, with their option rows (lot and SKU)
        // and the RMA and sales order codes from wms_mn_mtrl.
        query.append("select bs_mn_mtrl.mtrl_code,bs_mn_mtrl.main_code,bs_mn_opts.lotno ,bs_mn_opts.sku_code, \n");
        query.append("wms_mn_mtrl.rma_code,wms_mn_mtrl.so_code \n");
        query.append("from bs_mn_mtrl\n");
        query.append(
            "left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
        query.append(
            "left join wms_mn_mtrl on bs_mn_mtrl.org_code = wms_mn_mtrl.org_code " + "\n");
        query.append("and bs_mn_mtrl.mn_code = wms_mn_mtrl.mn_code and bs_mn_mtrl.seq=wms_mn_mtrl.seq " + "\n");
        query.append("where bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mn_code and bs_mn_mtrl.mtrl_code =:mtrl_code\n");
        // This unfiltered query runs before any lot or SKU condition is appended. An empty result
        // means the material is not on the document at all, which raises an error.
        DataTable dataTable = masterDaoHelper.select(query.toString(), blindParams);
        if (dataTable.isEmpty()) {
            throwMtrlNotExistsInMnException(params, lpnStockRow);
        }
        // The lot and SKU conditions are appended after the WHERE, so they narrow the same query.
        // It is then run a second time.
        if (blindParams.existsAndNotEmpty("sku_code")) {
            query.append("and bs_mn_opts.sku_code =:sku_code\n");
        }
        if (blindParams.existsAndNotEmpty("lotno")) {
            query.append("and bs_mn_opts.lotno =:lotno\n");
        }
        DataTable optsDataTable = masterDaoHelper.select(query.toString(), blindParams);
        // The chosen line is the first whose key (main_code or mtrl_code, plus rma_code) equals
        // the LPN's key. Otherwise the first row is used. The narrowed result is preferred when it
        // has rows. Example: the LPN has RMA R1 and the rows are (M1, none) and (M1, R1); the
        // second row is picked. With no R1 row, the first row is picked.
        String compareKey = BsUtils.getKey(lpnStockRow, keyArr);
        DataRow oneRow = DataRowImpl.create();
        if (optsDataTable.isEmpty()) {
            oneRow = dataTable.stream().filter(row -> {
                String key = BsUtils.getKey(row, keyArr);
                return key.equals(compareKey);
            }).findAny().orElse((DataRowImpl) dataTable.get(0));
        } else {
            oneRow = optsDataTable.stream().filter(row -> {
                String key = BsUtils.getKey(row, keyArr);
                return key.equals(compareKey);
            }).findAny().orElse((DataRowImpl) optsDataTable.get(0));
        }
        // The chosen line's material, main code, sales order and RMA are written to params. The
        // RMA goes to both rma_code and check_rma_code, which checkMnMtrlExists and later RMA
        // checks compare against.
        params.setString("mtrl_code", oneRow.getString("mtrl_code"));
        params.setString("main_code", oneRow.getString("main_code"));
        params.setString("so_code", oneRow.getString("so_code"));
        params.setString("check_rma_code", oneRow.getString("rma_code"));
        params.setString("rma_code", oneRow.getString("rma_code"));
        params.setString("sel_sku_code", blindParams.getString("sku_code"));
        params.setString("sel_lotno", blindParams.getString("lotno"));
        checkMnMtrlExists(params, lpnStockRow);
    }

    /**
     * <pre>
     * 批次条码领出操作
     * </pre>
     *
     * @param params <pre>
     * 表BS_LPN_STOCK ->[{org_code:'1000',lpn_id:'3c117dca0bc62d0de05010ac160008f2',
     * old_lpn_qty:100,ext_lpn:',!{LPN：LPNTEST03}，当外联箱码+扫码动作时传入外联箱条码
     * new_lpn:',!{LPN：LPNTEST03}，相同类型局部拆分时的新条码号
     * new_lpn_type:',!{1}，新生成批次条码类型
     * pack_lpn_out_flag:',!{n},整条出库标志
     * select_out_qty:',>{0}，输入的出库数量
     * qty_not_eq_flag:',!{Y}，输入的合格标志
     * mp_qty:',!{0}，输入的缺陷数量
     * mn_code:',!{PMN18111700033},机构代码
     * storeloc_code:',!{LOC21},库位
     * main_code:',!{ZC00005908},当前商品代码
     * sel_sku_code:szbale,@#,
     * sel_lotno:20191111,@#,
     * pmn_type:',!{11},领料单类型
     * mp_case:ACT36,@#,
     * mp_reas:,@#,
     * rma_code:sh001
     * pmn_code":"PMN18120000008",生产订单
     * "max_need_qty":,"" (需求数量)
     * phase_code:ods_prod_mo
     * is_bonded:n
     * pmn_type:11
     * opt_src_type":"32",操作来源类型
     * "evt_code":"EVT_WMS00037"
     * "enable_oqc":"n",
     * "is_out_qc":"n",
     * "final_mtrl_code":",
     * "final_mtrl_name":",
     * "final_sku_code":",
     * "final_lotno":",
     * "is_use_sku":",
     * }
     * </pre>
     */
    @MasterTransactional
    public void saveByMtrl(DataRow params) {
        // The opt count is captured before any change and is saved later as old_opt_times for
        // saveBsMtrlOptFgDto.
        long oldOptTimes = getMtrlOptFgOptTimes(params);
        DataRow comParams = DataRowImpl.create();
        // Releases any dynamic lock on this LPN. The release service expects the a-prefixed key
        // names.
        comParams.setString("aorg_code", params.getString("org_code"));
        comParams.setString("alpn_id", params.getString("lpn_id"));
        wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
        // The stock row before any split, used only for the MSD auto-operation.
        DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        autoOperateMsdMtrl(params, oldBsLpnStockRow);
        //默认操作来源类型：32
        if (params.notExistsOrIsEmpty("opt_src_type")) {
            params.setInt("opt_src_type", 32);
        }
        // By default the whole LPN is issued. When select_out_qty is below old_lpn_qty, the LPN is
        // split and the new LPN id returned by saveBySplitMtrl is issued instead. Example: 100 on
        // the LPN and 40 selected means a 40-unit LPN is issued. An equal or larger selection
        // issues the full 100 on the original LPN.
        String finalLpnId = params.getString("lpn_id");
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
        //出库数量小于条码数量时按物料拆分
        if (params.existsAndNotNull("select_out_qty") && params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) > 0) {
            finalOutQty = params.getNumeric("select_out_qty");
            finalLpnId = saveBySplitMtrl(params, finalOutQty);
        }
        //组装单据参数
        DataRow saveParams = DataRowImpl.create();
        // Only non-blank values are copied, so missing optional keys stay absent rather than
        // blank.
        BsUtils.copyNotBlankValue(params, saveParams, new String[] {"org_code", "old_lpn_id", "old_lpn_qty"
            , "ext_lpn", "new_lpn", "new_lpn_type", "pack_lpn_out_flag", "mn_code"
            , "main_code", "phase_code", "sel_sku_code", "sel_lotno", "pmn_type"
            , "pmn_code", "max_need_qty", "rma_code"});
        setPdaDataToSaveParams(params, saveParams);
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 1L);
        saveParams.setObject("wms_mn_row", wmsMnRow);
        saveParams.setString("lpn_id", finalLpnId);
        // The stock row is reloaded for the final LPN, which is the split one when a split
        // happened, so material and quantities reflect it.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
        saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        // After a split, old_lpn_id and old_lpn_qty are rewritten to the issued LPN's id and its
        // current stock quantity.
        if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
            saveParams.setString("old_lpn_id", finalLpnId);
            saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
        }
        // lpn_qty is the issued quantity. It is also returned to the caller as final_lpn_qty.
        saveParams.setNumeric("lpn_qty", finalOutQty);
        params.setNumeric("final_lpn_qty", finalOutQty);
        // The fixed type values go in first, then a caller-supplied evt_code or opt_src_type
        // overrides them. opt_src_type is always present here because of the default of 32 set
        // above.
        saveParams.addAll(getFixParamsByPmnType());
        if (params.existsAndNotEmpty("evt_code")) {
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        //获取批次是否应该调用OQC的属性
        setIsOutQcAttr(saveParams);
        //是否启用oqc默认否
        saveParams.setString("enable_oqc", "n");
        saveParams.setString("is_wrqueue", "y");
        saveParams.setString("is_out_qc", "n");
        saveParams.setString("is_mp_over_range", "n");
        saveParams.setString("is_allow_back", "n");
        // Returning to stock is allowed only when the allow-back material range strategy includes
        // 11.
        String allowBackMtrlRangeValue = wmsStrategyService.getAllAllowBackMtrlRangeStrategy(saveParams, null, null);
        if (BsUtils.includeElement(allowBackMtrlRangeValue, new Object[] {11})) {
            saveParams.setString("is_allow_back", "y");
        }
        // With OQC enabled, no queue write is made, the quality status is set to 1 and the storage
        // location is cleared before the stock and document updates run.
        String enableOqc = wmsMnProdShipByLpnService.getWmsMnMtrlOqcFlg(saveParams);
        if ("y".equals(enableOqc)) {
            saveParams.setString("is_wrqueue", "n");
            saveParams.setObject("qlty_stat", 1);
            saveParams.setNull("storeloc_code");
        }
        saveParams.setObject("enable_oqc", enableOqc);
        saveParams.setObject("is_out_qc", enableOqc);
        // Order of writes: stock and LPN tree, then the document LPN record, the material-change
        // list, the line and option quantities, and the document header. The quantity update may
        // set need_confirm_auto_inspect on saveParams.
        updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
        DataRow bsMnLpnRow = addBsMnLpnDto(saveParams, bsLpnStockRow);
        addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);
        updateBsMnMtrlCmpQty(saveParams, bsLpnStockRow);
        updateWmsMnDto(saveParams);
        params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
        params.setObject("not_success_row", saveParams.getObject("not_success_row"));
        // Reports whether the current material still needs more: "n" when max_need_qty exceeds the
        // issued quantity (need 50, issued 40 gives "n"), and "y" otherwise.
        if (params.getNumeric("max_need_qty").compareTo(finalOutQty) > 0) {
            params.setObject("cur_mtrl_mp_stat", "n");
        } else {
            params.setObject("cur_mtrl_mp_stat", "y");
        }
        // The queue fields are taken from the final LPN's stock row and vm_store_code from the
        // document.
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
        BsUtils.copyNotBlankValue(params, saveParams, new String[] {"max_over_need_qty"});
        // Writes the queue, transaction and log rows, then runs the custom save hook, then the opt
        // record with the count captured at the start.
        addBsQueueAndMtrlTranAndLogByMn(saveParams, bsMnLpnRow);
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForMnApi(saveParams));

        saveParams.setObject("old_opt_times", oldOptTimes);
        saveBsMtrlOptFgDto(saveParams);

        //需要返回根据物料代码获得的商品的物料全信息
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
        params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
        params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
        params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
        params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
        params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
        // Passes back the flag set by updateBsMnMtrlCmpQty when OQC is on and no uncompleted
        // quantity remains for the material.
        if (saveParams.exists("need_confirm_auto_inspect")) {
            params.setString("need_confirm_auto_inspect", "y");
        }
    }

    /**
     * Full check sequence before saving: document, material, optional outer box scan, barcode, LPN
     * stock, then quantity. The outer box step runs only when ext_lpn is given.
     */
    public void checkForBefore(DataRow params) {
        //检查生产订单
        checkStepSelectPmnCode(params);
        //检查物料
        checkStepSelectMtrlTable(params);
        if (params.existsAndNotEmpty("ext_lpn")) {
            checkStepScanExtLpnByMtrl(params);
        }
        //检查批次
        checkStepScanCode(params);
        checkStepSelectLpnStockTable(params);
        checkStepScanSelectOutQty(params);
    }

    /**
     * Runs the built-in LPN checks first, then the custom check hook with the same params.
     */
    private void checkStepSelectLpnStockTableByMtrlCommon(DataRow params) {
        checkSelectLpnStockData(params);
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsCheckForMnApi(params));
    }

    /**
     * Builds the check_type bit mask for the stock validation. The base value is ORed with extra
     * bits for the material-change, MSD and lock-type checks, each switched on unless its flag is
     * given and is not "y".
     */
    private void checkSelectLpnStockData(DataRow params) {
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));

        //批次条码基础校验类型
        long checkType = 1749304321L;
        lpnStockCheckDataRow.setLong("check_type", checkType);
        //物料更换验证
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_rc", "y"))) {
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type")
                | 0x100000000L);
        }
        //MSD校验
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_msd", "y"))) {
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type")
                | 0x4000000000L | 0x10000000000L);
        }
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
            lpnStockCheckDataRow.setLong("check_type",
                lpnStockCheckDataRow.getLong("check_type") | 0x200000000L);
        }
        //扩展验证
        addValidationForBsLpnStock(params, lpnStockCheckDataRow);
        // The validated stock row supplies old_lpn_qty, old_lpn_id, mtrl_code and lotno. These are
        // copied before the quantity below is replaced, so old_lpn_qty keeps the real stock
        // quantity.
        DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(lpnStockCheckDataRow);
        params.setObject("old_lpn_qty", lpnStockRow.getObject("lpn_qty"));
        params.setObject("old_lpn_id", lpnStockRow.getObject("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        params.setString("lotno", lpnStockRow.getString("lotno"));
        checkIsInMnStore(params, lpnStockRow);
        checkStoreCodeAndStoresubCode(params, lpnStockRow);

        // When a quantity was chosen, the stock row's lpn_qty is replaced by it, so the later
        // checks on that row use the quantity being issued.
        if (params.exists("select_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
        }
        // The material master mg_type replaces the value 3 set by checkStepSelectPmnCode.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 0x80001L);
        params.setInt("mg_type", mtrlRow.getInt("mg_type"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
        // With the material-change check off, the material-change data is only written into
        // params, without validation.
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_rc", "y"))) {
            checkRcDataByMtrl(params, lpnStockRow);
        } else {
            setRcDataInParamsByMtrl(params, lpnStockRow);
        }
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
            checkTsLockData(lpnStockRow);
        }
        checkErpLotnoData(params, lpnStockRow);
        checkExtLpnAndLpnRalation(params, lpnStockRow);
        checkMnMtrlExists(params, lpnStockRow);
        // The document's detail rows for this material drive the SKU and lot check.
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(params);
        checkLpnSkuAndLotno(mpMtrlDtList, params, lpnStockRow);
        // Sets rma_code and check_rma_code to the LPN's own RMA, which the recommendation check
        // after it then sees.
        checkRmaData(params, lpnStockRow);
        checkLpnByMnRecommendValid(params, lpnStockRow);
    }

    /**
     * <pre>
     * 检查机构代码，查询领料子表数据
     * </pre>
     */
    public void checkStepSelectMtrlTable(DataRow params) {
        //查询当前RMA代码
        params.setString("ref_code", params.getString("mn_code"));
        // ref_code is set from mn_code before the detail table is queried.
        DataTable mtrlDtTable = getWmsMnProdShipMtrlDtTable(params);
        checkStepSelectMtrlTableCommon(params, mtrlDtTable);
        // The selected line's RMA becomes check_rma_code, which checkRmaData later compares with
        // the LPN's RMA. Its rma_code and so_code are copied as well.
        DataRow selectRow = getSelectTableRow(params);
        params.setObject("check_rma_code", selectRow.getObject("rma_code"));
        BsUtils.setColumnCodeAndValueFromRow(params, selectRow, new String[] {"rma_code", "so_code"});
    }

    /**
     * <pre>
     * 获得领料(生产)物料明细子表数据
     * </pre>
     */
    @Override
    protected DataTable getWmsMnMtrlDtTable(DataRow params) {
        // Routes the base class's detail-table lookup to the production issue table.
        return getWmsMnProdShipMtrlDtTable(params);
    }

    /**
     * 获取待领料物料明细子表数据
     */
    public DataRow getWmsMnShipMtrlDt(DataRow params) {
        // The table is filtered by the user's permissions in place before being returned under the
        // table key.
        DataTable dataTable = getWmsMnProdShipMtrlDtTable(params);
        DataRow result = DataRowImpl.create();
        filterMtrlDtByUserPower(params, dataTable);
        result.setObject(WMS_MN_MTRL_DT_TABLE, dataTable);
        return result;
    }

    /**
     * 查询待领料物料明细表
     */
    public DataTable getWmsMnProdShipMtrlDtTable(DataRow params) {
        return wmsMnProdShipByLpnService.getWmsMnProdShipMtrlDtTable(params);
    }

    /**
     * Forces document type 11 and the current user, checks the organization, then loads the
     * document. Its code is written to both mn_code and ref_code. Customer, product and supplier
     * default to blank, and mg_type is set to 3.
     */
    public void checkStepSelectPmnCode(DataRow params) {
        params.setInt("pmn_type", 11);
        params.setString("user_code", requestHelper.getUser().getUserCode());
        checkHelper.checkData("ims_org", params, 1L);
        long checkType = 1574913L;
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", params, checkType);
        //投料单据号相关信息
        params.setString("phase_code", wmsMnRow.getString("phase_code"));
        params.setString("is_bonded", wmsMnRow.getString("is_bonded"));
        params.setString("mn_code", wmsMnRow.getString("pmn_code"));
        params.setString("ref_code", wmsMnRow.getString("pmn_code"));
        params.setString("cust_code", getStringOrDefaultBlank(wmsMnRow, "cust_code"));
        params.setString("prod_code", getStringOrDefaultBlank(wmsMnRow, "prod_code"));
        params.setString("sup_code", getStringOrDefaultBlank(wmsMnRow, "sup_code"));
        params.setInt("mo_omtrl_type", wmsMnRow.getInt("mo_omtrl_type"));
        params.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));
        params.setInt("mg_type", 3);
    }

    /**
     * 更新BS_MN_MTRL中的领料数量、待领数量字段
     */
    @Override
    protected void updateBsMnMtrlCmpQty(DataRow params, DataRow bsLpnStockRow) {
        // Finds the document line for the LPN's material, narrowed by RMA when one is set. tn_qtys
        // is the window sum of tn_qty over every matching line. When no line is found, nothing is
        // updated.
        DataRow queryBsMnMtrlParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(queryBsMnMtrlParams, params, new String[] {"org_code", "mn_code", "pmn_code"});
        BsUtils.setColumnCodeAndValueFromRow(queryBsMnMtrlParams, bsLpnStockRow, new String[] {"mtrl_code"});
        StringBuilder queryBsMnMtrlSql = new StringBuilder();
        queryBsMnMtrlSql.append(
            "select a.seq,a.org_code,a.mn_code, audit_cmp_qty,audit_uncmp_qty,sum(tn_qty) over() tn_qtys \n");
        queryBsMnMtrlSql.append(" from bs_mn_mtrl a \n");
        queryBsMnMtrlSql.append(
            " left join wms_mn_mtrl b on a.org_code=b.org_code and a.mn_code=b.mn_code and a.seq=b.seq \n");
        queryBsMnMtrlSql.append(" where a.org_code =:org_code and a.mn_code=:mn_code and a.mtrl_code =:mtrl_code \n");
        if (params.existsAndNotEmpty("rma_code")) {
            queryBsMnMtrlParams.setString("rma_code", params.getString("rma_code"));
            queryBsMnMtrlSql.append("and rma_code =:rma_code");
        }
        DataRow bsMnMtrlRow = masterDaoHelper.selectOne(queryBsMnMtrlSql.toString(), queryBsMnMtrlParams);
        if (bsMnMtrlRow == null) {
            return;
        }

        // Completed quantity goes up by the issued quantity, and uncompleted goes down, floored at
        // zero. Example: completed 20, uncompleted 30, issued 40 gives 60 and 0. The old values
        // are passed along with the new ones.
        BigDecimal lpnQty = DataRowUtils.getNumericOrOld(params, "lpn_qty");
        BigDecimal auditCmpQty = bsMnMtrlRow.getNumeric("audit_cmp_qty");
        BigDecimal newAuditCmpQty = NumberUtils.add(auditCmpQty, lpnQty);
        BigDecimal auditUnCmpQty = bsMnMtrlRow.getNumeric("audit_uncmp_qty");
        DataRow updateBsMnMtrlParams = DataRowImpl.create();
        BsUtils.setOldColumnCodeAndValueFromRow(updateBsMnMtrlParams, bsMnMtrlRow,
            new String[] {"org_code", "mn_code", "seq", "audit_cmp_qty", "audit_uncmp_qty"});
        updateBsMnMtrlParams.setNumeric("audit_cmp_qty", newAuditCmpQty);
        updateBsMnMtrlParams.setNumeric("audit_uncmp_qty", BigDecimal.ZERO.max(NumberUtils.subtract(auditUnCmpQty, lpnQty)));
        masterDaoHelper.updateTable("bs_mn_mtrl", updateBsMnMtrlParams);

        // With OQC on, every line of the material on the document is reread. When none has a
        // non-zero uncompleted quantity, need_confirm_auto_inspect is set on params.
        if (BsUtils.checkColumnEquals(params, "enable_oqc", new Object[] {"y"})) {
            //如果bs_mn_mtrl的audit_uncmp_qty=0  不管是否领用完都下达待质检
            String queryMtrlSql = " select audit_uncmp_qty from bs_mn_mtrl where org_code =:org_code"
                + " and mn_code=:pmn_code and mtrl_code =:mtrl_code";
            DataTable bsMnMtrlTable = masterDaoHelper.select(queryMtrlSql, queryBsMnMtrlParams);
            if (bsMnMtrlTable.isNotEmpty()) {
                boolean existUnCmp = bsMnMtrlTable.stream()
                    .anyMatch(row -> NumberUtils.notEqual(row.getNumeric("audit_uncmp_qty"),
                        BigDecimal.ZERO));
                if (!existUnCmp) {
                    params.setString("need_confirm_auto_inspect", "y");
                }
            }
        }

        //查询当前物料行中的领料数、待领数有无关联过物料条码及批次
        StringBuilder queryDsSkuSql = new StringBuilder();
        // Lists the option rows (SKU and lot splits) of the material that have sku_mn_qty above 0.
        // flg is 0 when the row's lot and SKU match the LPN or are null, and 1 otherwise. Matching
        // rows sort first, and all_mn_qty is the total sku_mn_qty. The seq filter applies only
        // when an RMA is set.
        queryDsSkuSql.append(
            " select org_code,mn_code,seq,mtrl_code,sub_seq,sku_mn_qty,audit_cmp_qty,audit_uncmp_qty, \n");
        queryDsSkuSql.append(
            " case when ( lotno =:lotno  or lotno is null)  \n");
        queryDsSkuSql.append(
            " and ( sku_code =:sku_code or sku_code is null) then 0  \n");
        queryDsSkuSql.append(
            " else 1 end flg,sum(sku_mn_qty) over() all_mn_qty \n");
        queryDsSkuSql.append(" from bs_mn_opts \n");
        queryDsSkuSql.append(" where org_code =:org_code \n");
        queryDsSkuSql.append(" and mn_code =:mn_code \n");
        queryDsSkuSql.append(" and mtrl_code =:mtrl_code \n");
        if (params.existsAndNotEmpty("rma_code")) {
            queryDsSkuSql.append(" and seq =:seq \n");
        }
        queryDsSkuSql.append(" and sku_mn_qty > 0 \n");
        queryDsSkuSql.append(" order by \n");
        queryDsSkuSql.append(
            " case when ( lotno =:lotno  or lotno is null) \n");
        queryDsSkuSql.append(" and ( sku_code =:sku_code or sku_code is null) then 0 else 1 end \n");
        DataRow queryDsSkuParams = DataRowImpl.create();
        queryDsSkuParams.setObject("seq", bsMnMtrlRow.getObject("seq"));
        BsUtils.setColumnCodeAndValueFromRow(queryDsSkuParams, params, new String[] {"org_code", "mn_code"});
        BsUtils.setColumnCodeAndValueFromRow(queryDsSkuParams, bsLpnStockRow, new String[] {"lotno", "sku_code", "mtrl_code"});
        DataTable dsSkuDataTable = masterDaoHelper.select(queryDsSkuSql.toString(), queryDsSkuParams);
        // A material without option rows needs no per-SKU allocation.
        if (dsSkuDataTable.isEmpty()) {
            return;
        }

        // The option rows must add up to the line's demand. Example: tn_qtys 100 against
        // all_mn_qty 90 raises wms.msg.0749. Before the message is built, the LPN's RMA is
        // resolved from its type 1 attribute when the stock row lacks it.
        BigDecimal tnQtys = bsMnMtrlRow.getNumeric("tn_qtys");
        BigDecimal allMnQty = dsSkuDataTable.get(0).getNumeric("all_mn_qty");
        if (NumberUtils.notEqual(allMnQty, tnQtys)) {
            if (bsLpnStockRow.notExists("rma_code")) {
                DataRow checkRamParams = DataRowImpl.create();
                checkRamParams.setObject("lpn_id", bsLpnStockRow.getObject("lpn_id"));
                checkRamParams.setInt("lpnattr_type", 1);
                DataRow bsLpnAttrRow = checkHelper.checkData("bs_lpn_attr", checkRamParams, 0L);
                bsLpnStockRow.setObject("rma_code", bsLpnAttrRow == null ? null : bsLpnAttrRow.getObject("lpnattr_value"));
            }
            // 生产需求数量和SKU/批次需求数量不一致
            String mtrlRmaValAndName = checkHelper.getColumnNameAndValue(bsLpnStockRow, new String[] {"mtrl_code", "rma_code"});
            String errorMessage = messageHelper.getAsFormat("wms.msg.0749",
                new Object[] {mtrlRmaValAndName, tnQtys, allMnQty});
            throw new BusinessException(errorMessage);
        }

        // When any row matches the LPN's lot and SKU, only those rows share the quantity.
        // Otherwise all rows are used.
        boolean existFlgIsZero = dsSkuDataTable.stream().anyMatch(r -> r.getInt("flg") == 0);
        if (existFlgIsZero) {
            Collection<DataRowImpl> allFlgIsZero = dsSkuDataTable.subRows("flg", BigDecimal.ZERO);
            dsSkuDataTable.clearRows();
            dsSkuDataTable.addRows(allFlgIsZero);
        }

        // Each row takes the smaller of its uncompleted quantity and what remains, but never less
        // than zero. The last row takes everything left, even above its uncompleted quantity.
        // Example: 50 to place over rows with 30 and 10 uncompleted gives 30, then 20, with the
        // second row's uncompleted floored at zero. The loop stops once nothing is left.
        BigDecimal aQty = DataRowUtils.getNumericOrOld(params, "lpn_qty");
        List<DataRow> updateSkuRowList = new ArrayList<>(16);
        for (int index = 0; index < dsSkuDataTable.size(); index++) {
            DataRow skuRow = dsSkuDataTable.get(index);
            BigDecimal oldSkuAuditCmpQty = skuRow.getNumeric("audit_cmp_qty");
            BigDecimal oldSkuAuditUnCmpQty = skuRow.getNumeric("audit_uncmp_qty");
            BigDecimal afpQty = oldSkuAuditUnCmpQty.min(aQty).max(BigDecimal.ZERO);
            if (index == dsSkuDataTable.size() - 1) {
                afpQty = aQty;
            }
            DataRow updateOptsParams = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateOptsParams, skuRow,
                new String[] {"audit_cmp_qty", "audit_uncmp_qty", "org_code", "mn_code", "mtrl_code", "seq", "sub_seq"});
            updateOptsParams.setObject("audit_cmp_qty", NumberUtils.add(oldSkuAuditCmpQty, afpQty));
            updateOptsParams
                .setObject("audit_uncmp_qty", BigDecimal.ZERO.max(NumberUtils.subtract(oldSkuAuditUnCmpQty, afpQty)));
            updateSkuRowList.add(updateOptsParams);
            aQty = NumberUtils.subtract(aQty, afpQty);
            if (NumberUtils.equal(aQty, BigDecimal.ZERO)) {
                break;
            }
        }
        // Only the rows that received a share are updated, in a single batch.
        masterDaoHelper.updateTable("bs_mn_opts", updateSkuRowList);
    }

    /**
     * The LPN's RMA comes from its type 1 attribute (empty when there is none). The expected RMA
     * comes from check_rma_code. When the material's mg_type is 3, the error messages name the lot
     * as well as the material.
     */
    private void checkRmaData(DataRow params, DataRow lpnStockRow) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        checkParams.setInt("lpnattr_type", 1);
        DataRow bsLpnAttrRow = checkHelper.checkData("bs_lpn_attr", checkParams, 0L);

        String mtrlCode = params.getString("mtrl_code");
        String lpnRmaCode = bsLpnAttrRow == null ? "" : bsLpnAttrRow.getString("lpnattr_value");
        String aRmaCode = params.exists("check_rma_code") ? params.getString("check_rma_code") : "";
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        String columnName = 3 == bsMtrlRow.getInt("mg_type")
            ? checkHelper.getColumnNameAndValue(lpnStockRow, new String[] {"mtrl_code", "lotno"})
            : checkHelper.getColumnNameAndValue(lpnStockRow, new String[] {"mtrl_code"});
        // When an RMA is expected: an LPN without one raises wms.msg.0769, and an LPN with a
        // different one raises wms.msg.0770. When none is expected, any LPN RMA raises
        // wms.msg.0771.
        if (StringUtils.isNotBlank(aRmaCode)) {
            if (StringUtils.isBlank(lpnRmaCode)) {
                // 物料条码信息中的RMA代码为空，需要下RMA单
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0769", new Object[] {columnName}));
            } else if (!StringUtils.equals(aRmaCode, lpnRmaCode)) {
                throw new BusinessException(
                    // '物料条码信息中的RMA代码#{1}与物料#{2}需要上架的RMA单号#{3}不匹配，请更换物料'
                    messageHelper.getAsFormat("wms.msg.0770", new Object[] {columnName, lpnRmaCode, mtrlCode, aRmaCode}));
            }
        } else {
            if (StringUtils.isNotBlank(lpnRmaCode) && !StringUtils.equals(aRmaCode, lpnRmaCode)) {
                // 物料条码:LPN条码：中的RMA代码：不为空
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0771", new Object[] {columnName, lpnRmaCode}));
            }
        }
        // Once the checks pass, both keys hold the LPN's RMA, possibly empty.
        params.setObject("rma_code", lpnRmaCode);
        params.setObject("check_rma_code", lpnRmaCode);
    }

    /**
     * <pre>
     * 制程领料过账及后续操作（生成BS_QUEUE及BS_MTRL_TRAN）
     * </pre>
     *
     * @param saveParams <pre>
     * {
     *  out_qty:',>{0}',//领料数量
     *  wms_mn_row:',!{指向表WMS_MN，查询时参数为：mn_code，按主键查询}',//领料单据信息
     *  erp_lotno:',!{20180725001}',//批次条码来源批号
     *  lotno:',!{20180725001}',//批次条码的批号
     *  sku_code:',!{SKU01}',//SKU代码
     *  lpn:',!{LPNTEST03}',//批次条码
     *  qlty_stat:',!{1}',//
     *  is_mp_over_range:',!{n}',//合格标志：是合格意味着超量
     *  main_code:',!{ZC00005908}',//当前商品代码
     *  mtrl_code:',!{ZC00005908}',//当前物料代码
     *  storeloc_code:',!{L0108}',                          库位代码
     *  store_code:',!{l041501}',                             仓库代码
     *  pmn_code:',!{PMN17110002900}',                        机构代码
     *  vm_store_code:',!{E11}',                              线边仓代码
     *  pmn_io_type:',!{21}',                                 生产领料
     *  opt_src_type:',!{32}',                                操作来源类型
     * }
     * </pre>
     */
    @Override
    protected void addBsQueueAndMtrlTranAndLogByMn(DataRow saveParams, DataRow bsMnLpnRow) {
        // Out quantity is the issued lpn_qty. Queue rows and the material transaction are written
        // only when enable_oqc is "n". The storage location transaction and the log are written in
        // every case.
        DataRow queueParams = CaseSensitiveDataRowImpl.create();
        queueParams.setNumeric("out_qty", saveParams.getNumeric("lpn_qty"));
        queueParams.setObject("wms_mn_row", saveParams.getObject("wms_mn_row"));
        queueParams.setObject("erp_lotno", saveParams.getObject("erp_lotno"));
        queueParams.setObject("lotno", saveParams.getObject("lotno"));
        queueParams.setObject("sku_code", saveParams.getObject("sku_code"));
        queueParams.setObject("lpn", saveParams.getObject("lpn"));
        queueParams.setObject("qlty_stat", saveParams.getObject("qlty_stat"));
        queueParams.setObject("is_mp_over_range", saveParams.getObject("is_mp_over_range"));

        BsUtils.copyNotBlankValue(saveParams, queueParams, new String[] {"main_code", "mtrl_code", "trx_type", "org_code"
            , "store_code", "opt_src_type", "lpn_id", "mn_code", "storeloc_code"
            , "pmn_code", "pmn_io_type"});
        queueParams.setString("vm_store_code", saveParams.getString("vm_store_code"));
        if (saveParams.existsAndNotEmpty("enable_oqc") && "n".equals(saveParams.getObject("enable_oqc"))) {
            addBsQueueAndVmStoreQueue(saveParams, queueParams);
            addBsMtrlTranDtoByMn(queueParams);
        }
        wmsMnMpQueueService.addBsStorelocTranDtoByMn(queueParams);
        addBsLogDtoByMn(saveParams, bsMnLpnRow);
    }
    @Override
    protected void addBsLogDtoByMnAfter(DataRow saveParams, BsLogDto bsLogDto) {
        // With OQC on, quantity fields are removed from both the log body and its bs_lpn_stock
        // part.
        if("y".equals(saveParams.getObject("enable_oqc"))){
            bsLogDto.getBody().remove( new String[]{"lpn_qty","lpn_qty_bf"});
            DataRow bsLpnStockRow = bsLogDto.get("bs_lpn_stock");
            //移除bs_lpn_stock日志中的数量字段
            bsLpnStockRow.remove(new String[] {"lpn_qty","lpn_qty_bf"});
        }
    }

    @Override
    protected boolean isUpdateBsLpnRegOutLocStatFlg(DataRow saveParams) {
        // True only when enable_oqc is "n".
        return BsUtils.checkColumnEquals(saveParams, "enable_oqc", new Object[] {"n"});
    }

    @Override
    protected DataRow getFixParamsByPmnType() {
        // The fixed values for production issue: type 11, event EVT_WMS00037, transaction WMS0007
        // and operation source 32.
        DataRow fixParams = DataRowImpl.create();
        fixParams.setInt("pmn_type", 11);
        fixParams.setString("evt_code", "EVT_WMS00037");
        fixParams.setInt("doc_src_type", 1);
        fixParams.setInt("mn_src_type", 1);
        fixParams.setString("trx_type", "WMS0007");
        fixParams.setInt("opt_src_type", 32);
        return fixParams;
    }

    @Override
    protected void setIsOutQcAttr(DataRow saveParams){
        //制程领料白名单默认返回否
        saveParams.setString("is_out_qc","n");
    }

    @Override
    protected List<DataRow> filterRmaCode(List<DataRow> mpMtrlDtList, DataRow params, DataRow lpnStockRow) {
        // The LPN's RMA is read from its type 1 attribute, cleared first when there is none.
        // Detail rows are kept when their material and RMA key equals the LPN's.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        checkParams.setInt("lpnattr_type", 1);
        DataRow rmaRow = checkHelper.checkData("bs_lpn_attr", checkParams, 0L);
        lpnStockRow.setNull("rma_code");
        if (rmaRow != null) {
            lpnStockRow.setObject("rma_code", rmaRow.getObject("lpnattr_value"));
        }
        String key = BsUtils.getKey(lpnStockRow, new String[] {"mtrl_code", "rma_code"});
        boolean mpMtrlRmaIsEmpty = mpMtrlDtList.stream()
            .allMatch(
                row -> {
                    // allMatch is true for an empty list, and it is false whenever a row belongs
                    // to another material.
                    return row.getString("mtrl_code").equals(lpnStockRow.getString("mtrl_code")) && row.notExistsOrIsEmpty("rma_code");
                }
            );
        boolean mpMtrlRmaOne = mpMtrlDtList.stream()
            .anyMatch(
                row -> {
                    return row.getString("mtrl_code").equals(lpnStockRow.getString("mtrl_code")) && row.existsAndNotEmpty("rma_code");
                }
            );
        List<DataRow> filterList = mpMtrlDtList.stream()
            .filter(
                row -> {
                    String key1 = BsUtils.getKey(row, new String[] {"mtrl_code", "rma_code"});
                    return key1.equals(key);
                }
            )
            .collect(Collectors.toList());
        // With no match: an LPN without an RMA raises wms.msg.1465. An LPN with an RMA raises
        // wms.msg.1466 when some row of its material has an RMA, or wms.msg.1467 when every row is
        // its material without one. Otherwise the empty list is returned. Example: an empty detail
        // list with an LPN carrying an RMA raises wms.msg.1467.
        if (filterList.isEmpty()) {
            if (lpnStockRow.notExistsOrIsEmpty("rma_code")) {
                // 物料条码: LPN: #{1} 不存在当前制程领料单中,不允许扫描
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1465",
                    new Object[] {getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)}));
            } else {
                if (lpnStockRow.existsAndNotEmpty("rma_code")) {
                    if (mpMtrlRmaOne) {
                        // 物料条码:LPN: #{1} RMA: #{2} 不存在于物料 #{3} 不允许扫描
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1466",
                            new Object[] {getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow),
                                lpnStockRow.getString("rma_code"), lpnStockRow.getString("mtrl_code")}));
                    } else if (mpMtrlRmaIsEmpty) {
                        // 物料条码: LPN: #{1} 存在RMA代码 :#{2} 但是当前制程领料单中此物料无RAM代码
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1467",
                            new Object[] {getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow),
                                lpnStockRow.getString("rma_code")}));
                    }
                }
            }
        }
        return filterList;
    }

    @Override
    public StringBuilder setQueryWmsMnBsLpnStockDtByMtrlBaseSql(DataRow params) {
        // Lists candidate LPNs that are not returned and whose materials have mg_type 2 or 3,
        // along with the SKU name and the RMA from the type 1 attribute.
        StringBuilder querySql = new StringBuilder();
        querySql.append("select bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.lpn_qty,bs_lpn_stock.qlty_stat\n");
        querySql.append(",bs_lpn_stock.mtrl_code,bs_lpn_stock.sku_code,bs_lpn_stock.lotno\n");
        querySql.append(",bs_lpn_stock.fifo_date ,bs_lpn_stock.store_code ,bs_lpn_stock.storeloc_code\n");
        querySql.append(",bs_mtrl_sku_hd.sku_name \n");
        querySql.append(",b.lpnattr_value rma_code \n");
        querySql.append("from bs_lpn_stock\n");
        querySql.append(
            "inner join bs_mtrl on bs_lpn_stock.org_code =bs_mtrl.org_code  and bs_lpn_stock.mtrl_code =bs_mtrl.mtrl_code \n");
        querySql.append(
            "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code =bs_lpn_stock.org_code and bs_mtrl_sku_hd.mtrl_code =bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code =bs_lpn_stock.sku_code \n");
        querySql.append("left join bs_lpn_attr b on bs_lpn_stock.lpn_id=b.lpn_id and b.lpnattr_type=1 \n");
        querySql.append("where bs_lpn_stock.org_code =:org_code \n");
        querySql.append("and bs_lpn_stock.is_return = 'n' \n");
        // Store, material, location and outer box filters apply only when the store is given or
        // the scan type asks for them.
        if (params.existsAndNotEmpty("store_code")) {
            querySql.append("and bs_lpn_stock.store_code =:store_code \n");
        }
        querySql.append("and bs_mtrl.mg_type in (2,3)\n");
        if (isScanCodeType(params, "mtrl_code")) {
            querySql.append("and bs_lpn_stock.mtrl_code =:mtrl_code \n");
        }
        if (isScanCodeType(params, "storeloc_code")) {
            querySql.append("and bs_lpn_stock.storeloc_code =:storeloc_code\n");
        }
        //扫描外联箱的情况
        if (isScanCodeType(params, "ext_lpn")) {
            // The outer box filter keeps LPNs whose ext_lpn lies on a tree node whose path matches
            // node_path_like.
            querySql.append("and exists (select 1 from bs_lpn_tree where bs_lpn_stock.org_code =bs_lpn_tree.org_code \n");
            querySql.append(
                "and bs_lpn_stock.ext_lpn =bs_lpn_tree.lpn and bs_lpn_tree.node_path like :node_path_like \n");
            querySql.append(")\n");
        }
        // The material must have open demand on this document, with both tn_qty_s and tn_qty above
        // 0, and the LPN's store must be linked to the document.
        querySql.append("and exists (select 1 from bs_mn_mtrl where bs_lpn_stock.org_code = bs_mn_mtrl.org_code \n");
        querySql.append("and bs_lpn_stock.mtrl_code = bs_mn_mtrl.mtrl_code and bs_mn_mtrl.mn_code =:mn_code \n");
        querySql.append("and bs_mn_mtrl.tn_qty_s > 0 \n");
        querySql.append("and bs_mn_mtrl.tn_qty > 0 \n");
        querySql.append(") \n");
        querySql.append("and exists (\n");
        querySql.append(
            "select 1 from bs_mn_store where bs_mn_store.org_code =bs_lpn_stock.org_code and bs_mn_store.store_code =bs_lpn_stock.store_code\n");
        querySql.append("and bs_mn_store.mn_code =:mn_code\n");
        querySql.append(")\n");
        return querySql;
    }
}
