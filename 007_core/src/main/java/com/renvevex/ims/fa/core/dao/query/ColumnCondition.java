/*
 * Models one column predicate and renders it as an SQL fragment with a named placeholder. The
 * placeholder name is built from a running index, as p + index + p, so that ConditionGroup can
 * bind the matching value under the same name in fillParams. A null value turns eq, lk and in into
 * "is null" and ne into "is not null", with no placeholder. The operator text comes from
 * Operator.toSql for the given DatabaseType.
 */
package com.renvevex.ims.fa.core.dao.query;

import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * 项目ims-parent 列条件
 */
public class ColumnCondition extends Condition {

    /**
     * Wraps the index on both sides, so index 1 gives "p1p" and index 12 gives "p12p", and neither
     * name is a prefix of the other.
     */
    public static final String PARAM_SUFFIX = "p";

    /**
     * Defaults to "n"; getCustom also returns "n" when this is set to null or empty.
     */
    private String custom = "n";
    private String columnCode;
    /**
     * Defaults to "eq", and getOperator falls back to "eq" again if null is set.
     */
    private String operator = "eq";

    private Object value;

    public ColumnCondition() {

    }

    public ColumnCondition(String linkOperator, String columnCode, String operator, Object value) {
        super(linkOperator);
        this.columnCode = columnCode;
        this.operator = operator;
        this.value = value;
    }

    /**
     * @return the columnCode
     */
    public String getColumnCode() {
        return columnCode;
    }

    /**
     * @param columnCode the columnCode to set
     */
    public void setColumnCode(String columnCode) {
        this.columnCode = columnCode;
    }

    /**
     * @return the operator
     */
    public String getOperator() {
        // A null operator is read as "eq", so a condition with no operator and a null value
        // renders as "is null".
        return operator != null ? operator : "eq";
    }

    /**
     * @param operator the operator to set
     */
    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * @return the value
     */
    public Object getValue() {
        return value;
    }

    /**
     * @param value the value to set
     */
    public void setValue(Object value) {
        this.value = value;
    }

    public String getCustom() {
        return StringUtils.isNotEmpty(custom) ? custom : "n";
    }

    public void setCustom(String custom) {
        this.custom = custom;
    }

    public String whereSql(int paramIndex, final DatabaseType databaseType) {
        // Renders this condition with its own column and operator; paramIndex 3 yields placeholder
        // ":p3p".
        return whereSql(this.getColumnCode(), this.getOperator(), PARAM_SUFFIX + paramIndex + PARAM_SUFFIX, databaseType);
    }

    /**
     * For the "sql" operator the value itself becomes the whole fragment and no placeholder
     * appears, so nothing is bound for it. The lk and in branches put a space before the colon,
     * and in wraps the placeholder in parentheses for a collection value.
     */
    public String whereSql(String columnCode, String operator, String paramCode, final DatabaseType databaseType) {
        StringBuilder sBuilder = new StringBuilder();
        if ("sql".equals(operator)) {
            sBuilder.append(this.getValue());
        } else if ("lk".equals(operator)) {
            if (this.getValue() == null) {
                sBuilder.append(columnCode + " is null ");
            } else {
                sBuilder.append(columnCode + " " + Operator.toSql(operator, databaseType) + " :" + paramCode);
            }
        } else if ("in".equals(operator)) {
            if (this.getValue() == null) {
                sBuilder.append(columnCode + " is null ");
            } else {
                sBuilder.append(columnCode + " " + Operator.toSql(operator, databaseType) + " (:" + paramCode + ")");
            }
        } else if ("eq".equals(operator) && this.getValue() == null) {
            sBuilder.append(columnCode + " is null ");
        } else if ("ne".equals(operator) && this.getValue() == null) {
            sBuilder.append(columnCode + " is not null ");
        } else {
            // Unlike the lk branch, no space is added before the colon, so the spacing depends on
            // what Operator.toSql returns.
            sBuilder.append(columnCode + " " + Operator.toSql(operator, databaseType) + ":" + paramCode);
        }
        return sBuilder.toString();
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
