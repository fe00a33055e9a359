package com.renvevex.ims.fa.core.util;

/**
 * 列颜色，定义列的颜色
 *
 */
public class ColumnColorConstants {

    /**
     * 正确，完成状态。
     */
    public static final String SUCCESS = "#5CB85C";
    /**
     * 警告状态
     */
    public static final String WARNING = "#f0ad4e";
    /**
     * 错误，失败
     */
    public static final String ERROR = "#d9534f";
    /**
     * 缺省状态,常用来表示正常的状态
     */
    public static final String NORMAL = "#FF6837";
    /**
     * 默认的颜色
     */
    public static final String DEFAULT = "#bebebe";
}
