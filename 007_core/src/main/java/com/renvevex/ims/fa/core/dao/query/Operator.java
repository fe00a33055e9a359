/*
 * Static-only helper, with a private constructor, that turns an operator code into the token
 * placed in a SQL condition.
 */
package com.renvevex.ims.fa.core.dao.query;

import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.SystemException;

/**
 * 项目ims-parent 列条件的比较符定义
 */
public final class Operator {

    private Operator() {
    }

    /**
     * 比较符编码转换为 SQL 比较符: eq(=), ne(&lt;&gt;), gt(&gt;), ge(&gt;=), lt(&lt;), le(&lt;=), lk(like), in(in).
     * 未定义的编码抛出异常, 不写入 SQL.
     *
     * @param operator     比较符编码
     * @param databaseType 数据库类型
     * @return SQL 比较符
     */
    public static String toSql(final String operator, final DatabaseType databaseType) {
        // A switch on a String calls operator.hashCode, so a null code throws NullPointerException
        // rather than SystemException; databaseType does not affect the result.
        switch (operator) {
            case "eq":
                return "=";
            case "ne":
                return "<>";
            case "gt":
                return ">";
            case "ge":
                return ">=";
            case "lt":
                return "<";
            case "le":
                return "<=";
            case "lk":
                // Only the keyword is returned; no wildcard is added here.
                return "like";
            case "in":
                // The parenthesised value list is not built here.
                return "in";
            default:
                throw new SystemException("Unsupported operator: " + operator);
        }
    }
}
