/*
 * Validates and saves allot-document moves driven by scanned LPN labels, extending the base LPN
 * material-move service with allot-specific checks and stock updates. A typical flow resolves the
 * allot header (checkStepSelectMoCode), loads its material lines (getWmsAllotMtrlDtTable),
 * validates the scanned LPN or pack LPN (checkStepScanLpn and its helpers), optionally sets a
 * split quantity, and then saves through saveByLpnForSeqLpn. That save hands the stock row to
 * updateBsLpnStockDtoAndLpnTree and allotSaveBase, which move it to the target org and store. All
 * state travels in the shared params DataRow: check steps write keys such as wms_allot,
 * to_org_code, old_lpn_qty, split_flag and is_save that later steps read, so the checks must run
 * before the save. Pack LPNs are handled by running each child stock row through the same
 * single-LPN check and save (saveByExtLpn); external callers use thirdCallBackCheck followed by
 * thirdCallBackSave.
 */
package com.renvevex.ims.common.service.wms.allotmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsSwhDevService;
import com.renvevex.ims.common.service.wms.mompmanage.BaseWmsMoMpByLpnService;
import com.renvevex.ims.common.service.wms.msdmanage.WmsMsdManageService;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocBindService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Most steps read and write the caller's params row rather than returning values, so the order in
 * which the web layer calls the check and save methods decides which keys exist.
 */
public class WmsAllotByLpnService extends BaseWmsMoMpByLpnService {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private WmsAllotCommonService wmsAllotCommonService;

    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    @Autowired
    private WmsStorelocBindService wmsStorelocBindService;

    @Autowired
    private BsService bsService;

    @Autowired
    private BsLpnStockService bsLpnStockService;

    @Autowired
    protected WmsSwhDevService wmsSwhDevService;

    @Autowired
    protected WmsMsdManageService wmsMsdManageService;

    @Autowired
    protected WmsAllotRecommendService wmsAllotRecommendService;

    /**
     * Params key holding a DataTable whose first row is the allot material line currently
     * selected; getSelectTableRow, checkStepSelectMtrlTable and getCurMtrlCodeShowInfo all read
     * row 0 of it.
     */
    protected static String WMS_ALLOT_MTRL_DT_TABLE = "wms_allot_mtrl_dt_table";

    /**
     * Params key for the child stock rows of a scanned pack LPN; some methods use the same literal
     * "bs_lpn_stock_table" directly instead of this constant.
     */
    protected final static String BS_LPN_STOCK_TABLE = "bs_lpn_stock_table";

    @Override
    protected DataRow getSelectTableRow(DataRow params) {
        // Row 0 is treated as the selection; callers replace that row rather than adding rows, so
        // the table is kept at one entry.
        DataTable dataTable = params.getObject(WMS_ALLOT_MTRL_DT_TABLE, DataTable.class);
        return dataTable.get(0);
    }

    @Override
    protected WmsAllotRecommendService getBaseWmsRecommendService(){
        // The recommend service also supplies the key name used to switch user material-power
        // checks on and off.
        return this.wmsAllotRecommendService;
    }

    /**
     * Entry point for an external callback: requires org_code, allot_code and lpn_id, picks the
     * allot line matching the stock row, runs the header and LPN scan checks, and returns a copy
     * of params flagged is_call_back=y for thirdCallBackSave.
     */
    public DataRow thirdCallBackCheck(DataRow params) {
        logger.debug("------调拨thirdCallBackCheck：回调开始 - 参数如下：{}", params);
        checkHelper.checkParams(params,
                new String[]{
                        "org_code", "allot_code", "lpn_id"
                }, 3L);

        // The stock row is looked up by lpn_id; its lpn value is fed back in as lpn_qrcode so the
        // scan step can analyse it like a scanned label.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        params.setObject("lpn_qrcode", bsLpnStockRow.getString("lpn"));
        // order_rule "mtrl" makes getWmsAllotMtrlDtTable sort lines by material and skip the
        // location lookup.
        params.setObject("order_rule", "mtrl");

        checkStepSelectMoCode(params);
        DataTable allotMtrlTable = getWmsAllotMtrlDtTable(params);
        // Composite key of material, SKU and lot number used for the exact-match search below.
        String stockKey = BsUtils.getKey(bsLpnStockRow, new String[]{"mtrl_code", "sku_code", "lotno"});
        // When the stock row carries neither SKU nor lot, any line of the same material is taken;
        // otherwise an exact key match is tried first and the material-only match is the fallback.
        // Example: stock M1/S1/L1 against lines M1/S2/L1 and M1/S1/L1 selects the second; stock
        // M1/S9/L9 with no exact line selects the first M1 line.
        boolean isSkuAndLotnoEmpty = bsLpnStockRow.existsAndIsEmpty("sku_code") && bsLpnStockRow.existsAndIsEmpty("lotno");
        DataRowImpl selectDtMtrl = null;
        if(isSkuAndLotnoEmpty){
            selectDtMtrl = allotMtrlTable.stream().
                    filter(dtRow -> Objects.equals(dtRow.getString("mtrl_code"),bsLpnStockRow.getString("mtrl_code")))
                    .findFirst().orElse(null);
        }else{
            selectDtMtrl = allotMtrlTable.stream().
                    filter(allotMtrlRow -> Objects.equals(BsUtils.getKey(allotMtrlRow,new String[]{"mtrl_code","sku_code","lotno"}),stockKey))
                    .findFirst().orElse(null);
            if(selectDtMtrl == null){
                selectDtMtrl = allotMtrlTable.stream().
                        filter(dtRow -> Objects.equals(dtRow.getString("mtrl_code"),bsLpnStockRow.getString("mtrl_code")))
                        .findFirst().orElse(null);
            }
        }
        // A new single-row table replaces the selection so every later step sees the chosen line
        // as row 0.
        DataTable allotMtrlDataTable = new DataTable();
        allotMtrlDataTable.add(selectDtMtrl);
        params.setObject(WMS_ALLOT_MTRL_DT_TABLE,allotMtrlDataTable);

        DataRow allotRow = checkHelper.checkData("wms_allot", params, 1L);
        // The header's is_of_allot value becomes not_allow_split, which checkStepScanLpnAfter
        // reads: when it is "n" the whole old quantity is pushed through the split checks.
        params.setString("not_allow_split",allotRow.getString("is_of_allot"));
        checkStepScanLpn(params);
        // The result is a copy of params, so the returned row can be sent back to
        // thirdCallBackSave with is_call_back=y, which the save later carries into the stock
        // update and log.
        DataRow result = DataRowImpl.create();
        result.addAll(params);
        result.setString("is_call_back", "y");
        return result;
    }

    /**
     * Runs in one master transaction; all work is delegated to saveByLpnForSeqLpn, so params must
     * already hold what thirdCallBackCheck set, such as old_lpn_qty, lpn_id and to_org_code.
     */
    @MasterTransactional
    public void thirdCallBackSave(DataRow params) {
        logger.debug("------调拨thirdCallBackSave：回调保存开始 - 参数如下：{}", params);
        saveByLpnForSeqLpn(params);
    }


    /**
     * Loads and checks the allot header named by org_code and allot_code, then copies the fields
     * later steps need (target org and store, source store, rcv_type, fl_rule) into params.
     */
    @Override
    public void checkStepSelectMoCode(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "allot_code"}, 3L);
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("model_code", "wms_allot");
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("allot_code", params.getString("allot_code"));

        // Fixed check flags for the header lookup; when user material power applies, an extra flag
        // is ORed in and the first compare mg_type is passed along.
        long checkType = 8707L;
        checkParams.setObject("check_type", checkType);

        if (wmsAllotCommonService.isCheckUserMtrlPower(params)) {
            checkParams.setObject("mg_type", getCompareMgType().get(0));
            checkParams.setObject("check_type", CoreUtils.bitOr(checkType, 4194304L));
        }
        DataRow allotRowData = checkHelper.checkData(checkParams);
        // Store-level user power is checked on the loaded header, after the row itself has passed
        // its checks.
        wmsAllotCommonService.checkUserStorePower(allotRowData);

        // The header is stored under wms_allot as a Params wrapper; scanLpnFindAllot returns this
        // object to its caller.
        Params wmsAllotDto = new Params(allotRowData);
        params.setObject("wms_allot", wmsAllotDto);
        params.setString("allot_code", wmsAllotDto.getString("allot_code"));
        params.setString("to_org_code", wmsAllotDto.getString("to_org_code"));
        params.setString("to_store_code", wmsAllotDto.getString("to_store_code"));
        params.setString("is_of_allot", wmsAllotDto.getString("is_of_allot"));
        params.setObject("rcv_type", wmsAllotDto.getObject("rcv_type"));
        // ref_code mirrors the allot code and store_code is set to the source store, so base-class
        // steps that work on a generic reference and store see this allot's values.
        params.setObject("ref_code", wmsAllotDto.getObject("allot_code"));
        params.setInt("fl_rule",allotRowData.getInt("fl_rule"));
        params.setObject("store_code", wmsAllotDto.getObject("src_store_code"));

        // is_org_code_eq is "y" only when the target org equals the working org; it later decides
        // whether the stock row's org_code changes, which org a new LPN is resolved in, and
        // whether the SN tree moves.
        boolean isEqOrgCode = allotRowData.getString("to_org_code").equals(params.getString("org_code"));
        params.setString("is_org_code_eq", isEqOrgCode ? "y" : "n");
    }

    /**
     * Checks that new_pack_lpn_qrcode names a usable pack LPN in the target org: resolve it,
     * require lpn_use_type 0 in bs_lpn_reg, require any stock already under it to sit in the
     * target store and location, and check each child's relation to the pack.
     */
    public void checkNewPackLpn(DataRow params) {
        checkHelper.checkParams(params, "new_pack_lpn_qrcode", 3L);

        String lpnQrcode = params.getString("new_pack_lpn_qrcode");
        String orgCode = params.getString("org_code");
        String toOrgCode = params.getString("to_org_code");

        DataRow strategyDataRow;
        strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);

        // The QR code is resolved in the working org, while all following checks use to_org_code.
        String packLpn = bsIdQrcodeService.getLpn(strategyDataRow);

        bsLpnCommonService.checkPackLpn(packLpn, toOrgCode);
        params.setString("new_pack_lpn", packLpn);

        DataRow lpnRegParams = DataRowImpl.create();
        lpnRegParams.clear();
        lpnRegParams.setString("lpn", packLpn);

        lpnRegParams = checkHelper.checkData("bs_lpn_reg", lpnRegParams, 1L);
        // Any lpn_use_type other than 0 is rejected, with the type's display name in the message.
        if (lpnRegParams.getInt("lpn_use_type") != 0) {
            String message = messageHelper.getAsFormat("wms.msg.0213", packLpn, columnMapHelper.getColumnValueName("lpn_use_type", lpnRegParams.getInt("lpn_use_type")));
            throw new BusinessException(message);
        }

        DataRow bsLpnParams = DataRowImpl.create();
        String lpnTreeSql = "select node_path from bs_lpn_tree where lpn=:lpn and org_code=:org_code ";
        bsLpnParams.setObject("org_code", toOrgCode);
        bsLpnParams.setObject("lpn", packLpn);

        // When the pack has no tree node in the target org, the store and location checks are
        // skipped and only the child relations are checked.
        DataRow bsLpnTreeDataRow = masterDaoHelper.selectOne(lpnTreeSql, bsLpnParams);
        if (bsLpnTreeDataRow != null) {
            // The shared base stock query has its %s placeholder replaced by store_code; more than
            // one returned row is rejected, so the pack's existing contents must yield a single
            // store.
            String queryStock = wmsAllotCommonService.getBaseLpnStockSql().toString().replace("%s", "store_code");
            DataRow queryParams = DataRowImpl.create();
            // The bind value is the node path followed by %, a prefix pattern meant to cover the
            // pack node and everything beneath it.
            String nodePathLike = bsLpnTreeDataRow.getString("node_path") + "%";
            queryParams.setString("node_path_like", nodePathLike);
            queryParams.setString("org_code", toOrgCode);
            DataTable newPackLpnTable = masterDaoHelper.select(queryStock, queryParams);
            if (newPackLpnTable.isNotEmpty()) {
                if (newPackLpnTable.size() > 1) {
                    String message = messageHelper.getAsFormat("wms.msg.1831", packLpn);
                    throw new BusinessException(message);
                }

                String curStoreCode = newPackLpnTable.get(0).getString("store_code");
                if (!curStoreCode.equals(params.getString("to_store_code"))) {
                    String message = messageHelper.getAsFormat("wms.msg.1829", packLpn, curStoreCode, params.getString("to_store_code"));
                    throw new BusinessException(message);
                }

                // The location comparison runs only when a target location was chosen; it reuses
                // the same node-path parameters with storeloc_code substituted into the base
                // query.
                if (params.existsAndNotEmpty("to_storeloc_code")) {
                    String queryStoreloc = wmsAllotCommonService.getBaseLpnStockSql().toString().replace("%s", "storeloc_code");
                    DataTable newPackStorelocTable = masterDaoHelper.select(queryStoreloc, queryParams);
                    DataRow curStorelocRow = newPackStorelocTable.get(0);
                    // A pack whose stock has an empty location cannot receive items bound for a
                    // specific location.
                    if (curStorelocRow.existsAndIsEmpty("storeloc_code")) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1830", packLpn));
                    }
                    if (!curStorelocRow.getString("storeloc_code").equals(params.getString("to_storeloc_code"))) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1832", packLpn, curStorelocRow.getString("storeloc_code")));
                    }

                }
            }
        }

        DataRow toPackParams = DataRowImpl.create();
        toPackParams.setString("org_code", toOrgCode);
        toPackParams.setString("lpn", packLpn);
        // Children are read in the target org; rows with lpn_type 1 are checked together with
        // their own lpn as seq_lpn, other rows by material only.
        List<DataRowImpl> lpnList = getPackChilLps(toPackParams);
        if (!lpnList.isEmpty()) {
            lpnList.forEach(bsLpnStockRow -> {
                DataRow selParams = DataRowImpl.create();
                selParams.setString("ext_lpn", packLpn);
                selParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
                if (1 == bsLpnStockRow.getInt("lpn_type")) {
                    selParams.setString("seq_lpn", bsLpnStockRow.getString("lpn"));
                    bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(selParams);
                } else {
                    bsLpnCommonService.checkPackAndMtrlRelation(selParams);
                }

            });
        }
    }

    /**
     * Checks that the selected line's material exists in bs_mtrl and stores its mg_type in params;
     * with user material power, auser_ctl_item 5 and the power flag are added to the lookup.
     */
    @Override
    public void checkStepSelectMtrlTable(DataRow params) {
        DataTable dataTable = params.getObject(WMS_ALLOT_MTRL_DT_TABLE, DataTable.class);
        DataRow allotDt = dataTable.get(0);
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mtrl_code", allotDt.getString("mtrl_code"));

        long checkType = 1L;

        if (wmsAllotCommonService.isCheckUserMtrlPower(params)) {
            checkParams.setObject("auser_ctl_item", 5);
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl",
                    checkParams, CoreUtils.bitOr(checkType, BsCheckType.BsMtrl
                            .CHECK_USER_MTRL_POWER));
            params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
        } else {
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", checkParams, checkType);
            params.setInt("mg_type", bsMtrlRow.getInt("mg_type"));
        }
    }

    /**
     * Finds the newest open allot for the scanned LPN's material, requires that material to have
     * mg_type 1, then runs checkStepSelectMoCode and returns the header row it stored.
     */
    public DataRow scanLpnFindAllot(DataRow params) {
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "lpn_qrcode", 3L, String.class);
        String allotCode = findAllotCodeByLpn(params);
        params.setString("allot_code", allotCode);
        String lpn = params.getString("lpn");
        DataRow selParams = DataRowImpl.create();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("allot_code", allotCode);
        selParams.setString("mtrl_code", params.getString("mtrl_code"));

        String sql = "select 1 from bs_mtrl where org_code=:org_code and mtrl_code =:mtrl_code and mg_type=1";
        // findAllotCodeByLpn has already put org_code and mtrl_code into params, which this query
        // binds; on failure the material is reloaded only to show its actual mg_type in the
        // message.
        if (!masterDaoHelper.hasData(sql, params)) {
            DataRow mtrlDataRow = checkHelper.checkData("bs_mtrl", selParams, 1L);
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0128",lpn,params.getString("mtrl_code")
                    ,columnMapHelper.getColumnValueName("mg_type",mtrlDataRow.getInt("mg_type")),lpnQrcode));
        }
        checkStepSelectMoCode(params);
        return params.getObject("wms_allot", DataRow.class);
    }

    /**
     * Returns the selected allot's material lines under WMS_ALLOT_MTRL_DT_TABLE, rejecting an
     * allot with is_of_allot "n" that has no lines to show.
     */
    public DataRow getWmsAllotMtrlDt(DataRow params) {
        // The power key is removed for the load and emptiness check and set to "y" afterwards, so
        // filterMtrlDtByUserPower runs only when isCheckUserMtrlPower holds with the key present.
        params.remove(getCheckUserMtrlPowerParamsKey());
        DataTable dataTable = getWmsAllotMtrlDtTable(params);
        DataRow allotRow = checkHelper.checkData("wms_allot", params, 515L);
        if ("n".equals(allotRow.getString("is_of_allot")) && dataTable.isEmpty()) {
            // allot_code is nulled before throwing, so a caller reusing params does not keep the
            // rejected code.
            params.setNull("allot_code");
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0564", allotRow.getString("allot_code")));
        }
        params.setString(getCheckUserMtrlPowerParamsKey(),"y");
        if (wmsAllotCommonService.isCheckUserMtrlPower(params)) {
            filterMtrlDtByUserPower(params, dataTable);
        }
        DataRow result = DataRowImpl.create();
        result.setObject(WMS_ALLOT_MTRL_DT_TABLE, dataTable);

        return result;
    }

    /**
     * Resolves lpn_qrcode to an LPN and validates it; pack LPNs are checked child by child and
     * need client confirmation, while plain LPNs are matched against the selected allot line.
     */
    public void checkLpn(DataRow params) {
        checkHelper.checkParams(params, "lpn_qrcode", 3L);

        String lpnQrcode = params.getString("lpn_qrcode");
        String orgCode = params.getString("org_code");

        DataRow strategyDataRow;
        strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);

        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("lpn", lpn);

        boolean isPackLpn = bsLpnCommonService.isPackLpn(lpn);
        // is_pack_lpn is stored as "y"/"n" for later steps such as checkSplitLpn.
        params.setObject("is_pack_lpn", isPackLpn ? "y" : "n");
        if (isPackLpn) {

            // An empty child list means the pack has nothing to allot and is reported as not
            // found.
            List<DataRowImpl> lpnList = wmsAllotCommonService.checkPackLpn(params);
            if (lpnList.isEmpty()) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0006", messageHelper.get("column.lpn"), lpn));
            }
            boolean isNotHasSeq  =  lpnList.stream().anyMatch(lpnStockRow -> lpnStockRow.getInt("lpn_type") == 2);

            params.setObject("pack_chil_lpn_list", lpnList);
            // Each child is rechecked as a stock row of lpn_type 2 belonging to this pack; params
            // lpn and bs_lpn_stock are overwritten per child so checkLpnCommon sees that child,
            // and lpn is restored to the pack after the loop.
            for (DataRow lpnStock : lpnList) {
                DataRow par = DataRowImpl.create();
                par.setString("org_code", orgCode);
                par.setString("lpn_id", lpnStock.getString("lpn_id"));
                par.setString("lpn", lpn);
                par.setInt("lpn_type", 2);

                // Fixed check flags; with user material power an extra flag is ORed in and
                // auser_ctl_item 5 is set.
                long checkType = 287767020545L;
                DataRow lpnStockData = null;
                if (wmsAllotCommonService.isCheckUserMtrlPower(par)) {
                    par.setInt("auser_ctl_item", 5);
                    lpnStockData = checkHelper.checkData("bs_lpn_stock", par,
                            CoreUtils.bitOr(checkType, 2251799813685248L));
                } else {
                    lpnStockData = checkHelper.checkData("bs_lpn_stock", par, checkType);
                }

                params.setString("lpn", lpnStockData.getString("lpn"));
                params.setObject("bs_lpn_stock", lpnStockData);
                wmsAllotCommonService.checkLpnCommon(params);
            }
            String packInfo = wmsAllotCommonService.getPackChlistStr(lpnList);
            params.setObject("pack_data_info", packInfo);

            params.setString("lpn", lpn);
            DataRow par = DataRowImpl.create();
            par.setString("org_code", orgCode);
            par.setString("lpn", lpn);
            // Rows directly under the pack decide is_pack_core: it is "n" only when the pack
            // itself is not among them and every row has lpn_type 1. Example: children P1-a and
            // P1-b both type 1 gives "n"; any row of another type gives "y".
            String sql = "select lpn,lpn_type from bs_lpn_stock where ext_lpn=:lpn and org_code=:org_code";
            DataTable bsAllTable = masterDaoHelper.select(sql,par);
            if (bsAllTable.isNotEmpty()){

                boolean isCore = bsAllTable.stream()
                        .anyMatch(lpnStockRow -> Objects.equals(lpnStockRow.getString("lpn"),lpn));

                isNotHasSeq = bsAllTable.stream()
                        .anyMatch(lpnStockRow -> lpnStockRow.getInt("lpn_type") != 1);
                params.setString("is_pack_core",!isCore && !isNotHasSeq ? "n" : "y");
            }

            // Two-pass confirmation: the first call throws a client confirm listing the pack
            // contents, and the client repeats the call with confirm_allot_pact "y" to pass.
            if (params.notExistsOrIsEmpty("confirm_allot_pact") ||
                    "n".equals(params.getString("confirm_allot_pact"))) {
                String confirmMsg = messageHelper.getAsFormat("wms.msg.0525", lpn, "\n" + packInfo);
                throw new ClientConfirmException("confirm_allot_pact", confirmMsg);
            }
            params.setObject("chil_list", lpnList);

        } else {
            // Plain LPN path: one stock row is validated, and its SKU and lot are copied only when
            // present so an empty value never overwrites what params already hold.
            DataRow par = DataRowImpl.create();
            par.setString("org_code", orgCode);
            par.setString("lpn", lpn);
            long checkType = 287767024641L;
            DataRow bsLpnStockRow = null;
            if (wmsAllotCommonService.isCheckUserMtrlPower(par)) {
                par.setInt("auser_ctl_item", 5);
                bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", par,
                        CoreUtils.bitOr(checkType, 2251799813685248L));
            } else {
                bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", par, checkType);
            }
            params.setObject("bs_lpn_stock", bsLpnStockRow);
            wmsAllotCommonService.checkLpnCommon(params);
            params.setString("lpn_id",bsLpnStockRow.getString("lpn_id"));

            if(bsLpnStockRow.existsAndNotEmpty("sku_code")){
                params.setString("sku_code",bsLpnStockRow.getString("sku_code"));
            }
            if(bsLpnStockRow.existsAndNotEmpty("lotno")){
                params.setString("lotno",bsLpnStockRow.getString("lotno"));
            }
            getCurMtrlCodeShowInfo(params);
        }
    }

    /**
     * Checks that the material, SKU and lot in params match the selected allot line, copying
     * display fields on a match; otherwise it searches all lines, makes the matching one the
     * selection, and throws when no line fits.
     */
    public void getCurMtrlCodeShowInfo(DataRow params) {
        DataTable selectMtrlDtTable = params.getObject(WMS_ALLOT_MTRL_DT_TABLE, DataTable.class);
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);

        // Keys are plain concatenations without separators and skip empty parts; for example M1
        // with SKU S1 and lot L1 gives "M1S1L1", and M1 with only lot L1 gives "M1L1".
        StringBuilder selectKey =new StringBuilder(selectMtrlDtRow.getString("mtrl_code"));
        if(selectMtrlDtRow.existsAndNotEmpty("sku_code")){
            selectKey.append(selectMtrlDtRow.getString("sku_code"));
        }
        if(selectMtrlDtRow.existsAndNotEmpty("lotno")){
            selectKey.append(selectMtrlDtRow.getString("lotno"));
        }

        StringBuilder curKey =new StringBuilder(params.getString("mtrl_code"));
        if(params.existsAndNotEmpty("sku_code")){
            curKey.append(params.getString("sku_code"));
        }
        if(params.existsAndNotEmpty("lotno")){
            curKey.append(params.getString("lotno"));
        }

        if(selectKey.toString().contentEquals(curKey)){
            params.setString("mtrl_name",selectMtrlDtRow.getString("mtrl_name"));
            params.setString("mtrl_desc",selectMtrlDtRow.getString("mtrl_desc"));
            params.setString("sku_code",selectMtrlDtRow.getString("sku_code"));
            params.setString("lotno",selectMtrlDtRow.getString("lotno"));
            return;
        }

        DataTable dataTable = new DataTable();
        // When is_show_all_mtrl is absent, empty or "n", it is forced to "y" only for this load,
        // so lines with no open quantity are searched too, and then nulled afterwards.
        boolean isExit = params.notExistsOrIsEmpty("is_show_all_mtrl") ||
                (params.existsAndNotEmpty("is_show_all_mtrl") && "n".equals(params.getString("is_show_all_mtrl")));
        if(isExit){
            params.setString("is_show_all_mtrl","y");
            dataTable = getWmsAllotMtrlDtTable(params);
            params.setNull("is_show_all_mtrl");
        }else{
            dataTable = getWmsAllotMtrlDtTable(params);
        }

        if(dataTable.isEmpty()){
            throw new BusinessException(messageHelper.get("wms.msg.0135"));
        }

        boolean isExists = false;
        // rownum counts the lines passed before the match; a match on the third line stores "2" on
        // the new selected row.
        int rownum = 0;
        for (DataRowImpl row: dataTable.getRows()) {
            StringBuilder rowKey =new StringBuilder(row.getString("mtrl_code"));
            if(row.existsAndNotEmpty("sku_code")){
                rowKey.append(row.getString("sku_code"));
            }
            if(row.existsAndNotEmpty("lotno")){
                rowKey.append(row.getString("lotno"));
            }
            if(!rowKey.toString().contentEquals(curKey)){
                rownum++;
                continue;
            }
            params.setString("mtrl_name",row.getString("mtrl_name"));
            params.setString("mtrl_desc",row.getString("mtrl_desc"));
            params.setString("sku_code",row.getString("sku_code"));
            params.setString("lotno",row.getString("lotno"));

            // The old selection is removed and the matching line added, keeping the table at one
            // row.
            selectMtrlDtTable.remove(0);
            row.setString("rownum", String.valueOf(rownum));
            selectMtrlDtTable.add(row);
            isExists = true;
            break;
        }

        if(!isExists){
            // A selected line with no SKU and no lot accepts any stock of the same material,
            // taking only its name and description.
            boolean mtrlEq = selectMtrlDtRow.existsAndIsEmpty("lotno") &&
                    selectMtrlDtRow.existsAndIsEmpty("sku_code")
                    && selectMtrlDtRow.getString("mtrl_code").equals(params.getString("mtrl_code"));
            if(mtrlEq){
                params.setString("mtrl_name",selectMtrlDtRow.getString("mtrl_name"));
                params.setString("mtrl_desc",selectMtrlDtRow.getString("mtrl_desc"));
                return;
            }

            // The message lists the material, lot and SKU, each followed by a stop sign; the final
            // character is cut off before formatting.
            StringBuilder info = new StringBuilder(params.getString("mtrl_code"));
            info.append(messageHelper.get("common.stopsign"));
            if(params.existsAndNotEmpty("lotno")){
                info.append(checkHelper.getColumnNameAndValue(params, "lotno")).append(messageHelper.get("common.stopsign"));
            }
            if(params.existsAndNotEmpty("sku_code")){
                info.append(checkHelper.getColumnNameAndValue(params,"sku_code")).append(messageHelper.get("common.stopsign"));
            }
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0541",info.substring(0,info.length()-1)));
        }
    }

    /**
     * Rechecks header and material before saving, then the target location when bind_storeloc is
     * "y", and the pack LPN when new_pack_lpn_qrcode is given.
     */
    @Override
    public void checkBeforeSave(DataRow params) {
        checkStepSelectMoCode(params);
        checkStepSelectMtrlTable(params);
        if (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc")) && params.existsAndNotEmpty("to_storeloc_code")) {
            wmsAllotCommonService.checkToStoreloc(params);
        }
        if (params.existsAndNotEmpty("new_pack_lpn_qrcode")) {
            checkNewPackLpn(params);
        }
    }

    /**
     * Only org_code and lpn are passed, so checkPackLpn sees no other keys from the caller's row.
     */
    public List<DataRowImpl> getPackChilLps(DataRow params) {
        DataRow packCk = DataRowImpl.create();
        packCk.setString("org_code", params.getString("org_code"));
        packCk.setString("lpn", params.getString("lpn"));
        return wmsAllotCommonService.checkPackLpn(packCk);
    }

    /**
     * Builds and runs the query for an allot's material lines with mg_type 1, adding SKU names
     * and, unless ordering by material, a suggested source location; open lines only unless
     * is_show_all_mtrl is "y".
     */
    public DataTable getWmsAllotMtrlDtTable(DataRow params) {
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        DataRow allotRow = checkHelper.checkData("wms_allot", params, 515L);

        // An absent flag means "n"; a present but empty value also fails the "y" test below, so
        // only open lines are returned.
        String isShowAllMtrl = params.exists("is_show_all_mtrl") ?
                params.getString("is_show_all_mtrl") : "n";
        String orderRule = checkHelper.checkParamsAndGetValue(params, "order_rule", 3L, String.class);

        StringBuilder sql = new StringBuilder();
        sql.append("with tmp_allot as (\n");
        sql.append(" select a.global_id,a.seq,a.allot_code,a.mtrl_code,a.org_code,a.allot_qty,a.cmp_qty,a.uncmp_qty,\n" +
                "a.sku_code,a.lotno,b.mtrl_name,b.mtrl_desc,b.mg_type \n" +
                " from wms_allot_mtrl a inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                " where a.org_code = :org_code and a.allot_code = :allot_code and b.mg_type = 1 \n");

        if (wmsAllotCommonService.isCheckUserMtrlPower(params)) {
            // The control range is wrapped in commas before matching ",5,", so a range of "15,25"
            // becomes ",15,25," and does not match while "3,5" does.
            sql.append(" and exists(select 1 from bs_mtrl_user x where x.org_code = a.org_code and x.mtrl_code = a.mtrl_code and x.user_code=:user_code and ',' || x.user_ctl_range || ',' like '%,5,%')");
        }
        // The closing parenthesis of tmp_allot is added here, with the open-quantity filter only
        // when not showing all lines.
        sql.append("y".equals(isShowAllMtrl) ? ")," : "and a.uncmp_qty>0 ), ");

        if("mtrl".equals(orderRule)){
            // For material ordering tmp_loc is an always-empty set (1=0), so storeloc_code comes
            // back null for every line.
            sql.append(" tmp_loc as ( select null mtrl_code,null storeloc_code from wms_allot where 1=0 )");
        }else {
            // Otherwise each material gets the highest storeloc_code among its stock rows in the
            // allot's source store whose qlty_stat equals allot_type plus one.
            sql.append(" tmp_loc as ( select mtrl_code,max(storeloc_code) storeloc_code \n " +
                " from bs_lpn_stock a\n " +
                " where exists(select 1 from tmp_allot x where x.org_code = :org_code and a.mtrl_code = x.mtrl_code)\n " +
                " and a.store_code=:store_code and a.org_code=:org_code and a.qlty_stat=:allot_type group by mtrl_code ) ");
        }
        sql.append(" select a.*,c.sku_name,b.storeloc_code \n from tmp_allot a \n " +
                " left join tmp_loc b on a.mtrl_code=b.mtrl_code\n " +
                " left join bs_mtrl_sku_hd c on c.org_code = :org_code and a.mtrl_code=c.mtrl_code and a.sku_code=c.sku_code\n order by \n");

        // global_id is the tie-breaker in both orderings, so lines with equal material or location
        // keep a stable order.
        sql.append("mtrl".equals(orderRule) ? " a.mtrl_code,a.global_id " : " b.storeloc_code ,a.global_id");

        DataRow selectParam = DataRowImpl.create();
        selectParam.setString("org_code", params.getString("org_code"));
        selectParam.setString("allot_code", params.getString("allot_code"));
        selectParam.setString("user_code", requestHelper.getUser().getUserCode());
        selectParam.setString("store_code",allotRow.getString("src_store_code"));
        // qlty_stat is compared with allot_type + 1; an allot_type of 1 binds 2.
        selectParam.setObject("allot_type",allotRow.getInt("allot_type") + 1);


        // max_top limits the row count through selectTop; without it all matching lines are
        // returned.
        if (params.existsAndNotEmpty("max_top")) {
            return masterDaoHelper.selectTop(sql.toString(), selectParam, params.getInt("max_top"));
        }
        return masterDaoHelper.select(sql.toString(), selectParam);
    }

    /**
     * Resolves the scanned LPN, rejects pack LPNs, and returns the allot code of the newest
     * approved, not-closed allot (allot_audit_stat 2, allot_stat not 3) with open quantity for
     * that LPN's material.
     */
    private String findAllotCodeByLpn(DataRow params) {
        String lpnQrcode = checkHelper.checkParamsAndGetValue(params, "lpn_qrcode", 3L, String.class);
        checkHelper.checkParams(params, "lpn_qrcode", 3L);
        String orgCode = params.getString("org_code");

        DataRow strategyDataRow;
        strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);

        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);

        boolean packLpn = bsLpnCommonService.isPackLpn(lpn);
        if (packLpn) {
            String messages = messageHelper.getAsFormat("common.column.stat.not.opt",
                    messageHelper.get("column.lpn"), lpn, messageHelper.get("column.lpn_type"), columnMapHelper.getColumnValueName("lpn_type", 2));

            throw new BusinessException(messages);
        }

        DataRow par = DataRowImpl.create();
        par.setString("org_code", orgCode);
        par.setString("lpn", lpn);

        DataRow bsLpnStockRow;
        bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", par, 3L);

        // mtrl_code is written into params because the following query binds org_code and
        // mtrl_code straight from params.
        params.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));

        String sql = "select wms_allot_mtrl.allot_code from wms_allot_mtrl " +
                "left join wms_allot on wms_allot_mtrl.org_code = wms_allot.org_code and wms_allot_mtrl.allot_code = wms_allot.allot_code " +
                " where wms_allot.allot_audit_stat = 2 and wms_allot.allot_stat != 3 and wms_allot_mtrl.org_code = :org_code " +
                "and wms_allot_mtrl.mtrl_code = :mtrl_code and wms_allot_mtrl.uncmp_qty > 0 " +
                "order by wms_allot.created_date desc";


        // Only the first row of the created_date-descending order is read, so the newest allot
        // wins when several qualify.
        DataTable lpnDtDataTable = masterDaoHelper.selectTop(sql, params, 1);
        if (lpnDtDataTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0507", lpn));
        }
        // The resolved lpn is stored only after an allot was found, so a failed lookup leaves
        // params lpn unchanged.
        params.setString("lpn", lpn);

        DataRowImpl lpnStockDataRow = lpnDtDataTable.getRows().get(0);

        return lpnStockDataRow.getString("allot_code");
    }


    /**
     * After a save, sets hd_allot_success "y" when the allot has no open mg_type-1 lines left;
     * only emptiness of the result matters, so the ordering and location join do not affect the
     * outcome.
     */
    private void allotByLpnNextSuc(DataRow params) {
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        DataRow allotRow = checkHelper.checkData("wms_allot", params, 3L);

        String orderRule = checkHelper.checkParamsAndGetValue(params, "order_rule", 3L, String.class);

        StringBuilder sql = new StringBuilder();
        sql.append("with tmp_allot as (\n");
        sql.append(" select a.mtrl_code,a.org_code,a.allot_qty,a.cmp_qty,a.uncmp_qty,a.sku_code,a.lotno,b.mtrl_name,b.mtrl_desc\n" +
                " from wms_allot_mtrl a inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code\n" +
                " where a.org_code = :org_code and a.allot_code = :allot_code and b.mg_type = 1 \n");

        sql.append("and a.uncmp_qty>0 ), ");

        if("mtrl".equals(orderRule)){
            sql.append(" tmp_loc as ( select null mtrl_code,null storeloc_code from wms_allot where 1=0 )");
        }else {
            sql.append(" tmp_loc as ( select mtrl_code,max(storeloc_code) storeloc_code \n " +
                " from bs_lpn_stock a\n " +
                " where exists(select 1 from tmp_allot x where x.org_code = :org_code and a.mtrl_code = x.mtrl_code)\n " +
                " and a.store_code=:store_code group by mtrl_code ) ");
        }

        sql.append(" select a.*,c.sku_name,b.storeloc_code \n from tmp_allot a \n " +
                " left join tmp_loc b on a.mtrl_code=b.mtrl_code\n " +
                " left join bs_mtrl_sku_hd c on c.org_code = :org_code and a.mtrl_code=c.mtrl_code and a.sku_code=c.sku_code\n" +
                " order by \n"
        );

        sql.append("mtrl".equals(orderRule) ? " a.mtrl_code " : " b.storeloc_code");
        DataRow selectParam = DataRowImpl.create();
        selectParam.setString("org_code", params.getString("org_code"));
        selectParam.setString("allot_code", params.getString("allot_code"));
        selectParam.setString("store_code",allotRow.getString("src_store_code"));

        // At most 50 rows are read, enough to tell empty from not empty.
        DataTable mtrlDataTable = masterDaoHelper.selectTop(sql.toString(), selectParam, 50);

        if (mtrlDataTable.isEmpty()) {
            params.setString("hd_allot_success", "y");
        }
    }

    /**
     * For a scanned pack whose children are all seq LPNs, asks the client to confirm taking the
     * whole pack out, then stores the children and marks the step ready to save.
     */
    private void checkStepScanLpnForPackLpn(DataRow params) {
        DataTable lpnStockTable = checkStepScanLpnForPackLpnCommon(params);
        // When the children are not all seq LPNs, nothing is stored here; the helper has already
        // validated them against the allot lines.
        if (this.isAllSeqLpn(params)) {
            if (params.notExistsOrIsEmpty("pack_lpn_out_flag") ||
                    "n".equals(params.getString("pack_lpn_out_flag"))) {
                throw new ClientConfirmException("pack_lpn_out_flag",
                        messageHelper.getAsFormat("wms.msg.1852", params.getString("scan_lpn")));
            }
            params.setObject("bs_lpn_stock_table", lpnStockTable);
            params.setString("is_save", "y");
        }
    }

    /**
     * Validates a single LPN or material stock row for the allot: builds the stock check flags,
     * loads the row, runs lock, MSD, pack-relation, store and location checks, and records
     * old_lpn_qty, old_lpn_id, lpn_id and mtrl_code for the save.
     */
    private void checkStepScanLpnForSeqLpn(DataRow params) {
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("org_code", params.getString("org_code"));
        lpnStockCheckDataRow.setString("lpn", this.getStringOrDefaultBlank(params, "lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
        }
        // Base flags for the stock check; further flags are ORed in below for user power, allot
        // type and lookup path.
        lpnStockCheckDataRow.setLong("check_type", 70374788187137L);
        if (wmsAllotCommonService.isCheckUserMtrlPower(params)) {
            lpnStockCheckDataRow.setObject("auser_ctl_item", getAuserCtlItemKey());
            lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x8000000000000L);
        }

        // Without allot_code the move is not tied to a document and to_org_code and to_store_code
        // must already be in params.
        boolean isAllotByDoc = params.existsAndNotEmpty("allot_code");

        DataRow allotData = null;

        if (isAllotByDoc) {
            allotData = checkHelper.checkData("wms_allot", params, 3L);

            params.setString("to_org_code", allotData.getString("to_org_code"));
            params.setString("to_store_code", allotData.getString("to_store_code"));

            // allot_type 1 and other types add different flags; a move without a document uses the
            // same flag as type 1.
            if (1 == allotData.getInt("allot_type")) {
                lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x40000L);
            } else {
                lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x100000L);
            }
        } else {
            lpnStockCheckDataRow.setLong("check_type",lpnStockCheckDataRow.getLong("check_type") | 0x40000L);
        }

        DataRow lpnStockRow = DataRowImpl.create();
        // With an LPN the row is checked by LPN; without one it is checked by material, adding an
        // MSD flag unless is_check_msd is "n".
        if (params.existsAndNotEmpty("lpn")) {
            if (isMgTypeForLpn() && allotData != null && 1 == allotData.getInt("allot_type")) {
                lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") |
                        0x4000000000L | 0x10000000000L);
            }
            lpnStockRow = bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
        } else {
            if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_msd", "y"))) {
                lpnStockCheckDataRow.setLong("check_type", lpnStockCheckDataRow.getLong("check_type") | 0x10000000000L);
            }
            lpnStockRow =bsLpnStockService.checkBsLpnStockAttributeByMtrl(lpnStockCheckDataRow);
        }

        // The quantity and id here are the stock before any split; saveByLpnForSeqLpn uses
        // old_lpn_qty as the default moved quantity.
        params.setObject("old_lpn_qty", lpnStockRow.getObject("lpn_qty"));
        params.setObject("old_lpn_id", lpnStockRow.getObject("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setObject("bs_lpn_stock", lpnStockRow);

        // A lock held by a device for this allot skips the generic lock-type check; otherwise
        // check_type is replaced, not ORed, before the base attribute check, unless
        // is_check_lpn_lock_type is "n".
        if (!checkTowerAndLightShelfLockData(params)) {
            if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_lpn_lock_type", "y"))) {
                lpnStockCheckDataRow.setLong("check_type", 8589934593L);
                super.checkBsLpnStockAttribute(lpnStockCheckDataRow);
            }
        }

        // The local stock row's quantity is replaced for the checks below; split_out_qty is
        // applied last, so it wins when both are set.
        if (params.exists("select_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty",params.getNumeric("select_out_qty"));
        }
        if (params.exists("split_out_qty")) {
            lpnStockRow.setNumeric("lpn_qty",params.getNumeric("split_out_qty"));
        }

        // Check type 0 is followed by an explicit null or empty test, which raises a message
        // naming the LPN, material and org.
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 0L);
        if (mtrlRow==null || mtrlRow.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0918",lpnStockRow.getString("lpn"),lpnStockRow.getString("mtrl_code"),lpnStockRow.getString("org_code")));
        }

        // is_check_msd is overwritten with the material's is_msd flag, so the MSD overdue check
        // below follows the material master.
        params.setString("is_check_msd", mtrlRow.getString("is_msd"));
        params.setString("is_use_sku", mtrlRow.getString("is_use_sku"));

        if ("y".equals(DataRowUtils.getStringOrDef(params, "is_check_msd", "y"))) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("aorg_code", lpnStockRow.getString("org_code"));
            checkParams.setString("alpn_id", lpnStockRow.getString("lpn_id"));
            wmsMsdManageService.wmsCheckLpnIsMsdOverDue(checkParams);
        }

        wmsAllotCommonService.checkExtLpnAndLpnRalation(params, lpnStockRow);
        // In LPN-managed mode the common LPN checks differ for document and non-document moves.
        if(isMgTypeForLpn()){
            if (isAllotByDoc) {
                wmsAllotCommonService.checkLpnCommon(params);
            }else {
                wmsAllotCommonService.checkLpnNotAllotCommon(params);
            }
        }

        wmsAllotCommonService.checkToStoreAuth(params);
        if (params.existsAndNotEmpty("to_storeloc_code")) {
            DataRow checkParams = new DataRowImpl();
            // The location rule is checked in the target org and store taken from the header or,
            // without a document, from params.
            if (isAllotByDoc) {
                checkParams.setString("aorg_code", allotData.getString("to_org_code"));
                checkParams.setString("astore_code", allotData.getString("to_store_code"));
            } else {
                checkParams.setString("aorg_code", params.getString("to_org_code"));
                checkParams.setString("astore_code", params.getString("to_store_code"));
            }
            checkParams.setString("amtrl_code", params.getString("mtrl_code"));
            checkParams.setString("astoreloc_code", params.getString("to_storeloc_code"));
            bsService.bsCheckMtrlStoreloc(checkParams);
        }

        if(lpnStockRow.existsAndNotEmpty("sku_code")){
            params.setString("sku_code",lpnStockRow.getString("sku_code"));
        }
        if(lpnStockRow.existsAndNotEmpty("lotno")){
            params.setString("lotno",lpnStockRow.getString("lotno"));
        }
        params.setObject("mg_type",mtrlRow.getObject("mg_type"));
    }

    /**
     * analysisLpnQrcode sets scan_lpn_type; type 2 is handled as a pack LPN and any other value as
     * a single LPN.
     */
    @Override
    public void checkStepScanLpn(DataRow params) {
        super.analysisLpnQrcode(params);
        params.setString("is_pack_lpn", "n");
        if (params.getInt("scan_lpn_type") == 2) {
            params.setString("is_pack_lpn", "y");
            this.checkStepScanLpnForPackLpn(params);
        } else {
            checkStepScanLpnCommon(params);
        }
    }

    /**
     * Runs the single-LPN checks, then decides whether a split is needed; with select_lpn_id but
     * no select_out_qty the method returns before the after-scan step.
     */
    @Override
    public void checkStepScanLpnCommon(DataRow params) {
        this.checkStepScanLpnForSeqLpn(params);
        wmsAllotCommonService.wmsCheckLpnForAllotApi(params);
        if (params.existsAndNotEmpty("select_lpn_id")) {
            if (params.notExists("select_out_qty")) {
                return;
            }
        } else {
            // The stock row is loaded from params, which now hold the lpn_id set by the single-LPN
            // check.
            DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);

            BigDecimal maxAllotQty = getAllotDefNumber(params);
            // not_split skips the split check entirely; otherwise the LPN quantity is compared
            // with the allot's allowed quantity.
            if (params.notExistsOrIsNull("not_split")) {
                checkSplitLpn(lpnStockRow.getNumeric("lpn_qty"), maxAllotQty, params,"");
            }
        }
        this.checkStepScanLpnAfter(params);
    }

    /**
     * Validates a chosen quantity for a selected stock row: it must be greater than zero and pass
     * the allot quantity check; mg_type 1 continues to the pack and new-LPN handling, other types
     * are ready to save.
     */
    @Override
    public void checkStepScanSelectOutQty(DataRow params) {

        BigDecimal selectOutQty = params.getNumeric("select_out_qty");
        // allot_qty is set before the zero test so the error message can show the entered value
        // under that column.
        params.setObject("allot_qty", selectOutQty);

        if (NumberUtils.lessEqual(selectOutQty, BigDecimal.ZERO)) {
            throw new BusinessException(
                    messageHelper.getAsFormat("common.column.value.greater.zero",
                            checkHelper.getColumnNameAndValue(params, "allot_qty")));
        }

        DataRow lpnStockParams = DataRowImpl.create();
        lpnStockParams.setString("lpn_id", params.getString("select_lpn_id"));
        DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1L);

        params.setObject("stock_mtrl_code",lpnStockRow.getObject("mtrl_code"));

        wmsAllotCommonService.checkAllotByMtrlNumber(params, lpnStockRow);

        if (1 == params.getInt("mg_type")) {

            this.checkStepScanSelectOutQtyAfter(params, lpnStockRow);
        }else{
            params.setString("is_save", "y");
        }
    }

    /**
     * Saves one LPN's move: releases its dynamic stock-take hold, handles MSD, works out the
     * quantity and stock row to move (splitting if needed), moves that row, and updates the allot,
     * material flags and SN tree.
     */
    @Override
    @MasterTransactional
    public void saveByLpnForSeqLpn(DataRow params) {
        params.setObject("ref_code",
                params.getObject("allot_code"));
        // The material operation counter is read before any change and passed on as old_opt_times
        // to saveBsMtrlOptFgDto.
        long oldOptTimes = super.getMtrlOptFgOptTimes(params);
        DataRow comParams = DataRowImpl.create();
        comParams.setString("aorg_code", params.getString("org_code"));
        comParams.setString("alpn_id", params.getString("lpn_id"));
        wmsTsHdCustomService.releaseDynamicTsLpn(comParams);
        DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);

        this.autoOperateMsdMtrl(params, oldBsLpnStockRow);

        // The source stock location is kept under light_off keys for the light-shelf step;
        // saveByExtLpn removes them after processing a pack.
        params.setString("light_off_lpn_id",oldBsLpnStockRow.getString("lpn_id"));
        params.setString("light_off_storeloc_code",oldBsLpnStockRow.getString("storeloc_code"));
        params.setString("light_off_store_code",oldBsLpnStockRow.getString("store_code"));

        // Default is moving the whole row: old_lpn_qty on the same lpn_id.
        String finalLpnId = params.getString("lpn_id");
        BigDecimal finalOutQty = params.getNumeric("old_lpn_qty");
        // The split quantity is applied first; the selected quantity only when no split quantity
        // is given, as in the check step.
        if (params.existsAndNotNull("split_out_qty")) {
            if (params.existsAndNotEmpty("lpn")) {
                params.setObject("old_lpn", params.getObject("lpn"));
            }
            finalOutQty = params.getNumeric("split_out_qty");
            finalLpnId  = saveBySplitLpn(params,finalOutQty);
        }

        // A selected quantity no larger than the stock also goes through saveBySplitLpn. Example:
        // old 100, select 30 moves 30 on the row it returns; select 100 keeps the same lpn_id;
        // select 120 fails the test and the whole 100 moves.
        if(params.existsAndNotNull("select_out_qty") && !params.existsAndNotNull("split_out_qty") &&
                NumberUtils.greaterEqual(params.getNumeric("old_lpn_qty"),params.getNumeric("select_out_qty"))){
            finalOutQty = params.getNumeric("select_out_qty");
            finalLpnId = saveBySplitLpn(params,finalOutQty);
        }

        // Only the listed keys with non-blank values reach the stock update, keeping the save row
        // apart from the rest of params.
        DataRow saveParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, saveParams, new String[]{
                "org_code",
                "old_lpn_id",
                "old_lpn_qty",
                "ext_lpn",
                "new_lpn",
                "new_lpn_type",
                "pack_lpn_out_flag",
                "sel_sku_code",
                "sel_lotno",

                "scan_lpn",
                "is_all_seq_lpn",
                "allot_code",
                "to_org_code",
                "to_store_code",
                "to_storeloc_code",
                "mtrl_code",
                "is_org_code_eq",
                "is_call_back",
                "last_index"
        });
        // final_lpn_qty is also written back to params so saveByExtLpn can total the moved
        // quantity across a pack's children.
        saveParams.setNumeric("lpn_qty", finalOutQty);
        params.setNumeric("final_lpn_qty", finalOutQty);
        saveParams.setObject("lpn_id", finalLpnId);

        DataRow newBsLpnStockParams = DataRowImpl.create();
        newBsLpnStockParams.setString("lpn_id", finalLpnId);
        // The row for the final id is reloaded so the update works on the row that actually moves,
        // which after a split is the new one.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", newBsLpnStockParams, 1L);
        saveParams.setObject("lpn", bsLpnStockRow.getObject("lpn"));
        if(params.existsAndNotEmpty("src_allot_by_mtrl")){
            saveParams.setString("src_allot_by_mtrl",params.getString("src_allot_by_mtrl"));
        }
        this.updateBsLpnStockDtoAndLpnTree(saveParams, bsLpnStockRow);

        // Flags set during the stock update are copied back so wmsSaveDataForAllotApi and the
        // caller see them.
        if(saveParams.existsAndNotEmpty("hd_allot_success")){
            params.setString("hd_allot_success",saveParams.getString("hd_allot_success"));
        }
        if(saveParams.existsAndNotEmpty("is_up_mtrl")){
            params.setString("is_up_mtrl",saveParams.getString("is_up_mtrl"));
        }
        wmsAllotCommonService.wmsSaveDataForAllotApi(params);
        saveParams.setObject("old_opt_times", oldOptTimes);

        wmsAllotCommonService.saveBsMtrlOptFgDto(saveParams);
        params.setObject("allot_lpn_id", finalLpnId);
        // Completion of the whole allot is checked only in LPN-managed mode and only for document
        // moves.
        if (this.isMgTypeForLpn()) {
            if(params.existsAndNotEmpty("allot_code")){
                allotByLpnNextSuc(params);
            }
        }

        // Serial numbers follow the stock to the target org only in LPN-managed mode across orgs,
        // using the LPN of the row before the move.
        boolean isUpSn = this.isMgTypeForLpn() && "n".equals(saveParams.getString("is_org_code_eq"));
        if (isUpSn) {
            this.upLpnSnTree(params, oldBsLpnStockRow.getString("lpn"));
        }
        // For a pack taken out whole, the pack contents string is built from the updated stock
        // row.
        if (isPackLpnOut(saveParams)) {
            DataRowImpl newBsLpnStockRow = (DataRowImpl)checkHelper.checkData("bs_lpn_stock", newBsLpnStockParams, 1L);
            List<DataRowImpl> allotList = new ArrayList<>(16);
            allotList.add(newBsLpnStockRow);
            String packInfo = wmsAllotCommonService.getPackChlistStr(allotList);
            params.setObject("pack_data_info", packInfo);
        }

    }

    /**
     * For a pack whose children are all seq LPNs, runs the single-LPN check and save for each
     * child against its matching allot line, then moves the pack's tree and register rows if the
     * org changes.
     */
    @Override
    @MasterTransactional
    public void saveByExtLpn(DataRow params) {
        if(isAllSeqLpn(params)){
            DataRow allotParams = DataRowImpl.create();
            allotParams.addAll(params);
            // All lines are loaded, including closed ones and without the user power key, so every
            // child material can be matched.
            allotParams.setString("is_show_all_mtrl","y");
            allotParams.remove(getCheckUserMtrlPowerParamsKey());
            DataTable allotMtrlDtTable = getWmsAllotMtrlDtTable(allotParams);
            Map<String,List<DataRowImpl>> mtrlCodeColecctMap = allotMtrlDtTable.stream()
                    .collect(Collectors.groupingBy(dtRow -> dtRow.getString("mtrl_code")));
            DataTable allotMtrlDataTable = params.getObject(WMS_ALLOT_MTRL_DT_TABLE, DataTable.class);
            // The rownum of the current selection is copied onto each replacement row so the
            // client keeps its position.
            String num = allotMtrlDataTable.get(0).getString("rownum");

            DataTable packLpnTable = params.getObject(BS_LPN_STOCK_TABLE, DataTable.class);
            BigDecimal totalFinalLpnQty = BigDecimal.ZERO;
            int index = 1;
            for (DataRow bsLpnStockRow: packLpnTable.getRows()) {

                bsLpnStockRow.setObject("scan_lpn_type", 2);
                bsLpnStockRow.setObject("scan_lpn",params.getString("scan_lpn"));

                DataRowImpl newSelRow = getNewSelectRowForPackLpn(params,bsLpnStockRow,mtrlCodeColecctMap);
                newSelRow.setObject("rownum",num);
                allotMtrlDataTable.remove(0);
                allotMtrlDataTable.add(newSelRow);

                checkStepSelectMtrlTable(params);
                // last_index "y" is set for the final child and stays set; it travels into the
                // save row and allotSaveBase.
                if(index == packLpnTable.size()){
                    params.setString("last_index", "y");
                }
                index++;
                params.setString("lpn_id",bsLpnStockRow.getString("lpn_id"));
                // Each child is saved with its own lpn_id but with lpn set to the pack's scanned
                // LPN.
                params.setString("lpn",params.getString("scan_lpn"));

                checkStepScanLpnCommon(params);

                saveByLpnForSeqLpn(params);
               // Moved quantities are summed; children moving 10 and 5 give a total_final_lpn_qty
               // of 15.
               totalFinalLpnQty = NumberUtils.add(totalFinalLpnQty,params.getNumeric("final_lpn_qty"));
            }

            boolean isOrgEq = "y".equals(params.getString("is_org_code_eq"));
            // Register and tree rows are moved here only across orgs and when the pack leaves
            // whole.
            if(!isOrgEq && "y".equals(getStringOrDefaultBlank(params, "pack_lpn_out_flag"))){
                this.upLpnRegAndTree(params);
            }

            String packInfo = wmsAllotCommonService.getPackChlistStr(packLpnTable.getRows());
            params.setObject("pack_data_info", packInfo);

            // The child table and light-off keys are removed so a later call on the same params
            // does not reuse them.
            params.remove(BS_LPN_STOCK_TABLE);
            params.remove("light_off_lpn_id");
            params.remove("light_off_storeloc_code");
            params.remove("light_off_store_code");
            params.setNumeric("total_final_lpn_qty", totalFinalLpnQty);
        }
    }

    /**
     * Rechecks a single-LPN save in order: header, pack LPN, LPN scan, material and target
     * location; then, if a light shelf is in use, looks up the light-off colour for the source
     * location.
     */
    @Override
    public void checkBeforeSaveForSeqLpn(DataRow params) {
        checkStepSelectMoCode(params);
        if(params.existsAndNotEmpty("ext_lpn")){
            checkStepScanExtLpn(params);
        }

        checkStepScanLpnCommon(params);

        checkStepSelectMtrlTable(params);
        if (params.existsAndNotEmpty("bind_storeloc") && "y".equals(params.getString("bind_storeloc")) && params.existsAndNotEmpty("to_storeloc_code")) {
            wmsAllotCommonService.checkToStoreloc(params);
        }

        // Without a source location there is no light to switch off.
        if(params.notExistsOrIsEmpty("light_off_storeloc_code")){
            return;
        }
        boolean isUseLightShelf = wmsStrategyService.isUsedLightShelfByStrategy(params,params.getString("org_code"));
        if(isUseLightShelf){
            String lightOffStorelocCode = params.getString("light_off_storeloc_code");
            String lightOffStoreCode = params.getString("light_off_store_code");
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code",params.getString("org_code"));
            checkParams.setString("storeloc_code",lightOffStorelocCode);
            checkParams.setString("store_code",lightOffStoreCode);

            DataRow swhDmdRow = wmsSwhDevService.getSwhDmdDataRowByStorelocCode(checkParams);

            if(swhDmdRow.isEmpty() || swhDmdRow.notExistsOrIsNull("swh_dmd_type")){
                return;
            }

            // Only a device row with swh_dmd_type 1 triggers the colour lookup; an empty row or a
            // null type returns silently.
            if(1 == swhDmdRow.getInt("swh_dmd_type")){
                params.setString("swh_dmd_code",swhDmdRow.getString("swh_dmd_code"));
                wmsSwhDevService.getLightOffColourCodeBySwhDmdCode(params);
            }
        }
    }

    /**
     * Matches the stock row found by the base blind step to one allot line, choosing key columns
     * from whether that line carries SKU and lot, and stores the match in blind_list with the key
     * and an error message for the later equality check.
     */
    @Override
    public void checkStepScanAndBlind(DataRow params) {
        DataRow wmsAllotRow = checkHelper.checkData("wms_allot", params, 8707L);

        // blind_list is stored in params before being filled, so callers see an empty list when
        // the base step returns null.
        List<DataRow> blindList = new ArrayList<>();
        params.setObject("blind_list",blindList);
        // For a pack scan, or when not in LPN-managed mode, the first stock row of the selected
        // table supplies lpn_id and mtrl_code.
        boolean isOk = (params.existsAndNotNull("scan_lpn_type") && 2 == params.getInt("scan_lpn_type")) || !isMgTypeForLpn() ;
        if(isOk){
            DataRow selectRow = params.getObject(BS_LPN_STOCK_TABLE,DataTable.class).get(0);
            params.setString("lpn_id", selectRow.getString("lpn_id"));
            params.setString("mtrl_code", selectRow.getString("mtrl_code"));
        }

        params.setString("mn_code", params.getString("allot_code"));
        DataRow blindParams = checkStepScanAndBlindBase(params);
        if(blindParams == null){
            return;
        }

        DataRow lpnStockRow = blindParams.getObject("lpn_stock_row", DataRow.class);

        if(params.existsAndNotEmpty("scan_lpn_type")){
            lpnStockRow.setObject("scan_lpn_type",params.getObject("scan_lpn_type"));
            lpnStockRow.setObject("scan_lpn",params.getObject("scan_lpn"));
        }
        params.setString("lpn_id", lpnStockRow.getString("lpn_id"));
        params.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));

        DataTable allotMtrlTable = getWmsAllotMtrlDtTable(params);
        // The material must appear in the lines loaded for this user, or failing that in any line
        // of the allot.
        boolean isExit = allotMtrlTable.stream()
                .anyMatch(alotDtRow -> Objects.equals(alotDtRow.getString("mtrl_code"),blindParams.getString("mtrl_code")));
        if(!isExit){
            String sql = "select 1 from wms_allot_mtrl where allot_code =:allot_code and org_code=:org_code and mtrl_code=:mtrl_code";
            DataRow allotMtrlParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(allotMtrlParams,lpnStockRow,new String[]{"org_code","mtrl_code"});
            allotMtrlParams.setString("allot_code",params.getString("allot_code"));
            isExit = masterDaoHelper.hasData(sql,allotMtrlParams);
        }
        if(!isExit){
            String blindErrorMsg = messageHelper.getAsFormat("wms.msg.0512",getLpnOrMtrlOrLotnoColumnDesc
                    (lpnStockRow),getLpnOrMtrlOrLotno(lpnStockRow),lpnStockRow.getString("mtrl_code"),params.getString("allot_code"));
            throw new BusinessException(blindErrorMsg);
        }

        // Only whether the allot line has a SKU and a lot is read from this row.
        String sql = "select \n" +
                "case when sku_code is not null then 'y' else 'n' end has_sku,\n" +
                "case when lotno is not null then 'y' else 'n' end has_lotno\n" +
                "from wms_allot_mtrl\n" +
                "where allot_code = :allot_code and mtrl_code =:mtrl_code";

        DataRow isSkuLotnoParams = DataRowImpl.create();
        isSkuLotnoParams.setString("allot_code",wmsAllotRow.getString("allot_code"));
        isSkuLotnoParams.setString("mtrl_code",lpnStockRow.getString("mtrl_code"));

        DataRow allotMtrlDtRow = masterDaoHelper.selectOne(sql, isSkuLotnoParams);
        // Example: a line with a lot but no SKU gives key [mtrl_code, lotno], so the stock row's
        // SKU is ignored when matching.
        List<String> primaryKeyList = new ArrayList<>(16);
        primaryKeyList.add("mtrl_code");
        if("y".equals(allotMtrlDtRow.getString("has_sku"))){
            primaryKeyList.add("sku_code");
        }
        if("y".equals(allotMtrlDtRow.getString("has_lotno"))){
            primaryKeyList.add("lotno");
        }
        String[] primaryKey =  primaryKeyList.toArray(new String[primaryKeyList.size()]);

        // The first loaded line with the same key values becomes the match.
        DataRow selectRow = (DataRow)allotMtrlTable.stream()
                .filter(allotMtrlRow -> getKey(lpnStockRow, primaryKey).equals(getKey(allotMtrlRow, primaryKey)))
                .findFirst().orElse(null);

        if (selectRow == null) {
            String errMsg = messageHelper.getAsFormat("wms.msg.1848", wmsAllotCommonService.getAllotMtrlDtSkuAndLotnoInfo(lpnStockRow));
            if (isMgTypeForLpn()) {
                errMsg =messageHelper.getAsFormat("wms.msg.1853"
                        ,getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow)
                        ,getLpnOrMtrlOrLotno(lpnStockRow),
                        wmsAllotCommonService.getAllotMtrlDtSkuAndLotnoInfo(lpnStockRow));
            }
            throw new BusinessException(errMsg);
        }

        blindList.clear();
        blindList.add(selectRow);
        // primary_key and blind_error_msg are kept for checkBlindEqualsSelectRowAfter, which must
        // run after this method.
        params.setObject("primary_key",primaryKey);
        String errMsg = messageHelper.getAsFormat("wms.msg.1848", wmsAllotCommonService.getAllotMtrlDtSkuAndLotnoInfo(lpnStockRow));
        if (isMgTypeForLpn()) {
            errMsg =messageHelper.getAsFormat("wms.msg.1853"
                    ,getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),getLpnOrMtrlOrLotno(lpnStockRow)
                    ,wmsAllotCommonService.getAllotMtrlDtSkuAndLotnoInfo(lpnStockRow));
        }
        params.setString("blind_error_msg",errMsg);

    }

    @Override
    protected void checkBlindEqualsSelectRowAfter(DataRow params) {
        // Uses the key stored by checkStepScanAndBlind; without it the list holds one null entry.
        List<String[]> list = new ArrayList<>();
        list.add(params.getObject("primary_key",String[].class));
        anyMatchSelectRow(list,params);
    }

    public BigDecimal getAllotDefNumber(DataRow params){
        return wmsAllotCommonService.getAllotDefNumber(params);
    }

    /**
     * Treats ext_lpn as the new pack label, taking the target org and store from the allot header
     * when there is one, then runs checkNewPackLpn.
     */
    @Override
    public void checkStepScanExtLpn(DataRow params){
        if (!params.existsAndNotEmpty("ext_lpn")) {
            return;
        }
        params.setObject("new_pack_lpn_qrcode", params.getString("ext_lpn"));
        if (params.existsAndNotEmpty("allot_code")) {
            DataRow allotRow = checkHelper.checkData("wms_allot", params, 515L);
            params.setString("to_org_code", allotRow.getString("to_org_code"));
            params.setString("to_store_code", allotRow.getString("to_store_code"));
        }
        this.checkNewPackLpn(params);
    }

    /**
     * Compares the LPN quantity with the allowed quantity: at most the allowed amount needs
     * nothing, more than a positive allowed amount needs a split, and more than a zero or negative
     * amount is rejected.
     */
    @Override
    protected void checkSplitLpn(BigDecimal lpnQty, BigDecimal subMnQty, DataRow params, String errorMsg) {
        if (params.existsAndNotNull("need_Lpn_qty")) {
            // An existing need_Lpn_qty is first replaced by the allowed quantity.
            params.setNumeric("need_Lpn_qty", subMnQty);
        }
        boolean isPackLpn = "y".equals(params.getObject("is_pack_lpn"));
        DataRow allotBsLpStockParams = DataRowImpl.create();
        allotBsLpStockParams.setString("lpn_id", params.getString("lpn_id"));
        DataRow allotBsLpStockData = checkHelper.checkData("bs_lpn_stock",allotBsLpStockParams,1L);

        // For packs the error prefix names the pack holding the stock row; it is stored as
        // pack_err_info either way.
        String erInfo =  isPackLpn ? messageHelper.getAsFormat("wms.msg.0511", allotBsLpStockData.getString("ext_lpn")) : "";
        params.setString("pack_err_info", erInfo);
        if(params.existsAndNotNull("split_out_qty")){
            return;
        }
        if (lpnQty.compareTo(subMnQty) <= 0) {
            return;
        }

        // Reached only when the LPN holds more than the allowed quantity and that quantity is zero
        // or below. Example: 50 on the LPN with 0 allowed raises the message naming the allot
        // line.
        if (subMnQty.compareTo(BigDecimal.ZERO) <= 0 || lpnQty.compareTo(subMnQty) <= 0) {
            if (NumberUtils.equal(subMnQty, BigDecimal.ZERO)) {
                DataRow curAllotMtrlDtParams = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(curAllotMtrlDtParams, params, new String[]{"org_code", "allot_code"});
                curAllotMtrlDtParams.setObject("seq", params.getObject("cur_allot_mtrl_seq"));
                DataRow dsMtrlDr = checkHelper.checkData("wms_allot_mtrl", curAllotMtrlDtParams, 1L);

                errorMsg = messageHelper.getAsFormat("wms.msg.1851",
                        erInfo + checkHelper.getColumnNameAndValue(allotBsLpStockData,"lpn"),
                        lpnQty,
                        wmsAllotCommonService.getAllotMtrlDtSkuAndLotnoInfo(dsMtrlDr), subMnQty);
            }
            throw new BusinessException(errorMsg);
        }

        // Example: 100 on the LPN with 40 allowed sets split_flag "y" (or "n" when a stock row was
        // picked with select_lpn_id) and need_Lpn_qty 40; because any existing need value was
        // already replaced, both branches end at 40.
        if (subMnQty.compareTo(BigDecimal.ZERO) > 0 && lpnQty.compareTo(subMnQty) > 0) {
            if(params.existsAndNotNull("select_lpn_id")){
                params.setString("split_flag", "n");
            }else {
                params.setString("split_flag", "y");
            }
            if (params.existsAndNotNull("need_Lpn_qty")) {
                if (params.getNumeric("need_Lpn_qty").compareTo(subMnQty) > 0) {
                    params.setNumeric("need_Lpn_qty", subMnQty);
                }
            } else {
                params.setNumeric("need_Lpn_qty", subMnQty);
            }

            // Without an LPN, as in the material path, the serial-number test is skipped.
            if (params.notExistsOrIsEmpty("lpn")) {
                return;
            }
            // An LPN whose serial numbers are in the SN tree cannot be split.
            if (bsLpnCommonService.hasSnInBsSnTree(params)) {
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.1850",erInfo + checkHelper.getColumnNameAndValue(allotBsLpStockData,"lpn"), lpnQty, subMnQty));
            }
        }
    }

    /**
     * After the LPN scan, routes to the selected-quantity check or the split-quantity check, or
     * marks the step ready to save when no split is needed.
     */
    @Override
    protected void checkStepScanLpnAfter(DataRow params) {
        if (params.exists("select_out_qty")){
            this.checkStepScanSelectOutQty(params);
        }else {
            // Entered when split_flag is present and not "n".
            if (!params.notExistsOrIsEmpty("split_flag") && !"n".equals(params.getString("split_flag"))) {
                if (params.notExists("split_out_qty")) {
                    // With no split quantity given and not_allow_split "n", the whole old quantity
                    // is run through the split check and the temporary split_out_qty removed;
                    // otherwise nothing is set and the client must supply a split quantity.
                    if (params.existsAndNotEmpty("not_allow_split") && "n".equals(params.getString("not_allow_split"))) {
                        params.setNumeric("split_out_qty", params.getNumeric("old_lpn_qty"));
                        this.checkStepScanSplitOutQty(params);
                        params.remove("split_out_qty");
                    }
                } else {
                    this.checkStepScanSplitOutQty(params);
                }
            } else {
                params.setString("is_save", "y");
            }

        }
    }

    /**
     * After a stock row is picked from the list, checks the allot's over-allot count or zero
     * allowed quantity, then runs the common LPN scan check.
     */
    @Override
    protected void checkStepSelectLpnStockTableAfter(DataRow params) {
        if(params.existsAndNotEmpty("allot_code")){
            DataRow allotParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(allotParams,params,new String[]{"org_code","allot_code"});
            DataRow allotRow = checkHelper.checkData("wms_allot", allotParams, 1L);

            DataRow selectLpnStockRow = params.getObject("bs_lpn_stock_table",DataTable.class).get(0);
            DataRow lpnStockParams = DataRowImpl.create();
            lpnStockParams.setString("lpn_id",selectLpnStockRow.getString("lpn_id"));
            // The picked row is reloaded by lpn_id so later checks use current data rather than
            // the client's copy.
            selectLpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1L);
            if(params.existsAndNotEmpty("scan_lpn_type")){
                selectLpnStockRow.setObject("scan_lpn_type",params.getObject("scan_lpn_type"));
                selectLpnStockRow.setObject("scan_lpn",params.getObject("scan_lpn"));
            }

            // The over-allot count check applies only when is_of_allot is "y" and allot_of_key is
            // 1, and only for LPN-managed rows.
            boolean isCheckOfAllotNum = "y".equals(allotRow.getString("is_of_allot")) &&
                    1 == allotRow.getInt("allot_of_key");
            if (isCheckOfAllotNum && isMgTypeLpn(params)) {
                DataRow checkLpnNumParams = DataRowImpl.create();
                checkLpnNumParams.addAll(params);
                boolean isAllot = this.checkLpnNumOffAllot(checkLpnNumParams, allotRow);
                if (!isAllot) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("wms.msg.1865",getLpnOrMtrlOrLotnoColumnDesc(selectLpnStockRow)
                                    ,getLpnOrMtrlOrLotno(selectLpnStockRow),allotRow.getNumeric("allot_of_value")));
                }
                params.setString("is_allot_num_ok", "y");
            }

            BigDecimal maxAllotQty = getAllotDefNumber(params);
            // Without that check, an allowed quantity of zero is rejected with the line's SKU and
            // lot details.
            if (!isCheckOfAllotNum && NumberUtils.equal(maxAllotQty,BigDecimal.ZERO)) {
                DataRow dsMtrlDr = params.getObject(WMS_ALLOT_MTRL_DT_TABLE,DataTable.class).get(0);
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1870",getLpnOrMtrlOrLotnoColumnDesc
                        (selectLpnStockRow),getLpnOrMtrlOrLotno(selectLpnStockRow)
                        ,wmsAllotCommonService.getAllotMtrlDtSkuAndLotnoInfo(dsMtrlDr),maxAllotQty));
            }


        }

        // mg_type 2 sets bsp131 to 3 before the common scan check.
        if (params.existsAndNotEmpty("mg_type") && 2 == params.getInt("mg_type")) {
            params.setInt("bsp131", 3);
        }

        this.checkStepScanLpnCommon(params);
    }

    /**
     * Returns true while the number of LPN records that pushed a line over its allot quantity is
     * still below allot_of_value.
     */
    private boolean checkLpnNumOffAllot(DataRow params, DataRow allotRow) {
        DataRow selectLpnStockRow = params.getObject("bs_lpn_stock_table",DataTable.class).get(0);
        DataRow getAllotMtrlParams = DataRowImpl.create();
        getAllotMtrlParams.addAll(params);
        getAllotMtrlParams.setString("stock_mtrl_code",selectLpnStockRow.getString("mtrl_code"));
        getAllotMtrlParams.setObject("wms_allot",allotRow);
        getAllotMtrlParams.setObject("bs_lpn_stock", selectLpnStockRow);

        DataRow dsMtrlRow = wmsAllotCommonService.getStockByAllotMtrlDt(getAllotMtrlParams);

        int ofKey = allotRow.getInt("allot_of_key");
        BigDecimal allotOfValue = allotRow.getNumeric("allot_of_value");

        // Running totals of wms_allot_lpn quantities per material, SKU and lot in creation order;
        // cm_qty_nm counts records whose running total exceeds allot_qty. Example: allot_qty 100
        // with LPNs 60, 50, 30 gives 60, 110, 140 and a count of 2.
        String sql = " with temp_allot_over as ( \n" +
                " select m.seq, m.mtrl_code, m.lotno, m.sku_code, \n" +
                " m.lpn_qty, m.lpn_qtys, m.allot_qty, case when m.lpn_qtys > m.allot_qty then 1 else 0 end cm_qty_nm \n" +
                " from ( \n  " +
                " select a.seq, b.mtrl_code, b.lotno, b.sku_code, a.lpn_qty, sum(a.lpn_qty) over (partition by a.mtrl_code,\n" +
                "   b.sku_code,b.lotno order by a.created_date, a.mtrl_code, b.sku_code, b.lotno, a.seq ) lpn_qtys, b.allot_qty \n" +
                "   from ( select lotno, org_code, mtrl_code, sku_code, lpn_qty,\n" +
                "   seq, created_date from wms_allot_lpn\n" +
                "   where allot_code = :allot_code and org_code =:org_code order by\n" +
                "   created_date, lotno, mtrl_code, sku_code )a\n" +
                "   right join wms_allot_mtrl b on\n" +
                "   a.org_code = b.org_code\n" +
                "   and a.mtrl_code = b.mtrl_code\n" +
                "   and a.seq = b.seq \n   " +
                "where\n" +
                "   b.allot_code =:allot_code\n" +
                "   and b.org_code =:org_code\n" +
                "   order by a.created_date\n" +
                "   ) m\n" +
                " )\n" +
                " select mtrl_code, lotno, sku_code, max(lpn_qtys) cmp_qty, \n" +
                " sum(cm_qty_nm) as cm_qty_nm, \n" +
                " max(lpn_qtys) - max(allot_qty) uncmp_qty, \n " +
                "max(allot_qty) allot_qty \n" +
                " from\n" +
                " temp_allot_over\n" +
                " group by lotno, mtrl_code, sku_code";

        DataRow allotLpnParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(allotLpnParam, dsMtrlRow, new String[]{"allot_code", "org_code"});

        DataTable allotDetaiTable = masterDaoHelper.select(sql, allotLpnParam);

        List<DataRowImpl> allotMtrlList = allotDetaiTable.stream()
                .filter(allotDetailRow -> Objects.equals(allotDetailRow.getString("mtrl_code"), selectLpnStockRow.getString("mtrl_code")))
                .collect(Collectors.toList());
        boolean isAllot = false;
        // Key columns follow each line's non-empty SKU and lot; the first matching line decides,
        // and no match leaves false. With count 2 and allot_of_value 2 the result is false.
        if(1 == ofKey){
            List<String> strList = new ArrayList<>(16);
            for (DataRowImpl allotMtrlRow: allotMtrlList) {
                strList.clear();
                strList.add("mtrl_code");
                if(allotMtrlRow.existsAndNotEmpty("sku_code")){
                    strList.add("sku_code");
                }
                if(allotMtrlRow.existsAndNotEmpty("lotno")){
                    strList.add("lotno");
                }
                String[] uniKey = strList.toArray(new String[strList.size()]);
                if(BsUtils.getKey(selectLpnStockRow,uniKey).equals(BsUtils.getKey(allotMtrlRow,uniKey))){
                    isAllot = NumberUtils.less(allotMtrlRow.getNumeric("cm_qty_nm"),allotOfValue);
                    break;
                }
            }
        }

        return isAllot;
    }

    /**
     * Validates the split quantity; when strategy value 1 or split model cnl/olp_cnl requires a
     * new label, asks for it and returns without is_save until it is given and checked.
     */
    @Override
    protected void checkStepScanSplitOutQty(DataRow params) {
        DataRow lpnStockParams = DataRowImpl.create();
        lpnStockParams.setString("lpn_id", params.getString("lpn_id"));
        DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1L);

        params.setObject("stock_mtrl_code",lpnStockRow.getObject("mtrl_code"));

        // allot_qty is set to the split quantity because checkAllotByMtrlNumber validates
        // allot_qty.
        params.setObject("allot_qty", params.getObject("split_out_qty"));
        wmsAllotCommonService.checkAllotByMtrlNumber(params, lpnStockRow);

        int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);

        params.setString("is_input_new_lpn_qrcode", "n");
        // auto_print is the default way unless the strategy or split model needs a scanned new
        // label.
        params.setString("lpn_mp_out_way", "auto_print");
        if (1 == bsp007) {
            params.setString("lpn_mp_out_way", "new_lpn");
            if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
                params.setString("is_input_new_lpn_qrcode", "y");
                return;
            }
            checkStepScanNewLpn(params, lpnStockRow);
        } else if (params.existsAndNotEmpty("seq_lpn_split_model") && Arrays.asList("cnl", "olp_cnl")
                .contains(params.getString("seq_lpn_split_model"))) {
            params.setString("lpn_mp_out_way", "new_lpn");
            if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
                params.setString("is_input_new_lpn_qrcode", "y");
                return;
            }
            checkStepScanNewLpn(params, lpnStockRow);
        }
        params.setString("is_save", "y");
    }

    /**
     * Checks the scanned new label for a split: new pack labels (type 2) must suit the material
     * and be free of conflicting stock, while plain labels go to the in-store split check with the
     * old LPN's attributes.
     */
    @Override
    protected void checkStepScanNewLpn(DataRow params, DataRow lpnStockRow) {
        boolean isSkipCheckNewLpn = params.existsAndNotEmpty("is_skip_check_new_lpn")
                && "y".equals(params.getString("is_skip_check_new_lpn"));
        if (isSkipCheckNewLpn) {
            return;
        }

       boolean isOrgEq = "y".equals(this.getStringOrDefaultBlank(params, "is_org_code_eq"));

        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("lpn_qrcode", params.getString("new_lpn_qrcode"));
        // The label is resolved in the working org when orgs match, otherwise in the target org,
        // matching where the split stock will sit.
        checkParams.setString("org_code", isOrgEq ? params.getString("org_code") : params.getString("to_org_code"));
        analysisLpnQrcode(checkParams);
        params.setString("new_lpn", checkParams.getString("lpn"));
        params.setInt("new_lpn_type", checkParams.getInt("scan_lpn_type"));
        if (2 == checkParams.getInt("scan_lpn_type")) {
            DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", params, 1L);
            // Materials with mtrl_spcl 2 or 3, or with is_msd "y", cannot be put into a new pack
            // label.
            if (2 == bsMtrlRow.getInt("mtrl_spcl") || 3 == bsMtrlRow.getInt("mtrl_spcl")) {
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.1336", params.getString("new_lpn"),
                                params.getString("mtrl_code"), columnMapHelper.getColumnValueName("mtrl_spcl",
                                        bsMtrlRow.getInt("mtrl_spcl")))
                );
            }
            if ("y".equals(bsMtrlRow.getString("is_msd"))) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.1337", params.getString("new_lpn"),
                        params.getString("mtrl_code")));
            }
            DataRow checkLpnParams = DataRowImpl.create();
            checkLpnParams.setString("ext_lpn", params.getString("new_lpn"));
            checkLpnParams.setString("mtrl_code", params.getString("mtrl_code"));
            checkLpnParams.setString("org_code", params.getString("to_org_code"));
            bsLpnCommonService.checkPackAndMtrlRelation(checkLpnParams);
            this.checkNewAllotPackLpn(params);
            this.checkMtrlInStockForNewPackLpn(params);
        } else {
            DataRow splitCheckParams = DataRowImpl.create();
            splitCheckParams.setString("old_lpn", params.getString("lpn"));
            splitCheckParams.setString("new_lpn_qrcode", params.getString("new_lpn_qrcode"));
            splitCheckParams.setString("org_code", checkParams.getString("org_code"));
            splitCheckParams.setString("mtrl_code", params.getString("mtrl_code"));
            splitCheckParams.setString("old_lpn_sku_code", lpnStockRow.getString("sku_code"));
            splitCheckParams.setString("old_lpn_lotno", lpnStockRow.getString("lotno"));
            splitCheckParams.setString("old_lpn_sup_code",lpnStockRow.getString("sup_code"));
            splitCheckParams.setString("old_lpn_cust_code",lpnStockRow.getString("cust_code"));
            wmsInStorePartByLpnService.checkStepScanNewLpn(splitCheckParams);
        }
    }
    /**
     * Returns true when a device holds a lock for this allot's material, throwing first if this
     * LPN is not the locked one; otherwise throws if the LPN is in any lock queue and returns
     * false.
     */
    @Override
    protected boolean checkTowerAndLightShelfLockData(DataRow params) {
        DataRow swhDevCheckParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(swhDevCheckParams,params,new String[]{"org_code","mtrl_code","lpn_id"});

        if (params.existsAndNotEmpty("allot_code")) {

            swhDevCheckParams.setString("ref_code",params.getString("allot_code"));
            DataRow oneSwhDevLockRow = wmsSwhDevService.getOneLockedMtrlBySwhDev(swhDevCheckParams);
            if (oneSwhDevLockRow != null) {
                // is_skip_rec_check is set whenever a device lock for the allot exists.
                params.setString("is_skip_rec_check", "y");
                if (
                !wmsSwhDevService.isLockedLpnBySwhDev(swhDevCheckParams)) {
                    // swh_dmd_types 0, 5, 1 and 4 each have their own message; any other type
                    // passes and still returns true.
                    if (0 == oneSwhDevLockRow.getInt("swh_dmd_type")) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0907"
                                , oneSwhDevLockRow.getString("mtrl_code")
                                , oneSwhDevLockRow.getString("swh_dev_code")));
                    } else if (5 == oneSwhDevLockRow.getInt("swh_dmd_type")) {
                        throw new BusinessException(
                                messageHelper.getAsFormat(
                                        "wms.msg.1559",
                                        oneSwhDevLockRow.getString("mtrl_code"),
                                        oneSwhDevLockRow.getString("swh_dev_code")
                                )
                        );
                    } else if (1 == oneSwhDevLockRow.getInt("swh_dmd_type")) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.0908"
                                , oneSwhDevLockRow.getString("mtrl_code")
                                , oneSwhDevLockRow.getString("swh_dev_code")));
                    } else if (4 == oneSwhDevLockRow.getInt("swh_dmd_type")) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1445"
                                , oneSwhDevLockRow.getString("mtrl_code")
                                , oneSwhDevLockRow.getString("swh_dev_code")));
                    }
                }
                return true;
            }
        }

        DataRow lpnLockQueue = wmsSwhDevService.getOneLockedQueueByLpnId(swhDevCheckParams);
        if (lpnLockQueue != null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0999"
                    , lpnLockQueue.getString("lpn")
                    , lpnLockQueue.getString("ref_code")));
        }
        return false;
    }

    /**
     * Produces the stock row that will move and returns its lpn_id: the current row when the whole
     * quantity is chosen, a material split for non-LPN mode, or a new row split off by the
     * in-store split service.
     */
    @Override
    protected String saveBySplitLpn(DataRow params,BigDecimal splitQty) {
        // Selecting the whole quantity needs no split; in LPN mode with auto_print and no new
        // label type, a new label is created and queued for printing at that quantity.
        if (params.existsAndNotNull("select_out_qty") &&
                NumberUtils.equal(params.getNumeric("old_lpn_qty"),params.getNumeric("select_out_qty"))){
            if (isMgTypeLpn(params)
                    && params.notExistsOrIsEmpty("new_lpn_type")
                    && "auto_print".equals(DataRowUtils.getStringOrDef(params, "lpn_mp_out_way", "new_lpn"))) {
                params.setInt("new_lpn_type", 1);
                DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
                this.wmsAllotCommonService.createNewLpn(params, bsLpnStockRow);
                params.setString("print_lpn_id", params.getString("lpn_id"));
                params.setNumeric("print_lpn_qty", params.getNumeric("select_out_qty"));
            }
            return params.getString("lpn_id");
        }

        if (!this.isMgTypeLpn(params)) {
            return this.saveBySplitMtrl(params,splitQty);
        }

        // The split starts from the scanned LPN; print_type "new" means a new label is created and
        // printed, an empty print_type that an existing label is used.
        DataRow splitParams = DataRowImpl.create();
        splitParams.setString("old_lpn", params.getString("scan_lpn"));
        splitParams.setString("print_type", "new");
        splitParams.setNumeric("split_qty", splitQty);
        boolean isCreateNewLpn = false;
        if (params.existsAndNotEmpty("new_lpn")) {
            splitParams.setString("print_type", "");
            splitParams.setString("new_lpn", params.getString("new_lpn"));
        } else if (params.existsAndNotEmpty("ext_lpn")) {
            splitParams.setString("print_type", "");
            splitParams.setString("new_lpn", params.getString("ext_lpn"));

            if ("auto_print".equals(DataRowUtils.getStringOrDef(params, "lpn_mp_out_way", "new_lpn"))) {
                splitParams.setString("print_type", "new");
                params.setInt("new_lpn_type", 1);
                DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
                this.wmsAllotCommonService.createNewLpn(params, bsLpnStockRow);
                isCreateNewLpn = true;
                splitParams.setString("new_lpn", params.getString("new_lpn"));
                splitParams.setString("new_ext_lpn", params.getString("ext_lpn"));
            }
        } else {
            splitParams.setString("print_type", "new");
            params.setInt("new_lpn_type", 1);
            DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
            this.wmsAllotCommonService.createNewLpn(params, bsLpnStockRow);
            isCreateNewLpn = true;
            splitParams.setString("new_lpn", params.getString("new_lpn"));
        }

        int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
        // Strategy value 2 also queues the old LPN for printing.
        if (2 == bsp007) {
            setPrintOldLpnIdInParams(params);
        }

        BsUtils.copyNotBlankValue(params, splitParams, new String[]{
                "org_code",
                "lpn_id",
                "old_lpn_qty",
                "opt_src_type",
                "evt_code"
        });

        // The split service fills new_lpn_id; example: 100 on the scanned LPN, split 30 with no
        // label given creates a new label holding 30 and sets print_lpn_qty 30.
        this.wmsInStorePartByLpnService.saveByLpn(splitParams);
        if (isCreateNewLpn) {
            params.setString("print_lpn_id", splitParams.getString("new_lpn_id"));
            params.setNumeric("print_lpn_qty", splitQty);
        }

        return splitParams.getString("new_lpn_id");
    }

    /**
     * Moves the register and tree rows of the scanned pack's tree nodes from the working org to
     * the target org, one pair of updates per node.
     */
    protected void upLpnRegAndTree(DataRow params) {
        String srcOrgCode = params.getString("org_code");
        String toOrgCode = params.getString( "to_org_code");
        String extLpn = params.getString("scan_lpn");
        DataRow bsOldLpnCommonParams = DataRowImpl.create().setString("lpn",extLpn);
        bsOldLpnCommonParams.setObject("org_code",srcOrgCode);
        String sql = "select org_code,lpn,node_path,tree_node,node_level,ext_lpn from bs_lpn_tree where lpn=:lpn and org_code=:org_code";
        DataRow bsLpnTreeRow = masterDaoHelper.selectOne(sql,bsOldLpnCommonParams);
        // Rows returned for the current node are updated one by one; a missing tree row passes
        // null into the child lookup.
        DataTable treeTable = bsLpnCommonService.getChildTreeNodeForCurrentNode(bsLpnTreeRow);
        treeTable.forEach(treeRow -> {
            DataRow lpnRegRow = DataRowImpl.create();
            lpnRegRow.setObject("org_code",toOrgCode);
            lpnRegRow.setObject("old_org_code",treeRow.getObject("org_code"));
            lpnRegRow.setObject("old_lpn",treeRow.getObject("lpn"));
            masterDaoHelper.updateTable("bs_lpn_reg",lpnRegRow);
            DataRow lpnTree = DataRowImpl.create();
            lpnTree.setObject("org_code",toOrgCode);
            lpnTree.setObject("old_org_code",treeRow.getObject("org_code"));
            lpnTree.setObject("old_tree_node",treeRow.getObject("tree_node"));
            masterDaoHelper.updateTable("bs_lpn_tree",lpnTree);
        });

    }

    /**
     * Picks the allot line for one pack child: the material must be on the allot, and the first
     * line whose non-empty SKU and lot columns match the child wins.
     */
    protected DataRowImpl getNewSelectRowForPackLpn(DataRow params, DataRow lpnStockRow, Map<String, List<DataRowImpl>> mtrlCodeColecctMap) {
        String mtrlCode = lpnStockRow.getString("mtrl_code");
        if(mtrlCodeColecctMap.get(mtrlCode) == null){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0512"
            ,getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),getLpnOrMtrlOrLotno(lpnStockRow)
            ,lpnStockRow.getString("mtrl_code"),params.getString("allot_code")));
        }
        List<DataRowImpl> allotMtrlDtList = mtrlCodeColecctMap.get(mtrlCode);

        DataRowImpl existsRow = null;
        List<String> strList = new ArrayList<>(16);
        // Example: a line M1 with no SKU or lot matches child M1/S1 on material alone, while a
        // line M1/S2 does not.
        for (DataRowImpl allotMtrlRow: allotMtrlDtList) {
            strList.clear();
            strList.add("mtrl_code");
            if(allotMtrlRow.existsAndNotEmpty("sku_code")){
                strList.add("sku_code");
            }
            if(allotMtrlRow.existsAndNotEmpty("lotno")){
                strList.add("lotno");
            }
            String[] uniKey = strList.toArray(new String[strList.size()]);
            if(getKey(lpnStockRow,uniKey).equals(getKey(allotMtrlRow,uniKey))){
                existsRow = allotMtrlRow;
                break;
            }
        }

        if ( existsRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1853"
                    ,getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow),getLpnOrMtrlOrLotno(lpnStockRow)
                    ,wmsAllotCommonService.getAllotMtrlDtSkuAndLotnoInfo(lpnStockRow)));
        }
        return existsRow;
    }

    @Override
    protected void checkStepScanSelectOutQtyAfterOver(DataRow params) {
        params.setString("is_save", "y");
    }

    /**
     * Builds the new-versus-old update for the moving stock row (pack link, label, location,
     * lock), saves it through allotSaveBase, then rebuilds or removes pack relations and marks the
     * label used.
     */
    @Override
    protected void updateBsLpnStockDtoAndLpnTree(DataRow saveParams, DataRow bsLpnStockRow) {
        saveParams.setString("stock_sku_code",bsLpnStockRow.getString("sku_code"));

        DataRow updRow = DataRowImpl.create();
        updRow.setObject("old_lpn_id", bsLpnStockRow.getObject("lpn_id"));

        // By default the row leaves its pack: ext_lpn is cleared and the old pack kept as
        // old_ext_lpn.
        updRow.setObject("ext_lpn", "");
        updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));

        if(saveParams.existsAndNotEmpty("ext_lpn")){
            updRow.setObject("ext_lpn", saveParams.getString("ext_lpn"));
            updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
        }

        // A pack taken out whole keeps its pack link.
        if (saveParams.existsAndNotEmpty("pack_lpn_out_flag") && "y".equals(saveParams.getString("pack_lpn_out_flag"))) {
            updRow.setObject("ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
        } else {
            if (saveParams.existsAndNotNull("new_lpn_type")) {
                // A new pack label becomes the row's ext_lpn, and a type-1 row is recorded as
                // becoming type 2.
                if (2 == saveParams.getInt("new_lpn_type")) {
                    updRow.setObject("ext_lpn", saveParams.getObject("new_lpn"));
                    updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
                    if (1 == bsLpnStockRow.getInt("lpn_type")) {
                        updRow.setObject("old_lpn_type", 1);
                        updRow.setObject("lpn_type", 2);
                    }

                } else {

                    // With a new plain label, the label changes only when the whole quantity
                    // moves; the local row is updated so later steps use the new label.
                    if (NumberUtils.equal(saveParams.getNumeric("old_lpn_qty"), saveParams.getNumeric("lpn_qty"))) {
                        updRow.setObject("old_lpn",bsLpnStockRow.getObject("lpn"));
                        updRow.setObject("lpn",saveParams.getObject("new_lpn"));
                        bsLpnStockRow.setString("lpn",updRow.getString("lpn"));
                        if (2 == bsLpnStockRow.getInt("lpn_type")) {
                            updRow.setObject("old_lpn_type", 2);
                            updRow.setObject("lpn_type", 1);
                        }
                    }
                }
            }
        }

        // For a type-2 row with a pack link, the row's label is set to that pack label.
        if(updRow.existsAndNotEmpty("ext_lpn") && 2 == bsLpnStockRow.getInt("lpn_type")){
            updRow.setObject("lpn", updRow.getObject("ext_lpn"));
            updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
            bsLpnStockRow.setString("lpn",updRow.getString("ext_lpn"));
        }

        if(bsLpnStockRow.existsAndNotEmpty("storeloc_code")){
            updRow.setObject("old_storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
            updRow.setObject("storeloc_code", "");
        }

        // Lock types 6, 5 and 8 are released and their reference cleared; other locks stay.
        if(Arrays.asList(6, 5, 8).contains(bsLpnStockRow.getInt("lpn_lock_type"))){
            updRow.setObject("lpn_lock_type", 0);
            updRow.setObject("old_lpn_lock_type",bsLpnStockRow.getObject("lpn_lock_type"));
            updRow.setObject("ref_lock_code", "");
            updRow.setObject("old_ref_lock_code",bsLpnStockRow.getObject("ref_lock_code"));
        }

        // Outside LPN-managed mode, a row with no pack link loses both label and pack label.
        if (!this.isMgTypeForLpn() && updRow.notExistsOrIsEmpty("ext_lpn")) {
            if(bsLpnStockRow.existsAndNotEmpty("lpn")){
                updRow.setObject("lpn", null);
                updRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
            }
            if(bsLpnStockRow.existsAndNotEmpty("ext_lpn")){
                updRow.setObject("ext_lpn", null);
                updRow.setObject("old_ext_lpn", bsLpnStockRow.getObject("ext_lpn"));
            }
        }

        allotSaveBase(saveParams,bsLpnStockRow,updRow);

        saveParams.setObject("stock_update_row" , updRow);

        // Whole-pack moves update the tree and register for the pack as a whole; across orgs, when
        // not all children are seq LPNs, the pack's nodes are moved here too.
        if (this.isAllSeqLpn(saveParams) || this.isPackLpnOut(saveParams)) {

            this.updateBsLpnTreeAndBsLpnRegListByScanPackLpnOut(saveParams);


            boolean isOrgEq = "y".equals(saveParams.getString("is_org_code_eq"));
            if(!isOrgEq && !this.isAllSeqLpn(saveParams) ){
                this.upLpnRegAndTree(saveParams);
            }

            return;
        }

        // The new pack relation is written in the target org; when the stored pack label differs
        // from the requested ext_lpn, that label is passed as lpn.
        DataRow treeRow = DataRowImpl.create();
        treeRow.setString("org_code", saveParams.getString("to_org_code"));
        if(saveParams.existsAndNotEmpty("ext_lpn")){
            treeRow.setString("ext_lpn", saveParams.getString("ext_lpn"));
            if(updRow.existsAndNotEmpty("ext_lpn") && !updRow.getString("ext_lpn").equals(saveParams.getString("ext_lpn"))){
                treeRow.setString("lpn", updRow.getString("ext_lpn"));
            }
            bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
        }else if(updRow.existsAndNotEmpty("ext_lpn")){
            treeRow.setString("ext_lpn",updRow.getString("ext_lpn"));
            bsLpnCommonService.addOrUpdatePackRelationToBsLpnTree(treeRow);
        }

        // The old pack relation is deleted in the working org when the row leaves its pack or
        // changes to another pack.
        DataRow delTreeRow = DataRowImpl.create();
        delTreeRow.setString("org_code",saveParams.getString("org_code"));
        if(updRow.notExistsOrIsEmpty("ext_lpn")){
            if(bsLpnStockRow.existsAndNotEmpty("ext_lpn")){
                delTreeRow.setString("ext_lpn",bsLpnStockRow.getString("ext_lpn"));
                bsLpnCommonService.deletePackRelationForMp(delTreeRow);
            }
        }else {
            if(bsLpnStockRow.existsAndNotEmpty("ext_lpn") && !updRow.getString("ext_lpn").equals(bsLpnStockRow.getString("ext_lpn"))){
                delTreeRow.setString("ext_lpn",bsLpnStockRow.getString("ext_lpn"));
                bsLpnCommonService.deletePackRelationForMp(delTreeRow);
            }
        }

        if(saveParams.existsAndNotNull("new_lpn_type") && 2 == saveParams.getInt("new_lpn_type")){
            delTreeRow.setString("org_code",saveParams.getString("org_code"));
            delTreeRow.setString("ext_lpn",saveParams.getString("new_lpn"));
            bsLpnCommonService.deletePackRelationForMp(delTreeRow);
        }

        // Check type 0 may return null; an unused label is marked used with the current user and
        // server time, keeping the old values.
        if(bsLpnStockRow.existsAndNotEmpty("lpn")){
            DataRow bsLpnRegRow = checkHelper.checkData("bs_lpn_reg", bsLpnStockRow, 0L);
            if(bsLpnRegRow != null && "n".equals(bsLpnRegRow.getString("is_lpn_used"))){
                DataRow updateRow = DataRowImpl.create();
                updateRow.setObject("old_lpn", bsLpnStockRow.getObject("lpn"));
                updateRow.setObject("is_lpn_used", "y");
                updateRow.setObject("old_is_lpn_used", "n");
                updateRow.setObject("used_by", requestHelper.getUser().getUserCode());
                updateRow.setObject("old_used_by", bsLpnRegRow.getObject("used_by"));
                updateRow.setObject("used_date", masterDaoHelper.getServerDateTime());
                updateRow.setObject("old_used_date", bsLpnRegRow.getObject("used_date"));
                masterDaoHelper.updateTable("bs_lpn_reg", updateRow);
            }
        }

    }

    /**
     * Rejects a new pack label when stock with loc_stat 2 already sits in any pack beneath it in
     * the resolved org; one message when that row is its own pack label, another otherwise.
     */
    @Override
    protected void checkMtrlInStockForNewPackLpn(DataRow params) {
        boolean isOrgEq = "y".equals(this.getStringOrDefaultBlank(params, "is_org_code_eq"));
        String orgCode = isOrgEq ? params.getString("org_code") : params.getString("to_org_code");
        String lpn = params.getString("new_lpn");

        DataRow nodeParams = DataRowImpl.create();
        nodeParams.setString("lpn",lpn);
        nodeParams.setString("org_code",orgCode);
        List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(nodeParams);
        if(extLpns == null || extLpns.isEmpty()){
            return;
        }

        nodeParams.setObject("ext_lpn_list",extLpns);
        StringBuilder query = new StringBuilder();
        query.append("select bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.mtrl_code,bs_lpn_stock.ext_lpn\n");
        query.append("from bs_lpn_stock\n");
        query.append("where bs_lpn_stock.loc_stat=2 \n");
        query.append("and bs_lpn_stock.org_code=:org_code and bs_lpn_stock.ext_lpn in (:ext_lpn_list) \n");

        // One offending row is enough for the error, so only one row is read.
        DataRow stockRow = masterDaoHelper.selectOne(query.toString(), nodeParams);
        if (stockRow == null) {
            return;
        }
        if (stockRow.getString("lpn").equals(stockRow.getString("ext_lpn"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1846",lpn, stockRow.getString("mtrl_code")));
        }
        throw new BusinessException(
                messageHelper.getAsFormat("wms.msg.1847", lpn, stockRow.getString("lpn")));
    }

    /**
     * Only MSD materials with mg_type 1 and stock in msd_stat 4 are processed, check first and
     * then dispose; is_msd is stored in params for every material.
     */
    @Override
    protected void autoOperateMsdMtrl(DataRow params, DataRow lpnStockRow) {
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        params.setString("is_msd", mtrlRow.getString("is_msd"));
        if ("n".equals(mtrlRow.getString("is_msd"))) {
            return;
        }
        if (1 != mtrlRow.getInt("mg_type")) {
            return;
        }
        if (4 == lpnStockRow.getInt("msd_stat") ) {


            DataRow msdParams = DataRowImpl.create();
            msdParams.setString("org_code",lpnStockRow.getString("org_code"));
            msdParams.setString("lpn_id",lpnStockRow.getString("lpn_id"));
            wmsMsdManageService.checkDisposePackOrThc(msdParams);
            wmsMsdManageService.disposePackOrThc(msdParams);
        }
    }

    /**
     * After a chosen quantity is accepted, decides whether the pack would be emptied and which
     * new-label input is needed; returns without is_save while input is still missing.
     */
    @Override
    protected void checkStepScanSelectOutQtyAfter(DataRow params,DataRow lpnStockRow) {
        params.setString("is_input_new_lpn_qrcode", "n");
        DataRow nodeParams = DataRowImpl.create();
        nodeParams.setString("lpn",lpnStockRow.getString("ext_lpn"));
        nodeParams.setString("org_code",lpnStockRow.getString("org_code"));
        List<String> extLpns = bsLpnCommonService.getChildExtLpnsForCurrentNode(nodeParams);

        nodeParams.setObject("ext_lpn_list",extLpns);
        nodeParams.setString("store_code",lpnStockRow.getString("store_code"));
        String sql = "select lpn_id from bs_lpn_stock where loc_stat=1" +
                " and lpn_qty>0 and ext_lpn in (:ext_lpn_list) and store_code=:store_code and org_code=:org_code";
        // Two rows are enough to tell a pack with one in-stock child from one with several.
        DataTable dataTable = masterDaoHelper.selectTop(sql, nodeParams, 2);

        BigDecimal oldLpnQty = params.getNumeric("old_lpn_qty");

        // Example: a pack with one in-stock child holding 20 and a chosen 20 asks for pack-out
        // confirmation; choosing 10 goes to the else branch.
        if (dataTable.size() == 1 && params.getNumeric("select_out_qty").compareTo(oldLpnQty) == 0) {
            if (params.notExistsOrIsEmpty("pack_lpn_out_flag") ||
                    "n".equals(params.getString("pack_lpn_out_flag"))) {
                throw new ClientConfirmException("pack_lpn_out_flag",
                        messageHelper.getAsFormat("wms.msg.1852", params.getString("scan_lpn")));
            }

            // Answer "r" continues to label handling; other confirmed answers go straight to
            // ready-to-save.
            if ("r".equals(params.getString("pack_lpn_out_flag"))) {
                // Without an output way, strategy value 1 and no ext_lpn ask for a new label;
                // either way the method returns without marking ready.
                if(params.notExistsOrIsEmpty("lpn_mp_out_way")){
                    int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
                    if(params.notExistsOrIsEmpty("ext_lpn") && 1 == bsp007){
                        params.setString("lpn_mp_out_way", "new_lpn");
                        params.setString("is_input_new_lpn_qrcode", "y");
                        return;
                    }
                    return;
                }
                if ("new_lpn".equals(params.getString("lpn_mp_out_way"))) {
                    if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
                        params.setString("is_input_new_lpn_qrcode", "y");
                        return;
                    }
                    checkStepScanNewLpn(params, lpnStockRow);
                }
            }

        } else {

            // Same label handling as the confirmed "r" case, for moves that do not empty the pack.
            if(params.notExistsOrIsEmpty("lpn_mp_out_way")){
                int bsp007 = wmsStrategyService.getBsPrmSplitPrintTypeStrategy(params, null);
                if(params.notExistsOrIsEmpty("ext_lpn") && 1 == bsp007){
                    params.setString("lpn_mp_out_way", "new_lpn");
                    params.setString("is_input_new_lpn_qrcode", "y");
                    return;
                }
                return;
            }

            if ("new_lpn".equals(params.getString("lpn_mp_out_way"))) {
                if (!params.existsAndNotEmpty("new_lpn_qrcode")) {
                    params.setString("is_input_new_lpn_qrcode", "y");
                    return;
                }
                checkStepScanNewLpn(params, lpnStockRow);
            }
        }
        this.checkStepScanSelectOutQtyAfterOver(params);
    }

    /**
     * Marks every register row in the pack tree around lpn as having loc_stat 1 and as used,
     * filling user and date only where they were null.
     */
    @Override
    protected void updateBsLpnRegForExtLpn(String orgCode,String lpn){
        if(StringUtils.isBlank(lpn)){
            return;
        }
        DataRow nodeParams = DataRowImpl.create();
        nodeParams.setString("lpn",lpn);
        nodeParams.setString("org_code",orgCode);
        List<String> extLpns = bsLpnCommonService.getAllNodeLpnsForOneOfNode(nodeParams);
        if(extLpns != null && extLpns.size() > 0){
            DataRow lpnParams = DataRowImpl.create();
            lpnParams.setObject("lpn_list",extLpns);
            String sql = "select lpn_loc_stat,lpn,is_lpn_used,used_by,used_date from bs_lpn_reg where lpn in (:lpn_list)";
            DataTable lpnDataTable = masterDaoHelper.select(sql, lpnParams);
            if(lpnDataTable.isNotEmpty()){
                lpnDataTable.forEach(lpnRegRow -> {
                    DataRow updRow = DataRowImpl.create();
                    if(2 == lpnRegRow.getInt("lpn_loc_stat")){
                        updRow.setObject("old_lpn_loc_stat", 2);
                        updRow.setObject("lpn_loc_stat", 1);
                    }
                    if("n".equals(lpnRegRow.getString("is_lpn_used"))){
                        updRow.setObject("old_is_lpn_used", "n");
                        updRow.setObject("is_lpn_used", "y");
                        if(lpnRegRow.isNull("used_by")){
                            updRow.setNull("old_used_by");
                            updRow.setObject("used_by",requestHelper.getUser().getUserCode());
                        }
                        if(lpnRegRow.isNull("used_date")){
                            updRow.setNull("old_used_date");
                            updRow.setObject("used_date",masterDaoHelper.getServerDateTime());
                        }
                    }
                    // Rows that need no change are not updated.
                    if(!updRow.isEmpty()){
                        updRow.setObject("old_lpn",lpnRegRow.getString("lpn"));
                        masterDaoHelper.updateTable("bs_lpn_reg",updRow);
                    }
                });
            }
        }
    }

    /**
     * Applies the move to one stock row: records allot progress, sets org, store or lock, takes
     * the row out of its location, writes and logs the update, then runs queue, material
     * transaction, target-location binding and business log.
     */
    private void allotSaveBase(DataRow saveParams, DataRow bsLpnStockRow, DataRow updRow) {
        String orgCode = saveParams.getString("org_code");
        DataRow allotSaveCommon = DataRowImpl.create();
        allotSaveCommon.setObject("bs_lpn_stock",bsLpnStockRow);
        allotSaveCommon.setObject("stock_mtrl_code",bsLpnStockRow.getString("mtrl_code"));
        allotSaveCommon.setObject("mtrl_code",bsLpnStockRow.getString("mtrl_code"));
        allotSaveCommon.setObject("org_code", orgCode);

        BsUtils.setColumnCodeAndValueFromRow(allotSaveCommon,saveParams,new String[]{"to_org_code", "to_store_code",
                "is_all_seq_lpn",
                "last_index","pack_lpn_out_flag","is_call_back"});

        if(saveParams.existsAndNotEmpty("to_storeloc_code")){
            allotSaveCommon.setObject("to_storeloc_code",saveParams.getString("to_storeloc_code"));
        }

        boolean cheCkOrg = "y".equals(saveParams.getString("is_org_code_eq"));

        boolean isAllotNo   = saveParams.existsAndNotEmpty("allot_code");
        boolean aisWrqueue = true;
        DataRow allotDr = null;
        if(isAllotNo) {
            allotDr = checkHelper.checkData("wms_allot", saveParams, 3L);
            // rcv_type 2 keeps the stock in place under a type-2 lock referencing the allot;
            // aisWrqueue is false only then.
            aisWrqueue =  2 != allotDr.getInt("rcv_type");
            allotSaveCommon.setObject("is_allot_no","y");
            allotSaveCommon.setObject("wms_allot",allotDr);
            allotSaveCommon.setObject("allot_code",allotDr.getObject("allot_code"));
            allotSaveCommon.setObject("allot_type",allotDr.getInt("allot_type"));
            DataRow allotMtrlDt = wmsAllotCommonService.getStockByAllotMtrlDt(allotSaveCommon);
            allotSaveCommon.setObject("ds_mtrl_dr",allotMtrlDt);
            if(saveParams.existsAndNotEmpty("src_allot_by_mtrl")){
                allotSaveCommon.setString("src_allot_by_mtrl", "y");
            }
            wmsAllotCommonService.saveCommonDataRow(allotSaveCommon,aisWrqueue);
            if(allotSaveCommon.existsAndNotEmpty("hd_allot_success")){
                saveParams.setString("hd_allot_success",allotSaveCommon.getString("hd_allot_success"));
            }
            if(allotSaveCommon.existsAndNotEmpty("is_up_mtrl")){
                saveParams.setString("is_up_mtrl",allotSaveCommon.getString("is_up_mtrl"));
            }
        }else{
            allotSaveCommon.setObject("is_allot_no","n");
            // A move without a document is treated as allot_type 1.
            allotSaveCommon.setObject("allot_type", 1);
        }

        allotSaveCommon.setObject("is_org_code_eq", cheCkOrg ? "y" : "n");

        if(!aisWrqueue){
            updRow.setObject("lpn_lock_type", 2);
            updRow.setObject("old_lpn_lock_type",bsLpnStockRow.getObject("lpn_lock_type"));
            allotSaveCommon.setInt("new_lpn_lock_type", 2);
            updRow.setObject("ref_lock_code",allotDr.getObject("allot_code"));
            updRow.setObject("old_ref_lock_code",bsLpnStockRow.getObject("ref_lock_code"));
        }else{
            // Org changes only across orgs; store always changes, and rcv_type 1 also adds the
            // type-2 lock referencing the allot.
            if(!cheCkOrg){
                updRow.setObject("org_code",saveParams.getObject("to_org_code"));
                updRow.setObject("old_org_code",bsLpnStockRow.getObject("org_code"));
            }
            updRow.setObject("store_code",saveParams.getObject("to_store_code"));
            updRow.setObject("old_store_code",bsLpnStockRow.getObject("store_code"));

            if(isAllotNo && 1 == allotDr.getInt("rcv_type") ){
                updRow.setObject("lpn_lock_type", 2);
                updRow.setObject("old_lpn_lock_type",bsLpnStockRow.getObject("lpn_lock_type"));
                updRow.setObject("ref_lock_code",allotDr.getObject("allot_code"));
                updRow.setObject("old_ref_lock_code",bsLpnStockRow.getObject("ref_lock_code"));
            }
        }

        // The row leaves its source location, which is handled by srcStorelocOutTran.
        if(bsLpnStockRow.existsAndNotEmpty("storeloc_code")){
            updRow.setNull("storeloc_code");
            updRow.setObject("old_storeloc_code", bsLpnStockRow.getObject("storeloc_code"));
            DataRow srcStoreLocParam = DataRowImpl.create();
            srcStoreLocParam.setString("org_code", bsLpnStockRow.getString("org_code"));
            srcStoreLocParam.setString("storeloc_code", bsLpnStockRow.getString("storeloc_code"));
            srcStoreLocParam.setObject("bs_lpn_stock", bsLpnStockRow);
            srcStoreLocParam.setString("is_allot_no", "y");
            if (isAllotNo) {
                srcStoreLocParam.setString("is_allot_no", "y");
                srcStoreLocParam.setInt("allot_type",allotSaveCommon.getInt("allot_type"));
                srcStoreLocParam.setString("allot_code",saveParams.getString("allot_code"));
            }else{
                srcStoreLocParam.setString("is_allot_no", "n");
            }
            wmsAllotCommonService.srcStorelocOutTran(srcStoreLocParam);
        }

        DataRow newUpdRow = DataRowImpl.create();
        newUpdRow.addAll(updRow);

        // Label values equal to their old ones are removed from the written copy; "P1" against
        // "P1", or both missing, drops the key.
        if (StringUtils.equals(DataRowUtils.getStringOrDef(newUpdRow, "lpn", ""),
                DataRowUtils.getStringOrDef(newUpdRow, "old_lpn", ""))) {
            newUpdRow.remove("lpn");
        }
        if (StringUtils.equals(DataRowUtils.getStringOrDef(newUpdRow, "ext_lpn", ""),
                DataRowUtils.getStringOrDef(newUpdRow, "old_ext_lpn", ""))) {
            newUpdRow.remove("ext_lpn");
        }

        this.masterDaoHelper.updateTable("bs_lpn_stock",newUpdRow);

        this.wmsAllotCommonService.insertLog(bsLpnStockRow,newUpdRow, CoreUtils.getColumnValue(bsLpnStockRow,new String[]{"lpn"}));

        if(aisWrqueue){
            // Without a document, a header-like row with type, stores and target org is built for
            // the queue and transaction calls.
            if(!isAllotNo){
               DataRow commDataRow = DataRowImpl.create();
               commDataRow.setInt("allot_type",allotSaveCommon.getInt("allot_type"));
               commDataRow.setString("src_store_code", bsLpnStockRow.getString("store_code"));
               commDataRow.setString("to_org_code", allotSaveCommon.getString("to_org_code"));
               commDataRow.setString("to_store_code", allotSaveCommon.getString("to_store_code"));
               allotDr = commDataRow;
            }
            this.wmsAllotCommonService.optionQueue(allotSaveCommon,allotDr);
            this.wmsAllotCommonService.optionMtrlTran(allotSaveCommon,allotDr);
        } else {
            this.wmsAllotCommonService.optionMtrlTran(allotSaveCommon,allotDr);
        }

        // The row is reloaded after the update and bound to the target location with source type
        // 47.
        if(saveParams.existsAndNotEmpty("to_storeloc_code")){
            allotSaveCommon.setObject("to_storeloc_code",saveParams.getObject("to_storeloc_code"));
            DataRow lpnStockParam = DataRowImpl.create();
            lpnStockParam.setString("lpn_id",bsLpnStockRow.getString("lpn_id"));
            DataRow newLpnStock = checkHelper.checkData("bs_lpn_stock", lpnStockParam, 1L);
            DataRow bindParams = BsUtils.addColumnCodePrefixA(newLpnStock, new String[]{"lpn_id"});
            bindParams.setObject("aopt_src_type", 47);
            bindParams.setString("astoreloc_code", saveParams.getString("to_storeloc_code"));
            wmsStorelocBindService.checkStorelocBindForThird(bindParams);
            wmsStorelocBindService.saveStorelocBindForThird(bindParams);
        }

        // A new pack label is logged as new_ext_lpn; otherwise a changed pack label is logged as
        // its new and old values.
        if(saveParams.existsAndNotNull("new_lpn_type")){
            if (2 == saveParams.getInt("new_lpn_type")) {
                allotSaveCommon.setObject("new_ext_lpn",saveParams.getObject("new_lpn"));
            }else{
                if(updRow.existsAndNotNull("old_ext_lpn") && !updRow.getString("old_ext_lpn").equals(updRow.getString("ext_lpn"))){
                    BsUtils.setColumnCodeAndValueFromRow(allotSaveCommon,updRow,new String[]{"ext_lpn","old_ext_lpn"});
                }
            }
        }else{
            if(updRow.existsAndNotNull("old_ext_lpn") && !updRow.getString("old_ext_lpn").equals(updRow.getString("ext_lpn"))){
                BsUtils.setColumnCodeAndValueFromRow(allotSaveCommon,updRow,new String[]{"ext_lpn","old_ext_lpn"});
            }
        }

        allotSaveCommon.setObject("ais_wrqueue",aisWrqueue ? "y" : "n");
        wmsAllotCommonService.addBsLog(allotSaveCommon,allotDr);
    }

    /**
     * Same store and location checks as checkNewPackLpn, for a new label in the resolved org, with
     * its own messages and no use-type check.
     */
    private void checkNewAllotPackLpn(DataRow params) {
        boolean isOrgEq = "y".equals(this.getStringOrDefaultBlank(params, "is_org_code_eq"));
        String orgCode = isOrgEq ? params.getString("org_code") : params.getString("to_org_code");
        String lpn = params.getString("new_lpn");

        DataRow lpnRegParams = DataRowImpl.create();
        lpnRegParams.clear();
        lpnRegParams.setString("lpn", lpn);

        checkHelper.checkData("bs_lpn_reg", lpnRegParams, 1L);

        DataRow bsLpnParams = DataRowImpl.create();
        String lpnTreeSql = "select node_path from bs_lpn_tree where lpn=:lpn and org_code=:org_code ";
        bsLpnParams.setObject("org_code", orgCode);
        bsLpnParams.setObject("lpn", lpn);

        DataRow bsLpnTreeDataRow = masterDaoHelper.selectOne(lpnTreeSql, bsLpnParams);
        if (bsLpnTreeDataRow != null) {
            String queryStock = wmsAllotCommonService.getBaseLpnStockSql().toString().replace("%s", "store_code");
            DataRow queryParams = DataRowImpl.create();
            String nodePathLike = bsLpnTreeDataRow.getString("node_path") + "%";
            queryParams.setString("node_path_like", nodePathLike);
            queryParams.setString("org_code", orgCode);
            DataTable newPackLpnTable = masterDaoHelper.select(queryStock, queryParams);
            if (newPackLpnTable.isNotEmpty()) {
                if (newPackLpnTable.size() > 1) {
                    String message = messageHelper.getAsFormat("wms.msg.1855", lpn);
                    throw new BusinessException(message);
                }

                String curStoreCode = newPackLpnTable.get(0).getString("store_code");
                if (!curStoreCode.equals(params.getString("to_store_code"))) {
                    String message = messageHelper.getAsFormat("wms.msg.1856", lpn, curStoreCode,
                            params.getString("to_store_code"));
                    throw new BusinessException(message);
                }

                if (params.existsAndNotEmpty("to_storeloc_code")) {
                    String queryStoreloc = wmsAllotCommonService.getBaseLpnStockSql().toString().replace("%s", "storeloc_code");
                    DataTable newPackStorelocTable = masterDaoHelper.select(queryStoreloc, queryParams);
                    DataRow curStorelocRow = newPackStorelocTable.get(0);
                    if (curStorelocRow.existsAndIsEmpty("storeloc_code")) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1857", lpn));
                    }
                    if (!curStorelocRow.getString("storeloc_code").equals(params.getString("to_storeloc_code"))) {
                        throw new BusinessException(messageHelper.getAsFormat("wms.msg.1832", lpn,
                                curStorelocRow.getString("storeloc_code")));
                    }

                }
            }
        }
    }

    /**
     * For a scanned pack, returns its children when all are seq LPNs; otherwise checks that some
     * child's material is an mg_type-1 line of the allot and returns an empty table.
     */
    private DataTable checkStepScanLpnForPackLpnCommon(DataRow params) {
        String lpn = params.getString("scan_lpn");

        DataTable dataTable = this.getAllSeqLpnForPackLpn(params);

        if (!dataTable.isEmpty() && this.isAllSeqLpn(params)) {
            return dataTable;
        }


        if (params.existsAndNotEmpty("allot_code")) {
            // A case-sensitive row serves as a set of material codes.
            DataRow mnMtrlMap = CaseSensitiveDataRowImpl.create();
            // The power key is removed for these loads and set back to "y" at the end.
            params.remove(getCheckUserMtrlPowerParamsKey());

            DataTable allotMtrlTable = getWmsAllotMtrlDtTable(params);

            allotMtrlTable.forEach(mtrlDtRow -> {
                if (1 == mtrlDtRow.getInt("mg_type")) {
                    mnMtrlMap.setString(mtrlDtRow.getString("mtrl_code"), "y");
                }
            });

            DataRow hasMtrlRow = (DataRow) dataTable.stream()
                    .filter(mtrlDtRow -> mnMtrlMap.exists(mtrlDtRow.getString("mtrl_code")))
                    .findAny()
                    .orElse(null);
            // When no child matches an open line, all lines are tried; either way an error is
            // raised, one message when no line exists and another when it exists but is closed.
            if (hasMtrlRow == null) {
                params.setString("is_show_all_mtrl", "y");
                DataTable allotAllMtrlTable = getWmsAllotMtrlDtTable(params);
                allotAllMtrlTable.forEach(mtrlDtRow -> {
                    if (1 == mtrlDtRow.getInt("mg_type")) {
                        mnMtrlMap.setString(mtrlDtRow.getString("mtrl_code"), "y");
                    }
                });
                hasMtrlRow = (DataRow) dataTable.stream()
                        .filter(mtrlDtRow -> mnMtrlMap.exists(mtrlDtRow.getString("mtrl_code")))
                        .findAny()
                        .orElse(null);
                if (hasMtrlRow == null) {
                    throw new BusinessException(
                            messageHelper.getAsFormat("wms.msg.1849", lpn, messageHelper
                                    .getColumn("allot_code"), params.getString("allot_code")));
                }else{
                    throw new BusinessException(
                            messageHelper.getAsFormat("wms.msg.1864", lpn, messageHelper
                                    .getColumn("allot_code"), params.getString("allot_code")));
                }
            }
            params.setString(getCheckUserMtrlPowerParamsKey(),"y");
        }
        return new DataTable();
    }

    @Override
    protected int getAuserCtlItemKey(){
        // Value passed as auser_ctl_item in the single-LPN stock check.
        return 5;
    }

    @Override
    public String getCheckUserMtrlPowerParamsKey(){
        return getBaseWmsRecommendService().getCheckUserMtrlPowerParamsKey();
    }

    /**
     * Moves the SN tree nodes under the old label's top node to the target org in one batch, and
     * checks the rows affected.
     */
    protected void  upLpnSnTree(DataRow params,String lpn){
        DataRow drTopLpnSnTree = bsLpnCommonService.getBsSnTreeDataRow(lpn,params.getString("org_code"));
        if (drTopLpnSnTree == null) {
            return;
        }
        DataTable childSnTreeTable = bsLpnCommonService.getChildSnTreeNodeForCurrentNode(drTopLpnSnTree);

        List<DataRow> batchUpdateRowList = new ArrayList<>();
        for (DataRow snRow : childSnTreeTable.getRows()) {
            DataRow row = DataRowImpl.create();
            row.setObject("to_org_code",params.getString("to_org_code"));
            row.setObject("updated_by",requestHelper.getUser().getUserCode());
            row.setObject("updated_date",masterDaoHelper.getServerDateTime());
            row.setObject("sn_tree_node",snRow.getObject("sn_tree_node"));
            batchUpdateRowList.add(row);
        }
        String sql =  "update bs_sn_tree set org_code=:to_org_code,updated_by=:updated_by,updated_date=:updated_date where sn_tree_node =:sn_tree_node";
        checkHelper.checkRowAffected(masterDaoHelper.batchUpdate(sql, batchUpdateRowList), "bs_sn_tree");
    }

    /**
     * Two-pass pickdesk step in LPN-managed mode: the first call requires that no prelock exists
     * for the reference and sets is_run_lock_lpn; the next call requires a prelock to exist.
     */
    @Override
    public void checkStepScanPickdeskCode(DataRow params) {
        if (!isMgTypeForLpn()) {
            throw new BusinessException(messageHelper.get("wms.msg.1863"));
        }
        checkHelper.checkData("bs_agv_pickdesk", params, 9L);
        String sql = "select lpn from bs_agv_storeloc_prelock where" +
                " ref_code =:ref_code and org_code =:org_code ";
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("ref_code",params.getString("ref_code"));
        checkParams.setString("org_code",params.getString("org_code"));
        // The query binds ref_code and org_code from params.
        DataTable prelockTable = masterDaoHelper.select(sql, params);
        if (params.notExistsOrIsEmpty("is_run_lock_lpn")) {

            if (prelockTable.isNotEmpty()) {
                throw new BusinessException(
                        messageHelper.getAsFormat("wms.msg.0817", messageHelper
                                .getColumn("allot_code"), params.getString("ref_code"),
                                prelockTable.get(0).getString("lpn")));
            }
            params.setString("is_run_lock_lpn", "y");
            return;
        }

        // The prelock table is queried again on the second pass to see the locks created since.
        prelockTable = masterDaoHelper.select(sql, params);
        if (prelockTable.isEmpty()) {
            throw new BusinessException(messageHelper.get("wms.msg.1863"));
        }

    }

}
