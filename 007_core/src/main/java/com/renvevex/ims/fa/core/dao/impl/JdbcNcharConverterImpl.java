/*
 * Reads an NCHAR column as a String, and getType reports NCHAR so that callers can match this
 * reader to the column type.
 */
package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.JdbcTypeConverter;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JdbcNcharConverterImpl implements JdbcTypeConverter {

    @Override
    public Object getValue(ResultSet resultSet, int columnIndex) throws SQLException {
        // getString returns null for an SQL NULL, so no separate null test is needed here.
        return resultSet.getString(columnIndex);
    }

    @Override
    public JDBCType getType() {
        return JDBCType.NCHAR;
    }
    
}
