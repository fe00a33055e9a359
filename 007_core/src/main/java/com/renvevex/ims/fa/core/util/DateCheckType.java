/*
 * Bit-flag constants for date checks, where each flag is a distinct power of two so that flags
 * combine with bitwise OR and are tested with AND.
 */
package com.renvevex.ims.fa.core.util;

public class DateCheckType extends CheckType {

    /** 存在 */
    public static final long EXISTS = 1L;

    /** 值不为空字符串 */
    public static final long VALUE_NOT_EMPTY = 2L;
    
    /** 值不为null */
    public static final long VALUE_NOT_NULL = 4L;

    /** 大于 */
    public static final long GREATER = 1L << 9;

    /** 小于 */
    public static final long LESS = 1L << 10;

    /** 介乎之间 */
    public static final long RANGE = 1L << 11;

    /** 大于等于 */
    public static final long GREATER_EQUAL = 1L << 12;

    /** 小于等于 */
    public static final long LESS_EQUAL = 1L << 13;

    /**
     * Bits 14 to 17 follow LESS_EQUAL without overlap, so any combination stays distinguishable;
     * for example, GREATER | LESS_CURRENT_TIME is 512 + 65536 = 66048.
     */
    public static final long GREATER_CURRENT_TIME = 1L << 14;

    public static final long GREATER_EQUAL_CURRENT_TIME = 1L << 15;

    public static final long LESS_CURRENT_TIME = 1L << 16;

    public static final long LESS_EQUAL_CURRENT_TIME = 1L << 17;

}
