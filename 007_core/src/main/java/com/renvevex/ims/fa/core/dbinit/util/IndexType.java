/*
 * Index kinds (primary key, unique, non-unique), each with a display description.
 */
package com.renvevex.ims.fa.core.dbinit.util;

public enum IndexType {

    PRIMARY_KEY("PrimaryKey"),
    UNIQUE("Unique"),
    NON_UNIQUE("NonUnique");

    private final String desc;

    IndexType(final String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
