package com.renvevex.ims.fa.core.util;

/*****************************************************
 * 数值类型检查类型。
*****************************************************/
public class NumberCheckType extends CheckType {
    /** 存在检查。 */
    public static final long EXISTS = 1L;
    /** 必输项。 */
    public static final long VALUE_NOT_EMPTY = 2L;
    /** 数值不能为NULL。 */
    public static final long VALUE_NOT_NULL = 4L;

    /** 值<>0。 */
    public static final long NOT_EQUAL_ZERO = 0x100;
    /** 值>0。 */
    public static final long GREATER_ZERO = 0x200;
    /** 值<0。 */
    public static final long LESS_ZERO = 0x400;
    /** 范围。 */
    public static final long RANGE = 0x800;
    /** 值>=0。 */
    public static final long GREATER_EQUAL_ZERO = 0x1000;
    /** 值<=0。 */
    public static final long LESS_EQUAL_ZERO = 0x2000;
    /** 值=0。 */
    public static final long EQUAL_ZERO = 0x4000;
    /** 为整数。 */
    public static final long IS_INTEGER = 0x8000;

    /** 范围下限的值。 */
    public static final long RANGE_NOT_LEFT = 0x10000;

    /** 范围上限的值。 */
    public static final long RANGE_NOT_RIGHT = 0x20000;

    /** 范围的上下限的值。 */
    public static final long RANGE_NOT_LEFT_RIGHT = 0x40000;
}
