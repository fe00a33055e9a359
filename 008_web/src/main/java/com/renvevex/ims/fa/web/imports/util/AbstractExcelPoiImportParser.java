/*
 * Reads one worksheet of a POI workbook into a DataTable whose columns are all of type "s" and
 * named column1, column2 and so on. Subclasses open the workbook in initalWorkBook, and getData,
 * getSheetNames and getActiveSheetName each call it first. getData picks the sheet and checks the
 * row count against the limit. It then builds columns from the first row that holds cells, and
 * converts each later row cell by cell through getCellValue. The workbook and the optional formula
 * evaluator are shared state, and close releases the workbook.
 */
package com.renvevex.ims.fa.web.imports.util;

import com.renvevex.ims.fa.core.dao.DataTable;
import com.renvevex.ims.fa.core.dao.impl.DataRowImpl;
import com.renvevex.ims.fa.core.dao.util.ColumnAttribute;
import com.renvevex.ims.fa.core.dao.util.DataRow;
import com.renvevex.ims.fa.core.exception.SystemException;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

public abstract class AbstractExcelPoiImportParser extends AbstractImportParser {
    /**
     * When the first row's cell range runs past this many cells, the column count is cut back to
     * the last non-empty cell in that row, so trailing empty cells create no columns.
     */
    public static final int MAX_CELL_NUM = 128;

    /**
     * Must be non-null once initalWorkBook returns, because getData and the sheet methods use it
     * directly; close releases it.
     */
    protected Workbook workbook = null;

    /**
     * Optional; while it is null, every formula cell reads as an empty string.
     */
    protected FormulaEvaluator evaluator = null;

    public AbstractExcelPoiImportParser(final DataRow params) {
        super(params);
    }

    @Override
    public void close() throws IOException {
        if (this.workbook != null) {
            this.workbook.close();
        }
    }

    @Override
    public DataTable getData(final int maxCount) {
        // Subclasses open the workbook here; the base hook does nothing.
        this.initalWorkBook();

        DataTable result = new DataTable();

        if (this.workbook.getNumberOfSheets() == 0) {
            throw new SystemException(
                    this.getAppBeanContext().getMessageHelper().get("common.worksheet.empty"));
        }

        // Defaults to the active sheet; a sheet_name parameter replaces it, and an unknown name
        // raises an error instead of falling back.
        Sheet sheet = this.workbook.getSheetAt(this.workbook.getActiveSheetIndex());

        if (this.getParams().existsAndNotEmpty("sheet_name")) {
            sheet = this.workbook.getSheet(this.getParams().getString("sheet_name"));
            if (sheet == null) {
                throw new SystemException(this.getAppBeanContext().getMessageHelper()
                        .getAsFormat("common.specified.worksheet.incorrect",
                                new Object[] {this.getParams().getString("sheet_name")}));
            }
        }

        int firstRowNum = sheet.getFirstRowNum();
        // With no title row the count covers every row; with first_title y the bound stays at the
        // last index, so the title row is left out. Example: rows 0 to 9 give 10 without a title
        // and 9 with one.
        int lastRowNum = sheet.getLastRowNum() + 1;
        if ("y".equals(this.getParams().getString("first_title"))) {
            lastRowNum = sheet.getLastRowNum();
        }
        int fileRowCount = lastRowNum - firstRowNum;

        // The limit comes from the import_max_record_count parameter; exceeding it rejects the
        // whole file before any cell is read.
        int importMaxRecordCount =
                this.getAppBeanContext().getParamHelper().getInt("import_max_record_count");
        if (fileRowCount > importMaxRecordCount) {
            throw new SystemException(this.getAppBeanContext().getMessageHelper()
                    .getAsFormat("common.import.overflow.limit",
                            new Object[] {importMaxRecordCount}));
        }

        // 读取标题行
        boolean isFirstTitle = "y".equals(this.getParams().getString("first_title"));

        int columIndex;
        int rowIndex;

        // 先定位到第一行有数据的行
        for (rowIndex = firstRowNum; rowIndex <= lastRowNum; rowIndex++) {
            // getLastCellNum is -1 for a row without cells, so missing and cell-less rows are
            // skipped; if none qualify, rowIndex runs past lastRowNum, no columns are built and
            // the no-data error follows.
            Row excelRow = sheet.getRow(rowIndex);
            if (excelRow != null && excelRow.getLastCellNum() >= 0) {
                break;
            }
        }

        List<Integer> columnIndexs = new ArrayList<Integer>(16);
        List<String> columnCodes = new ArrayList<String>(16);

        if (isFirstTitle) {
            Row excelRow = sheet.getRow(rowIndex);
            if (excelRow != null) {
                // getLastCellNum is one past the last cell index, so it serves directly as the
                // column count.
                int columnCount = excelRow.getLastCellNum();

                // 列数过多时，以最后一个非空单元格确定实际列数
                if (columnCount > MAX_CELL_NUM) {
                    // Example: a count of 200 with the last non-empty cell at index 5 becomes 6;
                    // if every cell is empty the count stays 200.
                    for (int i = columnCount - 1; i >= 0; i--) {
                        Cell cell = excelRow.getCell(i);
                        String value = (cell != null ? this.getCellValue(cell) : "");
                        if (StringUtils.isNotEmpty(value)) {
                            columnCount = i + 1;
                            break;
                        }
                    }
                }

                for (columIndex = 0; columIndex < columnCount; columIndex++) {
                    Cell cell = excelRow.getCell(columIndex);

                    // Codes are one-based, so index 0 becomes column1; the title text is only the
                    // caption, and a blank title cell falls back to the code.
                    String columnCode = "column" + (columIndex + 1);
                    String value = (cell != null ? this.getCellValue(cell) : "");
                    String columnName = (StringUtils.isNotEmpty(value) ? value : columnCode);

                    columnIndexs.add(columIndex);
                    columnCodes.add(columnCode);

                    ColumnAttribute columnAttribute = new ColumnAttribute(columnCode, "s");
                    columnAttribute.setCaption(columnName);
                    result.setColumnAttribute(columnAttribute);
                }
            }
            // Moves past the title row so it is not read as data.
            rowIndex = rowIndex + 1;
        } else {
            // Without a title, this same row sets the column count and is then read as the first
            // data row, because rowIndex is not advanced.
            Row excelRow = sheet.getRow(rowIndex);
            if (excelRow != null) {
                int columnCount = excelRow.getLastCellNum();

                // 列数过多时，以最后一个非空单元格确定实际列数
                if (columnCount > MAX_CELL_NUM) {
                    for (int i = columnCount - 1; i >= 0; i--) {
                        Cell cell = excelRow.getCell(i);
                        String value = (cell != null ? this.getCellValue(cell) : "");
                        if (StringUtils.isNotEmpty(value)) {
                            columnCount = i + 1;
                            break;
                        }
                    }
                }

                for (columIndex = 0; columIndex < columnCount; columIndex++) {
                    String columnCode = "column" + (columIndex + 1);
                    String columnName = columnCode;

                    columnIndexs.add(columIndex);
                    columnCodes.add(columnCode);

                    ColumnAttribute columnAttribute = new ColumnAttribute(columnCode, "s");
                    columnAttribute.setCaption(columnName);
                    result.setColumnAttribute(columnAttribute);
                }
            }
        }

        if (result.getColumns().size() == 0) {
            throw new SystemException(
                    this.getAppBeanContext().getMessageHelper().get("common.ui.import.no.data"));
        }

        // 读取数据行
        int realRowCount = 0;
        // Every row uses the column count taken from the first row, so cells beyond it in later
        // rows are ignored; a missing row yields an empty DataRow.
        for (; rowIndex <= lastRowNum; rowIndex++) {
            DataRowImpl dataRow = new DataRowImpl();
            Row excelRow = sheet.getRow(rowIndex);
            if (excelRow != null) {
                for (int columnIndex : columnIndexs) {
                    Cell cell = excelRow.getCell(columnIndex);

                    String cellValue = this.getCellValue(cell);

                    if (columnIndex < columnCodes.size()) {
                        dataRow.setString(columnCodes.get(columnIndex), cellValue);
                    }
                }
            }

            // Rows whose cells are all empty are dropped and do not count toward maxCount.
            if (this.isNotEmptyDataRow(dataRow)) {
                result.add(dataRow);
                realRowCount = realRowCount + 1;
            }

            // The check runs after each examined row, so a maxCount of zero or less stops the loop
            // after the first row.
            if (realRowCount >= maxCount) {
                break;
            }
        }

        return result;
    }

    @Override
    public List<String> getSheetNames() {
        this.initalWorkBook();
        List<String> result = new ArrayList<String>();
        for (int i = 0; i < this.workbook.getNumberOfSheets(); i++) {
            result.add(this.workbook.getSheetName(i));
        }
        return result;
    }

    @Override
    public String getActiveSheetName() {
        this.initalWorkBook();
        if (this.workbook.getNumberOfSheets() > 0) {
            return this.workbook.getSheetName(this.workbook.getActiveSheetIndex());
        } else {
            return "";
        }
    }

    protected void initalWorkBook() {}

    /**
     * Converts any cell to a string; a null cell or an unhandled type gives an empty string.
     */
    private String getCellValue(final Cell cell) {
        String cellValue = "";

        if (cell != null) {
            switch (cell.getCellType()) {
                case STRING:
                    cellValue = cell.getStringCellValue();
                    if (cellValue != null) {
                        cellValue = cellValue.trim();
                    }
                    break;
                case NUMERIC:
                    if (DateUtil.isCellDateFormatted(cell)) {
                        // Date-formatted numbers print as yyyy-MM-dd HH:mm:ss in the JVM default
                        // time zone; a new formatter is made on every call, so none is shared.
                        SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        cellValue = sFormat.format(cell.getDateCellValue());
                    } else {
                        // BigDecimal.valueOf uses the double's shortest decimal text; stripping
                        // zeros and printing plainly turns 3.0 into 3, and 100.0 into 100 rather
                        // than 1E+2.
                        BigDecimal value = BigDecimal.valueOf(cell.getNumericCellValue());
                        cellValue = value.stripTrailingZeros().toPlainString();
                    }
                    break;
                case BOOLEAN:
                    cellValue = String.valueOf(cell.getBooleanCellValue());
                    break;
                case FORMULA:
                    // Without an evaluator the value stays empty; a formula that yields a date
                    // comes out as a plain number, because no date-format check is made here.
                    if (evaluator != null) {
                        CellValue formatCell = evaluator.evaluate(cell);
                        switch (formatCell.getCellType()) {
                            case STRING:
                                cellValue = formatCell.getStringValue();
                                if (cellValue != null) {
                                    cellValue = cellValue.trim();
                                }
                                break;
                            case NUMERIC:
                                BigDecimal value = BigDecimal.valueOf(formatCell.getNumberValue());
                                cellValue = value.stripTrailingZeros().toPlainString();
                                break;
                            case BOOLEAN:
                                cellValue = String.valueOf(formatCell.getBooleanValue());
                                break;
                            default:
                                cellValue = "";
                                break;
                        }
                    }
                    break;
                // Blank, error and any other cell types read as empty.
                default:
                    cellValue = "";
            }
        }

        return cellValue;
    }
}
