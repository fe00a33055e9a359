package com.renvevex.ims.fa.core.util;

/**
 * 校验类型
 *
 */
public class ColumnCheckType extends CheckType {

    /**
     * 存在性校验
     */
    public static final long EXISTS = 0x00000001;
    /**
     * 表示某个列的值不能为 ""
     */
    public static final long VALUE_NOT_EMPTY = 0x00000001 << 1;
    /**
     * 表示某个列的值不能为null
     */
    public static final long VALUE_NOT_NULL = 0x00000001 << 2;

    /**
     * 表示日期数据必须在有效范围内
     */
    public static final long IS_VALID = 0x00000001 << 3;
    /**
     * 表示日期数据不在有效范围内
     */
    public static final long NOT_VALID = 0x00000001 << 4;

    /**
     * 表示某个列的值在指定的范围内
     */
    public static final long STAT_IN = 0x00000001 << 5;
    /**
     * 表示某个列的值不在指定的范围内
     */
    public static final long STAT_NOT = 0x00000001 << 6;

}
