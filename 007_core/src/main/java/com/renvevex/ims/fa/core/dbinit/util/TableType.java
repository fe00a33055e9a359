/*
 * Lists three table kinds, each tied to a fixed readable description that getDesc returns
 * unchanged.
 */
package com.renvevex.ims.fa.core.dbinit.util;

public enum TableType {
    DEFAULT("default"),
    TRANSACTION_TEMP("Transaction temporary table"),
    SESSION_TEMP("Session temporary table");

    private final String desc;

    TableType(final String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return this.desc;
    }
}
