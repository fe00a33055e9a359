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
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BsQueueCommonService extends BaseService {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * The result is cached in params under cmb_mnpool_table. Later calls return that table as is
     * and ignore the mainCodeList and moMainExistsRow they pass.
     */
    private DataTable getAllBsCmbMnpoolForNy(DataRow params, DataRow moMainExistsRow, List<String> mainCodeList) {
        if (params.exists("cmb_mnpool_table")) {
            return (DataTable) params.getObject("cmb_mnpool_table", DataTable.class);
        }
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        // A missing complex_mo_code binds as an empty string, not null.
        checkParams.setString("complex_mo_code", DataRowUtils.getStringOrDef(params, "complex_mo_code", ""));
        checkParams.setObject("main_code_list", mainCodeList);
        StringBuilder query = new StringBuilder();
        query.append("with temp_mo as (\n");
        query.append("select org_code ,mo_code from bs_mo where is_complex_mo = 'n' and complex_mo_code=:complex_mo_code and org_code =:org_code \n");
        query.append(")\n");
        query.append("select a.global_id,a.org_code,a.ref_code,a.cmb_mnpool_id,a.mtrl_code,a.main_code,a.erp_lotno,a.sku_code,a.bl_qtys,a.bl_oqty,a.vm_qty\n");
        query.append("from bs_cmb_mnpool a\n");
        query.append("inner join temp_mo on  a.ref_code=temp_mo.mo_code and temp_mo.org_code=a.org_code\n");
        query.append("where temp_mo.org_code =:org_code\n");
        query.append("and a.main_code in (:main_code_list)\n");
        query.append("order by a.ref_code");

        DataTable dataTable = this.masterDaoHelper.select(query.toString(), checkParams);
        // mo_code is copied from ref_code before the key is built, because the key reads mo_code.
        // Only rows whose mo_code and main_code key has a non-empty entry in moMainExistsRow are
        // kept. The old_* columns keep the quantities as read.
        List<DataRowImpl> newList = (List) dataTable.stream().filter(row -> {
            // 旧数据
            row.setNumeric("old_bl_qtys", row.getNumeric("bl_qtys"));
            row.setNumeric("old_bl_oqty", row.getNumeric("bl_oqty"));
            row.setNumeric("old_vm_qty", row.getNumeric("vm_qty"));
            // 赋值
            row.setString("mn_code", row.getString("ref_code"));
            row.setString("mo_code", row.getString("ref_code"));
            return moMainExistsRow.existsAndNotEmpty(
                    this.getKey(row, new String[]{"mo_code", "main_code"}));
        }).collect(Collectors.toList());
        // The same table object is refilled with only the kept rows, so the cached table holds
        // filtered rows.
        dataTable.clearRows();
        dataTable.addRows(newList);
        params.setObject("cmb_mnpool_table", dataTable);
        return dataTable;
    }

    private void refreshQueueForNyyy(DataRow params, Map<String, List<DataRow>> mtrlVmStockMap) {
        this.refreshQueueForYyyy(params, mtrlVmStockMap);
    }

    /**
     * Allocates diffQty across virtual stock, material by material in mtrlCodeList order, then row
     * by row in the order the stock query returned. Each row gives min(vm_qty, remaining). With 10
     * needed and rows of 6 and 8, the first row gives 6 and the second gives 4. Rows at zero or
     * below are skipped. The returned remainder is what stock could not cover.
     */
    private BigDecimal refreshQueueForNyn(DataRow params, DataRow dsChange, Map<String, List<DataRow>> mtrlVmStockMap, BigDecimal diffQty, List<String> mtrlCodeList) {
        logger.debug("总差异数diff_qty：{}, 分配虚拟库start:", diffQty);
        for (String curMtrlCode : mtrlCodeList) {
            logger.debug("主料：{}，物料：{}，剩余可已分配差异数：{}", dsChange.getString("main_code"), curMtrlCode, diffQty);
            // Checked before each material, so once an inner loop settles the difference, no
            // further material is visited.
            if (NumberUtils.equal(diffQty, BigDecimal.ZERO)) {
                break;
            }
            if (mtrlVmStockMap.get(curMtrlCode) != null) {
                for (DataRow vmStockRow : mtrlVmStockMap.get(curMtrlCode)) {
                    if (NumberUtils.greater(vmStockRow.getNumeric("vm_qty"), BigDecimal.ZERO)) {
                        BigDecimal allotQty = vmStockRow.getNumeric("vm_qty").min(diffQty);
                        // The material's trx code and sequence are reset before this allotment's
                        // queue row and transaction row are added.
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
     * Maps ref_code, mtrl_code, erp_lotno, sku_code to vm_store_code; when keys repeat, the last
     * row wins. vm_store_default becomes the first stock row's store. If the table is empty and no
     * default was given, the MO's store is used.
     */
    private void setVmStockStoreCode(DataRow params, DataTable vmStockTable) {
        DataRow vmStoreCodeRow = CaseSensitiveDataRowImpl.create();
        vmStockTable.forEach(row -> {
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

    private String getVmStoreCode(DataRow params) {
        return params.getString("vm_store_code");
    }

    /**
     * The key uses the same four columns in the same order as setVmStockStoreCode. A complex
     * material code replaces mtrl_code, and for a complex MO the MO code replaces ref_code. A key
     * not in the map falls back to vm_store_default. With no map at all, params vm_store_code is
     * used.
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
            DataRow vmStoreCodeRow = (DataRow) params.getObject("vm_store_row", DataRow.class);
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
        // Filled only when absent or empty; a value supplied by the caller is kept.
        if (params.notExistsOrIsEmpty("opt_src_type")) {
            params.setObject("opt_src_type", 41);
        }
        if (this.hasComplexMtrlCode(params)) {
            DataTable complexMtrlTable = this.getComplexTable(params);
            DataRow boardDataRow = CaseSensitiveDataRowImpl.create();
            complexMtrlTable.forEach(row -> boardDataRow.setNumeric(row.getString("mtrl_code"), row.getNumeric("board_qty")));
            params.setObject("board_data_row", boardDataRow);
        }
    }

    private BigDecimal getBoardQty(DataRow params, String mtrlCode) {
        DataRow boardDataRow = (DataRow) params.getObject("board_data_row", DataRow.class);
        // A material with no board entry counts as one board.
        return DataRowUtils.getNumericOrDef(boardDataRow, mtrlCode, BigDecimal.ONE);
    }

    private DataTable selectAllVmStockData(DataRow params, List<String> mtrlCodeList) {
        DataRow checkParams = DataRowImpl.create();
        checkParams.setString("org_code", params.getString("org_code"));
        checkParams.setString("mo_code", params.getString("mo_code"));
        checkParams.setObject("mtrl_code_list", mtrlCodeList);
        StringBuilder query = new StringBuilder();
        query.append("select a.global_id,a.org_code ,a.ref_code,a.vm_stock_id ,a.vm_store_code,a.mtrl_code,a.erp_lotno,a.sku_code,a.vm_qty,a.vm_type\n");
        query.append("from bs_vm_stock a\n");
        query.append("where a.org_code =:org_code and a.ref_code=:mo_code and a.mtrl_code in (:mtrl_code_list)\n");
        // Descending vm_qty order matters: groupingBy keeps this order in each material's list, so
        // allocation draws the largest stock first.
        query.append("order by a.ref_code,a.mtrl_code,a.vm_qty desc\n");
        return this.masterDaoHelper.select(query.toString(), checkParams);
    }

    private boolean isComplexMo(DataRow params) {
        // Only a lowercase "y" marks a complex MO.
        return "y".equals(params.getString("is_complex_mo"));
    }

    private void refreshQueueByIsPoint(DataRow params, List<String> mtrlCodeList) {
        BigDecimal totalDiffQty = params.getNumeric("total_diff_qty");
        if (!this.isComplexMo(params)) {
            // 是否清空 main_code
            List<DataRow> dsChanges = (List) params.getObject("ds_change", List.class);
            // Counts distinct main codes across all changes; when there is more than one, the
            // merged change carries an empty main_code. ds_change must hold at least one row,
            // since the first row is copied. Copying leaves the original first row unchanged.
            long mainCount = dsChanges.stream().map(row -> row.getString("main_code")).distinct().count();
            DataRow dsChange = DataRowImpl.create();
            dsChange.addAll(dsChanges.get(0));
            if (mainCount > 1) {
                dsChange.setString("main_code", "");
            }
            //所有的当前工单的虚拟库库存
            DataTable vmStockTable = this.selectAllVmStockData(params, mtrlCodeList);
            this.setVmStockStoreCode(params, vmStockTable);
            Map<String, List<DataRow>> mtrlVmStockMap = (Map) vmStockTable.stream().collect(Collectors.groupingBy(row -> row.getString("mtrl_code")));
            // A total difference of zero matches neither branch, so no queue is refreshed, but
            // queue_list is still inserted below.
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
        // Queue rows gathered by the branches above are inserted in one batch at the end. An empty
        // list skips the insert.
        if (params.exists("queue_list")) {
            List<DataRow> queueList = (List) params.getObject("queue_list", List.class);
            if (!queueList.isEmpty()) {
                this.masterDaoHelper.insertTable("bs_queue", queueList);
            }
        }
    }

    private void refreshQueueForYnyy(DataRow params, Map<String, List<DataRow>> mtrlVmStockMap) {
        this.refreshQueueForYnyn(params, mtrlVmStockMap);
    }

    private void refreshQueueForYnyn(DataRow params, Map<String, List<DataRow>> mtrlVmStockMap) {
        // 拿出对应的数量的物料以及批次，然后把多出来的物料划入至 虚拟库存。
        List<DataRow> dsChanges = (List) params.getObject("ds_change", List.class);
        // 是否清空 main_code
        long mainCount = dsChanges.stream().map(row -> row.getString("main_code")).distinct().count();
        DataRow dsChange = DataRowImpl.create();
        dsChange.addAll(dsChanges.get(0));
        // A complex material switches the change to the complex material and MO codes. main_code
        // is blanked only for a non-complex material.
        if (this.isComplexMtrl(params)) {
            dsChange.setString("mtrl_code", this.getComplexMtrlCode(params));
            dsChange.setString("mo_code", this.getComplexMoCode(params));
        } else {
            if (mainCount > 1) {
                dsChange.setString("main_code", "");
            }
        }
        // Read after the complex swap, so the stock lookup uses the complex code.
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
                if (NumberUtils.lessEqual(maxDiffQty, BigDecimal.ZERO)) {
                    logger.debug("步骤5：计算虚拟库总增量Q=QS-NQ-VQS：{}={}-{}-{}，如果Q<=0，直接退出，不需要处理任何数据。"
                            , maxDiffQty, qs, nq, vqs);
                    return;
                }
                this.resetMtrlTranTrxCodeAndSeq(params, curMtrlCode);
                // trx_code
                String firstTrxCode = this.getMtrlTrxCode(params, curMtrlCode, DataRowUtils.getStringOrDef(params, "org_code", ""));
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
            // Read only after step seven has run.
            DataTable cmbMnpoolDataTable = (DataTable) params.getObject("temp_cmb_table", DataTable.class);
            // 新增、更新 虚拟库存
            this.addBsVmStockAndVmMtrlTranListForYny(params, vmStockQtyUpdDataRow, dsChange, bsMnLpnDataTable, mtrlVmStockMap);
            this.addBsQueueAndCmbMnpoolListForYny(params, cmbMnpoolDataTable);
        }
    }

    private void addBsVmStockAndVmMtrlTranListForYny(DataRow params, DataRow vmStockQtyUpdDataRow,
                                                     DataRow dsChange,
                                                     DataTable bsMnLpnDataTable,
                                                     Map<String, List<DataRow>> mtrlVmStockMap) {
        String curMtrlCode = dsChange.getString("mtrl_code");
        // The trx code is reset and fetched again here, separately from the one set at the Q gate.
        this.resetMtrlTranTrxCodeAndSeq(params, curMtrlCode);
        // trx_code
        String firstTrxCode = this.getMtrlTrxCode(params, curMtrlCode, DataRowUtils.getStringOrDef(params, "org_code", ""));
        params.setString("first_trx_code", firstTrxCode);
        this.setMtrlTranTrxCode(params, curMtrlCode, firstTrxCode);
        Long mtrlTranSeq = 0L;
        // Each outbound row takes the next sequence number (0, 1, 2 and so on) before the
        // zero-quantity check, so a skipped row still uses up its number.
        for (DataRowImpl bsMnLpnRow : bsMnLpnDataTable.getRows()) {
            Long curSeq = mtrlTranSeq;
            mtrlTranSeq = mtrlTranSeq + 1;
            this.setMtrlTranTrxSeq(params, curMtrlCode, curSeq);

            // This key is mtrl_code, sku_code, erp_lotno in that order. The allotment row and the
            // VQS row are both looked up by it.
            String key = this.getKey(bsMnLpnRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
            BigDecimal allotQty = this.getNumberOrDefaultZero(vmStockQtyUpdDataRow, key);
            if (NumberUtils.lessEqual(allotQty, BigDecimal.ZERO)) {
                continue;
            }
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
                DataRow vmStockRow = (DataRow) vmQtyDataRow.getObject(key, DataRow.class);

                DataRow updRow = DataRowImpl.create();
                // New stock is the read quantity plus the allotment, e.g. 6 + 4 = 10. The stock id
                // and the read vm_qty are passed as old values.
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
     * Only columns whose new_* value is present and differs from the read value are written, each
     * with its read value as the old value. For example, bl_qtys 5 with new_bl_qtys 5 writes
     * nothing. With no changed column the update is skipped, but a queue entry is still added for
     * every row.
     */
    private void addBsQueueAndCmbMnpoolListForYny(DataRow params, DataTable cmbMnpoolDataTable) {
        cmbMnpoolDataTable.forEach(row -> {
            // 更新 bs_cmb_mnpool 中的 bl_qty
            DataRow updRow = CaseSensitiveDataRowImpl.create();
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
            if (!updRow.isEmpty()) {
                BsUtils.setOldColumnCodeAndValueFromRow(updRow, row, new String[]{"cmb_mnpool_id"});
                this.masterDaoHelper.updateTable("bs_cmb_mnpool", updRow);
            }
            this.addCmbMnpoolQueueOneForYny(params, row);
        });
    }

}
