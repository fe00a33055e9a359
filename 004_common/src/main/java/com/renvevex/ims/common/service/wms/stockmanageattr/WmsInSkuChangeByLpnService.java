/*
 * Changes the SKU recorded on an LPN's stock row, as a chain of steps that share data through the
 * caller's params row. scanLpnFindMtrl turns a scanned code into an LPN and returns its material,
 * once the material uses SKUs and the user's permission check completes. checkLpn translates the
 * scanned LPN into params "lp" and, for a registered type-2 LPN of the same org, sets the
 * select_detail flag after confirming the LPN holds stock still to change. checkLpn4Stock puts the
 * LPN's stock row into params "detailtable", which commonCheckLpn validates and changeSku then
 * updates in a transaction, writing a log entry and an event.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 按LPN变更SKU
 */

public class WmsInSkuChangeByLpnService extends BaseService {

    /**
     * Turns a scanned ID/QR code into the LPN string; both scan-handling methods pass org_code and
     * the raw scan under lpn_qrcode.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;
    @Autowired
    private BsService bsService;

    /**
     * Read only to get the display name of user_ctl_range value 2 for the permission message in
     * checkLpn.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private BsLpnCommonService bsLpnCommonService;

    /**
     * 扫码查物料
     */
    public DataRow scanLpnFindMtrl(DataRow params) {

        DataRow inParams = DataRowImpl.create();
        inParams.setString("org_code", params.getString("org_code"));
        inParams.setString("lpn_qrcode", params.getString("scan_lpn_find_mtrl_code"));
        // The scan arrives as scan_lpn_find_mtrl_code and is passed on under lpn_qrcode, the same
        // key checkLpn uses.
        String lpn = bsIdQrcodeService.getLpn(inParams);

        bsLpnCommonService.checkSeqLpn(lpn, params.getString("org_code"));

        DataRow bsLpnStockParams = DataRowImpl.create();
        bsLpnStockParams.setString("org_code", params.getString("org_code"));
        bsLpnStockParams.setString("lpn", lpn);
        // Only this one stock row's mtrl_code decides which material is looked up and returned.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, 5123L);

        DataRow mtrlParams = DataRowImpl.create();
        mtrlParams.setString("org_code", params.getString("org_code"));
        mtrlParams.setString("mtrl_code", bsLpnStockRow.getString("mtrl_code"));
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", mtrlParams, 9L);

        // The literal is compared first, so a null is_use_sku fails the assertion like "n" does
        // instead of raising a NullPointerException.
        BusinessAssertion.isTrue("y".equals(mtrlRow.getString("is_use_sku")), messageHelper.getAsFormat("wms.msg.0852", new Object[]{lpn, mtrlRow.getString("mtrl_code")}));

        DataRow checkMtrlParams = DataRowImpl.create();
        checkMtrlParams.setObject("aorg_code", params.getString("org_code"));
        checkMtrlParams.setObject("amtrl_codes", Collections.singletonList(mtrlRow.getString("mtrl_code")));
        checkMtrlParams.setObject("auser_code", requestHelper.getUser().getUserCode());
        checkMtrlParams.setObject("auser_ctl_item", 2);// 物料仓储权限
        // Its result is discarded; the material row is returned only if this call completes
        // normally.
        bsService.bsCheckMtrlUserPower(checkMtrlParams);

        return DataRowImpl.create().setObject("mtrl", mtrlRow);
    }

    /**
     * 解析扫描的LPN；若为本组织的拣货容器类型LPN，则校验箱内待变更SKU的库存及物料权限
     */
    public void checkLpn(DataRow params, DataRow result) {

        // These calls make mtrl_code, after_change_sku_code and lpn mandatory; the SQL below binds
        // :mtrl_code and :after_change_sku_code straight from params.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        String atoSkuCode = checkHelper.checkParamsAndGetValue(params, "after_change_sku_code", 3L, String.class);// 变更后SKU
        String scannerLpn = checkHelper.checkParamsAndGetValue(params, "lpn", 3L, String.class);

        // 首先从ID码中获取LPN
        DataRow inParams = DataRowImpl.create();
        inParams.setString("org_code", orgCode);
        inParams.setString("lpn_qrcode", scannerLpn);
        String lp = bsIdQrcodeService.getLpn(inParams);
        // Must come before the query, which binds :lp from params; selectDetail and checkLpn4Stock
        // also read lp from this row.
        params.setString("lp", lp);//翻译出的箱号重新放到params中

        DataRow bsLpnRegParams = DataRowImpl.create().setString("lpn", lp);
        // Looked up by LPN only; the org is compared afterwards, and a null result is handled by
        // the branch below.
        DataRow bsLpnRegRow = checkHelper.checkData("bs_lpn_reg", bsLpnRegParams, 0L);
        //如果查不到，或者组织不一致、或者不是拣货容器类型的LPN都不用查询明细，直接扫描箱
        if (bsLpnRegRow == null || !orgCode.equals(bsLpnRegRow.getString("org_code"))
                || bsLpnRegRow.getInt("lpn_type") != 2) {
            // Clears any select_detail already in params, so only a qualifying LPN carries the
            // flag.
            params.remove("select_detail");
            return;
        }

        // 查询此LPN内指定物料中待变更SKU的库存
        params.setString("select_detail", "select_detail");
        // Only rows of this material in this LPN with loc_stat 1, positive quantity, qlty_stat not
        // 1, lpn_lock_type 0 and a SKU that is null or differs from the target count; the null
        // test is separate because sku_code <> x is not true for NULL in SQL.
        String sql = "select mtrl_code from bs_lpn_stock \n" +
                "where org_code = :org_code and mtrl_code = :mtrl_code and lpn = :lp and lpn_type = 2\n" +
                " and loc_stat = 1 and lpn_qty > 0 and qlty_stat <> 1 and lpn_lock_type = 0 \n" +
                "and (sku_code is null or sku_code <> :after_change_sku_code)";
        DataTable detailTable = masterDaoHelper.select(sql, params);
        // Fails with wms.msg.0854 when no row qualifies, for example when every stock row already
        // carries the target SKU.
        BusinessAssertion.isFalse(detailTable.isEmpty(), messageHelper.getAsFormat("wms.msg.0854", new Object[]{lp}));

        // The query filters on a single mtrl_code, so this list holds at most that one code;
        // distinct collapses repeats from several stock rows.
        List<String> mtrlCodes = detailTable.stream().map(row -> row.getString("mtrl_code")).distinct().collect(Collectors.toList());
        String mtrlCodeStr = mtrlCodes.stream().distinct().collect(Collectors.joining("、"));

        DataRow checkMtrlParams = DataRowImpl.create();
        checkMtrlParams.setObject("aorg_code", params.getString("org_code"));
        checkMtrlParams.setObject("amtrl_codes", mtrlCodes);
        checkMtrlParams.setObject("auser_code", requestHelper.getUser().getUserCode());
        checkMtrlParams.setObject("auser_ctl_item", 2);// 物料仓储权限
        DataTable powerMap = bsService.bsGetMtrlUserPower(checkMtrlParams);
        // Codes with power_tag 2 are dropped; e.g. detail [M1] with power row (M1, 2) leaves an
        // empty list and throws below, while any other tag, or no power row for M1, keeps M1 and
        // passes.
        List<String> mtrlList = powerMap.stream().filter(row -> row.getInt("power_tag") == 2).map(row -> row.getString("mtrl_code")).collect(Collectors.toList());
        mtrlCodes.removeAll(mtrlList);//去除power_tag为2的物料编码
        //校验：去除后没有剩余物料时抛异常
        if (mtrlCodes.size() == 0) {
            // The message gets the user code, the LPN and the display name of user_ctl_range 2.
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2244", new Object[]{checkMtrlParams.getString("auser_code"), lp, columnMapHelper.getColumnValueName("user_ctl_range", 2)}));
        }

    }

    /**
     * 查询箱内明细,将查询结果放到detailtable参数
     */
    public DataRow selectDetail(DataRow params) {
        // Uses the same filter as checkLpn's query, so the listed rows are the ones that check
        // counted; the left joins keep stock rows with no matching SKU, supplier or customer,
        // leaving those names null.
        String sql = "select a.*,b.sku_name, c.sup_name, d.cust_name from bs_lpn_stock a \n" +
                "left join bs_mtrl_sku_hd b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code and a.sku_code = b.sku_code \n" +
                "left join bs_sup c on a.sup_code = c.sup_code \n" +
                "left join bs_cust d on a.cust_code = d.cust_code \n" +
                "where a.org_code = :org_code and a.mtrl_code = :mtrl_code and a.lpn = :lp and a.lpn_type = 2 \n" +
                "and a.loc_stat = 1 and a.lpn_qty > 0 and a.qlty_stat <> 1 and a.lpn_lock_type = 0 \n" +
                "and (a.sku_code is null or a.sku_code <> :after_change_sku_code)";
        DataTable detailTable = masterDaoHelper.select(sql, params);
        DataRow result = DataRowImpl.create();
        // Returned in a new row rather than written to params, unlike checkLpn4Stock.
        result.setObject("detailtable", detailTable);
        return result;
    }

    /**
     * 按箱号校验库存及物料权限,将库存行放到detailtable参数
     */
    public void checkLpn4Stock(DataRow params, DataRow result) {

        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String mtrlCode = checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
        String lp = checkHelper.checkParamsAndGetValue(params, "lp", 3L, String.class);

        DataRow bsLpnStockParams = DataRowImpl.create();
        bsLpnStockParams.setString("org_code", orgCode);
        bsLpnStockParams.setString("lpn", lp);
        // Reads one stock row for org and LPN; this single row is what commonCheckLpn and
        // changeSku later treat as the LPN's stock.
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", bsLpnStockParams, 8594281473L);

        // 此箱中的物料必须是输入的物料
        BusinessAssertion.isTrue(mtrlCode.equals(bsLpnStockRow.getString("mtrl_code")), messageHelper.getAsFormat("wms.msg.0763", new Object[]{lp, bsLpnStockRow.getString("mtrl_code")}));

        DataRow checkMtrlParams = DataRowImpl.create();
        checkMtrlParams.setObject("aorg_code", params.getString("org_code"));
        checkMtrlParams.setObject("amtrl_codes", Collections.singletonList(bsLpnStockRow.getString("mtrl_code")));
        checkMtrlParams.setObject("auser_code", requestHelper.getUser().getUserCode());
        checkMtrlParams.setObject("auser_ctl_item", 2);// 物料仓储权限
        bsService.bsCheckMtrlUserPower(checkMtrlParams);

        DataTable dataTable = new DataTable();
        // The cast needs checkData to have returned a DataRowImpl, else a ClassCastException is
        // thrown; the one-row table becomes params "detailtable" for commonCheckLpn and changeSku.
        dataTable.add((DataRowImpl) bsLpnStockRow);
        params.setObject("detailtable", dataTable);

    }

    /**
     * 公用校验：数量、仓库权限及SKU差异
     */
    public void commonCheckLpn(DataRow params, DataRow result) {

        checkHelper.checkParams(params, new String[]{"detailtable", "org_code", "mtrl_code", "lp", "after_change_sku_code"}, 3L);
        // Only the first detail row is validated, the same row changeSku updates.
        DataRow row = params.getObject("detailtable", DataTable.class).get(0);
        String atoSkuCode = params.getString("after_change_sku_code");

        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        String lp = params.getString("lp");

        // 校验数量
        checkHelper.checkNumberDataRow(row, "lpn_qty", 512L);

        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", params.getString("org_code"));
        paramsPower.setString("store_code", row.getString("store_code"));
        paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
        // Store permission is checked for the store recorded on the stock row.
        bsService.bsCheckUserStorePower(paramsPower);

        String afmSkuCode = row.getString("sku_code");
        // atoSkuCode is the receiver and is required above, so a null current SKU never equals it
        // and SKU-less stock passes on to the attribute check; equal SKUs fail with wms.msg.0856.
        BusinessAssertion.isFalse(atoSkuCode.equals(afmSkuCode), messageHelper.getAsFormat("wms.msg.0856", new Object[]{lp, afmSkuCode}));
        DataRow inParams = DataRowImpl.create();
        inParams.setString("aorg_code", orgCode);
        inParams.setString("amtrl_code", mtrlCode);
        inParams.setString("ato_sku_code", atoSkuCode);
        inParams.setString("afm_sku_code", afmSkuCode);
        DataTable dataTable = bsService.bsGetDiffSkuValue(inParams);

        // No differing SKU attribute values means nothing to reject.
        if (dataTable.isEmpty()) {
            return;
        }

        // The first row that breaks a rule throws; within a row the from-side tests (special type
        // 2, then 1) come before the to-side test, e.g. fm 1 and to 1 reports wms.msg.0858.
        for (int i = 0; i < dataTable.size(); i++) {
            DataRow dataRow = dataTable.get(i);
            int fmSkuTypeSpcl = dataRow.getInt("fm_sku_type_spcl");
            int toSkuTypeSpcl = dataRow.getInt("to_sku_type_spcl");
            if (fmSkuTypeSpcl == 2) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0857", new Object[]{lp, dataRow.getString("fm_sku_type_value")}));
            }
            if (fmSkuTypeSpcl == 1) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0858", new Object[]{lp, dataRow.getString("fm_sku_type_value")}));
            }
            if (toSkuTypeSpcl == 1) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0859", new Object[]{lp, dataRow.getString("to_sku_type_value")}));
            }
        }

    }

    /**
     * 变更SKU
     */
    @MasterTransactional
    public void changeSku(DataRow params, DataRow result) {

        checkHelper.checkParams(params, new String[]{"detailtable", "org_code", "mtrl_code", "lp", "after_change_sku_code"}, 3L);
        DataRow row = params.getObject("detailtable", DataTable.class).get(0);
        String atoSkuCode = params.getString("after_change_sku_code");
        String orgCode = params.getString("org_code");
        String mtrlCode = params.getString("mtrl_code");
        String lp = params.getString("lp");

        DataRow updateStockParams = DataRowImpl.create();
        updateStockParams.setObject("sku_code", atoSkuCode);
        // The row's current SKU, lpn_id, org, quantity and quality status go in under old_ keys
        // beside the new sku_code, all taken from the row that checkLpn4Stock read.
        updateStockParams.setObject("old_sku_code", row.getObject("sku_code"));
        updateStockParams.setObject("old_lpn_id", row.getObject("lpn_id"));
        updateStockParams.setObject("old_org_code", row.getObject("org_code"));
        updateStockParams.setObject("old_lpn_qty", row.getObject("lpn_qty"));
        updateStockParams.setObject("old_qlty_stat", row.getObject("qlty_stat"));

        masterDaoHelper.updateTable("bs_lpn_stock", updateStockParams);

        // Keeps the prior SKU in params after the update, since the stock row itself now holds the
        // new one.
        params.setString("lpn_old_sku_code", row.getString("sku_code"));

        DataRow imsLog = new DataRowImpl();
        imsLog.setString("log_type", "m");
        imsLog.setObject("log_data", updateStockParams);
        imsLog.setString("doc_code", row.getString("lpn"));
        // Log entry of type "m" stores the same update parameters, keyed by the LPN as doc_code.
        masterDaoHelper.insertImsLog(imsLog);

        // 发送事件
        BsLogDto bsLogDto = new BsLogDto();
        // The event EVT_WMS00045 body carries org, server time, acting user and the LPN's id, code
        // and material.
        bsLogDto.getBody().setObject("org_code", orgCode);
        bsLogDto.getBody().setObject("evt_code", "EVT_WMS00045");
        bsLogDto.getBody().setObject("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setObject("evt_by", requestHelper.getUser().getUserCode());
        bsLogDto.getBody().setObject("lpn_id", row.getObject("lpn_id"));
        bsLogDto.getBody().setObject("lpn", row.getObject("lpn"));
        bsLogDto.getBody().setObject("mtrl_code", row.getObject("mtrl_code"));
        // Adds a bs_lpn_stock detail to the event holding both the new and the old SKU.
        DataRow otherBsLogRow = bsLogDto.add("bs_lpn_stock");
        otherBsLogRow.setObject("sku_code", atoSkuCode);
        otherBsLogRow.setObject("old_sku_code", row.getObject("sku_code"));

        bsService.insertBsLog(bsLogDto);

    }

}
