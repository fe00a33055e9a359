/*
 * Contract for writing the export of a data model, of a dynamic query, or of the table named by
 * export_table into an HTTP response. The three-argument data model form adds nothing of its own:
 * it forwards to the four-argument form with a null callback. An implementation therefore supplies
 * only the three abstract overloads.
 */
package com.renvevex.ims.fa.web.export;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.util.AbstractDataModel;
import com.renvevex.ims.fa.web.dao.util.DynamicQueryModel;
import com.renvevex.ims.fa.web.dao.util.DynamicQueryModelDesc;
import com.renvevex.ims.fa.web.export.util.ExportCallback;

import javax.servlet.http.HttpServletResponse;

/**
 * 导出帮助类<br/>
 * 按 exportParams 中的 format（txt/csv/xls/xlsx）生成导出文件并写入 response
 */
public interface ExportHelper {

    /**
     * 导出数据模型的数据
     *
     * @param dataModel      数据模型
     * @param exportParams   导出参数
     * @param response       响应
     * @param exportCallback 导出取值回调，可为 null
     */
    public void export(AbstractDataModel dataModel, DataRow exportParams, HttpServletResponse response, ExportCallback exportCallback);

    /**
     * 导出数据模型的数据（无回调）
     *
     * @param dataModel    数据模型
     * @param exportParams 导出参数
     * @param response     响应
     */
    default public void export(final AbstractDataModel dataModel, final DataRow exportParams, final HttpServletResponse response) {
        // Passes null for the callback, which the four-argument method accepts, so values are
        // taken without a callback.
        export(dataModel, exportParams, response, null);
    }

    /**
     * 导出动态查询的数据
     *
     * @param queryModel 动态查询模型
     * @param modelDesc  动态查询描述
     * @param response   响应
     */
    public void export(DynamicQueryModel queryModel, DynamicQueryModelDesc modelDesc, HttpServletResponse response);

    /**
     * 导出 exportParams 中 export_table 的数据
     *
     * @param exportParams   导出参数
     * @param response       响应
     * @param exportCallback 导出取值回调，可为 null
     */
    public void export(DataRow exportParams, HttpServletResponse response, ExportCallback exportCallback);
}
