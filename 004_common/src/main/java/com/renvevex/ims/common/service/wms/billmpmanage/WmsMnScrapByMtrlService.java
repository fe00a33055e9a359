/*
 * Validates and saves material-based shelving for scrap master documents of pmn_type 5, building
 * on the LPN-based base service. A check flow runs its steps in a fixed order on one shared
 * DataRow: master document, material detail table, scan code, LPN stock row, then output quantity.
 * Each step adds values that later steps and saveByMtrl read, such as phase_code, old_lpn_id and
 * old_lpn_qty. saveByMtrl may split the LPN, then updates stock, document and material quantities
 * and writes queue, transaction and log records. When pmn_io_type is 2 the goods are moved into
 * the document's inc_store_code through the overridden queue and log hooks; otherwise the parent's
 * queue path runs.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsQueueCommonService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 报废按物料上架单
 *
 */
public class WmsMnScrapByMtrlService extends WmsSwhDevByLpnService {

    /**
     * Key under which checkByMtrlForThird copies the first material detail row into params, and
     * under which getWmsMnScrapMtrlDt returns the whole table.
     */
    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";

    /**
     * Inserts the queue rows written in addBsQueueAndMtrlTranAndLogByMn.
     */
    @Autowired
    private WmsQueueCommonService wmsQueueCommonService;
    /**
     * The LPN-based scrap service, used here for the material detail query and the source-store
     * check, so both flows share that logic.
     */
    @Autowired
    private WmsMnScrapByLpnService wmsMnScrapByLpnService;

    //==================================第三方调用方法 start==============================

    /**
     * 校验-第三方调用
     *
     * @param checkParams
     * @return
     */
    public DataRow checkByMtrlForThird(DataRow checkParams) {
        // These defaults are written onto the caller's own row before the copy below, so the
        // caller also sees them: the store-power and lock-type checks default to y and the rec
        // check skip defaults to n.
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));
        // Later steps write into this copy, which is returned, so the step results do not land in
        // checkParams.
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        // All six keys are required before any lookup is done.
        checkHelper.checkParams(params, "org_code,pmn_code,is_skip_over,mtrl_code,lpn_id,select_out_qty".split(","), 3L);

        //是否跳过超出数校验
        if ("y".equals(params.getString("is_skip_over"))) {
            // A caller flag of is_skip_over=y is replaced by over_flag=y, so later steps see only
            // over_flag.
            params.remove("is_skip_over");
            params.setString("over_flag", "y");
        }
        // Missing store keys are set to explicit nulls, so later steps find the key present rather
        // than absent.
        if (params.notExists("store_code")) {
            params.setNull("store_code");
        }
        // Same handling as store_code: an absent storesub_code becomes an explicit null.
        if (params.notExists("storesub_code")) {
            params.setNull("storesub_code");
        }
        params.setString("show_all", "y");
        //固定按物料
        if (params.notExists("ob_rute")) {
            // Defaults to mtrl_code only when the caller gave no ob_rute.
            params.setString("ob_rute", "mtrl_code");
        }

        //校验主出库单
        checkStepSelectPmnCode(params);

        //获取按物料表
        DataTable mtrlDtTable = getWmsMnScrapMtrlDtTable(params);
        // The first row is copied only when rows exist; an empty table is still passed to
        // checkStepSelectMtrlTableCommon, which handles that case.
        if (mtrlDtTable.isNotEmpty()) {
            PdaUtils.setFirstRowToParams(mtrlDtTable, WMS_MN_MTRL_DT_TABLE, params);
        }

        //校验按物料表
        checkStepSelectMtrlTableCommon(params, mtrlDtTable);

        //第三方不存在扫描条码 这里自己给参数值
        //目的是不需要扫描条码 其他逻辑还是走条码规则
        checkStepScanCode(params);

        // Third-party callers scan nothing, so a one-row selection table is built from mtrl_code
        // and lpn_id and placed where checkStepSelectLpnStockTable reads the user's choice.
        DataTable lpnStockDataTable = new DataTable();
        DataRowImpl lpnStockRow = new DataRowImpl();
        lpnStockRow.setString("mtrl_code", params.getString("mtrl_code"));
        lpnStockRow.setString("lpn_id", params.getString("lpn_id"));
        lpnStockDataTable.add(lpnStockRow);
        params.setObject("bs_lpn_stock_table", lpnStockDataTable);
        checkStepSelectLpnStockTable(params);

        // Runs last, after checkSelectLpnStockData has set old_lpn_qty and replaced lpn_qty with
        // any select_out_qty.
        checkStepScanSelectOutQty(params);

        // The copy now holds the step results, such as mn_code, phase_code, pmn_io_type,
        // old_lpn_id and old_lpn_qty, which saveByMtrl reads.
        return params;
    }

    //==================================第三方调用方法 end==============================

    //==================================存储逻辑 start==============================

    /**
     * 存储-第三方调用
     *
     * @param params
     */
    @MasterTransactional
    public void saveByMtrlForThird(DataRow params) {
        // evt_code and opt_src_type are required here, while saveByMtrl reads many other values
        // set by the check flow, so params should be the row that checkByMtrlForThird returned.
        checkHelper.checkParams(params, "opt_src_type,evt_code".split(","), 3L);

        saveByMtrl(params);
    }

    /**
     * 存储入库-第三方调用
     *
     * @param params
     */
    @MasterTransactional
    public void saveRcvByLpnForThird(DataRow params) {

        //--保存入库
        DataRow saveParams = DataRowImpl.create();
        // Works on a copy so the caller's row keeps its values.
        saveParams.addAll(params);

        //校验库存明细lpn跟请求参数lpn_id
        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", saveParams, 1L);
        // The stock row is looked up using the document-LPN row as the key, so it must exist for
        // that record.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1L);

        // org_code and pmn_code are overwritten from the document-LPN row, so the master document
        // fetched next is the one the LPN belongs to, not one named by the caller.
        saveParams.setString("org_code", bsMnLpnRow.getString("org_code"));
        saveParams.setString("pmn_code", bsMnLpnRow.getString("mn_code"));
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 131073L);
        // pmn_type comes from the document; the other fixed values below match
        // getFixParamsByPmnType.
        saveParams.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
        saveParams.setString("phase_code", wmsMnRow.getString("phase_code"));

        //设置基础参数
        saveParams.setString("evt_code", "EVT_WMS00020");
        saveParams.setInt("doc_src_type", 1);
        saveParams.setInt("mn_src_type", 1);
        saveParams.setString("trx_type", "BS0046");
        saveParams.setInt("opt_src_type", 16);
        // Caller values for evt_code and opt_src_type override the fixed defaults only when they
        // are present and non-empty.
        if (params.existsAndNotEmpty("evt_code")) {
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        saveParams.setString("is_wrqueue", "y");
        saveParams.setString("is_mp_over_range", "n");

        //设置lpn参数
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
        // Remaining quantity is lpn_init_qty minus bk_qty, e.g. 100 initial and 30 backed gives
        // lpn_qty 70.
        saveParams.setNumeric("lpn_qty", bsMnLpnRow.getNumeric("lpn_init_qty").subtract(bsMnLpnRow.getNumeric("bk_qty")));
        saveParams.setObject("wms_mn_row", wmsMnRow);

        // mtrl_code must be set before the detail lookup, which selects by material code.
        saveParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(saveParams);

        //将上面整理好的参数放进队列及其流水中去
        addRcvBsQueueAndLogByMn(saveParams, bsMnLpnRow, mpMtrlDtList);
    }
    //==================================存储逻辑 end==============================

    public void checkStepSelectPmnCode(DataRow params) {
        // Fixing pmn_type to 5 limits the master document lookup to this document type; user_code
        // comes from the current request user.
        params.setInt("pmn_type", 5);
        params.setString("user_code", requestHelper.getUser().getUserCode());

        checkHelper.checkData("ims_org", params, 1L);

        //校验主单
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", params, 133121L);
        // The phase is taken from the document so later lookups and saves use it.
        params.setString("phase_code", wmsMnRow.getString("phase_code"));

        //设置基本公共参数
        params.setString("mn_code", wmsMnRow.getString("pmn_code"));
        // mn_code and ref_code both take the document's pmn_code; checkStepSelectMtrlTable later
        // resets ref_code from mn_code, which gives the same value.
        params.setString("ref_code", wmsMnRow.getString("pmn_code"));
        // Customer, product and supplier fall back to blank via getStringOrDefaultBlank when the
        // document has none.
        params.setString("cust_code", getStringOrDefaultBlank(wmsMnRow, "cust_code"));
        params.setString("prod_code", getStringOrDefaultBlank(wmsMnRow, "prod_code"));
        params.setString("sup_code", getStringOrDefaultBlank(wmsMnRow, "sup_code"));
        params.setInt("mo_omtrl_type", wmsMnRow.getInt("mo_omtrl_type"));
        params.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));
        params.setInt("pmn_io_type", wmsMnRow.getInt("pmn_io_type"));
        //策略-出库参数判断是否转换为入库单用
        params.setString("inc_store_code", wmsMnRow.getString("inc_store_code"));
        // Copied with inc_store_code so the inbound branch of saveByMtrl can use it.
        params.setString("is_bonded", wmsMnRow.getString("is_bonded"));
        //默认分拣
        params.setInt("mg_type", 3);

        //捡货上架单不校验物流模式
        params.setString("is_check_rc", "n");
        // Both checks are set to n here; checkSelectLpnStockData only defaults them when absent,
        // so these values stay unless a caller changes them in between.
        params.setString("is_check_msd", "n");
    }

    /**
     * 获取报废Mtrl层表数据
     *
     * @param params
     * @return
     */
    public DataRow getWmsMnScrapMtrlDt(DataRow params) {
        // Unlike checkByMtrlForThird, which uses the table as queried, this path runs it through
        // filterMtrlDtByUserPower before wrapping it under WMS_MN_MTRL_DT_TABLE.
        DataTable dataTable = getWmsMnScrapMtrlDtTable(params);
        DataRow result = DataRowImpl.create();
        filterMtrlDtByUserPower(params, dataTable);
        result.setObject(WMS_MN_MTRL_DT_TABLE, dataTable);
        return result;
    }

    /**
     * 查询根源Mtrl层表
     *
     * @param params
     * @return
     */
    public DataTable getWmsMnScrapMtrlDtTable(DataRow params) {
        // Delegates to the LPN-based scrap service so both flows read the same material detail
        // query.
        return wmsMnScrapByLpnService.getWmsMnScrapMtrlDtTable(params);
    }

    /**
     * Used by checkForBefore; ref_code is refreshed from mn_code before the query.
     */
    public void checkStepSelectMtrlTable(DataRow params) {

        //先查出按物料表数据
        params.setString("ref_code", params.getString("mn_code"));
        DataTable mtrlDtTable = getWmsMnScrapMtrlDtTable(params);

        checkStepSelectMtrlTableCommon(params, mtrlDtTable);
    }

    /**
     * Routes the base class's material detail lookup to the scrap query, so inherited code calling
     * this method reads the scrap table.
     */
    @Override
    protected DataTable getWmsMnMtrlDtTable(DataRow params) {
        return getWmsMnScrapMtrlDtTable(params);
    }

    /**
     * 选择条码启运数据行
     *
     * @param params
     */
    public void checkStepSelectLpnStockTable(DataRow params) {
        // Only the first row of the selection table is used; its lpn_id becomes both select_lpn_id
        // and lpn_id.
        checkHelper.checkParams(params, "bs_lpn_stock_table", 5L);
        DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
        params.setString("select_lpn_id", selectRow.getString("lpn_id"));
        params.setString("lpn_id", selectRow.getString("lpn_id"));
        checkStepSelectLpnStockTableByMtrlCommon(params);
    }

    /**
     * PDA 选择码单普通物料明细表（按物料和库存明细行定位）按物料通用方法
     *
     * @param params
     */
    private void checkStepSelectLpnStockTableByMtrlCommon(DataRow params) {
        // Built-in LPN checks run first, then the customizable intercept hook through
        // checkCustomInterfaceCall.
        this.checkSelectLpnStockData(params);
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsCheckForMnApi(params));
    }

    /**
     * PDA 对lpn数据进行校验
     *
     * @param params
     */
    private void checkSelectLpnStockData(DataRow params) {

        //按组织与lpn_id查询库存行
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        // A separate row is built so the stock check receives only org, LPN, the check mask and
        // whatever addValidationForBsLpnStock adds.
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
        lpnStockCheckDataRow.setLong("check_type", 1212302337L);
        // When the lock-type check is on (the default is y), one extra bit is ORed into the check
        // mask; otherwise the base mask is used unchanged.
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {//是否校验条码锁库类型，默认为是
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x200000000L);
        }
        this.addValidationForBsLpnStock(params, lpnStockCheckDataRow);

        // The returned stock row drives every check below.
        DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(lpnStockCheckDataRow);

        //1、校验根源仓库
        wmsMnScrapByLpnService.checkMnScrapInStore(params, lpnStockRow);
        // The original quantity and LPN id are saved before select_out_qty overwrites lpn_qty on
        // the row; saveByMtrl compares old_lpn_qty with select_out_qty to decide whether to split.
        params.setObject("old_lpn_qty", lpnStockRow.getObject("lpn_qty"));
        params.setObject("old_lpn_id", lpnStockRow.getObject("lpn_id"));//设置备份lpn_id
        // Material and lot are taken from the stock row, replacing any mtrl_code the caller sent.
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        params.setString("lotno", lpnStockRow.getString("lotno"));

        checkIsInMnStore(params, lpnStockRow);
        checkStoreCodeAndStoresubCode(params, lpnStockRow);

        //校验参数可用数量参数
        //如果页面上有输入数量则使用用户输入的数量
        if (params.exists("select_out_qty")) {
            // Only the in-memory row changes, so later checks use the chosen amount: an LPN
            // holding 50 with select_out_qty 20 is checked as 20.
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
        }
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 524289L);
        // The material's mg_type replaces the default 3 set in checkStepSelectPmnCode.
        params.setInt("mg_type", mtrlRow.getInt("mg_type"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));

        //2、获取物流模式
        setRcDataInParamsByMtrl(params, lpnStockRow);

        //独立逻辑:根据条码查询临时锁数据信息
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {//是否校验条码锁库类型，默认为是
            // The temporary lock check follows the same lock-type flag as the check mask above.
            checkTsLockData(lpnStockRow);
        }

        //独立逻辑:上架条码与原条码的ERP批号不一致，禁止上架
        checkErpLotnoData(params, lpnStockRow);

        //2、ext_lpn检验
        checkExtLpnAndLpnRalation(params, lpnStockRow);

        //3、物料是否归属根源单
        checkMnMtrlExists(params, lpnStockRow);

        //4、Mp物料明细表lpn与SKU明细表条码sku和效期校验
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(params);
        // SKU and lot on the LPN are checked against the MP detail rows for this material.
        checkLpnSkuAndLotno(mpMtrlDtList, params, lpnStockRow);

        //是否执行物流模式校验
        params.setString("is_check_rc", DataRowUtils.getStringOrDef(params, "is_check_rc", "n"));
        params.setString("is_check_msd", DataRowUtils.getStringOrDef(params, "is_check_msd", "n"));
        //校验物流模式
        checkLpnByMnRecommendValid(params, lpnStockRow);
    }

    /**
     * Builds the stock condition SQL from four fixed condition codes for bs_lpn_stock and does not
     * read params.
     */
    @Override
    protected String setQueryWmsMnBsLpnStockDtByMtrlConditionSql(DataRow params) {
        //库存条码查询条件
        return bsLpnStockService.getConditionSql("bs_lpn_stock", new Long[]{1024L, 4194304L, 16384L, 131072L});
    }

    @MasterTransactional
    public void saveByMtrl(DataRow params) {
        // Precondition: pmn_io_type must be set, as the check flow does. A value of 2 makes ioIsIn
        // true, which selects the transfer into inc_store_code and the overridden queue and log
        // paths below.
        int pmnIoType = params.getInt("pmn_io_type");
        boolean ioIsIn = ((Integer) 2).equals(pmnIoType);

        // Read before any stock change and saved as old_opt_times at the end of the method.
        long oldOptTimes = getMtrlOptFgOptTimes(params);

        //释放动态临时锁
        DataRow comParams = DataRowImpl.create();
        // The release call reads its keys with an a prefix, hence aorg_code and alpn_id.
        comParams.setString("aorg_code", params.getString("org_code"));
        comParams.setString("alpn_id", params.getString("lpn_id"));
        wmsTsHdCustomService.releaseDynamicTsLpn(comParams);

        // The stock row is read before any split, so MSD handling sees the original LPN.
        DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        //MSD物料自动处理
        this.autoOperateMsdMtrl(params, oldBsLpnStockRow);

        //默认操作来源类型
        if (params.notExistsOrIsEmpty("opt_src_type")) {
            // opt_src_type is defaulted to 16 here, so the override check further down always
            // finds a value.
            params.setInt("opt_src_type", 16);
        }

        String finalLpnId = params.getString("lpn_id");
        // By default the whole LPN is used: finalLpnId is the scanned LPN and finalOutQty is its
        // full old_lpn_qty.
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
        //判断如果页面上输入的数量不为空且小于扫描lpn的数量
        if (params.existsAndNotNull("select_out_qty") && params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) > 0) {
            //按新条码+新出库数量进行后续逻辑处理
            finalOutQty = params.getNumeric("select_out_qty");
            // A split happens only when the selected quantity is smaller, e.g. old 50 and select
            // 20 splits off a new LPN of 20 and continues with it; a select of 50 or more keeps
            // the whole LPN.
            finalLpnId = this.saveBySplitMtrl(params, finalOutQty);
        }
//        1、复制所需参数，补齐参数
        DataRow saveParams = DataRowImpl.create();
        // Only non-blank values are copied, so missing keys stay absent in saveParams.
        BsUtils.copyNotBlankValue(params, saveParams, "org_code,old_lpn_id,old_lpn_qty,ext_lpn,new_lpn,new_lpn_type,pack_lpn_out_flag".split(","));
        BsUtils.copyNotBlankValue(params, saveParams, "mn_code,main_code,phase_code,sel_sku_code,sel_lotno,pmn_type,pmn_code,max_need_qty".split(","));
        this.setPdaDataToSaveParams(params, saveParams);

        //主单数据
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 1L);
        // Stored so the queue method can read the document row.
        saveParams.setObject("wms_mn_row", wmsMnRow);
        //2、校验库存条码,获取物料
        saveParams.setString("lpn_id", finalLpnId);
        // Re-read by finalLpnId so that after a split the new LPN's stock row is used.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
        saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        //拆分后以新条码作为原条码
        if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
            // After a split the new LPN is treated as the original, with its own stock quantity as
            // old_lpn_qty.
            saveParams.setString("old_lpn_id", finalLpnId);
            saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
        }
        saveParams.setNumeric("lpn_qty", finalOutQty);
        // Exposes the quantity actually processed back to the caller.
        params.setNumeric("final_lpn_qty", finalOutQty);

        //独立固定参数
        saveParams.addAll(getFixParamsByPmnType());
        //入参覆盖固定参数
        if (params.existsAndNotEmpty("evt_code")) {
            // Caller evt_code and opt_src_type override the fixed values just added.
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        saveParams.setString("is_allow_back", "n");
        saveParams.setString("is_mp_over_range", "n");
        //rcv_type为2时不直接写队列
        saveParams.setString("is_wrqueue", wmsMnRow.getInt("rcv_type") == 2 ? "n" : "y");
        // Restored because the fixed parameters do not carry pmn_io_type.
        saveParams.setInt("pmn_io_type", pmnIoType);

        //策略-出库参数判断是否转换为入库单
        int allotTradeModelValue = wmsStrategyService.getBsPrmAllotTradeModelStrategy(params, null);
        // Sets is_out_qc to n through the override at the end of this class.
        setIsOutQcAttr(saveParams);
        // For ioIsIn the goods are booked into the document's inc_store_code, which must be
        // present.
        if (ioIsIn) {
            //报废标识
            saveParams.setString("is_scrap", "y");
            //报损/报废若为入库单，则需取库存转入库仓
            String aincStoreCode = checkHelper.checkDataRowAndGetValue(wmsMnRow, "inc_store_code", 3L, String.class);

            // Strategy value 1 switches trx_type to BS0047; otherwise it stays BS0046 from the
            // fixed parameters.
            if (Integer.valueOf(1).equals(allotTradeModelValue)) {
                saveParams.setString("trx_type", "BS0047");
            }

            //转入仓
            saveParams.setObject("inc_store_code", aincStoreCode);
            //条码原仓
            saveParams.setObject("lpn_store_code", bsLpnStockRow.getString("store_code"));
            //仓库取转入仓
            saveParams.setObject("store_code", aincStoreCode);
        }


//        2、更改库存明细表lpn动态属性(复用入库逻辑，记录事务类型操作下事务时间，直接调入库逻辑)
        this.updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);

        //3、新增领料明细表库存明细行
        DataRow bsMnLpnRow = this.addBsMnLpnDto(saveParams, bsLpnStockRow);

        //4、按条码新增按物料上架单和按物料设置实际出库数量/实际出库条码数量
        addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);

        //5、更新wms_mn_mtrl_dt实际出库数量
        this.updateBsMnMtrlCmpQty(saveParams, bsLpnStockRow);
//        6、更新各级动态属性（例如：wms_mn_mp_acc_dt明细表库存明细行实际出库数量）
        //7、更新领料主单状态、码单级别动态属性

        this.updateWmsMnDto(saveParams);

        // The final LPN code is returned to the caller, which is the split LPN when a split
        // happened.
        params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
        // Any not_success_row produced by the updates above is passed back through params.
        params.setObject("not_success_row", saveParams.getObject("not_success_row"));
        //当前物料是否满足需求数
        if (params.getNumeric("max_need_qty").compareTo(finalOutQty) > 0) {
            // Requires max_need_qty in params: need 30 with 20 processed gives n, while need 30
            // with 30 processed gives y.
            params.setObject("cur_mtrl_mp_stat", "n");
        } else {
            params.setObject("cur_mtrl_mp_stat", "y");
        }

        // These values come from the stock row after the updates; store_code is reset to the LPN's
        // own store, so in the inbound branch store_code is the source and inc_store_code is the
        // target.
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));

        // Copied only when non-blank, after the other values have been set.
        BsUtils.copyNotBlankValue(params, saveParams, "max_over_need_qty".split(","));


        //报废出库转入库时走本类逻辑
        if (ioIsIn) {//如果是报废出库转入库
            // The inbound case uses this class's override; outbound uses the parent's queue logic.
            this.addBsQueueAndMtrlTranAndLogByMn(saveParams, bsMnLpnRow);
        } else {
            super.addBsQueueAndMtrlTranAndLogByMn(saveParams, bsMnLpnRow);
        }
        // The intercept hook runs after the queue and log records are written.
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForMnApi(saveParams));

        //记录物料事务时间
        saveParams.setObject("old_opt_times", oldOptTimes);
        // Writes the material operation timestamp using the old_opt_times read at the start.
        this.saveBsMtrlOptFgDto(saveParams);

        // Material name and description are looked up from the final stock row for the return
        // values.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
        params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
        params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
        params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
        params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
        params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
        // is_use_sku is refreshed from the material of the final LPN.
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
    }

    /**
     * Writes the queue rows, material transactions, storage-location transaction and log in that
     * order, all from one queueParams row that is changed between calls.
     */
    @Override
    protected void addBsQueueAndMtrlTranAndLogByMn(DataRow saveParams, DataRow bsMnLpnRow) {
        //将上面整理好的参数放进队列及其流水中去
        DataRow queueParams = CaseSensitiveDataRowImpl.create();
        // out_qty and quantity both hold the processed lpn_qty.
        queueParams.setNumeric("out_qty", saveParams.getNumeric("lpn_qty"));
        queueParams.setObject("wms_mn_row", saveParams.getObject("wms_mn_row"));
        queueParams.setObject("erp_lotno", saveParams.getObject("erp_lotno"));
        queueParams.setObject("lotno", saveParams.getObject("lotno"));
        queueParams.setObject("sku_code", saveParams.getObject("sku_code"));
        queueParams.setObject("lpn", saveParams.getObject("lpn"));
        queueParams.setObject("qlty_stat", saveParams.getObject("qlty_stat"));
        // Non-blank copy, so inc_store_code is present only when set, which happens on the inbound
        // branch.
        BsUtils.copyNotBlankValue(saveParams, queueParams, "main_code,mtrl_code,trx_type,org_code,store_code,opt_src_type,lpn_id,mn_code,storeloc_code,pmn_code,pmn_io_type,inc_store_code".split(","));
        queueParams.setString("vm_store_code", saveParams.getString("vm_store_code"));
        queueParams.setNumeric("quantity", saveParams.getNumeric("lpn_qty"));

        //策略-出库参数判断是否转换为入库单
        int allotTradeModelValue = wmsStrategyService.getBsPrmAllotTradeModelStrategy(queueParams, null);

        // One output row is shared by every insertBsQueueDto call below.
        DataRow newParamOutRow = DataRowImpl.create();
        // Inbound case: with strategy value 2 there are two queue rows, BS0048 from the source
        // store and then BS0049 into inc_store_code.
        if (((Integer) 2).equals(saveParams.getInt("pmn_io_type"))) {
            if (Integer.valueOf(2).equals(allotTradeModelValue)) {
                queueParams.setString("trx_type", "BS0048");
                queueParams.setString("store_code", saveParams.getString("store_code"));
                this.wmsQueueCommonService.insertBsQueueDto(queueParams, newParamOutRow);

                queueParams.setString("trx_type", "BS0049");
                queueParams.setString("store_code", saveParams.getString("inc_store_code"));
                this.wmsQueueCommonService.insertBsQueueDto(queueParams, newParamOutRow);
            } else {
                //出库
                queueParams.setString("store_code", saveParams.getString("store_code"));
                // With any other strategy value there is a single BS0047 queue row from store_code
                // to inc_store_code within the same org.
                queueParams.setString("to_store_code", saveParams.getString("inc_store_code"));
                queueParams.setString("to_org_code", saveParams.getString("org_code"));
                queueParams.setString("trx_type", "BS0047");
                //队列记录调拨日志
                this.wmsQueueCommonService.insertBsQueueDto(queueParams, newParamOutRow);
            }
            //入库和出库存储交易事务
            queueParams.remove("to_org_code,to_store_code".split(","));
            // Runs for either strategy. to_org_code and to_store_code were just removed, then a
            // BS0048 transaction with io_type 2 is written at the source store.
            queueParams.setString("store_code", saveParams.getString("store_code"));
            queueParams.setString("trx_type", "BS0048");
            queueParams.setInt("io_type", 2);
            addBsMtrlTranDtoByMn(queueParams);

            // The paired BS0049 transaction with io_type 1 is written at inc_store_code.
            queueParams.setString("trx_type", "BS0049");
            queueParams.setString("store_code", saveParams.getString("inc_store_code"));
            queueParams.setInt("io_type", 1);
            addBsMtrlTranDtoByMn(queueParams);
        } else {
            // Outbound case: one BS0046 queue row and one transaction with io_type 2 at the stock
            // store.
            queueParams.setInt("io_type", 2);
            queueParams.setString("store_code", saveParams.getString("store_code"));
            queueParams.setString("trx_type", "BS0046");
            this.wmsQueueCommonService.insertBsQueueDto(queueParams, newParamOutRow);
            addBsMtrlTranDtoByMn(queueParams);
        }

        // Uses the last state of queueParams: for inbound that is BS0049 at inc_store_code, for
        // outbound BS0046 at the source store.
        this.wmsMnMpQueueService.addBsStorelocTranDtoByMn(queueParams);

        addBsLogDtoByMn(saveParams, bsMnLpnRow);
    }

    /**
     * 上一步：提供给前端给第三方方法
     *
     * @param params
     */
    public void checkForBefore(DataRow params) {
        // Replays the check steps in the same order as the PDA flow; the ext_lpn step runs only
        // when ext_lpn is given.
        checkStepSelectPmnCode(params);
        checkStepSelectMtrlTable(params);
        if (params.existsAndNotEmpty("ext_lpn")) {
            checkStepScanExtLpnByMtrl(params);
        }
        checkStepScanCode(params);
        checkStepSelectLpnStockTable(params);
        checkStepScanSelectOutQty(params);
    }

    @Override
    protected void addBsLogDtoByMnAfter(DataRow saveParams, BsLogDto bsLogDto) {
        // For pmn_io_type 2, lpn_qty and lpn_qty_bf are removed from both the log body and its
        // bs_lpn_stock section.
        if (((Integer) 2).equals(saveParams.getInt("pmn_io_type"))) {
            bsLogDto.getBody().remove("lpn_qty,lpn_qty_bf".split(","));
            DataRow bsLpnStockRow = bsLogDto.get("bs_lpn_stock");
            bsLpnStockRow.remove("lpn_qty,lpn_qty_bf".split(","));
        }
    }

    //保存领料明细表库存明细行事件控制
    @Override
    protected boolean isUpdateBsLpnRegOutLocStatFlg(DataRow saveParams) {
        //仅出库时更新
        return BsUtils.checkColumnEquals(saveParams, "pmn_io_type", new Object[]{1});
    }

    /**
     * Fixed values for this document type; saveByMtrl adds them and then lets caller evt_code and
     * opt_src_type override them.
     */
    @Override
    protected DataRow getFixParamsByPmnType() {
        DataRow fixParams = DataRowImpl.create();
        fixParams.setInt("pmn_type", 5);
        fixParams.setString("evt_code", "EVT_WMS00020");
        fixParams.setInt("doc_src_type", 1);
        fixParams.setInt("mn_src_type", 1);
        fixParams.setString("trx_type", "BS0046");
        fixParams.setInt("opt_src_type", 16);
        return fixParams;
    }

    @Override
    protected void setIsOutQcAttr(DataRow saveParams) {
        saveParams.setString("is_out_qc", "n");//是否需要出QC,标识是否直接完成，y为生成待QC，否则为完成（如换标等）
    }
}
