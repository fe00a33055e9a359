/*
 * Validates and records the return of issued material, identified by an LPN and its issue record,
 * back into stock. The check entry points (checkByThird, checkBeforeSave and the checkStep*
 * methods) read bs_mn_lpn, bs_lpn_stock, document, QC and strategy data. They throw
 * BusinessException on any rule breach and write derived keys into the caller's DataRow: lpn_id,
 * mtrl_code, back_to_store_code, max_back_qty, overbk_qty, in_qc_stat and phase data. saveByLpn
 * then copies that row, fills defaults in setSaveParamsAttr, optionally notifies MES, and follows
 * either the zero-quantity or the positive-quantity path to update stock, the issue record, LPN
 * and SN trees, documents, queues, transfers, storage-location binding and logs. Update rows pair
 * each changed column with an old_ value and carry the row key as an old_ column. The update
 * methods hand their update rows to the log methods through the transient keys stock_update_row
 * and mn_lpn_update_row, which are removed once the log is written.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.allotmanage.WmsAllotForRntService;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnMpCountService;
import com.renvevex.ims.common.service.wms.mompmanage.WmsMoCommonService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocBindService;
import com.renvevex.ims.common.service.wms.romanage.WmsQueueCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.romanage.WmsThirdService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 退料公共类
 */
public class WmsBackLpnCommonService extends BaseService {

    @Autowired
    private WmsBackQueueAndVmStoreService wmsBackQueueAndVmStoreService;
    @Autowired
    private WmsQueueCommonService wmsQueueCommonService;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private BsLpnStockService bsLpnStockService;
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private WmsStrategyService wmsStrategyService;
    @Autowired
    private WmsMsdManageService wmsMsdManageService;
    @Autowired
    private WmsBackCommonService wmsBackCommonService;
    @Autowired
    private WmsMnMpCountService wmsMnMpCountService;
    @Autowired
    private WmsMoCommonService wmsMoCommonService;
    @Autowired
    private WmsAllotForRntService wmsAllotForRntService;
    @Autowired
    private WmsThirdService wmsThirdService;
    @Autowired
    private WmsStorelocBindService wmsStorelocBindService;
    @Autowired
    private FormatHelper formatHelper;
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    /** 扫码时是否校验当前子件用户-物料管控权限 */
    public static final String IS_CHECK_USER_MTRL_POWER_BY_BACK = "is_check_user_mtrl_power_by_back";
    /** 按序列LPN退料 */
    public static final String IS_BACK_BY_SEQ_LPN = "is_back_by_seq_lpn";
    /** 按物料退料 */
    public static final String IS_BACK_BY_MTRL = "is_back_by_mtrl";
    /** 非IMS执行退料 */
    public static final String IS_NOT_IMS_BACK = "is_not_ims_back";
    /** 物料来料检结果是否已确认 */
    public static final String CONFIRM_LPN_MN_QC = "confirm_lpn_mn_qc";
    /** 是否物料码 */
    public static final String IS_MTRL_CODE = "is_mtrl_code";

    /**
     * 退料校验(接口调用)
     */
    public DataRow checkByThird(DataRow params) {
        // Third-party validation entry. The a-prefixed inputs are required first. A second,
        // unprefixed row is then built, completed from the stored issue record and run through
        // checkBeforeSave and the custom interface hook. That enriched row is returned, and
        // saveByThird is meant to receive it as its params.
        checkHelper.checkParams(params, new String[] {"amn_inc", "aback_qty", "ais_bind_storeloc",
                "askip_back_check", "askip_msd_check"}, 3L);
        // Defaults the store-permission flag to "n" only when the caller left it out or empty, so
        // an explicit caller value is kept.
        if (params.notExistsOrIsEmpty("check_user_store_power")) {
            params.setString("check_user_store_power", "n");
        }
        //去除参数前面的a
        DataRow checkParams = BsUtils.removeColumnCodePrefixA(params, new String[] {"mn_inc",
                "back_qty", "skip_back_check", "skip_msd_check"});
        // Optional a-prefixed fields are copied with a blank default, so each key exists in
        // checkParams. Later checks test existsAndNotEmpty, so a blank value behaves like an
        // absent one.
        checkParams.setString("ext_lpn", getStringOrDefaultBlank(params, "aext_lpn"));
        checkParams.setString("ais_bind_storeloc", getStringOrDefaultBlank(params, "ais_bind_storeloc"));
        checkParams.setString("storeloc_code", getStringOrDefaultBlank(params, "astoreloc_code"));
        checkParams.setString("back_to_store_code", getStringOrDefaultBlank(params, "aback_to_store_code"));
        // sn_list is copied only when non-null, so checkBeforeSave runs the serial-number checks
        // only when the caller actually sent serial numbers.
        if (params.existsAndNotNull("asn_list")) {
            checkParams.setObject("sn_list", params.getObject("asn_list"));
        }
        // An explicit skip flag from the caller is copied here, before the lpn_type 2 branch
        // below, so that branch does not overwrite it.
        if (params.exists("askip_ext_lpn_check")) {
            checkParams.setString("skip_ext_lpn_check", params.getString("askip_ext_lpn_check"));
        }
        // The issue record is found from checkParams (mn_inc), and the stock row is then found
        // from that issue record, so both rows describe the same LPN.
        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", checkParams, 1L);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1L);
        // When the stock row has lpn_type 2 and the caller sent ext_lpn as an empty value, the
        // stored ext_lpn is reused. The ext-LPN scan check is then skipped unless the caller chose
        // otherwise.
        if (2 == bsLpnStockRow.getInt("lpn_type") && checkParams.existsAndIsEmpty("ext_lpn")) {
            checkParams.setString("ext_lpn", bsLpnStockRow.getString("ext_lpn"));
            if (checkParams.notExists("skip_ext_lpn_check")) {
                checkParams.setString("skip_ext_lpn_check", "y");
            }
        }
        // Only non-blank values are copied, so org_code, mn_code, lpn and lpn_id come from the
        // stored issue record whenever it holds them, and override what the caller sent.
        BsUtils.copyNotBlankValue(bsMnLpnRow, checkParams, new String[] {"org_code", "mn_code", "lpn", "lpn_id"});
        // Built-in checks run before the interface hook, so the hook sees the fully enriched row.
        // Source 32 identifies this third-party path to the interceptor.
        checkBeforeSave(checkParams);
        checkByLpnApi(checkParams, 32);
        return checkParams;
    }


    /**
     * 退料保存(接口调用)
     * @param params params
     */
    @MasterTransactional
    public void saveByThird(DataRow params) {
        // Only opt_src_type is required here. All other keys are expected to be in params already,
        // typically the row returned by checkByThird.
        checkHelper.checkParams(params, new String[] {"opt_src_type"}, 3L);
        //退料保存
        saveByLpnAndApi(params, 32);
    }

    /**
     * 退料校验的接口拦截
     */
    public void checkByLpnApi(DataRow params, int mtrlMpTableSrc) {
        // The interceptor call is wrapped by checkHelper.checkCustomInterfaceCall. mtrlMpTableSrc
        // is forwarded unchanged.
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsCheckForBackMtrlApi(params, mtrlMpTableSrc));
    }

    /**
     * 退料保存并调用保存的接口拦截
     * @param params params
     */
    @MasterTransactional
    public void saveByLpnAndApi(DataRow params, int mtrlMpTableSrc) {
        // The save runs before the hook, so the interceptor receives params after saveByLpn has
        // written evt_code into them. Both calls sit in the same @MasterTransactional method.
        saveByLpn(params);
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForBackMtrlApi(params, mtrlMpTableSrc));
    }

    @MasterTransactional
    public void saveByLpn(DataRow params) {
        // The save works on a copy of the entries (saveParams), so the many derived keys added
        // during the save stay off the caller's row. Only evt_code is written to both rows.
        DataRow saveParams = DataRowImpl.create();
        saveParams.addAll(params);
        // Both rows are loaded from the saved data, not taken from the caller, so updates start
        // from the stored state.
        DataRow bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", saveParams, 1L);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1L);
        // An explicit aevt_code wins. Otherwise stock qlty_stat 2 selects EVT_WMS00049, and any
        // other value selects EVT_WMS00060. The code goes on params, the row the save interceptor
        // receives. saveParams was filled before this; it takes an explicit code too, and
        // otherwise gets its own default in setSaveParamsAttr.
        if (params.existsAndNotEmpty("aevt_code")) {
            params.setString("evt_code", params.getString("aevt_code"));
            saveParams.setString("evt_code", params.getString("aevt_code"));
        } else {
            if (2 == bsLpnStockRow.getInt("qlty_stat")) {
                params.setString("evt_code", "EVT_WMS00049");
            } else {
                params.setString("evt_code", "EVT_WMS00060");
            }
        }
        // Read before setSaveParamsAttr. That method does not touch IS_NOT_IMS_BACK, so the flag
        // means the same thing in every later step.
        boolean isNotImsBack = isNotImsBack(saveParams);
        // Fills in_qc_stat, opt_src_type, ais_ng_bak, evt_code, trx_type, erp_trx_type,
        // back_to_store_code and init_in_store_code. Every later step reads these values from
        // saveParams.
        setSaveParamsAttr(saveParams, bsMnLpnRow, bsLpnStockRow);
        // The MES offline, feeder-unbind and mixed-LPN split calls can change the issue and stock
        // rows. Both rows are therefore read again after them, so the zero and positive branches
        // compare against current values.
        if (!isNotImsBack) {
            //通知MES下线物料
            saveByMesDownMtrl(saveParams, bsMnLpnRow);
            saveByMesFeederUnbind(saveParams, bsMnLpnRow);
            //重新获取
            bsMnLpnRow = checkHelper.checkData("bs_mn_lpn", saveParams, 1L);
            bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1L);
        }
        //退料数量为0时保存
        saveByBackQtyEqualZero(saveParams, bsMnLpnRow, bsLpnStockRow);
        //退料数量大于0时保存
        saveByBackQtyGreaterZero(saveParams, bsMnLpnRow, bsLpnStockRow);

        // The lock check runs after all writes and uses the caller's params for org_code and
        // lpn_id. It raises wms.msg.2083 with the stock-take code when getLpnLockInfo reports
        // is_lock "y".
        checkLpnIdIsTsLock(params);
    }

    /**
     * 批量取消时修改lpn树的变化
     * 1、修改父件树
     * 2、去除可能存在过的子LPN外出状态的
     * 3、提升取消LPN的子LPN到树的一级
     */
    @MasterTransactional
    public void saveLpnTreeChangeByBatchCancel(String orgCode,String extLpn){
        //1、修改父件树
        DataRow drExtLpnTree = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
        // The pack is re-linked only when bs_lpn_tree gives it a parent (ext_lpn).
        // addOrUpdatePackRelationToBsLpnTree receives only org_code and lpn, and the old parent's
        // relation is then deleted when it has become empty.
        if (drExtLpnTree != null && drExtLpnTree.existsAndNotEmpty("ext_lpn")) {
            String oldExtLpn = drExtLpnTree.getString("ext_lpn");
            DataRow changeTreeParams = DataRowImpl.create()
                    .setString("org_code", orgCode)
                    .setString("lpn", extLpn);

            bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(changeTreeParams);

            //删除空的包装关系
            bsLpnCommonService.deletePackRelationWhenEmpty(orgCode, oldExtLpn);
        }
        //2、去除可能存在过的子LPN外出状态的
        removeLpnOutStatExtLpnWhenExtLpnInStock(orgCode, extLpn);

        //3、提升取消LPN的子LPN到树的一级
        DataRow queryChildParams = DataRowImpl.create()
                .setString("org_code", orgCode)
                .setString("ext_lpn", extLpn);

        // Each direct child of the cancelled pack is passed with ext_lpn set to null. An empty
        // child table makes the loop a no-op.
        DataTable dsChildLpnTree = bsLpnCommonService.getNextChildTreeNodeForCurrentNode(queryChildParams);
        dsChildLpnTree.forEach(drChildLpnTree ->{
            DataRow topLpnParams = DataRowImpl.create()
                    .setString("org_code", orgCode)
                    .setString("lpn", drChildLpnTree.getString("lpn"))
                    .setNull("ext_lpn");
            bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(topLpnParams);
        });

    }

    /**
     * Clears the pack code on sequence LPNs (lpn_type 1) whose issue record has lpn_out_stat 1 and
     * whose stock row has loc_stat 2 and still points at extLpn, limited to issues whose
     * mn_out_date falls in the server-time window.
     */
    private void removeLpnOutStatExtLpnWhenExtLpnInStock(String orgCode,String extLpn){
        String sql = "select b.mn_code, b.mn_src_type, b.lpn, a.lpn_id, a.ext_lpn  \n" +
                "from bs_lpn_stock a\n" +
                "inner join bs_mn_lpn b on b.lpn_id = a.lpn_id \n" +
                "where a.org_code = :org_code and b.lpn_out_stat = 1 and a.lpn_type = 1 \n" +
                " and a.ext_lpn = :ext_lpn \n" +
                " and a.loc_stat = 2 and b.mn_out_date between :before_date and :after_date ";

        // The window spans from beforeOfDay(server time, 180) to afterOfDay(server time, 1). The
        // same bounds are used by the other issue-date queries in this class.
        DataRow queryParams = DataRowImpl.create()
                .setString("org_code", orgCode)
                .setString("ext_lpn", extLpn)
                .setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180))
                .setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataTable dsMnLpnByCurExtLpn = masterDaoHelper.select(sql, queryParams);

        // One bs_lpn_stock update per row found. The update is keyed by old_lpn_id together with
        // old_ext_lpn, so a row whose pack code has changed meanwhile is not matched.
        dsMnLpnByCurExtLpn.forEach(drMnLpn ->{
            DataRow updateMnLpnStock = DataRowImpl.create()
                    .setObject("old_lpn_id", drMnLpn.getObject("lpn_id"))
                    .setObject("old_ext_lpn", drMnLpn.getObject("ext_lpn"))
                    .setNull("ext_lpn");
            masterDaoHelper.updateTable("bs_lpn_stock", updateMnLpnStock);
        });

    }

    /**
     * 是否包材
     */
    public boolean isPackMtrl(DataRow drLpnStock) {
        // A pack-material LPN is one of lpn_type 2 whose own lpn equals its ext_lpn. The update
        // methods and checkLpnByBillBadBack repeat the same test inline.
        String curNotCheckedLpn = drLpnStock.getString("lpn");
        String curNotCheckedExtLpn = drLpnStock.getString("ext_lpn");
        int lpnType = drLpnStock.getInt("lpn_type");
        return 2 == lpnType && curNotCheckedLpn.equals(curNotCheckedExtLpn);
    }

    private boolean isNotImsBack(DataRow params) {
        // Only the literal "y" marks a non-IMS return. Any other value, an empty value or a
        // missing key means IMS handles it.
        return params.existsAndNotEmpty(IS_NOT_IMS_BACK) && "y".equals(params.getString(IS_NOT_IMS_BACK));
    }

    /**
     * 是否不良退料来源
     */
    public boolean isSrcBadBack(DataRow params) {
        // opt_src_type 44 or 21 counts as a bad-material return source. A missing or empty value
        // gives false.
        if (params.existsAndNotEmpty("opt_src_type")) {
            int optSrcType = params.getInt("opt_src_type");
            return 44 == optSrcType || 21 == optSrcType;
        }
        return false;
    }


    /**
     * The lock query is built from the caller's org_code and lpn_id under a-prefixed keys.
     */
    private void checkLpnIdIsTsLock(DataRow params) {
        DataRow checkParams = DataRowImpl.create()
                .setString("aorg_code", params.getString("org_code"))
                .setString("alpn_id", params.getString("lpn_id"));
        DataRow checkResult = wmsTsHdCustomService.getLpnLockInfo(checkParams);
        if (checkResult.existsAndNotEmpty("is_lock") && "y".equals(checkResult.getString("is_lock"))) {
            String message = messageHelper.getAsFormat("wms.msg.2083", getLpnOrLotnoOrMtrlTip(params), checkResult.getString("ts_code"));
            throw new BusinessException(message);
        }
    }

    /**
     * 退料数量大于0时保存
     */
    private void saveByBackQtyGreaterZero(DataRow saveParams, DataRow bsMnLpnRow, DataRow bsLpnStockRow) {
        // Order matters in this branch. The stock and issue-record updates leave stock_update_row
        // and mn_lpn_update_row in saveParams for addBsLog at the end of step 10. Step 2 also
        // copies the new in_store_code into bsMnLpnRow, which steps 10 to 12 read.
        if (NumberUtils.equal(saveParams.getNumeric("back_qty"), BigDecimal.ZERO)) {
            return;
        }
        //1:更新物料条码信息(bs_lpn_stock)
        updateBsLpnStockByGreaterZero(saveParams, bsLpnStockRow);
        //2:更新LPN信息(bs_mn_lpn)
        updateBsMnLpnByGreaterZero(saveParams, bsMnLpnRow);
        //3：更新LPN树信息
        updateBsLpnTreeData(saveParams);
        //4：更新sn树（bs_mn_sn_tree）
        deleteMnSnTreeAndAddSnTree(saveParams, bsMnLpnRow);

        //5、更新生产建议消耗数
        updateMesMoMtrlLdDtoByGreaterZero(saveParams);
        // A non-IMS return only refreshes the production order. The IMS path updates BOM control,
        // wms_mn, order material location and the order body, and each of these returns early when
        // the document source is not its own kind.
        boolean isNotImsBack = isNotImsBack(saveParams);
        if (isNotImsBack) {
            //6更新生产单据信息和日志
            updateBsMoAndDocLogByNotIms(saveParams, bsMnLpnRow);
        } else {
            //6：更新BOM管制信息及日志
            updateBsMnMtrlAndOptsByMn(saveParams, bsMnLpnRow);
            //7：更新生产单据和日志
            updateWmsMnAndDocLog(saveParams, bsMnLpnRow);
            //8、更新生产单物料储位信息
            updateBsMoMtrllocForFblCmp(bsMnLpnRow);
            //9：更新生产单据-表体和日志
            updateBsMoDtoAndDocLog(saveParams, bsMnLpnRow);
        }
        //10:更新队列表数据和物料事务表数据及日志
        addBsQueueAndMtrlTranAndLog(saveParams, bsMnLpnRow);
        //11：退料到仓库与初始入库仓库不同时调用移仓
        saveByAllot(saveParams, bsMnLpnRow);

        //12、绑定默认储位
        saveByStorelocBind(saveParams, bsMnLpnRow);
    }

    /**
     * Looks up the newest mes_mo_mtrl_ld row (highest ld_inc) for this mn_inc inside the
     * server-time window. Nothing happens when there is none.
     */
    private void updateMesMoMtrlLdDtoByGreaterZero(DataRow saveParams) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("mn_inc", saveParams.getObject("mn_inc"));
        checkParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        checkParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

        StringBuilder query = new StringBuilder();
        query.append("select ld_inc,tf_mod_qty,mod_used_qty,used_qty,remain_qty \n");
        query.append("from mes_mo_mtrl_ld \n");
        query.append("where ld_inc=(select max(ld_inc) from mes_mo_mtrl_ld where mn_inc=:mn_inc and ld_date between :before_date and :after_date) \n");
        query.append("and ld_date between :before_date and :after_date\n");
        DataRow oneRow = masterDaoHelper.selectOne(query.toString(), checkParams);

        if (oneRow == null) {
            return;
        }

        BigDecimal backQty = saveParams.getNumeric("back_qty");
        BigDecimal overbkQty = saveParams.getNumeric("overbk_qty");

        DataRow updRow = DataRowImpl.create();
        updRow.setObject("tf_mod_qty", BigDecimal.ZERO);
        updRow.setObject("old_tf_mod_qty", oneRow.getObject("tf_mod_qty"));
        // mod_used_qty = used_qty + remain_qty + overbk_qty - back_qty, and tf_mod_qty is reset to
        // zero. Example: used 10, remain 5, overbk 2, back 8 gives 9.
        BigDecimal modUsedQty = NumberUtils.subtract(NumberUtils.add(new BigDecimal[] {oneRow.getNumeric("used_qty"),
                oneRow.getNumeric("remain_qty"), overbkQty}), backQty);
        updRow.setObject("mod_used_qty", modUsedQty);
        updRow.setObject("old_mod_used_qty", oneRow.getObject("mod_used_qty"));

        updRow.setObject("old_ld_inc", oneRow.getObject("ld_inc"));
        masterDaoHelper.updateTable("mes_mo_mtrl_ld", updRow);


    }


    @SuppressWarnings("DuplicatedCode")
    private void updateBsMoAndDocLogByNotIms(DataRow saveParams, DataRow bsMnLpnRow) {
        // Only production-order (mo) sources are handled. The bs_mo row is read inside the
        // server-time window.
        if (!isSrcMo(bsMnLpnRow)) {
            return;
        }
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", bsMnLpnRow.getString("org_code"));
        queryParams.setString("mo_code", bsMnLpnRow.getString("mn_code"));
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        DataRow bsMoRow = checkHelper.checkData("bs_mo", queryParams, 1L);
        bsMoRow.getInt("mo_mp_stat");
        int oldMtrlMpStat = bsMoRow.getInt("mtrl_mp_stat");
        DataRow updMoRow = new DataRowImpl();
        DataRow inParams = BsUtils.addColumnCodePrefixA(bsMoRow, new String[] {"org_code", "mo_code", "phase_code"});
        // mtrl_mp_stat is recomputed by bsGetMtrlMpStatForNotIms from the a-prefixed org_code,
        // mo_code and phase_code. It is written only when the value differs from the stored one.
        DataRow mpStatResult = wmsMoCommonService.bsGetMtrlMpStatForNotIms(inParams);
        int newMtrlMpStat = mpStatResult.getInt("mtrl_mp_stat");
        if (oldMtrlMpStat != newMtrlMpStat) {
            updMoRow.setObject("mtrl_mp_stat", newMtrlMpStat);
            updMoRow.setObject("old_mtrl_mp_stat", bsMoRow.getObject("mtrl_mp_stat"));
        }
        //需要入库时更新入库状态
        if (0 != bsMoRow.getInt("rcv_type")) {
            int rcvStat = bsMoRow.getInt("rcv_stat");
            String sql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mo_code and lpn_out_stat=1 and is_rcv='n' ";
            if (!masterDaoHelper.hasData(sql, queryParams)) {
                rcvStat = 2;
            }
            if (rcvStat != bsMoRow.getInt("rcv_stat")) {
                updMoRow.setObject("rcv_stat", rcvStat);
                updMoRow.setObject("old_rcv_stat", bsMoRow.getObject("rcv_stat"));
            }
            // rcv_bdate is cleared only when the resulting status is 0. This can happen only when
            // the stored status was 0 and unreceived issues remain.
            if (bsMoRow.existsAndNotNull("rcv_bdate") && 0 == rcvStat) {
                updMoRow.setNull("rcv_bdate");
                updMoRow.setObject("old_rcv_bdate", bsMoRow.getObject("rcv_bdate"));
            }
            if (bsMoRow.notExistsOrIsNull("rcv_edate") && 2 == rcvStat) {
                updMoRow.setObject("rcv_edate", masterDaoHelper.getServerDateTime());
                updMoRow.setObject("old_rcv_edate", bsMoRow.getObject("rcv_edate"));
            }
            if (bsMoRow.existsAndNotEmpty("rcv_edate") && 2 != rcvStat) {
                updMoRow.setNull("rcv_edate");
                updMoRow.setObject("old_rcv_edate", bsMoRow.getObject("rcv_edate"));
            }
        }
        // With nothing changed, neither the document log nor the bs_mo update is written.
        if (updMoRow.isEmpty()) {
            return;
        }
        //单据日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", bsMoRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
        bsLogDto.getBody().setString("doc_code", bsMoRow.getString("mo_code"));
        bsLogDto.getBody().setInt("doc_src_type", 3);
        DataRow otherRow = bsLogDto.add("bs_mo");
        otherRow.addAll(updMoRow);
        bsService.insertBsDocLog(bsLogDto);
        updMoRow.setObject("old_org_code", bsMoRow.getObject("org_code"));
        updMoRow.setObject("old_mo_code", bsMoRow.getObject("mo_code"));
        masterDaoHelper.updateTable("bs_mo", updMoRow);
    }

    private void updateBsMoMtrllocForFblCmp(DataRow bsMnLpnRow) {
        // Only production-order sources. All other documents skip the material-location refresh.
        if (!isSrcMo(bsMnLpnRow)) {
            return;
        }

        wmsMoCommonService.updateBsMoMtrllocForFblCmp(bsMnLpnRow);
    }

    @SuppressWarnings("DuplicatedCode")
    private void updateBsMoDtoAndDocLog(DataRow saveParams, DataRow bsMnLpnRow) {
        // Skipped for non-order sources and when is_update_mo is "n". mo_code is written into the
        // shared saveParams before the call, so it stays there for later steps.
        if (!isSrcMo(bsMnLpnRow)) {
            return;
        }
        if ("n".equals(getStringOrDefaultBlank(saveParams, "is_update_mo"))) {
            return;
        }
        saveParams.setString("mo_code", bsMnLpnRow.getString("mn_code"));
        wmsMoCommonService.updateBsMoDtoAndDocLogForBack(saveParams);

    }

    @SuppressWarnings("DuplicatedCode")
    private void updateWmsMnAndDocLog(DataRow saveParams, DataRow bsMnLpnRow) {
        // Only non-order documents (wms_mn) are handled here. Orders go through
        // updateBsMoDtoAndDocLog instead.
        if (isSrcMo(bsMnLpnRow)) {
            return;
        }
        // The window dates are written into bsMnLpnRow itself, because that row serves as the SQL
        // parameter row (org_code, mn_code, dates) below. The shared row keeps these keys for
        // later steps.
        bsMnLpnRow.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        bsMnLpnRow.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

        DataRow checkRow = DataRowImpl.create();
        checkRow.setString("pmn_code", saveParams.getString("mn_code"));
        checkRow.setString("org_code", saveParams.getString("org_code"));
        DataRow wmsMnRow = checkHelper.checkData("wms_mn", checkRow, 1L);
        int pmnMpStat;
        //计算单据(wms_mn)物料配套状态
        if (1 == saveParams.getInt("pmn_type")) {
            if (2 == wmsMnRow.getInt("pmn_mp_stat")) {
                pmnMpStat = getPmnMpStatByMnProd(saveParams);
            } else if (0 == wmsMnRow.getInt("pmn_mp_stat")) {
                pmnMpStat = 0;
            } else {
                String sql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mn_code and mn_out_date between :before_date and :after_date group by mn_code having sum(lpn_init_qty-bk_qty)>0";
                if (masterDaoHelper.hasData(sql, bsMnLpnRow)) {
                    pmnMpStat = 1;
                } else {
                    pmnMpStat = 0;
                }
            }
        } else {
            // For other pmn_type values the status comes from bs_mn_mtrl. It is 2 when no line has
            // audit_uncmp_qty > 0, 1 when some line has audit_cmp_qty > 0, and 0 otherwise.
            String sql = "select 1 from bs_mn_mtrl where org_code=:org_code and mn_code=:mn_code and audit_uncmp_qty>0";
            if (!masterDaoHelper.hasData(sql, bsMnLpnRow)) {
                pmnMpStat = 2;
            } else {
                sql = "select 1 from bs_mn_mtrl where org_code=:org_code and mn_code=:mn_code and audit_cmp_qty>0";
                if (masterDaoHelper.hasData(sql, bsMnLpnRow)) {
                    pmnMpStat = 1;
                } else {
                    pmnMpStat = 0;
                }
            }
        }
        DataRow updRow = DataRowImpl.create();
        //单据物料配套状态
        if (pmnMpStat != wmsMnRow.getInt("pmn_mp_stat")) {
            if (2 == wmsMnRow.getInt("pmn_mp_stat")) {
                updRow.setObject("pmn_mp_stat", pmnMpStat);
                updRow.setObject("old_pmn_mp_stat", wmsMnRow.getObject("pmn_mp_stat"));
            } else if (1 == wmsMnRow.getInt("pmn_mp_stat") && 0 == pmnMpStat) {
                updRow.setObject("pmn_mp_stat", pmnMpStat);
                updRow.setObject("old_pmn_mp_stat", wmsMnRow.getObject("pmn_mp_stat"));
            }
        }
        // The dates follow the computed status even when the status itself is not written.
        // pmn_mp_bdate is cleared for 0, and pmn_mp_edate is cleared for any value other than 2.
        if (wmsMnRow.existsAndNotNull("pmn_mp_bdate") && 0 == pmnMpStat) {
            updRow.setNull("pmn_mp_bdate");
            updRow.setObject("old_pmn_mp_bdate", wmsMnRow.getObject("pmn_mp_bdate"));
        }
        if (wmsMnRow.existsAndNotNull("pmn_mp_edate") && 2 != pmnMpStat) {
            updRow.setNull("pmn_mp_edate");
            updRow.setObject("old_pmn_mp_edate", wmsMnRow.getObject("pmn_mp_edate"));
        }

        //需要入库时更新入库状态
        if (0 != wmsMnRow.getInt("rcv_type")) {
            int rcvStat = wmsMnRow.getInt("rcv_stat");
            String sql = "select 1 from bs_mn_lpn where org_code=:org_code and mn_code=:mn_code and lpn_out_stat=1 and is_rcv='n' ";
            if (!masterDaoHelper.hasData(sql, bsMnLpnRow)) {
                rcvStat = 2;
            }
            if (rcvStat != wmsMnRow.getInt("rcv_stat")) {
                updRow.setObject("rcv_stat", rcvStat);
                updRow.setObject("old_rcv_stat", wmsMnRow.getObject("rcv_stat"));
            }
            if (wmsMnRow.existsAndNotNull("rcv_bdate") && 0 == rcvStat) {
                updRow.setNull("rcv_bdate");
                updRow.setObject("old_rcv_bdate", wmsMnRow.getObject("rcv_bdate"));
            }
            if (wmsMnRow.notExistsOrIsNull("rcv_edate") && 2 == rcvStat) {
                updRow.setObject("rcv_edate", masterDaoHelper.getServerDateTime());
                updRow.setObject("old_rcv_edate", wmsMnRow.getObject("rcv_edate"));
            }
            if (wmsMnRow.existsAndNotEmpty("rcv_edate") && 2 != rcvStat) {
                updRow.setNull("rcv_edate");
                updRow.setObject("old_rcv_edate", wmsMnRow.getObject("rcv_edate"));
            }
        }
        //没有需要更新的字段时不更新单据
        if (updRow.isEmpty()) {
            return;
        }
        // Unlike the order path, the table is updated before the log. The log copies updRow after
        // the old_org_code and old_pmn_code keys were added, so the log includes them.
        updRow.setObject("old_org_code", wmsMnRow.getObject("org_code"));
        updRow.setObject("old_pmn_code", wmsMnRow.getObject("pmn_code"));
        masterDaoHelper.updateTable("wms_mn", updRow);
        //单据日志
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", bsMnLpnRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
        bsLogDto.getBody().setString("doc_code", bsMnLpnRow.getString("mn_code"));
        bsLogDto.getBody().setInt("doc_src_type", 1);
        DataRow otherRow = bsLogDto.add("wms_mn");
        otherRow.addAll(updRow);
        bsService.insertBsDocLog(bsLogDto);
    }

    /**
     * 当生产单据为生产单时,计算单据配套状态
     * 根据组件行的情况进行判断,如果某一行未完全配套,则单据未完全配套.其余情况为单据完全配套
     * @param saveParams saveParams
     * @return mp_stat 配套状态
     */
    private int getPmnMpStatByMnProd(DataRow saveParams) {
        // Starts at 0, becomes 1 once any line has out_qty > 0, and becomes 2 when no line is
        // short. An empty line table therefore yields 2.
        int pmnMpStat = 0;
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", saveParams.getString("org_code"));
        checkParams.setString("mn_code", saveParams.getString("mn_code"));
        DataTable mtrlDtTable = wmsMnMpCountService.getWmsMnMpMtrlDtTable(checkParams);
        boolean hasNotSuccessRow = false;
        DataRow notSuccessRow = CaseSensitiveDataRowImpl.create();

        if (wmsStrategyService.isPointMtrlNeed(saveParams)) {
            // With point-material need, a line is short when mn_qty - out_qty > 0. Example: lines
            // (10 issued 10) and (5 issued 3) leave the second short, so the result is 1.
            for (DataRowImpl row : mtrlDtTable.getRows()) {
                BigDecimal mnQty = row.getNumeric("mn_qty");
                BigDecimal outQty = row.getNumeric("out_qty");
                if (NumberUtils.greater(outQty, BigDecimal.ZERO)) {
                    pmnMpStat = 1;
                }
                BigDecimal thisPosMnQty = mnQty.subtract(outQty);
                if (thisPosMnQty.compareTo(BigDecimal.ZERO) > 0) {
                    hasNotSuccessRow = true;
                    notSuccessRow.setString(BsUtils.getKey(row, new String[] {"main_code", "mtrl_code"}), "y");
                }
            }
            if (!hasNotSuccessRow) {
                pmnMpStat = 2;
            }
        } else {

            // Otherwise a line is short when its BOM-derived total tn_qty_s exceeds out_main_qty.
            // Example: tn_qty_s 12 against out_main_qty 12 is not short.
            for (DataRowImpl row : mtrlDtTable.getRows()) {
                //领料用量
                row.getNumeric("mn_qty");
                //已出库数量
                BigDecimal outQty = row.getNumeric("out_qty");
                if (NumberUtils.greater(outQty, BigDecimal.ZERO)) {
                    pmnMpStat = 1;
                }
                //BOM消耗数量*单据数量计算出的领料总数量
                BigDecimal tnQtys = row.getNumeric("tn_qty_s");
                //需求出库数量
                BigDecimal mainOutQty = row.getNumeric("out_main_qty");
                //领料总数量大于需求出库数量时未完全配套
                if (tnQtys.compareTo(mainOutQty) > 0) {
                    hasNotSuccessRow = true;
                    notSuccessRow.setString(BsUtils.getKey(row, new String[] {"main_code", "mtrl_code"}), "y");
                }

            }
            if (!hasNotSuccessRow) {
                pmnMpStat = 2;
            }
        }
        return pmnMpStat;
    }

    /**
     * 更新BOM管制信息及日志
     */
    @SuppressWarnings("DuplicatedCode")
    private void updateBsMnMtrlAndOptsByMn(DataRow saveParams, DataRow bsMnLpnRow) {
        // Only non-order documents whose pmn_type is not 1. bs_mn_mtrl is read for the issue's
        // material, and the first returned row is used.
        if (isSrcMo(bsMnLpnRow)) {
            return;
        }
        if (1 == saveParams.getInt("pmn_type")) {
            return;
        }
        //更新物料管制数据及日志
        String sql = "select seq, audit_cmp_qty,audit_uncmp_qty,tn_qty from bs_mn_mtrl where org_code=:org_code and mn_code=:mn_code and mtrl_code=:mtrl_code";
        DataTable bsMnMtrlTable = masterDaoHelper.select(sql, bsMnLpnRow);
        if (bsMnMtrlTable.isEmpty()) {
            return;
        }
        //更新审核完成数，审核未完成数
        BigDecimal backQty = saveParams.getNumeric("back_qty");
        DataRow bsMnMtrlRow = bsMnMtrlTable.get(0);
        DataRow updMnMtrlRow = DataRowImpl.create();
        updMnMtrlRow.setObject("old_org_code", bsMnLpnRow.getObject("org_code"));
        updMnMtrlRow.setObject("old_mn_code", bsMnLpnRow.getObject("mn_code"));
        updMnMtrlRow.setObject("old_seq", bsMnMtrlRow.getObject("seq"));
        updMnMtrlRow.setObject("old_audit_cmp_qty", bsMnMtrlRow.getObject("audit_cmp_qty"));
        updMnMtrlRow.setObject("old_audit_uncmp_qty", bsMnMtrlRow.getObject("audit_uncmp_qty"));
        // audit_cmp_qty drops by back_qty with a floor of zero, and audit_uncmp_qty = tn_qty - new
        // audit_cmp_qty, also floored. Example: cmp 30, back 12, tn 50 gives cmp 18 and uncmp 32.
        updMnMtrlRow.setObject("audit_cmp_qty", NumberUtils.subtract(bsMnMtrlRow.getNumeric("audit_cmp_qty"), backQty).max(BigDecimal.ZERO));
        updMnMtrlRow.setObject("audit_uncmp_qty", NumberUtils.subtract(bsMnMtrlRow.getNumeric("tn_qty"), updMnMtrlRow.getNumeric("audit_cmp_qty")).max(BigDecimal.ZERO));
        masterDaoHelper.updateTable("bs_mn_mtrl", updMnMtrlRow);
        // bs_mn_opts rows with audit_cmp_qty > 0 are ordered so that rows matching the lot and
        // SKU, or leaving them null, come first. The return is then deducted from them in that
        // order.
        StringBuilder query = new StringBuilder();
        query.append("select seq,sub_seq,sku_mn_qty,audit_cmp_qty,audit_uncmp_qty,sum(audit_cmp_qty) over() all_cmp_qty \n");
        query.append("from bs_mn_opts \n");
        query.append("where org_code=:org_code \n");
        query.append("and mn_code=:mn_code \n");
        query.append("and mtrl_code=:mtrl_code \n");
        query.append("and audit_cmp_qty>0\n");
        query.append("order by \n");
        query.append("case when (lotno=:lotno  or lotno is null) \n");
        query.append("and (sku_code=:sku_code or sku_code is null) then 0\n");
        query.append("else 1 end\n");
        DataRow checkParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(checkParams, bsMnLpnRow, new String[] {"org_code", "mn_code", "mtrl_code", "lotno", "sku_code"});
        // The stock row's SKU, captured in setSaveParamsAttr, takes priority over the issue
        // record's SKU for this matching.
        if (saveParams.exists("temp_stock_sku_code")) {
            checkParams.setObject("sku_code", saveParams.getObject("temp_stock_sku_code"));
        }
        DataTable dsSkuTable = masterDaoHelper.select(query.toString(), checkParams);
        BigDecimal aqty = backQty;

        for (DataRowImpl row : dsSkuTable.getRows()) {
            // Each row gives up min(its audit_cmp_qty, remaining). Example: back 12 over rows with
            // cmp 5 and 10 leaves them at 0 and 3.
            BigDecimal afpQty = row.getNumeric("audit_cmp_qty").min(aqty);
            DataRow updRow = DataRowImpl.create();
            updRow.setObject("old_org_code", bsMnLpnRow.getObject("org_code"));
            updRow.setObject("old_mn_code", bsMnLpnRow.getObject("mn_code"));
            updRow.setObject("old_seq", row.getObject("seq"));
            updRow.setObject("old_sub_seq", row.getObject("sub_seq"));
            updRow.setObject("old_audit_cmp_qty", row.getObject("audit_cmp_qty"));
            updRow.setObject("old_audit_uncmp_qty", row.getObject("audit_uncmp_qty"));
            updRow.setObject("audit_cmp_qty", NumberUtils.subtract(row.getNumeric("audit_cmp_qty"), afpQty));
            updRow.setObject("audit_uncmp_qty", NumberUtils.subtract(row.getNumeric("sku_mn_qty"), updRow.getNumeric("audit_cmp_qty")).max(BigDecimal.ZERO));
            masterDaoHelper.updateTable("bs_mn_opts", updRow);
            // The loop ends when the remainder reaches zero. Any remainder left after the last row
            // is not applied elsewhere.
            aqty = NumberUtils.subtract(aqty, afpQty);
            if (NumberUtils.equal(aqty, BigDecimal.ZERO)) {
                break;
            }
        }
    }

    /**
     * 删除出库时记录的sn树数据，并新增当前sn树数据
     *
     * @param saveParams
     * @param bsMnLpnRow
     */
    private void deleteMnSnTreeAndAddSnTree(DataRow saveParams, DataRow bsMnLpnRow) {
        // Runs only when the issue record has an lpn and bs_mn_sn_tree holds children recorded
        // under that lpn for this mn_inc. In that case sn_list becomes mandatory (wms.msg.2019).
        if (bsMnLpnRow.existsAndNotEmpty("lpn")) {

            String sql = "select 1 from bs_mn_sn_tree where mn_inc =:mn_inc and ext_lpn = :lpn";
            if (!masterDaoHelper.hasData(sql, bsMnLpnRow)) {
                return;
            }
            String orgCode = saveParams.getString("org_code");
            String lpn = bsMnLpnRow.getString("lpn");
            // 检查参数
            if (saveParams.notExistsOrIsEmpty("sn_list")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2019"));
            }
            // For each listed serial number, only its latest bs_mn_sn_tree row (highest mn_inc) is
            // kept through row_number. These rows are deleted and then used to rebuild the
            // hierarchy.
            sql = "select lpn,ext_lpn,mn_inc from (\n" +
                    "  select lpn,ext_lpn,mn_inc,row_number() over (partition by lpn order by mn_inc desc) rw\n" +
                    "  from bs_mn_sn_tree \n" +
                    "  where lpn in (:sn_list)\n" +
                    ") a \n" +
                    "where rw=1";
            DataTable mnSnTreeTable = masterDaoHelper.select(sql, saveParams);
            List<DataRow> deleteList = new ArrayList<>();
            mnSnTreeTable.forEach(row -> {
                DataRow deleteRow1 = DataRowImpl.create();
                deleteRow1.setObject("old_mn_inc", row.getObject("mn_inc"));
                deleteRow1.setObject("old_lpn", row.getObject("lpn"));
                deleteList.add(deleteRow1);
            });
            // 当前lpn树节点
            sql = "select mn_inc,lpn,ext_lpn from bs_mn_sn_tree where mn_inc = :mn_inc and lpn = :lpn";
            // The LPN's own node for this issue is deleted too. It is added to the table, unless
            // already present, so the ancestor chains built in insertSnTreeTable can end at the
            // LPN.
            DataRow delMnIncRow = masterDaoHelper.selectOne(sql, bsMnLpnRow);
            if (delMnIncRow != null) {
                DataRowImpl topLpnMnSnTree = (DataRowImpl) delMnIncRow;
                if (!mnSnTreeTable.getRows().contains(topLpnMnSnTree)) {
                    mnSnTreeTable.add(topLpnMnSnTree);
                }
                DataRow deleteRow = DataRowImpl.create();
                deleteRow.setObject("old_mn_inc", delMnIncRow.getObject("mn_inc"));
                deleteRow.setObject("old_lpn", delMnIncRow.getObject("lpn"));
                deleteList.add(deleteRow);
            }
            if (deleteList.size() > 0) {
                masterDaoHelper.deleteTable("bs_mn_sn_tree", deleteList);
            }

            // 当前lpn的sn树顶层节点，不存在时新增
            DataRow drTopLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(lpn, orgCode);
            // When the LPN has no bs_sn_tree node, a top node is created with a code from rule
            // BS_SN_TREE_NODE, no parent, level 0 and path ".code.".
            if (drTopLpnSnTree == null) {
                DataRow snTreeCodeParams = new DataRowImpl();
                snTreeCodeParams.setString("org_code", orgCode);
                snTreeCodeParams.setString("dn_rule_code", "BS_SN_TREE_NODE");
                String lpnOsnTreeNode = bsService.createCode(snTreeCodeParams);
                DataRow insertRow = new DataRowImpl();
                insertRow.setString("sn_tree_node", lpnOsnTreeNode);
                insertRow.setString("org_code", orgCode);
                insertRow.setString("lpn", lpn);
                insertRow.setString("ext_lpn", null);
                insertRow.setString("node_path", "." + lpnOsnTreeNode + ".");
                insertRow.setInt("node_level", 0);
                masterDaoHelper.insertTable("bs_sn_tree", insertRow);
                drTopLpnSnTree = insertRow;
            }
            insertSnTreeTable(saveParams, drTopLpnSnTree, mnSnTreeTable);
        }
    }

    /**
     * Works in two passes. The first inserts every listed serial number, except the LPN itself, as
     * a level-1 child of the LPN. The second moves serial numbers that had intermediate parents in
     * the old tree to the right depth.
     */
    private void insertSnTreeTable(DataRow params, final DataRow drTopLpnSnTree, DataTable dsSnMnTree) {
        String orgCode = params.getString("org_code");
        String lpn = drTopLpnSnTree.getString("lpn");
        String lpnNodePath = drTopLpnSnTree.getString("node_path");
        // 新增传入sn序列号的数据,这里只维护单层关系,嵌套关系在后面进行维护
        for (DataRowImpl drSnMnTree : dsSnMnTree.getRows()) {
            if (lpn.equals(drSnMnTree.getString("lpn"))) {
                continue;
            }
            String sn = drSnMnTree.getString("lpn");
            List<DataRowImpl> curLpnExtLpnList = new ArrayList<>();
            // The old ancestors of the serial number are collected nearest first and stored on the
            // row as ext_lpn_list for the second pass.
            getCurLpnAllExtLpn(dsSnMnTree, drSnMnTree, curLpnExtLpnList);
            // 当前sn序列号的嵌套关系
            drSnMnTree.setObject("ext_lpn_list", curLpnExtLpnList);

            DataRow snTreeCodeParams = new DataRowImpl();
            snTreeCodeParams.setString("org_code", orgCode);
            snTreeCodeParams.setString("dn_rule_code", "BS_SN_TREE_NODE");
            String lpnOsnTreeNode = bsService.createCode(snTreeCodeParams);
            DataRow insertRow = new DataRowImpl();
            insertRow.setString("sn_tree_node", lpnOsnTreeNode);
            insertRow.setString("org_code", orgCode);
            insertRow.setString("lpn", sn);
            insertRow.setString("ext_lpn", lpn);
            // The child path is the LPN's path with the new node code appended. The inserted
            // values are merged into the row, so the second pass knows each row's new node, level
            // and path.
            insertRow.setString("node_path", lpnNodePath + lpnOsnTreeNode + ".");
            insertRow.setInt("node_level", 1);
            masterDaoHelper.insertTable("bs_sn_tree", insertRow);
            drSnMnTree.addAll(insertRow);
        }
        // 专门循环处理传入sn序列号的层级问题
        for (DataRowImpl drSnMnTree : dsSnMnTree.getRows()) {
            if (lpn.equals(drSnMnTree.getString("lpn"))) {
                continue;
            }
            // Example: serial S listed under box B listed under LPN L gives the chain [B, L]. The
            // update sets ext_lpn B and node_level 2, and builds the path ".L.B.S." from each
            // ancestor's node as returned by getBsSnTreeDataRow.
            String snTreeNode = drSnMnTree.getString("sn_tree_node");
            List<DataRowImpl> curLpnExtLpnList = (List<DataRowImpl>) drSnMnTree.getObject("ext_lpn_list", List.class);
            if (curLpnExtLpnList.size() > 0) {
                StringBuilder curNodePath = new StringBuilder("." + snTreeNode + ".");
                for (DataRow drExtLpnSnTree : curLpnExtLpnList) {
                    drExtLpnSnTree.setString("org_code", orgCode);
                    drExtLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(drExtLpnSnTree.getString("lpn"), orgCode);
                    // Ancestors without a bs_sn_tree node add no segment to the path, but they
                    // still count toward node_level through the list size.
                    if (drExtLpnSnTree != null) {
                        curNodePath.insert(0, "." + drExtLpnSnTree.getString("sn_tree_node"));
                    }
                }
                DataRow updateSnTree = DataRowImpl.create()
                        .setObject("old_sn_tree_node", snTreeNode)
                        .setObject("old_ext_lpn", drSnMnTree.getObject("ext_lpn"))
                        .setObject("old_node_level", drSnMnTree.getObject("node_level"))
                        .setObject("old_node_path", drSnMnTree.getObject("node_path"))
                        .setObject("ext_lpn", curLpnExtLpnList.get(0).getObject("lpn"))
                        .setObject("node_level", curLpnExtLpnList.size())
                        .setObject("node_path", curNodePath.toString());
                masterDaoHelper.updateTable("bs_sn_tree", updateSnTree);
            }
        }
    }

    /**
     * Recursively follows ext_lpn links within the given table only. Each row whose lpn equals the
     * current ext_lpn is appended once, and the search continues from it.
     */
    private void getCurLpnAllExtLpn(DataTable dsSrcTreeTable, final DataRow drCurLpn, List<DataRowImpl> extLpnDataList) {
        String curExtLpn = drCurLpn.getString("ext_lpn");
        dsSrcTreeTable.forEach(drSrcTree -> {
            if (curExtLpn.equals(drSrcTree.getString("lpn"))) {
                if (!extLpnDataList.contains(drSrcTree)) {
                    extLpnDataList.add(drSrcTree);
                }
                getCurLpnAllExtLpn(dsSrcTreeTable, drSrcTree, extLpnDataList);
            }
        });
    }


    @SuppressWarnings("DuplicatedCode")
    private void updateBsMnLpnByGreaterZero(DataRow saveParams, DataRow bsMnLpnRow) {
        // Marks the issue record returned. lpn_out_stat goes from 1 to 2, and lpn_mp_stat becomes
        // 5 unless it is 0. The check phase later rejects records in these states, which blocks a
        // second return of the same issue.
        DataRow updRow = DataRowImpl.create();
        updRow.setObject("lpn_out_stat", 2);
        updRow.setObject("old_lpn_out_stat", 1);
        if (0 != bsMnLpnRow.getInt("lpn_mp_stat")) {
            updRow.setObject("lpn_mp_stat", 5);
            updRow.setObject("old_lpn_mp_stat", bsMnLpnRow.getObject("lpn_mp_stat"));
        }
        BigDecimal backQty = saveParams.getNumeric("back_qty");
        BigDecimal overbkQty = saveParams.getNumeric("overbk_qty");
        // bk_qty grows by back_qty - overbk_qty. Example: stored 4, back 10, over 3 gives 11.
        // lbk_qty holds this return's full quantity, and userrt_initqty accumulates it.
        updRow.setObject("bk_qty", NumberUtils.add(bsMnLpnRow.getNumeric("bk_qty"), backQty.subtract(overbkQty)));
        updRow.setObject("old_bk_qty", bsMnLpnRow.getObject("bk_qty"));
        updRow.setObject("bk_by", requestHelper.getUser().getUserCode());
        updRow.setObject("old_bk_by", bsMnLpnRow.getObject("bk_by"));
        updRow.setObject("bk_date", masterDaoHelper.getServerDateTime());
        updRow.setObject("old_bk_date", bsMnLpnRow.getObject("bk_date"));
        // bk_type is 2 by default, 1 for opt_src_type 12 and 5 for opt_src_type 48.
        updRow.setObject("bk_type", 2);
        if (12 == saveParams.getInt("opt_src_type")) {
            updRow.setObject("bk_type", 1);
        }
        if (48 == saveParams.getInt("opt_src_type")) {
            updRow.setObject("bk_type", 5);
        }
        updRow.setObject("old_bk_type", bsMnLpnRow.getObject("bk_type"));
        updRow.setObject("lbk_qty", backQty);
        updRow.setObject("old_lbk_qty", bsMnLpnRow.getObject("lbk_qty"));
        updRow.setObject("userrt_initqty", NumberUtils.add(backQty, bsMnLpnRow.getNumeric("userrt_initqty")));
        updRow.setObject("old_userrt_initqty", bsMnLpnRow.getObject("userrt_initqty"));
        updRow.setObject("overbk_qty", overbkQty);
        updRow.setObject("old_overbk_qty", bsMnLpnRow.getObject("overbk_qty"));
        updRow.setObject("in_store_code", saveParams.getString("back_to_store_code"));
        updRow.setObject("old_in_store_code", bsMnLpnRow.getObject("in_store_code"));
        // A bound record is unbound as part of the return, and the current user and time are
        // recorded in bind_by and bind_date.
        if ("y".equals(bsMnLpnRow.getString("is_bind"))) {
            updRow.setObject("is_bind", "n");
            updRow.setObject("old_is_bind", "y");
            updRow.setObject("bind_by", requestHelper.getUser().getUserCode());
            updRow.setObject("old_bind_by", bsMnLpnRow.getObject("bind_by"));
            updRow.setObject("bind_date", masterDaoHelper.getServerDateTime());
            updRow.setObject("old_bind_date", bsMnLpnRow.getObject("bind_date"));
        }
        updRow.setObject("old_mn_inc", bsMnLpnRow.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", updRow);
        // The update row is kept for addBsLog. The new in_store_code is copied into bsMnLpnRow,
        // which saveByAllot and the queue step compare against init_in_store_code.
        saveParams.setObject("mn_lpn_update_row", updRow);
        bsMnLpnRow.setObject("in_store_code", updRow.getString("in_store_code"));
    }

    @SuppressWarnings("DuplicatedCode")
    private void updateBsLpnStockByGreaterZero(DataRow saveParams, DataRow bsLpnStockRow) {
        // Puts the LPN back in use (loc_stat 1). The old_ values for quantity, quality and store
        // are read from saveParams rather than the freshly loaded stock row, so the check phase
        // must have set them.
        DataRow updRow = DataRowImpl.create();
        //使用状态
        updRow.setObject("loc_stat", 1);
        updRow.setObject("old_loc_stat", bsLpnStockRow.getObject("loc_stat"));

        // lpn_qty = back_qty + old_lpn_qty. Example: 20 left on the LPN and 5 returned gives 25.
        updRow.setObject("lpn_qty", NumberUtils.add(saveParams.getNumeric("back_qty"), saveParams.getNumeric("old_lpn_qty")));
        updRow.setObject("old_lpn_qty", saveParams.getObject("old_lpn_qty"));

        // An in_qc_stat of 2 sets qlty_stat to 3.
        if (2 == saveParams.getInt("in_qc_stat")) {
            updRow.setObject("qlty_stat", 3);
            updRow.setObject("old_qlty_stat", saveParams.getObject("old_qlty_stat"));
        }

        // For pack material, the LPN itself is renamed to the new pack code, and sequence LPNs
        // still marked as out under that code lose their pack link.
        boolean isPackMtrl = 2 == bsLpnStockRow.getInt("lpn_type") && bsLpnStockRow.getString("lpn").equals(bsLpnStockRow.getString("ext_lpn"));
        if (saveParams.existsAndNotEmpty("ext_lpn")) {
            String orgCode = saveParams.getString("org_code");
            String extLpn = saveParams.getString("ext_lpn");

            updRow.setObject("ext_lpn", saveParams.getObject("ext_lpn"));
            updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
            if (isPackMtrl) {
                updRow.setObject("lpn", saveParams.getObject("ext_lpn"));
                updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
                //包材直接使用新包材码作为Lpn码时，清除该包材码下外出状态LPN的包材码
                removeLpnOutStatExtLpnWhenExtLpnInStock(orgCode, extLpn);
            }

        } else if (saveParams.existsAndNotEmpty("old_ext_lpn")) {
            updRow.setObject("ext_lpn", null);
            updRow.setObject("old_ext_lpn", saveParams.getObject("old_ext_lpn"));
        }
        //物料条码[是否耗尽]
        if ("y".equals(bsLpnStockRow.getString("is_useup"))) {
            updRow.setObject("is_useup", "n");
            updRow.setObject("old_is_useup", "y");
        }
        if ("y".equals(bsLpnStockRow.getString("is_return"))) {
            updRow.setObject("is_return", "n");
            updRow.setObject("old_is_return", "y");
        }
        // The stock row moves only to init_in_store_code. That code is the issue's out store
        // unless the trade mode is 2, so other modes leave the move to saveByAllot.
        if (!saveParams.getString("init_in_store_code").equals(saveParams.getString("old_store_code"))) {
            updRow.setObject("store_code", saveParams.getObject("init_in_store_code"));
            updRow.setObject("old_store_code", saveParams.getObject("old_store_code"));
        }

        // The key is old_lpn_id from saveParams. last_rt_date is stamped with server time on every
        // return.
        updRow.setObject("old_lpn_id", saveParams.getObject("lpn_id"));
        updRow.setObject("last_rt_date", masterDaoHelper.getServerDateTime());
        //更新物料条码表
        masterDaoHelper.updateTable("bs_lpn_stock", updRow);
        saveParams.setObject("stock_update_row", updRow);
    }

    /**
     * 退料数量等于0时保存
     * 1:更新物料条码信息(bs_lpn_stock)：使用状态为在库，物料条码标记为耗尽
     * 2:更新LPN信息(bs_mn_lpn)
     */
    private void saveByBackQtyEqualZero(DataRow saveParams, DataRow bsMnLpnRow, DataRow bsLpnStockRow) {
        // Order matters here. The stock and issue-record updates leave their update rows, and
        // mn_src_type, in saveParams for the later steps and for addBsLogByZero.
        if (NumberUtils.notEqual(saveParams.getNumeric("back_qty"), BigDecimal.ZERO)) {
            return;
        }
        //1.更新物料条码信息(bs_lpn_stock)
        updateBsLpnStockByZero(saveParams, bsLpnStockRow);
        //处理湿敏物料暴露数据
        updateByMsd(saveParams, bsLpnStockRow);
        //2.更新LPN信息(bs_mn_lpn)
        updateBsMnLpnByZero(saveParams, bsMnLpnRow);
        //3：更新LPN树信息
        updateBsLpnTreeData(saveParams);

        // The MES consumption and overdraw-flag updates run only when IMS handles the return.
        boolean isNotImsBack = isNotImsBack(saveParams);
        if (!isNotImsBack) {
            //4、更新生产建议消耗数
            updateMesMoMtrlLdDtoByZero(saveParams);
            //5、更新生产单据是否超领
            updateBsMoIsMtrloverByZero(saveParams);
        }
        //6：更新日志
        addBsLogByZero(saveParams, bsMnLpnRow);

    }

    private void updateBsMoIsMtrloverByZero(DataRow saveParams) {
        // isSrcMo reads mn_src_type from saveParams, which updateBsMnLpnByZero has just copied
        // there. This call must therefore stay after that update.
        if (isSrcMo(saveParams)) {
            saveParams.setString("mo_code", saveParams.getString("mn_code"));
            wmsMoCommonService.updateBsMoIsMtrloverForBack(saveParams);
        }
    }

    private void addBsLogByZero(DataRow saveParams, DataRow bsMnLpnRow) {
        // Both update rows must be present. In the zero branch they come from
        // updateBsLpnStockByZero and updateBsMnLpnByZero.
        DataRow stockUpdateRow = saveParams.getObject("stock_update_row", DataRow.class);
        DataRow mnLpnUpdateRow = saveParams.getObject("mn_lpn_update_row", DataRow.class);

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", bsMnLpnRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
        bsLogDto.getBody().setString("lpn_id", bsMnLpnRow.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", bsMnLpnRow.getString("lpn"));
        bsLogDto.getBody().setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
        // Quantity before and after are both logged as zero, since nothing goes back into stock.
        bsLogDto.getBody().setNumeric("lpn_qty", BigDecimal.ZERO);
        bsLogDto.getBody().setNumeric("lpn_qty_bf", BigDecimal.ZERO);
        // mn_src_type 2 logs the document as mo_code, and any other source as ref_trx_code.
        if (2 == bsMnLpnRow.getInt("mn_src_type")) {
            bsLogDto.getBody().setString("mo_code", bsMnLpnRow.getString("mn_code"));
        } else {
            bsLogDto.getBody().setString("ref_trx_code", bsMnLpnRow.getString("mn_code"));
        }
        if (saveParams.existsAndNotEmpty("ang_text")) {
            String ngText = saveParams.getString("ang_text");
            // Remarks longer than 512 characters are cut to their first 511. Example: a
            // 600-character text is logged as 511.
            if (ngText.length() > 512) {
                ngText = ngText.substring(0, 511);
            }
            bsLogDto.getBody().setString("remark", ngText);
        }
        DataRow otherRow = bsLogDto.add("bs_lpn_stock");
        otherRow.addAll(stockUpdateRow);

        DataRow bsMnLpnDataRow = bsLogDto.add("bs_mn_lpn");
        bsMnLpnDataRow.addAll(mnLpnUpdateRow);

        bsService.insertBsLog(bsLogDto);

        // The transient update rows are removed, so no later step reuses them.
        saveParams.remove(new String[] {"stock_update_row", "mn_lpn_update_row"});
    }

    private void updateMesMoMtrlLdDtoByZero(DataRow saveParams) {
        // Same newest-row lookup as in the positive branch, but mod_used_qty becomes used_qty +
        // remain_qty, with no return or overreturn adjustment.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setObject("mn_inc", saveParams.getObject("mn_inc"));
        checkParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        checkParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));

        StringBuilder query = new StringBuilder();
        query.append("select ld_inc,tf_mod_qty,mod_used_qty,used_qty,remain_qty \n");
        query.append("from mes_mo_mtrl_ld \n");
        query.append("where ld_inc=(select max(ld_inc) from mes_mo_mtrl_ld where mn_inc=:mn_inc and ld_date between :before_date and :after_date) \n");
        query.append("and ld_date between :before_date and :after_date\n");
        DataRow oneRow = masterDaoHelper.selectOne(query.toString(), checkParams);

        if (oneRow == null) {
            return;
        }

        DataRow updRow = DataRowImpl.create();

        //tf_mod_qty修改为0, mod_used_qty=used_qty+remain_qty
        updRow.setObject("tf_mod_qty", BigDecimal.ZERO);
        updRow.setObject("old_tf_mod_qty", oneRow.getObject("tf_mod_qty"));
        updRow.setObject("mod_used_qty", NumberUtils.add(oneRow.getNumeric("used_qty"), oneRow.getNumeric("remain_qty")));
        updRow.setObject("old_mod_used_qty", oneRow.getObject("mod_used_qty"));

        updRow.setObject("old_ld_inc", oneRow.getObject("ld_inc"));
        masterDaoHelper.updateTable("mes_mo_mtrl_ld", updRow);

    }

    @SuppressWarnings("DuplicatedCode")
    private void updateBsMnLpnByZero(DataRow saveParams, DataRow bsMnLpnRow) {
        // Same status and bk_by, bk_date and bk_type changes as the positive branch. No quantity
        // is written, the binding is not touched, and in_store_code is taken from
        // init_in_store_code.
        DataRow updRow = DataRowImpl.create();
        updRow.setObject("lpn_out_stat", 2);
        updRow.setObject("old_lpn_out_stat", 1);
        if (0 != bsMnLpnRow.getInt("lpn_mp_stat")) {
            updRow.setObject("lpn_mp_stat", 5);
            updRow.setObject("old_lpn_mp_stat", bsMnLpnRow.getObject("lpn_mp_stat"));
        }
        updRow.setObject("bk_by", requestHelper.getUser().getUserCode());
        updRow.setObject("old_bk_by", bsMnLpnRow.getObject("bk_by"));
        updRow.setObject("bk_date", masterDaoHelper.getServerDateTime());
        updRow.setObject("old_bk_date", bsMnLpnRow.getObject("bk_date"));
        updRow.setObject("bk_type", 2);
        if (12 == saveParams.getInt("opt_src_type")) {
            updRow.setObject("bk_type", 1);
        }
        if (48 == saveParams.getInt("opt_src_type")) {
            updRow.setObject("bk_type", 5);
        }
        updRow.setObject("old_bk_type", bsMnLpnRow.getObject("bk_type"));
        updRow.setObject("in_store_code", saveParams.getString("init_in_store_code"));
        updRow.setObject("old_in_store_code", bsMnLpnRow.getObject("in_store_code"));
        updRow.setObject("old_mn_inc", bsMnLpnRow.getObject("mn_inc"));
        masterDaoHelper.updateTable("bs_mn_lpn", updRow);
        // mn_src_type is copied into saveParams for the isSrcMo checks and the log that follow.
        saveParams.setInt("mn_src_type", bsMnLpnRow.getInt("mn_src_type"));
        saveParams.setObject("mn_lpn_update_row", updRow);
    }

    private void updateByMsd(DataRow saveParams, DataRow bsLpnStockRow) {

        // Only moisture-sensitive material (is_msd "y") with msd_stat 1 is handled. The packet
        // check runs before the packet save, both keyed by the LPN as lpn_qrcode.
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
        if ("y".equals(bsMtrlRow.getString("is_msd")) && 1 == bsLpnStockRow.getInt("msd_stat")) {
            DataRow msdCheckParams = DataRowImpl.create();
            msdCheckParams.setString("org_code", saveParams.getString("org_code"));
            msdCheckParams.setString("lpn_qrcode", bsLpnStockRow.getString("lpn"));
            wmsMsdManageService.disposeCheckPacketLpn(msdCheckParams);
            wmsMsdManageService.disposeSaveLpnPacket(msdCheckParams);

        }
    }

    /**
     * 更新LPN树信息
     */
    private void updateBsLpnTreeData(DataRow saveParams) {
        // The old pack relation is deleted first, keyed by mo_code for order sources and pmn_code
        // otherwise, before any new relation is built.
        if (saveParams.existsAndNotEmpty("old_ext_lpn")) {
            // 删除旧包装码关系
            DataRow backParams = DataRowImpl.create();
            backParams.setString("org_code", saveParams.getString("org_code"));
            if (isSrcMo(saveParams)) {
                backParams.setString("mo_code", saveParams.getString("mn_code"));
            } else {
                backParams.setString("pmn_code", saveParams.getString("mn_code"));
            }
            backParams.setString("ext_lpn", saveParams.getString("old_ext_lpn"));
            bsLpnCommonService.deletePackRelationForBack(backParams);
        }
        // The pack code's bs_lpn_reg row must exist. lpn_loc_stat is set to 1 only when it is
        // currently 2.
        if (saveParams.existsAndNotEmpty("ext_lpn")) {
            String extLpn = saveParams.getString("ext_lpn");
            //外箱码登记位置状态为2时更新为1
            DataRow drLpnReg = DataRowImpl.create().setString("lpn", extLpn);
            drLpnReg = checkHelper.checkData("bs_lpn_reg", drLpnReg, 1L);
            int oldLpnLocStat = drLpnReg.getInt("lpn_loc_stat");
            if (2 == oldLpnLocStat) {
                DataRow updateLpnReg = DataRowImpl.create()
                        .setObject("old_lpn", extLpn)
                        .setObject("old_lpn_loc_stat", oldLpnLocStat)
                        .setObject("lpn_loc_stat", 1);
                masterDaoHelper.updateTable("bs_lpn_reg", updateLpnReg);
            }

            // 建立新包装码关系
            if (NumberUtils.greater(saveParams.getNumeric("back_qty"), BigDecimal.ZERO)) {
                DataRow lpnParams = DataRowImpl.create();
                lpnParams.setString("org_code", saveParams.getString("org_code"));
                lpnParams.setString("ext_lpn", extLpn);
                bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(lpnParams);

            }
        }
    }


    @SuppressWarnings("DuplicatedCode")
    private void updateBsLpnStockByZero(DataRow saveParams, DataRow bsLpnStockRow) {
        // A zero return leaves the LPN in use (loc_stat 1) but marks it used up (is_useup "y").
        DataRow updRow = DataRowImpl.create();
        //物料条码[是否耗尽]
        updRow.setObject("is_useup", "y");
        updRow.setObject("old_is_useup", saveParams.getObject("old_is_useup"));
        //使用状态
        updRow.setObject("loc_stat", 1);
        updRow.setObject("old_loc_stat", bsLpnStockRow.getObject("loc_stat"));
        if (2 == saveParams.getInt("in_qc_stat")) {
            updRow.setObject("qlty_stat", 3);
            updRow.setObject("old_qlty_stat", saveParams.getObject("old_qlty_stat"));
        }
        // The store follows back_to_store_code directly when it differs, unlike the positive
        // branch, which uses init_in_store_code.
        String oldStoreCode = saveParams.getString("old_store_code");
        boolean isUpdateStore = saveParams.existsAndNotEmpty("back_to_store_code") && !saveParams.getString("back_to_store_code").equals(oldStoreCode);
        if (isUpdateStore) {
            updRow.setObject("store_code", saveParams.getString("back_to_store_code"));
            updRow.setObject("old_store_code", oldStoreCode);
        }


        boolean isPackMtrl = 2 == bsLpnStockRow.getInt("lpn_type") && bsLpnStockRow.getString("lpn").equals(bsLpnStockRow.getString("ext_lpn"));
        // With a new pack code, pack material is renamed to that code. Any other LPN has its pack
        // link cleared, even though a new code was given.
        if (saveParams.existsAndNotEmpty("ext_lpn")) {
            if (isPackMtrl) {
                updRow.setObject("ext_lpn", saveParams.getObject("ext_lpn"));
                updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
                updRow.setObject("lpn", saveParams.getObject("ext_lpn"));
                updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
            } else {
                updRow.setObject("ext_lpn", null);
                updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
            }
        } else if (saveParams.existsAndNotEmpty("old_ext_lpn")) {
            updRow.setObject("ext_lpn", null);
            updRow.setObject("old_ext_lpn", saveParams.getObject("old_ext_lpn"));
        }
        if ("y".equals(bsLpnStockRow.getString("is_return"))) {
            updRow.setObject("is_return", "n");
            updRow.setObject("old_is_return", "y");
        }
        updRow.setObject("old_lpn_id", saveParams.getObject("lpn_id"));
        updRow.setObject("last_rt_date", masterDaoHelper.getServerDateTime());
        //更新物料条码表
        masterDaoHelper.updateTable("bs_lpn_stock", updRow);
        saveParams.setObject("stock_update_row", updRow);
    }


    private void saveByMesFeederUnbind(DataRow saveParams, DataRow bsMnLpnRow) {
        // The issue record is read again, because the MES offline call made just before it may
        // have changed it.
        DataRow newBsMnLpnRow = checkHelper.checkData("bs_mn_lpn", bsMnLpnRow, 1L);
        //只有绑定状态下才能进行解绑
        if ("y".equals(newBsMnLpnRow.getString("is_bind"))) {
            // A bound record with lpn_mp_stat 1 is unbound through its issue record. A bound
            // record in any other state is unbound through its feeder_code.
            if (1 == newBsMnLpnRow.getInt("lpn_mp_stat")) {
                DataRow inParams = DataRowImpl.create();
                inParams.setString("aorg_code", saveParams.getString("org_code"));
                inParams.setObject("dr_mn_lpn", newBsMnLpnRow);
                inParams.setObject("aevt_code", saveParams.getObject("evt_code"));
                inParams.setObject("aopt_src_type", saveParams.getObject("opt_src_type"));
                wmsThirdService.smtFeederUnBindByMnInc(inParams);
            } else {
                DataRow inParams = DataRowImpl.create();
                inParams.setString("aorg_code", saveParams.getString("org_code"));
                inParams.setObject("afeeder_code", newBsMnLpnRow.getObject("feeder_code"));
                inParams.setObject("aevt_code", saveParams.getObject("evt_code"));
                inParams.setObject("aopt_src_type", saveParams.getObject("opt_src_type"));
                wmsThirdService.smtFeederUnBindById(inParams);
            }
        }
        //处理在线混合LPN的拆分
        DataRow inParams = DataRowImpl.create();
        // The mixed-LPN split runs for every record, bound or not.
        inParams.setObject("amn_inc", newBsMnLpnRow.getObject("mn_inc"));
        inParams.setString("aorg_code", newBsMnLpnRow.getString("org_code"));
        wmsThirdService.smtOnlineMixLpnSplitByMnInc(inParams);
    }

    /**
     * 使用状态为2时通知MES下线物料
     */
    private void saveByMesDownMtrl(DataRow saveParams, DataRow bsMnLpnRow) {
        // Only issue records with lpn_mp_stat 2 are taken offline. The type is 2 for returns by
        // material and 1 otherwise.
        if (2 == bsMnLpnRow.getInt("lpn_mp_stat")) {
            DataRow inParams = DataRowImpl.create();
            inParams.setString("org_code", saveParams.getString("org_code"));
            inParams.setObject("lpn_id", bsMnLpnRow.getObject("lpn_id"));
            if (saveParams.existsAndNotEmpty(IS_BACK_BY_MTRL) && "y".equals(saveParams.getString(IS_BACK_BY_MTRL))) {
                //按物料退料
                inParams.setInt("type", 2);
            } else {
                inParams.setInt("type", 1);
            }
            wmsThirdService.lpnOffline(inParams);
        }
    }

    private void setSaveParamsAttr(DataRow saveParams, DataRow bsMnLpnRow, DataRow bsLpnStockRow) {
        // The stock row's SKU is kept under a separate key, so the BOM option allocation can
        // prefer it over the issue record's SKU.
        if (bsLpnStockRow.exists("sku_code")) {
            saveParams.setObject("temp_stock_sku_code", bsLpnStockRow.getObject("sku_code"));
        }
        if (saveParams.existsAndNotEmpty("new_pack_lpn")) {
            saveParams.setString("ext_lpn", saveParams.getString("new_pack_lpn"));
        }

        // A missing or zero in_qc_stat is derived from the stock quality: qlty_stat 3 gives 2, and
        // anything else gives 1.
        if (saveParams.notExistsOrIsNull("in_qc_stat") || (0 == saveParams.getInt("in_qc_stat"))) {
            if (3 == bsLpnStockRow.getInt("qlty_stat")) {
                saveParams.setInt("in_qc_stat", 2);
            } else {
                saveParams.setInt("in_qc_stat", 1);
            }
        }
        // A missing opt_src_type defaults to 43 for order sources and 20 otherwise.
        if (saveParams.notExistsOrIsNull("opt_src_type")) {
            if (isSrcMo(bsMnLpnRow)) {
                saveParams.setObject("opt_src_type", 43);
            } else {
                saveParams.setObject("opt_src_type", 20);
            }
        }
        String lpnStoreCode = bsMnLpnRow.getString("out_store_code");
        // Bad-return sources force a bad return with in_qc_stat 2. Otherwise an in_qc_stat of 2
        // alone marks the return as bad.
        if (44 == saveParams.getInt("opt_src_type") || 21 == saveParams.getInt("opt_src_type")) {
            saveParams.setString("ais_ng_bak", "y");
            saveParams.setInt("in_qc_stat", 2);
        } else if (2 == saveParams.getInt("in_qc_stat")) {
            // 来料检结果为不良时按不良退料
            saveParams.setString("ais_ng_bak", "y");
        } else {
            saveParams.setString("ais_ng_bak", "n");
        }
        // Without evt_code the event becomes EVT_WMS00049 for order sources and EVT_WMS00025
        // otherwise.
        if (saveParams.notExistsOrIsEmpty("evt_code")) {
            if (isSrcMo(bsMnLpnRow)) {
                saveParams.setObject("evt_code", "EVT_WMS00049");
            } else {
                saveParams.setObject("evt_code", "EVT_WMS00025");
            }
        }
        // A good return uses BS0050, changed by opt_src_type 12 to WMS0014 for orders or BS0041
        // otherwise. Every bad return uses BS0051.
        if ("n".equals(saveParams.getString("ais_ng_bak"))) {
            saveParams.setObject("trx_type", "BS0050");
            if (12 == saveParams.getInt("opt_src_type")) {
                if (isSrcMo(bsMnLpnRow)) {
                    saveParams.setObject("trx_type", "WMS0014");
                } else {
                    saveParams.setObject("trx_type", "BS0041");
                }
            }

        } else {
            //不良退料事务类型
            saveParams.setObject("trx_type", "BS0051");
        }
        //退料到仓库的方式
        int erpTrxType = 1;
        // All three store codes start at the issue's out_store_code. erpTrxType stays 1 unless a
        // trade-mode strategy is consulted because the destination differs from the out store.
        String aInStoreCode;
        String aPointStoreCode;
        String initInStoreCode;
        aInStoreCode = lpnStoreCode;
        aPointStoreCode = lpnStoreCode;
        initInStoreCode = lpnStoreCode;
        // An explicit back_to_store_code is the destination. The bad or good trade-mode strategy
        // is asked only when that store differs from the out store.
        if (saveParams.existsAndNotEmpty("back_to_store_code")) {
            aPointStoreCode = saveParams.getString("back_to_store_code");
            aInStoreCode = aPointStoreCode;
            if ((!lpnStoreCode.equals(aPointStoreCode)) && "y".equals(saveParams.getString("ais_ng_bak"))) {
                erpTrxType = wmsStrategyService.getBsPrmBadBackMtrlTradeModeStrategy(saveParams, null);
            }
            if ((!lpnStoreCode.equals(aPointStoreCode)) && "n".equals(saveParams.getString("ais_ng_bak"))) {
                erpTrxType = wmsStrategyService.getBsPrmGoodBackMtrlTradeModeStrategy(saveParams, null);
            }

        } else {
            if (saveParams.existsAndNotEmpty("in_qc_stat")) {

                // Without an explicit destination, in_qc_stat 2 picks bad_to_store_code and any
                // other value picks good_to_store_code, each only when it differs from the out
                // store. The result is written back as back_to_store_code.
                int aInQcStat = saveParams.getInt("in_qc_stat");
                if (saveParams.existsAndNotEmpty("bad_to_store_code")) {
                    String ngStoreCode = saveParams.getString("bad_to_store_code");
                    if ((2 == aInQcStat) && (!lpnStoreCode.equals(ngStoreCode))) {
                        erpTrxType = wmsStrategyService.getBsPrmBadBackMtrlTradeModeStrategy(saveParams, null);
                        aInStoreCode = ngStoreCode;
                    }
                }
                if (saveParams.existsAndNotEmpty("good_to_store_code")) {
                    String okStoreCode = saveParams.getString("good_to_store_code");
                    if ((2 != aInQcStat) && !lpnStoreCode.equals(okStoreCode)) {
                        erpTrxType = wmsStrategyService.getBsPrmGoodBackMtrlTradeModeStrategy(saveParams, null);
                        aInStoreCode = okStoreCode;

                    }
                }
            } else {
                String okStoreCode = saveParams.getString("good_to_store_code");
                if (!lpnStoreCode.equals(okStoreCode)) {
                    erpTrxType = wmsStrategyService.getBsPrmGoodBackMtrlTradeModeStrategy(saveParams, null);
                    aInStoreCode = okStoreCode;
                }
            }
            saveParams.setString("back_to_store_code", aInStoreCode);
        }
        // Only trade mode 2 puts the stock directly into the destination. Example: out store A and
        // destination B with mode 1 keeps init A, and saveByAllot later moves the stock to B.
        if (2 == erpTrxType) {
            initInStoreCode = aInStoreCode;
        }

        saveParams.setInt("erp_trx_type", erpTrxType);
        saveParams.setString("init_in_store_code", initInStoreCode);

    }


    // ******************************************************************************
    // 校验类方法
    // ******************************************************************************


    /**
     * 保存前校验
     */
    public void checkBeforeSave(DataRow params) {
        // Missing permission flags default to "y" here, so a "n" set earlier by checkByThird is
        // kept. Store checks run first, so later steps can rely on back_to_store_code.
        BsUtils.notExistAndAddDefault(params, "check_user_store_power", "y");
        //校验入库仓库相关数据
        checkStepScanStoreCode(params);
        // A given pack code is checked early. checkLpnForNotAnalysisQrCode checks it again after
        // the issue data has been added.
        if (params.existsAndNotEmpty("ext_lpn")) {
            checkStepScanExtLpn(params);
        }
        //校验扫描的lpn相关的所有数据
        if (params.existsAndNotEmpty("lpn_qrcode") && params.notExistsOrIsEmpty("lpn")) {
            checkStepScanLpn(params);
        } else {
            checkLpnForNotAnalysisQrCode(params);
        }
        // 数量范围检查
        checkStepScanBackQty(params);
        //扫描sn
        if (params.existsAndNotEmpty("sn_list")) {
            checkStepScanSnByThird(params);
        }
        // Storage-location binding defaults to "y". A supplied location is validated only when
        // binding stays "y".
        if (params.notExistsOrIsEmpty("ais_bind_storeloc")) {
            params.setString("ais_bind_storeloc", "y");
        }
        if ("y".equals(params.getString("ais_bind_storeloc")) && params.existsAndNotEmpty("storeloc_code")) {
            checkStepScanStorelocCode(params);
        }
        // setOldAttr runs last, after every enrichment. The save later reads the old_ values it
        // leaves in params.
        wmsBackCommonService.setOldAttr(params);
    }

    /**
     * 校验扫描的储位相关的所有数据
     */
    public void checkStepScanStorelocCode(DataRow params) {
        // Returns when binding is on but no location was given. Otherwise the location must exist
        // in bs_storeloc under back_to_store_code.
        if (params.existsAndNotEmpty("ais_bind_storeloc") && "y".equals(params.getString("ais_bind_storeloc")) && params.notExistsOrIsEmpty("storeloc_code")) {
            return;
        }
        checkHelper.checkParams(params, new String[] {"org_code", "back_to_store_code", "storeloc_code"}, 3L);
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("store_code", params.getString("back_to_store_code"));
        checkParams.setString("storeloc_code", params.getString("storeloc_code"));
        checkHelper.checkData("bs_storeloc", checkParams, 0x209L);
    }


    /**
     * Duplicates are rejected before any per-serial check. Example: ["S1","S2","S1"] fails on S1
     * with wms.msg.0696, and no serial number is validated.
     */
    public void checkStepScanSnByThird(final DataRow params) {
        List<String> snList = new ArrayList<>();
        if (params.existsAndNotEmpty("sn_list")) {
            snList = (List<String>) params.getObject("sn_list", List.class);
        }
        snList.stream().collect(Collectors.groupingBy(row -> row)).forEach((sn, list) -> {
            if (list.size() > 1) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0696", messageHelper.getColumn("sn"), sn));
            }
        });
        // Each serial number is validated through wmsCheckSnForRtn with the a-prefixed org, issue,
        // document and material context.
        snList.forEach(sn -> {
            DataRow checkParams = BsUtils.addColumnCodePrefixA(params, new String[] {"org_code", "mn_inc", "mn_code", "mtrl_code"});
            checkParams.setString("asn", sn);
            wmsBackCommonService.wmsCheckSnForRtn(checkParams);
        });
    }

    /**
     * 校验扫描的sn
     */
    public void checkStepScanSn(final DataRow params) {
        // Handles a single scanned serial number. It is resolved from its QR code, must differ
        // from the LPN and from every serial number already listed, is validated, and is appended
        // to sn_list.
        List<String> snList = new ArrayList<>();
        if (params.existsAndNotEmpty("sn_list")) {
            snList = (List<String>) params.getObject("sn_list", List.class);
        }
        if (params.existsAndNotEmpty("sn_qrcode")) {
            String sn = bsIdQrcodeService.getLpn(params.getString("sn_qrcode"), params.getString("org_code"));
            params.setString("sn", sn);
            if (params.existsAndNotEmpty("lpn") && StringUtils.equals(params.getString("lpn"), sn)) {
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.not.eq", checkHelper.getColumnNameAndValue(params, "sn"), checkHelper.getColumnNameAndValue(params, "lpn")));
            }
            boolean isRepeatSn = snList.stream().anyMatch(row -> StringUtils.equals(row, sn));
            if (isRepeatSn) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0696", messageHelper.getColumn("sn"), sn));
            }
            DataRow checkParams = BsUtils.addColumnCodePrefixA(params, new String[] {"org_code", "mn_inc", "mn_code", "mtrl_code", "sn"});
            wmsBackCommonService.wmsCheckSnForRtn(checkParams);
            if (snList.contains(sn)) {
                return;
            }
            snList.add(sn);
            params.setObject("sn_list", snList);
        }
    }


    /**
     * 校验退料数量是否合法
     * 不良退料来源时，退料数量可以等于0
     */
    public void checkStepScanBackQty(DataRow params) {
        //必传校验
        checkHelper.checkParams(params, new String[] {"org_code", "mn_inc", "back_qty", "lpn_id"}, 3L);
        // Bad-return sources use a different range flag set than other sources. The method's own
        // note says only they may return zero, and both ranges cap at QTY_MAX_VALUE.
        if (isSrcBadBack(params)) {
            checkHelper.checkNumberDataRow(params, "back_qty", 65536L | 512L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
        } else {
            checkHelper.checkNumberDataRow(params, "back_qty", 2048L | 4096L, BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);
        }
        //如果退料数量为0，退出
        if (NumberUtils.equal(BigDecimal.ZERO, params.getNumeric("back_qty"))) {
            return;
        }
        if (params.existsAndNotEmpty("new_pack_lpn")) {
            params.setString("ext_lpn", params.getString("new_pack_lpn"));
        }
        // lpn is removed, so bs_lpn_stock is found through the remaining keys such as lpn_id
        // rather than a scanned value. lpn is then reset from the stock row.
        params.remove("lpn");

        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        params.setString("lpn", bsLpnStockRow.getString("lpn"));

        // The moisture checks and the maximum-multiple checks need a known LPN. The multiple check
        // can be skipped with skip_max_back_multiple_check "y".
        if (params.existsAndNotEmpty("lpn")) {
            checkLpnMsdAttr(params, bsLpnStockRow);
            boolean isSkipMaxBackMultipleCheck = params.existsAndNotEmpty("skip_max_back_multiple_check") && "y".equals(params.getString("skip_max_back_multiple_check"));
            if (!isSkipMaxBackMultipleCheck) {
                checkMaxBackMtrlMultipleStrategy(params, bsLpnStockRow);
            }
        }


        // The incoming-QC result is checked only for non-bad sources, and can be skipped with
        // skip_back_check "y".
        boolean isSrcBadBack = isSrcBadBack(params);
        if (!isSrcBadBack) {
            boolean isSkipBackCheck = params.existsAndNotEmpty("skip_back_check") && "y".equals(params.getString("skip_back_check"));
            if (!isSkipBackCheck) {
                //校验物料的来料检结果
                checkLpnMtrlQcResult(params);
            }
        }

        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("aorg_code", params.getString("org_code"));
        checkParams.setLong("amn_inc", params.getLong("mn_inc"));
        checkParams.setNumeric("artn_qty", params.getNumeric("back_qty"));
        // can_rtn_qty and overbk_qty from the return-quantity check are kept as max_back_qty and
        // overbk_qty. The bs_mn_lpn update, the MES consumption update and the over-return queue
        // read them later.
        DataRow checkRtnQtyRow = wmsBackCommonService.wmsCheckRtnQty(checkParams);
        params.setNumeric("max_back_qty", checkRtnQtyRow.getNumeric("can_rtn_qty"));
        params.setNumeric("overbk_qty", checkRtnQtyRow.getNumeric("overbk_qty"));
        // 包材码与物料关系校验
        checkExtLpnAndMtrlRelation(params, bsLpnStockRow);

        // have_sn starts as "n". checkBackSnList sets it to "y" when serial children are recorded
        // under the LPN for this issue.
        params.setString("have_sn", "n");
        // 校验序列码，批量取消时带出sn列表
        if (params.existsAndNotEmpty("lpn")) {
            checkBackSnList(params, bsLpnStockRow);
            // A batch cancel with serial children takes sn_list from bs_mn_sn_tree, so the save
            // can rebuild the serial tree without scanning.
            if (isSrcBatchCancel(params) && "y".equals(params.getString("have_sn"))) {
                String queryMnSnTree = " select mn_inc, lpn, ext_lpn from bs_mn_sn_tree where mn_inc = :mn_inc and ext_lpn = :lpn";
                DataTable dsMnSnTree = masterDaoHelper.select(queryMnSnTree, params);
                if (dsMnSnTree.isNotEmpty()) {
                    List<String> snList = dsMnSnTree.stream()
                            .map(drMnSnTree -> drMnSnTree.getString("lpn"))
                            .collect(Collectors.toList());
                    params.setObject("sn_list", snList);
                }
            }
        }
        //校验退料到仓库
        checkStepScanStoreCode(params);
    }

    /**
     * Runs only when serial children exist for this issue and LPN. Material types 2 and 3 must
     * then return a whole quantity (wms.msg.0830). Example: 2.5 is rejected.
     */
    public void checkBackSnList(final DataRow params, DataRow bsLpnStockRow) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setLong("mn_inc", params.getLong("mn_inc"));
        checkParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        final String sql = "select 1 from bs_mn_sn_tree where mn_inc=:mn_inc and ext_lpn = :lpn";
        if (!masterDaoHelper.hasData(sql, checkParams)) {
            return;
        }
        DataRow drBsMtrl = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
        int mtrlPtype = drBsMtrl.getInt("mtrl_ptype");
        if (2 == mtrlPtype || 3 == mtrlPtype) {
            if (!CoreUtils.isInteger(params.getString("back_qty"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0830", bsLpnStockRow.getString("lpn")));
            }
            params.setString("have_sn", "y");
        } else {
            params.setString("have_sn", "y");
        }
    }

    /**
     * A pack code needs a valid relation to the material. Sequence LPNs (lpn_type 1) are checked
     * together with their own lpn.
     */
    public void checkExtLpnAndMtrlRelation(DataRow params, DataRow bsLpnStockRow) {
        if (params.existsAndNotEmpty("ext_lpn")) {
            DataRow selParams = DataRowImpl.create();
            selParams.setString("ext_lpn", params.getString("ext_lpn"));
            selParams.setString("mtrl_code", params.getString("mtrl_code"));
            if (1 == bsLpnStockRow.getInt("lpn_type")) {
                selParams.setString("seq_lpn", bsLpnStockRow.getString("lpn"));
                bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(selParams);
            } else {
                bsLpnCommonService.checkPackAndMtrlRelation(selParams);
            }
        }

    }

    /**
     * 校验物料的来料检结果
     */
    private void checkLpnMtrlQcResult(DataRow params) {
        // QC is required when the phase strategy includes 1 for orders or 2 for other documents.
        // Without a phase code, the organisation strategy must include the document's pmn_type.
        boolean isQcCheck = false;
        if (params.existsAndNotEmpty("phase_code")) {
            String wmsp0031 = wmsStrategyService.getPhasePrmBackMtrlQcCheckRangeStrategy(params, null, null);
            if (isSrcMo(params)) {
                if (BsUtils.includeElement(wmsp0031, new Object[] {1})) {
                    isQcCheck = true;
                }
            } else {
                if (BsUtils.includeElement(wmsp0031, new Object[] {2})) {
                    isQcCheck = true;
                }
            }
        } else {
            String bsp147 = wmsStrategyService.getBsPrmBackMtrlQcCheckRangeStrategy(params, null);
            if (BsUtils.includeElement(bsp147, new Object[] {params.getInt("pmn_type")})) {
                isQcCheck = true;
            }
        }
        if (isQcCheck) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setLong("mn_inc", params.getLong("mn_inc"));
            // The QC row must exist and have a non-zero in_qc_stat. Without an lpn but with a
            // material, the message names the material (1388). Otherwise it names the LPN (0831).
            DataRow bsMnLpnQcRow = checkHelper.checkData("bs_mn_lpn_qc", checkParams, 0L);
            if (bsMnLpnQcRow == null) {
                if (params.notExistsOrIsEmpty("lpn") && params.existsAndNotEmpty("mtrl_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1388", params.getString("mtrl_code")));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0831", params.getString("lpn")));
                }
            }
            if (0 == bsMnLpnQcRow.getInt("in_qc_stat")) {
                if (params.notExistsOrIsEmpty("lpn") && params.existsAndNotEmpty("mtrl_code")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1388", params.getString("mtrl_code")));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0831", params.getString("lpn")));
                }
            }
            // Only a bad result (2) is copied into params, so it can steer the store choice and
            // the quality updates.
            if (2 == bsMnLpnQcRow.getInt("in_qc_stat")) {
                params.setInt("in_qc_stat", bsMnLpnQcRow.getInt("in_qc_stat"));
            }
        }
    }


    /**
     * 校验退料数量不能高于最大允许退料倍数对应的数量
     */
    private void checkMaxBackMtrlMultipleStrategy(DataRow params, DataRow bsLpnStockRow) {
        // 批量物料界定规则
        int bsp061 = wmsStrategyService.getBsPrmBulkMtrlDefineStrategy(params, null);
        // 最大允许退料倍数
        BigDecimal bsp099 = wmsStrategyService.getBsPrmMaxBackMtrlMultipleStrategy(params, null);
        // The base is init_lqty when the bulk rule is 2 or the material has no positive pack_qty.
        // Otherwise pack_qty is the base. The limit is base × the maximum multiple.
        BigDecimal baseQty = BigDecimal.ZERO;
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        BigDecimal packQty = bsMtrlRow.getNumeric("pack_qty");
        BigDecimal initLqty = bsLpnStockRow.getNumeric("init_lqty");
        boolean isInitLqty = false;
        if (2 == bsp061) {
            baseQty = initLqty;
            isInitLqty = true;
        } else {
            if (NumberUtils.greater(packQty, BigDecimal.ZERO)) {
                baseQty = packQty;
            } else {
                baseQty = initLqty;
                isInitLqty = true;
            }
        }
        BigDecimal bmQty = NumberUtils.multiply(baseQty, bsp099);
        BigDecimal backQty = params.getNumeric("back_qty");
        // Example: pack_qty 100 with multiple 1.5 gives a limit of 150, so a return of 160 fails.
        // The message depends on order phase type (2, 3, other) and on whether the base came from
        // init_lqty.
        if (NumberUtils.greater(backQty, bmQty)) {
            if (isSrcMo(params)) {
                if (2 == params.getInt("phase_type")) {
                    if (isInitLqty) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1939", params.getString("dev_code"), params.getString("pos_code"), params.getString("lpn"), backQty, bsp099, bmQty));
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1938", params.getString("dev_code"), params.getString("pos_code"), params.getString("lpn"), backQty, bsLpnStockRow.getString("mtrl_code"), bsp099, bmQty));
                    }
                } else if (3 == params.getInt("phase_type")) {
                    if (isInitLqty) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0833", params.getString("lpn"), backQty, bsp099, bmQty));
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0832", params.getString("lpn"), backQty, bsLpnStockRow.getString("mtrl_code"), bsp099, bmQty));
                    }
                } else {
                    if (isInitLqty) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1941", params.getString("wp_code"), params.getString("lpn"), backQty, bsp099, bmQty));
                    } else {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1940", params.getString("wp_code"), params.getString("lpn"), backQty, bsLpnStockRow.getString("mtrl_code"), bsp099, bmQty));
                    }
                }
            } else {
                if (isInitLqty) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0833", params.getString("lpn"), backQty, bsp099, bmQty));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0832", params.getString("lpn"), backQty, bsLpnStockRow.getString("mtrl_code"), bsp099, bmQty));
                }
            }
        }
    }


    /**
     * 校验LPN的湿敏属性
     */
    public void checkLpnMsdAttr(DataRow params, DataRow bsLpnStockRow) {
        // Only an explicit skip_msd_check "y" bypasses the check. Stock with msd_stat 0 passes
        // without any lookup.
        boolean isSkipMsdCheck = "y".equals(getStringOrDefaultBlank(params, "skip_msd_check"));
        if (isSkipMsdCheck) {
            return;
        }
        String lpn = params.getString("lpn");
        // 校验湿敏状态
        if (0 != bsLpnStockRow.getInt("msd_stat")) {
            String isMsd;
            if (params.existsAndNotEmpty("is_msd")) {
                isMsd = params.getString("is_msd");
            } else {
                //从物料条码对应的物料主档查询是否湿敏物料
                DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
                isMsd = bsMtrlRow.getString("is_msd");
            }
            // A moisture status on material flagged is_msd "n" is rejected. The flag comes from
            // params when given, otherwise from bs_mtrl.
            if ("n".equals(isMsd)) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1567", lpn, bsLpnStockRow.getString("mtrl_code")));
            }
            // msd_stat 2 is always rejected. The message names the box from wms_msd_hk when such a
            // row is found.
            if (2 == bsLpnStockRow.getInt("msd_stat")) {
                DataRow drWmsMsdHk = checkHelper.checkData("wms_msd_hk", params, 0L);
                if (drWmsMsdHk != null) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.0837", lpn, drWmsMsdHk.getString("msd_bx_code")));
                } else {
                    throw new BusinessException(checkHelper.getColumnStatNotOptMsg(bsLpnStockRow, "lpn", "msd_stat"));

                }
            }
            //校验暴露时间
            DataRow bsMtrlMsdRow = checkHelper.checkData("bs_mtrl_msd", params, 1L);
            DataRow bsMtrlLvRow = checkHelper.checkData("bs_msd_lv", bsMtrlMsdRow, 1L);

            // Both level limits are multiplied by 3600 before being compared with
            // queryExposeTime's result. The remainder is the exposure allowance minus the time
            // already exposed.
            BigDecimal canExposeTime = NumberUtils.multiply(bsMtrlLvRow.getNumeric("msd_ex_rtm"), BigDecimal.valueOf(3600));
            BigDecimal returnMtrlTime = NumberUtils.multiply(bsMtrlLvRow.getNumeric("msd_ex_ret"), BigDecimal.valueOf(3600));
            //已暴露时间
            DataRow checkParams = DataRowImpl.create();
            checkParams.addAll(BsUtils.addColumnCodePrefixA(bsLpnStockRow, new String[] {"lpn_id", "org_code"}));
            BigDecimal alreadyExposeTime = BigDecimal.valueOf(wmsMsdManageService.queryExposeTime(checkParams));
            //剩余时间=可暴露-已暴露
            BigDecimal rdTime = NumberUtils.subtract(canExposeTime, alreadyExposeTime);
            // Example: allowance 48 gives 172800, exposed 170000 leaves 2800, and a return limit
            // of 1 gives 3600, so the return is refused showing 2800 converted to h:m:s.
            if (NumberUtils.lessEqual(rdTime, BigDecimal.ZERO)) {
                //剩余时间小于等于零,即为无可用时间
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.0836", lpn, BsUtils.convertToHourMinutesSecond(Long.valueOf(BigDecimal.ZERO.longValue()))));
            } else if (NumberUtils.less(rdTime, returnMtrlTime)) {
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.0836", lpn, BsUtils.convertToHourMinutesSecond(Long.valueOf(rdTime.longValue()))));
            } else if (1 == bsLpnStockRow.getInt("msd_stat")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0835", lpn));
            } else if (4 == bsLpnStockRow.getInt("msd_stat")) {
                DataRow wmsMsdHwRow = checkHelper.checkData("wms_msd_hw", params, 1L);
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0834", lpn, wmsMsdHwRow.getString("msd_dp_code")));
            }
        }
    }


    /**
     * 解析LPN二维码并校验LPN
     */
    public void checkStepScanLpn(DataRow params) {
        //LPN码解析
        checkHelper.checkParams(params, new String[] {"org_code", "lpn_qrcode"}, 3L);
        // The parsed lpn is written into params before the shared LPN checks run on it.
        analysisLpnQrcode(params);
        //扫描LPN
        checkLpnForNotAnalysisQrCode(params);
    }


    public void checkLpnForNotAnalysisQrCode(DataRow params) {
        // Storage-location binding is switched off by default when the caller set neither flag.
        if (params.notExists("ais_bind_storeloc") && params.notExistsOrIsEmpty("is_bind_storeloc")) {
            params.setString("is_bind_storeloc", "n");
        }
        //校验物料条码信息
        checkLpnStockAttr(params);
        // 不良退料单据未确认时，校验物料与单据的对应关系和数量
        if (isSrcBillBadBackNotConfirm(params)) {
            checkLpnByBillBadBack(params);
        }

        //校验LPN出库单据信息
        checkLpnOutAndMnAttr(params);
        // 不良退料单据未确认时，确认来料检数据
        if (isSrcBillBadBackNotConfirm(params)) {
            confirmLpnMnQcByBadBack(params);
        }

        //校验包材码关联LPN的出库单据信息
        checkStepScanExtLpn(params);
        //校验退料到仓库
        checkStepScanStoreCode(params);

    }

    public boolean isSrcBillBadBackNotConfirm(DataRow params) {
        // True only for bad-return sources that carry a wms_aux document whose aux_stat is neither
        // 3 nor 4.
        boolean isTrue = false;
        if (isSrcBadBack(params) && params.existsAndNotEmpty("wms_aux_code")) {
            DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 1L);
            int auxStat = drWmsAux.getInt("aux_stat");
            if (3 != auxStat && 4 != auxStat) {
                isTrue = true;
            }
        }
        return isTrue;
    }

    public void checkLpnByBillBadBack(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "wms_aux_code", "mtrl_code"}, 3L);
        // 校验:
        // 1：退料物料在单据中不存在
        // 2：退料物料在单据中明细已经满数
        String message = "";
        String orgCode = params.getString("org_code");
        String wmsAuxCode = params.getString("wms_aux_code");
        String mtrlCode = params.getString("mtrl_code");
        DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 0x4801L);
        DataRow drMtrl = checkHelper.checkData("bs_mtrl", params, 3L);
        checkHelper.checkStatNot(drMtrl, "mtrl_code", "mtrl_spcl", new int[] {2, 3});
        int handoverType = drWmsAux.getInt("handover_type");
        // For handover_type 1, binding is switched off and the user-material flag is removed, so
        // the permission check just after it does nothing.
        if (1 == handoverType) {
            params.setString("is_bind_storeloc", "n");
            params.remove(IS_CHECK_USER_MTRL_POWER_BY_BACK);
        }
        checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
        //校验单据物料明细是否存在
        String mnCode = drWmsAux.getString("mn_code");
        params.setString("mn_code", mnCode);
        String queryAuxMtrl = "select mtrl_code from wms_aux_mtrl where org_code = :org_code and wms_aux_code = :wms_aux_code";
        DataTable dsAuxMtrl = masterDaoHelper.select(queryAuxMtrl, params);
        // The material must be listed on the document (wms.msg.1118).
        boolean isExistMtrl = dsAuxMtrl.stream().anyMatch(dataRow -> mtrlCode.equals(dataRow.getString("mtrl_code")));
        if (!isExistMtrl) {
            message = messageHelper.getAsFormat("wms.msg.1118", mtrlCode, wmsAuxCode);
            throw new BusinessException(message);
        }
        //校验出库剩余数量和明细未完成数量
        BigDecimal totalOutQty = BigDecimal.ZERO;
        // The outstanding quantity is the net issued sum (lpn_init_qty - bk_qty) for the
        // document's material. For handover_type 1, the online-checked quantity not yet in stock
        // is subtracted. Example: 50 net and 50 online leaves 0, which fails with wms.msg.1115.
        String querySql = "select sum(lpn_init_qty-bk_qty) as sum from bs_mn_lpn where org_code=:org_code and mn_code=:mn_code and mtrl_code=:mtrl_code";
        BigDecimal sumOutQty = masterDaoHelper.selectOne(querySql, params).getNumeric("sum");
        if (1 == handoverType) {
            querySql = "select sum(online_chk_qty)  as sum from wms_aux_lpn \n" +
                    "where org_code=:org_code and wms_aux_code=:wms_aux_code \n" +
                    "and in_stock_chk='n' and mtrl_code=:mtrl_code \n";
            BigDecimal onLineQty = masterDaoHelper.selectOne(querySql, params).getNumeric("sum");
            totalOutQty = NumberUtils.subtract(sumOutQty, onLineQty);
        } else {
            totalOutQty = sumOutQty;
        }
        if (NumberUtils.lessEqual(totalOutQty, BigDecimal.ZERO)) {
            message = messageHelper.getAsFormat("wms.msg.1115", mtrlCode);
            throw new BusinessException(message);
        }
        // When the document line exists, its audit_uncmp_qty must still be positive.
        queryAuxMtrl = "select audit_uncmp_qty from wms_aux_mtrl where org_code = :org_code and wms_aux_code = :wms_aux_code and mtrl_code = :mtrl_code";
        DataRow drAuxMtrl = masterDaoHelper.selectOne(queryAuxMtrl, params);
        if (drAuxMtrl != null) {
            BigDecimal uncmpQty = drAuxMtrl.getNumeric("audit_uncmp_qty");
            if (NumberUtils.lessEqual(uncmpQty, BigDecimal.ZERO)) {
                message = messageHelper.getAsFormat("wms.msg.1115", mtrlCode);
                throw new BusinessException(message);
            }
        }
        StringBuilder queryBuilder = new StringBuilder("select 1 from wms_aux_lpn where org_code = :org_code and wms_aux_code = :wms_aux_code");
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("wms_aux_code", wmsAuxCode);
        boolean checkRepeat = false;
        // Pack-material LPNs are not checked for repeats. Other LPNs, or a bare lpn_id, must not
        // already appear in wms_aux_lpn for this document (wms.msg.0696).
        if (params.existsAndNotEmpty("lpn")) {
            //查询lpn信息
            DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1L);
            //包材不校验重复，非包材需要校验重复
            boolean isPackLpn = 2 == drLpnStock.getInt("lpn_type")
                    && drLpnStock.getString("lpn").equals(drLpnStock.getString("ext_lpn"));
            if (!isPackLpn) {
                queryParams.setString("lpn", params.getString("lpn"));
                queryBuilder.append(" and lpn = :lpn");
                checkRepeat = true;
            }
        } else if (params.existsAndNotEmpty("lpn_id")) {
            queryParams.setString("lpn_id", params.getString("lpn_id"));
            queryBuilder.append(" and lpn_id = :lpn_id");
            checkRepeat = true;
        }
        if (checkRepeat && masterDaoHelper.hasData(queryBuilder.toString(), queryParams)) {
            if (params.existsAndNotEmpty("lpn")) {
                message = messageHelper.getAsFormat("wms.msg.0696", messageHelper.getColumn("lpn"), params.getString("lpn"));
            } else {
                message = messageHelper.getAsFormat("wms.msg.0696", messageHelper.getColumn("lpn_id"), params.getString("lpn_id"));
            }
            throw new BusinessException(message);
        }

    }

    public void confirmLpnMnQcByBadBack(DataRow params) {
        checkHelper.checkParams(params, new String[] {"mn_inc", "mtrl_code"}, 3L);
        // An online-checked QC result needs client confirmation. Until the caller resends with
        // confirm_lpn_mn_qc "y", a ClientConfirmException keyed by that flag carries the check
        // date, user, quality and quantity.
        DataRow drMnLpnQc = checkHelper.checkData("bs_mn_lpn_qc", params, 0L);
        // 已在线检验时需要客户端确认检验结果
        if (drMnLpnQc != null && "y".equals(drMnLpnQc.getString("is_online_chk"))) {
            checkHelper.checkDataRow(drMnLpnQc, new String[] {"online_chk_date", "online_chk_by"}, 3L);
            boolean isConfirm = params.existsAndNotEmpty(CONFIRM_LPN_MN_QC) && "y".equals(params.getString(CONFIRM_LPN_MN_QC));
            if (!isConfirm) {
                String message = "";
                if (params.existsAndNotEmpty(IS_BACK_BY_SEQ_LPN) && "y".equals(params.getString(IS_BACK_BY_SEQ_LPN))) {
                    message = messageHelper.getAsFormat("wms.msg.1119", messageHelper.getColumn("lpn"), params.getString("lpn"),
                            formatHelper.formatDateTime(drMnLpnQc.getDate("online_chk_date")), drMnLpnQc.getString("online_chk_by"),
                            columnMapHelper.getColumnValueName("online_chk_qlty", drMnLpnQc.getInt("online_chk_qlty")), drMnLpnQc.getString("online_chk_qty"));
                } else {
                    message = messageHelper.getAsFormat("wms.msg.1119", messageHelper.getColumn("mtrl_code"), params.getString("mtrl_code"),
                            formatHelper.formatDateTime(drMnLpnQc.getDate("online_chk_date")), drMnLpnQc.getString("online_chk_by"),
                            columnMapHelper.getColumnValueName("online_chk_qlty", drMnLpnQc.getInt("online_chk_qlty")), drMnLpnQc.getString("online_chk_qty"));
                }
                throw new ClientConfirmException(CONFIRM_LPN_MN_QC, message);
            }
            params.setNumeric("online_chk_qty", drMnLpnQc.getNumeric("online_chk_qty"));
        }
    }

    private void checkLpnOutAndMnAttr(DataRow params) {
        // The issue record comes from mn_inc when given and found. Otherwise the LPN's last issue
        // from bsGetLpnLastMnInfo is used, and wms.msg.2010 is raised when neither exists.
        checkHelper.checkParams(params, new String[] {"org_code", "lpn_id"}, 3L);
        DataRow checkParams = DataRowImpl.create();
        String orgCode = params.getString("org_code");
        checkParams.setString("org_code", orgCode);
        checkParams.addAll(BsUtils.addColumnCodePrefixA(params, new String[] {"org_code", "lpn_id"}));
        DataRow drBsMnLpn = null;
        if (params.existsAndNotEmpty("mn_inc")) {
            drBsMnLpn = checkHelper.checkData("bs_mn_lpn", params, 0L);
        }
        if (drBsMnLpn == null) {
            drBsMnLpn = bsService.bsGetLpnLastMnInfo(checkParams);
        }
        if (drBsMnLpn == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2010", getLpnOrLotnoOrMtrlTip(params)));
        }
        String mnCode = drBsMnLpn.getString("mn_code");
        String mtrlCode = drBsMnLpn.getString("mtrl_code");
        long mnInc = drBsMnLpn.getLong("mn_inc");
        // The issue keys overwrite params, so every following check works on the stored record,
        // not on caller values.
        params.addAll(drBsMnLpn, new String[] {"mn_inc", "lpn_id", "lpn", "mtrl_code", "lotno", "sku_code", "mn_code", "mn_src_type",
                "wp_code", "dev_code", "pos_code"});
        // Records with lpn_mp_stat 5 or lpn_out_stat 2, the values a save writes, are rejected.
        // The message names the LPN, or the material when the record has no LPN.
        if (drBsMnLpn.existsAndNotEmpty("lpn")) {
            checkHelper.checkStatNot(drBsMnLpn, "lpn", "lpn_mp_stat", 5);
            checkHelper.checkStatNot(drBsMnLpn, "lpn", "lpn_out_stat", 2);
        } else {
            checkHelper.checkStatNot(drBsMnLpn, "mtrl_code", "lpn_mp_stat", 5);
            checkHelper.checkStatNot(drBsMnLpn, "mtrl_code", "lpn_out_stat", 2);
        }
        // An unconfirmed bad-return document must belong to the same issue document
        // (wms.msg.2105).
        if (isSrcBillBadBackNotConfirm(params)) {
            DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 0x4801L);
            if (!mnCode.equals(drWmsAux.getString("mn_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2105", getLpnOrLotnoOrMtrlTip(params), drWmsAux.getString("mn_code")));
            }
        }
        // skip_back_check "y" runs only the phase and document checks and the store bonded check
        // in checkLpnMnAttr. The QC, strategy and enrichment steps below are skipped.
        if ("y".equals(getStringOrDefaultBlank(params, "skip_back_check"))) {
            checkLpnMnAttr(params, drBsMnLpn);
            return;
        }
        //生产单据获取phase_type phase_code 做后续校验
        boolean isSrcBadBack = isSrcBadBack(params);
        boolean isBackMtrlQcCheck = false;
        // Order sources need a phase. Non-bad returns from phase_type 3 are refused, and the
        // allow-return strategy must include 1. Used-up material (lpn_mp_stat 3) is refused when
        // that strategy includes 1. QC confirmation is required when its range includes 1.
        if (isSrcMo(params)) {
            checkParams.setString("mo_code", mnCode);
            DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 0x1001L);
            DataRow bsPhaseRow = checkHelper.checkData("bs_phase", bsMoRow, 1L);
            String phaseCode = bsPhaseRow.getString("phase_code");
            int phaseType = bsPhaseRow.getInt("phase_type");
            params.setString("phase_code", phaseCode);
            params.setInt("phase_type", phaseType);
            if (!isSrcBadBack && 3 == phaseType) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0845", mnCode, columnMapHelper.getColumnValueName("phase_type", phaseType)));
            }
            //生产地点允许退料策略
            String wmsp0037 = wmsStrategyService.getPhasePrmAllowBackMtrlRangeStrategy(params, orgCode, phaseCode);
            if (!BsUtils.includeElement(wmsp0037, new Object[] {1})) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2007", getLpnOrLotnoOrMtrlTip(params), mnCode, phaseCode));
            }
            //生产地点物料用完不允许退料策略
            if (3 == drBsMnLpn.getInt("lpn_mp_stat")) {
                String wmsp0038 = wmsStrategyService.getPhasePrmMtrlUsedUpNotAllowBackMtrlRangeStrategy(params, orgCode, phaseCode);
                if (BsUtils.includeElement(wmsp0038, new Object[] {1})) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.2011", getLpnOrLotnoOrMtrlTip(params)));
                }
            }
            //退料确认范围策略
            String range = wmsStrategyService.getAllBackMtrlConfirmRangeStrategy(params, orgCode, phaseCode);
            if (BsUtils.includeElement(range, new Object[] {1})) {
                isBackMtrlQcCheck = true;
            }

        } else {
            // Other documents must not have pmn_audit_stat 3. With a phase, both range strategies
            // are matched against 2. Without a phase they are matched against the document's
            // pmn_type.
            checkParams.setString("pmn_code", mnCode);
            DataRow wmsMnRow = checkHelper.checkData("wms_mn", checkParams, 1L);
            String phaseCode = wmsMnRow.getString("phase_code");
            int pmnType = wmsMnRow.getInt("pmn_type");
            params.setString("phase_code", phaseCode);
            params.setInt("pmn_type", pmnType);
            checkHelper.checkStatNot(wmsMnRow, "pmn_code", "pmn_audit_stat", 3);
            //允许退料范围策略
            String range = wmsStrategyService.getAllAllowBackMtrlRangeStrategy(params, orgCode, phaseCode);
            if (params.existsAndNotEmpty("phase_code")) {
                if (!BsUtils.includeElement(range, new Object[] {2})) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.2008", getLpnOrLotnoOrMtrlTip(params), mnCode, columnMapHelper.getColumnValueName("pmn_type", pmnType)));
                }
            } else if (!BsUtils.includeElement(range, new Object[] {wmsMnRow.getInt("pmn_type")})) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2008", getLpnOrLotnoOrMtrlTip(params), mnCode, columnMapHelper.getColumnValueName("pmn_type", pmnType)));
            }
            //退料确认范围策略
            range = wmsStrategyService.getAllBackMtrlConfirmRangeStrategy(params, orgCode, phaseCode);
            if (params.existsAndNotEmpty("phase_code")) {
                if (BsUtils.includeElement(range, new Object[] {2})) {
                    isBackMtrlQcCheck = true;
                }
            } else if (BsUtils.includeElement(range, new Object[] {wmsMnRow.getInt("pmn_type")})) {
                isBackMtrlQcCheck = true;
            }

        }

        //来料检数据
        checkParams.setLong("mn_inc", mnInc);
        // The QC row may be missing. Each use below tests for null.
        DataRow drMnLpnQc = checkHelper.checkData("bs_mn_lpn_qc", checkParams, 0L);

        //验证来料检结果
        if (isSrcBadBack) {
            // 不良退料时，来料检结果不能为合格
            if (params.notExistsOrIsEmpty("wms_aux_code") && isBackMtrlQcCheck) {
                checkLpnQcStat(params, drMnLpnQc);
            }
            if (drMnLpnQc != null && 1 == drMnLpnQc.getInt("in_qc_stat")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2012", getLpnOrLotnoOrMtrlTip(params), columnMapHelper.getColumnValueName("in_qc_stat", 1)));
            }
        } else {
            if (isBackMtrlQcCheck) {
                // 检查来料检验结果
                checkLpnQcStat(params, drMnLpnQc);
            }
        }
        checkParams.setString("mtrl_code", mtrlCode);

        String outStoreCode = drBsMnLpn.getString("out_store_code");
        // Bonded checks run only when the bonded control strategy returns 2. The bad or good
        // destination is chosen from in_qc_stat, or from qlty_stat mapped by
        // castQltyStatToInQcStat when no QC row exists.
        int bsp035 = wmsStrategyService.getBsPrmBondedControlTypeStrategy(params, orgCode);
        if (2 == bsp035) {
            DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1L);
            int qltyStat = drLpnStock.getInt("qlty_stat");
            // 按来料检结果校验退料到仓库的保税属性
            if (drMnLpnQc != null) {
                int inQcStat = drMnLpnQc.getInt("in_qc_stat");
                if (isSrcBadBack) {
                    checkBadToStoreBondedAttr(params, outStoreCode, inQcStat);
                } else {
                    if (0 == inQcStat) {
                        if (3 == qltyStat) {
                            checkBadToStoreBondedAttr(params, outStoreCode, inQcStat);
                        }
                        if (2 == qltyStat) {
                            checkGoodToStoreBondedAttr(params, outStoreCode, inQcStat);
                        }
                    }
                    if (2 == inQcStat) {
                        checkBadToStoreBondedAttr(params, outStoreCode, inQcStat);
                    }
                }
                if (1 == inQcStat) {
                    checkGoodToStoreBondedAttr(params, outStoreCode, inQcStat);
                }
            } else {
                if (isSrcBadBack) {
                    checkBadToStoreBondedAttr(params, outStoreCode, castQltyStatToInQcStat(qltyStat));
                } else {
                    if (3 == qltyStat) {
                        checkBadToStoreBondedAttr(params, outStoreCode, 2);
                    }
                    if (2 == qltyStat) {
                        checkGoodToStoreBondedAttr(params, outStoreCode, 1);
                    }
                }

            }
        }
        // Issue and material data are copied for later steps. in_qc_stat becomes 0 without a QC
        // row and takes its stored value otherwise.
        params.setInt("lpn_mp_stat", drBsMnLpn.getInt("lpn_mp_stat"));
        params.setNumeric("remain_qty", drBsMnLpn.getNumeric("remain_qty"));
        params.setInt("in_qc_stat", 0);
        if (drMnLpnQc != null) {
            params.setInt("in_qc_stat", drMnLpnQc.getInt("in_qc_stat"));
        }
        params.setString("out_store_code", drBsMnLpn.getString("out_store_code"));
        params.setString("lotno", drBsMnLpn.getString("lotno"));
        params.setString("sku_code", drBsMnLpn.getString("sku_code"));
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        params.setString("mtrl_name", bsMtrlRow.getString("mtrl_name"));
        params.setString("mtrl_desc", bsMtrlRow.getString("mtrl_desc"));
        params.setString("is_use_sku", bsMtrlRow.getString("is_use_sku"));
    }

    /**
     * qlty_stat 2 maps to in_qc_stat 1, 3 maps to 2, and anything else maps to 0.
     */
    private int castQltyStatToInQcStat(int qltyStat) {
        if (2 == qltyStat) {
            return 1;
        } else if (3 == qltyStat) {
            return 2;
        }
        return 0;
    }

    /**
     * Checked only when a bad-goods store is given and differs from the out store. The error
     * message is prebuilt and passed to checkBondedAttrByMtrlAndStore.
     */
    private void checkBadToStoreBondedAttr(final DataRow params, String outStoreCode, int inQcStat) {
        checkHelper.checkParams(params, new String[] {"mtrl_code"}, 3L);
        String mtrlCode = params.getString("mtrl_code");
        //退到不良品仓库
        if (params.existsAndNotEmpty("bad_to_store_code")) {
            String badToStoreCode = params.getString("bad_to_store_code");
            if (!badToStoreCode.equals(outStoreCode)) {
                DataRow checkParams = DataRowImpl.create()
                        .setString("org_code", params.getString("org_code"))
                        .setString("mtrl_code", mtrlCode)
                        .setString("store_code", badToStoreCode)
                        .setString("error_msg", messageHelper.getAsFormat("wms.msg.2013", wmsBackCommonService.getLpnOrLotnoOrMtrlTip(params), columnMapHelper.getColumnValueName("in_qc_stat", inQcStat), mtrlCode, messageHelper.getColumn("bad_to_store_code"), badToStoreCode));
                bsLpnStockService.checkBondedAttrByMtrlAndStore(checkParams);
            }
        }
    }


    /**
     * Same rule as for the bad store, applied to good_to_store_code. The message labels the column
     * as ok_store_code.
     */
    private void checkGoodToStoreBondedAttr(final DataRow params, String outStoreCode, int inQcStat) {
        checkHelper.checkParams(params, new String[] {"mtrl_code"}, 3L);
        String mtrlCode = params.getString("mtrl_code");
        //退到合格仓库
        if (params.existsAndNotEmpty("good_to_store_code")) {
            String goodToStoreCode = params.getString("good_to_store_code");
            if (!goodToStoreCode.equals(outStoreCode)) {
                DataRow checkParams = DataRowImpl.create()
                        .setString("org_code", params.getString("org_code"))
                        .setString("mtrl_code", mtrlCode)
                        .setString("store_code", goodToStoreCode)
                        .setString("error_msg", messageHelper.getAsFormat("wms.msg.2013", wmsBackCommonService.getLpnOrLotnoOrMtrlTip(params), columnMapHelper.getColumnValueName("in_qc_stat", inQcStat), mtrlCode, messageHelper.getColumn("ok_store_code"), goodToStoreCode));
                bsLpnStockService.checkBondedAttrByMtrlAndStore(checkParams);
            }
        }
    }

    /**
     * The flag keeps its a prefix (askip_qc_stat_check). A missing QC row, or one that is not
     * online-checked and still has in_qc_stat 0, fails with wms.msg.2009.
     */
    private void checkLpnQcStat(final DataRow params, DataRow bsMnLpnQcRow) {
        if (params.existsAndNotEmpty("askip_qc_stat_check") && "y".equals(params.getString("askip_qc_stat_check"))) {
            return;
        }
        if (bsMnLpnQcRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2009", getLpnOrLotnoOrMtrlTip(params)));
        } else {
            boolean isOnlineChk = "y".equals(bsMnLpnQcRow.getString("is_online_chk"));
            if (!isOnlineChk && 0 == bsMnLpnQcRow.getInt("in_qc_stat")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2009", getLpnOrLotnoOrMtrlTip(params)));
            }
        }
    }

    public String getLpnOrLotnoOrMtrlTip(DataRow params) {
        return bsService.getLpnOrLotnoOrMtrlTip(params);
    }

    /**
     * Reduced check for skip_back_check. It still refuses order phase_type 3 and document audit
     * status 3, and copies phase data into params.
     */
    private void checkLpnMnAttr(final DataRow params, DataRow bsMnLpnRow) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mtrl_code", params.getString("mtrl_code"));
        //生产单据
        if (isSrcMo(params)) {
            checkParams.setString("mo_code", bsMnLpnRow.getString("mn_code"));
            DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 0x1001L);
            DataRow bsPhaseRow = checkHelper.checkData("bs_phase", bsMoRow, 1L);
            if (3 == bsPhaseRow.getInt("phase_type")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0845", params.getString("mn_code"), columnMapHelper.getColumnValueName("phase_type", bsPhaseRow.getInt("phase_type"))));
            }
            params.setInt("phase_type", bsPhaseRow.getInt("phase_type"));
            params.setString("phase_code", bsPhaseRow.getString("phase_code"));
        } else {
            checkParams.setString("pmn_code", bsMnLpnRow.getString("mn_code"));
            DataRow wmsMnRow = checkHelper.checkData("wms_mn", checkParams, 1L);
            checkHelper.checkStatNot(wmsMnRow, "pmn_code", "pmn_audit_stat", 3);
            params.setString("phase_code", wmsMnRow.getString("phase_code"));
            params.setInt("pmn_type", wmsMnRow.getInt("pmn_type"));
        }
        //校验退料到仓库的保税属性
        checkParams.setString("store_code", getStringOrDefaultBlank(params, "back_to_store_code"));
        if (1 == params.getInt("mg_type")) {
            checkParams.setString("error_msg", messageHelper.getAsFormat("wms.msg.2015", checkHelper.getColumnNameAndValue(params, "lpn"), params.getString("mtrl_code"), checkParams.getString("store_code")));
        } else if (3 == params.getInt("mg_type")) {
            checkParams.setString("error_msg", messageHelper.getAsFormat("wms.msg.2015", checkHelper.getColumnNameAndValue(params, "lotno"), params.getString("mtrl_code"), checkParams.getString("store_code")));
        } else {
            checkParams.setString("error_msg", messageHelper.getAsFormat("wms.msg.2015", params.getString("mtrl_code"), checkParams.getString("store_code")));
        }
        bsLpnStockService.checkBondedAttrByMtrlAndStore(checkParams);
    }

    /**
     * Document source 2 marks a production order. Every other value is handled as a non-order
     * document.
     */
    private boolean isSrcMo(final DataRow params) {
        //单据来源
        return 2 == params.getInt("mn_src_type");
    }

    /**
     * The stock row is found by lpn only when lpn_id is absent. Otherwise lpn_id is required.
     */
    private void checkLpnStockAttr(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code"}, 3L);
        DataRow drLpnStock = DataRowImpl.create();
        drLpnStock.setString("org_code", params.getString("org_code"));
        if (params.existsAndNotEmpty("lpn") && params.notExistsOrIsEmpty("lpn_id")) {
            drLpnStock.setString("lpn", params.getString("lpn"));
        } else {
            checkHelper.checkParams(params, new String[] {"lpn_id"}, 3L);
            drLpnStock.setString("lpn_id", params.getString("lpn_id"));
        }
        long checkType = 33793L;
        // check_type is stored on the lookup row as well as passed as the check flags.
        drLpnStock.setLong("check_type", checkType);
        drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, checkType);
        String mtrlCode = drLpnStock.getString("mtrl_code");
        params.setString("lpn_id", drLpnStock.getString("lpn_id"));
        params.setString("mtrl_code", mtrlCode);
        DataRow drMtrl = checkHelper.checkData("bs_mtrl", drLpnStock, 1L);
        params.setString("mtrl_name", drMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc", drMtrl.getString("mtrl_desc"));
        params.setInt("mg_type", drMtrl.getInt("mg_type"));
        // A return by material requires mg_type 2 or 3. Every return refuses mtrl_spcl 2 or 3
        // before the user permission check.
        if (params.existsAndNotEmpty(IS_BACK_BY_MTRL) && "y".equals(params.getString(IS_BACK_BY_MTRL))) {
            checkHelper.checkStat(drMtrl, "mtrl_code", "mg_type", new int[] {2, 3});
        }
        checkHelper.checkStatNot(drMtrl, "mtrl_code", "mtrl_spcl", new int[] {2, 3});
        checkUserMtrlPower(params, Collections.singletonList(mtrlCode));

    }

    /**
     * 校验用户的物料管控权限
     */
    public void checkUserMtrlPower(DataRow params, List<String> mtrlCodes) {
        // Runs only when the flag is "y", for the current user with control item 4.
        boolean isCheckMtrlPower = params.existsAndNotEmpty(IS_CHECK_USER_MTRL_POWER_BY_BACK) && "y".equals(params.getString(IS_CHECK_USER_MTRL_POWER_BY_BACK));
        if (isCheckMtrlPower) {
            DataRow powerParams = DataRowImpl.create();
            powerParams.setString("aorg_code", params.getString("org_code"));
            powerParams.setObject("amtrl_codes", mtrlCodes);
            powerParams.setString("auser_code", requestHelper.getUser().getUserCode());
            powerParams.setObject("auser_ctl_item", 4);
            bsService.bsCheckMtrlUserPower(powerParams);
        }
    }


    public void analysisLpnQrcode(DataRow params) {
        checkHelper.checkParams(params, new String[] {"org_code", "lpn_qrcode"}, 3L);
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("lpn_qrcode", params.getString("lpn_qrcode"));
        // The LPN is resolved from the whole params row. It is stored as lpn and as scan_lpn.
        String lpn = bsIdQrcodeService.getLpn(params);
        params.setString("lpn", lpn);
        params.setString("scan_lpn", lpn);
    }

    public void checkStepScanExtLpn(final DataRow params) {
        //不检验包材码下的所有物料LPN出库状态
        if ("y".equals(DataRowUtils.getStringOrDef(params, "skip_ext_lpn_check", "n"))) {
            return;
        }
        if (params.existsAndNotEmpty("new_pack_lpn") && params.notExistsOrIsEmpty("ext_lpn")) {
            params.setString("ext_lpn", params.getString("new_pack_lpn"));
        }

        if (params.notExistsOrIsEmpty("ext_lpn")) {
            return;
        }
        // A previous ext_store_code is removed, so the store comparison in checkStepScanStoreCode
        // uses only what this check finds.
        if (params.existsAndNotEmpty("ext_store_code")) {
            params.remove("ext_store_code");
        }
        boolean isNewPackLpn = params.existsAndNotEmpty("new_pack_lpn");
        String message = "";
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String extLpn = checkHelper.checkParamsAndGetValue(params, "ext_lpn", 3L, String.class);
        bsLpnCommonService.checkPackLpn(extLpn, orgCode);
        DataRow queryParams = DataRowImpl.create();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("lpn_o", extLpn);
        DataRow bsLpnTreeRow = bsLpnCommonService.getBsLpnTreeDataRow(extLpn, orgCode);
        // A pack code that is not in bs_lpn_tree passes after checkPackLpn, without any store
        // constraint.
        if (bsLpnTreeRow == null) {
            return;
        }
        // node_path + "%" matches the pack node and every descendant, so each query below covers
        // the whole pack.
        queryParams.setString("node_path", bsLpnTreeRow.getString("node_path") + "%");
        queryParams.setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
        queryParams.setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1));
        //包材码下存在出库的LPN
        String querySql = getLpnOutDataInExtLpnSql();
        // Outstanding issued LPNs under the pack block only a new pack code. Pending receipts and
        // pending stock confirmations block both cases, with different messages.
        if (masterDaoHelper.hasData(querySql, queryParams) && isNewPackLpn) {
            message = messageHelper.getAsFormat("wms.msg.0850", extLpn);
            throw new BusinessException(message);
        }
        //包材码下存在待入库的LPN
        querySql = getLpnToBeInStockDataInExtLpnSql();
        if (masterDaoHelper.hasData(querySql, queryParams)) {
            if (isNewPackLpn) {
                message = messageHelper.getAsFormat("wms.msg.0849", extLpn);
            } else {
                message = messageHelper.getAsFormat("wms.msg.2053", extLpn);
            }
            throw new BusinessException(message);
        }
        //包材码下存在待确认库存的LPN
        querySql = getLpnToBeConfirmStockDataInExtLpnSql();
        if (masterDaoHelper.hasData(querySql, queryParams)) {
            if (isNewPackLpn) {
                message = messageHelper.getAsFormat("wms.msg.0848", extLpn);
            } else {
                message = messageHelper.getAsFormat("wms.msg.2052", extLpn);
            }
            throw new BusinessException(message);
        }
        //包材码下存在在库LPN时，取其仓库；在库LPN分属多个仓库时不允许录入
        DataTable lpnInStockDataTable = getLpnInStockDataInExtLpn(queryParams);
        // In-stock LPNs under the pack are grouped by store. One store becomes ext_store_code. Two
        // or more stores are refused, for example LPNs in stores A and B.
        if (lpnInStockDataTable.isNotEmpty()) {
            if (lpnInStockDataTable.size() == 1) {
                DataRow drLpnStock = lpnInStockDataTable.get(0);
                params.setString("ext_store_code", drLpnStock.getString("store_code"));
                // When those LPNs already sit in a location, is_bind_storeloc is set to "n".
                // Otherwise ais_bind_storeloc is set to "n".
                if (drLpnStock.existsAndNotEmpty("storeloc_code")) {
                    params.setString("is_bind_storeloc", "n");
                } else {
                    params.setString("ais_bind_storeloc", "n");
                }

            } else {
                if (isNewPackLpn) {
                    message = messageHelper.getAsFormat("wms.msg.0847", extLpn);
                } else {
                    message = messageHelper.getAsFormat("wms.msg.2041", extLpn);
                }
                throw new BusinessException(message);
            }
        }
    }

    /**
     * One row per store holding in-use stock (loc_stat 1, lpn_qty > 0) under the pack tree, with
     * the highest location code in that store.
     */
    private DataTable getLpnInStockDataInExtLpn(DataRow checkParams) {
        StringBuilder query = new StringBuilder();
        query.append("select a.store_code, max(a.storeloc_code) as storeloc_code \n");
        query.append("from bs_lpn_stock a \n");
        query.append("where exists(\n");
        query.append("    select 1 from bs_lpn_tree x \n");
        query.append("    where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:org_code \n");
        query.append("    and x.node_path like :node_path\n");
        query.append(")      \n");
        query.append("and a.loc_stat=1  and a.lpn_qty>0\n");
        query.append("group by a.store_code \n");
        return masterDaoHelper.select(query.toString(), checkParams);
    }

    /**
     * Lists pending stock-confirmation codes (is_scfm "n") for LPNs under the pack tree, limited
     * to rows created inside the server-time window.
     */
    private String getLpnToBeConfirmStockDataInExtLpnSql() {
        StringBuilder query = new StringBuilder();
        query.append("select distinct a.scfm_code  from wms_store_cfm_dt  a  \n");
        query.append("inner join wms_store_cfm_hd b on a.org_code=b.org_code and a.scfm_code =b.scfm_code   \n");
        query.append("where exists(\n");
        query.append("    select 1 from bs_lpn_tree x \n");
        query.append("    where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:org_code \n");
        query.append("    and x.node_path like :node_path\n");
        query.append(")   \n");
        query.append("and b.is_scfm='n' \n");
        query.append("and a.created_date between :before_date and :after_date\n");
        return query.toString();
    }

    /**
     * Matches receipt lines for LPNs under the pack tree whose header has ro_stat 1 and whose line
     * has ro_lpn_stat 0 or 1.
     */
    private String getLpnToBeInStockDataInExtLpnSql() {
        StringBuilder query = new StringBuilder();
        query.append("select 1 from wms_ro_lpn_dt a \n");
        query.append("inner join wms_ro_hd b on a.org_code=b.org_code and a.ro_code=b.ro_code \n");
        query.append("where exists(\n");
        query.append("    select 1 from bs_lpn_tree x \n");
        query.append("    where a.org_code=x.org_code and a.ext_lpn=x.lpn \n");
        query.append("    and x.org_code=:org_code and x.node_path like :node_path \n");
        query.append(")  \n");
        query.append("and b.ro_stat =1  and a.ro_lpn_stat in (0,1)\n");
        return query.toString();
    }

    /**
     * Matches LPNs under the pack tree with loc_stat 2, issued inside the window, whose issue
     * record has lpn_mp_stat 1, 2, 4 or 6.
     */
    private String getLpnOutDataInExtLpnSql() {
        StringBuilder query = new StringBuilder();
        query.append("select 1 from bs_lpn_stock a    \n");
        query.append("inner join bs_mn_lpn b on a.org_code =b.org_code and a.lpn_id =b.lpn_id \n");
        query.append("where exists(\n");
        query.append("    select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn=x.lpn and x.org_code=:org_code and x.node_path like :node_path \n");
        query.append(") \n");
        query.append("and a.loc_stat =2 \n");
        query.append("and b.mn_out_date between :before_date and :after_date\n");
        query.append("and b.lpn_mp_stat in(1,2,4,6) \n");
        query.append("group by b.mn_code,b.mn_src_type\n");
        return query.toString();
    }


    public void checkStepScanStoreCode(final DataRow params) {
        BsUtils.notExistAndAddDefault(params, "check_user_store_power", "y");
        //校验组织
        checkHelper.checkData("ims_org", params, 0x1L);
        //传入to_store_code时作为退料到仓库
        if (params.existsAndNotEmpty("to_store_code")) {
            // to_store_code, when given, overrides back_to_store_code.
            params.setString("back_to_store_code", params.getString("to_store_code"));
        }
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        if (params.existsAndNotEmpty("good_to_store_code")) {
            checkParams.setString("store_code", params.getString("good_to_store_code"));
            checkHelper.checkData("bs_store", checkParams, 0x51209L);
        }

        // mn_inc is required to load the issue record. Its out_store_code is the default
        // destination.
        checkParams.setLong("mn_inc", params.getLong("mn_inc"));
        checkParams.setString("org_code", params.getString("org_code"));
        DataRow drMnLpn = checkHelper.checkData("bs_mn_lpn", checkParams, 1L);
        checkParams.setString("lpn_id", drMnLpn.getString("lpn_id"));
        if (params.notExistsOrIsEmpty("mtrl_code")) {
            params.setString("mtrl_code", drMnLpn.getString("mtrl_code"));
        }
        String storeCode = drMnLpn.getString("out_store_code");
        if (params.existsAndNotEmpty("bad_to_store_code")) {
            checkParams.setString("store_code", params.getString("bad_to_store_code"));
            checkHelper.checkData("bs_store", checkParams, 0x52209L);
        }
        // An explicit destination wins after validation. Otherwise the destination is chosen from
        // the QC row and qlty_stat, and is written back as back_to_store_code.
        if (params.existsAndNotEmpty("back_to_store_code")) {
            checkParams.setString("store_code", params.getString("back_to_store_code"));
            checkHelper.checkData("bs_store", checkParams, 0x10209L);
            //指定了退料到仓库
            storeCode = params.getString("back_to_store_code");
        } else {
            //当前lpn状态
            DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", checkParams, 1L);
            int qltyStat = drLpnStock.getInt("qlty_stat");
            //按来料检结果和品质状态确定退料到仓库
            DataRow drMnLpnQc = checkHelper.checkData("bs_mn_lpn_qc", checkParams, 0L);
            // Without a QC row, bad sources use the bad store. Others use the good store for
            // qlty_stat 2 and the bad store for 3. Example: qlty_stat 3 with a bad store given
            // picks that store.
            if (drMnLpnQc == null) {
                if (isSrcBadBack(params)) {
                    if (params.existsAndNotEmpty("bad_to_store_code")) {
                        storeCode = params.getString("bad_to_store_code");
                    }
                } else {
                    if (2 == qltyStat && params.existsAndNotEmpty("good_to_store_code")) {
                        storeCode = params.getString("good_to_store_code");
                    }
                    if (3 == qltyStat && params.existsAndNotEmpty("bad_to_store_code")) {
                        storeCode = params.getString("bad_to_store_code");
                    }
                }
            } else {
                // With a QC row, status 0 follows the no-QC rule. Status 2 picks the bad store and
                // status 1 the good one. When the needed store is not given, the out store stays.
                int inQcStat = drMnLpnQc.getInt("in_qc_stat");
                if (0 == inQcStat) {
                    if (isSrcBadBack(params)) {
                        if (params.existsAndNotEmpty("bad_to_store_code")) {
                            storeCode = params.getString("bad_to_store_code");
                        }
                    } else {
                        if (2 == qltyStat && params.existsAndNotEmpty("good_to_store_code")) {
                            storeCode = params.getString("good_to_store_code");
                        }
                        if (3 == qltyStat && params.existsAndNotEmpty("bad_to_store_code")) {
                            storeCode = params.getString("bad_to_store_code");
                        }
                    }
                }

                if (2 == inQcStat && params.existsAndNotEmpty("bad_to_store_code")) {
                    storeCode = params.getString("bad_to_store_code");
                }
                if (1 == inQcStat && params.existsAndNotEmpty("good_to_store_code")) {
                    storeCode = params.getString("good_to_store_code");
                }
            }
            params.setString("back_to_store_code", storeCode);

        }

        //包材码所在仓库必须与退料到仓库相同
        if (params.existsAndNotEmpty("ext_store_code")) {
            // A pack already held in another store forces the destination to match it. The message
            // names the new pack code or the existing one.
            String extStoreCode = params.getString("ext_store_code");
            if (!storeCode.equals(extStoreCode)) {
                if (params.existsAndNotEmpty("new_pack_lpn")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.2027", params.getString("new_pack_lpn"), extStoreCode));
                } else if (params.existsAndNotEmpty("ext_lpn")) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.2069", params.getString("ext_lpn"), extStoreCode));
                }

            }
        }
        //检查用户的退料到仓库权限
        if (isCheckUserStorePower(params)) {
            // The user's permission is checked on the final destination, unless the flag is "n".
            checkParams.setString("store_code", params.getString("back_to_store_code"));
            checkHelper.checkData("bs_store", checkParams, 262145L);
        }
    }

    private boolean isCheckUserStorePower(final DataRow params) {
        return params.existsAndNotEmpty("check_user_store_power") && "y".equals(params.getString("check_user_store_power"));
    }

    // ******************************************************************************
    // 队列与事务
    // ******************************************************************************


    /**
     * 更新队列表数据和物料事务，并记录日志
     */
    private void addBsQueueAndMtrlTranAndLog(DataRow saveParams, DataRow bsMnLpnRow) {
        // The queue and virtual-store update runs first. Material, the destination from
        // bsMnLpnRow.in_store_code and stock identifiers are then added, and the transfer,
        // over-return queue and log follow in that order.
        DataRow queueParams = CaseSensitiveDataRowImpl.create();
        BsUtils.copyNotBlankValue(saveParams, queueParams, new String[] {"mn_code", "mn_src_type", "opt_src_type", "evt_code",
                "trx_type", "org_code", "phase_code", "ais_ng_bak", "erp_trx_type", "ref_trx_code"});
        queueParams.setObject("bs_mn_lpn_row", bsMnLpnRow);
        queueParams.setNumeric("back_qty", saveParams.getNumeric("back_qty"));
        queueParams.setNumeric("max_back_qty", saveParams.getNumeric("max_back_qty"));
        wmsBackQueueAndVmStoreService.updateQueueAndVmStoreTran(queueParams);
        BsUtils.copyNotBlankValue(bsMnLpnRow, queueParams, new String[] {"mtrl_code", "main_code"});
        queueParams.setString("store_code", bsMnLpnRow.getString("in_store_code"));
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsMnLpnRow, 1L);
        BsUtils.copyNotBlankValue(bsLpnStockRow, queueParams, new String[] {"lpn_id", "lpn", "erp_lotno", "sku_code"});
        addBsMtrlTranDto(queueParams);
        // Runs after addBsMtrlTranDto, which leaves mtrl_tran_trx_code in queueParams for the
        // over-return rows to reuse.
        addOverBackQueueAndMtrlTranDto(queueParams);
        addBsLog(saveParams, bsMnLpnRow);

    }

    private void saveByAllot(DataRow saveParams, DataRow bsMnLpnRow) {
        // A transfer is needed only when the stock stayed in init_in_store_code while the issue
        // record now names another in_store_code. Example: init A and destination B moves the
        // stock to B.
        if (saveParams.getString("init_in_store_code").equals(bsMnLpnRow.getString("in_store_code"))) {
            return;
        }
        DataRow allotParams = DataRowImpl.create();
        allotParams.setInt("aopt_src_type", saveParams.getInt("opt_src_type"));
        allotParams.setString("aevt_code", saveParams.getString("evt_code"));
        allotParams.setString("alpn_id", bsMnLpnRow.getString("lpn_id"));
        allotParams.setString("ato_store_code", bsMnLpnRow.getString("in_store_code"));
        allotParams.setString("ato_org_code", bsMnLpnRow.getString("org_code"));
        allotParams.setString("aref_code", bsMnLpnRow.getString("mn_code"));
        // Only returns by material pass an explicit transfer quantity.
        if (saveParams.existsAndNotEmpty("is_back_by_mtrl") && "y".equals(saveParams.getString("is_back_by_mtrl"))) {
            allotParams.setNumeric("allot_qty", saveParams.getNumeric("back_qty"));
        }
        DataRow allotCheckParams = wmsAllotForRntService.wmsAllotForRntBefCheck(allotParams);
        if (saveParams.existsAndNotEmpty("ref_trx_code")) {
            allotCheckParams.setString("ref_code", saveParams.getString("ref_trx_code"));
        }
        wmsAllotForRntService.wmsAllotForRntSave(allotCheckParams);
        // When the transfer yields a new stock row, its lpn_id replaces the old one, so the
        // location binding that follows targets the new row.
        if (allotCheckParams.existsAndNotEmpty("bs_lpn_stock")) {
            DataRow newLpnStock = (DataRow) allotCheckParams.getObject("bs_lpn_stock", DataRowImpl.class);
            saveParams.setString("lpn_id", newLpnStock.getString("lpn_id"));
        }
    }

    private void saveByStorelocBind(DataRow saveParams, DataRow bsMnLpnRow) {
        if (saveParams.notExistsOrIsEmpty("ais_bind_storeloc")) {
            saveParams.setString("ais_bind_storeloc", "y");
        }
        boolean existNewPackLpn = saveParams.existsAndNotEmpty("ext_lpn");
        String storelocCode = "";
        // Binding happens only for positive returns with binding "y". For a pack code, the highest
        // location among the bindable pack LPNs is used.
        if ("y".equals(saveParams.getString("ais_bind_storeloc")) && NumberUtils.greater(saveParams.getNumeric("back_qty"), BigDecimal.ZERO)) {
            if (existNewPackLpn) {
                DataRow checkParams = new DataRowImpl();
                checkParams.setString("aorg_code", saveParams.getString("org_code"));
                checkParams.setString("aext_lpn", saveParams.getString("ext_lpn"));
                DataTable dsLpnStock = wmsStorelocBindService.checkStorelocBindPackLpnForThird(checkParams);
                if (dsLpnStock.isNotEmpty()) {
                    Optional<DataRowImpl> maxStorelocOpt = dsLpnStock.stream()
                            .filter(dataRow -> dataRow.existsAndNotEmpty("storeloc_code"))
                            .max(Comparator.comparing(dataRow -> dataRow.getString("storeloc_code"), Comparator.nullsLast(Comparator.naturalOrder())));
                    if (maxStorelocOpt.isPresent()) {
                        storelocCode = maxStorelocOpt.get().getString("storeloc_code");
                        saveParams.setString("storeloc_code", storelocCode);
                    }
                }

            }
            // Without a location, the auto-bind strategy value 2 disables binding. A batch cancel
            // into a pack holding more than one in-stock row of the same material is not bound
            // either.
            if (saveParams.notExistsOrIsEmpty("storeloc_code")) {
                int bsp066 = wmsStrategyService.getBsPrmAutoBindDefaultStorelocStrategy(saveParams, null);
                if (2 == bsp066) {
                    return;
                }
                if (isSrcBatchCancel(saveParams) && existNewPackLpn) {
                    String query = "select 1 from bs_lpn_stock where ext_lpn = :ext_lpn and lpn_qty > 0 and loc_stat = 1 group by org_code,mtrl_code having count(1)>1";
                    if (masterDaoHelper.hasData(query.toString(), saveParams)) {
                        return;
                    }
                }
                // The default location is the highest class 2 or 3 location for the material in
                // the issue record's in_store_code. A blank result binds nothing.
                StringBuilder query = new StringBuilder();
                query.append("select max(storeloc_code) storeloc_code \n");
                query.append("from bs_storeloc_mtrl \n");
                query.append("where org_code=:org_code and mtrl_code=:mtrl_code \n");
                query.append("and store_code=:in_store_code and storeloc_class in (2,3)\n");
                DataRow oneRow = masterDaoHelper.selectOne(query.toString(), bsMnLpnRow);
                storelocCode = getStringOrDefaultBlank(oneRow, "storeloc_code");
            } else {
                storelocCode = saveParams.getString("storeloc_code");
            }
            if (StringUtils.isNotBlank(storelocCode)) {
                DataRow bindParams = BsUtils.addColumnCodePrefixA(saveParams, new String[] {"opt_src_type", "evt_code", "lpn_id", "ext_lpn", "ref_trx_code"});
                bindParams.setString("astoreloc_code", storelocCode);
                wmsStorelocBindService.checkStorelocBindForThird(bindParams);
                wmsStorelocBindService.saveStorelocBindForThird(bindParams);
            }
        }

    }

    /**
     * Either batch-cancel table key marks the call as a batch cancel.
     */
    private boolean isSrcBatchCancel(DataRow params) {
        return params.existsAndNotEmpty("ds_batch_cancel_mtrl_table") || params.existsAndNotEmpty("ds_mtrl_data_table");
    }

    private void addBsLog(DataRow saveParams, DataRow bsMnLpnRow) {
        DataRow stockUpdateRow = saveParams.getObject("stock_update_row", DataRow.class);
        DataRow mnLpnUpdateRow = saveParams.getObject("mn_lpn_update_row", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", bsMnLpnRow.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
        bsLogDto.getBody().setString("lpn_id", bsMnLpnRow.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", bsMnLpnRow.getString("lpn"));
        // Unlike the zero-branch log, quantities before and after come from the stock update row.
        // The pack code is added when the return set one.
        if (stockUpdateRow.existsAndNotEmpty("ext_lpn")) {
            bsLogDto.getBody().setString("ext_lpn", stockUpdateRow.getString("ext_lpn"));
        }
        bsLogDto.getBody().setString("mtrl_code", bsMnLpnRow.getString("mtrl_code"));
        bsLogDto.getBody().setNumeric("lpn_qty", stockUpdateRow.getNumeric("lpn_qty"));
        bsLogDto.getBody().setNumeric("lpn_qty_bf", stockUpdateRow.getNumeric("old_lpn_qty"));
        if (2 == bsMnLpnRow.getInt("mn_src_type")) {
            bsLogDto.getBody().setString("mo_code", bsMnLpnRow.getString("mn_code"));
        } else {
            bsLogDto.getBody().setString("ref_trx_code", bsMnLpnRow.getString("mn_code"));
        }
        if (saveParams.existsAndNotEmpty("ang_text")) {
            String ngText = saveParams.getString("ang_text");
            if (ngText.length() > 512) {
                ngText = ngText.substring(0, 511);
            }
            bsLogDto.getBody().setString("remark", ngText);
        }
        DataRow otherRow = bsLogDto.add("bs_lpn_stock");
        otherRow.addAll(stockUpdateRow);

        DataRow bsMnLpnDataRow = bsLogDto.add("bs_mn_lpn");
        bsMnLpnDataRow.addAll(mnLpnUpdateRow);

        bsService.insertBsLog(bsLogDto);

        saveParams.remove(new String[] {"stock_update_row", "mn_lpn_update_row"});

    }

    /**
     * 退料数量大于可退数量时，按超退数量增加队列
     * 单据不写队列(is_wrqueue=n)时不处理
     */
    private void addOverBackQueueAndMtrlTranDto(DataRow params) {
        // Documents with is_wrqueue "n" write no over-return queue.
        DataRow bsMnLpnRow = checkHelper.checkParamsAndGetValue(params, "bs_mn_lpn_row", 0x5L, DataRow.class);
        if ("n".equals(bsMnLpnRow.getString("is_wrqueue"))) {
            return;
        }
        //本单超退数量
        BigDecimal thisMaxBackQty = params.getNumeric("max_back_qty");
        // The over-return quantity is max(back - max_back, 0). When used_qty exceeds max_back, the
        // difference is subtracted. Example: back 12 and max 8 give 4, and used 10 reduces it to
        // 2.
        BigDecimal finalOverQty = params.getNumeric("back_qty").subtract(thisMaxBackQty).max(BigDecimal.ZERO);
        if (finalOverQty.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        //已使用数量大于可退数量时，超退数量扣除两者差额
        BigDecimal usedQty = DataRowUtils.getNumericOrDef(params, "used_qty", BigDecimal.ZERO);
        if (usedQty.compareTo(thisMaxBackQty) > 0) {
            finalOverQty = finalOverQty.subtract(usedQty).add(thisMaxBackQty);
        }
        if (finalOverQty.compareTo(BigDecimal.ZERO) <= 0) {
            return;
        }
        addBsQueueDtoByOverBack(params, finalOverQty);
    }

    /**
     * Over-return queue rows use trx_type BS0042. Complex orders with complex material get one row
     * per component, other complex orders one row, and plain documents one row keyed by mo_code or
     * pmn_code.
     */
    private void addBsQueueDtoByOverBack(DataRow params, BigDecimal finalOverQty) {
        DataRow updRow = DataRowImpl.create();
        updRow.setString("trx_type", "BS0042");
        boolean isComplexMn = params.existsAndNotEmpty("complex_mo_code");
        boolean isComplexMtrl = params.existsAndNotEmpty("complex_mtrl_code");
        if (isComplexMn) {
            String complexMoCode = params.getString("complex_mo_code");
            if (isComplexMtrl) {
                DataTable complexDataTable = params.getObject("complex_data_table", DataTable.class);
                // The material transfer code is reused only when no component has its own
                // trx_code_<material> key. The first component consumes it, and later components
                // get fresh codes.
                boolean isHasChildQueue = complexDataTable.stream().anyMatch(row -> params.existsAndNotEmpty("trx_code_" + row.getString("mtrl_code")));
                complexDataTable.forEach(compDto -> {
                    String childMtrlCode = compDto.getString("mtrl_code");
                    if (!isHasChildQueue) {
                        if (params.existsAndNotEmpty("mtrl_tran_trx_code")) {
                            updRow.setString("trx_code", params.getString("mtrl_tran_trx_code"));
                            params.remove("mtrl_tran_trx_code");
                        } else {
                            updRow.setString("trx_code", wmsQueueCommonService.getMtrlTrxCode(params, childMtrlCode, params.getString("org_code")));
                        }
                    } else {
                        updRow.setString("trx_code", wmsQueueCommonService.getMtrlTrxCode(params, childMtrlCode, params.getString("org_code")));
                    }
                    DataRow oneRow1 = getComplexChildMnIdByMtrlIdAndBack(childMtrlCode, complexMoCode, params.getString("org_code"));
                    if (oneRow1 == null) {
                        updRow.setString("mo_code", complexMoCode);
                    } else {
                        updRow.setString("mo_code", oneRow1.getString("ref_code"));
                        updRow.setString("mtrl_code", oneRow1.getString("mtrl_code"));
                        updRow.setString("main_code", oneRow1.getString("main_code"));
                    }

                    updRow.setString("vm_mo_code", complexMoCode);
                    // A component's quantity is the over-return quantity × board_qty. Example: 2
                    // over with board_qty 3 queues 6.
                    updRow.setNumeric("quantity", NumberUtils.multiply(finalOverQty, compDto.getNumeric("board_qty")));
                    updRow.setLong("trx_seq", wmsQueueCommonService.getMtrlTrxSeq(params, childMtrlCode));
                    // Trade mode 3 books the queue against the issue's out store.
                    if (3 == params.getInt("erp_trx_type")) {
                        updRow.setString("store_code", params.getString("out_store_code"));
                    }

                    wmsQueueCommonService.insertBsQueueDto(params, updRow);
                });
            } else {
                updRow.setNumeric("quantity", finalOverQty);
                updRow.setString("vm_mo_code", complexMoCode);
                DataRow oneRow = getComplexChildMnIdByMtrlIdAndBack(params.getString("mtrl_code"), complexMoCode, params.getString("org_code"));
                if (oneRow == null) {
                    updRow.setString("mo_code", complexMoCode);
                } else {
                    updRow.setString("mo_code", oneRow.getString("ref_code"));
                    updRow.setString("mtrl_code", oneRow.getString("mtrl_code"));
                    updRow.setString("main_code", oneRow.getString("main_code"));
                }

                if (params.existsAndNotEmpty("mtrl_tran_trx_code")) {
                    updRow.setString("trx_code", params.getString("mtrl_tran_trx_code"));
                }
                if (3 == params.getInt("erp_trx_type")) {
                    updRow.setString("store_code", params.getString("out_store_code"));
                }
                wmsQueueCommonService.insertBsQueueDto(params, updRow);
            }
        } else {
            if (2 == params.getInt("mn_src_type")) {
                updRow.setString("mo_code", params.getString("mn_code"));
            } else if (1 == params.getInt("mn_src_type")) {
                updRow.setString("pmn_code", params.getString("mn_code"));
            }
            updRow.setNumeric("quantity", finalOverQty);
            if (params.existsAndNotEmpty("mtrl_tran_trx_code")) {
                updRow.setString("trx_code", params.getString("mtrl_tran_trx_code"));
            }
            if (3 == params.getInt("erp_trx_type")) {
                updRow.setString("store_code", params.getString("out_store_code"));
            }
            wmsQueueCommonService.insertBsQueueDto(params, updRow);

        }
    }

    /**
     * 按物料查询组合工单下的子工单
     */
    private DataRow getComplexChildMnIdByMtrlIdAndBack(String mtrlCode, String complexMoCode, String orgCode) {
        // Finds pool rows for the material among the non-complex child orders of the complex
        // order, ordered by bl_qtys from high to low. The caller falls back to the complex order
        // when nothing is found.
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", orgCode);
        checkParams.setString("complex_mo_code", complexMoCode);
        checkParams.setString("mtrl_code", mtrlCode);
        StringBuilder query = new StringBuilder();
        query.append("with temp_mo as (\n");
        query.append(
                "select org_code ,mo_code from bs_mo where is_complex_mo = 'n' and complex_mo_code=:complex_mo_code and org_code =:org_code \n");
        query.append(")\n");
        query.append("select a.ref_code,a.mtrl_code,a.main_code\n");
        query.append("from bs_cmb_mnpool a\n");
        query.append("inner join temp_mo on  a.ref_code=temp_mo.mo_code and temp_mo.org_code=a.org_code\n");
        query.append("where temp_mo.org_code =:org_code\n");
        query.append("and a.mtrl_code =:mtrl_code\n");
        query.append("order by a.bl_qtys desc\n");
        return masterDaoHelper.selectOne(query.toString(), checkParams);
    }

    /**
     * 增加退料物料事务
     */
    private void addBsMtrlTranDto(DataRow params) {
        // The transfer code is reused, or generated and remembered as mtrl_tran_trx_code, so the
        // over-return queue rows share it.
        DataRow updRow = DataRowImpl.create();
        if (params.existsAndNotEmpty("mtrl_tran_trx_code")) {
            params.setString("trx_code", params.getString("mtrl_tran_trx_code"));
        } else {
            params.setString("trx_code", wmsQueueCommonService.getMtrlTrxCode(params, params.getString("mtrl_code"), getStringOrDefaultBlank(params, "org_code")));
            params.setString("mtrl_tran_trx_code", params.getString("trx_code"));
        }
        // The full return quantity is booked as incoming (io_type 1), as a non-virtual transfer.
        updRow.setNumeric("trx_qty", params.getNumeric("back_qty"));
        //退料入库
        updRow.setInt("io_type", 1);
        if (2 == params.getInt("mn_src_type")) {
            updRow.setString("mo_code", params.getString("mn_code"));
        } else if (1 == params.getInt("mn_src_type")) {
            updRow.setString("pmn_code", params.getString("mn_code"));
        }
        updRow.setString("is_vmtran", "n");
        wmsQueueCommonService.addBsMtrlTranDto(params, updRow);
        // trx_code is removed after use, so it does not leak into the queue rows built from the
        // same params.
        params.remove("trx_code");
    }


    /**
     * A missing key yields "" instead of null. Callers can then compare with equals without a null
     * check.
     */
    public String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

}
