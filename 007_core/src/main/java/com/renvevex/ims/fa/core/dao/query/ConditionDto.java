/*
 * Carries either a single column condition or a group of conditions; both are final, and the
 * constructor does not check which one is null.
 */
package com.renvevex.ims.fa.core.dao.query;

/**
 * 项目ims-parent 条件分类，单值和组
 */
public class ConditionDto {

    private final ColumnCondition condition;
    private final ConditionGroup group;

    public ConditionDto(final ColumnCondition condition, final ConditionGroup group) {
        this.condition = condition;
        this.group = group;
    }

    public ColumnCondition getCondition() {
        return condition;
    }

    public ConditionGroup getGroup() {
        return group;
    }
}
