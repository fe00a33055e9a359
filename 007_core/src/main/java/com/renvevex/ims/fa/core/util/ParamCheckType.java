package com.renvevex.ims.fa.core.util;

/**
 * 检验参数类型
 * <p/>
 * 检验参数类型
 *
 */

public class ParamCheckType extends CheckType {
    /**
     * 存在
     */
    public static final long EXISTS = 1;

    /**
     * 内容不为空串
     */
    public static final long VALUE_NOT_EMPTY = 2;

    /**
     * 内容不为null
     */
    public static final long VALUE_NOT_NULL = 4;

    /**
     * 有效
     */
    public static final long IS_VALID = 8;

    /**
     * 无效
     */
    public static final long NOT_VALID = 16;

    /**
     * 状态在指定范围内
     */
    public static final long STAT_IN = 32;

    /**
     * 状态不在指定范围内
     */
    public static final long STAT_NOT = 64;
}
