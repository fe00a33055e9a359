/*
 * Reads a REAL column and returns it as a BigDecimal, or null for SQL NULL, and reports REAL as
 * its type.
 */
package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.JdbcTypeConverter;

import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JdbcRealConverterImpl implements JdbcTypeConverter{

    @Override
    public Object getValue(ResultSet resultSet, int columnIndex) throws SQLException {
        // getDouble returns 0 for SQL NULL, which is why the getObject test runs first;
        // BigDecimal.valueOf uses the double's canonical string, so 2.5 becomes 2.5 with scale 1.
        return resultSet.getObject(columnIndex) != null ? BigDecimal.valueOf(resultSet.getDouble(columnIndex)) : (BigDecimal) null;
    }

    @Override
    public JDBCType getType() {
        return JDBCType.REAL;
    }
    
}
