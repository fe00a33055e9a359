/*
 * Builds the label data a handheld terminal prints after a stock operation. getPdaPrintData first
 * validates the label template through BsLabelPrintService. It then reads check_type from
 * pda_print_data and runs one private handler for each set bit. Each handler looks up bs_lpn_stock
 * rows by lpn_id or lpn, enriches them with setLpnStockOtherAttr and writes them as print_datas on
 * the shared result row. Because every handler that runs replaces print_datas outright, only the
 * last handler to write it decides the printed rows, and an interception hook is called last with
 * both the request and the finished result.
 */
package com.renvevex.ims.common.service.wms.mompmanage;

import com.renvevex.ims.bs.service.BsLabelPrintService;
import com.renvevex.ims.common.util.WmsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

public class WmsPrintCommonService extends BaseService {
    /**
     * Validates the label template and turns each bs_lpn_stock row into printable data through
     * setLpnStockOtherAttr; every handler below depends on it.
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    /**
     * Supplies the wmsGetPdaPrintData hook, which runs after all handlers and receives both the
     * request and the assembled result.
     */
    @Autowired
    private WmsServiceIntercept wmsServiceIntercept;

    /**
     *
     * 参数: params - 参数
     * 返回: 查询的结果
     * -----------------------
     * params:
     *      label_temp_code - 标签模板编码
     *      print_method - 打印方式
     *      pda_print_data - pda打印数据
     * -----------------------
     * result:
     *    print_datas - 打印数据
     *    label_temp_code - 标签模板编码
     * -----------------------
     **/
    public DataRow getPdaPrintData(DataRow params) {
        // All three keys are required, and pda_print_data must hold a nested DataRow because it is
        // read with getObject below; whatever checkLabelTempData returns becomes the result, and
        // its fields stay in the reply unless a handler overwrites label_temp_code or print_datas.
        checkHelper.checkParams(params, new String[]{"label_temp_code","print_method","pda_print_data"}, 3L);
        DataRow result = bsLabelPrintService.checkLabelTempData(params);

        DataRow pdaPrintParams = params.getObject("pda_print_data", DataRow.class);
        // check_type is a bit mask, so several handlers can run in one call; for example, 1536 =
        // 512 + 1024 runs the part-in-store handler and then the output handler, and the second
        // one's print_datas replaces the first's.
        long checkType = pdaPrintParams.getLong("check_type");

        // Handlers run in fixed ascending bit order, not in the order they are declared below, and
        // that order decides which print_datas wins when bits are combined.
        if(CoreUtils.bitIsSet(checkType, 512L)) {
            this.getPdaPrintDataForPartInStore(pdaPrintParams,result);
        }
        if (CoreUtils.bitIsSet(checkType, 1024L)) {
            this.getPdaPrintDataForMpOut(pdaPrintParams,result);
        }
        if(CoreUtils.bitIsSet(checkType, 2048L)){
            this.getPdaPrintDataForMergeInStore(pdaPrintParams,result);
        }
        // This handler can return without touching result, and in that case any print_datas
        // written by an earlier handler is kept.
        if(CoreUtils.bitIsSet(checkType, 4096L)) {
            this.getPdaPrintDataForCbMtrl(pdaPrintParams,result);
        }
        if (CoreUtils.bitIsSet(checkType, 8192L)) {
            this.getPdaPrintDataForStockPack(pdaPrintParams,result);
        }
        if(CoreUtils.bitIsSet(checkType, 16384L)){
            this.getPdaPrintDataForStockUnPack(pdaPrintParams,result);
        }
        if(CoreUtils.bitIsSet(checkType, 32768L)){
            this.getPdaPrintDataForStockReprintLpn(pdaPrintParams,result);
        }
        if(CoreUtils.bitIsSet(checkType, 65536L)){
            this.getPdaPrintDataForMtrlChange(pdaPrintParams,result);
        }
        // Runs after every handler, so the hook sees the final print_datas and label_temp_code.
        checkHelper.checkCustomInterfaceCall(() -> wmsServiceIntercept.wmsGetPdaPrintData(params, result));
        return result;
    }

    /**
     *
     * 参数: pdaPrintParams - pda打印数据
     *      result - 结果集
     * 返回: void
     * -----------------------
     * params:
     *      print_lpn_id - lpn_id
     *      print_lpn_qty - 数量
     *      label_temp_code - 标签模板编码
     * -----------------------
     * result:
     *      print_datas - 打印数据
     * -----------------------
     **/
    private void getPdaPrintDataForStockReprintLpn(DataRow pdaPrintParams, DataRow result) {
        DataTable printDataTable = new DataTable();
        BigDecimal printLpnQty = pdaPrintParams.getNumeric("print_lpn_qty");
        DataRow checkDataRow = DataRowImpl.create();
        checkDataRow.setString("lpn_id",pdaPrintParams.getString("print_lpn_id"));
        // The stock row is looked up by lpn_id, and its lpn_qty is then replaced with
        // print_lpn_qty, so the label shows the requested quantity; a 100-unit LPN reprinted with
        // print_lpn_qty 30 prints 30.
        DataRow newBsLpnStockRow = checkHelper.
                checkData("bs_lpn_stock",checkDataRow,1L);
        newBsLpnStockRow.setNumeric("lpn_qty",printLpnQty);
        printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(newBsLpnStockRow));
        // A non-empty label_temp_code inside pda_print_data overrides the template returned by the
        // validation step; otherwise the validated one stays.
        if(pdaPrintParams.existsAndNotEmpty("label_temp_code")){
            result.setObject("label_temp_code",pdaPrintParams.getString("label_temp_code"));
        }
        result.setObject("print_datas",printDataTable);
    }

    /**
     *
     * 参数: pdaPrintParams - pda打印数据
     *      result - 结果集
     * 返回: void
     * -----------------------
     * params:
     *      lpn_id - lpn_id
     * -----------------------
     * result:
     *      print_datas - 打印数据
     * -----------------------
     **/
    private void getPdaPrintDataForMergeInStore(DataRow pdaPrintParams, DataRow result) {
        DataTable printDataTable = new DataTable();
        DataRow checkDataRow = DataRowImpl.create();
        // lpn_id is read without a presence check, and exactly one stock row is looked up, so the
        // table never holds more than one entry.
        checkDataRow.setString("lpn_id",pdaPrintParams.getString("lpn_id"));
        DataRow newBsLpnStockRow = checkHelper.
                checkData("bs_lpn_stock",checkDataRow,1L);
        printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(newBsLpnStockRow));
        result.setObject("print_datas",printDataTable);
    }

    /**
     *
     * 参数: pdaPrintParams - pda打印信息
     *      result - 结果集
     * 返回: void
     * -----------------------
     * params:
     *      print_lpn_id - 新lpn
     *      print_lpn_qty - 新lpn数量
     *      print_old_lpn_id - 旧lpn
     * -----------------------
     * result:
     *      print_datas - 打印数据
     * -----------------------
     **/
    private void getPdaPrintDataForMpOut(DataRow pdaPrintParams, DataRow result) {
        DataTable printDataTable = new DataTable();
        // The new LPN is added first, with its quantity overridden by print_lpn_qty, and the old
        // LPN second, with its stored quantity; either is skipped when its id is empty, so the
        // table holds zero, one or two rows.
        if(pdaPrintParams.existsAndNotEmpty("print_lpn_id")){
            BigDecimal printLpnQty = pdaPrintParams.getNumeric("print_lpn_qty");
            DataRow checkDataRow = DataRowImpl.create();
            checkDataRow.setString("lpn_id",pdaPrintParams.getString("print_lpn_id"));
            DataRow newBsLpnStockRow = checkHelper.
                    checkData("bs_lpn_stock",checkDataRow,1L);
            newBsLpnStockRow.setNumeric("lpn_qty",printLpnQty);
            printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(newBsLpnStockRow));
        }
        if(pdaPrintParams.existsAndNotEmpty("print_old_lpn_id")){
            DataRow checkDataRow = DataRowImpl.create();
            checkDataRow.setString("lpn_id",pdaPrintParams.getString("print_old_lpn_id"));
            DataRow oldBsLpnStockRow = checkHelper.
                    checkData("bs_lpn_stock",checkDataRow,1L);
            printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(oldBsLpnStockRow));
        }
        result.setObject("print_datas",printDataTable);
    }
    /**
     *
     * 参数: pdaPrintParams - pda打印信息
     *      result - 结果集
     * 返回: void
     * -----------------------
     * params:
     *      new_lpn_id - 新lpn
     *      old_lpn_id - 旧lpn
     * -----------------------
     * result:
     *      print_datas - 打印数据
     * -----------------------
     **/
    private void getPdaPrintDataForPartInStore(DataRow pdaPrintParams, DataRow result) {
        DataTable printDataTable = new DataTable();
        // The old LPN is added before the new one, the reverse of the output handler's order, and
        // each is skipped when its id is empty.
        if(pdaPrintParams.existsAndNotEmpty("old_lpn_id")){
            DataRow checkDataRow = DataRowImpl.create();
            checkDataRow.setString("lpn_id",pdaPrintParams.getString("old_lpn_id"));
            DataRow oldBsLpnStockRow = checkHelper.
                    checkData("bs_lpn_stock",checkDataRow,1L);
            printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(oldBsLpnStockRow));
        }
        if(pdaPrintParams.existsAndNotEmpty("new_lpn_id")){
            DataRow checkDataRow = DataRowImpl.create();
            checkDataRow.setString("lpn_id",pdaPrintParams.getString("new_lpn_id"));
            DataRow newBsLpnStockRow = checkHelper.
                    checkData("bs_lpn_stock",checkDataRow,1L);
            printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(newBsLpnStockRow));
        }
        result.setObject("print_datas",printDataTable);
    }

    /**
     *
     * 参数: pdaPrintParams - pda打印数据
     *      result - 打印结果集
     * 返回: void
     * -----------------------
     * params:
     *      is_need_print - 是否需要打印
     *      sub_lpn_stock_row_list - 子lpn信息
     *      prt_template_code - 打印模板
     * -----------------------
     * result:
     *      print_datas - 打印数据
     *      label_temp_code - 标签模板编码
     * -----------------------
     **/
    private void getPdaPrintDataForCbMtrl(DataRow pdaPrintParams, DataRow result) {
        DataTable printDataTable = new DataTable();
        // Defaults to n, so nothing is printed unless the caller sends is_need_print with some
        // other value; on that early return, result is left unchanged.
        String isNeedPrint = "n";
        
        if(pdaPrintParams.existsAndNotEmpty("is_need_print")){
            isNeedPrint = pdaPrintParams.getString("is_need_print");
        }
        if("n".equals(isNeedPrint)){
            return;
        }
        ArrayList<DataRowImpl> subLpnStockRowList = new ArrayList<>();
        if(pdaPrintParams.existsAndNotEmpty("sub_lpn_stock_row_list")){
            subLpnStockRowList = pdaPrintParams.getObject("sub_lpn_stock_row_list",
                    ArrayList.class);
        }
        String prtTemplateCode = null;
        if(pdaPrintParams.existsAndNotEmpty("prt_template_code")){
            prtTemplateCode = pdaPrintParams.getString("prt_template_code");
        }
        if(!CollectionUtils.isEmpty(subLpnStockRowList)){
            // 列表元素实际为反序列化得到的Map
            for(HashMap<String, Object> subLpnStockMap : (ArrayList<HashMap<String, Object>>) (ArrayList) subLpnStockRowList){
                // Each map is copied into a fresh DataRow and enriched directly, with no
                // bs_lpn_stock lookup, so these labels carry exactly the values the caller sent.
                DataRow subLpnStockRow = DataRowImpl.create();
                subLpnStockRow.addMap(subLpnStockMap);
                printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(subLpnStockRow));
            }

        }
        // label_temp_code is written even when prt_template_code was absent; it is then set to
        // null, replacing the validated template code.
        result.setObject("label_temp_code", prtTemplateCode);
        result.setObject("print_datas",printDataTable);
    }

    /**
     *
     * 参数: pdaPrintParams - pda打印数据
     *      result - 查询结果集
     * 返回: void
     * -----------------------
     * params:
     *      after_pack_ext_lpn - 子外箱号
     * -----------------------
     * result:
     *      print_datas - 打印数据
     * -----------------------
     **/
    private void getPdaPrintDataForStockPack(DataRow pdaPrintParams,DataRow result) {
        DataTable printDataTable = new DataTable();
        if(pdaPrintParams.existsAndNotEmpty("after_pack_ext_lpn")){
            DataRow checkDataRow = DataRowImpl.create();
            // The lookup uses the lpn value rather than lpn_id; when after_pack_ext_lpn is empty,
            // an empty print_datas table is still written.
            checkDataRow.setString("lpn",pdaPrintParams.getString("after_pack_ext_lpn"));
            DataRow drLpnStock = checkHelper.
                    checkData("bs_lpn_stock",checkDataRow,1L);
            printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(drLpnStock));
        }
        result.setObject("print_datas",printDataTable);

    }

    /**
     *
     * 参数: pdaPrintParams - pda打印数据
     *      result - 打印结果集
     * 返回: void
     * -----------------------
     * params:
     *      after_unpack_inner_lpn - 子內箱号
     *      after_unpack_inner_lpn_table - 子内箱号table
     * -----------------------
     * result:
     *      print_datas - 打印数据
     * -----------------------
     **/
    private void getPdaPrintDataForStockUnPack(DataRow pdaPrintParams, DataRow result) {
        DataTable printDataTable = new DataTable();
        if(pdaPrintParams.existsAndNotEmpty("after_unpack_inner_lpn")){
            DataRow checkDataRow = DataRowImpl.create();
            checkDataRow.setString("lpn",pdaPrintParams.getString("after_unpack_inner_lpn"));
            DataRow drLpnStock = checkHelper.
                    checkData("bs_lpn_stock",checkDataRow,1L);
            printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(drLpnStock));
        }
        // An LPN given both as after_unpack_inner_lpn and inside this table is added twice.
        if(pdaPrintParams.existsAndNotEmpty("after_unpack_inner_lpn_table")){
            DataTable dsInnerLpn = pdaPrintParams.getObject("after_unpack_inner_lpn_table",
                    DataTable.class);
            dsInnerLpn.forEach(drInnerLpn -> {
                DataRow checkDataRow = DataRowImpl.create();
                checkDataRow.setString("lpn",drInnerLpn.getString("lpn"));
                DataRow drLpnStock = checkHelper.
                        checkData("bs_lpn_stock",checkDataRow,0L);
                if(drLpnStock!=null){
                    printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(drLpnStock));
                }
            });
        }
        result.setObject("print_datas",printDataTable);
    }

    /**
     *
     * 参数: pdaPrintParams - pda打印信息
     *      result - 封装结果
     * 返回: void
     * -----------------------
     * params:
     *      lpn_id - lpn_id
     * -----------------------
     * result:
     *      print_datas - 打印信息
     * -----------------------
     **/
    private void getPdaPrintDataForMtrlChange(DataRow pdaPrintParams, DataRow result){
        DataTable printDataTable = new DataTable();
        // A missing lpn_id is tolerated here and yields an empty print_datas table.
        if(pdaPrintParams.existsAndNotEmpty("lpn_id")){
            DataRow checkDataRow = DataRowImpl.create();
            checkDataRow.setString("lpn_id",pdaPrintParams.getString("lpn_id"));
            DataRow bsLpnStockRow = checkHelper.
                    checkData("bs_lpn_stock",checkDataRow,1L);
            printDataTable.add(bsLabelPrintService.setLpnStockOtherAttr(bsLpnStockRow));
        }

        result.setObject("print_datas",printDataTable);
    }
}
