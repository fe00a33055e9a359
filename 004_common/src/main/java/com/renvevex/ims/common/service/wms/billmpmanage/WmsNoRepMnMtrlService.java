/*
 * Runs blind stock-taking of LPNs that have no source document. A scan by storage location or by
 * material lists the LPNs that can be counted; the user picks one and enters a counted quantity;
 * the save deducts that quantity from the LPN and writes the stock, log and transaction records.
 * Both scan checks leave their filtered list under "bs_lpn_stock" in the shared params row, and
 * getDsLpnTable exposes it as "ds_lpn_table". beforeSave re-runs the matching scan, so the chosen
 * LPN is checked against a fresh list, and then checkSingleLpnCounting copies the stored quantity
 * and the chosen lpn_id into params for saveByTsMtrl. saveByTsMtrl runs in one master transaction
 * and may leave flags in params that lightsOut reads in a later call.
 */
package com.renvevex.ims.common.service.wms.billmpmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.smartstoremanage.WmsSwhDevApiService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Description: 无源码盲盘作业-LPN盘点<br>
 */
public class WmsNoRepMnMtrlService extends BaseService {

    /**
     * Used only to remove the pack relation when a save uses up an LPN that has an outer LPN.
     */
    @Autowired
    private BsLpnCommonService bsLpnCommonService;
    @Autowired
    private BsService bsService;
    /**
     * Supplies the per-LPN lock info that both scan checks use to drop LPNs that are already
     * locked.
     */
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;
    /**
     * Used only by lightsOut to switch off a location's light.
     */
    @Autowired
    private WmsSwhDevApiService wmsSwhDevApiService;
    /**
     * Used only to get the display name of user_ctl_range value 3 for the no-permission message.
     */
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 扫描储位检查，查询储位下可盘点的LPN
     */
    public void checkSingleLpnCountingScanStorelocCode(DataRow params) {
        // With no location there is nothing to scan: "skip" is set, no check or query runs, and
        // "bs_lpn_stock" stays unset.
        if (params.notExistsOrIsNull("storeloc_code")) {
            params.setString("skip", "y");
            return;
        }

        // 检查公司代码
        checkHelper.checkData("ims_org", params, 9L);
        // 仓库代码
        checkHelper.checkData("bs_store", params, 328201L);

        String orgCode = params.getString("org_code");
        String storeCode = params.getString("store_code");
        String storelocCode = params.getString("storeloc_code");

        // Built as its own row so model_code and check_type do not land in params. The same row
        // later binds the LPN query, because it holds exactly the org, store and location keys
        // that the SQL names.
        DataRow checkStorelocCodeParams = new DataRowImpl();
        checkStorelocCodeParams.setString("org_code", orgCode);
        checkStorelocCodeParams.setString("store_code", storeCode);
        checkStorelocCodeParams.setString("storeloc_code", storelocCode);
        checkStorelocCodeParams.setString("model_code", "bs_storeloc");
        checkStorelocCodeParams.setLong("check_type", 1L);
        // 判断储位是否有效
        checkHelper.checkData(checkStorelocCodeParams);

        // 判断储位和库存仓是否一致
        String getBsLpnStockIsStoreCode = "select 1 from bs_lpn_stock where store_code=:store_code and storeloc_code=:storeloc_code and org_code=:org_code";
        // Asserts that any stock row exists at this location in this store, whatever its quantity
        // or status. A location that holds stock of another store fails here with wms.msg.0557
        // before the stricter query runs.
        BusinessAssertion.isTrue(masterDaoHelper.hasData(getBsLpnStockIsStoreCode, params),
                messageHelper.getAsFormat("wms.msg.0557", new Object[]{params.getString("storeloc_code"), params.getString("store_code")}));

        DataTable bsLpnStocks;
        // Keeps LPNs with quantity above 0, qlty_stat not 1, is_rc 'n', lpn_lock_type 0 and
        // loc_stat 1, whose material has mg_type 2 or 3. The left join keeps an LPN even without a
        // matching location master row; storesub_code is then null.
        String getBsLpnStock = "select a.lpn_id,a.store_code,c.storesub_code,b.mtrl_name,b.mtrl_desc,a.lpn,a.lpn_qty,a.storeloc_code,a.lotno,a.sku_code,a.mtrl_code,a.org_code from bs_lpn_stock a \ninner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \nleft join bs_storeloc c on a.org_code =c.org_code and a.store_code =c.store_code and a.storeloc_code =c.storeloc_code\nwhere a.lpn_qty > 0 and a.qlty_stat != 1 and a.is_rc ='n' and a.lpn_lock_type = 0 \nand (b.mg_type = 2 or b.mg_type = 3) and a.loc_stat = 1 \nand a.org_code =:org_code and a.store_code=:store_code and a.storeloc_code=:storeloc_code";
        bsLpnStocks = masterDaoHelper.select(getBsLpnStock, checkStorelocCodeParams);

        // The rows are copied out because the table is cleared and refilled with only the
        // survivors; iterating the copy keeps the loop apart from that change.
        List<DataRowImpl> rows = new ArrayList<>();
        for (DataRowImpl row : bsLpnStocks.getRows()) {
            rows.add(row);
        }
        List<DataRowImpl> addRows = new ArrayList<>();
        bsLpnStocks.clear();
        for (DataRow row : rows) {
            // 只保留未被盘点锁定的LPN
            DataRow lockInfo = wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(row, "org_code", "lpn_id"));
            // Only an explicit "n" keeps the row; any other value, including a missing one, drops
            // the LPN.
            if ("n".equals(lockInfo.getString("is_lock"))) {
                addRows.add((DataRowImpl) row);
            }
        }
        bsLpnStocks.addRows(addRows);
        // The lock filter can empty the list even though the location passed the stock check
        // above, so this separate message names the location.
        BusinessAssertion.isFalse(bsLpnStocks.isEmpty(), messageHelper.getAsFormat("wms.msg.0426", new Object[]{params.getString("storeloc_code")}));

        // 判断当前登陆人 是否有该物料权限
        List<String> mtrlCodes = bsLpnStocks.stream().map(row -> row.getString("mtrl_code")).distinct().collect(Collectors.toList());
        DataRow checkMtrlUserParams = BsUtils.addColumnCodePrefixA(params, "org_code");
        // Without a logged-in user the code is empty rather than failing here; the later power
        // checks in this class read the user directly.
        String userCode = requestHelper.getUser() == null ? "" : requestHelper.getUser().getUserCode();
        checkMtrlUserParams.setString("auser_code", userCode);
        checkMtrlUserParams.setObject("amtrl_codes", mtrlCodes);
        checkMtrlUserParams.setInt("auser_ctl_item", 3);
        // 查询有权限的物料
        DataTable powerMtrlData = bsService.bsGetMtrlUserPower(checkMtrlUserParams);

        // The rows returned by filterMtrlPowerData for the permitted materials replace the table's
        // contents. If none remain, the message names the user, the location and the display name
        // of control range 3.
        Collection<DataRowImpl> powerList = BsUtils.filterMtrlPowerData(bsLpnStocks.getRows(), powerMtrlData);
        bsLpnStocks.clearRows();
        bsLpnStocks.addRows(powerList);
        if (bsLpnStocks.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.1481", new Object[]{userCode, params.getString("storeloc_code"), columnMapHelper.getColumnValueName("user_ctl_range", 3)}));
        }
        // This is the contract with getDsLpnTable and beforeSave: the table holds only unlocked
        // LPNs of permitted materials.
        params.setObject("bs_lpn_stock", bsLpnStocks);
    }

    /**
     * 扫描物料检查，查询仓库下该物料可盘点的LPN
     */
    public void checkLibraryLpnMergeScan(DataRow params) {
        // 参数有效性检查
        checkHelper.checkParams(params, "mtrl_code", 3L);

        // 检查公司代码
        checkHelper.checkData("ims_org", params, 9L);
        // 仓库代码
        checkHelper.checkData("bs_store", params, 328201L);

        String mtrlCode = params.getString("mtrl_code");
        String orgCode = params.getString("org_code");
        String storeCode = params.getString("store_code");

        DataRow checkLpnRegParams = new DataRowImpl();
        checkLpnRegParams.setString("mtrl_code", mtrlCode);
        checkLpnRegParams.setString("org_code", orgCode);
        checkLpnRegParams.setString("model_code", "bs_mtrl");
        checkLpnRegParams.setLong("check_type", 9L);
        // checkData with check_type 9 returns the material row; its mg_type must not be 1. The LPN
        // query below matches only types 2 and 3 in any case.
        DataRow bsMtrl = checkHelper.checkData(checkLpnRegParams);

        // 物料管理类型
        BusinessAssertion.isFalse(1 == bsMtrl.getInt("mg_type"),
                checkHelper.getColumnStatNotOptMsg(bsMtrl, "mtrl_code", "mg_type"));

        // 判断当前登陆人 是否有该物料权限
        checkLpnRegParams.setObject("aorg_code", orgCode);
        // The material check row is reused with "a"-prefixed keys for the power check, passing the
        // single scanned material as a list.
        checkLpnRegParams.setObject("amtrl_codes", Collections.singletonList(mtrlCode));
        checkLpnRegParams.setObject("auser_code", requestHelper.getUser().getUserCode());
        checkLpnRegParams.setObject("auser_ctl_item", 3);
        // This path checks the one scanned material as a whole instead of filtering rows per
        // material as the location scan does.
        bsService.bsCheckMtrlUserPower(checkLpnRegParams);


        DataRow checkStorelocCodeParams = new DataRowImpl();
        checkStorelocCodeParams.setString("org_code", orgCode);
        checkStorelocCodeParams.setString("store_code", storeCode);
        checkStorelocCodeParams.setString("mtrl_code", mtrlCode);
        checkStorelocCodeParams.setString("model_code", "bs_storeloc");

        DataTable bsLpnStocks;
        // Same filters as the location scan, but the LPNs may sit at any location of the store as
        // long as they hold this material; model_code in the binding row is not referenced by the
        // SQL.
        String getBsLpnStock = "select a.lpn_id,a.store_code,c.storesub_code,b.mtrl_name,b.mtrl_desc,a.lpn,a.lpn_qty,a.storeloc_code,a.lotno,a.sku_code,a.mtrl_code,a.org_code from bs_lpn_stock a \ninner join bs_mtrl b on a.org_code =b.org_code and a.mtrl_code =b.mtrl_code \nleft join bs_storeloc c on a.org_code =c.org_code and a.store_code =c.store_code and a.storeloc_code =c.storeloc_code \nwhere a.lpn_qty > 0 and a.qlty_stat != 1 and a.is_rc ='n' and a.lpn_lock_type = 0 \nand (b.mg_type = 2 or b.mg_type = 3) and a.loc_stat = 1 \nand a.org_code =:org_code and a.store_code=:store_code and a.mtrl_code=:mtrl_code";
        bsLpnStocks = masterDaoHelper.select(getBsLpnStock, checkStorelocCodeParams);

        List<DataRowImpl> rows = new ArrayList<>();
        for (DataRowImpl row : bsLpnStocks.getRows()) {
            rows.add(row);
        }
        List<DataRowImpl> addRows = new ArrayList<>();
        bsLpnStocks.clear();
        for (DataRow row : rows) {
            // 只保留未被盘点锁定的LPN
            DataRow lockInfo = wmsTsHdCustomService.getLpnLockInfo(BsUtils.addColumnCodePrefixA(row, "org_code", "lpn_id"));
            if ("n".equals(lockInfo.getString("is_lock"))) {
                addRows.add((DataRowImpl) row);
            }
        }
        bsLpnStocks.addRows(addRows);

        // An empty list after the lock filter gives wms.msg.0428, the same message beforeSave uses
        // when the chosen LPN is no longer listed.
        BusinessAssertion.isFalse(bsLpnStocks.isEmpty(), messageHelper.get("wms.msg.0428"));
        params.setObject("bs_lpn_stock", bsLpnStocks);
    }

    /**
     * LPN明细表格
     */
    public DataRow getDsLpnTable(DataRow params) {
        // Exposes the list left by either scan check under "ds_lpn_table", the key from which the
        // counting checks read the chosen LPN.
        DataRowImpl result = new DataRowImpl();
        result.setObject("ds_lpn_table", params.getObject("bs_lpn_stock", DataTable.class));
        return result;
    }

    /**
     * 本次盘点数保存前检查
     */
    public void checkSingleLpnCounting(DataRow params) {
        // 参数有效性检查
        checkHelper.checkParams(params, new String[]{"stock_qty", "lpn_qty"}, 3L);

        DataTable dsLpnTable = params.getObject("ds_lpn_table", DataTable.class);

        String orgCode = params.getString("org_code");
        // Only the first row of the grid is treated as the chosen LPN; any further rows are
        // ignored.
        String lpnId = dsLpnTable.get(0).getString("lpn_id");

        // LPN库存
        DataRow checkLpnRegParams = new DataRowImpl();
        checkLpnRegParams.clear();
        checkLpnRegParams.setString("lpn_id", lpnId);
        checkLpnRegParams.setString("org_code", orgCode);
        checkLpnRegParams.setString("model_code", "bs_lpn_stock");
        checkLpnRegParams.setLong("check_type", 1025L);


        // check_type 1025 loads the current stock row of that LPN; its stored quantity, not the
        // grid's, is what counts from here on.
        DataRow bsLpnStock = checkHelper.checkData(checkLpnRegParams);

        // The client's lpn_qty only has to be present for checkParams. Its value is overwritten,
        // so the upper bound below and the deduction in saveByTsMtrl both use the stored figure.
        params.setNumeric("lpn_qty", bsLpnStock.getNumeric("lpn_qty"));

        // 本次盘点数需大于0
        // is stock_qty>(0)
        BigDecimal stockQty = params.getNumeric("stock_qty"), lpnQty = params.getNumeric("lpn_qty");

        // Together with the next assertion this bounds the count to 0 < stock_qty <= stored
        // lpn_qty: with 10 in stock, 0 and 12 fail, while 4 and 10 pass.
        BusinessAssertion.isTrue(NumberUtils.greater(stockQty, 0), messageHelper.getAsFormat("common.column.value.greater.zero"
                , new Object[]{messageHelper.get("wms.msg.0416") + messageHelper.get("common.colon") + NumberUtils.toStr(stockQty)}));


        // 本次盘点数不能大于LPN数量
        BusinessAssertion.isFalse(NumberUtils.greater(stockQty, lpnQty), messageHelper.getAsFormat("wms.msg.0418", new Object[]{stockQty, lpnQty}));

        DataTable stirMtrlDtTable = params.getObject("ds_lpn_table", DataTable.class);
        DataRow recStirRow = stirMtrlDtTable.get(0);
        // saveByTsMtrl requires lpn_id in params, and this line is where it gets it from.
        params.setString("lpn_id", recStirRow.getString("lpn_id"));
    }

    /**
     * 保存前检查
     */
    public void beforeSave(DataRow params) {
        // LPN合盘录入区域
        if (params.notExistsOrIsNull("storeloc_code")) {
            // Without a location the save is a merge by material, so the material scan runs and
            // needs mtrl_code.
            checkLibraryLpnMergeScan(params);
        } else {
            // A location is present here, so the location scan always takes its full path, never
            // the skip branch.
            checkSingleLpnCountingScanStorelocCode(params);
        }

        // The scan just re-ran, so this list reflects locks, quantities and permissions at save
        // time, not at listing time.
        DataTable lpnStocks = params.getObject("bs_lpn_stock", DataTable.class);
        String lpnId = params.getObject("ds_lpn_table", DataTable.class).get(0).getString("lpn_id");
        // An LPN chosen from the earlier list but no longer meeting the scan filters, e.g. locked
        // meanwhile, is rejected.
        BusinessAssertion.isTrue(lpnStocks.stream().anyMatch(row -> row.getString("lpn_id").equals(lpnId)), messageHelper.get("wms.msg.0428"));

        // lpn合盘明细区域
        checkSingleLpnCounting(params);
    }

    /**
     * 检查当前用户的物料权限和仓库权限
     */
    public void checkPower(DataRow params) {
        // Runs the same LPN lookup and material power check as saveByTsMtrl, but the store power
        // check uses store_code from params, while saveByTsMtrl checks the LPN's own store.
        DataTable dsLpnTable = params.getObject("ds_lpn_table", DataTable.class);

        String orgCode = params.getString("org_code");
        String lpnId = dsLpnTable.get(0).getString("lpn_id");

        // LPN库存
        DataRow checkLpnRegParams = new DataRowImpl();
        checkLpnRegParams.clear();
        checkLpnRegParams.setString("lpn_id", lpnId);
        checkLpnRegParams.setString("org_code", orgCode);
        checkLpnRegParams.setString("model_code", "bs_lpn_stock");
        checkLpnRegParams.setLong("check_type", 1025L);

        DataRow bsLpnStock = checkHelper.checkData(checkLpnRegParams);

        // 判断当前登陆人 是否有该物料权限
        checkLpnRegParams.setObject("aorg_code", bsLpnStock.getString("org_code"));
        checkLpnRegParams.setObject("amtrl_codes", Collections.singletonList(bsLpnStock.getString("mtrl_code")));
        checkLpnRegParams.setObject("auser_code", requestHelper.getUser().getUserCode());
        checkLpnRegParams.setObject("auser_ctl_item", 3);
        bsService.bsCheckMtrlUserPower(checkLpnRegParams);

        // 判断当前用户是否有该仓库仓管员权限
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", orgCode);
        paramsPower.setString("store_code", params.getString("store_code"));
        paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
        bsService.bsCheckUserStorePower(paramsPower);
    }

    /*
    LPN合盘保存
     */
    @MasterTransactional
    public void saveByTsMtrl(DataRow params) {
        // 保存前检查
        beforeSave(params);

        //  不为0字段检查
        checkHelper.checkParams(params, new String[]{"org_code", "lpn_id", "stock_qty"}, 3L);
        // lpn_qty is the stored quantity that checkSingleLpnCounting wrote into params during
        // beforeSave.
        BigDecimal stockQty = params.getNumeric("stock_qty");
        BigDecimal lpnQty = params.getNumeric("lpn_qty");
        String orgCode = params.getString("org_code");
        String lpnId = params.getString("lpn_id");

        // 库存控制 get
        DataRow checkLpnRegParams = new DataRowImpl();
        checkLpnRegParams.clear();
        checkLpnRegParams.setString("lpn_id", lpnId);
        checkLpnRegParams.setString("org_code", orgCode);
        checkLpnRegParams.setString("model_code", "bs_lpn_stock");
        checkLpnRegParams.setLong("check_type", 1025L);

        // This row, read inside the transaction, supplies the old values, location, outer LPN, lot
        // and material for every record written below.
        DataRow bsLpnStock = checkHelper.checkData(checkLpnRegParams);

        // 判断当前登陆人 是否有该物料权限
        checkLpnRegParams.setObject("aorg_code", bsLpnStock.getString("org_code"));
        checkLpnRegParams.setObject("amtrl_codes", Collections.singletonList(bsLpnStock.getString("mtrl_code")));
        checkLpnRegParams.setObject("auser_code", requestHelper.getUser().getUserCode());
        checkLpnRegParams.setObject("auser_ctl_item", 3);
        bsService.bsCheckMtrlUserPower(checkLpnRegParams);

        // 判断当前用户是否有该仓库仓管员权限
        DataRow paramsPower = DataRowImpl.create();
        // Store power is checked against the LPN's own org and store, not against params.
        paramsPower.setString("org_code", bsLpnStock.getString("org_code"));
        paramsPower.setString("store_code", bsLpnStock.getString("store_code"));
        paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
        bsService.bsCheckUserStorePower(paramsPower);

        // 更新库存 lpn_qty=lpn_qty-stock_qty
        String lpn = bsLpnStock.getString("lpn");
        // One row object is reused in turn as the stock update, the pack-relation key and both
        // transaction rows. Each reuse starts with clear, and anything that reads it, such as the
        // log below, must run before the next clear.
        checkLpnRegParams.clear();
        // New quantity is stored minus counted: 10 - 4 leaves 6, and 10 - 10 leaves 0.
        checkLpnRegParams.setNumeric("lpn_qty", NumberUtils.subtract(lpnQty, stockQty));
        BsUtils.setOldColumnCodeAndValueFromRow(checkLpnRegParams, bsLpnStock, "lpn_qty", "loc_stat", "ext_lpn", "qlty_stat", "lpn_lock_type", "lpn_id");
        // Counting the whole quantity uses the LPN up: it is marked is_useup "y" and its location
        // and outer LPN are nulled, e.g. 10 counted out of 10.
        if (NumberUtils.equal(lpnQty, stockQty)) {// 本次选择相等
            checkLpnRegParams.setString("is_useup", "y");
            checkLpnRegParams.setNull("storeloc_code", "ext_lpn");

            BsUtils.setOldColumnCodeAndValueFromRow(checkLpnRegParams, bsLpnStock, "is_useup", "storeloc_code", "ext_lpn");
        }
        masterDaoHelper.updateTable("bs_lpn_stock", checkLpnRegParams);

        // 物料流水
        DataRow bsMtrl = checkHelper.checkData("bs_mtrl", bsLpnStock, 1L);
        String docCode = "";
        // mg_type 2 logs the material code and 3 logs the lot number; any other type leaves
        // doc_code as an empty string.
        if (2 == bsMtrl.getInt("mg_type")) {
            docCode = bsMtrl.getString("mtrl_code");
        } else if (3 == bsMtrl.getInt("mg_type")) {// lot管理
            docCode = bsLpnStock.getString("lotno");
        }

        // ls_log
        DataRow logRow = DataRowImpl.create();
        logRow.setString("log_type", "m");
        // The log stores the stock update row as JSON bytes, which is why it is written before
        // that row is cleared below.
        logRow.setObject("log_data", CoreUtils.objectToJsonBytes(checkLpnRegParams));
        logRow.setString("doc_code", docCode);
        masterDaoHelper.insertImsLog(logRow);

        //  如果quantity=0则解除包装关系bs_pack_relation for mpack_lpn
        checkLpnRegParams.clear();
        checkLpnRegParams.setString("ext_lpn", bsLpnStock.getString("ext_lpn"));
        checkLpnRegParams.setString("org_code", orgCode);
        // ext_lpn comes from the row read before the update, because the update has just nulled it
        // in the table. The pack relation is removed only when the LPN is fully consumed and had
        // an outer LPN.
        if (bsLpnStock.existsAndNotNull("ext_lpn") && NumberUtils.equal(lpnQty, stockQty)) {
            bsLpnCommonService.deletePackRelationForMp(checkLpnRegParams);
        }

        // 提交记录交易流水
        /*bs_mtrl_tran：trx_type，按单据类型，trx_code,org_code,opt_src_type=59*/
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", orgCode);
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        // Each save draws a new transaction code from the BS_TRX_CODE rule, so the single
        // transaction line below uses trx_seq 1.
        String aTrxCode = bsService.createCode(codeParams);


        // 插入交易流水
        checkLpnRegParams.clear();
        // tran_inc comes from its own sequence. opt_src_type 59 and io_type 2 are repeated in the
        // location transaction, so both records carry the same source and direction.
        checkLpnRegParams.setLong("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        checkLpnRegParams.setString("org_code", orgCode);
        checkLpnRegParams.setString("trx_code", aTrxCode);
        checkLpnRegParams.setLong("trx_seq", 1L);
        checkLpnRegParams.setInt("ref_trx_seq", 0);
        checkLpnRegParams.setString("trx_type", "WMS0013");// 无源码盲盘作业
        checkLpnRegParams.setDate("trx_date", masterDaoHelper.getServerDateTime());
        checkLpnRegParams.setString("trx_by", requestHelper.getUser().getUserCode());
        checkLpnRegParams.setInt("opt_src_type", 59);
        checkLpnRegParams.setNumeric("trx_qty", stockQty);
        checkLpnRegParams.setInt("io_type", 2);
        checkLpnRegParams.setString("lpn_id", bsLpnStock.getString("lpn_id"));
        checkLpnRegParams.setString("lpn", lpn);
        checkLpnRegParams.setString("mtrl_code", bsLpnStock.getString("mtrl_code"));
        checkLpnRegParams.setString("store_code", bsLpnStock.getString("store_code"));
        checkLpnRegParams.setString("erp_lotno", bsLpnStock.getString("erp_lotno"));
        checkLpnRegParams.setString("sku_code", bsLpnStock.getString("sku_code"));
        checkLpnRegParams.setString("is_vmtran", "n");
        masterDaoHelper.insertTable("bs_mtrl_tran", checkLpnRegParams);


        // The test reads the pre-update row, so an LPN that was fully counted still gets a
        // location transaction for the location it has just lost.
        if (bsLpnStock.existsAndNotNull("storeloc_code")) {
            // 储位交易流水

            checkLpnRegParams.clear();
            checkLpnRegParams.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
            checkLpnRegParams.setString("org_code", orgCode);
            checkLpnRegParams.setDate("trx_date", masterDaoHelper.getServerDateTime());
            checkLpnRegParams.setString("trx_by", requestHelper.getUser().getUserCode());
            checkLpnRegParams.setInt("opt_src_type", 59);
            checkLpnRegParams.setNumeric("trx_qty", stockQty);
            checkLpnRegParams.setInt("io_type", 2);
            checkLpnRegParams.setString("lpn_id", bsLpnStock.getString("lpn_id"));
            checkLpnRegParams.setString("lpn", lpn);
            checkLpnRegParams.setString("mtrl_code", bsLpnStock.getString("mtrl_code"));
            checkLpnRegParams.setString("store_code", bsLpnStock.getString("store_code"));
            checkLpnRegParams.setString("storeloc_code", bsLpnStock.getString("storeloc_code"));
            masterDaoHelper.insertTable("bs_storeloc_tran", checkLpnRegParams);
        }

        // 业务日志

        BsLogDto bsLogDto = new BsLogDto();
        // The business log carries event EVT_WMS00050 with the LPN, material and quantities after
        // and before the count.
        bsLogDto.getBody().setString("org_code", orgCode);
        bsLogDto.getBody().setString("evt_code", "EVT_WMS00050");

        bsLogDto.getBody().setString("lpn", lpn);
        bsLogDto.getBody().setString("lpn_id", bsLpnStock.getString("lpn_id"));
        bsLogDto.getBody().setString("mtrl_code", bsLpnStock.getString("mtrl_code"));
        // Example: stored 10 and counted 4 give lpn_qty 6 and lpn_qty_bf 10.
        bsLogDto.getBody().setObject("lpn_qty", NumberUtils.subtract(lpnQty, stockQty));
        bsLogDto.getBody().setObject("lpn_qty_bf", bsLpnStock.getNumeric("lpn_qty"));

        // 商品库存
        DataRow otherRow = bsLogDto.add("bs_lpn_stock");

        otherRow.setObject("old_lpn_qty", bsLpnStock.getNumeric("lpn_qty"));
        otherRow.setObject("lpn_qty", NumberUtils.subtract(lpnQty, stockQty));
        // Mirrors the use-up branch of the stock update, so the log shows old and new location,
        // outer LPN and is_useup.
        if (NumberUtils.equal(lpnQty, stockQty)) {// 清空lpn
            otherRow.setNull("storeloc_code");
            otherRow.setObject("old_storeloc_code", bsLpnStock.getObject("storeloc_code"));
            otherRow.setNull("ext_lpn");
            otherRow.setObject("old_ext_lpn", bsLpnStock.getObject("ext_lpn"));
            otherRow.setObject("is_useup", "y");
            otherRow.setObject("old_is_useup", bsLpnStock.getObject("is_useup"));
        }

        // The location and store go under separate keys, which leaves params' own store_code and
        // storeloc_code unchanged; lightsOut reads them later.
        if (bsLpnStock.existsAndNotNull("storeloc_code")) {// 标记需要关灯的储位
            params.setString("lights_out", "y");
            params.setString("__storeloc_code__", bsLpnStock.getString("storeloc_code"));
            params.setString("__store_code__", bsLpnStock.getString("store_code"));
        }

        // The business log is written last, after every table write of the transaction.
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * 关灯
     */
    public void lightsOut(DataRow params) {
        // Does nothing unless saveByTsMtrl set the flag; the location comes from the keys it
        // stored, and org_code from params.
        if (params.exists("lights_out")) {
            // 判断是否是自动化仓库
            String getBsSwhDmd = "select c.swh_dmd_type  from bs_storeloc a\nleft join bs_swh_dev b on a.swh_dev_code =b.swh_dev_code \nleft join bs_swh_dmd c on b.swh_dmd_code =c.swh_dmd_code \nwhere a.org_code =:org_code and a.storeloc_code=:storeloc_code and a.store_code =:store_code";
            DataRow row = new DataRowImpl();

            row.setString("storeloc_code", params.getString("__storeloc_code__"));
            row.setString("store_code", params.getString("__store_code__"));
            row.setString("org_code", params.getString("org_code"));
            // 关灯
            DataRow swhDmdType = masterDaoHelper.selectOne(getBsSwhDmd, row);
            // No row means the location was not found, so nothing is switched off; only
            // swh_dmd_type 1 triggers the light-off call.
            if (null != swhDmdType) {
                if (1 == swhDmdType.getInt("swh_dmd_type"))
                    wmsSwhDevApiService.lightOffShelfStorelocOne(row);
            }
            // The flag is removed whether or not a light was switched off, so a second call with
            // the same params does nothing.
            params.remove("lights_out");
        }
    }
}
