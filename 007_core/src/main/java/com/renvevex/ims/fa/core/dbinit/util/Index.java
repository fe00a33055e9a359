/*
 * Index definition with a name that is lowercased and trimmed, a type, and lowercased column
 * codes. The constructor rejects a null or empty name with SystemException.
 */
package com.renvevex.ims.fa.core.dbinit.util;

import com.renvevex.ims.fa.core.exception.SystemException;

import org.apache.commons.lang3.StringUtils;

public class Index {

    private String name;
    private IndexType type = IndexType.NON_UNIQUE;
    private String[] columns;

    public Index(final String name, final IndexType type, final String... columns) {
        if (StringUtils.isEmpty(name)) {
            throw new SystemException("index name is empty.");
        }

        this.name = name.toLowerCase().trim();

        // Lowercases the given array in place, so the caller's array changes too. Codes are not
        // trimmed.
        if (columns != null) {
            for (int i = 0; i < columns.length; i++) {
                columns[i] = columns[i].toLowerCase();
            }
        }

        // A null type passed here replaces the NON_UNIQUE default.
        this.type = type;
        // A null column array is kept as is. getColumns returns an empty array in its place.
        this.columns = columns;
    }

    public String getName() {
        return name != null ? name : "";
    }

    public void setName(final String name) {
        if (StringUtils.isEmpty(name)) {
            throw new RuntimeException("index name is empty.");
        }
        this.name = name.toLowerCase().trim();
    }

    public String[] getColumns() {
        return columns != null ? columns : new String[0];
    }

    public IndexType getType() {
        return type;
    }

    public void setType(final IndexType type) {
        this.type = type;
    }
}
