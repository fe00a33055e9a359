package com.renvevex.ims.fa.core.util;

/**
 * 布尔类型常量
 *
 */
public class BooleanConstants {

    /**
     * 常量 Y
     */
    public static final String TRUE = "y";
    /**
     * 常量 N
     */
    public static final String FALSE = "n";

}
