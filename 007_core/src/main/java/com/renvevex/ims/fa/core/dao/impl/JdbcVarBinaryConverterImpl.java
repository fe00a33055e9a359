/*
 * Reads a VARBINARY column as a raw byte array, or null for SQL NULL, and reports VARBINARY as its
 * type.
 */
package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.JdbcTypeConverter;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JdbcVarBinaryConverterImpl implements JdbcTypeConverter {

    @Override
    public Object getValue(ResultSet resultSet, int columnIndex) throws SQLException {
        // The getObject test makes SQL NULL return null explicitly before the bytes are fetched.
        return resultSet.getObject(columnIndex) != null ? resultSet.getBytes(columnIndex) : (byte[]) null;
    }

    @Override
    public JDBCType getType() {
        return JDBCType.VARBINARY;
    }
    
}
