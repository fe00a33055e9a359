/*
 * Serves label printing with two steps: validating a label template request, and assembling a flat
 * row of batch stock data. checkLabelTempData checks the request, loads the template and rejects
 * preview or direct printing for any tool type other than 0 or 1. It returns the tool type, the
 * template code and, for types 1 and 4, the template file bytes. setLpnStockOtherAttr looks up the
 * master data rows referenced by a stock row and merges them with the stock row into one result.
 */
package com.renvevex.ims.bs.service;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.web.util.BaseService;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 标签打印服务
 *
 */
public class BsLabelPrintService extends BaseService {

    @Autowired
    private BsService bsService;
    @Autowired
    private ColumnMapHelper columnMapHelper;

    /**
     * 检查标签打印模板数据
     *
     * @param params 请求参数
     * <pre>
     *  含有属性：
     *  print_method   打印类型（1、直接打印）
     *  label_temp_code   标签模板代码
     *  is_preview  是否有预览功能（y、n 默认为 n）
     * </pre>
     * @return DataRow
     */
    public DataRow checkLabelTempData(final DataRow params) {

        // label_temp_code and print_method must be present before any lookup.
        this.checkHelper.checkParams(params, new String[]{"label_temp_code", "print_method"},
                3L);

        // 默认不启用预览
        if (params.notExistsOrIsEmpty("is_preview")) {
            // The default is written into params itself, so the caller sees it and
            // getLabelTempData receives it later.
            params.setString("is_preview", "n");
        }

        DataRow result = DataRowImpl.create();

        DataRow labelTempParam = DataRowImpl.create();
        labelTempParam.setString("label_temp_code", params.getString("label_temp_code"));
        // The template is looked up by label_temp_code alone.
        DataRow tempDb = this.checkHelper.checkData(
                "bs_label_temp", labelTempParam, 9L);

        // 如果有预览，校验模板打印工具类型是否支持预览
        if ("y".equals(params.getString("is_preview"))) {

            // Preview is allowed only for tool types 0 and 1. For example, type 4 with is_preview
            // "y" throws bs.msg.2465, naming the type through columnMapHelper.
            boolean notSupportPreview = 1 != tempDb.getInt("prt_tool_type") && 0 != tempDb.getInt("prt_tool_type");

            if (notSupportPreview) {
                throw new BusinessException(this.messageHelper.getAsFormat(
                        "bs.msg.2465",
                        params.getString("label_temp_code"),
                        this.columnMapHelper.getColumnValueName("prt_tool_type", tempDb.getInt("prt_tool_type"))));
            }

        }

        // 如果想直接打印，需要校验打印工具类型
        boolean flag = (1 == params.getInt("print_method")) &&
                (1 != tempDb.getInt("prt_tool_type") && 0 != tempDb.getInt("prt_tool_type"));

        // Direct printing (print_method 1) has the same 0-or-1 restriction. Type 4 with
        // print_method 2 passes both checks and goes on to load its file.
        if (flag) {
            throw new BusinessException(this.messageHelper.getAsFormat(
                    "bs.msg.0963",
                    params.getString("label_temp_code"),
                    this.columnMapHelper.getColumnValueName("prt_tool_type", tempDb.getInt("prt_tool_type"))));
        }

        // 打印工具类型为1或4的模板需获取模板文件数据，其余仅传递模板代码
        if (1 == tempDb.getInt("prt_tool_type") || 4 == tempDb.getInt("prt_tool_type")) {
            // For types 1 and 4, the template file is fetched and only its att_data bytes go into
            // the result. Type 0 passes the checks but returns no file data.
            DataRow labelTempDataRow = this.bsService.getLabelTempData(params);
            result.setObject("label_temp_data", labelTempDataRow.getBytes("att_data"));
        }

        // The tool type and code are always returned so that the caller can choose how to print.
        result.setInt("prt_tool_type", tempDb.getInt("prt_tool_type"));
        result.setString("label_temp_code", params.getString("label_temp_code"));

        return result;
    }

    /**
     * setLpnStockOtherAttr
     * <pre>
     *注释：通过批次库存其它属性：物料主数据，客户主数据、制造商主数据、供应商主数据；
     * </pre>
     *
     * @param bsLpnStockRow 批次库存数据
     * @return DataRowImpl
     */
    public DataRowImpl setLpnStockOtherAttr(DataRow bsLpnStockRow) {

        // Each lookup passes the whole stock row as the key parameters. The material lookup needs
        // both org_code and mtrl_code, while the others test only their own code column.
        DataRowImpl result = new DataRowImpl();

        //物料主数据
        if (bsLpnStockRow.existsAndNotEmpty("org_code") && bsLpnStockRow.existsAndNotEmpty("mtrl_code")) {
            DataRow bsMtrlRow = this.checkHelper.checkData("bs_mtrl",
                    bsLpnStockRow, 1L);

            result.addAll(bsMtrlRow);
        }

        // 客户主数据
        if (bsLpnStockRow.existsAndNotEmpty("cust_code")) {
            DataRow bsCustRow = this.checkHelper.checkData("bs_cust",
                    bsLpnStockRow, 1L);

            result.addAll(bsCustRow);
        }

        //制造商主数据
        if (bsLpnStockRow.existsAndNotEmpty("mf_code")) {

            DataRow bsMfRow = this.checkHelper.checkData("bs_mf", bsLpnStockRow, 1L);

            result.addAll(bsMfRow);
        }

        // 供应商主数据
        if (bsLpnStockRow.existsAndNotEmpty("sup_code")) {
            DataRow bsSupRow = this.checkHelper.checkData("bs_sup",
                    bsLpnStockRow, 1L);
            result.addAll(bsSupRow);
        }

        // The stock row is merged last, after all of the master data rows.
        result.addAll(bsLpnStockRow);

        return result;
    }
}
