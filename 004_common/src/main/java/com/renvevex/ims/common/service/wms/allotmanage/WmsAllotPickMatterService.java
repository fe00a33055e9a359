/*
 * Handles the receiving side of a transfer (allot) order as a series of scan steps. First it
 * checks the order for the receiving organization and lists its open material lines. Then it
 * checks a target storage location and a scanned LPN or material code, and finally posts each
 * received LPN. All steps share one params row. checkStepSelectAllotCode stores "wms_allot" and
 * "src_org_code"; later checks read "wms_allot", "to_storeloc_code" and "wms_allot_mtrl_dt_table",
 * and leave "wms_allot_lpn", "wms_allot_lpns" or "ds_table" for save or savePack. save moves
 * stock, marks the LPN row received, recomputes the order's receive status, writes logs, and then
 * reloads the order into params for the next call. saveWholeNeck repeats the LPN or material path
 * for every unreceived row, and scanLpnFindAllot finds the order from an LPN before running the
 * order check.
 */
package com.renvevex.ims.common.service.wms.allotmanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsCheckType;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocBindService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.Params;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 调拨转入确认
 */
public class WmsAllotPickMatterService extends BaseService {
    @Autowired
    private ColumnMapHelper columnMapHelper;
    @Autowired
    private BsService bsService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;
    @Autowired
    private WmsAllotCommonService wmsAllotCommonService;
    @Autowired
    private WmsStorelocBindService wmsStorelocBindService;
    @Autowired
    private FormatHelper formatHelper;


    /**
     * Looks up the order with the caller's org as the receiving org (to_org_code). It checks audit
     * status, allot status, receive type and receive status, then the user's power on the target
     * store. On success it stores the order as a Params under "wms_allot" and the issuing org
     * under "src_org_code"; the later steps read both.
     */
    public void checkStepSelectAllotCode(DataRow params) {

        // org_code and allot_code must both be present; check level 3 is passed to checkParams.
        checkHelper.checkParams(params, new String[]{"org_code", "allot_code"}, 3);
        // The three left joins only add the source store name, target org name and target store
        // name, so the order row is returned even when a name lookup finds nothing.
        String sql = "select  wms_allot.global_id, wms_allot.org_code, wms_allot.allot_code, wms_allot.src_store_code, wms_allot.to_org_code,\n" +
                " wms_allot.to_store_code, wms_allot.allot_type, wms_allot.fl_rule, wms_allot.allot_stat,\n" +
                " wms_allot.is_of_allot, wms_allot.allot_of_key, wms_allot.allot_of_value, wms_allot.unlpn_mtrl_tran,\n" +
                " wms_allot.rcv_type, wms_allot.rcv_stat, wms_allot.rcv_bdate, wms_allot.rcv_edate, wms_allot.allot_sdate, \n" +
                " wms_allot.allot_edate, wms_allot.allot_audit_stat, src_store.store_name as src_store_name,\n" +
                " to_store.store_name as to_store_name,to_org.org_name as to_org_name\n" +
                " from wms_allot\n" +
                " left join bs_store src_store on src_store.org_code = wms_allot.org_code \n" +
                " and src_store.store_code = wms_allot.src_store_code\n" +
                " left join ims_org to_org on wms_allot.to_org_code = to_org.org_code\n" +
                " left join bs_store to_store on to_store.org_code = wms_allot.to_org_code\n" +
                " and to_store.store_code = wms_allot.to_store_code where wms_allot.to_org_code=:org_code and wms_allot.allot_code=:allot_code";
        DataRow allotRowData = masterDaoHelper.selectOne(sql, params);
        // When the order is not found for the receiving org, a second lookup by issuing org is
        // used to choose the error message: order unknown, or order issued here but addressed to
        // another receiving org.
        if (allotRowData == null) {
            String sqlSrc = "select allot_code,to_org_code from wms_allot where org_code=:org_code and allot_code=:allot_code";
            DataRow allotSrcRow = masterDaoHelper.selectOne(sqlSrc, params);
            if (allotSrcRow == null) {
                throw new BusinessException(this.checkHelper.getColumnUndefinedMsg(params, new String[]{"allot_code", "org_code"}));
            }
            // Example: org A issues an order with to_org_code B and scans it at A. The source
            // lookup finds the order, B differs from A, and message wms.msg.0574 names the order,
            // B and A.
            if (!allotSrcRow.getString("to_org_code").equals(params.getString("org_code"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0574", new String[]{allotSrcRow.getString("allot_code"), allotSrcRow.getString("to_org_code"), params.getString("org_code")}));
            }
        }
        // checkStat is given allot_audit_stat and the value 2. Then allot_stat 1, rcv_type 0 and
        // rcv_stat 2 each stop receiving with a not-operable message for that column.
        checkHelper.checkStat(allotRowData, "allot_code", "allot_audit_stat", 2);
        if (1 == allotRowData.getInt("allot_stat")) {
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(allotRowData, "allot_code", "allot_stat"));
        }
        if (0 == allotRowData.getInt("rcv_type")) {
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(allotRowData, "allot_code", "rcv_type"));
        }
        if (2 == allotRowData.getInt("rcv_stat")) {
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(allotRowData, "allot_code", "rcv_stat"));
        }
        // Store power is checked for the current user against the order's target org and target
        // store, not against the org sent in params.
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", allotRowData.getString("to_org_code"));
        paramsPower.setString("store_code", allotRowData.getString("to_store_code"));
        paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
        bsService.bsCheckUserStorePower(paramsPower);
        // After this, params.org_code still holds the receiving org and src_org_code holds the
        // issuing org. getWmsAllotMtrlDtTable later copies the issuing org into org_code and
        // removes src_org_code.
        Params wmsAllotDto = new Params(allotRowData);
        params.setObject("src_org_code", allotRowData.getString("org_code"));
        params.setObject("wms_allot", wmsAllotDto);
    }

    /**
     * Requires the order to have at least one open material line. When material power checking
     * applies, it also checks the user's power on the material of the first row of the
     * caller-supplied "wms_allot_mtrl_dt_table".
     */
    public void checkStepSelectMtrlTable(DataRow params) {
        // This call also rewrites params so org_code is the issuing org and web_org_code is the
        // receiving org; the power checks below depend on that.
        DataTable mtrlDtTable = getWmsAllotMtrlDtTable(params);
        if (mtrlDtTable.isEmpty()) {
            throw new BusinessException(this.messageHelper.get("wms.msg.0135"));

        }
        //检查当前用户在当前调拨单商品上是否有权限
        if (this.wmsAllotCommonService.isCheckUserMtrlPower(getPowerDataRow(params))) {
            DataTable selectTable = params.getObject("wms_allot_mtrl_dt_table", DataTable.class);
            DataRow selectRow = selectTable.get(0);
            DataRow checkMtrlPowerParams = DataRowImpl.create();
            checkMtrlPowerParams.setString("aorg_code", params.getString("web_org_code"));
            checkMtrlPowerParams.setString("auser_code", requestHelper.getUser().getUserCode());
            checkMtrlPowerParams.setObject("amtrl_codes", Collections.singletonList(selectRow.getString("mtrl_code")));
            // Control item 5 is the same item that the SQL filters in saveWholeNeck and
            // getWmsAllotMtrlDtTable match in user_ctl_range.
            checkMtrlPowerParams.setInt("auser_ctl_item", 5);
            bsService.bsCheckMtrlUserPower(checkMtrlPowerParams);
        }
    }

    /**
     * Checks the scanned target location under the order's receiving org and store, passing check
     * type 1545 unchanged. The found row is kept as "bs_storeloc".
     */
    public void checkToStoreloc(DataRow params) {
        checkHelper.checkParams(params, "to_storeloc_code", 3);

        DataRow allotRowDto = params.getObject("wms_allot", DataRow.class);
        DataRow pm = new DataRowImpl();
        pm.setString("model_code", "bs_storeloc");
        pm.setString("org_code", allotRowDto.getString("to_org_code"));
        pm.setString("store_code", allotRowDto.getString("to_store_code"));
        pm.setString("storeloc_code", params.getString("to_storeloc_code"));
        pm.setLong("check_type", 1545L);
        DataRow storelocRow = this.checkHelper.checkData(pm);
        params.setObject("bs_storeloc", storelocRow);
    }

    /**
     * Resolves the scanned QR code to an LPN, then loads the order's LPN rows for it. A pack LPN
     * loads every row whose stock ext_lpn lies under the pack in bs_lpn_tree; any other LPN loads
     * rows by lpn. Each row then gets stock, stocktake-lock, material-power and location-fit
     * checks. Pack results go to "wms_allot_lpns" for savePack; a single LPN goes to
     * "wms_allot_lpn" and "mtrl_code" for save.
     */
    public void checkLpn(DataRow params) {
        checkHelper.checkParams(params, "lpn_qrcode", 3);
        DataRow allotRowDto = params.getObject("wms_allot", DataRow.class);
        String lpnQrcode = params.getString("lpn_qrcode");
        String orgCode = params.getString("org_code");
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        boolean isPackLpn = bsLpnCommonService.isPackLpn(lpn);
        // Stored as the string "y" or "n" because saveWholeNeck reads this key back to choose
        // between savePack and save.
        params.setObject("is_pack_lpn", isPackLpn ? "y" : "n");

        DataRow comParam = DataRowImpl.create();
        // wms_allot_lpn rows are keyed by the issuing org, so the order's org_code is used here
        // rather than the receiving org.
        comParam.setString("org_code", allotRowDto.getString("org_code"));
        comParam.setString("allot_code", params.getString("allot_code"));
        comParam.setString("lpn", lpn);

        DataTable dsTable = null;
        if (isPackLpn) {
            DataRow lpnTreeParams = DataRowImpl.create();
            lpnTreeParams.setString("lpn", lpn);
            String treeSql = "select node_path from bs_lpn_tree where lpn=:lpn ";
            // The pack's own tree node must exist; its node_path is the prefix shared by every
            // node beneath it.
            DataRow childBsLpnTreeDataRow = masterDaoHelper.selectOne(treeSql, lpnTreeParams);
            if (childBsLpnTreeDataRow == null) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0006", new String[]{this.messageHelper.getColumn("lpn"), lpn}));
            }
            String nodePath = childBsLpnTreeDataRow.getString("node_path");
            // With % appended, LIKE matches the pack's path and every path that starts with it, so
            // nested packs and their LPNs are included.
            comParam.setString("node_path", nodePath + "%");

            // Stock is joined by lpn_id and matched on its ext_lpn, so a row is selected by the
            // pack it sits under, not by the lpn column of wms_allot_lpn.
            String sql = " select a.org_code, a.allot_code, a.seq, a.lpn_id, a.lpn, a.mtrl_code, a.lpn_qty, a.lotno, a.sku_code, a.storeloc_code, a.is_rcv, a.rcv_by, a.rcv_date, a.is_wrqueue, a.remark, a.created_by, a.created_date, a.updated_by, a.updated_date,b.ext_lpn  \n" +
                    " from wms_allot_lpn a inner join bs_lpn_stock b on  a.lpn_id = b.lpn_id  \n" +
                    " where a.org_code=:org_code and a.allot_code = :allot_code \n" +
                    " and exists(select 1 from bs_lpn_tree x where b.ext_lpn = x.lpn and x.node_path \n" +
                    " like :node_path ) ";

            dsTable = masterDaoHelper.select(sql, comParam);
            if (dsTable.isEmpty()) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1879", new String[]{lpn, allotRowDto.getString("allot_code")}));
            }
            // Rows already received are dropped. Only a pack with nothing left raises
            // wms.msg.1878, so a partly received pack can be scanned again for the rest.
            List<DataRowImpl> notRcvDataList = dsTable.stream().filter((dsRow) -> Objects.equals(dsRow.getString("is_rcv"), "n")).collect(Collectors.toList());
            if (notRcvDataList.isEmpty()) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1878", new String[]{lpn}));
            }
            // The same table object is refilled with the open rows only, keeping its column
            // layout.
            dsTable.clear();
            dsTable.addRows(notRcvDataList);
        } else {
            String sql = " select a.org_code, a.allot_code, a.seq, a.lpn_id, a.lpn, a.mtrl_code, a.lpn_qty, a.lotno, a.sku_code, a.storeloc_code, \n" +
                    " a.is_rcv, a.rcv_by, a.rcv_date, a.is_wrqueue, a.remark, a.created_by, a.created_date, a.updated_by, a.updated_date \n" +
                    " from wms_allot_lpn a  where a.org_code=:org_code and a.allot_code = :allot_code and a.lpn=:lpn ";
            // For a single LPN all matching rows are kept. An already received row is rejected
            // inside the loop below with receiver and date, a check that pack rows never reach
            // because they were filtered.
            dsTable = masterDaoHelper.select(sql, comParam);
            if (dsTable.isEmpty()) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0545", new String[]{lpn, allotRowDto.getString("allot_code")}));
            }
        }


        dsTable.forEach(dsLpnDataRow -> {
            DataRow bsLpnStockParams = DataRowImpl.create();
            bsLpnStockParams.setString("lpn_id", dsLpnDataRow.getString("lpn_id"));
            // Each row's stock is loaded by lpn_id with check type 1. For a pack, scan_lpn_type 2
            // and the scanned pack are put on this row, which goes to the wmsAllotCommonService
            // description helpers used in the messages below.
            DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, 1L);
            if (isPackLpn) {
                bsLpnStockRow.setObject("scan_lpn_type", 2);
                bsLpnStockRow.setObject("scan_lpn", lpn);
            }
            if ("y".equals(dsLpnDataRow.getString("is_rcv"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0546", new String[]{this.wmsAllotCommonService.getLpnOrMtrlOrLotnoColumnDesc(bsLpnStockRow), this.wmsAllotCommonService.getLpnOrMtrlOrLotno(bsLpnStockRow), this.formatHelper.formatDateTime(dsLpnDataRow.getDate("rcv_date")), dsLpnDataRow.getString("rcv_by")}));
            }

            // The lock query row takes the allot LPN row with mtrl_code renamed by the helper,
            // plus receiving org, store, stock customer and sku, all under a-prefixed keys.
            DataRow rowPam = BsUtils.addColumnCodePrefixA(dsLpnDataRow, new String[]{"mtrl_code"});
            rowPam.setString("aorg_code", allotRowDto.getString("to_org_code"));
            rowPam.setString("astore_code", allotRowDto.getString("to_store_code"));
            rowPam.setString("acust_code", getStringOrDefaultBlank(bsLpnStockRow, "cust_code"));
            // A target location adds its sub-area, rack and location codes to the lock lookup.
            // Without one, all three go as empty strings, so the location is not narrowed.
            if (params.existsAndNotEmpty("to_storeloc_code")) {
                //不为空 转入到库位
                DataRow storelocParam = DataRowImpl.create();
                storelocParam.setString("org_code", allotRowDto.getString("to_org_code"));
                storelocParam.setString("store_code", allotRowDto.getString("to_store_code"));
                storelocParam.setString("storeloc_code", params.getString("to_storeloc_code"));
                DataRow bsStorelocRow = this.checkHelper.checkData("bs_storeloc", storelocParam, 1L);
                rowPam.setString("astoresub_code", getStringOrDefaultBlank(bsStorelocRow, "storesub_code"));
                rowPam.setString("astorerack_code", getStringOrDefaultBlank(bsStorelocRow, "storerack_code"));
                rowPam.setString("astoreloc_code", getStringOrDefaultBlank(bsStorelocRow, "storeloc_code"));
            } else {
                //为空 不指定库位
                rowPam.setString("astoresub_code", "");
                rowPam.setString("astorerack_code", "");
                rowPam.setString("astoreloc_code", "");
            }
            rowPam.setString("asku_code", getStringOrDefaultBlank(bsLpnStockRow, "sku_code"));
            DataRow retRow = this.wmsTsHdCustomService.getMtrlLockInfoForRo(rowPam);
            // A stocktake lock on the target blocks receiving; the message carries the stocktake
            // code and lock time.
            if (retRow.existsAndNotEmpty("is_lock") && "y".equals(retRow.getString("is_lock"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0516", new String[]{this.wmsAllotCommonService.getLpnOrMtrlOrLotnoColumnDesc(bsLpnStockRow), this.wmsAllotCommonService.getLpnOrMtrlOrLotno(bsLpnStockRow), retRow.getString("ts_code"), this.formatHelper.formatDateTime(retRow.getDate("ts_lock_date"))}));
            }

            //检查当前用户在当前调拨单商品上是否有权限
            if (this.wmsAllotCommonService.isCheckUserMtrlPower(getPowerDataRow(params))) {
                DataRow checkMtrlPowerParams = DataRowImpl.create();
                checkMtrlPowerParams.setString("aorg_code", allotRowDto.getString("to_org_code"));
                checkMtrlPowerParams.setString("auser_code", requestHelper.getUser().getUserCode());
                checkMtrlPowerParams.setObject("amtrl_codes", Collections.singletonList(bsLpnStockRow.getString("mtrl_code")));
                checkMtrlPowerParams.setInt("auser_ctl_item", 5);
                bsService.bsCheckMtrlUserPower(checkMtrlPowerParams);
            }

            // Material-to-location fit is checked only when a target location was given.
            if (params.existsAndNotEmpty("to_storeloc_code")) {
                DataRow checkParams = new DataRowImpl();
                checkParams.setString("aorg_code", allotRowDto.getString("to_org_code"));
                checkParams.setString("amtrl_code", dsLpnDataRow.getString("mtrl_code"));
                checkParams.setString("astore_code", allotRowDto.getString("to_store_code"));
                checkParams.setString("astoreloc_code", params.getString("to_storeloc_code"));
                this.bsService.bsCheckMtrlStoreloc(checkParams);
            }

        });
        params.setString("lpn", lpn);
        // op_type "lpn" marks the scan path taken; saveWholeNeck sets the same value before
        // calling here.
        params.setString("op_type", "lpn");
        if (isPackLpn) {
            params.setObject("wms_allot_lpns", dsTable);
        } else {
            // Only the first row is used for a single LPN. getCurMtrlCodeShowInfo then aligns the
            // selected material line with this row's material.
            params.setObject("wms_allot_lpn", dsTable.get(0));
            params.setString("mtrl_code", dsTable.get(0).getString("mtrl_code"));
            //初始化页面显示的商品编码、商品名字、商品描述数据
            getCurMtrlCodeShowInfo(params);
        }


    }

    /**
     * Material scan path. It checks the material in the receiving org, adding the user-power bit
     * to the check type when material power applies. It then loads the order's unreceived LPN rows
     * for that material into "ds_table", which getWmsAllotMtrlDs exposes for selection.
     */
    public void checkMtrl(DataRow params) {
        checkHelper.checkParams(params, "mtrl_code", 3);
        DataRow allotRowDto = params.getObject("wms_allot", DataRow.class);
        String mtrlCode = params.getString("mtrl_code");
        DataRow comParam = DataRowImpl.create();
        comParam.setString("org_code", allotRowDto.getString("to_org_code"));
        comParam.setString("mtrl_code", mtrlCode);
        long checkType = 524297L;
        if (this.wmsAllotCommonService.isCheckUserMtrlPower(getPowerDataRow(params))) {
            comParam.setObject("auser_ctl_item", 5);
            // bitOr combines the base check type with CHECK_USER_MTRL_POWER; auser_ctl_item 5 was
            // added to comParam above for that check.
            this.checkHelper.checkData("bs_mtrl", comParam, CoreUtils.bitOr(new Object[]{checkType, BsCheckType.BsMtrl.CHECK_USER_MTRL_POWER}));
        } else {
            this.checkHelper.checkData("bs_mtrl", comParam, checkType);
        }
        // lpn_qty is also returned as un_ly_qtys and updated_date as allot_time, so these rows
        // carry the column names of the material summary.
        String sql = "select global_id, org_code, allot_code, seq, lpn_id, lpn, mtrl_code, lpn_qty, lotno, sku_code, storeloc_code, is_rcv, rcv_by, rcv_date, is_wrqueue, remark, created_by, created_date, updated_by, updated_date,lpn_qty as un_ly_qtys, updated_date as allot_time from wms_allot_lpn where org_code=:org_code and allot_code = :allot_code and mtrl_code=:mtrl_code";
        // comParam is cleared so the receiving org and auser_ctl_item do not carry into this
        // query, which is keyed by the issuing org.
        comParam.clear();
        comParam.setString("org_code", allotRowDto.getString("org_code"));
        comParam.setString("allot_code", params.getString("allot_code"));
        comParam.setString("mtrl_code", mtrlCode);
        DataTable dsTable = masterDaoHelper.select(sql, comParam);
        if (dsTable.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0548", new String[]{mtrlCode, allotRowDto.getString("allot_code")}));
        }
        // Two separate messages: wms.msg.0548 when the order has no rows for the material,
        // wms.msg.0549 when rows exist but all are received.
        List<DataRowImpl> dsList = new ArrayList<>(16);
        for (DataRowImpl dsLpnRow : dsTable.getRows()) {
            if ("n".equals(dsLpnRow.getString("is_rcv"))) {
                dsList.add(dsLpnRow);
            }
        }
        if (dsList.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0549", new String[]{mtrlCode, allotRowDto.getString("allot_code")}));
        }
        // clearRows then addRows leaves only unreceived rows in the table that is returned to the
        // caller.
        dsTable.clearRows();
        dsTable.addRows(dsList);
        params.setObject("ds_table", dsTable);
        params.setString("op_type", "mtrl");
        //初始化页面显示的商品编码、商品名字、商品描述数据
        getCurMtrlCodeShowInfo(params);
    }

    /**
     * Uses the first row the user picked from "wms_stock_mtrl_ds_table". It checks that row's
     * stock and the stocktake lock for the target, checks material-location fit when bind_storeloc
     * is y, and stores the row as "wms_allot_lpn" for save.
     */
    public void checkSelectMtrl(DataRow params) {
        DataTable selectMtrlDtTable = params.getObject("wms_stock_mtrl_ds_table", DataTable.class);
        DataRow allotRowDto = params.getObject("wms_allot", DataRow.class);
        DataRow dsLpnDataRow = selectMtrlDtTable.get(0);
        DataRow rowPam = DataRowImpl.create();
        rowPam.setString("aorg_code", allotRowDto.getString("to_org_code"));
        rowPam.setString("amtrl_code", dsLpnDataRow.getString("mtrl_code"));
        rowPam.setString("astore_code", allotRowDto.getString("to_store_code"));

        DataRow comParam = DataRowImpl.create();
        // comParam starts with the receiving org; adding lpn_id loads the stock row.
        comParam.setObject("org_code", allotRowDto.getString("to_org_code"));
        comParam.setString("lpn_id", dsLpnDataRow.getString("lpn_id"));
        DataRow bsLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", comParam, 1L);
        rowPam.setString("acust_code", getStringOrDefaultBlank(bsLpnStockRow, "cust_code"));
        if (params.existsAndNotEmpty("to_storeloc_code")) {
            //不为空 转入到库位
            comParam.remove("lpn_id");
            comParam.setObject("store_code", allotRowDto.getString("to_store_code"));
            comParam.setObject("storeloc_code", params.getString("to_storeloc_code"));
            DataRow bsStorelocRow = this.checkHelper.checkData("bs_storeloc", comParam, 1L);
            rowPam.setString("astoresub_code", getStringOrDefaultBlank(bsStorelocRow, "storesub_code"));
            rowPam.setString("astorerack_code", getStringOrDefaultBlank(bsStorelocRow, "storerack_code"));
            rowPam.setString("astoreloc_code", getStringOrDefaultBlank(bsStorelocRow, "storeloc_code"));
        } else {
            //为空 不指定库位
            rowPam.setString("astoresub_code", "");
            rowPam.setString("astorerack_code", "");
            rowPam.setString("astoreloc_code", "");
        }
        rowPam.setString("asku_code", getStringOrDefaultBlank(bsLpnStockRow, "sku_code"));
        DataRow retRow = this.wmsTsHdCustomService.getMtrlLockInfoForRo(rowPam);
        if (retRow.existsAndNotEmpty("is_lock") && "y".equals(retRow.getString("is_lock"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0550", new String[]{dsLpnDataRow.getString("mtrl_code"), retRow.getString("ts_code")}));
        }
        // Unlike checkLpn, the fit check here depends on bind_storeloc being "y", not only on a
        // target location being present.
        if ("y".equals(params.getString("bind_storeloc"))) {
            DataRow checkParams = new DataRowImpl();
            checkParams.setString("aorg_code", allotRowDto.getString("to_org_code"));
            checkParams.setString("amtrl_code", dsLpnDataRow.getString("mtrl_code"));
            checkParams.setString("astore_code", allotRowDto.getString("to_store_code"));
            checkParams.setString("astoreloc_code", params.getString("to_storeloc_code"));
            this.bsService.bsCheckMtrlStoreloc(checkParams);
        }
        params.setObject("wms_allot_lpn", dsLpnDataRow);
    }

    /**
     * 获取当前单据下的商品
     *
     * @param params DataRow
     */
    public DataRow getWmsAllotMtrlDt(DataRow params) {
        // Sums come from a left join, so a material line with no rows in wms_allot_lpn has null
        // sums. The loop turns each null into zero; for such a line all four columns end up 0.
        DataTable dataTable = getWmsAllotMtrlDtTable(params);
        dataTable.forEach(dsRow -> {
            if (dsRow.existsAndIsNull("allot_lpn_qtys"))
                dsRow.setObject("allot_lpn_qtys", BigDecimal.ZERO);
            if (dsRow.existsAndIsNull("ly_qtys"))
                dsRow.setObject("ly_qtys", BigDecimal.ZERO);
            if (dsRow.existsAndIsNull("un_ly_qtys"))
                dsRow.setObject("un_ly_qtys", BigDecimal.ZERO);
            if (dsRow.existsAndIsNull("un_ly_nums"))
                dsRow.setObject("un_ly_nums", BigDecimal.ZERO);
        });
        DataRow result = DataRowImpl.create();
        result.setObject("wms_allot_mtrl_dt_table", dataTable);
        return result;
    }

    /**
     * Keeps the first row of "wms_allot_mtrl_dt_table" on the material in params.mtrl_code. If
     * that row already matches, it only copies name and description. Otherwise it reloads all open
     * lines without the power filter, finds the line for that material, records its 1-based
     * position as rownum, and puts it in place of the selected row.
     */
    public void getCurMtrlCodeShowInfo(DataRow params) {
        DataTable selectMtrlDtTable = params.getObject("wms_allot_mtrl_dt_table", DataTable.class);
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        if (selectMtrlDtRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
            params.setString("mtrl_name", selectMtrlDtRow.getString("mtrl_name"));
            params.setString("mtrl_desc", selectMtrlDtRow.getString("mtrl_desc"));
            return;
        }
        // not_check makes getWmsAllotMtrlDtTable skip the material power filter. It is removed
        // right away so later lookups filter again.
        params.setObject("not_check", "y");
        DataTable dataTable = getWmsAllotMtrlDtTable(params);
        params.remove("not_check");
        if (dataTable.isEmpty()) {
            throw new BusinessException(this.messageHelper.get("wms.msg.0135"));
        }
        boolean isExists = false;
        // Example: open lines for materials A, B, C with C scanned. rownum rises past A and B and
        // ends at 3, the position of C.
        int rownum = 1;
        for (DataRowImpl allotMtrlRow : dataTable.getRows()) {
            if (!allotMtrlRow.getString("mtrl_code").equals(params.getString("mtrl_code"))) {
                rownum++;
                continue;
            }
            params.setString("mtrl_name", allotMtrlRow.getString("mtrl_name"));
            params.setString("mtrl_desc", allotMtrlRow.getString("mtrl_desc"));
            // The old first row is removed and the found one added, so a one-row selection table
            // stays one row.
            selectMtrlDtTable.remove(0);
            allotMtrlRow.setString("rownum", String.valueOf(rownum));
            selectMtrlDtTable.add(allotMtrlRow);
            isExists = true;
            break;
        }
        // wms.msg.0541 is raised when the material has no open line on this order.
        if (!isExists) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0541", new String[]{params.getString("mtrl_code")}));
        }
    }

    /**
     * Finds the order an LPN must be received against from the LPN alone. It checks that the order
     * is addressed to the caller's org, then runs checkStepSelectAllotCode and returns the loaded
     * "wms_allot".
     */
    public DataRow scanLpnFindAllot(DataRow params) {
        String orgCode = this.checkHelper.checkParamsAndGetValue(params, "org_code", 3, String.class);
        String lpnQrcode = this.checkHelper.checkParamsAndGetValue(params, "lpn_qrcode", 3, String.class);
        this.checkHelper.checkParams(params, "lpn_qrcode", 3);
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnQrcode);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("lpn", lpn);

        String sql = "select lpn_id,lpn,lpn_type,org_code,lpn_lock_type,ref_lock_code from bs_lpn_stock where lpn=:lpn";
        DataRow selParams = DataRowImpl.create();
        selParams.setString("lpn", lpn);
        DataTable lpnStockTable = masterDaoHelper.select(sql, selParams);
        if (lpnStockTable.isEmpty()) {
            String[] keyColumnCodes = {"lpn"};
            String message = this.checkHelper.getColumnUndefinedMsg(params, keyColumnCodes);
            throw new BusinessException(message);
        }
        DataRow dsLpnData = lpnStockTable.get(0);
        // Only stock with lpn_type 1 can be used here.
        if (1 != dsLpnData.getInt("lpn_type")) {
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(dsLpnData, "lpn", "lpn_type"));
        }
        // For lock type 2, the stock row's ref_lock_code is used directly as the order code. For
        // any other lock type, the orders are searched.
        if (2 != dsLpnData.getInt("lpn_lock_type")) {

            // Search rules: the receiving org equals the LPN's current org, the LPN row is
            // unreceived, audit status is 2, receive type is 1 or 2, and the order was updated
            // within 180 days of server time. min returns the lowest code when several match.
            DataRow findParams = DataRowImpl.create();
            findParams.setString("org_code", dsLpnData.getString("org_code"));
            findParams.setString("lpn_id", dsLpnData.getString("lpn_id"));
            findParams.setString("is_rcv", "n");
            findParams.setInt("allot_audit_stat", 2);
            List<Integer> rcvTypeList = new ArrayList<>(16);
            rcvTypeList.add(1);
            rcvTypeList.add(2);
            findParams.setObject("rcv_types", rcvTypeList);
            findParams.setObject("date1", CoreUtils.beforeOfDay(masterDaoHelper.getServerDateTime(), 180));
            //从180天内更新过的调拨单中查找
            String seSql = " select min(a.allot_code) allot_code from wms_allot a " +
                    " inner join wms_allot_lpn b on a.org_code =b.org_code and a.allot_code =b.allot_code " +
                    "where a.to_org_code =:org_code and b.lpn_id =:lpn_id and b.is_rcv =:is_rcv " +
                    " and a.allot_audit_stat = :allot_audit_stat and a.rcv_type in (:rcv_types) and a.updated_date >=:date1";
            DataRow allotRow = masterDaoHelper.selectOne(seSql, findParams);
            // An aggregate with no group by returns one row even when nothing matches, so an empty
            // allot_code also means not found.
            if (allotRow == null || allotRow.existsAndIsEmpty("allot_code")) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0552", new String[]{lpn}));
            }
            params.setString("allot_code", allotRow.getString("allot_code"));
        } else {
            params.setString("allot_code", dsLpnData.getString("ref_lock_code"));
        }
        // The order is read by code only. If it is missing, nothing is raised here and
        // checkStepSelectAllotCode reports the unknown order.
        String sqlSrc = "select allot_code,to_org_code from wms_allot where allot_code=:allot_code";
        DataRow selectParams = DataRowImpl.create();
        selectParams.setObject("allot_code", params.getObject("allot_code"));

        DataRow allotSrcRow = masterDaoHelper.selectOne(sqlSrc, selectParams);
        if (allotSrcRow != null && !allotSrcRow.getString("to_org_code").equals(params.getString("org_code"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0574", new String[]{allotSrcRow.getString("allot_code"), allotSrcRow.getString("to_org_code"), params.getString("org_code")}));
        }

        checkStepSelectAllotCode(params);
        return params.getObject("wms_allot", DataRow.class);
    }

    /**
     * Runs save once for each LPN row of a pack, setting that row as "wms_allot_lpn" before each
     * call. Each save reloads "wms_allot" into params, so the next iteration sees the updated
     * receive status. The rows are then returned as pack_chil_lpn_list.
     */
    @MasterTransactional
    public void savePack(DataRow params) {
        DataTable wmsAllotLpns = params.getObject("wms_allot_lpns", DataTable.class);
        wmsAllotLpns.forEach(allotLpnRow -> {
            params.setObject("wms_allot_lpn", allotLpnRow);
            this.save(params);
        });
        params.setObject("pack_chil_lpn_list", wmsAllotLpns.getRows());
    }

    /**
     * Posts one allot LPN row. It moves the stock to the receiving org and store, releases its
     * lock, logs the move and marks the row received. It then recomputes the order's receive
     * status, closes the order when allotting and receiving are both done, writes change and event
     * logs, and optionally queues and binds a location. Finally it reloads the order into params.
     */
    @MasterTransactional
    public void save(DataRow params) {
        // The order is loaded from params (org_code and allot_code) with check type 246275.
        DataRow allotDataRow = checkHelper.checkData("wms_allot", params, 246275L);
        String webOrgCode = params.getString("web_org_code");
        DataRow allotLpnDataRow = params.getObject("wms_allot_lpn", DataRow.class);
        DataRow selectParam = DataRowImpl.create();
        DataRow stockParams = DataRowImpl.create();
        stockParams.setString("lpn_id", allotLpnDataRow.getString("lpn_id"));


        DataRow lpnStockParams = DataRowImpl.create();
        lpnStockParams.setObject("org_code", allotLpnDataRow.getObject("org_code"));
        lpnStockParams.setObject("lpn_id", allotLpnDataRow.getObject("lpn_id"));
        DataRow bsLpnStock = checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1L);

        // Kept in a local variable because it may change to "y" below, which decides whether the
        // queue step runs.
        String is_wrqueue = allotLpnDataRow.getString("is_wrqueue");
        // addBsLog reads "wms_allot" and "wms_allot_lpn" from params, so the order row must be set
        // before that call.
        params.setObject("wms_allot", allotDataRow);
        params.setObject("bs_lpn_stock", bsLpnStock);
        Date currTime = masterDaoHelper.getServerDateTime();

        //转入确认
        DataRow updataLpnStockRow = DataRowImpl.create();
        // The stock's new org is params.web_org_code and its new store is the order's
        // to_store_code; the old_ values record the stock row as it was loaded.
        updataLpnStockRow.setObject("org_code", webOrgCode);
        updataLpnStockRow.setObject("old_org_code", bsLpnStock.getObject("org_code"));
        updataLpnStockRow.setObject("store_code", allotDataRow.getObject("to_store_code"));
        updataLpnStockRow.setObject("old_store_code", bsLpnStock.getObject("store_code"));
        //释放库存锁定
        updataLpnStockRow.setObject("lpn_lock_type", 0);
        updataLpnStockRow.setObject("old_lpn_lock_type", bsLpnStock.getObject("lpn_lock_type"));
        updataLpnStockRow.setNull("ref_lock_code");
        updataLpnStockRow.setObject("old_ref_lock_code", bsLpnStock.getObject("ref_lock_code"));

        updataLpnStockRow.setObject("old_lpn_id", bsLpnStock.getObject("lpn_id"));
        masterDaoHelper.updateTable("bs_lpn_stock", updataLpnStockRow);

        //生成条码移动日志
        addBsLog(params, bsLpnStock);


        DataRow updateAllotLpn = DataRowImpl.create();
        updateAllotLpn.setObject("is_rcv", "y");
        updateAllotLpn.setObject("old_is_rcv", allotLpnDataRow.getObject("is_rcv"));
        updateAllotLpn.setObject("rcv_by", requestHelper.getUser().getUserCode());
        updateAllotLpn.setObject("old_rcv_by", allotLpnDataRow.getObject("rcv_by"));
        updateAllotLpn.setObject("rcv_date", currTime);
        // A row whose is_wrqueue is "n" is switched to "y" on receipt, so the queue step below
        // also runs for it.
        if ("n".equals(allotLpnDataRow.getString("is_wrqueue"))) {
            updateAllotLpn.setObject("is_wrqueue", "y");
            updateAllotLpn.setObject("old_is_wrqueue", allotLpnDataRow.getObject("is_wrqueue"));
            is_wrqueue = "y";
        }
        updateAllotLpn.setObject("old_org_code", allotLpnDataRow.getObject("org_code"));
        updateAllotLpn.setObject("old_allot_code", allotLpnDataRow.getObject("allot_code"));
        updateAllotLpn.setObject("old_seq", allotLpnDataRow.getObject("seq"));
        updateAllotLpn.setObject("old_lpn_id", allotLpnDataRow.getObject("lpn_id"));
        masterDaoHelper.updateTable("wms_allot_lpn", updateAllotLpn);


        // Any remaining unreceived row keeps rcv_stat 1; none left sets 2 and rcv_edate. Example:
        // on an order with three LPN rows, receiving the third leaves no "n" row, so rcv_stat
        // becomes 2.
        String sql = "select 1 from wms_allot_lpn where allot_code = :allot_code and org_code = :org_code and is_rcv = 'n' ";
        selectParam.clear();
        selectParam.setString("org_code", allotDataRow.getString("org_code"));
        selectParam.setString("allot_code", allotDataRow.getString("allot_code"));
        boolean isHas = masterDaoHelper.hasData(sql, selectParam);
        DataRow updataAllotRow = DataRowImpl.create();
        if (isHas) {
            //未转入完成
            updataAllotRow.setObject("rcv_stat", 1);
            // Refreshes the selected material line. is_up_mtrl becomes "y" when the line is no
            // longer open or has no unreceived quantity left, e.g. after the last LPN of that
            // line.
            DataRow newAllotMtrlDtRow = getNewSelectAllotMtrl(params);
            if (newAllotMtrlDtRow.isEmpty() || NumberUtils.lessEqual(newAllotMtrlDtRow.getNumeric("un_ly_qtys"), BigDecimal.ZERO)) {
                params.setObject("is_up_mtrl", "y");
            } else {
                params.setObject("is_up_mtrl", "n");

            }
        } else {
            //转入完成
            updataAllotRow.setObject("rcv_stat", 2);
            params.setString("hd_allot_success", "y");
            updataAllotRow.setObject("rcv_edate", currTime);
        }
        updataAllotRow.setObject("old_rcv_stat", allotDataRow.getObject("rcv_stat"));
        // rcv_bdate is written only when it is still empty, so it keeps the time of the first
        // receipt.
        if (allotDataRow.existsAndIsEmpty("rcv_bdate")) {
            updataAllotRow.setObject("rcv_bdate", currTime);
        }
        // When allot_stat is 3 and receiving is now complete, the order's allot_audit_stat becomes
        // 3 and the closing user and time are recorded.
        boolean isOk = 3 == allotDataRow.getInt("allot_stat") && 2 == updataAllotRow.getInt("rcv_stat");
        if (isOk) {
            updataAllotRow.setObject("allot_audit_stat", 3);
            updataAllotRow.setObject("old_allot_audit_stat", allotDataRow.getObject("allot_audit_stat"));
            updataAllotRow.setObject("close_by", requestHelper.getUser().getUserCode());
            updataAllotRow.setObject("close_date", currTime);
            updataAllotRow.setObject("old_close_by", allotDataRow.getObject("close_by"));
        }
        updataAllotRow.setObject("old_org_code", allotDataRow.getObject("org_code"));
        updataAllotRow.setObject("old_allot_code", allotDataRow.getObject("allot_code"));
        masterDaoHelper.updateTable("wms_allot", updataAllotRow);

        // The change log compares the loaded order with the update row. The document log uses
        // event EVT_WMS00027, the same event as the barcode move log.
        wmsAllotCommonService.insertLog(allotDataRow, updataAllotRow, CoreUtils.getColumnValue(allotDataRow, new String[]{"allot_code"}));
        DataRow docLogRow = DataRowImpl.create();
        docLogRow.setObject("org_code", webOrgCode);
        docLogRow.setObject("evt_code", "EVT_WMS00027");
        docLogRow.setObject("allot_code", allotDataRow.getObject("allot_code"));
        this.wmsAllotCommonService.insertDocLog(docLogRow, updataAllotRow);


        //转入方式为2且需写入队列时处理队列
        boolean aisWrqueue = 2 == allotDataRow.getInt("rcv_type");
        // Queue handling needs rcv_type 2 and is_wrqueue "y". is_org_code_eq tells the queue step
        // whether the issuing and receiving orgs are the same.
        if (aisWrqueue && "y".equals(is_wrqueue)) {
            boolean isEq = allotDataRow.getString("org_code").equals(allotDataRow.getString("to_org_code"));
            //判断调入组织(to_org_code)和调出组织(org_code) 是否相等
            params.setObject("is_org_code_eq", (isEq ? "y" : "n"));
            params.setString("is_allot_no", "y");
            params.setInt("opt_src_type", 22);
            wmsAllotCommonService.optionQueue(params, allotDataRow);
        }
        // Location binding runs only with bind_storeloc "y" and a target location. For mg_type 1
        // it binds by scanned LPN, passing a freshly read stock row for a non-pack LPN. Otherwise
        // it binds the row's lpn_qty against the stock row reread after the update above.
        if ("y".equals(params.getString("bind_storeloc")) && params.existsAndNotEmpty("to_storeloc_code")) {
            DataRow mtrlParam = DataRowImpl.create();
            mtrlParam.setString("org_code", bsLpnStock.getString("org_code"));
            mtrlParam.setString("mtrl_code", bsLpnStock.getString("mtrl_code"));
            DataRow mtrlDataRow = checkHelper.checkData("bs_mtrl", mtrlParam, 1L);
            if (1 == mtrlDataRow.getInt("mg_type")) {
                boolean isPackLpn = bsLpnCommonService.isPackLpn(params.getString("lpn"));
                DataRow storelocBindDr = DataRowImpl.create();
                storelocBindDr.setString("org_code", allotDataRow.getString("to_org_code"));
                storelocBindDr.setString("storeloc_code", params.getString("to_storeloc_code"));
                // The scanned LPN in params is preferred; the stock row's lpn is used when params
                // has none.
                storelocBindDr.setString("scan_lpn", params.existsAndNotEmpty("lpn") ? params.getString("lpn") : bsLpnStock.getString("lpn"));
                storelocBindDr.setString("scan_lpn_is_pack", String.valueOf(isPackLpn));
                if (!isPackLpn) {
                    //非包装条码时传入最新的条码库存数据
                    storelocBindDr.setObject("bs_lpn_stock_data_row", checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1L));
                }
                storelocBindDr.setObject("opt_src_type", 22);
                wmsStorelocBindService.saveBindByLpn(storelocBindDr);
            } else {
                DataRow newBsLpnStock = checkHelper.checkData("bs_lpn_stock", lpnStockParams, 1L);
                DataRow bindParams = DataRowImpl.create();
                bindParams.setString("org_code", allotDataRow.getString("to_org_code"));
                bindParams.setString("storeloc_code", params.getString("to_storeloc_code"));
                bindParams.setObject("bind_qty", allotLpnDataRow.getObject("lpn_qty"));
                bindParams.setObject("opt_src_type", 22);
                wmsStorelocBindService.saveBindByLpnOne(bindParams, newBsLpnStock);
            }
        }


        DataRow allotParm = DataRowImpl.create();
        allotParm.setString("org_code", allotDataRow.getString("org_code"));
        allotParm.setString("allot_code", allotDataRow.getString("allot_code"));
        // Reloads the order with check type 0 so the next save in a loop sees the new receive
        // status; new_ext_lpn is reset to null.
        params.setObject("wms_allot", checkHelper.checkData("wms_allot", allotParm, 0L));
        params.setNull("new_ext_lpn");

    }

    /**
     * Exposes "ds_table" from checkMtrl under "wms_stock_mtrl_ds_table", the key checkSelectMtrl
     * reads.
     */
    public DataRow getWmsAllotMtrlDs(DataRow params) {
        DataRow result = DataRowImpl.create();
        result.setObject("wms_stock_mtrl_ds_table", params.getObject("ds_table", DataTable.class));
        return result;
    }

    /**
     * Receives every open row of an order in one call. src_org_code in params is the issuing org.
     * The "confirm" URL right is checked for the receiving org, with checkUrl called only when
     * allowUrl refuses.
     */
    public DataRow saveWholeNeck(DataRow params) {
        DataRow comParam = DataRowImpl.create();
        comParam.setString("org_code", params.getString("src_org_code"));
        comParam.setString("allot_code", params.getString("allot_code"));
        DataRow allotDataRow = checkHelper.checkData("wms_allot", comParam, 246275L);
        boolean authorBool = this.authorityHelper.allowUrl("confirm", allotDataRow.getString("to_org_code"));
        if (!authorBool) {
            this.authorityHelper.checkUrl("confirm", allotDataRow.getString("to_org_code"));
        }
        params.setObject("wms_allot", allotDataRow);
        // Only unreceived rows are taken; lpn_qty and updated_date are also returned under the
        // material-summary column names.
        String sql = "select global_id, org_code, allot_code, seq, lpn_id, lpn, mtrl_code, lpn_qty, lotno, sku_code, storeloc_code, is_rcv, rcv_by, rcv_date, is_wrqueue, remark, created_by, created_date, updated_by, updated_date,lpn_qty as un_ly_qtys, updated_date as allot_time from wms_allot_lpn where org_code=:org_code and allot_code = :allot_code and is_rcv= 'n' ";
        if (this.wmsAllotCommonService.isCheckUserMtrlPower(getPowerDataRow(params))) {
            // Applies the same material power filter as getWmsAllotMtrlDtTable. The subquery
            // refers to wms_allot_lpn by table name because the query has no alias.
            sql = sql + " and exists(select 1 from bs_mtrl_user x1 where x1.org_code=:to_org_code and wms_allot_lpn.mtrl_code=x1.mtrl_code and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,5,%')";
            //只取当前用户有权限的商品
            comParam.setString("user_code", requestHelper.getUser().getUserCode());
            comParam.setString("to_org_code", allotDataRow.getString("to_org_code"));
        }

        DataTable dsTable = masterDaoHelper.select(sql, comParam);
        if (dsTable.isEmpty()) {
            throw new BusinessException(this.messageHelper.get("wms.msg.0135"));
        }
        // Loaded once before the loop. It rewrites org_code and web_org_code and removes
        // src_org_code, and its first row is what getCurMtrlCodeShowInfo and getNewSelectAllotMtrl
        // later read.
        params.setObject("wms_allot_mtrl_dt_table", getWmsAllotMtrlDtTable(params));
        for (DataRowImpl allotLpn : dsTable.getRows()) {
            //是否绑定商品到库位
            params.setString("bind_storeloc", "n");
            //有条码按条码转入，否则按商品转入
            if (allotLpn.existsAndNotEmpty("lpn")) {
                params.setString("op_type", "lpn");
                params.setString("lpn", allotLpn.getString("lpn"));
                params.setString("lpn_qrcode", allotLpn.getString("lpn"));
                // checkLpn rereads the rows for this LPN. A pack then goes through savePack for
                // all its open child rows, and any other LPN goes through save.
                checkLpn(params);
                //判断是否是包装条码
                boolean isPacke = params.existsAndNotEmpty("is_pack_lpn") && "y".equals(params.getString("is_pack_lpn"));
                if (isPacke) {
                    savePack(params);
                } else {
                    save(params);
                }
            } else {
                // A row without an LPN takes the material path, using the row itself as the user's
                // selection.
                params.setString("op_type", "mtrl");
                params.setString("mtrl_code", allotLpn.getString("mtrl_code"));
                List<DataRowImpl> rows = new ArrayList<>(16);
                rows.add(allotLpn);
                DataTable selectMtrlDtTable = new DataTable();
                selectMtrlDtTable.addRows(rows);
                params.setObject("wms_stock_mtrl_ds_table", selectMtrlDtTable);
                checkSelectMtrl(params);
                params.setObject("lpn_qty", allotLpn.getObject("lpn_qty"));
                save(params);
            }

        }

        DataRow result = DataRowImpl.create();
        return result;
    }

    /**
     * Returns the order's open material lines. A line is open when its LPN rows still hold
     * unreceived quantity or its uncmp_qty is above 0. It also rewrites params: org_code becomes
     * the issuing org, web_org_code the receiving org, and src_org_code is removed.
     */
    private DataTable getWmsAllotMtrlDtTable(DataRow params) {
        DataRow allotRow = params.getObject("wms_allot", DataRow.class);
        if (params.existsAndNotEmpty("src_org_code")) {
            params.remove("src_org_code");
        }
        String orgCode = allotRow.getString("org_code");
        String toOrgCode = allotRow.getString("to_org_code");
        params.setString("org_code", orgCode);
        params.setString("web_org_code", toOrgCode);
        // The same audit-status check with value 2 runs on every lookup, so a changed order is
        // caught here as well.
        checkHelper.checkStat(allotRow, "allot_code", "allot_audit_stat", 2);

        DataRow comParams = DataRowImpl.create();
        comParams.setString("org_code", orgCode);
        comParams.setString("to_org_code", toOrgCode);
        comParams.setString("allot_code", allotRow.getString("allot_code"));
        // 按明细行汇总条码数量、已转入数量、未转入数量及未转入条码数
        StringBuilder sql = new StringBuilder();
        // Example: seq 1 has LPN rows of 10 (received) and 5 (unreceived). That gives
        // allot_lpn_qtys 15, ly_qtys 10, un_ly_qtys 5 and un_ly_nums 1. un_ly_nums is reported
        // only for mg_type 1 and is 0 otherwise.
        sql.append("with tmp_lpn as (\n" +
                "  select seq,sum(lpn_qty) allot_lpn_qtys ,\n" +
                "  sum( case when is_rcv='y' then lpn_qty else 0 end) ly_qtys ,\n" +
                "  sum( case when is_rcv='n' then lpn_qty else 0 end) un_ly_qtys,\n" +
                "  sum( case when is_rcv='n' then 1 else 0 end) un_ly_nums \n" +
                "  from wms_allot_lpn \n" +
                "  where org_code= :org_code\n" +
                "  and allot_code = :allot_code\n" +
                "  group by seq\n" +
                ")\n" +
                "select a.global_id,a.mtrl_code,a.allot_qty,d.allot_lpn_qtys,d.ly_qtys,d.un_ly_qtys,\n" +
                "case when b.mg_type =1 then d.un_ly_nums else 0 end un_ly_nums, a.sku_code,c.sku_name,a.lotno,b.mtrl_name,b.mtrl_desc\n" +
                "from wms_allot_mtrl a \n" +
                "  inner join bs_mtrl b on b.org_code=:to_org_code and a.mtrl_code=b.mtrl_code\n" +
                "  left join bs_mtrl_sku_hd c on c.org_code=:to_org_code and a.mtrl_code=c.mtrl_code and a.sku_code=c.sku_code \n" +
                "  left join tmp_lpn d on a.seq=d.seq \n" +
                "where a.org_code=:org_code\n" +
                "  and a.allot_code=:allot_code  \n" +
                "  and (d.un_ly_qtys > 0 or a.uncmp_qty > 0)\n");
        //检查当前用户在当前调拨单商品上是否有权限
        if (!params.exists("not_check") && this.wmsAllotCommonService.isCheckUserMtrlPower(getPowerDataRow(params))) {
            // Keeps only materials the user has control item 5 on in the receiving org, unless
            // not_check is present in params.
            sql.append(" and exists(select 1 from bs_mtrl_user x1 where x1.org_code=:to_org_code and a.mtrl_code=x1.mtrl_code and x1.user_code=:user_code and ',' || x1.user_ctl_range || ',' like '%,5,%')");
            comParams.setString("user_code", requestHelper.getUser().getUserCode());
            comParams.setString("to_org_code", toOrgCode);
        }
        // max_top, when given, limits the row count through selectTop.
        if (params.existsAndNotEmpty("max_top")) {
            return masterDaoHelper.selectTop(sql.toString(), comParams, params.getInt("max_top"));
        } else {
            return masterDaoHelper.select(sql.toString(), comParams);
        }
    }

    /**
     * The org for the power check is web_org_code when present, else org_code. The flag marks the
     * check as one for transfer orders.
     */
    private DataRow getPowerDataRow(DataRow params) {
        DataRow powerParams = DataRowImpl.create();
        boolean isWeb = params.existsAndNotEmpty("web_org_code");
        powerParams.setObject("org_code", isWeb ? params.getString("web_org_code") : params.getString("org_code"));
        powerParams.setObject("is_check_user_mtrl_power_allot", "y");
        return powerParams;
    }


    /**
     * 添加条码移动日志
     *
     * @param params        请求参数
     * @param commonDataRow 变更前的条码库存数据
     */
    private void addBsLog(DataRow params, DataRow commonDataRow) {


        // Reads the LPN row and order that save put in params just before the call. commonDataRow
        // is the stock row before the update, so its values become the old_ fields.
        DataRow allotLpnDataRow = params.getObject("wms_allot_lpn", DataRow.class);
        DataRow allotDataRow = params.getObject("wms_allot", DataRow.class);

        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setObject("org_code", allotDataRow.getString("to_org_code"));
        bsLogDto.getBody().setObject("evt_code", "EVT_WMS00027");
        bsLogDto.getBody().setObject("mtrl_code", allotLpnDataRow.getObject("mtrl_code"));
        bsLogDto.getBody().setObject("lpn_id", allotLpnDataRow.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", allotLpnDataRow.getObject("lpn"));
        bsLogDto.getBody().setObject("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setObject("evt_by", requestHelper.getUser().getUserCode());
        bsLogDto.getBody().setObject("ref_trx_code", allotDataRow.getObject("allot_code"));

        // The org change is logged only when issuing and receiving orgs differ. The location
        // change is logged only with a target location. Lock release and store change are always
        // logged.
        DataRow otherRow = bsLogDto.add("bs_lpn_stock");
        boolean isOrgEq = allotDataRow.getString("org_code").equals(allotDataRow.getString("to_org_code"));
        if (!isOrgEq) {
            otherRow.setObject("old_org_code", commonDataRow.getString("org_code"));
            otherRow.setObject("org_code", allotDataRow.getString("to_org_code"));
        }

        if (params.existsAndNotEmpty("to_storeloc_code")) {
            otherRow.setObject("old_storeloc_code", commonDataRow.getString("storeloc_code"));
            String storelocCode = params.existsAndNotEmpty("to_storeloc_code") ? params.getString("to_storeloc_code") : "null";
            otherRow.setObject("storeloc_code", storelocCode);
        }
        otherRow.setObject("old_lpn_lock_type", commonDataRow.getObject("lpn_lock_type"));
        otherRow.setObject("lpn_lock_type", 0);
        otherRow.setObject("old_ref_lock_code", commonDataRow.getObject("ref_lock_code"));
        otherRow.setNull("ref_lock_code");
        otherRow.setObject("old_store_code", commonDataRow.getString("store_code"));
        otherRow.setObject("store_code", allotDataRow.getString("to_store_code"));

        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Reloads the open lines and finds the one with the same global_id as the selected first row.
     * It copies ly_qtys and un_ly_qtys into the selected row and returns that row. An empty row is
     * returned when the line no longer counts as open, e.g. once it is fully received and
     * uncmp_qty is not above 0.
     */
    public DataRow getNewSelectAllotMtrl(DataRow params) {
        DataTable selectMtrlDtTable = params.getObject("wms_allot_mtrl_dt_table", DataTable.class);
        DataRow selectMtrlDtRow = selectMtrlDtTable.get(0);
        DataRow allotPickRow = getWmsAllotMtrlDt(params);
        DataTable pickTable = allotPickRow.getObject("wms_allot_mtrl_dt_table", DataTable.class);
        DataRow newRow = pickTable.stream().filter((row) -> row.getString("global_id").equals(selectMtrlDtRow.getString("global_id"))).findFirst().orElse(null);
        if (newRow != null) {
            BsUtils.setColumnCodeAndValueFromRow(selectMtrlDtRow, newRow, new String[]{"ly_qtys", "un_ly_qtys"});
            return selectMtrlDtRow;
        }
        return DataRowImpl.create();
    }

    /**
     * Returns the column as a string, falling back to an empty string, so lock and location
     * parameters are never null.
     */
    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }
}
