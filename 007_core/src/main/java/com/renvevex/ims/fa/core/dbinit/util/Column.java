package com.renvevex.ims.fa.core.dbinit.util;

import com.renvevex.ims.fa.core.exception.SystemException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 字段
 */
public class Column {

    /**
     * 字段编码
     */
    private String columnCode = "";

    /**
     * 字段名称
     */
    private String columnName = "";

    /**
     * 字段类型
     */
    private ColumnType type = ColumnType.STRING;

    /**
     * 字段类型描述
     */
    private String typeDesc;

    /**
     * 字段宽度
     */
    private int size = 0;

    /**
     * 字段精度(scale)
     */
    private int precision = 0;

    /**
     * 是否可空, true: 可空; false: 非空
     */
    private boolean nullable = true;

    /**
     * 是否存储到数据库， 默认为TRUE
     */
    private boolean store = true;

    /**
     * 值映射
     */
    private Collection<Map<String, String>> valueMaps = new ArrayList<>();

    /**
     * 默认值
     */
    private Object defValue;

    /**
     * 构造函数
     *
     * @param columnCode 字段编码
     * @param columnName 字段名称
     * @param type       字段类型
     * @param size       字段宽度
     * @param precision  字段精度
     * @param nullable   是否可为空
     */
    public Column(final String columnCode, final String columnName, final ColumnType type, final int size,
                  final int precision, final boolean nullable) {
        // A column code is required; null or empty throws SystemException.
        if (StringUtils.isEmpty(columnCode)) {
            throw new SystemException("columnCode is empty.");
        }
        // The code is stored lower-cased and trimmed, e.g. " User_ID " becomes "user_id".
        this.columnCode = columnCode.toLowerCase().trim();
        // The column name is not checked and may be null.
        this.columnName = columnName;
        this.type = type;
        this.size = size;
        this.precision = precision;
        this.nullable = nullable;
    }

    /**
     * 构造函数
     *
     * @param columnCode 字段编码
     * @param columnName 字段名称
     * @param type       字段类型
     * @param size       字段宽度
     * @param precision  字段精度
     */
    public Column(final String columnCode, final String columnName, final ColumnType type, final int size,
                  final int precision) {
        this(columnCode, columnName, type, size, precision, true);
    }

    /**
     * 构造函数
     *
     * @param columnCode 字段编码
     * @param columnName 字段描述
     * @param type       字段类型
     */
    public Column(final String columnCode, final String columnName, final ColumnType type) {
        this(columnCode, columnName, type, 0, 0, true);
    }

    /**
     * 构造函数
     *
     * @param columnCode 字段编码
     * @param columnName 字段描述
     * @param type       字段类型
     * @param nullable   是否可为空
     */
    public Column(final String columnCode, final String columnName, final ColumnType type, final boolean nullable) {
        this(columnCode, columnName, type, 0, 0, nullable);
    }

    /**
     * 构造函数
     *
     * @param columnCode 字段编码
     * @param desc       字段定义, 采用此模板进行初始化
     */
    public Column(final String columnCode, final ColumnDesc desc) {
        // The template supplies name, type, size and precision, and nullable defaults to true.
        // typeDesc is set after this(...) because the main constructor takes no type description.
        this(columnCode, desc.getColumnName(), desc.getType(), desc.getSize(), desc.getPrecision(), true);
        this.typeDesc = desc.getTypeDesc();
        if (desc.getInitCallback() != null) {
            // The callback runs last, on a fully built column, so it can override fields or add
            // value maps. For example, ColumnDescDef.BOOL adds the y/n mappings here.
            desc.getInitCallback().init(this);
        }
    }

    /**
     * 构造函数
     *
     * @param columnCode 字段编码
     * @param desc       字段定义, 采用此模板进行初始化
     * @param nullable   是否可为空
     */
    public Column(final String columnCode, final ColumnDesc desc, final boolean nullable) {
        this(columnCode, desc.getColumnName(), desc.getType(), desc.getSize(), desc.getPrecision(), nullable);
        this.typeDesc = desc.getTypeDesc();
        if (desc.getInitCallback() != null) {
            desc.getInitCallback().init(this);
        }
    }

    /**
     * 构造函数
     *
     * @param columnCode 字段编码
     * @param columnName 字段描述
     * @param desc       字段定义, 采用此模板进行初始化
     */
    public Column(final String columnCode, final String columnName, final ColumnDesc desc) {
        // The given columnName replaces the template's name; everything else still comes from
        // desc.
        this(columnCode, columnName, desc.getType(), desc.getSize(), desc.getPrecision(), true);
        this.typeDesc = desc.getTypeDesc();
        if (desc.getInitCallback() != null) {
            desc.getInitCallback().init(this);
        }
    }

    /**
     * 构造函数
     *
     * @param columnCode 字段编码
     * @param columnName 字段描述
     * @param desc       字段定义, 采用此模板进行初始化
     * @param nullable   是否可为空
     */
    public Column(final String columnCode, final String columnName, final ColumnDesc desc, final boolean nullable) {
        this(columnCode, columnName, desc.getType(), desc.getSize(), desc.getPrecision(), nullable);
        this.typeDesc = desc.getTypeDesc();
        if (desc.getInitCallback() != null) {
            desc.getInitCallback().init(this);
        }
    }

    /**
     * 获取字段编码
     *
     * @return 字段编码
     */
    public String getColumnCode() {
        return columnCode;
    }

    /**
     * 设置字段编码
     *
     * @param columnCode 字段编码
     */
    public void setColumnCode(final String columnCode) {
        // Unlike the constructor, this throws RuntimeException and stores the code as given,
        // without lower-casing or trimming.
        if (StringUtils.isEmpty(columnCode)) {
            throw new RuntimeException("columnCode is empty.");
        }
        this.columnCode = columnCode;
    }

    /**
     * 获取字段名称
     *
     * @return 字段名称
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * 设置字段名称
     *
     * @param columnName 字段名称
     */
    public void setColumnName(final String columnName) {
        this.columnName = columnName;
    }

    /**
     * 获取字段类型
     *
     * @return 字段类型
     */
    public ColumnType getType() {
        return type;
    }

    /**
     * 设置字段类型
     *
     * @param type 字段类型
     */
    public void setType(final ColumnType type) {
        this.type = type;
    }

    /**
     * 获取字段类型描述
     *
     * @return 字段类型描述, 为空表示自动选择
     */
    public String getTypeDesc() {
        return typeDesc;
    }

    /**
     * 设置字段类型描述
     *
     * @param typeDesc 字段类型描述, 为空表示自动选择
     */
    public void setTypeDesc(final String typeDesc) {
        this.typeDesc = typeDesc;
    }

    /**
     * 获取字段宽度
     *
     * @return 字段宽度
     */
    public int getSize() {
        return size;
    }

    /**
     * 设置字段宽度
     *
     * @param size 字段宽度
     */
    public void setSize(final int size) {
        this.size = size;
    }

    /**
     * 获取字段精度
     *
     * @return 字段精度
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * 设置字段精度
     *
     * @param precision 字段精度
     */
    public void setPrecision(final int precision) {
        this.precision = precision;
    }

    /**
     * 是否可为空
     *
     * @return true: 可空; false: 不可空
     */
    public boolean isNullable() {
        return nullable;
    }

    /**
     * 设置可否为空
     *
     * @param nullable true: 可空; false: 不可空
     */
    public void setNullable(final boolean nullable) {
        this.nullable = nullable;
    }

    /**
     * 是否存储到数据库
     *
     * @return true: 存储; false: 不存储
     */
    public boolean isStore() {
        return store;
    }

    /**
     * 设置是否存储到数据库
     *
     * @param store true: 存储; false: 不存储
     */
    public Column setStore(final boolean store) {
        // This returns the column so calls can be chained, e.g. new
        // Column(...).setStore(false).setDefValue("n").
        this.store = store;
        return this;
    }

    /**
     * 获取默认值
     *
     * @return 默认值
     */
    public Object getDefValue() {
        return defValue;
    }

    /**
     * 设置默认值
     *
     * @param defValue 默认值
     */
    public Column setDefValue(final Object defValue) {
        this.defValue = defValue;
        return this;
    }

    /**
     * 获取值映射
     *
     * @return 值映射
     */
    public Collection<Map<String, String>> getValueMaps() {
        // This returns the live collection, so changes made through it change this column.
        return valueMaps;
    }

    /**
     * 添加值映射
     *
     * @param columnValue     字段值
     * @param columnValueName 字段值名称
     * @return 当前列
     */
    public Column addMapValue(final String columnValue, final String columnValueName) {
        return addMapValue(columnValue, columnValueName, "");
    }

    /**
     * 添加值映射
     *
     * @param columnValue     字段值
     * @param columnValueName 字段值名称
     * @param backgroundColor 背景色
     * @return 当前列
     */
    public Column addMapValue(final String columnValue, final String columnValueName, final String backgroundColor) {
        // Each mapping is a LinkedHashMap that keeps key insertion order. It records the column
        // code at call time, so a later setColumnCode does not update existing entries. Duplicate
        // values are not rejected.
        Map<String, String> maps = new LinkedHashMap<>();
        maps.put("column_code", this.getColumnCode());
        maps.put("column_value", columnValue);
        maps.put("column_value_name", columnValueName);
        maps.put("background_color", backgroundColor);
        this.valueMaps.add(maps);
        return this;
    }

    /**
     * 添加值映射
     *
     * @param columnMapDef 列映射定义
     * @return 当前列
     */
    public Column addMapValue(final ColumnMapDef columnMapDef) {
        // Each entry goes through the ColumnMapDto overload, so column_value_key is included.
        columnMapDef.getValues().forEach(columnMapDto -> this.addMapValue(columnMapDto));
        return this;
    }

    /**
     * 添加值映射
     *
     * @param columnValue     字段值
     * @param columnValueName 字段值名称
     * @return 当前列
     */
    public Column addMapValue(final int columnValue, final String columnValueName) {
        // An int value is stored as a decimal string, e.g. 1 becomes "1".
        return this.addMapValue(Integer.toString(columnValue), columnValueName, "");
    }

    /**
     * 添加值映射
     *
     * @param columnValue     字段值
     * @param columnValueName 字段值名称
     * @param backgroundColor 背景色
     * @return 当前列
     */
    public Column addMapValue(final int columnValue, final String columnValueName, final String backgroundColor) {
        return this.addMapValue(Integer.toString(columnValue), columnValueName, backgroundColor);
    }

    /**
     * 添加值映射
     *
     * @param columnMapDto 字段值映射
     * @return 当前列
     */
    public Column addMapValue(final ColumnMapDto columnMapDto) {
        Map<String, String> maps = new LinkedHashMap<>();
        maps.put("column_code", this.getColumnCode());
        maps.put("column_value", columnMapDto.getColumnValue());
        maps.put("column_value_name", columnMapDto.getColumnValueName());
        maps.put("background_color", columnMapDto.getBackgroundColor());
        // Only this overload writes column_value_key; the string overloads leave that key absent.
        maps.put("column_value_key", columnMapDto.getColumnValuekey());
        this.valueMaps.add(maps);
        return this;
    }

    /**
     * 转换成字符串
     *
     * @return 字符串
     */
    @Override
    public String toString() {
        // The reflection output lists every field, including all value maps.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
