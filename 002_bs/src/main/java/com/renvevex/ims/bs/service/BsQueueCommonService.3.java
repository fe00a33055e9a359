package com.renvevex.ims.bs.service;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the NNYN step-seven allocation passes. All running totals live in case-sensitive DataRow
 * maps keyed by getKey strings. One map can therefore carry both a per-order and a per-material
 * total, as long as the keys differ.
 */
public class BsQueueCommonService extends BaseService {


    private final Logger logger = LoggerFactory.getLogger(getClass());

    /* ------------------------------------待分配子工单(退仓库)-------------------------------------- */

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
        // Q is the cumulative out quantity minus the new need, per order. Orders with Q>0 give
        // stock back and orders with Q<0 take it. Step 1 caps the give-back per material by row
        // balances. Step 2 hands that pool to taking orders. Step 3 gives back only what was
        // taken. Step 4 splits what is left between need and the virtual store. Example with one
        // material M: order A has out 10 and need 6 (Q=4); order B has out 2 and need 5 (Q=-3).
        // A's rows with bl_qtys 3 and 5 form a pool of 3+1=4. B takes min(4, 5-2)=3. A then gives
        // back 3 from its first row and 0 from its second.
        DataRow backQtyRow = CaseSensitiveDataRowImpl.create(); // 按工单汇总的退仓数
        DataRow backExistsRow = CaseSensitiveDataRowImpl.create(); // Q>0
        DataRow mpQtyRow = CaseSensitiveDataRowImpl.create(); // 按工单汇总的备料数
        DataRow mpExistsRow = CaseSensitiveDataRowImpl.create(); // Q<0
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String key = getKey(cmbRow, new String[]{"mo_code"});
            // 根据“工单号”判断该工单是否分配过退仓
            BigDecimal substractQty = NumberUtils.subtract(getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, getKey(cmbRow, new String[]{"mo_code"}, "new")));
            // The exists flag makes each order count once; otherwise every row sharing an mo_code
            // would add Q again.
            if (NumberUtils.greater(substractQty, BigDecimal.ZERO) && backExistsRow.notExists(key)) {
                // 退仓
                logger.debug("子工单：{}，出库总数({})-新需求数({})= {}>0，退到出库仓", cmbRow.getString("mo_code"), getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, getKey(cmbRow, new String[]{"mo_code"}, "new")), substractQty);
                String backQtyKey = getKey(cmbRow, new String[]{"mo_code"});
                addQtyToRow(backQtyRow, backQtyKey,
                        substractQty);
                backExistsRow.setString(key, "y");
            }
            // An order lands in only one branch, since Q is the same for all its rows. Q=0 lands
            // in neither and is only touched by step 4.
            if (NumberUtils.less(substractQty, BigDecimal.ZERO) && mpExistsRow.notExists(key)) {
                // 备料
                logger.debug("子工单：{}，出库总数({})-新需求数({})= {}<0，备料出库", cmbRow.getString("mo_code"), getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, getKey(cmbRow, new String[]{"mo_code"}, "new")), substractQty);
                String mpQtyKey = getKey(cmbRow, new String[]{"mo_code"});
                addQtyToRow(mpQtyRow, mpQtyKey,
                        substractQty.negate());
                mpExistsRow.setString(key, "y");
            }
        });
        // Without a giving order nothing is written to any row, including the virtual-store fields
        // of step 4.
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
            // This pass only sums and writes no row field; step 3 recomputes the real per-row
            // give-back under a further cap.
            if (backExistsRow.existsAndNotEmpty(key)) {
                // 总退子工单数
                String backQtyKey = getKey(cmbRow, new String[]{"mo_code"});
                BigDecimal backQty = getNumberOrDefaultZero(backQtyRow, backQtyKey);
                // 已分配的子工单数
                BigDecimal allotQty = getNumberOrDefaultZero(backAllotMaxQtyRow, backQtyKey);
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
        DataRow mpAllotQtyRow = CaseSensitiveDataRowImpl.create(); // 已分配备料数
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String key = getKey(cmbRow, new String[]{"mo_code"});
            if (mpExistsRow.existsAndNotEmpty(key)) {
                // 总备料
                String mpQtyKey = getKey(cmbRow, new String[]{"mtrl_code"});
                // Supply for a taking order is the give-back pool of its material from step 1,
                // shared by all taking orders in row order.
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
                    BigDecimal curAllotQty = maxAllotQty.min(substractQty); // 本次分配数
                    // Two totals go into one map: the "mp"-suffixed order+material key and the
                    // plain material key. Step 3 reads the material total as its cap.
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
        // Runs over every row, not only giving or taking ones.
        cmbMnpoolDataTable.forEach(cmbRow -> {
            String key = getKey(cmbRow, new String[]{"mo_code"});
            // 工单需求数
            BigDecimal moNewMnQty = getNumberOrDefaultZero(mnQtyRow, getKey(cmbRow, new String[]{"mo_code"}, "new"));
            // 可分配需求
            BigDecimal allotQty = getNumberOrDefaultZero(moMnQtyAllotRow, key);
            // This is the need still open for the order after earlier rows, so an order's need is
            // met once across all its rows.
            BigDecimal maxSubMoMnQty = NumberUtils.subtract(moNewMnQty, allotQty);
            // 结余
            BigDecimal blQtys = DataRowUtils.getNumericOrDef(cmbRow, "new_bl_qtys", cmbRow.getNumeric("bl_qtys"));
            // 实际分配需求
            BigDecimal curAllotMnQty = maxSubMoMnQty.min(blQtys);
            addQtyToRow(moMnQtyAllotRow, key, curAllotMnQty);
            // 虚拟库
            BigDecimal curVmQty = NumberUtils.subtract(blQtys, curAllotMnQty);
            // Only a positive remainder is written; rows whose balance is fully used by need keep
            // these three fields unset.
            if (NumberUtils.greater(curVmQty, BigDecimal.ZERO)) {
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
        // Same Q split as step 7-②, but giving is allotted first without a cap, and taking orders
        // then share what was actually given back per material. With order A (out 10, need 6) and
        // order B (out 2, need 5), A's rows with bl_qtys 3 and 5 give back 3 and 1, and B takes
        // min(4, 5-2)=3. No virtual-store pass follows.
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
            // Taking orders only get a flag here; their amount is recomputed from need and out in
            // step 2.
            if (NumberUtils.less(substractQty, BigDecimal.ZERO) && mpExistsRow.notExists(key)) {
                // 备料
                logger.debug("子工单：{}，出库总数({})-新需求数({})= {}<0，待分配备料数", cmbRow.getString("mo_code"), getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, getKey(cmbRow, new String[]{"mo_code"}, "new")), substractQty);
                mpExistsRow.setString(key, "y");
            }
        });
        // Without a giving order there is nothing to hand to taking orders, so every row stays
        // untouched.
        if (backExistsRow.isEmpty()) {
            // 没有Q>0的工单：直接返回
            logger.debug("------无子工单Q=出库总数-新需求数>0的记录，如果不存在这样的记录，直接退出------");
            return;
        }
        // 1、退仓分配到具体的SKU
        logger.debug("------分配到物料的SKU、批次------");
        DataRow backAllotQtyRow = CaseSensitiveDataRowImpl.create(); // 已分配退仓数
        DataRow mpAllotQtyRow = CaseSensitiveDataRowImpl.create(); // 已分配备料数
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
                    // The material total in this map is the supply that step 2 reads.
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
                // Supply is read from the give-back map, so step 1 must run before this pass.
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
                    // Subtracting what this order already took of this material keeps the order
                    // from being filled beyond its shortfall across rows.
                    maxAllotQty = NumberUtils.subtract(maxAllotQty, moMainMtrlMpAllotQty);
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

}
