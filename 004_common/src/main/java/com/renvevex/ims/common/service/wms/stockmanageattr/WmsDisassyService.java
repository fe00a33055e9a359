/*
 * Turns the product LPNs of a disassembly order into new stock for the order's component
 * materials, and writes quality-check results back onto those component LPNs. createDisassyLpn
 * first checks every requested product LPN, then sums their positive quantities. For each material
 * line it multiplies that sum by the line's dosage and creates locked bs_lpn_stock rows through
 * one of three builders, chosen by lot management and pack quantity. Each builder logs its row and
 * links it in wms_disassy_mtrl_lpn; the product LPNs are then flagged and the order may be closed.
 * qcToDisassy copies a QC record's LPN results into wms_disassy_mtrl_lpn, relocks the stock and
 * logs each change.
 */
package com.renvevex.ims.common.service.wms.stockmanageattr;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.DateTimeUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class WmsDisassyService extends BaseService {

    @Autowired
    private BsService bsService;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsLpnCommonService bsLpnCommonService;


    /**
     * Runs in three phases: check all listed product LPNs, create component stock per material
     * line, then flag the product LPNs and possibly close the order. Because all checks finish
     * before any insert, a bad LPN anywhere in prod_lpn_list aborts the call before any stock row
     * is written.
     */
    public void createDisassyLpn(DataRow af) {
        checkHelper.checkParams(af, new String[]{"org_code", "disassy_code", "prod_lpn_list"}, 3L);
        DataRow disassyParams = new DataRowImpl();
        disassyParams.setString("org_code", af.getString("org_code"));
        disassyParams.setString("disassy_code", af.getString("disassy_code"));
        disassyParams.setString("model_code", "wms_disassy");
        disassyParams.setLong("check_type", 1L);
        // The header row loaded here supplies the disassy_code shown in error messages and the
        // uncmp_qty and disassy_stat values read later by updateWmsDisassy.
        DataRow disassyRow = checkHelper.checkData(disassyParams);


        List<DataRow> disassyProdLpnListRows = new ArrayList<>();
        DataTable prodLpnList = af.getObject("prod_lpn_list", DataTable.class);
        prodLpnList.forEach(e -> {
            checkHelper.checkParams(e, new String[]{"lpn_id"}, 3L);
            // The product LPN must already be registered against this order in
            // wms_disassy_prod_lpn; a missing link raises wms.msg.2618 with the lpn_id and order
            // code.
            String sql1 = "select wms_disassy_prod_lpn.disassy_prod_lpn_id from wms_disassy_prod_lpn where org_code=:org_code and  disassy_code=:disassy_code and lpn_id=:lpn_id ";
            DataRow prodLpnParams = new DataRowImpl();
            prodLpnParams.setString("org_code", af.getString("org_code"));
            prodLpnParams.setString("disassy_code", af.getString("disassy_code"));
            prodLpnParams.setString("lpn_id", e.getString("lpn_id"));
            DataRow prodLpnRow = masterDaoHelper.selectOne(sql1, prodLpnParams);
            if (prodLpnRow == null) {
                throw new BusinessException(messageHelper.getAsFormat("wms.msg.2618",
                        new Object[]{e.getString("lpn_id"), disassyRow.getString("disassy_code")}));
            }
            DataRow disassyProdLpnParams = new DataRowImpl();
            disassyProdLpnParams.setString("disassy_prod_lpn_id", prodLpnRow.getString("disassy_prod_lpn_id"));
            disassyProdLpnParams.setString("model_code", "wms_disassy_prod_lpn");
            disassyProdLpnParams.setLong("check_type", 1L);
            DataRow disassyProdLpnRow = checkHelper.checkData(disassyProdLpnParams);
            // An LPN already flagged is_created_mtrl 'y' is rejected, so the same product LPN
            // cannot yield component stock twice. The message shows the readable lpn when the
            // caller supplied one, otherwise the lpn_id.
            if ("y".equals(disassyProdLpnRow.getObject("is_created_mtrl"))) {
                String msg;
                if (e.existsAndNotEmpty("lpn")) {
                    msg = messageHelper.getAsFormat("mas.msg.0767",
                            new Object[]{e.getString("lpn"), disassyRow.getString("disassy_code")});
                } else {
                    msg = messageHelper.getAsFormat("mas.msg.0539",
                            new Object[]{e.getString("lpn_id"), disassyRow.getString("disassy_code")});
                }
                throw new BusinessException(msg);
            }
            // The stored row is collected rather than the input row, so qty and is_created_mtrl
            // come from the database for the sum and the later update.
            disassyProdLpnListRows.add(disassyProdLpnRow);
        });

        // Only quantities above zero are summed; for product LPN quantities 5, 0 and 3 the total
        // is 8. An empty list or all-zero quantities give a total of zero.
        BigDecimal totalQty = disassyProdLpnListRows.stream().filter(x -> NumberUtils.greater(x.getNumeric("qty"), BigDecimal.ZERO)).
                map(o -> o.getNumeric("qty")).reduce(BigDecimal.ZERO, BigDecimal::add);

        // bs_mtrl and bs_store are left-joined, so a material line still appears when its master
        // data is absent. The mtrl_ptype and munit columns are then available to the builders, and
        // createLabelCode reads mtrl_ptype.
        String sql = "select wms_disassy_mtrl.*,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc ,bs_mtrl.munit,bs_mtrl.mg_type,bs_mtrl.mtrl_ptype,bs_store.store_name \n" +
                "from wms_disassy_mtrl\n" +
                "left join bs_mtrl on wms_disassy_mtrl.org_code = bs_mtrl.org_code and wms_disassy_mtrl.mtrl_code = bs_mtrl.mtrl_code\n" +
                "left join bs_store on wms_disassy_mtrl.org_code = bs_store.org_code and wms_disassy_mtrl.store_code = bs_store.store_code \n" +
                "where wms_disassy_mtrl.org_code =:org_code and wms_disassy_mtrl.disassy_code =:disassy_code \n";
        DataRow disassyMtrlParams = new DataRowImpl();
        disassyMtrlParams.setString("org_code", af.getString("org_code"));
        disassyMtrlParams.setString("disassy_code", af.getString("disassy_code"));
        DataTable disassyMtrlTable = masterDaoHelper.select(sql, disassyMtrlParams);
        // An order with no material lines cannot be disassembled and raises mas.msg.0536 before
        // any stock is created.
        if (disassyMtrlTable.isEmpty()) {
            throw new BusinessException(messageHelper.getAsFormat("mas.msg.0536",
                    new Object[]{disassyRow.getString("disassy_code")}));
        }

        disassyMtrlTable.forEach(e -> {
            // Output for a line is dosage times the summed product quantity; dosage 2 with a total
            // of 8 gives 16 units of that material.
            BigDecimal totalLpnQty = NumberUtils.multiply(e.getNumeric("dosage"), totalQty);
            DataRow mtrlParams = new DataRowImpl();
            mtrlParams.setString("org_code", af.getString("org_code"));
            mtrlParams.setString("mtrl_code", e.getString("mtrl_code"));
            mtrlParams.setString("model_code", "bs_mtrl");
            mtrlParams.setLong("check_type", 9L);
            DataRow mtrlRow = checkHelper.checkData(mtrlParams);
            // The master mg_type is copied onto the line row because createLabelCode and
            // addDisassyMtrlLpn read mg_type from this row, not from bs_mtrl.
            e.setInt("mg_type", mtrlRow.getInt("mg_type"));
            if (mtrlRow.getInt("mg_type") == 1) {//批号管理
                BigDecimal packQty = e.getNumeric("pack_qty");
                // With a positive pack_qty the output is split into packs; with zero or no
                // pack_qty one labelled LPN takes the whole quantity.
                if (NumberUtils.greater(packQty, BigDecimal.ZERO)) {
                    addLpnStockWhenMgTypeIsLpn(e, packQty, totalLpnQty, af.getString("disassy_code"));
                } else {
                    addStockWhenMgTypeIsLpnPackQtyIsZero(e, totalLpnQty, af.getString("disassy_code"));
                }
            } else {//非批号管理
                addLpnStockWhenMgTypeIsNotLpn(e, totalLpnQty, af.getString("disassy_code"));
            }
        });

        // The product LPNs must be flagged before updateWmsDisassy runs, because that method looks
        // for rows still marked 'n' to decide whether the order is finished.
        updateDisassyProdLpn(disassyProdLpnListRows);
        updateWmsDisassy(disassyRow);
    }


    /**
     * All reads and writes for one QC record run in a single master transaction, so a failure on
     * any LPN leaves no partial update.
     */
    @MasterTransactional
    public void qcToDisassy(DataRow params){
        checkHelper.checkParams(params, new String[]{"org_code", "cl_code"}, 3L);
        String orgCode = params.getString("org_code");
        String clCode = params.getString("cl_code");
        DataRow qcInfo = checkHelper.checkData("qc_cl",params,1L);
        // The QC record's sd_trx_code holds the disassembly order code; without it the record
        // cannot be tied to an order and wms.msg.2628 is raised.
        if(qcInfo.notExistsOrIsEmpty("sd_trx_code")){
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.2628",new Object[]{clCode}));
        }
        DataRow p = new DataRowImpl();
        p.setString("org_code",orgCode);
        p.setString("disassy_code",qcInfo.getString("sd_trx_code"));
        checkHelper.checkData("wms_disassy",p,1L);

        // params carries both org_code and cl_code, which is why it can bind this query directly.
        String sql = "select 1 from qc_cl_lpn where org_code =:org_code and cl_code =:cl_code";
        Boolean qcLpnList = masterDaoHelper.hasData(sql,params);
        BusinessAssertion.isTrue(qcLpnList,messageHelper.getAsFormat("wms.msg.2629",new Object[]{clCode}));

        // Joins each disassembly material LPN to its QC result by lpn_id and to current stock.
        // Only QC rows with a null src_seq are taken. Columns are aliased old_ so the values read
        // here can be passed back as the previous values in the update below.
        String sqlLpn = "select d.qty,d.disassy_mtrl_lpn_id,d.send_qc_stat,d.cl_code,d.scrap_qty old_scrap_qty,d.qlty_stat old_qlty_stat,d.stock_qty old_stock_qty,d.lpn_id,d.lpn,\n" +
                "c.lpn_qty,q.lpn_rs,q.scrap_qty,c.lpn_lock_type,c.mtrl_code,c.qlty_stat from wms_disassy_mtrl_lpn d \n" +
                "join qc_cl_lpn q on d.lpn_id =q.lpn_id\n" +
                "left join bs_lpn_stock c on c.lpn_id =q.lpn_id\n" +
                "where q.cl_code=:cl_code and q.org_code=:org_code and q.src_seq is null";
        DataTable disLpnList =  masterDaoHelper.select(sqlLpn,params);
        BusinessAssertion.isTrue(disLpnList.isNotEmpty(),messageHelper.getAsFormat("wms.msg.2630",new Object[]{qcInfo.getString("sd_trx_code"),clCode}));
        for (DataRow dataRow : disLpnList.getRows()){
            DataRow updateP = DataRowImpl.create();
            // Each material LPN row gets send_qc_stat 4 and the QC record code, and takes its
            // quality status and stock quantity from current stock. The old_ entries carry the row
            // key and the values read before this update.
            updateP.setObject("send_qc_stat", 4);
            updateP.setObject("cl_code", clCode);
            updateP.setObject("qlty_stat", dataRow.getObject("qlty_stat"));
            updateP.setObject("stock_qty", dataRow.getObject("lpn_qty"));
            // When stock quality is 2, scrap is the shortfall from the created quantity: qty 10
            // with lpn_qty 8 gives scrap 2. For any other status the whole current lpn_qty is
            // recorded as scrap.
            if(dataRow.getInt("qlty_stat")==2){
                updateP.setObject("scrap_qty", NumberUtils.subtract(dataRow.getNumeric("qty"),dataRow.getNumeric("lpn_qty")));
            }else{
                updateP.setObject("scrap_qty", dataRow.getObject("lpn_qty"));
            }
            updateP.setObject("old_qlty_stat", dataRow.getObject("old_qlty_stat"));
            updateP.setObject("old_stock_qty", dataRow.getObject("old_stock_qty"));
            updateP.setObject("old_scrap_qty", dataRow.getObject("old_scrap_qty"));
            updateP.setObject("old_send_qc_stat", dataRow.getObject("send_qc_stat"));
            updateP.setObject("old_cl_code", dataRow.getObject("cl_code"));
            updateP.setObject("old_disassy_mtrl_lpn_id", dataRow.getObject("disassy_mtrl_lpn_id"));
            masterDaoHelper.updateTable("wms_disassy_mtrl_lpn", updateP);
            // updateP is replaced here, so the log entry below records the bs_lpn_stock change,
            // not the wms_disassy_mtrl_lpn change.
            updateP = DataRowImpl.create();
            // Stock is locked with type 4 again, the same lock value the builders set when they
            // create the stock rows.
            updateP.setObject("lpn_lock_type", 4);
            updateP.setObject("old_lpn_id", dataRow.getObject("lpn_id"));
            updateP.setObject("old_lpn_lock_type", dataRow.getObject("lpn_lock_type"));
            masterDaoHelper.updateTable("bs_lpn_stock", updateP);

            // One EVT_WMS00041 log entry is written per LPN and references the disassembly order
            // code, not the QC record code.
            BsLogDto bsLogDto = new BsLogDto();
            bsLogDto.getBody().setObject("org_code", orgCode);
            bsLogDto.getBody().setObject("evt_code", "EVT_WMS00041");
            bsLogDto.getBody().setObject("lpn_id", dataRow.getObject("lpn_id"));
            bsLogDto.getBody().setObject("lpn", dataRow.getObject("lpn"));
            bsLogDto.getBody().setObject("mtrl_code", dataRow.getObject("mtrl_code"));
            bsLogDto.getBody().setObject("ref_trx_code", qcInfo.getString("sd_trx_code"));
            bsLogDto.add("bs_lpn_stock").addAll(updateP);
            bsService.insertBsLog(bsLogDto);
        }

    }




    /**
     * Builds one stock row for a non-lot-managed material: lpn_type 0, no lpn label, and the full
     * quantity for the line in a single row. No label rule is consulted.
     */
    private void addLpnStockWhenMgTypeIsNotLpn(DataRow dataRow, BigDecimal totalLpnQty, String disassyCode) {
        String storelocCode = getDefaultOrPointStorelocCodeByMtrlStore(dataRow);
        DataRow insertRow = new DataRowImpl();
        insertRow.setObject("lpn_id", uuidHelper.next());
        insertRow.setObject("org_code", dataRow.getString("org_code"));
        insertRow.setObject("store_code", dataRow.getString("store_code"));
        insertRow.setObject("mtrl_code", dataRow.getString("mtrl_code"));
        insertRow.setObject("lpn_qty", totalLpnQty);
        insertRow.setObject("init_lqty", totalLpnQty);
        insertRow.setObject("lotno", dataRow.getString("lotno"));
        insertRow.setObject("lpn_type", 0);
        insertRow.setObject("lpn", null);//非批号
        insertRow.setObject("loc_stat", 1);
        // Quality status is 1 only when QC is enabled and org parameter bsp178 is 1; otherwise it
        // is 2. addDisassyMtrlLpn applies the same two conditions to send_qc_stat.
        boolean enableQc = grantHelper.enableQc();
        int bsp178PrmValue = bsOrgPrmService.getInt(dataRow.getString("org_code"), "bsp178", false);
        if (enableQc && bsp178PrmValue == 1) {
            insertRow.setObject("qlty_stat", 1);//待检
        } else {
            insertRow.setObject("qlty_stat", 2);//合格
        }
        // mf_date and fifo_date come from two separate server-time reads, so they can differ
        // slightly.
        insertRow.setDate("mf_date", masterDaoHelper.getServerDateTime());
        insertRow.setDate("fifo_date", masterDaoHelper.getServerDateTime());
        // 获取需要效期
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", dataRow, 9L);
        if (mtrlRow.existsAndNotEmpty("sl_code")) {
            DataRow clRow = checkHelper.checkData("bs_sl", mtrlRow, 0L);
            if (clRow != null) {
                if (clRow.existsAndNotNull("shelf_life")) {
                    insertRow.setObject("exp_date", DateTimeUtils.addDays(insertRow.getDate("fifo_date"),
                            clRow.getInt("shelf_life")));
                }
            }
        }
        insertRow.setObject("ro_date", masterDaoHelper.getServerDateTime());
        insertRow.setObject("lpn_lock_type", 4);
        // The lock is tied to the disassembly order: the line row carries disassy_code from the
        // wms_disassy_mtrl.* columns.
        insertRow.setObject("ref_lock_code", dataRow.getString("disassy_code"));
        insertRow.setObject("is_scrap", "n");
        insertRow.setObject("is_return", "n");
        insertRow.setObject("is_useup", "n");
        insertRow.setObject("msd_stat", BigDecimal.ZERO);
        insertRow.setObject("sp_stat", BigDecimal.ZERO);
        insertRow.setObject("lpn_lock_type", 4);
        insertRow.setObject("is_rc", "n");
        // storeloc_code is set only when a mapped location exists; addBsLog writes a location
        // transaction only for rows that have one.
        if (StringUtils.isNotBlank(storelocCode)) {
            insertRow.setObject("storeloc_code", storelocCode);
        }
        insertRow.setObject("sku_code", dataRow.getObject("sku_code"));
        // The order of the next three calls matters: the stock row must carry its final values and
        // lpn_id before it is logged and linked to the order.
        masterDaoHelper.insertTable("bs_lpn_stock", insertRow);
        addBsLog(insertRow, disassyCode);
        addDisassyMtrlLpn(insertRow, dataRow);
    }

    /**
     * Creates one lot-managed LPN of at most packQty and calls itself for the remainder. For 25
     * units with packQty 10 the rows hold 10, 10 and 5. Each call generates a new label and
     * location lookup.
     */
    private void addLpnStockWhenMgTypeIsLpn(DataRow dataRow, BigDecimal packQty, BigDecimal totalLpnQty, String disassyCode) {

        // Ends the recursion and also skips a line whose computed output is zero or negative, for
        // example when dosage is zero.
        if (NumberUtils.lessEqual(totalLpnQty, BigDecimal.ZERO)) {
            return;
        }

        BigDecimal qty = null;
        //如果剩余数量小于批号数量，添加一条，数量为剩余数量
        if (NumberUtils.less(totalLpnQty, packQty)) {
            qty = totalLpnQty;
        } else {
            //如果剩余数量大于批号数量，就按照批号数量，添加一条，批号数量为批号数量，剩余数量再递归
            qty = packQty;
        }

        // Each pack gets its own label code, with lpn_type 1 marking a labelled LPN.
        String code = createLabelCode(dataRow);
        String storelocCode = getDefaultOrPointStorelocCodeByMtrlStore(dataRow);
        DataRow insertRow = new DataRowImpl();
        insertRow.setObject("lpn_id", uuidHelper.next());
        insertRow.setObject("org_code", dataRow.getString("org_code"));
        insertRow.setObject("store_code", dataRow.getString("store_code"));
        insertRow.setObject("mtrl_code", dataRow.getString("mtrl_code"));
        insertRow.setObject("lpn_qty", qty);
        insertRow.setObject("init_lqty", qty);
        insertRow.setObject("lotno", dataRow.getString("lotno"));
        insertRow.setObject("lpn_type", 1);
        insertRow.setObject("lpn", code);
        insertRow.setObject("loc_stat", 1);
        boolean enableQc = grantHelper.enableQc();
        int bsp178PrmValue = bsOrgPrmService.getInt(dataRow.getString("org_code"), "bsp178", false);
        if (enableQc && bsp178PrmValue == 1) {
            insertRow.setObject("qlty_stat", 1);//待检
        } else {
            insertRow.setObject("qlty_stat", 2);//合格
        }
        insertRow.setDate("mf_date", masterDaoHelper.getServerDateTime());
        insertRow.setDate("fifo_date", masterDaoHelper.getServerDateTime());
        // 获取需要效期
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", dataRow, 9L);
        if (mtrlRow.existsAndNotEmpty("sl_code")) {
            DataRow clRow = checkHelper.checkData("bs_sl", mtrlRow, 0L);
            if (clRow != null) {
                if (clRow.existsAndNotNull("shelf_life")) {
                    insertRow.setObject("exp_date", DateTimeUtils.addDays(insertRow.getDate("fifo_date"),
                            clRow.getInt("shelf_life")));
                }
            }
        }
        insertRow.setObject("ro_date", masterDaoHelper.getServerDateTime());
        insertRow.setObject("lpn_lock_type", 4);
        insertRow.setObject("ref_lock_code", dataRow.getString("disassy_code"));
        insertRow.setObject("is_scrap", "n");
        insertRow.setObject("is_return", "n");
        insertRow.setObject("is_useup", "n");
        insertRow.setObject("msd_stat", BigDecimal.ZERO);
        insertRow.setObject("sp_stat", BigDecimal.ZERO);
        insertRow.setObject("lpn_lock_type", 4);
        insertRow.setObject("is_rc", "n");
        if (StringUtils.isNotBlank(storelocCode)) {
            insertRow.setObject("storeloc_code", storelocCode);
        }
        insertRow.setObject("sku_code", dataRow.getObject("sku_code"));
        masterDaoHelper.insertTable("bs_lpn_stock", insertRow);
        addBsLog(insertRow, disassyCode);
        addDisassyMtrlLpn(insertRow, dataRow);

        // packQty is subtracted, not qty; on the last short pack this leaves zero or a negative
        // value, so the recursion stops there.
        totalLpnQty = NumberUtils.subtract(totalLpnQty, packQty);
        if (NumberUtils.greater(totalLpnQty, BigDecimal.ZERO)) {
            addLpnStockWhenMgTypeIsLpn(dataRow, packQty, totalLpnQty, disassyCode);
        }
    }

    /**
     * Lot-managed material with no pack size: one labelled LPN holds the whole computed quantity.
     * Unlike the pack builder there is no check for a zero or negative quantity.
     */
    private void addStockWhenMgTypeIsLpnPackQtyIsZero(DataRow dataRow, BigDecimal totalLpnQty, String disassyCode) {

        // The label rule reads mg_type, which createDisassyLpn has already set to 1 for this path,
        // so a code is generated here.
        String code = createLabelCode(dataRow);
        String storelocCode = getDefaultOrPointStorelocCodeByMtrlStore(dataRow);
        DataRow insertRow = new DataRowImpl();
        insertRow.setObject("lpn_id", uuidHelper.next());
        insertRow.setObject("org_code", dataRow.getString("org_code"));
        insertRow.setObject("store_code", dataRow.getString("store_code"));
        insertRow.setObject("mtrl_code", dataRow.getString("mtrl_code"));
        insertRow.setObject("lpn_qty", totalLpnQty);
        insertRow.setObject("init_lqty", totalLpnQty);
        insertRow.setObject("lotno", dataRow.getString("lotno"));
        insertRow.setObject("lpn_type", 1);
        insertRow.setObject("lpn", code);
        insertRow.setObject("loc_stat", 1);
        boolean enableQc = grantHelper.enableQc();
        int bsp178PrmValue = bsOrgPrmService.getInt(dataRow.getString("org_code"), "bsp178", false);
        if (enableQc && bsp178PrmValue == 1) {
            insertRow.setObject("qlty_stat", 1);//待检
        } else {
            insertRow.setObject("qlty_stat", 2);//合格
        }
        insertRow.setDate("mf_date", masterDaoHelper.getServerDateTime());
        insertRow.setDate("fifo_date", masterDaoHelper.getServerDateTime());
        // 获取需要效期
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", dataRow, 9L);
        if (mtrlRow.existsAndNotEmpty("sl_code")) {
            DataRow clRow = checkHelper.checkData("bs_sl", mtrlRow, 0L);
            if (clRow != null) {
                if (clRow.existsAndNotNull("shelf_life")) {
                    insertRow.setObject("exp_date", DateTimeUtils.addDays(insertRow.getDate("fifo_date"),
                            clRow.getInt("shelf_life")));
                }
            }
        }
        insertRow.setObject("ro_date", masterDaoHelper.getServerDateTime());
        insertRow.setObject("lpn_lock_type", 4);
        insertRow.setObject("ref_lock_code", dataRow.getString("disassy_code"));
        insertRow.setObject("is_scrap", "n");
        insertRow.setObject("is_return", "n");
        insertRow.setObject("is_useup", "n");
        insertRow.setObject("msd_stat", BigDecimal.ZERO);
        insertRow.setObject("sp_stat", BigDecimal.ZERO);
        insertRow.setObject("lpn_lock_type", 4);
        insertRow.setObject("is_rc", "n");
        if (StringUtils.isNotBlank(storelocCode)) {
            insertRow.setObject("storeloc_code", storelocCode);
        }
        insertRow.setObject("sku_code", dataRow.getObject("sku_code"));
        masterDaoHelper.insertTable("bs_lpn_stock", insertRow);
        addBsLog(insertRow, disassyCode);
        addDisassyMtrlLpn(insertRow, dataRow);

    }

    /**
     * Generates exactly one label code when the row's mg_type is 1, and returns null otherwise.
     * For mtrl_ptype 2 or 3 the rule comes from org parameter bsp181; for every other type it
     * comes from bsp182.
     */
    private String createLabelCode(DataRow afRow) {
        if (1 == afRow.getInt("mg_type")) {
            String prmValue = null;//生成标签的规则
            if ((2 == afRow.getInt("mtrl_ptype")) || (3 == afRow.getInt("mtrl_ptype"))) {
                prmValue = bsOrgPrmService.getString(afRow.getString("org_code"),
                        "bsp181", true);
            } else {
                prmValue = bsOrgPrmService.getString(afRow.getString("org_code"),
                        "bsp182", true);
            }
            DataRow p = DataRowImpl.create();
            p.setString("label_rule_code", prmValue);
            p.setInt("count", 1);
            p.setString("mtrl_code", afRow.getString("mtrl_code"));
            p.setString("org_code", afRow.getString("org_code"));
            // Supplier, country and customer are passed as empty strings because no partner
            // applies to stock produced by disassembly.
            p.setString("sup_code", "");
            p.setString("country_code", "");
            p.setString("cust_code", "");
            String newLpn = bsService.createLabelCode(p).get(0);

            // [是否给定批号]
            bsLpnCommonService.checkAutoCreateLpn(afRow, newLpn);
            return newLpn;
        }
        return null;
    }

    /**
     * Writes the audit trail for a newly created stock row. A location transaction with source
     * type 518 is added only when the row has a storage location; the EVT_MAS0018 log entry is
     * always written.
     */
    private void addBsLog(DataRow lpnRow, String disassyCode) {

        if (lpnRow.existsAndNotEmpty("storeloc_code")) {
            DataRow p = DataRowImpl.create();
            p.setLong("loctran_inc", masterDaoHelper.getSequenceValue("loctran_inc"));
            p.setObject("org_code", lpnRow.getObject("org_code"));
            p.setObject("trx_date", masterDaoHelper.getServerDateTime());
            p.setObject("trx_by", requestHelper.getUser().getUserCode());
            p.setObject("opt_src_type", 518);//【WM】解体
            // The whole new LPN quantity is booked as the transaction quantity.
            p.setObject("trx_qty", lpnRow.getObject("lpn_qty"));

            p.setObject("io_type", 1);// 出入库方向 1入

            p.setObject("lpn_id", lpnRow.getObject("lpn_id"));
            p.setObject("lpn", lpnRow.getObject("lpn"));
            p.setObject("mtrl_code", lpnRow.getObject("mtrl_code"));
            p.setObject("store_code", lpnRow.getObject("store_code"));
            p.setObject("storeloc_code", lpnRow.getObject("storeloc_code"));
            p.setObject("ref_trx_code", disassyCode);
            masterDaoHelper.insertTable("bs_storeloc_tran", p);
        }


        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", lpnRow.getString("org_code"));
        bsLogDto.getBody().setLong("bslog_inc", masterDaoHelper.getSequenceValue("bslog_inc"));
        bsLogDto.getBody().setString("evt_code", "EVT_MAS0018");
        bsLogDto.getBody().setDate("evt_date", masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("evt_by", requestHelper.getUser().getUserCode());
        bsLogDto.getBody().setString("lpn_id", lpnRow.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", lpnRow.existsAndNotEmpty("lpn") ? lpnRow.getString("lpn") : null);
        bsLogDto.getBody().setString("mtrl_code", lpnRow.getString("mtrl_code"));
        bsLogDto.getBody().setNumeric("lpn_qty", lpnRow.getNumeric("lpn_qty"));
        // The quantity before the event is zero because this LPN did not exist before.
        bsLogDto.getBody().setNumeric("lpn_qty_bf", BigDecimal.ZERO);
        bsLogDto.getBody().setString("ref_trx_code", disassyCode);
        // The full inserted stock row is attached so the log holds every value written to
        // bs_lpn_stock.
        bsLogDto.add("bs_lpn_stock").addAll(lpnRow);
        bsService.insertBsLog(bsLogDto);
    }

    /**
     * Links a new stock LPN to its order and material line. The link starts with is_sure 'n' and a
     * print count of zero, and its quantity equals the stock row's lpn_qty.
     */
    private void addDisassyMtrlLpn(DataRow stockDataRow, DataRow disassyMtrlRow) {
        DataRow insertRow = new DataRowImpl();
        insertRow.setString("disassy_mtrl_lpn_id", uuidHelper.next());
        insertRow.setObject("org_code", disassyMtrlRow.getString("org_code"));
        insertRow.setObject("disassy_code", disassyMtrlRow.getString("disassy_code"));
        insertRow.setObject("mtrl_code", disassyMtrlRow.getString("mtrl_code"));
        insertRow.setObject("lpn_id", stockDataRow.getString("lpn_id"));
        insertRow.setObject("lpn", stockDataRow.getObject("lpn"));
        insertRow.setObject("qty", stockDataRow.getNumeric("lpn_qty"));
        insertRow.setObject("is_sure", "n");
        insertRow.setObject("print_cn", BigDecimal.ZERO);
        boolean enableQc = grantHelper.enableQc();
        int bsp178PrmValue = bsOrgPrmService.getInt(disassyMtrlRow.getString("org_code"), "bsp178", false);
        // send_qc_stat is 2 under the same QC conditions that gave the stock row quality status 1;
        // otherwise it is 1.
        if (enableQc && bsp178PrmValue == 1) {
            insertRow.setObject("send_qc_stat", 2);
        } else {
            insertRow.setObject("send_qc_stat", 1);
        }
        // print_stat is 1 when mg_type is 2 or 3 and 2 for any other value, including the
        // lot-managed value 1.
        insertRow.setObject("print_stat",
                disassyMtrlRow.getInt("mg_type") != 2 && disassyMtrlRow.getInt("mg_type") != 3 ? 2 : 1);
        masterDaoHelper.insertTable("wms_disassy_mtrl_lpn", insertRow);
    }

    /**
     * Marks every processed product LPN as is_created_mtrl 'y' in one batch update. The row id and
     * previous flag are copied as old_ values to identify each row.
     */
    private void updateDisassyProdLpn(List<DataRow> disassyProdLpnListRows) {
        List<DataRow> updateList = new ArrayList<>();
        for (DataRow disassyProdLpnListRow : disassyProdLpnListRows) {
            DataRow updateParams = DataRowImpl.create();
            BsUtils.setOldColumnCodeAndValueFromRow(updateParams, disassyProdLpnListRow,
                    new String[]{"disassy_prod_lpn_id", "is_created_mtrl"});
            updateParams.setString("is_created_mtrl", "y");
            updateList.add(updateParams);
        }
        masterDaoHelper.updateTable("wms_disassy_prod_lpn", updateList);
    }

    /**
     * Sets the order to disassy_stat 3 only when no product LPN is still flagged 'n' and uncmp_qty
     * is zero. Otherwise the order is left unchanged.
     */
    private void updateWmsDisassy(DataRow disassyRow) {
        String sql = "select wms_disassy_prod_lpn.* from wms_disassy_prod_lpn where org_code=:org_code and disassy_code=:disassy_code and is_created_mtrl='n' ";
        DataRow params = new DataRowImpl();
        params.setString("org_code", disassyRow.getString("org_code"));
        params.setString("disassy_code", disassyRow.getString("disassy_code"));
        DataTable dataTable = masterDaoHelper.select(sql, params);
        // uncmp_qty is read from the header row loaded at the start of createDisassyLpn and is not
        // reloaded.
        if (dataTable.isEmpty() && NumberUtils.equal(disassyRow.getNumeric("uncmp_qty"), BigDecimal.ZERO)) {
            DataRow param = DataRowImpl.create();
            param.setObject("disassy_stat", 3);
            param.setObject("old_disassy_code", disassyRow.getObject("disassy_code"));
            param.setObject("old_org_code", disassyRow.getObject("org_code"));
            param.setObject("old_disassy_stat", disassyRow.getObject("disassy_stat"));
            masterDaoHelper.updateTable("wms_disassy", param);
        }
    }

    /**
     * Picks the mapped storage location with the highest storeloc_class for the material and
     * store. An empty string means no mapping exists, which callers treat as no location.
     */
    private String getDefaultOrPointStorelocCodeByMtrlStore(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "mtrl_code"}, 5L);
        String sql = "select storeloc_code from bs_storeloc_mtrl b " +
                "where b.mtrl_code=:mtrl_code and b.store_code=:store_code and b.org_code=:org_code " +
                "order by storeloc_class desc";
        DataRow row = masterDaoHelper.selectOne(sql, params);
        if (row == null) {
            return "";
        }
        return row.getString("storeloc_code");
    }


}
