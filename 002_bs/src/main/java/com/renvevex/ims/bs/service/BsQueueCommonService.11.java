package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Splits combined-order child-material quantities across SKU and ERP-lot rows, using only the
 * grouping keys built here.
 */
public class BsQueueCommonService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Runs in two passes. Changes with negative diff_qty release quantity into a pool keyed by
     * material, SKU and ERP lot. Changes with positive diff_qty can then draw only from that pool,
     * so the first pass must run first.
     */
    private void calcAllCmbMnpoolMtrlBlQtysData(DataRow params, List<DataRow> dsChanges, DataTable cmbMnpoolDataTable) {
        logger.debug("分配组合工单组合子物料总出库数， start。");
        DataRow moMtrlQtyRow = CaseSensitiveDataRowImpl.create();
        // Per mo_code+mtrl_code group: "over" is how much overissue dropped (old_bl_oqty -
        // bl_oqty), "out" is the old total issued, and "new_over" is the remaining overissue.
        cmbMnpoolDataTable.forEach(cmbRow -> {
            // 总超发数和总出库数
            String key = getKey(cmbRow, new String[]{"mo_code", "mtrl_code"}, "over");
            addQtyToRow(moMtrlQtyRow, key, NumberUtils.subtract(cmbRow.getNumeric("old_bl_oqty"), cmbRow.getNumeric("bl_oqty")));
            key = getKey(cmbRow, new String[]{"mo_code", "mtrl_code"}, "out");
            addQtyToRow(moMtrlQtyRow, key, cmbRow.getNumeric("old_bl_qtys"));
            key = getKey(cmbRow, new String[]{"mo_code", "mtrl_code"}, "new_over");
            addQtyToRow(moMtrlQtyRow, key, cmbRow.getNumeric("bl_oqty"));
        });

        // 先拿出来多余的SKU，扣出来
        for (DataRow dsChange : dsChanges) {
            // Zero and positive changes are skipped here and handled by the second pass.
            BigDecimal diffQty = dsChange.getNumeric("diff_qty");
            if (NumberUtils.greaterEqual(diffQty, BigDecimal.ZERO)) {
                continue;
            }

            // Created per change, so the cap in maxDiffQty is shared only by rows of this one
            // change.
            DataRow moMtrlAllotRow = CaseSensitiveDataRowImpl.create();
            String curKey = getKey(dsChange, new String[]{"mo_code", "mtrl_code"});
            cmbMnpoolDataTable.forEach(cmbRow -> {
                String compareKey = getKey(cmbRow, new String[]{"mo_code", "mtrl_code"});
                if (!StringUtils.equals(curKey, compareKey)) {
                    return;
                }

                String curNewTotalOverQtyKey = getKey(dsChange, new String[]{"mo_code", "mtrl_code"}, "new_over");
                BigDecimal curNewTotalOverQty = getNumberOrDefaultZero(moMtrlQtyRow, curNewTotalOverQtyKey);
                // Rows are left alone while the group still has overissue left.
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
                // Quantity to take back is -diffQty, plus the dropped overissue, minus this row's
                // remaining overissue. Example: diffQty -5, over 2, bl_oqty 0 gives 7.
                BigDecimal maxDiffQty = NumberUtils.subtract(NumberUtils.add(diffQty.negate(), newTotalOverQty), cmbRow.getNumeric("bl_oqty"));

                String subtractKey = getKey(cmbRow, new String[]{"mo_code", "mtrl_code"}, "subtract");
                // Take off what earlier rows of the same change already gave back, so the change
                // never returns more than maxDiffQty in total.
                if (moMtrlAllotRow.exists(subtractKey)) {
                    BigDecimal existsAllotQty = getNumberOrDefaultZero(moMtrlAllotRow, subtractKey);
                    maxDiffQty = NumberUtils.subtract(maxDiffQty, existsAllotQty);
                }

                if (NumberUtils.greater(maxDiffQty, BigDecimal.ZERO)) {
                    BigDecimal oldBlQtys = cmbRow.getNumeric("old_bl_qtys");
                    // 最大可分配数量超过当前这条SKU的新数量，则减少新数量
                    BigDecimal allotQty = maxDiffQty.min(oldBlQtys);
                    // bl_qtys is rebuilt from old_bl_qtys and is never taken below zero. Example:
                    // cap 7 over rows with old 4 and 10 gives allotments of 4 and then 3, so
                    // bl_qtys becomes 0 and 7.
                    BigDecimal newBlQtys = NumberUtils.subtract(oldBlQtys, allotQty);
                    cmbRow.setNumeric("bl_qtys", newBlQtys);
                    addQtyToRow(moMtrlAllotRow, subtractKey, allotQty);

                    // 同时增加分配剩余数量key：mtrl_code + sku_code + erp_lotno
                    String mtrlSkuBackQtyKey = getKey(cmbRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
                    // This pool key has no mo_code, so the quantity can go to any order with the
                    // same material, SKU and lot.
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
            // Zero and negative changes are skipped. Only lots released in the first pass have a
            // pool to draw from.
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
                // A missing key reads as zero, so the row keeps its old quantity.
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
                // Clamped to between 0 and the pool. Example: diffQty 6, over 1, pool 3 gives 3.
                // The pool is then reduced, so later rows of the same lot get only what remains.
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
     * Negative changes run before positive ones, and both share allotRow. Standard quantities
     * taken in the first loop reduce what the second loop can hand out. Changes with zero diff_qty
     * are never passed on.
     */
    private void calcAllCmbMnpoolMtrlVmAndOverData(DataRow params, List<DataRow> dsChanges, DataTable cmbMnpoolDataTable) {
        logger.debug("分配组合工单组合子物料虚拟库和超发数， start。");
        // Keyed by material+SKU+lot with a "vm" or "over" suffix, and holds the running amount
        // handed out across all changes.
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

    private void calcAllCmbMnpoolMtrlVmAndOverDataForOneDsChange(DataRow params, DataRow dsChange, DataTable cmbMnpoolDataTable,
            DataRow allotRow) {
        BigDecimal diffQty = dsChange.getNumeric("diff_qty");

        String curKey = getKey(dsChange, new String[]{"mo_code", "mtrl_code"});
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String compareKey = getKey(cmbRow, new String[]{"mo_code", "mtrl_code"});
            if (!StringUtils.equals(curKey, compareKey) ) {
                return;
            }

            BigDecimal totalVmQty = getStdDataQty(params, cmbRow, "vm");
            // Both the standard amount and the row's own virtual stock must be positive.
            if (NumberUtils.greater(totalVmQty, BigDecimal.ZERO) && NumberUtils.greater(cmbRow.getNumeric("vm_qty"), BigDecimal.ZERO)) {
                String allotKey = getKey(cmbRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "vm");
                BigDecimal existsAllotQty = getNumberOrDefaultZero(allotRow, allotKey);
                // Limited to the standard amount not yet handed out and to the row's vm_qty.
                // Example: total 5, already 2, vm_qty 4 gives 3.
                BigDecimal allotQty = NumberUtils.subtract(totalVmQty, existsAllotQty).min(cmbRow.getNumeric("vm_qty"));
                if (NumberUtils.greater(allotQty, BigDecimal.ZERO)) {
                    // The positive and negative branches make the same updates. When diffQty is
                    // zero, neither branch runs, but allotRow is still increased.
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

                    addQtyToRow(allotRow, allotKey, allotQty);
                    logger.debug("分配工单：{}，物料：{}，SKU：{}，erp_lotno:{}，虚拟库数量：{}",
                            cmbRow.getString("mo_code"), cmbRow.getString("mtrl_code"),
                            cmbRow.getString("sku_code"),
                            cmbRow.getString("erp_lotno"),
                            allotQty);
                }
            }

            // Runs after the virtual step, which may already have lowered bl_oqty. So the
            // overissue here is limited by what that step left.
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
     * Works out the standard usage for the material of the first change. dsChanges must not be
     * empty, because get(0) throws on an empty list. Only that material's changes are summed, so a
     * mix of increases and decreases nets out.
     */
    private void calcStdMtrlVmAndOverData(DataRow params, List<DataRow> dsChanges) {
        String stdMtrlCode = dsChanges.get(0).getString("mtrl_code");

        BigDecimal totalDiffQty = BigDecimal.ZERO;
        for (DataRow dsChange : dsChanges) {
            if (StringUtils.equals(stdMtrlCode, dsChange.getString("mtrl_code"))) {
                totalDiffQty = NumberUtils.add(totalDiffQty, dsChange.getNumeric("diff_qty"));
            }
        }

        // Rows with the same material+SKU+lot are merged into one new row. The list and the map
        // hold the same object, so sums added in the else branch show up in the list.
        DataRow cmbMnpoolExistsRow = CaseSensitiveDataRowImpl.create();
        List<DataRow> stdCmbMnpoolList = new ArrayList<>();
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
                    DataRow cmbRow = (DataRow) cmbMnpoolExistsRow.getObject(key, DataRow.class);
                    addQtyToRow(cmbRow, "bl_qtys", row.getNumeric("bl_qtys"));
                    addQtyToRow(cmbRow, "bl_oqty", row.getNumeric("bl_oqty"));
                    addQtyToRow(cmbRow, "vm_qty", row.getNumeric("vm_qty"));
                }
            }
        });

        logger.debug("分配物料：{} 做为标准，总diff_qty：{}， start。", stdMtrlCode, totalDiffQty);
        // Nothing is allotted unless the net change is positive. Virtual stock is used first, and
        // it also lowers bl_oqty.
        if (NumberUtils.greater(totalDiffQty, BigDecimal.ZERO)) {
            for (DataRow cmbRow : stdCmbMnpoolList) {
                if (NumberUtils.greater(cmbRow.getNumeric("vm_qty"), BigDecimal.ZERO)) { // 虚拟库存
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

        // Overissue covers only what virtual stock left. Example: net 10 with lot vm 4/3 takes 7.
        // A lot whose bl_oqty was 6 drops to 2 after its vm is used, so it can give 2 more,
        // leaving 1.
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
}
