/*
 * Appends timestamped lines to per-prefix log files under logs/custom in the application
 * directory, with one folder per day and an optional subfolder that the subclass chooses through
 * getLogDir(). Each prefix keeps one open buffered stream in fileMap. writeLog opens it on first
 * use and rotates to a new file when the day changes or the file grows past
 * getMaxSingleFileSize(). Day folders older than getBeforeDays() are purged only during such a
 * rotation. writeLog is synchronized, so all prefixes of one instance share one lock and the
 * check, rotate and write steps never interleave.
 */
package com.renvevex.ims.fa.web.util;

import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.Constants;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

/**
 * 日志服务抽象类.
 */
public abstract class AbstractLogService {

    /**
     * 文件Map.
     */
    private Map<String, LogFileDto> fileMap = new ConcurrentHashMap<>(16);

    /**
     * 日志根目录.
     */
    private static final String LOG_ROOT_DIR = Constants.APP_USER_DIR + File.separator + "logs"
            + File.separator + "custom";

    /**
     * 日期格式化.
     */
    private static final String DATE_FORMAT = "yyyyMMdd";

    /**
     * 时间格式化.
     */
    private static final String TIME_FORMAT = "HHmmssSSS";

    /**
     * 日期时间格式化.
     */
    private static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH.mm.ss.SSS";

    /**
     * 单个日志文件的最大字节数.
     */
    private static final long MAX_SINGLE_FILE_SIZE = 5 * 1024 * 1024L;

    /**
     * 只保留最近5天的日志.
     */
    private static final long BEFORE_DAYS = 5;

    /**
     * 日志写入.
     *
     * @param filePrefix 文件前缀
     * @param logStr     日志字符串
     */
    public synchronized void writeLog(final String filePrefix, final String logStr) {
        // 当前的日期
        Date currentDate = new Date();

        // 日期目录
        SimpleDateFormat sDateFormat = new SimpleDateFormat(DATE_FORMAT);
        // The formatter is created per call because SimpleDateFormat instances are not
        // thread-safe. The yyyyMMdd string names the day folder and is stored in the DTO so a
        // later call can detect a day change.
        String dateDir = sDateFormat.format(currentDate);

        try {
            LogFileDto fileDto = fileMap.get(filePrefix);
            // The first write for a prefix in this instance opens a fresh file; no purge runs on
            // this path.
            if (fileDto == null) {
                // 初始文件
                fileDto = createFile(filePrefix, dateDir, currentDate);
                fileMap.put(filePrefix, fileDto);
            } else {
                // 当前的日志文件
                File file = new File(fileDto.getFileName());
                // The size is read from disk, which reflects earlier entries because each write is
                // flushed. The check runs before writing, so a file can end one entry past the
                // limit (5,242,880 bytes by default).
                long fileSize = file.length();
                if (!StringUtils.equals(dateDir, fileDto.getDateDir())
                        || fileSize > getMaxSingleFileSize()) {
                    // 日期已经发生了变化或单个文件太大了
                    fileMap.remove(filePrefix);
                    // 关闭文件流
                    if (fileDto.getStream() != null) {
                        // Nothing else in the class closes streams held in fileMap, so this is
                        // where a rotated file's stream is released.
                        fileDto.getStream().close();
                    }
                    // 清理历史日志
                    clearHistory(currentDate);
                    // 新建文件
                    fileDto = createFile(filePrefix, dateDir, currentDate);
                    fileMap.put(filePrefix, fileDto);
                }
            }

            // 写入数据
            SimpleDateFormat sFormat = new SimpleDateFormat(DATE_TIME_FORMAT);
            StringBuilder sBuilder = new StringBuilder();
            // Line layout is [yyyy-MM-dd HH.mm.ss.SSS] [thread name] message followed by a
            // newline, encoded as UTF-8.
            sBuilder.append("[" + sFormat.format(currentDate) + "] ");
            sBuilder.append("[" + Thread.currentThread().getName() + "] ");
            sBuilder.append(logStr);
            sBuilder.append("\n");
            fileDto.getStream().write(sBuilder.toString().getBytes(StandardCharsets.UTF_8));
            // Flushing after every entry pushes the buffered bytes to the file, so file.length()
            // above sees each entry.
            fileDto.getStream().flush();
        } catch (IOException ex) {
            // IOException is converted to the unchecked SystemException, so callers need no
            // checked handling.
            throw new SystemException(ex.getMessage(), ex);
        }
    }

    /**
     * 获得单个文件的最大字节数.
     *
     * @return 单个文件的最大字节数
     */
    protected long getMaxSingleFileSize() {
        // Subclasses may override this to change the rotation threshold; the default is 5 * 1024 *
        // 1024 = 5,242,880 bytes.
        return MAX_SINGLE_FILE_SIZE;
    }

    /**
     * 获得保留日志的天数.
     *
     * @return 保留日志的天数
     */
    protected long getBeforeDays() {
        // This is compared with whole elapsed days in clearHistory, so the default 5 deletes a day
        // folder once five full days separate its midnight from now.
        return BEFORE_DAYS;
    }

    /**
     * 获得日志的子目录.
     *
     * @return 子目录
     */
    protected abstract String getLogDir();

    /**
     * 创建日志文件.
     *
     * @param filePrefix 文件前缀
     * @param dateDir    日期子目录
     * @param currentDate 当前日期
     * @return 文件DTO
     */
    private LogFileDto createFile(final String filePrefix, final String dateDir,
                                  final Date currentDate) {
        // 时间字符串
        SimpleDateFormat sTimeFormat = new SimpleDateFormat(TIME_FORMAT);
        // The file name carries the open time to the millisecond; e.g. prefix api opened at
        // 14:03:05.123 gives api_140305123.log, so a size rotation on the same day gets a new
        // name.
        String timeStr = sTimeFormat.format(currentDate);

        // 日志文件路径
        String subLogDir = this.getLogDir();
        String logDir = LOG_ROOT_DIR + File.separator + dateDir + File.separator;
        // A non-empty subfolder goes between the root and the day folder, giving root/sub/day/
        // instead of root/day/.
        if (StringUtils.isNotEmpty(subLogDir)) {
            logDir = LOG_ROOT_DIR + File.separator + subLogDir + File.separator + dateDir
                    + File.separator;
        }
        String fileName = logDir + filePrefix + "_" + timeStr + ".log";

        // 确保目录是存在的
        File fileDir = new File(logDir);
        // mkdirs creates any missing parents and does nothing if the folder exists. Its result is
        // not checked, so a failure shows up as the FileOutputStream exception below.
        fileDir.mkdirs();

        // 文件输出流
        OutputStream outputStream = null;
        // The stream is opened in append mode, so reopening an existing name adds to it rather
        // than truncating it.
        try {
            // 打开流
            outputStream = new BufferedOutputStream(new FileOutputStream(fileName, true));
        } catch (IOException ex) {
            throw new SystemException(ex.getMessage(), ex);
        }

        // 返回文件Dto
        return new LogFileDto(filePrefix, dateDir, fileName, outputStream);
    }

    /**
     * 清理历史文件.
     *
     * @param currentDate 当前日期
     */
    private void clearHistory(final Date currentDate) {
        SimpleDateFormat sDateFormat = new SimpleDateFormat(DATE_FORMAT);

        // The scan uses the same base as createFile for this subclass, so only its own day folders
        // are considered; with an empty getLogDir() the scan covers the shared root.
        String subLogDir = this.getLogDir();
        String logDir = LOG_ROOT_DIR;
        if (StringUtils.isNotEmpty(subLogDir)) {
            logDir = LOG_ROOT_DIR + File.separator + subLogDir;
        }
        File dirFile = new File(logDir);
        if (dirFile.exists() && dirFile.isDirectory()) {
            // 遍历日期子目录
            File[] files = dirFile.listFiles();
            if (files != null) {
                for (File file : files) {
                    // 当前目录和指定日期的比较
                    Date dirDate = null;
                    try {
                        // A name that does not parse as yyyyMMdd leaves dirDate null and gets
                        // diffDay 0, so it survives unless getBeforeDays() is 0 or less.
                        dirDate = sDateFormat.parse(file.getName());
                    } catch (ParseException e) {
                        // 无需处理
                    }
                    // Integer division by 86,400,000 ms counts full days. A folder parsed as
                    // midnight with now 5 days 10 hours later gives 5, which meets the default and
                    // is deleted; 4 days 23 hours gives 4 and is kept.
                    long diffDay = dirDate != null
                            ? (currentDate.getTime() - dirDate.getTime()) / (1000 * 3600 * 24) : 0;
                    if (diffDay >= this.getBeforeDays()) {
                        // 删除过期日期目录下的日志
                        File subDir = new File(file.getAbsolutePath());
                        if (subDir.isDirectory()) {
                            // 删除日志文件和子目录
                            File[] subFiles = subDir.listFiles();
                            if (subFiles != null) {
                                // Only direct children are deleted; subDir.delete() below removes
                                // the folder only if that left it empty.
                                for (File subFile : subFiles) {
                                    subFile.delete();
                                }
                            }
                            subDir.delete();
                        }
                    }
                }
            }
        }
    }

}
