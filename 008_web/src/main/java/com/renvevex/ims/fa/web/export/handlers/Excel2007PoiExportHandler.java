/*
 * Reuses the xls entry unchanged but hands it a streaming SXSSFWorkbook and a larger per-file
 * capacity; the inherited close disposes of the workbook's temporary files after writing.
 */
package com.renvevex.ims.fa.web.export.handlers;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.export.util.AbstractExportEntry;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Microsoft Office Excel 2007 导出处理器（*.xlsx，POI XSSF）<br/>
 * 首行为栏位名称，一个工作表最多 1048576 行，超出时另起一个文件
 */
public class Excel2007PoiExportHandler extends Excel2000PoiExportHandler {

    /**
     * This FORMAT hides the parent's constant, so getFormat must be overridden too; otherwise the
     * inherited one would report xls.
     */
    public static final String FORMAT = "xlsx";

    @Override
    public AbstractExportEntry createEntry(final DataRow exportParams) {
        // The streaming XSSF workbook keeps only a window of rows in memory. 1048576 rows per
        // sheet, one of them the title row.
        return new PoiExportEntry(exportParams, new SXSSFWorkbook(), 1048575);
    }

    @Override
    public String getFormat() {
        return FORMAT;
    }
}
