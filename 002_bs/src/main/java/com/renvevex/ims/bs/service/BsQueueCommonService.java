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

/**
 * Refreshes bs_queue after the demand quantities of a work order change. Work is done only when
 * the work order has a virtual store, WMS is enabled and matching bs_mn_lpn records are found; in
 * every other case an empty row is returned.
 */
public class BsQueueCommonService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    @Autowired
    private GrantHelper grantHelper;
    @Autowired
    private BsOrgPrmService bsOrgPrmService;
    @Autowired
    private BsPhasePrmService bsPhasePrmService;
    @Autowired
    private BsService bsService;

    private static final String BACK_TO_OUT_STORE_QTY = "back_to_out_store_qty";
    private static final String BACK_TO_VM_STORE_QTY = "back_to_vm_store_qty";
    private static final String OUT_STORE_MP_TO_MO_QTY = "out_store_mp_to_mo_qty";
    private static final String VM_STORE_MP_TO_MO_QTY = "vm_store_mp_to_mo_qty";
    private static final String ALLOT_OUT_QTY = "allot_out_qty";
    private static final String ALLOT_BACK_QTY = "allot_back_qty";
    private static final String COMMON_BACK_QTY = "common_back_qty";
    private static final String MP_OUT_QTY = "mp_out_qty";

    @MasterTransactional
    public DataRow bsRefreshQueue(DataRow inParams) {
        logger.debug("bsRefreshQueue 参数：{}", CoreUtils.objectToJson(inParams));
        DataRow result = DataRowImpl.create();
        checkHelper.checkParams(inParams, new String[] {"aorg_code", "amo_code", "amtrl_code", "ds_change"}, 3L);
        DataRow params = DataRowImpl.create();
        params.addAll(inParams);
        // org_code and mo_code are read unprefixed below, so they must be set here, after the raw
        // inputs are copied in.
        params.addAll(BsUtils.removeColumnCodePrefixA(params, new String[] {"org_code", "mo_code"}));
        DataRow selParams = new DataRowImpl();
        selParams.setString("org_code", params.getString("org_code"));
        selParams.setString("complex_mtrl_code", params.getString("amtrl_code"));
        DataTable complexDataTable = getComplexMtrlRows(params, selParams);
        if (complexDataTable.isNotEmpty()) {  // 以物料编码查询组合物料，查到则表示amtrl_code是组合物料，否则是普通物料
            params.setString("complex_mtrl_code", params.getString("amtrl_code"));
        }
        DataRow curBsMoRow = checkHelper.checkData("bs_mo", params, 1L);
        if (curBsMoRow.notExistsOrIsEmpty("vm_store_code")) {
            logger.debug("退出：工单无虚拟库。");
            return result;
        }
        // 这里将所有的mo_code与mo_row存入到cache中，供之后再次用到某个mo_code，直接从cache中取，不用再次执行select sql
        setMoRowToParams(params, curBsMoRow);
        params.setString("phase_code", curBsMoRow.getString("phase_code"));
        if (grantHelper.enableWms()) {
            List<DataRow> dsChanges = params.getObject("ds_change", List.class);
            // An empty list is passed to checkParams as a row whose ds_change is null, so the
            // usual missing-parameter rule applies.
            if (dsChanges.isEmpty()) {
                logger.error("入参：dsChange为空集合。");
                result.setNull("ds_change");
                checkHelper.checkParams(result, new String[] {"ds_change"}, 3L);
            }
            DataRow mainMtrlRow = CaseSensitiveDataRowImpl.create();
            List<String> mainCodeList = new ArrayList<>();
            List<String> mtrlCodeList = new ArrayList<>();
            List<String> moCodeList = new ArrayList<>();
            // 收集变更记录中的主料、物料、工单，并累计总需求变化数量
            for (DataRow dsChange : dsChanges) {
                dsChange.setString("org_code", params.getString("org_code"));
                String key = BsUtils.getKey(dsChange, new String[] {"main_code", "mtrl_code"});
                mainMtrlRow.setString(key, "y");
                if (!mainCodeList.contains(dsChange.getString("main_code"))) {
                    mainCodeList.add(dsChange.getString("main_code"));
                }
                if (!mtrlCodeList.contains(dsChange.getString("mtrl_code"))) {
                    mtrlCodeList.add(dsChange.getString("mtrl_code"));
                }
                if (!moCodeList.contains(dsChange.getString("mo_code"))) {
                    moCodeList.add(dsChange.getString("mo_code"));
                    // Work orders other than the head are loaded and cached once each. The head
                    // row is already in the cache from above.
                    if (!dsChange.getString("mo_code").equals(params.getString("mo_code"))) {
                        DataRow bsMoRow = checkHelper.checkData("bs_mo", dsChange, 1L);
                        setMoRowToParams(params, bsMoRow);
                    }
                }

                BigDecimal diffQty = getDiffQty(params, dsChange);
                dsChange.setNumeric("diff_qty", diffQty);
                // Sums diff_qty over all change rows, starting from zero when the key is absent.
                // For example, +5 and -8 give -3, so the request counts as a demand decrease.
                params.setNumeric("total_diff_qty", NumberUtils.add(getNumberOrDefaultZero(params, "total_diff_qty")).add(diffQty));
            }
            // The request counts as a single work order only when every change row names the head
            // mo_code.
            if (moCodeList.size() == 1 && moCodeList.get(0).equals(params.getString("mo_code"))) {
                params.setString("is_complex_mo", "n");
            } else {
                params.setString("is_complex_mo", "y");
            }
            if (isComplexMo(params)) {
                params.setString("complex_mo_code", params.getString("mo_code"));
            }

            StringBuilder query = new StringBuilder();
            query.append("select main_code,mtrl_code,out_store_code from bs_mn_lpn \n");
            query.append("where org_code =:org_code and mn_code =:mo_code\n");
            if (isComplexMtrl(params)) { // 组合物料按mo_code+mtrl_code查询，否则按main_code查询
                query.append("and mtrl_code =:complex_mtrl_code\n");
            } else {
                query.append("and main_code in (:main_code_list)\n");
            }
            params.setObject("main_code_list", mainCodeList);
            DataTable outTable = masterDaoHelper.select(query.toString(), params);
            if (outTable.isEmpty()) {
                logger.debug("退出：主料无备料记录。");
                return result;
            }
            params.setString("out_store_code", outTable.get(0).getString("out_store_code"));
            if (isComplexMo(params)) {  // 多工单时，无论是否是组合物料均取第一个备料库即可
                params.setString("out_store_code", outTable.get(0).getString("out_store_code"));
            } else {
                // For a single work order, only bs_mn_lpn rows whose main_code and mtrl_code pair
                // appears in the change list qualify, and the first such row supplies the out
                // store.
                List<DataRow> outList = outTable.stream().filter(outRow -> {
                    String mainMtrlKey = BsUtils.getKey(outRow, new String[] {"main_code", "mtrl_code"});
                    return mainMtrlRow.existsAndNotEmpty(mainMtrlKey);
                }).collect(Collectors.toList());
                if (outList.isEmpty()) {
                    logger.debug("退出：主料+物料无备料记录。");
                    return result;
                }
                params.setString("out_store_code", outList.get(0).getString("out_store_code"));
            }
            // Adds the complex material so the queue refresh and the saved data cover it as well.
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
        DataRow moRowObj = (DataRow) params.getObject("mo_row_obj", DataRow.class);
        moRowObj.setObject("mo_" + bsMoRow.getString("mo_code"), bsMoRow);
        // Only the first cached work order sets vm_store_code. Later calls leave it unchanged.
        if (params.notExists("vm_store_code")) {  // 只取第一次放入的工单的虚拟库
            params.setString("vm_store_code", bsMoRow.getString("vm_store_code"));
        }
    }

    private DataRow getMoRow(DataRow params, String moCode) {
        if (params.notExists("mo_row_obj")) {
            params.setObject("mo_row_obj", CaseSensitiveDataRowImpl.create());
        }
        DataRow moRowObj = (DataRow) params.getObject("mo_row_obj", DataRow.class);
        return (DataRow) moRowObj.getObject("mo_" + moCode, DataRow.class);
    }

    private String getErpMo(DataRow params, String moCode) {
        return getMoRow(params, moCode).getString("erp_mo");
    }

    private void refreshQueue(DataRow params, List<String> mtrlCodeList) {
        setParamsAttr(params);
        selectAllMtrlOptFgOptTimes(params, mtrlCodeList);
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

    private void refreshQueueByNotPoint(DataRow params, List<String> mtrlCodeList) {
        BigDecimal totalDiffQty = params.getNumeric("total_diff_qty");
        // 单工单
        if (!isComplexMo(params)) {
            List<DataRow> dsChanges = params.getObject("ds_change", List.class);
            // This counts change rows, not distinct main codes, so any input with more than one
            // row blanks main_code in the copy.
            long mainCount = dsChanges.stream().map(changeRow -> changeRow.getString("main_code")).count();
            DataRow dsChange = DataRowImpl.create();
            // Works on a copy so that blanking main_code leaves the original change row unchanged.
            dsChange.addAll(dsChanges.get(0));
            if (mainCount > 1) {
                dsChange.setString("main_code", "");
            }
            DataTable vmStockTable = selectAllVmStockData(params, mtrlCodeList);
            setVmStockStoreCode(params, vmStockTable);
            Map<String, List<DataRow>> mtrlVmStockMap = vmStockTable.stream().collect(Collectors.groupingBy(vmRow -> vmRow.getString("mtrl_code")));
            // A total change of exactly zero matches neither branch. Only an existing queue_list
            // is then inserted.
            if (NumberUtils.greater(totalDiffQty, BigDecimal.ZERO)) { // 需求增加
                refreshQueueForNyn(params, dsChange, mtrlVmStockMap, totalDiffQty, mtrlCodeList);
            }
            if (NumberUtils.less(totalDiffQty, BigDecimal.ZERO)) { // 需求减少
                refreshQueueForNnn(params, mtrlVmStockMap, dsChange);
            }
        } else { // 多工单
            DataTable vmStockTable = selectAllVmStockData(params, mtrlCodeList);
            setVmStockStoreCode(params, vmStockTable);
            Map<String, List<DataRow>> mtrlVmStockMap = vmStockTable.stream().collect(Collectors.groupingBy(vmRow -> vmRow.getString("mtrl_code")));
            if (NumberUtils.greater(totalDiffQty, BigDecimal.ZERO)) { // 需求增加
                logger.debug("数量由小变大,total_diff_qty:{}，start", totalDiffQty);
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
        // queue_list is filled by the branch handlers. It is inserted only when it is present and
        // not empty.
        if (params.exists("queue_list")) {
            List<DataRow> queueList = params.getObject("queue_list", List.class);
            if (!queueList.isEmpty()) {
                masterDaoHelper.insertTable("bs_queue", queueList);
            }
        }
    }

    private void refreshQueueForNnyy(DataRow params, Map<String, List<DataRow>> mtrlVmStockMap) {
        refreshQueueForYnyy(params, mtrlVmStockMap);
    }

    private void refreshQueueForNnyn(DataRow params, Map<String, List<DataRow>> mtrlVmStockMap) {
        List<DataRow> dsChanges = params.getObject("ds_change", List.class);
        long mainCount = dsChanges.stream().map(changeRow -> changeRow.getString("main_code")).count();
        DataRow dsChange = DataRowImpl.create();
        dsChange.addAll(dsChanges.get(0));
        // For a complex material the copy carries the complex material and work order codes.
        // Otherwise main_code is blanked when there is more than one change row.
        if (isComplexMtrl(params)) {
            dsChange.setString("mtrl_code", getComplexMtrlCode(params));
            dsChange.setString("mo_code", getComplexMoCode(params));
        } else if (mainCount > 1) {
            dsChange.setString("main_code", "");
        }
        // Keeps duplicate main codes, one entry per change row.
        List<String> mainCodeList = dsChanges.stream().map(changeRow -> changeRow.getString("main_code")).collect(Collectors.toList());

        /* 存放 物料-规格-批次 的虚拟库数量及虚拟库数据 */
        DataRow vmQtyDataRow = CaseSensitiveDataRowImpl.create();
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
        BigDecimal nq = getMoMtrlTotalMnQtyByNotPoint(params, mainCodeList);   // NQ
        DataTable bsMnLpnDataTable = getMoMtrlBsMnLpnDataByNotPoint(params, mainCodeList);
        DataRow vmStockQtyUpdDataRow = CaseSensitiveDataRowImpl.create(); // 虚拟库更新数量
        if (bsMnLpnDataTable.isEmpty()) {
            logger.debug("无出库数据，退出。");
        } else {
            BigDecimal qs = getMtrlOutQty(params, "total_out_qty"); // QS 出库总数
            // Materials are reset only when more has been issued than the new demand. Otherwise
            // step seven still runs without a reset.
            if (NumberUtils.greater(qs, nq)) {
                BigDecimal vqs = totalVmQty;  // VQS 虚拟库总量
                // Example: QS=100, NQ=60, VQS=30 gives Q=10, so processing goes on. With VQS=40,
                // Q=0 and the method returns before anything is written.
                BigDecimal maxDiffQty = NumberUtils.subtract(NumberUtils.subtract(qs, nq), vqs);  // Q = QS-NQ-VQS
                if (NumberUtils.lessEqual(maxDiffQty, BigDecimal.ZERO)) {
                    logger.debug("步骤5：计算虚拟库总增量Q=QS-NQ-VQS：{}={}-{}-{}，如果Q<=0，直接退出，不需要处理任何数据。", maxDiffQty, qs, nq, vqs);
                    return;
                }
                // 存放 已重置过值的mtrl_code
                DataRow existsResetRow = CaseSensitiveDataRowImpl.create();
                for (DataRowImpl bsMnLpnRow : bsMnLpnDataTable.getRows()) {
                    String curMtrlCode = bsMnLpnRow.getString("mtrl_code");
                    // 每个物料只重置一次
                    if (existsResetRow.notExists(curMtrlCode)) {
                        resetMtrlTranTrxCodeAndSeq(params, curMtrlCode);
                        existsResetRow.setString(curMtrlCode, "y");
                        String firstTrxCode = getMtrlTrxCode(params, curMtrlCode, DataRowUtils.getStringOrDef(params, "org_code", ""));
                        setMtrlTranTrxCode(params, curMtrlCode, firstTrxCode);
                        setMtrlTranTrxSeq(params, curMtrlCode, 0L);
                    }
                }
            }
            calcQueueForNnynByStepSeven(params, vmStockQtyUpdDataRow, dsChange, bsMnLpnDataTable);
            // Step seven stores this table in params, so it must run before this read.
            DataTable cmbMnpoolDataTable = params.getObject("temp_cmb_table", DataTable.class);
            addBsVmStockAndVmMtrlTranListForYny(params, vmStockQtyUpdDataRow, dsChange, bsMnLpnDataTable, mtrlVmStockMap);
            
            addBsQueueAndCmbMnpoolListForYny(params, cmbMnpoolDataTable);
        }

    }

    /**
     * Step seven compares total issued (QS) with the new (NQ) and old (OQ) total demand, picks one
     * of three scenarios, then rebuilds the virtual-store update amounts from the adjusted mnpool
     * rows.
     */
    private void calcQueueForNnynByStepSeven(DataRow params, DataRow vmStockQtyUpdDataRow, DataRow dsChangeVm, DataTable bsMnLpnDataTable) {
        List<DataRow> dsChanges = params.getObject("ds_change", List.class);
        // 按工单累计 旧/新/变化 需求数量
        DataRow mnQtyRow = CaseSensitiveDataRowImpl.create();
        List<String> moCodeList = new ArrayList<>();
        List<String> mainCodeList = new ArrayList<>();
        DataRow moMainExistsRow = CaseSensitiveDataRowImpl.create();
        for (DataRow dsChange : dsChanges) {
            String key = getKey(dsChange, new String[] {"mo_code"}, "old");
            // Old, new and diff demand are summed per work order under separate key suffixes.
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
            // Records each work order plus main code pair seen, for the mnpool lookup below.
            moMainExistsRow.setString(getKey(dsChange, new String[] {"mo_code", "main_code"}), dsChange.getString("main_code"));
        }
        DataTable cmbMnpoolDataTable = getAllBsCmbMnpoolForNy(params, moMainExistsRow, mainCodeList);
        DataRow outQtyRow = CaseSensitiveDataRowImpl.create(); // 将bs_cmb_mnpool表中同一个工单下的bl_qtys值累加的数据存放在此DataRow中
        // Sums bl_qtys per work order.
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
        // Whatever the scenario left here is discarded. The amounts are rebuilt only from
        // new_vm_qty on the mnpool rows, and a missing value counts as zero.
        vmStockQtyUpdDataRow.clear();
        for (DataRowImpl cmbRow : cmbMnpoolDataTable.getRows()) {
            String vmStockQtyUpdKey = getKey(cmbRow, new String[] {"mtrl_code", "sku_code", "erp_lotno"});  // sku_code 为 规格代码
            BigDecimal curAllot = getNumberOrDefaultZero(cmbRow, "new_vm_qty");  // 此配货记录对应的物料-规格-批次 的虚拟库配货数量
            addQtyToRow(vmStockQtyUpdDataRow, vmStockQtyUpdKey, curAllot);  // 物料-规格-批次 的虚拟库数量累加
        }
        // The caller reads this table back to build the queue and mnpool records.
        params.setObject("temp_cmb_table", cmbMnpoolDataTable);
    }

}
