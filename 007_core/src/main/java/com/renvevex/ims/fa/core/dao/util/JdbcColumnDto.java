/*
 * Immutable pairing of a column code with an int column type code, both set once in the
 * constructor and only read afterwards.
 */
package com.renvevex.ims.fa.core.dao.util;

public class JdbcColumnDto {
    private final String columnCode;
    private final int columnType;

    public JdbcColumnDto(final String columnCode, final int columnType) {
        this.columnCode = columnCode;
        this.columnType = columnType;
    }

    public String getColumnCode() {
        return columnCode;
    }

    public int getColumnType() {
        return columnType;
    }
}
