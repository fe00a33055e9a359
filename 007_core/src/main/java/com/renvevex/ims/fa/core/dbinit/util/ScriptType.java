/*
 * Kinds of data change a script performs, plus DDL, each with a lowercase description.
 */
package com.renvevex.ims.fa.core.dbinit.util;

public enum ScriptType {
    INSERT("insert"),
    UPDATE("update"),
    INSERT_OR_UPDATE("insert or update"),
    DELETE("delete"),
    DDL("ddl");

    private final String desc;

    ScriptType(final String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
