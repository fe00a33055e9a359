/*
 * Produces comma-separated files by reusing the text export entry with a comma separator and
 * quoting switched on; all other writing follows the text handler.
 */
package com.renvevex.ims.fa.web.export.handlers;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.export.util.AbstractExportEntry;

/**
 * CSV 导出处理器（*.csv）<br/>
 * 栏位以逗号分隔，含逗号、引号或换行的栏位加双引号
 */
public class CsvExportHandler extends TextExportHandler {

    public static final String FORMAT = "csv";

    @Override
    public AbstractExportEntry createEntry(final DataRow exportParams) {
        return new TextExportEntry(exportParams, ',', true);
    }

    @Override
    public String getFormat() {
        return FORMAT;
    }
}
