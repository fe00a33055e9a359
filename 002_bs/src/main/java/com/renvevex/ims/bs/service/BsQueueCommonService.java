/*
 * Recomputes queue rows, virtual-stock rows and combined-pool quantities after a work order's
 * material demand changes; bsRefreshQueue is the only entry point. It validates the request,
 * caches work-order rows, turns every change row's difference into diff_qty, and sums them into
 * total_diff_qty. It then finds the issuing store and calls refreshQueue. refreshQueue picks a
 * point-material or main-code path, and inside it a single-order or multi-order, increase or
 * decrease, plain or complex-material routine. These routines read bs_mn_lpn, bs_mn_mtrl,
 * bs_vm_stock and bs_cmb_mnpool, allocate quantities row by row, then write bs_queue,
 * bs_mtrl_tran, bs_vm_stock and bs_cmb_mnpool. Shared state (cached tables, code and sequence
 * caches, running totals, the pending queue_list) lives as keys on the params DataRow, so helpers
 * must run in the order their callers use.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.GrantHelper;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.apache.commons.lang3.StringUtils;
import java.util.Comparator;
import java.util.Arrays;
import java.util.Date;

/**
 * Uses checkHelper, masterDaoHelper, uuidHelper and requestHelper without declaring them, so by
 * Java's rules they come from BaseService. Every private method takes the same params row, reads
 * keys that earlier steps have set on it and adds keys of its own, so one params row must not be
 * shared between two concurrent requests.
 */
public class BsQueueCommonService extends BaseService {

  /** 当前类日志对象 */
  private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Used only to ask whether WMS is enabled; when it is not, bsRefreshQueue logs and returns
     * without touching any table.
     */
    @Autowired
    private GrantHelper grantHelper;
    /**
     * Source of the organisation-level integer parameters such as bsp082; getBsPrmBaseStartegyInt
     * calls it at most once per key and caches the answer on params.
     */
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    /**
     * Source of the phase-level parameters wmsp0032 and bsp0001; both are looked up with the
     * phase_code that bsRefreshQueue copies from the work-order row.
     */
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    /**
     * Supplies the complex-material rows (via getComplexMtrlRows) and creates new transaction
     * codes under the BS_TRX_CODE rule (via getMtrlTrxCode).
     */
    @Autowired
    private BsService bsService;

    /**
     * Names of the per-row movement quantities set on bs_cmb_mnpool rows during allocation; the
     * methods below write the same names as string literals, so a rename has to touch both.
     */
    private static final String BACK_TO_OUT_STORE_QTY = "back_to_out_store_qty";
    private static final String BACK_TO_VM_STORE_QTY = "back_to_vm_store_qty";
    private static final String OUT_STORE_MP_TO_MO_QTY = "out_store_mp_to_mo_qty";
    private static final String VM_STORE_MP_TO_MO_QTY = "vm_store_mp_to_mo_qty";
    private static final String ALLOT_OUT_QTY = "allot_out_qty";
    private static final String ALLOT_BACK_QTY = "allot_back_qty";
    private static final String COMMON_BACK_QTY = "common_back_qty";
    private static final String MP_OUT_QTY = "mp_out_qty";

    /**
     * Returns the result row, which stays empty on every normal path; all real effects are table
     * writes. A request that gets past the WMS gate and finds issue records always ends in
     * refreshQueue, which records the try count per material in bs_mtrl_opt_fg.
     */
    @MasterTransactional
    public DataRow bsRefreshQueue(DataRow inParams) {
        logger.debug("bsRefreshQueue 参数：{}", CoreUtils.objectToJson(inParams));
        DataRow result = DataRowImpl.create();
        // The four a-prefixed inputs must be present; the level argument 3L is passed through to
        // checkHelper unchanged.
        checkHelper.checkParams(inParams, new String[] {"aorg_code", "amo_code", "amtrl_code", "ds_change"}, 3L);
        // Copies the entries into a fresh row so later setters on params leave inParams' own
        // columns alone. The change rows inside the ds_change list are still the same objects, and
        // they gain org_code and diff_qty below.
        DataRow params = DataRowImpl.create();
        params.addAll(inParams);
        // Later lines read org_code and mo_code from params, so they rely on
        // removeColumnCodePrefixA to supply them from the a-prefixed inputs.
        params.addAll(BsUtils.removeColumnCodePrefixA(params, new String[] {"org_code", "mo_code"}));
        DataRow selParams = new DataRowImpl();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("complex_mtrl_code", params.getString("amtrl_code"));
        // This lookup is cached on params under complex_mtrl_table, so asking again later for the
        // same code does not query again.
        DataTable complexDataTable = getComplexMtrlRows(params, selParams);
        if (complexDataTable.isNotEmpty()) {  // 以物料编码查询组合物料，查到则表示amtrl_code是组合物料，否则是普通物料
            // From here on, the presence of complex_mtrl_code is the flag that isComplexMtrl and
            // hasComplexMtrlCode test, which routes the work to the complex-material variants.
            params.setString("complex_mtrl_code", params.getString("amtrl_code"));
        }
        // Loads the head work-order row; its vm_store_code, phase_code and erp_mo are all used
        // later.
        DataRow curBsMoRow = checkHelper.checkData("bs_mo", params, 1L);
        // With no virtual store on the head order there is nowhere to put surplus, so the method
        // returns before any parameter lookup or write.
        if (curBsMoRow.notExistsOrIsEmpty("vm_store_code")) {
            logger.debug("退出：工单无虚拟库。");
            return result;
        }
        // 这里将所有的mo_code与mo_row存入到cache中，供之后再次用到某个mo_code，直接从cache中取，不用再次执行select sql
        setMoRowToParams(params, curBsMoRow);
        // Both phase-parameter helpers fall back to params.phase_code when no phase is passed, so
        // this must be set before wmsp0032 or bsp0001 is read.
        params.setString("phase_code", curBsMoRow.getString("phase_code"));
        if (grantHelper.enableWms()) {
            // An unchecked cast; each element is expected to be a DataRow carrying mo_code,
            // main_code, mtrl_code and the nn/tn quantity and difference columns.
            List<DataRow> dsChanges = params.getObject("ds_change", List.class);
            if (dsChanges.isEmpty()) {
                logger.error("入参：dsChange为空集合。");
                result.setNull("ds_change");
                // Reuses the parameter check to reject the request, by presenting it with a row
                // whose ds_change is null.
                checkHelper.checkParams(result, new String[] {"ds_change"}, 3L);
            }
            // Set of main_code+mtrl_code keys seen in the changes; the single-order branch below
            // uses it to pick an issue record that matches a changed pair.
            DataRow mainMtrlRow = CaseSensitiveDataRowImpl.create();
            List<String> mainCodeList = new ArrayList<>();
            List<String> mtrlCodeList = new ArrayList<>();
            List<String> moCodeList = new ArrayList<>();
            // 收集变更记录中的主料、物料、工单，并累计总需求变化数量
            for (DataRow dsChange : dsChanges) {
                // Stamps the head org on every change row, because the bs_mo check below and the
                // queue and tran builders copy org_code from the change row itself.
                dsChange.setString("org_code", params.getString("org_code"));
                String key = BsUtils.getKey(dsChange, new String[] {"main_code", "mtrl_code"});
                mainMtrlRow.setString(key, "y");
                // These three lists keep the first-seen order and hold no duplicates; mtrlCodeList
                // later drives the virtual-stock query and the bs_mtrl_opt_fg counts.
                if (!mainCodeList.contains(dsChange.getString("main_code"))) {
                    mainCodeList.add(dsChange.getString("main_code"));
                }
                if (!mtrlCodeList.contains(dsChange.getString("mtrl_code"))) {
                    mtrlCodeList.add(dsChange.getString("mtrl_code"));
                }
                if (!moCodeList.contains(dsChange.getString("mo_code"))) {
                    moCodeList.add(dsChange.getString("mo_code"));
                    // The head order was cached above; every other order named in the changes is
                    // loaded once and cached too, so getErpMo can answer for any mo_code that a
                    // queue row carries.
                    if (!dsChange.getString("mo_code").equals(params.getString("mo_code"))) {
                        DataRow bsMoRow = checkHelper.checkData("bs_mo", dsChange, 1L);
                        setMoRowToParams(params, bsMoRow);
                    }
                }

                // getDiffQty reads nn_qty_diff or tn_qty_diff depending on the wmsp0032 parameter.
                // Storing it as diff_qty lets the complex routines read the difference without
                // asking again.
                BigDecimal diffQty = getDiffQty(params, dsChange);
                dsChange.setNumeric("diff_qty", diffQty);
                // Keeps a running total, starting from zero. Example: differences +5, -2 and +4
                // give total_diff_qty 7, which chooses the increase branches.
                params.setNumeric("total_diff_qty", NumberUtils.add(getNumberOrDefaultZero(params, "total_diff_qty")).add(diffQty));
            }
            // Marked single-order only when every change names the head order. Example: changes on
            // A,A with head A give 'n'; changes on A,B, or on B alone, give 'y'.
            if (moCodeList.size() == 1 && moCodeList.get(0).equals(params.getString("mo_code"))) {
                params.setString("is_complex_mo", "n");
            } else {
                params.setString("is_complex_mo", "y");
            }
            if (isComplexMo(params)) {
                // For multi-order runs the head order doubles as the complex order whose
                // sub-orders are found through bs_mo.complex_mo_code.
                params.setString("complex_mo_code", params.getString("mo_code"));
            }

            // Finds issue records (bs_mn_lpn) for the head order; only the main_code, mtrl_code
            // and out_store_code columns are needed.
            StringBuilder query = new StringBuilder();
            query.append("select main_code,mtrl_code,out_store_code from bs_mn_lpn \n");
            query.append("where org_code =:org_code and mn_code =:mo_code\n");
            if (isComplexMtrl(params)) { // 组合物料按mo_code+mtrl_code查询，否则按main_code查询
                query.append("and mtrl_code =:complex_mtrl_code\n");
            } else {
                query.append("and main_code in (:main_code_list)\n");
            }
            // Set after the SQL text is built but before the select runs; the complex-material
            // query does not use it.
            params.setObject("main_code_list", mainCodeList);
            DataTable outTable = masterDaoHelper.select(query.toString(), params);
            // No issue records means nothing was ever issued to return or re-issue, so the request
            // ends here.
            if (outTable.isEmpty()) {
                logger.debug("退出：主料无备料记录。");
                return result;
            }
            params.setString("out_store_code", outTable.get(0).getString("out_store_code"));
            if (isComplexMo(params)) {  // 多工单时，无论是否是组合物料均取第一个备料库即可
                params.setString("out_store_code", outTable.get(0).getString("out_store_code"));
            } else {
                // For a single order only records whose main+material pair matches a change row
                // count. Example: changes on (M1,P1) skip a record on (M1,P2).
                List<DataRow> outList = outTable.stream().filter(outRow -> {
                    String mainMtrlKey = BsUtils.getKey(outRow, new String[] {"main_code", "mtrl_code"});
                    return mainMtrlRow.existsAndNotEmpty(mainMtrlKey);
                }).collect(Collectors.toList());
                if (outList.isEmpty()) {
                    logger.debug("退出：主料+物料无备料记录。");
                    return result;
                }
                // The first matching record's store becomes the issuing store;
                // addCmbMnpoolQueueOne uses it as source or target for out, back and allot moves.
                params.setString("out_store_code", outList.get(0).getString("out_store_code"));
            }
            // Makes sure the complex code's own vm stock and try count are covered, since the
            // complex routines key virtual stock by the complex code.
            if (params.existsAndNotEmpty("complex_mtrl_code") && !mtrlCodeList.contains(params.getString("complex_mtrl_code"))) {
                mtrlCodeList.add(params.getString("complex_mtrl_code"));
            }
            refreshQueue(params, mtrlCodeList);
        } else {
            logger.debug("退出：WMS 未授权。");
        }
        return result;
    }

    // 参数params中是否存在组合物料编码
    private boolean hasComplexMtrlCode(DataRow params) {
        return params.existsAndNotEmpty("complex_mtrl_code");
    }

    // 作用：将 mo_code 对应的一行数据放在 params 中，便于后续操作，从而减少对bs_mo表的多次访问查询
    private void setMoRowToParams(DataRow params, DataRow bsMoRow) {
        if (params.notExists("mo_row_obj")) {
            params.setObject("mo_row_obj", CaseSensitiveDataRowImpl.create());
        }
        DataRow moRowObj = params.getObject("mo_row_obj", DataRow.class);
        moRowObj.setObject("mo_" + bsMoRow.getString("mo_code"), bsMoRow);
        // Only the first order stored sets vm_store_code; bsRefreshQueue stores the head order
        // first, so the head order's store wins.
        if (params.notExists("vm_store_code")) {  // 只取第一次放入的工单的虚拟库
            params.setString("vm_store_code", bsMoRow.getString("vm_store_code"));
        }
    }

    /**
     * Creates the cache on first use and returns the cached row for the order, or whatever
     * getObject gives for an order that was never stored.
     */
    private DataRow getMoRow(DataRow params, String moCode) {
        if (params.notExists("mo_row_obj")) {
            params.setObject("mo_row_obj", CaseSensitiveDataRowImpl.create());
        }
        DataRow moRowObj = params.getObject("mo_row_obj", DataRow.class);
        return moRowObj.getObject("mo_" + moCode, DataRow.class);
    }

    /**
     * Relies on the order having been cached by setMoRowToParams; bsRefreshQueue caches the head
     * order and every other order named in the change rows.
     */
    private String getErpMo(DataRow params, String moCode) {
        return getMoRow(params, moCode).getString("erp_mo");
    }

    /**
     * Fixed order: defaults and board counts first, then the try-count snapshot, then the
     * allocation branch, and finally the bs_mtrl_opt_fg write, which increments the snapshot
     * loaded at the start.
     */
    private void refreshQueue(DataRow params, List<String> mtrlCodeList) {
        setParamsAttr(params);
        // Loads current opt_times for every material in one query, so saveBsMtrlOptFgDto can pick
        // insert or update without querying again.
        selectAllMtrlOptFgOptTimes(params, mtrlCodeList);
        // bsp0001 equal to 0 selects the point-material path, which works per material; any other
        // value works across the changed main codes.
        if (isPointMtrlNeed(params)) {
            logger.debug("指定物料需求 start：");
            refreshQueueByIsPoint(params, mtrlCodeList);
            logger.debug("指定物料需求 end：");
        } else {
            logger.debug("不指定物料需求 start：");
            refreshQueueByNotPoint(params, mtrlCodeList);
            logger.debug("不指定物料需求 end：");
        }
        saveBsMtrlOptFgDto(params, mtrlCodeList);
    }

    /**
     * Main-code path. Single orders go straight to virtual-stock consumption or surplus creation;
     * multi-order runs go through the combined-pool routines. Queue rows gathered on params are
     * inserted in one batch at the end.
     */
    private void refreshQueueByNotPoint(DataRow params, List<String> mtrlCodeList) {
        BigDecimal totalDiffQty = params.getNumeric("total_diff_qty");
        // 单工单
        if (!isComplexMo(params)) {
            List<DataRow> dsChanges = params.getObject("ds_change", List.class);
            // Counts change rows rather than distinct main codes, so any list of two or more rows
            // blanks main_code on the working copy below.
            long mainCount = dsChanges.stream().map(changeRow -> changeRow.getString("main_code")).count();
            DataRow dsChange = DataRowImpl.create();
            // Works on a copy of the first change row, so the blanked main_code never reaches the
            // caller's list.
            dsChange.addAll(dsChanges.get(0));
            if (mainCount > 1) {
                dsChange.setString("main_code", "");
            }
            DataTable vmStockTable = selectAllVmStockData(params, mtrlCodeList);
            setVmStockStoreCode(params, vmStockTable);
            // Groups stock rows by material; within a group they keep the query order (largest
            // vm_qty first), which decides which stock row is used first.
            Map<String, List<DataRow>> mtrlVmStockMap = vmStockTable.stream().collect(Collectors.groupingBy(vmRow -> vmRow.getString("mtrl_code")));
            // A positive total is consumed from virtual stock, a negative total may create virtual
            // stock, and a zero total does nothing in either branch.
            if (NumberUtils.greater(totalDiffQty, BigDecimal.ZERO)) { // 需求增加
                refreshQueueForNyn(params, dsChange, mtrlVmStockMap, totalDiffQty, mtrlCodeList);
            }
            if (NumberUtils.less(totalDiffQty, BigDecimal.ZERO)) { // 需求减少
                refreshQueueForNnn(params, mtrlVmStockMap, dsChange);
            }
        } else { // 多工单
            DataTable vmStockTable = selectAllVmStockData(params, mtrlCodeList);
            // Also records vm_store_default and vm_store_row, which getVmStoreCode needs when
            // addCmbMnpoolQueueOne builds queue rows.
            setVmStockStoreCode(params, vmStockTable);
            Map<String, List<DataRow>> mtrlVmStockMap = vmStockTable.stream().collect(Collectors.groupingBy(vmRow -> vmRow.getString("mtrl_code")));
            if (NumberUtils.greater(totalDiffQty, BigDecimal.ZERO)) { // 需求增加
                logger.debug("数量由小变大,total_diff_qty:{}，start", totalDiffQty);
                // Complex-material runs are handed to the point-material complex routine; plain
                // ones use the main-code multi-order redistribution.
                if (hasComplexMtrlCode(params)) {  // 针对组合物料
                    refreshQueueForNyyy(params, mtrlVmStockMap);
                } else {
                    refreshQueueForNyyn(params, mtrlVmStockMap, vmStockTable);
                }
                logger.debug("数量由小变大，end");
            }
            if (NumberUtils.less(totalDiffQty, BigDecimal.ZERO)) { // 由大变小
                logger.debug("数量由大变小,total_diff_qty:{}", totalDiffQty);
                if (hasComplexMtrlCode(params)) { 
                    refreshQueueForNnyy(params, mtrlVmStockMap);
                } else {
                    refreshQueueForNnyn(params, mtrlVmStockMap);
                }
                logger.debug("数量由大变小，end");
            }
        }
        // queue_list exists only after some queue row was built; it is inserted only when it is
        // also non-empty.
        if (params.exists("queue_list")) {
            List<DataRow> queueList = params.getObject("queue_list", List.class);
            if (!queueList.isEmpty()) {
                masterDaoHelper.insertTable("bs_queue", queueList);
            }
        }
    }

    /**
     * Complex decrease on the main-code path uses the same routine as the point-material path.
     */
    private void refreshQueueForNnyy(DataRow params, Map<String, List<DataRow>> mtrlVmStockMap) {
        refreshQueueForYnyy(params, mtrlVmStockMap);
    }

    /**
     * Main-code multi-order decrease: find the demand NQ and the issued total QS for the changed
     * main codes, allocate returns, issues and surplus per pool row, then write virtual stock,
     * pool quantities and queue rows.
     */
    private void refreshQueueForNnyn(DataRow params, Map<String, List<DataRow>> mtrlVmStockMap) {
        List<DataRow> dsChanges = params.getObject("ds_change", List.class);
        // Counts rows, not distinct codes; main_code is blanked only in the non-complex case when
        // there are two or more change rows.
        long mainCount = dsChanges.stream().map(changeRow -> changeRow.getString("main_code")).count();
        DataRow dsChange = DataRowImpl.create();
        dsChange.addAll(dsChanges.get(0));
        if (isComplexMtrl(params)) {
            // For complex runs the working change row names the complex material and complex
            // order, so the queue and tran rows written later carry those codes.
            dsChange.setString("mtrl_code", getComplexMtrlCode(params));
            dsChange.setString("mo_code", getComplexMoCode(params));
        } else if (mainCount > 1) {
            dsChange.setString("main_code", "");
        }
        // Duplicates are harmless here because the list is only used in SQL IN clauses.
        List<String> mainCodeList = dsChanges.stream().map(changeRow -> changeRow.getString("main_code")).collect(Collectors.toList());

        /* 存放 物料-规格-批次 的虚拟库数量及虚拟库数据 */
        DataRow vmQtyDataRow = CaseSensitiveDataRowImpl.create();
        // VQS in the step comments: total virtual stock over all materials in the map.
        BigDecimal totalVmQty = BigDecimal.ZERO;   // VQS
        for (Map.Entry<String, List<DataRow>> entry : mtrlVmStockMap.entrySet()) {
            for (DataRow vmStockRow : entry.getValue()) {
                totalVmQty = NumberUtils.add(totalVmQty, vmStockRow.getNumeric("vm_qty"));
                // 物料-规格-批次 的虚拟库数量累加
                String key = getKey(vmStockRow, new String[] {"mtrl_code", "sku_code", "erp_lotno"});
                addQtyToRow(vmQtyDataRow, key, vmStockRow.getNumeric("vm_qty"));

                // 物料-规格-批次 对应的虚拟库数据行
                key = getKey(vmStockRow, new String[] {"mtrl_code", "sku_code", "erp_lotno"}, "obj");
                vmQtyDataRow.setObject(key, vmStockRow);
            }
        }
        // Also stores the result on params as nq, which calcQueueForNnynByStepSeven reads back.
        BigDecimal nq = getMoMtrlTotalMnQtyByNotPoint(params, mainCodeList);   // NQ
        // Also replaces params.mn_lpn_data_row, whose total_out_qty entry is read as QS just
        // below.
        DataTable bsMnLpnDataTable = getMoMtrlBsMnLpnDataByNotPoint(params, mainCodeList);
        DataRow vmStockQtyUpdDataRow = CaseSensitiveDataRowImpl.create(); // 虚拟库更新数量
        if (bsMnLpnDataTable.isEmpty()) {
            logger.debug("无出库数据，退出。");
        } else {
            BigDecimal qs = getMtrlOutQty(params, "total_out_qty"); // QS 出库总数
            // Only when more has been issued than the new demand is there surplus for which fresh
            // transaction codes are needed.
            if (NumberUtils.greater(qs, nq)) {
                BigDecimal vqs = totalVmQty;  // VQS 虚拟库总量
                // Example: QS 100, NQ 80, VQS 15 give Q 5, so processing goes on; VQS 25 would
                // give -5 and the method returns with no writes.
                BigDecimal maxDiffQty = NumberUtils.subtract(NumberUtils.subtract(qs, nq), vqs);  // Q = QS-NQ-VQS
                if (NumberUtils.lessEqual(maxDiffQty, BigDecimal.ZERO)) {
                    logger.debug("步骤5：计算虚拟库总增量Q=QS-NQ-VQS：{}={}-{}-{}，如果Q<=0，直接退出，不需要处理任何数据。", maxDiffQty, qs, nq, vqs);
                    return;
                }
                // 存放 已重置过值的mtrl_code
                DataRow existsResetRow = CaseSensitiveDataRowImpl.create();
                // Gives each issued material a fresh tran code taken from the queue code cache,
                // with sequence 0, before any tran row is written.
                for (DataRowImpl bsMnLpnRow : bsMnLpnDataTable.getRows()) {
                    String curMtrlCode = bsMnLpnRow.getString("mtrl_code");
                    // 每个物料只重置一次
                    if (existsResetRow.notExists(curMtrlCode)) {
                        resetMtrlTranTrxCodeAndSeq(params, curMtrlCode);
                        existsResetRow.setString(curMtrlCode, "y");
                        // Falls back to an empty org code when params has none; getMtrlTrxCode
                        // then tries the cache row's own org_code.
                        String firstTrxCode = getMtrlTrxCode(params, curMtrlCode, DataRowUtils.getStringOrDef(params, "org_code", ""));
                        setMtrlTranTrxCode(params, curMtrlCode, firstTrxCode);
                        setMtrlTranTrxSeq(params, curMtrlCode, 0L);
                    }
                }
            }
            // Step seven runs whether or not QS exceeded NQ; it fills new_* and movement columns
            // on the pool rows and leaves the table on params as temp_cmb_table.
            calcQueueForNnynByStepSeven(params, vmStockQtyUpdDataRow, dsChange, bsMnLpnDataTable);
            DataTable cmbMnpoolDataTable = params.getObject("temp_cmb_table", DataTable.class);
            // Reads vmStockQtyUpdDataRow as step seven left it, rebuilt from the pool rows'
            // new_vm_qty.
            addBsVmStockAndVmMtrlTranListForYny(params, vmStockQtyUpdDataRow, dsChange, bsMnLpnDataTable, mtrlVmStockMap);
            
            // Writes each changed pool row and turns its movement columns into queue rows.
            addBsQueueAndCmbMnpoolListForYny(params, cmbMnpoolDataTable);
        }

    }

    /**
     * Order-level step seven for main-code runs: sums old, new and difference demand per order,
     * sums the pool's bl_qtys per order as its issued amount, and picks one of three cases from
     * QS, NQ and OQ.
     */
    private void calcQueueForNnynByStepSeven(DataRow params, DataRow vmStockQtyUpdDataRow, DataRow dsChangeVm, DataTable bsMnLpnDataTable) {
        List<DataRow> dsChanges = params.getObject("ds_change", List.class);
        // 按工单累计 旧/新/变化 需求数量
        DataRow mnQtyRow = CaseSensitiveDataRowImpl.create();
        List<String> moCodeList = new ArrayList<>();
        List<String> mainCodeList = new ArrayList<>();
        DataRow moMainExistsRow = CaseSensitiveDataRowImpl.create();
        for (DataRow dsChange : dsChanges) {
            // Keys are prefix+order, so old, new and diff for one order share the same base key.
            // Several change rows for one order add up.
            String key = getKey(dsChange, new String[] {"mo_code"}, "old");
            addQtyToRow(mnQtyRow, key, getOldMnQty(params, dsChange));
            key = getKey(dsChange, new String[] {"mo_code"}, "new");
            addQtyToRow(mnQtyRow, key, getNewMnQty(params, dsChange));
            key = getKey(dsChange, new String[] {"mo_code"}, "diff");
            addQtyToRow(mnQtyRow, key, getDiffQty(params, dsChange));
            if (!moCodeList.contains(dsChange.getString("mo_code"))) {
                moCodeList.add(dsChange.getString("mo_code"));
            }
            if (!mainCodeList.contains(dsChange.getString("main_code"))) {
                mainCodeList.add(dsChange.getString("main_code"));
            }
            // Records each order+main pair from the changes; getAllBsCmbMnpoolForNy keeps only
            // pool rows whose pair is present here.
            moMainExistsRow.setString(getKey(dsChange, new String[] {"mo_code", "main_code"}), dsChange.getString("main_code"));
        }
        // Cached on params under cmb_mnpool_table, so later calls in the same request get the same
        // row objects.
        DataTable cmbMnpoolDataTable = getAllBsCmbMnpoolForNy(params, moMainExistsRow, mainCodeList);
        DataRow outQtyRow = CaseSensitiveDataRowImpl.create(); // 将bs_cmb_mnpool表中同一个工单下的bl_qtys值累加的数据存放在此DataRow中
        // outQtyRow[order] = sum of bl_qtys over that order's pool rows, the amount currently held
        // by the order.
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String cmbKey = getKey(cmbRow, new String[] {"mo_code"});
            addQtyToRow(outQtyRow, cmbKey, cmbRow.getNumeric("bl_qtys"));
        });
        //出库总数
        BigDecimal qs = getMtrlOutQty(params, "total_out_qty");
        //新总需求
        BigDecimal nq = params.getNumeric("nq");
        //总需求变化数量
        BigDecimal totalDiffQty = params.getNumeric("total_diff_qty");  // 该为负
        //旧总需求
        BigDecimal oq = NumberUtils.subtract(nq, totalDiffQty);  // OQ = NQ - 总需求变化数量
        // With NQ 80 and OQ 100: QS 70 is case 1, QS 90 is case 2, QS 110 is case 3.
        if (NumberUtils.lessEqual(qs, nq)) {
            logger.debug("非组合物料场景1：出库总数({})<=新总需求({})，无虚拟库，只调整子工单需求", qs, nq);
            calcQueueForNnynByStepSevenOfOne(params, vmStockQtyUpdDataRow, cmbMnpoolDataTable, outQtyRow, mnQtyRow);
        } else if (NumberUtils.less(nq, qs) && NumberUtils.lessEqual(qs, oq)) {
            logger.debug("非组合物料场景2 ：新总需求({})<出库总数({})<=旧总需求({}),虚拟库从无到有", nq, qs, oq);
            calcQueueForNnynByStepSevenOfTwo(params, vmStockQtyUpdDataRow, cmbMnpoolDataTable, outQtyRow, mnQtyRow);
        } else if (NumberUtils.greater(qs, oq)) {
            logger.debug("非组合物料场景3 ：出库总数({})>旧总需求({}),虚拟库存增加", qs, oq);
            calcQueueForNnynByStepSevenOfThree(params, vmStockQtyUpdDataRow, cmbMnpoolDataTable, outQtyRow, mnQtyRow);
        }
        // Rebuilt from scratch: only the final new_vm_qty of each pool row counts, summed per
        // material+SKU+lot; rows with no new_vm_qty add zero.
        vmStockQtyUpdDataRow.clear();
        for (DataRowImpl cmbRow : cmbMnpoolDataTable.getRows()) {
            String vmStockQtyUpdKey = getKey(cmbRow, new String[] {"mtrl_code", "sku_code", "erp_lotno"});  // sku_code 为 规格代码
            BigDecimal curAllot = getNumberOrDefaultZero(cmbRow, "new_vm_qty");  // 此配货记录对应的物料-规格-批次 的虚拟库配货数量
            addQtyToRow(vmStockQtyUpdDataRow, vmStockQtyUpdKey, curAllot);  // 物料-规格-批次 的虚拟库数量累加
        }
        // Handed back through params because the caller needs the same row objects, now carrying
        // new_* and movement columns.
        params.setObject("temp_cmb_table", cmbMnpoolDataTable);
    }


    /**
     * Case 3 (QS above OQ) on the main-code path: orders whose demand fell give back stock, orders
     * whose demand rose get it, and what remains over new demand becomes virtual stock. Three
     * passes over the same rows share running totals.
     */
    private void calcQueueForNnynByStepSevenOfThree(final DataRow params, final DataRow vmStockQtyUpdDataRow,
            final DataTable cmbMnpoolDataTable, final DataRow outQtyRow, final DataRow mnQtyRow) {

        // 按原需求与新需求的差，分配退料、备料、超发及虚拟库数量

        final DataRow backQtyRow = CaseSensitiveDataRowImpl.create();// 待退回出库仓的数量
        final DataRow backExistsRow = CaseSensitiveDataRowImpl.create();
        final DataRow mpQtyRow = CaseSensitiveDataRowImpl.create();// 待备料出库的数量
        final DataRow mpExistsRow = CaseSensitiveDataRowImpl.create();

        cmbMnpoolDataTable.forEach(cmbRow -> {

            // 相差数量
            String key = getKey(cmbRow, new String[] {"mo_code"}, "diff");
            // diff is new demand minus old demand for the order, so a negative value means the
            // order now needs less.
            BigDecimal diffQty = getNumberOrDefaultZero(mnQtyRow, key);

            key = getKey(cmbRow, new String[] {"mo_code"});

            // < 0 时，待分配退到出库仓
            if (NumberUtils.less(diffQty, BigDecimal.ZERO)) {
                // 这里直接把满足这个条件的数量都给到 该行的 出库仓 可以接收的退料量，在后面逻辑中 再判断 实际可接收退料的量
                String backQtyKey = getKey(cmbRow, new String[] {"mo_code"}, "over");
                // Adds each of the order's rows' bl_oqty, so the "over" total is the order's whole
                // surplus holding, not a single row's.
                addQtyToRow(backQtyRow, backQtyKey, getNumberOrDefaultZero(cmbRow, "bl_oqty"));

                // Flags each order once even though the order has several SKU/lot rows.
                if (backExistsRow.notExists(key)) {
                    logger.debug("子工单：{}，原需求数-新需求数= {}<0，待分配退到出库仓", cmbRow.getString("mo_code"), diffQty);
                    // 对于 有 退料的 子工单行，用 是否存在 退料标记。
                    backExistsRow.setString(key, "y");
                }
            }

            // > 0 時，表示 可以向出庫仓請求申領備料。
            if (NumberUtils.greater(diffQty, BigDecimal.ZERO) && mpExistsRow.notExists(key)) {
                logger.debug("子工单：{}，原需求数-新需求数= {}>0，待分配备料出库", cmbRow.getString("mo_code"), diffQty);
                // 按新需求数与出库数之差分配备料数量。
                BigDecimal outQty = getNumberOrDefaultZero(outQtyRow, key);
                BigDecimal oldMnQty = getNumberOrDefaultZero(mnQtyRow, getKey(cmbRow, new String[] {"mo_code"}, "new"));
                // Shortfall = issued - new demand, negated. Example: issued 10, new demand 15 give
                // 5 to be issued, added both to the shared mp_qty_key total and to the order's own
                // key.
                BigDecimal substractQty = NumberUtils.subtract(outQty, oldMnQty);
                addQtyToRow(mpQtyRow, "mp_qty_key", substractQty.negate());
                addQtyToRow(mpQtyRow, key, substractQty.negate());

                // 对于 有 备料 的 子工单行，用 是否存在 备料标记。
                mpExistsRow.setString(key, "y");
            }
        });

        final DataRow backAllotQtyRow = CaseSensitiveDataRowImpl.create();
        final DataRow mpAllotQtyRow = CaseSensitiveDataRowImpl.create();
        // 汇总各工单退料后的库存数
        final DataRow newBlQtyRow = CaseSensitiveDataRowImpl.create();

        // 第一遍，按行顺序分配退料数量
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String key = getKey(cmbRow, new String[] {"mo_code"});
            if (backExistsRow.existsAndNotEmpty(key)) {

                // 总退料数量
                String backQtyKey = "mp_qty_key";
                // The total that may be returned is read from the shared mp_qty_key total of
                // shortfalls, and what has been returned so far is kept under the same key.
                BigDecimal backQty = getNumberOrDefaultZero(mpQtyRow, backQtyKey);
                // 已分配退料数量
                BigDecimal allotQty = getNumberOrDefaultZero(backAllotQtyRow, backQtyKey);

                // 总退料减已分配的退料。
                BigDecimal substractQty = NumberUtils.subtract(backQty, allotQty);

                logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总退料数：{}，已分配退料数：{}，剩余：{}",
                        cmbRow.getString("mo_code"), cmbRow.getString("main_code"), cmbRow.getString("mtrl_code"),
                        cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), backQty, allotQty, substractQty);


                // 还能够分配退料
                if (NumberUtils.greaterEqual(substractQty, BigDecimal.ZERO)) {

                    BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");

                    // 该主料工单 原需求数
                    key = getKey(cmbRow, new String[] {"mo_code"}, "old");
                    BigDecimal oldMnQty = getNumberOrDefaultZero(mnQtyRow, key);

                    // 该主料工单 新需求数
                    key = getKey(cmbRow, new String[] {"mo_code"}, "new");
                    BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);

                    // 该主料工单 待退回出库仓数量
                    String backOverQtyKey = getKey(cmbRow, new String[] {"mo_code"}, "over");
                    BigDecimal backOverQty = getNumberOrDefaultZero(backQtyRow, backOverQtyKey);

                    // 该主料工单 可退料数量
                    BigDecimal maxAllotQty = NumberUtils.subtract(oldMnQty, newMnQty);// 原需求数减新需求数
                    maxAllotQty = NumberUtils.subtract(maxAllotQty, backOverQty);

                    // 该主料工单已分配的数量
                    String moMainMtrlMpKey = getKey(cmbRow, new String[] {"mo_code"}, "mp");
                    BigDecimal moMainMtrlMpAllotQty = getNumberOrDefaultZero(backAllotQtyRow, moMainMtrlMpKey);

                    // 剩余可退料数量
                    maxAllotQty = NumberUtils.subtract(maxAllotQty, moMainMtrlMpAllotQty);

                    // 不超过 bl_qtys，且不小于 0
                    maxAllotQty = maxAllotQty.min(curBlQtys).max(BigDecimal.ZERO);

                    // 本次退料数量
                    BigDecimal curAllotQty = maxAllotQty.min(substractQty).max(BigDecimal.ZERO);

                    // 累计已分配退料数量
                    addQtyToRow(backAllotQtyRow, moMainMtrlMpKey, curAllotQty);
                    addQtyToRow(backAllotQtyRow, backQtyKey, curAllotQty);
                    // Also tallied per material under a back prefix; pass two limits issues for a
                    // material to what was returned for it.
                    addQtyToRow(backAllotQtyRow, getKey(cmbRow, new String[] {"mtrl_code"}, "back"), curAllotQty);

                    logger.debug("本次分配退料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(substractQty, curAllotQty));

                    // new_bl_qtys is what the order will hold after the return; newBlQtyRow sums
                    // it per order for pass three.
                    cmbRow.setNumeric("new_bl_qtys", NumberUtils.subtract(curBlQtys, curAllotQty));// 更新退料后库存量
                    cmbRow.setNumeric("back_to_out_store_qty", curAllotQty); // 退回出库仓数量

                    // 汇总退料后的库存量
                    addQtyToRow(newBlQtyRow, getKey(cmbRow, new String[] {"mo_code"}), cmbRow.getNumeric("new_bl_qtys"));
                }
            }
        });


        // 第二遍，按行顺序分配备料数量
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String key = getKey(cmbRow, new String[] {"mo_code"});
            if (mpExistsRow.existsAndNotEmpty(key)) {

                String mpQtyKey = "mp_qty_key";
                BigDecimal mpQty = getNumberOrDefaultZero(mpQtyRow, mpQtyKey);// 总备料数量
                BigDecimal allotQty = getNumberOrDefaultZero(mpAllotQtyRow, mpQtyKey);// 已分配备料数量

                // 还剩余的 备料数
                BigDecimal substractQty = NumberUtils.subtract(mpQty, allotQty);

                logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总备料数：{}，已分配备料数：{}，剩余：{}",
                        cmbRow.getString("mo_code"), cmbRow.getString("main_code"), cmbRow.getString("mtrl_code"),
                        cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), mpQty, allotQty, substractQty);

                // 先扣减虚拟库数量
                BigDecimal curVmQty = getNumberOrDefaultZero(cmbRow, "vm_qty");
                // The row's whole vm_qty moves to the order, leaving new_vm_qty at zero and
                // lowering bl_oqty by the same amount.
                if (NumberUtils.greater(curVmQty, BigDecimal.ZERO)) {
                    cmbRow.setNumeric("new_bl_oqty", NumberUtils.subtract(cmbRow.getNumeric("bl_oqty"), curVmQty));
                    cmbRow.setNumeric("new_vm_qty", NumberUtils.subtract(cmbRow.getNumeric("vm_qty"), curVmQty));
                    cmbRow.setNumeric("vm_store_mp_to_mo_qty", curVmQty);
                    logger.debug("本次扣减虚拟库数量：{}", curVmQty);
                }

                if (NumberUtils.greater(substractQty, BigDecimal.ZERO)) {

                    BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");

                    // 该主料工单按照新需求，还剩余多少需要出库
                    key = getKey(cmbRow, new String[] {"mo_code"});
                    BigDecimal oldOutQty = getNumberOrDefaultZero(outQtyRow, key);// 原出库数
                    // 新需求数
                    key = getKey(cmbRow, new String[] {"mo_code"}, "new");
                    BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);
                    // 可用备料数量
                    BigDecimal maxAllotQty = NumberUtils.subtract(newMnQty, oldOutQty);

                    // 该物料已分配的退料数
                    BigDecimal maxMtrlMpQty = getNumberOrDefaultZero(backAllotQtyRow, getKey(cmbRow, new String[] {"mtrl_code"}, "back"));
                    // 已经备料了多少，不能在超过退料后的 备料数。
                    BigDecimal allotMtrlMpQty = getNumberOrDefaultZero(mpAllotQtyRow, getKey(cmbRow, new String[] {"mtrl_code"}, "mp"));

                    // What has been returned for this material but not yet re-issued; with returns
                    // 3 and issues 0 this is 3.
                    BigDecimal allotMaxMtrlMpQty = NumberUtils.subtract(maxMtrlMpQty, allotMtrlMpQty);

                    // Smallest of room, remaining shortfall and unmatched returns. Example: min(5,
                    // 5, 3) = 3.
                    BigDecimal curAllotQty = maxAllotQty.min(substractQty).min(allotMaxMtrlMpQty);

                    addQtyToRow(mpAllotQtyRow, mpQtyKey, curAllotQty);
                    addQtyToRow(mpAllotQtyRow, getKey(cmbRow, new String[] {"mtrl_code"}, "mp"), curAllotQty);

                    logger.debug("本次分配备料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(substractQty, curAllotQty));

                    // 更新库存量
                    cmbRow.setNumeric("new_bl_qtys", NumberUtils.add(curBlQtys, curAllotQty));
                    cmbRow.setNumeric("out_store_mp_to_mo_qty", curAllotQty);

                }
            }
        });

        logger.debug("重新分配原需求>新需求行的超发数量和虚拟库数量");

        // 对有退料标记的行，分配超发数量和虚拟库数量
        cmbMnpoolDataTable.forEach(cmbRow -> {

            String key = getKey(cmbRow, new String[] {"mo_code"});
            if (backExistsRow.existsAndNotEmpty(key)) {

                // 退料后库存汇总数
                BigDecimal newBlQtys = getNumberOrDefaultZero(newBlQtyRow, key);

                // 待退回出库仓数量
                String backOverQtyKey = getKey(cmbRow, new String[] {"mo_code"}, "over");
                BigDecimal backOverQty = getNumberOrDefaultZero(backQtyRow, backOverQtyKey);

                key = getKey(cmbRow, new String[] {"mo_code"}, "new");
                BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);

                // Example: held after return 40, surplus 5, new 30 give 5 that can go to virtual
                // stock; a negative result is floored at zero.
                BigDecimal maxAllotOverQty = NumberUtils.subtract(newBlQtys, NumberUtils.add(backOverQty, newMnQty)).max(BigDecimal.ZERO);

                String moMainMtrlMpKey = getKey(cmbRow, new String[] {"mo_code"}, "over");
                BigDecimal moMainMtrlMpAllotQty = getNumberOrDefaultZero(backAllotQtyRow, moMainMtrlMpKey);
                // 剩余 总超出需求资材，减去已分配的数量。
                BigDecimal substractQty = NumberUtils.subtract(maxAllotOverQty, moMainMtrlMpAllotQty);

                logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总超发数：{}，已分配超发数：{}，剩余：{}",
                        cmbRow.getString("mo_code"), cmbRow.getString("main_code"), cmbRow.getString("mtrl_code"),
                        cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), maxAllotOverQty, moMainMtrlMpAllotQty, substractQty);

                // 还能够分配
                if (NumberUtils.greaterEqual(substractQty, BigDecimal.ZERO)) {

                    // 退料后的库存量
                    BigDecimal curNewBlQtys = cmbRow.getNumeric("new_bl_qtys");
                    BigDecimal curBlOqty = cmbRow.getNumeric("bl_oqty");
                    // 最大允许量： 新库存量 减去 bl_oqty
                    BigDecimal maxAllotQty = NumberUtils.subtract(curNewBlQtys, curBlOqty);

                    // 本次分配超发和虚拟库数量
                    BigDecimal curAllotVmQty = maxAllotQty.min(substractQty).max(BigDecimal.ZERO);

                    // 更新已分配的数量
                    addQtyToRow(backAllotQtyRow, moMainMtrlMpKey, curAllotVmQty);

                    logger.debug("本次分配超发和虚拟库数量：{},剩余：{}", curAllotVmQty, NumberUtils.subtract(substractQty, curAllotVmQty));

                    // Only positive amounts change the row; zero leaves new_bl_oqty and new_vm_qty
                    // unset, so addBsQueueAndCmbMnpoolListForYny sees no change for them.
                    if (NumberUtils.greater(curAllotVmQty, BigDecimal.ZERO)) {
                        // 更新新虚拟库存
                        cmbRow.setNumeric("new_bl_oqty", NumberUtils.add(cmbRow.getNumeric("bl_oqty"), curAllotVmQty));
                        cmbRow.setNumeric("new_vm_qty", NumberUtils.add(cmbRow.getNumeric("vm_qty"), curAllotVmQty));

                        // 退回虚拟库数量
                        cmbRow.setNumeric("back_to_vm_store_qty", curAllotVmQty);

                    }
                }
            }
        });
    }

    /**
     * 计算NNYN模式需要分配的数据：第七步的②<br>
     *
     * @param params                      请求参数
     * @param vmStockQtyUpdDataRow        虚库更新信息
     * @param cmbMnpoolDataTable          计算中的数据集
     * @param outQtyRow                   工单累计出库数量
     * @param mnQtyRow                    工单新需求数量
     */
    private void calcQueueForNnynByStepSevenOfTwo(DataRow params, DataRow vmStockQtyUpdDataRow,
                                                  DataTable cmbMnpoolDataTable, DataRow outQtyRow,
                                                  DataRow mnQtyRow) {
        // Keyed by order only; these rows live only for this call.
        DataRow backQtyRow = CaseSensitiveDataRowImpl.create(); // 按工单汇总的退仓数
        DataRow backExistsRow = CaseSensitiveDataRowImpl.create(); // Q>0
        DataRow mpQtyRow = CaseSensitiveDataRowImpl.create(); // 按工单汇总的备料数
        DataRow mpExistsRow = CaseSensitiveDataRowImpl.create(); // Q<0
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String key = getKey(cmbRow, new String[]{"mo_code"});
            // 根据“工单号”判断该工单是否分配过退仓
            BigDecimal substractQty = NumberUtils.subtract(getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, getKey(cmbRow, new String[]{"mo_code"}, "new")));
            if (NumberUtils.greater(substractQty, BigDecimal.ZERO) && backExistsRow.notExists(key)) {
                // 退仓
                logger.debug("子工单：{}，出库总数({})-新需求数({})= {}>0，退到出库仓", cmbRow.getString("mo_code"), getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, getKey(cmbRow, new String[]{"mo_code"}, "new")), substractQty);
                String backQtyKey = getKey(cmbRow, new String[]{"mo_code"});
                addQtyToRow(backQtyRow, backQtyKey,
                        substractQty);
                backExistsRow.setString(key, "y");
            }
            if (NumberUtils.less(substractQty, BigDecimal.ZERO) && mpExistsRow.notExists(key)) {
                // 备料
                logger.debug("子工单：{}，出库总数({})-新需求数({})= {}<0，备料出库", cmbRow.getString("mo_code"), getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, getKey(cmbRow, new String[]{"mo_code"}, "new")), substractQty);
                String mpQtyKey = getKey(cmbRow, new String[]{"mo_code"});
                addQtyToRow(mpQtyRow, mpQtyKey,
                        substractQty.negate());
                mpExistsRow.setString(key, "y");
            }
        });
        // Without any order holding more than its new demand there is nothing to redistribute, so
        // no pool row changes.
        if (backExistsRow.isEmpty()) {
            // 没有Q>0的工单：直接返回
            logger.debug("------无子工单Q=出库总数-新需求数>0的记录，如果不存在这样的记录，直接退出------");
            return;
        }
        // 1、按物料汇总最大可退料数
        DataRow mtrlMaxBackQtyRow = CaseSensitiveDataRowImpl.create(); // 物料最大可退料数
        DataRow backAllotMaxQtyRow = CaseSensitiveDataRowImpl.create(); // 按工单已分配的退料数
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String key = getKey(cmbRow, new String[]{"mo_code"});
            if (backExistsRow.existsAndNotEmpty(key)) {
                // 总退子工单数
                String backQtyKey = getKey(cmbRow, new String[]{"mo_code"});
                BigDecimal backQty = getNumberOrDefaultZero(backQtyRow, backQtyKey);
                // 已分配的子工单数
                BigDecimal allotQty = getNumberOrDefaultZero(backAllotMaxQtyRow, backQtyKey);
                // Per order, rows are used in table order until the order's excess is covered.
                // Example: excess 10 over rows of 6 and 8 counts 6 then 4.
                BigDecimal substractQty = NumberUtils.subtract(backQty, allotQty);
                if (NumberUtils.greater(substractQty, BigDecimal.ZERO)) {
                    // 可退仓
                    // 结余
                    BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");
                    // 本次可分配退仓数
                    BigDecimal curAllotQty = curBlQtys.min(substractQty);

                    addQtyToRow(backAllotMaxQtyRow, backQtyKey,
                            curAllotQty);
                    addQtyToRow(mtrlMaxBackQtyRow, getKey(cmbRow, new String[]{"mtrl_code"}),
                            curAllotQty);
                    logger.debug("叠加工单：{}，物料：{}最大可分配退料数：{}，物料总退料数：{}",
                            cmbRow.getString("mo_code"), cmbRow.getString("mtrl_code"), curAllotQty,
                            mtrlMaxBackQtyRow.getNumeric(getKey(cmbRow, new String[]{"mtrl_code"})));
                }
            }
        });
        // 2、备料分配到具体的SKU
        logger.debug("------分配到物料的SKU、批次------");
        // Step 2: orders short of stock receive up to the material's returnable total; the limit
        // per order is new demand minus holding minus what it already got.
        DataRow mpAllotQtyRow = CaseSensitiveDataRowImpl.create(); // 已分配备料数
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String key = getKey(cmbRow, new String[]{"mo_code"});
            if (mpExistsRow.existsAndNotEmpty(key)) {
                // 总备料
                String mpQtyKey = getKey(cmbRow, new String[]{"mtrl_code"});
                BigDecimal mpQty = getNumberOrDefaultZero(mtrlMaxBackQtyRow, mpQtyKey);
                // 已分配备料
                BigDecimal allotQty = getNumberOrDefaultZero(mpAllotQtyRow, mpQtyKey);
                BigDecimal substractQty = NumberUtils.subtract(mpQty, allotQty);
                logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总备料数：{}，已分配备料数：{}，剩余：{}", cmbRow.getString("mo_code"), cmbRow.getString("main_code"), cmbRow.getString("mtrl_code"), cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), mpQty, allotQty, substractQty);
                if (NumberUtils.greater(substractQty, BigDecimal.ZERO)) {
                    // 本次可分配
                    // 结余
                    BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");
                    // 工单累计出库数及新需求数
                    key = getKey(cmbRow, new String[]{"mo_code"});
                    BigDecimal oldOutQty = getNumberOrDefaultZero(outQtyRow, key);
                    key = getKey(cmbRow, new String[]{"mo_code"}, "new");
                    BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);

                    // 允许可分配备料数
                    BigDecimal maxAllotQty = NumberUtils.subtract(newMnQty, oldOutQty);
                    // 已分配的备料
                    String moMainMtrlMpKey = getKey(cmbRow,
                            new String[]{"mo_code", "mtrl_code"}, "mp");
                    BigDecimal moMainMtrlMpAllotQty = getNumberOrDefaultZero(mpAllotQtyRow, moMainMtrlMpKey);
                    maxAllotQty = NumberUtils.subtract(maxAllotQty, moMainMtrlMpAllotQty);
                    // Example: returnable 10, shortfall 5, nothing given yet give 5, written as
                    // out_store_mp_to_mo_qty and added to new_bl_qtys.
                    BigDecimal curAllotQty = maxAllotQty.min(substractQty); // 本次分配数
                    addQtyToRow(mpAllotQtyRow, moMainMtrlMpKey,
                            curAllotQty);
                    addQtyToRow(mpAllotQtyRow, mpQtyKey,
                            curAllotQty);
                    logger.debug("本次分配备料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(substractQty, curAllotQty));
                    // 更新结余
                    cmbRow.setNumeric("new_bl_qtys", NumberUtils.add(curBlQtys, curAllotQty));
                    // 更新出库量
                    cmbRow.setNumeric("out_store_mp_to_mo_qty", curAllotQty);
                }
            }
        });
        // 3、剩余退仓分配到具体的SKU
        DataRow backAllotQtyRow = CaseSensitiveDataRowImpl.create(); // 已分配退仓数
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String key = getKey(cmbRow, new String[]{"mo_code"});
            if (backExistsRow.existsAndNotEmpty(key)) {
                // 总退子工单数
                String backQtyKey = getKey(cmbRow, new String[]{"mo_code"});
                BigDecimal backQty = getNumberOrDefaultZero(backQtyRow, backQtyKey);
                // 已分配的子工单数
                BigDecimal allotQty = getNumberOrDefaultZero(backAllotQtyRow, backQtyKey);
                BigDecimal substractQty = NumberUtils.subtract(backQty, allotQty);

                // 本次物料最大可分配量
                BigDecimal maxMtrlMpQty = getNumberOrDefaultZero(mpAllotQtyRow,
                        getKey(cmbRow, new String[]{"mtrl_code"}));
                BigDecimal backAllotMpQty = getNumberOrDefaultZero(backAllotQtyRow,
                        getKey(cmbRow, new String[]{"mtrl_code"}));
                // Example: issued 5 for the material and nothing returned yet gives a cap of 5,
                // even when the order's excess is 10.
                BigDecimal maxMtrlBackQty = NumberUtils.subtract(maxMtrlMpQty, backAllotMpQty);
                // 防止退料数超过该物料已分配的备料数
                substractQty = substractQty.min(maxMtrlBackQty);

                logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总退料数：{}，已分配退料数：{}，剩余：{}", cmbRow.getString("mo_code"), cmbRow.getString("main_code"), cmbRow.getString("mtrl_code"), cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), backQty, allotQty, substractQty);
                if (NumberUtils.greater(substractQty, BigDecimal.ZERO)) {
                    // 本次可分配
                    // 结余
                    BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");
                    BigDecimal curAllotQty = curBlQtys.min(substractQty); // 本次分配数

                    addQtyToRow(backAllotQtyRow, backQtyKey,
                            curAllotQty);
                    addQtyToRow(backAllotQtyRow, getKey(cmbRow, new String[]{"mtrl_code"}),
                            curAllotQty);
                    logger.debug("本次分配退料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(substractQty, curAllotQty));
                    // 更新结余
                    cmbRow.setNumeric("new_bl_qtys", NumberUtils.subtract(curBlQtys, curAllotQty));
                    // 更新量
                    cmbRow.setNumeric("back_to_out_store_qty", curAllotQty);
                }
            }
        });
        // 4、分配虚拟库
        DataRow moMnQtyAllotRow = CaseSensitiveDataRowImpl.create(); // 已分配需求
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String key = getKey(cmbRow, new String[]{"mo_code"});
            // 工单需求数
            BigDecimal moNewMnQty = getNumberOrDefaultZero(mnQtyRow, getKey(cmbRow, new String[]{"mo_code"}, "new"));
            // 可分配需求
            BigDecimal allotQty = getNumberOrDefaultZero(moMnQtyAllotRow, key);
            BigDecimal maxSubMoMnQty = NumberUtils.subtract(moNewMnQty, allotQty);
            // 结余
            BigDecimal blQtys = DataRowUtils.getNumericOrDef(cmbRow, "new_bl_qtys", cmbRow.getNumeric("bl_qtys"));
            // 实际分配需求
            BigDecimal curAllotMnQty = maxSubMoMnQty.min(blQtys);
            addQtyToRow(moMnQtyAllotRow, key, curAllotMnQty);
            // 虚拟库
            BigDecimal curVmQty = NumberUtils.subtract(blQtys, curAllotMnQty);
            if (NumberUtils.greater(curVmQty, BigDecimal.ZERO)) {
                // Sets these values outright rather than adding to bl_oqty and vm_qty, as the
                // other cases do.
                cmbRow.setNumeric("new_bl_oqty", curVmQty);
                cmbRow.setNumeric("new_vm_qty", curVmQty);
                cmbRow.setNumeric("back_to_vm_store_qty", curVmQty);
            }
            logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，工单总需求：{}，已分配需求数：{},本次分配需求数：{}，剩余：{}，虚拟库数量：{}", cmbRow.getString("mo_code"), cmbRow.getString("main_code"), cmbRow.getString("mtrl_code"), cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), moNewMnQty, allotQty,
                    curAllotMnQty, NumberUtils.subtract(moNewMnQty, moMnQtyAllotRow.getNumeric(key)),
                    curVmQty);
        });
    }

    /**
     * 计算NNYN模式需要分配的数据：第七步的①<br>
     *
     * @param params                      请求参数
     * @param vmStockQtyUpdDataRow        虚库更新信息
     * @param cmbMnpoolDataTable          计算中的数据集
     * @param outQtyRow                   工单累计出库数量
     * @param mnQtyRow                    工单新需求数量
     */
    private void calcQueueForNnynByStepSevenOfOne(DataRow params, DataRow vmStockQtyUpdDataRow,
                                                  DataTable cmbMnpoolDataTable, DataRow outQtyRow,
                                                  DataRow mnQtyRow) {
        // Case 1 (QS at or below NQ): no virtual stock is created; stock only moves from orders
        // holding too much to orders holding too little.
        DataRow backQtyRow = CaseSensitiveDataRowImpl.create(); // 按工单汇总的退仓数
        DataRow backExistsRow = CaseSensitiveDataRowImpl.create(); // Q>0
        DataRow mpExistsRow = CaseSensitiveDataRowImpl.create(); // Q<0
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String key = getKey(cmbRow, new String[]{"mo_code"});
            // 根据“工单号”判断该工单是否分配过退仓
            BigDecimal substractQty = NumberUtils.subtract(getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, getKey(cmbRow, new String[]{"mo_code"}, "new")));
            if (NumberUtils.greater(substractQty, BigDecimal.ZERO) && backExistsRow.notExists(key)) {
                // 退仓
                logger.debug("子工单：{}，出库总数({})-新需求数({})= {}>0，退到出库仓", cmbRow.getString("mo_code"), getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, getKey(cmbRow, new String[]{"mo_code"}, "new")), substractQty);
                String backQtyKey = getKey(cmbRow, new String[]{"mo_code"});
                addQtyToRow(backQtyRow, backQtyKey,
                        substractQty);
                backExistsRow.setString(key, "y");
            }
            // Shortfall orders are only flagged here; how much they receive depends on what pass
            // one actually returns.
            if (NumberUtils.less(substractQty, BigDecimal.ZERO) && mpExistsRow.notExists(key)) {
                // 备料
                logger.debug("子工单：{}，出库总数({})-新需求数({})= {}<0，待分配备料数", cmbRow.getString("mo_code"), getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, getKey(cmbRow, new String[]{"mo_code"}, "new")), substractQty);
                mpExistsRow.setString(key, "y");
            }
        });
        // No order holds too much, so there is nothing to hand on.
        if (backExistsRow.isEmpty()) {
            // 没有Q>0的工单：直接返回
            logger.debug("------无子工单Q=出库总数-新需求数>0的记录，如果不存在这样的记录，直接退出------");
            return;
        }
        // 1、退仓分配到具体的SKU
        logger.debug("------分配到物料的SKU、批次------");
        DataRow backAllotQtyRow = CaseSensitiveDataRowImpl.create(); // 已分配退仓数
        DataRow mpAllotQtyRow = CaseSensitiveDataRowImpl.create(); // 已分配备料数
        // Pass one returns each order's excess from its rows in table order, each row giving at
        // most its bl_qtys, and tallies the returns per material.
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String key = getKey(cmbRow, new String[]{"mo_code"});
            if (backExistsRow.existsAndNotEmpty(key)) {
                // 总退子工单数
                String backQtyKey = getKey(cmbRow, new String[]{"mo_code"});
                BigDecimal backQty = getNumberOrDefaultZero(backQtyRow, backQtyKey);
                // 已分配的子工单数
                BigDecimal allotQty = getNumberOrDefaultZero(backAllotQtyRow, backQtyKey);
                BigDecimal substractQty = NumberUtils.subtract(backQty, allotQty);
                logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总退料数：{}，已分配退料数：{}，剩余：{}", cmbRow.getString("mo_code"), cmbRow.getString("main_code"), cmbRow.getString("mtrl_code"), cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), backQty, allotQty, substractQty);
                if (NumberUtils.greater(substractQty, BigDecimal.ZERO)) {
                    // 本次可分配
                    // 结余
                    BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");
                    BigDecimal curAllotQty = curBlQtys.min(substractQty); // 本次分配数

                    addQtyToRow(backAllotQtyRow, backQtyKey,
                            curAllotQty);
                    addQtyToRow(backAllotQtyRow, getKey(cmbRow, new String[]{"mtrl_code"}),
                            curAllotQty);
                    logger.debug("本次分配退料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(substractQty, curAllotQty));
                    // 更新结余
                    cmbRow.setNumeric("new_bl_qtys", NumberUtils.subtract(curBlQtys, curAllotQty));
                    // 更新量
                    cmbRow.setNumeric("back_to_out_store_qty", curAllotQty);
                }
            }
        });

        // 2、分配备料
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String key = getKey(cmbRow, new String[]{"mo_code"});
            if (mpExistsRow.existsAndNotEmpty(key)) {
                // 总备料
                String mpQtyKey = getKey(cmbRow, new String[]{"mtrl_code"});
                BigDecimal mpQty = getNumberOrDefaultZero(backAllotQtyRow, mpQtyKey);
                // 已分配备料
                BigDecimal allotQty = getNumberOrDefaultZero(mpAllotQtyRow, mpQtyKey);
                BigDecimal substractQty = NumberUtils.subtract(mpQty, allotQty);
                logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总备料数：{}，已分配备料数：{}，剩余：{}", cmbRow.getString("mo_code"), cmbRow.getString("main_code"), cmbRow.getString("mtrl_code"), cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), mpQty, allotQty, substractQty);
                if (NumberUtils.greater(substractQty, BigDecimal.ZERO)) {
                    // 本次可分配
                    // 结余
                    BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");
                    // 工单累计出库数及新需求数
                    key = getKey(cmbRow, new String[]{"mo_code"});
                    BigDecimal oldOutQty = getNumberOrDefaultZero(outQtyRow, key);
                    key = getKey(cmbRow, new String[]{"mo_code"}, "new");
                    BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);

                    // 允许可分配备料数
                    BigDecimal maxAllotQty = NumberUtils.subtract(newMnQty, oldOutQty);
                    // 已分配的备料
                    String moMainMtrlMpKey = getKey(cmbRow,
                            new String[]{"mo_code", "mtrl_code"}, "mp");
                    BigDecimal moMainMtrlMpAllotQty = getNumberOrDefaultZero(mpAllotQtyRow, moMainMtrlMpKey);
                    maxAllotQty = NumberUtils.subtract(maxAllotQty, moMainMtrlMpAllotQty);
                    // Example: returned 3 for the material, room 5 give 3.
                    BigDecimal curAllotQty = maxAllotQty.min(substractQty); // 本次分配数
                    addQtyToRow(mpAllotQtyRow, moMainMtrlMpKey,
                            curAllotQty);
                    addQtyToRow(mpAllotQtyRow, mpQtyKey,
                            curAllotQty);
                    logger.debug("本次分配备料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(substractQty, curAllotQty));
                    // 更新结余
                    cmbRow.setNumeric("new_bl_qtys", NumberUtils.add(curBlQtys, curAllotQty));
                    // 更新出库量
                    cmbRow.setNumeric("out_store_mp_to_mo_qty", curAllotQty);
                }
            }
        });
    }

    /**
     * Main-code single-order decrease: when more was issued than the new demand, the excess over
     * existing virtual stock is added to virtual stock row by row, with a queue row and a tran row
     * for each addition. The difference is returned unchanged.
     */
    private BigDecimal refreshQueueForNnn(DataRow dsHead, Map<String, List<DataRow>> vmstockMap, DataRow dsChange) {
        List<DataRow> dsRows = dsHead.getObject("ds_change", List.class);
        // Not deduplicated, which is harmless in the IN clauses of the two queries.
        List<String> mainCodeList = dsRows.stream().map(d -> d.getString("main_code")).collect(Collectors.toList());
        // vmQtyDataRow的key是mtrl_code/sku_code/erp_lotno，value是汇总的vm_qty值
        DataRow vmQtyDataRow = CaseSensitiveDataRowImpl.create();
        // 所有虚拟库存数量合计
        BigDecimal vqs = BigDecimal.ZERO;
        for (Map.Entry<String, List<DataRow>> listEntry : vmstockMap.entrySet()) {
            for (DataRow vmRow : listEntry.getValue()) {
                vqs = NumberUtils.add(vqs, vmRow.getNumeric("vm_qty"));
                String key = getKey(vmRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
                // 储存物料+SKU+ERP批号中的虚拟库存数量
                addQtyToRow(vmQtyDataRow, key, vmRow.getNumeric("vm_qty"));
                key = getKey(vmRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "obj");
                // 单行库存虚拟数据
                vmQtyDataRow.setObject(key, vmRow);
            }
        }

        BigDecimal diffQty = dsHead.getNumeric("total_diff_qty");
        logger.debug("总差异数diff_qty：{}，start:", diffQty);
        // 及材领取的数量
        BigDecimal nq = getMoMtrlTotalMnQtyByNotPoint(dsHead, mainCodeList);
        // 该及材关联的BS单信息
        DataTable bsMnLpnData = getMoMtrlBsMnLpnDataByNotPoint(dsHead, mainCodeList);
        if (bsMnLpnData.isEmpty()) {
            logger.debug("无出库数据，退出。");
        } else {
            BigDecimal qs = getMtrlOutQty(dsHead, "total_out_qty");
            // When issues do not exceed demand there is no surplus to store, and nothing is
            // written.
            if (!NumberUtils.greater(qs, nq)) {
                logger.debug("步骤3：如果QS<=NQ，转到步骤7，且非组合工单，退出。");
            } else {
                // 计算虚拟库存总增量: Q=QS-NQ-VQS; Q<=0时直接退出
                BigDecimal totalExtraQty = NumberUtils.subtract(NumberUtils.subtract(qs, nq), vqs);
                if (NumberUtils.lessEqual(totalExtraQty, BigDecimal.ZERO)) {
                    logger.debug("步骤5：计算虚拟库存总增量Q=QS-NQ-VQS：{}={}-{}-{}，如果Q<=0，直接退出，不需要处理任何数据。",
                            totalExtraQty, qs, nq, vqs);
                    return diffQty;
                }
                // 虚拟库存没有该物料+SKU+ERP批次时新建虚拟库存和队列，否则给该虚拟库存增加数量
                DataRow hasMtrlCode = CaseSensitiveDataRowImpl.create();
                for (DataRow lpnRow : bsMnLpnData.getRows()) {
                    String mtrlCode = lpnRow.getString("mtrl_code");
                    // 物料+SKU+ERP批次是否吻合
                    String key = getKey(lpnRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
                    BigDecimal vqi;
                    vqi = getNumberOrDefaultZero(vmQtyDataRow, key);
                    // res_i = max(min(si[i] - vqi[i], Q), 0); res_i <= 0 的行跳过
                    // Q=Q-res_i
                    BigDecimal res_i = NumberUtils.subtract(lpnRow.getNumeric("out_qty"), vqi).min(totalExtraQty).max(BigDecimal.ZERO);
                    if (NumberUtils.lessEqual(res_i, BigDecimal.ZERO)) {
                        continue;
                    } else {
                        // 扣减剩余量
                        totalExtraQty = NumberUtils.subtract(totalExtraQty, res_i);
                    }

                    // 重置物料履历和队列的TrxCode和Seq_no
                    if (hasMtrlCode.notExists(mtrlCode)) {
                        resetMtrlTranTrxCodeAndSeq(dsHead, mtrlCode);
                        hasMtrlCode.setString(mtrlCode, "y");
                    }
                    // 判断是否存在该物料的虚拟库存。case1:没有该物料+SKU+ERP批次属性，需要新增虚拟库存和队列；否则进行加数量
                    if (vmQtyDataRow.notExists(key)) {
                        // 不存在该物料+SKU+ERP批次的组合，则新建虚拟记录:bs_fifo_queue/bs_vm_stock
                        DataRow addVmStockRow = DataRowImpl.create();
                        // "org_code", "vm_store_code"
                        BsUtils.setColumnCodeAndValueFromRow(addVmStockRow, dsHead, new String[]{"org_code", "vm_store_code"});
                        // "mtrl_code","erp_lotno", "sku_code"
                        BsUtils.setColumnCodeAndValueFromRow(addVmStockRow, lpnRow, new String[]{"mtrl_code", "erp_lotno", "sku_code"});
                        addVmStockRow.setString("ref_code", dsHead.getString("mo_code"));
                        addVmStockRow.setInt("vm_type", 1);
                        addVmStockRow.setObject("vm_qty", res_i);
                        addVmStockRow.setObject("vm_stock_id", uuidHelper.next());
                        masterDaoHelper.insertTable("bs_vm_stock", addVmStockRow);
                        logger.debug("新增虚拟库存数据：工单：{}，物料：{}，SKU：{}，ERP批次：{}，虚拟库存数量：{}",
                                addVmStockRow.getString("ref_code"),addVmStockRow.getString("mtrl_code"),
                                DataRowUtils.getStringOrDef(addVmStockRow,"sku_code",""),
                                DataRowUtils.getStringOrDef(addVmStockRow,"erp_lotno",""),
                                res_i);

                        // Backflush领料队列处理
                        addVmStockQueueForBack(dsHead, dsChange, addVmStockRow, res_i);
                        // 新建物料履历
                        addVmStockMtrlTranDtoForBack(dsHead, dsChange, addVmStockRow, res_i);
                    } else {
                        // 存在该物料+SKU+ERP批次的虚拟库存则更新，
                        key = getKey(lpnRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "obj");
                        // 原始的row数据，SKU+ERP批次
                        DataRow oldDataRow = vmQtyDataRow.getObject(key, DataRow.class);
                        DataRow updVmRow = DataRowImpl.create();
                        // 更新虚拟库存的数量：原数量加上本次分配量
                        updVmRow.setNumeric("vm_qty", NumberUtils.add(oldDataRow.getNumeric("vm_qty"), res_i));
                        // Passes the row's id and old quantity as old_ columns, the same shape
                        // every updateTable call here uses.
                        BsUtils.setOldColumnCodeAndValueFromRow(updVmRow, oldDataRow, new String[]{"vm_stock_id", "vm_qty"});
                        masterDaoHelper.updateTable("bs_vm_stock", updVmRow);
                        logger.debug("更新虚拟库存数据：工单：{}，物料：{}，SKU：{}，ERP批次：{}，原数量：{}，增加虚拟库存数量：{}",
                                oldDataRow.getString("ref_code"),oldDataRow.getString("mtrl_code"),
                                DataRowUtils.getStringOrDef(oldDataRow,"sku_code",""),
                                DataRowUtils.getStringOrDef(oldDataRow,"erp_lotno",""),
                                oldDataRow.getNumeric("vm_qty"),
                                res_i);

                        // Backflush领料队列处理
                        addVmStockQueueForBack(dsHead, dsChange, oldDataRow, res_i);

                        // 新建物料履历
                        addVmStockMtrlTranDtoForBack(dsHead, dsChange, oldDataRow, res_i);
                    }

                    // Stops as soon as the surplus is fully placed; rows left over are not
                    // visited.
                    if (NumberUtils.lessEqual(totalExtraQty, BigDecimal.ZERO)) {
                        logger.debug("总差异数diff_qty：{}，end:", diffQty);
                        return diffQty;
                    }
                }
            }
        }
        logger.debug("总差异数diff_qty：{}，end:", diffQty);
        return diffQty;
    }

	/**
	 * 刷新队列
	 */
	private void refreshQueueForNyyn(DataRow params, Map<String, List<DataRow>> keyVmStockMap, DataTable vmStockDataTable) {
		List<DataRow> dsChanges = params.getObject("ds_change", List.class);

		// Holds old, new and diff demand under prefix+order+main keys; 1101 reads diff by writing
		// the prefix by hand, which gives the same key.
		DataRow moMainQtyRow = CaseSensitiveDataRowImpl.create();                // 工单-主料的变动数量
		List<String> moCodeList = new ArrayList<>();    // 工单CODE列表
		List<String> mainCodeList = new ArrayList<>();  // 主料CODE列表
		List<String> moMainCodeList = new ArrayList<>();  // 工单-主料CODE列表
		DataRow moMainExistsRow = CaseSensitiveDataRowImpl.create();            // 工单-主料表
		// Tracks, per order+main, how much round one released; back_ and out_ flag keys mark which
		// pairs gave stock and which are still short.
		DataRow subAllotMnQtyRow = CaseSensitiveDataRowImpl.create();          // 调拨的数量

		for (DataRow dsChange : dsChanges) {
			String key = getKey(dsChange, new String[]{"mo_code", "main_code"}, "old");
			addQtyToRow(moMainQtyRow, key, getOldMnQty(params, dsChange)); // 按单据-主码存储旧数量

			key = getKey(dsChange, new String[]{"mo_code", "main_code"}, "new");
			addQtyToRow(moMainQtyRow, key, getNewMnQty(params, dsChange)); // 按单据-主码存储新数量

			key = getKey(dsChange, new String[]{"mo_code", "main_code"}, "diff");
			addQtyToRow(moMainQtyRow, key, getDiffQty(params, dsChange)); // 按单据-主码存储差异数量

			if (!moCodeList.contains(dsChange.getString("mo_code"))) {
				moCodeList.add(dsChange.getString("mo_code"));
			}

			if (!mainCodeList.contains(dsChange.getString("main_code"))) {
				mainCodeList.add(dsChange.getString("main_code"));
			}

			String moMainKey = getKey(dsChange, new String[]{"mo_code", "main_code"});
			moMainExistsRow.setString(moMainKey, dsChange.getString("main_code"));
			if (!moMainCodeList.contains(moMainKey)) {
				moMainCodeList.add(moMainKey);
			}
		}

		// 当前虚拟库存
		BigDecimal totalVmQty = BigDecimal.ZERO;
		for (Map.Entry<String, List<DataRow>> entry : keyVmStockMap.entrySet()) {
			for (DataRow vmStockRow : entry.getValue()) {
				totalVmQty = NumberUtils.add(totalVmQty, vmStockRow.getNumeric("vm_qty"));
			}
		}

		// 需求增量
		BigDecimal totalDiffQty = params.getNumeric("total_diff_qty");

		// Both branches only log; the comparison itself is repeated inside the loops.
		if (NumberUtils.greater(totalVmQty, totalDiffQty)) {
			logger.debug("\u5f53\u865a\u62df\u5e93\u603b\u6570:{}>\u9700\u6c42\u589e\u91cf:{}\u65f6:", totalVmQty, totalDiffQty);
		} else {
			logger.debug("\u5f53\u865a\u62df\u5e93\u603b\u6570:{}<=\u9700\u6c42\u589e\u91cf:{}\u65f6:", totalVmQty, totalDiffQty);
		}


		logger.debug("\u7b2c\u4e00\u8f6e\u5206\u914d start:");

		/**
		 * 真实合并料盘
		 */
		DataTable cmbMnpoolDataTable = getAllBsCmbMnpoolForNy(params, moMainExistsRow, mainCodeList);

		Map<String, List<DataRow>> cmbMnpoolCollect =
				(Map) cmbMnpoolDataTable.stream().collect(Collectors.groupingBy(cmbMnpoolRow -> getKey(cmbMnpoolRow, new String[]{"mo_code", "main_code"})));
		for (String moMainKey : moMainCodeList) {       // 按工单-主料CODE循环:
			String curMainCode = moMainExistsRow.getString(moMainKey);

			// 工单主料的数量差异值
			BigDecimal diffQty = getNumberOrDefaultZero(moMainQtyRow, "diff" + moMainKey);

			logger.debug("\u5de5\u5355\u4e3b\u6599\uff1a{}\uff0c\u5dee\u5f02\u6570diff_qty\uff1a{}:", moMainKey, diffQty);

			// 当主料调拨出数量汇总
			BigDecimal subAllotOutQty = BigDecimal.ZERO;
			// 取出所有在制合并料盘
			if (cmbMnpoolCollect.get(moMainKey) != null) {
				List<DataRow> cmbMnpoolList = cmbMnpoolCollect.get(moMainKey);
				// 当工单主料库存总数
				BigDecimal moMainTotalOutQty = BigDecimal.ZERO;
				// Current holding of the pair, the sum of bl_qtys over its rows.
				for (DataRow dataRow : cmbMnpoolList) {
					moMainTotalOutQty = NumberUtils.add(moMainTotalOutQty, dataRow.getNumeric("bl_qtys"));
				}

				// 需求主料数 < 现有主料数
				if (NumberUtils.less(diffQty, BigDecimal.ZERO)) {
					for (DataRow row : cmbMnpoolList) {
						if (NumberUtils.greater(row.getNumeric("vm_qty"), BigDecimal.ZERO)) {
							BigDecimal vmQty = row.getNumeric("vm_qty");
							// 调拨后 > 需求
							if (NumberUtils.greater(totalVmQty, totalDiffQty) && NumberUtils.greater(vmQty, BigDecimal.ZERO)) {
								// 当前主料的新增数量
								String newMnQtyKey = getKey(row, new String[]{"mo_code", "main_code"}, "new");
								BigDecimal newMnQty = getNumberOrDefaultZero(moMainQtyRow, newMnQtyKey);
								if (NumberUtils.greater(moMainTotalOutQty, newMnQty)) {

									// 多加虚拟库数量
									BigDecimal maxDiffVmQty = NumberUtils.subtract(totalVmQty, totalDiffQty);
									BigDecimal usedVmQty = getNumberOrDefaultZero(params, "used_vm_qty");
									BigDecimal subVmQty = NumberUtils.subtract(maxDiffVmQty, usedVmQty);
									if (NumberUtils.greater(subVmQty, BigDecimal.ZERO)) {
										// 最多移除虚拟库数量
										subVmQty = NumberUtils.subtract(moMainTotalOutQty, newMnQty).min(subVmQty);
										// Example: row vm 5, reserve allowance 6, holding 20 and
										// new demand 12 give min(8,6)=6 kept, so max(5-6,0)=0 is
										// released.
										vmQty = NumberUtils.subtract(vmQty, subVmQty).max(BigDecimal.ZERO);
										addQtyToRow(params, "used_vm_qty", vmQty);
										logger.debug("\u5206\u914d\u4e3b\u6599\uff1a{}\uff0c\u7269\u6599\uff1a{}\uff0cSKU\uff1a{}\uff0cERP\u6279\u6b21\uff1a{}\uff0c\u4fdd\u7559\u865a\u62df\u5e93\u6570\u91cf\uff1a{}",
												row.getString("main_code"),
												row.getString("mtrl_code"),
												row.getString("sku_code"),
												row.getString("erp_lotno"),
												subVmQty);
									}
								}
							}

							logger.debug("\u5206\u914d\u4e3b\u6599\uff1a{}\uff0c\u7269\u6599\uff1a{}\uff0cSKU\uff1a{}\uff0cERP\u6279\u6b21\uff1a{}\uff0c\u865a\u62df\u5e93\u6570\u91cf\uff1a{}",
									row.getString("main_code"),
									row.getString("mtrl_code"),
									row.getString("sku_code"),
									row.getString("erp_lotno"),
									vmQty
							);
							// Releasing virtual stock lowers vm_qty, bl_qtys and bl_oqty together;
							// addQtyToRow floors these three at zero.
							addQtyToRow(row, "allot_back_qty", vmQty);                // 虚拟库调拨出
							addQtyToRow(row, "vm_qty", vmQty.negate());                // 虚拟库调拨出
							addQtyToRow(row, "bl_qtys", vmQty.negate());           // 销减当前库存
							addQtyToRow(row, "bl_oqty", vmQty.negate());           // 消减当前可用量
							addQtyToRow(subAllotMnQtyRow, moMainKey, vmQty);
						}
						// Physical stock of the pair after the release, summed as bl_qtys minus
						// vm_qty.
						subAllotOutQty = NumberUtils.add(subAllotOutQty, NumberUtils.subtract(row.getNumeric("bl_qtys"), row.getNumeric("vm_qty")));
						logger.debug("\u6c47\u603b\u5f53\u524d\u5f85\u9000\u6599\u6570\u91cf\uff1a{}\uff0c\u603b\u6570\uff1a{}", NumberUtils.subtract(row.getNumeric("bl_qtys"),
								row.getNumeric("vm_qty")), subAllotOutQty);

						subAllotMnQtyRow.setString("back_" + moMainKey, "y");                 // 当前工单调出点
					}
					// 将调拨保留数量分配给当前需求
					if (NumberUtils.greater(subAllotOutQty, BigDecimal.ZERO)) {
						// Returns physical stock beyond new demand, row by row. Example: physical
						// 18 and new demand 12 return 6 from the first row that has at least 6,
						// after which the loop stops.
						for (DataRow row : cmbMnpoolList) {
							BigDecimal maxAllotBlQtys = NumberUtils.subtract(row.getNumeric("bl_qtys"), row.getNumeric("vm_qty"));
							if (NumberUtils.greater(maxAllotBlQtys, BigDecimal.ZERO)) {
								String newMnQtykey = getKey(row, new String[]{"mo_code", "main_code"}, "new");
								BigDecimal newTotalMnQty = getNumberOrDefaultZero(moMainQtyRow, newMnQtykey);
								// 最大调拨回数量
								BigDecimal maxAllotOutQty = NumberUtils.subtract(subAllotOutQty, newTotalMnQty).max(BigDecimal.ZERO);
								if (NumberUtils.equal(maxAllotOutQty, BigDecimal.ZERO)) {
									break;
								}
								BigDecimal backQty = maxAllotBlQtys.min(maxAllotOutQty);        // 分配比对取小值
								logger.debug("\u5206\u914d\u4e3b\u6599\uff1a{}\uff0c\u7269\u6599\uff1a{}\uff0cSKU\uff1a{}\uff0cERP\u6279\u6b21\uff1a{}\uff0c\u5269\u4f59\u603b\u5f85\u9000\u6599\u6570\u91cf\uff1a{}\uff0c\u672c\u6b21\u5206\u914d\uff1a{}",
										row.getString("main_code"),
										row.getString("mtrl_code"),
										row.getString("sku_code"),
										row.getString("erp_lotno"),
										maxAllotOutQty, backQty);
								addQtyToRow(row, "common_back_qty", backQty);                // 退回
								addQtyToRow(row, "bl_qtys", backQty.negate());             // 减少当前仓库数量
								addQtyToRow(row, "bl_oqty", backQty.negate());             // 减少当前可用量
								subAllotOutQty = NumberUtils.subtract(subAllotOutQty, backQty);        // 调拨保留量
								addQtyToRow(subAllotMnQtyRow, moMainKey, backQty);
								subAllotMnQtyRow.setString("back_" + moMainKey, "y");
							}
						}
					}
				}
				// 需求主料数 > 现有主料数
				if (NumberUtils.greater(diffQty, BigDecimal.ZERO)) {
					for (DataRow row : cmbMnpoolList) {
						if (NumberUtils.greater(row.getNumeric("vm_qty"), BigDecimal.ZERO)) {
							// 调拨出数量
							BigDecimal mpOutQty = row.getNumeric("vm_qty").min(diffQty);

							logger.debug("\u5206\u914d\u4e3b\u6599\uff1a{}\uff0c\u7269\u6599\uff1a{}\uff0cSKU\uff1a{}\uff0cERP\u6279\u6b21\uff1a{}\uff0c\u5f85\u865a\u62df\u5e93\u5907\u6599\u5230\u5de5\u5355\u6570\u91cf\uff1a{}",
									row.getString("main_code"),
									row.getString("mtrl_code"),
									row.getString("sku_code"),
									row.getString("erp_lotno"),
									mpOutQty);

							addQtyToRow(row, "allot_out_qty", mpOutQty);                // 调拨出数量
							addQtyToRow(row, "vm_qty", mpOutQty.negate());             // 减少库存
							addQtyToRow(row, "bl_oqty", mpOutQty.negate());             // 减少可用量
							diffQty = NumberUtils.subtract(diffQty, mpOutQty);

							// 调拨后 < 需求 && 当前需求已备料，剩下的要退回
							if (NumberUtils.less(totalVmQty, totalDiffQty) && NumberUtils.equal(diffQty, BigDecimal.ZERO)) {
								BigDecimal vmQty = row.getNumeric("vm_qty");
								if (NumberUtils.greater(vmQty, BigDecimal.ZERO)) {
									addQtyToRow(row, "allot_back_qty", vmQty);                // 退回
									row.setNumeric("vm_qty", BigDecimal.ZERO);      // 退回后虚拟库应为0
									addQtyToRow(row, "bl_qtys", vmQty.negate());           // 减少当前仓库数量
									addQtyToRow(row, "bl_oqty", vmQty.negate());           // 减少当前仓库可用量
									subAllotOutQty = NumberUtils.add(subAllotOutQty, vmQty);
									subAllotMnQtyRow.setString("back_" + moMainKey, "y");
								}
							}
							if (NumberUtils.greater(totalVmQty, totalDiffQty)) {
								// 取得当前主料新增数量
								String newMnQtyKey = getKey(row, new String[]{"mo_code", "main_code"}, "new");
								BigDecimal newMnQty = getNumberOrDefaultZero(moMainQtyRow, newMnQtyKey);

								if (NumberUtils.greater(moMainTotalOutQty, newMnQty)) {
									BigDecimal maxDiffVmQty = NumberUtils.subtract(totalVmQty, totalDiffQty);
									BigDecimal usedVmQty = getNumberOrDefaultZero(params, "used_vm_qty");
									BigDecimal subVmQty = NumberUtils.subtract(maxDiffVmQty, usedVmQty);
									if (NumberUtils.greater(subVmQty, BigDecimal.ZERO)) {
										subVmQty = NumberUtils.subtract(moMainTotalOutQty, newMnQty).min(subVmQty);
										BigDecimal vmQty = row.getNumeric("vm_qty");
										BigDecimal curMpOutQty = NumberUtils.subtract(vmQty, subVmQty).max(BigDecimal.ZERO);
										addQtyToRow(params, "used_vm_qty", curMpOutQty);

										logger.debug("\u5206\u914d\u4e3b\u6599\uff1a{}\uff0c\u7269\u6599\uff1a{}\uff0cSKU\uff1a{}\uff0cERP\u6279\u6b21\uff1a{}\uff0c\u4fdd\u7559\u865a\u62df\u5e93\u6570\u91cf\uff1a{}",
												row.getString("main_code"),
												row.getString("mtrl_code"),
												row.getString("sku_code"),
												row.getString("erp_lotno"),
												curMpOutQty
										);

										if (NumberUtils.greater(curMpOutQty, BigDecimal.ZERO)) {
											addQtyToRow(row, "allot_back_qty", curMpOutQty);          // 虚拟库调拨出
											addQtyToRow(row, "vm_qty", curMpOutQty.negate());           // 虚拟库调拨出
											addQtyToRow(row, "bl_qtys", curMpOutQty.negate());          // 消减当前库存
											addQtyToRow(row, "bl_oqty", curMpOutQty.negate());          // 消减当前可用量
											subAllotOutQty = NumberUtils.add(subAllotOutQty, curMpOutQty);
											subAllotMnQtyRow.setString("back_" + moMainKey, "y");
										}
									}
								}
							}
						}

						if (NumberUtils.greater(diffQty, BigDecimal.ZERO)) {

							// 记录最后一条记录
							setLastRow(params, curMainCode, row);
						}
					}
				}

				// 存在不足：汇总当前调拨不够数量
				if (NumberUtils.greater(diffQty, BigDecimal.ZERO)) {
					DataRow row = getLastRow(params, curMainCode);
					subAllotMnQtyRow.setString("out_" + moMainKey, "y");
					if (!row.isEmpty()) {
						logger.debug("\u53e0\u52a0\u4e3b\u6599\uff1a{}\uff0c\u7269\u6599\uff1a{}\uff0cSKU\uff1a{}\uff0cERP\u6279\u6b21\uff1a{}\uff0c\u5269\u4f59\u5206\u914d\u603b\u6570\uff1a{}",
								row.getString("main_code"),
								row.getString("mtrl_code"),
								row.getString("sku_code"),
								row.getString("erp_lotno"),
								diffQty);
					}

				}
			}   // 循环合并料盘完成
		}    // 循环合并工单主料完成

		logger.debug("\u7b2c\u4e00\u8f6e\u5206\u914d end:");

		// 当复杂对码情况：
		// 如同一个主料对多个工单，有的工单用量足够，而有的不够，需要再次分配
		if (isComplexMo(params)) {
			logger.debug("\u7b2c\u4e8c\u8f6e\u5206\u914d start:");
			for (String mainCode : mainCodeList) {
				List<DataRow> diffGreaterZeroList = new ArrayList<>();
				List<DataRow> diffLessZeroList = new ArrayList<>();

				/**
				 * 找出当前主料下的所有工单
				 */
				for (String moMainKey : moMainCodeList) {
					if (StringUtils.equals(mainCode, DataRowUtils.getStringOrDef(moMainExistsRow, moMainKey, ""))) {
						List<DataRow> cmbMnpoolList = cmbMnpoolCollect.get(moMainKey);
						if (subAllotMnQtyRow.exists("back_" + moMainKey)) {
							// Pairs of the same main code split into givers (flagged back_) and
							// takers (flagged out_); a pair can be in both lists.
							diffLessZeroList.addAll(cmbMnpoolList);
						}
						if (subAllotMnQtyRow.exists("out_" + moMainKey)) {
							diffGreaterZeroList.addAll(cmbMnpoolList);
						}
					}
				}

				// 当前主料在各工单的现有数量
				DataRow newOutQtyRow = CaseSensitiveDataRowImpl.create();
				for (DataRow greaterRow : diffGreaterZeroList) {
					String curMoMainKey = getKey(greaterRow, new String[]{"mo_code", "main_code"});
					// Current holding per taker pair, so a taker is never filled past its new
					// demand.
					addQtyToRow(newOutQtyRow, curMoMainKey, greaterRow.getNumeric("bl_qtys"));
				}

				// 当前主料在其工单的调拨数量
				DataRow subAllotMnUsedQtyRow = CaseSensitiveDataRowImpl.create();

				// 在第一轮已分配的
				for (DataRow lessRow : diffLessZeroList) {
					String moMainKey = getKey(lessRow, new String[]{"mo_code", "main_code"});

					// Resets available surplus to the row's virtual stock before round two
					// reallocates.
					lessRow.setNumeric("bl_oqty", lessRow.getNumeric("vm_qty"));

					BigDecimal allotBackQty = getNumberOrDefaultZero(lessRow, "allot_back_qty");
					BigDecimal allotOutQty = getNumberOrDefaultZero(lessRow, "common_back_qty");
					// What this giver row released in round one, through allot_back_qty and
					// common_back_qty together.
					BigDecimal totalAllotOutQty = NumberUtils.add(allotBackQty, allotOutQty);

					// 本次回倒数量
					if (NumberUtils.lessEqual(totalAllotOutQty, BigDecimal.ZERO)) {
						continue;
					}

					// 按工单分配数量
					for (DataRow greaterRow : diffGreaterZeroList) {
						String curMoMainKey = getKey(greaterRow, new String[]{"mo_code", "main_code"});
						if (subAllotMnQtyRow.notExists("out_" + curMoMainKey)) {
							continue;
						}

						greaterRow.setNumeric("bl_oqty", greaterRow.getNumeric("vm_qty"));

						if (NumberUtils.lessEqual(totalAllotOutQty, BigDecimal.ZERO)) {
							break;
						}

						// 当前主料在工单回倒的料数量
						BigDecimal totalSubAllotMnQty = getNumberOrDefaultZero(subAllotMnQtyRow, moMainKey);

						BigDecimal usedAllotQty = getNumberOrDefaultZero(subAllotMnUsedQtyRow, moMainKey);

						BigDecimal subAllotMnQty = NumberUtils.subtract(totalSubAllotMnQty, usedAllotQty);


						// 调拨数量不能超过需求差异的数量
						// 工单主料需求差异值
						BigDecimal diffQty = getNumberOrDefaultZero(moMainQtyRow, "diff" + curMoMainKey);

						String curMoMainDiffAllotQtyKey = getKey(greaterRow, new String[]{"mo_code", "main_code"}, "diff_allot");
						//  当前工单-主料获得分配料的数量
						BigDecimal curMoMainDiffAllotQty = getNumberOrDefaultZero(subAllotMnUsedQtyRow, curMoMainDiffAllotQtyKey);

						// 汇总分配需要满足件数不能已分配数量
						BigDecimal newTotalOutQty = getNumberOrDefaultZero(newOutQtyRow, curMoMainKey);

						String newMnQtyKey = getKey(greaterRow, new String[]{"mo_code", "main_code"}, "new");

						BigDecimal newMnQty = getNumberOrDefaultZero(moMainQtyRow, newMnQtyKey);

						// Taker room = new demand - holding, limited by its difference and floored
						// at zero. Example: new 20, holding 15, diff 8 give 5.
						diffQty = NumberUtils.subtract(newMnQty, newTotalOutQty).min(diffQty).max(BigDecimal.ZERO);

						// 调拨数量不能超过需求差异的数量
						BigDecimal subMoMainDiffAllotQty = NumberUtils.subtract(diffQty, curMoMainDiffAllotQty);

						// 取最小值
						subAllotMnQty = subAllotMnQty.min(subMoMainDiffAllotQty);

						if (NumberUtils.lessEqual(subAllotMnQty, BigDecimal.ZERO)) {
							continue;
						}

						// 调拨数量
						BigDecimal curAllotQty = totalAllotOutQty.min(subAllotMnQty);

						addQtyToRow(greaterRow, "mp_out_qty", curAllotQty);
						addQtyToRow(greaterRow, "bl_qtys", curAllotQty);
						// 标记当前主料在工单已分配的数量
						addQtyToRow(subAllotMnUsedQtyRow, moMainKey, curAllotQty);

						// 工单-主料已分配数量
						addQtyToRow(subAllotMnUsedQtyRow, curMoMainDiffAllotQtyKey, curAllotQty);

						totalAllotOutQty = NumberUtils.subtract(totalAllotOutQty, curAllotQty);
					}

					// 分配后剩余的数量
					if (NumberUtils.greater(totalAllotOutQty, BigDecimal.ZERO)) {
						addQtyToRow(lessRow, "allot_in_vm_qty", totalAllotOutQty);
						addQtyToRow(lessRow, "bl_qtys", totalAllotOutQty);
						addQtyToRow(lessRow, "bl_oqty", totalAllotOutQty);
						addQtyToRow(lessRow, "vm_qty", totalAllotOutQty);
					}
				}
			}

			// 变动后的合并待发
			DataTable cmbMnpoolDataTableNew = addCmbMnpoolQueueListNyy(params, cmbMnpoolCollect);

			logger.debug("\u7b2c\u4e8c\u8f6e\u5206\u914d end:");

			// 更新虚拟库
			updateVmStockByCmbMnpool(params, cmbMnpoolDataTableNew, vmStockDataTable);

			// 更新合并待发
			updateCmbMnPoolList(cmbMnpoolDataTableNew);
		}

	}

	/**
	 * Flattens the grouped rows back into one table; the rows are the same objects, so changes
	 * made in the groups carry over.
	 */
	private DataTable addCmbMnpoolQueueListNyy(DataRow params, Map<String, List<DataRow>> cmbMnpoolCollect) {
		DataTable cmbMnpoolDataTable = new DataTable();
		for (Map.Entry<String, List<DataRow>> entry : cmbMnpoolCollect.entrySet()) {
			String moMainKey = entry.getKey();

			// 所有的真实合并料盘
			for (DataRow row : cmbMnpoolCollect.get(moMainKey)) {
				cmbMnpoolDataTable.add((DataRowImpl) row);
			}
		}
		addCmbMnpoolQueueList(params, cmbMnpoolDataTable, null);
		return cmbMnpoolDataTable;
	}

    /**
     * Loads the sub-order pool rows for the given main codes once per request and caches them
     * under cmb_mnpool_table, the same key getAllBsCmbMnpool reads, so whichever runs first fills
     * the cache for both.
     */
    private DataTable getAllBsCmbMnpoolForNy(DataRow params, DataRow moMainExistsRow, List<String> mainCodeList) {
        if (params.exists("cmb_mnpool_table")) {
            return params.getObject("cmb_mnpool_table", DataTable.class);
        }
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("complex_mo_code", DataRowUtils.getStringOrDef(params, "complex_mo_code", ""));
        checkParams.setObject("main_code_list", mainCodeList);
        StringBuilder query = new StringBuilder();
        query.append("with temp_mo as (\n");
        // Sub-orders are bs_mo rows that are not complex themselves and name the head order as
        // complex_mo_code.
        query.append("select org_code ,mo_code from bs_mo where is_complex_mo = 'n' and complex_mo_code=:complex_mo_code and org_code =:org_code \n");
        query.append(")\n");
        query.append("select a.global_id,a.org_code,a.ref_code,a.cmb_mnpool_id,a.mtrl_code,a.main_code,a.erp_lotno,a.sku_code,a.bl_qtys,a.bl_oqty,a.vm_qty\n");
        query.append("from bs_cmb_mnpool a\n");
        query.append("inner join temp_mo on  a.ref_code=temp_mo.mo_code and temp_mo.org_code=a.org_code\n");
        query.append("where temp_mo.org_code =:org_code\n");
        query.append("and a.main_code in (:main_code_list)\n");
        query.append("order by a.ref_code");

        DataTable dataTable = this.masterDaoHelper.select(query.toString(), checkParams);
        // The filter also records old_* snapshots and copies ref_code into mo_code and mn_code, so
        // getKey on mo_code works for pool rows.
        List<DataRowImpl> newList = dataTable.stream().filter(row -> {
            // 旧数据
            row.setNumeric("old_bl_qtys", row.getNumeric("bl_qtys"));
            row.setNumeric("old_bl_oqty", row.getNumeric("bl_oqty"));
            row.setNumeric("old_vm_qty", row.getNumeric("vm_qty"));
            // 赋值
            row.setString("mn_code", row.getString("ref_code"));
            row.setString("mo_code", row.getString("ref_code"));
            // Keeps only rows whose order+main pair came from a change row.
            return moMainExistsRow.existsAndNotEmpty(
                    this.getKey(row, new String[]{"mo_code", "main_code"}));
        }).collect(Collectors.toList());
        // Replaces the rows in place, so the cached table holds only the rows that passed the
        // filter.
        dataTable.clearRows();
        dataTable.addRows(newList);
        params.setObject("cmb_mnpool_table", dataTable);
        return dataTable;
    }

    /**
     * Complex increase on the main-code path uses the same routine as the point-material path.
     */
    private void refreshQueueForNyyy(DataRow params, Map<String, List<DataRow>> mtrlVmStockMap) {
        this.refreshQueueForYyyy(params, mtrlVmStockMap);
    }

    /**
     * Main-code single-order increase: uses virtual stock, material by material in list order,
     * until the total difference is covered, and returns what is left.
     */
    private BigDecimal refreshQueueForNyn(DataRow params, DataRow dsChange, Map<String, List<DataRow>> mtrlVmStockMap, BigDecimal diffQty, List<String> mtrlCodeList) {
        logger.debug("总差异数diff_qty：{}, 分配虚拟库start:", diffQty);
        for (String curMtrlCode : mtrlCodeList) {
            logger.debug("主料：{}，物料：{}，剩余可已分配差异数：{}", dsChange.getString("main_code"), curMtrlCode, diffQty);
            // Checked at the top of each material as well, so once the difference is used up no
            // further material is visited.
            if (NumberUtils.equal(diffQty, BigDecimal.ZERO)) {
                break;
            }
            if (mtrlVmStockMap.get(curMtrlCode) != null) {
                for (DataRow vmStockRow : mtrlVmStockMap.get(curMtrlCode)) {
                    if (NumberUtils.greater(vmStockRow.getNumeric("vm_qty"), BigDecimal.ZERO)) {
                        // Example: difference 10 with stock rows 6 and 7 uses 6, then 4, leaving 3
                        // on the second row.
                        BigDecimal allotQty = vmStockRow.getNumeric("vm_qty").min(diffQty);
                        // Resetting first lets the queue row built next set the tran code and
                        // sequence for this material.
                        this.resetMtrlTranTrxCodeAndSeq(params, curMtrlCode);
                        this.addVmStockQueueForMp(params, dsChange, vmStockRow, allotQty);
                        // 重新设置虚拟的状态
                        this.updateVmStockDto(params, vmStockRow, allotQty);
                        this.addVmStockMtrlTranDtoForMp(params, dsChange, vmStockRow, allotQty);
                        logger.debug("分配虚拟库物料：{}，SKU：{}，批次：{}，数量：{}，虚拟库剩余数量：{}", vmStockRow.getString("mtrl_code"),
                                vmStockRow.getString("sku_code"), vmStockRow.getString("erp_lotno"),
                                allotQty, vmStockRow.getString("vm_qty"));
                        diffQty = NumberUtils.subtract(diffQty, allotQty);
                        if (NumberUtils.equal(diffQty, BigDecimal.ZERO)) {
                            break;
                        }
                    }
                }
            }
        }
        logger.debug("剩余差异数：{}, 分配虚拟库end:", diffQty);
        return diffQty;
    }

    /**
     * Maps each stock row's order+material+lot+SKU to its virtual store. vm_store_default is the
     * first stock row's store, or the head order's store when there is no stock.
     */
    private void setVmStockStoreCode(DataRow params, DataTable vmStockTable) {
        DataRow vmStoreCodeRow = CaseSensitiveDataRowImpl.create();
        vmStockTable.forEach(row -> {
            // Key order is ref_code, mtrl_code, erp_lotno, sku_code; getVmStoreCode builds its
            // lookup key in the same order.
            String key = this.getKey(row, new String[]{"ref_code", "mtrl_code", "erp_lotno", "sku_code"});
            vmStoreCodeRow.setString(key, row.getString("vm_store_code"));
            if (params.notExists("vm_store_default")) {
                params.setString("vm_store_default", row.getString("vm_store_code"));
            }
        });
        if (params.notExists("vm_store_default")) {
            DataRow bsMoRow = this.getMoRow(params, params.getString("mo_code"));
            params.setString("vm_store_default", bsMoRow.getString("vm_store_code"));
        }
        params.setObject("vm_store_row", vmStoreCodeRow);
    }

    /**
     * Plain lookup of the store copied from the first cached work order.
     */
    private String getVmStoreCode(DataRow params) {
        return params.getString("vm_store_code");
    }

    /**
     * Resolves the virtual store for a pool row. A child material is looked up under its complex
     * code, and in multi-order runs under the head order, because virtual stock is kept under
     * those codes.
     */
    private String getVmStoreCode(DataRow params, DataRow row) {
        DataRow selRow = DataRowImpl.create();
        BsUtils.setColumnCodeAndValueFromRow(selRow, row, new String[]{"ref_code", "mtrl_code", "erp_lotno", "sku_code"});
        String complexMtrlCode = this.getComplexMtrlCode(params, row.getString("mtrl_code"));
        if (StringUtils.isNotBlank(complexMtrlCode)) {
            selRow.setString("mtrl_code", complexMtrlCode);
        }
        if (this.isComplexMo(params)) {
            selRow.setString("ref_code", params.getString("mo_code"));
        }
        String key = this.getKey(selRow, new String[]{"ref_code", "mtrl_code", "erp_lotno", "sku_code"});
        if (params.existsAndNotNull("vm_store_row")) {
            DataRow vmStoreCodeRow = params.getObject("vm_store_row", DataRow.class);
            // An unknown key falls back to vm_store_default; without vm_store_row at all the head
            // store is used.
            return DataRowUtils.getStringOrDef(vmStoreCodeRow, key, params.getString("vm_store_default"));
        } else {
            return params.getString("vm_store_code");
        }
    }

    /**
     * 补充：物料复合编码和配板数赋值
     * 补充：opt_src_type
     *
     * @param params 依赖参数
     */
    private void setParamsAttr(DataRow params) {
        // An absent or empty opt_src_type gets the fixed default 41, which every queue and tran
        // row copies.
        if (params.notExistsOrIsEmpty("opt_src_type")) {
            params.setObject("opt_src_type", 41);
        }
        if (this.hasComplexMtrlCode(params)) {
            DataTable complexMtrlTable = this.getComplexTable(params);
            DataRow boardDataRow = CaseSensitiveDataRowImpl.create();
            // board_qty per child material; getBoardQty converts between child units and
            // complex-material boards with it.
            complexMtrlTable.forEach(row -> boardDataRow.setNumeric(row.getString("mtrl_code"), row.getNumeric("board_qty")));
            params.setObject("board_data_row", boardDataRow);
        }
    }

    private BigDecimal getBoardQty(DataRow params, String mtrlCode) {
        DataRow boardDataRow = params.getObject("board_data_row", DataRow.class);
        // Materials missing from the map count as one unit per board.
        return DataRowUtils.getNumericOrDef(boardDataRow, mtrlCode, BigDecimal.ONE);
    }

    /**
     * Virtual stock of the head order for the listed materials only.
     */
    private DataTable selectAllVmStockData(DataRow params, List<String> mtrlCodeList) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mo_code", params.getString("mo_code"));
        checkParams.setObject("mtrl_code_list", mtrlCodeList);
        StringBuilder query = new StringBuilder();
        query.append("select a.global_id,a.org_code ,a.ref_code,a.vm_stock_id ,a.vm_store_code,a.mtrl_code,a.erp_lotno,a.sku_code,a.vm_qty,a.vm_type\n");
        query.append("from bs_vm_stock a\n");
        query.append("where a.org_code =:org_code and a.ref_code=:mo_code and a.mtrl_code in (:mtrl_code_list)\n");
        // vm_qty descending puts the largest stock first within each material, so consumption
        // loops empty big rows first.
        query.append("order by a.ref_code,a.mtrl_code,a.vm_qty desc\n");
        return this.masterDaoHelper.select(query.toString(), checkParams);
    }

    private boolean isComplexMo(DataRow params) {
        // Only the exact value y counts; bsRefreshQueue always sets y or n.
        return "y".equals(params.getString("is_complex_mo"));
    }

    /**
     * Point-material path, the same shape as refreshQueueByNotPoint but per material: single
     * orders use Yyn or Ynn, multi-order runs use the complex or plain Yy/Yn routines, and the
     * gathered queue rows are then inserted.
     */
    private void refreshQueueByIsPoint(DataRow params, List<String> mtrlCodeList) {
        BigDecimal totalDiffQty = params.getNumeric("total_diff_qty");
        if (!this.isComplexMo(params)) {
            // 是否清空 main_code
            List<DataRow> dsChanges = params.getObject("ds_change", List.class);
            // Unlike the main-code path this counts distinct main codes, so two rows on one main
            // code keep it.
            long mainCount = dsChanges.stream().map(row -> row.getString("main_code")).distinct().count();
            DataRow dsChange = DataRowImpl.create();
            dsChange.addAll(dsChanges.get(0));
            if (mainCount > 1) {
                dsChange.setString("main_code", "");
            }
            //所有的当前工单的虚拟库库存
            DataTable vmStockTable = this.selectAllVmStockData(params, mtrlCodeList);
            this.setVmStockStoreCode(params, vmStockTable);
            // Raw Map cast of the same per-material grouping used on the main-code path.
            Map<String, List<DataRow>> mtrlVmStockMap = (Map) vmStockTable.stream().collect(Collectors.groupingBy(row -> row.getString("mtrl_code")));
            if (NumberUtils.greater(totalDiffQty, BigDecimal.ZERO)) {
                // 由小变大
                this.refreshQueueForYyn(params, dsChange, mtrlVmStockMap, totalDiffQty);
            }
            if (NumberUtils.less(totalDiffQty, BigDecimal.ZERO)) {
                // 由大变小
                this.refreshQueueForYnn(params, dsChange, mtrlVmStockMap, totalDiffQty);
            }
        } else {
            //所有的当前工单的虚拟库库存
            DataTable vmStockTable = this.selectAllVmStockData(params, mtrlCodeList);
            this.setVmStockStoreCode(params, vmStockTable);
            Map<String, List<DataRow>> mtrlVmStockMap = (Map) vmStockTable.stream().collect(Collectors.groupingBy(row -> row.getString("mtrl_code")));
            if (NumberUtils.greater(totalDiffQty, BigDecimal.ZERO)) {
                logger.debug("数量由小变大,total_diff_qty:{}", totalDiffQty);
                if (this.hasComplexMtrlCode(params)) {
                    this.refreshQueueForYyyy(params, mtrlVmStockMap);
                } else {
                    this.refreshQueueForYyyn(params, mtrlVmStockMap);
                }
            }
            if (NumberUtils.less(totalDiffQty, BigDecimal.ZERO)) {
                logger.debug("数量由大变小,total_diff_qty:{}", totalDiffQty);
                if (this.hasComplexMtrlCode(params)) {
                    this.refreshQueueForYnyy(params, mtrlVmStockMap);
                } else {
                    this.refreshQueueForYnyn(params, mtrlVmStockMap);
                }
            }
        }
        if (params.exists("queue_list")) {
            List<DataRow> queueList = params.getObject("queue_list", List.class);
            if (!queueList.isEmpty()) {
                this.masterDaoHelper.insertTable("bs_queue", queueList);
            }
        }
    }

    /**
     * Complex and plain decreases share one routine, which branches on isComplexMtrl.
     */
    private void refreshQueueForYnyy(DataRow params, Map<String, List<DataRow>> mtrlVmStockMap) {
        this.refreshQueueForYnyn(params, mtrlVmStockMap);
    }

    /**
     * Point-material multi-order decrease: finds demand and issued amounts for one material (or
     * the complex material), runs step seven on the pool rows, then writes virtual stock, pool
     * changes and queue rows.
     */
    private void refreshQueueForYnyn(DataRow params, Map<String, List<DataRow>> mtrlVmStockMap) {
        // 拿出对应的数量的物料以及批次，然后把多出来的物料划入至 虚拟库存。
        List<DataRow> dsChanges = params.getObject("ds_change", List.class);
        // 是否清空 main_code
        long mainCount = dsChanges.stream().map(row -> row.getString("main_code")).distinct().count();
        DataRow dsChange = DataRowImpl.create();
        dsChange.addAll(dsChanges.get(0));
        if (this.isComplexMtrl(params)) {
            dsChange.setString("mtrl_code", this.getComplexMtrlCode(params));
            dsChange.setString("mo_code", this.getComplexMoCode(params));
        } else {
            if (mainCount > 1) {
                dsChange.setString("main_code", "");
            }
        }
        // For complex runs this is already the complex code, so NQ, QS and virtual stock all refer
        // to the complex material.
        String curMtrlCode = dsChange.getString("mtrl_code");
        //第一步：计算工单的理论耗用数量NQ=工单用量(工单的用量数量)*生产数量(的机器或米数)
        BigDecimal nq = this.getMoMtrlTotalMnQtyByIsPoint(params, dsChange);
        //第二步：获取该料号的出库批次(以及对应的数量)。
        DataTable bsMnLpnDataTable = this.getMoMtrlBsMnLpnDataByIsPoint(params, dsChange);
        DataRow vmStockQtyUpdDataRow = CaseSensitiveDataRowImpl.create();
        if (bsMnLpnDataTable.isEmpty()) {
            logger.debug("无出库数据，退出。");
        } else {
            // 第四步：计算具体的一个物料，他需要分配到的实际耗用数量： 输入切割机数量/板数
            BigDecimal qs = this.getMtrlOutQty(params, this.getKey(dsChange, new String[]{"mtrl_code"}));
            /*
             * 第三步：获取有多少虚拟库存存了，VQS=该料在该工单的虚拟库数量(可能不止一个批次)
             * 第五步：计算虚拟库总增量Q=QS-NQ-VQS，如果Q<=0，直接退出，不需要处理任何数据。
             * 第六步：如果Q>0，按照先进先出法(出库时间ASC)，从已出库对照表中拉取数据，拉取之和不能超过Q,每一行批次在虚拟库中新建会增加数量VQ
             */
            if (NumberUtils.greater(qs, nq)) {
                // 第三步：获取有多少虚拟库存存了，VQS=该料在该工单的虚拟库数量(可能不止一个批次)
                // 获取虚拟库数量的map 获取 vqs map
                DataRow vmQtyDataRow = this.getMoMtrlVmStockQtyByIsPoint(params, mtrlVmStockMap.get(curMtrlCode));
                // 虚拟库数量
                BigDecimal vqs = vmQtyDataRow.getNumeric("vqs");
                //第五步：计算虚拟库总增量Q=QS-NQ-VQS，如果Q<=0，直接退出，不需要处理任何数据。
                BigDecimal maxDiffQty = NumberUtils.subtract(NumberUtils.subtract(qs, nq), vqs);
                // Example: QS 50, NQ 40, VQS 10 give Q 0, so the method returns before step seven
                // and writes nothing.
                if (NumberUtils.lessEqual(maxDiffQty, BigDecimal.ZERO)) {
                    logger.debug("步骤5：计算虚拟库总增量Q=QS-NQ-VQS：{}={}-{}-{}，如果Q<=0，直接退出，不需要处理任何数据。"
                            , maxDiffQty, qs, nq, vqs);
                    return;
                }
                this.resetMtrlTranTrxCodeAndSeq(params, curMtrlCode);
                // trx_code
                String firstTrxCode = this.getMtrlTrxCode(params, curMtrlCode, DataRowUtils.getStringOrDef(params, "org_code", ""));
                // first_trx_code makes the first pool queue row reuse this code;
                // addCmbMnpoolQueueOneForYny uses it once and removes it.
                params.setString("first_trx_code", firstTrxCode);
                this.setMtrlTranTrxCode(params, curMtrlCode, firstTrxCode);
                this.setMtrlTranTrxSeq(params, curMtrlCode, 0L);
            }
            // 第六步：如果Q>0，按照先进先出法(出库时间ASC)，从已出库对照表中拉取数据，拉取之和不能超过Q,每一行批次在虚拟库中新建会增加数量VQ
            if (isComplexMtrl(params)) {
                this.calcQueueForYnyyByStepSeven(params, vmStockQtyUpdDataRow, dsChange, bsMnLpnDataTable);
            } else {
                this.calcQueueForYnynByStepSeven(params, vmStockQtyUpdDataRow, dsChange, bsMnLpnDataTable);
            }
            // Step seven leaves the pool table on params; both branches set it.
            DataTable cmbMnpoolDataTable = params.getObject("temp_cmb_table", DataTable.class);
            // 新增、更新 虚拟库存
            this.addBsVmStockAndVmMtrlTranListForYny(params, vmStockQtyUpdDataRow, dsChange, bsMnLpnDataTable, mtrlVmStockMap);
            this.addBsQueueAndCmbMnpoolListForYny(params, cmbMnpoolDataTable);
        }
    }

    /**
     * Turns the new virtual quantities from step seven into bs_vm_stock inserts or updates, one
     * per issue row's key, with a tran row for each.
     */
    private void addBsVmStockAndVmMtrlTranListForYny(DataRow params, DataRow vmStockQtyUpdDataRow,
                                                     DataRow dsChange,
                                                     DataTable bsMnLpnDataTable,
                                                     Map<String, List<DataRow>> mtrlVmStockMap) {
        String curMtrlCode = dsChange.getString("mtrl_code");
        // Reset first, so the code and sequence set just below are the ones the tran rows use.
        this.resetMtrlTranTrxCodeAndSeq(params, curMtrlCode);
        // trx_code
        String firstTrxCode = this.getMtrlTrxCode(params, curMtrlCode, DataRowUtils.getStringOrDef(params, "org_code", ""));
        params.setString("first_trx_code", firstTrxCode);
        this.setMtrlTranTrxCode(params, curMtrlCode, firstTrxCode);
        Long mtrlTranSeq = 0L;
        for (DataRowImpl bsMnLpnRow : bsMnLpnDataTable.getRows()) {
            Long curSeq = mtrlTranSeq;
            mtrlTranSeq = mtrlTranSeq + 1;
            // setMtrlTranTrxSeq only writes when the key is absent, so after the reset the first
            // value, 0, is the one that stays.
            this.setMtrlTranTrxSeq(params, curMtrlCode, curSeq);

            String key = this.getKey(bsMnLpnRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
            // The amount is the summed new_vm_qty left by step seven for this key; keys at or
            // below zero are skipped.
            BigDecimal allotQty = this.getNumberOrDefaultZero(vmStockQtyUpdDataRow, key);
            if (NumberUtils.lessEqual(allotQty, BigDecimal.ZERO)) {
                continue;
            }
            // Rebuilt from the map on each pass; the map is not changed here, so the lookup is the
            // same every time.
            DataRow vmQtyDataRow = this.getMoMtrlVmStockQtyByIsPoint(params, mtrlVmStockMap.get(curMtrlCode));
            if (vmQtyDataRow.notExists(key)) {
                // 新增
                DataRow addRow = DataRowImpl.create();
                BsUtils.setColumnCodeAndValueFromRow(addRow, params, new String[]{"org_code", "vm_store_code"});
                BsUtils.setColumnCodeAndValueFromRow(addRow, bsMnLpnRow, new String[]{"mtrl_code", "erp_lotno", "sku_code"});
                addRow.setString("ref_code", params.getString("mo_code"));
                addRow.setInt("vm_type", 1);
                addRow.setObject("vm_qty", allotQty);
                addRow.setObject("vm_stock_id", this.uuidHelper.next());
                this.masterDaoHelper.insertTable("bs_vm_stock", addRow);
                logger.debug("新增虚拟库数据：工单：{}，物料：{}，SKU：{}，ERP批次：{}，虚拟库数量：{}", addRow.getString("ref_code")
                        , addRow.getString("mtrl_code"), DataRowUtils.getStringOrDef(addRow, "sku_code", "")
                        , DataRowUtils.getStringOrDef(addRow, "erp_lotno", ""), allotQty);
                this.addVmStockMtrlTranDtoForBack(params, dsChange, addRow, allotQty);
            } else {
                // 更新
                key = this.getKey(bsMnLpnRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "obj");
                DataRow vmStockRow = vmQtyDataRow.getObject(key, DataRow.class);

                DataRow updRow = DataRowImpl.create();
                // Adds the step-seven quantity to the stock row's stored vm_qty. Example: stored
                // 3, new 4 give 7.
                updRow.setNumeric("vm_qty", NumberUtils.add(vmStockRow.getNumeric("vm_qty"), allotQty));
                BsUtils.setOldColumnCodeAndValueFromRow(updRow, vmStockRow, new String[]{"vm_stock_id", "vm_qty"});

                this.masterDaoHelper.updateTable("bs_vm_stock", updRow);
                logger.debug("更新虚拟库数据：工单：{}，物料：{}，SKU：{}，ERP批次：{}，原数量：{}，增加虚拟库数量：{}", vmStockRow.getString("ref_code")
                        , vmStockRow.getString("mtrl_code"), DataRowUtils.getStringOrDef(vmStockRow, "sku_code", "")
                        , DataRowUtils.getStringOrDef(vmStockRow, "erp_lotno", ""), vmStockRow.getNumeric("vm_qty"), allotQty);
                if (NumberUtils.greater(allotQty, BigDecimal.ZERO)) {
                    this.addVmStockMtrlTranDtoForBack(params, dsChange, vmStockRow, allotQty);
                }
                if (NumberUtils.less(allotQty, BigDecimal.ZERO)) {
                    this.addVmStockMtrlTranDtoForMp(params, dsChange, vmStockRow, allotQty);
                }
            }
        }
    }

    /**
     * For each pool row, writes only the quantity columns whose new_* value differs from the
     * current one, then emits the row's movement queue rows, whether or not it was updated.
     */
    private void addBsQueueAndCmbMnpoolListForYny(DataRow params, DataTable cmbMnpoolDataTable) {
        cmbMnpoolDataTable.forEach(row -> {
            // 更新 bs_cmb_mnpool 中的 bl_qty
            DataRow updRow = CaseSensitiveDataRowImpl.create();
            // Each changed column also carries its current value as old_, so the update carries
            // both the old and the new value.
            if (row.existsAndNotEmpty("new_bl_qtys") && NumberUtils.notEqual(row.getNumeric("new_bl_qtys"), row.getNumeric("bl_qtys"))) {
                updRow.setNumeric("old_bl_qtys", row.getNumeric("bl_qtys"));
                updRow.setNumeric("bl_qtys", row.getNumeric("new_bl_qtys"));
            }
            if (row.existsAndNotEmpty("new_bl_oqty") && NumberUtils.notEqual(row.getNumeric("new_bl_oqty"), row.getNumeric("bl_oqty"))) {
                updRow.setNumeric("old_bl_oqty", row.getNumeric("bl_oqty"));
                updRow.setNumeric("bl_oqty", row.getNumeric("new_bl_oqty"));
            }
            if (row.existsAndNotEmpty("new_vm_qty") && NumberUtils.notEqual(row.getNumeric("new_vm_qty"), row.getNumeric("vm_qty"))) {
                updRow.setNumeric("old_vm_qty", row.getNumeric("vm_qty"));
                updRow.setNumeric("vm_qty", row.getNumeric("new_vm_qty"));
            }
            // Nothing changed means no update; old_cmb_mnpool_id is added only when there is
            // something to write.
            if (!updRow.isEmpty()) {
                BsUtils.setOldColumnCodeAndValueFromRow(updRow, row, new String[]{"cmb_mnpool_id"});
                this.masterDaoHelper.updateTable("bs_cmb_mnpool", updRow);
            }
            this.addCmbMnpoolQueueOneForYny(params, row);
        });
    }

    /**
     * Emits up to four queue rows for one pool row: back to the issuing store, back to virtual,
     * issue from the issuing store, issue from virtual.
     */
    private void addCmbMnpoolQueueOneForYny(DataRow params, DataRowImpl cmbMnpoolRow) {
        String curMtrlCode = cmbMnpoolRow.getString("mtrl_code");
        String curOrgCode = params.getString("org_code");
        // The first pool row processed binds first_trx_code as the queue code for its material;
        // removing the key keeps later rows from doing it again.
        if (params.existsAndNotEmpty("first_trx_code")) {
            String firstTrxCode = params.getString("first_trx_code");
            this.setMtrlTrxCode(params, curMtrlCode, firstTrxCode);
            params.remove("first_trx_code");
        }

        BigDecimal backToOutStoreQty = getNumberOrDefaultZero(cmbMnpoolRow, "back_to_out_store_qty");
        if (NumberUtils.greater(backToOutStoreQty, BigDecimal.ZERO)) {
            this.addCmbMnpoolQueueOne(params, cmbMnpoolRow, "back", backToOutStoreQty);
        }
        BigDecimal backToVmStoreQty = getNumberOrDefaultZero(cmbMnpoolRow, "back_to_vm_store_qty");
        if (NumberUtils.greater(backToVmStoreQty, BigDecimal.ZERO)) {
            this.addCmbMnpoolQueueOne(params, cmbMnpoolRow, "vm_back", backToVmStoreQty);
        }
        BigDecimal outStoreMpToMoQty = getNumberOrDefaultZero(cmbMnpoolRow, "out_store_mp_to_mo_qty");
        if (NumberUtils.greater(outStoreMpToMoQty, BigDecimal.ZERO)) {
            this.addCmbMnpoolQueueOne(params, cmbMnpoolRow, "out", outStoreMpToMoQty);
        }
        BigDecimal vmStoreMpToMoQty = getNumberOrDefaultZero(cmbMnpoolRow, "vm_store_mp_to_mo_qty");
        if (NumberUtils.greater(vmStoreMpToMoQty, BigDecimal.ZERO)) {
            this.addCmbMnpoolQueueOne(params, cmbMnpoolRow, "vm_out", vmStoreMpToMoQty);
        }
    }

    /**
     * Complex-material step seven. Demand, issued amounts and pool rows all cover the child
     * materials of the complex code. QS and NQ are scaled by the first child's board count before
     * the three-case split.
     */
    private void calcQueueForYnyyByStepSeven(DataRow params, DataRow vmStockQtyUpdDataRow, DataRow dsChangeVm, DataTable bsMnLpnDataTable) {
        List<DataRow> dsChanges = params.getObject("ds_change", List.class);
        String complexMtrlCode = getComplexMtrlCode(params);
        // The first change row's material is the reference child for board scaling and for the
        // final virtual-stock totals.
        String childMtrlCode = dsChanges.get(0).getString("mtrl_code");
        // 1、获取组合物料下所有bs_cmb_mnpool
        DataTable cmbMnpoolDataTable = getAllBsCmbMnpool(params, complexMtrlCode);
        // 出库总数
        DataRow outQtyRow = CaseSensitiveDataRowImpl.create();
        cmbMnpoolDataTable.forEach(row -> {
            String key = getKey(row, new String[] {
                "mo_code", "main_code", "mtrl_code"
            });
            // Issued amount per order+main+material, the sum of bl_qtys over SKU/lot rows.
            addQtyToRow(outQtyRow, key, row.getNumeric("bl_qtys"));
        });
        // 按工单+主料+物料汇总的需求数量
        DataRow mnQtyRow = CaseSensitiveDataRowImpl.create();
        DataRow mtrlDiffQtyRow = CaseSensitiveDataRowImpl.create();
        for (DataRow dsChange : dsChanges) {
            String key = getKey(dsChange, new String[] {
                "mo_code", "main_code", "mtrl_code"
            });
            // The unprefixed key holds new demand; the OfFour/OfFive cases read it when they
            // compare holding with demand.
            addQtyToRow(mnQtyRow, key, getNewMnQty(params, dsChange));
            // 以"old"、"new"、"diff"为前缀分别记录旧需求、新需求及差异数量
            key = getKey(dsChange, new String[] {
                "mo_code", "main_code", "mtrl_code"
            }, "old");
            addQtyToRow(mnQtyRow, key, getOldMnQty(params, dsChange));
            key = getKey(dsChange, new String[] {
                "mo_code", "main_code", "mtrl_code"
            }, "new");
            addQtyToRow(mnQtyRow, key, getNewMnQty(params, dsChange));
            BigDecimal diffQty = getDiffQty(params, dsChange);
            addQtyToRow(mtrlDiffQtyRow, dsChange.getString("mtrl_code"), diffQty);
            key = getKey(dsChange, new String[] {
                "mo_code", "main_code", "mtrl_code"
            }, "diff");
            addQtyToRow(mnQtyRow, key, diffQty);
        }
        // 取组合物料的出库总数
        DataRow newRow = DataRowImpl.create();
        newRow.setString("mtrl_code", complexMtrlCode);
        BigDecimal qs = getMtrlOutQty(params, getKey(newRow, new String[] {
            "mtrl_code"
        }));
        // Example: 10 complex units issued and a board count of 4 give QS 40 in child units.
        qs = NumberUtils.multiply(qs, this.getBoardQty(params, childMtrlCode));
        // 总新需求
        BigDecimal nq = params.getNumeric("nq");
        nq = NumberUtils.multiply(nq, this.getBoardQty(params, childMtrlCode));
        // 总老需求
        BigDecimal oq = NumberUtils.subtract(nq, getNumberOrDefaultZero(mtrlDiffQtyRow, childMtrlCode));
        // 出库总数<=总新需求
        if (NumberUtils.lessEqual(qs, nq)) {
            // Cases 4 and 5 sort by order, material, SKU and lot, so allocation runs in a stable,
            // grouped order.
            List<DataRowImpl> orderList = cmbMnpoolDataTable.stream().sorted(
                Comparator.comparing((DataRowImpl row) -> row.getString("mo_code"))
                    .thenComparing(row -> row.getString("mtrl_code"))
                    .thenComparing(row -> row.getString("sku_code"))
                    .thenComparing(row -> row.getString("erp_lotno"))).collect(Collectors.toList());
            cmbMnpoolDataTable.clearRows();
            cmbMnpoolDataTable.addRows(orderList);
            logger.debug("组合物料场景4：出库总数（{}）<=新总需求（{}），无虚拟库，只调整子工单需求", qs, nq);
            this.calcQueueForYnyyByStepSevenOfFour(params, vmStockQtyUpdDataRow, cmbMnpoolDataTable, outQtyRow, mnQtyRow);
        }
        // 新总需求<出库总数<=老总需求
        else if (NumberUtils.less(nq, qs) && NumberUtils.lessEqual(qs, oq)) {
            List<DataRowImpl> orderList = cmbMnpoolDataTable.stream().sorted(
                Comparator.comparing((DataRowImpl row) -> row.getString("mo_code"))
                    .thenComparing(row -> row.getString("mtrl_code"))
                    .thenComparing(row -> row.getString("sku_code"))
                    .thenComparing(row -> row.getString("erp_lotno"))).collect(Collectors.toList());
            cmbMnpoolDataTable.clearRows();
            cmbMnpoolDataTable.addRows(orderList);
            logger.debug("组合物料场景5：新总需求（{}）<出库总数（{}）<=旧总需求（{}）,虚拟库从无到有", nq, qs, oq);
            this.calcQueueForYnyyByStepSevenOfFive(params, vmStockQtyUpdDataRow, cmbMnpoolDataTable, outQtyRow, mnQtyRow);
        }
        // 出库总数>老需求
        else if (NumberUtils.greater(qs, oq)) {
            logger.debug("组合物料场景6：出库总数（{}）>旧总需求（{}）,虚拟库存增加", qs, oq);
            // 按mo_code、mtrl_code排序，组内按虚拟库数量倒序，再按sku_code、erp_lotno排序
            List<DataRowImpl> orderList = cmbMnpoolDataTable.stream().sorted(
                Comparator.comparing((DataRowImpl row) -> row.getString("mo_code"))
                    .thenComparing(row -> row.getString("mtrl_code"))
                    .thenComparing( row -> row.getNumeric("vm_qty"), Comparator.reverseOrder())
                    .thenComparing(row -> row.getString("sku_code"))
                    .thenComparing(row -> row.getString("erp_lotno"))).collect(Collectors.toList());
            cmbMnpoolDataTable.clearRows();
            cmbMnpoolDataTable.addRows(orderList);

            this.calcQueueForYnyyByStepSevenOfSix(params, vmStockQtyUpdDataRow, cmbMnpoolDataTable, outQtyRow, mnQtyRow);
        }

        // 按组合物料+SKU+ERP批次汇总子物料的新虚拟库数量
        vmStockQtyUpdDataRow.clear();
        for (DataRowImpl cmbRow : cmbMnpoolDataTable.getRows()) {
            if (cmbRow.getString("mtrl_code").equals(childMtrlCode)) {
                DataRow newCmbRow = DataRowImpl.create();
                newCmbRow.setString("sku_code", cmbRow.getString("sku_code"));
                newCmbRow.setString("erp_lotno", cmbRow.getString("erp_lotno"));
                newCmbRow.setString("mtrl_code", complexMtrlCode);
                String vmStockQtyUpdKey = this.getKey(newCmbRow, new String[] {
                    "mtrl_code", "sku_code", "erp_lotno"
                });
                BigDecimal curAllot = getNumberOrDefaultZero(cmbRow, "new_vm_qty");
                addQtyToRow(vmStockQtyUpdDataRow, vmStockQtyUpdKey, curAllot);
            }
        }
        params.setObject("temp_cmb_table", cmbMnpoolDataTable);
    }

    /**
     * Sets the case-6 surplus on the standard material, the first row's material after sorting.
     * The result is kept in vmStockQtyUpdDataRow per SKU+lot, both in units (temp_mtrl prefix) and
     * in boards.
     */
    private void calcStdMtrlVmAndOverDataForYnyyByStepSevenOfSix(DataRow params, DataRow vmStockQtyUpdDataRow, DataTable cmbMnpoolDataTable,
        DataRow mnQtyRow) {
        vmStockQtyUpdDataRow.clear();
        String stdMtrlCode = cmbMnpoolDataTable.get(0).getString("mtrl_code");
        DataRow cmbMnpoolExistsRow = CaseSensitiveDataRowImpl.create();
        List<DataRow> stdCmbMnpoolList = new ArrayList<>();
        cmbMnpoolDataTable.forEach(row -> {
            // Combines the standard material's rows with the same SKU+lot into new detached rows,
            // so the originals stay untouched.
            if (StringUtils.equals(stdMtrlCode, row.getString("mtrl_code"))) {
                String key = getKey(row, new String[] {
                    "mtrl_code", "sku_code", "erp_lotno"
                });
                if (cmbMnpoolExistsRow.notExists(key)) {
                    DataRow cmbRow = DataRowImpl.create();
                    BsUtils.setColumnCodeAndValueFromRow(cmbRow, row, new String[] {
                        "mtrl_code", "sku_code", "erp_lotno", "bl_qtys", "bl_oqty", "vm_qty"
                    });
                    cmbMnpoolExistsRow.setObject(key, cmbRow);
                    stdCmbMnpoolList.add(cmbRow);
                } else {
                    DataRow cmbRow = cmbMnpoolExistsRow.getObject(key, DataRow.class);
                    addQtyToRow(cmbRow, "bl_qtys", row.getNumeric("bl_qtys"));
                    addQtyToRow(cmbRow, "bl_oqty", row.getNumeric("bl_oqty"));
                    addQtyToRow(cmbRow, "vm_qty", row.getNumeric("vm_qty"));
                }

                key = getKey(row, new String[] {
                    "mo_code", "main_code", "mtrl_code"
                });
                // Each order+main+material adds old - new demand once, whatever its number of
                // SKU/lot rows. Example: old 30, new 20 add 10.
                if (cmbMnpoolExistsRow.notExists(key)) {
                    String newMnQtyKey = getKey(row, new String[] {
                        "mo_code", "main_code", "mtrl_code"
                    }, "new");
                    BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, newMnQtyKey);
                    String oldMnQtyKey = getKey(row, new String[] {
                        "mo_code", "main_code", "mtrl_code"
                    }, "old");
                    BigDecimal oldMnQty = getNumberOrDefaultZero(mnQtyRow, oldMnQtyKey);
                    addQtyToRow(vmStockQtyUpdDataRow, "total_diff_qty", NumberUtils.subtract(oldMnQty, newMnQty));
                    cmbMnpoolExistsRow.setString(key, "y");
                }
            }
        });
        // Rows holding the most virtual stock receive surplus first.
        List<DataRow> orderList = stdCmbMnpoolList.stream().sorted(Comparator.comparing((DataRow row) -> {
            return row.getNumeric("vm_qty");
        }).reversed()).collect(Collectors.toList());

        // 总的diff_qty，等于旧需求总数 - 新需求总数，该数字表示虚拟库数量增加，该总增加数量，需要分给标准物料
        BigDecimal totalDiffQty = vmStockQtyUpdDataRow.getNumeric("total_diff_qty");
        logger.debug("分配物料：{} 做为标准，总diff_qty：{}， start。", stdMtrlCode, totalDiffQty);
        // 总的虚拟库存增长数（totalDiffQty）用来分给物料
        for (DataRow cmbRow : orderList) {
            BigDecimal blQtys = cmbRow.getNumeric("bl_qtys");
            BigDecimal blOqty = cmbRow.getNumeric("bl_oqty");
            // Only rows holding more than their surplus bl_oqty can take more. Example: total 10,
            // oqty 4, need 8 take 6 and leave 2.
            if (NumberUtils.greater(blQtys, blOqty)) {
                // 行最大的分配数
                BigDecimal substract = NumberUtils.subtract(blQtys, blOqty);
                // 为该行，本次分配的数量（substract和totalDiffQty取小的数）
                BigDecimal allotVmQty = substract.min(totalDiffQty);
                // 总的虚拟库存增加数，先减去本次分配数
                totalDiffQty = NumberUtils.subtract(totalDiffQty, allotVmQty);
                logger.debug("sku：{}，erp_lotno:{}，分配虚拟库数量：{},剩余可分配数量：{}",
                    cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), allotVmQty, totalDiffQty);
                String skuErpLotnoKey = getKey(cmbRow, new String[] {
                    "sku_code", "erp_lotno"
                }, "temp_mtrl");
                addQtyToRow(vmStockQtyUpdDataRow, skuErpLotnoKey, allotVmQty);
                skuErpLotnoKey = getKey(cmbRow, new String[] {
                    "sku_code", "erp_lotno"
                });
                BigDecimal boardQty = this.getBoardQty(params, stdMtrlCode);
                // The board form divides by the standard material's board count, so other child
                // materials can multiply it by their own count.
                addQtyToRow(vmStockQtyUpdDataRow, skuErpLotnoKey, NumberUtils.divide(allotVmQty, boardQty));
                if (NumberUtils.equal(totalDiffQty, BigDecimal.ZERO)) {
                    // 本次虚拟库分配完成，直接跳出
                    break;
                }
            }
        }
        logger.debug("分配物料：{} 做为标准，end。", stdMtrlCode);
    }

    /**
     * Case 6 per row: first move up to the standard allocation (scaled by the row's board count)
     * into virtual stock, then return what still exceeds new demand. A shortfall is filled only on
     * the last row of each order+main+material.
     */
    private void calcQueueForYnyyByStepSevenOfSix(DataRow params, DataRow vmStockQtyUpdDataRow, DataTable cmbMnpoolDataTable, DataRow outQtyRow,
        DataRow mnQtyRow) {

        this.calcStdMtrlVmAndOverDataForYnyyByStepSevenOfSix(params, vmStockQtyUpdDataRow, cmbMnpoolDataTable, mnQtyRow);

        // 记录每个工单+主料+物料的最后一行
        DataRow lastDataRow = CaseSensitiveDataRowImpl.create();
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String curKey = this.getKey(cmbRow, new String[] {
                "mo_code", "main_code", "mtrl_code"
            });
            String curValue = this.getKey(cmbRow, new String[] {
                "mo_code", "main_code", "mtrl_code", "sku_code", "erp_lotno"
            });
            // Later rows overwrite earlier ones, so each group ends up holding its last row's full
            // key.
            lastDataRow.setString(curKey, curValue);
        });

        logger.debug("----分配子物料虚拟库数量和备料、退料数 start-----");
        DataRow mpQtyRow = CaseSensitiveDataRowImpl.create();
        DataRow vmQtyAllotRow = CaseSensitiveDataRowImpl.create();
        cmbMnpoolDataTable.forEach(cmbRow -> {
            BigDecimal boardQty = this.getBoardQty(params, cmbRow.getString("mtrl_code"));
            String skuErpLotnoKey = this.getKey(cmbRow, new String[] {
                "sku_code", "erp_lotno"
            });
            BigDecimal stdAllotVmQty = getNumberOrDefaultZero(vmStockQtyUpdDataRow, skuErpLotnoKey);
            // Example: 3 boards for this SKU+lot times board count 2 give 6 units for the row's
            // material.
            BigDecimal maxAllotVmQty = NumberUtils.multiply(stdAllotVmQty, boardQty);
            String mtrlSkuErpLotnoKey = this.getKey(cmbRow, new String[] {
                "mtrl_code", "sku_code", "erp_lotno"
            });
            BigDecimal usedAllotVmQty = getNumberOrDefaultZero(vmQtyAllotRow, mtrlSkuErpLotnoKey);
            BigDecimal substract = NumberUtils.subtract(maxAllotVmQty, usedAllotVmQty);
            BigDecimal oldBlQtys = cmbRow.getNumeric("bl_qtys");
            // 当前行最大数 等于 出库总数 - 超发数量
            BigDecimal curAllotVmQty = NumberUtils.subtract(oldBlQtys, cmbRow.getNumeric("bl_oqty"));
            // 本次分配，是当前行最大数和剩余可分配数取小
            BigDecimal curAllotQty = curAllotVmQty.min(substract);
            logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，标准/总虚拟库数：{}/{}，已分配虚拟库数：{}，剩余：{}", cmbRow.getString("mo_code"),
                cmbRow.getString("main_code"), cmbRow.getString("mtrl_code"), cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"),
                stdAllotVmQty, maxAllotVmQty, usedAllotVmQty, substract);
            logger.debug("当前行最大数：出库总数（{}）- 超发数量（{}）={}，本次分配虚拟库：{}， 剩余：{}", cmbRow.getNumeric("bl_qtys"), cmbRow.getNumeric("bl_oqty"),
                curAllotVmQty, curAllotQty, NumberUtils.subtract(substract, curAllotQty));
            if (NumberUtils.greater(curAllotQty, BigDecimal.ZERO)) {
                cmbRow.setNumeric("new_bl_oqty", NumberUtils.add(cmbRow.getNumeric("bl_oqty"), curAllotQty));
                cmbRow.setNumeric("new_vm_qty", NumberUtils.add(cmbRow.getNumeric("vm_qty"), curAllotQty));
                addQtyToRow(vmQtyAllotRow, mtrlSkuErpLotnoKey, curAllotQty);
                cmbRow.setNumeric("back_to_vm_store_qty", curAllotQty);
            }
            // 已累计的退料数量（按工单+主料+物料，前缀not_over）
            String newMnQtykey = this.getKey(cmbRow, new String[] {
                "mo_code", "main_code", "mtrl_code"
            }, "new");
            // Compared with the not_over running total kept per group in mpQtyRow.
            BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, newMnQtykey);
            String notOverMoMtrlKey = this.getKey(cmbRow, new String[] {
                "mo_code", "main_code", "mtrl_code"
            }, "not_over");
            BigDecimal notOverMoMtrlQty = getNumberOrDefaultZero(mpQtyRow, notOverMoMtrlKey);
            // 该行至少是要备料的数量
            BigDecimal subNotOverMoMtrlQty = NumberUtils.subtract(newMnQty, notOverMoMtrlQty).max(BigDecimal.ZERO);
            // 该行超发数量，new_bl_oqty不存在时取bl_oqty
            BigDecimal newBlOqty = DataRowUtils.getNumericOrDef(cmbRow, "new_bl_oqty", cmbRow.getNumeric("bl_oqty"));
            // 出库总数 - 超发数量
            BigDecimal curMaxNotOverMoMtrlQty = NumberUtils.subtract(oldBlQtys, newBlOqty);
            // 最大的不需要备料的数量-至少需要备料的数量
            BigDecimal backQty = NumberUtils.subtract(curMaxNotOverMoMtrlQty, subNotOverMoMtrlQty).max(BigDecimal.ZERO);
            // 如果大于0，则说明该行，多出了一些数量，不需要
            if (NumberUtils.greater(backQty, BigDecimal.ZERO)) {
                // 设置退料数量
                cmbRow.setNumeric("back_to_out_store_qty", backQty);
                cmbRow.setNumeric("new_bl_qtys", NumberUtils.subtract(oldBlQtys, backQty));
                logger.debug("分配退料数：{}", backQty);
            }
            String lastKey = this.getKey(cmbRow, new String[] {
                "mo_code", "main_code", "mtrl_code"
            });
            String curValue = this.getKey(cmbRow, new String[] {
                "mo_code", "main_code", "mtrl_code", "sku_code", "erp_lotno"
            });
            // 该组最后一行且数量不足时，补备料出库
            if (NumberUtils.equal(backQty, BigDecimal.ZERO) && lastDataRow.getString(lastKey).equals(curValue) && NumberUtils.less(curMaxNotOverMoMtrlQty, subNotOverMoMtrlQty)) {
                BigDecimal mpQty = NumberUtils.subtract(subNotOverMoMtrlQty, curMaxNotOverMoMtrlQty);
                cmbRow.setNumeric("out_store_mp_to_mo_qty", mpQty);
                cmbRow.setNumeric("new_bl_qtys", NumberUtils.add(oldBlQtys, mpQty));
                logger.debug("分配备料出库数：{}", mpQty);
            }
            // Adds this row's return to the group's running total.
            addQtyToRow(mpQtyRow, notOverMoMtrlKey, backQty);
        });
        logger.debug("----分配子物料虚拟库数量和备料、退料数 end-----");
    }

	/**
	 * 7.5 比较出库总数与新需求数，分配各SKU批次的备料数、退料数及退料虚拟库数
	 */
	private void calcQueueForYnyyByStepSevenOfFive(DataRow params, DataRow vmStockQtyUpdDataRow,
			DataTable cmbMnpoolDataTable, DataRow outQtyRow, DataRow mnQtyRow) {

		// 模板退料关联数据
		final DataRow templateDataRow = CaseSensitiveDataRowImpl.create();

		// 退料数，key:主料，物料 以及 工单，主料，物料
		final DataRow backQtyRow = CaseSensitiveDataRowImpl.create();
		// 是否存在退料数，key:工单，主料，物料
		final DataRow backExistsRow = CaseSensitiveDataRowImpl.create();

		// 备料出库数，key:主料，物料 以及 子工单，主料，物料
		final DataRow mpQtyRow = CaseSensitiveDataRowImpl.create();
		// 是否存在备料数，key:工单，主料，物料
		final DataRow mpExistsRow = CaseSensitiveDataRowImpl.create();

		// 迭代现存量数据，可能同一m+m存在多个sku批次，需要合计数量，只统计需要一次。

		/**
		 * 比较备料、备退：
		 * （1）Q=出库总数-新需求数>0则需要退料
		 * （2）Q<0，则需要备料。
		 */
		cmbMnpoolDataTable.forEach(cmbRow -> {
			// Flags each order+main+material once for return or issue, by comparing its holding
			// with its new demand (the unprefixed key).
			String key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
			BigDecimal subtract = NumberUtils.subtract(getNumberOrDefaultZero(outQtyRow, key),
					getNumberOrDefaultZero(mnQtyRow, key));
			// 是否需要退料
			if (NumberUtils.greater(subtract, BigDecimal.ZERO)) {
				// 需要退料（出库总数>新需求数）
				if (backExistsRow.notExists(key)) {
					logger.debug("子工单：{}，主料：{}，物料：{}，出库总数({})-新需求数({})= {}>0，待分配退到出库仓",
							cmbRow.getString("mo_code"),
							cmbRow.getString("main_code"),
							cmbRow.getString("mtrl_code"),
							getNumberOrDefaultZero(outQtyRow, key),
							getNumberOrDefaultZero(mnQtyRow, key),
							subtract
							);
					// 累加：某主料物料的总退料数量
					String backQtyKey = getKey(cmbRow, new String[] { "main_code", "mtrl_code" });
					// The return is kept both per main+material (pooled across orders) and per
					// order.
					addQtyToRow(backQtyRow, backQtyKey, subtract);
					// 累加：某工单主料物料的退料数量
					backQtyKey = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
					addQtyToRow(backQtyRow, backQtyKey, subtract);

					backExistsRow.setString(key, "y");
				}
			} else if (NumberUtils.less(subtract, BigDecimal.ZERO)) {
				// 出库总数<新需求数（需要备料）
				if (mpExistsRow.notExists(key)) {
					logger.debug("子工单：{}，主料：{}，物料：{}，出库总数({})-新需求数({})= {}<0，备料出库",
							cmbRow.getString("mo_code"),
							cmbRow.getString("main_code"),
							cmbRow.getString("mtrl_code"),
							getNumberOrDefaultZero(outQtyRow, key),
							getNumberOrDefaultZero(mnQtyRow, key),
							subtract
							);
					// 累加：某主料物料的总备料出库数量
					String mpQtyKey = getKey(cmbRow, new String[] { "main_code", "mtrl_code" });
					addQtyToRow(mpQtyRow, mpQtyKey, subtract.negate());
					// 累加：某工单主料物料的备料出库数量
					mpQtyKey = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
					addQtyToRow(mpQtyRow, mpQtyKey, subtract.negate());

					mpExistsRow.setString(key, "y");
				}
			}
		});

		logger.debug("------分配SKU、批次备料数------");

		// 已分配的子工单退料，key:工单，主料，物料
		final DataRow backAllotQtyRow = CaseSensitiveDataRowImpl.create();
		// 已分配备料出库数，key:子工单，主料，物料
		final DataRow mpAllotQtyRow = CaseSensitiveDataRowImpl.create();
		// Issue pass: short orders take their shortfall. Each positive issue is also recorded in
		// board units as a template for its material+SKU+lot.
		cmbMnpoolDataTable.forEach(cmbRow -> {

			String key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
			if (mpExistsRow.notExists(key)) {
				// 不存在此物料的备料数
				return;
			}

			if (mpExistsRow.existsAndNotEmpty(key)) {

				// 此物料存在备料数
				String mpQtyKey = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
				BigDecimal mpQty = getNumberOrDefaultZero(mpQtyRow, mpQtyKey);

				// 已分配备料出库数，key:子工单，主料，物料
				BigDecimal allotQty = getNumberOrDefaultZero(mpAllotQtyRow, mpQtyKey);

				BigDecimal subtract = NumberUtils.subtract(mpQty, allotQty);
				logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总备料数：{}，已分配备料数：{}，剩余：{}",
						cmbRow.getString("mo_code"), cmbRow.getString("main_code"),
						cmbRow.getString("mtrl_code"), cmbRow.getString("sku_code"),
						cmbRow.getString("erp_lotno"), mpQty, allotQty, subtract);
				// 合计剩余分配的备料数量>0，继续分配
				if (NumberUtils.greater(subtract, BigDecimal.ZERO)) {

					// 当前批次已欠物料数
					BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");

					// 出库总数
					key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
					BigDecimal oldOutQty = getNumberOrDefaultZero(outQtyRow, key);
					// 新需求数
					key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" }, "new");
					BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);

					// 新需求-出库总数
					BigDecimal maxAllotQty = NumberUtils.subtract(newMnQty, oldOutQty);
					// 本次分配备料数：min(新需求-出库总数，剩余备料数)
					BigDecimal curAllotQty = maxAllotQty.min(subtract);
					// 累加：已分配的子工单主料物料的总备料数量
					addQtyToRow(mpAllotQtyRow, mpQtyKey, curAllotQty);
					logger.debug("本次分配备料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(subtract, curAllotQty));
					// Returns before recording the template or changing the row, so zero or
					// negative amounts leave the row alone.
					if (NumberUtils.lessEqual(curAllotQty, BigDecimal.ZERO)) {
						return;
					}

					// 添加模板退料关联数据
					setTemplateBackQtyRelationData(params, cmbRow, templateDataRow,
							backAllotQtyRow/*已分配退料数*/, curAllotQty, false, null);

					// 批次已欠物料数 = 原已欠物料数 + 本次分配备料数
					cmbRow.setNumeric("new_bl_qtys",
							NumberUtils.add(curBlQtys, curAllotQty));

					// 本次备料出库数
					cmbRow.setNumeric("out_store_mp_to_mo_qty", curAllotQty);

				} // 合计剩余分配的备料数量>0
			} // 此物料存在备料数
		});

		logger.debug("------以模板物料为依据，分配其它物料的SKU、批次退料、备料数------");
		// Return pass: orders holding more than their new demand give back, limited by the issue
		// template for the same material+SKU+lot, and leftover above demand goes to virtual stock.
		cmbMnpoolDataTable.forEach(cmbRow -> {
			String key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
			if (backExistsRow.existsAndNotEmpty(key)) {
				// 此物料存在退料数
				String backQtyKey = getKey(cmbRow, new String[] { "main_code", "mtrl_code" });
				BigDecimal backQty = getNumberOrDefaultZero(mpQtyRow, backQtyKey);

				// 已分配的子工单退料
				BigDecimal allotQty = getNumberOrDefaultZero(backAllotQtyRow, backQtyKey);

				BigDecimal subtract = NumberUtils.subtract(backQty, allotQty);

				// 模板物料剩余可退料数
				BigDecimal subMtrlTemplateBackQty = getSubMtrlTemplateBackQty(params, cmbRow,
						templateDataRow/*模板退料关联*/, backAllotQtyRow/*已分配退料*/, "back");
				logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总退料数：{}，已分配退料数：{}，剩余：{}，模板物料剩余可退料数：{}", cmbRow.getString("mo_code"),
						cmbRow.getString("main_code"), cmbRow.getString("mtrl_code"), cmbRow.getString("sku_code"),
						cmbRow.getString("erp_lotno"), backQty, allotQty,
						subtract, subMtrlTemplateBackQty);
				// 不超过模板物料剩余可退料数
				subtract = subtract.min(subMtrlTemplateBackQty);

				// 合计剩余分配的退料数量>=0，继续分配
				if (NumberUtils.greaterEqual(subtract, BigDecimal.ZERO)) {

					// 当前批次已欠物料数
					BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");

					// 出库总数
					key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
					BigDecimal oldOutQty = getNumberOrDefaultZero(outQtyRow, key);
					// 新需求数
					key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" }, "new");
					BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);

					// 出库总数-新需求
					BigDecimal maxAllotQty = NumberUtils.subtract(oldOutQty, newMnQty);

					// 可分配最大退料数：min(出库总数-新需求数，已欠物料数)，不小于0
					maxAllotQty = maxAllotQty.min(curBlQtys).max(BigDecimal.ZERO);

					// 本次分配退料数：min(可分配最大退料数，剩余可退料数)，不小于0
					BigDecimal curAllotQty = maxAllotQty.min(subtract).max(BigDecimal.ZERO);

					// 添加模板退料关联数据
					setTemplateBackQtyRelationData(params, cmbRow, templateDataRow, backAllotQtyRow,
							curAllotQty, true,  "mp");

					// 累加：已分配的退料数
					addQtyToRow(backAllotQtyRow, backQtyKey, curAllotQty);

					logger.debug("本次分配退料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(subtract, curAllotQty));

					// 当前批次已欠物料数 = 批次已欠物料数 - 本次分配数
					cmbRow.setNumeric("new_bl_qtys", NumberUtils.subtract(curBlQtys, curAllotQty));

					// 退料-==》出库仓,退料转出库数
					cmbRow.setNumeric("back_to_out_store_qty", curAllotQty);

					// 虚拟库：同工单主料物料已分配的新需求数，key前缀vm
					String moMainMtrlVmAllotKey = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" },
							"vm");
					BigDecimal moMainMtrlVmAllotQty = getNumberOrDefaultZero(backAllotQtyRow, moMainMtrlVmAllotKey);
					BigDecimal curNewBlQtys = cmbRow.getNumeric("new_bl_qtys");
					// 未分配的剩余新需求数
					BigDecimal subNewMnQty = NumberUtils.subtract(newMnQty, moMainMtrlVmAllotQty);
					// 超出剩余新需求的已欠物料数退到虚拟库
					BigDecimal curAllotVmQty = NumberUtils.subtract(curNewBlQtys, subNewMnQty).max(BigDecimal.ZERO);
					BigDecimal usedVmAllotQty = curNewBlQtys.min(subNewMnQty);
					addQtyToRow(backAllotQtyRow, moMainMtrlVmAllotKey, usedVmAllotQty);
					if (NumberUtils.greater(curAllotVmQty, BigDecimal.ZERO)) {
						cmbRow.setNumeric("new_bl_oqty", NumberUtils.add(cmbRow.getNumeric("bl_oqty"), curAllotVmQty));
						cmbRow.setNumeric("new_vm_qty", NumberUtils.add(cmbRow.getNumeric("vm_qty"), curAllotVmQty));
						cmbRow.setNumeric("back_to_vm_store_qty", curAllotVmQty);
					}
					logger.debug("本次分配退料虚拟库数：{},分配的新需求数量：{},未分配的剩余新需求数量：{}",
							curAllotVmQty, usedVmAllotQty,
							NumberUtils.subtract(subNewMnQty, NumberUtils.add(usedVmAllotQty, moMainMtrlVmAllotQty))
									.max(BigDecimal.ZERO));
				}
			}
		});
	}

	/**
	 * 7.4 比较出库总数与新需求数，分配各SKU批次的退料数及备料数
	 */
	private void calcQueueForYnyyByStepSevenOfFour(DataRow params, DataRow vmStockQtyUpdDataRow,
			DataTable cmbMnpoolDataTable, DataRow outQtyRow, DataRow mnQtyRow) {

		// 模板退料关联数据
		final DataRow templateDataRow = CaseSensitiveDataRowImpl.create();

		// 退料数，key:主料，物料 以及 工单，主料，物料
		final DataRow backQtyRow = CaseSensitiveDataRowImpl.create();
		// 是否存在退料数，key:工单，主料，物料
		final DataRow backExistsRow = CaseSensitiveDataRowImpl.create();

		// 是否存在备料数，key:工单，主料，物料
		final DataRow mpExistsRow = CaseSensitiveDataRowImpl.create();

		// 迭代现存量数据，可能同一m+m存在多个sku批次，需要合计数量，只统计需要一次。

		/**
		 * 比较备料、备退：
		 * （1）Q=出库总数-新需求数>0则需要退料
		 * （2）Q<0，则需要备料。
		 */
			cmbMnpoolDataTable.forEach(cmbRow -> {
				String key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
				BigDecimal subtract = NumberUtils.subtract(getNumberOrDefaultZero(outQtyRow, key),
						getNumberOrDefaultZero(mnQtyRow, key));
				// 是否需要退料
				if (NumberUtils.greater(subtract, BigDecimal.ZERO)) {
					// 需要退料（出库总数>新需求数）
					if (backExistsRow.notExists(key)) {
						logger.debug("子工单：{}，主料：{}，物料：{}，出库总数({})-新需求数({})= {}>0，退到出库仓",
								cmbRow.getString("mo_code"),
								cmbRow.getString("main_code"),
								cmbRow.getString("mtrl_code"),
								getNumberOrDefaultZero(outQtyRow, key),
								getNumberOrDefaultZero(mnQtyRow, key),
								subtract
						);
						// 累加：某主料物料的总退料数量
						String backQtyKey = getKey(cmbRow, new String[]{"main_code", "mtrl_code"});
						addQtyToRow(backQtyRow, backQtyKey, subtract);
						// 累加：某工单主料物料的退料数量
						backQtyKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
						addQtyToRow(backQtyRow, backQtyKey, subtract);

						backExistsRow.setString(key, "y");
					}
				} else if (NumberUtils.less(subtract, BigDecimal.ZERO)) {
					// 出库总数<新需求数（需要备料）
					if (mpExistsRow.notExists(key)) {
						logger.debug("子工单：{}，主料：{}，物料：{}，出库总数({})-新需求数({})= {}<0，待分配备料数",
								cmbRow.getString("mo_code"),
								cmbRow.getString("main_code"),
								cmbRow.getString("mtrl_code"),
								getNumberOrDefaultZero(outQtyRow, key),
								getNumberOrDefaultZero(mnQtyRow, key),
								subtract
						);
						mpExistsRow.setString(key, "y");
					}
				}
			});

		// No order holds too much, so nothing can be passed on.
		if (backExistsRow.isEmpty()) {
			logger.debug("------无子工单Q=出库总数-新需求数>0的记录，如果不存在这样的记录，直接退出------");
			return;
		}

		logger.debug("------分配物料的SKU、批次退料数------");
		// 已分配的子工单退料，key:工单，主料，物料
		final DataRow backAllotQtyRow = CaseSensitiveDataRowImpl.create();
		// 已分配备料出库数，key:主料，物料
		final DataRow mpAllotQtyRow = CaseSensitiveDataRowImpl.create();
		cmbMnpoolDataTable.forEach(cmbRow -> {
			String key = getKey(cmbRow, new String[] { "main_code", "mtrl_code" });
			// Rows whose main+material has no return anywhere are skipped early.
			if (backQtyRow.notExists(key)) {
				// 此主料物料无退料数，跳过此批次
				return;
			}
			key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
			if (backExistsRow.existsAndNotEmpty(key)) {

				// 此物料存在退料数
				String backQtyKey = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
				BigDecimal backQty = getNumberOrDefaultZero(backQtyRow, backQtyKey);

				// 已分配的退料数
				BigDecimal allotQty = getNumberOrDefaultZero(backAllotQtyRow, backQtyKey);

				BigDecimal subtract = NumberUtils.subtract(backQty, allotQty);
				logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总退料数：{}，已分配退料数：{}，剩余：{}",
						cmbRow.getString("mo_code"),
						cmbRow.getString("main_code"),
						cmbRow.getString("mtrl_code"),
						cmbRow.getString("sku_code"),
						cmbRow.getString("erp_lotno"),
						backQty, allotQty, subtract);
				// 合计剩余分配的退料数量>0，继续分配
				if (NumberUtils.greater(subtract, BigDecimal.ZERO)) {

					BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");
					// 本次分配退料数：min(当前批次已欠物料数，剩余退料数)
					BigDecimal curAllotQty = curBlQtys.min(subtract);

					// 累加：已分配的子工单主料物料的总退料数量
					addQtyToRow(backAllotQtyRow, backQtyKey, curAllotQty);
					BigDecimal remainQty = NumberUtils.subtract(subtract, curAllotQty);
					logger.debug("本次分配退料数：{},剩余：{}", curAllotQty, remainQty);
					if (NumberUtils.lessEqual(curAllotQty, BigDecimal.ZERO)) {
						return;
					}

					// 添加模板退料关联数据
					setTemplateBackQtyRelationData(params, cmbRow, templateDataRow, backAllotQtyRow, curAllotQty, false,
							null);
					// 当前批次已欠物料数 = 批次已欠物料数 - 本次分配数
					cmbRow.setNumeric("new_bl_qtys", NumberUtils.subtract(curBlQtys, curAllotQty));
					// 退料-==》出库仓,退料转出库数
					cmbRow.setNumeric("back_to_out_store_qty", curAllotQty);
				}
			}
		});

		logger.debug("------以模板物料为依据，分配其它物料的SKU、批次退料、备料数------");
		// Issue pass: short orders take from the main+material return total, limited by what was
		// returned for the same material+SKU+lot.
		cmbMnpoolDataTable.forEach(cmbRow -> {

			String key = getKey(cmbRow, new String[] { "main_code", "mtrl_code" });
			if (backQtyRow.notExists(key)) {
				// 此主料物料无退料数，跳过此批次
				return;
			}

			key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
			if (mpExistsRow.existsAndNotEmpty(key)) {

				// 此物料存在备料数
				String mpQtyKey = getKey(cmbRow, new String[] { "main_code", "mtrl_code" });
				BigDecimal mpQty = getNumberOrDefaultZero(backQtyRow, mpQtyKey);

				// 已分配备料出库数
				BigDecimal allotQty = getNumberOrDefaultZero(mpAllotQtyRow, mpQtyKey);

				BigDecimal subtract = NumberUtils.subtract(mpQty, allotQty);

				// 模板物料剩余可备料数
				BigDecimal subMtrlTemplateMpQty = getSubMtrlTemplateBackQty(params, cmbRow,
						templateDataRow/*模板退料关联*/, backAllotQtyRow/*已分配退料*/, "mp");
				logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总备料数：{}，已分配备料数：{}，剩余：{}，模板物料剩余可备料数：{}",
						cmbRow.getString("mo_code"),
						cmbRow.getString("main_code"),
						cmbRow.getString("mtrl_code"),
						cmbRow.getString("sku_code"),
						cmbRow.getString("erp_lotno"),
						mpQty, allotQty,
						subtract, subMtrlTemplateMpQty);
				// 不超过模板物料剩余可备料数
				subtract = subtract.min(subMtrlTemplateMpQty);

				// 合计剩余分配的备料出库数量>0，继续分配
				if (NumberUtils.greater(subtract, BigDecimal.ZERO)) {

					// 当前批次已欠物料数
					BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");

					// 出库总数
					key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" });
					BigDecimal oldOutQty = getNumberOrDefaultZero(outQtyRow, key);
					// 新需求数
					key = getKey(cmbRow, new String[] { "mo_code", "main_code", "mtrl_code" }, "new");
					BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);

					// 新需求-出库总数
					BigDecimal maxAllotQty = NumberUtils.subtract(newMnQty, oldOutQty);
					// 本次分配备料数：min(新需求-出库总数，剩余备料数)
					BigDecimal curAllotQty = maxAllotQty.min(subtract);

					// 添加模板退料关联数据
					setTemplateBackQtyRelationData(params, cmbRow, templateDataRow, backAllotQtyRow, curAllotQty, true, "mp"/*包含备料*/);

					// 累加：已分配的备料出库数
					addQtyToRow(mpAllotQtyRow, mpQtyKey, curAllotQty);
					logger.debug("本次分配备料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(subtract, curAllotQty));
					// 批次已欠物料数 = 原已欠物料数 + 本次分配备料数
					cmbRow.setNumeric("new_bl_qtys", NumberUtils.add(curBlQtys, curAllotQty));

					// 本次备料出库数
					cmbRow.setNumeric("out_store_mp_to_mo_qty", curAllotQty);
				}
			}
		});
	}

    /**
     * One helper, two jobs: without template data it adds returned or issued units as boards to
     * templateDataRow; with template data it adds units to backAllotQtyRow under
     * prefix+material+SKU+lot.
     */
    private void setTemplateBackQtyRelationData(DataRow params, DataRowImpl cmbRow, DataRow templateDataRow, DataRow backAllotQtyRow, BigDecimal curAllotQty, boolean hasTemplateData, String prefix) {
        String templateBackKey;
        String templateBackAllotKey;
        if (!hasTemplateData){
            templateBackKey = getKey(cmbRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});

            // Board conversion uses the row's own material. Example: 8 units at board count 4 add
            // 2 boards.
            addQtyToRow(templateDataRow, templateBackKey, NumberUtils.divide(curAllotQty, getBoardQty(params, cmbRow.getString("mtrl_code"))));

        }else {
            templateBackAllotKey = getKey(cmbRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, prefix);
            addQtyToRow(backAllotQtyRow, templateBackAllotKey, curAllotQty);

        }
    }

    /**
     * Remaining template in units: boards × row board count, minus what is recorded under the
     * given prefix. Example: 2 boards × 4 - 3 = 5.
     */
    private BigDecimal getSubMtrlTemplateBackQty(DataRow params,DataRowImpl cmbRow,DataRow templateDataRow,DataRow backAllotQtyRow,String prefix) {
        String templateBackAllotKey = getKey(cmbRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, prefix);
        //获取分配的超发或者虚拟库的数量
        BigDecimal templateBackAllotQty = getNumberOrDefaultZero(backAllotQtyRow, templateBackAllotKey);
        String templateBackKey = getKey(cmbRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
        BigDecimal templateBackQty = getNumberOrDefaultZero(templateDataRow, templateBackKey);
        //计算退料数
        BigDecimal subTempBackQty = NumberUtils.subtract(NumberUtils.multiply(templateBackQty, getBoardQty(params, cmbRow.getString("mtrl_code"))), templateBackAllotQty);

        return subTempBackQty;
    }

    // 非组合物料：按出库总数与新旧总需求的关系分场景处理虚拟库
    private void calcQueueForYnynByStepSeven(DataRow params, DataRow vmStockQtyUpdDataRow, DataRow dsChangeVm, DataTable bsMnLpnDataTable) {
        List<DataRow> dsChanges = (List<DataRow>) params.getObject("ds_change", List.class);
        // 获取当前物料代码
        String curMtrlCode = dsChanges.get(0).getString("mtrl_code");
        // 获取所有主料物料
        DataTable cmbMnpoolDataTable = getAllBsCmbMnpool(params, curMtrlCode);
        // 子工单+主料+物料的锁定数量
        DataRow outQtyRow = CaseSensitiveDataRowImpl.create();
        cmbMnpoolDataTable.forEach(row -> {
            String key = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code"});
            addQtyToRow(outQtyRow, key, row.getNumeric("bl_qtys"));
        });
        // 按子工单+主料+物料记录新需求数、旧需求数及差值
        DataRow mnQtyRow = CaseSensitiveDataRowImpl.create();
        DataRow mtrlDiffQtyRow = CaseSensitiveDataRowImpl.create();
        for (DataRow dsChange : dsChanges) {
            String key = getKey(dsChange, new String[]{"mo_code", "main_code", "mtrl_code"});
            // The unprefixed key is new demand; cases 1 and 2 compare holding against it.
            addQtyToRow(mnQtyRow, key, getNewMnQty(params, dsChange));
            key = getKey(dsChange, new String[]{"mo_code", "main_code", "mtrl_code"}, "old");
            addQtyToRow(mnQtyRow, key, getOldMnQty(params, dsChange));
            key = getKey(dsChange, new String[]{"mo_code", "main_code", "mtrl_code"}, "new");
            addQtyToRow(mnQtyRow, key, getNewMnQty(params, dsChange));
            BigDecimal diffQty = getDiffQty(params, dsChange);
            addQtyToRow(mtrlDiffQtyRow, dsChange.getString("mtrl_code"), diffQty);
            key = getKey(dsChange, new String[]{"mo_code", "main_code", "mtrl_code"}, "diff");
            addQtyToRow(mnQtyRow, key, diffQty);
        }

        //获取该物料出库数量
        BigDecimal qs = getMtrlOutQty(params, getKey(dsChanges.get(0), new String[]{"mtrl_code"}));
        // 新需求总量
        BigDecimal nq = params.getNumeric("nq");
        // 旧需求总量
        BigDecimal oq = NumberUtils.subtract(nq, getNumberOrDefaultZero(mtrlDiffQtyRow, curMtrlCode));

        // 出库总数<=新需求总量，不需要减虚拟库
        if (NumberUtils.lessEqual(qs, nq)) {
            logger.debug("非组合物料场景1：出库总数({})<=新总需求({})，无虚拟库，只调整子工单需求", qs, nq);
            calcQueueForYnynByStepSevenOfOne(params, vmStockQtyUpdDataRow, cmbMnpoolDataTable, outQtyRow, mnQtyRow);
        }
        // 新需求总量<出库总数<=旧需求总量，虚拟库从无到有
        else if (NumberUtils.less(nq, qs) && NumberUtils.lessEqual(qs, oq)) {
            logger.debug("非组合物料场景2 ：新总需求({})<出库总数({})<=旧总需求({}),虚拟库从无到有", nq, qs, oq);
            calcQueueForYnynByStepSevenOfTwo(params, vmStockQtyUpdDataRow, cmbMnpoolDataTable, outQtyRow, mnQtyRow);
        }
        // 虚拟库存增加
        else if (NumberUtils.greater(qs, oq)) {
            logger.debug("非组合物料场景3 ：出库总数({})>旧总需求({}),虚拟库存增加", qs, oq);
            calcQueueForYnynByStepSevenOfThree(params, vmStockQtyUpdDataRow, cmbMnpoolDataTable, outQtyRow, mnQtyRow);
        }
        // 缓存库存最新值
        vmStockQtyUpdDataRow.clear();
        for (DataRowImpl cmbRow : cmbMnpoolDataTable.getRows()) {
            String vmStockQtyUpdKey = getKey(cmbRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
            BigDecimal curAllot = getNumberOrDefaultZero(cmbRow, "new_vm_qty");
            addQtyToRow(vmStockQtyUpdDataRow, vmStockQtyUpdKey, curAllot);
        }
        params.setObject("temp_cmb_table", cmbMnpoolDataTable);
    }

    // 出库总数>旧总需求：调整子工单锁定数和虚拟库数量
    private void calcQueueForYnynByStepSevenOfThree(DataRow params, DataRow vmStockQtyUpdDataRow, DataTable cmbMnpoolDataTable, DataRow outQtyRow, DataRow mnQtyRow) {
        // 子工单的超发数量
        DataRow backQtyRow = CaseSensitiveDataRowImpl.create();
        // 标记待退料的行
        DataRow backExistsRow = CaseSensitiveDataRowImpl.create();
        // 待备料数量
        DataRow mpQtyRow = CaseSensitiveDataRowImpl.create();
        // 标记待备料的行
        DataRow mpExistsRow = CaseSensitiveDataRowImpl.create();
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "diff");
            BigDecimal diffQty = getNumberOrDefaultZero(mnQtyRow, key);
            key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
            if (NumberUtils.less(diffQty, BigDecimal.ZERO)) {
                String backQtyKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "over");
                // Adds each row's bl_oqty, so the over total is the whole key's surplus holding.
                addQtyToRow(backQtyRow, backQtyKey, getNumberOrDefaultZero(cmbRow, "bl_oqty"));
                if (NumberUtils.less(diffQty, BigDecimal.ZERO) && backExistsRow.notExists(key)) {
                    logger.debug("子工单：{}，主料：{}，物料：{}，原需求数-新需求数= {}<0，待分配退到出库仓", cmbRow.getString("mo_code"), cmbRow.getString("main_code")
                            , cmbRow.getString("mtrl_code"), diffQty);
                    backExistsRow.setString(key, "y");
                }
            }
            if (NumberUtils.greater(diffQty, BigDecimal.ZERO) && mpExistsRow.notExists(key)) {
                logger.debug("子工单：{}，主料：{}，物料：{}，原需求数-新需求数= {}>0，待分配备料出库", cmbRow.getString("mo_code"), cmbRow.getString("main_code")
                        , cmbRow.getString("mtrl_code"), diffQty);

                // Shortfall = holding - new demand, negated, counted per main+material and per
                // order.
                BigDecimal substractQty = NumberUtils.subtract(getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, key));
                String mpQtyKey = getKey(cmbRow, new String[]{"main_code", "mtrl_code"});
                addQtyToRow(mpQtyRow, mpQtyKey, substractQty.negate());
                mpQtyKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
                addQtyToRow(mpQtyRow, mpQtyKey, substractQty.negate());
                mpExistsRow.setString(key, "y");
            }
        });
        // 已分配的退料数量
        DataRow backAllotQtyRow = CaseSensitiveDataRowImpl.create();
        // 已分配的备料数量
        DataRow mpAllotQtyRow = CaseSensitiveDataRowImpl.create();
        DataRow newBlQtyRow = CaseSensitiveDataRowImpl.create();
        cmbMnpoolDataTable.forEach(cmbRow -> {
            // 子工单+主料退料
            String key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
            if (backExistsRow.existsAndNotEmpty(key)) {
                // 减少数量
                String backQtyKey = getKey(cmbRow, new String[]{"main_code", "mtrl_code"});
                // Orders that now need less return no more than the main+material's combined
                // shortfall.
                BigDecimal backQty = getNumberOrDefaultZero(mpQtyRow, backQtyKey);
                BigDecimal allotQty = getNumberOrDefaultZero(backAllotQtyRow, backQtyKey);
                BigDecimal substractQty = NumberUtils.subtract(backQty, allotQty);
                logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总退料数：{}，已分配退料数：{}，剩余：{}", cmbRow.getString("mo_code"), cmbRow.getString("main_code")
                        , cmbRow.getString("mtrl_code"), cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), backQty, allotQty, substractQty);
                if (NumberUtils.greaterEqual(substractQty, BigDecimal.ZERO)) {
                    // 当前锁定数量
                    BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");
                    key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "old");
                    BigDecimal oldMnQty = getNumberOrDefaultZero(mnQtyRow, key);
                    key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "new");
                    BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);
                    String backOverQtyKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "over");
                    BigDecimal backOverQty = getNumberOrDefaultZero(backQtyRow, backOverQtyKey);
                    // Room = old - new - surplus - already returned, then limited to the row's
                    // bl_qtys and floored at zero. Example: old 50, new 30, over 0 give 20.
                    BigDecimal maxAllotQty = NumberUtils.subtract(oldMnQty, newMnQty);
                    maxAllotQty = NumberUtils.subtract(maxAllotQty, backOverQty);
                    String moMainMtrlMpKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "mp");
                    BigDecimal moMainMtrlMpAllotQty = getNumberOrDefaultZero(backAllotQtyRow, moMainMtrlMpKey);
                    maxAllotQty = NumberUtils.subtract(maxAllotQty, moMainMtrlMpAllotQty);
                    maxAllotQty = maxAllotQty.min(curBlQtys).max(BigDecimal.ZERO);
                    // 分配数量
                    BigDecimal curAllotQty = maxAllotQty.min(substractQty).max(BigDecimal.ZERO);
                    addQtyToRow(backAllotQtyRow, moMainMtrlMpKey, curAllotQty);
                    addQtyToRow(backAllotQtyRow, backQtyKey, curAllotQty);
                    logger.debug("本次分配退料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(substractQty, curAllotQty));
                    // 更改锁定数并保存锁料数
                    cmbRow.setNumeric("new_bl_qtys", NumberUtils.subtract(curBlQtys, curAllotQty));
                    // 记录退回出库仓的数量
                    cmbRow.setNumeric("back_to_out_store_qty", curAllotQty);
                    //记录分配后锁定数量
                    addQtyToRow(newBlQtyRow, getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}), cmbRow.getNumeric("new_bl_qtys"));
                }
            }
            // key is still the unprefixed order key here, because the return branch above only
            // reassigns its own locals.
            if (mpExistsRow.existsAndNotEmpty(key)) {
                // 减少数量
                String mpQtyKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
                BigDecimal mpQty = getNumberOrDefaultZero(mpQtyRow, mpQtyKey);
                BigDecimal allotQty = getNumberOrDefaultZero(mpAllotQtyRow, mpQtyKey);
                BigDecimal substractQty = NumberUtils.subtract(mpQty, allotQty);
                logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总备料数：{}，已分配备料数：{}，剩余：{}", cmbRow.getString("mo_code"), cmbRow.getString("main_code")
                        , cmbRow.getString("mtrl_code"), cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), mpQty, allotQty, substractQty);

                //两段处理，虚拟库存扣减，出库仓备料
                //先处理虚拟库存的扣减
                BigDecimal curVmQty = getNumberOrDefaultZero(cmbRow, "vm_qty");
                // The row's whole virtual stock goes to the order before any physical issue is
                // added.
                if (NumberUtils.greater(curVmQty, BigDecimal.ZERO)) {
                    cmbRow.setNumeric("new_bl_oqty", NumberUtils.subtract(cmbRow.getNumeric("bl_oqty"), curVmQty));
                    cmbRow.setNumeric("new_vm_qty", NumberUtils.subtract(cmbRow.getNumeric("vm_qty"), curVmQty));
                    //用于记录扣减虚拟库存
                    cmbRow.setNumeric("vm_store_mp_to_mo_qty", curVmQty);
                    logger.debug("本次扣减虚拟库数量：{}", curVmQty);
                }
                //再处理出库仓

                if (NumberUtils.greater(substractQty, BigDecimal.ZERO)) {
                    // 当前锁定数量
                    BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");
                    key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
                    BigDecimal oldOutQty = getNumberOrDefaultZero(outQtyRow, key);
                    key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "new");
                    BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);
                    // Example: new 15, held 10, with remaining shortfall 8 issues 5.
                    BigDecimal maxAllotQty = NumberUtils.subtract(newMnQty, oldOutQty);
                    // 分配数量
                    BigDecimal curAllotQty = maxAllotQty.min(substractQty);
                    addQtyToRow(mpAllotQtyRow, mpQtyKey, curAllotQty);
                    logger.debug("本次分配备料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(substractQty, curAllotQty));
                    // 更改锁定数
                    cmbRow.setNumeric("new_bl_qtys", NumberUtils.add(curBlQtys, curAllotQty));
                    cmbRow.setNumeric("out_store_mp_to_mo_qty", curAllotQty);
                }
            }
        });
        logger.debug("重新分配原需求>新需求行的超发数量和虚拟库数量");
        cmbMnpoolDataTable.forEach(cmbRow -> {
            // 子工单+主料退料
            String key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
            if (backExistsRow.existsAndNotEmpty(key)) {
                BigDecimal newBlQtys = getNumberOrDefaultZero(newBlQtyRow, key);
                String backOverQtyKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "over");
                BigDecimal backOverQty = getNumberOrDefaultZero(backQtyRow, backOverQtyKey);
                key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "new");
                BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);
                // 计算可超发的虚拟库数量
                BigDecimal maxAllotOverQty = NumberUtils.subtract(newBlQtys, NumberUtils.add(backOverQty, newMnQty)).max(BigDecimal.ZERO);
                //扣减数量
                String moMainMtrlMpKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "over");
                BigDecimal moMainMtrlMpAllotQty = getNumberOrDefaultZero(backAllotQtyRow, moMainMtrlMpKey);
                BigDecimal substractQty = NumberUtils.subtract(maxAllotOverQty, moMainMtrlMpAllotQty);
                logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总超发数：{}，已分配超发数：{}，剩余：{}", cmbRow.getString("mo_code"), cmbRow.getString("main_code")
                        , cmbRow.getString("mtrl_code"), cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), maxAllotOverQty, moMainMtrlMpAllotQty, substractQty);
                if (NumberUtils.greaterEqual(substractQty, BigDecimal.ZERO)) {
                    // 当前锁定数量
                    BigDecimal curNewBlQtys = cmbRow.getNumeric("new_bl_qtys");
                    BigDecimal curBlOqty = cmbRow.getNumeric("bl_oqty");
                    // Limited by what the row holds beyond its surplus.
                    BigDecimal maxAllotQty = NumberUtils.subtract(curNewBlQtys, curBlOqty);
                    // 分配数量
                    BigDecimal curAllotVmQty = maxAllotQty.min(substractQty).max(BigDecimal.ZERO);
                    addQtyToRow(backAllotQtyRow, moMainMtrlMpKey, curAllotVmQty);
                    logger.debug("本次分配超发和虚拟库数量：{},剩余：{}", curAllotVmQty, NumberUtils.subtract(substractQty, curAllotVmQty));
                    // 更新虚拟库存数量
                    if (NumberUtils.greater(curAllotVmQty, BigDecimal.ZERO)) {
                        cmbRow.setNumeric("new_bl_oqty", NumberUtils.add(cmbRow.getNumeric("bl_oqty"), curAllotVmQty));
                        cmbRow.setNumeric("new_vm_qty", NumberUtils.add(cmbRow.getNumeric("vm_qty"), curAllotVmQty));
                        cmbRow.setNumeric("back_to_vm_store_qty", curAllotVmQty);
                    }
                }
            }
        });
    }

    /**
     * 按子工单+主料+物料比较出库总数与新需求数，将多出的数量分配为退到出库仓及虚拟库存，
     * 不足的数量分配为备料出库，结果写回各子工单+复合料记录
     */
    private void calcQueueForYnynByStepSevenOfTwo(DataRow params, DataRow vmStockQtyUpdDataRow, DataTable cmbMnpoolDataTable, DataRow outQtyRow, DataRow mnQtyRow) {
        // {mo_code,main_code,mtrl_code}
        // 等待退改料的数据，数量>0
        DataRow backQtyRow = CaseSensitiveDataRowImpl.create();
        DataRow backExistsRow = CaseSensitiveDataRowImpl.create();
        // 等待备料的数据，>0
        DataRow mpQtyRow = CaseSensitiveDataRowImpl.create();
        DataRow mpExistsRow = CaseSensitiveDataRowImpl.create();
        cmbMnpoolDataTable.forEach(
                cmbRow -> {
                    // 分配多余时的待退料
                    String key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
                    BigDecimal substractQty = NumberUtils.subtract(getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, key));
                    // 出库总数>新需求数，出库总数-新需求数>0时需要退到出库仓
                    if (NumberUtils.greater(substractQty, BigDecimal.ZERO) && backExistsRow.notExists(key)) {
                        logger.debug("子工单：{}，主料：{}，物料：{}，出库总数({})-新需求数({})= {}>0，待分配退到出库仓",
                                cmbRow.getString("mo_code"), cmbRow.getString("main_code"),
                                cmbRow.getString("mtrl_code"),
                                getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, key), substractQty);

                        String backQtyKey = getKey(cmbRow, new String[]{"main_code", "mtrl_code"});
                        addQtyToRow(backQtyRow, backQtyKey, substractQty);
                        backQtyKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
                        addQtyToRow(backQtyRow, backQtyKey, substractQty);

                        backExistsRow.setString(key, "y");
                    }
                    // 分配不够时的备料
                    if (NumberUtils.less(substractQty, BigDecimal.ZERO) && mpExistsRow.notExists(key)) {
                        logger.debug("子工单：{}，主料：{}，物料：{}，出库总数({})-新需求数({})= {}<0，备料出库",
                                cmbRow.getString("mo_code"), cmbRow.getString("main_code"),
                                cmbRow.getString("mtrl_code"),
                                getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, key), substractQty);

                        String mpQtyKey = getKey(cmbRow, new String[]{"main_code", "mtrl_code"});
                        addQtyToRow(mpQtyRow, mpQtyKey, substractQty.negate());
                        mpQtyKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
                        addQtyToRow(mpQtyRow, mpQtyKey, substractQty.negate());

                        mpExistsRow.setString(key, "y");
                    }
                }
        );
        // 子工单间分配数量
        DataRow backAllotQtyRow = CaseSensitiveDataRowImpl.create();
        DataRow mpAllotQtyRow = CaseSensitiveDataRowImpl.create();
        cmbMnpoolDataTable.forEach(
                cmbRow -> {
                    String key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
                    if (backExistsRow.existsAndNotEmpty(key)) {
                        String backQtyKey = getKey(cmbRow, new String[]{"main_code", "mtrl_code"});
                        BigDecimal backQty = getNumberOrDefaultZero(backQtyRow, backQtyKey);
                        // Returns are counted across all orders of the main+material, so one
                        // order's return can use up the pooled amount.
                        BigDecimal allotQty = getNumberOrDefaultZero(backAllotQtyRow, backQtyKey);
                        BigDecimal substractQty = NumberUtils.subtract(backQty, allotQty);
                        logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总退料数：{}，已分配退料数：{}，剩余：{}",
                                cmbRow.getString("mo_code"), cmbRow.getString("main_code"),
                                cmbRow.getString("mtrl_code"),
                                cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), backQty, allotQty, substractQty);
                        // 副料有退料时
                        if (NumberUtils.greaterEqual(substractQty, BigDecimal.ZERO)) {
                            BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");
                            // 当前最大数 = 出库-新需求
                            key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
                            BigDecimal oldOutQty = getNumberOrDefaultZero(outQtyRow, key);
                            key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "new");
                            BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);
                            // Room = holding - new demand - what this order already returned, then
                            // limited to bl_qtys and floored at zero. Example: holding 20, new 15
                            // give 5.
                            BigDecimal maxAllotQty = NumberUtils.subtract(oldOutQty, newMnQty);
                            // 子工单级分配备料数量与出库的差
                            String moMainMtrlMpKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "mp");
                            BigDecimal moMainMtrlMpAllotQty = getNumberOrDefaultZero(backAllotQtyRow, moMainMtrlMpKey);
                            maxAllotQty = NumberUtils.subtract(maxAllotQty, moMainMtrlMpAllotQty);
                            maxAllotQty = maxAllotQty.min(curBlQtys).max(BigDecimal.ZERO);
                            // 当前可分配数
                            BigDecimal curAllotQty = maxAllotQty.min(substractQty).max(BigDecimal.ZERO);
                            addQtyToRow(backAllotQtyRow, moMainMtrlMpKey, curAllotQty);
                            addQtyToRow(backAllotQtyRow, backQtyKey, curAllotQty);

                            logger.debug("本次分配退料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(substractQty, curAllotQty));
                            cmbRow.setNumeric("new_bl_qtys", NumberUtils.subtract(curBlQtys, curAllotQty));
                            cmbRow.setNumeric("back_to_out_store_qty", curAllotQty);

                            // 退到虚拟库存的虚拟未需中
                            String moMainMtrlVmAllotKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "vm");
                            BigDecimal moMainMtrlVmAllotQty = getNumberOrDefaultZero(backAllotQtyRow, moMainMtrlVmAllotKey);
                            BigDecimal curNewBlQtys = cmbRow.getNumeric("new_bl_qtys");
                            BigDecimal subNewMnQty = NumberUtils.subtract(newMnQty, moMainMtrlVmAllotQty);
                            // Example: held after return 17, demand left 15 give 2 to virtual
                            // stock, and 15 counted as covered.
                            BigDecimal curAllotVmQty = NumberUtils.subtract(curNewBlQtys, subNewMnQty).max(BigDecimal.ZERO);
							BigDecimal usedVmAllotQty = curNewBlQtys.min(subNewMnQty);
							addQtyToRow(backAllotQtyRow, moMainMtrlVmAllotKey, usedVmAllotQty);
                            if (NumberUtils.greater(curAllotVmQty, BigDecimal.ZERO)) {
                                cmbRow.setNumeric("new_bl_oqty", NumberUtils.add(cmbRow.getNumeric("bl_oqty"), curAllotVmQty));
                                cmbRow.setNumeric("new_vm_qty", NumberUtils.add(cmbRow.getNumeric("vm_qty"), curAllotVmQty));
                                cmbRow.setNumeric("back_to_vm_store_qty", curAllotVmQty);
                            }
							logger.debug("本次分配退料虚拟库数：{},分配的新需求数量：{},未分配的剩余新需求数量：{}", curAllotVmQty, usedVmAllotQty, NumberUtils.subtract(subNewMnQty, (NumberUtils.add(usedVmAllotQty, moMainMtrlVmAllotQty))).max(BigDecimal.ZERO));
                        }
                    }
					// If the return branch ran, key now holds the new-prefixed value. A key
					// flagged for return is never flagged for issue, since its difference has one
					// sign.
					if (mpExistsRow.existsAndNotEmpty(key)) {
						String mpQtyKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
						BigDecimal mpQty = getNumberOrDefaultZero(mpQtyRow, mpQtyKey);
						BigDecimal allotQty = getNumberOrDefaultZero(mpAllotQtyRow, mpQtyKey);
						BigDecimal substractQty = NumberUtils.subtract(mpQty, allotQty);
						logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总备料数：{}，已分配备料数：{}，剩余：{}",
								cmbRow.getString("mo_code"), cmbRow.getString("main_code"),
								cmbRow.getString("mtrl_code"), cmbRow.getString("sku_code"),
								cmbRow.getString("erp_lotno"), mpQty, allotQty, substractQty);
						// 副料有备料时
						if (NumberUtils.greater(substractQty, BigDecimal.ZERO)) {
							BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");
							// 当前最大数 = 新需求-出库
							key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
							BigDecimal oldOutQty = getNumberOrDefaultZero(outQtyRow, key);
							key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "new");
							BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);
							// Issue room = new demand - holding. Example: 15 - 10 = 5.
							BigDecimal maxAllotQty = NumberUtils.subtract(newMnQty, oldOutQty);
							// 当前可分配数
							BigDecimal curAllotQty = maxAllotQty.min(substractQty);
							addQtyToRow(mpAllotQtyRow, mpQtyKey, curAllotQty);
							logger.debug("本次分配备料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(substractQty, curAllotQty));

							cmbRow.setNumeric("new_bl_qtys", NumberUtils.add(curBlQtys, curAllotQty));
							cmbRow.setNumeric("out_store_mp_to_mo_qty", curAllotQty);
						}
					}
				}
        );
    }

    /**
     * Case 1 for plain materials by order+main+material: no virtual stock; returns are booked per
     * order, and short orders of the same main+material take from the pooled total.
     */
    private void calcQueueForYnynByStepSevenOfOne(DataRow params, DataRow vmStockQtyUpdDataRow, DataTable cmbMnpoolDataTable, DataRow outQtyRow, DataRow mnQtyRow) {
        // {mo_code,main_code,mtrl_code}
        // 等待退改料的数据，数量>0
        DataRow backQtyRow = CaseSensitiveDataRowImpl.create();
        DataRow backExistsRow = CaseSensitiveDataRowImpl.create();
        // 等待备料的数据
        DataRow mpExistsRow = CaseSensitiveDataRowImpl.create();
        cmbMnpoolDataTable.forEach(cmbRow -> {
            // 分配多余时的待退料
            String key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
            BigDecimal substractQty = NumberUtils.subtract(getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, key));
            // 出库总数>新需求数，出库总数-新需求数>0时需要退到出库仓
            if (NumberUtils.greater(substractQty, BigDecimal.ZERO) && backExistsRow.notExists(key)) {
                logger.debug("子工单：{}，主料：{}，物料：{}，出库总数({})-新需求数({})= {}>0，退到出库仓",
                        cmbRow.getString("mo_code"), cmbRow.getString("main_code"),
                        cmbRow.getString("mtrl_code"),
                        getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, key), substractQty);

                String backQtyKey = getKey(cmbRow, new String[]{"main_code", "mtrl_code"});
                addQtyToRow(backQtyRow, backQtyKey, substractQty);
                backQtyKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
                addQtyToRow(backQtyRow, backQtyKey, substractQty);

                backExistsRow.setString(key, "y");
            }
            // 分配不够时的备料
            if (NumberUtils.less(substractQty, BigDecimal.ZERO) && mpExistsRow.notExists(key)) {
                logger.debug("子工单：{}，主料：{}，物料：{}，出库总数({})-新需求数({})= {}<0，待分配备料数",
                        cmbRow.getString("mo_code"), cmbRow.getString("main_code"),
                        cmbRow.getString("mtrl_code"),
                        getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, key), substractQty);
                mpExistsRow.setString(key, "y");
            }
        });

        // No surplus anywhere, so no pool row changes.
        if (backExistsRow.isEmpty()) {
            logger.debug("------无子工单Q=出库总数-新需求数>0的记录，如果不存在这样的记录，直接退出------");
            return;
        }
        logger.debug("------分配到物料的SKU、批次------");
        // 子工单间分配数量
        DataRow backAllotQtyRow = CaseSensitiveDataRowImpl.create();
        DataRow mpAllotQtyRow = CaseSensitiveDataRowImpl.create();
        cmbMnpoolDataTable.forEach(
                cmbRow -> {
                    // Rows whose main+material has no return total are skipped entirely, issue
                    // branch included.
                    if (backQtyRow.notExists(getKey(cmbRow, new String[]{"main_code", "mtrl_code"}))) {
                        return;
                    }
                    String key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
                    if (backExistsRow.existsAndNotEmpty(key)) {
                        String backQtyKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
                        BigDecimal backQty = getNumberOrDefaultZero(backQtyRow, backQtyKey);
                        BigDecimal allotQty = getNumberOrDefaultZero(backAllotQtyRow, backQtyKey);
                        BigDecimal substractQty = NumberUtils.subtract(backQty, allotQty);

                        logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总退料数：{}，已分配退料数：{}，剩余：{}",
                                cmbRow.getString("mo_code"), cmbRow.getString("main_code"),
                                cmbRow.getString("mtrl_code"),
                                cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), backQty, allotQty, substractQty);

                        // 副料有退料时
                        if (NumberUtils.greater(substractQty, BigDecimal.ZERO)) {
                            BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");
                            // 当前可分配数
                            BigDecimal curAllotQty = curBlQtys.min(substractQty);
                            addQtyToRow(backAllotQtyRow, backQtyKey, curAllotQty);
                            logger.debug("本次分配退料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(substractQty, curAllotQty));
                            cmbRow.setNumeric("new_bl_qtys", NumberUtils.subtract(curBlQtys, curAllotQty));
                            cmbRow.setNumeric("back_to_out_store_qty", curAllotQty);
                        }
                    }

                    if (mpExistsRow.existsAndNotEmpty(key)) {
                        String mpQtyKey = getKey(cmbRow, new String[]{"main_code", "mtrl_code"});
                        // Issue totals come from the pooled return per main+material, so short
                        // orders can receive only what others give.
                        BigDecimal mpQty = getNumberOrDefaultZero(backQtyRow, mpQtyKey);
                        BigDecimal allotQty = getNumberOrDefaultZero(mpAllotQtyRow, mpQtyKey);
                        BigDecimal substractQty = NumberUtils.subtract(mpQty, allotQty);
                        logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总备料数：{}，已分配备料数：{}，剩余：{}",
                                cmbRow.getString("mo_code"), cmbRow.getString("main_code"),
                                cmbRow.getString("mtrl_code"),
                                cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), mpQty, allotQty, substractQty);

                        // 副料有备料时
                        if (NumberUtils.greater(substractQty, BigDecimal.ZERO)) {
                            BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");
                            // 当前最大数 = 新需求-出库
                            key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
                            BigDecimal oldOutQty = getNumberOrDefaultZero(outQtyRow, key);
                            key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "new");
                            BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);
                            // Room = new - holding - already issued to this order for the key.
                            // Example: 15 - 10 - 0 = 5.
                            BigDecimal maxAllotQty = NumberUtils.subtract(newMnQty, oldOutQty);
                            // 减去子工单级已分配的备料数量
                            String moMainMtrlMpKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "mp");
                            BigDecimal moMainMtrlMpAllotQty = getNumberOrDefaultZero(mpAllotQtyRow, moMainMtrlMpKey);
                            maxAllotQty = NumberUtils.subtract(maxAllotQty, moMainMtrlMpAllotQty);
                            // 当前可分配数
                            BigDecimal curAllotQty = maxAllotQty.min(substractQty);
                            addQtyToRow(mpAllotQtyRow, moMainMtrlMpKey, curAllotQty);
                            addQtyToRow(mpAllotQtyRow, mpQtyKey, curAllotQty);

                            logger.debug("本次分配备料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(substractQty, curAllotQty));
                            cmbRow.setNumeric("new_bl_qtys", NumberUtils.add(curBlQtys, curAllotQty));
                            cmbRow.setNumeric("out_store_mp_to_mo_qty", curAllotQty);
                        }
                    }
                }
        );
    }

    /**
     * 重新计算复合料的子工单+复合料数据，添加队列并按复合料更新虚拟库存
     */
    private void refreshQueueForYyyy(DataRow params, Map<String, List<DataRow>> mtrlVmStockMap) {
        List<DataRow> dsChanges = params.getObject("ds_change", List.class);
        // 0. 获取当前复合料的子工单+复合料数据
        DataTable cmbMnpoolDataTable = getAllBsCmbMnpool(params, getComplexMtrlCode(params));
        // 1. 计算标准料的虚拟及过量数据
        calcStdMtrlVmAndOverData(params, dsChanges);
        // 2. 计算当前子工单+复合料下所有物料的虚拟及过量数据
        calcAllCmbMnpoolMtrlVmAndOverData(params, dsChanges, cmbMnpoolDataTable);
        // 3. 计算当前子工单+复合料下所有物料的bl_qtys数据
        calcAllCmbMnpoolMtrlBlQtysData(params, dsChanges, cmbMnpoolDataTable);
        // 4. 按SKU及ERP批次计算标准料虚拟数据
        DataTable complexMtrlCmbMnpoolDataTable = calcStdMtrlVmDataForSkuAndErpLotno(params, dsChanges, cmbMnpoolDataTable);
        // 5. 添加队列
        addCmbMnpoolQueueList(params, cmbMnpoolDataTable, null);
        String complexMtrlCode = getComplexMtrlCode(params);
        if (mtrlVmStockMap.get(complexMtrlCode) != null) {
            List<DataRow> vmStockList = mtrlVmStockMap.get(complexMtrlCode);
            updateVmStockByCmbMnpool(params, complexMtrlCmbMnpoolDataTable, vmStockList);
        }
        // 6. 更新子工单+复合料数据
        updateCmbMnPoolList(cmbMnpoolDataTable);
	}

    /**
     * Rebalances bl_qtys between orders of the same material. Orders whose demand fell give stock
     * into a per material+SKU+lot pool; orders whose demand rose draw from it.
     */
    private void calcAllCmbMnpoolMtrlBlQtysData(DataRow params, List<DataRow> dsChanges, DataTable cmbMnpoolDataTable) {
        logger.debug("分配组合工单组合子物料总出库数， start。");
        DataRow moMtrlQtyRow = CaseSensitiveDataRowImpl.create();
        cmbMnpoolDataTable.forEach(cmbRow -> {
            // 总超发数和总出库数
            String key = getKey(cmbRow, new String[]{"mo_code", "mtrl_code"}, "over");
            // over = surplus already used up on the order+material; out = original holding;
            // new_over = surplus still left.
            addQtyToRow(moMtrlQtyRow, key, NumberUtils.subtract(cmbRow.getNumeric("old_bl_oqty"), cmbRow.getNumeric("bl_oqty")));
            key = getKey(cmbRow, new String[]{"mo_code", "mtrl_code"}, "out");
            addQtyToRow(moMtrlQtyRow, key, cmbRow.getNumeric("old_bl_qtys"));
            key = getKey(cmbRow, new String[]{"mo_code", "mtrl_code"}, "new_over");
            addQtyToRow(moMtrlQtyRow, key, cmbRow.getNumeric("bl_oqty"));
        });

        // 先拿出来多余的SKU，扣出来
        for (DataRow dsChange : dsChanges) {
            // Every dsChange has diff_qty, set by bsRefreshQueue; the give pass handles only
            // decreases.
            BigDecimal diffQty = dsChange.getNumeric("diff_qty");
            if (NumberUtils.greaterEqual(diffQty, BigDecimal.ZERO)) {
                continue;
            }

            DataRow moMtrlAllotRow = CaseSensitiveDataRowImpl.create();
            String curKey = getKey(dsChange, new String[]{"mo_code", "mtrl_code"});
            cmbMnpoolDataTable.forEach(cmbRow -> {
                String compareKey = getKey(cmbRow, new String[]{"mo_code", "mtrl_code"});
                if (!StringUtils.equals(curKey, compareKey)) {
                    return;
                }

                String curNewTotalOverQtyKey = getKey(dsChange, new String[]{"mo_code", "mtrl_code"}, "new_over");
                BigDecimal curNewTotalOverQty = getNumberOrDefaultZero(moMtrlQtyRow, curNewTotalOverQtyKey);
                // An order that still has surplus left keeps its holding.
                if (NumberUtils.greater(curNewTotalOverQty, BigDecimal.ZERO)) {
                    // 当前工单物料新的总超发数量大于0，则不修改
                    logger.debug("分配工单：{}，物料：{}，SKU：{}，ERP批次：{}，新出库总数不变：{}，原出库总数：{}",
                            cmbRow.getString("mo_code"), cmbRow.getString("mtrl_code"),
                            cmbRow.getString("sku_code"),
                            cmbRow.getString("erp_lotno"),
                            cmbRow.getNumeric("old_bl_qtys"),
                            cmbRow.getNumeric("old_bl_qtys"));
                    return;
                }

                String key = getKey(cmbRow, new String[]{"mo_code", "mtrl_code"}, "over");
                BigDecimal newTotalOverQty = getNumberOrDefaultZero(moMtrlQtyRow, key);
                // Give = decrease + surplus used - row surplus - already given. Example: diff -5,
                // used 2, row surplus 0 give 7; from a holding of 10, 7 go out and 3 stay.
                BigDecimal maxDiffQty = NumberUtils.subtract(NumberUtils.add(diffQty.negate(), newTotalOverQty), cmbRow.getNumeric("bl_oqty"));

                String subtractKey = getKey(cmbRow, new String[]{"mo_code", "mtrl_code"}, "subtract");
                if (moMtrlAllotRow.exists(subtractKey)) {
                    BigDecimal existsAllotQty = getNumberOrDefaultZero(moMtrlAllotRow, subtractKey);
                    maxDiffQty = NumberUtils.subtract(maxDiffQty, existsAllotQty);
                }

                if (NumberUtils.greater(maxDiffQty, BigDecimal.ZERO)) {
                    BigDecimal oldBlQtys = cmbRow.getNumeric("old_bl_qtys");
                    // 最大可分配数量超过当前这条SKU的新数量，则减少新数量
                    BigDecimal allotQty = maxDiffQty.min(oldBlQtys);
                    BigDecimal newBlQtys = NumberUtils.subtract(oldBlQtys, allotQty);
                    cmbRow.setNumeric("bl_qtys", newBlQtys);
                    addQtyToRow(moMtrlAllotRow, subtractKey, allotQty);

                    // 同时增加分配剩余数量key：mtrl_code + sku_code + erp_lotno
                    String mtrlSkuBackQtyKey = getKey(cmbRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
                    // The pool is keyed without the order, so any order with the same
                    // material+SKU+lot can draw from it.
                    addQtyToRow(moMtrlQtyRow, mtrlSkuBackQtyKey, allotQty);

                    // 累加回退数量
                    addQtyToRow(cmbRow, "common_back_qty", allotQty);

                    logger.debug("分配工单：{}，物料：{}，SKU：{}，ERP批次：{}，新出库总数：{}，原出库总数：{}，分配：-{}",
                            cmbRow.getString("mo_code"), cmbRow.getString("mtrl_code"),
                            cmbRow.getString("sku_code"),
                            cmbRow.getString("erp_lotno"),
                            newBlQtys,
                            oldBlQtys, allotQty);
                }
            });
        }

        // 再分配数量增加的部分
        for (DataRow dsChange : dsChanges) {
            BigDecimal diffQty = dsChange.getNumeric("diff_qty");
            if (NumberUtils.lessEqual(diffQty, BigDecimal.ZERO)) {
                continue;
            }

            String curKey = getKey(dsChange, new String[]{"mo_code", "mtrl_code"});
            cmbMnpoolDataTable.forEach(cmbRow -> {
                String compareKey = getKey(cmbRow, new String[]{"mo_code", "mtrl_code"});
                if (!StringUtils.equals(curKey, compareKey)) {
                    return;
                }

                BigDecimal oldBlQtys = cmbRow.getNumeric("old_bl_qtys");
                // 取当前ERP批次还有多少回退量
                String mtrlSkuBackQtyKey = getKey(cmbRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
                // Draws only from the same material+SKU+lot; a zero pool leaves the row unchanged.
                BigDecimal maxAllotQty = getNumberOrDefaultZero(moMtrlQtyRow, mtrlSkuBackQtyKey);

                if (NumberUtils.lessEqual(maxAllotQty, BigDecimal.ZERO)) {
                    logger.debug("最大可分配数量：{},分配工单：{}，物料：{}，SKU：{}，ERP批次：{}，新出库总数不变：{}，原出库总数：{}", 0,
                            cmbRow.getString("mo_code"), cmbRow.getString("mtrl_code"),
                            cmbRow.getString("sku_code"),
                            cmbRow.getString("erp_lotno"),
                            oldBlQtys, oldBlQtys);
                    return;
                }

                String key = getKey(cmbRow, new String[]{"mo_code", "mtrl_code"}, "over");
                BigDecimal newTotalOverQty = getNumberOrDefaultZero(moMtrlQtyRow, key);
                BigDecimal allotQty = NumberUtils.subtract(diffQty, newTotalOverQty);

                // 算出来的allotQty 为最大可分配数量和当前发生变化的SKU期望分配数量的较小值。
                allotQty = allotQty.min(maxAllotQty).max(BigDecimal.ZERO);
                BigDecimal newBlQtys = NumberUtils.add(oldBlQtys, allotQty);
                cmbRow.setNumeric("bl_qtys", newBlQtys);

                // 减少可用分配量
                addQtyToRow(moMtrlQtyRow, mtrlSkuBackQtyKey, allotQty.negate());

                addQtyToRow(cmbRow, "mp_out_qty", allotQty);

                logger.debug("最大可分配数量：{},分配工单：{}，物料：{}，SKU：{}，新出库总数：{}，原出库总数：{}，分配：+{}", maxAllotQty,
                        cmbRow.getString("mo_code"), cmbRow.getString("mtrl_code"),
                        cmbRow.getString("sku_code"),
                        newBlQtys,
                        oldBlQtys, allotQty);
            });
        }

        logger.debug("分配组合工单组合子物料总出库数， end。");
    }

    /**
     * Spreads the standard allocation to every child row. Decreasing changes go first, then
     * increasing ones, with one shared tally so SKU+lot amounts are not handed out twice.
     */
    private void calcAllCmbMnpoolMtrlVmAndOverData(DataRow params, List<DataRow> dsChanges, DataTable cmbMnpoolDataTable) {
        logger.debug("分配组合工单组合子物料虚拟库和超发数， start。");
        DataRow allotRow = CaseSensitiveDataRowImpl.create();

        for (DataRow dsChange : dsChanges) {
            BigDecimal diffQty = dsChange.getNumeric("diff_qty");
            // 先分配减出来的库存
            if (NumberUtils.greaterEqual(diffQty, BigDecimal.ZERO)) {
                continue;
            }

            // 分配该工单
            calcAllCmbMnpoolMtrlVmAndOverDataForOneDsChange(params, dsChange, cmbMnpoolDataTable, allotRow);
        }

        for (DataRow dsChange : dsChanges) {
            BigDecimal diffQty = dsChange.getNumeric("diff_qty");
            // 再分配加出来的库存
            if (NumberUtils.lessEqual(diffQty, BigDecimal.ZERO)) {
                continue;
            }

            // 分配该工单
            calcAllCmbMnpoolMtrlVmAndOverDataForOneDsChange(params, dsChange, cmbMnpoolDataTable, allotRow);
        }
        logger.debug("分配组合工单组合子物料虚拟库和超发数， end。");
    }

    /**
     * For one change row, takes from the matching order+material rows first virtual stock, then
     * surplus. Each is limited by the standard allocation for the SKU+lot scaled to this material.
     */
    private void calcAllCmbMnpoolMtrlVmAndOverDataForOneDsChange(DataRow params, DataRow dsChange, DataTable cmbMnpoolDataTable,
            DataRow allotRow) {
        BigDecimal diffQty = dsChange.getNumeric("diff_qty");

        String curKey = getKey(dsChange, new String[]{"mo_code", "mtrl_code"});
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String compareKey = getKey(cmbRow, new String[]{"mo_code", "mtrl_code"});
            if (!StringUtils.equals(curKey, compareKey) ) {
                return;
            }

            // Example: standard allocation 3 boards and child board count 4 give 12 units.
            BigDecimal totalVmQty = getStdDataQty(params, cmbRow, "vm");
            if (NumberUtils.greater(totalVmQty, BigDecimal.ZERO) && NumberUtils.greater(cmbRow.getNumeric("vm_qty"), BigDecimal.ZERO)) {
                String allotKey = getKey(cmbRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "vm");
                BigDecimal existsAllotQty = getNumberOrDefaultZero(allotRow, allotKey);
                BigDecimal allotQty = NumberUtils.subtract(totalVmQty, existsAllotQty).min(cmbRow.getNumeric("vm_qty"));
                if (NumberUtils.greater(allotQty, BigDecimal.ZERO)) {
                    // Both signs apply the same three adjustments.
                    if (NumberUtils.greater(diffQty, BigDecimal.ZERO)) {
                        // 增加分配出库数，减少虚拟库数
                        addQtyToRow(cmbRow, "allot_out_qty", allotQty);
                        addQtyToRow(cmbRow, "vm_qty", allotQty.negate());
                        addQtyToRow(cmbRow, "bl_oqty", allotQty.negate()); // 总超发也要降低
                    }
                    if (NumberUtils.less(diffQty, BigDecimal.ZERO)) {
                        // diffQty为负数时，处理与上面相同
                        addQtyToRow(cmbRow, "allot_out_qty", allotQty);
                        addQtyToRow(cmbRow, "vm_qty", allotQty.negate());
                        addQtyToRow(cmbRow, "bl_oqty", allotQty.negate());
                    }

                    // Tallied per material+SKU+lot across all change rows, so total use never
                    // exceeds the scaled standard amount.
                    addQtyToRow(allotRow, allotKey, allotQty);
                    logger.debug("分配工单：{}，物料：{}，SKU：{}，erp_lotno:{}，虚拟库数量：{}",
                            cmbRow.getString("mo_code"), cmbRow.getString("mtrl_code"),
                            cmbRow.getString("sku_code"),
                            cmbRow.getString("erp_lotno"),
                            allotQty);
                }
            }

            BigDecimal totalOverQty = getStdDataQty(params, cmbRow, "over");
            if (NumberUtils.greater(totalOverQty, BigDecimal.ZERO) && NumberUtils.greater(cmbRow.getNumeric("bl_oqty"), BigDecimal.ZERO)) {
                String allotKey = getKey(cmbRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "over");
                BigDecimal existsAllotQty = getNumberOrDefaultZero(allotRow, allotKey);
                BigDecimal allotQty = NumberUtils.subtract(totalOverQty, existsAllotQty).min(cmbRow.getNumeric("bl_oqty"));
                if (NumberUtils.greater(allotQty, BigDecimal.ZERO)) {
                    addQtyToRow(cmbRow, "bl_oqty", allotQty.negate());
                    addQtyToRow(allotRow, allotKey, allotQty);
                    logger.debug("分配工单：{}，物料：{}，SKU：{}，erp_lotno:{}，超发数量：{}",
                            cmbRow.getString("mo_code"), cmbRow.getString("mtrl_code"),
                            cmbRow.getString("sku_code"),
                            cmbRow.getString("erp_lotno"),
                            allotQty);
                }
            }
        });
    }

    /**
     * Sets how much of the standard child's summed difference comes from its virtual stock and
     * then from its surplus, combined per SKU+lot, and records each in boards in std_data_row.
     */
    private void calcStdMtrlVmAndOverData(DataRow params, List<DataRow> dsChanges) {
        String stdMtrlCode = dsChanges.get(0).getString("mtrl_code");

        BigDecimal totalDiffQty = BigDecimal.ZERO;
        for (DataRow dsChange : dsChanges) {
            if (StringUtils.equals(stdMtrlCode, dsChange.getString("mtrl_code"))) {
                // Only the first change row's material counts as standard.
                totalDiffQty = NumberUtils.add(totalDiffQty, dsChange.getNumeric("diff_qty"));
            }
        }

        DataRow cmbMnpoolExistsRow = CaseSensitiveDataRowImpl.create();
        List<DataRow> stdCmbMnpoolList = new ArrayList<>();
        // Cached table; the same rows the callers use.
        DataTable cmbMnpoolDataTable = getAllBsCmbMnpool(params, stdMtrlCode);
        cmbMnpoolDataTable.forEach(row -> {
            if (StringUtils.equals(stdMtrlCode, row.getString("mtrl_code"))) {
                String key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
                if (cmbMnpoolExistsRow.notExists(key)) {
                    DataRow cmbRow = DataRowImpl.create();
                    BsUtils.setColumnCodeAndValueFromRow(cmbRow, row, new String[]{"mtrl_code", "sku_code", "erp_lotno", "bl_qtys", "bl_oqty", "vm_qty"});
                    cmbMnpoolExistsRow.setObject(key, cmbRow);
                    stdCmbMnpoolList.add(cmbRow);
                } else {
                    DataRow cmbRow = cmbMnpoolExistsRow.getObject(key, DataRow.class);
                    addQtyToRow(cmbRow, "bl_qtys", row.getNumeric("bl_qtys"));
                    addQtyToRow(cmbRow, "bl_oqty", row.getNumeric("bl_oqty"));
                    addQtyToRow(cmbRow, "vm_qty", row.getNumeric("vm_qty"));
                }
            }
        });

        logger.debug("分配物料：{} 做为标准，总diff_qty：{}， start。", stdMtrlCode, totalDiffQty);
        // Only a positive difference takes anything; otherwise std_data_row is never written.
        if (NumberUtils.greater(totalDiffQty, BigDecimal.ZERO)) {
            for (DataRow cmbRow : stdCmbMnpoolList) {
                if (NumberUtils.greater(cmbRow.getNumeric("vm_qty"), BigDecimal.ZERO)) { // 虚拟库存
                    // Example: difference 10 against combined virtual stock of 6 and 8 takes 6,
                    // then 4.
                    BigDecimal allotQty = totalDiffQty.min(cmbRow.getNumeric("vm_qty"));
                    addQtyToRow(cmbRow, "vm_qty", allotQty.negate());
                    addQtyToRow(cmbRow, "bl_oqty", allotQty.negate());
                    totalDiffQty = NumberUtils.subtract(totalDiffQty, allotQty);
                    logger.debug("分配物料：{}，SKU：{}, erp_lotno:{}，虚拟库数量：{}",
                            stdMtrlCode,
                            cmbRow.getString("sku_code"),
                            cmbRow.getString("erp_lotno"),
                            allotQty);

                    // 记录已使用的SKU数量
                    setStdDataQty(params, cmbRow, allotQty, "vm");

                    if (NumberUtils.lessEqual(totalDiffQty, BigDecimal.ZERO)) {
                        break;
                    }
                }
            }
        }

        // Whatever virtual stock could not cover is taken from surplus, on the already lowered
        // combined rows.
        if (NumberUtils.greater(totalDiffQty, BigDecimal.ZERO)) {
            for (DataRow cmbRow : stdCmbMnpoolList) {
                if (NumberUtils.greater(cmbRow.getNumeric("bl_oqty"), BigDecimal.ZERO)) { // 冗余数量（超发数量）
                    BigDecimal allotQty = totalDiffQty.min(cmbRow.getNumeric("bl_oqty"));
                    addQtyToRow(cmbRow, "bl_oqty", allotQty.negate());
                    totalDiffQty = NumberUtils.subtract(totalDiffQty, allotQty);
                    logger.debug("分配物料：{}，SKU：{}, erp_lotno:{}，超发数量：{}",
                            stdMtrlCode,
                            cmbRow.getString("sku_code"),
                            cmbRow.getString("erp_lotno"),
                            allotQty);

                    setStdDataQty(params, cmbRow, allotQty, "over");

                    if (NumberUtils.lessEqual(totalDiffQty, BigDecimal.ZERO)) {
                        break;
                    }
                }
            }
        }

        logger.debug("分配物料：{} 做为标准，end。", stdMtrlCode);
    }

    /**
     * Builds complex-material rows per SKU+lot from the standard child's rows, renamed to the
     * complex code. On an increase each gets allot_out_qty equal to the drop in virtual stock,
     * divided by the board count looked up for the complex code.
     */
    private DataTable calcStdMtrlVmDataForSkuAndErpLotno(DataRow params, List<DataRow> dsChanges, DataTable cmbMnpoolDataTable) {
        String stdMtrlCode = dsChanges.get(0).getString("mtrl_code");
        BigDecimal totalDiffQty = BigDecimal.ZERO;
        for (DataRow dsChange : dsChanges) {
            if (StringUtils.equals(stdMtrlCode, dsChange.getString("mtrl_code"))) {
                //同物料的差异量合计
                totalDiffQty = NumberUtils.add(totalDiffQty, dsChange.getNumeric("diff_qty"));
            }
        }
        String curComplexMtrlCode = getComplexMtrlCode(params);
        //同物料sku和批号合并后的数量
        DataRow cmbMnpoolExistsRow = CaseSensitiveDataRowImpl.create();//防止重复: key:mtrl_code+sku_code+erp_lotno, value:合并行
        List<DataRowImpl> stdCmbMnpoolList = new ArrayList<>();//维护一份值相同的引用，用于迭代，可以修改值
        cmbMnpoolDataTable.forEach(row -> {
            if (StringUtils.equals(stdMtrlCode, row.getString("mtrl_code"))) {
                //==================================>循环维护了一份标准母材的cmb_mnpool
                String key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
                if (cmbMnpoolExistsRow.notExists(key)) {
                    DataRowImpl cmbRow1 = new DataRowImpl();
                    // old_vm_qty is combined too, so the drop per SKU+lot can be measured after
                    // the earlier steps.
                    BsUtils.setColumnCodeAndValueFromRow(cmbRow1, row, new String[]{"sku_code", "erp_lotno", "bl_qtys", "bl_oqty", "vm_qty", "old_vm_qty"});
                    cmbRow1.setString("mtrl_code", curComplexMtrlCode);
                    cmbMnpoolExistsRow.setObject(key, cmbRow1);
                    stdCmbMnpoolList.add(cmbRow1);
                } else {
                    DataRow cmbRow1 = cmbMnpoolExistsRow.getObject(key, DataRow.class);
                    addQtyToRow(cmbRow1, "bl_qtys", row.getNumeric("bl_qtys"));
                    addQtyToRow(cmbRow1, "bl_oqty", row.getNumeric("bl_oqty"));
                    addQtyToRow(cmbRow1, "vm_qty", row.getNumeric("vm_qty"));
                    addQtyToRow(cmbRow1, "old_vm_qty", row.getNumeric("old_vm_qty"));
                }
            }
        });

        DataTable result = new DataTable();

        //差异量为正时，按虚拟库存的减少量分配调出数
        if (NumberUtils.greater(totalDiffQty, BigDecimal.ZERO)) {
            for (DataRow cmbRow : stdCmbMnpoolList) {
                BigDecimal allotQty = NumberUtils.subtract(cmbRow.getNumeric("old_vm_qty"),
                        cmbRow.getNumeric("vm_qty"));
                // Rows whose virtual stock did not drop give nothing.
                if (!NumberUtils.greater(allotQty, BigDecimal.ZERO)) {
                    continue;
                }
                totalDiffQty = NumberUtils.subtract(totalDiffQty, allotQty);
                BigDecimal boardQty = getBoardQty(params, cmbRow.getString("mtrl_code"));
                // Example: virtual stock dropped from 8 to 2 and board count 1 give allot_out_qty
                // 6.
                addQtyToRow(cmbRow, "allot_out_qty", NumberUtils.divide(allotQty, boardQty));
                if (NumberUtils.lessEqual(totalDiffQty, BigDecimal.ZERO)) {
                    break;
                }
            }
            result.addRows(stdCmbMnpoolList);
            return result;
        }
        // With no positive difference the result is an empty table, and the virtual-stock update
        // is then given no pool rows.
        return result;
    }

    //按板数保存
    private void setStdDataQty(DataRow params, DataRow cmbRow, BigDecimal allotQty, String prefix) {
        // The key is prefix+SKU+lot and has no material, so every child material reads the same
        // entry and scales it by its own board count.
        String key = getKey(cmbRow, new String[]{"sku_code", "erp_lotno"}, prefix);
        if (params.notExists("std_data_row")) {
            params.setObject("std_data_row", CaseSensitiveDataRowImpl.create());
        }
        DataRow stdDataRow = params.getObject("std_data_row", DataRow.class);
        BigDecimal boardQty = getBoardQty(params, cmbRow.getString("mtrl_code"));
        // Example: 6 units at board count 2 store 3 boards.
        stdDataRow.setNumeric(key, NumberUtils.divide(allotQty, boardQty));
    }

    //取回按板数保存的值并换算为数量
    private BigDecimal getStdDataQty(DataRow params, DataRow cmbRow, String prefix) {
        String key = getKey(cmbRow, new String[]{"sku_code", "erp_lotno"}, prefix);
        DataRow stdDataRow = params.getObject("std_data_row", DataRow.class);
        BigDecimal boardQty = getBoardQty(params, cmbRow.getString("mtrl_code"));
        // Example: 3 stored boards at board count 4 give 12 units; a missing key gives zero.
        return NumberUtils.multiply(getNumberOrDefaultZero(stdDataRow, key), boardQty);
    }

    private BigDecimal getComplexMtrlStdDataQty(DataRow params, DataRow cmbRow, String prefix) {
        //按sku取值，key不含批号
        String key = getKey(cmbRow, new String[]{"sku_code"}, prefix);
        DataRow stdDataRow = params.getObject("std_data_row", DataRow.class);
        return stdDataRow.getNumeric(key);
    }

    /**
     * Point-material multi-order increase, plain materials. Round one runs the virtual-stock logic
     * per change row. For multi-order runs, round two returns the net of returns minus issues to
     * virtual stock, then writes queue rows, virtual stock and pool updates.
     */
    private void refreshQueueForYyyn(DataRow params, Map<String, List<DataRow>> mtrlVmStockMap) {
        List<DataRow> dsChanges = (List<DataRow>) params.getObject("ds_change", List.class);
        //按mo_code+main_code合计new_mn_qty
        DataRow moMainNewMnQtyRow = CaseSensitiveDataRowImpl.create();
        for (DataRow dsChange : dsChanges) {
            BigDecimal newMnQty = getNewMnQty(params, dsChange);
            // New demand summed per order+main, so each change row knows its pair's full target.
            addQtyToRow(moMainNewMnQtyRow, getKey(dsChange, new String[]{"mo_code", "main_code"}), newMnQty);
        }
        logger.debug("第一轮分配 start:");
        for (DataRow dsChange : dsChanges) {
            BigDecimal diffQty = getDiffQty(params, dsChange);
            // Stored on the change row, where refreshQueueForYynForVmStock reads it as
            // new_total_mn_qty.
            dsChange.setNumeric("new_total_mn_qty", getNumberOrDefaultZero(moMainNewMnQtyRow, getKey(dsChange, new String[]{"mo_code", "main_code"})));
            DataTable cmbMnpoolDataTable = getAllBsCmbMnpool(params, dsChange.getString("mtrl_code"));
            refreshQueueForYynForVmStock(params, dsChange, mtrlVmStockMap, diffQty, cmbMnpoolDataTable);
        }
        logger.debug("第一轮分配 end:");

        if (isComplexMo(params)) {
            logger.debug("第二轮分配 start:");

            String curMtrlCode = dsChanges.get(0).getString("mtrl_code");
            // The cached pool table; the rows round one changed.
            DataTable cmbMnpoolDataTable = getAllBsCmbMnpool(params, curMtrlCode);
            DataRow calcRow = DataRowImpl.create();
            calcRow.setNumeric("back", BigDecimal.ZERO);
            calcRow.setNumeric("out", BigDecimal.ZERO);
            // The filter is also used to sum: it adds every row's returns and issues into calcRow
            // while keeping only rows with allot_back_qty.
            List<DataRow> backList = cmbMnpoolDataTable.stream().filter(row -> {
                BigDecimal backQty = getNumberOrDefaultZero(row, "allot_back_qty");
                addQtyToRow(calcRow, "back", backQty);
                addQtyToRow(calcRow, "back", getNumberOrDefaultZero(row, "common_back_qty"));
                addQtyToRow(calcRow, "out", getNumberOrDefaultZero(row, "mp_out_qty"));
                return NumberUtils.greater(backQty, BigDecimal.ZERO);
            }).collect(Collectors.toList());

            resetMtrlTranTrxCodeAndSeq(params, curMtrlCode);

            //回填虚拟库存的数量 = 退回数 - 出库数
            BigDecimal allotVmQty = NumberUtils.subtract(calcRow.getNumeric("back"), calcRow.getNumeric("out"));
            // The net is only used when round one found virtual stock above the total increase.
            if (params.notExistsOrIsEmpty("is_vm_qty_gt_mn_qty")) {
                allotVmQty = BigDecimal.ZERO;
            }
                if (NumberUtils.greater(allotVmQty, BigDecimal.ZERO)) {
                //回填到最后一行
                DataRow lastRow = getLastRow(params, curMtrlCode);
                if (!lastRow.isEmpty()) {
                    addQtyToRow(lastRow, "allot_in_vm_qty", allotVmQty);
                    addQtyToRow(lastRow, "bl_qtys", allotVmQty);
                    addQtyToRow(lastRow, "bl_oqty", allotVmQty);
                    addQtyToRow(lastRow, "vm_qty", allotVmQty);
                }
            }

            addCmbMnpoolQueueList(params, cmbMnpoolDataTable, null);
            logger.debug("第二轮分配 end:");

            if (null != mtrlVmStockMap.get(curMtrlCode)) {
                List<DataRow> vmStockList = mtrlVmStockMap.get(curMtrlCode);
                updateVmStockByCmbMnpool(params, cmbMnpoolDataTable, vmStockList);
            }
            updateCmbMnPoolList(cmbMnpoolDataTable);
        }
    }

    /**
     * Writes bl_qtys, bl_oqty and vm_qty for every pool row, changed or not, together with the old
     * values taken when the table was loaded.
     */
    private void updateCmbMnPoolList(DataTable cmbMnpoolDataTable) {
        cmbMnpoolDataTable.forEach(row -> {
            DataRow updateRow = DataRowImpl.create();
            BsUtils.copyNotBlankValue(row, updateRow, new String[]{"old_bl_qtys", "old_bl_oqty", "old_vm_qty"});
            BsUtils.setColumnCodeAndValueFromRow(updateRow, row, new String[]{"bl_qtys", "bl_oqty", "vm_qty"});
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, row, new String[]{"cmb_mnpool_id"});
            masterDaoHelper.updateTable("bs_cmb_mnpool", updateRow);
            logger.debug("更新组合工单汇总表bs_cmb_mnpool：{}", CoreUtils.objectToJson(updateRow));
        });

    }

    /**
     * Sums vm_qty per material+SKU+lot over the pool rows and writes it to each matching
     * bs_vm_stock row whose value differs. For changed rows only, tran rows are added for the
     * movements recorded.
     */
    private void updateVmStockByCmbMnpool(DataRow params, DataTable cmbMnpoolDataTable,DataTable vmStockDataTable) {
        //按物料、sku和批号汇总各数量，有差异时更新虚拟库存表
        DataRow vmQtyRow = CaseSensitiveDataRowImpl.create();
        cmbMnpoolDataTable.forEach(row -> {
            String key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
            // Sums over rows of every order, since virtual stock is kept per material+SKU+lot.
            addQtyToRow(vmQtyRow, key, row.getNumeric("vm_qty"));
            //分配进入虚拟库存的数量
            if (row.exists("allot_in_vm_qty")) {
                key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "allot_in_vm_qty");
                addQtyToRow(vmQtyRow, key, row.getNumeric("allot_in_vm_qty"));
            }
            //从虚拟库存调出的数量
            if (row.exists("allot_out_qty")) {
                key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "allot_out_qty");
                addQtyToRow(vmQtyRow, key, row.getNumeric("allot_out_qty"));
            }

            if (row.exists("mp_out_qty")) {
                key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "mp_out_qty");
                addQtyToRow(vmQtyRow, key, row.getNumeric("mp_out_qty"));
            }


        });

        vmStockDataTable.forEach(row->{
            String key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
            // A stock row with no matching pool rows gets zero. Example: stored 10, pool rows 4
            // and 3 give an update to 7.
            BigDecimal vmQty = getNumberOrDefaultZero(vmQtyRow, key);
            if (NumberUtils.notEqual(row.getNumeric("vm_qty"), vmQty)) {
                //虚拟库存有变化，更新虚拟库存
                BigDecimal oldVmQty = row.getNumeric("vm_qty");
                DataRow updRow = DataRowImpl.create();
                updRow.setObject("old_vm_stock_id", row.getObject("vm_stock_id"));
                updRow.setObject("old_vm_qty", oldVmQty);
                updRow.setObject("vm_qty", vmQty);
                masterDaoHelper.updateTable("bs_vm_stock", updRow);

                // Movement tran rows are written only for stock rows whose quantity changed.
                key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "allot_in_vm_qty");
                if (vmQtyRow.exists(key)) {
                    BigDecimal allotInVmQty = getNumberOrDefaultZero(vmQtyRow, key);
                    if (NumberUtils.greater(allotInVmQty, BigDecimal.ZERO)) {
                        addVmStockMtrlTranDtoByCmbMnpoolQueue(params, row, "allot_to_vm_stock", allotInVmQty);
                    }
                }

                key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "allot_out_qty");
                if (vmQtyRow.exists(key)) {
                    BigDecimal allotOutQty = getNumberOrDefaultZero(vmQtyRow, key);
                    if (NumberUtils.greater(allotOutQty, BigDecimal.ZERO)) {
                        addVmStockMtrlTranDtoByCmbMnpoolQueue(params, row, "allot", allotOutQty);
                    }
                }

                key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "mp_out_qty");
                if (vmQtyRow.exists(key)) {
                    BigDecimal mpOutQty = getNumberOrDefaultZero(vmQtyRow, key);
                    if (NumberUtils.greater(mpOutQty, BigDecimal.ZERO)) {
                        addVmStockMtrlTranDtoByCmbMnpoolQueue(params, row, "out", mpOutQty);
                    }
                }
            }
        });
    }

    /**
     * Copies the list into a DataTable with a cast; each element must be a DataRowImpl.
     */
    private void updateVmStockByCmbMnpool(DataRow params, DataTable cmbMnpoolDataTable, List<DataRow> vmStockList) {
        //转为DataTable后更新
        DataTable vmStockDataTable = new DataTable();
        for (DataRow dataRow : vmStockList) {
            vmStockDataTable.add((DataRowImpl) dataRow);
        }
        updateVmStockByCmbMnpool(params,cmbMnpoolDataTable,vmStockDataTable);
    }

    //写入虚拟库存的物料交易
    private void addVmStockMtrlTranDtoByCmbMnpoolQueue(DataRow params, DataRow vmStockRow, String type, BigDecimal allotQty) {
        DataRow insertRow = DataRowImpl.create();
        switch (type) {
            case "allot_to_vm_stock":
                insertRow.setObject("io_type", 1);
                insertRow.setObject("trx_type", "BS0032");
                break;
            case "allot":
                insertRow.setObject("io_type", 2);
                insertRow.setObject("trx_type", "BS0031");
                break;
            case "out":
                insertRow.setObject("io_type", 2);
                insertRow.setObject("trx_type", "WMS0003");
                break;
            default:
                break;
        }
        String curMoCode = vmStockRow.getString("ref_code");
        insertRow.setString("is_vmtran", "y");
        insertRow.setObject("opt_src_type", params.getObject("opt_src_type"));
        // Code and sequence come from the tran cache; they are set by the last queue row built for
        // this material since the last reset.
        insertRow.setObject("trx_code", getMtrlTranTrxCode(params, vmStockRow.getString("mtrl_code")));
        insertRow.setObject("trx_seq", getMtrlTranTrxSeq(params, vmStockRow.getString("mtrl_code")));
        insertRow.setObject("trx_qty", allotQty);
        insertRow.setObject("mo_code", curMoCode);
        insertRow.setObject("erp_mo", getErpMo(params, curMoCode));
        BsUtils.copyNotBlankValue(vmStockRow, insertRow, new String[]{"org_code", "mtrl_code", "erp_lotno", "sku_code"});
        insertRow.setObject("store_code", vmStockRow.getObject("vm_store_code"));
        insertBsMtrlTranDto(insertRow);
    }

    //按各类数量写入组合队列；调拨模型为1时直接调拨，否则拆为出库和入库两条
    private void addCmbMnpoolQueueList(DataRow params, DataTable cmbMnpoolDataTable, List<DataRow> backList) {
        // Read once per call and cached on params under bsp082.
        int transferValue = getBsPrmAllotTradeModelStrategy(params, null);
        cmbMnpoolDataTable.forEach(row -> {
                    if (NumberUtils.greater(getNumberOrDefaultZero(row, "allot_out_qty"), BigDecimal.ZERO)) {
                        BigDecimal allotOutQty = getNumberOrDefaultZero(row, "allot_out_qty");
                        addCmbMnpoolQueueOne(params, row, "vm_out", allotOutQty);
                    }
                    if (NumberUtils.greater(getNumberOrDefaultZero(row, "mp_out_qty"), BigDecimal.ZERO)) {
                        BigDecimal mpOutQty = getNumberOrDefaultZero(row, "mp_out_qty");
                        addCmbMnpoolQueueOne(params, row, "out", mpOutQty);
                    }
                    if (NumberUtils.greater(getNumberOrDefaultZero(row, "common_back_qty"), BigDecimal.ZERO)) {
                        BigDecimal allotBackQty = getNumberOrDefaultZero(row, "common_back_qty");
                        addCmbMnpoolQueueOne(params, row, "back", allotBackQty);
                    }
                    if (NumberUtils.greater(getNumberOrDefaultZero(row, "allot_back_qty"), BigDecimal.ZERO)) {
                        BigDecimal allotBackQty = getNumberOrDefaultZero(row, "allot_back_qty");
                        // Only the value 1 gives a single allot row; any other value gives
                        // good_out followed by good_in with the same quantity.
                        if (1 == transferValue) {
                            String type = "allot";
                            addCmbMnpoolQueueOne(params, row, type, allotBackQty);
                        } else {
                            String type = "good_out";
                            addCmbMnpoolQueueOne(params, row, type, allotBackQty);
                            type = "good_in";
                            addCmbMnpoolQueueOne(params, row, type, allotBackQty);
                        }
                    }
                    if (NumberUtils.greater(getNumberOrDefaultZero(row, "allot_in_vm_qty"), BigDecimal.ZERO)) {
                        BigDecimal allotInVmStockQty = getNumberOrDefaultZero(row, "allot_in_vm_qty");
                        if (1 == transferValue) {
                            String type = "allot_vm_stock";
                            addCmbMnpoolQueueOne(params, row, type, allotInVmStockQty);
                        } else {
                            String type = "good_out_vm_stock";
                            addCmbMnpoolQueueOne(params, row, type, allotInVmStockQty);
                            type = "good_in_vm_stock";
                            addCmbMnpoolQueueOne(params, row, type, allotInVmStockQty);
                        }
                    }
                }
        );
    }

  /**
   * 添加合并物料消息列表<br/>
   * <ul>
   *   <li>{@code params}：参数对象</li>
   *   <li>{@code cmbMnpoolRow}：合并消息行（明细）</li>
   *   <li>{@code type}：交易类型
   *     <ul class="body-list">
   *       <li>{@code allot}：良品调拨</li>
   *       <li>{@code good_in}：良品调入</li>
   *       <li>{@code good_out}：良品调出</li>
   *       <li>{@code out_allot_to_old_store}：出库超领 - 调回原仓</li>
   *       <li>{@code out_from_old_store}：工单超领 - 从原仓超领</li>
   *       <li>{@code out}：出库仓工单备料</li>
   *       <li>{@code vm_out}：虚拟仓工单备料</li>
   *       <li>{@code back}：退料</li>
   *       <li>{@code vm_back}：退料到虚拟库</li>
   *       <li>{@code out_from_vm_store}：直接从虚拟库超领</li>
   *       <li>{@code allot_vm_stock}：出库仓调入虚拟库 - 良品调拨</li>
   *       <li>{@code good_in_vm_stock}：出库仓调入虚拟库 - 良品调入</li>
   *       <li>{@code good_out_vm_stock}：出库仓调入虚拟库 - 良品调出</li>
   *     </ul>
   *   </li>
   *   <li>{@code quantity}：数量</li>
   * </ul>
   * @param params    参数对象
   * @param cmbMnpoolRow   合并消息行（明细）
   * @param type     交易类型
   * @param quantity  数量
   */
  private void addCmbMnpoolQueueOne(
      DataRow params, DataRow cmbMnpoolRow, String type,
      BigDecimal quantity
      ) {
    // Type decides the store and target. storeCode defaults to the row's virtual store and is
    // changed to the issuing store for types that move from it.
    DataRow updRow;
    // 【1】消息内容
    String mtrlCode       = cmbMnpoolRow.getString("mtrl_code"),        // 物料
           erpMoCode       = "",                                         // ERP 工单
           trxType        = "",                                         // 交易类型
           toStoreCode    = "",                                         // 目标仓库
           toOrgCode      = "",                                         // 目标组织
           storeCode      = "",                                         // 仓库
           outStoreCode   = params.getString("out_store_code"),         // 出库仓库
           skuCode = "", erpLotno = "";
    boolean isComplexMo = isComplexMo(params);
    // Resolves through vm_store_row, using the complex code for a child material and the head
    // order for multi-order runs.
    String vmStoreCode = getVmStoreCode(params, cmbMnpoolRow);          // 虚拟仓库
    erpLotno       = cmbMnpoolRow.getString("erp_lotno");
    skuCode        = cmbMnpoolRow.getString("sku_code");
    storeCode      = vmStoreCode;
    // 按类型确定交易类型与仓库
    switch (type) {
      // 虚拟库超领<br/>
      case "out_from_vm_store":
        
        // Same trx_type as out_from_old_store; they differ only in store, virtual here and issuing
        // there.
        trxType = "WMS0023";
        logger.debug("工单：{}，主料：{}，物料：{}，出库超领 - 直接从虚拟库超领，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "out_allot_to_old_store":
        
        storeCode = vmStoreCode;
        trxType = "BS0030";
        // Targets the issuing store in the same organisation.
        toStoreCode = outStoreCode;
        toOrgCode = params.getString("org_code");
        logger.debug("工单：{}，主料：{}，物料：{}，出库超领 - 调回原仓，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "out_from_old_store":
        
        trxType = "WMS0023";
        storeCode = outStoreCode;
        logger.debug("工单：{}，主料：{}，物料：{}，工单超领 - 从原仓超领，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "allot":
        
        trxType = "BS0030";
        toStoreCode = outStoreCode;
        toOrgCode = params.getString("org_code");
        logger.debug("工单：{}，主料：{}，物料：{}，良品调拨，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "good_in":
        
        trxType = "BS0032";
        storeCode = outStoreCode;
        logger.debug("工单：{}，主料：{}，物料：{}，良品调入，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "good_out":
        
        trxType = "BS0031";
        logger.debug("工单：{}，主料：{}，物料：{}，良品调出，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "vm_out":
        
        trxType = "WMS0003";
        logger.debug("工单：{}，主料：{}，物料：{}，虚拟仓工单备料，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "out":
        
        trxType = "WMS0003";
        storeCode = outStoreCode;
        logger.debug("工单：{}，主料：{}，物料：{}，出库仓工单备料，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "back":
        
        trxType = "BS0050";
        storeCode = outStoreCode;
        logger.debug("工单：{}，主料：{}，物料：{}，退料，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "vm_back":
        
        trxType = "BS0050";
        logger.debug("工单：{}，主料：{}，物料：{}，退料到虚拟库，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "allot_vm_stock":
        
        // Moves from the issuing store into this row's virtual store.
        trxType = "BS0030";
        storeCode = outStoreCode;
        toStoreCode = vmStoreCode;
        toOrgCode = params.getString("org_code");
        logger.debug("工单：{}，主料：{}，物料：{}，出库仓调入虚拟库 - 良品调拨，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "good_in_vm_stock":
        
        trxType = "BS0032";
        logger.debug("工单：{}，主料：{}，物料：{}，出库仓调入虚拟库 - 良品调入，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      case "good_out_vm_stock":
        
        trxType = "BS0031";
        storeCode = outStoreCode;
        logger.debug("工单：{}，主料：{}，物料：{}，出库仓调入虚拟库 - 良品调出，数量：{}",
            cmbMnpoolRow.getString("mo_code"), cmbMnpoolRow.getString("main_code"),
            cmbMnpoolRow.getString("mtrl_code"), quantity);
        break;
      default:
        break;
    }
    // 数量大于0时，才插入
    if (quantity.compareTo(BigDecimal.ZERO) > 0) {
      updRow = DataRowImpl.create();
      // 每个物料使用一个交易号
      updRow.setString("trx_code", getMtrlTrxCode(params, mtrlCode, DataRowUtils.getStringOrDef(params, "org_code", "")));
      updRow.setLong("trx_seq", getMtrlTrxSeq(params, mtrlCode));
      // 有组件物料时，按组件记录交易号
      String thisRefMtrlCode = mtrlCode;
      // A child's tran code and sequence are stored under its complex code; tran rows written for
      // the complex material then reuse them.
      if (StringUtils.isNotBlank(getComplexMtrlCode(params, mtrlCode))) {
        thisRefMtrlCode = getComplexMtrlCode(params, mtrlCode);
      }
      setMtrlTranTrxCode(params, thisRefMtrlCode, updRow.getString("trx_code"));
      setMtrlTranTrxSeq(params, thisRefMtrlCode, updRow.getLong("trx_seq"));

      // The first code seen for a reference material becomes its ref_trx_code for the rest of the
      // request.
      if (! isExistsRefTrxCode(params, thisRefMtrlCode)) {
        setRefTrxCode(params, thisRefMtrlCode, updRow.getString("trx_code"));
      }
      // 设置基准交易号
      String refTrxCode = getRefTrxCode(params, thisRefMtrlCode);
      updRow.setString("trx_type", trxType);
      updRow.setString("mtrl_code", mtrlCode);
      updRow.setString("store_code", storeCode);
      updRow.setNumeric("quantity", quantity);         // 数量
      updRow.setString("erp_lotno", erpLotno);         // erp 批号
      updRow.setString("sku_code", skuCode);           // SKU 编码
      updRow.setString("mo_code", cmbMnpoolRow.getString("ref_code"));
      updRow.setString("main_code", cmbMnpoolRow.getString("main_code"));
      // Multi-order queue rows also carry the head order as vm_mo_code.
      if (isComplexMo) {
        updRow.setString("vm_mo_code", params.getString("complex_mo_code"));
      }
      erpMoCode = getErpMo(params, updRow.getString("mo_code"));
      updRow.setString("erp_mo", erpMoCode);
      updRow.setString("to_store_code", toStoreCode);
      updRow.setString("to_org_code", toOrgCode);
      updRow.setObject("opt_src_type", params.getObject("opt_src_type"));         //  造单类型
      // 每个物料（组件）有一个独立的 ref_trx_code
      updRow.setString("ref_trx_code", refTrxCode);
      // The row already has trx_code and trx_seq, so a plain material keeps them; a complex
      // material expands into child rows with their own codes.
      final List<DataRow> list = getMtrlOrComplexMtrlQueueResult(params, updRow);
      addQueueListToParams(params, list);
    }
  }

    /**
     * 直接进行事件队列的刷新
     *
     * @return 剩余差异数
     */
    private BigDecimal refreshQueueForYynForVmStock(DataRow params
            , DataRow dsChange
            , Map<String, List<DataRow>> mtrlVmStockMap
            , BigDecimal diffQty
            , DataTable cmbMnpoolDataTable) {
        // Handles one change row during round one: a decrease releases virtual stock and returns
        // physical excess, an increase takes virtual stock first and then covers what is still
        // missing. The result is the difference left.
        BigDecimal totalDiffQty = params.getNumeric("total_diff_qty");
        String curMtrlCode = dsChange.getString("mtrl_code");
        BigDecimal totalVmQty = BigDecimal.ZERO;
        if (mtrlVmStockMap.get(curMtrlCode) != null) {
            for (DataRow vmStockRow : mtrlVmStockMap.get(curMtrlCode)) {
                totalVmQty = NumberUtils.add(totalVmQty, vmStockRow.getNumeric("vm_qty"));
            }
        }
        // Compares the material's virtual stock with the total increase once per request; the y
        // flag it may set is read in round two.
        if (params.notExists("print_tatal_vm_qty_and_diff_qty_tip")) {
            if (NumberUtils.greater(totalVmQty, totalDiffQty)) {
                logger.debug("当虚拟库总数:{}>需求增量:{}时:", totalVmQty, totalDiffQty);
                params.setString("is_vm_qty_gt_mn_qty", "y");
            } else {
                logger.debug("当虚拟库总数:{}<=需求增量:{}时:", totalVmQty, totalDiffQty);
            }
            params.setString("print_tatal_vm_qty_and_diff_qty_tip", "y");
        }
        logger.debug("工单：{}，主料：{}，物料：{}，差异数diff_qty：{}:"
                , dsChange.getString("mo_code")
                , dsChange.getString("main_code")
                , dsChange.getString("mtrl_code")
                , diffQty);
        //步骤2：判断Q的值：收料退虚拟库存
        if (NumberUtils.less(diffQty, BigDecimal.ZERO)) {
            // Only pool rows of this change's order+main+material are touched.
            String moMainMtrlKey = BsUtils.getKey(dsChange, new String[]{"mo_code", "main_code", "mtrl_code"});
            BigDecimal subAllotOutQty = BigDecimal.ZERO;
            for (DataRowImpl row : cmbMnpoolDataTable.getRows()) {
                String thisMoMainMtrlKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code"});
                if (moMainMtrlKey.equals(thisMoMainMtrlKey)) {
                    if (NumberUtils.greater(row.getNumeric("vm_qty"), BigDecimal.ZERO)) {
                        BigDecimal vmQty = row.getNumeric("vm_qty");
                        //比较总应需量和总在线量，确定出库量。
                        if (NumberUtils.greater(totalVmQty, totalDiffQty)) {
                            // When virtual stock exceeds the increase, used_vm_qty limits release
                            // across calls to the total difference.
                            BigDecimal usedVmQty = getNumberOrDefaultZero(params, "used_vm_qty");
                            BigDecimal subVmQty = NumberUtils.subtract(totalDiffQty, usedVmQty);
                            if (NumberUtils.lessEqual(subVmQty, BigDecimal.ZERO)) {
                            }
                            addQtyToRow(params, "used_vm_qty", subVmQty);
                            vmQty = vmQty.min(subVmQty);
                        }
                        logger.debug("分配主料：{}，物料：{}，SKU：{}，ERP批次：{}，虚拟库数量：{}"
                                , row.getString("main_code")
                                , row.getString("mtrl_code")
                                , row.getString("sku_code")
                                , row.getString("erp_lotno")
                                , vmQty);
                        addQtyToRow(row, "allot_back_qty", vmQty);
                        addQtyToRow(row, "vm_qty", vmQty.negate());
                        addQtyToRow(row, "bl_qtys", vmQty.negate());
                        addQtyToRow(row, "bl_oqty", vmQty.negate());
                        addQtyToRow(params, "temp_total_back_qty", vmQty);
                    }
                    // Reads the row after the updates above, so each matching row contributes
                    // its bl_qtys minus its vm_qty, taken after any virtual quantity has been
                    // moved to allot_back_qty.
                    subAllotOutQty = NumberUtils.add(subAllotOutQty, NumberUtils.subtract(row.getNumeric("bl_qtys"), row.getNumeric("vm_qty")));
                    logger.debug("汇总当前待退料数量：{}，总数：{}"
                            , NumberUtils.subtract(row.getNumeric("bl_qtys"), row.getNumeric("vm_qty"))
                            , subAllotOutQty);
                }
            }
            //按物料循环进行一个主料多个物料时的退料量
            if (NumberUtils.greater(subAllotOutQty, BigDecimal.ZERO)) {
                // Returns physical stock above the pair's new total demand, row by row, stopping
                // once none is left. Example: 18 held against 12 returns 6 from the first row.
                for (DataRowImpl row : cmbMnpoolDataTable.getRows()) {
                    String thisMoMainMtrlKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code"});
                    if (moMainMtrlKey.equals(thisMoMainMtrlKey)) {
                        if (NumberUtils.greater(row.getNumeric("bl_qtys"), BigDecimal.ZERO)) {
                            BigDecimal newTotalMnQty = getNumberOrDefaultZero(dsChange, "new_total_mn_qty");
                            BigDecimal maxAllotOutQty = NumberUtils.subtract(subAllotOutQty, newTotalMnQty).max(BigDecimal.ZERO);
                            if (NumberUtils.equal(maxAllotOutQty, BigDecimal.ZERO)) {
                                break;
                            }
                            BigDecimal backQty = row.getNumeric("bl_qtys").min(maxAllotOutQty);
                            logger.debug("分配主料：{}，物料：{}，SKU：{}，ERP批次：{}，剩余总待退料数量：{}，本次分配：{}"
                                    , row.getString("main_code")
                                    , row.getString("mtrl_code")
                                    , row.getString("sku_code")
                                    , row.getString("erp_lotno")
                                    , maxAllotOutQty
                                    , backQty);
                            addQtyToRow(row, "common_back_qty", backQty);
                            addQtyToRow(row, "bl_qtys", backQty.negate());
                            addQtyToRow(row, "bl_oqty", backQty.negate());
                            subAllotOutQty = NumberUtils.subtract(subAllotOutQty, backQty);
                            addQtyToRow(params, "temp_total_back_qty", backQty);
                        }
                    }
                }
            }
        }

        //步骤3：如果Q是正数，则从虚拟库存中按顺序扣除Q的数量，扣完为止
        if (NumberUtils.greater(diffQty, BigDecimal.ZERO)) {
            String moMainMtrlKey = BsUtils.getKey(dsChange, new String[]{"mo_code", "main_code", "mtrl_code"});
            BigDecimal subAllotOutQty = BigDecimal.ZERO;
            for (DataRowImpl row : cmbMnpoolDataTable.getRows()) {
                String thisMoMainMtrlKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code"});
                if (moMainMtrlKey.equals(thisMoMainMtrlKey)) {
                    if (NumberUtils.greater(row.getNumeric("vm_qty"), BigDecimal.ZERO)) {
                        // Example: row vm 4 against difference 10 issues 4 and leaves 6.
                        BigDecimal mpOutQty = row.getNumeric("vm_qty").min(diffQty);
                        if (NumberUtils.greater(totalVmQty, totalDiffQty)) {
                            BigDecimal usedVmQty = getNumberOrDefaultZero(params, "used_vm_qty");
                            BigDecimal subVmQty = NumberUtils.subtract(totalDiffQty, usedVmQty);
                            if (NumberUtils.lessEqual(subVmQty, BigDecimal.ZERO)) {
                            }
                            addQtyToRow(params, "used_vm_qty", subVmQty);
                            mpOutQty = mpOutQty.min(subVmQty);
                        }
                        logger.debug("分配主料：{}，物料：{}，SKU：{}，ERP批次：{}，待虚拟库备料到工单数量：{}"
                                , row.getString("main_code")
                                , row.getString("mtrl_code")
                                , row.getString("sku_code")
                                , row.getString("erp_lotno")
                                , mpOutQty);
                        addQtyToRow(row, "allot_out_qty", mpOutQty);
                        addQtyToRow(row, "vm_qty", mpOutQty.negate());
                        addQtyToRow(row, "bl_oqty", mpOutQty.negate());
                        diffQty = NumberUtils.subtract(diffQty, mpOutQty);
                        // Adds what is left on the row after the issue, possibly zero, to the
                        // request's available total.
                        addQtyToRow(params, "temp_total_back_qty", row.getNumeric("vm_qty"));
                        //差异数已分配完时，剩余的虚拟库数量转为退料
                        if (NumberUtils.less(totalVmQty, totalDiffQty) && NumberUtils.equal(diffQty, BigDecimal.ZERO)) {
                            BigDecimal vmQty = row.getNumeric("vm_qty");
                            if (NumberUtils.greater(vmQty, BigDecimal.ZERO)) {
                                addQtyToRow(row, "allot_back_qty", vmQty);
                                row.setNumeric("vm_qty", BigDecimal.ZERO);
                                addQtyToRow(row, "bl_qtys", vmQty.negate());
                                addQtyToRow(row, "bl_oqty", vmQty.negate());
                                subAllotOutQty = NumberUtils.add(subAllotOutQty, vmQty);
                            }
                        }
                    }
                    if (NumberUtils.greater(diffQty, BigDecimal.ZERO)) {
                        // Kept per material so the last row still short can take the rest below.
                        setLastRow(params, curMtrlCode, row);
                    }
                }
            }
            //步骤4：如果经过步骤3，此时Q还>0，则叠加到当前物料的最后一行
            if (NumberUtils.greater(diffQty, BigDecimal.ZERO)) {
                DataRow row = getLastRow(params, curMtrlCode);
                // With enough virtual stock overall the rest is issued outright; otherwise it is
                // limited by temp_total_back_qty, which is lowered by the amount used.
                if (NumberUtils.greater(totalVmQty, totalDiffQty)) {
                    addQtyToRow(row, "mp_out_qty", diffQty);
                    addQtyToRow(row, "bl_qtys", diffQty);
                    logger.debug("叠加主料：{}，物料：{}，SKU：{}，ERP批次：{}，剩余分配总数：{}"
                            , row.getString("main_code")
                            , row.getString("mtrl_code")
                            , row.getString("sku_code")
                            , row.getString("erp_lotno")
                            , diffQty);
                } else {
                    BigDecimal totalBackQty = params.getNumeric("temp_total_back_qty");
                    BigDecimal mpOutQty = NumberUtils.min(diffQty, totalBackQty);
                    // Example: returned total 5, left 3 give issue 3 and remaining 2; with left 7
                    // the issue is 5 and the total drops to 0.
                    if (NumberUtils.greaterEqual(totalBackQty, diffQty)) {
                        totalBackQty = NumberUtils.subtract(totalBackQty, diffQty);
                    } else {
                        totalBackQty = BigDecimal.ZERO;
                    }
                    params.setNumeric("temp_total_back_qty", totalBackQty);
                    addQtyToRow(row, "mp_out_qty", mpOutQty);
                    addQtyToRow(row, "bl_qtys", mpOutQty);
                    logger.debug("叠加主料：{}，物料：{}，SKU：{}，ERP批次：{}，剩余分配总数：{}，本次分配退料数：{}，剩余退料数：{}"
                            , row.getString("main_code")
                            , row.getString("mtrl_code")
                            , row.getString("sku_code")
                            , row.getString("erp_lotno")
                            , diffQty
                            , mpOutQty
                            , totalBackQty);
                }
            }
        }
        return diffQty;
    }

    /**
     * 刷新队列：按出库数据分配虚拟库
     *
     * @return 差异数
     */
    private BigDecimal refreshQueueForYnn(final DataRow params
            , final DataRow dsChange
            , Map<String, List<DataRow>> mtrlVmStockMap
            , BigDecimal diffQty) {
        logger.debug("主料：{}，物料：{}，差异数diff_qty：{}, 分配虚拟库start:"
                , dsChange.getString("main_code")
                , dsChange.getString("mtrl_code")
                , diffQty);
        //步骤1：获取主料下物料的总待领料数量NQ
        String curMtrlCode = dsChange.getString("mtrl_code");
        // Also stores nq on params.
        BigDecimal nq = getMoMtrlTotalMnQtyByIsPoint(params, dsChange);
        //步骤2：获取出库记录集，并取物料的出库数量QS
        DataTable bsMnLpnDataTable = getMoMtrlBsMnLpnDataByIsPoint(params, dsChange);
        if (bsMnLpnDataTable.isEmpty()) {
            logger.debug("无出库数据，退出。");
        } else {
            // QS is this material's issued total from the query just run.
            BigDecimal qs = getMtrlOutQty(params, getKey(dsChange, new String[]{"mtrl_code"}));
            //步骤3：如果QS<=NQ，退出。
            if (NumberUtils.greater(qs, nq)) {
                final List<DataRow> vmStockList = mtrlVmStockMap.get(curMtrlCode);
                //步骤4：如果QS>NQ，则取出虚拟库存记录集，计算虚拟库存的总量VQS；计算虚拟库存增量Q=QS-NQ-VQS;如果Q<=0，则退出。
                DataRow vmQtyDataRow = getMoMtrlVmStockQtyByIsPoint(params, vmStockList);
                //取虚拟库存总数
                BigDecimal vqs = vmQtyDataRow.getNumeric("vqs");
                //计算能分配的总数量
                BigDecimal maxDiffQty = NumberUtils.subtract(NumberUtils.subtract(qs, nq), vqs);
                if (NumberUtils.lessEqual(maxDiffQty, BigDecimal.ZERO)) {
                    logger.debug("步骤5：计算虚拟库总增量Q=QS-NQ-VQS：{}={}-{}-{}，如果Q<=0，直接退出，不需要处理任何数据。", maxDiffQty, qs, nq, vqs);
                    return diffQty;
                }
                for (DataRowImpl bsMnLpnRow : bsMnLpnDataTable.getRows()) {
                    String key = getKey(bsMnLpnRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
                    BigDecimal vmQty = getNumberOrDefaultZero(vmQtyDataRow, key);
                    //本物料SKU批次出库总数-已分配给虚拟库存数量
                    BigDecimal subtractQty = NumberUtils.subtract(bsMnLpnRow.getNumeric("out_qty"), vmQty);
                    //本次能分配的总数=本物料sku批次剩余量和能分配总数中最小的，若小于0，则为0
                    BigDecimal allotQty = subtractQty.min(maxDiffQty).max(BigDecimal.ZERO);
                    if (NumberUtils.lessEqual(allotQty, BigDecimal.ZERO)) {
                        continue;
                    }
                    //更新能分配的总数量
                    maxDiffQty = NumberUtils.subtract(maxDiffQty, allotQty);
                    // Reset before each addition, so each addition's tran row reuses its own queue
                    // row's code.
                    resetMtrlTranTrxCodeAndSeq(params, curMtrlCode);
                    if (vmQtyDataRow.notExists(key)) {
                        DataRow addRow = DataRowImpl.create();
                        BsUtils.setColumnCodeAndValueFromRow(addRow, params, new String[]{"org_code", "vm_store_code"});
                        BsUtils.setColumnCodeAndValueFromRow(addRow, bsMnLpnRow, new String[]{"mtrl_code", "erp_lotno", "sku_code"});
                        addRow.setString("ref_code", params.getString("mo_code"));
                        addRow.setInt("vm_type", 1);
                        addRow.setObject("vm_qty", allotQty);
                        addRow.setObject("vm_stock_id", uuidHelper.next());
                        masterDaoHelper.insertTable("bs_vm_stock", addRow);
                        logger.debug("新增虚拟库数据：工单：{}，物料：{}，SKU：{}，ERP批次：{}，虚拟库数量：{}"
                                , addRow.getString("ref_code")
                                , addRow.getString("mtrl_code")
                                , DataRowUtils.getStringOrDef(addRow, "sku_code", "")
                                , DataRowUtils.getStringOrDef(addRow, "erp_lotno", "")
                                , allotQty);
                        // The queue row is built first, so its code is in the tran cache when the
                        // tran row is written.
                        addVmStockQueueForBack(params, dsChange, addRow, allotQty);
                        addVmStockMtrlTranDtoForBack(params, dsChange, addRow, allotQty);
                    } else {
                        key = getKey(bsMnLpnRow,
                                new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "obj");
                        DataRow vmStockRow = vmQtyDataRow.getObject(key, DataRow.class);
                        DataRow updRow = DataRowImpl.create();
                        updRow.setNumeric("vm_qty", NumberUtils.add(vmStockRow.getNumeric("vm_qty"), allotQty));
                        BsUtils.setOldColumnCodeAndValueFromRow(updRow, vmStockRow, new String[]{"vm_stock_id", "vm_qty"});
                        masterDaoHelper.updateTable("bs_vm_stock", updRow);
                        logger.debug("更新虚拟库数据：工单：{}，物料：{}，SKU：{}，ERP批次：{}，原数量：{}，增加虚拟库数量：{}"
                                , vmStockRow.getString("ref_code")
                                , vmStockRow.getString("mtrl_code")
                                , DataRowUtils.getStringOrDef(vmStockRow, "sku_code", "")
                                , DataRowUtils.getStringOrDef(vmStockRow, "erp_lotno", "")
                                , vmStockRow.getNumeric("vm_qty")
                                , allotQty);
                        addVmStockQueueForBack(params, dsChange, vmStockRow, allotQty);
                        addVmStockMtrlTranDtoForBack(params, dsChange, vmStockRow, allotQty);
                    }
                    // Stops once the surplus is fully placed.
                    if (NumberUtils.lessEqual(maxDiffQty, BigDecimal.ZERO)) {
                        logger.debug("主料：{}，物料：{}，剩余差异数：{}, 分配虚拟库end:"
                                , dsChange.getString("main_code")
                                , dsChange.getString("mtrl_code")
                                , diffQty);
                        return diffQty;
                    }
                }
                logger.debug("主料：{}，物料：{}，剩余差异数：{}, 分配虚拟库end:"
                        , dsChange.getString("main_code")
                        , dsChange.getString("mtrl_code")
                        , diffQty);
                return diffQty;
            }
            logger.debug("步骤3：如果QS<=NQ，转到步骤7，且非组合工单，退出。");
        }
        logger.debug("主料：{}，物料：{}，剩余差异数：{}, 分配虚拟库end:"
                , dsChange.getString("main_code")
                , dsChange.getString("mtrl_code")
                , diffQty);
        return diffQty;
    }

    /**
     * 取虚拟库存数量：vqs为总数，另按物料、SKU、ERP批次记录数量和原记录
     */
    private DataRow getMoMtrlVmStockQtyByIsPoint(DataRow params, List<DataRow> vmStockList) {
        DataRow result = CaseSensitiveDataRowImpl.create();
        String key;
        BigDecimal vqs = BigDecimal.ZERO;
        if (vmStockList == null) {
            result.setNumeric("vqs", vqs);
            return result;
        }
        for (DataRow row : vmStockList) {
            vqs = NumberUtils.add(vqs, row.getNumeric("vm_qty"));
            key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
            addQtyToRow(result, key, row.getNumeric("vm_qty"));
            key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "obj");
            result.setObject(key, row);
        }
        result.setNumeric("vqs", vqs);
        return result;
    }

    // 预处理类型1的物料信息
    private DataTable getMoMtrlBsMnLpnDataByIsPoint(DataRow params, DataRow dsChange) {
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, new String[]{"mo_code", "org_code"});
        BsUtils.copyNotBlankValue(dsChange, selParams, new String[]{"mtrl_code"});

        StringBuilder query = new StringBuilder();
        // 查询工单的包材包装情况
        query.append("select sum(bs_mn_lpn.lpn_init_qty -bs_mn_lpn.bk_qty) out_qty,bs_mn_lpn.mtrl_code ,bs_mn_lpn.sku_code ,bs_lpn_stock.erp_lotno \n");
        query.append("from bs_mn_lpn\n");
        query.append("inner join bs_lpn_stock on bs_mn_lpn.lpn_id=bs_lpn_stock.lpn_id\n");
        query.append("where bs_mn_lpn.mn_code =:mo_code \n");
        query.append("and bs_mn_lpn.org_code =:org_code \n");
        query.append("and bs_mn_lpn.mtrl_code =:mtrl_code \n");
        query.append("and bs_mn_lpn.is_wrqueue ='y' \n");
        query.append("group by bs_mn_lpn.mtrl_code ,bs_mn_lpn.sku_code ,bs_lpn_stock.erp_lotno\n");

        DataRow mnLpnDataRow = CaseSensitiveDataRowImpl.create();

        DataTable bsMnLpnDataTable = masterDaoHelper.select(query.toString(), selParams);
        if (bsMnLpnDataTable.isNotEmpty()) {
            bsMnLpnDataTable.forEach(bsMnLpnRow -> {
                String key = getKey(bsMnLpnRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
                addQtyToRow(mnLpnDataRow, key, bsMnLpnRow.getNumeric("out_qty"));
                key = getKey(bsMnLpnRow, new String[]{"mtrl_code"});
                // Also sums per material alone; getMtrlOutQty reads that total as QS.
                addQtyToRow(mnLpnDataRow, key, bsMnLpnRow.getNumeric("out_qty"));
            });
        }

        // Replaces any earlier mn_lpn_data_row, so getMtrlOutQty reflects the most recent query.
        params.setObject("mn_lpn_data_row", mnLpnDataRow);
        return bsMnLpnDataTable;
    }

    // 预处理类型2的物料信息
    private DataTable getMoMtrlBsMnLpnDataByNotPoint(DataRow params, List<String> mainCodeList) {
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, new String[]{"mo_code", "org_code"});
        // 马上要处理的阶段主料集合
        selParams.setObject("main_code_list", mainCodeList);

        StringBuilder query = new StringBuilder();
        // 查询工单的包材包装情况
        query.append("select sum(bs_mn_lpn.lpn_init_qty -bs_mn_lpn.bk_qty) out_qty,bs_mn_lpn.mtrl_code ,bs_mn_lpn.sku_code ,bs_lpn_stock.erp_lotno \n");
        query.append("from bs_mn_lpn\n");
        query.append("inner join bs_lpn_stock on bs_mn_lpn.lpn_id=bs_lpn_stock.lpn_id\n");
        query.append("where bs_mn_lpn.mn_code =:mo_code \n");
        query.append("and bs_mn_lpn.org_code =:org_code \n");
        query.append("and bs_mn_lpn.main_code in (:main_code_list) \n");
        query.append("and bs_mn_lpn.is_wrqueue ='y' \n");
        query.append("group by bs_mn_lpn.mtrl_code ,bs_mn_lpn.sku_code ,bs_lpn_stock.erp_lotno\n");

        DataRow mnLpnDataRow = CaseSensitiveDataRowImpl.create();

        DataTable bsMnLpnDataTable = masterDaoHelper.select(query.toString(), selParams);
        if (bsMnLpnDataTable.isNotEmpty()) {

            bsMnLpnDataTable.forEach(bsMnLpnRow -> {
                String key = getKey(bsMnLpnRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
                addQtyToRow(mnLpnDataRow, key, bsMnLpnRow.getNumeric("out_qty"));
                // 收集选中阶段明细的扣减总数量
                addQtyToRow(mnLpnDataRow, "total_out_qty", bsMnLpnRow.getNumeric("out_qty"));
            });
        }

        params.setObject("mn_lpn_data_row", mnLpnDataRow);
        return bsMnLpnDataTable;
    }

    // 获取发料包材数量,需要先放入 mn_lpn_data_row 值
    private BigDecimal getMtrlOutQty(DataRow params, String key) {
        DataRow mnLpnDataRow = params.getObject("mn_lpn_data_row", DataRow.class);
        return getNumberOrDefaultZero(mnLpnDataRow, key);
    }

    // 获取工单领用物料明细的数量
    private BigDecimal getMoMtrlTotalMnQtyByIsPoint(DataRow params, DataRow dsChange) {
        // 获取总的工单领用物料明细的数量
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, new String[]{"mo_code", "org_code"});
        BsUtils.copyNotBlankValue(dsChange, selParams, new String[]{"mtrl_code"});
        String sql = "select nn_qty,tn_qty from bs_mn_mtrl where mn_code=:mo_code and mtrl_code=:mtrl_code and org_code=:org_code";

        DataTable dataTable = masterDaoHelper.select(sql, selParams);
        BigDecimal nq = BigDecimal.ZERO;
        if (dataTable.isNotEmpty()) {
            for (DataRowImpl row : dataTable.getRows()) {
                // The parameter is cached on params, so repeating this check per row costs no more
                // lookups.
                if (isCalcOverRangeByNnQty(params)) {// 需求数量
                    nq = NumberUtils.add(nq, row.getNumeric("nn_qty"));
                } else {// 领用数量
                    nq = NumberUtils.add(nq, row.getNumeric("tn_qty"));
                }
            }
        }
        // 传出工单领用物料明细的数量
        params.setNumeric("nq", nq);
        return nq;
    }

    // 获取工单领用物料明细的数量
    private BigDecimal getMoMtrlTotalMnQtyByNotPoint(DataRow params, List<String> mainCodeList) {
        // 获取总的工单领用物料明细的数量
        DataRow selParams = DataRowImpl.create();
        BsUtils.copyNotBlankValue(params, selParams, new String[]{"mo_code", "org_code"});
        // 马上要处理的阶段主料集合
        selParams.setObject("main_code_list", mainCodeList);

        String sql = "select nn_qty,tn_qty from bs_mn_mtrl where mn_code=:mo_code and main_code in (:main_code_list) and org_code=:org_code";
        DataTable dataTable = masterDaoHelper.select(sql, selParams);
        BigDecimal nq = BigDecimal.ZERO;
        if (dataTable.isNotEmpty()) {
            for (DataRowImpl row : dataTable.getRows()) {
                if (isCalcOverRangeByNnQty(params)) {// 需求数量
                    nq = NumberUtils.add(nq, row.getNumeric("nn_qty"));
                } else {// 领用数量
                    nq = NumberUtils.add(nq, row.getNumeric("tn_qty"));
                }
            }
        }
        // 传出工单领用物料明细的数量
        params.setNumeric("nq", nq);
        return nq;
    }

    /**
     * 按差异数量分配虚拟库存，刷新类型YYN的队列信息
     *
     * @param params       传入参数
     * @param dsChange     tmp_change 记录
     * @param mtrlVmStockMap 定制库虚拟库记录
     * @param diffQty      差异数量
     * @return 分配后剩余的差异数量
     */
    private BigDecimal refreshQueueForYyn(DataRow params, DataRow dsChange, Map<String, List<DataRow>> mtrlVmStockMap,
                                       BigDecimal diffQty) {
        logger.debug("\u4e3b\u6599\uff1a{}\uff0c\u7269\u6599\uff1a{}\uff0c\u5dee\u5f02\u6570diff_qty\uff1a{}, \u5206\u914d\u865a\u62df\u5e93start:",
                dsChange.getString("main_code"), dsChange.getString("mtrl_code"), diffQty);

        String curMtrlCode = dsChange.getString("mtrl_code");
        if (mtrlVmStockMap.get(curMtrlCode) != null) {
            // 优先消耗虚设库存
            for (DataRow vmStockRow : mtrlVmStockMap.get(curMtrlCode)) {
                if (NumberUtils.greater(vmStockRow.getNumeric("vm_qty"), BigDecimal.ZERO)) {
                    // Example: difference 10 with stock rows 6 and 7 takes 6, then 4.
                    BigDecimal allotQty = vmStockRow.getNumeric("vm_qty").min(diffQty);
                    // 重置该物料对应的trxCode和TrxSeq，让其重新取值
                    resetMtrlTranTrxCodeAndSeq(params, curMtrlCode);
                    // 生成 BSQUEUE 记录
                    addVmStockQueueForMp(params, dsChange, vmStockRow, allotQty);
                    // 更新虚设库存
                    updateVmStockDto(params, vmStockRow, allotQty);
                    // 增加事务记录
                    addVmStockMtrlTranDtoForMp(params, dsChange, vmStockRow, allotQty);

                    logger.debug("\u5206\u914d\u865a\u62df\u5e93\u7269\u6599\uff1a{}\uff0cSKU\uff1a{}\uff0c\u6279\u6b21\uff1a{}\uff0c\u6570\u91cf\uff1a{}\uff0c\u865a\u62df\u5e93\u5269\u4f59\u6570\u91cf\uff1a{}",
                            vmStockRow.getString("mtrl_code"),
                            vmStockRow.getString("sku_code"),
                            vmStockRow.getString("erp_lotno"),
                            allotQty, vmStockRow.getString("vm_qty"));

                    diffQty = NumberUtils.subtract(diffQty, allotQty);
                    // Only the inner loop ends here; rows with zero stock were skipped above.
                    if (NumberUtils.equal(diffQty, BigDecimal.ZERO)) {
                        // 差异数量为0,跳出循环
                        break;
                    }
                }
            }
        }
        logger.debug("\u4e3b\u6599\uff1a{}\uff0c\u7269\u6599\uff1a{}\uff0c\u5269\u4f59\u5dee\u5f02\u6570\uff1a{}, \u5206\u914d\u865a\u62df\u5e93end:",
                dsChange.getString("main_code"), dsChange.getString("mtrl_code"), diffQty);
        return diffQty;
    }

    /**
     * 获取定制复板工单对应的组合子板工单
     *
     * @param params 传入参数
     * @param mtrlCode 物料编号
     * @return 子工单对应的 bs_cmb_mnpool 记录
     */
    private DataTable getAllBsCmbMnpool(DataRow params, String mtrlCode) {
        if (params.exists("cmb_mnpool_table")) {
            // 从之前的缓存中取值
            return params.getObject("cmb_mnpool_table", DataTable.class);
        }
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mo_code", params.getString("mo_code"));
        checkParams.setString("mtrl_code", mtrlCode);
        checkParams.setString("complex_mo_code", DataRowUtils.getStringOrDef(params, "complex_mo_code", ""));
        checkParams.setString("complex_mtrl_code", DataRowUtils.getStringOrDef(params, "complex_mtrl_code", ""));
        // Without a complex order there are no sub-orders; the empty table is returned and not
        // cached.
        if (checkParams.notExistsOrIsEmpty("complex_mo_code")) {
            // 没有复板单，则直接返回空表
            return new DataTable();
        }

        StringBuilder query = new StringBuilder();
        query.append("with temp_mo as (\n");
        query.append("select org_code ,mo_code from bs_mo where is_complex_mo = 'n' and complex_mo_code=:complex_mo_code and org_code =:org_code \n");
        query.append(")\n");
        // A complex material limits rows to its children, as listed in bs_complex_mtrl.
        if (checkParams.existsAndNotEmpty("complex_mtrl_code")) {
            query.append(",temp_mtrl as (\n");
            query.append("select mtrl_code,org_code from bs_complex_mtrl where org_code=:org_code and complex_mtrl_code =:complex_mtrl_code \n");
            query.append(")\n");
        }
        query.append("select a.global_id,a.org_code,a.ref_code,a.cmb_mnpool_id,a.mtrl_code,a.main_code,a.erp_lotno,a.sku_code,a.bl_qtys,a.bl_oqty,a.vm_qty\n");
        query.append("from bs_cmb_mnpool a\n");
        query.append("inner join temp_mo on  a.ref_code=temp_mo.mo_code and temp_mo.org_code=a.org_code\n");
        if (checkParams.existsAndNotEmpty("complex_mtrl_code")) {
            query.append("inner join temp_mtrl on temp_mtrl.mtrl_code=a.mtrl_code and temp_mtrl.org_code=a.org_code \n");
            query.append("where temp_mo.org_code =:org_code\n");
        } else {
            query.append("where temp_mo.org_code =:org_code\n");
            // 是否只按所选物料来限制
            boolean isPointMtrl = isPointMtrlNeed(params);
            // Point mode keeps the requested material only. Otherwise it keeps rows whose order,
            // material and main code appear in bs_mn_mtrl under a main code that the head order
            // also uses with the requested material.
            if (isPointMtrl) {
                //只限制物料对应的
                query.append("and a.mtrl_code =:mtrl_code\n");
            } else {
                //继续判断符合条件的主料
                query.append("and exists (\n");
                query.append("  select 1 from bs_mn_mtrl x where exists(\n");
                query.append("    select 1 from bs_mn_mtrl y where y.mn_code=:mo_code and y.mtrl_code = :mtrl_code  and x.main_code=y.main_code and x.org_code =y.org_code \n");
                query.append("  )\n");
                query.append("  and  x.mn_code=a.ref_code and x.mtrl_code=a.mtrl_code and x.org_code =a.org_code and x.main_code =a.main_code\n");
                query.append(")\n");
            }
        }

        query.append("order by a.ref_code");

        DataTable dataTable = masterDaoHelper.select(query.toString(), checkParams);
        // Cached before the snapshot below; the cached object is the same table, so the old_*
        // values are on it too.
        params.setObject("cmb_mnpool_table", dataTable);

        // 增加总表记录初始值
        dataTable.forEach(mnpoolRow -> {
            // old_* snapshots feed later differences (such as old_vm_qty - vm_qty) and the old_
            // columns of the pool updates.
            mnpoolRow.setNumeric("old_bl_qtys", mnpoolRow.getNumeric("bl_qtys"));
            mnpoolRow.setNumeric("old_bl_oqty", mnpoolRow.getNumeric("bl_oqty"));
            mnpoolRow.setNumeric("old_vm_qty", mnpoolRow.getNumeric("vm_qty"));

            mnpoolRow.setString("mn_code", mnpoolRow.getString("ref_code"));
            mnpoolRow.setString("mo_code", mnpoolRow.getString("ref_code"));
        });

        return dataTable;
    }

    /**
     * 记录队列发送历史优化次数bs_mtrl_opt_fg(有则修改无则新增)
     *
     * @param params     传入参数
     * @param mtrlCodeList 物料code集合
     */
    private void saveBsMtrlOptFgDto(DataRow params, List<String> mtrlCodeList) {
        for (String mtrlCode: mtrlCodeList) {
            // 记录队列发送历史优化次数bs_mtrl_opt_fg(有则修改无则新增)
            long oldOptTimes = getMtrlOptFgOptTimes(params, mtrlCode);
            if (oldOptTimes == 0) {
                // 第1次添加
                DataRow insertRow = DataRowImpl.create();
                insertRow.setString("org_code", params.getString("org_code"));
                insertRow.setString("ref_code", params.getString("mo_code"));
                insertRow.setString("mtrl_code", mtrlCode);
                insertRow.setInt("opt_times", 1);
                masterDaoHelper.insertTable("bs_mtrl_opt_fg", insertRow);
            } else {
                // 已有记录，则在原次数上修改
                DataRow updRow = DataRowImpl.create();
                updRow.setObject("old_org_code", params.getObject("org_code"));
                updRow.setObject("old_ref_code", params.getObject("mo_code"));
                updRow.setObject("old_mtrl_code", mtrlCode);
                // 在原基础+1
                updRow.setObject("old_opt_times", oldOptTimes);
                updRow.setObject("opt_times", oldOptTimes + 1);
                masterDaoHelper.updateTable("bs_mtrl_opt_fg", updRow);
            }
        }

    }

    /**
     * Tran row for using virtual stock, with the defaults WMS0003 and io_type 2.
     */
    private void addVmStockMtrlTranDtoForMp(DataRow params, DataRow dsChange, DataRow vmStockRow, BigDecimal allotQty) {
        addVmStockMtrlTranDtoBase(params, dsChange, vmStockRow, allotQty, null);
    }

    /**
     * Tran row for adding to virtual stock, which overrides the type to BS0050 and io_type to 1.
     */
    private void addVmStockMtrlTranDtoForBack(DataRow params, DataRow dsChange, DataRow vmStockRow, BigDecimal allotQty) {
        DataRow updRow = DataRowImpl.create();
        updRow.setObject("trx_type", "BS0050");
        updRow.setObject("io_type", 1);
        addVmStockMtrlTranDtoBase(params, dsChange, vmStockRow, allotQty, updRow);
    }

    /**
     * 使用虚拟库时往bs_mtrl_tran记录一条事务记录，默认 trx_type 为 WMS0003，updRow 中的值覆盖默认值
     *
     * @param params 传入参数
     * @param dsChange 主料信息
     * @param vmStockRow 虚拟库存
     * @param allotQty 分配数量
     * @param updRow 覆盖的字段值，可为空
     */
    private void addVmStockMtrlTranDtoBase(DataRow params, DataRow dsChange, DataRow vmStockRow, BigDecimal allotQty,
                                           DataRow updRow) {
        String curMoCode = dsChange.getString("mo_code");
        // 增加事务信息
        DataRow insertRow = DataRowImpl.create();
        insertRow.setObject("trx_type", "WMS0003");
        insertRow.setObject("io_type", 2);
        insertRow.setString("is_vmtran", "y");
        insertRow.setObject("opt_src_type", params.getObject("opt_src_type"));
        insertRow.setObject("trx_code", getMtrlTranTrxCode(params, vmStockRow.getString("mtrl_code")));
        insertRow.setObject("trx_seq", getMtrlTranTrxSeq(params, vmStockRow.getString("mtrl_code")));
        insertRow.setObject("trx_qty", allotQty);
        BsUtils.copyNotBlankValue(dsChange, insertRow, new String[]{"org_code", "mo_code"});
        insertRow.setObject("erp_mo", getErpMo(params, curMoCode));
        BsUtils.copyNotBlankValue(vmStockRow, insertRow, new String[]{"mtrl_code", "erp_lotno", "sku_code"});
        // 增加库房代码
        insertRow.setObject("store_code", vmStockRow.getObject("vm_store_code"));
        if (updRow != null) {
            // Override values are added last, so they win over the defaults.
            insertRow.addAll(updRow);
        }
        insertBsMtrlTranDto(insertRow);
    }

    /**
     * 重置该物料对应的trxCode和TrxSeq
     *
     */
    private void resetMtrlTranTrxCodeAndSeq(DataRow params, String mtrlCode) {
        DataRow mtrlTranTrxRow = getMtrlTranTrxRow(params);
        mtrlTranTrxRow.remove("mtrl_tran_trx_code_" + mtrlCode);
        mtrlTranTrxRow.remove("mtrl_tran_trx_seq_" + mtrlCode);
    }

    /**
     * Creates the tran cache row on first use and keeps it on params.
     */
    private DataRow getMtrlTranTrxRow(DataRow params) {
        if (params.notExists("mtrl_tran_trx_row")) {
            params.setObject("mtrl_tran_trx_row", CaseSensitiveDataRowImpl.create());
        }
        return params.getObject("mtrl_tran_trx_row", DataRow.class);
    }

    /**
     *
     * 设置该物料对应的trxCode,不存在才设置
     * @param params 传入参数
     * @param mtrlCode 物料编号
     * @param trxCode 物料事务代码
     */
    private void setMtrlTranTrxCode(DataRow params, String mtrlCode, String trxCode) {
        DataRow mtrlTranTrxRow = getMtrlTranTrxRow(params);
        String key = "mtrl_tran_trx_code_" + mtrlCode;
        if (mtrlTranTrxRow.notExists(key)) {
            mtrlTranTrxRow.setString(key, trxCode);
        }
    }

    /**
     * 设置该物料对应的trxSeq,不存在才设置
     * @param params 传入参数
     * @param mtrlCode 物料编号
     * @param trxSeq 物料事务序列
     */
    private void setMtrlTranTrxSeq(DataRow params, String mtrlCode, Long trxSeq) {
        DataRow mtrlTranTrxRow = getMtrlTranTrxRow(params);
        String key = "mtrl_tran_trx_seq_" + mtrlCode;
        if (mtrlTranTrxRow.notExists(key)) {
            mtrlTranTrxRow.setLong(key, trxSeq);
        }
    }

    /**
     * 获取该物料对应的trxCode
     *
     * @param params 传入参数
     * @param mtrlCode 物料编号
     * @return trxCode
     */
    private String getMtrlTranTrxCode(DataRow params, String mtrlCode) {
        DataRow mtrlTranTrxRow = getMtrlTranTrxRow(params);
        return mtrlTranTrxRow.getString("mtrl_tran_trx_code_" + mtrlCode);
    }

    /**
     * 获取该物料对应的TrxSeq
     *
     * @param params 传入参数
     * @param mtrlCode 物料编号
     * @return trxSeq
     */
    private BigDecimal getMtrlTranTrxSeq(DataRow params, String mtrlCode) {
        // Read as a number; setMtrlTranTrxSeq stores it as a long.
        DataRow mtrlTranTrxRow = getMtrlTranTrxRow(params);
        return mtrlTranTrxRow.getNumeric("mtrl_tran_trx_seq_" + mtrlCode);
    }

    /**
     * 更新虚设库存
     *
     * @param params 传入参数
     * @param vmStockRow 虚设库存
     * @param allotQty 分配数量
     */
    private void updateVmStockDto(DataRow params, DataRow vmStockRow, BigDecimal allotQty) {
        BigDecimal vmQty = vmStockRow.getNumeric("vm_qty");
        // 更新虚拟库
        DataRow updRow = DataRowImpl.create();
        updRow.setObject("old_vm_stock_id", vmStockRow.getObject("vm_stock_id"));
        updRow.setObject("old_vm_qty", vmQty);
        updRow.setObject("vm_qty", vmQty.subtract(allotQty));
        masterDaoHelper.updateTable("bs_vm_stock", updRow);
        // 同步更新虚设库存记录中的数量
        vmStockRow.setNumeric("vm_qty", updRow.getNumeric("vm_qty"));
    }

    /**
     *
     * @param params 传入参数
     * @param dsChange 主料信息
     * @param vmStockRow 虚拟库存
     * @param allotQty 分配数量
     */
    private void addVmStockQueueForMp(DataRow params, DataRow dsChange, DataRow vmStockRow, BigDecimal allotQty) {
        addVmStockQueueBase(params, dsChange, vmStockRow, allotQty, null);
    }

    /**
     * Queue row for adding to virtual stock, with trx_type BS0050.
     */
    private void addVmStockQueueForBack(DataRow params, DataRow dsChange, DataRow vmStockRow, BigDecimal allotQty) {
        DataRow updRow = DataRowImpl.create();
        updRow.setObject("trx_type", "BS0050");
        addVmStockQueueBase(params, dsChange, vmStockRow, allotQty, updRow);
    }

    /**
     * 分配虚拟库时生成 BSQUEUE 记录
     *
     * @param params 传入参数
     * @param dsChange 主料信息
     * @param vmStockRow 虚拟库存
     * @param allotQty 分配数量
     * @param updRow 覆盖的字段值，可为空
     */
    private void addVmStockQueueBase(DataRow params, DataRow dsChange, DataRow vmStockRow, BigDecimal allotQty,
                                     DataRow updRow) {
        DataRow queueRow;
        String curMoCode = dsChange.getString("mo_code");
        // 分配定制库虚拟库存,生成队列记录
        queueRow = DataRowImpl.create();
        queueRow.setObject("trx_type", "WMS0003");
        queueRow.setObject("opt_src_type", params.getObject("opt_src_type"));
        BsUtils.copyNotBlankValue(dsChange, queueRow, new String[]{"org_code", "mo_code", "main_code"});
        queueRow.setObject("erp_mo", getErpMo(params, curMoCode));
        BsUtils.copyNotBlankValue(vmStockRow, queueRow, new String[]{"mtrl_code", "erp_lotno", "sku_code"});
        // 库房代码
        queueRow.setObject("store_code", vmStockRow.getObject("vm_store_code"));
        // 数量
        queueRow.setObject("quantity", allotQty);
        if (updRow != null) {
            queueRow.addAll(updRow);
        }
        List<DataRow> list = getMtrlOrComplexMtrlQueueResult(params, queueRow);
        addQueueListToParams(params, list);
    }

    /**
     * 将队列记录传入到参数中缓存起来
     *
     * @param params 传入参数
     * @param list 队列记录集合
     */
    private void addQueueListToParams(DataRow params, List<DataRow> list) {
        if (params.notExists("queue_list")) {
            params.setObject("queue_list", list);
        } else {
            List<DataRow> queueList = params.getObject("queue_list", List.class);
            queueList.addAll(list);
        }
    }

    /**
     * 根据参数，获得bs服务的队列单据
     *
     * @param queueRow 队列参数
     * @return 实际单据
     */
    private List<DataRow> getMtrlOrComplexMtrlQueueResult(DataRow params, DataRow queueRow) {
        List<DataRow> resultList = new ArrayList<>();

        if (queueRow.notExistsOrIsNull("org_code")) {
            queueRow.setObject("org_code", params.getString("org_code"));
        }
        // org_code, mtrl_code, quantity and trx_type must be present at level 3L and opt_src_type
        // at 5L, as checked by checkHelper.
        String orgCode = checkHelper.checkParamsAndGetValue(queueRow, "org_code",
                3L, String.class);

        String mtrlCode = checkHelper.checkParamsAndGetValue(queueRow, "mtrl_code", 3L, String.class);

        BigDecimal quantity = checkHelper.checkParamsAndGetValue(queueRow, "quantity", 3L,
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
        // A row with mo_code drops mn_code and pmn_code, which also makes the pmn_code test below
        // fail, so mo_code wins when both are set.
        if (queueRow.existsAndNotEmpty("mo_code")) {
            queueRow.setObject("mn_code", null);
            queueRow.setObject("pmn_code", null);
        }
        if (queueRow.existsAndNotEmpty("pmn_code")) {
            queueRow.setObject("mo_code", null);
            queueRow.setObject("mn_code", null);
        }

        // 该物料编号是否虚拟套组
        DataRow selParams = new DataRowImpl();
        selParams.setString("org_code", queueRow.getString("org_code"));
        selParams.setString("complex_mtrl_code", queueRow.getString("mtrl_code"));
        // Uses the cached complex lookup keyed by the row's material.
        DataTable complexDataTable = getComplexMtrlRows(params, selParams);
        // 不是虚拟套组
        if (complexDataTable.isEmpty()) {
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
            // Set-if-absent, so the first queue row after a reset gives the material its tran code
            // and sequence.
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

            BigDecimal boardQty = row.getNumeric("board_qty");
            // Example: quantity 3 with board_qty 4 gives a child row of 12.
            newQueueRow.setObject("quantity", NumberUtils.multiply(quantity, boardQty));

            // Stored under the parent material, so after a reset the first child's code and
            // sequence are the ones tran rows use.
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
        String orgCode = checkHelper.checkParamsAndGetValue(insertRow, "org_code",
                3L, String.class);

        String mtrlCode = checkHelper.checkParamsAndGetValue(insertRow, "mtrl_code", 3L, String.class);

        String userCode = requestHelper.getUser().getUserCode();
        Date curDate = masterDaoHelper.getServerDateTime();

        if (insertRow.notExistsOrIsEmpty("tran_inc")) {
            insertRow.setObject("tran_inc", masterDaoHelper.getSequenceValue("tran_inc"));
        }
        // A fallback for rows built without a code; the rows built in this class already carry
        // trx_code and trx_seq.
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
        DataRow complexMtrlTableRow = params.getObject("complex_mtrl_table", DataRow.class);
        String key = "complex_mtrl_" + selParams.getString("complex_mtrl_code");
        if (complexMtrlTableRow.exists(key)) {
            return complexMtrlTableRow.getObject(key, DataTable.class);
        }
        DataTable dataTable = bsService.getComplexMtrlRows(selParams);
        complexMtrlTableRow.setObject(key, dataTable);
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
        DataRow complexMtrlTableRow = params.getObject("complex_mtrl_table", DataRow.class);
        return DataRowUtils.getStringOrDef(complexMtrlTableRow, "complex_mo_code_" + mtrlCode, "");
    }

    /**
     * 获取虚拟套组
     *
     * @param params 参数
     */
    private String getComplexMtrlCode(DataRow params) {
        // The request's complex material, or "" for plain runs.
        return DataRowUtils.getStringOrDef(params, "complex_mtrl_code", "");
    }

    /**
     * 获取虚拟套组工单
     *
     * @param params 参数
     */
    private String getComplexMoCode(DataRow params) {
        // The head order stored as complex order for multi-order runs, or "".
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
        DataRow mtrlTrxRow = getMtrlTrxRow(params);
        if (mtrlTrxRow.existsAndNotEmpty("trx_code_" + mtrlCode)) {
            return mtrlTrxRow.getString("trx_code_" + mtrlCode);
        }
        DataRow codeParams = new DataRowImpl();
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
        return params.getObject("mtrl_trx_row", DataRow.class);
    }

    /**
     * 获取该物料单据顺序
     *
     * @param params  主表参数
     * @param mtrlCode 件号
     */
    private long getMtrlTrxSeq(DataRow params, String mtrlCode) {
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
        // Old demand = new - difference. Example: new 100, difference 20 give old 80.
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

        String sql = "select mtrl_code,opt_times from bs_mtrl_opt_fg" +
                " where org_code=:org_code and ref_code=:mo_code and mtrl_code in (:mtrl_code_list)";

        DataTable dataTable = masterDaoHelper.select(sql, checkParams);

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
        DataRow optTimesRow = params.getObject("opt_times_row", DataRow.class);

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
        return lastRowObj.exists("last_row_" + mtrlCode)
                ? lastRowObj.getObject("last_row_" + mtrlCode, DataRow.class) : DataRowImpl.create();
    }

    /**
     * 获取lastRowObj
     */
    private DataRow getLastRowObj(DataRow params) {
        if (params.notExists("last_row_obj")) {
            params.setObject("last_row_obj", CaseSensitiveDataRowImpl.create());
        }
        return params.getObject("last_row_obj", DataRow.class);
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
        if (Arrays.asList("bl_qtys", "bl_oqty", "vm_qty").contains(key)
                && NumberUtils.less(row.getNumeric(key), BigDecimal.ZERO)) {
            row.setNumeric(key, BigDecimal.ZERO);
        }
    }

    private String getKey(DataRow row, String[] keys) {
        return getKey(row, keys, "");
    }

    /**
     * Key = prefix followed by BsUtils.getKey of the listed columns, so "diff" plus a key equals
     * getKey with prefix "diff".
     */
    private String getKey(DataRow row, String[] keys, String prefix) {
        return prefix + BsUtils.getKey(row, keys);
    }

    /**
     * Null-safe read with zero as the default.
     */
    private static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
        return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
    }

    public int getBsPrmVmStoreOverTradeModeStrategy(DataRow params, String orgCode) {
        String key = "bsp158";
        String bsPrmCode = "bsp158";
        // Reads org parameter bsp158 and caches it on params under the same name.
        return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
    }

    public int getBsPrmAllotTradeModelStrategy(DataRow params, String orgCode) {
        String key = "bsp082";
        String bsPrmCode = "bsp082";
        // Reads org parameter bsp082 once per request; addCmbMnpoolQueueList compares it with 1.
        return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
    }

    public int getBsPrmMtrlTrxModelStrategy(DataRow params, String orgCode) {
        String key = "bsp060";
        String bsPrmCode = "bsp060";
        return getBsPrmBaseStartegyInt(params, orgCode, key, bsPrmCode, true);
    }

    /**
     * The cached value on params wins; otherwise the org parameter is read for the given or
     * request org and cached.
     */
    private int getBsPrmBaseStartegyInt(DataRow params, String orgCode, String key, String bsPrmCode,
                                        boolean notEmpty) {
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

    /**
     * True when the wmsp0032 value includes 1, as decided by BsUtils.includeElement.
     */
    private Boolean isCalcOverRangeByNnQty(DataRow params) {
        int compareValue = 1;
        String wmsp0032 = getPhasePrmCalcOverRangeByNnQtyStrategy(params, null, null);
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

    /**
     * Cached on params by key; a blank org or phase falls back to the request's own values.
     */
    private String getPhasePrmBaseStartegyString(DataRow params, String orgCode, String phaseCode, String key,
                                                 String phasePrmCode, boolean notEmpty) {
        if (params.exists(key)) {
            return params.getString(key);
        }

        if (StringUtils.isBlank(orgCode)) {
            orgCode = params.getString("org_code");
        }

        if (StringUtils.isBlank(phaseCode)) {
            phaseCode = params.getString("phase_code");
        }

        String value = bsPhasePrmService.getString(orgCode, phaseCode, phasePrmCode, notEmpty);
        params.setString(key, value);
        return value;
    }

    /**
     * bsp0001 equal to 0 means point-material mode.
     */
    private Boolean isPointMtrlNeed(DataRow params) {
        int bsp0001 = getPhasePrmPointMtrlNeedStrategy(params, null, null);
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
            // The cached value is read back as a string and parsed, which works with the int
            // stored below.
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
