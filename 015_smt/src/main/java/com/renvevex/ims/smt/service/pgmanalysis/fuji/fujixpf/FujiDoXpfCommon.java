/*
 * Creates and removes scratch directories for Fuji XPF processing. createXmlTmpDir makes a
 * timestamped folder under the JVM temp directory and returns its path, and deleteTmpFiles later
 * removes such a folder with all its contents.
 */
package com.renvevex.ims.smt.service.pgmanalysis.fuji.fujixpf;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.apache.tomcat.util.http.fileupload.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FujiDoXpfCommon {

    private static Logger logger = LoggerFactory.getLogger(FujiDoXpfCommon.class);
    public static final String TMP_FILE_PREFIX = "FUJI_TMP_";

    public static String createXmlTmpDir() {
        final String tmpDir = getTmpDir();
        final Date dateTime = new Date();
        // The name is the prefix plus a 17-digit stamp running from year down to milliseconds, so
        // two calls in the same millisecond resolve to the same directory.
        final String dirName = FujiDoXpfCommon.TMP_FILE_PREFIX + DateFormatUtils.format(dateTime, "yyyyMMddHHmmssSSS");
        final File file = new File(tmpDir + File.separator + dirName);
        // An existing directory is reused as is, and mkdirs also creates any missing parent
        // directories.
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
        final String path = file.getPath();
        if (logger.isDebugEnabled()) {
            logger.debug("xmlTmpDir:[{}]", path);
        }
        return path;
    }

    /**
     * 获取系统临时目录
     */
    public static String getTmpDir() {
        final String tmpDir = System.getProperty("java.io.tmpdir");
        if (logger.isDebugEnabled()) {
            logger.debug("tmpDir:[{}]", tmpDir);
        }
        return tmpDir;
    }

    /**
     * 删除临时目录;
     */
    public static void deleteTmpFiles(final String tmpFileDirectoryPath) {
        final File tmpDirectory = new File(tmpFileDirectoryPath);

        // Anything that is not an existing directory is left alone, and a failed recursive delete
        // is only logged, so callers see no exception from here.
        if (tmpDirectory.exists() && tmpDirectory.isDirectory()) {
            // 删除临时文件
            try {
                FileUtils.forceDelete(tmpDirectory);
            } catch (final Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
}
