package com.renvevex.ims.fa.core.dao.util;

/**
 * Short type codes, compared as strings. "s" is also the type ColumnAttribute(String) assigns.
 * DATATABLE alone is spelled as a full word.
 */
public class DataType {

    /** Целое число. Java-тип - Integer */
    public static final String INT = "i";

    /** Целое число. Java-тип - Long */
    public static final String LONG = "li";

    /** Строка. Java-тип - String */
    public static final String STRING = "s";

    /** Числовое значение. Java-тип - BigDecimal */
    public static final String NUMERIC = "n";

    /** Дата. */
    public static final String DATE = "d";

    /** Строка неограниченной длины. Java-тип - String */
    public static final String MEMO = "m";

    /** Бинарные данные. Java-тип - byte[] */
    public static final String BINARY = "b";

    /** Объект. Java-тип - Object */
    public static final String OBJECT = "o";

    /** DataTable */
    public static final String DATATABLE = "dataTable";

}
