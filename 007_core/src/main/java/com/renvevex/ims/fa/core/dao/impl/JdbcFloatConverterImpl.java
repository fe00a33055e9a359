package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.JdbcTypeConverter;

import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JdbcType为FLOAT的转换器
 */
public class JdbcFloatConverterImpl implements JdbcTypeConverter {

    /**
     * 取得字段值
     * @param resultSet 数据对象
     * @param columnIndex 字段位置
     * @return 字段值
     * @throws SQLException SQLException
     */
    @Override
    public Object getValue(final ResultSet resultSet, final int columnIndex) throws SQLException {
        // JDBC FLOAT is double precision, so the value is read as a double before valueOf,
        // which keeps its decimal digits.
        return resultSet.getObject(columnIndex) == null ? null : BigDecimal.valueOf(resultSet.getDouble(columnIndex));
    }

    /**
     * jdbc类型
     * @return jdbc类型
     */
    @Override
    public JDBCType getType() {
        return JDBCType.FLOAT;
    }
}
