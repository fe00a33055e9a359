/*
 * Drives a scanner-style disassembly of one material: each check method validates one scanned
 * input against the disassembly order (mas_disassy) and writes display values or a next_action_*
 * hint back into the same params row, and savaData finally consumes the stock. The checks reread
 * the order and the material master through checkHelper on every call instead of keeping state in
 * the service. checkDisassyQty must run before savaData on the same params object, because it
 * leaves there the matching LPN list, the order row, the quantity cap and the material's mg_type.
 * savaData walks that LPN list, splitting an LPN when it holds more than is still needed, and
 * passes each consumed LPN to save. save empties the LPN, writes queue, material, location and log
 * records, and moves the quantity from uncmp_qty to cmp_qty on the order.
 */
package com.renvevex.ims.common.service.mas.disassymanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.common.service.wms.stockmanageattr.WmsInStorePartByLpnService;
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

import org.springframework.beans.factory.annotation.Autowired;

/*
    物料拆解
*/
public class MasDisassyByMtrlService extends BaseService {
    /**
     * Supplies createCode for the BS_TRX_CODE transaction number and insertBsLog for the business
     * log; save uses both.
     */
    @Autowired
    private BsService bsService;
    /**
     * Splits an LPN in splitByMtrl when only part of its quantity is disassembled.
     */
    @Autowired
    private WmsInStorePartByLpnService wmsInStorePartByLpnService;

    /**
     * Reports whether the material is locked (is_lock = y, with the blocking ts_code), so that
     * checkStoreloc and checkProdCode can refuse to go on.
     */
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService;

    /**
     * First scan step: validates the store and the disassembly order, then copies order and
     * material details into params for display. Throws BusinessException if the order's
     * disassy_audit_stat is not 2, if it is already finished (disassy_stat 3, the value save
     * writes once uncmp_qty reaches zero), if nothing is left to disassemble, or if its product
     * has mg_type 1.
     */
    @Deprecated
    public void checkDoc(DataRow params) {

        checkHelper.checkParams(params,
                new String[]{"org_code", "store_code", "disassy_code"}, 3L);


        //检查仓别
        DataRow storeParams=new DataRowImpl();
        // 检查仓库是否启用和审核
        storeParams.setString("org_code", params.getString("org_code"));
        storeParams.setString("store_code", params.getString("store_code"));
        storeParams.setString("model_code", "bs_store");
        storeParams.setLong("check_type", 9);
        checkHelper.checkData(storeParams);

        //检查拆解单号
        DataRow disassyParams=new DataRowImpl();
        disassyParams.setString("org_code", params.getString("org_code"));
        disassyParams.setString("disassy_code", params.getString("disassy_code"));
        disassyParams.setString("model_code", "mas_disassy");
        disassyParams.setLong("check_type", 1);
        // The returned order row drives the status checks below and supplies the product code for
        // the material lookup.
        DataRow disassyRow = checkHelper.checkData(disassyParams);

        // Only an order whose audit status is exactly 2 may be disassembled; any other value stops
        // here.
        if (disassyRow.getInt("disassy_audit_stat") != 2) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(disassyRow, "disassy_code", "disassy_audit_stat"));
        }
        if (disassyRow.getInt("disassy_stat") == 3) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(disassyRow, "disassy_code", "disassy_stat"));
        }
        // An order with zero uncompleted quantity has nothing left to disassemble, so it is
        // rejected even if its disassy_stat is not yet 3.
        if (NumberUtils.equal(disassyRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(disassyRow, "disassy_code", "uncmp_qty"));
        }
//        检测物料主档是否启用
        DataRow mtrlParams = new DataRowImpl();
        // The order's prod_code is the material to be consumed, so the material master is looked
        // up by it.
        mtrlParams.setString("org_code", disassyRow.getString("org_code"));
        mtrlParams.setString("mtrl_code", disassyRow.getString("prod_code"));
        mtrlParams.setString("model_code", "bs_mtrl");
        mtrlParams.setLong("check_type", 9);

        DataRow mtrlRow = checkHelper.checkData(mtrlParams);

        // mg_type 1 materials are refused outright; elsewhere in this class, mg_type 3 means the
        // lot number must be scanned.
        if (mtrlRow.getInt("mg_type") == 1) {
            throw new BusinessException(checkHelper.getColumnStatNotOptMsg(mtrlRow, "mtrl_code", "mg_type"));
        }
        // These values are for later steps and for display; selectLpnStock reads lotno back when
        // these same params are passed on.
        params.setString("lotno", disassyRow.getString("lotno"));
        params.setString("prod_code", mtrlRow.getString("mtrl_code"));
        params.setString("prod_name", mtrlRow.getString("mtrl_name"));
        params.setString("prod_desc", mtrlRow.getString("mtrl_desc"));
        // Progress is shown as completed/uncompleted; for example, cmp_qty 2 and uncmp_qty 8 give
        // 2/8.
        params.setString("cmp_qty_and_uncmp_qty", disassyRow.getString("cmp_qty") + "/" + disassyRow.getString("uncmp_qty"));
        params.setString("sku_code", disassyRow.getString("sku_code"));


    }


    /**
     * Location scan step: checks the store, the order and the scanned location, requires the
     * location to be in the order's store and to hold usable stock of the order's product, then
     * sets next_action_af_storeloc to tell the client what to scan next.
     */
    @Deprecated
    public void checkStoreloc(DataRow params) {

        checkHelper.checkParams(params,
                new String[]{"org_code", "store_code", "disassy_code", "storeloc_code"}, 3L);

        DataRow storeParams=new DataRowImpl();
        // 检查仓库是否启用和审核
        storeParams.setString("org_code", params.getString("org_code"));
        storeParams.setString("store_code", params.getString("store_code"));
        storeParams.setString("model_code", "bs_store");
        storeParams.setLong("check_type", 9);
        checkHelper.checkData(storeParams);


        //检查拆解单号
        DataRow disassyParams=new DataRowImpl();
        disassyParams.setString("org_code", params.getString("org_code"));
        disassyParams.setString("disassy_code", params.getString("disassy_code"));
        disassyParams.setString("model_code", "mas_disassy");
        disassyParams.setLong("check_type", 1);
        DataRow disassyRow = checkHelper.checkData(disassyParams);

        //检查库位
        DataRow storelocInfo = checkHelper.checkData("bs_storeloc", params, 0);
        BusinessAssertion.isFalse(storelocInfo == null
                , messageHelper.getAsFormat("mas.msg.1022", new Object[]{params.getString("storeloc_code"), params.getString("org_code"), params.getString("store_code")}));
//        库位停用不能操作
        BusinessAssertion.isFalse("n".equals(storelocInfo.getString("is_valid"))
                , messageHelper.getAsFormat("mas.msg.1023", new Object[]{params.getString("storeloc_code"), params.getString("org_code"), params.getString("store_code")}));

        // A location that exists but belongs to another store cannot be used; its store_code must
        // equal the order's.
        if(!storelocInfo.getString("store_code").equals(disassyRow.getString("store_code"))){
            String msg = messageHelper.getAsFormat("mas.msg.0562", new Object[]{storelocInfo.getString("storeloc_code"),storelocInfo.getString("store_code"),disassyRow.getString("store_code")});
            throw new BusinessException(msg);
        }
        // 查询库位上在库的物料及其管理类型
        String storelocSql = "select s.mtrl_code,m.mg_type  from bs_lpn_stock s \n" +
                "join bs_mtrl m on m.mtrl_code =s.mtrl_code and m.org_code =s.org_code \n" +
                "where s.storeloc_code =:storeloc_code\n" +
                "and s.store_code =:store_code \n" +
                "and s.org_code =:org_code\n" +
                "and s.loc_stat =1 and s.lpn_qty >0 \n"+
                "group by s.mtrl_code ,m.mg_type ";

        // The parameters feed the query above, which lists each distinct material with stock on
        // the location (loc_stat 1, lpn_qty above zero) and its mg_type; the number of rows picks
        // the next action below.
        DataRow storelocMtrlParams=new DataRowImpl();
        storelocMtrlParams.setObject("org_code",params.getString("org_code"));
        storelocMtrlParams.setObject("store_code",params.getString("store_code"));
        storelocMtrlParams.setObject("storeloc_code",params.getString("storeloc_code"));
        DataTable storelocMtrlList = masterDaoHelper.select(storelocSql, storelocMtrlParams);
        // An empty list means the location holds no stock at all, so the flow stops before the
        // product-specific query.
        if(storelocMtrlList.isEmpty()){
            String msg = messageHelper.getAsFormat("mas.msg.0563", new Object[]{storelocInfo.getString("storeloc_code")});
            throw new BusinessException(msg);
        }

        // Finds LPNs on the location that can feed this order: same product and org, the order's
        // lot and SKU only when the order sets them, positive quantity, qlty_stat not 1, loc_stat
        // 1, lpn_lock_type 0 and is_rc n. Here the result is only tested for emptiness.
        String lpnSql="select s.* from mas_disassy d \n" +
                "inner join bs_lpn_stock s on s.mtrl_code =d.prod_code and s.org_code =d.org_code\n" +
                "where d.disassy_code=:disassy_code\n"+
                "and d.org_code=:org_code\n"+
                "and (d.lotno is null or d.lotno=s.lotno)\n"+
                "and (d.sku_code is null or d.sku_code=s.sku_code)\n"+
                "and s.storeloc_code =:storeloc_code  \n"+
                "and s.lpn_qty >0 and s.qlty_stat !=1\n"+
                "and s.loc_stat=1 and s.lpn_lock_type=0 and s.is_rc='n'\n";

        DataRow lpnParams=new DataRowImpl();
        lpnParams.setObject("org_code",params.getString("org_code"));
        lpnParams.setObject("disassy_code",params.getString("disassy_code"));
        lpnParams.setObject("storeloc_code",params.getString("storeloc_code"));

        DataTable storelocLpnList = masterDaoHelper.select(lpnSql, lpnParams);

        if (storelocLpnList.isEmpty()) {
            String msg = messageHelper.getAsFormat("mas.msg.0564", new Object[]{storelocInfo.getString("storeloc_code")});
            throw new BusinessException(msg);
        }

        // 如果一个库位有多个物料则返回继续扫描产品，否则检查锁库并按管理类型决定下一步
        if (storelocMtrlList.size()>1) {
            // With several materials on the location, the client must scan the product so that
            // checkProdCode can confirm it.
            params.setString("next_action_af_storeloc", "scan_prod_code");
        } else {

            // Exactly one material row is present here, because the list was tested for emptiness
            // and for size above.
            DataRow storeMtrlRow = storelocMtrlList.get(0);

//        检测这个物料是否被锁
            DataRow isLockParams = new DataRowImpl();
            // The lock is checked for that material in the location's store; no location or SKU is
            // passed in this call.
            isLockParams.setString("org_code", params.getString("org_code"));
            isLockParams.setString("store_code", storelocInfo.getString("store_code"));
            isLockParams.setString("mtrl_code", storeMtrlRow.getString("mtrl_code"));

            DataRow retRow = wmsTsHdCustomService.getMtrlLockInfoForRo(isLockParams);

            // Only an explicit is_lock of y blocks; a missing or empty flag lets the scan
            // continue. The message names the material and the ts_code returned with the lock.
            if (retRow.existsAndNotEmpty("is_lock") && "y".equals(retRow.getString("is_lock"))) {

                throw new BusinessException(messageHelper.getAsFormat("wms.msg.0550", new Object[]{isLockParams.getString("mtrl_code"), retRow.getString("ts_code")}));
            }

            // 管理类型为3时需扫描批号
            if (storeMtrlRow.getInt("mg_type") == 3) {
                params.setString("next_action_af_storeloc", "scan_lotno");

            } else {
                // Any mg_type other than 3 goes straight to quantity entry.
                params.setString("next_action_af_storeloc", "input_disassy_qty");
            }
        }


    }


    /**
     * Product scan step: compares scan_prod_code with the order's prod_code and checks the
     * material lock, narrowed to the scanned location when one is present. It sets
     * next_action_af_prod to scan_lotno for mg_type 3 and to input_disassy_qty otherwise.
     */
    @Deprecated
    public void checkProdCode(DataRow params) {

        checkHelper.checkParams(params,
                new String[]{"org_code", "disassy_code", "prod_code"}, 3L);


        DataRow disassyParams=new DataRowImpl();
        disassyParams.setString("org_code", params.getString("org_code"));
        disassyParams.setString("disassy_code", params.getString("disassy_code"));
        disassyParams.setString("model_code", "mas_disassy");
        disassyParams.setLong("check_type", 1);
        DataRow disassyRow = checkHelper.checkData(disassyParams);

        // 判断是否是同一个产品
        if (!params.getString("scan_prod_code").equals(disassyRow.getString("prod_code"))) {
            String msg = messageHelper.getAsFormat("mas.msg.0570", new Object[]{params.getString("scan_prod_code"), disassyRow.getString("disassy_code"), disassyRow.getString("prod_code")});
            throw new BusinessException(msg);
        }
        //        检测这个物料是否被锁
        DataRow isLockParams = new DataRowImpl();
        // Every lock field is sent, with the unused ones as empty strings. The location is passed
        // only when params carries a non-empty storeloc_code, as it does after a location scan.
        isLockParams.setString("aorg_code", params.getString("org_code"));
        isLockParams.setString("astore_code", disassyRow.getString("store_code"));
        isLockParams.setString("amtrl_code", disassyRow.getString("prod_code"));
        isLockParams.setString("astoresub_code", "");
        isLockParams.setString("astorerack_code", "");
        isLockParams.setString("astoreloc_code", params.existsAndNotEmpty("storeloc_code")?params.getString("storeloc_code"):"");
        isLockParams.setString("acust_code", "");
        isLockParams.setString("asku_code", "");

        DataRow checkResult =wmsTsHdCustomService.getMtrlLockInfoForRo(isLockParams);

        // Same rule as in checkStoreloc: is_lock must equal y to stop the scan.
        if (checkResult.existsAndNotEmpty("is_lock") && "y".equals(checkResult.getString("is_lock"))) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0550", new Object[]{isLockParams.getString("amtrl_code"), checkResult.getString("ts_code")}));

        }


        DataRow mtrlParams=new DataRowImpl();
        mtrlParams.setString("org_code", disassyRow.getString("org_code"));
        mtrlParams.setString("mtrl_code", disassyRow.getString("prod_code"));
        mtrlParams.setString("model_code", "bs_mtrl");
        mtrlParams.setLong("check_type", 9);
        DataRow mtrlRow = checkHelper.checkData(mtrlParams);

        // mg_type comes from the material master of the order's product, not from stock, so it
        // decides the next prompt even when no location was scanned.
        if (mtrlRow.getInt("mg_type") == 3) {
            params.setString("next_action_af_prod", "scan_lotno");
        } else {
            params.setString("next_action_af_prod", "input_disassy_qty");
        }

    }

    /**
     * Lot scan step: the order must carry a lot number, and the scanned lot must equal it. At
     * least one usable LPN of the product with that lot must also exist in the order's store,
     * narrowed by location or SKU when those are set.
     */
    @Deprecated
    public void checkLotno(DataRow params) {
        checkHelper.checkParams(params,
                new String[]{"org_code", "disassy_code", "scan_lotno"}, 3L);


        DataRow disassyParams=new DataRowImpl();
        disassyParams.setString("org_code", params.getString("org_code"));
        disassyParams.setString("disassy_code", params.getString("disassy_code"));
        disassyParams.setString("model_code", "mas_disassy");
        disassyParams.setLong("check_type", 1);
        DataRow disassyRow = checkHelper.checkData(disassyParams);

        // An order without a lot number cannot be matched by scanning a lot, so this step is
        // refused with mas.msg.0761.
        if(disassyRow.notExistsOrIsEmpty("lotno")){

            String msg = messageHelper.getAsFormat("mas.msg.0761", new Object[]{disassyRow.getString("disassy_code")});

            throw new BusinessException(msg);
        }

        // 扫描的批号与拆解单的原批号不相等的情况
        if (disassyRow.existsAndNotEmpty("lotno") && !params.getString("scan_lotno").equals(disassyRow.getString("lotno"))) {
            String msg = messageHelper.getAsFormat("mas.msg.0565", new Object[]{params.getString("scan_lotno"), disassyRow.getString("lotno")});
            throw new BusinessException(msg);
        }

        // lotno filters the query below by the order's lot and stays in params for later calls.
        params.setString("lotno",disassyRow.getString("lotno"));
        DataTable lpnStockList=selectLpnStock(params,disassyRow);
        // No usable stock matches this lot; the message names the scanned lot.
        if (lpnStockList.isEmpty()) {
            String msg = messageHelper.getAsFormat("mas.msg.0566", new Object[]{params.getString("scan_lotno")});
            throw new BusinessException(msg);
        }

    }

    /**
     * Builds and runs the usable-stock query shared by checkLotno and checkDisassyQty. The base
     * filters keep LPNs of the order's product in the order's store with positive quantity,
     * qlty_stat other than 1, loc_stat 1, lpn_lock_type 0 and is_rc n. Each optional clause is
     * appended only when its value is non-empty. For example, params with a storeloc_code and an
     * order with a sku_code, but no lotno in params, add only the location and SKU clauses.
     */
    private DataTable selectLpnStock(DataRow params,DataRow disassyRow){
        String lpnStoclSql = "select s.* from bs_lpn_stock s \n" +
                "where s.org_code =:org_code\n" +
                "and s.store_code =:store_code\n" +
                "and s.mtrl_code =:mtrl_code\n" +
                "and s.qlty_stat <> 1 and s.loc_stat=1 and s.lpn_qty >0\n" +
                "and s.lpn_lock_type=0 and s.is_rc='n'\n";
        DataRow lpnParams=new DataRowImpl();
        lpnParams.setString("org_code", params.getString("org_code"));
        lpnParams.setString("store_code",disassyRow.getString("store_code"));
        lpnParams.setString("mtrl_code", disassyRow.getString("prod_code"));

        //如果有库位直接加库位条件
        if(params.existsAndNotEmpty("storeloc_code")){
            // Each appended clause starts with "and" and ends with a newline, so clauses combine
            // in any mix.
            lpnStoclSql=lpnStoclSql+"and s.storeloc_code =:storeloc_code\n";
            lpnParams.setString("storeloc_code",params.getString("storeloc_code"));
        }

        // 如果拆解单有sku，条码也加sku
         if (disassyRow.existsAndNotEmpty("sku_code")) {
            lpnStoclSql= lpnStoclSql + "and s.sku_code  =:sku_code\n";
            lpnParams.setString("sku_code", disassyRow.getString("sku_code"));
        }

        // The lot comes from params, not from the order, so it filters only if checkDoc or
        // checkLotno put lotno into these same params, or if the caller sent it.
        if(params.existsAndNotEmpty("lotno")){
            lpnStoclSql=lpnStoclSql+"and s.lotno =:lotno\n";
            lpnParams.setString("lotno",params.getString("lotno"));
        }

        // The query has no sort clause, so savaData later consumes LPNs in whatever order the
        // database returns them.
        DataTable lpnList = masterDaoHelper.select(lpnStoclSql, lpnParams);

        return lpnList;
    }



    /**
     * Quantity step: reloads the order and the usable stock, and caps disassy_qty at the smaller
     * of the stock total and uncmp_qty. On success it stores the LPN list, the order row, the cap
     * and the material's mg_type in params for savaData.
     */
    @Deprecated
    public void checkDisassyQty(DataRow params) {
        checkHelper.checkParams(params,
                new String[]{"org_code", "disassy_code", "disassy_qty"}, 3L);

        DataRow disassyParams=new DataRowImpl();
        disassyParams.setString("org_code", params.getString("org_code"));
        disassyParams.setString("disassy_code", params.getString("disassy_code"));
        disassyParams.setString("model_code", "mas_disassy");
        disassyParams.setLong("check_type", 1);
        DataRow disassyRow = checkHelper.checkData(disassyParams);

        DataTable lpnStockList=selectLpnStock(params,disassyRow);
        // Without usable stock nothing can be disassembled, whatever quantity was entered.
        if (lpnStockList.isEmpty()) {
            String msg = messageHelper.getAsFormat("mas.msg.0567", new Object[]{});
            throw new BusinessException(msg);
        }

        // 获取查询到的条码中的总数量
        BigDecimal totalLpnQty = lpnStockList.stream()
                .filter(x -> NumberUtils.greater(x.getNumeric("lpn_qty"), BigDecimal.ZERO))
                .map(o -> o.getNumeric("lpn_qty"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
//可以拆解数基于未拆解数和条码总数量确认
        BigDecimal maxCanDisassyQty = BigDecimal.ZERO;

        // maxCanDisassyQty is the smaller of the two amounts. For example, LPNs of 5 and 7 give a
        // total of 12; the cap is 8 with uncmp_qty 8 and 12 with uncmp_qty 15. When the two are
        // equal, the else branch takes the total, which is the same value.
        if (NumberUtils.greater(totalLpnQty, disassyRow.getNumeric("uncmp_qty"))) {
            maxCanDisassyQty = disassyRow.getNumeric("uncmp_qty");
        } else {
            maxCanDisassyQty = totalLpnQty;
        }
        // 拆解数量大于最大可拆解数
        if (NumberUtils.greater(params.getNumeric("disassy_qty"), maxCanDisassyQty)) {


            // The message tells which limit was hit. mas.msg.0769 is used when the order's
            // remaining quantity is the cap (asking 10 against a cap of 8 from uncmp_qty 8).
            // mas.msg.0768 is used when stock is the cap (asking 13 against a cap of 12 from
            // stock).
            if (NumberUtils.equal(maxCanDisassyQty, disassyRow.getNumeric("uncmp_qty"))) {
                String msg = messageHelper.getAsFormat("mas.msg.0769", new Object[]{params.getNumeric("disassy_qty"), maxCanDisassyQty});
                throw new BusinessException(msg);
            } else {
                String msg = messageHelper.getAsFormat("mas.msg.0768", new Object[]{params.getNumeric("disassy_qty"), maxCanDisassyQty});
                throw new BusinessException(msg);
            }
        }

        // mg_type is read here so that savaData can pass it to the LPN split without another
        // lookup.
        DataRow mtrlParams=new DataRowImpl();
        mtrlParams.setString("org_code", disassyRow.getString("org_code"));
        mtrlParams.setString("mtrl_code", disassyRow.getString("prod_code"));
        mtrlParams.setString("model_code", "bs_mtrl");
        mtrlParams.setLong("check_type", 9);
        DataRow mtrlRow = checkHelper.checkData(mtrlParams);

        // These objects live only in params. savaData reads lpn_stock_List (with that exact
        // casing), disassy_row and mg_type, so it must receive this same params row.
        params.setObject("lpn_stock_List", lpnStockList);
        params.setObject("disassy_row", disassyRow);
        params.setObject("max_disassy_qty", maxCanDisassyQty);
        params.setObject("mg_type", mtrlRow.getInt("mg_type"));


    }
// save 保存
    @Deprecated
    @MasterTransactional
    public void savaData(DataRow params) {
        // Precondition: checkDisassyQty has run on this params row; otherwise lpn_stock_List and
        // disassy_row are absent. The stock list is the snapshot taken then and is not reloaded
        // here.
        DataTable lpnStockList = params.getObject("lpn_stock_List", DataTable.class);
        DataRow disassyRow = params.getObject("disassy_row", DataRow.class);
        // disassyQty is the amount still to be placed; it shrinks as LPNs are consumed.
        BigDecimal disassyQty = params.getNumeric("disassy_qty");
        // 循环分配数量
        for (int i = 0; i < lpnStockList.size(); i++) {
            // Allocation walks the LPNs in list order. An LPN smaller than what remains is
            // consumed whole and the rest carries on; an equal one is consumed and ends the loop;
            // a larger one is split. For example, needing 10 from LPNs of 4, 3 and 8 saves 4 (6
            // left), saves 3 (3 left), then splits 3 off the 8 and saves the new LPN.
            DataRow lpnRow = lpnStockList.get(i);
            //条码总数量大于分配数量,需要拆分条码
            if (NumberUtils.greater(lpnRow.getNumeric("lpn_qty"), disassyQty)) {

                //拆解管理类型赋值接口传入管理类型层
                lpnRow.setInt("mg_type",params.getInt("mg_type"));
                //拆分条码
                String newLpnId = splitByMtrl(lpnRow, disassyQty);
                // The split returns only the new LPN id, so its stock row is loaded to give save
                // the new LPN's lpn, quantity and location. The mg_type copied onto lpnRow just
                // before is what splitByMtrl passes on.
                DataRow newLpnParams=new DataRowImpl();
                newLpnParams.setString("lpn_id",newLpnId);
                newLpnParams.setLong("check_type", 1);
                newLpnParams.setString("model_code", "bs_lpn_stock");
                DataRow newLpnRow = checkHelper.checkData(newLpnParams);

                //记录拆解材料
                save(newLpnRow, disassyRow);
                // After a split or an exact match nothing remains to place, so the loop stops;
                // LPNs later in the list are left untouched.
                break;
                //条码总数量等于分配数量
            } else if (NumberUtils.equal(lpnRow.getNumeric("lpn_qty"), disassyQty)) {
                // An LPN that exactly matches the remaining quantity is consumed as it is, with no
                // split.
                save(lpnRow, disassyRow);
                break;

            } else {
                //分配数量减去当前循环物料条码,在下一次循环条码中分配
                disassyQty = disassyQty.subtract(lpnRow.getNumeric("lpn_qty"));

//                更新当前条码
                save(lpnRow, disassyRow);

            }
        }

        //检查是否添加完成
        DataRow disassyParams=new DataRowImpl();
        // save updated the order inside the loop, so it is read again to report the final
        // progress.
        disassyParams.setString("org_code", params.getString("org_code"));
        disassyParams.setString("disassy_code", params.getString("disassy_code"));
        disassyParams.setString("model_code", "mas_disassy");
        disassyParams.setLong("check_type", 1);
        DataRow disassyRowTwo = checkHelper.checkData(disassyParams);

        // This is the same completed/uncompleted string as in checkDoc, now after this save.
        // doc_is_comp is set to y only when uncmp_qty has reached zero; otherwise it is left
        // unset.
        params.setString("cmp_qty_and_uncmp_qty", disassyRowTwo.getString("cmp_qty") + "/" + disassyRowTwo.getString("uncmp_qty"));
        if (NumberUtils.equal(disassyRowTwo.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
            params.setString("doc_is_comp", "y");
        }

    }
    // 通过拆分条码获取新条码
    protected String splitByMtrl(DataRow lpnRow,BigDecimal disassyQty) {
        // Builds the split request from the LPN's current org, id and quantity plus the part to
        // split off, and returns the new LPN id produced by saveByMtrlThird.
        DataRow splitParams = DataRowImpl.create();
        splitParams.setString("aorg_code", lpnRow.getString("org_code"));
        splitParams.setString("alpn_id", lpnRow.getString("lpn_id"));
        splitParams.setNumeric("aold_lpn_qty", lpnRow.getNumeric("lpn_qty"));
        splitParams.setNumeric("asplit_qty", disassyQty);
        // opt_src_type 517 is the same source type that save writes on its queue, material and
        // location transaction rows.
        splitParams.setInt("aopt_src_type", 517);
        // mg_type must already be on lpnRow; savaData copies it there from params before calling.
        splitParams.setInt("amg_type", lpnRow.getInt("mg_type"));

        return wmsInStorePartByLpnService.saveByMtrlThird(splitParams);
    }


    // 保存拆解记录并冲销条码
    private void save(DataRow lpnRow, DataRow disassyRow) {
        // The document is read again on every call, so each LPN of the savaData loop builds on the
        // previous call's update.
        disassyRow = checkHelper.checkData("mas_disassy", disassyRow, 1L);
        // 信息记录到拆解单中
        DataRow insertDisassyProdLpnRow = new DataRowImpl();

        // Consumes one whole LPN for the order: records it in mas_disassy_prod_lpn, empties the
        // LPN stock row, and writes the queue row, the material transaction, the location
        // transaction when the LPN had a location, and the business log. It then moves the
        // quantity from uncmp_qty to cmp_qty on the order. The recorded quantity is always the
        // LPN's full lpn_qty, which is why savaData splits an LPN first when only part of it is
        // needed.
        insertDisassyProdLpnRow.setObject("disassy_prod_lpn_id", uuidHelper.next());


        insertDisassyProdLpnRow.setObject("org_code", disassyRow.getString("org_code"));
        insertDisassyProdLpnRow.setObject("disassy_code", disassyRow.getString("disassy_code"));
        insertDisassyProdLpnRow.setObject("lpn_id", lpnRow.getString("lpn_id"));
        insertDisassyProdLpnRow.setObject("lpn", lpnRow.getString("lpn"));
        insertDisassyProdLpnRow.setObject("qty", lpnRow.getNumeric("lpn_qty"));
        insertDisassyProdLpnRow.setObject("is_created_mtrl", "n");

        masterDaoHelper.insertTable("mas_disassy_prod_lpn", insertDisassyProdLpnRow);

        // The LPN row is emptied rather than deleted: quantity 0, loc_stat 2 and no location.
        DataRow param = DataRowImpl.create();
        param.setObject("lpn_qty", BigDecimal.ZERO);
        param.setObject("loc_stat", 2);
        param.setObject("storeloc_code", null);

        // The old_ entries carry the values the LPN had when it was read, alongside the new values
        // set above; the same row is attached to the business log later.
        param.setObject("old_lpn_id", lpnRow.getObject("lpn_id"));
        param.setObject("old_lpn_qty", lpnRow.getObject("lpn_qty"));
        param.setObject("old_loc_stat", lpnRow.getObject("loc_stat"));
        param.setObject("old_storeloc_code", lpnRow.getObject("storeloc_code"));

        masterDaoHelper.updateTable("bs_lpn_stock", param);

        DataRow insertQueueRow = DataRowImpl.create();

        // One transaction code from the BS_TRX_CODE rule is shared by the queue row and the
        // material transaction row, both with trx_seq 1.
        DataRow codeParams=DataRowImpl.create();
        codeParams.setString("org_code",disassyRow.getString("org_code"));
        codeParams.setString("dn_rule_code","BS_TRX_CODE");

        String trxCode=bsService.createCode(codeParams);
        //  任务表
        insertQueueRow.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));//队列流水号
        insertQueueRow.setObject("org_code", disassyRow.getString("org_code"));
        insertQueueRow.setObject("trx_code", trxCode);// 取单据号
        insertQueueRow.setObject("trx_seq", 1);// 取序号
        insertQueueRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        insertQueueRow.setObject("trx_by", requestHelper.getUser().getUserCode());
        insertQueueRow.setObject("trx_type", "MAS0017");
        insertQueueRow.setObject("mtrl_code", disassyRow.getString("prod_code"));
        insertQueueRow.setObject("store_code", disassyRow.getString("store_code"));

        // quantity is the full LPN quantity consumed, matching the qty written to
        // mas_disassy_prod_lpn.
        insertQueueRow.setObject("quantity", lpnRow.getNumeric("lpn_qty"));
        insertQueueRow.setObject("ref_trx_code", disassyRow.getString("disassy_code"));
        insertQueueRow.setObject("opt_src_type", 517);
        insertQueueRow.setObject("o_inf_type", 1);

        insertQueueRow.setObject("merge_qty", BigDecimal.ZERO);
        insertQueueRow.setObject("trx_post", "n");
        insertQueueRow.setObject("post_num", BigDecimal.ZERO);
        insertQueueRow.setObject("is_del", "n");
        insertQueueRow.setObject("lpn_id", lpnRow.getString("lpn_id"));
        insertQueueRow.setObject("lpn", lpnRow.getString("lpn"));


        masterDaoHelper.insertTable("bs_queue", insertQueueRow);


        DataRow insertMtrlTranRow = DataRowImpl.create();

        insertMtrlTranRow.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        insertMtrlTranRow.setObject("org_code", disassyRow.getObject("org_code"));
        insertMtrlTranRow.setObject("trx_code", trxCode);
        insertMtrlTranRow.setObject("trx_seq", 1);

        insertMtrlTranRow.setObject("trx_type", "MAS0017");

        // trx_date and trx_by are copied from the queue row, so both records carry the same time
        // and user.
        insertMtrlTranRow.setObject("trx_date", insertQueueRow.getObject("trx_date"));
        insertMtrlTranRow.setObject("trx_by", insertQueueRow.getObject("trx_by"));
        insertMtrlTranRow.setObject("opt_src_type", 517);
        insertMtrlTranRow.setObject("mtrl_code", disassyRow.getObject("prod_code"));
        insertMtrlTranRow.setObject("store_code", disassyRow.getObject("store_code"));
        insertMtrlTranRow.setObject("ref_trx_code", disassyRow.getObject("disassy_code"));
        insertMtrlTranRow.setObject("ref_trx_seq", insertQueueRow.getObject("ref_trx_seq"));
        // trx_qty is the quantity recorded in mas_disassy_prod_lpn, that is, the LPN's lpn_qty;
        // io_type 2 is also used on the location transaction.
        insertMtrlTranRow.setObject("trx_qty", insertDisassyProdLpnRow.getObject("qty"));
        insertMtrlTranRow.setObject("io_type", 2);
        insertMtrlTranRow.setObject("is_vmtran", "n");
        insertMtrlTranRow.setObject("lpn_id", lpnRow.getString("lpn_id"));
        insertMtrlTranRow.setObject("lpn", lpnRow.getString("lpn"));

        masterDaoHelper.insertTable("bs_mtrl_tran", insertMtrlTranRow);

//        库位交易记录
        if (lpnRow.existsAndNotEmpty("storeloc_code")) {

            // Only an LPN that had a location gets a location transaction, and that row takes the
            // store, material and location from the LPN itself.
            DataRow storelocTranRow = new DataRowImpl();
            storelocTranRow.setObject("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
            storelocTranRow.setObject("org_code", disassyRow.getString("org_code"));
            // This row reads the server time afresh, apart from the queue row's trx_date.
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


//        业务日志
        BsLogDto bsLogDto = new BsLogDto();

        bsLogDto.getBody().setString("org_code", disassyRow.getString("org_code"));
        bsLogDto.getBody().setLong("bslog_inc", masterDaoHelper.getSequenceValue("bslog_inc"));
        bsLogDto.getBody().setString("evt_code", "EVT_MAS0017");
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("evt_by",  requestHelper.getUser().getUserCode());

        bsLogDto.getBody().setString("lpn_id", lpnRow.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", lpnRow.getString("lpn"));
        bsLogDto.getBody().setString("mtrl_code", lpnRow.getString("mtrl_code"));
        // The log records the quantity after (0, from the update row) and before (the LPN's
        // original lpn_qty).
        bsLogDto.getBody().setNumeric("lpn_qty", param.getNumeric("lpn_qty"));
        bsLogDto.getBody().setNumeric("lpn_qty_bf", lpnRow.getNumeric("lpn_qty"));
        bsLogDto.getBody().setString("ref_trx_code", disassyRow.getString("disassy_code"));

        // The bs_lpn_stock update row, with its old_ values, is attached to the log under that
        // table name.
        bsLogDto.add("bs_lpn_stock").addAll(param);

        bsService.insertBsLog(bsLogDto);

        // Order counters, for example: uncmp_qty 8, cmp_qty 2 and an LPN of 3 give 5 and 5 with
        // disassy_stat 2. A further LPN of 5 gives 0 and 10 with disassy_stat 3, an order that
        // checkDoc then refuses.
        DataRow upDisassyRow = DataRowImpl.create();
//        未拆解数扣除
        upDisassyRow.setObject("uncmp_qty", disassyRow.getNumeric("uncmp_qty").subtract(lpnRow.getNumeric("lpn_qty")));
//        已拆解数增加
        upDisassyRow.setObject("cmp_qty", disassyRow.getNumeric("cmp_qty").add(lpnRow.getNumeric("lpn_qty")));
        if (NumberUtils.equal(upDisassyRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
            upDisassyRow.setObject("disassy_stat", 3);
        } else {
            upDisassyRow.setObject("disassy_stat", 2);
        }

        // The old_ values are those read at the start of this call, so they reflect what any
        // earlier save in the same loop wrote.
        upDisassyRow.setObject("old_org_code", disassyRow.getObject("org_code"));
        upDisassyRow.setObject("old_disassy_code", disassyRow.getObject("disassy_code"));

        upDisassyRow.setObject("old_disassy_stat", disassyRow.getObject("disassy_stat"));
        upDisassyRow.setObject("old_uncmp_qty", disassyRow.getObject("uncmp_qty"));
        upDisassyRow.setObject("old_cmp_qty", disassyRow.getObject("cmp_qty"));
        masterDaoHelper.updateTable("mas_disassy", upDisassyRow);

        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", upDisassyRow);
        // upDisassyRow holds the order code only as old_disassy_code, so the doc code is read
        // through getStringOrOld.
        logParams.setString("doc_code", DataRowUtils.getStringOrOld(upDisassyRow, "disassy_code"));

        masterDaoHelper.insertImsLog(logParams);

    }

}
