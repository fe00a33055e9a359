/*
 * Writes export rows into an xls workbook through POI. createEntry builds one PoiExportEntry per
 * file. Each writeDataTable call adds the title row on first use and then data rows until the
 * entry reaches its capacity. close writes the workbook once to the file named by file_name. The
 * xlsx handler shares the nested entry and only passes a different workbook and capacity.
 */
package com.renvevex.ims.fa.web.export.handlers;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.export.util.AbstractExportEntry;
import com.renvevex.ims.fa.web.export.util.AbstractExportHandler;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;

/**
 * Microsoft Office Excel 2000-2003 导出处理器（*.xls，POI HSSF）<br/>
 * 首行为栏位名称，一个工作表最多 65536 行，超出时另起一个文件
 */
public class Excel2000PoiExportHandler extends AbstractExportHandler {

    public static final String FORMAT = "xls";

    @Override
    public AbstractExportEntry createEntry(final DataRow exportParams) {
        // 65536 rows per sheet, one of them the title row.
        return new PoiExportEntry(exportParams, new HSSFWorkbook(), 65535);
    }

    @Override
    public String getFormat() {
        return FORMAT;
    }

    /**
     * Fills one sheet of the workbook and writes the workbook to the file named by file_name on
     * close. Numbers go into numeric cells, everything else as text.
     */
    protected static class PoiExportEntry extends AbstractExportEntry {
        /**
         * Set to null by the first close, which is how later closes know the file is already
         * written.
         */
        private Workbook workbook;
        /**
         * Null until the first writeDataTable; close uses this to decide whether an empty sheet
         * must be added.
         */
        private Sheet sheet = null;

        protected PoiExportEntry(final DataRow exportParams, final Workbook workbook, final int capacity) {
            super(exportParams);
            this.workbook = workbook;
            setName(exportParams.getString("file_name"));
            setCapacity(capacity);
        }

        /**
         * Writes from fromIndex on and stops at the end of the table or when isFull reports the
         * entry full. It returns how many rows it wrote, so a caller can resume at fromIndex plus
         * that count.
         */
        @Override
        public int writeDataTable(final DataTable exportTable, final int fromIndex) throws IOException {
            // The sheet and its title row are made on the first call, even for an empty table.
            if (this.sheet == null) {
                this.sheet = this.workbook.createSheet();
                setAvailableColumns(exportTable);
                Row row = this.sheet.createRow(0);
                int columnIndex = 0;
                for (String columnCode : getAvailableColumns().keySet()) {
                    row.createCell(columnIndex++).setCellValue(getColumnName(exportTable, columnCode));
                }
            }

            int count = 0;
            for (int index = fromIndex; index < exportTable.size() && !isFull(); index++) {
                DataRow dataRow = exportTable.get(index);
                // Row 0 holds the titles, so the data row at position p goes to sheet row p + 1;
                // the first data row lands on row 1.
                Row row = this.sheet.createRow(getPosition() + 1);
                int columnIndex = 0;
                for (String columnCode : getAvailableColumns().keySet()) {
                    Object value = getValue(dataRow, columnCode);
                    Cell cell = row.createCell(columnIndex++);
                    if (value instanceof Number) {
                        // The cell keeps a double, so a number of any type, BigDecimal included,
                        // passes through doubleValue.
                        cell.setCellValue(((Number) value).doubleValue());
                    } else {
                        cell.setCellValue(value != null ? value.toString() : "");
                    }
                }
                setPosition(getPosition() + 1);
                count++;
            }
            return count;
        }

        @Override
        public void close() throws IOException {
            // Only the first close writes the file; later calls do nothing.
            if (this.workbook != null) {
                Workbook w = this.workbook;
                // Cleared before writing, so a second close does nothing even when this write
                // fails.
                this.workbook = null;
                try (OutputStream stream = new FileOutputStream(getName())) {
                    if (this.sheet == null) {
                        // A workbook that never got a writeDataTable call still gets one sheet
                        // before it is written.
                        w.createSheet();
                    }
                    w.write(stream);
                } finally {
                    try {
                        w.close();
                    } finally {
                        // SXSSFWorkbook keeps rows in temporary files. dispose deletes them after
                        // close, and the nested finally runs it even when close throws.
                        if (w instanceof SXSSFWorkbook) {
                            ((SXSSFWorkbook) w).dispose();
                        }
                    }
                }
            }
        }
    }
}
