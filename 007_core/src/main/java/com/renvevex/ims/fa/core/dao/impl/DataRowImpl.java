/*
 * Stores one row of column values as an insertion-ordered map whose keys are normalised by
 * getColumnCode, lower case here and unchanged in CaseSensitiveDataRowImpl. Writes all funnel into
 * the overridden put, which also turns Float into Double and empty strings into null; reads funnel
 * into getValue, which throws for a column never set. The typed getters then convert among the
 * accepted numeric types or throw SystemException, and return a default such as 0 or "" for a
 * stored null.
 */
package com.renvevex.ims.fa.core.dao.impl;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.SystemException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * 默认的数据行类对象，字段系统会存储成小写
 */
public class DataRowImpl extends LinkedHashMap<String, Object> implements DataRow {

    /**
     * 序列化ID
     */
    @SuppressWarnings("unused")
    private static final long serialVersionUID = 1L;

    /**
     * 建立实例
     * @return 数据行对象
     */
    public static DataRow create() {
        // New empty row whose keys are lower-cased.
        return new DataRowImpl();
    }

    /**
     * 获取字段的整型值
     * @param columnCode 字段号
     * @return 字段的整型值
     */
    @Override
    public int getInt(final String columnCode) {
        // A column never set throws from getValue, while one set to null returns 0 here; the other
        // getters keep the same split.
        Object value = getValue(columnCode);

        if (value == null) {
            return 0;
        } else if (value instanceof Byte) {
            return ((Byte) value).byteValue();
        } else if (value instanceof Short) {
            return ((Short) value).shortValue();
        } else if (value instanceof Integer) {
            return ((Integer) value).intValue();
        } else if (value instanceof Long) {
            // BigDecimal.intValue keeps only the low 32 bits, so Long 4294967297 reads as 1.
            return BigDecimal.valueOf(((Long) value).longValue()).intValue();
        } else if (value instanceof Double) {
            // Any fraction is cut toward zero, 3.9 gives 3 and -3.9 gives -3; NaN or infinity
            // makes BigDecimal.valueOf throw NumberFormatException.
            return BigDecimal.valueOf(((Double) value).doubleValue()).intValue();
        } else if (value instanceof BigInteger) {
            return ((BigInteger) value).intValue();
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).intValue();
        } else {
            // Strings and dates are not parsed; "5" stored as text throws here.
            throw new SystemException(
                    String.format("Invalid type cast, from '%s' to '%s'.", value.getClass().getSimpleName(), Integer.class.getSimpleName()));
        }
    }

    /**
     * 获取字段的长整型值
     * @param columnCode 字段号
     * @return 字段的长整型值
     */
    @Override
    public long getLong(final String columnCode) {
        Object value = getValue(columnCode);

        if (value == null) {
            return 0;
        } else if (value instanceof Byte) {
            return ((Byte) value).byteValue();
        } else if (value instanceof Short) {
            return ((Short) value).shortValue();
        } else if (value instanceof Integer) {
            return ((Integer) value).intValue();
        } else if (value instanceof Long) {
            return ((Long) value).longValue();
        } else if (value instanceof Double) {
            // Same truncation toward zero as getInt, within the long range.
            return BigDecimal.valueOf(((Double) value).doubleValue()).longValue();
        } else if (value instanceof BigInteger) {
            return ((BigInteger) value).longValue();
        } else if (value instanceof BigDecimal) {
            return ((BigDecimal) value).longValue();
        } else {
            throw new SystemException(
                    String.format("Invalid type cast, from '%s' to '%s'.", value.getClass().getSimpleName(), Long.class.getSimpleName()));
        }
    }

    /**
     * 获取字段的数值型
     * @param columnCode 字段号
     * @return 字段的数值型
     */
    @Override
    public BigDecimal getNumeric(final String columnCode) {
        Object value = getValue(columnCode);

        // Null reads as zero, unlike getDate and getBytes, which return null.
        if (value == null) {
            return BigDecimal.valueOf(0);
        } else if (value instanceof Byte) {
            return BigDecimal.valueOf(((Byte) value).byteValue());
        } else if (value instanceof Short) {
            return BigDecimal.valueOf(((Short) value).shortValue());
        } else if (value instanceof Integer) {
            return BigDecimal.valueOf(((Integer) value).intValue());
        } else if (value instanceof Long) {
            return BigDecimal.valueOf(((Long) value).longValue());
        } else if (value instanceof Double) {
            // valueOf uses the double's shortest decimal text, so a 0.1f stored through put reads
            // back as exactly 0.1.
            return BigDecimal.valueOf(((Double) value).doubleValue());
        } else if (value instanceof BigInteger) {
            return new BigDecimal((BigInteger) value);
        } else if (value instanceof BigDecimal) {
            // The stored instance is returned with its scale unchanged.
            return (BigDecimal) value;
        } else {
            throw new SystemException(
                    String.format("Invalid type cast, from '%s' to '%s'.", value.getClass().getSimpleName(), BigDecimal.class.getSimpleName()));
        }
    }

    /**
     * 获取字段的字符串值
     * @param columnCode 字段号
     * @return 字段的字符串值
     */
    @Override
    public String getString(final String columnCode) {
        Object value = getValue(columnCode);

        // put never stores an empty string, so "" here always stands for null.
        if (value == null) {
            return "";
        } else if (value instanceof BigDecimal) {
            // Cut down, not rounded, to ColumnDescDef.QTY.getPrecision() decimals, then trailing
            // zeros stripped and written without exponent: at 4 decimals 1.23456 gives "1.2345",
            // 2.5000 gives "2.5" and 100 gives "100".
            return ((BigDecimal) value).setScale(ColumnDescDef.QTY.getPrecision(), RoundingMode.DOWN).stripTrailingZeros().toPlainString();
        } else if (value instanceof Double) {
            // Doubles are not cut: 2.0 gives "2" and 1E-7 gives "0.0000001".
            return BigDecimal.valueOf(((Double) value).doubleValue()).stripTrailingZeros().toPlainString();
        } else {
            return value.toString();
        }
    }

    /**
     * 获取字段的日期型
     * @param columnCode 字段号
     * @return 字段的日期型
     */
    @Override
    public Date getDate(final String columnCode) {
        Object value = getValue(columnCode);

        if (value == null) {
            return null;
        } else if (value instanceof Date) {
            // Any Date subclass such as java.sql.Timestamp passes and is returned as the same
            // instance.
            return (Date) value;
        } else {
            throw new SystemException(String.format("Invalid type cast, from '%s' to '%s'.", value.getClass().getSimpleName(), Date.class.getSimpleName()));
        }
    }

    /**
     * 获取字段的二进制型
     * @param columnCode 字段号
     * @return 字段的二进制型
     */
    @Override
    public byte[] getBytes(final String columnCode) {
        Object value = getValue(columnCode);

        if (value == null) {
            return null;
        } else if (value instanceof byte[]) {
            // The stored array itself is returned, so writing into it changes the row.
            return (byte[]) value;
        } else {
            throw new SystemException(String.format("Invalid type cast, from '%s' to '%s'.", value.getClass().getSimpleName(), byte[].class.getSimpleName()));
        }
    }

    /**
     * 获取字段的Object对象值
     * @param columnCode 字段号
     * @return 字段的Object对象值
     */
    @Override
    public Object getObject(final String columnCode) {
        return getValue(columnCode);
    }

    /**
     * 设置字段整型值
     * @param columnCode 字段号
     * @param value 字段值
     * @return 数据行对象
     */
    @Override
    public DataRow setInt(final String columnCode, final int value) {
        // Every setter goes through set and so through put, picking up key lowering, Float
        // widening and empty-to-null; ints are stored boxed as Integer.
        return set(columnCode, value);
    }

    /**
     * 设置字段长整型值
     * @param columnCode 字段号
     * @param value 字段值
     * @return 数据行对象
     */
    @Override
    public DataRow setLong(final String columnCode, final long value) {
        return set(columnCode, value);
    }

    /**
     * 设置字段数值型
     * @param columnCode 字段号
     * @param value 字段值
     * @return 数据行对象
     */
    @Override
    public DataRow setNumeric(final String columnCode, final BigDecimal value) {
        return set(columnCode, value);
    }

    /**
     * 设置字段字符串型
     * @param columnCode 字段号
     * @param value 字段值
     * @return 数据行对象
     */
    @Override
    public DataRow setString(final String columnCode, final String value) {
        return set(columnCode, value);
    }

    /**
     * 设置字段日期型
     * @param columnCode 字段号
     * @param value 字段值
     * @return 数据行对象
     */
    @Override
    public DataRow setDate(final String columnCode, final Date value) {
        return set(columnCode, value);
    }

    /**
     * 设置字段二进制型
     * @param columnCode 字段号
     * @param value 字段值
     * @return 数据行对象
     */
    @Override
    public DataRow setBytes(final String columnCode, final byte[] value) {
        return set(columnCode, value);
    }

    /**
     * 设置字段对象型
     * @param columnCode 字段号
     * @param value 字段值
     * @return 数据行对象
     */
    @Override
    public DataRow setObject(final String columnCode, final Object value) {
        return set(columnCode, value);
    }

    /**
     * 设置字段空
     * @param columnCode 字段号
     * @return 数据行对象
     */
    @Override
    public DataRow setNull(final String columnCode) {
        // Stores an explicit null, so exists then returns true and getters give their null
        // defaults instead of throwing.
        setObject(columnCode, null);
        return this;
    }

    /**
     * 字段值判空
     * @param columnCode 字段号
     * @return true = 空 false = 不为空
     */
    @Override
    public boolean isNull(final String columnCode) {
        return getValue(columnCode) == null;
    }

    /**
     * put方法重写
     */
    @Override
    public Object put(final String columnCode, final Object value) {
        String key = getColumnCode(columnCode);
        if (value == null) {
            return super.put(key, null);
        } else if (value instanceof Float) {
            // A Float goes through its decimal text, so 0.1f is stored as Double 0.1 rather than
            // its wider binary value.
            return super.put(key, Double.valueOf(String.valueOf((Float) value)));
        } else if (value instanceof String) {
            // Empty strings become null; blank ones such as " " are kept.
            return super.put(key, StringUtils.isEmpty((String) value) ? null : value);
        } else {
            return super.put(key, value);
        }
    }

    /**
     * 返回map对象
     * @return map对象
     */
    @Override
    public Map<String, Object> asMap() {
        // The map is this row, so put through it is still normalised, but get and containsKey
        // through it are not and need the lower-case key.
        return this;
    }

    /**
     * 删除
     * @param columnCode 字段号
     * @return Object
     */
    @Override
    public Object remove(final String columnCode) {
        // This overload takes a String; Map.remove(Object) called through asMap goes to
        // LinkedHashMap and uses the key unchanged.
        return super.remove(getColumnCode(columnCode));
    }

    /**
     * 是否存在
     * @param columnCode 字段号
     * @return true = 存在 false = 不存在
     */
    @Override
    public boolean exists(final String columnCode) {
        return super.containsKey(getColumnCode(columnCode));
    }

    /**
     * 增加数据行
     * @param dataRow 数据
     * @return 数据行对象
     */
    @Override
    public DataRow addAll(final DataRow dataRow) {
        // Copies through put, so keys differing only in case collapse: "Name" then "NAME" leaves
        // one key "name" holding the second value.
        return addMap(dataRow.asMap());
    }

    /**
     * 增加数据行
     * @param map 数据
     * @return 数据行对象
     */
    @Override
    public DataRow addMap(final Map<String, ?> map) {
        map.forEach((K, V) -> {
            this.put(K, V);
        });
        return this;
    }

    /**
     * 变化字段号
     * @param columnCode 字段号
     * @return 字段号
     */
    protected String getColumnCode(final String columnCode) {
        // Uses the default locale, and a null code throws NullPointerException; every read, write,
        // remove and exists goes through here.
        return columnCode.toLowerCase();
    }

    /**
     * 设置字段信息
     * @param columnCode 字段名
     * @param value 字段值
     * @return 数据行对象
     */
    private DataRow set(final String columnCode, final Object value) {
        this.put(columnCode, value);

        return this;
    }

    /**
     * 取得字段值
     * @param columnCode 字段号
     * @return 字段值
     */
    private Object getValue(final String columnCode) {
        String rColumnCode = getColumnCode(columnCode);

        // Checking the key first separates a missing column, reported under its normalised name,
        // from one holding null.
        if (!super.containsKey(rColumnCode)) {
            throw new SystemException(String.format("columnCode: '%s' does not exist.", rColumnCode));
        }

        return super.get(rColumnCode);
    }
}
