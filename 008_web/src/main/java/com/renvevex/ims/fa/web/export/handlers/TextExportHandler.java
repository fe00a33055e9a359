/*
 * Writes export rows as delimited text lines. createEntry gives each file a TextExportEntry whose
 * separator and quote flag decide the layout: this handler uses tab without quoting, and the CSV
 * handler reuses the entry with a comma and quoting. Each writeDataTable call appends rows, and
 * the first call also opens the file and writes the title line. close flushes and closes the
 * writer.
 */
package com.renvevex.ims.fa.web.export.handlers;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.web.export.util.AbstractExportEntry;
import com.renvevex.ims.fa.web.export.util.AbstractExportHandler;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * 文本文件导出处理器（*.txt）<br/>
 * 一行一条记录，栏位之间以 Tab 分隔，首行为栏位名称
 */
public class TextExportHandler extends AbstractExportHandler {

    public static final String FORMAT = "txt";

    @Override
    public AbstractExportEntry createEntry(final DataRow exportParams) {
        return new TextExportEntry(exportParams, '\t', false);
    }

    @Override
    public String getFormat() {
        return FORMAT;
    }

    /**
     * Writes one line per row into the file named by file_name, in the charset named by charset.
     * A text file has no row limit.
     */
    protected static class TextExportEntry extends AbstractExportEntry {
        private final char separator;
        private final boolean quote;
        /**
         * Null before the first writeDataTable and again after close.
         */
        private Writer writer = null;

        protected TextExportEntry(final DataRow exportParams, final char separator, final boolean quote) {
            super(exportParams);
            this.separator = separator;
            this.quote = quote;
            setName(exportParams.getString("file_name"));
            setCapacity(Integer.MAX_VALUE);
        }

        @Override
        public int writeDataTable(final DataTable exportTable, final int fromIndex) throws IOException {
            // The file and its title line are written on the first call, even for an empty table.
            if (this.writer == null) {
                // The file is opened in the charset named by the charset parameter; every line,
                // the title line included, ends in CRLF.
                this.writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getName()), getExportParams().getString("charset")));
                setAvailableColumns(exportTable);
                int columnIndex = 0;
                for (String columnCode : getAvailableColumns().keySet()) {
                    writeField(columnIndex++, getColumnName(exportTable, columnCode));
                }
                this.writer.write("\r\n");
            }

            int count = 0;
            // Stops at the end of the table or when isFull reports the entry full, and returns the
            // number of rows written so the caller can resume from there.
            for (int index = fromIndex; index < exportTable.size() && !isFull(); index++) {
                DataRow dataRow = exportTable.get(index);
                int columnIndex = 0;
                for (String columnCode : getAvailableColumns().keySet()) {
                    Object value = getValue(dataRow, columnCode);
                    // A null value becomes an empty field, so every line keeps the same number of
                    // fields.
                    writeField(columnIndex++, value != null ? value.toString() : "");
                }
                this.writer.write("\r\n");
                setPosition(getPosition() + 1);
                count++;
            }
            return count;
        }

        private void writeField(final int columnIndex, final String value) throws IOException {
            // The separator goes before every field except the first, so a line never starts or
            // ends with one.
            if (columnIndex > 0) {
                this.writer.write(this.separator);
            }
            // A quoted field doubles its quotes; fields are quoted only when they hold a
            // separator, a quote or a line break.
            if (this.quote && (value.indexOf(this.separator) >= 0 || value.indexOf('"') >= 0 || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0)) {
                this.writer.write('"');
                // For example, a"b is written as "a""b" and x,y as "x,y".
                this.writer.write(value.replace("\"", "\"\""));
                this.writer.write('"');
            } else {
                this.writer.write(value);
            }
        }

        @Override
        public void close() throws IOException {
            if (this.writer != null) {
                Writer w = this.writer;
                this.writer = null;
                // The field is cleared first, so a repeated close does nothing; closing the
                // BufferedWriter flushes the buffered lines to the file.
                w.close();
            }
        }
    }
}
