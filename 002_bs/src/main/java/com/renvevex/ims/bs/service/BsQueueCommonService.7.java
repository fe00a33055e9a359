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
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BsQueueCommonService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * This adds up to four queue entries for one pool row, in the order back, vm_back, out,
     * vm_out. A quantity not greater than zero adds no entry.
     */
    private void addCmbMnpoolQueueOneForYny(DataRow params, DataRowImpl cmbMnpoolRow) {
        String curMtrlCode = cmbMnpoolRow.getString("mtrl_code");
        String curOrgCode = params.getString("org_code");
        // first_trx_code is applied once, to the material of the first row handled. It is then
        // removed from params so later calls with the same params skip it.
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
     * ds_change must be a non-empty list, and its first entry's mtrl_code is the child material
     * whose board qty scales the totals. Exactly one scenario branch runs, since qs <= nq, nq < qs
     * <= oq and qs > oq cover every ordering. The adjusted table is left in params under
     * temp_cmb_table.
     */
    private void calcQueueForYnyyByStepSeven(DataRow params, DataRow vmStockQtyUpdDataRow, DataRow dsChangeVm, DataTable bsMnLpnDataTable) {
        List<DataRow> dsChanges = (List) params.getObject("ds_change", List.class);
        String complexMtrlCode = getComplexMtrlCode(params);
        String childMtrlCode = dsChanges.get(0).getString("mtrl_code");
        // 1、获取组合物料下所有bs_cmb_mnpool
        DataTable cmbMnpoolDataTable = getAllBsCmbMnpool(params, complexMtrlCode);
        // 出库总数
        DataRow outQtyRow = CaseSensitiveDataRowImpl.create();
        cmbMnpoolDataTable.forEach(row -> {
            String key = getKey(row, new String[] {
                "mo_code", "main_code", "mtrl_code"
            });
            addQtyToRow(outQtyRow, key, row.getNumeric("bl_qtys"));
        });
        // 按工单+主料+物料汇总的需求数量
        DataRow mnQtyRow = CaseSensitiveDataRowImpl.create();
        // This holds diff totals per material, and only the child material's entry feeds oq.
        DataRow mtrlDiffQtyRow = CaseSensitiveDataRowImpl.create();
        for (DataRow dsChange : dsChanges) {
            String key = getKey(dsChange, new String[] {
                "mo_code", "main_code", "mtrl_code"
            });
            // The new quantity is stored twice, unprefixed and under "new", and both are summed
            // across duplicate mo/main/mtrl keys.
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
        // Both totals are scaled by the child's board qty so they compare in child units; 10
        // complex units at board qty 4 give 40. oq is then nq minus the child's diff, so nq 40
        // with diff 8 gives oq 32.
        qs = NumberUtils.multiply(qs, this.getBoardQty(params, childMtrlCode));
        // 总新需求
        BigDecimal nq = params.getNumeric("nq");
        nq = NumberUtils.multiply(nq, this.getBoardQty(params, childMtrlCode));
        // 总老需求
        BigDecimal oq = NumberUtils.subtract(nq, getNumberOrDefaultZero(mtrlDiffQtyRow, childMtrlCode));
        // 出库总数<=总新需求
        if (NumberUtils.lessEqual(qs, nq)) {
            List<DataRowImpl> orderList = cmbMnpoolDataTable.stream().sorted(
                Comparator.comparing((DataRowImpl row) -> row.getString("mo_code"))
                    .thenComparing(row -> row.getString("mtrl_code"))
                    .thenComparing(row -> row.getString("sku_code"))
                    .thenComparing(row -> row.getString("erp_lotno"))).collect(Collectors.toList());
            // Rows are replaced in sorted order because the scenario helpers walk the table in
            // sequence.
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
            // Sorting vm_qty descending within mo/mtrl puts the rows already holding the most
            // virtual stock first in each group.
            cmbMnpoolDataTable.clearRows();
            cmbMnpoolDataTable.addRows(orderList);

            this.calcQueueForYnyyByStepSevenOfSix(params, vmStockQtyUpdDataRow, cmbMnpoolDataTable, outQtyRow, mnQtyRow);
        }

        // 按组合物料+SKU+ERP批次汇总子物料的新虚拟库数量
        vmStockQtyUpdDataRow.clear();
        // The clear above discards the per-sku keys written by the scenario helpers. Only child
        // material rows are summed, keyed by the complex material with sku and lot.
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
     * The table must be non-empty and already sorted, and the material of its first row becomes
     * the standard. This clears vmStockQtyUpdDataRow and fills it with total_diff_qty, a
     * temp_mtrl-prefixed sku/lot key holding the standard quantity, and a plain sku/lot key
     * holding that quantity per board.
     */
    private void calcStdMtrlVmAndOverDataForYnyyByStepSevenOfSix(DataRow params, DataRow vmStockQtyUpdDataRow, DataTable cmbMnpoolDataTable,
        DataRow mnQtyRow) {
        vmStockQtyUpdDataRow.clear();
        String stdMtrlCode = cmbMnpoolDataTable.get(0).getString("mtrl_code");
        // One row serves two key kinds. mtrl/sku/lot keys map to a merged row, and mo/main/mtrl
        // keys map to "y" so each demand group's old minus new is added only once.
        DataRow cmbMnpoolExistsRow = CaseSensitiveDataRowImpl.create();
        List<DataRow> stdCmbMnpoolList = new ArrayList<>();
        cmbMnpoolDataTable.forEach(row -> {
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
                    DataRow cmbRow = (DataRow)cmbMnpoolExistsRow.getObject(key, DataRow.class);
                    addQtyToRow(cmbRow, "bl_qtys", row.getNumeric("bl_qtys"));
                    addQtyToRow(cmbRow, "bl_oqty", row.getNumeric("bl_oqty"));
                    addQtyToRow(cmbRow, "vm_qty", row.getNumeric("vm_qty"));
                }

                key = getKey(row, new String[] {
                    "mo_code", "main_code", "mtrl_code"
                });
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
        // Merged rows with the largest vm_qty are allocated first.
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
            // A merged row can take at most bl_qtys minus bl_oqty, so rows with no headroom are
            // skipped.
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
                // Dividing by the standard's board qty gives a per-board figure, which the caller
                // multiplies by each material's own board qty. For example, 12 at board qty 4
                // stores 3.
                addQtyToRow(vmStockQtyUpdDataRow, skuErpLotnoKey, NumberUtils.divide(allotVmQty, boardQty));
                // Allocation stops once the increase is fully handed out. Any amount still left
                // after the last row stays unassigned.
                if (NumberUtils.equal(totalDiffQty, BigDecimal.ZERO)) {
                    // 本次虚拟库分配完成，直接跳出
                    break;
                }
            }
        }
        logger.debug("分配物料：{} 做为标准，end。", stdMtrlCode);
    }

    /**
     * This relies on the table order set by the caller. Only the last row seen for each
     * mo/main/mtrl group can receive a top-up issue.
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
            // Later rows overwrite earlier ones, so after the loop each group key points at that
            // group's final row.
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
            // The cap for this material, sku and lot is the per-board share times this material's
            // board qty, minus what earlier rows already took. For example, share 3 at board qty 2
            // gives 6, and rows with headroom 4 and 5 get 4 and then 2.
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
            // When the result is zero or negative, the row's virtual fields are left unset and
            // new_vm_qty stays absent.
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
            BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, newMnQtykey);
            String notOverMoMtrlKey = this.getKey(cmbRow, new String[] {
                "mo_code", "main_code", "mtrl_code"
            }, "not_over");
            // mpQtyRow accumulates each row's return quantity per mo/main/mtrl group under the
            // not_over key. Later rows of the same group subtract that running total from the new
            // demand before deciding what they must keep.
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
                // For example, new demand 30, bl_qtys 50 and new_bl_oqty 10 give 40 available, so
                // 10 goes back to store and new_bl_qtys becomes 40.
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
                // This is reached only when nothing is returned on the group's last row and it
                // holds less than the remaining demand. For example, a demand of 30 with 25
                // available issues 5 more.
                BigDecimal mpQty = NumberUtils.subtract(subNotOverMoMtrlQty, curMaxNotOverMoMtrlQty);
                cmbRow.setNumeric("out_store_mp_to_mo_qty", mpQty);
                cmbRow.setNumeric("new_bl_qtys", NumberUtils.add(oldBlQtys, mpQty));
                logger.debug("分配备料出库数：{}", mpQty);
            }
            addQtyToRow(mpQtyRow, notOverMoMtrlKey, backQty);
        });
        logger.debug("----分配子物料虚拟库数量和备料、退料数 end-----");
    }

}
