/*
 * A java.io name filter that accepts a file name when its text after the last dot equals any of
 * the configured extensions, ignoring case by default; the directory argument plays no part.
 */
package com.renvevex.ims.fa.core.iot.util;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 通用文件过滤器。
 */
public class CommonFilenameFilter implements FilenameFilter {

    private String[] extArrays = new String[0];
    private boolean ignoreCase = true;

    /**
     * 标准构造函数。
     * @param ext 文件扩展名
     */
    public CommonFilenameFilter(final String[] ext) {
        // A null or empty array keeps the empty default, so the filter then accepts no name at
        // all.
        if (ArrayUtils.isNotEmpty(ext)) {
            this.extArrays = ext;
        }
    }

    /**
     * 标准构造函数。
     * @param ext 文件扩展名
     * @param ignoreCase 忽略大小写
     */
    public CommonFilenameFilter(final String[] ext, final boolean ignoreCase) {
        this(ext);
        this.ignoreCase = ignoreCase;
    }

    @Override
    public boolean accept(final File dir, final String fileName) {
        boolean result = false;
        String tmpExtName = DriverUtils.getFileNameExt(fileName);
        if (StringUtils.isNotEmpty(tmpExtName)) {
            // A name without an extension is rejected before any comparison, e.g. "README" or
            // "log.".
            result = isMatch(tmpExtName);
        }
        return result;
    }

    private boolean isMatch(final String fileExtName) {
        boolean result = false;
        // Stops at the first match; with ext {"txt","csv"} and case ignored, "A.CSV" matches on
        // the second entry.
        for (String tmpExtName : extArrays) {
            boolean isEquals = ignoreCase ? StringUtils.equalsIgnoreCase(fileExtName, tmpExtName)
                    : StringUtils.equals(fileExtName, tmpExtName);
            if (isEquals) {
                result = true;
                break;
            }
        }
        return result;
    }
}
