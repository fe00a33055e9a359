/*
 * Checks and saves production material issue by material code, scanning stock barcodes (LPNs)
 * against a production issue document and its material list. A check pass runs fixed steps in
 * order: select the document, load its material list, scan, check the chosen stock row, then check
 * the issue quantity. Each step reads and writes one shared params DataRow, so later steps rely on
 * keys that earlier steps set. Per-document filter options are merged into params under
 * cls_opts_type_ keys. They drive both the stock query conditions and the per-LPN checks on
 * supplier, customer, quality, scrap, expiry, SVHC and MSD. Saving splits stock when only part is
 * issued, updates stock and issue tables, queues work and writes the archive record.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.pda.util.PdaUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按物料生产领料Service(客制化)
 */
public class WmsMnCustomByMtrlService extends WmsSwhDevByLpnService {

    /** 物料清单数据表参数key */
    private static final String WMS_MN_MTRL_DT_TABLE = "wms_mn_mtrl_dt_table";
    /** 过滤选项存储时前缀 */
    private static final String CLS_OPT_PREFIX = "cls_opts_type_";

    /**
     * Used only to load the custom material list table; the wrapper methods below pass the call
     * straight on to it.
     */
    @Autowired
    private WmsMnCustomByLpnService wmsMnCustomByLpnService;

    /**
     * 按物料分析 三方 客制化 参数:
     * org_code, pmn_code, is_skip_over, mtrl_code, lpn_id, select_out_qty
     */
    public DataRow checkByMtrlForThird(DataRow checkParams) {
        // These three defaults are written into the caller's own row before the copy below, so the
        // caller sees them too; values the caller already set are kept.
        checkParams.setString("is_check_user_store_power", DataRowUtils.getStringOrDef(checkParams, "is_check_user_store_power", "y"));
        checkParams.setString("is_check_lpn_lock_type", DataRowUtils.getStringOrDef(checkParams, "is_check_lpn_lock_type", "y"));
        checkParams.setString("is_skip_rec_check", DataRowUtils.getStringOrDef(checkParams, "is_skip_rec_check", "n"));
        // 创建新的 字典 以防改变 原字典中数据
        DataRow params = DataRowImpl.create();
        // Every later step writes only into this copy, so the caller's row gets nothing beyond the
        // three defaults above.
        params.addAll(checkParams);
        // 1. 校验参数
        checkHelper.checkParams(params, new String[] {"org_code", "pmn_code", "is_skip_over", "mtrl_code", "lpn_id", "select_out_qty"}, 3L);
        // A caller flag of "y" is turned into over_flag and removed, so later steps see only
        // over_flag.
        if ("y".equals(params.getString("is_skip_over"))) {
            params.remove("is_skip_over");
            params.setString("over_flag", "y");
        }
        // A missing store key is added with a null value, so later reads find the key present.
        if (params.notExists("store_code")) {
            params.setNull("store_code");
        }
        // Same rule as store_code: when absent, the key is present afterwards with a null value.
        if (params.notExists("storesub_code")) {
            params.setNull("storesub_code");
        }
        params.setString("show_all", "y");
        // A caller-supplied ob_rute is kept; otherwise scanning resolves by mtrl_code.
        if (params.notExists("ob_rute")) {
            // 扫码按名称 还是 mtrl_code
            params.setString("ob_rute", "mtrl_code");
        }
        // 2. 根据业务对象 选择生产领用单
        checkStepSelectPmnCode(params);
        // 3. 选择生产领用单物料清单 //查询物料清单数据
        DataTable mtrlDtTable = getWmsMnCustomMtrlDtTable(params);
        // On an empty list nothing is copied, and the common material-list check below gets the
        // empty table.
        if (mtrlDtTable.isNotEmpty()) {
            PdaUtils.setFirstRowToParams(mtrlDtTable, WMS_MN_MTRL_DT_TABLE, params);
        }
        // The document must already be selected here, because the previous step set phase_code,
        // mn_code, ref_code and the filter options that this check reads.
        checkStepSelectMtrlTableCommon(params, mtrlDtTable);
        // 4. 扫描物料条码选择物料与批次
        // 扫码
        checkStepScanCode(params);
        // 将物料编码与lpn_id封装成一个LpnStockDataTable保存 并进行校验
        DataTable lpnStockDataTable = new DataTable();
        // Wraps the caller's mtrl_code and lpn_id as a one-row table, the same shape a scan
        // selection yields, so checkStepSelectLpnStockTable can read row 0 unchanged.
        DataRowImpl lpnStockRow = new DataRowImpl();
        lpnStockRow.setString("mtrl_code", params.getString("mtrl_code"));
        lpnStockRow.setString("lpn_id", params.getString("lpn_id"));
        lpnStockDataTable.add(lpnStockRow);
        params.setObject("bs_lpn_stock_table", lpnStockDataTable);
        // This step overwrites mtrl_code and lotno in params with the values from the stock
        // record, not the caller's input.
        checkStepSelectLpnStockTable(params); // 选择库存条码明细
        // 5. 输入出库数量
        checkStepScanSelectOutQty(params);

        // Returns the enriched copy; the quantity check has run against the stock row and
        // select_out_qty.
        return params;
    }

    /**
     * 按物料分析 三方 客制化 保存逻辑 参数: opt_src_type, evt_code
     */
    @MasterTransactional
    public void saveByMtrlForThird(DataRow params) {
        // 1. 校验
        checkHelper.checkParams(params, new String[] {"opt_src_type", "evt_code"}, 3L);
        // 2. 调用保存
        this.saveByMtrl(params);
    }

    /**
     * 按物料来料 三方调用接口 客制化 参数: 参数 org_code, lpn_id
     */
    @MasterTransactional
    public void saveRcvByLpnForThird(DataRow params) {
        // 0.放置参数于一个新的数据字典中 防止修改 原数据字典中的数据。
        DataRow saveParams = DataRowImpl.create();
        // Works on a copy, so the evt_code and opt_src_type checks below still read the caller's
        // original values.
        saveParams.addAll(params);
        // 1. 校验数据
        // 1.1 校验lpn
        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", saveParams, 1L);
        // 1.2 校验库存
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1L);
        // 1.3 校验单据
        saveParams.setString("org_code", bsMnLpnRow.getString("org_code"));
        // The LPN issue record supplies both org_code and the document number, so a
        // caller-supplied org_code is replaced by the record's value.
        saveParams.setString("pmn_code", bsMnLpnRow.getString("mn_code"));
        // The issue document is loaded by org_code and pmn_code; its own pmn_type and phase_code
        // are used from here on.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 262145L);
        saveParams.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
        saveParams.setString("phase_code", wmsMnRow.getString("phase_code"));
        // 2. 设置保存需要的参数
        // 2.1 设置固化值
        saveParams.setString("evt_code", "EVT_WMS00046");
        // These match getFixParamsByPmnType, except that pmn_type comes from the document instead
        // of being fixed.
        saveParams.setInt("doc_src_type", 1);
        saveParams.setInt("mn_src_type", 1);
        saveParams.setString("trx_type", "BS0062");
        saveParams.setInt("opt_src_type", 17);
        // 外部赋值
        if (params.existsAndNotEmpty("evt_code")) {
            // A non-empty caller value overrides the fixed default set above.
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        // 生成仓内作业队列
        saveParams.setString("is_wrqueue", "y");
        // 2.2 设置数据字典是否允许超范围
        saveParams.setString("is_mp_over_range", "n");
        // is_mp_over_range becomes "y" only when the organisation's strategy value includes
        // element 6; otherwise it stays "n".
        String allowOverRangeValue = wmsStrategyService.getBsPrmMpOverRangeStrategy(saveParams, saveParams.getString("org_code"));
        if (BsUtils.includeElement(allowOverRangeValue, 6)) {
            saveParams.setString("is_mp_over_range", "y");
        }
        // 2.3 设置库存相关字段
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        // Lot, SKU, store, LPN, quality and location are taken from the stock record; only
        // vm_store_code comes from the issue document.
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        // The next line sets the quantity as initial quantity minus scanned-back quantity, e.g.
        // lpn_init_qty 50 and bk_qty 10 give lpn_qty 40.
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
        // 出库数量 = 初始数量 - 回扫数量
        saveParams.setNumeric("lpn_qty", bsMnLpnRow.getNumeric("lpn_init_qty").subtract(bsMnLpnRow.getNumeric("bk_qty")));
        // 2.4 物料清单数据 物料数据
        saveParams.setObject("wms_mn_row", wmsMnRow);
        saveParams.setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
        // The material-list rows for this mtrl_code go, together with the LPN issue record, to the
        // receive save that writes the queue and the log.
        List<DataRow> mpMtrlDtList = this.getWmsMnMpMtrlDtTableByMtrlCode(saveParams);
        // 3. 保存
        this.addRcvBsQueueAndLogByMn(saveParams, bsMnLpnRow, mpMtrlDtList);
    }

    /**
     * 根据业务对象 选择生产领用单(客制化) 参数: org_code, pmn_code
     */
    public void checkStepSelectPmnCode(DataRow params) {
        // 1. 生产领用单数据校验
        // 1.1 校验生产领用单固定参数
        params.setInt("pmn_type", 6);// 生产领用单
        // The current request user is added so the document checks that follow can run against it.
        params.setString("user_code", requestHelper.getUser().getUserCode());
        // 1.2 检查ims_org数据
        checkHelper.checkData("ims_org", params, 1L);
        // 1.3 校验wms_mn数据
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", params, 1312769L);
        // 1.3.1 生产领用单阶段
        params.setString("phase_code", wmsMnRow.getString("phase_code"));
        // 1.3.2 单号
        params.setString("mn_code", wmsMnRow.getString("pmn_code"));
        // 1.3.3 来源单号
        params.setString("ref_code", wmsMnRow.getString("pmn_code"));
        // 1.4 校验参数赋值，以便后续校验
        params.setString("cust_code", getStringOrDefaultBlank(wmsMnRow, "cust_code"));
        // Blank defaults are used so the key always exists for the supplier and customer filters,
        // which compare against it later.
        params.setString("prod_code", getStringOrDefaultBlank(wmsMnRow, "prod_code"));
        params.setString("sup_code", getStringOrDefaultBlank(wmsMnRow, "sup_code"));
        params.setInt("mo_omtrl_type", wmsMnRow.getInt("mo_omtrl_type"));
        // 1.5 wms_mn FL Rule
        params.setInt("fl_rule", wmsMnRow.getInt("fl_rule"));
        // A placeholder; checkSelectLpnStockData later replaces mg_type with the value from the
        // bs_mtrl record.
        params.setInt("mg_type", 3);
        params.setString("tran_cls_code", getStringOrDefaultBlank(wmsMnRow, "tran_cls_code"));
        // 1.6 把过滤条件放到params中
        DataRow checkOptRow = wmsMnRecommendService.getWmsMnCustomTranClsOptTypeAndValue(params);
        // Merges the filter options (cls_opts_type_1 to _7) into params; the SQL builder and
        // checkLpnForClsOptsType read them from there.
        params.addAll(checkOptRow);
        // 过滤选项为不限时 不校验SVHC与MSD
        if (StringUtils.equals("yn", DataRowUtils.getStringOrDef(params, CLS_OPT_PREFIX + "2", ""))) {
            // Option 2 set to "yn" (unrestricted) switches off the downstream SVHC check.
            params.setString("is_check_rc", "n");
        }
        if (StringUtils.equals("yn", DataRowUtils.getStringOrDef(params, CLS_OPT_PREFIX + "5", ""))) {
            // Option 5 set to "yn" switches off the downstream MSD check in the same way.
            params.setString("is_check_msd", "n");

        }

    }

    /**
     * 取出物料清单数据 客制化：增加判断过滤数据逻辑 参数: ref_code
     */
    public DataRow getWmsMnCustomMtrlDt(DataRow params) {
        // Loads the full list first; filterMtrlDtByUserPower then trims the same table in place
        // according to the user's permissions.
        DataTable dataTable = this.getWmsMnCustomMtrlDtTable(params);
        DataRow result = DataRowImpl.create();
        // 根据人员权限过滤表数据
        this.filterMtrlDtByUserPower(params, dataTable);
        // 将过滤后的数据放置返回值中
        result.setObject(WMS_MN_MTRL_DT_TABLE, dataTable);
        // The filtered table is returned under WMS_MN_MTRL_DT_TABLE, the same key
        // checkByMtrlForThird uses for its first-row copy.
        return result;
    }

    /**
     * 取出物料清单数据 客制化
     */
    public DataTable getWmsMnCustomMtrlDtTable(DataRow params) {
        // Plain delegation, so both services load the material list the same way.
        return wmsMnCustomByLpnService.getWmsMnCustomMtrlDtTable(params);
    }

    /**
     * 题头选择行 选择物料清单 复制为客制化 步骤: 1.将mn_code放入ref_code
     */
    public void checkStepSelectMtrlTable(DataRow params) {
        // 设置ref_code 物料清单数据按照 ref_code 查询
        params.setString("ref_code", params.getString("mn_code"));
        // 查询物料清单数据 并调用验证
        DataTable mtrlDtTable = this.getWmsMnCustomMtrlDtTable(params);
        // mn_code must already be in params, set by checkStepSelectPmnCode; otherwise ref_code is
        // null and the list query has no document to match.
        checkStepSelectMtrlTableCommon(params, mtrlDtTable);
    }

    /**
     * 取出物料清单数据（客制化）
     * 
     * @see #getWmsMnCustomMtrlDtTable
     */
    @Override
    protected DataTable getWmsMnMtrlDtTable(DataRow params) {
        // Base-class steps that load the material list get the custom list through this override.
        return this.getWmsMnCustomMtrlDtTable(params);
    }

    /**
     * 扫描条码 选取条码 判断条码是否可用 参数 bs_lpn_stock_table
     */
    public void checkStepSelectLpnStockTable(DataRow params) {
        // 0. 校验参数
        checkHelper.checkParams(params, "bs_lpn_stock_table", 5L);
        // 1. 当扫码选择之后，设置 选中的 lpn_id
        DataTable dataTable = params.getObject("bs_lpn_stock_table", DataTable.class);
        // Only the first row is used; any further rows in the table are ignored.
        DataRow selectRow = dataTable.get(0);
        // Both keys get the same id: select_lpn_id records the selection, and lpn_id drives the
        // stock checks that follow.
        params.setString("select_lpn_id", selectRow.getString("lpn_id"));
        params.setString("lpn_id", selectRow.getString("lpn_id"));
        // 2. 调用公共方法进行 校验等操作
        this.checkStepSelectLpnStockTableByMtrlCommon(params);
    }

    /**
     * 按物料生产领用校验物料代码/批次库存明细查询数据（公共）
     */
    private void checkStepSelectLpnStockTableByMtrlCommon(DataRow params) {
        // 校验明细表数据
        this.checkSelectLpnStockData(params);
        // 客制化 相关校验
        checkHelper.checkCustomInterfaceCall(() -> {
            // The customisation hook runs only after every standard stock check in
            // checkSelectLpnStockData has passed.
            wmsServiceIntercept.wmsCheckForMnApi(params);
        });
    }

    /**
     * Validates one chosen stock barcode and fills params with its material, lot, old quantity and
     * material attributes; each check throws to reject it.
     */
    private void checkSelectLpnStockData(DataRow params) {
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
        // The check row carries only org_code and lpn_id plus a check_type bitmask that tells the
        // stock service which checks to run.
        lpnStockCheckDataRow.setLong("check_type", 1212171265L);
        // 1. 检查是否锁定
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
            // OR-ing adds one extra check bit only when is_check_lpn_lock_type is "y", which is
            // also the default when the key is missing.
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x200000000L);
        }

        // Lets the class add further validation settings to the check row before the stock service
        // evaluates it.
        addValidationForBsLpnStock(params, lpnStockCheckDataRow);

        // 2. 校验库存
        DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByMtrl(lpnStockCheckDataRow);

        // 3. 参数表配置的校验
        checkLpnForClsOptsType(params, lpnStockRow);

        // 赋值老条码与老数量
        params.setObject("old_lpn_qty", lpnStockRow.getObject("lpn_qty"));
        // old_lpn_qty keeps the full stock quantity; saveByMtrl compares it with select_out_qty to
        // decide whether to split.
        params.setObject("old_lpn_id", lpnStockRow.getObject("lpn_id"));

        // 4. 赋值批次与物料编码
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        // The stock's own material and lot replace whatever was scanned, so every later check uses
        // the stored values.
        params.setString("lotno", lpnStockRow.getString("lotno"));

        // 5. 校验选中的条码是否为生产单据来源库存
        checkIsInMnStore(params, lpnStockRow);

        // 6. 校验选中条码的库区与库位是否符合要求
        checkStoreCodeAndStoresubCode(params, lpnStockRow);

        // 判断生产手动输入数量
        if (params.exists("select_out_qty")) {
            // The row's quantity is overwritten only after old_lpn_qty was captured, e.g. stock
            // 100 with select_out_qty 30 leaves old_lpn_qty 100 and row quantity 30 for the checks
            // below.
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
        }

        // The material is looked up by the mtrl_code just taken from stock; its mg_type and
        // is_use_sku decide how later lot and SKU checks behave.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 524289L);
        // 6.1 获取物料的批次属性
        params.setInt("mg_type", mtrlRow.getInt("mg_type"));
        // 6.1 获取物料是否启用sku 只有启用sku的时候才可以校验sku
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));

        // 7. 检查料是否被锁定
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
            // The lock-data check is gated by the same flag as the extra check bit above.
            checkTsLockData(lpnStockRow);
        }

        // 8. 校验ERP批次
        checkErpLotnoData(params, lpnStockRow);

        // 9. 校验外来批次码 是否已维护映射关系
        checkExtLpnAndLpnRalation(params, lpnStockRow);

        // 10. 校验 条码是否存在出料单物料明细中
        checkMnMtrlExists(params, lpnStockRow);

        // 11. 校验条码SKU/批次
        List<DataRow> mpMtrlDtList = getWmsMnMpMtrlDtTableByMtrlCode(params);
        // Checks the barcode's SKU and lot against the material-list rows for this mtrl_code.
        checkLpnSkuAndLotno(mpMtrlDtList, params, lpnStockRow);

        // 12. 生产领用单是否存在相应的生产物料来源
        checkLpnByMnRecommendValid(params, lpnStockRow);
    }

    /**
     * Expects params from a completed check pass (old_lpn_id, old_lpn_qty, max_need_qty and the
     * document keys); all writes run in one master transaction.
     */
    @MasterTransactional
    public void saveByMtrl(DataRow params) {
        // 15. save-核心保存方法
        // 15.0 档案化 获得旧的版本号
        long oldOptTimes = this.getMtrlOptFgOptTimes(params);
        // 动态锁 解锁
        DataRow comParams = DataRowImpl.create();
        // The dynamic lock on this LPN is released before any stock is read or changed.
        comParams.setString("aorg_code", params.getString("org_code"));
        comParams.setString("alpn_id", params.getString("lpn_id"));
        wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
        // 查询原库存
        DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        // MSD物料看作包装物 保存之后 执行其他策略方法之前
        autoOperateMsdMtrl(params, oldBsLpnStockRow);
        // 操作来源, 默认为17
        if (params.notExistsOrIsEmpty("opt_src_type")) {
            // PDA
            params.setInt("opt_src_type", 17);
        }
        // 以下逻辑为拆分库存 同按条码生产领用
        String finalLpnId = params.getString("lpn_id");
        // By default the whole stock quantity is issued from the original barcode.
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
        // 输入领单时输入发料数量才需要分批次占用
        if (params.existsAndNotNull("select_out_qty") && params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) > 0) {
            // A split happens only when less than the full stock is chosen, e.g. old 100 and
            // select 30 issue 30 from the new id returned by saveBySplitMtrl; select 100 or 120
            // issues the whole 100 with no split.
            finalOutQty = params.getNumeric("select_out_qty");
            finalLpnId = this.saveBySplitMtrl(params, finalOutQty);
        }

        DataRow saveParams = DataRowImpl.create();
        // Only non-blank values are copied, so absent or blank keys stay missing in saveParams
        // instead of being set empty.
        BsUtils.copyNotBlankValue(params, saveParams, new String[] {"org_code", "old_lpn_id", "old_lpn_qty", "ext_lpn", "new_lpn", "new_lpn_type", "pack_lpn_out_flag", "mn_code", "main_code", "phase_code", "sel_sku_code", "sel_lotno", "pmn_type", "pmn_code", "max_need_qty"});
        // 设置PDA需复制到保存中的参数
        this.setPdaDataToSaveParams(params, saveParams);
        // The document is loaded again from the copied keys and passed to later save steps as
        // wms_mn_row.
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", saveParams, 1L);
        saveParams.setObject("wms_mn_row", wmsMnRow);
        saveParams.setString("lpn_id", finalLpnId);
        // Loads the stock row for the barcode actually issued, which is the split-off row when a
        // split happened.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
        saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        // After a split, old_lpn_id and old_lpn_qty describe the split-off row, e.g. its id with
        // quantity 30, not the original 100.
        if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
            saveParams.setString("old_lpn_id", finalLpnId);
            saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
        }
        saveParams.setNumeric("lpn_qty", finalOutQty);
        // final_lpn_qty reports the issued quantity back to the caller.
        params.setNumeric("final_lpn_qty", finalOutQty);
        // 设置根据生产类型固化的数据
        saveParams.addAll(this.getFixParamsByPmnType());
        // 若外层传值，以外层为准
        if (params.existsAndNotEmpty("evt_code")) {
            // Applied after the fixed parameters, so a non-empty caller value wins over the
            // defaults.
            saveParams.setString("evt_code", params.getString("evt_code"));
        }
        if (params.existsAndNotEmpty("opt_src_type")) {
            saveParams.setInt("opt_src_type", params.getInt("opt_src_type"));
        }
        // Documents with rcv_type 2 create no warehouse work queue; every other type does.
        saveParams.setString("is_wrqueue", wmsMnRow.getInt("rcv_type") == 2 ? "n" : "y");

        // 是否为来料检料
        setIsOutQcAttr(saveParams);

        // (返库的数据验证)
        String isAllowBack = "n";
        // Bsp159 中选 6 验证是否允许返库退库
        String allowBackMtrlRangeValue = wmsStrategyService.getAllAllowBackMtrlRangeStrategy(saveParams, null, null);
        // Returns are allowed only when the bsp159 strategy value includes element 6.
        if (BsUtils.includeElement(allowBackMtrlRangeValue, 6)) {
            isAllowBack = "y";
        }
        saveParams.setString("is_allow_back", isAllowBack);

        // 2. 设置数据字典是否允许超范围
        saveParams.setString("is_mp_over_range", "n");
        // bsp160(所有单据超出范围维护) 选择 6 后进行校验
        String allowOverRangeValue = wmsStrategyService.getAllMpOverRangeStrategy(saveParams, null, null);
        // Over-range is allowed only when the bsp160 strategy value includes element 6.
        if (BsUtils.includeElement(allowOverRangeValue, 6)) {
            saveParams.setString("is_mp_over_range", "y");
        }

        // 16. 仓储库存
        // 16.1 更新仓储-库存明细表与库存条码树
        this.updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
        // 17. 添加出库领用明细数据
        // 17.1 添加bs_mn_lpn数据
        DataRow bsMnLpnRow = this.addBsMnLpnDto(saveParams, bsLpnStockRow);
        // 17.2 保存rc_code、reason_code等相关数据
        this.addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);
        // 18. 更新需求量与完成量
        this.updateBsMnMtrlCmpQty(saveParams, bsLpnStockRow);
        // 19. 更新批次条码总数以及最后执行时间
        this.updateWmsMnDto(saveParams);
        // 20. 最后处理
        // 20.1 反馈最后扫描的条码
        params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn")); // param中无
        // Passes any not_success_row left by the save steps back to the caller.
        params.setObject("not_success_row", saveParams.getObject("not_success_row"));
        // 21. 判断此物料是否要到需要量
        if (params.getNumeric("max_need_qty").compareTo(finalOutQty) > 0) {
            // Compares the document's need with this issue, e.g. max_need_qty 80 and issued 30
            // give "n"; issued 80 or more gives "y".
            params.setObject("cur_mtrl_mp_stat", "n");
        } else {
            params.setObject("cur_mtrl_mp_stat", "y");
        }

        // 客制化将 bsLpnStockRow的数据 赋值给 saveParams
        saveParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        // The stock fields are copied only now, after the stock and issue updates, so the queue
        // and log step gets the issued barcode's values.
        saveParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        saveParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        saveParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        saveParams.setString("vm_store_code", wmsMnRow.getString("vm_store_code"));
        saveParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));

        // max_over_need_qty is copied only when present and non-blank.
        BsUtils.copyNotBlankValue(params, saveParams, new String[] {"max_over_need_qty"});
        this.addBsQueueAndMtrlTranAndLogByMn(saveParams, bsMnLpnRow);
        // 21. 客制化 保存接口调用
        checkHelper.checkCustomInterfaceCall(() -> {
            // The customisation save hook runs after the queue and log writes but before the
            // archive record.
            wmsServiceIntercept.wmsSaveForMnApi(saveParams);
        });
        // 22.保存档案化记录表
        saveParams.setObject("old_opt_times", oldOptTimes);
        // The version number read at the start of the save is stored, so the archive record
        // compares with the state before this save.
        this.saveBsMtrlOptFgDto(saveParams);
        // 客制化 数据返回
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
        // Material and lot details of the issued barcode are returned for display.
        params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
        params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
        params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
        params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
        params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
    }

    /**
     * 编辑提交前做领用单、物料、条码、领用数量的校验
     */
    public void checkForBefore(DataRow params) {
        // 2. 根据业务对象 选择生产领用单
        this.checkStepSelectPmnCode(params);
        // 3. 选择生产领用单物料清单
        this.checkStepSelectMtrlTable(params);
        // 外来批次码 映射
        if (params.existsAndNotEmpty("ext_lpn")) {
            // External batch-code mapping runs only when ext_lpn is given, and before the scan so
            // the scan can use the mapped barcode.
            this.checkStepScanExtLpnByMtrl(params);
        }
        // 4. 扫描物料条码选择物料与批次
        this.checkStepScanCode(params);
        // 5. 选择库存条码明细
        this.checkStepSelectLpnStockTable(params);
        // 6. 输入领用数量
        this.checkStepScanSelectOutQty(params);
    }

    /**
     * Builds the stock-query condition SQL from the filter options; only supplier and customer add
     * extra bound clauses.
     */
    @Override
    protected String setQueryWmsMnBsLpnStockDtByMtrlConditionSql(DataRow params) {
        // 重写 生产领用 的库存查询条件
        DataRow checkOptRow = wmsMnRecommendService.getWmsMnCustomTranClsOptTypeAndValue(params);
        // Options are merged again, so this method also works when called without the
        // document-selection step.
        params.addAll(checkOptRow);
        // 过滤条件
        long checkQltyStat = 262144L;
        // Option 1 values "3" and "4" each choose a different quality condition; any other value
        // keeps the default.
        if (params.existsAndNotEmpty(CLS_OPT_PREFIX + "1")) {
            String stat = params.getString(CLS_OPT_PREFIX + "1");
            if (StringUtils.equals(String.valueOf(3), stat)) {
                checkQltyStat = 1048576L;
            }
            if (StringUtils.equals(String.valueOf(4), stat)) {
                checkQltyStat = 131072L;
            }
        }
        // Option 4: "y" chooses another expiry condition, "yn" sets it to zero, and a missing or
        // other value keeps the default.
        long checkOverdue = 274877906944L; // 不勾选
        if (params.existsAndNotEmpty(CLS_OPT_PREFIX + "4")) {
            String clsOver = params.getString(CLS_OPT_PREFIX + "4");
            if ("y".equals(clsOver)) {
                checkOverdue = 549755813888L;
            }
            if (StringUtils.equals("yn", clsOver)) {
                checkOverdue = 0L;
            }
        }

        // Option 3 follows the same pattern for the scrap condition: "y" switches it, "yn" sets it
        // to zero, and anything else keeps the default.
        long checkSrap = 536870912L; // 不勾选
        if (params.existsAndNotEmpty(CLS_OPT_PREFIX + "3")) {
            String clsOver = params.getString(CLS_OPT_PREFIX + "3");
            if ("y".equals(clsOver)) {
                checkSrap = 268435456L;
            }
            if (StringUtils.equals("yn", clsOver)) {
                checkSrap = 0L;
            }
        }
        // Seven condition values go to the stock service; an option of "yn" contributes a zero
        // entry.
        StringBuilder conditionSql = new StringBuilder(bsLpnStockService.getConditionSql("bs_lpn_stock", new Long[] {1024L,
                4194304L,
                16384L,
                checkQltyStat, // 质量状态
                checkSrap, // isscrap
                checkOverdue, // over
                8589934592L
        }));

        // With option 7 set to "y", the stock supplier must equal :sup_code, or be null when the
        // document has no supplier.
        if (params.existsAndNotEmpty(CLS_OPT_PREFIX + "7")) {
            String checkSup = params.getString(CLS_OPT_PREFIX + "7");
            if (checkSup.equals("y")) {
                checkHelper.checkParams(params, "sup_code", 1L);
                if (params.existsAndNotEmpty("sup_code")) {
                    conditionSql.append(" and bs_lpn_stock.sup_code =:sup_code \n");
                } else {
                    conditionSql.append(" and bs_lpn_stock.sup_code is null \n");
                }
            }
        }
        // Option 6 applies the same rule to the customer, binding :cust_code or requiring a null
        // value.
        if (params.existsAndNotEmpty(CLS_OPT_PREFIX + "6")) {
            String checkSup = params.getString(CLS_OPT_PREFIX + "6");
            if (checkSup.equals("y")) {
                checkHelper.checkParams(params, "cust_code", 1L);
                if (params.existsAndNotEmpty("cust_code")) {
                    conditionSql.append(" and bs_lpn_stock.cust_code =:cust_code \n");
                } else {
                    conditionSql.append(" and bs_lpn_stock.cust_code is null \n");
                }
            }
        }
        // The returned SQL can hold named parameters, so params must still carry sup_code or
        // cust_code when it is run.
        return conditionSql.toString();
    }

    /**
     * 根据参数表配置检查条码是否符合要求（生产领用）。
     */
    public void checkLpnForClsOptsType(DataRow params, DataRow lpnStockRow) {
        // 1. 获取过滤条件并校验
        DataRow checkOptRow = wmsMnRecommendService.getWmsMnCustomTranClsOptTypeAndValue(params);
        // Re-merges the options so this check reads the current filter values even on a fresh
        // params row.
        params.addAll(checkOptRow);
        // 1.1 供应商
        String checkSup = DataRowUtils.getStringOrDef(params, CLS_OPT_PREFIX + "7", "n");
        // The supplier must match exactly; a null on both sides counts as a match because
        // StringUtils.equals treats two nulls as equal.
        if ("y".equals(checkSup)) {
            if (!StringUtils.equals(params.getString("sup_code"), lpnStockRow.getString("sup_code"))) {
                // The message names the stock's supplier when it has one, and uses a shorter
                // message when it has none.
                String msg = messageHelper.getAsFormat("wms.msg.0747", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow));
                if (lpnStockRow.existsAndNotEmpty("sup_code")) {
                    msg = messageHelper.getAsFormat("wms.msg.0748", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("sup_code"));
                }
                throw new BusinessException(msg);
            }

        }
        // 1.2 客户名称
        String checkCust = DataRowUtils.getStringOrDef(params, CLS_OPT_PREFIX + "6", "n");
        // Customer check, same rule as the supplier check above.
        if ("y".equals(checkCust)) {
            if (!StringUtils.equals(params.getString("cust_code"), lpnStockRow.getString("cust_code"))) {
                String msg = messageHelper.getAsFormat("wms.msg.0756", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow));
                if (lpnStockRow.existsAndNotEmpty("cust_code")) {
                    msg = messageHelper.getAsFormat("wms.msg.0774", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("cust_code"));
                }
                throw new BusinessException(msg);
            }

        }
        // 1.3 质量状态 默认2合格
        int checkQltyStat = 2;
        // A non-numeric option keeps the default 2, e.g. "abc" means 2 and "3" means 3.
        if (params.existsAndNotEmpty(CLS_OPT_PREFIX + "1")) {
            String val = params.getString(CLS_OPT_PREFIX + "1");
            // 是数字才用于转换, 否则使用默认值
            if (CoreUtils.isInteger(val)) {
                checkQltyStat = Integer.parseInt(val);
            }
        }
        // 查询错误消息
        String errorMsg = messageHelper.getAsFormat("common.column.stat.not.opt", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), messageHelper.getColumn("qlty_stat"), columnMapHelper.getColumnValueName("qlty_stat", lpnStockRow.getInt("qlty_stat")));
        int stockQltyStat = lpnStockRow.getInt("qlty_stat");
        // 配置为4时 仅待检(1)的库存不允许用
        if (4 == checkQltyStat) {
            // Option 4 accepts any quality status except 1, e.g. a stock status of 2 or 3 passes
            // and 1 fails.
            BusinessAssertion.isFalse(1 == stockQltyStat, errorMsg);
        } else {
            // 判断是否相等
            BusinessAssertion.isTrue(checkQltyStat == stockQltyStat, errorMsg);
        }

        // 1.4 是否报废
        String checkSrap = DataRowUtils.getStringOrDef(params, CLS_OPT_PREFIX + "3", "n");
        // Unless the option is "yn", is_scrap must equal it: option "n" with scrap stock uses
        // bs.msg.0478, and option "y" with non-scrap stock uses bs.msg.0477.
        if (!StringUtils.equals(checkSrap, "yn") && !StringUtils.equals(checkSrap, lpnStockRow.getString("is_scrap"))) {
            String msg = messageHelper.getAsFormat("bs.msg.0477", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow));
            if ("n".equals(checkSrap)) {
                msg = messageHelper.getAsFormat("bs.msg.0478", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow));
            }
            throw new BusinessException(msg);
        }

        // 1.5 是否过期
        String checkOverdue = DataRowUtils.getStringOrDef(params, CLS_OPT_PREFIX + "4", "n");
        // Option "n" rejects stock that has already expired; any other value except "yn" accepts
        // only stock whose exp_date exists and is not later than the server time.
        if (!StringUtils.equals(checkOverdue, "yn")) {
            Date currentDate = masterDaoHelper.getServerDateTime();
            if (checkOverdue.equals("n")) {
                // 不允许过期
                if (lpnStockRow.existsAndNotEmpty("exp_date") && DateTimeUtils.less(lpnStockRow.getDate("exp_date"), currentDate)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0481", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow)));
                }
            } else {
                if (lpnStockRow.notExistsOrIsEmpty("exp_date") || DateTimeUtils.greater(lpnStockRow.getDate("exp_date"), currentDate)) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0482", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow)));
                }
            }
        }
        // 1.6 是否有SVHC检测
        String checkRc = DataRowUtils.getStringOrDef(params, CLS_OPT_PREFIX + "2", "n");
        // "n" rejects stock that has an SVHC code, any other non-"yn" value requires one and sets
        // is_rc, and "yn" uses setRcDataInParamsByMtrl defaults.
        if (!StringUtils.equals(checkRc, "yn")) {
            DataRow rcCheckParams = DataRowImpl.create();
            rcCheckParams.setString("aorg_code", lpnStockRow.getString("org_code"));
            rcCheckParams.setString("amtrl_code", lpnStockRow.getString("mtrl_code"));
            rcCheckParams.setString("acust_code", this.getStringOrDefaultBlank(params, "cust_code"));
            rcCheckParams.setString("alpn_id", this.getStringOrDefaultBlank(params, "lpn_id"));
            rcCheckParams.setString("aprod_code", this.getStringOrDefaultBlank(params, "prod_code"));
            rcCheckParams.setString("amn_code", this.getStringOrDefaultBlank(params, "pmn_code"));
            // The lookup takes the stock's org and material plus the document's customer, product
            // and number, using blank values when those are missing.
            DataRow rcRow = bsRcService.bsGetLpnPartRcCode(rcCheckParams);
            if ("n".equals(checkRc)) {
                if (rcRow != null && rcRow.existsAndNotEmpty("rc_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0287", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), rcRow.getString("rc_code")));
                }
            } else {
                if (rcRow == null || rcRow.notExistsOrIsEmpty("rc_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("bs.msg.0479", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow)));
                }
                // 保存SVHC信息
                params.setString("is_rc", "y");
            }
        } else {
            // 默认是否SVHC 设置
            this.setRcDataInParamsByMtrl(params, lpnStockRow);
        }
        // 1.7 是否有MSD潮敏检测
        String checkMsd = DataRowUtils.getStringOrDef(params, CLS_OPT_PREFIX + "5", "n");
        // "n" rejects an LPN found in the overdue MSD list, any other non-"yn" value requires it
        // to be there, and "yn" skips the check.
        if (!StringUtils.equals(checkMsd, "yn")) {
            DataRow checkMsdParams = DataRowImpl.create();
            checkMsdParams.setString("aorg_code", lpnStockRow.getString("org_code"));
            checkMsdParams.setObject("amtrl_codes", Collections.singletonList(lpnStockRow.getString("mtrl_code")));
            checkMsdParams.setString("a_get_over_flg", "y");
            // The list is requested for this single material only, with the overdue flag set.
            DataTable result = wmsMsdManageService.wmsGetMsdOverDueLpnDataSet(checkMsdParams);
            // 是否存在列表中
            boolean existFlag = result.stream().anyMatch(msdRow -> msdRow.getString("lpn_id").equals(lpnStockRow.getString("lpn_id")));
            if ("n".equals(checkMsd)) {
                BusinessAssertion.isFalse(existFlag, messageHelper.getAsFormat("wms.msg.1462", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow)));
            } else {
                BusinessAssertion.isTrue(existFlag, messageHelper.getAsFormat("wms.msg.1462", this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow)));
            }
        }

    }

    /**
     * The base class passes this value to BsUtils.includeElement when reading the bsp159 return
     * strategy.
     */
    @Override
    protected int getBsp159StrategyIncludeElement() {
        // 选 6 进行验证。
        return 6;
    }

    /**
     * The base class passes this value to BsUtils.includeElement when reading the bsp160
     * over-range strategy.
     */
    @Override
    protected int getBsp160StrategyIncludeElement() {
        // 选 6 进行验证。
        return 6;
    }

    /**
     * 根据生产类型 固定的参数
     */
    @Override
    protected DataRow getFixParamsByPmnType() {
        // A new row is built on each call; saveByMtrl adds it before caller overrides of evt_code
        // and opt_src_type are applied.
        DataRow fixParams = DataRowImpl.create();
        fixParams.setInt("pmn_type", 6);
        fixParams.setString("evt_code", "EVT_WMS00046");
        fixParams.setInt("doc_src_type", 1);
        fixParams.setInt("mn_src_type", 1);
        fixParams.setString("trx_type", "BS0062");
        fixParams.setInt("opt_src_type", 17);
        return fixParams;
    }

}
