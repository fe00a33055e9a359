package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.exception.SystemException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.apache.commons.lang3.StringUtils;

/**
 * Typed getters over a Map. An absent key and a key mapped to null are treated alike, and a value
 * of an unsupported type throws SystemException.
 */
public class CurrencyMapUtils {

    /**
     * 获取Int(32)值，不存在值时默认为0
     *
     * @param mapObject the map object
     * @param key       the key
     * @return int value
     */
    public static int getInt(final Map<?, ?> mapObject, final Object key) {
        return getInt(mapObject, key, 0);
    }

    /**
     * 获取Int(32)值，不存在值时使用参数指定的默认值
     *
     * @param mapObject the map object
     * @param key       the key
     * @param defValue  the def value
     * @return int value
     */
    public static int getInt(final Map<?, ?> mapObject, final Object key, final int defValue) {
        // Map.get gives null both for a missing key and for a null value, so either one returns
        // defValue. Use exists to tell them apart.
        Object value = getValue(mapObject, key);

        if (value == null) return defValue;

        if (value instanceof Byte) return ((Byte) value);
        if (value instanceof Short) return ((Short) value);
        if (value instanceof Integer) return ((Integer) value);
        // A Long outside the int range keeps only its low 32 bits. For example, 4294967297L (2^32
        // + 1) returns 1.
        if (value instanceof Long) return BigDecimal.valueOf((Long) value).intValue();
        // The fraction is truncated toward zero, so 2.9 gives 2 and -2.9 gives -2. NaN or infinity
        // throws NumberFormatException from BigDecimal.valueOf.
        if (value instanceof Double) return BigDecimal.valueOf((Double) value).intValue();
        if (value instanceof BigInteger) return ((BigInteger) value).intValue();
        if (value instanceof BigDecimal) return ((BigDecimal) value).intValue();
        // Float is not among the handled types, so a Float value ends in SystemException. Strings
        // are not trimmed: only "" returns defValue, while " " or " 5" throws
        // NumberFormatException.
        if (value instanceof String) {
            String v = value.toString();
            if (StringUtils.isEmpty(v)) return defValue;
            return Integer.parseInt(v);
        }

        throw new SystemException(String.format("Invalid type cast, from '%s' to '%s'."
                , value.getClass().getSimpleName(), Integer.class.getSimpleName()));
    }

    /**
     * 获取Long(64)值，不存在值时默认为0
     *
     * @param mapObject the map object
     * @param key       the key
     * @return long value
     */
    public static long getLong(final Map<?, ?> mapObject, final Object key) {
        return getLong(mapObject, key, 0L);
    }

    /**
     * 获取Long(64)值，不存在值时使用参数指定的默认值
     *
     * @param mapObject the map object
     * @param key       the key
     * @param defValue  the def value
     * @return long value
     */
    public static long getLong(final Map<?, ?> mapObject, final Object key, final long defValue) {
        Object value = getValue(mapObject, key);

        if (value == null) return defValue;

        if (value instanceof Byte) return ((Byte) value);
        if (value instanceof Short) return ((Short) value);
        if (value instanceof Integer) return ((Integer) value);
        if (value instanceof Long) return ((Long) value);
        // A Double is truncated toward zero here too, and a BigInteger or BigDecimal beyond the
        // long range keeps only its low 64 bits.
        if (value instanceof Double) return BigDecimal.valueOf((Double) value).longValue();
        if (value instanceof BigInteger) return ((BigInteger) value).longValue();
        if (value instanceof BigDecimal) return ((BigDecimal) value).longValue();
        if (value instanceof String) {
            String v = value.toString();
            if (StringUtils.isEmpty(v)) return defValue;
            return Long.parseLong(v);

        }
        throw new SystemException(String.format("Invalid type cast, from '%s' to '%s'."
                , value.getClass().getSimpleName(), Long.class.getSimpleName()));
    }

    /**
     * 获取数字类型（BigDecimal）值，不存在值时默认为0
     *
     * @param mapObject the map object
     * @param key       the key
     * @return BigDecimal value
     */
    public static BigDecimal getNumeric(final Map<?, ?> mapObject, final Object key) {
        return getNumeric(mapObject, key, BigDecimal.ZERO);
    }

    /**
     * 获取数字类型（BigDecimal）值，不存在值时使用参数指定的默认值
     *
     * @param mapObject the map object
     * @param key       the key
     * @param defValue  the def value
     * @return BigDecimal value
     */
    public static BigDecimal getNumeric(final Map<?, ?> mapObject, final Object key, final BigDecimal defValue) {
        Object value = getValue(mapObject, key);

        if (value == null) return defValue;

        if (value instanceof Byte) return BigDecimal.valueOf((Byte) value);
        if (value instanceof Short) return BigDecimal.valueOf((Short) value);
        if (value instanceof Integer) return BigDecimal.valueOf((Integer) value);
        if (value instanceof Long) return BigDecimal.valueOf((Long) value);
        // BigDecimal.valueOf goes through Double.toString, so 0.1 becomes exactly 0.1 and not its
        // binary expansion.
        if (value instanceof Double) return BigDecimal.valueOf((Double) value);
        if (value instanceof BigInteger) return new BigDecimal((BigInteger) value);
        // The stored instance itself is returned.
        if (value instanceof BigDecimal) return (BigDecimal) value;
        if (value instanceof String) {
            String v = value.toString();
            if (StringUtils.isEmpty(v)) return defValue;
            // Accepts forms such as "1.5E3". Malformed text throws NumberFormatException, not
            // SystemException.
            return new BigDecimal(v);
        }

        throw new SystemException(String.format("Invalid type cast, from '%s' to '%s'."
                , value.getClass().getSimpleName(), BigDecimal.class.getSimpleName()));

    }

    /**
     * 获取字符串类型（String）值，不存在值时默认为空字符串
     *
     * @param mapObject the map object
     * @param key       the key
     * @return string value
     */
    public static String getString(final Map<?, ?> mapObject, final Object key) {
        Object value = getValue(mapObject, key);
        // Both a missing key and a null value give ""; any other type is rendered through
        // toString.
        return value != null ? value.toString() : "";
    }

    /**
     * 获取对象（Object）值
     *
     * @param mapObject the map object
     * @param key       the key
     * @return object value
     */
    public static Object getObject(final Map<?, ?> mapObject, final Object key) {
        return mapObject.get(key);
    }

    /**
     * 获取对象（Object）值
     *
     * @param <T>       the type parameter
     * @param mapObject the map object
     * @param key       the key
     * @param valueType the value type
     * @return object value
     */
    public static <T> T getObject(final Map<?, ?> mapObject, final Object key, final Class<T> valueType) {
        // The cast is unchecked. A value of another type fails with ClassCastException where the
        // caller uses the result, not inside this method.
        return (T) getObject(mapObject, key);
    }

    /**
     * 获取日期类型（Date）值
     *
     * @param mapObject the map object
     * @param key       the key
     * @return date value
     */
    public static Date getDate(final Map<?, ?> mapObject, final Object key) {
        return getDate(mapObject, key, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 获取日期类型（Date）值
     *
     * @param mapObject the map object
     * @param key       the key
     * @param format    转换字符类型时使用的format
     * @return date value
     */
    public static Date getDate(final Map<?, ?> mapObject, final Object key, final String format) {
        Object value = getValue(mapObject, key);

        // Unlike the numeric getters there is no default: a missing value and an empty string both
        // return null.
        if (value == null) return null;

        if (value instanceof Date) {
            return ((Date) value);
        }

        if (value instanceof String) {
            String v = value.toString();
            if (StringUtils.isEmpty(v)) return null;
            // A new SimpleDateFormat is built on each call because the class is not thread-safe.
            // It parses in the JVM default time zone.
            SimpleDateFormat sDateFormat = new SimpleDateFormat(format);
            try {
                return sDateFormat.parse(value.toString());
            } catch (ParseException ex) {
                // Wrapped so callers only deal with the unchecked SystemException.
                throw new SystemException(ex.getMessage(), ex);
            }

        }

        throw new SystemException(String.format("Invalid type cast, from '%s' to '%s'."
                , value.getClass().getSimpleName(), Date.class.getSimpleName()));
    }

    /**
     * 获取日期类型（Date）值并按原始时区转换
     *
     * @param mapObject   the map object
     * @param key         the key
     * @param srcTimeZone 原始时区，为空则不做转换
     * @return date with time zone
     */
    public static Date getDateWithTimeZone(final Map<?, ?> mapObject, final Object key, final TimeZone srcTimeZone) {
        return getDateWithTimeZone(mapObject, key, srcTimeZone, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 获取日期类型（Date）值并按原始时区转换
     *
     * @param mapObject   the map object
     * @param key         the key
     * @param srcTimeZone 原始时区，为空则不做转换
     * @param format      转换字符类型时使用的format
     * @return date with time zone
     */
    public static Date getDateWithTimeZone(final Map<?, ?> mapObject, final Object key, final TimeZone srcTimeZone, final String format) {
        Object value = getValue(mapObject, key);

        if (value == null) return null;

        if (value instanceof Date) {
            // The Date's wall-clock fields, read in the JVM default zone, are reinterpreted as a
            // time in srcTimeZone. A null srcTimeZone returns the date unchanged.
            return DateTimeUtils.convertDateWithTimeZone(((Date) value), srcTimeZone);
        }

        if (value instanceof String) {
            String v = value.toString();
            return StringUtils.isNotEmpty(v) ? DateTimeUtils.convertDateWithTimeZone(v, srcTimeZone, format) : null;
        }

        throw new SystemException(String.format("Invalid type cast, from '%s' to '%s'."
                , value.getClass().getSimpleName(), Date.class.getSimpleName()));
    }

    /**
     * 获取byte类型数组值
     *
     * @param mapObject the map object
     * @param key       the key
     * @return the byte[]
     */
    public static byte[] getBytes(final Map<?, ?> mapObject, final Object key) {
        Object value = getValue(mapObject, key);

        if (value == null) return null;

        if (value instanceof byte[]) {
            return (byte[]) value;
        }

        throw new SystemException(String.format("Invalid type cast, from '%s' to '%s'."
                , value.getClass().getSimpleName(), byte[].class.getSimpleName()));
    }

    /**
     * Exits boolean.
     *
     * @param mapObject the map object
     * @param key       the key
     * @return the boolean, true：Map中包含指定的key，false：Map中不含指定的key
     */
    public static boolean exists(final Map<?, ?> mapObject, final Object key) {
        // True even when the key maps to null, although the getters treat that case as absent.
        return mapObject.containsKey(key);
    }

    /**
     * Not exits boolean.
     *
     * @param mapObject the map object
     * @param key       the key
     * @return the boolean, 以exists函数返回值相反的结果返回
     */
    public static boolean notExists(final Map<?, ?> mapObject, final Object key) {
        return !exists(mapObject, key);
    }

    private static Object getValue(final Map<?, ?> mapObject, final Object key) {
        return mapObject.get(key);
    }

}
