/*
 * Supplies one default org code value. getData returns null unless an implementation overrides it.
 */
package com.renvevex.ims.fa.core.dbinit.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;

@FunctionalInterface
public interface DefaultOrgCodeProvider {
    String getValue();

    default ScriptParams getData(String tableName, String columns, DataRow params) {
        return null;
    }
}
