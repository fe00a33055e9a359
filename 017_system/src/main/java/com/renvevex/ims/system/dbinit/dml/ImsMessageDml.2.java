package com.renvevex.ims.system.dbinit.dml;

import com.renvevex.ims.fa.core.dbinit.annotation.DbMetaData;
import com.renvevex.ims.fa.web.util.BaseImsMessageDml;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@DbMetaData
public class ImsMessageDml extends BaseImsMessageDml {
  private final Logger logger = LoggerFactory.getLogger(ImsMessageDml.class);

  /**
   * xls에서 메세지 추가
   *
   * @param sourcePath 불러올 엑셀 경로
   */
  protected void addFromXls(final String sourcePath) {
    try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(sourcePath)) {
      if (inputStream == null) {
        return;
      }

      try (Workbook workbook = new XSSFWorkbook(inputStream)) {
        if (workbook.getNumberOfSheets() > 0) {
          FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
          // Only the active sheet is read, which need not be the first.
          Sheet sheet = workbook.getSheetAt(workbook.getActiveSheetIndex());

          // 메세지 코드 : 0, 언어코드 : 1, 메세지값 : 2
          int firstRowNum = sheet.getFirstRowNum();
          int lastRowNum = sheet.getLastRowNum();

          for (int i = firstRowNum; i <= lastRowNum; i++) {
            Row excelRow = sheet.getRow(i);
            // getLastCellNum is one past the last cell index, so a value under 3 means column 2 is
            // missing and the row is skipped.
            if (excelRow == null || excelRow.getLastCellNum() < 3) {
              continue;
            }

            String msgKey = getCellValue(excelRow.getCell(0), evaluator);
            String localeCode = getCellValue(excelRow.getCell(1), evaluator);
            String msgValue = getCellValue(excelRow.getCell(2), evaluator);

            // Every row with all three values is added, including any header row. A blank or
            // whitespace-only column skips the row.
            if (StringUtils.isNotEmpty(msgKey) && StringUtils.isNotEmpty(localeCode) && StringUtils.isNotEmpty(msgValue)) {
              this.add(msgKey, msgValue).setString("locale_code", localeCode);
            }
          }
        }
      }
    } catch (Exception ex) {
      logger.error(ex.getMessage(), ex);
    }

  }

  private String getCellValue(final Cell cell, final FormulaEvaluator evaluator) {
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
            SimpleDateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            cellValue = sFormat.format(cell.getDateCellValue());
          } else {
            // stripTrailingZeros plus toPlainString keeps whole numbers free of decimals and
            // exponents, e.g. 100.0 becomes "100" not "1E+2", and 1.50 becomes "1.5".
            BigDecimal value = BigDecimal.valueOf(cell.getNumericCellValue());
            cellValue = value.stripTrailingZeros().toPlainString();
          }
          break;
        case BOOLEAN:
          cellValue = String.valueOf(cell.getBooleanCellValue());
          break;
        case FORMULA:
          // Without an evaluator a formula cell reads as empty, so its row is skipped.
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
                // Formula results are not checked for date formatting, so a date formula yields
                // its serial number.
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
        default:
          cellValue = "";
          break;
      }
    }

    return cellValue;
  }
}
