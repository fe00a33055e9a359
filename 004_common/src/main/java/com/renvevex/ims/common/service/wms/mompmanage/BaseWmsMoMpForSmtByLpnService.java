/*
 * Validates and saves the issue of a scanned LPN to an SMT work-order material location, and
 * merges demand totals across the orders of a group. A scan goes from checkStepScanLpn through
 * pack-LPN handling or checkStepScanLpnCommon. That path runs a chain of checks comparing the
 * LPN's stock, SKU, lot number and quantity with the selected material row and with the order's
 * demand. The steps share state only through the params DataRow: max_need_qty, max_total_need_qty,
 * sel_sku_code, sel_lotno, is_mtrl_over and over_msg are written by earlier checks and read by
 * later ones and by saveByLpnForSeqLpn, so the call order matters.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 点料操作SMT工单公共类
 */
public class BaseWmsMoMpForSmtByLpnService extends BaseWmsMoMpByLpnService {

    /**
     * Writes debug traces for the demand-merge calculations and logs the exceptions that
     * getMoGrpNextMo catches while skipping candidate orders.
     */
    private static final Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForSmtByLpnService.class);

    /**
     * Supplies the per-row need calculation calcMoMtrlMaxNeedMpQty and the SMT demand detail table
     * that getWmsSmtMpMtrlDtTableByMtrlCode matches the scanned material against.
     */
    @Autowired
    private WmsSmtMoCountService wmsSmtMoCountService;
    /**
     * Recommend service for SMT orders; getBaseWmsRecommendService hands it out, so
     * getRecommendOne, the recommend validation during a scan and the user-material power key all
     * go through this instance.
     */
    @Autowired
    protected WmsSmtMoRecommendService wmsSmtMoRecommendService;

    /**
     * Overrides the base accessor so recommend calls made through getBaseWmsRecommendService, here
     * and in the base class, use the SMT recommend service.
     */
    @Override
    protected WmsSmtMoRecommendService getBaseWmsRecommendService() {
        return wmsSmtMoRecommendService;
    }

    /**
     * Works out which material rows a scanned LPN may fill, the blind list, and hands them to
     * getFinalBlindList. The base check runs first; when it returns null the method stops without
     * error and the list stays empty. Otherwise rows from getMtrlDtForBlind are kept or dropped by
     * SKU compatibility, and an empty result raises the prepared message. Subclasses must override
     * getMtrlDtForBlind and getFinalBlindList for this path to finish.
     */
    @Override
    public void checkStepScanAndBlind(DataRow params) {
        // The work order is validated only when a mo_code was sent; a blank or absent code skips
        // this check.
        if (params.existsAndNotEmpty("mo_code")) {
            checkHelper.checkData("bs_mo", params, 14337L);
        }

        // 盲视
        List<DataRow> blindList = new ArrayList<>();
        // The list is registered under blind_list before it is filled by the SKU loop below.
        params.setObject("blind_list", blindList);
        // The selected row's main_code is written into params so the base blind check and later
        // lookups work on the same main material.
        DataRow selMpMtrlTableRow = getSelectTableRow(params);
        params.setString("main_code", selMpMtrlTableRow.getString("main_code"));
        // 扫描包装流转卡时，根据第一条库存取LPN_ID
        if (params.existsAndNotNull("scan_lpn_type")
                && Integer.valueOf(2).equals(params.getInt("scan_lpn_type"))) {

            // For a pack LPN the first row of bs_lpn_stock_table, which checkStepScanLpnForPackLpn
            // stores, gives the lpn_id, so on this path the table must be present and hold at
            // least one row.
            DataRow selectRow = (params.getObject(
                    "bs_lpn_stock_table",
                    DataTable.class)).get(0);
            params.setString("lpn_id", selectRow.getString("lpn_id"));
        }
        // A null result means the base check found nothing to blind-check; returning here skips
        // both the SKU filter and the empty-list error.
        DataRow blindParams = this.checkStepScanAndBlindBase(params);
        if (blindParams == null) {
            return;
        }
        // lpn_id and mtrl_code are taken from the stock row the base check resolved, so
        // getMtrlDtForBlind and the bs_mtrl check below work on that LPN's material rather than on
        // what the request sent.
        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        DataTable dataTable = getMtrlDtForBlind(params, blindParams);
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1);
        // Only SKU-enabled materials are filtered; for them a candidate row stays when
        // bsGetDiffSkuValue returns no rows for the pair of its SKU and the LPN's SKU.
        if ("y".equals(bsMtrlRow.getString("is_use_sku"))) {
            // When mesp0121 is 2, a candidate row with no sku_code is kept even if the SKU pair
            // lookup returned rows.
            int mesp0121 = wmsStrategyService.getPhasePrmMtrlMnOptsSkuControlModelStrategy(
                    params,
                    null,
                    null);
            // Caches the verdict per SKU pair as y or n, so bsGetDiffSkuValue runs once per
            // distinct pair. Example: LPN SKU X and rows with SKUs A, A and B give two lookups,
            // and the second A row reuses the first verdict.
            DataRow existsRow = CaseSensitiveDataRowImpl.create();
            for (DataRowImpl row : dataTable.getRows()) {
                DataRow inParams = DataRowImpl.create();
                inParams.setString("aorg_code", params.getString("org_code"));
                inParams.setString("amtrl_code", params.getString("mtrl_code"));
                inParams.setString("afm_sku_code", lpnStockRow.getString("sku_code"));
                inParams.setString("ato_sku_code", row.getString("sku_code"));
                // The key leaves out org and material because both are the same for every row in
                // this loop; only the two SKU codes vary.
                String key = getKey(inParams, new String[]{"ato_sku_code", "afm_sku_code"});
                // A cached verdict is applied exactly as a fresh one would be: y keeps the row, n
                // keeps it only when mesp0121 is 2 and the row has no sku_code.
                if (existsRow.exists(key)) {
                    if ("y".equals(existsRow.getString(key))) {
                        blindList.add(row);
                        continue;
                    } else {
                        // 根据 SKU 控制模式 是否必须维护SKU字段可用性。
                        if (2 == mesp0121
                                && row.notExistsOrIsEmpty("sku_code")) {
                            blindList.add(row);
                        }
                        continue;
                    }
                }

                // An empty lookup counts as compatible: the row is kept and y is cached for the
                // pair.
                DataTable skuDataTable = bsService.bsGetDiffSkuValue(inParams);
                if (skuDataTable.isEmpty()) {
                    blindList.add(row);
                    existsRow.setString(key, "y");
                } else {
                    existsRow.setString(key, "n");
                    if (2 == mesp0121
                            && row.notExistsOrIsEmpty("sku_code")) {
                        blindList.add(row);
                    }
                }
            }

        } else {
            // Without SKU control every row returned by getMtrlDtForBlind is a candidate.
            blindList.addAll(dataTable.getRows());
        }

        // Default message for an empty list; for SKU materials it is replaced below by a message
        // about the LPN's missing SKU or one that names its SKU.
        String blindErrorMsg = messageHelper.getAsFormat(
                "wms.msg.1221",
                lpnStockRow.getString("lpn"),
                lpnStockRow.getString("mtrl_code"));
        // When the LPN has no sku_code, the scan type and scanned code are copied onto the stock
        // row before the message is built from its LPN, material or lot description.
        if (("y").equals(bsMtrlRow.getString("is_use_sku"))) {
            if ((lpnStockRow.notExistsOrIsEmpty("sku_code"))) {
                if (params.existsAndNotEmpty("scan_lpn_type")) {
                    // SKU 不存在时，流转卡标识一同返回给前端
                    lpnStockRow.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
                    lpnStockRow.setString("scan_lpn", params.getString("scan_lpn"));
                }
                blindErrorMsg = messageHelper.getAsFormat(
                        "wms.msg.0910",
                        this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
                        this.getLpnOrMtrlOrLotno(lpnStockRow));
            } else {
                blindErrorMsg = messageHelper
                        .getAsFormat("wms.msg.0772", lpnStockRow.getString("lpn"),
                                lpnStockRow.getString("mtrl_code"),
                                lpnStockRow.getString("sku_code"));
            }
        }
        // Fails only when no candidate is left; otherwise the message is kept in params for the
        // subclass to use.
        if (blindList.isEmpty()) {
            throw new BusinessException(blindErrorMsg);
        }
        params.setString("blind_error_msg", blindErrorMsg);
        getFinalBlindList(params, blindParams, blindList);
    }

    /**
     * The blind result must contain a row matching the selected row on all six columns of the
     * single set passed to anyMatchSelectRow.
     */
    @Override
    protected void checkBlindEqualsSelectRowAfter(DataRow params) {
        // 判断 盲视后的物料组是否与选中行存在一致的。
        List<String[]> list = new ArrayList<>();
        list.add(new String[]{"mo_code", "dev_code", "sub_code", "pos_code", "main_code", "mtrl_code"});
        this.anyMatchSelectRow(list, params);

    }

    /**
     * 获取最终的盲视列表，由子类实现
     */
    protected void getFinalBlindList(DataRow params, DataRow blindParams, List<DataRow> blindList) {
        // Throws unless a subclass overrides it; checkStepScanAndBlind calls it whenever the base
        // blind check returns a non-null result.
        throw new BusinessException(this.getOverrideFuncExceptionMsg("getFinalBlindList"));
    }

    /**
     * 获取盲视用的物料数据，由子类实现
     *
     * @param params      参数
     */
    protected DataTable getMtrlDtForBlind(DataRow params,
                                          DataRow blindParams) {
        // Throws unless overridden; checkStepScanAndBlind needs it to list the material rows the
        // LPN is matched against.
        throw new BusinessException(this.getOverrideFuncExceptionMsg("getMtrlDtForBlind"));
    }

    /**
     * Checks the production line only when pl_code is given. The check runs on a copy so the
     * _stat_values_in_phase_type filter, limited to phase type 2, is not left behind in params.
     */
    @Override
    protected void checkStepSelectMoCodeForPl(DataRow params) {
        if (params.notExistsOrIsEmpty("pl_code")) {
            return;
        }
        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(params);
        checkParams.setObject("_stat_values_in_phase_type",
                Collections.singletonList(2));
        checkHelper.checkData("bs_pl", checkParams, 4137L);
    }

    /**
     * Validates the chosen order against the SMT order view on a copy of params, excluding mo_stat
     * 4 and keeping phase type 2. The check flags start from a fixed set; when not_check_mo_pl is
     * n, or absent and so defaulted to n, two more flags are ORed in, and a third when pl_code is
     * present. Example: no not_check_mo_pl with a pl_code gives 181857 | 0x1000 | 0x10000 |
     * 0x2000. Returns the order row the check yields.
     */
    @Override
    protected DataRow checkStepSelectMoCodeForMo(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(params);
        checkParams.setObject("_stat_values_not_mo_stat",
                Collections.singletonList(4));
        checkParams.setObject("_stat_values_in_phase_type",
                Collections.singletonList(2));
        long checkType = 181857L;
        if (("n").equals(DataRowUtils.getStringOrDef(
                params,
                "not_check_mo_pl",
                "n"))) {
            checkType = checkType | 0x1000L
                    | 0x10000L;
            if (params.existsAndNotEmpty("pl_code")) {
                checkType = checkType | 0x2000L;
            }
        }
        DataRow bsMoRow = checkHelper.checkData(
                "vi_bs_mo_smt",
                checkParams,
                checkType);
        return bsMoRow;
    }

    /**
     * Asks the recommend service for one suggestion, recommend_type 1, for the selected material
     * row and returns the _result_ entry of its answer.
     */
    @Override
    public DataRow getRecommendOne(DataRow params) {
        DataRow recParams = DataRowImpl.create();
        recParams.setInt("recommend_type", 1);
        BsUtils.copyNotBlankValue(params,
                recParams,
                "org_code",
                "mo_code",
                "mo_grp");
        // mo_grp is written even when blank, after the copy above skipped blank values, so the key
        // is always present in recParams.
        recParams.setString("mo_grp", params.getString("mo_grp"));
        DataRow selectRow = getSelectTableRow(params);
        // The selected row's mo_code wins over the request's when it is non-empty; the material,
        // main and location columns come only from the selected row.
        if (selectRow.existsAndNotEmpty("mo_code")) {
            recParams.setString("mo_code", selectRow.getString("mo_code"));
        }
        recParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
        recParams.setString("main_code", selectRow.getString("main_code"));
        recParams.setString("dev_code", selectRow.getString("dev_code"));
        recParams.setString("sub_code", selectRow.getString("sub_code"));
        recParams.setString("pos_code", selectRow.getString("pos_code"));
        this.setCheckUserMtrlPowerParamsKeyForRecommend(params, recParams);
        DataRow recDataRow = getBaseWmsRecommendService().recommend(recParams);
        return recDataRow.getObject("_result_", DataRow.class);
    }

    /**
     * The material table selection is checked before the scanned code is parsed. A pack LPN,
     * scan_lpn_type 2, takes its own path and does not run the common scan checks here.
     */
    @Override
    public void checkStepScanLpn(DataRow params) {
        checkStepSelectMtrlTable(params);
        // 流转卡解析
        this.analysisLpnQrcode(params);
        if (Integer.valueOf(2).equals(params.getInt("scan_lpn_type"))) {
            this.checkStepScanLpnForPackLpn(params);
            return;
        }
        this.checkStepScanLpnCommon(params);

    }

    /**
     * For a pack LPN whose children are all sequence LPNs, the scan stops with a confirmation
     * request until pack_lpn_out_flag arrives with a value other than n; then the child stock
     * table and is_save y are stored for the save step. When isAllSeqLpn is false, the checked
     * table is discarded and nothing is stored.
     */
    private void checkStepScanLpnForPackLpn(DataRow params) {
        DataTable lpnStockTable = this.checkStepScanLpnForPackLpnCommon(params);
        if (this.isAllSeqLpn(params)) {
            // 包装流转卡选项赋值
            if (params.notExistsOrIsEmpty("pack_lpn_out_flag")
                    || "n".equals(params.getString("pack_lpn_out_flag"))) {
                // 流转卡是包装流转卡，需确认是否进行子流转卡的出库
                throw new ClientConfirmException("pack_lpn_out_flag", messageHelper
                        .getAsFormat("wms.msg.0954", params.getString("scan_lpn")));
            }
            // saveByExtLpn and checkStepScanAndBlind read this table later, so it must be stored
            // before either of them runs.
            params.setObject("bs_lpn_stock_table", lpnStockTable);
            params.setString("is_save", "y");
        }
    }

    /**
     * 包装流转卡存在子流转卡
     *
     * @param params
     * @return
     */
    private DataTable checkStepScanLpnForPackLpnCommon(DataRow params) {
        // Returns the child LPN stock rows when there are any and all are sequence LPNs. Otherwise
        // at least one child's material must appear with mg_type 1 in the order's demand, or the
        // scan fails; an empty child table fails here because the search has nothing to match. On
        // success an empty table is returned.
        String lpn = params.getString("scan_lpn");
        DataTable dataTable = this.getAllSeqLpnForPackLpn(params);
        if (dataTable.isNotEmpty()
                && this.isAllSeqLpn(params)) {
            return dataTable;
        }

        DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
        // select_mo_grp is set only for the demand query and removed right after it, so it does
        // not leak into later steps.
        if (this.showAllMoDateTableInfo(params)) {
            params.setString("select_mo_grp", params.getString("mo_grp"));
        }
        DataTable mnMtrlTable = wmsMnMpCountService.getMnMtrlDtTableDataForMpInit(
                params);
        params.remove("select_mo_grp");
        // Builds a set of the material codes whose demand rows have mg_type 1; rows of other types
        // are ignored.
        mnMtrlTable.forEach(row -> {
            if (Integer.valueOf(1).equals(row.getInt("mg_type"))) {
                mnMtrlMap.setString(row.getString("mtrl_code"), "y");
            }
        });

        DataRow hasMtrlRow = dataTable.stream().filter(row -> mnMtrlMap.exists(row.getString("mtrl_code")))
                .findAny()
                .orElse(null);
        if (hasMtrlRow == null) {
            throw new BusinessException(messageHelper.getAsFormat(
                    "wms.msg.0955",
                    lpn,
                    messageHelper.getColumn("mo_code"),
                    params.getString("mo_code")));
        }
        return new DataTable();
    }

    /**
     * Runs the per-LPN checks, then the SMT custom interface hook. When select_lpn_id is set but
     * select_out_qty is absent, it returns before checkStepScanLpnAfter; that step runs only once
     * select_out_qty is present or select_lpn_id is blank.
     */
    @Override
    public void checkStepScanLpnCommon(DataRow params) {
        this.checkStepScanLpnForSeqLpn(params);
        // SMT特殊接口
        checkHelper.checkCustomInterfaceCall(
                () -> wmsServiceIntercept.wmsCheckForSmtApi(params));
        if (params.existsAndNotEmpty("select_lpn_id")
                && params.notExists("select_out_qty")) {
            return;
        }
        this.checkStepScanLpnAfter(params);
    }

    /**
     * Chains the checks for one LPN in a fixed order; later checks read keys that earlier ones
     * write, such as is_use_sku, sel_sku_code, sel_lotno and led_sup_code, so reordering them
     * changes the outcome.
     */
    protected void checkStepScanLpnForSeqLpn(DataRow params) {
        DataRow lpnStockRow = this.checkLpnStockAttr(params);
        this.checkIsInMnStore(params, lpnStockRow);
        // 校验库存的仓库和子仓库与选择行是否一致
        this.checkStoreCodeAndStoresubCode(params, lpnStockRow);
        // The chosen or split quantity replaces lpn_qty on the stock row, so every quantity check
        // below compares the part being issued, not the whole LPN. split_out_qty is applied last
        // and wins when both are sent: stock 1000, select 300 and split 200 give 200.
        if (params.exists("select_out_qty")) {
            // 点料数量选择 赋值新的流转卡数量。
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
        }

        if (params.exists("split_out_qty")) {
            // 拆包需要 后续流转卡数量修正
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_out_qty"));
        }

        // Mode 0 can yield null or an empty row for an unknown material, which is turned into an
        // explicit error naming the LPN, material and org.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 0);
        if (mtrlRow == null
                || mtrlRow.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat(
                    "wms.msg.0918",
                    lpnStockRow.getString("lpn"),
                    lpnStockRow.getString("mtrl_code"),
                    lpnStockRow.getString("org_code")));
        }
        // is_use_sku is copied into params because checkLpnSkuAndLotnoBySmtMo and the select-row
        // step branch on it.
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
        // Clearing sku_code on the stock row makes the later SKU comparisons treat the LPN as
        // having no SKU.
        if (("n").equals(mtrlRow.getString("is_use_sku"))) {
            // 物料未启用SKU字段，则SKU赋空
            lpnStockRow.setNull("sku_code");
        }

        // With is_check_rc y the RC data is checked; otherwise it is only copied into params.
        if (("y").equals(params.getString("is_check_rc"))) {
            this.checkRcData(params, lpnStockRow);
        } else {
            this.setRcDataInParams(params, lpnStockRow);
        }

        if (("y").equals(params.getString("is_check_msd"))) {
            this.checkMsdOverDueData(lpnStockRow);
        }
        if (("y").equals(params.getString("is_check_ts_lock"))) {
            this.checkTsLockData(lpnStockRow);
        }
        // The remaining checks read params and the stock row adjusted above;
        // checkLpnSkuAndLotnoBySmtMo must run before checkLpnBySmtMoRecommendValid because it sets
        // sel_sku_code, sel_lotno and led_sup_code, which the recommend request copies.
        checkErpLotnoData(params, lpnStockRow);

        this.checkExtLpnAndLpnRalation(params, lpnStockRow);
        this.checkMoMpPosAndStat(params);
        this.checkMoMpPcbAttr(params, mtrlRow);
        this.checkMnMtrlExists(params, lpnStockRow);
        this.checkMnMtrlMainExists(params, lpnStockRow);
        this.checkLpnSkuAndLotnoBySmtMo(params, lpnStockRow);
        this.checkLpnBySmtMoRecommendValid(params, lpnStockRow);
    }

    /**
     * Requires a bs_mo_mtrlloc row for the scanned material at the selected device, sub and
     * position of the order in ref_code, then loads the order and passes it to checkMoIsTfLock.
     * The named parameters org_code, ref_code, sel_dev_code, sel_sub_code, sel_pos_code and
     * mtrl_code are all read from params.
     */
    protected void checkMoMpPosAndStat(DataRow params) {
        // 工单用料库位租用关系
        StringBuilder query = new StringBuilder();
        query.append("select 1 from bs_mo_mtrlloc\n");
        query.append("where org_code=:org_code and mo_code =:ref_code \n");
        query.append(
                "and dev_code=:sel_dev_code and sub_code=:sel_sub_code and pos_code=:sel_pos_code and mtrl_code=:mtrl_code\n");
        if (!masterDaoHelper.hasData(query.toString(), params)) {
            throw new BusinessException(messageHelper.getAsFormat(
                    "wms.msg.0868",
                    params.getString("lpn"),
                    params.getString("mtrl_code"),
                    params.getString("sel_dev_code"),
                    params.getString("sel_pos_code")));
        }
        DataRow moRow;
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params,
                checkParams,
                "org_code",
                "mo_code");
        checkParams.setObject("_stat_values_not_mo_stat",
                Collections.singletonList(4));
        moRow = checkHelper.checkData("bs_mo", params, 2113L);
        this.checkMoIsTfLock(moRow);
    }

    /**
     * Validates the LPN by sending a recommend_type 5 request built from the scan and the selected
     * row; the result is not used. For mo_type 1 with isBackMo true and an LPN of qlty_stat 2,
     * is_check_msd and is_check_rc are first restored from their _old copies when those exist.
     * is_skip_rec_check y skips the recommend call entirely.
     */
    protected void checkLpnBySmtMoRecommendValid(DataRow params, DataRow lpnStockRow) {
        if (Integer.valueOf(1).equals(params.getInt("mo_type"))) {
            if (this.isBackMo(params)) {
                // 返工
                if (Integer.valueOf(2).equals(lpnStockRow.getInt("qlty_stat"))) {
                    if (params.existsAndNotEmpty("is_check_msd_old")) {
                        params.setString("is_check_msd", params.getString("is_check_msd_old"));
                    }
                    if (params.existsAndNotEmpty("is_check_rc_old")) {
                        params.setString("is_check_rc", params.getString("is_check_rc_old"));
                    }
                }
            }
        }

        if (params.existsAndNotEmpty("is_skip_rec_check")
                && "y".equals(params.getString("is_skip_rec_check"))) {
            // 跳过推荐校验
            return;
        }
        DataRow recParams = DataRowImpl.create();
        recParams.setInt("recommend_type", 5);
        BsUtils.copyNotBlankValue(
                params,
                recParams,
                "org_code",
                "mo_code",
                "store_code",
                "storesub_code",
                "lpn_id",
                "is_check_fifo",
                "is_check_bulk",
                "is_check_msd",
                "is_check_ts_lock",
                "is_check_lpn_lock_type",
                "scan_lpn_type",
                "scan_lpn");
        // Values from the selected row overwrite those copied from params; blank selected values
        // leave the params copies in place.
        DataRow selRow = getSelectTableRow(params);
        BsUtils.copyNotBlankValue(
                selRow,
                recParams,
                "mo_code",
                "dev_code",
                "sub_code",
                "pos_code",
                "mtrl_code",
                "main_code");
        // sel_sku_code and sel_lotno, written by the SKU and lot checks, narrow the recommendation
        // to the SKU and lot already settled.
        if (params.existsAndNotEmpty("sel_sku_code")) {
            recParams.setString("sku_code", params.getString("sel_sku_code"));
        }
        if (params.existsAndNotEmpty("sel_lotno")) {
            recParams.setString("lotno", params.getString("sel_lotno"));
        }
        // led_sup_code is copied whenever the key exists, even when its value is null.
        if (params.exists("led_sup_code")) {
            recParams.setString("led_sup_code",
                    params.getString("led_sup_code"));
        }
        // store_code comes from the LPN stock row and replaces any store_code copied from params.
        recParams.setString("store_code", lpnStockRow.getString("store_code"));
        getBaseWmsRecommendService().recommend(recParams);
    }

    /**
     * Checks the LPN's SKU against the SKU fixed on the order's material location, then sets
     * sel_sku_code from that location and continues with the lot and quantity checks. With a
     * location SKU, the order's demand must list that SKU with positive quantity for this material
     * and main code. Without one, any positive-quantity SKU demand under the main code fails, and
     * an LPN carrying a SKU is rejected when mesp0121 is 1.
     */
    protected void checkLpnSkuAndLotnoBySmtMo(DataRow params, DataRow lpnStockRow) {
        DataRow moMtrllocRow = getMoMtrllocData(params);
        if (("y").equals(params.getString("is_use_sku"))) {
            if (moMtrllocRow.existsAndNotEmpty("sku_code")) {
                StringBuilder query = new StringBuilder();
                query.append("select 1 from bs_mn_mtrl\n");
                query.append(
                        "left join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
                query.append(
                        "where bs_mn_opts.sku_code =:sku_code and bs_mn_mtrl.mtrl_code =:mtrl_code and bs_mn_mtrl.main_code =:main_code\n");
                query.append(
                        "and bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mo_code and bs_mn_opts.sku_mn_qty>0\n");
                // The query binds sku_code, mtrl_code, main_code, org_code and mo_code from the
                // location row. No match fails; lpn_type 1 gets the message that includes the LPN
                // code.
                if (!masterDaoHelper.hasData(query.toString(), moMtrllocRow)) {
                    if (Integer.valueOf(1)
                            .equals(lpnStockRow.getInt("lpn_type"))) {
                        throw new BusinessException(messageHelper.getAsFormat(
                                "wms.msg.0888",
                                lpnStockRow.getString("lpn"),
                                moMtrllocRow.getString("mtrl_code"),
                                moMtrllocRow.getString("sku_code"),
                                moMtrllocRow.getString("mo_code")));
                    }
                    throw new BusinessException(messageHelper.getAsFormat(
                            "wms.msg.0872",
                            moMtrllocRow.getString("mtrl_code"),
                            moMtrllocRow.getString("sku_code"),
                            moMtrllocRow.getString("mo_code")));
                }
                // Passes the location SKU and the LPN SKU, with device and position, to the
                // multi-SKU check.
                this.throwMoGrpNotUseLpn(lpnStockRow, params, "sku");
                // 流转卡的 多 SKU 检查
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("aorg_code",
                        moMtrllocRow.getString("org_code"));
                checkParams.setString("amtrl_code",
                        moMtrllocRow.getString("mtrl_code"));
                checkParams.setString("aloc_sku_code",
                        moMtrllocRow.getString("sku_code"));
                checkParams.setString("alpn", lpnStockRow.getString("lpn"));
                checkParams.setString("alpn_sku_code",
                        lpnStockRow.getString("sku_code"));
                checkParams.setString("adev_code",
                        moMtrllocRow.getString("dev_code"));
                checkParams.setString("apos_code",
                        moMtrllocRow.getString("pos_code"));
                wmsMoCommonService.wmsCheckSkuForSmtMo(checkParams);
            } else {
                // This query binds from params, not the location row; when isPointMtrlNeed is true
                // it is narrowed to the scanned material, otherwise any material under the main
                // code counts.
                StringBuilder query = new StringBuilder();
                query.append("select 1 from bs_mn_mtrl\n");
                query.append(
                        "inner join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
                query.append(
                        "where bs_mn_mtrl.org_code =:org_code and bs_mn_mtrl.mn_code =:mo_code and bs_mn_mtrl.main_code =:main_code\n");
                query.append("and bs_mn_opts.sku_code is not null \n");
                query.append("and bs_mn_opts.sku_mn_qty>0\n");
                boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);
                if (isPointTag) {
                    query.append("and bs_mn_mtrl.mtrl_code =:mtrl_code\n");
                }
                // Finding positive SKU demand here means the location lacks a SKU the demand has,
                // so the scan fails naming the device and position.
                if (masterDaoHelper.hasData(query.toString(), params)) {
                    throw new BusinessException(messageHelper.getAsFormat(
                            "wms.msg.0891",
                            moMtrllocRow.getString("dev_code"),
                            moMtrllocRow.getString("pos_code")));
                }
                if (lpnStockRow.existsAndNotEmpty("sku_code")) {
                    // 判断流转卡是否存在SKU编码
                    int mesp0121 = wmsStrategyService
                            .getPhasePrmMtrlMnOptsSkuControlModelStrategy(
                                    params,
                                    null,
                                    null);
                    // Only mesp0121 value 1 rejects an LPN carrying a SKU at a location without
                    // one; other values let it through.
                    if (Integer.valueOf(1).equals(mesp0121)) {
                        this.throwMoGrpNotUseLpn(lpnStockRow, params, "sku");
                        throw new BusinessException(messageHelper.getAsFormat(
                                "wms.msg.0889",
                                lpnStockRow.getString("lpn"),
                                lpnStockRow.getString("sku_code"),
                                moMtrllocRow.getString("dev_code"),
                                moMtrllocRow.getString("pos_code")));
                    }
                }
            }
        }
        // sel_sku_code follows the location: its SKU for SKU materials, null otherwise. The
        // select-row step inside checkLpnSkuAndLotno may then overwrite it with the selected row's
        // SKU.
        if (("y").equals(params.getString("is_use_sku"))) {
            params.setString("sel_sku_code", moMtrllocRow.getString("sku_code"));
        } else {
            params.setNull("sel_sku_code");
        }
        this.checkLpnSkuAndLotno(params, lpnStockRow);
    }

    /**
     * Compares the LPN quantity with what the selected row and the material as a whole still need,
     * and either fails or records an over-issue message in over_msg. The select-row step runs
     * first because it writes max_need_qty, max_total_need_qty, is_mtrl_over, sel_lotno and
     * led_sup_code. One branch is chosen: by material when the material is over or no SKU or lot
     * is fixed, by SKU when the row has one, and by lot under lot control modes 1 or 2.
     */
    protected void checkLpnSkuAndLotno(DataRow params, DataRow lpnStockRow) {
        // over_msg is cleared first so a message left from an earlier LPN in the same params
        // cannot survive a scan that is not over.
        params.remove("over_msg");
        String lpn = lpnStockRow.getString("lpn");
        int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(
                params,
                null);
        boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);
        DataRow selDataRow = this.getSelectTableRow(params);
        this.checkLpnSkuAndLotnoForSelectMtrlDtRow(params, lpnStockRow);
        boolean isSkipOver = this.isSkipOverCheck(params);
        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1);
        this.checkMtrlOptsAndMnMtrlQty(selDataRow, params);
        DataRow row = DataRowImpl.create();
        // Works on a copy of the selected row fetched above; the checks below read its sku_code,
        // lotno and mtrl_code.
        row.addAll(selDataRow);

        // LED供应商控制模式为1 且 流转卡供应商不在指定供应商中 则进行报错
        if (row.existsAndNotEmpty("sku_code")
                && params.existsAndNotEmpty("led_sup_code")
                && ("y").equals(bsMtrlRow.getString("is_led"))) {
            // The LED supplier check runs only for LED materials with a SKU on the row and a
            // led_sup_code from the need calculation; with strategy value 1 the LPN's sup_code
            // must be one of the listed supplier codes.
            int bsp024 = wmsStrategyService.getBsPrmLedSupControlModelStrategy(
                    params,
                    null);
            if (Integer.valueOf(1).equals(bsp024)
                    && !BsUtils.includeElement(
                    params.getString("led_sup_code"),
                    lpnStockRow.getString("sup_code"))) {
                throw new BusinessException(messageHelper.getAsFormat(
                        "wms.msg.0874",
                        this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),
                        this.getLpnOrMtrlOrLotno(lpnStockRow),
                        lpnStockRow.getString("sup_code"),
                        lpnStockRow.getString("sku_code"),
                        params.getString("mn_code")));
            }
        }

        BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
        BigDecimal subMnQty = params.getNumeric("max_need_qty");

        // Chooses the material-level branch when the material's total remaining need is already
        // exceeded, or when neither a SKU nor a lot number is fixed for the row.
        boolean isMtrlOver = "y".equals(params.getString("is_mtrl_over"));
        boolean isTipNotSkuAndLotno = isMtrlOver || (row.notExistsOrIsEmpty("sku_code") && params.notExistsOrIsEmpty(
                "sel_lotno"));
        // An over material goes back to the SKU or lot branch when the row has a SKU, or a lot
        // under control mode 1, and max_total_need_qty is at least max_need_qty. Example:
        // max_need_qty 200, max_total_need_qty 300 and an LPN of 400 flagged over take the SKU
        // branch and are checked against 200.
        if (isTipNotSkuAndLotno
                && isMtrlOver) {
            boolean hasMtrlSkuOrLotno = row.existsAndNotEmpty("sku_code")
                    || (Integer.valueOf(1).equals(bsp131)
                    && row.existsAndNotEmpty("lotno"));
            if (hasMtrlSkuOrLotno) {
                BigDecimal maxMtrlMnQty = params.getNumeric("max_total_need_qty");
                if (NumberUtils.greaterEqual(maxMtrlMnQty, subMnQty)) {
                    isTipNotSkuAndLotno = false;
                }
            }
        }

        BigDecimal maxMtrlMnQty = params.getNumeric("max_total_need_qty");
        subMnQty = subMnQty.min(maxMtrlMnQty);

        if (isTipNotSkuAndLotno) {
            // 物料总需求已超出，或未指定SKU和批号时，按物料检查数量
            if (lpnQty.compareTo(subMnQty) > 0
                    && !isSkipOver) {
                // When over-issue is not allowed, checkSplitLpn receives the message and both
                // quantities; the message key is 0881 for mg_type 1 and 0883 otherwise. Negative
                // remaining quantities are shown as 0.
                if (!this.isAllowMtrlOver(params, bsMtrlRow.getInt("mtrl_lev"))) {
                    String errorMsg = this.messageHelper.getAsFormat(
                            "wms.msg.0881",
                            lpnStockRow.getString("mtrl_code"),
                            lpnQty, subMnQty.max(BigDecimal.ZERO));
                    if (!Integer.valueOf(1).equals(bsMtrlRow.getInt("mg_type"))) {
                        errorMsg = this.messageHelper.getAsFormat(
                                "wms.msg.0883",
                                lpnStockRow.getString("mtrl_code"),
                                lpnQty,
                                subMnQty.max(BigDecimal.ZERO));
                    }
                    checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
                } else {
                    // When over-issue is allowed the scan goes on with a warning in over_msg, then
                    // the needed LPN quantity is set and the over-LPN count is checked; mg_type 1
                    // labels the message with the LPN column instead of the material column.
                    params.setString("over_msg",
                            this.messageHelper.getAsFormat(
                                    "wms.msg.0882",
                                    this.messageHelper.getColumn("mtrl_code"),
                                    lpnStockRow.getString("mtrl_code"),
                                    lpnQty, row.getString("mtrl_code"), subMnQty.max(BigDecimal.ZERO)));
                    if (Integer.valueOf(1).equals(bsMtrlRow.getInt("mg_type"))) {
                        params.setString("over_msg",
                                this.messageHelper.getAsFormat(
                                        "wms.msg.0882",
                                        this.messageHelper.getColumn("lpn"),
                                        lpn, lpnQty, row.getString("mtrl_code"), subMnQty.max(BigDecimal.ZERO)));
                    }
                    this.setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, subMnQty);
                    this.checkOverLpnNum(params, row, isPointTag);
                }
            }
            // Runs whether or not the LPN was over; main_other_list is removed afterwards so it
            // does not reach later steps.
            this.checkMainAndMtrlAllowOverAttr(params, row, isPointTag, lpnQty);
            params.remove("main_other_list");

            return;
        }

        // 蓝色区域的SKU检查
        if (row.existsAndNotEmpty("sku_code")) {
            // 不允许超发时 流转卡数量大于 需求数
            if (lpnQty.compareTo(subMnQty) > 0
                    && !isSkipOver) {
                // SKU branch: an LPN over the row limit fails unless over-issue is allowed. A lot
                // on the row switches to the lot-aware message key and mg_type 1 switches the
                // label from the material column to the LPN column; the lot choice comes last, so
                // it takes precedence.
                if (!this.isAllowMtrlOver(params, bsMtrlRow.getInt("mtrl_lev"))) {

                    String errorMsg = messageHelper.getAsFormat(
                            "wms.msg.0875",
                            messageHelper.getColumn("mtrl_code"),
                            lpnStockRow.getString("mtrl_code"),
                            lpnQty,
                            row.getString("sku_code"),
                            subMnQty.max(BigDecimal.ZERO));

                    if (Integer.valueOf(1).equals(bsMtrlRow.getInt("mg_type"))) {
                        errorMsg = messageHelper.getAsFormat(
                                "wms.msg.0875",
                                messageHelper.getColumn("lpn"),
                                lpn,
                                lpnQty,
                                row.getString("sku_code"),
                                subMnQty.max(BigDecimal.ZERO));
                    }

                    // 流转卡汇报数量大于可用MPN台面数量，流转卡处于分解合并提示
                    if (row.existsAndNotEmpty("lotno")) {
                        errorMsg = messageHelper.getAsFormat(
                                "wms.msg.0876",
                                messageHelper.getColumn("mtrl_code"),
                                lpnStockRow.getString("mtrl_code"),
                                lpnQty,
                                row.getString("sku_code"),
                                row.getString("lotno"),
                                subMnQty.max(BigDecimal.ZERO));
                        if (Integer.valueOf(1).equals(bsMtrlRow.getInt("mg_type"))) {
                            errorMsg = messageHelper.getAsFormat(
                                    "wms.msg.0876",
                                    messageHelper.getColumn("lpn"),
                                    lpn,
                                    lpnQty,
                                    row.getString("sku_code"),
                                    row.getString("lotno"),
                                    subMnQty.max(BigDecimal.ZERO));
                        }
                    }
                    // checkSplitLpn receives the final message chosen above along with both
                    // quantities.
                    checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
                } else {
                    params.setString("over_msg", messageHelper.getAsFormat(
                            "wms.msg.0877",
                            messageHelper.getColumn("mtrl_code"),
                            lpnStockRow.getString("mtrl_code"),
                            lpnQty,
                            row.getString("sku_code"),
                            subMnQty.max(BigDecimal.ZERO)));
                    if (Integer.valueOf(1).equals(bsMtrlRow.getInt("mg_type"))) {
                        params.setString("over_msg",
                                this.messageHelper.getAsFormat(
                                        "wms.msg.0877",
                                        this.messageHelper.getColumn("lpn"),
                                        lpn, lpnQty, row.getString("sku_code"),
                                        subMnQty.max(BigDecimal.ZERO)));
                    }

                    // 流转卡汇报数量大于可用MPN台面数量，流转卡处于分解合并提示
                    if (row.existsAndNotEmpty("lotno")) {
                        params.setString("over_msg", messageHelper.getAsFormat(
                                "wms.msg.0878",
                                messageHelper.getColumn("mtrl_code"),
                                lpnStockRow.getString("mtrl_code"),
                                lpnQty,
                                row.getString("sku_code"),
                                row.getString("lotno"),
                                subMnQty.max(BigDecimal.ZERO)));
                        if (Integer.valueOf(1).equals(bsMtrlRow.getInt("mg_type"))) {
                            params.setString("over_msg",
                                    this.messageHelper.getAsFormat(
                                            "wms.msg.0878",
                                            this.messageHelper.getColumn("lpn"),
                                            lpn,
                                            lpnQty,
                                            row.getString("sku_code"),
                                            row.getString("lotno"),
                                            subMnQty.max(BigDecimal.ZERO)));
                        }
                    }
                    // Same allowed-over handling as the material branch, with the SKU, and the lot
                    // when present, in over_msg.
                    this.setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, subMnQty);
                    this.checkOverLpnNum(params, row, isPointTag);
                }
            }
        } else if (Integer.valueOf(1).equals(bsp131) || Integer.valueOf(2).equals(bsp131)) {
            // 批号控制模式为：控制 || 严格控制 允许批号但不允许SKU时，才需要检查 批号&&数量
            if (row.existsAndNotEmpty("lotno")
                    && lpnQty.compareTo(subMnQty) > 0
                    && !isSkipOver) {
                // Lot branch: applies only when the row has no SKU, lot control mode is 1 or 2,
                // the row carries a lot and the LPN exceeds the limit; under any other mode no
                // quantity check runs here.
                if (!isAllowMtrlOver(params, bsMtrlRow.getInt("mtrl_lev"))) {

                    String errorMsg = messageHelper.getAsFormat(
                            "wms.msg.0879",
                            messageHelper.getColumn("mtrl_code"),
                            lpnStockRow.getString("mtrl_code"),
                            lpnQty,
                            row.getString("lotno"),
                            subMnQty.max(BigDecimal.ZERO));

                    // 流转卡汇报数量 大于 可用MPN台面数量 ，流转卡处于分解合并提示
                    if (Integer.valueOf(1).equals(bsMtrlRow.getInt("mg_type"))) {
                        errorMsg = messageHelper.getAsFormat(
                                "wms.msg.0879",
                                messageHelper.getColumn("lpn"),
                                lpn,
                                lpnQty,
                                row.getString("lotno"),
                                subMnQty.max(BigDecimal.ZERO));
                    }

                    checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
                } else {
                    params.setString("over_msg", messageHelper.getAsFormat(
                            "wms.msg.0880",
                            messageHelper.getColumn("mtrl_code"),
                            lpnStockRow.getString("mtrl_code"),
                            lpnQty,
                            row.getString("lotno"),
                            subMnQty.max(BigDecimal.ZERO)));
                    if (Integer.valueOf(1).equals(bsMtrlRow.getInt("mg_type"))) {
                        params.setString("over_msg",
                                this.messageHelper.getAsFormat(
                                        "wms.msg.0880",
                                        this.messageHelper.getColumn("lpn"),
                                        lpn, lpnQty, row.getString("lotno"),
                                        subMnQty.max(BigDecimal.ZERO)));
                    }
                    this.setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, subMnQty);
                    this.checkOverLpnNum(params, row, isPointTag);
                }
            }
        }
        // Reached after the SKU and lot branches; the main/material over-issue attributes are
        // checked for every outcome that did not throw, and main_other_list is dropped.
        this.checkMainAndMtrlAllowOverAttr(params, row, isPointTag, lpnQty);
        params.remove("main_other_list");
    }

    /**
     * Hook run before the main/material over-issue check; the lookup's returned list is discarded,
     * so the call serves for its error checks and for storing main_other_list in params.
     */
    @Override
    protected void checkMainAndMtrlAllowOverAttrBefore(DataRow params) {
        this.getWmsSmtMpMtrlDtTableByMtrlCode(params);
    }

    /**
     * Loads the SMT demand detail rows for the order, phase and main code and checks that the
     * scanned material belongs to them, failing with the LPN-aware message when lpn is set and
     * isMgTypeForLpn is true. Rows sharing a main code with the scanned material are then split by
     * isPointMtrlNeed: when true, exact material matches are returned and all rows of those main
     * codes go to main_other_list; when false, all rows of those main codes are returned and
     * main_other_list is empty.
     */
    private List<DataRow> getWmsSmtMpMtrlDtTableByMtrlCode(DataRow params) {
        getStringOrDefaultBlank(params, "lpn");
        String mtrlCode = params.getString("mtrl_code");
        DataRow checkParams = DataRowImpl.create();
        // Only non-blank keys are copied into the query parameters.
        BsUtils.copyNotBlankValue(params, checkParams, "mn_code", "org_code", "phase_code", "main_code");
        // 校验物料+标准物料
        DataTable mtrlDtTable = wmsSmtMoCountService
                .getWmsSmtMoMpMtrlDtTableForMp(checkParams);
        if (mtrlDtTable.isEmpty()) {
            if (params.existsAndNotEmpty("lpn")
                    && isMgTypeForLpn()) {
                throw new BusinessException(messageHelper.getAsFormat(
                        "wms.msg.1275",
                        params.getString("lpn"), params.getString("mtrl_code"),
                        getMoCodeDesc(params), getMnCodeValue(params)));
            } else {
                throw new BusinessException(messageHelper.getAsFormat(
                        "wms.msg.0397",
                        params.getString("mtrl_code"),
                        getMoCodeDesc(params), getMnCodeValue(params)));
            }

        }

        List<DataRow> list = new ArrayList<>();
        List<DataRow> otherList = new ArrayList<>();
        DataRow mainRow = CaseSensitiveDataRowImpl.create();

        boolean isPointTag = wmsStrategyService.isPointMtrlNeed(params);
        // First pass marks each main code under which the scanned material appears. Example: if
        // the table holds (M1,A), (M1,B) and (M2,C) and A is scanned, only M1 is marked.
        mtrlDtTable.forEach(row -> {
            // 小卡物料编码匹配点料数据
            if (row.getString("mtrl_code").equals(mtrlCode)) {
                if (isPointTag) {
                    list.add(row);
                }
                mainRow.setString(row.getString("main_code"), "y");
            }
        });

        // Second pass collects every row of a marked main code. Continuing the example: without
        // point need the list is (M1,A), (M1,B); with it the list is (M1,A) and main_other_list is
        // (M1,A), (M1,B); (M2,C) is dropped either way.
        mtrlDtTable.forEach(row -> {
            if (mainRow.existsAndNotEmpty(row.getString("main_code"))) {
                if (!isPointTag) {
                    list.add(row);
                } else {
                    otherList.add(row);
                }

            }
        });
        params.setObject("main_other_list", otherList);

        // 报错：物料[物料编码]不属于 工单[物料编码] [投入序号]
        if (list.isEmpty()) {
            // An empty list means the scanned material appears in no row; the same two messages as
            // for the empty table are used.
            if (params.existsAndNotEmpty("lpn")
                    && this.isMgTypeForLpn()) {
                throw new BusinessException(messageHelper.getAsFormat(
                        "wms.msg.1275",
                        params.getString("lpn"), params.getString("mtrl_code"),
                        getMoCodeDesc(params), getMnCodeValue(params)));
            } else {
                throw new BusinessException(messageHelper.getAsFormat(
                        "wms.msg.0397",
                        params.getString("mtrl_code"),
                        getMoCodeDesc(params), getMnCodeValue(params)));
            }
        }

        return list;
    }

    /**
     * Derives the limits the quantity check uses and writes them into params: max_total_need_qty,
     * is_mtrl_over, max_need_qty, led_sup_code, main_code, dosage and, for SKU materials,
     * sel_sku_code. Under lot control mode 1 outside a work-order group it also pins the lot: a
     * matching lot caps the limit and sets sel_lotno, and a missing or unlisted lot fails.
     */
    private void checkLpnSkuAndLotnoForSelectMtrlDtRow(DataRow params, DataRow lpnStockRow) {
        // sel_lotno is reset so a lot from a previous LPN cannot carry over; it is set again only
        // on a lot match below.
        params.setNull("sel_lotno");
        String mtrlCode = params.getString("mtrl_code");
        lpnStockRow.getString("lpn");
        int bsp131 = wmsStrategyService.getBsPrmLotnoControlModelStrategy(
                params,
                null);
        DataRow selDataRow = this.getSelectTableRow(params);

        DataRow subRow = wmsSmtMoCountService.calcMoMtrlMaxNeedMpQty(selDataRow);
        // The supplier code from the need calculation becomes led_sup_code for the LED check and
        // the recommend request.
        params.setString("led_sup_code", subRow.getString("sup_code"));
        BigDecimal subMpQty = subRow.getNumeric("sub_mp_qty");
        params.setString("is_mtrl_over", "n");
        BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");

        // Missing totals count as zero. Example: total need 1000 and issued 800 leave 200; an LPN
        // of 250 sets is_mtrl_over y, and a row need of 300 is capped to 200.
        BigDecimal totalMnQty = getNumberOrDefaultZero(subRow, "total_mtrl_mn_qty");
        BigDecimal totalMpQty = getNumberOrDefaultZero(subRow, "total_mtrl_out_qty");
        BigDecimal maxMtrlSubMpQty = NumberUtils.subtract(totalMnQty, totalMpQty);
        params.setNumeric("max_total_need_qty", maxMtrlSubMpQty);

        if (NumberUtils.greater(lpnQty, maxMtrlSubMpQty)) {
            params.setString("is_mtrl_over", "y");
        }
        subMpQty = subMpQty.min(maxMtrlSubMpQty);
        // Lot limits apply only outside a work-order group under lot control mode 1; when no
        // lot-bearing demand rows exist, no lot restriction is applied.
        if (!this.isMoGrp(params)
                && Integer.valueOf(1).equals(bsp131)) {
            // 控制批号时 相同批号在工单物料台面上不超过其用量
            DataTable skuLotnoTable = this.getMainMtrlSkuLotnoData(params);
            if (skuLotnoTable.isNotEmpty()) {
                // A match needs the LPN's lot to equal the lot of at least one demand row returned
                // above.
                boolean hasLotnoMatch =
                        skuLotnoTable.stream().anyMatch(row -> StringUtils.equals(row.getString("lotno"), lpnStockRow
                                .getString("lotno")));
                if (hasLotnoMatch) {
                    // 有批号匹配
                    BigDecimal lotnoSubMpQty = this.getLotnoSubMpQty(selDataRow, lpnStockRow);
                    // The row limit becomes the smaller of the current limit and the lot's
                    // remaining need, and the lot is written onto the selected row fetched here.
                    subMpQty = subMpQty.min(lotnoSubMpQty);
                    params.setString("sel_lotno", lpnStockRow.getString("lotno"));
                    selDataRow.setString("lotno", lpnStockRow.getString("lotno"));
                } else {
                    // 漏扫批号
                    if (lpnStockRow.notExistsOrIsEmpty("lotno")) {
                        // An LPN without a lot under lot control fails; mg_type 1 uses the message
                        // built from the LPN, material or lot description, other types the one
                        // built from the material code.
                        DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1);
                        if (Integer.valueOf(1).equals(bsMtrlRow.getInt("mg_type"))) {
                            throw new BusinessException(messageHelper.getAsFormat(
                                    "wms.msg.0915",
                                    this.getLpnOrMtrlOrLotnoColumnDesc(
                                            lpnStockRow),
                                    this.getLpnOrMtrlOrLotno(lpnStockRow)));
                        } else {
                            throw new BusinessException(messageHelper.getAsFormat(
                                    "wms.msg.0399",
                                    mtrlCode));
                        }
                    }

                    // 批号不在工单台面上，若包含SKU，则报错物料不在工单台面或批号不在工单台面上
                    // 若无SKU，则报错批号不在工单台面上
                    if (params.existsAndNotEmpty("sel_sku_code")) {
                        // A lot not listed for the order fails; with sel_sku_code set the message
                        // includes the SKU and throwMoGrpNotUseLpn gets all, otherwise lotno.
                        this.throwMoGrpNotUseLpn(lpnStockRow, params, "all");
                        throw new BusinessException(messageHelper.getAsFormat(
                                "wms.msg.0871",
                                mtrlCode,
                                lpnStockRow.getString("sku_code"),
                                lpnStockRow.getString("lotno"),
                                params.getString("mo_code")));
                    } else {
                        this.throwMoGrpNotUseLpn(lpnStockRow, params, "lotno");
                        throw new BusinessException(messageHelper.getAsFormat(
                                "wms.msg.0873",
                                mtrlCode,
                                lpnStockRow.getString("lotno"),
                                params.getString("mo_code")));
                    }
                }
            }
        }
        // These values, written after any lot cap, are what checkLpnSkuAndLotno and the save step
        // read.
        params.setString("main_code", selDataRow.getString("main_code"));
        params.setNumeric("dosage", selDataRow.getNumeric("dosage"));
        if (("y").equals(params.getString("is_use_sku"))) {
            params.setString("sel_sku_code", selDataRow.getString("sku_code"));
        }
        // max_need_qty is the capped limit: the row need, then the material total, then the lot
        // remaining, each applied by min.
        params.setNumeric("max_need_qty", subMpQty);
    }

    /**
     * Returns a lot's remaining need on the order's main code: summed sku_mn_qty for the lot minus
     * the issued quantity, lpn_init_qty minus bk_qty summed over bs_mn_lpn. The SKU condition is
     * added only when the selected row has a SKU, and only then is sku_code copied into the
     * parameters. Example: need 500 and issued LPNs of 300 with 50 returned leave 250. A null need
     * row gives 0.
     */
    private BigDecimal getLotnoSubMpQty(DataRow selDataRow, DataRow lpnStockRow) {
        StringBuilder query = new StringBuilder();
        query.append(
                "select sum(bs_mn_opts.sku_mn_qty) sku_mn_qty\n");
        query.append("from bs_mn_mtrl\n");
        query.append(
                "inner join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
        query.append(
                "where bs_mn_mtrl.mn_code=:mo_code and bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.main_code=:main_code\n");
        if (selDataRow.existsAndNotEmpty("sku_code")) {
            query.append("and bs_mn_opts.sku_code=:sku_code\n");
        }
        query.append("and bs_mn_opts.lotno =:lotno\n");
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(selDataRow,
                checkParams,
                "mo_code",
                "org_code",
                "main_code",
                "sku_code");
        checkParams.setString("lotno", lpnStockRow.getString("lotno"));
        DataRow mnRow = masterDaoHelper.selectOne(query.toString(), checkParams);
        if (mnRow == null) {
            return BigDecimal.ZERO;
        }

        query = new StringBuilder();
        query.append("select sum(lpn_init_qty -bk_qty ) out_qty\n");
        query.append("from bs_mn_lpn\n");
        query.append(
                "where mn_code=:mo_code and org_code=:org_code and main_code=:main_code\n");
        if (selDataRow.existsAndNotEmpty("sku_code")) {
            query.append("and sku_code=:sku_code\n");
        }
        query.append(" and lotno =:lotno\n");
        DataRow outRow = masterDaoHelper.selectOne(query.toString(), checkParams);
        if (outRow == null) {
            return mnRow.getNumeric("sku_mn_qty");
        }
        // Null sums read as zero through getNumberOrDefaultZero in the final subtraction.
        return NumberUtils.subtract(
                getNumberOrDefaultZero(mnRow, "sku_mn_qty"),
                getNumberOrDefaultZero(outRow, "out_qty"));
    }

    //工单对某种物料的用量，有可能因批号而不同。如红色区域可以是相同物料，但不同批号。所以需要找到对应物料台面上的批号。
    private DataTable getMainMtrlSkuLotnoData(DataRow params) {
        // Lists the lot-bearing demand options under the order's main code, limited to the
        // location's SKU, or to options without a SKU when the location has none. The named
        // parameters bind from the location row, which must carry mo_code, org_code, main_code
        // and, when used, sku_code.
        StringBuilder query = new StringBuilder();
        query.append(
                "select bs_mn_mtrl.org_code,bs_mn_mtrl.mn_code,bs_mn_mtrl.main_code,bs_mn_mtrl.mtrl_code\n");
        query.append(
                ",bs_mn_opts.sku_mn_qty ,bs_mn_opts.lotno ,bs_mn_opts.sku_code ,bs_mn_opts.sku_grp_code ,bs_mn_opts.sub_seq ,bs_mn_opts.sup_code\n");
        query.append("from bs_mn_mtrl\n");
        query.append(
                "inner join bs_mn_opts on bs_mn_mtrl.org_code =bs_mn_opts.org_code and bs_mn_mtrl.mn_code =bs_mn_opts.mn_code and bs_mn_mtrl.seq =bs_mn_opts.seq\n");
        query.append(
                "where bs_mn_mtrl.mn_code=:mo_code and bs_mn_mtrl.org_code=:org_code and bs_mn_mtrl.main_code=:main_code\n");
        DataRow moMtrllocRow = this.getMoMtrllocData(params);
        if (moMtrllocRow.existsAndNotEmpty("sku_code")) {
            query.append("and bs_mn_opts.sku_code=:sku_code\n");
        } else {
            query.append("and bs_mn_opts.sku_code is null\n");
        }
        query.append("and bs_mn_opts.lotno is not null\n");
        return masterDaoHelper.select(query.toString(), moMtrllocRow);
    }

    /**
     * Issues every child of a pack LPN one at a time when isAllSeqLpn is true and does nothing
     * otherwise. Each child, in the order the stock service returns, gets a new selected material
     * row, reruns the selection and scan checks, and is saved through saveByLpnForSeqLpn; their
     * final_lpn_qty values are summed into total_final_lpn_qty. Example: children of 100, 200 and
     * 50 give 350, and last_index y is set before the third. A child failing a check stops the
     * loop.
     */
    @Override
    @MasterTransactional
    public void saveByExtLpn(DataRow params) {
        if (this.isAllSeqLpn(params)) {
            // 包装流转卡下的子流转卡逐个点料
            DataTable mpMnMtrlDtTable = this.getMpMnMtrlDtTable(params);
            // 根据物料分组
            Map<String, List<DataRowImpl>> mtrlCodeColecctMap = mpMnMtrlDtTable.stream()
                    .collect(Collectors.groupingBy(row -> row.getString("mtrl_code")));
            // 子LPN数据集
            DataTable lpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
            // 排序后的lpn数据
            List<DataRow> bulkList = bsLpnStockService
                    .orderByRmaCodeAndBadAndBulkAndFifoForPackLpnStockData(lpnStockTable, params);
            BigDecimal totalFinalLpnQty = BigDecimal.ZERO;
            int index = 1;
            for (DataRow row : bulkList) {
                // 更新物料信息
                DataTable mpDataTable = params.getObject("wms_mn_mtrl_dt_table", DataTable.class);
                // The row returned by setNewSelectRowForPackLpn for this child replaces the
                // table's first row before checkStepSelectMtrlTable reads the table.
                DataRowImpl newSelRow = this.setNewSelectRowForPackLpn(row, mtrlCodeColecctMap, true);
                // 先移除已选中的行，再新增
                mpDataTable.remove(0);
                mpDataTable.add(newSelRow);
                this.checkStepSelectMtrlTable(params);
                // last_index is set to y only when the loop reaches the last child.
                if (index == bulkList.size()) {
                    params.setString("last_index", "y");
                }
                index++;
                // lpn_id and lpn are switched to the child before the checks, so the checks and
                // the save work on the child, not the pack.
                params.setString("lpn_id", row.getString("lpn_id"));
                params.setString("lpn", row.getString("lpn"));
                this.checkStepScanLpnCommon(params);
                this.saveByLpnForSeqLpn(params);
                totalFinalLpnQty = NumberUtils.add(totalFinalLpnQty, params.getNumeric("final_lpn_qty"));
            }
            // The pack table and the light-off keys, which each child's save overwrote, are
            // removed once all children are saved.
            params.remove("bs_lpn_stock_table");
            params.remove("light_off_lpn_id");
            params.remove("light_off_storeloc_code");
            params.remove("light_off_store_code");
            params.setNumeric("total_final_lpn_qty", totalFinalLpnQty);
        }
    }

    /**
     * Writes the issue of one LPN to the order: releases a dynamic TS, runs the MSD automatic
     * operation, splits the LPN when a part quantity was chosen, updates stock, creates the issue
     * record with its RC and SN data, updates the location, queue, transactions and order, and
     * fills final_* keys in params for the caller. The split happens before the stock row of the
     * issued LPN is read, and the option-flag times are read before any update and saved near the
     * end.
     */
    @Override
    @MasterTransactional
    public void saveByLpnForSeqLpn(DataRow params) {
        // Read before anything changes, and handed to saveBsMtrlOptFgDto as old_opt_times.
        long oldOptTimes = this.getMtrlOptFgOptTimes(params);

        DataRow comParams;
        comParams = DataRowImpl.create();
        comParams.setString("aorg_code", params.getString("org_code"));
        comParams.setString("alpn_id", params.getString("lpn_id"));
        // 释放台面自动生成动态TS
        wmsTsHdCustomService.releaseDynamicTsLpn(comParams);

        // Read before any split, so the light-off values describe the LPN as scanned.
        DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1);
        // MSD点料自动操作流转卡
        this.autoOperateMsdMtrl(params, oldBsLpnStockRow);
        params.setString("light_off_lpn_id", oldBsLpnStockRow.getString("lpn_id"));
        params.setString("light_off_storeloc_code", oldBsLpnStockRow.getString("storeloc_code"));
        params.setString("light_off_store_code", oldBsLpnStockRow.getString("store_code"));

        // Starts as the scanned LPN; a split replaces it with the id saveBySplitLpn returns, and
        // that LPN is the one issued below.
        String finalLpnId = params.getString("lpn_id");
        // The issued quantity defaults to old_lpn_qty. split_out_qty always splits. select_out_qty
        // splits only when it is not more than old_lpn_qty. Example: old 1000 and select 300 split
        // off 300 under a new LPN id; select 1200 issues the whole 1000. When both keys are
        // present only the split_out_qty split runs.
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
        if (params.existsAndNotNull("split_out_qty")) {
            finalOutQty = params.getNumeric("split_out_qty");
            finalLpnId = this.saveBySplitLpn(params, finalOutQty);
        }

        if (!params.existsAndNotNull("split_out_qty") && params.existsAndNotNull("select_out_qty")) {
            if (params.getNumeric("old_lpn_qty")
                    .compareTo(params.getNumeric("select_out_qty")) >= 0) {
                finalOutQty = params.getNumeric("select_out_qty");
                finalLpnId = this.saveBySplitLpn(params, finalOutQty);
            }
        }

        // Only non-blank values are copied, so keys absent or blank in params stay absent from
        // saveParams.
        DataRow saveParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params,
                saveParams,
                "org_code",
                "old_lpn_id",
                "old_lpn_qty",
                "ext_lpn",
                "new_lpn",
                "new_lpn_type",
                "pack_lpn_out_flag",
                "mn_code",
                "main_code",
                "phase_code",
                "sel_sku_code",
                "sel_lotno",
                "mo_code",
                "max_need_qty",
                "pl_code",
                "is_back_mo",
                "dosage",
                "last_index",
                "scan_lpn",
                "is_all_seq_lpn",
                "amn_out_by",
                "amn_out_date");
        // Adds the MES and source defaults and their required-field checks before the location and
        // order rows are attached.
        this.setThirdOrMesParams(params, saveParams);

        DataRow moMtrllocRow = this.getMoMtrllocData(params);
        saveParams.setObject("bs_mo_mtrlloc_row", moMtrllocRow);
        saveParams.setString("wp_code", moMtrllocRow.getString("wp_code"));
        // bs_mo is checked with saveParams, which by now holds the org_code and mo_code copied
        // from params.
        DataRow bsMoRow = checkHelper.checkData("bs_mo", saveParams, 1);
        saveParams.setObject("bs_mo_row", bsMoRow);
        // lpn_id now points at the issued LPN, so the stock row read next belongs to the split
        // part when a split happened.
        saveParams.setString("lpn_id", finalLpnId);
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1);
        saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));

        // When the issued LPN is not old_lpn_id, old_lpn_id and old_lpn_qty are repointed at the
        // issued LPN with its current stock quantity.
        if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
            saveParams.setString("old_lpn_id", finalLpnId);
            saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
        }
        // lpn_qty is the issued quantity; final_lpn_qty hands it back to the caller, and
        // saveByExtLpn sums it across children.
        saveParams.setNumeric("lpn_qty", finalOutQty);
        params.setNumeric("final_lpn_qty", finalOutQty);
        saveParams.setInt("doc_src_type", 3);
        saveParams.setInt("mn_src_type", 2);
        saveParams.setString("trx_type", "WMS0003");

        // 默认写投入队列
        String isWrqueue = "y";
        // is_wrqueue is y unless the request is not MES and the order's rcv_type is 2. Example:
        // is_mes n with rcv_type 2 gives n; is_mes y gives y whatever the rcv_type.
        if (params.existsAndNotEmpty("is_mes")
                && (("y").equals(params.getString("is_mes")))) {
            isWrqueue = "y";
        } else if (Integer.valueOf(2).equals(bsMoRow.getInt("rcv_type"))) {
            isWrqueue = "n";
        }
        saveParams.setString("is_wrqueue", isWrqueue);
        this.setIsOutQcAttr(saveParams);

        // Returning material is allowed only when the order has a phase_code and the allow-back
        // strategy value includes 1.
        saveParams.setString("is_allow_back", "n");
        String allowBackMtrlRangeValue = wmsStrategyService.getAllAllowBackMtrlRangeStrategy(
                saveParams,
                null,
                null);
        if (saveParams.existsAndNotEmpty("phase_code")
                && BsUtils.includeElement(allowBackMtrlRangeValue, 1)) {
            // 允许回供的物料范围包含1时，允许回供
            saveParams.setString("is_allow_back", "y");
        }

        // Stock is updated first; the issue record created next supplies the lpn_mp_stat copied
        // into saveParams and the row the RC and SN steps attach to.
        this.updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
        DataRow bsMnLpnRow = this.addBsMnLpnDto(saveParams, bsLpnStockRow);

        this.addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);
        saveParams.setInt("lpn_mp_stat", bsMnLpnRow.getInt("lpn_mp_stat"));
        this.addBsMnSnTreeList(bsMnLpnRow);
        // Updates the location for this issue; the returned row is merged into params for the
        // caller.
        DataRow fblCmpRow = wmsMoCommonService.updateBsMoMtrllocForFblCmpSmt(moMtrllocRow, bsMoRow);

        params.addAll(fblCmpRow);
        params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));

        // cur_mtrl_mp_stat is n while the row still needs more than this issue. Example: need 500
        // with 300 issued gives n; with 500 issued it gives y.
        if (params.getNumeric("max_need_qty")
                .compareTo(finalOutQty) > 0) {
            params.setObject("cur_mtrl_mp_stat", "n");
        } else {
            params.setObject("cur_mtrl_mp_stat", "y");
        }

        // lpn and lpn_id are taken from the issued stock row before the queue, transaction and log
        // records are written.
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        this.addBsQueueAndMtrlTranAndLogByMo(saveParams, bsMnLpnRow, bsMoRow, bsLpnStockRow);
        //删除蓝色区缺料提示信息
        deleteWmsHandAlarmData(moMtrllocRow);
        // Skipped when is_update_mo is n; setThirdOrMesParams defaults it to y.
        this.updateBsMoDtoAndDocLog(saveParams);
        // The SMT save hook sees saveParams after the order update and before the option-flag
        // save.
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsSaveForSmtApi(saveParams));
        saveParams.setObject("old_opt_times", oldOptTimes);
        this.saveBsMtrlOptFgDto(saveParams);
        saveParams.remove("stock_update_row");
        // Material details of the issued LPN are copied into final_* keys together with its lot,
        // SKU, device and position.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1);
        params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
        params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
        params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
        params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
        params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
        params.setString("final_dev_code", moMtrllocRow.getString("dev_code"));
        params.setString("final_pos_code", moMtrllocRow.getString("pos_code"));
    }

    private void updateBsMoDtoAndDocLog(DataRow saveParams) {
        // Only the exact value n skips the update; any other value lets it run.
        if (("n").equals(getStringOrDefaultBlank(saveParams, "is_update_mo"))) {
            return;
        }
        this.wmsMoCommonService.updateBsMoDtoAndDocLogForMp(saveParams);
    }

    /**
     * Deletes the alarm rows for the location: ids are selected under the alias old_hand_alarm_id,
     * and each selected row is passed to deleteTable. The query binds org_code, mo_code, dev_code,
     * sub_code, pos_code and main_code from the location row.
     */
    private void deleteWmsHandAlarmData(DataRow moMtrllocRow) {
        StringBuilder query = new StringBuilder();
        query.append("select hand_alarm_id as old_hand_alarm_id from wms_hand_alarm\n");
        query.append("where org_code=:org_code and mo_code=:mo_code\n");
        query.append(
                "and dev_code=:dev_code and sub_code=:sub_code\n");
        query.append(
                "and pos_code=:pos_code and main_code=:main_code\n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), moMtrllocRow);
        if (dataTable.isNotEmpty()) {
            dataTable.forEach(row -> {
                masterDaoHelper.deleteTable(
                        "wms_hand_alarm",
                        row);
            });
        }

    }

    /**
     * Fills the MES and source fields of saveParams. Defaults come first: is_update_mo y, is_mes
     * n, mes_is_rcv n, evt_code EVT_WMS00028, and mes_mn_out_way 1 and opt_src_type 23 when params
     * has no value; the later copy then puts back any non-blank value from params. With is_mes y,
     * mes_is_rcv, mes_old_mn_inc and mes_mp_stat_t are required, the QC by and date when
     * mes_out_qc_stat is set, and the receive by and date when mes_is_rcv is y.
     */
    private void setThirdOrMesParams(DataRow params, DataRow saveParams) {
        setPdaDataToSaveParams(params,
                saveParams);

        saveParams.setString("is_update_mo", DataRowUtils.getStringOrDef(
                params,
                "is_update_mo",
                "y"));
        saveParams.setString("is_mes", DataRowUtils.getStringOrDef(
                params,
                "is_mes",
                "n"));
        saveParams.setString("mes_is_rcv", DataRowUtils.getStringOrDef(
                params,
                "mes_is_rcv",
                "n"));
        // mes_is_wrqueue is set to y only when mes_is_rcv resolved to y; the copy below can still
        // set it from params.
        if (("y").equals(saveParams.getString("mes_is_rcv"))) {
            saveParams.setString("mes_is_wrqueue", "y");
        }
        if (params.notExistsOrIsNull("mes_mn_out_way")) {
            saveParams.setInt("mes_mn_out_way", 1);
        }
        if (params.notExistsOrIsNull("opt_src_type")) {
            saveParams.setInt("opt_src_type", 23);
        }
        saveParams.setString("evt_code", DataRowUtils.getStringOrDef(
                params,
                "evt_code",
                "EVT_WMS00028"));
        BsUtils.copyNotBlankValue(params,
                saveParams,
                "is_update_mo",
                "is_mes",
                "mes_is_rcv",
                "mes_is_wrqueue",
                "mes_mn_out_way",
                "mes_old_mn_inc",
                "opt_src_type",
                "evt_code",
                "mes_mp_stat_t",
                "mes_out_qc_stat",
                "mes_out_qc_code",
                "mes_out_qc_by",
                "mes_out_qc_date",
                "mes_rcv_by",
                "mes_rcv_date");
        if (("y").equals(saveParams.getString("is_mes"))) {
            checkHelper
                    .checkParams(saveParams, new String[]{"mes_is_rcv", "mes_old_mn_inc", "mes_mp_stat_t"},
                            3);
            if (saveParams.existsAndNotNull("mes_out_qc_stat")) {
                checkHelper.checkParams(saveParams, new String[]{"mes_out_qc_by", "mes_out_qc_date"}, 3);
                // A missing mes_out_qc_code is filled through getStringOrDefaultBlank from params.
                if (saveParams.notExists("mes_out_qc_code")) {
                    saveParams.setString("mes_out_qc_code",
                            getStringOrDefaultBlank(
                                    params,
                                    "mes_out_qc_code"));
                }
            }
            if (("y").equals(saveParams.getString("mes_is_rcv"))) {
                checkHelper.checkParams(saveParams, new String[]{"mes_rcv_by", "mes_rcv_date"}, 3);
            }
        }
    }

    /**
     * Writes the queue and virtual-store update, then the material and location transactions, then
     * the log, all for the issued quantity. Stock fields are added to queueParams only after
     * updateMoQueueAndVmStoreTran runs, so that call sees just the copied keys, out_qty and
     * is_write_vm_and_over.
     */
    private void addBsQueueAndMtrlTranAndLogByMo(DataRow saveParams, DataRow bsMnLpnRow,
                                                 DataRow bsMoRow, DataRow bsLpnStockRow) {
        DataRow queueParams = CaseSensitiveDataRowImpl.create();
        BsUtils.copyNotBlankValue(saveParams,
                queueParams,
                "is_wrqueue",
                "org_code",
                "main_code",
                "opt_src_type",
                "evt_code",
                "trx_type",
                "mo_code",
                "lpn_id",
                "wp_code");
        queueParams.setNumeric("out_qty", saveParams.getNumeric("lpn_qty"));
        queueParams.setString("is_write_vm_and_over", "y");
        this.wmsMoQueueAndVmStoreService.updateMoQueueAndVmStoreTran(queueParams);
        queueParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        queueParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        queueParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        queueParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        queueParams.setString("store_code",
                bsLpnStockRow.getString("store_code"));
        queueParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        queueParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        queueParams.setObject("qlty_stat",
                bsLpnStockRow.getObject("qlty_stat"));
        queueParams.setObject("storeloc_code",
                bsLpnStockRow.getObject("storeloc_code"));
        this.wmsMnMpQueueService.addBsMtrlTranDtoByMo(queueParams);
        this.wmsMnMpQueueService.addBsStorelocTranDtoByMo(queueParams);
        this.addBsLogDtoByMo(saveParams, bsMnLpnRow);
    }

    /**
     * 合并物料总需求数量
     *
     * @param params
     * @param moMnMtrlDtList
     */
    protected void calcMergeTnQtysForMoGrp(DataRow params, List<DataRow> moMnMtrlDtList) {
        // Computes the total need of each order and main code including the other orders it may
        // merge with. Rows are split into the current order and the rest, screened for
        // mergeability, and totals are kept in the shared relation row from
        // getMnMtrlRelationDataRow. Non-mergeable rows get merge_tn_qty_s set to their own total;
        // mergeable rows accumulate others' totals under their merge key, by material and SKU when
        // isPointMtrlNeed is true, otherwise by order and main code. Example: current need 100
        // plus another order's 40 for the same material and SKU gives 140.
        logger.debug("合并物料总需求start。");
        boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);
        // 根据工单进行分类分组。当前工单和其他工单。
        List<DataRow> curMoMnMtrlList = new ArrayList<>();
        List<DataRow> otherMoMnMtrlList = new ArrayList<>();
        // params must carry mo_code, since rows are split on it.
        this.groupByMoMnMtrlList(params, moMnMtrlDtList, curMoMnMtrlList, otherMoMnMtrlList);
        // 其它工单可合并的需求列表
        DataRow otherMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        // Filled by the two screening methods with markers and with lists of rows or order+main
        // keys that the merge loop below reads.
        DataRow otherMoMtrlSkuMergeRow = CaseSensitiveDataRowImpl.create();
        DataRow curMoCanMergeDataRow = CaseSensitiveDataRowImpl.create();
        // 根据合并规则筛选其它工单可合并的需求
        this.screenOtherMoCanMergeMnMtrlList(params, otherMoMnMtrlList, otherMoCanMergeDataRow, otherMoMtrlSkuMergeRow);
        this.screenCurMoCanMergeMnMtrlList(params,
                curMoMnMtrlList,
                curMoCanMergeDataRow,
                otherMoMtrlSkuMergeRow,
                otherMoCanMergeDataRow);
        // 当前工单不合并要计算合并需求的集合
        List<DataRow> notMergeList = new ArrayList<>();
        // 当前工单可合并要计算合并需求的集合
        List<DataRow> mergeList = new ArrayList<>();
        // A row is mergeable when the current-order screen marked its global_id.
        curMoMnMtrlList.forEach(row -> {
            if (curMoCanMergeDataRow.exists(row.getString("global_id"))) {
                mergeList.add(row);
            } else {
                notMergeList.add(row);
            }
        });
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);

        // 点料需求时按 工单+主料+物料+SKU 计算合并数据
        boolean isCalcWholeData = isPointMtrlNeed && this.isCalcWholeData();
        // The material+SKU figures are computed first, and only when point need and
        // isCalcWholeData both hold.
        if (isCalcWholeData) {
            calcWholeData(params, notMergeList, mergeList, otherMoCanMergeDataRow);
        }

        // 不可合并的需求，merge_tn_qty_s 就是自己
        notMergeList.forEach(row -> {
            String moMainQtyKey = this.getKey(row, new String[]{"mn_code", "main_code"});
            BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(moMainQtyKey);
            String moMainMergeQtyKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "merge_tn_qty_s");
            // A total already stored under the merge key is reused; otherwise the row's own total
            // is stored there, so later rows with the same order and main code reuse it.
            if (mnMtrlRelDataRow.existsAndNotNull(moMainMergeQtyKey)) {
                row.setNumeric("merge_tn_qty_s", mnMtrlRelDataRow.getNumeric(moMainMergeQtyKey));
                logger.debug("已合并工单：{} ，主料：{} ，总需求数：{}",
                        row.getString("mo_code"),
                        row.getString("main_code"),
                        mnMtrlRelDataRow.getNumeric(moMainMergeQtyKey));
            } else {
                mnMtrlRelDataRow.setNumeric(moMainMergeQtyKey, moMainTnQtys);
                row.setNumeric("merge_tn_qty_s", moMainTnQtys);
                logger.debug("不可合并的物料总需求数，工单：{}，主料：{}。", row.getString("mn_code"), row.getString("main_code"));
            }
        });

        // Remembers which current order+main and other order+main pairs were already added, so
        // each pair is counted once.
        DataRow mnMtrlQtyRow = CaseSensitiveDataRowImpl.create();
        // 当前工单可合并的需求，存储合并的需求数
        mergeList.forEach(row -> {
            String curMoMainKey = this.getKey(row, new String[]{"mo_code", "main_code"});
            String moMainQtyExistsKey = this.getKey(row, new String[]{"mo_code", "main_code"}, "merge_tn_qty_s");
            BigDecimal moMainTnQtys = mnMtrlRelDataRow.getNumeric(curMoMainKey);
            // An existing merge key is kept as it is, and only with point need does the row go on
            // to add other orders' material+SKU totals. Without a key, the first row of an
            // order+main seeds it with its own total.
            if (mnMtrlRelDataRow.existsAndNotNull(moMainQtyExistsKey)) {
                logger.debug("已合并工单：{} ，主料：{} ，总需求数：{}",
                        row.getString("mo_code"),
                        row.getString("main_code"),
                        mnMtrlRelDataRow.getNumeric(moMainQtyExistsKey));
                if (!isPointMtrlNeed) {
                    return;
                }
            } else {
                // 当前工单的总需求直接赋值到合并的需求
                logger.debug("当前工单：{} ，主料：{} ，总需求数：{}", row.getString("mo_code"), row.getString("main_code"),
                        moMainTnQtys);
                this.addQtyToRow(mnMtrlRelDataRow, moMainQtyExistsKey, moMainTnQtys);
            }

            if (isPointMtrlNeed) {
                String mtrlSkuMergeKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"});
                // 若存在其它工单可合并的物料 + SKU ，则需要累加需求数到当前工单
                if (otherMoCanMergeDataRow.existsAndNotNull(mtrlSkuMergeKey)) {
                    // Adds each other order's total for this material and SKU to the current
                    // order+main merge key. Example: 100 for the current main plus 40 and 25 from
                    // two other orders gives 165.
                    List<DataRow> otherMoMtrlSkuMnMtrlList = (List<DataRow>) otherMoCanMergeDataRow.getObject(
                            mtrlSkuMergeKey,
                            List.class);
                    if (!otherMoMtrlSkuMnMtrlList.isEmpty()) {
                        otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
                            String otherMoMtrlSkuMnQtyKey = this
                                    .getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                            BigDecimal otherMoMtrlSkuMnQty = mnMtrlRelDataRow.getNumeric(otherMoMtrlSkuMnQtyKey);
                            this.addQtyToRow(mnMtrlRelDataRow, moMainQtyExistsKey, otherMoMtrlSkuMnQty);
                            logger.debug(
                                    "合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，总需求数：{}",
                                    otherRow.getString("mo_code"),
                                    otherRow.getString("main_code"),
                                    otherRow.getString("mtrl_code"),
                                    otherRow.getString("sku_code"),
                                    otherMoMtrlSkuMnQty);
                        });
                    }
                }
            } else {
                // Without point need, the other order+main keys that screenCurMoCanMergeMnMtrlList
                // listed under cur_mo_merge are added once each.
                String curMoMainCanMergeKey = this.getKey(row, new String[]{"mo_code", "main_code"}, "cur_mo_merge");
                if (otherMoCanMergeDataRow.existsAndNotNull(curMoMainCanMergeKey)) {
                    List<String> otherMoMainStrs = new ArrayList<>();
                    if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                        otherMoMainStrs = (List<String>) otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey,
                                List.class);
                    }
                    for (String otherMoMainStr : otherMoMainStrs) {
                        String curMainMergeOtherMoMainStr = this.getKey(row, new String[]{"mo_code", "main_code"})
                                + otherMoMainStr;
                        if (mnMtrlQtyRow.existsAndNotEmpty(curMainMergeOtherMoMainStr)) {
                            return;
                        }
                        BigDecimal otherMoMainMnQty = mnMtrlRelDataRow.getNumeric(otherMoMainStr);
                        this.addQtyToRow(mnMtrlRelDataRow, moMainQtyExistsKey, otherMoMainMnQty);
                        logger.debug("合并工单：主料：{} ，总需求数：{}", otherMoMainStr, otherMoMainMnQty);
                        mnMtrlQtyRow.setString(curMainMergeOtherMoMainStr, "y");
                    }
                }
            }
        });

        logger.debug("合并物料总需求end。");
    }

    /**
     * 按 工单+主料+物料+SKU 计算合并的需求数和备料数
     *
     * @param params
     * @param notMergeList
     * @param mergeList
     * @param otherMoCanMergeDataRow
     */
    private void calcWholeData(DataRow params, List<DataRow> notMergeList, List<DataRow> mergeList, DataRow otherMoCanMergeDataRow) {
        // Computes merge_whole_mn_qty and merge_whole_out_qty per order, main code, material and
        // SKU from the need and issued relation rows. Non-mergeable rows take their own figures.
        // For a mergeable row the own figures and those of every other order sharing its material
        // and SKU are summed, and the sum is written under each partner's keys too. Example:
        // current need 100 issued 30 and partner need 40 issued 10 leave both keys holding 140 and
        // 40.
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);

        // 不可合并的需求，merge_whole_mn_qty 就是自己
        notMergeList.forEach(row -> {
            String moMainMtrlSkuQtyKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            BigDecimal moMainMtrlSkuTnQtys = this.getNumberOrDefaultZero(mnMtrlRelDataRow, moMainMtrlSkuQtyKey);
            BigDecimal moMainMtrlSkuOutQtys = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);
            String moMainMtrlSkuMergeQtyKey = this.getKey(row,
                    new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"}, "merge_whole_mn_qty");
            String moMainMtrlSkuMergOutQtyKey = this
                    .getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"}, "merge_whole_out_qty");
            // A figure already stored under the merge key is reused; otherwise the row's own
            // figures are stored both there and on the row.
            if (mnMtrlRelDataRow.existsAndNotNull(moMainMtrlSkuMergeQtyKey)) {
                row.setNumeric("merge_whole_mn_qty", mnMtrlRelDataRow.getNumeric(moMainMtrlSkuMergeQtyKey));
                row.setNumeric("merge_whole_out_qty", moMtrlOutRelDataRow.getNumeric(moMainMtrlSkuMergOutQtyKey));
                logger.debug(
                        "wmsp0021=1，已合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，需求数：{}，备料数：{}",
                        row.getString("mo_code"),
                        row.getString("main_code"),
                        row.getString("mtrl_code"),
                        row.getString("sku_code"),
                        mnMtrlRelDataRow.getNumeric(moMainMtrlSkuMergeQtyKey),
                        moMtrlOutRelDataRow.getNumeric(moMainMtrlSkuMergOutQtyKey));
            } else {
                mnMtrlRelDataRow.setNumeric(moMainMtrlSkuMergeQtyKey, moMainMtrlSkuTnQtys);
                moMtrlOutRelDataRow.setNumeric(moMainMtrlSkuMergOutQtyKey, moMainMtrlSkuOutQtys);
                row.setNumeric("merge_whole_mn_qty", moMainMtrlSkuTnQtys);
                row.setNumeric("merge_whole_out_qty", moMainMtrlSkuOutQtys);
                logger.debug(
                        "wmsp0021=1，不可合并的物料需求数，工单：{} ，主料：{} ，物料：{} ，SKU：{}",
                        row.getString("mo_code"),
                        row.getString("main_code"),
                        row.getString("mtrl_code"),
                        row.getString("sku_code"));
            }
        });

        // 当前工单可合并的需求和其它工单可合并的，存储合并的需求数
        mergeList.forEach(row -> {
            String moMainMtrlSkuQtyKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"});
            BigDecimal moMainMtrlSkuTnQtys = this.getNumberOrDefaultZero(mnMtrlRelDataRow, moMainMtrlSkuQtyKey);
            BigDecimal moMainMtrlSkuOutQtys = this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuQtyKey);

            String moMainMtrlSkuMergeQtyKey = this.getKey(row,
                    new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"}, "merge_whole_mn_qty");
            String moMainMtrlSkuMergOutQtyKey = this
                    .getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"}, "merge_whole_out_qty");

            // Stops for a row whose merge key is already set, so a group is summed once.
            if (mnMtrlRelDataRow.existsAndNotNull(moMainMtrlSkuMergeQtyKey)) {
                logger.debug(
                        "wmsp0021=1，已合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，需求数：{}，备料数：{}",
                        row.getString("mo_code"),
                        row.getString("main_code"),
                        row.getString("mtrl_code"),
                        row.getString("sku_code"),
                        mnMtrlRelDataRow.getNumeric(moMainMtrlSkuMergeQtyKey),
                        moMtrlOutRelDataRow.getNumeric(moMainMtrlSkuMergOutQtyKey));
                return;
            } else {
                // 当前工单的需求数和备料数直接累加到合并的需求数和备料数
                logger.debug(
                        "wmsp0021=1，当前工单：{} ，主料：{} ，物料：{} ，SKU：{} ，需求数：{}，备料数：{}",
                        row.getString("mo_code"),
                        row.getString("main_code"),
                        row.getString("mtrl_code"),
                        row.getString("sku_code"),
                        moMainMtrlSkuTnQtys,
                        moMainMtrlSkuOutQtys);
                this.addQtyToRow(mnMtrlRelDataRow, moMainMtrlSkuMergeQtyKey, moMainMtrlSkuTnQtys);
                this.addQtyToRow(moMtrlOutRelDataRow, moMainMtrlSkuMergOutQtyKey, moMainMtrlSkuOutQtys);
            }

            // A row with no mergeable partners for its material and SKU keeps only its own
            // figures.
            String mtrlSkuMergeKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"});
            // 若存在其它工单可合并的物料 + SKU ，则需要累加需求数到当前工单
            if (!otherMoCanMergeDataRow.existsAndNotNull(mtrlSkuMergeKey)) {
                return;
            }
            List<DataRow> otherMoMtrlSkuMnMtrlList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey,
                    List.class);
            if (otherMoMtrlSkuMnMtrlList.isEmpty()) {
                return;
            }
            otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
                String otherMoMtrlSkuMnQtyKey = this
                        .getKey(otherRow, new String[]{"mo_code", "main_code", "mtrl_code", "sku_code"});
                BigDecimal otherMoMtrlSkuMnQty = this.getNumberOrDefaultZero(mnMtrlRelDataRow, otherMoMtrlSkuMnQtyKey);
                BigDecimal otherMoMtrlSkuOutQty = this.getNumberOrDefaultZero(moMtrlOutRelDataRow,
                        otherMoMtrlSkuMnQtyKey);
                this.addQtyToRow(mnMtrlRelDataRow, moMainMtrlSkuMergeQtyKey, otherMoMtrlSkuMnQty);
                this.addQtyToRow(moMtrlOutRelDataRow, moMainMtrlSkuMergOutQtyKey, otherMoMtrlSkuOutQty);
                logger.debug(
                        "wmsp0021=1，合并工单：{} ，主料：{} ，物料：{} ，SKU：{} ，需求数：{}，备料数：{}",
                        otherRow.getString("mo_code"),
                        otherRow.getString("main_code"),
                        otherRow.getString("mtrl_code"),
                        otherRow.getString("sku_code"),
                        otherMoMtrlSkuMnQty,
                        otherMoMtrlSkuOutQty);
            });

            // 处理合并的需求数到对应要合并的工单主料中
            BigDecimal thisTotalMnQty = getNumberOrDefaultZero(mnMtrlRelDataRow, moMainMtrlSkuMergeQtyKey);
            // The summed totals are copied to each partner's merge keys, so every member of the
            // group holds the same figures.
            BigDecimal thisTotalOutQty = getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlSkuMergOutQtyKey);
            otherMoMtrlSkuMnMtrlList.forEach(otherRow -> {
                String otherMoMainMtrlSkuMergeQtyKey = this
                        .getKey(otherRow, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"},
                                "merge_whole_mn_qty");
                String otherMoMainMtrlSkuMergOutQtyKey = this
                        .getKey(otherRow, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code"},
                                "merge_whole_out_qty");
                mnMtrlRelDataRow.setNumeric(otherMoMainMtrlSkuMergeQtyKey, thisTotalMnQty);
                moMtrlOutRelDataRow.setNumeric(otherMoMainMtrlSkuMergOutQtyKey, thisTotalOutQty);
                logger.debug(
                        "wmsp0021=1，赋值已合并工单：{} ，主料：{} ，物料：{} ，SKU：{}，需求数：{}，备料数：{}",
                        otherRow.getString("mo_code"),
                        otherRow.getString("main_code"),
                        otherRow.getString("mtrl_code"),
                        otherRow.getString("sku_code"),
                        thisTotalMnQty,
                        thisTotalOutQty);
            });
        });
    }

    /**
     * Splits rows by whether their mo_code equals the one in params; each row must carry a
     * non-null mo_code.
     */
    protected void groupByMoMnMtrlList(DataRow params, List<DataRow> moMnMtrlDtList, List<DataRow> curMoMnMtrlList,
                                       List<DataRow> otherMoMnMtrlList) {
        moMnMtrlDtList.forEach(row -> {
            // 将 mo_code 等于 params.getString("mo_code") 的数据放到 curMoMnMtrlList 中，其他的放到 otherMoMnMtrlList 中
            if (row.getString("mo_code").equals(params.getString("mo_code"))) {
                curMoMnMtrlList.add(row);
            } else {
                otherMoMnMtrlList.add(row);
            }
        });
    }

    /**
     * Screens the other orders' demand rows for merging. A row is skipped when its order+main is
     * flagged not_merge, when its mtrl_spcl is 4 or 5 and its order's bom side is not 0, when
     * mpwork_sku_row holds its order+material+SKU, or, with point need, when its order+main group
     * lists more than one material. Surviving rows are indexed for the current-order screen and
     * appended to mo_mn_mtrl_can_merge_list, which must already be a list in params, as
     * mpwork_sku_row must be present.
     */
    protected void screenOtherMoCanMergeMnMtrlList(DataRow params, List<DataRow> otherMoMnMtrlList,
                                                   DataRow otherMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow) {
        boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        logger.debug("其它工单过滤可合并数据，start.");
        // 其它工单可合并的需求
        otherMoMnMtrlList.stream().forEach(row -> {
            String moMainNotMergeKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if (("y").equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                // 需求表明确标识物料不合并
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            // PCB、辅材类型，如果不是工单整体，则不允许合并
            if ((Integer.valueOf(4).equals(row.getInt("mtrl_spcl"))
                    || Integer.valueOf(5).equals(row.getInt("mtrl_spcl")))
                    && !this.isEqualsBomSide(params,
                    row.getString("mo_code"),
                    0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                return;
            }

            // 合并不允许包含前加工
            String mpworkSkuDataKey = this.getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}",
                        row.getString("mtrl_code"),
                        row.getString("sku_code"),
                        CoreUtils.objectToJson(row));
                return;
            }

            // 不允许主替料关系
            if (isPointMtrlNeed) {
                // More than one material code in the mtrl_grp list of the order+main means a
                // main/substitute group, which is skipped; a missing list counts as none.
                String moMtrlGrpKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = (List<String>) mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    return;
                }

                // 点料时保存物料 + SKU
                String mtrlSkuMergeKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"});
                // 其它工单 物料 + SKU 是否可以合并
                otherMoMtrlSkuMergeRow.setString(mtrlSkuMergeKey, "y");
                // 当前物料 + SKU 与其它工单可合并的需求
                List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
                // With point need, rows are grouped by material+SKU, and the same key is marked y
                // in otherMoMtrlSkuMergeRow for the current-order screen.
                if (otherMoCanMergeDataRow.exists(mtrlSkuMergeKey)) {
                    otherMoMtrlSkuMnMtrlList = (List<DataRow>) otherMoCanMergeDataRow.getObject(mtrlSkuMergeKey,
                            List.class);
                }
                otherMoMtrlSkuMnMtrlList.add(row);
                otherMoCanMergeDataRow.setObject(mtrlSkuMergeKey, otherMoMtrlSkuMnMtrlList);
            } else {
                // 保存物料 + SKU
                String mtrlSkuToMainKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                // Without point need, otherMoMtrlSkuMergeRow maps material+SKU plus main to the
                // distinct other order+main keys, and otherMoCanMergeDataRow collects the rows
                // under each order+main key.
                String moMainKey = this.getKey(row, new String[]{"mo_code", "main_code"});
                // 物料 + SKU 对应的工单 + 主料列表
                List<String> moMainList = new ArrayList<>();

                // 有值则取出，没有则新建
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    moMainList = (List<String>) otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey, List.class);
                } else {
                    otherMoMtrlSkuMergeRow.setObject(mtrlSkuToMainKey, moMainList);
                }

                // 存储工单+主料关系
                if (!moMainList.contains(moMainKey)) {
                    moMainList.add(moMainKey);
                }

                // 其它工单 工单 + 主料 是否可以合并
                List<DataRow> otherMoMtrlSkuMnMtrlList = new ArrayList<>();
                if (otherMoCanMergeDataRow.exists(moMainKey)) {
                    otherMoMtrlSkuMnMtrlList = (List<DataRow>) otherMoCanMergeDataRow.getObject(moMainKey, List.class);
                }
                otherMoMtrlSkuMnMtrlList.add(row);
                otherMoCanMergeDataRow.setObject(moMainKey, otherMoMtrlSkuMnMtrlList);
            }

            List<DataRow> moMnMtrlCanMergeList = (List<DataRow>) params
                    .getObject("mo_mn_mtrl_can_merge_list", List.class);
            moMnMtrlCanMergeList.add(row);
        });
        logger.debug("其它工单过滤可合并数据，end.");
    }

    /**
     * Applies the same skip rules to the current order's rows. With point need a row also needs an
     * other-order row with the same material and SKU. Without it, each other order+main sharing
     * the row's material and SKU is listed once under the row's cur_mo_merge key, and the row is
     * marked mergeable even when no such order exists. Marked rows are recorded by global_id and
     * added to mo_mn_mtrl_can_merge_list.
     */
    protected void screenCurMoCanMergeMnMtrlList(DataRow params, List<DataRow> curMoMnMtrlList,
                                                 DataRow curMoCanMergeDataRow, DataRow otherMoMtrlSkuMergeRow, DataRow otherMoCanMergeDataRow) {
        boolean isPointMtrlNeed = this.wmsStrategyService.isPointMtrlNeed(params);
        DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        // Tracks the current+other order+main pairs already listed, so each pair is added once.
        DataRow existsMergeRow = CaseSensitiveDataRowImpl.create();
        logger.debug("当前工单过滤可合并数据，start.");
        DataRow mpworkSkuDataRow = params.getObject("mpwork_sku_row", DataRow.class);
        for (DataRow row : curMoMnMtrlList) {
            String moMainNotMergeKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "not_merge");
            if (("y").equals(getStringOrDefaultBlank(mnMtrlRelDataRow, moMainNotMergeKey))) {
                // 需求表明确标识物料不合并
                logger.debug("不合并：需求表明确标识物料不合并,data:{}", CoreUtils.objectToJson(row));
                continue;
            }

            // PCB、辅材类型，如果不是工单整体，则不允许合并
            if ((Integer.valueOf(4).equals(row.getInt("mtrl_spcl"))
                    || Integer.valueOf(5).equals(row.getInt("mtrl_spcl")))
                    && !this.isEqualsBomSide(params,
                    row.getString("mo_code"),
                    0)) {
                logger.debug("不合并：物料特殊分类为【PCB】、【辅材】且工单生产板面非【整体】,data:{}", CoreUtils.objectToJson(row));
                continue;
            }

            // 合并不允许包含前加工
            String mpworkSkuDataKey = this.getKey(row, new String[]{"mo_code", "mtrl_code", "sku_code"});
            if (mpworkSkuDataRow.exists(mpworkSkuDataKey)) {
                logger.debug("不合并：物料：{}，SKU：{} 类型包含前加工,data:{}",
                        row.getString("mtrl_code"),
                        row.getString("sku_code"),
                        CoreUtils.objectToJson(row));
                continue;
            }

            // 不允许主替料关系
            if (isPointMtrlNeed) {
                String moMtrlGrpKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "mtrl_grp");
                List<String> mtrlCodes = new ArrayList<>();
                if (mnMtrlRelDataRow.exists(moMtrlGrpKey)) {
                    mtrlCodes = (List<String>) mnMtrlRelDataRow.getObject(moMtrlGrpKey, List.class);
                }
                if (mtrlCodes.size() > 1) {
                    logger.debug("不合并：存在主替料关系,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }

                // 点料时保存物料 + SKU
                String mtrlSkuMergeKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"});
                // 当前工单是否可以合并
                if (!otherMoMtrlSkuMergeRow.exists(mtrlSkuMergeKey)) {
                    logger.debug("不合并：其它工单不存在符合条件的物料 + SKU,data:{}", CoreUtils.objectToJson(row));
                    continue;
                }
            } else {
                String mtrlSkuToMainKey = this.getKey(row, new String[]{"mtrl_code", "sku_code"}, "main");
                if (otherMoMtrlSkuMergeRow.exists(mtrlSkuToMainKey)) {
                    List<String> moMainList = (List<String>) otherMoMtrlSkuMergeRow.getObject(mtrlSkuToMainKey,
                            List.class);
                    for (String moMainStr : moMainList) {
                        String curMainMergeMoMainStr = this.getKey(row, new String[]{"mo_code", "main_code"})
                                + moMainStr;
                        if (existsMergeRow.notExists(curMainMergeMoMainStr)) {
                            // 当前工单 + 主料 + 与其它工单 + 主料 可以合并
                            String curMoMainCanMergeKey = this.getKey(row, new String[]{"mo_code", "main_code"},
                                    "cur_mo_merge");
                            // 自己下面所有的可合并的工单+主料
                            List<String> otherMoMainStrs = new ArrayList<>();
                            if (otherMoCanMergeDataRow.exists(curMoMainCanMergeKey)) {
                                otherMoMainStrs = (List<String>) otherMoCanMergeDataRow.getObject(curMoMainCanMergeKey,
                                        List.class);
                            }
                            otherMoMainStrs.add(moMainStr);
                            otherMoCanMergeDataRow.setObject(curMoMainCanMergeKey, otherMoMainStrs);
                            existsMergeRow.setString(curMainMergeMoMainStr, "y");
                        }
                    }
                }
            }
            // 当前工单可合并的需求
            curMoCanMergeDataRow.setString(row.getString("global_id"), "y");
            List<DataRow> moMnMtrlCanMergeList = (List<DataRow>) params
                    .getObject("mo_mn_mtrl_can_merge_list", List.class);
            moMnMtrlCanMergeList.add(row);
        }
        logger.debug("当前工单过滤可合并数据，end.");
    }

    /**
     * 判断工单的生产板面是否为指定板面
     *
     * @param params
     * @param moCode
     * @param bomSide 板面
     */
    protected boolean isEqualsBomSide(DataRow params, String moCode, int bomSide) {
        // bom_side_row in params maps each mo_code to its bom side, and the order's value is
        // compared with the requested side.
        DataRow bomSideRow = params.getObject("bom_side_row", DataRow.class);
        if (bomSide == bomSideRow.getInt(moCode)) {
            return true;
        }
        return false;
    }

    /**
     * Finds the next order on the same production line whose init_pbdate is strictly later than
     * the current order's, trying candidates in date order. A candidate that fails the selection
     * check or the material-table lookup is logged and skipped. Without confirm_next_mo, or with
     * it set to n, the first candidate passing the selection check raises a confirmation built
     * from confirmCode; once confirmed, the first candidate with a non-empty material table is
     * returned. Returns null when none qualifies.
     */
    @Override
    public String getMoGrpNextMo(DataRow params, String confirmCode) {
        DataRow bsMoRow = checkHelper.checkData("bs_mo", params, 1);
        Date initPbdate = bsMoRow.getDate("init_pbdate");
        StringBuilder query = new StringBuilder();
        // The query selects from temp_mo, which addTempQuerySql writes into the builder first.
        addTempQuerySql(params, query);
        query.append("select temp_mo.mo_code,temp_mo.init_pbdate from temp_mo \n");
        query.append(
                "left join bs_mo_sched on bs_mo_sched.org_code =temp_mo.org_code and bs_mo_sched.mo_code =temp_mo.mo_code \n");
        query.append(
                "where temp_mo.org_code =:org_code and temp_mo.is_prochk ='y' and temp_mo.mo_stat <>4 \n");
        query.append("and temp_mo.is_cancel ='n' and temp_mo.is_over ='n'\n");
        // Orders of type 0, 1 or 2 must have include_pos equal to 1; other types pass this
        // condition.
        query.append(
                "and 1=(case when temp_mo.mo_type in (0,1,2) then temp_mo.include_pos else 1 end)\n");
        query.append("and bs_mo_sched.pl_code=:pl_code\n");
        query.append("order by temp_mo.init_pbdate \n");
        DataTable dataTable = masterDaoHelper.select(query.toString(), params);

        for (DataRowImpl row : dataTable.getRows()) {
            // The current order and orders with the same or an earlier init_pbdate are passed
            // over.
            if (!row.getString("mo_code")
                    .equals(bsMoRow.getString("mo_code"))) {
                if (row.getDate("init_pbdate")
                        .after(initPbdate)) {
                    DataRow checkParams = DataRowImpl.create();
                    // Candidate check parameters start from params and then take the candidate's
                    // mo_code.
                    BsUtils.setColumnCodeAndValueFromRowOrOld(
                            checkParams,
                            params,
                            "org_code",
                            "pl_code",
                            "mo_code",
                            "show_mtrl_mp_stat",
                            "dev_code",
                            "sub_code",
                            "store_code",
                            "storesub_code",
                            "ob_rute",
                            "is_rework_mp");
                    BsUtils.copyNotBlankValue(params,
                            checkParams,
                            "mo_show_model",
                            "mo_grp");
                    checkParams.setString("mo_code", row.getString("mo_code"));
                    // Reuses the order selection check; any exception marks the candidate unusable
                    // instead of failing the search.
                    try {
                        this.checkStepSelectMoCodeForMo(checkParams);

                    } catch (Exception e) {
                        logger.error(e.getMessage(), e);
                        continue;
                    }

                    // True only when confirm_next_mo is present, non-empty and not n.
                    if (!params.notExistsOrIsEmpty("confirm_next_mo")
                            && !"n".equals(params.getString("confirm_next_mo"))) {

                        // Fills the order attributes getMpMnMtrlDtTable needs from the candidate's
                        // bs_mo row.
                        DataRow newMoRow = checkHelper.checkData("bs_mo", checkParams, 1);
                        checkParams.setString("phase_code", newMoRow.getString("phase_code"));
                        checkParams.setString("mn_code", newMoRow.getString("mo_code"));
                        checkParams.setString("ref_code", newMoRow.getString("mo_code"));
                        checkParams.setString("mo_grp", newMoRow.getString("mo_grp"));
                        checkParams.setString("is_complex_mo", newMoRow.getString("is_complex_mo"));
                        checkParams.setString("cust_code",
                                getStringOrDefaultBlank(newMoRow, "cust_code"));
                        checkParams.setString("prod_code",
                                getStringOrDefaultBlank(newMoRow, "prod_code"));
                        checkParams.setString("sup_code",
                                getStringOrDefaultBlank(newMoRow, "sup_code"));
                        checkParams.setInt("mo_omtrl_type", newMoRow.getInt("mo_omtrl_type"));
                        checkParams.setInt("mo_type", newMoRow.getInt("mo_type"));
                        checkParams.setInt("fl_rule", newMoRow.getInt("fl_rule"));
                        try {
                            DataTable mpDataTable = this.getMpMnMtrlDtTable(checkParams);
                            // Only a candidate with material rows to issue is returned; one with
                            // none moves the search on.
                            if (mpDataTable.isNotEmpty()) {
                                return row.getString("mo_code");
                            }
                        } catch (Exception e) {
                            logger.error(e.getMessage(), e);
                            continue;
                        }
                        continue;
                    }
                    // Reached only before confirmation, by the first candidate that passes the
                    // selection check.
                    throw new ClientConfirmException(
                            "confirm_next_mo",
                            messageHelper.getAsFormat(confirmCode, row.getString("mo_code")));
                }
            }
        }

        return null;
    }

    /**
     * Delegates to the SMT recommend service through getBaseWmsRecommendService.
     */
    @Override
    public String getCheckUserMtrlPowerParamsKey() {
        return getBaseWmsRecommendService().getCheckUserMtrlPowerParamsKey();
    }
}
