/*
 * Static helpers shared across the core module: date arithmetic with java.util.Calendar in the JVM
 * default time zone, JSON conversion through one Jackson mapper, bit-flag handling with
 * BigInteger, string and column-code handling, Base64 and HMAC encoding, and host inspection
 * through JMX and network interfaces. The class has no instance state; the only shared object is
 * the mapper held by ObjectMapperHolder, whose date handling goes through InternalDateTimeFormat.
 * The file, stream and byte JSON helpers all pass through objectToJson or jsonToObject, so the
 * mapper settings apply to every path. Period helpers are built on each other: week, quarter and
 * half-year bounds finish by calling beginOfDate, endOfDate, beginOfMonth or endOfMonth. Checked
 * JSON, I/O, reflection-free crypto and sleep failures are rethrown as the unchecked
 * SystemException.
 */
package com.renvevex.ims.fa.core.util;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dbinit.jdbc.ColumnDto;
import com.renvevex.ims.fa.core.dbinit.util.ColumnType;
import com.renvevex.ims.fa.core.dbinit.util.DatabaseType;
import com.renvevex.ims.fa.core.exception.ClientConfirmException;
import com.renvevex.ims.fa.core.exception.CustomInterfaceException;
import com.renvevex.ims.fa.core.exception.SystemException;

import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.management.ClassLoadingMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.ThreadMXBean;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Core utility methods.
 */
public class CoreUtils {
    
    /**
     * Mac algorithm used by encodePassword, both for the SecretKeySpec and for Mac.getInstance.
     */
    public static final String PASSWORD_ALGORITHM = "HmacSHA256";
    
    /**
     * Pattern handed to InternalDateTimeFormat, so every java.util.Date the shared mapper writes
     * or reads uses this form.
     */
    public static final String INTERNAL_DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";
    
    /**
     * Internal date format.
     */
    public static final String INTERNAL_DATE_FORMAT = "yyyy-MM-dd";
    
    /**
     * Internal time format. 
     */
    public static final String INTERNAL_TIME_FORMAT = "HH:mm:ss";
    
    /**
     * Method name, formats as {@code <ClassName.MethodName>}.
     */
    public static final String METHOD_NAME_FMT= "%s.%s";
    
    /**
     * Method name with updated rows, formats as {@code <ClassName.MethodName, Updated rows: number>}. 
     */
    public static final String METHOD_NAME_ROWS_FMT = "%s.%s, Updated rows: %d";

    /**
     * Lazy holder: the JVM initialises this nested class, and so builds and configures the mapper,
     * only on the first access to OBJECTMAPPER, and class initialisation is guaranteed to run once
     * even when several threads arrive at the same moment.
     */
    private static class ObjectMapperHolder {

        /**
         * Configured once in the static block below and never changed afterwards, so all JSON
         * helpers share identical settings; the time zone is the default in effect when the class
         * is first initialised.
         */
        private static final ObjectMapper OBJECTMAPPER = new ObjectMapper();

        static {
            // Enable indent output
            OBJECTMAPPER.enable(SerializationFeature.INDENT_OUTPUT);
            // Disable output bigDecimal as scientific notation
            OBJECTMAPPER.enable(SerializationFeature.WRITE_BIGDECIMAL_AS_PLAIN);
            // Ignore unknown properties when deserializing
            OBJECTMAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
            // Disable serialize empty beans exception 
            OBJECTMAPPER.disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);
            // Set default date format to internal date format
            OBJECTMAPPER.setDateFormat(new InternalDateTimeFormat(CoreUtils.INTERNAL_DATE_TIME_FORMAT));
            // Set default time zone
            OBJECTMAPPER.setTimeZone(TimeZone.getDefault());
        }
    }

    /**
     * Gets file extension of the file.
     * 
     * @param fileName The file name.
     * 
     * @return Returns the file extension.
     */
    public static String getFileExt(final String fileName) {
        if (StringUtils.isNotEmpty(fileName)) {
            // split takes a regex and drops trailing empty parts. "archive.tar.gz" gives "gz",
            // "README" gives one segment and so "", "name." gives ["name"] and so "", and
            // ".bashrc" gives ["", "bashrc"] and so "bashrc".
            String[] segs = fileName.split("\\.");
            return segs.length > 1 ? segs[segs.length - 1] : "";
        } else {
            return "";
        }
    }

    /**
     * 计算两个日期之间的时间差
     * 
     * @param start
     * @param end
     * @return
     */
    public static int differenceOfDays(final Date start, final Date end) {
        // Works with calendar days (DAY_OF_YEAR) rather than elapsed milliseconds, so the time of
        // day is ignored: 23:59 on one day to 00:01 on the next counts as 1.
        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(start);
        int startDay = startCalendar.get(Calendar.DAY_OF_YEAR);
        int startYear = startCalendar.get(Calendar.YEAR);

        Calendar endCalendar = Calendar.getInstance();
        endCalendar.setTime(end);
        int endDay = endCalendar.get(Calendar.DAY_OF_YEAR);
        int endYear = endCalendar.get(Calendar.YEAR);

        if (startYear != endYear) {
            int timeDistance = 0;
            // Adds the full length of each year from the start year up to but not including the
            // end year, then corrects by the day-of-year difference. Example: 2023-12-31 (day 365)
            // to 2024-01-01 (day 1) adds 365 for 2023, giving 365 + (1 - 365) = 1.
            for (int i = startYear; i < endYear; i++) {
                boolean leap = (i % 4 == 0 && i % 100 != 0) || (i % 400 == 0);
                if (leap) {
                    timeDistance += 366;
                } else {
                    timeDistance += 365;
                }
            }
            return timeDistance + (endDay - startDay);
        } else {
            return endDay - startDay;
        }
    }

    /**
     * Unlike differenceOfDays this counts whole 24-hour spans of elapsed time, so 36 hours gives 1
     * and 23 hours gives 0, and a local day that has a clock change is not a full span.
     */
    public static int differenceOfDaysByMillSecond(final Date start, final Date end) {
        long startTime = start.getTime();
        long endTime = end.getTime();
        // 1000 * 60 * 60 * 24 is 86,400,000, which fits in int; long division truncates toward
        // zero, so negative spans round up toward zero too.
        Long differenceTime = (endTime - startTime) / (1000 * 60 * 60 * 24);
        return differenceTime.intValue();
    }

    public static BigDecimal differenceOfMin(final Date startDate, final Date endDate) {
        // Divides the elapsed milliseconds by 60,000 to two decimals, truncating. Example: 90,500
        // ms is 1.5083 minutes, returned as 1.50.
        return new BigDecimal(endDate.getTime() - startDate.getTime()).divide(new BigDecimal(60 * 1000), 2,
                RoundingMode.DOWN);
    }

    public static BigDecimal differenceOfHour(final Date startDate, final Date endDate) {
        // Same method as differenceOfMin with 3,600,000 ms per hour: 5,400,000 ms gives 1.50, and
        // 5,399,999 ms gives 1.49 because RoundingMode.DOWN truncates.
        return new BigDecimal(endDate.getTime() - startDate.getTime()).divide(new BigDecimal(60 * 60 * 1000), 2,
                RoundingMode.DOWN);
    }
    
    @Deprecated
    public static long differenceOfSecond(final Date startDate, final Date endDate) {
        return (endDate.getTime() - startDate.getTime()) / 1000;
    }

    public static Date getWeekStartDate(final int year, final int week) {
        Calendar cal = Calendar.getInstance();
        // Monday as first day and at least four days in week one is ISO-8601 week numbering, so
        // week 1 is the week holding the first Thursday and its Monday can fall in the previous
        // December.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setMinimalDaysInFirstWeek(4);

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, week);
        // Calendar resolves YEAR, WEEK_OF_YEAR and DAY_OF_WEEK together only when getTime runs,
        // which puts the date on the Monday of the requested week; the time of day taken from the
        // current instant is then cleared by beginOfDate.
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());

        return beginOfDate(cal.getTime());
    }

    public static Date getWeekEndDate(final int year, int week) {
        Calendar cal = Calendar.getInstance();
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.setMinimalDaysInFirstWeek(4);

        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.WEEK_OF_YEAR, week);
        cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
        // Six days after the Monday is the Sunday closing the ISO week; endOfDate then moves it to
        // 23:59:59.999.
        cal.add(Calendar.DAY_OF_WEEK, 6);

        return endOfDate(cal.getTime());
    }

    public static Date beforeOfMonth(final Date date, final int month) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);

        // Calendar.add clamps the day to the target month's length, so March 31 minus one month
        // gives the last day of February rather than a March date; a negative argument moves
        // forward.
        instance.add(Calendar.MONTH, -month);

        return instance.getTime();
    }

    public static Date beforeOfDay(final Date date, final int day) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);

        // Calendar.add on DATE crosses month and year bounds, and the time of day is kept
        // unchanged.
        instance.add(Calendar.DATE, -day);

        return instance.getTime();
    }

    public static Date afterOfDay(final Date date, final int day) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);

        instance.add(Calendar.DATE, day);

        return instance.getTime();
    }

    public static Date beginOfDate(final Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);

        // Sets the four time fields to zero, keeping the date in the default time zone; same
        // result as truncateTime.
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);

        return instance.getTime();
    }

    public static Date beginOfMonth(final Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);

        instance.set(Calendar.DAY_OF_MONTH, 1);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);

        return instance.getTime();
    }

    /**
     * 根据date，返回季度的第一天
     * 
     * @param date
     * @return
     */
    public static Date beginOfQuarter(final Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        int month = instance.get(Calendar.MONTH);
        // MONTH is zero-based. ceil((month + 1) / 3) * 3 - 1 is the last month of the quarter, and
        // subtracting 2 more gives the first. Example: May is 4, (4 + 1) / 3.0 = 1.67, ceil gives
        // 2, times 3 is 6, minus 3 is 3, which is April.
        int quarterBeginMonth = (int) (Math.ceil((month + 1) / 3.0) * 3) - 1 - 2;
        instance.set(Calendar.MONTH, quarterBeginMonth);
        instance.set(Calendar.DAY_OF_MONTH, 1);
        return beginOfDate(instance.getTime());
    }

    public static Date beginOfHalfYear(final Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        int month = instance.get(Calendar.MONTH);
        // The day of month is left as it is while the month moves, which cannot overflow because
        // January and July both have 31 days; beginOfMonth then resets the day to 1 and clears the
        // time.
        if (month >= Calendar.JULY) {
            instance.set(Calendar.MONTH, Calendar.JULY);
        } else {
            instance.set(Calendar.MONTH, Calendar.JANUARY);
        }
        return beginOfMonth(instance.getTime());
    }

    public static Date beginOfYear(final Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);

        instance.set(Calendar.MONTH, 0);
        instance.set(Calendar.DAY_OF_MONTH, 1);
        instance.set(Calendar.HOUR_OF_DAY, 0);
        instance.set(Calendar.MINUTE, 0);
        instance.set(Calendar.SECOND, 0);
        instance.set(Calendar.MILLISECOND, 0);

        return instance.getTime();
    }

    public static Date endOfDate(final Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);

        instance.set(Calendar.HOUR_OF_DAY, 23);
        instance.set(Calendar.SECOND, 59);
        instance.set(Calendar.MINUTE, 59);
        instance.set(Calendar.MILLISECOND, 999);

        return instance.getTime();
    }

    public static Date endOfMonth(final Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);

        // getActualMaximum uses the month of the given date, so February yields 29 in a leap year
        // and 28 otherwise.
        instance.set(Calendar.DAY_OF_MONTH, instance.getActualMaximum(Calendar.DAY_OF_MONTH));
        instance.set(Calendar.HOUR_OF_DAY, 23);
        instance.set(Calendar.MINUTE, 59);
        instance.set(Calendar.SECOND, 59);
        instance.set(Calendar.MILLISECOND, 999);

        return instance.getTime();
    }

    /**
     * 根据date，返回季度的最后一天
     * 
     * @param date
     * @return
     */
    public static Date endOfQuarter(final Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        int month = instance.get(Calendar.MONTH);
        // Same formula as beginOfQuarter without the final minus 2: May (4) gives 5, which is
        // June.
        int quarterEndMonth = (int) (Math.ceil((month + 1) / 3.0) * 3) - 1;
        // The day must become 1 before the month changes, because getActualMaximum forces the
        // fields to be recomputed. Without it August 31 moved to September would resolve to
        // October 1 and the quarter end would land in October.
        instance.set(Calendar.DAY_OF_MONTH, 1);
        instance.set(Calendar.MONTH, quarterEndMonth);
        instance.set(Calendar.DAY_OF_MONTH, instance.getActualMaximum(Calendar.DAY_OF_MONTH));
        return endOfDate(instance.getTime());
    }

    public static Date endOfHalfYear(final Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);
        int month = instance.get(Calendar.MONTH);
        // Resetting the day first stops a date such as August 31 from becoming June 31, which
        // would resolve to July 1 and make endOfMonth return July 31.
        instance.set(Calendar.DAY_OF_MONTH, 1);
        if (month >= Calendar.JULY) {
            instance.set(Calendar.MONTH, Calendar.DECEMBER);
        } else {
            instance.set(Calendar.MONTH, Calendar.JUNE);
        }
        return endOfMonth(instance.getTime());
    }

    public static Date endOfYear(final Date date) {
        Calendar instance = Calendar.getInstance();
        instance.setTime(date);

        // December always has 31 days, so moving the month first cannot overflow the day before
        // getActualMaximum reads it.
        instance.set(Calendar.MONTH, 11);
        instance.set(Calendar.DAY_OF_MONTH, instance.getActualMaximum(Calendar.DAY_OF_MONTH));
        instance.set(Calendar.HOUR_OF_DAY, 23);
        instance.set(Calendar.MINUTE, 59);
        instance.set(Calendar.SECOND, 59);
        instance.set(Calendar.MILLISECOND, 999);

        return instance.getTime();
    }

    /**
     * Converts {@code object} to json string.
     * 
     * @param object The object.
     * 
     * @return Returns json string.
     */
    public static String objectToJson(final Object object) {
        try {
            // Output is indented, BigDecimal values are written in plain notation rather than
            // exponent form, objects with no properties serialise as {} instead of failing, and
            // dates use INTERNAL_DATE_TIME_FORMAT.
            return ObjectMapperHolder.OBJECTMAPPER.writeValueAsString(object);
        } catch (final JsonProcessingException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * Converts {@code object} to json bytes.
     * 
     * @param object Converts {@code object} to json bytes.
     * 
     * @return Returns json bytes.
     */
    public static byte[] objectToJsonBytes(final Object object) {
        // Encodes the JSON text as UTF-8, the same charset the single-argument stream and file
        // overloads use.
        return objectToJson(object).getBytes(StandardCharsets.UTF_8);
    }
    
    /**
     * Converts {@code object} to json file.
     * 
     * @param object The object to be converts.
     * @param fileName The file name.
     */
    public static void objectToJsonFile(final Object object, final String fileName) {
        objectToJsonFile(object, fileName, StandardCharsets.UTF_8);
    }

    /**
     * Converts {@code object} to json file.
     * 
     * @param object The object to be converts.
     * @param fileName The file name.
     * @param charset Specified charset name.
     */
    public static void objectToJsonFile(final Object object, final String fileName, final Charset charset) {
        // 生成JSON文件
        try (FileOutputStream outputStream = new FileOutputStream(fileName)) {
            // The stream is closed by try-with-resources only after objectToJsonStream has
            // flushed, so the whole text reaches the file; a missing directory or an unwritable
            // path surfaces as SystemException.
            objectToJsonStream(object, outputStream, charset);
        } catch (final IOException ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Converts {@code object} to output stream.
     * 
     * @param object The object to be convert.
     * @param stream The output stream.
     */
    public static void objectToJsonStream(final Object object, final OutputStream stream) {
        objectToJsonStream(object, stream, StandardCharsets.UTF_8);
    }

    /**
     * Converts {@code object} to specified charset output stream.
     * 
     * @param object The object to be convert.
     * @param stream The output stream.
     * @param charset The charset.
     */
    public static void objectToJsonStream(final Object object, final OutputStream stream, final Charset charset) {
        // The writer is not closed here, which would also close the caller's stream; the caller
        // keeps ownership of that stream.
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(stream, charset));
        try {
            writer.write(objectToJson(object));
            // Without the flush the text could stay in the BufferedWriter's buffer, because this
            // writer is never closed.
            writer.flush();
        } catch (final IOException ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
    }

    /**
     * Parses json to {@code class}.
     * 
     * @param json The json string.
     * @param clazz The clazz.
     * 
     * @return Returns object.
     */
    public static <T> T jsonToObject(final String json, final Class<T> clazz) {
        try {
            // Unknown JSON properties are ignored rather than rejected, as set on the shared
            // mapper; malformed JSON or type mismatches surface as SystemException.
            return ObjectMapperHolder.OBJECTMAPPER.readValue(json, clazz);
        } catch (final IOException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * Parses json to {@code class}.
     * 
     * @param json The json bytes.
     * @param clazz The clazz.
     * 
     * @return Returns object.
     */
    public static <T> T jsonToObject(final byte[] json, final Class<T> clazz) {
        try {
            return ObjectMapperHolder.OBJECTMAPPER.readValue(json, clazz);
        } catch (final IOException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * Parses json file to {@code class}.
     * 
     * @param <T> The type.
     * @param fileName
     * @param valueType
     * @return
     */
    public static <T> T jsonToObjectFromFile(final String fileName, final Class<T> valueType) {
        return jsonToObjectFromFile(fileName, StandardCharsets.UTF_8, valueType);
    }
    
    /**
     * Parses json file to {@code class}.
     * 
     * @param <T> The type.
     * @param fileName
     * @param charset
     * @param valueType
     * @return
     */
    public static <T> T jsonToObjectFromFile(final String fileName, final Charset charset, final Class<T> valueType) {
        try (FileInputStream inputStream = new FileInputStream(fileName)) {
            // The file stream is closed when parsing ends, whether it succeeds or throws.
            return jsonToObjectFromStream(inputStream, charset, valueType);
        } catch (final IOException ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
    }
    
    /**
     * Parses json input stream to {@code class}.
     * 
     * @param inputStream The json input stream.
     * @param clazz The clazz.
     * 
     * @return Returns object.
     */
    public static <T> T jsonToObjectFromStream(final InputStream inputStream, final Class<T> clazz) {
        return jsonToObjectFromStream(inputStream, StandardCharsets.UTF_8, clazz);
    }
    
    /**
     * Parses json input stream to {@code class}.
     * 
     * @param inputStream The json input stream.
     * @param charset The charset.
     * @param clazz The clazz.
     * 
     * @return Returns object.
     */
    public static <T> T jsonToObjectFromStream(final InputStream inputStream, final Charset charset, final Class<T> clazz) {
        String jsonStr;
        try {
            // The whole stream is read into one string before parsing, so memory use grows with
            // the size of the input.
            jsonStr = TextFileUtils.getText(inputStream, charset);
        } catch (final IOException ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
        return jsonToObject(jsonStr, clazz);
    }

    /**
     * Formats date to text, the default format is {@code yyyy-MM-dd}.
     * 
     * @param date The date.
     * @param format The date format.
     * 
     * @return Returns date type.
     */
    public static String formatDate(final Date date, final String format) {
        // A new SimpleDateFormat is built on each call, so no formatter state is shared between
        // threads; a null pattern falls back to yyyy-MM-dd, and a null date fails inside format.
        SimpleDateFormat sformat = new SimpleDateFormat(format != null ? format : INTERNAL_DATE_FORMAT);
        return sformat.format(date);
    }

    /**
     * 根据指定的列名查找列对象
     *
     * @param columns The collection of {@code ColumnDto}.
     * @param columnCode The column code to be searched.
     * 
     * @return 若找到该列则返回该列对象，否则null。
     */
    public static ColumnDto searchColumn(final Collection<ColumnDto> columns, final String columnCode) {
        // Case-insensitive match by lower-casing both sides; the first matching column in
        // iteration order wins, and a null columnCode throws NullPointerException here.
        String code = columnCode.toLowerCase();
        for (ColumnDto columnDto : columns) {
            if (code.equals(columnDto.getColumnCode().toLowerCase())) {
                return columnDto;
            }
        }
        return null;
    }

    /**
     * 将文件名中的非法字符变成合法的文件名
     * <pre>
     * 文件名中不能有以下字符
     * / \ : * ?  | "  < >
     * @param fileName
     * @return
     */
    public static final String getLegalFileName(final String fileName) {
        // Replaces / \ : * ? | with an underscore and, in the next step, double quotes and angle
        // brackets with a single quote. Example: a/b:c?.txt becomes a_b_c_.txt, and x<y> becomes
        // x'y'.
        String result = fileName.replaceAll("[/\\\\:*?|]", "_");
        result = result.replaceAll("[\"<>]", "'");
        return result;
    }

    /**
     * 获取本地当前时间
     * 
     * @return
     */
    public static Date getLocalDateTime() {
        return new Date();
    }

    /**
     * 生产校验类型字段
     * 
     * @param params 包含校验类型key。
     * 
     * @return 校验的二进制写法
     */
    public static BigInteger getCheckType(final DataRow params) {
        // The value is read twice: once untyped for the instanceof test, then typed as a
        // Collection for iteration.
        Object checkTypeValue = params.getObject("check_type");

        BigInteger checkType = BigInteger.valueOf(0);

        // Only a collection under check_type adds bits; a missing value or any other type leaves
        // the result at zero.
        if (checkTypeValue instanceof Collection<?>) {
            Collection<?> typeValues = params.getObject("check_type", Collection.class);
            for (Object value : typeValues) {
                if (value != null) {
                    // Each element's text is parsed by toBigInteger, so "0x" hex and plain decimal
                    // may be mixed, and a non-numeric element throws NumberFormatException.
                    // Example: ["0x1", "4"] ORs 1 and 4 into 5.
                    BigInteger typeBits = toBigInteger(value.toString());
                    checkType = checkType.or(typeBits);
                }
            }
        }

        return checkType;
    }

    public static boolean bitIsSet(final Long value, final long bit) {
        // Unboxes value, so a null Long throws NullPointerException. Example: value 5 with bit 4
        // gives 4 > 0, which is true.
        return (value & bit) > 0;
    }

    public static boolean bitIsSet(final BigInteger value, final long bit) {
        return bitIsSet(value, BigInteger.valueOf(bit));
    }

    public static boolean bitIsSet(final BigInteger value, final BigInteger bit) {
        // True when any bit of the mask is also set in value; a zero mask always gives false.
        return value.and(bit).compareTo(BigInteger.valueOf(0)) > 0;
    }

    /**
     * Null-safe equality of two values (Objects.equals).
     */
    public static boolean equal(final Object value1, final Object value2) {
        return Objects.equals(value1, value2);
    }

    /**
     * ORs the integral arguments into one BigInteger. Example: bitOr(1, 2L, BigInteger.valueOf(8))
     * gives 11.
     */
    public static BigInteger bitOr(final Object... values) {
        BigInteger result = BigInteger.valueOf(0);
        for (Object value : values) {
            if (value instanceof Byte) {
                result = result.or(BigInteger.valueOf((byte) value));
            } else if (value instanceof Short) {
                result = result.or(BigInteger.valueOf((short) value));
            } else if (value instanceof Integer) {
                result = result.or(BigInteger.valueOf((int) value));
            } else if (value instanceof Long) {
                result = result.or(BigInteger.valueOf((long) value));
            } else if (value instanceof BigInteger) {
                result = result.or((BigInteger) value);
            } else {
                // Any other type is rejected, including a null element: it skips every instanceof
                // test and fails on getClass with NullPointerException.
                throw new SystemException(String.format("Invalid type '%s'.", value.getClass().getSimpleName()));
            }
        }
        return result;
    }
    
    public static BigInteger toBigInteger(final String value) {
        // Only a lowercase "0x" prefix selects base 16; "0X1F" goes to the decimal parser and
        // throws NumberFormatException. Example: "0xff" and "255" both give 255.
        if (value.startsWith("0x")) {
            String hex = value.substring(2);
            return new BigInteger(hex, 16);
        } else {
            return new BigInteger(value, 10);
        }
    }
    
    public static BigInteger toBigInteger(final long value) {
        return BigInteger.valueOf(value);
    }
    
    public static BigInteger getBigInteger(final DataRow dataRow, final String columnCode) {
        Object value = dataRow.getObject(columnCode);
        // A missing or null column reads as zero instead of failing, so callers can test bits on
        // it directly.
        if (value == null) {
            return BigInteger.valueOf(0);
        } else if (value instanceof Byte) {
            return BigInteger.valueOf((byte) value);
        } else if (value instanceof Short) {
            return BigInteger.valueOf((short) value);
        } else if (value instanceof Integer) {
            return BigInteger.valueOf((int) value);
        } else if (value instanceof Long) {
            return BigInteger.valueOf((long) value);
        } else if (value instanceof BigInteger) { 
            return (BigInteger) value;
        } else {
            throw new SystemException(String.format("Invalid type cast, from '%s' to '%s'.",  
                    value.getClass().getSimpleName(), Long.class.getSimpleName()));
        }
    }
    
    public static String stringToBase64(final String s) throws UnsupportedEncodingException {
        // Uses the standard Base64 alphabet with padding, not the URL-safe one, on the UTF-8 bytes
        // of the string; base64ToString reverses it.
        return binaryToBase64(s.getBytes(StandardCharsets.UTF_8));
    }
    
    public static String binaryToBase64(final byte [] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }
    
    public static String base64ToString(final String s) {
        return new String(base64ToBinary(s), StandardCharsets.UTF_8);
    }
    
    public static byte [] base64ToBinary(final String s) {
        return Base64.getDecoder().decode(s);
    }
    
    /**
     * 加密密码
     * 
     * @param rawPassword 原始密码
     * @param key 密钥
     * 
     * @return
     */
    public static String encodePassword(final String rawPassword, final String key) {
        // The key bytes come from key.getBytes() in the platform default charset, whereas the
        // password is encoded as UTF-8 below.
        SecretKey secretKey = new SecretKeySpec(key.getBytes(), PASSWORD_ALGORITHM);
        try {
            Mac mac = Mac.getInstance(secretKey.getAlgorithm());
            mac.init(secretKey);
            // A null password is treated as empty input, so it still yields a MAC value rather
            // than an exception.
            mac.update(rawPassword != null ? rawPassword.getBytes(StandardCharsets.UTF_8) : new byte[0]);
            // HMAC-SHA256 produces 32 bytes, which Base64-encode to 44 characters; the same
            // password and key always give the same string.
            return binaryToBase64(mac.doFinal());
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new SystemException(e.getMessage(), e);
        }
    }

    /**
     * 清除时间的时分秒分量。
     * @param date
     * @return
     */
    public static Date truncateTime(final Date date) {
        // Same result as beginOfDate.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
    
    /**
     * Truncates millisecond from {@code date}.
     * 
     * @param date The date.
     * @return Returns a date without millisecond part.
     */
    public static Date truncateMillisecond(final Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 列类型转数据类型代码
     * @param columnType
     * @return
     */
    public static String columnTypeToDataType(final ColumnType columnType) {
        // Null and STRING both map to "s"; any type not listed, BINARY included, falls through to
        // "b".
        if (columnType == null) {
            return "s";
        } else if (ColumnType.STRING == columnType) {
            return "s";
        } else if (ColumnType.NUMERIC == columnType) {
            return "n";
        } else if (ColumnType.DATE == columnType) {
            return "d";
        } else if (ColumnType.MEMO == columnType) {
            return "m";
        } else {
            return "b";
        }
    }
    
    /**
     * Gets column value from data row.
     * 
     * @param dataRow The data row.
     * @param columnCodes The column codes.
     * 
     * @return Returns column values, separated by ",".
     */
    public static String getColumnValue(final DataRow dataRow, final String... columnCodes) {
        String result = "";
        if (columnCodes != null) {
            for (String columnCode : columnCodes) {
                // The separator is decided by whether the text so far is empty, not by position,
                // so empty leading values add no comma: values "" and "b" give "b".
                if (StringUtils.isEmpty(result)) {
                    result += dataRow.getString(columnCode);
                } else {
                    result += "," + dataRow.getString(columnCode);
                }
            }
        }

        return result;
    }

    public static String getColumnCode(final String columnCode) {
        // Strips a single leading "old_": "old_name" gives "name", and "old_old_x" gives "old_x".
        if (columnCode.startsWith("old_")) {
            return columnCode.substring("old_".length());
        } else {
            return columnCode;
        }
    }

    /**
     * <pre>
     * 获取字段名后缀
     * 例如：传入abc.column_name则该方法会返回column_name
     * 该方法会trim结果
     * @param columnCode
     * @return
     */
    public static String getSuffixColumnCode(final String columnCode) {
        // Splits at the first dot only: "abc.column_name" gives "column_name", and "a.b.c" gives
        // "b.c"; input without a dot comes back as is, untrimmed.
        int index = columnCode.indexOf(".");
        if (index >= 0) {
            return columnCode.substring(index + 1).trim();
        } else {
            return columnCode;
        }
    }

    /**
     * <pre>
     * 获取表名前缀
     * 例如：传入abc.column_name则该方法会返回abc
     * 该方法会trim结果
     * @param columnCode
     * @return
     */
    public static String getPrefixTableName(final String columnCode) {
        // Without a dot the input has no table part, so the result is empty rather than the whole
        // name.
        int index = columnCode.indexOf(".");
        if (index >= 0) {
            return columnCode.substring(0, index).trim();
        } else {
            return "";
        }
    }

    public static boolean isInteger(final String s) {
        // Optional sign followed by digits, with no length limit, so a 30-digit string still
        // matches even though it will not fit in a long.
        return Pattern.matches("^[-\\+]?[\\d]+$", s);
    }

    public static boolean isNumeric(final String s) {
        return NumberUtils.isCreatable(s);
    }

    /**
     * 四舍五入，处理半个单位时会向上取整
     * 
     * @param val
     * @param scale
     * @return
     */
    public static double round(final double val, final int scale) {
        // BigDecimal.valueOf uses the double's shortest decimal text, so 2.675 is rounded as 2.675
        // and gives 2.68 at scale 2; new BigDecimal(2.675) would hold 2.67499... and give 2.67.
        BigDecimal value = BigDecimal.valueOf(val);
        return round(value, scale).doubleValue();
    }

    /**
     * 四舍五入，处理半个单位时会向上取整
     * 
     * @param val
     * @param scale
     * @return
     */
    public static BigDecimal round(final BigDecimal val, final int scale) {
        return val.setScale(scale, RoundingMode.HALF_UP);
    }
    
    /**
     * Gets the JDBC type by column type.
     * 
     * @param columnType The column type.
     * 
     * @return Returns the sql type.
     */
    public static int getSqlType(final ColumnType columnType, final DatabaseType databaseType) {
        // VARCHAR is the starting value; only MEMO and BINARY take the database type into account.
        int result = Types.VARCHAR;

        if (columnType == ColumnType.NUMERIC) {
            result = Types.NUMERIC;
        } else if (columnType == ColumnType.DATE) {
            result = Types.TIMESTAMP;
        } else if (columnType == ColumnType.MEMO) {
            // MEMO maps to CLOB on Oracle and to LONGVARCHAR on every other database.
            if (databaseType == DatabaseType.ORACLE) {
                result = Types.CLOB;
            } else {
                result = Types.LONGVARCHAR;
            }
        } else if (columnType == ColumnType.STRING) {
            result = Types.VARCHAR;
        } else if (columnType == ColumnType.BINARY) {
            if (databaseType == DatabaseType.POSTGRESQL) {
                result = Types.BINARY;
            } else if (databaseType == DatabaseType.ORACLE) {
                result = Types.BINARY;
            }
        } else {
            result = Types.VARCHAR;
        }

        return result;
    }
    
    /**
     * 十进制校验变Hex字符串且长度不足的前面补零
     * @param checkType
     * @return
     */
    public static String checkTypeToStr(final long checkType) {
        // Prefixes 16 zeros and keeps the rightmost 16 hex digits, so the result always has 16
        // lowercase digits. Example: 5 gives 0x0000000000000005, and -1 gives 0xffffffffffffffff
        // through two's complement.
        return "0x" + StringUtils.right("0000000000000000" + Long.toHexString(checkType), 16);
    }
    
    /**
     * <pre>
     * 拼接字符串，例如<br>
     * concat(valueJoinTag,1,2,3)<br>
     * 会返回"1valueJoinTag2valueJoinTag3"
     * @param valueJoinTag 分隔符，只插入在两个元素中间
     * @param args 拼接的元素
     * @return
     */
    public static String concat(final String valueJoinTag, final Object... args) {
        StringBuilder sBuilder = new StringBuilder();
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                // As in getColumnValue, an empty buffer means no separator yet, so a null or empty
                // first element also drops the separator before the second: concat(",", null, "a")
                // gives "a".
                if (sBuilder.length() == 0) {
                    sBuilder.append(args[i] != null ? args[i].toString() : StringUtils.EMPTY);
                } else {
                    sBuilder.append(valueJoinTag).append(args[i] != null ? args[i].toString() : StringUtils.EMPTY);
                }
            }
        }
        return sBuilder.toString();
    }
    
    /**
     * Creates column names from metadata.
     * 
     * @param metaData The metadata.
     * 
     * @return Returns an array of column names.
     * 
     * @throws SQLException Failed operations to database.
     */
    public static String [] createColumnNames(final ResultSetMetaData metaData) throws SQLException {
        // JDBC columns are numbered from 1 and the array from 0, hence i - 1; getColumnName
        // returns the underlying column name, not an alias label.
        String [] columNames = new String[metaData.getColumnCount()];
        for (int i = 1; i <= metaData.getColumnCount(); i++) {
            columNames[i - 1] = metaData.getColumnName(i);
        }

        return columNames;
    }

    public static String throwableToStrackMsg(final Throwable throwable) {
        String resultMsg = "";

        // StringWriter.close declares IOException, which is the only reason for the catch; the
        // result holds the full trace, including any "Caused by" sections.
        try (StringWriter sWriter = new StringWriter(); PrintWriter pWriter = new PrintWriter(sWriter)) {
            throwable.printStackTrace(pWriter);
            resultMsg = sWriter.toString();
        } catch (final IOException e) {
            resultMsg = e.getMessage();
        }

        return resultMsg;
    }

    public static String generateBeanName(final String className) {
        if (StringUtils.isEmpty(className)) {
            return StringUtils.EMPTY;
        }

        // Only the first character changes: "UserService" becomes "userService", and a name
        // already starting in lower case comes back unchanged.
        if (Character.isLowerCase(className.charAt(0))) {
            return className;
        } else {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(Character.toLowerCase(className.charAt(0)));
            sBuilder.append(className.substring(1));
            return sBuilder.toString();
        }
    }

    public static String generateClassName(final String beanName) {
        if (StringUtils.isEmpty(beanName)) {
            return StringUtils.EMPTY;
        }

        if (Character.isUpperCase(beanName.charAt(0))) {
            return beanName;
        } else {
            StringBuilder sBuilder = new StringBuilder();
            sBuilder.append(Character.toUpperCase(beanName.charAt(0)));
            sBuilder.append(beanName.substring(1));
            return sBuilder.toString();
        }
    }

    public static <T> T getAnyOne(final Collection<T> collections) {
        T result = null;
        // An empty collection gives null; a null collection throws NullPointerException here.
        if (collections.isEmpty()) {
            return result;
        } else if (collections instanceof java.util.List<?>) {
            return ((java.util.List<T>) collections).get(0);
        } else {
            Iterator<T> iterator = collections.iterator();
            if (iterator.hasNext()) {
                T value = iterator.next();
                result = value;
            }
            return result;
        }
    }

    public static Charset createCharSet(final String charsetName) {
        // Charset.forName throws an unchecked exception for an unsupported or malformed name
        // instead of returning null.
        return Charset.forName(charsetName);
    }
    
    public static boolean isValidUrl(final String url) {
        String strUrl = url.toLowerCase();
        return (strUrl.startsWith("http://") || strUrl.startsWith("https://"));
    }
    
    /**
     * Includes values in pValue in array by splitChar, return true only when all of the values are included.
     * 
     * @param pValue String text.
     * @param splitChar Split char.
     * @param values The values.
     * 
     * @return Returns true if each value included in pValue split by splitChar.
     */
    public static boolean includeElement(final String pValue, final String splitChar, final Object... values) {
        boolean result = false;
        if (values.length > 0 && StringUtils.isNotEmpty(pValue)) {
            // String.split treats splitChar as a regex, so "|" or "." must be escaped by the
            // caller or the text is split at every character.
            String [] elementArray = pValue.split(splitChar);
            for (Object value : values) {
                // A null value is looked for as an empty element, which only matches when the text
                // holds one, such as "a,,b". Example: "a,b,c" with "a" and "c" is true, and "a,b"
                // with "a" and "d" is false.
                result = ArrayUtils.contains(elementArray, value != null ? value.toString() : "");
                if (!result) {
                    break;
                }
            }
        }
        
        return result;
    }
    
    /**
     * Includes values in pValue in array by splitChar, return true only when one of the values are included.
     * 
     * @param pValue String text.
     * @param splitChar Split char.
     * @param values The values.
     * 
     * @return Returns true if any value included in pValue split by splitChar.
     */
    public static boolean includeElementOne(final String pValue, final String splitChar, final Object... values) {
        boolean result = false;
        if (values.length > 0 && StringUtils.isNotEmpty(pValue)) {
            String [] elementArray = pValue.split(splitChar);
            for (Object value : values) {
                // Stops at the first match; with no values or empty text the result stays false.
                result = ArrayUtils.contains(elementArray, value != null ? value.toString() : "");
                if (result) {
                    break;
                }
            }
        }
        
        return result;
    }

    /**
     * 由文件大小字节换算为 GB/MB/KB/B 这样的形式
     * @param value
     * @return
     */
    public static String getFileStrSize(final long value) {
        final long KIB = 1024;
        final long MIB = 1024 * KIB;
        final long GIB = 1024 * MIB;
        final int decimalPlaces = 2;
        // Fixed at two decimals and later reduced by stripTrailingZeros, so 1536 gives "1.5 KB"
        // and 1,048,576 gives "1 MB".
        BigDecimal bd = new BigDecimal(value).setScale(decimalPlaces, BigDecimal.ROUND_HALF_UP);
        // Tested from the largest unit down, so each value takes the first unit it reaches; values
        // under 1024 fall through to plain bytes, such as "500 B".
        if(value >= GIB) {
            return bd.divide(new BigDecimal(GIB), decimalPlaces, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString() + " GB";
        } else if(value >= MIB) {
            return bd.divide(new BigDecimal(MIB), decimalPlaces, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString() + " MB";
        } else if(value >= KIB) {
            return bd.divide(new BigDecimal(KIB), decimalPlaces, BigDecimal.ROUND_HALF_UP).stripTrailingZeros().toPlainString() + " KB";
        }
        
        return value + " B";
    }
    
    public static int possibleRead(final InputStream is, final byte [] buf) throws IOException {
        int count = 0;
        byte [] tempBuf = new byte[1];
        
        int i = 0;
        // Reads one byte per call until end of stream or until buf is full, so the result can be
        // less than buf.length only when the stream ends first; each read may block.
        while ((i = is.read(tempBuf)) != -1) {
            buf[count++] = tempBuf[0];
            if (count >= buf.length) {
                break;
            }
        }
        return count;
    }
    
    public static String getCommaStr(final Object... args) {
        StringBuilder sBuilder = new StringBuilder();
        for (Object value : args) {
            // Same empty-buffer separator logic as concat, and a null argument throws
            // NullPointerException on toString.
            if (sBuilder.length() == 0) {
                sBuilder.append(value.toString());
            } else  {
                sBuilder.append("," + value.toString());
            }
        }
        
        return sBuilder.toString();
    }
    
    public static String getMacList() {
        String result = "";

        try {
            Collection<NetworkInterface> networkInterfaces = getHardNetworkInterfaces();
            String osNetworkMac = "";
            for (NetworkInterface networkInterface : networkInterfaces) {
                // Interfaces that report no hardware address are skipped instead of adding an
                // empty entry.
                byte[] hardAddress = networkInterface.getHardwareAddress();
                if (hardAddress != null) {
                    String s = "";
                    for (byte value : hardAddress) {
                        if (StringUtils.isNotEmpty(s)) {
                            // Each byte becomes two uppercase hex digits joined by colons;
                            // Formatter treats a negative byte as unsigned, so -1 prints as FF.
                            // Interfaces are joined by commas in enumeration order.
                            s += ":" +  String.format("%02X", value);
                        } else {
                            s = String.format("%02X", value);
                        }
                    }
                    if (StringUtils.isNotEmpty(osNetworkMac)) {
                        osNetworkMac += "," + s;
                    } else {
                        osNetworkMac = s;
                    }
                }
            }

            result = osNetworkMac;
        } catch (Exception ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
        
        return result;
    }
    
    /**
     * Builds one row describing the host and the running JVM. Each numeric key first gets a
     * default of zero, so the key exists even when a JMX bean or the extended OS bean is not
     * available.
     */
    public static DataRow getNodeInfo() {
        DataRow dataRow = new DataRowImpl();
        
        // Init os info
        dataRow.setString("os_os_name", System.getProperty("os.name", ""));
        dataRow.setString("os_os_version", System.getProperty("os.version", ""));
        dataRow.setString("os_os_arch", System.getProperty("os.arch", ""));
        
        // availableProcessors is the count of processors the JVM may use, which can be lower than
        // the machine's total.
        dataRow.setInt("os_os_process_num", Runtime.getRuntime().availableProcessors());
        dataRow.setLong("os_os_total_memory", 0L);
        dataRow.setLong("os_os_free_memory", 0L);
        dataRow.setLong("os_os_used_memory", 0L);
        dataRow.setLong("os_os_memory_used_rate", 0L);
        
        // Physical memory figures exist only on the com.sun.management subtype, so on other
        // implementations the zero defaults remain.
        OperatingSystemMXBean mxBean = ManagementFactory.getOperatingSystemMXBean();
        if (mxBean != null && mxBean instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean osMxBean = (com.sun.management.OperatingSystemMXBean) mxBean;
            dataRow.setLong("os_os_total_memory", osMxBean.getTotalPhysicalMemorySize());
            dataRow.setLong("os_os_free_memory", osMxBean.getFreePhysicalMemorySize());
            
            long total = dataRow.getLong("os_os_total_memory");
            long used = dataRow.getLong("os_os_total_memory") - dataRow.getLong("os_os_free_memory"); 
            dataRow.setLong("os_os_used_memory", used);
            // Used memory is total minus free, and the rate is used divided by total, times 100;
            // the division and product are left to NumberUtils.
            dataRow.setNumeric("os_os_memory_used_rate", NumberUtils.multiply(NumberUtils.divide(BigDecimal.valueOf(used), total), 100));
        }

        // getMacList wraps its own failures in SystemException, so this catch wraps any further
        // exception once more.
        dataRow.setString("os_network_mac", "");
        try {
            dataRow.setString("os_network_mac", getMacList());
        } catch (Exception ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
        
        
        // Init vm info
        dataRow.setString("vm_vm_name", System.getProperty("java.vm.name", "") 
                + " (" + System.getProperty("java.version", "") + ")");
        dataRow.setString("vm_vm_vendor", System.getProperty("java.vendor", ""));
        
        // Live thread count at the moment of the call, daemon threads included.
        dataRow.setLong("vm_vm_thread_num", 0L);
        ThreadMXBean threadMXBean = ManagementFactory.getThreadMXBean();
        if (threadMXBean != null) {
            dataRow.setLong("vm_vm_thread_num", threadMXBean.getThreadCount());
        }
        
        dataRow.setLong("vm_vm_load_class_num", 0L);
        ClassLoadingMXBean clBean = ManagementFactory.getClassLoadingMXBean();
        if (clBean != null) {
            dataRow.setLong("vm_vm_load_class_num", clBean.getLoadedClassCount());
        }

        dataRow.setLong("vm_vm_max_heap_size", 0L);
        dataRow.setLong("vm_vm_heap_used_size", 0L);
        dataRow.setLong("vm_vm_heap_used_rate", 0L);
        MemoryMXBean memoryMXBean = ManagementFactory.getMemoryMXBean();
        if (memoryMXBean != null) {
            // MemoryUsage.getMax returns -1 when no maximum heap is defined, and that value is
            // stored and used for the rate as it is.
            dataRow.setLong("vm_vm_max_heap_size", memoryMXBean.getHeapMemoryUsage().getMax());
            dataRow.setLong("vm_vm_heap_used_size", memoryMXBean.getHeapMemoryUsage().getUsed());
            
            long total = dataRow.getLong("vm_vm_max_heap_size");
            long used = dataRow.getLong("vm_vm_heap_used_size");
            dataRow.setNumeric("vm_vm_heap_used_rate", NumberUtils.multiply(NumberUtils.divide(BigDecimal.valueOf(used), total), 100));
        }
        
        Collection<String> args = ManagementFactory.getRuntimeMXBean().getInputArguments();
        StringBuilder sBuilder = new StringBuilder();
        // Joins the JVM start-up arguments with a space after each one, leaving a trailing space.
        args.forEach(s -> {
            sBuilder.append(s);
            sBuilder.append(" ");
        });
        dataRow.setObject("vm_vm_parameter", sBuilder.toString());
        dataRow.setString("vm_vm_class_path", System.getProperty("java.class.path", ""));
        dataRow.setString("vm_vm_lib_path", System.getProperty("java.library.path", ""));
        
        return dataRow;
    }

    /**
     * Gets ip address from network interface.
     * 
     * @return Returns available ip address list from network interface.
     * 
     * @throws SocketException Unable get available network interface.
     */
    public static List<Inet4Address> getLocalIp4AddressFromNetworkInterface() throws SocketException {
        List<Inet4Address> addresses = new ArrayList<Inet4Address>(16);
        // NetworkInterface.getNetworkInterfaces can return null when the host reports no
        // interfaces, which yields an empty list here.
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        if (networkInterfaces == null) {
            return addresses;
        }

        while (networkInterfaces.hasMoreElements()) {
            NetworkInterface networkInterface = networkInterfaces.nextElement();
            // Only interfaces that are up and are not loopback, point-to-point or virtual are
            // searched for addresses.
            if (!isValidInterface(networkInterface)) {
                continue;
            }
            Enumeration<InetAddress> inetAddresses = networkInterface.getInetAddresses();
            while (inetAddresses.hasMoreElements()) {
                InetAddress inetAddress = inetAddresses.nextElement();
                // isValidAddress accepts only Inet4Address instances, so the cast cannot fail;
                // site-local means the private 10/8, 172.16/12 and 192.168/16 ranges.
                if (isValidAddress(inetAddress)) {
                    addresses.add((Inet4Address) inetAddress);
                }
            }
        }
        return addresses;
    }

    public static Collection<NetworkInterface> getHardNetworkInterfaces() throws SocketException {
        Collection<NetworkInterface> result = new ArrayList<>(16);

        // Unlike getLocalIp4AddressFromNetworkInterface, interfaces that are down are still
        // included here.
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        if (interfaces != null) {
            while (interfaces.hasMoreElements()) {
                NetworkInterface ni = interfaces.nextElement();
                if (isHardInterface(ni)) {
                    result.add(ni);
                }
            }
        }

        return result;
    }

    /**
     * isUp is what tells these interfaces apart from the ones isHardInterface accepts; each call
     * queries the operating system and may throw SocketException.
     */
    private static boolean isValidInterface(final NetworkInterface ni) throws SocketException {
        return !ni.isLoopback() && !ni.isPointToPoint() && ni.isUp() && !ni.isVirtual();
    }

    private static boolean isHardInterface(final NetworkInterface ni) throws SocketException {
        return !ni.isLoopback() && !ni.isPointToPoint() && !ni.isVirtual();
    }

    private static boolean isValidAddress(final InetAddress address) {
        // The loopback check is a further guard, since loopback addresses are not site-local.
        return address instanceof Inet4Address && address.isSiteLocalAddress() && !address.isLoopbackAddress();
    }

    /**
     * Executes custom interface call; any exception other than {@code ClientConfirmException}
     * caught from {@code interfaceCall} is rethrown as {@code CustomInterfaceException}.
     * 
     * @param interfaceCall The custom interface.
     */
    public static void checkCustomInterfaceCall(final CustomInterfaceCall interfaceCall) {
        // ClientConfirmException must be caught before the general catch and passed through
        // unchanged; otherwise it too would be wrapped in CustomInterfaceException.
        try {
            interfaceCall.execute();
        } catch (final ClientConfirmException ex) {
            throw ex;
        } catch (final Exception ex) {
            throw new CustomInterfaceException(ex.getMessage(), ex);
        }
    }

    /**
     * Sleeps current thread.
     * 
     * @param milliseconds The milliseconds time.
     */
    public static void sleep(final long milliseconds) {
        try {
            // An interrupt arrives as InterruptedException and is rethrown unchecked, so callers
            // do not need to declare it.
            TimeUnit.MILLISECONDS.sleep(milliseconds);
        } catch (final InterruptedException ex) {
            throw new SystemException(ex.getMessage(), ex);
        }
    }

    /**
     * The framework version number.
     * 
     * @return Returns the framework version number.
     */
    public static String version6_5_0() {
        return "6.5.7";
    }
    
    /**
     * Formats method name as: {@code class.method}.
     * 
     * @param className The class name.
     * @param methodName The method name.
     * 
     * @return Returns method name.
     */
    public static String formatMethodName(final String className, final String methodName) {
        return String.format(METHOD_NAME_FMT, className, methodName);
    }
    
    /**
     * Formats method name as: {@code class.method, Updated rows: number}. 
     * 
     * @param className The class name.
     * @param methodName The method name.
     * @param count Updated count.
     * 
     * @return Returns method name.
     */
    public static String formatMethodName(final String className, final String methodName, final int count) {
        // Example: "OrderDao" and "save" with count 3 give "OrderDao.save, Updated rows: 3".
        return String.format(METHOD_NAME_ROWS_FMT, className, methodName, count);
    }
    
    /**
     * 判断该字段是否为预设字段(created_by, created_date, updated_by, updated_date, global_id)
     * 
     * @param columnCode
     * @return 是预设字段时返回true
     */
    public static boolean isPreSetColumn(final String columnCode) {
        // Case-insensitive, and a null column code is treated as empty, so it gives false instead
        // of throwing.
        String s = columnCode != null ? columnCode.toLowerCase() : "";
        boolean isPreSet = s.equals("created_by")
                || s.equals("created_date")
                || s.equals("updated_by")
                || s.equals("updated_date")
                || s.equals("global_id");
        return isPreSet;
    }

    /**
     * SimpleDateFormat subclass handed to the shared mapper. It keeps its own pattern and
     * overrides format and parse to use a new formatter for each call, so no parsing or formatting
     * state is shared between threads using the one mapper.
     */
    static class InternalDateTimeFormat extends SimpleDateFormat {

        private static final long serialVersionUID = 1L;

        private final String format;

        public InternalDateTimeFormat(final String format) {
            this.format = format;
        }

        @Override
        public StringBuffer format(final Date date, final StringBuffer toAppendTo, final FieldPosition fieldPosition) {
            // The constructor calls the default super constructor, so only these two overrides use
            // the stored pattern.
            return new SimpleDateFormat(format).format(date, toAppendTo, fieldPosition);
        }

        @Override
        public Date parse(final String source, final ParsePosition pos) {
            return new SimpleDateFormat(format).parse(source, pos);
        }
    }
}
