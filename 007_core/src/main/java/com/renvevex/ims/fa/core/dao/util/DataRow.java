package com.renvevex.ims.fa.core.dao.util;

import com.renvevex.ims.fa.core.dao.DataTable;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.commons.lang3.StringUtils;

/**
 * Строка таблицы с данными.
 */
public interface DataRow {

    /**
     * Получение целочисленного значения по коду.
     *
     * @param columnCode  код элемента
     * @return            значение
     */
    int getInt(final String columnCode);

    /**
     * Получение значения по коду.
     *
     * @param columnCode  код элемента
     * @return            значение
     */
    long getLong(final String columnCode);

    /**
     * Получение значения по коду.
     *
     * @param columnCode  код элемента
     * @return            значение
     */
    BigDecimal getNumeric(final String columnCode);

    /**
     * Получение строкового значения по коду.
     *
     * @param columnCode  код элемента
     * @return            значение
     */
    String getString(final String columnCode);

    /**
     * Получение даты по коду.
     *
     * @param columnCode  код элемента
     * @return            значение
     */
    Date getDate(final String columnCode);

    /**
     * Получение бинарных данных по коду.
     *
     * @param columnCode  код элемента
     * @return            значение
     */
    byte[] getBytes(final String columnCode);

    /**
     * Получение любого объекта по коду.
     *
     * @param columnCode  код элемента
     * @return            значение
     */
    Object getObject(final String columnCode);

    /**
     * The cast is unchecked and valueType is never read; it only drives type inference. A wrong
     * type fails with ClassCastException where the caller uses the result, not here.
     */
    default <T> T getObject(final String columnCode, final Class<T> valueType){
        return (T)getObject(columnCode);
    }

    /**
     * Является ли значение по коду пустым.
     *
     * @param columnCode  код элемента
     * @return            значение
     */
    boolean isNull(final String columnCode);

    /**
     * Является ли значение по коду не пустым.
     *
     * @param columnCode  код значения (колонки, элемента, столбца, поля)
     * @return            true - если значение не пустое
     */
    default boolean isNotNull(final String columnCode) {
        return !isNull(columnCode);
    }

    /**
     * Установка целочисленного значения по коду.
     *
     * @param columnCode    код элемента
     * @param value     значение
     */
    DataRow setInt(final String columnCode, final int value);

    /**
     * Установка значения по коду.
     *
     * @param columnCode    код элемента
     * @param value     значение
     */
    DataRow setLong(final String columnCode, final long value);

    /**
     * Установка значения по коду.
     *
     * @param columnCode    код элемента
     * @param value     значение
     */
    DataRow setNumeric(final String columnCode, final BigDecimal value);

    /**
     * Установка строкового значения по коду.
     *
     * @param columnCode    код элемента
     * @param value     значение
     */
    DataRow setString(final String columnCode, final String value);

    /**
     * Установка даты по коду.
     *
     * @param columnCode    код элемента
     * @param value     значение
     */
    DataRow setDate(final String columnCode, final Date value);

    /**
     * Установка бинарных данных по коду.
     *
     * @param columnCode    код элемента
     * @param value     значение
     */
    DataRow setBytes(final String columnCode, final byte[] value);

    /**
     * Установка любого объекта по коду.
     *
     * @param columnCode    код элемента
     * @param value     значение
     */
    DataRow setObject(final String columnCode, final Object value);

    /**
     * Установка нулевого значения для поля по коду.
     *
     * @param columnCode   код элемента
     */
    DataRow setNull(final String columnCode);

    /**
     * Установка нулевого значения для всех полей по переданным кодам.
     *
     * @param columnCodes  коды элементов
     */
    default DataRow setNull(final String... columnCodes) {
        // Clears the codes in the given order and returns this for chaining. A call with one
        // String binds to the single-code overload, not this one.
        for (String columnCode : columnCodes) {
            setNull(columnCode);
        }
        return this;
    }

    /**
     * Добавление записи.
     *
     * @param dataRow запись, данные которой должны быть перенесены в текущую запись
     */
    DataRow addAll(final DataRow dataRow);

    /**
     * Добавление записи для конкретных полей.
     *
     * @param dataRow     запись, данные которой должны быть перенесены в текущую запись
     * @param columnCodes коды полей для переноса
     */
    default DataRow addAll(final DataRow dataRow, final String... columnCodes) {
        // Each listed code is overwritten with whatever dataRow.getObject returns for it, so a
        // code missing in dataRow is not skipped.
        for (String columnCode : columnCodes) {
            setObject(columnCode, dataRow.getObject(columnCode));
        }
        return this;
    }

    /**
     * Добавление записи на основе мап.
     *
     * @param map запись, данные которой должны быть перенесены в текущую запись
     */
    DataRow addMap(final Map<String, ?> map);

    /**
     * Добавление записи на основе мап для конкретных полей.
     *
     * @param map         запись, данные которой должны быть перенесены в текущую запись
     * @param columnCodes коды полей для переноса
     */
    default DataRow addMap(final Map<String, ?> map, final String[] columnCodes) {
        // Map.get gives null for an absent key, so a listed code missing from map is set to null
        // here rather than left unchanged.
        for (String columnCode : columnCodes) {
            setObject(columnCode, map.get(columnCode));
        }
        return this;
    }

    /**
     * Преобразование строки в мап.
     *
     * @return мап со значениями из строки
     */
    Map<String, Object> asMap();

    /**
     * Удаление элемента.
     *
     * @param key ключ
     */
    Object remove(final String key);

    /**
     * Удаление нескольких элементов.
     *
     * @param columnCodes коды удаляемых полей
     */
    default void remove(final String... columnCodes) {
        // Delegates to remove(String) for each code and discards the removed values.
        for (String columnCode: columnCodes) {
            remove(columnCode);
        }
    }

    /**
     * Размер строки.
     */
    int size();

    /**
     * Очистка строки
     */
    void clear();

    /**
     * Пуста ли строка.
     */
    boolean isEmpty();

    /**
     * Существует ли значение по коду.
     *
     * @param columnCode  код элемента
     * @return  true - значение существует
     */
    boolean exists(final String columnCode);

    /**
     * Существует ли значение по коду.
     *
     * @param columnCode  код элемента
     * @return  true - значение не существует
     */
    default boolean notExists(final String columnCode) {
        return !exists(columnCode);
    }

    /**
     * Существует ли значение по коду и оно не равно null.
     *
     * @param columnCode  код элемента
     * @return  true - значение существует и оно не равно null
     */
    default boolean existsAndNotNull(final String columnCode) {
        // exists is checked first, so isNull is only asked about codes that are present.
        return exists(columnCode) && !isNull(columnCode);
    }

    /**
     * Существует ли значение по коду и оно не пусто.
     *
     * @param columnCode  код элемента
     * @return  true - значение существует и оно не пусто
     */
    default boolean existsAndNotEmpty(final String columnCode) {
        if (existsAndNotNull(columnCode)) {
            // DataTable is tested before Collection, and anything else is judged by its string
            // form. For example, a DataTable with no rows gives false, and so does a value whose
            // getString is "".
            if (getObject(columnCode) instanceof DataTable) {
                return !getObject(columnCode, DataTable.class).isEmpty();
            } else if (getObject(columnCode) instanceof Collection) {
                return !getObject(columnCode, Collection.class).isEmpty();
            } else {
                return StringUtils.isNotEmpty(getString(columnCode));
            }
        }
        return false;
    }

    /**
     * Существует ли значение и равно ли оно null по коду.
     *
     * @param columnCode  код элемента
     * @return  true - значение существует и оно равно null
     */
    default boolean existsAndIsNull(final String columnCode) {
        return exists(columnCode) && isNull(columnCode);
    }

    /**
     * Существует ли значение и пусто ли оно по коду.
     *
     * @param columnCode  код элемента
     * @return  true - значение существует и оно пусто
     */
    default boolean existsAndIsEmpty(final String columnCode) {
        // Null counts as empty. For a present code the result is always the opposite of
        // existsAndNotEmpty, and for a missing code both return false.
        if (exists(columnCode)) {
            if (isNull(columnCode)) {
                return true;
            } else if (getObject(columnCode) instanceof DataTable) {
                return getObject(columnCode, DataTable.class).isEmpty();
            } else if (getObject(columnCode) instanceof Collection) {
                return getObject(columnCode, Collection.class).isEmpty();
            } else {
                return StringUtils.isEmpty(getString(columnCode));
            }
        }
        return false;
    }

    /**
     * Не существует значение по коду или оно существует и равно null.
     *
     * @param columnCode  код элемента
     * @return  true - значение не существует или оно существует и равно null
     */
    default boolean notExistsOrIsNull(final String columnCode) {
        // False only when the code is present and holds a non-null value.
        return notExists(columnCode) || existsAndIsNull(columnCode);
    }

    /**
     * Не существует значение по коду или оно существует, а также равно null или пусто.
     *
     * @param columnCode  код элемента
     * @return  true - значение не существует или оно существует, а также равно null или пусто
     */
    default boolean notExistsOrIsEmpty(final String columnCode) {
        // Always the exact opposite of existsAndNotEmpty, so a missing code gives true.
        return notExists(columnCode) || existsAndIsEmpty(columnCode);
    }

    /**
     * Итерация.
     *
     * @param action действие
     */
    void forEach(final BiConsumer<? super String, ? super Object> action);

    /**
     * Набор ключей.
     */
    Set<String> keySet();

    /**
     * Набор пар ключ-значение.
     */
    Set<Map.Entry<String, Object>> entrySet();

}
