package com.renvevex.ims.bs.service;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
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
     * 按子工单+主料+物料比较出库总数与新需求数，将多出的数量分配为退到出库仓及虚拟库存，
     * 不足的数量分配为备料出库，结果写回各子工单+复合料记录
     */
    private void calcQueueForYnynByStepSevenOfTwo(DataRow params, DataRow vmStockQtyUpdDataRow, DataTable cmbMnpoolDataTable, DataRow outQtyRow, DataRow mnQtyRow) {
        // {mo_code,main_code,mtrl_code}
        // 等待退改料的数据，数量>0
        DataRow backQtyRow = CaseSensitiveDataRowImpl.create();
        // The flag makes each mo+main+mtrl key count once, even when several SKU or lot rows share
        // it. Without it, the surplus would be added once per row.
        DataRow backExistsRow = CaseSensitiveDataRowImpl.create();
        // 等待备料的数据，>0
        DataRow mpQtyRow = CaseSensitiveDataRowImpl.create();
        DataRow mpExistsRow = CaseSensitiveDataRowImpl.create();
        cmbMnpoolDataTable.forEach(
                cmbRow -> {
                    // 分配多余时的待退料
                    String key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
                    // Out total minus demand for the key, with absent values taken as zero. Out 10
                    // and demand 7 give 3 to return; out 4 and demand 9 give -5.
                    BigDecimal substractQty = NumberUtils.subtract(getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, key));
                    // 出库总数>新需求数，出库总数-新需求数>0时需要退到出库仓
                    if (NumberUtils.greater(substractQty, BigDecimal.ZERO) && backExistsRow.notExists(key)) {
                        logger.debug("子工单：{}，主料：{}，物料：{}，出库总数({})-新需求数({})= {}>0，待分配退到出库仓",
                                cmbRow.getString("mo_code"), cmbRow.getString("main_code"),
                                cmbRow.getString("mtrl_code"),
                                getNumberOrDefaultZero(outQtyRow, key), getNumberOrDefaultZero(mnQtyRow, key), substractQty);

                        // The surplus goes under main+mtrl as the pool across sub work orders, and
                        // under mo+main+mtrl for the order itself.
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
                        // Negated so the shortfall is stored as a positive quantity: -5 becomes 5.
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
                        // Remaining is the main+mtrl pool minus what earlier rows already took
                        // from it. Row order in the table decides who is served first.
                        BigDecimal backQty = getNumberOrDefaultZero(backQtyRow, backQtyKey);
                        BigDecimal allotQty = getNumberOrDefaultZero(backAllotQtyRow, backQtyKey);
                        BigDecimal substractQty = NumberUtils.subtract(backQty, allotQty);
                        logger.debug("分配工单：{}，主料：{}，物料：{}，SKU：{}，ERP批次：{}，总退料数：{}，已分配退料数：{}，剩余：{}",
                                cmbRow.getString("mo_code"), cmbRow.getString("main_code"),
                                cmbRow.getString("mtrl_code"),
                                cmbRow.getString("sku_code"), cmbRow.getString("erp_lotno"), backQty, allotQty, substractQty);
                        // 副料有退料时
                        if (NumberUtils.greaterEqual(substractQty, BigDecimal.ZERO)) {
                            // A remaining of zero is also processed, so a zero allotment still
                            // writes new_bl_qtys equal to bl_qtys and back_to_out_store_qty 0.
                            BigDecimal curBlQtys = cmbRow.getNumeric("bl_qtys");
                            // 当前最大数 = 出库-新需求
                            key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
                            BigDecimal oldOutQty = getNumberOrDefaultZero(outQtyRow, key);
                            // Demand here is read under the "new"-suffixed key, not the plain key
                            // used in the first pass.
                            key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "new");
                            BigDecimal newMnQty = getNumberOrDefaultZero(mnQtyRow, key);
                            BigDecimal maxAllotQty = NumberUtils.subtract(oldOutQty, newMnQty);
                            // 子工单级分配备料数量与出库的差
                            String moMainMtrlMpKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "mp");
                            // The "mp"-suffixed entry holds what earlier rows of this sub work
                            // order already returned. The cap is therefore out minus demand minus
                            // that amount.
                            BigDecimal moMainMtrlMpAllotQty = getNumberOrDefaultZero(backAllotQtyRow, moMainMtrlMpKey);
                            maxAllotQty = NumberUtils.subtract(maxAllotQty, moMainMtrlMpAllotQty);
                            // The cap is limited by this row's bl_qtys and floored at zero. Out
                            // 10, demand 6 and 1 already returned give 3; with bl_qtys 2 the cap
                            // is 2.
                            maxAllotQty = maxAllotQty.min(curBlQtys).max(BigDecimal.ZERO);
                            // 当前可分配数
                            BigDecimal curAllotQty = maxAllotQty.min(substractQty).max(BigDecimal.ZERO);
                            // Both counters are raised, so later rows see a smaller per-order cap
                            // and a smaller pool.
                            addQtyToRow(backAllotQtyRow, moMainMtrlMpKey, curAllotQty);
                            addQtyToRow(backAllotQtyRow, backQtyKey, curAllotQty);

                            logger.debug("本次分配退料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(substractQty, curAllotQty));
                            cmbRow.setNumeric("new_bl_qtys", NumberUtils.subtract(curBlQtys, curAllotQty));
                            cmbRow.setNumeric("back_to_out_store_qty", curAllotQty);

                            // 退到虚拟库存的虚拟未需中
                            String moMainMtrlVmAllotKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "vm");
                            // The "vm" entry holds how much of this order's demand earlier rows'
                            // new_bl_qtys already covered.
                            BigDecimal moMainMtrlVmAllotQty = getNumberOrDefaultZero(backAllotQtyRow, moMainMtrlVmAllotKey);
                            BigDecimal curNewBlQtys = cmbRow.getNumeric("new_bl_qtys");
                            BigDecimal subNewMnQty = NumberUtils.subtract(newMnQty, moMainMtrlVmAllotQty);
                            // Whatever new_bl_qtys exceeds uncovered demand goes to virtual stock.
                            // For example, new_bl_qtys 5 against uncovered demand 3 gives 2 to
                            // virtual stock and 3 covered.
                            BigDecimal curAllotVmQty = NumberUtils.subtract(curNewBlQtys, subNewMnQty).max(BigDecimal.ZERO);
							BigDecimal usedVmAllotQty = curNewBlQtys.min(subNewMnQty);
							addQtyToRow(backAllotQtyRow, moMainMtrlVmAllotKey, usedVmAllotQty);
                            // The virtual-stock fields are written only when positive; otherwise
                            // they keep any earlier values.
                            if (NumberUtils.greater(curAllotVmQty, BigDecimal.ZERO)) {
                                cmbRow.setNumeric("new_bl_oqty", NumberUtils.add(cmbRow.getNumeric("bl_oqty"), curAllotVmQty));
                                cmbRow.setNumeric("new_vm_qty", NumberUtils.add(cmbRow.getNumeric("vm_qty"), curAllotVmQty));
                                cmbRow.setNumeric("back_to_vm_store_qty", curAllotVmQty);
                            }
							logger.debug("本次分配退料虚拟库数：{},分配的新需求数量：{},未分配的剩余新需求数量：{}", curAllotVmQty, usedVmAllotQty, NumberUtils.subtract(subNewMnQty, (NumberUtils.add(usedVmAllotQty, moMainMtrlVmAllotQty))).max(BigDecimal.ZERO));
                        }
                    }
					// In the first pass a key is flagged as either surplus or shortfall, never
					// both, since both come from the same difference.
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
							BigDecimal maxAllotQty = NumberUtils.subtract(newMnQty, oldOutQty);
							// 当前可分配数
							BigDecimal curAllotQty = maxAllotQty.min(substractQty);
							addQtyToRow(mpAllotQtyRow, mpQtyKey, curAllotQty);
							logger.debug("本次分配备料数：{},剩余：{}", curAllotQty, NumberUtils.subtract(substractQty, curAllotQty));

							// A shortfall allotment raises bl_qtys, while a surplus allotment
							// above lowers it.
							cmbRow.setNumeric("new_bl_qtys", NumberUtils.add(curBlQtys, curAllotQty));
							cmbRow.setNumeric("out_store_mp_to_mo_qty", curAllotQty);
						}
					}
				}
        );
    }

    /**
     * Same first pass as StepSevenOfTwo, except that shortfalls are only flagged. The quantity
     * they later receive comes from the pooled surplus, not from their own demand minus out.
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

        // With no surplus anywhere, no row gets new_bl_qtys, back_to_out_store_qty or
        // out_store_mp_to_mo_qty.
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
                    // Rows whose main+mtrl has no surplus in any sub work order are skipped,
                    // including shortfall rows, because there is nothing to draw from.
                    if (backQtyRow.notExists(getKey(cmbRow, new String[]{"main_code", "mtrl_code"}))) {
                        return;
                    }
                    String key = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"});
                    if (backExistsRow.existsAndNotEmpty(key)) {
                        // The remaining return is tracked per mo+main+mtrl here, not per main+mtrl
                        // as in StepSevenOfTwo.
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
                        // Shortfall rows draw on the main+mtrl surplus pooled across all sub work
                        // orders, so one order's surplus can be prepared to another. For example,
                        // order A with a surplus of 3 and order B with a shortfall of 5 give a
                        // pool of 3, and B is allotted 3.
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
                            BigDecimal maxAllotQty = NumberUtils.subtract(newMnQty, oldOutQty);
                            // 减去子工单级已分配的备料数量
                            String moMainMtrlMpKey = getKey(cmbRow, new String[]{"mo_code", "main_code", "mtrl_code"}, "mp");
                            // The "mp" entry limits this sub work order's rows together to demand
                            // minus out.
                            BigDecimal moMainMtrlMpAllotQty = getNumberOrDefaultZero(mpAllotQtyRow, moMainMtrlMpKey);
                            maxAllotQty = NumberUtils.subtract(maxAllotQty, moMainMtrlMpAllotQty);
                            // 当前可分配数
                            BigDecimal curAllotQty = maxAllotQty.min(substractQty);
                            addQtyToRow(mpAllotQtyRow, moMainMtrlMpKey, curAllotQty);
                            // Consumption of the main+mtrl pool is counted separately from
                            // backAllotQtyRow.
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
        // The same change list feeds steps 1 to 4.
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
        // Virtual stock is updated only when the map has an entry for this complex material. It
        // uses the table returned by step 4, not the one read in step 0.
        String complexMtrlCode = getComplexMtrlCode(params);
        if (mtrlVmStockMap.get(complexMtrlCode) != null) {
            List<DataRow> vmStockList = mtrlVmStockMap.get(complexMtrlCode);
            updateVmStockByCmbMnpool(params, complexMtrlCmbMnpoolDataTable, vmStockList);
        }
        // 6. 更新子工单+复合料数据
        updateCmbMnPoolList(cmbMnpoolDataTable);
	}
}
