/*
 * Reads a NUMERIC column as a BigDecimal, and getType reports NUMERIC so that the reader and its
 * type stay paired.
 */
package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.JdbcTypeConverter;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;

public class JdbcNumericConverterImpl implements JdbcTypeConverter {

    @Override
    public Object getValue(ResultSet resultSet, int columnIndex) throws SQLException {
        // getBigDecimal keeps the column's exact precision and scale and returns null for an SQL
        // NULL.
        return resultSet.getBigDecimal(columnIndex);
    }

    @Override
    public JDBCType getType() {
        return JDBCType.NUMERIC;
    }

}
