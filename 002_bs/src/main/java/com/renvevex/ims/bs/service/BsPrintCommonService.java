/*
 * Builds the label-print payload for a PDA request. getPdaPrintData validates the label template
 * through the label print service to get a result row, can add LPN print data, then hands params
 * and result to the custom intercept hook before returning. The LPN branch may overwrite
 * label_temp_code in the caller's params and replace the result's contents in place, so every
 * later step sees that template.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.bs.util.BsServiceIntercept;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.web.util.BaseService;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 打印公共服务类
 */
public class BsPrintCommonService extends BaseService {
    /**
     * 注入标签打印服务
     */
    @Autowired
    private BsLabelPrintService bsLabelPrintService;
    /**
     * 注入公共服务拦截类
     */
    @Autowired
    private BsServiceIntercept bsServiceIntercept;
    /**
     * 注入公共服务类
     */
    @Autowired
    private BsService bsService;
    /**
     * 注入库存服务类
     */
    @Autowired
    private BsLpnStockService bsLpnStockService;

    /**
     * 获取PDA打印数据
     * <pre>
     * 参数:
     *      label_temp_code: 标签模板代码. 字符
     *      print_method:    打印方式
     *      pda_print_data:  PDA打印参数, 结构:
     *          check_type:  检查类型, 按位（0x200）为1时按LPN获取打印数据
     *          lpn_id(选填): LPN标识
     * 结果: 标签模板数据及打印数据(print_datas)
     * </pre>
     *
     * @param params 标签打印数据
     * @return 标签打印相关数据
     */
    public DataRow getPdaPrintData(DataRow params) {
        // must be set: "label_temp_code", "print_method", "pda_print_data"
        checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method", "pda_print_data"}, 3L);

        // 校验模板代码
        DataRow result = bsLabelPrintService.checkLabelTempData(params);
        DataRow pdaPrintParams = params.getObject("pda_print_data", DataRow.class);
        // 0x200: 按LPN获取打印数据
        long checkType = pdaPrintParams.getLong("check_type");
        // 512 is 0x200, so a check_type of 0x201 takes the LPN branch and 0x001 does not; without
        // it print_datas is never set.
        if (CoreUtils.bitIsSet(checkType, 512L)) {
            getPdaPrintDataForLpnQuery(params, pdaPrintParams, result);
        }

        // Runs after the LPN step so the hook sees print_datas and any replaced template data.
        checkHelper.checkCustomInterfaceCall(() -> {
            bsServiceIntercept.bsGetPdaPrintData(params, result);
        });

        return result;
    }

    /**
     * PDA LPN查询打印
     *
     * @param params 标签打印数据, 含 label_temp_code(标签模板代码)
     * @param pdaPrintParams PDA打印参数
     * @param result 返回结果, 写入 print_datas
     */
    private void getPdaPrintDataForLpnQuery(DataRow params, DataRow pdaPrintParams, DataRow result) {
        // Stays empty when lpn_id is absent, so print_datas is still set, to an empty table.
        DataTable printDataTable = new DataTable();
        if (pdaPrintParams.existsAndNotEmpty("lpn_id")) {
            // 校验lpn_stock
            DataRow lpnStockRow = checkHelper.checkData("bs_lpn_stock", pdaPrintParams, 1L);

            DataRow prtMdCodeParams = DataRowImpl.create();
            prtMdCodeParams.setString("lpn_id", lpnStockRow.getString("lpn_id"));
            prtMdCodeParams.setInt("lpnattr_type", 2);
            // Looks up the LPN's attribute row of type 2; a missing row or empty value keeps the
            // template code from the request.
            DataRow prtMdRow = checkHelper.checkData("bs_lpn_attr", prtMdCodeParams, 0L);
            if (prtMdRow != null && prtMdRow.existsAndNotEmpty("lpnattr_value")) {
                // 获取附加属性里的label_temp_code,并检查合法性
                params.setString("label_temp_code", prtMdRow.getString("lpnattr_value"));
                DataRow newResult = bsLabelPrintService.checkLabelTempData(params);
                // Cleared and refilled rather than reassigned so the caller's result object holds
                // the new template data.
                result.clear();
                result.addAll(newResult);
            }

            // 查询LPN信息
            List<String> lpnIdList = new ArrayList<>(16);
            lpnIdList.add(lpnStockRow.getString("lpn_id"));
            // Receives params after any label_temp_code override; the list holds only this one
            // LPN.
            printDataTable = bsLpnStockService.getStockPrintDataTable(params, lpnIdList);
        }

        result.setObject("print_datas", printDataTable);
    }

}
