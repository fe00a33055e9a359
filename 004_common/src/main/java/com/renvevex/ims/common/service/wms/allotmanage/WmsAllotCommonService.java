/*
 * Shared checks and writes for stock relocation (allot) documents and for relocations made without
 * a document. The check methods load fresh stock and the document's material lines, and validate
 * bonded rules, locks, restriction codes, FIFO windows and quantity limits. They store what later
 * steps need back into the shared params row: ds_mtrl_dr, cur_allot_mtrl_seq, is_org_code_eq,
 * mtrl_code and a refreshed bs_lpn_stock. The write methods read those keys to insert allot LPN
 * rows, advance material-line and header status, and write source-location, queue and material
 * transactions and logs. optionQueue leaves trx_code in params, and optionMtrlTran reuses it so
 * both sides of a move share one transaction code.
 */
package com.renvevex.ims.common.service.wms.allotmanage;

import com.renvevex.ims.bs.service.BsLpnCommonService;
import com.renvevex.ims.bs.service.BsLpnStockService;
import com.renvevex.ims.bs.service.BsOrgPrmService;
import com.renvevex.ims.bs.service.BsRcService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.bs.util.BsLogDto;
import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.common.service.wms.billmpmanage.WmsMnRecommendService;
import com.renvevex.ims.common.service.wms.putinmanage.WmsStorelocBindService;
import com.renvevex.ims.common.service.wms.romanage.WmsQueueCommonService;
import com.renvevex.ims.common.service.wms.romanage.WmsStrategyService;
import com.renvevex.ims.common.service.wms.takestockmanage.WmsTsHdCustomService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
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
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/** 移位单Service通用
 */
public class WmsAllotCommonService extends BaseService {

    @Autowired
    private BsLpnCommonService bsLpnCommonService ;
    @Autowired
    private FormatHelper formatHelper ;
    @Autowired
    private ColumnMapHelper columnMapHelper ;
    @Autowired
    private BsRcService bsRcService ;
    @Autowired
    private BsService bsService ;
    @Autowired
    private WmsTsHdCustomService wmsTsHdCustomService ;
    @Autowired
    private BsOrgPrmService bsOrgPrmService ;
    @Autowired
    private WmsQueueCommonService wmsQueueCommonService ;

    @Autowired
    private BsLpnStockService bsLpnStockService ;
    @Autowired
    private WmsStrategyService wmsStrategyService ;
    @Autowired
    private WmsMnRecommendService wmsMnRecommendService ;
    @Autowired
    private WmsStorelocBindService wmsStorelocBindService ;

    @Autowired
    private WmsServiceIntercept wmsServiceIntercept ;

    /**
     * Params key under which getWmsAllotBsLpnStockDt returns its stock table, and from which
     * getAllotDefNumber reads the first row when the key is present.
     */
    private static final String  BS_LPN_STOCK_TABLE = "bs_lpn_stock_table";

    /** 获取移位单库存
     */
    public DataRow getWmsAllotBsLpnStockDt(DataRow params) {
        // With a non-empty allot_code the method runs in document mode: it loads the document,
        // picks one condition flag by allot_type and keeps only stock that matches one of the
        // document's material lines. Without allot_code, all qualifying stock under the scanned
        // label is returned.
        boolean isAllot = params.existsAndNotEmpty("allot_code");
        DataRow result = DataRowImpl.create();
        String orgCode = params.getString("org_code");
        String lpn = params.getString("scan_lpn");
        DataRow nodeParams = DataRowImpl.create();
        nodeParams.setString("lpn", lpn);
        nodeParams.setString("org_code", orgCode);
        // Expands the scanned label into the external LPNs below it in the LPN tree. Scanning a
        // package therefore returns the stock of every child, and the list is bound into the IN
        // clause as ext_lpn_list.
        List<String> extLpns = this.bsLpnCommonService.getChildExtLpnsForCurrentNode(nodeParams);
        nodeParams.setObject("ext_lpn_list", extLpns);
        StringBuilder query = new StringBuilder();
        // Only rows with lpn_type 2 whose material has mg_type 1 are selected. The SKU join is a
        // left join, so stock without an SKU header row still appears, with a null sku_name.
        query.append("select bs_lpn_stock.lpn_id,bs_lpn_stock.lpn,bs_lpn_stock.lpn_qty,bs_lpn_stock.qlty_stat\n")
                .append(",bs_lpn_stock.mtrl_code,bs_lpn_stock.sku_code,bs_lpn_stock.lotno\n")
                .append(",bs_lpn_stock.fifo_date ,bs_lpn_stock.store_code ,bs_lpn_stock.storeloc_code\n")
                .append(",bs_mtrl_sku_hd.sku_name,bs_mtrl.mtrl_name,bs_mtrl.mtrl_desc\n")
                .append("from bs_lpn_stock \n")
                .append("inner join bs_mtrl on bs_lpn_stock.org_code =bs_mtrl.org_code  and bs_lpn_stock.mtrl_code =bs_mtrl.mtrl_code \n")
                .append("left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.org_code =bs_lpn_stock.org_code and bs_mtrl_sku_hd.mtrl_code =bs_lpn_stock.mtrl_code and bs_mtrl_sku_hd.sku_code =bs_lpn_stock.sku_code \n")
                .append("where bs_lpn_stock.lpn_type = 2 \n")
                .append("and bs_mtrl.mg_type = 1 \n")
                .append("and bs_lpn_stock.ext_lpn in (:ext_lpn_list) \n");
        // The store filter is optional. When store_code is absent, stock in any store under the
        // scanned labels qualifies.
        if (params.existsAndNotEmpty("store_code")) {
            query.append("and bs_lpn_stock.store_code =:store_code ");
            nodeParams.setString("store_code", params.getString("store_code"));
        }
        // Flag values handed to getConditionSql, which appends its own SQL conditions on
        // bs_lpn_stock. Adding or removing an entry changes which stock rows qualify.
        List<Long> arrList = new ArrayList<>(16);
        arrList.add(1024L);
        arrList.add(4194304L);
        arrList.add(16384L);
        arrList.add(8589934592L);
        arrList.add(4294967296L);
        arrList.add(274877906944L);
        arrList.add(1073741824L);
        // Only one of two extra flags is added: allot_type 1 and the no-document case share the
        // first, and every other allot_type uses the second.
        if (isAllot) {
            DataRow allotDataRow = this.checkHelper.checkData("wms_allot", params, 3L);
            if (1 == allotDataRow.getInt("allot_type")) {
                arrList.add(262144L);
            } else {
                arrList.add(1048576L);
            }
        }
        else {
            arrList.add(262144L);
        }
        // The generated condition text is appended after the fixed WHERE clause, so it must begin
        // with its own and/or connectors.
        String conditionSql = this.bsLpnStockService.getConditionSql("bs_lpn_stock", arrList.toArray(new Long[arrList.size()]));
        query.append(conditionSql + "\n");
        // current_date is bound from server time rather than the JVM clock, for the appended
        // condition SQL to use.
        nodeParams.setDate("current_date", this.masterDaoHelper.getServerDateTime());
        DataTable dataTable = this.masterDaoHelper.select(query.toString(), nodeParams);
        // An empty query result returns a DataRow without the bs_lpn_stock_table key. Callers have
        // to test for the key, not for an empty table.
        if (dataTable.isEmpty()) {
            return result;
        }
        List<DataRowImpl> newLpnStockList = new ArrayList<>(16);
        if (isAllot) {
            // Reads every material line of the document, each carrying mtrl_code and, when set,
            // sku_code and lotno.
            String sql = "select org_code,allot_code,mtrl_code,sku_code,lotno from wms_allot_mtrl where org_code = :org_code and allot_code=:allot_code";
            DataRow allotMtrlParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(allotMtrlParams, params, new String[]{"org_code", "allot_code"});
            DataTable allotMtrlTable = this.masterDaoHelper.select(sql, allotMtrlParams);
            List<DataRowImpl> finalNewLpnStockList = new ArrayList<>(16);
            List<String> uniKeyList = new ArrayList<>(16);
            // The match key always holds mtrl_code and adds sku_code or lotno only when the line
            // sets them, so a line without lotno accepts any lot. Example: a line with material A
            // and SKU S matches stock A/S/L1 and A/S/L2 but not A/T/L1.
            allotMtrlTable.forEach(allotMtrlRow ->{
                // One list is reused across lines and cleared per line. The lambda captures it, so
                // it has to stay effectively final.
                uniKeyList.clear();
                uniKeyList.add("mtrl_code");
                if (allotMtrlRow.existsAndNotEmpty("sku_code")){
                    uniKeyList.add("sku_code");
                }
                if (allotMtrlRow.existsAndNotEmpty("lotno")){
                    uniKeyList.add("lotno");
                }
                String[] uniKey = uniKeyList.toArray(new String[uniKeyList.size()]);
                // Each stock row is compared against each line. A row that fits two lines is added
                // twice, which the lpn_id de-duplication below removes.
                dataTable.forEach(lpnStockRow ->{
                    if (allotMtrlRow.getString("mtrl_code").equals(lpnStockRow.getString("mtrl_code"))) {
                        if (BsUtils.getKey(allotMtrlRow, uniKey).equals(BsUtils.getKey(lpnStockRow, uniKey))) {
                            finalNewLpnStockList.add(lpnStockRow);
                        }
                    }
                });
            });
            // No stock row matches any line of the document, so an empty result is returned.
            if (finalNewLpnStockList.isEmpty()) {
                return result;
            }
            // The TreeSet keyed on the lpn_id string keeps the first row seen for each id and
            // returns the list sorted by lpn_id, not in query order.
            newLpnStockList= finalNewLpnStockList;
            // 按lpn_id去重
            newLpnStockList = newLpnStockList.stream().collect(Collectors.collectingAndThen(
                    Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing((DataRowImpl dataRow) -> dataRow.getString("lpn_id")))), ArrayList::new));
            // The queried table is refilled in place with only the matched rows, and its total
            // size is reset so later steps see a consistent count.
            dataTable.clearRows();
            dataTable.addRows(newLpnStockList);
            dataTable.setTotalSize(newLpnStockList.size());
        }
        if (dataTable.isEmpty()) {
            return result;
        }
        // checkParams copies the request and adds the distinct material codes as amtrl_codes for
        // screenMsdOverDueData. That call may return null or an empty list, and either ends with
        // an empty result.
        DataRow checkParams = DataRowImpl.create();
        checkParams.addAll(params);
        Set<String> stockMtrlCodes = dataTable.stream().map(lpnStockRow -> lpnStockRow.getString("mtrl_code")).collect(Collectors.toSet());
        checkParams.setObject("amtrl_codes", new ArrayList<>(stockMtrlCodes));
        newLpnStockList = this.wmsMnRecommendService.screenMsdOverDueData(checkParams, dataTable.getRows());
        if ((newLpnStockList == null) || (newLpnStockList.isEmpty())) {
            return result;
        }
        DataTable newDataTable = new DataTable();
        // The user material-power filter runs only when isCheckUserMtrlPower returns true.
        // okAuthMtrlTable throws instead of returning an empty list.
        if (isCheckUserMtrlPower(params)) {
            Set<String> mtrlCodes = newLpnStockList.stream().map(o -> o.getString("mtrl_code")).collect(Collectors.toSet());
            DataRow authParam = DataRowImpl.create();
            authParam.setObject("aorg_code", orgCode);
            authParam.setObject("amtrl_codes", new ArrayList<>(mtrlCodes));
            authParam.setObject("lpn", lpn);
            newDataTable.addRows(newLpnStockList);
            newDataTable.setTotalSize(newLpnStockList.size());
            newLpnStockList = okAuthMtrlTable(authParam, newDataTable);
        }
        // The table is cleared and refilled from the final list on both paths, so the returned
        // table always reflects the latest filtering.
        newDataTable.clear();
        newDataTable.addRows(newLpnStockList);
        newDataTable.setTotalSize(newLpnStockList.size());
        result.setObject(BS_LPN_STOCK_TABLE, newDataTable);
        return result;
    }

    /**
     * Removes stock rows whose material is denied to the current user, and throws a business error
     * naming the user and label when nothing is left. It writes auser_code and auser_ctl_item 5
     * into authParam, so the caller's row is modified.
     */
    public List<DataRowImpl> okAuthMtrlTable(DataRow authParam, DataTable lpnStockTable) {
        String lpn = authParam.getString("lpn");
        authParam.setString("auser_code", this.requestHelper.getUser().getUserCode());
        authParam.setInt("auser_ctl_item", 5);
        DataTable authMtrlTable = this.bsService.bsGetMtrlUserPower(authParam);
        // Rows with power_tag 2 are treated as denied. Every other power_tag value leaves the
        // material allowed.
        List<DataRow> notAuthMtrlList = authMtrlTable.stream().filter(authMtrlRow -> 2 == authMtrlRow.getInt("power_tag")).collect(Collectors.toList());
        // A stock row survives only when no denied row has the same mtrl_code. Objects.equals
        // makes two null codes count as equal.
        List<DataRowImpl> okMtrlList = lpnStockTable.stream().parallel().filter(lpnStockRow -> notAuthMtrlList.stream().noneMatch(notAuthMtrlRow -> {
            return Objects.equals(notAuthMtrlRow.getObject("mtrl_code"), lpnStockRow.getObject("mtrl_code"));
        })).collect(Collectors.toList());
        if (okMtrlList.isEmpty()) {
            String userCode = this.requestHelper.getUser().getUserCode();
            String userCtlRangeValueName = this.columnMapHelper.getColumnValueName("user_ctl_range", 5);
            String errMsg = this.messageHelper.getAsFormat("wms.msg.2244", new Object[]{userCode, lpn, userCtlRangeValueName});
            throw new BusinessException(errMsg);
        }
        return okMtrlList;
    }

    /**
     * 获取物料对应的滞留天数
     */
    public BigDecimal getFlDayByMtrl(DataRow params) {
        // Resolves the retention days for a material. A configured wms_bs_mtrl row wins. Otherwise
        // the organisation parameter is chosen by material level: level 1 reads bsp032, level 2
        // bsp033, level 3 bsp034, and any other level returns zero. Example: a level-2 material
        // with no wms_bs_mtrl row returns the bsp033 value.
        DataRow commonParams = DataRowImpl.create();
        String orgCode = params.getString("org_code");
        commonParams.setString("org_code", orgCode);
        commonParams.setString("mtrl_code", params.getString("mtrl_code"));
        // The 0L lookup may return null, and the null test below relies on that. The 1L lookup on
        // bs_mtrl is only reached when it does.
        DataRow wmsMtrl = this.checkHelper.checkData("wms_bs_mtrl", commonParams, 0L);
        BigDecimal flDay = BigDecimal.ZERO;
        if (wmsMtrl != null) {
            flDay = wmsMtrl.getNumeric("fl_day");
        } else {
            DataRow mtrlDataRow = this.checkHelper.checkData("bs_mtrl", commonParams, 1L);
            int mtrlLev = mtrlDataRow.getInt("mtrl_lev");
            if (1 == mtrlLev) {
                flDay = this.bsOrgPrmService.getNumeric(orgCode, "bsp032", true);
            } else if (2 == mtrlLev) {
                flDay = this.bsOrgPrmService.getNumeric(orgCode, "bsp033", true);
            } else if (3 == mtrlLev) {
                flDay = this.bsOrgPrmService.getNumeric(orgCode, "bsp034", true);
            }
        }
        return flDay;
    }

    /** 验证用户的bs_user_store_power权限
     */
    public void checkUserStorePower(DataRow allotRowData) {
        // The source store is always checked for the current user. The destination store is
        // checked only when rcv_type is 0.
        DataRow paramsPower = DataRowImpl.create();
        paramsPower.setString("org_code", allotRowData.getString("org_code"));
        paramsPower.setString("store_code", allotRowData.getString("src_store_code"));
        paramsPower.setString("user_code", this.requestHelper.getUser().getUserCode());
        this.bsService.bsCheckUserStorePower(paramsPower);
        if (0 == allotRowData.getInt("rcv_type")) {
            // The same row is reused, so it is cleared before the destination organisation and
            // store are written into it.
            paramsPower.clear();
            paramsPower.setString("org_code", allotRowData.getString("to_org_code"));
            paramsPower.setString("store_code", allotRowData.getString("to_store_code"));
            paramsPower.setString("user_code", this.requestHelper.getUser().getUserCode());
            this.bsService.bsCheckUserStorePower(paramsPower);
        }
    }

    /** 源仓位出事务
     */
    @MasterTransactional
    public void srcStorelocOutTran(DataRow params) {
        // Writes one outbound (io_type 2) location transaction for the whole lpn_qty of
        // params.bs_lpn_stock, with opt_src_type 47 and the current user and server time. org_code
        // and storeloc_code are required in params, but the store and location written come from
        // the stock row.
        this.checkHelper.checkParams(params, new String[]{"org_code", "storeloc_code"}, 3L);
        String userCode = this.requestHelper.getUser().getUserCode();
        Date currentDate = this.masterDaoHelper.getServerDateTime();
        String orgCode = params.getString("org_code");
        String isAllotNo = params.getString("is_allot_no");
        DataRow lpnStockDataRow = params.getObject("bs_lpn_stock", DataRow.class);
        DataRow srcStorelocOut = new DataRowImpl();
        // Each call draws a new loctran_inc from the sequence, so calling twice writes two
        // separate rows.
        srcStorelocOut.setLong("loctran_inc", this.masterDaoHelper.getSequenceValue("loctran_inc"));
        srcStorelocOut.setString("org_code", orgCode);
        srcStorelocOut.setDate("trx_date", currentDate);
        srcStorelocOut.setString("trx_by", userCode);
        srcStorelocOut.setInt("opt_src_type", 47);
        srcStorelocOut.setNumeric("trx_qty", lpnStockDataRow.getNumeric("lpn_qty"));
        srcStorelocOut.setInt("io_type", 2);
        if (lpnStockDataRow.existsAndNotEmpty("lpn")) {
            srcStorelocOut.setString("lpn", lpnStockDataRow.getString("lpn"));
        }
        srcStorelocOut.setString("lpn_id", lpnStockDataRow.getString("lpn_id"));
        srcStorelocOut.setString("mtrl_code", lpnStockDataRow.getString("mtrl_code"));
        srcStorelocOut.setString("store_code", lpnStockDataRow.getString("store_code"));
        srcStorelocOut.setString("storeloc_code", lpnStockDataRow.getString("storeloc_code"));
        // ref_trx_code links the transaction to the document only when is_allot_no is "y".
        if ("y".equals(isAllotNo)) {
            srcStorelocOut.setString("ref_trx_code", params.getString("allot_code"));
        }
        this.masterDaoHelper.insertTable("bs_storeloc_tran", srcStorelocOut);
    }

    /** 验证转入仓位
     */
    public void checkToStoreloc(DataRow params) {
        // Requires to_storeloc_code and validates it within the destination organisation and store
        // through checkHelper. Any failure is raised by checkHelper.
        this.checkHelper.checkParams(params, "to_storeloc_code", 3L);
        String toStorelocCode = params.getString("to_storeloc_code");
        DataRow pm = new DataRowImpl();
        pm.setString("model_code", "bs_storeloc");
        pm.setString("org_code", params.getString("to_org_code"));
        pm.setString("store_code", params.getString("to_store_code"));
        pm.setString("storeloc_code", toStorelocCode);
        pm.setLong("check_type", 1545L);
        this.checkHelper.checkData(pm);
    }

    /** 获取移位单仓位
     */
    public DataTable getStorelocThree(DataRow params) {
        // Lists at most three distinct locations that hold the material in the store with loc_stat
        // 1. qlty_stat is 2 for allot_type 1 and 3 for every other type.
        String sql = "select storeloc_code from bs_lpn_stock where  mtrl_code=:mtrl_code and org_code = :org_code and qlty_stat=:qlty_stat and store_code = :store_code and loc_stat=:loc_stat and storeloc_code is not null\n group by storeloc_code";
        DataRow parDr = DataRowImpl.create();
        parDr.setString("mtrl_code", params.getString("mtrl_code"));
        parDr.setString("org_code", params.getString("org_code"));
        parDr.setString("store_code", params.getString("store_code"));
        parDr.setInt("loc_stat", 1);
        if (1 == params.getInt("allot_type")) {
            parDr.setInt("qlty_stat", 2);
        } else {
            parDr.setInt("qlty_stat", 3);
        }
        return this.masterDaoHelper.selectTop(sql, parDr, 3);
    }

    /** 检查先进先出规则
     */
    public void checkFlRule(DataRow params) {
        // lpn_stock_list, fl_rule, fl_day and lpn_id must be present. The list must also be
        // non-empty, because the min/max below calls get() on an Optional and throws
        // NoSuchElementException on an empty list.
        checkHelper.checkDataRow(params, new String[]{"lpn_stock_list", "fl_rule", "fl_day", "lpn_id"}, 3L);
        DataRow allotLpnStockParams = DataRowImpl.create();
        allotLpnStockParams.setString("lpn_id", params.getString("lpn_id"));
        // The scanned stock row is reloaded by lpn_id. Scan info is copied onto it so the error
        // text describes the label the user scanned.
        DataRow allotLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", allotLpnStockParams, 1L);
        if (params.existsAndNotEmpty("scan_lpn_type")) {
            allotLpnStockRow.setObject("scan_lpn_type", params.getObject("scan_lpn_type"));
            allotLpnStockRow.setObject("scan_lpn", params.getObject("scan_lpn"));
        }
        List<DataRow> lpnStockList = new ArrayList<>(16);
        if (params.existsAndNotEmpty("lpn_stock_list")) {
            lpnStockList = params.getObject("lpn_stock_list", List.class);
        }
        int flRule = params.getInt("fl_rule");
        BigDecimal flDay = params.getNumeric("fl_day");
        List<DataRow> bsList = new ArrayList<>(16);
        // Rule 1 anchors on the earliest fifo_date, shifts it through beforeOfDay by minus fl_day,
        // takes the end of that day and allows rows at or before it. Every other rule anchors on
        // the latest fifo_date, shifts by plus fl_day, takes the start of that day and allows rows
        // at or after it.
        if (1 == flRule) {
             Date fifoDate = lpnStockList.stream().min(Comparator.comparing(dataRow -> dataRow.getDate("fifo_date"))).get().getDate("fifo_date");
             Date date = CoreUtils.endOfDate(CoreUtils.beforeOfDay(fifoDate, -flDay.intValue()));
             bsList.addAll(lpnStockList.stream().filter(bsRow -> bsRow.getDate("fifo_date").compareTo(date) <= 0).collect(Collectors.toList()));
        } else {
             Date fifoDate = lpnStockList.stream().max(Comparator.comparing(dataRow -> dataRow.getDate("fifo_date"))).get().getDate("fifo_date");
             Date date = CoreUtils.beginOfDate(CoreUtils.beforeOfDay(fifoDate, flDay.intValue()));
             bsList.addAll(lpnStockList.stream().filter(bsRow -> bsRow.getDate("fifo_date").compareTo(date) >= 0).collect(Collectors.toList()));
        }
        // The check passes only when the scanned lpn_id is among the allowed rows. An empty
        // allowed list always fails.
        boolean isOk = false;
        if (!bsList.isEmpty()) {
            isOk = bsList.stream().anyMatch(bsRow -> {
                return Objects.equals(allotLpnStockRow.getString("lpn_id"), bsRow.getString("lpn_id"));
            });
        }
        if (!isOk) {
            // The message carries the column description, the label or value, and the display name
            // of the fifo_rule value.
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0521", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(allotLpnStockRow), getLpnOrMtrlOrLotno(allotLpnStockRow), this.columnMapHelper.getColumnValueName("fifo_rule", flRule)}));
        }
    }

    /**
     * 从bs_lpn_stock 一行数据中获取移位单物料行
     *
     * @param params 入参
     * @return 移位单物料行
     */
    public DataRow getStockByAllotMtrlDt(DataRow params) {
        // Reads the stock row and document row from params and selects that document's lines for
        // the stock's material. It returns the first line whose key matches the stock row:
        // mtrl_code, plus sku_code and lotno when the line sets them. When no line matches, the
        // freshly created empty row is returned.
        DataRow lpnStockData = params.getObject("bs_lpn_stock", DataRow.class);
        DataRow allotRowDto = params.getObject("wms_allot", DataRow.class);
        StringBuilder basSql = ( new StringBuilder("select global_id, org_code, allot_code, seq, mtrl_code, sku_code, lotno, allot_qty, cmp_qty, uncmp_qty, fl_day, remark, created_by, created_date, updated_by, updated_date "));
        basSql.append("from wms_allot_mtrl where org_code=:org_code and mtrl_code=:mtrl_code and allot_code=:allot_code  ");
        DataRow comParam = DataRowImpl.create();
        comParam.setString("org_code", params.getString("org_code"));
        comParam.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
        comParam.setString("allot_code", allotRowDto.getString("allot_code"));
        DataTable allotMtrlDtTable = this.masterDaoHelper.select(basSql.toString(), comParam);
        List<String> strList = new ArrayList<>(16);
        DataRow allotMtrlDt = DataRowImpl.create();
        for (DataRowImpl allotMtrlRow : allotMtrlDtTable.getRows()) {
            strList.clear();
            strList.add("mtrl_code");
            if (allotMtrlRow.existsAndNotEmpty("sku_code")) {
                strList.add("sku_code");
            }
            if (allotMtrlRow.existsAndNotEmpty("lotno")) {
                strList.add("lotno");
            }
            String[] uniKey = strList.toArray(new String[strList.size()]);
            // The key is built from the line's own fields, so a line without lotno matches stock
            // of any lot for that material and SKU.
            if (BsUtils.getKey(lpnStockData, uniKey).equals(BsUtils.getKey(allotMtrlRow, uniKey))) {
                allotMtrlDt = allotMtrlRow;
                break;
            }
        }
        if (allotMtrlDt == null) {
            return this.masterDaoHelper.selectOne(basSql.toString(), comParam);
        }
        return allotMtrlDt;
    }

    /** 跨保税验证
     */
    public void checkStoreBonded(DataRow params) {
        // All four codes are required. Each store is loaded together with the current user_code,
        // so the check inspects store rows visible under that user.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String toOrgCode = checkHelper.checkParamsAndGetValue(params, "to_org_code", 3L, String.class);
        String srcStore = checkHelper.checkParamsAndGetValue(params, "src_store_code", 3L, String.class);
        String toStore = checkHelper.checkParamsAndGetValue(params, "to_store_code", 3L, String.class);
        DataRow comParam = DataRowImpl.create();
        comParam.setString("org_code", orgCode);
        comParam.setString("store_code", srcStore);
        comParam.setString("user_code", requestHelper.getUser().getUserCode());
        DataRow srcStoreData = checkHelper.checkData("bs_store", comParam, 327689L);
        comParam.setString("org_code", toOrgCode);
        comParam.setString("store_code", toStore);
        comParam.setString("user_code", requestHelper.getUser().getUserCode());
        DataRow toStoreData = checkHelper.checkData("bs_store", comParam, 327689L);
        // Nothing is checked when both stores share the same is_bonded flag.
        if (!(srcStoreData.getString("is_bonded").equals(toStoreData.getString("is_bonded")))) {
            // The rule comes from bsp079 of the source organisation. Value 1 rejects any mismatch,
            // value 3 rejects only a move out of a non-bonded source, and other values allow it.
            // Example with bsp079 = 3: a source "n" to a destination "y" fails, while "y" to "n"
            // passes.
            final int bsp079Strategy = bsOrgPrmService.getInt(orgCode, "bsp079", true);
            boolean isCkError = false;
            if (bsp079Strategy == 1) {
                isCkError = true;
            }
            boolean isBod = !(bsp079Strategy != 3) && "n".equals(srcStoreData.getString("is_bonded"));
            if (isBod) {
                isCkError = true;
            }
            if (isCkError) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0401", new Object[]{params.getString("src_store_code"), params.getString("to_store_code")}));
            }
        }
    }

    /** 移位单保存通用数据
     */
    @MasterTransactional
    public void saveCommonDataRow(DataRow params, boolean aisWrqueue) {
        // Records one relocated LPN against its material line and advances the document. It
        // expects ds_mtrl_dr (set by checkLpnCommon) and bs_lpn_stock in params, and reloads the
        // document header through checkData. The aisWrqueue flag is stored on the LPN row as
        // is_wrqueue y/n.
        DataRow allotDataRow = this.checkHelper.checkData("wms_allot", params, 3L);
        DataRow lpnStockDataRow = params.getObject("bs_lpn_stock", DataRow.class);
        String orgCode = params.getString("org_code");
        DataRow dsMtrlDr = params.getObject("ds_mtrl_dr", DataRow.class);
        DataRow allotLpn = DataRowImpl.create();
        allotLpn.setObject("org_code", params.getString("org_code"));
        allotLpn.setObject("allot_code", allotDataRow.getString("allot_code"));
        allotLpn.setObject("seq", dsMtrlDr.getLong("seq"));
        allotLpn.setObject("lpn_id", lpnStockDataRow.getString("lpn_id"));
        allotLpn.setObject("lpn", lpnStockDataRow.getString("lpn"));
        allotLpn.setObject("mtrl_code", lpnStockDataRow.getString("mtrl_code"));
        allotLpn.setObject("lpn_qty", lpnStockDataRow.getNumeric("lpn_qty"));
        // The lot number prefers the material line's lotno and falls back to the stock's own lotno
        // when the line has none.
        allotLpn.setObject("lotno", dsMtrlDr.existsAndNotEmpty("lotno") ? dsMtrlDr.getString("lotno") : lpnStockDataRow.getString("lotno"));
        allotLpn.setObject("sku_code", lpnStockDataRow.getString("sku_code"));
        allotLpn.setObject("storeloc_code", lpnStockDataRow.getString("storeloc_code"));
        allotLpn.setObject("is_wrqueue", aisWrqueue ? "y" : "n");
        allotLpn.setObject("is_rcv", "n");
        masterDaoHelper.insertTable("wms_allot_lpn", allotLpn);
        // The whole lpn_qty counts as completed. Remaining quantity is floored at zero because an
        // over-relocated LPN can exceed it. Example: uncmp_qty 5 with lpn_qty 8 gives cmp_qty plus
        // 8 and uncmp_qty 0.
        BigDecimal cmpQty = dsMtrlDr.getNumeric("cmp_qty").add(lpnStockDataRow.getNumeric("lpn_qty"));
        BigDecimal uncmpQty = dsMtrlDr.getNumeric("uncmp_qty").subtract(lpnStockDataRow.getNumeric("lpn_qty"));
        if (uncmpQty.compareTo(BigDecimal.ZERO) == -1) { // -1表示小于
            uncmpQty = BigDecimal.ZERO;
        }
        DataRow updataRow = DataRowImpl.create();
        updataRow.setObject("cmp_qty", cmpQty);
        updataRow.setObject("uncmp_qty", uncmpQty);
        // The old_ entries carry the key and quantities as they were read, and updateTable
        // receives them next to the new values.
        updataRow.setObject("old_cmp_qty", dsMtrlDr.getObject("cmp_qty"));
        updataRow.setObject("old_uncmp_qty", dsMtrlDr.getObject("uncmp_qty"));
        updataRow.setObject("old_seq", dsMtrlDr.getObject("seq"));
        updataRow.setObject("old_org_code", dsMtrlDr.getObject("org_code"));
        updataRow.setObject("old_allot_code", dsMtrlDr.getObject("allot_code"));
        masterDaoHelper.updateTable("wms_allot_mtrl", updataRow);
        DataRow updataAllotRow = DataRowImpl.create();
        // For rcv_type 1 or 2, a receive status of 2 is set back to 1. Any existing rcv_edate is
        // cleared, because new quantity has just been relocated.
        boolean upRcvStat = ((1 == allotDataRow.getInt("rcv_type")) || 2 == allotDataRow.getInt("rcv_type")) && 2 == allotDataRow.getInt("rcv_stat");
        if (upRcvStat){
            updataAllotRow.setObject("rcv_stat", 1);
            updataAllotRow.setObject("old_rcv_stat", allotDataRow.getObject("rcv_stat"));
        }
        if (allotDataRow.existsAndNotEmpty("rcv_edate")) {
            updataAllotRow.setNull("rcv_edate");
            updataAllotRow.setObject("old_rcv_edate", allotDataRow.getObject("rcv_edate"));
        }
        // Runs after the line update in the same transaction, so the quantity just recorded is
        // already counted.
        String sql = "select 1 from wms_allot_mtrl where allot_code = :allot_code and org_code = :org_code and uncmp_qty > 0 ";
        DataRow selectParam = DataRowImpl.create();
        selectParam.setString("org_code", orgCode);
        selectParam.setString("allot_code", allotDataRow.getString("allot_code"));
        boolean isHas = this.masterDaoHelper.hasData(sql, selectParam);
        int newAllotStat = allotDataRow.getInt("allot_stat");
        // Open lines move status 1 to 2 and leave other statuses unchanged. When no line is open,
        // the status becomes 3 and allot_edate is stamped. Example: the last LPN bringing every
        // uncmp_qty to 0 sets status 3.
        if (isHas) {
            if (1 == allotDataRow.getInt("allot_stat")) {
                updataAllotRow.setObject("allot_stat", 2);
                updataAllotRow.setObject("old_allot_stat", allotDataRow.getObject("allot_stat"));
                newAllotStat = 2;
            }
        } else {
            updataAllotRow.setObject("allot_stat", 3);
            updataAllotRow.setObject("old_allot_stat", allotDataRow.getObject("allot_stat"));
            updataAllotRow.setObject("allot_edate", this.masterDaoHelper.getServerDateTime());
            newAllotStat = 3;
        }
        // The start date is stamped only when the column exists but is still empty, so the first
        // scan wins.
        if (allotDataRow.existsAndIsEmpty("allot_sdate")) {
            updataAllotRow.setObject("allot_sdate", this.masterDaoHelper.getServerDateTime());
        }
        // The audit close (status 3) applies only to finished documents with rcv_type 0. With
        // is_of_allot "n" the document closes at once. Otherwise it closes only when no line is
        // open and checkOffAllotByLpnNum finds no line still under its over-relocation limit.
        boolean isAllotEnd = (newAllotStat == 3) && 0 == allotDataRow.getInt("rcv_type");
        if (isAllotEnd) {
            if ("n".equals(allotDataRow.getString("is_of_allot"))) {
                updataAllotRow.setObject("allot_audit_stat", 3);
                updataAllotRow.setObject("old_allot_audit_stat", allotDataRow.getObject("allot_audit_stat"));
            } else {
                boolean isAllot = checkOffAllotByLpnNum(params, allotDataRow);
                if ((!isHas) && (!isAllot)) {
                    updataAllotRow.setObject("allot_audit_stat", 3);
                    updataAllotRow.setObject("old_allot_audit_stat", allotDataRow.getObject("allot_audit_stat"));
                }
            }
        }
        // A close also records the closing user and date.
        boolean isClos = updataAllotRow.existsAndNotEmpty("allot_audit_stat") && 3 == updataAllotRow.getInt("allot_audit_stat");
        if (isClos) {
            updataAllotRow.setObject("close_by", requestHelper.getUser().getUserCode());
            updataAllotRow.setObject("close_date", this.masterDaoHelper.getServerDateTime());
            updataAllotRow.setObject("old_close_by", allotDataRow.getObject("close_by"));
        }
        if (!updataAllotRow.isEmpty()) {
            boolean isUpAllotTable = false;
            // In pack-out mode (pack_lpn_out_flag and is_all_seq_lpn both "y"), the header update
            // and logs run only on the call marked last_index "y". Example: for a package of three
            // LPNs, only the third call writes the header, but all three update their material
            // lines.
            boolean isPackOut = params.existsAndNotEmpty("pack_lpn_out_flag") && "y".equals(params.getString("pack_lpn_out_flag")) && params.existsAndNotEmpty("is_all_seq_lpn") && "y".equals(params.getString("is_all_seq_lpn"));
            if (isPackOut) {
                if (params.existsAndNotEmpty("last_index") && "y".equals(params.getString("last_index"))) {
                    isUpAllotTable = true;
                }
            } else {
                isUpAllotTable = true;
            }
            if (isUpAllotTable) {
                if (newAllotStat == 3) {
                    // hd_allot_success tells the caller that the header reached status 3 in this
                    // call.
                    params.setString("hd_allot_success", "y");
                }
                updataAllotRow.setObject("old_org_code", orgCode);
                updataAllotRow.setObject("old_allot_code", allotDataRow.getObject("allot_code"));
                this.masterDaoHelper.updateTable("wms_allot", updataAllotRow);
                // insertLog stores the update row as an "m" log under allot_code. insertDocLog
                // adds a document event, EVT_BS00004 for allot_type 1 and EVT_BS00005 otherwise.
                insertLog(allotDataRow, updataAllotRow, CoreUtils.getColumnValue(allotDataRow, new String[]{"allot_code"}));
                DataRow docLogRow = DataRowImpl.create();
                docLogRow.setObject("org_code", orgCode);
                if (1 == allotDataRow.getInt("allot_type")) {
                    docLogRow.setObject("evt_code", "EVT_BS00004");
                } else {
                    docLogRow.setObject("evt_code", "EVT_BS00005");
                }
                docLogRow.setObject("allot_code", allotDataRow.getObject("allot_code"));
                this.insertDocLog(docLogRow, updataAllotRow);
            }
        }
        DataRow allotParm = DataRowImpl.create();
        allotParm.setString("org_code", allotDataRow.getString("org_code"));
        allotParm.setString("allot_code", allotDataRow.getString("allot_code"));
        // The header is reloaded after the updates so that later steps in the same request read
        // the new status.
        params.setObject("wms_allot", this.checkHelper.checkData("wms_allot", allotParm, 0L));
        // is_up_mtrl tells the caller whether this line's remaining quantity reached zero.
        if (NumberUtils.equal(uncmpQty, BigDecimal.ZERO)) {
            params.setObject("is_up_mtrl", "y");
        } else {
            params.setObject("is_up_mtrl", "n");
        }
    }

    /**
     * 判断移位明细是否仍未达到超量移位上限
     */
    private boolean checkOffAllotByLpnNum(DataRow params, DataRow allotRow) {
        // Decides whether any material line can still take more LPNs under the over-relocation
        // setting. The SQL keeps a running sum of LPN quantities in creation order per line group.
        // cmp_qty is the final sum, cm_qty_nm counts LPNs whose running sum exceeded allot_qty,
        // and uncmp_qty is the sum minus allot_qty, the overage, which may be negative.
        DataRow dsMtrlRow = params.getObject("ds_mtrl_dr", DataRow.class);
        int ofKey = allotRow.getInt("allot_of_key");
        BigDecimal allotOfValue = allotRow.getNumeric("allot_of_value");
        // The right join keeps lines that have no LPN rows yet, and grouping by material, SKU and
        // lot gives one result row per line group.
        String sql = " with temp_allot_over as ( \n select m.seq, m.mtrl_code, m.lotno, m.sku_code, \n m.lpn_qty, m.lpn_qtys, m.allot_qty, case when m.lpn_qtys > m.allot_qty then 1 else 0 end cm_qty_nm \n from ( \n" + "   select a.seq, b.mtrl_code, b.lotno, b.sku_code, a.lpn_qty, sum(a.lpn_qty) over (partition by a.mtrl_code,\n" + "   b.sku_code,b.lotno order by a.created_date, a.mtrl_code, b.sku_code, b.lotno, a.seq ) lpn_qtys, b.allot_qty \n" + "   from ( select lotno, org_code, mtrl_code, sku_code, lpn_qty,\n" + "   seq, created_date from wms_allot_lpn\n" + "   where allot_code = :allot_code and org_code =:org_code order by\n" + "   created_date, lotno, mtrl_code, sku_code )a\n" + "   right join wms_allot_mtrl b on\n" + "   a.org_code = b.org_code\n" + "   and a.mtrl_code = b.mtrl_code\n" + "   and a.seq = b.seq \n" + "   where\n" + "   b.allot_code =:allot_code\n" + "   and b.org_code =:org_code\n" + "   order by a.created_date\n" + "   ) m\n" + " )\n" + " select mtrl_code, lotno, sku_code, max(lpn_qtys) cmp_qty, \n" + " sum(cm_qty_nm) as cm_qty_nm, \n" + " max(lpn_qtys) - max(allot_qty) uncmp_qty, \n" + " max(allot_qty) allot_qty \n" + " from\n" + " temp_allot_over\n" + " group by lotno, mtrl_code, sku_code";
        DataRow allotLpnParam = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(allotLpnParam, dsMtrlRow, new String[]{"allot_code", "org_code"});
        DataTable allotDetailTable = this.masterDaoHelper.select(sql, allotLpnParam);
        boolean isAllot = false;
        // For key 1, the group stays open while fewer LPNs than allot_of_value went over the
        // target. With src_allot_by_mtrl "y" it stays open instead while the total is below
        // allot_qty.
        if (1 == ofKey) {
            boolean srcByMtrl = (params.existsAndNotEmpty("src_allot_by_mtrl")) && "y".equals(params.getString("src_allot_by_mtrl"));
            if (srcByMtrl) {
                isAllot = allotDetailTable.stream().anyMatch(row -> NumberUtils.less(row.getNumeric("cmp_qty"), row.getNumeric("allot_qty")));
            } else {
                isAllot = allotDetailTable.stream().anyMatch(row -> NumberUtils.less(row.getNumeric("cm_qty_nm"), allotOfValue));
            }
        }
        // For key 3 the limit is a percentage of allot_qty. Example: allot_qty 100 and value 10
        // give a limit of 10, so a total of 105 (overage 5) still returns true.
        if (3 == ofKey) {
            isAllot = allotDetailTable.stream().anyMatch(row -> NumberUtils.less(row.getNumeric("uncmp_qty"), NumberUtils.multiply(row.getNumeric("allot_qty"), NumberUtils.divide(allotOfValue, new BigDecimal(100)))));
        }
        // For key 2 the limit is the absolute allot_of_value. Example: value 3 with an overage of
        // 3 is not below it, so that group counts as full.
        if (2 == ofKey) { // 低于时
            isAllot = allotDetailTable.stream().anyMatch(row -> NumberUtils.less(row.getNumeric("uncmp_qty"), allotOfValue));
        }
        return isAllot;
    }

    /**
     * 验证移位单扫描的LPN
     */
    public void checkLpnCommon(DataRow params) {
        // Validates a scanned LPN against the document in params and, when it passes, stores
        // ds_mtrl_dr, cur_allot_mtrl_seq and the line keys in params. Checks run in order: line
        // exists, source store, stock attributes, LPN lock, restriction code, bonded rules, ERP
        // lot data, line matching, destination lock and location, FIFO, quantity, and duplicate
        // scan.
        boolean isPackLpn = params.existsAndNotEmpty("is_pack_lpn") && "y".equals(params.getObject("is_pack_lpn"));
        DataRow lpnStockData = params.getObject("bs_lpn_stock", DataRow.class);
        if (params.existsAndNotEmpty("scan_lpn_type")) {
            lpnStockData.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
            lpnStockData.setString("scan_lpn", params.getString("scan_lpn"));
        }
        // For a package scan, a message naming ext_lpn is stored as pack_err_info and used as a
        // prefix in later errors.
        String erInfo = isPackLpn ? this.messageHelper.getAsFormat("wms.msg.0511", new Object[]{lpnStockData.getString("ext_lpn")}) : "";
        params.setString("pack_err_info", erInfo);
        DataRow allotData = this.checkHelper.checkData("wms_allot", params, 3L);
        String orgCode = params.getString("org_code");
        String lpn = params.getString("lpn");
        String sql = "select org_code, allot_code, seq, mtrl_code, sku_code, lotno, allot_qty, cmp_qty, uncmp_qty, fl_day from wms_allot_mtrl where org_code=:org_code and mtrl_code=:mtrl_code and allot_code=:allot_code ";
        DataRow comParam = DataRowImpl.create();
        comParam.setString("org_code", orgCode);
        comParam.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
        comParam.setString("allot_code", allotData.getString("allot_code"));
        DataTable dsMtrlTable = this.masterDaoHelper.select(sql, comParam);
        // The document has no line for this material, so the scan is rejected.
        if (dsMtrlTable.isEmpty()) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0512", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), lpnStockData.getString("mtrl_code"), allotData.getString("allot_code")}));
        }
        List<DataRowImpl> fifoCheckList = dsMtrlTable.getRows();
        // The largest fl_day among this material's lines becomes the FIFO window. The table is
        // non-empty here because of the check above.
        BigDecimal maxFlday = dsMtrlTable.stream().max(Comparator.comparing(o -> o.getNumeric("fl_day"))).get().getNumeric("fl_day");
        // The stock must sit in the document's source store.
        boolean isStoreOk = lpnStockData.getString("store_code").equals(allotData.getString("src_store_code"));
        if (!isStoreOk) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0513", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), lpnStockData.getString("store_code")}));
        }
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("lpn", getStringOrDefaultBlank(params, "scan_lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
        }
        // check_type depends on allot_type: type 2 uses one value and every other type a different
        // one. checkBsLpnStockAttributeByLpn then validates the stock against it.
        lpnStockCheckDataRow.setLong("check_type", (64 << 16) | 1L);
        if (2 == allotData.getInt("allot_type")) {
            lpnStockCheckDataRow.setLong("check_type", (8 << 16) | 1L);
        } else {
            lpnStockCheckDataRow.setLong("check_type", (32 << 16) | 1L);
        }
        this.bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
        DataRow srcRowPam = DataRowImpl.create();
        srcRowPam.setString("aorg_code", orgCode);
        srcRowPam.setString("alpn_id", lpnStockData.getString("lpn_id"));
        // A locked LPN is rejected. The message includes the locking ts_code and its formatted
        // lock time.
        DataRow srcRetRow = this.wmsTsHdCustomService.getLpnLockInfo(srcRowPam);
        if (srcRetRow.existsAndNotEmpty("is_lock") && "y".equals(srcRetRow.getString("is_lock"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0516", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), srcRetRow.getString("ts_code"), this.formatHelper.formatDateTime(srcRetRow.getDate("ts_lock_date"))}));
        }
        DataRow rcp = DataRowImpl.create();
        rcp.setString("aorg_code", orgCode);
        rcp.setString("amtrl_code", lpnStockData.getString("mtrl_code"));
        rcp.setString("alpn_id", lpnStockData.getString("lpn_id"));
        // A stock row that has a restriction code is rejected.
        DataRow rcDr = this.bsRcService.bsGetLpnGlobalRcCode(rcp);
        if (rcDr.existsAndNotEmpty("rc_code")) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0517", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData)}));
        }
        DataRow bonded = DataRowImpl.create();
        bonded.setString("src_org_code", orgCode);
        bonded.setString("src_store_code", allotData.getString("src_store_code"));
        bonded.setString("to_org_code", allotData.getString("to_org_code"));
        bonded.setString("to_store_code", allotData.getString("to_store_code"));
        bonded.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
        bonded.setString("pack_err_info", erInfo);
        // The bonded check uses the document's source and destination, not the stock's own store.
        this.checkIsBonded(bonded);
        DataRow srcOrgParam = DataRowImpl.create();
        srcOrgParam.setString("org_code", allotData.getString("org_code"));
        srcOrgParam.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
        // ERP lot and SKU requirements are checked in the source organisation, and also in the
        // destination when the document crosses organisations.
        this.checkErpLotnoData(srcOrgParam, lpnStockData);
        if (!(allotData.getString("org_code").equals(allotData.getString("to_org_code")))) {
            DataRow toOrgParam = DataRowImpl.create();
            toOrgParam.setString("org_code", allotData.getString("to_org_code"));
            toOrgParam.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
            this.checkErpLotnoData(toOrgParam, lpnStockData);
        }
        // An exact match needs equal material, SKU and lot. Objects.equals makes a null lot on
        // both sides count as equal.
        DataRow dsMtrlDr = (DataRow) dsMtrlTable.stream().filter(dsMtrlRow -> {
            return Objects.equals(dsMtrlRow.getString("mtrl_code"), lpnStockData.getString("mtrl_code")) && Objects.equals(dsMtrlRow.getString("sku_code"), lpnStockData.getString("sku_code")) && Objects.equals(dsMtrlRow.getString("lotno"), lpnStockData.getString("lotno"));
        }).findFirst().orElse(null);
        // Without an exact match, the candidate lines are narrowed. If any line has a lotno, the
        // stock must have one and only lines with the same lot remain; SKU is then narrowed the
        // same way. Example: lines {L1} and {L2,S1} with stock L2/S2 narrow to {L2,S1}, and the
        // SKU mismatch then throws the message naming both SKU and lot.
        if (dsMtrlDr == null) {
            boolean isLotnoNotNull = false;
            List<DataRowImpl> lotnoEqList = new ArrayList<>(16);
            for (DataRowImpl mtDt : dsMtrlTable.getRows()) {
                if (mtDt.existsAndNotEmpty("lotno")) {
                    isLotnoNotNull = true;
                    if (mtDt.getString("lotno").equals(lpnStockData.getString("lotno"))) {
                        lotnoEqList.add(mtDt);
                    }
                }
            }
            if (isLotnoNotNull) {
                if (lpnStockData.existsAndIsEmpty("lotno")) {
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1834", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData)}));
                } else if (lotnoEqList.isEmpty()) {
                    if (lpnStockData.existsAndNotEmpty("sku_code")) {
                        throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1838", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), lpnStockData.getString("lotno"), lpnStockData.getString("sku_code"), allotData.getString("allot_code")}));
                    }
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0518", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), lpnStockData.getString("lotno"), allotData.getString("allot_code")}));
                } else {
                    // Lines without a lotno are dropped here as well, so the SKU narrowing below
                    // only sees lines for the same lot.
                    dsMtrlTable.clearRows();
                    dsMtrlTable.addRows(lotnoEqList);
                }
            }
            boolean isSkuCodeNotNull = false;
            List<DataRowImpl> skuEqList = new ArrayList<>(16);
            for (DataRowImpl mtDt : dsMtrlTable.getRows()) {
                if (mtDt.existsAndNotEmpty("sku_code")) {
                    isSkuCodeNotNull = true;
                    if (mtDt.getString("sku_code").equals(lpnStockData.getString("sku_code"))) {
                        skuEqList.add(mtDt);
                    }
                }
            }
            if (isSkuCodeNotNull) {
                if (lpnStockData.existsAndIsEmpty("sku_code")) {
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0910", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData)}));
                } else if (skuEqList.isEmpty()) {
                    if (lpnStockData.existsAndNotEmpty("lotno")) {
                        throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1839", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), lpnStockData.getString("sku_code"), lpnStockData.getString("lotno"), allotData.getString("allot_code")}));
                    }
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0519", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), lpnStockData.getString("sku_code"), allotData.getString("allot_code")}));
                } else {
                    dsMtrlTable.clearRows();
                    dsMtrlTable.addRows(skuEqList);
                }
            }
        }
        // Checks whether the material is locked at the destination, down to the location when
        // to_storeloc_code is given. Otherwise the sub-store, rack and location are sent as empty
        // strings.
        DataRow rowPam = DataRowImpl.create();
        rowPam.setString("aorg_code", allotData.getString("to_org_code"));
        rowPam.setString("amtrl_code", lpnStockData.getString("mtrl_code"));
        rowPam.setString("astore_code", allotData.getString("to_store_code"));
        rowPam.setString("acust_code", getStringOrDefaultBlank(lpnStockData, "cust_code"));
        if (params.existsAndNotEmpty("to_storeloc_code")) {
            DataRow storelocParam = DataRowImpl.create();
            storelocParam.setString("org_code", allotData.getString("to_org_code"));
            storelocParam.setString("store_code", allotData.getString("to_store_code"));
            storelocParam.setString("storeloc_code", params.getString("to_storeloc_code"));
            DataRow bsStorelocRow = this.checkHelper.checkData("bs_storeloc", storelocParam, 1L);
            rowPam.setString("astoresub_code", getStringOrDefaultBlank(bsStorelocRow, "storesub_code"));
            rowPam.setString("astorerack_code", getStringOrDefaultBlank(bsStorelocRow, "storerack_code"));
            rowPam.setString("astoreloc_code", getStringOrDefaultBlank(bsStorelocRow, "storeloc_code"));
        } else {
            rowPam.setString("astoresub_code", "");
            rowPam.setString("astorerack_code", "");
            rowPam.setString("astoreloc_code", "");
        }
        rowPam.setString("asku_code", getStringOrDefaultBlank(lpnStockData, "sku_code"));
        DataRow retRow = this.wmsTsHdCustomService.getMtrlLockInfoForRo(rowPam);
        if (retRow.existsAndNotEmpty("is_lock") && "y".equals(retRow.getString("is_lock"))) {
            // The material code is appended to the message when the user scanned with type 1, or
            // when the stock's lpn_type is not 2.
            boolean isAppendMtrl = false;
            if (lpnStockData.existsAndNotEmpty("scan_lpn_type")) {
                if (1 == lpnStockData.getInt("scan_lpn_type")) {
                    isAppendMtrl = true;
                } else if (2 != lpnStockData.getInt("lpn_type")) {
                    isAppendMtrl = true;
                }
            }
            StringBuilder lpnOrMtrlInfo = new StringBuilder(getLpnOrMtrlOrLotno(lpnStockData));
            if (isAppendMtrl) {
                lpnOrMtrlInfo.append(this.messageHelper.getAsFormat("wms.msg.1872", new Object[]{lpnStockData.getString("mtrl_code")}));
            }
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0520", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), lpnOrMtrlInfo.toString(), retRow.getString("ts_code")}));
        }
        if (params.existsAndNotEmpty("to_storeloc_code")) {
            DataRow checkParams = new DataRowImpl();
            checkParams.setString("aorg_code", allotData.getString("to_org_code"));
            checkParams.setString("amtrl_code", lpnStockData.getString("mtrl_code"));
            checkParams.setString("astore_code", allotData.getString("to_store_code"));
            checkParams.setString("astoreloc_code", params.getString("to_storeloc_code"));
            this.bsService.bsCheckMtrlStoreloc(checkParams);
        }
        // Without an exact match, the first remaining line after narrowing is used.
        if (dsMtrlDr == null) {
            dsMtrlDr = (DataRow) dsMtrlTable.getRows().get(0);
        }
        // FIFO is skipped when the document's fl_rule is 3 or the stock's lpn_lock_type is 5, 6 or
        // 8.
        boolean isCheckFl = (5 == lpnStockData.getInt("lpn_lock_type")) || 6 == lpnStockData.getInt("lpn_lock_type") || 8 == lpnStockData.getInt("lpn_lock_type");
        if (!(3 == allotData.getInt("fl_rule")) && !isCheckFl) {
            comParam.clear();
            BigDecimal flDay = maxFlday;
            DataRow checkParams = new DataRowImpl();
            // Candidates are unlocked, unscrapped, not used up, unrestricted, unexpired, positive
            // stock of the same material and store. qlty_stat is 2 for allot_type 1 and 3
            // otherwise.
            String mtrlAllFlRuleSql = " select global_id, lpn_id, org_code, lpn, lpn_type, mtrl_code, init_lqty, lpn_qty, loc_stat, qlty_stat, store_code, po_code, asn, storeloc_code, sup_code, sup_mtrl_code, lotno, erp_lotno, dc, mf_date, mf_code, mf_mtrl_code, fifo_date, exp_date, ro_date, cust_code, cust_mtrl_code, is_scrap, is_return, is_useup, msd_stat, sp_stat, scfm_code, ext_lpn, review_times, is_rc, lpn_lock_type, ref_lock_code, sku_code, country_code from bs_lpn_stock \n" +
                    " where org_code=:org_code\n" +
                    " and mtrl_code=:mtrl_code and store_code=:store_code\n" +
                    " and loc_stat=:loc_stat and is_scrap=:is_scrap \n" +
                    " and lpn_lock_type = :lpn_lock_type and qlty_stat = :qlty_stat\n" +
                    " and is_useup = :is_useup and is_rc = :is_rc \n" +
                    " and (exp_date is null or exp_date > current_date)  and lpn_qty > 0 ";
            DataRow flRuleParams = DataRowImpl.create();
            flRuleParams.setObject("org_code", orgCode);
            flRuleParams.setObject("mtrl_code", lpnStockData.getString("mtrl_code"));
            flRuleParams.setObject("store_code", lpnStockData.getString("store_code"));
            flRuleParams.setObject("loc_stat", 1);
            flRuleParams.setObject("is_scrap", "n");
            flRuleParams.setObject("lpn_lock_type", 0);
            boolean isGood = 1 == allotData.getInt("allot_type");
            flRuleParams.setObject("qlty_stat", isGood ? 2 : 3);
            flRuleParams.setObject("is_useup", "n");
            flRuleParams.setObject("is_rc", "n");
            DataTable mtrlStockTable = this.masterDaoHelper.select(mtrlAllFlRuleSql, flRuleParams);
            List<DataRowImpl> stockFifoList = new ArrayList<>(16);
            if (mtrlStockTable.isNotEmpty()) {
                DataRow keyParams = DataRowImpl.create();
                keyParams.setString("allot_code", params.getString("allot_code"));
                keyParams.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
                // getSkuLotnoKey reports whether the document's lines for this material set SKU
                // and lot. Candidates are then limited to the SKU and lot codes found on those
                // lines.
                List<String> checkKey = getSkuLotnoKey(keyParams);
                if (checkKey.contains("sku_code")) {
                    List<String> skuCodes = fifoCheckList.stream().map(mo -> mo.getString("sku_code")).distinct().collect(Collectors.toList());
                    stockFifoList = mtrlStockTable.stream().filter(mtrlStockRow -> skuCodes.contains(mtrlStockRow.getString("sku_code"))).collect(Collectors.toList());
                } else {
                    stockFifoList = mtrlStockTable.getRows();
                }
                if ((!stockFifoList.isEmpty()) && (checkKey.contains("lotno"))) {
                    List<String> lotnos = fifoCheckList.stream().map(mo -> mo.getString("lotno")).distinct().collect(Collectors.toList());
                    stockFifoList = stockFifoList.stream().filter(mtrlStockRow -> lotnos.contains(mtrlStockRow.getString("lotno"))).collect(Collectors.toList());
                }
            }
            // When no candidates remain the FIFO check is skipped. Otherwise the scanned lpn_id
            // must be in what screenFlRule keeps.
            if (!stockFifoList.isEmpty()) {
                checkParams.setObject("lpn_stock_list", stockFifoList);
                checkParams.setInt("fl_rule", allotData.getInt("fl_rule"));
                checkParams.setString("lpn", lpn);
                checkParams.setObject("fl_day", flDay);
                List<DataRowImpl> bsList = this.bsLpnStockService.screenFlRule(checkParams);
                boolean isOk = false;
                if (!bsList.isEmpty()) {
                    isOk = bsList.stream().anyMatch(screenRow -> {
                        return Objects.equals(screenRow.getString("lpn_id"), params.getString("lpn_id"));
                    });
                }
                if (!isOk) {
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0521", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), this.columnMapHelper.getColumnValueName("fifo_rule", allotData.getInt("fl_rule"))}));
                }
            }
        }
        // Later steps read these keys: checkAllotByLpnNumber reloads the line by
        // cur_allot_mtrl_seq, and saveCommonDataRow uses ds_mtrl_dr.
        params.setObject("ds_mtrl_dr", dsMtrlDr);
        params.setObject("cur_allot_mtrl_seq", dsMtrlDr.getObject("seq"));
        // Quantity rules apply only when the LPN holds more than the line still needs and the user
        // has not picked a specific lpn_id. Example: uncmp_qty 10, lpn_qty 15 and no
        // over-relocation give a maximum of 10 from getAllotDefNumber, so split_flag becomes "y".
        if (NumberUtils.greater(lpnStockData.getNumeric("lpn_qty"), dsMtrlDr.getNumeric("uncmp_qty")) && params.notExistsOrIsEmpty("select_lpn_id")) {
            boolean isPack = params.existsAndNotEmpty("is_pack_lpn") && "y".equals(params.getString("is_pack_lpn"));
            boolean isAllSeq = params.existsAndNotEmpty("is_all_seq_lpn") && "y".equals(params.getString("is_all_seq_lpn"));
            // A full package scan goes straight to the limit check without any split decision.
            if ((isPack) && (isAllSeq)) {
                checkAllotByLpnNumber(params, erInfo);
            } else if (params.notExistsOrIsEmpty("split_flag")) {
                // For over-relocation counted by LPN number (key 1), the count limit is checked
                // and the LPN is taken whole.
                boolean isCheckAllot = "y".equals(allotData.getString("is_of_allot")) && (allotData.getInt("allot_of_key") == 1);
                if (isCheckAllot) {
                    checkAllotByLpnNumber(params, erInfo);
                    params.setString("not_split", "y");
                } else {
                    BigDecimal maxAllotQty = getAllotDefNumber(params);
                    if (NumberUtils.lessEqual(lpnStockData.getNumeric("lpn_qty"), maxAllotQty)) {
                        params.setString("not_split", "y");
                    } else {
                        params.setString("split_flag", "y");
                    }
                }
            } else {
                // A present but empty select_lpn_id resets split_flag to "n" before the limit
                // check.
                if (params.existsAndNotNull("select_lpn_id")) {
                    params.setString("split_flag", "n");
                }
                checkAllotByLpnNumber(params, erInfo);
            }
        }
        // The same lpn_id cannot be recorded twice on one document.
        String hasLpnSql = "select 1 from wms_allot_lpn where allot_code=:allot_code and org_code = :org_code and lpn_id = :lpn_id ";
        DataRow lpnParams = DataRowImpl.create();
        lpnParams.setObject("org_code", params.getString("org_code"));
        lpnParams.setObject("allot_code", allotData.getString("allot_code"));
        lpnParams.setObject("lpn_id", lpnStockData.getString("lpn_id"));
        if (this.masterDaoHelper.hasData(hasLpnSql, lpnParams)) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0575", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), allotData.getString("allot_code")}));
        }
        params.setObject("mtrl_code", dsMtrlDr.getString("mtrl_code"));
        params.setObject("sku_code", dsMtrlDr.getString("sku_code"));
        params.setObject("lotno", dsMtrlDr.getString("lotno"));
        // is_org_code_eq is read later by addBsLog, optionQueue and optionMtrlTran to choose the
        // same-organisation or cross-organisation variants.
        boolean isOrgCodeEq = allotData.getString("org_code").equals(allotData.getString("to_org_code"));
        params.setObject("is_org_code_eq", isOrgCodeEq ? "y" : "n");
    }

    /**
     * 获取当前移位单物料可进行移位的最大数量
     */
    public BigDecimal getAllotDefNumber(DataRow params) {
        // Returns the quantity that may still be moved from this LPN. The stock row comes from the
        // first row of bs_lpn_stock_table or from bs_lpn_stock, and is re-read by lpn_id so the
        // quantity is current.
        DataRow lpnStockDtRow = null;
        if (params.existsAndNotEmpty(BS_LPN_STOCK_TABLE)) {
            DataTable selectMtrlDtTable = params.getObject(BS_LPN_STOCK_TABLE, DataTable.class);
            lpnStockDtRow = selectMtrlDtTable.get(0);
        } else {
            lpnStockDtRow = params.getObject("bs_lpn_stock", DataRow.class);
        }
        DataRow newLpnParams = DataRowImpl.create();
        newLpnParams.setObject("lpn_id", lpnStockDtRow.getObject("lpn_id"));
        DataRow newLpnStockRow = this.checkHelper.checkData("bs_lpn_stock", newLpnParams, 1L);
        // Without a document the whole current lpn_qty is allowed.
        if (params.notExists("allot_code")) {
            return newLpnStockRow.getNumeric("lpn_qty");
        }
        DataRow allotRowDto = this.checkHelper.checkData("wms_allot", params, 1L);
        BigDecimal lpnQty = newLpnStockRow.getNumeric("lpn_qty");
        // params.bs_lpn_stock is replaced with the freshly read row, and wms_allot_mtrl_dt_table
        // must be present because its first row supplies the line key.
        params.setObject("bs_lpn_stock", new Params(newLpnStockRow));
        DataTable selectAllotMtrlDtTable = params.getObject("wms_allot_mtrl_dt_table", DataTable.class);
        DataRow selectAllotMtrlDt = selectAllotMtrlDtTable.get(0);
        DataRow allotMtrlParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(allotMtrlParams, selectAllotMtrlDt, new String[]{"org_code", "allot_code", "seq"});
        DataRow allotMtrlDt = this.checkHelper.checkData("wms_allot_mtrl", allotMtrlParams, 1L);
        BigDecimal allotMtrlQty = allotMtrlDt.getNumeric("allot_qty");
        BigDecimal uncmpQty = allotMtrlDt.getNumeric("uncmp_qty");
        BigDecimal cmpQty = allotMtrlDt.getNumeric("cmp_qty");
        boolean isLpnQtyLessUncmp = NumberUtils.lessEqual(lpnQty, uncmpQty);
        // The default is the smaller of the LPN quantity and the line's remaining quantity.
        BigDecimal defInQty = isLpnQtyLessUncmp ? lpnQty : uncmpQty;
        boolean isOfAllot = "y".equals(allotRowDto.getString("is_of_allot"));
        boolean isOk = (2 == allotRowDto.getInt("allot_of_key")) | (3 == allotRowDto.getInt("allot_of_key"));
        // With over-relocation by amount (key 2) or percentage (key 3), and an LPN larger than the
        // remainder, the cap becomes allot_qty plus the allowance minus cmp_qty, and never more
        // than the LPN. Example: allot 100, 5 percent, cmp 98 and lpn 20 give an allowance of 5
        // and a result of 7.
        if ((isOfAllot) && (isOk) && (!isLpnQtyLessUncmp)) {
            BigDecimal allotOfValue = allotRowDto.getNumeric("allot_of_value");
            if (3 == allotRowDto.getInt("allot_of_key")) {
                // A whole-number allot_qty rounds the percentage allowance up at scale 0. Example:
                // 30 at 5 percent is 1.5, which becomes 2. A fractional allot_qty keeps the exact
                // product.
                if (allotMtrlQty.compareTo(BigDecimal.valueOf(allotMtrlQty.longValue())) == 0) {
                    allotOfValue = NumberUtils.multiply(allotMtrlQty, NumberUtils.divide(allotOfValue, new BigDecimal(100)), 0, RoundingMode.UP);
                } else {
                    allotOfValue = NumberUtils.multiply(allotMtrlQty, NumberUtils.divide(allotOfValue, new BigDecimal(100)));
                }
            }
            defInQty = NumberUtils.subtract(NumberUtils.add(allotMtrlQty, allotOfValue), cmpQty);
            defInQty = NumberUtils.greaterEqual(lpnQty, defInQty) ? defInQty : lpnQty;
        }
        // For an LPN-managed material (mg_type 1) on an over-relocation document with key 1 or
        // another key, a zero result is replaced by the whole lpn_qty. Example: uncmp_qty 0
        // returns the full LPN.
        boolean isDef = ((params.exists("mg_type")) && ((params.getInt("mg_type") == 1) && isOfAllot)) && (!isOk) && NumberUtils.equal(defInQty, BigDecimal.ZERO);
        if (isDef) {
            defInQty = lpnQty;
        }
        return defInQty;
    }

    /** 获取移位单物料的比对键（物料、SKU、批号）
     */
    private List<String> getSkuLotnoKey(DataRow params) {
        // Builds the comparison key from a single line of the document for the material:
        // mtrl_code, plus sku_code and lotno when that line sets them. The query filters on
        // allot_code and mtrl_code only, and selectOne decides which row is read when several
        // lines match.
        String sql = "select \n"
                + "case when sku_code is not null then 'y' else 'n' end has_sku,\n"
                + "case when lotno is not null then 'y' else 'n' end has_lotno\n"
                + "from wms_allot_mtrl\n"
                + "where allot_code = :allot_code and mtrl_code =:mtrl_code";
        DataRow isSkuLotnoParams = DataRowImpl.create();
        isSkuLotnoParams.setString("allot_code", params.getString("allot_code"));
        isSkuLotnoParams.setString("mtrl_code", params.getString("mtrl_code"));
        DataRow allotMtrlDtRow = this.masterDaoHelper.selectOne(sql, isSkuLotnoParams);
        List<String> primaryKeyList = new ArrayList<>(16);
        primaryKeyList.add("mtrl_code");
        if ("y".equals(allotMtrlDtRow.getString("has_sku"))) {
            primaryKeyList.add("sku_code");
        }
        if ("y".equals(allotMtrlDtRow.getString("has_lotno"))) {
            primaryKeyList.add("lotno");
        }
        return primaryKeyList;
    }

    /** 盛放个数验证
     */
    public void checkAllotByLpnNumber(DataRow params, String erInfo) {
        // Enforces the line limit for a whole LPN, using the line reloaded by cur_allot_mtrl_seq.
        // Without over-relocation, lpn_qty equal to or above uncmp_qty is an error. split_flag "y"
        // selects the shorter quantity message.
        DataRow allotData = this.checkHelper.checkData("wms_allot", params, 3L);
        DataRow lpnStockData = params.getObject("bs_lpn_stock", DataRow.class);
        DataRow curAllotMtrlDtParams = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(curAllotMtrlDtParams, params, new String[]{"org_code", "allot_code"});
        curAllotMtrlDtParams.setObject("seq", params.getObject("cur_allot_mtrl_seq"));
        DataRow dsMtrlDr = this.checkHelper.checkData("wms_allot_mtrl", curAllotMtrlDtParams, 1L);
        String splitFlag = getStringOrDefaultBlank(params, "split_flag");
        if ("n".equals(allotData.getString("is_of_allot"))) {
            boolean isErr = NumberUtils.greaterEqual(lpnStockData.getNumeric("lpn_qty"), dsMtrlDr.getNumeric("uncmp_qty"));
            if (isErr) {
                if ("y".equals(splitFlag)) {
                    throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0540", new Object[]{lpnStockData.getNumeric("lpn_qty"), dsMtrlDr.getNumeric("uncmp_qty")}));
                }
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0522", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), lpnStockData.getNumeric("lpn_qty"), getAllotMtrlDtSkuAndLotnoInfo(dsMtrlDr), dsMtrlDr.getNumeric("uncmp_qty")}));
            }
        } else {
            int ofKey = allotData.getInt("allot_of_key");
            BigDecimal allotOfValue = allotData.getNumeric("allot_of_value");
            // For key 1 the running sum of the line's LPNs is taken in creation order and the rows
            // above allot_qty are counted. Example: allot 10 with LPNs 6, 6, 6 gives sums 6, 12,
            // 18 and a count of 2, so a limit of 2 rejects another LPN.
            if (1 == ofKey) {
                String sqlCnSql = "select count(1) cn from (\n" +
                        "select sum(lpn_qty) over(order by created_date) qtys from wms_allot_lpn where org_code=:org_code and allot_code =:allot_code and seq = :seq\n" +
                        ")a where a.qtys> :allot_qty";
                DataRow allotLpnParam = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(allotLpnParam, dsMtrlDr, new String[]{"allot_code", "org_code", "seq", "allot_qty"});
                DataRow allotLpnCnRow = this.masterDaoHelper.selectOne(sqlCnSql, allotLpnParam);
                if (allotLpnCnRow != null) {
                    if (NumberUtils.greaterEqual(allotLpnCnRow.getNumeric("cn"), allotOfValue)) {
                        throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0523", new Object[]{erInfo, getAllotMtrlDtSkuAndLotnoInfo(dsMtrlDr), allotOfValue}));
                    }
                }
            } else {
                // For key 3 the top is allot_qty plus a percentage, rounded up for whole
                // quantities, and the LPN must fit in top minus cmp_qty. Example: allot 30 at 5
                // percent gives a top of 32; with cmp 28 the room is 4, so an LPN of 5 fails.
                if (3 == ofKey) {
                    BigDecimal topAllotQty = BigDecimal.ZERO;
                    BigDecimal allotQty = dsMtrlDr.getNumeric("allot_qty");
                    if (allotQty.compareTo(BigDecimal.valueOf(allotQty.longValue())) == 0) {
                        topAllotQty = NumberUtils.multiply(allotQty, NumberUtils.divide(allotOfValue, new BigDecimal(100)), 0, RoundingMode.UP);
                    } else {
                        topAllotQty = NumberUtils.multiply(allotQty, NumberUtils.divide(allotOfValue, new BigDecimal(100)));
                    }
                    topAllotQty = NumberUtils.add(topAllotQty, allotQty);
                    BigDecimal succQty = NumberUtils.subtract(topAllotQty, dsMtrlDr.getNumeric("cmp_qty"));
                    if (NumberUtils.greater(lpnStockData.getNumeric("lpn_qty"), succQty)) {
                        if ("y".equals(splitFlag)) {
                            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0540", new Object[]{lpnStockData.getNumeric("lpn_qty"), succQty}));
                        }
                        throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0524", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), lpnStockData.getNumeric("lpn_qty"), getAllotMtrlDtSkuAndLotnoInfo(dsMtrlDr), succQty}));
                    }
                } else {
                    // Every other key adds allot_of_value as an absolute amount. Example: allot
                    // 50, value 5 and cmp 52 leave room for 3.
                    BigDecimal topAllotQty = NumberUtils.add(dsMtrlDr.getNumeric("allot_qty"), allotOfValue);
                    BigDecimal succQty = NumberUtils.subtract(topAllotQty, dsMtrlDr.getNumeric("cmp_qty"));
                    if (NumberUtils.greater(lpnStockData.getNumeric("lpn_qty"), succQty)) {
                        if ("y".equals(splitFlag)) {
                            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0540", new Object[]{lpnStockData.getNumeric("lpn_qty"), succQty}));
                        }
                        throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0524", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), lpnStockData.getNumeric("lpn_qty"), getAllotMtrlDtSkuAndLotnoInfo(dsMtrlDr), succQty}));
                    }
                }
            }
        }
    }

    /**
     * 拼接移位明细的物料、SKU、批号信息
     *
     * @param currAllotMtrlDtRow 移位单物料行
     * @return 物料信息文本
     */
    public String getAllotMtrlDtSkuAndLotnoInfo(DataRow currAllotMtrlDtRow) {
        // The material code comes first, then SKU and lot as column name and value pairs, each
        // preceded by the localized stop sign and skipped when empty.
        StringBuilder mtrlInfo = new StringBuilder(currAllotMtrlDtRow.getString("mtrl_code"));
        if (currAllotMtrlDtRow.existsAndNotEmpty("sku_code")) {
            mtrlInfo.append(this.messageHelper.get("common.stopsign")).append(checkHelper.getColumnNameAndValue(currAllotMtrlDtRow, "sku_code"));
        }
        if (currAllotMtrlDtRow.existsAndNotEmpty("lotno")) {
            mtrlInfo.append(this.messageHelper.get("common.stopsign")).append(checkHelper.getColumnNameAndValue(currAllotMtrlDtRow, "lotno"));
        }
        return mtrlInfo.toString();
    }

    /** 验证权限
     */
    public void checkToStoreAuth(DataRow params) {
        // Without a document, the destination comes from params with blank defaults and is always
        // checked. With a document, only rcv_type 0 is checked, using the document's destination.
        String toOrgCode = getStringOrDefaultBlank(params, "to_org_code");
        String toStoreCode = getStringOrDefaultBlank(params, "to_store_code");
        boolean isTr = false;
        if (params.existsAndNotEmpty("allot_code")) {
            DataRow allotData = this.checkHelper.checkData("wms_allot", params, 3L);
            if (0 == allotData.getInt("rcv_type")) {
                isTr = true;
                toOrgCode = allotData.getString("to_org_code");
                toStoreCode = allotData.getString("to_store_code");
            }
        } else {
            isTr = true;
        }
        if (isTr) {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setString("org_code", toOrgCode);
            checkParams.setString("store_code", toStoreCode);
            checkParams.setString("user_code", requestHelper.getUser().getUserCode());
            this.bsService.bsCheckUserStorePower(checkParams);
        }
    }

    /** 验证ext_lpn与lpn之间的关系
     */
    public void checkExtLpnAndLpnRalation(DataRow params, DataRow lpnStockRow) {
        // Runs only when params carries ext_lpn. The stock row's ext_lpn must be non-null, because
        // equals is called on it.
        if (params.existsAndNotEmpty("ext_lpn")) {
            // When the stock's own lpn differs from its ext_lpn and is non-empty, the
            // package-to-sequence-LPN relation is checked. Otherwise only the package-to-material
            // relation is checked.
            if ((!lpnStockRow.getString("ext_lpn").equals(lpnStockRow.getString("lpn")))
                    && !lpnStockRow.notExistsOrIsEmpty("lpn")) {
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("ext_lpn", params.getString("ext_lpn"));
                checkParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
                checkParams.setString("seq_lpn", lpnStockRow.getString("lpn"));
                this.bsLpnCommonService.checkPackAndSeqLpnMtrlRelation(checkParams);
            } else {
                DataRow checkParams = DataRowImpl.create();
                checkParams.setString("ext_lpn", params.getString("ext_lpn"));
                checkParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
                this.bsLpnCommonService.checkPackAndMtrlRelation(checkParams);
            }
        }
    }

    /** 检查移位单库存物料
     */
    public void checkLpnNotAllotCommon(DataRow params) {
        // Validates a relocation without a document, with the destination taken from params. A
        // non-empty opt_src_type switches to the start_er_info message prefix and skips the
        // quality check.
        boolean isSrcThree = params.existsAndNotEmpty("opt_src_type");
        String startErInfo = "";
        if ((isSrcThree) && (params.exists("start_er_info"))
                && (params.existsAndNotEmpty("start_er_info"))) {
            startErInfo = params.getString("start_er_info");
        }
        boolean isPackLpn = "y".equals(params.getObject("is_pack_lpn"));
        DataRow lpnStockData = params.getObject("bs_lpn_stock", DataRow.class);
        if (params.existsAndNotEmpty("scan_lpn_type")) {
            lpnStockData.setInt("scan_lpn_type", params.getInt("scan_lpn_type"));
            lpnStockData.setString("scan_lpn", params.getString("scan_lpn"));
        }
        DataRow mtrlParams = new DataRowImpl();
        mtrlParams.setString("org_code", params.getString("org_code"));
        mtrlParams.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
        DataRow srcMtrlRow = this.checkHelper.checkData("bs_mtrl", mtrlParams, 1L);
        String erInfo = isPackLpn ? this.messageHelper.getAsFormat("wms.msg.0511", new Object[]{lpnStockData.getString("ext_lpn")}) : "";
        params.setString("pack_err_info", erInfo);
        String orgCode = params.getString("org_code");
        String toOrgCode = params.getString("to_org_code");
        String srcStoreCode = lpnStockData.getString("store_code");
        String toStoreCode = params.getString("to_store_code");
        params.getString("lpn");
        DataRow bonded = DataRowImpl.create();
        bonded.setString("src_org_code", orgCode);
        bonded.setString("src_store_code", srcStoreCode);
        bonded.setString("to_org_code", toOrgCode);
        bonded.setString("to_store_code", toStoreCode);
        bonded.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
        bonded.setString("pack_err_info", erInfo);
        this.checkIsBonded(bonded);
        // Across organisations, the destination material must exist, be valid and share the
        // source's mg_type. Each failure has its own message.
        if (!orgCode.equals(toOrgCode)) {
            mtrlParams.clear();
            mtrlParams.setString("org_code", toOrgCode);
            mtrlParams.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
            DataRow toMtrlRow = this.checkHelper.checkData("bs_mtrl", mtrlParams, 0L);
            StringBuilder tipInfo = new StringBuilder(erInfo);
            if (toMtrlRow == null) {
                tipInfo.append(this.checkHelper.getColumnNameAndValue(lpnStockData, new String[]{"mtrl_code"}));
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1860", new Object[]{tipInfo, toOrgCode}));
            }
            tipInfo.append(this.checkHelper.getColumnNameAndValue(lpnStockData, new String[]{"mtrl_code"}));
            BusinessAssertion.isTrue("y".equals(toMtrlRow.getString("is_valid")), this.messageHelper.getAsFormat("wms.msg.1861", new Object[]{tipInfo, toOrgCode}));
            if (toMtrlRow.getInt("mg_type") != srcMtrlRow.getInt("mg_type")) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1862", new Object[]{tipInfo, orgCode, toOrgCode}));
            }
        }
        DataRow srcOrgParam = DataRowImpl.create();
        srcOrgParam.setString("org_code", params.getString("org_code"));
        srcOrgParam.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
        this.checkErpLotnoData(srcOrgParam, lpnStockData);
        if (!(params.getString("org_code").equals(params.getString("to_org_code")))) {
            DataRow toOrgParam = DataRowImpl.create();
            toOrgParam.setString("org_code", params.getString("to_org_code"));
            toOrgParam.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
            this.checkErpLotnoData(toOrgParam, lpnStockData);
        }
        // Moving within the same organisation and store is rejected. opt_src_type callers get a
        // different message.
        if ((orgCode.equals(toOrgCode)) && (toStoreCode.equals(srcStoreCode))) {
            if (isSrcThree) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1823", new Object[]{startErInfo, srcStoreCode}));
            }
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0571", new Object[]{srcStoreCode, srcStoreCode}));
        }
        // Ordinary callers may only move stock with qlty_stat 2.
        if ((!isSrcThree) && (2 != lpnStockData.getInt("qlty_stat"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0515", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), this.columnMapHelper.getColumnValueName("qlty_stat", lpnStockData.getString("qlty_stat"))}));
        }
        // The LPN lock is checked first, and the material lock at the source is looked up only
        // when the LPN is free. lockInfoRow keeps whichever result reported the lock, for the
        // message.
        boolean isLpnLock = false;
        DataRow srcLpnRowPam = DataRowImpl.create();
        srcLpnRowPam.setObject("aorg_code", orgCode);
        srcLpnRowPam.setObject("alpn_id", lpnStockData.getString("lpn_id"));
        DataRow lockInfoRow = this.wmsTsHdCustomService.getLpnLockInfo(srcLpnRowPam);
        isLpnLock = lockInfoRow.existsAndNotEmpty("is_lock") && "y".equals(lockInfoRow.getString("is_lock"));
        if (!isLpnLock) {
            DataRow srcRowPam = DataRowImpl.create();
            srcRowPam.setString("aorg_code", orgCode);
            srcRowPam.setString("amtrl_code", lpnStockData.getString("mtrl_code"));
            srcRowPam.setString("astore_code", srcStoreCode);
            srcRowPam.setString("acust_code", getStringOrDefaultBlank(lpnStockData, "cust_code"));
            if (lpnStockData.existsAndNotEmpty("storeloc_code")) {
                DataRow storelocParam = DataRowImpl.create();
                storelocParam.setString("org_code", orgCode);
                storelocParam.setString("store_code", srcStoreCode);
                storelocParam.setString("storeloc_code", lpnStockData.getString("storeloc_code"));
                DataRow bsStorelocRow = this.checkHelper.checkData("bs_storeloc", storelocParam, 1L);
                srcRowPam.setString("astoresub_code", getStringOrDefaultBlank(bsStorelocRow, "storesub_code"));
                srcRowPam.setString("astorerack_code", getStringOrDefaultBlank(bsStorelocRow, "storerack_code"));
                srcRowPam.setString("astoreloc_code", getStringOrDefaultBlank(bsStorelocRow, "storeloc_code"));
            } else {
                srcRowPam.setString("astoresub_code", "");
                srcRowPam.setString("astorerack_code", "");
                srcRowPam.setString("astoreloc_code", "");
            }
            srcRowPam.setString("asku_code", getStringOrDefaultBlank(lpnStockData, "sku_code"));
            lockInfoRow = this.wmsTsHdCustomService.getMtrlLockInfoForRo(srcRowPam);
            isLpnLock = lockInfoRow.existsAndNotEmpty("is_lock") && "y".equals(lockInfoRow.getString("is_lock"));
        }
        if (isLpnLock) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0516", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), lockInfoRow.getString("ts_code"), this.formatHelper.formatDateTime(lockInfoRow.getDate("ts_lock_date"))}));
        }
        DataRow rcp = DataRowImpl.create();
        rcp.setString("aorg_code", orgCode);
        rcp.setString("amtrl_code", lpnStockData.getString("mtrl_code"));
        rcp.setString("alpn_id", lpnStockData.getString("lpn_id"));
        DataRow rcDr = this.bsRcService.bsGetLpnGlobalRcCode(rcp);
        if (rcDr.existsAndNotEmpty("rc_code")) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0517", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData)}));
        }
        DataRow lpnStockCheckDataRow = DataRowImpl.create();
        lpnStockCheckDataRow.setString("lpn", getStringOrDefaultBlank(params, "scan_lpn"));
        if (params.existsAndNotEmpty("lpn_id")) {
            lpnStockCheckDataRow.setString("lpn_id", params.getString("lpn_id"));
        }
        // A fixed check_type for the attribute check, unlike the type-dependent value used in
        // checkLpnCommon.
        lpnStockCheckDataRow.setLong("check_type", 283467841537L);
        this.bsLpnStockService.checkBsLpnStockAttributeByLpn(lpnStockCheckDataRow);
        // The destination lock check matches checkLpnCommon, except that the appended material
        // text starts on a new line.
        DataRow toLockPam = DataRowImpl.create();
        toLockPam.setString("aorg_code", toOrgCode);
        toLockPam.setString("amtrl_code", lpnStockData.getString("mtrl_code"));
        toLockPam.setString("astore_code", toStoreCode);
        toLockPam.setString("acust_code", getStringOrDefaultBlank(lpnStockData, "cust_code"));
        if (params.existsAndNotEmpty("to_storeloc_code")) {
            DataRow storelocParam = DataRowImpl.create();
            storelocParam.setString("org_code", toOrgCode);
            storelocParam.setString("store_code", toStoreCode);
            storelocParam.setString("storeloc_code", params.getString("to_storeloc_code"));
            DataRow bsStorelocRow = this.checkHelper.checkData("bs_storeloc", storelocParam, 1L);
            toLockPam.setString("astoresub_code", getStringOrDefaultBlank(bsStorelocRow, "storesub_code"));
            toLockPam.setString("astorerack_code", getStringOrDefaultBlank(bsStorelocRow, "storerack_code"));
            toLockPam.setString("astoreloc_code", getStringOrDefaultBlank(bsStorelocRow, "storeloc_code"));
        } else {
            toLockPam.setString("astoresub_code", "");
            toLockPam.setString("astorerack_code", "");
            toLockPam.setString("astoreloc_code", "");
        }
        toLockPam.setString("asku_code", getStringOrDefaultBlank(lpnStockData, "sku_code"));
        DataRow toRetRow = this.wmsTsHdCustomService.getMtrlLockInfoForRo(toLockPam);
        if (toRetRow.existsAndNotEmpty("is_lock") && "y".equals(toRetRow.getString("is_lock"))) {
            boolean isAppendMtrl = false;
            if (lpnStockData.existsAndNotEmpty("scan_lpn_type")) {
                if (1 == lpnStockData.getInt("scan_lpn_type")) {
                    isAppendMtrl = true;
                } else if (2 != lpnStockData.getInt("lpn_type")) {
                    isAppendMtrl = true;
                }
            }
            StringBuilder lpnOrMtrlInfo = new StringBuilder(getLpnOrMtrlOrLotno(lpnStockData));
            if (isAppendMtrl) {
                lpnOrMtrlInfo.append("\n");
                lpnOrMtrlInfo.append(this.messageHelper.getAsFormat("wms.msg.1872", new Object[]{lpnStockData.getString("mtrl_code")}));
            }
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0520", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), lpnOrMtrlInfo.toString(), toRetRow.getString("ts_code")}));
        }
        if (params.existsAndNotEmpty("to_storeloc_code")) {
            DataRow checkStoParams = new DataRowImpl();
            checkStoParams.setString("aorg_code", toOrgCode);
            checkStoParams.setString("amtrl_code", lpnStockData.getString("mtrl_code"));
            checkStoParams.setString("astore_code", toStoreCode);
            checkStoParams.setString("astoreloc_code", params.getString("to_storeloc_code"));
            this.bsService.bsCheckMtrlStoreloc(checkStoParams);
        }
        // The FIFO rule comes from bsp031 of the source organisation. The check runs only when
        // lpn_lock_type is not 5, 6 or 8 and wms_bs_mtrl defines a non-zero fl_day.
        int flRule = this.bsOrgPrmService.getInt(orgCode, "bsp031", true);
        BigDecimal flDay = BigDecimal.ZERO;
        DataRow comParam = DataRowImpl.create();
        comParam.setString("org_code", orgCode);
        comParam.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
        DataRow wmsMtrlDataRow = this.checkHelper.checkData("wms_bs_mtrl", comParam, 0L);
        boolean isCheckFl = (5 != lpnStockData.getInt("lpn_lock_type")) && (6 != lpnStockData.getInt("lpn_lock_type")) && (8 != lpnStockData.getInt("lpn_lock_type")) && (wmsMtrlDataRow != null) && (!NumberUtils.equal(wmsMtrlDataRow.getNumeric("fl_day"), BigDecimal.ZERO));
        if (isCheckFl) {
            flDay = wmsMtrlDataRow.getNumeric("fl_day");
            DataRow checkRuleParams = new DataRowImpl();
            String mtrlAllFlRuleSql = " select global_id, lpn_id, org_code, lpn, lpn_type, mtrl_code, init_lqty, lpn_qty, loc_stat, qlty_stat, store_code, po_code, asn, storeloc_code, sup_code, sup_mtrl_code, lotno, erp_lotno, dc, mf_date, "
                    + "mf_code, mf_mtrl_code, fifo_date, exp_date, ro_date, cust_code, cust_mtrl_code, is_scrap, is_return, is_useup, msd_stat, sp_stat, scfm_code, ext_lpn, review_times, is_rc, lpn_lock_type, ref_lock_code, sku_code, "
                    + "country_code from bs_lpn_stock \n" + " where org_code=:org_code\n" + " and mtrl_code=:mtrl_code and store_code=:store_code\n" + " and loc_stat=:loc_stat and is_scrap=:is_scrap\n" + " and lpn_lock_type = :lpn_lock_type and qlty_stat = :qlty_stat\n" + " and is_useup = :is_useup and is_rc = :is_rc \n" + " and (exp_date is null or exp_date > current_date)  and lpn_qty > 0 ";
            DataRow flRuleParams = DataRowImpl.create();
            flRuleParams.setObject("org_code", orgCode);
            flRuleParams.setObject("mtrl_code", lpnStockData.getString("mtrl_code"));
            flRuleParams.setObject("store_code", lpnStockData.getString("store_code"));
            flRuleParams.setObject("loc_stat", 1);
            flRuleParams.setObject("is_scrap", "n");
            flRuleParams.setObject("lpn_lock_type", 0);
            // Candidates share the scanned stock's quality, which is 2 unless opt_src_type is given.
            flRuleParams.setObject("qlty_stat", lpnStockData.getInt("qlty_stat"));
            flRuleParams.setObject("is_useup", "n");
            flRuleParams.setObject("is_rc", "n");
            checkRuleParams.setObject("lpn_stock_list", this.masterDaoHelper.select(mtrlAllFlRuleSql, flRuleParams).getRows());
            checkRuleParams.setInt("fl_rule", flRule);
            checkRuleParams.setObject("fl_day", flDay);
            // Copies the scanned ids and message fields, so checkFlRule reports the label the user
            // scanned.
            BsUtils.setColumnCodeAndValueFromRow(checkRuleParams, params, new String[]{"lpn_id", "scan_lpn", "scan_lpn_type", "scan_lpn", "is_pack_lpn", "mg_type", "pack_err_info"});
            checkFlRule(checkRuleParams);
        }
        // mtrl_code is stored for later steps that read it from params, such as optionMtrlTran.
        params.setObject("mtrl_code", lpnStockData.getString("mtrl_code"));
    }

    /**
     * 验证源仓与目标仓、物料的保税属性
     *
     * @param params params
     * @apiNote 附带的参数
     * pack_err_info
     * src_org_code
     * src_store_code
     * to_org_code
     * to_store_code
     * mtrl_code
     */
    public void checkIsBonded(DataRow params) {
        // The four codes are required and pack_err_info prefixes messages. Unlike
        // checkStoreBonded, bsp035 and bsp079 are read from the destination organisation.
        String packErrInfo = getStringOrDefaultBlank(params, "pack_err_info");
        String srcOrgCode = this.checkHelper.checkParamsAndGetValue(params, "src_org_code", 3L, String.class);
        String srcStoreCode = this.checkHelper.checkParamsAndGetValue(params, "src_store_code", 3L, String.class);
        String toOrgCode = this.checkHelper.checkParamsAndGetValue(params, "to_org_code", 3L, String.class);
        String toStoreCode = this.checkHelper.checkParamsAndGetValue(params, "to_store_code", 3L, String.class);
        DataRow storeParam = DataRowImpl.create();
        storeParam.setString("org_code", srcOrgCode);
        storeParam.setString("store_code", srcStoreCode);
        DataRow srcStoreDataRow = this.checkHelper.checkData("bs_store", storeParam, 9L);
        storeParam.setString("org_code", toOrgCode);
        storeParam.setString("store_code", toStoreCode);
        DataRow toStoreDataRow = this.checkHelper.checkData("bs_store", storeParam, 9L);
        int bsp035Strategy = this.bsOrgPrmService.getInt(toOrgCode, "bsp035", true);
        int bsp079Strategy = this.bsOrgPrmService.getInt(toOrgCode, "bsp079", true);
        boolean isCkError = false;
        // With bsp035 = 2 and a material given, the material must exist in both organisations. Its
        // destination is_bonded flag in vi_wms_mtrl must equal the destination store's flag.
        if (bsp035Strategy == 2 && params.existsAndNotEmpty("mtrl_code")) {
            String mtrlCode = this.checkHelper.checkParamsAndGetValue(params, "mtrl_code", 3L, String.class);
            String sql = "select is_bonded from vi_wms_mtrl where org_code=:org_code and mtrl_code = :mtrl_code";
            DataRow commParam = DataRowImpl.create();
            commParam.setString("org_code", srcOrgCode);
            commParam.setString("mtrl_code", mtrlCode);
            this.checkHelper.checkData("bs_mtrl", commParam, 9L);
            commParam.setString("org_code", toOrgCode);
            commParam.setString("mtrl_code", mtrlCode);
            this.checkHelper.checkData("bs_mtrl", commParam, 9L);
            // commParam still holds the destination organisation from the second existence check,
            // so the view row read here is the destination's.
            DataRow toMtrlRow = this.masterDaoHelper.selectOne(sql, commParam);
            if (!toMtrlRow.getString("is_bonded").equals(toStoreDataRow.getString("is_bonded"))) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.1859", new Object[]{packErrInfo, mtrlCode, toStoreCode, toOrgCode}));
            }
        }
        // A store mismatch fails always when bsp079 is 1, and only for non-bonded to bonded when
        // bsp079 is 3.
        if (!srcStoreDataRow.getString("is_bonded").equals(toStoreDataRow.getString("is_bonded"))) {
            if (bsp079Strategy == 1) {
                isCkError = true;
            }
            if (bsp079Strategy == 3) {
                if ("n".equals(srcStoreDataRow.getString("is_bonded")) && "y".equals(toStoreDataRow.getString("is_bonded"))) {
                    isCkError = true;
                }
            }
            if (isCkError) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0401", new Object[]{srcStoreCode, toStoreCode}));
            }
        }
    }

    /**
     * 获取包装LPN下的库存明细
     */
    public List<DataRowImpl> checkPackLpn(DataRow params) {
        // Returns the active positive stock under a package label, ordered by bulk and FIFO. The
        // label must be registered in the same organisation and have a node in the LPN tree, or a
        // business error is thrown.
        List<DataRowImpl> packLpnList = new ArrayList<>(16);
        DataRow lpnTreeParams = DataRowImpl.create();
        lpnTreeParams.setString("lpn", params.getString("lpn"));
        lpnTreeParams.setString("org_code", params.getString("org_code"));
        DataRow bsLpnRegParams = DataRowImpl.create().setString("lpn", params.getString("lpn"));
        DataRow bsLpnRegRow = this.checkHelper.checkData("bs_lpn_reg", bsLpnRegParams, 1L);
        if (!(bsLpnRegRow.getString("org_code").equals(params.getString("org_code")))) {
            String message = this.checkHelper.getColumnStatNotOptMsg(bsLpnRegRow, "lpn", "org_code");
            throw new BusinessException(message);
        }
        String treeSql = "select node_path from bs_lpn_tree where lpn=:lpn and org_code=:org_code";
        DataRow childBsLpnTreeDataRow = this.masterDaoHelper.selectOne(treeSql, lpnTreeParams);
        if (childBsLpnTreeDataRow == null) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0006", new Object[]{this.messageHelper.get("column.lpn"), params.getString("lpn")}));
        }
        DataRow treeParams = DataRowImpl.create();
        treeParams.setString("lpn", params.getString("lpn"));
        treeParams.setString("org_code", params.getString("org_code"));
        List<String> extLpns = this.bsLpnCommonService.getChildExtLpnsForCurrentNode(treeParams);
        // A null or empty child list falls back to the label itself, so a leaf label still finds
        // its own stock.
        if (extLpns == null){
            extLpns = new ArrayList<>(16);
        }
        if (extLpns.isEmpty()) {
            extLpns.add(params.getString("lpn"));
        }
        String sql = "select \n" + "a.lpn_id,a.org_code,a.lpn,a.lpn_type,a.mtrl_code,a.lpn_qty,a.init_lqty,a.loc_stat,a.qlty_stat,a.store_code,a.asn,\n" + "a.storeloc_code,a.sup_code,a.sup_mtrl_code,a.lotno,a.erp_lotno,a.fifo_date,a.exp_date,a.cust_code,\n" + "a.cust_mtrl_code,a.is_scrap,a.is_return,a.is_useup,a.msd_stat,a.sp_stat,a.ext_lpn,a.is_rc,\n" + "a.lpn_lock_type,a.ref_lock_code,a.sku_code,\n" + "b.mtrl_name,b.mtrl_desc from bs_lpn_stock a \n" + "left join bs_mtrl b on a.org_code = b.org_code and a.mtrl_code = b.mtrl_code\n" + " where a.ext_lpn in (:ext_lpns) and a.org_code=:org_code and a.lpn_qty > 0  and a.loc_stat = 1 ";
        treeParams.setObject("ext_lpns", extLpns);
        DataTable lpnsTable = this.masterDaoHelper.select(sql, treeParams);
        if (lpnsTable.isNotEmpty()) {
            // Ordering uses the bsp031 rule of the organisation. An empty query returns the
            // query's own empty row list.
            int flRule = this.bsOrgPrmService.getInt(params.getString("org_code"), "bsp031", true);
            DataRow seParams = DataRowImpl.create();
            BsUtils.setColumnCodeAndValueFromRow(seParams, params, new String[]{"org_code"});
            seParams.setInt("fl_rule", flRule);
            List<DataRow> lpnList = this.bsLpnStockService.orderByBulkAndFifoForPackLpnStockData(lpnsTable, seParams);
            for (DataRow dataRow : lpnList) {
                packLpnList.add((DataRowImpl) dataRow);
            }
        } else {
            packLpnList = lpnsTable.getRows();
        }
        return packLpnList;
    }

    /** 保存移位单数据前验证
     */
    public void saveMtrlBefCheck(DataRow params, DataRow commonDataRow) {
        // Checks one material-mode relocation before saving. The stock row is re-read by
        // organisation, material and lpn_id, and ends up in params.bs_lpn_stock for later writes.
        DataRow lpnStockData = params.getObject("bs_lpn_stock", DataRow.class);
        String orgCode = params.getString("org_code");
        String isAllotNo = params.getString("is_allot_no");
        int expectQltyStat = commonDataRow.getInt("allot_type");
        String sql = "select global_id, lpn_id, org_code, lpn, lpn_type, mtrl_code, init_lqty, lpn_qty, loc_stat, qlty_stat, store_code, po_code, asn, storeloc_code, sup_code, sup_mtrl_code, lotno, erp_lotno, dc, mf_date, "
                + "mf_code, mf_mtrl_code, fifo_date, exp_date, ro_date, cust_code, cust_mtrl_code, is_scrap, is_return, is_useup, msd_stat, sp_stat, scfm_code, ext_lpn, review_times, is_rc, lpn_lock_type, ref_lock_code, sku_code, "
                + "country_code from bs_lpn_stock where org_code=:org_code and mtrl_code=:mtrl_code and lpn_id=:lpn_id";
        DataRow comParam = DataRowImpl.create();
        comParam.setString("org_code", params.getString("org_code"));
        comParam.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
        comParam.setString("lpn_id", lpnStockData.getString("lpn_id"));
        DataRow newStockMtrlDt = this.masterDaoHelper.selectOne(sql, comParam);
        String eqSkuCode = newStockMtrlDt.getString("sku_code");
        String eqLotno = newStockMtrlDt.getString("lotno");
        // In document mode the expected quality is allot_type plus 1, and SKU and lot are compared
        // with the matching document line. Example: allot_type 2 with a document expects qlty_stat
        // 3; without a document it expects 2.
        if ("y".equals(isAllotNo)) {
            expectQltyStat = expectQltyStat + 1;
            DataRow allotMtrlDt = getStockByAllotMtrlDt(params);
            eqSkuCode = allotMtrlDt.getString("sku_code");
            eqLotno = allotMtrlDt.getString("lotno");
        }
        // Unless check_num is present, allot_qty must be numeric and no larger than the LPN
        // quantity.
        if (params.notExists("check_num")) {
            this.checkHelper.checkNumberDataRow(params, "allot_qty", 515L);
            BigDecimal allotQty = new BigDecimal(params.getString("allot_qty"));
            if (NumberUtils.less(newStockMtrlDt.getNumeric("lpn_qty"), allotQty)) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0537", new Object[]{allotQty, newStockMtrlDt.getNumeric("lpn_qty")}));
            }
        }
        if (expectQltyStat != newStockMtrlDt.getInt("qlty_stat")) {
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(newStockMtrlDt, "mtrl_code", "qlty_stat"));
        }
        // Locked or scrapped stock is rejected before the lock and restriction services are asked.
        if (0 != newStockMtrlDt.getInt("lpn_lock_type")) {
            throw new BusinessException(this.checkHelper.getColumnStatNotOptMsg(newStockMtrlDt, "mtrl_code", "lpn_lock_type"));
        }
        if ("y".equals(newStockMtrlDt.getString("is_scrap"))) {
            String errorMsg = this.messageHelper.getAsFormat("bs.msg.0478", new Object[]{this.messageHelper.get("column.mtrl_code"), lpnStockData.getString("mtrl_code")});
            throw new BusinessException(errorMsg);
        }
        DataRow srcRowPam = DataRowImpl.create();
        srcRowPam.setString("aorg_code", orgCode);
        srcRowPam.setString("alpn_id", lpnStockData.getString("lpn_id"));
        DataRow srcRetRow = this.wmsTsHdCustomService.getLpnLockInfo(srcRowPam);
        if (srcRetRow.existsAndNotEmpty("is_lock") && "y".equals(srcRetRow.getString("is_lock"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0516", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), srcRetRow.getString("ts_code"), this.formatHelper.formatDateTime(srcRetRow.getDate("ts_lock_date"))}));
        }
        DataRow selParams = DataRowImpl.create();
        selParams.setString("aorg_code", newStockMtrlDt.getString("org_code"));
        selParams.setString("amtrl_code", newStockMtrlDt.getString("mtrl_code"));
        // Missing columns are sent as null rather than blank.
        selParams.setString("asup_code", newStockMtrlDt.exists("sup_code")?newStockMtrlDt.getString("sup_code"):null);
        selParams.setString("amf_code", newStockMtrlDt.exists("mf_code")?newStockMtrlDt.getString("mf_code"):null);
        selParams.setString("alotno", newStockMtrlDt.exists("lotno")?newStockMtrlDt.getString("lotno"):null);
        selParams.setString("adc", newStockMtrlDt.exists("dc")?newStockMtrlDt.getString("dc"):null);
        selParams.setString("all_flg", "y");
        // all_flg "y" asks for every restriction code that matches. Any row rejects the move, and
        // the message quotes the first one.
        List<DataRowImpl> dataRows = this.bsRcService.bsGetMtrlRcCodeDataSet(selParams);
        if (dataRows != null && !dataRows.isEmpty()){
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0161", new Object[]{params.getString("mtrl_code"), dataRows.get(0).getString("rc_code")}));
        }
        comParam.clear();
        comParam.setString("org_code", orgCode);
        comParam.setString("mtrl_code", newStockMtrlDt.getString("mtrl_code"));
        DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", comParam, 1L);
        // A lot mismatch is enforced only for mg_type 3, while an SKU mismatch applies to all
        // materials. A blank comparison value skips either check.
        boolean isPc = bsMtrlRow.getInt("mg_type") == 3;
        if ((newStockMtrlDt.existsAndNotEmpty("lotno")) && (isPc) && (StringUtils.isNotBlank(eqLotno)) && (!newStockMtrlDt.getString("lotno").equals(eqLotno))) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0518", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), newStockMtrlDt.getString("lotno"), commonDataRow.getString("allot_code")}));
        }
        if ((newStockMtrlDt.existsAndNotEmpty("sku_code")) && (StringUtils.isNotBlank(eqSkuCode)) && (!newStockMtrlDt.getString("sku_code").equals(eqSkuCode))) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0519", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(newStockMtrlDt), getLpnOrMtrlOrLotno(newStockMtrlDt), newStockMtrlDt.getString("sku_code"), commonDataRow.getString("allot_code")}));
        }
        DataRow rowPam = DataRowImpl.create();
        rowPam.setString("aorg_code", commonDataRow.getString("to_org_code"));
        rowPam.setString("amtrl_code", newStockMtrlDt.getString("mtrl_code"));
        rowPam.setString("astore_code", commonDataRow.getString("to_store_code"));
        rowPam.setString("acust_code", getStringOrDefaultBlank(newStockMtrlDt, "cust_code"));
        if (params.existsAndNotEmpty("to_storeloc_code")) {
            DataRow storelocParam = DataRowImpl.create();
            storelocParam.setString("org_code", commonDataRow.getString("to_org_code"));
            storelocParam.setString("store_code", commonDataRow.getString("to_store_code"));
            storelocParam.setString("storeloc_code", params.getString("to_storeloc_code"));
            DataRow bsStorelocRow = this.checkHelper.checkData("bs_storeloc", storelocParam, 1L);
            rowPam.setString("astoresub_code", getStringOrDefaultBlank(bsStorelocRow, "storesub_code"));
            rowPam.setString("astorerack_code", getStringOrDefaultBlank(bsStorelocRow, "storerack_code"));
            rowPam.setString("astoreloc_code", getStringOrDefaultBlank(bsStorelocRow, "storeloc_code"));
        } else {
            rowPam.setString("astoresub_code", "");
            rowPam.setString("astorerack_code", "");
            rowPam.setString("astoreloc_code", "");
        }
        rowPam.setString("asku_code", getStringOrDefaultBlank(newStockMtrlDt, "sku_code"));
        DataRow retRow = this.wmsTsHdCustomService.getMtrlLockInfoForRo(rowPam);
        if (retRow.existsAndNotEmpty("is_lock") && "y".equals(retRow.getString("is_lock"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0520", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockData), getLpnOrMtrlOrLotno(lpnStockData), retRow.getString("ts_code")}));
        }
        // The document-mode quantity check runs only when check_num is absent.
        if (("y".equals(isAllotNo)) && (params.notExists("check_num"))) {
            checkAllotByMtrlNumber(params, lpnStockData);
        }
        DataRow bondedParam = DataRowImpl.create();
        bondedParam.setString("src_org_code", orgCode);
        bondedParam.setString("to_org_code", commonDataRow.getString("to_org_code"));
        bondedParam.setString("src_store_code", commonDataRow.getString("src_store_code"));
        bondedParam.setString("to_store_code", commonDataRow.getString("to_store_code"));
        bondedParam.setString("mtrl_code", lpnStockData.getString("mtrl_code"));
        checkIsBonded(bondedParam);
        params.setObject("bs_lpn_stock", newStockMtrlDt);
    }

    /** 移位单输入物料件数与逻辑验证数量验证验证
     */
    public void checkAllotByMtrlNumber(DataRow params, DataRow stockMtrlDtRow) {
        // Validates a typed allot_qty in material mode, which must be positive and not exceed the
        // LPN. Note that isOfAllot holds is_of_allot equal to "n".
        this.checkHelper.checkParams(params, "allot_qty", 3L);
        DataRow allotRowDto = params.getObject("wms_allot", DataRow.class);
        BigDecimal allotQty = new BigDecimal(params.getString("allot_qty"));
        if (allotQty.compareTo(BigDecimal.ZERO) <= 0) {
            throw new BusinessException(this.messageHelper.getAsFormat("common.column.value.greater.zero", new Object[]{this.checkHelper.getColumnNameAndValue(params, "allot_qty")}));
        }
        BigDecimal lpnQty = stockMtrlDtRow.getNumeric("lpn_qty");
        DataRow allotMtrlDt = getStockByAllotMtrlDt(params);
        BigDecimal uncmpQty = allotMtrlDt.getNumeric("uncmp_qty");
        BigDecimal allotMtrlQty = allotMtrlDt.getNumeric("allot_qty");
        BigDecimal cmpQty = allotMtrlDt.getNumeric("cmp_qty");
        boolean isLpnLessUncmp = NumberUtils.lessEqual(lpnQty, uncmpQty);
        if (NumberUtils.greater(allotQty, lpnQty)) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0537", new Object[]{allotQty, stockMtrlDtRow.getNumeric("lpn_qty")}));
        }
        BigDecimal minValue = isLpnLessUncmp ? lpnQty : uncmpQty;
        boolean isTr = NumberUtils.equal(allotQty, BigDecimal.ZERO);
        boolean isOfAllot = "n".equals(allotRowDto.getString("is_of_allot"));
        BigDecimal allotOfValue = BigDecimal.ZERO;
        boolean isOk = (2 == allotRowDto.getInt("allot_of_key")) | (3 == allotRowDto.getInt("allot_of_key"));
        // For keys 2 and 3 the room is allot_qty plus the allowance minus cmp_qty, capped at the
        // LPN. The allowance is zero when is_of_allot is "n". Example: allot 100, cmp 90, key 2
        // with value 5 and LPN 50 give room 15, so 20 fails.
        if (isOk) {
            if (!isOfAllot) {
                allotOfValue = allotRowDto.getNumeric("allot_of_value");
                if (3 == allotRowDto.getInt("allot_of_key")) {
                    if (allotMtrlQty.compareTo(BigDecimal.valueOf(allotMtrlQty.longValue())) == 0) {
                        allotOfValue = NumberUtils.multiply(allotMtrlQty, NumberUtils.divide(allotOfValue, new BigDecimal(100)), 0, RoundingMode.UP);
                    } else {
                        allotOfValue = NumberUtils.multiply(allotMtrlQty, NumberUtils.divide(allotOfValue, new BigDecimal(100)));
                    }
                }
            }
            BigDecimal cdMaxNum = NumberUtils.subtract(NumberUtils.add(allotMtrlQty, allotOfValue), cmpQty);
            boolean isLsKdQty = NumberUtils.greaterEqual(lpnQty, cdMaxNum);
            minValue = isLsKdQty ? cdMaxNum : lpnQty;
            isTr = isTr || NumberUtils.greater(allotQty, minValue);
        } else {
            // For LPN-managed materials with over-relocation, the running-count check of
            // checkAllotByLpnNumber applies. is_allot_num_ok skips it, and a null count row leaves
            // the quantity accepted.
            if ((isMgTypeLpn(params)) && (!isOfAllot)) {
                allotOfValue = allotRowDto.getNumeric("allot_of_value");
                if (params.existsAndNotEmpty("is_allot_num_ok")) {
                    isTr = false;
                } else {
                    String sqlCnSql = "select count(1) cn from (\n"
                            + "select sum(lpn_qty) over(order by created_date) qtys from wms_allot_lpn where org_code=:org_code and allot_code =:allot_code and seq = :seq\n" + ")a where a.qtys> :allot_qty";
                    DataRow allotLpnParam = DataRowImpl.create();
                    BsUtils.setColumnCodeAndValueFromRow(allotLpnParam, allotMtrlDt, new String[]{"allot_code", "org_code", "seq", "allot_qty"});
                    DataRow allotLpnCnRow = this.masterDaoHelper.selectOne(sqlCnSql, allotLpnParam);
                    if (allotLpnCnRow != null) {
                        if (NumberUtils.greaterEqual(allotLpnCnRow.getNumeric("cn"), allotOfValue)) {
                            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0523", new Object[]{"", getAllotMtrlDtSkuAndLotnoInfo(allotMtrlDt), allotOfValue}));
                        }
                    } else {
                        isTr = false;
                    }
                }
            } else {
                // Otherwise more than uncmp_qty fails. isOfAllot is reassigned so that the message
                // reports the remaining quantity, and is_allot_num_ok suppresses the error.
                isTr = isTr || NumberUtils.greater(allotQty, uncmpQty);
                isOfAllot = isTr;
                if (params.existsAndNotEmpty("is_allot_num_ok")) {
                    isTr = false;
                }
            }
        }
        // The message shows either the remaining quantity or minValue, depending on isOfAllot.
        if (isTr) {
            if (isOfAllot) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0538", new Object[]{allotQty, allotMtrlDt.getNumeric("uncmp_qty")}));
            }
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0540", new Object[]{allotQty, minValue}));
        }
        params.setObject("bs_lpn_stock", stockMtrlDtRow);
    }

    /** 添加保存日志
     */
    public void addBsLog(DataRow params, DataRow commonDataRow) {
        // Logs the LPN change as old and new column pairs in a bs_lpn_stock section. The event
        // code follows allot_type the same way as in saveCommonDataRow.
        DataRow oldLpnStockDr = params.getObject("bs_lpn_stock", DataRow.class);
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", oldLpnStockDr.getString("org_code"));
        String evtCode = 1 == commonDataRow.getInt("allot_type") ? "EVT_BS00004" : "EVT_BS00005";
        bsLogDto.getBody().setString("evt_code", evtCode);
        bsLogDto.getBody().setDate("evt_date", this.masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("evt_by", this.requestHelper.getUser().getUserCode());
        bsLogDto.getBody().setString("lpn_id", oldLpnStockDr.getString("lpn_id"));
        bsLogDto.getBody().setString("lpn", oldLpnStockDr.getString("lpn"));
        bsLogDto.getBody().setString("mtrl_code", oldLpnStockDr.getString("mtrl_code"));
        if (commonDataRow.existsAndNotEmpty("allot_code")) {
            bsLogDto.getBody().setString("ref_trx_code", commonDataRow.getString("allot_code"));
        }
        DataRow otherRow = bsLogDto.add("bs_lpn_stock");
        otherRow.setObject("old_store_code", oldLpnStockDr.getString("store_code"));
        otherRow.setObject("store_code", commonDataRow.getString("to_store_code"));
        boolean isOrgEq = "y".equals(params.getString("is_org_code_eq"));
        if (!isOrgEq) {
            otherRow.setObject("old_org_code", params.getString("org_code"));
            otherRow.setObject("org_code", commonDataRow.getString("to_org_code"));
        }
        // A stock row that had a location is logged with its location cleared to null.
        if (oldLpnStockDr.existsAndNotEmpty("storeloc_code")) {
            otherRow.setObject("old_storeloc_code", oldLpnStockDr.getString("storeloc_code"));
            otherRow.setObject("storeloc_code", null);
        }
        if (params.existsAndNotEmpty("new_lpn_lock_type")) {
            otherRow.setObject("old_lpn_lock_type", oldLpnStockDr.getObject("lpn_lock_type"));
            otherRow.setObject("lpn_lock_type", params.getObject("new_lpn_lock_type"));
        }
        // With a document, a call-back or lock type 6 either releases the lock (ais_wrqueue "y")
        // or locks with type 2 and the allot_code. Otherwise the lock reference is switched to the
        // document only for rcv_type other than 0 or 1.
        if (commonDataRow.exists("allot_code")) {
            if ((params.existsAndNotEmpty("is_call_back")) || (6 == oldLpnStockDr.getInt("lpn_lock_type"))) {
                boolean isAisWrqueue = "y".equals(params.getString("ais_wrqueue"));
                otherRow.setObject("old_lpn_lock_type", oldLpnStockDr.getObject("lpn_lock_type"));
                otherRow.setObject("old_ref_lock_code", oldLpnStockDr.getObject("ref_lock_code"));
                if (isAisWrqueue) {
                    otherRow.setObject("lpn_lock_type", 0);
                    otherRow.setObject("ref_lock_code", null);
                } else {
                    otherRow.setObject("lpn_lock_type", 2);
                    otherRow.setObject("ref_lock_code", commonDataRow.getString("allot_code"));
                }
            } else if (!commonDataRow.getString("allot_code").equals(oldLpnStockDr.getString("ref_lock_code"))) {
                Boolean isRef = commonDataRow.getInt("rcv_type") == 0 || commonDataRow.getInt("rcv_type") == 1;
                if(!isRef) {
                    otherRow.setObject("old_ref_lock_code", oldLpnStockDr.getObject("ref_lock_code"));
                    otherRow.setObject("ref_lock_code", commonDataRow.getString("allot_code"));
                }
            }
        }
        // A new external LPN is logged. For lpn_type 2 stock the lpn itself is also renamed to the
        // new ext_lpn when they differ.
        boolean isUpExtLpn = (params.existsAndNotEmpty("new_ext_lpn")) && (!params.getString("new_ext_lpn").equals(oldLpnStockDr.getString("ext_lpn")));
        if (isUpExtLpn) {
            otherRow.setObject("old_ext_lpn", oldLpnStockDr.getString("ext_lpn"));
            otherRow.setObject("ext_lpn", params.getString("new_ext_lpn"));
            if ((2 == oldLpnStockDr.getInt("lpn_type")) && (!oldLpnStockDr.getString("lpn").equals(params.getString("new_ext_lpn")))) {
                otherRow.setObject("old_lpn", oldLpnStockDr.getString("lpn"));
                otherRow.setObject("lpn", params.getString("new_ext_lpn"));
            }
        } else if (params.existsAndNotEmpty("old_ext_lpn")) {
            otherRow.setObject("old_ext_lpn", params.getObject("old_ext_lpn"));
            otherRow.setObject("ext_lpn", params.getObject("ext_lpn"));
        }
        this.bsService.insertBsLog(bsLogDto);
        // The one-shot keys are cleared so that the next LPN processed with the same params does
        // not inherit them.
        params.setNull("new_lpn_lock_type");
        params.setNull("new_ext_lpn");
    }

    /** 操作事务队列
     */
    public void optionQueue(DataRow params, DataRow commDataRow) {
        // Builds queue rows for the move. With bsp082 = 1 a single row carries both the source and
        // the destination. Otherwise separate out and in rows are written. Same-organisation moves
        // use BS codes and cross-organisation moves use WMS codes, with the variant chosen by
        // allot_type.
        boolean isOrgCodeEq = "y".equals(params.getString("is_org_code_eq"));
        DataRow lpnStockDr = params.getObject("bs_lpn_stock", DataRow.class);
        String isAllotNo = params.getString("is_allot_no");
        String orgCode = params.getString("org_code");
        int bsp082 = this.bsOrgPrmService.getInt(orgCode, "bsp082", true);
        List<DataRow> batchInsertQueueSrcRows = new ArrayList<>(16);
        List<DataRow> batchInsertQueueToRows = new ArrayList<>(16);
        DataRow insertQueueDr = DataRowImpl.create();
        insertQueueDr.setString("org_code", orgCode);
        insertQueueDr.setDate("trx_date", this.masterDaoHelper.getServerDateTime());
        insertQueueDr.setString("trx_by", this.requestHelper.getUser().getUserCode());
        insertQueueDr.setString("lpn_id", lpnStockDr.getString("lpn_id"));
        insertQueueDr.setString("store_code", commDataRow.getString("src_store_code"));
        insertQueueDr.setString("mtrl_code", lpnStockDr.getString("mtrl_code"));
        insertQueueDr.setNumeric("quantity", lpnStockDr.getNumeric("lpn_qty"));
        insertQueueDr.setString("erp_lotno", lpnStockDr.getString("erp_lotno"));
        insertQueueDr.setString("sku_code", lpnStockDr.getString("sku_code"));
        if (lpnStockDr.existsAndNotEmpty("lpn")) {
            insertQueueDr.setString("lpn", lpnStockDr.getString("lpn"));
        }
        if ("y".equals(isAllotNo)) {
            insertQueueDr.setString("ref_trx_code", commDataRow.getString("allot_code"));
        } else {
            if (params.existsAndNotEmpty("ref_code")) {
                insertQueueDr.setString("ref_trx_code", params.getString("ref_code"));
            }
            if (params.existsAndNotEmpty("mo_code")) {
                insertQueueDr.setString("mo_code", params.getString("mo_code"));
            }
            if (params.existsAndNotEmpty("pmn_code")) {
                insertQueueDr.setString("pmn_code", params.getString("pmn_code"));
            }
        }
        // opt_src_type defaults to 47 when the caller gives none.
        insertQueueDr.setInt("opt_src_type", params.existsAndNotEmpty("opt_src_type") ? params.getInt("opt_src_type") : 47);
        if (1 == bsp082) {
            insertQueueDr.setString("to_org_code", commDataRow.getString("to_org_code"));
            insertQueueDr.setString("to_store_code", commDataRow.getString("to_store_code"));
            if (isOrgCodeEq) {
                if (1 == commDataRow.getInt("allot_type")) {
                    insertQueueDr.setString("trx_type", "BS0030");
                } else {
                    insertQueueDr.setString("trx_type", "BS0033");
                }
            } else if (1 == commDataRow.getInt("allot_type")) {
                insertQueueDr.setString("trx_type", "WMS0017");
            } else {
                insertQueueDr.setString("trx_type", "WMS0020");
            }
            batchInsertQueueSrcRows = this.wmsQueueCommonService.getMtrlOrComplexMtrlQueueResult(params, insertQueueDr);
        } else {
            // The inbound row copies the outbound base, blanks the to_ fields and queue_inc, and
            // switches organisation and store to the destination.
            DataRow toStoreQueueDr = DataRowImpl.create();
            toStoreQueueDr.addAll(insertQueueDr);
            toStoreQueueDr.setNull(new String[]{"to_org_code", "to_store_code", "queue_inc"});
            toStoreQueueDr.setString("org_code", commDataRow.getString("to_org_code"));
            if (isOrgCodeEq) {
                if (1 == commDataRow.getInt("allot_type")) {
                    insertQueueDr.setString("trx_type", "BS0031");
                    toStoreQueueDr.setString("trx_type", "BS0032");
                } else {
                    insertQueueDr.setString("trx_type", "BS0034");
                    toStoreQueueDr.setString("trx_type", "BS0035");
                }
            } else if (1 == commDataRow.getInt("allot_type")) {
                insertQueueDr.setString("trx_type", "WMS0018");
                toStoreQueueDr.setString("trx_type", "WMS0019");
            } else {
                insertQueueDr.setString("trx_type", "WMS0021");
                toStoreQueueDr.setString("trx_type", "WMS0022");
            }
            batchInsertQueueSrcRows= this.wmsQueueCommonService.getMtrlOrComplexMtrlQueueResult(params, insertQueueDr);
            toStoreQueueDr.setString("store_code", commDataRow.getString("to_store_code"));
            batchInsertQueueToRows= this.wmsQueueCommonService.getMtrlOrComplexMtrlQueueResult(params, toStoreQueueDr);
        }
        // Destination rows are inserted only when source rows exist. The first source trx_code is
        // kept for optionMtrlTran.
        if (!batchInsertQueueSrcRows.isEmpty()) {
            this.masterDaoHelper.insertTable("bs_queue", batchInsertQueueSrcRows);
            if (!batchInsertQueueToRows.isEmpty()) {
                this.masterDaoHelper.insertTable("bs_queue", batchInsertQueueToRows);
            }
            params.setString("trx_code", batchInsertQueueSrcRows.get(0).getString("trx_code"));
        }
    }

    /** 操作事务事务
     */
    public void optionMtrlTran(DataRow params, DataRow commonDataRow) {
        // Writes a paired outbound and inbound material transaction for the whole LPN quantity,
        // using the same type codes as the split-queue branch of optionQueue.
        boolean isOrgCodeEq = "y".equals(params.getString("is_org_code_eq"));
        DataRow lpnStockDr = params.getObject("bs_lpn_stock", DataRow.class);
        List<DataRow> mtrlTranList = new ArrayList<>(16);
        String trxCode = "";
        String isAllotNo = params.getString("is_allot_no");
        // The trx_code left by optionQueue is reused when present, so queue and transactions share
        // one code. Otherwise a new one is generated from the BS_TRX_CODE rule.
        if (params.existsAndNotEmpty("trx_code")) {
            trxCode = params.getString("trx_code");
        } else {
            DataRow codeParams = new DataRowImpl();
            codeParams.setString("org_code", params.getString("org_code"));
            codeParams.setString("dn_rule_code", "BS_TRX_CODE");
            trxCode = this.bsService.createCode(codeParams);
        }
        // The per-material key trx_seq_<mtrl_code> is cleared before getMtrlTrxSeq is asked for
        // the two sequence numbers.
        params.setNull("trx_seq_" + params.getString("mtrl_code"));
        long trxSeq = this.wmsQueueCommonService.getMtrlTrxSeq(params, params.getString("mtrl_code"));
        DataRow mtrlTranDr = DataRowImpl.create();
        mtrlTranDr.setLong("tran_inc", this.masterDaoHelper.getSequenceValue("tran_inc"));
        mtrlTranDr.setString("org_code", params.getString("org_code"));
        mtrlTranDr.setString("trx_code", trxCode);
        mtrlTranDr.setLong("trx_seq", trxSeq);
        String tranInType = "";
        if (isOrgCodeEq) {
            if (1 == commonDataRow.getInt("allot_type")) {
                mtrlTranDr.setString("trx_type", "BS0031");
                tranInType = "BS0032";
            } else {
                mtrlTranDr.setString("trx_type", "BS0034");
                tranInType = "BS0035";
            }
        } else if (1 == commonDataRow.getInt("allot_type")) {
            mtrlTranDr.setString("trx_type", "WMS0018");
            tranInType = "WMS0019";
        } else {
            mtrlTranDr.setString("trx_type", "WMS0021");
            tranInType = "WMS0022";
        }
        mtrlTranDr.setDate("trx_date", this.masterDaoHelper.getServerDateTime());
        mtrlTranDr.setString("trx_by", this.requestHelper.getUser().getUserCode());
        mtrlTranDr.setInt("opt_src_type", params.existsAndNotEmpty("opt_src_type") ? params.getInt("opt_src_type") : 47);
        mtrlTranDr.setNumeric("trx_qty", lpnStockDr.getNumeric("lpn_qty"));
        mtrlTranDr.setInt("io_type", 2);
        mtrlTranDr.setString("lpn_id", lpnStockDr.getString("lpn_id"));
        if (lpnStockDr.existsAndNotEmpty("lpn")) {
            mtrlTranDr.setString("lpn", lpnStockDr.getString("lpn"));
        }
        mtrlTranDr.setString("mtrl_code", lpnStockDr.getString("mtrl_code"));
        mtrlTranDr.setString("store_code", commonDataRow.getString("src_store_code"));
        mtrlTranDr.setString("erp_lotno", lpnStockDr.getString("erp_lotno"));
        mtrlTranDr.setString("sku_code", lpnStockDr.getString("sku_code"));
        if ("y".equals(isAllotNo)) {
            mtrlTranDr.setString("ref_trx_code", commonDataRow.getString("allot_code"));
            mtrlTranDr.setObject("ref_trx_seq", BigDecimal.ZERO);
        } else {
            if (params.existsAndNotEmpty("ref_code")) {
                mtrlTranDr.setString("ref_trx_code", params.getString("ref_code"));
                mtrlTranDr.setObject("ref_trx_seq", BigDecimal.ZERO);
            }
        }
        mtrlTranDr.setString("is_vmtran", "n");
        mtrlTranList.add(mtrlTranDr);
        DataRow mtrlTranInDr = DataRowImpl.create();
        // The inbound row copies everything from the outbound row and then overrides the id,
        // sequence, organisation, type, direction (io_type 1) and store.
        mtrlTranInDr.addAll(mtrlTranDr);
        mtrlTranInDr.setLong("tran_inc", this.masterDaoHelper.getSequenceValue("tran_inc"));
        trxSeq = this.wmsQueueCommonService.getMtrlTrxSeq(params, params.getString("mtrl_code"));
        mtrlTranInDr.setString("org_code", commonDataRow.getString("to_org_code"));
        mtrlTranInDr.setLong("trx_seq", trxSeq);
        mtrlTranInDr.setString("trx_type", tranInType);
        mtrlTranInDr.setInt("io_type", 1);
        mtrlTranInDr.setString("store_code", commonDataRow.getString("to_store_code"));
        mtrlTranList.add(mtrlTranInDr);
        if (!mtrlTranList.isEmpty()) {
            this.masterDaoHelper.insertTable("bs_mtrl_tran", mtrlTranList);
        }
    }

    /** 添加日志
     */
    public void insertLog(DataRow dataRow, DataRow updateParams, String docCode) {
        // Writes an "m" log whose data is the update row, keyed by docCode.
        DataRow logParams = new DataRowImpl();
        logParams.setString("log_type", "m");
        logParams.setObject("log_data", updateParams);
        logParams.setString("doc_code", docCode);
        this.masterDaoHelper.insertImsLog(logParams);
    }

    /** 添加单据日志
     */
    public void insertDocLog(DataRow params, DataRow updateAllotRow) {
        // Writes a document event with doc_src_type 2 and a wms_allot section holding every
        // updated column.
        BsLogDto bsLogDto = new BsLogDto();
        bsLogDto.getBody().setString("org_code", params.getString("org_code"));
        bsLogDto.getBody().setString("evt_code", params.getString("evt_code"));
        bsLogDto.getBody().setDate("evt_date", this.masterDaoHelper.getServerDateTime());
        bsLogDto.getBody().setString("evt_by", this.requestHelper.getUser().getUserCode());
        bsLogDto.getBody().setString("doc_code", params.getString("allot_code"));
        bsLogDto.getBody().setInt("doc_src_type", 2);
        DataRow otherRow = bsLogDto.add("wms_allot");
        otherRow.addAll(updateAllotRow);
        this.bsService.insertBsDocLog(bsLogDto);
    }

    /** 按物料的先进先出规则筛选库存，结果按lpn_id去重
     */
    public List<DataRowImpl> screenFlRule(DataRow params, int flRule) {
        // Screens stock per material line with a FIFO rule. mtrlList and dsTockList come from
        // params, and an empty mtrlList is returned as is.
        List<DataRowImpl> dsStockList = params.getObject("dsTockList", List.class);
        List<DataRowImpl> dsOkStockList = new ArrayList<>(16);
        List<DataRowImpl> mtrlList = params.getObject("mtrlList", List.class);
        if (mtrlList.isEmpty()) {
            return mtrlList;
        }
        for (DataRowImpl allotMtrlRow : mtrlList) {
            // Every line of the same material uses the largest fl_day among them. Example: lines
            // with 3 and 5 days both screen with 5.
            BigDecimal maxFlday = mtrlList.stream().filter(arow -> Objects.equals(arow.getString("mtrl_code"), allotMtrlRow.getString("mtrl_code")))
                    .max(Comparator.comparing(o -> o.getNumeric("fl_day"))).get().getNumeric("fl_day");
            BigDecimal flDay = maxFlday;
            List<DataRowImpl> list = new ArrayList<>(16);
            List<DataRowImpl> bsList = new ArrayList<>(16);
            for (DataRowImpl dsStock : dsStockList) {
                if (allotMtrlRow.getString("mtrl_code").equals(dsStock.getString("mtrl_code"))) {
                    list.add(dsStock);
                }
            }
            DataRow checkParams = new DataRowImpl();
            checkParams.setObject("lpn_stock_list", list);
            checkParams.setInt("fl_rule", flRule);
            // fl_day is passed as an int, so a fractional value is truncated. Example: 2.5 becomes
            // 2.
            checkParams.setInt("fl_day", flDay.intValue());
            bsList = this.bsLpnStockService.screenFlRule(checkParams);
            if (!bsList.isEmpty()) {
                dsOkStockList.addAll(bsList);
            }
        }
        if (!dsOkStockList.isEmpty()) {
            // Several lines of one material screen the same stock, so the results are
            // de-duplicated by lpn_id and sorted by it.
            dsOkStockList = dsOkStockList.stream().collect(Collectors.collectingAndThen(
                    Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing((DataRowImpl dataRow) -> dataRow.getString("lpn_id")))), ArrayList::new));
        }
        return dsOkStockList;
    }

    /** 获取sql
     */
    public StringBuilder getBaseLpnStockSql() {
        // The template holds a %s for the column list, to be filled by String.format. Callers must
        // bind org_code and a node_path_like pattern. It selects positive, active stock whose
        // ext_lpn is a tree node matching that pattern.
        StringBuilder query = new StringBuilder();
        query.append(" select distinct %s from bs_lpn_stock a \n")
                .append(" where exists (select 1 from bs_lpn_tree x where a.org_code=x.org_code and a.ext_lpn = x.lpn \n")
                .append(" and x.org_code=:org_code and x.node_path like :node_path_like) \n")
                .append(" and a.loc_stat =1 and a.lpn_qty > 0 \n");
        return query;
    }

    /**
     * 验证ERP批号信息
     */
    public void checkErpLotnoData(DataRow params, DataRow lpnStockRow) {
        // bsp060 values 2 and 4 require erp_lotno, except for mg_type 2. Values 3 and 4 require
        // sku_code for materials with is_use_sku "y".
        int bsp060 = this.wmsStrategyService.getBsPrmMtrlTrxModelStrategy(params, null);
        DataRow selParams = new DataRowImpl();
        BsUtils.setColumnCodeAndValueFromRow(selParams, params, new String[]{"org_code", "mtrl_code"});
        DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", selParams, 1L);
        int mgType = bsMtrlRow.getInt("mg_type");
        if (((2 == bsp060) || (4 == bsp060)) && lpnStockRow.notExistsOrIsEmpty("erp_lotno")) {
            boolean isPartNo = 2 == mgType;
            if (!isPartNo) {
                throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0909", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)}));
            }
        }
        if (((3 == bsp060) || (4 == bsp060)) && ("y".equals(bsMtrlRow.getString("is_use_sku"))) && (lpnStockRow.notExistsOrIsEmpty("sku_code"))) {
            throw new BusinessException(this.messageHelper.getAsFormat("wms.msg.0910", new Object[]{getLpnOrMtrlOrLotnoColumnDesc(lpnStockRow), getLpnOrMtrlOrLotno(lpnStockRow)}));
        }
    }

    /**
     * @param lpnStockList 库存表结果集
     * @return 按物料汇总库存数量后拼成的提示文本
     */
    public String getPackChlistStr(List<DataRowImpl> lpnStockList) {
        // Groups the rows by material in a TreeMap sorted by code and sums lpn_qty. Each material
        // becomes a name and value pair, a stop sign, a quantity pair, a semicolon and a newline.
        if (lpnStockList.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        Map<String, BigDecimal> sbMap = lpnStockList.stream().collect(Collectors.groupingBy(e->e.getString("mtrl_code"), TreeMap::new,
                Collectors.reducing(BigDecimal.ZERO, o -> o.getNumeric("lpn_qty"), BigDecimal::add)));
        for (Map.Entry<String, BigDecimal> entry : sbMap.entrySet()) {
            DataRow lpnStockRow = DataRowImpl.create();
            lpnStockRow.setObject("mtrl_code", entry.getKey());
            lpnStockRow.setObject("lpn_qty", entry.getValue());
            sb.append(this.checkHelper.getColumnNameAndValue(lpnStockRow, "mtrl_code"));
            sb.append(this.messageHelper.get("common.stopsign"));
            sb.append(this.checkHelper.getColumnNameAndValue(lpnStockRow, "lpn_qty"));
            sb.append(this.messageHelper.get("common.semicolon"));
            sb.append("\n");
        }
        // The last two characters, the final newline and the one before it, are dropped.
        return sb.substring(0, sb.length() - 2);
    }

    /** 保存物料操作次数
     */
    public void saveBsMtrlOptFgDto(DataRow saveParams) {
        // A zero old_opt_times inserts the first count (1) for the document and material.
        // Otherwise the count is increased by one, with the old count passed along for the update.
        int oldOptTimes = saveParams.getInt("old_opt_times");
        if (oldOptTimes == 0) {
            DataRow insertRow = DataRowImpl.create();
            insertRow.setString("org_code", saveParams.getString("org_code"));
            insertRow.setString("ref_code", saveParams.getString("allot_code"));
            insertRow.setString("mtrl_code", saveParams.getString("mtrl_code"));
            insertRow.setInt("opt_times", 1);
            this.masterDaoHelper.insertTable("bs_mtrl_opt_fg", insertRow);
        } else {
            DataRow updRow = DataRowImpl.create();
            updRow.setObject("old_org_code", saveParams.getObject("org_code"));
            updRow.setObject("old_ref_code", saveParams.getObject("allot_code"));
            updRow.setObject("old_mtrl_code", saveParams.getObject("mtrl_code"));
            updRow.setObject("old_opt_times", oldOptTimes);
            updRow.setObject("opt_times", oldOptTimes + 1);
            this.masterDaoHelper.updateTable("bs_mtrl_opt_fg", updRow);
        }
    }

    /** 建立lpn
     */
    public void createNewLpn(DataRow params, DataRow lpnStockRow) {
        // Does nothing when params already carries new_lpn. Otherwise it generates one label with
        // the bsp013 rule of the destination organisation and registers it.
        if (params.existsAndNotEmpty("new_lpn")){
            return;
        }
        String prmValue = this.bsOrgPrmService.getString(params.getString("to_org_code"), "bsp013", true);
        DataRow lcParams = new DataRowImpl();
        lcParams.addAll(lpnStockRow);
        lcParams.setString("label_rule_code", prmValue);
        lcParams.setString("org_code", params.getString("to_org_code"));
        lcParams.setString("mtrl_code", lpnStockRow.getString("mtrl_code"));
        List<String> codes = this.bsService.createLabelCode(lcParams);
        params.setString("new_lpn", codes.get(0));
        this.bsLpnCommonService.checkAutoCreateLpn(params, params.getString("new_lpn"));
        DataRow addBsLpnRegRow = DataRowImpl.create();
        // The registration starts from the stock row's columns, then overrides organisation, type,
        // counters and usage fields for a new, used, unprinted label.
        addBsLpnRegRow.addAll(lpnStockRow);
        addBsLpnRegRow.setObject("org_code", params.getString("to_org_code"));
        addBsLpnRegRow.setObject("lpn_loc_stat", lpnStockRow.getObject("loc_stat"));
        addBsLpnRegRow.setObject("lpn", params.getString("new_lpn"));
        addBsLpnRegRow.setObject("lpn_type", 1);
        addBsLpnRegRow.setObject("lpn_crs_type", 1);
        addBsLpnRegRow.setObject("mtrl_qtys", BigDecimal.ZERO);
        addBsLpnRegRow.setObject("pack_qty", BigDecimal.ZERO);
        addBsLpnRegRow.setObject("lpn_qty", BigDecimal.ZERO);
        addBsLpnRegRow.setObject("is_print", "n");
        addBsLpnRegRow.setObject("print_cn", BigDecimal.ZERO);
        addBsLpnRegRow.setObject("is_lpn_used", "y");
        addBsLpnRegRow.setObject("used_by", Objects.requireNonNull(this.requestHelper.getUser()).getUserCode());
        addBsLpnRegRow.setObject("used_date", this.masterDaoHelper.getServerDateTime());
        addBsLpnRegRow.setObject("is_rma", "n");
        addBsLpnRegRow.setObject("lpn_use_type", 0);
        addBsLpnRegRow.setObject("lpn_nest_type", 0);
        addBsLpnRegRow.setObject("lpn_loc_stat", 1);
        addBsLpnRegRow.setObject("reg_src_type", 1);
        addBsLpnRegRow.setObject("lpn_pkg_cap", BigDecimal.ZERO);
        addBsLpnRegRow.setObject("lpn_unit_type", 0);
        addBsLpnRegRow.setObject("bs_pack_reg_num", BigDecimal.ZERO);
        this.masterDaoHelper.insertTable("bs_lpn_reg", addBsLpnRegRow);
    }

    /**
     *     判断并获取 优先获取 库存lpn或者lpn或者扫的lpn
     */
    public String getLpnOrMtrlOrLotnoColumnDesc(DataRow lpnStockRow) {
        // Returns the label that names the identifying value in messages. It pairs with
        // getLpnOrMtrlOrLotno, which supplies the value. Rows without lpn_type get the material
        // column name.
        if (lpnStockRow.notExists("lpn_type")) {
            return this.messageHelper.getColumn("mtrl_code");
        }
        // The material is looked up with the stock row itself as the key, and its mg_type chooses
        // LPN, material or lot wording.
        DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (1 == bsMtrlRow.getInt("mg_type")) {
            if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
                if (1 == lpnStockRow.getInt("scan_lpn_type")) {
                    return this.messageHelper.getColumn("lpn");
                }
                // For lpn_type 2 the text names the scanned label (or ext_lpn), the material and
                // the FIFO time. That is why the value half returns lpn_qty in this case.
                if (2 == lpnStockRow.getInt("lpn_type")) {
                    return this.messageHelper.getAsFormat("bs.msg.2160", new Object[]{DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn")), lpnStockRow.getString("mtrl_code"), this.formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date"))});
                }
                return this.messageHelper.getAsFormat("bs.msg.0606", new Object[]{DataRowUtils.getStringOrDef(lpnStockRow, "scan_lpn", lpnStockRow.getString("ext_lpn"))});
            } else if (2 == lpnStockRow.getInt("lpn_type")) {
                return this.messageHelper.getAsFormat("bs.msg.2160", new Object[]{lpnStockRow.getString("lpn"), lpnStockRow.getString("mtrl_code"), this.formatHelper.formatDateTime(lpnStockRow.getDate("fifo_date"))});
            } else {
                return this.messageHelper.getColumn("lpn");
            }
        } else if (2 == bsMtrlRow.getInt("mg_type")) {
            return this.messageHelper.getColumn("mtrl_code");
        } else {
            return this.messageHelper.getColumn("mtrl_code") + this.messageHelper.get("common.colon") + lpnStockRow.getString("mtrl_code") + this.messageHelper.get("common.stopsign") + this.messageHelper.getColumn("lotno");
        }
    }

    /**
     * The value half for the messages: the scanned label, lpn_qty for lpn_type 2, or lpn for
     * LPN-managed materials, the material code for mg_type 2, and lotno otherwise.
     */
    public String getLpnOrMtrlOrLotno(DataRow lpnStockRow) {
        DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        if (1 == bsMtrlRow.getInt("mg_type")) {
            if (lpnStockRow.existsAndNotEmpty("scan_lpn_type")) {
                if (1 == lpnStockRow.getInt("scan_lpn_type")) {
                    return lpnStockRow.getString("scan_lpn");
                }
                if (2 == lpnStockRow.getInt("lpn_type")) {
                    return lpnStockRow.getString("lpn_qty");
                }
                return lpnStockRow.getString("lpn");
            }
            if (2 == lpnStockRow.getInt("lpn_type")) {
                return lpnStockRow.getString("lpn_qty");
            }
            return lpnStockRow.getString("lpn");
        } else if (2 == bsMtrlRow.getInt("mg_type")) {
            return lpnStockRow.getString("mtrl_code");
        }
        return lpnStockRow.getString("lotno");
    }

    /**
     * @param params row
     * @return 物料管理类型是否为LPN管理
     */
    protected boolean isMgTypeLpn(DataRow params) {
        // A missing or null mg_type counts as not LPN-managed.
        if (params.notExistsOrIsNull("mg_type")) {
            return false;
        }
        return 1 == params.getInt("mg_type");
    }

    /**
     * 是否存在参数is_check_user_mtrl_power_allot
     */
    public boolean isCheckUserMtrlPower(DataRow params) {
        // Only the presence of the key matters, not its value. org_code is passed as aorg_code,
        // and a blank user code is used when there is no request user.
        if (params.exists("is_check_user_mtrl_power_allot")) {
            DataRow checkMtrlPowerParams = BsUtils.addColumnCodePrefixA(params, new String[]{"org_code"});
            String userCode = this.requestHelper.getUser() == null ? "" : this.requestHelper.getUser().getUserCode();
            checkMtrlPowerParams.setString("auser_code", userCode);
            checkMtrlPowerParams.setInt("auser_ctl_item", 5);
            return this.bsService.bsIsMtrlUserPower(checkMtrlPowerParams);
        }
        return false;
    }

    private String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getStringOrDef(dataRow, columnCode, "");
    }

    /**
     * 绑定移位单仓位
     */
    public void bindToStorelocByNotAllotMtrl(DataRow params) {
        // Re-reads the stock by lpn_id, then checks and saves the destination location binding
        // with opt_src_type 47, checking before saving.
        DataRow lpnStockParam = DataRowImpl.create();
        lpnStockParam.setString("lpn_id", params.getString("lpn_id"));
        DataRow lpnStockData = this.checkHelper.checkData("bs_lpn_stock", lpnStockParam, 1L);
        DataRow bindParams = DataRowImpl.create();
        bindParams.setObject("alpn_id", lpnStockData.getObject("lpn_id"));
        bindParams.setObject("aopt_src_type", 47);
        bindParams.setString("astoreloc_code", params.getString("to_storeloc_code"));
        this.wmsStorelocBindService.checkStorelocBindForThird(bindParams);
        this.wmsStorelocBindService.saveStorelocBindForThird(bindParams);
    }

    /**
     * 调用移位单LPN验证的自定义接口
     */
    public void wmsCheckLpnForAllotApi(DataRow params) {
        // The hook runs only when src_allot_type is set. It receives a copy of params, and
        // whatever it returns is merged back, overwriting keys with the same name.
        if (params.existsAndNotEmpty("src_allot_type")) {
            this.checkHelper.checkCustomInterfaceCall(() -> {
                DataRow inParams = DataRowImpl.create().addAll(params);
                DataRow outParams = DataRowImpl.create();
                this.wmsServiceIntercept.wmsCheckLpnForAllotApi(inParams, outParams, params.getInt("src_allot_type"));
                //合并自定义逻辑返回值
                params.addAll(outParams);
            });
        }
    }

    /**
     * Same pattern as the LPN hook, applied to the save step for the given src_allot_type.
     */
    public void wmsSaveDataForAllotApi(DataRow params) {
        if (params.existsAndNotEmpty("src_allot_type")) {
            this.checkHelper.checkCustomInterfaceCall(() -> {
                DataRow inParams = DataRowImpl.create().addAll(params);
                DataRow outParams = DataRowImpl.create();
                this.wmsServiceIntercept.wmsSaveDataForAllotApi(inParams, outParams, params.getInt("src_allot_type"));
                //合并自定义逻辑返回值
                params.addAll(outParams);
            });
        }
    }
}
