package com.renvevex.ims.fa.core.dao.util;

/**
 * Фильтр записи.
 */
@FunctionalInterface
public interface DataRowFilter {

    /**
     * Проверка записи на условие фильтра.
     *
     * @param dataRow запись
     * @return        да/нет
     */
    boolean accept(final DataRow dataRow);

}
