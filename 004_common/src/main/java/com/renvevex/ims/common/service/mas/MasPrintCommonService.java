/*
 * Builds label print data for a handheld request. getPdaPrintData first checks the parameters and
 * the label template, then reads the nested pda_print_data row. For each of bits 512, 1024 and
 * 2048 set in its check_type, it calls one helper that looks up bs_lpn_stock rows and enriches
 * them through bsLabelPrintService. Each helper writes its own table under print_datas in the
 * shared result row, so when several bits are set, the helper called last decides the content. The
 * finished result goes through the custom intercept hook before it is returned.
 */
package com.renvevex.ims.common.service.mas;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.bs.service.BsService;
import com.renvevex.ims.common.util.MasServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;

import org.springframework.beans.factory.annotation.Autowired;

public class MasPrintCommonService extends BaseService {

    @Autowired
    private BsLabelPrintService bsLabelPrintService;

    @Autowired
    private MasServiceIntercept masServiceIntercept;

    @Autowired
    private BsService bsService;

    /**
     * PDA传入参数获取打印数据
     *
     * @param params : label_temp_code 标签模板编码
     *                 print_method 打印方式
     *                 pda_print_data : check_type - 校验类型, 按位判断是哪里的打印
     *                                         第9位为1为出库单打印, 2^9
     *                                         第10位为1为借用打印, 2^10
     *                                         第11位为1为物料转换打印, 2^11
     *                                  lpn_id : 物料转换打印的LPN码ID
     *                                  old_lpn_id : 借用打印的旧LPN码ID
     *                                  new_lpn_id : 借用打印的新LPN码ID
     *                                  print_lpn_id : 出库单打印的LPN码ID
     *                                  print_lpn_qty : 出库单打印的LPN数量
     *                                  print_old_lpn_id : 出库单打印的旧LPN码ID
     *
     * @return 标签模板校验结果, 打印数据放在 print_datas 中, 行数据参见 bs_lpn_stock
     */
    public DataRow getPdaPrintData(DataRow params) {
        // 对信息进行校验
        checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "pda_print_data"}, 3L);
        // 校验必填标签模板
        DataRow result = bsLabelPrintService.checkLabelTempData(params);

        // check_type is read from this nested row, not from params. For example, check_type 1536
        // sets bits 512 and 1024, so both the outbound and borrow helpers run and the borrow table
        // ends up in print_datas.
        DataRow pdaPrintParams = params.getObject("pda_print_data", DataRow.class);
        // 校验判断
        long checkType = pdaPrintParams.getLong("check_type");
        // 获取出库单打印使用的数据
        if (CoreUtils.bitIsSet(checkType, 512L)) {
            this.getPdaPrintDataForMpOut(pdaPrintParams, result);
        }
        // 获取借用打印使用的数据
        if (CoreUtils.bitIsSet(checkType, 1024L)) {
            this.getPdaPrintDataForPartInPartBorrow(pdaPrintParams, result);
        }
        // 获取物料转换打印使用的数据
        if (CoreUtils.bitIsSet(checkType, 2048L)) {
            // This branch is checked last, so with bit 2048 set its table replaces any print_datas
            // written above, even when lpn_id is empty and the table stays empty.
            this.getPdaPrintDataForMtrlChange(pdaPrintParams, result);
        }

        // Runs after print_datas is filled, so the masGetPdaPrintData hook sees and can change the
        // same result row that is returned.
        checkHelper.checkCustomInterfaceCall(() -> {masServiceIntercept.masGetPdaPrintData(params, result);});
        return result;
    }

    /**
     * 获取物料转换打印使用的数据
     */
    private void getPdaPrintDataForMtrlChange(DataRow pdaPrintParams, DataRow result) {
        // A fresh table is created on each call and set on result even when no lpn_id was given,
        // in which case print_datas becomes an empty table.
        DataTable printDataTable = new DataTable();
        // 获取物料转换后的LPN打印数据
        if (pdaPrintParams.existsAndNotEmpty("lpn_id")) {
            DataRow checkDataRow = DataRowImpl.create();
            checkDataRow.setString("lpn_id", pdaPrintParams.getString("lpn_id"));
            DataRow bsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkDataRow, 1L);
            printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(bsLpnStockRow));
        }

        result.setObject("print_datas", printDataTable);
    }

    /**
     * 获取借用打印使用的数据
     */
    private void getPdaPrintDataForPartInPartBorrow(DataRow pdaPrintParams, DataRow result) {
        DataTable printDataTable = new DataTable();
        // 获取原码打印数据, 借用时有值的打印原码
        if (pdaPrintParams.existsAndNotEmpty("old_lpn_id")) {
            DataRow checkDataRow = DataRowImpl.create();
            checkDataRow.setString("lpn_id", pdaPrintParams.getString("old_lpn_id"));
            DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkDataRow, 1L);

            // The stock row's lpn_id is passed as alpn_id to bsGetLpnLastMnInfo. When a last
            // movement row comes back, its remain_qty replaces lpn_qty on the label. Otherwise the
            // stock quantity stays.
            DataRow p = DataRowImpl.create();
            p.setString("alpn_id", oldBsLpnStockRow.getString("lpn_id"));
            DataRow oldBsMnLpnRow = bsService.bsGetLpnLastMnInfo(p);
            if (null!=oldBsMnLpnRow) {
                oldBsLpnStockRow.setObject("lpn_qty",oldBsMnLpnRow.getObject("remain_qty"));
            }
            printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(oldBsLpnStockRow));
        }
        // 获取借用后的打印数据
        if (pdaPrintParams.existsAndNotEmpty("new_lpn_id")) {
            // Same steps as for the old LPN, appended second, so print_datas holds the old label
            // before the new one when both ids are present.
            DataRow checkDataRow = DataRowImpl.create();
            checkDataRow.setString("lpn_id", pdaPrintParams.getString("new_lpn_id"));
            DataRow newBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkDataRow, 1L);

            DataRow p = DataRowImpl.create();
            p.setString("alpn_id", newBsLpnStockRow.getString("lpn_id"));
            DataRow newsMnLpnRow = bsService.bsGetLpnLastMnInfo(p);
            if (null!=newsMnLpnRow) {
                newBsLpnStockRow.setObject("lpn_qty",newsMnLpnRow.getObject("remain_qty"));
            }

            printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(newBsLpnStockRow));
        }
        result.setObject("print_datas", printDataTable);
    }

    /**
     * 获取出库单打印可使用的数据
     */
    private void getPdaPrintDataForMpOut(DataRow pdaPrintParams, DataRow result) {
        DataTable printDataTable = new DataTable();
        // 获取当前LPN的打印数据
        if (pdaPrintParams.existsAndNotEmpty("print_lpn_id")) {
            // 获取传入的打印数量
            BigDecimal printLpnQty = pdaPrintParams.getNumeric("print_lpn_qty");
            // 获取要打印的对应LPN信息
            DataRow checkDataRow = DataRowImpl.create();
            // This label's quantity comes from the request's print_lpn_qty, which overwrites the
            // stored lpn_qty, not from a movement remainder as in the borrow path.
            checkDataRow.setString("lpn_id", pdaPrintParams.getString("print_lpn_id"));
            // 校验LPN
            DataRow newBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkDataRow, 1L);
            // 使用传入的打印数量
            newBsLpnStockRow.setNumeric("lpn_qty", printLpnQty);
            printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(newBsLpnStockRow));
        }
        // 获取旧LPN的打印数据
        if (pdaPrintParams.existsAndNotEmpty("print_old_lpn_id")) {
            // 获取要打印的旧LPN信息
            DataRow checkDataRow = DataRowImpl.create();
            checkDataRow.setString("lpn_id", pdaPrintParams.getString("print_old_lpn_id"));
            // 校验LPN
            DataRow oldBsLpnStockRow = checkHelper.checkData("bs_lpn_stock", checkDataRow, 1L);
            // The old LPN keeps the lpn_qty stored in bs_lpn_stock and is added after the current
            // LPN.
            printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(oldBsLpnStockRow));
        }
        result.setObject("print_datas", printDataTable);
    }
}
