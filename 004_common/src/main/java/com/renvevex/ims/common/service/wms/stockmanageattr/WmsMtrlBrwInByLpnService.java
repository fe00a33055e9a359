/*
 * Moves borrowed material back into stock pallet by pallet, driven by handheld scans.
 * scanLpnFindBrw finds the borrow order from a scanned pallet. checkScanLpn then treats the scan
 * as either a single pallet (checkForSeqLpn) or a pack pallet (checkForPackLpn). saveDataBySeqLpn
 * writes one pallet's return across the stock, borrow-pallet, borrow-material, header, queue and
 * log tables, and saveDataByPackLpn repeats it for each pallet of a pack after the client
 * confirms. State travels in the caller's params DataRow, which these methods both read and fill
 * (lpn, mtrl_code, storeloc_code, result flags), so the check methods must run before the save
 * methods.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.romanage.WmsQueueCommonService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Description : 预管理属性物料数据转入（按托盘）
 */
public class WmsMtrlBrwInByLpnService extends BaseService {


    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Key in params for the DataTable of material rows still awaiting return, used as the client's
     * cached list; setRowNum reorders it and saveDataByPackLpn replaces it.
     */
    private static final String WMS_BRW_MTRL_TABLE = "wms_brw_mtrl_table";
    /**
     * Key under which a pack-pallet save receives its pallet rows; each row must carry lpn_id, lpn
     * and lpn_qty, the columns checkForPackLpn selects.
     */
    private static final String BS_LPN_STOCK_TABLE = "bs_lpn_stock_table";
    /**
     * isCheckUserMtrlPower tests only whether this key exists in params; its value is never read.
     */
    private static final String MTRL_POWER_KEY = "is_check_user_mtrl_power_for_brw";
    /**
     * A pack save proceeds only when this flag is present, non-null and not "n"; otherwise the
     * client is asked to confirm first.
     */
    private static final String CONFIRM_NEXT_FLAG = "confirm_next_flag";

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private WmsQueueCommonService wmsQueueCommonService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;


    /**
     * Returns every pallet of a pack by reusing one params row. Each iteration overwrites
     * input_back_qty with the pallet's full lpn_qty and also overwrites lpn_id and lpn, so each
     * pallet is always returned in full. Other values written by the previous iteration, such as
     * mtrl_code, stay in params until the next check replaces them. On first submission without
     * the flag, ClientConfirmException with wms.msg.2406 is thrown, and the client resubmits with
     * the flag set.
     */
    @MasterTransactional
    public void saveDataByPackLpn(DataRow params) {
        if (!params.notExistsOrIsNull(CONFIRM_NEXT_FLAG) && !"n".equals(params.getString(CONFIRM_NEXT_FLAG))) {
            // 套盘保存，获得转入数据
            DataTable backStockData = params.getObject(BS_LPN_STOCK_TABLE, DataTable.class);
            // 一条一条转入
            backStockData.forEach(a -> {
                params.setNumeric("input_back_qty", a.getNumeric("lpn_qty"));
                params.setString("lpn_id", a.getString("lpn_id"));
                params.setString("lpn", a.getString("lpn"));
                // checkForSeqLpn must run before the save because it puts mtrl_code into params,
                // and saveDataBySeqLpn needs it for the bs_mtrl_opt_fg read and write.
                checkForSeqLpn(params);
                saveDataBySeqLpn(params);
            });
            // The outstanding list is reloaded after all pallets are saved. cur_hd_cmp_back
            // becomes "y" only when no material remains outstanding, and it replaces the value the
            // last single-pallet save wrote.
            DataTable backMtrlData = getBackMtrlData(params);
            params.setString("cur_hd_cmp_back", BsUtils.convertBooleanToYN(backMtrlData.isEmpty()));
            params.setObject(WMS_BRW_MTRL_TABLE, backMtrlData);
        } else {
            // 弹窗提示
            throw new ClientConfirmException(CONFIRM_NEXT_FLAG, messageHelper.getAsFormat("wms.msg.2406", params.getString("lpn")));
        }
    }


    /**
     * Description :保存物料转入（按托盘）*
     */
    @MasterTransactional
    public void saveDataBySeqLpn(DataRow params) {

        // 获取旧的提交次数
        long oldOptTimes = getMtrlOptFgOptTimes(params);

        // custInParams is filled from params before this method writes anything back into params.
        // Both rows go to the custom interface hook near the end.
        DataRow custInParams = DataRowImpl.create();
        custInParams.addAll(params);
        // The returned quantity becomes the pallet's new lpn_qty, is added to the material's
        // brw_back_qty, and is the quantity queued for the stock transaction.
        BigDecimal backQty = params.getNumeric("input_back_qty");
        String brwCode = params.getString("brw_code");
        String userCode = getUserCode();
        // One server timestamp serves as both the pallet back date and the header close date, so
        // both record the same instant.
        Date currentDate = masterDaoHelper.getServerDateTime();

        // Loads the current pallet stock row, order header and material master. The material
        // master is looked up with the stock row's keys, so its mtrl_code comes from the pallet,
        // not from params.
        DataRow oldStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        DataRow oldBrwRow = checkHelper.checkData("wms_brw_hd", params, 1L);
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", oldStockRow, 1L);
        // 修改物料货位表 清空锁定单号 转入数量 修改库存锁定标识
        DataRow updateStockRow = DataRowImpl.create();
        // Seeds the update row from oldStockRow for the listed columns before the new values below
        // replace them.
        BsUtils.setOldColumnCodeAndValueFromRow(updateStockRow, oldStockRow, "lpn_id", "lpn_lock_type", "ref_lock_code", "lpn_qty");
        // Unlocks the pallet by clearing the order reference and setting lock type 0. The checks
        // required lock type 9 with this order as ref_lock_code.
        updateStockRow.setNull("ref_lock_code");
        updateStockRow.setNumeric("lpn_qty", backQty);
        updateStockRow.setInt("lpn_lock_type", 0);
        // The location is optional. When it is blank, the pallet keeps its location and no
        // storeloc transaction is written further down.
        String storelocCode=getStringOrDefaultBlank(params,"storeloc_code");
        if (StringUtils.isNotEmpty(storelocCode)) {
            // 更新货位
            updateStockRow.setString("storeloc_code", storelocCode);
            updateStockRow.setString("old_storeloc_code", oldStockRow.getString("storeloc_code"));
        }
        masterDaoHelper.updateTable("bs_lpn_stock", updateStockRow);
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateStockRow);
        logParams.setString("doc_code", oldStockRow.getString("lpn"));
        // Records the stock change in the ims log under type "m", keyed by the pallet code.
        masterDaoHelper.insertImsLog(logParams);

        // 查询托盘是否未转入
        oldStockRow.setString("brw_code", params.getString("brw_code"));
        // Fails with wms.msg.2398 when the pallet is no longer pending (brw_lpn_stat is not 0), so
        // the same pallet cannot be returned twice.
        DataRow oldBrwLpnRow = checkWmsBrwLpnRowByLpn(oldStockRow);
        // 修改托盘维度中间表数据
        DataRow updateBrwLpnRow = DataRowImpl.create();
        BsUtils.setOldColumnCodeAndValueFromRow(updateBrwLpnRow, oldBrwLpnRow, "org_code", "brw_code", "seq", "lpn_id", "brw_lpn_stat", "brw_back_by");
        // Status 1 marks the pallet as returned. The pending query below counts only status 0
        // rows, so this update must come before it.
        updateBrwLpnRow.setInt("brw_lpn_stat", 1);
        updateBrwLpnRow.setString("brw_back_by", userCode);
        updateBrwLpnRow.setDate("brw_back_date", currentDate);
        masterDaoHelper.updateTable("wms_brw_lpn", updateBrwLpnRow);

        // 查询借入物料单据
        DataRow oldMtrlRow = checkHelper.checkData("wms_brw_mtrl", oldBrwLpnRow, 1L);
        BigDecimal brwCmpQty = oldMtrlRow.getNumeric("brw_cmp_qty");
        BigDecimal oldBrwBackQty = oldMtrlRow.getNumeric("brw_back_qty");
        // Example: brw_cmp_qty 10, brw_back_qty 4 and a return of 6 give 10, which later sets
        // cur_mtrl_cmp_back to "y".
        BigDecimal newBrwBackQty = NumberUtils.add(oldBrwBackQty, backQty);
        // 修改表 wms_brw_mtrl 的数据
        DataRow updateMtrlRow = DataRowImpl.create();
        updateMtrlRow.setNumeric("brw_back_qty", newBrwBackQty);
        BsUtils.setOldColumnCodeAndValueFromRow(updateMtrlRow, oldMtrlRow, "org_code", "brw_code", "seq", "brw_back_qty");
        masterDaoHelper.updateTable("wms_brw_mtrl", updateMtrlRow);

        // 判断单据完成状态 和 关闭状态
        String sql = "select lpn_id from wms_brw_lpn where org_code =:org_code and brw_code =:brw_code and brw_lpn_stat = 0";
        int abrwOutStat = oldBrwRow.getInt("brw_out_stat");
        // brw_in_stat is 2 while any pallet of the order is still pending, and 3 once none is.
        // Audit status becomes 3 only when the in status is 3 and brw_out_stat is 2. Example: for
        // the last pending pallet with out status 2, the header goes to in 3 and audit 3, and
        // close_by/close_date are stamped. With out status 1, the audit status is left unchanged.
        int abrwInStat = masterDaoHelper.hasData(sql, params) ? 2 : 3;
        int abrwAuditStat = abrwInStat == 3 && abrwOutStat == 2 ? 3 : oldBrwRow.getInt("brw_audit_stat");
        // 保存头数据
        DataRow updateHdRow = DataRowImpl.create();
        // Only columns whose value changes are written. If neither status changes, the header is
        // not updated and no document log is written.
        if (oldBrwRow.getInt("brw_in_stat") != abrwInStat) {
            updateHdRow.setInt("brw_in_stat", abrwInStat);
            updateHdRow.setInt("old_brw_in_stat", oldBrwRow.getInt("brw_in_stat"));
        }
        if (oldBrwRow.getInt("brw_audit_stat") != abrwAuditStat) {
            updateHdRow.setInt("brw_audit_stat", abrwAuditStat);
            updateHdRow.setInt("old_brw_audit_stat", oldBrwRow.getInt("brw_audit_stat"));
            updateHdRow.setString("old_close_by", oldBrwRow.getString("close_by"));
            updateHdRow.setString("close_by", userCode);
            updateHdRow.setDate("close_date", currentDate);
        }
        if (!updateHdRow.isEmpty()) {
            BsUtils.setOldColumnCodeAndValueFromRow(updateHdRow, oldBrwRow, "org_code", "brw_code");
            masterDaoHelper.updateTable("wms_brw_hd", updateHdRow);

            // The document log entry carries the changed header columns under event EVT_WMS00068
            // with doc_src_type 2.
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", DataRowUtils.getStringOrOld(params, "org_code"));
            bsLogDto.getBody().setString("evt_code", "EVT_WMS00068");
            bsLogDto.getBody().setString("doc_code", DataRowUtils.getStringOrOld(params, "brw_code"));
            bsLogDto.getBody().setInt("doc_src_type", 2);
            bsLogDto.add("wms_brw_hd").addAll(updateHdRow);
            bsService.insertBsDocLog(bsLogDto);
        }
        // 新增库存事务处理表（ims_queue_trx表）   库存事务处理表（普通物料单据）
        DataRow queueParams = CaseSensitiveDataRowImpl.create();
        queueParams.setString("ref_trx_code", brwCode);
        queueParams.setString("ref_trx_code", brwCode);
        queueParams.setString("trx_type", "WMS0028");
        queueParams.setInt("opt_src_type", 132);
        queueParams.setNumeric("quantity", backQty);
        BsUtils.copyNotBlankValue(oldStockRow, queueParams,
                "org_code", "mtrl_code", "store_code", "lpn_id", "lpn", "erp_lotno", "sku_code");
        DataRow newParamOutRow = DataRowImpl.create();
        wmsQueueCommonService.insertBsQueueDto(queueParams, newParamOutRow);

        // 创建货位事务日志表
        if (StringUtils.isNotEmpty(storelocCode)) {
            // 新增storeloc事务表
            DataRow tranParams = BsUtils.deepCopyColumnValueRow(oldStockRow, "org_code", "mtrl_code", "store_code", "lpn", "lpn_id");
            tranParams.setString("storeloc_code", storelocCode);
            tranParams.setString("ref_trx_code", brwCode);
            tranParams.setNumeric("trx_qty", backQty);
            tranParams.setInt("opt_src_type", 132);
            tranParams.setInt("io_type", 1);
            wmsQueueCommonService.insertBsStorelocTranDto(tranParams);
        }

        // 创建物料货位业务日志（bs_lpn_stock）
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", params.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", "EVT_WMS00068");
        bsLogDto.getBody().setString("lpn_id", oldStockRow.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", oldStockRow.getString("lpn"));
        bsLogDto.getBody().setString("mtrl_code", oldStockRow.getString("mtrl_code"));
        bsLogDto.getBody().setNumeric("lpn_qty", oldStockRow.getNumeric("lpn_qty"));
        bsLogDto.getBody().setNumeric("lpn_qty_bf", oldStockRow.getNumeric("lpn_qty"));
        bsLogDto.getBody().setString("ref_trx_code", params.getString("brw_code"));
        bsLogDto.add("bs_lpn_stock").addAll(updateStockRow);
        bsService.insertBsLog(bsLogDto);

        // The custom hook runs after all table writes and gets the pre-save copy plus the updated
        // params.
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForBrwInApi(custInParams, params));

        // 保存 bs_mtrl_opt_fg 表数据
        saveBsMtrlOptFgDto(params, oldOptTimes);

        // The header is re-read so the client sees the statuses just written. The remaining lines
        // fill params with the client's result: completion flags, material name and description,
        // sku only for materials with is_use_sku "y", lot number and the last scanned pallet.
        DataRow newBrwRow = checkHelper.checkData("wms_brw_hd", params, 1L);
        params.setInt("brw_audit_stat", newBrwRow.getInt("brw_audit_stat"));
        params.setString("cur_mtrl_cmp_back", BsUtils.convertBooleanToYN(NumberUtils.equal(newBrwBackQty, brwCmpQty)));
        params.setString("cur_hd_cmp_back", BsUtils.convertBooleanToYN(newBrwRow.getInt("brw_in_stat") == 3));
        params.setString("mtrl_name", bsMtrlRow.getString("mtrl_name"));
        params.setString("mtrl_desc", bsMtrlRow.getString("mtrl_desc"));
        if (StringUtils.equals("y", bsMtrlRow.getString("is_use_sku"))) {
            params.setString("sku_code", oldStockRow.getString("sku_code"));
        }
        params.setString("lotno", oldStockRow.getString("lotno"));
        params.setString("final_scan_lpn", oldStockRow.getString("lpn"));
    }


    /**
     * Description :扫描托盘码查找寄售单
     */
    public DataRow scanLpnFindBrw(DataRow params) {
        // Works on a copy so the caller's params are not changed. The scanned code goes in as
        // lpn_qrcode for the pallet lookup.
        DataRow checkParams = DataRowImpl.create().addAll(params);
        checkParams.setString("lpn_qrcode", params.getString("scan_lpn_find_brw_code"));

        String lpn = bsIdQrcodeService.getLpn(checkParams);
        checkParams.setString("lpn", lpn);
        try {
            // 检查物料货位表数据
            DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock",
                    checkParams, 5121L);
            // The pallet must be in lock type 9, and its ref_lock_code names the borrow order it
            // belongs to.
            checkHelper.checkStat(bsLpnStockRow, "lpn", "lpn_lock_type", 9);
            if (bsLpnStockRow.notExistsOrIsEmpty("ref_lock_code")) {
                throw new BusinessException(messageHelper.get("common.no.match.condition.data"));
            }
            // The lock reference becomes brw_code so the header can be looked up from the stock
            // row.
            bsLpnStockRow.setString("brw_code", bsLpnStockRow.getString("ref_lock_code"));
            // 检查WMS寄售维护头表数据
            DataRow brwRow = checkHelper.checkData("wms_brw_hd", bsLpnStockRow, 1L);
            // The order must have audit status 2, out status 1 or 2, and in status 0, 1 or 2.
            checkHelper.checkStat(brwRow, "brw_code", "brw_audit_stat", 2);
            checkHelper.checkStat(brwRow, "brw_code", "brw_out_stat", new int[]{1, 2});
            checkHelper.checkStat(brwRow, "brw_code", "brw_in_stat", new int[]{0, 1, 2});

            // 查询未完全转入的物料数据
            DataTable backMtrlDt = getBackMtrlData(brwRow);
            // The order must still have at least one material that is not fully returned and that
            // the user may see.
            BusinessAssertion.isFalse(backMtrlDt.isEmpty(), messageHelper.get("common.no.match.condition.data"));

            return DataRowImpl.create().setString("brw_code", brwRow.getString("brw_code"));
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            // 给手持前台的弹窗提示
            throw new BusinessException(messageHelper.get("common.no.match.condition.data"));
        }
    }


    /**
     * Description :转入仓库-用于查询未完全转入的物料数据
     */
    public DataTable getBackMtrlData(DataRow params) {

        // Only org_code and brw_code are copied, so no other keys from params reach the query.
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, "org_code", "brw_code");

        // Selects the order's materials with brw_cmp_qty greater than brw_back_qty, computing
        // wms_stay_back_qty as their difference. Example: 10 and 10 is excluded; 10 and 7 gives 3.
        // store_code and storeloc_code are empty placeholders, filled later by setStorelocCode.
        String sql = "select a.*,b.mtrl_name,b.mtrl_desc,b.mtrl_spcl,b.munit,m.munit_name, \n" +
                "(a.brw_cmp_qty - a.brw_back_qty) wms_stay_back_qty," +
                "'' store_code,'' storeloc_code \n" +
                "from wms_brw_mtrl a \n" +
                "left join bs_mtrl b " +
                "on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code \n" +
                "left join vi_bs_munit m " +
                "on b.org_code = m.org_code and b.munit = m.munit \n" +
                "where a.org_code=:org_code and a.brw_code=:brw_code and a.brw_cmp_qty > a.brw_back_qty \n";

        // [bs]公共参数：检查人员物料编辑（盘点和借调相关）-  echo_模块-公共参数
        if (isCheckUserMtrlPower(params)) {
            // Keeps only materials the user controls with range item 2. The comma wrapping makes
            // "1,2" match ",1,2," against '%,2,%' while "12" does not match.
            sql += " and exists" +
                    "(select 1 from bs_mtrl_user x1 " +
                    "where x1.org_code=b.org_code \n" +
                    " and x1.mtrl_code=b.mtrl_code and x1.user_code=:user_code \n" +
                    " and ',' || user_ctl_range || ',' like '%,2,%') \n";
            // Without a request user, an empty code binds, which matches no bs_mtrl_user row.
            String userCode = requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : "";
            queryParams.setString("user_code", userCode);
        }

        return masterDaoHelper.select(sql, queryParams);
    }

    /**
     * Description :检查brw_code *
     */
    public void checkSelectBrwCode(DataRow params) {
        // 检查 WMS寄售维护头表
        checkHelper.checkData("wms_brw_hd", params, 1025L);
    }

    /**
     * Description :检查选中行数据*
     */
    public void checkSelectBackMtrlRow(DataRow selectRow) {

        String mtrlCode = selectRow.getString("mtrl_code");
        String brwCode = selectRow.getString("brw_code");
        // 检查物料主档数据和物集预订或虚拟单会数量 如果没有数据提示
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", selectRow, 1L);
        // This lookup may give no row, so the assertion reports wms.msg.2380 with the material and
        // order codes.
        DataRow brwMtrlRow = checkHelper.checkData("wms_brw_mtrl", selectRow, 0L);
        BusinessAssertion.isNotNull(brwMtrlRow, messageHelper.getAsFormat("wms.msg.2380", new Object[]{mtrlCode, brwCode}));

        BigDecimal cmpQty = brwMtrlRow.getNumeric("brw_cmp_qty");
        BigDecimal backQty = brwMtrlRow.getNumeric("brw_back_qty");
        // 未转入待量wms_stay_back_qty = 完成转出总量brw_cmp_qty - 已转入数量brw_back_qty
        // 如果= NumberUtil.subtract(完成转出总量brw_cmp_qty,已转入数量brw_back_qty) <= 0，提示:“物料【L10001】不存在未转入的数量【-1】，无法进行转入”
        BigDecimal stayBackQty = NumberUtils.subtract(cmpQty, backQty);
        if (NumberUtils.lessEqual(stayBackQty, BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2380", new Object[]{mtrlCode, stayBackQty}));
        }

        // 转入仓库-选定行数据
        // 对选中的数据行BS_MTRL（物料主档）获取物料名称mtrl_name、描述mtrl_desc
        // WMS_BRW_MTRL获取完成转出的总量brw_cmp_qty、已转入数量brw_back_qty
        BsUtils.copyNotBlankValue(bsMtrlRow, selectRow, "mtrl_name", "mtrl_desc");
        // Copies the material text and the two quantities into the selected row so the client can
        // display them with the computed wms_stay_back_qty.
        BsUtils.copyNotBlankValue(brwMtrlRow, selectRow, "brw_cmp_qty", "brw_back_qty");
        // 未转入待量wms_stay_back_qty = 完成转出总量brw_cmp_qty - 已转入数量brw_back_qty（在上个对象中取数）   ==>  已经计算过了
        selectRow.setNumeric("wms_stay_back_qty", stayBackQty);
        // 获取WMS_BRW_LPN.out_storeloc该批次的转出货位
        // store_code,org_code,mtrl_code,lpn ，storeloc_code默认为对应的转出货位
        setStorelocCode(selectRow);
    }

    /**
     * Description :检查扫描码 *
     */
    public void checkScanLpn(DataRow params) {
        // return ims scan_lpn
        analysisLpnQrcode(params);
        // 查看扫描码是否是 套盘码
        params.setString("is_pack_lpn", "n");

        // Type 2 is a pack pallet, set by analysisLpnQrcode when the code is a pack. Any other
        // type goes through the single-pallet check.
        if (params.getInt("scan_lpn_type") == 2) {
            params.setString("is_pack_lpn", "y");
            checkForPackLpn(params);
        } else {
            checkForSeqLpn(params);
        }
    }

    /**
     * Description :检查扫码获得的序列号转入*
     */
    public void checkForSeqLpn(DataRow params) {

        // A fresh row is used so that only org_code, lpn and, when supplied, lpn_id reach the
        // stock check.
        DataRow checkStockParams = DataRowImpl.create();
        checkStockParams.setString("org_code", params.getString("org_code"));
        checkStockParams.setString("lpn", getStringOrDefaultBlank(params, "lpn"));
        // 通过lpn获取数据的时候，为了提升性能通过lpn_id匹配数据，某些情况下lpn_id不会传递
        if(params.existsAndNotEmpty("lpn_id")) {
            checkStockParams.setString("lpn_id", params.getString("lpn_id"));
        }

        // 检查物料货位表 lpn_code,储位代码
        checkStockParams.setLong("check_type", 70368744178689L);
        // [bs]公共参数：检查人员物料编辑（盘点和借调相关）-  echo_模块-公共参数
        if (isCheckUserMtrlPower(params)) {
            // When the permission parameter applies, the user, control item 2 and one extra bit
            // ORed into check_type are passed on to the stock check.
            checkStockParams.setObject("auser_code", getUserCode());
            checkStockParams.setObject("auser_ctl_item", getAuserCtlItemKey());
            checkStockParams.setLong("check_type", checkStockParams.getLong("check_type") | 0x8000000000000L);
        }
        // 获取物料对应的DataRow数据
        DataRow lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(checkStockParams);

        // 状态校验 lock_type
        checkHelper.checkStat(lpnStockRow, "lpn", "lpn_lock_type", 9);

        String lpn = lpnStockRow.getString("lpn");
        // 当前单号
        String brwCode = params.getString("brw_code");
        String mtrlCode = lpnStockRow.getString("mtrl_code");
        // The lock must belong to the current order. A null or different ref_lock_code is rejected
        // with wms.msg.2397.
        if (!StringUtils.equals(lpnStockRow.getString("ref_lock_code"), brwCode)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2397", lpn));
        }
        // 检查托盘是否存在于 WMS_BRW_LPN 表中 的 brw_code
        lpnStockRow.setString("brw_code", brwCode);
        // Asserts the pallet is still a pending pallet of this order.
        checkWmsBrwLpnRowByLpn(lpnStockRow);
        // A typed location must exist in the pallet's own store. checkStockParams now also carries
        // storeloc_code and store_code for this check.
        if (params.existsAndNotEmpty("storeloc_code")) {
            // 需要保证输入的货位和物料仓库一致
            checkStockParams.setString("storeloc_code", params.getString("storeloc_code"));
            checkStockParams.setString("store_code", lpnStockRow.getString("store_code"));
            // 检查货位代码
            // 具有的参数 storeloc_code, store_code,org_code
            checkHelper.checkData("bs_storeloc", checkStockParams, 1033L);
        }

        // 检查WMS寄售维护物料数据表
        String sql = "select (brw_cmp_qty - brw_back_qty) wms_stay_back_qty from wms_brw_mtrl \n" +
                "where brw_code =:brw_code and org_code =:org_code and mtrl_code =:mtrl_code \n";
        // Looks up the outstanding quantity of the pallet's material on this order. A missing row
        // fails with wms.msg.2383.
        DataRow brwMtrlRow = masterDaoHelper.selectOne(sql, lpnStockRow);
        BusinessAssertion.isNotNull(brwMtrlRow,
                messageHelper.getAsFormat("wms.msg.2383", new Object[]{lpn, mtrlCode, brwCode}));
        // 未转入待量
        BigDecimal stayBackQty = brwMtrlRow.getNumeric("wms_stay_back_qty");
        // Zero or less outstanding means the material is fully returned, so the scan is rejected.
        if (NumberUtils.lessEqual(stayBackQty, BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2405", new Object[]{lpn, mtrlCode, NumberUtils.toStr(stayBackQty)}));
        }
        // [bs]物料bs_mtrl表相关控制
        checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);

        // 检查明细表数据是否转入 如果相同物料转入一次
        DataTable pdaBrwDt = params.getObject(WMS_BRW_MTRL_TABLE, DataTable.class);
        DataTable wmsBrwMtrlDt = getBackMtrlData(params);
        BusinessAssertion.isFalse(wmsBrwMtrlDt.isEmpty(), messageHelper.get("common.not.data.operator"));

        setRowNum(pdaBrwDt, wmsBrwMtrlDt, mtrlCode);

        // Exposes the scanned pallet's material to the save, which depends on it.
        params.setString("mtrl_code", mtrlCode);
    }


    /**
     * Description :检查扫描套盘是否存在多批次和多物料 *
     */
    public DataTable checkForPackLpn(DataRow params) {
        String lpn = params.getString("scan_lpn");
        String brwCode = params.getString("brw_code");
        // Without a request user the code is empty. It is used for the store and material
        // permission checks below.
        String userCode = requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : "";
        // 查询套盘码对应的树 bs_lpn_tree
        DataRow bsTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(params);
        // A missing tree row or an empty node_path means the scanned pack is not known, reported
        // with wms.msg.0049.
        if (bsTreeRow == null || bsTreeRow.existsAndIsEmpty("node_path")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0049", checkHelper.getColumnNameAndValue(params, "lpn")));
        }
        // 细节托盘维度表
        String sql = " select b.lpn_id,b.lpn,b.lpn_qty,b.mtrl_code,c.mtrl_name,c.mtrl_desc,b.store_code, \n" +
                " d.store_name,a.created_date wms_brw_out_date , \n" +
                " a.created_by  wms_brw_out_by,a.org_code,a.brw_code, \n" +
                " e.user_name wms_brw_out_name, \n" +
                " b.lpn_lock_type,b.ref_lock_code \n" +
                " from wms_brw_lpn a " +
                "  inner join bs_lpn_stock b " +
                "on a.lpn_id=b.lpn_id \n" +
                " left join bs_mtrl c " +
                "on b.org_code=c.org_code and b.mtrl_code=c.mtrl_code \n" +
                " left join bs_store d " +
                "on b.org_code=d.org_code and b.store_code=d.store_code \n" +
                " left join ims_user e " +
                "on a.created_by=e.user_code \n" +
                " where a.org_code=:org_code and a.brw_code=:brw_code and a.brw_lpn_stat=0 \n" +
                " and exists" +
                "(select 1 from bs_lpn_tree x where a.org_code=x.org_code and b.ext_lpn=x.lpn and x.node_path like :node_path ) ";
        DataRow queryParams = DataRowImpl.create().addAll(params);
        queryParams.setString("node_path", bsTreeRow.getString("node_path") + "%");
        DataTable backLpnData = masterDaoHelper.select(sql, queryParams);

        // No pending pallet of this order under the pack is rejected with wms.msg.2402.
        BusinessAssertion.isFalse(backLpnData.isEmpty(),
                messageHelper.getAsFormat("wms.msg.2402", new Object[]{lpn, brwCode}));


        String storelocCode = params.getString("storeloc_code");
        // Resolves the scanned location, or clears it. The returned stores are those where the
        // location and the pending pallets overlap.
        List<String> stayStoreList = checkScanStorelocCode(params);

        // 用于临时存放物料仓库
        Set<String> checkStorePowerSet = new HashSet<>(16);
        // [bs]公共参数：检查人员物料编辑（盘点和借调相关）-  echo_模块-公共参数
         // 临时存放要判断权限的物料
        Set<String> checkMtrlPowerSet = new HashSet<>(16);
        backLpnData.forEach(a -> {
            String storeCode = a.getString("store_code");

            // When a location was resolved, every pallet's store must be among the returned
            // stores.
            if (params.existsAndNotEmpty("storeloc_code") && !stayStoreList.contains(storeCode)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2403", new Object[]{storelocCode, lpn, storeCode}));
            }

            String lockCode = a.getString("ref_lock_code");
            int lockType = a.getInt("lpn_lock_type");
            // Each pallet must be locked with type 9 by this same order. Otherwise wms.msg.2404
            // names its lock type's display text and its lock code.
            if (lockType == 9 && brwCode.equals(lockCode)) {
                // 校验 用户仓库权限
                checkStorePowerSet.add(storeCode);
                // [bs]公共参数：检查人员物料编辑（盘点和借调相关）-  echo_模块-公共参数
                checkMtrlPowerSet.add(a.getString("mtrl_code"));
            } else {
                String lpnId = a.getString("lpn_id");
                String lockTypeMsg = columnMapHelper.getColumnValueName("lpn_lock_type", lockType);
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2404", new Object[]{lpnId, lockTypeMsg, lockCode}));
            }
        });

        // Each distinct store collected from the pallets is checked once for the user's store
        // permission, reusing one parameter row.
        DataRow checkPowerParams = BsUtils.deepCopyColumnValueRow(params, "org_code", "store_code");
        checkPowerParams.setString("user_code", userCode);
        checkStorePowerSet.forEach(s -> {
            checkPowerParams.setString("store_code", s);
            // [bs]仓管员-公共服务：bs_check_user_store_power 检查用户仓管权限
            bsService.bsCheckUserStorePower(checkPowerParams);
        });

        // [bs]公共参数：检查人员物料编辑（盘点和借调相关）-  echo_模块-公共参数
        if (isCheckUserMtrlPower(params)) {
            checkPowerParams.setObject("aorg_code", params.getString("org_code"));
            checkPowerParams.setObject("auser_code", userCode);
            checkPowerParams.setObject("auser_ctl_item", getAuserCtlItemKey());
            checkPowerParams.setObject("amtrl_codes", new ArrayList<>(checkMtrlPowerSet));
            bsService.bsCheckMtrlUserPower(checkPowerParams);
        }
        // The returned rows carry lpn_id, lpn and lpn_qty, the columns saveDataByPackLpn reads per
        // pallet.
        return backLpnData;
    }


    /**
     * Description :检查货位代码 *
     */
    public List<String> checkScanStorelocCode(DataRow params) {
        // No scanned location clears storeloc_code and returns an empty list, which means no store
        // filter.
        if (params.notExistsOrIsEmpty("scan_code")) {
            params.setNull("storeloc_code");
            return new ArrayList<>();
        }

        String orgCode = params.getString("org_code");
        String brwCode = params.getString("brw_code");
        String storelocCode = params.getString("scan_code");

        // 检查存储地点代码数据
        String sql = " select store_code,is_valid,is_swh_loc,swh_loc_stat from bs_storeloc \n" +
                "where org_code=:org_code and storeloc_code=:storeloc_code \n ";
        DataRow queryParams = BsUtils.deepCopyColumnValueRow(params, "org_code", "brw_code");
        queryParams.setString("storeloc_code", params.getString("scan_code"));

        // Every bs_storeloc row with this code in the organization is returned, one per store that
        // defines it.
        DataTable bsStorelocData = masterDaoHelper.select(sql, queryParams);
        // storeloc_code, org_code
        BusinessAssertion.isFalse(bsStorelocData.isEmpty(),
                checkHelper.getColumnUndefinedMsg(queryParams, "storeloc_code", "org_code"));

        // At least one matching row must have is_valid "y".
        List<DataRow> validStoreloc = bsStorelocData.stream().filter(a -> "y".equals(a.getString("is_valid"))).collect(Collectors.toList());
        BusinessAssertion.isFalse(CollectionUtils.isEmpty(validStoreloc),
                checkHelper.getColumnNotEnableMsg(queryParams, "storeloc_code", "org_code"));

        // Of the valid rows, at least one must have is_swh_loc "n", or wms.msg.2394 is raised.
        List<DataRow> noSwhStoreloc = validStoreloc.stream().filter(a -> "n".equals(a.getString("is_swh_loc"))).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(noSwhStoreloc)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2394", new Object[]{storelocCode, orgCode}));
        }

        // 查询本次寄售单待转入的仓库
        sql = " select distinct b.store_code from wms_brw_lpn a \n" +
                "inner join bs_lpn_stock b on a.lpn_id=b.lpn_id \n" +
                "where a.org_code=:org_code and a.brw_code=:brw_code and a.brw_lpn_stat=0 \n ";
        DataTable stayStoreData = masterDaoHelper.select(sql, queryParams);
        BusinessAssertion.isFalse(stayStoreData.isEmpty(),
                messageHelper.getAsFormat("wms.msg.2395", new Object[]{orgCode, brwCode}));
        // 存储地点代码数据过滤出 仓库可以对应的存储数据
        List<String> storeList = stayStoreData.stream().map(a -> a.getString("store_code")).collect(Collectors.toList());
        // Keeps the location rows whose store holds pending pallets. Example: location rows in S1
        // and S2 with pending stores S2 and S3 give [S2]. An empty result fails with wms.msg.2396.
        List<DataRow> storeLocList = noSwhStoreloc.stream().filter(a -> storeList.contains(a.getString("store_code"))).collect(Collectors.toList());
        BusinessAssertion.isFalse(CollectionUtils.isEmpty(storeLocList),
                messageHelper.getAsFormat("wms.msg.2396", new Object[]{storelocCode, brwCode}));
        // Only after all checks pass is the scanned code stored as the target location.
        params.setString("storeloc_code", storelocCode);

        return storeLocList.stream().map(a -> a.getString("store_code")).collect(Collectors.toList());
    }


    /**
     * Description :检查输入的转入数量*
     */
    public void checkInputBrwQty(DataRow params) {
        // 检查物料货位表 lpn_code,储位代码
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        // Partial returns are refused: the entered quantity must equal the pallet's lpn_qty.
        // Example: entering 5 for a pallet of 8 fails with wms.msg.2400.
        BigDecimal backQty = params.getNumeric("input_back_qty");
        BigDecimal lpnQty = bsLpnStockRow.getNumeric("lpn_qty");
        BusinessAssertion.isTrue(NumberUtils.equal(backQty, lpnQty),
                messageHelper.getAsFormat("wms.msg.2400", new Object[]{backQty, bsLpnStockRow.getString("lpn")}));
    }

    // ---------- private methods ----------
    private DataRow checkWmsBrwLpnRowByLpn(DataRow row) {
        String lpn = row.getString("lpn");
        String brwCode = row.getString("brw_code");
        // The match is by lpn_id; the lpn is only used in the error text. The row must carry
        // org_code, brw_code and lpn_id, and only pending pallets (status 0) qualify.
        String sql = " select org_code,brw_code,seq,lpn_id,brw_lpn_stat,brw_back_by,brw_back_date \n" +
                "from wms_brw_lpn \n" +
                "where org_code =:org_code and brw_code =:brw_code and lpn_id =:lpn_id and brw_lpn_stat = 0 \n";

        DataRow brwLpnRow = masterDaoHelper.selectOne(sql, row);
        BusinessAssertion.isNotNull(brwLpnRow,
                messageHelper.getAsFormat("wms.msg.2398", new Object[]{lpn, brwCode}));

        return brwLpnRow;
    }

    /**
     * Description :分析扫码匹配分套盘码或者单序列号码 *
     */
    private void analysisLpnQrcode(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_qrcode", params.getString("lpn_qrcode"));
        checkParams.setString("org_code", params.getString("org_code"));
        // 获取托盘码
        String lpn = bsIdQrcodeService.getLpn(params);
        params.setString("lpn", lpn);
        // When the client already sent both scan_lpn and scan_lpn_type, they are kept and no
        // classification is done.
        if (params.existsAndNotEmpty("scan_lpn") && params.existsAndNotEmpty("scan_lpn_type")) {
            return;
        }

        // 默认为扫码单序列托盘码
        params.setInt("scan_lpn_type", 1);
        params.setString("scan_lpn", lpn);
        if (bsLpnCommonService.isPackLpn(lpn)) {
            // 如果是套盘码 先检查当前的套盘码
            params.setInt("scan_lpn_type", 2);
            bsLpnCommonService.checkPackLpn(lpn, params.getString("org_code"));
        }
    }


    /**
     * Description :获得保存行数据的仓库和货位 *
     */
    private void setStorelocCode(DataRow row) {
        // row must carry org_code, brw_code and seq. Finding no pending pallet for that seq leaves
        // store_code and storeloc_code as empty strings.
        String sql = "select store_code,a.out_storeloc_code storeloc_code from wms_brw_lpn a \n" +
                "inner join bs_lpn_stock b on a.lpn_id = b.lpn_id \n" +
                "where a.org_code=:org_code and a.brw_code=:brw_code and a.seq =:seq and a.brw_lpn_stat = 0 \n";
        DataRow recLocRow = masterDaoHelper.selectOne(sql, row);
        row.setString("store_code", DataRowUtils.getStringOrDef(recLocRow, "store_code", ""));
        row.setString("storeloc_code", DataRowUtils.getStringOrDef(recLocRow, "storeloc_code", ""));
    }


    /**
     * Description :保存bs_mtrl_opt_fg表*
     */
    private void saveBsMtrlOptFgDto(DataRow params, long oldOptTimes) {
        // 更新或者新增 bs_mtrl_opt_fg 表数据
        if (oldOptTimes == 0) {
            // 新增
            DataRow insertRow = BsUtils.deepCopyColumnValueRow(params, "org_code", "mtrl_code");
            insertRow.setString("ref_code", params.getString("brw_code"));
            insertRow.setInt("opt_times", 1);
            masterDaoHelper.insertTable("bs_mtrl_opt_fg", insertRow);
        } else {
            // 更新
            DataRow updRow = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updRow, params, "org_code", "mtrl_code");
            updRow.setObject("old_ref_code", params.getString("brw_code"));
            updRow.setObject("old_opt_times", oldOptTimes);
            updRow.setObject("opt_times", oldOptTimes + 1);
            masterDaoHelper.updateTable("bs_mtrl_opt_fg", updRow);
        }
    }

    // 查询物料操作次数
    private long getMtrlOptFgOptTimes(DataRow params) {
        // Counts operations per organization, order and material. A missing row reads as 0, which
        // saveBsMtrlOptFgDto treats as "insert".
        String sql = "select mtrl_code,opt_times from bs_mtrl_opt_fg \n" +
                "where org_code=:org_code and ref_code=:brw_code and mtrl_code=:mtrl_code \n";
        DataRow oneRow = masterDaoHelper.selectOne(sql, params);
        return oneRow == null ? 0 : oneRow.getLong("opt_times");
    }

    /**
     * rownum is the 1-based position of the first row in lastDataTable whose material equals val.
     * Example: materials [M1, M2, M3] with val M3 give rownum 3. The cache's first row is removed,
     * and the matched row, with rownum and transfer-out location set, is appended. With no match
     * the cache is left as it is.
     */
    private void setRowNum(DataTable cacheDataTable, DataTable lastDataTable, String val) {
        int rownum = 1;
        for (DataRowImpl row : lastDataTable.getRows()) {
            // 如果行数相同物料
            if (!row.getString("mtrl_code").equals(val)) {
                // 设置下一行的 rownum 数量
                rownum += 1;
            } else {
                // 移除第一行数据
                cacheDataTable.remove(0);
                // 设置 rownum 匹配本次检查的物料
                row.setString("rownum", String.valueOf(rownum));
                // 获取转出货位
                setStorelocCode(row);
                // 重新添加
                cacheDataTable.add(row);
                break;
            }
        }
    }

    // [bs]公共参数：检查人员物料编辑（盘点和借调相关）-  echo_模块-公共参数
    private boolean isCheckUserMtrlPower(DataRow params) {
        // Only the existence of the key triggers the lookup. The org code is passed with the
        // a-prefix, and the user code is empty when no user is set.
        if (params.exists(MTRL_POWER_KEY)) {
            DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(params, "org_code");
            String userCode = requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode();
            checkMtrlPowerParams.setString("auser_code", userCode);
            checkMtrlPowerParams.setInt("auser_ctl_item", getAuserCtlItemKey());
            return bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
        }
        return false;
    }

    /**
     * Control item 2 is the same value the getBackMtrlData SQL filter matches in user_ctl_range.
     */
    private int getAuserCtlItemKey() {
        return 2;
    }

    private String getUserCode() {
        return requestHelper.getUser() != null ? requestHelper.getUser().getUserCode() : "";
    }

    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

}
