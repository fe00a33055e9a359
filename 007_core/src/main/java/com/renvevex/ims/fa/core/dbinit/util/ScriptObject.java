/*
 * One generated SQL statement with its action kind, comment, bound parameters and extra SQL,
 * produced by ScriptGenerator and run by ScriptExecutor. getSql and getAdditionSql return empty
 * strings instead of null. comment and params have no such guard.
 */
package com.renvevex.ims.fa.core.dbinit.util;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class ScriptObject {

    private ScriptAction scriptAction;
    private String sql ="";
    private String comment = "";
    private ScriptParams params = new ScriptParams();

    private String additionSql = "";


    /**
     * Keeps the empty comment and a fresh ScriptParams whose scriptType is DDL.
     */
    public ScriptObject(final ScriptAction scriptAction, final String sql) {
        this.scriptAction = scriptAction;
        this.sql = sql;
    }

    public ScriptObject(final ScriptAction scriptAction, final String sql, final String comment) {
        this(scriptAction, sql);

        this.comment = comment;
    }

    public ScriptObject(final ScriptAction scriptAction, final String sql, final String comment, final ScriptParams params) {
        this(scriptAction, sql);

        this.comment = comment;
        this.params = params;
    }

    public ScriptAction getScriptAction() {
        return scriptAction;
    }

    public void setScriptAction(final ScriptAction scriptAction) {
        this.scriptAction = scriptAction;
    }

    public String getSql() {
        return sql != null ? sql : "";
    }

    public void setSql(final String sql) {
        this.sql = sql;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(final String comment) {
        this.comment = comment;
    }

    public ScriptParams getParams() {
        return params;
    }

    public void setParams(final ScriptParams params) {
        this.params = params;
    }

    public String getAdditionSql() {
        return additionSql != null ? additionSql : "";
    }

    public void setAdditionSql(final String additionSql) {
        this.additionSql = additionSql;
    }

    /**
     * Delegates to ScriptParams.loaderDelayParams, which swaps each DelayLoader value for its
     * getData result.
     */
    public void loaderDelayParams() {
        getParams().loaderDelayParams();
    }

    @Override
    public String toString() {
        // Builds a multi-line dump of all fields by reflection.
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }
}
