package com.renvevex.ims.bs.service;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.List;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BsQueueCommonService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());
    private void setTemplateBackQtyRelationData(DataRow params, DataRowImpl cmbRow, DataRow templateDataRow, DataRow backAllotQtyRow, BigDecimal curAllotQty, boolean hasTemplateData, String prefix) {
        String templateBackKey;
        String templateBackAllotKey;
        if (!hasTemplateData){
            templateBackKey = getKey(cmbRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});

            // Without template data the quantity is kept in board units: curAllotQty divided by
            // the material's board qty, keyed without prefix.
            addQtyToRow(templateDataRow, templateBackKey, NumberUtils.divide(curAllotQty, getBoardQty(params, cmbRow.getString("mtrl_code"))));

        }else {
            // With template data the raw quantity is added under the prefixed key instead.
            templateBackAllotKey = getKey(cmbRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, prefix);
            addQtyToRow(backAllotQtyRow, templateBackAllotKey, curAllotQty);

        }
    }

    private BigDecimal getSubMtrlTemplateBackQty(DataRow params,DataRowImpl cmbRow,DataRow templateDataRow,DataRow backAllotQtyRow,String prefix) {
        String templateBackAllotKey = getKey(cmbRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, prefix);
        //获取分配的超发或者虚拟库的数量
        BigDecimal templateBackAllotQty = getNumberOrDefaultZero(backAllotQtyRow, templateBackAllotKey);
        String templateBackKey = getKey(cmbRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
        BigDecimal templateBackQty = getNumberOrDefaultZero(templateDataRow, templateBackKey);
        //计算退料数
        BigDecimal subTempBackQty = NumberUtils.subtract(NumberUtils.multiply(templateBackQty, getBoardQty(params, cmbRow.getString("mtrl_code"))), templateBackAllotQty);

        // Boards are turned back into quantity, less what was allotted under the prefix, e.g. 3 ×
        // 10 - 12 = 18. The result is not floored at zero.
        return subTempBackQty;
    }



    // 非组合物料：按出库总数与新旧总需求的关系分场景处理虚拟库
    private void calcQueueForYnynByStepSeven(DataRow params, DataRow vmStockQtyUpdDataRow, DataRow dsChangeVm, DataTable bsMnLpnDataTable) {
        // get(0) throws on an empty ds_change. Only the first change's material chooses the pool,
        // the out quantity and the old total.
        List<DataRow> dsChanges = (List<DataRow>) params.getObject("ds_change", List.class);
        // 获取当前物料代码
        String curMtrlCode = dsChanges.get(0).getString("mtrl_code");
        // 获取所有主料物料
        DataTable cmbMnpoolDataTable = getAllBsCmbMnpool(params, curMtrlCode);
        // 子工单+主料+物料的锁定数量
        DataRow outQtyRow = CaseSensitiveDataRowImpl.create();
        // Locked quantity is summed per sub order+main+material over all SKU/lot rows.
        cmbMnpoolDataTable.forEach(row -> {
            String key = getKey(row, new String[]{"mo_code", "main_code", "mtrl_code"});
            addQtyToRow(outQtyRow, key, row.getNumeric("bl_qtys"));
        });
        // 按子工单+主料+物料记录新需求数、旧需求数及差值
        DataRow mnQtyRow = CaseSensitiveDataRowImpl.create();
        DataRow mtrlDiffQtyRow = CaseSensitiveDataRowImpl.create();
        for (DataRow dsChange : dsChanges) {
            String key = getKey(dsChange, new String[]{"mo_code", "main_code", "mtrl_code"});
            // The unprefixed and "new" keys both hold new demand. The unprefixed one is compared
            // with the locked total in the third scenario.
            addQtyToRow(mnQtyRow, key, getNewMnQty(params, dsChange));
            key = getKey(dsChange, new String[]{"mo_code", "main_code", "mtrl_code"}, "old");
            addQtyToRow(mnQtyRow, key, getOldMnQty(params, dsChange));
            key = getKey(dsChange, new String[]{"mo_code", "main_code", "mtrl_code"}, "new");
            addQtyToRow(mnQtyRow, key, getNewMnQty(params, dsChange));
            BigDecimal diffQty = getDiffQty(params, dsChange);
            // Summed per material. The old total demand below is nq minus this sum. E.g. nq 60
            // with diffs totalling -40 gives 100.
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
            // Exactly one branch runs: qs <= nq, else qs <= oq, else qs > oq. When oq < nq the
            // second range is empty, and any qs above nq goes to the third.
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
        // The row was cleared just above, so it holds only new_vm_qty. Rows of different sub
        // orders sharing material+SKU+lot are summed.
        for (DataRowImpl cmbRow : cmbMnpoolDataTable.getRows()) {
            String vmStockQtyUpdKey = getKey(cmbRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
            BigDecimal curAllot = getNumberOrDefaultZero(cmbRow, "new_vm_qty");
            addQtyToRow(vmStockQtyUpdDataRow, vmStockQtyUpdKey, curAllot);
        }
        // Rows carry the new_* and *_qty fields set above for later steps.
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
            // Diff below zero marks a return candidate and above zero a preparation candidate. A
            // row takes at most one path, and zero diff leaves it untouched.
            if (NumberUtils.less(diffQty, BigDecimal.ZERO)) {
                String backQtyKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "over");
                // bl_oqty is summed over every SKU/lot row of the sub order, giving its total
                // over-issue. The mark below is set once per key.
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

                // Only the first row per sub order+main+material gets here. The unprefixed
                // mnQtyRow key holds new demand, so the negated value is new demand minus locked.
                // E.g. 50 - 30 = 20 to prepare.
                BigDecimal substractQty = NumberUtils.subtract(getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, key));
                String mpQtyKey = getKey(cmbRow, new String[]{"main_code", "mtrl_code"});
                // Summed per main+material across sub orders, this is the pool the return rows
                // draw from. The sub order key is the row's own preparation target.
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
                // The return target is the summed shortfall of every sub order needing more of
                // this main material and material, so over-locked rows cover it in table order.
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
                    BigDecimal maxAllotQty = NumberUtils.subtract(oldMnQty, newMnQty);
                    maxAllotQty = NumberUtils.subtract(maxAllotQty, backOverQty);
                    String moMainMtrlMpKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "mp");
                    BigDecimal moMainMtrlMpAllotQty = getNumberOrDefaultZero(backAllotQtyRow, moMainMtrlMpKey);
                    maxAllotQty = NumberUtils.subtract(maxAllotQty, moMainMtrlMpAllotQty);
                    // Return cap for this row is old demand minus new demand, less the over-issue
                    // and what this sub order already returned, then bounded by bl_qtys and zero.
                    // E.g. old 100, new 60, over 10, returned 5, bl_qtys 20 gives min(25, 20) =
                    // 20.
                    maxAllotQty = maxAllotQty.min(curBlQtys).max(BigDecimal.ZERO);
                    // 分配数量
                    BigDecimal curAllotQty = maxAllotQty.min(substractQty).max(BigDecimal.ZERO);
                    addQtyToRow(backAllotQtyRow, moMainMtrlMpKey, curAllotQty);
                    // The amount is booked twice. The "mp" key caps later rows of the same sub
                    // order. The main+material key shrinks the shortfall left for other rows.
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
                if (NumberUtils.greater(curVmQty, BigDecimal.ZERO)) {
                    // Any positive virtual stock is cleared in full: bl_oqty drops by vm_qty and
                    // new_vm_qty becomes zero. E.g. vm_qty 8 and bl_oqty 12 give new_bl_oqty 4.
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
                    // Room to prepare is new demand minus the sub order's summed old lock, then
                    // limited by what is still unallotted.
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
                // Only rows that passed the return step added to newBlQtyRow, so this is the sub
                // order's summed new lock from those rows.
                BigDecimal newBlQtys = getNumberOrDefaultZero(newBlQtyRow, key);
                String backOverQtyKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "over");
                BigDecimal backOverQty = getNumberOrDefaultZero(backQtyRow, backOverQtyKey);
                key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "new");
                BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);
                // 计算可超发的虚拟库数量
                BigDecimal maxAllotOverQty = NumberUtils.subtract(newBlQtys, NumberUtils.add(backOverQty, newMnQty)).max(BigDecimal.ZERO);
                //扣减数量
                String moMainMtrlMpKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "over");
                // This "over" key is separate from the "mp" key used for returns, so the two
                // allocations are capped independently.
                BigDecimal moMainMtrlMpAllotQty = getNumberOrDefaultZero(backAllotQtyRow, moMainMtrlMpKey);
                BigDecimal substractQty = NumberUtils.subtract(maxAllotOverQty, moMainMtrlMpAllotQty);
                logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总超发数：{}，已分配超发数：{}，剩余：{}", cmbRow.getString("mo_code"), cmbRow.getString("main_code")
                        , cmbRow.getString("mtrl_code"), cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), maxAllotOverQty, moMainMtrlMpAllotQty, substractQty);
                if (NumberUtils.greaterEqual(substractQty, BigDecimal.ZERO)) {
                    // 当前锁定数量
                    BigDecimal curNewBlQtys = cmbRow.getNumeric("new_bl_qtys");
                    BigDecimal curBlOqty = cmbRow.getNumeric("bl_oqty");
                    // The per-row cap keeps new_bl_oqty from exceeding new_bl_qtys. If the cap is
                    // negative, the allot is zero and nothing is written.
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


}
