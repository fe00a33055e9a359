package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.JdbcTypeConverter;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JdbcType为BINARY的转换器
 */
public class JdbcBinaryConverterImpl implements JdbcTypeConverter {

    /**
     * 取得字段值
     * @param resultSet 数据对象
     * @param columnIndex 字段位置
     * @return 字段值
     * @throws SQLException SQLException
     */
    @Override
    public Object getValue(final ResultSet resultSet, final int columnIndex) throws SQLException {
        // getObject is checked first so SQL NULL stays null. Otherwise the raw bytes are returned
        // as the byte array DataRow.getBytes expects.
        return resultSet.getObject(columnIndex) == null ? null : resultSet.getBytes(columnIndex);
    }

    /**
     * jdbc类型
     * @return jdbc类型
     */
    @Override
    public JDBCType getType() {
        return JDBCType.BINARY;
    }
}
