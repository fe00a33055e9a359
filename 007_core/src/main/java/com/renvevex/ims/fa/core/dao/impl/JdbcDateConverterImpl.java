package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.JdbcTypeConverter;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

/**
 * JdbcType为DATE的转换器
 */
public class JdbcDateConverterImpl implements JdbcTypeConverter {

    /**
     * 取得字段值
     * @param resultSet 数据对象
     * @param columnIndex 字段位置
     * @return 字段值
     * @throws SQLException SQLException
     */
    @Override
    public Object getValue(final ResultSet resultSet, final int columnIndex) throws SQLException {
        // The getObject check avoids a NullPointerException on getTime. The result is a plain
        // java.util.Date with the same milliseconds.
        return resultSet.getObject(columnIndex) == null ? null : new Date(resultSet.getDate(columnIndex).getTime());
    }

    /**
     * jdbc类型
     * @return jdbc类型
     */
    @Override
    public JDBCType getType() {
        return JDBCType.DATE;
    }
}
