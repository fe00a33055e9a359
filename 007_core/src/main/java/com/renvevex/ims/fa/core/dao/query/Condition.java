/*
 * Holds the "and" or "or" word that joins a condition to the one before it, shared by column
 * conditions and groups.
 */
package com.renvevex.ims.fa.core.dao.query;

/**
 * 项目ims-parent 基础条件
 */
public class Condition {

    private String linkOperator = LinkOperator.AND;

    public Condition() {

    }

    public Condition(String linkOperator) {
        this.linkOperator = linkOperator;
    }

    /**
     * 连接方式：or/and
     *
     * @return the linkOperator
     */
    public String getLinkOperator() {
        // Null is read as "and", so the default applies even after setLinkOperator(null).
        return linkOperator != null ? linkOperator : LinkOperator.AND;
    }

    /**
     * 连接方式：or/and
     *
     * @param linkOperator the linkOperator to set
     */
    public void setLinkOperator(String linkOperator) {
        this.linkOperator = linkOperator;
    }

}
