/*
 * Loads an uploaded binary xls file into an Apache POI HSSF workbook plus a formula evaluator,
 * filling the workbook and evaluator fields of the shared Excel import parser.
 */
package com.renvevex.ims.fa.web.imports.impl;

import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;
import com.renvevex.ims.fa.web.imports.util.AbstractExcelPoiImportParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * <p>
 * Excel 2000 Import Parser
 * 
 */
public class Excel2000PoiParserImpl extends AbstractExcelPoiImportParser {

    /**
     * format
     */
    public static final String FORMAT = "xls";

    /**
     * @param params params
     */
    public Excel2000PoiParserImpl(final DataRow params) {
        super(params);
    }

    /**
     * initalWorkBook
     */
    @Override
    protected void initalWorkBook() {

        // Built once per instance; later calls reuse the workbook, so the size check and parsing
        // run only on the first call.
        if (workbook == null) {

            // The limit is in kilobytes: 1024 allows 1,048,576 bytes, and the message shows both
            // sizes in whole kilobytes.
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
                workbook = new HSSFWorkbook(stream);
                // The evaluator is created from this workbook, so it evaluates formulas against
                // its sheets.
                evaluator = workbook.getCreationHelper().createFormulaEvaluator();
            } catch (IOException e) {
                // Only IOException is wrapped; other exceptions from the workbook constructor pass
                // through unchanged.
                throw new SystemException(e.getMessage(), e);
            }
        }
    }

    /**
     * @return format
     */
    @Override
    public String getFormat() {
        return FORMAT;
    }
}
