package com.renvevex.ims.fa.core.util;

import com.renvevex.ims.fa.core.exception.SystemException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import org.apache.commons.lang3.time.DateUtils;

/**
 * 日期的处理
 */
public class DateTimeUtils extends DateUtils {

    /**
     * v1 == v2
     *
     * @param v1 参数(v1)
     * @param v2 参数(v2)
     * @return true：v1 == v2 false: v1 != v2
     */
    public static boolean equal(final Date v1, final Date v2) {
        // Compares millisecond instants. A null argument on either side throws
        // NullPointerException, and the same holds for the comparisons below.
        return v1.compareTo(v2) == 0;
    }

    /**
     * v1 != v2
     *
     * @param v1 参数(v1)
     * @param v2 参数(v2)
     * @return true：v1 != v2 false: v1 == v2
     */
    public static boolean notEqual(final Date v1, final Date v2) {
        return v1.compareTo(v2) != 0;
    }

    /**
     * v1 > v2
     *
     * @param v1 参数(v1)
     * @param v2 参数(v2)
     * @return true：v1 > v2 false: v1 <= v2
     */
    public static boolean greater(final Date v1, final Date v2) {
        return v1.compareTo(v2) > 0;
    }

    /**
     * v1 >= v2
     *
     * @param v1 参数(v1)
     * @param v2 参数(v2)
     * @return true：v1 >= v2 false: v1 < v2
     */
    public static boolean greaterEqual(final Date v1, final Date v2) {
        return v1.compareTo(v2) >= 0;
    }

    /**
     * v1 < v2
     *
     * @param v1 参数(v1)
     * @param v2 参数(v2)
     * @return true：v1 < v2 false: v1 >= v2
     */
    public static boolean less(final Date v1, final Date v2) {
        return v1.compareTo(v2) < 0;
    }

    /**
     * v1 <= v2
     *
     * @param v1 参数(v1)
     * @param v2 参数(v2)
     * @return true：v1 <= v2 false: v1 > v2
     */
    public static boolean lessEqual(final Date v1, final Date v2) {
        return v1.compareTo(v2) <= 0;
    }

    /**
     * 计算两个日期间相差的天数
     *
     * @param now  the now
     * @param then the then
     * @return int
     */
    public static int daysBetween(final Date now, final Date then) {
        // Counts whole 24-hour periods, truncated, regardless of argument order. For example, 36
        // hours gives 1, and a 23-hour day across a DST change counts as 0.
        long diff = now.getTime() - then.getTime();
        return Math.abs((int) (diff / (24L * 60 * 60 * 1000)));
    }

    /**
     * 将日期型格式化为字符串
     * @param date 指定要转换的日期
     * @param sFormat 转换的格式
     * @return 字符串时期
     */
    public static String format(final Date date, final String sFormat) {
        // A new formatter is built per call because SimpleDateFormat is not thread-safe. Output
        // uses the JVM default time zone.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(sFormat);
        return simpleDateFormat.format(date);
    }

    /**
     * 计算两个日期的相差的时间
     *
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @return duration
     */
    public static Duration between(final Date startDate, final Date endDate) {
        return Duration.between(startDate.toInstant(), endDate.toInstant());
    }

    /**
     * 计算两个日期同的总秒数
     *
     * @param startDate the start date
     * @param endDate   the end date
     * @return long
     */
    public static long betweenSecond(final Date startDate, final Date endDate) {
        // Integer division truncates toward zero, so 1999 ms gives 1 and -1999 ms gives -1.
        return (endDate.getTime() - startDate.getTime()) / 1000L;
    }

    /**
     * 计算两个日期同的总毫秒数
     *
     * @param startDate the start date
     * @param endDate   the end date
     * @return long
     */
    public static long betweenMillisecond(final Date startDate, final Date endDate) {
        return endDate.getTime() - startDate.getTime();
    }

    /**
     * 获取年
     *
     * @param date the date
     * @return the year
     */
    public static int getYear(final Date date) {
        return getCalendar(date).get(Calendar.YEAR);
    }

    /**
     * 获取月
     * @param date the date
     * @return month
     */
    public static int getMonth(final Date date) {
        // Calendar.MONTH is zero-based, so January returns 0.
        return getCalendar(date).get(Calendar.MONTH);
    }

    /**
     * 获取日
     * @param date the date
     * @return day
     */
    public static int getDay(final Date date) {
        return getCalendar(date).get(Calendar.DAY_OF_MONTH);

    }

    /**
     * 获取小时
     * @param date the date
     * @return hour
     */
    public static int getHour(final Date date) {
        return getCalendar(date).get(Calendar.HOUR_OF_DAY);
    }

    /**
     * 获取分钟
     * @param date the date
     * @return minute
     */
    public static int getMinute(final Date date) {
        return getCalendar(date).get(Calendar.MINUTE);
    }

    /**
     * 获取秒
     * @param date the date
     * @return second
     */
    public static int getSecond(final Date date) {
        return getCalendar(date).get(Calendar.SECOND);
    }

    /**
     * 获取毫秒
     * @param date the date
     * @return millisecond
     */
    public static int getMillisecond(final Date date) {
        return getCalendar(date).get(Calendar.MILLISECOND);
    }

    /**
     * 最大周
     * @param year the year
     * @return max week
     */
    public static int getMaxWeek(final int year) {
        // Weeks start on Monday. A partial first or last week counts only when it holds at least 4
        // days of the year. For a 365-day year starting on Thursday, the first and last weeks each
        // have 4 days, giving (365 - 4 - 4) / 7 + 2 = 53.
        int firstWeekDayNum, endWeekDayNum, yearDayNum, maxWeek;
        firstWeekDayNum = lengthOfFirstWeek(year);
        endWeekDayNum = lengthOfEndWeek(year);
        int count = 0;
        if (firstWeekDayNum >= 4) {
            count++;
        }
        if (endWeekDayNum >= 4) {
            count++;
        }
        yearDayNum = lengOfYear(year);
        // The days between the partial first and last weeks always form whole weeks, so the
        // division is exact.
        maxWeek = (yearDayNum - firstWeekDayNum - endWeekDayNum) / 7 + count;
        return maxWeek;
    }

    /**
     * 日期转换为指定时区时间的字串
     * @param date 时间
     * @param targetTimeZone 目标时区
     * @return 转换时区时间后的日期字符串
     */
    public static String dateToStrWithTimeZone(final Date date, final TimeZone targetTimeZone) {
        return dateToStrWithTimeZone(date, targetTimeZone, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 日期转换为指定时区时间的字串
     * @param date 时间
     * @param targetTimeZone 目标时区
     * @param format 转换字符串类型时使用的format
     * @return 转换时区时间后的日期字符串
     */
    public static String dateToStrWithTimeZone(final Date date, final TimeZone targetTimeZone, final String format) {
        if (date == null) return "";

        SimpleDateFormat sFormat = new SimpleDateFormat(format);

        // A null zone leaves the JVM default zone in effect.
        if (targetTimeZone != null) sFormat.setTimeZone(targetTimeZone);

        return sFormat.format(date);
    }

    /**
     * 将指定时区的时间字符串转换为date类型
     *
     * @param text        指定时区日期字符串
     * @param srcTimeZone 原始时区
     * @return 转换为date类型后的UTC时区时间
     */
    public static Date convertDateWithTimeZone(final String text, final TimeZone srcTimeZone) {
        return convertDateWithTimeZone(text, srcTimeZone, "yyyy-MM-dd HH:mm:ss");
    }

    /**
     * 将指定时区的时间字符串转换为date类型
     *
     * @param text        指定时区日期字符串
     * @param srcTimeZone 原始时区
     * @param format      format
     * @return 转换为date类型后的UTC时区时间
     */
    public static Date convertDateWithTimeZone(final String text, final TimeZone srcTimeZone, final String format) {
        // The text is parsed in the JVM default zone first, and its fields are then reinterpreted
        // in srcTimeZone.
        SimpleDateFormat sFormat = new SimpleDateFormat(format);
        try {
            Date srcDate = sFormat.parse(text);
            return convertDateWithTimeZone(srcDate, srcTimeZone);
        } catch (ParseException ex) {
            throw new SystemException(ex.getMessage(), ex);
        }

    }

    /**
     * date类型转换为UTC时区的时间
     *
     * @param date        指定时区的时间
     * @param srcTimeZone 原始时区
     * @return date 转换为date类型后的UTC时区时间
     */
    public static Date convertDateWithTimeZone(final Date date, final TimeZone srcTimeZone) {
        // Converts by keeping the wall-clock fields. With a default zone of UTC and srcTimeZone
        // UTC+8, 10:00:00 becomes the instant 02:00:00 UTC.
        if (date == null) return null;

        if (srcTimeZone == null) return date;

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // Calendar months are 0 to 11 while ZonedDateTime expects 1 to 12. Milliseconds are
        // dropped by passing nano 0. A time inside a DST gap is shifted forward by
        // ZonedDateTime.of.
        ZonedDateTime srcDate = ZonedDateTime.of(calendar.get(Calendar.YEAR)
                , calendar.get(Calendar.MONTH) + 1
                , calendar.get(Calendar.DAY_OF_MONTH)
                , calendar.get(Calendar.HOUR_OF_DAY)
                , calendar.get(Calendar.MINUTE)
                , calendar.get(Calendar.SECOND)
                , 0
                , srcTimeZone.toZoneId());
        return Date.from(srcDate.toInstant());

    }

    /**
     * Returns the weekday number (Monday = 1) of the year's end date, which equals the number of
     * days the last week occupies.
     */
    private static int lengthOfEndWeek(final int year) {
        Calendar cal;
        Date endDay;
        Calendar endCal;
        int endXq, endWeekDayNum;
        cal = Calendar.getInstance();
        // Only the year is replaced; the remaining fields keep the current time before endOfYear
        // is applied.
        cal.set(Calendar.YEAR, year);
        endDay = CoreUtils.endOfYear(cal.getTime());
        endCal = Calendar.getInstance();
        endCal.setTime(endDay);
        endXq = tranWeekNum(endCal.get(Calendar.DAY_OF_WEEK));
        endWeekDayNum = endXq;
        return endWeekDayNum;
    }

    private static int lengthOfFirstWeek(final int year) {
        Calendar cal;
        Date firstDay;
        Calendar firstCal;
        int firstXq, firstWeekDayNum;
        cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        firstDay = CoreUtils.beginOfYear(cal.getTime());
        firstCal = Calendar.getInstance();
        firstCal.setTime(firstDay);
        firstXq = tranWeekNum(firstCal.get(Calendar.DAY_OF_WEEK));
        // A year starting on Monday has a full 7-day first week, and one starting on Sunday has 1
        // day.
        firstWeekDayNum = 7 - firstXq + 1;
        return firstWeekDayNum;
    }

    private static int lengOfYear(final int year) {
        // Gregorian rule: 1900 is not a leap year and 2000 is.
        boolean v = ((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0);
        int days;
        if (v)
            days = 366;
        else
            days = 365;
        return days;
    }

    /**
     * Maps Calendar's Sunday = 1 to Saturday = 7 onto Monday = 1 to Sunday = 7.
     */
    private static int tranWeekNum(final int sysWeek) {
        int weekNum = sysWeek - 1;
        if (weekNum == 0) {
            weekNum = 7;
        }
        return weekNum;
    }

    private static Calendar getCalendar(final Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * 判断是否为合法的日期时间字符串
     *
     * @param dateStr 日期字符串
     * @param format  format
     * @return boolean, true：是，false：否
     */
    public static boolean isDate(String dateStr, String format) {
        // An invalid pattern throws IllegalArgumentException, which is not caught, and a null
        // dateStr throws NullPointerException. The STRICT resolver rejects an out-of-range day of
        // month, so day 30 of month 2 is not valid; the era defaults to CE so "yyyy" still resolves.
        DateTimeFormatter formatter = new DateTimeFormatterBuilder().appendPattern(format)
                .parseDefaulting(ChronoField.ERA, 1).toFormatter().withResolverStyle(ResolverStyle.STRICT);
        try {
            LocalDate.parse(dateStr, formatter);
            return true;
        } catch (DateTimeParseException e) {
            return false;
        }
    }
}
