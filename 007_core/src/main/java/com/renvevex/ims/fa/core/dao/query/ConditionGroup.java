/*
 * Collects column conditions into one parenthesised SQL fragment and fills the named parameters
 * that fragment expects. whereSql and fillParams walk the same collection in the same order and
 * raise the index once per condition, so both must be called with the same starting index. For
 * example, start 1 with [a eq 5, b ne null joined by "or"] gives "(a <eq>:p1p or b is not null )",
 * and only p1p = 5 is bound. The group's own link operator is not used by these methods.
 */
package com.renvevex.ims.fa.core.dao.query;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 项目ims-parent 组条件
 */
public class ConditionGroup extends Condition {

    public static final String PARAM_SUFFIX = "p";

    /**
     * Insertion order matters because placeholder numbers follow iteration order.
     */
    private Collection<ColumnCondition> conditions = new ArrayList<>(16);

    public ConditionGroup() {

    }

    public ConditionGroup(String linkOperator) {
        super(linkOperator);
    }

    public void add(ColumnCondition columnCondition) {
        // contains relies on equals, which neither ColumnCondition nor Condition overrides, so
        // only the same instance is skipped; two conditions with equal fields are both added.
        if (!conditions.contains(columnCondition)) {
            conditions.add(columnCondition);
        }
    }

    public ColumnCondition add(String linkOperator, String columnCode, String operator, Object value) {
        ColumnCondition result = new ColumnCondition(linkOperator, columnCode, operator, value);
        this.add(result);
        return result;
    }

    public void remove(ColumnCondition columnCondition) {
        conditions.remove(columnCondition);
    }

    public Collection<ColumnCondition> getConditions() {
        // Returns the live collection, so changes made through it bypass the duplicate check in
        // add.
        return conditions;
    }

    public void clear() {
        conditions.clear();
    }

    public int size() {
        return conditions.size();
    }

    /**
     * Counts every element, so it always equals size().
     */
    public int useSize() {
        int result = 0;
        for (ColumnCondition condition : conditions) {
            result++;
        }
        return result;
    }

    public String whereSql(int paramIndex, final DatabaseType databaseType) {
        StringBuilder sBuilder = new StringBuilder();
        // An empty group returns an empty string rather than "()".
        if (this.useSize() > 0) {
            sBuilder.append("(");
        }
        int index = 0;
        for (ColumnCondition condition : conditions) {
            // The first condition's link operator is never written; each later condition's
            // operator joins it to the one before.
            if (index > 0) {
                sBuilder.append(" " + condition.getLinkOperator() + " ");
            }
            sBuilder.append(condition.whereSql(paramIndex, databaseType));
            index++;
            // Raised even for "sql" conditions that have no placeholder, which keeps this
            // numbering in step with fillParams.
            paramIndex++;
        }
        if (this.useSize() > 0) {
            sBuilder.append(")");
        }
        return sBuilder.toString();
    }

    /**
     * Binds values under the same p-index-p names that whereSql produced for the same starting
     * index; params is changed in place.
     */
    public void fillParams(final DataRow params, int paramIndex) {
        for (ColumnCondition condition : conditions) {
            if (!"sql".equals(condition.getOperator())) {
                if ("lk".equals(condition.getOperator())) {
                    // lk values are wrapped in percent signs, so "abc" is bound as "%abc%".
                    params.setObject(PARAM_SUFFIX + Integer.toString(paramIndex) + PARAM_SUFFIX, "%" + condition.getValue() + "%");
                } else {
                    // A null value under eq or ne is rendered as "is null" or "is not null", so no
                    // parameter is bound for it.
                    boolean isNull = (condition.getValue() == null) && ("eq".equals(condition.getOperator()) || "ne".equals(condition.getOperator()));
                    if (!isNull) {
                        params.setObject(PARAM_SUFFIX + Integer.toString(paramIndex) + PARAM_SUFFIX, condition.getValue());
                    }
                }
            }
            // Raised for every condition, "sql" included, to mirror the numbering in whereSql.
            paramIndex++;
        }
    }
}
