package com.renvevex.ims.fa.core.dao.util;

import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Интерфейс для конвертации данных базы данных в Java-формат
 */
public interface JdbcTypeConverter {
    /**
     * Преобразование из значения, полученного из БД, в Java-значение
     *
     * @param rs          читаемый recordset
     * @param columnIndex номер поля
     * @return Java-значение
     */
    Object getValue(final ResultSet rs, final int columnIndex) throws SQLException;

    /**
     * jdbc-тип данных, в который конвертируется значение из базы данных
     *
     * @return jdbc-тип
     */
    JDBCType getType();
}
