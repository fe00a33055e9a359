package com.renvevex.ims.fa.core.dao.util;

/**
 * Интерфейс для конвертации параметров url-запроса в Java-формат
 */
public interface RequestTypeConverter {

    /**
     * Преобразование из значения, полученного в текстовом виде из url-запроса в Java-значение
     *
     * @param value текстовое значение
     * @return Java-значение
     */
    Object getValue(final Object value);

    /**
     * Тип.
     *
     * @return тип
     */
    String getType();
}
