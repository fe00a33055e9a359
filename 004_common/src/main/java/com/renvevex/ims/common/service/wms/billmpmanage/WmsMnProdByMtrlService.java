/*
 * Handles production-order material picking by scanned material and the matching receipt for an
 * already-picked container. checkByMtrlForThird and checkForBefore run the same chain of checks on
 * one shared DataRow: order, material rows, scanned code, LPN stock and out quantity. Each step
 * writes fields that later steps read, such as mn_code, ref_code, mg_type and old_lpn_qty, so the
 * steps must run in that order. saveByMtrl posts the pick: it splits the LPN when only part of it
 * is taken, writes the stock, bs_mn_lpn, queue and transaction records, and returns the final
 * material fields in params. saveRcvByLpnForThird builds receipt fields from an existing bs_mn_lpn
 * row and its stock row.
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

/***
 用于生产工单领料（扫描商品）
 * checkByMtrlForThird：提供给第三方调用的检测
 * saveByMtrlForThird： 提供给第三方调用的提交
 * saveRcvByLpnForThird：提供给第三方调用，按已领料容器处理收货
 */
public class WmsMnProdByMtrlService extends WmsSwhDevByLpnService{
    /**返回参数：生产工单_物料行集合*/
    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table"; //生产工单_物料行集合

    /**
     * 入参如下：
     * 1、org_code：组织编码
     * 2、pmn_code：生产工单编码
     * 3、is_skip_over 是否跳过超量
     * 5、mtrl_code：物料编码
     * 7、store_code：指定库房编码 默认空
     * 9、lpn_id：LPN-ID
     * 12、select_out_qty：输入的选中出库数量
     * 14、storesub_code：仓库分区编码 默认空
     * 22、is_check_msd：是否检测效期锁 默认y
     * 24、is_check_rc：是否检测追溯 默认y
     * 25、is_check_user_store_power：默认y 做仓库权限校验
     * 26、is_check_lpn_lock_type：校验容器锁，默认y
     */
    public DataRow checkByMtrlForThird(DataRow checkParams) {
        // These three defaults are written into the caller's row before the copy below, so the
        // caller sees them too.
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));//根据用户库房权限校验检测商品对应库房权限
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y")); //容器检测锁类型
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));  //是否跳过推荐检测
        // params starts from every entry of checkParams, including the defaults above. All later
        // steps write into params, and params is what the method returns.
        DataRow params = DataRowImpl.create();
        params.addAll(checkParams);
        // 传入参数校验
        checkHelper.checkParams(params, new String[]{"org_code", "pmn_code",  "is_skip_over", "mtrl_code", "lpn_id", "select_out_qty"}, 3L);
        // 跳过超量时设置超量标识
        if ("y".equals(params.getString("is_skip_over"))) {
            // Only the value "y" is turned into over_flag. Any other value of is_skip_over stays
            // in params unchanged.
            params.remove("is_skip_over");
            params.setString("over_flag", "y");
        }
        if (params.notExists("store_code")) {
            params.setNull("store_code");
        }
        if (params.notExists("storesub_code")) {
            params.setNull("storesub_code");
        }
        params.setString("show_all", "y");

        if (params.notExists("ob_rute")) {
            params.setString("ob_rute", "mtrl_code");
        }
        // 步骤一：选择生产工单编码
        checkStepSelectPmnCode(params);
        // Read after checkStepSelectPmnCode, because that step sets mn_code, ref_code and
        // pmn_type, which this lookup reads.
        DataTable mtrlDtTable = getWmsMnProdMtrlDtTable(params);
        if (mtrlDtTable.isNotEmpty()) { // 如果物料不为空，设置一个默认值
            PdaUtils.setFirstRowToParams(mtrlDtTable, WMS_MN_MTRL_DT_TABLE, params);
        }
        checkStepSelectMtrlTableCommon(params, mtrlDtTable); // 步骤二：选择生产工单物料
        //检测扫描容器或商品
        checkStepScanCode(params); // 步骤三：检测扫描容器编码或商品编码
        // A one-row table is built from the scanned mtrl_code and lpn_id.
        // checkStepSelectLpnStockTable can then take row 0 as if the user had picked it from a
        // list.
        DataTable lpnStockDataTable = new DataTable();
        DataRowImpl lpnStockRow = new DataRowImpl();
        lpnStockRow.setString("mtrl_code", params.getString("mtrl_code"));
        lpnStockRow.setString("lpn_id", params.getString("lpn_id"));
        lpnStockDataTable.add(lpnStockRow);
        params.setObject("bs_lpn_stock_table",lpnStockDataTable);
        checkStepSelectLpnStockTable(params); //步骤四：选择LPN库存
        // Runs last, after the LPN stock step has set old_lpn_qty and the other stock fields.
        checkStepScanSelectOutQty(params);
        return params;
    }

    /**
     * 【RF】领料过账（给第三方）
     */
    @MasterTransactional()
    public void saveByMtrlForThird(DataRow params) {
        // 传入参数校验
        checkHelper.checkParams(params, new String[]{ "opt_src_type","evt_code"}, 3L);
        saveByMtrl(params); //扫描商品提交
    }

    @MasterTransactional()
    public void saveRcvByLpnForThird(DataRow params) {
        DataRow saveParams = DataRowImpl.create();
        saveParams.addAll(params);
        // The bs_lpn_stock lookup takes its keys from the bs_mn_lpn row, not from the caller's
        // params.
        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", saveParams, 1L);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1L);
        // org_code and pmn_code must be in saveParams before the wms_mn check, because that check
        // reads them from saveParams.
        saveParams.setString("org_code",bsMnLpnRow.getString("org_code"));
        saveParams.setString("pmn_code",bsMnLpnRow.getString("mn_code"));
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 8193L);
        saveParams.setInt("pmn_type",wmsMnRow.getInt("pmn_type"));
        saveParams.setString("phase_code",wmsMnRow.getString("phase_code"));
        // Fixed defaults come first. The caller's evt_code and opt_src_type replace them only when
        // they are present and not empty.
        saveParams.setString("evt_code","EVT_WMS00016");
        saveParams.setInt("doc_src_type", 1);
        saveParams.setInt("mn_src_type", 1);
        saveParams.setString("trx_type", "BS0039"); //交易类型
        saveParams.setInt("opt_src_type", 11);
        if (params.existsAndNotEmpty("evt_code")){
            saveParams.setString("evt_code",params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")){
            saveParams.setInt("opt_src_type",params.getInt("opt_src_type"));
        }
        //设置受WmsRqueueInit事件影响的上架属性
        saveParams.setString("is_wrqueue", "y");
        saveParams.setString("is_mp_over_range", "n");
        // The strategy value decides over-picking. With a phase_code, element 2 must be in the
        // value; without one, element 1. Example: if the value contains only 1 and phase_code is
        // set, is_mp_over_range stays "n".
        String allowOverRangeValue = wmsStrategyService.getAllMpOverRangeStrategy(saveParams,null,null);
        if (saveParams.existsAndNotEmpty("phase_code")) { // 按工序
            if (BsUtils.includeElement(allowOverRangeValue,new Object[]{2})){
                saveParams.setString("is_mp_over_range","y"); // 允许超领
            }
        } else {
            if (BsUtils.includeElement(allowOverRangeValue,new Object[]{1})){
                saveParams.setString("is_mp_over_range","y");// 允许超领
            }
        }

        //设置批号属性
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        //设置受LPN影响的属性
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
        // The quantity still on the container is the initial quantity minus the returned quantity.
        // Example: lpn_init_qty 10 and bk_qty 3 give lpn_qty 7.
        saveParams.setNumeric("lpn_qty",bsMnLpnRow.getNumeric("lpn_init_qty").subtract(bsMnLpnRow.getNumeric("bk_qty")));
        saveParams.setObject("wms_mn_row",wmsMnRow);
        saveParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
        saveParams.setString("mn_code", bsMnLpnRow.getString("mn_code"));
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(saveParams);
        addRcvBsQueueAndLogByMn(saveParams,bsMnLpnRow,mpMtrlDtList);
    }

    public void checkStepSelectPmnCode(DataRow params) {
        // pmn_type is forced to 1 before the wms_mn check, so caller input cannot change which
        // order type is checked.
        params.setInt("pmn_type", 1);
        params.setString("user_code", requestHelper.getUser().getUserCode());
        //入参组织校验
        checkHelper.checkData("ims_org", params, 1L);
        // Returns the order row. The fields below are copied from it into params for later steps.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", params, 1058817L);

        //返回普通字段
        params.setString("phase_code", wmsMnRow.getString("phase_code"));
        // mn_code and ref_code both take the order code. checkStepSelectMtrlTable later sets
        // ref_code again from mn_code.
        params.setString("mn_code", wmsMnRow.getString("pmn_code"));
        params.setString("ref_code", wmsMnRow.getString("pmn_code"));
        params.setString("cust_code", getStringOrDefaultBlank(wmsMnRow, "cust_code"));
        params.setString("prod_code", getStringOrDefaultBlank(wmsMnRow, "prod_code"));
        params.setString("sup_code", getStringOrDefaultBlank(wmsMnRow, "sup_code"));
        params.setInt("mo_omtrl_type", wmsMnRow.getInt("mo_omtrl_type"));
        params.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));
        // mg_type is set to 3 here. checkSelectLpnStockData later replaces it with the material's
        // own mg_type.
        params.setInt("mg_type",3);
    }

    /**
     * The row table is passed to filterMtrlDtByUserPower and then returned under
     * WMS_MN_MTRL_DT_TABLE.
     */
    public DataRow getWmsMnProdMtrlDt(DataRow params){
        DataTable dataTable = getWmsMnProdMtrlDtTable(params);
        DataRow result = DataRowImpl.create();
        filterMtrlDtByUserPower(params, dataTable);
        result.setObject(WMS_MN_MTRL_DT_TABLE, dataTable);
        return result;
    }

    public DataTable getWmsMnProdMtrlDtTable(DataRow params){
        return getWmsMnMtrlDtTableByMnProd(params);
    }

    public void checkStepSelectMtrlTable(DataRow params) {
        // Needs mn_code, so checkStepSelectPmnCode must run first.
        params.setString("ref_code", params.getString("mn_code"));
        DataTable mtrlDtTable = getWmsMnProdMtrlDtTable(params);
        checkStepSelectMtrlTableCommon(params, mtrlDtTable);
    }

    @Override
    protected DataTable getWmsMnMtrlDtTable(DataRow params) {
        return getWmsMnProdMtrlDtTable(params);
    }

    public void checkStepSelectLpnStockTable(DataRow params) {
        // 传入参数校验 选择LPN库存
        checkHelper.checkParams(params, "bs_lpn_stock_table", 5L);
        // Only the first row of the table is used, and its lpn_id becomes both select_lpn_id and
        // lpn_id. Any other rows are ignored.
        DataRow selectRow = params.getObject("bs_lpn_stock_table", DataTable.class).get(0);
        params.setString("select_lpn_id",selectRow.getString("lpn_id"));
        params.setString("lpn_id",selectRow.getString("lpn_id"));
        checkStepSelectLpnStockTableByMtrlCommon(params);
    }

    private void checkStepSelectLpnStockTableByMtrlCommon(DataRow params){
        // bsp131 is set to 3 only when mg_type exists and equals 2.
        if (params.existsAndNotEmpty("mg_type") && 2 == params.getInt("mg_type")) {
            params.setInt("bsp131", 3);
        }
        //检测供货碟数据并回传参数
        checkSelectLpnStockData(params);
        //【WMS接口】自定义检测service
        checkHelper.checkCustomInterfaceCall(()-> wmsServiceIntercept.wmsCheckForMnApi(params));
    }

    private void checkSelectLpnStockData(DataRow params){
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code",params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn_id",params.getString("lpn_id"));
        // check_type is a bit mask. The base value is widened by OR below, once for each option
        // that equals exactly "y". With all three options at their default "y", all four extra
        // bits are added.
        lpnStockCheckDataRow.setLong("check_type",1749304321L);
        //若参数is_check_rc不为n或空，则表示上层需要检测rc。
        if ("y".equals(DataRowUtils.getStringOrDef(params,"is_check_rc","y"))){
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x100000000L);
        }
        //若参数is_check_msd不为n或空，则表示上层需要检测效期锁。
        if (("y".equals(DataRowUtils.getStringOrDef(params,"is_check_msd","y")))){
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x4000000000L | 0x10000000000L);
        }
        //若参数is_check_lpn_lock_type不为n或空，则表示上层需要检测容器锁。
        if ("y".equals(DataRowUtils.getStringOrDef(params,"is_check_lpn_lock_type","y"))){
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x200000000L);
        }
        //[开发平台]：在检测容器前执行自定义事件
        addValidationForBsLpnStock(params, lpnStockCheckDataRow);
        DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(lpnStockCheckDataRow);
        //设置默认值-补充参数
        params.setObject("old_lpn_qty", lpnStockRow.getObject("lpn_qty"));
        params.setObject("old_lpn_id", lpnStockRow.getObject("lpn_id"));
        params.setString("mtrl_code",lpnStockRow.getString("mtrl_code"));
        params.setString("lotno", lpnStockRow.getString("lotno")); //参数传递，接口方法使用

        checkIsInMnStore(params,lpnStockRow);
        // 库房、仓库分区检测
        checkStoreCodeAndStoresubCode(params, lpnStockRow);
        //如果回传数量则直接使用回传的数量。处理当前容器扫入部分数量逻辑。
        if (params.exists("select_out_qty")){
            // From here on the stock row carries the chosen quantity, so the rest of the checks
            // judge only the part being taken.
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
        }

        //物料档案检测
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 524289L);
        params.setInt("mg_type", mtrlRow.getInt("mg_type"));
        params.setString("is_use_sku",mtrlRow.getString("is_use_sku"));

        //追溯检测逻辑
        // 若参数is_check_rc不为n或空，则表示上层需要检测rc。
        if ("y".equals(DataRowUtils.getStringOrDef(params,"is_check_rc","y"))){
            checkRcDataByMtrl(params,lpnStockRow);
        } else {
            setRcDataInParamsByMtrl(params,lpnStockRow);
        }

        // 若参数is_check_lpn_lock_type不为n或空，则表示上层需要检测容器锁。
        if ("y".equals(DataRowUtils.getStringOrDef(params,"is_check_lpn_lock_type","y"))){
            checkTsLockData(lpnStockRow);
        }

        //检测批次
        checkErpLotnoData(params, lpnStockRow);
        //检测外部容器与容器关系
        checkExtLpnAndLpnRalation(params,lpnStockRow);
        //检测物料是否在工单中
        checkMnMtrlExists(params,lpnStockRow);
        //检测容器的SKU、批号是否符合工单物料行
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(params);
        checkLpnSkuAndLotno(mpMtrlDtList,params,lpnStockRow);
        checkLpnByMnRecommendValid(params,lpnStockRow);
    }

    /**
     *  1、org_code：组织编码
     *  2、pmn_code：生产工单编码
     * 10、ext_lpn：外部容器编码
     * 12、select_out_qty：出库数量，小于容器数量时拆分容器
     * 20、pmn_type：单据类型
     */
    @MasterTransactional
    public void saveByMtrl(DataRow params) {
        //取当前操作次数
        long oldOptTimes = getMtrlOptFgOptTimes(params);
        DataRow comParams = DataRowImpl.create();
        comParams.setString("aorg_code",params.getString("org_code"));
        comParams.setString("alpn_id",params.getString("lpn_id"));
        // The dynamic lock on the original container is released before its stock row is read and
        // possibly split. The keys here carry an "a" prefix.
        wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
        // The stock row is read before any split, so the quantity handling below starts from the
        // original container.
        DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        autoOperateMsdMtrl(params, oldBsLpnStockRow);
        if (params.notExistsOrIsEmpty("opt_src_type")) {
            params.setInt("opt_src_type", 11);
        }
        String finalLpnId = params.getString("lpn_id");
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");

        // A split happens only when the chosen quantity is below the full quantity. Example:
        // old_lpn_qty 10 and select_out_qty 4 split off 4 into the LPN that saveBySplitMtrl
        // returns. If select_out_qty equals 10, there is no split and finalOutQty stays 10.
        if (params.existsAndNotNull("select_out_qty") && params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) > 0) { //LPN需要拆分
            finalOutQty = params.getNumeric("select_out_qty");
            finalLpnId = saveBySplitMtrl(params, finalOutQty);
        }
        //准备单据头
        DataRow saveParams = DataRowImpl.create();
        //预设指定字段
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"org_code", "old_lpn_id", "old_lpn_qty", "ext_lpn", "new_lpn", "new_lpn_type", "pack_lpn_out_flag", "mn_code", "main_code","phase_code","sel_sku_code", "sel_lotno", "pmn_type", "pmn_code", "max_need_qty"});
        //设置pda终端用户数据
        setPdaDataToSaveParams(params,saveParams);
        //检测生产工单
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams,1L);
        saveParams.setObject("wms_mn_row",wmsMnRow);

        saveParams.setString("lpn_id",finalLpnId);
        // The stock row is read again for finalLpnId, which after a split is the new container.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
        saveParams.setString("mtrl_code",bsLpnStockRow.getString("mtrl_code"));
        // After a split, old_lpn_id and old_lpn_qty point to the new container and its post-split
        // quantity, not to the scanned one.
        if(!finalLpnId.equals(params.getString("old_lpn_id"))){
            saveParams.setString("old_lpn_id", finalLpnId);//然后更新LPNID，因为已经变成新的LPN
            saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty")); //原数量等于当前拆分后的数量
        }
        saveParams.setNumeric("lpn_qty",finalOutQty);
        params.setNumeric("final_lpn_qty",finalOutQty);
        saveParams.setString("evt_code","EVT_WMS00016");
        saveParams.setInt("doc_src_type", 1);
        saveParams.setInt("mn_src_type", 1);
        saveParams.setString("trx_type", "BS0039"); //交易类型
        saveParams.setInt("opt_src_type", 11);
        if (params.existsAndNotEmpty("evt_code")){
            saveParams.setString("evt_code",params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")){
            saveParams.setInt("opt_src_type",params.getInt("opt_src_type"));
        }
        //设置受WmsRqueueInit事件影响的上架属性
        saveParams.setString("is_wrqueue",wmsMnRow.getInt("rcv_type") == 2 ? "n" : "y");
        //设置受checkIsOutQc影响的出库暂存属性
        setIsOutQcAttr(saveParams);
        //物料是否允许超退
        saveParams.setString("is_allow_back","n"); // 默认不允许超退
        // Same rule as over-picking: element 2 when phase_code is set, element 1 otherwise,
        // decides whether is_allow_back becomes "y".
        String allowBackMtrlRangeValue = wmsStrategyService.getAllAllowBackMtrlRangeStrategy(saveParams,null,null);
        if (saveParams.existsAndNotEmpty("phase_code")) { // 按工序
            if (BsUtils.includeElement(allowBackMtrlRangeValue,new Object[]{2})){
                saveParams.setString("is_allow_back","y"); // 允许超退
            }
        } else {
            if (BsUtils.includeElement(allowBackMtrlRangeValue,new Object[]{1})){
                saveParams.setString("is_allow_back","y");// 允许超退
            }
        }

        // 设置是否允许超领
        saveParams.setString("is_mp_over_range","n");
        String allowOverRangeValue = wmsStrategyService.getAllMpOverRangeStrategy(saveParams,null,null);
        if (saveParams.existsAndNotEmpty("phase_code")) { // 按工序
            if (BsUtils.includeElement(allowOverRangeValue,new Object[]{2})){
                saveParams.setString("is_mp_over_range","y");// 允许超领
            }
        } else {
            if (BsUtils.includeElement(allowOverRangeValue,new Object[]{1})){
                saveParams.setString("is_mp_over_range","y");// 允许超领
            }
        }
        // Stock is updated first. The bs_mn_lpn row created next is then used by the trace records
        // and by the queue and transaction posting.
        updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
        DataRow bsMnLpnRow = addBsMnLpnDto(saveParams, bsLpnStockRow);

        // 新增追溯容器信息
        addBsRcLpnList(params, bsMnLpnRow,bsLpnStockRow);

        updateWmsMnDtoForMnProd(saveParams);
        params.setString("final_scan_lpn",bsLpnStockRow.getString("lpn"));
        params.setObject("not_success_row",saveParams.getObject("not_success_row"));

        // 本次出库数量小于需求量时当前物料未领完
        if(params.getNumeric("max_need_qty").compareTo(finalOutQty)>0){
            params.setObject("cur_mtrl_mp_stat","n");
        } else {
            params.setObject("cur_mtrl_mp_stat","y");
        }

        //设置批号属性
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        //设置受LPN影响的属性
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
        BsUtils.copyNotBlankValue(params,saveParams,new String[]{"max_over_need_qty"});  // 补充超领量
        addBsQueueAndMtrlTranAndLogByMn(saveParams,bsMnLpnRow); //新增队列、物料交易及日志
        //【WMS接口】自定义保存service
        checkHelper.checkCustomInterfaceCall(()-> wmsServiceIntercept.wmsSaveForMnApi(saveParams));

        saveParams.setObject("old_opt_times",oldOptTimes);
        saveBsMtrlOptFgDto(saveParams);
        //出参 - 最终物料信息
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl",bsLpnStockRow, 1L);
        params.setString("final_mtrl_code",mtrlRow.getString("mtrl_code"));
        params.setString("final_mtrl_name",mtrlRow.getString("mtrl_name"));
        params.setString("final_mtrl_desc",mtrlRow.getString("mtrl_desc"));
        params.setString("final_lotno",bsLpnStockRow.getString("lotno"));
        params.setString("final_sku_code",bsLpnStockRow.getString("sku_code"));
        params.setString("is_use_sku",mtrlRow.getString("is_use_sku"));
    }

    /**
     * Runs the same checks as checkByMtrlForThird, with two differences. The material rows are
     * loaded without filling a default first row. bs_lpn_stock_table must already be in params,
     * because checkStepSelectLpnStockTable reads its first row.
     */
    public void checkForBefore(DataRow params) {
        //选择生产工单
        checkStepSelectPmnCode(params);
        //选择物料列表
        checkStepSelectMtrlTable(params);
        //扫描外部容器
        if (params.existsAndNotEmpty("ext_lpn")){
            // The external-container check runs only when ext_lpn is given.
            checkStepScanExtLpnByMtrl(params);
        }
        checkStepScanCode(params);
        checkStepSelectLpnStockTable(params);
        checkStepScanSelectOutQty(params);
    }
}
