/*
 * Static helpers for WMS code. They cover date formatting and parsing with SimpleDateFormat using
 * the pattern constants in DateFormatStyle, year and month extraction via Calendar, and four
 * lookups that take a column from the UI DataRow when present and otherwise from the database
 * DataRow. Date conversion failures inside the try blocks are logged and returned as null instead
 * of thrown.
 */
package com.renvevex.ims.wms.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 工具类
 */
public class WmsUtils {
    /**
     * Used only by the two date-conversion methods to log failed conversions.
     */
    private static final Logger logger = LoggerFactory.getLogger(WmsUtils.class);

    /**
     * 时间格式
     */
    public static class DateFormatStyle {
        /**
         * yyyy-MM-dd HH:mm:ss.S
         */
        public static final String FORMAT_YEAR_TO_MILLISECOND = "yyyy-MM-dd HH:mm:ss.S";

        /**
         * yyyy-MM-dd HH:mm:ss
         */
        public static final String FORMAT_YEAR_TO_SECOND = "yyyy-MM-dd HH:mm:ss";

        /**
         * yyyy-MM-dd HH:mm
         */
        public static final String FORMAT_YEAR_TO_MINUTE = "yyyy-MM-dd HH:mm";
        /**
         * yyyy-MM-dd HH
         */
        public static final String FORMAT_YEAR_TO_HOUR = "yyyy-MM-dd HH";

        /**
         * yyyy-MM-dd
         */
        public static final String FORMAT_YEAR_TO_DAY = "yyyy-MM-dd";

        /**
         * yyyy-MM
         */
        public static final String FORMAT_YEAR_TO_MONTH = "yyyy-MM";

        /**
         * yyyy
         */
        public static final String FORMAT_YEAR = "yyyy";

        /**
         * HH:mm:ss
         */
        public static final String FORMAT_HOUR_TO_SECOND = "HH:mm:ss";

        /**
         * HH:mm:ss.S
         */
        public static final String FORMAT_HOUR_TO_MILLISECOND = "HH:mm:ss.S";
    }


    /**
     * 将日期转换成字符串格式
     */
    public static final String convertDateToString(Date date, String format) {
        // A new SimpleDateFormat is built on each call because that class is not thread-safe; an
        // invalid pattern throws here, before the try, so that error reaches the caller.
        SimpleDateFormat sf = new SimpleDateFormat(format);
        String dataStr = null;
        try {
            // A null date makes format throw; the broad catch turns that into a log entry and a
            // null result.
            dataStr = sf.format(date);
        } catch (Exception e) {
            logger.error("转换日期格式错误，日期格式：{}，转换日期：{}。", format, date);
        }
        return dataStr;
    }

    /**
     * 将字符串转换成日期格式
     */
    public static final Date convertDateToString(String dateStr, String format) {
        // Despite the name, this overload parses a string into a Date; it differs from the
        // formatter only by parameter types.
        SimpleDateFormat sf = new SimpleDateFormat(format);
        Date date = null;
        try {
            // Only ParseException is caught, so a null string raises a NullPointerException to the
            // caller; parsing is lenient by default, so an out-of-range month or day rolls over
            // rather than failing.
            date = sf.parse(dateStr);
        } catch (ParseException e) {
            logger.error("转换日期格式错误，日期格式：{}，转换日期字符串：{}。", format, dateStr);
        }
        return date;
    }

    /**
     * 从日期获取年份
     */
    public static final int getYearFromDate(final Date date) {
        // Uses the default time zone and locale; a null date throws from setTime.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar.get(Calendar.YEAR);
    }

    /**
     * 从日期获取月份
     */
    public static final int getMonthFromDate(final Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12; a MONTH of 11 returns 12.
        return calendar.get(Calendar.MONTH) + 1;
    }

    /**
     * 从更新数据中获取String类型的值,如果更新数据没有,再从数据库中获取
     */
    public static final String getStringValueFromUpdateAndDb(String column, DataRow uiDataRow,
                                                             DataRow dbDataRow) {
        // The UI row wins whenever it reports the column, so a column sent by the UI overrides the
        // stored value; otherwise the database row is read.
        if (uiDataRow.exists(column)) {
            return uiDataRow.getString(column);
        }
        return dbDataRow.getString(column);
    }


    /**
     * 从更新数据中获取Date类型的值,如果更新数据没有,再从数据库中获取
     */
    public static final Date getDateValueFromUpdateAndDb(String column, DataRow uiDataRow,
                                                         DataRow dbDataRow) {
        if (uiDataRow.exists(column)) {
            return uiDataRow.getDate(column);
        }
        return dbDataRow.getDate(column);
    }

    /**
     * 从更新数据中获取Int类型的值,如果更新数据没有,再从数据库中获取
     */
    public static final int getIntValueFromUpdateAndDb(String column, DataRow uiDataRow,
                                                       DataRow dbDataRow) {
        if (uiDataRow.exists(column)) {
            // Same precedence as the string lookup; how an absent or null value becomes an int is
            // left to DataRow.getInt.
            return uiDataRow.getInt(column);
        }
        return dbDataRow.getInt(column);
    }


    /**
     * 从更新数据中获取Decimal类型的值,如果更新数据没有,再从数据库中获取
     */
    public static final BigDecimal getNumericValueFromUpdateAndDb(String column, DataRow uiDataRow,
                                                                  DataRow dbDataRow) {
        if (uiDataRow.exists(column)) {
            // Same precedence, returning the value as a BigDecimal from whichever row supplies it.
            return uiDataRow.getNumeric(column);
        }
        return dbDataRow.getNumeric(column);
    }
}
