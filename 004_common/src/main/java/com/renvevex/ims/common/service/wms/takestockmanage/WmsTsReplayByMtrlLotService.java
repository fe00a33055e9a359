/*
 * Drives a recount of a take-stock order by storage location or by material. Scanning a location
 * or a material validates it and returns the order's counted label rows. Choosing a row checks
 * that the label was in the first count, the entered quantity is checked against a
 * per-organisation multiple, and saving is handed to the LPN recount service. Every step reads and
 * writes one shared params row, so values one call copies in are seen by later calls. Two checks
 * stop with a ClientConfirmException naming a flag, and the client repeats the call with that flag
 * set to "y" to go on.
 */
package com.renvevex.ims.common.service.wms.takestockmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;
import com.renvevex.ims.fa.web.util.FormatHelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 盘点复盘：物料批次复盘服务类
 */
public class WmsTsReplayByMtrlLotService extends BaseService {
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Shared with the LPN-based recount: store and material permission checks, row filtering and
     * the final save all go through it.
     */
    @Autowired
    private WmsTsReplayByLpnService wmsTsReplayByLpnService;
    @Autowired
    private FormatHelper formatHelper;
    @Autowired
    private BsService bsService;

    // 库存条码明细表格标识
    public final static String TS_MTRL_LPN_STOCK_TABLE = "ts_mtrl_lpn_stock_table";
    // 确认盘点物料已经盘点标识
    public final static String CONFIRM_MTRL_ALREADY_TS = "confirm_mtrl_already_ts";
    // 确认盘点数量达到上限标识
    public final static String CONFIRM_TS_QTY_ATTAIN_MAX = "confirm_ts_qty_attain_max";

    /**
     * 查询盘点物料条码信息
     *
     * @param params
     * @return
     */
    public DataRow queryTsMtrlLpnStockTable(DataRow params) {
        // ts_code is required because the query joins the order's label details on it, and
        // store_code is required because the query always filters on it.
        checkHelper.checkParams(params, new String[]{"org_code", "ts_code", "store_code"}, 3L);
        // A one-element list holding 2 is placed in params before the header check below reads
        // them.
        params.setObject("_stat_values_in_ts_stat", Collections.singletonList(2));

        // 检查盘点单是否正常
        DataRow wmsTsHd = checkHelper.checkData("wms_ts_hd", params, 545L);
        // The header's tss_code, tss_type and ts_type are copied into params for later steps that
        // use the same row.
        String tssCode = wmsTsHd.getString("tss_code");
        int tsType = wmsTsHd.getInt("ts_type");
        params.setString("tss_code", tssCode);
        params.setInt("tss_type", wmsTsHd.getInt("tss_type"));
        params.setInt("ts_type", tsType);

        // Only labels listed in this order with ts_lpn_stat 1, and materials with mg_type 2 or 3,
        // are read. The ts_lpn_stat column returned is recomputed as 0 until snd_fact_date is set
        // and 1 after.
        String querySql = "select case when c.snd_fact_date is null then 0 else 1 end ts_lpn_stat, \n" +
                "   a.lpn_id, a.lpn, a.lpn_qty, a.lpn_type, a.mtrl_code, a.store_code, a.storeloc_code, a.lotno, a.sku_code,\n" +
                "   b.mtrl_lev, a.cust_code, b.mtype_code, b.mtrl_name, b.mtrl_desc \n" +
                " from bs_lpn_stock a \n" +
                "  inner join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code \n" +
                "  inner join wms_ts_lpn_dt c on a.org_code = c.org_code and a.lpn_id = c.lpn_id and c.ts_code = :ts_code \n" +
                "  where b.mg_type in (2,3) \n" +
                "  and a.org_code = :org_code \n" +
                "  and a.store_code = :store_code \n" +
                "  and c.ts_lpn_stat = 1 \n";

        // Set by checkStorelocCode; when it is absent, the table covers the whole store.
        if (params.existsAndNotEmpty("storeloc_code")) {
            querySql += " and a.storeloc_code = :storeloc_code  \n";
        }

        // Both optional filters can apply together, narrowing the table to one material at one
        // location.
        if (params.existsAndNotEmpty("scan_mtrl_code")) {
            querySql += " and a.mtrl_code = :scan_mtrl_code  \n";
        }

        // Puts rows not yet recounted (0) ahead of recounted ones (1).
        querySql += " order by case when c.snd_fact_date is null then 0 else 1 end \n";
        DataTable tsLpnStockTable = masterDaoHelper.select(querySql, params);

        // 判断如果扫描到的货位编码存在，但是查询不到相关的库存条码数据，报错
        if (tsLpnStockTable.isEmpty()) {
            // The empty check runs on the raw result, before permission filtering below.
            throw new BusinessException(messageHelper.get("wms.msg.0050"));
        }

        // The table is filtered by the user's material rights, stored under
        // TS_MTRL_LPN_STOCK_TABLE, and the same params row is returned.
        wmsTsReplayByLpnService.filterByUserMtrlPower(params, tsLpnStockTable);
        params.setObject(TS_MTRL_LPN_STOCK_TABLE, tsLpnStockTable);
        return params;
    }

    /**
     * 检查扫描的货位编码是否正常
     * @param params
     * @return
     */
    public DataRow checkStorelocCode(DataRow params) {
        // A scanned location replaces any storeloc_code already in params, so the query filters by
        // the new scan.
        if (params.existsAndNotEmpty("scan_storeloc_code")) {
            params.setString("storeloc_code", params.getString("scan_storeloc_code"));
        }

        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "storeloc_code"}, 3L);
        // Confirms the location exists in the store before any label rows are read.
        checkHelper.checkData("bs_storeloc", params, 9L);
        // 返回标签数据表格，前端进行渲染
        return queryTsMtrlLpnStockTable(params);
    }

    /**
     * 检查扫描的物料编码是否正常
     * @param params
     * @return
     */
    public DataRow checkMtrlCode(DataRow params) {
        // scan_mtrl_code also stays in params, so the later query narrows the table to this
        // material.
        if (params.existsAndNotEmpty("scan_mtrl_code")) {
            params.setString("mtrl_code", params.getString("scan_mtrl_code"));
        }

        checkHelper.checkParams(params, new String[]{"org_code", "ts_code", "mtrl_code"}, 3L);
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", params, 524297L);
        String mtrlCode = mtrlRow.getString("mtrl_code");
        // Permission is checked on the code read from bs_mtrl, not on the raw scan.
        wmsTsReplayByLpnService.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
        params.setString("mtrl_name", mtrlRow.getString("mtrl_name"));
        params.setString("mtrl_desc", mtrlRow.getString("mtrl_desc"));

        // The material must be part of this take-stock order; otherwise wms.msg.0255 names it.
        String queryTsMtlDt = "select mtrl_code from wms_ts_mtrl_dt where org_code = :org_code and ts_code = :ts_code and mtrl_code = :mtrl_code";
        if (!masterDaoHelper.hasData(queryTsMtlDt, params)) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0255", params.getString("mtrl_code")));
        }

        // 直接检查库存条码，然后返回，前端可以直接去检查数量
        return queryTsMtrlLpnStockTable(params);
    }

    /**
     * 检查选择标签记录
     *
     * @param params
     */
    public void checkChooseTsMtrlLpnStockRecord(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "ts_code", "lpn_id"}, 3L);
        String message = "";
        String orgCode = params.getString("org_code");

        // Store rights are only checked when the client sends store_code, and that value is
        // overwritten from the label's stock row just below.
        if (params.existsAndNotEmpty("store_code")) {
            String storeCode = params.getString("store_code");
            wmsTsReplayByLpnService.checkUserStorePower(orgCode, storeCode);
        }

        // The label's stock row supplies lpn_qty, store_code and mtrl_code. storeloc_code and
        // lotno are copied only when non-empty; otherwise any value already in params stays.
        DataRow drLpnStock = checkHelper.checkData("bs_lpn_stock", params, 8590083073L);
        params.setNumeric("lpn_qty", drLpnStock.getNumeric("lpn_qty"));
        params.setString("store_code", drLpnStock.getString("store_code"));
        params.setString("mtrl_code", drLpnStock.getString("mtrl_code"));

        if (drLpnStock.existsAndNotEmpty("storeloc_code")) {
            params.setString("storeloc_code", drLpnStock.getString("storeloc_code"));
        }
        if (drLpnStock.existsAndNotEmpty("lotno")) {
            params.setString("lotno", drLpnStock.getString("lotno"));
        }

        // This must follow the copy above, since the bs_mtrl lookup uses the mtrl_code just taken
        // from the label.
        DataRow drMtrl = checkHelper.checkData("bs_mtrl", params, 1L);
        params.setString("mtrl_name", drMtrl.getString("mtrl_name"));
        params.setString("mtrl_desc", drMtrl.getString("mtrl_desc"));
        params.setInt("mg_type", drMtrl.getInt("mg_type"));
        wmsTsReplayByLpnService.checkUserMtrlPower(params, Collections.singletonList(drMtrl.getString("mtrl_code")));

        String lpn = drLpnStock.getString("lpn");

        // 如果物料已经盘点过了，询问是否重新扫描标签
        String queryTsLpn = "select mtrl_code, ts_lpn_stat, fact_by, snd_fact_by, snd_fact_date \n" +
                " from wms_ts_lpn_dt \n" +
                " where org_code = :org_code and ts_code = :ts_code and lpn_id = :lpn_id";

        DataRow dsTsLpnRow = masterDaoHelper.selectOne(queryTsLpn, params);
        // 判断标签是否在盘点单中
        if (dsTsLpnRow == null) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0259", lpn));
        }

        // A label that is in the order but was not first-counted (ts_lpn_stat 0 or empty fact_by)
        // gets the same wms.msg.0259 as one missing from the order, so only first-counted labels
        // pass.
        if (dsTsLpnRow.getInt("ts_lpn_stat") == 0
                || dsTsLpnRow.existsAndIsEmpty("fact_by")) {
            throw new BusinessException(messageHelper.getAsFormat("wms.msg.0259", lpn));
        }

        // A set snd_fact_by means the label was already recounted. The message shows the material,
        // who recounted it and when, and the client must resend with confirm_mtrl_already_ts = y.
        if (dsTsLpnRow.existsAndNotEmpty("snd_fact_by")) {
            boolean isConfirm = params.existsAndNotEmpty(CONFIRM_MTRL_ALREADY_TS) && "y".equals(params.getString(CONFIRM_MTRL_ALREADY_TS));
            if (!isConfirm) {
                message = messageHelper.getAsFormat("wms.msg.0263",
                        dsTsLpnRow.getString("mtrl_code"),
                        dsTsLpnRow.getString("snd_fact_by"),
                        formatHelper.formatDateTime(dsTsLpnRow.getDate("snd_fact_date")));

                throw new ClientConfirmException(CONFIRM_MTRL_ALREADY_TS, message);
            }
        }
    }

    /**
     * 检查盘点数量
     * @param params
     */
    public void checkTsQty(DataRow params) {
        // ts_qty must be a number from zero up to DbConstants.AMOUNT_MAX_VALUE before the ratio
        // check.
        checkHelper.checkParams(params, new String[]{"org_code", "ts_code", "lpn_id", "ts_qty"}, 3L);
        checkHelper.checkNumberDataRow(params, "ts_qty", "wms.msg.0241", 4096L, BigDecimal.ZERO, DbConstants.AMOUNT_MAX_VALUE);

        String message = "";
        DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 8590083073L);
        String mtrlCode = bsLpnStockRow.getString("mtrl_code");
        wmsTsReplayByLpnService.checkUserMtrlPower(params, Collections.singletonList(mtrlCode));
        // lotno is refreshed from the label even when empty, unlike in
        // checkChooseTsMtrlLpnStockRecord.
        params.setString("lotno", bsLpnStockRow.getString("lotno"));

        // 获取标签、盘点数量
        BigDecimal lpnQty = bsLpnStockRow.getNumeric("lpn_qty");
        BigDecimal tsQty = params.getNumeric("ts_qty");

        // 检查盘点数量是否超过标签数量的 bsp072 倍，超过则提示确认
        int bsp072 = bsOrgPrmService.getInt(params.getString("org_code"), "bsp072", true);
        BigDecimal tsMaxQty = lpnQty.multiply(BigDecimal.valueOf(bsp072));
        if (NumberUtils.greater(tsQty, tsMaxQty)) {
            // With lpn_qty 0 the limit is 0, so any positive ts_qty exceeds it. Dividing by 1 then
            // reports the multiple as ts_qty itself, so 5 gives 5.00.
            if (NumberUtils.equal(lpnQty, BigDecimal.ZERO)) {
                lpnQty = BigDecimal.ONE; // 防止除数为0
            }
            BigDecimal multiple = NumberUtils.divide(tsQty, lpnQty).setScale(2, RoundingMode.HALF_UP);
            // Resending with confirm_ts_qty_attain_max = y accepts the quantity, and a quantity
            // equal to the limit never asks.
            boolean isConfirm = params.existsAndNotEmpty(CONFIRM_TS_QTY_ATTAIN_MAX) && "y".equals(params.getString(CONFIRM_TS_QTY_ATTAIN_MAX));
            if (!isConfirm) {
                message = messageHelper.getAsFormat("wms.msg.0256", tsQty, multiple);
                throw new ClientConfirmException(CONFIRM_TS_QTY_ATTAIN_MAX, message);
            }
        }
    }

    /**
     * 保存盘点
     *
     * @param params
     */
    @MasterTransactional
    public void saveTsReplayByMtrlLot(DataRow params) {
        // All writing is done by the LPN recount service inside this method's master transaction.
        wmsTsReplayByLpnService.saveTsReplayByLpn(params);
    }

}
