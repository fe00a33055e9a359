/*
 * Turns an uploaded CSV byte array into a DataTable of string columns. getData calls initalReader,
 * which checks the size limit and opens a CsvFileReader once, then skips leading blank lines,
 * builds columns from the first non-blank line, and loads rows up to the caller's maxCount and the
 * configured record limit. close releases the reader.
 */
package com.renvevex.ims.fa.web.imports.impl;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.core.util.CsvFileReader;
import com.renvevex.ims.fa.web.imports.util.AbstractImportParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * CSV Import Parser
 * 
 */
public class CsvParserImpl extends AbstractImportParser {

    /**
     * format
     */
    public static final String FORMAT = "csv";

    /**
     * Created lazily and never reset, so a second getData call reads on from where the previous
     * call stopped rather than from the file start.
     */
    private CsvFileReader csvFileReader = null;

    /**
     * @param params params
     */
    public CsvParserImpl(final DataRow params) {
        super(params);
    }

    /**
     * getData From CSV file
     * 
     * @param maxCount maxCount
     * @return DataTable
     */
    @Override
    public DataTable getData(int maxCount) {

        // initalReader
        initalReader();

        // realRowCount counts non-empty rows added and is compared with maxCount; fileRowCount
        // counts lines read, including skipped leading blank lines and any header, for the record
        // limit checks.
        int realRowCount = 0;
        int fileRowCount = 0;

        final DataTable result = new DataTable();
        List<String> sLine = null;

        try {
            // A line is blank when it has exactly one field that is empty after trimming; if the
            // file holds nothing else, sLine ends as null.
            sLine = csvFileReader.readFields();
            while ((sLine != null)
                && ((sLine.size() == 1) && (StringUtils.isEmpty(sLine.get(0).trim())))) {
                sLine = csvFileReader.readFields();
                fileRowCount++;
            }

            final List<String> columnCodes = new ArrayList<>();

            boolean isFirstTitle = "y".equals(this.getParams().getString("first_title"));
            int importMaxRecordCount = this.getAppBeanContext().getParamHelper()
                    .getInt("import_max_record_count");

            // 第一行
            if (sLine != null) {
                fileRowCount++;
                int columnIndex = 0;

                // With first_title set to y the first line gives captions, blank cells falling
                // back to column1, column2 and so on, and is consumed; otherwise those codes are
                // the captions.
                if (isFirstTitle) {
                    for (String v : sLine) {
                        String columnCode = "column" + (columnIndex + 1);
                        String columnCaption =
                            StringUtils.isNotEmpty(v.trim()) ? v.trim() : columnCode;

                        columnCodes.add(columnCode);

                        ColumnAttribute columnAttribute = new ColumnAttribute(columnCode, "s");
                        columnAttribute.setCaption(columnCaption);
                        result.setColumnAttribute(columnAttribute);

                        columnIndex++;
                    }
                    sLine = csvFileReader.readFields();
                } else {

                    for (String v : sLine) {
                        String columnCode = "column" + (columnIndex + 1);
                        String columnCaption = columnCode;
                        columnCodes.add(columnCode);

                        ColumnAttribute columnAttribute = new ColumnAttribute(columnCode, "s");
                        columnAttribute.setCaption(columnCaption);
                        result.setColumnAttribute(columnAttribute);

                        columnIndex++;
                    }
                    // Without a header the first line is data and stays in sLine, so this undoes
                    // the count above; the data loop counts it again.
                    fileRowCount--;
                }
            }

            // Reached when the file was empty or only blank lines; the exception is rethrown by
            // the catch below.
            if (result.getColumns().size() == 0) {
                throw new SystemException(
                    this.getAppBeanContext().getMessageHelper().get("common.ui.import.no.data"));
            }

            while (sLine != null) {

                fileRowCount++;

                // rows past the limit are only counted, not loaded
                if ((isFirstTitle ? fileRowCount - 1 : fileRowCount) <= importMaxRecordCount) {

                    // 数据
                    DataRowImpl dataRow = new DataRowImpl();

                    int columnIndex = 0;
                    for (String v : sLine) {
                        // Fields beyond the first line's column count are dropped; a shorter line
                        // leaves trailing columns unset.
                        if (columnIndex < columnCodes.size()) {
                            dataRow.setString(columnCodes.get(columnIndex),
                                (v == null) ? "" : v.trim());
                        }
                        columnIndex++;
                    }

                    if (isNotEmptyDataRow(dataRow)) {
                        result.add(dataRow);
                        realRowCount++;
                    }

                    // Breaking leaves later lines unread and uncounted, so the overflow check
                    // below cannot fire for them.
                    if (realRowCount >= maxCount) {
                        break;
                    }
                }

                sLine = csvFileReader.readFields();
            }

            // Continuing the example, 151 counted lines become 150, which exceeds 100 and raises
            // the overflow message.
            int reelRowCount = fileRowCount;
            if (isFirstTitle) {
                reelRowCount = fileRowCount - 1;
            }

            if (reelRowCount > importMaxRecordCount) {
                throw new SystemException(
                    this.getAppBeanContext().getMessageHelper().getAsFormat("common.import.overflow.limit",
                        new Object[] {importMaxRecordCount}));
            }

        } catch (Exception ex) {
            // Failures, including the SystemExceptions above, reach the caller as a
            // SystemException with the original message.
            throw new SystemException(ex.getMessage(), ex);
        }

        return result;
    }

    /**
     * Get Sheet Names
     * 
     * @return Sheet Names
     */
    @Override
    public List<String> getSheetNames() {
        List<String> result = new ArrayList<>();
        result.add(this.getAppBeanContext().getMessageHelper().get("common.ui.import.default.sheet"));

        return result;
    }

    /**
     * Get Active Sheet Name
     * 
     * @return Active Sheet Name
     */
    @Override
    public String getActiveSheetName() {
        return this.getAppBeanContext().getMessageHelper().get("common.ui.import.default.sheet");
    }

    /**
     * @return format
     */
    @Override
    public String getFormat() {
        return FORMAT;
    }

    /**
     * @throws IOException
     */
    @Override
    public void close() throws IOException {
        if (csvFileReader != null) {
            csvFileReader.close();
        }
    }

    /**
     * initalReader
     */
    private void initalReader() {
        if (csvFileReader == null) {

            // The parameter is in kilobytes: 2048 allows 2,097,152 bytes, and the message reports
            // both sizes in whole kilobytes by integer division.
            int maxFileSize =
                this.getAppBeanContext().getParamHelper().getInt("import_max_file_size")
                        * 1024;

            byte[] fileData = this.getParams().getBytes("file_data");

            if (fileData.length > maxFileSize) {
                throw new SystemException(this.getAppBeanContext()
                        .getMessageHelper().getAsFormat("common.file.overflow.error",
                    new Object[] {fileData.length / 1024, maxFileSize / 1024}));
            }

            try (InputStream stream = new ByteArrayInputStream(fileData)) {
                csvFileReader = new CsvFileReader(stream, this.getParams()
                    .getString("charset"));
            } catch (Exception ex) {
                throw new SystemException(ex.getMessage(), ex);
            }
        }
    }

}
