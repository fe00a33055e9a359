/*
 * Records an inventory-loss issue of spare parts against an audit document's detail rows. The read
 * methods list a store's unfinished detail rows, each tagged with a stock location that still
 * holds the part. They also list the stock rows that can be issued and derive a default and
 * maximum quantity for the chosen stock. checkBeforeSave validates the chosen row, and
 * insertAndUpdateDBQuantity then writes five tables in a fixed order and reports through
 * is_warehousing_done whether the audit is finished. Callers pass state between steps in one
 * DataRow, keyed by the constants below, and only the first row of each table is used.
 */
package com.renvevex.ims.common.service.eam.sparemanage;

import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.EamServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

public class EamSpareOutBillQuantityService extends BaseService {
    /**
     * Key of the unfinished audit-detail table carried in the request row; checkInputQuantity and
     * insertAndUpdateDBQuantity read only its first row, and insertAndUpdateDBQuantity may replace
     * it with a freshly queried list.
     */
    public final static String SMD_DT_TABLE = "smd_dt_table";
    /**
     * Key of the issuable stock table in the request row; getOutQtyBySmdDt and
     * insertAndUpdateDBQuantity use only its first row.
     */
    public final static String SPARE_NID_STOCK_TABLE = "spare_nid_stock_table";
    /**
     * Output key set to "y" when no unfinished detail row remains for the audit and store,
     * otherwise "n".
     */
    public final static String IS_WAREHOUSING_DONE = "is_warehousing_done";
    @Autowired
    private BsService bsService;
    @Autowired
    private EamSpareRuBillIdService eamSpareRuBillIdService;
    @Autowired
    private EamServiceIntercept eamServiceIntercept;

    /**
     * 盘亏单 - 新增盘亏单数量 获取未作业完成的SMD单据明细
     *
     * @param params 传入的参数
     * @return com.renvevex.ims.fa.core.dao.util.DataRow
     */
    public DataRow getSmdDtOutQuantityList(DataRow params) {
        DataRow result = DataRowImpl.create();
        // The three keys are validated through checkHelper and copied into a fresh row, so only
        // these values are bound into the query.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String auditCode = checkHelper.checkParamsAndGetValue(params, "audit_code", 3L, String.class);
        String storeCode = checkHelper.checkParamsAndGetValue(params, "store_code", 3L, String.class);
        DataRow row = DataRowImpl.create();
        row.setString("org_code", orgCode);
        row.setString("audit_code", auditCode);
        row.setString("store_code", storeCode);
        // Returns only rows with qty above cmp_qty whose part has smd_mg_type 1. The inner joins
        // drop rows lacking a part or store record. uncmp_qty is computed in SQL, and the two
        // recommend columns are placeholders that getRecommendInfo overwrites.
        String sql = "select a.audit_code, a.seq, a.org_code, a.smd_code, a.store_code, a.qty,\n" +
                " a.cmp_qty, a.qty-a.cmp_qty uncmp_qty, b.smd_name, b.smd_type,\n" +
                " c.store_name, '1' as recommend_info, '2' as recommend_info_bool\n" +
                "from eam_au_smd_dt a\n" +
                "inner join bs_spare_md b on\n" +
                " a.org_code = b.org_code\n" +
                " and a.smd_code = b.smd_code\n" +
                "inner join bs_store c on\n" +
                " a.org_code = c.org_code\n" +
                " and a.store_code = c.store_code\n" +
                "where\n" +
                " a.org_code = :org_code\n" +
                " and a.audit_code = :audit_code\n" +
                " and a.qty>a.cmp_qty\n" +
                " and b.smd_mg_type = 1\n" +
                " and a.store_code = :store_code\n" +
                "order by a.smd_code";
        DataTable dataTable = masterDaoHelper.select(sql, row);
        result.setObject(SMD_DT_TABLE, dataTable);
        // Runs one extra stock query per detail row to fill its recommendation fields in place.
        for (DataRow dataRow : dataTable.getRows()) {
            getRecommendInfo(dataRow);
        }
        return result;
    }

    /**
     * 校验备件编码：备件管理类型须为1，且该备件在盘点单中存在未全部出库的明细行
     *
     * @param dataRow 传入的参数
     */
    public void checkSmdCode(DataRow dataRow) {
        String orgCode = checkHelper.checkParamsAndGetValue(dataRow, "org_code", 3L, String.class);
        String smdCode = checkHelper.checkParamsAndGetValue(dataRow, "smd_code", 3L, String.class);
        String storeCode = checkHelper.checkParamsAndGetValue(dataRow, "store_code", 3L, String.class);
        DataRow mdParam = DataRowImpl.create();
        mdParam.setString("model_code", "bs_spare_md");//备件
        mdParam.setString("smd_code", smdCode);
        mdParam.setString("org_code", orgCode);
        mdParam.setLong("check_type", 11L);
        DataRow checkData = checkHelper.checkData(mdParam);
        // Only parts whose management type is 1 pass; any other value raises the column-status
        // message built from checkData.
        boolean typeBool = checkData.getInt("smd_mg_type") == 1;
        BusinessAssertion.isTrue(typeBool, checkHelper.getColumnStatNotOptMsg(checkData, "smd_code", "smd_mg_type"));
        // The audit header must have audit_type 2 and audit_stat 2. Because these conditions sit
        // in the WHERE clause, detail rows without a matching header are excluded even though the
        // join is a left join. audit_code is bound straight from dataRow and is not validated
        // above.
        String mdSql = "select \n" +
                " eam_au_smd_dt.qty,\n" +
                " eam_au_smd_dt.cmp_qty\n" +
                "from\n" +
                " eam_au_smd_dt\n" +
                "left join eam_au_smd_hd on\n" +
                " eam_au_smd_dt.audit_code = eam_au_smd_hd.audit_code\n" +
                " and eam_au_smd_dt.org_code = eam_au_smd_hd.org_code\n" +
                "where\n" +
                " eam_au_smd_dt.org_code = :org_code\n" +
                " and eam_au_smd_dt.smd_code = :smd_code\n" +
                " and eam_au_smd_dt.audit_code = :audit_code\n" +
                " and eam_au_smd_dt.store_code = :store_code\n" +
                " and eam_au_smd_hd.audit_type = 2\n" +
                " and eam_au_smd_hd.audit_stat = 2";
        DataRow smdDtRow = masterDaoHelper.selectOne(mdSql, dataRow);
        // No matching detail row for this part, store and audit fails with message 0161.
        BusinessAssertion.isNotNull(smdDtRow, messageHelper.getAsFormat("eam.msg.0161", smdCode, storeCode, dataRow.getString("audit_code")));
        BigDecimal qty = smdDtRow.getNumeric("qty");
        BigDecimal cmpQty = smdDtRow.getNumeric("cmp_qty");
        // Rejects a detail row that is already complete: qty 5 with cmp_qty 5 fails, while qty 5
        // with cmp_qty 3 passes.
        boolean flag = NumberUtils.lessEqual(qty, cmpQty);
        BusinessAssertion.isFalse(flag, messageHelper.getAsFormat("eam.msg.0139", smdCode, storeCode));
    }

    /**
     * 盘亏单 - 新增盘亏单 - 获取可作业的备件数量（bs_spare_nid_stock）
     *
     * @param params 前端传入的参数
     * @return com.renvevex.ims.fa.core.dao.util.DataRow
     */
    public DataRow getSpareNidStockList(DataRow params) {
        DataRow result = DataRowImpl.create();
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String storeCode = checkHelper.checkParamsAndGetValue(params, "store_code", 3L, String.class);
        String auditCode = checkHelper.checkParamsAndGetValue(params, "audit_code", 3L, String.class);
        DataRow row = DataRowImpl.create();
        row.setString("org_code", orgCode);
        row.setString("store_code", storeCode);
        row.setString("audit_code", auditCode);
        // The filter fragment is one of two fixed strings, so user values reach the SQL only as
        // bound parameters.
        String codeSql = "";
        //如果有库位编码优先取库位编码
        boolean flag = params.existsAndNotEmpty("storeloc_code");
        // A non-empty storeloc_code takes precedence, and smd_code is then ignored; otherwise
        // smd_code is bound as is.
        if (flag) {
            row.setString("storeloc_code", params.getString("storeloc_code"));
            codeSql = "and a.storeloc_code = :storeloc_code";
        } else {
            row.setString("smd_code", params.getString("smd_code"));
            codeSql = "and a.smd_code = :smd_code";
        }
        // Only stock with positive quantity and spare_stat 0 is returned. The conditions on d keep
        // only parts that still have an unfinished detail row in this audit and store.
        String sql = "select a.nid_stock_id, a.org_code, a.smd_code, b.smd_name , a.store_code ,\n" +
                "  a.storeloc_code , a.spare_qty , c.store_name\n" +
                "from bs_spare_nid_stock a\n" +
                "left join bs_spare_md b on a.smd_code = b.smd_code and b.org_code = a.org_code\n" +
                "left join bs_store c on c.store_code = a.store_code and c.org_code = a.org_code\n" +
                "left join eam_au_smd_dt d on d.org_code = a.org_code and a.smd_code = d.smd_code\n" +
                "where\n" +
                "  a.org_code = :org_code and a.store_code = :store_code\n" +
                "  " + codeSql + "\n" +
                "  and a.spare_qty > 0 and a.spare_stat = 0\n" +
                "  and d.cmp_qty < d.qty\n" +
                "  and d.store_code = :store_code\n" +
                "  and d.audit_code = :audit_code";
        DataTable dataTable = masterDaoHelper.select(sql, row);
        // An empty result fails with message 0168, so callers always receive at least one stock
        // row.
        BusinessAssertion.isFalse(dataTable.isEmpty(), messageHelper.getAsFormat("eam.msg.0168"));
        result.setObject(SPARE_NID_STOCK_TABLE, dataTable);
        return result;
    }

    /**
     * 盘亏单 - 新增盘亏单 - 根据备件库存和盘点明细计算默认出库数量及其上限
     *
     * @param dataRow 前端传入的参数
     */
    public void getOutQtyBySmdDt(DataRow dataRow) {
        // The stock table comes from the request row; an empty table fails with 0078 and only row
        // 0 is used.
        DataTable table = dataRow.getObject(SPARE_NID_STOCK_TABLE, DataTable.class);
        //取出bs_spare_nid_stock中的数量信息
        BusinessAssertion.isFalse(table.isEmpty(), messageHelper.getAsFormat("eam.msg.0078"));
        DataRow row = table.get(0);
        BigDecimal lpnQty = row.getNumeric("spare_qty");
        //自定义校验扩展
        checkHelper.checkCustomInterfaceCall(() -> {
            DataRow inParams = DataRowImpl.create().addAll(dataRow);
            DataRow outParams = DataRowImpl.create();
            eamServiceIntercept.eamCheckForSpareOutApi(inParams, outParams, 1);
            dataRow.addAll(outParams);
        });

        //获取eam_au_smd_dt中的数量信息
        DataRow param = DataRowImpl.create();
        // smd_code comes from the chosen stock row, while store and audit come from the request.
        param.setObject("smd_code", row.getObject("smd_code"));
        param.setObject("store_code", dataRow.getObject("store_code"));
        param.setObject("audit_code", dataRow.getObject("audit_code"));
        String sql = "select qty,cmp_qty from eam_au_smd_dt where smd_code = :smd_code and store_code = :store_code and audit_code = :audit_code";
        DataRow smdDtRow = masterDaoHelper.selectOne(sql, param);
        // A null detail row sets qty to null and leaves any max_qty already in the row unchanged.
        if (smdDtRow != null) {
            //待完成数量（eam_au_smd_dt） = 申请数量（qty）- 已完成数量（cmp_qty）
            BigDecimal unCmpQty = NumberUtils.subtract(smdDtRow.getNumeric("qty"), smdDtRow.getNumeric("cmp_qty"));
            //出入库数量 = 供应商备件 >  待完成数量（eam_au_smd_dt） 取 待完成数量（eam_au_smd_dt），反之取 供应商备件；
            dataRow.setObject("qty", NumberUtils.less(lpnQty, unCmpQty) ? lpnQty : unCmpQty);
            //出入库数量上限 = 供应商备件 >  待完成数量（eam_au_smd_dt） 取 待完成数量（eam_au_smd_dt），反之取 供应商备件；
            dataRow.setObject("max_qty", NumberUtils.less(lpnQty, unCmpQty) ? lpnQty : unCmpQty);
        } else {
            dataRow.setObject("qty", null);
        }
    }

    /**
     * 保存前校验：
     * 1.库位编码非空时校验库位编码，否则校验备件编码
     * 2.校验出入库数量
     * @param params 参数
     */
    public void checkBeforeSave(DataRow params) {
        //数据校验
        boolean flag = params.existsAndNotEmpty("storeloc_code");
        // When a location is given, checking is delegated to the receipt service's location check;
        // otherwise checkSmdCode runs. The quantity check runs in both cases.
        if (flag) {
            eamSpareRuBillIdService.checkStorelocCode(params);
        } else {
            checkSmdCode(params);
        }
        checkInputQuantity(params);
    }

    /**
     * 盘亏单 - 新增盘亏单 - 添加盘亏单的时候，同步盘点单内备件的已完成数量
     *
     * @param dataRow 前端传入的参数
     */
    @MasterTransactional
    public void insertAndUpdateDBQuantity(DataRow dataRow) {
        // org_code and audit_code are read without validation here and are expected to have passed
        // checkBeforeSave.
        String orgCode = dataRow.getString("org_code");
        String auditCode = dataRow.getString("audit_code");
        //出入库数量
        BigDecimal inQty = dataRow.getNumeric("qty");
        //eam_au_smd_dt 备件清单信息
        DataTable dataTable = dataRow.getObject(SMD_DT_TABLE, DataTable.class);
        // Both tables must be present and non-empty in the request row, because row 0 of each is
        // dereferenced directly.
        DataRow smdDtDataRow = dataTable.get(0);
        //bs_spare_nid_stock 供应商备件信息
        DataTable spareNidStoreTable = dataRow.getObject(SPARE_NID_STOCK_TABLE, DataTable.class);
        DataRow spareNidStoreRow = spareNidStoreTable.get(0);
        //新增eam_au_spare_dt，更新eam_au_smd_dt，更新eam_au_smd_hd，更新bs_spare_nid_stock，新增eam_smd_trans
        insertSpareDt(orgCode, auditCode, inQty, smdDtDataRow, spareNidStoreRow);
        updateEamAuSmdDt(orgCode, auditCode, inQty, smdDtDataRow);
        updateEamAuSmdHd(orgCode, auditCode, dataRow, smdDtDataRow);
        updateBsSpareNidStock(inQty, spareNidStoreRow);
        insertEamSmdTrans(orgCode, auditCode, smdDtDataRow, spareNidStoreRow, inQty);
        //使用：盘亏
        checkHelper.checkCustomInterfaceCall(() -> {
            DataRow inParams = DataRowImpl.create().addAll(dataRow);
            DataRow outParams = DataRowImpl.create();
            eamServiceIntercept.eamSaveForSpareOutApi(inParams, outParams, 1);
            dataRow.addAll(outParams);
        });

        //判断该行是否已全部完成,未完成为n
        BigDecimal cmpQty = NumberUtils.add(smdDtDataRow.getNumeric("cmp_qty"), inQty);
        BigDecimal qty = smdDtDataRow.getNumeric("qty");
        boolean flag = NumberUtils.lessEqual(qty, cmpQty);
        if (!flag) {
            // Keeps the in-memory row consistent with the database for the next issue: in the
            // example above cmp_qty becomes 7 and uncmp_qty goes from 6 to 3.
            smdDtDataRow.setObject("cmp_qty", cmpQty);
            smdDtDataRow.setObject("uncmp_qty", NumberUtils.subtract(smdDtDataRow.getNumeric("uncmp_qty"), inQty));
            dataRow.setString(IS_WAREHOUSING_DONE, "n");
        } else {//判断该盘点单内是否有未完成数量大于0的备件
            // Once this row is complete, the unfinished list is re-queried using dataRow's org,
            // audit and store. An empty result means the store's part of the audit is done.
            DataRow smdDtOutQuantityList = getSmdDtOutQuantityList(dataRow);
            DataTable smdDtTable = smdDtOutQuantityList.getObject(SMD_DT_TABLE, DataTable.class);
            if (smdDtTable.isEmpty()) {
                dataRow.setString(IS_WAREHOUSING_DONE, "y");
            } else {
                // The refreshed list replaces the old table so that the next issue works on a
                // still-open row.
                dataRow.setObject(SMD_DT_TABLE, smdDtTable);
                dataRow.setString(IS_WAREHOUSING_DONE, "n");
            }
        }

    }

    /**
     * 校验出入库的数量是否大于eam_au_smd_dt盘点备件清单明细的未完成数量,是否大于出入库数量上限
     * @param dataRow
     */
    public void checkInputQuantity(DataRow dataRow) {
        //检查出入库数量
        checkHelper.checkNumberDataRow(dataRow, "qty", 512L);
        BigDecimal inQty = dataRow.getNumeric("qty");
        DataTable dataTable = dataRow.getObject(SMD_DT_TABLE, DataTable.class);
        DataRow smdDtDataRow = dataTable.get(0);
        //获取未完成数量（qty - cmp_qty）
        BigDecimal unCmpQty = NumberUtils.subtract(smdDtDataRow.getNumeric("qty"), smdDtDataRow.getNumeric("cmp_qty"));
        // Rejects over-issuing: qty 10 with cmp_qty 7 leaves 3, so an input of 4 fails with
        // message 0378.
        BusinessAssertion.isFalse(NumberUtils.greater(inQty, unCmpQty),
                messageHelper.getAsFormat("eam.msg.0378", inQty, unCmpQty));
        // max_qty is optional and is checked only when present, as set by getOutQtyBySmdDt.
        if (dataRow.existsAndNotEmpty("max_qty")) {
            BigDecimal maxQty = dataRow.getNumeric("max_qty");
            if (NumberUtils.greater(inQty, maxQty)) {
                String s = messageHelper.get("eam.msg.0171");
                String mess = messageHelper.get(s + messageHelper.get("common.colon") + NumberUtils.toStr(inQty));
                // The error reports the allowed range as zero to max_qty.
                throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.2", mess, BigDecimal.ZERO, maxQty));
            }
        }
    }

    /**
     * 盘亏单 - 新增盘亏单 - 获取eam_au_smd_dt单个对象
     *
     * @param dtRow 前端传入的参数
     * @return
     */
    public DataRow getEamAuSmdDt(DataRow dtRow) {
        //校验必输校验项
        checkHelper.checkParamsAndGetValue(dtRow, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(dtRow, "audit_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(dtRow, "seq", 3L, Long.class);
        String sql = "select a.audit_code, a.seq, a.org_code, a.smd_code, a.store_code, a.qty,\n" +
                " a.cmp_qty, a.qty-a.cmp_qty uncmp_qty, b.smd_name, b.smd_type,\n" +
                " c.store_name, '1' as recommend_info, '2' as recommend_info_bool\n" +
                "from eam_au_smd_dt a\n" +
                "inner join bs_spare_md b on\n" +
                " a.org_code = b.org_code\n" +
                " and a.smd_code = b.smd_code\n" +
                "inner join bs_store c on\n" +
                " a.org_code = c.org_code\n" +
                " and a.store_code = c.store_code\n" +
                "where\n" +
                " a.org_code = :org_code\n" +
                " and a.audit_code = :audit_code\n" +
                " and a.seq = :seq";
        // Returns null when no detail row matches; the recommendation lookup is skipped in that
        // case.
        DataRow dataRow = masterDaoHelper.selectOne(sql, dtRow);
        if (dataRow != null) {
            getRecommendInfo(dataRow);
        }
        return dataRow;
    }

    /**
     * 新增eam_smd_trans出入库交易记录
     * @param orgCode 生产组织
     * @param auditCode 盘点单据
     * @param auSpareDtDataRow 盘点备件清单明细
     * @param spareNidStoreRow 供应商备件库存
     * @param inQty 出入库数量
     * */
    private void insertEamSmdTrans(String orgCode, String auditCode, DataRow auSpareDtDataRow, DataRow spareNidStoreRow, BigDecimal inQty) {
        DataRow params = new DataRowImpl();
        params.setString("org_code", orgCode);
        params.setString("dn_rule_code", "BS_TRX_CODE");
        // A new transaction code is generated from the BS_TRX_CODE numbering rule for each call.
        String aTrxCode = bsService.createCode(params);
        DataRow transDataRow = DataRowImpl.create();
        transDataRow.setObject("org_code", orgCode);
        transDataRow.setObject("trx_code", aTrxCode);
        // Each call writes a single record with seq 1 and trx_type EAM0005. io_type 2 marks the
        // record as outbound.
        transDataRow.setObject("seq", 1);
        transDataRow.setObject("trx_type", "EAM0005");
        transDataRow.setObject("trx_date", masterDaoHelper.getServerDateTime());
        transDataRow.setObject("smd_code", spareNidStoreRow.getObject("smd_code"));
        transDataRow.setObject("io_type", 2); //出入库类型出库
        transDataRow.setObject("store_code", spareNidStoreRow.getObject("store_code"));
        transDataRow.setObject("qty", inQty);
        // Links the transaction back to the audit code and the detail row's seq.
        transDataRow.setObject("src_trx_code", auditCode);
        transDataRow.setObject("src_trx_seq", auSpareDtDataRow.getObject("seq"));
        masterDaoHelper.insertTable("eam_smd_trans", transDataRow);
    }

    /**
     * 更新bs_spare_nid_stock，记录日志
     * @param inQty 出入库数量
     * @param spareNidStoreRow 供应商备件库存
     * */
    private void updateBsSpareNidStock(BigDecimal inQty, DataRow spareNidStoreRow) {
        // The row carries the stock id and the current quantity under old_ keys next to the new
        // spare_qty, the same pattern used by the other updates in this class.
        DataRow spareNidStockRow = DataRowImpl.create();
        spareNidStockRow.setObject("old_spare_qty", spareNidStoreRow.getObject("spare_qty"));
        spareNidStockRow.setObject("old_nid_stock_id", spareNidStoreRow.getObject("nid_stock_id"));
        // New quantity is the stock minus the issued amount: spare_qty 8 with inQty 5 gives 3.
        spareNidStockRow.setObject("spare_qty", NumberUtils.subtract(spareNidStoreRow.getNumeric("spare_qty"), inQty));
        masterDaoHelper.updateTable("bs_spare_nid_stock", spareNidStockRow);
        // The log's document code is the part code of the stock row.
        insertLog(spareNidStoreRow, spareNidStockRow, "smd_code");
    }

    /**
     * 盘点单内无待处理明细时，更新eam_au_smd_hd单头状态，记录日志
     * @param orgCode 生产组织
     * @param auditCode 盘点单据
     * @param dataRow 前端传入的参数
     * @param auSpareDtDataRow 盘点备件清单明细
     * */
    private void updateEamAuSmdHd(String orgCode, String auditCode, DataRow dataRow, DataRow auSpareDtDataRow) {
        DataRow auSmdDtParam = DataRowImpl.create();
        auSmdDtParam.setObject("audit_code", auditCode);
        auSmdDtParam.setObject("org_code", orgCode);
        auSmdDtParam.setObject("seq", auSpareDtDataRow.getObject("seq"));
        //是否还有待领用、待退回或未完成数量的明细
        String sqlHasData = "select 1 from eam_au_smd_dt where org_code=:org_code and audit_code = :audit_code and (enable_eam_rcv = 'y' or enable_eam_rtn= 'y' or qty > cmp_qty)";
        Boolean hasData = masterDaoHelper.hasData(sqlHasData, auSmdDtParam);
        if (!hasData) {
            DataRow hdDataRow = DataRowImpl.create();
            // Moves the header from status 2 to status 3; old_audit_stat 2 is passed with the org
            // and audit codes.
            hdDataRow.setObject("audit_stat", 3);
            hdDataRow.setObject("old_org_code", orgCode);
            hdDataRow.setObject("old_audit_stat", 2);
            hdDataRow.setObject("old_audit_code", auditCode);
            masterDaoHelper.updateTable("eam_au_smd_hd", hdDataRow);
            // The log's document code is taken from the request row's audit_code.
            insertLog(dataRow, hdDataRow, "audit_code");
        }
    }

    /**
     * 更新eam_au_smd_dt 盘点备件清单明细
     *
     * <p>cmp_qty = 原cmp_qty + 出入库数量</p>
     *
     * <p>eam_rcv_stat：如原来 eam_rcv_stat=2,则变成1；否则不变</p>
     * @param orgCode 生产组织
     * @param auditCode 盘点单据
     * @param inQty 出入库数量
     * @param auSpareDtDataRow 盘点备件清单明细
     * */
    private void updateEamAuSmdDt(String orgCode, String auditCode, BigDecimal inQty, DataRow auSpareDtDataRow) {
        DataRow smdDtParam = DataRowImpl.create();
        smdDtParam.setObject("org_code", orgCode);
        smdDtParam.setObject("audit_code", auditCode);
        smdDtParam.setObject("seq", auSpareDtDataRow.getObject("seq"));
        // cmp_qty is re-read from the database, so the increment starts from the stored value
        // rather than the request's copy.
        String sql = "select cmp_qty,eam_rcv_stat,seq from eam_au_smd_dt where org_code = :org_code and audit_code = :audit_code and seq = :seq";
        DataRow auSmdDtDataRow = masterDaoHelper.selectOne(sql, smdDtParam);
        DataRow updateRow = DataRowImpl.create();
        updateRow.setObject("cmp_qty", NumberUtils.add(auSmdDtDataRow.getNumeric("cmp_qty"), inQty));
        int eamRcvStat = auSmdDtDataRow.getInt("eam_rcv_stat");
        // Status 2 becomes 1; every other value is written back unchanged, and the prior value is
        // passed as old_eam_rcv_stat.
        int newEamRcvStat = eamRcvStat == 2 ? 1 : eamRcvStat;
        updateRow.setObject("eam_rcv_stat", newEamRcvStat);
        updateRow.setObject("old_eam_rcv_stat", eamRcvStat);
        updateRow.setObject("old_cmp_qty", auSmdDtDataRow.getObject("cmp_qty"));
        updateRow.setObject("old_seq", auSmdDtDataRow.getObject("seq"));
        updateRow.setObject("old_org_code", orgCode);
        updateRow.setObject("old_audit_code", auditCode);
        masterDaoHelper.updateTable("eam_au_smd_dt", updateRow);
    }

    /**
     * 添加eam_au_spare_dt备件收发明细
     * @param orgCode 生产组织
     * @param auditCode 盘点单据
     * @param inQty 出入库数量
     * @param auSpareDtDataRow 盘点备件清单明细
     * @param spareNidStoreRow 供应商备件库存
     * */
    private void insertSpareDt(String orgCode, String auditCode, BigDecimal inQty, DataRow auSpareDtDataRow, DataRow spareNidStoreRow) {
        // The next sub_seq is computed before the insert, so each issue against the same detail
        // row gets a new number.
        DataRow autoSeqDataRow = getAutoSeq(orgCode, auditCode, auSpareDtDataRow);
        DataRow row = DataRowImpl.create();
        row.setObject("org_code", orgCode);
        row.setObject("audit_code", auditCode);
        row.setObject("seq", auSpareDtDataRow.getObject("seq"));
        row.setObject("sub_seq", autoSeqDataRow.getObject("sub_seq"));
        row.setObject("smd_code", spareNidStoreRow.getObject("smd_code"));
        // Each issue row is created with fixed flags: quality status 2, not received, not
        // returned, QC status 0, not confirmed by the store.
        row.setObject("qlty_stat", 2);
        row.setObject("store_code", spareNidStoreRow.getObject("store_code"));
        row.setObject("storeloc_code", spareNidStoreRow.getObject("storeloc_code"));
        row.setObject("qty", inQty);
        row.setObject("is_eam_rcv", "n");
        row.setObject("is_eam_rtn", "n");
        row.setObject("au_qc_stat", 0);
        row.setObject("is_store_cfm", "n");
        masterDaoHelper.insertTable("eam_au_spare_dt", row);
    }

    /**
     * 获取盘点清单明细下的下一个子序号
     * @param orgCode 生产组织
     * @param auditCode 盘点单据
     * @param auSpareDtDataRow 盘点备件清单明细
     * @return DataRow
     * */
    private DataRow getAutoSeq(String orgCode, String auditCode, DataRow auSpareDtDataRow) {
        DataRow dtParam = DataRowImpl.create();
        dtParam.setString("audit_code", auditCode);
        dtParam.setString("org_code", orgCode);
        dtParam.setLong("seq", auSpareDtDataRow.getLong("seq"));
        String sqlAutoSeq =
                "select case when max(sub_seq)+ 1 is null then 1 else max(sub_seq)+ 1 end sub_seq\n" +
                        "from eam_au_spare_dt\n" +
                        "where org_code = :org_code and audit_code = :audit_code and seq = :seq";
        return masterDaoHelper.selectOne(sqlAutoSeq, dtParam);
    }

    /**
     * 推荐信息
     * */
    private void getRecommendInfo(DataRow row){
        String sql =
                "select\n"
                        +" store_code,\n"
                        +" storeloc_code\n"
                        +"from\n"
                        +" bs_spare_nid_stock\n"
                        +"where\n"
                        +" org_code =:org_code\n"
                        +" and smd_code =:smd_code\n"
                        +" and store_code =:store_code\n"
                        +" and spare_stat = 0\n"
                        +" and spare_qty > 0\n"
                        +" and storeloc_code is not null";

        DataRow dataRow = masterDaoHelper.selectOne(sql, row);
        if (dataRow == null) {
            // Without such stock the flag becomes "n" and recommend_info keeps whatever the row
            // already held.
            row.setString("recommend_info_bool", "n");
        } else {
            row.setString("recommend_info_bool", "y");
            // The recommendation is the store code and location code joined by " / ".
            row.setString("recommend_info", dataRow.getString("store_code") + " / " + dataRow.getString("storeloc_code"));
        }
    }

    /**
     * 添加日志
     * @param dataRow 原数据
     * @param updateParams 更新时的数据
     * @param codeName 单据编码字段名
     * */
    private void insertLog(DataRow dataRow, DataRow updateParams, String codeName) {
        // Writes a log entry of type "m" holding the full update row, with the document code read
        // from the original row's codeName column.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, codeName));
        masterDaoHelper.insertImsLog(logParams);
    }
}
