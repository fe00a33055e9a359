/*
 * Checks and posts material receipts against a WMS aux document, one scanned LPN at a time. The
 * steps run in order: checkStepSelectMoCode loads the aux document and its MO into params,
 * checkStepSelectMtrlTable fixes the selected material, checkStepScanLpn validates the scanned
 * LPN, and saveByLpnForSeqLpn or saveByExtLpn writes the receipt. A single params DataRow carries
 * state between these steps: values such as old_audit_uncmp_qty, sel_sku_code, sel_lotno, dosage
 * and max_need_qty are set by one check and read by a later check or by the save. A pack LPN is
 * expanded into its contained LPNs, and each one goes through the same check-and-save path.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Receipt flavour of the MO/MP LPN service. It supplies aux-document queries, checks and writes to
 * the base step flow through overridden hooks, and routes every recommendation call to the aux
 * receipt recommend service.
 */
public class BaseWmsAuxRcvByLpnService extends BaseWmsMoMpByLpnService {

    /**
     * Source of the aux document's material lines, which the pack LPN check uses to decide whether
     * a pack holds any LPN-managed material of the document.
     */
    @Autowired
    protected WmsAuxRcvCountService                             wmsAuxRcvCountService;
    /**
     * Returned by getBaseWmsRecommendService, so recommend types 1, 2 and 5 in this class, and the
     * user material power key, all come from this service.
     */
    @Autowired
    private WmsAuxRcvRecommendService wmsAuxRcvRecommendService     ;

    @Override
    protected WmsAuxRcvRecommendService getBaseWmsRecommendService() {
        return wmsAuxRcvRecommendService;
    }

    /**
     * Passes a single column group, just mtrl_code, to anyMatchSelectRow, so the blind-scan
     * comparison with the selected row is keyed on the material code alone.
     */
    @Override
    protected void checkBlindEqualsSelectRowAfter(DataRow params) {
        List<String[]> list = new ArrayList<>();
        list.add(new String[]{"mtrl_code"});
        anyMatchSelectRow(list, params);
    }

    @Override
    public void checkStepSelectMoCode(DataRow params) {
        // org_code and wms_aux_code must be present before anything is loaded.
        this.checkHelper.checkParams(params, new String[]{"org_code", "wms_aux_code"}, 3L);
        // ob_rute defaults to mtrl_code; getMpMnMtrlDtTable builds its ordering and location
        // columns only for mtrl_code or storeloc_code.
        if (params.notExistsOrIsEmpty("ob_rute")) {
            params.setString("ob_rute", "mtrl_code");
        }

        // The aux document's mn_code becomes both mn_code and mo_code, so the later bs_mo,
        // bs_mn_mtrl and bs_mo_sched lookups all use the document's MO. ref_code keeps the aux
        // code itself.
        DataRow wmsAuxRow = this.checkHelper.checkData("wms_aux", params, 6556161L);
        params.setString("ref_code", wmsAuxRow.getString("wms_aux_code"));
        params.setString("mn_code", wmsAuxRow.getString("mn_code"));
        params.setString("mo_code", wmsAuxRow.getString("mn_code"));
        DataRow bsMoRow = this.checkHelper.checkData("bs_mo", params, 1L);
        this.checkMoIsTfLock(bsMoRow);

        // Store and sub-store are optional filters and are validated only when the client sent
        // them.
        if (params.existsAndNotEmpty("store_code")) {
            this.checkHelper.checkData("bs_store", params, 2425353L);
        }

        if (params.existsAndNotEmpty("storesub_code")) {
            this.checkHelper.checkData("bs_storesub", params, 9L);
        }

        // A schedule row is optional here: the null check leaves pl_code unset when none is found,
        // and addBsMnLpnDtoAfter later copies pl_code only when it is not empty.
        if (params.notExistsOrIsEmpty("pl_code")) {
            DataRow bsMoSchedRow = this.checkHelper.checkData("bs_mo_sched", params, 0L);
            if (bsMoSchedRow != null) {
                params.setString("pl_code", bsMoSchedRow.getString("pl_code"));
            }
        }

        // mo_grp is cleared and the MO attributes are copied so that later steps read them from
        // params without reloading bs_mo. include_pos and phase_type later decide whether the
        // location SKU check runs.
        params.setString("phase_code", bsMoRow.getString("phase_code"));
        params.setNull("mo_grp");
        params.setString("is_complex_mo", bsMoRow.getString("is_complex_mo"));
        params.setString("cust_code", this.getStringOrDefaultBlank(bsMoRow, "cust_code"));
        params.setString("prod_code", this.getStringOrDefaultBlank(bsMoRow, "prod_code"));
        params.setString("sup_code", this.getStringOrDefaultBlank(bsMoRow, "sup_code"));
        params.setInt("mo_omtrl_type", bsMoRow.getInt("mo_omtrl_type"));
        params.setInt("mo_type", bsMoRow.getInt("mo_type"));
        params.setInt("fl_rule", bsMoRow.getInt("fl_rule"));
        params.setInt("include_pos", bsMoRow.getInt("include_pos"));
        if (params.notExistsOrIsEmpty("phase_type")) {
            DataRow bsPhaseRow = this.checkHelper.checkData("bs_phase", params, 1L);
            params.setInt("phase_type", bsPhaseRow.getInt("phase_type"));
        }

        // aux_type is fixed at 2 for this receipt service before the subclass hook runs.
        params.setInt("aux_type", 2);
        this.checkStepSelectMoCodeAfter(params);
    }

    @Override
    public void checkStepSelectMtrlTable(DataRow params) {
        // The selected row must be read before the checks below, because its mtrl_code becomes
        // both mtrl_code and main_code in params.
        DataRow selRow = this.getSelectTableRow(params);
        this.checkHelper.checkData("wms_aux", params, 2561L);
        // The MO checks run only when the earlier step has filled mo_code; the lock check needs
        // the loaded bs_mo row.
        if (params.existsAndNotEmpty("mo_code")) {
            this.checkHelper.checkData("bs_mo", params, 6145L);
            DataRow bsMoRow = this.checkHelper.checkData("bs_mo", params, 1L);
            this.checkMoIsTfLock(bsMoRow);
        }

        params.setString("mtrl_code", selRow.getString("mtrl_code"));
        params.setString("main_code", selRow.getString("mtrl_code"));
        // mg_type from the material master is kept in params; checkLpnStockQtyByWmsAuxRcv uses it
        // to choose between its two over-quantity messages.
        DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", params, 1L);
        params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
    }

    @Override
    protected DataTable getMpLpnStockDtForMnMtrlDtTableForMpInit(DataRow checkParams) {
        // Delegates to wmsAuxRcvCountService; checkStepScanLpnForPackLpnCommon filters the result
        // down to rows with mg_type 1.
        return this.wmsAuxRcvCountService.getMnMtrlDtTableDataForMpInit(checkParams);
    }

    /**
     * Builds a list recommendation with recommend_type 2 for the selected material. Store and
     * sub-store narrow it only when they are not blank, and the list is returned under
     * recommend_dt_table.
     */
    @Override
    public DataRow getRecommendDt(DataRow params) {
        DataRow recParams = DataRowImpl.create();
        recParams.setInt("recommend_type", 2);
        BsUtils.copyNotBlankValue(params, recParams, new String[]{"org_code", "wms_aux_code", "store_code", "storesub_code"});
        DataRow selectRow = this.getSelectTableRow(params);
        recParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
        this.setCheckUserMtrlPowerParamsKeyForRecommend(params, recParams);
        DataRow recDataRow = this.getBaseWmsRecommendService().recommend(recParams);
        DataRow result = DataRowImpl.create();
        result.setObject("recommend_dt_table", recDataRow.getObject("_result_"));
        return result;
    }

    /**
     * Single-LPN recommendation with recommend_type 1. It copies only org and aux codes, so no
     * store filter applies, and it returns the _result_ row itself rather than wrapping it.
     */
    @Override
    public DataRow getRecommendOne(DataRow params) {
        DataRow recParams = DataRowImpl.create();
        recParams.setInt("recommend_type", 1);
        BsUtils.copyNotBlankValue(params, recParams, new String[]{"org_code", "wms_aux_code"});
        DataRow selectRow = this.getSelectTableRow(params);
        recParams.setString("mtrl_code", selectRow.getString("mtrl_code"));
        this.setCheckUserMtrlPowerParamsKeyForRecommend(params, recParams);
        DataRow recDataRow = this.getBaseWmsRecommendService().recommend(recParams);
        return recDataRow.getObject("_result_", DataRow.class);
    }

    @Override
    public void checkStepScanLpn(DataRow params) {
        // The material selection checks run again first, so mtrl_code, main_code and mg_type match
        // the current selection. analysisLpnQrcode then parses the scan, and scan_lpn_type 2 sends
        // it down the pack LPN path.
        this.checkStepSelectMtrlTable(params);
        this.analysisLpnQrcode(params);
        if (2 == params.getInt("scan_lpn_type")) {
            this.checkStepScanLpnForPackLpn(params);
        } else {
            this.checkStepScanLpnCommon(params);
        }

    }

    /**
     * For a pack whose contents are all sequence LPNs, the save needs explicit confirmation. Until
     * pack_lpn_out_flag is present and not "n", a ClientConfirmException keyed on that flag goes
     * back to the client. Once confirmed, the contents table is parked in bs_lpn_stock_table for
     * saveByExtLpn and is_save is set to y.
     */
    private void checkStepScanLpnForPackLpn(DataRow params) {
        DataTable lpnStockTable = this.checkStepScanLpnForPackLpnCommon(params);
        if (this.isAllSeqLpn(params)) {
            if (!params.notExistsOrIsEmpty("pack_lpn_out_flag") && !"n".equals(params.getString("pack_lpn_out_flag"))) {
                params.setObject("bs_lpn_stock_table", lpnStockTable);
                params.setString("is_save", "y");
            } else {
                throw new ClientConfirmException("pack_lpn_out_flag", this.messageHelper.getAsFormat("wms.msg.0954", new Object[]{params.getString("scan_lpn")}));
            }
        }
    }

    /**
     * Returns the pack contents only when they are non-empty and all sequence LPNs. Otherwise the
     * pack passes only if at least one contained LPN carries a material that appears on the
     * document with mg_type 1. In that case an empty table is returned, and if no such LPN exists
     * the call throws. An empty contents table therefore always throws.
     */
    private DataTable checkStepScanLpnForPackLpnCommon(DataRow params) {
        String lpn = params.getString("scan_lpn");
        DataTable dataTable = this.getAllSeqLpnForPackLpn(params);
        if (!dataTable.isNotEmpty() || !this.isAllSeqLpn(params)) {
            // The material code is used as the key, so exists() acts as a set lookup over the
            // document's LPN-managed materials.
            DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code", params.getString("org_code"));
            checkParams.setString("phase_code", this.getStringOrDefaultBlank(params, "phase_code"));
            checkParams.setString("mo_code", params.getString("mo_code"));
            // mn_code is taken from mo_code, matching how checkStepSelectMoCode filled both from
            // the aux document's mn_code.
            checkParams.setString("mn_code", params.getString("mo_code"));
            checkParams.setString("wms_aux_code", params.getString("wms_aux_code"));
            DataTable mnMtrlTable = this.getMpLpnStockDtForMnMtrlDtTableForMpInit(checkParams);
            mnMtrlTable.forEach((row) -> {
                if (1 == row.getInt("mg_type")) {
                    mnMtrlMap.setString(row.getString("mtrl_code"), "y");
                }

            });
            DataRow hasMtrlRow = (DataRow)dataTable.stream().filter((row) -> {
                return mnMtrlMap.exists(row.getString("mtrl_code"));
            }).findAny().orElse(null);
            if (hasMtrlRow == null) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0955", new Object[]{lpn, this.messageHelper.getColumn("wms_aux_code"), params.getString("wms_aux_code")}));
            } else {
                return new DataTable();
            }
        } else {
            return dataTable;
        }
    }

    @Override
    public void checkStepScanLpnCommon(DataRow params) {
        // The sequence LPN checks run before the custom interface hook, so the hook sees params
        // already enriched with sel_sku_code, dosage and max_need_qty.
        this.checkStepScanLpnForSeqLpn(params);
        this.checkHelper.checkCustomInterfaceCall(() -> {
            this.wmsServiceIntercept.wmsCheckForRepairApi(params);
        });
        // When an LPN was picked from a list but no quantity was chosen yet, the step stops before
        // checkStepScanLpnAfter; that hook runs on the later call that carries select_out_qty.
        if (params.existsAndNotEmpty("select_lpn_id") && params.notExists("select_out_qty")) {
            return;
        }

        this.checkStepScanLpnAfter(params);
    }

    private void checkStepScanLpnForSeqLpn(DataRow params) {
        // The stock row's lpn_qty is overwritten below by the requested quantity, so every later
        // check validates what will actually be received. split_out_qty is applied last and wins
        // when both quantities are sent.
        DataRow lpnStockRow = this.checkLpnStockAttr(params);
        this.checkStoreCodeAndStoresubCode(params, lpnStockRow);
        if (params.exists("select_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("select_out_qty"));
        }

        if (params.exists("split_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty", params.getNumeric("split_out_qty"));
        }

        // A missing material master row is an error, reported with the LPN, material and org from
        // the stock row.
        DataRow mtrlRow = this.checkHelper.checkData("bs_mtrl", params, 0L);
        if (mtrlRow != null && !mtrlRow.isEmpty()) {
            params.setInt("mtrl_spcl", mtrlRow.getInt("mtrl_spcl"));
            params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
            // For a material without SKU management, the LPN's sku_code is cleared so that later
            // SKU comparisons and the save ignore it.
            if ("n".equals(mtrlRow.getString("is_use_sku"))) {
                lpnStockRow.setNull("sku_code");
            }

            // is_check_rc chooses between validating the RC data and only copying it into params.
            if ("y".equals(params.getString("is_check_rc"))) {
                this.checkRcData(params, lpnStockRow);
            } else {
                this.setRcDataInParams(params, lpnStockRow);
            }

            if ("y".equals(params.getString("is_check_msd"))) {
                this.checkMsdOverDueData(lpnStockRow);
            }

            if ("y".equals(params.getString("is_check_ts_lock"))) {
                this.checkTsLockData(lpnStockRow);
            }

            // Order matters here. checkMoMnMtrlQty returns the MN lines that the SKU/lot check
            // narrows. checkMtrlExistsInWmsAux stores the old_ quantities that the final quantity
            // check reads. The SKU/lot check fills sel_sku_code and sel_lotno, which the recommend
            // check then passes on.
            this.checkErpLotnoData(params, lpnStockRow);
            this.checkExtLpnAndLpnRalation(params, lpnStockRow);
            DataTable dsMnTable = this.checkMoMnMtrlQty(params);
            this.checkMtrlExistsInWmsAux(params, lpnStockRow);
            this.checkIsInMnStore(params, lpnStockRow);
            this.checkMtrlSpclForPcbAndMa(params, lpnStockRow);
            this.checkLpnSkuAndLotnoByWmsAuxRcv(params, lpnStockRow, dsMnTable);
            this.checkLpnByWmsAuxRcvRecommendValid(params, lpnStockRow);
            this.checkLpnStockQtyByWmsAuxRcv(params, lpnStockRow);
        } else {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0918", new Object[]{lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("org_code")}));
        }
    }

    private void checkLpnStockQtyByWmsAuxRcv(DataRow params, DataRow lpnStockRow) {
        // Compares the LPN quantity with the document line's remaining quantity. Example:
        // remaining 100 and LPN 120 goes to checkSplitLpn with the message naming 120 and 100,
        // while LPN 80 passes. A negative remaining quantity is shown as 0 in the message.
        boolean isSkipOver = this.isSkipOverCheck(params);
        BigDecimal lpnQty = lpnStockRow.getNumeric("lpn_qty");
        BigDecimal subMnQty = params.getNumeric("old_audit_uncmp_qty");
        if (lpnQty.compareTo(subMnQty) > 0 && !isSkipOver) {
            String errorMsg = this.messageHelper.getAsFormat("wms.msg.0881", new Object[]{lpnStockRow.getString("mtrl_code"), lpnQty, subMnQty.max(BigDecimal.ZERO)});
            // Material with mg_type other than 1 gets message 0883 instead of 0881.
            if (1 != params.getInt("mg_type")) {
                errorMsg = this.messageHelper.getAsFormat("wms.msg.0883", new Object[]{lpnStockRow.getString("mtrl_code"), lpnQty, subMnQty.max(BigDecimal.ZERO)});
            }

            this.checkSplitLpn(lpnQty, subMnQty, params, errorMsg);
        }

        // max_need_qty is always set to the remaining quantity, even when the LPN fits, and
        // saveByLpnForSeqLpn copies it into the save parameters.
        params.setNumeric("max_need_qty", subMnQty);
    }

    /**
     * Only mtrl_spcl 4 and 5 are checked. Value 4 asks bsGetPcbCanUseTag and value 5 asks
     * bsGetAuxCanUseTag, both for this org and MO, and a returned tag of 2 rejects the LPN with
     * the BOM side in the message.
     */
    private void checkMtrlSpclForPcbAndMa(DataRow params, DataRow lpnStockRow) {
        DataRow checkParams;
        if (4 == params.getInt("mtrl_spcl")) {
            checkParams = DataRowImpl.create();
            checkParams.setString("aorg_code", params.getString("org_code"));
            checkParams.setString("amo_code", params.getString("mo_code"));
            DataRow pcbRow = this.bsService.bsGetPcbCanUseTag(checkParams);
            if (2 == pcbRow.getInt("pcb_tag")) {
                this.throwCannotMpMtrlSpclForPcbOrMa(params, lpnStockRow);
            }
        }

        if (5 == params.getInt("mtrl_spcl")) {
            checkParams = DataRowImpl.create();
            checkParams.setString("aorg_code", params.getString("org_code"));
            checkParams.setString("amo_code", params.getString("mo_code"));
            DataRow auxRow = this.bsService.bsGetAuxCanUseTag(checkParams);
            if (2 == auxRow.getInt("aux_tag")) {
                this.throwCannotMpMtrlSpclForPcbOrMa(params, lpnStockRow);
            }
        }

    }

    /**
     * Always throws. The MO's bom_side chooses the display name: bom_side 1 shows the name for
     * value 2, bom_side 2 shows the name for value 1, and anything else shows the name for 0.
     */
    private void throwCannotMpMtrlSpclForPcbOrMa(DataRow params, DataRow lpnStockRow) {
        DataRow bsMoSmtRow = this.checkHelper.checkData("bs_mo_smt", params, 1L);
        String bomSideMsg = this.columnMapHelper.getColumnValueName("bom_side", 0);
        if (1 == bsMoSmtRow.getInt("bom_side")) {
            bomSideMsg = this.columnMapHelper.getColumnValueName("bom_side", 2);
        }

        if (2 == bsMoSmtRow.getInt("bom_side")) {
            bomSideMsg = this.columnMapHelper.getColumnValueName("bom_side", 1);
        }

        throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1268", new Object[]{lpnStockRow.getString("mtrl_code"), this.columnMapHelper.getColumnValueName("mtrl_spcl", params.getInt("mtrl_spcl")), bomSideMsg}));
    }

    @Override
    protected void checkIsInMnStoreThrowExceptionMsg(DataRow params, DataRow lpnStockRow) {
        // Supplies this service's message for an LPN outside the MN stores, naming the LPN,
        // material or lot as chosen by the shared helpers.
        throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1266", new Object[]{this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow)}));
    }

    protected void checkMtrlExistsInWmsAux(DataRow params, DataRow lpnStockRow) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("wms_aux_code", params.getString("wms_aux_code"));
        // mtrl_code and lpn_id are copied only when not blank; the document line lookup is by org,
        // aux code and material.
        BsUtils.copyNotBlankValue(lpnStockRow, checkParams, new String[]{"mtrl_code", "lpn_id"});
        StringBuilder query = new StringBuilder();
        query.append("select org_code ,wms_aux_code ,seq ,mtrl_code ,audit_qty ,audit_uncmp_qty ,audit_cmp_qty\n");
        query.append("from wms_aux_mtrl");
        query.append("\n");
        query.append("where org_code =:org_code and wms_aux_code =:wms_aux_code and mtrl_code =:mtrl_code");
        query.append("\n");
        DataRow wmsAuxMtrlRow = this.masterDaoHelper.selectOne(query.toString(), checkParams);
        if (wmsAuxMtrlRow == null) {
            this.throwMtrlNotExistsInMnException(params, lpnStockRow);
        }

        // the same lpn may only be received once per aux document
        if (checkParams.existsAndNotEmpty("lpn_id")) {
            query = new StringBuilder();
            query.append("select 1");
            query.append("\n");
            query.append("from wms_aux_lpn");
            query.append("\n");
            query.append("where org_code =:org_code and wms_aux_code =:wms_aux_code and lpn_id =:lpn_id");
            query.append("\n");
            if (this.masterDaoHelper.hasData(query.toString(), checkParams)) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0696", new Object[]{this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow)}));
            }
        }

        // A line with nothing left to receive, where audit_uncmp_qty is zero or below, is
        // rejected. The message depends on isMgTypeForLpn, and the second form names wave_ref_type
        // 7 and the aux code.
        if (NumberUtils.lessEqual(wmsAuxMtrlRow.getNumeric("audit_uncmp_qty"), BigDecimal.ZERO)) {
            if (this.isMgTypeForLpn()) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1267", new Object[]{lpnStockRow.getString("mtrl_code")}));
            } else {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1350", new Object[]{lpnStockRow.getString("mtrl_code"), this.columnMapHelper.getColumnValueName("wave_ref_type", 7), params.getString("wms_aux_code")}));
            }
        } else {
            // The line's seq and quantities are kept as old_ values in params;
            // checkLpnStockQtyByWmsAuxRcv, setThirdOrMesParams and updateWmsAuxMtrlDt read them
            // later.
            BsUtils.setOldColumnCodeAndValueFromRow(params, wmsAuxMtrlRow, new String[]{"seq", "audit_qty", "audit_cmp_qty", "audit_uncmp_qty"});
        }
    }

    protected DataTable checkMoMnMtrlQty(DataRow params) {
        // Loads this material's MN lines for the MO, each joined to its SKU options with a
        // positive sku_mn_qty. sku_mn_qtys totals those options per MN line (mn_code, seq). The
        // table is returned for the SKU/lot check to narrow in place.
        boolean isPointMtrl = this.wmsStrategyService.isPointMtrlNeed(params);
        DataRow checkParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkParams, new String[]{"mo_code", "org_code", "mtrl_code"});
        StringBuilder query = new StringBuilder();
        query.append("select a.dosage,a.is_main,a.mn_code,a.tn_qty,a.tn_qty_s,a.main_code,a.mtrl_code,b.sup_code, c.mo_code,c.prod_code,c.cust_code,b.sku_code,b.lotno,b.sku_mn_qty \n");
        query.append(",sum(b.sku_mn_qty) over(partition by a.mn_code,a.seq) sku_mn_qtys \n");
        query.append("from bs_mn_mtrl a \n");
        query.append("left join bs_mn_opts b on a.org_code=b.org_code and a.mn_code=b.mn_code and  a.seq=b.seq and b.sku_mn_qty>0 \n");
        query.append("inner join bs_mo c on a.org_code=c.org_code and a.mn_code=c.mo_code \n");
        query.append("where a.org_code=:org_code \n");
        query.append("  and a.mn_code =:mo_code   and a.mtrl_code=:mtrl_code \n");
        DataTable dataTable = this.masterDaoHelper.select(query.toString(), checkParams);
        // No MN line for the material on this MO is an error.
        if (dataTable.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1257", new Object[]{checkParams.getString("mtrl_code"), checkParams.getString("mo_code")}));
        } else {
            boolean isMatch = dataTable.stream().anyMatch((row) -> {
                return NumberUtils.greater(row.getNumeric("tn_qty"), BigDecimal.ZERO);
            });
            // When no line of the material itself has a positive tn_qty, and the strategy does not
            // require point material, a fallback query sums tn_qty over every MN line that shares
            // a main_code with this material. Without a group by, the having clause applies to
            // that whole set. Example: a substitute with tn_qty 0 passes when its main material
            // has tn_qty 50.
            if (!isMatch && !isPointMtrl) {
                query = new StringBuilder();
                query.append("select 1\n");
                query.append("from bs_mn_mtrl x\n");
                query.append("inner join bs_mn_mtrl y on x.mn_code =y.mn_code and x.org_code =y.org_code and x.main_code =y.main_code and y.mtrl_code =:mtrl_code\n");
                query.append("where x.org_code=:org_code and x.mn_code =:mo_code ");
                query.append("\n");
                query.append("having sum(x.tn_qty)>0");
                query.append("\n");
                isMatch = this.masterDaoHelper.hasData(query.toString(), checkParams);
            }

            if (!isMatch) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1240", new Object[]{params.getString("mtrl_code"), params.getString("mo_code")}));
            } else {
                // Each MN line that has SKU options must have options adding up to its tn_qty.
                // Example: tn_qty 100 with options 60 and 40 passes, while a single option of 60
                // throws 1242. Lines without options have a null sku_mn_qtys and are skipped.
                dataTable.forEach((row) -> {
                    if (row.existsAndNotNull("sku_mn_qtys") && NumberUtils.notEqual(row.getNumeric("tn_qty"), row.getNumeric("sku_mn_qtys"))) {
                        throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1242", new Object[]{params.getString("mtrl_code"), params.getString("mo_code"), row.getNumeric("sku_mn_qtys"), row.getNumeric("tn_qty")}));
                    }
                });
                return dataTable;
            }
        }
    }

    private void checkLpnByWmsAuxRcvRecommendValid(DataRow params, DataRow lpnStockRow) {
        // is_skip_rec_check y bypasses the recommend validation entirely.
        if (params.existsAndNotEmpty("is_skip_rec_check") && "y".equals(params.getString("is_skip_rec_check"))) {
            return;
        } else {
            // recommend_type 5 asks the recommend service to validate this specific LPN against
            // the check flags the client sent. The returned row is ignored, so only an exception
            // from recommend can reject the LPN.
            DataRow recParams = DataRowImpl.create();
            recParams.setInt("recommend_type", 5);
            BsUtils.copyNotBlankValue(params, recParams, new String[]{"org_code", "wms_aux_code", "lpn_id", "is_check_fifo", "is_check_bulk", "is_check_msd", "is_check_ts_lock", "is_check_lpn_lock_type", "scan_lpn_type", "scan_lpn"});
            DataRow selRow = this.getSelectTableRow(params);
            BsUtils.copyNotBlankValue(selRow, recParams, new String[]{"mtrl_code", "main_code"});
            // main_code falls back to mtrl_code when the selected row has none.
            if (recParams.notExistsOrIsEmpty("main_code")) {
                recParams.setString("main_code", recParams.getString("mtrl_code"));
            }

            if (params.existsAndNotEmpty("sel_sku_code")) {
                recParams.setString("sku_code", params.getString("sel_sku_code"));
            }

            if (params.existsAndNotEmpty("sel_lotno")) {
                recParams.setString("lotno", params.getString("sel_lotno"));
            }

            // led_sup_code is copied whenever the key exists, even if empty, unlike the not-blank
            // copies above.
            if (params.exists("led_sup_code")) {
                recParams.setString("led_sup_code", params.getString("led_sup_code"));
            }

            // The store comes from the LPN's stock row, not from the store the user selected.
            recParams.setString("store_code", lpnStockRow.getString("store_code"));
            this.getBaseWmsRecommendService().recommend(recParams);
        }
    }

    private void checkLpnSkuAndLotnoByWmsAuxRcv(final DataRow params, final DataRow lpnStockRow, final DataTable dsMnTable) {
        int lotnoControlModel;
        // The SKU part runs only for SKU-managed material. When the MO includes positions and
        // phase_type is not 3, MN lines are first limited to main/material/SKU combinations listed
        // in bs_mo_mtrlloc, keeping lines with an empty or positive sku_mn_qty.
        if ("y".equals(params.getString("is_use_sku"))) {
            boolean checkLocPosSku = false;
            if (1 == params.getInt("include_pos") && 3 != params.getInt("phase_type")) {
                checkLocPosSku = true;
            }

            boolean isNotControlSku = false;
            if (checkLocPosSku) {
                String sql = "select main_code,mtrl_code,sku_code from bs_mo_mtrlloc where mo_code =:mo_code and org_code =:org_code and mtrl_code =:mtrl_code ";
                DataTable locDataTable = this.masterDaoHelper.select(sql, params);
                DataRow locExistsMtrlRow = CaseSensitiveDataRowImpl.create();
                if (locDataTable.isNotEmpty()) {
                    locDataTable.forEach((row) -> {
                        String key = this.getKey(row, new String[]{"main_code", "mtrl_code", "sku_code"});
                        locExistsMtrlRow.setString(key, "y");
                    });
                }

                List<DataRowImpl> dsSkulist = dsMnTable.stream().filter((row) -> {
                    String key = this.getKey(row, new String[]{"main_code", "mtrl_code", "sku_code"});
                    boolean isSkuMn = row.notExistsOrIsEmpty("sku_mn_qty") || NumberUtils.greater(row.getNumeric("sku_mn_qty"), BigDecimal.ZERO);
                    return locExistsMtrlRow.existsAndNotEmpty(key) && isSkuMn;
                }).collect(Collectors.toList());
                // When the SKU control strategy is not 1 and no remaining location line has a SKU,
                // SKU is treated as uncontrolled: sel_sku_code is cleared and dsMnTable is left
                // untouched. In every other case dsMnTable is replaced by the location-filtered
                // lines.
                int skuControlModel = this.wmsStrategyService.getPhasePrmMtrlMnOptsSkuControlModelStrategy(params, (String)null, (String)null);
                boolean hasSku = dsSkulist.stream().anyMatch((row) -> {
                    return row.existsAndNotEmpty("sku_code");
                });
                if (1 != skuControlModel && !hasSku) {
                    isNotControlSku = true;
                } else {
                    dsMnTable.clearRows();
                    dsMnTable.addRows(dsSkulist);
                }
            }

            if (isNotControlSku) {
                params.setNull("sel_sku_code");
            } else {
                boolean isThrowSkuException = false;
                // With no MN lines left, only an LPN that carries a SKU is rejected. Otherwise the
                // LPN's SKU must equal a line's SKU, with two null SKUs counting as equal, and the
                // table is narrowed to the matching lines.
                if (dsMnTable.isEmpty()) {
                    if (lpnStockRow.existsAndNotEmpty("sku_code")) {
                        isThrowSkuException = true;
                    }
                } else {
                    List<DataRowImpl> dsSkulist = dsMnTable.stream().filter((row) -> {
                        return StringUtils.equals(row.getString("sku_code"), lpnStockRow.getString("sku_code"));
                    }).collect(Collectors.toList());
                    if (dsSkulist.isEmpty()) {
                        isThrowSkuException = true;
                    } else {
                        dsMnTable.clearRows();
                        dsMnTable.addRows(dsSkulist);
                    }
                }

                // Message 0910 covers an LPN without a SKU, and 1244 covers a SKU that no MN line
                // of the MO accepts.
                if (isThrowSkuException) {
                    if (lpnStockRow.notExistsOrIsEmpty("sku_code")) {
                        throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0910", new Object[]{this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow)}));
                    }

                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1244", new Object[]{this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow), lpnStockRow.getString("sku_code"), params.getString("mo_code")}));
                }

                // The LPN's SKU becomes sel_sku_code, which the recommend check and the save
                // parameters then use.
                params.setString("sel_sku_code", lpnStockRow.getString("sku_code"));
            }
        }

        // Lot control applies when the strategy returns 1 and the material is not of the
        // part-number type. A line with no lotno accepts any lot, and a line with a lotno must
        // equal the LPN's lot. A match also sets sel_lotno as a side effect inside the filter.
        lotnoControlModel = this.wmsStrategyService.getBsPrmLotnoControlModelStrategy(params, (String)null);
        if (1 == lotnoControlModel && !this.isMgTypePartNo(params)) {
            List<DataRowImpl> mnMtrlList = dsMnTable.stream().filter((row) -> {
                if (row.existsAndNotEmpty("lotno")) {
                    if (!StringUtils.equals(row.getString("lotno"), lpnStockRow.getString("lotno"))) {
                        return false;
                    }

                    params.setString("sel_lotno", lpnStockRow.getString("lotno"));
                }

                return true;
            }).collect(Collectors.toList());
            // When no line accepts the lot, the message depends on what is known. A missing LPN
            // lot gives 0915 or 0399, a chosen SKU gives 0871 naming SKU and lot, and otherwise
            // 0873 names the lot.
            if (mnMtrlList.isEmpty()) {
                if (lpnStockRow.notExistsOrIsEmpty("lotno")) {
                    if (this.isMgTypeForLpn()) {
                        throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0915", new Object[]{this.getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), this.getLpnOrMtrlOrLotno(lpnStockRow)}));
                    }

                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0399", new Object[]{lpnStockRow.getString("mtrl_code")}));
                }

                if (params.existsAndNotEmpty("sel_sku_code")) {
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0871", new Object[]{lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("sku_code"), lpnStockRow.getString("lotno"), params.getString("mo_code")}));
                }

                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0873", new Object[]{lpnStockRow.getString("mtrl_code"), lpnStockRow.getString("lotno"), params.getString("mo_code")}));
            }

            dsMnTable.clearRows();
            dsMnTable.addRows(mnMtrlList);
        }

        // Defaults before the dosage lookup are dosage 0, main_code equal to the material and
        // is_main y. They stay in place when no MN lines remain.
        params.setNumeric("dosage", BigDecimal.ZERO);
        params.setString("main_code", params.getString("mtrl_code"));
        params.setString("is_main", "y");
        if (dsMnTable.isNotEmpty()) {
            List<DataRowImpl> mnMtrlList = dsMnTable.stream().filter((row) -> {
                return StringUtils.equals("y", row.getString("is_main"));
            }).collect(Collectors.toList());
            // When none of the remaining lines is a main line, the material is taken as a
            // substitute. Dosage is read from bs_mn_mtrl using the first remaining line's
            // main_code, and if that query returns no row, the defaults above stay.
            if (mnMtrlList.isEmpty()) {
                // substitute material: take the dosage of its main material
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("org_code", params.getString("org_code"));
                checkParams.setString("mo_code", params.getString("mo_code"));
                checkParams.setString("main_code", dsMnTable.get(0).getString("main_code"));
                String sql = "select dosage from bs_mn_mtrl where mn_code=:mo_code and main_code=:main_code and org_code=:org_code";
                DataRow oneRow = this.masterDaoHelper.selectOne(sql, checkParams);
                if (oneRow != null) {
                    params.setNumeric("dosage", oneRow.getNumeric("dosage"));
                    params.setString("main_code", checkParams.getString("main_code"));
                    params.setString("is_main", "n");
                }
            } else {
                // With main lines present, the first one supplies both dosage and main_code.
                params.setNumeric("dosage", mnMtrlList.get(0).getNumeric("dosage"));
                params.setString("main_code", mnMtrlList.get(0).getString("main_code"));
            }
        }

    }

    @Override
    public void checkStepScanSelectOutQty(DataRow params) {
        // Quantity entry for a listed LPN uses the aux-specific variant of the check.
        this.checkStepScanSelectOutQtyByWmsAux(params);
    }

    @Override
    protected void checkStepScanSplitOutQty(DataRow params) {
        // Split quantity entry also uses the aux-specific variant.
        this.checkStepScanSplitOutQtyByWmsAux(params);
    }

    @Override
    @MasterTransactional
    public void saveByExtLpn(DataRow params) {
        // Only a confirmed pack of sequence LPNs is saved here. Each contained LPN, in the order
        // chosen by orderByRmaCodeAndBadAndBulkAndFifoForPackLpnStockData, is checked and saved as
        // if scanned on its own.
        if (this.isAllSeqLpn(params)) {
            DataTable mpMnMtrlDtTable = this.getMpMnMtrlDtTable(params);
            // Material table rows are grouped by mtrl_code so that setNewSelectRowForPackLpn can
            // build a selection row for each contained LPN's material.
            Map<String, List<DataRowImpl>> mtrlCodeColecctMap = (Map)mpMnMtrlDtTable.stream().collect(Collectors.groupingBy((row) -> {
                return row.getString("mtrl_code");
            }));
            DataTable lpnStockTable = params.getObject("bs_lpn_stock_table", DataTable.class);
            List<DataRow> bulkList = this.bsLpnStockService.orderByRmaCodeAndBadAndBulkAndFifoForPackLpnStockData(lpnStockTable, params);
            BigDecimal totalFinalLpnQty = BigDecimal.ZERO;
            int index = 1;

            for (DataRow row : bulkList) {
                DataTable mpDataTable = params.getObject("wms_mn_mtrl_dt_table", DataTable.class);
                DataRowImpl newSelRow = this.setNewSelectRowForPackLpn(row, mtrlCodeColecctMap, false);
                // The first row of wms_mn_mtrl_dt_table is swapped for the new selection. Because
                // of this, the following checkStepSelectMtrlTable call and getSelectTableRow see
                // the contained LPN's material.
                mpDataTable.remove(0);
                mpDataTable.add(newSelRow);
                this.checkStepSelectMtrlTable(params);
                // last_index is set to y only for the final contained LPN and then travels into
                // the save parameters.
                if (index == bulkList.size()) {
                    params.setString("last_index", "y");
                }

                ++index;
                params.setString("lpn_id", row.getString("lpn_id"));
                params.setString("lpn", row.getString("lpn"));
                this.checkStepScanLpnCommon(params);
                this.saveByLpnForSeqLpn(params);
                // Sums what each save actually received. Example: contents saved at 10, 20 and 5
                // give total_final_lpn_qty 35.
                totalFinalLpnQty = NumberUtils.add(totalFinalLpnQty, params.getNumeric("final_lpn_qty"));
            }

            // The parked contents table and the light_off_ values left by the last iteration are
            // removed, so only the total is returned.
            params.remove("bs_lpn_stock_table");
            params.remove("light_off_lpn_id");
            params.remove("light_off_storeloc_code");
            params.remove("light_off_store_code");
            params.setNumeric("total_final_lpn_qty", totalFinalLpnQty);
        }

    }

    @Override
    @MasterTransactional
    public void saveByLpnForSeqLpn(DataRow params) {
        DataRow checkOptParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, checkOptParams, new String[]{"org_code", "mtrl_code"});
        checkOptParams.setString("ref_code", params.getString("mo_code"));
        // The option count is read before any write. It is passed to saveBsMtrlOptFgDto as
        // old_opt_times at the end of the save.
        long oldOptTimes = this.getMtrlOptFgOptTimes(checkOptParams);
        DataRow comParams = DataRowImpl.create();
        comParams.setString("aorg_code", params.getString("org_code"));
        comParams.setString("alpn_id", params.getString("lpn_id"));
        // Any dynamic TS lock on the scanned LPN is released before its stock row is loaded and
        // changed.
        this.wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
        DataRow oldBsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", params, 1L);
        this.autoOperateMsdMtrl(params, oldBsLpnStockRow);
        // The original LPN's id, location and store are returned as light_off_ values, even when a
        // split produces a different LPN below.
        params.setString("light_off_lpn_id", oldBsLpnStockRow.getString("lpn_id"));
        params.setString("light_off_storeloc_code", oldBsLpnStockRow.getString("storeloc_code"));
        params.setString("light_off_store_code", oldBsLpnStockRow.getString("store_code"));
        String finalLpnId = params.getString("lpn_id");
        // The default is the whole LPN at old_lpn_qty. A split_out_qty always splits. A
        // select_out_qty splits only when it does not exceed old_lpn_qty: with old 50, selecting
        // 30 splits off 30, while selecting 60 keeps the whole 50. When both are present, only
        // split_out_qty splits.
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
        if (params.existsAndNotNull("split_out_qty")) {
            finalOutQty = params.getNumeric("split_out_qty");
            finalLpnId = this.saveBySplitLpn(params, finalOutQty);
        }

        if (!params.existsAndNotNull("split_out_qty") && params.existsAndNotNull("select_out_qty")) {
            BigDecimal oldQty = params.getNumeric("old_lpn_qty");
            if (oldQty.compareTo(params.getNumeric("select_out_qty")) >= 0) {
                finalOutQty = params.getNumeric("select_out_qty");
                finalLpnId = this.saveBySplitLpn(params, finalOutQty);
            }
        }

        DataRow saveParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"org_code", "old_lpn_id", "old_lpn_qty", "ext_lpn", "new_lpn", "new_lpn_type", "pack_lpn_out_flag", "mn_code", "main_code", "phase_code", "sel_sku_code", "sel_lotno", "mo_code", "max_need_qty", "pl_code", "is_back_mo", "dosage", "wms_aux_code", "is_use_sku", "last_index", "scan_lpn", "is_all_seq_lpn"});
        this.setThirdOrMesParams(params, saveParams);
        // bs_mo is loaded from the copied save parameters and passed along as bs_mo_row, and
        // lpn_id is switched to the LPN that will actually be received.
        DataRow bsMoRow = this.checkHelper.checkData("bs_mo", saveParams, 1L);
        saveParams.setObject("bs_mo_row", bsMoRow);
        saveParams.setString("lpn_id", finalLpnId);
        DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", saveParams, 1L);
        saveParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        // After a split, the new LPN becomes the old_ LPN for the stock update, with its own
        // current quantity as old_lpn_qty.
        if (!finalLpnId.equals(params.getString("old_lpn_id"))) {
            saveParams.setString("old_lpn_id", finalLpnId);
            saveParams.setNumeric("old_lpn_qty", bsLpnStockRow.getNumeric("lpn_qty"));
        }

        saveParams.setNumeric("lpn_qty", finalOutQty);
        params.setNumeric("final_lpn_qty", finalOutQty);
        // Fixed source markers and transaction type for an aux receipt. An MO with rcv_type 2
        // turns off the is_wrqueue flag.
        saveParams.setInt("doc_src_type", 2);
        saveParams.setInt("mn_src_type", 2);
        saveParams.setString("trx_type", "WMS0005");
        saveParams.setString("is_wrqueue", 2 == bsMoRow.getInt("rcv_type") ? "n" : "y");
        saveParams.setString("update_is_useup", "y");
        DataRow mtrlRow = this.checkHelper.checkData("bs_mtrl", bsLpnStockRow, 1L);
        this.setIsOutQcAttr(saveParams);
        // The write order matters. The bs_mn_lpn row supplies lpn_mp_stat and mn_inc used further
        // on. updateWmsAuxMtrlDt must run before updateWmsAux, which looks for remaining
        // quantities, and it also puts audit_uncmp_qty into saveParams for the result.
        this.updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);
        DataRow bsMnLpnRow = this.addBsMnLpnDto(saveParams, bsLpnStockRow);
        this.addBsRcLpnList(params, bsMnLpnRow, bsLpnStockRow);
        saveParams.setInt("lpn_mp_stat", bsMnLpnRow.getInt("lpn_mp_stat"));
        this.addBsMnSnTreeList(bsMnLpnRow);
        params.setString("final_scan_lpn", bsLpnStockRow.getString("lpn"));
        saveParams.setString("lpn_id", bsLpnStockRow.getString("lpn_id"));
        saveParams.setString("lpn", bsLpnStockRow.getString("lpn"));
        // Records the LPN against the document; checkMtrlExistsInWmsAux uses this wms_aux_lpn row
        // to reject a second receipt of the same LPN.
        this.addWmsAuxLpnDt(saveParams, bsMnLpnRow, bsLpnStockRow);
        this.updateWmsAuxMtrlDt(saveParams);
        this.updateWmsAux(saveParams);
        this.addBsQueueAndMtrlTranAndLogByWmsAuxRcv(saveParams, bsMnLpnRow, bsMoRow, bsLpnStockRow);
        this.updateBsMoDtoAndDocLog(saveParams);
        this.checkHelper.checkCustomInterfaceCall(() -> {
            this.wmsServiceIntercept.wmsSaveForRepairApi(saveParams);
        });
        saveParams.setObject("old_opt_times", oldOptTimes);
        this.saveBsMtrlOptFgDto(saveParams);
        // stock_update_row is dropped from saveParams once the writes are done.
        saveParams.remove("stock_update_row");
        params.setString("final_mtrl_code", mtrlRow.getString("mtrl_code"));
        params.setString("final_mtrl_name", mtrlRow.getString("mtrl_name"));
        params.setString("final_mtrl_desc", mtrlRow.getString("mtrl_desc"));
        params.setString("final_lotno", bsLpnStockRow.getString("lotno"));
        params.setString("final_sku_code", bsLpnStockRow.getString("sku_code"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));
        // final_aux_stat is 5 only when this receipt closed the document and defaults to 2
        // otherwise, because updateWmsAux sets aux_stat only when it closes the document.
        params.setObject("final_audit_uncmp_qty", this.getNumberOrDefaultZero(saveParams, "audit_uncmp_qty"));
        params.setObject("final_aux_stat", DataRowUtils.getIntOrDef(saveParams, "aux_stat", 2));
    }

    // closes the aux document once no material line has an uncompleted quantity left
    private void updateWmsAux(DataRow saveParams) {
        // Reads the line quantities after updateWmsAuxMtrlDt has written them, so the receipt that
        // consumes the last remaining quantity is the one that closes the document.
        String sql = "select 1 from wms_aux_mtrl where org_code=:org_code and wms_aux_code=:wms_aux_code and audit_uncmp_qty>0";
        if (!this.masterDaoHelper.hasData(sql, saveParams)) {
            DataRow updateWmsAuxRow = DataRowImpl.create();
            updateWmsAuxRow.setInt("aux_stat", 5);
            updateWmsAuxRow.setString("close_by", this.requestHelper.getUser().getUserCode());
            updateWmsAuxRow.setDate("close_date", this.masterDaoHelper.getServerDateTime());
            // Besides the key, the old_ entries give the prior state updateTable receives with the
            // new values: aux_stat 2 and no closer.
            BsUtils.setOldColumnCodeAndValueFromRow(updateWmsAuxRow, saveParams, new String[]{"org_code", "wms_aux_code"});
            updateWmsAuxRow.setObject("old_aux_stat", 2);
            updateWmsAuxRow.setObject("old_close_by", null);
            this.masterDaoHelper.updateTable("wms_aux", updateWmsAuxRow);
            // The close is logged as a document event on wms_aux with the same values that were
            // written.
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setString("org_code", saveParams.getString("org_code"));
            bsLogDto.getBody().setString("evt_code", saveParams.getString("evt_code"));
            bsLogDto.getBody().setString("doc_code", saveParams.getString("wms_aux_code"));
            bsLogDto.getBody().setInt("doc_src_type", 2);
            DataRow otherRow = bsLogDto.add("wms_aux");
            otherRow.addAll(updateWmsAuxRow);
            this.bsService.insertBsDocLog(bsLogDto);
            saveParams.setObject("aux_stat", updateWmsAuxRow.getObject("aux_stat"));
        }
    }

    private void updateWmsAuxMtrlDt(DataRow saveParams) {
        // Moves the received quantity from uncompleted to completed. Example: old remaining 100
        // and completed 0 with an LPN of 30 give remaining 70 and completed 30.
        BigDecimal lpnQty = saveParams.getNumeric("lpn_qty");
        DataRow updateWmsAuxMtrlDtRow = DataRowImpl.create();
        updateWmsAuxMtrlDtRow.setNumeric("audit_uncmp_qty", NumberUtils.subtract(saveParams.getNumeric("old_audit_uncmp_qty"), lpnQty));
        updateWmsAuxMtrlDtRow.setNumeric("audit_cmp_qty", NumberUtils.add(saveParams.getNumeric("old_audit_cmp_qty"), lpnQty));
        // seq and the old quantities come from the old_ values that setThirdOrMesParams copied;
        // org and aux code form the key of the updated row.
        BsUtils.setOldColumnCodeAndValueFromRowOrOld(updateWmsAuxMtrlDtRow, saveParams, new String[]{"seq", "audit_cmp_qty", "audit_uncmp_qty"});
        BsUtils.setOldColumnCodeAndValueFromRow(updateWmsAuxMtrlDtRow, saveParams, new String[]{"org_code", "wms_aux_code"});
        this.masterDaoHelper.updateTable("wms_aux_mtrl", updateWmsAuxMtrlDtRow);
        // The new remaining quantity is left in saveParams for final_audit_uncmp_qty.
        saveParams.setObject("audit_uncmp_qty", updateWmsAuxMtrlDtRow.getObject("audit_uncmp_qty"));
    }

    private void addWmsAuxLpnDt(DataRow saveParams, DataRow bsMnLpnRow, DataRow bsLpnStockRow) {
        DataRow insertWmsAuxLpnRow = DataRowImpl.create();
        // Key fields come from the document, and LPN attributes, including the received lpn_qty,
        // come from the updated stock row.
        BsUtils.copyNotBlankValue(saveParams, insertWmsAuxLpnRow, new String[]{"org_code", "wms_aux_code"});
        BsUtils.copyNotBlankValue(bsLpnStockRow, insertWmsAuxLpnRow, new String[]{"lpn_id", "lpn", "store_code", "mtrl_code", "lotno", "sku_code", "lpn_qty"});
        // seq is the document line's seq, taken from its old_ value; mn_inc links the row to the
        // bs_mn_lpn record just inserted.
        insertWmsAuxLpnRow.setObject("seq", DataRowUtils.getObjectOld(saveParams, "seq"));
        insertWmsAuxLpnRow.setObject("mn_inc", bsMnLpnRow.getObject("mn_inc"));
        this.masterDaoHelper.insertTable("wms_aux_lpn", insertWmsAuxLpnRow);
    }

    @Override
    protected DataRow setIsOutQcAttrBefore() {
        // Fixed strategy values passed to setIsOutQcAttr for this receipt: 4 for both wmsp0029 and
        // wmsp0036.
        DataRow strategyValueRow = DataRowImpl.create();
        strategyValueRow.setInt("wmsp0029", 4);
        strategyValueRow.setInt("wmsp0036", 4);
        return strategyValueRow;
    }

    @Override
    protected void addBsMnLpnDtoAfter(DataRow saveParams, DataRow insertBsMnLpnRow) {
        // Applies only when an aux code is present. is_cmp_sku follows the material's is_use_sku,
        // pl_code is copied when known, and the MN LPN is stored with lpn_mp_stat 3, remain_qty 0
        // and mn_out_way 4.
        if (saveParams.existsAndNotEmpty("wms_aux_code")) {
            insertBsMnLpnRow.setString("is_cmp_sku", "n");
            if (saveParams.existsAndNotEmpty("is_use_sku") && "y".equals(saveParams.getString("is_use_sku"))) {
                insertBsMnLpnRow.setString("is_cmp_sku", "y");
            }

            if (saveParams.existsAndNotEmpty("pl_code")) {
                insertBsMnLpnRow.setString("pl_code", saveParams.getString("pl_code"));
            }

            insertBsMnLpnRow.setInt("lpn_mp_stat", 3);
            insertBsMnLpnRow.setNumeric("remain_qty", BigDecimal.ZERO);
            insertBsMnLpnRow.setInt("mn_out_way", 4);
        }

    }

    private void updateBsMoDtoAndDocLog(DataRow saveParams) {
        // MO totals and the MO document log are updated through the shared MP routine in
        // wmsMoCommonService.
        this.wmsMoCommonService.updateBsMoDtoAndDocLogForMp(saveParams);
    }

    private void setThirdOrMesParams(DataRow params, DataRow saveParams) {
        // Besides the PDA data, this copies the document line's seq and audit quantities as old_
        // values. Without them, updateWmsAuxMtrlDt and addWmsAuxLpnDt would lack the line key and
        // base quantities. evt_code is needed by the close log in updateWmsAux.
        this.setPdaDataToSaveParams(params, saveParams);
        BsUtils.setOldColumnCodeAndValueFromRowOrOld(saveParams, params, new String[]{"seq", "audit_qty", "audit_cmp_qty", "audit_uncmp_qty"});
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{"is_update_mo", "opt_src_type", "evt_code"});
    }

    private void addBsQueueAndMtrlTranAndLogByWmsAuxRcv(DataRow saveParams, DataRow bsMnLpnRow, DataRow bsMoRow, DataRow bsLpnStockRow) {
        DataRow queueParams = CaseSensitiveDataRowImpl.create();
        // The queue and virtual store update runs first, with the received quantity as out_qty and
        // the aux code as ref_trx_code. Only afterwards are the LPN stock attributes added to the
        // same row for the material and location transactions.
        BsUtils.copyNotBlankValue(saveParams, queueParams, new String[]{"is_wrqueue", "org_code", "main_code", "opt_src_type", "evt_code", "trx_type", "mo_code", "lpn_id"});
        queueParams.setNumeric("out_qty", saveParams.getNumeric("lpn_qty"));
        queueParams.setString("is_write_vm_and_over", "n");
        queueParams.setString("ref_trx_code", saveParams.getString("wms_aux_code"));
        queueParams.setString("is_save_vm_qty", "n");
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
        this.wmsMnMpQueueService.addBsStorelocTranDtoByAux(queueParams);
        // ref_trx_code is also put on saveParams so the MO log written next refers to the aux
        // document.
        saveParams.setString("ref_trx_code", saveParams.getString("wms_aux_code"));
        this.addBsLogDtoByMo(saveParams, bsMnLpnRow);
    }

    @Override
    protected DataTable getMpMnMtrlDtTable(DataRow params) {
        // ob_rute decides the extra location column and the sort. mtrl_code sorts by material with
        // no location, and storeloc_code sorts by a location taken from available stock.
        boolean isObRuteByMtrl = "mtrl_code".equals(params.getString("ob_rute"));
        boolean isObRuteByStoreloc = "storeloc_code".equals(params.getString("ob_rute"));
        StringBuilder query = new StringBuilder();
        query.append("with tmp_mn as ( \n");
        query.append(" select a.mtrl_code,a.audit_qty,a.audit_uncmp_qty,a.audit_cmp_qty,b.mtrl_name,b.mtrl_desc,b.org_code \n");
        query.append(" from wms_aux_mtrl a \n");
        query.append(" inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n");
        query.append(" where a.org_code =:org_code \n");
        query.append(" and a.wms_aux_code =:wms_aux_code \n");
        // Only document lines with a positive audit quantity and something left to receive are
        // listed. isMgTypeForLpn limits them to mg_type 1, or otherwise to mg_type 2 and 3.
        if (this.isMgTypeForLpn()) {
            query.append(" and b.mg_type = 1 \n");
        } else {
            query.append(" and b.mg_type in (2,3) \n");
        }

        query.append(" and a.audit_qty > 0 \n");
        query.append(" and a.audit_uncmp_qty > 0 \n");
        query.append("), \n");
        // An always-empty tmp_loc with the same columns keeps the final left join valid, so every
        // storeloc_code is null for material ordering.
        if (isObRuteByMtrl) {
            query.append("tmp_loc as ( \n");
            query.append(" select null mtrl_code,null storeloc_code  \n");
            query.append(" from bs_mn_mtrl \n");
            query.append(" where 1=0 \n");
            query.append(") \n");
        }

        // For each listed material, tmp_loc takes the highest storeloc_code among usable stock:
        // loc_stat 1, qlty_stat 2, positive quantity, not RC, unlocked, and with a location. It
        // uses the chosen store or else any store of the MN.
        if (isObRuteByStoreloc) {
            query.append("tmp_loc as (");
            query.append("\n");
            query.append("  select mtrl_code,max(storeloc_code) storeloc_code");
            query.append("\n");
            query.append("  from bs_lpn_stock a");
            query.append("\n");
            query.append("  where a.org_code=:org_code");
            query.append("\n");
            query.append("    and exists(select 1 from tmp_mn x where a.mtrl_code=x.mtrl_code and a.org_code=x.org_code)");
            query.append("\n");
            query.append("    and loc_stat=1 ");
            query.append("\n");
            query.append("    and qlty_stat=2 ");
            query.append("\n");
            query.append("    and lpn_qty>0");
            query.append("\n");
            query.append("    and is_rc='n'");
            query.append("\n");
            query.append("    and lpn_lock_type=0 ");
            query.append("\n");
            query.append("    and storeloc_code is not null");
            query.append("\n");
            if (params.existsAndNotEmpty("store_code")) {
                query.append("    and a.store_code=:store_code");
            } else {
                query.append("    and exists(select 1 from bs_mn_store x where a.org_code=x.org_code and a.store_code=x.store_code and x.mn_code=:mn_code)");
            }

            query.append("\n");
            query.append("  group by mtrl_code");
            query.append("\n");
            query.append(")");
            query.append("\n");
        }

        query.append("select a.*,b.storeloc_code \n");
        query.append(" from tmp_mn a ");
        query.append(" left join tmp_loc b on a.mtrl_code=b.mtrl_code \n");
        query.append(" where 1=1  \n");
        query.append("order by \n");
        if (isObRuteByMtrl) {
            query.append("a.mtrl_code \n");
        }

        if (isObRuteByStoreloc) {
            query.append("b.storeloc_code \n");
        }

        // The result then goes through the wmsGetMtrlMpTableDataApi hook before it is returned.
        DataTable result = this.masterDaoHelper.select(query.toString(), params);
        this.wmsGetMtrlMpTableDataApi(params, result);
        return result;
    }

    @Override
    public Integer getMtrlMpTableSrc() {
        // Fixed source code 12 for this service's material MP table.
        return 12;
    }

    @Override
    protected int getWaveRefType() {
        // Wave reference type 7, the same value checkMtrlExistsInWmsAux names in its message 1350.
        return 7;
    }

    @Override
    public String getCheckUserMtrlPowerParamsKey() {
        // Uses the recommend service's key, so power checks here match those in getRecommendDt and
        // getRecommendOne.
        return this.getBaseWmsRecommendService().getCheckUserMtrlPowerParamsKey();
    }
}
