/*
 * Validates and saves the material-preparation steps for work orders: checking the chosen work
 * order, then the selected material row, then a scanned LPN (a single LPN or a pack), and finally
 * issuing LPN stock against one or more work orders. Each step reads and writes one shared params
 * DataRow, so later steps depend on keys left by earlier ones, such as mo_grp, mo_code_list,
 * ds_mn_table, sel_sku_code, sel_lotno and over_msg. When group display is on, work orders sharing
 * a mo_grp are handled together and one scanned quantity is split across them in schedule-date
 * order. A separate path builds the preparation list by adding up demand and issued quantities per
 * material. Recommendations and quantity totals are delegated to the two injected not-IMS
 * services.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * 非IMS工单备料service
 */
public class BaseWmsMoMpForNotImsByLpnService extends BaseWmsMoMpByLpnService {
    private static final Logger logger = LoggerFactory.getLogger(BaseWmsMoMpForNotImsByLpnService.class);
    /**
     * Count service for the not-IMS flow: supplies the demand table for the first preparation
     * step, the remaining-need quantities used in the over-issue checks, the per-main material
     * rows, and the full demand data used to build the list.
     */
    @Autowired
    protected WmsNotImsMoCountService wmsNotImsMoCountService;
    /**
     * Returned by getBaseWmsRecommendService, so every recommend call in this class, and in
     * inherited code that uses that getter, goes to the not-IMS recommendation logic.
     */
    @Autowired
    private WmsNotImsMoRecommendService wmsNotImsMoRecommendService;

    @Override
    protected WmsNotImsMoRecommendService getBaseWmsRecommendService() {
        return this.wmsNotImsMoRecommendService;
    }

    /**
     * Gives anyMatchSelectRow two column sets, in this order: one pairing mo_code with mtrl_code,
     * and one with mtrl_code alone. The matching itself is done by anyMatchSelectRow.
     */
    @Override
    protected void checkBlindEqualsSelectRowAfter(DataRow params) {
        List<String[]> list = new ArrayList<>();
        list.add(new String[]{"mo_code", "mtrl_code"});
        list.add(new String[]{"mtrl_code"});
        anyMatchSelectRow(list, params);
    }


    /**
     * Work-order step: requires org_code and mo_code and fills in list defaults. It checks the
     * line (pl_code), the work order, the store and the sub-store, then copies the order's
     * attributes into params. The work-order check can replace mo_code, so the store check runs
     * after it and uses the final code.
     */
    @Override
    public void checkStepSelectMoCode(final DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mo_code"}, 3L);
        // StringUtils.join with a comma turns the three status values into the string "0,1,3".
        // That string is the default status filter when the caller sends none.
        if (params.notExistsOrIsEmpty("show_mtrl_mp_stat")) {
            params.setString("show_mtrl_mp_stat", StringUtils.join(new Integer[]{0, 1, 3}, ","));
        }
        if (params.notExistsOrIsEmpty("ob_rute")) {
            params.setString("ob_rute", "mtrl_code");
        }
        // The line check runs on a copy, so the _stat_values_in_phase_type filter key used by
        // checkData does not stay in params for later steps.
        if (params.existsAndNotEmpty("pl_code")) {
            final DataRow checkParams = DataRowImpl.create();
            checkParams.addAll(params);
            checkParams.setObject("_stat_values_in_phase_type", Collections.singletonList(3));
            checkHelper.checkData("bs_pl", checkParams, 4137L);
        }
        final DataRow bsMoRow = checkStepSelectMoCodeForMo(params);
        // bs_store is checked with mn_code set to the current mo_code, which may already have been
        // replaced by a group member in checkStepSelectMoCodeForMo.
        if (params.existsAndNotEmpty("store_code")) {
            params.setString("mn_code", params.getString("mo_code"));
            checkHelper.checkData("bs_store", params, 2163209L);
        }
        if (params.existsAndNotEmpty("storesub_code")) {
            checkHelper.checkData("bs_storesub", params, 9L);
        }
        setMoAttrToParams(params, bsMoRow);
        checkStepSelectMoCodeAfter(params);
    }

    /**
     * Loads the work order, copies its mo_grp into params and builds mo_code_list. In group mode
     * the list holds every open order of the group (not cancelled, not over, mo_stat not 4). If
     * the scanned order is not among them, the first open order takes its place in params.
     * Example: the group holds open A and B and closed C, and C is scanned; mo_code becomes A and
     * the list is [A, B]. The view vi_bs_mo_smt is then checked with flags built from
     * not_check_mo_pl and pl_code.
     */
    @Override
    protected DataRow checkStepSelectMoCodeForMo(final DataRow params) {
        final DataRow bsMoOldRow = checkHelper.checkData("bs_mo", params, 1L);
        params.setString("mo_grp", bsMoOldRow.getString("mo_grp"));
        final DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(params);
        final List<String> moCodes = new ArrayList<>();
        if (showAllMoDateTableInfo(params)) {
            final String sql = "select mo_code from bs_mo where org_code =:org_code and mo_grp =:mo_grp and is_cancel='n' and is_over='n' and mo_stat <>4";
            final DataTable dataTable = this.masterDaoHelper.select(sql, checkParams);
            if (dataTable.isNotEmpty()) {
                dataTable.forEach(row -> moCodes.add(row.getString("mo_code")));
                final boolean isMatch = moCodes.contains(params.getString("mo_code"));
                if (!isMatch) {
                    params.setString("mo_code", dataTable.get(0).getString("mo_code"));
                }
            }
        }
        // The list is still empty when group mode is off or the group has no open orders. Falling
        // back to the single scanned order means mo_code_list holds at least one code from here
        // on.
        if (moCodes.isEmpty()) {
            moCodes.add(params.getString("mo_code"));
        }
        // checkParams was copied before mo_code might have been replaced, so the final code is
        // written back before the view check.
        checkParams.setString("mo_code", params.getString("mo_code"));
        params.setObject("mo_code_list", moCodes);
        checkParams.setObject("_stat_values_not_mo_stat", Collections.singletonList(4));
        checkParams.setObject("_stat_values_in_phase_type", Collections.singletonList(3));
        long checkType = 1633L;
        // When not_check_mo_pl is missing it counts as n, so the extra check bits are added. They
        // are left out only when a caller sets a different value, as checkStepSelectMtrlTable does
        // with y. Without pl_code the flags are 1633 | 0x10000; with pl_code three more bits are
        // OR-ed in.
        if ("n".equals(DataRowUtils.getStringOrDef(params, "not_check_mo_pl", "n"))) {
            checkType |= 0x10000L;
            if (params.existsAndNotEmpty("pl_code")) {
                checkType = (checkType | 0x200000L | 0x2000L | 0x1000L);
            }
        }
        final DataRow bsMoRow = checkHelper.checkData("vi_bs_mo_smt", checkParams, checkType);
        return bsMoRow;
    }

    /**
     * Material-row step. If the selected row carries its own mo_code, the whole work-order step
     * runs again for that order with the line check turned off. Otherwise the order in params is
     * checked. In group mode that check runs only when the group has no open orders. The step then
     * copies the row's mtrl_code and main_code into params and loads mg_type from bs_mtrl for the
     * later scan checks.
     */
    @Override
    public void checkStepSelectMtrlTable(final DataRow params) {
        final DataRow selRow = getSelectTableRow(params);
        if (selRow.existsAndNotEmpty("mo_code")) {
            params.setString("mo_code", selRow.getString("mo_code"));
            // not_check_mo_pl stays as y in params after this call, so later work-order checks in
            // the same request also skip the line bits.
            params.setString("not_check_mo_pl", "y");
            checkStepSelectMoCode(params);
        } else if (params.existsAndNotEmpty("mo_code")) {
            if (showAllMoDateTableInfo(params)) {
                final String sql = "select mo_code from bs_mo where org_code =:org_code and mo_grp =:mo_grp and is_cancel='n' and is_over='n' and mo_stat <>4";
                // The group query binds params directly, so mo_grp must already be in params;
                // checkStepSelectMoCodeForMo puts it there.
                final DataTable dataTable = this.masterDaoHelper.select(sql, params);
                if (dataTable.isEmpty()) {
                    checkHelper.checkData("bs_mo", params, 14337L);
                }
            } else {
                checkHelper.checkData("bs_mo", params, 14337L);
            }
        }
        params.setString("mtrl_code", selRow.getString("mtrl_code"));
        params.setString("main_code", selRow.getString("main_code"));
        final DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
    }

    /**
     * Changes the caller's row. In group mode mo_grp stays as given; otherwise it is set to null,
     * so the count service gets no group and stays on the single mo_code.
     */
    @Override
    protected DataTable getMpLpnStockDtForMnMtrlDtTableForMpInit(final DataRow checkParams) {
        if (showAllMoDateTableInfo(checkParams)) {
            checkParams.setString("mo_grp", checkParams.getString("mo_grp"));
        } else {
            checkParams.setNull("mo_grp");
        }
        return this.wmsNotImsMoCountService.getMnMtrlDtTableDataForMpInit(checkParams);
    }


    /**
     * Asks for a list of recommendations (recommend_type 2) for the selected material, limited by
     * the store and sub-store when they are given. main_code falls back to mtrl_code, so a
     * material with no main row is treated as its own main. A non-blank mo_code on the selected
     * row replaces the one from params. The recommend service's _result_ is returned under
     * recommend_dt_table.
     */
    @Override
    public DataRow getRecommendDt(final DataRow params) {
        final DataRow recParams = DataRowImpl.create();
        recParams.setInt("recommend_type", 2);
        BsUtils.copyNotBlankValue(params, recParams, new String[]{"org_code", "mo_code", "store_code", "storesub_code"});
        recParams.setString("mo_show_model_is_default", "n");
        if (showAllMoDateTableInfo(params)) {
            recParams.setString("mo_show_model_is_default", "y");
        }
        final DataRow selectRow = getSelectTableRow(params);
        recParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
        // A blank main_code on the selected row means the material is its own main. The same
        // fallback is used in getRecommendOne and in the recommend-validity check.
        if (selectRow.notExistsOrIsEmpty("main_code")) {
            recParams.setString("main_code", selectRow.getString("mtrl_code"));
        } else {
            recParams.setString("main_code", selectRow.getString("main_code"));
        }
        BsUtils.copyNotBlankValue(selectRow, recParams, new String[]{"mo_code"});
        // Adds the user material-permission key used by the recommend service; the key name comes
        // from getCheckUserMtrlPowerParamsKey.
        this.setCheckUserMtrlPowerParamsKeyForRecommend(params, recParams);
        final DataRow recDataRow = this.getBaseWmsRecommendService().recommend(recParams);
        final DataRow result = DataRowImpl.create();
        result.setObject("recommend_dt_table", recDataRow.getObject("_result_"));
        return result;
    }

    /**
     * Single recommendation (recommend_type 1). Unlike getRecommendDt it passes no store or
     * sub-store, and it returns the _result_ object as a DataRow instead of wrapping it.
     */
    @Override
    public DataRow getRecommendOne(final DataRow params) {
        final DataRow recParams = DataRowImpl.create();
        recParams.setInt("recommend_type", 1);
        BsUtils.copyNotBlankValue(params, recParams, new String[]{"org_code", "mo_code"});
        recParams.setString("mo_show_model_is_default", "n");
        if (showAllMoDateTableInfo(params)) {
            recParams.setString("mo_show_model_is_default", "y");
        }
        final DataRow selectRow = getSelectTableRow(params);
        if (selectRow.existsAndNotEmpty("mo_code")) {
            recParams.setString("mo_code", selectRow.getString("mo_code"));
        }
        recParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
        if (selectRow.notExistsOrIsEmpty("main_code")) {
            recParams.setString("main_code", selectRow.getString("mtrl_code"));
        } else {
            recParams.setString("main_code", selectRow.getString("main_code"));
        }
        this.setCheckUserMtrlPowerParamsKeyForRecommend(params, recParams);
        final DataRow recDataRow = this.getBaseWmsRecommendService().recommend(recParams);
        return recDataRow.getObject("_result_", DataRow.class);
    }

    /**
     * Scan step. It first runs the material-row step again so mtrl_code, main_code and mg_type
     * match the current selection, then parses the LPN QR code. A scan_lpn_type of 2 goes to the
     * pack-LPN path, which returns without running the common single-LPN checks.
     */
    @Override
    public void checkStepScanLpn(final DataRow params) {
        this.checkStepSelectMtrlTable(params);
        this.analysisLpnQrcode(params);
        if (2 == params.getInt("scan_lpn_type")) {
            this.checkStepScanLpnForPackLpn(params);
            return;
        }
        this.checkStepScanLpnCommon(params);
    }

    /**
     * For a pack made up entirely of sequence LPNs, the step is blocked with a
     * ClientConfirmException keyed by pack_lpn_out_flag until a call arrives with that flag set to
     * something other than n. After that, the pack stock table and is_save=y are put into params
     * for saveByExtLpn. If the pack is not all sequence LPNs, nothing is stored here.
     */
    private void checkStepScanLpnForPackLpn(final DataRow params) {
        final DataTable lpnStockTable = this.checkStepScanLpnForPackLpnCommon(params);
        if (this.isAllSeqLpn(params)) {
            if (params.notExistsOrIsEmpty("pack_lpn_out_flag") || "n".equals(params.getString("pack_lpn_out_flag"))) {
                throw new ClientConfirmException("pack_lpn_out_flag", this.messageHelper.getAsFormat("wms.msg.0954", new Object[]{params.getString("scan_lpn")}));
            }
            params.setObject("bs_lpn_stock_table", lpnStockTable);
            params.setString("is_save", "y");
        }
    }

    /**
     * Returns the pack's stock rows when the pack is all sequence LPNs. Otherwise it checks that
     * at least one material in the pack is needed by the work order (or its group) with mg_type 1.
     * If so it returns an empty table; if not, it throws. An empty pack table finds no match, so
     * it also throws.
     */
    private DataTable checkStepScanLpnForPackLpnCommon(final DataRow params) {
        final String lpn = params.getString("scan_lpn");
        final DataTable dataTable = this.getAllSeqLpnForPackLpn(params);
        if (dataTable.isNotEmpty() && this.isAllSeqLpn(params)) {
            return dataTable;
        }
        final DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
        final DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mo_code", params.getString("mo_code"));
        if (this.showAllMoDateTableInfo(params)) {
            checkParams.setString("mo_grp", params.getString("mo_grp"));
        }
        final DataTable mnMtrlTable = this.getMpLpnStockDtForMnMtrlDtTableForMpInit(checkParams);
        // Only materials with mg_type 1 go into the lookup set. A pack whose materials are all of
        // other types fails the check below.
        mnMtrlTable.forEach(row -> {
            if (1 == row.getInt("mg_type")) {
                mnMtrlMap.setString(row.getString("mtrl_code"), "y");
            }
        });
        final DataRow hasMtrlRow = dataTable.stream().filter(row -> mnMtrlMap.exists(row.getString("mtrl_code"))).findAny().orElse(null);
        if (hasMtrlRow == null) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0955", new Object[]{lpn, this.messageHelper.getColumn("mo_code"), params.getString("mo_code")}));
        }
        return new DataTable();
    }

    /**
     * Runs the single-LPN checks, then the custom not-IMS interface hook. When an LPN has been
     * selected (select_lpn_id) but no select_out_qty was sent, it returns before
     * checkStepScanLpnAfter. So the after-step runs only when there is no selection, or when a
     * selection comes with a quantity.
     */
    @Override
    public void checkStepScanLpnCommon(final DataRow params) {
        this.checkStepScanLpnForSeqLpn(params);
        checkHelper.checkCustomInterfaceCall(() -> this.wmsServiceIntercept.wmsCheckForNotImsApi(params));
        if (params.existsAndNotEmpty("select_lpn_id") && params.notExists("select_out_qty")) {
            return;
        }
        this.checkStepScanLpnAfter(params);
    }

    /**
     * Single-LPN checks, in order: stock attributes, store membership, store and sub-store,
     * material existence, MSD and lock flags, ERP lot, external LPN, demand rows, sku and lot
     * matching, RC data and the recommend check. On success it narrows mo_code_list and stores the
     * demand table for the save step.
     */
    private void checkStepScanLpnForSeqLpn(final DataRow params) {
        final DataRow lpnStockRow = this.checkLpnStockAttr(params);
        this.checkIsInMnStore(params, lpnStockRow);
        this.checkStoreCodeAndStoresubCode(params, lpnStockRow);
        // Both quantities overwrite the stock row's lpn_qty, and split_out_qty is applied second,
        // so it wins. Example: select_out_qty 10 and split_out_qty 4 give lpn_qty 4 for every
        // later check.
        if (params.exists("select_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
        }
        if (params.exists("split_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_out_qty"));
        }
        // Check type 0 may return null or an empty row instead of throwing, so the
        // missing-material error is raised here, with the LPN, material and organisation in the
        // message.
        final DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 0L);
        if (mtrlRow == null || mtrlRow.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0918", new Object[]{lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("org_code")}));
        }
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
        // For materials without sku control the stock row's sku_code is cleared, so later sku
        // comparisons see an empty value and do not reject the LPN.
        if ("n".equals(mtrlRow.getString("is_use_sku"))) {
            lpnStockRow.setNull("sku_code");
        }
        if ("y".equals(params.getString("is_check_msd"))) {
            this.checkMsdOverDueData(lpnStockRow);
        }
        if ("y".equals(params.getString("is_check_ts_lock"))) {
            this.checkTsLockData(lpnStockRow);
        }
        this.checkErpLotnoData(params, lpnStockRow);
        this.checkExtLpnAndLpnRalation(params, lpnStockRow);
        // The demand rows can be filtered in place by the sku/lot check on the next line.
        // mo_code_list is then cut down to the orders that still have a demand row, keeping the
        // original order. Example: list [A, B, C] with rows left only for A and C gives [A, C].
        final DataTable dsMnTable = this.checkMoMnMtrlQty(params);
        this.checkLpnSkuAndLotnoByNotImsMo(params, lpnStockRow, dsMnTable);
        final List<String> moCodes = (List<String>) params.getObject("mo_code_list", List.class);
        final DataRow existsRow = CaseSensitiveDataRowImpl.create();
        dsMnTable.forEach(row -> existsRow.setString(row.getString("mn_code"), "y"));
        final List<String> newMoCodes = moCodes.stream().filter(moCode -> existsRow.existsAndNotEmpty(moCode)).collect(Collectors.toList());
        // RC checks run by default (is_check_rc missing counts as y). Only the narrowed order list
        // is checked.
        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_rc", "y"))) {
            this.checkRcDataByNotImsMo(params, newMoCodes, lpnStockRow);
        }
        this.checkLpnByNotImsMoRecommendValid(params, lpnStockRow);
        params.setObject("mo_code_list", newMoCodes);
        params.setObject("ds_mn_table", dsMnTable);
    }

    /**
     * Runs the RC check once per remaining work order. Each order's cust_code and prod_code are
     * loaded from bs_mo, using the organisation from the LPN stock row. An empty list runs no
     * checks.
     */
    private void checkRcDataByNotImsMo(final DataRow params, final List<String> newMoCodes, final DataRow lpnStockRow) {
        for (final String newMoCode : newMoCodes) {
            final DataRow moParams = DataRowImpl.create();
            moParams.setString("mo_code", newMoCode);
            moParams.setString("org_code", lpnStockRow.getString("org_code"));
            final DataRow moRow = checkHelper.checkData("bs_mo", moParams, 1L);
            final DataRow checkParams = DataRowImpl.create();
            BsUtils.copyNotBlankValue(moRow, checkParams, new String[]{"cust_code", "prod_code"});
            checkParams.setString("mo_code", newMoCode);
            this.checkRcData(checkParams, lpnStockRow);
        }
    }

    /**
     * Loads the demand rows of the listed work orders for the scanned material, joined to their
     * sku/lot splits. The point-material strategy decides whether rows are kept by tn_qty or by
     * tn_qty_s. No rows raises an error: the group form when mo_code is present and the list does
     * not hold exactly one order, otherwise the single-order form. Otherwise every row whose sku
     * split total differs from tn_qty is rejected.
     */
    protected DataTable checkMoMnMtrlQty(final DataRow params) {
        final boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);
        final DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"mo_code_list", "org_code", "mtrl_code"});
        final StringBuilder query = new StringBuilder();
        query.append("select a.dosage,a.is_main,a.mn_code,a.tn_qty,a.main_code,a.mtrl_code,b.sup_code, c.mo_code,c.prod_code,c.cust_code,b.sku_code,b.lotno,b.sku_mn_qty \n");
        // The window sum adds up all positive sku splits of one demand line (mn_code, seq). If
        // there are no split rows, the left join leaves it null and the row skips the consistency
        // check below.
        query.append(",sum(b.sku_mn_qty) over(partition by a.mn_code,a.seq) sku_mn_qtys \n");
        query.append("from bs_mn_mtrl a \n");
        query.append("left join bs_mn_opts b on a.org_code=b.org_code and a.mn_code=b.mn_code and  a.seq=b.seq and b.sku_mn_qty>0 \n");
        query.append("inner join bs_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code \n");
        query.append("where a.org_code=:org_code \n");
        query.append("  and a.mn_code in (:mo_code_list)   and a.mtrl_code=:mtrl_code \n");
        if (isPointMtrl) {
            query.append("  and a.tn_qty>0 \n");
        } else {
            query.append("  and a.tn_qty_s>0 \n");
        }
        final DataTable dataTable = this.masterDaoHelper.select(query.toString(), checkParams);
        if (dataTable.isEmpty()) {
            if (!params.notExistsOrIsEmpty("mo_code") && params.getObject("mo_code_list", List.class).size() != 1) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1241", new Object[]{params.getString("mtrl_code"), params.getString("mo_grp")}));
            }
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1240", new Object[]{params.getString("mtrl_code"), params.getString("mo_code")}));
        } else {
            dataTable.forEach(row -> {
                // Example: tn_qty 100 with splits of 60 and 30 gives sku_mn_qtys 90, which is not
                // equal, so the scan is rejected.
                if (row.existsAndNotNull("sku_mn_qtys") && NumberUtils.notEqual(row.getNumeric("tn_qty"), row.getNumeric("sku_mn_qtys"))) {
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1242", new Object[]{params.getString("mtrl_code"), params.getString("mo_code"), row.getNumeric("sku_mn_qtys"), row.getNumeric("tn_qty")}));
                }
            });
            return dataTable;
        }
    }

    /**
     * Final recommend check for the scanned LPN (recommend_type 5). For an order with mo_type 1
     * that isBackMo accepts, and stock with qlty_stat 2, the saved is_check_msd and is_check_rc
     * values are put back first. The earlier MSD check has already run, so the restored MSD flag
     * reaches only the recommend parameters below, while is_check_rc also reaches the save step.
     * is_skip_rec_check=y skips the call. The call's result is not used here.
     */
    private void checkLpnByNotImsMoRecommendValid(final DataRow params, final DataRow lpnStockRow) {
        if (1 == params.getInt("mo_type") && this.isBackMo(params) && 2 == lpnStockRow.getInt("qlty_stat")) {
            if (params.existsAndNotEmpty("is_check_msd_old")) {
                params.setString("is_check_msd", params.getString("is_check_msd_old"));
            }
            if (params.existsAndNotEmpty("is_check_rc_old")) {
                params.setString("is_check_rc", params.getString("is_check_rc_old"));
            }
        }
        if (params.existsAndNotEmpty("is_skip_rec_check") && "y".equals(params.getString("is_skip_rec_check"))) {
            return;
        }
        final DataRow recParams = DataRowImpl.create();
        recParams.setInt("recommend_type", 5);
        BsUtils.copyNotBlankValue(params, recParams, new String[]{"org_code", "mo_code", "lpn_id", "is_check_fifo", "is_check_bulk", "is_check_msd", "is_check_ts_lock", "is_check_lpn_lock_type", "scan_lpn_type", "scan_lpn_type", "scan_lpn"});
        final DataRow selRow = getSelectTableRow(params);
        BsUtils.copyNotBlankValue(selRow, recParams, new String[]{"mtrl_code", "main_code"});
        // As in getRecommendDt, a blank main_code falls back to mtrl_code, and a mo_code on the
        // selected row replaces the one from params.
        if (recParams.notExistsOrIsEmpty("main_code")) {
            recParams.setString("main_code", recParams.getString("mtrl_code"));
        }
        recParams.setString("mo_show_model_is_default", "n");
        if (selRow.existsAndNotEmpty("mo_code")) {
            recParams.setString("mo_code", selRow.getString("mo_code"));
        }
        if (this.showAllMoDateTableInfo(params)) {
            recParams.setString("mo_show_model_is_default", "y");
        }
        // The sku and lot chosen by the earlier matching (sel_sku_code, sel_lotno) limit the
        // recommendation to those values. led_sup_code is passed whenever the key exists, even
        // when it is empty.
        if (params.existsAndNotEmpty("sel_sku_code")) {
            recParams.setString("sku_code", params.getString("sel_sku_code"));
        }
        if (params.existsAndNotEmpty("sel_lotno")) {
            recParams.setString("lotno", params.getString("sel_lotno"));
        }
        if (params.exists("led_sup_code")) {
            recParams.setString("led_sup_code", params.getString("led_sup_code"));
        }
        recParams.setString("store_code", lpnStockRow.getString("store_code"));
        this.getBaseWmsRecommendService().recommend(recParams);
    }

    /**
     * Quantity and lot checks for the scanned LPN. It clears any old over_msg, compares the LPN
     * quantity with the remaining need, runs the main/substitute over check outside group mode,
     * runs sku matching for sku-controlled materials and then lot matching. dsMnTable may be
     * replaced in place by the filtered rows, which the caller reads afterwards.
     */
    private void checkLpnSkuAndLotnoByNotImsMo(final DataRow params, final DataRow lpnStockRow, final DataTable dsMnTable) {
        params.remove("over_msg");
        final DataRow selDataRow = getSelectTableRow(params);
        final DataRow countParams = DataRowImpl.create();
        countParams.setString("org_code", params.getString("org_code"));
        countParams.setString("mtrl_code", params.getString("mtrl_code"));
        countParams.setString("main_code", selDataRow.existsAndNotEmpty("main_code") ? selDataRow.getString("main_code") : params.getString("main_code"));
        countParams.setString("mo_code", selDataRow.existsAndNotEmpty("mo_code") ? selDataRow.getString("mo_code") : params.getString("mo_code"));
        if (this.showAllMoDateTableInfo(params)) {
            countParams.setString("mo_grp", params.getString("mo_grp"));
        }
        final DataRow countQtyRow = this.wmsNotImsMoCountService.calcMoMtrlMaxNeedMpQty(countParams);
        // With point-material need, remaining = total_mtrl_mn_qty − total_mtrl_out_qty; otherwise
        // max_need_qty − out_qty. Example: max_need_qty 50 and out_qty 30 leave 20, so an LPN of
        // 25 counts as over-issue.
        BigDecimal maxSubMnQty = NumberUtils.subtract(countQtyRow.getNumeric("total_mtrl_mn_qty"), countQtyRow.getNumeric("total_mtrl_out_qty"));
        final boolean isPointTag = this.wmsStrategyService.isPointMtrlNeed(params);
        if (!isPointTag) {
            maxSubMnQty = NumberUtils.subtract(countQtyRow.getNumeric("max_need_qty"), countQtyRow.getNumeric("out_qty"));
        }
        final BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
        final String lpn = lpnStockRow.getString("lpn");
        final int bsp131 = this.wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, null);
        final boolean isSkipOver = this.isSkipOverCheck(params);
        final DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
        // An over-issue is ignored when isSkipOverCheck holds. If the material level does not
        // allow over-issue, checkSplitLpn gets the message to use, which depends on mg_type. If it
        // does allow it, over_msg is set as a warning and the over-LPN count check runs. Messages
        // show the remaining quantity floored at zero.
        if (NumberUtils.greater(lpnQty, maxSubMnQty) && !isSkipOver) {
            if (!this.isAllowMtrlOver(params, bsMtrlRow.getInt("mtrl_lev"))) {
                String errorMsg = this.messageHelper.getAsFormat("wms.msg.0881", new Object[]{lpnStockRow.getString("mtrl_code"), lpnQty, maxSubMnQty.max(BigDecimal.ZERO)});
                if (1 != bsMtrlRow.getInt("mg_type")) {
                    errorMsg = this.messageHelper.getAsFormat("wms.msg.0883", new Object[]{lpnStockRow.getString("mtrl_code"), lpnQty, maxSubMnQty.max(BigDecimal.ZERO)});
                }
                this.checkSplitLpn(lpnQty, maxSubMnQty, params, errorMsg);
            } else {
                params.setString("over_msg", this.messageHelper.getAsFormat("wms.msg.0882", new Object[]{this.messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, lpnStockRow.getString("mtrl_code"), maxSubMnQty.max(BigDecimal.ZERO)}));
                if (1 == bsMtrlRow.getInt("mg_type")) {
                    params.setString("over_msg", this.messageHelper.getAsFormat("wms.msg.0882", new Object[]{this.messageHelper.getColumn("lpn"), lpn, lpnQty, lpnStockRow.getString("mtrl_code"), maxSubMnQty.max(BigDecimal.ZERO)}));
                }
                // Both demand fields are set to the total material demand before checkOverLpnNum
                // receives countParams.
                countParams.setNumeric("tn_qty", countQtyRow.getNumeric("total_mtrl_mn_qty"));
                countParams.setNumeric("tn_qty_s", countQtyRow.getNumeric("total_mtrl_mn_qty"));
                this.setNeedLpnQtyBySelectOneLpnStock(params, lpnQty, maxSubMnQty);
                this.checkOverLpnNum(params, countParams, isPointTag);
            }
        }
        // The main/substitute allowance check is skipped in group mode; it works on the single
        // order's rows (see getWmsNotImsMpMtrlDtTableByMtrlCode).
        if (!this.showAllMoDateTableInfo(params)) {
            this.checkMainAndMtrlAllowOverAttr(params, null, isPointTag, lpnQty);
        }
        // main_other_list is the row list that getWmsNotImsMpMtrlDtTableByMtrlCode stores in
        // params. It is dropped here so it is not carried into later steps.
        params.remove("main_other_list");
        if ("y".equals(bsMtrlRow.getString("is_use_sku"))) {
            this.checkLpnSkuAndLotnoForSelectMtrlDtRow(params, lpnStockRow, dsMnTable);
        }
        // Lot control applies when the bsp131 strategy value is 1 and isMgTypePartNo is false.
        // Demand rows without a lot pass. Rows with a lot pass only if it equals the LPN's lot,
        // and a match records that lot as sel_lotno.
        if (1 == bsp131 && !this.isMgTypePartNo(params)) {
            final List<DataRowImpl> mnMtrlList = dsMnTable.stream().filter(row -> {
                if (row.existsAndNotEmpty("lotno")) {
                    if (!StringUtils.equals(row.getString("lotno"), lpnStockRow.getString("lotno"))) {
                        return false;
                    } else {
                        params.setString("sel_lotno", row.getString("lotno"));
                    }
                }
                return true;
            }).collect(Collectors.toList());
            // No matching row picks the error by case: the LPN has no lot (worded by mg_type); a
            // sku was chosen; group mode; or a single order. The group messages name mo_grp and
            // the others name mo_code.
            if (mnMtrlList.isEmpty()) {
                if (lpnStockRow.notExistsOrIsEmpty("lotno")) {
                    if (1 == bsMtrlRow.getInt("mg_type")) {
                        throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0915", new Object[]{this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow)}));
                    }
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0399", new Object[]{lpnStockRow.getString("mtrl_code")}));
                } else if (params.existsAndNotEmpty("sel_sku_code")) {
                    if (this.showAllMoDateTableInfo(params)) {
                        throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1342", new Object[]{lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("sku_code"), lpnStockRow.getString("lotno"), params.getString("mo_grp")}));
                    }
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0871", new Object[]{lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("sku_code"), lpnStockRow.getString("lotno"), params.getString("mo_code")}));
                } else if (this.showAllMoDateTableInfo(params)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1249", new Object[]{lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("lotno"), params.getString("mo_grp")}));
                } else {
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0873", new Object[]{lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("lotno"), params.getString("mo_code")}));
                }
            } else {
                // The table is changed in place, not replaced, because the caller keeps its own
                // reference and uses the filtered rows for mo_code_list and the save step.
                dsMnTable.clearRows();
                dsMnTable.addRows(mnMtrlList);
            }
        }
    }

    /**
     * Sku matching for sku-controlled materials. A demand row without sku passes. A row with the
     * LPN's own sku passes and is remembered as an exact match. Any other row passes only if
     * canUseLpnSku allows the LPN's sku to stand in for it, which sets sel_sku_code. After the
     * loop an exact match replaces any substitute. Example: rows with S1 (exact) and S2 (accepted
     * substitute) leave sel_sku_code = S1.
     */
    private void checkLpnSkuAndLotnoForSelectMtrlDtRow(final DataRow params, final DataRow lpnStockRow, final DataTable dsMnTable) {
        final String lpn = lpnStockRow.getString("lpn");
        final DataRow skuParams = DataRowImpl.create();
        List<DataRowImpl> mnMtrlList = dsMnTable.stream().filter(row -> {
            if (row.existsAndNotEmpty("sku_code")) {
                if (StringUtils.equals(row.getString("sku_code"), lpnStockRow.getString("sku_code"))) {
                    params.setString("temp_sel_sku_code", row.getString("sku_code"));
                    return true;
                }
                // One skuParams row is reused for every demand row; each field is overwritten
                // before the call, so no value carries over between rows.
                skuParams.setString("org_code", params.getString("org_code"));
                skuParams.setString("to_sku_code", row.getString("sku_code"));
                skuParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
                skuParams.setString("src_sku_code", lpnStockRow.getString("sku_code"));
                final boolean canUseSku = this.wmsMnMpCountService.canUseLpnSku(skuParams, skuParams);
                if (canUseSku) {
                    params.setString("sel_sku_code", row.getString("sku_code"));
                }
                return canUseSku;
            }
            return true;
        }).collect(Collectors.toList());
        if (params.existsAndNotEmpty("temp_sel_sku_code")) {
            params.setString("sel_sku_code", params.getString("temp_sel_sku_code"));
            params.remove("temp_sel_sku_code");
        }
        // No row left: the message depends on whether the LPN has a sku at all, and otherwise on
        // group versus single-order mode.
        if (mnMtrlList.isEmpty()) {
            if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0910", new Object[]{this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow)}));
            } else if (this.showAllMoDateTableInfo(params)) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1245", new Object[]{this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("sku_code"), params.getString("mo_grp")}));
            } else {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1244", new Object[]{this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("sku_code"), params.getString("mo_code")}));
            }
        } else {
            final DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
            // For materials flagged is_led, when the bsp024 strategy value is 1, demand rows are
            // also filtered by supplier. Rows with no sup_code, or with the LPN's sup_code, are
            // kept. If none are kept, the error depends on whether the LPN has a supplier and on
            // group mode.
            if ("y".equals(bsMtrlRow.getString("is_led"))) {
                final int bsp024 = this.wmsStrategyService.getBsPrmLedSupControlModelStrategy(params, null);
                if (1 == bsp024) {
                    mnMtrlList = mnMtrlList.stream().filter(row -> {
                        if (!row.existsAndNotEmpty("sup_code") || StringUtils.equals(row.getString("sup_code"), lpnStockRow.getString("sup_code"))) {
                            return true;
                        }
                        return false;
                    }).collect(Collectors.toList());
                    if (mnMtrlList.isEmpty()) {
                        if (lpnStockRow.notExistsOrIsEmpty("sup_code")) {
                            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1246", new Object[]{this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow)}));
                        } else if (this.showAllMoDateTableInfo(params)) {
                            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1248", new Object[]{this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("sup_code"), params.getString("mo_grp")}));
                        } else {
                            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1247", new Object[]{this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("sup_code"), params.getString("mo_code")}));
                        }
                    }
                }
            }
            // Once a sku is chosen, the remaining need for that sku alone (sub_mp_qty, floored at
            // zero) is compared with the LPN quantity. The reject-or-warn handling mirrors the
            // material-level check, with the sku shown in the messages.
            if (params.existsAndNotEmpty("sel_sku_code")) {
                final String selSkuCode = params.getString("sel_sku_code");
                final DataRow selDataRow = getSelectTableRow(params);
                final DataRow countParams = DataRowImpl.create();
                countParams.setString("org_code", params.getString("org_code"));
                countParams.setString("mtrl_code", params.getString("mtrl_code"));
                countParams.setString("main_code", selDataRow.existsAndNotEmpty("main_code") ? selDataRow.getString("main_code") : params.getString("main_code"));
                countParams.setString("mo_code", selDataRow.existsAndNotEmpty("mo_code") ? selDataRow.getString("mo_code") : params.getString("mo_code"));
                countParams.setString("sku_code", selSkuCode);
                if (this.showAllMoDateTableInfo(params)) {
                    countParams.setString("mo_grp", params.getString("mo_grp"));
                }
                final boolean isSkipOver = this.isSkipOverCheck(params);
                final DataRow countQtyRow = this.wmsNotImsMoCountService.calcMoMtrlMaxNeedMpQty(countParams);
                final BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
                final BigDecimal subMnQty = countQtyRow.getNumeric("sub_mp_qty").max(BigDecimal.ZERO);
                if (lpnQty.compareTo(subMnQty) > 0 && !isSkipOver) {
                    if (!this.isAllowMtrlOver(params, bsMtrlRow.getInt("mtrl_lev"))) {
                        String errorMsg = this.messageHelper.getAsFormat("wms.msg.0875", new Object[]{this.messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, selSkuCode, subMnQty.max(BigDecimal.ZERO)});
                        if (1 == bsMtrlRow.getInt("mg_type")) {
                            errorMsg = this.messageHelper.getAsFormat("wms.msg.0875", new Object[]{this.messageHelper.getColumn("lpn"), lpn, lpnQty, selSkuCode, subMnQty.max(BigDecimal.ZERO)});
                        }
                        this.checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
                    } else {
                        params.setString("over_msg", this.messageHelper.getAsFormat("wms.msg.0877", new Object[]{this.messageHelper.getColumn("mtrl_code"), lpnStockRow.getString("mtrl_code"), lpnQty, selSkuCode, subMnQty.max(BigDecimal.ZERO)}));
                        if (1 == bsMtrlRow.getInt("mg_type")) {
                            params.setString("over_msg", this.messageHelper.getAsFormat("wms.msg.0877", new Object[]{this.messageHelper.getColumn("lpn"), lpn, lpnQty, selSkuCode, subMnQty.max(BigDecimal.ZERO)}));
                        }
                    }
                }
            }
            // As in the lot check, the rows are swapped into the caller's table in place.
            dsMnTable.clearRows();
            dsMnTable.addRows(mnMtrlList);
        }
    }

    /**
     * Before the main/substitute over check runs, the per-main material rows are prepared into
     * new_row and main_other_list.
     */
    @Override
    protected void checkMainAndMtrlAllowOverAttrBefore(final DataRow params) {
        this.getWmsNotImsMpMtrlDtTableByMtrlCode(params);
    }

    /**
     * Gets every preparation row of the material's main group and puts them all into
     * main_other_list, the scanned material included. The row matching mtrl_code gives new_row its
     * mn_code, mtrl_code, tn_qty and out_mtrl_qty. new_row's main_code is taken from the first
     * row, and every row's main_code is then overwritten with it. Example: rows with main codes M1
     * and M2 both end with M1.
     */
    protected void getWmsNotImsMpMtrlDtTableByMtrlCode(final DataRow params) {
        final DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"org_code", "mn_code", "mtrl_code", "phase_code"});
        final DataRow selRow = this.getSelectTableRow(params);
        BsUtils.copyNotBlankValue(selRow, checkParams, new String[]{"main_code"});
        final DataTable mtrlDtTable = this.wmsNotImsMoCountService.getWmsNotImsMoMpMtrlDtTableForMp(checkParams);
        final List<DataRow> mainList = new ArrayList<>();
        final List<DataRow> otherList = new ArrayList<>();
        final DataRow curRowParams = DataRowImpl.create();
        mtrlDtTable.forEach(row -> {
            otherList.add(row);
            if (row.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
                BsUtils.copyNotBlankValue(row, curRowParams, new String[]{"mn_code", "mtrl_code", "tn_qty", "out_mtrl_qty"});
            }
            if (curRowParams.notExistsOrIsEmpty("main_code")) {
                curRowParams.setString("main_code", row.getString("main_code"));
            }
            row.setString("main_code", curRowParams.getString("main_code"));
        });
        params.setObject("new_row", curRowParams);
        params.setObject("main_other_list", otherList);
    }

    /**
     * Saves a confirmed pack of sequence LPNs. Stock rows are ordered by bsLpnStockService, then
     * each LPN is handled in turn. The first row of wms_mn_mtrl_dt_table is swapped for a row
     * built for that LPN's material, the material and scan checks run again, and the LPN is saved.
     * last_index=y marks the final LPN. total_final_lpn_qty is the sum of each save's
     * final_lpn_qty; for example LPNs of 5, 5 and 2 give 12. Nothing happens unless the pack is
     * all sequence LPNs.
     */
    @Override
    @MasterTransactional
    public void saveByExtLpn(final DataRow params) {
        if (this.isAllSeqLpn(params)) {
            final DataTable mpMnMtrlDtTable = this.getMpMnMtrlDtTable(params);
            final Map<String, List<DataRowImpl>> mtrlCodeColecctMap = mpMnMtrlDtTable.stream().collect(Collectors.groupingBy(row -> row.getString("mtrl_code")));
            final DataTable lpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
            final List<DataRow> bulkList = this.bsLpnStockService.orderByRmaCodeAndBadAndBulkAndFifoForPackLpnStockData(lpnStockTable, params);
            BigDecimal totalFinalLpnQty = BigDecimal.ZERO;
            int index = 1;
            for (final DataRow row : bulkList) {
                // The client's selection table is read again on each pass. Its first row is
                // removed and the new row appended, so the table must hold at least one row.
                final DataTable mpDataTable = params.getObject("wms_mn_mtrl_dt_table", DataTable.class);
                final DataRowImpl newSelRow = this.setNewSelectRowForPackLpn(row, mtrlCodeColecctMap, false);
                mpDataTable.remove(0);
                mpDataTable.add(newSelRow);
                this.checkStepSelectMtrlTable(params);
                if (index == bulkList.size()) {
                    params.setString("last_index", "y");
                }
                ++index;
                params.setString("lpn_id", row.getString("lpn_id"));
                params.setString("lpn", row.getString("lpn"));
                this.checkStepScanLpnCommon(params);
                this.saveByLpnForSeqLpn(params);
                totalFinalLpnQty = NumberUtils.add(totalFinalLpnQty, params.getNumeric("final_lpn_qty"));
            }
            // The pack table and the light-off keys left by the last LPN's save are removed, so
            // they do not reach the caller's next request.
            params.remove("bs_lpn_stock_table");
            params.remove("light_off_lpn_id");
            params.remove("light_off_storeloc_code");
            params.remove("light_off_store_code");
            params.setNumeric("total_final_lpn_qty", totalFinalLpnQty);
        }
    }

    /**
     * Issues one LPN. It releases the LPN's dynamic stock lock, works out which LPN and quantity
     * actually go out (the whole LPN, or a split part), and updates the stock. It then spreads the
     * quantity over the work orders from getNotImsMpMnMtrlList, saving each order's part, and
     * reports the final_* values and the next order still needing material.
     */
    @Override
    @MasterTransactional
    public void saveByLpnForSeqLpn(final DataRow params) {
        final DataRow comParams = DataRowImpl.create();
        comParams.setString("aorg_code", params.getString("org_code"));
        comParams.setString("alpn_id", params.getString("lpn_id"));
        this.wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
        final DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        this.autoOperateMsdMtrl(params, oldBsLpnStockRow);
        params.setString("light_off_lpn_id", oldBsLpnStockRow.getString("lpn_id"));
        params.setString("light_off_storeloc_code", oldBsLpnStockRow.getString("storeloc_code"));
        params.setString("light_off_store_code", oldBsLpnStockRow.getString("store_code"));
        String finalLpnId = params.getString("lpn_id");
        // By default the whole recorded LPN quantity goes out. split_out_qty replaces it, and
        // creates a new LPN through saveBySplitLpn unless not_ims_not_create_new_lpn is y.
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
        if (params.existsAndNotNull("split_out_qty")) {
            finalOutQty = params.getNumeric("split_out_qty");
            if ("n".equals(DataRowUtils.getStringOrDef(params, "not_ims_not_create_new_lpn", "n"))) {
                finalLpnId = this.saveBySplitLpn(params, finalOutQty);
            }
        }
        // Without split_out_qty, select_out_qty always forces a new LPN, but it only splits when
        // the LPN holds at least that much. Otherwise the earlier quantity stands.
        if (!params.existsAndNotNull("split_out_qty") && params.existsAndNotNull("select_out_qty")) {
            params.setString("not_ims_not_create_new_lpn", "n");
            if (params.getNumeric("old_lpn_qty").compareTo(params.getNumeric("select_out_qty")) >= 0) {
                finalOutQty = params.getNumeric("select_out_qty");
                finalLpnId = this.saveBySplitLpn(params, finalOutQty);
            }
        }
        final DataRow saveParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"org_code", "old_lpn_id", "old_lpn_qty", "ext_lpn", "new_lpn", "new_lpn_type", "pack_lpn_out_flag", "mn_code", "main_code", "phase_code", "sel_sku_code", "sel_lotno", "mo_code", "max_need_qty", "ref_code", "pl_code", "is_back_mo", "last_index", "scan_lpn", "is_all_seq_lpn", "not_ims_not_create_new_lpn", "amn_out_by", "amn_out_date"});
        this.setThirdOrMesParams(params, saveParams);
        // The work order is checked with the caller's mo_code before the loop below rewrites
        // mo_code for each allocated order.
        final DataRow bsMoRow = checkHelper.checkData("bs_mo", saveParams, 1L);
        saveParams.setObject("bs_mo_row", bsMoRow);
        saveParams.setString("lpn_id", finalLpnId);
        final DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
        saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        // After a split the issued LPN is the new one, so old_lpn_id and old_lpn_qty are pointed
        // at it and its current quantity.
        if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
            saveParams.setString("old_lpn_id", finalLpnId);
            saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
        }
        saveParams.setNumeric("lpn_qty", finalOutQty);
        params.setNumeric("final_lpn_qty", finalOutQty);
        // Fixed document and source type values and trx_type for this save; isOutQc attributes are
        // set next.
        saveParams.setInt("doc_src_type", 3);
        saveParams.setInt("mn_src_type", 2);
        saveParams.setString("trx_type", "WMS0003");
        this.setIsOutQcAttr(saveParams);
        saveParams.setString("is_allow_back", "n");
        // Material may be returned only when phase_code is present and the all-allow-back strategy
        // value includes 1.
        final String allowBackMtrlRangeValue = this.wmsStrategyService.getAllAllowBackMtrlRangeStrategy(saveParams, null, null);
        if (saveParams.existsAndNotEmpty("phase_code") && BsUtils.includeElement(allowBackMtrlRangeValue, new Object[]{1})) {
            saveParams.setString("is_allow_back", "y");
        }
        // Without a new LPN, the stock row is reduced in place. Example: stock 100, issue 30, new
        // lpn_qty 70; stock_update_row holds this for the per-order saves. Otherwise the stock and
        // LPN tree update runs with is_useup set.
        if ("y".equals(DataRowUtils.getStringOrDef(params, "not_ims_not_create_new_lpn", "n"))) {
            final DataRow updRow = DataRowImpl.create();
            BsUtils.copyNotBlankValue(saveParams, updRow, new String[]{"old_lpn_id", "old_lpn_qty"});
            updRow.setObject("lpn_qty", bsLpnStockRow.getNumeric("lpn_qty").subtract(saveParams.getNumeric("lpn_qty")));
            this.masterDaoHelper.updateTable("bs_lpn_stock", updRow);
            saveParams.setObject("stock_update_row", updRow);
        } else {
            saveParams.setString("update_is_useup", "y");
            this.updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
        }
        params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("sel_mo_code", params.getString("mo_code"));
        final List<String> moCodes = (List<String>) params.getObject("mo_code_list", List.class);
        final DataTable dsMnTable = params.getObject("ds_mn_table", DataTable.class);
        // The allocation rows are in schedule-date order, one per order and material, each with
        // its max_need_qty, and the last row carries last_row.
        final List<DataRow> orderMpMoMnMtrlList = this.getNotImsMpMnMtrlList(moCodes, dsMnTable, saveParams);
        BigDecimal allotQty = BigDecimal.ZERO;
        String nextMoCode = "";
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"is_check_rc"});
        // Allocation example: issue 30 over A (need 20) then B (last). A gets 20; B, as the last
        // row, takes the remaining 10 whatever its own need is, and nextMoCode becomes B. If A
        // needed 40, A would get all 30, nextMoCode would be A, and the loop would stop at B with
        // nothing left.
        for (final DataRow moMnMtrlRow : orderMpMoMnMtrlList) {
            final String moCode = moMnMtrlRow.getString("mn_code");
            saveParams.setString("mo_code", moCode);
            saveParams.setString("mn_code", moCode);
            saveParams.setString("ref_code", moCode);
            BsUtils.copyNotBlankValue(moMnMtrlRow, saveParams, new String[]{"dosage", "is_main", "main_code", "last_row"});
            // The first order reached (and its main code) are recorded once per params and not
            // overwritten by later orders.
            if (params.notExists("not_ims_mp_main_code")) {
                params.setString("not_ims_mp_mo_code", moCode);
                params.setString("not_ims_mp_main_code", moMnMtrlRow.getString("main_code"));
            }
            final DataRow curBsMoRow = checkHelper.checkData("bs_mo", saveParams, 1L);
            saveParams.setObject("bs_mo_row", curBsMoRow);
            // is_wrqueue is n only for orders whose rcv_type is 2.
            saveParams.setString("is_wrqueue", (2 == curBsMoRow.getInt("rcv_type")) ? "n" : "y");
            final BigDecimal subQty = NumberUtils.subtract(finalOutQty, allotQty);
            if (NumberUtils.lessEqual(subQty, BigDecimal.ZERO)) {
                if (StringUtils.isBlank(nextMoCode)) {
                    nextMoCode = moCode;
                }
                break;
            }
            // old_lpn_qty now holds the quantity still left to allocate to this and later orders,
            // not the LPN's stock.
            saveParams.setNumeric("old_lpn_qty", subQty);
            final BigDecimal thisMaxNeedQty = moMnMtrlRow.getNumeric("max_need_qty");
            // Rows with no remaining need are skipped unless they are the last row, which takes
            // whatever is left.
            if (moMnMtrlRow.notExists("last_row") && NumberUtils.lessEqual(thisMaxNeedQty, BigDecimal.ZERO)) {
                continue;
            }
            saveParams.setNumeric("max_need_qty", thisMaxNeedQty);
            if (moMnMtrlRow.existsAndNotEmpty("last_row")) {
                allotQty = NumberUtils.add(allotQty, subQty);
                saveParams.setNumeric("lpn_qty", subQty);
                nextMoCode = moCode;
            } else if (NumberUtils.greaterEqual(subQty, thisMaxNeedQty)) {
                allotQty = NumberUtils.add(allotQty, thisMaxNeedQty);
                saveParams.setNumeric("lpn_qty", thisMaxNeedQty);
            } else {
                allotQty = NumberUtils.add(allotQty, subQty);
                saveParams.setNumeric("lpn_qty", subQty);
                if (StringUtils.isBlank(nextMoCode)) {
                    nextMoCode = moCode;
                }
            }
            this.saveByLpnForSeqLpnByOneMo(saveParams, bsLpnStockRow);
        }
        // stock_update_row applied only to the per-order saves of this LPN, so it is removed
        // before saveParams is used further.
        saveParams.remove("stock_update_row");
        final DataRow mtrlRow = checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
        params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
        params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
        params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
        params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
        params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
        params.setString("final_next_mo", nextMoCode);
    }

    /**
     * For rows tied to a work order: sku_code comes from sel_sku_code when that key exists (even
     * if empty) and is null otherwise. is_cmp_sku takes an explicit is_cmp_stock_sku first;
     * otherwise it is y only when the row's sku equals stock_sku_code. lpn_mp_stat is set to 3.
     * pl_code is copied from the order's schedule when one exists; check type 0 may return null.
     */
    @Override
    protected void addBsMnLpnDtoAfter(final DataRow saveParams, final DataRow insertBsMnLpnRow) {
        if (saveParams.existsAndNotEmpty("mo_code")) {
            if (saveParams.exists("sel_sku_code")) {
                insertBsMnLpnRow.setString("sku_code", saveParams.getString("sel_sku_code"));
            } else {
                insertBsMnLpnRow.setNull("sku_code");
            }
            if (saveParams.existsAndNotEmpty("is_cmp_stock_sku")) {
                insertBsMnLpnRow.setString("is_cmp_sku", saveParams.getString("is_cmp_stock_sku"));
            } else if (insertBsMnLpnRow.existsAndNotEmpty("sku_code") && insertBsMnLpnRow.getString("sku_code").equals(this.getStringOrDefaultBlank(saveParams, "stock_sku_code"))) {
                insertBsMnLpnRow.setString("is_cmp_sku", "y");
            } else {
                insertBsMnLpnRow.setString("is_cmp_sku", "n");
            }
            insertBsMnLpnRow.setInt("lpn_mp_stat", 3);
            final DataRow bsMoSchedRow = checkHelper.checkData("bs_mo_sched", saveParams, 0L);
            if (bsMoSchedRow != null && bsMoSchedRow.existsAndNotEmpty("pl_code")) {
                insertBsMnLpnRow.setString("pl_code", bsMoSchedRow.getString("pl_code"));
            }
        }
    }

    /**
     * Builds the allocation rows for one scanned material across the listed orders. Demand rows
     * that share a main code with the material are gathered in schedule-date order, keeping only
     * combinations present in the checked demand table. Demand is added up per order and main, and
     * issues from the last 180 days are subtracted. One row per order and material is returned
     * with its max_need_qty, and the last row carries last_row.
     */
    private List<DataRow> getNotImsMpMnMtrlList(final List<String> moCodes, final DataTable dsMnTable, final DataRow saveParams) {
        final String mtrlCode = saveParams.getString("mtrl_code");
        final boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(saveParams);
        final int bsp131 = this.wmsStrategyService.getBsPrmLotnoControlModelStrategy(saveParams, null);
        final DataRow mtrlRow = checkHelper.checkData("bs_mtrl", saveParams, 1L);
        final boolean isUseSku = "y".equals(mtrlRow.getString("is_use_sku"));
        final int mgType = mtrlRow.getInt("mg_type");
        final DataRow dsMnRow = CaseSensitiveDataRowImpl.create();
        // Sku and lot are normalised the same way in all three passes: sku cleared when the
        // material has no sku control, and lot cleared when bsp131 is 3 or mg_type is 2. This way
        // keys built from demand, query and issue rows line up. The presence keys come at three
        // levels of detail.
        dsMnTable.forEach(row -> {
            if (!isUseSku) {
                row.setNull("sku_code");
            }
            if (3 == bsp131) {
                row.setString("lotno", null);
            }
            if (2 == mgType) {
                row.setString("lotno", null);
            }
            String mainKey = getKey(row, new String[] { "mo_code", "main_code" });
            dsMnRow.setString(mainKey, "y");
            String mainMtrlKey = getKey(row, new String[] { "mo_code", "main_code", "mtrl_code" });
            dsMnRow.setString(mainMtrlKey, "y");
            String mainMtrlSkuLotnoKey = getKey(row, new String[] { "mo_code", "main_code", "mtrl_code", "sku_code", "lotno" });
            dsMnRow.setString(mainMtrlSkuLotnoKey, "y");
        });
        final DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(saveParams, checkParams, new String[]{"org_code", "mtrl_code"});
        checkParams.setObject("mo_code_list", moCodes);
        StringBuilder query = new StringBuilder();
        query.append("select x.dosage,x.mn_code,x.mtrl_code ,x.main_code,x.tn_qty,b.sku_mn_qty,b.sku_code,b.lotno\n");
        query.append("from bs_mn_mtrl x\n");
        // The self-join on y picks every material of each order whose main_code is shared with the
        // scanned material. Substitute rows of the same main therefore count towards the main's
        // demand.
        query.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
        query.append("left join bs_mn_opts b on x.org_code=b.org_code and x.mn_code=b.mn_code and  x.seq=b.seq and b.sku_mn_qty>0   \n");
        query.append("inner join bs_mo c on x.org_code=c.org_code and x.mn_code=c.mo_code \n");
        query.append("left join bs_mo_sched d on c.org_code =d.org_code and c.mo_code =d.mo_code \n");
        query.append("where x.mn_code in (:mo_code_list) and x.org_code =:org_code \n");
        query.append("order by case when d.pbdate is null then c.init_pbdate else d.pbdate end \n");
        final DataTable mtrlDtTable = this.masterDaoHelper.select(query.toString(), checkParams);
        final List<DataRow> mnMtrlList = new ArrayList<>();
        final DataRow qtyRow = CaseSensitiveDataRowImpl.create();
        final List<String> mainCodes = new ArrayList<>();
        mtrlDtTable.forEach(row -> {
            if (!isUseSku) {
                row.setNull("sku_code");
            }
            if (3 == bsp131) {
                row.setString("lotno", null);
            }
            if (2 == mgType) {
                row.setString("lotno", null);
            }
            final boolean isSkuOrLotno = row.existsAndNotEmpty("sku_code") || row.existsAndNotEmpty("lotno");
            // Without point-material need and with no sku or lot, a row counts if its order and
            // main are known. Only rows of the scanned material become candidates, but every row
            // of the main still adds demand. Otherwise the full order, main, material, sku and lot
            // key must match.
            if (!isPointMtrl && !isSkuOrLotno) {
                final String mainKey = this.getKey(row, new String[]{"mn_code", "main_code"});
                if (!dsMnRow.existsAndNotEmpty(mainKey)) {
                    return;
                }
                if (StringUtils.equals(row.getString("mtrl_code"), mtrlCode)) {
                    mnMtrlList.add(row);
                }
            }
            else {
                final String mainMtrlSkuLotnoKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code", "lotno"});
                if (!dsMnRow.existsAndNotEmpty(mainMtrlSkuLotnoKey)) {
                    return;
                }
                mnMtrlList.add(row);
            }
            if (!mainCodes.contains(row.getString("main_code"))) {
                mainCodes.add(row.getString("main_code"));
            }
            final BigDecimal mnQty = row.existsAndNotNull("sku_mn_qty") ? row.getNumeric("sku_mn_qty") : row.getNumeric("tn_qty");
            // Demand totals use keys built with the extra "mn" argument and issued totals use
            // "out". The two are read back separately when the remaining need is worked out.
            final String mainKey2 = this.getKey(row, new String[]{"mn_code", "main_code"}, "mn");
            this.addQtyToRow(qtyRow, mainKey2, mnQty);
            final String mainMtrlKey2 = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "mn");
            this.addQtyToRow(qtyRow, mainMtrlKey2, mnQty);
            final String mainMtrlSkuLotnoKey2 = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code", "lotno"}, "mn");
            this.addQtyToRow(qtyRow, mainMtrlSkuLotnoKey2, mnQty);
        });
        checkParams.setObject("main_code_list", mainCodes);
        // Only LPN issues dated within 180 days before the server time are subtracted from demand.
        checkParams.setDate("before_date", CoreUtils.beforeOfDay(this.masterDaoHelper.getServerDateTime(), 180));
        query = new StringBuilder();
        query.append("select mn_code ,main_code ,mtrl_code ,sku_code ,lotno ,lpn_init_qty ,bk_qty \n");
        query.append("from bs_mn_lpn \n");
        query.append("where org_code=:org_code and mn_code in (:mo_code_list) and main_code in (:main_code_list)\n");
        query.append("and mn_out_date>=:before_date\n");
        final DataTable mnLpnTable = this.masterDaoHelper.select(query.toString(), checkParams);
        if (mnLpnTable.isNotEmpty()) {
            mnLpnTable.forEach(row -> {
                if (!isUseSku) {
                    row.setNull("sku_code");
                }
                if (3 == bsp131) {
                    row.setString("lotno", null);
                }
                if (2 == mgType) {
                    row.setString("lotno", null);
                }
                final boolean isSkuOrLotno = row.existsAndNotEmpty("sku_code") || row.existsAndNotEmpty("lotno");
                if (!isPointMtrl && !isSkuOrLotno) {
                    final String mainKey = this.getKey(row, new String[]{"mn_code", "main_code"});
                    if (dsMnRow.notExistsOrIsEmpty(mainKey)) {
                        return;
                    }
                }
                else {
                    final String mainMtrlSkuLotnoKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code", "lotno"});
                    if (dsMnRow.notExistsOrIsEmpty(mainMtrlSkuLotnoKey)) {
                        return;
                    }
                }
                // Issued quantity is the initial LPN quantity minus the returned quantity; for
                // example 50 issued with 5 returned counts as 45.
                final BigDecimal outQty = NumberUtils.subtract(row.getNumeric("lpn_init_qty"), row.getNumeric("bk_qty"));
                final String mainKey2 = this.getKey(row, new String[]{"mn_code", "main_code"}, "out");
                this.addQtyToRow(qtyRow, mainKey2, outQty);
                final String mainMtrlKey2 = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code"}, "out");
                this.addQtyToRow(qtyRow, mainMtrlKey2, outQty);
                final String mainMtrlSkuLotnoKey2 = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code", "lotno"}, "out");
                this.addQtyToRow(qtyRow, mainMtrlSkuLotnoKey2, outQty);
            });
        }
        final DataRow moFirstNeedQtyRow = CaseSensitiveDataRowImpl.create();
        final DataRow moFirstRow = CaseSensitiveDataRowImpl.create();
        final DataRow moSecondRow = CaseSensitiveDataRowImpl.create();
        // For each order and material, the first candidate is kept as a copy in case no row has
        // need. Remaining need is demand minus issued, at order and main level, or at full key
        // level for point-material or sku/lot rows. The first row with positive need is preferred,
        // and each row's need is added to the order-material total. Example: main demand 15 (10
        // for the material plus 5 for a substitute) with 12 issued leaves 3.
        mnMtrlList.forEach(row -> {
            final String moRowKey = this.getKey(row, new String[]{"mn_code", "mtrl_code"});
            if (moSecondRow.notExists(moRowKey)) {
                final DataRow secondRow = DataRowImpl.create();
                secondRow.addAll(row);
                moSecondRow.setObject(moRowKey, secondRow);
            }
            final boolean isSkuOrLotno2 = row.existsAndNotEmpty("sku_code") || row.existsAndNotEmpty("lotno");
            String mnKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "mn");
            String outKey = this.getKey(row, new String[]{"mn_code", "main_code"}, "out");
            if (isPointMtrl || isSkuOrLotno2) {
                mnKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code", "lotno"}, "mn");
                outKey = this.getKey(row, new String[]{"mn_code", "main_code", "mtrl_code", "sku_code", "lotno"}, "out");
            }
            final BigDecimal thisMaxNeedQty = NumberUtils.subtract(this.getNumberOrDefaultZero(qtyRow, mnKey), this.getNumberOrDefaultZero(qtyRow, outKey));
            if (NumberUtils.greater(thisMaxNeedQty, BigDecimal.ZERO) && moFirstRow.notExists(moRowKey)) {
                moFirstRow.setObject(moRowKey, row);
            }
            this.addQtyToRow(moFirstNeedQtyRow, moRowKey, thisMaxNeedQty);
        });
        final List<DataRow> newMnMtrlList = new ArrayList<>();
        final DataRow existsRow = CaseSensitiveDataRowImpl.create();
        // One row per order and material, in query (schedule) order. Each gets the summed need as
        // max_need_qty, taken from the first row with positive need, or from the saved copy when
        // there is none.
        mnMtrlList.forEach(row -> {
            final String moRowKey = this.getKey(row, new String[]{"mn_code", "mtrl_code"});
            if (existsRow.existsAndNotEmpty(moRowKey)) {
                return;
            }
            if (moFirstRow.existsAndNotNull(moRowKey)) {
                final DataRow curRow = moFirstRow.getObject(moRowKey, DataRow.class);
                curRow.setNumeric("max_need_qty", this.getNumberOrDefaultZero(moFirstNeedQtyRow, moRowKey));
                newMnMtrlList.add(curRow);
                existsRow.setString(moRowKey, "y");
            }
            else if (moSecondRow.existsAndNotNull(moRowKey)) {
                final DataRow curRow = moSecondRow.getObject(moRowKey, DataRow.class);
                curRow.setNumeric("max_need_qty", this.getNumberOrDefaultZero(moFirstNeedQtyRow, moRowKey));
                newMnMtrlList.add(curRow);
                existsRow.setString(moRowKey, "y");
            }
        });
        // Only the final allocation row is marked, so saveByLpnForSeqLpn gives it whatever
        // quantity is still left.
        if (!newMnMtrlList.isEmpty()) {
            final DataRow lastRow = newMnMtrlList.get(newMnMtrlList.size() - 1);
            lastRow.setString("last_row", "y");
        }
        return newMnMtrlList;
    }

    /**
     * Saves one order's share. The material operation count is read before any writes, and RC data
     * is set only when is_check_rc is n. The issue row and its RC links are added. The
     * serial-number tree is written only for the first order of the LPN, because is_add_sn stays
     * on the shared saveParams. Queue, transactions and log follow, then the order update, the
     * custom save hook, and the operation record with the earlier count.
     */
    private void saveByLpnForSeqLpnByOneMo(final DataRow saveParams, final DataRow bsLpnStockRow) {
        final long oldOptTimes = this.getMtrlOptFgOptTimes(saveParams);
        this.selectMoMnOptsHasLpnSku(saveParams, bsLpnStockRow);
        final DataRow bsMoRow = saveParams.getObject("bs_mo_row", DataRow.class);
        if ("n".equals(DataRowUtils.getStringOrDef(saveParams, "is_check_rc", "y"))) {
            final DataRow checkParams = DataRowImpl.create();
            BsUtils.copyNotBlankValue(bsMoRow, checkParams, new String[]{"cust_code", "prod_code"});
            checkParams.setString("mo_code", bsMoRow.getString("mo_code"));
            this.setRcDataInParams(checkParams, bsLpnStockRow);
        }
        final DataRow bsMnLpnRow = this.addBsMnLpnDto(saveParams, bsLpnStockRow);
        this.addBsRcLpnList(bsMoRow, bsMnLpnRow, bsLpnStockRow);
        saveParams.setInt("lpn_mp_stat", bsMnLpnRow.getInt("lpn_mp_stat"));
        if (saveParams.notExists("is_add_sn")) {
            this.addBsMnSnTreeList(bsMnLpnRow);
            saveParams.setString("is_add_sn", "y");
        }
        // lpn_id and lpn are reset to the issued stock LPN before the transaction records, because
        // saveParams may still hold values from an earlier step.
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        this.addBsQueueAndMtrlTranAndLogByMo(saveParams, bsMnLpnRow, bsMoRow, bsLpnStockRow);
        this.updateBsMoDtoAndDocLog(saveParams);
        checkHelper.checkCustomInterfaceCall(() -> this.wmsServiceIntercept.wmsSaveForNotImsApi(saveParams));
        saveParams.setObject("old_opt_times", oldOptTimes);
        this.saveBsMtrlOptFgDto(saveParams);
    }

    /**
     * The order and document log are updated unless is_update_mo is exactly n; setThirdOrMesParams
     * defaults it to y.
     */
    private void updateBsMoDtoAndDocLog(final DataRow saveParams) {
        if ("n".equals(this.getStringOrDefaultBlank(saveParams, "is_update_mo"))) {
            return;
        }
        this.wmsMoCommonService.updateBsMoDtoAndDocLogForMp(saveParams);
    }

    /**
     * Defaults first: is_update_mo y, opt_src_type 27 when missing, and a default evt_code. Then
     * any non-blank caller values for these keys are copied over, so caller values win.
     */
    private void setThirdOrMesParams(final DataRow params, final DataRow saveParams) {
        this.setPdaDataToSaveParams(params, saveParams);
        saveParams.setString("is_update_mo", DataRowUtils.getStringOrDef(params, "is_update_mo", "y"));
        if (params.notExistsOrIsNull("opt_src_type")) {
            saveParams.setInt("opt_src_type", 27);
        }
        saveParams.setString("evt_code", DataRowUtils.getStringOrDef(params, "evt_code", "EVT_WMS00032"));
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"is_update_mo", "opt_src_type", "evt_code"});
    }

    /**
     * Updates the work-order queue and virtual store with this order's lpn_qty. It then adds the
     * LPN stock details and writes a material transaction for the allocated order. The
     * storage-location transaction is written against sel_mo_code, the order chosen in the
     * session. After that mo_code is set back and the issue log is added.
     */
    private void addBsQueueAndMtrlTranAndLogByMo(final DataRow saveParams, final DataRow bsMnLpnRow, final DataRow bsMoRow, final DataRow bsLpnStockRow) {
        final DataRow queueParams = CaseSensitiveDataRowImpl.create();
        BsUtils.copyNotBlankValue(saveParams, queueParams, new String[]{"is_wrqueue", "org_code", "main_code", "opt_src_type", "evt_code", "trx_type", "mo_code", "lpn_id"});
        queueParams.setNumeric("out_qty", saveParams.getNumeric("lpn_qty"));
        queueParams.setString("is_write_vm_and_over", "y");
        this.wmsMoQueueAndVmStoreService.updateMoQueueAndVmStoreTran(queueParams);
        queueParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        queueParams.setString("erp_lotno", bsLpnStockRow.getString("erp_lotno"));
        queueParams.setString("lotno", bsLpnStockRow.getString("lotno"));
        queueParams.setString("sku_code", bsLpnStockRow.getString("sku_code"));
        queueParams.setString("store_code", bsLpnStockRow.getString("store_code"));
        queueParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        queueParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        queueParams.setObject("qlty_stat", bsLpnStockRow.getObject("qlty_stat"));
        queueParams.setObject("storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
        this.wmsMnMpQueueService.addBsMtrlTranDtoByMo(queueParams);
        final String dsMn = queueParams.getString("mo_code");
        queueParams.setString("mo_code", saveParams.getString("sel_mo_code"));
        this.wmsMnMpQueueService.addBsStorelocTranDtoByMo(queueParams);
        queueParams.setString("mo_code", dsMn);
        this.addBsLogDtoByMo(saveParams, bsMnLpnRow);
    }

    /**
     * Works on a copy, so the mo_grp changes made while building the list do not reach the
     * caller's params.
     */
    @Override
    public DataTable getMpMnMtrlDtTable(final DataRow params) {
        final DataRow tableParams = DataRowImpl.create();
        tableParams.addAll(params);
        return this.getMpMnMtrlDtTableForNotImsMoMp(tableParams);
    }

    /**
     * Builds the preparation list. Outside group mode mo_grp is set to null while storage
     * locations, demand and issued data are fetched, then restored. Issued totals are added up
     * before the demand rows are screened, and screening reads them back through
     * getMoMtrlOutRelationData. The rows are then ordered, turned into a typed table and passed to
     * the list interface hook.
     */
    protected DataTable getMpMnMtrlDtTableForNotImsMoMp(final DataRow params) {
        logger.debug("excute 获取非IMS工单备料列表明细method:{}  ,start.", "getMpMnMtrlDtTableForNotImsMoMp");
        final String moGrp = params.getString("mo_grp");
        if (!this.showAllMoDateTableInfo(params)) {
            params.setNull("mo_grp");
        }
        final DataRow storelocCodeDataRow = this.getMoMtrlStorelocCodeData(params);
        final DataTable mnMtrlDataTable = this.wmsNotImsMoCountService.getAllMoMnMtrlDt(params);
        final DataTable mnLpnOutDataTable = this.getAllMoMtrlOutData(params);
        if (!this.showAllMoDateTableInfo(params)) {
            params.setString("mo_grp", moGrp);
        }
        this.screenMnLpnOutDataTable(params, mnLpnOutDataTable);
        final List<DataRowImpl> moMpMtrlList = this.screenMnMtrlDataTable(params, mnMtrlDataTable, storelocCodeDataRow);
        final Collection<DataRowImpl> resultList = this.orderByResultList(params, moMpMtrlList);
        final DataTable result = this.getMpMnMtrlDtTableResult(resultList);
        logger.debug("excute 获取非IMS工单备料列表明细method:{}  ,end.", "getMpMnMtrlDtTableForNotImsMoMp");
        this.wmsGetMtrlMpTableDataApi(params, result);
        return result;
    }

    @Override
    public Integer getMtrlMpTableSrc() {
        return 10;
    }

    /**
     * The fragment lets rows join when either sku_code is null or both are equal. Its aliases a
     * and x must exist in the query it is added to.
     */
    @Override
    protected String getMoMtrlStorelocCodeDataForSql(final DataRow params) {
        return "  and (a.sku_code is null or x.sku_code is null or a.sku_code=x.sku_code ) \n";
    }

    /**
     * Sets the column types, string (s) or numeric (n), for the fixed display columns, then adds
     * the result rows as they are.
     */
    private DataTable getMpMnMtrlDtTableResult(final Collection<DataRowImpl> resultList) {
        final DataTable dataTable = new DataTable();
        dataTable.setColumnAttribute(new ColumnAttribute("mo_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("tn_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("out_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("storeloc_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("is_main", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("main_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_name", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("mtrl_desc", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("over_qty", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("dosage", "n"));
        dataTable.setColumnAttribute(new ColumnAttribute("sku_code", "s"));
        dataTable.setColumnAttribute(new ColumnAttribute("lotno", "s"));
        dataTable.addRows(resultList);
        return dataTable;
    }

    /**
     * Two passes. The first sets mo_code, clears sku for materials without sku control, assigns
     * storage locations and adds up demand: per material with point-material need, otherwise per
     * order and main. The second keeps rows whose mg_type is in getCompareMgType and emits one row
     * per material, or per order, main and material. Rows with no demand are dropped, and fully
     * issued rows are dropped unless show_all is y.
     */
    private List<DataRowImpl> screenMnMtrlDataTable(final DataRow params, final DataTable mnMtrlDataTable, final DataRow storelocCodeDataRow) {
        final List<DataRowImpl> result = new ArrayList<>();
        final DataRow mnMtrlRelDataRow = this.getMnMtrlRelationDataRow(params);
        final DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);
        final boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);
        mnMtrlDataTable.forEach(row -> {
            row.setString("mo_code", row.getString("mn_code"));
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            // Storage-location keys follow the same split: material alone with point-material
            // need, order plus material otherwise.
            BigDecimal mnQty = row.getNumeric("mn_qty");
            if (isPointMtrl) {
                final String storelocKey = row.getString("mtrl_code");
                row.setString("storeloc_code", this.getStringOrDefaultBlank(storelocCodeDataRow, storelocKey));
                final String mtrlOutQtyKey = this.getKey(row, new String[]{"mtrl_code"});
                this.addQtyToRow(mnMtrlRelDataRow, mtrlOutQtyKey, mnQty);
            } else {
                final String storelocKey = this.getKey(row, new String[]{"mo_code", "mtrl_code"});
                row.setString("storeloc_code", this.getStringOrDefaultBlank(storelocCodeDataRow, storelocKey));
                final String moMainMnQtyKey = this.getKey(row, new String[]{"mo_code", "main_code"});
                this.addQtyToRow(mnMtrlRelDataRow, moMainMnQtyKey, mnQty);
            }
        });
        boolean showAllMoData = this.showAllMoDateTableInfo(params);
        final DataRow existsRow = CaseSensitiveDataRowImpl.create();
        mnMtrlDataTable.forEach(row -> {
            final List<Integer> mgTypeArry = this.getCompareMgType();
            if (!mgTypeArry.contains(row.getInt("mg_type"))) {
                logger.debug("删除：物料管理方式为：{},data:{}", this.columnMapHelper.getColumnValueName("mg_type", row.getInt("mg_type")), CoreUtils.objectToJson(row));
                return;
            }
            else {
                // Point-material mode gives one row per material and does not show mo_code.
                // over_qty = issued − demand when that is not negative, otherwise 0.
                if (isPointMtrl) {
                    if (NumberUtils.lessEqual(row.getNumeric("tn_qty"), BigDecimal.ZERO)) {
                        logger.debug("删除：物料表tn_qty:{}<=0,data:{}", row.getString("tn_qty"), CoreUtils.objectToJson(row));
                        return;
                    }
                    final String existsKey = this.getKey(row, new String[]{"mtrl_code"});
                    if (existsRow.notExists(existsKey)) {
                        final DataRowImpl addRow = this.copyShowTableAttrFormRow(row, false);
                        final String mtrlQtyKey = this.getKey(row, new String[]{"mtrl_code"});
                        addRow.setNumeric("tn_qty", this.getNumberOrDefaultZero(mnMtrlRelDataRow, mtrlQtyKey));
                        addRow.setNumeric("out_qty", this.getNumberOrDefaultZero(moMtrlOutRelDataRow, mtrlQtyKey));
                        if (NumberUtils.lessEqual(addRow.getNumeric("tn_qty"), BigDecimal.ZERO)) {
                            logger.debug("删除：物料表tn_qty:{}<=0,data:{}", addRow.getString("tn_qty"), CoreUtils.objectToJson(row));
                            return;
                        }
                        final BigDecimal overQty = NumberUtils.subtract(addRow.getNumeric("out_qty"), addRow.getNumeric("tn_qty"));
                        if (NumberUtils.greaterEqual(overQty, BigDecimal.ZERO)) {
                            addRow.setNumeric("over_qty", overQty);
                            if (!this.isShowAll(params)) {
                                logger.debug("删除：满足物料需求，物料：{}，需求数：{}，备料数：{}", row.getString("mtrl_code"), addRow.getNumeric("tn_qty"), addRow.getNumeric("out_qty"));
                                return;
                            }
                        } else {
                            addRow.setNumeric("over_qty", BigDecimal.ZERO);
                        }
                        result.add(addRow);
                        existsRow.setString(existsKey, "y");
                    }
                } else {
                    // Demand and issued are first compared at order and main level. The main row
                    // then shows its own issued quantity. Substitute rows show demand 0 and over 0
                    // with their own issued quantity. Example: main demand 100 with 30 issued as
                    // the main and 10 as a substitute gives 100/30 and 0/10, both over 0.
                    final String existsKey = this.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code"});
                    final String moMainQtyKey = this.getKey(row, new String[]{"mo_code", "main_code"});
                    if (existsRow.notExists(existsKey)) {
                        final DataRowImpl addRow = this.copyShowTableAttrFormRow(row, showAllMoData);
                        addRow.setNumeric("tn_qty", this.getNumberOrDefaultZero(mnMtrlRelDataRow, moMainQtyKey));
                        addRow.setNumeric("out_qty", this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainQtyKey));
                        if (NumberUtils.lessEqual(addRow.getNumeric("tn_qty"), BigDecimal.ZERO)) {
                            logger.debug("删除：物料表tn_qty_s:{}<=0,data:{}", addRow.getString("tn_qty"), CoreUtils.objectToJson(row));
                            return;
                        }
                        final BigDecimal overQty = NumberUtils.subtract(addRow.getNumeric("out_qty"), addRow.getNumeric("tn_qty"));
                        if (NumberUtils.greaterEqual(overQty, BigDecimal.ZERO)) {
                            addRow.setNumeric("over_qty", overQty);
                            if (!this.isShowAll(params)) {
                                logger.debug("删除：满足物料需求，主料：{}，物料：{}，需求数：{}，备料数：{}", row.getString("main_code"), row.getString("mtrl_code"), addRow.getNumeric("tn_qty"), addRow.getNumeric("out_qty"));
                                return;
                            }
                        } else {
                            addRow.setNumeric("over_qty", BigDecimal.ZERO);
                        }
                        final String moMainMtrlOutQtyKey = this.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code"});
                        if (this.isMain(row)) {
                            addRow.setNumeric("out_qty", this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlOutQtyKey));
                        } else {
                            addRow.setNumeric("tn_qty", BigDecimal.ZERO);
                            addRow.setNumeric("out_qty", this.getNumberOrDefaultZero(moMtrlOutRelDataRow, moMainMtrlOutQtyKey));
                            addRow.setNumeric("over_qty", BigDecimal.ZERO);
                        }
                        result.add(addRow);
                        existsRow.setString(existsKey, "y");
                    }
                }
                return;
            }
        });
        return result;
    }

    /**
     * Starts a new row with only the display columns. mo_code is added only when showMoCode is
     * set, which the callers do in group mode.
     */
    private DataRowImpl copyShowTableAttrFormRow(final DataRowImpl row, final boolean showMoCode) {
        final DataRowImpl result = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRow(result, row, new String[]{"mtrl_code", "storeloc_code", "is_main", "main_code", "mtrl_name", "mtrl_desc"});
        if (showMoCode) {
            result.setString("mo_code", row.getString("mn_code"));
        }
        return result;
    }

    /**
     * Adds each issue's quantity (initial minus returned, for example 50 − 5 = 45) to the issued
     * totals. With point-material need it is added per material; otherwise it is added per order,
     * main and material and also per order and main.
     */
    private void screenMnLpnOutDataTable(final DataRow params, final DataTable mnLpnOutDataTable) {
        final DataRow moMtrlOutRelDataRow = this.getMoMtrlOutRelationData(params);
        final boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);
        mnLpnOutDataTable.forEach(row -> {
            row.setString("mo_code", row.getString("mn_code"));
            if ("n".equals(row.getString("is_use_sku"))) {
                row.setNull("sku_code");
            }
            final BigDecimal outQty = NumberUtils.subtract(row.getNumeric("lpn_init_qty"), row.getNumeric("bk_qty"));
            if (isPointMtrl) {
                final String mtrlOutQtyKey = this.getKey(row, new String[]{"mtrl_code"});
                this.addQtyToRow(moMtrlOutRelDataRow, mtrlOutQtyKey, outQty);
            } else {
                final String moMainMtrlOutQtyKey = this.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code"});
                this.addQtyToRow(moMtrlOutRelDataRow, moMainMtrlOutQtyKey, outQty);
                final String moMainOutQtyKey = this.getKey(row, new String[]{"mo_code", "main_code"});
                this.addQtyToRow(moMtrlOutRelDataRow, moMainOutQtyKey, outQty);
            }
        });
    }

    /**
     * Only an exact y in show_all keeps fully issued rows; missing or other values hide them.
     */
    private boolean isShowAll(final DataRow params) {
        if ("y".equals(this.getStringOrDefaultBlank(params, "show_all"))) {
            return true;
        }
        return false;
    }

    /**
     * Uses the recommend service's permission key, so these calls and the recommend parameters use
     * the same key.
     */
    @Override
    public String getCheckUserMtrlPowerParamsKey() {
        return this.getBaseWmsRecommendService().getCheckUserMtrlPowerParamsKey();
    }

}
