/*
 * Kinds of generated script statement, each with a lowercase description.
 */
package com.renvevex.ims.fa.core.dbinit.util;

public enum ScriptAction {
    CREATE_TABLE("create table"),
    CREATE_VIEW("create view"),
    ADD_COLUMN("add column"),
    CREATE_INDEX("create index"),
    CREATE_SEQUENCE("create seqence"),
    MODIFY_COLUMN("modify column"),
    /**
     * Singled out by DbMetaDataMgr.execute, which on PostgreSQL runs it for views in a pass of its
     * own.
     */
    DROP_VIEW("drop view"),
    EXCUTE_SCRIPT("excute script"),
    DML("excute dml"),
    COMMENT("set comment"),
    OTHER("other");

    private final String desc;

    ScriptAction(final String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
