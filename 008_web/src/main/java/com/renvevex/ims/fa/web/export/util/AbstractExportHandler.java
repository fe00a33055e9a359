/*
 * Factory contract pairing a format string with a method that builds an AbstractExportEntry from
 * export parameters.
 */
package com.renvevex.ims.fa.web.export.util;

import com.renvevex.ims.fa.core.dao.util.DataRow;

/**
 * 导出处理器基类
 */
public abstract class AbstractExportHandler {
    /**
     * 创建导出入口
     *
     * @param exportParams 导出参数
     * @return 返回入口
     */
    public abstract AbstractExportEntry createEntry(DataRow exportParams);

    public abstract String getFormat();
}
