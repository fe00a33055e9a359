/*
 * SystemException with code 3001 that names the rejected DatabaseType in its message and keeps the
 * type for callers to inspect.
 */
package com.renvevex.ims.fa.core.exception;

import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;

public class UnsupportedDbException extends SystemException {

    private static final String MESSAGE = "Database: '%s' not supported.";
    private static final long serialVersionUID = 1L;
    private final DatabaseType databaseType;


    public UnsupportedDbException(final DatabaseType databaseType) {
        // A null type is formatted as an empty name, giving "Database: '' not supported." instead
        // of failing while the message is built.
        super(3001, String.format(UnsupportedDbException.MESSAGE, databaseType != null ? databaseType.getDesc() : ""));
        this.databaseType = databaseType;
    }

    public UnsupportedDbException(final DatabaseType databaseType, final Throwable cause) {
        super(3001, String.format(UnsupportedDbException.MESSAGE, databaseType != null ? databaseType.getDesc() : ""), cause);
        this.databaseType = databaseType;
    }

    public DatabaseType getDatabaseType() {
        return this.databaseType;
    }

}
