/*
 * Base for one export target. It picks which columns of a DataTable may be exported, turns each
 * cell into an output value, and tracks how many rows it holds against a capacity.
 * setAvailableColumns must run before getValue, because getValue returns an empty string for any
 * column missing from the resulting map. getValue first offers each cell to an optional
 * ExportCallback, then falls back to date formatting, value-name mapping or the raw object, using
 * helpers from the AppBeanContext. Subclasses write rows in writeDataTable and advance position
 * through setPosition, so isFull tells a caller when the entry has no room left.
 */
package com.renvevex.ims.fa.web.export.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.dao.util.AbstractModel;
import com.renvevex.ims.fa.web.dao.util.ExportValueEventObject;
import com.renvevex.ims.fa.web.util.AppBeanContext;

import java.io.Closeable;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 导出入口基类
 */
public abstract class AbstractExportEntry implements Closeable {
    /**
     * Fixed at construction. It supplies the column lists, the column-map switch and the column
     * titles read below.
     */
    @Getter
    private final DataRow exportParams;
    @Getter
    @Setter
    private String name = "";
    /**
     * Insertion-ordered, so iterating it follows the export_columns list, or the table's own
     * column order when no list is given.
     */
    @Getter
    private Map<String, ColumnAttribute> availableColumns = new LinkedHashMap<>();
    /**
     * Count of rows or slots used. Only subclasses change it, through setPosition.
     */
    @Getter
    private int position = 0;
    /**
     * Zero means unset. Callers read it through getCapacity, which turns zero or a negative value
     * into 1.
     */
    private int capacity = 0;
    @Getter
    private boolean enableColumnMap = true;

    @Getter
    @Setter
    private AppBeanContext appBeanContext;

    @Getter
    @Setter
    private ExportCallback exportCallback = null;

    @Getter
    @Setter
    private AbstractModel dataModel;

    public AbstractExportEntry(DataRow exportParams) {
        this.exportParams = exportParams;
        // Overrides the field default of true every time, so a missing parameter or any value
        // other than exactly "y" turns mapping off.
        enableColumnMap = "y".equals(exportParams.getString("enable_column_map"));
    }

    /**
     * 设置可用的显示列
     *
     * @param dataTable 导出表
     */
    public void setAvailableColumns(DataTable dataTable) {
        // Empty arrays make the code fall through to the table's full column list when neither
        // parameter is present.
        String[] columns = new String[0];
        String[] excludeColumns = new String[0];
        if (this.exportParams.existsAndNotEmpty("export_columns")) {
            // Lower-cased and split on commas. Entries are trimmed later, so "Name, Code" becomes
            // lookups for "name" and "code".
            columns = this.exportParams.getString("export_columns").toLowerCase().split(",");
        }
        if (this.exportParams.existsAndNotEmpty("exclude_columns")) {
            excludeColumns = this.exportParams.getString("exclude_columns").toLowerCase().split(",");
        }

        // An explicit column list wins, and exclude_columns is ignored in that case.
        if (columns.length > 0) {
            for (String columnCode : columns) {
                if (StringUtils.isNotEmpty(columnCode.trim())) {
                    ColumnAttribute column = dataTable.getColumnAttributeByCode(columnCode.trim());
                    // Only types i, li, s, n, d and m are exportable. An unknown code yields null
                    // and is skipped.
                    boolean exportable = column != null &&
                            ("i".equals(column.getType()) ||
                                    "li".equals(column.getType()) ||
                                    "s".equals(column.getType()) ||
                                    "n".equals(column.getType()) ||
                                    "d".equals(column.getType()) ||
                                    "m".equals(column.getType()));
                    if (exportable) {
                        // Keyed by the column's name, not the requested code. A repeated entry
                        // overwrites the same key and keeps its first position.
                        availableColumns.put(column.getName(), column);
                    }
                }
            }
        } else {
            // Copied into an effectively final local because the lambda below cannot capture the
            // reassigned excludeColumns.
            String[] excludes = excludeColumns;
            dataTable.getColumns().forEach(column -> {
                boolean exportable = column != null &&
                        ("i".equals(column.getType()) ||
                                "li".equals(column.getType()) ||
                                "s".equals(column.getType()) ||
                                "n".equals(column.getType()) ||
                                "d".equals(column.getType()) ||
                                "m".equals(column.getType()));
                // ArrayUtils.contains compares with equals, so a name must equal a listed entry
                // exactly. These entries are not trimmed.
                if (exportable &&
                        !ArrayUtils.contains(excludes, column.getName())) {
                    availableColumns.put(column.getName(), column);
                }
            });
        }
    }

    /**
     * Returns the value to write for one cell. Columns not in availableColumns give an empty
     * string. Otherwise a non-null callback result is used as is; if there is none, the default
     * rules apply.
     */
    public Object getValue(DataRow dataRow, String columnCode) {
        Object result;
        ColumnAttribute column = availableColumns.get(columnCode);
        if (column != null) {
            // 判断是否存在回调函数
            if (this.getExportCallback() != null) {
                // The event gets the mapping flag read again from the export params rather than
                // from the field.
                boolean isColumnMap = "y".equals(this.getExportParams().getString("enable_column_map"));
                ExportValueEventObject eventObject = new ExportValueEventObject(
                        this.getDataModel(), dataRow, columnCode, this.getExportParams(), isColumnMap);
                Object objectValue = this.getExportCallback().getExportValue(eventObject);
                // A null callback result means "no override", so a callback cannot force a blank
                // or null output this way.
                if (objectValue != null) {
                    return objectValue;
                }
            }
            // 开始获取值
            if (dataRow.notExists(columnCode) || dataRow.isNull(columnCode)) {
                // A missing key and a null value both export as an empty string.
                result = "";
            } else {
                if ("d".equals(column.getType())) {
                    // Date columns are always formatted through the FormatHelper, and value-name
                    // mapping is never applied to them.
                    result = this.getAppBeanContext().getFormatHelper().formatDateTime(dataRow.getDate(columnCode));
                } else {
                    // Mapping needs both the switch and a mapping that the ColumnMapHelper knows
                    // for this column code. The raw value is passed to it as a string.
                    if (this.isEnableColumnMap() && this.getAppBeanContext().getColumnMapHelper().exists(columnCode)) {
                        result = this.getAppBeanContext().getColumnMapHelper().getColumnValueName(columnCode, dataRow.getString(columnCode));
                    } else {
                        result = dataRow.getObject(columnCode);
                    }
                }
            }
        } else {
            result = "";
        }
        return result;
    }

    /**
     * 获取该导出入口的容量大小
     *
     * @return 容量
     */
    public int getCapacity() {
        return this.capacity > 0 ? this.capacity : 1;
    }

    protected void setPosition(int position) {
        this.position = position;
    }

    protected void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    /**
     * 获取当前导出入口是否已满
     *
     * @return true-已满 false-未满
     */
    public boolean isFull() {
        // Exact equality. With capacity unset, getCapacity gives 1, so the entry reports full once
        // position reaches 1.
        return this.position == this.getCapacity();
    }

    /**
     * 写入数据
     *
     * @param exportTable 导出表
     * @param fromIndex   写入的开始行
     * @return 实际写入行的行数
     * @throws IOException io异常
     */
    public abstract int writeDataTable(DataTable exportTable, int fromIndex) throws IOException;

    /**
     * 关闭入口
     *
     * @throws IOException io异常
     */
    @Override
    public abstract void close() throws IOException;

    /**
     * 获取列的显示名称，列名
     *
     * @param exportTable 导出表
     * @param columnCode  列名称
     * @return 显示名称
     */
    protected String getColumnName(DataTable exportTable, String columnCode) {
        // Title resolution order: a matching key in the column_title DataRow from the params, then
        // the column's non-empty caption, then a message lookup.
        DataRow columnTitle = null;
        if (getExportParams() != null && getExportParams().exists("column_title")) {
            columnTitle = getExportParams().getObject("column_title", DataRow.class);
        }
        String result;
        if (columnTitle != null && columnTitle.exists(columnCode)) {
            result = columnTitle.getString(columnCode);
        } else {
            ColumnAttribute columnAttribute = exportTable.getColumnAttributeByCode(columnCode);
            if (columnAttribute != null && StringUtils.isNotEmpty(columnAttribute.getCaption())) {
                result = columnAttribute.getCaption();
            } else {
                // For example, code "amount" is looked up under message key "column.amount".
                result = this.getAppBeanContext().getMessageHelper().get("column." + columnCode);
            }
        }
        return result;
    }
}
