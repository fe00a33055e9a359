/*
 * Consumes stock LPNs of a disassembly document's product, step by step, and books them out. The
 * check methods each re-read the wms_disassy row and write results back into the shared params
 * row. The next_action values they write name the step that follows. checkDisassyQty must run
 * before savaData on the same params, because it stores the usable LPN table, the document row and
 * mg_type there. savaData spends the requested quantity across those LPNs, splitting one when it
 * holds more than is still needed, and save books each LPN out, writes queue, transaction,
 * location and log records, and moves quantity from uncmp_qty to cmp_qty.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stateless service apart from the injected collaborators; every method takes a DataRow of request
 * values and either throws BusinessException or writes its results back into that same row.
 */
public class WmsDisassyByMtrlService extends BaseService {

    /**
     * Used for the store and material permission checks, transaction code generation and the LPN
     * event log written in save.
     */
    @Autowired
    private BsService bsService;

    /**
     * Used only by splitByMtrl to cut a partial quantity off an LPN.
     */
    @Autowired
    private WmsInStorePartByLpnService wmsInStorePartByLpnService;

    /**
     * Supplies per-LPN lock information, so checkDisassyQty can drop locked LPNs from the usable
     * set.
     */
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    /**
     * Called once at the end of savaData with the list of consumed LPNs.
     */
    @Autowired
    private WmsDisassyService wmsDisassyService;

    /**
     * Validates a scanned document against a store and fills params with display values: lot
     * number, product code, name and description, the completed/uncompleted text and the SKU.
     */
    public void checkDoc(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "disassy_code"}, 3);
        DataRow storeParams = new DataRowImpl();
        storeParams.setString("org_code", params.getString("org_code"));
        storeParams.setString("store_code", params.getString("store_code"));
        storeParams.setString("model_code", "bs_store");
        storeParams.setLong("check_type", 9);
        checkHelper.checkData(storeParams);


        DataRow disassyParams = new DataRowImpl();
        disassyParams.setString("org_code", params.getString("org_code"));
        disassyParams.setString("disassy_code", params.getString("disassy_code"));
        disassyParams.setString("model_code", "wms_disassy");
        disassyParams.setLong("check_type", 1);
        DataRow disassyRow = checkHelper.checkData(disassyParams);
        // Only documents whose disassy_audit_stat is 2 may be worked on; any other value is
        // rejected.
        if (disassyRow.getInt("disassy_audit_stat") != 2) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(disassyRow, "disassy_code", "disassy_audit_stat"));
        }
        // A disassy_stat of 3 is the value save writes once uncmp_qty reaches zero, so a document
        // already in that state is rejected here.
        if (disassyRow.getInt("disassy_stat") == 3) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(disassyRow, "disassy_code", "disassy_stat"));
        }
        // Nothing left to disassemble; without this check the later quantity steps would compute a
        // maximum of zero.
        if (NumberUtils.equal(disassyRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(disassyRow, "disassy_code", "uncmp_qty"));
        }
        DataRow mtrlParams = new DataRowImpl();
        mtrlParams.setString("org_code", disassyRow.getString("org_code"));
        mtrlParams.setString("mtrl_code", disassyRow.getString("prod_code"));
        mtrlParams.setString("model_code", "bs_mtrl");
        mtrlParams.setLong("check_type", 9);
        DataRow mtrlRow = checkHelper.checkData(mtrlParams);
        // Products whose mg_type is 1 are refused for this flow; checkStoreloc and checkProdCode
        // only branch on 3 versus any other value.
        if (mtrlRow.getInt("mg_type") == 1) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(mtrlRow, "mtrl_code", "mg_type"));
        }
        // Looks for at least one LPN of the document's product in the scanned store with positive
        // quantity, qlty_stat not 1, loc_stat 1, lpn_lock_type 0 and is_rc 'n'. A lot on the
        // document must match, and the SKU must match or be null on both sides.
        String sql = "select 1 from wms_disassy d \n" +
                "inner join bs_lpn_stock s on s.mtrl_code =d.prod_code and s.org_code =d.org_code\n" +
                "where d.disassy_code=:disassy_code\n" +
                "and d.org_code=:org_code\n" +
                "and (d.lotno is null or d.lotno=s.lotno)\n" +
                "and (d.sku_code is null and s.sku_code is null or d.sku_code=s.sku_code)\n" +
                "and s.store_code =:store_code  \n" +
                "and s.lpn_qty >0 and s.qlty_stat!=1\n" +
                "and s.loc_stat=1 and s.lpn_lock_type=0 and s.is_rc='n'\n";
        // params itself supplies the disassy_code, org_code and store_code bind values, so those
        // keys must be present and named exactly as in the SQL.
        Boolean hasData = masterDaoHelper.hasData(sql, params);
        BusinessAssertion.isTrue(hasData, messageHelper.getAsFormat("wms.msg.2617",
                new Object[]{params.getString("disassy_code"), disassyRow.getString("prod_code"),
                        params.getString("store_code")}));
        params.setString("lotno", disassyRow.getString("lotno"));
        params.setString("prod_code", mtrlRow.getString("mtrl_code"));
        params.setString("prod_name", mtrlRow.getString("mtrl_name"));
        params.setString("prod_desc", mtrlRow.getString("mtrl_desc"));
        // Built by string concatenation, so cmp_qty 2 and uncmp_qty 8 give "2/8"; savaData
        // rebuilds the same text after saving.
        params.setString("cmp_qty_and_uncmp_qty", disassyRow.getString("cmp_qty") + "/" + disassyRow.getString("uncmp_qty"));
        params.setString("sku_code", disassyRow.getString("sku_code"));
    }

    /**
     * Validates a scanned storage location and sets next_action_af_storeloc to scan_prod_code,
     * scan_lotno or input_disassy_qty, depending on what stock sits there.
     */
    public void checkStoreloc(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "disassy_code", "storeloc_code"}, 3);
        DataRow storeParams = new DataRowImpl();
        storeParams.setString("org_code", params.getString("org_code"));
        storeParams.setString("store_code", params.getString("store_code"));
        storeParams.setString("model_code", "bs_store");
        storeParams.setLong("check_type", 9);
        checkHelper.checkData(storeParams);
        DataRow disassyParams = new DataRowImpl();
        disassyParams.setString("org_code", params.getString("org_code"));
        disassyParams.setString("disassy_code", params.getString("disassy_code"));
        disassyParams.setString("model_code", "wms_disassy");
        disassyParams.setLong("check_type", 1);
        DataRow disassyRow = checkHelper.checkData(disassyParams);
        // checkData with flag 0 returns null for an unknown location instead of throwing, which is
        // why the null test follows.
        DataRow storelocInfo = checkHelper.checkData("bs_storeloc", params, 0);
        BusinessAssertion.isFalse(storelocInfo == null, checkHelper.getColumnUndefinedMsg(params, new String[]{"org_code", "store_code", "storeloc_code"}));
        // is_valid is read only after the null test above, so the order of these two assertions
        // matters.
        BusinessAssertion.isFalse("n".equals(storelocInfo.getString("is_valid")), checkHelper.getColumnNotEnableMsg(params, new String[]{"org_code", "store_code", "storeloc_code"}));

        // The location must belong to the same store as the document, not merely to the store
        // passed in params.
        if (!storelocInfo.getString("store_code").equals(disassyRow.getString("store_code"))) {
            String msg = messageHelper.getAsFormat("wms.msg.2605", new Object[]{storelocInfo.getString("storeloc_code"), storelocInfo.getString("store_code"), disassyRow.getString("store_code")});
            throw new BusinessException(msg);
        }
        // Grouping by mtrl_code and mg_type gives one row per distinct material and mg_type pair
        // with positive located stock, so the row count below tells whether the location holds
        // more than one material.
        String storelocSql = "select s.mtrl_code,m.mg_type  from bs_lpn_stock s \n" +
                "join bs_mtrl m on m.mtrl_code =s.mtrl_code and m.org_code =s.org_code \n" +
                "where s.storeloc_code =:storeloc_code\n" +
                "and s.store_code =:store_code \n" +
                "and s.org_code =:org_code\n" +
                "and s.loc_stat =1 and s.lpn_qty >0 \n" +
                "group by s.mtrl_code ,m.mg_type ";

        DataRow storelocMtrlParams = new DataRowImpl();
        storelocMtrlParams.setObject("org_code", params.getString("org_code"));
        storelocMtrlParams.setObject("store_code", params.getString("store_code"));
        storelocMtrlParams.setObject("storeloc_code", params.getString("storeloc_code"));
        DataTable storelocMtrlList = masterDaoHelper.select(storelocSql, storelocMtrlParams);
        // An empty location cannot supply anything, so it is rejected before the stricter LPN
        // query runs.
        if (storelocMtrlList.isEmpty()) {
            String msg = messageHelper.getAsFormat("wms.msg.2271", new Object[]{storelocInfo.getString("storeloc_code")});
            throw new BusinessException(msg);
        }

        // Finds usable LPNs of the document's product at this location. Unlike checkDoc, a null
        // SKU on the document accepts any stock SKU here, and a null lot accepts any lot.
        String lpnSql = "select s.* from wms_disassy d \n" +
                "inner join bs_lpn_stock s on s.mtrl_code =d.prod_code and s.org_code =d.org_code\n" +
                "where d.disassy_code=:disassy_code\n" +
                "and d.org_code=:org_code\n" +
                "and (d.lotno is null or d.lotno=s.lotno)\n" +
                "and (d.sku_code is null or d.sku_code=s.sku_code)\n" +
                "and s.storeloc_code =:storeloc_code  \n" +
                "and s.lpn_qty >0 and s.qlty_stat !=1\n" +
                "and s.loc_stat=1 and s.lpn_lock_type=0 and s.is_rc='n'\n";
        DataRow lpnParams = new DataRowImpl();
        lpnParams.setObject("org_code", params.getString("org_code"));
        lpnParams.setObject("disassy_code", params.getString("disassy_code"));
        lpnParams.setObject("storeloc_code", params.getString("storeloc_code"));
        DataTable storelocLpnList = masterDaoHelper.select(lpnSql, lpnParams);
        // Stock may exist at the location yet fail the product, lot, quality or lock rules, which
        // gives this separate message.
        if (storelocLpnList.isEmpty()) {
            String msg = messageHelper.getAsFormat("wms.msg.2606", new Object[]{storelocInfo.getString("storeloc_code")});
            throw new BusinessException(msg);
        }
        // 物料大于1 就放scan_prod_code  1、就根据mtrl_code找出mg_type 1,2=input_disassy_qty,3=scan_lotno
        if (storelocMtrlList.size() > 1) {
            params.setString("next_action_af_storeloc", "scan_prod_code");

        } else {
            // Exactly one material is present, so its mg_type alone decides the next step, the
            // same rule checkProdCode applies.
            DataRow storeMtrlRow = storelocMtrlList.get(0);
            if (storeMtrlRow.getInt("mg_type") == 3) {
                params.setString("next_action_af_storeloc", "scan_lotno");
            } else {
                params.setString("next_action_af_storeloc", "input_disassy_qty");
            }
        }
    }

    /**
     * Confirms that a scanned product code matches the document's product, then picks the next
     * step from the material's mg_type.
     */
    public void checkProdCode(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "disassy_code", "prod_code"}, 3);

        DataRow disassyParams = new DataRowImpl();
        disassyParams.setString("org_code", params.getString("org_code"));
        disassyParams.setString("disassy_code", params.getString("disassy_code"));
        disassyParams.setString("model_code", "wms_disassy");
        disassyParams.setLong("check_type", 1);
        DataRow disassyRow = checkHelper.checkData(disassyParams);
        // The comparison uses scan_prod_code, not the prod_code key listed in checkParams, so the
        // scanned value must arrive under scan_prod_code.
        if (!params.getString("scan_prod_code").equals(disassyRow.getString("prod_code"))) {
            String msg = messageHelper.getAsFormat("wms.msg.2607", new Object[]{params.getString("scan_prod_code"),
                    disassyRow.getString("disassy_code"), disassyRow.getString("prod_code")});
            throw new BusinessException(msg);
        }
        DataRow mtrlParams = new DataRowImpl();
        mtrlParams.setString("org_code", disassyRow.getString("org_code"));
        mtrlParams.setString("mtrl_code", disassyRow.getString("prod_code"));
        mtrlParams.setString("model_code", "bs_mtrl");
        mtrlParams.setLong("check_type", 9);
        DataRow mtrlRow = checkHelper.checkData(mtrlParams);
        // mg_type 3 needs a lot scan before the quantity; every other value goes straight to
        // quantity entry.
        if (mtrlRow.getInt("mg_type") == 3) {
            params.setString("next_action_af_prod", "scan_lotno");
        } else {
            params.setString("next_action_af_prod", "input_disassy_qty");
        }
    }

    /**
     * Checks a scanned lot number against the document and against available stock.
     */
    public void checkLotno(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "disassy_code", "scan_lotno"}, 3);

        DataRow disassyParams = new DataRowImpl();
        disassyParams.setString("org_code", params.getString("org_code"));
        disassyParams.setString("disassy_code", params.getString("disassy_code"));
        disassyParams.setString("model_code", "wms_disassy");
        disassyParams.setLong("check_type", 1);
        DataRow disassyRow = checkHelper.checkData(disassyParams);
        // The match is enforced only when the document has a lot; a document without one accepts
        // any scanned lot that has stock.
        if (disassyRow.existsAndNotEmpty("lotno") && !params.getString("scan_lotno").equals(disassyRow.getString("lotno"))) {
            String msg = messageHelper.getAsFormat("wms.msg.2609", new Object[]{params.getString("scan_lotno"),
                    params.getString("disassy_code"), disassyRow.getString("lotno")});
            throw new BusinessException(msg);
        }
        // Because params carries scan_lotno, selectLpnStock adds a lot filter; a storeloc_code in
        // params also narrows the search to that location.
        DataTable lpnStockList = selectLpnStock(params, disassyRow);
        if (lpnStockList.isEmpty()) {
            String msg = messageHelper.getAsFormat("wms.msg.2610", new Object[]{params.getString("scan_lotno")});
            throw new BusinessException(msg);
        }
        // Copies the document's lot, not the scanned one, so when the document has no lot this
        // writes its empty value.
        params.setString("lotno", disassyRow.getString("lotno"));
    }

    /**
     * Builds the usable-stock query for the document's product and store, adding location, SKU and
     * lot filters only when the corresponding values are present.
     */
    private DataTable selectLpnStock(DataRow params, DataRow disassyRow) {
        // Base filters are qlty_stat not 1, loc_stat 1, positive lpn_qty, lpn_lock_type 0 and
        // is_rc 'n'; each appended clause ends with a newline so the next one can follow.
        String lpnStoclSql = "select s.* from bs_lpn_stock s \n" +
                "where s.org_code =:org_code\n" +
                "and s.store_code =:store_code\n" +
                "and s.mtrl_code =:mtrl_code\n" +
                "and s.qlty_stat <> 1 and s.loc_stat=1 and s.lpn_qty >0\n" +
                "and s.lpn_lock_type=0 and s.is_rc='n'\n";
        DataRow lpnParams = new DataRowImpl();
        lpnParams.setString("org_code", params.getString("org_code"));
        // Store and material come from the document row, so a store_code in params does not affect
        // which stock is found.
        lpnParams.setString("store_code", disassyRow.getString("store_code"));
        lpnParams.setString("mtrl_code", disassyRow.getString("prod_code"));
        // Location comes from params, so a flow that skipped the location scan searches the whole
        // store.
        if (params.existsAndNotEmpty("storeloc_code")) {
            lpnStoclSql = lpnStoclSql + "and s.storeloc_code =:storeloc_code\n";
            lpnParams.setString("storeloc_code", params.getString("storeloc_code"));
        }
        // SKU is filtered only when the document names one; otherwise stock of any SKU qualifies.
        if (disassyRow.existsAndNotEmpty("sku_code")) {
            lpnStoclSql = lpnStoclSql + "and s.sku_code  =:sku_code\n";
            lpnParams.setString("sku_code", disassyRow.getString("sku_code"));
        }
        // The bind name is lotno but the value is the scanned lot, not the document's lot.
        if (params.existsAndNotEmpty("scan_lotno")) {
            lpnStoclSql = lpnStoclSql + "and s.lotno =:lotno\n";
            lpnParams.setString("lotno", params.getString("scan_lotno"));
        }
        DataTable lpnList = masterDaoHelper.select(lpnStoclSql, lpnParams);
        return lpnList;
    }

    /**
     * Validates the entered quantity against permissions, lock state and available stock, then
     * stores everything savaData needs into params.
     */
    public void checkDisassyQty(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "disassy_code", "disassy_qty"}, 3);
        BigDecimal disassyQty = params.getNumeric("disassy_qty");
        // Zero and negative values are both rejected, for example 0 or -1.
        if (NumberUtils.lessEqual(disassyQty, BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero",
                    new Object[]{messageHelper.get("column.disassy_qty") + messageHelper.get("common.colon") + NumberUtils.toStr(disassyQty)}));
        }
        // The store used for the permission check comes from params, not from the document row.
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", params.getString("org_code"));
        paramsPower.setString("store_code", params.getString("store_code"));
        paramsPower.setString("user_code", requestHelper.getUser().getUserCode());
        bsService.bsCheckUserStorePower(paramsPower);


        DataRow disassyParams = new DataRowImpl();
        disassyParams.setString("org_code", params.getString("org_code"));
        disassyParams.setString("disassy_code", params.getString("disassy_code"));
        disassyParams.setString("model_code", "wms_disassy");
        disassyParams.setLong("check_type", 1);
        DataRow disassyRow = checkHelper.checkData(disassyParams);

        // The material check uses the a-prefixed keys and a singleton list holding only the
        // document's product.
        DataRow mtrlPower = DataRowImpl.create();
        mtrlPower.setString("aorg_code", params.getString("org_code"));
        mtrlPower.setString("auser_code", requestHelper.getUser().getUserCode());
        mtrlPower.setObject("amtrl_codes", Collections.singletonList(disassyRow.getString("prod_code")));
        mtrlPower.setInt("auser_ctl_item", 2);
        bsService.bsCheckMtrlUserPower(mtrlPower);

        //获取所有可以拆解的条码
        DataTable lpnStockList = selectLpnStock(params, disassyRow);
        // No usable stock at all, checked before any lock lookups are made.
        if (lpnStockList.isEmpty()) {
            String msg = messageHelper.getAsFormat("wms.msg.2611", new Object[]{disassyRow.getString("prod_code")});
            throw new BusinessException(msg);
        }

        // Collects the LPNs that are not locked; tsCode keeps the ts_code of the last locked LPN
        // seen, so it can be shown when all are locked.
        DataTable lpnStockTable = new DataTable();
        String tsCode = "";
        for (DataRowImpl row : (List<DataRowImpl>) (List) lpnStockList.getRows()) {
            DataRow isLockParams = new DataRowImpl();
            isLockParams.setString("aorg_code", params.getString("org_code"));
            isLockParams.setString("alpn_id", row.getString("lpn_id"));
            isLockParams.setString("astore_code", disassyRow.getString("store_code"));
            DataRow checkResult = wmsTsHdCustomService.getLpnLockInfo(isLockParams);
            // An LPN counts as locked only when is_lock is present and exactly "y"; a missing or
            // other value keeps the LPN.
            if (checkResult.existsAndNotEmpty("is_lock") && "y".equals(checkResult.getString("is_lock"))) {
                tsCode = checkResult.getString("ts_code");
                continue;
            }
            lpnStockTable.add(row);
        }
        // Every candidate was locked; the message quotes the product and the last lock's ts_code.
        if (lpnStockTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2620", new Object[]{disassyRow.getString("prod_code"), tsCode}));
        }
        //获取所有可以拆解的数量
        BigDecimal totalLpnQty = lpnStockTable.stream().filter(x -> NumberUtils.greater(x.getNumeric("lpn_qty"), BigDecimal.ZERO)).map(o -> o.getNumeric("lpn_qty")).reduce(BigDecimal.ZERO, BigDecimal::add);
        // The maximum is the smaller of the unlocked stock total and uncmp_qty. For example, a
        // total of 12 and uncmp_qty 8 give 8, while a total of 6 and uncmp_qty 8 give 6; when they
        // are equal, the else branch gives the same number.
        BigDecimal maxCanDisassyQty = BigDecimal.ZERO;
        if (NumberUtils.greater(totalLpnQty, disassyRow.getNumeric("uncmp_qty"))) {
            maxCanDisassyQty = disassyRow.getNumeric("uncmp_qty");
        } else {
            maxCanDisassyQty = totalLpnQty;
        }

        // The message depends on which limit applied: when the maximum equals uncmp_qty the
        // document's remainder is the limit (2612), otherwise the stock is (2613).
        if (NumberUtils.greater(disassyQty, maxCanDisassyQty)) {
            if (NumberUtils.equal(maxCanDisassyQty, disassyRow.getNumeric("uncmp_qty"))) {
                String msg = messageHelper.getAsFormat("wms.msg.2612", new Object[]{disassyQty, maxCanDisassyQty});
                throw new BusinessException(msg);
            }
            String msg = messageHelper.getAsFormat("wms.msg.2613", new Object[]{disassyQty, maxCanDisassyQty});
            throw new BusinessException(msg);
        }
        DataRow mtrlParams = new DataRowImpl();
        mtrlParams.setString("org_code", disassyRow.getString("org_code"));
        mtrlParams.setString("mtrl_code", disassyRow.getString("prod_code"));
        mtrlParams.setString("model_code", "bs_mtrl");
        mtrlParams.setLong("check_type", 9);
        DataRow mtrlRow = checkHelper.checkData(mtrlParams);
        // These keys, together with disassy_qty and mg_type, are read by savaData, and the
        // lpn_stock_List key must keep this exact case.
        params.setObject("lpn_stock_List", lpnStockTable);
        params.setObject("disassy_row", disassyRow);
        params.setObject("max_disassy_qty", maxCanDisassyQty);
        params.setObject("mg_type", mtrlRow.getInt("mg_type"));
    }

    /**
     * Books out the entered quantity in one master transaction, so a failure in any LPN's save
     * rolls back all the LPNs written before it.
     */
    @MasterTransactional
    public void savaData(DataRow params) {
        // Reads the objects checkDisassyQty left in params; calling this without that step leaves
        // lpnStockList null.
        DataTable lpnStockList = params.getObject("lpn_stock_List", DataTable.class);
        DataRow disassyRow = params.getObject("disassy_row", DataRow.class);
        BigDecimal disassyQty = params.getNumeric("disassy_qty");

        // Collects every LPN actually consumed, or the split-off LPN, for the final
        // createDisassyLpn call.
        DataTable lpnList = new DataTable();
        for (int i = 0; i < lpnStockList.size(); i++) {
            DataRow lpnRow = lpnStockList.get(i);
            // LPNs are used in the order the stock query returned them; disassyQty tracks what is
            // still needed. For example, with LPNs of 5 and 3 and a request of 7, the first is
            // consumed whole, leaving 2, and the second is split.
            if (NumberUtils.greater(lpnRow.getNumeric("lpn_qty"), disassyQty)) {
                //LPN拆分
                lpnRow.setInt("mg_type", params.getInt("mg_type"));
                // The split needs mg_type, and the stock rows do not carry it, so it is copied
                // from params onto the row first.
                String newLpnId = splitByMtrl(lpnRow, disassyQty);

                DataRow newLpnParams = new DataRowImpl();
                newLpnParams.setString("lpn_id", newLpnId);
                newLpnParams.setLong("check_type", 1);
                newLpnParams.setString("model_code", "bs_lpn_stock");
                // Reloads the new LPN so that save books out that LPN with its own id, lpn and
                // lpn_qty rather than the original one.
                DataRow newLpnRow = checkHelper.checkData(newLpnParams);
                save(newLpnRow, disassyRow);
                lpnList.add((DataRowImpl) newLpnRow);
                // The remainder has been met, so the loop stops and the original LPN keeps the
                // rest of its stock.
                break;
            }
            // An exact match consumes the whole LPN without splitting and ends the loop.
            if (NumberUtils.equal(lpnRow.getNumeric("lpn_qty"), disassyQty)) {
                save(lpnRow, disassyRow);
                lpnList.add((DataRowImpl) lpnRow);
                break;
            }
            // Smaller LPNs are consumed whole and their quantity is taken off what is still
            // needed, for example 7 - 5 = 2.
            disassyQty = NumberUtils.subtract(disassyQty, lpnRow.getNumeric("lpn_qty"));
            save(lpnRow, disassyRow);
            lpnList.add((DataRowImpl) lpnRow);
        }
        DataRow disassyParams = new DataRowImpl();
        disassyParams.setString("org_code", params.getString("org_code"));
        disassyParams.setString("disassy_code", params.getString("disassy_code"));
        disassyParams.setString("model_code", "wms_disassy");
        disassyParams.setLong("check_type", 1);
        // Re-read after the saves, because each save has already changed cmp_qty and uncmp_qty in
        // the database.
        DataRow disassyRowTwo = checkHelper.checkData(disassyParams);
        params.setString("cmp_qty_and_uncmp_qty", disassyRowTwo.getString("cmp_qty") + "/" + disassyRowTwo.getString("uncmp_qty"));
        // doc_is_comp is set only on completion; otherwise the key is left unset rather than set
        // to "n".
        if (NumberUtils.equal(disassyRowTwo.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
            params.setString("doc_is_comp", "y");
        }
        // Runs inside the same transaction, after every LPN has been booked out, with the consumed
        // LPN rows.
        DataRow createLpnParams = new DataRowImpl();
        createLpnParams.setObject("org_code", params.getString("org_code"));
        createLpnParams.setObject("disassy_code", params.getString("disassy_code"));
        createLpnParams.setObject("prod_lpn_list", lpnList);
        wmsDisassyService.createDisassyLpn(createLpnParams);
    }


    /**
     * Splits disassyQty off an LPN through the shared split service and returns the id of the new
     * LPN.
     */
    protected String splitByMtrl(DataRow lpnRow, BigDecimal disassyQty) {
        DataRow splitParams = DataRowImpl.create();
        splitParams.setString("aorg_code", lpnRow.getString("org_code"));
        splitParams.setString("alpn_id", lpnRow.getString("lpn_id"));
        splitParams.setNumeric("aold_lpn_qty", lpnRow.getNumeric("lpn_qty"));
        splitParams.setNumeric("asplit_qty", disassyQty);
        // Uses the same opt_src_type, 517, that save writes on its queue, material and location
        // records.
        splitParams.setInt("aopt_src_type", 517);
        splitParams.setInt("amg_type", lpnRow.getInt("mg_type"));
        return wmsInStorePartByLpnService.saveByMtrlThird(splitParams);
    }


    /**
     * Books one LPN out in full for the document and moves its quantity from uncmp_qty to cmp_qty.
     */
    private void save(DataRow lpnRow, DataRow disassyRow) {

        DataRow disassyParams = new DataRowImpl();
        disassyParams.setString("org_code", disassyRow.getString("org_code"));
        disassyParams.setString("disassy_code", disassyRow.getString("disassy_code"));
        disassyParams.setString("model_code", "wms_disassy");
        disassyParams.setLong("check_type", 1);
        // The passed row is replaced by a fresh read, so each call within one savaData sees the
        // quantities the previous call wrote; otherwise uncmp_qty would be reduced from a stale
        // value.
        disassyRow = checkHelper.checkData(disassyParams);

        // Links the LPN to the document with its full quantity; is_created_mtrl starts as "n".
        DataRow insertDisassyProdLpnRow = new DataRowImpl();
        insertDisassyProdLpnRow.setObject("disassy_prod_lpn_id", uuidHelper.next());
        insertDisassyProdLpnRow.setObject("org_code", disassyRow.getString("org_code"));
        insertDisassyProdLpnRow.setObject("disassy_code", disassyRow.getString("disassy_code"));
        insertDisassyProdLpnRow.setObject("lpn_id", lpnRow.getString("lpn_id"));
        insertDisassyProdLpnRow.setObject("lpn", lpnRow.getString("lpn"));
        insertDisassyProdLpnRow.setObject("qty", lpnRow.getNumeric("lpn_qty"));
        insertDisassyProdLpnRow.setObject("is_created_mtrl", "n");
        masterDaoHelper.insertTable("wms_disassy_prod_lpn", insertDisassyProdLpnRow);

        // Empties the stock row: quantity 0, loc_stat 2 and no location. The old_ entries carry
        // the values read from lpnRow.
        DataRow param = DataRowImpl.create();
        param.setObject("lpn_qty", BigDecimal.ZERO);
        param.setObject("loc_stat", 2);
        param.setObject("storeloc_code", null);
        param.setObject("old_lpn_id", lpnRow.getObject("lpn_id"));
        param.setObject("old_lpn_qty", lpnRow.getObject("lpn_qty"));
        param.setObject("old_loc_stat", lpnRow.getObject("loc_stat"));
        param.setObject("old_storeloc_code", lpnRow.getObject("storeloc_code"));
        masterDaoHelper.updateTable("bs_lpn_stock", param);


        //第一步队列初始化
        DataRow insertQueueRow = DataRowImpl.create();
        // A new transaction code from the BS_TRX_CODE rule is shared by the queue row and the
        // material transaction row below, each with trx_seq 1.
        DataRow codeParams = DataRowImpl.create();
        codeParams.setString("org_code", disassyRow.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        String trxCode = bsService.createCode(codeParams);
        insertQueueRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
        insertQueueRow.setObject("org_code", disassyRow.getString("org_code"));
        insertQueueRow.setObject("trx_code", trxCode);
        insertQueueRow.setObject("trx_seq", 1);
        insertQueueRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        insertQueueRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        insertQueueRow.setObject("trx_type", "MAS0017");
        insertQueueRow.setObject("mtrl_code", disassyRow.getString("prod_code"));
        insertQueueRow.setObject("store_code", disassyRow.getString("store_code"));
        insertQueueRow.setObject("quantity", lpnRow.getNumeric("lpn_qty"));
        insertQueueRow.setObject("erp_lotno", lpnRow.getObject("erp_lotno"));
        insertQueueRow.setObject("sku_code", lpnRow.getObject("sku_code"));
        insertQueueRow.setObject("ref_trx_code", disassyRow.getString("disassy_code"));
        insertQueueRow.setObject("opt_src_type", 517);
        insertQueueRow.setObject("o_inf_type", 1);
        insertQueueRow.setObject("merge_qty", BigDecimal.ZERO);
        // The queue entry starts with trx_post "n", post_num 0 and merge_qty 0.
        insertQueueRow.setObject("trx_post", "n");
        insertQueueRow.setObject("post_num", BigDecimal.ZERO);
        insertQueueRow.setObject("is_del", "n");
        insertQueueRow.setObject("lpn_id", lpnRow.getString("lpn_id"));
        insertQueueRow.setObject("lpn", lpnRow.getString("lpn"));
        masterDaoHelper.insertTable("bs_queue", insertQueueRow);


        // Copies trx_date and trx_by from the queue row so both records carry the same time and
        // user; io_type is 2 and trx_qty is the LPN's full quantity.
        DataRow insertMtrlTranRow = DataRowImpl.create();
        insertMtrlTranRow.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        insertMtrlTranRow.setObject("org_code", disassyRow.getObject("org_code"));
        insertMtrlTranRow.setObject("trx_code", trxCode);
        insertMtrlTranRow.setObject("trx_seq", 1);
        insertMtrlTranRow.setObject("trx_type", "MAS0017");
        insertMtrlTranRow.setObject("trx_date", insertQueueRow.getObject("trx_date"));
        insertMtrlTranRow.setObject("trx_by", insertQueueRow.getObject("trx_by"));
        insertMtrlTranRow.setObject("opt_src_type", 517);
        insertMtrlTranRow.setObject("mtrl_code", disassyRow.getObject("prod_code"));
        insertMtrlTranRow.setObject("store_code", disassyRow.getObject("store_code"));
        insertMtrlTranRow.setObject("ref_trx_code", disassyRow.getObject("disassy_code"));
        insertMtrlTranRow.setObject("ref_trx_seq", insertQueueRow.getObject("ref_trx_seq"));
        insertMtrlTranRow.setObject("trx_qty", insertDisassyProdLpnRow.getObject("qty"));
        insertMtrlTranRow.setObject("io_type", 2);
        insertMtrlTranRow.setObject("is_vmtran", "n");
        insertMtrlTranRow.setObject("lpn_id", lpnRow.getString("lpn_id"));
        insertMtrlTranRow.setObject("lpn", lpnRow.getString("lpn"));
        insertMtrlTranRow.setObject("erp_lotno", lpnRow.getObject("erp_lotno"));
        insertMtrlTranRow.setObject("sku_code", lpnRow.getObject("sku_code"));
        masterDaoHelper.insertTable("bs_mtrl_tran", insertMtrlTranRow);

        // A location transaction is written only when the LPN had a storage location before being
        // emptied.
        if (lpnRow.existsAndNotEmpty("storeloc_code")) {
            DataRow storelocTranRow = new DataRowImpl();
            storelocTranRow.setObject("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
            storelocTranRow.setObject("org_code", disassyRow.getString("org_code"));
            storelocTranRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
            storelocTranRow.setObject("trx_by", requestHelper.getUser().getUserCode());
            storelocTranRow.setObject("opt_src_type", 517);
            storelocTranRow.setObject("trx_qty", lpnRow.getNumeric("lpn_qty"));
            storelocTranRow.setObject("org_code", disassyRow.getString("org_code"));
            storelocTranRow.setObject("io_type", 2);
            storelocTranRow.setObject("lpn_id", lpnRow.getString("lpn_id"));
            storelocTranRow.setObject("lpn", lpnRow.getString("lpn"));
            storelocTranRow.setObject("mtrl_code", lpnRow.getString("mtrl_code"));
            storelocTranRow.setObject("store_code", lpnRow.getString("store_code"));
            storelocTranRow.setObject("storeloc_code", lpnRow.getString("storeloc_code"));
            storelocTranRow.setObject("ref_trx_code", disassyRow.getString("disassy_code"));
            masterDaoHelper.insertTable("bs_storeloc_tran", storelocTranRow);
        }

        // Logs the event with the quantity before (lpn_qty_bf) and after (0, taken from the update
        // row) and attaches the stock update values.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", disassyRow.getString("org_code"));
        bsLogDto.getBody().setLong("bslog_inc", masterDaoHelper.getSequenceValue("bslog_inc"));
        bsLogDto.getBody().setString("evt_code", "EVT_MAS0017");
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
        bsLogDto.getBody().setString("lpn_id", lpnRow.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", lpnRow.getString("lpn"));
        bsLogDto.getBody().setString("mtrl_code", lpnRow.getString("mtrl_code"));
        bsLogDto.getBody().setNumeric("lpn_qty", param.getNumeric("lpn_qty"));
        bsLogDto.getBody().setNumeric("lpn_qty_bf", lpnRow.getNumeric("lpn_qty"));
        bsLogDto.getBody().setString("ref_trx_code", disassyRow.getString("disassy_code"));
        bsLogDto.add("bs_lpn_stock").addAll(param);
        bsService.insertBsLog(bsLogDto);

        // For example, uncmp_qty 10, cmp_qty 0 and an LPN of 4 give 6 and 4 with disassy_stat 2;
        // an LPN of 10 would give 0 and 10 with disassy_stat 3.
        DataRow upDisassyRow = DataRowImpl.create();
        upDisassyRow.setObject("uncmp_qty", NumberUtils.subtract(disassyRow.getNumeric("uncmp_qty"), lpnRow.getNumeric("lpn_qty")));
        upDisassyRow.setObject("cmp_qty", NumberUtils.add(disassyRow.getNumeric("cmp_qty"), lpnRow.getNumeric("lpn_qty")));
        if (NumberUtils.equal(upDisassyRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
            upDisassyRow.setObject("disassy_stat", 3);
        } else {
            upDisassyRow.setObject("disassy_stat", 2);
        }
        upDisassyRow.setObject("old_org_code", disassyRow.getObject("org_code"));
        upDisassyRow.setObject("old_disassy_code", disassyRow.getObject("disassy_code"));
        upDisassyRow.setObject("old_disassy_stat", disassyRow.getObject("disassy_stat"));
        upDisassyRow.setObject("old_uncmp_qty", disassyRow.getObject("uncmp_qty"));
        upDisassyRow.setObject("old_cmp_qty", disassyRow.getObject("cmp_qty"));
        masterDaoHelper.updateTable("wms_disassy", upDisassyRow);
        // upDisassyRow carries the document code only as old_disassy_code, which is why doc_code
        // is taken through getStringOrOld.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", upDisassyRow);
        logParams.setString("doc_code", DataRowUtils.getStringOrOld(upDisassyRow, "disassy_code"));
        masterDaoHelper.insertImsLog(logParams);
    }

}
