/*
 * Checks and carries out the cancellation of outbound records, which are bs_mn_lpn rows with
 * lpn_out_stat 1, so that goods go back to stock. The goods can be picked by a scanned LPN, by a
 * material code or lot number on an order, or by choosing nodes in a pack-LPN tree. The check
 * methods fill one shared params DataRow with looked-up values such as lpn_id, mn_inc, mtrl_code,
 * back_qty and evt_code, and throw BusinessException when a rule fails. Later steps and the save
 * methods read what earlier steps wrote, so the order of calls matters. Saving is passed to
 * WmsBackLpnCommonService with code 30 or 31. The tree methods rewrite bs_lpn_tree paths and the
 * parent links in bs_lpn_stock and bs_mn_lpn, so that chosen nodes and their unchosen children
 * stay under a valid pack.
 */
package com.renvevex.ims.common.service.wms.backmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocBindService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Keeps no per-request state; every method works on DataRows passed in by the caller. checkHelper,
 * messageHelper and masterDaoHelper are not declared here and come from the BaseService hierarchy.
 */
public class WmsOutStoreCancelService extends BaseService {

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Autowired
    private WmsMsdManageService wmsMsdManageService;

    @Autowired
    private BsService bsService;

    @Autowired
    private WmsStrategyService wmsStrategyService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * Supplies the returnable-quantity check (wmsCheckRtnQty) used once a single candidate row has
     * been chosen.
     */
    @Autowired
    private WmsBackCommonService wmsBackCommonService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * Does the actual saving (saveByLpn, saveByLpnAndApi) and the API-level checks
     * (checkByLpnApi); this class only prepares the params row for it.
     */
    @Autowired
    private WmsBackLpnCommonService wmsBackLpnCommonService;

    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    @Autowired
    private WmsStorelocBindService wmsStorelocBindService;

    /**
     * Key under which queryOutStoreCancelMtrlDsTable stores the pack-tree table;
     * checkOutStoreByLpn tests it to decide whether to ask for the tree to be shown.
     */
    public final static String DS_MTRL_DATA_TABLE = "ds_mtrl_data_table";
    /**
     * Key for the candidate-row table; when a caller passes it back, checkStepScanMtrlLotnoByMtrl
     * takes its first row as the user's selection.
     */
    public final static String DS_MN_DATA_TABLE = "ds_mn_data_table";
    /**
     * Set to 1 when amcode matched a bs_mtrl code and to 0 when amcode is treated as a lot number;
     * getMtrlDataDsMn and getDataDsErr pick their filter column from it.
     */
    public final static String SCAN_INPUT_TYPE = "scan_input_type";
    /**
     * Set to "y" when no single candidate could be chosen automatically, so the caller knows to
     * show the table for a manual choice.
     */
    public final static String SHOW_MTRL_DATA_TABLE = "show_mtrl_data_table";
    /**
     * Holds the same string as SHOW_MTRL_DATA_TABLE, so setting or removing either constant's key
     * acts on the same param.
     */
    public final static String SHOW_PACK_DATA_TABLE = "show_mtrl_data_table";


    /**
     * Only checks that the org in params exists in ims_org; nothing is written back.
     */
    public void checkStepSelectOrgCode(DataRow params) {
        checkHelper.checkData("ims_org", params, 3L);
    }


    /**
     * Reuses the ext-LPN scan check by copying new_pack_lpn into ext_lpn. ext_lpn stays
     * overwritten in params after the call.
     */
    public void checkScanNewPackLpn(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "new_pack_lpn"}, 3L);
        params.setString("ext_lpn", params.getString("new_pack_lpn"));
        wmsBackLpnCommonService.checkStepScanExtLpn(params);
    }


    /**
     * Validation for cancelling one scanned LPN. checkOutStoreByLpn resolves the QR code to an LPN
     * and fills in the stock and outbound values, and checkByLpnApi needs those values, so the
     * order must stay. Code 30 matches the code saveBySeqLpn saves with.
     */
    public void checkBeforeSaveByLpn(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_qrcode"}, 3L);

        checkStepSelectOrgCode(params);
        if(params.existsAndNotEmpty("ext_lpn")) {
            wmsBackLpnCommonService.checkStepScanExtLpn(params);
        }
        checkOutStoreByLpn(params);
        wmsBackLpnCommonService.checkByLpnApi(params,30);
    }


    /**
     * mn_code must be present on entry, but checkStepSelectOrgCodeByMtrl then replaces it from
     * mo_code_selector or doc_code_selector according to bill_type. The scan step picks the
     * candidate row and copies lpn_id and mn_inc, which the later steps need.
     */
    public void checkBeforeSaveByMtrl(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "bill_type", "mn_code", "amcode"}, 3L);

        checkStepSelectOrgCodeByMtrl(params);
        checkStepScanMtrlLotnoByMtrl(params);
        checkMnLpnAttrAndBackQty(params);
        setSaveParamsAttr(params);
        wmsBackLpnCommonService.checkByLpnApi(params,30);
    }



    /**
     * Batch variant with no required-param check up front. checkLpnStockAttr needs org_code plus
     * lpn or lpn_id, and the API check runs with code 31, the same code saveByBatchCancel saves
     * with.
     */
    public void checkBeforeSaveByBatch(DataRow params) {
        checkStepSelectOrgCodeByMtrl(params);
        checkLpnStockAttr(params);
        checkMnLpnAttrAndBackQty(params);
        setSaveParamsAttr(params);
        wmsBackLpnCommonService.checkByLpnApi(params,31);
    }

    /**
     * Requires lpn_id and mn_inc, both filled by the earlier check steps. It adds the stock row's
     * prior column values, the material texts and the outbound source columns. It sets
     * opt_src_type 12 and picks the event code from the outbound row's source type.
     */
    private void setSaveParamsAttr(DataRow params) {
        checkHelper.checkParams(params, new String[]{"lpn_id","mn_inc"}, 3L);

        DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 1L);
        // Records the stock row's current ext_lpn, qlty_stat, lpn_qty, store_code and is_useup in
        // params before the save changes them.
        BsUtils.setOldColumnCodeAndValueFromRow(params,drLpnStock,new String[]{"ext_lpn", "qlty_stat", "lpn_qty", "store_code", "is_useup"});
        // Keeps a caller-supplied lpn_type; checkOutStoreByLpn sets it from bs_lpn_reg, or to 1
        // when no registration exists.
        if(params.notExistsOrIsEmpty("lpn_type")) {
            params.setInt("lpn_type",drLpnStock.getInt("lpn_type"));
        }

        DataRow drBsMtrl = checkHelper.checkData("bs_mtrl", params, 1L);
        params.setString("mtrl_name",drBsMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc",drBsMtrl.getString("mtrl_desc"));

        DataRow drBsMnLpn = checkHelper.checkData("bs_mn_lpn", params, 1L);
        BsUtils.copyNotBlankValue(drBsMnLpn, params, new String[]{"mn_code", "out_store_code", "mn_src_type"});
        params.setInt("opt_src_type", 12);
        // mn_src_type 2, the case that checkMnLpnAttrAndBackQty checks against bs_mo, gets
        // EVT_WMS00052; every other source gets EVT_WMS00024.
        if(isSrcMo(drBsMnLpn)) {
            params.setString("evt_code", "EVT_WMS00052");
        } else {
            params.setString("evt_code", "EVT_WMS00024");
            DataRow queryParams = DataRowImpl.create();
            queryParams.setString("org_code", params.getString("org_code"));
            queryParams.setString("pmn_code", params.getString("mn_code"));
            // Looked up with the 0L variant, whose result is tested for null. When no wms_mn row
            // exists, pmn_type is simply not set.
            DataRow drWmsMn = checkHelper.checkData("wms_mn", queryParams, 0L);
            if(drWmsMn != null) {
                params.setInt("pmn_type", drWmsMn.getInt("pmn_type"));
            }
        }
    }

    /**
     * Runs in one master transaction, so a failure in the tree rewrite also undoes the stock save.
     * The tree under the pack is re-linked only for pack material.
     */
    @MasterTransactional
    public void saveByBatchCancel(DataRow saveParams, boolean isPackMtrl) {
        String orgCode = saveParams.getString("org_code");
        wmsBackLpnCommonService.saveByLpnAndApi(saveParams, 31);
        if(isPackMtrl) {
            String extLpn = saveParams.getString("ext_lpn");
            wmsBackLpnCommonService.saveLpnTreeChangeByBatchCancel(orgCode, extLpn);
        }
    }


    /**
     * Finds the outbound rows on order mn_code that match amcode. It first works out the
     * return-range strategy ct from the order's phase or the org default, then checks that ct
     * allows this kind of order. If exactly one row is usable, or the caller passes back a chosen
     * row, it copies that row's values and the returnable quantity into params. Otherwise it sets
     * the show flag. The candidate table is always returned.
     */
    public DataTable checkStepScanMtrlLotnoByMtrl(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "bill_type", "mn_code", "amcode", }, 3L);

        int billType = params.getInt("bill_type");
        String orgCode = params.getString("org_code");
        String amcode = params.getString("amcode");
        String mnCode = params.getString("mn_code");
        String ct = "";
        String phaseCode = "";
        // For bill_type 0 this stays an empty row; only the non-zero branch and its later range
        // check read it.
        DataRow drWmsMn = new DataRowImpl();
        if(0 == billType) {
            DataRow drBsMo = new DataRowImpl();
            drBsMo.setString("org_code", orgCode);
            drBsMo.setString("mo_code", mnCode);
            // bill_type 0 treats mn_code as a bs_mo code, which must exist, and takes the phase
            // from it.
            drBsMo = checkHelper.checkData("bs_mo", drBsMo, 1L);
            phaseCode = drBsMo.getString("phase_code");
            ct = wmsStrategyService.getPhasePrmAllowBackMtrlRangeStrategy(params, orgCode, phaseCode);
        } else {
            drWmsMn.setString("org_code", orgCode);
            drWmsMn.setString("pmn_code", mnCode);
            // Any other bill_type treats mn_code as the wms_mn pmn_code. Without a phase on that
            // row, the org-level strategy is used instead of the phase-level one.
            drWmsMn = checkHelper.checkData("wms_mn", drWmsMn, 1L);
            if(drWmsMn.existsAndNotEmpty("phase_code")){
                phaseCode = drWmsMn.getString("phase_code");
                ct = wmsStrategyService.getPhasePrmAllowBackMtrlRangeStrategy(params, orgCode, phaseCode);
            } else {
                ct = wmsStrategyService.getBsPrmAllowBackMtrlRangeStrategy(params, orgCode);
            }
        }

        params.setString("ct", ct);

        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("org_code", orgCode);
        mtrlParams.setString("mtrl_code", amcode);
        // The 0L lookup may return null. A null result means amcode is not a material code of this
        // org, so it is treated as a lot number and also stored as amocode.
        DataRow mtrlDataRow = checkHelper.checkData("bs_mtrl", mtrlParams, 0L);
        if(mtrlDataRow != null) {
            params.setInt(SCAN_INPUT_TYPE, 1);
        } else {
            params.setInt(SCAN_INPUT_TYPE, 0);
            params.setString("amocode", amcode);
        }

        if(mtrlDataRow != null) {
            // Only the exact value "y" counts as enabled; null or any other value rejects the
            // material.
            if(!"y".equals(mtrlDataRow.getString("is_valid"))) {
                throw new BusinessException(checkHelper.getColumnNotEnableMsg(mtrlDataRow, new String[]{"org_code", "mtrl_code"}));
            }
            // Only mg_type 2 or 3 is accepted, which matches the mg_type filter in getMtrlDataDsMn
            // and getDataDsErr.
            checkHelper.checkStat(mtrlDataRow, "mtrl_code", "mg_type", new int[]{2,3});
        }



        // The search window runs from 180 days before to 1 day after the server time; the
        // pack-tree query and getNotImsOutDataByCurLpn use the same window.
        Date dateStart = CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180);
        Date dateEnd = CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1);
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", orgCode);
        checkParams.setString("mn_code", mnCode);
        checkParams.setString("amcode", amcode);
        checkParams.setDate("date1", dateStart);
        checkParams.setDate("date2", dateEnd);
        DataTable dsMnTable = getMtrlDataDsMn(checkParams, params);
        if(dsMnTable.isEmpty()) {

            // getDataDsErr uses the same order, window and amcode filter but drops the status,
            // load-date and returned-quantity filters. A non-empty result means matching outbound
            // rows exist but none can be cancelled (wms.msg.1384); an empty one means nothing
            // matched at all (wms.msg.1383).
            DataTable dsErrTable = getDataDsErr(checkParams, params);

            String inputTypeName = messageHelper.getColumn("mtrl_code");
            // The message names the lot number when amcode was classed as a lot number and the
            // material code otherwise.
            if(params.existsAndNotEmpty(SCAN_INPUT_TYPE)
                    && params.getInt(SCAN_INPUT_TYPE) == 0) {
                inputTypeName = messageHelper.getColumn("lotno");
            }
            if(dsErrTable.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1383",new Object[]{inputTypeName, amcode, mnCode}));
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1384",new Object[]{inputTypeName, amcode, mnCode}));
        }

        // The range check runs only after candidates are found, so the no-data errors take
        // precedence. bill_type 0 needs element 1 in ct. Otherwise ct needs element 2 when the
        // wms_mn row has a phase, or else its pmn_type.
        if(0 == billType) {
            if(!BsUtils.includeElement(ct,new Object[]{1} )) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1123",new Object[]{mnCode}));
            }
        }  else {
            if(drWmsMn.existsAndNotEmpty("phase_code")) {
                if(!BsUtils.includeElement(ct,new Object[]{2} )) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1123",new Object[]{mnCode}));
                }
            } else {
                int pmnType = drWmsMn.getInt("pmn_type");
                if(!BsUtils.includeElement(ct,new Object[]{pmnType})) {
                    throw new BusinessException(messageHelper.getAsFormat("wms.msg.1123",new Object[]{mnCode}));
                }
            }
        }

        List<DataRowImpl> dsMnList = dsMnTable.getRows();
        // Each row's quantity is lpn_init_qty when lpn_mp_stat is 0 and remain_qty otherwise. The
        // remark is cleared only for stat 0 with a zero quantity, or stat 1 with no ld_date. For
        // example, stat 0 with init 5 gets wms.msg.1398, and stat 1 with a null ld_date gets a
        // null remark.
        dsMnList.forEach( dataRow -> {
            BigDecimal bkQty = BigDecimal.ZERO;
            int lpnMpStat = dataRow.getInt("lpn_mp_stat");
            if(0 == dataRow.getInt("lpn_mp_stat")) {
                bkQty = dataRow.getNumeric("lpn_init_qty");
            } else {
                bkQty = dataRow.getNumeric("remain_qty");
            }
            boolean updateRemark = (0 == lpnMpStat
                    && NumberUtils.equal(BigDecimal.ZERO,bkQty))
                    || (1 == lpnMpStat && dataRow.existsAndIsNull("ld_date"));
            if(!updateRemark) {
                dataRow.setString("remark", messageHelper.get("wms.msg.1398"));
            } else {
                dataRow.setNull("remark");
            }

        });

        // Reorders the rows by remark text and writes them back into the table's own row list, so
        // the returned dsMnTable keeps the new order.
        List<DataRowImpl> orderList = dsMnList.stream().sorted(Comparator.comparing(dataRow -> dataRow.getString("remark"))).collect(Collectors.toList());
        dsMnList.clear();
        dsMnList.addAll(orderList);

        // Auto-selects only when exactly one row exists and it has no remark; a single row
        // carrying a remark falls through to the selection or show-table branches.
        if(dsMnList.size() == 1 && StringUtils.isBlank(dsMnList.get(0).getString("remark"))) {
            // Adds org_code to the row because checkQcStatNotAllowCancel may look up bs_mtrl by
            // org and material through isMgByLpn.
            DataRow checkDataRow = dsMnList.get(0).addAll(params, new String[]{"org_code"});
            checkQcStatNotAllowCancel(checkDataRow);
            String mtrlCode = checkDataRow.getString("mtrl_code");
            wmsBackLpnCommonService.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
            // back_qty is set the same way as the per-row quantity above: lpn_init_qty for
            // lpn_mp_stat 0, remain_qty otherwise.
            BsUtils.copyNotBlankValue(checkDataRow, params, new String[]{"mn_inc", "remain_qty", "lpn_init_qty", "lpn_mp_stat", "lpn_id", "mtrl_code", "mtrl_name", "mtrl_desc"});
            if(0 == checkDataRow.getInt("lpn_mp_stat")) {
                params.setNumeric("back_qty", checkDataRow.getNumeric("lpn_init_qty"));
            } else {
                params.setNumeric("back_qty", checkDataRow.getNumeric("remain_qty"));
            }
            DataRow checkQtyParams = DataRowImpl.create();
            checkQtyParams.setString("aorg_code", params.getString("org_code"));
            checkQtyParams.setLong("amn_inc", params.getLong("mn_inc"));
            checkQtyParams.setNumeric("artn_qty", params.getNumeric("back_qty"));
            // wmsCheckRtnQty takes a-prefixed keys. Its can_rtn_qty becomes max_back_qty, and its
            // overbk_qty is stored as well.
            checkDataRow = wmsBackCommonService.wmsCheckRtnQty(checkQtyParams);
            params.setNumeric("max_back_qty", checkDataRow.getNumeric("can_rtn_qty"));
            params.setNumeric("overbk_qty", checkDataRow.getNumeric("overbk_qty"));
        } else if(params.existsAndNotEmpty(DS_MN_DATA_TABLE)) {
            params.remove(SHOW_MTRL_DATA_TABLE);
            DataTable selectDt = params.getObject(DS_MN_DATA_TABLE,DataTable.class);
            List<DataRowImpl> selectDataRows = selectDt.getRows();
            DataRow selectDataRow = selectDataRows.get(0).addAll(params, new String[]{"org_code"});
            checkQcStatNotAllowCancel(selectDataRow);
            String mtrlCode = selectDataRow.getString("mtrl_code");
            wmsBackLpnCommonService.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
            BsUtils.copyNotBlankValue(selectDataRow, params, new String[]{"mn_inc", "remain_qty", "lpn_init_qty", "lpn_mp_stat", "lpn_id", "mtrl_code", "mtrl_name", "mtrl_desc"});
            if(0 == selectDataRow.getInt("lpn_mp_stat")) {
                params.setNumeric("back_qty", selectDataRow.getNumeric("lpn_init_qty"));
            } else {
                params.setNumeric("back_qty", selectDataRow.getNumeric("remain_qty"));
            }
            DataRow checkQtyParams = DataRowImpl.create();
            checkQtyParams.setString("aorg_code", params.getString("org_code"));
            checkQtyParams.setLong("amn_inc", params.getLong("mn_inc"));
            checkQtyParams.setNumeric("artn_qty", params.getNumeric("back_qty"));
            DataRow checkDataRow = wmsBackCommonService.wmsCheckRtnQty(checkQtyParams);
            params.setNumeric("max_back_qty", checkDataRow.getNumeric("can_rtn_qty"));
            params.setNumeric("overbk_qty", checkDataRow.getNumeric("overbk_qty"));
        } else {
            // With several rows and no choice yet, params gets no lpn_id or mn_inc, so later steps
            // must wait for the user's selection.
            params.setString(SHOW_MTRL_DATA_TABLE, "y");
        }

        return dsMnTable;
    }

    /**
     * Runs the scan check and stores the resulting candidate table in params under
     * DS_MN_DATA_TABLE for the caller to display.
     */
    public DataRow queryOutStoreCancelByMtrlDsMn(DataRow params) {
        DataTable dsMnTable = checkStepScanMtrlLotnoByMtrl(params);
        params.setObject(DS_MN_DATA_TABLE, dsMnTable);
        return params;
    }


    /**
     * Copies the UI selector values into mo_code and doc_code, then sets mn_code from
     * mo_code_selector for bill_type 0 or from doc_code_selector otherwise. mn_code is replaced in
     * every case with whatever that selector holds.
     */
    public void checkStepSelectOrgCodeByMtrl(DataRow params) {
        checkHelper.checkData("ims_org", params, 3L);
        String mnCode = "";
        if(params.existsAndNotEmpty("mo_code_selector")) {
            params.setString("mo_code", params.getString("mo_code_selector"));
        }
        if(params.existsAndNotEmpty("doc_code_selector")) {
            params.setString("doc_code", params.getString("doc_code_selector"));
        }

        int billType = params.getInt("bill_type");
        if(0 == billType) {
            mnCode = params.getString("mo_code_selector");
        } else {
            mnCode = params.getString("doc_code_selector");
        }
        params.setString("mn_code", mnCode);
    }

    /**
     * Resolves the scanned QR code to an LPN and stores it as lpn. If bs_lpn_reg lists the LPN
     * with lpn_type 2, it is checked as a pack by listing its tree. Any other type, or no
     * registration at all (treated as type 1), gets the stock and outbound checks.
     */
    public void checkOutStoreByLpn(DataRow params) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_qrcode", params.getString("lpn_qrcode"));
        checkParams.setString("org_code", params.getString("org_code"));
        String lpn = bsIdQrcodeService.getLpn(checkParams);

        params.setString("lpn", lpn);

        DataRow checkLpnParams = DataRowImpl.create();
        checkLpnParams.setString("lpn", lpn);
        DataRow drLpnReg = checkHelper.checkData("bs_lpn_reg", checkLpnParams, 0L);
        if(drLpnReg != null) {
            params.setInt("lpn_type", drLpnReg.getInt("lpn_type"));
            if(2==drLpnReg.getInt("lpn_type")) {
                params.setString("pack_lpn", lpn);
                checkOutStoreCancelByPackLpn(params);
                // checkOutStoreCancelByPackLpn only returns its table and does not store it. So
                // unless the caller already put DS_MTRL_DATA_TABLE into params, the show flag is
                // set here.
                if(params.notExistsOrIsEmpty(DS_MTRL_DATA_TABLE)) {
                    params.setString(SHOW_MTRL_DATA_TABLE, "y");
                }
            } else {
                checkLpnStockAttr(params);
                checkMnLpnAttrAndBackQty(params);
                // A new pack LPN given with the scan becomes ext_lpn, and the scanned LPN becomes
                // seq_lpn, before the pack-to-item material relation is checked.
                if(params.existsAndNotEmpty("new_pack_lpn")) {
                    params.setString("ext_lpn", params.getString("new_pack_lpn"));
                    params.setString("seq_lpn", lpn);
                    bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(params);
                }
            }
        } else {
            params.setInt("lpn_type", 1);
            checkLpnStockAttr(params);
            checkMnLpnAttrAndBackQty(params);
            if(params.existsAndNotEmpty("new_pack_lpn")) {
                params.setString("ext_lpn", params.getString("new_pack_lpn"));
                params.setString("seq_lpn", lpn);
                bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(params);
            }
        }
    }

    /**
     * Builds the pack-tree table and stores it under DS_MTRL_DATA_TABLE.
     */
    public DataRow queryOutStoreCancelMtrlDsTable(DataRow params) {
        DataTable dataTable = checkOutStoreCancelByPackLpn(params);
        params.setObject(DS_MTRL_DATA_TABLE, dataTable);
        return params;
    }


    /**
     * Lists a pack LPN and everything under it, with the cancellable outbound rows attached. It
     * throws wms.msg.0006 if the pack has no bs_lpn_tree row, and wms.msg.1375 if no item row (flg
     * 1 or 2) is found. Each row then gets a display type, code and quantity, and is linked to its
     * parent inside the result.
     */
    public DataTable checkOutStoreCancelByPackLpn(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "pack_lpn"}, 3L);
        String orgCode = params.getString("org_code");
        String packLpn = params.getString("pack_lpn");
        String pathSql = "select node_path from bs_lpn_tree where org_code=:aorg_code and lpn=:alpn";
        DataRow checkPathParams = DataRowImpl.create();
        checkPathParams.setString("aorg_code", orgCode);
        checkPathParams.setString("alpn", packLpn);
        DataRow pathDataRow = masterDaoHelper.selectOne(pathSql, checkPathParams);
        if(pathDataRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006",new Object[]{messageHelper.getColumn("lpn"), packLpn}));
        }
        DataRow dsParams = DataRowImpl.create();
        Date dateStart = CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180);
        Date dateEnd = CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1);
        dsParams.setString("org_code",orgCode);
        // Appending % to the pack's node_path turns it into a prefix match. For example, ".T1."
        // becomes ".T1.%", which matches the pack itself and descendants such as ".T1.T5.".
        dsParams.setString("apath",pathDataRow.getString("node_path")+"%");
        dsParams.setDate("date1",dateStart);
        dsParams.setDate("date2",dateEnd);
        DataTable dsExtTable = getLpnDataDsExt(dsParams);
        // Tree rows have flg 0 and stock rows carry their lpn_type as flg, so a pack with only
        // sub-packs and no cancellable stock is rejected.
        List<DataRowImpl> flgList = dsExtTable.stream().filter(dataRow -> dataRow.existsAndNotEmpty("flg") && (1 == dataRow.getInt("flg") || 2 == dataRow.getInt("flg"))).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(flgList)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1375",
                    new Object[]{packLpn}));
        }
        String packLpnMsg = messageHelper.getColumn("pack_lpn");
        String seqLpnMsg = messageHelper.getColumn("seq_lpn");
        String mtrlCodeMsg = messageHelper.getColumn("mtrl_code");
        dsExtTable.forEach(dataRow -> {
            String flgType = "";
            String code = "";
            BigDecimal qty = BigDecimal.ZERO;
            // flg 0 rows show the pack LPN held in tree_node, flg 1 rows the item LPN, and flg 2
            // rows the material code.
            if(0 == dataRow.getInt("flg")) {
                flgType = packLpnMsg;
                code =  dataRow.getString("tree_node");
            } else if(1 == dataRow.getInt("flg")) {
                flgType = seqLpnMsg;
                code = dataRow.getString("lpn");
            } else if(2 == dataRow.getInt("flg")) {
                flgType = mtrlCodeMsg;
                code = dataRow.getString("mtrl_code");
            }
            // Same quantity rule as elsewhere: lpn_init_qty for lpn_mp_stat 0, remain_qty
            // otherwise. Tree rows carry zeros from the query.
            if(0 == dataRow.getInt("lpn_mp_stat")) {
                qty = dataRow.getNumeric("lpn_init_qty");
            } else {
                qty = dataRow.getNumeric("remain_qty");
            }
            dataRow.setString("flg_type", flgType);
            dataRow.setString("code", code);
            dataRow.setNumeric("qty", qty);

            // The scanned pack's own parent lies outside the fetched subtree, so its parent link
            // is nulled and it becomes the root of the returned tree.
            boolean existParentNode = dsExtTable.stream().map(drData -> drData.getString("tree_node")).collect(Collectors.toList()).contains(dataRow.getString("parent_tree_node"));
            if(!existParentNode) {
                dataRow.setNull("parent_tree_node");
            }
            int flg = dataRow.getInt("flg");
            // Stock rows come from the query with a null node_level. They get one more than their
            // pack's level, and the pack is the first row whose tree_node equals their parent.
            if(flg == 1 || flg == 2) {
                String curParentCode = dataRow.getString("parent_tree_node");
                int parentNodeLevel = dsExtTable.stream().filter(dr -> dr.getString("tree_node").equals(curParentCode)).findFirst().get().getInt("node_level");
                dataRow.setInt("node_level", parentNodeLevel +1);
            }
        });

        return dsExtTable;
    }


    /**
     * Does nothing unless the tree row carries lpn_id. The steps run in order because each one
     * fills values the next one reads, ending with the storage-location check.
     */
    public void checkTreeDataByLpnId(DataRow params) {
        if(params.existsAndNotEmpty("lpn_id")) {
            checkLpnStockAttr(params);
            checkMnLpnAttrAndBackQty(params);
            setSaveParamsAttr(params);
            checkStorelocBind(params);
        }
    }

    /**
     * ais_bind_storeloc defaults to "y". Binding is considered only when it is "y" and back_qty is
     * above zero. The location comes from the new pack's existing stock, or from the caller, or
     * from the material's default location in the return store. A found location is checked with
     * bsCheckMtrlStoreloc.
     */
    private void checkStorelocBind(DataRow saveParams) {
        if(saveParams.notExistsOrIsEmpty("ais_bind_storeloc")) {
            saveParams.setString("ais_bind_storeloc", "y");
        }
        boolean existNewPackLpn = saveParams.existsAndNotEmpty("ext_lpn");
        String storelocCode = "";
        if("y".equals(saveParams.getString("ais_bind_storeloc")) && NumberUtils.greater(saveParams.getNumeric("back_qty"),BigDecimal.ZERO)) {
            if(existNewPackLpn) {
                DataRow checkParams = new DataRowImpl();
                checkParams.setString("aorg_code", saveParams.getString("org_code"));
                checkParams.setString("aext_lpn", saveParams.getString("ext_lpn"));
                DataTable dsLpnStock = wmsStorelocBindService.checkStorelocBindPackLpnForThird(checkParams);
                if(dsLpnStock.isNotEmpty()) {
                    // Picks the greatest storeloc_code by string order among the pack's rows that
                    // have one; for example, "A-02" wins over "A-01".
                    Optional<DataRowImpl> maxStorelocOpt = dsLpnStock.stream().filter(dataRow -> dataRow.existsAndNotEmpty("storeloc_code")).max(Comparator.comparing(dataRow -> dataRow.getString("storeloc_code"), Comparator.nullsLast(Comparator.naturalOrder())));
                    if(maxStorelocOpt.isPresent()) {
                        storelocCode = maxStorelocOpt.get().getString("storeloc_code");
                        saveParams.setString("storeloc_code", storelocCode);
                    }
                }
            }

            if(saveParams.notExistsOrIsEmpty("storeloc_code")) {

                // When the default-binding strategy returns 2, the method returns with no location
                // set and no check.
                int bsp066 = wmsStrategyService.getBsPrmAutoBindDefaultStorelocStrategy(saveParams, null);
                if(2==bsp066) {
                    return ;
                }


                if(existNewPackLpn) {
                    String query = "select distinct org_code, mtrl_code from bs_lpn_stock where ext_lpn = :ext_lpn and lpn_qty > 0 and loc_stat = 1";
                    // A new pack holding more than one distinct material with positive quantity
                    // and loc_stat 1 gets no default location, because one material's default
                    // cannot cover the others.
                    DataTable dsDiffMtrl = masterDaoHelper.select(query,saveParams);
                    if(dsDiffMtrl.size() > 1) {
                        return ;
                    }
                }

                StringBuilder query = new StringBuilder();
                query.append("select max(storeloc_code) storeloc_code \n");
                query.append("from bs_storeloc_mtrl \n");
                query.append("where org_code=:org_code and mtrl_code=:mtrl_code \n");
                query.append("and store_code=:back_to_store_code and storeloc_class in (2,3)\n");
                // The max() aggregate gives one row. A missing row or a null value falls back to
                // an empty string, which skips the check below.
                DataRow oneRow = masterDaoHelper.selectOne(query.toString(),saveParams);
                storelocCode = DataRowUtils.getStringOrDef(oneRow,"storeloc_code","");
            } else {
                storelocCode = saveParams.getString("storeloc_code");
            }

            if(StringUtils.isNotBlank(storelocCode)) {
                // Builds the a-prefixed parameter row, adding the return store and the chosen
                // location, for the material and location check.
                DataRow checkParams = BsUtils.addColumnCodePrefixA(saveParams,new String[]{"org_code","mtrl_code"});
                checkParams.setString("astore_code", saveParams.getString("back_to_store_code"));
                checkParams.setString("astoreloc_code", storelocCode);
                bsService.bsCheckMtrlStoreloc(checkParams);
            }


        }
    }

    /**
     * After a chosen node is cancelled, re-homes its direct children that were not chosen. They go
     * under the nearest unchosen ancestor, following unchosen parents upward from the direct
     * parent. If the direct parent was chosen too, pack children become roots of their own trees
     * and item-LPN children lose their pack link. Runs in the caller's master transaction.
     */
    @MasterTransactional
    public void saveByCurCkTypeIsPackWithNotCkChildData(DataRow params, DataTable srcTreeTable, DataRow checkedRow,DataTable checkedDataTable,List<DataRowImpl> notCheckedList) {
        String orgCode = params.getString("org_code");
        String curNodeCode = checkedRow.getString("code");
        // 当前选中节点的子节点
        List<DataRowImpl> curNodeAllChildDataList = srcTreeTable.stream().filter(dataRow -> curNodeCode.equals(dataRow.getString("parent_tree_node"))).collect(Collectors.toList());
        // 当前选中节点的未选择的子节点，用来找寻新的父节点
        List<DataRowImpl> curNodeNotCheckedChildList = new ArrayList<>();
        // 拿到当前选中的子节点，排除已选中的子节点
        curNodeAllChildDataList.forEach( drChildData -> {
            // Chosen and unchosen rows are matched by global_id, not by code, because one code can
            // appear both as a tree row and as a stock row.
            String childCode = drChildData.getString("global_id");
            boolean isChildChecked = checkedDataTable.stream().anyMatch(drChecked -> childCode.equals(drChecked.getString("global_id")));
            if(!isChildChecked) {
                curNodeNotCheckedChildList.add(drChildData);
            }
        });

        //去找寻当前子节点的上级节点，判断当前子节点的上级节点是否有未选择的
        // 当前选中节点的父节点列表
        List<DataRowImpl> parentNotCheckedDataList = new ArrayList<>();
        // Because the walk is over notCheckedList, the chain stops at the first chosen ancestor.
        // Its first element, when present, is the nearest unchosen ancestor.
        getCurNodeAllParentNode(notCheckedList,checkedRow,parentNotCheckedDataList);
        boolean isExistNotCheckedParent = false;

        for(DataRowImpl parentRow:parentNotCheckedDataList) {
            isExistNotCheckedParent = notCheckedList.stream().anyMatch(dataRow -> dataRow.getString("global_id").equals(parentRow.getString("global_id")));
            if(isExistNotCheckedParent) {
                String changeParentNode = parentRow.getString("code");
                // The new parent's tree row supplies the path prefix and level used below.
                DataRow changeParentLpnTreeData = bsLpnCommonService.getBsLpnTreeDataRow(changeParentNode,orgCode);
                curNodeNotCheckedChildList.forEach(drNotChecked-> {
                    String childCode = drNotChecked.getString("code");
                    int childFlg = drNotChecked.getInt("flg");
                    if(childFlg == 0) {
                        DataRow curNotCheckedChildTreeData = bsLpnCommonService.getBsLpnTreeDataRow(childCode,orgCode);

                        if(curNotCheckedChildTreeData != null) {
                            String curChildTreeNode = curNotCheckedChildTreeData.getString("tree_node");
                            String curChildNodePath = curNotCheckedChildTreeData.getString("node_path");
                            int curChildNodeLevel = curNotCheckedChildTreeData.getInt("node_level");
                            // Levels shift by the same amount for the whole moved subtree. For
                            // example, a child at level 3 moved under a parent at level 1 gets
                            // level 2, so subLevel is 1 and its level-4 descendant becomes 3.
                            int newNodeLevel = changeParentLpnTreeData.getInt("node_level") + 1;
                            int subLevel = curChildNodeLevel - newNodeLevel;

                            DataRow queryParams = new DataRowImpl();
                            queryParams.setString("org_code", orgCode);
                            // The prefix query returns the child pack's own tree row and all of
                            // its descendants in one read.
                            queryParams.setString("node_path", curNotCheckedChildTreeData.getString("node_path")+"%");
                            String queryLpnTree = "select tree_node, org_code, lpn, ext_lpn, node_path, node_level \n" +
                                    "from bs_lpn_tree \n" +
                                    "where org_code=:org_code and node_path like :node_path";
                            DataTable childTreeTable  = masterDaoHelper.select(queryLpnTree,queryParams);
                            childTreeTable.forEach(drLpnTree -> {
                                String childLpn = drLpnTree.getString("lpn");
                                int childNodeLevel = drLpnTree.getInt("node_level");
                                DataRow updateLpnTreeData = new DataRowImpl();
                                updateLpnTreeData.setObject("old_tree_node",drLpnTree.getObject("tree_node"));
                                updateLpnTreeData.setObject("old_node_path", drLpnTree.getObject("node_path"));
                                updateLpnTreeData.setObject("old_node_level", drLpnTree.getObject("node_level"));
                                updateLpnTreeData.setObject("old_ext_lpn", drLpnTree.getObject("ext_lpn"));
                                // 是当前节点
                                if(childCode.equals(childLpn)) {
                                    // The moved child's path is the new parent's path plus its own
                                    // node and a dot; for example, ".P." plus "C" gives ".P.C.".
                                    updateLpnTreeData.setObject("node_path", changeParentLpnTreeData.getString("node_path") +curChildTreeNode+".");
                                    updateLpnTreeData.setObject("node_level",  newNodeLevel);
                                    updateLpnTreeData.setObject("ext_lpn", changeParentNode);
                                } else {
                                    String curNodePath = drLpnTree.getString("node_path");
                                    // Descendants swap the child's old path prefix for the new
                                    // one; for example, ".R.X.C.D." with old prefix ".R.X.C."
                                    // becomes ".P.C.D.".
                                    String newNodePath = curNodePath.replace(curChildNodePath,changeParentLpnTreeData.getString("node_path") +curChildTreeNode+".");
                                    updateLpnTreeData.setObject("node_path", newNodePath);
                                    updateLpnTreeData.setObject("node_level",  childNodeLevel-subLevel);
                                }
                                // The old_-prefixed columns carry the row's current values next to
                                // the new values in the update row.
                                masterDaoHelper.updateTable("bs_lpn_tree", updateLpnTreeData);
                            });
                        }
                    }

                    DataRow updateLpnStock = new DataRowImpl();
                    if(childFlg==1||childFlg==2) {
                        DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", drNotChecked, 1L);
                        updateLpnStock.setObject("old_lpn_id", drLpnStock.getObject("lpn_id"));
                        updateLpnStock.setObject("old_lpn", drLpnStock.getObject("lpn"));
                        updateLpnStock.setObject("old_ext_lpn", drLpnStock.getObject("ext_lpn"));
                        // Item LPNs (flg 1) only change their pack link. Material rows (flg 2)
                        // also take the pack code as their lpn, and their outbound bs_mn_lpn row
                        // follows.
                        if(childFlg==1) {
                            updateLpnStock.setObject("ext_lpn", changeParentNode);
                            masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);
                        }
                        if(childFlg==2) {
                            updateLpnStock.setObject("lpn",changeParentNode);
                            updateLpnStock.setObject("ext_lpn", changeParentNode);
                            masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);
                        }

                        DataRow updateMnLpn = DataRowImpl.create().setObject("old_mn_inc", drNotChecked.getObject("mn_inc")).setObject("old_lpn_id", drLpnStock.getObject("lpn_id")).setObject("old_lpn", drNotChecked.getObject("lpn")).setObject("lpn", changeParentNode);
                        masterDaoHelper.updateTable("bs_mn_lpn",updateMnLpn);

                        // These rows are looked up by the chosen node's code, not the child's, so
                        // the same rows are fetched and updated again for each stock child.
                        DataTable dsNotImsOut = getNotImsOutDataByCurLpn(orgCode,curNodeCode);
                        dsNotImsOut.forEach(drNotImsOut -> {
                            DataRow updateNotImsLpnStock = DataRowImpl.create().setObject("old_lpn_id",drNotImsOut.getObject("lpn_id")).setObject("old_lpn",drNotImsOut.getObject("lpn")).setObject("old_ext_lpn",drNotImsOut.getObject("ext_lpn"));
                            if(childFlg==1) {
                                updateNotImsLpnStock.setObject("ext_lpn", changeParentNode);
                                masterDaoHelper.updateTable("bs_lpn_stock", updateNotImsLpnStock);
                            }
                            if(childFlg==2) {
                                updateNotImsLpnStock.setObject("lpn",changeParentNode);
                                updateNotImsLpnStock.setObject("ext_lpn", changeParentNode);
                                masterDaoHelper.updateTable("bs_lpn_stock", updateNotImsLpnStock);
                            }
                            DataRow updateNotImsMnLpn = DataRowImpl.create().setObject("old_mn_inc", drNotImsOut.getObject("mn_inc")).setObject("old_lpn_id", drNotImsOut.getObject("lpn_id")).setObject("old_lpn", drNotImsOut.getObject("lpn")).setObject("lpn", changeParentNode);
                            masterDaoHelper.updateTable("bs_mn_lpn",updateNotImsMnLpn);
                        });
                    }
                });
                // 子节点挂到最近的未选中上级节点后，不再继续向上查找
                break;
            }
        }


        // No unchosen ancestor exists, so the unchosen children are detached rather than moved.
        if(!isExistNotCheckedParent) {


            curNodeNotCheckedChildList.forEach(drNotChecked-> {
                String childCode = drNotChecked.getString("code");
                int childFlg = drNotChecked.getInt("flg");
                if(childFlg == 0) {
                    DataRow curNotCheckedChildTreeData = bsLpnCommonService.getBsLpnTreeDataRow(childCode,orgCode);

                    if(curNotCheckedChildTreeData != null) {
                        String curChildTreeNode = curNotCheckedChildTreeData.getString("tree_node");
                        String curChildNodePath = curNotCheckedChildTreeData.getString("node_path");
                        int subLevel = curNotCheckedChildTreeData.getInt("node_level");
                        DataRow queryParams = new DataRowImpl();
                        queryParams.setString("node_path", curNotCheckedChildTreeData.getString("node_path")+"%");
                        String queryLpnTree = "select tree_node, org_code, lpn, ext_lpn, node_path, node_level \n" +
                                "from bs_lpn_tree \n" +
                                "where node_path like :node_path";
                        DataTable childTreeTable  = masterDaoHelper.select(queryLpnTree,queryParams);
                        childTreeTable.forEach(drLpnTree -> {
                            String childLpn = drLpnTree.getString("lpn");
                            int childNodeLevel = drLpnTree.getInt("node_level");
                            DataRow updateLpnTreeData = new DataRowImpl();
                            updateLpnTreeData.setObject("old_tree_node",drLpnTree.getObject("tree_node"));
                            updateLpnTreeData.setObject("old_node_path", drLpnTree.getObject("node_path"));
                            updateLpnTreeData.setObject("old_node_level", drLpnTree.getObject("node_level"));
                            updateLpnTreeData.setObject("old_ext_lpn", drLpnTree.getObject("ext_lpn"));
                            // 是当前节点
                            if(childCode.equals(childLpn)) {
                                // The child pack becomes a root: its path is just its own node
                                // (for example ".C."), with level 0 and no ext_lpn.
                                updateLpnTreeData.setObject("node_path", "."+drLpnTree.getObject("tree_node") +".");
                                updateLpnTreeData.setObject("node_level", 0);
                                updateLpnTreeData.setObject("ext_lpn", null);
                            } else {
                                String curNodePath = drLpnTree.getString("node_path");
                                // Descendants drop everything above the child. For example,
                                // ".R.C.D." with old prefix ".R.C." becomes ".C.D.", and a level-2
                                // node under a level-1 child moves to level 1.
                                String newNodePath = curNodePath.replace(curChildNodePath,"."+curChildTreeNode+".");
                                updateLpnTreeData.setObject("node_path", newNodePath);
                                updateLpnTreeData.setObject("node_level",  childNodeLevel-subLevel);
                            }
                            masterDaoHelper.updateTable("bs_lpn_tree", updateLpnTreeData);

                        });
                    }
                }
                if(childFlg==1) {
                    // Item-LPN children are unlinked from the cancelled pack by setting ext_lpn to
                    // null; the matching rows found by getNotImsOutDataByCurLpn are unlinked too.
                    DataRow updateLpnStock = DataRowImpl.create().setObject("old_lpn_id", drNotChecked.getObject("lpn_id")).setObject("old_ext_lpn", curNodeCode).setObject("ext_lpn", null);
                    masterDaoHelper.updateTable("bs_lpn_stock", updateLpnStock);
                    DataTable dsNotImsOut = getNotImsOutDataByCurLpn(orgCode,curNodeCode);
                    dsNotImsOut.forEach(drNotImsOut -> {
                        DataRow updateNotImsLpnStock = DataRowImpl.create().setObject("old_lpn_id",drNotImsOut.getObject("lpn_id")).setObject("old_ext_lpn", curNodeCode).setObject("ext_lpn", null);
                        masterDaoHelper.updateTable("bs_lpn_stock", updateNotImsLpnStock);

                    });
                }

            });

        }

    }



    /**
     * Finds stock rows still linked to the given pack whose outbound record (lpn_out_stat 1) comes
     * from a bs_mo order (mn_src_type 2) in a phase with phase_type 3. Only rows with loc_stat 2
     * and an outbound date in the 180-day-back, 1-day-ahead window are included.
     */
    private DataTable getNotImsOutDataByCurLpn(String orgCode,String packLpn) {
        DataRow queryParams = DataRowImpl.create().setString("org_code", orgCode)
                .setString("lpn", packLpn)
                .setDate("before_date", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(),180))
                .setDate("after_date", CoreUtils.afterOfDay(masterDaoHelper.getServerDateTime(),1));
        String sql = "select a.lpn_id, a.ext_lpn, b.mn_inc, b.lpn  \n" +
                "from bs_lpn_stock a \n" +
                "inner join bs_mn_lpn b on b.lpn_id = a.lpn_id \n" +
                "inner join bs_mo c on c.org_code = b.org_code and c.mo_code = b.mn_code and b.mn_src_type = 2 \n" +
                "inner join bs_phase d on d.org_code = c.org_code and d.phase_code = c.phase_code \n" +
                "where a.org_code = :org_code and a.ext_lpn = :lpn  \n" +
                " and b.lpn_out_stat = 1 and d.phase_type = 3 \n" +
                " and a.loc_stat = 2 and b.mn_out_date between :before_date and :after_date ";
        return masterDaoHelper.select(sql,queryParams);
    }


    /**
     * Collects the chosen node's ancestors from the full tree and keeps those the user also chose,
     * matched by global_id. They are sorted by node_level ascending, so the outermost chosen
     * ancestor comes first; levels 2 and 0 come back as 0, 2.
     */
    public DataTable getCurCheckedExtLpnCheckedTable(DataTable srcTreeTable,DataRow checkedRow,DataTable checkedDataTable) {
        DataTable checkedParentTable  = new DataTable();
        List<DataRowImpl> parentNodeDataList = new ArrayList<>();
        getCurNodeAllParentNode(srcTreeTable.getRows(),checkedRow,parentNodeDataList);
        for(DataRowImpl drParent : parentNodeDataList) {
            String parentId = drParent.getString("global_id");
            checkedDataTable.forEach(drCheck -> {
                String checkId = drCheck.getString("global_id");
                if(Objects.equals(parentId,checkId)) {
                    checkedParentTable.add(drCheck);
                }
            });
        }

        List<DataRowImpl> checkedParentOrderList = checkedParentTable.stream().sorted(Comparator.comparing(dataRow -> dataRow.getInt("node_level"))).collect(Collectors.toList());
        checkedParentTable.clearRows();
        checkedParentTable.addRows(checkedParentOrderList);

        return checkedParentTable;
    }

    /**
     * Saves one chosen node and re-links it. Item rows are saved through saveByLpn first. The node
     * then moves under its nearest chosen ancestor; if there is none, it goes under new_pack_lpn
     * when given, or otherwise a pack becomes a root. Finally its unchosen children are re-homed.
     */
    @MasterTransactional
    public void saveByParentNotChecked(DataRow params, DataTable srcTreeTable, DataRow checkedRow,DataTable checkedDataTable,List<DataRowImpl> notCheckedList) {
        String orgCode = params.getString("org_code");
        int flg = checkedRow.getInt("flg");
        String curNodeCode = checkedRow.getString("code");

        if(flg==1||flg==2) {
            wmsBackLpnCommonService.saveByLpn(checkedRow);
        }

        DataRow updateLpnStock = new DataRowImpl();
        if(flg==1||flg==2) {
            // The stock row's current lpn_id, lpn and ext_lpn are read after saveByLpn and kept as
            // the old_ values for the update below.
            DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", checkedRow, 1L);
            updateLpnStock.setObject("old_lpn_id",drLpnStock.getObject("lpn_id"));
            updateLpnStock.setObject("old_lpn",drLpnStock.getObject("lpn"));
            updateLpnStock.setObject("old_ext_lpn",drLpnStock.getObject("ext_lpn"));
        }

        DataRow updateLpnTreeData = new DataRowImpl();
        String curTreeNode = "";
        DataRow curLpnTreeData = null;
        boolean isCurLpnExistTree = false;
        if(flg==0) {
            curLpnTreeData = bsLpnCommonService.getBsLpnTreeDataRow(curNodeCode,orgCode);
            if(curLpnTreeData!=null) {
                isCurLpnExistTree = true;
                curTreeNode = curLpnTreeData.getString("tree_node");
                updateLpnTreeData.setObject("old_tree_node",curLpnTreeData.getObject("tree_node"));
                updateLpnTreeData.setObject("old_node_path", curLpnTreeData.getObject("node_path"));
                updateLpnTreeData.setObject("old_node_level", curLpnTreeData.getObject("node_level"));
                updateLpnTreeData.setObject("old_ext_lpn", curLpnTreeData.getObject("ext_lpn"));
            }
            // A chosen pack releases the matching rows from getNotImsOutDataByCurLpn right away,
            // before its own new position is decided.
            DataTable dsNotImsOut = getNotImsOutDataByCurLpn(orgCode,curNodeCode);
            dsNotImsOut.forEach(drNotImsOut -> {
                DataRow updateNotImsLpnStock = DataRowImpl.create().setObject("old_lpn_id",drNotImsOut.getObject("lpn_id")).setObject("old_ext_lpn", curNodeCode).setObject("ext_lpn", null);
                masterDaoHelper.updateTable("bs_lpn_stock", updateNotImsLpnStock);
            });
        }



        List<DataRowImpl> parentNodeDataList = new ArrayList<>();
        getCurNodeAllParentNode(srcTreeTable.getRows(),checkedRow,parentNodeDataList);
        boolean isExistParentChecked = false;
        for(DataRowImpl parentRow:parentNodeDataList) {
            // Ancestors are listed nearest first, so the first chosen one found becomes the new
            // parent. The checkedRow passed in has its ext_lpn changed to match.
            isExistParentChecked = checkedDataTable.stream().anyMatch(dataRow -> dataRow.getString("global_id").equals(parentRow.getString("global_id")));
            if(isExistParentChecked) {
                String changeParentNode = parentRow.getString("code");
                checkedRow.setString("ext_lpn", changeParentNode);

                DataRow changeParentLpnTreeData = bsLpnCommonService.getBsLpnTreeDataRow(changeParentNode,orgCode);
                // 关于当前选中数据的层次树处理
                if(flg==0&&changeParentLpnTreeData!=null&&isCurLpnExistTree) {
                    updateLpnTreeData.setObject("node_path", changeParentLpnTreeData.getString("node_path") +curTreeNode+".");
                    updateLpnTreeData.setObject("node_level",  changeParentLpnTreeData.getInt("node_level") + 1);
                    updateLpnTreeData.setObject("ext_lpn", changeParentNode);

                    masterDaoHelper.updateTable("bs_lpn_tree", updateLpnTreeData);
                }

                // 关于当前选择的数据产品处理
                if(flg==1) {
                    updateLpnStock.setObject("ext_lpn",changeParentNode);
                    masterDaoHelper.updateTable("bs_lpn_stock",updateLpnStock);
                }
                if(flg==2) {
                    updateLpnStock.setObject("lpn",changeParentNode);
                    updateLpnStock.setObject("ext_lpn", changeParentNode);
                    masterDaoHelper.updateTable("bs_lpn_stock",updateLpnStock);
                }

                // Stops at the nearest chosen ancestor, so the node ends up directly under it
                // rather than under an outer one.
                break;
            }
        }

        if(!isExistParentChecked) {
            // 要添加新的包装记录
            if(params.existsAndNotEmpty("new_pack_lpn")) {
                // A missing tree row for the new pack is created as a root with a generated
                // BS_TREE_NODE code. Its lpn column is taken from params' ext_lpn, which
                // checkScanNewPackLpn sets equal to new_pack_lpn.
                String newPackLpn = params.getString("new_pack_lpn");
                checkedRow.setString("ext_lpn", newPackLpn);
                DataRow newPackLpnTreeData = bsLpnCommonService.getBsLpnTreeDataRow(newPackLpn,orgCode);
                if(newPackLpnTreeData==null) {
                    newPackLpnTreeData = DataRowImpl.create();
                    DataRow codeParams = new DataRowImpl();
                    codeParams.setString("org_code", orgCode);
                    codeParams.setString("dn_rule_code", "BS_TREE_NODE");
                    String treeNode = bsService.createCode(codeParams);
                    newPackLpnTreeData.setString("tree_node", treeNode);
                    newPackLpnTreeData.setString("org_code",orgCode);
                    newPackLpnTreeData.setString("lpn", params.getString("ext_lpn"));
                    newPackLpnTreeData.setString("ext_lpn",null);
                    newPackLpnTreeData.setString("node_path", "."+treeNode+".");
                    newPackLpnTreeData.setInt("node_level", 0);

                    masterDaoHelper.insertTable("bs_lpn_tree", newPackLpnTreeData);
                }
                if(flg==1) {
                    updateLpnStock.setObject("ext_lpn",newPackLpn);
                    masterDaoHelper.updateTable("bs_lpn_stock",updateLpnStock);
                }
                if(flg==2) {
                    updateLpnStock.setObject("lpn",newPackLpn);
                    updateLpnStock.setObject("ext_lpn", newPackLpn);
                    masterDaoHelper.updateTable("bs_lpn_stock",updateLpnStock);
                }

                // A chosen pack with a tree row is moved under the new pack. One without a tree
                // row gets a new row one level below the new pack.
                if(flg==0) {
                    if(isCurLpnExistTree) {
                        updateLpnTreeData.setObject("node_path", newPackLpnTreeData.getString("node_path") +curTreeNode+".");
                        updateLpnTreeData.setObject("node_level",  newPackLpnTreeData.getInt("node_level") + 1);
                        updateLpnTreeData.setObject("ext_lpn", newPackLpn);
                        masterDaoHelper.updateTable("bs_lpn_tree", updateLpnTreeData);
                    } else {
                        curLpnTreeData = DataRowImpl.create();
                        DataRow codeParams = new DataRowImpl();
                        codeParams.setString("org_code", orgCode);
                        codeParams.setString("dn_rule_code", "BS_TREE_NODE");
                        String treeNode = bsService.createCode(codeParams);
                        curLpnTreeData.setString("tree_node",treeNode);
                        curLpnTreeData.setString("org_code", orgCode);
                        curLpnTreeData.setString("lpn", curNodeCode);
                        curLpnTreeData.setString("ext_lpn", newPackLpn);
                        curLpnTreeData.setString("node_path",newPackLpnTreeData.getString("node_path") +treeNode+".");
                        curLpnTreeData.setInt("node_level",  newPackLpnTreeData.getInt("node_level") + 1);

                        masterDaoHelper.insertTable("bs_lpn_tree", curLpnTreeData);
                    }
                }
            } else {
                // With no chosen ancestor and no new pack, a chosen pack with a tree row becomes
                // its own root at level 0.
                if(flg==0&&isCurLpnExistTree) {
                    updateLpnTreeData.setObject("node_path", "."+curTreeNode+".");
                    updateLpnTreeData.setObject("node_level", 0);
                    updateLpnTreeData.setObject("ext_lpn", null);
                    masterDaoHelper.updateTable("bs_lpn_tree", updateLpnTreeData);
                }
            }
        }

        // Always runs last, once the chosen node's own link is settled, so its unchosen children
        // are handled against the final tree.
        saveByCurCkTypeIsPackWithNotCkChildData(params,srcTreeTable,checkedRow,checkedDataTable,notCheckedList);

    }



    /**
     * Appends the ancestors of curNodeRow, found by matching each parent_tree_node against row
     * codes, nearest first and then recursing upward; for example, C under B under A gives [B, A].
     * Recursion stops when parent_tree_node is present but empty. Every row sharing the parent's
     * code is added.
     */
    public void getCurNodeAllParentNode(List<DataRowImpl> srcTreeDataList,DataRow curNodeRow,List<DataRowImpl> parentNodeDataList) {
        if(curNodeRow.existsAndIsEmpty("parent_tree_node")) {
            return;
        }
        String curParentNode = curNodeRow.getString("parent_tree_node");
        for(int i = 0; i< srcTreeDataList.size(); i++) {
            DataRowImpl dataRow =  srcTreeDataList.get(i);
            if(curParentNode.equals(dataRow.getString("code"))) {
                parentNodeDataList.add(dataRow);
                getCurNodeAllParentNode(srcTreeDataList,dataRow,parentNodeDataList);
            }
        }
    }

    /**
     * Appends all descendants of curNodeRow depth-first, each child followed by its own subtree;
     * for example, A with children B and C, where D is under B, gives [B, D, C].
     */
    public void getCurNodeAllInnerNode(List<DataRowImpl> srcTreeDataList,DataRow curNodeRow,List<DataRowImpl> innerNodeDataList) {
        String curNode = curNodeRow.getString("code");
        for(int i = 0; i< srcTreeDataList.size(); i++) {
            DataRowImpl dataRow =  srcTreeDataList.get(i);
            if(curNode.equals(dataRow.getString("parent_tree_node"))) {
                innerNodeDataList.add(dataRow);
                getCurNodeAllInnerNode(srcTreeDataList,dataRow, innerNodeDataList);
            }
        }
    }



    /**
     * Finds the stock row by lpn only when lpn is given and lpn_id is not; otherwise lpn_id is
     * required. Writes lpn_id, lpn, lotno, the material texts and mg_type into params. mg_type set
     * here lets isMgByLpn skip its own bs_mtrl lookup.
     */
    private void checkLpnStockAttr(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code"}, 3L);
        DataRow drLpnStock = DataRowImpl.create();
        drLpnStock.setString("org_code", params.getString("org_code"));
        if(params.existsAndNotEmpty("lpn") && params.notExistsOrIsEmpty("lpn_id")) {
            drLpnStock.setString("lpn",params.getString("lpn"));
        } else {
            checkHelper.checkParams(params, new String[]{"lpn_id"}, 3L);
            drLpnStock.setString("lpn_id", params.getString("lpn_id"));
        }
        drLpnStock = checkHelper.checkData("bs_lpn_stock", drLpnStock, 33793L);

        params.setString("lpn_id", drLpnStock.getString("lpn_id"));
        params.setString("lpn", drLpnStock.getString("lpn"));
        params.setString("lotno", drLpnStock.getString("lotno"));

        // The material is read from the stock row's own org and material code, so the material
        // values written to params always come from the stock record.
        DataRow drBsMtrl = checkHelper.checkData("bs_mtrl", drLpnStock, 1L);
        String mtrlCode = drBsMtrl.getString("mtrl_code");
        params.setString("mtrl_code",mtrlCode);
        params.setString("mtrl_name", drBsMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc", drBsMtrl.getString("mtrl_desc"));
        params.setInt("mg_type", drBsMtrl.getInt("mg_type"));


    }

    /**
     * Loads the latest outbound record for lpn_id and rejects the cancel if there is none or if
     * lpn_out_stat is 2. It then checks the order's return-range strategy and audit state, open QC
     * orders, user material rights, any quantity already returned or consumed, and the return
     * quantity. Last, it checks whether the record is used at an online material location.
     */
    private void checkMnLpnAttrAndBackQty(DataRow params) {
        String orgCode = params.getString("org_code");
        // The empty-string default only feeds error messages; the outbound lookup uses lpn_id.
        String lpn = params.existsAndNotEmpty("lpn") ? params.getString("lpn") : "";
        String mtrlCode = params.getString("mtrl_code");
        String message = "";

        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("alpn_id",params.getString("lpn_id"));
        DataRow drBsMnLpn = bsService.bsGetLpnLastMnInfo(checkParams);
        if(drBsMnLpn == null) {
            if(isMgByLpn(params)) {
                message = messageHelper.getAsFormat("wms.msg.2003",new Object[]{
                        messageHelper.getColumn("lpn"), lpn});
            } else {
                message = messageHelper.getAsFormat("wms.msg.2003",new Object[]{
                        messageHelper.getColumn("mtrl_code"), mtrlCode});
            }
            throw new BusinessException(message);
        }

        if(2 == drBsMnLpn.getInt("lpn_out_stat")) {
            if(isMgByLpn(params)) {
                message = checkHelper.getColumnStatNotOptMsg(drBsMnLpn, "lpn", "lpn_out_stat");
            } else {
                message = checkHelper.getColumnStatNotOptMsg(drBsMnLpn, "mtrl_code", "lpn_out_stat");
            }
            throw new BusinessException(message);
        }

        String mnCode = drBsMnLpn.getString("mn_code");
        // Outbound values such as mn_inc and mn_src_type are copied into params here; isSrcMo and
        // the later steps read them from params.
        BsUtils.copyNotBlankValue(drBsMnLpn,params,new String[]{"mn_inc", "mn_src_type", "mn_code", "lpn_mp_stat", "lpn_init_qty", "remain_qty", "overbk_qty"});
        // A back_qty already in params is kept; otherwise it defaults to lpn_init_qty for
        // lpn_mp_stat 0 and to remain_qty for other stats.
        if(params.notExistsOrIsEmpty("back_qty")) {
            if(0 == drBsMnLpn.getInt("lpn_mp_stat")) {
                params.setNumeric("back_qty",drBsMnLpn.getNumeric("lpn_init_qty"));
            } else {
                params.setNumeric("back_qty",drBsMnLpn.getNumeric("remain_qty"));
            }
        }
        checkParams.setString("org_code", params.getString("org_code"));
        if(isSrcMo(params)) {
            checkParams.setString("mo_code", mnCode);
            // Reads the phase through the order, and the order must exist. The phase-level
            // strategy has to include element 1, or the cancel is refused.
            DataRow bsMoRow = checkHelper.checkData("bs_mo", checkParams, 4097L);
            DataRow bsPhaseRow = checkHelper.checkData("bs_phase", bsMoRow, 1L);
            String phaseCode = bsPhaseRow.getString("phase_code");
            int phaseType = bsPhaseRow.getInt("phase_type");
            params.setString("phase_code", phaseCode);
            params.setInt("phase_type", phaseType);
            String wmsp0037 = wmsStrategyService.getPhasePrmAllowBackMtrlRangeStrategy(params, orgCode, phaseCode);
            if(!BsUtils.includeElement(wmsp0037,new Object[]{1})) {
                throwMsgDocNotAllowBack(params, columnMapHelper.getColumnValueName("wave_ref_type",10));
            }
        } else {
            checkParams.setString("pmn_code", mnCode);
            // Non-order sources need a wms_mn row. Its strategy value must include element 2 when
            // the row has a phase_code, or its pmn_type when it has none.
            DataRow wmsMnRow = checkHelper.checkData("wms_mn", checkParams, 1L);
            String phaseCode = wmsMnRow.getString("phase_code");
            int pmnType = wmsMnRow.getInt("pmn_type");
            params.setString("phase_code",phaseCode);
            params.setInt("pmn_type", pmnType);
            String range = wmsStrategyService.getAllAllowBackMtrlRangeStrategy(params, orgCode, phaseCode);
            if(params.existsAndNotEmpty("phase_code")) {
                if(!BsUtils.includeElement(range,new Object[]{2})) {
                    throwMsgDocNotAllowBack(params, columnMapHelper.getColumnValueName("pmn_type",pmnType));
                }
            } else {
                if(!BsUtils.includeElement(range,new Object[]{pmnType})) {
                    throwMsgDocNotAllowBack(params, columnMapHelper.getColumnValueName("pmn_type",pmnType));
                }
            }
            // Documents whose pmn_audit_stat is 3 cannot be cancelled against.
            checkHelper.checkStatNot(wmsMnRow, "pmn_code", "pmn_audit_stat", 3);

        }
        checkQcStatNotAllowCancel(params);
        wmsBackLpnCommonService.checkUserMtrlPower(params,Collections.singletonList(mtrlCode));

        // 判断是否有数量数据使用，若有，提示您存在数量数据使用，不能撤销
        BigDecimal backQty = drBsMnLpn.getNumeric("bk_qty");
        if(NumberUtils.greater(backQty,BigDecimal.ZERO)) {
            throwMsgCodeIsUse(params);
        }

        // 判断开线拆冻是否有数据使用，若有，提示您存在数量数据使用，不能撤销
        int lpnMpStat = drBsMnLpn.getInt("lpn_mp_stat");
        if(0 != lpnMpStat) {
            if(1 == lpnMpStat) {
                // With lpn_mp_stat 1 the full initial quantity must remain; for example, init 10
                // with remain 8 is treated as used.
                if(NumberUtils.notEqual(drBsMnLpn.getNumeric("lpn_init_qty"),drBsMnLpn.getNumeric("remain_qty"))) {
                    throwMsgCodeIsUse(params);
                }

                // Any mes_mo_mtrl_ld row for this outbound record also counts as use. The query
                // binds mn_inc from the outbound row.
                String moSql = "select count(1) as qty from mes_mo_mtrl_ld where mn_inc=:mn_inc";
                DataRow dtMoRow = masterDaoHelper.selectOne(moSql, drBsMnLpn);
                if(NumberUtils.greater(dtMoRow.getNumeric("qty"), BigDecimal.ZERO)) {
                    throwMsgCodeIsUse(params);
                }

            } else {
                // Any lpn_mp_stat other than 0 or 1 is refused with a status message.
                if(isMgByLpn(params)) {
                    message = checkHelper.getColumnStatNotOptMsg(drBsMnLpn, "lpn", "lpn_mp_stat");
                } else {
                    message = checkHelper.getColumnStatNotOptMsg(drBsMnLpn, "mtrl_code", "lpn_mp_stat");
                }
                throw new BusinessException(message);
            }
        }

        // Both skip flags stay set in params after this call, so later steps that share params see
        // them too.
        params.setString("skip_back_check","y");
        params.setString("skip_max_back_multiple_check","y");
        wmsBackLpnCommonService.checkStepScanBackQty(params);
        checkOnlineSwhDev(params,drBsMnLpn);
    }
    // 出库记录已在线上料位中使用时，不允许出库撤销
    private void checkOnlineSwhDev(DataRow params,DataRow drBsMnLpn) {
        String message = "";
        DataRow drMnLpnLoc = checkHelper.checkData("bs_mn_lpn_loc", drBsMnLpn, 0L);
        if(drMnLpnLoc != null) {
            DataRow drOnlineMtrlLoc = checkHelper.checkData("bs_online_mtrlloc", drMnLpnLoc, 1L);
            String swhDevCode = drOnlineMtrlLoc.getString("swh_dev_code");
            if(isMgByLpn(params)) {
                message = messageHelper.getAsFormat("wms.msg.2133",new Object[]{messageHelper.getColumn("lpn"),
                        drBsMnLpn.getString("lpn"), swhDevCode});
            } else {
                message = messageHelper.getAsFormat("wms.msg.2133",new Object[]{messageHelper.getColumn("mtrl_code"),
                        drBsMnLpn.getString("mtrl_code"), swhDevCode});
            }
            throw new BusinessException(message);
        }


    }

    // 存在质检状态为0的外部或内部质检单时，不允许撤销

    private void checkQcStatNotAllowCancel(DataRow params) {
        String message = "";
        String sql = "select out_qc_code,out_qc_stat,in_qc_code,in_qc_stat \n" +
                "from bs_mn_lpn_qc \n" +
                "where mn_inc=:mn_inc \n" +
                "and (out_qc_code is not null and out_qc_stat=0 \n" +
                "or in_qc_code is not null and in_qc_stat=0)";
        DataRow drMnLpnQc = masterDaoHelper.selectOne(sql,params);
        if(drMnLpnQc != null) {
            String backQcMsg ="";
            String qcCode = "";
            if(drMnLpnQc.existsAndNotEmpty("out_qc_code") && 0 == drMnLpnQc.getInt("out_qc_stat")) {
                backQcMsg = messageHelper.get("wms.msg.2130");
                qcCode = drMnLpnQc.getString("out_qc_code");
            } else {
                backQcMsg = messageHelper.get("wms.msg.1419");
                qcCode = drMnLpnQc.getString("in_qc_code");
            }
            if(isMgByLpn(params)) {
                message = messageHelper.getAsFormat("wms.msg.2131",new Object[]{checkHelper.getColumnNameAndValue(params, "lpn"), backQcMsg,qcCode});
            } else {
                // mg_type is sure to be in params here, because the isMgByLpn call just above
                // stores it. mg_type 3 adds the lot number to the label.
                int mgType = params.getInt("mg_type");
                String mgTips = checkHelper.getColumnNameAndValue(params, "mtrl_code");
                if(3 == mgType) {
                    mgTips = checkHelper.getColumnNameAndValue(params, new String[]{"mtrl_code", "lotno"});
                }
                message = messageHelper.getAsFormat("wms.msg.2131", new Object[]{mgTips, backQcMsg, qcCode});
            }
            throw new BusinessException(message);
        }
    }






    /**
     * Always throws. The message names the LPN or the material code according to isMgByLpn, plus
     * the document and the given type name.
     */
    private void throwMsgDocNotAllowBack(DataRow params,String pmnTypeMsg) {
        String message = "";
        String mnCode = params.getString("mn_code");
        if(isMgByLpn(params)) {
            message = messageHelper.getAsFormat("wms.msg.2132",new Object[]{messageHelper.getColumn("lpn"),
                    params.getString("lpn"),
                    mnCode,pmnTypeMsg});
        } else {
            message = messageHelper.getAsFormat("wms.msg.2132",new Object[]{messageHelper.getColumn("mtrl_code"),
                            params.getString("mtrl_code"),
                            mnCode,pmnTypeMsg});
        }

        throw new BusinessException(message);
    }

    /**
     * Always throws wms.msg.2005, naming the LPN or the material code according to isMgByLpn.
     */
    private void throwMsgCodeIsUse(DataRow params) {
        String message = "";
        if(isMgByLpn(params)) {
            message = messageHelper.getAsFormat("wms.msg.2005",new Object[]{messageHelper.getColumn("lpn"),params.getString("lpn")});
        } else {
            message = messageHelper.getAsFormat("wms.msg.2005",new Object[]{messageHelper.getColumn("mtrl_code"),params.getString("mtrl_code")});
        }
        throw new BusinessException(message);
    }

    /**
     * Reads mg_type from bs_mtrl once and stores it in params, so each later call reuses it. Only
     * mg_type 1 makes messages name the LPN.
     */
    private boolean isMgByLpn(DataRow params) {
        if(params.notExistsOrIsEmpty("mg_type")) {
            DataRow bsMtrlDataRow = checkHelper.checkData("bs_mtrl", params, 1L);
            params.setInt("mg_type", bsMtrlDataRow.getInt("mg_type"));
        }

        return  (1 == params.getInt("mg_type"));
    }

    /**
     * Requires mn_src_type in params; the callers copy it from the outbound row before asking.
     */
    private boolean isSrcMo(DataRow params) {
        return (2==params.getInt("mn_src_type"));
    }

    /**
     * Returns, in one result, the pack subtree as tree rows (flg 0, lpn_type 2, zero quantities,
     * tree_node = lpn, parent = ext_lpn) and the outbound rows whose stock sits in one of those
     * packs. Outbound rows are limited to stat 1, lpn_mp_stat 0 or 1, not loaded, nothing
     * returned, mg_type 1 and the date window.
     */
    private DataTable getLpnDataDsExt(DataRow checkParams) {
        StringBuilder query = new StringBuilder();
        query.append("with tmp_tree as (\n");
        query.append(" select global_id, tree_node, org_code, lpn, ext_lpn, node_path, node_level \n");
        query.append(" from bs_lpn_tree where org_code=:org_code and node_path like :apath\n");
        query.append(") \n");
        query.append("select global_id, node_level, lpn tree_node, ext_lpn parent_tree_node, null mn_code, null mn_src_type, null mtrl_code, null lpn,\n");
        query.append(" null lpn_id, 2 lpn_type, 0 mn_inc, 0 lpn_mp_stat, 0 remain_qty, 0 lpn_init_qty, null lotno, null sku_code, null overbk_qty,\n");
        query.append(" null out_store_code, null mtrl_name, null mtrl_desc, 0 flg \n");
        query.append("from tmp_tree \n");

        query.append("union all \n");
        // Stock rows use the LPN as tree_node when lpn_type is 1 and the lpn_id otherwise. Their
        // parent is the pack they sit in, which links them under tree rows.
        query.append("select a.global_id, null node_level, case when b.lpn_type = 1 then a.lpn else a.lpn_id end tree_node, b.ext_lpn parent_tree_node, \n");
        query.append(" a.mn_code, a.mn_src_type, a.mtrl_code, a.lpn, a.lpn_id, b.lpn_type, a.mn_inc,\n");
        query.append(" a.lpn_mp_stat, a.remain_qty, a.lpn_init_qty, a.lotno, b.sku_code, a.overbk_qty, a.out_store_code, \n");
        query.append(" c.mtrl_name, c.mtrl_desc, b.lpn_type flg \n");
        query.append("from bs_mn_lpn a \n");
        query.append("inner join bs_lpn_stock b on a.lpn_id=b.lpn_id   \n");
        query.append("inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code \n");
        query.append("where a.org_code=:org_code \n");
        query.append("  and a.mn_out_date between :date1 and :date2 \n");
        query.append("  and exists(select 1 from tmp_tree x where b.ext_lpn=x.lpn) \n");
        query.append("  and a.lpn_out_stat=1 and a.lpn_mp_stat in (0,1) \n");
        query.append("  and a.ld_date is null and a.bk_qty=0 and c.mg_type = 1\n");
        return masterDaoHelper.select(query.toString(),checkParams);
    }


    /**
     * Candidates share the filters of getLpnDataDsExt but for materials with mg_type 2 or 3 on one
     * order. amcode is matched against the material code or the lot number according to
     * SCAN_INPUT_TYPE, which must already be set in params.
     */
    private DataTable getMtrlDataDsMn(DataRow checkParams,DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("select distinct a.mtrl_code,a.lpn_id,a.mn_inc,a.lpn_mp_stat,a.remain_qty,a.lpn_init_qty,\n");
        query.append("a.lotno,b.sku_code,a.wp_code,a.wu_code,a.dev_code,c.mtrl_name,c.mtrl_desc,a.ld_date ld_date, null remark \n");
        query.append("from bs_mn_lpn a \n");
        query.append("inner join bs_lpn_stock b on a.lpn_id=b.lpn_id \n");
        query.append("inner join bs_mtrl c on a.org_code=c.org_code and a.mtrl_code=c.mtrl_code and c.mg_type in (2,3) \n");
        query.append("where \n");
        query.append("a.org_code=:org_code \n");
        query.append("and a.mn_code=:mn_code \n");
        query.append("and a.lpn_out_stat=1  and a.lpn_mp_stat in (0,1) and a.ld_date is null and a.bk_qty=0 \n");
        query.append("and a.mn_out_date between :date1 and :date2 \n");
        if(params.getInt(SCAN_INPUT_TYPE) == 1) {
            query.append("and a.mtrl_code=:amcode \n");
        } else {
            query.append("and a.lotno=:amcode");
        }

        return masterDaoHelper.select(query.toString(),checkParams);
    }

    /**
     * Returns a constant per matching outbound row with no status filters. Only whether the result
     * is empty is used, to pick the error message.
     */
    private DataTable getDataDsErr(DataRow checkParams,DataRow params) {
        StringBuilder query = new StringBuilder();
        query.append("select 1 from bs_mn_lpn a \n");
        query.append("inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code and b.mg_type in (2,3) \n");
        query.append("where a.org_code=:org_code and a.mn_code=:mn_code \n");
        query.append("and a.mn_out_date between :date1 and :date2 \n");
        if(params.getInt(SCAN_INPUT_TYPE) == 1) {
            query.append("and a.mtrl_code=:amcode \n");
        } else {
            query.append("and a.lotno=:amcode");
        }

        return masterDaoHelper.select(query.toString(),checkParams);
    }

    /**
     * Full check, serial-number list and save-attribute steps run in order before the save with
     * code 30, because each step fills values the next one reads.
     */
    public void saveBySeqLpn(DataRow params) {
        checkBeforeSaveByLpn(params);
        getBackLpnSnList(params);
        setSaveParamsAttr(params);
        wmsBackLpnCommonService.saveByLpnAndApi(params, 30);
    }

    /**
     * Runs no checks itself and expects params already prepared. It sets the same event and source
     * values as setSaveParamsAttr, from mn_src_type, before saving with code 30.
     */
    public void saveByMtrl(DataRow params) {
        if(isSrcMo(params)) {
            params.setString("evt_code", "EVT_WMS00052");
        } else {
            params.setString("evt_code", "EVT_WMS00024");
        }
        params.setInt("opt_src_type", 12);
        wmsBackLpnCommonService.saveByLpnAndApi(params,30);

    }

    /**
     * Collects the lpn values of bs_mn_sn_tree rows under this outbound record and LPN into
     * sn_list. The key is set only when at least one row exists.
     */
    private void getBackLpnSnList(DataRow params) {
        checkHelper.checkParams(params, new String[]{"mn_inc", "lpn"}, 3L);

        String sql = "select mn_inc, lpn, ext_lpn from bs_mn_sn_tree where mn_inc=:mn_inc and ext_lpn = :lpn";
        DataTable dsSnTree = masterDaoHelper.select(sql, params);
        if(dsSnTree.isNotEmpty()) {
            List<String> snList = dsSnTree.stream().map(dataRow -> dataRow.getString("lpn")).collect(Collectors.toList());
            params.setObject("sn_list",snList);
        }
    }
}
