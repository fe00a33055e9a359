/*
 * Static helpers read a typed value from a DataRow with fallbacks, checking presence through
 * exists or existsAndNotNull before calling the row's typed getter. The OrOld variants fall back
 * to the same code prefixed with "old_", the OrOldDef variants add a caller default after that,
 * and the OrDef variants return the default when the column is absent or null. Each type (int,
 * long, BigDecimal, String, Date, Object) repeats the same four-method pattern, so a change to one
 * fallback rule belongs in every type.
 */
package com.renvevex.ims.fa.core.dao.util;

import java.math.BigDecimal;
import java.util.Date;

/**
 * Утилитарный класс для работы с записью.
 */
public class DataRowUtils {

    public static int getIntOrOld(final DataRow dataRow, final String columnCode) {
        // Only the plain code is tested; when it is absent, the "old_" column is read without its
        // own existence check, so whatever getInt does for a missing code decides the result.
        return dataRow.exists(columnCode) ? dataRow.getInt(columnCode) : getIntOld(dataRow, columnCode);
    }

    public static int getIntOrOldDef(final DataRow dataRow, String columnCode, final int defValue) {
        // Presence, not null, picks the branch: for a row {qty: null, old_qty: 3} the first branch
        // runs and getInt("qty") is returned, never 3.
        if (dataRow.exists(columnCode)) {
            return dataRow.getInt(columnCode);
        } else if (dataRow.exists("old_" + columnCode)) {
            return dataRow.getInt("old_" + columnCode);
        } else {
            return defValue;
        }
    }

    /**
     * For columnCode "qty" this reads the column "old_qty".
     */
    public static int getIntOld(final DataRow dataRow, final String columnCode) {
        return dataRow.getInt("old_" + columnCode);
    }

    public static int getIntOrDef(final DataRow dataRow, final String columnCode, final int defaultValue) {
        // Here a present but null value also yields the default, unlike the OrOld variants, which
        // check presence alone.
        return dataRow.existsAndNotNull(columnCode) ? dataRow.getInt(columnCode) : defaultValue;
    }

    public static long getLongOrOld(final DataRow dataRow, final String columnCode) {
        return dataRow.exists(columnCode) ? dataRow.getLong(columnCode) : getLongOld(dataRow, columnCode);
    }

    /**
     * The order of checks is current code, then "old_" code, then defValue, so defValue is reached
     * only when neither key exists in the row.
     */
    public static long getLongOrOldDef(final DataRow dataRow, final String columnCode, final long defValue) {
        if (dataRow.exists(columnCode)) {
            return dataRow.getLong(columnCode);
        } else if (dataRow.exists("old_" + columnCode)) {
            return dataRow.getLong("old_" + columnCode);
        } else {
            return defValue;
        }
    }

    public static long getLongOld(final DataRow dataRow, final String columnCode) {
        return dataRow.getLong("old_" + columnCode);
    }

    public static long getLongOrDef(final DataRow dataRow, final String columnCode, final long defaultValue) {
        return dataRow.existsAndNotNull(columnCode) ? dataRow.getLong(columnCode) : defaultValue;
    }

    public static BigDecimal getNumericOrOld(final DataRow dataRow, final String columnCode) {
        return dataRow.exists(columnCode) ? dataRow.getNumeric(columnCode) : getNumericOld(dataRow, columnCode);
    }

    /**
     * Same lookup order as getIntOrOldDef; the caller's defValue is returned as given, possibly
     * null.
     */
    public static BigDecimal getNumericOrOldDef(final DataRow dataRow, final String columnCode, final BigDecimal defValue) {
        if (dataRow.exists(columnCode)) {
            return dataRow.getNumeric(columnCode);
        } else if (dataRow.exists("old_" + columnCode)) {
            return dataRow.getNumeric("old_" + columnCode);
        } else {
            return defValue;
        }
    }

    public static BigDecimal getNumericOld(final DataRow dataRow, final String columnCode) {
        return dataRow.getNumeric("old_" + columnCode);
    }

    public static BigDecimal getNumericOrDef(final DataRow dataRow, final String columnCode, final BigDecimal defaultValue) {
        return dataRow.existsAndNotNull(columnCode) ? dataRow.getNumeric(columnCode) : defaultValue;
    }

    public static String getStringOrOld(final DataRow dataRow, final String columnCode) {
        return dataRow.exists(columnCode) ? dataRow.getString(columnCode) : getStringOld(dataRow, columnCode);
    }

    public static String getStringOrOldDef(final DataRow dataRow, final String columnCode, final String defValue) {
        if (dataRow.exists(columnCode)) {
            return dataRow.getString(columnCode);
        } else if (dataRow.exists("old_" + columnCode)) {
            return dataRow.getString("old_" + columnCode);
        } else {
            return defValue;
        }
    }

    public static String getStringOld(final DataRow dataRow, final String columnCode) {
        return dataRow.getString("old_" + columnCode);
    }

    /**
     * This is the one helper here that tolerates a null row, returning the default for it.
     */
    public static String getStringOrDef(final DataRow dataRow, final String columnCode, final String defaultValue) {
        if (dataRow == null) return defaultValue;
        // existsAndNotEmpty also rejects empty text, so a row {name: ""} gives the default, while
        // getObjectOrDef on the same row returns "".
        return dataRow.existsAndNotEmpty(columnCode) ? dataRow.getString(columnCode) : defaultValue;
    }

    public static Date getDateOrOld(final DataRow dataRow, final String columnCode) {
        return dataRow.exists(columnCode) ? dataRow.getDate(columnCode) : getDateOld(dataRow, columnCode);
    }

    /**
     * A present key with a null value returns getDate of that key rather than falling back to the
     * "old_" column or defValue.
     */
    public static Date getDateOrOldDef(final DataRow dataRow, final String columnCode, final Date defValue) {
        if (dataRow.exists(columnCode)) {
            return dataRow.getDate(columnCode);
        } else if (dataRow.exists("old_" + columnCode)) {
            return dataRow.getDate("old_" + columnCode);
        } else {
            return defValue;
        }
    }

    public static Date getDateOld(final DataRow dataRow, final String columnCode) {
        return dataRow.getDate("old_" + columnCode);
    }

    public static Date getDateOrDef(final DataRow dataRow, final String columnCode, final Date defaultValue) {
        return dataRow.existsAndNotNull(columnCode) ? dataRow.getDate(columnCode) : defaultValue;
    }

    public static Object getObjectOrOld(final DataRow dataRow, final String columnCode) {
        return dataRow.exists(columnCode) ? dataRow.getObject(columnCode) : getObjectOld(dataRow, columnCode);
    }

    public static Object getObjectOrOldDef(final DataRow dataRow, final String columnCode, final Object defValue) {
        if (dataRow.exists(columnCode)) {
            return dataRow.getObject(columnCode);
        } else if (dataRow.exists("old_" + columnCode)) {
            return dataRow.getObject("old_" + columnCode);
        } else {
            return defValue;
        }
    }

    public static Object getObjectOld(final DataRow dataRow, final String columnCode) {
        return dataRow.getObject("old_" + columnCode);
    }

    public static Object getObjectOrDef(final DataRow dataRow, final String columnCode, final Object defaultValue) {
        // Null is treated as missing, so for {ref: null} the default is returned even though
        // exists("ref") is true.
        return dataRow.existsAndNotNull(columnCode) ? dataRow.getObject(columnCode) : defaultValue;
    }

}
