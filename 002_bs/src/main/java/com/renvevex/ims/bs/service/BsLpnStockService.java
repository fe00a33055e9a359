/*
 * Answers stock questions about LPN rows in bs_lpn_stock: attribute checks, summed available
 * quantities, default locations, label template choice, ordering of LPN rows for packing, and
 * print data. Most methods read a parameter DataRow, validate required keys through checkHelper,
 * and then query through masterDaoHelper or delegate to checkHelper.checkData. Organisation-level
 * settings such as bsp061, bsp035, bsp003, bsp014, bsp163 and bsp186 come from BsOrgPrmService and
 * decide which rule applies. Several methods write results back into the caller's params row, so
 * callers should expect their input row to change.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Stateless apart from the injected services, so every method works only from its arguments, the
 * request user and the database.
 */
public class BsLpnStockService extends BaseService {
    /**
     * Supplies organisation parameters by org_code and key; later methods use it to pick label
     * templates, the bulk rule, and the bonded check.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    /**
     * 校验LPN属性。传入LPN和校验项，方便调用
     * @param params      参数row
     */
    public DataRow checkBsLpnStockAttributeByLpn(final DataRow params) {
        // Both keys are checked before anything is written into params, so a failing check leaves
        // the caller's row unchanged.
        checkHelper.checkParams(params, "lpn", 3L);
        checkHelper.checkParams(params, "check_type", 5L);

        //默认为物料标签
        params.setInt("lpn_type", 1);

        // Read once here; later bit tests reuse this value, not the params entry.
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");

        //根据LPN取到bs_lpn_reg数据
        DataRow lpnDataRow = checkHelper.checkData("bs_lpn_reg", params, 0L);
        // A null registration row, or any lpn_type other than 2, keeps lpn_type at 1 and skips the
        // container branch.
        if (lpnDataRow != null && 2 == lpnDataRow.getInt("lpn_type")) {
            //若为容器标签先校验容器标签状态
            if (CoreUtils.bitIsSet(checkType, 4096L)) {
                // The container status check runs only when check_type has the 4096 bit set, so
                // other check sets can pass a container label in any status.
                checkHelper.checkStat(params, "lpn", "lpn_type", 1);
            }

            checkHelper.checkParams(params, "lpn_id", 3L);

            // Set after the lpn_id check so the final stock check runs as a container check only
            // once an lpn_id is present.
            params.setInt("lpn_type", 2);
        }

        // model_code selects the generic rule set inside checkHelper.checkData; the row returned
        // is whatever that call returns for the mutated params.
        params.setString("model_code", "bs_lpn_stock");
        return checkHelper.checkData(params);
    }

    /**
     * Same final check as the LPN variant, but the caller supplies lpn_id directly and no
     * registration lookup or lpn_type change happens.
     */
    public DataRow checkBsLpnStockAttributeByMtrl(final DataRow params) {
        checkHelper.checkParams(params, "lpn_id", 3L);
        checkHelper.checkParams(params, "check_type", 5L);

        params.setString("model_code", "bs_lpn_stock");
        return checkHelper.checkData(params);
    }

    /**
     * Writes its answer into params as stock_qty rather than returning it, so callers must read
     * that key back from the row they passed in.
     */
    public void getStockQty(DataRow params) {
        checkHelper.checkParams(params, "org_code", 3L);
        checkHelper.checkParams(params, "mtrl_code", 3L);

        StringBuilder query = new StringBuilder();
        query.append("select sum(lpn_qty) lpn_qty from bs_lpn_stock\n");
        query.append("where org_code =:org_code and mtrl_code =:mtrl_code\n");
        // Only located, non-scrapped stock with positive quantity and qlty_stat other than 1 is
        // summed.
        query.append("and lpn_qty >0 and loc_stat =1\n");
        query.append("and qlty_stat<>1 and is_scrap='n'\n");

        // The optional qlty_stat filter narrows the sum further but cannot select qlty_stat 1,
        // which the fixed clause already excludes.
        if (params.existsAndNotNull("qlty_stat")) {
            query.append("and qlty_stat =:qlty_stat\n");
        }

        // SUM without GROUP BY returns one row even when nothing matches, so the zero branch
        // covers only a null result from selectOne.
        DataRow row = masterDaoHelper.selectOne(query.toString(), params);
        if (row == null) {
            params.setNumeric("stock_qty", BigDecimal.ZERO);
        } else {
            params.setNumeric("stock_qty", row.getNumeric("lpn_qty"));
        }
    }

    /**
     * Builds an AND-clause suffix from the check values in order. Each recognised value appends
     * one condition, optionally prefixed with tableName. Unrecognised values add nothing, and
     * repeated values add their condition again. The result starts with " and ", so it must follow
     * an existing WHERE condition. Any :org_code or :current_date placeholder it emits must be
     * bound by the caller's query parameters.
     */
    public String getConditionSql(String tableName, Long[] checkTypes) {
        StringBuilder sql = new StringBuilder();
        for (Long checkType : checkTypes) {
            // Values are compared by equality, one per array element, so a caller passes separate
            // values instead of a combined mask.
            if (1024L == checkType) {
                sql.append(getColumnSql(tableName, "org_code=:org_code"));
            } else if (4194304L == checkType) {
                sql.append(getColumnSql(tableName, "lpn_qty>0"));
            } else if (16384L == checkType) {
                sql.append(getColumnSql(tableName, "loc_stat=1"));
            } else if (262144L == checkType) {
                sql.append(getColumnSql(tableName, "qlty_stat=2"));
            } else if (1048576L == checkType) {
                sql.append(getColumnSql(tableName, "qlty_stat=3"));
            } else if (131072L == checkType) {
                sql.append(getColumnSql(tableName, "qlty_stat <>1"));
            } else if (536870912L == checkType) {
                sql.append(getColumnSql(tableName, "is_scrap='n'"));
            } else if (268435456L == checkType) {
                sql.append(getColumnSql(tableName, "is_scrap='y'"));
            } else if (8589934592L == checkType) {
                sql.append(getColumnSql(tableName, "lpn_lock_type =0"));
            } else if (4294967296L == checkType) {
                sql.append(getColumnSql(tableName, "is_rc ='n'"));
            } else if (134217728L == checkType) {
                sql.append(getColumnSql(tableName, "is_useup ='n'"));
            } else if (274877906944L == checkType) {
                // Written inline because it needs parentheses around an OR, and the tableName
                // prefix is repeated for both column references; unlike getColumnSql, no trailing
                // newline is added.
                sql.append(" and (")
                .append(StringUtils.isBlank(tableName) ? "" : tableName + ".")
                .append("exp_date is null or ")
                .append(StringUtils.isBlank(tableName) ? "" : tableName + ".")
                .append("exp_date > :current_date)");
            } else if (549755813888L == checkType) {
                sql.append(" and (")
                .append(StringUtils.isBlank(tableName) ? "" : tableName + ".")
                .append("exp_date <= :current_date)");
            } else if (1073741824L == checkType) {
                sql.append(getColumnSql(tableName, "msd_stat !=2"));
            } else if (70368744177664L == checkType) {
                // Passed an empty table name because the condition already names bs_store
                // directly; the surrounding query must therefore include bs_store. The current
                // user's code has single quotes doubled before it is spliced into the literal.
                sql.append(
                    getColumnSql(
                        "",
                        "exists (select 1 from bs_store_power \n"
                            + "where bs_store_power.org_code=bs_store.org_code and bs_store_power.store_code=bs_store.store_code\n"
                            + "and bs_store_power.ref_obj_type=1 and bs_store_power.ref_obj_code='"
                            + StringUtils.replace(requestHelper.getUser().getUserCode(), "'", "''")
                            + "' and bs_store_power.is_valid='y')"
                    )
                );

            }
        }
        return sql.toString();
    }

    /**
     * Example: tableName "s" and "lpn_qty>0" give " and s.lpn_qty>0\n"; a blank tableName gives "
     * and lpn_qty>0\n".
     */
    private String getColumnSql(String tableName, String columnCodeDesc) {
        String sql = " and ";
        if (StringUtils.isNotBlank(tableName)) {
            sql = sql + tableName + ".";
        }
        sql = sql + columnCodeDesc;
        return sql + "\n";
    }


    /**
     * Returns false when the LPN holds exactly a full unit under the bsp061 rule and true
     * otherwise. All four keys are required. Example with bsp061=1 and pack_qty 100: lpn_qty 40 is
     * bulk, lpn_qty 100 is not.
     */
    public boolean isBulkMtrl(DataRow params) {
        int bsp061 = checkHelper.checkParamsAndGetValue(params, "bsp061", 5L, Integer.class);
        BigDecimal packQty = checkHelper.checkParamsAndGetValue(params, "pack_qty", 5L, BigDecimal.class);
        BigDecimal lpnQty = checkHelper.checkParamsAndGetValue(params, "lpn_qty", 5L, BigDecimal.class);
        BigDecimal initLqty = checkHelper.checkParamsAndGetValue(params, "init_lqty", 5L, BigDecimal.class);

        // Under rule 1 a zero pack_qty means there is no package size, so nothing counts as bulk.
        if (1 == bsp061) {
            if (packQty.compareTo(BigDecimal.ZERO) == 0) {
                return false;
            }
            if (packQty.compareTo(lpnQty) == 0) {
                return false;
            }
        } else if (2 == bsp061) {
            // Under rule 2 the LPN is whole only while its quantity still equals its initial
            // quantity, e.g. init_lqty 500 and lpn_qty 500 return false, and lpn_qty 480 returns
            // true.
            if (initLqty.compareTo(lpnQty) == 0) {
                return false;
            }
        } else {
            //包装量 = 0  ,按照发料最小单位设置项"初始量等于数量",否则"包装量 =数量"
            if (packQty.compareTo(BigDecimal.ZERO) == 0) {
                if (initLqty.compareTo(lpnQty) == 0) {
                    return false;
                }
            } else {
                if (packQty.compareTo(lpnQty) == 0) {
                    return false;
                }
            }
        }
        return true;
    }

        /**
         * Keeps the LPN rows that fall within the fl_day window measured from the extreme
         * fifo_date. Rule 1 starts from the earliest date and keeps rows up to the end of the
         * shifted day, oldest first. Any other fl_rule starts from the latest date and keeps rows
         * from the start of the shifted day, newest first. The fifo_date of every row is used in
         * comparisons, so each row needs one.
         */
        public List<DataRowImpl> screenFlRule(DataRow params) {
        List<DataRowImpl> dSOKStockList = new ArrayList<>(16);
        int flDay = params.getInt("fl_day");
        int flRule = params.getInt("fl_rule");
        List<DataRowImpl> lpnStockList = (List<DataRowImpl>) params.getObject("lpn_stock_list", List.class);
        // An empty input is returned as the same list object; otherwise a new list is returned.
        if (lpnStockList.isEmpty()){
            return lpnStockList;
        }
        List<DataRowImpl> bsList = new ArrayList<>(16);

        // Only the value 1 selects the ascending branch; every other value falls to the descending
        // branch.
        if (1 == flRule){
            Date fifoDate = lpnStockList.stream().min(Comparator.comparing(dataRow -> dataRow.getDate("fifo_date"))).get().getDate("fifo_date");
            Date date = CoreUtils.endOfDate(CoreUtils.beforeOfDay(fifoDate,-flDay));
            bsList.addAll(lpnStockList.stream().filter(bsRow -> bsRow.getDate("fifo_date").compareTo(date) <= 0).sorted(Comparator.comparing(row -> row.getDate("fifo_date"))).collect(Collectors.toList()));
        }else {
            // The window is shifted by fl_day here but by -fl_day in the rule 1 branch.
            Date fifoDate = lpnStockList.stream().max(Comparator.comparing(dataRow -> dataRow.getDate("fifo_date"))).get().getDate("fifo_date");
            Date date = CoreUtils.beginOfDate(CoreUtils.beforeOfDay(fifoDate,flDay));
            bsList.addAll(lpnStockList.stream().filter(bsRow -> bsRow.getDate("fifo_date").compareTo(date) >= 0).sorted(Comparator.comparing(row -> row.getDate("fifo_date"),Comparator.reverseOrder())).collect(Collectors.toList()));
        }

        // The rows are copied into a fresh list in the sorted order, leaving lpnStockList
        // unchanged.
        if (!bsList.isEmpty()) {
            for (DataRowImpl okRow : bsList) {
                dSOKStockList.add(okRow);
            }
        }
        return dSOKStockList;
    }

    /**
     * All three keys are checked before the lookup. The method returns null when the material has
     * no class 2 or class 3 location in that store.
     */
    public String getDefaultStorelocCodeByMtrlStore(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "mtrl_code"}, 5L);

        String sql = "select storeloc_code from bs_storeloc_mtrl b where b.mtrl_code=:mtrl_code and b.store_code=:store_code and b.org_code=:org_code and storeloc_class in ('2','3')";
        DataRow row = masterDaoHelper.selectOne(sql, params);

        if (row == null) {
            return null;
        } else {
            return row.getString("storeloc_code");
        }
    }

    /*
        打印标签,对应存量管理标签打印
     */
    public DataRow printStockLpn(DataRow params) {
        // Both lookups are required, and the material is found through the org_code and mtrl_code
        // on the stock row, not on params.
        DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        DataRow result = DataRowImpl.create();

        //检查物料,必须为标准物料
        checkHelper.checkStat(mtrlRow, "mtrl_code", "mg_type", 1);

        // Template precedence: explicit label_temp_code in params, then the LPN attribute of type
        // 2, then organisation parameters by mtrl_ptype.
        String panelCode = DataRowUtils.getStringOrDef(params,"label_temp_code","");
        //如果为空，获取LPN属性中标签模板
        if (StringUtils.isBlank(panelCode)){
            DataRow prtMdCodeParams = DataRowImpl.create();
            prtMdCodeParams.setString("lpn_id",lpnStockRow.getString("lpn_id"));
            //标签模板属性
            prtMdCodeParams.setInt("lpnattr_type",2);
            DataRow prtMdRow = checkHelper.checkData("bs_lpn_attr",prtMdCodeParams,0L);
            if (prtMdRow != null){
                panelCode = prtMdRow.getString("lpnattr_value");
            }
        }
        //如果模板还为空，根据物料类型获取
        //PROD{1:成品,2:半成品,3:原材料}
        if (StringUtils.isBlank(panelCode)){
            // mtrl_ptype 2 or 3 tries bsp003 first, fetched with false, and falls back to bsp014,
            // fetched with true; every other mtrl_ptype goes straight to bsp014.
            if (2 == mtrlRow.getInt("mtrl_ptype") || 3 == mtrlRow.getInt("mtrl_ptype")){
                //厂商料
                panelCode = bsOrgPrmService.getString(lpnStockRow.getString("org_code"), "bsp003", false);
                if (StringUtils.isBlank(panelCode)){
                    //标准物料
                    panelCode = bsOrgPrmService.getString(lpnStockRow.getString("org_code"), "bsp014", true);
                }
            }else{
                //成品， 标准物料
                panelCode = bsOrgPrmService.getString(lpnStockRow.getString("org_code"), "bsp014", true);
            }
        }
        result.setString("label_temp_code",panelCode);
        return result;

    }
    /**
     * Differs from printStockLpn in two ways: it has no mg_type=1 check, and its last fallback
     * depends on mg_type.
     */
    public DataRow printStockLpnNew(DataRow params){
        DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", params, 1L);
        DataRow mtrlRow = checkHelper.checkData("bs_mtrl", lpnStockRow, 1L);
        DataRow result = DataRowImpl.create();

        // The same first two sources as printStockLpn: the parameter, then the type 2 LPN
        // attribute.
        String panelCode = DataRowUtils.getStringOrDef(params,"label_temp_code","");
        //如果为空，获取LPN属性中标签模板
        if (StringUtils.isBlank(panelCode)) {
            DataRow prtMdCodeParams = DataRowImpl.create();
            prtMdCodeParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
            //标签模板属性
            prtMdCodeParams.setInt("lpnattr_type", 2);
            DataRow prtMdRow = checkHelper.checkData("bs_lpn_attr", prtMdCodeParams, 0L);
            if (prtMdRow != null) {
                panelCode = prtMdRow.getString("lpnattr_value");
            }
        }

        //如果模板还为空，获取默认模板 bsp003：厂商料标签模板
        if (StringUtils.isBlank(panelCode) && (2 == mtrlRow.getInt("mtrl_ptype") || 3 == mtrlRow.getInt("mtrl_ptype"))){
            // Only mtrl_ptype 2 or 3 consults bsp003; a blank result still falls through to the
            // mg_type choice below.
            panelCode = bsOrgPrmService.getString(lpnStockRow.getString("org_code"), "bsp003", false);
        }

        //还为空，根据物料类型获取
        if (StringUtils.isBlank(panelCode)) {
            //标准物料 bsp014
            //mg_type=2 bsp186
            //其他 bsp163
            int mgType = mtrlRow.getInt("mg_type");
            // mg_type 1 maps to bsp014, 2 to bsp186, and any other value to bsp163.
            if (mgType == 1) {
                panelCode = bsOrgPrmService.getString(lpnStockRow.getString("org_code"), "bsp014", true);
            }else if (mgType == 2) {
                panelCode = bsOrgPrmService.getString(lpnStockRow.getString("org_code"), "bsp186", true);
            }else {
                panelCode = bsOrgPrmService.getString(lpnStockRow.getString("org_code"), "bsp163", true);
            }
        }

        result.setString("label_temp_code",panelCode);
        return result;

    }

    /**
     * 包装LPN列表排序:退货报废不良 退货报废好品 非退货报废不良 其他
     * @param lpnStockTable  库存LPN信息
     * @param params 参数
     * @return 排序后LPN列表
     */
    public List<DataRow> orderByRmaCodeAndBadAndBulkAndFifoForPackLpnStockData(DataTable lpnStockTable,DataRow params) {
        // Puts rows into four groups and concatenates them: rows with rma_code and qlty_stat 3,
        // rows with rma_code and qlty_stat 2, rows without rma_code and qlty_stat 3, and all the
        // rest. Only the last group is re-sorted; the first three keep table order.
        List<DataRow> result = new ArrayList<>();
        //退货报废不良
        List<DataRowImpl> rmaBadList = new ArrayList<>();
        //退货报废好品
        List<DataRowImpl> rmaGoodList = new ArrayList<>();
        //非退货报废不良
        List<DataRowImpl> badList = new ArrayList<>();
        //其他
        List<DataRowImpl> goodList = new ArrayList<>();

        // Rows that have rma_code but a qlty_stat other than 2 or 3 fall through to the last
        // group.
        lpnStockTable.forEach(row -> {
            // 1.退货报废不良
            if (row.existsAndNotEmpty("rma_code") && 3 == row.getInt("qlty_stat")) {
                rmaBadList.add(row);
            }
            // 2.退货报废好品
            else if (row.existsAndNotEmpty("rma_code") && 2 == row.getInt("qlty_stat")) {
                rmaGoodList.add(row);
            }
            // 3.非退货报废不良
            else if (row.notExistsOrIsEmpty("rma_code") && 3 == row.getInt("qlty_stat")) {
                badList.add(row);
            }
            // 4.其他
            else {
                goodList.add(row);
            }
        });
        // The order of these additions fixes the group order of the output.
        result.addAll(rmaBadList);
        result.addAll(rmaGoodList);
        result.addAll(badList);
        // 其他排序：零散优先 ----> FIFO排序
        if (goodList.isEmpty()) {
            return result;
        }
        // The remaining rows are wrapped in a new DataTable because the bulk/FIFO ordering takes a
        // table.
        DataTable goodDataTable = new DataTable();
        goodDataTable.addRows(goodList);
        result.addAll(orderByBulkAndFifoForPackLpnStockData(goodDataTable,params));
        return result;
    }


    /**
     * lpn库存排序：零散优先，再根据FIFO排序
     * @param lpnStockTable  库存LPN信息
     * @param params 参数
     * @return 排序后LPN列表
     */
    public List<DataRow> orderByBulkAndFifoForPackLpnStockData(DataTable lpnStockTable,DataRow params) {
        // Returns bulk rows first in table order, followed by whole rows. The whole rows are
        // sorted by fifo_date when fl_rule is 1 (ascending) or 2 (descending), and left in table
        // order otherwise.
        List<DataRow> bulkList = new ArrayList<>();
        List<DataRow> otherList = new ArrayList<>();
        // bsp061 is read once for the org_code in params and applied to every row, whatever
        // org_code each row carries.
        int bsp061 = bsOrgPrmService
            .getInt(params.getString("org_code"), "bsp061", true);
        // Caches pack_qty by mtrl_code, so bs_mtrl is read at most once per material for rows that
        // lack their own pack_qty.
        DataRow packQtyRow  = DataRowImpl.create();
        lpnStockTable.forEach(row -> {
            DataRow checkParams = DataRowImpl.create();
            checkParams.setInt("bsp061", bsp061);
            // A pack_qty on the row takes precedence over the material's value.
            if (row.notExistsOrIsNull("pack_qty")) {
                if (packQtyRow.notExistsOrIsNull(row.getString("mtrl_code"))) {
                    DataRow bsMtrlRow = checkHelper.checkData("bs_mtrl", row, 1L);
                    packQtyRow.setNumeric(row.getString("mtrl_code"), bsMtrlRow.getNumeric("pack_qty"));
                }
                checkParams.setNumeric("pack_qty", packQtyRow.getNumeric(row.getString("mtrl_code")));
            } else{
                checkParams.setNumeric("pack_qty", row.getNumeric("pack_qty"));
            }


            checkParams.setNumeric("lpn_qty", row.getNumeric("lpn_qty"));
            checkParams.setNumeric("init_lqty", row.getNumeric("init_lqty"));
            //判断是否应该是为零散，再做拆分
            if (isBulkMtrl(checkParams)) {
                // isBulkMtrl requires pack_qty, lpn_qty and init_lqty, so each row must carry
                // lpn_qty and init_lqty.
                bulkList.add(row);
            } else {
                otherList.add(row);
            }
        });
        //排序
        if (!otherList.isEmpty() && params.existsAndNotEmpty("fl_rule")) {
            //FifoApplyRuleEnum{1:FIFO,2:FILO}
            if (1 == params.getInt("fl_rule")) {
                //先进先出
                otherList.sort(Comparator.comparing(row -> row.getDate("fifo_date")));
            } else if (2 == params.getInt("fl_rule")) {
                // The key extractor is typed explicitly so that reversed() can be chained on the
                // comparator.
                otherList.sort(Comparator.comparing((DataRow row) -> row.getDate("fifo_date")).reversed());
            }
        }
        //把零散物料放在最前面
        bulkList.addAll(otherList);
        // bulkList itself is returned after the whole rows are appended to it.
        return bulkList;
    }

    /**
     * Throws only when bsp035 is 2, store_code is present, the material and store disagree on
     * is_bonded, and params holds an error_msg key. In every other case it returns silently.
     */
    public void checkBondedAttrByMtrlAndStore(DataRow params) {
        checkHelper.checkParams(params, new String[]{"org_code", "mtrl_code"}, 3L);
        //BSPDEF{1:普通物,2:保税料}
        int bsp035 = bsOrgPrmService.getInt(params.getString("org_code"), "bsp035", true);
        // Without store_code, or when bsp035 is not 2, neither row is looked up.
        if (2 == bsp035 && params.existsAndNotEmpty("store_code")) {
            DataRow viWmsMtrlRow = checkHelper.checkData("vi_wms_mtrl",params, 1L);
            DataRow bsStoreRow = checkHelper.checkData("bs_store", params, 1L);
            // Missing is_bonded values count as empty strings, so a material and a store that both
            // lack the value are treated as matching.
            if(!StringUtils.equals(DataRowUtils.getStringOrDef(viWmsMtrlRow,"is_bonded",""),DataRowUtils.getStringOrDef(bsStoreRow,"is_bonded",""))){
                // The key only has to exist; the exception message is its value, whatever that is.
                if(params.exists("error_msg")){
                    throw new BusinessException(params.getString("error_msg"));
                }
            }
        }
    }

    /**
     *  获取库存复验次数超过物料SL最大复验次数的LPN信息
     * @param bsLpnStocks 库存信息
     * @return 库存信息
     */
    public DataTable getReviewTimesOverLpnData(DataRow checkParams,List<DataRowImpl> bsLpnStocks) {
        // Both keys are required in checkParams; amtrl_codes feeds the IN list and aorg_code
        // limits the materials to one organisation.
        checkHelper.checkParams(checkParams, new String[]{"aorg_code", "amtrl_codes"}, 5L);
        //查询物料对应的SL
        StringBuilder query = new StringBuilder();
        query.append("select bs_mtrl.mtrl_code ,bs_mtrl.sl_code ,bs_sl.max_review_times\n");
        query.append("from bs_mtrl \n");
        query.append("left join bs_sl on bs_sl.org_code =bs_mtrl.org_code and bs_sl.sl_code =bs_mtrl.sl_code \n");
        query.append("where bs_mtrl.org_code =:aorg_code and bs_mtrl.mtrl_code in (:amtrl_codes)\n");
        DataTable mtrlSlTable = masterDaoHelper.select(query.toString(), checkParams);

        DataRow mtrlSlRow = DataRowImpl.create();
        // Builds a map from mtrl_code to max_review_times; a material without an SL gets a null
        // limit.
        mtrlSlTable.forEach(row -> mtrlSlRow.setObject(row.getString("mtrl_code"), row.getObject("max_review_times")));

        //过滤复验超过次数的库存
        List<DataRowImpl> newBsLpnStocks = bsLpnStocks.stream().filter(row -> {
            // A stock row is kept only when review_times is positive and its material has a
            // non-null limit that review_times exceeds. Example: with a limit of 2, review_times 3
            // is kept and review_times 2 is dropped. Rows are matched by mtrl_code alone.
            if (row.existsAndNotEmpty("review_times")&&row.getInt("review_times") > 0
                && mtrlSlRow.existsAndNotNull(row.getString("mtrl_code"))
                && NumberUtils.greater(row.getNumeric("review_times"),mtrlSlRow.getNumeric(row.getString("mtrl_code"))
            )) {
                return true;
            } else {
                return false;
            }
        }).collect(Collectors.toList());

        DataTable result = new DataTable();
        result.addRows(newBsLpnStocks);
        return result;
    }

    /**
     * 查询指定物料库存 无库存时为 0
     * @param params  {@linkplain DataRow} 实例对象类型{org_code,store_code,mtrl_code}
     * @return 返回新建的DataRow类型
     */
    public DataRow selectMtrlStockQtys(DataRow params) {
        // All three keys are required, and the answer comes back in a new row instead of params.
        checkHelper.checkParams(params, new String[]{"org_code", "store_code", "mtrl_code"}, 3L);
        DataRow row = new DataRowImpl();
        //lpn_stock表
        String sql = "select sum(lpn_qty) stock_qty from bs_lpn_stock s\n" +
        "where s.mtrl_code=:mtrl_code\n" +
        "and s.org_code=:org_code\n" +
        "and s.store_code=:store_code\n" +
        "and s.lpn_qty >0 and s.qlty_stat<>1 and s.is_scrap ='n'\n" +
        "and s.loc_stat=1 and s.lpn_lock_type=0 and s.is_rc='n'\n";
        // Only the three query keys are copied, so other entries in params cannot reach the query.
        DataRow lpnStockParams = new DataRowImpl();
        lpnStockParams.setString("org_code",params.getString("org_code"));
        lpnStockParams.setString("store_code",params.getString("store_code"));
        lpnStockParams.setString("mtrl_code",params.getString("mtrl_code"));
        DataRow lpnStockRow = masterDaoHelper.selectOne(sql,lpnStockParams);
        // An empty stock_qty, which is what a SUM over no rows gives, is reported as zero, as is a
        // missing row.
        if (lpnStockRow != null && lpnStockRow.existsAndNotEmpty("stock_qty")){
            row.setNumeric("stock_qty",lpnStockRow.getNumeric("stock_qty"));
        }else {
            row.setNumeric("stock_qty",BigDecimal.ZERO);
        }
        return row;
    }

    /**
     * 打印库存LPN
     * @param lpnIdList 打印条码的ID
     *
     */
    public DataTable getStockPrintDataTable(DataRow params,List<String> lpnIdList) {
        // The bs_lpn_attr subquery turns attribute types 1, 2 and 3 into rma_code, label_temp_code
        // and mo_code, one row per lpn_id; max keeps a single value if a type repeats.
        // label_temp_code prefers the LPN attribute over the MO, and store_code prefers the stock
        // row over the material. cust_code and sup_code come from the stock row only when the MO
        // gives none.
        String sql = "select\n" +
        "a.global_id,\n" +
        "a.lpn lb_code,a.lpn ext_lb_code,a.mtrl_code prod_code,\n" +
        "a.lpn_id,a.org_code,a.lpn,a.lpn_type,a.mtrl_code,a.init_lqty,a.lpn_qty,\n" +
        "a.lpn_qty lb_qty,a.lpn_qty ext_lb_qty,\n" +
        "a.loc_stat,a.qlty_stat,a.po_code,a.asn,a.storeloc_code,a.lotno,a.erp_lotno,a.dc,\n" +
        "a.mf_date,a.mf_code,a.mf_mtrl_code,a.fifo_date,a.exp_date,a.ro_date,a.cust_mtrl_code,\n" +
        "a.is_scrap,a.is_return,a.is_useup,a.msd_stat,a.sp_stat,a.scfm_code,a.ext_lpn,a.review_times,\n" +
        "a.is_rc,a.lpn_lock_type,a.ref_lock_code,a.sku_code,a.country_code,\n" +
        "a.remark,a.created_by,a.created_date,a.updated_by,a.updated_date,\n" +
        "b.mtrl_name,b.mtrl_desc,b.erp_mtrl_code,b.mtype_code,b.mtrl_spcl,b.mtrl_ptype,\n" +
        "b.prod_model,b.pack_qty,b.min_sk_qty,b.max_sk_qty,b.mtrl_lev,b.mg_type,b.is_use_sku,\n" +
        "b.munit,b.pkg_cap,b.is_msd,b.is_led,b.sl_code,b.is_mtrl_crs,b.is_bomver_ctrl,\n" +
        "b.nctl_ld,b.std_warn_fpy,b.std_warn_fr,b.is_valid,b.is_lb_mp,c.rma_code,\n" +
        "b.is_ld_qc,b.domain_type,b.is_sample_qc,b.prewk_type_code,b.is_esd,b.specs_code,\n" +
        "b.mtrl_name prod_name,b.mtrl_desc prod_desc,\n" +
        "c.mo_code,d.wplan_code,d.erp_mo,d.mo_type,\n" +
        "d.p_qty,d.init_pbdate,d.init_pedate,d.delivery_date,d.is_outs,d.bom_ver,d.pt_code,\n" +
        "d.cal_res_type,d.tp_code,d.mo_stat,d.mo_mp_stat,d.mo_mp_bdate,d.mo_mp_edate,\n" +
        "d.pm_dpart,d.mtrl_mp_stat,d.mo_omtrl_type,d.is_over,d.mo_grp,d.is_bonded,\n" +
        "d.is_prochk,d.prochk_by,d.prochk_date,d.prod_sku_code,d.prod_lotno,d.sku_src,d.mtrl_lotno,\n" +
        "d.is_cancel,d.cancel_date,d.cancel_user,d.cancel_cause,d.fl_rule,\n" +
        "d.rcv_type,d.rcv_stat,d.rcv_bdate,d.rcv_edate,d.include_pos,d.is_tf_lock,d.tf_lock_date,\n" +
        "d.is_complex_mo,d.complex_mo_code,d.vm_store_code,d.have_paused,d.is_mtrlover,\n" +
        "d.mo_code_src,d.init_lbtype_code,d.lb_stdqty,d.lbrule_code,d.olbrule_code,d.pspl_fst_type,\n" +
        "bs_sup.sup_name,\n" +
        "bs_mf.mf_name,\n" +
        "bs_cust.cust_name,\n" +
        "bs_mtrl_sku_hd.sku_name,\n" +
        "bs_country.country_name,\n" +
        "bs_storeloc.storesub_code,bs_storeloc.is_swh_loc,bs_storeloc.swh_dev_code,bs_swh_dev.swh_dev_name,\n" +
        "bs_storeloc.storerack_code,bs_storerack.storerack_name,bs_storesub.storesub_name,\n" +
        "bs_store.store_name,\n" +
        "(case when c.label_temp_code is null then d.label_temp_code else c.label_temp_code end) label_temp_code,\n" +
        "(case when a.store_code is null then b.store_code else a.store_code end) store_code,\n" +
        "(case when d.phase_code is null then b.phase_code else d.phase_code end) phase_code,\n" +
        "(case when d.mo_code is null then a.cust_code else d.cust_code end) cust_code,\n" +
        "(case when d.sup_code is null then a.sup_code else d.sup_code end) sup_code\n" +
        "from bs_lpn_stock a \n" +
        "inner join bs_mtrl b on a.org_code=b.org_code and a.mtrl_code=b.mtrl_code \n" +
        "left join (\n" +
        "select lpn_id,max(case when lpnattr_type=1 then lpnattr_value else null end) rma_code,\n" +
        "max(case when lpnattr_type=2 then lpnattr_value else null end) label_temp_code,\n" +
        "max(case when lpnattr_type=3 then lpnattr_value else null end) mo_code\n" +
        "from bs_lpn_attr \n" +
        "group by lpn_id\n" +
        ") c on a.lpn_id=c.lpn_id \n" +
        "left join bs_mo d on a.org_code=d.org_code and c.mo_code=d.mo_code\n" +
        "left join bs_sup on bs_sup.sup_code=a.sup_code \n" +
        "left join bs_mf on bs_mf.mf_code=a.mf_code \n" +
        "left join bs_cust on bs_cust.cust_code=a.cust_code \n" +
        "left join bs_mtrl_sku_hd on bs_mtrl_sku_hd.sku_code=a.sku_code and bs_mtrl_sku_hd.mtrl_code=a.mtrl_code and a.org_code = bs_mtrl_sku_hd.org_code\n" +
        "left join bs_country on bs_country.country_code=a.country_code \n" +
        "left join bs_storeloc on bs_storeloc.storeloc_code=a.storeloc_code and a.org_code = bs_storeloc.org_code and a.store_code = bs_storeloc.store_code\n" +
        "left join bs_swh_dev on bs_storeloc.swh_dev_code=bs_swh_dev.swh_dev_code \n" +
        "left join bs_store on bs_store.store_code=a.store_code and a.org_code = bs_store.org_code\n" +
        "left join bs_storerack on bs_storeloc.org_code=bs_storerack.org_code and bs_storerack.store_code=bs_storeloc.store_code and bs_storeloc.storerack_code=bs_storerack.storerack_code\n" +
        "left join bs_storesub on bs_storeloc.org_code=bs_storesub.org_code and bs_storesub.store_code=bs_storeloc.store_code and bs_storeloc.storesub_code=bs_storesub.storesub_code\n" +
        " where a.lpn_id in(:lpn_id_list)";

        // The ID list is bound as one collection parameter for the IN clause.
        DataRow inParams = DataRowImpl.create();
        inParams.setObject("lpn_id_list",lpnIdList);
        DataTable printDataTable = masterDaoHelper.select(sql, inParams);

        //拼料量问题，需重置数量
        List<String> mnLpnIds = printDataTable.stream()
            .filter(row2 -> 2==row2.getInt("loc_stat"))
            .map(row2-> row2.getString("lpn_id"))
            .collect(Collectors.toList());
        // Quantities are reset only when some printed row has loc_stat 2.
        if (!mnLpnIds.isEmpty()) {
            //查询出该联拼标签对应的零头标签
            inParams.setObject("mn_lpn_id_list", mnLpnIds);
            // row_number by mn_inc desc keeps one bs_mn_lpn row per lpn_id, the one with the
            // highest mn_inc.
            String mnLpnSql = "select * from ( \n" +
                "  select lpn_id,lpn_mp_stat,lpn_init_qty,bk_qty ,remain_qty ,row_number() over (partition by lpn_id order by mn_inc desc) rw \n" +
                "  from bs_mn_lpn \n" +
                "  where lpn_id in (:mn_lpn_id_list) \n" +
                ")a where a.rw=1";
            DataTable mnLpnDataTable = masterDaoHelper.select(mnLpnSql, inParams);
            // toMap rejects duplicate keys, which the rw=1 filter rules out.
            Map<String, DataRow> lpnIdMnRow = mnLpnDataTable.stream()
                .collect(Collectors.toMap(row2 -> row2.getString("lpn_id"), row2 -> row2));

            // Only loc_stat 2 IDs were queried, so the two branches below can change only those
            // rows.
            printDataTable.forEach(row2 -> {
                //联拼标签对应零散却不存在零散拼料
                if (2==row2.getInt("loc_stat")){
                    // A loc_stat 2 row with no bs_mn_lpn record prints zero quantities.
                    if (lpnIdMnRow.get(row2.getString("lpn_id")) == null) {
                        BigDecimal finalQty = BigDecimal.ZERO;
                        row2.setNumeric("lpn_qty", finalQty);
                        row2.setNumeric("lb_qty", finalQty);
                        row2.setNumeric("ext_lb_qty", finalQty);
                    }
                }
                //真实库存
                if (lpnIdMnRow.get(row2.getString("lpn_id")) != null){
                    DataRow bsMnLpnRow = lpnIdMnRow.get(row2.getString("lpn_id"));
                    BigDecimal finalQty = BigDecimal.ZERO;
                    if (bsMnLpnRow != null) {
                        // lpn_mp_stat 0 prints lpn_init_qty minus bk_qty (500 - 120 gives 380);
                        // any other status prints remain_qty. The value goes into lpn_qty and its
                        // two label aliases.
                        if (0 == bsMnLpnRow.getInt("lpn_mp_stat")) {
                            finalQty = NumberUtils.subtract(bsMnLpnRow.getNumeric("lpn_init_qty"), bsMnLpnRow.getNumeric("bk_qty"));
                        } else {
                            finalQty = bsMnLpnRow.getNumeric("remain_qty");
                        }
                    }
                    row2.setNumeric("lpn_qty", finalQty);
                    row2.setNumeric("lb_qty", finalQty);
                    row2.setNumeric("ext_lb_qty", finalQty);
                }
            });
        }
        return printDataTable;

    }

}
