/*
 * Reads a TIMESTAMP column as a java.util.Date holding the same millisecond instant, or null, and
 * reports TIMESTAMP.
 */
package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.JdbcTypeConverter;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class JdbcTimestampConverterImpl implements JdbcTypeConverter {

    @Override
    public Object getValue(ResultSet resultSet, int columnIndex) throws SQLException {
        // The getObject test keeps getTimestamp from being dereferenced when the column is SQL
        // NULL; copying getTime keeps milliseconds but drops any finer nanoseconds.
        return resultSet.getObject(columnIndex) != null ? new Date(resultSet.getTimestamp(columnIndex).getTime()) : (Date) null;
    }

    @Override
    public JDBCType getType() {
        return JDBCType.TIMESTAMP;
    }
    
}
