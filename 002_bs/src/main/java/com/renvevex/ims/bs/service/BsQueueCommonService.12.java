package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsUtils;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BsQueueCommonService extends BaseService {
    private final Logger logger = LoggerFactory.getLogger(getClass());


    /**
     * Merges the cmb_mnpool rows of the first change's material by sku and ERP lot. When that
     * material's summed diff_qty is positive, it spreads the total over the merged rows as
     * allot_out_qty in boards. An empty dsChanges fails on get(0), and a zero or negative total
     * returns an empty table.
     */
    private DataTable calcStdMtrlVmDataForSkuAndErpLotno(DataRow params, List<DataRow> dsChanges, DataTable cmbMnpoolDataTable) {
        String stdMtrlCode = dsChanges.get(0).getString("mtrl_code");
        BigDecimal totalDiffQty = BigDecimal.ZERO;
        for (DataRow dsChange : dsChanges) {
            if (StringUtils.equals(stdMtrlCode, dsChange.getString("mtrl_code"))) {
                //同物料的差异量合计
                totalDiffQty = NumberUtils.add(totalDiffQty, dsChange.getNumeric("diff_qty"));
            }
        }
        String curComplexMtrlCode = getComplexMtrlCode(params);
        //同物料sku和批号合并后的数量
        DataRow cmbMnpoolExistsRow = CaseSensitiveDataRowImpl.create();//防止重复: key:mtrl_code+sku_code+erp_lotno, value:合并行
        List<DataRowImpl> stdCmbMnpoolList = new ArrayList<>();//维护一份值相同的引用，用于迭代，可以修改值
        cmbMnpoolDataTable.forEach(row -> {
            if (StringUtils.equals(stdMtrlCode, row.getString("mtrl_code"))) {
                //==================================>循环维护了一份标准母材的cmb_mnpool
                String key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
                if (cmbMnpoolExistsRow.notExists(key)) {
                    DataRowImpl cmbRow1 = new DataRowImpl();
                    BsUtils.setColumnCodeAndValueFromRow(cmbRow1, row, new String[]{"sku_code", "erp_lotno", "bl_qtys", "bl_oqty", "vm_qty", "old_vm_qty"});
                    // Merged rows carry the complex material code, so getBoardQty below looks up
                    // that code, not the standard one. The dedupe key still uses the source row's
                    // code.
                    cmbRow1.setString("mtrl_code", curComplexMtrlCode);
                    cmbMnpoolExistsRow.setObject(key, cmbRow1);
                    stdCmbMnpoolList.add(cmbRow1);
                } else {
                    // The map value is the same object held in stdCmbMnpoolList, so these
                    // additions show up in the list.
                    DataRow cmbRow1 = (DataRow) cmbMnpoolExistsRow.getObject(key, DataRow.class);
                    addQtyToRow(cmbRow1, "bl_qtys", row.getNumeric("bl_qtys"));
                    addQtyToRow(cmbRow1, "bl_oqty", row.getNumeric("bl_oqty"));
                    addQtyToRow(cmbRow1, "vm_qty", row.getNumeric("vm_qty"));
                    addQtyToRow(cmbRow1, "old_vm_qty", row.getNumeric("old_vm_qty"));
                }
            }
        });

        DataTable result = new DataTable();

        //差异量为正时，按虚拟库存的减少量分配调出数
        if (NumberUtils.greater(totalDiffQty, BigDecimal.ZERO)) {
            for (DataRow cmbRow : stdCmbMnpoolList) {
                // Only a fall in virtual stock can be allotted. Example: a diff total of 10 with
                // rows falling by 6 then 8. The first row takes 6, leaving 4, and the second takes
                // its whole 8, leaving -4, so the loop stops and later rows get nothing.
                BigDecimal allotQty = NumberUtils.subtract(cmbRow.getNumeric("old_vm_qty"),
                        cmbRow.getNumeric("vm_qty"));
                if (!NumberUtils.greater(allotQty, BigDecimal.ZERO)) {
                    continue;
                }
                totalDiffQty = NumberUtils.subtract(totalDiffQty, allotQty);
                BigDecimal boardQty = getBoardQty(params, cmbRow.getString("mtrl_code"));
                // Stored as boards: a fall of 8 with a board quantity of 4 adds 2.
                addQtyToRow(cmbRow, "allot_out_qty", NumberUtils.divide(allotQty, boardQty));
                if (NumberUtils.lessEqual(totalDiffQty, BigDecimal.ZERO)) {
                    break;
                }
            }
            // All merged rows are returned, including those that got no allot_out_qty.
            result.addRows(stdCmbMnpoolList);
            return result;
        }
        return result;
    }

    //按板数保存
    private void setStdDataQty(DataRow params, DataRow cmbRow, BigDecimal allotQty, String prefix) {
        String key = getKey(cmbRow, new String[]{"sku_code", "erp_lotno"}, prefix);
        // std_data_row is created on first use and shared through params with the getters below.
        if (params.notExists("std_data_row")) {
            params.setObject("std_data_row", CaseSensitiveDataRowImpl.create());
        }
        DataRow stdDataRow = (DataRow) params.getObject("std_data_row", DataRow.class);
        BigDecimal boardQty = getBoardQty(params, cmbRow.getString("mtrl_code"));
        // Kept as boards. For example, 120 over a board quantity of 40 stores 3, and getStdDataQty
        // turns it back into 120.
        stdDataRow.setNumeric(key, NumberUtils.divide(allotQty, boardQty));
    }

    //取回按板数保存的值并换算为数量
    private BigDecimal getStdDataQty(DataRow params, DataRow cmbRow, String prefix) {
        String key = getKey(cmbRow, new String[]{"sku_code", "erp_lotno"}, prefix);
        DataRow stdDataRow = (DataRow) params.getObject("std_data_row", DataRow.class);
        BigDecimal boardQty = getBoardQty(params, cmbRow.getString("mtrl_code"));
        // A missing key reads as zero.
        return NumberUtils.multiply(getNumberOrDefaultZero(stdDataRow, key), boardQty);
    }

    /**
     * Unlike getStdDataQty, this returns the stored board figure unconverted and reads a missing
     * key through getNumeric rather than as zero.
     */
    private BigDecimal getComplexMtrlStdDataQty(DataRow params, DataRow cmbRow, String prefix) {
        //按sku取值，key不含批号
        String key = getKey(cmbRow, new String[]{"sku_code"}, prefix);
        DataRow stdDataRow = (DataRow) params.getObject("std_data_row", DataRow.class);
        return stdDataRow.getNumeric(key);
    }

    private void refreshQueueForYyyn(DataRow params, Map<String, List<DataRow>> mtrlVmStockMap) {
        List<DataRow> dsChanges = (List<DataRow>) params.getObject("ds_change", List.class);
        //按mo_code+main_code合计new_mn_qty
        DataRow moMainNewMnQtyRow = CaseSensitiveDataRowImpl.create();
        // Totals are summed over all changes first, so every row below sees the full
        // mo_code+main_code total rather than a running one.
        for (DataRow dsChange : dsChanges) {
            BigDecimal newMnQty = getNewMnQty(params, dsChange);
            addQtyToRow(moMainNewMnQtyRow, getKey(dsChange, new String[]{"mo_code", "main_code"}), newMnQty);
        }
        logger.debug("第一轮分配 start:");
        for (DataRow dsChange : dsChanges) {
            BigDecimal diffQty = getDiffQty(params, dsChange);
            dsChange.setNumeric("new_total_mn_qty", getNumberOrDefaultZero(moMainNewMnQtyRow, getKey(dsChange, new String[]{"mo_code", "main_code"})));
            DataTable cmbMnpoolDataTable = getAllBsCmbMnpool(params, dsChange.getString("mtrl_code"));
            refreshQueueForYyynForVmStock(params, dsChange, mtrlVmStockMap, diffQty, cmbMnpoolDataTable);
        }
        logger.debug("第一轮分配 end:");

        if (isComplexMo(params)) {
            logger.debug("第二轮分配 start:");

            // The second round works only on the first change's material.
            String curMtrlCode = dsChanges.get(0).getString("mtrl_code");
            DataTable cmbMnpoolDataTable = getAllBsCmbMnpool(params, curMtrlCode);
            DataRow calcRow = DataRowImpl.create();
            calcRow.setNumeric("back", BigDecimal.ZERO);
            calcRow.setNumeric("out", BigDecimal.ZERO);
            // The filter also sums back (allot_back_qty plus common_back_qty) and out (mp_out_qty)
            // over every row. The collect makes it run on all rows, so both sums are complete even
            // though only rows with a positive allot_back_qty are kept.
            List<DataRow> backList = cmbMnpoolDataTable.stream().filter(row -> {
                BigDecimal backQty = getNumberOrDefaultZero(row, "allot_back_qty");
                addQtyToRow(calcRow, "back", backQty);
                addQtyToRow(calcRow, "back", getNumberOrDefaultZero(row, "common_back_qty"));
                addQtyToRow(calcRow, "out", getNumberOrDefaultZero(row, "mp_out_qty"));
                return NumberUtils.greater(backQty, BigDecimal.ZERO);
            }).collect(Collectors.toList());

            // Runs before this round writes any queue entries or stock transactions for the
            // material.
            resetMtrlTranTrxCodeAndSeq(params, curMtrlCode);

            //回填虚拟库存的数量 = 退回数 - 出库数
            BigDecimal allotVmQty = NumberUtils.subtract(calcRow.getNumeric("back"), calcRow.getNumeric("out"));
            // Without the is_vm_qty_gt_mn_qty flag nothing goes back to virtual stock. With it,
            // back 5+3 and out 2 add 6 to the last row's four quantities.
            if (params.notExistsOrIsEmpty("is_vm_qty_gt_mn_qty")) {
                allotVmQty = BigDecimal.ZERO;
            }
                if (NumberUtils.greater(allotVmQty, BigDecimal.ZERO)) {
                //回填到最后一行
                DataRow lastRow = getLastRow(params, curMtrlCode);
                // getLastRow may yield an empty row, and then nothing is added.
                if (!lastRow.isEmpty()) {
                    addQtyToRow(lastRow, "allot_in_vm_qty", allotVmQty);
                    addQtyToRow(lastRow, "bl_qtys", allotVmQty);
                    addQtyToRow(lastRow, "bl_oqty", allotVmQty);
                    addQtyToRow(lastRow, "vm_qty", allotVmQty);
                }
            }

            // Queue entries are built from the adjusted rows before the stock and pool tables are
            // written.
            addCmbMnpoolQueueList(params, cmbMnpoolDataTable, null);
            logger.debug("第二轮分配 end:");

            // Virtual stock is compared only when the map holds rows for this material.
            if (null != mtrlVmStockMap.get(curMtrlCode)) {
                List<DataRow> vmStockList = mtrlVmStockMap.get(curMtrlCode);
                updateVmStockByCmbMnpool(params, cmbMnpoolDataTable, vmStockList);
            }
            updateCmbMnPoolList(cmbMnpoolDataTable);
        }
    }


    private void updateCmbMnPoolList(DataTable cmbMnpoolDataTable) {
        cmbMnpoolDataTable.forEach(row -> {
            DataRow updateRow = DataRowImpl.create();
            BsUtils.copyNotBlankValue(row, updateRow, new String[]{"old_bl_qtys", "old_bl_oqty", "old_vm_qty"});
            BsUtils.setColumnCodeAndValueFromRow(updateRow, row, new String[]{"bl_qtys", "bl_oqty", "vm_qty"});
            BsUtils.setOldColumnCodeAndValueFromRow(updateRow, row, new String[]{"cmb_mnpool_id"});
            masterDaoHelper.updateTable("bs_cmb_mnpool", updateRow);
            logger.debug("更新组合工单汇总表bs_cmb_mnpool：{}", CoreUtils.objectToJson(updateRow));
        });

    }

    /**
     * Sums vm_qty per material+sku+lot from the pool rows, with the allot-in, allot-out and mp-out
     * totals under prefixed keys in the same row. Only a stock row whose vm_qty differs from its
     * sum is rewritten, and only then are transactions written, one per positive total.
     */
    private void updateVmStockByCmbMnpool(DataRow params, DataTable cmbMnpoolDataTable,DataTable vmStockDataTable) {
        //按物料、sku和批号汇总各数量，有差异时更新虚拟库存表
        DataRow vmQtyRow = CaseSensitiveDataRowImpl.create();
        cmbMnpoolDataTable.forEach(row -> {
            String key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
            addQtyToRow(vmQtyRow, key, row.getNumeric("vm_qty"));
            //分配进入虚拟库存的数量
            if (row.exists("allot_in_vm_qty")) {
                key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "allot_in_vm_qty");
                addQtyToRow(vmQtyRow, key, row.getNumeric("allot_in_vm_qty"));
            }
            //从虚拟库存调出的数量
            if (row.exists("allot_out_qty")) {
                key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "allot_out_qty");
                addQtyToRow(vmQtyRow, key, row.getNumeric("allot_out_qty"));
            }

            if (row.exists("mp_out_qty")) {
                key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "mp_out_qty");
                addQtyToRow(vmQtyRow, key, row.getNumeric("mp_out_qty"));
            }


        });

        vmStockDataTable.forEach(row->{
            String key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"});
            // A stock row with no matching pool rows sums to zero, so it is set to zero.
            BigDecimal vmQty = getNumberOrDefaultZero(vmQtyRow, key);
            if (NumberUtils.notEqual(row.getNumeric("vm_qty"), vmQty)) {
                //虚拟库存有变化，更新虚拟库存
                BigDecimal oldVmQty = row.getNumeric("vm_qty");
                DataRow updRow = DataRowImpl.create();
                updRow.setObject("old_vm_stock_id", row.getObject("vm_stock_id"));
                updRow.setObject("old_vm_qty", oldVmQty);
                updRow.setObject("vm_qty", vmQty);
                masterDaoHelper.updateTable("bs_vm_stock", updRow);

                key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "allot_in_vm_qty");
                if (vmQtyRow.exists(key)) {
                    BigDecimal allotInVmQty = getNumberOrDefaultZero(vmQtyRow, key);
                    if (NumberUtils.greater(allotInVmQty, BigDecimal.ZERO)) {
                        addVmStockMtrlTranDtoByCmbMnpoolQueue(params, row, "allot_to_vm_stock", allotInVmQty);
                    }
                }

                key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "allot_out_qty");
                if (vmQtyRow.exists(key)) {
                    BigDecimal allotOutQty = getNumberOrDefaultZero(vmQtyRow, key);
                    if (NumberUtils.greater(allotOutQty, BigDecimal.ZERO)) {
                        addVmStockMtrlTranDtoByCmbMnpoolQueue(params, row, "allot", allotOutQty);
                    }
                }

                key = getKey(row, new String[]{"mtrl_code", "sku_code", "erp_lotno"}, "mp_out_qty");
                if (vmQtyRow.exists(key)) {
                    BigDecimal mpOutQty = getNumberOrDefaultZero(vmQtyRow, key);
                    if (NumberUtils.greater(mpOutQty, BigDecimal.ZERO)) {
                        addVmStockMtrlTranDtoByCmbMnpoolQueue(params, row, "out", mpOutQty);
                    }
                }
            }
        });
    }

    private void updateVmStockByCmbMnpool(DataRow params, DataTable cmbMnpoolDataTable, List<DataRow> vmStockList) {
        //转为DataTable后更新
        DataTable vmStockDataTable = new DataTable();
        for (DataRow dataRow : vmStockList) {
            // Every element must be a DataRowImpl; any other implementation fails the cast.
            vmStockDataTable.add((DataRowImpl) dataRow);
        }
        updateVmStockByCmbMnpool(params,cmbMnpoolDataTable,vmStockDataTable);
    }

    //写入虚拟库存的物料交易
    private void addVmStockMtrlTranDtoByCmbMnpoolQueue(DataRow params, DataRow vmStockRow, String type, BigDecimal allotQty) {
        DataRow insertRow = DataRowImpl.create();
        // io_type 1 goes with moving into virtual stock, and 2 with the two outbound types. Any
        // other type leaves io_type and trx_type unset, and the row is still inserted.
        switch (type) {
            case "allot_to_vm_stock":
                insertRow.setObject("io_type", 1);
                insertRow.setObject("trx_type", "BS0032");
                break;
            case "allot":
                insertRow.setObject("io_type", 2);
                insertRow.setObject("trx_type", "BS0031");
                break;
            case "out":
                insertRow.setObject("io_type", 2);
                insertRow.setObject("trx_type", "WMS0003");
                break;
            default:
                break;
        }
        // The stock row's ref_code is used as the order code.
        String curMoCode = vmStockRow.getString("ref_code");
        insertRow.setString("is_vmtran", "y");
        insertRow.setObject("opt_src_type", params.getObject("opt_src_type"));
        insertRow.setObject("trx_code", getMtrlTranTrxCode(params, vmStockRow.getString("mtrl_code")));
        insertRow.setObject("trx_seq", getMtrlTranTrxSeq(params, vmStockRow.getString("mtrl_code")));
        insertRow.setObject("trx_qty", allotQty);
        insertRow.setObject("mo_code", curMoCode);
        insertRow.setObject("erp_mo", getErpMo(params, curMoCode));
        BsUtils.copyNotBlankValue(vmStockRow, insertRow, new String[]{"org_code", "mtrl_code", "erp_lotno", "sku_code"});
        insertRow.setObject("store_code", vmStockRow.getObject("vm_store_code"));
        insertBsMtrlTranDto(insertRow);
    }

    //按各类数量写入组合队列；调拨模型为1时直接调拨，否则拆为出库和入库两条
    private void addCmbMnpoolQueueList(DataRow params, DataTable cmbMnpoolDataTable, List<DataRow> backList) {
        // The model is read once for all rows.
        int transferValue = getBsPrmAllotTradeModelStrategy(params, null);
        cmbMnpoolDataTable.forEach(row -> {
                    if (NumberUtils.greater(getNumberOrDefaultZero(row, "allot_out_qty"), BigDecimal.ZERO)) {
                        BigDecimal allotOutQty = getNumberOrDefaultZero(row, "allot_out_qty");
                        addCmbMnpoolQueueOne(params, row, "vm_out", allotOutQty);
                    }
                    if (NumberUtils.greater(getNumberOrDefaultZero(row, "mp_out_qty"), BigDecimal.ZERO)) {
                        BigDecimal mpOutQty = getNumberOrDefaultZero(row, "mp_out_qty");
                        addCmbMnpoolQueueOne(params, row, "out", mpOutQty);
                    }
                    // common_back_qty always makes a single back entry, whatever the model.
                    if (NumberUtils.greater(getNumberOrDefaultZero(row, "common_back_qty"), BigDecimal.ZERO)) {
                        BigDecimal allotBackQty = getNumberOrDefaultZero(row, "common_back_qty");
                        addCmbMnpoolQueueOne(params, row, "back", allotBackQty);
                    }
                    if (NumberUtils.greater(getNumberOrDefaultZero(row, "allot_back_qty"), BigDecimal.ZERO)) {
                        BigDecimal allotBackQty = getNumberOrDefaultZero(row, "allot_back_qty");
                        if (1 == transferValue) {
                            String type = "allot";
                            addCmbMnpoolQueueOne(params, row, type, allotBackQty);
                        } else {
                            String type = "good_out";
                            addCmbMnpoolQueueOne(params, row, type, allotBackQty);
                            type = "good_in";
                            addCmbMnpoolQueueOne(params, row, type, allotBackQty);
                        }
                    }
                    if (NumberUtils.greater(getNumberOrDefaultZero(row, "allot_in_vm_qty"), BigDecimal.ZERO)) {
                        BigDecimal allotInVmStockQty = getNumberOrDefaultZero(row, "allot_in_vm_qty");
                        if (1 == transferValue) {
                            String type = "allot_vm_stock";
                            addCmbMnpoolQueueOne(params, row, type, allotInVmStockQty);
                        } else {
                            String type = "good_out_vm_stock";
                            addCmbMnpoolQueueOne(params, row, type, allotInVmStockQty);
                            type = "good_in_vm_stock";
                            addCmbMnpoolQueueOne(params, row, type, allotInVmStockQty);
                        }
                    }
                }
        );
    }

}
