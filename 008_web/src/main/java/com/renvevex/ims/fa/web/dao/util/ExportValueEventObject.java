/*
 * Immutable bundle of a model, a data row, a column code, an export parameter row and a columnMap
 * flag, all set once in the constructor and read through getters. The fields are final, but the
 * DataRow objects they point to can still be changed through their own setters.
 */
package com.renvevex.ims.fa.web.dao.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;

public class ExportValueEventObject {

    private final AbstractModel model;
    private final DataRow dataRow;
    private final String columnCode;
    private final DataRow exportParams;
    private final boolean columnMap;

    public ExportValueEventObject(final AbstractModel model, final DataRow dataRow, final String columnCode, final DataRow exportParams, final boolean columnMap) {
        this.model = model;
        this.dataRow = dataRow;
        this.columnCode = columnCode;
        this.exportParams = exportParams;
        this.columnMap = columnMap;
    }

    public AbstractModel getModel() {
        return model;
    }

    public DataRow getDataRow() {
        return dataRow;
    }

    public String getColumnCode() {
        return columnCode;
    }

    public DataRow getExportParams() {
        return exportParams;
    }

    public boolean isColumnMap() {
        return columnMap;
    }
}
