package com.renvevex.ims.bs.service;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BsQueueCommonService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Runs three passes over the same rows, in row order, and writes results back into each row.
     * Pass 1 (returns) fills the per-material return totals that cap pass 2, and the per-order
     * stock totals that pass 3 reads, so the passes cannot be reordered. A mo_code has one diff,
     * so it is flagged for returns or for preparation, never both.
     */
    private void calcQueueForNnynByStepSevenOfThree(final DataRow params, final DataRow vmStockQtyUpdDataRow,
            final DataTable cmbMnpoolDataTable, final DataRow outQtyRow, final DataRow mnQtyRow) {

        // 按原需求与新需求的差，分配退料、备料、超发及虚拟库数量

        final DataRow backQtyRow = CaseSensitiveDataRowImpl.create();// 待退回出库仓的数量
        // Several rows can share a mo_code. These markers keep per-order work to once per mo_code.
        final DataRow backExistsRow = CaseSensitiveDataRowImpl.create();
        final DataRow mpQtyRow = CaseSensitiveDataRowImpl.create();// 待备料出库的数量
        final DataRow mpExistsRow = CaseSensitiveDataRowImpl.create();

        cmbMnpoolDataTable.forEach(cmbRow -> {

            // 相差数量
            String key = getKey(cmbRow, new String[] {"mo_code"}, "diff");
            BigDecimal diffQty = getNumberOrDefaultZero(mnQtyRow, key);

            key = getKey(cmbRow, new String[] {"mo_code"});

            // < 0 时，待分配退到出库仓
            if (NumberUtils.less(diffQty, BigDecimal.ZERO)) {
                // 这里直接把满足这个条件的数量都给到 该行的 出库仓 可以接收的退料量，在后面逻辑中 再判断 实际可接收退料的量
                String backQtyKey = getKey(cmbRow, new String[] {"mo_code"}, "over");
                // Added for every row of the order, so the "over" amount is the sum of bl_oqty
                // across those rows.
                addQtyToRow(backQtyRow, backQtyKey, getNumberOrDefaultZero(cmbRow, "bl_oqty"));

                if (backExistsRow.notExists(key)) {
                    logger.debug("子工单：{}，原需求数-新需求数= {}<0，待分配退到出库仓", cmbRow.getString("mo_code"), diffQty);
                    // 对于 有 退料的 子工单行，用 是否存在 退料标记。
                    backExistsRow.setString(key, "y");
                }
            }

            // > 0 時，表示 可以向出庫仓請求申領備料。
            if (NumberUtils.greater(diffQty, BigDecimal.ZERO) && mpExistsRow.notExists(key)) {
                // Added once per mo_code. For example, outQty 30 and new demand 50 give 30-50=-20,
                // negated to 20 to prepare.
                logger.debug("子工单：{}，原需求数-新需求数= {}>0，待分配备料出库", cmbRow.getString("mo_code"), diffQty);
                // 按新需求数与出库数之差分配备料数量。
                BigDecimal outQty = getNumberOrDefaultZero(outQtyRow, key);
                BigDecimal oldMnQty = getNumberOrDefaultZero(mnQtyRow, getKey(cmbRow, new String[] {"mo_code"}, "new"));
                BigDecimal substractQty = NumberUtils.subtract(outQty, oldMnQty);
                // "mp_qty_key" is the total across all orders, and the mo_code key is the
                // per-order share.
                addQtyToRow(mpQtyRow, "mp_qty_key", substractQty.negate());
                addQtyToRow(mpQtyRow, key, substractQty.negate());

                // 对于 有 备料 的 子工单行，用 是否存在 备料标记。
                mpExistsRow.setString(key, "y");
            }
        });

        // Allocation totals are kept under several keys: "mp_qty_key" for the grand total,
        // "<mo>mp" and "<mo>over" per order, and "<mtrl>back"/"<mtrl>mp" per material.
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

                    // A remainder of exactly zero still gets here. The row then records
                    // new_bl_qtys equal to bl_qtys, so pass 3 sums cover every flagged row.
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
                    // For example, old demand 100, new demand 60 and over 30 leave 100-60-30=10
                    // returnable for the order.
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
                    // This is the same key the remaining amount was read from, so later rows see
                    // less left.
                    addQtyToRow(backAllotQtyRow, backQtyKey, curAllotQty);
                    // This per-material return total is the ceiling for preparation in pass 2.
                    addQtyToRow(backAllotQtyRow, getKey(cmbRow, new String[] {"mtrl_code"}, "back"), curAllotQty);

                    logger.debug("本次分配退料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(substractQty, curAllotQty));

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
                // The whole vm_qty is moved before the remainder check, so it happens even when
                // nothing is left to prepare.
                if (NumberUtils.greater(curVmQty, BigDecimal.ZERO)) {
                    cmbRow.setNumeric("new_bl_oqty", NumberUtils.subtract(cmbRow.getNumeric("bl_oqty"), curVmQty));
                    cmbRow.setNumeric("new_vm_qty", NumberUtils.subtract(cmbRow.getNumeric("vm_qty"), curVmQty));
                    cmbRow.setNumeric("vm_store_mp_to_mo_qty", curVmQty);
                    logger.debug("本次扣减虚拟库数量：{}", curVmQty);
                }

                // This test is strict, unlike the pass 1 test, so a zero remainder writes no
                // fields.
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

                    BigDecimal allotMaxMtrlMpQty = NumberUtils.subtract(maxMtrlMpQty, allotMtrlMpQty);

                    // Preparation takes the smallest of what the order still needs, what is left
                    // overall, and what returns freed for this material. For example, need 20,
                    // left 15, freed 8 gives 8.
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

            // Pass 3 uses the stock totals left after returns, collected in pass 1.
            String key = getKey(cmbRow, new String[] {"mo_code"});
            if (backExistsRow.existsAndNotEmpty(key)) {

                // 退料后库存汇总数
                BigDecimal newBlQtys = getNumberOrDefaultZero(newBlQtyRow, key);

                // 待退回出库仓数量
                String backOverQtyKey = getKey(cmbRow, new String[] {"mo_code"}, "over");
                BigDecimal backOverQty = getNumberOrDefaultZero(backQtyRow, backOverQtyKey);

                key = getKey(cmbRow, new String[] {"mo_code"}, "new");
                BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);

                // Stock above what goes back plus the new demand, floored at zero. For example,
                // 120-(30+60)=30.
                BigDecimal maxAllotOverQty = NumberUtils.subtract(newBlQtys, NumberUtils.add(backOverQty, newMnQty)).max(BigDecimal.ZERO);

                // This key is read from backAllotQtyRow, so it is kept apart from the pass 1
                // "<mo>mp" total and from the same-named backQtyRow entry.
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
                    // new_bl_qtys here is the value written in pass 1.
                    BigDecimal curBlOqty = cmbRow.getNumeric("bl_oqty");
                    // 最大允许量： 新库存量 减去 bl_oqty
                    BigDecimal maxAllotQty = NumberUtils.subtract(curNewBlQtys, curBlOqty);

                    // 本次分配超发和虚拟库数量
                    BigDecimal curAllotVmQty = maxAllotQty.min(substractQty).max(BigDecimal.ZERO);

                    // 更新已分配的数量
                    addQtyToRow(backAllotQtyRow, moMainMtrlMpKey, curAllotVmQty);

                    logger.debug("本次分配超发和虚拟库数量：{},剩余：{}", curAllotVmQty, NumberUtils.subtract(substractQty, curAllotVmQty));

                    // A zero amount leaves new_bl_oqty, new_vm_qty and back_to_vm_store_qty unset
                    // on the row.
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

}
