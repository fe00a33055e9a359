/*
 * Validates and saves a return of issued LPN stock back against a manufacturing order, outside the
 * IMS flow, then invokes an extensible API callback. saveBack runs checkBeforeSave and then
 * saveNotImsBackAndApi with source 34, while saveByBatchCancel saves with source 35 and can also
 * update the LPN tree. checkBeforeSave calls checkSelectMo, checkStoreCode, the optional new-pack
 * check, checkBySingleLpn, checkInputBackQty, the SN and location checks, and setOldAttr in that
 * order. Every step reads and writes the one params DataRow. checkBySingleLpn merges the last
 * bs_mn_lpn issue record and a date window into it, and the quantity, over-return and QC checks
 * then read those keys.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * <p>非ims投料退料服务
 * <pre>
 * 步骤：
 * (1) 检查指定的制令单，获取制令单的产品相关信息
 * (2) 扫描或选择LPN，获取LPN相关信息并传递给后续使用
 * (3) 检查外部LPN；
 * (4) 检查仓位；
 * (5) 检查是否超出可退数量；
 * (6) 保存。
 * </pre>
 */
public class BaseWmsBackNotImsService extends BaseWmsBackMtrlService {

    @Autowired
    private BsService bsService;

    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private BsLpnStockService bsLpnStockService;

    /**
     * Gives the stock-take lock state that checkBySingleLpn reads for the LPN before it allows a
     * return.
     */
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    /**
     * Loads the order that params names, copies its product, production line and phase type into
     * params, and returns the order row. The is_not_ims_back flag is written on every call, so
     * later shared checks treat this as a non-IMS return.
     */
    public DataRow checkSelectMo(DataRow params) {
        DataRow drBsMo = checkHelper.checkData("bs_mo", params, 211106232539137L);
        params.setString("prod_code", drBsMo.getString("prod_code"));
        params.setString("prod_name", drBsMo.getString("prod_name"));
        params.setString("pl_code", drBsMo.getString("pl_code"));
        params.setInt("phase_type", drBsMo.getInt("phase_type"));

        //部分功能上需要区分是否为非ims退料
        params.setString("is_not_ims_back", "y");
        return drBsMo;
    }

    @Override
    public void checkScanNewPackLpn(DataRow params) {
        // Both keys must be present before the bound-location flag is tested. Only an explicit "y"
        // in is_bind_storeloc rejects the LPN.
        checkHelper.checkParams(params, new String[]{"org_code", "new_pack_lpn"}, 3L);
        //已绑定仓位的lpn不可以使用此方法进行退料
        if (params.existsAndNotEmpty("is_bind_storeloc") && "y".equals(params.getString("is_bind_storeloc"))) {
            throw new BusinessException(messageHelper.get("wms.msg.1200"));
        }
        // The parent validation runs only after this class's own rejection has passed.
        super.checkScanNewPackLpn(params);
    }

    /**
     * Checks one LPN against the order in params.mo_code and fills params with the keys the later
     * steps need: mtrl_code, mg_type, phase_code, mn_src_type, the date window, every column of
     * the latest issue record and back_qty.
     */
    public void checkBySingleLpn(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lpn_id"}, 3L);

        String message = "";
        String orgCode = params.getString("org_code");
        String moCode = params.getString("mo_code");
        // Stock is looked up from params (org_code, lpn_id). Its store_code and mtrl_code drive
        // the target-store, bonded and QC checks further down.
        DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1L);
        String lpn = drLpnStock.getString("lpn");
        String storeCode = drLpnStock.getString("store_code");
        String mtrlCode = drLpnStock.getString("mtrl_code");
        // mtrl_code is written into params before the bs_mtrl lookup because checkData reads its
        // keys from params.
        params.setString("mtrl_code", mtrlCode);
        DataRow drBsMtrl = checkHelper.checkData("bs_mtrl", params, 1L);
        // mg_type is kept in params because checkMaxBackMtrlMultipleStrategy later calls isMgByLpn
        // on params rather than on the material row.
        params.setInt("mg_type", drBsMtrl.getInt("mg_type"));
        // The result is kept because a second check at the end of this method compares the issuing
        // order with the aux document for an unconfirmed bad-goods return.
        boolean isSrcBillBadBackNotConfirm = wmsBackLpnCommonService.isSrcBillBadBackNotConfirm(params);
        if (isSrcBillBadBackNotConfirm) {
            wmsBackLpnCommonService.checkLpnByBillBadBack(params);
        }

        int mtrlSpcl = drBsMtrl.getInt("mtrl_spcl");

        // bad_to_store_code overrides to_store_code, so the store comparison below and the bonded
        // check use the bad-goods target.
        if (params.existsAndNotEmpty("bad_to_store_code")) {
            params.setString("to_store_code", params.getString("bad_to_store_code"));
        }

        //有目标仓库且lpn有数量时，lpn所在仓库须与目标仓库一致
        boolean isHasTargetStore = params.existsAndNotEmpty("to_store_code") || params.existsAndNotEmpty("bad_to_store_code");
        // The mismatch is rejected only when the LPN still holds stock. For example, an LPN with
        // lpn_qty 5 in store A and target B throws, but the same LPN with lpn_qty 0 passes.
        if (isHasTargetStore && NumberUtils.greater(drLpnStock.getNumeric("lpn_qty"), BigDecimal.ZERO)
                && !storeCode.equals(params.getString("to_store_code"))) {
            // When mg_type is 1 the message names the LPN, otherwise it names the material code.
            // The same choice repeats for each error below.
            if (isMgByLpn(drBsMtrl)) {
                message = messageHelper.getAsFormat("wms.msg.1131",
                        messageHelper.getColumn("lpn"), lpn, storeCode);
            } else {
                message = messageHelper.getAsFormat("wms.msg.1131",
                        messageHelper.getColumn("mtrl_code"), mtrlCode, storeCode);
            }

            throw new BusinessException(message);
        }

        //mtrl_spcl为2或3的料不可退料
        if (2 == mtrlSpcl || 3 == mtrlSpcl) {
            if (isMgByLpn(drBsMtrl)) {
                message = messageHelper.getAsFormat("wms.msg.1132",
                        lpn, mtrlCode, columnMapHelper.getColumnValueName("mtrl_spcl", mtrlSpcl));
            } else {
                message = checkHelper.getColumnStatNotOptMsg(drBsMtrl, "mtrl_code", "mtrl_spcl");
            }

            throw new BusinessException(message);
        }
        //检查退料料号的用户权限
        wmsBackLpnCommonService.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
        // The order is read again here for its phase_code, which selects the phase-level
        // return-range strategy.
        DataRow drBsMo = checkHelper.checkData("bs_mo", params, 140737488492545L);
        String phaseCode = drBsMo.getString("phase_code");
        String ct = wmsStrategyService.getPhasePrmAllowBackMtrlRangeStrategy(params, orgCode, phaseCode);
        // The strategy value must contain element 1, otherwise this order's phase does not allow
        // material returns.
        if (!BsUtils.includeElement(ct, 1)) {
            message = messageHelper.getAsFormat("wms.msg.1023",
                    messageHelper.getColumn("mo_code"), moCode);
            throw new BusinessException(message);
        }

        //检查该LPN可用
        //取lpn最后一笔出库信息，不存在则不可退料
        DataRow aParams = BsUtils.addColumnCodePrefixA(params, new String[]{"org_code", "lpn_id"});
        // This is the LPN's most recent outbound record. A null means the LPN was never issued, so
        // there is nothing to return.
        DataRow drMnLpn = bsService.bsGetLpnLastMnInfo(aParams);
        if (drMnLpn == null) {
            if (isMgByLpn(drBsMtrl)) {
                message = messageHelper.getAsFormat("wms.msg.1134",
                        messageHelper.getColumn("lpn"), lpn);
            } else {
                message = messageHelper.getAsFormat("wms.msg.1134",
                        messageHelper.getColumn("mtrl_code"), mtrlCode);
            }

            throw new BusinessException(message);
        }

        String lpnId = drMnLpn.getString("lpn_id");
        int lpnMpStat = drMnLpn.getInt("lpn_mp_stat");
        String mnCode = drMnLpn.getString("mn_code");
        // mn_src_type of the last issue is passed on through params.
        params.setInt("mn_src_type", drMnLpn.getInt("mn_src_type"));
        DataRow moParams = new DataRowImpl();
        moParams.setString("org_code", orgCode);
        moParams.setString("mo_code", mnCode);
        // The code passed here lets the lookup come back empty, which the null check below handles
        // when the issuing order no longer exists.
        moParams = checkHelper.checkData("bs_mo", moParams, 0L);
        if (moParams == null) {
            if (isMgByLpn(drBsMtrl)) {
                message = messageHelper.getAsFormat("wms.msg.1135",
                        messageHelper.getColumn("lpn"), lpn, mnCode);
            } else {
                message = messageHelper.getAsFormat("wms.msg.1135",
                        messageHelper.getColumn("mtrl_code"), mtrlCode, mnCode);
            }

            throw new BusinessException(message);
        }

        // phase_code is replaced by the issuing order's phase, which checkLpnMtrlQcResult and the
        // strategy lookups read later.
        params.setString("phase_code", moParams.getString("phase_code"));

        //检查取到该lpn在制令单中出库时的信息
        DataRow drLastMnLpn = new DataRowImpl();
        DataRow queryParams = new DataRowImpl();
        queryParams.setString("org_code", orgCode);
        queryParams.setString("mo_code", moCode);
        // The SQL binds only :mo_code, so the issue rows are matched to the order being returned
        // to.
        queryParams.setString("mn_code", moCode);
        queryParams.setString("lpn_id", lpnId);
        queryParams.setString("mtrl_code", mtrlCode);

        // The window runs from 12 months before to 1 day after server time. It is also stored in
        // params because calculateOs filters bs_mn_lpn by before_date and after_date.
        Date beforeDate = CoreUtils.beforeOfMonth(masterDaoHelper.getServerDateTime(), 12);
        Date afterDate = CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(), 1);
        queryParams.setDate("before_date", beforeDate);
        queryParams.setDate("after_date", afterDate);
        params.setDate("before_date", beforeDate);
        params.setDate("after_date", afterDate);

        // The phase type comes from the issuing order, not from the order in params.
        int phaseType = moParams.getInt("phase_type");
        //阶段类型不为3时，lpn投料状态须为5或7
        if (3 != phaseType && 5 != lpnMpStat && 7 != lpnMpStat) {
            if (isMgByLpn(drBsMtrl)) {
                message = messageHelper.getAsFormat("wms.msg.1136",
                        messageHelper.getColumn("lpn"), lpn,
                        columnMapHelper.getColumnValueName("phase_type", phaseType));
            } else {
                message = messageHelper.getAsFormat("wms.msg.1136",
                        messageHelper.getColumn("mtrl_code"), mtrlCode,
                        columnMapHelper.getColumnValueName("phase_type", phaseType));
            }

            // Only phase type 3 is exempt from the rule that lpn_mp_stat must be 5 or 7.
            throw new BusinessException(message);
        }
        // Rows are sorted by mn_inc descending, so the first row is the latest issue of this LPN
        // to this order within the window.
        String sql = "select mn_inc, org_code, mn_code, mn_src_type, mn_out_by, mn_out_date, out_store_code, out_storeloc_code, \n" +
                "lpn_id, lpn, mtrl_code, main_code, is_main, mtrl_spcl,lotno, sku_code, is_cmp_sku, \n" +
                "lpn_init_qty, lpn_out_stat, lpn_mp_stat, is_rcv, rcv_by, rcv_date, is_wrqueue, \n" +
                "bk_qty, bk_by, bk_date, lbk_qty, bk_type, is_rc, in_store_code, remain_qty, \n" +
                "mn_out_way, is_out_qc, userrt_initqty, overbk_qty \n" +
                "from bs_mn_lpn \n" +
                "where org_code = :org_code and mn_code=:mo_code and lpn_id =:lpn_id \n" +
                "and mn_out_date between :before_date and :after_date \n" +
                "order by mn_inc desc ";

        DataTable dsMnLpn = masterDaoHelper.select(sql, queryParams);
        // An empty result means the LPN was not issued to this order within the window.
        if (dsMnLpn.isEmpty()) {
            if (isMgByLpn(drBsMtrl)) {
                message = messageHelper.getAsFormat("wms.msg.1137",
                        messageHelper.getColumn("lpn"), lpn, moCode);
            } else {
                message = messageHelper.getAsFormat("wms.msg.1137",
                        messageHelper.getColumn("mtrl_code"), mtrlCode, moCode);
            }

            throw new BusinessException(message);
        }
        drLastMnLpn = dsMnLpn.get(0);
        // Every issue column, including mn_inc, main_code, mn_code and lpn_init_qty, is merged
        // into params. checkInputBackQty, calculateTs and calculateOs depend on these keys, so
        // this method must run before them.
        params.addAll(drLastMnLpn);

        if (isSrcBillBadBackNotConfirm) {
            //如果是不合格品退料未确认的，需判断出库制令单与单据中的一致
            DataRow drWmsAux = checkHelper.checkData("wms_aux", params, 18433L);
            // For an unconfirmed bad-goods return, the order the LPN was issued to must equal the
            // mn_code recorded on the aux document.
            if (!drLastMnLpn.getString("mn_code").equals(drWmsAux.getString("mn_code"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2105", bsService.getLpnOrLotnoOrMtrlTip(params),
                        drWmsAux.getString("mn_code")));
            }
        }

        //检查lpn出库状态
        if (1 != drLastMnLpn.getInt("lpn_out_stat")) {
            // Only an issue record whose lpn_out_stat is 1 can be returned.
            if (isMgByLpn(drBsMtrl)) {
                message = messageHelper.getAsFormat("wms.msg.1138",
                        messageHelper.getColumn("lpn"), lpn, moCode);
            } else {
                message = messageHelper.getAsFormat("wms.msg.1138",
                        messageHelper.getColumn("mtrl_code"), mtrlCode, moCode);
            }

            throw new BusinessException(message);
        }

        //检查lpn是否被盘点锁定
        DataRow tsLockInParams = new DataRowImpl();
        tsLockInParams.setString("aorg_code", orgCode);
        tsLockInParams.setString("alpn_id", lpnId);
        // The lock service takes its keys with an "a" prefix. A result with is_lock "y" blocks the
        // return and reports the stock-take code and its lock time.
        DataRow tsLockResult = wmsTsHdCustomService.getLpnLockInfo(tsLockInParams);
        if ("y".equals(tsLockResult.getString("is_lock"))) {
            String lockTsCode = tsLockResult.getString("ts_code");
            Date lockTsDate = tsLockResult.getDate("ts_lock_date");

            if (isMgByLpn(drBsMtrl)) {
                message = messageHelper.getAsFormat("wms.msg.0285",
                        lpn, formatHelper.formatDateTime(lockTsDate), lockTsCode);
            } else {
                message = messageHelper.getAsFormat("wms.msg.0285",
                        messageHelper.getColumn("mtrl_code"), mtrlCode,
                        formatHelper.formatDateTime(lockTsDate), lockTsCode);
            }
            throw new BusinessException(message);
        }

        //是否保税仓参数控制
        int bsp035 = wmsStrategyService.getBsPrmBondedControlTypeStrategy(params, orgCode);
        // The bonded check applies only when the strategy value is 2, a target store exists and
        // the stock sits in a different store. The prepared message goes to the stock service as
        // error_msg.
        if (2 == bsp035 && isHasTargetStore) {
            String targetStoreCode = params.getString("to_store_code");
            if (!storeCode.equals(targetStoreCode)) {
                if (isMgByLpn(drBsMtrl)) {
                    message = messageHelper.getAsFormat("wms.msg.2076",
                            drLpnStock.getString("lpn"), mtrlCode, targetStoreCode);
                } else {
                    message = messageHelper.getAsFormat("wms.msg.1141", mtrlCode, targetStoreCode);
                }

                DataRow checkParams = DataRowImpl.create().setString("org_code", orgCode)
                        .setString("mtrl_code", mtrlCode)
                        .setString("store_code", targetStoreCode)
                        .setString("error_msg", message);
                bsLpnStockService.checkBondedAttrByMtrlAndStore(checkParams);
            }
        }

        // lpn_init_qty from the issue record is copied into params and is the default back_qty.
        BigDecimal lpnInitQty = drLastMnLpn.getNumeric("lpn_init_qty");
        params.setNumeric("lpn_init_qty", lpnInitQty);
        params.setString("mtrl_code", mtrlCode);
        params.setString("mtrl_name", drBsMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc", drBsMtrl.getString("mtrl_desc"));

        //未输入退料数量时，默认为全数退料
        if (params.notExistsOrIsEmpty("back_qty")) {
            // When no quantity is given, the whole issued quantity is returned.
            params.setNumeric("back_qty", lpnInitQty);
        }
        //检查lpn对应的品质判定结果
        checkLpnMtrlQcResult(params, drLpnStock);
        //检查外部LPN
        wmsBackLpnCommonService.checkStepScanExtLpn(params);
        //检查仓库
        wmsBackLpnCommonService.checkStepScanStoreCode(params);
    }

    @Override
    public void checkInputBackQty(DataRow params) {
        checkHelper.checkParams(params,
                new String[]{"org_code", "mn_inc", "back_qty", "lpn_id"}, 3L);

        // back_qty must lie between zero and DbConstants.QTY_MAX_VALUE.
        checkHelper.checkNumberDataRow(params, "back_qty", 6144L,
                BigDecimal.ZERO, DbConstants.QTY_MAX_VALUE);

        //当数量等于0时，不需要执行退料检查
        if (NumberUtils.equal(BigDecimal.ZERO, params.getNumeric("back_qty"))) {
            // A zero quantity skips every check below, including the QC, over-return and msd_stat
            // checks.
            return;
        }

        //根据lpn_id去数据库取库存记录，以此为准
        params.remove("lpn");
        // With lpn removed, the stock row is found by lpn_id alone, and its lpn then replaces
        // whatever the caller sent.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        //以库存中的lpn为准
        params.setString("lpn", bsLpnStockRow.getString("lpn"));
        //默认无sn
        params.setString("have_sn", "n");
        //检查lpn与SN的关系
        if (params.existsAndNotEmpty("lpn")) {
            wmsBackLpnCommonService.checkBackSnList(params, bsLpnStockRow);
            //批量取消且有sn时，提取对应的sn号，方便后续检查
            if (isSrcNotImsMpCancel(params)
                    && "y".equals(params.getString("have_sn"))) {
                // In a batch cancel with SNs, the SN tree rows whose ext_lpn equals this LPN give
                // their lpn values as sn_list. checkBeforeSave then passes that list to the SN
                // check.
                String queryMnSnTree = " select mn_inc, lpn, ext_lpn from bs_mn_sn_tree where mn_inc = :mn_inc and ext_lpn = :lpn";
                DataTable dsMnSnTree = masterDaoHelper.select(queryMnSnTree, params);
                if (dsMnSnTree.isNotEmpty()) {
                    List<String> snList = dsMnSnTree.stream().map(drMnSnTree -> drMnSnTree.getString("lpn")).collect(Collectors.toList());
                    params.setObject("sn_list", snList);
                }
            }
        }

        //最大可退料倍数检查 包含检查超退数量
        checkMaxBackMtrlMultipleStrategy(params, bsLpnStockRow);
        // 检查lpn对应的品质判定结果
        checkLpnMtrlQcResult(params, bsLpnStockRow);
        //计算可退数量及超退数量
        DataRow checkParams = DataRowImpl.create();
        // The rtn-qty check takes "a"-prefixed keys, with back_qty sent as artn_qty. The
        // batch-cancel table is passed along only when it is present.
        checkParams.setString("aorg_code", params.getString("org_code"));
        checkParams.setLong("amn_inc", params.getLong("mn_inc"));
        checkParams.setNumeric("artn_qty", params.getNumeric("back_qty"));
        if (params.existsAndNotEmpty("ds_batch_cancel_mtrl_table")) {
            checkParams.setObject("ds_batch_cancel_mtrl_table", params.getObject("ds_batch_cancel_mtrl_table"));
        }
        DataRow checkRtnQtyRow = wmsBackCommonService.wmsCheckRtnQty(checkParams);
        // The returnable quantity and the over-return quantity from the check are stored in params
        // for the save.
        params.setNumeric("max_back_qty", checkRtnQtyRow.getNumeric("can_rtn_qty"));
        params.setNumeric("overbk_qty", checkRtnQtyRow.getNumeric("overbk_qty"));
        //检查外部lpn有效性
        wmsBackLpnCommonService.checkExtLpnAndMtrlRelation(params, bsLpnStockRow);
        if (params.existsAndNotEmpty("lpn")) {
            // Stock whose msd_stat is 1 cannot be returned. This is checked only when an LPN is
            // set.
            if (1 == bsLpnStockRow.getInt("msd_stat")) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0835", params.getString("lpn")));
            }
        }
    }

    /**
     * <p>检查是否超退及最大可退料倍数
     * <pre>
     * 1、ts >= os，则超退
     * 2、退料数量不可大于 基准数量(初始数量 或 pack_qty) * 最大可退料倍数
     * </pre>
     */
    private void checkMaxBackMtrlMultipleStrategy(DataRow params, DataRow bsLpnStockRow) {
        // mo_code, lpn_id, mtrl_code and back_qty must already be in params, which the save path
        // fills from checkBySingleLpn.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "lpn_id", "mtrl_code", "back_qty"}, 3L);
        String orgCode = params.getString("org_code");
        String message = "";
        //获取制令单相关数据
        DataRow drBsMo = checkHelper.checkData("bs_mo", params, 140737488492545L);
        String phaseCode = drBsMo.getString("phase_code");

        // t_qty is summed over every progress row of the order.
        String queryMoProg = " select sum(t_qty) as t_qty from bs_mo_prog where org_code = :org_code and mo_code = :mo_code";
        DataRow drMoProg = masterDaoHelper.selectOne(queryMoProg, params);

        BigDecimal tQty = drMoProg.getNumeric("t_qty");
        BigDecimal pQty = drBsMo.getNumeric("p_qty");
        params.setNumeric("t_qty", tQty);
        params.setNumeric("p_qty", pQty);

        //已投入数量与需求数量之比，最大为1
        BigDecimal t = NumberUtils.divide(tQty, pQty);
        if (NumberUtils.greater(t, BigDecimal.ONE)) {
            t = BigDecimal.ONE;
        }

        //非批量取消时，投入数量小于等于0且工单未完成，则按比例1计算
        if (!isSrcNotImsMpCancel(params)) {
            boolean isLessEqualZero = NumberUtils.lessEqual(tQty, BigDecimal.ZERO);
            boolean isMoStatNotFinish = 4 != drBsMo.getInt("mo_stat");
            if (isLessEqualZero && isMoStatNotFinish) {
                t = BigDecimal.ONE;
            }
        }

        boolean isCalByNnQty = false;
        // If the strategy contains element 1, usage is taken from nn_qty, otherwise from tn_qty.
        String wmsp0034 = wmsStrategyService.getPhasePrmCalcOverReturnRangeByNnQtyStrategy(params, orgCode, phaseCode);
        if (BsUtils.includeElement(wmsp0034, 1)) {
            isCalByNnQty = true;
        }

        //是否按指定料号计算
        boolean isPointMtrlNeed = false;
        // A strategy value of 0 limits both sums to this material only. Any other value widens
        // them to related main_code groups.
        int bsp0001 = wmsStrategyService.getPhasePrmPointMtrlNeedStrategy(params, orgCode, phaseCode);
        if (0 == bsp0001) {
            isPointMtrlNeed = true;
        }
        BigDecimal ts = calculateTs(params, t, isCalByNnQty, isPointMtrlNeed);
        BigDecimal os = calculateOs(params, isPointMtrlNeed);

        // A return is over-returned when usage ts is at least the remaining quantity os. For
        // example, ts 60 and os 60 throws, while os 61 passes.
        if (NumberUtils.greaterEqual(ts, os)) {
            if (isMgByLpn(params)) {
                message = messageHelper.getAsFormat("wms.msg.1140", messageHelper.getColumn("lpn"), bsLpnStockRow.getString("lpn"));
            } else {
                message = messageHelper.getAsFormat("wms.msg.1140", messageHelper.getColumn("mtrl_code"), bsLpnStockRow.getString("mtrl_code"));
            }
            throw new BusinessException(message);
        }

        //最大可退料倍数检查
        int bsp061 = wmsStrategyService.getBsPrmBulkMtrlDefineStrategy(params, null);
        BigDecimal mx = wmsStrategyService.getBsPrmMaxBackMtrlMultipleStrategy(params, null);
        BigDecimal backQty = params.getNumeric("back_qty");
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

        // The limit is base × multiple. For example, pack_qty 50 and mx 2 give 100, so back_qty
        // 120 throws. An mx of zero or less turns the check off.
        BigDecimal bmQty = NumberUtils.multiply(baseQty, mx);
        if (NumberUtils.greater(mx, BigDecimal.ZERO) && NumberUtils.greater(backQty, bmQty)) {
            // The init_lqty message names the LPN, lot or material through mg_type copied from
            // params. The pack_qty message names the material.
            if (isInitLqty) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2120",
                        backQty, bsService.getLpnOrLotnoOrMtrlTip(bsLpnStockRow.addAll(params, new String[]{"mg_type"})), mx, bmQty));
            } else {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2021",
                        backQty, bsLpnStockRow.getString("mtrl_code"), mx, bmQty));
            }
        }
    }

    /**
     * 依据物料管理方式判定是否物料为按LPN管理
     *
     * @param drBsMtrl 物料数据行
     * @return 是否lpn管理
     */
    private boolean isMgByLpn(DataRow drBsMtrl) {
        // A caller passes either a material row or params, so mg_type must be present in whichever
        // row it gets.
        return 1 == drBsMtrl.getInt("mg_type");
    }

    @Override
    public void checkBeforeSave(DataRow params) {
        //1、检查制令单
        checkSelectMo(params);
        //2、检查仓库
        checkStoreCode(params);
        //3、检查新包装lpn
        if (params.existsAndNotEmpty("new_pack_lpn")) {
            checkScanNewPackLpn(params);
        }
        //4、依据LPN检查是否可进行退料
        checkBySingleLpn(params);
        //5、检查退料数量
        checkInputBackQty(params);
        //6、检查SN
        if (params.existsAndNotEmpty("sn_list")) {
            wmsBackLpnCommonService.checkStepScanSnByThird(params);
        }
        // A missing ais_bind_storeloc defaults to "y", so a given storeloc_code is checked unless
        // the caller sets "n".
        if (params.notExistsOrIsEmpty("ais_bind_storeloc")) {
            params.setString("ais_bind_storeloc", "y");
        }
        //7、检查仓位
        if ("y".equals(params.getString("ais_bind_storeloc")) && params.existsAndNotEmpty("storeloc_code")) {
            checkStorelocCode(params);
        }
        //8、回写一些旧数据
        wmsBackCommonService.setOldAttr(params);
    }

    @MasterTransactional
    public void saveNotImsBackAndApi(DataRow params, int mtrlMpTableSrc) {
        saveNotImsBack(params);

        //回调接口，该接口可扩展
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForBackMtrlApi(params, mtrlMpTableSrc));
    }

    @MasterTransactional
    public void saveNotImsBack(DataRow params) {
        //取出库记录及lpn库存信息
        checkHelper.checkParams(params, new String[]{"mn_inc", "back_qty"}, 3L);
        DataRow drBsMnLpn = checkHelper.checkData("bs_mn_lpn", params, 1L);
        BsUtils.copyNotBlankValue(drBsMnLpn, params, new String[]{"org_code", "mn_code", "lpn_id", "lpn"});
        DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1025L);
        BsUtils.setOldColumnCodeAndValueFromRow(params, drLpnStock, new String[]{"ext_lpn", "qlty_stat", "lpn_qty", "store_code", "is_useup"});
        //保存退料
        wmsBackLpnCommonService.saveByLpn(params);
    }

    @MasterTransactional
    public void saveByBatchCancel(DataRow saveParams, boolean isPackMtrl) {
        String orgCode = saveParams.getString("org_code");
        //保存退料
        saveNotImsBackAndApi(saveParams, 35);
        //包材则保存lpn树变更
        if (isPackMtrl) {
            String extLpn = saveParams.getString("ext_lpn");
            wmsBackLpnCommonService.saveLpnTreeChangeByBatchCancel(orgCode, extLpn);
        }
    }

    @Override
    public void saveBack(DataRow params) {
        //进行后端的输入参数校验
        checkBeforeSave(params);
        //存储退料
        checkHelper.doMasterTransactionWrapper(()->saveNotImsBackAndApi(params, 34));
    }

    /**
     * Compares the return with the issue's QC record in bs_mn_lpn_qc, which may be absent, under
     * two phase strategies: 0030 for the confirmation check and 0031 for the QC-status check.
     * phase_code must already be in params.
     */
    private void checkLpnMtrlQcResult(DataRow params, DataRow bsLpnStockRow) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "mn_inc", "phase_code"}, 3L);
        String orgCode = params.getString("org_code");
        String mnCode = params.getString("mo_code");
        String phaseCode = params.getString("phase_code");
        String mtrlCode = bsLpnStockRow.getString("mtrl_code");
        String lpn = bsLpnStockRow.getString("lpn");
        int locStat = bsLpnStockRow.getInt("loc_stat");
        int qltyStat = bsLpnStockRow.getInt("qlty_stat");
        String message = "";
        String wmsp0030 = wmsStrategyService.getPhasePrmBackMtrlConfirmRangeStrategy(params, orgCode, phaseCode);
        String wmsp0031 = wmsStrategyService.getPhasePrmBackMtrlQcCheckRangeStrategy(params, orgCode, phaseCode);

        boolean isSrcBadBack = wmsBackLpnCommonService.isSrcBadBack(params);
        DataRow drBsMnLpnQc = checkHelper.checkData("bs_mn_lpn_qc", params, 0L);
        // A bad-goods return outside a batch cancel follows only the confirmation path. The
        // QC-status checks in the else branch do not apply to it.
        if (isSrcBadBack && !isSrcNotImsMpCancel(params)) {
            // With an aux document, an unconfirmed bad-goods bill is confirmed automatically.
            // Without one, the confirmation strategy applies.
            if (params.existsAndNotEmpty("wms_aux_code")) {
                if (wmsBackLpnCommonService.isSrcBillBadBackNotConfirm(params)) {//不合格品退料未确认的，自动确认
                    wmsBackLpnCommonService.confirmLpnMnQcByBadBack(params);
                }
            } else {
                //退料原单确认检查
                if (BsUtils.includeElement(wmsp0030, 1) && !isSrcNotImsMpCancel(params)) {
                    if (drBsMnLpnQc == null) {
                        if (bsLpnStockRow.existsAndNotEmpty("lpn")) {
                            message = messageHelper.getAsFormat("wms.msg.1143", messageHelper.getColumn("lpn"), lpn, mnCode);
                        } else {
                            message = messageHelper.getAsFormat("wms.msg.1143", messageHelper.getColumn("mtrl_code"), mtrlCode, mnCode);
                        }
                        throw new BusinessException(message);
                    } else {
                        // A QC record whose online_chk_qlty is 0 is rejected with the same message
                        // as a missing record.
                        int onlineChkQlty = drBsMnLpnQc.getInt("online_chk_qlty");
                        if (0 == onlineChkQlty) {
                            if (bsLpnStockRow.existsAndNotEmpty("lpn")) {
                                message = messageHelper.getAsFormat("wms.msg.1143",
                                        messageHelper.getColumn("lpn"), lpn, mnCode);
                            } else {
                                message = messageHelper.getAsFormat("wms.msg.1143",
                                        messageHelper.getColumn("mtrl_code"), mtrlCode, mnCode);
                            }
                            throw new BusinessException(message);
                        }
                    }
                }
            }
        } else {
            //[制令单|半成品]作业退料原单确认检查
            if (BsUtils.includeElement(wmsp0030, 1) && !isSrcNotImsMpCancel(params)) {
                if (drBsMnLpnQc == null) {
                    if (bsLpnStockRow.existsAndNotEmpty("lpn")) {
                        message = messageHelper.getAsFormat("wms.msg.1143",
                                messageHelper.getColumn("lpn"), lpn, mnCode);
                    } else {
                        message = messageHelper.getAsFormat("wms.msg.1143",
                                messageHelper.getColumn("mtrl_code"), mtrlCode, mnCode);
                    }
                    throw new BusinessException(message);
                } else {
                    int onlineChkQlty = drBsMnLpnQc.getInt("online_chk_qlty");
                    if (0 == onlineChkQlty) {
                        if (bsLpnStockRow.existsAndNotEmpty("lpn")) {
                            message = messageHelper.getAsFormat("wms.msg.1143",
                                    messageHelper.getColumn("lpn"), lpn, mnCode);
                        } else {
                            message = messageHelper.getAsFormat("wms.msg.1143",
                                    messageHelper.getColumn("mtrl_code"), mtrlCode, mnCode);
                        }
                        throw new BusinessException(message);
                    }
                }
            }
            //[制令单|半成品]作业退料原单检查-品质判定结果审核状态检查
            if (BsUtils.includeElement(wmsp0031, 1) && !isSrcNotImsMpCancel(params)) {
                if (drBsMnLpnQc == null) {
                    if (bsLpnStockRow.existsAndNotEmpty("lpn")) {
                        message = messageHelper.getAsFormat("wms.msg.1142", messageHelper.getColumn("lpn"), lpn, mnCode);
                    } else {
                        message = messageHelper.getAsFormat("wms.msg.1142", messageHelper.getColumn("mtrl_code"), mtrlCode, mnCode);
                    }
                    throw new BusinessException(message);
                } else {
                    // An in_qc_stat of 0 means no QC result yet, so the return is refused.
                    int inQcStat = drBsMnLpnQc.getInt("in_qc_stat");
                    if (0 == inQcStat) {
                        if (bsLpnStockRow.existsAndNotEmpty("lpn")) {
                            message = messageHelper.getAsFormat("wms.msg.1142",
                                    messageHelper.getColumn("lpn"), lpn, mnCode);
                        } else {
                            message = messageHelper.getAsFormat("wms.msg.1142",
                                    messageHelper.getColumn("mtrl_code"), mtrlCode, mnCode);
                        }
                        throw new BusinessException(message);
                    }
                    // The stock's qlty_stat is compared with the QC result only when loc_stat is
                    // 1.
                    if (1 == locStat) {
                        if (1 == inQcStat && 2 != qltyStat) {
                            throwInQcStatNotEqualQltyStatMsg(bsLpnStockRow, inQcStat, qltyStat);
                        }
                        if (2 == inQcStat && 3 != qltyStat) {
                            throwInQcStatNotEqualQltyStatMsg(bsLpnStockRow, inQcStat, qltyStat);
                        }
                    }
                }
            } else if (drBsMnLpnQc != null) {
                int inQcStat = drBsMnLpnQc.getInt("in_qc_stat");
                if (drBsMnLpnQc.existsAndNotEmpty("in_qc_code") && 0 == inQcStat) {
                    String inQcCode = drBsMnLpnQc.getString("in_qc_code");
                    if (bsLpnStockRow.existsAndNotEmpty("lpn")) {
                        message = messageHelper.getAsFormat("wms.msg.2424", messageHelper.getColumn("lpn"), lpn, inQcCode);
                    } else {
                        message = messageHelper.getAsFormat("wms.msg.2424", messageHelper.getColumn("mtrl_code"), mtrlCode, inQcCode);
                    }
                    throw new BusinessException(message);
                }
                if (1 == locStat && 0 != inQcStat) {
                    if (1 == inQcStat && 2 != qltyStat) {
                        throwInQcStatNotEqualQltyStatMsg(bsLpnStockRow, inQcStat, qltyStat);
                    }
                    if (2 == inQcStat && 3 != qltyStat) {
                        throwInQcStatNotEqualQltyStatMsg(bsLpnStockRow, inQcStat, qltyStat);
                    }
                }
            }
        }
    }

    /**
     * For example, inQcStat 2 with qltyStat 1 gives 3 ≠ 1, so it throws with the display names of
     * both statuses.
     */
    private void throwInQcStatNotEqualQltyStatMsg(DataRow bsLpnStockRow, int inQcStat, int qltyStat) {
        String message = "";
        // Throws only when the stock status does not follow the QC result (1→2, 2→3).
        if (inQcStat + 1 != qltyStat) {
            if (bsLpnStockRow.existsAndNotEmpty("lpn")) {
                message = messageHelper.getAsFormat("wms.msg.1144",
                        messageHelper.getColumn("lpn"), bsLpnStockRow.getString("lpn"),
                        columnMapHelper.getColumnValueName("qlty_stat", qltyStat),
                        columnMapHelper.getColumnValueName("in_qc_stat", inQcStat));
            } else {
                message = messageHelper.getAsFormat("wms.msg.1144",
                        messageHelper.getColumn("mtrl_code"), bsLpnStockRow.getString("mtrl_code"),
                        columnMapHelper.getColumnValueName("qlty_stat", qltyStat),
                        columnMapHelper.getColumnValueName("in_qc_stat", inQcStat));
            }

            throw new BusinessException(message);
        }
    }

    /**
     * <p>计算超退判定的用料数量-ts
     * <pre>
     * 1、t=1 时取制令单用料数量
     * 2、否则按已投入数量与需求数量之比折算
     * </pre>
     */
    private BigDecimal calculateTs(DataRow params, BigDecimal t, boolean isCalByNnQty, boolean isPointMtrlNeed) {
        // main_code comes from the merged issue record. p_qty and t_qty are set by
        // checkMaxBackMtrlMultipleStrategy before this call.
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code", "mtrl_code",
                "main_code", "p_qty", "t_qty"}, 3L);

        BigDecimal pQty = params.getNumeric("p_qty");
        BigDecimal tQty = params.getNumeric("t_qty");
        BigDecimal mnQty = BigDecimal.ZERO;
        BigDecimal ts = BigDecimal.ZERO;
        String queryMnMtrl = "";
        if (isPointMtrlNeed) {
            queryMnMtrl = " select sum(nn_qty) nn_qty, sum(tn_qty) tn_qty \n" +
                    " from bs_mn_mtrl  \n" +
                    " where org_code=:org_code \n" +
                    " and mn_code=:mo_code and mtrl_code=:mtrl_code";
        } else {
            // The wider query first collects the materials under this main_code, then every
            // main_code that uses any of them, and sums usage over all rows of those groups.
            queryMnMtrl = " with tmp_mtrl as(  \n" +
                    " select mtrl_code \n" +
                    " from bs_mn_mtrl \n" +
                    " where org_code=:org_code \n" +
                    " and mn_code=:mo_code \n" +
                    " and main_code=:main_code  \n" +
                    " group by mtrl_code), \n" +
                    " tmp_main as ( \n" +
                    " select main_code \n" +
                    " from bs_mn_mtrl a \n" +
                    " where org_code=:org_code \n" +
                    "    and mn_code=:mo_code \n" +
                    "    and exists(select 1 from tmp_mtrl x where a.mtrl_code=x.mtrl_code)\n" +
                    "  group by main_code )\n" +
                    " select sum(nn_qty) nn_qty,sum(tn_qty) tn_qty  \n" +
                    "  from bs_mn_mtrl a   \n" +
                    "  where org_code=:org_code   \n" +
                    "  and mn_code=:mo_code\n" +
                    "  and exists(select 1 from tmp_main x where a.main_code=x.main_code) ";

        }

        DataRow drMnMtrl = masterDaoHelper.selectOne(queryMnMtrl, params);
        // isCalByNnQty chooses which of the two summed columns counts as usage.
        if (isCalByNnQty) {
            mnQty = drMnMtrl.getNumeric("nn_qty");
        } else {
            mnQty = drMnMtrl.getNumeric("tn_qty");
        }

        //t=1时直接取制令单用料数量
        if (NumberUtils.equal(t, BigDecimal.ONE)) {
            ts = mnQty;
        } else {
            //按已投入数量与需求数量之比折算
            ts = NumberUtils.divide(NumberUtils.multiply(mnQty, tQty), pQty);
            //制令单用料数量都为整数时，舍去小数部分
            DataRow checkParams = DataRowImpl.create();
            BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code", "mtrl_code", "back_qty"});
            checkParams.setString("mn_code", params.getString("mo_code"));
            // When the order's usage quantities are all integers, the result is truncated. For
            // example, 59.7 becomes 59.
            boolean isAllQtyInt = wmsBackCommonService.getIsAllQtyIntByMnMtrl(checkParams);
            if (isAllQtyInt) {
                //取整
                ts = ts.setScale(0, RoundingMode.DOWN);
            }
        }

        return ts;
    }

    /**
     * <p>计算超退判定的剩余数量-os
     * <pre>
     * 1、出库初始数量减去已退数量及超退数量的合计
     * </pre>
     */
    private BigDecimal calculateOs(DataRow params, boolean isPointMtrlNeed) {
        // The remaining quantity is the sum of lpn_init_qty − bk_qty − overbk_qty. For example,
        // 100 − 30 − 5 gives 65. The SQL binds :mo_code, so that key must also be present.
        checkHelper.checkParams(params, new String[]{"org_code", "mn_code", "mtrl_code", "main_code"}, 3L);
        String queryMn = "";
        // The single-material query has no date filter. The grouped query keeps only issues inside
        // the before_date/after_date window set in checkBySingleLpn.
        if (isPointMtrlNeed) {
            queryMn = "select sum(lpn_init_qty-bk_qty-overbk_qty) bl_qtys\n" +
                    "  from bs_mn_lpn a \n" +
                    "  where org_code=:org_code     \n" +
                    "  and mn_code=:mo_code \n" +
                    "  and mtrl_code=:mtrl_code";
        } else {
            queryMn = " with tmp_mtrl as(  \n" +
                    " select mtrl_code \n" +
                    " from bs_mn_mtrl \n" +
                    " where org_code=:org_code \n" +
                    " and mn_code=:mo_code \n" +
                    " and main_code=:main_code  \n" +
                    " group by mtrl_code), \n" +
                    " tmp_main as ( \n" +
                    " select main_code \n" +
                    " from bs_mn_mtrl a \n" +
                    " where org_code=:org_code \n" +
                    "    and mn_code=:mo_code \n" +
                    "    and exists(select 1 from tmp_mtrl x where a.mtrl_code=x.mtrl_code)\n" +
                    "  group by main_code )\n" +
                    " select sum(lpn_init_qty-bk_qty-overbk_qty) bl_qtys\n" +
                    "    from bs_mn_lpn a \n" +
                    "  where org_code=:org_code     \n" +
                    "  and mn_code=:mo_code   \n" +
                    "  and exists(select 1 from tmp_main x where a.main_code=x.main_code)\n" +
                    "  and mn_out_date between :before_date and :after_date ";
        }
        DataRow drMnLpn = masterDaoHelper.selectOne(queryMn, params);
        return drMnLpn.getNumeric("bl_qtys");
    }

    private boolean isSrcNotImsMpCancel(DataRow params) {
        // A batch cancel is recognised only by a non-empty ds_batch_cancel_mtrl_table. This
        // disables the ratio override and the confirmation and QC checks above.
        return params.existsAndNotEmpty("ds_batch_cancel_mtrl_table");
    }
}
