/*
 * Static helpers for device drivers: file and directory handling with dated backup folders, Swing
 * file and directory pickers, date and time parsing and formatting, MD5 hashing, ID generation,
 * checks on configuration values, and reflection over control annotations on driver configuration
 * classes. The delete-and-back-up methods build on backupFile, moveDirectory and
 * getBackDirAddYearMothDay, so each file is copied before it is removed. The value checks report
 * problems as DriverException with texts from the shared message helper, and getConfigDesc turns
 * annotated configuration fields into nested data rows. A message helper and a local service are
 * held in volatile static fields that every caller shares.
 */
package com.renvevex.ims.fa.core.iot.util;

import com.renvevex.ims.fa.core.dao.impl.CaseSensitiveDataRowImpl;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.iot.config.annotation.BoolControl;
import com.renvevex.ims.fa.core.iot.config.annotation.ComboBoxControl;
import com.renvevex.ims.fa.core.iot.config.annotation.DirectoryControl;
import com.renvevex.ims.fa.core.iot.config.annotation.DriverConfig;
import com.renvevex.ims.fa.core.iot.config.annotation.IntegerControl;
import com.renvevex.ims.fa.core.iot.config.annotation.IntervalControl;
import com.renvevex.ims.fa.core.iot.config.annotation.LongControl;
import com.renvevex.ims.fa.core.iot.config.annotation.PasswordControl;
import com.renvevex.ims.fa.core.iot.config.annotation.TextControl;
import com.renvevex.ims.fa.core.util.CoreUtils;
import com.renvevex.ims.fa.core.util.MessageHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 开发的工具类。
 */
@SuppressWarnings("PMD.ExcessivePublicCount")
public class DriverUtils {
    /** 设备插件名称关键字前缀：dev_driver_name_key.。 */
    public static final String DEV_DRIVER_NAME_KEY_PREFIX = "dev_driver_name_key.";

    /** 版权所属年份：2019-2024。 */
    public static final String COPYRIGHT_YEAR = "2019-2024";

    /** UTC时间格式：yyyy-MM-dd'T'HH:mm:ss。 */
    public static final String UTC_FMT = "yyyy-MM-dd'T'HH:mm:ss";

    /** 日期格式：yyyy-MM-dd HH:mm:ss。 */
    public static final String DATE_FMT = "yyyy-MM-dd HH:mm:ss";

    /** 备份目录的错误结尾：ng。 */
    public static final String NG = "ng";

    /** 备份目录的其它目录名：other。 */
    public static final String OTHER = "other";

    /**
     * Default helper that returns each message key unchanged, with arguments and culture ignored,
     * so check failures show raw keys such as "iot.msg.2005" until another helper is installed.
     */
    private static volatile MessageHelper messageHelper = new MessageHelper() {
        @Override
        public String get(final String messageKey) {
            return messageKey;
        }

        @Override
        public String getAsFormat(final String messageKey, final Object... args) {
            return messageKey;
        }

        @Override
        public String getSpec(final String messageKey, final String specCulture) {
            return messageKey;
        }

        @Override
        public String getAsFormatSpec(final String messageKey, final String specCulture, final Object... args) {
            return messageKey;
        }
    };

    /**
     * Shared service instance; the default base class throws for its execute and print calls and
     * ignores GUI tip messages.
     */
    private static volatile BaseLocalService localService = new BaseLocalService();

    /**
     * 返回消息提示处理对象。
     * @return 消息处理对象
     */
    public static MessageHelper getMessageHelper() {
        return messageHelper;
    }

    /**
     * 返回本地接口服务。
     * @return 本地接口服务对象
     */
    public static BaseLocalService getLocalService() {
        return localService;
    }

    /**
     * 解析返回整型值。
     * @param option 选项值
     * @param defaultValue 失败时默认值
     * @return 值
     */
    public static int toInt(final String option, final int defaultValue) {
        int result = defaultValue;
        try {
            // A value with a dot goes through double parsing and is truncated toward zero, so
            // "12.7" gives 12 and "-3.9" gives -3.
            if (option.indexOf(".") >= 0) {
                result = (int) toDouble(option, defaultValue);
            } else {
                // Text that is not a number, e.g. "abc", throws NumberFormatException here and the
                // default value is returned.
                result = Integer.parseInt(option);
            }
        } catch (NumberFormatException ex) {
            // 吃掉异常，返回默认值
        }
        return result;
    }

    /**
     * 解析返回浮点值。
     * @param option 选项值
     * @param defaultValue 失败时默认值
     * @return 值
     */
    public static double toDouble(final String option, final int defaultValue) {
        // The default is an int widened to double; it stays the result when parsing fails.
        double result = defaultValue;
        try {
            result = Double.parseDouble(option);
        } catch (NumberFormatException ex) {
            // 吃掉异常，返回默认值
        }
        return result;
    }

    /**
     * 获取绝对的文件名。
     * @param filefullname 文件全名
     * @return 绝对文件名
     */
    public static String getAbsoluteFileName(final String filefullname) {
        // Makes the path absolute first but still returns only the last name element.
        return new File(filefullname).getAbsoluteFile().getName();
    }

    /**
     * 获取相对的文件名。
     * @param filefullname 文件全名
     * @return 相对文件名
     */
    public static String getRelativeFileName(final String filefullname) {
        return new File(filefullname).getName();
    }

    /**
     * 获取文件所在目录的全名。
     * @param filefullname 文件全名
     * @return 目录全名
     */
    public static String getDirectoryName(final String filefullname) {
        File file = new File(filefullname);
        // A bare name such as "a.txt" has no parent, so an empty string is returned rather than
        // null.
        return file.getParentFile() != null ? file.getParentFile().getPath() : "";
    }

    /**
     * 获取文件所在目录的名字。
     * @param filefullname 文件全名
     * @return 目录名
     */
    public static String getParentDirectoryName(final String filefullname) {
        File file = new File(filefullname);
        return file.getParentFile() != null ? file.getParentFile().getName() : "";
    }

    /**
     * 获取文件的最后修改时间。
     * @param filefullname 文件全名
     * @return 最后修改时间
     */
    public static long getLastModifiedTime(final String filefullname) {
        return new File(filefullname).lastModified();
    }

    /**
     * 判断文件或目录是否存在。
     * @param filefullname 文件全名
     * @return 是与否
     */
    public static boolean fileExists(final String filefullname) {
        if (StringUtils.isNotEmpty(filefullname)) {
            return new File(filefullname).exists();
        }
        return false;
    }

    /**
     * 判断是否目录。
     * @param filefullname 文件全名
     * @return 是与否
     */
    public static boolean isDirectory(final String filefullname) {
        if (StringUtils.isNotEmpty(filefullname)) {
            return new File(filefullname).isDirectory();
        }
        return false;
    }

    /**
     * 创建目录。
     * @param filefullname 文件全名
     * @return 是与否
     */
    public static boolean mkDir(final String filefullname) {
        if (StringUtils.isNotEmpty(filefullname)) {
            // mkdirs also creates any missing parent folders; it returns false when the directory
            // already exists or cannot be made.
            return new File(filefullname).mkdirs();
        }
        return false;
    }

    /**
     * 获取文件名的扩展名。
     * @param filefullname 文件全名
     * @return 扩展名，没有扩展名时为空串
     */
    public static String getFileNameExt(final String filefullname) {
        String internalFileName = filefullname != null ? filefullname : "";
        // Uses the last dot, so "a.tar.gz" gives "gz", "README" gives "" and a null name is
        // treated as empty.
        return internalFileName.lastIndexOf(".") >= 0
                ? internalFileName.substring(internalFileName.lastIndexOf(".") + 1) : "";
    }

    /**
     * 获取文件名首部位（除扩展名外）。
     * @param filefullname 文件全名
     * @return 首部位文件名，没有扩展名时为空串
     */
    public static String getFileNameFirst(final String filefullname) {
        String internalFileName = filefullname != null ? filefullname : "";
        // Cuts at the last dot, so "report.csv" gives "report", while a name without a dot gives
        // "" and not the name itself.
        return internalFileName.lastIndexOf(".") >= 0
                ? internalFileName.substring(0, internalFileName.lastIndexOf(".")) : "";
    }

    /**
     * 删除文件。
     * @param fileName 文件名
     * @return 是与否
     */
    public static boolean deleteFile(final String fileName) {
        // An empty or null name returns false without touching the file system.
        return StringUtils.isNotEmpty(fileName) ? new File(fileName).delete() : false;
    }

    /**
     * 删除文件并检查。
     * @param filefullname 文件全名
     */
    public static void deleteFileAndCheck(final String filefullname) {
        if (!DriverUtils.deleteFile(filefullname)) {
            throw new DriverException("Failed to delete file: %s.", filefullname);
        }
    }

    /**
     * 删除文件,并备份.
     * @param filefullName 源文件
     * @param backDir 保存目录
     */
    public static void deleteFileAndBack(final String filefullName, final String backDir) {
        // The backup runs only when the backup root exists as a directory; if the copy fails,
        // backupFile throws and the source is not deleted.
        if (StringUtils.isNotBlank(backDir) && DriverUtils.isDirectory(backDir)) {
            // The dated subfolder is created on demand under the existing root.
            String newBackDir = getBackDirAddYearMothDay(backDir);
            if (!DriverUtils.fileExists(newBackDir)) {
                DriverUtils.mkDir(newBackDir);
            }
            DriverUtils.backupFile(newBackDir, filefullName);
        }
        // The source is deleted even when no backup was made, and the delete result is ignored.
        DriverUtils.deleteFile(filefullName);
    }

    /**
     * 删除文件，并备份到错误目录。
     * @param filefullName 源文件
     * @param backDir 保存目录
     */
    public static void deleteFileAndBackByError(final String filefullName, final String backDir) {
        if (StringUtils.isNotBlank(backDir) && DriverUtils.isDirectory(backDir)) {
            // Same as deleteFileAndBack except that failed files go into an extra "ng" folder
            // below the dated folder.
            String newBackDir = getBackDirAddYearMothDay(backDir) + File.separator + NG;
            if (!DriverUtils.fileExists(newBackDir)) {
                DriverUtils.mkDir(newBackDir);
            }
            DriverUtils.backupFile(newBackDir, filefullName);
        }
        DriverUtils.deleteFile(filefullName);
    }

    /**
     * 获取带日期的备份目录。
     * @param backDir 保存目录
     * @return 新的备份目录
     */
    public static String getBackDirAddYearMothDay(final String backDir) {
        Date curDate = CoreUtils.getLocalDateTime();
        // The result has the form backDir/year/MMdd, where MMdd is the month and then the day,
        // each padded to two digits.
        String year = CoreUtils.formatDate(curDate, "YYYY");
        String monthDay = CoreUtils.formatDate(curDate, "MMdd");
        return backDir + File.separator + year + File.separator + monthDay;
    }

    /**
     * 删除文件,并备份,同时删除图片文件夹。
     * @param filefullName 源文件
     * @param backDir 保存目录
     * @param deleteImgDir 要删除的图片文件夹
     */
    public static void deleteFileAndBack(final String filefullName, final String backDir,
            final String deleteImgDir) {
        // The image folder is removed after the file step; deleteDirectory deletes it with all its
        // contents, not backed up.
        deleteFileAndBack(filefullName, backDir);
        // 删除目录
        if (StringUtils.isNotEmpty(deleteImgDir) && DriverUtils.isDirectory(deleteImgDir)) {
            DriverUtils.deleteDirectory(deleteImgDir);
        }
    }

    /**
     * 删除文件和图片文件,并备份.
     * @param filefullName 源文件
     * @param backDir 保存目录
     * @param deleteImgDir 要删除的图片文件夹
     */
    public static void deleteFileAndImgBack(final String filefullName, final String backDir,
            final String deleteImgDir) {
        deleteFileAndBack(filefullName, backDir);
        // 将图片目录移动到备份目录
        if (StringUtils.isNotEmpty(deleteImgDir) && DriverUtils.isDirectory(deleteImgDir)) {
            File sorceFiles = new File(deleteImgDir);
            // The image folder goes to backDir/year/MMdd/other/<folder name>, keeping its own
            // name.
            String imgBackDir = getBackDirAddYearMothDay(backDir) + File.separator + OTHER + File.separator
                    + sorceFiles.getName();
            // The target is created first because moveDirectory does nothing and returns false
            // unless the target already exists as a directory.
            if (!DriverUtils.fileExists(imgBackDir)) {
                DriverUtils.mkDir(imgBackDir);
            }
            DriverUtils.moveDirectory(deleteImgDir, imgBackDir);
        }
    }

    /**
     * 删除文件和图片文件,并备份到错误目录.
     * @param filefullName 源文件
     * @param backDir 保存目录
     * @param deleteImgDir 要删除的图片文件夹
     */
    public static void deleteFileAndImgBackByError(final String filefullName, final String backDir,
            final String deleteImgDir) {
        deleteFileAndBackByError(filefullName, backDir);
        // 将图片目录移动到备份目录
        if (StringUtils.isNotEmpty(deleteImgDir) && DriverUtils.isDirectory(deleteImgDir)) {
            File sorceFiles = new File(deleteImgDir);
            // The images go to the dated "other" folder, not under "ng", even though the file
            // itself went to the error folder.
            String imgBackDir = getBackDirAddYearMothDay(backDir) + File.separator + OTHER + File.separator
                    + sorceFiles.getName();
            if (!DriverUtils.fileExists(imgBackDir)) {
                DriverUtils.mkDir(imgBackDir);
            }
            DriverUtils.moveDirectory(deleteImgDir, imgBackDir);
        }
    }

    /**
     * 移动目录（源目录、新目录）。
     * @param sourceFolder 源目录
     * @param destFolder 新目录
     * @return 是与否
     */
    public static boolean moveDirectory(final String sourceFolder, final String destFolder) {
        // Returns false without doing anything unless both source and target are non-blank and
        // exist as directories.
        boolean isMov = StringUtils.isNotBlank(sourceFolder) && DriverUtils.isDirectory(sourceFolder)
                && StringUtils.isNotBlank(destFolder) && DriverUtils.isDirectory(destFolder);
        if (isMov) {
            try {
                File sourceFiles = new File(sourceFolder);
                File[] files = sourceFiles.listFiles();
                if (files != null) {
                    for (File file : files) {
                        // Each entry is copied flat into the target under its own name and then
                        // deleted from the source.
                        DriverUtils.backupFile(destFolder, file.getPath());
                        DriverUtils.deleteFile(file.getPath());
                    }
                    // Removing the source folder succeeds only once it is empty; the result is
                    // ignored and true is still returned.
                    DriverUtils.deleteFile(sourceFolder);
                }
                return true;
            } catch (Exception ex) {
                // Copy failures stop the move part way; entries already moved stay moved.
                throw new DriverException(ex.getMessage(), ex);
            }
        }
        return false;
    }

    /**
     * 目录选择器。
     * @param defaultValue 默认值
     * @return 选择的目录
     */
    public static String chooserDirectory(final String defaultValue) {
        return chooserDirectory(defaultValue, null);
    }

    /**
     * 目录选择器。
     * @param defaultValue 默认值
     * @param ff 过滤器
     * @return 选择的目录
     */
    public static String chooserDirectory(final String defaultValue, final FileFilter ff) {
        // Cancelling the dialog returns the default value unchanged.
        String result = defaultValue;
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(ff);
        chooser.setCurrentDirectory(new File(result)); // 设置默认显示的文件夹为当前文件夹
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY); // 设置选择显示类型
        // The dialog is modal with no parent window, so the calling thread waits until the user
        // closes it.
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) { // 如果按下的是确定按钮
            result = chooser.getSelectedFile().getAbsolutePath();
        }
        return result;
    }

    /**
     * 文件选择器。
     * @param defaultValue 默认值
     * @return 选择的文件
     */
    public static String chooserFileName(final String defaultValue) {
        return chooserFileName(defaultValue, null);
    }

    /**
     * 文件选择器。
     * @param defaultValue 默认值
     * @param ff 过滤器
     * @return 选择的文件
     */
    public static String chooserFileName(final String defaultValue, final FileFilter ff) {
        String result = defaultValue;
        JFileChooser chooser = new JFileChooser();
        // A null filter leaves the chooser showing all files.
        chooser.setFileFilter(ff);
        chooser.setSelectedFile(new File(result)); // 设置默认选中的文件
        chooser.setFileSelectionMode(JFileChooser.FILES_ONLY); // 设置选择显示类型
        if (chooser.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) { // 如果按下的是确定按钮
            result = chooser.getSelectedFile().getAbsolutePath();
        }
        return result;
    }

    /**
     * 取得此目录下的所有目录，每个目录带分隔符。
     * @param directory 目录
     * @return 目录列表
     */
    public static StringList getDirectorys(final String directory) {
        // The given directory joined with the separator; each subdirectory found is returned with
        // a trailing separator, e.g. "/data" with a child "a" gives "/data/a/".
        String reelDir = directory + File.separator;
        StringList fList = new StringList();

        File file = new File(directory);
        String[] files = file.list();
        // list() returns null when the path is missing or is not a directory, which then gives an
        // empty list.
        if (files == null) {
            files = new String[0];
        }
        for (String fileName : files) {
            if (DriverUtils.isDirectory(reelDir + fileName)) {
                fList.add(reelDir + fileName + File.separator);
            }
        }
        return fList;
    }

    /**
     * 日期字符转日期类型。
     * <p>可以是yyyy-MM-dd或yyyy/MM/dd的标准型。
     * @param strDate 日期字符串
     * @return 日期对象
     */
    public static Date parserString2Date(final String strDate) {
        String formatStr;
        int index = strDate.indexOf("-");
        // A dash anywhere selects the dashed pattern; otherwise the slash pattern is used, and
        // both require the time part.
        if (index >= 0) {
            formatStr = DATE_FMT;
        } else {
            formatStr = "yyyy/MM/dd HH:mm:ss";
        }
        return parserString2Date(strDate, formatStr);
    }

    /**
     * 日期字符转日期类型，可以指定格式
     * @param strDate 日期字符串
     * @param formatStr 格式
     * @return 日期对象
     */
    public static Date parserString2Date(final String strDate, final String formatStr) {
        // A blank string gives null instead of an exception.
        if (StringUtils.isEmpty(strDate.trim())) {
            return null;
        }

        // Double quotes are removed and commas become spaces, so a quoted value with a comma
        // between date and time fits the single space in the pattern.
        String temps = strDate.replaceAll("\"", "").replaceAll(",", " ").trim();

        // A new formatter on each call, since SimpleDateFormat holds state and must not be shared
        // between threads.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatStr);
        try {
            return simpleDateFormat.parse(temps);
        } catch (ParseException ex) {
            // Text that does not fit the pattern is rethrown as a DriverException.
            throw new DriverException(ex.getMessage(), ex);
        }
    }

    /**
     * 将yyyy-MM-dd HH:mm:ss或yyyy/MM/dd HH:mm:ss的时间字符转换为时间戳类型。
     * @param strTime 时间对象
     * @return 时间戳
     */
    public static long parserString2Time(final String strTime) {
        String formatStr;
        int index = strTime.indexOf("-");
        if (index >= 0) {
            formatStr = DATE_FMT;
        } else {
            formatStr = "yyyy/MM/dd HH:mm:ss";
        }
        return parserString2Time(strTime, formatStr);
    }

    /**
     * 将字符串时间转换为时间类型。
     * @param strTime 时间字符串
     * @param formatStr 格式
     * @return 时间戳
     */
    public static long parserString2Time(final String strTime, final String formatStr) {
        if (StringUtils.isEmpty(strTime.trim())) {
            // -1 marks a blank input; parserTime2String turns -1 back into an empty string, so the
            // two methods round-trip blanks.
            return -1;
        }

        String temps = strTime.replaceAll("\"", "").replaceAll(",", " ").trim();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatStr);
        try {
            // The timestamp is in milliseconds since the epoch, read in the default time zone.
            return simpleDateFormat.parse(temps).getTime();
        } catch (ParseException ex) {
            throw new DriverException(ex.getMessage(), ex);
        }
    }

    /**
     * 将时间戳转换为yyyy-MM-dd HH:mm:ss的时间字符串类型。
     * @param time 时间戳
     * @return 时间值
     */
    public static String parserTime2String(final long time) {
        return parserTime2String(time, "");
    }

    /**
     * 将时间戳转换为指定格式的时间字符串，格式为空时使用yyyy-MM-dd HH:mm:ss。
     * @param time 时间戳
     * @param format 时间格式
     * @return 时间值
     */
    public static String parserTime2String(final long time, final String format) {
        // -1 is the blank marker from parserString2Time and gives an empty string.
        if (time == -1) {
            return "";
        }

        // A null or empty format falls back to DATE_FMT.
        String formatStr = StringUtils.isNotEmpty(format) ? format : DATE_FMT;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatStr);
        try {
            return simpleDateFormat.format(new Date(time));
        } catch (Exception ex) {
            throw new DriverException(ex.getMessage(), ex);
        }
    }

    /**
     * 将日期对象转换为yyyy-MM-dd HH:mm:ss的时间字符串。
     * @param date 日期对象
     * @return 时间值
     */
    public static String parserDate2String(final Date date) {
        return parserDate2String(date, "");
    }

    /**
     * 将日期对象转换为格式的时间字符串。
     * @param date 日期对象
     * @param format 格式
     * @return 格式化后的字符串
     */
    public static String parserDate2String(final Date date, final String format) {
        // A null date gives an empty string rather than an exception.
        if (date == null) {
            return "";
        }

        String formatStr = StringUtils.isNotEmpty(format) ? format : DATE_FMT;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(formatStr);
        try {
            return simpleDateFormat.format(date);
        } catch (Exception ex) {
            throw new DriverException(ex.getMessage(), ex);
        }
    }

    /**
     * 时间格式hh:mm:ss：01:02:03；需要转换为总的秒。
     * @param strTime 时间字符串
     * @return 秒数
     */
    public static int timeStrToSec(final String strTime) {
        int retValue = 0;
        String[] strArr = strTime.trim().split(":");
        // Only three colon-separated parts are used, so "01:02:03" gives 1*3600 + 2*60 + 3 = 3723;
        // any other shape gives 0, and a part that does not parse counts as 0.
        if (strArr.length == 3) {
            retValue = DriverUtils.toInt(strArr[0].trim(), 0) * 60 * 60
                    + DriverUtils.toInt(strArr[1].trim(), 0) * 60
                    + DriverUtils.toInt(strArr[2].trim(), 0);
        }
        return retValue;
    }

    /**
     * 备份文件到指定目录（没有子目录）。
     * @param bakDir 备份目录
     * @param sourcefile 源文件
     */
    public static void backupFile(final String bakDir, final String sourcefile) {
        // 获得备份信息
        File sFile = new File(sourcefile);
        // A blank backup directory makes the call a no-op.
        if (StringUtils.isNotBlank(bakDir)) {
            if (!DriverUtils.fileExists(bakDir)) {
                DriverUtils.mkDir(bakDir);
            }
            // The copy lands directly in the backup directory under the source's own name, without
            // the source's subfolders.
            File destFile = new File(bakDir + File.separator + sFile.getName());

            try {
                // An earlier backup with the same name is overwritten.
                Files.copy(sFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException ex) {
                throw new DriverException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * 生成文件MD5。
     * @param filefullname 文件全名
     * @return MD5
     */
    public static String generateFileMd5(final String filefullname) {
        try {
            try (FileInputStream inputStream = new FileInputStream(filefullname)) {
                // 16 KB read buffer; the loop feeds every chunk read into the digest until the
                // stream ends.
                byte[] buffer = new byte[8192 * 2];
                MessageDigest complete = MessageDigest.getInstance("MD5");
                int numRead = -1;
                do {
                    numRead = inputStream.read(buffer);
                    if (numRead > 0) {
                        complete.update(buffer, 0, numRead);
                    }
                } while (numRead != -1);
                byte[] md5Bytes = complete.digest();
                StringBuilder sBuilder = new StringBuilder();
                for (int i = 0; i < md5Bytes.length; i++) {
                    // Adding 0x100 makes the hex text three digits so that substring(1) keeps
                    // exactly two, e.g. byte 0x0A gives 266, "10a" and then "0a"; the result is 32
                    // lower-case hex characters.
                    sBuilder.append(Integer.toString((md5Bytes[i] & 0xff) + 0x100, 16).substring(1));
                }
                return sBuilder.toString();
            }
        } catch (Exception ex) {
            // A missing file, a read error or an unavailable algorithm is rethrown as a
            // DriverException.
            throw new DriverException(ex.getMessage(), ex);
        }
    }

    /**
     * 连接两个数组。
     * @param firstArray 第一个数组
     * @param secondArray 第二个数组
     * @return 字节数组
     */
    public static byte[] concatBytes(final byte[] firstArray, final byte[] secondArray) {
        // Either input being null gives null, not the other array.
        if (firstArray == null || secondArray == null) {
            return null;
        }
        byte[] bytes = new byte[firstArray.length + secondArray.length];
        System.arraycopy(firstArray, 0, bytes, 0, firstArray.length);
        // The second array starts right after the first, e.g. lengths 2 and 3 give 5 bytes with
        // the second array at index 2.
        System.arraycopy(secondArray, 0, bytes, firstArray.length, secondArray.length);
        return bytes;
    }

    /**
     * 强制删除目录（含下级目录）
     * @param filePath 文件全路径
     * @return 是与否
     */
    public static boolean deleteDirectory(final String filePath) {
        File directFile = new File(filePath);

        // listFiles returns null for a plain file or a missing path, so the recursion stops there
        // and the entry is deleted directly.
        File[] fileList = directFile.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                deleteDirectory(file.getAbsolutePath());
            }
        }

        // Children are removed depth first so that this folder is empty when it is deleted; only
        // this last result is returned.
        return directFile.delete();
    }

    /**
     * 获取唯一的设备代码。
     * @param orgCode 机构代码
     * @param iotDevCode 设备代码
     * @return 唯一的设备代码
     */
    public static String getUniqueDevCode(final String orgCode, final String iotDevCode) {
        // Null parts count as empty, so "A1" and "D7" give "A1D7" and a null device code gives
        // just the org code.
        return (orgCode != null ? orgCode : "") + (iotDevCode != null ? iotDevCode : "");
    }

    /**
     * 获取采集点代码。
     * @param uniqueDevCode 设备代码
     * @param collSeq 采集序号
     * @return  复合的采集点代码
     */
    public static String getCollectPointCode(final String uniqueDevCode, final int collSeq) {
        // E.g. "A1D7" with sequence 3 gives "A1D7-3".
        return uniqueDevCode + "-" + Integer.toString(collSeq);
    }

    /**
     * 获取标准的UUID值。
     * @return 标准的UUID值
     */
    public static synchronized String getId() {
        // Gives 32 lower-case hex characters, the random UUID without its dashes.
        return UUID.randomUUID().toString().toLowerCase().replaceAll("-", "");
    }

    /**
     * 检查配置间隔的数值。
     * <p>取值范围为50-2147483647；未填写值或取值超出范围，请提示修改后再执行操作。
     * @param intervalVal 间隔值
     */
    public static void checkIntervalValue(final String intervalVal) {
        // Allows at most 10 characters of text and a value from 50 up to the int maximum, e.g.
        // "30" passes the length and integer checks but fails the range check.
        DriverUtils.checkIntValue(intervalVal, DriverUtils.getMessageHelper().get("common.driver.interval"), 50, 2147483647, 10);
    }

    /**
     * 检查配置间隔的数值。
     * <p>取值范围为50-2147483647；未填写值或取值超出范围，请提示修改后再执行操作。
     * @param intervalVal 间隔值
     */
    public static void checkIntervalValue(final int intervalVal) {
        DriverUtils.checkIntValue(intervalVal, DriverUtils.getMessageHelper().get("common.driver.interval"), 50, 2147483647);
    }

    /**
     * 检查文件目录的数值。
     * <p>128个字符内，必须存在；未填写值或取值超出范围，请提示修改后再执行操作。
     * @param dirVal 目录值
     */
    public static void checkFileDirValue(final String dirVal) {
        // The directory text may have at most 128 characters, is required, and must name an
        // existing directory.
        DriverUtils.checkDirValue(dirVal, DriverUtils.getMessageHelper().get("common.driver.filedir"), 128, true, true);
    }

    /**
     * 检查目录的参数值。
     * @param dirVal 目录值
     * @param prefixMsg 前置提示消息
     * @param maxLen 最大长度
     * @param valueIsRequired 值是否必须存在
     * @param fileDirsExists 目录是否存在
     */
    public static void checkDirValue(final String dirVal, String prefixMsg, final int maxLen,
            final boolean valueIsRequired, final boolean fileDirsExists) {
        // 检查字符串是否存在，长度是否越界
        DriverUtils.checkStrValue(dirVal, prefixMsg, maxLen, valueIsRequired);

        // 检查目录文件是否存在
        if (fileDirsExists && StringUtils.isNotEmpty(dirVal) && !DriverUtils.isDirectory(dirVal)) {
            // The existence check is skipped for an empty value, so an optional empty directory
            // passes.
            throw new DriverException(DriverUtils.getMessageHelper().getAsFormat("common.driver.dir.notexists", dirVal));
        }
    }

    /**
     * 检查整型类型值。
     * @param intVal 接口值
     * @param prefixMsg 前置提示消息
     * @param minVal 最小值
     * @param maxVal 最大值
     * @param maxLen 最大长度
     */
    public static void checkIntValue(final String intVal, final String prefixMsg, final long minVal, final long maxVal,
            int maxLen) {
        if (StringUtils.isEmpty(intVal)) {
            throw new DriverException(DriverUtils.getMessageHelper().getAsFormat("common.column.value.is.empty", prefixMsg));
        }
        // A non-positive maximum length falls back to 9 characters.
        int maxLength = maxLen > 0 ? maxLen : 9;
        if (intVal.length() > maxLength) {
            throw new DriverException(DriverUtils.getMessageHelper().getAsFormat("iot.msg.2005", prefixMsg, intVal, maxLength));
        }
        // The text must pass the integer test before parseInt is called for the range check.
        if (!CoreUtils.isInteger(intVal)) {
            throw new DriverException(DriverUtils.getMessageHelper().getAsFormat("iot.msg.2006", prefixMsg, intVal));
        }
        // 检查范围
        DriverUtils.checkIntValue(Integer.parseInt(intVal), prefixMsg, minVal, maxVal);
    }

    /**
     * 检查整型类型的值。
     * @param intVal 接口值
     * @param prefixMsg 前置提示消息
     * @param minVal 最小值
     * @param maxVal 最大值
     */
    public static void checkIntValue(final int intVal, final String prefixMsg, final long minVal, final long maxVal) {
        // 检查范围
        boolean v = minVal != 0 && maxVal != 0 && (intVal < minVal || intVal > maxVal);
        if (v) {
            throw new DriverException(DriverUtils.getMessageHelper().getAsFormat("common.parameter.value.range.error",
                    prefixMsg, intVal, minVal, maxVal));
        }
    }

    /**
     * 检查字符串文本的值。
     * @param strVal 接口值
     * @param prefixMsg 前置提示消息
     * @param maxLen 最大长度
     * @param valueIsRequired 值是否必须存在
     */
    public static void checkStrValue(final String strVal, String prefixMsg, final int maxLen,
            final boolean valueIsRequired) {
        // An empty value passes when it is optional; the length check below then skips it too.
        if (StringUtils.isEmpty(strVal) && valueIsRequired) {
            throw new DriverException(DriverUtils.getMessageHelper().getAsFormat("common.column.value.is.empty", prefixMsg));
        }
        // A non-positive maximum length falls back to 128 characters.
        int maxLength = maxLen > 0 ? maxLen : 128;
        if (StringUtils.isNotEmpty(strVal) && strVal.length() > maxLength) {
            throw new DriverException(DriverUtils.getMessageHelper().getAsFormat("iot.msg.2005", prefixMsg, strVal, maxLength));
        }
    }

    /**
     * 获取配置类的参数map，包括说明、类型、预置选项等。
     * @param configType 配置类类型
     * @return 行数据集
     */
    @SuppressWarnings("PMD.NPathComplexity")
    public static DataRow getConfigDesc(final Class<?> configType) {
        // A case-sensitive row keeps field names exactly as declared.
        DataRow configRow = new CaseSensitiveDataRowImpl();
        // A class without DriverConfig yields an empty row.
        if (configType.isAnnotationPresent(DriverConfig.class)) {
            Field[] fields = configType.getDeclaredFields();
            // Only fields declared directly on the class are read, not inherited ones.
            for (Field field : fields) {
                // 只处理非静态属性字段
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                String fieldCode = field.getName();
                DataRow elementRow = new CaseSensitiveDataRowImpl();
                // Each field gets its own nested row, keyed by the field name.
                configRow.setObject(fieldCode, elementRow);
                Annotation[] annotations = field.getAnnotations();
                for (Annotation annotation : annotations) {
                    DriverUtils.setAnnotationProperty(elementRow, annotation);
                }
                // Fields that carry none of the known control annotations leave an empty row and
                // are dropped, so the result lists only configurable fields.
                if (elementRow.isEmpty()) {
                    configRow.remove(fieldCode);
                }
            }
        }
        return configRow;
    }

    private static void setAnnotationProperty(final DataRow elementRow, final Annotation annotation) {
        // Only these eight control annotations are described; any other annotation on the field is
        // ignored.
        boolean ok = annotation instanceof BoolControl || annotation instanceof ComboBoxControl
                || annotation instanceof DirectoryControl || annotation instanceof IntegerControl
                || annotation instanceof IntervalControl || annotation instanceof LongControl
                || annotation instanceof PasswordControl || annotation instanceof TextControl;

        if (ok) {
            try {
                // The control kind is stored as the annotation's simple name, e.g. "TextControl",
                // under the "_control_type_" key.
                elementRow.setString("_control_type_", annotation.annotationType().getSimpleName());
                Method[] methods = annotation.annotationType().getDeclaredMethods();
                for (Method method : methods) {
                    String methodName = method.getName();
                    // Each annotation attribute is read by calling its method and stored under the
                    // attribute name; a second control annotation on the same field overwrites
                    // keys with the same names.
                    elementRow.setObject(methodName, method.invoke(annotation));
                }
            } catch (Exception ex) {
                // Reflection failures are wrapped in a SystemException.
                throw new SystemException(ex.getMessage(), ex);
            }
        }
    }

    /**
     * 设置消息提示帮助接口。
     * @param messageHelper 消息提示帮助接口
     */
    private static void setMessageHelper(final MessageHelper messageHelper) {
        // Writes the shared volatile field, so later calls from any thread use the new helper.
        DriverUtils.messageHelper = messageHelper;
    }

    /**
     * 设置附加的服务对象。
     * @param localService 本地接口服务对象
     */
    private static void setLocalService(final BaseLocalService localService) {
        // Replaces the shared service returned by getLocalService for all callers.
        DriverUtils.localService = localService;
    }
}
