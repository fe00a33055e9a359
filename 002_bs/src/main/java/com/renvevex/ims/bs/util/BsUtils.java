/*
 * Static helpers for the business-support module: date parsing and arithmetic with
 * SimpleDateFormat, Calendar and Instant; reading, copying and defaulting DataRow columns; and
 * grouping or matching DataTable rows by key values. Many DataRow helpers pair a column with an
 * old_-prefixed companion that holds its previous value, so a row can carry both the new and the
 * old value of each field. getKey builds the composite string that dataTableConvertDataRow groups
 * rows by. Each method builds its own formatter or Calendar, so calls need no set order and share
 * no mutable state. Parse and write failures are rethrown as BusinessException or SystemException.
 */
package com.renvevex.ims.bs.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.dao.util.DataRowUtils;
import com.renvevex.ims.fa.core.dbinit.util.ColumnDescDef;
import com.renvevex.ims.fa.core.exception.BusinessException;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.NumberUtils;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 业务支持模块相关工具类
 */
public class BsUtils {

	/**
	 * Used only when the string-to-date overload of convertDateToString fails, to log the pattern
	 * and the input before rethrowing.
	 */
	private static final Logger logger = LoggerFactory.getLogger(BsUtils.class);

	/**
	 * Separator handed to CoreUtils by the includeElement and includeElementOne overloads, so
	 * "1,2,3" is read as three elements.
	 */
	public static final String PRM_SPLIT_STR = ",";
	/**
	 * Prefix that removeColumnCodePrefixA strips and addColumnCodePrefixA adds; for example,
	 * column qty maps to aqty.
	 */
	public static final String A_PREFIX = "a";

	/**
	 * 时间格式化
	 */
	public static class DateFormatStyle {
		/**
		 * Pattern strings for SimpleDateFormat. HH is the 0-23 hour of day, and
		 * FORMAT_YEAR_AND_MONTH_AND_DAY has no separators.
		 */
		public static final String FORMAT_YEAR_TO_SECOND = "yyyy-MM-dd HH:mm:ss";
		public static final String FORMAT_YEAR_TO_MINUTE = "yyyy-MM-dd HH:mm";
		public static final String FORMAT_YEAR_TO_HOUR = "yyyy-MM-dd HH";
		public static final String FORMAT_YEAR_TO_DAY = "yyyy-MM-dd";
		public static final String FORMAT_HOUR_TO_SECOND = "HH:mm:ss";
		public static final String FORMAT_HOUR_TO_MINUTE = "HH:mm";
		public static final String FORMAT_YEAR_AND_MONTH_AND_DAY = "yyyyMMdd";
	}

	/**按指定格式把日期转换为字符串
	 * @param date 日期
	 * @param format 日期格式
	 * @return String
	 */
	@Deprecated
	public static final String convertDateToString(final Date date, final String format) {
		String dataStr = null;
		// A new SimpleDateFormat is built on every call because the class keeps parse state and is
		// not thread-safe. A bad pattern throws here, outside the try, so it is not wrapped.
		SimpleDateFormat sf = new SimpleDateFormat(format);
		try {
			dataStr = sf.format(date);
			return dataStr;
		} catch (Exception e) {
			// Any failure from format, such as a null date, is rethrown as BusinessException with
			// the original as its cause.
			throw new BusinessException(e.getMessage(), e);
		}
	}

	/**按指定格式把字符串转换为日期
	 * @param dateStr 日期字符串
	 * @param format 日期格式
	 * @return Date
	 */
	@Deprecated
	public static final Date convertDateToString(final String dateStr, final String format) {
		SimpleDateFormat sf = new SimpleDateFormat(format);
		Date date = null;
		try {
			date = sf.parse(dateStr);
			return date;
		} catch (ParseException e) {
			// Only ParseException is caught here, so other runtime errors from parse pass through
			// unwrapped and are not logged.
			logger.error("转换日期格式错误，日期格式：{}，转换日期字符串：{}。", format, dateStr);
			throw new BusinessException(e.getMessage(), e);
		}
	}

	/**比较当天的两个时分，结束时间不大于开始时间返回0，否则返回1
	 * @param bTime 开始时间 HH:mm
	 * @param eTime 结束时间 HH:mm
	 * @return int
	 */
	@Deprecated
	public static int chackDate(String bTime, String eTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String nowDate = sdf.format(new Date());
		// The first 10 characters of the formatted "now" are the yyyy-MM-dd part. Both times are
		// placed on today's date, so only the time of day is compared.
		String beginTimeString = nowDate.substring(0, 10) + " " + bTime + ":00";
		String endTimeString = nowDate.substring(0, 10) + " " + eTime + ":00";
		try {
			// Equal times count as not later. For example, bTime 18:00 and eTime 09:00 return 0,
			// 09:00 and 09:00 return 0, and 09:00 and 18:00 return 1.
			if (sdf.parse(endTimeString).getTime() <= sdf.parse(beginTimeString).getTime()) {
				return 0;
			}
			return 1;
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}
	}

	/**把日期和时分拼接为日期，23:59 时秒数取59
	 * @param date yyyy-MM-dd
	 * @param time HH:mm
	 * @return Date
	 */
	@Deprecated
	public static Date parseToDate(String date, String time) {
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String dateTime = null;
		// 23:59 gets 59 seconds, so the result reaches the end of the last minute of the day. Any
		// other time gets :00.
		if ("23:59".equals(time)) {
			dateTime = date + " " + time + ":59";
		} else {
			dateTime = date + " " + time + ":00";
		}
		Date parse = null;
		try {
			parse = sd.parse(dateTime);
			return parse;
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}
	}

	/**把 yyyy-MM-dd HH:mm:ss 格式的字符串转换为日期
	 * @param dateTimeStr 日期字符串
	 * @return Date
	 */
	@Deprecated
	public static Date parseStrToDate(String dateTimeStr) {
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date parse = null;
		try {
			parse = sd.parse(dateTimeStr);
			return parse;
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}
	}

	/**将指定的日期减去或加上对应的天数
	 * @param date 时间
	 * @param type 1-减去，其他-加上
	 * @param x 天数
	 * @return String
	 */
	@Deprecated
	public static String parseToDateBefore(String date, int type, int x) {
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		Calendar calendar = Calendar.getInstance();
		Date parse = null;
		try {
			parse = sd.parse(date);
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}
		calendar.setTime(parse);
		// Calendar is lenient by default, so an out-of-range day rolls into the next or previous
		// month. Day 1 minus 1 gives day 0, which becomes the last day of the previous month.
		int day = calendar.get(Calendar.DATE);
		if (1 == type) {
			calendar.set(Calendar.DATE, day - x);
		} else {
			calendar.set(Calendar.DATE, day + x);
		}
		String result = sd.format(calendar.getTime());
		return result;

	}
	
	/**
	 * Same day shift as the String overload, applied to a Date with no parsing. Type 1 subtracts x
	 * days and any other type adds them. The time of day is kept.
	 */
	@Deprecated
	public static Date parseToDateBefore(Date date, int type, int x) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int day = calendar.get(Calendar.DATE);
		if (1 == type) {
			calendar.set(Calendar.DATE, day - x);
		} else {
			calendar.set(Calendar.DATE, day + x);
		}
		return calendar.getTime();
	}

	/**将指定的时间减去或加上对应的分钟
	 * @param date 时间
	 * @param type 1-减去，其他-加上
	 * @param x 分钟数
	 * @return String
	 */
	@Deprecated
	public static String parseToDateBeforeMinute(String date, int type, int x) {
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar calendar = Calendar.getInstance();
		Date parse = null;
		try {
			parse = sd.parse(date);
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}
		calendar.setTime(parse);
		// Minutes outside 0-59 carry into the hour through lenient normalisation. For example,
		// 10:50 with type 2 and x 20 gives 11:10, and 10:05 with type 1 and x 10 gives 09:55.
		int minute = calendar.get(Calendar.MINUTE);
		if (1 == type) {
			calendar.set(Calendar.MINUTE, minute - x);
		} else {
			calendar.set(Calendar.MINUTE, minute + x);
		}
		String result = sd.format(calendar.getTime());
		return result;

	}
	
	/**
	 * Minute shift on a Date. Type 1 subtracts x minutes and any other type adds them, carrying
	 * into hours and days as needed.
	 */
	@Deprecated
	public static Date parseToDateBeforeMinute(Date date, int type, int x) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int minute = calendar.get(Calendar.MINUTE);
		if (1 == type) {
			calendar.set(Calendar.MINUTE, minute - x);
		} else {
			calendar.set(Calendar.MINUTE, minute + x);
		}
		return calendar.getTime();
	}
	
	/**
	 * Second shift on a Date. For example, 10:00:50 plus 20 seconds normalises to 10:01:10. Type 1
	 * subtracts and any other type adds.
	 */
	@Deprecated
	public static Date parseToDateBeforeSecond(Date date, int type, int x) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		int second = calendar.get(Calendar.SECOND);
		if (1 == type) {
			calendar.set(Calendar.SECOND, second - x);
		} else {
			calendar.set(Calendar.SECOND, second + x);
		}
		return calendar.getTime();
	}
	
	/**判断指定的时间是一周中的第几天
	 * @param dateTime yyyy-MM-dd
	 * @return int 1-周一......7-周日
	 */
	@Deprecated
	public static int dateToWeek(String dateTime) {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// DAY_OF_WEEK runs 1 (Sunday) to 7 (Saturday). Subtracting 1 gives an index of 0-6, and
		// this table turns Sunday into 7 and Monday into 1.
		int[] weekDays = new int[] { 7, 1, 2, 3, 4, 5, 6 };

		Calendar calendar = Calendar.getInstance();
		Date date = null;
		try {
		    date = simpleDateFormat.parse(dateTime);
			calendar.setTime(date);
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}
		int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0) {
			w = 0;
		}
		return weekDays[w];
	}
	
	/**判断指定的时间是一周中的第几天
	 * @param dateTime Date类型的日期
	 * @return int 1-周一......7-周日
	 */
	public static int dateToWeek(final Date dateTime) {
		// Same weekday mapping as the String overload, without parsing. For example, a Saturday
		// gives DAY_OF_WEEK 7, index 6, result 6.
		int[] weekDays = new int[] { 7, 1, 2, 3, 4, 5, 6 };

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(dateTime);
		int w = calendar.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0) {
			w = 0;
		}
		return weekDays[w];
	}

	/**
	 * 新方法以日期类型来传入
	 * @param beginTime
	 * @param endTime
	 * @return
	 */
	@Deprecated
	public static BigDecimal getTimeHours(String beginTime, String endTime) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date begin = null;
		Date end = null;
		try {
		    begin = format.parse(beginTime);
		    end = format.parse(endTime);
		} catch (Exception e) {
			throw new BusinessException(e.getMessage(), e);
		}
		// seconds holds the difference in milliseconds. It is negative when endTime is earlier
		// than beginTime.
		long seconds = end.getTime() - begin.getTime();
		BigDecimal bigSeconds = new BigDecimal(seconds);
		// Divides by 3,600,000 ms per hour at the scale of ColumnDescDef.QTY's precision, rounding
		// away from zero. For example, 5,400,000 ms gives 1.5 hours.
		BigDecimal hours = bigSeconds.divide(new BigDecimal(60 * 60 * 1000), ColumnDescDef.QTY.getPrecision(),
				RoundingMode.UP);
		return hours;
	}
	
	/**
	 * 新方法以日期类型来传入
	 * @param beginTime
	 * @param endTime
	 * @return
	 */
	@Deprecated
	public static BigDecimal getTimeHours(final Date beginTime, final Date endTime) {
		long seconds = endTime.getTime() - beginTime.getTime();
		BigDecimal bigSeconds = new BigDecimal(seconds);
		// Same millisecond-to-hour division as the String overload, but the scale and rounding
		// come from NumberUtils.divide rather than a fixed precision.
		BigDecimal hours = NumberUtils.divide(bigSeconds, new BigDecimal(3600 * 1000));
		return hours;
	}

	/**
	 * 两个时间相差的分钟数
	 * @param beginTime
	 * @param endTime
	 * @return
	 */
	@Deprecated
	public static BigDecimal getTimeMinutes(Date beginTime, Date endTime) {
		// Minutes are derived from the already-divided hour value, so any rounding in getTimeHours
		// is carried into the result before the multiplication by 60.
		BigDecimal hours = getTimeHours(beginTime, endTime);
		return NumberUtils.multiply(hours, new BigDecimal(60));
	}

	/**取得包内序号最大值
	 * @param dataTable
	 * @return
	 */
	public static long getMaxSeqFromDataTable(final DataTable dataTable) {
		// Starting at 0 means an empty table, or one whose seq values are all negative, returns 0.
		long max = 0;
		// 取得包内序号最大值
		for (int i = 0; i < dataTable.size(); i++) {
			long seq = dataTable.getRows().get(i).getLong("seq");
			if (seq > max) {
				max = seq;
			}
		}
		return max;
	}

	/**
	 * 根据多个key取值拼接为字符串
	 * @param dataRow
	 * @param columnCodes
	 * @return
	 */
	public static String getKey(final DataRow dataRow, final String... columnCodes) {
		// The key starts with "-" and each column adds its value plus "-", or just "-" when the
		// value is missing or empty. With a=X and b empty, the result is "-X--". Null columnCodes
		// return "-".
		String key = "-";

		if (columnCodes != null) {
			for (String columnCode : columnCodes) {
				if (dataRow.existsAndNotEmpty(columnCode)) {
					key += dataRow.getString(columnCode) + "-";
				} else {
					key += "-";
				}
			}
		}
		return key;
	}

	/**
	 * 如果包含了数据项，则加入list中
	 * @param params
	 * @param columnCodes
	 * @param arrays
	 */
	public static void existAndAddList(final DataRow params, final String[] columnCodes,
			final Collection<String> arrays) {
		// Adds the column codes themselves, not their values, for each column present with a
		// non-empty value. Duplicates are kept or dropped according to the collection passed in.
		for (String columnCode : columnCodes) {
			if (params.existsAndNotEmpty(columnCode)) {
				arrays.add(columnCode);
			}
		}
	}

	/**
	 * 把params中的columnCodes字段放到newParams中
	 * @param params
	 * @param columnCodes
	 * @param newParams
	 */
	public static void existAndAddNewParams(final DataRow params, final String[] columnCodes, final DataRow newParams) {
		for (String columnCode : columnCodes) {
			// Uses exists rather than existsAndNotEmpty, so null or empty values are copied too,
			// unlike copyNotBlankValue.
			if (params.exists(columnCode)) {
				newParams.setObject(columnCode, params.getObject(columnCode));
			}
		}
	}


	/**
	 * 把属性值不为空的字段保存
	 */
	public static DataRow exludeEmptyAttr(DataRow dataRow) {
		// Builds a new row and leaves the input unchanged. Only entries that existsAndNotEmpty
		// accepts are copied over.
		DataRow result = DataRowImpl.create();
		dataRow.forEach((key,value)->{
			if (dataRow.existsAndNotEmpty(key)) {
				result.setObject(key, value);
			}
		});
		return result;
	}


	/**
	 * 移除没更新掉的old_
	 */
	public static void removeNotUpdatedOldKey(DataRow dataRow) {
		// Entries are removed through the iterator so that the entry set can shrink while it is
		// being walked.
		Iterator<Map.Entry<String, Object>> iterator = dataRow.entrySet().iterator();
	    while(iterator.hasNext()){
	        Map.Entry<String, Object> entry = iterator.next();
	        String key = entry.getKey();
	        // An old_ key is dropped when the column code that CoreUtils.getColumnCode derives
	        // from it is absent from the same row.
	        if(key.startsWith("old_") && dataRow.notExists(CoreUtils.getColumnCode(key))){
	            iterator.remove();
	        }
	    }
	}

	/**
	 * 将 list 按 len 的长度拆分成多个子列表，最后一个子列表可能不足 len 个元素
	 * list 为空或 len 小于 1 时返回空列表
	 * @param list
	 * @param len
	 * @param <T>
	 * @return
	 */
	public static <T> List<List<T>> splitList(List<T> list, int len) {
        if (list == null || list.isEmpty() || len < 1) {
            return Collections.emptyList();
        }
        List<List<T>> result = new ArrayList<>();
        int size = list.size();
        // Ceiling division. For size 10 and len 3, count is (10+2)/3 = 4 chunks.
        int count = (size + len - 1) / len;
        for (int i = 0; i < count; i++) {
            // The end index is capped at size. For size 10 and len 3, the chunks are [0,3), [3,6),
            // [6,9) and [9,10). Each chunk is a subList view of the input list, not a copy.
            List<T> subList = list.subList(i * len, ((i + 1) * len > size ? size : len * (i + 1)));
            result.add(subList);
        }
        return result;
    }

	/**
     * 需求链接值 为 0-无需求， 5-离散采购， 对应的对应的事业部是否执行扫描入库
	 * @param swhDmdType
	 * @return
	 */
	public static boolean allowScanStorelocForSwhDmdType(final int swhDmdType) {
		// Only types 0 and 5 return false. Every other int, including negatives, returns true.
		if (0 == swhDmdType) {
			return false;
		}
		if (5 == swhDmdType) {
			return false;
		}
		// 目前只有这两种不允许执行
		return true;
	}

	/**
	 * 约束：判定是否在数组内的值。逗号“,”做为切分符号
	 * 以 1,2,3 为例子 不包含1则返回false 包含则返回 true
	 * @param prmValue 谓语字段赋予的prmValue 值
	 * @param values 切分元素
	 * @return 是/否
	 */
	public static boolean includeElement(final String prmValue, final Object... values) {
		// The String form of the element check, using "," as the separator.
		return CoreUtils.includeElement(prmValue, PRM_SPLIT_STR, values);
	}

	/**
	 * 谓语的prmValue传入的Int值用变种
	 * @param prmValue
	 * @param values
	 * @return
	 */
	public static boolean includeElement(final int prmValue, final Object... values) {
		// The int value is turned into its decimal string and checked through the String overload.
		return includeElement(prmValue + "", values);
	}

	/**
	 * 判定谓语的字段值，是其中一个则返回true 否则false
	 * @param prmValue
	 * @param values
	 * @return
	 */
	public static boolean includeElementOne(final String prmValue, final Object... values) {
		// The one-of check, delegated to CoreUtils with the "," separator.
		return CoreUtils.includeElementOne(prmValue, PRM_SPLIT_STR, values);
	}

	/**
	 * 如果prmValue 传入Int值 则使用此方法
	 * 判定谓语的字段值，是其中一个则返回true 否则false
	 * @param prmValue
	 * @param values
	 * @return
	 */
	public static boolean includeElementOne(final int prmValue, final Object... values) {
		// The int value is turned into its decimal string and passed to the String overload.
		return includeElementOne(prmValue + "", values);
	}

	/**
	 * 复制数据，如果source的columnCode 不为空，且不为null，则把值放进destParams
	 *
	 * @param source
	 * @param destParams
	 * @param columnCodes
	 */
	public static void copyNotBlankValue(final DataRow source, final DataRow destParams, final String... columnCodes) {
		// Copies only columns that existsAndNotEmpty accepts, so existing values in destParams are
		// never overwritten by null or empty ones.
		for (String columnCode : columnCodes) {
			if (source.existsAndNotEmpty(columnCode)) {
				destParams.setObject(columnCode, source.getObject(columnCode));
			}
		}
	}



	/**取得数据项的值，如果为空，则返回零
	 * @param dataRow
	 * @param columnCode
	 * @return
	 */
	public static BigDecimal getNumberOrDefaultZero(final DataRow dataRow, final String columnCode) {
		// Falls back to BigDecimal.ZERO through DataRowUtils.getNumericOrDef.
		return DataRowUtils.getNumericOrDef(dataRow, columnCode, BigDecimal.ZERO);
	}

	/**取得数据项的值，如果为空，则返回default
	 * @param dataRow
	 * @param columnCode
	 * @return
	 */
	@Deprecated
	public static BigDecimal getNumberOrDefault(final DataRow dataRow, final String columnCode,
			final BigDecimal defaultValue) {
		// Delegates to DataRowUtils.getNumericOrDef with the caller's fallback.
		return DataRowUtils.getNumericOrDef(dataRow, columnCode, defaultValue);
	}

	/**取得数据项的值，如果为空，则返回default
	 * @param dataRow
	 * @param columnCode
	 * @return
	 */
	@Deprecated
	public static int getIntOrDefault(final DataRow dataRow, final String columnCode, final int defaultValue) {
		// Delegates to DataRowUtils.getIntOrDef with the caller's fallback.
		return DataRowUtils.getIntOrDef(dataRow, columnCode, defaultValue);
	}

	/**取得数据项的值，如果为空，则返回零
	 * @param dataRow
	 * @param columnCode
	 * @return
	 */
	@Deprecated
	public static int getIntOrDefaultZero(final DataRow dataRow, final String columnCode) {
		// Delegates to DataRowUtils.getIntOrDef with a fallback of 0.
		return DataRowUtils.getIntOrDef(dataRow, columnCode, 0);
	}

	/**
	 * 获取datarow里对应key的值，如果为空，返回空字符串
	 *
	 * @param dataRow
	 * @param columnCode
	 * @return
	 */
	@Deprecated
	public static String getStringOrDefaultBlank(final DataRow dataRow, final String columnCode) {
		// Delegates to DataRowUtils.getStringOrDef with an empty-string fallback.
		return DataRowUtils.getStringOrDef(dataRow, columnCode, StringUtils.EMPTY);
	}

	/**取得数据项的值，如果为空，则返回横线“-”
	 * @param dataRow
	 * @param columnCode
	 * @return
	 */
	@Deprecated
	public static String getStringOrDefault(final DataRow dataRow, final String columnCode) {
		// Delegates to DataRowUtils.getStringOrDef with "-" as the fallback.
		return DataRowUtils.getStringOrDef(dataRow, columnCode, "-");
	}

	/**如果数据项的值为空，则返回default
	 * @param dataRow
	 * @param columnCode
	 * @param defaultValue
	 */
	@Deprecated
	public static String getStringOrDefault(final DataRow dataRow, final String columnCode, final String defaultValue) {
		// Delegates to DataRowUtils.getStringOrDef with the caller's fallback.
		return DataRowUtils.getStringOrDef(dataRow, columnCode, defaultValue);
	}

	/**如果数据项不存在或为空，则设置为default
	 * @param dataRow
	 * @param columnCode
	 * @param defaultValue
	 */
	public static void notExistAndAddDefault(final DataRow dataRow, final String columnCode, final Object defaultValue) {
		// A column that exists with an empty value is also overwritten with defaultValue, not just
		// a missing one.
		if (dataRow.notExistsOrIsEmpty(columnCode)) {
			dataRow.setObject(columnCode, defaultValue);
		}
	}

	/**多个数据项不存在或为空时，分别设置为default
	 * @param dataRow
	 * @param columnCodes
	 * @param defaultValue
	 */
	public static void notExistAndAddDefault(final DataRow dataRow, final String[] columnCodes,
			final Object defaultValue) {
		// The same defaultValue object is stored under every column that is missing or empty.
		for (String columnCode : columnCodes) {
			if (dataRow.notExistsOrIsEmpty(columnCode)) {
				dataRow.setObject(columnCode, defaultValue);
			}
		}
	}

	/**字符串中的每一个字符进行‘正则’校验
	 * @param str 字符串中按顺序进行校验
	 * @param charList 校验的规则
	 * @return
	 */
	public static String plusOut(String str, List<Character> charList) {
		// Disallowed characters are first marked with '±' and then all removed at once. For
		// example, "a1b2" with allowed {'1','2'} becomes "±1±2" and then "12".
		StringBuilder out = new StringBuilder(str);
		for (int i = 0; i < out.length(); i++) {
			if (!charList.contains(out.charAt(i))) {// 当字符不在charList中则CharAt(i)调用setCharAt(i,'±')将其替换
				out.setCharAt(i, '±');
			}
		}
		String ret = out.toString();
		// Every '±' is stripped, including one present in the input, even when '±' is in charList.
		ret = ret.replace("±", "");
		return ret;
	}

	/*
	 * 时间段是否有交集：
	 * 分别取两个时间段的起止时间（已知左值比右值小），
	 * 如果 左值的起始比右值的终止时间大，
	 * 或者左值的终止比右值的起始时间小，
	 * 则可判定不相交，比较容易理解。
	 */
	/**
	 * 时间区间与另一个时间区间是否有交集
	 *
	 */
	public static boolean hasOverLap(final Date leftStartDate, final Date leftEndDate, final Date rightStartDate,
			final Date rightEndDate) {
		// Both ends are inclusive. A left range ending exactly when the right range starts counts
		// as overlapping.
		return leftStartDate.getTime() <= rightEndDate.getTime() && leftEndDate.getTime() >= rightStartDate.getTime();
	}

	/**
	 * 计算两个时间点，相差的天，时，分，秒数<br>
	 * 返回<br>
	 * day:[{day:3,hour:2,min:30,sec:55}]相差几天，时分秒<br>
	 * hour:[{hour:3,min:5,sec:30}]相差几小时，分秒<br>
	 * min:[{min:5,sec:30}]相差几分钟，秒<br>
	 * sfm=1:12:15<br>
	 * @param row 返回
	 * @param oldTime 过去的时间
	 * @param currTime 现在的时间
	 */
	public static void getDayHourMinSecCompare(DataRow row,Date oldTime,Date currTime) {
		// Elapsed milliseconds. The split below assumes currTime is not before oldTime.
		long milliseConds = currTime.getTime() - oldTime.getTime();
		long dayConds = 86400000L;
		long hourConds = 3600000L;
		long minConds = 60000L;
		long secConds = 1000L;
		// Worked example: 90,061,000 ms gives day 1; the remainder of 3,661,000 gives hour 1, min
		// 1 and sec 1.
		long day = milliseConds / dayConds;
		long hour = (milliseConds % dayConds) / hourConds;
		long min = ((milliseConds % dayConds) % hourConds) / minConds;
		long sec = (((milliseConds % dayConds) % hourConds) % minConds) / secConds;
		// Totals that do not wrap at the day or hour. The same 90,061,000 ms gives hourAll 25 and
		// minAll 1501.
		long hourAll = milliseConds / hourConds;
		long minAll = milliseConds / minConds;
		DataRow dayRow = DataRowImpl.create();
		dayRow.setLong("day", day);
		dayRow.setLong("hour", hour);
		dayRow.setLong("min", min);
		dayRow.setLong("sec", sec);
		DataRow hourRow = DataRowImpl.create();
		hourRow.setLong("hour", hourAll);
		hourRow.setLong("min", min);
		hourRow.setLong("sec", sec);
		DataRow minRow = DataRowImpl.create();
		minRow.setLong("min", minAll);
		minRow.setLong("sec", sec);
		row.setObject("day_row", dayRow);
		row.setObject("hour_row", hourRow);
		row.setObject("min_row", minRow);
		// sfm uses the total hours, so the example above yields "25:01:01". The hour part is
		// padded only below two digits and is never truncated.
		String tempHour = hourAll + "";
		String tempMin = min + "";
		String tempSec = sec + "";
		tempHour = tempHour.length() >= 2 ? tempHour : "0" + tempHour;
		tempMin = tempMin.length() == 2 ? tempMin : "0" + tempMin;
		tempSec = tempSec.length() == 2 ? tempSec : "0" + tempSec;
		row.setString("sfm", tempHour + ":" + tempMin + ":" + tempSec);
	}

	/**
	 * 检查列的值是否不为空，列不存在时检查对应的old_列
	 * @param dataRow
	 * @param columnCode
	 * @return
	 */
	public static boolean checkColumnNotEmpty(final DataRow dataRow, final String columnCode) {
		// When the column exists, only its own value counts, even if empty. The old_ column is
		// consulted only when the column is absent.
		return dataRow.exists(columnCode) ? dataRow.existsAndNotEmpty(columnCode)
				: dataRow.existsAndNotEmpty("old_" + columnCode);
	}


	/**
	 * For each listed column, copies refRow's value into curRow under the old_-prefixed name,
	 * whether or not refRow has that column.
	 */
	public static void setOldColumnCodeAndValueFromRow(final DataRow curRow, final DataRow refRow, final String... columnCodes) {
		for (String columnCode : columnCodes) {
			curRow.setObject("old_" + columnCode, refRow.getObject(columnCode));
		}
	}

	/**
	 * 把curRow中的数据列加上old_前缀后写入oldRow
	 * @param curRow 表单提交的资料行
	 * @param oldRow 写入 columnCode = old_columnCode|value= 旧数据值 的资料行
	 */
	public static void setOldColumnCodeAndValueFromRow(final DataRow curRow, final DataRow oldRow) {
		//循环当前 curRow 存储了表单前端提交过来的旧数据
		curRow.forEach((columnCode,value)->{
			//更新当前 oldRow 放入key=old_columnCode|value= 提交的旧数据。
			oldRow.setObject("old_" + columnCode,value);
		});
	}

	/**
	 * Like the method above, but the value stored under old_ is what DataRowUtils.getObjectOrOld
	 * returns for the column from refRow.
	 */
	public static void setOldColumnCodeAndValueFromRowOrOld(final DataRow curRow, final DataRow refRow, final String... columnCodes) {
		for (String columnCode : columnCodes) {
			curRow.setObject("old_" + columnCode, DataRowUtils.getObjectOrOld(refRow, columnCode));
		}
	}

	/**
	 * copy一行数据的复制版本，保留有的字段值，若无字段值则设置为null
	 * @param sourceRow
	 * @param columnCodes
	 * @return
	 */
	public static DataRowImpl deepCopyColumnValueRow(DataRow sourceRow, String... columnCodes){
		DataRowImpl newRow = new DataRowImpl();
		// A null or empty source, or no column codes, returns an empty row rather than a row of
		// nulls.
		if (sourceRow == null || sourceRow.isEmpty() || columnCodes == null || columnCodes.length < 1) {
			return newRow;
		}
		for (String columnCode : columnCodes) {
			// Every requested column ends up in the result: present ones with the source value,
			// absent ones as explicit nulls.
			if (sourceRow.exists(columnCode)) {
				newRow.setObject(columnCode, sourceRow.getObject(columnCode));
			} else {
				newRow.setNull(columnCode);
			}
		}
		return newRow;
	}

	/**
	 * 将DataTable转化为DataRow提高根据key读取到集合的时间效率
	 * @param dataTable 用于转化为DataRow (Key,List<DataRow>) 结构
	 * @return dataRow
	 */
	public static DataRow dataTableConvertDataRow(final DataTable dataTable, final String[] keyColumnCodes){
		// A case-sensitive row is used so that composite keys differing only in letter case stay
		// in separate groups.
		DataRow caseRow = CaseSensitiveDataRowImpl.create();
		dataTable.forEach(sourceRow->{
			String key = getKey(sourceRow, keyColumnCodes);
			List<DataRowImpl> subList = new ArrayList<>();
			// The first row with a key creates its list. Later rows fetch the same list and
			// append, so each group keeps the table's row order.
			if (caseRow.exists(key)) {
				subList = caseRow.getObject(key, List.class);
			}
			subList.add(sourceRow);
			caseRow.setObject(key, subList);
		});
		return caseRow;
	}


	/**
	 * Writes every listed column into curRow, setting an explicit null where refRow lacks it, so
	 * earlier values in curRow are cleared.
	 */
	public static void setColumnCodeAndValueFromRow(final DataRow curRow, final DataRow refRow, final String... columnCodes) {
		for (String columnCode : columnCodes) {
			if(refRow.exists(columnCode)){
				curRow.setObject(columnCode, refRow.getObject(columnCode));
			}else{
				curRow.setNull(columnCode);
			}

		}
	}

	/**
	 * A column counts as present if either it or its old_ companion exists in refRow. The value
	 * then comes from DataRowUtils.getObjectOrOld, and null is written only when both are absent.
	 */
	public static void setColumnCodeAndValueFromRowOrOld(final DataRow curRow, final DataRow refRow, final String... columnCodes) {
		for (String columnCode : columnCodes) {
			if(refRow.exists(columnCode) || refRow.exists("old_" + columnCode)){
				curRow.setObject(columnCode, DataRowUtils.getObjectOrOld(refRow, columnCode));
			} else{
				curRow.setNull(columnCode);
			}

		}
	}

	/**
	 * 去掉列编码的前缀a
	 *
	 * @param dataRow
	 * @param columnCodes
	 * @return
	 */
	public static DataRow removeColumnCodePrefixA(DataRow dataRow, String... columnCodes) {
		// Output keys are the bare codes. For example, code qty reads aqty, and a missing aqty
		// yields qty set to null.
		DataRow processRow = DataRowImpl.create();
		for (String columnCode : columnCodes) {
			if (dataRow.exists(A_PREFIX + columnCode)) {
				processRow.setObject(columnCode, dataRow.getObject(A_PREFIX + columnCode));
			} else {
				processRow.setNull(columnCode);
			}
		}
		return processRow;
	}

	/**
	 * 加列编码前缀a
	 *
	 * @param dataRow
	 * @param columnCodes
	 * @return
	 */
	public static DataRow addColumnCodePrefixA(DataRow dataRow, String... columnCodes) {
		// The reverse of removeColumnCodePrefixA: code qty reads qty and writes aqty, or a null
		// aqty when qty is missing.
		DataRow processRow = DataRowImpl.create();
		for (String columnCode : columnCodes) {
			if (dataRow.exists(columnCode)) {
				processRow.setObject(A_PREFIX + columnCode, dataRow.getObject(columnCode));
			} else {
				processRow.setNull(A_PREFIX + columnCode);
			}
		}
		return processRow;
	}

	/**
	 * 根据初选的物品集合进行第二次过滤，首先取初选的数据中的物品编码,与用户可见物品进行比较,power_tag 为 2 的物品被过滤
	 *
	 * @param sourceData 初选物品数据
	 * @param mtrlUserPowerData 用户物品权限数据
	 * @return
	 */
	public static Collection<DataRowImpl> filterMtrlPowerData(Collection<DataRowImpl> sourceData, DataTable mtrlUserPowerData) {
		// A material is visible if at least one of its power rows has a power_tag other than 2. A
		// code listed both with tag 2 and with another tag is still kept.
		Set<String> powerSet = mtrlUserPowerData.stream().filter(powerRow -> powerRow.getInt("power_tag") != 2)
				.map(powerRow -> powerRow.getString("mtrl_code")).collect(Collectors.toSet());
		List<DataRowImpl> coll = new ArrayList<>(16);
		// Returns a new list in the iteration order of sourceData. Rows whose mtrl_code is not in
		// the visible set are left out.
		coll.addAll(sourceData.stream().filter(sourceRow -> powerSet.contains(sourceRow.getString("mtrl_code"))).collect(Collectors.toList()));
		return coll;
	}

	/**
	 * 从导入参数 column_maps（格式 key=列码,key=列码）中根据列码获取key
	 */
	public static String getImportColumnKey(final DataRow importParams, final String columnCode) {
		// column_maps is read as comma-separated key=code pairs.
		String importColumnMaps = importParams.getString("column_maps");
		String[] mapItems = importColumnMaps.split(",");
		Map<String, String> columnMaps = new HashMap<>(16);
		for (String item : mapItems) {
			String[] s = item.split("=");
			// Pairs without exactly one "=" are skipped. Both sides are trimmed and lower-cased,
			// so " Qty = A1 " becomes qty -> a1.
			if (s.length == 2) {
				columnMaps.put(s[0].trim().toLowerCase(), s[1].trim().toLowerCase());
			}
		}
		// columnCode is compared as given against lower-cased codes, so an upper-case columnCode
		// finds nothing. With no match the result is "". When several keys map to the same code,
		// which one is returned depends on HashMap order.
		return columnMaps.entrySet().stream().filter(entry -> columnCode.equals(entry.getValue())).map(Map.Entry::getKey).findFirst().orElse("");
	}

	/**
	 * 秒转换成 17:20:05
	 */
	public static String convertToHourMinutesSecond(final Long second) {
		// Null and zero both give "00:00:00".
		if (second == null || second == 0){
			return  "00:00:00";
		}

		// Java division truncates toward zero, so negative input gives non-positive parts. For
		// example, -3725 gives hours -1, minutes -2, seconds -5.
		long hours = second / 60 / 60;
		long minutes = (second / 60) % 60;
		long seconds = second % 60;
		String hourStr = String.valueOf(hours);
		String minuteStr = String.valueOf(minutes);
		String secondStr = String.valueOf(seconds);
		// For negative input the parts are made positive and a "- " sign is placed before the
		// hour, so -3725 gives "- 01:02:05". When the absolute hours are 10 or more, the hour
		// keeps its own "-" from String.valueOf.
		if (second < 0) {
			minuteStr = String.valueOf(Math.abs(minutes));
			secondStr = String.valueOf(Math.abs(seconds));
			if (Math.abs(hours) < 10) {
				hourStr = "- 0" + Math.abs(hours);
			}
			if (Math.abs(minutes) < 10) {
				minuteStr = "0" + Math.abs(minutes);
			}
			if (Math.abs(seconds) < 10) {
				secondStr = "0" + Math.abs(seconds);
			}
		} else {
			// Each part is zero-padded to two digits below 10. For example, 3725 gives "01:02:05",
			// and 36000 gives "10:00:00".
			if (hours < 10) {
				hourStr = "0" + hours;
			}
			if (minutes < 10) {
				minuteStr = "0" + minutes;
			}
			if (seconds < 10) {
				secondStr = "0" + seconds;
			}
		}



		return hourStr + ":" + minuteStr + ":" + secondStr;
	}


	/**
	 * 布尔值转换为 y/n
	 */
	public static String convertBooleanToYN(final boolean value) {
		return value ? "y" : "n";
	}

	/**
	 * row 中选择的字段值是否至少有一个不为空
	 */
	public static boolean checkOneColumnNotEmpty(DataRow dataRow, String[] checkColumnCodes) {
		// Stops at the first column that checkColumnNotEmpty accepts. An empty array returns
		// false.
		for (String columnCode : checkColumnCodes) {
			if (BsUtils.checkColumnNotEmpty(dataRow, columnCode)) {
				// 其中一个不为空就返回 true 退出
				return true;
			}
		}
		return false;
	}


	/**
	 * 数值判定工具类  判定数据行　中这一列值是否和某一个相等 可以使用 or 语义化
	 * @param columnCode 列编码
	 * @param args 数值对象
	 * @return
	 */
	public static boolean checkColumnEquals(final DataRow dataRow, final String columnCode, final Object... args){
		// A null row or a missing column is never equal to anything, including null.
		if (dataRow == null) {
			return false;
		}
		if (dataRow.notExists(columnCode)) {
			return false;
		}
		// A null args array means "is the column null".
		if (args == null) {
			return dataRow.isNull(columnCode);
		}
		for (Object value : args) {
			if (value == null && dataRow.isNull(columnCode)) {
				return true;
			}

			if (value != null) {
				// Integer and Long arguments are compared through getLong on the column, so
				// Integer 5 matches a stored 5 of any numeric type that getLong accepts.
				if (Integer.class.isAssignableFrom(value.getClass())) {
					if (dataRow.getLong(columnCode) == Long.parseLong(String.valueOf(value))) {
						return true;
					}
				}else if (value instanceof BigDecimal) {
					// compareTo ignores scale, so 1.0 matches 1.00.
					if (dataRow.getNumeric(columnCode).compareTo((BigDecimal) value) == 0) {
						return true;
					}
				}else if (Long.class.isAssignableFrom(value.getClass())) {
					if (dataRow.getLong(columnCode) == Long.parseLong(String.valueOf(value))) {
						return true;
					}
				}else if (value instanceof String) {
					if (StringUtils.equals(dataRow.getString(columnCode), String.valueOf(value))) {
						return true;
					}
				}else if (value instanceof Date) {
					if (dataRow.getDate(columnCode).compareTo((Date) value) == 0) {
						return true;
					}
				}else{
					if (Objects.equals(dataRow.getObject(columnCode),value)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * 分转换成秒
	 * @param value
	 * @return
	 */
	public static int mintueToSecondConvert(final BigDecimal value){
		// The product from NumberUtils.multiply with 0 and RoundingMode.UP is turned into a long
		// first, so the range check below can see values that an int cast would wrap.
		long second = NumberUtils.multiply(value, 60,0,RoundingMode.UP).longValue();
		// Beyond the int range, an ArithmeticException is thrown instead of returning a wrapped
		// negative or positive number.
		if (second < Integer.MIN_VALUE || second > Integer.MAX_VALUE) {
			throw new ArithmeticException("integer overflow");
		}
		return (int)second;
	}

	/**
	 * 小时转换成秒
	 * @param value
	 * @return
	 */
	public static int hourToSecondConvert(final BigDecimal value){
		// Same range-checked conversion as mintueToSecondConvert, with a factor of 3600. For
		// example, 1.5 hours gives 5400.
		long second = NumberUtils.multiply(value, 3600,0,RoundingMode.UP).longValue();
		if (second < Integer.MIN_VALUE || second > Integer.MAX_VALUE) {
			throw new ArithmeticException("integer overflow");
		}
		return (int)second;
	}

	/**
	 * 时间推进小时，如 十点加六小时=十六点
	 * @param date
	 * @param hour
	 * @return
	 */
	public static Date afterDateOfHour(final Date date,final BigDecimal hour){
		Instant instant = date.toInstant();
		// The hours are turned into whole seconds through NumberUtils.multiply. A negative hour
		// value moves the date back, because plusSeconds accepts negatives.
		long convertSecond = NumberUtils.multiply(hour, 3600,0,RoundingMode.UP).longValue();
		Instant newInstant = instant.plusSeconds(convertSecond);
		return Date.from(newInstant);
	}

	/**
	 * Minute version of afterDateOfHour. For example, 10:00 plus 2.5 minutes gives 10:02:30. A
	 * negative value moves the date back.
	 */
	public static Date afterDateOfMinute(final Date date,final BigDecimal minute){
		Instant instant = date.toInstant();
		long convertSecond = NumberUtils.multiply(minute, 60,0,RoundingMode.UP).longValue();
		Instant newInstant = instant.plusSeconds(convertSecond);
		return Date.from(newInstant);
	}

	/**
	 * 数值大小语义判定
	 * @param val 自身值
	 * @param minVal 最小值
	 * @param maxVal 最大值
	 * @return 是否在区间之内,左闭右闭
	 */
	public static boolean bigDecimalIsBetween(final BigDecimal val,final BigDecimal minVal, final BigDecimal maxVal){
		// Inclusive at both ends. compareTo ignores scale, so 5.00 lies between 5 and 10.
		return val.compareTo(minVal) >= 0 && val.compareTo(maxVal) <= 0;
	}

	/**
	 * Writes the workbook to the HTTP response as a download. The try-with-resources closes the
	 * response stream after writing.
	 */
	public static void downloadXlsx(final HttpServletResponse response, final XSSFWorkbook workbook, final String fileName) {
		try (OutputStream outputStream = response.getOutputStream();) {
			// 返回类型
			response.setHeader("Content-Type", "application/force-download");
			// 返回文件名称
			response.setHeader("Content-Disposition", fileName);
			// Headers are set before the workbook is written, because the response may be
			// committed once data is sent. File-Name carries the UTF-8 URL-encoded name, with
			// spaces turned into "+".
			response.addHeader("File-Name", URLEncoder.encode(fileName, "utf-8"));
			workbook.write(outputStream);
		} catch (Exception ex) {
			// Any failure, whether encoding, stream or workbook write, is rethrown as
			// SystemException.
			throw new SystemException(ex.getMessage(),ex);
		}

	}

	/**
	 * 设置要修改的新值与old_旧值，只当传入字段不为空时才进行替换
	 */
	public static void copyRowNewOldVal(final DataRow destRow, final DataRow oldRow, final DataRow newRow, final String[] columnCodes) {
		for (String columnCode : columnCodes) {
			// Only non-empty new values are applied. For each one, destRow receives both the new
			// value and oldRow's value under the old_ name, so the two stay paired.
			if (newRow.existsAndNotEmpty(columnCode)) {
				destRow.setObject(columnCode, newRow.getObject(columnCode));
				destRow.setObject("old_" + columnCode, oldRow.getObject(columnCode));
			}
		}
	}

	/**
	 * 获取指定年月的起始日期
	 *
	 * @param year
	 * @param month
	 * @return
	 */
	public static Date getMonthStartDate(final int year, final int month) {
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		cal.set(Calendar.YEAR, year);
		// Calendar months are 0-based, so the caller's 1-12 month is lowered by one.
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, 1);
		return CoreUtils.beginOfDate(cal.getTime());
	}

	/**
	 * 获取指定年月的结束日期
	 *
	 * @param year
	 * @param month
	 * @return
	 */
	public static Date getMonthEndDate(final int year, final int month) {
		Calendar cal = Calendar.getInstance();
		cal.setFirstDayOfWeek(Calendar.MONDAY);
		// The day is set to 1 before the year and month, so the current day (for example 31)
		// cannot push a short month into the next one before getActualMaximum reads the month's
		// last day.
		cal.set(Calendar.DAY_OF_MONTH, 1);
		cal.set(Calendar.YEAR, year);
		cal.set(Calendar.MONTH, month - 1);
		cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
		return CoreUtils.endOfDate(cal.getTime());
	}

	/**
	 * 获取当前date的 XX月XX日 HH:0:0 的date
	 */
	public static Date beginOfHour(final Date date) {
		// Only minutes, seconds and milliseconds are cleared. For example, 10:15:30.250 becomes
		// 10:00:00.000.
		Calendar instance = Calendar.getInstance();
		instance.setTime(date);
		instance.set(Calendar.MINUTE, 0);
		instance.set(Calendar.SECOND, 0);
		instance.set(Calendar.MILLISECOND,0);
		return instance.getTime();
	}

	/**
	 * 获取当前date的  XX月XX日 HH:59:59 的date
	 */
	public static Date endOfHour(final Date date) {
		// This is the start of the next hour minus one second. For example, 10:15 becomes 11:00
		// and then 10:59:59. Exact midnight gives 00:59:59 of the same day.
		Date date1 = beginOfHour(date);
		Calendar instance = Calendar.getInstance();
		instance.setTime(date1);
		instance.add(Calendar.HOUR_OF_DAY, 1);
		instance.add(Calendar.SECOND, -1);
		return instance.getTime();
	}

	/**
	 * 获取当前date的 H:m
	 */
	public static String getHourAndMinute(final Date date) {
		Calendar instance = Calendar.getInstance();
		instance.setTime(date);
		int h = instance.get(Calendar.HOUR_OF_DAY);
		int m = instance.get(Calendar.MINUTE);
		// Not zero-padded: 09:05 gives "9:5" and 14:30 gives "14:30".
		return h+":"+m;
	}

	/**
	 * 获取当前date的  XX月XX日 HH:00:00 的date 且当前Date 时分秒不全为零时 HH加一
	 */
	public static Date roundUpHour(final Date date) {
		Calendar instance = Calendar.getInstance();
		instance.setTime(date);
		int h = instance.get(Calendar.HOUR_OF_DAY);
		int m = instance.get(Calendar.MINUTE);
		int s = instance.get(Calendar.SECOND);
		// Only when hour, minute and second are all zero is the hour kept. For example, 00:00:00
		// stays as it is, 10:00:00 becomes 11:00:00, and 10:15 becomes 11:00. Milliseconds are not
		// checked.
		if (h == 0 && m == 0 && s == 0) {
		} else {
			instance.add(Calendar.HOUR_OF_DAY, 1);
		}
		instance.set(Calendar.MINUTE, 0);
		instance.set(Calendar.SECOND, 0);
		instance.set(Calendar.MILLISECOND,0);
		return instance.getTime();
	}

	/**
	 * Returns the minute of the hour, 0-59, read from a Calendar in the default time zone.
	 */
	@Deprecated
	public static int getMinute(final Date date) {
		Calendar instance = Calendar.getInstance();
		instance.setTime(date);
		int m = instance.get(Calendar.MINUTE);
		return m;
	}


	/**
	 * 获取两个表中有关相同列值的数据
	 *
	 * @param d1 基准DataTable
	 * @param d2 对比的DataTable
	 * @param key 相同列值的属性名称
	 * @param args
	 * @return
	 */
	public static DataTable commonKeys(DataTable d1, DataTable d2, String key, Object args) {
		DataTable result = new DataTable();
		// An empty table, a blank key or a null args gives an empty result. args only picks the
		// value type used for matching.
		if (d1.isEmpty() || d2.isEmpty() || StringUtils.isBlank(key) || args == null) {
			return result;
		}
		DataTable compareTable = d2;
		DataTable baseTable = d1;
		// The rows of d2 supply the set of key values, and the d1 rows whose key is in that set
		// are returned in d1 order, duplicates included. The BigDecimal map uses equals, which
		// counts scale, so 1.0 and 1.00 do not match.
		if (args instanceof BigDecimal) {
			// 创建一个Map集合，来统计存储DataTable中相同列的key的是否重复
			Map<BigDecimal, Boolean> m = new HashMap<>();
			compareTable.forEach(k -> {
				if (k.existsAndNotEmpty(key)) {
					if (!m.containsKey(k.getNumeric(key))) {
						m.put(k.getNumeric(key), true);
					}
				}
			});
			if (m.size() == 0) {
				return result;
			}
			baseTable.forEach(k -> {
				if (k.existsAndNotEmpty(key)) {
					if (m.containsKey(k.getNumeric(key))) {
						result.add(k);
					}
				}
			});
		} else if (Long.class.isAssignableFrom(args.getClass())) {
			// 创建一个Map集合，来统计存储DataTable中相同列的key的是否重复
			Map<Long, Boolean> m = new HashMap<>();
			compareTable.forEach(k -> {
				if (k.existsAndNotEmpty(key)) {
					if (!m.containsKey(k.getLong(key))) {
						m.put(k.getLong(key), true);
					}
				}
			});
			if (m.size() == 0) {
				return result;
			}
			baseTable.forEach(k -> {
				if (k.existsAndNotEmpty(key)) {
					if (m.containsKey(k.getLong(key))) {
						result.add(k);
					}
				}
			});
		} else if (args instanceof String) {
			// 创建一个Map集合，来统计存储DataTable中相同列的key的是否重复
			Map<String, Boolean> m = new HashMap<>();
			compareTable.forEach(k -> {
				if (k.existsAndNotEmpty(key)) {
					if (!m.containsKey(k.getString(key))) {
						m.put(k.getString(key), true);
					}
				}
			});
			if (m.size() == 0) {
				return result;
			}
			baseTable.forEach(k -> {
				if (k.existsAndNotEmpty(key)) {
					if (m.containsKey(k.getString(key))) {
						result.add(k);
					}
				}
			});
		}
		return result;
	}

	/**
	 * Returns the rows of dts whose key value equals x, compared as the type of args. x is cast to
	 * that type, so a mismatched x throws ClassCastException.
	 */
	public static DataTable commonKey(DataTable dts,String key,Object x,Object args,boolean flag) {
		DataTable result = new DataTable();
		//check data value
		if (dts.isEmpty() || ObjectUtils.isEmpty(key) || args == null || ObjectUtils.isEmpty(x) ) {
			return result;
		}

		if (args instanceof BigDecimal) {
			// 创建一个Map集合，来统计存储DataTable中相同列的key值
			Map<BigDecimal, Boolean> m = new HashMap<>();
			BigDecimal value = (BigDecimal)x;
			m.put(value, true);

			// flag 为 true 时只取第一条匹配记录
			for(DataRowImpl row : dts.getRows()) {
				// The flag check runs at the top of each pass, so with flag true the loop ends on
				// the row after the first match, and at most one row is returned.
				if (flag && result.isNotEmpty()) {
					return result;
				}
				// The row's value is read without an exists check, unlike commonKeys. How a
				// missing column reads depends on getNumeric.
				if (m.containsKey(row.getNumeric(key))) {
					result.add(row);
				}
			}
			return result;

		} else if (Long.class.isAssignableFrom(args.getClass())) {
			// 创建一个Map集合，来统计存储DataTable中相同列的key的是否重复
			Map<Long, Boolean> m = new HashMap<>();
			Long value = (Long)x;
			m.put(value, true);

			for(DataRowImpl row : dts.getRows()) {
				if (flag && result.isNotEmpty()) {
					return result;
				}
				if (m.containsKey(row.getLong(key))) {
					result.add(row);
				}
			}
			return result;
		} else if (args instanceof String) {
			// 创建一个Map集合，来统计存储DataTable中相同列的key的是否重复
			Map<String, Boolean> m = new HashMap<>();
			String value = (String)x;
			m.put(value, true);

			for(DataRowImpl row : dts.getRows()) {
				if (flag && result.isNotEmpty()) {
					return result;
				}
				if (m.containsKey(row.getString(key))) {
					result.add(row);
				}
			}
			return result;
		}

		return result;
	}

}
