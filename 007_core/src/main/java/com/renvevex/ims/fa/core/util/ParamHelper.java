package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.exception.SystemException;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 参数配置信息接口
 * <p/>
 * 参数配置信息接口
 *
 */

public interface ParamHelper extends BaseCache {
    /**
     * 获取系统参数配置值
     *
     * @param paramCode  系统参数配置代码
     * @return 系统参数配置值
     * @throws SystemException  系统异常
     */
    String getString(final String paramCode) throws SystemException;

    /**
     * 获取系统参数配置值，没有则返回缺省值
     *
     * @param paramCode     系统参数配置代码
     * @param defaultValue  缺省值
     * @return 系统参数配置值，若没有配置则返回缺省值
     * @throws SystemException  系统异常
     */
    default String getStringDef(final String paramCode, final String defaultValue) throws SystemException {
        // A whitespace-only value counts as unset and yields the default. A null from getString
        // throws NullPointerException on trim.
        String value = getString(paramCode).trim();

        return StringUtils.isNotEmpty(value) ? value : defaultValue;
    }

    /**
     * 获取系统参数配置值, 必须能转换为int
     *
     * @param paramCode  系统参数配置代码
     * @return 系统参数配置值, 必须能转换为int
     * @throws SystemException  系统异常
     */
    default int getInt(final String paramCode) throws SystemException {
        // An unset parameter yields 0, but a value that does not parse still throws.
        return getIntDef(paramCode, 0);
    }

    /**
     * 获取系统参数配置值, 若没有配置则返回缺省值, 配置的值必须能转换为int
     *
     * @param paramCode     系统参数配置代码
     * @param defaultValue  缺省值
     * @return 参数配置值, 若没有配置则返回缺省值, 配置的值必须能转换为int
     * @throws SystemException  系统异常
     */
    default int getIntDef(final String paramCode, final int defaultValue) throws SystemException {
        try {
            String value = getString(paramCode).trim();

            // Values such as "1.5" or numbers outside the int range fail to parse and are rethrown
            // as SystemException. The default is used only for an empty value.
            return StringUtils.isNotEmpty(value) ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取系统参数配置值, 必须能转换为long
     *
     * @param paramCode  系统参数配置代码
     * @return 系统参数配置值, 必须能转换为long
     * @throws SystemException  系统异常
     */
    default long getLong(final String paramCode) throws SystemException {
        return getLongDef(paramCode, 0);
    }

    /**
     * 获取系统参数配置值, 若没有配置则返回缺省值, 配置的值必须能转换为long
     *
     * @param paramCode     系统参数配置代码
     * @param defaultValue  缺省值
     * @return 参数配置值, 若没有配置则返回缺省值, 配置的值必须能转换为long
     * @throws SystemException  系统异常
     */
    default long getLongDef(final String paramCode, final long defaultValue) throws SystemException {
        try {
            String value = getString(paramCode).trim();

            return StringUtils.isNotEmpty(value) ? Long.parseLong(value) : defaultValue;
        } catch (NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取系统参数配置值, 必须能转换为BigDecimal
     *
     * @param paramCode  系统参数配置代码
     * @return 系统参数配置值, 必须能转换为BigDecimal
     * @throws SystemException  系统异常
     */
    default BigDecimal getNumeric(final String paramCode) throws SystemException {
        return getNumericDef(paramCode, BigDecimal.valueOf(0));
    }

    /**
     * 获取系统参数配置值, 若没有配置则返回缺省值, 配置的值必须能转换为 BigDecimal
     *
     * @param paramCode     系统参数配置代码
     * @param defaultValue  缺省值
     * @return 系统参数配置值, 若没有配置则返回缺省值, 配置的值必须能转换为 BigDecimal
     * @throws SystemException  系统异常
     */
    default BigDecimal getNumericDef(final String paramCode, final BigDecimal defaultValue) throws SystemException {
        try {
            String value = getString(paramCode).trim();

            // new BigDecimal also accepts exponent form, so "1E3" parses as 1E+3.
            return StringUtils.isNotEmpty(value) ? new BigDecimal(value) : defaultValue;
        } catch (NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 获取系统参数配置值, 日期格式为YYYY-MM-DD HH:MM:SS
     *
     * @param paramCode  参数
     * @return 系统参数配置值, 转化为日期值
     * @throws SystemException 非法的配置参数
     */
    default Date getDate(final String paramCode) throws SystemException {
        try {
            // SimpleDateFormat is not thread-safe, so a new one is made per call. It parses
            // leniently by default, so out-of-range fields roll over instead of failing.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String value = getString(paramCode).trim();

            // An unset value yields null rather than a default date.
            return StringUtils.isNotEmpty(value) ? simpleDateFormat.parse(value) : null;
        } catch (ParseException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 是否包含指定元素
     *
     * @param paramCode 参数代码
     * @param values    要检查的元素
     * @return 是否包含指定元素
     * @throws SystemException 非法的配置参数
     */
    default boolean contain(final String paramCode, final Object... values) throws SystemException {
        // The stored value is treated as a comma-separated list.
        return CoreUtils.includeElement(getString(paramCode), ",", values);
    }
}
