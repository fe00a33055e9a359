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
        // The float is widened to double before valueOf, so 0.1f becomes 0.10000000149011612 here,
        // unlike the string conversion in DataRowImpl.put.
        return resultSet.getObject(columnIndex) == null ? null : BigDecimal.valueOf(resultSet.getFloat(columnIndex));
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
