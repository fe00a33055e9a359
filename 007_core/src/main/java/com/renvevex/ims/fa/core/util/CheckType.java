/*
 * Defines NONE, the zero value meaning no check bit is set.
 */
package com.renvevex.ims.fa.core.util;

/**
 * 校验类型
 *
 */
public class CheckType {

    public static final long NONE = 0x00000000;

}
