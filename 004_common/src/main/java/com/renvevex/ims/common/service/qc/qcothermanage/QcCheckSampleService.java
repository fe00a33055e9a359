/*
 * Runs a sampling flow over orders in qc_cl and their per-LPN lines in qc_cl_lpn. A scanned code
 * is turned into an LPN through BsIdQrcodeService, then matched to one order (scanLpnFindCl) or to
 * that order's lines (checkLpn). checkBeforeSave calls getSplSqty, checkLpn, checkStepReload and
 * checkInputQty in that order, each writing keys into the shared params row that a later step
 * reads. insertDb expects qccllpndatatable, spl_sqty and tspl_std_qty already in params, as
 * checkBeforeSave leaves them. It writes the entered quantity to the first matched line,
 * recomputes the order's tspl_stat from totals, and refreshes the pending counts.
 */
package com.renvevex.ims.common.service.qc.qcothermanage;

import com.renvevex.ims.bs.service.BsIdQrcodeService;
import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 光检抽样
 *
 */
public class QcCheckSampleService extends BaseService {
    /**
     * Used by scanLpnFindCl and checkLpn, each passing org_code and the scanned code as lpn_qrcode
     * and taking the returned String as the LPN.
     */
    @Autowired
    private BsIdQrcodeService bsIdQrcodeService;

    /**
     * 检抽扫描lpn
     *
     * @param params
     * @param result
     * @return
     */
    public DataRow scanLpnFindCl(DataRow params, DataRow result) {
        // The scanned code arrives under scan_lpn_find_cl_code, not as an LPN, and both values
        // must pass the checkHelper check before any lookup.
        String orgCode = checkHelper.checkDataRowAndGetValue(params, "org_code", 3L, String.class);
        String lpnFindClCode = checkHelper.checkDataRowAndGetValue(params, "scan_lpn_find_cl_code", 3L, String.class);
        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", lpnFindClCode);
        // The resolved LPN is written back into params because the query below binds :lpn from
        // params.
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("lpn", lpn);

        // is_check_sample = y：扫描lpn到检抽单
        // 否则：整检复核或单核
        String subSql = "";
        // With is_check_sample = y, only orders with tspl_ctrl 1, tspl_stat not 2, cl_stat 1 or 2
        // and is_sts_qc 'n' match; otherwise only orders with is_audit 'n' and cl_stat not 0
        // match.
        if ("y".equals(params.getString("is_check_sample"))) {
            subSql = "and qc_cl.tspl_ctrl = 1 and qc_cl.tspl_stat != 2 and qc_cl.cl_stat in(1,2) and qc_cl.is_sts_qc = 'n'";
        } else {
            subSql = "and qc_cl.is_audit = 'n' and qc_cl.cl_stat != 0";
        }
        // The join is a left join on org_code and cl_code, but every subSql condition compares a
        // qc_cl column, so a line whose order row is missing yields nulls that fail those
        // conditions and drops out.
        String sql = "select qc_cl_lpn.cl_code from qc_cl_lpn \n" +
                "left join qc_cl on qc_cl_lpn.org_code = qc_cl.org_code and qc_cl_lpn.cl_code = qc_cl.cl_code \n" +
                "where qc_cl_lpn.lpn  = :lpn and qc_cl_lpn.org_code = :org_code\n" + subSql;
        DataTable dataTable = masterDaoHelper.select(sql, params);
        boolean tableEmpty = dataTable.isEmpty();
        // Exactly one match is required: none raises qc.msg.0095 with the LPN, and more than one
        // raises qc.msg.0096 listing every matching cl_code joined by commas, e.g. "C1,C2".
        BusinessAssertion.isFalse(tableEmpty, messageHelper.getAsFormat("qc.msg.0095", lpn));
        boolean sizeBool = dataTable.getRows().size() > 1;
        DataRow dataRow = dataTable.get(0);
        if (sizeBool) {
            String clCodeList = dataTable.stream().map(row -> row.getString("cl_code")).collect(Collectors.joining(","));
            throw new BusinessException(messageHelper.getAsFormat("qc.msg.0096", lpn, clCodeList));
        }
        // Only cl_code of the single matching row is returned, set into the row the caller
        // supplied.
        result.setString("cl_code", dataRow.getString("cl_code"));
        return result;
    }

    /**
     * 检抽空托光检单LPN明细
     *
     * @param params
     * @return
     */
    public DataRow selectAmpleLpnDetail(DataRow params) {
        DataRow result = DataRowImpl.create();
        // Returns only the order's lines with a positive tspl_qty; an order with none yields an
        // empty table, not an error.
        String sql = "select cl_code,lpn,tspl_qty,tspl_user,tspl_date from qc_cl_lpn where cl_code = :cl_code and org_code = :org_code and tspl_qty > 0";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        result.setObject("qccllpntable", dataTable);
        return result;
    }

    /**
     * 获取 要检抽样形数、待检抽样托数
     *
     * @param params
     */
    public void getSplSqty(DataRow params) {
        // The returned values are discarded, so these calls act only as checks; the queries bind
        // the same keys directly from params.
        checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkParamsAndGetValue(params, "cl_code", 3L, String.class);
        // max over the order's qc_cl_prj rows, with no rows mapped to 0, so spl_sqty is a number
        // even for an order without such rows.
        String sql = "select case when max(spl_sqty) is null then 0 else max(spl_sqty) end spl_sqty  from qc_cl_prj where cl_code = :cl_code and org_code = :org_code";
        DataRow dataRow = masterDaoHelper.selectOne(sql, params);
        // spl_sqty：要检抽样行数
        params.setObject("spl_sqty", dataRow.getObject("spl_sqty"));

        // 待检抽样数 = 要检抽样形数 - 已抽样行数
        String sqlLpn = "select case when sum(tspl_qty) is null then 0 else sum(tspl_qty) end tspl_qty_sum from qc_cl_lpn where org_code = :org_code and cl_code =:cl_code";
        DataRow clLpnRow = masterDaoHelper.selectOne(sqlLpn, params);
        // un_spl_qty is spl_sqty minus the summed tspl_qty, floored at zero: with spl_sqty 5, a
        // sum of 3 gives 2 and a sum of 7 gives 0.
        BigDecimal unSplQty = NumberUtils.subtract(dataRow.getNumeric("spl_sqty"), clLpnRow.getNumeric("tspl_qty_sum"));
        params.setObject("un_spl_qty", NumberUtils.less(unSplQty, BigDecimal.ZERO) ? BigDecimal.ZERO : unSplQty);

        // 待检抽样的托数 == 待检抽样std_qty - 已检抽样lpn数
        String lpnSql = "select count(1) as counta from qc_cl_lpn where org_code = :org_code and cl_code = :cl_code and tspl_qty >0\n";
        DataRow lpnCountRow = masterDaoHelper.selectOne(lpnSql, params);
        // tspl_std_qty is read from params and never set in this class. The count of lines with a
        // positive tspl_qty is subtracted and the result floored at zero, e.g. 4 minus 1 gives
        // tspl_qty_count 3.
        BigDecimal count = NumberUtils.subtract(params.getNumeric("tspl_std_qty"), lpnCountRow.getNumeric("counta"));
        params.setObject("tspl_qty_count", NumberUtils.less(count, BigDecimal.ZERO) ? BigDecimal.ZERO : count);
    }

    /**
     * 检抽抽样 - 检查lpn：检查到光检单明细表的抽样数量
     *
     * @param params
     */
    public void checkLpn(DataRow params) {
        // tspl_lpn holds the scanned code, which is resolved as in scanLpnFindCl and stored as lpn
        // so the queries below can bind it.
        String orgCode = checkHelper.checkParamsAndGetValue(params, "org_code", 3L, String.class);
        String tsplLpn = checkHelper.checkParamsAndGetValue(params, "tspl_lpn", 3L, String.class);
        String clCode = checkHelper.checkParamsAndGetValue(params, "cl_code", 3L, String.class);

        DataRow strategyDataRow = DataRowImpl.create();
        strategyDataRow.setString("org_code", orgCode);
        strategyDataRow.setString("lpn_qrcode", tsplLpn);
        String lpn = bsIdQrcodeService.getLpn(strategyDataRow);
        params.setString("lpn", lpn);

        // 先按托码查找明细，找不到再按外部码查找，均找不到则提示
        String sql = "select org_code,cl_code,seq,tspl_qty,init_lqty,lpn,tspl_user,tspl_date,\n" +
                "lpn_qty\n" +
                "from qc_cl_lpn\n" +
                "where lpn = :lpn and cl_code =:cl_code and org_code = :org_code";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        // The ext_lpn query runs only when the lpn match returns nothing, and both queries are
        // limited to the given order.
        if (dataTable.isEmpty()) {
            sql = "select org_code,cl_code,seq,tspl_qty,init_lqty,lpn,tspl_user,tspl_date,\n" +
                    "lpn_qty\n" +
                    "from qc_cl_lpn\n" +
                    "where ext_lpn =:lpn and cl_code =:cl_code and org_code = :org_code";
            dataTable = masterDaoHelper.select(sql, params);
        }
        // If neither column matches, qc.msg.0099 is raised with the resolved LPN and the order
        // code.
        BusinessAssertion.isFalse(dataTable.isEmpty(), messageHelper.getAsFormat("qc.msg.0099", lpn, clCode));
        // 检查返回结果是否只有一条数据，有多条时标记 is_list = y
        if (dataTable.size() > 1) {
            params.setObject("is_list", "y");
        } else {
            params.setObject("is_list", "n");
        }
        // The matched lines are stored in params for checkStepReload and insertDb, both of which
        // read only the first row.
        params.setObject("qccllpndatatable", dataTable);
    }


    /**
     * 检查抽样数量
     *
     * @param params
     */
    public void checkInputQty(DataRow params) {
        BigDecimal tsplQty = checkHelper.checkParamsAndGetValue(params, "tspl_qty", 3L, BigDecimal.class);

        // 1: 须大于0：验证 qty >0
        if (NumberUtils.lessEqual(tsplQty, BigDecimal.ZERO)) {
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.greater.zero",
                    messageHelper.get("column.tspl_qty") + messageHelper.get("common.colon") + NumberUtils.toStr(tsplQty)));
        }

        // 2: 小数位数超过限制
        if (tsplQty.scale() > ColumnDescDef.QTY.getPrecision()) {
            // scale counts digits after the point as written, so 1.50 has scale 2 although it
            // equals 1.5. This check throws SystemException, while the other two checks throw
            // BusinessException.
            throw new SystemException(messageHelper.getAsFormat("common.column.value.decimal.overflow",
                    messageHelper.getColumn("tspl_qty") + messageHelper.get("common.colon") + NumberUtils.toStr(tsplQty),
                    ColumnDescDef.QTY.getPrecision()));
        }

        // 3: 不得大于现存量，即 数量 <= qc_cl_lpn.lpn_qty
        BigDecimal qcClLpnLpnQty = params.getNumeric("qc_cl_lpn_lpn_qty");
        // qc_cl_lpn_lpn_qty is set by checkStepReload, so that method must run first. With lpn_qty
        // 10, an entry of 10 passes, 10.5 fails, and the message reports the range 0 to lpn_qty.
        boolean flag = NumberUtils.greater(tsplQty, BigDecimal.ZERO) && NumberUtils.lessEqual(tsplQty, qcClLpnLpnQty);
        if (!flag) {
            String mess = messageHelper.get("column.tspl_qty") + messageHelper.get("common.colon") + NumberUtils.toStr(tsplQty);
            // 验证区间是否正确
            throw new BusinessException(messageHelper.getAsFormat("common.column.value.range.error.2",
                    mess, BigDecimal.ZERO, qcClLpnLpnQty));
        }
    }

    /**
     * The order matters. getSplSqty reads org_code, cl_code and tspl_std_qty. checkLpn fills
     * qccllpndatatable, which checkStepReload then reads, and checkStepReload sets
     * qc_cl_lpn_lpn_qty before checkInputQty compares against it.
     */
    public void checkBeforeSave(DataRow params) {
        // 获取要检抽样数、待检抽样数、待检抽样托数
        getSplSqty(params);

        // 检抽抽样 - 检查lpn：检查到光检单明细表的抽样数量：qc_cl_lpn.tspl_qty
        checkLpn(params);

        // 检查是否需要重新加载 reload
        checkStepReload(params);

        // 检查抽样数量
        checkInputQty(params);
    }

    @MasterTransactional
    public void insertDb(DataRow params) {
        BigDecimal tsplQty = checkHelper.checkParamsAndGetValue(params, "tspl_qty", 3L, BigDecimal.class);
        DataTable qcClLpnDataTable = params.getObject("qccllpndatatable", DataTable.class);
        // Only the first matched line is written. Its org_code, cl_code and seq, plus its prior
        // tspl_qty, tspl_user and tspl_date, go in as old_ values, and the entered quantity is set
        // as the new tspl_qty.
        DataRow qcClLpnDataRow = qcClLpnDataTable.get(0);

        // 保存抽样lpn，并记录原始数据
        DataRow dataRow = DataRowImpl.create();
        dataRow.setObject("old_org_code", qcClLpnDataRow.getObject("org_code"));
        dataRow.setObject("old_cl_code", qcClLpnDataRow.getObject("cl_code"));
        dataRow.setObject("old_seq", qcClLpnDataRow.getObject("seq"));
        dataRow.setObject("old_tspl_qty", qcClLpnDataRow.getObject("tspl_qty"));
        dataRow.setObject("old_tspl_user", qcClLpnDataRow.getObject("tspl_user"));
        dataRow.setObject("old_tspl_date", qcClLpnDataRow.getObject("tspl_date"));
        dataRow.setObject("tspl_qty", tsplQty);
        // tspl_user comes from the current request's user, and tspl_date comes from the database
        // server clock, not the application host.
        dataRow.setObject("tspl_user", requestHelper.getUser().getUserCode());
        dataRow.setObject("tspl_date", masterDaoHelper.getServerDateTime());
        masterDaoHelper.updateTable("qc_cl_lpn", dataRow);

        // 更新光检单的抽样状态
        DataRow qcClDataRow = DataRowImpl.create();
        qcClDataRow.setString("org_code", params.getString("org_code"));
        qcClDataRow.setString("cl_code", params.getString("cl_code"));
        qcClDataRow.setString("model_code", "qc_cl");
        qcClDataRow.setLong("check_type", 1L);
        // 检查光检单
        DataRow qcClCheckData = checkHelper.checkData(qcClDataRow);

        // checkData supplies the order's current key and tspl_stat, which are passed as the old_
        // values of the qc_cl update.
        DataRow updateQcClRow = DataRowImpl.create();
        updateQcClRow.setObject("old_org_code", qcClCheckData.getObject("org_code"));
        updateQcClRow.setObject("old_cl_code", qcClCheckData.getObject("cl_code"));
        updateQcClRow.setObject("old_tspl_stat", qcClCheckData.getObject("tspl_stat"));

        // 已抽样完成：已抽样数量 >= 要检抽样形数 且 已抽样lpn数量 >= 要检抽样lpn数
        String sql = "select count(1) as counta,case when sum(tspl_qty) is null then 0 else sum(tspl_qty) end suma from qc_cl_lpn where org_code = :org_code and cl_code = :cl_code and tspl_qty > 0\n";
        // Queried after the line update above, counting and summing only lines with a positive
        // tspl_qty.
        DataRow sumRow = masterDaoHelper.selectOne(sql, params);
        BigDecimal countA = sumRow.getNumeric("counta");
        BigDecimal sumA = sumRow.getNumeric("suma");

        BigDecimal splSqty = params.getNumeric("spl_sqty");
        boolean tsplStdQtyBool = NumberUtils.greaterEqual(sumA, splSqty) && NumberUtils.greaterEqual(countA, params.getNumeric("tspl_std_qty"));
        // tspl_stat becomes 2 when the summed quantity reaches spl_sqty and the line count reaches
        // tspl_std_qty, 1 if any quantity is sampled, and 0 otherwise. With spl_sqty 5 and
        // tspl_std_qty 2, a sum of 6 over one line gives 1, and a sum of 6 over two lines gives 2.
        updateQcClRow.setObject("tspl_stat", tsplStdQtyBool ? 2 : NumberUtils.greater(sumA, BigDecimal.ZERO) ? 1 : 0);

        masterDaoHelper.updateTable("qc_cl", updateQcClRow);
        // 设置抽样状态以供逻辑流判断
        params.setObject("isTspled", updateQcClRow.getInt("tspl_stat") == 2 ? "y" : "n");

        // 更新后的待检抽样数量、待检抽样托数
        getSplSqty(params);
    }

    /**
     * 检查是否显示明细
     *
     * @param params
     */
    public void checkStepReload(DataRow params) {
        // 根据检查返回的明细数据，确定是否需要重新加载
        DataTable dataTable = params.getObject("qccllpndatatable", DataTable.class);
        // Only the first row is used, so when several lines match (is_list = y) all values come
        // from that row. lpn and tspl_lpn are both replaced by that line's lpn, so a match found
        // through ext_lpn overwrites the resolved code.
        DataRow dataRow = dataTable.get(0);
        BigDecimal tsplQty = dataRow.getNumeric("tspl_qty");
        params.setObject("qc_cl_lpn_tspl_qty", tsplQty);
        params.setObject("qc_cl_lpn_lpn_qty", dataRow.getNumeric("lpn_qty"));
        params.setObject("lpn", dataRow.getString("lpn"));
        params.setObject("tspl_lpn", dataRow.getString("lpn"));

        // reload is n when the line already has a positive tspl_qty, and y when it is zero or
        // below.
        if (tsplQty.compareTo(BigDecimal.ZERO) > 0) {
            params.setString("reload", "n");
        } else {
            params.setString("reload", "y");
        }
    }

    /**
     * 自动刷新
     *
     * @param params
     */
    public DataRow selectQcClLpnTable(DataRow params) {
        // Runs the same two-step lookup as checkLpn, but binds lpn from params as given, without
        // resolving a scanned code, and returns the table in a new row rather than writing it into
        // params.
        DataRow result = DataRowImpl.create();
        // 先按托码查找明细，找不到再按外部码查找，均找不到则提示
        String sql = "select org_code,cl_code,seq,tspl_qty,init_lqty,lpn,tspl_user,tspl_date,lpn_qty\n" +
                "from qc_cl_lpn\n" +
                "where lpn = :lpn and cl_code =:cl_code and org_code = :org_code";
        DataTable dataTable = masterDaoHelper.select(sql, params);
        if (dataTable.isEmpty()) {
            sql = "select org_code,cl_code,seq,tspl_qty,init_lqty,lpn,tspl_user,tspl_date,lpn_qty\n" +
                    "from qc_cl_lpn\n" +
                    "where ext_lpn =:lpn and cl_code =:cl_code and org_code = :org_code";
            dataTable = masterDaoHelper.select(sql, params);
        }
        BusinessAssertion.isFalse(dataTable.isEmpty(), messageHelper.getAsFormat("qc.msg.0099", params.getString("lpn"),
                params.getString("cl_code")));
        result.setObject("qccllpndatatable", dataTable);
        return result;
    }

    /**
     * Checks org_code and cl_code with checkDataRowAndGetValue, the helper scanLpnFindCl uses,
     * rather than checkParamsAndGetValue, and discards both values.
     */
    public void checkParams(DataRow params) {
        checkHelper.checkDataRowAndGetValue(params, "org_code", 3L, String.class);
        checkHelper.checkDataRowAndGetValue(params, "cl_code", 3L, String.class);
    }
}
