package com.renvevex.ims.fa.core.dbinit.util;

/**
 * 字段描述，用来构造字段
 * <pre>
 * 字段一般分两种：
 *  1、共用字段：在多个表中，都会存在的字段，定义为共用字段，共用字段的名称，类型，字段大小等等，都是一致的；例如状态，名称等。
 *  2、特有字段：表特有的字段，一般与KEY，外键等相关；这部分字段请直接在表内定义。
 * </pre>
 */
public class ColumnDesc {

    /**
     * 字段名称
     */
    private String columnName = "";

    /**
     * 字段类型
     */
    private ColumnType type;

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
     * 初始化回调
     */
    private InitCallback initCallback;

    /**
     * 构造函数
     *
     * @param columnName 字段名称
     * @param type       字段类型
     * @param typeDesc   字段类型描述
     * @param size       字段宽度
     * @param precision  字段精度
     */
    public ColumnDesc(final String columnName, final ColumnType type, final String typeDesc, final int size,
                      final int precision) {
        // This constructor leaves initCallback null, so columns built from it run no callback.
        this.columnName = columnName;
        this.type = type;
        this.typeDesc = typeDesc;
        this.size = size;
        this.precision = precision;
    }

    /**
     * 构造函数
     *
     * @param columnName   字段名称
     * @param type         字段类型
     * @param typeDesc     字段类型描述
     * @param size         字段宽度
     * @param precision    字段精度
     * @param initCallback 初始化回调
     */
    public ColumnDesc(final String columnName, final ColumnType type, final String typeDesc, final int size,
                      final int precision, final InitCallback initCallback) {
        this.columnName = columnName;
        this.type = type;
        this.typeDesc = typeDesc;
        this.size = size;
        this.precision = precision;
        this.initCallback = initCallback;
    }

    /**
     * 构造函数
     *
     * @param columnName 字段名称
     * @param type       字段类型
     * @param typeDesc   字段类型描述
     * @param size       字段宽度
     */
    public ColumnDesc(final String columnName, final ColumnType type, final String typeDesc, final int size) {
        // Precision defaults to 0.
        this(columnName, type, typeDesc, size, 0);
    }

    /**
     * 构造函数
     *
     * @param columnName   字段名称
     * @param type         字段类型
     * @param typeDesc     字段类型描述
     * @param size         字段宽度
     * @param initCallback 初始化回调
     */
    public ColumnDesc(final String columnName, final ColumnType type, final String typeDesc, final int size,
                      final InitCallback initCallback) {
        // Precision defaults to 0 while the callback is kept.
        this(columnName, type, typeDesc, size, 0, initCallback);
    }

    /**
     * 构造函数
     *
     * @param columnName 字段名称
     * @param base       基于此单元创建
     */
    public ColumnDesc(final String columnName, final ColumnDesc base) {
        // The copy keeps the base's callback; e.g. new ColumnDesc("启用", ColumnDescDef.BOOL) still
        // adds the y/n mappings. The base is read only once, so later changes to it are not
        // reflected.
        this(columnName, base.getType(), base.getTypeDesc(), base.getSize(), base.getPrecision(), base.getInitCallback());
    }

    /**
     * 构造函数
     *
     * @param columnName   字段名称
     * @param base         基于此单元创建
     * @param initCallback 初始化回调
     */
    public ColumnDesc(final String columnName, final ColumnDesc base, final InitCallback initCallback) {
        // The given callback replaces the base's callback; passing null drops it.
        this(columnName, base.getType(), base.getTypeDesc(), base.getSize(), base.getPrecision(), initCallback);
    }

    /**
     * 获取字段名称
     *
     * @return (String) 字段名称
     */
    public String getColumnName() {
        // A null name reads as "", so Column never receives null from this getter.
        return this.columnName != null ? this.columnName : "";
    }

    /**
     * 设置字段名称
     *
     * @param columnName (String) 字段名称
     */
    public void setColumnName(final String columnName) {
        this.columnName = columnName;
    }

    /**
     * 获取字段类型
     *
     * @return (ColumnType) 字段类型
     */
    public ColumnType getType() {
        return type;
    }

    /**
     * 设置字段类型
     *
     * @param type (ColumnType) 字段类型
     */
    public void setType(final ColumnType type) {
        this.type = type;
    }

    /**
     * 获取字段类型描述
     *
     * @return (String) 字段类型描述
     */
    public String getTypeDesc() {
        return typeDesc;
    }

    /**
     * 设置字段类型描述
     *
     * @param typeDesc (String) 字段类型描述
     */
    public void setTypeDesc(final String typeDesc) {
        this.typeDesc = typeDesc;
    }

    /**
     * 获取字段宽度
     *
     * @return (int) 字段宽度
     */
    public int getSize() {
        return size;
    }

    /**
     * 设置字段宽度
     *
     * @param size (int) 字段宽度
     */
    public void setSize(final int size) {
        this.size = size;
    }

    /**
     * 获取字段精度
     *
     * @return (int) 字段精度
     */
    public int getPrecision() {
        return precision;
    }

    /**
     * 设置字段精度
     *
     * @param precision (int) 字段精度
     */
    public void setPrecision(final int precision) {
        this.precision = precision;
    }

    /**
     * 获取初始化回调
     *
     * @return (InitCallback) 初始化回调
     */
    public InitCallback getInitCallback() {
        // This may be null; Column checks for that before calling init.
        return initCallback;
    }

    /**
     * 初始化回调
     */
    @FunctionalInterface
    public interface InitCallback {

        /**
         * 初始化
         *
         * @param column 字段
         */
        void init(final Column column);
    }
}
