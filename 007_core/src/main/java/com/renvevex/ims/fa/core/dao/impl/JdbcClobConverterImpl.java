package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.JdbcTypeConverter;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * JdbcType为CLOB的转换器
 */
public class JdbcClobConverterImpl implements JdbcTypeConverter {

    /**
     * 取得字段值
     * @param resultSet 数据对象
     * @param columnIndex 字段位置
     * @return 字段值
     * @throws SQLException SQLException
     */
    @Override
    public Object getValue(final ResultSet resultSet, final int columnIndex) throws SQLException {
        // The whole CLOB is read into one String. SQL NULL stays null because of the getObject
        // check.
        return resultSet.getObject(columnIndex) == null ? null : resultSet.getString(columnIndex);
    }

    /**
     * jdbc类型
     * @return jdbc类型
     */
    @Override
    public JDBCType getType() {
        return JDBCType.CLOB;
    }
}
