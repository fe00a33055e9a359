package com.renvevex.ims.fa.core.dbinit.util;

/**
 * 字段映射DTO
 */
public class ColumnMapDto {
    /**
     * 字段值
     */
    private String columnValue;

    /**
     * 字段值名称
     */
    private String columnValueName;

    /**
     * 背景色
     */
    private String backgroundColor;

    /**
     * 字段值key, 使用消息名称外部化
     */
    private String columnValuekey = "";

    /**
     * 构造函数
     *
     * @param columnValue     字段值
     * @param columnValueName 字段值名称
     * @param backgroundColor 背景色
     */
    public ColumnMapDto(final String columnValue, final String columnValueName, final String backgroundColor) {
        // columnValuekey stays "" unless it is set.
        this.columnValue = columnValue;
        this.columnValueName = columnValueName;
        this.backgroundColor = backgroundColor;
    }

    /**
     * 构造函数,背景色默认为空
     *
     * @param columnValue     字段值
     * @param columnValueName 字段值名称
     */
    public ColumnMapDto(final String columnValue, final String columnValueName) {
        // The background colour defaults to "" rather than null.
        this(columnValue, columnValueName, "");
    }

    /**
     * 获取字段值
     *
     * @return 字段值
     */
    public String getColumnValue() {
        return columnValue;
    }

    /**
     * 设置字段值
     *
     * @param columnValue 字段值
     */
    public void setColumnValue(final String columnValue) {
        this.columnValue = columnValue;
    }

    /**
     * 获取字段值名称
     *
     * @return 字段值名称
     */
    public String getColumnValueName() {
        return columnValueName;
    }

    /**
     * 设置字段值名称
     *
     * @param columnValueName 字段值名称
     */
    public void setColumnValueName(final String columnValueName) {
        this.columnValueName = columnValueName;
    }

    /**
     * 获取背景色
     *
     * @return 背景色
     */
    public String getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * 设置背景色
     *
     * @param backgroundColor 背景色
     */
    public void setBackgroundColor(final String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    /**
     * 获取字段值key, 使用消息名称外部化, 默认为空
     *
     * @return columnValuekey 字段值key, 使用消息名称外部化
     */
    public String getColumnValuekey() {
        // The default is "". Column.addMapValue(ColumnMapDto) copies this value into
        // column_value_key.
        return columnValuekey;
    }

    /**
     * 设置字段值key, 使用消息名称外部化
     *
     * @param columnValuekey 字段值key, 使用消息名称外部化
     */
    public void setColumnValuekey(final String columnValuekey) {
        this.columnValuekey = columnValuekey;
    }

}
