/*
 * Reads configuration parameters by code as typed values on top of one abstract string lookup.
 * Each typed getter calls getString, trims the result, treats an empty string as absent and then
 * parses it, wrapping a parse failure in SystemException with the original cause.
 */
package com.renvevex.ims.fa.core.iot.util;

import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.BaseCache;
import com.renvevex.ims.fa.core.util.CoreUtils;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public interface IotParamHelper extends BaseCache {

    /**
     * The only abstract method; every default method below depends on it, so implementations
     * decide how a code maps to raw text.
     */
    public String getString(final String paramCode) throws SystemException;

    /**
     * Whitespace-only text counts as empty, so a stored value of two spaces yields defaultValue
     * rather than blank text.
     */
    public default String getStringDef(final String paramCode, final String defaultValue) throws SystemException {
        String value = getString(paramCode).trim();
        return StringUtils.isNotEmpty(value) ? value : defaultValue;
    }

    public default int getInt(final String paramCode) throws SystemException {
        return getIntDef(paramCode, 0);
    }

    /**
     * For a stored value of " 42 " the trimmed text parses to 42, an empty value returns
     * defaultValue, and "4.2" fails Integer.parseInt and surfaces as SystemException.
     */
    public default int getIntDef(final String paramCode, final int defaultValue) throws SystemException {
        try {
            String value = getString(paramCode).trim();
            return StringUtils.isNotEmpty(value) ? Integer.parseInt(value) : defaultValue;
        } catch (NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    public default long getLong(final String paramCode) throws SystemException {
        return getLongDef(paramCode, 0);
    }

    public default long getLongDef(final String paramCode, final long defaultValue) throws SystemException {
        try {
            String value = getString(paramCode).trim();
            return StringUtils.isNotEmpty(value) ? Long.parseLong(value) : defaultValue;
        } catch (NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    public default BigDecimal getNumeric(final String paramCode) throws SystemException {
        return getNumericDef(paramCode, BigDecimal.valueOf(0));
    }

    public default BigDecimal getNumericDef(final String paramCode, final BigDecimal defaultValue) throws SystemException {
        try {
            String value = getString(paramCode).trim();
            return StringUtils.isNotEmpty(value) ? new BigDecimal(value) : defaultValue;
        } catch (NumberFormatException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * A new formatter is built per call because SimpleDateFormat keeps mutable state and is not
     * thread-safe; an empty value returns null instead of a default.
     */
    public default Date getDate(final String paramCode) throws SystemException {
        try {
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            String value = getString(paramCode).trim();
            return StringUtils.isNotEmpty(value) ? simpleDateFormat.parse(value) : null;
        } catch (ParseException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * Passes the untrimmed raw text and a comma separator to CoreUtils.includeElement, which
     * decides the match.
     */
    public default boolean contain(final String paramCode, final Object... values) throws SystemException {
        return CoreUtils.includeElement(getString(paramCode), ",", values);
    }

}
