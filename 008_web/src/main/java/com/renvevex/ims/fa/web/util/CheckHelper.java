package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.assertion.BusinessAssertion;
import com.renvevex.ims.fa.core.assertion.SystemAssertion;
import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.SelectParams;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.query.PageConfig;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.dbinit.util.DbConstants;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.CheckException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.ColumnMapHelper;
import com.renvevex.ims.fa.core.util.ConvertHelper;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.CustomInterfaceCall;
import com.renvevex.ims.fa.core.util.MessageHelper;
import com.renvevex.ims.fa.core.util.ModelColumnDto;
import com.renvevex.ims.fa.core.util.ModelDto;
import com.renvevex.ims.fa.core.util.NumberUtils;
import com.renvevex.ims.fa.core.util.ParamHelper;
import com.renvevex.ims.fa.core.util.TransactionWrapper;
import com.renvevex.ims.fa.core.util.TransactionWrapperResult;
import com.renvevex.ims.fa.web.annotation.MasterTransactional;
import com.renvevex.ims.fa.web.annotation.NotEmpty;
import com.renvevex.ims.fa.web.annotation.NotEmptyIn;
import com.renvevex.ims.fa.web.cache.ModelCacheHelper;
import com.renvevex.ims.fa.web.dao.util.SqlConvertHelper;
import com.renvevex.ims.fa.web.dao.util.WebCheckDataIntercept;
import com.renvevex.ims.fa.web.intercept.CheckDataIntercept;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.jdbc.core.ResultSetExtractor;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.lang.NonNull;
import org.springframework.util.Assert;

public class CheckHelper {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * A format string, with %s replaced by the parameter name.
     */
    public static final String ASSERT_NOTNULL_MSG = "'%s' is not allowed to be null.";

    /**
     * Parameter key whose mere presence relaxes the stat checks in checkData for rows with an
     * empty stat.
     */
    public static final String UPDATE_VERIFICATION_RULE_CALL = "_update_verification_rule_";

    @Autowired
    @Qualifier("masterJdbcTemplate")
    private NamedParameterJdbcTemplate masterJdbcTemplate;

    @Autowired
    private MessageHelper messageHelper;

    @Autowired
    private ModelCacheHelper modelCacheHelper;

    @Autowired
    private ConvertHelper convertHelper;

    @Autowired
    private SqlConvertHelper sqlConvertHelper;

    @Autowired
    private ConfigHelper configHelper;

    @Autowired
    private CheckBridgeHelper checkBridgeHelper;

    @Autowired
    private ColumnMapHelper columnMapHelper;

    @Autowired
    private FormatHelper formatHelper;

    @Autowired
    private InterceptHelper interceptHelper;

    @Autowired
    private RequestHelper requestHelper;

    @Autowired
    private ParamHelper paramHelper;

    /**
     * Optional bean. When none is registered it stays null, and checkData skips the web intercept.
     */
    @Autowired(required = false)
    private WebCheckDataIntercept webCheckDataIntercept;


    /**
     * Check parameter in params.
     * @param params DataRow
     * @param paramCode Parameter code
     * @param paramCheckType
     */
    public void checkParams(final DataRow params, @NonNull final String paramCode, final long paramCheckType) {
        // Bit 1 requires the key to exist. Bit 4 rejects a present key holding null, and bit 2
        // rejects a present key holding an empty value. They are tested in that order, so 3 means
        // "exists and not empty" and 5 means "exists and not null". All three throw
        // CheckException.
        if (CoreUtils.bitIsSet(paramCheckType, 1L) && params.notExists(paramCode)) {
            throw new CheckException(String.format(messageHelper.get("common.parameter.undefined"), paramCode));
        }
        if (CoreUtils.bitIsSet(paramCheckType, 4L) && params.existsAndIsNull(paramCode)) {
            throw new CheckException(String.format(messageHelper.get("common.parameter.value.is.null"), paramCode));
        }
        if (CoreUtils.bitIsSet(paramCheckType, 2L) && params.existsAndIsEmpty(paramCode)) {
            throw new CheckException(String.format(messageHelper.get("common.parameter.value.is.empty"), paramCode));
        }
    }


    /**
     * Check parameter in params.
     * @param params
     * @param paramCodes String[], this parameters will be checked in params.
     * @param paramCheckType
     */
    public void checkParams(final DataRow params, final String[] paramCodes, final long paramCheckType) {
        for (String paramCode : paramCodes) {
            this.checkParams(params, paramCode, paramCheckType);
        }
    }

    /**
     * Check parameter in params.
     * @param params
     * @param paramCode
     * @param numberCheckType
     */
    public void checkNumberParams(final DataRow params, final String paramCode, final long numberCheckType) {
        // With the default zero bounds, bit 2048 accepts only 0 and bit 262144 rejects every
        // value. Range bits need one of the bounded overloads.
        this.checkNumberParams(params, paramCode, numberCheckType, BigDecimal.ZERO, BigDecimal.ZERO);
    }


    /**
     * Check parameter in params.
     * @param params
     * @param paramCode
     * @param numberCheckType
     * @param minValue
     * @param maxValue
     */
    public void checkNumberParams(final DataRow params, final String paramCode, final long numberCheckType,
            final long minValue, final long maxValue) {
        this.checkNumberParams(params, paramCode, numberCheckType, new BigDecimal(minValue), new BigDecimal(maxValue));
    }


    /**
     * Check parameter in params.
     * @param params
     * @param paramCode
     * @param numberCheckType
     * @param minValue
     * @param maxValue
     */
    public void checkNumberParams(final DataRow params, final String paramCode, final long numberCheckType,
            final BigDecimal minValue, final BigDecimal maxValue) {
        // The same flag word also drives the presence checks. Bits 1, 2 and 4 here behave as in
        // checkParams, while the higher bits below test the value.
        this.checkParams(params, paramCode, numberCheckType);


        // Bit 256 rejects 0, bit 16384 requires 0, bit 512 requires > 0, bit 4096 requires >= 0,
        // bit 1024 requires < 0 and bit 8192 requires <= 0. Value failures throw SystemException,
        // not CheckException.
        if (CoreUtils.bitIsSet(numberCheckType, 256L)
                && params.getNumeric(paramCode).compareTo(BigDecimal.valueOf(0)) == 0) {
            // value is 0.
            throw new SystemException(messageHelper.getAsFormat("common.parameter.value.is.zero",
                    new Object[] { paramCode , params.getString(paramCode) }));
        }
        if (CoreUtils.bitIsSet(numberCheckType, 16384L)
                && params.getNumeric(paramCode).compareTo(BigDecimal.valueOf(0)) != 0) {
            // value must be 0.
            throw new SystemException(messageHelper.getAsFormat("common.parameter.value.equal.zero",
                    new Object[] { paramCode , params.getString(paramCode) }));
        }
        if (CoreUtils.bitIsSet(numberCheckType, 512L)
                && params.getNumeric(paramCode).compareTo(BigDecimal.valueOf(0)) <= 0) {
            // value must greater than 0.
            throw new SystemException(messageHelper.getAsFormat("common.parameter.value.greater.zero",
                    new Object[] { paramCode , params.getString(paramCode) }));
        }
        if (CoreUtils.bitIsSet(numberCheckType, 4096L)
                && params.getNumeric(paramCode).compareTo(BigDecimal.valueOf(0)) < 0) {
            // value must greater or equal to 0.
            throw new SystemException(messageHelper.getAsFormat("common.parameter.value.greater.equal.zero",
                    new Object[] { paramCode , params.getString(paramCode) }));
        }
        if (CoreUtils.bitIsSet(numberCheckType, 1024L)
                && params.getNumeric(paramCode).compareTo(BigDecimal.valueOf(0)) >= 0) {
            // value must less than 0.
            throw new SystemException(messageHelper.getAsFormat("common.parameter.value.less.zero",
                    new Object[] { paramCode , params.getString(paramCode) }));
        }
        if (CoreUtils.bitIsSet(numberCheckType, 8192L)
                && params.getNumeric(paramCode).compareTo(BigDecimal.valueOf(0)) > 0) {
            // value must less or equal to 0.
            throw new SystemException(messageHelper.getAsFormat("common.parameter.value.less.equal.zero",
                    new Object[] { paramCode , params.getString(paramCode) }));
        }
        // Bit 32768 first requires the key to exist. A present null passes, and any other value
        // must read as an integer.
        if (CoreUtils.bitIsSet(numberCheckType, 32768L)) {
            // check value must be an integer.
            this.checkParams(params, paramCode, 1L);
            if (params.isNotNull(paramCode) && !CoreUtils.isInteger(params.getString(paramCode))) {
                throw new SystemException(messageHelper.getAsFormat("common.parameter.value.not.integer",
                        new Object[] { paramCode , params.getString(paramCode) }));
            }
        }
        boolean flag;

        // check value must in the range a.
        flag = CoreUtils.bitIsSet(numberCheckType, 2048L);
        // Bit 2048 accepts the inclusive range [min, max]. Its presence check (5) runs before the
        // value is read. Example: with min 1 and max 10, both 1 and 10 pass and 11 fails.
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkParams(params, paramCode,  5L);
        }
        flag = flag && (params.getNumeric(paramCode).compareTo(minValue) < 0 // check min value.
                || params.getNumeric(paramCode).compareTo(maxValue) > 0); // check max value.
        if (flag) {
            throw new SystemException(messageHelper.getAsFormat("common.parameter.value.range.error",
                    new Object[] { paramCode , params.getString(paramCode), minValue, maxValue }));
        }

        // check value must in the range b.
        flag = CoreUtils.bitIsSet(numberCheckType, 65536L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkParams(params, paramCode,  5L);
        }
        // Bit 65536 accepts (min, max]. Example: with min 1 and max 10, 1 fails and 10 passes.
        flag = flag && (NumberUtils.lessEqual(params.getNumeric(paramCode), minValue) // check min value.
                || NumberUtils.greater(params.getNumeric(paramCode), maxValue)); // check max value.
        if (flag) {
            throw new SystemException(messageHelper.getAsFormat("common.parameter.value.range.error.2",
                    new Object[] { paramCode , params.getString(paramCode), minValue, maxValue }));
        }

        // check value must in the range c.
        flag = CoreUtils.bitIsSet(numberCheckType, 131072L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkParams(params, paramCode,  5L);
        }
        // Bit 131072 accepts [min, max). Example: with min 1 and max 10, 1 passes and 10 fails.
        flag = flag && (NumberUtils.less(params.getNumeric(paramCode), minValue) // check min value.
                || NumberUtils.greaterEqual(params.getNumeric(paramCode), maxValue)); // check max value.
        if (flag) {
            throw new SystemException(messageHelper.getAsFormat("common.parameter.value.range.error.3",
                    new Object[] { paramCode , params.getString(paramCode), minValue, maxValue }));
        }

        // check value must in the range d.
        flag = CoreUtils.bitIsSet(numberCheckType, 262144L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkParams(params, paramCode,  5L);
        }
        // Bit 262144 accepts the open range (min, max). Example: with min 1 and max 10, both 1 and
        // 10 fail.
        flag = flag && (NumberUtils.lessEqual(params.getNumeric(paramCode), minValue) // check min value.
                || NumberUtils.greaterEqual(params.getNumeric(paramCode), maxValue)); // check max value.
        if (flag) {
            throw new SystemException(messageHelper.getAsFormat("common.parameter.value.range.error.1",
                    new Object[] { paramCode , params.getString(paramCode), minValue, maxValue }));
        }
    }


    /**
     * Check Date parameter in params.
     * @param params
     * @param paramCode
     * @param dateCheckType
     */
    public void checkDateParams(final DataRow params, final String paramCode, final long dateCheckType) {
        this.checkDateParams(params, paramCode, dateCheckType, null, null);
    }


    /**
     * Check Date parameter in params.
     * @param params
     * @param paramCode
     * @param dateCheckType
     * @param value
     */
    public void checkDateParams(final DataRow params, final String paramCode, final long dateCheckType, final Date value) {
        // The single date is passed as minValue, which is the bound every single-bound check
        // reads.
        this.checkDateParams(params, paramCode, dateCheckType, value, null);
    }


    /**
     * Check Date parameter in params.
     * @param params
     * @param paramCode
     * @param dateCheckType
     * @param minValue
     * @param maxValue
     */
    public void checkDateParams(final DataRow params, final String paramCode,
            final long dateCheckType, final Date minValue, final Date maxValue) {
        // Each single-bound date check compares against minValue, even for the "less than" bits. A
        // null bound skips the comparison, but the presence check for a set bit still runs.
        this.checkParams(params, paramCode, dateCheckType);
        boolean flag;

        // check value must greater than a.
        flag = CoreUtils.bitIsSet(dateCheckType, 512L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkParams(params, paramCode,  5L);
        }
        // Bit 512 requires value > minValue, bit 4096 requires >=, bit 1024 requires < and bit
        // 8192 requires <=.
        flag = flag && minValue != null && params.getDate(paramCode).compareTo(minValue) <= 0;
        if (flag) {
            // value must greater.
            throw new SystemException(messageHelper.getAsFormat("common.parameter.value.greater",
                    new Object[] { paramCode , formatHelper.formatDateTime(params.getDate(paramCode)), formatHelper.formatDateTime(minValue) }));
        }

        // check value must greater than b.
        flag = CoreUtils.bitIsSet(dateCheckType, 4096L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkParams(params, paramCode,  5L);
        }
        flag = flag && minValue != null && params.getDate(paramCode).compareTo(minValue) < 0;
        if (flag) {
            // value must greater or equal.
            throw new SystemException(messageHelper.getAsFormat("common.parameter.value.greater.equal",
                    new Object[] { paramCode , formatHelper.formatDateTime(params.getDate(paramCode)), formatHelper.formatDateTime(minValue) }));
        }

        // check value must less than a.
        flag = CoreUtils.bitIsSet(dateCheckType, 1024L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkParams(params, paramCode,  5L);
        }
        flag = flag && minValue != null && params.getDate(paramCode).compareTo(minValue) >= 0;
        if (flag) {
            // value must less.
            throw new SystemException(messageHelper.getAsFormat("common.parameter.value.less",
                    new Object[] { paramCode , formatHelper.formatDateTime(params.getDate(paramCode)), formatHelper.formatDateTime(minValue) }));
        }

        // check value must less than b.
        flag = CoreUtils.bitIsSet(dateCheckType, 8192L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkParams(params, paramCode,  5L);
        }
        flag = flag && minValue != null && params.getDate(paramCode).compareTo(minValue) > 0;
        if (flag) {
            // value must less or equal.
            throw new SystemException(messageHelper.getAsFormat("common.parameter.value.less.equal",
                    new Object[] { paramCode , formatHelper.formatDateTime(params.getDate(paramCode)), formatHelper.formatDateTime(minValue) }));
        }

        // check value must in the range.
        flag = CoreUtils.bitIsSet(dateCheckType, 2048L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkParams(params, paramCode,  5L);
        }
        // Bit 2048 requires both bounds and is inclusive at each end. If either bound is null, the
        // range is not tested.
        flag = flag && minValue != null && maxValue != null && (params.getDate(paramCode).compareTo(minValue) < 0 // check min value.
                || params.getDate(paramCode).compareTo(maxValue) > 0); // check max value.
        if (flag) {
            throw new SystemException(messageHelper.getAsFormat("common.parameter.value.range.error",
                    new Object[] { paramCode , formatHelper.formatDateTime(params.getDate(paramCode)), formatHelper.formatDateTime(minValue), formatHelper.formatDateTime(maxValue) }));
        }
    }


    /**
     * Check column data in the specified DataRow.
     * @param dataRow
     * @param columnCode Column code
     * @param columnCheckType
     */
    public void checkDataRow(final DataRow dataRow, final String columnCode, final long columnCheckType) {
        // The label in messages is looked up under "column." + columnCode.
        this.checkDataRow(dataRow, columnCode, "column." +  columnCode, columnCheckType);
    }


    /**
     * Check column data in the specified DataRow.
     * @param dataRow
     * @param columnCode Column code
     * @param columnCodeMsgKey
     * @param columnCheckType
     */
    public void checkDataRow(final DataRow dataRow, final String columnCode, final String columnCodeMsgKey, final long columnCheckType) {
        // columnCode must not be null. Spring's Assert throws IllegalArgumentException here,
        // before any flag is tested.
        Assert.notNull(columnCode, String.format(ASSERT_NOTNULL_MSG, "columnCode"));
        if (CoreUtils.bitIsSet(columnCheckType, 1L) && dataRow.notExists(columnCode)) {
            throw new CheckException(String.format(messageHelper.get("common.column.undefined"), messageHelper.get(columnCodeMsgKey)));
        }
        if (CoreUtils.bitIsSet(columnCheckType, 4L) && dataRow.existsAndIsNull(columnCode)) {
            throw new CheckException(String.format(messageHelper.get("common.column.value.is.null"), messageHelper.get(columnCodeMsgKey)));
        }
        if (CoreUtils.bitIsSet(columnCheckType, 2L) && dataRow.existsAndIsEmpty(columnCode)) {
            throw new CheckException(String.format(messageHelper.get("common.column.value.is.empty"), messageHelper.get(columnCodeMsgKey)));
        }
    }


    /**
     * Check column data in the specified DataRow.
     * @param dataRow
     * @param columnCodes
     * @param columnCheckType
     */
    public void checkDataRow(final DataRow dataRow, final String[] columnCodes, final long columnCheckType) {
        for (String columnCode : columnCodes) {
            this.checkDataRow(dataRow, columnCode, columnCheckType);
        }
    }


    /**
     * Check number type column data in the specified DataRow.
     * @param dataRow
     * @param columnCode Column code
     * @param numberCheckType
     */
    public void checkNumberDataRow(final DataRow dataRow, final String columnCode, final long numberCheckType) {
        this.checkNumberDataRow(dataRow, columnCode, numberCheckType, BigDecimal.valueOf(0), BigDecimal.valueOf(0));
    }


    /**
     * Check number type column data in the specified DataRow.
     * @param dataRow
     * @param columnCode Column code
     * @param columnCodeMsgKey
     * @param numberCheckType
     */
    public void checkNumberDataRow(final DataRow dataRow, final String columnCode, final String columnCodeMsgKey, final long numberCheckType) {
        this.checkNumberDataRow(dataRow, columnCode, columnCodeMsgKey, numberCheckType, BigDecimal.valueOf(0), BigDecimal.valueOf(0));
    }


    /**
     * Check number type column data in the specified DataRow.
     * @param dataRow
     * @param columnCode Column code
     * @param numberCheckType
     * @param minValue
     * @param maxValue
     */
    public void checkNumberDataRow(final DataRow dataRow, final String columnCode, final long numberCheckType,
            final long minValue, final long maxValue) {
        this.checkNumberDataRow(dataRow, columnCode, numberCheckType, new BigDecimal(minValue), new BigDecimal(maxValue));
    }


    /**
     * Check number type column data in the specified DataRow.
     * @param dataRow
     * @param columnCode Column code
     * @param columnCodeMsgKey
     * @param numberCheckType
     * @param minValue
     * @param maxValue
     */
    public void checkNumberDataRow(final DataRow dataRow, final String columnCode, final String columnCodeMsgKey, final long numberCheckType,
            final long minValue, final long maxValue) {
        this.checkNumberDataRow(dataRow, columnCode, columnCodeMsgKey, numberCheckType, new BigDecimal(minValue), new BigDecimal(maxValue));
    }


    /**
     * Check number type column data in the specified DataRow.
     * @param dataRow
     * @param columnCode Column code
     * @param numberCheckType
     * @param minValue
     * @param maxValue
     */
    public void checkNumberDataRow(final DataRow dataRow, final String columnCode, final long numberCheckType,
            final BigDecimal minValue, final BigDecimal maxValue) {
        this.checkNumberDataRow(dataRow, columnCode, "column." +  columnCode, numberCheckType, minValue, maxValue);
    }


    /**
     * Check number type column data in the specified DataRow.
     * @param dataRow
     * @param columnCode Column code
     * @param columnCodeMsgKey
     * @param numberCheckType
     * @param minValue
     * @param maxValue
     */
    public void checkNumberDataRow(final DataRow dataRow, final String columnCode, final String columnCodeMsgKey, final long numberCheckType,
            final BigDecimal minValue, final BigDecimal maxValue) {
        // The flag word also drives the column presence checks (bits 1, 2, 4). The value bits mean
        // the same as in checkNumberParams.
        this.checkDataRow(dataRow, columnCode, columnCodeMsgKey, numberCheckType);

        if (CoreUtils.bitIsSet(numberCheckType, 256L)
                && dataRow.getNumeric(columnCode).compareTo(BigDecimal.valueOf(0)) == 0) {
            // value is 0.
            throw new SystemException(messageHelper.getAsFormat("common.column.value.is.zero",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey) }));
        }
        if (CoreUtils.bitIsSet(numberCheckType, 16384L)
                && dataRow.getNumeric(columnCode).compareTo(BigDecimal.valueOf(0)) != 0) {
            // value must be 0.
            throw new SystemException(messageHelper.getAsFormat("common.column.value.equal.zero",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey) }));
        }
        if (CoreUtils.bitIsSet(numberCheckType, 512L)
                && dataRow.getNumeric(columnCode).compareTo(BigDecimal.valueOf(0)) <= 0) {
            // value must greater than 0.
            throw new SystemException(messageHelper.getAsFormat("common.column.value.greater.zero",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey) }));
        }
        if (CoreUtils.bitIsSet(numberCheckType, 4096L)
                && dataRow.getNumeric(columnCode).compareTo(BigDecimal.valueOf(0)) < 0) {
            // value must greater or equal to 0.
            throw new SystemException(messageHelper.getAsFormat("common.column.value.greater.equal.zero",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey) }));
        }
        if (CoreUtils.bitIsSet(numberCheckType, 1024L)
                && dataRow.getNumeric(columnCode).compareTo(BigDecimal.valueOf(0)) >= 0) {
            // value must less than 0.
            throw new SystemException(messageHelper.getAsFormat("common.column.value.less.zero",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey) }));
        }
        if (CoreUtils.bitIsSet(numberCheckType, 8192L)
                && dataRow.getNumeric(columnCode).compareTo(BigDecimal.valueOf(0)) > 0) {
            // value must less or equal to 0.
            throw new SystemException(messageHelper.getAsFormat("common.column.value.less.equal.zero",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey) }));
        }
        if (CoreUtils.bitIsSet(numberCheckType, 32768L)) {
            // check value must be an integer.
            this.checkDataRow(dataRow, columnCode, columnCodeMsgKey, 1L);
            if (dataRow.isNotNull(columnCode) && !CoreUtils.isInteger(dataRow.getString(columnCode))) {
                throw new SystemException(messageHelper.getAsFormat("common.column.value.not.integer",
                        new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey) }));
            }
        }
        boolean flag;

        // check value must in the range a.
        flag = CoreUtils.bitIsSet(numberCheckType, 2048L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkDataRow(dataRow, columnCode, columnCodeMsgKey, 5L);
        }
        // Range bits run in the same order and use the same bounds as checkNumberParams. They are
        // inclusive for 2048, (min, max] for 65536, [min, max) for 131072 and open for 262144.
        flag = flag && (dataRow.getNumeric(columnCode).compareTo(minValue) < 0
                || dataRow.getNumeric(columnCode).compareTo(maxValue) > 0); // check max value.
        if (flag) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.range.error",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey), minValue, maxValue }));
        }

        // check value must in the range b.
        flag = CoreUtils.bitIsSet(numberCheckType, 65536L);
        // This presence check uses the default "column." + columnCode message key, not
        // columnCodeMsgKey.
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkDataRow(dataRow, columnCode, 5L);
        }
        flag = flag && (NumberUtils.lessEqual(dataRow.getNumeric(columnCode), minValue)
                || NumberUtils.greater(dataRow.getNumeric(columnCode), maxValue)); // check max value.
        if (flag) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.range.error.2",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey), minValue, maxValue }));
        }

        // check value must in the range c.
        flag = CoreUtils.bitIsSet(numberCheckType, 131072L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkDataRow(dataRow, columnCode, 5L);
        }
        flag = flag && (NumberUtils.less(dataRow.getNumeric(columnCode), minValue)
                || NumberUtils.greaterEqual(dataRow.getNumeric(columnCode), maxValue)); // check max value.
        if (flag) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.range.error.3",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey), minValue, maxValue }));
        }

        // check value must in the range d.
        flag = CoreUtils.bitIsSet(numberCheckType, 262144L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkDataRow(dataRow, columnCode, 5L);
        }
        flag = flag && (NumberUtils.lessEqual(dataRow.getNumeric(columnCode), minValue)
                || NumberUtils.greaterEqual(dataRow.getNumeric(columnCode), maxValue)); // check max value.
        if (flag) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.range.error.1",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey), minValue, maxValue }));
        }
    }


    /**
     * Check Date type column data in the specified DataRow.
     * @param dataRow
     * @param columnCode Column code
     * @param dateCheckType
     */
    public void checkDateDataRow(final DataRow dataRow, final String columnCode, final long dateCheckType) {
        this.checkDateDataRow(dataRow, columnCode, dateCheckType, null, null);
    }


    /**
     * Check Date type column data in the specified DataRow.
     * @param dataRow
     * @param columnCode Column code
     * @param columnCodeMsgKey
     * @param dateCheckType
     */
    public void checkDateDataRow(final DataRow dataRow, final String columnCode, final String columnCodeMsgKey, final long dateCheckType) {
        this.checkDateDataRow(dataRow, columnCode, columnCodeMsgKey, dateCheckType, null, null);
    }


    /**
     * Check Date type column data in the specified DataRow.
     * @param dataRow
     * @param columnCode Column code
     * @param dateCheckType
     * @param value
     */
    public void checkDateDataRow(final DataRow dataRow, final String columnCode, final long dateCheckType, final Date value) {
        this.checkDateDataRow(dataRow, columnCode, dateCheckType, value, null);
    }


    /**
     * Check Date type column data in the specified DataRow.
     * @param dataRow
     * @param columnCode Column code
     * @param columnCodeMsgKey
     * @param dateCheckType
     * @param value
     */
    public void checkDateDataRow(final DataRow dataRow, final String columnCode, final String columnCodeMsgKey,
            final long dateCheckType, final Date value) {
        this.checkDateDataRow(dataRow, columnCode, columnCodeMsgKey, dateCheckType, value, null);
    }


    /**
     * Check Date type column data in the specified DataRow.
     * @param dataRow
     * @param columnCode Column code
     * @param dateCheckType
     * @param minValue
     * @param maxValue
     */
    public void checkDateDataRow(final DataRow dataRow, final String columnCode,
            final long dateCheckType, final Date minValue, final Date maxValue) {
        this.checkDateDataRow(dataRow, columnCode, "column." +  columnCode, dateCheckType, minValue, maxValue);
    }


    /*
     * Check Date type column data in the specified DataRow.
     * @param dataRow
     * @param columnCode Column code
     * @param columnCodeMsgKey
     * @param dateCheckType
     * @param minValue
     * @param maxValue
     */
    public void checkDateDataRow(final DataRow dataRow, final String columnCode, final String columnCodeMsgKey,
            final long dateCheckType, final Date minValue, final Date maxValue) {
        // Bits 16384, 32768, 65536 and 131072 carry "current time" messages but compare against
        // minValue, not the clock. For the message to be accurate, callers pass the current time
        // as minValue.
        this.checkDataRow(dataRow, columnCode, columnCodeMsgKey, dateCheckType);
        boolean flag;

        // check value must greater than a.
        flag = CoreUtils.bitIsSet(dateCheckType, 512L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkDataRow(dataRow, columnCode, columnCodeMsgKey, 5L);
        }
        flag = flag && minValue != null && dataRow.getDate(columnCode).compareTo(minValue) <= 0;
        if (flag) {
            // value must greater.
            throw new SystemException(messageHelper.getAsFormat("common.column.value.greater",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey) , formatHelper.formatDateTime(minValue) }));
        }

        // check value must greater than b.
        flag = CoreUtils.bitIsSet(dateCheckType, 4096L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkDataRow(dataRow, columnCode, columnCodeMsgKey, 5L);
        }
        flag = flag && minValue != null && dataRow.getDate(columnCode).compareTo(minValue) < 0;
        if (flag) {
            // value must greater or equal.
            throw new SystemException(messageHelper.getAsFormat("common.column.value.greater.equal",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey) , formatHelper.formatDateTime(minValue) }));
        }

        // check value must greater than current time.
        flag = CoreUtils.bitIsSet(dateCheckType, 16384L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkDataRow(dataRow, columnCode, columnCodeMsgKey, 5L);
        }
        // Bit 16384 requires value > minValue. Its message omits the bound.
        flag = flag && minValue != null && dataRow.getDate(columnCode).compareTo(minValue) <= 0;
        if (flag) {
            // value must greater.
            throw new SystemException(messageHelper.getAsFormat("common.column.value.greater.current.time",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey) }));
        }

        // check value must greater or equal to current time.
        flag = CoreUtils.bitIsSet(dateCheckType, 32768L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkDataRow(dataRow, columnCode, columnCodeMsgKey, 5L);
        }
        // Bit 32768 requires value >= minValue.
        flag = flag && minValue != null && dataRow.getDate(columnCode).compareTo(minValue) < 0;
        if (flag) {
            // value must greater or equal.
            throw new SystemException(messageHelper.getAsFormat("common.column.value.greater.equal.current.time",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey) }));
        }

        // check value must less than a.
        flag = CoreUtils.bitIsSet(dateCheckType, 1024L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkDataRow(dataRow, columnCode, columnCodeMsgKey, 5L);
        }
        flag = flag && minValue != null && dataRow.getDate(columnCode).compareTo(minValue) >= 0;
        if (flag) {
            // value must less.
            throw new SystemException(messageHelper.getAsFormat("common.column.value.less",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey) , formatHelper.formatDateTime(minValue) }));
        }

        // check value must less than b.
        flag = CoreUtils.bitIsSet(dateCheckType, 8192L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkDataRow(dataRow, columnCode, columnCodeMsgKey, 5L);
        }
        flag = flag && minValue != null && dataRow.getDate(columnCode).compareTo(minValue) > 0;
        if (flag) {
            // value must less or equal.
            throw new SystemException(messageHelper.getAsFormat("common.column.value.less.equal",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey) , formatHelper.formatDateTime(minValue) }));
        }

        // check value must less than current time.
        flag = CoreUtils.bitIsSet(dateCheckType, 65536L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkDataRow(dataRow, columnCode, columnCodeMsgKey, 5L);
        }
        // Bit 65536 requires value < minValue.
        flag = flag && minValue != null && dataRow.getDate(columnCode).compareTo(minValue) >= 0;
        if (flag) {
            // value must less.
            throw new SystemException(messageHelper.getAsFormat("common.column.value.less.current.time",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey) }));
        }

        // check value must less than or equal to current time.
        flag = CoreUtils.bitIsSet(dateCheckType, 131072L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkDataRow(dataRow, columnCode, columnCodeMsgKey, 5L);
        }
        // Bit 131072 requires value <= minValue.
        flag = flag && minValue != null && dataRow.getDate(columnCode).compareTo(minValue) > 0;
        if (flag) {
            // value must less or equal.
            throw new SystemException(messageHelper.getAsFormat("common.column.value.less.equal.current.time",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey) }));
        }

        // check value must in the range.
        flag = CoreUtils.bitIsSet(dateCheckType, 2048L);
        if (flag) {
            // check params not empty if not exists or is not null.
            this.checkDataRow(dataRow, columnCode, columnCodeMsgKey, 5L);
        }
        // Bit 2048 is the inclusive [min, max] range. It is skipped when either bound is null.
        flag = flag && minValue != null && maxValue != null && (dataRow.getDate(columnCode).compareTo(minValue) < 0 // check min value.
                || dataRow.getDate(columnCode).compareTo(maxValue) > 0); // check max value.
        if (flag) {
            throw new SystemException(messageHelper.getAsFormat("common.column.value.range.error",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCode, columnCodeMsgKey) , formatHelper.formatDateTime(minValue), formatHelper.formatDateTime(maxValue) }));
        }
    }


    /**
     * Check number of affected rows.
     * @param rowAffected
     * @param tableName
     * @throws SystemException
     */
    public void checkRowAffected(final int rowAffected, final String tableName) throws SystemException {
        // Multiple rows affected.
        if (rowAffected > 1) {
            // Exactly one row must be affected. Any larger count and zero both throw
            // SystemException.
            throw new SystemException(messageHelper.getAsFormat("common.multiple.row.affected",
                    new Object[] { tableName }));
        }
        // Zero row affected.
        if (rowAffected < 1) {
            throw new SystemException(messageHelper.getAsFormat("common.zero.row.affected",
                    new Object[] { tableName }));
        }
    }


    /**
     * Check number of affected rows.
     * @param rowAffects
     * @param tableName
     * @throws SystemException
     */
    public void checkRowAffected(final int[] rowAffects, final String tableName) throws SystemException {
        // Every batch entry must equal exactly 1, and an empty array passes. A JDBC driver
        // reporting Statement.SUCCESS_NO_INFO (-2) counts as below one and throws.
        for (int rowAffected : rowAffects) {
            // Multiple rows affected.
            if (rowAffected > 1) {
                throw new SystemException(messageHelper.getAsFormat("common.multiple.row.affected",
                        new Object[] { tableName }));
            }
            // Zero row affected.
            if (rowAffected < 1) {
                throw new SystemException(messageHelper.getAsFormat("common.zero.row.affected",
                        new Object[] { tableName }));
            }
        }
    }


    /**
     * Check length.
     * @param dataRow
     * @param columnCode column code
     * @param maxSize max length allowed.
     */
    public void checkMaxSize(final DataRow dataRow, final String columnCode, final int maxSize) throws SystemException {
        // Only String values are length-checked. A missing column or a non-String value passes.
        // Length counts UTF-16 chars, not bytes.
        if (dataRow.exists(columnCode) && dataRow.getObject(columnCode) instanceof String) {
            String value = dataRow.getString(columnCode);
            if (value.length() > maxSize) {
                // Column value out of range error.
                throw new SystemException(messageHelper.getAsFormat("common.column.value.out.range",
                        new Object[] { messageHelper.get("column." + columnCode), maxSize }));
            }
        }
    }


    /**
     * Check data.
     * Get data from database, then run the intercept checks.
     * Get model_code from params.model_code
     * Get keyColumn values from params, if the specified column is not exists or empty, throw CheckException.
     * @param params DataRow.
     *   model_code,
     *   check_type,
     *   keyColum_Code, such as user_code.
     */
    public DataRow checkData(final DataRow params) {
        // Both check_type and model_code must be present and non-empty (bits 1 and 2). A failure
        // throws CheckException before any database access.
        this.checkParams(params, "check_type", 3L);
        this.checkParams(params, "model_code", 3L);
        // Merge collection of check types into one bit set.
        Object checkTypeValue = params.getObject("check_type");
        if (checkTypeValue instanceof Collection) {
            // check_type may arrive as a collection of flags. They are OR-ed into one BigInteger
            // and written back, so everything below sees a single bit set. Example: [1, 8, 32]
            // becomes 41. Null entries are skipped.
            BigInteger checkType = java.math.BigInteger.valueOf(0);
            Collection<?> typeValues = params.getObject("check_type", Collection.class);
            for (Object value : typeValues) {
                if (value != null) {
                    BigInteger v = CoreUtils.toBigInteger(value.toString());
                    checkType = checkType.or(v);
                }
            }
            params.setObject("check_type", checkType);
        }
        BigInteger checkType = CoreUtils.getBigInteger(params, "check_type");
        // The preset keys must exist before the intercept builds its SQL and before the query
        // binds params by name, so either can reference current_user_code, current_date_time or
        // the locale codes.
        this.initialPreSetParams(params);

        String[] keyColumnCodes = new String[] {};
        CheckDataIntercept checkIntercept = this.interceptHelper.getCheckDataIntercept(params.getString("model_code"));
        String selectSql = checkIntercept != null ? checkIntercept.getSql(params) : "";
        // A non-empty SQL from the intercept is used as given. Only without it is a select built
        // from the model: stored, non-BINARY columns, filtered on every key column. Example: keys
        // user_code and org_code give "where user_code=:user_code and org_code=:org_code".
        if (StringUtils.isEmpty(selectSql)) {
            ModelDto modelDto = this.modelCacheHelper.getModel(params.getString("model_code"));
            keyColumnCodes = modelDto.getKeyColumnCodes();
            // select
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append("select ");
            int index = 1;
            for (ModelColumnDto columnDto : modelDto.getColumns()) {
                if (columnDto.isStore() && columnDto.getColumnType() != ColumnType.BINARY) {
                    if (index > 1) {
                        sBuilder.append(",");
                    }
                    sBuilder.append(columnDto.getColumnCode());
                    index++;
                }
            }
            sBuilder.append("\n");
            // from
            sBuilder.append("from " + modelDto.getTableName());

            // Where
            sBuilder.append("\n");
            index = 1;
            for (String columnCode : keyColumnCodes) {
                if (index++ > 1) {
                    sBuilder.append(" and ");
                } else {
                    sBuilder.append("where ");
                }
                sBuilder.append(columnCode + "=:" + columnCode);
                // In a menu request, or when "_menu_code_" is passed, a missing key is reported
                // with its column label. Otherwise it is reported as a parameter. Both require the
                // key to exist and be non-empty (3).
                if (StringUtils.isNotEmpty(this.requestHelper.getMenuCode()) || params.exists("_menu_code_")) {
                    this.checkDataRow(params, columnCode, 3L);
                } else {
                    this.checkParams(params, columnCode, 3L);
                }
            }
            selectSql = sBuilder.toString();
        }
        // Intercept key columns, when present, replace the model keys for the checks and messages
        // below. If neither source gave any, the model keys are loaded here. This matters on the
        // intercept-SQL path, where the build loop never ran.
        if (checkIntercept != null && checkIntercept.getKeyColumns(params) != null && checkIntercept.getKeyColumns(params).length >= 1) {
            keyColumnCodes = checkIntercept.getKeyColumns(params);
        }
        if (keyColumnCodes.length == 0) {
            ModelDto modelDto = this.modelCacheHelper.getModel(params.getString("model_code"));
            keyColumnCodes = modelDto.getKeyColumnCodes();
        }
        // This pass checks the keys again on every path. Here only the request menu code chooses
        // between column and parameter messages.
        for (String key: keyColumnCodes) {
            if (StringUtils.isNotEmpty(this.requestHelper.getMenuCode())) {
                this.checkDataRow(params, key, 3L);
            } else {
                this.checkParams(params, key, 3L);
            }
        }

        // The SQL is rewritten for the configured database type to fetch a single row. The result
        // is null when nothing matches.
        String sql = this.sqlConvertHelper.getSelectOneSql(this.configHelper.getDatabaseType(), selectSql);
        logger.info(sql);
        DataRow dataRow = this.masterJdbcTemplate.query(sql, params.asMap(),
                (ResultSetExtractor<DataRow>) resultSet -> this.resultsetMapperOne(resultSet));

        // Only the not-exists check and the organization authority check depend on isBaseCheck.
        // The is_valid, stat and intercept checks below run even when an intercept turns base
        // checks off.
        boolean isBaseCheck = true;
        if (checkIntercept != null) {
            // Whether the base checks apply.
            isBaseCheck = checkIntercept.isBaseCheck(params);
        }
        // Not exists
        if (isBaseCheck && CoreUtils.bitIsSet(checkType, 1L) && dataRow == null) {
            throw new BusinessException(this.getColumnUndefinedMsg(params, keyColumnCodes));
        }
        //is_valid
        if (dataRow != null && dataRow.exists("is_valid")) {
            // Disabled
            if (CoreUtils.bitIsSet(checkType, 8L) && !"y".equals(dataRow.getString("is_valid"))) {
                // Bit 8 requires is_valid to be "y" and bit 16 requires it to be "n". Both apply
                // only when the selected row has an is_valid column. A row without that column
                // passes both.
                throw new BusinessException(this.getColumnNotEnableMsg(params, keyColumnCodes));
            }
            // Enabled
            if (CoreUtils.bitIsSet(checkType, 16L) && !"n".equals(dataRow.getString("is_valid"))) {
                // The organization form of the message is used only with exactly two keys and an
                // org_code parameter.
                if (keyColumnCodes.length == 2 && params.exists("org_code")) {
                    // XXX is enabled in organization XXX.
                    String[] keyAndValues = this.getKeyAndValues(keyColumnCodes, params);
                    throw new BusinessException(messageHelper.getAsFormat("common.is.enabled.with.org",
                            new Object[] { keyAndValues[0], keyAndValues[1], keyAndValues[2] }));
                } else {
                    throw new BusinessException(messageHelper.getAsFormat("common.multi.column.is.enabled",
                            new Object[] { this.getColumnNameAndValue(params, keyColumnCodes) }));
                }
            }
        }

        // Check authority.
        if (dataRow != null && isBaseCheck) {
            this.checkBridgeHelper.checkOrgAuthority(dataRow);
        }
        // Stat
        if (dataRow != null && CoreUtils.bitIsSet(checkType, 32L)) {
            // Bit 32: for every parameter named "_stat_values_in_<column>" whose value is a
            // collection, the row's <column> must be one of its entries. Entries are compared as
            // their toString text, and null entries are dropped. Example: "_stat_values_in_stat" =
            // [1, 2] with a row stat of "3" throws.
            String singleColumnCode = this.getSingleColumnCode(keyColumnCodes);
            params.forEach((key, value) -> {
                if (key.startsWith("_stat_values_in_")) {
                    // stat values in
                    String statColumnCode = key.substring("_stat_values_in_".length());
                    if (value != null && (value instanceof Collection)) {
                        Collection<String> values = new ArrayList<>(16);
                        Collection<?> coValues = (Collection<?>) value;
                        for (Object o: coValues) {
                            if (o != null) {
                                values.add(o.toString());
                            }
                        }
                        // Update verification rules.
                        if (params.exists(CheckHelper.UPDATE_VERIFICATION_RULE_CALL)) {
                            // Compatible with insert.
                            if (dataRow.existsAndNotEmpty(statColumnCode) && !values.contains(dataRow.getString(statColumnCode))) {
                                // With "_update_verification_rule_" present, a row whose stat
                                // column is missing or empty passes, so a record without a stat
                                // yet is not rejected. Only a non-empty value outside the list
                                // throws.
                                throw new SystemException(this.getColumnStatNotOptMsg(dataRow, singleColumnCode, statColumnCode));
                            }
                        } else {
                            // Delete/Update
                            if (!values.contains(dataRow.getString(statColumnCode))) {
                                // Without the rule marker, the stat must be in the list. A missing
                                // or empty stat is compared as it is and normally fails.
                                throw new SystemException(this.getColumnStatNotOptMsg(dataRow, singleColumnCode, statColumnCode));
                            }
                        }
                    }
                }
            });
        }
        // stat not values in
        if (dataRow != null && CoreUtils.bitIsSet(checkType, 64L)) {
            // Bit 64 is the inverse of bit 32. It reads parameters named
            // "_stat_values_not_<column>", and the row's <column> must not be one of their
            // entries. The same relaxation for empty stats applies under
            // "_update_verification_rule_".
            String singleColumnCode = this.getSingleColumnCode(keyColumnCodes);
            params.forEach((key, value) -> {
                if (key.startsWith("_stat_values_not_")) {
                    // stat values not in
                    String statColumnCode = key.substring("_stat_values_not_".length());
                    if (value != null && (value instanceof Collection)) {
                        Collection<String> values = new ArrayList<>(16);
                        Collection<?> coValues = (Collection<?>) value;
                        for (Object o: coValues) {
                            if (o != null) {
                                values.add(o.toString());
                            }
                        }
                        // Update verification rules.
                        if (params.exists(CheckHelper.UPDATE_VERIFICATION_RULE_CALL)) {
                            // Compatible with insert.
                            if (dataRow.existsAndNotEmpty(statColumnCode) && values.contains(dataRow.getString(statColumnCode))) {
                                throw new SystemException(this.getColumnStatNotOptMsg(dataRow, singleColumnCode, statColumnCode));
                            }
                        } else {
                            // Delete/Update
                            if (values.contains(dataRow.getString(statColumnCode))) {
                                throw new SystemException(this.getColumnStatNotOptMsg(dataRow, singleColumnCode, statColumnCode));
                            }
                        }
                    }
                }
            });
        }
        // Check data intercept
        if (checkIntercept != null) {
            // The model's intercept runs after all built-in checks, and the optional web intercept
            // runs last. Either may receive a null row when bit 1 was not set.
            checkIntercept.check(params, dataRow);
        }

        // Check data web intercept
        if (this.webCheckDataIntercept != null) {
            CoreUtils.checkCustomInterfaceCall(()-> this.webCheckDataIntercept.check(params, dataRow));
        }
        // This may be null when no row matched and bit 1 was not set or base checks were off.
        // Callers must handle that.
        return dataRow;
    }


    /**
     * Check data, get data from database.
     * @param modelCode
     * @param params
     * @param checkType
     */
    public DataRow checkData(final String modelCode, final DataRow params, final long checkType) {
        return checkData(modelCode, params, BigInteger.valueOf(checkType));
    }

    /**
     * Check data, get data from database.
     * @param modelCode
     * @param params
     * @param checkType
     */
    public DataRow checkData(final String modelCode, final DataRow params, final BigInteger checkType) {
        // model_code, check_type and the preset keys are written to a new row built from params
        // rather than to params itself.
        DataRow dataRow = new DataRowImpl();
        dataRow.addAll(params);
        dataRow.setString("model_code", modelCode);
        dataRow.setObject("check_type", checkType);
        return this.checkData(dataRow);
    }


    /**
     * Check CustomInterface 调用
     */
    public void checkCustomInterfaceCall(final CustomInterfaceCall interfaceCall) {
        CoreUtils.checkCustomInterfaceCall(interfaceCall);
    }


    /**
     * 在主库Transactional包住
     */
    @MasterTransactional
    public void doMasterTransactionWrapper(final TransactionWrapper wrapper) {
        // Runtime exceptions pass through unchanged. Checked ones are wrapped in SystemException,
        // keeping their message and cause, so the method declares no checked exceptions.
        try {
            wrapper.action();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
    }

    /**
     * 在主库Transactional包住
     */
    @MasterTransactional
    public <T> T doMasterTransactionWrapperResult(final TransactionWrapperResult<T> wrapper) {
        // Same wrapping as doMasterTransactionWrapper, but the action's result is returned.
        try {
            return wrapper.action();
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
    }


    /**
     * Check state.
     * @param dataRow
     * @param keyColumnCode
     * @param statColumnCode
     * @param statValues
     */
    public void checkStat(final DataRow dataRow, final String keyColumnCode, final String statColumnCode,
            final int... statValues) {
        // The stat must be one of statValues, or a BusinessException is raised. An empty array
        // always fails.
        int stat = dataRow.getInt(statColumnCode);
        boolean flag = Arrays.stream(statValues).anyMatch(value -> value == stat);
        BusinessAssertion.isTrue(flag, this.getColumnStatNotOptMsg(dataRow, keyColumnCode, statColumnCode));
    }


    /**
     * Check state.
     * @param dataRow
     * @param keyColumnCode
     * @param statColumnCode
     * @param statValue
     */
    public void checkStat(final DataRow dataRow, final String keyColumnCode, final String statColumnCode,
            final int statValue) {
        this.checkStat(dataRow, keyColumnCode, statColumnCode, new int[] {statValue});
    }


    /**
     * Check state.
     * @param dataRow
     * @param keyColumnCode
     * @param statColumnCode
     * @param statValues
     */
    public void checkStat(final DataRow dataRow, final String keyColumnCode, final String statColumnCode,
            final String... statValues) {
        // String comparison is exact and case-sensitive. A null stat matches only a null entry.
        String stat = dataRow.getString(statColumnCode);
        boolean flag = ArrayUtils.contains(statValues, stat);
        BusinessAssertion.isTrue(flag, this.getColumnStatNotOptMsg(dataRow, keyColumnCode, statColumnCode));
    }


    /**
     * Check state.
     * @param dataRow
     * @param keyColumnCode
     * @param statColumnCode
     * @param statValue
     */
    public void checkStat(final DataRow dataRow, final String keyColumnCode, final String statColumnCode,
            final String statValue) {
        this.checkStat(dataRow, keyColumnCode, statColumnCode, new String[] {statValue});
    }


    /**
     * Check state.
     * @param dataRow
     * @param keyColumnCode
     * @param statColumnCode
     * @param statValues
     */
    public void checkStatNot(final DataRow dataRow, final String keyColumnCode, final String statColumnCode,
            final int... statValues) {
        // The inverse of checkStat: the stat must not be listed. An empty array always passes.
        int stat = dataRow.getInt(statColumnCode);
        boolean flag = Arrays.stream(statValues).anyMatch(value -> value == stat);
        BusinessAssertion.isFalse(flag, this.getColumnStatNotOptMsg(dataRow, keyColumnCode, statColumnCode));
    }


    /**
     * Check state.
     * @param dataRow
     * @param keyColumnCode
     * @param statColumnCode
     * @param statValue
     */
    public void checkStatNot(final DataRow dataRow, final String keyColumnCode, final String statColumnCode,
            final int statValue) {
        this.checkStatNot(dataRow, keyColumnCode, statColumnCode, new int[] {statValue});
    }


    /**
     * Check state.
     * @param dataRow
     * @param keyColumnCode
     * @param statColumnCode
     * @param statValues
     */
    public void checkStatNot(final DataRow dataRow, final String keyColumnCode, final String statColumnCode,
            final String... statValues) {
        String stat = dataRow.getString(statColumnCode);
        boolean flag = ArrayUtils.contains(statValues, stat);
        BusinessAssertion.isFalse(flag, this.getColumnStatNotOptMsg(dataRow, keyColumnCode, statColumnCode));
    }


    /**
     * Check state.
     * @param dataRow
     * @param keyColumnCode
     * @param statColumnCode
     * @param statValue
     */
    public void checkStatNot(final DataRow dataRow, final String keyColumnCode, final String statColumnCode,
            final String statValue) {
        this.checkStatNot(dataRow, keyColumnCode, statColumnCode, new String[] {statValue});
    }

    /**
     * check不为空的列
     * dto字段加上@NotEmpty注解使用该方法进行不为空的校验
     * @param dtoObj dto实体类,需要打上@NotEmpty注解
     */
    public void checkDtoFieldNotEmpty(Object dtoObj) {
        // Fields of the runtime class and all its superclasses are checked. Static and final
        // fields are ignored.
        SystemAssertion.isNotNull(dtoObj, messageHelper.getAsFormat("common.parameter.value.is.null", new Object[] {"dtoObj"}));
        Class<?> clazz = dtoObj.getClass();
        // 获取根据类引用所有字段(包括父类)
        Field fields[] = getAllFields(clazz);
        List<Field> list  = Arrays.stream(fields)
                // 把所有的static和final属性过滤
                .filter(f -> !Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
                .collect(Collectors.toList());
        for(Field field : list) {
            try {
                doNotEmptyCheck(field, dtoObj);
            } catch (Exception e) {
                // Any failure from the nested checks is rethrown as SystemException with the same
                // message.
                throw new SystemException(e.getMessage(), e);
            }
        }
    }

    /**
     *  Check parameter in params, and get param value
     * @param params
     * @param paramterCode Parameter code
     * @param paramCheckType
     * @param valueType
     */
    public <T> T checkParamsAndGetValue(final DataRow params, @NonNull final String paramterCode, final long paramCheckType, final Class<T> valueType) {
        this.checkParams(params, paramterCode, paramCheckType);
        // Only these types get typed getters. Any other class falls through to getObject behind an
        // unchecked cast, so a mismatch surfaces as ClassCastException where the caller uses the
        // value.
        if (valueType == String.class){
            return (T) params.getString(paramterCode);
        } else if (valueType == Integer.class) {
            return (T) Integer.valueOf(params.getInt(paramterCode));
        } else if (valueType == BigDecimal.class) {
            return (T) params.getNumeric(paramterCode);
        } else if (valueType == Date.class) {
            return (T) params.getDate(paramterCode);
        } else if (valueType == byte[].class) {
            return (T) params.getBytes(paramterCode);
        } else if (valueType == Long.class) {
            return (T) Long.valueOf(params.getLong(paramterCode));
        } else {
            return (T) params.getObject(paramterCode);
        }
    }

    /**
     * Check parameter in dataRow, and get param value
     */
    public <T> T checkDataRowAndGetValue(final DataRow dataRow, @NonNull final String columnCode, final long columnCheckType, final Class<T> valueType) {
        this.checkDataRow(dataRow, columnCode, columnCheckType);
        if (valueType == String.class){
            return (T) dataRow.getString(columnCode);
        } else if (valueType == Integer.class) {
            return (T) Integer.valueOf(dataRow.getInt(columnCode));
        } else if (valueType == BigDecimal.class) {
            return (T) dataRow.getNumeric(columnCode);
        } else if (valueType == Date.class) {
            return (T) dataRow.getDate(columnCode);
        } else if (valueType == byte[].class) {
            return (T) dataRow.getBytes(columnCode);
        } else if (valueType == Long.class) {
            return (T) Long.valueOf(dataRow.getLong(columnCode));
        } else {
            return (T) dataRow.getObject(columnCode);
        }
    }

    /**
     * 根据数据库字典字段范围校验数字字段取值范围
     */
    public void checkNumColumnRange(final DataRow dataRow, final ModelColumnDto columnDto) {
        // A column is matched to a dictionary definition by size and precision. The first match
        // wins, and its inclusive min/max range (bit 2048) is applied. Columns matching none are
        // not checked.
        if (columnDto.getColumnSize() == ColumnDescDef.STAT.getSize() && columnDto.getColumnPrecision() == 0) {
            this.checkNumberDataRow(dataRow, columnDto.getColumnCode(), 2048L, DbConstants.STAT_MIN_VALUE, DbConstants.STAT_MAX_VALUE);
        } else if (columnDto.getColumnSize() == ColumnDescDef.INT.getSize() && columnDto.getColumnPrecision() == 0) {
            this.checkNumberDataRow(dataRow, columnDto.getColumnCode(), 2048L, DbConstants.INT_MIN_VALUE, DbConstants.INT_MAX_VALUE);
        } else if (columnDto.getColumnSize() == ColumnDescDef.INT64.getSize() && columnDto.getColumnPrecision() == 0) {
            this.checkNumberDataRow(dataRow, columnDto.getColumnCode(), 2048L, DbConstants.INT64_MIN_VALUE, DbConstants.INT64_MAX_VALUE);
        } else if (columnDto.getColumnSize() == ColumnDescDef.QTY.getSize() && columnDto.getColumnPrecision() == ColumnDescDef.QTY.getPrecision()) {
            this.checkNumberDataRow(dataRow, columnDto.getColumnCode(), 2048L, DbConstants.QTY_MIN_VALUE, DbConstants.QTY_MAX_VALUE);
        } else if (columnDto.getColumnSize() == ColumnDescDef.AMOUNT.getSize() && columnDto.getColumnPrecision() == ColumnDescDef.AMOUNT.getPrecision()) {
            this.checkNumberDataRow(dataRow, columnDto.getColumnCode(), 2048L, DbConstants.AMOUNT_MIN_VALUE, DbConstants.AMOUNT_MAX_VALUE);
        }
    }

    /**
     * 校验Datarow中ColumnCode值不等于传入值
     */
    public void checkValueNotEqual(final DataRow dataRow, final String columnCode, final Object value) {
        // Only a present, non-empty value is compared. Objects.equals is type-sensitive, so
        // Integer 1 and Long 1 are not equal and would pass.
        if (dataRow.existsAndNotEmpty(columnCode)) {
            Object columnValue = dataRow.getObject(columnCode);
            if (Objects.equals(columnValue, value)) {
                throw new SystemException(messageHelper.getAsFormat("common.ui.column.value.not.equal", new Object[] { getColumnNameAndValue(dataRow, columnCode), value}));
            }
        }
    }

    /**
     * Rejects a present, non-empty value that contains excludeValue as a substring. An empty
     * excludeValue matches every such value.
     */
    public void checkValueNotInclude(final DataRow dataRow, final String columnCode, final String excludeValue) {
        if (dataRow.existsAndNotEmpty(columnCode)) {
            String columnValue = dataRow.getString(columnCode);
            if (columnValue.contains(excludeValue)) {
                throw new SystemException(messageHelper.getAsFormat("common.ui.exclude.characters", new Object[] { getColumnNameAndValue(dataRow, columnCode), excludeValue}));
            }
        }
    }
    
    /**
     * Check select parameters.
     * @param selectParams
     */
    public void checkSelectParams(final SelectParams selectParams) {
        // Page number must be at least 1 only for the "mainlist" select model. Other models may
        // pass 0.
        if (selectParams.getPageNo() <= 0 && "mainlist".equals(selectParams.getSelectModel())) {
            throw new SystemException(messageHelper.getAsFormat("common.property.value.greater.zero",
                    new Object[] {  "pageNo" , selectParams.getPageNo() }));
        }
    }

    /**
     * Check PageConfig
     * @param pageConfig
     */
    public void checkPageConfig(final PageConfig pageConfig) {
        // pageNo must be at least 1 for every PageConfig.
        if (pageConfig.getPageNo() <= 0) {
            throw new SystemException(messageHelper.getAsFormat("common.property.value.greater.zero",
                    new Object[] {  "pageNo" , pageConfig.getPageNo() }));
        }
    }


    /**
     * Get column name and value.
     * @param dataRow
     * @param columnCodes
     */
    public String getColumnNameAndValue(final DataRow dataRow, final String... columnCodes) {
        StringBuilder sBuilder = new StringBuilder();

        if (columnCodes != null) {
            // Codes absent from the row are skipped. The stop sign is placed only between emitted
            // entries, so an empty or all-absent list yields "".
            for (String s: columnCodes) {
                // The label is built from the code returned by CoreUtils.getColumnCode, while the
                // value is read under the original key.
                String columnCode = CoreUtils.getColumnCode(s);
                if (dataRow.exists(s)) {
                    if (sBuilder.length() > 0) {
                        sBuilder.append(this.messageHelper.get("common.stopsign"));
                    }
                    sBuilder.append(this.messageHelper.get("column." + columnCode));
                    sBuilder.append(this.messageHelper.get("common.colon"));
                    // A mapped column shows the display name for its stored value. Dates are
                    // formatted, and anything else uses its string form.
                    if (this.columnMapHelper.exists(s)) {
                        sBuilder.append(this.columnMapHelper.getColumnValueName(columnCode, dataRow.getString(s)));
                    } else {
                        Object objectValue = dataRow.getObject(s);
                        if (objectValue != null && (objectValue instanceof Date)) {
                            sBuilder.append(this.formatHelper.formatDateTime((Date) objectValue));
                        } else {
                            sBuilder.append(dataRow.getString(s));
                        }
                    }
                }
            }
        }
        return sBuilder.toString();
    }


    /**
     * Get column name and value.
     * @param dataRow
     * @param columnCode Column code
     * @param columnCodeMsgKey
     */
    public String getColumnNameAndValue(final DataRow dataRow, final String columnCode, final String columnCodeMsgKey) {
        StringBuilder sBuilder = new StringBuilder();

        String code = CoreUtils.getColumnCode(columnCode);
        // An empty columnCodeMsgKey falls back to "column." + the derived code.
        sBuilder.append(this.messageHelper.get(StringUtils.isNotEmpty(columnCodeMsgKey) ? columnCodeMsgKey : "column." + code));
        sBuilder.append(this.messageHelper.get("common.colon"));
        if (this.columnMapHelper.exists(columnCode)) {
            sBuilder.append(this.columnMapHelper.getColumnValueName(columnCode, dataRow.getString(columnCode)));
        } else {
            Object objectValue = dataRow.getObject(columnCode);
            if (objectValue != null && (objectValue instanceof Date)) {
                sBuilder.append(this.formatHelper.formatDateTime((Date) objectValue));
            } else {
                sBuilder.append(dataRow.getString(columnCode));
            }
        }
        return sBuilder.toString();
    }


    /**
     * Get column name and value.
     * @param dataRow
     * @param columnCode Column code
     */
    public String getColumnNameAndValue(final DataRow dataRow, final String columnCode) {
        StringBuilder sBuilder = new StringBuilder();

        String code = CoreUtils.getColumnCode(columnCode);
        sBuilder.append(this.messageHelper.get("column." + code));
        sBuilder.append(this.messageHelper.get("common.colon"));
        if (this.columnMapHelper.exists(columnCode)) {
            sBuilder.append(this.columnMapHelper.getColumnValueName(columnCode, dataRow.getString(columnCode)));
        } else {
            Object objectValue = dataRow.getObject(columnCode);
            if (objectValue != null && (objectValue instanceof Date)) {
                sBuilder.append(this.formatHelper.formatDateTime((Date) objectValue));
            } else {
                sBuilder.append(dataRow.getString(columnCode));
            }
        }
        return sBuilder.toString();
    }


    /**
     * Get column not enable message.
     * @param dataRow
     * @param columnCodes
     */
    public String getColumnNotEnableMsg(final DataRow dataRow, final String... columnCodes) {
        // The organization form applies only with exactly two key codes and an org_code in the
        // row. Otherwise all key columns are listed.
        if (columnCodes.length == 2 && dataRow.exists("org_code")) {
            // XXX is disabled in organization XXX.
            String[] keyAndValues = this.getKeyAndValues(columnCodes, dataRow);
            return messageHelper.getAsFormat("common.not.enabled.with.org",
                    new Object[] { keyAndValues[0], keyAndValues[1], keyAndValues[2] });
        } else {
            return messageHelper.getAsFormat("common.multi.column.not.enabled", new Object[] { this.getColumnNameAndValue(dataRow, columnCodes) });
        }
    }


    /**
     * Get 'column is empty' message.
     * @param dataRow
     * @param columnCode
     */
    public String getColumnValueEmptyMsg(final DataRow dataRow, final String columnCode) {
        return messageHelper.getAsFormat("common.column.value.is.empty", new Object[] {
                this.messageHelper.getColumn(columnCode) });
    }


    /**
     * Get 'Record columns exists' message.
     * @param dataRow
     * @param columnCodes
     */
    public String getColumnExistsMsg(final DataRow dataRow, final String... columnCodes) {
        // Unlike the other message builders, the organization form here requires org_code to be
        // one of the two key codes. The other key is the one named.
        if (columnCodes.length == 2 && ArrayUtils.contains(columnCodes, "org_code")) {
            // XXX record exists in current organization.
            String seKey = "org_code".equals(columnCodes[0]) ? columnCodes[1] : columnCodes[0];
            return messageHelper.getAsFormat("common.record.exists.with.org",
                    new Object[] { this.getColumnNameAndValue(dataRow, new String[] {seKey}), dataRow.getString("org_code")});
        } else {
            return messageHelper.getAsFormat("common.record.multi.column.exists",
                    new Object[] { this.getColumnNameAndValue(dataRow, columnCodes) });
        }
    }


    /**
     * Get column undefined message.
     * @param dataRow
     * @param columnCodes
     */
    public String getColumnUndefinedMsg(final DataRow dataRow, final String... columnCodes) {
        // The organization form applies only with exactly two key codes and an org_code in the
        // row.
        if (columnCodes.length == 2 && dataRow.exists("org_code")) {
            // XXX is not defined in organization XXX.
            String[] keyAndValues = this.getKeyAndValues(columnCodes, dataRow);
            return messageHelper.getAsFormat("common.undefined.with.org",
                    new Object[] { keyAndValues[0], keyAndValues[1], keyAndValues[2] });
        } else {
            return messageHelper.getAsFormat("common.multi.column.undefined", new Object[] { this.getColumnNameAndValue(dataRow, columnCodes) });
        }
    }


    /**
     * Get column (stat) not operate message.
     * @param dataRow
     * @param keyColumnCode
     * @param statColumnCode
     */
    public String getColumnStatNotOptMsg(final DataRow dataRow, final String keyColumnCode, final String statColumnCode) {
        String reelKeyColumnCode = CoreUtils.getColumnCode(keyColumnCode);
        String reelStatColumnCode = CoreUtils.getColumnCode(statColumnCode);
        return messageHelper.getAsFormat("common.column.stat.not.opt",
                new Object[] { this.messageHelper.get("column." + reelKeyColumnCode), DataRowUtils.getStringOrOld(dataRow, keyColumnCode), 
                this.messageHelper.get("column." + reelStatColumnCode),
                this.columnMapHelper.getColumnValueName(statColumnCode, dataRow.getString(statColumnCode)) });
    }


    /**
     * Get column (stat) not operate message.
     * @param dataRow
     * @param columnCodes key column code and stat column code
     */
    public String getColumnStatNotOptMsg(final DataRow dataRow, final String[] columnCodes) {
        return this.getColumnStatNotOptMsg(dataRow, columnCodes[0], columnCodes[1]);
    }


    /**
     * Get (multi rows) column stat not operate message.
     * @param dataRow
     * @param columnValue
     * @param statColumnCode
     */
    public String getMultiColumnStatNotOptMsg(final DataRow dataRow, final String columnValue, final String statColumnCode) {
        String reelStatColumnCode = CoreUtils.getColumnCode(statColumnCode);
        return messageHelper.getAsFormat("common.multi.column.stat.not.opt",
                new Object[] { columnValue, this.messageHelper.get("column." + reelStatColumnCode),
                this.columnMapHelper.getColumnValueName(statColumnCode, dataRow.getString(statColumnCode)) });
    }


    /**
     * Get delete dataRow reference message.
     * @param dataRow
     * @param columnCode
     * @param tableName
     */
    public String getDeleteReferenceMsg(final DataRow dataRow, final String columnCode, final String tableName) {
        // When the column is absent, its "old_" copy supplies the value. Example: a row carrying
        // only old_user_code still names the user. The label always uses the plain code.
        String realColumnCode = dataRow.exists(columnCode) ? columnCode : "old_"  +  columnCode;

        return messageHelper.getAsFormat("common.delete.reference.error",
                new Object[] { this.messageHelper.get("column." + columnCode), dataRow.getString(realColumnCode),
                this.messageHelper.get("model_name_key." + tableName) });
    }


    /**
     * Get update dataRow reference message.
     * @param dataRow
     * @param columnCode
     * @param tableName
     */
    public String getUpdateReferenceMsg(final DataRow dataRow, final String columnCode, final String tableName) {
        // Same old_ fallback as getDeleteReferenceMsg.
        String realColumnCode = dataRow.exists(columnCode) ? columnCode : "old_"  +  columnCode;

        return messageHelper.getAsFormat("common.update.reference.error",
                new Object[] { this.messageHelper.get("column." + columnCode), dataRow.getString(realColumnCode),
                this.messageHelper.get("model_name_key." + tableName) });
    }


    /**
     * Get system not authority operation message.
     * @param systemCode
     */
    public String getSystemNotAuthOptMsg(final String systemCode) {
        return messageHelper.getAsFormat("common.system.not.auth",
                new Object[] { this.messageHelper.get("system_name_key." + systemCode) });
    }

    /**
     * Get unsubmit reason message.
     */
    public String getUnSubmitReasonMessage(String userCode,String reason) {
        return messageHelper.getAsFormat("common.unsubmit.reason",
                new Object[] {userCode, reason});
    }

    /**
     * Initial pre set params.
     * @param params
     */
    public void initialPreSetParams(final DataRow params) {
        // Only missing keys are filled, so values already in params always win. With no logged-in
        // user, current_user_code is "".
        if (params.notExists("current_locale_code")) {
            params.setString("current_locale_code", this.requestHelper.getLocaleCode());
        }
        if (params.notExists("default_locale_code")) {
            params.setString("default_locale_code", "zh_CN");
        }
        if (params.notExists("current_user_code")) {
            if (this.requestHelper.getUser() != null) {
                params.setString("current_user_code", this.requestHelper.getUser().getUserCode());
            } else {
                params.setString("current_user_code", "");
            }
        }
        if (params.notExists("current_date_time")) {
            params.setDate("current_date_time", new Date());
        }
    }


    /**
     * Translation column map
     * @param dataRow
     */
    public void translationColumnMap(final DataRow dataRow) {
        // Values of mapped columns are replaced in place by their display names. The original
        // codes are not kept.
        for (String columnCode: dataRow.keySet()) {
            if (this.columnMapHelper.exists(columnCode)) {
                dataRow.setObject(columnCode,
                        this.columnMapHelper.getColumnValueName(columnCode, dataRow.getString(columnCode)));
            }
        }
    }


    /**
     * Translation column map.
     * @param dataTable
     */
    public void translationColumnMap(final DataTable dataTable) {
        // Mapped columns are retyped to "s" because their values are replaced by display-name
        // strings. The metadata is updated before the rows.
        for (ColumnAttribute columnAttribute: dataTable.getColumns()) {
            if (this.columnMapHelper.exists(columnAttribute.getName())) {
                columnAttribute.setType("s");
            }
        }
        dataTable.forEach(dataRow -> {
            this.translationColumnMap(dataRow);
        });
    }

    /**
     * Add job exception.
     * @param result Result value.
     * @param ex
     */
    public void addJobException(final DataRow result, final Exception ex) {
        // Every error is counted, but only the first three messages are kept, joined by newlines.
        // Example: after 5 failures total_error_count is 5 and result_message holds 3 lines.
        if (result.notExists("total_error_count")) {
            result.setInt("total_error_count", 0);
        }
        result.setInt("total_error_count", result.getInt("total_error_count") + 1);
        if (result.getInt("total_error_count") <= 3) {
            if (result.existsAndNotEmpty("result_message")) {
                result.setString("result_message", result.getString("result_message") + "\n" + ex.getMessage());
            } else {
                result.setString("result_message", ex.getMessage());
            }
        }
    }


    /**
     * Verify pass legality.
     * @param pass
     */
    public void verifyPassLegality(final String pass) {
        // A null password is treated as empty. It then fails the length check unless the minimum
        // length is 0 or less.
        String passValue =  pass != null ? pass : "";
        // Check pass length
        int userPassMinLength = this.paramHelper.getInt("user_pass_min_length");
        if (passValue.length() < userPassMinLength) {
            // Password must be at least %s digits long.
            throw new SystemException(messageHelper.getAsFormat("common.ui.pass.short",
                    new Object[] { userPassMinLength }));
        }
        int lowerCount = 0;
        int upperCount = 0;
        int digitCount = 0;
        int specialCount = 0;
        // Each char falls into exactly one class. Anything neither lower case, upper case nor a
        // digit counts as special, including spaces and letters without case. Character.isDigit
        // also accepts non-ASCII digits.
        for (int i = 0; i < passValue.length(); i++) {
            char ch = passValue.charAt(i);
            if (Character.isLowerCase(ch)) {
                lowerCount++;
            } else if (Character.isUpperCase(ch)) {
                upperCount++;
            } else if (Character.isDigit(ch)) {
                digitCount++;
            } else {
                specialCount++;
            }
        }
        // An unrecognised or empty complexity setting applies only the length check. Example:
        // "abc123" passes v2 and fails v3, which also needs a special character.
        String userPassComplexity = this.paramHelper.getString("user_pass_complexity");
        if ("v1".equals(userPassComplexity)) {
            // Password must consist of numeric values only.
            boolean ok = digitCount > 0 && lowerCount == 0 && upperCount == 0 && specialCount == 0;
            if (!ok) {
                throw new SystemException(this.messageHelper.get("common.ui.pass.verify.v1"));
            }
        } else if ("v2".equals(userPassComplexity)) {
            // Password must includes
            // - At least 1 numeric values
            // - At least 1 letter.
            boolean ok = digitCount > 0 && (lowerCount > 0 || upperCount > 0);
            if (!ok) {
                throw new SystemException(this.messageHelper.get("common.ui.pass.verify.v2"));
            }
        } else if ("v3".equals(userPassComplexity)) {
            // Password must includes
            // - At least 1 numeric values;
            // - At least 1 letter;
            // - At least 1 special characters.
            boolean ok = digitCount > 0 && (lowerCount > 0 || upperCount > 0) && specialCount > 0;
            if (!ok) {
                throw new SystemException(this.messageHelper.get("common.ui.pass.verify.v3"));
            }
        } else if ("v4".equals(userPassComplexity)) {
            // Password must includes
            // - At least 1 numeric values;
            // - At least 1 lower case characters;
            // - At least 1 upper case characters;
            // - At least 1 special characters.
            boolean ok = digitCount > 0 && lowerCount > 0 && upperCount > 0  && specialCount > 0;
            if (!ok) {
                throw new SystemException(this.messageHelper.get("common.ui.pass.verify.v4"));
            }
        }
    }

    /**
     * Set download response header.
     * @param response
     * @param fileName File name
     * @param size File size
     */
    public void setDownLoadResponseHeader(final HttpServletResponse response, final String fileName, final long size)
            throws UnsupportedEncodingException {
        // Exposing these headers lets cross-origin browser scripts read the file name. Without it,
        // Content-Disposition and File-Name are hidden from them.
        response.addHeader("Access-Control-Expose-Headers", "Content-Disposition,File-Name");
        // URLEncoder uses form encoding, so a space becomes "+". Clients have to decode with the
        // same rules.
        response.addHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "utf-8"));
        response.addHeader("File-Name", URLEncoder.encode(fileName, "utf-8"));
        response.setContentType("application/octet-stream");
        response.addHeader("Content-Length", Long.toString(size));
    }


    /**
     * Whether the current action is a valid insert or update.
     * @param dataRow
     */
    public boolean isInsertOrUpdateValid(final DataRow dataRow) {
        // Missing or empty "_update_type_" gives false. Insert is always valid, update only with
        // is_valid "y", and any other type is false.
        boolean result = false;
        if (dataRow.existsAndNotEmpty("_update_type_")) {
            String updateType = dataRow.getString("_update_type_");
            if ("insert".equals(updateType)) {
                // insert
                result = true;
            } else if ("update".equals(updateType)) {
                // update
                // valid
                result = dataRow.exists("is_valid") ? "y".equals(dataRow.getString("is_valid")) : false;
            } else {
                // delete
                result = false;
            }
        }

        return result;
    }

    /**
     * result set mapper for one row data.
     * @param resultSet
     */
    private DataRow resultsetMapperOne(final ResultSet resultSet) throws SQLException {
        DataRow result = null;
        ResultSetMetaData metaData = resultSet.getMetaData();

        // Column labels are lower-cased so the keys match model column codes whatever case the
        // database reports. JDBC column indexes are 1-based.
        String[] columNames = new String[metaData.getColumnCount()];
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            columNames[i - 1] = metaData.getColumnName(i).toLowerCase();
        }

        // Only the first row is read. null means no row matched.
        if (resultSet.next()) {
            result = new DataRowImpl();

            for (int i = 1; i <= columNames.length; i++) {
                // The data is converted and then returned according to different JDBC types and database types.
                result.setObject(columNames[i - 1], this.convertHelper.getJdbcValue(resultSet, i, metaData.getColumnType(i)));
            }
        }

        return result;
    }


    /**
     * Get two keys and values.
     * @param keys
     * @param params
     */
    private String[] getKeyAndValues(final String[] keys, final DataRow params) {
        // The result is [column label, key value, org_code value], with "" for a missing value.
        // The first key that is not org_code is used.
        String[] result = new String[] { "", "", "" };
        String columnCode = "";
        for (String key: keys) {
            if (!"org_code".equals(key)) {
                columnCode = key;
                break;
            }
        }
        result[0] = this.messageHelper.get("column." + columnCode);
        result[1] = params.exists(columnCode) ? params.getString(columnCode) : "";
        result[2] = params.exists("org_code") ? params.getString("org_code") : "";
        return result;
    }


    /**
     * Get single column code.
     * @param keys
     */
    private String getSingleColumnCode(final String[] keys) {
        // Example: [org_code, item_code] gives item_code, [a, b, c] gives c, [a, b] gives a, and
        // [] gives "".
        String result = keys.length > 0  ? keys[0] : "";
        if (keys.length >= 3) {
            result = keys[keys.length - 1];
        } else if (keys.length == 2 && "org_code".equals(keys[0])) {
            result = keys[keys.length - 1];
        }

        return result;
    }


    /**
     * 获取根据类引用所有字段(包括父类)
     */
    private Field[] getAllFields(Class<?> clazz) {
        // Fields are gathered from the class first, then each superclass up to Object. A null
        // class returns null.
        if (clazz == null) {
            return null;
        }
        List<Field> resultList = new ArrayList<>();
        while (clazz != null) {
            resultList.addAll(new ArrayList<>(Arrays.asList(clazz.getDeclaredFields())));
            clazz = clazz.getSuperclass();
        }
        Field fields[] = new Field[resultList.size()];
        resultList.toArray(fields);
        return fields;
    }

    
    /**
     * 判断对象值是否为空，空，抛Exception
     */
    private void doNotEmptyCheck(Field field, Object object) throws InstantiationException, IllegalAccessException,
            InvocationTargetException, NoSuchMethodException {
        SystemAssertion.isNotNull(field, messageHelper.getAsFormat("common.parameter.value.is.null", new Object[] {"field"}));
        // @NotEmpty tests the field's own value. @NotEmptyIn descends into the value's fields, but
        // only when the holder object is not null.
        if (field.isAnnotationPresent(NotEmpty.class)) {
            checkObjFields(field, object);
        }
        // NotEmptyIn
        if (field.isAnnotationPresent(NotEmptyIn.class) && object != null) {
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            doNotEmptyInCheck(field, field.get(object));
            
        }
    }
    
    /**
     * NotEmptyIn不为空的校验
     *
     * @param field 字段属性
     * @param object 字段值
     */
    private <T> void doNotEmptyInCheck(Field field, Object object) throws InstantiationException, IllegalAccessException,
            InvocationTargetException, NoSuchMethodException {
        // 判定是否为List的实现类，是，取出 泛型对应的字段进行反射校验
        if (field.getType() == List.class ) {
            // 拿到list对象
            List<T> listObj = (List<T>) object;
            // 判定是否为空list
            if (listObj != null && listObj.size() == 0) {
                throw new SystemException(messageHelper.getAsFormat("common.parameter.value.is.null", new Object[] {field.getName()}));
            }
            // 对list中每个元素进行校验
            for (T t: listObj) {
                doDeepCheck(field, t);
            }
        } else {
            doDeepCheck(field, object);
        }
    }
    
    /**
     * 判断对象对应的属性值是否为空，空，抛Exception
     *
     * @param field 字段属性
     * @param object 字段值
     */
    private void doDeepCheck(Field field, Object object) throws InstantiationException, IllegalAccessException,
            NoSuchMethodException, InvocationTargetException {
        //获取Field的泛型 进行反射
        Class<?> clazz = null;
        // For a list field the element class comes from the generic argument, so the declaration
        // must be List<SomeClass>. For any other field a no-arg instance is created just to obtain
        // its class, so the type needs an accessible no-arg constructor.
        if (field.getType() == List.class ) {
            Type gType = field.getGenericType();
            ParameterizedType pType = (ParameterizedType) gType;
            clazz = (Class<?>) pType.getActualTypeArguments()[0];
        } else {
            clazz = field.getType().getDeclaredConstructor().newInstance().getClass();
        }
        // 获取根据类引用所有字段(包括父类)
        Field fields[] = getAllFields(clazz);
        List<Field> list  = Arrays.stream(fields)
                // 把所有的static和final属性过滤
                .filter(f -> !Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
                .collect(Collectors.toList());
        // 对对象所有字段进行校验
        for(Field subField : list) {
            // @NotEmpty fields of the element are read from the element itself.
            if (subField.isAnnotationPresent(NotEmpty.class)) {
                checkObjFields(subField, object);
            }
            // 递归判断
            if (subField.isAnnotationPresent(NotEmptyIn.class)) {
                Class<?> nestedClazz = null;
                if (subField.getType() == List.class ) {
                    Type gType = subField.getGenericType();
                    ParameterizedType pType = (ParameterizedType) gType;
                    nestedClazz = (Class<?>) pType.getActualTypeArguments()[0];
                } else {
                    nestedClazz = subField.getType().getDeclaredConstructor().newInstance().getClass();
                }
                // A nested @NotEmptyIn value is read from the element. When the element is null,
                // every nested field is checked against null, so each @NotEmpty field in it fails.
                Object obj = null;
                if (object != null) {
                    if (!subField.isAccessible()) {
                        subField.setAccessible(true);
                    }
                    obj = subField.get(object);
                }
                // 获取根据类引用所有字段(包括父类)
                Field nestedFields[] = getAllFields(nestedClazz);
                List<Field> nestedList  = Arrays.stream(nestedFields)
                        // 把所有的static和final属性过滤
                        .filter(f -> !Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()))
                        .collect(Collectors.toList());
                // 对嵌套对象所有字段进行非空校验
                for(Field nestedField : nestedList) {
                    // Recursion goes back through doNotEmptyCheck, so deeper @NotEmptyIn levels
                    // are handled the same way.
                    doNotEmptyCheck(nestedField, obj);
                }
            }
        }
    }
    
    /**
     * check 字段
     */
    private void checkObjFields(Field field, Object object) throws IllegalAccessException {
        // 不为空校验
        Object obj = null;
        // A null holder makes the value null, which fails the null check.
        if (object != null) {
            if (!field.isAccessible()) {
                field.setAccessible(true);
            }
            obj = field.get(object);
        }
        // Every @NotEmpty field must be non-null, and a String must also be non-blank. Example: "
        // " fails with the empty-value message.
        SystemAssertion.isNotNull(obj, messageHelper.getAsFormat("common.parameter.value.is.null", new Object[] {field.getName()}));
        // 当字段为String时，不能仅校验不为空，还需校验字段不为空占位
        if (field.getType() == String.class) {
            SystemAssertion.isNotBlank((String) obj, messageHelper.getAsFormat("common.parameter.value.is.empty", new Object[] {field.getName()}));
        }
    }
}
