/*
 * Executes a spare-part transfer order by quantity. It lists the order's open lines for one source
 * store with a suggested stocked location, checks a confirmed quantity against batch stock and the
 * line's open quantity, and on save moves stock and records the execution. The params DataRow
 * carries state between calls. The spare_nid_stock_table returned by getSpareNidStockList must be
 * put into params before getOutQtyBySmdDt, checkInPutQty or insertDb run. checkInPutQty and
 * getOutQtyBySmdDt leave a one-row mn_md_dt_table in params, and insertDb reads that row. insertDb
 * then reports through is_warehousing_done whether any open line is left for that store.
 */
package com.renvevex.ims.common.service.eam.billmanage;

import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.EamServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Holds no per-request state of its own; the string constants are keys inside the params DataRow
 * that the methods pass to each other, so a caller must use the same keys.
 */
public class EamAllocationByQtyService extends BaseService {
    // 调拨单明细行
    public static final String MN_MD_DT_TABLE = "mn_md_dt_table";
    // 备件批次库存表
    public static final String SPARE_NID_STOCK_TABLE = "spare_nid_stock_table";
    // 备件是否入库成功
    public static final String IS_WAREHOUSING_DONE = "is_warehousing_done";
    /**
     * Supplies the per-organisation parameters bsp104 and bsp082, which decide whether
     * insertBsQueue writes queue rows and in which form.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Used only to generate the transaction code (rule BS_TRX_CODE) that is shared by the queue
     * and transaction rows of one save.
     */
    @Autowired
    private BsService bsService;
    /**
     * Extension point called at the end of checkInPutQty and insertDb; whatever it puts in its out
     * row is merged back into params.
     */
    @Autowired
    private EamServiceIntercept eamServiceIntercept;

    /**
     * 根据物料和仓库获取对应推荐仓库、库区及数量
     *
     * @param params
     */
    public void getRecommendInfo(DataRow params) {
        // All three keys must be present because they feed the stock query directly;
        // getEamMnMdDtByQtyList calls this once per result row, and its select list provides
        // exactly these columns.
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "eam_model_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "src_store_code", 3L, String.class);

        // The caller's eam_model_code is renamed smd_code and src_store_code is renamed store_code
        // to match the stock table's columns.
        DataRow sqlParam = DataRowImpl.create();
        sqlParam.setObject("org_code", params.getObject("org_code"));
        sqlParam.setObject("smd_code", params.getObject("eam_model_code"));
        sqlParam.setObject("store_code", params.getObject("src_store_code"));

        String sql = "select a.store_code,a.storeloc_code,a.spare_qty\n" +
                "  from bs_spare_nid_stock a \n" +
                "  where a.org_code=:org_code\n" +
                "    and a.smd_code=:smd_code\n" +
                "    and a.store_code=:store_code\n" +
                "    and a.spare_stat=0 \n" +
                "    and a.storeloc_code is not null \n" +
                "    and a.spare_qty > 0\n";

        // 获取有库存的库区信息
        DataRow dataRow = masterDaoHelper.selectOne(sql, sqlParam);
        // With no stocked location the flag is "n" and recommend_info and recommend_qty are left
        // as they were, which for rows from getEamMnMdDtByQtyList is the placeholder '1' from the
        // query.
        if (dataRow == null) {
            params.setString("recommend_info_bool", "n");
        } else {
            // For example, store S1, location L3 and stock 5 give recommend_info "S1 / L3" and
            // recommend_qty "5"; the quantity is that one location's stock, not the store total.
            params.setString("recommend_info_bool", "y");
            params.setString("recommend_info", dataRow.getString("store_code") + " / " + dataRow.getString("storeloc_code"));
            params.setString("recommend_qty", dataRow.getString("spare_qty"));
        }
    }

    /**
     * 保存前校验：根据物料和仓库取值，获取该物料在对应仓中可用数量
     */
    public void checkBeforeSave(DataRow params) {
        // 判断库区是否为空
        boolean flag = params.existsAndIsEmpty("storeloc_code");

        // A storeloc_code that is present and non-empty leads to the location check. Otherwise the
        // material check runs, which also requires smd_code and a valid transfer header. Both
        // branches finish by confirming that matching stock exists.
        if (!flag) {
            this.checkStoreLocCode(params);
        } else {
            this.checkSmdCode(params);
        }
        // 确认数量校验
        this.checkInPutQty(params);
    }

    /**
     * 保存
     *
     * @param params
     */
    @MasterTransactional
    public void insertDb(DataRow params) {
        // The order number and store are checked later by getEamMnMdDtByQtyList and the stock
        // helpers; only the organisation is checked up front here.
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);

        BigDecimal inQty = params.getNumeric("qty");

        // 无论执行单号单行执行都需要记录的字段
        DataRow extParam = DataRowImpl.create();
        // These values are computed once so that every row written in this save carries the same
        // order number, timestamp and user.
        extParam.setObject("orgCode", params.getString("org_code"));
        extParam.setObject("eamMnCode", params.getString("eam_mn_code"));
        extParam.setObject("now", masterDaoHelper.getServerDateTime());
        extParam.setObject("userCode", requestHelper.getUser().getUserCode());
        // 确认数量
        extParam.setObject("qty", inQty);

        // 获取调拨单明细表
        DataTable smdCodeMdDtTable = params.getObject(MN_MD_DT_TABLE, DataTable.class);
        // 获取当前调拨单明细行数据
        DataRow smdCodeMdDtRow = smdCodeMdDtTable.get(0);

        // 更新库存
        insertBsSpareNidStock(smdCodeMdDtRow, params);
        // 插入调拨单执行明细
        insertEamMnIdDt(smdCodeMdDtRow, extParam);
        // 更新调拨单明细
        updateEamMnMdDt(smdCodeMdDtRow, extParam);
        // 修改执行单
        updateEamMnMd(extParam, params);
        // 事物编号生成器
        DataRow codeParams = DataRowImpl.create();
        // The transaction code must exist before insertBsQueue and insertEamTrans, which both read
        // aTrxCode from extParam.
        codeParams.setString("org_code", params.getString("org_code"));
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        String aTrxCode = bsService.createCode(codeParams);
        extParam.setObject("aTrxCode", aTrxCode);
        // 更新库存队列
        insertBsQueue(extParam, smdCodeMdDtRow);
        // 插入交易明细
        insertEamTrans(extParam, smdCodeMdDtRow);
        // 接口二开
        checkHelper.checkCustomInterfaceCall(() -> {
            // The hook gets a copy-built row of params so its inputs are separate from the row it
            // writes; its outputs are then merged into params.
            DataRow inParams = DataRowImpl.create().addAll(params);
            DataRow outParams = DataRowImpl.create();
            eamServiceIntercept.eamSaveForApplyApi(inParams, outParams, 1);
            params.addAll(outParams);
        });

        params.setObject("history_row", smdCodeMdDtRow);

        // smdCodeMdDtRow still holds the values read before the save, because updateEamMnMdDt
        // writes a new row to the database and leaves this one alone. For example, 3 open and 2
        // confirmed gives 1 open and 2 more completed.
        BigDecimal auditUnCmpQty = NumberUtils.subtract(smdCodeMdDtRow.getNumeric("audit_uncmp_qty"), inQty);
        BigDecimal auditCmpQty = NumberUtils.add(smdCodeMdDtRow.getNumeric("audit_cmp_qty"), inQty);

        boolean flag = NumberUtils.lessEqual(auditUnCmpQty, BigDecimal.ZERO);
        // Open quantity is left on this line, so the in-memory row is refreshed to match the
        // database and the same line stays selected for the next confirmation.
        if (!flag) {
            smdCodeMdDtRow.setObject("audit_uncmp_qty", auditUnCmpQty);
            smdCodeMdDtRow.setObject("audit_cmp_qty", auditCmpQty);
            params.setString(IS_WAREHOUSING_DONE, "n");
        } else {
            // The line is finished, so the open lines for this order and source store are queried
            // again inside the same transaction, which already reflects this save.
            DataRow mnMdDtParams = this.getEamMnMdDtByQtyList(params);
            DataTable mnMdDtTable = mnMdDtParams.getObject(MN_MD_DT_TABLE, DataTable.class);
            // "y" is set only when no open line with managed type 1 remains for this store;
            // otherwise the refreshed list replaces mn_md_dt_table.
            if (mnMdDtTable.isEmpty()) {
                params.setString(IS_WAREHOUSING_DONE, "y");
            } else {
                params.setObject(MN_MD_DT_TABLE, mnMdDtTable);
                params.setString(IS_WAREHOUSING_DONE, "n");
            }
        }
    }

    /**
     * 获取表格信息
     *
     * @param params
     * @return
     */
    public DataRow getEamMnMdDtByQtyList(DataRow params) {
        // The source store is required because the listing is always limited to one store's lines
        // of the order.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
        String srcStoreCode = checkHelper.checkParamsAndGetValue(params, "src_store_code", 3L, String.class);

        DataRow result = DataRowImpl.create();

        DataRow row = DataRowImpl.create();
        row.setObject("org_code", orgCode);
        row.setObject("eam_mn_code", eamMnCode);
        row.setObject("src_store_code", srcStoreCode);

        // recommend_info and recommend_info_bool are constant placeholders in the select list;
        // each row's values are replaced by the getRecommendInfo loop below.
        String sql = "select a.org_code,a.seq,a.eam_model_code,a.src_store_code,a.to_store_code, a.audit_qty,a.audit_cmp_qty,a.audit_uncmp_qty,b.smd_name eam_model_name,b.smd_type, '1' as recommend_info,'2' as recommend_info_bool,\n" +
                "d.store_name src_store_name,e.store_name to_store_name \n" +
                "  from eam_mn_md_dt a \n" +
                "    inner join bs_spare_md b on a.org_code=b.org_code and a.eam_model_code=b.smd_code \n" +
                "    inner join bs_store d on a.org_code=d.org_code and a.src_store_code=d.store_code \n" +
                "    inner join bs_store e on a.org_code=e.org_code and a.to_store_code=e.store_code \n" +
                "  where a.org_code = :org_code \n" +
                "    and a.eam_mn_code = :eam_mn_code \n" +
                "    and a.audit_uncmp_qty > 0 \n" +
                "    and a.src_store_code = :src_store_code \n" +
                "    and b.smd_mg_type = 1 \n" +
                "order by a.eam_model_code ";

        DataTable dataTable = masterDaoHelper.select(sql, row);

        // The table is stored in result before the loop, but the rows are changed in place, so the
        // returned table already carries the recommendations.
        result.setObject(MN_MD_DT_TABLE, dataTable);

        // 遍历dataTable的datarow，获取推荐
        for (DataRow dataRow : dataTable.getRows()) {
            // Each row is passed as the params of getRecommendInfo; that works because the row has
            // org_code, eam_model_code and src_store_code columns.
            this.getRecommendInfo(dataRow);
        }
        return result;
    }

    /**
     * 库区不为空时，校验库区并获取对应库存
     *
     * @param params
     */
    public void checkStoreLocCode(DataRow params) {
        // The location check needs the source store as well, because the location is validated
        // within that store.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String storeLocCode = checkHelper.checkParamsAndGetValue(params, "storeloc_code", 3L, String.class);
        String storeCode = checkHelper.checkParamsAndGetValue(params, "src_store_code", 3L, String.class);

        DataRow storelocParam = DataRowImpl.create();
        // checkData runs the framework's check of type 1033 for the bs_storeloc model with these
        // keys.
        storelocParam.setLong("check_type", 1033L);
        storelocParam.setString("model_code", "bs_storeloc");
        storelocParam.setString("org_code", orgCode);
        storelocParam.setString("store_code", storeCode);
        storelocParam.setString("storeloc_code", storeLocCode);

        // If this check does not throw, the stock lookup below runs with the location filter,
        // because storeloc_code is known to be filled here.
        checkHelper.checkData(storelocParam);

        // Called for its assertion that at least one matching stock row exists; the returned table
        // is not stored by this method.
        this.getSpareNidStockList(params);
    }

    /**
     * 校验物料信息
     *
     * @param params
     */
    public void checkSmdCode(DataRow params) {
        // smd_code is mandatory here because no location was given, so the material alone selects
        // the stock.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);
        String smdCode = checkHelper.checkParamsAndGetValue(params, "smd_code", 3L, String.class);
        String storeCode = checkHelper.checkParamsAndGetValue(params, "src_store_code", 3L, String.class);

        // 备件是否有效
        DataRow mdParam = DataRowImpl.create();
        mdParam.setString("model_code", "bs_spare_md");
        mdParam.setString("smd_code", smdCode);
        mdParam.setString("org_code", orgCode);
        mdParam.setLong("check_type", 11L);

        DataRow checkData = checkHelper.checkData(mdParam);

        // Only spares with smd_mg_type 1 are accepted, which matches the filter used by
        // getEamMnMdDtByQtyList.
        boolean typeBool = checkData.getInt("smd_mg_type") == 1;
        BusinessAssertion.isTrue(typeBool, checkHelper.getColumnStatNotOptMsg(checkData, "smd_code", "smd_mg_type"));

        // 调拨单头表是否有效
        DataRow mnHdParam = DataRowImpl.create();
        mnHdParam.setString("model_code", "eam_mn_hd");
        mnHdParam.setString("eam_mn_code", eamMnCode);
        mnHdParam.setString("org_code", orgCode);
        mnHdParam.setLong("check_type", 11L);

        DataRow mnHdCheckData = checkHelper.checkData(mnHdParam);

        // The transfer header must be in status 2; updateEamMnMd moves it from 2 to 3 once nothing
        // is left open.
        boolean flag = mnHdCheckData.getInt("eam_mn_stat") == 2;
        BusinessAssertion.isTrue(flag, checkHelper.getColumnStatNotOptMsg(mnHdCheckData, "eam_mn_code", "eam_mn_stat"));

        // 校验物料跟仓库能否查关联字段 audit_uncmp_qty 数据
        DataRow mnMdDtParam = DataRowImpl.create();
        mnMdDtParam.setString("eam_mn_code", eamMnCode);
        mnMdDtParam.setString("org_code", orgCode);
        mnMdDtParam.setString("eam_model_code", smdCode);
        mnMdDtParam.setString("src_store_code", storeCode);

        // The line is matched by order, organisation, material and source store; if no row
        // matches, the save is refused with eam.msg.0211.
        String sql = "select audit_uncmp_qty from eam_mn_md_dt where eam_mn_code = :eam_mn_code and org_code = :org_code and eam_model_code = :eam_model_code and src_store_code = :src_store_code";

        DataRow mnMdDtCheckData = masterDaoHelper.selectOne(sql, mnMdDtParam);
        BusinessAssertion.isNotNull(mnMdDtCheckData, messageHelper.getAsFormat("eam.msg.0211", orgCode, smdCode, storeCode, eamMnCode));

        // A line that exists but has zero open quantity is refused too, so a finished line cannot
        // be executed again.
        boolean unCmpQtyBool = NumberUtils.greater(mnMdDtCheckData.getNumeric("audit_uncmp_qty"), BigDecimal.ZERO);
        BusinessAssertion.isTrue(unCmpQtyBool, messageHelper.getAsFormat("eam.msg.0210", smdCode));

        this.getSpareNidStockList(params);
    }

    /**
     * 校验确认数量
     *
     * @param params
     */
    public void checkInPutQty(DataRow params) {
        // 非空校验
        checkHelper.checkNumberDataRow(params, "qty", 1L);
        // def_qty is only used to fill in the error message; getOutQtyBySmdDt sets it to the
        // suggested quantity.
        BigDecimal inQty = params.getNumeric("qty");
        BigDecimal defQty = params.getNumeric("def_qty");

        // >0 校验
        BusinessAssertion.isFalse(NumberUtils.lessEqual(inQty, BigDecimal.ZERO), messageHelper.getAsFormat("bs.msg.2602", messageHelper.get("column.allot_qty"),
                inQty, BigDecimal.ONE, defQty));

        // Precondition: params must already hold spare_nid_stock_table with at least one row; only
        // the first row is checked and later moved.
        DataTable spareNidStoreTable = params.getObject(SPARE_NID_STOCK_TABLE, DataTable.class);
        // 获取当前库存行数据
        DataRow spareNidStoreRow = spareNidStoreTable.get(0);
        BigDecimal spareQty = spareNidStoreRow.getNumeric("spare_qty");

        // 确认数量不可以超过库存数量
        BusinessAssertion.isFalse(NumberUtils.greater(inQty, spareQty), messageHelper.getAsFormat("eam.msg.0212", inQty, spareQty));

        // 获取物料和仓库对应的table数据
        DataRow mnMdDtParams = this.getEamMnMdDtByQtyList(params);
        DataTable mnMdDtTable = mnMdDtParams.getObject(MN_MD_DT_TABLE, DataTable.class);
        // 通过stream流遍历mnMdDtTable，找到物料编码（eam_model_code）与库存物料一致的行
        DataRowImpl dtRow = mnMdDtTable.stream()
                .filter(mnRow -> Objects.equals(mnRow.getString("eam_model_code"), spareNidStoreRow.getString("smd_code")))
                .findFirst()
                .orElse(null);

        BusinessAssertion.isNotNull(dtRow, messageHelper.getAsFormat("eam.msg.0207", spareNidStoreRow.getString("smd_code")));
        // 将dtRow转换为DataTable类型
        DataTable dataTable = new DataTable();
        dataTable.add(dtRow);

        // This literal equals MN_MD_DT_TABLE; insertDb reads the single matched line from this
        // key.
        params.setObject("mn_md_dt_table", dataTable);

        DataRow smdCodeMdDtRow = dataTable.get(0);
        BigDecimal auditUnCmpQty = smdCodeMdDtRow.getNumeric("audit_uncmp_qty");

        // 合法校验，确认数量不允许大于未完成数量
        BusinessAssertion.isFalse(NumberUtils.greater(inQty, auditUnCmpQty), messageHelper.getAsFormat("eam.msg.0213", inQty, smdCodeMdDtRow.getString("eam_model_code"), auditUnCmpQty));

        // 接口二开
        checkHelper.checkCustomInterfaceCall(() -> {
            DataRow inParams = DataRowImpl.create().addAll(params);
            DataRow outParams = DataRowImpl.create();
            eamServiceIntercept.eamCheckForApplyApi(inParams, outParams, 1);
            params.addAll(outParams);
        });
    }

    /**
     * 根据库存和调拨单明细计算默认确认数量
     *
     * @param params
     */
    public void getOutQtyBySmdDt(DataRow params) {
        // Like checkInPutQty, this depends on spare_nid_stock_table already being in params and
        // uses only its first row.
        DataTable table = params.getObject(SPARE_NID_STOCK_TABLE, DataTable.class);
        DataRow row = table.get(0);

        BigDecimal lpnQty = row.getNumeric("spare_qty");

        DataRow mnMdDtParams = this.getEamMnMdDtByQtyList(params);
        DataTable mnMdDtTable = mnMdDtParams.getObject(MN_MD_DT_TABLE, DataTable.class);

        DataRowImpl dtRow = mnMdDtTable.stream().filter(e -> Objects.equals(e.getString("eam_model_code"), row.getString("smd_code")))
                .findFirst()
                .orElse(null);

        // 将dtRow转换为DataTable类型
        DataTable dataTable = new DataTable();
        dataTable.add(dtRow);

        // The matched line is stored under the same key as in checkInPutQty, so insertDb gets the
        // same line whichever method ran last.
        params.setObject(MN_MD_DT_TABLE, dataTable);

        DataRow dtTable = dataTable.get(0);
        BigDecimal auditUnCmpQty = dtTable.getNumeric("audit_uncmp_qty");

        // 取 执行单的可执行数量和库存中的数量最小的一个
        params.setObject("qty", NumberUtils.less(lpnQty, auditUnCmpQty) ? lpnQty : auditUnCmpQty);
        // def_qty keeps the suggested value so that checkInPutQty's error message can show it
        // after the user has changed qty.
        params.setObject("def_qty", NumberUtils.less(lpnQty, auditUnCmpQty) ? lpnQty : auditUnCmpQty);
    }

    /**
     * 获取备件批次list
     *
     * @param params
     * @return
     */
    public DataRow getSpareNidStockList(DataRow params) {
        DataRow result = DataRowImpl.create();
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String storeCode = checkHelper.checkParamsAndGetValue(params, "src_store_code", 3L, String.class);
        String eamMnCode = checkHelper.checkParamsAndGetValue(params, "eam_mn_code", 3L, String.class);

        DataRow row = DataRowImpl.create();
        row.setObject("org_code", orgCode);
        row.setObject("src_store_code", storeCode);
        row.setObject("eam_mn_code", eamMnCode);

        // An empty storeloc_code filters by material; any filled value filters by location
        // instead, and only then is smd_code not needed.
        boolean flag = params.existsAndIsEmpty("storeloc_code");

        // The default filter binds :smd_code; in the location branch both the filter and the bound
        // value are swapped so the parameter names always match the SQL.
        String sqlSub = "and a.smd_code =:smd_code";

        if (flag) {
            row.setObject("smd_code", params.getString("smd_code"));
        } else {
            row.setObject("storeloc_code", params.getString("storeloc_code"));
            sqlSub = "and a.storeloc_code = :storeloc_code";
        }

        String sql = "select \n" +
                "a.nid_stock_id,a.org_code,a.smd_code ,b.smd_name ,a.store_code ,a.storeloc_code ,a.spare_qty  \n" +
                "from \n" +
                "bs_spare_nid_stock a \n" +
                "left join bs_spare_md b on b.org_code = a.org_code and b.smd_code = a.smd_code  \n" +
                "where \n" +
                "a.org_code =:org_code \n" +
                "and store_code =:src_store_code \n" +
                "and spare_stat = 0 \n" +
                "and spare_qty>0 \n" + sqlSub + " \n" +
                " and exists( \n" +
                "select 1 from eam_mn_md_dt x \n" +
                "where \n" +
                "a.org_code = x.org_code \n" +
                "and a.smd_code = x.eam_model_code \n" +
                "and a.store_code = x.src_store_code \n" +
                "and x.audit_uncmp_qty>0 \n" +
                "and x.eam_mn_code =:eam_mn_code)";
        // 获取可用的备件批次库存
        DataTable dataTable = masterDaoHelper.select(sql, row);

        // An empty result always fails with eam.msg.0168, so every caller that returns normally
        // has at least one stock row.
        BusinessAssertion.isFalse(dataTable.isEmpty(), messageHelper.getAsFormat("eam.msg.0168"));
        result.setObject(SPARE_NID_STOCK_TABLE, dataTable);
        return result;
    }

    /**
     * 更新备件批次库存
     *
     * @param smdCodeMdDtRow
     * @param params
     */
    private void insertBsSpareNidStock(DataRow smdCodeMdDtRow, DataRow params) {
        BigDecimal inQty = params.getNumeric("qty");

        DataTable spareNidStoreTable = params.getObject(SPARE_NID_STOCK_TABLE, DataTable.class);

        // Only the nid_stock_id of the cached row is used; quantity and location are taken from
        // the fresh read below.
        DataRow oldSpareNidStoreRow = spareNidStoreTable.get(0);
        // 重新获取库存行
        DataRow stockParam = DataRowImpl.create();
        stockParam.setLong("check_type", 1L);
        stockParam.setString("model_code", "bs_spare_nid_stock");
        stockParam.setString("nid_stock_id", oldSpareNidStoreRow.getString("nid_stock_id"));

        // Re-reading by nid_stock_id (check type 1) means the comparison uses the stock as it
        // stands in this transaction, not the value cached when the screen loaded.
        DataRow spareNidStoreRow = checkHelper.checkData(stockParam);

        BigDecimal spareQty = spareNidStoreRow.getNumeric("spare_qty");
        // 确认数量不可以超过当前库存数量
        BusinessAssertion.isFalse(NumberUtils.greater(inQty, spareQty), messageHelper.getAsFormat("eam.msg.0212", inQty, spareQty));

        // 当确认数量小于库存中数量，需要减少库存中数量 且新增一条库存信息
        if (NumberUtils.less(inQty, spareQty)) {
            // 在调入仓新增确认数量的库存
            DataRow newStockRow = DataRowImpl.create();
            // The new batch gets a fresh id and no storeloc_code, so it sits in the target store
            // without a location.
            newStockRow.setObject("nid_stock_id", uuidHelper.next());
            newStockRow.setObject("org_code", spareNidStoreRow.getObject("org_code"));
            newStockRow.setObject("spare_qty", inQty);
            newStockRow.setObject("store_code", smdCodeMdDtRow.getObject("to_store_code"));
            newStockRow.setObject("smd_code", spareNidStoreRow.getObject("smd_code"));
            newStockRow.setObject("spare_stat", 0);
            masterDaoHelper.insertTable("bs_spare_nid_stock", newStockRow);

            // 减少原库存数量
            DataRow updateRow = DataRowImpl.create();
            // The old_ entries carry the batch id and the quantity just read alongside the new
            // quantity of 3 from the example.
            updateRow.setObject("spare_qty", NumberUtils.subtract(spareQty, inQty));
            updateRow.setObject("old_spare_qty", spareQty);
            updateRow.setObject("old_nid_stock_id", spareNidStoreRow.getObject("nid_stock_id"));
            masterDaoHelper.updateTable("bs_spare_nid_stock", updateRow);
        } else if (NumberUtils.equal(inQty, spareQty)) { // 确认数量等于库存中数量
            DataRow updateRow = DataRowImpl.create();
            updateRow.setObject("store_code", smdCodeMdDtRow.getObject("to_store_code"));
            updateRow.setNull("storeloc_code");
            updateRow.setObject("old_store_code", spareNidStoreRow.getObject("store_code"));
            updateRow.setObject("old_storeloc_code", spareNidStoreRow.getObject("storeloc_code"));
            updateRow.setObject("old_nid_stock_id", spareNidStoreRow.getObject("nid_stock_id"));
            masterDaoHelper.updateTable("bs_spare_nid_stock", updateRow);
        }
    }

    /**
     * 插入交易明细
     *
     * @param extParam
     * @param smdCodeMdDtRow
     */
    private void insertEamTrans(DataRow extParam, DataRow smdCodeMdDtRow) {
        // Both rows share the transaction code from insertDb and record the transfer order as
        // src_trx_code.
        BigDecimal inQty = extParam.getNumeric("qty");

        // 插入交易明细
        DataRow transDataRow = DataRowImpl.create();
        transDataRow.setObject("org_code", extParam.getObject("orgCode"));
        transDataRow.setObject("trx_code", extParam.getObject("aTrxCode"));
        transDataRow.setObject("seq", 1);
        transDataRow.setObject("trx_type", "EAM0016");
        transDataRow.setObject("trx_date", extParam.getObject("now"));
        transDataRow.setObject("smd_code", smdCodeMdDtRow.getString("eam_model_code"));
        // The first row, seq 1 with type EAM0016, is booked against the source store with io_type
        // 2.
        transDataRow.setObject("io_type", 2);
        transDataRow.setObject("store_code", smdCodeMdDtRow.getObject("src_store_code"));
        transDataRow.setObject("qty", inQty);
        transDataRow.setObject("src_trx_code", extParam.getObject("eamMnCode"));
        masterDaoHelper.insertTable("eam_smd_trans", transDataRow);

        // The same row object is reused, so the second insert keeps code, date, material and
        // quantity and changes only seq, type, io_type and store.
        transDataRow.setObject("seq", 2);
        transDataRow.setObject("trx_type", "EAM0017");
        transDataRow.setObject("io_type", 1);
        transDataRow.setObject("store_code", smdCodeMdDtRow.getObject("to_store_code"));
        masterDaoHelper.insertTable("eam_smd_trans", transDataRow);
    }

    /**
     * 插入库存队列
     *
     * @param extParam
     * @param smdCodeMdDtRow
     */
    private void insertBsQueue(DataRow extParam, DataRow smdCodeMdDtRow) {
        BigDecimal inQty = extParam.getNumeric("qty");
        String orgCode = extParam.getString("orgCode");

        // 备件类型在参数 bsp104 中时才写入队列
        boolean containsDmdType = bsOrgPrmService.getList(orgCode, "bsp104", false)
                .contains(String.valueOf(smdCodeMdDtRow.getInt("smd_type")));
        if (containsDmdType) {
            // 新增移出队列
            int bsp082Val = bsOrgPrmService.getInt(orgCode, "bsp082", true);
            // When bsp082 is 1, a single row of type EAM0007 is written with to_org_code and
            // to_store_code. For any other value, two rows are written: EAM0016 for the source
            // store, then EAM0017 for the target store.
            boolean flog = bsp082Val == 1;
            String trxType = flog ? "EAM0007" : "EAM0016";

            DataRow row = DataRowImpl.create();
            // Each queue row takes its own queue_inc from the sequence, which is why the second
            // insert asks for a new value.
            row.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            row.setObject("org_code", orgCode);
            row.setObject("trx_code", extParam.getObject("aTrxCode"));
            row.setObject("trx_seq", 1);
            row.setObject("trx_date", extParam.getObject("now"));
            row.setObject("trx_by", extParam.getObject("userCode"));
            row.setObject("trx_type", trxType);
            row.setObject("mtrl_code", smdCodeMdDtRow.getObject("eam_model_code"));
            row.setObject("store_code", smdCodeMdDtRow.getObject("src_store_code"));
            row.setObject("quantity", inQty);
            if (flog) {
                row.setObject("to_org_code", orgCode);
                row.setObject("to_store_code", smdCodeMdDtRow.getObject("to_store_code"));
            }
            row.setObject("ref_trx_code", extParam.getObject("eamMnCode"));
            row.setObject("opt_src_type", 78);
            row.setObject("ref_trx_seq", 0);
            row.setObject("o_inf_type", 1);
            row.setObject("merge_qty", BigDecimal.ZERO);
            row.setObject("trx_post", "n");
            row.setObject("post_num", BigDecimal.ZERO);
            row.setObject("is_del", "n");
            masterDaoHelper.insertTable("bs_queue", row);
            // In the two-row form the second row reuses every field of the first and changes
            // store, queue_inc, trx_seq and trx_type.
            if (!flog) {
                row.setObject("store_code", smdCodeMdDtRow.getString("to_store_code"));
                row.setLong("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
                row.setObject("trx_seq", 2);
                row.setObject("trx_type", "EAM0017");
                masterDaoHelper.insertTable("bs_queue", row);
            }
        }
    }

    /**
     * 更新调拨单，校验所有的执行数量都已执行，则将调拨单设置为完成
     *
     * @param extParam
     * @param params
     */
    private void updateEamMnMd(DataRow extParam, DataRow params) {
        // 校验所有的执行数量都已执行，则将待入库状态改为完成
        DataRow param = DataRowImpl.create();
        param.setObject("eam_mn_code", extParam.getObject("eamMnCode"));
        param.setObject("org_code", extParam.getObject("orgCode"));
        // Counts open lines of the whole order with no store filter. It runs after
        // updateEamMnMdDt, so this save's reduction is already included. Status moves from 2 to 3
        // only when nothing is left open.
        String sql = "select 1 from eam_mn_md_dt where org_code = :org_code and eam_mn_code = :eam_mn_code and audit_uncmp_qty > 0";
        Boolean flog = masterDaoHelper.hasData(sql, param);

        if (!flog) {
            // 更新单据状态为完成
            DataRow dataRow = DataRowImpl.create();
            dataRow.setObject("eam_mn_stat", 3);
            dataRow.setObject("close_user", extParam.getObject("userCode"));
            dataRow.setObject("close_date", extParam.getObject("now"));
            // The header's previous status is fixed as 2, which checkSmdCode requires; the old_
            // organisation and order code go with it.
            dataRow.setObject("old_eam_mn_stat", 2);
            dataRow.setObject("old_close_user", null);
            dataRow.setObject("old_close_date", null);
            dataRow.setObject("old_org_code", extParam.getObject("orgCode"));
            dataRow.setObject("old_eam_mn_code", extParam.getObject("eamMnCode"));
            masterDaoHelper.updateTable("eam_mn_hd", dataRow);
            // The header change is logged with the whole update row as log data, under the order
            // number taken from the caller's params.
            this.insertLog(params, dataRow, "eam_mn_code");
        }
    }

    /**
     * 更新调拨单明细数值
     *
     * @param eamMnMdDtRow
     * @param extParam
     */
    private void updateEamMnMdDt(DataRow eamMnMdDtRow, DataRow extParam) {
        BigDecimal inQty = extParam.getNumeric("qty");
        BigDecimal auditCmpQty = eamMnMdDtRow.getNumeric("audit_cmp_qty");
        BigDecimal auditUnCmpQty = eamMnMdDtRow.getNumeric("audit_uncmp_qty");
        // For example, 3 open and 2 confirmed gives 1, while 4 confirmed gives -1 and is refused
        // with eam.msg.0207 before anything is written.
        BigDecimal newUnCmpQty = NumberUtils.subtract(auditUnCmpQty, inQty);
        // 合法校验
        BusinessAssertion.isFalse(NumberUtils.less(newUnCmpQty, BigDecimal.ZERO), messageHelper.getAsFormat("eam.msg.0207", eamMnMdDtRow.getString("eam_model_code")));

        DataRow dataRow = DataRowImpl.create();
        // Completed and open quantity change by the same amount, so their sum stays the line's
        // audited total.
        dataRow.setObject("audit_cmp_qty", NumberUtils.add(auditCmpQty, inQty));
        dataRow.setObject("audit_uncmp_qty", newUnCmpQty);
        dataRow.setObject("old_audit_cmp_qty", auditCmpQty);
        dataRow.setObject("old_audit_uncmp_qty", auditUnCmpQty);
        dataRow.setObject("old_org_code", extParam.getObject("orgCode"));
        dataRow.setObject("old_eam_mn_code", extParam.getObject("eamMnCode"));
        // The old_ entries give the line's key (organisation, order, seq) and the quantities read
        // before this save.
        dataRow.setObject("old_seq", eamMnMdDtRow.getObject("seq"));
        masterDaoHelper.updateTable("eam_mn_md_dt", dataRow);
    }

    /**
     * 增加调拨单执行子表
     *
     * @param smdCodeMdDtRow
     * @param extParam
     */
    private void insertEamMnIdDt(DataRow smdCodeMdDtRow, DataRow extParam) {
        BigDecimal inQty = extParam.getNumeric("qty");
        String orgCode = extParam.getString("orgCode");

        // 写入一条明细
        Object autoSubSeq = autoSubSeq(orgCode, extParam.getString("eamMnCode"), smdCodeMdDtRow.getObject("seq"));
        DataRow idDtParam = DataRowImpl.create();
        idDtParam.setObject("org_code", orgCode);
        idDtParam.setObject("eam_mn_code", extParam.getObject("eamMnCode"));
        idDtParam.setObject("seq", smdCodeMdDtRow.getObject("seq"));
        idDtParam.setObject("sub_seq", autoSubSeq);
        // Execution by quantity has no scanned reference, so ref_code is "-" while is_scan is set
        // to "y" with the save time.
        idDtParam.setObject("ref_code", "-");
        idDtParam.setObject("eam_model_code", smdCodeMdDtRow.getObject("eam_model_code"));
        idDtParam.setObject("qty", inQty);
        idDtParam.setObject("src_store_code", smdCodeMdDtRow.getObject("src_store_code"));
        idDtParam.setObject("to_store_code", smdCodeMdDtRow.getObject("to_store_code"));
        idDtParam.setObject("is_scan", "y");
        idDtParam.setObject("scan_date", extParam.getObject("now"));
        idDtParam.setObject("devid_rs", 1);

        masterDaoHelper.insertTable("eam_mn_id_dt", idDtParam);
    }

    /**
     * 日志记录
     *
     * @param dataRow
     * @param updateParams
     * @param codeName
     */
    private void insertLog(DataRow dataRow, DataRow updateParams, String codeName) {
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        // The document code is read from the first argument by column name; updateEamMnMd passes
        // params with eam_mn_code.
        logParams.setString("doc_code", CoreUtils.getColumnValue(dataRow, codeName));
        masterDaoHelper.insertImsLog(logParams);
    }

    /**
     * 自动生成调拨单执行子表的子流水 sub_seq
     *
     * @return
     */
    private Object autoSubSeq(String orgCode, String eamMnCode, Object seq) {
        DataRow dtParam = DataRowImpl.create();
        dtParam.setObject("eam_mn_code", eamMnCode);
        dtParam.setObject("org_code", orgCode);
        dtParam.setObject("seq", seq);

        // For an order line with no execution rows yet, max(sub_seq) is null and the case
        // expression gives 1; if the highest is 4, it gives 5.
        String sqlDt = "select \n" +
                "case  \n" +
                "when max(sub_seq)+1 is null then 1 else max(sub_seq)+1 \n" +
                "end sub_seq \n" +
                "from \n" +
                "eam_mn_id_dt \n" +
                "where \n" +
                "org_code = :org_code \n" +
                "and eam_mn_code = :eam_mn_code and seq = :seq";

        DataRow subSeqRow = masterDaoHelper.selectOne(sqlDt, dtParam);

        // The aggregate query always returns one row, so the value is read from it directly.
        return subSeqRow.getObject("sub_seq");
    }
}
