/*
 * A Swing file-chooser filter that shows every directory and only files whose extension equals one
 * configured extension, with case ignored by default.
 */
package com.renvevex.ims.fa.core.iot.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.apache.commons.lang3.StringUtils;

/**
 * 通用文件过滤器。
 *
 */
public class CommonFileFilter extends FileFilter {
    private String extName = "";
    private String description = "";
    private boolean ignoreCase = true;

    /**
     * 标准构造函数。
     * @param extName 文件扩展名
     * @param description 描述内容
     */
    public CommonFileFilter(final String extName, final String description) {
        this.extName = extName;
        this.description = description;
    }

    /**
     * 标准构造函数。
     * @param extName 文件扩展名
     * @param description 描述内容
     * @param ignoreCase 忽略大小写
     */
    public CommonFileFilter(final String extName, final String description, final boolean ignoreCase) {
        this(extName, description);
        this.ignoreCase = ignoreCase;
    }

    private boolean isMatch(final String extName2) {
        // StringUtils comparisons are null-safe, so a null configured extension matches nothing.
        return ignoreCase ? StringUtils.equalsIgnoreCase(extName, extName2) : StringUtils.equals(extName, extName2);
    }

    @Override
    public boolean accept(final File selectedFile) {
        String tmpExtName = DriverUtils.getFileNameExt(selectedFile.getName());
        // Directories always pass so the user can still browse into folders; for files, "Data.CSV"
        // passes a "csv" filter while case is ignored, and a name with no dot or a trailing dot
        // gives a blank extension and is rejected.
        return selectedFile.isDirectory() || (!StringUtils.isBlank(tmpExtName) && this.isMatch(tmpExtName));
    }

    @Override
    public String getDescription() {
        return description;
    }
}
