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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BsQueueCommonService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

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
        BigDecimal totalDiffQty = params.getNumeric("total_diff_qty");
        String curMtrlCode = dsChange.getString("mtrl_code");
        BigDecimal totalVmQty = BigDecimal.ZERO;
        if (mtrlVmStockMap.get(curMtrlCode) != null) {
            for (DataRow vmStockRow : mtrlVmStockMap.get(curMtrlCode)) {
                totalVmQty = NumberUtils.add(totalVmQty, vmStockRow.getNumeric("vm_qty"));
            }
        }
        // The comparison is logged, and the flag is set, only on the first call that shares these
        // params. is_vm_qty_gt_mn_qty is only ever set to "y" here, never cleared.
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
            String moMainMtrlKey = BsUtils.getKey(dsChange, new String[]{"mo_code", "main_code", "mtrl_code"});
            BigDecimal subAllotOutQty = BigDecimal.ZERO;
            for (DataRowImpl row : cmbMnpoolDataTable.getRows()) {
                String thisMoMainMtrlKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code"});
                if (moMainMtrlKey.equals(thisMoMainMtrlKey)) {
                    if (NumberUtils.greater(row.getNumeric("vm_qty"), BigDecimal.ZERO)) {
                        BigDecimal vmQty = row.getNumeric("vm_qty");
                        //比较总应需量和总在线量，确定出库量。
                        if (NumberUtils.greater(totalVmQty, totalDiffQty)) {
                            BigDecimal usedVmQty = getNumberOrDefaultZero(params, "used_vm_qty");
                            // used_vm_qty in params accumulates across rows and calls, so the cap
                            // shrinks over time. With total_diff_qty 10 and nothing used, the
                            // first row is capped at 10 and used_vm_qty becomes 10; every later
                            // row is then capped at 0.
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
                        // Reads the row after the updates above, so each matching row contributes
                        // its bl_qtys minus its vm_qty, taken after the virtual quantity has been
                        // moved to allot_back_qty.
                        subAllotOutQty = NumberUtils.add(subAllotOutQty, NumberUtils.subtract(row.getNumeric("bl_qtys"), row.getNumeric("vm_qty")));
                        logger.debug("汇总当前待退料数量：{}，总数：{}"
                                , NumberUtils.subtract(row.getNumeric("bl_qtys"), row.getNumeric("vm_qty"))
                                , subAllotOutQty);
                        addQtyToRow(params, "temp_total_back_qty", vmQty);
                    }
                }
            }
            //按物料循环进行一个主料多个物料时的退料量
            if (NumberUtils.greater(subAllotOutQty, BigDecimal.ZERO)) {
                for (DataRowImpl row : cmbMnpoolDataTable.getRows()) {
                    String thisMoMainMtrlKey = BsUtils.getKey(row, new String[]{"mo_code", "main_code", "mtrl_code"});
                    if (moMainMtrlKey.equals(thisMoMainMtrlKey)) {
                        if (NumberUtils.greater(row.getNumeric("bl_qtys"), BigDecimal.ZERO)) {
                            BigDecimal newTotalMnQty = getNumberOrDefaultZero(dsChange, "new_total_mn_qty");
                            // The limit is recomputed from what is still pending before each row.
                            // With subAllotOutQty 8 and new_total_mn_qty 5, 3 may be returned: a
                            // row with bl_qtys 2 takes 2, leaving 6, so the next row may take only
                            // 1.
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
                        BigDecimal mpOutQty = row.getNumeric("vm_qty").min(diffQty);
                        if (NumberUtils.greater(totalVmQty, totalDiffQty)) {
                            BigDecimal usedVmQty = getNumberOrDefaultZero(params, "used_vm_qty");
                            // Same running cap as in the return branch, shared through used_vm_qty
                            // in params.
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
                        // Outbound allocation lowers vm_qty and bl_oqty but leaves bl_qtys, unlike
                        // the return branch, which lowers all three.
                        addQtyToRow(row, "bl_oqty", mpOutQty.negate());
                        diffQty = NumberUtils.subtract(diffQty, mpOutQty);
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
                    // Every matching row visited while a difference is still outstanding is
                    // recorded, so step 4 adds to the last such row, whether or not it had virtual
                    // stock.
                    if (NumberUtils.greater(diffQty, BigDecimal.ZERO)) {
                        setLastRow(params, curMtrlCode, row);
                    }
                }
            }
            //步骤4：如果经过步骤3，此时Q还>0，则叠加到当前物料的最后一行
            if (NumberUtils.greater(diffQty, BigDecimal.ZERO)) {
                DataRow row = getLastRow(params, curMtrlCode);
                if (NumberUtils.greater(totalVmQty, totalDiffQty)) {
                    // When virtual stock exceeds demand, the whole remainder is added with no cap.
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
                    // When virtual stock does not exceed demand, the addition is capped by the
                    // pooled return quantity. With diffQty 5 and 3 pending, 3 is added and 0
                    // remain; with diffQty 2 and 3 pending, 2 is added and 1 remains.
                    BigDecimal mpOutQty = NumberUtils.min(diffQty, totalBackQty);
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
        // diffQty is only lowered by step 3, so the value returned is what step 3 could not take
        // from virtual stock, even after step 4 has added it to the last row. A negative input
        // comes back unchanged.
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
        // diffQty is never changed in this method. Every return gives back the value passed in;
        // only bs_vm_stock and the queued back records are written.
        logger.debug("主料：{}，物料：{}，差异数diff_qty：{}, 分配虚拟库start:"
                , dsChange.getString("main_code")
                , dsChange.getString("mtrl_code")
                , diffQty);
        //步骤1：获取主料下物料的总待领料数量NQ
        String curMtrlCode = dsChange.getString("mtrl_code");
        BigDecimal nq = getMoMtrlTotalMnQtyByIsPoint(params, dsChange);
        //步骤2：获取出库记录集，并取物料的出库数量QS
        DataTable bsMnLpnDataTable = getMoMtrlBsMnLpnDataByIsPoint(params, dsChange);
        // With no outbound data, nothing is written and diffQty is returned as passed.
        if (bsMnLpnDataTable.isEmpty()) {
            logger.debug("无出库数据，退出。");
        } else {
            // QS is the outbound quantity of the current material. NQ is the total still to be
            // picked for it.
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
                    resetMtrlTranTrxCodeAndSeq(params, curMtrlCode);
                    // The key holds the summed quantity only when a virtual stock row exists for
                    // this material, SKU and ERP lot. Without one, a new row is inserted with
                    // vm_type 1 and ref_code set to the work order.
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
                        addVmStockQueueForBack(params, dsChange, addRow, allotQty);
                        addVmStockMtrlTranDtoForBack(params, dsChange, addRow, allotQty);
                    } else {
                        key = getKey(bsMnLpnRow,
                                new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "obj");
                        DataRow vmStockRow = vmQtyDataRow.getObject(key, DataRow.class);
                        DataRow updRow = DataRowImpl.create();
                        updRow.setNumeric("vm_qty", NumberUtils.add(vmStockRow.getNumeric("vm_qty"), allotQty));
                        // The row's vm_stock_id and vm_qty, as loaded, are copied as old column
                        // values for the update.
                        BsUtils.setOldColumnCodeAndValueFromRow(updRow, vmStockRow, new String[]{"vm_stock_id", "vm_qty"});
                        masterDaoHelper.updateTable("bs_vm_stock", updRow);
                        // vmStockRow itself is not changed, so this logs the quantity before the
                        // addition.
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
                    // Stops as soon as the allowed total is used up. The remaining outbound rows
                    // are not examined.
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
        // A null list yields a row with vqs 0 and no per-key entries, so every key lookup by the
        // caller finds nothing.
        if (vmStockList == null) {
            result.setNumeric("vqs", vqs);
            return result;
        }
        for (DataRow row : vmStockList) {
            vqs = NumberUtils.add(vqs, row.getNumeric("vm_qty"));
            key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
            // Rows that share material, SKU and ERP lot are summed under one key, while the "obj"
            // key keeps only the last of them.
            addQtyToRow(result, key, row.getNumeric("vm_qty"));
            key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "obj");
            result.setObject(key, row);
        }
        result.setNumeric("vqs", vqs);
        return result;
    }
}
