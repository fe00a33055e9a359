/*
 * Optional hooks that a data model calls around its select, default-value, update, per-row update
 * and virtual import steps. Every method has an empty default body, so an implementation overrides
 * only the steps it needs and leaves the arguments of all the others untouched.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.imports.util.ImportRowEventObject;

/**
 * Web 数据模型拦截器<br/>
 * 可选 Bean：注册后，每个数据模型在查询、默认值、更新各步骤中在自身钩子之后调用它
 */
public interface WebDataModelIntercept {

    default public void beforeSelect(final AbstractDataModel dataModel, final SelectParams selectParams, final DataRow fixedParams) {
    }

    default public void afterSelect(final AbstractDataModel dataModel, final SelectParams selectParams, final DataRow fixedParams, final DataTable result) {
    }

    /**
     * An empty result keeps the base SELECT SQL of the model.
     */
    default public String getReportBaseSelectSql(final AbstractModel model, final SelectParams selectParams, final DataRow parentRow, final DataRow fixedParams) {
        return "";
    }

    /**
     * defaultValues is handed in to be filled in place; nothing is returned.
     */
    default public void getDefaultValues(final AbstractModel model, final DataRow defaultValues) {
    }

    default public void beforeUpdate(final AbstractDataModel dataModel, final DataTable dataTable) {
    }

    /**
     * Besides the updated table, it receives the result row of the update, so a hook can read what
     * the update produced.
     */
    default public void afterUpdate(final AbstractDataModel dataModel, final DataTable dataTable, final DataRow result) {
    }

    default public void beforeUpdateRow(final AbstractDataModel dataModel, final UpdateRowEventObject eventObject) {
    }

    default public void afterUpdateRow(final AbstractDataModel dataModel, final UpdateRowEventObject eventObject) {
    }

    default public void beforeVirtualImportRow(final AbstractDataModel dataModel, final ImportRowEventObject eventObject) {
    }
}
