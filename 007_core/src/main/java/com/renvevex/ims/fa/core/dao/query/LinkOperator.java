package com.renvevex.ims.fa.core.dao.query;

/**
 * 项目ims-parent 连接符定义
 */
public class LinkOperator {

    /**
     * 或者
     */
    public static final String OR = "or";
    /**
     * 与
     */
    public static final String AND = "and";

}
