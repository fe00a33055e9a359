/*
 * Holds one log record in two rows. body holds the main call log. other maps a table name to a
 * nested row for each external-call log. add, get and remove work only on other.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;

public class BsLogDto {

    /**
     * 接口调用主日志结构
     * 默认不包含外部接口调用日志
     */
    private final DataRow body;

    /**
     * 外部接口调用日志结构
     */
    private final DataRow other;

    public BsLogDto() {
        this.body = new DataRowImpl();
        this.other = new DataRowImpl();
    }

    public DataRow getBody() {
        return this.body;
    }

    public DataRow getOther() {
        return this.other;
    }

    /**
     * Reuses an existing nested row for the name, so repeated add calls with one name all write
     * into the same row instead of replacing it.
     */
    public DataRow add(final String tableName) {
        if (other.exists(tableName)) {
            return other.getObject(tableName, DataRow.class);
        }
        DataRow dataRow = new DataRowImpl();
        other.setObject(tableName, dataRow);
        return dataRow;
    }

    /**
     * The existence check means removing a name that was never added does nothing.
     */
    public void remove(final String tableName) {
        if (other.exists(tableName)) {
            other.remove(tableName);
        }
    }

    /**
     * Unlike add, this never creates an entry for the name.
     */
    public DataRow get(final String tableName) {
        return other.getObject(tableName, DataRow.class);
    }
}
