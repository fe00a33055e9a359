package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class BsQueueCommonService extends BaseService {
    @Autowired
    private BsOrgPrmService bsOrgPrmService;

    @Autowired
    private BsPhasePrmService bsPhasePrmService;

    @Autowired
    private BsService bsService;

    /**
     * 根据参数，获得bs服务的队列单据
     *
     * @param queueRow 队列参数
     * @return 实际单据
     */
    private List<DataRow> getMtrlOrComplexMtrlQueueResult(DataRow params, DataRow queueRow) {
        List<DataRow> resultList = new ArrayList<>();

        // The queue row may leave out org_code; it is then taken from the main params before being
        // checked.
        if (queueRow.notExistsOrIsNull("org_code")) {
            queueRow.setObject("org_code", params.getString("org_code"));
        }
        String orgCode = (String) checkHelper.checkParamsAndGetValue(queueRow, "org_code",
                3L, String.class);

        String mtrlCode = (String) checkHelper.checkParamsAndGetValue(queueRow, "mtrl_code", 3L, String.class);

        BigDecimal quantity = (BigDecimal) checkHelper.checkParamsAndGetValue(queueRow, "quantity", 3L,
                BigDecimal.class);

        checkHelper.checkParams(queueRow, "trx_type", 3L);
        checkHelper.checkParams(queueRow, "opt_src_type", 5L);

        String userCode = requestHelper.getUser().getUserCode();
        Date curDate = masterDaoHelper.getServerDateTime();

        if (queueRow.notExistsOrIsNull("trx_date")) {
            queueRow.setObject("trx_date", curDate);
        }
        if (queueRow.notExistsOrIsEmpty("trx_by")) {
            queueRow.setObject("trx_by", userCode);
        }
        if (queueRow.notExistsOrIsEmpty("trx_post")) {
            queueRow.setObject("trx_post", "n");
        }
        if (queueRow.notExistsOrIsNull("post_num")) {
            queueRow.setObject("post_num", 0);
        }
        if (queueRow.notExistsOrIsEmpty("is_del")) {
            queueRow.setObject("is_del", "n");
        }
        if (queueRow.notExistsOrIsNull("o_inf_type")) {
            queueRow.setObject("o_inf_type", 1);
        }
        if (queueRow.notExistsOrIsNull("ref_trx_seq")) {
            queueRow.setObject("ref_trx_seq", 0);
        }
        if (queueRow.notExistsOrIsNull("merge_qty")) {
            queueRow.setObject("merge_qty", 0);
        }
        if (queueRow.existsAndNotEmpty("mo_code")) {
            queueRow.setObject("mn_code", null);
            queueRow.setObject("pmn_code", null);
        }
        // Runs after the mo_code check, so when both mo_code and pmn_code are given, pmn_code has
        // already been cleared and mo_code wins. Swapping these two blocks would reverse that
        // precedence.
        if (queueRow.existsAndNotEmpty("pmn_code")) {
            queueRow.setObject("mo_code", null);
            queueRow.setObject("mn_code", null);
        }

        // 该物料编号是否虚拟套组
        DataRow selParams = new DataRowImpl();
        selParams.setString("org_code", queueRow.getString("org_code"));
        selParams.setString("complex_mtrl_code", queueRow.getString("mtrl_code"));
        // An empty result means mtrl_code is not a complex material, and the row is queued as is.
        DataTable complexDataTable = getComplexMtrlRows(params, selParams);
        // 不是虚拟套组
        if (complexDataTable.isEmpty()) {
            // Defaults only fill in missing values; caller-supplied queue_inc, trx_code and
            // trx_seq are kept for a plain material.
            if (queueRow.notExistsOrIsEmpty("queue_inc")) {
                queueRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            }
            if (queueRow.notExistsOrIsEmpty("trx_code")) {
                queueRow.setObject("trx_code", getMtrlTrxCode(params, mtrlCode, orgCode));
            }
            if (queueRow.notExistsOrIsNull("trx_seq")) {
                queueRow.setObject("trx_seq", getMtrlTrxSeq(params, mtrlCode));
            }

            resultList.add(queueRow);
            setMtrlTranTrxCode(params, queueRow.getString("mtrl_code"), queueRow.getString("trx_code"));
            setMtrlTranTrxSeq(params, queueRow.getString("mtrl_code"), queueRow.getLong("trx_seq"));

            return resultList;
        }

        // 是虚拟套组
        for (DataRow row : complexDataTable.getRows()) {
            DataRow newQueueRow = DataRowImpl.create();
            newQueueRow.addAll(queueRow);

            String curMtrlCode = row.getString("mtrl_code");
            newQueueRow.setObject("mtrl_code", curMtrlCode);
            newQueueRow.setObject("queue_inc", masterDaoHelper.getSequenceValue("queue_inc"));
            newQueueRow.setObject("trx_code", getMtrlTrxCode(params, curMtrlCode, orgCode));
            newQueueRow.setObject("trx_seq", getMtrlTrxSeq(params, curMtrlCode));

            // Child quantity is the parent quantity times the child's board_qty, e.g. 5 × 2 = 10.
            BigDecimal boardQty = row.getNumeric("board_qty");
            newQueueRow.setObject("quantity", NumberUtils.multiply(quantity, boardQty));

            // These records are keyed by the parent's mtrl_code, not the child's, so each loop
            // pass writes under the same material code.
            setMtrlTranTrxCode(params, queueRow.getString("mtrl_code"), newQueueRow.getString("trx_code"));
            setMtrlTranTrxSeq(params, queueRow.getString("mtrl_code"), newQueueRow.getLong("trx_seq"));

            resultList.add(newQueueRow);
        }

        return resultList;
    }

    /**
     * 新增物料交易
     *
     * <p>
     * <b>Entity Type:</b> bs_mtrl_tran
     * </p>
     *
     * @param insertRow 新增参数
     */
    public void insertBsMtrlTranDto(DataRow insertRow) {
        String orgCode = (String) checkHelper.checkParamsAndGetValue(insertRow, "org_code",
                3L, String.class);

        String mtrlCode = (String) checkHelper.checkParamsAndGetValue(insertRow, "mtrl_code", 3L, String.class);

        String userCode = requestHelper.getUser().getUserCode();
        Date curDate = masterDaoHelper.getServerDateTime();

        // insertRow also serves as the cache holder for trx_code and trx_seq, so each call with a
        // fresh row starts the sequence at 1 for its material.
        if (insertRow.notExistsOrIsEmpty("tran_inc")) {
            insertRow.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        }
        // A null check, not an empty check: an empty trx_code supplied here is kept, whereas the
        // queue path regenerates an empty one.
        if (insertRow.notExistsOrIsNull("trx_code")) {
            insertRow.setObject("trx_code", getMtrlTrxCode(insertRow, mtrlCode, orgCode));
        }
        if (insertRow.notExistsOrIsNull("trx_seq")) {
            insertRow.setObject("trx_seq", getMtrlTrxSeq(insertRow, mtrlCode));
        }
        if (insertRow.notExistsOrIsNull("trx_date")) {
            insertRow.setObject("trx_date", curDate);
        }
        if (insertRow.notExistsOrIsEmpty("trx_by")) {
            insertRow.setObject("trx_by", userCode);
        }
        if (insertRow.notExistsOrIsNull("ref_trx_seq")) {
            insertRow.setObject("ref_trx_seq", 0);
        }
        if (insertRow.notExistsOrIsNull("is_vmtran")) {
            insertRow.setObject("is_vmtran", "n");
        }
        if (insertRow.existsAndNotEmpty("mo_code")) {
            insertRow.setObject("mn_code", null);
            insertRow.setObject("pmn_code", null);
        }
        if (insertRow.existsAndNotEmpty("pmn_code")) {
            insertRow.setObject("mo_code", null);
            insertRow.setObject("mn_code", null);
        }

        masterDaoHelper.insertTable("bs_mtrl_tran", insertRow);
    }

    /**
     * 获取虚拟套组资料
     *
     * @param params    参数
     * @param selParams 查询参数
     */
    private DataTable getComplexMtrlRows(final DataRow params, DataRow selParams) {
        if (params.notExists("complex_mtrl_table")) {
            params.setObject("complex_mtrl_table", CaseSensitiveDataRowImpl.create());
        }
        DataRow complexMtrlTableRow = (DataRow) params.getObject("complex_mtrl_table", DataRow.class);
        // The cache key holds only the complex material code, not org_code. Empty results are
        // cached too, so a code that is not a complex material is queried only once per params
        // object.
        String key = "complex_mtrl_" + selParams.getString("complex_mtrl_code");
        if (complexMtrlTableRow.exists(key)) {
            return (DataTable) complexMtrlTableRow.getObject(key, DataTable.class);
        }
        DataTable dataTable = bsService.getComplexMtrlRows(selParams);
        complexMtrlTableRow.setObject(key, dataTable);
        // Also records a reverse mapping from each child code to its complex code, which
        // getComplexMtrlCode(params, mtrlCode) reads back.
        dataTable
                .forEach(row -> complexMtrlTableRow.setString("complex_mo_code_" + row.getString("mtrl_code"), selParams.getString("complex_mtrl_code")));
        return dataTable;
    }

    /**
     * 获取虚拟套组
     *
     * @param params  参数
     * @param mtrlCode 件号
     */
    private String getComplexMtrlCode(DataRow params, String mtrlCode) {
        if (params.notExists("complex_mtrl_table")) {
            params.setObject("complex_mtrl_table", CaseSensitiveDataRowImpl.create());
        }
        DataRow complexMtrlTableRow = (DataRow) params.getObject("complex_mtrl_table", DataRow.class);
        return DataRowUtils.getStringOrDef(complexMtrlTableRow, "complex_mo_code_" + mtrlCode, "");
    }

    /**
     * 获取虚拟套组
     *
     * @param params 参数
     */
    private String getComplexMtrlCode(DataRow params) {
        return DataRowUtils.getStringOrDef(params, "complex_mtrl_code", "");
    }

    /**
     * 获取虚拟套组工单
     *
     * @param params 参数
     */
    private String getComplexMoCode(DataRow params) {
        return DataRowUtils.getStringOrDef(params, "complex_mo_code", "");
    }

    /**
     * 根据参数，是否获得bs服务的虚拟套组bom
     *
     * @param mtrlCode 需要判断是否虚拟套组的件号编号
     * @param orgCode  (optional)组织编号
     * @return [true | false]是否虚拟套组
     */
    private boolean isComplexMtrl(DataRow params, String mtrlCode, String orgCode) {
        DataRow selParams = new DataRowImpl();
        selParams.setString("org_code", orgCode);
        selParams.setString("complex_mtrl_code", mtrlCode);
        DataTable complexDataTable = getComplexMtrlRows(params, selParams);
        if (complexDataTable.isEmpty()) {
            return false;
        }
        return true;
    }

    /**
     * 获取虚拟套组表
     *
     * @param params 参数
     */
    private DataTable getComplexTable(DataRow params) {
        if (hasComplexMtrlCode(params)) {
            DataRow selParams = new DataRowImpl();
            selParams.setString("org_code", params.getString("org_code"));
            selParams.setString("complex_mtrl_code", params.getString("complex_mtrl_code"));
            return getComplexMtrlRows(params, selParams);
        }

        // Returns an empty table when params holds no complex material code.
        return new DataTable();
    }

    /**
     * 是否虚拟套组
     *
     * @param params 参数
     */
    private boolean isComplexMtrl(DataRow params) {
        return params.existsAndNotEmpty("complex_mtrl_code");
    }

    /**
     * 是否存在交易关联单号
     *
     * @param params  主表参数
     * @param mtrlCode 件号
     */
    private boolean isExistsRefTrxCode(DataRow params, String mtrlCode) {
        DataRow mtrlTrxRow = getMtrlTrxRow(params);
        return mtrlTrxRow.existsAndNotEmpty("ref_trx_code_" + mtrlCode);
    }

    /**
     * 获取关联交易单号
     *
     * @param params  主表参数
     * @param mtrlCode 件号
     */
    private String getRefTrxCode(DataRow params, String mtrlCode) {
        DataRow mtrlTrxRow = getMtrlTrxRow(params);
        // Returns null both when the entry is absent and when it is empty.
        if (mtrlTrxRow.existsAndNotEmpty("ref_trx_code_" + mtrlCode)) {
            return mtrlTrxRow.getString("ref_trx_code_" + mtrlCode);
        }
        return null;
    }

    /**
     * 设置关联交易单号
     *
     * @param params      主表参数
     * @param mtrlCode    件号
     * @param refTrxCode 关联交易单号
     */
    private void setRefTrxCode(DataRow params, String mtrlCode, String refTrxCode) {
        DataRow mtrlTrxRow = getMtrlTrxRow(params);
        mtrlTrxRow.setString("ref_trx_code_" + mtrlCode, refTrxCode);
    }

    /**
     * 获取该物料交易单号
     *
     * @param params  主表参数
     * @param mtrlCode 件号
     * @param orgCode 组织编号
     */
    private String getMtrlTrxCode(DataRow params, String mtrlCode, String orgCode) {
        // All rows for the same material that share one params object reuse the single trx_code
        // generated on the first call.
        DataRow mtrlTrxRow = getMtrlTrxRow(params);
        if (mtrlTrxRow.existsAndNotEmpty("trx_code_" + mtrlCode)) {
            return mtrlTrxRow.getString("trx_code_" + mtrlCode);
        }
        DataRow codeParams = new DataRowImpl();
        // A blank orgCode falls back to the org_code held in mtrl_trx_row, then to an empty
        // string.
        codeParams.setString("org_code",
                StringUtils.isBlank(orgCode) ? DataRowUtils.getStringOrDef(mtrlTrxRow, "org_code", "") : orgCode);
        codeParams.setString("dn_rule_code", "BS_TRX_CODE");
        String trxCode = bsService.createCode(codeParams);
        mtrlTrxRow.setString("trx_code_" + mtrlCode, trxCode);
        return trxCode;
    }

    /**
     * 设置该物料交易单号
     *
     * @param params  主表参数
     * @param mtrlCode 件号
     * @param trxCode 交易单号
     */
    private void setMtrlTrxCode(DataRow params, String mtrlCode, String trxCode) {
        DataRow mtrlTrxRow = getMtrlTrxRow(params);
        mtrlTrxRow.setString("trx_code_" + mtrlCode, trxCode);
    }

    /**
     * 获取mtrlTrxRow
     */
    private DataRow getMtrlTrxRow(DataRow params) {
        if (params.notExists("mtrl_trx_row")) {
            params.setObject("mtrl_trx_row", CaseSensitiveDataRowImpl.create());
        }
        return (DataRow) params.getObject("mtrl_trx_row", DataRow.class);
    }

    /**
     * 获取该物料单据顺序
     *
     * @param params  主表参数
     * @param mtrlCode 件号
     */
    private long getMtrlTrxSeq(DataRow params, String mtrlCode) {
        // Sequence numbers are per material within one params object: the first call stores 2 and
        // returns 1, and later calls return the stored value and bump it, so three calls for the
        // same code give 1, 2 and 3.
        DataRow mtrlTrxRow = getMtrlTrxRow(params);
        if (mtrlTrxRow.existsAndNotEmpty("trx_seq_" + mtrlCode)) {
            long trxSeq = mtrlTrxRow.getLong("trx_seq_" + mtrlCode);
            mtrlTrxRow.setLong("trx_seq_" + mtrlCode, trxSeq + 1L);
            return trxSeq;
        }
        mtrlTrxRow.setLong("trx_seq_" + mtrlCode, 2L);
        return 1L;
    }

    /**
     * 判断两个的件号、SKU、ERP批号是否一致
     *
     * @param oneParams 件号、SKU、ERP批号的参数键值
     * @param twoParams 件号、SKU、ERP批号的参数键值
     */
    private boolean isExistsDataSameOfKeyFromMtrlAndSkuAndErpLotno(DataRow oneParams, DataRow twoParams) {
        return BsUtils.getKey(oneParams, new String[]{"mtrl_code", "sku_code", "erp_lotno"})
                .equals(
                        BsUtils.getKey(twoParams, new String[]{"mtrl_code", "sku_code", "erp_lotno"}));
    }

    /**
     * 判断两个的件号、SKU、ERP批号是否一致
     *
     * @param oneParams     件号、SKU、ERP批号的参数键值
     * @param twoParams     件号、SKU、ERP批号的参数键值
     * @param childMtrlCode 虚拟套组子件号
     */
    private boolean isExistsDataSameOfKeyFromMtrlAndSkuAndErpLotno(DataRow oneParams, DataRow twoParams,
                                                                   String childMtrlCode) {
        // Compares oneParams with twoParams after replacing the material code by the child code,
        // keeping twoParams' sku_code and erp_lotno.
        DataRow compareRow = DataRowImpl.create();
        compareRow.setString("mtrl_code", childMtrlCode);
        compareRow.setString("sku_code", twoParams.getString("sku_code"));
        compareRow.setString("erp_lotno", twoParams.getString("erp_lotno"));
        return BsUtils.getKey(oneParams, new String[]{"mtrl_code", "sku_code", "erp_lotno"})
                .equals(
                        BsUtils.getKey(compareRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"}));
    }

    /**
     * 获取新的总数量
     *
     * @param params   主表参数
     * @param dsChange 变更行
     */
    private BigDecimal getNewMnQty(DataRow params, DataRow dsChange) {
        return isCalcOverRangeByNnQty(params) ? dsChange.getNumeric("nn_qty") : dsChange.getNumeric("tn_qty");
    }

    /**
     * 获取旧总数量
     *
     * @param params   主表参数
     * @param dsChange 变更行
     */
    private BigDecimal getOldMnQty(DataRow params, DataRow dsChange) {
        // Old total is the new total minus the change, e.g. 10 - 3 = 7. Both values come from the
        // nn columns or both from the tn columns, depending on wmsp0032.
        return NumberUtils.subtract(getNewMnQty(params, dsChange), getDiffQty(params, dsChange));
    }

    /**
     * 获取差量
     *
     * @param params   主表参数
     * @param dsChange 变更行
     */
    private BigDecimal getDiffQty(DataRow params, DataRow dsChange) {
        return isCalcOverRangeByNnQty(params) ? dsChange.getNumeric("nn_qty_diff")
                : dsChange.getNumeric("tn_qty_diff");
    }

    /**
     * 设置差量
     *
     * @param params   主表参数
     * @param dsChange 变更行
     */
    private void setDiffQty(DataRow params, DataRow dsChange, BigDecimal diffQty) {
        if (isCalcOverRangeByNnQty(params)) {
            dsChange.setNumeric("nn_qty_diff", diffQty);
        } else {
            dsChange.setNumeric("tn_qty_diff", diffQty);
        }
    }

    /**
     * 查询物料操作次数
     *
     * @param params      主表参数
     * @param mtrlCodeList 件号编号列表
     */
    private void selectAllMtrlOptFgOptTimes(DataRow params, List<String> mtrlCodeList) {
        DataRow checkParams = DataRowImpl.create();

        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mo_code", params.getString("mo_code"));
        checkParams.setObject("mtrl_code_list", mtrlCodeList);

        // mo_code is matched against the ref_code column.
        String sql = "select mtrl_code,opt_times from bs_mtrl_opt_fg" +
                " where org_code=:org_code and ref_code=:mo_code and mtrl_code in (:mtrl_code_list)";

        DataTable dataTable = masterDaoHelper.select(sql, checkParams);

        // Replaces any earlier opt_times_row. Materials without a bs_mtrl_opt_fg row are left out
        // and start counting from 0.
        DataRow optTimesRow = CaseSensitiveDataRowImpl.create();

        dataTable.forEach(row -> optTimesRow.setLong(row.getString("mtrl_code"), row.getLong("opt_times")));

        params.setObject("opt_times_row", optTimesRow);
    }

    /**
     * 获取物料操作次数并累加
     *
     * @param params  主表参数
     * @param mtrlCode 件号编号
     */
    private Long getMtrlOptFgOptTimes(DataRow params, String mtrlCode) {
        // Expects selectAllMtrlOptFgOptTimes to have put opt_times_row into params first. Returns
        // the count before it is raised, so a stored 4 returns 4 and leaves 5; a material with no
        // stored count returns 0 and leaves 1.
        DataRow optTimesRow = (DataRow) params.getObject("opt_times_row", DataRow.class);

        if (optTimesRow.notExistsOrIsEmpty(mtrlCode)) {
            optTimesRow.setLong(mtrlCode, 0L);
        }
        optTimesRow.setLong(mtrlCode, optTimesRow.getLong(mtrlCode) + 1L);

        return optTimesRow.getLong(mtrlCode) - 1L;
    }

    /**
     * 设置最后一行
     *
     * @param params  主表参数
     * @param mtrlCode 件号
     */
    private void setLastRow(DataRow params, String mtrlCode, DataRow row) {
        DataRow lastRowObj = getLastRowObj(params);
        lastRowObj.setObject("last_row_" + mtrlCode, row);
    }

    /**
     * 获取最后一行
     *
     * @param params  主表参数
     * @param mtrlCode 件号
     */
    private DataRow getLastRow(DataRow params, String mtrlCode) {
        DataRow lastRowObj = getLastRowObj(params);
        // When nothing is stored, this returns a new empty row that is not saved, so changes to it
        // are lost unless setLastRow is called.
        return lastRowObj.exists("last_row_" + mtrlCode)
                ? (DataRow) lastRowObj.getObject("last_row_" + mtrlCode, DataRow.class) : DataRowImpl.create();
    }

    /**
     * 获取lastRowObj
     */
    private DataRow getLastRowObj(DataRow params) {
        if (params.notExists("last_row_obj")) {
            params.setObject("last_row_obj", CaseSensitiveDataRowImpl.create());
        }
        return (DataRow) params.getObject("last_row_obj", DataRow.class);
    }

    /**
     * 是否存在最后一行
     *
     * @param params  主表参数
     * @param mtrlCode 件号
     */
    private boolean isExistsLastRow(DataRow params, String mtrlCode) {
        DataRow lastRowObj = getLastRowObj(params);
        return lastRowObj.exists("last_row_" + mtrlCode);
    }

    /**
     * 添加数量到row中
     */
    private void addQtyToRow(DataRow row, String key, BigDecimal qty) {
        row.setNumeric(key, NumberUtils.add(getNumberOrDefaultZero(row, key), qty));
        // A missing value counts as zero. Only bl_qtys, bl_oqty and vm_qty are clamped at zero,
        // e.g. 2 + (-5) gives 0 for these but -3 for any other key.
        if (Arrays.asList("bl_qtys", "bl_oqty", "vm_qty").contains(key)
                && NumberUtils.less(row.getNumeric(key), BigDecimal.ZERO)) {
            row.setNumeric(key, BigDecimal.ZERO);
        }
    }

    private String getKey(DataRow row, String[] keys) {
        return getKey(row, keys, "");
    }

    private String getKey(DataRow row, String[] keys, String prefix) {
        return prefix + BsUtils.getKey(row, keys);
    }

    private static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }

    public int getBsPrmVmStoreOverTradeModeStrategy(DataRow params, String orgCode) {
        String key = "bsp158";
        String bsPrmCode = "bsp158";
        return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
    }

    public int getBsPrmAllotTradeModelStrategy(DataRow params, String orgCode) {
        String key = "bsp082";
        String bsPrmCode = "bsp082";
        return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
    }

    public int getBsPrmMtrlTrxModelStrategy(DataRow params, String orgCode) {
        String key = "bsp060";
        String bsPrmCode = "bsp060";
        return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
    }

    private int getBsPrmBaseStartegyInt(DataRow params, String orgCode, String key, String bsPrmCode,
                                        boolean notEmpty) {
        // Once the value is cached in params under key, later calls return it and ignore the
        // orgCode argument.
        if (params.exists(key)) {
            return params.getInt(key);
        }

        if (StringUtils.isBlank(orgCode)) {
            orgCode = params.getString("org_code");
        }

        int value = bsOrgPrmService.getInt(orgCode, bsPrmCode, notEmpty);
        params.setInt(key, value);
        return value;
    }

    private Boolean isCalcOverRangeByNnQty(DataRow params) {
        int compareValue = 1;
        String wmsp0032 = getPhasePrmCalcOverRangeByNnQtyStrategy(params, null, null);
        // True when the wmsp0032 value includes 1, as decided by BsUtils.includeElement.
        if (BsUtils.includeElement(wmsp0032, compareValue)) {
            return true;
        }
        return false;
    }

    private String getPhasePrmCalcOverRangeByNnQtyStrategy(DataRow params, String orgCode, String phaseCode) {
        String key = "wmsp0032";
        String phasePrmCode = "wmsp0032";
        return getPhasePrmBaseStartegyString(params, orgCode, phaseCode, key, phasePrmCode, false);
    }

    private String getPhasePrmBaseStartegyString(DataRow params, String orgCode, String phaseCode, String key,
                                                 String phasePrmCode, boolean notEmpty) {
        // As with the integer lookups, the cached params value takes precedence over the orgCode
        // and phaseCode arguments.
        if (params.exists(key)) {
            return params.getString(key);
        }

        if (StringUtils.isBlank(orgCode)) {
            orgCode = params.getString("org_code");
        }

        if (StringUtils.isBlank(phaseCode)) {
            phaseCode = params.getString("phase_code");
        }

        // notEmpty is false for wmsp0032, so this value may come back empty.
        String value = bsPhasePrmService.getString(orgCode, phaseCode, phasePrmCode, notEmpty);
        params.setString(key, value);
        return value;
    }

    private Boolean isPointMtrlNeed(DataRow params) {
        int bsp0001 = getPhasePrmPointMtrlNeedStrategy(params, null, null);
        // Point material is needed only when bsp0001 is 0.
        if (0 == bsp0001) {
            return true;
        }
        return false;
    }

    private int getPhasePrmPointMtrlNeedStrategy(DataRow params, String orgCode, String phaseCode) {
        String key = "bsp0001";
        String phasePrmCode = "bsp0001";
        return getPhasePrmBaseStartegyInt(params, orgCode, phaseCode, key, phasePrmCode, true);
    }

    private int getPhasePrmBaseStartegyInt(DataRow params, String orgCode, String phaseCode, String key,
                                           String phasePrmCode, boolean notEmpty) {
        if (params.exists(key)) {
            // Read as a string and parsed, so a value the caller put in params as text is accepted
            // too. Non-numeric text throws NumberFormatException.
            return Integer.parseInt(params.getString(key));
        }

        if (StringUtils.isBlank(orgCode)) {
            orgCode = params.getString("org_code");
        }

        if (StringUtils.isBlank(phaseCode)) {
            phaseCode = params.getString("phase_code");
        }

        int value = bsPhasePrmService.getInt(orgCode, phaseCode, phasePrmCode, notEmpty);
        params.setInt(key, value);
        return value;
    }
}
