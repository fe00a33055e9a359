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
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BsQueueCommonService extends BaseService {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Always returns total_diff_qty from dsHead unchanged; the work of this method is the
     * bs_vm_stock inserts and updates and the queue and history rows added for each share.
     */
    private BigDecimal refreshQueueForNnn(DataRow dsHead, Map<String, List<DataRow>> vmstockMap, DataRow dsChange) {
        List<DataRow> dsRows = dsHead.getObject("ds_change", List.class);
        List<String> mainCodeList = dsRows.stream().map(d -> d.getString("main_code")).collect(Collectors.toList());
        // vmQtyDataRow的key是mtrl_code/sku_code/erp_lotno，value是汇总的vm_qty值
        DataRow vmQtyDataRow = CaseSensitiveDataRowImpl.create();
        // 所有虚拟库存数量合计
        BigDecimal vqs = BigDecimal.ZERO;
        // VQS sums vm_qty over every row of every map entry, across all materials, while each key
        // keeps its own subtotal.
        for (Map.Entry<String, List<DataRow>> listEntry : vmstockMap.entrySet()) {
            for (DataRow vmRow : listEntry.getValue()) {
                vqs = NumberUtils.add(vqs, vmRow.getNumeric("vm_qty"));
                String key = getKey(vmRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
                // 储存物料+SKU+ERP批号中的虚拟库存数量
                addQtyToRow(vmQtyDataRow, key, vmRow.getNumeric("vm_qty"));
                // The "obj" key sits in the same row as the subtotal keys; when several stock rows
                // share a material, SKU and ERP lot, it keeps the last one seen.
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
            // Nothing is written when issued quantity QS does not exceed the picked quantity NQ.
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
                // Rows take their share of Q in the order the table returns them, so earlier rows
                // are served first.
                for (DataRow lpnRow : bsMnLpnData.getRows()) {
                    String mtrlCode = lpnRow.getString("mtrl_code");
                    // 物料+SKU+ERP批次是否吻合
                    String key = getKey(lpnRow, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
                    BigDecimal vqi;
                    // A combination with no virtual stock counts as zero already held.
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
                        // Runs once per material per call, before the first insert or update for
                        // it; hasMtrlCode records which materials are done.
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
                        // The update takes vm_stock_id and the prior vm_qty from the cached row.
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

                    // Stops once Q is used up, so later rows get nothing.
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

}
